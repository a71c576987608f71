import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A stat block: the player's base and effective stats (GameState.resourceCounts, slotCounts),
 * each AI unit's stats and the 45 unit templates of BattleController.units. Slot 0 is the
 * health, 1 the maximum health, 2 the armour, 3 the defence, 4 the power, 5 the accuracy and
 * 6 the agility; target is the chosen weapon or action.
 */
public final class AttackResult {
    /**
     * A class counter; no code shown here reads it.
     */
    public static int attackCount = 1;
    private final int[] values = new int[7];
    public int target;

    public AttackResult() {
    }

    /**
     * A unit template: full health, then slots 2 to 6.
     */
    public AttackResult(int maxHealth, int armour, int defence, int power, int accuracy, int agility) {
        // Slot 1 is filled as well as slot 0, because set clamps the health against slot 1.
        values[0] = values[1] = maxHealth;
        values[2] = armour;
        values[3] = defence;
        values[4] = power;
        values[5] = accuracy;
        values[6] = agility;
    }

    /**
     * A fresh copy, so a unit can change its stats without touching the template.
     */
    public final AttackResult copy() {
        AttackResult copy = new AttackResult();
        System.arraycopy(values, 0, copy.values, 0, values.length);
        copy.target = target;
        return copy;
    }

    public final int get(int slot) {
        return values[slot];
    }

    /**
     * The health (slot 0) is kept between 0 and the maximum health.
     */
    public final void set(int slot, int value) {
        if (slot == 0) {
            // The clamp reads slot 1, so a new maximum must be set before the health it bounds.
            // Lowering slot 1 later does not lower slot 0 by itself.
            value = Math.max(0, Math.min(value, values[1]));
        }
        values[slot] = value;
    }

    public final int add(int slot, int amount) {
        set(slot, values[slot] + amount);
        // Returns the stored value, which for slot 0 is the clamped one: health 90 of 100 plus 30
        // returns 100.
        return values[slot];
    }

    /**
     * Experience for killing a unit with these stats: half its maximum health.
     */
    public final int rewardValue() {
        // The shift rounds down: a maximum health of 45 gives 22.
        return values[1] >> 1;
    }

    /**
     * A full block (the player's) holds every slot; otherwise only the health and the action
     * are stored, the rest coming from the unit's template.
     */
    public final void write(DataOutputStream out, boolean full) throws IOException {
        // A full block takes 7 shorts and a byte (15 bytes), a short one takes 3 bytes. writeShort
        // keeps only the low 16 bits, so stats must stay within a short to read back unchanged.
        for (int i = 0; i < (full ? values.length : 1); i++) {
            out.writeShort(values[i]);
        }
        out.writeByte(target);
    }

    public final void read(DataInputStream in, boolean full) throws IOException {
        // The full flag must match the one used by write. A short read leaves slots 1 to 6 as they
        // were, so they must already hold the template's values.
        for (int i = 0; i < (full ? values.length : 1); i++) {
            values[i] = in.readShort();
        }
        // readByte sign-extends, so a target above 127 comes back negative.
        target = in.readByte();
    }

    /**
     * Rolls the current action (BattleController.actionId) of atk against def at the squared
     * distance given. Returns 0x400 when the distance tier is outside the action's range, 0 when
     * the attacker misses, 0x80 when the defender dodges, else 1, with 2 added on a critical hit.
     * A sure strike (a scripted one) always hits.
     */
    public static final int resolve(AttackResult atk, AttackResult def, boolean toPlayer, int distance, boolean sure) {
        int row = BattleController.actionId * 9;
        int tier = BattleController.tierOf(distance);
        // Bytes 2 and 3 of the action's row are the lowest and highest distance tier it reaches.
        if (tier < BattleController.unitStats[row + 2] || tier > BattleController.unitStats[row + 3]) {
            return 0x400;
        }
        if (!sure) {
            int roll = App.nextRandom() % 100;
            // One roll decides both outcomes. With accuracy 80 and agility 15, rolls 0-64 hit,
            // 65-79 are dodged and 80 and up miss. An agility at or above the accuracy leaves no
            // roll that hits.
            if (roll >= atk.values[5]) {
                return 0;
            }
            if (roll >= atk.values[5] - def.values[6]) {
                return 0x80;
            }
        }
        // A second roll against the attacker's agility decides a critical hit; sure strikes can be
        // critical too.
        return App.nextRandom() % 100 < atk.values[6] ? 3 : 1;
    }

    /**
     * Resolves one strike of the current action on a unit, or on the player when toPlayer is set,
     * and leaves the outcome in BattleController.actionFlags (resolve's bits; 0x100 when a hit
     * does no harm, 0x1000 when action 11 attaches its charge), damageDealt and bonusDamage (the
     * part the player's armour blocked). The amount is rolled in the action's range and raised
     * by the power in percent, by half on a critical hit. The player's armour and defence cut it
     * as BattleController.damageCellExtended does; a unit's resistance to the weapon
     * (BattleController.resistance) and its defence in 1/256 steps do the same for units.
     */
    public static final void resolveAgainst(AttackResult atk, Unit def, boolean toPlayer, int distance, int subtype) {
        AttackResult stats = toPlayer ? GameState.slotCounts : def.state.stats;
        int flags = resolve(atk, stats, toPlayer, distance, false);
        BattleController.damageDealt = 0;
        BattleController.bonusDamage = 0;
        if ((flags & 1) != 0) {
            byte[] table = BattleController.unitStats;
            int row = BattleController.actionId * 9;
            int amount = table[row];
            // Bytes 0 and 1 of the row are the damage range. The roll adds 0 to max-min-1, so the
            // maximum itself is never reached.
            if (table[row + 1] > amount) {
                amount += App.nextRandom() % (table[row + 1] - amount);
            }
            // The power is applied first, then the critical half: 10 at power 50 gives 15, and a
            // critical hit gives 22.
            amount += amount * atk.values[4] / 100;
            if ((flags & 2) != 0) {
                amount += amount >> 1;
            }
            if (toPlayer) {
                // The armour blocks at most a tenth of the blow, and the defence then takes its
                // percent. Amount 40, armour 3, defence 25: 3 is blocked, 37 remains and 28 gets
                // through.
                int blocked = Math.min(amount * 10 / 100, stats.values[2]);
                int remaining = amount - blocked;
                amount = remaining - remaining * stats.values[3] / 100;
                BattleController.bonusDamage = blocked;
            } else {
                // Both factors are in 1/256: resistance 256 and defence 64 turn 40 into 30.
                int scaled = BattleController.resistance(BattleController.actionId, subtype, def.kind.variant) * amount >> 8;
                amount = scaled - (stats.values[3] * scaled >> 8);
            }
            // Action 11 keeps its flags even at no damage; for any other action a harmless hit
            // replaces all flags with 0x100.
            if (BattleController.actionId == 11) {
                flags |= 0x1000;
            } else if (amount <= 0) {
                flags = 0x100;
            }
            BattleController.damageDealt = Math.max(amount, 0);
        }
        // The flags are ORed in, so those of several strikes add up in actionFlags until it is
        // cleared.
        BattleController.actionFlags |= flags;
    }
}
