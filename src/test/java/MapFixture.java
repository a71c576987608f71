import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A minimal level 1 for LevelTest, generated in the layouts MapRenderer.loadMap reads: one room
 * of 4x4 cells (8..11 on both axes; walls 128 high) as a single BSP leaf with a floor, a ceiling
 * and four solid wall edges; the start cell (9,9) facing east (+x); one enemy on the cell ahead
 * (10,9); one step trigger on the cell north of the start (9,8), whose script leaves for level
 * 2. Every tile aliases one 64x64 texture of 16 grey levels in 8x8 blocks. The data pack gets
 * the entity definitions (wall, player, the enemy, weapon 16), the enemy's stats and attack and
 * the player's fist; the menus get the level briefing (1), the game-over menu (24) and the pause
 * menu (28). {@link #install()} writes it all before Host.start(true).
 */
final class MapFixture {

    static final int START_X = 9, START_Y = 9, ENEMY_X = 10, ENEMY_Y = 9, EXIT_X = 9, EXIT_Y = 8;

    /** The room's walls in 8-unit steps: x and y from 64 to 96, height 16. */
    private static final int LO = 64, HI = 96, TOP = 16;

    /** Map model (tile) of the enemy, and its unit subtype, one without special behaviour. */
    static final int ENEMY_MODEL = 20, ENEMY_SUBTYPE = 5;

    /** The enemy's attack, an action without special handling. */
    static final int ENEMY_ACTION = 20;

    /** The enemy's health: unit template byte 0 times 5. */
    static final int ENEMY_HEALTH = 100;

    static void install() throws IOException {
        // Entity definitions: category, subtype, variant, traits, model, name, label, description,
        // alternative name (93 none).
        TableData.TABLES[17] = TableData.shorts(
            0, 0, 0, 0, -1, 0, 0, 0, 93,
            1, 0, 0, 0, -1, 0, 0, 0, 93,
            2, ENEMY_SUBTYPE, 0, 0, ENEMY_MODEL, 0, 0, 0, 93,
            6, 1, 16, 0, -1, 0, 0, 0, 93);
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
        // Menu 1, the briefing, and 24, after a game over, need a selectable line; menu 28, the
        // pause menu, 12 items: a heading, resume, nine blank lines, quit (action 3: save and go
        // to the title).
        MenuData.MENUS.add(new int[] {1, 0, 310, 8, 0, 0, 0});
        MenuData.MENUS.add(new int[] {24, 0, 76, 8, 0, 2, 0});
        int[] pause = new int[2 + 12 * 5];
        pause[0] = 28;
        int[][] items = {{311, 0x49, 0, 0, 0}, {312, 8, 0, 5, 0}};
        for (int i = 0; i < 2; i++)
            System.arraycopy(items[i], 0, pause, 2 + i * 5, 5);
        System.arraycopy(new int[] {313, 8, 0, 3, 0}, 0, pause, 2 + 11 * 5, 5);
        MenuData.MENUS.add(pause);
        Host.write("/newMappings.bin", Resources.bytes(MapFixture::mappings));
        Host.write("/newPalettes.bin", Resources.bytes(p -> {
            for (int i = 0; i < 16; i++)
                p.writeShort(i * 0x0842);
        }));
        byte[] tex = new byte[64 * 64];
        for (int i = 0; i < tex.length; i++)
            tex[i] = (byte) (1 + ((i >> 3 & 7) + (i >> 9)) % 15);
        Host.write("/tex00.bin", tex);
        Host.write("/map00.bin", Resources.bytes(MapFixture::map));
    }

    /** Tile frames: tile t is slot t, the enemy has 18 frames; slot 0 holds the one texture. */
    private static void mappings(DataOutputStream m) throws IOException {
        for (int t = 0; t < 512; t++)
            m.writeShort(t <= ENEMY_MODEL ? t : t + 17);
        for (int s = 0; s < 1024; s++)
            m.writeByte(0x66);
        for (int s = 0; s < 1024; s++)
            m.write(new byte[] {0, 64, 0, 64});
        for (int s = 0; s < 1024; s++)
            m.writeShort(s == 0 ? 16 : 0x8000);
        for (int s = 0; s < 1024; s++)
            m.writeShort(s == 0 ? 64 * 64 - 1 : 0x8000);
    }

    /** The map file; each section ends in DataReader's marker. */
    private static void map(DataOutputStream m) throws IOException {
        // Tiles to load: all alias slot 0, so one marks it.
        int[] marks = {1};
        // Header: version, map id, start cell, heading, palette set, two map variables; then
        // nodes, groups, edges, planes, faces, vertices, fixed and dynamic objects, triggers,
        // script length, layers, layer row stride and six empty layer blocks.
        m.writeByte(3);
        m.writeInt(1);
        m.writeShort(START_Y * 32 + START_X);
        m.writeByte(0);
        m.writeByte(0);
        m.writeByte(0);
        m.writeByte(0);
        for (int n : new int[] {1, 1, 4, 0, 6, 12, 1, 0, 1, 5})
            m.writeShort(n);
        m.writeByte(0);
        m.writeShort(0);
        for (int i = 0; i < 6; i++)
            m.writeShort(-1);
        DataReader.writeMarker(m);
        m.writeShort(marks.length);
        for (int t : marks)
            m.writeShort(t);
        DataReader.writeMarker(m);
        DataReader.writeMarker(m); // no planes
        m.writeShort(0xFFFF); // the one node is a leaf
        DataReader.writeMarker(m);
        m.writeByte(0);
        DataReader.writeMarker(m);
        m.writeShort(6 << 9); // group 0, 6 faces
        m.writeShort(4 << 10); // edges 0-3
        DataReader.writeMarker(m);
        m.write(new byte[] {LO, HI, LO, HI});
        DataReader.writeMarker(m);
        m.writeShort(0);
        m.writeShort(0);
        DataReader.writeMarker(m);
        // Faces as two-corner rectangles: floor and ceiling flat in z (0x48), walls upright
        // (0x50), all two-sided, tile 1.
        int[][] faces = {
            {LO, LO, 0, HI, HI, 0}, {LO, LO, TOP, HI, HI, TOP},
            {LO, LO, 0, HI, LO, TOP}, {LO, HI, 0, HI, HI, TOP},
            {LO, LO, 0, LO, HI, TOP}, {HI, LO, 0, HI, HI, TOP}};
        for (int f = 0; f < 6; f++)
            m.writeByte(1);
        for (int f = 0; f < 6; f++)
            m.writeByte(f < 2 ? 0x48 : 0x50);
        for (int axis = 0; axis < 3; axis++)
            for (int[] f : faces) {
                m.writeByte(f[axis]);
                m.writeByte(f[axis + 3]);
            }
        for (int f = 0; f < 6; f++)
            m.write(new byte[] {0, 64});
        for (int f = 0; f < 6; f++)
            m.write(new byte[] {0, (byte) (f < 2 ? 64 : 32)});
        DataReader.writeMarker(m);
        // Four solid edges around the room, each left to right as seen from inside.
        m.write(new byte[] {0, 0});
        m.write(new byte[] {LO, HI, HI, HI, HI, LO, LO, LO});
        m.write(new byte[] {LO, LO, LO, HI, HI, HI, HI, LO});
        DataReader.writeMarker(m);
        m.write(new byte[1024]); // flat floor
        DataReader.writeMarker(m);
        m.writeShort(ENEMY_X * 64 + 32);
        m.writeShort(ENEMY_Y * 64 + 32);
        m.writeByte(ENEMY_MODEL);
        DataReader.writeMarker(m);
        m.writeShort(0);
        DataReader.writeMarker(m);
        DataReader.writeMarker(m); // no dynamic objects: no heights
        DataReader.writeMarker(m); // and no frames
        for (int i = 0; i < 12; i++)
            m.writeInt(0xFFFF);
        DataReader.writeMarker(m);
        // The exit: stepping onto it (bit 1, any direction 0xFF0) runs the script at 0.
        m.writeInt(EXIT_Y * 32 + EXIT_X);
        m.writeInt(0xFF1);
        DataReader.writeMarker(m);
        // Opcode 11: leave for level 2 (low nibble), arriving on cell 0.
        m.write(new byte[] {11, 2, 0, 0, (byte) 0xFF});
        DataReader.writeMarker(m);
        DataReader.writeMarker(m); // no layers
        byte[] flags = new byte[512];
        for (int c = 0; c < 1024; c++) {
            int x = c % 32, y = c / 32;
            if (x < 8 || x > 11 || y < 8 || y > 11)
                flags[c >> 1] |= 1 << ((c & 1) << 2);
        }
        m.write(flags);
        DataReader.writeMarker(m);
    }
}
