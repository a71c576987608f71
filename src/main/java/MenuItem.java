/**
 * One row of a menu screen (MenuScreen.items). Texts are packed text references
 * (Packet.textId); MenuScreen.NO_TEXT means none.
 */
public final class MenuItem {
    public int text;
    public int valueText;
    public int flags;
    public int action;
    public int param;
    public int helpText;

    /**
     * Every field is written, so a reused item keeps nothing of its former row.
     */
    public final void set(int text, int valueText, int flags, int action, int param, int helpText) {
        this.text = text;
        this.valueText = valueText;
        this.flags = flags;
        this.action = action;
        this.param = param;
        this.helpText = helpText;
    }

    /**
     * A header or separator row: no action, no parameter and no help text.
     */
    public final void setLine(int text, int valueText, int flags) {
        set(text, valueText, flags, 0, 0, MenuScreen.NO_TEXT);
    }

    /**
     * Loads the help text shown under the menu for this row.
     */
    public final void loadHelp(Packet packet) {
        // Appends to packet; a caller that wants only the help text empties it first.
        Packet.appendText(helpText, packet);
    }
}
