import java.io.IOException;

/**
 * One entity definition, shared by every unit of its kind and keyed by (category, subtype,
 * variant): walls, the player, enemies, items, weapons, ammo, objects... The definitions are
 * data pack entry 17, a short table of 9 values per definition: category, subtype, variant,
 * traits, model, then the group-2 text ids of the name, the label ("you got ..."), the
 * description and the alternative name shown when targeted (93 for none).
 */
public final class EntityType {
    public static int typeCount = 1;
    private static EntityType[] types;
    public byte category;
    public byte subtype;
    public byte variant;
    public byte traits;
    /** Map model id (the low byte of MapRenderer.objectFlags, +0x101 with bit 0x400000). */
    public short modelId;
    public short nameId;
    public short labelId;
    public short descriptionText;
    public short altNameId;

    /**
     * Loads the definitions from the data pack.
     */
    public static final boolean init() throws IOException {
        // The size comes before beginRead because entryShorts reads the directory on its own.
        short[] table = new short[DataReader.entryShorts(17)];
        DataReader.beginRead();
        // This pass reads only entry 17; beginRead restarts at entry 0, so the rising-order rule
        // holds.
        DataReader.fill(table, 17);
        DataReader.endRead();
        // A partial row at the table's end is dropped.
        types = new EntityType[table.length / 9];
        for (int i = 0, row = 0; i < types.length; i++, row += 9) {
            EntityType type = types[i] = new EntityType();
            // The byte casts keep the low 8 bits of each short.
            type.category = (byte) table[row];
            type.subtype = (byte) table[row + 1];
            type.variant = (byte) table[row + 2];
            type.traits = (byte) table[row + 3];
            type.modelId = table[row + 4];
            type.nameId = table[row + 5];
            type.labelId = table[row + 6];
            type.descriptionText = table[row + 7];
            type.altNameId = table[row + 8];
        }
        return true;
    }

    public static final EntityType lookup(int category, int subtype) {
        return lookup(category, subtype, 0);
    }

    /**
     * The shared definition (callers may change it, as GameState does for weapon tab 16), or null
     * when there is none.
     */
    public static final EntityType lookup(int category, int subtype, int variant) {
        // The first match wins, so a later duplicate definition is never found. init must have
        // run, or types is null.
        for (int i = 0; i < types.length; i++) {
            EntityType type = types[i];
            if (type.category == category && type.subtype == subtype && type.variant == variant) {
                return type;
            }
        }
        return null;
    }

    /**
     * The first definition of a map model, or null when the model has none.
     */
    public static final EntityType forModel(int model) {
        for (int i = 0; i < types.length; i++) {
            if (types[i].modelId == model) {
                return types[i];
            }
        }
        return null;
    }
}
