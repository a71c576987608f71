import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The generator of the game's binary resource files, written to src/main/resources (or the
 * folder given as the argument) in the layouts their readers take (DataReader, MenuScreen,
 * MapRenderer): the images (ImageData), the sounds, the menus (MenuData), the data pack
 * (TableData) and the levels with their tiles (LevelData). Its output is committed, so a checkout
 * starts without running it; run it again after a change here:
 *
 * <pre>mvn -q test-compile exec:java@resources</pre>
 *
 * The texts are not generated: they are the lang0_*.txt tables beside the output.
 */
public class Resources {

    /** Where the files go. */
    static File dir = new File("src/main/resources");

    /**
     * An argument replaces the output folder; without one the files go to src/main/resources under
     * the working directory.
     */
    public static void main(String[] args) throws IOException {
        if (args.length > 0)
            dir = new File(args[0]);
        ImageData.write();
        sounds();
        MenuData.write();
        TableData.write();
        LevelData.write();
    }

    interface Writer {
        void write(DataOutputStream out) throws IOException;
    }

    /** What the writer writes to a DataOutputStream (big-endian, as DataReader reads). */
    static byte[] bytes(Writer writer) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // DataOutputStream does not buffer, so every byte the writer wrote is already in b when
        // toByteArray runs, without a flush.
        writer.write(new DataOutputStream(b));
        return b.toByteArray();
    }

    static void write(String name, byte[] data) throws IOException {
        Files.write(new File(dir, name).toPath(), data);
    }

    /**
     * An index file /name.idx and its one bank file name0.bin: the items back to back in id
     * order, each with its bank (0), offset and size in the index (DataReader.readIndex).
     */
    static void bank(String name, byte[][] items) throws IOException {
        ByteArrayOutputStream bank = new ByteArrayOutputStream();
        // Filling the index also fills the bank as it goes, so the bank is written only after this
        // call returns. Before that it is empty.
        write(name + ".idx", bytes(index -> {
            index.writeInt(items.length);
            for (byte[] item : items) {
                index.writeInt(0);
                // The offset is taken before the item is appended, so it is the total length of
                // the items before it. For items of 10 and 4 bytes the offsets are 0 and 10.
                index.writeInt(bank.size());
                index.writeInt(item.length);
                bank.write(item);
            }
        }));
        write(name + "0.bin", bank.toByteArray());
    }

    /** The highest sound id the code plays: 1-16 (Sound.playSound's callers), 6 the title tune. */
    static final int SOUNDS = 17;

    /**
     * Every sound is the same silent MIDI placeholder, a header and one track that only ends:
     * each id's index entry names the one item in the bank.
     */
    static void sounds() throws IOException {
        // A standard MIDI file: a 6-byte header of format 0, one track and 96 ticks a quarter
        // note, then a 4-byte track holding only the end-of-track event FF 2F 00.
        byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
        write("sounds.idx", bytes(index -> {
            index.writeInt(SOUNDS);
            // Every id, 0 to 16, points at offset 0 and the same length, so all of them share the
            // one copy written to the bank.
            for (int id = 0; id < SOUNDS; id++) {
                index.writeInt(0);
                index.writeInt(0);
                index.writeInt(midi.length);
            }
        }));
        write("sounds0.bin", midi);
    }
}
