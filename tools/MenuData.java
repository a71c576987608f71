import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * /menus.bin, the menu rows MenuScreen.loadMenuData reads.
 */
public class MenuData {

    /**
     * Menu rows: id, layout mode, then per item label (bank 5), flags, help (bank 5), action,
     * param.
     */
    static final List<int[]> MENUS = new ArrayList<>(Arrays.asList(
        new int[] {3, 0, 300, 8, 0, 7, 0, 301, 8, 0, 1, 17, 302, 8, 0, 1, 9, 303, 8, 0, 1, 55,
            73, 8, 0, 1, 25, 304, 8, 0, 1, 13},
        new int[] {16, 0, 192, 8, 0, 10, 1, 193, 8, 0, 10, 2, 194, 8, 0, 10, 4},
        new int[] {17, 0, 301, 0x49, 0, 0, 0, 305, 0, 0, 15, 0, 306, 0, 0, 6, 255, 307, 0, 0, 1, 19},
        new int[] {55, 0, 195, 0x49, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 196, 1, 0, 0, 0,
            76, 8, 0, 2, 0}));

    static void write() throws IOException {
        Resources.write("menus.bin", Resources.bytes(MenuData::menus));
    }

    /** /menus.bin: row and entry-word counts, the rows (id, end word, layout), the items. */
    static void menus(DataOutputStream out) throws IOException {
        int words = 0;
        for (int[] r : MENUS)
            words += (r.length - 2) / 5 * 2;
        out.writeShort(MENUS.size());
        out.writeShort(words);
        int end = 0;
        for (int[] r : MENUS) {
            end += (r.length - 2) / 5 * 2;
            out.writeInt(r[1] << 24 | end << 8 | r[0]);
        }
        for (int[] r : MENUS)
            for (int i = 2; i < r.length; i += 5) {
                out.writeInt(r[i] << 16 | r[i + 1]);
                out.writeInt(r[i + 2] << 16 | r[i + 3] << 8 | r[i + 4]);
            }
    }
}
