import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The special level 4 with its kick-and-aim and treasure games, the levels 2-10 walked
 * through their exits to the end of the game, its rating, high-score entry and table,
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
        // Each pass waits three frames; the loop ends only after five passes in a row without a
        // box.
        for (int quiet = 0; quiet < 5; quiet++) {
            if (Game.state == 8) {
                Host.key(Host.FIRE);
                // Restarting the count lets a box opened by closing the last one be caught.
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
        // The title's item with action 28 param 1 loads level 4 in aim mode, the player on
        // tile 3,15 facing south, the ball ahead; its start script buried treasure, took the
        // kick in hand and showed the keys in a box. A main game was saved before.
        LevelTest.play(0);
        LevelTest.go(0, 3, 4);
        LevelTest.quitToTitle();
        // The item is found by action and param, not by its place in the list.
        while (MenuScreen.items[MenuScreen.cursor].action != 28 || MenuScreen.items[MenuScreen.cursor].param != 1)
            MenuTest.press(Host.DOWN);
        Host.key(Host.FIRE);
        // A box may open before the level is playable, so either state ends the wait.
        Host.await("level 4", () -> Game.state == 8 || Game.state == 3 && Game.currentLevelIndex == 4);
        closeBoxes();
        assertEquals(4, Game.currentLevelIndex);
        assertTrue(Game.aimMode);
        assertTrue(Game.treasureHunt);
        // Tiles are 64 units and the player stands in the centre: 3 * 64 + 32 = 224.
        assertEquals(3 * 64 + 32, Game.playerX);
        assertEquals(15 * 64 + 32, Game.playerY);
        // facingY 64 is one tile south.
        assertEquals(64, Game.facingY);
        Unit ball = GameState.currentTarget;
        assertEquals(10, ball.kind.category);
        assertEquals(8, ball.kind.subtype);
        // The kick (weapon 3) is in hand; 2 twice sets the distance to 5, 4 the side one
        // to the player's left, 5 aims the kick; fire kicks the ball five tiles on and one aside,
        // onto grid cell s (4,21), which numbers 1 from the last, where 30 lay buried: the
        // landing digs it up and shows the find.
        assertEquals(3, GameState.slotCounts.target);
        assertEquals(0, GameState.disabledMask);
        for (int key : new int[] {'2', '2', '4', '5', Host.FIRE})
            Host.key(key);
        Host.await("the ball to land", () -> Game.huntState == 4);
        assertEquals(1, Game.aimCell);
        assertEquals(30, Game.huntFound);
        // tileIndex is row * 32 + column: 21 * 32 + 4 = 676.
        assertEquals(21 * 32 + 4, ball.tileIndex);
        assertEquals("Found 30!", Host.text(((Packet[]) MenuTest.getStatic(HudOverlay.class, "stack"))[0]));
        // The treasure is gone from the tile.
        assertEquals(0, Game.digAt(4, 21));
        // The pause menu's quit leaves for the title without a save: Continue (the first item)
        // resumes the main game where it was saved.
        Host.await("the player's turn", () -> Game.state == 3);
        LevelTest.quitToTitle();
        Host.key(Host.FIRE);
        LevelTest.briefingToPlay();
        assertEquals(1, Game.currentLevelIndex);
        assertFalse(Game.aimMode);
        assertEquals(3 * 64 + 32, Game.playerX);
        assertEquals(4 * 64 + 32, Game.playerY);
    }

    @Test
    public void throughTheLevelsToTheEnd() throws Throwable {
        Host.fresh(GameEndTest.class, "throughTheLevels");
        // Order matters: the second run reads the config the first one stored.
        Host.fresh(GameEndTest.class, "tableAfterANewStart");
    }

    static void throughTheLevels() throws Exception {
        // A new game on normal, then the debug level select (3666 in the pause menu, menu 64)
        // goes to level 2; from there each level's exit leads to the next of the normal run,
        // 2, 3, 5 ... 10, which leaves out the special level 4: the way runs east from the start,
        // then north or south to the exit.
        LevelTest.play(1);
        LevelTest.levelSelect(2);
        for (int n : new int[] {2, 3, 5, 6, 7, 8, 9, 10}) {
            LevelTest.briefingToPlay();
            assertEquals(n, Game.currentLevelIndex);
            LevelData.Level level = LevelData.levels()[n - 1];
            // Cells number row * 32 + column; step is 1 when the exit lies further on in that
            // order, else -1.
            int start = level.cell('S'), exit = level.cell('E'), step = exit > start ? 1 : -1;
            // For start 65 (row 2, column 1) and exit 340 (row 10, column 20): walk along row 2 to
            // column 20, then to row 9; UP makes the last step.
            LevelTest.go(0, exit % 32, start / 32);
            LevelTest.go(step > 0 ? 3 : 1, exit % 32, exit / 32 - step);
            Host.key(Host.UP);
        }
        // The last level's exit saves and shows the results: menu 1 with the game
        // complete, whose fire gives the rating (menu 18): the difficulty, the score raised to
        // the normal difficulty's threshold, the rank.
        Host.awaitMenu(1);
        assertTrue(Game.levelComplete);
        Host.key(Host.FIRE);
        Host.awaitMenu(18);
        Host.frames(2);
        StringBuilder rating = new StringBuilder();
        for (int i = 0; i < MenuScreen.itemCount; i++)
            rating.append(Host.text(MenuScreen.items[i].text)).append('|');
        assertTrue(rating.toString(), rating.toString().startsWith("|Difficulty: normal||Score|"));
        assertTrue(rating.toString(), rating.toString().contains("|Rank|Rank "));
        // Item 4 holds the score.
        assertTrue(Integer.parseInt(Host.text(MenuScreen.items[4].text)) >= 16000);
        // Any key gives the high-score entry (state 15), where the game's score takes a
        // place: up changes the letter, fire takes it; "CAB" is saved in SDCONFIG, and the
        // table 55 shows it.
        int score = GameState.calculateScore();
        Host.key(Host.FIRE);
        Host.await("the high-score entry", () -> Game.state == 15 && Game.highScores[0] == score);
        // UP, UP, FIRE takes C; FIRE takes A; UP, FIRE takes B: "CAB".
        for (int key : new int[] {Host.UP, Host.UP, Host.FIRE, Host.FIRE, Host.UP, Host.FIRE})
            MenuTest.press(key);
        Host.awaitMenu(55);
        assertEquals("CAB", Host.text(MenuScreen.items[4].text));
        assertEquals(String.valueOf(score), Host.text(MenuScreen.items[4].valueText));
        // System properties are shared across the fresh class copies, so the config reaches the
        // next run.
        System.getProperties().put("GameEndTest.config", Host.record("SDCONFIG"));
        // Ends this run before the next fresh start.
        App.instance.destroyApp(true);
    }

    static void tableAfterANewStart() throws Exception {
        // A new start reads SDCONFIG: the title's high scores show "CAB" first.
        byte[] config = (byte[]) System.getProperties().get("GameEndTest.config");
        // SDCONFIG is written before the config loads, so the new start reads it.
        SettingsTest.beforeLoadConfig(() -> DataReader.save("SDCONFIG", config));
        SettingsTest.shows(20);
        Host.key(Host.FIRE);
        Host.await("the title picture", () -> Game.state == 2);
        Host.key(Host.FIRE);
        Host.awaitMenu(3);
        MenuTest.choose(4);
        Host.awaitMenu(55);
        assertEquals("CAB", Host.text(MenuScreen.items[4].text));
        App.instance.destroyApp(true);
    }

    @Test
    public void progressLeavesOutTheSpecialLevel() throws Throwable {
        Host.fresh(GameEndTest.class, "progress");
    }

    static void progress() throws Exception {
        // The pause menu's progress (menu 32) lists the levels of the normal run, 1-3 and 5-10,
        // each leading to its objectives (action 30, the level's index): the special level 4
        // (index 3) is left out, level 5 is not.
        LevelTest.play(0);
        Host.key(Host.LEFT_SOFT);
        Host.awaitMenu(28);
        MenuTest.choose(5);
        Host.awaitMenu(32);
        StringBuilder levels = new StringBuilder();
        for (int i = 0; i < MenuScreen.itemCount; i++)
            if (MenuScreen.items[i].action == 30)
                levels.append(MenuScreen.items[i].param);
        // The params are level indexes: 3, the special level, is the only one missing.
        assertEquals("012456789", levels.toString());
    }
}
