import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.Test;

/**
 * The settings (sound, vibration, language), and their record SDCONFIG (version 21), written
 * by GameWorld.saveConfig / writeConfig and read by GameWorld.loadConfig at the end of the boot.
 * The record stores live in memory, so every start begins without SDCONFIG; the starts that need
 * one write it while the boot is parked before loadConfig, with the game's own saveConfig.
 */
public class SettingsTest {

    static DataInputStream config() {
        try {
            return DataReader.open("SDCONFIG");
        } catch (Exception e) {
            throw new AssertionError("SDCONFIG can't be read: " + e);
        }
    }

    /** Moves the menu cursor down to the first item with this action and presses fire on it. */
    static void choose(int action) {
        // The 12-step cap turns a menu without this action into a failed assertion instead of an
        // endless loop. Each step waits for the cursor to move, so the next check reads the new
        // position.
        for (int i = 0; i < 12 && MenuScreen.items[MenuScreen.cursor].action != action; i++) {
            int before = MenuScreen.cursor;
            Host.key(Host.DOWN);
            Host.await("the cursor to move", () -> MenuScreen.cursor != before);
        }
        assertEquals(action, MenuScreen.items[MenuScreen.cursor].action);
        Host.key(Host.FIRE);
    }

    /** Waits until the menu is shown and the frame that built it has ended. */
    static void shows(int menu) {
        Host.awaitMenu(menu);
        // Items are read only after the frame that built the menu has ended, so a half-built list
        // is never seen.
        Host.frames(1);
    }

    /** Parks a starting game before GameWorld.loadConfig has run, then runs the steps. */
    static void beforeLoadConfig(Host.Steps steps) throws Exception {
        Host.start(true);
        Host.await("the game screen", () -> Host.shown() instanceof Game);
        Host.parked(() -> {
            assertEquals(0, Game.state);
            // A first start writes defaults once loadConfig has run, so an existing record means
            // the boot went past the park.
            assertFalse("the boot parked too late", DataReader.exists("SDCONFIG"));
            steps.run();
        });
    }

    @Test
    public void firstRunWritesDefaultsAndTheSettingsMenuSavesChanges() throws Exception {
        // A first run has no SDCONFIG: the boot goes on to the sound question, no error screen,
        // and writes a version 21 record with the defaults.
        Host.startToMenu();
        assertTrue(Host.shown() instanceof Game);
        Host.parked(() -> {
            // Version, mode, sound, vibration, hints, language, time, detail, kills...
            try (DataInputStream in = config()) {
                // Layout: int version, then one byte each for mode, sound, vibration and hints,
                // then ints from offset 8 on: language, time, detail, kills.
                assertEquals(21, in.readInt());
                assertEquals(1, in.readByte());
                assertTrue(in.readBoolean());
                assertEquals(Sound.isVibrationEnabled(), in.readBoolean());
                assertTrue(in.readBoolean());
                assertEquals(0, in.readInt());
                assertEquals(0, in.readInt());
                assertEquals(Game.viewSpeed, in.readInt());
                assertEquals(0, in.readInt());
            }
        });

        // Answer the question, open the settings from the title, switch sound off and leave:
        // leaving the settings saves them. (The host can't vibrate, so vibration stays off.)
        Host.key(Host.FIRE);
        Host.await("the title picture", () -> Game.state == 2);
        Host.key(Host.FIRE);
        shows(3);
        assertTrue(Sound.isSoundEnabled());
        // The title's tune loops; played again once (as a script's tone), it loops no more.
        assertTrue(Sound.looping);
        Host.parked(() -> Sound.playSoundFlags(6, 0));
        assertFalse(Sound.looping);
        choose(1);
        shows(17);
        assertEquals(Packet.textId(5, 135), MenuScreen.items[2].valueText);
        choose(6);
        Host.await("sound to switch off", () -> !Sound.isSoundEnabled());
        shows(17);
        assertEquals(Packet.textId(5, 136), MenuScreen.items[2].valueText);
        Host.key(Host.LEFT_SOFT);
        shows(3);

        // The saved settings come back through loadConfig once the state is reset.
        Host.parked(() -> {
            // Switched on first, so the false that follows can only come from the record.
            Sound.setSoundEnabled(true);
            GameWorld.loadConfig();
            assertFalse(Sound.isSoundEnabled());
        });
    }

    @Test
    public void savedSettingsComeBackAtTheStart() throws Throwable {
        Host.fresh(SettingsTest.class, "savedSettings");
    }

    static void savedSettings() throws Exception {
        // Sound off, statistics, a high score and a language that is not there are saved, the
        // state is reset; the boot's loadConfig brings them back, and as the language is absent
        // it keeps the texts, and the language menu (without a back item) comes before the sound
        // question.
        beforeLoadConfig(() -> {
            // Values are saved and then overwritten, so the checks after the boot pass only if
            // loadConfig restored them.
            Sound.setSoundEnabled(false);
            // Only languages 0 to 3 are listed, so 4 is absent.
            Packet.languageId = 4;
            GameState.totalKills = 7;
            Game.highScores[0] = 1234;
            GameWorld.saveConfig();
            Sound.setSoundEnabled(true);
            Packet.languageId = 0;
            GameState.totalKills = 0;
            Game.highScores[0] = 0;
        });
        shows(19);
        assertFalse(Sound.isSoundEnabled());
        assertEquals(7, GameState.totalKills);
        assertEquals(1234, Game.highScores[0]);
        assertTrue(Packet.languageMissing);
        // An absent language leaves the id at 0.
        assertEquals(0, Packet.languageId);
        // Item 0 is already a language (action 19), not the back item.
        assertEquals(19, MenuScreen.items[0].action);
        // Choosing the language goes back to the sound question.
        choose(19);
        shows(20);
        assertEquals(0, Packet.languageId);
    }

    /**
     * From the title: the settings, their language list, which names the four languages each in
     * its own whatever the language shown, the item of the language (after back, item 0), and
     * out of the settings, which saves SDCONFIG.
     */
    static void chooseLanguage(int language) {
        choose(1);
        shows(17);
        choose(1);
        shows(19);
        List<String> names = new ArrayList<>();
        for (int i = 1; i <= 4; i++)
            names.add(Host.text(MenuScreen.items[i].text));
        assertEquals(Arrays.asList("ENGLISH", "FRAN\u00C7AIS", "DEUTSCH", "ESPA\u00D1OL"), names);
        // Item 0 is back, so language n sits at item 1 + n; the cap of 5 covers all items.
        for (int i = 0; i < 5 && MenuScreen.cursor != 1 + language; i++) {
            int before = MenuScreen.cursor;
            Host.key(Host.DOWN);
            Host.await("the cursor to move", () -> MenuScreen.cursor != before);
        }
        Host.key(Host.FIRE);
        shows(17);
        Host.key(Host.LEFT_SOFT);
        shows(3);
    }

    @Test
    public void eachListedLanguageShowsItsTextsAndIsKeptAcrossARestart() throws Throwable {
        Host.fresh(SettingsTest.class, "chooseFrench");
        Host.fresh(SettingsTest.class, "restartInFrench");
    }

    static void chooseFrench() throws Exception {
        Host.toTitle();
        chooseLanguage(1);
        assertEquals(1, Packet.languageId);
        assertEquals("Nouvelle partie", Host.text(Packet.textId(5, 300)));
        // Host.fresh loads new copies of the classes, but system properties are JVM-wide, so the
        // record reaches the next start as Base64 text.
        System.setProperty("SettingsTest.config", Base64.getEncoder().encodeToString(Host.record("SDCONFIG")));
    }

    static void restartInFrench() throws Exception {
        // A start with the record chooseFrench saved: French from the first screen, which is the
        // sound question, with no language list before it; English, chosen again, comes back.
        byte[] saved = Base64.getDecoder().decode(System.getProperty("SettingsTest.config"));
        // The saved bytes are put in place before loadConfig runs, as a record left by an earlier
        // start would be.
        beforeLoadConfig(() -> DataReader.save("SDCONFIG", saved));
        shows(20);
        assertEquals(1, Packet.languageId);
        assertEquals("Activer le son?", Host.text(MenuScreen.items[0].text));
        Host.key(Host.FIRE);
        Host.await("the title picture", () -> Game.state == 2);
        Host.key(Host.FIRE);
        shows(3);
        chooseLanguage(0);
        assertEquals("New game", Host.text(Packet.textId(5, 300)));
        try (DataInputStream in = config()) {
            // Skips the version int and the four one-byte fields; the language int is at offset 8.
            in.skipBytes(8);
            assertEquals(0, in.readInt());
        }
    }

    @Test
    public void wrongVersionFallsBackToDefaults() throws Throwable {
        Host.fresh(SettingsTest.class, "wrongVersion");
    }

    static void wrongVersion() throws Exception {
        // A record of another version is not read: the boot goes on to the sound question and
        // writes a version 21 record with zeroed statistics in its place.
        beforeLoadConfig(() -> {
            GameState.totalKills = 7;
            GameWorld.saveConfig();
            byte[] record = Host.record("SDCONFIG");
            // The version is a big-endian int, so byte 3 is its low byte: 21 becomes 20.
            record[3] = 20;
            DataReader.save("SDCONFIG", record);
            GameState.totalKills = 0;
        });
        shows(20);
        assertTrue(Host.shown() instanceof Game);
        assertEquals(0, GameState.totalKills);
        try (DataInputStream in = config()) {
            assertEquals(21, in.readInt());
            // Skips mode, sound, vibration and hints (4 bytes) plus language, time and detail
            // (12), which reaches kills at offset 20.
            in.skipBytes(16);
            assertEquals(0, in.readInt());
        }
    }
}
