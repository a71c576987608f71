import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One tween of a map object (GameWorld.tweenPool): GameWorld.updateTween moves the object
 * from the start to the end values over duration ms, with a hop of arc units when flag 4 is set.
 */
public final class Effect {
    public static int effectCount = 1;
    /** Object index plus 1; 0 is a free slot. */
    public int slot;
    /** Script resumed when the tween ends, unless flag 1 is set. */
    public ScriptInterpreter script;
    public int flags;
    public int startX;
    public int startY;
    public int startZ;
    public int endX;
    public int endY;
    public int endZ;
    public int startScale;
    public int endScale;
    public int startTime;
    public int duration;
    public int arc;
    /** Walk frames over the whole tween, times 16. */
    public int animRate;

    /**
     * Called once the positions are filled in. The walk cycle runs one frame per 16 units moved,
     * so a tile (64 units) is one full cycle of 4 frames whatever the duration.
     */
    public final void init() {
        // The longer axis counts, so a move of 128 units along x is 8 walk frames, two cycles.
        animRate = Math.max(Math.abs(endX - startX), Math.abs(endY - startY));
    }

    /**
     * Writes a running tween for the world save. The start time is stored relative to now, and
     * the script as its slot in GameWorld.scripts.
     */
    public final void write(DataOutputStream out) throws IOException {
        out.writeShort(slot);
        // A script slot is stored as one byte and comes back sign-extended, so only slots 0 to 127
        // read back as themselves; -1 is no script.
        out.writeByte(script == null ? -1 : script.findSlotIndex());
        out.writeShort(flags);
        out.writeShort(startX);
        out.writeShort(startY);
        out.writeShort(startZ);
        out.writeShort(endX);
        out.writeShort(endY);
        out.writeShort(endZ);
        out.writeShort(startScale);
        out.writeShort(endScale);
        // Stored relative to now, so a tween started 300 ms before the save is written as -300 and
        // resumes 300 ms in after loading.
        out.writeInt(startTime - App.elapsedTime);
        out.writeInt(duration);
        out.writeShort(arc);
        out.writeShort(animRate);
    }

    /**
     * Reads what write stored, in the same order.
     */
    public final void read(DataInputStream in) throws IOException {
        slot = in.readShort();
        int index = in.readByte();
        // GameWorld.scripts must be in place before tweens are read.
        script = index < 0 ? null : GameWorld.scripts[index];
        flags = in.readShort();
        // Positions and scales are shorts here, so values outside -32768..32767 do not read back
        // unchanged.
        startX = in.readShort();
        startY = in.readShort();
        startZ = in.readShort();
        endX = in.readShort();
        endY = in.readShort();
        endZ = in.readShort();
        startScale = in.readShort();
        endScale = in.readShort();
        startTime = App.elapsedTime + in.readInt();
        duration = in.readInt();
        arc = in.readShort();
        animRate = in.readShort();
    }
}
