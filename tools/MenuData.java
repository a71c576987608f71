import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * /menus.bin, the menu rows MenuScreen.loadMenuData reads: the front end's and the game's menus
 * that MenuScreen.setupMenu builds from a row, before the lines the code adds. The questions
 * (13-15, 20, 48, 51, 52, 57, 75), the text pages (5-12, 26, 27, 37-40, 42-44, 58, 59), the
 * language lists (19, 35), the rating (18), the objectives (33), the quest log (45), the
 * achievements (46), a message (54), the level select (64) and the details (69) are built by code
 * and have no row.
 */
public class MenuData {

    /**
     * Item flags: a centred label; a centred heading on a rule, which cannot be chosen; a line
     * that cannot be chosen.
     */
    static final int CENTRED = 8, HEADING = 0x49, FIXED = 1;

    /**
     * Menu rows: id, layout mode, then per item label (bank 5), flags, help (bank 5), action,
     * param. Layout 4 centres on the screen, layout 1 indents by 16 with the values at the right.
     */
    static final List<int[]> MENUS = new ArrayList<>(Arrays.asList(
        // 3, the title; MenuScreen puts the continue slot (5/66, or a blank line) in front and
        // hides extras (5/73) when they are not there; the clear key asks to exit too
        menu(3, 4,
            300, CENTRED, 350, 7, 0,    // new game: the difficulties, first menu 14 over a save
            301, CENTRED, 351, 1, 17,   // settings
            302, CENTRED, 352, 1, 4,    // help
            303, CENTRED, 353, 1, 55,   // high scores
            73, CENTRED, 354, 1, 25,    // extras (Game state 22)
            308, CENTRED, 355, 28, 0,   // the card game
            342, CENTRED, 358, 28, 1,   // the special level 4: kick and dig
            191, CENTRED, 356, 1, 8,    // about
            304, CENTRED, 357, 1, 13),  // exit: the question 13
        // 4, the help list: the text pages of bank 3, the about page
        menu(4, 4,
            302, HEADING, 0, 0, 0,
            334, CENTRED, 0, 1, 9,      // controls, 3/1
            335, CENTRED, 0, 1, 10,     // moving, 3/3
            336, CENTRED, 0, 1, 11,     // combat, 3/5
            337, CENTRED, 0, 1, 5,      // weapons, 3/6
            338, CENTRED, 0, 1, 6,      // items, 3/7
            339, CENTRED, 0, 1, 7,      // health and experience, 3/8
            340, CENTRED, 0, 1, 12,     // objectives, 3/9
            308, CENTRED, 0, 1, 26,     // the card game, 3/11
            341, CENTRED, 0, 1, 27,     // saving, 3/12
            191, CENTRED, 0, 1, 8,      // about
            76, CENTRED, 0, 2, 0),
        // 16, the difficulties (GameWorld.configMode 1, 2, 4), then a new game
        menu(16, 4,
            309, HEADING, 0, 0, 0,
            330, CENTRED, 360, 10, 1,
            331, CENTRED, 361, 10, 2,
            332, CENTRED, 362, 10, 4,
            76, CENTRED, 0, 2, 0),
        // 17, the settings; MenuScreen sets the values of items 1-3 (On/Off, the language's name)
        menu(17, 1,
            301, HEADING, 0, 0, 0,
            305, 0, 0, 15, 0,           // vibration
            306, 0, 0, 6, 255,          // sound on/off
            307, 0, 0, 1, 19,           // language: the list 19
            76, CENTRED, 0, 2, 0),
        // 55, the high scores: MenuScreen gives item 3 the value "Score" and adds the five ranks
        // and two hints below; item 3 holds the cursor, and every key leaves
        menu(55, 1,
            303, HEADING, 0, 0, 0,
            0, FIXED, 0, 0, 0,
            0, FIXED, 0, 0, 0,
            333, 0, 0, 11, 0),
        // 63, debug (the digits 3666 in any menu); MenuScreen sets the values of items 6-22 and
        // makes item 0 lead to the title when it was opened there
        menu(63, 1,
            76, 0, 0, 2, 0,
            370, 0, 0, 1, 64,           // level select
            371, 0, 0, 1, 65,           // memory
            372, 0, 0, 102, 0,          // GameState.initDefaults
            373, 0, 0, 103, 0,          // GameWorld.markRegionReset of the whole map
            374, 0, 0, 122, 0,          // GameState.startLevel of the current level
            375, 0, 0, 104, 0,          // 6: GameState.paused
            376, 0, 0, 123, 0,          // 7: BattleController.oneShotKill
            377, 0, 0, 105, 0,          // 8: GameWorld.enabled
            378, 0, 0, 106, 0,          // 9: GameState.interactive
            379, 0, 0, 107, 0,          // 10: GameState.locked
            380, 0, 0, 108, 0,          // 11: Game.showFps
            381, 0, 0, 109, 0,          // 12: Game.viewSpeed
            382, 0, 0, 110, 0,          // 13: GameState.clampSteps
            383, 0, 0, 111, 0,          // 14: MapRenderer.occlusionDisabled
            384, 0, 0, 112, 0,          // 15: MapRenderer.skipTraverse
            385, 0, 0, 114, 0,          // 16: MapRenderer.spareFlag
            386, 0, 0, 115, 0,          // 17: MapRenderer.skipObjects
            387, 0, 0, 116, 0,          // 18: MapRenderer.extraFlag
            388, 0, 0, 117, 0,          // 19: Game.showOverlay
            389, 0, 0, 118, 0,          // 20: MapRenderer.auxFlag
            390, 0, 0, 119, 0,          // 21: MapRenderer.flatCamera
            391, 0, 0, 121, 0,          // 22: MapRenderer.renderFlags
            321, 0, 0, 124, 0,          // a notice, then play
            392, 0, 0, 120, 0,          // the menu again
            393, 0, 0, 125, 0,          // hangs
            394, 0, 0, 125, 1,          // overflows the stack
            395, 0, 0, 125, 2),         // ends a thread with an exception
        // 65, memory in KB: MenuScreen sets the values of items 1-12
        menu(65, 1,
            400, HEADING, 0, 0, 0,
            401, FIXED, 0, 0, 0,
            402, FIXED, 0, 0, 0,
            403, FIXED, 0, 0, 0,
            404, FIXED, 0, 0, 0,
            405, FIXED, 0, 0, 0,
            406, FIXED, 0, 0, 0,
            407, FIXED, 0, 0, 0,
            408, FIXED, 0, 0, 0,
            409, FIXED, 0, 0, 0,
            410, FIXED, 0, 0, 0,
            411, FIXED, 0, 0, 0,
            412, FIXED, 0, 0, 0,
            76, CENTRED, 0, 2, 0),
        // 1, the briefing over a level just loaded (Game.loadLevel): MenuScreen.addMenuBlock
        // pushes the level's name into slot 0 and adds its objectives, a line that can be chosen
        // and the hints; fire on any line starts play
        menu(1, 1,
            220, HEADING, 0, 0, 0),     // the level's name
        // 24, after a game over and after the card game's quit, centred on the screen: back (the
        // title, with an empty stack) or the item, which goes to the title through
        // Game.showConfirm(7), where no level is loaded does not save
        menu(24, 6,
            474, HEADING, 0, 0, 0,
            0, FIXED, 0, 0, 0,
            475, CENTRED, 0, 26, 0),
        // 28, the pause menu (the left soft key in play), opened on item 1. MenuScreen disables
        // item 2 without item 18 (the level start's pass), items 3-5 and 10 in a scripted scene
        // and then sends item 11 to menu 57; back leaves to play
        menu(28, 1,
            430, HEADING, 0, 0, 0,
            431, 0, 439, 5, 0,          // 1: resume
            432, 0, 440, 1, 70,         // 2: the inventory
            433, 0, 441, 1, 30,         // 3: statistics
            434, 0, 442, 1, 31,         // 4: this level's statistics
            435, 0, 443, 1, 32,         // 5: progress
            436, 0, 444, 1, 45,         // 6: the quest log
            211, 0, 445, 1, 53,         // 7: messages
            301, 0, 351, 1, 34,         // 8: settings
            302, 0, 352, 1, 36,         // 9: help
            437, 0, 446, 1, 51,         // 10: the save question
            438, 0, 447, 1, 48),        // 11: the quit question (save, then the title)
        // 30, statistics: MenuScreen.buildStatsPage's values for items 4-12 (health, armour,
        // level, experience, the next level's, the four stats with their bonus) and 13-21 (the
        // game's time, turns, deaths, money found, attacks, attacks without a hit, the best hit,
        // the damage dealt, turns under the strong drink); the lines can be chosen to scroll
        menu(30, 1,
            433, HEADING, 0, 0, 0,
            76, 0, 0, 2, 0,
            0, FIXED, 0, 0, 0,
            448, HEADING, 0, 0, 0,
            106, 0, 0, 0, 0,
            449, 0, 0, 0, 0,
            450, 0, 0, 0, 0,
            451, 0, 0, 0, 0,
            452, 0, 0, 0, 0,
            453, 0, 0, 0, 0,
            454, 0, 0, 0, 0,
            455, 0, 0, 0, 0,
            456, 0, 0, 0, 0,
            457, 0, 0, 0, 0,
            458, 0, 0, 0, 0,
            459, 0, 0, 0, 0,
            460, 0, 0, 0, 0,
            461, 0, 0, 0, 0,
            462, 0, 0, 0, 0,
            463, 0, 0, 0, 0,
            464, 0, 0, 0, 0,
            465, 0, 0, 0, 0),
        // 31, this level's statistics: MenuScreen puts the level's name on item 3 and the
        // values on items 4-10 (time, secrets, enemies, items, crates, the task, turns)
        menu(31, 1,
            434, HEADING, 0, 0, 0,
            76, 0, 0, 2, 0,
            0, FIXED, 0, 0, 0,
            0, HEADING, 0, 0, 0,        // the level's name
            466, 0, 0, 0, 0,
            467, 0, 0, 0, 0,
            468, 0, 0, 0, 0,
            338, 0, 0, 0, 0,
            469, 0, 0, 0, 0,
            470, 0, 0, 0, 0,
            458, 0, 0, 0, 0),
        // 32, progress: MenuScreen adds the levels (action 30: their objectives, menu 33) and
        // the total
        menu(32, 1,
            435, HEADING, 0, 0, 0),
        // 34, the settings in game, as 17; item 3 leads to the language list 35
        menu(34, 1,
            301, HEADING, 0, 0, 0,
            305, 0, 0, 15, 0,
            306, 0, 0, 6, 255,
            307, 0, 0, 1, 35,
            76, CENTRED, 0, 2, 0),
        // 36, the help list in game: the text pages of bank 3 as menu 4 has them
        menu(36, 4,
            302, HEADING, 0, 0, 0,
            334, CENTRED, 0, 1, 37,     // controls, 3/1
            335, CENTRED, 0, 1, 38,     // moving, 3/3
            336, CENTRED, 0, 1, 39,     // combat, 3/5
            337, CENTRED, 0, 1, 42,     // weapons, 3/6
            338, CENTRED, 0, 1, 43,     // items, 3/7
            339, CENTRED, 0, 1, 44,     // health and experience, 3/8
            340, CENTRED, 0, 1, 40,     // objectives, 3/9
            308, CENTRED, 0, 1, 58,     // the card game, 3/11
            341, CENTRED, 0, 1, 59,     // saving, 3/12
            76, CENTRED, 0, 2, 0),
        // 53, messages: MenuScreen adds the received ones (action 29, menu 54) or "None"
        menu(53, 1,
            211, HEADING, 0, 0, 0,
            76, 0, 0, 2, 0),
        // 56, the pause menu of a locked demo (MenuScreen.setMenu(28) opens it then)
        menu(56, 1,
            430, HEADING, 0, 0, 0,
            431, 0, 439, 5, 0,
            301, 0, 351, 1, 34,
            302, 0, 352, 1, 36,
            476, 0, 0, 1, 57),
        // 70, the inventory: MenuScreen puts the medkits (action 24: use, menu 75) under a
        // heading after the first three items
        menu(70, 1,
            432, HEADING, 0, 0, 0,
            338, 0, 0, 1, 73,           // items
            337, 0, 0, 1, 71,           // weapons
            0, HEADING, 0, 0, 0,
            472, 0, 0, 1, 74,           // key items and messages
            471, 0, 0, 1, 72,           // money
            157, 0, 0, 1, 46,           // achievements
            76, 0, 0, 2, 0),
        // 71, the weapons from item 2 on (action 18: take it in hand and play; the right soft
        // key: its details, menu 69)
        menu(71, 1,
            337, HEADING, 0, 0, 0,
            76, 0, 0, 2, 0),
        // 72, money: MenuScreen adds the gold and the tokens (action 16: details)
        menu(72, 1,
            471, HEADING, 0, 0, 0),
        // 73, the items 0-14 (action 24: use, menu 75) or "None"
        menu(73, 1,
            338, HEADING, 0, 0, 0,
            76, 0, 0, 2, 0),
        // 74, the key items (action 16: details; the strong drink, action 24: use) or "None",
        // then the messages
        menu(74, 1,
            473, HEADING, 0, 0, 0,
            76, 0, 0, 2, 0),
        // 76, a medkit that was not used (GameState.useItem: health at its maximum); back to the
        // list past the question (action 27)
        menu(76, 6,
            477, CENTRED | FIXED, 0, 0, 0,
            0, FIXED, 0, 0, 0,
            76, CENTRED, 0, 27, 0),
        // 77, an item of 0-14 that was not used (its effect at its most stacks), as 76
        menu(77, 6,
            478, CENTRED | FIXED, 0, 0, 0,
            0, FIXED, 0, 0, 0,
            76, CENTRED, 0, 27, 0),
        // 78, the strong drink not used (health at its maximum and its effect at its most
        // stacks), as 76
        menu(78, 6,
            478, CENTRED | FIXED, 0, 0, 0,
            0, FIXED, 0, 0, 0,
            76, CENTRED, 0, 27, 0)));

    /**
     * The items come in groups of five: label, flags, help, action, param. A count that is not a
     * multiple of five makes menus read past the end of the row and throw
     * ArrayIndexOutOfBoundsException. A menu with no items takes no words and ends where the
     * previous row ends.
     */
    static int[] menu(int id, int layout, int... items) {
        int[] row = new int[2 + items.length];
        row[0] = id;
        row[1] = layout;
        System.arraycopy(items, 0, row, 2, items.length);
        return row;
    }

    static void write() throws IOException {
        // The name must match the /menus.bin that MenuScreen.loadMenuData reads.
        Resources.write("menus.bin", Resources.bytes(MenuData::menus));
    }

    /** /menus.bin: row and entry-word counts, the rows (id, end word, layout), the items. */
    static void menus(DataOutputStream out) throws IOException {
        // Totals the item words before anything is written, because this count goes in the header
        // ahead of the rows. Each item of five values takes two words.
        int words = 0;
        for (int[] r : MENUS)
            words += (r.length - 2) / 5 * 2;
        // writeShort keeps only the low 16 bits, so the row count and the word count must each
        // stay under 65536.
        out.writeShort(MENUS.size());
        out.writeShort(words);
        // Counts the item words written so far, so each row gets the word just past its own items.
        int end = 0;
        for (int[] r : MENUS) {
            // The running end, not the row's own size, is stored. A row's items lie between the
            // previous row's end and its own, so the rows and the items must be written in the
            // same list order.
            end += (r.length - 2) / 5 * 2;
            // Packs a row into one int: the layout in the top byte, the end word in bits 8-23 and
            // the id in the low byte. Nothing is masked, so an id or layout over 255, or an end
            // over 65535, spills into the neighbouring field. Menu 3 has nine items and ends at
            // word 18, so its row is 4 << 24 | 18 << 8 | 3 = 0x04001203. A row starts where the
            // previous one ends, and the first starts at word 0.
            out.writeInt(r[1] << 24 | end << 8 | r[0]);
        }
        // The items follow all the rows, taken row by row in list order, which matches the ends
        // written above.
        for (int[] r : MENUS)
            for (int i = 2; i < r.length; i += 5) {
                // First word: the label in the high half and the flags in the low half, so the
                // flags must fit in 16 bits. The new game item's 300, CENTRED gives 300 << 16 | 8
                // = 0x012C0008. A label of 32768 or more makes the int negative, but writeInt
                // still writes the same four bytes.
                out.writeInt(r[i] << 16 | r[i + 1]);
                // Second word: the help in the high half, the action in bits 8-15 and the param in
                // the low byte. The action and the param must each stay within 0-255, and the
                // sound item's 255 is the most the param can hold. The new game item's 350, 7, 0
                // gives 350 << 16 | 7 << 8 = 0x015E0700.
                out.writeInt(r[i + 2] << 16 | r[i + 3] << 8 | r[i + 4]);
            }
    }
}
