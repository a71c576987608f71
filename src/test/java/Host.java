import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts the real MIDlet App headless in this JVM, as MicroEmulator does (large device, record
 * stores in memory, so each test JVM starts without saves). All calls are static:
 * <ul>
 * <li>{@code start(true)} starts App on the shipped resource files, with the test copies of the
 * data pack and the menus (writeResources); {@code start(false)} with an empty image index
 * instead, which the caller removes again. {@code startToMenu()} also waits for the first menu
 * (Game.state 1, menu 20).</li>
 * <li>{@code toTitle()} goes on from there: sound on, the title picture, the title menu (3).</li>
 * <li>{@code await(what, condition)} waits up to 10 s for the condition, else fails with what;
 * {@code awaitMenu(menu)} waits for a menu to be up with its items, {@code frames(n)} for n
 * frames to start.</li>
 * <li>{@code key(code)} presses a device key (FIRE, LEFT_SOFT, ... below) through
 * Game.keyPressed.</li>
 * <li>{@code parked(steps)} runs the steps while the game thread is parked by App.pauseApp, then
 * resumes it with App.startApp.</li>
 * <li>{@code text(id)} is what a text id shows, {@code text(packet)} a buffer's text.</li>
 * <li>{@code record(name)} is a record store's record, null if there is none.</li>
 * <li>{@code shown()} is the Displayable on the screen (the Game canvas, or an error Alert).</li>
 * <li>{@code fresh(TestClass.class, "method")} runs a static method in a new copy of every class,
 * for a second start in the same JVM (the game's state is static).</li>
 * </ul>
 * Test copies go to the test classpath root, ahead of the shipped files; the ones an earlier test
 * class left there are deleted when Host loads.
 */
public class Host {

    /** Device key codes. */
    static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8, UP = -1, DOWN = -2, LEFT = -3,
        RIGHT = -4;

    /** Where the resource files go: the root of the test classes, which App's loader reads. */
    static final File ROOT;

    static {
        try {
            // Host is in the default package, so the folder of Host.class is the classpath root,
            // where a name like "/tables.bin" resolves.
            ROOT = new File(Host.class.getResource("Host.class").toURI()).getParentFile();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Once a JVM: a copy of the classes (fresh) keeps what the test wrote before.
        if (System.getProperty("host.cleaned") == null) {
            // A system property is shared by every class loader, unlike Host's statics, so the
            // copy of Host that fresh loads finds it set and keeps the files this JVM's tests
            // wrote.
            System.setProperty("host.cleaned", "true");
            // Only compiled classes are kept; every other file is a test copy that would shadow a
            // shipped resource.
            for (File f : ROOT.listFiles((dir, name) -> !name.endsWith(".class")))
                f.delete();
        }
    }

    /**
     * Test copies of the data pack and the menus, which shadow the shipped ones: the generator's
     * tables (TableData.TABLES) and rows (MenuData.MENUS) as a test changed them before start(true).
     * Any other file a test writes with write(name, bytes) shadows the shipped one until remove.
     */
    static void writeResources() throws IOException {
        write("/tables.bin", Resources.bytes(TableData::tables));
        write("/menus.bin", Resources.bytes(MenuData::menus));
    }

    static void write(String name, byte[] data) throws IOException {
        // The name keeps its leading slash, as getResourceAsStream takes it; File(parent, child)
        // still places it under ROOT. An existing file is overwritten.
        Files.write(new File(ROOT, name).toPath(), data);
    }

    static void remove(String name) {
        // Deleting a file that is not there does nothing, so a test may remove a name it never
        // wrote.
        new File(ROOT, name).delete();
    }

    /** Boots the emulator and starts App; the game thread then runs App.initAll. */
    static void start(boolean resources) throws IOException {
        if (resources) {
            writeResources();
        } else {
            // An empty index shadows the shipped one, so App starts with no images listed.
            write("/images.idx", new byte[0]);
        }
        EmulatorContext context = new EmulatorContext() {
            DisplayComponent display = new NoUiDisplayComponent();
            InputMethod input = new J2SEInputMethod();
            // The display takes the context itself, so it is built inside the anonymous class.
            DeviceDisplay device = new J2SEDeviceDisplay(this);
            FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return device; }
            public FontManager getDeviceFontManager() { return fonts; }
            public java.io.InputStream getResourceAsStream(String name) {
                // Resources are read through the running MIDlet's class, so a fresh copy of App
                // reads through its own loader, which also reads ROOT first.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(context);
        // A mutable copy, as Arrays.asList alone is fixed-size. "--rms memory" is what leaves each
        // JVM without saves.
        common.initParams(new ArrayList<>(Arrays.asList("--usesystemclassloader", "--rms", "memory", "App")),
            new DeviceEntry("Large", null, "org/microemu/device/large/device.xml", true, false),
            J2SEDevice.class);
        common.initMIDlet(true);
    }

    /** Starts with the resources and waits for the first menu, the sound question (menu 20). */
    static void startToMenu() throws IOException {
        start(true);
        awaitMenu(20);
    }

    /** Answers the sound question and waits for the title picture, then for the title menu. */
    static void toTitle() throws IOException {
        startToMenu();
        key(FIRE);
        await("the title picture", () -> Game.state == 2);
        key(FIRE);
        awaitMenu(3);
    }

    static void await(String what, BooleanSupplier condition) {
        // Polls every 5 ms for up to 30 s; the failure names the state, menu and screen to show
        // where the game stopped.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + " (Game.state "
                    + Game.state + ", menu " + MenuScreen.currentMenu + ", shown " + shown() + ")");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The menu is up and, a frame later, its items built (MenuScreen.setMenu sets currentMenu first). */
    static void awaitMenu(int menu) {
        await("menu " + menu, () -> Game.state == 1 && MenuScreen.currentMenu == menu);
        frames(1);
    }

    /** Waits for n frames to start, so that the game thread has handled the keys pressed. */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            int start = App.elapsedTime;
            // Any change of elapsedTime counts as a new frame; while the game thread is parked it
            // never changes, and this times out.
            await("a frame", () -> App.elapsedTime != start);
        }
    }

    static void key(int code) {
        // Called on the test thread; the game thread only acts on the key in a later frame, hence
        // the frames(...) and awaits that follow a key.
        App.gameScreen.keyPressed(code);
    }

    interface Steps {
        void run() throws Exception;
    }

    /** pauseApp, wait until the game thread parks in App.sleepAndYield, the steps, startApp. */
    static void parked(Steps steps) throws Exception {
        App.instance.pauseApp();
        // The steps must not start before the game thread stops touching the static state.
        await("the game thread to park", () -> App.waitState == 2);
        try {
            steps.run();
        } finally {
            // Resumed even when a step fails, so that the game thread never stays parked.
            App.instance.startApp();
        }
    }

    /**
     * Runs a static method of a test class in a fresh copy of all classes (game, emulator, Host),
     * so that one JVM can start the MIDlet once more.
     */
    static void fresh(Class<?> test, String method) throws Throwable {
        List<URL> path = new ArrayList<>();
        for (String p : System.getProperty("java.class.path").split(File.pathSeparator))
            path.add(new File(p).toURI().toURL());
        // The parent is the system loader's parent, so classpath classes are not delegated to the
        // already loaded copies; each is loaded again here, and only the platform's own classes
        // are shared.
        ClassLoader loader = new URLClassLoader(path.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent());
        ClassLoader before = Thread.currentThread().getContextClassLoader();
        // So that anything loading through the thread's context loader finds the fresh copies too.
        Thread.currentThread().setContextClassLoader(loader);
        try {
            Method m = loader.loadClass(test.getName()).getDeclaredMethod(method);
            // Needed because the test method is package-private and the fresh copy is in another
            // runtime package from this Host.
            m.setAccessible(true);
            m.invoke(null);
        } catch (InvocationTargetException e) {
            // Rethrows the test's own failure, not the reflection wrapper.
            throw e.getCause();
        } finally {
            Thread.currentThread().setContextClassLoader(before);
        }
    }

    static Displayable shown() {
        // Null until App has been constructed.
        return App.instance == null ? null : Display.getDisplay(App.instance).getCurrent();
    }

    static String text(Packet p) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < p.length; i++)
            s.append(p.charAt(i));
        return s.toString();
    }

    /** What a text id shows, its argument slots filled in, as MenuScreen draws an item. */
    static String text(int id) {
        Packet p = Packet.obtain();
        Packet.appendText(id, p);
        String s = text(p);
        // The packet is released only after its text has been copied out.
        p.release();
        return s;
    }

    static byte[] record(String name) {
        try (DataInputStream in = DataReader.open(name)) {
            byte[] data = new byte[in.available()];
            in.readFully(data);
            return data;
        } catch (Exception e) {
            // Any failure, including a store that does not exist, gives null.
            return null;
        }
    }
}
