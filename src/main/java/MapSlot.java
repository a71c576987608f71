/**
 * One camera path of the map (GameWorld.layerDefs). Its keyframes are the columns index to
 * index + frameCount - 1 of GameWorld.layerTiles: rows 0 to 2 hold the position in whole units,
 * row 3 the angle, row 4 the facing (0..1023), row 5 the speed and row 6 the time in ms a move
 * to the keyframe takes; -2 keeps the value the camera already has. ScriptInterpreter.bindSlot
 * sets the start values; script opcode 18 then moves the camera to keyframe pendingValue and
 * waits for it. Game plays a move by calling schedule with the time of each frame.
 */
public final class MapSlot {
    public static int slotCount = 1;
    public int frameCount;
    public short id;
    public int index;
    public int posX;
    public int posY;
    public int posZ;
    public int angle;
    public int facing;
    public int speed;
    /** True while the camera moves to keyframe GameWorld.pendingTarget. */
    public boolean active;
    /** Script that bound the path. */
    public ScriptInterpreter owner;
    /** Script waiting until the move ends; it is resumed then. */
    public ScriptInterpreter waiter;
    public int pendingValue;
    private int startTime;
    private int duration;
    private final int[] from = new int[6];

    /**
     * Starts the move from the current values to keyframe pendingValue; schedule carries it
     * out.
     */
    public final void resume() {
        // A pendingValue past the last keyframe moves to the last one.
        int target = Math.min(pendingValue, frameCount - 1);
        from[0] = posX;
        from[1] = posY;
        from[2] = posZ;
        from[3] = angle;
        from[4] = facing;
        from[5] = speed;
        startTime = App.elapsedTime;
        // Row 6 read with current 0, so a -2 time gives 0 and schedule jumps at once.
        duration = key(6, target, 0);
        // schedule and jumpTo read the target back from GameWorld.pendingTarget, not from this
        // slot.
        GameWorld.pendingTarget = target;
        active = true;
    }

    /**
     * Moves the camera on to the given time; once the move's time is over, it jumps to the
     * target keyframe.
     */
    public final void schedule(int time) {
        if (!active) {
            return;
        }
        // startTime was taken from App.elapsedTime, so time must be on the same clock.
        int elapsed = time - startTime;
        int target = GameWorld.pendingTarget;
        // A zero duration ends here before any division by it.
        if (duration == 0 || elapsed >= duration) {
            jumpTo(target);
            return;
        }
        // Multiplied before dividing to keep the fraction: 0 to 1600 over 1000 ms gives 400 at 250
        // ms.
        posX = from[0] + (key(0, target, from[0]) - from[0]) * elapsed / duration;
        posY = from[1] + (key(1, target, from[1]) - from[1]) * elapsed / duration;
        posZ = from[2] + (key(2, target, from[2]) - from[2]) * elapsed / duration;
        // The angle moves straight with no wrap. Only the facing wraps at 1024: 1000 to 24 turns
        // +48 through 0 rather than -976.
        angle = from[3] + (key(3, target, from[3]) - from[3]) * elapsed / duration;
        // The facing turns the short way round.
        facing = from[4] + ((key(4, target, from[4]) - from[4] + 512 & 1023) - 512) * elapsed / duration & 1023;
        speed = from[5] + (key(5, target, from[5]) - from[5]) * elapsed / duration;
    }

    /**
     * Puts the camera on keyframe k at once, ends the move and resumes the waiting script.
     */
    public final void jumpTo(int k) {
        posX = key(0, k, posX);
        posY = key(1, k, posY);
        posZ = key(2, k, posZ);
        angle = key(3, k, angle);
        facing = key(4, k, facing);
        speed = key(5, k, speed);
        active = false;
        // -1 marks that no move is in progress.
        GameWorld.pendingTarget = -1;
        // Cleared before execute, so a script that waits again from inside execute keeps its new
        // wait.
        ScriptInterpreter script = waiter;
        if (script != null) {
            waiter = null;
            script.waitTime = 0;
            script.execute();
        }
    }

    /**
     * Row value of keyframe k, positions scaled by 16 as bindSlot does; -2 gives current.
     */
    private final int key(int row, int k, int current) {
        // Row r of keyframe k lies at rowStride * r + index + k.
        int value = GameWorld.layerTiles[GameWorld.rowStride * row + index + k];
        if (value == -2) {
            return current;
        }
        // The -2 test comes before scaling; rows 0-2 turn whole units into view units, 5 giving
        // 80.
        return row < 3 ? value << 4 : value;
    }
}
