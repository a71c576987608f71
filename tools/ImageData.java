import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * /images.idx and images0.bin: the images the code loads, as PNG files in id order.
 */
public class ImageData {

    /** Image ids 0-40 with the width and height each consumer draws from; others are 1x1. */
    static final int[][] IMAGES = {
        {1, 144, 108}, {2, 8, 8}, {3, 12, 180}, {4, 12, 36}, {5, 256, 64}, {6, 10, 18},
        {7, 30, 140}, {9, 18, 90}, {10, 22, 22}, {11, 176, 208}, {12, 30, 60}, {13, 16, 25},
        {14, 25, 150}, {16, 64, 64}, {28, 16, 16}, {29, 72, 192}, {31, 72, 192}, {38, 120, 52},
        {39, 16, 16}, {40, 72, 192},
    };

    static void write() throws IOException {
        byte[][] items = new byte[41][];
        for (int id = 0; id <= 40; id++) {
            int w = 1, h = 1;
            for (int[] im : IMAGES)
                if (im[0] == id) {
                    w = im[1];
                    h = im[2];
                }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB), "png", png);
            items[id] = png.toByteArray();
        }
        Resources.bank("images", items);
    }
}
