import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * /images.idx and images0.bin: the images the code loads, as PNG files in id order. Image 1 is the
 * font sheet; the others are flat-coloured placeholders, one colour for each cell the code cuts
 * from them, so that their states can be told apart.
 */
public class ImageData {

    /**
     * The font sheet's fonts (Bitstream Vera licence), 11 pixels, baseline on row 9 of a cell: the
     * monospaced one for the text, the other for the card suits.
     */
    static final String FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSansMono-Bold.ttf",
        SUIT_FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf";

    /** Text colour, and the colours the sheet's symbols and the placeholder cells take. */
    static final int WHITE = 0xFFFFFFFF, YELLOW = 0xFFFFD040, RED = 0xFFFF6060, BLACK = 0xFF000000;

    /**
     * Fifteen colours, so column can make at most 15 cells; a larger n throws
     * ArrayIndexOutOfBoundsException.
     */
    static final int[] PALETTE = {
        0xFF3060C0, 0xFFC04040, 0xFF40A040, 0xFFC0A030, 0xFF8050B0, 0xFF30A0A0, 0xFFC07030, 0xFF808080,
        0xFFB04080, 0xFF6080C0, 0xFF70A030, 0xFFA06040, 0xFF4040A0, 0xFF40C080, 0xFFC0C060,
    };

    static void write() throws IOException {
        // Index is the image id, so ids 0 to 40 all get an entry; an id with no case below gets a
        // 1x1 image, which keeps the later ids in their places.
        byte[][] items = new byte[41][];
        for (int id = 0; id <= 40; id++) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image(id), "png", png);
            items[id] = png.toByteArray();
        }
        Resources.bank("images", items);
    }

    /**
     * Image id at the size its consumers cut from it (App.loadGraphics, Menu.loadImages, Game);
     * the ids no code loads are 1x1.
     */
    static BufferedImage image(int id) throws IOException {
        BufferedImage im;
        switch (id) {
        case 1:
            return fontSheet();
        case 2: // HudOverlay.drawEdges: the whole image tiled and turned, so square
            return cell(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB), 0, 0, 8, 8, 0x80C00000, false);
        case 3: // Canvas.drawSpriteFrame: status and box icons 0-14, 12x12 in a column
            return column(12, 12, 15);
        case 4: // HudOverlay.drawAlerts, MenuScreen's arrows: 12x12 frames 0-2
            return column(12, 12, 3);
        case 5: // Menu's flash: four 64x64 frames in a row, fading
            im = new BufferedImage(256, 64, BufferedImage.TYPE_INT_ARGB);
            for (int i = 0; i < 4; i++)
                cell(im, i * 64, 0, 64, 64, (0xC0 - i * 0x30) << 24 | 0xFFE080, false);
            return im;
        case 6: // HudOverlay.drawToast: the 10x6 pointer at rows 6 and 12
            return column(10, 6, 3);
        case 7: // HudOverlay.drawBottomBar: 30x14 ammo icons 0-9
            return column(30, 14, 10);
        case 9: // HudOverlay.drawStack: 18x18 target icons 0-3
            return column(18, 18, 4);
        case 10: // MenuScreen: check box off and on, toggle off and on
            im = new BufferedImage(22, 22, BufferedImage.TYPE_INT_ARGB);
            cell(im, 0, 0, 11, 12, 0xFF808080, true);
            cell(im, 0, 12, 11, 10, 0xFF40A040, true);
            cell(im, 11, 0, 11, 12, 0xFFC04040, true);
            cell(im, 11, 12, 11, 10, 0xFF3060C0, true);
            return im;
        case 11: // the title picture, centred behind the title menu
            im = cell(new BufferedImage(176, 208, BufferedImage.TYPE_INT_ARGB), 0, 0, 176, 208, 0xFF283850, false);
            frame(im, 0, 0, 176, 208, 0, 0xFF6070A0);
            return im;
        case 12: // HudOverlay.drawBottomBar: 30x14 at 0 and 16, 30x15 at 30 and 45
            // Rows 14 and 15 stay clear, since the second cell starts at 16.
            im = new BufferedImage(30, 60, BufferedImage.TYPE_INT_ARGB);
            cell(im, 0, 0, 30, 14, PALETTE[0], true);
            cell(im, 0, 16, 30, 14, PALETTE[1], true);
            cell(im, 0, 30, 30, 15, PALETTE[2], true);
            cell(im, 0, 45, 30, 15, PALETTE[3], true);
            return im;
        case 13: // HudOverlay: the bars' tile, 25 rows high
            return cell(new BufferedImage(16, 25, BufferedImage.TYPE_INT_ARGB), 0, 0, 16, 25, 0xFF4A4A3A, false);
        case 14: // HudOverlay: 25x25 faces 0 (full) to 5 (empty), green to red
            im = new BufferedImage(25, 150, BufferedImage.TYPE_INT_ARGB);
            int[] faces = {0xFF40A040, 0xFF80B030, 0xFFC0C030, 0xFFD09030, 0xFFC04040, 0xFF802020};
            for (int i = 0; i < 6; i++)
                cell(im, 0, i * 25, 25, 25, faces[i], true);
            return im;
        case 16: // HudOverlay.drawAlerts: the scope picture, drawn and mirrored from the top
            return cell(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), 0, 0, 64, 64, 0x80000000, false);
        case 28: // HudOverlay.render: a quarter of the view's frame, mirrored four ways
            im = new BufferedImage(120, 128, BufferedImage.TYPE_INT_ARGB);
            // Only a 4-pixel strip along the top and the left edge is painted; the rest stays
            // clear.
            cell(im, 0, 0, 120, 4, 0xFF9A9987, false);
            return cell(im, 0, 0, 4, 128, 0xFF9A9987, false);
        case 29: // Effects: 24x24 particles, 3 distances by 4 sizes, nearest on the left
            return particles(0xFF60C060);
        case 31:
            return particles(0xFFE08030);
        case 40:
            return particles(0xFFB0B0B0);
        case 38: // Menu: the card game's buttons, chips, card face, back and overlays
            im = new BufferedImage(115, 52, BufferedImage.TYPE_INT_ARGB);
            cell(im, 0, 0, 27, 27, 0xFF3060C0, true);
            cell(im, 27, 0, 27, 27, 0xFFC04040, true);
            frame(im, 54, 0, 27, 27, 0, YELLOW);
            cell(im, 81, 0, 17, 10, 0xFFD0A020, true);
            cell(im, 81, 16, 17, 6, 0xFFA07818, true);
            cell(im, 98, 0, 17, 10, 0xFFF0C840, true);
            cell(im, 0, 27, 17, 25, 0xFF405070, true);
            cell(im, 17, 27, 17, 25, 0xFF902030, true);
            frame(im, 34, 27, 17, 25, 0, YELLOW);
            frame(im, 51, 27, 17, 25, 2, 0xFF6090F0);
            frame(im, 68, 27, 17, 25, 2, 0xFFF06060);
            return cell(im, 85, 27, 17, 25, 0x80000000, false);
        case 39: // Menu.paintBackground: the table's tile
            return cell(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), 0, 0, 16, 16, 0xFF006C2A, false);
        default:
            return new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        }
    }

    /** A flat w by h cell at x, y, with a darker 1-pixel border if asked. */
    static BufferedImage cell(BufferedImage im, int x, int y, int w, int h, int argb, boolean border) {
        Graphics2D g = im.createGraphics();
        g.setColor(new Color(argb, true));
        g.fillRect(x, y, w, h);
        if (border) {
            // Each colour channel drops to two thirds and alpha is kept, e.g. 0xFF3060C0 gives
            // 0xFF204080. The & 0xFF masks drop the sign that >> carries down.
            g.setColor(new Color(argb & 0xFF000000 | (argb >> 16 & 0xFF) * 2 / 3 << 16
                | (argb >> 8 & 0xFF) * 2 / 3 << 8 | (argb & 0xFF) * 2 / 3, true));
            // drawRect covers w + 1 by h + 1 pixels, so the border needs w - 1 and h - 1 to stay
            // inside the cell.
            g.drawRect(x, y, w - 1, h - 1);
        }
        g.dispose();
        return im;
    }

    /** A 2-pixel frame, inset pixels inside the w by h box at x, y; the inside stays clear. */
    static void frame(BufferedImage im, int x, int y, int w, int h, int inset, int argb) {
        Graphics2D g = im.createGraphics();
        g.setColor(new Color(argb, true));
        // Two nested rings, each 1 pixel in from the last, so each side of the box loses 2 pixels
        // per ring.
        for (int i = inset; i < inset + 2; i++)
            g.drawRect(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i);
        g.dispose();
    }

    /** n w by h cells in a column, each its own colour. */
    static BufferedImage column(int w, int h, int n) {
        BufferedImage im = new BufferedImage(w, h * n, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < n; i++)
            cell(im, 0, i * h, w, h, PALETTE[i], true);
        return im;
    }

    /** 24x24 cells, 3 across and 4 down, each a square centred in it, smaller to the right. */
    static BufferedImage particles(int argb) {
        BufferedImage im = new BufferedImage(72, 96, BufferedImage.TYPE_INT_ARGB);
        for (int row = 0; row < 4; row++)
            for (int col = 0; col < 3; col++) {
                // Sides are 20, 14 and 8 across the columns, at insets of 2, 5 and 8; all four
                // rows are the same.
                int side = 20 - col * 6;
                cell(im, col * 24 + (24 - side) / 2, row * 24 + (24 - side) / 2, side, side, argb, true);
            }
        return im;
    }

    /**
     * Image 1: 9x12 cells, 16 a row, drawn by Canvas.drawChar at a 7-pixel advance in the colours
     * here. Each character sits in the cell Packet.glyphInfo gives it; the accent marks are what an
     * accented small letter adds to its base letter, so they sit over a small letter as drawn and
     * over a capital that glyphInfo moves 1 row down.
     */
    static BufferedImage fontSheet() throws IOException {
        Font font = font(FONT, 11);
        // 16 cells of 9 pixels across and 9 rows of 12 down, so cells 0x00 to 0x8F fit.
        BufferedImage sheet = new BufferedImage(144, 108, BufferedImage.TYPE_INT_ARGB);
        for (char c = '!'; c <= '~'; c++)
            glyph(sheet, Packet.glyphInfo(c)[0], font, c, WHITE);
        for (char c : new char[] {0xDF, 0xA1, 0xBF})
            glyph(sheet, Packet.glyphInfo(c)[0], font, c, WHITE);
        // Acute, grave, circumflex, diaeresis, tilde, ring, cedilla, each what an accented small
        // letter adds to its base letter, moved down into the cell where it reaches above it.
        String marked = "\u00E9\u00E8\u00EA\u00EB\u00F1\u00E5\u00E7", bases = "eeeenac";
        for (int i = 0; i < 7; i++) {
            // Drawn with 3 spare rows on top, so a mark that rises above the cell is not cut off.
            BufferedImage mark = glyph(null, 0, font, marked.charAt(i), WHITE, 3);
            BufferedImage base = glyph(null, 0, font, bases.charAt(i), WHITE, 3);
            int top = 15;
            // Clears every pixel the bare letter also has, leaving only the mark. Scanning upward
            // leaves top at the highest row that still holds mark pixels.
            for (int y = 14; y >= 0; y--)
                for (int x = 0; x < 9; x++)
                    if (base.getRGB(x, y) != 0)
                        mark.setRGB(x, y, 0);
                    else if (mark.getRGB(x, y) != 0)
                        top = y;
            // A mark reaching above row 3 is moved up so its top is row 0; otherwise rows 3 to 14
            // are kept, which is the cell as drawn. A mark with no pixels leaves top at 15 and
            // also takes row 3.
            put(sheet, Packet.glyphInfo(marked.charAt(i))[3], mark.getSubimage(0, Math.min(top, 3), 9, 12));
        }
        // The card suits (Menu.paintCard), red and white, centred in their cells.
        Font suitFont = font(SUIT_FONT, 11);
        String suits = "\u2660\u2665\u2666\u2663";
        for (int i = 0; i < 4; i++) {
            // Drawn 12 wide so a suit wider than a cell can be measured before it is centred.
            // Hearts and diamonds are red.
            BufferedImage suit = glyph(null, 0, suitFont, suits.charAt(i), i == 1 || i == 2 ? RED : WHITE, 0);
            int left = 12, right = 0;
            for (int y = 0; y < 12; y++)
                for (int x = 0; x < 12; x++)
                    if (suit.getRGB(x, y) != 0) {
                        left = Math.min(left, x);
                        right = Math.max(right, x);
                    }
            BufferedImage centred = new BufferedImage(9, 12, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = centred.createGraphics();
            // Shifts the ink to the middle of 9 columns: ink from x 2 to 10 (9 wide) moves left by
            // 2.
            g.drawImage(suit, (9 - (right - left + 1)) / 2 - left, 0, null);
            g.dispose();
            // The suits take cells 0x70 to 0x73 directly rather than through glyphInfo.
            put(sheet, 0x70 + i, centred);
        }
        glyph(sheet, Packet.glyphInfo('\u0085')[0], font, '\u2026', WHITE);
        glyph(sheet, Packet.glyphInfo('\u0088')[0], font, '\u2022', WHITE);
        Graphics2D g = sheet.createGraphics();
        // 0x87: the check mark before the current item.
        Graphics2D check = symbol(g, 0x87, YELLOW);
        // The same stroke a row lower, so the check is 2 pixels thick.
        check.drawPolyline(new int[] {0, 2, 6}, new int[] {5, 7, 2}, 3);
        check.drawPolyline(new int[] {0, 2, 6}, new int[] {6, 8, 3}, 3);
        // 0x80: the rule centerText pads headings with, and the empty ammo count.
        symbol(g, 0x80, WHITE).fillRect(0, 5, 7, 1);
        // 0x8A: the menu cursor (Canvas.drawPopup), pointing right; 0x84, the other kind, hollow.
        symbol(g, 0x8A, YELLOW).fillPolygon(new int[] {1, 1, 5}, new int[] {2, 10, 6}, 3);
        symbol(g, 0x84, YELLOW).drawPolygon(new int[] {1, 1, 5}, new int[] {2, 10, 6}, 3);
        // 0x89: laid over each letter of a disabled menu item, which it dims.
        Graphics2D dim = symbol(g, 0x89, BLACK);
        // Checkerboard: x starts at 0 or 1 by row, over the 7-pixel advance.
        for (int y = 0; y < 12; y++)
            for (int x = y & 1; x < 7; x += 2)
                dim.fillRect(x, y, 1, 1);
        // 0x8D health and 0x8B armour, before their counts in menus 70-78.
        Graphics2D health = symbol(g, 0x8D, RED);
        health.fillRect(2, 3, 3, 7);
        health.fillRect(0, 5, 7, 3);
        symbol(g, 0x8B, 0xFF80B0FF).fillPolygon(new int[] {0, 6, 6, 3, 0}, new int[] {2, 2, 7, 10, 7}, 5);
        // 0x66: the cross MenuScreen lays over an unchecked box.
        Graphics2D cross = symbol(g, 0x66, WHITE);
        cross.drawLine(2, 3, 7, 8);
        cross.drawLine(7, 3, 2, 8);
        // 0x6F: the marker Menu.paintTable points at the bet's chip with, pointing left.
        symbol(g, 0x6F, YELLOW).fillPolygon(new int[] {1, 5, 5}, new int[] {6, 2, 10}, 3);
        g.dispose();
        return sheet;
    }

    static Font font(String file, int size) throws IOException {
        try {
            // The font file must exist at this fixed path, or this throws.
            return Font.createFont(Font.TRUETYPE_FONT, new File(file)).deriveFont((float) size);
        } catch (FontFormatException e) {
            // Wrapped so that callers only have IOException to handle.
            throw new IOException(e);
        }
    }

    static BufferedImage glyph(BufferedImage sheet, int cell, Font font, char c, int argb) {
        return glyph(sheet, cell, font, c, argb, 0);
    }

    /**
     * Character c drawn in the colour argb with its baseline on row 9, into the cell of the sheet,
     * or alone, 12 wide with room rows above it, if sheet is null.
     */
    static BufferedImage glyph(BufferedImage sheet, int cell, Font font, char c, int argb, int room) {
        // Standing alone the glyph is 12 wide. In a cell it is 9 wide, so anything wider is
        // clipped to the cell.
        BufferedImage im = new BufferedImage(sheet == null ? 12 : 9, 12 + room, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = im.createGraphics();
        // Without antialiasing a pixel is either the full colour or clear. The != 0 tests in
        // fontSheet rely on this.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        g.setColor(new Color(argb, true));
        // Baseline on row 9 of the cell, below any extra rows.
        g.drawString(String.valueOf(c), 0, 9 + room);
        g.dispose();
        if (sheet != null)
            put(sheet, cell, im);
        return im;
    }

    static void put(BufferedImage sheet, int cell, BufferedImage im) {
        Graphics2D g = sheet.createGraphics();
        // Low nibble is the column and high nibble the row: 0x87 lands at x 63, y 96.
        g.drawImage(im, (cell & 15) * 9, (cell >> 4) * 12, null);
        g.dispose();
    }

    /** A graphics clipped to the cell and moved to its corner, in the colour argb. */
    static Graphics2D symbol(Graphics2D g, int cell, int argb) {
        // Clipped to the 9x12 cell, so a symbol cannot spill into its neighbours; its coordinates
        // are relative to the cell's corner.
        Graphics2D s = (Graphics2D) g.create((cell & 15) * 9, (cell >> 4) * 12, 9, 12);
        s.setColor(new Color(argb, true));
        return s;
    }
}
