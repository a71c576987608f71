import java.io.IOException;
import java.util.Arrays;

/**
 * A minimal level 1 for LevelTest, described for LevelData's compiler: one room of 4x4 cells (8..11
 * on both axes); the start S (9,9) facing east (+x); one enemy e on the cell ahead (10,9); the exit
 * x on the cell north of the start (9,8), a step trigger that leaves for level 2. Its tiles are the
 * shipped bank's. The data pack gets the entity definitions (wall, player, the enemy, weapon 16,
 * the door of LevelData's levels), the enemy's stats and attack and the player's fist; the menus
 * get the level briefing (1), the game-over menu (24) and the pause menu (28) ({@link #menus()}
 * alone). {@link #data()} sets those before Host.start(true); {@link #install()} also writes the
 * map, in place of the shipped level 1.
 */
final class MapFixture {

    static final int START_X = 9, START_Y = 9, ENEMY_X = 10, ENEMY_Y = 9, EXIT_X = 9, EXIT_Y = 8;

    /** Map model (tile) of the enemy, and its unit subtype, one without special behaviour. */
    static final int ENEMY_MODEL = 20, ENEMY_SUBTYPE = 5;

    /** The enemy's attack, an action without special handling. */
    static final int ENEMY_ACTION = 20;

    /** The enemy's health: unit template byte 0 times 5. */
    static final int ENEMY_HEALTH = 100;

    static LevelData.Level level() {
        String[] rows = new String[32];
        Arrays.fill(rows, "################################");
        rows[8] = "########.x..####################";
        rows[9] = "########.Se.####################";
        rows[10] = rows[11] = "########....####################";
        LevelData.Level level = new LevelData.Level(1, rows).start('S', 0).exit('x', 2);
        level.object('e', ENEMY_MODEL, 0);
        return level;
    }

    static void install() throws IOException {
        data();
        Host.write("/map00.bin", level().map());
    }

    static void data() {
        // Entity definitions: category, subtype, variant, traits, model, name, label, description,
        // alternative name (93 none).
        TableData.TABLES[17] = TableData.shorts(
            0, 0, 0, 0, -1, 0, 0, 0, 93,
            1, 0, 0, 0, -1, 0, 0, 0, 93,
            2, ENEMY_SUBTYPE, 0, 0, ENEMY_MODEL, 0, 0, 0, 93,
            6, 1, 16, 0, -1, 0, 0, 0, 93,
            5, 0, 0, 0, LevelData.DOOR, 0, 0, 0, 93);
        // Objectives: GameState.getTableRow reads 3 extra rows after the 50 of the 10 levels.
        TableData.TABLES[3] = new byte[53 * 3];
        // Resistances: 9 bytes for each subtype (0-14) and variant (0-2).
        TableData.TABLES[5] = new byte[15 * 3 * 9];
        // The enemy's unit template (subtype * 3 + variant): health/5, armour, defence, power,
        // accuracy (sure), agility.
        TableData.TABLES[12][ENEMY_SUBTYPE * 3 * 6] = ENEMY_HEALTH / 5;
        TableData.TABLES[12][ENEMY_SUBTYPE * 3 * 6 + 4] = 100;
        // The enemy's first action (per-kind stats, shorts, subtype * 9 + variant * 3).
        TableData.TABLES[0][ENEMY_SUBTYPE * 9 * 2 + 1] = ENEMY_ACTION;
        // Actions: damage range, range tiers, ammo slot and cost, missile, strikes, time/10. The
        // player's fist (0) and the enemy's blow (20) reach the next cell (tier 1).
        System.arraycopy(new byte[] {20, 30, 0, 1, 0, 0, 0, 1, 30}, 0, TableData.TABLES[14], 0, 9);
        System.arraycopy(new byte[] {25, 30, 0, 1, 0, 0, 0, 1, 30}, 0, TableData.TABLES[14], ENEMY_ACTION * 9, 9);
        menus();
    }

    /**
     * Menu 1, the briefing, and 24, after a game over, need a selectable line; menu 28, the pause
     * menu, 12 items: a heading, resume, nine blank lines, quit (action 3: save and go to the
     * title).
     */
    static void menus() {
        MenuData.MENUS.add(new int[] {1, 0, 310, 8, 0, 0, 0});
        MenuData.MENUS.add(new int[] {24, 0, 76, 8, 0, 2, 0});
        int[] pause = new int[2 + 12 * 5];
        pause[0] = 28;
        int[][] items = {{311, 0x49, 0, 0, 0}, {312, 8, 0, 5, 0}};
        for (int i = 0; i < 2; i++)
            System.arraycopy(items[i], 0, pause, 2 + i * 5, 5);
        System.arraycopy(new int[] {313, 8, 0, 3, 0}, 0, pause, 2 + 11 * 5, 5);
        MenuData.MENUS.add(pause);
    }
}
