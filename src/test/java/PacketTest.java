import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The text system: table entries formatted with the argument list, menu items that show argument
 * slots, word wrapping, glyph cells, the language switch and the other languages' tables. Packet
 * reads its tables through App.openResource, so the game is started once; the tests of the
 * argument list, which the game thread shares, run while that thread is parked.
 */
public class PacketTest {

    @BeforeClass
    public static void start() throws Exception {
        // The game is started once for the whole class, since Packet reads its tables through
        // App.openResource, which needs the running game.
        Host.startToMenu();
    }

    /** The entry as HudOverlay.pushTextFull formats it. */
    static String format(int group, int index) {
        Packet p = Packet.obtain();
        Packet.appendEntry(group, index, p);
        String s = Host.text(p);
        p.release();
        return s;
    }

    /** The texts of the menu's items, as MenuScreen draws them. */
    static List<String> items() {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < MenuScreen.itemCount; i++)
            lines.add(Host.text(MenuScreen.items[i].text));
        return lines;
    }

    @Test
    public void entriesAreFormattedWithThePushedArguments() throws Exception {
        // The argument list is shared with the game thread, so it is filled and read only while
        // that thread is parked; otherwise a frame could push or clear arguments between these
        // calls.
        Host.parked(() -> {
            // As BattleController reports a hit: a unit's name (an entry of group 2) and the
            // damage are pushed, and the HUD text fills slots 0 and 1. Numbers show their
            // magnitude; the arguments stay for later texts, and a slot not pushed is empty.
            Packet.begin();
            Packet.pushTextEntry(2, 189);
            Packet.pushNumber(-12);
            assertEquals("Gold hits you for 12", format(1, 118));
            // Nothing is pushed for slot 2 of entry 1/92 yet, so it reads as empty between "12 "
            // and "|".
            assertEquals("Gold12 |", format(1, 92));
            Packet.pushString("x");
            assertEquals("Gold12 x|", format(1, 92));
            // An entry that is not in the table reads as empty text.
            assertEquals("", format(1, 1000));
            // Index 37 lies below 1000 yet is absent from the table; both give empty text rather
            // than failing.
            assertEquals("", format(1, 37));

            // A menu question: its lines (split at the \n of the table text) are pushed, and
            // each item shows its line as entry 5/220+n, then come a blank, yes and no.
            MenuScreen.setMenu(14);
            assertEquals(Arrays.asList("Start a new game?", "The saved game", "will be lost.", "",
                "Yes", "No"), items());
        });
    }

    @Test
    public void menusWrapTextAtTheirWidth() throws Exception {
        Host.parked(() -> {
            // As MenuScreen.addTextLines lays out a text: a line breaks at its last space, at
            // a '|' in the text, and inside a word longer than a line; what is carried over
            // counts on the next line, and an escape pair is one cell.
            Packet.begin();
            Packet text = Packet.obtain();
            // At width 10, "three fours" is 11 cells, so "three" ends its line. The 21-letter word
            // is cut into 10, 10 and 1. "\\Abcdefghij" is the pair plus 9 letters, exactly 10
            // cells, so it stays whole.
            text.appendString("one two three fours|abcdefghijklmnopqrstu|\\Abcdefghij");
            MenuScreen.addTextLines(0, text, 10);
            assertEquals(Arrays.asList("one two", "three", "fours", "abcdefghij", "klmnopqrst", "u",
                "\\Abcdefghij"), items());

            // The HUD's tip line keeps one line; the break after it marks that more followed.
            Packet tip = Packet.obtain();
            tip.appendString("one two three four");
            // The arguments are width 10, at most 1 line, and '\n' as the break. "one two three
            // four" keeps "one two" plus a trailing break.
            tip.wrapLines(10, 1, '\n');
            assertEquals("one two\n", Host.text(tip));
            // The same packet is emptied and reused for the case that fits.
            tip.setLength(0);
            tip.appendString("one two");
            tip.wrapLines(10, 1, '\n');
            assertEquals("one two", Host.text(tip));
            tip.release();
        });
    }

    @Test
    public void glyphCellsForPlainAccentedAndPrivateCharacters() {
        // [cell, dx, dy, mark cell, mark dx, mark dy]; cell -1 is drawn as '?'.
        assertArrayEquals(new int[] {0x20, 0, 0, 0, 0, 0}, Packet.glyphInfo('A').clone());
        assertArrayEquals(new int[] {0x5D, 0, 0, 0, 0, 0}, Packet.glyphInfo('~').clone());
        // Accented letters: the base letter's cell with the mark's cell over it; a capital goes 1
        // pixel down under its mark, except one with a cedilla, which hangs below. 0xED goes 2
        // pixels left, as Canvas draws it 2 pixels right, to stand under its mark.
        assertArrayEquals(new int[] {'e' - 0x21, 0, 0, 0x74, 0, 0}, Packet.glyphInfo('\u00E9').clone());
        assertArrayEquals(new int[] {'E' - 0x21, 0, 1, 0x74, 0, 0}, Packet.glyphInfo('\u00C9').clone());
        assertArrayEquals(new int[] {'i' - 0x21, -2, 0, 0x74, 0, 0}, Packet.glyphInfo('\u00ED').clone());
        assertArrayEquals(new int[] {'C' - 0x21, 0, 0, 0x7A, 0, 0}, Packet.glyphInfo('\u00C7').clone());
        assertArrayEquals(new int[] {'n' - 0x21, 0, 0, 0x78, 0, 0}, Packet.glyphInfo('\u00F1').clone());
        assertArrayEquals(new int[] {'u' - 0x21, 0, 0, 0x77, 0, 0}, Packet.glyphInfo('\u00FC').clone());
        assertEquals(0x5E, Packet.glyphInfo('\u00DF')[0]);
        assertEquals(0x5F, Packet.glyphInfo('\u00A1')[0]);
        assertEquals(0x60, Packet.glyphInfo('\u00BF')[0]);
        // Private glyphs 0x80-0x8D have their own cells; other characters have none.
        assertEquals(0x80, Packet.glyphInfo('\u0080')[0]);
        assertEquals(0x8D, Packet.glyphInfo('\u008D')[0]);
        assertEquals(-1, Packet.glyphInfo('\u008E')[0]);
        assertEquals(-1, Packet.glyphInfo('\u20AC')[0]);
        // A mark cell of 0 means no mark is drawn over the character.
        assertEquals(0, Packet.glyphInfo('\u20AC')[3]);

        // The language menu upper-cases names: accented letters too, but not the division sign
        // nor the icon letter after a '\'.
        Packet p = new Packet(8);
        p.appendString("\u00E9a\u00F7\\b\u00FF");
        p.toUpperCase();
        // The final ÿ is left as it is too, because its capital, U+0178, lies outside Latin-1.
        assertEquals("\u00C9A\u00F7\\b\u00FF", Host.text(p));
    }

    @Test
    public void switchingToAnAbsentLanguageKeepsTheTexts() {
        // Not parked: reading a table yields to the pause handshake, which would park this
        // thread too. The game thread only draws the sound question meanwhile.
        assertEquals(0, Packet.languageId);
        // Language 4 has no tables, so languageId becomes -1 and the English texts already loaded
        // stay in use.
        Packet.selectLanguage(4);
        assertEquals(-1, Packet.languageId);
        assertEquals("Yes", format(5, 189));
        assertEquals("English", format(16, 0));
        // Groups that come and go are read in the language still loaded.
        Packet.loadBank(3);
        assertEquals("Thanks for playing.", format(3, 13));
        Packet.unloadBank(3);
        // Once a group is unloaded, its entries read as empty, like entries missing from a table.
        assertEquals("", format(3, 13));
        Packet.selectLanguage(0);
        assertEquals(0, Packet.languageId);
        assertEquals("Yes", format(5, 189));
    }

    /** The index=text lines of /lang<language>_<group>.txt as Packet reads them; null if none. */
    static Map<Integer, String> table(int language, int group) throws Exception {
        InputStream in = PacketTest.class.getResourceAsStream("/lang" + language + "_" + group + ".txt");
        if (in == null)
            return null;
        Map<Integer, String> table = new TreeMap<>();
        try (BufferedReader lines = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            for (String line; (line = lines.readLine()) != null; ) {
                // Lines that are not index=text, such as blank ones, are skipped. The text is
                // everything after the first '=', further '=' included.
                Matcher m = Pattern.compile("(\\d+)=(.*)").matcher(line);
                if (m.matches())
                    table.put(Integer.valueOf(m.group(1)), m.group(2));
            }
        }
        return table;
    }

    @Test
    public void theOtherLanguagesHaveEveryEnglishEntryInLettersTheFontDraws() throws Exception {
        // French, German and Spanish (languages 1-3) have each group English has, with the same
        // indexes and the same {n} slots in each entry, and no character without a glyph.
        for (int group = 0; group <= 16; group++) {
            Map<Integer, String> english = table(0, group);
            // Groups that English lacks are not checked in any language.
            for (int language = 1; english != null && language <= 3; language++) {
                String file = "lang" + language + "_" + group;
                Map<Integer, String> table = table(language, group);
                assertNotNull(file, table);
                assertEquals(file, english.keySet(), table.keySet());
                for (int index : english.keySet()) {
                    String text = table.get(index);
                    // Slots are compared sorted, so a translation may place them in another order
                    // but must use each one as often.
                    assertEquals(file + " " + index, slots(english.get(index)), slots(text));
                    for (char c : text.toCharArray())
                        assertTrue(file + " " + index + ": " + c, c == ' ' || Packet.glyphInfo(c)[0] >= 0);
                }
            }
        }
        // In every language each item's description fits the line where an inventory list shows
        // it as the help: from x 16 (MenuScreen.paintMenu, layout 1) to the screen's edge.
        for (int language = 0; language <= 3; language++) {
            Map<Integer, String> texts = table(language, 2);
            for (int subtype = 0; subtype < 7; subtype++)
                for (int variant = 0; variant < 29; variant++) {
                    EntityType type = EntityType.lookup(6, subtype, variant);
                    if (type != null) {
                        Packet text = new Packet(8);
                        // The cast makes the key an Integer like the table's keys; a boxed Short
                        // or Byte would never match, and get would return null.
                        text.appendString(texts.get((int) type.descriptionText));
                        assertTrue(language + " " + type.descriptionText + ": " + Host.text(text),
                            text.measure(0, text.length, true) <= Game.screenRect[2] - 16);
                    }
                }
        }
    }

    static List<String> slots(String text) {
        List<String> slots = new ArrayList<>();
        for (Matcher m = Pattern.compile("\\{\\d+\\}").matcher(text); m.find(); )
            slots.add(m.group());
        slots.sort(null);
        return slots;
    }
}
