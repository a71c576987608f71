import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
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

import javax.imageio.ImageIO;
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
 * <li>{@code start(true)} writes the minimal resource files (below) and starts App;
 * {@code start(false)} deletes them first. {@code startToMenu()} also waits for the first menu
 * (Game.state 1, menu 20).</li>
 * <li>{@code toTitle()} goes on from there: sound on, the title picture, the title menu (3).</li>
 * <li>{@code await(what, condition)} waits up to 10 s for the condition, else fails with what;
 * {@code awaitMenu(menu)} waits for a menu to be up, {@code frames(n)} for n frames to start.</li>
 * <li>{@code key(code)} presses a device key (FIRE, LEFT_SOFT, ... below) through
 * Game.keyPressed.</li>
 * <li>{@code parked(steps)} runs the steps while the game thread is parked by App.pauseApp, then
 * resumes it with App.startApp.</li>
 * <li>{@code text(id)} is what a text id shows, {@code text(packet)} a buffer's text.</li>
 * <li>{@code bytes(writer)} is what the writer writes to a DataOutputStream, {@code shorts(...)}
 * the values as shorts; {@code record(name)} a record store's record, null if there is none.</li>
 * <li>{@code shown()} is the Displayable on the screen (the Game canvas, or an error Alert).</li>
 * <li>{@code fresh(TestClass.class, "method")} runs a static method in a new copy of every class,
 * for a second start in the same JVM (the game's state is static).</li>
 * </ul>
 * Resources go to the test classpath root. {@code TABLES} holds the /tables.bin entries and
 * {@code MENUS} the /menus.bin rows; change them before start(true). {@code write(name, bytes)}
 * and {@code remove(name)} change single files after writeResources().
 */
public class Host {

    /** Device key codes. */
    static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8, UP = -1, DOWN = -2, LEFT = -3,
        RIGHT = -4;

    /** Where the resource files go: the root of the test classes, which App's loader reads. */
    static final File ROOT;

    static {
        try {
            ROOT = new File(Host.class.getResource("Host.class").toURI()).getParentFile();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The data pack entries 0-17 (DataReader's header), zero-filled at the sizes their readers index:
     * per-kind stats for 64 subtypes, 17 weapons' sprite positions, 64 messages, 10 levels of
     * objectives, 64 variant masks, 9 resistance columns, 16 level names, 64 palettes, the sine
     * table, 45 unit templates, 64 weapon actions, the sky palette and texture, and no entity
     * definitions.
     */
    static final byte[][] TABLES = {
        new byte[64 * 9 * 2], new byte[17 * 6], new byte[64 * 4], new byte[10 * 5 * 3],
        new byte[64 * 4], new byte[9 * 9], new byte[0], new byte[16 * 2],
        new byte[64], sine(), new byte[0], new byte[0],
        new byte[45 * 6], new byte[0], new byte[64 * 9], new byte[256 * 4],
        new byte[128 * 128], new byte[0],
    };

    /**
     * Menu rows: id, layout mode, then per item label (bank 5), flags, help (bank 5), action, param.
     * Title menu 3 (new game, settings, help, high scores, extras, exit), difficulties 16,
     * settings 17 and high scores 55.
     */
    static final List<int[]> MENUS = new ArrayList<>(Arrays.asList(
        new int[] {3, 0, 300, 8, 0, 7, 0, 301, 8, 0, 1, 17, 302, 8, 0, 1, 9, 303, 8, 0, 1, 55,
            73, 8, 0, 1, 25, 304, 8, 0, 1, 13},
        new int[] {16, 0, 192, 8, 0, 10, 1, 193, 8, 0, 10, 2, 194, 8, 0, 10, 4},
        new int[] {17, 0, 301, 0x49, 0, 0, 0, 305, 0, 0, 15, 0, 306, 0, 0, 6, 255, 307, 0, 0, 1, 19},
        new int[] {55, 0, 195, 0x49, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 196, 1, 0, 0, 0,
            76, 8, 0, 2, 0}));

    /** Image ids 0-40 with the width and height each consumer draws from; others are 1x1. */
    static final int[][] IMAGES = {
        {1, 144, 108}, {2, 8, 8}, {3, 12, 180}, {4, 12, 36}, {5, 256, 64}, {6, 10, 18},
        {7, 30, 140}, {9, 18, 90}, {10, 22, 22}, {11, 176, 208}, {12, 30, 60}, {13, 16, 25},
        {14, 25, 150}, {16, 64, 64}, {28, 16, 16}, {29, 72, 192}, {31, 72, 192}, {38, 120, 52},
        {39, 16, 16}, {40, 72, 192},
    };

    static final String[] FILES = {"/images.idx", "/images0.bin", "/sounds.idx", "/sounds0.bin",
        "/tables.bin", "/menus.bin"};

    static int[] sineTable() {
        int[] s = new int[1024];
        for (int i = 0; i < 1024; i++)
            s[i] = (int) Math.round(Math.sin(i * Math.PI / 512) * 65536);
        return s;
    }

    private static byte[] sine() {
        try {
            return bytes(out -> {
                for (int v : sineTable())
                    out.writeInt(v);
            });
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    interface Writer {
        void write(DataOutputStream out) throws IOException;
    }

    static byte[] bytes(Writer writer) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        writer.write(new DataOutputStream(b));
        return b.toByteArray();
    }

    static byte[] shorts(int... values) throws IOException {
        return bytes(out -> {
            for (int v : values)
                out.writeShort(v);
        });
    }

    /** /tables.bin: entry count, each entry's size, then the entries. */
    static void tables(DataOutputStream out) throws IOException {
        out.writeInt(TABLES.length);
        for (byte[] e : TABLES)
            out.writeInt(e.length);
        for (byte[] e : TABLES)
            out.write(e);
    }

    /** /menus.bin: row and entry-word counts, the rows (id, end word, layout), the items. */
    static void menus(DataOutputStream out) throws IOException {
        int words = 0;
        for (int[] r : MENUS)
            words += (r.length - 2) / 5 * 2;
        out.writeShort(MENUS.size());
        out.writeShort(words);
        int end = 0;
        for (int[] r : MENUS) {
            end += (r.length - 2) / 5 * 2;
            out.writeInt(r[1] << 24 | end << 8 | r[0]);
        }
        for (int[] r : MENUS)
            for (int i = 2; i < r.length; i += 5) {
                out.writeInt(r[i] << 16 | r[i + 1]);
                out.writeInt(r[i + 2] << 16 | r[i + 3] << 8 | r[i + 4]);
            }
    }

    /** Writes images (one bank, blank PNGs), sounds (an empty MIDI), the data pack and menus. */
    static void writeResources() throws IOException {
        ByteArrayOutputStream bank = new ByteArrayOutputStream();
        ByteArrayOutputStream idx = new ByteArrayOutputStream();
        DataOutputStream index = new DataOutputStream(idx);
        index.writeInt(41);
        for (int id = 0; id <= 40; id++) {
            int w = 1, h = 1;
            for (int[] im : IMAGES)
                if (im[0] == id) {
                    w = im[1];
                    h = im[2];
                }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB), "png", png);
            index.writeInt(0);
            index.writeInt(bank.size());
            index.writeInt(png.size());
            png.writeTo(bank);
        }
        write("/images.idx", idx.toByteArray());
        write("/images0.bin", bank.toByteArray());
        write("/sounds.idx", bytes(s -> {
            s.writeInt(32);
            for (int id = 0; id < 32; id++) {
                s.writeInt(0);
                s.writeInt(0);
                s.writeInt(22);
            }
        }));
        write("/sounds0.bin", new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 0});
        write("/tables.bin", bytes(Host::tables));
        write("/menus.bin", bytes(Host::menus));
    }

    static void write(String name, byte[] data) throws IOException {
        Files.write(new File(ROOT, name).toPath(), data);
    }

    static void remove(String name) {
        new File(ROOT, name).delete();
    }

    /** Boots the emulator and starts App; the game thread then runs App.initAll. */
    static void start(boolean resources) throws IOException {
        if (resources) {
            writeResources();
        } else {
            for (String f : FILES)
                remove(f);
        }
        EmulatorContext context = new EmulatorContext() {
            DisplayComponent display = new NoUiDisplayComponent();
            InputMethod input = new J2SEInputMethod();
            DeviceDisplay device = new J2SEDeviceDisplay(this);
            FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return device; }
            public FontManager getDeviceFontManager() { return fonts; }
            public java.io.InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(context);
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
        long end = System.currentTimeMillis() + 10000;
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

    static void awaitMenu(int menu) {
        await("menu " + menu, () -> Game.state == 1 && MenuScreen.currentMenu == menu);
    }

    /** Waits for n frames to start, so that the game thread has handled the keys pressed. */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            int start = App.elapsedTime;
            await("a frame", () -> App.elapsedTime != start);
        }
    }

    static void key(int code) {
        App.gameScreen.keyPressed(code);
    }

    interface Steps {
        void run() throws Exception;
    }

    /** pauseApp, wait until the game thread parks in App.sleepAndYield, the steps, startApp. */
    static void parked(Steps steps) throws Exception {
        App.instance.pauseApp();
        await("the game thread to park", () -> App.waitState == 2);
        try {
            steps.run();
        } finally {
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
        ClassLoader loader = new URLClassLoader(path.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent());
        ClassLoader before = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(loader);
        try {
            Method m = loader.loadClass(test.getName()).getDeclaredMethod(method);
            m.setAccessible(true);
            m.invoke(null);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        } finally {
            Thread.currentThread().setContextClassLoader(before);
        }
    }

    static Displayable shown() {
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
        p.release();
        return s;
    }

    static byte[] record(String name) {
        try (DataInputStream in = DataReader.open(name)) {
            byte[] data = new byte[in.available()];
            in.readFully(data);
            return data;
        } catch (Exception e) {
            return null;
        }
    }
}
