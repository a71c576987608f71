import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The data pack /tables.bin (DataReader's header lists its entries and their readers): entries
 * 0-17 at the sizes their readers index.
 */
public class TableData {

    /**
     * The entries: per-kind stats for 64 subtypes, 17 weapons' sprite positions, 64 messages, 10
     * levels of objectives, 64 variant masks, 9 resistance columns, 16 level names, 64 palettes,
     * the sine table, 45 unit templates, 64 weapon actions, the sky palette and texture, and the
     * entity definitions.
     */
    static final byte[][] TABLES = {
        new byte[64 * 9 * 2], new byte[17 * 6], new byte[64 * 4], new byte[10 * 5 * 3],
        new byte[64 * 4], new byte[9 * 9], new byte[0], new byte[16 * 2],
        new byte[64], sine(), new byte[0], new byte[0],
        new byte[45 * 6], new byte[0], new byte[64 * 9], new byte[256 * 4],
        new byte[128 * 128], new byte[0],
    };

    static void write() throws IOException {
        Resources.write("tables.bin", Resources.bytes(TableData::tables));
    }

    /** /tables.bin: entry count, each entry's size, then the entries. */
    static void tables(DataOutputStream out) throws IOException {
        out.writeInt(TABLES.length);
        for (byte[] e : TABLES)
            out.writeInt(e.length);
        for (byte[] e : TABLES)
            out.write(e);
    }

    /** Shorts as the bytes of a short entry. */
    static byte[] shorts(int... values) {
        try {
            return Resources.bytes(out -> {
                for (int v : values)
                    out.writeShort(v);
            });
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Entry 9: the sine, 1024 steps a turn, amplitude 65536. */
    static int[] sineTable() {
        int[] s = new int[1024];
        for (int i = 0; i < 1024; i++)
            s[i] = (int) Math.round(Math.sin(i * Math.PI / 512) * 65536);
        return s;
    }

    private static byte[] sine() {
        try {
            return Resources.bytes(out -> {
                for (int v : sineTable())
                    out.writeInt(v);
            });
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
