/*
 * Draws the heads-up overlay in separate passes that render() picks from the bits of dirtyFlags:
 * 0x1 draws the frame and alerts, 0x2 the top status strip, 0x8 the toast, 0x4 the side panels and
 * bottom bar, and 0x10 the tip and message lines. Messages wait in a five-slot queue of reusable
 * Packet buffers. pushEntry, or acquireEntry followed by commitEntry, fills the queue, and
 * drawStack shows the head and drops it once its time is up. All state is static and shared, and
 * times come from App.elapsedTime. initStack must run before anything is queued, because the slots
 * are null until then.
 */
import javax.microedition.lcdui.Image;

// Heads-up overlay: scrolling message stack, selection progress bar, target
// status panel, alert arrows/edges and the toast line.
public final class HudOverlay {
    public static int  enabled     = 1;

    public static int  dirtyFlags  = 0;

    // Artwork; null until loaded.
    public static Image frameImage;
    public static Image iconSheet;
    public static Image alertIcon;
    public static Image edgeImage;
    public static Image barImage;
    public static Image costImage;
    public static Image cornerImage;
    public static Image slotImage;
    public static Image iconImage;
    public static Image panelImage;
    public static Image overlayImage;

    /**
     * Five reusable buffers, allocated once by initStack and never replaced. Index 0 is the entry
     * on screen, and entries move down by copying their contents, not the buffers.
     */
    private static Packet[] stack = new Packet[5];
    /**
     * Flag bits for each slot. 0x1 empties the queue on push, 0x2 word-wraps the text, draws it as
     * a box and resets the selection when it is dropped, and 0x4 picks the blue box fill.
     */
    public static int[] stackFlags = new int[5];
    public static int stackSize;
    /**
     * Time at which the current head's display period began. It is compared against pauseMs.
     */
    public static int lastTime;
    /**
     * How long the head stays visible; updateTimeout computes it from the head's length.
     */
    private static int pauseMs;

    public static int messageTextId = -1;
    public static int messageExpireTime = 0;
    public static int tipTextId = -1;
    public static int tipExpireTime = 0;
    private static Packet toastText = null;
    private static int toastUntil = 0;

    public static int  alertEndTime;
    public static int  alertLevel;
    public static int  alertKind;

    public static Unit lastTarget;
    /**
     * barFrom, barTarget and barStartTime animate the progress bar from the old value to the new
     * one over 250 ms.
     */
    private static int barFrom;
    private static int barTarget;
    private static int barStartTime;

    public static int tickCount;
    public static int tickMark;
    public static int renderTime;
    public static boolean rightAligned = false;

    public static final boolean initStack() {
        // Must run before any push or acquire, since pushEntry writes straight into these buffers.
        for (int i = 0; i < stack.length; i++) {
            stack[i] = new Packet(64);
        }
        stackSize = 0;
        return true;
    }

    /**
     * Callers make sure stackSize is above zero; pushEntry and acquireEntry call this only when
     * the queue holds 5 entries. Each entry is copied one slot down, and the freed last slot is
     * emptied.
     */
    private static final void popEntry() {
        if ((stackFlags[0] & 0x2) != 0) {
            Game.resetSelection();
        }
        for (int i = 0; i < stackSize - 1; i++) {
            stack[i].setLength(0);
            stack[i].appendPacket(stack[i + 1]);
            stackFlags[i] = stackFlags[i + 1];
        }
        stackSize--;
        stack[stackSize].setLength(0);
        stackFlags[stackSize] = 0;
        // The new head gets its own fresh display period, measured from now.
        if (stackSize > 0)
            updateTimeout();
    }

    private static final void updateTimeout() {
        lastTime = App.elapsedTime;
        int len;
        // Text that fits the bar gets a fixed 700 ms. Longer text gets 50 ms per character, so 40
        // characters give 2000 ms. A boxed (0x2) head is capped at 1500 ms.
        if ((len = stack[0].length) <= Game.barTextWidth)
            pauseMs = 700;
        else {
            pauseMs = len * 50;
            if ((stackFlags[0] & 0x2) != 0 && pauseMs > 1500)
                pauseMs = 1500;
        }
    }

    public static final void pushText(short id) {
        pushTextFull((short) 0x1, id, 0);
    }

    public static final void pushTextWithKind(short kind, short id) {
        pushTextFull(kind, id, 0);
    }

    public static final void pushTextWithFlags(short id, int flags) {
        pushTextFull((short) 0x1, id, flags);
    }

    public static final void pushTextFull(short kind, short id, int flags) {
        // A pooled packet is enough here, because pushEntry copies its content into a queue slot
        // before the packet is released.
        Packet p = Packet.obtain();
        Packet.appendEntry(kind, id, p);
        pushEntry(p, flags);
        p.release();
    }

    public static final void pushEntry(Packet p, int flags) {
        if (p == null)
            return;

        // Flag 0x1 drops every earlier entry just by resetting the count. Old buffer contents are
        // overwritten later, not cleared now.
        if ((flags & 0x1) != 0)
            stackSize = 0;

        // A message equal to the newest queued entry is ignored, so repeated pushes do not stack
        // up.
        if (stackSize > 0 && p.equals(stack[stackSize - 1]))
            return;

        // When the queue is full, the oldest entry is dropped to make room, even if it is still on
        // screen.
        if (stackSize == 5)
            popEntry();

        stack[stackSize].setLength(0);
        stack[stackSize].appendPacket(p);

        // The wrap width is in characters at about 7 px each. With hudRect[2] = 176 it is
        // (176-7)/7 = 24.
        if ((flags & 0x2) != 0)
            stack[stackSize].wrap((Game.hudRect[2] - 7) / 7);
        else
            stack[stackSize].joinLines();

        stackFlags[stackSize] = flags;
        stackSize++;

        // Only an entry that becomes the head starts a timer; later entries wait until popEntry
        // promotes them. A clearing push (0x1) gets twice the time.
        if (stackSize == 1) {
            updateTimeout();
            if ((flags & 0x1) != 0)
                pauseMs *= 2;
        }
    }

    public static final Packet acquireDefaultEntry() {
        return acquireEntry(0);
    }

    /**
     * Returns the next free slot for the caller to fill in place. The count is not raised here, so
     * commitEntry must follow, or the slot is reused by the next push.
     */
    public static final Packet acquireEntry(int flags) {
        if ((flags & 0x1) != 0)
            stackSize = 0;

        if (stackSize == 5)
            popEntry();

        stack[stackSize].setLength(0);
        stackFlags[stackSize] = flags;
        return stack[stackSize];
    }

    public static final void commitEntry() {
        // Unlike pushEntry, this always joins lines and never wraps, whatever flags were stored.
        stack[stackSize].joinLines();
        stackSize++;
        if (stackSize == 1)
            updateTimeout();
    }

    private static final void drawPanel(Canvas g) {
        int[] s = Game.screenRect;
        int[] h = Game.hudRect;
        // Side panels fill the space beside the HUD rectangle, for example (240-176)/2 = 32 px
        // each. Height leaves room for the 25 px top strip and the 25 px bottom bar.
        int side = (s[2] - h[2]) / 2;
        int height = s[3] - 50;

        if (side < 1)
            return;

        g.drawImageTiled(panelImage, s[0], 25, side, height);
        g.drawFrame(0xFF9A9987, 0xFF1D1E0C, s[0], 25, side, height);

        g.drawImageTiled(panelImage, h[0] + h[2], 25, side, height);
        g.drawFrame(0xFF9A9987, 0xFF1D1E0C, h[0] + h[2], 25, side, height);

        // Black bands above and below the HUD rectangle, each half of the height the HUD does not
        // use.
        g.fillRectBlack(s[0] + side, 25, h[2], (height - h[3]) / 2);
        g.fillRectBlack(s[0] + side, h[1] + h[3], h[2], (height - h[3]) / 2);
    }

    public static final boolean isOverdue() {
        // True only for a boxed (0x2) head whose display time has run out, before drawStack drops
        // it 100 ms later.
        return stackSize > 0
            && App.elapsedTime - lastTime > pauseMs
            && (stackFlags[0] & 0x2) != 0;
    }

    private static final void drawStack(Canvas g) {
        Packet scratch = Packet.obtain();
        int iconOff = 2;
        Unit target = GameState.currentTarget;
        int animStep = 0;
        int icon = -1;
        boolean hideText = false;
        boolean asBox = false;
        boolean highlight = false;

        // Clear the status strip before drawing.
        g.drawImageTiled(panelImage, -Game.screenRect[0], 0, Game.barRect[2], 25);
        g.drawFrame(0xFF9A9987, 0xFF1D1E0C, -Game.screenRect[0], 0, Game.barRect[2], 25);

        // State 13 draws the strip without the target's progress bar.
        if (Game.state != 13)
            drawProgressBar(g);

        // The head is dropped 100 ms after its time runs out. In between, the check below hides
        // its text, which leaves a short blank gap between messages.
        if (stackSize > 0 && App.elapsedTime - lastTime > pauseMs + 100)
            popEntry();

        if (stackSize > 0) {
            scratch.setLength(0);
            scratch.appendPacket(stack[0]);
            asBox = (stackFlags[0] & 0x2) != 0;
            highlight = (stackFlags[0] & 0x4) != 0;

            if (App.elapsedTime - lastTime > pauseMs) {
                hideText = true;
            } else {
                // Scrolling example: 10 characters too long and 1000 ms elapsed give step
                // (1000-750)/50 = 5. At 2000 ms the step would be 25, so it is clamped to 10.
                int over = scratch.length - Game.barTextWidth;
                int elapsed;
                // Text longer than barTextWidth scrolls one character per 50 ms after a 750 ms
                // hold, and stops once the tail is visible.
                if (over > 0 && (elapsed = App.elapsedTime - lastTime) > 750 && (animStep = (elapsed - 750) / 50) > over)
                    animStep = over;
            }
        } else if (Game.state != 1 && target != null && target.kind.category != 0 && (target.kind.category != 12 || (target.flags & 0x40000) != 0)) {
            scratch.setLength(0);
            int slot, model;
            // slot is the target's map index from the low 16 flag bits, minus one. model is the
            // low byte of that map cell.
            model = MapRenderer.objectFlags[slot = (target.flags & 0xFFFF) - 1] & 0xFF;

            byte category;
            category = target.kind.category;

            // When the sprite's name index equals the kind's default name, the kind's alternative
            // name (with bit 0x800) is shown instead, unless that alternative is 0x5D.
            if ((target.spriteIndex & 0x3FF) == target.kind.nameId && target.kind.altNameId != 0x5D)
                Packet.appendText(0x800 | target.kind.altNameId, scratch);
            else
                Packet.appendText(target.spriteIndex, scratch);

            scratch.joinLines();

            // The category, and for some categories the map cell or the kind's traits, choose a
            // row of iconSheet (each 18 px tall) or turn on box drawing.
            if (category == 0x3)
                icon = 2;
            else if (category == 0x2) {
                // Category 2 picks its text with the opposite rule: the sprite's own name when it
                // differs from the default, otherwise the alternative name, with no 0x5D
                // exception.
                scratch.setLength(0);
                if ((target.spriteIndex & 0x3FF) != target.kind.nameId)
                    Packet.appendText(target.spriteIndex, scratch);
                else
                    Packet.appendText(0x800 | target.kind.altNameId, scratch);

                if (category == 0x2 && (target.state.flags & 0x800) != 0)
                    icon = 2;
                else
                    icon = 1;

                scratch.joinLines();
            } else if (category == 0x6)
                icon = 0;
            else if (category == 0x5) {
                icon = 3;
                if (category == 0x5 && (target.kind.traits & 0x2) != 0)
                    asBox = true;
            } else if (category == 0xC) {
                asBox = true;
            } else if (category == 0x7 && target.kind.subtype == 0x1)
                asBox = true;
            else if (category == 0x7) {
                byte subtype;
                if ((subtype = target.kind.subtype) == 0x3)
                    icon = 1;
                else if (model == 0x99 && ((MapRenderer.objectFlags[slot] & 0xFF00) >> 8) == 0)
                    icon = 3;
                else if (target.kind.traits == 1)
                    icon = 3;
                else if (target.kind.traits == 2) {
                    int variant = 0;
                    // Model 158 expects high byte 1; every other model expects 0.
                    if ((MapRenderer.objectFlags[slot] & 0xFF) == 158)
                        variant = 1;
                    if (((MapRenderer.objectFlags[slot] & 0xFF00) >> 8) == variant)
                        icon = 3;
                }
            } else if (category == 0xE) {
                if (model == 62)
                    asBox = true;
                else if (model == 63)
                    icon = 3;
                else if (model == 61)
                    icon = 1;
                else if (target.kind.subtype == 4)
                    icon = 0;
            } else if (category == 10) {
                if (target.kind.subtype == 10)
                    icon = 0;
                else
                    icon = 1;
            }
        } else if (target != null && target.kind.category == 12) {
            // Category 12 targets that did not qualify above show only icon 3, and only when their
            // map cell is model 0x99 with a zero high byte.
            int slot = (target.flags & 0xFFFF) - 1;
            if ((MapRenderer.objectFlags[slot] & 0xFF) == 0x99 && ((MapRenderer.objectFlags[slot] & 0xFF00) >> 8) == 0)
                icon = 3;
            else
                hideText = true;
        } else {
            hideText = true;
        }

        if (!hideText) {
            if (asBox && scratch.length > 0)
                drawTextBox(g, scratch, highlight ? 0xFF000077 : 0xFF000000);
            else {
                if (icon != -1) {
                    // The icon takes 20 px, so the text starts 2 px from the strip's left edge
                    // without an icon and 22 px with one.
                    g.drawImageRegionFlip(iconSheet, 0, icon * 18, 18, 18, iconOff - Game.screenRect[0], Game.screenRect[1] + 3, 20, 0);
                    iconOff += 20;
                }
                int visible = scratch.length;
                // When the text would overflow the bar, the visible count is cut to the space left
                // at 7 px per character, minus one. With a 240 px bar and a 40-character name
                // after an icon, that gives (240-22)/7-1 = 30.
                if (iconOff + 9 * (visible + 1) > Game.barRect[2])
                    visible = (Game.barRect[2] - iconOff) / 7 - 1;
                g.drawTextWrapped(scratch, iconOff - Game.screenRect[0], 7, 0, animStep, visible);
            }
        }

        scratch.release();
    }

    private static final void drawTextBox(Canvas g, Packet text, int fill) {
        int boxX = 0, boxW;
        // The box is as wide as the text plus 8 px padding, but never wider than the bar.
        if ((boxW = text.pixelWidth() + 8) > Game.barRect[2])
            boxW = Game.barRect[2];

        int y = -Game.screenRect[1] + 50, baseX = -Game.screenRect[0] + Game.barRect[2] / 2, rows;

        // Each '|' in the text starts a new 12 px row. The height is 12 per row plus 3.
        rows = text.lineCount();
        g.setColor(fill);
        g.fillRect(baseX - boxW / 2, y, boxW - 1, 12 * rows + 3);
        g.setColor(0xFFAAAAAA);
        g.drawRect(baseX - boxW / 2, y, boxW - 1, 12 * rows + 3);
        y += 3;

        int idx = 0, next;
        Packet row = Packet.obtain();

        // Draws each segment before a '|' as its own row; the loop ends when no separator is left,
        // and the tail after the last one is drawn below.
        while ((next = text.indexOf('|', idx)) >= 0) {
            row.setLength(0);
            text.copyRange(row, idx, next);
            g.drawTextWrapped(row, baseX, y, 0x11, 0, next - idx);
            y += 12;
            idx = next + 1;
        }

        row.setLength(0);
        text.copyTail(row, idx);
        g.drawTextWrapped(row, baseX, y, 0x11, 0, text.length - idx);
        row.release();
    }

    public static final void drawMessages(Canvas g) {
        int anchorX = Game.centerX;
        int anchor = 1;
        int space = iconImage.getWidth();
        int[] mr = Game.screenRect;
        int[] sub = Game.subRect;
        int[] hr = Game.hudRect;

        // Blanks the bands above and below the sub-rectangle, so old tip and message text is
        // removed before redrawing.
        g.fillRectBlack(0, 0, mr[2], sub[1] + hr[1]);
        g.fillRectBlack(0, sub[1] + sub[3] + hr[1], mr[2], Game.screenRect[3] - (hr[1] + sub[1] + sub[3]));

        int wrapWidth;
        if (rightAligned) {
            // Right-aligned mode leaves 5 px more for the icon column drawn beside the message.
            wrapWidth = Game.textWidth - 5;
        } else {
            wrapWidth = Game.textWidth;
        }

        Packet buf = Packet.obtain();

        if (tipTextId != -1 && tipExpireTime > App.elapsedTime) {
            buf.setLength(0);
            Packet.appendText(tipTextId, buf);
            buf.wrapLines(wrapWidth, 0x1, '\n');
            g.drawTextLine(buf, anchorX, 1, anchor);
        }

        if (messageTextId != -1 && messageExpireTime > App.elapsedTime) {
            int y = hr[1] + sub[1] + sub[3], secondLength;
            // Centres the two 12 px lines (24 px) in the space under the sub-rectangle.
            y += (Game.screenRect[3] - y - 0x18) >> 1;

            buf.setLength(0);
            Packet.appendText(messageTextId, buf);
            buf.wrapLines(wrapWidth, 0x2, '\n');
            int split;
            // No newline after wrapping means a single line; otherwise the text is drawn as two
            // lines split at the first newline.
            if ((split = buf.indexOf('\n', 0)) == -1) {
                if (rightAligned) {
                    // In right-aligned mode the icon sits at the left edge and the text is drawn
                    // with anchor 4, starting 10 px past the icon's width.
                    anchorX = space + 5;
                    anchor = 4;
                    g.drawImageRegionAt(iconImage, 0, 0, 25, 25, anchorX - space, y);
                    anchorX += 5;
                }
                g.drawTextLine(buf, anchorX, y, anchor);
            } else {
                if (rightAligned) {
                    anchorX = space + 5;
                    anchor = 4;
                    // secondLength records the second line's length. Both branches draw the same
                    // icon.
                    if (split > (secondLength = buf.length - split))
                        g.drawImageRegionAt(iconImage, 0, 0, 25, 25, anchorX - space, y);
                    else
                        g.drawImageRegionAt(iconImage, 0, 0, 25, 25, anchorX - space, y);
                    anchorX += 5;
                }
                g.drawTextWrapped(buf, anchorX, y, anchor, 0, split);
                y += 12;
                // Length 9999 draws the rest of the buffer after the newline.
                g.drawTextWrapped(buf, anchorX, y, anchor, split + 1, 9999);
            }
        }

        buf.release();
        drawToast(g);
    }

    private static final void drawAlerts(Canvas g) {
        if (Game.zoomLevel >= 8 && Rasterizer.fogRange < -1) {
            // Scales the overlay by Rasterizer.fogRange in 8.8 fixed point and lifts it up by that
            // fraction of its height.
            int scale = ((0x400 + (Rasterizer.fogRange >> 4)) << 8) / 0x400;
            // Example: fogRange -1024 gives (1024-64)*256/1024 = 240, so the overlay is moved up
            // by 240/256 of its height.
            int oy = -((scale * overlayImage.getHeight()) >> 8);
            int ox = 0;

            g.setClipRect(Game.hudRect);
            g.drawImageRegion(overlayImage, ox, oy, 0, 0);
            // A second copy is drawn at the HUD's right edge with different anchor and transform
            // arguments, clipped to the HUD.
            g.drawImageRegion(overlayImage, ox + Game.hudRect[2], oy, 0x18, 0x2);
            g.resetClip();
        }

        if (Game.state != 13)
            GameState.drawStatusPanel(g);

        if (App.elapsedTime < alertEndTime && alertLevel > 0 && BattleController.totalDamage > 0) {
            // Mask 0xC1 selects alert kinds 0, 6 and 7. Kind 0 draws icon row 24 at the right,
            // kind 6 row 12 at the left, and kind 7 row 0 in the centre, all 50 px above the
            // screen bottom.
            if (((1 << alertKind) & 0xC1) != 0) {
                int y = Game.screenRect[3] - 25 - 25, x, iy = 0;

                if (alertKind == 0) {
                    x = Game.screenRect[2] - 20;
                    iy = 24;
                } else if (alertKind == 6) {
                    x = 20;
                    iy = 12;
                } else {
                    x = Game.screenRect[2] >> 1;
                }

                g.drawImageRegionFlip(alertIcon, 0, iy, 12, 12, x, y, 3, 0);
            }
        } else if (alertEndTime != 0)
            alertEndTime = 0;

        drawEdges(g);
    }

    public static final void drawEdges(Canvas g) {
        // Edges still draw at alertLevel 0, while the icon above needs a level above zero.
        if (App.elapsedTime >= alertEndTime || alertLevel < 0 || BattleController.totalDamage <= 0)
            return;

        int dirs = 0;
        // Bit 1 is the top edge, 2 the right, 4 the left and 8 the bottom. Kind 3 sets all four,
        // kinds 2 and 4 combine the top with the right or left, and an unknown kind draws nothing.
        switch (alertKind) {
        case 0:
        case 6:
        case 7:
            dirs = 8;
            break;
        case 1:
            dirs = 2;
            break;
        case 2:
            dirs = 3;
            break;
        case 3:
            dirs = 15;
            break;
        case 4:
            dirs = 5;
            break;
        case 5:
            dirs = 4;
            break;
        }

        int width = edgeImage.getWidth(), h, transform;
        int[] r = Game.hudRect;

        if ((dirs & 1) != 0) {
            h = width;
            transform = 5;
            g.drawImageSection(edgeImage, r[0], r[1], r[2], h, transform);
        }

        if ((dirs & 2) != 0) {
            int x = r[0] + (r[2] - width);
            g.drawImageSection(edgeImage, x, r[1], width, r[3], 2);
        }

        if ((dirs & 4) != 0) {
            h = r[3];
            transform = 0;
            g.drawImageSection(edgeImage, r[0], r[1], width, h, transform);
        }

        if ((dirs & 8) != 0) {
            h = width;
            transform = 6;
            g.drawImageSection(edgeImage, r[0], r[1] + (r[3] - width), r[2], h, transform);
        }
    }

    private static final void drawBottomBar(Canvas g) {
        Packet buf = Packet.obtain();
        int mid = Game.centerX;
        int y = Game.barRect[3] - 25;
        g.drawImageTiled(panelImage, -Game.screenRect[0], y, Game.barRect[2], 25);

        int col;
        // The bottom bar has a 25 px centre cell from mid-12 to mid+13. Each side is split again
        // at its halfway point, and the counts sit centred in the quarter columns.
        col = (mid - 12) / 4 + 1;
        g.drawImageRegionFlip(barImage, 0, 0, 30, 14, col, y + 1, 17, 0);
        buf.setLength(0);
        buf.appendNumber(GameState.slotCounts.get(2));
        g.drawTextLine(buf, col - 2, y + 25 + 2, 33);

        col = (mid - 12) / 4 * 3 + 1;
        g.drawImageRegionFlip(barImage, 0, 16, 30, 14, col, y + 1, 17, 0);
        buf.setLength(0);
        buf.appendNumber(GameState.slotCounts.get(0));
        g.drawTextLine(buf, col - 2, y + 25 + 2, 33);

        // The centre icon row shows slot 0 as a share of slot 1 in fifths. For example, 3 of 10
        // gives 5 - 15/10 = 4, so row 4 at 25 px per row.
        int tool = 5 - GameState.slotCounts.get(0) * 5 / GameState.slotCounts.get(1);
        g.drawImageRegionFlip(iconImage, 0, tool * 25, 25, 25, mid, y, 17, 0);

        col = mid + 12 + (mid - 12) / 4 + 1;
        int cost = 0;
        // Target 3 uses a fixed cost icon at row 126, and target 16 shows none. Any other target
        // reads its cost icon row from field 4 of its 9-entry unitStats record.
        if (GameState.slotCounts.target == 3)
            g.drawImageRegionFlip(costImage, 0, 126, 30, 14, col, y + 1, 17, 0);
        else if (GameState.slotCounts.target != 16) {
            cost = BattleController.unitStats[GameState.slotCounts.target * 9 + 4];
            g.drawImageRegionFlip(costImage, 0, 14 * cost, 30, 14, col, y + 1, 17, 0);
        }

        buf.setLength(0);
        // A zero cost shows "--". Cost 8 with under 50 ammo shows "..." raised 4 px. Target 14
        // shows its value as a percent.
        if (cost == 0)
            buf.appendString("--");
        else if (cost == 8 && GameState.ammoCounts[cost] < 50) {
            buf.appendString("...");
            y -= 4;
        } else {
            buf.appendNumber(GameState.ammoCounts[cost]);
            if (GameState.slotCounts.target == 14)
                buf.appendChar('%');
        }

        g.drawTextLine(buf, col - 2, y + 25 + 2, 33);
        // Restores y, which the ammo text may have shifted, before drawing separators.
        y = Game.barRect[3] - 25;

        // Light lines are drawn first and dark lines one pixel beside them, which gives the
        // separators a bevelled look.
        g.setColor(0xFF9A9987);
        g.drawLine(Game.screenRect[0], y, Game.screenRect[2], y);
        g.drawLine(Game.screenRect[0], y, Game.screenRect[0], y + 25);
        g.drawLine(mid - 12, y, mid - 12, y + 25);
        g.drawLine(mid + 13, y, mid + 13, y + 25);

        col = (mid - 12) / 2 + 1;
        g.drawLine(col, y, col, y + 25);
        col = mid + 12 + ((mid - 12) / 2 + 1);

        // The right section is split at y+12 into an upper and a lower half, holding the icons for
        // items 20 and 19 when any are owned.
        if (GameState.itemCounts[20] > 0)
            g.drawImageRegionFlip(barImage, 0, 30, 30, 15, col + (Game.screenRect[2] - col) / 2, y, 17, 0);
        if (GameState.itemCounts[19] > 0)
            g.drawImageRegionFlip(barImage, 0, 45, 30, 15, col + (Game.screenRect[2] - col) / 2, y + 12 + 1, 17, 0);

        g.drawLine(col, y, col, y + 25);
        g.drawLine(col, y + 12, Game.screenRect[2], y + 12);
        g.setColor(0xFF1D1E0C);
        g.drawLine(col, y + 12 + 1, Game.screenRect[2], y + 12 + 1);

        g.drawLine(Game.screenRect[0], y + 25, Game.screenRect[2], y + 25);
        g.drawLine(Game.screenRect[2] - 1, y, Game.screenRect[2] - 1, y + 25);

        g.drawLine(mid - 13, y, mid - 13, y + 25);
        g.drawLine(mid + 12, y, mid + 12, y + 25);

        col = (mid - 12) / 2;
        g.drawLine(col, y, col, y + 25);
        col = mid + 12 + (mid - 12) / 2;
        g.drawLine(col, y, col, y + 25);
        buf.release();
    }

    public static final void render(Canvas g) {
        renderTime = App.elapsedMillis();

        // Each pass clears its own bit before drawing, so it runs once per request. Flags set
        // while drawing wait for the next call.
        if ((dirtyFlags & 0x1) != 0) {
            dirtyFlags &= ~0x1;

            if (Game.frameVisible) {
                int[] r = Game.hudRect;
                int w = frameImage.getWidth();
                int h = frameImage.getHeight();
                // Four copies of the frame are mirrored around the centre and overlap by 1 px, so
                // the frame is 2w-1 wide. With a 176 px HUD and w = 60, ox is 28 px in and the
                // right margin is 176-28-119 = 29 px, which is filled black.
                int ox = r[0] + (r[2] - 2 * w) / 2;
                int oy = r[1] + (r[3] - 2 * h) / 2;

                g.drawImageRegionFlip(frameImage, 0, 0, w, h, ox, oy, 0, 0);
                g.drawImageRegionFlip(frameImage, 0, 0, w, h, ox + (w - 1), oy, 0, 2);
                g.drawImageRegionFlip(frameImage, 0, 0, w, h, ox + (w - 1), oy + (h - 1), 0, 3);
                g.drawImageRegionFlip(frameImage, 0, 0, w, h, ox, oy + (h - 1), 0, 6);

                g.setColor(0x0);
                int left = ox - r[0];
                int right = r[0] + r[2] - (ox + (2 * w - 1));
                int top = oy - r[1];
                int bottom = r[1] + r[3] - (oy + (2 * h - 1));
                g.fillRect(r[0], r[1], left, r[3]);
                g.fillRect(ox + (2 * w - 1), r[1], right, r[3]);
                g.fillRect(r[0] + left, r[1], r[2] - (left + right), top);
                g.fillRect(r[0] + left, oy + (2 * h - 1), r[2] - (left + right), bottom);
            }

            drawAlerts(g);
        }

        if ((dirtyFlags & 0x2) != 0) {
            dirtyFlags &= ~0x2;
            // Game.refresh runs before the strip is redrawn.
            Game.refresh();
            drawStack(g);
        }

        if ((dirtyFlags & 0x8) != 0) {
            dirtyFlags &= ~0x8;
            drawToast(g);
        }

        if ((dirtyFlags & 0x4) != 0) {
            dirtyFlags &= ~0x4;
            drawPanel(g);
            drawBottomBar(g);
        }

        // An expired tip or message is cleared here. In state 18 this also sets 0x10, so the check
        // below wipes it in this same call.
        if (tipTextId != -1 && tipExpireTime < App.elapsedTime) {
            tipTextId = -1;
            if (Game.state == 18)
                dirtyFlags |= 0x10;
        }

        if (messageTextId != -1 && messageExpireTime < App.elapsedTime) {
            messageTextId = -1;
            if (Game.state == 18)
                dirtyFlags |= 0x10;
        }

        if ((dirtyFlags & 0x10) != 0) {
            dirtyFlags &= ~0x10;
            drawMessages(g);
        }

        // renderTime ends up as the time the whole pass took, in milliseconds.
        renderTime = App.elapsedMillis() - renderTime;
    }

    private static final void drawProgressBar(Canvas g) {
        Unit u = GameState.currentTarget;
        int cur, end, width;

        // Without a target, or with one that has no state, the bar is hidden, and the selection is
        // reset once if a target was being tracked.
        if ((u = GameState.currentTarget) == null || u.state == null) {
            if (lastTarget != null) {
                Game.resetSelection();
            }
            lastTarget = null;
            return;
        }

        // Category 3 targets, and category 2 targets without flag 0x20000, get no bar.
        if (u.kind.category == 3 || (u.kind.category == 2 && (u.flags & 0x20000) == 0))
            return;

        end = u.state.stats.get(1);
        cur = u.state.stats.get(0);

        // A new target snaps to its current value; barStartTime 0 makes the time check below skip
        // the animation. A changed value animates from the previous target value.
        if (u != lastTarget) {
            if (lastTarget != null)
                Game.resetSelection();
            lastTarget = u;
            barFrom = barTarget = cur;
            barStartTime = 0;
        } else if (cur != barTarget) {
            barFrom = barTarget;
            barTarget = cur;
            barStartTime = App.elapsedTime;
        }

        if (barFrom > end)
            barFrom = end;

        if (App.elapsedTime - barStartTime > 250)
            barFrom = cur;
        else
            cur = barFrom - (barFrom - barTarget) * (App.elapsedTime - barStartTime) / 250;

        width = 25;
        // Segment count rounds up in 8.8 fixed point: about end*0.06 for subtype 13 (end 100 gives
        // 6) and end/4 for small maxima (100 gives 25, 200 gives 50). Otherwise it stays 25.
        if (u.kind.subtype == 13)
            width = ((3072 * ((end << 16) / 51200)) >> 8) + 255 >> 8;
        else if (end <= 200 && u.kind.subtype != 11)
            width = ((12800 * ((end << 16) / 51200)) >> 8) + 255 >> 8;

        // Filled segments round up: cur 50 of 100 over 25 segments gives 12.5, shown as 13. Any
        // positive value shows at least one segment.
        int frac = (width << 8) * ((cur << 16) / (end << 8)) >> 8;
        int filled = frac + 255 >> 8;
        if (filled == 0 && cur > 0)
            filled = 1;

        // Segment size is the screen width divided by 64, rounded up to an even number. A 240 px
        // screen gives 3, raised to 4, so 25 segments make a 102 px bar.
        int seg = 2 * (Game.screenRect[2] << 8) / 128 >> 8;
        if ((seg & 1) != 0)
            seg++;

        int barW = 2 + seg * width;
        int x = Game.centerX - (barW >> 1);
        int y = 6;

        if (u.kind.subtype == 14)
            y = 0;

        g.setColor(0xFF000000);
        g.fillRect(x, Game.hudRect[1] + y, barW, seg * 2 + 1);
        g.setColor(0xFFAAAAAA);
        g.drawRect(x, Game.hudRect[1] + y, barW, seg * 2 + 1);

        // Red when a third or less is filled, green when a third or less is empty, orange in
        // between.
        if (filled <= width / 3)
            g.setColor(0xFFFF0000);
        else if (width - filled <= width / 3)
            g.setColor(0xFF00FF00);
        else
            g.setColor(0xFFFF8800);

        x += 2;
        for (int i = 0; i < filled; i++) {
            g.fillRect(x, Game.hudRect[1] + y + 2, seg - 1, seg * 2 - 2);
            x += seg;
        }
    }

    public static final void showToast(int textId) {
        showToastText(Game.mapId, textId);
    }

    public static final void drawToast(Canvas g) {
        if (toastText == null)
            return;

        // An expired toast returns its pooled packet, and nothing is drawn.
        if (App.elapsedTime >= toastUntil) {
            toastUntil = 0;
            toastText.release();
            toastText = null;
            return;
        }

        int y, midX, x, scroll;

        y = Game.hudRect[1] + 1;
        midX = Game.centerX;
        x = midX + 5;
        scroll = 6;

        // In state 18 the toast sits at the sub-rectangle's top. Otherwise it drops 10 px when the
        // target is within the first distance threshold and 25 px when it is farther away.
        if (Game.state == 18)
            y = Game.subRect[1] + 1;
        else if (GameState.currentTarget != null) {
            int dist = GameState.currentTarget.distanceTo(Game.lastX, Game.lastY);
            if (dist <= BattleController.thresholds[0])
                y += 10;
            else
                y += 25;
        }

        // 7 px per character plus 6 px padding. The box is moved left by however much it would
        // overrun the HUD's right edge.
        int w = toastText.length * 7 + 6;
        int overflow = Math.max(0, w + 2 - (Game.hudRect[2] - x));
        x -= overflow;

        // The cursor tail switches to image row 12 once the box has moved more than 15 px left of
        // centre.
        if (x + 15 < Game.centerX)
            scroll = 12;

        g.setColor(0xFF800000);
        g.fillRect(x, y, w, 16);
        g.setColor(0xFFFFFFFF);
        g.drawLine(x, y, x + w, y);
        g.drawLine(x, y, x, y + 16);
        g.drawLine(x + w, y, x + w, y + 16);
        g.drawLine(x, y + 16, x + w, y + 16);
        g.drawTextLine(toastText, x + 2, y + 3, 4);
        g.drawImageRegionAt(Game.cursorImage, 0, scroll, 10, 6, x + 5, y + 16);
    }

    /** Scroll line of the message box; a world load sets it back to 0. */
    public static int scrollLine;

    /**
     * Same as showToast, with the text group given instead of Game.mapId.
     */
    public static final void showToastText(int group, int textId) {
        // The toast buffer is taken from the pool once and reused until drawToast releases it on
        // expiry.
        if (toastText == null)
            toastText = Packet.obtain();

        toastText.setLength(0);
        Packet.appendEntry(group, textId, toastText);
        toastText.joinLines();
        // A new toast replaces any current one and stays for 1500 ms.
        toastUntil = App.elapsedTime + 1500;
    }
}
