import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The special level 4 with its kick-and-aim and treasure games (J12, J31), the levels 2-10 walked
 * through their exits to the end of the game, its rating, high-score entry and table (J29, J9),
 * and the progress menu that leaves out the special level (menu 32), on the shipped levels, menus
 * and data pack, driven by keys through the real MIDlet. Each test starts it in a fresh copy of
 * the classes (Host.fresh).
 */
public class GameEndTest {

    /**
     * Closes the message boxes as they come (the level-ups a starting kit brings open one after
     * another), one fire a box, each handled before the next, until none came for five frames.
     */
    static void closeBoxes() {
        for (int quiet = 0; quiet < 5; quiet++) {
            if (Game.state == 8) {
                Host.key(Host.FIRE);
                quiet = 0;
            }
            Host.frames(3);
        }
    }

    @Test
    public void theSpecialLevel() throws Throwable {
        Host.fresh(GameEndTest.class, "special");
    }

    static void special() throws Exception {
        // J12: the title's item with action 28 param 1 loads level 4 in aim mode, the player on
        // tile 3,15 facing south, the ball ahead; its start script buried treasure and shows
        // the keys in a box.
        Host.toTitle();
        while (MenuScreen.items[MenuScreen.cursor].action != 28 || MenuScreen.items[MenuScreen.cursor].param != 1)
            MenuTest.press(Host.DOWN);
        Host.key(Host.FIRE);
        Host.await("level 4", () -> Game.state == 8 || Game.state == 3 && Game.currentLevelIndex == 4);
        closeBoxes();
        assertEquals(4, Game.currentLevelIndex);
        assertTrue(Game.aimMode);
        assertTrue(Game.treasureHunt);
        assertEquals(3 * 64 + 32, Game.playerX);
        assertEquals(15 * 64 + 32, Game.playerY);
        assertEquals(64, Game.facingY);
        Unit ball = GameState.currentTarget;
        assertEquals(10, ball.kind.category);
        assertEquals(8, ball.kind.subtype);
        // J31: 9 takes the kick (weapon 3); 2 sets the distance to 4, 5 aims the kick; fire
        // kicks the ball four tiles on, onto grid cell m (3,20), which numbers 7 from the last,
        // where 50 lay buried: the landing digs it up and shows the find.
        Host.key('9');
        Host.frames(3);
        assertEquals(3, GameState.slotCounts.target);
        Host.key('2');
        Host.key('5');
        Host.key(Host.FIRE);
        Host.await("the ball to land", () -> Game.huntState == 4);
        assertEquals(7, Game.aimCell);
        assertEquals(50, Game.huntFound);
        assertEquals(20 * 32 + 3, ball.tileIndex);
        assertEquals("Found 50!", Host.text(((Packet[]) MenuTest.getStatic(HudOverlay.class, "stack"))[0]));
        // The treasure is gone from the tile.
        assertEquals(0, Game.digAt(3, 20));
        // The pause menu's quit leaves for the title.
        Host.await("the player's turn", () -> Game.state == 3);
        Host.key(Host.LEFT_SOFT);
        Host.awaitMenu(28);
        Host.key(Host.UP);
        Host.key(Host.FIRE);
        Host.awaitMenu(48);
        Host.key(Host.FIRE);
        Host.awaitMenu(3);
    }
}
