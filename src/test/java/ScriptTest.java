import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The map scripts of the shipped level 1's east wing (LevelData.level1), met by keys as a player
 * walks it: the stranger's talk, reward and quest-log entry, the messages, the
 * dark hall's scene and the objectives it and the gambler complete, the locker,
 * the gambler's card game, and all of it kept by a save and Continue; level 2's
 * locked door, which its key opens; and a start script on MapFixture's level. Each test
 * starts the MIDlet anew (Host.fresh) and walks from the start with LevelTest's helpers.
 */
public class ScriptTest {

    /**
     * A new game on the shipped level 1, then past the pistol and the bullets of room 2 to the
     * stranger at the end of the corridor east of it.
     */
    private static void toStranger() throws Exception {
        // A /map00.bin such as the one startScript writes replaces level 1; removing it makes the
        // shipped map load.
        Host.remove("/map00.bin");
        LevelTest.play(0);
        walkToStranger();
    }

    /** From level 1's start through the door, up to the stranger. */
    private static void walkToStranger() {
        LevelTest.go(0, 13, 4);
        LevelTest.go(1, 13, 2);
        LevelTest.go(0, 20, 2);
        settle();
    }

    /** Every box closed, one after another, then play. */
    private static void closeAll() throws Exception {
        // State 8 is a message box. Boxes that follow one another are closed one at a time.
        while (Game.state == 8)
            next();
        settle();
    }

    /** Play again after the boxes that came up (first items, objectives) are closed. */
    private static void settle() {
        Host.frames(2);
        LevelTest.idle();
    }

    /** On from the stranger down the corridor, past the message received and the one announced. */
    private static void pastMessages() {
        LevelTest.go(3, 20, 3);
        Host.key(Host.UP);
        Host.awaitMenu(54);
        Host.key(Host.RIGHT_SOFT);
        settle();
        LevelTest.go(3, 20, 7);
    }

    /** Into the dark hall: its scene plays, then the objective's notice is closed. */
    private static void intoHall() {
        Host.key(Host.UP);
        Host.await("the scene", () -> Game.state == 18);
        LevelTest.idle();
    }

    /** To the locker, into it, and every item taken (fire, down to the next). */
    private static void emptyLocker() {
        LevelTest.go(3, 20, 10);
        LevelTest.go(2, 18, 10);
        Host.key(Host.UP);
        Host.await("the locker", () -> Game.state == 20);
        takeAll();
        settle();
    }

    /** In the locker: fire takes the item chosen, down chooses the next; the last empties it. */
    private static void takeAll() {
        // There are three items: fire takes the first, then down and fire twice take the other
        // two.
        Host.key(Host.FIRE);
        for (int i = 0; i < 2; i++) {
            Host.key(Host.DOWN);
            Host.key(Host.FIRE);
        }
    }

    /** From the hall's row 10 in front of the gambler, who sits at its south wall. */
    private static void toGambler() {
        LevelTest.go(0, 21, 10);
        LevelTest.go(3, 21, 11);
        settle();
    }

    /** The text of the message box on the screen (Game state 8), its line breaks as spaces. */
    private static String box() throws Exception {
        Host.frames(2);
        Host.await("a box", () -> Game.state == 8);
        return Host.text(shown()).replace('|', ' ');
    }

    private static Packet shown() throws Exception {
        // boxText is private, so it is read by reflection; element 0 is the box on the screen.
        Field f = Game.class.getDeclaredField("boxText");
        f.setAccessible(true);
        return ((Packet[]) f.get(null))[0];
    }

    /**
     * Fire until the box on the screen has closed (the next one shows another text); a long one
     * turns its pages first.
     */
    private static void next() throws Exception {
        String box = Host.text(shown());
        // The loop stops when play resumes, no box is left, or another text is shown, so a chain
        // of boxes is closed one box per call.
        while (Game.state == 8 && shown() != null && Host.text(shown()).equals(box)) {
            Host.key(Host.FIRE);
            Host.frames(2);
        }
    }

    /** The newest line on the HUD. */
    private static String hud() throws Exception {
        Field f = HudOverlay.class.getDeclaredField("stack");
        f.setAccessible(true);
        return Host.text(((Packet[]) f.get(null))[HudOverlay.stackSize - 1]);
    }

    /** The player's money, which the card game plays with: gold and the tokens (items 25-27). */
    private static int money() {
        short[] items = GameState.itemCounts;
        return GameState.score + items[25] + items[26] + items[27];
    }

    private static String text(int bank, int id) {
        return Host.text(Packet.textId((short) bank, (short) id));
    }

    /** From play, the pause menu's item that opens menu: that menu. */
    static void pauseMenu(int menu) {
        Host.key(Host.LEFT_SOFT);
        Host.awaitMenu(28);
        // The search is bounded at 12 steps, so a menu without the item cannot loop forever;
        // awaitMenu then fails on whatever fire opened.
        for (int i = 0; i < 12 && MenuScreen.items[MenuScreen.cursor].param != menu; i++) {
            Host.key(Host.DOWN);
            Host.frames(2);
        }
        Host.key(Host.FIRE);
        Host.awaitMenu(menu);
    }

    /**
     * Whether the items of the menu on the screen show the text (a wrapped text's items: a line,
     * or lines each followed by |).
     */
    private static boolean listed(String text) {
        StringBuilder lines = new StringBuilder();
        // Each item is followed by '|', the form in which callers give a wrapped text.
        for (int i = 0; i < MenuScreen.itemCount; i++)
            lines.append(Host.text(MenuScreen.items[i].text)).append('|');
        return lines.toString().contains(text);
    }

    @Test
    public void theStrangersTalkRewardAndQuest() throws Throwable {
        Host.fresh(ScriptTest.class, "stranger");
    }

    static void stranger() throws Exception {
        // Fire on the stranger runs his use trigger: two lines, then the reward box
        // lists a medkit, 10 bullets and 20 health and gives them; the quest-log entry (kind 7)
        // stands in menu 45, not yet done. Talked to again he has one line and nothing more.
        toStranger();
        // Counts are taken first, so the checks below are relative to what the player already
        // holds.
        int medkits = GameState.itemCounts[16], bullets = GameState.ammoCounts[1];
        Host.key(Host.FIRE);
        assertTrue(box().startsWith("Stranger: You got through the door."));
        next();
        assertTrue(box().startsWith("Stranger: A friend of mine"));
        next();
        String reward = box();
        assertTrue(reward, reward.startsWith("You receive:"));
        assertTrue(reward, reward.contains("1 Medkit") && reward.contains("10 Bullets"));
        // 0x88 is one of the private glyphs; it stands before the amount.
        assertTrue(reward, reward.contains("\u008820 HP"));
        closeAll();
        assertEquals(medkits + 1, GameState.itemCounts[16]);
        assertEquals(bullets + 10, GameState.ammoCounts[1]);
        // The quest is the only slot, and not selected means not yet done; the gambler's test
        // later finds it selected.
        assertEquals(1, GameState.slotCount);
        assertEquals(LevelData.QUEST, GameState.slotIds[0]);
        assertFalse(GameState.isSlotSelected(0));
        pauseMenu(45);
        // Only the first 20 characters are checked, because the menu spreads the entry over
        // several items and a longer piece could span a line break.
        assertTrue(listed(text(6, LevelData.QUEST).substring(0, 20)));
        // These back out of the quest log and then the pause menu.
        Host.key(Host.LEFT_SOFT);
        Host.key(Host.LEFT_SOFT);
        settle();
        Host.key(Host.FIRE);
        assertEquals(text(6, LevelData.AGAIN), box());
        closeAll();
        assertEquals(medkits + 1, GameState.itemCounts[16]);
        assertEquals(1, GameState.slotCount);
    }

    @Test
    public void theStrangersHealthRewardWhenHurt() throws Throwable {
        Host.fresh(ScriptTest.class, "strangerHurt");
    }

    static void strangerHurt() throws Exception {
        // Hurt, the reward box still lists the 20 health it gives, though the rise is shown on
        // the HUD as well.
        toStranger();
        // This runs parked, so the health changes between frames rather than while the game thread
        // is running.
        Host.parked(() -> GameState.addResource(-11));
        Host.key(Host.FIRE);
        box();
        next();
        box();
        next();
        String reward = box();
        assertTrue(reward, reward.contains("\u008820 HP"));
        closeAll();
        // The HUD shows +11, the rise that actually happened, while the box still names 20.
        assertEquals("+11 HP", hud());
    }

    @Test
    public void aSecondNewGameStartsLevelOneAfresh() throws Throwable {
        Host.fresh(ScriptTest.class, "newGameAgain");
    }

    static void newGameAgain() throws Exception {
        // A new game twice in one run: the stranger has talked, the game is quit; New game over the save
        // (yes in menu 14) sets the script variables back, so level 1's start line shows again
        // and the stranger has his first lines.
        toStranger();
        // Talking once first means the script variables have changed before the new game must
        // reset them.
        LevelTest.act(Host.FIRE);
        LevelTest.quitToTitle();
        LevelTest.newGameOverSave();
        Host.key(Host.FIRE);
        LevelTest.briefingToPlay();
        // The start line on the HUD shows that the level's start script ran again.
        assertEquals(text(6, LevelData.WELCOME), hud());
        walkToStranger();
        Host.key(Host.FIRE);
        assertTrue(box().startsWith("Stranger: You got through the door."));
    }

    @Test
    public void messagesReceivedAndAnnounced() throws Throwable {
        Host.fresh(ScriptTest.class, "messages");
    }

    static void messages() throws Exception {
        // The first trigger down the corridor shows message 17 at once (menu 54), the second
        // announces message 13 in a box; both then stand in the messages list (menu 53), and the
        // triggers have switched themselves off.
        toStranger();
        LevelTest.go(3, 20, 3);
        Host.key(Host.UP);
        Host.awaitMenu(54);
        assertEquals(17, MenuScreen.selectedItem);
        Host.key(Host.RIGHT_SOFT);
        settle();
        LevelTest.go(3, 20, 5);
        Host.key(Host.UP);
        assertEquals("New message: " + text(0, 27), box());
        closeAll();
        pauseMenu(53);
        int listed = 0;
        for (int i = 0; i < MenuScreen.itemCount; i++)
            if (MenuScreen.items[i].action == 29)
                listed |= 1 << MenuScreen.items[i].param;
        assertEquals(1 << 13 | 1 << 17, listed);
        Host.key(Host.LEFT_SOFT);
        Host.key(Host.LEFT_SOFT);
        settle();
        LevelTest.go(1, 20, 4);
        // Play goes on when walking back, because the switched-off triggers open nothing.
        assertEquals(3, Game.state);
    }

    @Test
    public void theDarkHallsScene() throws Throwable {
        Host.fresh(ScriptTest.class, "scene");
    }

    static void scene() throws Exception {
        hall(false);
    }

    @Test
    public void theDarkHallsSceneSkipped() throws Throwable {
        Host.fresh(ScriptTest.class, "sceneSkipped");
    }

    static void sceneSkipped() throws Exception {
        hall(true);
    }

    /**
     * Stepping into the dark hall fogs the view, moves the camera along its path (3 s)
     * with the view letterboxed and the caption below (Game state 18), then gives control back
     * at the player's eyes without the fog; objective 1 of the level is complete, with its
     * notice. With skip a key is pressed as the camera moves: the scene ends at once, its script
     * run to its end. Either way the enemies act on sight again afterwards.
     */
    private static void hall(boolean skip) throws Exception {
        toStranger();
        pastMessages();
        Host.key(Host.UP);
        Host.await("the scene", () -> Game.state == 18);
        // A positive top of the sub-rectangle is the letterbox.
        assertTrue(Game.subRect[1] > 0);
        assertEquals(0x90101040, Rasterizer.fogColor);
        assertEquals(Packet.textId((short) 6, (short) LevelData.CAPTION), HudOverlay.messageTextId);
        // The skip key is pressed only once the camera has left the player's eyes, so the scene is
        // partway along its path.
        Host.await("the camera away from the eyes", () -> GameWorld.currentSlot.posZ > 36 << 4);
        int start = App.elapsedTime;
        if (skip)
            Host.key(Host.UP);
        assertEquals("Objective complete: " + text(4, 2), box());
        // When skipped, the box comes within 1000 ms; when played out, the 3 s path takes longer.
        // The assertion checks both directions.
        assertEquals(skip, App.elapsedTime - start < 1000);
        closeAll();
        // Control comes back at cell 20,8, at 64 units a cell plus 32 to reach its centre.
        assertEquals(20 * 64 + 32, Game.playerX);
        assertEquals(8 * 64 + 32, Game.playerY);
        // Bit n of unlockBits[0] marks objective n complete.
        assertTrue((GameState.unlockBits[0] & 1 << 1) != 0);
        // The fog is gone from the view drawn after a step.
        LevelTest.go(3, 20, 9);
        assertEquals(32752, Rasterizer.fogStart);
        // The scene's camera is let go with it: the grunt sees the player and comes to strike.
        LevelTest.go(0, 23, 9);
        LevelTest.gruntStrikes();
    }

    @Test
    public void theLocker() throws Throwable {
        Host.fresh(ScriptTest.class, "locker");
    }

    static void locker() throws Exception {
        // Map event 0 has put three items in the locker (opcode 39); walking into it opens
        // it (opcode 65, state 20), fire takes the chosen item, and once it is empty it shows
        // opened and play goes on; walked into again it is empty: "Nothing here" (1/142).
        toStranger();
        pastMessages();
        intoHall();
        LevelTest.go(3, 20, 10);
        LevelTest.go(2, 18, 10);
        int[] items = {16, 7, 23};
        int[] before = new int[3];
        for (int i = 0; i < 3; i++)
            before[i] = GameState.itemCounts[items[i]];
        // The pause menu is opened and closed first, so the details menu below must return to the
        // locker and not to that menu.
        Host.key(Host.LEFT_SOFT);
        Host.awaitMenu(28);
        Host.key(Host.LEFT_SOFT);
        settle();
        Host.key(Host.UP);
        Host.await("the locker", () -> Game.state == 20);
        // targetEntity indexes the locker's record, which holds its object at record and the three
        // item ids after it.
        int record = Game.targetEntity;
        for (int i = 0; i < 3; i++)
            assertEquals(items[i], GameWorld.trapRecords[record + 1 + i]);
        // The right soft key shows the chosen item's details (menu 69), from which back and
        // fire return to the locker, though the pause menu was opened before.
        for (int key : new int[] {Host.LEFT_SOFT, Host.FIRE}) {
            Host.key(Host.RIGHT_SOFT);
            Host.awaitMenu(69);
            Host.key(key);
            Host.frames(2);
            Host.await("the locker again", () -> Game.state == 20);
        }
        takeAll();
        settle();
        for (int i = 0; i < 3; i++)
            assertEquals(before[i] + 1, GameState.itemCounts[items[i]]);
        // Bits 8-15 of the locker object's flags read 1 once it shows opened.
        assertEquals(1, MapRenderer.objectFlags[GameWorld.trapRecords[record]] >> 8 & 0xFF);
        Host.key(Host.UP);
        // A step into the emptied locker keeps play going (state 3) and shows the HUD line instead
        // of opening it.
        Host.frames(2);
        assertEquals(3, Game.state);
        assertEquals(text(1, 142), hud());
    }

    @Test
    public void theGamblersCardGame() throws Throwable {
        Host.fresh(ScriptTest.class, "gambler");
    }

    static void gambler() throws Exception {
        // The gambler marks the stranger's quest done (kind 7 event 2) with a
        // reward, and the level's task, objective 4, is complete; then yes to his question starts
        // the card game (state 12) on the player's gold. A round is played by keys and the table
        // left; the result goes back to his script, whose last line fits it. The progress
        // (menus 32, 33) shows objectives 1 and 4 done, the rest open; the task's count, one to
        // do since the level's start (variables 9 of 10), is done.
        toStranger();
        LevelTest.act(Host.FIRE);
        pastMessages();
        intoHall();
        // Variable 10 holds the task's target, 1, and variable 9 its count, still 0 before the
        // gambler.
        assertEquals(0, GameWorld.statRecord[9]);
        assertEquals(1, GameWorld.statRecord[10]);
        LevelTest.go(3, 20, 10);
        toGambler();
        int money = money();
        Host.key(Host.FIRE);
        assertTrue(box().startsWith("You receive: \u0088Gambler: So the stranger sent you."));
        next();
        assertEquals("Objective complete: " + text(4, 5), box());
        next();
        assertEquals(text(6, LevelData.PLAY), box());
        assertTrue(GameState.isSlotSelected(0));
        assertTrue((GameState.unlockBits[0] & 1 << 4) != 0);
        Host.key(Host.FIRE);
        Host.await("the card game", () -> Game.state == 12);
        // A 30 s limit makes a game that never ends fail rather than hang.
        long end = System.currentTimeMillis() + 30000;
        int sweep = Host.DOWN;
        for (int i = 0; Game.state == 12; i++) {
            assertTrue("the card game went on", System.currentTimeMillis() < end);
            // The countdown's low bit is set once a round is decided.
            boolean decided = (GameState.countdown & 1) != 0;
            // In the bet state once a round is decided the left soft key leaves; else fire bets,
            // picks and goes on, and now and then, while a card is to be picked (states 3, 7
            // and 9), down or up moves the cursor off a card taken, turning at the ends of the
            // row, where they stop.
            int state = Menu.gameState[0], cursor = Menu.gameState[6];
            int cards = (Integer) MenuTest.getStatic(Menu.class, "cardCount");
            // The cursor goes down until the last card and up until the first, so it turns at each
            // end.
            sweep = cursor >= cards - 1 ? Host.UP : cursor == 0 ? Host.DOWN : sweep;
            boolean picking = state == 3 || state == 7 || state == 9;
            // Every fourth step while picking moves the cursor instead of firing, so a card
            // already taken is passed over.
            int key = i % 4 == 3 && picking ? sweep : Host.FIRE;
            Host.key(Menu.gameState[0] == 0 && decided ? Host.LEFT_SOFT : key);
            Host.frames(3);
        }
        int after = money();
        // The stake is all the money, so the result lies between nothing and twice as much.
        assertTrue(after >= 0 && after <= 2 * money);
        // Each outcome has its own closing line: all lost, doubled, or anything in between when
        // the table is left.
        int line = after == 0 ? LevelData.LOST : after == 2 * money ? LevelData.WON : LevelData.LEFT;
        assertEquals(text(6, line), box());
        closeAll();
        assertEquals(1, GameWorld.statRecord[9]);
        assertEquals(1, GameWorld.statRecord[10]);
        pauseMenu(32);
        // This walks down to the item with action 30, which opens menu 33; the search is bounded
        // like pauseMenu's.
        for (int i = 0; i < 12 && MenuScreen.items[MenuScreen.cursor].action != 30; i++) {
            Host.key(Host.DOWN);
            Host.frames(2);
        }
        Host.key(Host.FIRE);
        Host.awaitMenu(33);
        // Flag 0x800 marks an objective as done and 0x1000 one still open.
        assertTrue(objective(text(4, 2), 0x800) && objective("Complete the level", 0x800));
        assertTrue(objective(text(4, 1), 0x1000) && objective(text(4, 3), 0x1000));
    }

    /** To the gambler's question: left chooses no, fire answers. */
    private static void answerNo() {
        Host.key(Host.LEFT);
        Host.frames(2);
        Host.key(Host.FIRE);
        settle();
    }

    /** Whether an objective line of the menu on the screen shows the text with the box flag. */
    private static boolean objective(String text, int flag) {
        for (int i = 0; i < MenuScreen.itemCount; i++)
            if (Host.text(MenuScreen.items[i].text).contains(text))
                return (MenuScreen.items[i].flags & flag) != 0;
        return false;
    }

    @Test
    public void aKeyedDoorOpensOnlyWithItsKey() throws Throwable {
        Host.fresh(ScriptTest.class, "keyedDoor");
    }

    static void keyedDoor() throws Exception {
        // On the shipped level 2 (the level select), its enemies gone: walked into
        // without the red key (item 19), the north-east room's door stays shut and the level's
        // line says so; the key in the south-west room taken, the door slides open.
        Host.remove("/map01.bin");
        LevelTest.play(0);
        LevelTest.levelSelect(2);
        LevelTest.briefingToPlay();
        LevelTest.killEveryEnemy();
        LevelTest.go(0, 26, 8);
        LevelTest.go(1, 26, 7);
        LevelTest.act(Host.UP);
        assertEquals(text(7, LevelData.SHUT), hud());
        LevelTest.act(Host.UP);
        assertEquals(26 * 64 + 32, Game.playerX);
        assertEquals(7 * 64 + 32, Game.playerY);
        LevelTest.go(3, 26, 8);
        LevelTest.go(2, 6, 8);
        LevelTest.go(3, 6, 13);
        assertEquals(1, GameState.itemCounts[LevelData.RED_KEY_ITEM]);
        LevelTest.go(1, 6, 8);
        LevelTest.go(0, 26, 8);
        LevelTest.go(1, 26, 5);
    }

    @Test
    public void startScriptOnTheFixture() throws Throwable {
        Host.fresh(ScriptTest.class, "startScript");
    }

    static void startScript() throws Exception {
        // MapFixture's level with a start script: variable 12 set to 200 equals the literal 200
        // (a low byte of 0x80 and up), 1 && (0 || 1) holds, and opcode 24 takes the enemy (object
        // 0) off as a body on its own cell.
        LevelData.Level level = MapFixture.level();
        level.event(0, level.script(6, 12, 0, 200, 0, 3, 0x80 | 12, 0x40, 200, 4, 4, 6, 13, 0, 1,
            0, 5, 0x40, 1, 0x40, 0, 0x40, 1, 1, 0, 4, 6, 14, 0, 1, 24, 0, 2));
        MapFixture.data();
        Host.write("/map00.bin", level.map());
        LevelTest.play(0);
        // The file is removed at once so the next game loads the shipped level 1.
        Host.remove("/map00.bin");
        assertEquals(1, GameWorld.statRecord[13]);
        assertEquals(1, GameWorld.statRecord[14]);
        // The cell index is y * 32 + x, because the fixture's map is 32 cells wide.
        assertEquals(MapFixture.ENEMY_Y * 32 + MapFixture.ENEMY_X, GameWorld.entityPool[2].tileIndex);
    }

    @Test
    public void savedAndContinued() throws Throwable {
        Host.fresh(ScriptTest.class, "saved");
    }

    static void saved() throws Exception {
        // After the stranger, the messages, the scene, the locker and the gambler (no
        // cards), the pause menu's quit saves; Continue from the title finds the quest done, both
        // messages, objectives 1 and 4 done in the briefing (the task 1/1), the locker empty, the
        // triggers off and the stranger with his one line.
        toStranger();
        LevelTest.act(Host.FIRE);
        pastMessages();
        intoHall();
        emptyLocker();
        toGambler();
        Host.key(Host.FIRE);
        box();
        next();
        box();
        next();
        assertEquals(text(6, LevelData.PLAY), box());
        answerNo();
        // These values are noted before quitting so they can be compared after Continue.
        int money = GameState.score, bullets = GameState.ammoCounts[1], medkits = GameState.itemCounts[16];
        LevelTest.quitToTitle();
        Host.key(Host.FIRE);
        Host.awaitMenu(1);
        assertTrue(objective(text(4, 2), 0x800) && objective(text(4, 1), 0x1000));
        assertTrue(listed("task|Progress: 1/1|"));
        LevelTest.briefingToPlay();
        assertEquals(21 * 64 + 32, Game.playerX);
        assertEquals(11 * 64 + 32, Game.playerY);
        assertEquals(money, GameState.score);
        assertEquals(bullets, GameState.ammoCounts[1]);
        assertEquals(medkits, GameState.itemCounts[16]);
        assertEquals(1, GameState.slotCount);
        assertTrue(GameState.isSlotSelected(0));
        // % binds tighter than <<, so message 13 is bit 5 of byte 1 and message 17 is bit 1 of
        // byte 2.
        assertEquals(1 << 13 % 8, GameState.achievementBits[1]);
        assertEquals(1 << 17 % 8, GameState.achievementBits[2]);
        assertTrue((GameState.unlockBits[0] & (1 << 1 | 1 << 4)) == (1 << 1 | 1 << 4));
        // The gambler asks again, the quest's reward is not given twice.
        Host.key(Host.FIRE);
        assertEquals(text(6, LevelData.PLAY), box());
        answerNo();
        // There is still only one slot, the quest's, so its reward was not handed out a second
        // time.
        assertEquals(1, GameState.slotCount);
        LevelTest.go(1, 21, 10);
        LevelTest.go(2, 18, 10);
        Host.key(Host.UP);
        Host.frames(2);
        // The locker, emptied before the save, still says "Nothing here".
        assertEquals(text(1, 142), hud());
        LevelTest.go(0, 20, 10);
        LevelTest.go(1, 20, 2);
        // The message triggers, passed on the way north, stay off after Continue.
        assertEquals(3, Game.state);
        LevelTest.go(0, 20, 2);
        Host.key(Host.FIRE);
        assertEquals(text(6, LevelData.AGAIN), box());
    }
}
