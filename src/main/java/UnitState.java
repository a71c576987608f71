import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The AI state of one category-2 unit (80 of them in GameWorld.actionSlots). mode is the current
 * order (0 none, 1 walk to destX/destY, 2 chase unit slot target, 3 attack, 4 to 6 as Unit and
 * the scripts use them) and target its argument; turnCount counts the turns spent on it.
 * statusFlags holds five status bits with a two-bit turn counter each from bit 5.
 */
public final class UnitState {
    public static int stateCount = 1;
    /** Links of the active or idle ring of GameWorld. */
    public Unit next;
    public Unit prev;
    /** Link of the pending-attack list (GameWorld.listTail). */
    public Unit nextRally;
    /** Unit attacked in mode 3; null when it is the player. */
    public Unit attackTarget;
    public int flags;
    public short statusFlags;
    public byte mode;
    public int target;
    public int turnCount;
    public int destX;
    public int destY;
    public int moveFlags;
    public int nextActionTime;
    public int step;
    public AttackResult stats;

    /**
     * Clears everything for a unit placed when the level is built; its stats come afterwards from
     * its template.
     */
    public final void reset() {
        next = null;
        prev = null;
        nextRally = null;
        flags = 0;
        statusFlags = 0;
        moveFlags = 0;
        nextActionTime = 0;
        step = 0;
        destX = 0;
        destY = 0;
        // clearOrder also drops attackTarget.
        clearOrder();
    }

    /**
     * Drops the current order, so the next turn chooses a new one.
     */
    public final void clearOrder() {
        mode = 0;
        target = 0;
        turnCount = 0;
        attackTarget = null;
    }

    public final void resetStatus() {
        statusFlags = 0;
    }

    /**
     * Writes the order for the world save (flags, statusFlags and stats are written by Unit).
     * nextActionTime is stored relative to now unless it is never due.
     */
    public final void write(DataOutputStream out) throws IOException {
        out.writeByte(mode);
        // A short keeps targets from -32768 to 32767 through a save.
        out.writeShort(target);
        out.writeInt(turnCount);
        // Only the low 8 bits are written and readByte sign-extends, so destX, destY and moveFlags
        // keep values from -128 to 127.
        out.writeByte(destX);
        out.writeByte(destY);
        out.writeByte(moveFlags);
        // Due at 1500 with elapsed time 1000 stores 500, and read adds the clock of the loading
        // session back; Integer.MAX_VALUE is left alone so adding to it cannot overflow.
        out.writeInt(nextActionTime == Integer.MAX_VALUE ? nextActionTime : nextActionTime - App.elapsedTime);
        // -1 stands for the player; read turns any negative slot back into null.
        out.writeShort(attackTarget == null ? -1 : attackTarget.findSlot());
    }

    /**
     * Reads what write stored, in the same order.
     */
    public final void read(DataInputStream in) throws IOException {
        // Same order and widths as write, or every later field is misread.
        mode = in.readByte();
        target = in.readShort();
        turnCount = in.readInt();
        destX = in.readByte();
        destY = in.readByte();
        moveFlags = in.readByte();
        int time = in.readInt();
        nextActionTime = time == Integer.MAX_VALUE ? time : App.elapsedTime + time;
        int slot = in.readShort();
        // Looks up the slot in GameWorld.entityPool.
        attackTarget = slot < 0 ? null : GameWorld.entityPool[slot];
    }
}
