import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * DataReader as the game uses it: the data pack read by App.loadData, the image index and banks
 * read by App.loadImage, the section marker, and the record stores of the saves. The game starts
 * once, with distinct contents in some pack entries.
 */
public class DataReaderTest {

    @BeforeClass
    public static void start() throws Exception {
        // These four bytes are read big-endian as weaponMaskData[0] = 0x11223344.
        TableData.TABLES[4][0] = 0x11;
        TableData.TABLES[4][1] = 0x22;
        TableData.TABLES[4][2] = 0x33;
        TableData.TABLES[4][3] = 0x44;
        // Bytes FF FF FF FE give the int -2.
        TableData.TABLES[4][4] = TableData.TABLES[4][5] = TableData.TABLES[4][6] = -1;
        TableData.TABLES[4][7] = -2;
        TableData.TABLES[6] = new byte[] {1, 2, 3};
        TableData.TABLES[10] = new byte[] {4, 5, 6, 7, 8};
        // Read as shorts: 0x0102, then 0xFFFE, which is -2.
        TableData.TABLES[11] = new byte[] {1, 2, -1, -2};
        TableData.TABLES[13] = new byte[] {9};
        // One entity definition (9 shorts): category, subtype, variant 9, name 189.
        TableData.TABLES[17] = TableData.shorts(9, 9, 9, 0, 0, 189, 0, 0, 93);
        // Boots once for all tests, after the tables are set, since loadData reads them during the
        // boot.
        Host.startToMenu();
    }

    @Test
    public void loadDataFillsTheTablesInEntryOrder() {
        // Each table is as long as its entry (in its element size) and holds that entry, bytes,
        // shorts and ints big-endian.
        assertArrayEquals(new byte[] {1, 2, 3}, App.mapData);
        assertArrayEquals(new byte[] {4, 5, 6, 7, 8}, App.scriptData);
        assertArrayEquals(new short[] {0x0102, -2}, App.heightData);
        assertArrayEquals(new byte[] {9}, App.paletteData);
        assertEquals(64, App.weaponMaskData.length);
        assertEquals(0x11223344, App.weaponMaskData[0]);
        assertEquals(-2, App.weaponMaskData[1]);
        assertArrayEquals(TableData.sineTable(), App.sineData);
        assertEquals(TableData.TABLES[14].length, App.animData.length);
        // A reader of a later entry alone skips forward to it (EntityType.init, entry 17).
        assertEquals(189, EntityType.lookup(9, 9, 9).nameId);
    }

    static void assertSize(int w, int h, Image image) {
        // Width and height are compared as one string, so a failure shows both.
        assertEquals(w + "x" + h, image.getWidth() + "x" + image.getHeight());
    }

    @Test
    public void imagesOfABankLoadInRisingOffsetOrder() {
        // The boot loaded ids 1-4, 6, 7, 9-14, 16, 28, 29, 31 and 40 from one bank stream, skipping
        // the ones between: each came from its own place.
        assertSize(144, 108, Game.fontImage);
        assertSize(8, 8, HudOverlay.edgeImage);
        assertSize(18, 72, HudOverlay.iconSheet);
        assertSize(176, 208, MenuScreen.titleImage);
        assertSize(64, 64, HudOverlay.overlayImage);
        assertSize(72, 96, Effects.sprites[0]);
        // The card game reads the index again and starts the bank anew (Menu.loadImages).
        App.loadImageIndex();
        assertSize(256, 64, App.loadImage(5));
        assertSize(115, 52, App.loadImage(38));
        assertSize(16, 16, App.loadImage(39));
        App.releaseResources();
    }

    @Test
    public void aSectionMarkerOtherThanDeadbeefFails() throws Exception {
        byte[] marker = Resources.bytes(DataReader::writeMarker);
        assertArrayEquals(new byte[] {(byte) 0xDE, (byte) 0xAD, (byte) 0xBE, (byte) 0xEF}, marker);
        // The well-formed marker must read without an exception.
        DataReader.readMarker(new ByteArrayInputStream(marker));
        try {
            // Only the last byte differs, so all four bytes are checked.
            DataReader.readMarker(new ByteArrayInputStream(new byte[] {(byte) 0xDE, (byte) 0xAD, (byte) 0xBE, (byte) 0xEE}));
            fail("a bad marker was accepted");
        } catch (IOException expected) {
        }
    }

    @Test
    public void recordStoresHoldTheSaves() throws Exception {
        Host.parked(() -> {
            // The first run left the config and every save store, all empty: no game to
            // continue.
            assertTrue(GameWorld.hasAllSaves());
            assertFalse(GameWorld.hasSave());
            // null means the store holds no record.
            assertNull(Host.record("SDFPLAYER"));
            // A save writes the one record, a later one replaces it.
            DataReader.save("SDFPLAYER", new byte[] {1});
            DataReader.save("SDFPLAYER", new byte[] {2, 3});
            assertArrayEquals(new byte[] {2, 3}, Host.record("SDFPLAYER"));
            assertTrue(GameWorld.hasSave());
            // A new game empties the stores; the next save is read back again.
            GameWorld.deleteSaves(false);
            assertFalse(GameWorld.hasSave());
            assertTrue(GameWorld.hasAllSaves());
            DataReader.save("SDFPLAYER", new byte[] {4});
            assertArrayEquals(new byte[] {4}, Host.record("SDFPLAYER"));
            // Deleting removes the stores; deleting what is gone is no error.
            GameWorld.deleteAllSaves();
            assertFalse(DataReader.exists("SDFPLAYER"));
            assertFalse(GameWorld.hasAllSaves());
            // A second delete must not throw.
            GameWorld.deleteAllSaves();
            // The config store outlives deleteAllSaves.
            assertTrue(DataReader.exists("SDCONFIG"));
        });
    }
}
