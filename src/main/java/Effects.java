/*
 * Runs short particle bursts in four emitter lists that share 64 slots of static per-particle
 * arrays linked through slotLinks. spawn takes the next list in turn, frees its old particles and
 * draws fresh random offsets and velocities from App.nextByte. renderAll projects each burst's
 * origin through Rasterizer, drops bursts that are hidden or off screen, and draws each particle
 * as a circle or a rotating sprite at a position computed from the time since spawn. Particles
 * that leave their box go back to the free list. init must run before spawn or renderAll, because
 * both index pool.
 */
import javax.microedition.lcdui.Image;

public final class Effects {
    /**
     * Sheets chosen per burst by spriteIndex. Each is read as 24-by-24 cells, with the row chosen
     * by particle size and the column by on-screen scale.
     */
    public static Image[] sprites = new Image[3];

    // slot 63 heads the free list, slots 0..3 head one particle list per emitter
    private static final byte[] slotLinks = new byte[64];
    /**
     * Per-slot start offsets from the burst center. Only slots 4..62 are ever handed out as
     * particles, 59 in all.
     */
    private static final byte[] offsetX = new byte[64];
    private static final byte[] offsetY = new byte[64];
    /**
     * Velocities in offset units per 1024 units of t: velocityX 128 covers 128 units at t 1024,
     * twice the 64-unit half-box.
     */
    private static final short[] velocityX = new short[64];
    private static final short[] velocityY = new short[64];
    // one 4-bit entry per particle: bit 3 = sprite, bits 0..2 = size
    private static final byte[] flagNibbles = new byte[32];
    /**
     * Burst origin in world coordinates times 16. The short cast keeps only 16 bits.
     */
    private short[] position = new short[3];
    /**
     * Negative values pull particles down the screen: -196 moves a particle 196 offset units down
     * by t 1024.
     */
    private int gravity;
    private byte spriteIndex;
    private int color;
    /**
     * App.elapsedTime at spawn; render converts the difference with 1024/1000, so 500 gives t 512.
     */
    private int startTick;

    /**
     * Set from App.itemData in init; renderActor indexes it by unit subtype.
     */
    public static byte[] palette = null;

    /**
     * One instance per list 0..3, so per-burst fields such as color and gravity are shared by
     * every particle of a list.
     */
    private static Effects[] pool;
    /**
     * List that spawn reuses next, cycling 0, 1, 2, 3.
     */
    private static int nextSlot = 0;
    public static int frameSpeed = 1;
    public static final int[] colors =
            {
                    -1,
                    -12963026,
                    -10329502,
                    -8826361,
                    -3027183,
                    -161512,
                    -14634995,
            };
    /**
     * Sprite transforms by frame: none, ROT90, ROT180, ROT270, so sprites turn in quarter steps.
     */
    private static int[] frameMap = {
            0,
            5,
            3,
            6,
    };
    /**
     * Scratch box overwritten by renderAll on each call.
     */
    public static int[] clipRect = new int[4];

    /**
     * Resets every list, so any bursts still in flight are discarded.
     */
    public static final void init() {
        palette = App.itemData;
        pool = new Effects[4];
        for (int i = 0; i < pool.length; i++) {
            pool[i] = new Effects();
        }
        initSlots();
    }

    /**
     * Unlinks the slot following {@code prev}.
     *
     * @return the unlinked slot, or 0xFF if the list is empty
     */
    public static final int takeSlot(int prev) {
        int slot;
        if ((slot = slotLinks[prev] & 0xFF) != 0xFF) {
            slotLinks[prev] = slotLinks[slot];
            // The removed slot no longer points into its old list.
            slotLinks[slot] = (byte) 0xFF;
        }
        return slot;
    }

    /**
     * Inserts slot {@code dst} directly after {@code src}.
     */
    public static final void linkSlot(int src, int dst) {
        // dst's previous link is overwritten, so dst must not already belong to another list.
        slotLinks[dst] = slotLinks[src];
        slotLinks[src] = (byte) dst;
    }

    /**
     * Each free slot is pushed at the head, so the free list ends as 62, 61 … 4 and the emitter
     * lists start empty.
     */
    public static final void initSlots() {
        slotLinks[63] = (byte) 0xFF;
        for (int i = 0; i < 63; i++) {
            if (i < 4) {
                slotLinks[i] = (byte) 0xFF;
            } else {
                linkSlot(63, i);
            }
        }
    }

    /**
     * Moves every slot of list {@code list} back to the free list.
     */
    public static final void releaseSlot(int list) {
        // Takes slots from the head until the list reports 0xFF.
        for (int i = takeSlot(list); i != 0xFF; i = takeSlot(list)) {
            linkSlot(63, i);
        }
    }

    public final void render(Canvas g, int list) {
        int prev = list;
        int slot;
        if ((slot = slotLinks[list] & 0xFF) != 0xFF) {
            int t;
            // 500 elapsed gives t 512 and tSquared 256.
            int tSquared = (t = (App.elapsedTime - startTick << 10) / 1000) * t >> 10;
            // v0 and v2 sit on either side of the origin, 2·sway apart along the view angle's sine
            // and cosine pair (+256 of 1024 is a quarter turn), and v1 lies 2048 below v0. Their
            // projections give the burst's screen width and height.
            int swayX = 64 * MapRenderer.sineTable[MapRenderer.viewAngle & 0x3FF] >> 12;
            int swayY = 64 * MapRenderer.sineTable[MapRenderer.viewAngle + 256 & 0x3FF] >> 12;

            Vertex v0 = Rasterizer.vertexBuffer[0];
            v0.x = position[0] + swayX;
            v0.y = position[1] + swayY;
            v0.z = position[2] + 1024;

            Vertex v1 = Rasterizer.vertexBuffer[1];
            v1.x = v0.x;
            v1.y = v0.y;
            v1.z = v0.z - 2048;

            Vertex v2 = Rasterizer.vertexBuffer[2];
            v2.x = v0.x - (swayX << 1);
            v2.y = v0.y - (swayY << 1);
            v2.z = v0.z;

            Vertex[] projected;
            // If any of the three vertices has w + z below zero, the whole burst is skipped before
            // toScreen.
            if ((projected = Rasterizer.transform(Rasterizer.vertexBuffer, 3))[0].w + projected[0].z < 0
                    || projected[1].w + projected[1].z < 0 || projected[2].w + projected[2].z < 0) {
                return;
            }
            Rasterizer.toScreen(projected, 3);
            // Projected coordinates are in eighths of a pixel, hence every >> 3.
            int left = projected[0].x;
            int right = projected[2].x;
            int leftColumn = left >> 3;
            int rightColumn = right >> 3;
            // 8388607 / z shrinks as z grows; the burst is hidden when it exceeds the occlusion
            // entry of its center column.
            int depth = 8388607 / projected[0].z;
            int column;
            // hidden when the center column is off screen or behind drawn geometry
            if ((column = leftColumn + rightColumn >> 1) < 0 || column >= Rasterizer.viewRight || depth > Rasterizer.occlusionBuffer[column]) {
                return;
            }
            int spanX = projected[1].x - projected[2].x;
            int spanY = projected[1].y - projected[0].y;
            // Equals spanX, so the ±64-unit box always maps onto the burst's projected width: px
            // 65536 with scaleW 1024 lands 64 pixels from the center.
            int scaleW = (spanX << 7) / 128;
            int scaleH = (spanY << 7) / 128;
            int clipW = spanX >> 3;
            int clipH = spanY >> 3;
            int clipX = projected[2].x >> 3;
            int clipY = projected[0].y >> 3;
            // Clip is limited to the width and height of hudRect. It is relative to the
            // origin renderAll translated to.
            int[] bounds = Game.hudRect;
            // A negative clip origin is moved to 0 and the width shrinks by the same amount. Clips
            // that run past the box are trimmed at its far edge.
            if (clipX < 0) {
                clipW -= -clipX;
                clipX = 0;
            }
            if (clipY < 0) {
                clipH -= -clipY;
                clipY = 0;
            }
            if (clipW + clipX > bounds[2]) {
                clipW -= clipX + clipW - bounds[2];
            }
            if (clipH + clipY > bounds[3]) {
                clipH -= clipY + clipH - bounds[3];
            }
            if (clipW < 0 || clipH < 0) {
                return;
            }
            g.clipRect(clipX, clipY, clipW, clipH);
            // Sum shifted by 4 is the average of the two points converted to pixels.
            int centerX = projected[1].x + projected[2].x >> 4;
            int centerY = projected[0].y + projected[1].y >> 4;
            // The color given to spawn.
            g.setColor(color);
            // prev trails slot so a particle can be unlinked with takeSlot(prev).
            for (; slot != 0xFF; slot = slotLinks[prev] & 0xFF) {
                int nibble;
                // Even slots use the low nibble and odd slots the high nibble.
                int isSprite = ((nibble = flagNibbles[slot >> 1] >> ((slot & 1) << 2)) & 8) != 0 ? 1 : 0;
                int size = nibble & 7;
                // Motion in 1/1024 offset units. With gravity -196, velocityY 100 and t 512, py
                // shifts by -(51200 - 50176) = -1024, one offset unit.
                int px = (offsetX[slot] << 10) + velocityX[slot] * t;
                int py = (offsetY[slot] << 10) - (velocityY[slot] * t + tSquared * gravity);
                if (px >= -65536 && px <= 65536 && py <= 65536 && py >= -65536) {
                    int drawX = centerX + (px * scaleW >> 20);
                    int drawY = centerY + (py * scaleH >> 20);
                    if (isSprite == 0) {
                        // Diameter is size times the scale, capped at 1024: size 5 at scaleW 512
                        // gives 2 pixels.
                        g.fillCircle(drawX, drawY, size * Math.min(scaleW, 1024) >> 10);
                    } else {
                        int level;
                        // scaleW under 342 draws nothing; 342..682 uses column 48, 683..1023
                        // column 24, and 1024 or more column 0.
                        if ((level = Math.min(scaleW * 3 >> 10, 3) - 1) >= 0) {
                            // The frame advances every 256 units of t, and each slot adds a
                            // quarter-step phase. Example: slot 5 at t 512 gives (320 + 512) >> 8
                            // & 3 = 3, which is ROT270, or frame 0 when velocityX is negative.
                            int frame = (slot << 6) + t >> 8 & 3;
                            if (velocityX[slot] < 0) {
                                frame = 3 - frame;
                            }
                            // Anchor 3 is HCENTER | VCENTER, so the sprite is centered on the
                            // particle.
                            g.drawImageRegionFlip(sprites[spriteIndex], (2 - level) * 24, size * 24, 24, 24, drawX, drawY, 3, frameMap[frame]);
                        }
                    }
                } else {
                    // particle left its box: return it to the free list
                    linkSlot(63, takeSlot(prev));
                    // prev stays where it is, so the next read of slotLinks[prev] yields the
                    // particle after the removed one.
                    slot = prev;
                }
                prev = slot;
            }
        }
    }

    /**
     * In state 18 the box moves to subRect, and it is then inset one pixel per side. Each list
     * draws inside it, and the view clip is restored after each.
     */
    public static final void renderAll(Canvas g) {
        System.arraycopy(Game.hudRect, 0, clipRect, 0, 4);
        if (Game.state == 18) {
            clipRect[0] += Game.subRect[0];
            clipRect[1] += Game.subRect[1];
            clipRect[2] = Game.subRect[2];
            clipRect[3] = Game.subRect[3];
        }
        int i;
        clipRect[0]++;
        clipRect[1]++;
        clipRect[2] -= 2;
        clipRect[3] -= 2;
        for (i = 0; i < 4; i++) {
            // setClipRect moves the origin to the box corner, which is the origin render's clip
            // values refer to; resetClipArea restores the full screen afterwards.
            g.setClipRect(clipRect);
            pool[i].render(g, i);
            g.resetClipArea();
        }
    }

    /**
     * The color comes from the palette chosen by the object's flags, indexed by the itemData byte
     * for the unit's subtype. Category 9 is lowered by 26 before spawn scales the height by 16.
     */
    public static final void renderActor(Unit unit, boolean anim) {
        int unitIdx = unit.getIndex();
        int color = MapRenderer.getPalette(MapRenderer.objectFlags[unitIdx] & 0xFF, 0, 0)[palette[unit.kind.subtype] & 0xFF];
        int dz = 0;
        if (unit.kind.category == 9) {
            dz -= 26;
        }
        // sprite kinds 4, 8 and 15 use the alternate effect
        if (anim && (0x8110 & 1 << unit.kind.subtype) != 0) {
            spawn(4, color, MapRenderer.objectData[MapRenderer.objectX + unitIdx],
                    MapRenderer.objectData[MapRenderer.objectY + unitIdx],
                    MapRenderer.objectData[MapRenderer.objectZ + unitIdx] + dz);
            return;
        }
        spawn(1, color, MapRenderer.objectData[MapRenderer.objectX + unitIdx],
                MapRenderer.objectData[MapRenderer.objectY + unitIdx],
                MapRenderer.objectData[MapRenderer.objectZ + unitIdx] + dz);
    }

    /**
     * Uses the given type and color with no height adjustment.
     */
    public static final void spawnAt(int type, int color, int unitIdx) {
        spawn(type, color, MapRenderer.objectData[MapRenderer.objectX + unitIdx],
                MapRenderer.objectData[MapRenderer.objectY + unitIdx],
                MapRenderer.objectData[MapRenderer.objectZ + unitIdx]);
    }

    /**
     * A new burst takes the next list in turn and drops its old particles. circleCount counts
     * circles and spriteCount counts sprites, with circles taken first. The burst stops early once
     * the free list is empty. Unlisted types keep 15 circles and no sprites.
     */
    public static final void spawn(int type, int color, int x, int y, int z) {
        // Default box, velocity ranges and gravity; each case below overrides some of them.
        int minX = -64;
        int maxX = 64;
        int minY = -64;
        int maxY = 64;
        int minVelX = -128;
        int maxVelX = 128;
        int minVelY = -32;
        int maxVelY = 32;
        int gravity = -196;
        int circleCount = 15;
        int spriteCount = 0;
        // index stays -1 only where spriteCount is 0, so sprites[-1] is never read.
        int index = -1;
        switch (type) {
            // Type 0 keeps 15 motionless circles and adds 5 motionless sprites.
            case 0:
                minVelX = 0;
                maxVelX = 0;
                minVelY = 0;
                maxVelY = 0;
                gravity = 0;
                index = 0;
                spriteCount = 5;
                break;
            case 1:
                minX = -16;
                maxX = 16;
                minY = -16;
                maxY = 16;
                minVelY = 96;
                maxVelY = 110;
                break;
            case 2:
                minX = -16;
                maxX = 16;
                minY = -16;
                maxY = 16;
                minVelX = -32;
                maxVelX = 32;
                minVelY = 64;
                maxVelY = 78;
                spriteCount = 5;
                index = 0;
                break;
            case 3:
                minX = -16;
                maxX = 16;
                minY = -16;
                maxY = 16;
                minVelX = -32;
                maxVelX = 32;
                minVelY = 118;
                maxVelY = 128;
                spriteCount = 5;
                index = 1;
                break;
            case 4:
                minX = -16;
                maxX = 16;
                minY = -16;
                maxY = 16;
                minVelX = -32;
                maxVelX = 32;
                minVelY = 64;
                maxVelY = 78;
                spriteCount = 5;
                index = 2;
                break;
            case 5:
                minX = -8;
                maxX = 8;
                minY = -8;
                maxY = 8;
                circleCount = 8;
                minVelX = -128;
                maxVelX = 128;
                minVelY = -128;
                maxVelY = 128;
                break;
            case 6:
                minX = -32;
                maxX = 32;
                minY = -64;
                maxY = -40;
                spriteCount = 0;
                minVelX = 0;
                maxVelX = 0;
                minVelY = 0;
                // The maximum is below the minimum, so vertical speeds run from 0 downwards.
                maxVelY = -128;
                break;
            case 7:
                minX = -8;
                maxX = 8;
                minY = -8;
                maxY = 8;
                minVelX = -128;
                maxVelX = 128;
                minVelY = -128;
                maxVelY = 128;
                break;
            default:
                break;
        }
        // A fifth burst reuses the first burst's list and drops whatever is left of it.
        int list = nextSlot;
        nextSlot = (nextSlot + 1) % 4;
        Effects e = pool[list];
        releaseSlot(list);
        e.color = color;
        e.gravity = gravity;
        e.spriteIndex = (byte) index;
        e.startTick = App.elapsedTime;
        e.position[0] = (short) (x << 4);
        e.position[1] = (short) (y << 4);
        e.position[2] = (short) (z << 4);

        // Up to 20 particles per burst share 59 slots, so overlapping bursts can be cut short.
        while (spriteCount > 0 || circleCount > 0) {
            int particle;
            if ((particle = takeSlot(63)) == 0xFF) {
                return;
            }
            int flags = 0;
            if (circleCount > 0) {
                // Parses as (4 + (3·b >> 8)) & 7: for b in 0..255 the size is 4 to 6 and bit 3
                // stays clear, marking a circle.
                flags = 4 + (3 * App.nextByte() >> 8) & 7;
                circleCount--;
            } else if (spriteCount > 0) {
                // Bit 3 marks a sprite, and the low bits select its sheet row.
                flags = App.nextByte() % 4 | 8;
                spriteCount--;
            }
            // min + span·b >> 8 stays in [min, max) for b in 0..255: with 96..110 and b 128 the
            // result is 103.
            offsetX[particle] = (byte) (minX + ((maxX - minX) * App.nextByte() >> 8));
            offsetY[particle] = (byte) (minY + ((maxY - minY) * App.nextByte() >> 8));
            velocityX[particle] = (short) (minVelX + ((maxVelX - minVelX) * App.nextByte() >> 8));
            velocityY[particle] = (short) (minVelY + ((maxVelY - minVelY) * App.nextByte() >> 8));
            // Clears then writes this slot's nibble and keeps its neighbour's.
            flagNibbles[particle >> 1] &= ~(15 << ((particle & 1) << 2));
            flagNibbles[particle >> 1] |= flags << ((particle & 1) << 2);
            // Pushed at the list head, so the newest particle is rendered first.
            linkSlot(list, particle);
        }
    }
}
