/**
 * Stand-in for the extras screen, which these sources use but do not hold: the title menu shows
 * its item (text 5/73) when isAvailable is true, and menu 25 opens it in Game state 22. Here it is
 * a plain screen with the extras title that any key closes, back to the menu it was opened from.
 */
public final class Extras {

    /** The stand-in is always there. */
    public boolean isAvailable() {
        return true;
    }

    /** Nothing to prepare: the screen has no state. */
    public void open() {
    }

    /** Draws the screen: the extras title on black. */
    public void paint(Canvas c) {
        c.fillRectBlack(0, 0, Game.screenRect[2], Game.screenRect[3]);
        Packet text = Packet.obtain();
        Packet.appendEntry(5, 73, text);
        c.drawTextLine(text, Game.centerX, Game.screenRect[3] / 2, 3);
        text.release();
    }

    /** Any key closes the screen; false means it is closed. */
    public boolean keyPressed(int action) {
        return false;
    }
}
