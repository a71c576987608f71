import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

/**
 * The in-level jobs on MapFixture's level, driven through the keys as a player would: a new game
 * from the title, moving and turning, the player's attack, the enemy's attacks
 * up to the game over, saving and continuing, the level exit and the times
 * that the statistics count after a New game over a save; and the
 * shipped level 1 (LevelData): its view from every cell, its walls and its door, the
 * level-up that the kills of the shipped levels 1 and 2 bring, and level 2's fire past a
 * pickup and at each enemy stepping ahead. Each test starts the MIDlet
 * in a fresh copy of the classes (Host.fresh), since the game's state is static.
 */
public class LevelTest {

    /**
     * Tile centres in world units: tile t spans t * 64 to t * 64 + 63, so tile 3 is 224.
     */
    private static final int START_X = MapFixture.START_X * 64 + 32, START_Y = MapFixture.START_Y * 64 + 32;

    /** play on MapFixture's level. */
    private static void newGame(int downs) throws Exception {
        // The fixture's level files are written before the MIDlet starts and reads them.
        MapFixture.install();
        play(downs);
    }

    /**
     * From the first menu to play: sound on, the title, "new game" (the title's first item while
     * nothing is saved), the difficulty downs entries down, the briefing; closes the level-up box
     * that the first level's starting kit brings.
     */
    static void play(int downs) throws Exception {
        Host.toTitle();
        Host.key(Host.FIRE);
        Host.await("the difficulties", () -> MenuScreen.currentMenu == 16);
        // The downs are queued without waiting; the difficulty menu takes them in order.
        for (int i = 0; i < downs; i++)
            Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        briefingToPlay();
    }

    /** Fire on the level briefing (menu 1) starts play on its level. */
    static void briefingToPlay() {
        Host.awaitMenu(1);
        Host.key(Host.FIRE);
        idle();
    }

    /** The pause menu's last item, quit, and yes to its question: the title menu (3). */
    static void quitToTitle() {
        Host.key(Host.LEFT_SOFT);
        Host.awaitMenu(28);
        // UP from the first item wraps round to the last, quit.
        Host.key(Host.UP);
        Host.key(Host.FIRE);
        Host.awaitMenu(48);
        Host.key(Host.FIRE);
        Host.awaitMenu(3);
    }

    /**
     * Waits until the player may act: in play, no walk, turn, world turn or attack under way;
     * message boxes are closed with fire. A game over (state 13) ends the wait too.
     */
    static void idle() {
        long end = System.currentTimeMillis() + 10000;
        while (!ready()) {
            // State 8 is a message box; fire closes it so the wait can go on.
            if (Game.state == 8)
                Host.key(Host.FIRE);
            // An Alert on the screen is the game's error; the test fails at once with its text
            // instead of waiting out the timer.
            if (Host.shown() instanceof Alert)
                fail(((Alert) Host.shown()).getString());
            if (System.currentTimeMillis() > end)
                fail("the player's turn never came (state " + Game.state + ", menu " + MenuScreen.currentMenu + ")");
            sleep(50);
        }
    }

    private static boolean ready() {
        // && binds tighter than ||: a game over alone is enough. The camera on the player means a
        // walk has ended.
        return Game.state == 13 || Game.state == 3 && !Game.inputLocked && !Game.turning && GameWorld.paused == 0
            && Game.cameraX == Game.playerX && Game.cameraY == Game.playerY;
    }

    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Presses the key in play and waits for the player's next turn. */
    static void act(int key) {
        Host.key(key);
        // Two frames first, so that ready() is not met by the state from before the key was
        // handled.
        Host.frames(2);
        idle();
    }

    /**
     * Turns to face dir (0 east, 1 north, 2 west, 3 south; left turns a quarter) and steps until
     * the player stands on tile (x, y); a step that is blocked (the door as it opens) is tried
     * again.
     */
    static void go(int dir, int x, int y) {
        // A full turn is 1024; "& 1023" folds the angle into one turn, and quarter turns are 256
        // apart, so dir 2 is 512. At most four left turns reach any heading.
        for (int i = 0; i < 4 && (Game.playerAngle & 1023) != dir * 256; i++)
            act(Host.LEFT);
        // playerX >> 6 is the tile; at most 40 steps, then the asserts report where the player
        // stopped.
        for (int i = 0; i < 40 && (Game.playerX >> 6 != x || Game.playerY >> 6 != y); i++)
            act(Host.UP);
        assertEquals(x * 64 + 32, Game.playerX);
        assertEquals(y * 64 + 32, Game.playerY);
    }

    private static Unit enemy() {
        // The fixture's one enemy holds pool slot 2.
        return GameWorld.entityPool[2];
    }

    private static int enemyHealth() {
        // Stat 0 is the health.
        return enemy().state.stats.get(0);
    }

    @Test
    public void newGameLoadsTheFirstLevel() throws Throwable {
        Host.fresh(LevelTest.class, "newGameLoads");
    }

    static void newGameLoads() throws Exception {
        // The second difficulty is taken, and the level's enemy gets its quarter more health.
        newGame(1);
        assertEquals(2, GameWorld.configMode);
        assertEquals(1, Game.currentLevelIndex);
        // Integer arithmetic: a health of 40 gives 40 * 5 / 4 = 50.
        assertEquals(MapFixture.ENEMY_HEALTH * 5 / 4, enemyHealth());
        // The player stands on the map's start cell, facing its start heading (east), with the
        // enemy ahead as the target.
        assertEquals(START_X, Game.playerX);
        assertEquals(START_Y, Game.playerY);
        // The eye height that view also renders at.
        assertEquals(36, Game.playerZ);
        assertEquals(0, Game.playerAngle);
        assertSame(enemy(), GameState.currentTarget);
        // The 3D view is drawn: the room's textured walls, not one colour.
        Host.await("a frame", () -> !MapRenderer.needsRedraw);
        Set<Integer> colours = new HashSet<>();
        for (int rgb : Rasterizer.frameBuffer)
            colours.add(rgb);
        // More than four colours rules out a blank or single-coloured frame.
        assertTrue(colours.toString(), colours.size() > 4);
    }

    @Test
    public void moveAndTurn() throws Throwable {
        Host.fresh(LevelTest.class, "move");
    }

    static void move() throws Exception {
        // Left turns a quarter (256, counterclockwise from +x), up steps a tile (64) along
        // the facing as directionTable gives it, and the room's wall blocks the next step.
        newGame(0);
        act(Host.LEFT);
        assertEquals(256, Game.playerAngle);
        assertEquals(0, Game.facingX);
        // Angle 256 faces north; y grows southward, so a step north is -64.
        assertEquals(-64, Game.facingY);
        act(Host.LEFT);
        assertEquals(512, Game.playerAngle);
        act(Host.UP);
        assertEquals(START_X - 64, Game.playerX);
        assertEquals(START_Y, Game.playerY);
        act(Host.UP);
        // The second step meets the wall, and the position stays where the first step left it.
        assertEquals(START_X - 64, Game.playerX);
        assertEquals(START_Y, Game.playerY);
    }

    @Test
    public void attackTheEnemyAhead() throws Throwable {
        Host.fresh(LevelTest.class, "attack");
    }

    static void attack() throws Exception {
        // Fire attacks the target ahead (state 5, BattleController); a hit takes health. A
        // strike may miss (accuracy 95 %), so a few are allowed.
        newGame(0);
        Host.key(Host.FIRE);
        Host.await("the attack", () -> Game.state == 5);
        // A null attacker means the player is the one attacking.
        assertNull(BattleController.attacker);
        assertSame(enemy(), BattleController.target);
        idle();
        for (int i = 0; i < 5 && enemyHealth() == MapFixture.ENEMY_HEALTH; i++)
            act(Host.FIRE);
        assertTrue(enemyHealth() < MapFixture.ENEMY_HEALTH);
    }

    @Test
    public void theEnemyStrikesBackUntilTheGameIsOver() throws Throwable {
        Host.fresh(LevelTest.class, "gameOver");
    }

    static void gameOver() throws Exception {
        // Each attack of the player gives the world a turn, in which the enemy next to the
        // player strikes (an attack with the enemy as attacker); its hits take the player's
        // health until it is gone: the game is over (state 13) and, after the fade, menu 24.
        newGame(0);
        // The enemy strikes once in the world's turn, then the player acts again.
        int health = GameState.slotCounts.get(0);
        act(Host.FIRE);
        assertEquals(3, Game.state);
        // That one world turn took at most 30 health.
        assertTrue(GameState.slotCounts.get(0) >= health - 30);
        boolean struck = false;
        for (int i = 0; i < 30 && Game.state != 13; i++)
            struck |= attackedBy(Host.FIRE, enemy());
        assertTrue(struck);
        assertEquals(13, Game.state);
        // The game is over with the health at exactly 0.
        assertEquals(0, GameState.slotCounts.get(0));
        assertEquals(1, GameState.streak);
        Host.awaitMenu(24);
    }

    /** Presses the key in play; whether the unit attacked in the turns until the player's next. */
    private static boolean attackedBy(int key, Unit unit) {
        boolean struck = false;
        Host.key(key);
        Host.frames(2);
        long end = System.currentTimeMillis() + 10000;
        // The attacker is only set while its attack plays out, so it is polled often until the
        // player's turn. A timeout ends the loop without failing; idle() then reports it.
        while (!ready() && System.currentTimeMillis() < end) {
            struck |= BattleController.attacker == unit;
            sleep(5);
        }
        idle();
        return struck;
    }

    @Test
    public void levelOneEnemiesAttackUnprovoked() throws Throwable {
        Host.fresh(LevelTest.class, "enemiesAttack");
    }

    static void enemiesAttack() throws Exception {
        // On the shipped level 1: the door's script ends with its slide, so no script stays
        // running (GameWorld.activeScripts) to keep the enemies from seeing the player, and a
        // save and Continue keeps it so. Unattacked, the grunt comes up to the player in view and
        // strikes (stepping back and forth, facing it); the gunner shoots once the player is in
        // reach down its row.
        Host.remove("/map00.bin");
        play(0);
        go(0, 13, 4);
        // Saved once the pickup's event script there is over.
        Host.frames(2);
        idle();
        quitToTitle();
        // Over a save, the title's first item continues.
        Host.key(Host.FIRE);
        briefingToPlay();
        go(3, 13, 17);
        go(0, 23, 17);
        Unit grunt = gruntStrikes();
        for (int i = 0; i < 30 && grunt.state.stats.get(0) > 0; i++)
            act(Host.FIRE);
        go(3, 25, 24);
        boolean struck = false;
        // 512 faces west.
        for (int i = 0; i < 4 && (Game.playerAngle & 1023) != 512; i++)
            act(Host.LEFT);
        for (int i = 0; i < 14 && !struck; i++)
            struck = attackedBy(Host.UP, level1Unit(LevelData.GUNNER));
        assertTrue("the gunner never shot", struck);
    }

    @Test
    public void levelOneDoorAndBodyAfterContinue() throws Throwable {
        Host.fresh(LevelTest.class, "doorAndBodyKept");
    }

    static void doorAndBodyKept() throws Exception {
        // On the shipped level 1: after a save and Continue the killed grunt keeps its
        // body's name and empty health, and the closed door (the object after the ones the level
        // places) stands across the corridor drawn whole, seen from the cell before it.
        Host.remove("/map00.bin");
        play(0);
        killEveryEnemy();
        Unit grunt = level1Unit(LevelData.GRUNT);
        // The body's sprite and health, to be compared after Continue.
        int[] body = {grunt.spriteIndex, grunt.state.stats.get(0)};
        quitToTitle();
        Host.key(Host.FIRE);
        briefingToPlay();
        grunt = level1Unit(LevelData.GRUNT);
        assertArrayEquals(body, new int[] {grunt.spriteIndex, grunt.state.stats.get(0)});
        // The door is the first object after the placed ones; 0x10000 is the bit that hides an
        // object, as everyCell sets it, and it must be clear.
        assertEquals(0, MapRenderer.objectFlags[LevelData.level1().objects.size()] & 0x10000);
        // Parked, so that this render does not race the game thread's drawing of the frame buffer.
        Host.parked(() -> view(7 * 64 + 32, 4 * 64 + 32, 0, "the door's cell"));
    }

    /**
     * From column 23 of the shipped level 1 down to the grunt's room, where the grunt, not
     * attacked, comes up to the player and strikes.
     */
    static Unit gruntStrikes() {
        go(3, 23, 19);
        go(0, 25, 19);
        go(3, 25, 21);
        Unit grunt = level1Unit(LevelData.GRUNT);
        boolean struck = false;
        for (int i = 0; i < 12 && !struck; i++)
            struck = attackedBy(i % 2 == 0 ? Host.DOWN : Host.UP, grunt);
        assertTrue("the grunt never struck", struck);
        return grunt;
    }

    /** The unit of the shipped level 1's first object of the model. */
    private static Unit level1Unit(int model) {
        int i = 0;
        // The second entry of an object is its model; a model the level does not place runs off
        // the list and throws.
        while (LevelData.level1().objects.get(i)[1] != model)
            i++;
        // objectData from entityLink on holds, per placed object, the pool index of its unit.
        return GameWorld.entityPool[MapRenderer.objectData[MapRenderer.entityLink + i]];
    }

    @Test
    public void killingTheEnemiesOfLevelsOneAndTwoLevelsUp() throws Throwable {
        Host.fresh(LevelTest.class, "levelUp");
    }

    static void levelUp() throws Exception {
        // On the shipped levels and data pack, on normal: a kill gives half the enemy's
        // health (a quarter more on normal), and those of level 1 and of level 2, with the
        // levels' clearing, raise the new game's level 2 by the end of level 2: the level-up box
        // shows "Level 3!" with its boosts, and the health is raised to the new maximum.
        Host.remove("/map00.bin");
        Host.remove("/map01.bin");
        // play(1) picks the second difficulty, normal.
        play(1);
        killEveryEnemy();
        assertEquals(2, GameState.level);
        go(0, 13, 4);
        go(3, 13, 17);
        go(0, 23, 17);
        go(3, 23, 19);
        go(0, 25, 19);
        go(3, 25, 24);
        go(2, 12, 24);
        go(3, 12, 26);
        // No act: a briefing follows the exit, not play, so idle() would not be met.
        Host.key(Host.UP);
        briefingToPlay();
        assertEquals(2, Game.currentLevelIndex);
        int health = GameState.slotCounts.get(1);
        Host.parked(LevelTest::kill);
        Host.await("the level-up box", () -> Game.state == 8);
        Host.frames(2);
        // boxText is private, so it is read by reflection; its first packet is the level-up text.
        String box = Host.text(((Packet[]) MenuTest.getStatic(Game.class, "boxText"))[0]);
        assertTrue(box, box.startsWith("Level 3!|Max HP +10|"));
        assertEquals(3, GameState.level);
        assertEquals(health + 10, GameState.slotCounts.get(1));
    }

    /** Every enemy of the level killed, as the player's killing blow kills (then play again). */
    static void killEveryEnemy() throws Exception {
        Host.parked(LevelTest::kill);
        Host.frames(2);
        idle();
    }

    /** What BattleController does to the target of a killing blow: its health taken, its death. */
    private static void kill() {
        for (Unit unit : GameWorld.entityPool)
            if (unit != null && unit.state != null && unit.kind.category == 2 && unit.state.stats.get(0) > 0) {
                // Damage equal to the full health, then the death, in the order a killing blow
                // takes.
                unit.tryAttack(unit.state.stats.get(0), GameState.getPlayer());
                unit.resolveCombat(true, GameState.getPlayer());
            }
    }

    @Test
    public void briefingsShowTheirLevels() throws Throwable {
        Host.fresh(LevelTest.class, "briefings");
    }

    static void briefings() throws Exception {
        // A level loads before its briefing (menu 1), whose objectives show that level's
        // progress: all of a new game's level 1 to do, then level 2's own (the level select,
        // 3666 in the pause menu).
        Host.remove("/map00.bin");
        Host.remove("/map01.bin");
        Host.toTitle();
        Host.key(Host.FIRE);
        Host.await("the difficulties", () -> MenuScreen.currentMenu == 16);
        Host.key(Host.FIRE);
        briefingShows(1);
        briefingToPlay();
        levelSelect(2);
        briefingShows(2);
    }

    /** From play, the debug level select (3666 in the pause menu, menu 64): its item. */
    static void levelSelect(int item) {
        Host.key(Host.LEFT_SOFT);
        Host.awaitMenu(28);
        // Typed on the pause menu, the digits open menu 63, whose first item leads to the level
        // list.
        for (char c : "3666".toCharArray())
            MenuTest.press(c);
        Host.awaitMenu(63);
        MenuTest.choose(1);
        Host.awaitMenu(64);
        MenuTest.choose(item);
    }

    /** The briefing's items and enemies: none done of the level's pickups and its enemies. */
    private static void briefingShows(int level) {
        Host.awaitMenu(1);
        // countPieces fills countResult; entry 1 is the level's enemies.
        GameState.countPieces();
        int enemies = GameState.countResult[1];
        assertTrue(enemies > 0);
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < MenuScreen.itemCount; i++)
            lines.append(Host.text(MenuScreen.items[i].text)).append('|');
        String shown = lines.toString();
        assertTrue(shown, shown.startsWith("Level " + level + "|Pick up every item|Progress: 0/"
            + LevelData.levels()[level - 1].pickups + "|"));
        assertTrue(shown, shown.contains("enemy|Progress: 0/" + enemies + "|"));
    }

    @Test
    public void saveQuitAndContinue() throws Throwable {
        Host.fresh(LevelTest.class, "saveAndContinue");
    }

    static void saveAndContinue() throws Exception {
        // The pause menu's quit saves the game and goes to the title; the title now
        // offers to continue, which loads the saved level with the player where it was saved
        // and the enemy as hurt as it was.
        newGame(0);
        for (int i = 0; i < 5 && enemyHealth() == MapFixture.ENEMY_HEALTH; i++)
            act(Host.FIRE);
        act(Host.LEFT);
        act(Host.LEFT);
        act(Host.UP);
        int health = GameState.slotCounts.get(0);
        int enemyHealth = enemyHealth();
        int[] enemyAt = enemy().getPosition().clone();
        assertTrue(enemyHealth < MapFixture.ENEMY_HEALTH);
        quitToTitle();
        // The cursor stands on the continue item (action 22).
        assertEquals(22, MenuScreen.items[MenuScreen.cursor].action);
        Host.key(Host.FIRE);
        briefingToPlay();
        assertEquals(1, Game.currentLevelIndex);
        assertEquals(START_X - 64, Game.playerX);
        assertEquals(START_Y, Game.playerY);
        assertEquals(512, Game.playerAngle);
        assertEquals(health, GameState.slotCounts.get(0));
        assertEquals(enemyHealth, enemyHealth());
        assertArrayEquals(enemyAt, enemy().getPosition());
    }

    @Test
    public void aNewGameCountsItsTimesFromItsStart() throws Throwable {
        Host.fresh(LevelTest.class, "newGameTimes");
    }

    static void newGameTimes() throws Exception {
        // After a new game over a save: the game is saved by quitting and the title stays up three
        // seconds; the New game's time played (menu 30) and time in the level (menu 31) count
        // from its start, not from the save.
        newGame(0);
        act(Host.FIRE);
        quitToTitle();
        // Three seconds pass before the New game, so a time counted from the save would come out
        // at least 3 s too high.
        sleep(3000);
        newGameOverSave();
        int start = App.elapsedTime;
        Host.key(Host.FIRE);
        briefingToPlay();
        ScriptTest.pauseMenu(30);
        // The shown time may not pass the real time rounded up: 2400 ms gives (2400 + 999) / 1000
        // = 3 s.
        assertTrue(shownSeconds(13) <= (App.elapsedTime - start + 999) / 1000);
        ScriptTest.pauseMenu(31);
        assertTrue(shownSeconds(4) <= (App.elapsedTime - start + 999) / 1000);
    }

    /** From the title over a save: New game, yes to its question (menu 14), the difficulties. */
    static void newGameOverSave() {
        // Over a save, New game is the title's second item; UP then moves to yes in its question.
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        Host.awaitMenu(14);
        Host.key(Host.UP);
        Host.key(Host.FIRE);
        Host.awaitMenu(16);
    }

    /** The h:mm:ss time that the item of the menu on the screen shows, in seconds. */
    private static int shownSeconds(int item) {
        Host.await("a time", () -> MenuScreen.itemCount > item
            && Host.text(MenuScreen.items[item].valueText).matches("\\d+:\\d\\d:\\d\\d"));
        String[] time = Host.text(MenuScreen.items[item].valueText).split(":");
        // h:mm:ss to seconds: 0:01:05 gives (0 * 60 + 1) * 60 + 5 = 65.
        return (Integer.parseInt(time[0]) * 60 + Integer.parseInt(time[1])) * 60 + Integer.parseInt(time[2]);
    }

    @Test
    public void levelExit() throws Throwable {
        Host.fresh(LevelTest.class, "exit");
    }

    static void exit() throws Exception {
        // Stepping onto the exit cell runs its trigger script (opcode 11): the level counts
        // as done, the level is saved for a return (SDBWORLD0, the autosave) and the next
        // level's briefing opens over it, its turns counted from 0 (level 1 took one: a shot).
        newGame(0);
        act(Host.FIRE);
        act(Host.LEFT);
        int turns = GameState.turnCount;
        Host.key(Host.UP);
        Host.awaitMenu(1);
        assertEquals(0, GameState.turnCount);
        assertEquals(2, MenuScreen.pendingLevel);
        assertEquals(2, Game.currentLevelIndex);
        assertEquals(2, MapRenderer.mapId);
        // Bit 0 of bonusCount marks the level as done.
        assertEquals(1, GameState.bonusCount & 1);
        DataInputStream world = DataReader.open("SDBWORLD0");
        // The autosave's world starts with the level it left, 1; the player record with the level
        // and then the exit cell's centre.
        assertEquals(1, world.readInt());
        DataInputStream player = DataReader.open("SDBPLAYER");
        assertEquals(1, player.readShort());
        assertEquals(MapFixture.EXIT_X * 64 + 32, player.readShort());
        assertEquals(MapFixture.EXIT_Y * 64 + 32, player.readShort());
        // The script then returns from its top frame without an error.
        Host.frames(2);
        assertFalse(Host.shown() instanceof Alert);
        // The autosave is the latest save: back from the briefing to the title, whose
        // first item continues it, back on level 1 where it was left, with its turns.
        Host.key(Host.LEFT_SOFT);
        Host.awaitMenu(3);
        assertEquals(22, MenuScreen.items[0].action);
        Host.key(Host.UP);
        Host.key(Host.FIRE);
        briefingToPlay();
        assertEquals(1, Game.currentLevelIndex);
        assertEquals(MapFixture.EXIT_X * 64 + 32, Game.playerX);
        assertEquals(MapFixture.EXIT_Y * 64 + 32, Game.playerY);
        assertEquals(turns, GameState.turnCount);
    }

    @Test
    public void levelOnePickupsAndSales() throws Throwable {
        Host.fresh(LevelTest.class, "pickupsAndSales");
    }

    static void pickupsAndSales() throws Exception {
        // On the shipped level 1: walking onto a pickup takes it (the medkit, the tonic, the
        // pistol with its bullets, more bullets, twenty gold coins, the armour); the 20-gold sale
        // takes the gold and map event 11 hands over a medkit; the 40-gold one is refused.
        Host.remove("/map00.bin");
        play(0);
        // The pistol (weapon 4), taken up while a script has it disabled, is not put in hand.
        GameState.disabledMask = 1 << 4;
        go(0, 13, 4);
        assertEquals(1, GameState.itemCounts[16]);
        assertEquals(1, GameState.itemCounts[1]);
        assertTrue((GameState.flagBits & 1 << 4) != 0);
        // Nothing in hand: the disabled pistol was not equipped.
        assertEquals(0, GameState.slotCounts.target);
        GameState.disabledMask = 0;
        int bullets = GameState.ammoCounts[1];
        go(3, 13, 17);
        assertTrue(GameState.ammoCounts[1] > bullets);
        go(0, 24, 17);
        // The twenty coins on top of 2; the sale next takes 20 and leaves 2.
        assertEquals(22, GameState.score);
        assertEquals(50, GameState.slotCounts.get(2));
        go(1, 24, 15);
        go(0, 27, 15);
        assertEquals(2, GameState.score);
        Host.await("the medkit bought", () -> GameState.itemCounts[16] == 2);
        go(3, 27, 19);
        // The 40-gold sale was refused: still 2 gold and no item 17.
        assertEquals(2, GameState.score);
        assertEquals(0, GameState.itemCounts[17]);
        Unit sale = GameWorld.entityAtMatching(27 * 64 + 32, 19 * 64 + 32, 1 << 6);
        assertEquals(4, sale.kind.subtype);
        // Beside item 0, the tonic (item 1) is the last in the list of items (menu 73, from
        // the inventory 70); used (yes in question 75), it is gone, and back in the list the
        // cursor stands on the new last item.
        idle();
        // Item 0 is set so the list holds it as well as the tonic, and the tonic is the last
        // entry.
        GameState.itemCounts[0] = 1;
        ScriptTest.pauseMenu(70);
        Host.key(Host.FIRE);
        Host.awaitMenu(73);
        MenuTest.choose(3);
        Host.awaitMenu(75);
        assertEquals(1, MenuScreen.selectedItem);
        Host.key(Host.FIRE);
        Host.await("the list again", () -> MenuScreen.currentMenu == 73 && GameState.itemCounts[1] == 0);
        Host.frames(1);
        // Once the tonic is gone, the cursor must not stay past the list's end.
        assertEquals(MenuScreen.itemCount - 1, MenuScreen.cursor);
    }

    @Test
    public void theShippedLevel() throws Throwable {
        Host.fresh(LevelTest.class, "shippedLevel");
    }

    static void shippedLevel() throws Exception {
        // On LevelData's level 1 with the shipped data pack and menus: every
        // object the level places is a unit, which its entity definition makes; seen from every
        // open cell turned any sixteenth of a turn, and from halfway through each step, the view
        // is all faces and objects, no two pixels side by side left black as they were cleared; a
        // step toward a solid cell meets a wall, toward the closed door the door, toward any other
        // cell nothing.
        Host.remove("/map00.bin");
        play(0);
        for (int i = 0; i < LevelData.level1().objects.size(); i++)
            assertTrue("object " + i + " has no unit", MapRenderer.objectData[MapRenderer.entityLink + i] != -1);
        int door = -1;
        for (int i = 0; i < MapRenderer.objectCount; i++)
            if ((MapRenderer.objectFlags[i] & 0x4000FF) == (0x400000 | LevelData.DOOR - 257))
                door = i;
        assertTrue(door >= 0);
        // Cells form a 32 by 32 grid, numbered row * 32 + column: tile (7, 4) is cell 135.
        int doorCell = MapRenderer.objectData[MapRenderer.objectY + door] / 64 * 32 + MapRenderer.objectData[MapRenderer.objectX + door] / 64;
        everyCell(doorCell);
        // The start faces the door down the corridor: the steps up to it (a key may go while a
        // message holds the keys), then the step into the door uses it, and its trigger slides
        // it open (hidden at the end, its unit off the map); the next step goes through, and the
        // views and the steps are checked again.
        assertEquals(LevelData.level1().cell('S'), Game.playerY / 64 * 32 + Game.playerX / 64);
        for (int i = 0; i < 10 && Game.playerX / 64 < doorCell % 32 - 1; i++)
            act(Host.UP);
        assertEquals(doorCell - 1, Game.playerY / 64 * 32 + Game.playerX / 64);
        // Steps until the door's top flag bit shows it used, at most three; the player stays
        // before the door meanwhile.
        for (int i = 0; i < 3 && (MapRenderer.objectFlags[door] & 0x80000000) == 0; i++)
            act(Host.UP);
        assertEquals(doorCell - 1, Game.playerY / 64 * 32 + Game.playerX / 64);
        // A copy the lambda can capture, as door is assigned more than once.
        int index = door;
        Host.await("the door to open", () -> (MapRenderer.objectFlags[index] & 0x10000) != 0);
        idle();
        for (int i = 0; i < 3 && Game.playerX / 64 < doorCell % 32; i++)
            act(Host.UP);
        assertEquals(doorCell, Game.playerY / 64 * 32 + Game.playerX / 64);
        everyCell(-1);
    }

    /**
     * The views and steps from every open cell, the game thread parked; door: the closed one's
     * cell. The level's upright objects (pickups, enemies) are hidden meanwhile: drawn from a view
     * the game has not taken, they come out as flat streaks with holes, which play does not show.
     */
    private static void everyCell(int door) throws Exception {
        Host.parked(() -> {
            int placed = LevelData.level1().objects.size();
            // Kept so that the placed objects' flags can be restored after the hiding below.
            int[] flags = MapRenderer.objectFlags.clone();
            for (int i = 0; i < placed; i++)
                MapRenderer.objectFlags[i] |= 0x10000;
            MapRenderer.alertsDisabled = true;
            for (int c = 0; c < 1024; c++) {
                // Bit 0 of tileFlags marks a solid cell; the closed door's cell is skipped too.
                if ((MapRenderer.tileFlags[c] & 1) != 0 || c == door)
                    continue;
                int x = c % 32 * 64 + 32, y = c / 32 * 64 + 32;
                // Sixteen headings, 64 apart.
                for (int a = 0; a < 1024; a += 64)
                    view(x, y, a, "cell " + c);
                for (int d = 0; d < 16; d += 4) {
                    // The direction table's steps are 64 units; dx / 64 moves a column and dy / 2
                    // a row, since dy / 64 * 32 = dy / 2: dy 64 gives +32.
                    int next = c + Game.directionTable[d] / 64 + Game.directionTable[d + 1] / 2;
                    int dx = Game.directionTable[d], dy = Game.directionTable[d + 1];
                    GameWorld.sweepCircle(x, y, x + dx, y + dy, GameWorld.entityPool[1], 1 | 1 << 5, 16);
                    boolean blocked = (MapRenderer.tileFlags[next] & 1) != 0 || next == door;
                    // A step is blocked exactly when the sweep reports a first hit.
                    assertEquals("a step from cell " + c + " to " + next, blocked, GameWorld.firstHit != null);
                    // Halfway through a step.
                    if (!blocked)
                        view(x + dx / 2, y + dy / 2, d << 6, "between cells " + c + " and " + next);
                }
            }
            MapRenderer.alertsDisabled = false;
            // Only the placed objects' flags were changed, so only they are restored.
            System.arraycopy(flags, 0, MapRenderer.objectFlags, 0, placed);
            // So that play draws its own view again, over the ones rendered here.
            Game.requestRedraw();
        });
    }

    /**
     * Renders the view from x, y (the eyes 36 up) turned by angle; Rasterizer leaves a pixel here
     * and there unfilled where two faces meet (the two round their shared edge apart), a missing
     * face leaves more.
     */
    private static void view(int x, int y, int angle, String where) {
        // Coordinates go in at 16 times world units, hence the shifts by 4.
        MapRenderer.render(x << 4, y << 4, 36 << 4, angle, 0, 256, 256);
        int[] frame = Rasterizer.frameBuffer;
        // A lone black pixel is allowed where two faces meet; two black pixels side by side count
        // as a gap.
        for (int i = 1; i < frame.length; i++)
            assertFalse("a gap seen from " + where + " facing " + angle, frame[i - 1] == 0 && frame[i] == 0);
    }

    @Test
    public void fireShootsTheEnemyBehindAPickup() throws Throwable {
        Host.fresh(LevelTest.class, "pastPickup");
        // Two starts, each in its own fresh copy of the classes.
        Host.fresh(LevelTest.class, "pastPickupToAWall");
    }

    static void pastPickup() throws Exception {
        // On the shipped level 2: through the north middle room's opened door the bullets
        // lie ahead, named in the top bar, and a grunt stands behind them; fire with the pistol
        // passes over the bullets and shoots at the grunt (state 5, BattleController).
        Unit grunt = toMiddleRoom();
        // Category 6 is the pickup, the bullets named as the target.
        assertEquals(6, GameState.currentTarget.kind.category);
        Host.key(Host.FIRE);
        Host.await("the attack", () -> Game.state == 5);
        assertSame(grunt, BattleController.target);
        idle();
    }

    static void pastPickupToAWall() throws Exception {
        // On the shipped level 1: at the pistol's tile the bullets two tiles ahead are named,
        // a wall beyond them and no enemy in line; fire spends no bullet and no turn on the wall.
        Host.remove("/map00.bin");
        play(0);
        go(0, 11, 4);
        Host.await("the bullets named", () -> GameState.currentTarget != null);
        assertEquals(6, GameState.currentTarget.kind.category);
        int bullets = GameState.ammoCounts[1], turns = GameState.turnCount;
        act(Host.FIRE);
        assertEquals(bullets, GameState.ammoCounts[1]);
        // Neither a bullet nor a turn was spent.
        assertEquals(turns, GameState.turnCount);
    }

    @Test
    public void fireStrikesEachEnemyThatStepsAhead() throws Throwable {
        Host.fresh(LevelTest.class, "steppedAhead");
    }

    static void steppedAhead() throws Exception {
        // The player keeps firing from the middle room's doorway, the pistol kept
        // loaded, and steps back and forth while fire finds nothing to strike and passes no turn;
        // the room's two grunts and gunner come up one after another, each named as the target as
        // soon as it stands on the tile ahead (also right after a kill or a pickup taken there),
        // and all three fall.
        toMiddleRoom();
        // The fight's rolls from a fixed seed (App.seed, else the clock's), the same in every run.
        Host.parked(() -> {
            Field seed = App.class.getDeclaredField("seed");
            seed.setAccessible(true);
            // Set while parked, so that no roll happens between the start and the seed.
            seed.setInt(null, 3);
        });
        for (int i = 0; i < 200 && roomAlive() > 0; i++) {
            // Refilled on every pass, so the pistol never runs dry during the fight.
            GameState.ammoCounts[1] = 10;
            int turns = GameState.turnCount;
            act(Host.FIRE);
            int x = Game.playerX + Game.facingX, y = Game.playerY + Game.facingY;
            Unit ahead = GameWorld.entityAtMatching(x, y, 1 << 2);
            if (ahead != null && ahead.state.stats.get(0) > 0)
                assertSame(ahead, GameState.currentTarget);
            // An unchanged turn count means fire found nothing to strike.
            if (GameState.turnCount == turns) {
                // Fire passed no turn: what it could strike is not in line, as a look ahead now
                // finds (unless one is due); the step back and forth passes two turns.
                Host.parked(() -> {
                    Unit named = GameState.currentTarget;
                    // When the world has changed, a new look is due and the target may rightly
                    // differ.
                    if (!Game.worldChanged) {
                        // findTarget is private, so it is called by reflection.
                        Method look = Game.class.getDeclaredMethod("findTarget");
                        look.setAccessible(true);
                        look.invoke(null);
                        assertSame(named, GameState.currentTarget);
                    }
                });
                act(Host.DOWN);
                act(Host.UP);
            }
        }
        assertEquals(0, roomAlive());
    }

    /**
     * The new game's level 2 (the level select): east along the middle row to (16, 7) and into
     * the north middle room's door, which opens; its grunt in line ahead, behind bullets.
     */
    private static Unit toMiddleRoom() throws Exception {
        Host.remove("/map01.bin");
        play(0);
        levelSelect(2);
        briefingToPlay();
        go(0, 16, 8);
        go(1, 16, 7);
        act(Host.UP);
        // Time for the door to open before the player's turn is awaited.
        Host.frames(30);
        idle();
        // The grunt in line ahead, at tile (16, 4).
        return GameWorld.entityAtMatching(16 * 64 + 32, 4 * 64 + 32, 1 << 2);
    }

    /**
     * The enemies alive in the north middle room and the corridor before it (rows 2 to 9, columns
     * 13 to 19).
     */
    private static int roomAlive() {
        int alive = 0;
        for (Unit unit : GameWorld.entityPool)
            if (unit != null && unit.state != null && unit.kind.category == 2 && unit.state.stats.get(0) > 0) {
                int[] at = unit.getPosition();
                // Column 13 to 19 and row 9 or above.
                if (at[0] >> 6 >= 13 && at[0] >> 6 <= 19 && at[1] >> 6 <= 9)
                    alive++;
            }
        return alive;
    }
}
