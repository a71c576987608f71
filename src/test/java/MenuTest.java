import static org.junit.Assert.*;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;

/**
 * The front-end jobs, driven by keys through Game as a player presses them: the help, text and
 * about pages, the high-score table, the extras screen, the card game and the
 * cheat codes. Each test starts the MIDlet in a fresh copy of the classes (Host.fresh).
 */
public class MenuTest {

    /**
     * Beside the shipped rows, entity definitions (without texts) for the items, tabs and pieces
     * (category 6, subtypes 0-2), which the cheat 4332 hands out.
     */
    static void addData() throws IOException {
        // Builds 3 subtypes times 32 variants, 96 rows of 9 shorts, with 93 (no alternative name)
        // last as in the shipped rows.
        TableData.TABLES[17] = Resources.bytes(out -> {
            for (int sub = 0; sub < 3; sub++)
                for (int variant = 0; variant < 32; variant++)
                    for (int v : new int[] {6, sub, variant, 0, 0, 0, 0, 0, 93})
                        out.writeShort(v);
        });
    }

    /** Adds the data, starts the MIDlet and answers the sound question: the title menu is up. */
    static void toTitle() throws IOException {
        addData();
        Host.toTitle();
    }

    /** Presses a key and waits until the game thread has handled it and drawn the frame. */
    static void press(int code) {
        Host.key(code);
        // Three frames leave time for the game thread to take the key and draw the result.
        Host.frames(3);
    }

    /** Moves the menu cursor down to the item and selects it. */
    static void choose(int item) {
        for (int i = 0; MenuScreen.cursor != item; i++) {
            // DOWN wraps around the list, so more presses than items means the item can never be
            // reached.
            assertTrue("item " + item + " not reached", i < MenuScreen.itemCount);
            press(Host.DOWN);
        }
        press(Host.FIRE);
    }

    /** A private static of the game, read as the screen shows it. */
    static Object getStatic(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static int field(Class<?> c, String name) throws Exception {
        // The unboxing cast fails for a field that is not an int.
        return (Integer) getStatic(c, name);
    }

    static void assertMenu(int menu, int cursor) {
        Host.awaitMenu(menu);
        assertEquals(cursor, MenuScreen.cursor);
    }

    @Test
    public void helpAndAboutPages() throws Throwable {
        // A help page longer than the 26 rows of the screen.
        StringBuilder page = new StringBuilder("1=#Help|Line 2");
        for (int i = 3; i <= 40; i++)
            page.append("|Line ").append(i);
        Host.write("/lang0_3.txt", (page + "\n13=Thanks\n").getBytes("UTF-8"));
        try {
            Host.fresh(MenuTest.class, "help");
        } finally {
            // The override is removed even when the test fails, so later tests read the shipped
            // texts.
            Host.remove("/lang0_3.txt");
        }
    }

    static void help() throws Exception {
        // Help list, then its page (menu 9): one row per line, '#' makes a heading.
        toTitle();
        choose(3);
        assertMenu(4, 1);
        press(Host.FIRE);
        assertMenu(9, 0);
        assertEquals(5, MenuScreen.layoutMode);
        assertEquals(40, MenuScreen.itemCount);
        assertEquals("Help", Host.text(MenuScreen.items[0].text));
        assertEquals(0x4a, MenuScreen.items[0].flags);
        assertEquals("Line 40", Host.text(MenuScreen.items[39].text));
        int rows = field(MenuScreen.class, "visibleRows");
        // Fewer visible rows than the page's 40 lines, so scrolling and paging have room to move.
        assertTrue(rows > 20 && rows < 40);
        // Up at the top stays, down scrolls a line; right pages down to the last full page and
        // stays there; left pages back up to the top.
        press(Host.UP);
        assertEquals(0, MenuScreen.scrollOffset);
        press(Host.DOWN);
        assertEquals(1, MenuScreen.scrollOffset);
        press(Host.RIGHT);
        // The last full page starts at 40 minus the visible rows, e.g. 14 for 26 rows; another
        // RIGHT cannot go past it.
        assertEquals(40 - rows, MenuScreen.scrollOffset);
        press(Host.RIGHT);
        assertEquals(40 - rows, MenuScreen.scrollOffset);
        press(Host.LEFT);
        assertEquals(0, MenuScreen.scrollOffset);
        // Fire leaves a text page, back to the list with its cursor.
        press(Host.RIGHT);
        press(Host.FIRE);
        assertMenu(4, 1);

        // The about page: title, texts, the version (0 without a MIDlet-Version), then text 3/13.
        choose(10);
        assertMenu(8, 0);
        String[] about = new String[MenuScreen.itemCount];
        for (int i = 0; i < about.length; i++)
            about[i] = Host.text(MenuScreen.items[i].text);
        // The empty string is the blank row before text 13.
        assertEquals(Arrays.asList("About", "A turn-based 3D role-playing game", "Version", "0", "", "Thanks"), Arrays.asList(about));
        // The right soft key confirms, which does nothing on a text page; the left goes back.
        press(Host.RIGHT_SOFT);
        assertEquals(8, MenuScreen.currentMenu);
        press(Host.LEFT_SOFT);
        assertMenu(4, 10);
        // The list's back item, then the title with the cursor on help and an empty stack.
        choose(11);
        assertMenu(3, 3);
        assertEquals(0, MenuScreen.getStackSize());
        App.instance.destroyApp(true);
    }

    @Test
    public void shippedScreens() throws Throwable {
        Host.fresh(MenuTest.class, "screens");
    }

    static void screens() throws Exception {
        // Every label and help text of the shipped rows has English text; 220-276 show
        // argument slots.
        toTitle();
        // Item fields start at index 2, five per item; the label id is first and the help id two
        // after it. An id of 0 has no text.
        for (int[] row : MenuData.MENUS)
            for (int i = 2; i < row.length; i += 5)
                for (int id : new int[] {row[i], row[i + 2]})
                    if (id != 0 && (id < 220 || id > 276))
                        assertNotEquals("menu " + row[0] + " text " + id, "", Host.text(Packet.textId(5, id)));
        // Each item of the help list opens its page, a heading first; back returns to the item.
        choose(3);
        // The help pages in the order of the help list's items 1 to 9.
        int[] pages = {9, 10, 11, 5, 6, 7, 12, 26, 27};
        for (int i = 0; i < pages.length; i++) {
            choose(1 + i);
            assertMenu(pages[i], 0);
            assertEquals(0x4a, MenuScreen.items[0].flags);
            assertTrue(MenuScreen.itemCount > 2);
            press(Host.LEFT_SOFT);
            assertMenu(4, 1 + i);
        }
        choose(10);
        assertMenu(8, 0);
        assertEquals("Thanks for playing.", Host.text(MenuScreen.items[MenuScreen.itemCount - 1].text));
        press(Host.LEFT_SOFT);
        press(Host.LEFT_SOFT);
        assertMenu(3, 3);
        // New game without a save: the difficulties, 1, 2 and 4.
        choose(1);
        assertMenu(16, 1);
        for (int i = 1; i <= 3; i++)
            assertEquals(1 << i - 1, MenuScreen.items[i].param);
        press(Host.LEFT_SOFT);
        assertMenu(3, 1);
        // Settings: vibration and sound show On or Off, the language its name.
        choose(2);
        assertMenu(17, 1);
        for (int i = 1; i <= 2; i++)
            assertTrue(Arrays.asList("On", "Off").contains(Host.text(MenuScreen.items[i].valueText)));
        assertEquals("English", Host.text(MenuScreen.items[3].valueText));
        choose(3);
        assertMenu(19, 0);
        press(Host.LEFT_SOFT);
        assertMenu(17, 3);
        press(Host.LEFT_SOFT);
        assertMenu(3, 2);
        // Debug: items 6-22 show their values; a toggle flips its own and stays on the item.
        for (char c : "3666".toCharArray())
            press(c);
        assertMenu(63, 0);
        for (int i = 6; i <= 22; i++)
            assertNotEquals("item " + i, "", Host.text(MenuScreen.items[i].valueText));
        assertEquals(String.valueOf(Game.viewSpeed), Host.text(MenuScreen.items[12].valueText));
        choose(11);
        assertMenu(63, 11);
        assertTrue(Game.showFps);
        assertEquals("On", Host.text(MenuScreen.items[11].valueText));
        // The level select and the memory report open, and back returns.
        for (int i = 1; i <= 2; i++) {
            // After the toggle the cursor is on 11, so it may have to move up as well as down.
            while (MenuScreen.cursor != i)
                press(MenuScreen.cursor < i ? Host.DOWN : Host.UP);
            press(Host.FIRE);
            // The memory report opens with its cursor on item 13.
            assertMenu(63 + i, i == 1 ? 0 : 13);
            for (int item = 1; i == 2 && item <= 12; item++)
                assertNotEquals("item " + item, "", Host.text(MenuScreen.items[item].valueText));
            press(Host.LEFT_SOFT);
            assertMenu(63, i);
        }
        assertSame(App.gameScreen, Host.shown());
        App.instance.destroyApp(true);
    }

    @Test
    public void pauseMenuSettings() throws Throwable {
        Host.fresh(MenuTest.class, "pauseSettings");
    }

    static void pauseSettings() throws Exception {
        // In play: the pause menu's settings (item 8), sound switched, back: "Settings saved"
        // shows over the pause menu; when it runs out the menu is drawn anew, the cursor still
        // on the settings.
        LevelTest.play(0);
        press(Host.LEFT_SOFT);
        assertMenu(28, 1);
        choose(8);
        assertMenu(34, 1);
        choose(2);
        // The sound switch is waited for rather than checked at once after the key.
        Host.await("sound to switch", () -> !Sound.isSoundEnabled());
        press(Host.LEFT_SOFT);
        assertMenu(28, 8);
        assertNotEquals(-1, field(Game.class, "messageText"));
        // Waits past the time the message stays up; it must clear before the pause menu is checked
        // again.
        Thread.sleep(2500);
        Host.frames(2);
        assertEquals(-1, field(Game.class, "messageText"));
        assertMenu(28, 8);
    }

    @Test
    public void highScoreTable() throws Throwable {
        Host.fresh(MenuTest.class, "highScores");
    }

    static void highScores() throws Exception {
        // Menu 55 lists the five ranks, name and score, below the table's own rows, whose
        // last ("name", with the value "score") holds the cursor.
        toTitle();
        Game.highScores[0] = 1200;
        Game.highScores[4] = 7;
        System.arraycopy("ABC".toCharArray(), 0, Game.highScoreNames, 0, 3);
        choose(4);
        assertMenu(55, 3);
        assertEquals("ABC", Host.text(MenuScreen.items[4].text));
        assertEquals("1200", Host.text(MenuScreen.items[4].valueText));
        assertEquals("---", Host.text(MenuScreen.items[8].text));
        assertEquals("7", Host.text(MenuScreen.items[8].valueText));
        assertEquals(1, MenuScreen.items[8].flags);
        assertEquals("Name", Host.text(MenuScreen.items[3].text));
        assertEquals("Score", Host.text(MenuScreen.items[3].valueText));
        // The ranks cannot be selected: down wraps past them back to the one item.
        press(Host.DOWN);
        // Item 3 is the only selectable row, so DOWN lands back on it.
        assertEquals(3, MenuScreen.cursor);
        // Back returns to the title; fire (every item acts as "leave") leaves it too, and with no
        // level loaded that is the title as well.
        press(Host.LEFT_SOFT);
        assertMenu(3, 4);
        press(Host.FIRE);
        // Fire on the title's item 4 opens the table again; fire inside it leaves.
        assertMenu(55, 3);
        press(Host.FIRE);
        assertMenu(3, 1);
        assertSame(App.gameScreen, Host.shown());
        App.instance.destroyApp(true);
    }

    @Test
    public void extrasScreen() throws Throwable {
        Host.fresh(MenuTest.class, "extras");
    }

    static void extras() throws Exception {
        // The extras item (menu 25) hands the screen to the extras object in state 22; a key
        // there brings back the title with the cursor where it was.
        toTitle();
        choose(5);
        Host.await("the extras screen", () -> Game.state == 22);
        press(Host.UP);
        assertMenu(3, 5);
        assertEquals(0, MenuScreen.getStackSize());
        App.instance.destroyApp(true);
    }

    @Test
    public void cheatCodes() throws Throwable {
        Host.fresh(MenuTest.class, "cheats");
    }

    static void cheats() throws Exception {
        // 3666 typed in a menu opens the debug menu, whose first item leads back to the title.
        toTitle();
        for (char c : "3666".toCharArray())
            press(c);
        assertMenu(63, 0);
        assertEquals(1, MenuScreen.items[0].action);
        press(Host.FIRE);
        assertMenu(3, 1);
        // 4332 gives everything; the title stays.
        assertNotEquals(0xFFFF, GameState.flagBits);
        for (char c : "4332".toCharArray())
            press(c);
        assertEquals(0xFFFF, GameState.flagBits);
        assertEquals(3, MenuScreen.currentMenu);
        App.instance.destroyApp(true);
    }

    // ---- the card game

    static final int CARD = 8, NUMBER = 0, FLAGS = 5, FACE_UP = 1 << 4, ADDED = 1 << 10;

    static int cardState() {
        return Menu.gameState[0];
    }

    static int[] stacks() throws Exception {
        return new int[] {field(Menu.class, "leftStack"), field(Menu.class, "rightStack")};
    }

    static int[] labels() throws Exception {
        return new int[] {field(Game.class, "leftLabel"), field(Game.class, "rightLabel")};
    }

    static boolean lying() {
        try {
            // The cards lie still once nothing is animating.
            return field(Menu.class, "animatingCount") == 0;
        } catch (Exception e) {
            // Unchecked so that the method can serve as the condition of Host.await.
            throw new IllegalStateException(e);
        }
    }

    /**
     * In a pick state once the cards lie: moves the cursor off cards set aside, gives the card
     * under it the number mine and every other card the number others, and picks it.
     */
    static void pick(int mine, int others) throws Exception {
        Host.await("the cards to lie", MenuTest::lying);
        int[] slots = (int[]) getStatic(Menu.class, "cardSlots");
        int count = field(Menu.class, "cardCount");
        int way = Host.DOWN;
        // Steps past cards flagged ADDED, turning back up at the last slot. Two passes over every
        // slot without a free card fail.
        for (int i = 0; (slots[Menu.gameState[6] * CARD + FLAGS] & ADDED) != 0; i++) {
            assertTrue(i < 2 * count);
            if (Menu.gameState[6] == count - 1)
                way = Host.UP;
            press(way);
        }
        int card = Menu.gameState[6];
        for (int i = 0; i < count; i++)
            slots[i * CARD + NUMBER] = i == card ? mine : others;
        press(Host.FIRE);
        // The picked card is then set aside or turned face up.
        assertNotEquals(0, slots[card * CARD + FLAGS] & (ADDED | FACE_UP));
    }

    /** Places the bet; the deal; the player's pick and the dealer's; the result shows. */
    static int round(int mine, int others) throws Exception {
        press(Host.RIGHT_SOFT);
        assertArrayEquals(new int[] {-1, -1}, labels());
        Host.await("the deal", () -> cardState() == 3);
        pick(mine, others);
        // The dealer's pick: with its cursor held on its way, on a card it did not pick, and the
        // turn delay over, fire selects nothing.
        Host.await("the dealer's pick", () -> cardState() == 4 && Menu.gameState[5] == 1 && lying());
        // The dealer's state is set in one block, right before the queued FIRE. That FIRE must not
        // pick a card for the dealer.
        Host.parked(() -> {
            int[] slots = (int[]) getStatic(Menu.class, "cardSlots");
            int card = 0;
            while ((slots[card * CARD + FLAGS] & FACE_UP) != 0 || card == Menu.gameState[7])
                card++;
            Menu.gameState[6] = card;
            Menu.gameState[2] = Integer.MAX_VALUE;
            Menu.gameState[8] = 0;
            Host.key(Host.FIRE);
        });
        Host.frames(3);
        assertEquals(4, cardState());
        // Clearing the hold lets the dealer go on with its own pick.
        Menu.gameState[2] = 0;
        // A round ends in a result (state 5) or a tie (state 6).
        Host.await("the result", () -> cardState() == 5 && Menu.gameState[5] != 0 || cardState() == 6);
        // The shown result text: 149 won, 148 lost, 151 tie.
        return Menu.gameState[4];
    }

    @Test
    public void cardGame() throws Throwable {
        Host.fresh(MenuTest.class, "cards");
    }

    static void cards() throws Exception {
        // The title's card item (action 28) starts the game in state 12: 100 chips a side,
        // drawn as stacks of 10, a bet of 1; the soft keys read "back" (quit) and "bet".
        toTitle();
        choose(6);
        Host.await("the card table", () -> Game.state == 12);
        assertEquals(0, cardState());
        assertArrayEquals(new int[] {10, 10}, stacks());
        assertArrayEquals(new int[] {Packet.textId(1, 26), Packet.textId(1, 42)}, labels());
        // The prompt shows the bet as a share of the starting stack, rounded.
        press(Host.UP);
        press(Host.UP);
        // A bet of 3 against the starting stack of 10 shows as 30.
        assertEquals(30, field(Menu.class, "stackPercent"));
        press(Host.DOWN);
        assertEquals(2, Menu.gameState[3]);
        assertEquals(20, field(Menu.class, "stackPercent"));
        // A king beats a two: the player wins the bet from the dealer.
        assertEquals(149, round(48, 4));
        // The bet of 2 moves from the dealer to the player: 10 + 2 and 10 - 2.
        assertArrayEquals(new int[] {12, 8}, stacks());
        press(Host.FIRE);
        assertEquals(0, cardState());
        assertArrayEquals(new int[] {Packet.textId(1, 26), Packet.textId(1, 42)}, labels());
        // Quitting: result 2 for the listener's stat, then menu 24, whose back is the title.
        press(Host.LEFT_SOFT);
        assertMenu(24, 2);
        // A quit records result 2 in the stat.
        assertEquals(2, GameWorld.statRecord[7]);
        press(Host.LEFT_SOFT);
        assertMenu(3, 1);
        // Deals of the table take cards 32 and up beside the ones 32 below them.
        Method deal = Menu.class.getDeclaredMethod("dealTableau");
        deal.setAccessible(true);
        int[] slots = (int[]) getStatic(Menu.class, "cardSlots");
        boolean apart = false;
        for (int i = 0; i < 10; i++) {
            deal.invoke(null);
            long dealt = 0;
            for (int card = 0; card < field(Menu.class, "cardCount"); card++)
                dealt |= 1L << slots[card * CARD + NUMBER];
            // A bit set in both halves means some card n and card n + 32 were dealt together.
            apart |= (dealt & dealt >>> 32) != 0;
        }
        assertTrue(apart);
        App.instance.destroyApp(true);
    }

    @Test
    public void cardGameRules() throws Throwable {
        Host.fresh(MenuTest.class, "cardRules");
    }

    static void cardRules() throws Exception {
        toTitle();
        choose(6);
        Host.await("the card table", () -> Game.state == 12);
        // The bet stays between 1 and the smaller stack.
        press(Host.DOWN);
        assertEquals(1, Menu.gameState[3]);
        for (int i = 0; i < 10; i++)
            press(Host.UP);
        // Ten UPs stop at 10, the smaller stack.
        assertEquals(10, Menu.gameState[3]);
        press(Host.DOWN);
        press(Host.DOWN);
        // The ace is the highest card: an ace beats kings. The bet then shrinks to the dealer's
        // two chips left.
        assertEquals(149, round(0, 48));
        assertArrayEquals(new int[] {18, 2}, stacks());
        assertEquals(2, Menu.gameState[3]);
        press(Host.FIRE);
        // A king loses to an ace.
        assertEquals(148, round(48, 1));
        assertArrayEquals(new int[] {16, 4}, stacks());
        press(Host.FIRE);
        press(Host.UP);
        press(Host.UP);
        // Equal ranks are a tie: the other cards fly off, a row of six is dealt, the player and
        // the dealer set aside two each, then each draws one; the higher one takes the bet.
        assertEquals(151, round(20, 21));
        Host.await("the tie", () -> cardState() == 6);
        press(Host.FIRE);
        for (int i = 0; i < 2; i++) {
            Host.await("the player's turn to set aside", () -> cardState() == 7);
            pick(4, 4);
        }
        Host.await("the draw", () -> cardState() == 9);
        pick(8, 4);
        Host.await("the tie's result", () -> cardState() == 10 && Menu.gameState[5] != 0);
        assertEquals(149, Menu.gameState[4]);
        assertArrayEquals(new int[] {20, 0}, stacks());
        // The dealer has no chips left: the game ends as won (result 1) at the next key.
        press(Host.FIRE);
        assertEquals(11, cardState());
        // 152 is the text of the game won.
        assertEquals(152, Menu.gameState[4]);
        press(Host.FIRE);
        assertMenu(24, 2);
        assertEquals(1, GameWorld.statRecord[7]);
        App.instance.destroyApp(true);
    }
}
