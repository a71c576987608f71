import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Reads resources and record stores. All numbers are big-endian, as DataInputStream reads them.
 * <p>
 * Index files ({@code /images.idx}, {@code /sounds.idx}): int count, then count triples of ints
 * (bank, byte offset in the bank file, size in bytes), one triple per id.
 * <p>
 * Data pack {@code /tables.bin}: int entryCount, then entryCount ints giving each entry's size in
 * bytes, then the entries back to back in entry order. An entry read into a short[] or int[]
 * holds 2- or 4-byte elements. The entries and their readers:
 * <ul>
 * <li>0 short kindStatData: per-kind stats, BattleController.statFor (kind.subtype*9 + variant*3 + n)</li>
 * <li>1 byte spriteData: weapon sprite positions, 6 per weapon (BattleController)</li>
 * <li>2 byte dialogData: messages, 4 per message: title text, body text, stat, amount
 * (GameState.commandData)</li>
 * <li>3 byte levelData: objectives, 3 per row: group, text id, unlock index; 10 levels of 5 rows
 * first (GameState.tableData)</li>
 * <li>4 int weaponMaskData: weapon masks per kind variant (BattleController.flagTable)</li>
 * <li>5 byte resistanceData: resistance nibbles, 9 bytes per column/row pair (BattleController.resistanceTable)</li>
 * <li>6 byte mapData: not read by the present classes</li>
 * <li>7 short widthData: GameWorld.appTable</li>
 * <li>8 byte itemData: palette index per sprite (Effects.palette)</li>
 * <li>9 int sineData: sine, 1024 steps a turn, amplitude 65536 (MapRenderer.sineTable)</li>
 * <li>10 byte scriptData, 13 byte paletteData: not read by the present classes</li>
 * <li>11 short heightData: not read by the present classes</li>
 * <li>12 byte enemyData: 45 unit templates of 6 bytes (BattleController.unitTable)</li>
 * <li>14 byte animData: weapon actions, 9 bytes each (BattleController.unitStats)</li>
 * <li>15 int: sky palette, up to 256 colours (MapRenderer.skyPalettes[0])</li>
 * <li>16 byte: 128x128 sky texture (MapRenderer.tileShadeMap)</li>
 * <li>17 short: entity definitions, 9 shorts each: category, subtype, variant, traits, model,
 * name, label, description, alt name (EntityType.init)</li>
 * </ul>
 * Entries 0-14 are read by App.loadData, 15 and 16 by MapRenderer.loadMap, 17 by EntityType.init;
 * each run reads in rising entry order, so the pack is read forward only.
 * <p>
 * Record stores hold one record each (id 1), written whole by {@link #save}.
 */
public class DataReader {

	/** Summed with the other classes' counters by App.checkPreviousSession: blocks read so far. */
	public static int counter = 0;

	/** The shared read buffer; {@link #fill(InputStream, int)} loads it from index 0. */
	public static byte[] buffer = new byte[10240];

	/**
	 * The cursor the next* readers advance through buffer.
	 */
	private static int position;

	/** Sections of a map file end with this int. */
	private static final int MARKER = 0xDEADBEEF;

	private static final String PACK = "/tables.bin";

	private static int[] entrySizes;

	private static DataInputStream pack;

	private static int packEntry;

	/** Reads exactly n bytes into the buffer, growing it if needed, and puts the cursor at 0. */
	public static final void fill(InputStream stream, int n) throws IOException {
		// The buffer only ever grows; bytes past n keep whatever an earlier fill left there.
		if (buffer.length < n)
			buffer = new byte[n];
		// readFully throws EOFException when the stream ends before n bytes, leaving the cursor
		// where it was.
		new DataInputStream(stream).readFully(buffer, 0, n);
		position = 0;
		counter++;
	}

	public static final byte nextByte() {
		return buffer[position++];
	}

	public static final short nextUnsignedByte() {
		return (short)(buffer[position++] & 0xFF);
	}

	public static final short nextShort() {
		short value = readShort(position);
		position += 2;
		return value;
	}

	public static final int nextUnsignedShort() {
		return nextShort() & 0xFFFF;
	}

	public static final int nextInt() {
		// Big-endian: the first short is the high half.
		return nextUnsignedShort() << 16 | nextUnsignedShort();
	}

	/** The short at a byte offset in the buffer; the cursor does not move. */
	public static final short readShort(int offset) {
		// The high byte carries the sign; the low byte is masked so its own sign bit does not
		// spread over the high byte.
		return (short)(buffer[offset] << 8 | buffer[offset + 1] & 0xFF);
	}

	/**
	 * Skips n bytes; nothing when n is not positive. At the end of the stream it stops, and throws
	 * only when exact is set.
	 */
	public static final void skipBytes(InputStream stream, int n, boolean exact) throws IOException {
		while (n > 0) {
			// skip may skip fewer bytes than asked for, hence the loop.
			long skipped = stream.skip(n);
			if (skipped <= 0) {
				// skip may return 0 before the end, so one read tells the end apart.
				if (stream.read() < 0) {
					if (exact)
						throw new IOException("end of stream");
					return;
				}
				// The probing read consumed one byte, which counts as skipped.
				skipped = 1;
			}
			n -= (int) skipped;
		}
	}

	public static final void readBytes(InputStream stream, byte[] dst, int off, int n) throws IOException {
		new DataInputStream(stream).readFully(dst, off, n);
	}

	public static final void readShorts(InputStream stream, short[] dst, int off, int n) throws IOException {
		// DataInputStream keeps no buffer of its own, so wrapping the same stream afresh on each
		// call loses no bytes.
		DataInputStream in = new DataInputStream(stream);
		for (int i = 0; i < n; i++)
			dst[off + i] = in.readShort();
	}

	/** Reads n unsigned bytes, each widened to a short. */
	public static final void readShortsFromBytes(InputStream stream, short[] dst, int off, int n) throws IOException {
		DataInputStream in = new DataInputStream(stream);
		for (int i = 0; i < n; i++)
			dst[off + i] = (short) in.readUnsignedByte();
	}

	public static final void readInts(InputStream stream, int[] dst, int off, int n) throws IOException {
		DataInputStream in = new DataInputStream(stream);
		for (int i = 0; i < n; i++)
			dst[off + i] = in.readInt();
	}

	/** Reads the section marker from the stream; a mismatch means the layout is out of step. */
	public static final void readMarker(InputStream stream) throws IOException {
		if (new DataInputStream(stream).readInt() != MARKER)
			throw new IOException("marker expected");
	}

	public static final void writeMarker(DataOutputStream out) throws IOException {
		out.writeInt(MARKER);
	}

	/** Returns 3 ints per id: bank, offset and size. */
	public static final int[] readIndex(String name) throws IOException {
		DataInputStream in = new DataInputStream(App.openResource(name));
		// The count is of ids, so the array holds three times as many ints.
		int[] index = new int[in.readInt() * 3];
		readInts(in, index, 0, index.length);
		in.close();
		return index;
	}

	private static final int[] readDirectory(DataInputStream in) throws IOException {
		int[] sizes = new int[in.readInt()];
		readInts(in, sizes, 0, sizes.length);
		return sizes;
	}

	/**
	 * Entry sizes are needed before the pack is opened, so the directory is read once on its own.
	 * A pack that cannot be read gives 0 here and fails in beginRead.
	 */
	private static final int entrySize(int entry) {
		// The directory is cached. After a failed open it stays null, so every call tries again.
		if (entrySizes == null)
			try {
				DataInputStream in = new DataInputStream(App.openResource(PACK));
				entrySizes = readDirectory(in);
				in.close();
			} catch (Exception e) {
				return 0;
			}
		// An entry number past the directory throws ArrayIndexOutOfBoundsException.
		return entrySizes[entry];
	}

	public static final int entryBytes(int entry) {
		return entrySize(entry);
	}

	public static final int entryShorts(int entry) {
		return entrySize(entry) / 2;
	}

	public static final int entryInts(int entry) {
		return entrySize(entry) / 4;
	}

	public static final void beginRead() throws IOException {
		pack = new DataInputStream(App.openResource(PACK));
		// The directory is read again here and replaces the cached one, so the pack stream then
		// stands at entry 0's first byte.
		entrySizes = readDirectory(pack);
		packEntry = 0;
	}

	/** Skips forward to the start of the entry; entries must be asked for in rising order. */
	private static final int seek(int entry) throws IOException {
		// Earlier entries are skipped exactly, so a pack shorter than its directory throws here.
		while (packEntry < entry)
			skipBytes(pack, entrySizes[packEntry++], true);
		// The entry counts as consumed: asking for it again, or for a lower one, does not rewind
		// and reads whatever follows.
		packEntry++;
		return entrySizes[entry];
	}

	public static final void fill(byte[] table, int entry) throws IOException {
		// The table must be at least as long as the entry; a longer table keeps its tail.
		readBytes(pack, table, 0, seek(entry));
	}

	public static final void fill(short[] table, int entry) throws IOException {
		// The read takes whole shorts only, so a short entry's size must be even (an int entry's a
		// multiple of 4). A leftover byte would shift every later entry.
		readShorts(pack, table, 0, seek(entry) / 2);
	}

	public static final void fill(int[] table, int entry) throws IOException {
		readInts(pack, table, 0, seek(entry) / 4);
	}

	public static final void endRead() throws IOException {
		// Any fill after this throws NullPointerException until beginRead runs again.
		pack.close();
		pack = null;
	}

	/** A stream over the store's record; throws when the store is missing or empty. */
	public static final DataInputStream open(String name) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, false);
		try {
			// getRecord throws InvalidRecordIDException on an empty store. The record's bytes are
			// already in the array, so the store can close before the stream is read.
			return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		} finally {
			store.closeRecordStore();
		}
	}

	/** Creates the store if needed and writes or replaces its record. */
	public static final void save(String name, byte[] data) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, true);
		try {
			// RMS never reuses a record id, so only a store made anew gives the first record id 1;
			// clear relies on this.
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
		} finally {
			store.closeRecordStore();
		}
	}

	/** A store that does not exist counts as deleted. */
	public static final void delete(String name) throws Exception {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (RecordStoreNotFoundException ignored) {
		}
	}

	public static final boolean exists(String name) {
		// listRecordStores returns null when the suite has no stores.
		String[] names = RecordStore.listRecordStores();
		if (names != null)
			for (int i = 0; i < names.length; i++)
				if (names[i].equals(name))
					return true;
		return false;
	}

	/**
	 * Leaves the store existing and empty. It is made anew, so the next save gets record id 1
	 * again.
	 */
	public static final void clear(String name) {
		try {
			delete(name);
			// Opening with create leaves a new, empty store.
			RecordStore.openRecordStore(name, true).closeRecordStore();
		} catch (Exception ignored) {
		}
	}
}
