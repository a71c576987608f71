import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

/**
 * The levels and the tiles they draw: a compiler from a level description to the map files
 * MapRenderer.loadMap reads (/map00.bin for level 1, /map01.bin for level 2, ...), and the tile
 * bank all levels share (/newMappings.bin, /newPalettes.bin, /tex00.bin...).
 * <p>
 * A level is a 32x32 grid of characters: '#' is solid, 'D' a door, anything else floor; a letter
 * other than D names its cell, and the calls below take cells by that letter. The border rows
 * and columns are solid. Each open cell gets a floor and a ceiling, 64 units up, and a wall on
 * each side that borders a solid cell, each face a flat colour with a darker rim. The open cells
 * are split along cell lines (a BSP on the planes x = const and y = const) into rectangles, the
 * leaves; a leaf holds its faces and, as solid edges (occluders and walls to collision), the runs
 * of its border that meet solid cells.
 * <p>
 * A door cell needs solid cells on two opposite sides. It gets a door object across the passage
 * (model DOOR, which needs an entity definition of category 5, subtype 0) and a use trigger
 * whose script switches the trigger off and slides the door open (opcodes 23 and 21; the slide
 * plays sound 2). Walking into the closed door uses it (Game.step).
 * <p>
 * Every tile id 0-510 has frames in the bank, one each but for characters (18), the weapon tiles
 * 1-17 (5) and the effect tiles 234 (8) and 236 (3). Each tile of the faces, the door, the
 * weapons, the characters, the tiles the renderer draws by itself, the models of every level's
 * objects and those of the entity definitions (TableData, entry 17) has a colour of its own; all
 * other tiles share a grey. Each map lists every tile as one to load, so that whatever a level
 * spawns later is there; the bank keeps within the 128 palettes and 448 texel arrays a map may
 * load, since all frames of a tile share its palette and all tiles of a shape one texel array.
 */
public class LevelData {

    /** Tile ids of the faces and of the door model (second bank: object kind 2 with 0x400000). */
    static final int WALL = 96, FLOOR = 97, CEILING = 98, EXIT_FLOOR = 99, DOOR = 259;

    /**
     * Models of level 1's objects: the enemies (TableData.OTHERS), items (ITEM_MODELS: medkit
     * 16, defence tonic 1, large medkit 17), the pistol (weapon 4 is tile 5), bullets, gold coins,
     * light armour and the two things for sale (20 and 40 gold).
     */
    static final int GRUNT = 19, GUNNER = 32, MEDKIT = 113, TONIC = 101, GOLD = 135, LARGE_MEDKIT = 116,
        PISTOL = 5, BULLETS = 85, ARMOUR = 92, SALE_40 = 82, SALE_20 = 83;

    /** Models of level 1's people and the locker (TableData.OTHERS). */
    static final int STRANGER = 80, GAMBLER = 122, LOCKER = 147;

    /**
     * Level 1, in the order a player walks it: from the start S past a medkit h and a defence
     * tonic t to the door D; the pistol w and bullets m, more bullets n; twenty gold coins $ down
     * and along the passage; light armour r, then for sale u (20 gold) and v (40 gold), which the
     * two gold of a new game and the coins found buy one of; a grunt a and a
     * gunner b, which wake when they come in sight within four cells; the exit E to level 2. Map
     * event 11 hands over what was bought: a medkit for u, a large medkit for v.
     * <p>
     * The east wing, from room 2's top row (its texts are the map's, bank Game.mapId 6,
     * lang0_6.txt): the stranger p, whose talk (opcode 13) ends in a reward and a quest-log entry
     * (opcode 41); a message received g (63) and one announced k (64); the dark hall, whose
     * entry x plays a scene (a fog, the camera path 0 round the hall, letterboxed, opcodes 57, 58,
     * 5, 18, then 67 0 back to play) and completes objective 1 (62); the locker c (opcode 65),
     * which map event 0 fills once (39); the gambler G, who marks the quest done, completes the
     * level's task, objective 4 (43), and plays cards for the player's gold (53). Variables 20-22
     * remember what was done.
     */
    static Level level1() {
        Level level = new Level(1,
            "################################",
            "################################",
            "##.....###...........p##########",
            "##.....###.....#####.###########",
            "##S.h.t.D..w.m.#####g###########",
            "##.....###.....#####.###########",
            "##.....###...n.#####k###########",
            "#############$######.###########",
            "#############$###...x...########",
            "#############$###.......########",
            "#############$###c......########",
            "#############$###.......########",
            "#############$###....G..########",
            "#############$#########.########",
            "#############$#########.########",
            "#############$#########....u####",
            "#############$#########.....####",
            "#############$$$$$$$$$$.r...####",
            "#######################.....####",
            "#######################....v####",
            "#########################.######",
            "#########################.######",
            "#########.......######.......###",
            "#########.......######.......###",
            "#########.b.............a....###",
            "#########.......######.......###",
            "#########.......######.......###",
            "############E###################",
            "################################",
            "################################",
            "################################",
            "################################")
            .start('S', 0)
            .exit('E', 2);
        // Objects are numbered in the order they are added. The pickup count and the locker's
        // index below depend on this order.
        level.object('h', MEDKIT, 0);
        level.object('t', TONIC, 0);
        level.object('w', PISTOL, 0);
        level.object('m', BULLETS, 0);
        level.object('n', BULLETS, 0);
        level.objects('$', GOLD, 0);
        level.object('r', ARMOUR, 0);
        level.object('u', SALE_20, 0);
        level.object('v', SALE_40, 0);
        level.object('a', GRUNT, 0);
        level.object('b', GUNNER, 0);
        // Objective 0: the pickups on the map, all but the enemies and the two for sale, and the
        // one thing the money found buys (script opcode 33 counts it too).
        level.pickups = level.objects.size() - 4 + 1;
        // Event 11, after a pickup, with its model in variable 11: "if var 11 == model" (opcode
        // 0: the variable, a literal, ==, then the bytes to skip when false), give one of the
        // goods (opcode 33: model, count, mode 1).
        level.event(11, level.script(
            0, 3, 0x80 | 11, 0x40, SALE_20, 4, 4, 33, MEDKIT, 1, 1,
            0, 3, 0x80 | 11, 0x40, SALE_40, 4, 4, 33, LARGE_MEDKIT, 1, 1,
            2));
        // The rewards of the stranger (3) and of the gambler (1) count as pickups too
        // (ScriptInterpreter.openDialog).
        level.pickups += 4;
        // The pickup count is taken before these three are added. The 30 objects above give 30 - 4
        // + 1 = 27, and 31 once the rewards are counted.
        level.object('p', STRANGER, 0);
        level.object('G', GAMBLER, 0);
        // The locker is object 32. Scripts name it in one byte, so its index must stay below 256.
        int locker = level.object('c', LOCKER, 0);
        // Event 0, the level's start: the first time, the locker gets its three items (opcode 39),
        // the level's task (objective 4, variables 9 done of 10) is one to do (opcode 6) and a
        // line tells where the stranger waits (opcode 3).
        level.event(0, level.script(join(
            when(22, 0, 39, locker, 16, 7, 23, 6, 22, 0, 1, 6, 10, 0, 1, 3, 0, WELCOME),
            new int[] {2})));
        // The stranger: the first time two lines (opcode 13), then the reward (opcode 41, four
        // entries: a medkit, 10 bullets, 20 health and quest-log entry QUEST, kind 7 event 0);
        // after that one line.
        level.trigger('p', STEP | USE, level.script(join(
            when(20, 1, 13, AGAIN, 0, 2),
            new int[] {13, HELLO, 0, 13, ASK, 0, 41, 4},
            entry(0, 16 << 6 | 1), entry(2, 1 << 6 | 10), entry(4, 20), entry(7, QUEST),
            new int[] {6, 20, 0, 1, 2})));
        // The messages: each trigger switches itself off (opcode 23); message 17 is received and
        // shown at once (63, menu 54), message 13 announced (64).
        int received = level.triggers.size();
        // Opcode 23 takes the trigger index as 0x80 | high byte, then the low byte. After the
        // exit's and the stranger's triggers, received is 2, so 'g' gets 2 and 'k' gets 3.
        level.trigger('g', STEP, level.script(23, 0x80, received, 63, 17, 2));
        level.trigger('k', STEP, level.script(23, 0x80, received + 1, 64, 13, 2));
        // The dark hall's scene, once: a dark blue fog closing in over a second (57, 58), the
        // camera (path 0, state 18) out to the hall's middle, looking at the locker, and back to
        // the player's eyes, the caption below; the fog lifts, play goes on (67 0) and objective 1
        // of level 1 is complete (62).
        int hall = level.camera(
            new int[] {20 * 64 + 32, 8 * 64 + 32, 36, 0, 768, 0, 0},
            new int[] {20 * 64 + 32, 10 * 64 + 32, 48, 0, 512, 0, 1500},
            new int[] {20 * 64 + 32, 8 * 64 + 32, 36, 0, 768, 0, 1500});
        // The scene's trigger index is read just before it is added, so it is 4. The camera keys
        // above are in world units, 64 a cell with its middle at +32. 1312, 544 is the middle of
        // x's cell at 20,8, and 1312, 672 lies two cells further along +y. Facing 512, half a turn
        // from +x, looks along -x toward the locker at 17,10.
        int scene = level.triggers.size();
        // The caption's time of 3000 goes as two bytes, 11 and 184.
        level.trigger('x', STEP, level.script(join(
            new int[] {23, 0x80, scene, 57}, int32(0x90101040),
            new int[] {58}, int32(10 << 22 | 384 << 11),
            new int[] {5, hall, 12, 0, CAPTION, 3000 >> 8, 3000 & 0xFF, 18, 1},
            new int[] {58}, int32(5 << 22 | 2047 << 11 | 2047),
            new int[] {18, 2, 57}, int32(0), new int[] {67, 0, 62, 1, 2})));
        // The locker opens (opcode 65, Game state 20) when used or walked into.
        level.trigger('c', USE, level.script(65, locker, 2));
        // The gambler: the first time the quest is done (a line and kind 7 event 2, and a reward
        // of 10 bullets) and so is the level's task (43, counted done in variable 9); then a
        // question, and on yes the card game for the player's gold (opcode 53, auto-play), whose
        // result (variable 7: 0 lost all, 1 won all, 2 left) picks the last line.
        level.trigger('G', STEP | USE, level.script(join(
            when(21, 0, join(new int[] {41, 3},
                entry(8, FOUND), entry(7, 2 << 8 | QUEST), entry(2, 1 << 6 | 10),
                new int[] {43, 1, 4, 6, 9, 0, 1, 6, 21, 0, 1})),
            new int[] {13, PLAY, 2},
            when(7, 1, join(new int[] {53, 0},
                when(7, 0, 13, LOST, 0),
                when(7, 1, 13, WON, 0),
                when(7, 2, 13, LEFT, 0))),
            new int[] {2})));
        return level;
    }

    /** Level 1's texts in the map's bank (lang0_6.txt). */
    static final int WELCOME = 1, HELLO = 2, ASK = 3, AGAIN = 4, QUEST = 5, CAPTION = 6, FOUND = 7,
        PLAY = 8, WON = 9, LOST = 10, LEFT = 11;

    /**
     * Script bytes: "if variable var == value" (opcode 0: the variable, a literal below 128, ==,
     * then the bytes to skip when false), then the body.
     */
    static int[] when(int var, int value, int... body) {
        // The skip count is one byte, so a body must stay under 256 bytes. The value must stay
        // below 128.
        return join(new int[] {0, 3, 0x80 | var, 0x40, value, 4, body.length}, body);
    }

    /** A reward entry of opcode 41: kind in bits 12-15, then the value (big-endian). */
    static int[] entry(int kind, int value) {
        // The value takes the low twelve bits, so it must stay below 4096. For example, entry(0,
        // 16 << 6 | 1) has the value 1025 and gives the bytes 4 and 1.
        return new int[] {kind << 4 | value >> 8, value & 0xFF};
    }

    /** An operand of four bytes, big-endian. */
    static int[] int32(int value) {
        // The unsigned shift keeps the top byte in 0-255 for negative values; 0x90101040 starts
        // with 0x90.
        return new int[] {value >>> 24, value >> 16 & 0xFF, value >> 8 & 0xFF, value & 0xFF};
    }

    static int[] join(int[]... parts) {
        int n = 0;
        for (int[] p : parts)
            n += p.length;
        int[] all = new int[n];
        n = 0;
        for (int[] p : parts) {
            System.arraycopy(p, 0, all, n, p.length);
            n += p.length;
        }
        return all;
    }

    /**
     * Models of the later levels' things: the other enemies (brawler, brute, trooper, bomber),
     * shells, bolts, rifle rounds, a vitality drink, the shotgun (weapon 8, tile 9) and the ball
     * of level 4 (TableData.OTHERS, category 10 subtype 8).
     */
    static final int BRAWLER = 20, BRUTE = 21, TROOPER = 33, BOMBER = 34, SHELLS = 89, BOLTS = 91,
        ROUNDS = 86, VITALITY = 107, SHOTGUN = 9, BALL = 77;

    /** Floor tiles of level 4's target grid, a chequer of two colours. */
    static final int GRID = 140, GRID_ALT = 141;

    /**
     * A level's grid from its top rows, each filled out to 32 columns with solid cells, and solid
     * rows below them to 32. The later levels are drawn this way.
     */
    static String[] grid(String... top) {
        String[] rows = new String[32];
        for (int y = 0; y < 32; y++)
            rows[y] = ((y < top.length ? top[y] : "") + "################################").substring(0, 32);
        return rows;
    }

    /**
     * The normal levels after the first follow one plan: the start S faces east, the way to the
     * exit E runs east along the start's row, then north or south; the enemies wait in rooms off
     * the way behind doors; pickups lie on and off the way. Killing them all raises the player's
     * level by the end of level 2 (GameState.experienceForLevel(2), 1200, from half their health
     * a kill, a quarter more on normal, TableData.ENEMIES), and by the end of level 3; later
     * levels hold stronger enemies. Bullets (2-5 a pickup, 10 with a pistol, Unit.pickUp)
     * and medkits follow.
     * <p>
     * Level 2: from a hall, five rooms of grunts a and gunners b; the red key k lies in the
     * south-west one, and the north-east one's door K opens only while it is held (lock).
     * Pistols w (a second makes twin pistols), bullets m, medkits h, large medkits l and a
     * defence tonic n.
     */
    static Level level2() {
        Level level = new Level(2, grid(
            "",
            "",
            "###.......###.......###.......",
            "###..a.a..###..a.b..###..b.a..",
            "###..mhm..###...a...###..wlh..",
            "###...a...###..hmh..###...b...",
            "######D#########D#########K",
            "##.mh.........h.....w..m......",
            "##S.w.......n.........m.....m.",
            "##.mh.........h.....w..m..l...",
            "######D#########D##########.",
            "###.......###.......#######.",
            "###..a.b..###..a.a..#######E",
            "###..hkh..###..mlm..",
            "###..b.a..###..b.h..",
            "###..m.m..."))
            .start('S', 0)
            .exit('E', 3)
            .lock('K', RED_KEY_ITEM, SHUT);
        level.objects('w', PISTOL, 0);
        level.objects('m', BULLETS, 0);
        level.objects('h', MEDKIT, 0);
        level.objects('l', LARGE_MEDKIT, 0);
        level.object('n', TONIC, 0);
        level.object('k', RED_KEY, 0);
        level.objects('a', GRUNT, 0);
        level.objects('b', GUNNER, 0);
        // Objective 0's goal is a literal here and in the later levels. It must be counted again
        // by hand whenever the pickups change.
        level.pickups = 33;
        return level;
    }

    /**
     * Level 3: the same plan, the exit north; the blue key k lies in the north-west room and
     * opens the south-west one's door K. Brawlers c, grunts a, gunners b and a trooper t;
     * pistols w, medkits h, bullets m, large medkits l and a defence tonic n.
     */
    static Level level3() {
        Level level = new Level(3, grid(
            "",
            "###########################E",
            "###.......###.......#######.",
            "###..c.a..###..b.c..#######.",
            "###..mkm..###..mhm..#######.",
            "###..b.a..###..a.m..#######.",
            "######D#########D##########.",
            "##.mh.....h....w....l.......m.",
            "##S.w.......n.........m.......",
            "##.mh.....h....w....h.......m.",
            "######K#########D#########D",
            "###.......###.......###.......",
            "###..c.c..###..a.b..###..t.b..",
            "###..hlh..###..mhm..###..wam..",
            "###..m.m..###...l...###..h.h.."))
            .start('S', 0)
            .exit('E', 5)
            .lock('K', BLUE_KEY_ITEM, SHUT);
        level.objects('w', PISTOL, 0);
        level.objects('h', MEDKIT, 0);
        level.objects('m', BULLETS, 0);
        level.objects('l', LARGE_MEDKIT, 0);
        level.object('n', TONIC, 0);
        level.object('k', BLUE_KEY, 0);
        level.objects('a', GRUNT, 0);
        level.objects('b', GUNNER, 0);
        level.objects('c', BRAWLER, 0);
        level.object('t', TROOPER, 0);
        level.pickups = 35;
        return level;
    }

    /** Items 19 and 20 (TableData.ITEM_MODELS), the red and the blue key, and their models. */
    static final int RED_KEY_ITEM = 19, BLUE_KEY_ITEM = 20, RED_KEY = 124, BLUE_KEY = 125;

    /** The line of levels 2 and 3 in the map's bank (lang0_7.txt, lang0_8.txt): the door is shut. */
    static final int SHUT = 1;

    /**
     * Level 4, the special level, which the title's item (action 28, param 1) starts in aim mode
     * with the player on tile 3,15 facing south (GameWorld.placePlayer), the ball B ahead. The
     * target grid a-t, five cells a row from row 18 as BattleController numbers Game.aimCell,
     * is chequered; a row lies beyond it, so that a ball landing at the far edge of the grid's
     * last row is not hidden in a wall. The start script buries treasure (opcode 42, tile flags
     * 0x08-0x38, worth 10 a step, Game.digAt) under b (20), m (50) and s (30), takes the kick
     * in hand (opcode 60: all weapons but the kick, weapon 3, barred, which switches to it, then
     * none barred) and shows the keys in a box (opcode 13, text 1 of the level's own bank 9).
     * It has no exit: the pause menu's quit leaves it.
     */
    static Level level4() {
        // Heading 6 is six eighths of a turn. With 2 as -y, 6 faces +y, from S at 3,15 toward B at
        // 3,16.
        Level level = new Level(4, grid(
            "", "", "", "", "", "", "", "", "", "", "", "", "",
            "#.....",
            "#.....",
            "#..S..",
            "#..B..",
            "#.....",
            "#abcde",
            "#fghij",
            "#klmno",
            "#pqrst",
            "#....."))
            .start('S', 6);
        level.object('B', BALL, 0);
        for (char c = 'a'; c <= 't'; c++)
            level.floor(c, (c - 'a' + (c - 'a') / 5) % 2 == 0 ? GRID : GRID_ALT);
        int b = level.cell('b'), m = level.cell('m'), s = level.cell('s');
        // Each treasure is packed into two bytes: the worth in three bits and x's high two bits in
        // the first byte, then x's low three bits and y's five bits in the second. b at x 2, row
        // 18 gives the bytes 16 and 82.
        level.event(0, level.script(
            42, 2 << 3 | b % 32 >> 3, (b % 32 & 7) << 5 | b / 32,
            42, 5 << 3 | m % 32 >> 3, (m % 32 & 7) << 5 | m / 32,
            42, 3 << 3 | s % 32 >> 3, (s % 32 & 7) << 5 | s / 32,
            60, 0xFF, 0xF7, 60, 0, 0,
            13, 1, 4 << 4,
            2));
        return level;
    }

    /**
     * Level 5: shells l, a vitality drink v, a pistol w, bullets m, medkits h and large medkits
     * q; brawlers a, troopers t, gunners b and a brute u in the room north of the way.
     */
    static Level level5() {
        Level level = new Level(5, grid(
            "",
            "########.a..t..a..b.",
            "##mhmh##..a..u..ttba",
            "##hqqh#####D###",
            "##S.l.D.w.m.m..",
            "##mvm.########.",
            "##############.",
            "##############E"))
            .start('S', 0)
            .exit('E', 6);
        level.object('l', SHELLS, 0);
        level.object('v', VITALITY, 0);
        level.object('w', PISTOL, 0);
        level.objects('m', BULLETS, 0);
        level.objects('h', MEDKIT, 0);
        level.objects('q', LARGE_MEDKIT, 0);
        level.objects('a', BRAWLER, 0);
        level.objects('t', TROOPER, 0);
        level.objects('b', GUNNER, 0);
        level.object('u', BRUTE, 0);
        level.pickups = 15;
        return level;
    }

    /**
     * Level 6: four gold coins $, a pistol w, bullets m, medkits h and large medkits q; troopers
     * t, brawlers a, bombers o and gunners b in the room south of the way.
     */
    static Level level6() {
        Level level = new Level(6, grid(
            "",
            "##############E",
            "##############.",
            "##mhmh########.",
            "##hqqh########.",
            "##S..$$$$.wm...",
            "##mmm.####D####",
            "##..h.#..t.t.a.t.",
            "######..a.o.t.b..",
            "######...o....b.."))
            .start('S', 0)
            .exit('E', 7);
        level.objects('$', GOLD, 0);
        level.object('w', PISTOL, 0);
        level.objects('m', BULLETS, 0);
        level.objects('h', MEDKIT, 0);
        level.objects('q', LARGE_MEDKIT, 0);
        level.objects('t', TROOPER, 0);
        level.objects('a', BRAWLER, 0);
        level.objects('o', BOMBER, 0);
        level.objects('b', GUNNER, 0);
        level.pickups = 18;
        return level;
    }

    /**
     * Level 7: light armour r, bolts o, a pistol w, bullets m, medkits h and large medkits q;
     * bombers c, brawlers a, troopers t and gunners b in the room north of the way.
     */
    static Level level7() {
        Level level = new Level(7, grid(
            "",
            "############.....b.......",
            "##mhm..#####..c.a.t.a.c..",
            "##hqh..#####.t...b...t.a.",
            "##mhm..########D###",
            "##S.r..D..w..m....",
            "##qoq..##########.",
            "#################.",
            "#################E"))
            .start('S', 0)
            .exit('E', 8);
        level.object('r', ARMOUR, 0);
        level.object('o', BOLTS, 0);
        level.object('w', PISTOL, 0);
        level.objects('m', BULLETS, 0);
        level.objects('h', MEDKIT, 0);
        level.objects('q', LARGE_MEDKIT, 0);
        level.objects('c', BOMBER, 0);
        level.objects('a', BRAWLER, 0);
        level.objects('t', TROOPER, 0);
        level.objects('b', GUNNER, 0);
        level.pickups = 15;
        return level;
    }

    /**
     * Level 8: the shotgun w, shells l, bullets m, medkits h, large medkits q and three gold coins
     * $; brutes u, brawlers a, bombers o and troopers t north of the way.
     */
    static Level level8() {
        Level level = new Level(8, grid(
            "",
            "########..u..a..o..t.",
            "##mhmh##.t..o..a..u..",
            "##hqqh#####D####",
            "##S.w...l.h.$$$.",
            "##mlm.#########.",
            "###############E"))
            .start('S', 0)
            .exit('E', 9);
        level.object('w', SHOTGUN, 0);
        level.objects('l', SHELLS, 0);
        level.objects('m', BULLETS, 0);
        level.objects('h', MEDKIT, 0);
        level.objects('q', LARGE_MEDKIT, 0);
        level.objects('$', GOLD, 0);
        level.objects('u', BRUTE, 0);
        level.objects('a', BRAWLER, 0);
        level.objects('o', BOMBER, 0);
        level.objects('t', TROOPER, 0);
        level.pickups = 17;
        return level;
    }

    /**
     * Level 9: a tonic n, a pistol w, bullets m, medkits h, large medkits q and three gold coins $;
     * bombers c, brawlers a, troopers t, a brute u and gunners b behind the door past the turn.
     */
    static Level level9() {
        Level level = new Level(9, grid(
            "",
            "",
            "##############E",
            "##mhmh########.",
            "##hqqh########.",
            "##..n.########.#..b..b...",
            "##S.h.m.$$$.w..D..c..a..c",
            "################.t...u...t",
            "################..t...a.b."))
            .start('S', 0)
            .exit('E', 10);
        level.object('n', TONIC, 0);
        level.object('w', PISTOL, 0);
        level.objects('m', BULLETS, 0);
        level.objects('h', MEDKIT, 0);
        level.objects('q', LARGE_MEDKIT, 0);
        level.objects('$', GOLD, 0);
        level.objects('c', BOMBER, 0);
        level.objects('a', BRAWLER, 0);
        level.objects('t', TROOPER, 0);
        level.object('u', BRUTE, 0);
        level.objects('b', GUNNER, 0);
        level.pickups = 15;
        return level;
    }

    /**
     * Level 10, the last: rifle rounds m, a pistol w, bullets n, medkits h and large medkits q;
     * troopers b, brutes u, bombers o and a brawler a north of the way. Its exit leads past the
     * last level (Game.levelCount), which ends the game (script opcode 11).
     */
    static Level level10() {
        Level level = new Level(10, grid(
            "",
            "########..b..u..o..b...",
            "##nhnh.#.u..b..o..a....",
            "##hqqh.###D###",
            "##S.h..D.wn..",
            "##nqn..#####.",
            "##..m..#####.",
            "############.",
            "############E"))
            .start('S', 0)
            .exit('E', 11);
        level.object('m', ROUNDS, 0);
        level.object('w', PISTOL, 0);
        level.objects('n', BULLETS, 0);
        level.objects('h', MEDKIT, 0);
        level.objects('q', LARGE_MEDKIT, 0);
        level.objects('b', TROOPER, 0);
        level.objects('u', BRUTE, 0);
        level.objects('o', BOMBER, 0);
        level.object('a', BRAWLER, 0);
        level.pickups = 15;
        return level;
    }

    /** The levels written, in order of their numbers. */
    static Level[] levels() {
        return new Level[] {level1(), level2(), level3(), level4(), level5(), level6(), level7(), level8(), level9(),
            level10()};
    }

    static void write() throws IOException {
        Level[] levels = levels();
        for (Level level : levels)
            Resources.write("map0" + (level.number - 1) + ".bin", level.map());
        Bank bank = new Bank(levels);
        Resources.write("newMappings.bin", Resources.bytes(bank::mappings));
        Resources.write("newPalettes.bin", Resources.bytes(bank::palettes));
        byte[][] files = bank.texels();
        for (int i = 0; i < files.length; i++)
            Resources.write((i < 10 ? "tex0" : "tex") + i + ".bin", files[i]);
    }

    /** Wall height in 8-unit steps: 64 units, as high as the door. */
    private static final int HEIGHT = 8;

    /** Trigger masks (ScriptInterpreter.activateAt): stepping onto and using a cell, any side. */
    static final int STEP = 0xFF1, USE = 0xFF2;

    /**
     * One level's description. The calls return the level, or the index the scripts name a thing
     * by.
     */
    static final class Level {
        final int number;
        final String[] rows;
        int start = -1, heading;
        /**
         * Goals of objectives 0 and 1: pickups to take (GameWorld.scoreTarget) and the count that
         * script opcode 50 reaches (GameWorld.saveInterval, secrets found).
         */
        int pickups, secrets;
        /** Per object: cell, model, flag bits 16-31, frame, height; dynamic if frame >= 0. */
        final List<int[]> objects = new ArrayList<>();
        /** Per trigger: cell, mask, script offset. */
        final List<int[]> triggers = new ArrayList<>();
        final List<Integer> script = new ArrayList<>();
        final int[] events = new int[12];
        final int[] floors = new int[1024];
        final int[] tileBits = new int[1024];
        /** Camera paths (MapSlot): per path its keyframes. */
        final List<int[][]> cameras = new ArrayList<>();
        /** Locked doors: per cell the key item and the line shown while it is not held. */
        final TreeMap<Integer, int[]> locks = new TreeMap<>();

        Level(int number, String... rows) {
            this.number = number;
            this.rows = rows;
            // 0xFFFF marks an event with no script. Offset 0 is a real one, the first script
            // appended.
            Arrays.fill(events, 0xFFFF);
            Arrays.fill(floors, FLOOR);
            // Rows are counted before the border loop, since solid() indexes rows by cell / 32.
            if (rows.length != 32)
                throw new IllegalArgumentException("level " + number + ": 32 rows");
            // Cells under 32 form the top row, 992 and up the bottom row, and c % 32 of 0 or 31
            // the side columns. at() also checks every row's length here.
            for (int c = 0; c < 1024; c++)
                if ((c % 32 == 0 || c % 32 == 31 || c < 32 || c >= 992) && !solid(c))
                    throw new IllegalArgumentException("level " + number + ": open border cell " + c);
        }

        char at(int cell) {
            if (rows[cell / 32].length() != 32)
                throw new IllegalArgumentException("level " + number + ": 32 columns in row " + cell / 32);
            return rows[cell / 32].charAt(cell % 32);
        }

        boolean solid(int cell) {
            return at(cell) == '#';
        }

        /** The cell y * 32 + x that the letter names; it must stand there once. */
        int cell(char name) {
            if (name == '#' || name == '.' || name == 'D')
                throw new IllegalArgumentException("level " + number + ": " + name + " names no cell");
            int found = -1;
            for (int c = 0; c < 1024; c++)
                if (at(c) == name) {
                    if (found >= 0)
                        throw new IllegalArgumentException("level " + number + ": two cells " + name);
                    found = c;
                }
            if (found < 0)
                throw new IllegalArgumentException("level " + number + ": no cell " + name);
            return found;
        }

        /** The player starts on the cell facing heading eighths of a turn from +x (2 = -y). */
        Level start(char at, int heading) {
            start = cell(at);
            this.heading = heading;
            return this;
        }

        /**
         * A fixed object on the cell's centre: the model (257-510 for the second bank, which sets
         * 0x400000) and the flag bits 16-31 (0x10000 hidden, 0x1000000-0x8000000 the rotations,
         * ...). Returns its object index.
         */
        int object(char at, int model, int flags) {
            return object(at, model, flags, -1, 32);
        }

        /** A dynamic object: as above, with its frame and its height above the floor (32 stands). */
        int object(char at, int model, int flags, int frame, int z) {
            return object(cell(at), model, flags, frame, z);
        }

        private int object(int cell, int model, int flags, int frame, int z) {
            // Each bound keeps a field within what the file holds. Only flag bits 16-31 are
            // written; a model goes in one byte, with 257-510 shifted to the second bank. The
            // frame takes one byte, and z + 32 takes one byte, 0 to 255.
            if ((flags & 0xFFFF) != 0 || model < 0 || model == 256 || model > 510 || frame > 255 || z < -32 || z > 223)
                throw new IllegalArgumentException("level " + number + ": object " + model + " at cell " + cell);
            objects.add(new int[] {cell, model, flags, frame, z});
            return objects.size() - 1;
        }

        /** A fixed object with the model on every cell the character marks (it names none). */
        Level objects(char at, int model, int flags) {
            // Cells are visited row by row, so the objects take indices in that order. A character
            // that is on no cell adds nothing and raises nothing.
            for (int c = 0; c < 1024; c++)
                if (at(c) == at)
                    object(c, model, flags, -1, 32);
            return this;
        }

        /**
         * Appends script bytes (ScriptInterpreter opcodes; a script ends with opcode 2, the return
         * from its top frame, since 0xFF fails while a frame is open); returns their offset.
         */
        int script(int... bytes) {
            int offset = script.size();
            for (int b : bytes)
                script.add(b);
            return offset;
        }

        /**
         * A trigger on the cell: the script at offset runs on the actions the mask names (STEP,
         * USE, ...). A cell's triggers are given one after another. Returns its index (opcode 23).
         */
        int trigger(char at, int mask, int offset) {
            triggers.add(new int[] {cell(at), mask, offset});
            return triggers.size() - 1;
        }

        /** The script at offset runs on map event id 0-11 (0 the level's start, 6 each turn, ...). */
        Level event(int id, int offset) {
            events[id] = offset;
            return this;
        }

        /**
         * A camera path, which script opcode 5 starts (Game state 18) and opcode 18 moves along:
         * its keyframes, each x, y, eye height (world units), pitch, facing (1024 a turn, 0 along
         * +x), speed and the time in ms a move to it takes. Returns its index.
         */
        int camera(int[]... keys) {
            cameras.add(keys);
            return cameras.size() - 1;
        }

        /** The cell's own floor tile. */
        Level floor(char at, int tile) {
            floors[cell(at)] = tile;
            return this;
        }

        /** Tile flag bits 2, 4 and 8 of the cell (bit 1, solid, comes from the grid). */
        Level flags(char at, int bits) {
            // Only bits 2, 4 and 8 are kept, since bit 1 comes from the grid and each cell has
            // four bits in the file.
            tileBits[cell(at)] |= bits & 0xE;
            return this;
        }

        /**
         * The cell is a door that opens only while the item is held; until then the map's text
         * says it is shut.
         */
        Level lock(char at, int item, int text) {
            locks.put(cell(at), new int[] {item, text});
            return this;
        }

        /**
         * The level's exit: stepping onto the cell goes to the start of level next (opcode 11,
         * which saves this one); the next has no task of its own, so its count (variables 9 done
         * of 10, level 1's) is cleared.
         */
        Level exit(char at, int next) {
            floor(at, EXIT_FLOOR);
            // The next level goes in the low four bits, so level 10's exit gives 11. The exit cell
            // must be named once, since floor() and trigger() each look it up.
            trigger(at, STEP, script(11, next & 0xF, 0, 0, 6, 9, 0, 0, 6, 10, 0, 0, 2));
            return this;
        }

        /** The map file; the level itself stays as it is. */
        byte[] map() throws IOException {
            if (start < 0)
                throw new IllegalArgumentException("level " + number + ": no start");
            // These are copies, so doors go into them and the level keeps its own lists. A second
            // call to map() gives the same file.
            List<int[]> objects = new ArrayList<>(this.objects);
            List<int[]> triggers = new ArrayList<>(this.triggers);
            List<Integer> script = new ArrayList<>(this.script);
            // Doors: an object across the passage, and its use trigger with its script. A locked
            // door's script first reads how many of its key are held into variable 23 (opcode 8,
            // table 0) and, with none, shows its line (opcode 3) and ends.
            for (int c = 0; c < 1024; c++)
                if (at(c) == 'D' || locks.containsKey(c)) {
                    int turn;
                    // The border is solid, so a door cell never lies on it and all four neighbours
                    // are inside the grid. Open to the east and west means the passage runs along
                    // x.
                    if (!solid(c - 1) && !solid(c + 1) && solid(c - 32) && solid(c + 32))
                        turn = 0x4000000;
                    else if (solid(c - 1) && solid(c + 1) && !solid(c - 32) && !solid(c + 32))
                        turn = 0x1000000;
                    else
                        throw new IllegalArgumentException("level " + number + ": door " + c + " is not in a passage");
                    objects.add(new int[] {c, DOOR, turn, -1, 32});
                    int entry = triggers.size(), object = objects.size() - 1;
                    triggers.add(new int[] {c, USE, script.size()});
                    int[] lock = locks.get(c);
                    if (lock != null) {
                        // Variable 23 sits in bits 10 and up, the item in bits 5-9, and table 0
                        // below. For the red key, 23 << 10 | 19 << 5 = 24160, written as the bytes
                        // 94 and 96. An item must stay below 32.
                        int read = 23 << 10 | lock[0] << 5;
                        // With none of the key held, the body shows the line and returns (opcode
                        // 2) before the door can open.
                        for (int b : join(new int[] {8, read >> 8, read & 0xFF}, when(23, 0, 3, lock[1] >> 8, lock[1] & 0xFF, 2)))
                            script.add(b);
                    }
                    // The door's trigger index goes as 0x80 | high byte then low byte, and the
                    // object index as two plain bytes.
                    script.addAll(Arrays.asList(23, 0x80 | entry >> 8, entry & 0xFF, 21, object >> 8, object & 0xFF, 2));
                }
            // MapRenderer.nextEntry finds a cell's further triggers only right after the first.
            for (int i = 1; i < triggers.size(); i++)
                if (triggers.get(i - 1)[0] != triggers.get(i)[0])
                    for (int j = 0; j < i; j++)
                        if (triggers.get(j)[0] == triggers.get(i)[0])
                            throw new IllegalArgumentException("level " + number + ": a cell's triggers must be given together");
            // The file holds the fixed objects before the dynamic ones; from the first dynamic
            // one on all are written as dynamic, which keeps their order (and indices).
            int first = 0;
            // Doors are appended as fixed objects. If any dynamic object was given before them,
            // they fall after it and are written as dynamic, with frame 0 and height 32.
            while (first < objects.size() && objects.get(first)[3] < 0)
                first++;
            int fixedCount = first;
            Geometry g = new Geometry(this);
            return Resources.bytes(m -> {
                // Header: version, map id, start cell and heading, palette set, the goals of
                // objectives 1 and 0, the counts, then the camera-path layers (GameWorld.loadLayers):
                // their count, the keyframes of all, and six byte-column sizes (none).
                m.writeByte(3);
                m.writeInt(number);
                m.writeShort(start);
                m.writeByte(heading);
                m.writeByte(0);
                m.writeByte(secrets);
                m.writeByte(pickups);
                // The 2 is the plane count, matching the two planes written below.
                for (int n : new int[] {g.nodes.size(), g.groups.size(), g.edges.size(), 2, g.faces.size(),
                    g.corners.size(), fixedCount, objects.size() - fixedCount, triggers.size(), script.size()})
                    m.writeShort(n);
                m.writeByte(cameras.size());
                m.writeShort(cameras.stream().mapToInt(c -> c.length).sum());
                for (int i = 0; i < 6; i++)
                    m.writeShort(-1);
                DataReader.writeMarker(m);
                // Tiles to load: all of them.
                m.writeShort(511);
                for (int t = 0; t < 511; t++)
                    m.writeShort(t);
                DataReader.writeMarker(m);
                // Planes: x and y, normals pointing to -x and -y; a node's distance is its line's
                // coordinate in view units (x 16), so the side toward 0 is the front.
                for (int p : new int[] {-16384, 0, 0, 0, -16384, 0})
                    m.writeShort(p);
                DataReader.writeMarker(m);
                for (int[] n : g.nodes)
                    m.writeShort(n[0]);
                DataReader.writeMarker(m);
                for (int[] n : g.nodes)
                    m.writeByte(n[1]);
                DataReader.writeMarker(m);
                for (int k = 2; k < 4; k++)
                    for (int[] n : g.nodes)
                        m.writeShort(n[k]);
                DataReader.writeMarker(m);
                for (int k = 4; k < 8; k += 2)
                    for (int[] n : g.nodes) {
                        m.writeByte(n[k]);
                        m.writeByte(n[k + 1]);
                    }
                DataReader.writeMarker(m);
                for (int k = 0; k < 2; k++)
                    for (int[] group : g.groups)
                        m.writeShort(group[k]);
                DataReader.writeMarker(m);
                for (int k = 0; k < 2; k++)
                    for (int[] f : g.faces)
                        m.writeByte(f[k]);
                for (int k = 0; k < 5; k++)
                    for (int[] v : g.corners)
                        m.writeByte(v[k]);
                DataReader.writeMarker(m);
                // One byte covers two edges, rounded up, so 5 edges take 3 bytes.
                for (int e = 0; e < g.edges.size(); e += 2)
                    m.writeByte(0); // every edge solid (type 0)
                for (int k = 0; k < 4; k += 2)
                    for (int[] e : g.edges) {
                        m.writeByte(e[k]);
                        m.writeByte(e[k + 1]);
                    }
                DataReader.writeMarker(m);
                m.write(new byte[1024]); // flat floor
                DataReader.writeMarker(m);
                for (int k = 0; k < 2; k++)
                    for (int[] o : objects)
                        m.writeShort((k == 0 ? o[0] % 32 : o[0] / 32) * 64 + 32);
                for (int[] o : objects)
                    m.writeByte(o[1] > 256 ? o[1] - 257 : o[1]);
                DataReader.writeMarker(m);
                for (int[] o : objects)
                    m.writeShort((o[2] | (o[1] > 256 ? 0x400000 : 0)) >>> 16);
                DataReader.writeMarker(m);
                for (int[] o : objects.subList(fixedCount, objects.size()))
                    m.writeByte(o[4] + 32);
                DataReader.writeMarker(m);
                for (int[] o : objects.subList(fixedCount, objects.size()))
                    m.writeByte(Math.max(o[3], 0));
                DataReader.writeMarker(m);
                for (int e : events)
                    m.writeInt(e);
                DataReader.writeMarker(m);
                for (int[] t : triggers) {
                    // The script offset goes in the high half and the cell in the low half, so an
                    // offset must stay below 65536.
                    m.writeInt(t[2] << 16 | t[0]);
                    m.writeInt(t[1]);
                }
                DataReader.writeMarker(m);
                for (int b : script)
                    m.writeByte(b);
                DataReader.writeMarker(m);
                // Each layer: keyframe count, id, the seven rows of keyframes, six index columns
                // (none, -1) and six byte-column sizes (0).
                for (int[][] path : cameras) {
                    m.writeByte(path.length);
                    m.writeShort(cameras.indexOf(path));
                    // The keyframes are written field by field: all x values, then all y values,
                    // and so on to the seventh field, the time.
                    for (int row = 0; row < 7; row++)
                        for (int[] key : path)
                            m.writeShort(key[row]);
                    for (int i = 0; i < 6 * path.length; i++)
                        m.writeShort(-1);
                    for (int i = 0; i < 6; i++)
                        m.writeShort(0);
                    DataReader.writeMarker(m);
                }
                DataReader.writeMarker(m);
                for (int c = 0; c < 1024; c += 2)
                    m.writeByte(tileFlags(c) | tileFlags(c + 1) << 4);
                DataReader.writeMarker(m);
            });
        }

        private int tileFlags(int cell) {
            return (solid(cell) ? 1 : 0) | tileBits[cell];
        }
    }

    /**
     * A level's BSP and faces, as MapRenderer keeps them. Node 0 is the root. Coordinates are in
     * 8-unit steps.
     */
    private static final class Geometry {
        /** distance (0xFFFF: leaf), plane, front, back, min x, max x, min y, max y. */
        final List<int[]> nodes = new ArrayList<>();
        /** First corner, first face of a leaf's faces. */
        final List<int[]> groups = new ArrayList<>();
        /** Tile, flags. */
        final List<int[]> faces = new ArrayList<>();
        /** x, y, z, u, v (16 a repeat). */
        final List<int[]> corners = new ArrayList<>();
        /** x0, x1, y0, y1: left to right as seen from the open side. */
        final List<int[]> edges = new ArrayList<>();
        private final Level level;

        Geometry(Level level) {
            this.level = level;
            node(0, 0, 31, 31);
            // Node indices go out as shorts, and the edge limit is the last leaf's first edge
            // (1023) plus its 63.
            if (edges.size() > 1023 + 63 || nodes.size() > 32767)
                throw new IllegalArgumentException("level " + level.number + ": too many walls");
        }

        private boolean open(int x, int y) {
            return !level.solid(y * 32 + x);
        }

        /** Open pairs across the line before column (or row) s in the rectangle. */
        private int portal(boolean across, int s, int x0, int y0, int x1, int y1) {
            // With across, the line runs between columns s - 1 and s; otherwise it runs between
            // rows s - 1 and s.
            int n = 0;
            for (int i = across ? y0 : x0; i <= (across ? y1 : x1); i++)
                if (across ? open(s - 1, i) && open(s, i) : open(i, s - 1) && open(i, s))
                    n++;
            return n;
        }

        private int count(int x0, int y0, int x1, int y1) {
            int n = 0;
            for (int y = y0; y <= y1; y++)
                for (int x = x0; x <= x1; x++)
                    if (open(x, y))
                        n++;
            return n;
        }

        /** The node of the open cells in the rectangle (cells, inclusive); returns its index. */
        private int node(int x0, int y0, int x1, int y1) {
            // Shrinks the rectangle to its open cells.
            int ax = 31, ay = 31, bx = 0, by = 0;
            // The rectangle always holds an open cell. The root takes the whole grid, which has
            // the start, and every split lies strictly inside the open extent found here. So
            // neither half is empty, and ax <= bx, ay <= by.
            for (int y = y0; y <= y1; y++)
                for (int x = x0; x <= x1; x++)
                    if (open(x, y)) {
                        ax = Math.min(ax, x);
                        ay = Math.min(ay, y);
                        bx = Math.max(bx, x);
                        by = Math.max(by, y);
                    }
            // The index is taken before the children are built, so a parent always precedes its
            // children and the root is 0.
            int index = nodes.size();
            // Bounds are in 8-unit steps and cover whole cells, so a cell at x 30 spans 240 to
            // 248. The solid border keeps every bound within a byte.
            int[] n = {0xFFFF, 0, 0, 0, ax * 8, bx * 8 + 8, ay * 8, by * 8 + 8};
            nodes.add(n);
            int w = bx - ax + 1, h = by - ay + 1;
            boolean full = count(ax, ay, bx, by) == w * h;
            // A full rectangle has a floor and a ceiling per cell, and walls only along its
            // outline, at most 2 * (w + h). The leaf's face count must stay within 127: 8 x 6
            // cells give 96 + 28 = 124 faces and stay one leaf, while 8 x 7 give 142 and are
            // halved.
            if (full && 2 * w * h + 2 * (w + h) <= 127) {
                leaf(n, ax, ay, bx, by);
                return index;
            }
            // The line that cuts fewest open neighbours, then the one that halves best; a full
            // rectangle too big for one leaf is halved.
            boolean across = w >= h;
            int split = across ? ax + w / 2 : ay + h / 2, best = Integer.MAX_VALUE;
            if (!full)
                for (int k = 0; k < 2; k++)
                    for (int s = (k == 0 ? ax : ay) + 1; s <= (k == 0 ? bx : by); s++) {
                        int front = k == 0 ? count(ax, ay, s - 1, by) : count(ax, ay, bx, s - 1);
                        // An extra pair of open cells across the line costs 1024, more than any
                        // imbalance can cost. Inside the solid border a rectangle holds at most 30
                        // x 30 = 900 open cells, so the portal count always decides first and
                        // balance only breaks ties.
                        int cost = portal(k == 0, s, ax, ay, bx, by) * 1024
                            + Math.abs(2 * front - count(ax, ay, bx, by));
                        // Strict less keeps the first of equal costs. Lines before columns (k 0)
                        // therefore win ties over lines before rows, and lower lines win over
                        // higher ones.
                        if (cost < best) {
                            best = cost;
                            across = k == 0;
                            split = s;
                        }
                    }
            // The line in view units is 64 world units a cell times 16, so the line before column
            // 16 lies at 16384. Column 31 gives 31744, which still fits a short.
            n[0] = split * 64 * 16;
            n[1] = across ? 0 : 1;
            // The front child takes the cells before the line, the side toward 0.
            n[2] = across ? node(ax, ay, split - 1, by) : node(ax, ay, bx, split - 1);
            n[3] = across ? node(split, ay, bx, by) : node(ax, split, bx, by);
            return index;
        }

        /** A full rectangle of open cells: its floor, ceiling and walls, and its solid edges. */
        private void leaf(int[] n, int x0, int y0, int x1, int y1) {
            int face = faces.size(), edge = edges.size();
            // The group records where this leaf's corners and faces begin, before any are added.
            groups.add(new int[] {corners.size(), face});
            for (int y = y0; y <= y1; y++)
                for (int x = x0; x <= x1; x++) {
                    // Two-corner rectangles (flags 0, in z 0x08, upright 0x10), drawn from the
                    // side their corners run anticlockwise on the screen from: the floor from
                    // above, the ceiling from below, a wall from its open side.
                    face(level.floors[y * 32 + x], 0x08, x, y, 0, 0, 0, x + 1, y + 1, 0, 16, 16);
                    // The corners run in the reverse x order of the floor's, so the ceiling winds
                    // the other way and faces down.
                    face(CEILING, 0x08, x + 1, y, HEIGHT, 16, 0, x, y + 1, HEIGHT, 0, 16);
                    if (!open(x, y - 1))
                        face(WALL, 0x10, x + 1, y, 0, 16, 0, x, y, HEIGHT, 0, 16);
                    if (!open(x, y + 1))
                        face(WALL, 0x10, x, y + 1, 0, 16, 0, x + 1, y + 1, HEIGHT, 0, 16);
                    if (!open(x + 1, y))
                        face(WALL, 0x10, x + 1, y + 1, 0, 16, 0, x + 1, y, HEIGHT, 0, 16);
                    if (!open(x - 1, y))
                        face(WALL, 0x10, x, y, 0, 16, 0, x, y + 1, HEIGHT, 0, 16);
                }
            // Edges along each side where it meets solid cells, one per run, running left to
            // right as seen from inside (the open side on the right on the y-down map).
            for (int side = 0; side < 4; side++) {
                boolean alongX = side < 2;
                int from = alongX ? x0 : y0, to = alongX ? x1 : y1;
                for (int i = from; i <= to; ) {
                    // This is the cell across side 0 (north), 1 (south), 2 (east) or 3 (west) from
                    // position i along that side.
                    int x = alongX ? i : side == 2 ? x1 + 1 : x0 - 1;
                    int y = alongX ? (side == 0 ? y0 - 1 : y1 + 1) : i;
                    if (open(x, y)) {
                        i++;
                        continue;
                    }
                    int end = i;
                    // The run grows while the next cell across the side is solid. An open
                    // neighbour ends it, and the search goes on after it.
                    while (end < to && !open(alongX ? end + 1 : x, alongX ? y : end + 1))
                        end++;
                    // Run ends are in steps with the last cell included, so cells 3 to 5 give 24
                    // to 48.
                    int a = i * 8, b = end * 8 + 8;
                    switch (side) {
                        case 0: // north: +x
                            edges.add(new int[] {a, b, y0 * 8, y0 * 8});
                            break;
                        case 1: // south: -x
                            edges.add(new int[] {b, a, y1 * 8 + 8, y1 * 8 + 8});
                            break;
                        case 2: // east: +y
                            edges.add(new int[] {x1 * 8 + 8, x1 * 8 + 8, a, b});
                            break;
                        default: // west: -y
                            edges.add(new int[] {x0 * 8, x0 * 8, b, a});
                            break;
                    }
                    i = end + 1;
                }
            }
            int faceCount = faces.size() - face, edgeCount = edges.size() - edge;
            // These are the widths of those fields: 127 faces (7 bits), 63 edges (6 bits), a first
            // edge up to 1023 (10 bits), and 512 groups, whose last index 511 fits nine bits.
            if (faceCount > 127 || edgeCount > 63 || edge > 1023 || groups.size() > 512)
                throw new IllegalArgumentException("level " + level.number + ": leaf too big");
            // A leaf has no children, so front and back are reused. Front holds the group index in
            // the low nine bits with the face count above it. Back holds the first edge in the low
            // ten bits with the edge count above it.
            n[2] = groups.size() - 1 | faceCount << 9;
            n[3] = edge | edgeCount << 10;
        }

        /** A two-corner face: tile, flags, then x, y, z, u, v of each corner (cells, steps). */
        private void face(int tile, int flags, int ax, int ay, int az, int au, int av, int bx, int by, int bz, int bu, int bv) {
            // A tile above 256 keeps only its low byte here and sets 0x20 for the second bank.
            faces.add(new int[] {tile & 0xFF, flags | (tile > 256 ? 0x20 : 0)});
            corners.add(new int[] {ax * 8, ay * 8, az, au, av});
            corners.add(new int[] {bx * 8, by * 8, bz, bu, bv});
        }
    }

    /**
     * Frames of each tile: 18 for characters, 5 for the weapons and for the rocket (226) and the
     * blast (242) that BattleController animates, 8 and 3 for effect tiles.
     */
    static int frames(int tile) {
        // The bank gives each tile this many slots in a row, so a changed count moves the slots of
        // every later tile.
        if (tile >= 1 && tile <= 17 || tile == 226 || tile == 242)
            return 5;
        if (tile >= 19 && tile <= 28 || tile >= 32 && tile <= 34 || tile >= 38 && tile <= 49)
            return 18;
        return tile == 234 ? 8 : tile == 236 ? 3 : 1;
    }

    /**
     * Tiles the renderer draws by itself: the missiles (226, 227) and the blast (242), shadow
     * (232), bubbles and flames (234), beam (236, 237) and the icons above characters (253-255);
     * the weapon tiles 1-17 come with the weapons.
     */
    private static final int[] DRAWN = {226, 227, 232, 234, 236, 237, 242, 253, 254, 255};

    /**
     * Colours chosen rather than spread: the faces and the door (both its models: Unit's load sets
     * a plain door's low model bit), level 1's enemies and pickups,
     * each kind apart from the others, and level 4's grid and ball.
     */
    private static final int[][] COLOURS = {
        {WALL, 0x8890A8}, {FLOOR, 0x906840}, {CEILING, 0xC8C8C0}, {EXIT_FLOOR, 0x40D040}, {DOOR, 0xE08828}, {DOOR + 1, 0xE08828},
        {GRUNT, 0xE02020}, {GUNNER, 0xA020F0}, {MEDKIT, 0xFFFFFF}, {TONIC, 0x2050FF}, {PISTOL, 0x303030},
        {BULLETS, 0xFFE020}, {GOLD, 0x20E0E0}, {ARMOUR, 0x006060}, {SALE_20, 0xFF60C0}, {SALE_40, 0x808000},
        {GRID, 0xF0F0F0}, {GRID_ALT, 0x303030}, {BALL, 0xFF6000},
        {STRANGER, 0xF0B070}, {GAMBLER, 0x40A040}, {LOCKER, 0x7048B0},
    };

    /**
     * Texel shapes, 64x64 each, as the used rectangle (min x, max x, min y, max y from the top
     * left): a whole block (faces, the door, tiles no one draws), a figure (characters), an item
     * (other objects, the weapons' frame 2 that lies on the map), a weapon held up from the bottom
     * of the view (the other weapon frames) and a shadow.
     */
    private static final int[][] SHAPES = {{0, 64, 0, 64}, {16, 48, 8, 64}, {20, 44, 40, 64}, {24, 40, 16, 64}, {16, 48, 60, 64}};

    private static final int BLOCK = 0, FIGURE = 1, ITEM = 2, WEAPON = 3, SHADOW = 4;

    /** The shared tile bank. */
    private static final class Bank {
        final short[] index = new short[512];
        final int[] shape = new int[1024];
        /** Per slot: the colour (0xRRGGBB) of a slot that holds a palette, else -1. */
        final int[] colour = new int[1024];
        final short[] palettes = new short[1024];
        final short[] texels = new short[1024];

        Bank(Level[] levels) throws IOException {
            TreeMap<Integer, Integer> own = new TreeMap<>();
            for (int t = 1; t <= 49; t++)
                if (frames(t) > 1)
                    own.put(t, -1);
            for (int t : DRAWN)
                own.put(t, -1);
            for (Level level : levels)
                for (int[] o : level.objects)
                    own.put(o[1], -1);
            DataInputStream defs = new DataInputStream(new ByteArrayInputStream(TableData.TABLES[17]));
            // Entries are 18 bytes, with the model as a signed short at offset 8. A trailing
            // partial entry is not read, and models outside 0-510 are skipped.
            for (int i = 0; i + 18 <= TableData.TABLES[17].length; i += 18) {
                defs.skipBytes(8);
                int model = defs.readShort();
                defs.skipBytes(8);
                if (model >= 0 && model < 511)
                    own.put(model, -1);
            }
            // A tile's colour comes from its id, so that it keeps it as tiles come and go: the
            // hue in golden-ratio steps, the saturation by odd and even, three brightnesses.
            for (Integer t : own.keySet())
                own.put(t, Color.HSBtoRGB(t * 0.618034f % 1, t % 2 == 0 ? 0.7f : 0.45f, 1 - t % 3 * 0.2f) & 0xFFFFFF);
            // The chosen colours override the computed ones, and they also give the grid tiles a
            // colour of their own.
            for (int[] c : COLOURS)
                own.put(c[0], c[1]);
            // With the one shared grey, 127 own colours make the 128 palettes a map may load.
            if (own.size() > 127)
                throw new IllegalArgumentException("more than 127 tile colours");
            int slot = 0, grey = -1;
            int[] shapeSlot = {-1, -1, -1, -1, -1};
            Arrays.fill(colour, -1);
            for (int t = 0; t < 511; t++) {
                index[t] = (short) slot;
                boolean face = t == WALL || t == FLOOR || t == CEILING || t == EXIT_FLOOR || t == DOOR || t == DOOR + 1 || t == GRID || t == GRID_ALT;
                for (int f = 0; f < frames(t); f++, slot++) {
                    // A tile without a colour of its own is drawn as a block. Among weapon tiles
                    // 1-17, frame 2 is the item lying on the map, and the rest are held weapons.
                    int s = face || !own.containsKey(t) ? BLOCK : frames(t) == 18 ? FIGURE
                        : t <= 17 ? (f == 2 ? ITEM : WEAPON) : t == 232 ? SHADOW : ITEM;
                    shape[slot] = s;
                    // Only the first slot of a shape holds texels, and every other slot of that
                    // shape points to it with 0x8000.
                    if (shapeSlot[s] < 0)
                        shapeSlot[s] = slot;
                    texels[slot] = (short) (shapeSlot[s] == slot ? 64 * 64 - 1 : 0x8000 | shapeSlot[s]);
                    // Frame 0 of a tile with its own colour holds the palette, and its later
                    // frames point back to it through index[t].
                    if (own.containsKey(t) && f == 0) {
                        colour[slot] = own.get(t);
                        palettes[slot] = 16;
                    } else if (own.containsKey(t)) {
                        palettes[slot] = (short) (0x8000 | index[t]);
                    } else if (grey < 0) {
                        // Fewer than 128 tiles have a colour of their own, so at least one of the
                        // 511 tiles has none. A grey slot therefore always exists before the
                        // filler below.
                        grey = slot;
                        colour[slot] = 0x909090;
                        palettes[slot] = 16;
                    } else {
                        palettes[slot] = (short) (0x8000 | grey);
                    }
                }
            }
            // index[511] closes the table at the slot count. 25 character tiles of 18 frames, 19
            // tiles of 5, 8 and 3 frames for 234 and 236, and 465 single frames make 1021 slots,
            // three under 1024.
            index[511] = (short) slot;
            if (slot > 1024)
                throw new IllegalArgumentException("more than 1024 frames");
            // The slots left over share the grey palette and the block's texels.
            for (; slot < 1024; slot++) {
                palettes[slot] = (short) (0x8000 | grey);
                texels[slot] = (short) (0x8000 | shapeSlot[BLOCK]);
            }
        }

        /** /newMappings.bin: tile index, sizes (64x64), used rectangles, palette and texel words. */
        void mappings(DataOutputStream m) throws IOException {
            for (short i : index)
                m.writeShort(i);
            for (int s = 0; s < 1024; s++)
                m.writeByte(0x66);
            for (int s = 0; s < 1024; s++)
                for (int b : SHAPES[shape[s]])
                    m.writeByte(b);
            for (short p : palettes)
                m.writeShort(p);
            for (short t : texels)
                m.writeShort(t);
        }

        /**
         * /newPalettes.bin: 16 colours (15-bit) per palette: 0 black (see-through in sprites),
         * 1 the tile's colour, 2 its rim at 60 %, the rest the colour again (Effects.renderActor
         * takes a unit's colour at the index data pack entry 8 gives its subtype).
         */
        void palettes(DataOutputStream p) throws IOException {
            for (int s = 0; s < 1024; s++)
                if ((palettes[s] & 0x8000) == 0)
                    for (int i = 0; i < 16; i++) {
                        int rgb = colour[s], scale = i == 2 ? 6 : 10;
                        // Each channel keeps its top five bits and is scaled to 60 % on the rim.
                        // The floor colour 0x906840 gives 18, 13 and 8, the word 18856, and the
                        // rim 10, 7 and 4.
                        p.writeShort(i == 0 ? 0 : (rgb >> 19 & 31) * scale / 10 << 10
                            | (rgb >> 11 & 31) * scale / 10 << 5 | (rgb >> 3 & 31) * scale / 10);
                    }
        }

        /**
         * The texel files: each shape's 64x64 texels, rows from the top, 0 outside its rectangle,
         * 2 on a two-texel rim and 1 inside; a file ends after the texels that pass 32768 bytes.
         */
        byte[][] texels() {
            List<byte[]> files = new ArrayList<>();
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            for (int s = 0; s < 1024; s++)
                if ((texels[s] & 0x8000) == 0) {
                    int[] r = SHAPES[shape[s]];
                    for (int y = 0; y < 64; y++)
                        for (int x = 0; x < 64; x++) {
                            boolean in = x >= r[0] && x < r[1] && y >= r[2] && y < r[3];
                            boolean rim = x < r[0] + 2 || x >= r[1] - 2 || y < r[2] + 2 || y >= r[3] - 2;
                            // These are palette indices: 0 is black and see-through, 1 the tile's
                            // colour, 2 its rim.
                            file.write(!in ? 0 : rim ? 2 : 1);
                        }
                    if (file.size() > 32768) {
                        files.add(file.toByteArray());
                        file.reset();
                    }
                }
            if (file.size() > 0)
                files.add(file.toByteArray());
            return files.toArray(new byte[0][]);
        }
    }
}
