/*
 * Runs the game's menu screens, with all state held in static fields. loadMenuData reads the
 * packed menu table and entry words, which loadMenuEntries later needs. setMenu and navigateTo
 * pick a screen id, and openMenuScreen fills the shared items pool from those tables or from game
 * state and text banks. paintMenu draws whatever items, cursor, scrollOffset and layoutMode
 * currently hold. handleKey turns key actions into cursor moves, paging, going back or
 * activateItem, whose action codes open other screens, toggle settings or hand control to the
 * game. A bounded back stack of menu ids and cursors lets goBack return to the screen that called
 * navigateTo, and dynamic labels refer to Packet argument slots in push order.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Menu system: loads the menu tables, builds the item list of each menu screen, draws it,
 * handles key input and runs the action bound to the selected item.
 */
public final class MenuScreen implements Runnable
{
    public static int gap = 0;
    /**
     * One packed word per menu, read by loadMenuData and searched linearly by loadMenuEntries to
     * find where a menu's slice of menuEntries ends.
     */
    private static int[] menuTable;
    /**
     * Two words per menu item: word0 holds the text index in its high 16 bits and the item flags
     * in its low 16; word1 holds the help text index in its high 16 bits, the action in bits 8-15
     * and the param in bits 0-7.
     */
    private static int[] menuEntries;
    /**
     * Level index that activating an item on menu 1 loads while Game.levelComplete is false.
     */
    public static short pendingLevel;
    /**
     * Item slot or message index chosen by actions 24 and 29; menus 75 and 54 and actions 20 and
     * 21 read it.
     */
    public static byte selectedItem;
    /**
     * Entity type shown on detail menu 69; openItemDetail sets it, and it stays null when the
     * detail uses fixed texts or the menu has no entity.
     */
    private static EntityType detailEntity;
    /**
     * Cursor and scroll offset pairs per inventory page: page p uses indexes 2p and 2p + 1, so the
     * ten ints hold pages 0 to 4.
     */
    public static int[] savedCursors = new int[10];
    /**
     * Text id compared with item texts to mark blank rows; moveCursor skips such rows and
     * paintMenu draws nothing for them unless flag 0x40 is set.
     */
    public static final int NO_TEXT = Packet.textId(5, 0);
    public static Image titleImage;
    public static Image backgroundImage;
    public static Image toggleIcons;
    /**
     * Pool of 50 reusable items; screens overwrite the first itemCount entries instead of
     * allocating, and addItem calls failWithCode(100) when all 50 are taken.
     */
    public static MenuItem[] items = new MenuItem[50];
    public static int itemCount;
    /**
     * openMenuScreen keeps cursor and scrollOffset only when the menu it builds equals
     * previousMenu, that is when a screen is rebuilt in place.
     */
    public static int currentMenu;
    public static int previousMenu;
    public static int cursor;
    public static int scrollOffset;
    /**
     * Screen layout taken from the menu table or set by openMenuScreen; 5 and 7 are text views
     * where the arrows scroll and no cursor is drawn, and every other value only chooses the text
     * column in paintMenu.
     */
    public static int layoutMode;
    /**
     * Rows that fit on screen, recomputed on every paintMenu; moving, paging and scrolling use the
     * value from the last paint, and loadMenuData sets it to 0.
     */
    private static int visibleRows;
    /**
     * Decimal number built from typed digits by enterCheatDigit; menu changes, selection and
     * activation set it back to 0.
     */
    private static int cheatCode;
    public static int spare;
    private static int focusOff = 0;
    private static int focusOn = 1;
    /**
     * focusState becomes focusOn when paintMenu draws the cursor and focusOff on any cursor move
     * or menu change, so the next paint clips to focusRect only when nothing moved in between.
     */
    private static int focusState;
    /**
     * Back stack of menu ids with the cursor each had when pushed; the cursor is kept as a byte,
     * and pushMenu reports an error once the stack reaches ten entries.
     */
    private static int stackSize = 0;
    private static int[] stackMenus = new int[10];
    private static byte[] stackCursors = new byte[10];
    /**
     * Out parameter that popMenu fills with the popped cursor.
     */
    private static int[] poppedCursor = new int[1];
    /**
     * Title and body of detail menu 69; openItemDetail obtains both, and addTextLines releases
     * them when that menu is built.
     */
    public static Packet detailTitle;
    public static Packet detailBody;
    /**
     * Level index chosen by action 30 and shown by menu 33.
     */
    public static int selectedLevel;
    /**
     * When set, resetMenuEntry sends the game to state 20 instead of 3, and confirming on menu 69
     * closes the menu.
     */
    public static boolean confirmPending;
    /**
     * Cursor area as x, y, width, height, written by paintMenu and used to clip the next paint.
     */
    private static int[] focusRect = new int[4];
    /**
     * Settings as they were when menu 17 or 34 was built, compared by checkSettingsChanged.
     */
    private static boolean prevVibrationEnabled;
    private static boolean prevSoundEnabled;
    private static int prevLanguage;

    /**
     * Loads the menu table and the menu entries from "/menus.bin" and resets the menu state.
     */
    public static final boolean loadMenuData()
    {
        App.yieldFrame();

        try
        {
            InputStream stream;
            // The first 4 bytes hold two shorts: the number of words in the menu table and in the
            // entry table.
            DataReader.fill(stream = App.openResource("/menus.bin"), 4);
            short menuCount = DataReader.readShort(0);
            short entryCount = DataReader.readShort(2);
            menuTable = new int[menuCount];
            menuEntries = new int[entryCount];

            // both tables are read in chunks of at most 10240 bytes
            int index = 0;
            int offset = 0;
            int chunk;
            do
            {
                chunk = (menuCount << 2) - offset > 10240 ? 10240 : (menuCount << 2) - offset;
                DataReader.fill(stream, chunk);
                // pos runs from 4 to chunk in steps of 4, so each pass reads chunk / 4 ints from
                // the bytes DataReader.fill just loaded.
                for (int pos = 4; pos <= chunk; pos += 4)
                {
                    menuTable[index++] = DataReader.nextInt();
                }
            }
            while ((offset += chunk) < menuCount << 2);

            App.yieldFrame();
            int entryIndex = 0;
            int entryOffset = 0;
            int entryChunk;
            do
            {
                entryChunk = (entryCount << 2) - entryOffset > 10240 ? 10240 : (entryCount << 2) - entryOffset;
                DataReader.fill(stream, entryChunk);
                for (int pos = 4; pos <= entryChunk; pos += 4)
                {
                    menuEntries[entryIndex++] = DataReader.nextInt();
                }
            }
            while ((entryOffset += entryChunk) < entryCount << 2);
            stream.close();
        }
        catch (IOException e)
        {
            // A read error is reported with code 21, but the pool and state below are still reset
            // and the method still returns true.
            App.showError(e, 21);
        }

        // Every MenuItem in the pool is created here; screens then only change the fields of these
        // objects.
        for (int i = 0; i < items.length; i++)
        {
            items[i] = new MenuItem();
        }

        // Starts with no menu open, no items and the default layout.
        itemCount = 0;
        backgroundImage = null;
        currentMenu = 0;
        cursor = 0;
        scrollOffset = 0;
        layoutMode = 0;
        visibleRows = 0;
        cheatCode = 0;
        confirmPending = false;
        return true;
    }

    /**
     * Pads a separator line on both sides up to the given width.
     */
    public static final void centerText(Packet msg, int width)
    {
        // padding is the filler count per side once the text gains a space on each side; e.g.
        // width 20 and a 6-character text give (20 - 8) / 2 = 6 fillers per side, 20 characters in
        // all.
        int padding = (width - (msg.length + 2)) / 2;
        if (msg.length > 0)
        {
            msg.insertChar(' ', 0);
            msg.appendChar(' ');
        }
        else
        {
            msg.appendChar('\u0080');
            msg.appendChar('\u0080');
            msg.appendChar('\u0080');
        }

        for (int i = 0; i < padding; i++)
        {
            msg.insertChar('\u0080', 0);
            msg.appendChar('\u0080');
        }
    }

    /**
     * Collects typed digits and runs the matching cheat code.
     */
    public static final boolean enterCheatDigit(int code)
    {
        // Shifts in one decimal digit; e.g. the keys 3, 6, 6, 6 give 3, 36, 366 and 3666.
        cheatCode *= 10;
        cheatCode += code;
        // Opens menu 63 from its top row, and navigateTo pushes the current menu so back returns
        // to it.
        if (cheatCode == 3666)
        {
            cheatCode = 0;
            cursor = 0;
            scrollOffset = 0;
            navigateTo(63);
            return true;
        }

        // Reloads the current level and reports the key as used; cheatCode is not cleared on this
        // path.
        if (cheatCode == 1666)
        {
            Game.loadLevel(Game.currentLevelIndex, true);
            return true;
        }

        // Restores the GameState defaults but returns false, so handleKey still handles the digit
        // as a normal key.
        if (cheatCode == 4332)
        {
            GameState.initDefaults();
        }
        else if (cheatCode == 3366)
        {
            cheatCode = 0;
            // Only menus with id 28 or above finish the level here.
            if (currentMenu >= 28)
            {
                Game.finishLevel(false);
            }
        }

        return false;
    }

    public static final void moveDown()
    {
        // Flag 0x100 marks a multi-line text item: the arrow scrolls its text by one row instead
        // of moving the cursor.
        if ((items[cursor].flags & 0x100) != 0)
        {
            scrollItem(cursor, 1, visibleRows);
            return;
        }

        moveCursor(1);
    }

    public static final void moveUp()
    {
        if ((items[cursor].flags & 0x100) != 0)
        {
            scrollItem(cursor, -1, visibleRows);
            return;
        }

        moveCursor(-1);
    }

    public static final boolean pageDown()
    {
        if ((items[cursor].flags & 0x100) != 0)
        {
            // For a text item the result is whether the text moved, which activateItem on menu 54
            // uses to tell that the last page was shown.
            return scrollItem(cursor, visibleRows, visibleRows);
        }

        // Steps up to visibleRows times; moveCursor wraps past the last item, so a cursor that
        // ends above where it started is stepped back and paging stops there.
        int cursorAnchor = cursor;
        for (int step = 0; step < visibleRows && cursor != itemCount - 1; step++)
        {
            moveCursor(1);
            if (cursor < cursorAnchor)
            {
                moveCursor(-1);
                break;
            }
        }

        // Returns whether the cursor moved at all.
        return cursorAnchor != cursor;
    }

    public static final void pageUp()
    {
        if ((items[cursor].flags & 0x100) != 0)
        {
            scrollItem(cursor, -visibleRows, visibleRows);
            return;
        }

        // Same as pageDown upward: a wrap from the top to the bottom is undone with one step down.
        int cursorAnchor = cursor;
        for (int step = 0; step < visibleRows && cursor != 0; step++)
        {
            moveCursor(-1);
            if (cursor >= cursorAnchor)
            {
                moveCursor(1);
                return;
            }
        }
    }

    /**
     * Scrolls a multi-line text item. Its param packs the total line count (bits 26-31),
     * the first shown line (bits 20-25), the shown length (bits 10-19) and the start offset (bits 0-9).
     */
    public static final boolean scrollItem(int index, int delta, int rows)
    {
        // Only an item with flag 0x100 is scrolled; any other call returns false.
        if (index <= itemCount && (items[index].flags & 0x100) != 0)
        {
            Packet text = Packet.obtain();
            // Copies the item's text into a scratch packet so the '|' row breaks can be searched.
            Packet.appendText(items[index].text, text);
            int totalRows = items[index].param >> 26 & 0x3f;
            int scrollRow = items[index].param >> 20 & 0x3f;
            int rowStart;
            int oldStart = rowStart = items[index].param & 0x3ff;
            if (delta > 0)
            {
                // Scrolls down by at most the rows left below the view; e.g. 20 rows with row 5
                // first and 8 shown allow min(delta, 7) steps, each moving rowStart just past the
                // next '|'.
                for (int remaining = Math.min(delta, totalRows - (scrollRow + rows)); remaining > 0; remaining--)
                {
                    rowStart = text.indexOf('|', rowStart) + 1;
                    scrollRow++;
                }
            }
            else
            {
                // Scrolling up is limited to scrollRow steps, each searching back for a '|' before
                // rowStart.
                for (int remaining = Math.min(Math.abs(delta), scrollRow); remaining > 0; remaining--)
                {
                    rowStart = text.lastIndexOf('|', rowStart - 1) + 1;
                    scrollRow--;
                }
            }

            // Counts rows breaks forward from the new start to find where the shown text ends; if
            // the text ends first, the shown part runs to its end.
            int endPos = rowStart;
            while (rows > 0)
            {
                if ((endPos = text.indexOf('|', endPos)) == -1)
                {
                    endPos = text.length;
                    break;
                }

                rows--;
                endPos++;
            }

            // Repacks the four fields; e.g. 20 rows, first row 3, a 120-character span at offset
            // 90 give 20 << 26 | 3 << 20 | 120 << 10 | 90, and the masks keep counts to 6 bits and
            // offsets to 10 bits.
            items[index].param = (totalRows & 0x3f) << 26 | (scrollRow & 0x3f) << 20 | (endPos - rowStart & 0x3ff) << 10 | rowStart & 0x3ff;
            text.release();
            // Reports whether the view moved, so callers can tell the text was already at its end.
            return rowStart != oldStart;
        }

        return false;
    }

    public static final void confirmSelection()
    {
        // The text layouts 5 and 7 do nothing here; activateItem handles confirming on them.
        if (layoutMode != 5 && layoutMode != 7)
        {
            cheatCode = 0;
            // Items with flag 0x20 open their detail screen; others run their action, unless it is
            // 0.
            if ((items[cursor].flags & 0x20) == 0)
            {
                if (items[cursor].action != 0)
                {
                    activateCurrent();
                }
                return;
            }

            openItemDetail();
        }
    }

    public static final void goBack()
    {
        // Settings menus 17 and 34 apply changed sound, vibration or language before leaving.
        if (currentMenu == 17 || currentMenu == 34)
        {
            checkSettingsChanged();
        }

        if (stackSize != 0)
        {
            // popMenu runs first and fills poppedCursor; the cursor is assigned after setMenu
            // because openMenuScreen sets it to 0 when the menu differs from the one being left.
            setMenu(popMenu(poppedCursor));
            cursor = poppedCursor[0];
            // If the restored menu now has fewer items, moveCursor(-1) moves the cursor back from
            // past the end.
            if (cursor >= itemCount)
            {
                moveCursor(-1);
            }
            return;
        }

        // With an empty stack only menus 28, 56, 55, 54, 40 or a pending confirmation close the
        // menu through resetMenuEntry; menu 24 returns to menu 3 and any other stays open.
        if (currentMenu != 28 && currentMenu != 56 && currentMenu != 55 && !confirmPending && currentMenu != 54 && currentMenu != 40)
        {
            if (currentMenu == 24)
            {
                setMenu(3);
            }
            return;
        }

        resetMenuEntry();
    }

    /**
     * Moves the cursor by {@code direction}, wrapping around and skipping empty, hidden or
     * disabled items, and keeps the cursor inside the visible rows. Text screens scroll instead.
     */
    private static final void moveCursor(int direction)
    {
        // A cursor move clears focusState so the next paint redraws the whole screen rather than
        // the old cursor area.
        focusState = focusOff;
        if (layoutMode != 5 && layoutMode != 7)
        {
            do
            {
                // Steps until an item has text and has neither flag 0x8000 nor flag 0x0001 set.
                cursor += direction;
                // Past either end the cursor wraps to the other end and keeps stepping the same
                // way; e.g. moving up from 0 in a 5-item list lands on 4, or on 3 when item 4 is
                // blank.
                if (cursor >= itemCount || cursor < 0)
                {
                    if (cursor < 0)
                    {
                        cursor = itemCount - 1;
                    }
                    else
                    {
                        cursor = 0;
                    }

                    while (items[cursor].text == NO_TEXT || (items[cursor].flags & 0x8001) != 0)
                    {
                        cursor += direction;
                    }
                    break;
                }
            }
            while (items[cursor].text == NO_TEXT || (items[cursor].flags & 0x8001) != 0);

            // Moving up, the view follows the cursor; the first test covers a wrap to the bottom,
            // e.g. 10 items with 4 rows put the cursor on 9 and scrollOffset on 6.
            if (visibleRows != 0 && direction < 0)
            {
                if (cursor - visibleRows + 1 > scrollOffset)
                {
                    scrollOffset = cursor - visibleRows + 1;
                    return;
                }

                if (cursor < scrollOffset)
                {
                    scrollOffset = cursor;
                    return;
                }
            }
            else if (visibleRows != 0)
            {
                // Moving down past the last shown row makes the cursor the bottom row, e.g. 4 rows
                // from offset 0 with cursor 4 give offset 1; a wrap to the top scrolls back to the
                // cursor.
                if (cursor > scrollOffset + visibleRows - 1)
                {
                    scrollOffset = cursor - visibleRows + 1;
                    return;
                }

                if (scrollOffset > cursor)
                {
                    scrollOffset = cursor;
                }
            }
            return;
        }

        // In text layouts 5 and 7 the arrows scroll one row at a time between 0 and itemCount -
        // visibleRows, and the cursor is kept on the top shown row.
        if (direction < 0 && scrollOffset > 0)
        {
            scrollOffset += direction;
        }
        else if (direction > 0 && scrollOffset < itemCount - visibleRows)
        {
            scrollOffset += direction;
        }

        cursor = scrollOffset;
    }

    /**
     * Switches to {@code menuId} and builds its items; menu 0 closes the menu.
     */
    public static final void setMenu(int menuId)
    {
        cheatCode = 0;
        focusState = focusOff;
        // In demo mode with demoLocked set, requests for menu 28 show menu 56 instead.
        if (menuId == 28 && Game.demoMode && Game.demoLocked)
        {
            menuId = 56;
        }

        // Menus 3, 28 and 56 start with an empty back stack.
        if (menuId == 3 || menuId == 28 || menuId == 56)
        {
            clearStack();
        }

        if (menuId == 20)
        {
            focusState = focusOff;
        }

        // previousMenu is set before building so openMenuScreen keeps the position only when the
        // same menu is rebuilt, as the debug toggles do with setMenu(63).
        previousMenu = currentMenu;
        currentMenu = menuId;
        if (currentMenu != 0)
        {
            openMenuScreen(currentMenu);
            // After building, a cursor past the end or on an unselectable row is moved onto a
            // usable item.
            if (cursor >= itemCount)
            {
                moveCursor(-1);
            }
            else if (items[cursor].text == NO_TEXT || (items[cursor].flags & 0x8001) != 0)
            {
                moveCursor(1);
            }

            // Showing any menu puts the game in state 1 if it is not there already.
            if (Game.state != 1)
            {
                Game.setState(1);
            }
        }
        else
        {
            // Menu 0 leaves through resetMenuEntry, and currentMenu is then 0.
            resetMenuEntry();
            currentMenu = 0;
        }
    }

    /**
     * Draws the current menu: background, optional status line, scroll bar, the visible items
     * with cursor and icons, and the help text of the selected item.
     */
    public static final void paintMenu(Canvas canvas)
    {
        // Both names refer to one array: indexes 0 and 1 are used as the screen origin, 2 and 3 as
        // width and height.
        int[] screenRect = Game.screenRect;
        int[] screenOrigin = Game.screenRect;
        int[] rect = focusRect;
        int lineHeight = 12;
        Packet text = Packet.obtain();
        Packet valueText = Packet.obtain();
        // If the last paint drew the cursor and nothing moved since, drawing is clipped to that
        // 16x16 cursor area.
        if (focusState == focusOn)
        {
            canvas.setClip(rect[0], rect[1], rect[2], rect[3]);
        }

        MenuItem selected;
        // A text-scroll item in the cursor row turns the whole screen into a scrolling text view.
        boolean scrollText = ((selected = items[cursor]).flags & 0x100) != 0;
        int y = 1;
        // Menus 28 and above, except 33, draw on a game panel with 14-pixel rows; the others use
        // 12-pixel rows over a filled rectangle and an optional centered background.
        if (currentMenu >= 28 && currentMenu != 33)
        {
            Game.drawPanel(canvas, 0, 0, screenRect[2], screenRect[3], 0);
            lineHeight += 2;
        }
        else
        {
            canvas.fillRectFromArray(screenRect);
            if (backgroundImage != null)
            {
                backgroundImage.getWidth();
                int height = backgroundImage.getHeight();
                canvas.drawImageAnchored(backgroundImage, screenRect[2] / 2, screenRect[3] / 2, 3);
                // Items start below the middle of the centered background: y = 1 + height / 2 + 4
                // - origin y, plus half the spare height when the image is shorter than the
                // screen.
                y = 1 + (height / 2 + 4 - screenOrigin[1]);
                if (height < screenRect[3])
                {
                    y += (screenRect[3] - height) / 2;
                }
            }
        }

        if (currentMenu == 3)
        {
            y -= 12;
        }
        else if (currentMenu == 25)
        {
            y += 15;
        }

        int availableHeight = screenRect[3];
        // Menus 70 to 78 show a status line of three slot counters, the third out of 200, over a
        // double rule; it takes one row off the list height.
        if (currentMenu >= 70 && currentMenu <= 78)
        {
            text.setLength(0);
            text.appendChar('\u008d');
            text.appendNumber(GameState.slotCounts.get(0));
            text.appendString("/");
            text.appendNumber(GameState.slotCounts.get(1));
            text.appendString("   ");
            text.appendChar('\u008b');
            text.appendNumber(GameState.slotCounts.get(2));
            text.appendString("/");
            text.appendNumber(200);
            canvas.drawTextLine(text, Game.centerX, y, 1);
            canvas.setColor(-16777216);
            canvas.drawLine(0, y + (lineHeight - 3), screenRect[2], y + (lineHeight - 3));
            canvas.drawLine(0, y + (lineHeight - 2), screenRect[2], y + (lineHeight - 2));
            availableHeight -= lineHeight;
            y += lineHeight;
        }

        int x;
        // layoutMode picks the left text x, and the default centers at width / 2; layout 5 also
        // starts at the top and layout 6 centers the list, e.g. 6 rows of 12 pixels on a 180-pixel
        // screen start at (180 - 72) / 2 = 54.
        if (layoutMode == 2)
        {
            x = 90;
        }
        else if (layoutMode == 1)
        {
            x = 16;
        }
        else if (layoutMode == 5)
        {
            if (currentMenu >= 28 && currentMenu != 33)
            {
                x = 16;
            }
            else
            {
                x = 1;
            }

            y = -screenOrigin[1] + 1;
        }
        else if (layoutMode == 7)
        {
            x = 16;
        }
        else if (layoutMode == 6)
        {
            x = 0;
            y = (Game.screenRect[3] - itemCount * lineHeight) / 2;
        }
        else if (layoutMode == 8)
        {
            x = 13;
        }
        else if (layoutMode == 4)
        {
            x = 0;
        }
        else
        {
            x = screenRect[2] / 2;
        }

        boolean showHelp = false;
        // Help text shows when the selected item has one, except on menus 1 and 17.
        if (currentMenu != 1 && currentMenu != 17 && cursor < itemCount && selected.helpText != NO_TEXT)
        {
            showHelp = true;
        }

        if (showHelp)
        {
            // The help line takes two rows from the list; e.g. 200 pixels of 14-pixel rows give 14
            // rows, 12 with help.
            visibleRows = availableHeight / lineHeight;
            visibleRows -= 2;
        }
        else
        {
            visibleRows = availableHeight / lineHeight;
        }

        // A text view's scroll bar follows the first row and total row count packed in item 0;
        // otherwise a bar appears only when items overflow the rows.
        if (scrollText)
        {
            int param;
            int firstRow = (param = items[0].param) >> 20 & 0x3f;
            Game.drawScrollBar(canvas, screenRect[2], y, visibleRows * lineHeight, firstRow, firstRow + visibleRows, param >> 26 & 0x3f, visibleRows);
        }
        else if (visibleRows > 0 && itemCount > visibleRows)
        {
            Game.drawScrollBar(canvas, screenRect[2], y, visibleRows * lineHeight, scrollOffset, scrollOffset + visibleRows, itemCount, visibleRows);
        }

        MenuItem[] menuItems = items;
        // Draws from scrollOffset until visibleRows rows are used; items with flag 0x8000 take no
        // row, and blank items advance y without drawing.
        for (int row = scrollOffset; row < itemCount; row++)
        {
            MenuItem item = menuItems[row];
            int rightX = screenRect[2] - 2;
            if ((item.flags & 0x8000) == 0)
            {
                if (item.text != NO_TEXT || (item.flags & 0x40) != 0)
                {
                    text.setLength(0);
                    if ((item.flags & 0x400) != 0)
                    {
                        text.appendChar('\u0087');
                        text.appendString(" ");
                    }

                    Packet.appendText(item.text, text);
                    // Text is upper-cased unless flag 2 is set or the screen is a text view; the
                    // line builders addLinesWithStyle and addTextLines set flag 2.
                    if ((item.flags & 2) == 0 && !scrollText)
                    {
                        text.toUpperCase();
                    }

                    // Flag 0x40 makes a separator line whose width is counted in 7-pixel cells
                    // from x to the right edge, e.g. width 176 at x 16 gives 22 cells, or 21 when
                    // a scroll bar takes room.
                    if ((item.flags & 0x40) != 0)
                    {
                        int width = (screenRect[2] - x) / 7;
                        if (visibleRows > 0 && itemCount > visibleRows)
                        {
                            width--;
                        }

                        centerText(text, width);
                    }

                    int textX;
                    // Flag 8 centers the text on centerX shifted by half of x, 7 pixels further
                    // left when a scroll bar is shown; otherwise the text starts at x and any
                    // value text is right-aligned near the right edge.
                    if ((item.flags & 8) != 0)
                    {
                        int halfWidth = text.measure(0, text.length, false) >> 1;
                        if (visibleRows != 0 && itemCount > visibleRows)
                        {
                            textX = Game.centerX + (x >> 1) - 7 - halfWidth;
                        }
                        else
                        {
                            textX = Game.centerX + (x >> 1) - halfWidth;
                        }
                    }
                    else
                    {
                        textX = x - screenOrigin[0];
                        if (item.valueText != NO_TEXT)
                        {
                            if (visibleRows > 0 && itemCount > visibleRows)
                            {
                                rightX -= 7;
                            }

                            valueText.setLength(0);
                            Packet.appendText(item.valueText, valueText);
                            if ((item.flags & 2) == 0)
                            {
                                valueText.toUpperCase();
                            }

                            canvas.drawTextLine(valueText, rightX - 2, y, 24);
                        }
                    }

                    // Only non-text layouts draw the cursor, a popup whose x offset cycles through
                    // four cursorBounce entries, one per 100 ms; focusRect records its 16x16 area
                    // for a clipped repaint.
                    if (layoutMode != 5 && layoutMode != 7 && row == cursor)
                    {
                        int cursorX = textX + Game.cursorBounce[App.elapsedTime / 100 % 4];
                        focusState = focusOn;
                        rect[0] = screenOrigin[0] + textX - 8;
                        rect[1] = screenOrigin[1] + y + lineHeight / 2 - 8;
                        rect[2] = 16;
                        rect[3] = 16;
                        canvas.drawPopup(cursorX, y, 8);
                        textX += 4;
                    }

                    // Flags 0x800 and 0x1000 pick one of two icon columns in toggleIcons, with
                    // param 0 drawing the 12-pixel upper part and 1 the 10-pixel lower part;
                    // addMenuBlock gives an objective's two rows params 0 and 1.
                    if ((item.flags & 0x800) != 0)
                    {
                        if (item.param == 0)
                        {
                            canvas.drawImageRegionAt(toggleIcons, 0, 0, 11, 12, textX + 5, y);
                            canvas.drawImageRegionAt(Game.fontImage, 54, 72, 9, 12, textX + 5, y);
                        }
                        else if (item.param == 1)
                        {
                            canvas.drawImageRegionAt(toggleIcons, 0, 12, 11, 10, textX + 5, y);
                        }
                    }
                    else if ((item.flags & 0x1000) != 0)
                    {
                        if (item.param == 0)
                        {
                            canvas.drawImageRegionAt(toggleIcons, 11, 0, 11, 12, textX + 5, y);
                        }
                        else if (item.param == 1)
                        {
                            canvas.drawImageRegionAt(toggleIcons, 11, 12, 11, 10, textX + 5, y);
                        }
                    }

                    // Any icon shifts the text 20 pixels to the right.
                    if ((item.flags & 0x800) != 0 || (item.flags & 0x1000) != 0)
                    {
                        textX += 20;
                    }

                    // Text views draw only the slice that scrollItem or showMessage stored in
                    // param.
                    if (scrollText)
                    {
                        canvas.drawTextLineStyled(text, textX, y, lineHeight, 0, item.param & 0x3ff, item.param >> 10 & 0x3ff);
                    }
                    else
                    {
                        canvas.drawTextLine(text, textX, y, 0);
                    }

                    if ((item.flags & 4) != 0)
                    {
                        int length = text.length;
                        text.setLength(0);
                        for (int i = 0; i < length; i++)
                        {
                            text.appendChar('\u0089');
                        }

                        canvas.drawTextLine(text, textX, y, 0);
                    }

                    // Flag 0x4000 draws the alert icon left of the text and flag 0x2000 right
                    // after its measured width, using flip modes 5 and 6.
                    if ((item.flags & 0x4000) != 0)
                    {
                        canvas.drawImageRegionFlip(HudOverlay.alertIcon, 0, 0, 12, 12, textX - 17, y, 0, 5);
                    }

                    if ((item.flags & 0x2000) != 0)
                    {
                        int arrowX = textX + text.measure(0, text.length, false);
                        canvas.drawImageRegionFlip(HudOverlay.alertIcon, 0, 0, 12, 12, arrowX + 5, y, 0, 6);
                    }
                }

                y += lineHeight;
                if (visibleRows != 0 && row == scrollOffset + visibleRows - 1)
                {
                    break;
                }
            }
        }

        if (showHelp)
        {
            int helpX = x;
            // The help line sits two rows above the bottom on a row boundary; e.g. height 200 with
            // 14-pixel rows gives (14 - 2) * 14 + 1 = 169.
            int lineY = (screenRect[3] / lineHeight - 2) * lineHeight + 1;
            canvas.setColor(-16777216);
            canvas.drawLine(0, lineY - 1, screenRect[2], lineY - 1);
            canvas.drawLine(0, lineY, screenRect[2], lineY);
            Packet helpText = Packet.obtain();
            selected.loadHelp(helpText);
            canvas.drawTextLine(helpText, helpX, lineY + 2, 0);
            helpText.release();
        }

        if (focusState == focusOn)
        {
            canvas.resetClip();
        }

        text.release();
        valueText.release();
    }

    public static final void addTextLines(int start, Packet text, int width)
    {
        addTextLines(start, text, width, 0, 0);
    }

    /**
     * Wraps the text to {@code width} and adds one item per line starting at {@code start}.
     * Releases the text afterwards.
     */
    public static final void addTextLines(int start, Packet text, int width, int flags, int param)
    {
        // itemCount is set to start first, so items from start on are replaced.
        itemCount = start;
        text.wrap(width);
        int lineStart;
        int lineEnd;
        // Each '|' from wrap ends a line; each line is pushed as one Packet argument and the item
        // shows it through lastArgText, with flag 2 so its case is kept.
        for (lineStart = 0; (lineEnd = text.indexOf('|', lineStart)) >= 0; lineStart = lineEnd + 1)
        {
            Packet.pushArgRange(text, lineStart, lineEnd);
            items[start++].set(lastArgText(), NO_TEXT, 2 | flags, 0, param, NO_TEXT);
        }

        // The part after the last '|' is always added, even when it is empty.
        Packet.pushArgRange(text, lineStart, text.length);
        items[start++].set(lastArgText(), NO_TEXT, 2 | flags, 0, param, NO_TEXT);
        itemCount = start;
        text.release();
    }

    /**
     * Leaves the menu: back into the game when confirmation was pending, otherwise to state 3.
     */
    public static final void resetMenuEntry()
    {
        // With no items left, a later paint draws nothing.
        itemCount = 0;
        if (confirmPending)
        {
            Game.setState(20);
            confirmPending = false;
            return;
        }

        // Both clocks are set to now, so the next frame measures time from this moment.
        App.elapsedTime = App.lastTime = App.elapsedMillis();
        Game.setState(3);
    }

    /**
     * Builds the item list of the given menu screen.
     */
    public static final void openMenuScreen(int id)
    {
        int languageFlags = 0;
        MenuItem[] menuItems = items;
        // Cursor and scroll start at 0 only when switching to a different menu; rebuilding the
        // same one keeps the position.
        if (id != previousMenu)
        {
            scrollOffset = 0;
            cursor = 0;
        }

        itemCount = 0;
        Packet text = Packet.obtain();
        // Starts a fresh argument list; labels built with pushArg below refer to slots 220 onward
        // in push order.
        Packet.begin();
        switch (id)
        {
            case 1:
                // Level summary: the objectives of the current level with progress and buttons,
                // then sound 5 and a HUD refresh.
                setupMenu(id);
                addMenuBlock(Game.currentLevelIndex - 1, false, true, true);
                Sound.playSound(5);
                Game.refreshHud();
                break;
            case 3:
                // The first row is a centered item with action 22 when a save exists, otherwise a
                // blank row that keeps later rows in place.
                if (GameWorld.hasSave())
                {
                    addItem(Packet.textId(5, 66), NO_TEXT, 8, 22, 0, NO_TEXT);
                }
                else
                {
                    addSimpleItem(NO_TEXT, NO_TEXT, 4);
                }

                backgroundImage = titleImage;
                setupMenu(id);
                // Entries showing text 73 get flag 0x8000 when extras are unavailable, so they
                // take no row and cannot be selected.
                if (!App.gameScreen.extras.isAvailable())
                {
                    int hiddenText = Packet.textId(5, 73);
                    for (int i = 0; i < itemCount; i++)
                    {
                        if (menuItems[i].text == hiddenText)
                        {
                            menuItems[i].flags |= 0x8000;
                        }
                    }
                }
                break;
            case 4:
            case 16:
                backgroundImage = null;
                setupMenu(id);
                break;
            // Screens 5 to 12 set layout 5 and show a wrapped text from bank 3 with no background.
            case 5:
                layoutMode = 5;
                backgroundImage = null;
                openTextMenu((short) 6);
                break;
            case 6:
                layoutMode = 5;
                backgroundImage = null;
                openTextMenu((short) 7);
                break;
            case 7:
                layoutMode = 5;
                backgroundImage = null;
                openTextMenu((short) 8);
                break;
            case 8:
                layoutMode = 5;
                backgroundImage = null;
                showAbout();
                break;
            case 9:
                layoutMode = 5;
                backgroundImage = null;
                openTextMenu((short) 1);
                break;
            case 10:
                layoutMode = 5;
                backgroundImage = null;
                openTextMenu((short) 3);
                break;
            case 11:
                layoutMode = 5;
                backgroundImage = null;
                openTextMenu((short) 5);
                break;
            case 12:
                layoutMode = 5;
                backgroundImage = null;
                openTextMenu((short) 9);
                break;
            case 13:
                // Yes and no prompts: addTextItem takes the text index, whether yes is the
                // default, and the action and param of yes.
                layoutMode = 4;
                backgroundImage = titleImage;
                addTextItem((short) 100, 0, 8, 0);
                break;
            case 14:
                layoutMode = 6;
                backgroundImage = null;
                addTextItem((short) 101, 0, 1, 16);
                break;
            case 15:
                layoutMode = 6;
                backgroundImage = null;
                addTextItem((short) 102, 0, 7, 0);
                break;
            case 17:
            case 34:
                setupMenu(id);
                // Sound and vibration show on or off; item 3 gets param 19 on menu 17 and 35 on
                // menu 34, the two language screens built below.
                menuItems[1].valueText = textIdFor(Sound.isVibrationEnabled());
                menuItems[2].valueText = textIdFor(Sound.isSoundEnabled());
                menuItems[3].valueText = Packet.textId(16, 0);
                if (id == 17)
                {
                    menuItems[3].param = 19;
                }
                else
                {
                    menuItems[3].param = 35;
                }

                // The current values are kept so checkSettingsChanged can tell what changed when
                // the menu is left.
                prevVibrationEnabled = Sound.isVibrationEnabled();
                prevSoundEnabled = Sound.isSoundEnabled();
                break;
            case 18:
                layoutMode = 5;
                backgroundImage = null;
                // The rating screen starts with an empty back stack at its top row.
                clearStack();
                scrollOffset = 0;
                cursor = 0;
                showRating();
                break;
            case 19:
                backgroundImage = titleImage;
                // Menu 19 centers its rows with flag 8 and uses the title background, then shares
                // the language list with 35.
                languageFlags = 8;
                // falls through
            case 35:
                prevLanguage = Packet.languageId;
                layoutMode = id == 35 ? 1 : 4;
                scrollOffset = 0;
                // A back row (text 76, action 2) is added unless the caller is menu 20; in layout
                // 4 it is padded to at least 8 characters.
                if (peekMenu() != 20)
                {
                    text.setLength(0);
                    Packet.appendEntry(5, 76, text);
                    if (layoutMode == 4)
                    {
                        while (text.length < 8)
                        {
                            text.appendChar(' ');
                        }
                    }

                    Packet.pushArg(text);
                    addItem(lastArgText(), NO_TEXT, languageFlags, 2, 0, NO_TEXT);
                }

                try
                {
                    // Each of the four languages is loaded to read its own name from bank 16 entry
                    // 0, with action 19 and the language index as param.
                    Packet.beginLanguageScan();
                    for (int language = 0; language < 4; language++)
                    {
                        Packet.loadLanguage(language, 16);
                        text.setLength(0);
                        Packet.appendEntry(16, 0, text);
                        if (layoutMode == 1)
                        {
                            text.shorten();
                        }

                        text.toUpperCase();
                        Packet.pushArg(text);
                        addItem(lastArgText(), NO_TEXT, languageFlags, 19, language, NO_TEXT);
                    }

                    Packet.endLanguageScan();
                    // The current language's bank 16 is loaded again so later texts use it.
                    Packet.beginLanguageScan();
                    Packet.loadLanguage(Packet.languageId, 16);
                    Packet.endLanguageScan();
                }
                catch (IOException e)
                {
                    App.showError(e, -1);
                }
                break;
            case 20:
                layoutMode = 4;
                backgroundImage = titleImage;
                scrollOffset = 0;
                // Prompt 159 with yes as default; yes runs action 6 with param 1 and no runs it
                // with param 0, which sets sound on or off and continues in game state 2.
                addTextItemFull((short) 159, 1, 6, 1, 6, 0);
                clearStack();
                break;
            case 26:
                layoutMode = 5;
                backgroundImage = null;
                openTextMenu((short) 11);
                break;
            case 27:
                layoutMode = 5;
                backgroundImage = null;
                openTextMenu((short) 12);
                break;
            case 28:
                // The cursor starts on row 1 each time this menu is built.
                cursor = 1;
                setupMenu(id);
                // Setting flags to 4 replaces an item's table flags, drawing it crossed out and
                // making activation ignore it.
                if (GameState.itemCounts[18] == 0)
                {
                    menuItems[2].flags = 4;
                }

                // In frozen or demo mode several rows are disabled and row 11 opens menu 57
                // instead of its table action.
                if (GameWorld.isFrozenPlayer())
                {
                    menuItems[3].flags = 4;
                    menuItems[4].flags = 4;
                    menuItems[5].flags = 4;
                    menuItems[10].flags = 4;
                    menuItems[11].action = 1;
                    menuItems[11].param = 57;
                }

                if (Game.demoMode)
                {
                    menuItems[1].flags = 4;
                    menuItems[3].flags = 4;
                    menuItems[4].flags = 4;
                    menuItems[5].flags = 4;
                    menuItems[9].flags = 4;
                    menuItems[10].flags = 4;
                    menuItems[11].action = 1;
                    menuItems[11].param = 57;
                }
                break;
            case 30:
                setupMenu(id);
                // Value texts 220 to 237 show the 18 arguments buildStatsPage pushes next: 9
                // player values and 9 totals.
                menuItems[4].valueText = Packet.textId(5, 220);
                menuItems[5].valueText = Packet.textId(5, 221);
                menuItems[6].valueText = Packet.textId(5, 222);
                menuItems[7].valueText = Packet.textId(5, 223);
                menuItems[8].valueText = Packet.textId(5, 224);
                menuItems[9].valueText = Packet.textId(5, 225);
                menuItems[10].valueText = Packet.textId(5, 226);
                menuItems[11].valueText = Packet.textId(5, 227);
                menuItems[12].valueText = Packet.textId(5, 228);
                menuItems[13].valueText = Packet.textId(5, 229);
                menuItems[14].valueText = Packet.textId(5, 230);
                menuItems[15].valueText = Packet.textId(5, 231);
                menuItems[16].valueText = Packet.textId(5, 232);
                menuItems[17].valueText = Packet.textId(5, 233);
                menuItems[18].valueText = Packet.textId(5, 234);
                menuItems[19].valueText = Packet.textId(5, 235);
                menuItems[20].valueText = Packet.textId(5, 236);
                menuItems[21].valueText = Packet.textId(5, 237);
                buildStatsPage(false, true, true);
                break;
            case 31:
                setupMenu(id);
                // Menu 31 pushes 8 level values: the level name in slot 220, shown as item 3's
                // text, and slots 221 to 227 as values of items 4 to 10.
                menuItems[3].text = Packet.textId(5, 220);
                menuItems[4].valueText = Packet.textId(5, 221);
                menuItems[5].valueText = Packet.textId(5, 222);
                menuItems[6].valueText = Packet.textId(5, 223);
                menuItems[7].valueText = Packet.textId(5, 224);
                menuItems[8].valueText = Packet.textId(5, 225);
                menuItems[9].valueText = Packet.textId(5, 226);
                menuItems[10].valueText = Packet.textId(5, 227);
                buildStatsPage(true, false, false);
                break;
            case 32:
            {
                setupMenu(id);
                // e.g. a level with 3 of 5 done adds 3 and 5 to the totals and shows 3/5; its row
                // opens menu 33 for that level through action 30.
                byte[] progress = GameState.buildTable();
                int totalDone = 0;
                int totalCount = 0;
                for (int level = 0; level < GameState.levelCount; level++)
                {
                    // The special level 4 (index 3) is left out of the list and the totals. The
                    // progress array holds two bytes per level: done, then total.
                    if (level != 3)
                    {
                        totalDone += progress[level << 1];
                        totalCount += progress[(level << 1) + 1];
                        appendFraction(progress[level << 1], progress[(level << 1) + 1], text);
                        Packet.pushArg(text);
                        addItem(Packet.textId(5, GameWorld.appTable[level]), lastArgText(), 0, 30, level, Packet.textId(5, 28));
                    }
                }

                // Flags 73 combine 0x40 separator, 8 centered and 1 unselectable.
                addItem(NO_TEXT, NO_TEXT, 73, 0, 0, NO_TEXT);
                appendFraction(totalDone, totalCount, text);
                Packet.pushArg(text);
                addItem(Packet.textId(5, 29), lastArgText(), 0, 0, 0, Packet.textId(5, 30));
                break;
            }
            case 33:
                // Menu 33 shows one level's objectives without progress or buttons.
                layoutMode = 5;
                backgroundImage = null;
                scrollOffset = 0;
                cursor = 0;
                addItem(Packet.textId(5, 220), NO_TEXT, 72, 0, 0, NO_TEXT);
                addMenuBlock(selectedLevel, false, false, false);
                break;
            case 37:
                // Screens 37 to 59 show the same bank 3 texts but keep the current background.
                layoutMode = 5;
                openTextMenu((short) 1);
                break;
            case 38:
                layoutMode = 5;
                openTextMenu((short) 3);
                break;
            case 39:
                layoutMode = 5;
                openTextMenu((short) 5);
                break;
            case 40:
                layoutMode = 5;
                openTextMenu((short) 9);
                break;
            case 42:
                layoutMode = 5;
                openTextMenu((short) 6);
                break;
            case 43:
                layoutMode = 5;
                openTextMenu((short) 7);
                break;
            case 44:
                layoutMode = 5;
                openTextMenu((short) 8);
                break;
            case 45:
                showQuestLog();
                break;
            case 46:
                showAchievements();
                break;
            case 48:
                layoutMode = 6;
                scrollOffset = 0;
                // Prompts 129, 127, 128 and 130 use the centered layout 6.
                addTextItem((short) 129, 1, 3, 0);
                break;
            case 49:
                scrollOffset = 0;
                // Menu 49 always starts on row 2.
                cursor = 2;
                setupMenu(id);
                break;
            case 51:
                layoutMode = 6;
                scrollOffset = 0;
                addTextItem((short) 127, 1, 12, 0);
                break;
            case 52:
                layoutMode = 6;
                scrollOffset = 0;
                addTextItemFull((short) 128, 1, 13, 0, 2, 0);
                break;
            case 53:
                setupMenu(id);
                addMessageEntries();
                break;
            case 54:
                // showMessage builds one scroll item and does not set the layout, so layout 7 is
                // set after it.
                showMessage(selectedItem);
                layoutMode = 7;
                break;
            case 55:
                setupMenu(id);
                menuItems[3].valueText = Packet.textId(5, 216);
                // Each of the five ranks pushes its three-letter name and then its score, so rank
                // r uses slots 220 + 2r and 221 + 2r.
                for (int rank = 0; rank < 5; rank++)
                {
                    text.setLength(0);
                    text.appendChar(Game.highScoreNames[rank * 3 + 0]);
                    text.appendChar(Game.highScoreNames[rank * 3 + 1]);
                    text.appendChar(Game.highScoreNames[rank * 3 + 2]);
                    Packet.pushArg(text);
                    Packet.pushNumber(Game.highScores[rank]);
                    addItem(Packet.textId(5, 220 + rank * 2), Packet.textId(5, 220 + (rank * 2 + 1)), 1, 11,
                            0, NO_TEXT);
                }

                addSimpleItem(Packet.textId(5, 133), NO_TEXT, 9);
                addSimpleItem(Packet.textId(1, 26), NO_TEXT, 9);
                break;
            case 57:
                layoutMode = 6;
                scrollOffset = 0;
                addTextItem((short) 130, 0, 23, 0);
                break;
            case 58:
                layoutMode = 5;
                openTextMenu((short) 11);
                break;
            case 59:
                layoutMode = 5;
                openTextMenu((short) 12);
                break;
            case 63:
            {
                // debug options
                setupMenu(id);
                // Opened from title menu 3, row 0 returns to menu 3 instead of running its table
                // action.
                if (peekMenu() == 3)
                {
                    menuItems[0].action = 1;
                    menuItems[0].param = 3;
                }

                menuItems[6].valueText = textIdFor(GameState.paused);
                menuItems[7].valueText = textIdFor(BattleController.oneShotKill);
                menuItems[8].valueText = textIdFor(GameWorld.enabled);
                menuItems[9].valueText = textIdFor(GameState.interactive);
                menuItems[10].valueText = textIdFor(GameState.locked);
                menuItems[11].valueText = textIdFor(Game.showFps);
                // The view speed is the first argument pushed, shown through slot 220.
                Packet.pushNumber(Game.viewSpeed);
                menuItems[12].valueText = Packet.textId(5, 220);
                menuItems[13].valueText = textIdFor(GameState.clampSteps);
                menuItems[14].valueText = textIdFor(MapRenderer.occlusionDisabled);
                menuItems[15].valueText = textIdFor(MapRenderer.skipTraverse);
                menuItems[16].valueText = textIdFor(MapRenderer.spareFlag);
                menuItems[17].valueText = textIdFor(MapRenderer.skipObjects);
                menuItems[18].valueText = textIdFor(MapRenderer.extraFlag);
                menuItems[19].valueText = textIdFor(Game.showOverlay);
                menuItems[20].valueText = textIdFor(MapRenderer.auxFlag);
                menuItems[21].valueText = textIdFor(MapRenderer.flatCamera);
                // renderFlags 0, 63 and 31 get fixed labels; any other value lists one letter per
                // set bit 0 to 4, e.g. 5 gives "TP".
                if (MapRenderer.renderFlags == 0)
                {
                    menuItems[22].valueText = Packet.textId(5, 277);
                    break;
                }

                if (MapRenderer.renderFlags == 63)
                {
                    menuItems[22].valueText = Packet.textId(5, 278);
                    break;
                }

                if (MapRenderer.renderFlags == 31)
                {
                    menuItems[22].valueText = Packet.textId(5, 279);
                    break;
                }

                Packet flagText;
                (flagText = Packet.obtain()).setLength(0);
                if ((MapRenderer.renderFlags & 1) != 0)
                {
                    flagText.appendChar('T');
                }

                if ((MapRenderer.renderFlags & 2) != 0)
                {
                    flagText.appendChar('C');
                }

                if ((MapRenderer.renderFlags & 4) != 0)
                {
                    flagText.appendChar('P');
                }

                if ((MapRenderer.renderFlags & 8) != 0)
                {
                    flagText.appendChar('S');
                }

                if ((MapRenderer.renderFlags & 0x10) != 0)
                {
                    flagText.appendChar('R');
                }

                Packet.pushArg(flagText);
                flagText.release();
                // The flag letters are the second argument pushed (after the scroll speed), so
                // lastArgText() yields slot 221.
                menuItems[22].valueText = lastArgText();
                break;
            }
            case 64:
                layoutMode = 1;
                // Level list: a back row, which runs action 27 when menu 75 is on top of the
                // stack, then one row per appTable level with action 17.
                addItem(Packet.textId(5, 76), NO_TEXT, 0, 2, 0, NO_TEXT);
                if (peekMenu() == 75)
                {
                    menuItems[0].action = 27;
                }

                for (int level = 0; level < GameWorld.appTable.length; level++)
                {
                    addItem(Packet.textId(5, GameWorld.appTable[level]), NO_TEXT, 0, 17, level, NO_TEXT);
                }
                break;
            case 65:
            {
                // memory information
                System.gc();
                Packet.begin();
                Packet.pushNumber((App.freeMemory() + 1023) / 1024);
                Packet.pushNumber((int) (App.totalMemory() + 1023L) / 1024);
                Packet.pushNumber((App.usedMemory() + 1023) / 1024);
                Packet.pushNumber((App.gcReclaimed + 1023) / 1024);
                Packet.pushNumber((App.soundMemory() + 1023) / 1024);
                Packet.pushNumber(((int) App.peakUsedMemory + 1023) / 1024);
                Packet.pushNumber((MapRenderer.texelBytes + 1023) / 1024);
                Packet.pushNumber((MapRenderer.paletteBytes + 1023) / 1024);
                Packet.pushNumber((MapRenderer.mapMemory + 1023) / 1024);
                Packet.pushNumber((MapRenderer.objectMemory + 1023) / 1024);
                // The eleventh argument is a used/size pair and the twelfth the GC count, so items
                // 1 to 12 show slots 220 to 231.
                text.setLength(0);
                text.appendNumber((MapRenderer.cacheUsed + 1023) / 1024);
                text.appendChar('/');
                text.appendNumber((MapRenderer.cacheSize + 1023) / 1024);
                Packet.pushArg(text);
                Packet.pushNumber(App.gcCount);
                setupMenu(id);
                menuItems[1].valueText = Packet.textId(5, 220);
                menuItems[2].valueText = Packet.textId(5, 221);
                menuItems[3].valueText = Packet.textId(5, 222);
                menuItems[4].valueText = Packet.textId(5, 223);
                menuItems[5].valueText = Packet.textId(5, 224);
                menuItems[6].valueText = Packet.textId(5, 225);
                menuItems[7].valueText = Packet.textId(5, 226);
                menuItems[8].valueText = Packet.textId(5, 227);
                menuItems[9].valueText = Packet.textId(5, 228);
                menuItems[10].valueText = Packet.textId(5, 229);
                menuItems[11].valueText = Packet.textId(5, 230);
                menuItems[12].valueText = Packet.textId(5, 231);
                break;
            }
            case 69:
            {
                // detail screen built from detailTitle and detailBody
                Packet extraText = null;
                // Category 6 entries of subtype 1 or 6 add a generated description after the body.
                if (detailEntity != null && detailEntity.category == 6)
                {
                    if (detailEntity.subtype == 1)
                    {
                        extraText = BattleController.describeWeapon(detailEntity.variant);
                    }
                    else if (detailEntity.subtype == 6)
                    {
                        extraText = BattleController.describeArmor(detailEntity.variant);
                    }
                }

                // addTextLines pushes one argument per line, so the argument list restarts here.
                Packet.begin();
                layoutMode = 7;
                addTextLines(0, detailTitle, Game.gameTextWidth);
                // Title lines are centered with flag 8 before the separator and the body lines
                // follow.
                for (int i = 0; i < itemCount; i++)
                {
                    menuItems[i].flags |= 8;
                }

                addSimpleItem(NO_TEXT, NO_TEXT, 73);
                addTextLines(itemCount, detailBody, Game.gameTextWidth);
                if (null != extraText)
                {
                    addSimpleItem(NO_TEXT, NO_TEXT, 73);
                    addTextLines(itemCount, extraText, Game.gameTextWidth);
                }

                // addTextLines released the three texts.
                break;
            }
            case 70:
            {
                // The first three table entries come first, then slots 16 and 17 with a positive
                // count under a heading added once, then the remaining entries; the position is
                // restored from page 4.
                loadMenuEntries(id, 0, 3);
                boolean first = true;
                for (int slot = 16; slot < 18; slot++)
                {
                    short count;
                    if ((count = GameState.itemCounts[slot]) > 0)
                    {
                        if (first)
                        {
                            first = false;
                            addItem(Packet.textId(5, 106), NO_TEXT, 73, 0, 0, NO_TEXT);
                        }

                        text.setLength(0);
                        text.appendNumber(count);
                        EntityType type = EntityType.lookup(6, 0, slot);
                        Packet.pushArg(text);
                        addItem(Packet.textId(2, type.nameId), lastArgText(), 32, 24, slot, Packet.textId(2, type.descriptionText));
                    }
                }

                loadMenuEntries(id, 3, -1);
                restoreCursor(4);
                break;
            }
            case 71:
                setupMenu(id);
                restoreCursor(1);
                // Lists each of the 17 entries whose bit is set in flagBits; when target is 16,
                // every other entry gets flag 4 and cannot be activated.
                for (int weapon = 0; weapon < 17; weapon++)
                {
                    if ((GameState.flagBits & 1 << weapon) != 0L)
                    {
                        int itemFlags = GameState.slotCounts.target == 16 && weapon != 16 ? 4 : 0;
                        EntityType type = EntityType.lookup(6, 1, weapon);
                        if (GameState.slotCounts.target == weapon)
                        {
                            itemFlags |= 0x400;
                        }

                        // unitStats has 9 bytes per weapon. Byte 4 is the ammo type, and 0 means
                        // no ammo count is shown.
                        int base = weapon * 9;
                        text.setLength(0);
                        if (BattleController.unitStats[base + 4] != 0)
                        {
                            text.appendNumber(GameState.ammoCounts[BattleController.unitStats[base + 4]]);
                        }
                        else
                        {
                            text.appendChar('\u0080');
                        }

                        Packet.pushArg(text);
                        addItem(Packet.textId(2, type.nameId), lastArgText(), itemFlags | 0x20, 18, weapon, Packet.textId(2, type.descriptionText));
                    }
                }
                break;
            case 72:
                setupMenu(id);
                restoreCursor(0);
                Packet.pushNumber(GameState.score);
                // The first row shows the score with param -1, which openItemDetail handles as
                // fixed texts; slots 25 to 27 follow when their count is positive.
                addItem(Packet.textId(2, 189), lastArgText(), 32, 16, -1, Packet.textId(2, 190));
                for (int slot = 25; slot < 28; slot++)
                {
                    short count;
                    if ((count = GameState.itemCounts[slot]) > 0)
                    {
                        text.setLength(0);
                        text.appendNumber(count);
                        EntityType type = EntityType.lookup(6, 0, slot);
                        Packet.pushArg(text);
                        addItem(Packet.textId(2, type.nameId), lastArgText(), 32, 16, slot, Packet.textId(2, type.descriptionText));
                    }
                }
                break;
            case 73:
            {
                setupMenu(id);
                restoreCursor(2);
                boolean any = false;
                // Slots 0 to 14 with a positive count are listed, or text 1 when none is.
                for (int slot = 0; slot < 15; slot++)
                {
                    short count;
                    if ((count = GameState.itemCounts[slot]) > 0)
                    {
                        any = true;
                        text.setLength(0);
                        text.appendNumber(count);
                        EntityType type = EntityType.lookup(6, 0, slot);
                        Packet.pushArg(text);
                        addItem(Packet.textId(2, type.nameId), lastArgText(), 32, 24, slot, Packet.textId(2, type.descriptionText));
                    }
                }

                if (!any)
                {
                    addItem(Packet.textId(5, 1), NO_TEXT, 9, 0, 0, NO_TEXT);
                }
                break;
            }
            case 74:
            {
                setupMenu(id);
                restoreCursor(3);
                boolean any = false;
                // Slot 18 is skipped; slot 22 opens the use prompt through action 24, other slots
                // open their detail through action 16, and the message list follows a heading.
                for (int slot = 18; slot < 24; slot++)
                {
                    short count = GameState.itemCounts[slot];
                    if (slot != 18 && count > 0)
                    {
                        EntityType type = EntityType.lookup(6, 0, slot);
                        Packet.pushNumber(count);
                        int action = 16;
                        if (slot == 22)
                        {
                            action = 24;
                        }

                        any = true;
                        addItem(Packet.textId(2, type.nameId), lastArgText(), 32, action, slot, Packet.textId(2, type.descriptionText));
                    }
                }

                if (!any)
                {
                    addItem(Packet.textId(5, 1), NO_TEXT, 9, 0, 0, NO_TEXT);
                }

                addItem(Packet.textId(5, 211), NO_TEXT, 73, 0, 0, NO_TEXT);
                addMessageEntries();
                break;
            }
            case 75:
            {
                layoutMode = 6;
                scrollOffset = 0;
                // The selected item's name is pushed for prompt 177; yes runs action 20 when
                // called from menu 73 and 21 otherwise, both handled by the same code.
                EntityType type = EntityType.lookup(6, 0, selectedItem);
                text.setLength(0);
                Packet.appendEntry(2, type.nameId, text);
                Packet.pushArg(text);
                if (peekMenu() == 73)
                {
                    addTextItem((short) 177, 1, 20, selectedItem);
                    break;
                }

                addTextItem((short) 177, 1, 21, selectedItem);
                break;
            }
            default:
                // Any other id is built from the menu table alone.
                setupMenu(id);
                break;
        }

        text.release();
    }

    /**
     * Opens {@code target}, remembering the current menu on the back stack.
     */
    public static final void navigateTo(int target)
    {
        // Menu 41 in demo mode leaves the demo, resumes and shows menu 24 without using the stack.
        if (target == 41 && Game.demoMode)
        {
            Game.leaveDemo();
            Game.resume(false);
            setMenu(24);
            return;
        }

        // The current menu and cursor are pushed only when the target differs, so reopening the
        // same menu adds no entry.
        if (target != currentMenu)
        {
            pushMenu(currentMenu, cursor);
        }

        // Menu 25 is not built here: state 22 hands control to the extras screen, while the menu
        // left behind stays on the stack.
        if (target == 25)
        {
            Game.setState(22);
            App.gameScreen.extras.open();
            return;
        }

        setMenu(target);
    }

    public static final void handleKey(int code, int action)
    {
        // Codes 48 to 57 are the digit keys 0 to 9 and feed the cheat code; a match uses up the
        // key.
        if (code >= 48 && code <= 57 && enterCheatDigit(code - 48))
        {
            return;
        }

        // Key codes 35 and 42 are ignored, and menu 25 ignores the movement actions.
        if (code != 35 && code != 42)
        {
            if (action == 1)
            {
                if (currentMenu != 25)
                {
                    moveUp();
                }
            }
            else if (action == 2)
            {
                if (currentMenu != 25)
                {
                    moveDown();
                }
            }
            else if (action == 3)
            {
                if (currentMenu != 25)
                {
                    pageUp();
                }
            }
            else if (action == 4)
            {
                if (currentMenu != 25)
                {
                    pageDown();
                }
            }
            else if (action == 6)
            {
                activateCurrent();
            }
            else if (action == 14)
            {
                if (currentMenu == 54)
                {
                    goBack();
                }
            }
            else if (action == 7)
            {
                // On menu 54 with an empty stack confirm goes back, and on menus 18 and 1 it
                // activates directly; a pending confirmation on menu 69 closes the menu.
                if (currentMenu == 54 && stackSize == 0)
                {
                    goBack();
                }
                else if (currentMenu != 18 && currentMenu != 1)
                {
                    if (currentMenu == 69 && confirmPending)
                    {
                        confirmPending = false;
                        resetMenuEntry();
                    }
                    else if (currentMenu != 25)
                    {
                        confirmSelection();
                    }
                }
                else
                {
                    activateCurrent();
                }
            }
            else if (action == 5)
            {
                // Back is blocked on menu 25, on menu 54 with an empty stack, and on menu 19
                // unless at least two menus are stacked.
                if (currentMenu != 25 && (currentMenu != 54 || stackSize != 0) && (currentMenu != 19 || stackSize >= 2))
                {
                    goBack();
                }
            }
            else if (action == 15)
            {
                // On menu 3 this action opens prompt 13; on 1, 21, 18 and 22 it activates;
                // elsewhere except 20 and 25 it goes back.
                if (currentMenu != 20)
                {
                    if (currentMenu == 3)
                    {
                        navigateTo(13);
                    }
                    else if (currentMenu == 1 || currentMenu == 21 || currentMenu == 18 || currentMenu == 22)
                    {
                        activateCurrent();
                    }
                    else if (currentMenu != 25)
                    {
                        goBack();
                    }
                }
            }
        }
    }

    public static final void activateCurrent()
    {
        activateItem(cursor);
    }

    /**
     * Runs the action bound to the item at {@code index}.
     */
    public static final void activateItem(int index)
    {
        cheatCode = 0;
        focusState = focusOff;
        MenuItem[] menuItems = items;
        // Rows with flag 4 under the cursor do nothing.
        if (cursor < itemCount && (menuItems[cursor].flags & 4) != 0)
        {
            return;
        }

        int action = menuItems[index].action;
        // Any activation on the rating screen 18 goes to game state 15.
        if (currentMenu == 18)
        {
            Game.setState(15);
            return;
        }

        // Menu 1 loads pendingLevel unless the level is complete, in which case it opens the
        // rating screen 18.
        if (currentMenu == 1)
        {
            if (!Game.levelComplete)
            {
                Game.loadLevel(pendingLevel, true);
                return;
            }

            navigateTo(18);
        }
        else if (currentMenu == 55)
        {
            // Any row of the high score menu 55 runs action 11, which closes the menu.
            action = 11;
        }
        else if (currentMenu != 25 && (layoutMode == 5 || layoutMode == 7))
        {
            if (currentMenu == 54)
            {
                // Message menu 54 pages down; once the text cannot move and the message has a stat
                // at commandData[pendingCount + 2] with an empty stack, a HUD entry shows its
                // signed amount before going back.
                if (!pageDown())
                {
                    byte stat;
                    if ((stat = GameState.commandData[GameState.pendingCount + 2]) != -1 && stackSize == 0)
                    {
                        Packet.begin();
                        Packet sign = Packet.obtain();
                        Packet statName = Packet.obtain();
                        if (GameState.commandData[GameState.pendingCount + 3] >= 0)
                        {
                            sign.appendChar('+');
                        }
                        else
                        {
                            sign.appendChar('-');
                        }

                        Packet.pushNumber(GameState.commandData[GameState.pendingCount + 3]);
                        GameState.writeStatName(stat, statName);
                        Packet.pushArg(statName);
                        Packet.appendEntry(1, 179, sign);
                        HudOverlay.pushEntry(sign, 2);
                        sign.release();
                        statName.release();
                    }

                    goBack();
                    return;
                }
            }
            else
            {
                // A pending confirmation on menu 69 closes the menu; other text views go back.
                if (currentMenu == 69 && confirmPending)
                {
                    resetMenuEntry();
                    return;
                }

                goBack();
            }
            return;
        }

        switch (action)
        {
            case 0:
                return;
            case 1:
                // Action 1 opens the menu whose id is the row's param.
                navigateTo(menuItems[cursor].param);
                return;
            case 2:
                goBack();
                return;
            case 3:
                Game.showConfirm(Game.quitAction(), (short) 5, (short) 186);
                return;
            case 4:
            {
                int question;
                // Param 1 picks question 259 and anything else question 131.
                if (menuItems[cursor].param == 1)
                {
                    question = 259;
                }
                else
                {
                    question = 131;
                }

                Game.showConfirm(question, (short) 5, (short) 188);
                return;
            }
            case 5:
                Game.resume(false);
                return;
            case 6:
                // Param 255 toggles sound; any other param turns it on when non-zero.
                if (menuItems[cursor].param == 255)
                {
                    Sound.setSoundEnabled(!Sound.isSoundEnabled());
                }
                else
                {
                    Sound.setSoundEnabled(menuItems[cursor].param != 0);
                }

                if (!Sound.isSoundEnabled())
                {
                    Sound.stopBackground();
                }

                // On prompt menu 20 the choice plays sound 6, refreshes the screen and moves
                // straight to game state 2.
                if (currentMenu == 20)
                {
                    Sound.playSoundFlags(6, 1);
                    HudOverlay.dirtyFlags |= 1;
                    App.gameScreen.refresh();
                    Game.setState(2);
                    return;
                }

                // Elsewhere the row's value text follows the new setting.
                menuItems[index].valueText = textIdFor(Sound.isSoundEnabled());
                Sound.playSound(8);
                return;
            case 7:
                // With a save, prompt 14 opens; without, menu 16.
                if (GameWorld.hasSave())
                {
                    navigateTo(14);
                    return;
                }

                navigateTo(16);
                return;
            case 8:
                App.instance.exitApp();
                return;
            case 9:
                Game.setState(menuItems[index].param);
                return;
            case 10:
                // The row's param becomes configMode, the difficulty is applied and a new game
                // starts.
                GameWorld.configMode = (byte) menuItems[index].param;
                Game.applyDifficulty();
                resetGame(true);
                return;
            case 11:
                resetMenuEntry();
                return;
            case 12:
                Game.showConfirm(2, (short) 5, (short) 186);
                if (currentMenu != 50)
                {
                    HudOverlay.showToastText(5, 187);
                    return;
                }
                break;
            case 13:
                Game.showConfirm(67, (short) 5, (short) 188);
                return;
            case 14:
                return;
            case 15:
                // Turning vibration on gives a 500 ms shake as feedback.
                Sound.setVibrationEnabled(!Sound.isVibrationEnabled());
                if (Sound.isVibrationEnabled())
                {
                    Game.shake(0, 0, 500);
                }

                menuItems[index].valueText = textIdFor(Sound.isVibrationEnabled());
                return;
            case 16:
                openItemDetail();
                return;
            case 17:
                // Loads level param + 1, after clearing actionCursor and completing status 12.
                GameWorld.actionCursor = 0;
                GameState.completeStatus(12);
                Game.loadLevel(1 + menuItems[cursor].param, false);
                return;
            case 18:
                // Saves page 1's position; rows after index 1 make their entry the target through
                // selectTab and close the menu.
                saveCursor(1);
                if (index > 1)
                {
                    GameState.selectTab((short) menuItems[cursor].param);
                    resetMenuEntry();
                    return;
                }
                break;
            case 19:
                // Switches language and returns to the caller.
                Packet.selectLanguage(menuItems[index].param);
                goBack();
                return;
            case 20:
            case 21:
            {
                // useItem runs first; a pending world event closes the menu, and if the turn
                // leaves game state 1 nothing more is done here.
                boolean used = GameState.useItem(selectedItem);
                if (GameWorld.pendingEvent != 0)
                {
                    resetMenuEntry();
                    return;
                }

                GameWorld.commitTurn(true);
                GameWorld.finishTweens(-1);
                if (Game.state != 1)
                {
                    return;
                }

                // An item that was not used opens menu 78 for slot 22, menu 76 for slots 16 and
                // 17, and menu 77 for any other.
                if (!used)
                {
                    if (selectedItem == 22)
                    {
                        navigateTo(78);
                        return;
                    }

                    if (selectedItem >= 16 && selectedItem < 18)
                    {
                        navigateTo(76);
                        return;
                    }

                    navigateTo(77);
                    return;
                }

                goBack();
                return;
            }
            case 22:
                resetGame(false);
                return;
            case 23:
                Game.resume(false);
                if (Game.demoMode)
                {
                    Game.leaveDemo();
                    setMenu(24);
                    return;
                }
                break;
            case 24:
                // Saves the position of the inventory page the row came from, so it returns there.
                if (currentMenu == 73)
                {
                    saveCursor(2);
                }
                else if (currentMenu == 74)
                {
                    saveCursor(3);
                }
                else if (currentMenu == 70)
                {
                    saveCursor(4);
                }

                selectedItem = (byte) menuItems[cursor].param;
                navigateTo(75);
                return;
            case 26:
                Game.showConfirm(7, (short) 5, (short) 188);
                return;
            case 27:
            {
                // Drops the stacked menu first, so goBack lands on the menu below it.
                popMenu(poppedCursor);
                goBack();
                return;
            }
            case 28:
                // Param 0 stops the background sound and starts Menu with 0; param 1 loads level 4
                // with transition 768 and load mode 3.
                if (menuItems[index].param == 0)
                {
                    Sound.stopBackground();
                    Menu.start(menuItems[index].param, null, false);
                    return;
                }

                if (menuItems[index].param == 1)
                {
                    Game.transition = 768;
                    Game.loadMode = 3;
                    Game.loadLevel(4, true);
                    return;
                }
                break;
            case 29:
                selectedItem = (byte) menuItems[cursor].param;
                navigateTo(54);
                return;
            case 30:
                selectedLevel = menuItems[cursor].param;
                navigateTo(33);
                return;
            case 102:
                GameState.initDefaults();
                return;
            case 103:
                GameWorld.markRegionReset(0, 0, 32, 32);
                return;
            case 104:
                GameState.paused = !GameState.paused;
                setMenu(63);
                return;
            case 105:
                GameWorld.enabled = !GameWorld.enabled;
                setMenu(63);
                return;
            case 106:
                GameState.interactive = !GameState.interactive;
                GameWorld.saveConfig();
                setMenu(63);
                return;
            case 107:
                GameState.locked = !GameState.locked;
                setMenu(63);
                return;
            case 108:
                Game.showFps = !Game.showFps;
                setMenu(63);
                return;
            case 109:
            {
                int speed;
                // Speed cycles through 2 to 15, e.g. 15 becomes 2.
                if ((speed = Game.viewSpeed + 1) > 15)
                {
                    speed = 2;
                }

                Game.setViewSpeed(speed);
                GameWorld.saveConfig();
                setMenu(63);
                return;
            }
            case 110:
                GameState.clampSteps = !GameState.clampSteps;
                setMenu(63);
                return;
            case 111:
                MapRenderer.occlusionDisabled = !MapRenderer.occlusionDisabled;
                setMenu(63);
                return;
            case 112:
                MapRenderer.skipTraverse = !MapRenderer.skipTraverse;
                setMenu(63);
                return;
            case 114:
                MapRenderer.spareFlag = !MapRenderer.spareFlag;
                setMenu(63);
                return;
            case 115:
                MapRenderer.skipObjects = !MapRenderer.skipObjects;
                setMenu(63);
                return;
            case 116:
                MapRenderer.extraFlag = !MapRenderer.extraFlag;
                setMenu(63);
                return;
            case 117:
                Game.showOverlay = !Game.showOverlay;
                setMenu(63);
                return;
            case 118:
                MapRenderer.auxFlag = !MapRenderer.auxFlag;
                setMenu(63);
                return;
            case 119:
                MapRenderer.flatCamera = !MapRenderer.flatCamera;
                setMenu(63);
                return;
            case 120:
                setMenu(63);
                return;
            case 121:
                // Each use halves renderFlags: 63, 31, 15, 7, 3, 1, 0, then back to 63.
                if (MapRenderer.renderFlags == 0)
                {
                    MapRenderer.renderFlags = 63;
                }
                else
                {
                    MapRenderer.renderFlags >>= 1;
                }

                setMenu(63);
                return;
            case 122:
                GameState.startLevel(Game.currentLevelIndex);
                return;
            case 123:
                BattleController.oneShotKill = !BattleController.oneShotKill;
                setMenu(63);
                return;
            case 124:
            {
                Game.showNotice((short) 5, (short) 321, (byte) -1);
                resetMenuEntry();
                return;
            }
            case 125:
                // Params 0, 1 and 2 map to special actions 311, 312 and 313.
                runSpecialAction(menuItems[cursor].param + 311);
                return;
            default:
                // An unknown action reports an error with its action code.
                App.showError(new Exception("Unhandled Menu Action"), menuItems[cursor].action);
                break;
        }
    }

    /**
     * Debug action: never returns.
     */
    private static void sleepLoop()
    {
        // counter is reset to 0 when it would wrap negative, so the loop condition stays true and
        // the thread sleeps 5 seconds per round.
        int counter = 0;
        while (counter >= 0)
        {
            if (++counter < 0)
            {
                counter = 0;
            }

            try
            {
                Thread.sleep(5000L);
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Debug action: recurses until the stack overflows.
     */
    private static int infiniteIncrement(int[] counter)
    {
        // Each call sets counter[0] to 1, resets it to 0 and recurses again, so the final return
        // is not reached.
        counter[0]++;
        if (counter[0] > 0)
        {
            counter[0] = 0;
            return infiniteIncrement(counter);
        }

        return counter[0];
    }

    /**
     * Debug action: reads past the end of an array.
     */
    public final void run()
    {
        int result = 0;
        while (result == 0)
        {
            int[] values;
            result = (values = new int[4])[8] / 4;
            try
            {
                Thread.sleep(5000L);
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Debug actions that deliberately hang or crash the application.
     */
    private static void runSpecialAction(int id)
    {
        switch (id)
        {
            case 311:
                sleepLoop();
                return;
            case 312:
            {
                int[] counter = new int[1];
                App.elapsedTime += infiniteIncrement(counter);
                break;
            }
            case 313:
            {
                Thread thread;
                (thread = new Thread(new MenuScreen())).start();
                try
                {
                    Thread.sleep(5000L);
                    thread.join();
                    return;
                }
                catch (Exception e)
                {
                    return;
                }
            }
            default:
                break;
        }
    }

    /**
     * Frees the menu images; with {@code startNew} resets all progress and starts a new game,
     * otherwise asks for confirmation.
     */
    private static final void resetGame(boolean startNew)
    {
        // The menu images are dropped between markMemory and reclaimMemory, then the VM is asked
        // to collect.
        App.markMemory();
        backgroundImage = null;
        titleImage = null;
        App.reclaimMemory();
        System.gc();
        if (startNew)
        {
            // A new game clears saves, timers, level index, state and hint flags, then enters game
            // state 9.
            Game.setMessage((short) -1, (short) -1);
            GameWorld.deleteSaves(true);
            GameWorld.playTime = 0;
            GameWorld.saveCounter = 0;
            Game.loadMode = 0;
            Game.currentLevelIndex = 0;
            Game.levelProgress = 0;
            GameState.resetState();
            GameState.streak = 0;
            GameState.eventsShown = 0;
            GameState.hintsShownA = 0;
            GameState.hintsShownB = 0;
            GameState.toastFlagsA = 0;
            GameState.toastFlagsB = 0;
            Game.refreshHud();
            Game.setState(9);
            return;
        }

        Game.showConfirm(Game.quitAction(), (short) 5, (short) 186);
    }

    private static final void addTextItem(short textIndex, int defaultYes, int yesAction, int yesParam)
    {
        // Loads a bank 5 text and builds a prompt whose no button runs action 2 (back) with param
        // 0.
        Packet message = Packet.obtain();
        Packet.appendEntry(5, textIndex, message);
        addTextBlock(message, defaultYes, yesAction, yesParam, 2, 0);
        message.release();
    }

    private static final void addTextItemFull(short textIndex, int defaultYes, int yesAction, int yesParam, int noAction, int noParam)
    {
        Packet message = Packet.obtain();
        Packet.appendEntry(5, textIndex, message);
        addTextBlock(message, defaultYes, yesAction, yesParam, noAction, noParam);
        message.release();
    }

    /**
     * Adds the message split on newlines, followed by a yes and a no item.
     * With {@code defaultYes == 1} the cursor starts on the yes item.
     */
    private static final void addTextBlock(Packet message, int defaultYes, int yesAction, int yesParam, int noAction, int noParam)
    {
        // Starts a new argument list; each message line takes one slot.
        Packet.begin();
        // A message is split on '\n' into rows, with the part after the last newline always added.
        if (message.indexOf('\n', 0) >= 0)
        {
            int lineStart;
            int lineEnd;
            for (lineStart = 0; (lineEnd = message.indexOf('\n', lineStart)) >= 0; lineStart = lineEnd + 1)
            {
                Packet.pushArgRange(message, lineStart, lineEnd);
                addSimpleItem(lastArgText(), NO_TEXT, 9);
            }

            Packet.pushArgRange(message, lineStart, message.length);
            addSimpleItem(lastArgText(), NO_TEXT, 9);
        }
        else
        {
            Packet.pushArg(message);
            addSimpleItem(lastArgText(), NO_TEXT, 9);
        }

        // A blank row, then yes (text 189) and no (text 190), both centered with flag 8.
        addSimpleItem(NO_TEXT, NO_TEXT, 9);
        addItem(Packet.textId(5, 189), NO_TEXT, 8, yesAction, yesParam, NO_TEXT);
        addItem(Packet.textId(5, 190), NO_TEXT, 8, noAction, noParam, NO_TEXT);
        // e.g. three lines fill rows 0 to 2, the blank row is 3, yes is 4 and no is 5, so the
        // cursor starts on 4 or 5.
        if (defaultYes == 1)
        {
            cursor = itemCount - 2;
            return;
        }

        cursor = itemCount - 1;
    }

    /**
     * Shows a text from bank 3 as a scrollable text screen.
     */
    public static final void openTextMenu(short resourceId)
    {
        scrollOffset = 0;
        cursor = 0;
        Packet text = Packet.obtain();
        // Bank 3 is loaded just for this read and unloaded right after it.
        Packet.loadBank(3);
        Packet.appendEntry(3, resourceId, text);
        Packet.unloadBank(3);
        // Menus 28 and above wrap to the game text width, the others to the menu width.
        text.wrap(currentMenu >= 28 ? Game.gameTextWidth : Game.menuTextWidth);
        addLines(text);
        text.release();
    }

    /**
     * About screen: title, texts and the MIDlet version, followed by text 13.
     */
    private static final void showAbout()
    {
        Packet.begin();
        addSimpleItem(Packet.textId(5, 191), NO_TEXT, 72);
        addSimpleItem(Packet.textId(5, 134), NO_TEXT, 0);
        Packet text = Packet.obtain();
        Packet.appendEntry(5, 204, text);
        Packet.pushArg(text);
        text.release();
        addSimpleItem(lastArgText(), NO_TEXT, 0);
        String rev;
        // The MIDlet-Version property is shown when set and non-empty; otherwise 0 is shown.
        if ((rev = App.instance.getAppProperty("MIDlet-Version")) != null && rev.length() != 0)
        {
            Packet.pushString(rev);
        }
        else
        {
            Packet.pushNumber(0);
        }

        addSimpleItem(lastArgText(), NO_TEXT, 0);
        addSimpleItem(NO_TEXT, NO_TEXT, 1);
        openTextMenu((short) 13);
    }

    /**
     * Rating screen: difficulty, score and the rank reached; harder difficulties raise the score
     * to the next rank threshold.
     */
    private static final void showRating()
    {
        int score = GameState.calculateScore();
        addSimpleItem(NO_TEXT, NO_TEXT, 0);
        // configMode 1 keeps the score; mode 2 raises a score below 24000 to the next threshold,
        // e.g. 17000 to 19000; other modes raise by two thresholds below 19000, e.g. 15000 to
        // 19000 and 17000 to 24000.
        if (GameWorld.configMode == 1)
        {
            addSimpleItem(Packet.textId(5, 192), NO_TEXT, 72);
        }
        else if (GameWorld.configMode == 2)
        {
            addSimpleItem(Packet.textId(5, 193), NO_TEXT, 72);
            if (score < 16000)
            {
                score = 16000;
            }
            else if (score < 19000)
            {
                score = 19000;
            }
            else if (score < 24000)
            {
                score = 24000;
            }
        }
        else
        {
            addSimpleItem(Packet.textId(5, 194), NO_TEXT, 72);
            if (score < 16000)
            {
                score = 19000;
            }
            else if (score < 19000)
            {
                score = 24000;
            }
        }

        int rankText;
        int rankDescription;
        // The rank title and description come from bank 1 in pairs, 16/17 up to 22/23.
        if (score >= 24000)
        {
            rankText = 22;
            rankDescription = 23;
        }
        else if (score >= 19000)
        {
            rankText = 20;
            rankDescription = 21;
        }
        else if (score >= 16000)
        {
            rankText = 18;
            rankDescription = 19;
        }
        else
        {
            rankText = 16;
            rankDescription = 17;
        }

        // The score is the only argument of this list, so it shows through slot 220.
        Packet.begin();
        addSimpleItem(NO_TEXT, NO_TEXT, 1);
        addSimpleItem(Packet.textId(5, 195), NO_TEXT, 8);
        Packet.pushNumber(score);
        addSimpleItem(lastArgText(), NO_TEXT, 8);
        addSimpleItem(Packet.textId(5, 196), NO_TEXT, 8);
        addSimpleItem(Packet.textId(1, rankText), NO_TEXT, 8);
        addSimpleItem(NO_TEXT, NO_TEXT, 1);
        Packet text = Packet.obtain();
        Packet.appendEntry(1, rankDescription, text);
        text.wrap(Game.menuTextWidth);
        // The rank description is wrapped and shown as centered rows with flag 8.
        addLinesWithStyle(text, 8);
        text.release();
    }

    /**
     * Lists the unlocked achievements.
     */
    private static final void showAchievements()
    {
        itemCount = 0;
        layoutMode = 1;
        // Two header rows, then one row per set bit for ids 5 to 14.
        items[itemCount++].setLine(Packet.textId(5, 157), NO_TEXT, 9);
        items[itemCount++].setLine(NO_TEXT, NO_TEXT, 73);
        Packet.begin();
        for (int id = 5; id < 15; id++)
        {
            // Reads bit (id - 5) & 7 of byte (id - 5) >> 3, e.g. id 13 is bit 0 of byte 1.
            if ((GameState.achievementBits[id - 5 >> 3] & 1 << (id - 5 & 7)) != 0)
            {
                EntityType type = EntityType.lookup(6, 0, id);
                Packet text = Packet.obtain();
                Game.appendAchievement(id - 5, text);
                Packet.pushArg(text);
                text.release();
                addItem(Packet.textId(2, type.nameId), lastArgText(), 32, 11, id, Packet.textId(2, type.descriptionText));
            }
        }

        // If only the two header rows exist, the screen becomes text layout 7 with text 158.
        if (itemCount == 2)
        {
            layoutMode = 7;
            items[itemCount++].setLine(Packet.textId(5, 158), NO_TEXT, 9);
        }
    }

    /**
     * Lists the log entries and scrolls to the end of the list.
     */
    private static final void showQuestLog()
    {
        // detailBody is scratch space for each entry here and is released at the end.
        detailBody = Packet.obtain();
        layoutMode = 7;
        items[itemCount++].setLine(MapRenderer.mapTileMask, NO_TEXT, 8);
        items[itemCount++].setLine(NO_TEXT, NO_TEXT, 73);
        for (int slot = 0; slot < GameState.slotCount; slot++)
        {
            detailBody.setLength(0);
            int lineFlags = 0;
            Packet.appendEntry(Game.mapId, GameState.slotIds[slot], detailBody);
            if (GameState.isSlotSelected(slot))
            {
                items[itemCount++].setLine(Packet.textId(5, 202), NO_TEXT, 0);
                lineFlags = 4;
            }
            else if (GameState.isSlotActive(slot))
            {
                detailBody.insertChar('\u0087', 0);
                detailBody.insertString(" ", 1);
            }

            detailBody.wrap(Game.gameTextWidth);
            addLinesWithStyle(detailBody, lineFlags);
            items[itemCount++].setLine(NO_TEXT, NO_TEXT, 0);
        }

        // Scrolls to the end assuming 12-pixel rows after 26 pixels, e.g. 200 pixels give 14 rows,
        // so 30 items start at 16; short lists stay at 0.
        int visible = (Game.screenRect[3] - 26) / 12;
        cursor = scrollOffset = itemCount - visible;
        if (cursor < 0 || scrollOffset < 0)
        {
            cursor = 0;
            scrollOffset = 0;
        }

        detailBody.release();
    }

    private static final void addLines(Packet text)
    {
        addLinesWithStyle(text, 0);
    }

    /**
     * Adds one item per '|'-separated line with the given style flags; lines starting with '#'
     * become headings.
     */
    private static final void addLinesWithStyle(Packet text, int style)
    {
        int lineStart;
        int lineEnd;
        for (lineStart = 0; (lineEnd = text.indexOf('|', lineStart)) >= 0; lineStart = lineEnd + 1)
        {
            // Lines starting with '#' drop that character and get flags 0x4a (0x40 separator, 8
            // centered, 2 kept case), e.g. "#Title" becomes a centered heading "Title".
            if (lineEnd > lineStart && text.charAt(lineStart) == '#')
            {
                Packet.pushArgRange(text, lineStart + 1, lineEnd);
                addSimpleItem(lastArgText(), NO_TEXT, 0x4a | style);
            }
            else
            {
                Packet.pushArgRange(text, lineStart, lineEnd);
                addSimpleItem(lastArgText(), NO_TEXT, 2 | style);
            }
        }

        // The part after the last '|' is added only when it is not empty.
        int length = text.length;
        if (lineStart < length)
        {
            if (text.charAt(lineStart) == '#')
            {
                Packet.pushArgRange(text, lineStart + 1, length);
                addSimpleItem(lastArgText(), NO_TEXT, 0x4a | style);
                return;
            }

            Packet.pushArgRange(text, lineStart, text.length);
            addSimpleItem(lastArgText(), NO_TEXT, 2 | style);
        }
    }

    /**
     * Writes "numerator/denominator" into the packet.
     */
    public static final void appendFraction(int numerator, int denominator, Packet text)
    {
        // Clears the packet first, so callers get only the fraction.
        text.setLength(0);
        if (numerator < 0)
        {
            text.appendChar('-');
        }

        text.appendNumber(numerator);
        text.appendString("/");
        if (denominator < 0)
        {
            text.appendChar('-');
        }

        text.appendNumber(denominator);
    }

    /**
     * Writes the value followed by "(+bonus)" or "(-bonus)" when the bonus is not zero.
     */
    private static void appendBonus(int value, int bonus, Packet text)
    {
        text.setLength(0);
        text.appendNumber(value);
        if (bonus == 0)
        {
            return;
        }

        // e.g. value 10 with bonus 3 gives "10(+3)".
        text.appendString(bonus > 0 ? "(+" : "(-");
        text.appendNumber(bonus);
        text.appendChar(')');
    }

    /**
     * Pushes the arguments of the statistics pages.
     */
    private static final void buildStatsPage(boolean levelStats, boolean playerStats, boolean totals)
    {
        // Arguments go in the fixed order the menus' value slots expect: 9 player values, 8 level
        // values (the level name only when level stats come alone) and 9 totals.
        Packet.begin();
        Packet text = Packet.obtain();
        if (playerStats)
        {
            appendFraction(GameState.slotCounts.get(0), GameState.slotCounts.get(1), text);
            Packet.pushArg(text);
            appendFraction(GameState.slotCounts.get(2), 200, text);
            Packet.pushArg(text);
            Packet.pushNumber(GameState.level);
            Packet.pushNumber(GameState.experience);
            Packet.pushNumber(GameState.nextLevelExp);
            // Each bonus is slotCounts minus resourceCounts for indexes 3 to 6.
            appendBonus(GameState.resourceCounts.get(3), GameState.slotCounts.get(3) - GameState.resourceCounts.get(3), text);
            Packet.pushArg(text);
            appendBonus(GameState.resourceCounts.get(4), GameState.slotCounts.get(4) - GameState.resourceCounts.get(4), text);
            Packet.pushArg(text);
            appendBonus(GameState.resourceCounts.get(5), GameState.slotCounts.get(5) - GameState.resourceCounts.get(5), text);
            Packet.pushArg(text);
            appendBonus(GameState.resourceCounts.get(6), GameState.slotCounts.get(6) - GameState.resourceCounts.get(6), text);
            Packet.pushArg(text);
        }

        if (levelStats)
        {
            if (levelStats && !playerStats && !totals)
            {
                Packet.pushTextEntry(5, MapRenderer.mapTileMask & 0x3ff);
            }

            // Play time adds the time since lastClockTime to the stored total.
            GameState.writeTimeText(GameWorld.playTime + (App.elapsedTime - GameWorld.lastClockTime), text);
            Packet.pushArg(text);
            appendStat(1, false, text);
            Packet.pushArg(text);
            appendStat(2, false, text);
            Packet.pushArg(text);
            appendStat(0, false, text);
            Packet.pushArg(text);
            appendStat(3, false, text);
            Packet.pushArg(text);
            appendStat(4, false, text);
            Packet.pushArg(text);
            Packet.pushNumber(GameState.turnCount);
        }

        if (totals)
        {
            text.setLength(0);
            GameState.writeTimeText(GameState.playTime + (App.elapsedTime - GameState.clockBase), text);
            Packet.pushArg(text);
            Packet.pushNumber(GameState.elapsedTicks);
            Packet.pushNumber(GameState.streak);
            Packet.pushNumber(GameState.counters[0]);
            Packet.pushNumber(GameState.counters[6]);
            Packet.pushNumber(GameState.counters[7]);
            Packet.pushNumber(GameState.counters[1]);
            Packet.pushNumber(GameState.counters[2]);
            Packet.pushNumber(GameState.counters[3]);
        }

        text.release();
    }

    /** Save current cursor and scrollOffset for the given page. */
    private static final void saveCursor(int page)
    {
        savedCursors[page * 2] = cursor;
        savedCursors[page * 2 + 1] = scrollOffset;
    }

    /** Restore cursor and scrollOffset from the given page. */
    private static final void restoreCursor(int page)
    {
        cursor = savedCursors[page * 2];
        scrollOffset = savedCursors[page * 2 + 1];
    }

    /**
     * Fills detailTitle and detailBody for the selected inventory entry and opens the detail screen.
     */
    public static final void openItemDetail()
    {
        // Both texts are obtained before the switch; menu 69 hands them to addTextLines, which
        // releases them.
        MenuItem item = items[cursor];
        detailBody = Packet.obtain();
        detailTitle = Packet.obtain();
        detailEntity = null;
        switch (currentMenu)
        {
            // Each inventory menu saves its page position so returning restores it; menu 71 looks
            // up category 6 subtype 1 types.
            case 73:
                saveCursor(2);
                // falls through
            case 46:
                detailEntity = EntityType.lookup(6, 0, item.param);
                break;
            case 70:
                saveCursor(4);
                detailEntity = EntityType.lookup(6, 0, item.param);
                break;
            case 71:
                saveCursor(1);
                detailEntity = EntityType.lookup(6, 1, item.param);
                break;
            case 72:
                saveCursor(0);
                // Param -1, the score row, shows the fixed texts 189 and 190 instead of an entity.
                if (item.param == -1)
                {
                    Packet.appendEntry(2, 189, detailTitle);
                    Packet.appendEntry(2, 190, detailBody);
                    navigateTo(69);
                    return;
                }

                detailEntity = EntityType.lookup(6, 0, item.param);
                break;
            case 74:
                saveCursor(3);
                detailEntity = EntityType.lookup(6, 0, item.param);
                break;
            default:
                break;
        }

        // Other menus leave detailEntity null and return without opening anything.
        if (detailEntity == null)
        {
            return;
        }

        Packet.appendEntry(2, detailEntity.nameId, detailTitle);
        Packet.appendEntry(2, detailEntity.descriptionText, detailBody);
        int achievement;
        // On menu 73, slots from id 5 whose bit is set in achievementBits append texts 50 and 138,
        // a space and the achievement text.
        if (currentMenu == 73 && (achievement = item.param - 5) >= 0 && (GameState.achievementBits[achievement >> 3] & 1 << (achievement & 7)) != 0)
        {
            Packet extra = Packet.obtain();
            Packet.appendEntry(1, 50, extra);
            Packet.appendEntry(1, 138, extra);
            extra.appendChar(' ');
            Game.appendAchievement(achievement, extra);
            detailBody.appendPacket(extra);
            extra.release();
        }

        navigateTo(69);
    }

    private static final void addItem(int text, int valueText, int flags, int action, int param, int helpText)
    {
        // 50 is the pool size, and failWithCode(100) is called when it is full.
        if (itemCount == 50)
        {
            App.failWithCode(100);
        }

        items[itemCount++].set(text, valueText, flags, action, param, helpText);
    }

    private static final void addSimpleItem(int text, int valueText, int flags)
    {
        addItem(text, valueText, flags, 0, 0, NO_TEXT);
    }

    private static final void setupMenu(int menuId)
    {
        loadMenuEntries(menuId, 0, -1);
    }

    /**
     * Adds {@code count} entries (all remaining ones for -1) of the menu, starting at entry {@code first}.
     * A menu table word holds the menu id (bits 0-7), the end of its entries (bits 8-23) and the
     * layout mode (bits 24-31); every entry is two words.
     */
    private static final void loadMenuEntries(int menuId, int first, int count)
    {
        int length = menuTable.length;
        for (int i = 0; i < length; i++)
        {
            // Searches the table by id; the first match wins.
            if ((menuTable[i] & 0xff) == menuId)
            {
                int header;
                // Bits 24 to 31 of the header set the layout for the whole menu.
                layoutMode = ((header = menuTable[i]) & ~0xffffff) >> 24;
                int start = 0;
                if (i != 0)
                {
                    // A menu's entries start where the previous table word's entries end; the
                    // first menu starts at 0.
                    start = (menuTable[i - 1] & 0xffff00) >> 8;
                }

                if (count == -1)
                {
                    // e.g. a previous end of 20 and this end of 36 give 8 items; with first 3 the
                    // count is 5.
                    count = (((header & 0xffff00) >> 8) - start) / 2 - first;
                }

                int entry = start + first * 2;
                for (int n = 0; n < count; n++)
                {
                    int word0 = menuEntries[entry + 0];
                    int word1 = menuEntries[entry + 1];
                    // Value text starts as text 0 of bank 5, and the (short) cast sign-extends the
                    // flags so that bit 0x8000 stays set.
                    addItem(Packet.textId(5, word0 >> 16), Packet.textId(5, 0), (short) (word0 & 0xffff),
                            (word1 & 0xff00) >> 8, word1 & 0xff,
                            Packet.textId(5, (word1 & ~0xffff) >> 16));
                    entry += 2;
                }
                return;
            }
        }

        // No menu with this id reports code 29.
        App.failWithCode(29);
    }

    private static final int textIdFor(boolean on)
    {
        // Bank 5 texts 135 and 136 label on and off.
        return Packet.textId(5, on ? 135 : 136);
    }

    /**
     * Applies changed sound, vibration or language settings.
     */
    public static final void checkSettingsChanged()
    {
        // Compares with the values saved when menu 17 or 34 was built; prevLanguage is updated
        // here, while the sound snapshots change only when the menu is rebuilt.
        if (Sound.isVibrationEnabled() != prevVibrationEnabled || Sound.isSoundEnabled() != prevSoundEnabled || Packet.languageId != prevLanguage)
        {
            Game.messageY = Game.centerX - 75 + 9;
            HudOverlay.dirtyFlags |= 1;
            Game.setMessage((short) 5, (short) 203);
            Game.reloadTexts(true);
            GameWorld.saveConfig();
            prevLanguage = Packet.languageId;
        }
    }

    public static final int getStackSize()
    {
        return stackSize;
    }

    public static final void clearStack()
    {
        stackSize = 0;
    }

    public static final void pushMenu(int menuId, int cursorIndex)
    {
        // An error is reported once stackSize + 1 reaches 10.
        if (stackSize + 1 >= 10)
        {
            App.showError(new Exception("Menu stack is full."), 0);
        }

        stackCursors[stackSize] = (byte) cursorIndex;
        stackMenus[stackSize++] = menuId;
    }

    public static final int popMenu(int[] cursorOut)
    {
        if (stackSize - 1 < 0)
        {
            App.showError(new Exception("Menu stack is empty"), 0);
        }

        // cursorOut receives the cursor stored with the top entry.
        cursorOut[0] = stackCursors[stackSize - 1];
        return stackMenus[--stackSize];
    }

    public static final int peekMenu()
    {
        // -1 on an empty stack, which matches no menu id that callers test.
        if (stackSize - 1 < 0)
        {
            return -1;
        }

        return stackMenus[stackSize - 1];
    }

    /**
     * Text id that shows the most recently pushed argument, 0 when none was pushed.
     */
    private static int lastArgText()
    {
        int id = 0;
        if (Packet.argCount > 0)
        {
            // e.g. after three pushes it returns text 222 of bank 5.
            id = Packet.textId(5, 220 + (Packet.argCount - 1));
        }

        return id;
    }

    /**
     * Adds the level name and its objectives with check boxes, optionally with progress values
     * and the closing buttons.
     */
    private static void addMenuBlock(int level, boolean alternate, boolean withProgress, boolean withButtons)
    {
        int emptyObjective = Packet.textId(4, 0);
        Packet text = Packet.obtain();
        Packet objective = Packet.obtain();
        Packet.begin();
        text.setLength(0);
        // The level name is the first argument, slot 220.
        Packet.appendEntry(5, GameWorld.appTable[level], text);
        Packet.pushArg(text);
        byte[] objectives = GameState.getTableRow(level + 1, alternate);
        boolean bonusHeader = false;
        // objectives holds (text index, state) pairs ended by -1, e.g. {12, 0, 7, 1, -1} gives two
        // objectives.
        for (int i = 0; objectives[i] != -1; i += 2)
        {
            int index;
            // From the sixth objective on, a heading with text 208 and a blank row are added once.
            if ((index = i / 2) >= 5 && !bonusHeader)
            {
                addItem(Packet.textId(5, 208), NO_TEXT, 73, 0, 0, NO_TEXT);
                addSimpleItem(NO_TEXT, NO_TEXT, 1);
                bonusHeader = true;
            }

            // State 0 picks the 0x1000 icons and any other state 0x800; flag 1 makes the rows
            // unselectable.
            int itemFlags = (objectives[i + 1] == 0 ? 4096 : 2048) | 1;
            text.setLength(0);
            objective.setLength(0);
            Packet.appendEntry(4, objectives[i], objective);
            // Wrapping to 20 splits a long objective into two rows, with params 0 and 1 choosing
            // the upper and lower icon part.
            objective.wrap(20);
            int split;
            if ((split = objective.indexOf('|', 0)) != -1)
            {
                text.setLength(0);
                objective.copyRange(text, 0, split);
                Packet.pushArg(text);
                addItem(lastArgText(), NO_TEXT, itemFlags, 0, 0, NO_TEXT);
                text.setLength(0);
                objective.copyTail(text, split + 1);
                Packet.pushArg(text);
                addItem(lastArgText(), NO_TEXT, itemFlags, 0, 1, NO_TEXT);
                // Each of the first five objectives adds text 209 and its fraction as wrapped
                // rows; addTextLines releases the packet, so a new one is obtained.
                if (index < 5 && withProgress)
                {
                    objective.setLength(0);
                    Packet.appendEntry(5, 209, objective);
                    appendStat(i / 2, objectives[i + 1] == 1, text);
                    objective.appendPacket(text);
                    addTextLines(itemCount, objective, Game.gameTextWidth, itemFlags, 3);
                    // addTextLines released it.
                    objective = Packet.obtain();
                }
            }
            else
            {
                addItem(Packet.textId(4, objectives[i]), NO_TEXT, itemFlags, 0, 0, NO_TEXT);
                if (i / 2 < 5 && withProgress)
                {
                    objective.setLength(0);
                    Packet.appendEntry(5, 209, objective);
                    appendStat(i / 2, objectives[i + 1] == 1, text);
                    objective.appendPacket(text);
                    addTextLines(itemCount, objective, Game.gameTextWidth, itemFlags, 1);
                    objective = Packet.obtain();
                }
                else
                {
                    // Otherwise an empty bank 4 text fills the lower icon row.
                    addItem(emptyObjective, NO_TEXT, itemFlags, 0, 1, NO_TEXT);
                }
            }

            addSimpleItem(NO_TEXT, NO_TEXT, 1);
        }

        // The buttons add wrapped text 210, a blank row and two centered rows, texts 133 and 66.
        if (withButtons)
        {
            text.setLength(0);
            Packet.appendEntry(5, 210, text);
            addTextLines(itemCount, text, Game.gameTextWidth, 8, 0);
            text = Packet.obtain();
            addItem(NO_TEXT, NO_TEXT, 1, 0, 1, NO_TEXT);
            addSimpleItem(Packet.textId(5, 133), NO_TEXT, 9);
            addSimpleItem(Packet.textId(5, 66), NO_TEXT, 9);
        }

        text.release();
        objective.release();
    }

    /**
     * Writes the progress of objective {@code stat} as a fraction.
     */
    private static final void appendStat(int stat, boolean alternate, Packet text)
    {
        switch (stat)
        {
            case 0:
                appendFraction(GameWorld.scoreCount, GameWorld.scoreTarget, text);
                return;
            case 1:
                appendFraction(GameWorld.saveCounter, GameWorld.saveInterval, text);
                return;
            case 2:
                GameState.countPieces();
                // With alternate set the count is shown as total/total.
                if (alternate)
                {
                    appendFraction(GameState.countResult[1], GameState.countResult[1], text);
                    return;
                }

                appendFraction(GameState.countResult[0], GameState.countResult[1], text);
                return;
            case 3:
                appendFraction(GameWorld.retirementCount, GameWorld.turretCount, text);
                return;
            case 4:
                appendFraction(GameWorld.statRecord[9], GameWorld.statRecord[10], text);
                break;
            default:
                break;
        }
    }

    /**
     * Lists the first line of every received message.
     */
    private static final void addMessageEntries()
    {
        boolean found = false;
        Packet text = Packet.obtain();
        // Scans the 32 bits of achievementBits bytes 0 to 3; message n = group * 8 + bit takes its
        // text index from commandData[n * 4].
        for (int group = 0; group < 4; group++)
        {
            for (int bit = 0; bit < 8; bit++)
            {
                if ((GameState.achievementBits[group] & 1 << bit) != 0)
                {
                    text.setLength(0);
                    int message = group * 8 + bit;
                    Packet.appendEntry(0, GameState.commandData[message * 4], text);
                    text.wrapLines(Game.gameTextWidth - 1, 1, '|');
                    int split;
                    if ((split = text.indexOf('|', 0)) != -1)
                    {
                        text.setLength(split);
                        text.appendChar('\u0085');
                    }

                    Packet.pushArg(text);
                    found = true;
                    addItem(lastArgText(), NO_TEXT, 0, 29, message, Packet.textId(5, 212));
                }
            }
        }

        text.release();
        // With no messages a single text 1 row is added.
        if (!found)
        {
            addItem(Packet.textId(5, 1), NO_TEXT, 9, 0, 0, NO_TEXT);
        }
    }

    /**
     * Shows a message as one scrollable text item, with its bonus text when one is pending.
     */
    private static final void showMessage(int message)
    {
        // pendingCount records the message's commandData offset, which activateItem reads after
        // the last page.
        int offset = GameState.pendingCount = message * 4;
        Packet.begin();
        Packet text = Packet.obtain();
        Packet.appendEntry(0, GameState.commandData[offset + 1], text);
        // With dirtyFlag set, text 50 and a line for the stat at offset + 2 are appended; the flag
        // is cleared only when a stat is present.
        if (GameState.dirtyFlag)
        {
            Packet.appendEntry(1, 50, text);
            byte stat;
            if ((stat = GameState.commandData[offset + 2]) != -1)
            {
                Packet sign = Packet.obtain();
                Packet statName = Packet.obtain();
                if (GameState.commandData[offset + 3] >= 0)
                {
                    sign.appendChar('+');
                }
                else
                {
                    sign.appendChar('-');
                }

                Packet.pushNumber(GameState.commandData[offset + 3]);
                GameState.writeStatName(stat, statName);
                Packet.pushArg(statName);
                Packet.appendEntry(1, 179, sign);
                Packet.begin();
                Packet.pushArg(sign);
                // The amount is 30 by default, 20 for stat 2, 10 for stats 9 and 1 and 6 for stat
                // 11.
                int amount = 30;
                if (stat == 2)
                {
                    amount = 20;
                }
                else if (stat == 9)
                {
                    amount = 10;
                }
                else if (stat == 1)
                {
                    amount = 10;
                }
                else if (stat == 11)
                {
                    amount = 6;
                }

                Packet.pushNumber(amount);
                Packet.appendEntry(1, 181, text);
                GameState.dirtyFlag = false;
                sign.release();
                statName.release();
            }
            else
            {
                Packet.appendEntry(1, 180, text);
            }
        }

        text.wrap(Game.gameTextWidth);
        Packet.begin();
        Packet.pushArg(text);
        // rows = height / 14, e.g. 196 pixels show 14 rows, and the first screenful's end becomes
        // the packed length.
        int lineCount = text.lineCount();
        int end = 0;
        int rows = Game.screenRect[3] / 14;
        while (rows > 0)
        {
            if ((end = text.indexOf('|', end)) == -1)
            {
                end = text.length;
                break;
            }

            rows--;
            end++;
        }

        // The param starts at row 0 and offset 0, so the first page is shown until scrollItem
        // moves it.
        items[itemCount++].set(lastArgText(), NO_TEXT, 256, 0, (lineCount & 0x3f) << 26 | (end & 0x3ff) << 10, NO_TEXT);
        text.release();
        scrollOffset = 0;
    }
}
