/*
 * Draws through the MIDP Graphics held in g, which must be assigned before any call. setColor
 * records the current color so that one-off colored fills and lines can draw in another color and
 * then put it back. Every region and tiled image draw goes through drawImageRegionFlip, which
 * hands a Sprite transform to drawRegion and reports failures to App.showError instead of
 * throwing. Text is drawn glyph by glyph from the bitmap sheet in Game.fontImage, with escaped
 * letters taking 12-pixel icons from Game.textIcons. The clip helpers also move the translation
 * origin, so later coordinates are relative to the clip box.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Canvas {
    public Graphics g;
    /**
     * Color put back by the ...WithColor methods and fillRectBlack. The top byte is forced on, and
     * Graphics.setColor ignores that byte, so restoring it gives back the same RGB.
     */
    private int solidColor = 0;

    public final void setColor(int color) {
        solidColor = color | 0xFF000000;
        g.setColor(color);
    }

    public final void fillCircle(int x, int y, int d) {
        g.fillArc(x, y, d, d, 0, 360);
    }

    public final void fillRect(int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    /**
     * The color is swapped in for this one fill and solidColor is put back afterwards, so later
     * plain fills keep the color last given to setColor.
     */
    public final void fillRectWithColor(int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
        g.setColor(solidColor);
    }

    public final void drawRect(int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    public final void drawRectWithColor(int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.drawRect(x, y, w, h);
        g.setColor(solidColor);
    }

    public final void fillRectBlack(int x, int y, int w, int h) {
        g.setColor(0);
        g.fillRect(x, y, w, h);
        g.setColor(solidColor);
    }

    /**
     * The array holds x, y, width and height at indices 0 to 3 and is always filled black.
     */
    public final void fillRectFromArray(int[] rect) {
        fillRectBlack(rect[0], rect[1], rect[2], rect[3]);
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    public final void drawLineWithColor(int x1, int y1, int x2, int y2, int color) {
        g.setColor(color);
        g.drawLine(x1, y1, x2, y2);
        g.setColor(solidColor);
    }

    public final void drawImage(Image img, int x, int y) {
        g.drawImage(img, x, y, 0);
    }

    public final void drawImageAnchored(Image img, int x, int y, int anchor) {
        g.drawImage(img, x, y, anchor);
    }

    /**
     * Draws the whole image with both an anchor and a transform, through the same region path as
     * partial draws.
     */
    public final void drawImageRegion(Image img, int x, int y, int anchor, int flags) {
        drawImageRegionFlip(img, 0, 0, img.getWidth(), img.getHeight(), x, y, anchor, flags);
    }

    public final void drawImageSection(Image img, int destX, int destY, int destW, int destH, int flags) {
        // The whole image is tiled over the destination box with the given transform.
        drawImageTiledGrid(img, 0, 0, img.getWidth(), img.getHeight(), destX, destY, destW, destH, flags);
    }

    public final void drawImageRegionAt(Image img, int srcX, int srcY, int w, int h, int x, int y) {
        drawImageRegionFlip(img, srcX, srcY, w, h, x, y, 0, 0);
    }

    /**
     * flags is the transform passed to drawRegion and anchor is its anchor. Any exception, such as
     * a source region reaching outside the image, is reported with code 0x6E and swallowed, so the
     * rest of the frame still draws.
     */
    public final void drawImageRegionFlip(Image img, int srcX, int srcY, int w, int h, int x, int y, int anchor, int flags) {
        try {
            g.drawRegion(img, srcX, srcY, w, h, flags, x, y, anchor);
        } catch (Exception ex) {
            App.showError(ex, 0x6E);
        }
    }

    public final void drawImageTiled(Image img, int destX, int destY, int destW, int destH) {
        drawImageTiledGrid(img, 0, 0, img.getWidth(), img.getHeight(), destX, destY, destW, destH, 0);
    }

    public final void drawImageSectionFlipped(Image img, int srcX, int srcY, int srcW, int srcH, int destX, int destY, int destW, int destH) {
        drawImageTiledGrid(img, srcX, srcY, srcW, srcH, destX, destY, destW, destH, 0);
    }

    /**
     * Rows are filled top to bottom and each row left to right. The last tile of a row or column
     * is cut to what remains by drawing a smaller region from the same source corner. Example:
     * srcW 16 over destW 40 gives tiles at destX, destX+16 and destX+32 with widths 16, 16 and 8.
     * Every tile gets the same transform.
     */
    public final void drawImageTiledGrid(Image img, int srcX, int srcY, int srcW, int srcH, int destX, int destY, int destW, int destH, int flags) {
        int rowBase = destY;
        int destRight = destX + destW;
        int destBottom = destY + destH;
        while (rowBase < destBottom) {
            int startX = destX;
            int regionH = Math.min(srcH, destBottom - rowBase);
            while (startX < destRight) {
                int regionW = Math.min(srcW, destRight - startX);
                drawImageRegionFlip(img, srcX, srcY, regionW, regionH, startX, rowBase, 0, flags);
                startX += regionW;
            }
            rowBase += regionH;
        }
    }

    /**
     * w and h are decremented so the edges land on the last pixel inside the box. colorA draws the
     * left and top edges, colorB the right and bottom. The current color is left as colorB.
     */
    public final void drawFrame(int colorA, int colorB, int x, int y, int w, int h) {
        w--;
        h--;
        setColor(colorA);
        drawLine(x, y, x, y + h);
        drawLine(x, y, x + w, y);
        setColor(colorB);
        drawLine(x + w, y, x + w, y + h);
        drawLine(x, y + h, x + w, y + h);
    }

    public final void drawTextLine(Packet text, int x, int y, int align) {
        // 12 is the line height.
        drawStyledText(Game.fontImage, text, x, y, 12, align, 0, text.length);
    }

    public final void drawTextWrapped(Packet text, int x, int y, int align, int start, int count) {
        drawStyledText(Game.fontImage, text, x, y, 12, align, start, count);
    }

    public final void drawTextLineStyled(Packet text, int x, int y, int lineH, int align, int start, int count) {
        drawStyledText(Game.fontImage, text, x, y, lineH, align, start, count);
    }

    /**
     * count -1 means the whole text and 0 draws nothing. Alignment bits: 8 puts the right edge at
     * x0, 1 centers horizontally, 0x20 puts the bottom at y, and 2 centers vertically over
     * lineCount lines. Every glyph, icon and space advances exactly 7 pixels, whatever width
     * measure reported.
     */
    public final void drawStyledText(Image img, Packet text, int x0, int y, int lineH, int align, int startIdx, int count) {
        char ch;
        if (count == -1) {
            count = text.length;
        }
        if (count == 0) {
            return;
        }
        int x = x0;
        int w = text.measure(startIdx, startIdx + count, false);
        if ((align & 8) != 0) {
            // right aligned lines also start further left after a line break
            x0 = x -= w;
        } else if ((align & 1) != 0) {
            // Odd widths round leftwards: w 15 moves x back by 7 + 1 = 8.
            x -= w / 2 + (w & 1);
        }
        if ((align & 0x20) != 0) {
            y -= lineH;
        } else if ((align & 2) != 0) {
            y -= (lineH * text.lineCount()) / 2;
        }
        // Clamps the run to the end of the text: length 10, start 8, count 5 gives maxIdx 10.
        int maxIdx = startIdx + Math.min(count, text.length - startIdx);
        for (int idx = startIdx; idx < maxIdx; idx++) {
            // Both '\n' and '|' start a new line, and neither is drawn.
            if ((ch = text.charAt(idx)) != '\n' && ch != '|') {
                if (ch != ' ' && ch != 0xA0) {
                    // A backslash in the last position has nothing to escape and is drawn as
                    // itself.
                    if (ch == '\\' && idx + 1 < maxIdx) {
                        idx++;
                        char next = text.charAt(idx);
                        // escaped letters A..O select an icon frame instead of a glyph
                        int icon = next - 65;
                        if (icon >= 0 && icon < 15) {
                            drawSpriteFrame(icon, x, y, 0);
                        } else {
                            drawChar(img, next, x, y);
                        }
                    } else {
                        drawChar(img, ch, x, y);
                    }
                    x += 7;
                } else {
                    x += 7;
                }
            } else {
                y += lineH;
                // After a break, centered text is placed using the width measured from the next
                // character up to maxIdx. Other alignments return to x0.
                if ((align & 1) != 0) {
                    x = x0 - (text.measure(idx + 1, maxIdx, false) / 2);
                } else {
                    x = x0;
                }
            }
        }
    }

    public final void drawString(String s, int x, int y, int anchor) {
        g.drawString(s, x, y, anchor);
    }

    public final void setFont(Font font) {
        g.setFont(font);
    }

    public final void setClip(int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    /**
     * glyphInfo supplies a glyph index with its x and y offsets, then an overlay glyph index with
     * its offsets. Any index outside 0..0x8F falls back to glyph 0x1E with no overlay. The sheet
     * has 9-by-12 cells with the low nibble as column and the high nibble as row, so glyph 0x23 is
     * read from (27, 24). Character 0xED is nudged 2 pixels right.
     */
    public final void drawChar(Image img, char ch, int x, int y) {
        int[] info = Packet.glyphInfo(ch);
        int glyphIndex = info[0];
        int extraIndex = info[3];
        if (glyphIndex < 0 || glyphIndex >= 0x90 || extraIndex < 0 || extraIndex >= 0x90) {
            glyphIndex = 0x1E;
            extraIndex = 0;
        }

        drawImageRegionAt(img, (glyphIndex & 0x0F) * 9, ((glyphIndex & 0xF0) >> 4) * 12, 9, 12,
                (ch == 0xED) ? x + info[1] + 2 : x + info[1], y + info[2]);

        // An overlay index of 0 means there is no overlay.
        if (extraIndex != 0) {
            drawImageRegionAt(img, (extraIndex & 0x0F) * 9, ((extraIndex & 0xF0) >> 4) * 12, 9, 12, x + info[4], y + info[5]);
        }
    }

    /**
     * The box is centered horizontally on x with its top at y - padding, and allows 10 pixels per
     * text line. Example: textWidth 40, padding 3, x 100 gives left 77 and a 47-pixel fill; the
     * border is drawn one pixel outside it, at 76 and 124. The text is centered at (x-1, y+1), and
     * the current color is left as borderColor.
     */
    public final void drawTextBubble(Packet text, int x, int y, int padding, int bgColor, int borderColor) {
        int textWidth = text.pixelWidth();
        int h = text.lineCount() * 10 + padding * 2;
        int left = x - textWidth / 2 - padding;
        int top = y - padding;
        int right = left + textWidth + padding * 2;
        int bottom = top + h;
        setColor(bgColor);
        fillRect(left, top, textWidth + padding * 2 + 1, h + 1);
        setColor(borderColor);
        left--;
        right++;
        top--;
        bottom++;
        drawLine(left, top, right, top);
        drawLine(right, top, right, bottom);
        drawLine(left, bottom, right, bottom);
        drawLine(left, top, left, bottom);
        drawTextLine(text, x - 1, y + 1, 1);
    }

    /**
     * Frames are stacked vertically 12 pixels apart. The last argument is forwarded as the
     * drawRegion anchor, with no transform.
     */
    public final void drawSpriteFrame(int frame, int x, int y, int flags) {
        drawImageRegionFlip(Game.textIcons, 0, frame * 12, 12, 12, x, y, flags, 0);
    }

    public final void drawPopup(int x, int y, int align) {
        drawPopupText(x, y, align, true);
    }

    /**
     * Borrows a pooled Packet and releases it after drawing. true draws character 138 and false
     * draws 132, both as a single line.
     */
    public final void drawPopupText(int x, int y, int align, boolean type) {
        Packet txt = Packet.obtain();
        txt.setLength(0);
        if (type) {
            txt.appendChar((char) 138);
        } else {
            txt.appendChar((char) 132);
        }
        drawTextLine(txt, x, y, align);
        txt.release();
    }

    /**
     * Draws pixel data from an array; processAlpha decides whether the alpha channel is honoured.
     */
    public final void drawPixels(int[] rgbData, int offset, int scanlength,
                                 int x, int y,
                                 int width, int height,
                                 boolean processAlpha) {
        g.drawRGB(rgbData, offset, scanlength, x, y, width, height, processAlpha);
    }

    /**
     * Intersects with the current clip rather than replacing it.
     */
    public final void clipRect(int x, int y, int w, int h) {
        g.clipRect(x, y, w, h);
    }

    /**
     * Clips to the screen size from the current origin and leaves the translation as it is, unlike
     * resetClipArea.
     */
    public final void resetClip() {
        g.setClip(0, 0, Game.screenRect[2], Game.screenRect[3]);
    }

    /**
     * Undoes any translation, clips to the rectangle in absolute coordinates, then moves the
     * origin to its top-left corner.
     */
    public final void setClipRect(int[] rect) {
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(rect[0], rect[1], rect[2], rect[3]);
        g.translate(rect[0], rect[1]);
    }

    /**
     * Works like setClipRect from separate values. It replaces the clip instead of intersecting
     * with the old one.
     */
    public final void intersectClip(int x, int y, int w, int h) {
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(x, y, w, h);
        g.translate(x, y);
    }

    public final void resetClipArea() {
        setClipRect(Game.screenRect);
    }
}
