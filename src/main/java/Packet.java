import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * The text system: a growable char buffer handed out from a pool, plus the string tables, the
 * global argument list that fills their placeholders, and the font's glyph cells.
 * <p>
 * String tables. A text id is {@code group << 10 | index}. Each language and group is one UTF-8
 * resource {@code /lang<language>_<group>.txt} with one entry per line written as
 * {@code index=text}; other lines are ignored, and a missing resource or entry reads as empty
 * text. In a text, {@code \n} stands for a newline (the separator addTextBlock splits on) and
 * {@code {n}} for argument slot n, where slot 0 is the first push after {@link #begin()}.
 * Groups 0, 1, 2, 4, 5 and 16 (the language's name) stay loaded, 3 is loaded around its one
 * use, and 6 to 15 come and go with their map. Entries 5/220 and up read {@code {0}}, {@code {1}}
 * and so on, so that a menu item shows argument slot n through text 5/220+n.
 * <p>
 * Font sheet: 16 columns of 9x12 cells. Cells 0x00-0x5D hold '!' to '~' (Menu draws its card
 * ranks from these), 0x5E-0x60 sharp s, inverted exclamation and inverted question mark, 0x74-0x7A
 * the marks acute, grave, circumflex, diaeresis, tilde, ring and cedilla, drawn over the base
 * letter of an accented Latin-1 letter, and 0x80-0x8D the private glyphs of the same codes. The
 * code draws some cells directly: 0x66 over an unchecked box (MenuScreen), 0x6F the chip marker
 * and 0x70-0x73 the card suits (Menu).
 */
public final class Packet {
    /** Characters in use. */
    public int length;
    /**
     * Characters at or past length are stale and may be reused.
     */
    private char[] chars;

    private static Packet[] pool = new Packet[16];
    private static int poolSize;

    /** The pushed arguments, stored one after another; slot n ends at argEnd[n]. */
    private static Packet argText = new Packet(64);
    /**
     * Slot n spans argEnd[n - 1] to argEnd[n] of argText, and slot 0 starts at 0.
     */
    private static int[] argEnd = new int[64];
    /** Number of arguments pushed since the last begin. */
    public static int argCount;

    private static final int GROUPS = 17;
    private static String[][] groups = new String[GROUPS][];
    /** The language as saved in SDCONFIG; -1 after selectLanguage asked for one that is absent. */
    public static int languageId;
    /** Set by GameWorld.loadConfig when the saved language was absent. */
    public static boolean languageMissing;
    /** The language whose texts are loaded, which stays valid while languageId is -1. */
    private static int loadedLanguage;

    /** Base letter and mark (1-7 in the order of the mark cells, 0 none) of Latin-1 0xC0-0xFF. */
    private static final String ACCENT_BASE = "AAAAAAACEEEEIIIIDNOOOOOxOUUUUYP aaaaaaaceeeeiiiidnooooo:ouuuuypy";
    /**
     * Both strings are indexed by c - 0xC0 and must stay the same length and order.
     */
    private static final String ACCENT_MARK = "2135460721342134052135400213410021354607213421340521354002134104";
    /** Reused result of glyphInfo, read by Canvas at once. */
    private static final int[] glyph = new int[6];

    /** A buffer outside the pool, with room for capacity chars before it grows. */
    public Packet(int capacity) {
        chars = new char[capacity];
    }

    // ---- pool

    /** An empty buffer from the pool; a new one when the pool is empty. */
    public static final synchronized Packet obtain() {
        if (poolSize == 0)
            return new Packet(32);
        Packet p = pool[--poolSize];
        // The pool keeps no reference to a buffer that is handed out.
        pool[poolSize] = null;
        // Only the length is reset; the old characters stay until overwritten.
        p.length = 0;
        return p;
    }

    /** Gives the buffer back to the pool. */
    public final void release() {
        synchronized (Packet.class) {
            // The pool doubles when full and never shrinks before clear.
            if (poolSize == pool.length) {
                Packet[] grown = new Packet[poolSize * 2];
                System.arraycopy(pool, 0, grown, 0, poolSize);
                pool = grown;
            }
            pool[poolSize++] = this;
        }
    }

    /**
     * Frees what the text system holds beyond its tables: the idle pooled buffers and the
     * argument list. App.showError calls it before collecting garbage.
     */
    public static final void clear() {
        synchronized (Packet.class) {
            // Buffers that callers still hold stay usable and are released into the new pool.
            pool = new Packet[16];
            poolSize = 0;
        }
        // A new list rather than a reset, so that the memory of a grown one is dropped.
        argText = new Packet(64);
        argEnd = new int[64];
        argCount = 0;
    }

    // ---- buffer

    private final void ensure(int size) {
        if (size > chars.length) {
            // Grows to at least double the size, so repeated appends copy rarely. Only length
            // chars are copied, so a setLength beyond length shows zeros after growth and old
            // content otherwise.
            char[] grown = new char[Math.max(size, chars.length * 2)];
            System.arraycopy(chars, 0, grown, 0, length);
            chars = grown;
        }
    }

    /** Cuts the text to n characters; 0 empties it. */
    public final void setLength(int n) {
        ensure(n);
        length = n;
    }

    /** The character at i, or 0 past the end (Canvas may read one beyond a trailing '\'). */
    public final char charAt(int i) {
        return i < length ? chars[i] : 0;
    }

    public final void appendChar(char c) {
        ensure(length + 1);
        chars[length++] = c;
    }

    public final void appendString(String s) {
        int n = s.length();
        ensure(length + n);
        s.getChars(0, n, chars, length);
        length += n;
    }

    public final void appendPacket(Packet src) {
        src.copyRange(this, 0, src.length);
    }

    /** Decimal digits of the magnitude; callers that want a sign write their own. */
    public final void appendNumber(int n) {
        // Widened to long, so Integer.MIN_VALUE gives 2147483648 instead of staying negative.
        long v = n < 0 ? -(long) n : n;
        int start = length;
        // A do loop, so 0 still writes the digit "0".
        do {
            appendChar((char) ('0' + (int) (v % 10)));
            v /= 10;
        } while (v != 0);
        // The digits came out lowest first and are reversed in place: 120 is written "021", then
        // turned into "120".
        for (int i = start, j = length - 1; i < j; i++, j--) {
            char c = chars[i];
            chars[i] = chars[j];
            chars[j] = c;
        }
    }

    /** Decimal with a '-' for negative values. */
    public final void appendInt(int n) {
        if (n < 0)
            appendChar('-');
        appendNumber(n);
    }

    /** Appends characters start to end-1 of this text to dst. */
    public final void copyRange(Packet dst, int start, int end) {
        dst.ensure(dst.length + end - start);
        System.arraycopy(chars, start, dst.chars, dst.length, end - start);
        dst.length += end - start;
    }

    /** Appends this text from start on to dst. */
    public final void copyTail(Packet dst, int start) {
        copyRange(dst, start, length);
    }

    public final void insertChar(char c, int pos) {
        ensure(length + 1);
        // pos may equal length, which appends.
        System.arraycopy(chars, pos, chars, pos + 1, length - pos);
        chars[pos] = c;
        length++;
    }

    public final void insertString(String s, int pos) {
        int n = s.length();
        ensure(length + n);
        System.arraycopy(chars, pos, chars, pos + n, length - pos);
        s.getChars(0, n, chars, pos);
        length += n;
    }

    /** First position of c at or after from, -1 if none. */
    public final int indexOf(char c, int from) {
        // A negative from starts at 0.
        for (int i = from < 0 ? 0 : from; i < length; i++)
            if (chars[i] == c)
                return i;
        return -1;
    }

    /** Last position of c at or before from, -1 if none. */
    public final int lastIndexOf(char c, int from) {
        // A from past the end starts at the last character.
        for (int i = from >= length ? length - 1 : from; i >= 0; i--)
            if (chars[i] == c)
                return i;
        return -1;
    }

    /** Upper-cases letters in place; the letter after a '\' is an icon code and stays. */
    public final void toUpperCase() {
        for (int i = 0; i < length; i++) {
            char c = chars[i];
            // Latin-1 small letters 0xE0-0xFE move down by 0x20, except 0xF7, the division sign.
            // 0xFF and 0xDF have no capital there and stay.
            if (c == '\\')
                i++;
            else if ((c >= 'a' && c <= 'z') || (c >= 0xE0 && c <= 0xFE && c != 0xF7))
                chars[i] = (char) (c - 0x20);
        }
    }

    /** Shortens a language name to its first three letters, as the narrow in-game list shows it. */
    public final void shorten() {
        // Only cuts; names of three letters or fewer stay whole.
        if (length > 3)
            length = 3;
    }

    /**
     * Width in pixels of characters start to end-1 at 7 pixels a cell, a '\' escape pair being
     * one cell. With wholeRange false it stops at the first line break, so it gives the width of
     * the line starting at start; with true it skips line breaks.
     */
    public final int measure(int start, int end, boolean wholeRange) {
        int w = 0;
        for (int i = start; i < end && i < length; i++) {
            char c = chars[i];
            // '|' and '\n' both break a line everywhere in this class.
            if (c == '|' || c == '\n') {
                if (!wholeRange)
                    break;
                continue;
            }
            if (c == '\\')
                i++;
            w += 7;
        }
        return w;
    }

    /** Width in pixels of the widest line. */
    public final int pixelWidth() {
        int widest = 0;
        // Runs while start <= length, so a trailing break adds an empty last line of width 0. An
        // empty text gives 0.
        for (int start = 0; start <= length; ) {
            int w = measure(start, length, false);
            if (w > widest)
                widest = w;
            int next = start;
            while (next < length && chars[next] != '|' && chars[next] != '\n')
                next++;
            start = next + 1;
        }
        return widest;
    }

    /** The number of lines: one more than the line breaks ('|' or '\n'). */
    public final int lineCount() {
        // An empty text still counts as one line.
        int lines = 1;
        for (int i = 0; i < length; i++)
            if (chars[i] == '|' || chars[i] == '\n')
                lines++;
        return lines;
    }

    /** Word-wraps to width characters a line with '|' breaks. */
    public final void wrap(int width) {
        // Integer.MAX_VALUE lines means the text is never cut.
        wrapLines(width, 0x7FFFFFFF, '|');
    }

    /**
     * Word-wraps to width characters a line, with sep as every line break (existing ones
     * included). A word longer than a line is split. After maxLines lines the text is cut behind
     * the next break, which stays as the mark that more followed.
     */
    public final void wrapLines(int width, int maxLines, char sep) {
        // cells counts the cells of the current line; space is the last space seen, valid only at
        // or after lineStart.
        int lines = 1, lineStart = 0, space = -1, cells = 0;
        for (int i = 0; i < length; i++) {
            int at = i;
            char c = chars[i];
            int cut = -1;
            if (c == '|' || c == '\n') {
                cut = i;
            } else {
                if (c == ' ')
                    space = i;
                else if (c == '\\' && i + 1 < length)
                    i++;
                // With width 10 the eleventh cell forces a break. A line of one oversized cell
                // (width 0) gets no inserted break.
                if (++cells > width) {
                    // The last space on the line becomes the break, and the words after it move to
                    // the next line.
                    if (space >= lineStart) {
                        cut = space;
                    } else if (cells > 1) {
                        // No space on the line: the break goes in front of this cell.
                        insertChar(sep, at);
                        cut = at;
                        // The insert moved the current cell one place right; i follows it so that
                        // the cell is counted once.
                        i++;
                    }
                }
            }
            if (cut >= 0) {
                // Existing breaks are rewritten to sep as well.
                chars[cut] = sep;
                if (lines == maxLines) {
                    // The break itself is kept, as the mark that more text followed.
                    length = cut + 1;
                    return;
                }
                lines++;
                lineStart = cut + 1;
                space = -1;
                // Counts again from the new line start up to i: for "hello world" at width 8, the
                // break at the space leaves "wor", 3 cells.
                cells = measure(lineStart, i + 1, true) / 7;
            }
        }
    }

    /** Turns line breaks into spaces, for texts shown on one line (HUD entries, toasts). */
    public final void joinLines() {
        for (int i = 0; i < length; i++)
            if (chars[i] == '|' || chars[i] == '\n')
                chars[i] = ' ';
    }

    /** Turns every '|' into '\n', the line break that an Alert and the card-table prompts use. */
    public final void pipesToNewlines() {
        for (int i = 0; i < length; i++)
            if (chars[i] == '|')
                chars[i] = '\n';
    }

    /** Equal when the texts are. */
    public final boolean equals(Object o) {
        if (!(o instanceof Packet))
            return false;
        Packet p = (Packet) o;
        if (p.length != length)
            return false;
        for (int i = 0; i < length; i++)
            if (p.chars[i] != chars[i])
                return false;
        return true;
    }

    // ---- text ids, tables and formatting

    public static final int textId(int group, int index) {
        // index must be below 1024 or it spills into the group: textId(5, 220) is 5340.
        return group << 10 | index;
    }

    private static final String entry(int group, int index) {
        // An unknown group or index gives null, which appends nothing.
        if (group < 0 || group >= GROUPS)
            return null;
        String[] table = groups[group];
        if (table == null || index < 0 || index >= table.length)
            return null;
        return table[index];
    }

    /**
     * Appends entry (group, index) to out with each {n} replaced by argument slot n. The
     * arguments stay, so later texts can show them again.
     */
    public static final void appendEntry(int group, int index, Packet out) {
        String s = entry(group, index);
        if (s == null)
            return;
        int n = s.length();
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            int close;
            // Needs at least one character between the braces; "{}" is copied as it stands.
            if (c == '{' && (close = s.indexOf('}', i)) > i + 1) {
                int slot = 0;
                int k = i + 1;
                // Only digits count: "{1a}" is copied as it stands.
                while (k < close && s.charAt(k) >= '0' && s.charAt(k) <= '9')
                    slot = slot * 10 + s.charAt(k++) - '0';
                if (k == close) {
                    // A slot not pushed yet removes the placeholder without output.
                    if (slot < argCount)
                        argText.copyRange(out, slot == 0 ? 0 : argEnd[slot - 1], argEnd[slot]);
                    i = close;
                    continue;
                }
            }
            out.appendChar(c);
        }
    }

    /** appendEntry addressed by a full text id. */
    public static final void appendText(int textId, Packet out) {
        // 5340 splits into group 5, index 220.
        appendEntry(textId >> 10, textId & 0x3FF, out);
    }

    // ---- argument list

    /** Empties the argument list. */
    public static final void begin() {
        argCount = 0;
        // Keeps the capacity; only the used length drops.
        argText.length = 0;
    }

    /** Closes the slot whose text was just appended to argText. */
    private static final void endArg() {
        if (argCount == argEnd.length) {
            int[] grown = new int[argCount * 2];
            System.arraycopy(argEnd, 0, grown, 0, argCount);
            argEnd = grown;
        }
        argEnd[argCount++] = argText.length;
    }

    /** Pushes the magnitude of n, like appendNumber. */
    public static final void pushNumber(int n) {
        argText.appendNumber(n);
        endArg();
    }

    /** Pushes a copy of the text; the buffer may be reused at once. */
    public static final void pushArg(Packet p) {
        pushArgRange(p, 0, p.length);
    }

    /** Pushes a copy of characters start to end-1 of p. */
    public static final void pushArgRange(Packet p, int start, int end) {
        p.copyRange(argText, start, end);
        endArg();
    }

    public static final void pushString(String s) {
        argText.appendString(s);
        endArg();
    }

    /** Pushes a one-character argument. */
    public static final void pushChar(char c) {
        argText.appendChar(c);
        endArg();
    }

    /** Pushes entry (group, index), formatted with the arguments before it. */
    public static final void pushTextEntry(int group, int index) {
        // The entry's own placeholders can refer only to earlier slots, because this slot is
        // closed after it.
        appendEntry(group, index, argText);
        endArg();
    }

    /** Pushes the text of a full text id, such as a unit's name. */
    public static final void pushTextId(int textId) {
        appendText(textId, argText);
        endArg();
    }

    // ---- loading

    /** Reads /lang{language}_{group}.txt; null when the language has no such resource. */
    private static final String[] read(int language, int group) throws IOException {
        InputStream in = App.openResource("/lang" + language + "_" + group + ".txt");
        if (in == null)
            return null;
        // Starts small; addEntry grows the table to the largest index.
        String[] table = new String[16];
        try {
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            do {
                c = reader.read();
                // End of file also stores the last line, so a file need not end with a newline.
                if (c == -1 || c == '\n') {
                    table = addEntry(table, line);
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            } while (c != -1);
        } finally {
            // The stream is closed even when reading throws; the exception still reaches the
            // caller.
            in.close();
        }
        return table;
    }

    /** Stores an "index=text" line, with each \n in it made a newline; other lines are skipped. */
    private static final String[] addEntry(String[] table, StringBuffer line) {
        int eq = 0;
        int index = 0;
        int n = line.length();
        while (eq < n && line.charAt(eq) >= '0' && line.charAt(eq) <= '9')
            index = index * 10 + line.charAt(eq++) - '0';
        // Needs digits, then '=', then an index of at most 1023. "5=" stores an empty text, and a
        // line of bare digits is skipped.
        if (eq == 0 || eq == n || line.charAt(eq) != '=' || index > 0x3FF)
            return table;
        StringBuffer text = new StringBuffer(n);
        for (int i = eq + 1; i < n; i++) {
            char c = line.charAt(i);
            // Only "\n" is an escape here; other backslashes stay for the icon escapes.
            if (c == '\\' && i + 1 < n && line.charAt(i + 1) == 'n') {
                c = '\n';
                i++;
            }
            text.append(c);
        }
        if (index >= table.length) {
            String[] grown = new String[Math.max(index + 1, table.length * 2)];
            System.arraycopy(table, 0, grown, 0, table.length);
            table = grown;
        }
        // A later line with the same index replaces the earlier one.
        table[index] = text.toString();
        return table;
    }

    /** Loads the resident groups of the first language; an App.initAll stage. */
    public static final boolean init() {
        // Reports success even when the language is absent; languageId then reads -1.
        selectLanguage(languageId);
        return true;
    }

    /**
     * Loads a group of the current language (3, or a map's 6-15). A group the language lacks, or
     * one that fails to read, is left empty.
     */
    public static final void loadBank(int group) {
        try {
            // read gives null for a group the language lacks, so the group is left empty.
            groups[group] = read(loadedLanguage, group);
        } catch (IOException e) {
            groups[group] = null;
        }
    }

    public static final void unloadBank(int group) {
        groups[group] = null;
    }

    /**
     * Switches to the language: loads its resident groups (0, 1, 2, 4, 5 and its name, 16) and
     * every other group that is loaded. A language without a name is absent: languageId becomes
     * -1 and the texts stay as they are.
     */
    public static final void selectLanguage(int language) {
        try {
            // The name group decides whether the language exists at all.
            String[] name = read(language, 16);
            if (name != null) {
                // Built apart and swapped in only when every read succeeded, so an IOException
                // leaves the old texts in place.
                String[][] loaded = new String[GROUPS][];
                for (int g = 0; g < 16; g++)
                    if (groups[g] != null || (g < 6 && g != 3))
                        loaded[g] = read(language, g);
                loaded[16] = name;
                groups = loaded;
                // loadedLanguage changes only here.
                loadedLanguage = languageId = language;
                return;
            }
        } catch (IOException e) {
        }
        // loadedLanguage stays, so loadBank goes on reading the texts still loaded.
        languageId = -1;
    }

    /** Each group is a resource of its own, so a scan has nothing to open; this only brackets it. */
    public static final void beginLanguageScan() {
    }

    /** Loads the group as the given language has it, for the language menu's names. */
    public static final void loadLanguage(int language, int group) throws IOException {
        // Replaces the group in the current table, so its texts read in that language until
        // reloaded. On an IOException the group stays as it was.
        groups[group] = read(language, group);
    }

    /** Closes the bracket of beginLanguageScan. */
    public static final void endLanguageScan() {
    }

    // ---- glyphs

    /**
     * Where Canvas.drawChar finds c in the font sheet: [0] its cell, [1],[2] the cell's offset,
     * [3] a second cell drawn over it (0 for none) and [4],[5] that cell's offset. A character
     * without a glyph gets cell -1, which Canvas draws as '?'.
     */
    public static final int[] glyphInfo(char c) {
        int[] g = glyph;
        // The shared array is cleared each call; the previous result is gone.
        g[1] = g[2] = g[3] = g[4] = g[5] = 0;
        if (c >= 0xC0 && c <= 0xFF && c != 0xDF) {
            char base = ACCENT_BASE.charAt(c - 0xC0);
            int mark = ACCENT_MARK.charAt(c - 0xC0) - '0';
            // Cells count from '!', so 'A' is cell 0x20.
            g[0] = base - 0x21;
            if (mark != 0) {
                // Marks 1-7 give cells 0x74-0x7A.
                g[3] = 0x73 + mark;
                // A capital goes 1 pixel down, so that its mark sits on it within its line; a
                // cedilla hangs below either. Canvas draws 0xED 2 pixels right: it is drawn 2
                // pixels left here, so that it stands where an i does, under its mark.
                if (base < 'a' && mark != 7)
                    g[2] = 1;
                else if (c == 0xED)
                    g[1] = -2;
            }
        } else if (c > ' ' && c < 0x7F) {
            g[0] = c - 0x21;
        } else if (c >= 0x80 && c <= 0x8D) {
            // A private glyph's cell number equals its code.
            g[0] = c;
        } else if (c == 0xDF) {
            g[0] = 0x5E;
        } else if (c == 0xA1) {
            g[0] = 0x5F;
        } else if (c == 0xBF) {
            g[0] = 0x60;
        } else {
            g[0] = -1;
        }
        return g;
    }
}
