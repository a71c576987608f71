import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The data pack /tables.bin (DataReader's header lists its entries and their readers): entries
 * 0-17 at the sizes their readers index, filled from the tables below. Texts are indexes into the
 * lang0_*.txt tables: entity texts in group 2, messages in group 0, objectives in group 4, level
 * names in group 5.
 */
public class TableData {

    // ---- actions (entry 14), BattleController.unitStats: the player's weapon w is action w

    /** Ammo slots, GameState.ammoCounts (action byte 4); 0 none, 9 the carried object (tab 16). */
    static final int NO_AMMO = 0, BULLETS = 1, SHELLS = 2, FUEL = 3, ROUNDS = 4, BOLTS = 5,
        ROCKETS = 6, CHARGES = 7, CELLS = 8, CARRIED = 9;

    /**
     * Missile kinds (action byte 6) as BattleController.launchMissiles draws them: none (a blow),
     * a rocket (tile 226) with its blast (242), a hit at once (no missile), the carried object
     * lobbed, a bolt (tile 227).
     */
    static final int BLOW = 0, ROCKET = 1, AT_ONCE = 4, LOBBED = 5, BOLT = 6;

    /** The enemies' actions, rows after the 17 weapons; only ids the code does not single out. */
    static final int CLAW = 20, SHOT = 22, HEAVY_BLOW = 24, BLAST = 27;

    /**
     * Action rows: id, damage min and max (rolled in [min, max), raised by the attacker's power in
     * percent; weapon 11's pair is also its charge's blast, Unit.resolveCombat), range in tiles
     * (tiers, BattleController.tierOf) min and max, ammo slot and cost per strike, missile,
     * strikes per attack, time per strike in tens of ms (weapon 12's must not be 30 or 60). The
     * player's weapons hit on the enemies' scale (ENEMIES): four times what they would against
     * an enemy a quarter as strong, within the signed byte BattleController reads.
     */
    static final int[][] ACTIONS = {
        {0, 12, 24, 0, 1, NO_AMMO, 0, BLOW, 1, 30},       // fists
        {1, 24, 40, 0, 1, NO_AMMO, 0, BLOW, 1, 30},       // knuckles (replace the fists)
        {2, 40, 64, 0, 1, NO_AMMO, 0, BLOW, 1, 30},       // power gloves (replace the knuckles)
        {3, 16, 32, 0, 1, NO_AMMO, 0, BLOW, 1, 40},       // kick: pushes the enemy back a tile
        {4, 32, 56, 0, 6, BULLETS, 1, AT_ONCE, 1, 40},    // pistol (a second one makes weapon 5)
        {5, 32, 56, 0, 6, BULLETS, 1, AT_ONCE, 2, 30},    // twin pistols: a shot from each hand
        {6, 56, 88, 0, 8, ROUNDS, 1, AT_ONCE, 1, 50},     // rifle
        {7, 20, 36, 0, 5, BULLETS, 1, AT_ONCE, 3, 15},    // submachine gun: bursts of three
        {8, 72, 112, 0, 3, SHELLS, 1, AT_ONCE, 1, 60},    // shotgun
        {9, 48, 80, 0, 7, BOLTS, 1, BOLT, 1, 50},         // crossbow
        {10, 40, 64, 0, 7, BOLTS, 1, BOLT, 3, 30},        // repeater: three bolts
        {11, 80, 127, 0, 1, CHARGES, 1, BLOW, 1, 40},     // charges, stuck on and going off later
        {12, 100, 127, 2, 8, ROCKETS, 1, ROCKET, 1, 80},  // rocket launcher: splashes around
        {13, 24, 40, 0, 2, FUEL, 1, AT_ONCE, 1, 40},      // flamethrower: sets the target burning
        {14, 48, 80, 0, 6, CELLS, 10, AT_ONCE, 1, 50},    // arc gun: 10 % of the charge a shot
        {15, 40, 72, 0, 1, NO_AMMO, 0, BLOW, 1, 50},      // crowbar
        {16, 40, 80, 1, 4, CARRIED, 1, LOBBED, 1, 50},    // throw the carried object (tab 16)
        {CLAW, 4, 8, 1, 1, NO_AMMO, 0, BLOW, 1, 30},      // enemy blow at the next cell
        {SHOT, 3, 7, 1, 5, NO_AMMO, 0, BOLT, 1, 40},      // enemy missile
        {HEAVY_BLOW, 8, 14, 1, 1, NO_AMMO, 0, BLOW, 1, 40},
        {BLAST, 8, 14, 2, 6, NO_AMMO, 0, ROCKET, 1, 50},  // enemy rocket, not at the next cell
    };

    /**
     * Held weapons (entry 1): where BattleController.drawWeapon puts tile 1 + w, in pixels from
     * the view's bottom centre: at rest x, y, raised x, y, and its extra frame (muzzle flash,
     * pilot light, carried object) x, y from the weapon's corner. Two-handed draws mirror x.
     */
    static final int[][] SPRITES = {
        {8, 40, 0, 60, 0, 0},         // fists, a hand each side
        {8, 40, 0, 60, 0, 0},         // knuckles
        {8, 40, 0, 60, 0, 0},         // power gloves
        {0, 0, -32, 56, 0, 0},        // kick: shown only while kicking
        {-8, 48, -8, 56, 16, -16},    // pistol
        {16, 48, 12, 56, 24, -16},    // twin pistols
        {-24, 52, -24, 60, 16, -20},  // rifle
        {-16, 52, -16, 58, 16, -16},  // submachine gun
        {-24, 52, -24, 60, 16, -20},  // shotgun
        {-32, 48, -32, 56, 0, 0},     // crossbow
        {-32, 48, -32, 56, 0, 0},     // repeater
        {-8, 40, -8, 56, 0, -16},     // charges
        {-32, 52, -32, 60, 0, 0},     // rocket launcher
        {-24, 52, -24, 60, 24, -16},  // flamethrower
        {-24, 52, -24, 60, 0, 0},     // arc gun
        {0, 48, -16, 64, 0, 0},       // crowbar
        {-32, 40, -32, 60, -16, 0},   // carried object
    };

    // ---- enemies: per-kind stats (entry 0), unit templates (entry 12)

    /**
     * Enemy subtypes: one that strikes the next cell (subtype 1 may strike right after a step,
     * Unit.updateAiState), one that shoots (5, which the code does not single out).
     */
    static final int MELEE = 1, SHOOTER = 5;

    /**
     * Per enemy kind (subtype, variant): its first and second action (Unit.chooseAction tries
     * both when the player is in line and in range), the chance of the first out of 256 when both
     * fit, then its unit template: health/5, armour (unused by units), defence (in 1/256 of a
     * blow), power (% more damage), accuracy (%), agility (% to dodge, and of a critical hit).
     * A kill gives half the health as experience (AttackResult.rewardValue), a quarter more on
     * the harder settings, so that the levels' enemies (LevelData) raise the player's level.
     */
    static final int[][] ENEMIES = {
        {MELEE, 0, CLAW, 0, 0, 24, 0, 16, 0, 70, 5},               // grunt, 120 health
        {MELEE, 1, CLAW, HEAVY_BLOW, 128, 40, 0, 32, 10, 75, 10},  // brawler, 200
        {MELEE, 2, HEAVY_BLOW, CLAW, 192, 64, 0, 48, 20, 80, 10},  // brute, 320
        {SHOOTER, 0, SHOT, 0, 0, 20, 0, 8, 0, 60, 0},              // gunner, 100
        {SHOOTER, 1, SHOT, CLAW, 96, 32, 0, 24, 10, 65, 10},       // trooper, 160
        {SHOOTER, 2, BLAST, SHOT, 160, 48, 0, 32, 10, 70, 10},     // bomber, 240
    };

    // ---- entity definitions (entry 17)

    /**
     * Categories: wall, player, enemy, door, item, object, person or sign, body, breakable, the
     * stand-ins of flagged map objects (GameWorld.rebuildWorld) and a placed charge.
     */
    static final int WALL = 0, PLAYER = 1, ENEMY = 2, DOOR = 5, ITEM = 6, OBJECT = 7, PERSON = 8,
        BODY = 9, BREAKABLE = 10, SPAWN = 12, BOMB_SPOT = 13, CHARGE = 14;

    /** Item subtypes: usable item, weapon, ammo, for sale, armour. */
    static final int USABLE = 0, WEAPON = 1, AMMO = 2, GOLD = 3, FOR_SALE = 4, ARMOUR = 6;

    /** No model (no map object turns into it); no alternative name. */
    static final int NO_MODEL = -1, NONE = 93;

    /**
     * Items 0-28 (6, 0, i): the model of each. Item i's name and label is text 2/(10 + i), its
     * description 2/(40 + i). Effects as GameState.useItem gives them.
     */
    static final int[] ITEM_MODELS = {
        100, // 0 agility tonic: agility +20 for 31 turns
        101, // 1 defence tonic: defence +20 for 31 turns
        102, // 2 power tonic: power +20 for 31 turns
        103, // 3 focus drops: accuracy +5 for 31 turns
        104, // 4 fire gel: puts out burning, no burning for 11 turns
        105, // 5 charm: status mark only (effect 8, read by nothing else)
        106, // 6 quick pills: attacks play twice as fast for 21 turns, takes no turn
        107, // 7 vitality drink: max health +20 for 31 turns, health +20
        108, // 8 regen patch: health +5 a turn for 31 turns
        109, // 9 antidote: cures effects 14-17, wards them off for 11 turns
        110, // 10 mirror shield: blows do no harm, half goes back, 31 turns
        111, // 11 battle elixir: max health +50, power and defence +25
        112, // 12 hunter's elixir: accuracy and agility +15
        114, // 13 repellent: enemies keep away for 7 turns
        115, // 14 trinket: status mark only
        119, // 15 scrap: cannot be used
        113, // 16 medkit: health +20 (an enemy's drop, Unit.spawnDrop)
        116, // 17 large medkit: health +80 (a drop on the hardest setting)
        121, // 18 level pass: given at each level start, unlisted
        124, // 19 red key, shown on the HUD
        125, // 20 blue key, shown on the HUD
        126, // 21 keycard
        128, // 22 strong drink: health +20, power and defence +10, accuracy -15
        129, // 23 notebook
        132, // 24 fuse
        117, // 25 token (a broken ball's drop)
        133, // 26 silver token
        134, // 27 gold token
        118, // 28 jewel (a ball broken by a blast)
    };

    /** Ammo slots 1-8 (6, 2, s): models; name and label 2/(140 + s), description 2/(150 + s). */
    static final int[] AMMO_MODELS = {NO_MODEL,
        85, // bullets (an enemy's drop, 4)
        89, // shells (drop, 2)
        90, // fuel (drop, 4)
        86, // rifle rounds (drop, 9)
        91, // bolts (drop, 3)
        87, // rockets
        88, // charges (also opens weapon 11)
        84, // cells
    };

    /** Armour (6, 6, v): +50 v armour; name and label 2/(160 + v), description 2/(165 + v). */
    static final int[] ARMOUR_MODELS = {NO_MODEL, 92, 93, 94, 95};

    /**
     * The other definitions: category, subtype, variant, traits, model, then the group-2 texts:
     * name, label, description, alternative name (shown for enemies, whose name it is).
     */
    static final int[][] OTHERS = {
        {WALL, 0, 0, 0, NO_MODEL, 185, 185, 185, NONE},
        {PLAYER, 0, 0, 0, NO_MODEL, 186, 186, 186, NONE},
        {ENEMY, MELEE, 0, 0, 19, 70, 70, 70, 70},      // grunt
        {ENEMY, MELEE, 1, 0, 20, 71, 71, 71, 71},      // brawler
        {ENEMY, MELEE, 2, 0, 21, 72, 72, 72, 72},      // brute
        {ENEMY, SHOOTER, 0, 0, 32, 73, 73, 73, 73},    // gunner
        {ENEMY, SHOOTER, 1, 0, 33, 74, 74, 74, 74},    // trooper
        {ENEMY, SHOOTER, 2, 0, 34, 75, 75, 75, 75},    // bomber
        {BODY, MELEE, 0, 0, NO_MODEL, 82, 82, 82, NONE},   // what a killed enemy becomes
        {BODY, MELEE, 1, 0, NO_MODEL, 83, 83, 83, NONE},
        {BODY, MELEE, 2, 0, NO_MODEL, 84, 84, 84, NONE},
        {BODY, SHOOTER, 0, 0, NO_MODEL, 85, 85, 85, NONE},
        {BODY, SHOOTER, 1, 0, NO_MODEL, 86, 86, 86, NONE},
        {BODY, SHOOTER, 2, 0, NO_MODEL, 87, 87, 87, NONE},
        // Doors slide open (GameWorld.slideObject); GameWorld.setOpenState swaps model 257 + n
        // between n even (locked: subtype 1 does not slide) and n odd, so each pair is defined.
        {DOOR, 0, 0, 0, 259, 174, 174, 174, NONE},     // door (LevelData.DOOR)
        {DOOR, 0, 1, 0, 260, 174, 174, 174, NONE},     // the same door after a saved game loads
        {DOOR, 1, 0, 0, 261, 175, 175, 175, NONE},     // locked door
        {DOOR, 0, 2, 0, 262, 174, 174, 174, NONE},     // the locked door unlocked
        {ITEM, GOLD, 0, 0, 135, 189, 187, 190, NONE}, // a gold coin: one gold (Unit.pickUp)
        // Vending: use it or step on it to pay 40 (variant 0) or 20 gold (Unit.pickUp);
        // it goes and map event 11 runs with its model. Label: script rewards of health.
        {ITEM, FOR_SALE, 0, 0, 82, 170, 172, 173, NONE},
        {ITEM, FOR_SALE, 1, 0, 83, 171, 172, 173, NONE},
        {OBJECT, 0, 0, 2, 147, 176, 176, 176, NONE},   // locker: the container of model 147
        {PERSON, 2, 0, 0, 80, 177, 177, 177, NONE},    // someone to talk to (map scripts)
        {PERSON, 2, 1, 0, 122, 188, 188, 188, NONE},   // a gambler (map scripts start the cards)
        {PERSON, 3, 0, 0, 81, 178, 178, 178, NONE},    // sign (map scripts show its text)
        {BREAKABLE, 0, 0, 0, 78, 179, 179, 179, NONE}, // crate: any weapon breaks it
        {BREAKABLE, 0, 1, 0, 79, 180, 180, 180, NONE}, // steel crate: charges and rockets only
        // The ball (level 4): a blow rolls it or it hops, a kick sends it flying (in aim mode as
        // Game.aimDistance and aimSide set); three kicks but in aim mode break it into a token.
        {BREAKABLE, 8, 0, 0, 77, 181, 181, 181, NONE},
        {SPAWN, 0, 0, 0, NO_MODEL, 182, 182, 182, NONE},     // flagged map objects without one
        {BOMB_SPOT, 0, 0, 0, NO_MODEL, 183, 183, 183, NONE}, // flagged models 166, 168, 194
        {CHARGE, 6, 0, 0, 120, 184, 184, 184, NONE},   // a charge placed (spawnBombEntity)
    };

    /**
     * Category-10 objects (entry 4): per variant the weapons (bit w) whose hits break it; bit 11
     * also lets blasts break it. Variant 1 takes only charges and rockets.
     */
    static final int[] BREAK_MASKS = {0x1FFFF, 1 << 11 | 1 << 12};

    // ---- messages (entry 2), objectives (entry 3), level names (entry 7)

    /** Messages 0-31: title 0/(1 + 2m), body 0/(2 + 2m), no stat (-1), amount 0. */
    static final int MESSAGES = 32;

    /** Levels 1-10: objective rows (group, text 4/(1 + n), unlock index), names 5/(420 + n). */
    static final int LEVELS = 10;

    /** Objective texts by row: items, secrets, enemies, crates, the level's task; bonus rows. */
    static final int OBJECTIVE_TEXTS = 1, BONUS_TEXT = 6, LEVEL_NAMES = 420;

    // ---- the entries

    /**
     * The entries: per-kind stats, weapon sprites, messages, objectives, breakable masks,
     * resistances, (6 unread), level names, spray colours, the sine, (10, 11 unread), unit
     * templates, (13 unread), actions, the sky palette and texture, the entity definitions.
     */
    static final byte[][] TABLES = {
        perKind(), sprites(), messages(), objectives(),
        masks(), resistances(), new byte[0], levelNames(),
        sprays(), sine(), new byte[0], new byte[0],
        templates(), new byte[0], actions(), skyPalette(),
        skyTexture(), entities(),
    };

    static void write() throws IOException {
        // The entries in TABLES are built when the class first loads, before this method runs.
        Resources.write("tables.bin", Resources.bytes(TableData::tables));
    }

    /** /tables.bin: entry count, each entry's size, then the entries. */
    static void tables(DataOutputStream out) throws IOException {
        // An entry's number is its position in TABLES. The empty entries 6, 10, 11 and 13 still
        // take a size slot, so the later entries keep their numbers.
        out.writeInt(TABLES.length);
        for (byte[] e : TABLES)
            out.writeInt(e.length);
        // The data follows the 4 + 4 * 18 = 76-byte header. Entry k starts at 76 plus the sizes of
        // the entries before it.
        for (byte[] e : TABLES)
            out.write(e);
    }

    /** Shorts as the bytes of a short entry. */
    static byte[] shorts(int... values) {
        // A ByteArrayOutputStream does not fail. The checked exception is rethrown unchecked
        // because the TABLES initializer cannot throw it.
        try {
            return Resources.bytes(out -> {
                for (int v : values)
                    out.writeShort(v);
            });
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ints as the bytes of an int entry. */
    private static byte[] ints(int... values) {
        try {
            return Resources.bytes(out -> {
                for (int v : values)
                    out.writeInt(v);
            });
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Entry 0, shorts: subtype * 9 + variant * 3 + n, 64 subtypes (BattleController.statFor). */
    private static byte[] perKind() {
        int[] stats = new int[64 * 9];
        for (int[] e : ENEMIES)
            System.arraycopy(e, 2, stats, e[0] * 9 + e[1] * 3, 3);
        return shorts(stats);
    }

    /** Entry 1: 6 signed bytes per weapon. */
    private static byte[] sprites() {
        // SPRITES needs exactly 17 rows of 6. Each value is cast to a signed byte, so it must stay
        // within -128 to 127.
        byte[] b = new byte[17 * 6];
        for (int w = 0; w < 17; w++)
            for (int i = 0; i < 6; i++)
                b[w * 6 + i] = (byte) SPRITES[w][i];
        return b;
    }

    /** Entry 2: 64 messages of 4 bytes; the unused ones have empty texts and no stat. */
    private static byte[] messages() {
        byte[] b = new byte[64 * 4];
        for (int m = 0; m < 64; m++) {
            if (m < MESSAGES) {
                // The largest text index is 2 + 2 * 31 = 64, which still fits a signed byte.
                b[m * 4] = (byte) (1 + 2 * m);
                b[m * 4 + 1] = (byte) (2 + 2 * m);
            }
            // Every one of the 64 messages, used or not, gets stat -1. The fourth byte, the
            // amount, stays 0.
            b[m * 4 + 2] = -1;
        }
        return b;
    }

    /**
     * Entry 3: 5 rows for each of levels 1-10 (GameState.tryPlayCommand unlocks row
     * (level - 1) * 5 + n for n 0 every item taken, 1 every secret (script opcode 50), 2 every
     * enemy defeated, 3 every breakable broken, 4 by script opcode 43), then 3 bonus rows (unlock
     * 50-52, script opcode 62) that belong to no level (group 0) until a level takes them.
     */
    private static byte[] objectives() {
        byte[] b = new byte[(LEVELS * 5 + 3) * 3];
        for (int row = 0; row < LEVELS * 5; row++) {
            // Rows 0-4 belong to level 1, rows 5-9 to level 2, and so on. Row 7 gives level 2,
            // text 3 (enemies) and unlock index 7.
            b[row * 3] = (byte) (1 + row / 5);
            b[row * 3 + 1] = (byte) (OBJECTIVE_TEXTS + row % 5);
            b[row * 3 + 2] = (byte) row;
        }
        // The bonus rows 50-52 leave their group byte 0, which means no level.
        for (int row = LEVELS * 5; row < LEVELS * 5 + 3; row++) {
            b[row * 3 + 1] = BONUS_TEXT;
            b[row * 3 + 2] = (byte) row;
        }
        return b;
    }

    /** Entry 4, ints: 64 variants; those not listed break under any weapon. */
    private static byte[] masks() {
        int[] m = new int[64];
        for (int v = 0; v < 64; v++)
            m[v] = v < BREAK_MASKS.length ? BREAK_MASKS[v] : BREAK_MASKS[0];
        return ints(m);
    }

    /**
     * Entry 5: for each subtype 0-14 and variant 0-2, 18 nibbles by action (splash is action 11),
     * the share of damage taken in 32nds less one: all 7, full damage.
     */
    private static byte[] resistances() {
        // Nine bytes hold the 18 nibbles for each of the 15 * 3 subtype-variant pairs, 405 bytes
        // in all.
        byte[] b = new byte[15 * 3 * 9];
        // 0x77 sets both nibbles of every byte to 7, the same share for every action and kind.
        Arrays.fill(b, (byte) 0x77);
        return b;
    }

    /** Entry 7, shorts: the name (and title) of levels 1-10, group 5. */
    private static byte[] levelNames() {
        int[] names = new int[LEVELS];
        for (int i = 0; i < LEVELS; i++)
            names[i] = LEVEL_NAMES + i;
        return shorts(names);
    }

    /** Entry 8: per unit subtype the palette index of its hit spray (Effects.renderActor). */
    private static byte[] sprays() {
        byte[] b = new byte[64];
        // Every subtype, enemy or not, sprays palette index 1.
        Arrays.fill(b, (byte) 1);
        return b;
    }

    /** Entry 12: 45 templates, subtype * 3 + variant. */
    private static byte[] templates() {
        byte[] b = new byte[45 * 6];
        // Template (subtype * 3 + variant) takes columns 5-10 of the enemy row. The gunner (5, 0)
        // lands at template 15, byte 90. Subtypes must stay below 15, the 45 templates' range.
        for (int[] e : ENEMIES)
            for (int i = 0; i < 6; i++)
                b[(e[0] * 3 + e[1]) * 6 + i] = (byte) e[5 + i];
        return b;
    }

    /** Entry 14: 64 actions of 9 bytes; the rows not listed are unused. */
    private static byte[] actions() {
        byte[] b = new byte[64 * 9];
        for (int[] a : ACTIONS)
            for (int i = 0; i < 9; i++)
                b[a[0] * 9 + i] = (byte) a[1 + i];
        return b;
    }

    /** Entry 15, ints: the sky's colours, deep to pale blue. */
    private static byte[] skyPalette() {
        // Three colours, as many as the band values 0-2 that entry 16 uses.
        return ints(0x203878, 0x4070B8, 0x88B0E0);
    }

    /** Entry 16: the 128x128 sky, three flat bands from the top. */
    private static byte[] skyTexture() {
        byte[] b = new byte[128 * 128];
        // i / 128 is the row. Multiplying by 3 before dividing by 128 gives 0 for rows 0-42, 1 for
        // rows 43-85 and 2 for rows 86-127. With 3 / 128 first, every row would be 0.
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) (i / 128 * 3 / 128);
        return b;
    }

    /** Entry 17, shorts: 9 per definition. */
    private static byte[] entities() {
        // Definitions are laid out in list order: OTHERS, then the items, weapons, ammo and
        // armour. A row added to OTHERS moves every definition after it. Every row must hold
        // exactly 9 values.
        List<int[]> defs = new ArrayList<>();
        for (int[] d : OTHERS)
            defs.add(d);
        for (int i = 0; i < ITEM_MODELS.length; i++)
            defs.add(new int[] {ITEM, USABLE, i, 0, ITEM_MODELS[i], 10 + i, 10 + i, 40 + i, NONE});
        // Weapon w is drawn as tile 1 + w, on the map too; tab 16 takes the look of what it carries
        // (GameState.prepareEvent).
        for (int w = 0; w < 16; w++)
            defs.add(new int[] {ITEM, WEAPON, w, 0, 1 + w, 100 + w, 100 + w, 120 + w, NONE});
        // Weapon 16 follows the tile rule (model 17) but has no texts of its own.
        defs.add(new int[] {ITEM, WEAPON, 16, 0, 17, NONE, NONE, NONE, NONE});
        // Slot 0 is no ammo and has no model, so the ammo definitions start at 1. The armour
        // definitions below skip variant 0 the same way.
        for (int s = 1; s < AMMO_MODELS.length; s++)
            defs.add(new int[] {ITEM, AMMO, s, 0, AMMO_MODELS[s], 140 + s, 140 + s, 150 + s, NONE});
        for (int v = 1; v < ARMOUR_MODELS.length; v++)
            defs.add(new int[] {ITEM, ARMOUR, v, 0, ARMOUR_MODELS[v], 160 + v, 160 + v, 165 + v,
                NONE});
        int[] all = new int[defs.size() * 9];
        for (int i = 0; i < defs.size(); i++)
            System.arraycopy(defs.get(i), 0, all, i * 9, 9);
        return shorts(all);
    }

    /** Entry 9: the sine, 1024 steps a turn, amplitude 65536. */
    static int[] sineTable() {
        int[] s = new int[1024];
        for (int i = 0; i < 1024; i++)
            s[i] = (int) Math.round(Math.sin(i * Math.PI / 512) * 65536);
        return s;
    }

    private static byte[] sine() {
        // 1024 big-endian ints, 4096 bytes.
        return ints(sineTable());
    }
}
