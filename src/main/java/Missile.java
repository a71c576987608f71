/**
 * One projectile or impact animation of GameWorld.effectPool. GameWorld.tickEffects moves it
 * along path (start xyz, end xyz) with velocity (units per second) and animates its frames and
 * scale; GameWorld.finishEffect ends it.
 */
public final class Missile {
    public static int missileCount = 1;
    public int flags;
    public int objectIndex;
    /**
     * Indices 0-2 hold the start and 3-5 the end; as shorts each lies in -32768..32767.
     */
    public final short[] path = new short[6];
    public final int[] velocity = new int[3];
    public int duration;
    public int startTime;
    public int frameCount;
    public int startScale;
    public int endScale;
    /** Scale change in units per second while flag 0x400 is set. */
    public int scaleRate;
    /** Set by Unit for the death puff; nothing reads it. */
    public int alpha;
    /** Charge that goes off (Unit.resolveCombat) when the missile ends with flag 0x800. */
    public Unit owner;
}
