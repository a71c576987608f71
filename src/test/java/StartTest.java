import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The start-up jobs through the real MIDlet: launch and loading, pause and resume, exit
 * and the fatal error report. The game's state is static, so one test method starts
 * the MIDlet and checks the first three in a row; the error report starts it again in a fresh copy of the
 * classes (Host.fresh).
 */
public class StartTest {

    /** The frame clock stops while the game thread is parked or ended. */
    private static boolean clockStands() {
        // If elapsedTime is unchanged after 200 ms of sleep, no frame ran in that time.
        int before = App.elapsedTime;
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return App.elapsedTime == before;
    }

    @Test
    public void startPauseResumeAndExit() throws Exception {
        // During the boot: pauseApp in a loading state returns only once the game thread is
        // parked, and startApp lets the boot carry on.
        Host.start(true);
        Host.await("the game screen", () -> Host.shown() instanceof Game);
        assertEquals(0, Game.state);
        App.instance.pauseApp();
        // pauseApp has already returned, and in a loading state it waits for the park, so
        // waitState must read 2 here.
        assertEquals(2, App.waitState);
        App.instance.startApp();

        // App.initAll loads everything and the game shows its first menu, the sound question.
        Host.awaitMenu(20);

        // In a menu: pauseApp does not wait there, but the thread parks at its next frame; a
        // key pressed meanwhile is handled only after startApp.
        Host.parked(() -> {
            Host.key(Host.FIRE);
            assertTrue(clockStands());
            // State 1 means the fire key has not been handled yet.
            assertEquals(1, Game.state);
        });
        // Once the parked steps are over, startApp has resumed the thread.
        assertEquals(0, App.waitState);

        // On to the title: answering the question shows the title picture (state 2), a key the
        // title menu.
        Host.await("the title picture", () -> Game.state == 2);
        Host.key(Host.FIRE);
        Host.awaitMenu(3);
        // No game saved yet: the first item is the blank line, not "continue" (which would load
        // the empty player record, a fatal error 32). Read once the frame that built it is over.
        Host.parked(() -> assertEquals(MenuScreen.NO_TEXT, MenuScreen.items[0].text));

        // The clear key asks whether to exit (menu 13, cursor on "no"); "yes" ends the MIDlet,
        // the emulator goes back to its launcher, and the game loop stops.
        Host.key(Host.CLEAR);
        Host.await("the exit question", () -> MenuScreen.currentMenu == 13);
        // The cursor starts on "no"; UP moves it to "yes".
        Host.key(Host.UP);
        Host.key(Host.FIRE);
        Host.await("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != App.instance);
        assertTrue(clockStands());
    }

    @Test
    public void fatalErrorShowsItsCode() throws Throwable {
        try {
            Host.fresh(StartTest.class, "fatalError");
        } finally {
            // The empty index is removed even when an assertion fails, so it does not carry over
            // to later starts.
            Host.remove("/images.idx");
        }
    }

    static void fatalError() throws Exception {
        // With an empty image index the start stops with error 56 (App.loadImageIndex); the
        // alert names the code and the exception and stays until dismissed.
        Host.start(false);
        Host.await("the error report", () -> Host.shown() instanceof Alert);
        Alert alert = (Alert) Host.shown();
        assertEquals("Error 56!", alert.getTitle());
        assertTrue(alert.getString(), alert.getString().startsWith("An error occurred. Code 56 ("));
        assertEquals(Alert.FOREVER, alert.getTimeout());
        // Only the first error is reported: a later one returns and leaves the report shown.
        App.showError(null, 99);
        assertSame(alert, Host.shown());
    }
}
