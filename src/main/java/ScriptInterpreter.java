/*
 * Runs the per-map bytecode stored in MapRenderer.mapScript. Each opcode changes game, world, HUD
 * or object state, and an opcode can also suspend the script until a deadline passes or until
 * something outside resumes it. A script is started from a map-cell trigger entry (activateAt,
 * examineAt) or from an explicit offset (setEntry). execute then steps through opcodes until the
 * end marker, a return from the outermost frame, or an opcode that sets statusReturn to 2. After a
 * suspension, resumeIfReady continues once waitTime has passed; a waitTime of -1 leaves the script
 * parked until a collaborator it was handed to resumes it. One small int stack holds both the call
 * frames and the operands of condition expressions, and save/load write and read that stack with
 * the position and wait state.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ScriptInterpreter
{
    public static int counter = 1;
    /**
     * Read and cleared only by openDialog. When it is not -1, its text is placed ahead of entry
     * 145 in the dialog packet; otherwise entry 146 is used.
     */
    public static int pendingTextId  = -1;

    /**
     * 0 means no wait and -1 means wait for an outside resume. Any other value is an absolute
     * App.elapsedTime deadline; save stores it relative to the clock and load turns it back into
     * an absolute deadline.
     */
    public int waitTime;
    /**
     * Activation sets this to 0 when no script could start; construction and reset set it to 2.
     * Opcode 11 also reads it, comparing it against 6.
     */
    public int status;
    /**
     * Only the constructor and stop assign this in the code shown, and both set it to false.
     */
    public boolean running;
    /**
     * Index of the current opcode in mapScript. The read helpers pre-increment it, so after an
     * operand is read it points at that operand's last byte, and the loop's final increment moves
     * it to the next opcode.
     */
    public int scriptPos;
    /**
     * Stack index of the current frame's return-address slot. The frame's saved caller frame
     * pointer sits one slot above it.
     */
    public int framePointer;
    /**
     * Bit 0 is set only for scripts started with affectsGame, and waitFrames uses it to decide
     * whether game state changes. examineAt additionally sets bit 1.
     */
    public int flags;
    /**
     * Holds the activation mask given to startScript, or 0 when the script was started by
     * setEntry.
     */
    public int ownerId;
    /**
     * When set, opcode 33 gives nothing and only scores. openDialog then applies no rewards and
     * shows a HUD summary instead of a dialog. Opcode 41 also does not suspend.
     */
    public boolean skipping;
    /**
     * Sixteen slots with no bounds checks in push or pop. The outermost sentinel frame uses two
     * slots and each call uses two more, so more than seven nested calls, or deep condition
     * operands on top of the frames, run past the array.
     */
    private int[] stack;
    public int stackTop;
    /**
     * Created lazily by opcode 66 and released as soon as the opcode after a 66 is something else.
     * A run of consecutive 66 opcodes therefore shares one buffer.
     */
    private Packet textBuffer;

    public ScriptInterpreter()
    {
        // The stack starts empty, so execute and resumeIfReady return 1 until a script is started.
        stack = new int[16];
        textBuffer = null;
        running = false;
        scriptPos = 0;
        framePointer = 0;
        stackTop = 0;
        status = 2;
    }

    /**
     * Writes, in order: the wait value, the status byte, scriptPos, stackTop, and then stackTop
     * stack ints. load reads them back in the same order.
     */
    public final void save(DataOutputStream stream) throws IOException {
        // The two sentinel waits are written as they are. A real deadline is written as the time
        // left, so a deadline of 5300 at elapsedTime 5000 is saved as 300.
        if(waitTime == -1 || waitTime == 0) {
            stream.writeInt(waitTime);
        } else {
            stream.writeInt(waitTime - App.elapsedTime);
        }
        stream.writeByte(status);
        stream.writeInt(scriptPos);
        // Between opcodes the stack holds only call frames, so all slots up to stackTop are
        // written and load finds the frame pointer two below it.
        stream.writeInt(stackTop);
        for(int i = 0; i < stackTop; i++)
            stream.writeInt(stack[i]);
    }

    public final void load(DataInputStream stream) throws IOException {
        // Resetting first clears skipping and the frame state, so nothing from the script that ran
        // before survives into the loaded one.
        reset();
        waitTime = stream.readInt();
        if(waitTime != 0 && waitTime != -1)
            waitTime = App.elapsedTime + waitTime;
        // The byte is read back signed, which matches what writeByte stored for status values in
        // the byte range.
        status = stream.readByte();
        scriptPos = stream.readInt();
        stackTop = stream.readInt();
        // Each int is written into the fixed 16-slot stack, so a saved stack top above 16 throws
        // here.
        for(int i = 0; i < stackTop; i++)
            stack[i] = stream.readInt();
        // The innermost frame fills the top two slots, holding the return address and the saved
        // frame pointer. For example, a saved stackTop of 4 gives a frame pointer of 2, and a
        // fresh script's stackTop of 2 gives 0.
        framePointer = stackTop == 0 ? 0 : stackTop - 2;
    }

    /**
     * Runs every trigger entry on a 32x32 map cell whose condition bits match the mask. Each match
     * restarts this interpreter via startScript and executes it at once. A later match therefore
     * replaces an earlier script even if that one suspended, and the return value is the last
     * execute result, or 0 when nothing ran.
     */
    public final int activateAt(int tileX, int tileY, int mask, boolean affectsGame)
    {
        int entry;
        int entryBits;

        // Cells outside the 32x32 grid set status to 0 and run nothing.
        if(tileX < 0 || tileX >= 32 || tileY < 0 || tileY >= 32)
        {
            status = 0;
            return 0;
        }

        GameWorld.renderPending = false;
        // Cells are indexed row-major, so tile (3,2) becomes cell 67.
        int cell = tileY * 32 + tileX;

        // Without bit 0x40 in tileFlags the cell is not searched for trigger entries at all.
        if((MapRenderer.tileFlags[cell] & 0x40) == 0)
        {
            status = 0;
            return 0;
        }

        int result = 0;

        // findEntry and nextEntry walk the entries for this cell. Each entry is an index into
        // triggerTable: the word at entry holds the script start, and the word at entry+1 holds
        // the condition bits tested below.
        for(entry = MapRenderer.findEntry(cell); entry != -1; entry = MapRenderer.nextEntry())
        {
            entryBits = MapRenderer.triggerTable[entry+1];
            int matched = entryBits & mask;

            // Runs the entry only if all of these hold: bit 0x80000 is clear (opcode 23 sets it),
            // the entry and the mask share a bit in the low nibble, they share a bit in 0xff0, and
            // in the 0x7000 group either neither has a bit or they share one. For example, entry
            // 0x0011 with mask 0x0013 runs, but with mask 0x1013 it is skipped.
            if((entryBits & 0x80000) == 0 && (matched & 0xf) != 0 && (matched & 0xff0) != 0 && ((entryBits & 0x7000) == 0 && (mask & 0x7000) == 0 || (matched & 0x7000) != 0))
            {
                // An entry with bit 0x40000 sets renderPending and clears frozenFlag before its
                // script starts.
                if((entryBits & 0x40000) != 0)
                {
                    GameWorld.renderPending = true;
                    GameWorld.frozenFlag = false;
                }

                startScript(entry, mask, affectsGame);
                result = execute();
            }
        }

        return result;
    }

    /**
     * Passes false for affectsGame, so waits from the started script do not reach the game state.
     */
    public final int activateAtSimple(int tileX, int tileY, int mask)
    {
        return examineAt(tileX, tileY, mask, false);
    }

    /**
     * Unlike activateAt, this tests neither the entry bits nor the mask. It starts the first entry
     * found on the cell, does not execute it, and returns 2, leaving the run to the caller.
     */
    public final int examineAt(int tileX, int tileY, int mask, boolean affectsGame)
    {
        if(tileX < 0 || tileX >= 32 || tileY < 0 || tileY >= 32)
        {
            // Out-of-range cells assign status 0 and return that same 0.
            return status = 0;
        }

        GameWorld.renderPending = false;
        int cell = tileY * 32 + tileX;
        int entry;

        if((MapRenderer.tileFlags[cell] & 0x40) != 0 && (entry = MapRenderer.findEntry(cell)) != -1)
        {
            startScript(entry, mask, affectsGame);
            // This must come after startScript, because startScript overwrites flags.
            flags |= 2;
            return 2;
        }

        status = 0;
        return status;
    }

    /**
     * Sets a deadline that many frames ahead and returns 2 so execute stops; the wait is skipped
     * and 1 returned while GameWorld.running is set.
     */
    private int waitFrames(int frames)
    {
        if(GameWorld.running)
        {
            return 1;
        }

        // The deadline is absolute. For example, opcode 14 with operand 3 waits 300 time units, so
        // at elapsedTime 1000 the deadline becomes 1300.
        waitTime = App.elapsedTime + frames;

        // Only scripts started with affectsGame set (flags bit 1) move the game into the waiting
        // state and open the menu.
        if((flags & 0x1) != 0)
        {
            if(Game.state != 18)
            {
                // Game.pendingWait receives a copy of the deadline unless the game is in state 18.
                Game.pendingWait = waitTime;
            }

            // The state checks run in order, so a switch from state 6 or 1 to 3 also calls
            // waitForScript in the same call.
            if(Game.state == 6 || Game.state == 1)
            {
                Game.setState(3);
            }

            if(Game.state == 3)
            {
                Game.waitForScript();
            }
        }

        return 2;
    }

    // Leaves the current call frame; returns true when the script has finished
    private boolean advance()
    {
        // Discards any condition operands left above the current frame's two slots, so the pops
        // below read the frame itself.
        while(framePointer < stackTop - 2)
        {
            pop();
        }

        // The slot above the return address holds the caller's frame pointer.
        framePointer = pop();

        int next;

        if((next = pop()) == -1)
        {
            // After the sentinel frame is popped the stack should be empty. If slots remain, error
            // 102 is reported, but the script still counts as finished.
            if(stackTop != 0)
            {
                App.showError(new Exception("The frame pointer should be zero if the script has completed."), 102);
            }

            return true;
        }

        // The stored address is the call instruction's last operand byte, so execute's increment
        // resumes at the opcode that follows the call.
        scriptPos = next;
        return false;
    }

    /**
     * Resets the frame state and points scriptPos at a trigger entry's script. It does not touch
     * waitTime or skipping.
     */
    private void startScript(int entry, int owner, boolean affectsGame)
    {
        // The high 16 bits of the entry word give the start offset. For example, 0x01230000 starts
        // the script at 0x123.
        scriptPos = (MapRenderer.triggerTable[entry] & ~0xffff) >> 16;
        framePointer = 0;
        stackTop = 0;
        // The -1 return address and saved frame pointer 0 form the sentinel frame. Returning from
        // it makes advance report that the script is complete.
        push(-1);
        push(0);
        ownerId = owner;
        flags = !affectsGame?0:1;
    }

    /**
     * Starts a script at an explicit mapScript offset with the same sentinel frame as startScript.
     * Owner is 0, and flags bit 0 is set, so waitFrames may move the game into its waiting state.
     */
    public final void setEntry(int entry)
    {
        scriptPos = entry;
        framePointer = 0;
        stackTop = 0;
        push(-1);
        push(0);
        ownerId = 0;
        flags = 1;
    }

    /**
     * Opcode 66 calls this after consuming its operands, so the byte it returns is the next
     * opcode.
     */
    private final int peekNextByte()
    {
        return MapRenderer.mapScript[scriptPos + 1];
    }

    /**
     * Makes GameWorld.layerDefs[slot] the current slot and records the player's pose in GameWorld.
     * It then fills the slot's position, angle, facing and speed from the layerTiles rows selected
     * by rowOffset0 to rowOffset5, at column slotData.index. A stored -2 means use the player's
     * recorded value instead.
     */
    public final static void bindSlot(int slot)
    {
        // Schedules timedEvent 1000 time units ahead.
        GameWorld.timedEvent = App.elapsedTime + 1000;
        GameWorld.mapLoading = true;
        MapSlot slotData = GameWorld.layerDefs[slot];
        GameWorld.pendingTarget = -1;
        GameWorld.currentSlot = slotData;
        slotData.active = false;
        GameWorld.elapsedTicks = App.elapsedTime;
        GameWorld.boundPlayerX = Game.playerX;
        GameWorld.boundPlayerY = Game.playerY;
        GameWorld.boundPlayerZ = Game.playerZ;
        // Masking with 0x3ff keeps the rotation in the 0–1023 range used for angles elsewhere in
        // this class.
        GameWorld.pendingRotation = Game.playerAngle & 0x3ff;
        GameWorld.pendingAngle = Game.playerPitch;
        slotData.posX = GameWorld.layerTiles[GameWorld.rowOffset0 + slotData.index];

        if(slotData.posX == -2)
            slotData.posX = GameWorld.boundPlayerX;

        slotData.posY = GameWorld.layerTiles[GameWorld.rowOffset1 + slotData.index];

        if(slotData.posY == -2)
            slotData.posY = GameWorld.boundPlayerY;

        slotData.posZ = GameWorld.layerTiles[GameWorld.rowOffset2 + slotData.index];

        if(slotData.posZ == -2)
            slotData.posZ = GameWorld.boundPlayerZ;

        // The shift by 4 is applied after the -2 substitution, so a copied player coordinate is
        // scaled too. For example, 100 becomes 1600.
        slotData.posX <<= 4;
        slotData.posY <<= 4;
        slotData.posZ <<= 4;
        slotData.angle = GameWorld.layerTiles[GameWorld.rowOffset3 + slotData.index];

        if(slotData.angle == -2)
            slotData.angle = GameWorld.pendingAngle;

        slotData.facing = GameWorld.layerTiles[GameWorld.rowOffset4 + slotData.index];

        if(slotData.facing == -2)
            slotData.facing = GameWorld.pendingRotation;

        // Speed has no -2 fallback and is copied as stored.
        slotData.speed = GameWorld.layerTiles[GameWorld.rowOffset5 + slotData.index];
    }

    /**
     * Runs opcodes from scriptPos until the script ends or suspends. Returns 1 when the script
     * finishes or there is nothing to run, and 2 when it suspends. Returns 0 when a tween cannot
     * be allocated, or when an instant tween's update does not report bit 1 and no later opcode
     * replaces that result.
     */
    public final int execute()
    {
        GameWorld.saveSnapshotCoords();

        // With an empty stack no script is active, so nothing runs.
        if(stackTop == 0)
            return 1;

        byte[] sb = MapRenderer.mapScript;
        int statusReturn = 1;

        // The loop keeps running after a statusReturn of 0 from an instant tween. That 0 is
        // returned only if no later opcode overwrites statusReturn before the end.
        while(scriptPos < MapRenderer.mapScriptLength && statusReturn != 2)
        {
            // Unless cleared, the result value is stored in stat slot 7 after the opcode
            boolean storeResult = true;
            int resultValue = 0;

            // The opcode byte is signed, so 0xFF in the script is read as -1, the end marker.
            switch(sb[scriptPos])
            {
                case -1:
                    if(stackTop != 0)
                    {
                        App.showError(new Exception("The frame pointer should be zero if the script has completed."), 102);
                    }

                    // Ending here skips both the slot-7 store and the position increment.
                    return 1;

                case 0:
                {
                    // Evaluates a postfix condition and jumps forward when it is false
                    short tokenCount = readByte();
                    storeResult = false;

                    // tokenCount comes from a signed byte, so a stored count of 128 or more is
                    // negative and the loop evaluates no tokens.
                    for(; --tokenCount >= 0;)
                    {
                        byte code;

                        // Bit 0x40 is tested first, so a token with both top bits set is a
                        // literal. Bit 0x80 alone pushes statRecord[0..63], and a token with
                        // neither bit is an operator.
                        if(((code = readByte()) & 0x40) != 0)
                        {
                            // Forms a 14-bit value from the low six bits and the next byte, then
                            // sign-extends it by shifting left 18 and back. For example, 0x40,0x05
                            // gives 5, and 0x7F,0xFF gives -1.
                            push(((code & 0x3f) << 8 | readUByte()) << 18 >> 18);
                        }
                        else if((code & 0x80) != 0)
                        {
                            push(GameWorld.statRecord[code & 0x7f]);
                        }
                        else
                        {
                            switch(code)
                            {
                                case 0:
                                    // Both operands are on the stack, so the & and | forms pop
                                    // both whatever the first one is.
                                    pushBool(pop() == 1 & pop() == 1);
                                    break;

                                case 1:
                                    pushBool(pop() == 1 | pop() == 1);
                                    break;

                                case 2:
                                {
                                    // The right operand was pushed last, so it is popped first.
                                    // The token sequence a b 2 therefore tests a <= b, and a b 3
                                    // tests a < b.
                                    int right = pop();
                                    pushBool(pop() <= right);
                                    break;
                                }

                                case 3:
                                {
                                    int right = pop();
                                    pushBool(pop() < right);
                                    break;
                                }

                                case 4:
                                    pushBool(pop() == pop());
                                    break;

                                case 5:
                                    pushBool(pop() != pop());
                                    break;

                                case 6:
                                    // Logical not: 0 becomes 1, and every other value becomes 0.
                                    if(pop() == 0)
                                        push(1);
                                    else
                                        push(0);
                                    break;
                            }
                        }
                    }

                    // The jump offset is an unsigned byte that follows the last token.
                    short jumpOffset = readUByte();

                    // A false (0) result adds the offset, and the loop's increment then skips that
                    // many bytes past this instruction. For example, an offset of 5 skips the 5
                    // bytes that follow the condition.
                    if(pop() == 0)
                        scriptPos += jumpOffset;
                    break;
                }

                case 1:
                {
                    // The jump is unsigned and relative to the operand's last byte, so it only
                    // ever moves forward, and an offset of 0 simply continues to the next opcode.
                    int branchAddr = readUShort();
                    scriptPos += branchAddr;
                    break;
                }

                case 2:
                    // Returns from the current call. At the outermost frame this ends the script
                    // with result 1.
                    if(advance())
                    {
                        return 1;
                    }

                    break;

                case 3:
                {
                    // Bit 15 selects the full form with kind 3; the low 15 bits are the text id
                    // within the current map.
                    int textParam = readUShort();
                    short textId = (short)(textParam & 0x7fff);

                    if((textParam & 0x8000) >> 15 == 1)
                    {
                        HudOverlay.pushTextFull(Game.mapId, textId, 3);
                        break;
                    }

                    // In state 18, HudOverlay.stackSize is reset to 0 before the text is pushed.
                    if(Game.state == 18)
                    {
                        HudOverlay.stackSize = 0;
                    }

                    HudOverlay.pushTextWithKind(Game.mapId, textId);
                    break;
                }

                case 4:
                {
                    // Three operand bytes in little-endian order: bits 14-21 are the object index,
                    // 9-13 the target cell X, 4-8 the target cell Y, and 0-3 the options. For
                    // example, bytes 0x35,0x12,0x04 give object 16, cell (9,3) and options 5.
                    short low = readUByte();
                    int packed = low | readUByte() << 8;
                    packed = packed | readUByte() << 16;
                    int objectIndex = packed >> 14 & 0xff;
                    int cellX = packed >> 9 & 0x1f;
                    int cellY = packed >> 4 & 0x1f;
                    int options = packed & 0xf;
                    int heightOffset;

                    // Option bit 8 fixes the height offset at 32. Otherwise the next byte minus 48
                    // is used, so a byte of 80 also gives 32.
                    if((options & 8) == 0)
                        heightOffset = readUByte() - 48;
                    else
                        heightOffset = 32;

                    int duration;

                    // Option bit 4 makes the move instant. Otherwise the next byte is multiplied
                    // by 100, so 5 gives 500 time units.
                    if((options & 4) == 0)
                        duration = readUByte() * 100;
                    else
                        duration = 0;

                    boolean detached = (options & 1) != 0;
                    Effect fx;

                    // If no tween can be allocated, execute returns 0 immediately. scriptPos then
                    // rests inside this instruction's operands, and neither slot 7 nor the
                    // position is updated.
                    if((fx = GameWorld.allocTween(this, objectIndex, (options & 2) != 0)) == null)
                    {
                        return 0;
                    }

                    // Targets the cell centre, with cells 64 units wide. For example, cell 9 gives
                    // 32 + 576 = 608.
                    fx.endX = 32 + (cellX << 6);
                    fx.endY = 32 + (cellY << 6);
                    short unitIndex;

                    if((unitIndex = MapRenderer.objectData[MapRenderer.entityLink + objectIndex]) != -1)
                    {
                        // The linked unit, if there is one, gets bit 0x400000. Most opcodes in
                        // this switch that change an object set the same bit.
                        GameWorld.entityPool[unitIndex].flags |= 0x400000;
                    }

                    fx.endZ = MapRenderer.heightAt(fx.endX, fx.endY) + heightOffset;
                    fx.startX = MapRenderer.objectData[MapRenderer.objectX + objectIndex];
                    fx.startY = MapRenderer.objectData[MapRenderer.objectY + objectIndex];
                    fx.startZ = MapRenderer.objectData[MapRenderer.objectZ + objectIndex];
                    // A move keeps the object's current scale at both ends.
                    fx.startScale = fx.endScale = MapRenderer.objectData[MapRenderer.objectScale + objectIndex];
                    fx.startTime = App.elapsedTime;
                    fx.duration = duration;
                    // Only option bits 0-1 are stored on the tween. Bits 2 and 3 were used only to
                    // choose which operands to read.
                    fx.flags = options & 3;
                    fx.init();

                    // An instant tween is applied once. If bit 0 of the update result is set a
                    // redraw is requested; otherwise the run will report 0.
                    if(duration == 0)
                    {
                        if((GameWorld.updateTween(fx) & 1) != 0)
                        {
                            Game.requestRedraw();
                        }
                        else
                        {
                            statusReturn = 0;
                        }
                    }
                    else if(!detached)
                    {
                        GameWorld.renderPending = true;
                        GameWorld.frozenFlag = false;
                        waitTime = -1;
                        statusReturn = 2;
                    }

                    break;
                }

                case 5:
                    // The slot index is a signed byte. The bound slot gets this interpreter as its
                    // owner, and the game moves to state 18 unless it is already in state 1 or 18.
                    bindSlot(readByte());
                    GameWorld.currentSlot.owner = this;

                    if(Game.state != 1 && Game.state != 18)
                    {
                        Game.setState(18);
                    }

                    GameWorld.renderPending = true;
                    GameWorld.frozenFlag = false;
                    break;

                case 6:
                {
                    // A signed byte gives the stat index and a signed 16-bit value is stored in
                    // it.
                    short statIndex = readByte();
                    short statValue = readShort();
                    GameWorld.statRecord[statIndex] = statValue;

                    // Setting slot 6 to exactly 1 completes status 13. Opcodes 26 and 27 make the
                    // same check after changing the slot.
                    if(statIndex == 6 && statValue == 1)
                        GameState.completeStatus(13);
                    break;
                }

                case 7:
                {
                    // Call: pushes the return address and the caller's frame pointer
                    int addr = readUShort();
                    // The new frame pointer is set to the return-address slot, so stackTop -
                    // framePointer is 2 while the callee runs.
                    int savedFrame = framePointer;

                    framePointer = stackTop;
                    push(scriptPos);
                    push(savedFrame);
                    // One is subtracted because the loop's increment follows. For example, a
                    // target of 0x0200 sets scriptPos to 0x01FF, and the next opcode read is at
                    // 0x0200.
                    scriptPos = addr - 1;
                    break;
                }

                case 8:
                {
                    short value = 0;
                    // Bits 0-4 pick the source table (0 item counts, 1 flag bits, 2 ammo counts),
                    // bits 5-9 the index, and bits 10-15 the stat slot. For example, 0x0841 writes
                    // 1 into slot 2 when flag bit 2 is set. Any other table writes 0.
                    int param = readUShort();
                    int table = param & 0x1f;
                    int index = (param & 0x3e0) >> 5;
                    int statSlot = (param & 0xfc00) >> 10;

                    if(table == 0)
                        value = GameState.itemCounts[index];
                    else if(table == 1)
                    {
                        if((GameState.flagBits & 1L << index) != 0L)
                            value = 1;
                    }
                    else if(table == 2)
                        value = GameState.ammoCounts[index];

                    GameWorld.statRecord[statSlot] = value;
                    break;
                }

                case 9:
                {
                    // Bits 0-4 give the cell X, 5-9 the cell Y, and 10-15 the stat slot that
                    // receives the test result.
                    int param = readUShort();
                    int tileX = param & 0x1f;
                    int tileY = param >> 5 & 0x1f;
                    int statSlot = param >> 10 & 0x3f;
                    boolean allPassable = true;
                    Unit unit;

                    if((unit = GameWorld.spatialBuckets[tileX + 32 * tileY]) != null)
                    {
                        for(; unit != null; unit = unit.next)
                        {
                            // A unit passes only if its category is one of 6, 9, 13 or 14, the
                            // bits set in 0x6240. An empty cell counts as passable and yields 1.
                            if((1 << unit.kind.category & 0x6240) == 0)
                            {
                                allPassable = false;
                                break;
                            }
                        }
                    }

                    GameWorld.statRecord[statSlot] = (short)(!allPassable?0:1);
                    break;
                }

                case 10:
                {
                    byte varIndex = readByte();
                    // The low six bits of the operand choose the stat slot, which receives the
                    // current slotCounts target.
                    GameWorld.statRecord[varIndex & 0x3f] = (short)GameState.slotCounts.target;
                    break;
                }

                case 16:
                    // Only sets the request. Opcode 54 applies it and opcode 55 cancels it.
                    Game.pendingPause = true;
                    break;

                case 14:
                {
                    // The wait is the operand times 100, so an operand of 0 still goes through
                    // waitFrames with the current time as the deadline.
                    statusReturn = waitFrames(readUByte() * 100);
                    break;
                }

                case 12:
                {
                    int textParam = readUShort();
                    // Both operands are read before the running check, so while GameWorld.running
                    // is set the message is skipped without losing the script position.
                    int displayTime = readUShort();

                    if(!GameWorld.running)
                    {
                        // Bits 0-13 are the text index, bit 14 requests right alignment, and bit
                        // 15 sends the text to the tip line. The tip line always clears right
                        // alignment.
                        short index = (short)(textParam & 0x3fff);
                        int toTip = (textParam & 0x8000) >> 15;
                        HudOverlay.rightAligned = (textParam & 0x4000) != 0;

                        if(toTip == 1)
                        {
                            HudOverlay.rightAligned = false;
                        }

                        if(toTip == 0)
                        {
                            HudOverlay.messageTextId = Packet.textId(Game.mapId, index);
                            // The display time is relative: a value of 2000 at elapsedTime 500
                            // expires at 2500.
                            HudOverlay.messageExpireTime = App.elapsedTime + displayTime;
                        }
                        else
                        {
                            HudOverlay.tipTextId = Packet.textId(Game.mapId, index);
                            HudOverlay.tipExpireTime = App.elapsedTime + displayTime;
                        }

                        HudOverlay.dirtyFlags |= 0x10;
                        HudOverlay.dirtyFlags = 16;
                    }

                    break;
                }

                case 11:
                {
                    // In the flags byte, bits 0-3 give the next level, bits 4-6 join the low 10
                    // bits of the following word to form actionCursor, and bit 7 chooses a fade
                    // over an immediate switch.
                    short endFlags = readUByte();
                    int cellLow = readUShort();
                    int isLastLevel = 1;
                    // Sets the bonus bit of the current level, counted from 1. For example, level
                    // 3 sets bit 2.
                    short levelBit = (short)(Game.currentLevelIndex - 1);
                    GameState.bonusCount |= 1 << levelBit;
                    // For example, flags 0x25 with a word of 0x0123 give next level 5 and
                    // actionCursor 0x0923.
                    GameWorld.actionCursor = ((endFlags >> 4 & 7) << 10) | (cellLow & 0x3ff);
                    MenuScreen.pendingLevel = (short)(endFlags & 0xf);

                    // The level counts as the last one when the next level number is not below
                    // Game.levelCount.
                    if(MenuScreen.pendingLevel < Game.levelCount)
                    {
                        isLastLevel = 0;
                    }

                    GameState.completeStatus(12);
                    GameWorld.flushTweens();

                    if((endFlags & 0x80) != 0)
                    {
                        int type = 0;

                        // The fade type is 9 for the last level and 5 for any other.
                        if(isLastLevel != 0)
                        {
                            type = 9;
                        }
                        else
                        {
                            type = 5;
                        }

                        // This tests the interpreter's own status field, not Game.state.
                        if(status == 6)
                        {
                            Game.setState(3);
                        }

                        MapRenderer.startFade(1000, type);
                    }
                    else if(isLastLevel != 0)
                    {
                        Game.showConfirm(51, (short)5, (short)188);
                    }
                    else
                        Game.loadLevel(MenuScreen.pendingLevel, false);

                    Game.dirty = true;
                    break;
                }

                case 13:
                {
                    short dialogId = readUByte();
                    short dialogParam = readUByte();
                    // The high nibble of the second operand is the dialogue argument and the low
                    // nibble the dialogue kind.
                    int dialogArg = dialogParam >> 4;
                    int dialogKind = dialogParam & 0xf;

                    if(Game.state == 6)
                    {
                        Game.setState(3);
                        Game.requestRedraw();
                    }

                    // Once GameWorld.dirtyFlag is set, the operands have already been consumed and
                    // the opcode has no further effect.
                    if(GameWorld.dirtyFlag)
                    {
                        break;
                    }

                    if(dialogKind == 6 || dialogKind == 7 || dialogKind == 1)
                        GameState.waiting = false;

                    if(dialogKind == 2)
                    {
                        boolean started = false;
                        GameState.lastAction = GameState.slotCounts.target;

                        // Kind 2 needs this interpreter's slot among the first 20
                        // GameWorld.scripts entries. If it is not there, or the interaction does
                        // not start, the script simply continues.
                        for(byte slotIndex = 0; slotIndex < 20; slotIndex++)
                        {
                            if(GameWorld.scripts[slotIndex] == this)
                            {
                                started = Game.startInteraction(Game.mapId, dialogId, slotIndex);
                                break;
                            }
                        }

                        if(started)
                        {
                            GameWorld.renderPending = true;
                            GameWorld.frozenFlag = false;
                            waitTime = -1;
                            statusReturn = 2;
                        }
                    }
                    else
                    {
                        if(dialogKind == 4)
                        {
                            GameState.lastAction = GameState.slotCounts.target;
                        }

                        // Every kind other than 2 passes this interpreter to the dialogue and
                        // suspends unconditionally with waitTime -1.
                        Game.startDialogue(this, Game.mapId, dialogId, dialogKind, dialogArg, true);
                        GameWorld.renderPending = true;
                        GameWorld.frozenFlag = false;
                        waitTime = -1;
                        statusReturn = 2;
                    }

                    break;
                }

                case 15:
                {
                    if(GameWorld.dirty)
                        GameWorld.commitTurn(true);

                    // Removes every list entry by repeatedly removing the tail, and stops only
                    // once listTail is null.
                    for(; GameWorld.listTail != null; GameWorld.listTail.removeFromList());

                    GameWorld.stopTurn();
                    // The operand packs the cell Y in bits 0-4, the cell X in bits 5-9, the facing
                    // in bits 10-13 (15 keeps the current one), walk mode in bit 14, and a request
                    // to end the turn in bit 15. Bit 15 is only used without walk mode.
                    int placement = readUShort();
                    boolean walk = (placement & 0x4000) != 0;
                    // The player is placed at the centre of the cell, 36 above the ground. For
                    // example, cell X 4 gives 288.
                    Game.playerX = ((placement >> 5) & 0x1f) * 64 + 32;
                    Game.playerY = (placement & 0x1f) * 64 + 32;
                    Game.playerZ = MapRenderer.heightAt(Game.playerX, Game.playerY) + 36;
                    int facing = (placement >> 10) & 0xf;
                    Game.cameraPitch = 0;
                    Game.playerPitch = 0;
                    Game.pathStep = 0;
                    Game.zoomLevel = 0;

                    if(walk)
                    {
                        if(facing != 15)
                        {
                            // Picks the shorter way round in the 1024-unit angle range. For
                            // example, facing 7 gives 896, and from a current angle of 100 the
                            // difference 796 exceeds 512, so the target becomes -128: a 228-unit
                            // turn instead of a 796-unit one.
                            int current = Game.cameraAngle & 0x3ff;
                            int target = 0;

                            if((target = facing << 7) - current > 512)
                            {
                                target -= 1024;
                            }
                            else if(target - current < -512)
                            {
                                target += 1024;
                            }

                            Game.cameraAngle = current;
                            Game.playerAngle = target;
                        }

                        Game.rebuildView(false);
                        // Rounds up: a height difference of 50 with a step size of 16 gives (50 +
                        // 15) / 16 = 4 steps.
                        Game.pathLength = (Math.abs(Game.playerZ - Game.lastZ) + Game.pathStepSize - 1) / Game.pathStepSize;

                        // Walk mode suspends, with this interpreter left as Game.pendingScript,
                        // only if the position or the angle actually changes. Otherwise the pitch
                        // is settled and the script continues.
                        if(Game.playerX != Game.lastX || Game.playerY != Game.lastY || Game.cameraAngle != Game.playerAngle)
                        {
                            Game.pendingScript = this;
                            waitTime = -1;
                            statusReturn = 2;
                        }
                        else
                        {
                            Game.playerPitch = Game.cameraPitch;
                        }
                    }
                    else
                    {
                        // Without walk mode the player snaps to the target, and the last-known
                        // position is updated to match.
                        Game.lastX = Game.playerX;
                        Game.lastY = Game.playerY;
                        Game.lastZ = Game.playerZ;

                        if(facing != 15)
                        {
                            Game.playerAngle = Game.cameraAngle = facing << 7;
                            Game.adjustFacing(true);
                        }

                        if((placement & 0x8000) != 0)
                        {
                            GameWorld.endTurn();
                        }

                        if(Game.state != 18)
                        {
                            Game.rebuildView(false);
                            Game.playerPitch = Game.cameraPitch;
                        }
                        else
                        {
                            Game.cameraPitch = 0;
                            Game.playerPitch = 0;
                        }

                        GameWorld.reflowFlag = true;
                        Game.inputLocked = false;
                    }

                    GameState.recalcStatusValues();
                    Game.resetCamera();
                    MapRenderer.needsRedraw = true;
                    Game.requestRedraw();
                    break;
                }

                case 17:
                {
                    // Operands are the object index, the new value for bits 8-15 of the object's
                    // flags, and an optional wait of the third byte times 100.
                    short objectIndex = readUByte();
                    short newFlagByte = readUByte();
                    int delayFrames = readUByte() * 100;
                    short unitIndex = MapRenderer.objectData[MapRenderer.entityLink + objectIndex];
                    int oldTypeByte = MapRenderer.objectFlags[objectIndex] & 0xff;
                    int oldFlagByte = (MapRenderer.objectFlags[objectIndex] & 0xff00) >> 8;
                    // Replaces only bits 8-15. For example, 0x00AD with a new byte of 1 becomes
                    // 0x01AD.
                    MapRenderer.objectFlags[objectIndex] = MapRenderer.objectFlags[objectIndex] & 0xffff00ff | newFlagByte << 8;
                    MapRenderer.needsRedraw = true;

                    if(unitIndex != -1)
                    {
                        GameWorld.entityPool[unitIndex].flags |= 0x400000;

                        if(GameWorld.entityPool[unitIndex].state != null)
                        {
                            // A unit with state has its next action pushed to the largest int,
                            // which keeps it from acting on its own timer.
                            GameWorld.entityPool[unitIndex].state.nextActionTime = 0x7fffffff;
                        }
                    }

                    // For objects whose low flag byte is 173, bit 18 follows the new byte.
                    // Switching between 0 and 1 also moves the object 11 units down or back up.
                    if(oldTypeByte == 173)
                    {
                        MapRenderer.objectFlags[objectIndex] &= 0xfffbffff;
                        MapRenderer.objectFlags[objectIndex] |= newFlagByte << 18;

                        if(oldFlagByte == 0 && newFlagByte == 1)
                            MapRenderer.objectData[MapRenderer.objectZ + objectIndex] -= 11;
                        else if(oldFlagByte == 1 && newFlagByte == 0)
                            MapRenderer.objectData[MapRenderer.objectZ + objectIndex] += 11;
                    }

                    // A wait operand of 0 continues immediately.
                    if(delayFrames > 0)
                        statusReturn = waitFrames(delayFrames);
                    break;
                }

                case 18:
                    // Only in state 18 is the byte handed to the current slot, with this
                    // interpreter as the waiter, and the script suspended until the slot resumes
                    // it. Otherwise the byte is skipped.
                    if(Game.state == 18)
                    {
                        GameWorld.currentSlot.pendingValue = readUByte();
                        GameWorld.currentSlot.waiter = this;
                        GameWorld.currentSlot.resume();
                        waitTime = -1;
                        statusReturn = 2;
                        break;
                    }

                    readUByte();
                    break;

                case 19:
                {
                    // A signed attack value is applied to the object's unit. A unit with state is
                    // attacked first and resolved only if its stat 0 drops to 0 or below; a unit
                    // without state is resolved at once.
                    short objectIndex = readUByte();
                    byte attack = readByte();
                    short unitIndex;
                    Unit target;

                    if((unitIndex = MapRenderer.objectData[MapRenderer.entityLink + objectIndex]) != -1)
                    {
                        if((target = GameWorld.entityPool[unitIndex]).state != null)
                        {
                            target.flags |= 0x20000;
                            target.tryAttack(attack, null);

                            if(target.state.stats.get(0) <= 0)
                            {
                                target.resolveCombat(false, null);
                            }
                        }
                        else
                        {
                            target.resolveCombat(false, null);
                        }
                    }

                    MapRenderer.needsRedraw = true;
                    break;
                }

                case 20:
                {
                    // Positive damage hurts the player and shows an alert, negative damage adds
                    // its magnitude as a resource, and the bonus loss is always subtracted.
                    byte damage = readByte();
                    byte bonusLoss = readByte();
                    byte angle = readByte();

                    if(damage > 0)
                    {
                        GameState.showHitAlert(null, false);
                        HudOverlay.alertEndTime = App.elapsedTime + 1000;

                        if(angle != -1)
                        {
                            // Turns a direction angle into one of 8 alert kinds relative to the
                            // camera. For example, with cameraAngle 0 the term is 256 >> 7 = 2, so
                            // angle 3 gives 3 + 2 + 1 = 6.
                            int relativeAngle = 256 - (Game.cameraAngle & 0x3ff);
                            int alertAngle = angle + (relativeAngle >> 7) + 1;
                            HudOverlay.alertKind = alertAngle & 7;
                        }

                        BattleController.totalDamage = 1;
                        GameState.takeDamage(damage, null, true);
                    }
                    else if(damage < 0)
                        GameState.addResource(-damage);

                    GameState.addBonus(-bonusLoss);
                    break;
                }

                case 21:
                {
                    int param = readUShort();
                    // Bits 0-9 are the object index, bits 10-11 the move kind, and bit 12 turns
                    // off waiting. The script also never waits while the game is in state 6.
                    int moveFlags = param >> 10;
                    boolean waitForMove = (moveFlags & 4) == 0 && Game.state != 6;
                    int moveKind = moveFlags & 3;
                    short unitIndex;

                    if((unitIndex = MapRenderer.objectData[MapRenderer.entityLink + (param & 0x3ff)]) != -1)
                    {
                        Unit unit = GameWorld.entityPool[unitIndex];

                        if(moveKind == 1 || moveKind == 0)
                        {
                            // Kind 1 on a category-5 unit first sets its open state to false, then
                            // slides it like kind 0.
                            if(moveKind == 1 && unit.kind.category == 5)
                            {
                                GameWorld.setOpenState(unit, false);
                            }

                            // The script suspends only if slideObject reports true and this
                            // interpreter was passed to it as the waiter.
                            if(GameWorld.slideObject(moveKind, waitForMove ? this : null, unit, waitForMove ? 1 : 0, false) && waitForMove)
                            {
                                waitTime = -1;
                                statusReturn = 2;
                            }
                        }
                        else if(moveKind == 2)
                        {
                            GameWorld.setOpenState(unit, true);
                            Sound.playSound(14);
                        }
                        else
                        {
                            GameWorld.setOpenState(unit, false);
                            Sound.playSound(14);
                        }
                    }

                    break;
                }

                case 22:
                {
                    short objectIndex = readUByte();
                    short flagParam = readUByte();
                    // Bits 0-5 of the second operand give the bit number and bits 6-7 the
                    // operation: 0 sets, 1 clears, and 2 or 3 replace the whole state flags with
                    // just that bit.
                    int operation = (flagParam >> 6) & 0x3;
                    int bit = 1 << (flagParam & 0x3f);
                    short unitIndex;
                    Unit unit;

                    if((unitIndex = MapRenderer.objectData[MapRenderer.entityLink + objectIndex]) != -1 && (unit = GameWorld.entityPool[unitIndex]).state != null)
                    {
                        if(operation == 0)
                        {
                            unit.state.flags |= bit;

                            // Setting bit 0 on a unit of subtype 14 also sets 0x20000 on its
                            // object flags.
                            if(bit == 1 && unit.kind.subtype == 14)
                            {
                                MapRenderer.objectFlags[unit.getIndex()] |= 0x20000;
                            }
                        }
                        else if(operation == 1)
                        {
                            unit.state.flags &= ~bit;
                        }
                        else
                        {
                            unit.state.flags = (short)bit;
                        }

                        // State flag 2048 (bit 11) is mirrored inverted into unit bit 0x20000:
                        // setting or replacing with it clears 0x20000, and clearing it sets
                        // 0x20000.
                        if(bit == 2048 && (operation == 0 || operation == 2))
                        {
                            unit.flags &= ~0x20000;
                        }
                        else if(bit == 2048)
                        {
                            unit.flags |= 0x20000;
                        }

                        unit.flags |= 0x400000;
                    }

                    break;
                }

                case 23:
                {
                    int param = readUShort();
                    // Bit 15 of the operand becomes bit 19 (0x80000) of the entry's condition
                    // word, which activateAt skips. For example, 0x8003 disables entry 3, whose
                    // word is at index 7, and 0x0003 enables it again.
                    int disabledBit = (param & 0x8000) >> 15 << 19;
                    int entryIndex = param & 0x7fff;
                    int entryBits = MapRenderer.triggerTable[entryIndex * 2 + 1] & 0xfff7ffff;
                    MapRenderer.triggerTable[entryIndex * 2 + 1] = entryBits | disabledBit;
                    break;
                }

                case 24:
                {
                    short objectIndex = readUByte();
                    // Bit 0x10000 is set on the object even when it has no linked unit.
                    MapRenderer.objectFlags[objectIndex] |= 0x10000;
                    short unitIndex;

                    if((unitIndex = MapRenderer.objectData[MapRenderer.entityLink + objectIndex]) != -1)
                    {
                        Unit unit = GameWorld.entityPool[unitIndex];
                        unit.flags |= 0x400000;
                        GameWorld.removeFromBucket(unit);
                        EntityType kind;

                        // The unit's kind decides the extra handling: category 10 counts a
                        // retirement unless subtype 8 or 10; some category-6 kinds add score at
                        // the object; category 2 is turned into a placed sprite and then removed.
                        if((kind = unit.kind).category == 10)
                        {
                            if(kind.subtype != 8 && kind.subtype != 10)
                            {
                                GameWorld.countRetirements(objectIndex);
                            }
                        }
                        else if(kind.category == 6 && (kind.subtype == 1 || kind.subtype == 2 || kind.subtype == 0 && kind.variant == 21))
                        {
                            GameWorld.addScoreAt(objectIndex, 1);
                        }
                        else if(kind.category == 2)
                        {
                            // Places the sprite at the centre of the unit's own tile. For example,
                            // tile 67 gives x 224 and y 160.
                            relocateSprite(((unit.tileIndex % 32) << 6) + 32, ((unit.tileIndex / 32) << 6) + 32, unit);
                            GameWorld.removeUnit(unit);
                            unit.flags |= 0x400000;
                        }
                    }

                    MapRenderer.needsRedraw = true;
                    break;
                }

                case 25:
                {
                    // Bits 0-4 give the cell X, 5-9 the cell Y, and 10-14 the count. The byte that
                    // follows is the model id of the entity to spawn.
                    int cellParam = readUShort();
                    short entityId = readUByte();

                    short cellX = (short)(cellParam & 0x1f);

                    short cellY = (short)((cellParam >> 5) & 0x1f);

                    short count = (short)((cellParam >> 10) & 0x1f);
                    EntityType type;

                    if((type = EntityType.forModel(entityId)) == null)
                    {
                        App.showError(new Exception("Cannot find an entity to drop"), 109);
                    }

                    GameWorld.spawnEntityDef((cellX << 6) + 32, (cellY << 6) + 32, entityId, type.category, type.subtype, type.variant, count, true);
                    MapRenderer.needsRedraw = true;
                    break;
                }

                case 26:
                {
                    short statIndex = readByte();
                    // The stat is decremented first, so a change from 2 down to 1 completes status
                    // 13.
                    GameWorld.statRecord[statIndex]--;

                    if(statIndex == 6 && GameWorld.statRecord[statIndex] == 1)
                        GameState.completeStatus(13);
                    break;
                }

                case 27:
                {
                    short statIndex = readByte();
                    // The stat is incremented first, so a change from 0 up to 1 completes status
                    // 13.
                    GameWorld.statRecord[statIndex]++;

                    if(statIndex == 6 && GameWorld.statRecord[statIndex] == 1)
                        GameState.completeStatus(13);
                    break;
                }

                case 28:
                {
                    short objectIndex = readUByte();
                    short unitIndex;

                    // An object with no linked unit, or whose unit has no state, calls
                    // failWithCode(23).
                    if((unitIndex = MapRenderer.objectData[MapRenderer.entityLink + objectIndex]) == -1 || GameWorld.entityPool[unitIndex].state == null)
                        App.failWithCode(23);

                    Unit unit;

                    // Only category-2 units are reset: the next action time becomes 0, flag bits
                    // 8-15 are cleared, and the unit is queued again.
                    if((unit = GameWorld.entityPool[unitIndex]).kind.category == 2)
                    {
                        int slot = unit.getIndex();
                        unit.state.nextActionTime = 0;
                        // Clears the second byte of the object state.
                        MapRenderer.objectFlags[slot] = MapRenderer.objectFlags[slot] & 0xffff00ff;
                        GameWorld.queueEntity(unit, true, false, false, true);
                    }

                    break;
                }

                case 29:
                    // The focus index is stored even when no timing is set up.
                    GameWorld.focusIndex = readByte();

                    if(!GameWorld.running && Game.state == 18)
                    {
                        // Each focus index owns 9 unitStats entries. Entry 7 minus 1 gives the
                        // move steps and entry 8 times 10 gives the phase length; for example,
                        // focus 2 reads entries 25 and 26.
                        int actionBase = GameWorld.focusIndex * 9;
                        BattleController.moveSteps = BattleController.unitStats[actionBase + 7] - 1;
                        BattleController.phaseDuration = BattleController.unitStats[ 8 + actionBase];
                        BattleController.phaseDuration *= 10;
                        BattleController.turnStartTick = App.elapsedTime;
                        BattleController.phaseEnd = BattleController.turnStartTick + BattleController.phaseDuration;
                        // Only focus index 3 gets a 200-unit hold before acting.
                        BattleController.cooldown = GameWorld.focusIndex != 3?0:200;
                        BattleController.holdDeadline = BattleController.turnStartTick + BattleController.cooldown;
                    }

                    break;

                case 30:
                {
                    short objectIndex = readUByte();

                    if(MapRenderer.objectData[MapRenderer.entityLink + objectIndex] != -1)
                        Effects.renderActor(GameWorld.entityPool[MapRenderer.objectData[MapRenderer.entityLink + objectIndex]], false);

                    break;
                }

                case 31:
                {
                    // Bits 0-3 choose the colour, bits 4-6 the effect slot, and bit 7 whether the
                    // location word is a packed cell position or is passed to spawnAt unchanged.
                    short effectParam = readUByte();
                    int effectSlot = effectParam >> 4 & 7;
                    int typeIndex = effectParam & 0xf;
                    int location = readUShort();

                    if((effectParam & 0x80) != 0)
                    {
                        // The location packs cell X in bits 11-15, cell Y in bits 6-10, and a
                        // height offset above the ground in bits 0-5. For example, 0x1946 gives
                        // (224, 352), 6 above the ground.
                        int x = (((location >> 11) & 0x1f) << 6) + 32;
                        int y = (((location >> 6) & 0x1f) << 6) + 32;
                        int z = (location & 0x3f) + MapRenderer.heightAt(x, y);
                        Effects.spawn(effectSlot, Effects.colors[typeIndex], x, y, z);
                    }
                    else
                    {
                        Effects.spawnAt(effectSlot, Effects.colors[typeIndex], location);
                    }

                    break;
                }

                case 32:
                {
                    int param = readUShort();
                    // With bit 15 set, the low 15 bits start a type-2 fade. With bit 15 clear, the
                    // whole value starts a type-1 fade.
                    boolean secondary = (param & 0x8000) == 32768;

                    // While GameWorld.running is set, only the bit-15 form acts, and it stops the
                    // current fade.
                    if(GameWorld.running)
                    {
                        if(secondary)
                        {
                            MapRenderer.stopFade();
                        }
                    }
                    else if(secondary)
                        MapRenderer.startFade(param & 0x7fff, 2);
                    else
                        MapRenderer.startFade(param, 1);

                    break;
                }

                case 33:
                {
                    short high = readUByte();
                    short low = readUByte();
                    byte giveMode = readByte();

                    // When skipping, nothing is given: the opcode only scores one point in front
                    // of the player and stores 1 in slot 7.
                    if(skipping)
                    {
                        resultValue = 1;
                        GameWorld.addScore(Game.lastX + Game.facingX, Game.lastY + Game.facingY, Game.lastZ, 1);
                        break;
                    }

                    // Mode 0 treats the two bytes as a 16-bit object index and asks its linked
                    // unit to act. A failed action stores 1 in slot 7.
                    if(giveMode == 0)
                    {
                        short id = (short)(high << 8 | low);
                        short unitIndex;

                        if((unitIndex = MapRenderer.objectData[MapRenderer.entityLink + id]) == -1)
                        {
                            App.showError(new Exception("Sprite index " + id + " error."), 16);
                        }

                        if(!GameWorld.entityPool[unitIndex].tryAction())
                            resultValue = 1;

                        break;
                    }

                    EntityType type;

                    if((type = EntityType.forModel(high)) == null)
                    {
                        App.showError(new Exception("Cannot find an entity to give"), 109);
                    }

                    short amount;

                    // Otherwise the first byte is a model id and the second a signed amount. A
                    // negative amount goes straight to applyEffect, and failure stores 1.
                    if((amount = (short)(byte)low) < 0)
                    {
                        if(!GameState.applyEffect(type.subtype, type.variant, amount, true))
                            resultValue = 1;

                        break;
                    }

                    Unit given;
                    // A positive or zero amount spawns the unit at (0,0) and tries its action. On
                    // failure the unit is removed again and 1 is stored; on success it scores
                    // unless its category is 4 or the amount is 0.
                    byte category = (given = GameWorld.spawnEntity(0, 0, high, type, amount, false)).kind.category;

                    if(!given.tryAction())
                    {
                        GameWorld.removeUnit(given);
                        resultValue = 1;
                        break;
                    }

                    if(category != 4 && amount > 0)
                        GameWorld.addScore(Game.lastX + Game.facingX, Game.lastY + Game.facingY, Game.lastZ, 1);

                    break;
                }

                case 34:
                {
                    short objectIndex = readUByte();
                    short spriteId = readUByte();
                    short unitIndex;

                    if((unitIndex = MapRenderer.objectData[MapRenderer.entityLink + objectIndex]) != -1)
                    {
                        Unit unit = GameWorld.entityPool[unitIndex];
                        unit.flags |= 0x400000;
                        // The sprite id is combined with the current map id in bits 10 and up. For
                        // example, map 3 and sprite 5 give 3077.
                        unit.spriteIndex = (short)(spriteId | (Game.mapId << 10));
                    }

                    break;
                }

                case 35:
                {
                    boolean moveExisting = false;
                    int sourceIndex = readUShort();
                    int entityId = readUByte();

                    // Bit 15 of the source word switches from spawning a new entity to moving an
                    // existing object. In that case a second byte widens the id to a 16-bit object
                    // index.
                    if((sourceIndex & 0x8000) != 0)
                    {
                        entityId = entityId << 8 | readUByte();
                        sourceIndex &= 0x7fff;
                        moveExisting = true;
                    }

                    short amount = readUByte();
                    // The drop point is the source object's current position.
                    short dropX = MapRenderer.objectData[MapRenderer.objectX + sourceIndex];
                    short dropY = MapRenderer.objectData[MapRenderer.objectY + sourceIndex];

                    if(!moveExisting)
                    {
                        EntityType type;

                        if((type = EntityType.forModel(entityId)) == null)
                        {
                            App.showError(new Exception("Cannot find an entity to drop"), 109);
                        }

                        GameWorld.spawnEntity(dropX, dropY, entityId, type, amount, true);
                    }
                    else
                    {
                        short unitIndex = MapRenderer.objectData[MapRenderer.entityLink + entityId];
                        Unit unit = GameWorld.entityPool[unitIndex];
                        int height = MapRenderer.heightAt(dropX, dropY);
                        MapRenderer.objectData[MapRenderer.objectX + entityId] = dropX;
                        MapRenderer.objectData[MapRenderer.objectY + entityId] = dropY;
                        // A moved object is placed 32 above the ground height and put into the
                        // bucket of the cell it now stands in.
                        MapRenderer.objectData[MapRenderer.objectZ + entityId] = (short)(32 + height);
                        MapRenderer.relinkObject(entityId);
                        GameWorld.removeFromBucket(unit);
                        GameWorld.addToBucket(unit, dropX >> 6, dropY >> 6);
                        GameWorld.dropItemNear(dropX, dropY, height, unit);
                        unit.flags |= 0x400000;
                    }

                    MapRenderer.needsRedraw = true;
                    break;
                }

                case 36:
                {
                    short objectIndex = readUByte();
                    short functionId = readShort();
                    short unitIndex;

                    if((unitIndex = MapRenderer.objectData[MapRenderer.entityLink + objectIndex]) != -1)
                    {
                        Unit unit = GameWorld.entityPool[unitIndex];

                        // A function id of -1 removes the unit's death function; any other id
                        // registers it.
                        if(functionId != -1)
                            GameWorld.registerDeathFunction(unit, functionId);
                        else
                            GameWorld.unregisterDeathFunction(unit);
                    }

                    break;
                }

                case 37:
                {
                    short toneId = readUByte();
                    // The second operand byte is consumed and not used.
                    readUByte();
                    Sound.playSoundFlags(toneId, 0);
                    break;
                }

                case 38:
                {
                    int param = readUShort();
                    // Bits 0-13 give the object index and bits 14-15 the timer value, which is
                    // applied only to category-3 units.
                    int timerValue = (param >> 14) & 0x3;
                    int objectIndex = param & 0x3fff;
                    Unit unit;

                    if(MapRenderer.objectData[MapRenderer.entityLink + objectIndex] != -1 && (unit = GameWorld.entityPool[MapRenderer.objectData[MapRenderer.entityLink + objectIndex]]).kind.category == 3)
                    {
                        unit.timer = timerValue;
                        break;
                    }

                    App.failWithCode(14);
                }
                // falls through into opcode 41

                case 41:
                    // While a dialog is open, the opcode returns 2 with waitTime 1 and without the
                    // increment. scriptPos stays on this opcode, and because deadline 1 has
                    // already passed, the next resumeIfReady call tries it again.
                    if(Game.dialogActive)
                    {
                        waitTime = 1;
                        return 2;
                    }

                    openDialog();

                    // When skipping, openDialog has neither shown a dialog nor changed the game
                    // state, so the script carries on.
                    if(!skipping)
                    {
                        GameWorld.renderPending = true;
                        GameWorld.frozenFlag = false;
                        waitTime = -1;
                        statusReturn = 2;
                    }

                    break;

                case 39:
                {
                    short trapId = readUByte();
                    short first = readUByte();
                    short second = readUByte();
                    short third = readUByte();
                    int trapIndex;

                    // Fields 1-3 of the trap record are overwritten only if the trap id is found.
                    // The four operand bytes are consumed either way.
                    if((trapIndex = GameWorld.findTrapIndex(trapId)) != -1)
                    {
                        GameWorld.trapRecords[trapIndex + 1] = first;
                        GameWorld.trapRecords[trapIndex + 2] = second;
                        GameWorld.trapRecords[trapIndex + 3] = third;
                    }

                    break;
                }

                case 40:
                    // Consumes three operand bytes and has no other effect.
                    readUByte();
                    readUShort();
                    break;

                case 42:
                {
                    int param = readUShort();
                    // Only bits 10-15 matter. Bit 15 chooses clear over set, bit 10 applies to the
                    // Unit.blocked bit for the cell, and bits 11-13 shift down to tileFlags bits
                    // 3-5. For example, 0x0C45 sets blocked[5] bit 2 and sets 0x08 on tile 162.
                    int masked = param & 0xbc00;
                    boolean clear = (masked & 0x8000) != 0;
                    int cellX = (param >> 5) & 0x1f;
                    int cellY = param & 0x1f;
                    int bits = masked & ~0x8000;

                    if((bits & 0x400) != 0)
                    {
                        if(clear)
                        {
                            Unit.blocked[cellY] &= ~(1 << cellX);
                        }
                        else
                        {
                            Unit.blocked[cellY] |= 1 << cellX;
                        }
                    }

                    int tileBits = (bits & ~0x400) >> 8;

                    if(clear)
                    {
                        MapRenderer.tileFlags[cellY * 32 + cellX] &= ~tileBits;
                    }
                    else
                    {
                        MapRenderer.tileFlags[cellY * 32 + cellX] |= tileBits;
                    }

                    break;
                }

                case 43:
                {
                    short commandId = readUByte();
                    short commandArg = readUByte();
                    // A command argument of 0 also marks entry 6 as seen.
                    GameState.tryPlayCommand(commandId, commandArg);

                    if(commandArg == 0)
                        GameState.markSeen((short)6, true);

                    break;
                }

                case 44:
                {
                    int objectIndex = readUShort();

                    int found = 0;

                    // Tries to consume one unit of kind-0 entries 25, 26 and 27 in that order,
                    // stopping at the first success. Slot 4 gets 2 if one was consumed and 0
                    // otherwise, including when the object has no linked unit.
                    if(MapRenderer.objectData[objectIndex + MapRenderer.entityLink] != -1)
                    {
                        if(GameState.applyEffect(0, 25, -1, true))
                        {
                            found = 25;
                        }
                        else if(GameState.applyEffect(0, 26, -1, true))
                        {
                            found = 26;
                        }
                        else if(GameState.applyEffect(0, 27, -1, true))
                        {
                            found = 27;
                        }
                    }

                    if(found == 0)
                        GameWorld.statRecord[4] = 0;
                    else
                        GameWorld.statRecord[4] = 2;

                    break;
                }

                case 45:
                {
                    int resourceParam = readUByte();
                    // Bits 5-7 choose the resource and bits 0-4 hold a signed 5-bit value. For
                    // example, 0x3E sets resource 1 to -2.
                    GameState.resourceCounts.set((resourceParam >> 5) & 0x7, ((resourceParam & 0x1f) << 27 >> 27));
                    GameState.recalcCounters();
                    break;
                }

                case 46:
                    // The bit is the operand minus 5, so an operand of 7 sets milestone bit 2.
                    GameState.milestone |= 1 << readUByte() - 5;
                    break;

                case 47:
                {
                    int objectIndex = readUShort();
                    short destX = readUByte();
                    short destY = readUByte();
                    Unit mover;

                    // The move happens only if the unit has one of the bits in 0x1010000 and no
                    // entity matching 1030 stands at the destination. Otherwise slot 7 gets -1.
                    if(MapRenderer.objectData[MapRenderer.entityLink + objectIndex] != -1 && ((mover = GameWorld.entityPool[MapRenderer.objectData[MapRenderer.entityLink + objectIndex]]).flags & 0x1010000) != 0 && null == GameWorld.entityAtMatching(destX, destY, 1030))
                    {
                        mover.setPosition((destX << 6) + 32, (destY << 6) + 32, 32);
                        break;
                    }

                    resultValue = -1;
                    break;
                }

                case 48:
                {
                    int param = readUShort();
                    // Bits 14-15 give Y and bits 7-13 give X; nonzero Y gains 1. Bits 0-6 give Z.
                    // A nonzero X or Z value v becomes (v + 1) * 16, so 3 gives 64, while 0 stays
                    // 0.
                    int viewY = (param >> 14) & 3;

                    if(viewY > 0)
                    {
                        viewY++;
                    }

                    int viewX = (param >> 7) & 0x7f;

                    if(viewX > 0)
                    {
                        viewX = (viewX + 1) << 4;
                    }

                    int viewZ = param & 0x7f;

                    if(viewZ > 0)
                    {
                        viewZ = (viewZ + 1) << 4;
                    }

                    Game.setViewOffset(viewX, viewY, viewZ);
                    break;
                }

                case 49:
                    HudOverlay.showToast(readUShort());
                    break;

                case 50:
                    GameWorld.onTick();
                    break;

                case 51:
                {
                    int param = readUShort();
                    // Bits 12-15 give the mode and bits 0-11 the object. A signed byte supplies
                    // the mode's target argument.
                    int mode = (param >> 12) & 15;
                    byte modeArg = readByte();
                    int objectIndex = param & 0xfff;

                    if(MapRenderer.objectData[MapRenderer.entityLink + objectIndex] != -1)
                    {
                        setActionMode(GameWorld.entityPool[MapRenderer.objectData[MapRenderer.entityLink + objectIndex]], mode, modeArg);
                        break;
                    }

                    App.failWithCode(76);
                    break;
                }

                // Repeats the turn teardown of opcode 15 without moving the player, then resets
                // the camera and ends the turn.
                case 52:
                    if(GameWorld.dirty)
                        GameWorld.commitTurn(true);

                    for(; GameWorld.listTail != null; GameWorld.listTail.removeFromList());

                    GameWorld.stopTurn();
                    Game.resetCamera();
                    GameWorld.endTurn();
                    break;

                case 53:
                {
                    byte sceneParam = readByte();
                    // Bits 0-2 give the scene mode and bits 3-7 an offset. Mode 1 leaves look mode
                    // and sets the horizontal view offset to offset × 128; every other mode opens
                    // a menu and suspends until it resumes this script.
                    int offset = (sceneParam & 0xf8) >> 3;
                    int sceneMode;

                    if((sceneMode = sceneParam & 7) == 1)
                    {
                        Game.setLookMode(false);
                        Game.viewOffsetX = offset << 7;
                        break;
                    }

                    Menu.start(sceneMode, this, true);
                    waitTime = -1;
                    statusReturn = 2;
                    break;
                }

                case 54:
                    // If a pause request is pending, it is applied. A quit request during it
                    // returns 1 without advancing scriptPos.
                    if(Game.pendingPause)
                    {
                        Game.applyPause();

                        if(Game.quitRequested)
                        {
                            Game.setPaused(false);
                            MenuScreen.setMenu(24);
                            return 1;
                        }

                        GameState.selectNextTab();
                    }

                    break;

                case 55:
                    if(Game.pendingPause)
                        Game.cancelPause();

                    break;

                case 56:
                {
                    int param = readUShort();
                    // Bits 12-15 give the side and bits 0-11 the opponent object. Side 0 is
                    // resolved from flag bit 1 (side 1), then flag bit 2 (side 2).
                    int side = param >> 12 & 0xf;
                    int objectIndex = param & 0xfff;

                    if(side == 0)
                    {
                        if((GameState.flagBits & 2L) != 0L)
                        {
                            side = 1;
                        }
                        else if((GameState.flagBits & 4L) != 0L)
                            side = 2;
                    }

                    if(MapRenderer.objectData[MapRenderer.entityLink + objectIndex] != -1)
                    {
                        Unit opponent = GameWorld.entityPool[MapRenderer.objectData[MapRenderer.entityLink + objectIndex]];
                        GameState.slotCounts.target = side;
                        BattleController.startBattle(null, opponent, 0, 0, true);
                    }

                    // The one-unit wait runs even when the object had no linked unit.
                    statusReturn = waitFrames(1);
                    break;
                }

                case 57:
                {
                    MapRenderer.applyFogColor(readInt32());
                    break;
                }

                case 58:
                {
                    int target = readInt32();
                    // The 32-bit operand holds two 11-bit values in bits 0-10 and 11-21, and a
                    // duration in bits 22-29 that is multiplied by 100.
                    MapRenderer.setFog(target & 0x7ff, (target >> 11) & 0x7ff, ((target >> 22) & 0xff) * 100);
                    break;
                }

                case 59:
                {
                    short objectIndex = readUByte();
                    int duration = readUByte() * 100;
                    // Moves to absolute coordinates: Y in bits 0-10, X in bits 11-21, options in
                    // bits 22-23, and a height byte in bits 24-31 from which 48 is subtracted.
                    int packed = readInt32();
                    int targetY = packed & 0x7ff;
                    int targetX = (packed >> 11) & 0x7ff;
                    int options = (packed >> 22) & 0x3;
                    int heightOffset = ((packed >> 24) & 0xff) - 48;
                    Effect fx;

                    if((fx = GameWorld.allocTween(this, objectIndex, (options & 2) != 0)) == null)
                    {
                        return 0;
                    }

                    fx.endX = targetX;
                    fx.endY = targetY;
                    short unitIndex;

                    if((unitIndex = MapRenderer.objectData[MapRenderer.entityLink + objectIndex]) != -1)
                    {
                        GameWorld.entityPool[unitIndex].flags |= 0x400000;
                    }

                    fx.endZ = MapRenderer.heightAt(fx.endX, fx.endY) + heightOffset;
                    fx.startX = MapRenderer.objectData[MapRenderer.objectX + objectIndex];
                    fx.startY = MapRenderer.objectData[MapRenderer.objectY + objectIndex];
                    fx.startZ = MapRenderer.objectData[MapRenderer.objectZ + objectIndex];
                    fx.startScale = fx.endScale = MapRenderer.objectData[MapRenderer.objectScale + objectIndex];
                    fx.startTime = App.elapsedTime;
                    fx.duration = duration;
                    fx.init();
                    // fx.flags is assigned after init here, whereas opcode 4 assigns it before.
                    fx.flags = options & 3;

                    if(duration == 0)
                    {
                        if((GameWorld.updateTween(fx) & 1) != 0)
                        {
                            Game.requestRedraw();
                        }
                        else
                        {
                            statusReturn = 0;
                        }
                    }
                    else if((fx.flags & 1) == 0)
                    {
                        GameWorld.renderPending = true;
                        GameWorld.frozenFlag = false;
                        waitTime = -1;
                        statusReturn = 2;
                    }

                    break;
                }

                case 60:
                    // The signed 16-bit mask is stored as it is. If the current tab's bit is set
                    // in it, the previous tab is selected.
                    GameState.disabledMask = readShort();

                    if((GameState.disabledMask & 1L << GameState.slotCounts.target) != 0L)
                    {
                        GameState.selectPreviousTab();
                    }

                    break;

                case 61:
                {
                    int objectIndex = readUShort();
                    // Scales in place: start and end positions equal the object's current
                    // position, and the end scale is the operand doubled, so 40 gives 80. The
                    // duration is a full 16-bit value without the ×100 factor.
                    int duration = readUShort();
                    short endKey = readUByte();
                    Effect fx;

                    if((fx = GameWorld.allocTween(this, objectIndex, false)) == null)
                    {
                        return 0;
                    }

                    fx.startX = fx.endX = MapRenderer.objectData[MapRenderer.objectX + objectIndex];
                    fx.startY = fx.endY = MapRenderer.objectData[MapRenderer.objectY + objectIndex];
                    fx.startZ = fx.endZ = MapRenderer.objectData[MapRenderer.objectZ + objectIndex];
                    fx.startScale = MapRenderer.objectData[MapRenderer.objectScale + objectIndex];
                    fx.endScale = endKey << 1;
                    short unitIndex;

                    if((unitIndex = MapRenderer.objectData[MapRenderer.entityLink + objectIndex]) != -1)
                    {
                        GameWorld.entityPool[unitIndex].flags |= 0x400000;
                    }

                    fx.startTime = App.elapsedTime;
                    fx.duration = duration;

                    if(duration == 0)
                    {
                        if((GameWorld.updateTween(fx) & 1) != 0)
                        {
                            Game.requestRedraw();
                        }
                        else
                        {
                            statusReturn = 0;
                        }
                    }
                    else if((fx.flags & 1) == 0)
                    {
                        GameWorld.renderPending = true;
                        GameWorld.frozenFlag = false;
                        waitTime = -1;
                        statusReturn = 2;
                    }

                    break;
                }

                case 62:
                    GameState.unlockObjective(readByte(), this);
                    // waitTime 0 means resumeIfReady continues on its next call with no clock
                    // wait, once the unlock has taken this interpreter.
                    waitTime = 0;
                    statusReturn = 2;
                    break;

                case 63:
                    GameState.openMessage(readByte(), this);
                    waitTime = 0;
                    statusReturn = 2;
                    break;

                case 64:
                    GameState.announceMessage(readByte(), this);
                    // waitTime -1 leaves the script parked until something resumes it; only a
                    // clock deadline lets resumeIfReady continue by itself.
                    waitTime = -1;
                    statusReturn = 2;
                    break;

                case 65:
                {
                    int trapIndex;

                    // A trap that is found and not empty becomes the game's target and switches to
                    // state 20. Otherwise the HUD shows text 142.
                    if((trapIndex = GameWorld.findTrapIndex(readUByte())) != -1 && !GameWorld.isTrapEmpty(trapIndex))
                    {
                        Game.targetEntity = trapIndex;
                        Game.setState(20);
                    }
                    else
                    {
                        HudOverlay.pushTextFull((short)1, (short)142, 2);
                    }

                    break;
                }

                case 66:
                {
                    // Builds up a text line across consecutive opcodes of this kind
                    if(textBuffer == null)
                        textBuffer = Packet.obtain();

                    byte textKind;

                    // Text kind 0 appends characters until a zero byte, and kind 1 appends the
                    // number in the given stat slot. Other kinds append nothing.
                    if((textKind = readByte()) == 0)
                    {
                        for(char ch = (char)readUByte(); ch != '\0'; ch = (char)readUByte())
                        {
                            textBuffer.appendChar(ch);
                        }
                    }
                    else if(textKind == 1)
                    {
                        short statIndex = readUByte();
                        textBuffer.appendNumber(GameWorld.statRecord[statIndex]);
                    }

                    if(peekNextByte() != 66)
                    {
                        textBuffer.release();
                        textBuffer = null;
                    }

                    break;
                }

                case 67:
                    MenuScreen.setMenu(readUByte());
                    break;

                case 68:
                {
                    short slotParam = readUByte();
                    // Binds the slot from the low 7 bits and sets the owner, but unlike opcode 5
                    // it does not change the game state.
                    bindSlot(slotParam & 0x7f);
                    GameWorld.currentSlot.owner = this;
                    break;
                }

                case 69:
                {
                    byte facing = readByte();
                    int current = Game.cameraAngle & 0x3ff;
                    int target;

                    // Uses the same shortest-turn rule as opcode 15. For example, facing 0 from a
                    // current angle of 1000 gives 0 - 1000 < -512, so the target becomes 1024.
                    if((target = facing << 7) - current > 512)
                    {
                        target -= 1024;
                    }
                    else if(target - current < -512)
                    {
                        target += 1024;
                    }

                    // The script suspends, as Game.pendingScript, only when a turn is needed.
                    if(current != target)
                    {
                        Game.cameraAngle = current;
                        Game.playerAngle = target;
                        Game.rebuildView(false);
                        Game.pendingScript = this;
                        waitTime = -1;
                        statusReturn = 2;
                    }

                    break;
                }

                case 70:
                {
                    short actionId;

                    // With bit 7 set, the low 7 bits complete a status and no further byte is
                    // read.
                    if(((actionId = readUByte()) & 0x80) != 0)
                    {
                        GameState.completeStatus(actionId & 0x7f);
                        break;
                    }

                    byte actionArg = readByte();
                    // The default cost is 30. Action 2 costs 20, actions 1 and 9 cost 10, action
                    // 11 costs 6, and action 17 costs 5.
                    int actionCost = 30;

                    if(actionId == 2)
                        actionCost = 20;
                    else if(actionId == 9)
                        actionCost = 10;
                    else if(actionId == 1)
                        actionCost = 10;
                    else if(actionId == 11)
                        actionCost = 6;
                    else if(actionId == 17)
                        actionCost = 5;

                    GameState.startAction(actionId, actionArg, actionCost);
                    GameState.recalcStatusValues();
                    break;
                }

                case 71:
                    // Java evaluates the arguments left to right, so the three operand bytes are
                    // consumed in order. The last two are masked to 5 bits.
                    GameState.setSlotData(readUByte(), readUByte() & 0x1f, readUByte() & 0x1f);
                    break;

                case 72:
                {
                    int objectIndex = readUShort();
                    // The two bytes are cells that are converted to centre coordinates. For
                    // example, cell 4 gives 288.
                    short destX = (short)((readUByte() << 6) + 32);
                    short destY = (short)((readUByte() << 6) + 32);
                    Unit unit;

                    if((unit = GameWorld.entityPool[MapRenderer.objectData[MapRenderer.entityLink + objectIndex]]).state != null)
                        relocateSprite(destX, destY, unit);

                    break;
                }

                case 73:
                {
                    byte backupMode;

                    // Mode 0 saves and clears the item counts, ammo counts and flags; mode 1
                    // applies the saved values back.
                    if((backupMode = readByte()) == 0)
                    {
                        backupGlobals();
                    }
                    else if(backupMode == 1)
                        restoreGlobals();

                    break;
                }

                case 74:
                    // Sets hasExtra and musicDirty, then switches to state 14; the script keeps
                    // running.
                    GameState.hasExtra = true;
                    Game.musicDirty = true;
                    Game.setState(14);
                    break;

                case 75:
                {
                    // The 32-bit operand holds the object in bits 22-31, cell X in bits 17-21,
                    // cell Y in bits 12-16, an arc byte minus 48 in bits 4-11, and options in bits
                    // 0-3. The duration is a following 16-bit value without the ×100 factor.
                    int packed = readInt32();
                    int duration = readUShort();
                    int objectIndex = (packed >> 22) & 0x3ff;
                    int cellX = (packed >> 17) & 0x1f;
                    int cellY = (packed >> 12) & 0x1f;
                    int heightOffset = ((packed >> 4) & 0xff) - 48;
                    int options = packed & 0xf;
                    Effect fx;

                    if((fx = GameWorld.allocTween(this, objectIndex, (options & 2) != 0)) == null)
                    {
                        return 0;
                    }

                    fx.endX = 32 + (cellX << 6);
                    fx.endY = 32 + (cellY << 6);
                    short unitIndex;

                    if((unitIndex = MapRenderer.objectData[MapRenderer.entityLink + objectIndex]) != -1)
                    {
                        GameWorld.entityPool[unitIndex].flags |= 0x400000;
                    }

                    // Unlike the other moves, the end height is the bare ground height; the offset
                    // becomes the arc instead.
                    fx.endZ = MapRenderer.heightAt(fx.endX, fx.endY);
                    fx.startX = MapRenderer.objectData[MapRenderer.objectX + objectIndex];
                    fx.startY = MapRenderer.objectData[MapRenderer.objectY + objectIndex];
                    fx.startZ = MapRenderer.objectData[MapRenderer.objectZ + objectIndex];
                    fx.startScale = fx.endScale = MapRenderer.objectData[MapRenderer.objectScale + objectIndex];
                    fx.arc = heightOffset;
                    fx.startTime = App.elapsedTime;
                    fx.duration = duration;
                    fx.init();
                    fx.flags = options & 3;
                    // Bit 4 is added to the option bits kept on the tween, and it is set only by
                    // this arced move.
                    fx.flags |= 4;

                    if(duration == 0)
                    {
                        if((GameWorld.updateTween(fx) & 1) != 0)
                        {
                            Game.requestRedraw();
                        }
                        else
                        {
                            statusReturn = 0;
                        }
                    }
                    else if((fx.flags & 1) == 0)
                    {
                        GameWorld.renderPending = true;
                        GameWorld.frozenFlag = false;
                        waitTime = -1;
                        statusReturn = 2;
                    }

                    break;
                }

                default:
                    // An unknown opcode reports error 2 and carries on with the next byte.
                    App.showError(new Exception("Cannot handle event: " + sb[scriptPos]), 2);
                    break;
            }

            if(storeResult)
            {
                // Every opcode except the condition writes slot 7, most of them with 0. This
                // happens even when an opcode has just stored into slot 7 itself.
                GameWorld.statRecord[7] = (short)resultValue;
            }

            // Moves from the current opcode's last byte to the start of the next opcode.
            scriptPos++;
        }

        return statusReturn;
    }

    /**
     * Clears position, frame, wait, status and skipping. It leaves running, flags, ownerId and
     * textBuffer alone.
     */
    public final void reset()
    {
        stackTop = 0;
        scriptPos = 0;
        framePointer = 0;
        waitTime = 0;
        status = 2;
        skipping = false;
    }

    public final void stop()
    {
        running = false;
        reset();
    }

    /**
     * Returns 1 when no script is active and 2 while still waiting. Otherwise it clears the wait
     * and runs. For example, with waitTime 1300, now 1299 returns 2 and now 1300 executes.
     */
    public final int resumeIfReady(int now)
    {
        if(stackTop == 0)
        {
            return 1;
        }

        // A wait of -1 is never ended here, only by whoever holds this interpreter.
        if(waitTime != -1 && now >= waitTime)
        {
            waitTime = 0;
            return execute();
        }

        return 2;
    }

    /**
     * Matches by identity across all of GameWorld.scripts, and returns -1 when this interpreter is
     * not listed.
     */
    public final int findSlotIndex()
    {
        for(int index = 0; index < GameWorld.scripts.length; index++)
        {
            if(this == GameWorld.scripts[index])
            {
                return index;
            }
        }

        return -1;
    }

    private int pop()
    {
        // Empty-stack pops are not guarded, so popping at stackTop 0 throws.
        return stack[--stackTop];
    }

    private void pushBool(boolean value)
    {
        if(value)
        {
            push(1);
        }
        else
            push(0);
    }

    private void push(int value)
    {
        stack[stackTop++] = value;
    }

    private short readUByte()
    {
        // Pre-increments and masks, so byte 0xF0 reads as 240.
        return (short)(MapRenderer.mapScript[++scriptPos] & 255);
    }

    private byte readByte()
    {
        // Pre-increments and keeps the sign, so byte 0xF0 reads as -16.
        return MapRenderer.mapScript[++scriptPos];
    }

    private int readUShort()
    {
        // Big-endian and unsigned: 0x01,0x2C gives 300. scriptPos ends on the second byte.
        int result = (MapRenderer.mapScript[scriptPos + 1] & 255) << 8 | MapRenderer.mapScript[scriptPos + 2] & 255;
        scriptPos += 2;
        return result;
    }

    private short readShort()
    {
        // Big-endian and signed through the short cast: 0xFF,0xFE gives -2.
        short result = (short)(MapRenderer.mapScript[scriptPos + 1] << 8 | MapRenderer.mapScript[scriptPos + 2] & 255);
        scriptPos += 2;
        return result;
    }

    private int readInt32()
    {
        // Big-endian 32-bit read. Only the first byte is left sign-extended, since it forms the
        // top bits anyway.
        int result = MapRenderer.mapScript[scriptPos + 1] << 24 | (MapRenderer.mapScript[scriptPos + 2] & 255) << 16 | (MapRenderer.mapScript[scriptPos + 3] & 255) << 8 | MapRenderer.mapScript[scriptPos + 4] & 255;
        scriptPos += 4;
        return result;
    }

    /**
     * Builds the dialog text from a header and the entries that follow the count byte, and applies
     * reward entries as it goes. Unless skipping, the result is sent as a dialog for this
     * interpreter. When skipping, a count summary goes to the HUD instead. Either way it finally
     * scores rewardCount points at the spot in front of the player.
     */
    private void openDialog()
    {
        Packet packet = Packet.obtain();

        if(pendingTextId != -1)
        {
            Packet.appendText(pendingTextId, packet);
            Packet.appendEntry(1, 145, packet);
            pendingTextId = -1;
        }
        else
            Packet.appendEntry(1, 146, packet);

        // Marks the dialog active, which makes opcode 41 retry instead of opening a second dialog,
        // and switches to state 8.
        if(!skipping)
        {
            Game.dialogActive = true;
            Game.setState(8);
        }

        int rewardCount = 0;
        // The signed count byte means a stored 128 or more is treated as no entries.
        byte entryCount = readByte();

        for(int index = 0; index < entryCount; index++)
        {
            int param = readUShort();
            // The top four bits choose the entry kind: 8 and 9 add text lines, 7 a quest-log
            // entry (bits 0-7) with the event of bits 8-11 (GameState.setSlot: 0 adds it, 1 marks
            // it active, 2 done), the rest count as rewards.
            int entryKind = 0xf & param >> 12;

            if(entryKind == 8)
            {
                short dialogId = (short)(param & 0xfff);
                packet.appendChar('\u0088');
                Packet.appendEntry(Game.mapId, dialogId, packet);
                packet.appendString("|");
                continue;
            }

            if(entryKind == 7)
            {
                short entry = (short)(param & 0xff);
                GameState.setSlot(entry, param >> 8 & 0xf);
                continue;
            }

            if(entryKind == 9)
            {
                short message = (short)(param & 0xfff);
                packet.appendChar('\u0088');
                Packet.appendEntry(1, 177, packet);
                Packet.appendEntry(0, GameState.commandData[message * 4], packet);
                packet.appendString("|");
                continue;
            }

            // Reward entries pack the index in bits 6-11 and the amount in bits 0-5. For example,
            // 0x0083 is kind 0, index 2, amount 3. Every entry that reaches this point is counted,
            // even kinds that add nothing.
            int entryIndex = (param & 4032) >> 6;
            int amount = param & 63;
            ++rewardCount;

            // Rewards are only applied and listed when not skipping; quest-log entries of kind 7
            // above are applied either way.
            if(!skipping)
            {
                Packet.begin();
                Packet.pushChar('\u0088');

                switch(entryKind)
                {
                    case 2:
                        // In configMode 4, kind 2 goes on only for indices 1, 4 and 8 (the bits of
                        // 274) and otherwise adds nothing. When it goes on, it falls through to
                        // the shared handling of kinds 0, 4 and 6.
                        if(GameWorld.configMode == 4 && (1 << entryIndex & 274) == 0)
                            break;

                    case 0:
                    case 4:
                    case 6:
                        EntityType type = EntityType.lookup(6, entryKind, entryIndex);
                        Packet.pushNumber(amount);
                        Packet.pushTextEntry(2, type.labelId);
                        Packet.appendEntry(1, 92, packet);
                        GameState.applyEffect(entryKind, entryIndex, amount, false);
                        break;

                    case 3:
                    case 5:
                    default:
                        break;

                    case 1:
                        // Kind 1 also grants 10 of the kind-2 entry stored at unitStats entry 4,
                        // whenever unitStats entry 5 for that index is nonzero.
                        GameState.applyEffect(1, entryIndex, amount, true);

                        if(BattleController.unitStats[entryIndex * 9 + 5] != 0)
                            GameState.applyEffect(2, BattleController.unitStats[entryIndex * 9 + 4], 10, true);

                        type = EntityType.lookup(6, entryKind, entryIndex);
                        Packet.pushTextEntry(2, type.labelId);
                        Packet.appendEntry(1, 93, packet);
                        break;
                }
            }
        }

        if(!skipping)
        {
            // Drops the packet's final character before sending it with this interpreter.
            packet.setLength(packet.length - 1);
            Game.sendPacket(this, packet, 4, 0, true);
        }
        else
        {
            // When skipping, the built text is discarded. The summary shows entryCount, which also
            // includes the text and quest-log entries.
            packet.setLength(0);
            Packet.begin();
            Packet.pushNumber(entryCount);
            Packet.appendEntry(1, 186, packet);
            HudOverlay.pushEntry(packet, 3);
        }

        packet.release();
        GameWorld.addScore(Game.lastX + Game.facingX, Game.lastY + Game.facingY, Game.lastZ, rewardCount);
    }
    /**
     * Gives the unit a new order mode. Modes 2 and 3 target 1 and modes 4 and 6 take the given
     * target. Outside a pause the unit is queued unless its flag bit 18 is set, and it advances
     * its turn. Mode 3 also clears state flag 8 and starts a battle for the list tail against its
     * attack target.
     */
    private static final void setActionMode(Unit unit, int mode, int target)
    {
        unit.state.clearOrder();
        unit.state.mode = (byte)mode;

        if(mode == 2 || mode == 3)
        {
            unit.state.target = 1;
        }
        else if(mode == 4 || mode == 6)
        {
            unit.state.target = target;
        }

        if(!GameState.paused)
        {
            if((unit.flags & 1 << 18) == 0)
            {
                GameWorld.queueEntity(unit, true, false, false, true);
            }

            unit.advanceTurn(true);
        }

        if(mode == 3)
        {
            unit.state.flags &= ~8;

            if(GameWorld.listTail != null)
            {
                BattleController.startBattle(GameWorld.listTail, GameWorld.listTail.state.attackTarget, 0, 0, false);
            }
        }
    }
    /**
     * Turns a unit into a category-9 object placed at (x, y). Its tweens are finished, its orders
     * and status cleared, and it is taken off the list and the queue. It is moved 32 above the
     * ground, re-bucketed by cell (x >> 6, y >> 6), and finally its kill rewards are granted.
     */
    private final static void relocateSprite(int x, int y, Unit unit)
    {
        int index;
        GameWorld.finishTweens(index = unit.getIndex());
        unit.state.clearOrder();
        unit.state.resetStatus();
        unit.removeFromList();
        GameWorld.dequeueEntity(unit);
        // Clears object flag bits 8-16 and sets 0x7000.
        MapRenderer.objectFlags[index] = (MapRenderer.objectFlags[index] & 0xfffe00ff) | 28672;
        MapRenderer.objectData[MapRenderer.objectX + index] = (short)x;
        MapRenderer.objectData[MapRenderer.objectY + index] = (short)y;
        MapRenderer.objectData[MapRenderer.objectZ + index] = (short)(MapRenderer.heightAt(x, y) + 32);
        MapRenderer.relinkObject(index);
        // Keeps the low 16 unit flag bits and sets bits 17, 22 and 24.
        unit.flags = (unit.flags & 0xffff) | (1 << 24) | (1 << 17) | (1 << 22);
        unit.kind = EntityType.lookup(9, unit.kind.subtype, unit.kind.variant);
        GameWorld.removeFromBucket(unit);
        GameWorld.addToBucket(unit, x >> 6, y >> 6);
        unit.grantKillRewards(false);
    }
    /**
     * Selects tab 0, saves the item counts, ammo counts and low 32 flag bits, then zeroes the
     * first 29 items and 10 ammo entries and sets the flags to 9 (bits 0 and 3).
     */
    private final static void backupGlobals()
    {
        GameState.selectTab(0);
        System.arraycopy(GameState.itemCounts, 0, GameState.savedItemCounts, 0, GameState.itemCounts.length);
        System.arraycopy(GameState.ammoCounts, 0, GameState.savedAmmoCounts, 0, GameState.ammoCounts.length);
        GameState.savedFlagBits = (int)(GameState.flagBits & -1L);

        for(int i = 0; i < 29; i++)
        {
            GameState.itemCounts[i] = 0;
        }

        for(int j = 0; j < 10; j++)
        {
            GameState.ammoCounts[j] = 0;
        }

        GameState.flagBits = 9L;
    }
    /**
     * Re-applies the saved values through applyEffect rather than copying the arrays back. Kinds 0
     * and 2 cover items and ammo; kind 1 covers flag bits 1 to 16 only, so bit 0 and bits above 16
     * are not re-applied.
     */
    private final static void restoreGlobals()
    {
        for(int itemIndex = 0; itemIndex < 29; itemIndex++)
        {
            GameState.applyEffect(0, itemIndex, GameState.savedItemCounts[itemIndex], true);
        }

        for(int slotIndex = 0; slotIndex < 10; slotIndex++)
        {
            GameState.applyEffect(2, slotIndex, GameState.savedAmmoCounts[slotIndex], true);
        }

        for(int flagIndex = 1; flagIndex < 17; flagIndex++)
        {
            if(((1 << flagIndex) & GameState.savedFlagBits) != 0)
                GameState.applyEffect(1, flagIndex, 1, true);
        }
    }
}
