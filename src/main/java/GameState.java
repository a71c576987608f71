/*
 * Keeps one player session as static fields and holds the rules that change it: experience and
 * levels, a current pool in slotCounts index 0 with its maximum at index 1, timed effects, tab
 * selection over flagBits, item and ammo counts, objectives and messages. startSession and
 * startLevel clear everything through resetState, and startLevel then grants per-map presets
 * through applyEffect; tick runs once per turn to advance effects and apply per-turn gains and
 * losses. Derived values flow one way, actionData into statusValues through recalcStatusValues and
 * on into slotCounts through recalcCounters, so every change to effects or base resources must end
 * in that recalculation. save and load write and read the same fields in the same order and must
 * be changed together.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// Manages the global state of the game, the very internals of it...
public final class GameState {
    /**
     * Current level, 1 after resetState; save writes it as one byte and load reads it back
     * unsigned, so only 0 to 255 survive a round trip.
     */
    public static int level;
    public static int experience;
    public static Unit currentTarget;
    public static EntityType lastEvent;
    /**
     * Cumulative experience needed for the next level. resetState, levelUp and load recompute it
     * from level, and it is not part of the save record.
     */
    public static int nextLevelExp;
    /**
     * Number of effect indices in actionData holding at least one stack. It rises only on a first
     * stack in startAction and falls once per completeStatus; when zero, advanceStatuses does
     * nothing and save writes no action block.
     */
    private static int activeEffectCount;
    public static int milestone;
    /**
     * One bit per tab; a tab can be chosen only while its bit is set and the same bit is clear in
     * disabledMask. resetState opens tabs 0 and 3.
     */
    public static long flagBits;
    public static int saveVersion;
    /**
     * Base values: index 1 is the base maximum of the pool and 3 to 6 are base stats.
     * recalcCounters adds the effect bonuses from statusValues to them to produce the effective
     * values in slotCounts.
     */
    public static AttackResult resourceCounts;
    /**
     * Effective values: 0 is the current pool, 1 its maximum, 2 a bonus capped at 200 by addBonus,
     * 3 to 6 the effective stats; its target field holds the selected tab.
     */
    public static AttackResult slotCounts;
    /**
     * One bit per hint number passed to markSeen; tick's takeDamage path tests bits 13 and 14 so
     * that each of those two hints is raised only once.
     */
    public static int eventsShown;
    public static int savedFlagBits;
    public static int hintsShownB;
    public static int score;
    public static int playTime;
    public static int bonusCount;
    /**
     * Bit n is set when the slot at slotIds[n] was reported by setSlot with event 1; a byte holds
     * exactly the eight slots setSlot allows.
     */
    public static byte slotEnabled;
    public static int flagsA;
    public static int flagsB;
    private static int lastRefreshTime;
    public static boolean hasExtra;
    public static int selectedMap;
    public static int lastTick;
    public static int toastFlagsA;
    public static int elapsedTicks;
    public static boolean locked;
    public static boolean paused;
    public static boolean interactive;
    public static int turnCount;
    public static int hintsShownA;
    public static boolean waiting;
    public static int countdown;
    /**
     * Bit n is set when the slot at slotIds[n] was reported by setSlot with event 2.
     */
    public static byte slotSelected;
    public static int streak;
    public static int clockBase;
    /**
     * One count per item, 29 in all; applyEffect caps each at 999 and refuses any change that
     * would make it negative.
     */
    public static final short[] itemCounts;
    /**
     * Three blocks of 18, one entry per effect index: 0 to 17 the remaining duration in turns, 18
     * to 35 the value summed over stacks, 36 to 53 the stack count. Code elsewhere reads these
     * directly, for example actionData[48] is the stack count of effect 12.
     */
    public static final int[] actionData;
    /**
     * Rebuilt from actionData by recalcStatusValues: 0 to 14 hold the duration shown on each
     * display row and 15 to 29 the amount on that row. recalcCounters reads the amounts at 19 to
     * 22, 25 and 28.
     */
    public static short[] statusValues;
    public static int activeStatusCount;
    public static int stage;
    public static int totalGain;
    /**
     * Ten ammo counts, capped at 100 by applyEffect; BattleController.unitStats entry 4 of each
     * tab picks one of these slots.
     */
    public static final short[] ammoCounts;
    public static final short[] savedAmmoCounts;
    /**
     * Tab bits that the tab pickers treat as closed even when they are set in flagBits.
     */
    public static long disabledMask;
    public static final short[] savedItemCounts;
    public static int lastSeenTick;
    public static int toastFlagsB;
    public static int lastAction;
    /**
     * When true, takeDamage shortens any hit that would empty the pool so that exactly 1 remains.
     */
    public static boolean clampSteps;
    public static byte[] tableData;
    /**
     * 64 objective bits; objective n is bit n % 32 of word n / 32, set by unlockObjective and
     * counted by calculateScore, buildTable and getTableRow.
     */
    public static int[] unlockBits;
    /**
     * max(8, 11) * 2 = 22 bytes, room for 11 (value, flag) pairs; buildTable uses the first 20 and
     * getTableRow at most 16.
     */
    public static final int bufferSize;
    public static byte[] outputBuffer;
    public static byte[] commandData;
    /**
     * 32 message bits; message m is bit m & 7 of byte m >> 3, set by announceMessage and
     * openMessage.
     */
    public static byte[] achievementBits;
    public static boolean dirtyFlag;
    public static int pendingCount;

    static {
        clampSteps = false;
        itemCounts = new short[29];
        actionData = new int[54];
        statusValues = new short[30];
        saveVersion = 0;
        hasExtra = false;
        savedFlagBits = 0;
        tableData = null;
        unlockBits = new int[2];
        bufferSize = Math.max(8, 11) * 2;
        outputBuffer = new byte[bufferSize];
        commandData = null;
        achievementBits = new byte[4];
        dirtyFlag = false;
        pendingCount = 0;
        stage = 1;
        ammoCounts = new short[10];
        savedItemCounts = new short[29];
        savedAmmoCounts = new short[10];
        resourceCounts = new AttackResult();
        slotCounts = new AttackResult();
        // These three arrays are declared further down without initialisers; a simple assignment
        // to a later static field is legal here, and nothing later overwrites them.
        playerPosition = new int[3];
        slotIds = new short[8];
        slotData = new short[8];
    }

    public static final boolean startSession() {
        // Both tables start null, and announceMessage, unlockObjective, buildTable, getTableRow
        // and isUnlocked index them, so this copy must happen before any of those run.
        commandData = App.dialogData;
        tableData = App.levelData;
        paused = false;
        locked = false;
        eventsShown = 0;
        hintsShownA = 0;
        toastFlagsA = 0;
        toastFlagsB = 0;
        interactive = true;
        streak = 0;

        resetState();

        return true;
    }

    /**
     * Runs once per turn: counts the turn, adjusts effects 12 and 13 from world state, advances
     * all effect timers, then applies each active effect's per-turn gain or loss to the pool. Each
     * loss or effect-14 change marks deduct, which at the end moves state 6 to state 3, the same
     * move takeDamage makes.
     */
    public static final void tick() {
        turnCount++;
        elapsedTicks++;

        boolean deduct = false;

        if (GameWorld.isFrozen()) {
            // actionData[48] is the stack count of effect 12 (36 + 12), so this branch starts
            // effect 12 only while it has no stack; the assignment repeats what startAction
            // already stored for a first stack.
            if (actionData[48] == 0) {
                startAction(12, 1, 11);
                actionData[48] = 1;
            }

            completeStatus(13);
        } else {
            completeStatus(12);
        }

        Unit src;
        // Unlike the frozen branch, this starts effect 12 whatever its stack, so each turn spent
        // here adds a stack up to startAction's limit of 3 and resets its duration to 11.
        if ((src = GameWorld.entityAtMatching(Game.playerX, Game.playerY, 0x4000)) != null
                && src.kind.modelId == 203) {

            startAction(12, 1, 11);
            actionData[48] = 1;

            Sound.playSound(1);

            HudOverlay.pushTextFull((short) 1, (short) 0x7c, 7);
        }

        // Runs after the starts above, so an effect started this turn has already lost one turn
        // from its duration when the checks below read statusValues.
        advanceStatuses();

        // Effect 12 is the one index advanceStatuses never completes: its duration runs to 0 while
        // its stack stays at 1, so the frozen branch does not restart it. Traced: turns 1 to 10 of
        // a freeze leave durations 10 down to 1, and from turn 11 on each frozen turn costs 10
        // here; completeStatus(12) on a non-frozen turn clears the stack and resets the cycle.
        if (statusValues[12] == 0) {
            if (GameWorld.isFrozen()) {
                showHitAlert(null, true);
                takeDamage(10, null, true);
                deduct = true;

                BattleController.totalDamage = 10;
                HudOverlay.alertEndTime = App.elapsedTime + 500;

                HudOverlay.pushTextFull((short) 1, (short) 0x7b, 3);
            }
        }

        // statusValues[3] is row 3's duration; while it runs, row 3's amount at statusValues[18]
        // is added to the pool each turn with no gain text, and changeResource refuses the gain
        // when the pool is already at its maximum.
        if (statusValues[3] > 0) {
            changeResource(statusValues[18], false);
        }

        // actionData[53] is effect 17's stack count and actionData[35] its summed value, so every
        // turn with a stack removes that value from the pool.
        if (actionData[53] > 0) {
            addResource(-actionData[35]);

            deduct = true;
        }

        // actionData[14] is effect 14's duration. recalcStatusValues sets statusValues[29] to
        // minus four per stack, so the pool drops by that much and the number pushed is negated to
        // show a positive loss; with two stacks the pool loses 8 and 8 is shown.
        if (actionData[14] > 0) {
            addResource(statusValues[29]);

            Packet p = HudOverlay.acquireEntry(0);
            Packet.begin();
            Packet.pushNumber(-statusValues[29]);
            Packet.appendEntry(1, 0x6b, p);
            HudOverlay.commitEntry();

            deduct = true;

            // Only in state 3 does the loss also spawn a projectile and set a timeout 500 ms
            // ahead.
            if (Game.state == 3) {
                GameWorld.spawnProjectile(0xfb, 0, 0, 32);

                Game.timeoutAt = App.elapsedTime + 500;
            }
        }

        // A flat loss of 3 per turn while effect 13 has duration, whatever its value or stacks.
        if (actionData[13] > 0) {
            addResource(-3);

            Packet p = HudOverlay.acquireEntry(0);
            Packet.appendEntry(1, 0x54, p);
            p.appendChar(' ');
            Packet.begin();
            Packet.pushNumber(3);
            Packet.appendEntry(1, 0x49, p);
            HudOverlay.commitEntry();

            deduct = true;
        }

        // While tab 14 is open, each turn silently adds 17 to ammo slot 8 (event 2, index 8,
        // amount 17), capped at 100.
        if ((flagBits & (1L << 14)) != 0) {
            applyEffect(2, 8, 17, true);
        }

        if (waiting) {
            // waiting clears once at least 4 ticks have passed since lastSeenTick; load restores
            // both fields, so the wait carries over a save.
            if (elapsedTicks - lastSeenTick >= 4) {
                waiting = false;
            }
        }

        if (actionData[15] > 0) {
            // counters[3] counts the turns on which effect 15 had duration.
            counters[3]++;
        }

        // drawStatusRow shows remaining durations for 600 ms after this time, so each tick briefly
        // reveals them.
        lastRefreshTime = App.elapsedTime;

        if (deduct) {
            if (Game.state == 6) {
                Game.setState(3);
            }
        }
    }

    /**
     * Starts a fresh turn: the slot list is emptied by setting slotCount to 0, which lets setSlot
     * reuse every entry, and the pool is raised from 0 to 1 so a turn never begins empty.
     */
    public final static void resetTurn() {
        turnCount = 0;
        slotCount = 0;
        slotEnabled = (byte) 0;
        slotSelected = (byte) 0;
        lastRefreshTime = App.elapsedTime;
        waiting = false;

        if (slotCounts.get(0) == 0) {
            slotCounts.set(0, 1);
        }
    }

    /**
     * Shared result of countPieces: index 0 the units with a bit of 0x1010000 set, index 1 all
     * units counted; each call overwrites it, so read it before calling again.
     */
    public final static int[] countResult = new int[2];

    public final static void countPieces() {
        int defeated = 0;
        int enemies = 0;

        // Only slots below entityPoolUsed are scanned, and each of them is dereferenced, so every
        // such slot must hold a unit.
        for (int idx = 0; idx < GameWorld.entityPoolUsed; idx++) {
            Unit unit = GameWorld.entityPool[idx];

            if (null != unit.state) {
                // Units without state are skipped, as are units whose state has bit 0x80 set;
                // neither appears in either count.
                if ((unit.state.flags & 0x80) != 0) continue;

                enemies++;

                if ((GameWorld.entityPool[idx].flags & 0x1010000) != 0) {
                    defeated++;
                }
            }
        }

        countResult[0] = defeated;
        countResult[1] = enemies;
    }

    public static final void selectTab(int tab) {
        // A closed tab is redirected: target is moved onto it so selectNextTab searches forward
        // from there, and the tab it settles on replaces the request. If nothing usable is found,
        // or the game is paused, target is left on the requested closed tab.
        if (((flagBits & ~disabledMask) & (1L << tab)) == 0) {
            slotCounts.target = tab;

            selectNextTab();
            tab = slotCounts.target;
        }

        // A real change resets the selection and records the previous tab in lastAction before
        // target is overwritten below.
        if (slotCounts.target != tab) {
            Game.resetSelection();

            lastAction = slotCounts.target;
        }

        slotCounts.target = tab;

        // Messages are cleared on every selection except in states 8 and 18.
        if (Game.state != 8 && Game.state != 18) {
            Game.clearMessages();
        }

        // Uses the same (6, 1, tab) key that notifyTab posts, so lastEvent is the entity type of
        // the selected tab.
        lastEvent = EntityType.lookup(6, 1, tab);

        MapRenderer.needsRedraw = true;
        // Bit 2 of dirtyFlags is raised by every change in this class to the pool, tabs, ammo or
        // bonus.
        HudOverlay.dirtyFlags |= (1 << 2);
    }

    public static final void selectPreviousTab() {
        // Steps down to the nearest open tab whose piece can be used, wrapping round to 16; a
        // paused game leaves the selection unchanged.
        if (paused) return;

        int start = slotCounts.target;
        long flags = (flagBits & ~disabledMask);

        for (int i = start - 1; i >= 0; i--) {
            if ((flags & (1 << i)) != 0) {
                // A piece is usable here when it has no cost (unitStats entry 5 is 0) or when the
                // ammo slot named by entry 4 is not empty; tryStartMove later compares that ammo
                // with the full cost.
                if (BattleController.unitStats[i * 9 + 5] == 0
                        || ammoCounts[BattleController.unitStats[i * 9 + 4]] != 0) {
                    selectTab(i);
                    return;
                }
            }
        }

        // The wrap goes from 16 down to just above start, so start itself is never picked again;
        // when start is already 16 there is nothing left to wrap to.
        if (slotCounts.target == start && start != 16) {
            for (int i = 16; i > start; i--) {
                if ((flags & (1 << i)) != 0) {
                    if (BattleController.unitStats[i * 9 + 5] == 0 || ammoCounts[BattleController.unitStats[i * 9 + 4]] != 0) {
                        selectTab(i);
                        return;
                    }
                }
            }
        }
    }

    public static final void selectNextTab() {
        // Mirror of selectPreviousTab: it steps up to 16, then wraps from 0 to just below start.
        // Example: target 3 with only tabs 1 and 7 open and usable picks 7, and with only tab 1
        // open it wraps to 1.
        if (paused) return;

        int start = slotCounts.target;

        long flags = (flagBits & ~disabledMask);

        for (int i = start + 1; i < 17; i++) {
            if ((flags & (1 << i)) != 0) {
                if (BattleController.unitStats[i * 9 + 5] == 0
                        || ammoCounts[BattleController.unitStats[i * 9 + 4]] != 0) {
                    selectTab(i);
                    return;
                }
            }
        }

        if (slotCounts.target == start && start != 0) {
            for (int i = 0; i < start; i++) {
                if ((flags & (1 << i)) != 0) {
                    if (BattleController.unitStats[i * 9 + 5] == 0
                            || ammoCounts[BattleController.unitStats[i * 9 + 4]] != 0) {
                        selectTab(i);
                        return;
                    }
                }
            }
        }
    }

    public static final void addExperience(int amt) {
        // Pushes the amount and a gain or loss text by sign, then adds it to both experience and
        // totalGain. Negative amounts never lower the level.
        Packet.begin();
        Packet.pushNumber(amt);

        if (amt < 0) {
            HudOverlay.pushText((short) 0x6c);
        } else {
            HudOverlay.pushText((short) 0x6d);
        }

        experience += amt;
        totalGain += amt;

        // A loop rather than a single check, because thresholds are cumulative and one gain can
        // pass several. From level 1 with 0, adding 1200 passes 500 (level 2, next 1200) and then
        // 1200 (level 3, next 2500).
        while (experience >= nextLevelExp) {
            levelUp();
        }

        // counters[5] keeps the net experience of the session, negative amounts included, and is
        // saved with the other counters.
        counters[5] += amt;
    }

    public final static void levelUp() {
        // Raises the level and each base resource by a fixed step: the base maximum by 10 up to
        // 999, stats 3 and 5 by 1, stat 4 by 2 and stat 6 by 3, each up to 99. Every nonzero gain
        // adds a line to one packet.
        level++;
        nextLevelExp = experienceForLevel(level);

        // Boost resources
        int val;

        Packet packet = Packet.obtain();
        packet.setLength(0);

        Packet.begin();
        Packet.pushNumber(level);
        Packet.appendEntry(1, 0x6e, packet);

        int boost = 10;

        // The step is cut to what fits under the cap: with stat 6 at 97 the step of 3 becomes 2,
        // and at 99 it becomes 0, so no line is added.
        if ((val = resourceCounts.get(1)) + boost > 999) {
            boost = 999 - val;
        }

        if (boost != 0) {
            resourceCounts.set(1, val + boost);

            Packet.begin();
            Packet.pushNumber(boost);
            Packet.appendEntry(1, 0x6f, packet);
        }

        boost = 1;

        if ((val = resourceCounts.get(3)) + boost > 99) {
            boost = 99 - val;
        }

        if (boost != 0) {
            resourceCounts.set(3, val + boost);

            Packet.begin();
            Packet.pushNumber(boost);
            Packet.appendEntry(1, 0x70, packet);
        }

        boost = 2;

        if ((val = resourceCounts.get(4)) + boost > 99) {
            boost = 99 - val;
        }

        if (boost != 0) {
            resourceCounts.set(4, val + boost);

            Packet.begin();
            Packet.pushNumber(boost);
            Packet.appendEntry(1, 0x71, packet);
        }

        boost = 1;

        if ((val = resourceCounts.get(5)) + boost > 99) {
            boost = 99 - val;
        }

        if (boost != 0) {
            resourceCounts.set(5, val + boost);

            Packet.begin();
            Packet.pushNumber(boost);
            Packet.appendEntry(1, 0x72, packet);
        }

        boost = 3;

        if ((val = resourceCounts.get(6)) + boost > 99) {
            boost = 99 - val;
        }

        if (boost != 0) {
            resourceCounts.set(6, val + boost);

            Packet.begin();
            Packet.pushNumber(boost);
            Packet.appendEntry(1, 0x73, packet);
        }

        // Must run before the refill below so that the pool fills to the new maximum, not the old
        // one.
        recalcCounters();

        Packet.appendEntry(1, 0x74, packet);

        slotCounts.set(0, slotCounts.get(1));

        HudOverlay.dirtyFlags |= (1 << 2);

        // The packet is released here unless dispatchPacket accepted it; in state 1 there is no
        // sound and no dispatch, so it is always released.
        boolean release = true;

        if (Game.state != 1) {
            Sound.playSound(5);

            if (!Game.dispatchPacket(packet, 0)) {
                release = true;
            } else {
                release = false;
            }
        }

        if (release) packet.release();
    }

    public static final int experienceForLevel(int level) {
        // Cumulative threshold 500L + 100((L - 1)^3 + (L - 1)): L = 1 gives 500, 2 gives 1200, 3
        // gives 2500, 4 gives 5000 and 5 gives 9300.
        return 500 * level + 100 * ((level - 1) * (level - 1) * (level - 1) + (level - 1));
    }

    public final static int calculateScore() {
        // The local score hides the field of the same name, so this only computes a total and
        // leaves the stored score untouched.
        int score = 0;
        int i = 0;
        boolean allSet = true;
        // Bits 0 to 8 of flagsA give 1000 each, plus 1000 more when all nine are set. Example: all
        // nine, streak 2, 30 minutes, 3000 ticks, no flagsB bits and 5 objectives give 10000 + 150
        // + 1350 + 1000 + 500 = 13000.
        for (i = 0; i <= 8; i++) {
            if ((flagsA & (1 << i)) != 0) {
                score += 1000;
            } else {
                allSet = false;
            }
        }

        if (allSet) score += 1000;

        // streak counts gameOver calls; streaks 1 to 4 add (5 - streak) * 50, 5 adds nothing, 6 to
        // 9 subtract, down to -200 at 9, and 10 or more subtract 250.
        if (streak == 0) {
            score += 1000;
        } else if (streak < 10) {
            score += (5 - streak) * 50;
        } else {
            score -= 250;
        }

        int elapsed;

        // Play time is the saved playTime plus the milliseconds since clockBase, the same sum save
        // folds in, divided by 60000 to give whole minutes.
        if ((elapsed = ((playTime + (App.elapsedTime - clockBase)) / (1000 * 60))) < 120) {
            score += (120 - elapsed) * 15;
        }

        // elapsedTicks is the number of tick calls this session; fewer than 5000 add half the
        // remainder, so 3000 ticks add 1000.
        if (elapsedTicks < 5000) {
            score += (5000 - elapsedTicks) / 2;
        }

        allSet = true;

        for (i = 0; i <= 8; i++) {
            if ((flagsB & (1 << i)) != 0) {
                score += 1000;
            } else {
                allSet = false;
            }
        }

        if (allSet) score += 1000;

        // Each of the 64 objective bits adds 100.
        for (i = 0; i < unlockBits.length; i++) {
            int bits = unlockBits[i];
            for (int j = 0; j < 32; j++) {
                if ((bits & (1 << j)) != 0) {
                    score += 100;
                }
            }
        }

        return score;
    }

    public final static boolean addResource(int amt) {
        // Same as changeResource with the gain text shown; useItem relies on its false result to
        // leave an item unspent when the pool is already full.
        return changeResource(amt, true);
    }

    public final static boolean changeResource(int amt, boolean visual) {
        // Gains are refused when the pool already equals its maximum, losses are refused while
        // locked, and any other change returns true.
        HudOverlay.dirtyFlags |= (1 << 2);

        int before = slotCounts.get(0);
        int limit = slotCounts.get(1);

        if (amt > 0) {
            if (before == limit) return false;
        } else {
            if (locked) return false;
        }

        // The HUD receives the value before the change.
        HudOverlay.tickCount = before;

        slotCounts.add(0, amt);

        int after;
        // Text only appears when the pool really rose, and it shows after minus before rather than
        // amt.
        if (visual && (after = slotCounts.get(0)) > before) {
            Packet.begin();
            Packet.pushNumber(after - before);

            HudOverlay.pushText(((short)(0x75)));
        }

        return true;
    }

    public final static void resetState() {
        // Resets the whole session to level 1 defaults; startSession and startLevel both begin
        // here.
        HudOverlay.stackSize = 0;
        slotCount = 0;
        clearCounters();

        level = 1;
        experience = 0;
        nextLevelExp = experienceForLevel(level);

        currentTarget = null;
        paused = false;
        slotEnabled = 0;
        slotSelected = 0;
        saveVersion = 0;
        savedFlagBits = 0;
        score = 0;

        // Event 3 adds 2 to the score zeroed just above, and since the counters were cleared
        // first, counters[0] also ends at 2.
        applyEffect(3, 0, 2, true);

        Game.lastX = 0;
        Game.playerX = 0;
        Game.playerX = 0;

        Game.lastY = 0;
        Game.playerY = 0;
        Game.playerY = 0;

        // 36 is the same offset startLevel adds to the ground height.
        Game.playerZ = Game.lastZ = 36;

        Game.playerAngle = Game.cameraAngle = 0;
        Game.cameraPitch = Game.playerPitch = 0;
        waiting = false;

        for (int idx = 0; idx < 10; idx++) {
            ammoCounts[idx] = 0;
        }

        for (int idx = 0; idx < 29; idx++) {
            itemCounts[idx] = 0;
        }

        activeStatusCount = 0;

        // One pass clears both the duration half and the amount half of statusValues.
        for (int idx = 0; idx < 15; idx++) {
            statusValues[0 + idx] = 0;
            statusValues[15 + idx] = 0;
        }

        activeEffectCount = 0;

        // One pass clears the duration, value and stack blocks of actionData together.
        for (int idx = 0; idx < 18; idx++) {
            actionData[0 + idx] = 0;
            actionData[18 + idx] = 0;
            actionData[36 + idx] = 0;
        }

        for (int idx = 0; idx < 2; idx++) {
            unlockBits[idx] = 0;
        }

        for (int idx = 0; idx < achievementBits.length; idx++) {
            achievementBits[idx] = 0;
        }

        // Only tabs 0 and 3 are open after a reset; startLevel then replaces flagBits with its own
        // presets.
        flagBits = (1 << 0) | (1 << 3);

        flagsA = flagsB = 0;

        // Base values. In configMode 2 base stat 3 starts at 0 instead of 10.
        resourceCounts.set(1, 100);
        resourceCounts.set(3, 10);
        resourceCounts.set(4, 10);
        resourceCounts.set(5, 95);
        resourceCounts.set(6, 8);

        if (GameWorld.configMode == 2) {
            resourceCounts.set(3, 0);
        }

        // With every effect cleared, recalcCounters makes the effective maximum equal the base
        // 100, and the pool is then set to that full value.
        recalcCounters();
        slotCounts.set(0, 100);
        slotCounts.set(2, 0);
        slotCounts.target = 0;

        playTime = 0;
        // Starts the play-time clock that save and calculateScore read.
        clockBase = App.elapsedTime;
        elapsedTicks = 0;
        bonusCount = 0;

        selectedMap = 1;
        hasExtra = false;

        milestone = 0;
        countdown = 0;
    }

    public final static int computeDirection(int x1, int y1, int dir, int x2, int y2) {
        // Returns the target's direction relative to facing dir as one of 8 sectors, 0 to 7, with
        // 3 straight ahead and 3 as well when both points coincide. A full turn is 1024 units with
        // 128 per sector, and dir is masked into 0 to 1023 first, so any int works.
        int xDelta = x2 - x1;
        int yDelta = y2 - y1;

        dir = dir & (8 * 128 - 1);

        int angle;

        if (xDelta == 0 && yDelta == 0) return 3;
        else if (xDelta > 0) {
            if (yDelta < 0) angle = 128;
            else if (yDelta > 0) angle = 7 * 128;
            else angle = 0;
        } else if (xDelta < 0) {
            if (yDelta < 0) angle = 3 * 128;
            else if (yDelta > 0) angle = 5 * 128;
            else angle = 4 * 128;
        } else {
            if (yDelta > 0) angle = 6 * 128;
            else angle = 2 * 128;
        }

        // The relative angle is folded into -511 to 512, and Java division truncates toward zero,
        // so the result is 3 plus -3 to 4. Example with dir 0: a target on +x gives 3, on -y gives
        // 5, on -x gives 7, and on +x +y gives -128, which maps to 2.
        if ((angle = ((angle - dir) & (8 * 128 - 1))) > (4 * 128))
            angle = -(8 * 128 - angle);

        if ((angle = 3 + (angle / 128)) < 0)
            angle = 7;

        return angle;
    }

    public final static void showHitAlert(Unit unit, boolean pendingEffect) {
        // Ignored while locked; a null unit sets alert kind 3, and the camera shake happens only
        // when pendingEffect is false.
        if (locked) return;

        if (unit == null) {
            HudOverlay.alertKind = 3;
        }

        HudOverlay.alertLevel = 1;

        if (!pendingEffect) {
            Game.shake(500, 2,150);
        }

    }

    public final static void takeDamage(int amount, Unit unit, boolean announce) {
        // Reports the hit, then lowers the pool and raises a warning once a threshold is first
        // crossed; ends the game when the pool reaches 0. While locked nothing happens, not even
        // the text.
        if (locked) return;

        if (announce) {
            Packet.begin();

            if (unit != null) {
                Packet packet = Packet.obtain();
                Packet.appendEntry(2, unit.kind.nameId & 0x3ff, packet);
                Packet.pushArg(packet);
                Packet.pushNumber(amount);
                HudOverlay.pushTextWithKind(((short) 1), ((short) 0x76));
                packet.release();
            } else {
                    Packet.pushNumber(amount);
                    HudOverlay.pushTextWithKind(((short) 1), ((short) 0x49));
            }
        }

        // A zero hit still shows its text but changes nothing.
        if (amount == 0) return;

        int orig;
        int before;
        int after;

        orig = slotCounts.get(0);

        // With clampSteps a killing hit is cut to orig - 1, so the pool stops at 1.
        if (amount >= orig && clampSteps) amount = orig - 1;

        // before and after are 8-bit fractions of the maximum before and after the hit (256 is
        // full), so 0x1a is about 10%, 0x4e about 30% and 0x80 half.
        before = (orig << 16) / (slotCounts.get(1) << 8);

        // Only the lowest threshold crossed is reported, and only if the pool stays above zero.
        // Example: maximum 100, pool 60, hit 25: before is 60 * 256 / 100 = 153 and after is 89,
        // so only the half-way branch fires.
        if ((after = ((((orig - amount) << 16)) / (slotCounts.get(1) << 8))) > 0) {
            if (before > 0x1a && after <= 0x1a) {
                HudOverlay.pushTextWithFlags((short) 0x77, 3);
            } else if (before > 0x4e && after <= 0x4e) {
                HudOverlay.pushTextWithFlags((short) 0x78, 3);
            } else if (before > 0x80 && after <= 0x80) {
                // markSeen is called with silent true, which would repeat an already shown hint,
                // so this check keeps hints 13 and 14 to one showing; 13 is chosen when item 16 or
                // 17 is held.
                if ((eventsShown & ((1 << 14) | (1 << 13))) == 0) {
                    if (itemCounts[17] != 0 || itemCounts[16] != 0) {
                        markSeen((short) 13, true);
                    } else {
                        markSeen((short) 14, true);
                    }
                }
            }
        }

        addResource(-amount);

        // Same state move from 6 to 3 that tick makes after a loss.
        if (Game.state == 6) {
            Game.setState(3);
        }

        // gameOver also zeroes the pool, so a hit that took it below zero leaves it at 0.
        if (slotCounts.get(0) <= 0) gameOver();
    }

    public final static void gameOver() {
        // A second call in state 13 does nothing, so streak rises only once per game over.
        if (Game.state == 13) return;

        streak++;

        Sound.playSound(7);
        Game.shake(350, 5, 500);

        slotCounts.set(0, 0);

        Game.setState(13);
        GameWorld.listTail = null;
    }

    /**
     * Starts a move with the selected tab's piece; it is refused when flipped, when the tab is
     * disabled, or when that piece's ammo is below its cost.
     */
    public final static boolean tryStartMove(Unit unit, int x, int y) {
        // disabledMask is only consulted when nonzero; the check tests flagBits alone for the
        // selected tab's bit.
        if (BattleController.flipped || (disabledMask != 0 && (flagBits & (1L << slotCounts.target)) == 0)) {
            return false;
        }

        // While rotating, a controller facing right refuses the move; otherwise both rotating and
        // flipped are cleared and the move goes ahead.
        if (BattleController.rotating) {
            if (BattleController.facingRight) {
                return false;
            } else {
                BattleController.rotating = BattleController.flipped = false;
            }
        }

        if (unit.state != null) {
            // Bit 3 of the unit's state flags is cleared even when the move is refused further
            // down.
            unit.state.flags &= ~8;
        }

        int tab = slotCounts.target;

        // unitStats has 9 entries per tab: entry 4 is the ammo slot and entry 5 the
        // cost needed.
        int offset = tab * 9;

        // An ammo slot of 0 means the piece is not checked. Example: cost 5 with 3 ammo is
        // refused, with text 0x7a for tab 14 and 0x79 otherwise; nothing is deducted here.
        if (BattleController.unitStats[4 + offset] != 0) {
            short ammo = ammoCounts[BattleController.unitStats[4 + offset]];

            if (BattleController.unitStats[5 + offset] > 0) {
                if (ammo - BattleController.unitStats[5 + offset] < 0) {
                    if (slotCounts.target == 14) {
                        HudOverlay.pushTextWithFlags(((short) 0x7a), 3);
                    } else {
                        HudOverlay.pushTextWithFlags(((short) 0x79), 3);
                    }

                    return false;
                }
            }
        }

        BattleController.startBattle(null, unit, x, y, false);

        return true;
    }

    public final static boolean useItem(int item) {
        // Each usable item starts one or more effects as (effect, value, duration), or changes the
        // pool. A refused item returns false and keeps its count; a success plays sound 8, spends
        // one item and ends the turn, except item 6, which leaves the turn running.
        if (itemCounts[item] == 0) return false;

        boolean takeTurn = true;

        switch (item) {
            case 0:
                if (!startAction(6, 20, 31)) return false;
                recalcStatusValues();
                break;
            case 1:
                if (!startAction(4, 20, 31)) return false;
                recalcStatusValues();
                break;
            case 2:
                if (!startAction(5, 20, 31)) return false;
                recalcStatusValues();
                break;
            case 3:
                if (!startAction(7, 5, 31)) return false;
                recalcStatusValues();
                break;
            case 4:
                // startAction allows effect 9 only one stack and gives it no value, so a second
                // use is refused while it runs.
                if (!startAction(9, 0, 11)) return false;
                completeStatus(13);
                recalcStatusValues();
                break;
            case 5:
                if (!startAction(8, 100, 31)) return false;
                recalcStatusValues();
                break;
            case 6:
                // actionData[2] is effect 2's duration, so item 6 is refused while effect 2 runs;
                // startAction's result is not checked here.
                if (actionData[2] != 0) return false;
                takeTurn = false;

                startAction(2, 0, 21);
                recalcStatusValues();
                break;
            case 7:
                if (!startAction(10, 20, 31)) return false;
                recalcStatusValues();
                addResource(20);
                break;
            case 8:
                if (!startAction(3, 5, 31)) return false;
                recalcStatusValues();
                break;
            case 9:
                // actionData[1] is effect 1's duration, the same entry hasActionPending reads;
                // effects 14 to 17 are ended before effect 1 starts.
                if (actionData[1] != 0) return false;
                completeStatus(15);
                completeStatus(14);
                completeStatus(16);
                completeStatus(17);

                startAction(1, 0, 11);
                recalcStatusValues();
                break;
            case 10:
                if (!startAction(0, 5, 31)) return false;
                recalcStatusValues();
                break;
            case 11:
                boolean start = false;
                // Combination items are spent if any one of their effects starts; effects already
                // at three stacks are simply skipped.
                if (startAction(10, 50, 31)) start = true;
                if (startAction(5, 25, 31)) start = true;
                if (startAction(4, 25, 31)) start = true;
                if (start) {
                    recalcStatusValues();
                } else {
                    return false;
                }
                break;
            case 12:
                start = false;
                if (startAction(7, 15, 31)) start = true;
                if (startAction(8, 50, 31)) start = true;
                if (startAction(6, 15, 31)) start = true;
                if (start) {
                    recalcStatusValues();
                } else {
                    return false;
                }
                break;
            case 13:
                // actionData[47] is effect 11's stack count, so effect 11 gets a single stack here
                // although startAction would allow three.
                if (actionData[47] != 0 || !startAction(11, 50, 7)) return false;
                recalcStatusValues();
                break;
            case 14:
                if (!startAction(8, 50, 31)) return false;
                recalcStatusValues();
                break;
            case 17:
                // Pool items go through addResource, which refuses a gain when the pool is already
                // full, so a full pool keeps the item.
                if (!addResource(80)) return false;
                break;
            case 16:
                if (!addResource(20)) return false;
                break;
            case 22:
                boolean result = false;

                if (addResource(20)) result = true;
                // Both run whatever the first returns; the item is spent if either the pool gain
                // or effect 15 succeeds.
                if (startAction(15, 10, 31)) result = true;

                if (result) {
                    recalcStatusValues();
                } else {
                    return false;
                }

                break;
            case 23:
                // Item 23 reports success without being spent, sounding or ending the turn; items
                // 15, 18 to 21 and 24 to 28 are refused.
                return true;
            default:
                return false;
        }


        Sound.playSound(8);

        itemCounts[item]--;

        if (takeTurn) {
            GameWorld.endTurn();
        }

        return true;
    }

    public static final boolean addStatus(int event, int index, int strength) {
        // applyEffect with notifications on; notify methods still stay quiet while interactive is
        // false, as in startLevel.
        return applyEffect(event, index, strength, false);
    }

    /**
     * Central effect dispatcher: 0 item counts capped at 999, 1 tab unlock or removal, 2 ammo
     * counts capped at 100, 3 score, 4 resource, 6 bonus; a zero amount does nothing.
     */
    public static final boolean applyEffect(int event, int index, int amt, boolean silent) {
        // Only the sign of amt matters for event 1 and only its being nonzero for event 6.
        if (amt == 0) return false;

        int mask = 1 << index;

        switch (event) {
            case 0:
                int val;

                // Values above 999 are cut to 999, and a result below zero refuses the change.
                // Example: 3 of an item plus -5 gives -2, so the count stays 3 and false is
                // returned.
                if ((val = amt + itemCounts[index]) > 999) val = 999;

                if (val < 0) return false;

                itemCounts[index] = ((short) val);

                // Gains of items 25 to 28 add to counters[0], the same counter score gains feed.
                if (amt > 0 && index >= 25 && index <= 28) {
                    counters[0] += amt;
                }

                if (!silent) notifyItem(index, false);
                break;
            case 1:
                // A request for tab 4 while tab 4 or 5 is open becomes tab 5, and tab 4's bit is
                // cleared.
                if (index == 4 && ((flagBits & (1 << 4)) != 0 || (flagBits & (1 << 5)) != 0)) {
                    index = 5;
                    flagBits &= ~mask;
                    mask = (1 << 5);
                }

                // Read after the 4-to-5 swap and before the group rules below, so it says whether
                // the final tab was closed.
                boolean selectImmediately = (flagBits & mask) == 0;

                // Tabs 0 to 2 act as one group: its bits are replaced by the larger of the
                // requested bit and the group's current bits, so a lower tab never replaces a
                // higher one. Example: with tab 1 open, adding tab 0 leaves tab 1.
                if ((mask & 7) != 0) {
                    mask = Math.max(mask, (int) (flagBits & 7));
                    flagBits &= ~7;
                }

                // A removal in tabs 0 to 2 clears the whole group, since its bits were cleared
                // above; if the removed index is selected, the selection moves on.
                if (amt < 0) {
                    flagBits &= ~mask;
                    if (index == slotCounts.target) {
                        selectNextTab();
                    }

                    return true;
                }

                // Tabs 9 and 10 follow the same larger-wins rule.
                if ((mask & 0x600) != 0) {
                    mask = Math.max(mask, (int) (flagBits & 0x600));
                    flagBits &= ~0x600;
                }

                flagBits |= mask;

                if (!silent) notifyTab(index, false);
                // Only a newly opened tab becomes the selection; reopening an open tab keeps the
                // current one.
                if (selectImmediately) {
                    selectTab(index);
                }
                break;
            case 2:
                // Same rule as items with a cap of 100: a result below zero refuses the change.
                if ((val = amt + ammoCounts[(index)]) > 100) val = 100;

                if (val < 0) return false;

                // Raising ammo slot 7 also opens tab 11 silently.
                if (index == 7) applyEffect(1, 11, 1, true);

                ammoCounts[(index)] = (short) val;

                if (!silent) notifyPiece(index, false);
                HudOverlay.dirtyFlags |= (1 << 2);
                break;
            case 3:
                // Score never goes below zero, and positive gains also feed counters[0].
                if (score + amt < 0) return false;

                score += amt;

                if (amt > 0) counters[0] += amt;

                break;
            case 4:
                // Returns true even when addResource refuses the change.
                addResource(amt);
                break;
            case 6:
                // index sets the bonus as index * 50, so index 3 adds 150, within addBonus's cap
                // of 200.
                addBonus(index * 50);

                if (!silent) notifyUpgrade(index, false);

                break;
            default:
                return false;
        }

        return true;
    }

    public static final void unlockFlag(int tab, boolean silent) {
        // Opens and selects the tab directly, skipping applyEffect's tab 4 swap and group rules.
        flagBits |= 1L << tab;

        selectTab(tab);

        if (!silent) {
            notifyTab(tab, false);
        }
    }

    /**
     * Up to 8 slot ids in report order, with slotData packed values at the same positions;
     * slotCount is the number in use.
     */
    public static short[] slotIds;
    public static short[] slotData;
    public static int slotCount;

    public final static void setSlot(short id, int event) {
        // Event 0 appends the id with both bits cleared; a full list of 8 calls failWithCode(39)
        // and drops the id.
        if (event == 0) {
            if (slotCount == 8) {
                App.failWithCode(39);
                return;
            }

            slotEnabled &= ~(1 << slotCount);
            slotSelected &= ~(1 << slotCount);
            slotIds[slotCount++] = id;

            return;
        }

        // Events 1 and 2 add their bit to a known id and leave the other bit as it is; an unknown
        // id is appended with only that bit set and its data cleared.
        for (int idx = 0; idx < slotCount; idx++) {
            if (id == slotIds[idx]) {
                if (event == 1) {
                    slotEnabled |= (1 << idx);
                } else if (event == 2) {
                    slotSelected |= (1 << idx);
                }

                return;
            }
        }

        if (event == 1) {
            slotEnabled |= (1 << slotCount);
            slotSelected &= ~(1 << slotCount);
        } else if (event == 2) {
            slotEnabled &= ~(1 << slotCount);
            slotSelected |= (1 << slotCount);
        }

        slotData[slotCount] = 0;
        slotIds[slotCount++] = id;
    }

    public final static void setSlotData(int id, int arg1, int arg2) {
        for (int idx = 0; idx < slotCount; idx++) {
            if (id == slotIds[idx]) {
                // arg2 fills the low 5 bits and arg1 the bits above, so arg1 3 and arg2 4 store
                // 100; arg2 must stay within 0 to 31. The first matching id is used, and an
                // unknown id is ignored.
                slotData[idx] = (short) ((arg1 << 5) | arg2);
                return;
            }
        }
    }

    public final static boolean isSlotActive(int slot) {
        // slot is a position in slotIds, 0 to 7, not an id.
        if ((slotEnabled & (1 << slot)) != 0) return true;

        return false;
    }

    public final static boolean isSlotSelected(int slot) {
        if ((slotSelected & (1 << slot)) != 0) return true;

        return false;
    }

    public final static void writeTimeText(int ticks, Packet packet) {
        // Writes milliseconds as H:MM:SS with hours neither padded nor wrapped. Example: 3725000
        // gives 3725 seconds, 62 minutes and 1 hour, then seconds 5 and minutes 2, so 1:02:05.
        packet.setLength(0);

        int seconds;
        int minutes;
        int hours = (minutes = (seconds = (ticks / 1000)) / 60) / 60;
        seconds = seconds - minutes * 60;
        minutes %= 60;

        packet.appendInt(hours);
        packet.appendString(":");
        if (minutes < 10) {
            packet.appendString("0");
        }
        packet.appendInt(minutes);
        packet.appendString(":");
        if (seconds < 10) {
            packet.appendString("0");
        }
        packet.appendInt(seconds);
    }

    public final static void notifyItem(int item, boolean silent) {
        // Posts each item's entity type at most once per session. Passing true lets it through
        // even while interactive is false; otherwise a non-interactive session posts nothing.
        if (!interactive && !silent) return;

        if ((hintsShownA & (1 << item)) != 0) {
            return;
        }

        hintsShownA |= (1 << item);

        Game.postEvent(EntityType.lookup(6, 0, item));
    }

    public final static void notifyPiece(int piece, boolean silent) {
        // Same once-per-session rule for ammo slots, tracked in hintsShownB.
        if (!interactive && !silent) return;

        int bit = (1 << piece);

        if ((hintsShownB & bit) != 0) {
            return;
        }

        hintsShownB |= (bit);

        Game.postEvent(EntityType.lookup(6, 2, piece));
    }

    public final static void markSeen(short hint, boolean silent) {
        // Nothing happens while a level is active, whatever silent says.
        if (GameWorld.isLevelActive()) return;

        if (!interactive && !silent) return;

        // eventsShown is an int, so hint must be below 32.
        if ((eventsShown & (1 << hint)) != 0 && !silent) return;

        // With silent true a hint already seen is marked and announced again.
        eventsShown |= (1 << hint);

        Game.notifyUnlock(hint);

        // Every hint except 6 refreshes the HUD when it arrives in state 3.
        if (hint != 6 && Game.state == 3) {
            Game.refreshHud();
        }
    }

    public final static void notifyTab(int tab, boolean silent) {
        // Same once-per-session rule for tabs, tracked in toastFlagsA; the (6, 1, tab) key matches
        // selectTab's lastEvent.
        if (!interactive && !silent) return;

        if ((toastFlagsA & (1 << tab)) != 0) return;

        toastFlagsA |= (1 << tab);

        Game.postEvent(EntityType.lookup(6, 1, tab));
    }

    private final static void notifyUpgrade(int tab, boolean silent) {
        // Same once-per-session rule for bonus events from applyEffect event 6, tracked in
        // toastFlagsB.
        if (!interactive && !silent) return;

        if ((toastFlagsB & (1 << tab)) != 0) return;

        toastFlagsB |= (1 << tab);

        Game.postEvent(EntityType.lookup(6, 6, tab));
    }

    // Drawing the actions, skills and stuff on the right
    public final static void drawStatusPanel(Canvas canvas) {
        // Draws a panel that grows leftwards from the HUD's right edge, one 13-pixel row per
        // active status, at most 6. Nothing is drawn with no active rows or in state 8.
        if (activeStatusCount == 0 || Game.state == 8) return;

        final int x2 = Game.hudRect[0] + Game.hudRect[2];
        int x = x2 - 17;
        int y = Game.hudRect[1] + 2;

        boolean trimmed = false;

        int activeRows = activeStatusCount;
        // Beyond 6 rows the list is cut and 5 pixels are added for an overflow mark.
        if (activeRows > 6) {
            activeRows = 6;
            trimmed = true;
        }

        int ht = activeRows * 13 + 6;

        // The width follows the widest amount among rows that show one; rows whose bit is set in
        // 0x3a07 show no number, as in drawStatusRow, and are skipped. x only moves left, 27, 35
        // or 43 from the edge for one, two or more digits, so amounts 5 and -42 give 35 and width
        // 39.
        for (int i = 0; i < 15; i++) {
            if (statusValues[i] > 0) {
                if ((1 << i & 0x3a07) != 0) continue;

                if (statusValues[i + 15] > 99
                        || statusValues[i + 15] < -99) {
                    // Wider
                    x = x2 - 43;
                    // Three digits is the widest case, so the scan can stop.
                    break;
                } else if (statusValues[i + 15] <= 9
                        && statusValues[i + 15] >= -9) {
                    // Default
                    if (x == x2 - 17) x = x2 - 27;
                } else {
                    // 2 digits
                    x = x2 - 35;
                }
            }
        }

        int width = x2 - x + 4;
        if (trimmed) {
            // Overflow rows + indicator
            ht += 5;
        }

        canvas.setColor(0);
        canvas.fillRect(x - 5, y - 2, width, ht);
        canvas.setColor(-5592406);
        canvas.drawRect(x - 5, y - 2, width, ht);

        int xOffs = x2 - 18;

        int drawn = 0;

        // Rows are drawn in index order, so when more than 6 are active the highest rows are the
        // ones left out.
        for (int row = 0; row < 15 && drawn < 6; row++) {
            if (statusValues[0 + row] == 0) continue;

            drawn++;
            drawStatusRow(canvas, row, statusValues[row + 15], statusValues[row], xOffs, y);
            y += 13;
        }

        if (trimmed) {
            Packet packet;
            (packet = Packet.obtain()).setLength(0);

            // One glyph centred under the last row marks the cut rows.
            packet.appendChar('\u0085');

            canvas.drawTextLine(packet, x + width / 2 - 4, y - 4, 1);

            packet.release();
        }
    }

    public final static boolean load(DataInputStream in) throws IOException {
        // Reads exactly the sequence save writes; values not stored are rebuilt, and the play
        // clock restarts at the moment of loading.
        resourceCounts.read(in, true);
        slotCounts.read(in, true);

        saveVersion = in.readInt();
        flagBits = in.readLong();
        lastTick = in.readInt();

        // The level byte is read unsigned to match save's writeByte.
        level = in.readByte() & 0xff;
        experience = in.readInt();
        nextLevelExp = experienceForLevel(level);
        // Stored as a signed short, so only scores within -32768 to 32767 round-trip.
        score = in.readShort();
        playTime = in.readInt();
        // Time spent between saving and loading is not added to playTime.
        clockBase = App.elapsedTime;
        elapsedTicks = in.readInt();
        bonusCount = in.readInt();

        flagsA = in.readInt();
        flagsB = in.readInt();

        disabledMask = in.readLong();

        savedFlagBits = in.readInt();
        lastAction = in.readByte();

        milestone = in.readInt();
        countdown = in.readInt();
        lastSeenTick = in.readInt();
        waiting = in.readBoolean();
        selectedMap = in.readShort();

        int idx = 0;

        for (idx = 0; idx < 10; idx++) {
            ammoCounts[idx] = in.readShort();
        }

        for (idx = 0; idx < 10; idx++) {
            savedAmmoCounts[idx] = in.readShort();
        }

        for (idx = 0; idx < 29; idx++) {
            itemCounts[idx] = in.readShort();
        }

        for (idx = 0; idx < 29; idx++) {
            savedItemCounts[idx] = in.readShort();
        }

        // A zero count means save wrote no action block, so the three blocks are zeroed here
        // instead of read.
        activeEffectCount = in.readByte();

        if (activeEffectCount == 0) {
            for (int i = 0; i < 18; i++) {
                actionData[i + 36] = 0;
                actionData[i + 0] = 0;
                actionData[i + 18] = 0;
            }
        } else {
            for (int i = 0; i < 18; i++) {
                // Per effect the record holds the stack count, then the duration, then the value,
                // in save's order.
                actionData[i + 36] = in.readShort();
                actionData[i + 0] = in.readShort();
                actionData[i + 18] = in.readShort();
            }
        }

        for (int i = 0; i < NUM_COUNTERS; i++) {
            counters[i] = in.readInt();
        }

        hasExtra = in.readBoolean();

        for (idx = 0; idx < 2; idx++) {
            unlockBits[idx] = in.readInt();
        }

        for (idx = 0; idx < achievementBits.length; idx++) {
            achievementBits[idx] = in.readByte();
        }

        // Rebuilds statusValues and the effective counters from the loaded actions and base
        // values.
        recalcStatusValues();
        recalcCounters();

        return true;
    }

    public final static boolean save(DataOutputStream out) throws IOException {
        // Writes the same sequence load reads and always returns true. Hint, toast, streak and
        // turn fields are not written, so a load leaves their in-memory values in place.
        resourceCounts.write(out, true);
        slotCounts.write(out, true);

        out.writeInt(saveVersion);
        out.writeLong(flagBits);
        out.writeInt(lastTick);
        out.writeByte(level);
        out.writeInt(experience);

        int now;
        // Folds the time since clockBase into playTime and restarts the clock, so repeated saves
        // never count the same time twice.
        playTime += (now = App.elapsedTime) - clockBase;
        clockBase = now;
        out.writeShort(score);
        out.writeInt(playTime);
        out.writeInt(elapsedTicks);
        out.writeInt(bonusCount);
        out.writeInt(flagsA);
        out.writeInt(flagsB);
        out.writeLong(disabledMask);
        out.writeInt(savedFlagBits);
        out.writeByte(lastAction);

        out.writeInt(milestone);
        out.writeInt(countdown);
        out.writeInt(lastSeenTick);
        out.writeBoolean(waiting);
        out.writeShort(selectedMap);

        int idx = 0;

        for (idx = 0; idx < 10; idx++) {
            out.writeShort(ammoCounts[idx]);
        }

        for (idx = 0; idx < 10; idx++) {
            out.writeShort(savedAmmoCounts[idx]);
        }

        for (idx = 0; idx < 29; idx++) {
            out.writeShort(itemCounts[idx]);
        }

        for (idx = 0; idx < 29; idx++) {
            out.writeShort(savedItemCounts[idx]);
        }

        // The count goes out as one byte, and the block of 18 triples only when it is nonzero.
        out.writeByte(activeEffectCount);

        if (activeEffectCount != 0) {
            for (int i = 0; i < 18; i++) {
                out.writeShort(actionData[i + 36]);
                out.writeShort(actionData[i + 0]);
                out.writeShort(actionData[i + 18]);
            }
        }

        for (int i = 0; i < NUM_COUNTERS; i++) {
            out.writeInt(counters[i]);
        }

        out.writeBoolean(hasExtra);

        for (idx = 0; idx < 2; idx++) {
            out.writeInt(unlockBits[idx]);
        }

        for (idx = 0; idx < achievementBits.length; idx++) {
            out.writeByte(achievementBits[idx]);
        }

        return true;
    }

    public static final void updateAll() {
        // Removes the player from its bucket when flag 0x100000 is set, then files it by its
        // current position.
        updatePlayerStatus();
        updateCursor();
    }

    public static final void updatePlayerStatus() {
        final Unit player;

        if (((player = getPlayer()).flags & 0x100000) != 0) {
            GameWorld.removeFromBucket(player);
        }
    }

    public final static void updateCursor() {
        Unit player = getPlayer();

        // Positions are in units of 64 per cell on a 32 by 32 grid, so only 0 to 2047 on both axes
        // are filed; off-grid, the player is not added.
        if (Game.playerX >= 0 && Game.playerX <= (32 << 6) - 1
                && Game.playerY >= 0 && Game.playerY <= (32 << 6) - 1) {
            GameWorld.addToBucket(player, Game.playerX >> 6, Game.playerY >> 6);
        }
    }

    public static final void recalcCounters() {
        // Effective values are the base plus effect bonuses: the maximum adds row 10's amount,
        // stat 3 row 4, stat 4 row 5, stat 5 row 7 minus row 13, and stat 6 row 6.
        slotCounts.set(1, resourceCounts.get(1) + statusValues[25]);

        slotCounts.set(0, slotCounts.get(0));

        slotCounts.set(4, resourceCounts.get(4) + statusValues[20]);
        slotCounts.set(5, resourceCounts.get(5) + statusValues[22] - statusValues[28]);
        slotCounts.set(3, resourceCounts.get(3) + statusValues[19]);
        slotCounts.set(6, resourceCounts.get(6) + statusValues[21]);
    }

    private final static void advanceStatuses() {
        // Counts down each nonzero duration by one turn. A duration of 1 completes its effect
        // instead, clearing its value and stacks; effect 12 is never completed and simply reaches
        // 0.
        if (activeEffectCount == 0) {
            return;
        }

        for (int i = 0; i < 18; i++) {
            if (actionData[0 + i] != 0) {
                // Durations above 5 and at 2 to 5 are both decremented, so an effect of 31 turns
                // completes on the 31st call.
                if (actionData[0 + i] <= (5) && i != 12) {
                    if (actionData[0 + i] == 1) {
                        completeStatus(i);
                    } else if (actionData[0 + i] != 0) {
                        actionData[0 + i]--;
                    }
                } else if (actionData[0 + i] != 0) {
                    actionData[0 + i]--;
                }
            }
        }

        // completeStatus recalculates as well, but this final call covers turns where durations
        // only decreased.
        recalcStatusValues();
    }

    public final static void recalcStatusValues() {
        // Rebuilds every display row from actionData: effects 0 to 13 map to the row with their
        // own index, and 14 to 17 spread over rows 4, 5, 7 and 14.
        for (int i = 0; i < 15; i++) {
            statusValues[0 + i] = 0;
            statusValues[15 + i] = 0;
        }

        activeStatusCount = 0;

        for (int i = 0; i < 18; i++) {
            int duration = actionData[0 + i];
            int val = actionData[18 + i];

            // Only positive durations count, so effect 12 once run down to 0 no longer shows.
            if (duration != 0 && duration > 0) {
                switch (i) {
                    // Effect 14 lowers rows 4 and 5 by its value and row 14 by four per stack,
                    // showing its duration on all three rows.
                    case 14:
                        statusValues[20] -= val;
                        statusValues[5] = ((short) duration);
                        statusValues[19] -= val;
                        statusValues[4] = ((short) duration);
                        statusValues[29] -= actionData[i + 36] * 4;
                        statusValues[14] = ((short) duration);
                        break;
                    case 15:
                    // Effects 15 and 17 raise rows 4 and 5 by their value and lower row 7 by half
                    // again as much, value 5 giving 7; when several of 14 to 17 are active, the
                    // highest index's duration stays on shared rows.
                    case 17:
                        statusValues[20] += val;
                        statusValues[5] = ((short) duration);
                        statusValues[19] += val;
                        statusValues[4] = ((short) duration);
                        statusValues[22] -= val + (val / 2);
                        statusValues[7] = ((short) duration);
                        break;
                    case 16:
                        statusValues[22] -= val;
                        statusValues[7] = ((short) duration);
                        break;
                    default:
                        statusValues[i + 15] += val;
                        statusValues[i] = ((short) duration);
                        break;
                }
            }
        }

        // A row with duration but no amount is dropped, except rows whose bit is set in 0x1a07,
        // which count without a number. activeStatusCount counts the rows kept and sizes
        // drawStatusPanel.
        for (int row = 0; row < 15; row++) {
            if (statusValues[row] > 0) {
                if ((1 << row & 0x1a07) == 0
                        && statusValues[row + 15] == 0) {
                    statusValues[row] = 0;
                } else {
                    activeStatusCount++;
                }
            }
        }

        recalcCounters();
    }

    public static final void completeStatus(int effect) {
        // Effect 18 ends every effect at once; any other index ends only that effect.
        if (effect == 18) {
            // Clear all statuses
            activeEffectCount = 0;

            for (int i = 0; i < 18; i++) {
                actionData[0 + i] = 0;
                actionData[18 + i] = 0;
                actionData[36 + i] = 0;
            }
        } else {
            // Effects with no stacks are skipped, so activeEffectCount is never decremented for an
            // effect that was not counted.
            if (actionData[36 + effect] == 0) return;

            // Effect 17's setFog call here pairs with the one startAction makes on its first
            // stack.
            if (effect == 17) {
                MapRenderer.setFog(1, 0, 2000);
            }

            actionData[0 + effect] = 0;
            actionData[18 + effect] = 0;
            actionData[36 + effect] = 0;

            activeEffectCount--;
        }

        recalcStatusValues();
    }

    public final static boolean startAction(int effect, int value, int duration) {
        // Effect 13 cannot start while row 9 has duration.
        if (effect == 13) {
            if (statusValues[9] > 0) {
                return false;
            }
        }

        int stacks = actionData[36 + effect];

        // Each effect takes up to 3 stacks, effect 9 only 1. Every stack adds its value to the sum
        // and resets the duration rather than extending it: three uses of item 0 give effect 6 a
        // value of 60 and a duration of 31, and a fourth is refused.
        if ((stacks = stacks + 1) <= 3 && ((effect != 9) ? true : stacks <= 1)) {
            // activeEffectCount rises only on the first stack so that completeStatus, which
            // decrements once per effect, keeps it balanced.
            if (stacks == 1) {
                activeEffectCount++;

                // Effect 17's first stack also adjusts the rasterizer fog, which completeStatus
                // answers on removal.
                if (effect == 17) {
                    Rasterizer.fogStart = 0;
                    if (Rasterizer.fogRange > 0) Rasterizer.fogRange = -1;

                    MapRenderer.setFog(1024, 0, 2000);
                }
            }

            actionData[18 + effect] += value;
            actionData[0 + effect] = (duration);
            actionData[36 + effect] = stacks;

            return true;
        }

        // Effect 14 at its stack limit still has its duration refreshed, though false is returned.
        if (effect == 14) {
            actionData[0 + effect] = (duration);
        }

        return false;
    }

    private static final void drawStatusRow(Canvas canvas, int action, int amount, int duration, int x, int y) {
        // Row 8 shows '%' and its amount, rows whose bit is set in 0x3a07 show no number, and the
        // rest show a signed amount.
        Packet packet;

        (packet = Packet.obtain()).setLength(0);

        if (action == 8) {
            packet.appendChar('%');
            packet.appendInt(amount);
        } else if ((1 << action & 0x3a07) == 0) {
            if (amount >= 0) {
                packet.appendChar('+');
                packet.appendInt(amount);
            } else {
                packet.appendInt(amount);
            }
        }

        canvas.drawTextLine(packet, x, y + 2, 24);

        canvas.drawSpriteFrame(action, x + 3, y + 1, 0);

        // Durations appear only for 600 ms after the last tick, and floatingDirty keeps the screen
        // redrawing during that time.
        if (App.elapsedTime - lastRefreshTime < 600) {
            packet.setLength(0);
            packet.appendInt(duration);
            canvas.drawTextLine(packet, x + 8, y + 2, 17);

            Game.floatingDirty = true;
        }

        packet.release();
    }

    static final int NUM_COUNTERS = 8;
    /**
     * Eight per-session statistics, saved and loaded as ints: index 0 adds item 25 to 28 and score
     * gains, 3 counts turns under effect 15, and 5 sums experience.
     */
    public static int[] counters = new int[NUM_COUNTERS];

    private static final void clearCounters() {
        for (int i = 0; i < NUM_COUNTERS; i++) {
            counters[i] = 0;
        }
    }

    /**
     * Shared buffer returned by getPlayerPosition; each call overwrites it, so callers must copy
     * values they keep.
     */
    public static final int[] playerPosition;

    public final static int[] getPlayerPosition() {
        playerPosition[0] = Game.playerX;
        playerPosition[1] = Game.playerY;
        playerPosition[2] = Game.playerAngle;

        return playerPosition;
    }

    public final static Unit getPlayer() {
        // The player always occupies entity pool slot 1.
        return GameWorld.entityPool[1];
    }

    public final static void prepareEvent(int model) {
        // Rewrites the shared entity type at key (6, 1, 16), the same object selectTab and
        // notifyTab fetch for tab 16, in place. Model 17, or a model with no type, gets model 17
        // and text id 93 in all three text fields.
        EntityType event = null;
        EntityType source = EntityType.lookup(6, 1, 16);

        if (model != 17) {
            event = EntityType.forModel(model);
        }

        if (null != event) {
            source.modelId = event.modelId;

            source.nameId = event.nameId;
            source.labelId = event.labelId;
            source.descriptionText = event.descriptionText;
        } else {
            source.modelId = 17;

            source.nameId = 93;
            source.labelId = 93;
            source.descriptionText = 93;
        }
    }

    /**
     * Opens tabs 0-15, fills ammo slots 0-8 and every item count, and sets achievement bits 0-27.
     */
    public final static void initDefaults() {
        // addStatus posts notifications if interactive is true.
        int i;

        // Replaces flagBits outright; since tabs 0 to 15 are already open, no addition below
        // selects a tab.
        flagBits = 0xffff;

        for (i = 0; i < 10; i++) {
            if (i != 9) {
                addStatus(2, i, 100);
            }
        }

        for (i = 0; i < 29; i++) {
            addStatus(0, i, 999);
            App.spareCounter = 0;
        }

        for (i = 0; i < 28; i++) {
            achievementBits[i >> 3] |= 1 << (i & 7);
        }

        // Refills the pool to the current maximum.
        slotCounts.set(0, slotCounts.get(1));
    }

    public final static void startLevel(int map) {
        int steps = 1;

        // Transfer XY state first...
        int x = Game.playerX;
        // Builds a fresh session on map map while keeping the player's position and facing: reset,
        // place on the ground, then grant presets with notifications off.
        int y = Game.playerY;
        int angle = Game.cameraAngle;

        resetState();

        Game.lastX = x;
        Game.playerX = x;
        Game.playerX = x;

        Game.lastY = y;
        Game.playerY = y;
        Game.playerY = y;

        // The player stands 36 units above the ground height at the kept position.
        Game.lastZ = Game.playerZ = MapRenderer.heightAt(Game.playerX, Game.playerY) + 36;

        Game.playerAngle = angle;
        Game.cameraAngle = angle;
        Game.cameraPitch = Game.playerPitch = 0;

        selectedMap = map;
        boolean wasInteractive = interactive;
        // notify calls from addStatus return early while interactive is false, so presets post
        // nothing; it is restored before the final selection.
        interactive = false;
        // Only tabs granted by the presets below are open.
        flagBits = 0;

        switch (map) {
            case (6):
                // steps counts how many fall-through steps ran, and the while loop at the end
                // levels up until the level is above it; preset branches set it to 0 because they
                // give experience directly.
                steps++;

                // Case 6 falls through into case 4, and each lower map's grants are added on top.
                // Without a preset branch, map 1 ends at level 2, map 2 at 3, map 3 at 4, map 4 at
                // 5 and map 6 at 6.
                if (map == 6 && GameWorld.configMode == 4) {
                    steps = 0;

                    addExperience(6135);

                    slotCounts.set(0, 50);
                    slotCounts.set(2, 76);

                    addStatus(0, 17, 31);
                    addStatus(0, 16, 7);
                    addStatus(0, 22, 3);

                    addStatus(0, 0, 7);
                    addStatus(0, 1, 8);
                    addStatus(0, 2, 10);
                    addStatus(0, 3, 8);
                    addStatus(0, 4, 1);
                    addStatus(0, 8, 4);
                    addStatus(0, 13, 1);
                    addStatus(0, 14, 5);

                    addStatus(0, 26, 19);
                    addStatus(0, 27, 17);
                    addStatus(0, 25, 27);

                    score = 12;

                    addStatus(1, 0, 1);
                    addStatus(1, 3, 1);
                    addStatus(1, 1, 1);
                    addStatus(1, 5, 1);

                    addStatus(2, 1, 38);

                    break;
                }

            case (4):
                if (map == 4 && GameWorld.configMode == 1) {
                    steps = 0;

                    // Zeroing the threshold makes addExperience level up at least once; 2500 from
                    // level 1 passes 500, 1200 and 2500, ending at level 4.
                    nextLevelExp = 0;
                    experience = 0;

                    addExperience(experienceForLevel(3));

                    slotCounts.set(0, 115);
                    slotCounts.set(2, 100);

                    addStatus(0, 17, 45);
                    addStatus(0, 16, 11);

                    addStatus(0, 0, 4);
                    addStatus(0, 1, 4);
                    addStatus(0, 2, 4);
                    addStatus(0, 3, 4);
                    addStatus(0, 13, 2);
                    addStatus(0, 8, 2);

                    addStatus(0, 26, 3);
                    addStatus(0, 27, 5);
                    addStatus(0, 25, 13);

                    score = 1;

                    addStatus(1, 0, 1);
                    addStatus(1, 3, 1);
                    addStatus(1, 1, 1);
                    addStatus(1, 5, 1);
                    addStatus(1, 6, 1);

                    addStatus(2, 1, 90);
                    addStatus(2, 4, 90);

                    addStatus(2, 7, 13);

                    break;
                }

                addStatus(1, 1, 1);
                addStatus(2, 4, 74);
                addStatus(2, 7, 5);

                addStatus(0, 21, 1);
                addStatus(0, 25, 6);
                addStatus(0, 26, 3);
                addStatus(0, 27, 5);

                addStatus(0, 0, 1);
                addStatus(0, 2, 4);
                addStatus(0, 14, 2);
                addStatus(0, 13, 1);

                steps++;
            case (3):
                addStatus(1, 6, 1);

                addStatus(2, 4, 13);

                addStatus(1, 11, 1);

                addStatus(2, 7, 10);

                addStatus(0, 17, 12);
                addStatus(0, 21, 1);
                addStatus(0, 25, 3);
                addStatus(0, 26, 3);
                addStatus(0, 27, 1);

                addStatus(0, 0, 3);
                addStatus(0, 1, 3);
                addStatus(0, 2, 5);
                addStatus(0, 3, 5);
                addStatus(0, 4, 9);
                addStatus(0, 14, 1);
                addStatus(0, 8, 2);

                steps++;
            case (2):
                addStatus(1, 5, 1);

                addStatus(2, 1, 80);

                addStatus(0, 17, 10);
                addStatus(0, 25, 6);
                addStatus(0, 26, 1);

                addStatus(0, 0, 1);
                addStatus(0, 1, 1);
                addStatus(0, 2, 1);
                addStatus(0, 3, 1);

                addStatus(0, 7, 2);

                addBonus(70);

                steps++;
            // Every path that reaches here opens tabs 0 and 3, the same pair resetState opens.
            case (1):
                addStatus(1, 0, 1);
                addStatus(1, 3, 1);

                break;

            default:
                // Any map not listed, including 5, lands here and falls through cases 8 and 7 into
                // the shared preset at the end.
                if (map == 9 && GameWorld.configMode == 4) {
                    steps = 0;

                    nextLevelExp = 0;
                    experience = 0;

                    addExperience(11297);

                    slotCounts.set(2, 50);
                    slotCounts.set(0, 150);

                    addStatus(0, 17, 7);
                    addStatus(0, 16, 3);
                    addStatus(0, 0, 4);
                    addStatus(0, 1, 7);

                    addStatus(0, 2, 5);
                    addStatus(0, 3, 5);
                    addStatus(0, 4, 5);
                    addStatus(0, 5, 1);

                    addStatus(0, 6, 1);
                    addStatus(0, 9, 3);
                    addStatus(0, 12, 1);
                    addStatus(0, 13, 1);

                    addStatus(0, 14, 1);
                    addStatus(0, 22, 14);

                    addStatus(1, 0, 1);
                    addStatus(1, 3, 1);
                    addStatus(1, 2, 1);
                    addStatus(1, 5, 1);
                    addStatus(1, 6, 1);
                    addStatus(1, 7, 1);

                    addStatus(2, 1, 62);
                    addStatus(2, 4, 61);

                    addStatus(2, 7, 1);

                    addStatus(0, 26, 19);
                    addStatus(0, 27, 22);
                    addStatus(0, 25, 29);

                    score = 12;

                    break;
                }

                addStatus(1, 8, 1);

                addStatus(2, 2, 10);

            // Map 8 without configMode 4 adds tab 12 and ammo 6, then falls into case 7's shared
            // preset.
            case 8:
                if (map == 8 && GameWorld.configMode == 4) {
                    steps = 0;

                    nextLevelExp = 0;
                    experience = 0;

                    addExperience(9462);

                    slotCounts.set(2, 50);
                    slotCounts.set(0, 150);

                    addStatus(0, 16, 12);
                    addStatus(0, 17, 13);

                    addStatus(0, 0, 5);
                    addStatus(0, 1, 6);

                    addStatus(0, 2, 5);
                    addStatus(0, 3, 7);
                    addStatus(0, 4, 5);
                    addStatus(0, 5, 1);

                    addStatus(0, 8, 3);
                    addStatus(0, 9, 1);
                    addStatus(0, 12, 2);
                    addStatus(0, 13, 1);

                    addStatus(0, 21, 1);
                    addStatus(0, 22, 10);

                    addStatus(1, 0, 1);
                    addStatus(1, 3, 1);
                    addStatus(1, 2, 1);
                    addStatus(1, 5, 1);
                    addStatus(1, 6, 1);
                    addStatus(1, 7, 1);

                    addStatus(2, 1, 80);
                    addStatus(2, 4, 88);

                    addStatus(2, 7, 1);

                    addStatus(0, 27, 21);
                    addStatus(0, 26, 19);
                    addStatus(0, 25, 29);

                    score = 12;

                    break;
                }

                addStatus(1, 12, 1);
                addStatus(2, 6, 10);

            case 7:
                if (map == 7 && GameWorld.configMode == 4) {
                    steps = 0;

                    nextLevelExp = 0;
                    experience = 0;

                    addExperience(7617);

                    slotCounts.set(2, 0);
                    slotCounts.set(0, 140);

                    addStatus(0, 17, 18);

                    addStatus(0, 16, 6);
                    addStatus(0, 0, 5);
                    addStatus(0, 1, 7);

                    addStatus(0, 2, 7);
                    addStatus(0, 3, 8);
                    addStatus(0, 5, 2);
                    addStatus(0, 6, 1);

                    addStatus(0, 8, 5);
                    addStatus(0, 9, 1);
                    addStatus(0, 12, 1);
                    addStatus(0, 13, 1);

                    addStatus(0, 14, 2);
                    addStatus(0, 22, 6);

                    addStatus(1, 0, 1);
                    addStatus(1, 3, 1);
                    addStatus(1, 1, 1);
                    addStatus(1, 5, 1);
                    addStatus(1, 6, 1);

                    addStatus(2, 1, 10);
                    addStatus(2, 4, 39);

                    addStatus(2, 7, 3);

                    addStatus(0, 26, 19);
                    addStatus(0, 27, 19);
                    addStatus(0, 25, 28);

                    score = 12;

                    break;
                }

                // Shared preset for maps 7 and up: experienceForLevel(4) is 5000, which from a
                // zero threshold reaches level 5.
                steps = 0;

                nextLevelExp = 0;
                experience = 0;

                addExperience(experienceForLevel(4));

                slotCounts.set(2, 50);
                slotCounts.set(0, 140);

                addStatus(0, 17, 80);
                addStatus(0, 16, 38);
                addStatus(0, 0, 4);
                addStatus(0, 1, 5);

                addStatus(0, 2, 9);
                addStatus(0, 3, 9);
                addStatus(0, 6, 1);
                addStatus(0, 8, 4);

                addStatus(0, 9, 1);
                addStatus(0, 10, 1);
                addStatus(0, 12, 1);
                addStatus(0, 13, 2);

                addStatus(0, 14, 3);

                addStatus(1, 0, 1);
                addStatus(1, 3, 1);
                addStatus(1, 1, 1);
                addStatus(1, 5, 1);
                addStatus(1, 6, 1);

                addStatus(1, 10, 1);
                addStatus(1, 13, 1);

                addStatus(2, 1, 10);
                addStatus(2, 4, 62);

                addStatus(2, 7, 8);
                addStatus(2, 3, 25);
                addStatus(2, 5, 32);

                addStatus(0, 26, 19);
                addStatus(0, 27, 19);
                addStatus(0, 25, 28);

                score = 12;
        }

        // Every map ends with one of item 18.
        addStatus(0, 18, 1);

        interactive = wasInteractive;

        // Moves the selection to the next usable open tab after the one the presets last selected.
        selectNextTab();

        // Levels up until level exceeds steps; preset branches set steps to 0, so this loop never
        // runs for them.
        while (level <= steps) {
            levelUp();
        }

        MapRenderer.needsRedraw = true;
    }


    public final static void addBonus(int amount) {
        // The cap uses the value add returns: 180 plus 50 gives 230, which is cut to 200.
        HudOverlay.dirtyFlags |= (1 << 2);

        if (slotCounts.add(2, amount) > 200) {
            slotCounts.set(2, 200);
        }
    }

    public final static int distanceToPlayer(Unit entity) {
        int[] xy;

        // Uses the shared position buffer, so it overwrites playerPosition.
        xy = GameState.getPlayerPosition();

        return entity.distanceTo(xy[0], xy[1]);
    }

    public final static void tryPlayCommand(int levelIndex, int row) {
        // Only levels 1 to 11 map to an objective index, as (levelIndex - 1) * 5 + row.
        if (levelIndex <= (55 / 5)) {
            // row is expected to be 0 to 4, so levelIndex 2 with row 3 gives objective 8.
            unlockObjective(((levelIndex - 1) * 5) + row, null);
        }
    }

    public final static void unlockObjective(int index, ScriptInterpreter context) {
        // Sets the objective bit, then announces it with its text id looked up in tableData.
        unlockBits[index / 32] |= 1 << (index % 32);

        Packet p = Packet.obtain();
        Packet optional;

        optional = Packet.obtain();

        // tableData holds 3-byte rows of group, text id and objective index; below 50 the text
        // comes straight from row index, and from 50 the extra rows 50 to 52 are searched for a
        // matching index.
        if (index < 50) {
            Packet.appendEntry(4, tableData[(index + 0) * 3 + 1], optional);
        } else {
            for (int i = 50 * 3; i < 159; i+=3) {
                if (tableData[i + 2] == index) {
                    Packet.appendEntry(4, tableData[i + 1], optional);
                }
            }
        }

        Packet.begin();
        Packet.pushArg(optional);
        // optional is released once pushed as an argument; p is released below only if
        // dispatchPacket does not accept it.
        optional.release();

        Sound.playSound(5);

        Packet.appendEntry(1, 0xae, p);

        if (!Game.dispatchPacket(p, 3)) {
            p.release();
        }
    }

    public final static void announceMessage(int message, ScriptInterpreter context) {
        // The message announced is received: it stands in the messages list (menu 53).
        achievementBits[(message >> 3)] |= 1 << (message & 7);
        Packet p = Packet.obtain();

        Packet.begin();
        // commandData holds 4 bytes per message, and the first is the text id.
        Packet.pushTextEntry(0, commandData[(message + 0) * 4]);
        Packet.appendEntry(1, 0xb2, p);

        Game.sendPacket(context, p, 4, 1, true);
        // p is released as soon as sendPacket returns.
        p.release();
    }

    public final static void openMessage(int message, ScriptInterpreter context) {
        // Marks the message as received and flags the change before opening menu 54 on it.
        achievementBits[(message >> 3)] |= 1 << (message & 7);
        dirtyFlag = true;

        // The selected item is a byte, so message numbers above 127 wrap negative here.
        MenuScreen.selectedItem = ((byte) message);
        // Opened from play, the message is the root menu, as the pause menu is: a stack left
        // from the title would send its close key there.
        MenuScreen.clearStack();
        MenuScreen.setMenu(54);
    }

    public final static byte[] buildTable() {
        // For groups 1 to 10, writes the pair (unlocked, total) at bytes 2(i - 1) and 2(i - 1) +
        // 1, counting five base rows and the group's extra rows. Returns the shared outputBuffer,
        // which getTableRow also overwrites.
        int i, j;
        int count = 0;
        int top = 0;
        int pid;

        for (i = 1; i < 11; i++) {
            count = 0;
            top = 0;

            for (j = 0; j < 5; j++) {
                pid = tableData[(i - 1) * 3 * 5 + j * 3 + 2];

                if ((unlockBits[pid / 32] & (1 << (pid % 32))) != 0) {
                    top++;
                }

                count++;
            }

            boolean adjacent = false;

            // Extra rows for one group must sit next to each other: the scan stops at the first
            // non-matching row after a match. Example: 2 of 5 base rows unlocked plus one unlocked
            // extra row store 3 and 6.
            for (j = 50 * 3; j < 159; j+=3) {
                if (tableData[j] == i) {
                    pid = tableData[j + 2];

                    if ((unlockBits[pid / 32] & (1 << (pid % 32))) != 0) {
                        top++;
                    }

                    count++;

                    adjacent = true;
                } else if (adjacent) break;
            }

            outputBuffer[((i - 1) << 1) + 0] = (byte) top;
            outputBuffer[((i - 1) << 1) + 1] = (byte) count;
        }

        return outputBuffer;
    }

    public final static boolean isUnlocked(int slot) {
        // Checks only the third base row (j = 2) of group slot, counted from 0.
        int pid = tableData[slot * 3 * 5 + 2 * 3 + 2];

        if ((unlockBits[pid / 32] & (1 << (pid % 32))) != 0) {
            return true;
        }

        return false;
    }

    /**
     * Fills outputBuffer with (text id, unlocked) pairs for the group, with unused entries set to
     * -1; cut leaves out locked entries.
     */
    public final static byte[] getTableRow(int group, boolean cut) {
        // Entries past the last pair stay -1 from this fill, which marks the end of the list.
        int k;

        for (k = 0; k < bufferSize; k++) {
            outputBuffer[k] = -1;
        }

        boolean adjacent = false;

        int pid;
        int p2;

        int offset = 0;

        for (int b = 0; b < 5; b++) {
            // Base rows of group g start at (g - 1) * 15, three bytes each, with the objective
            // index in the third byte.
            p2 = (0 * 3 * 5) + (group - 1) * 3 * 5 + b * 3;
            pid = tableData[p2 + 2];

            p2 = (unlockBits[pid / 32] & (1 << (pid % 32))) != 0 ? 1 : 0;

            if (!cut || p2 != 0) {
                outputBuffer[offset + 0] = tableData[(group - 1) * 3 * 5 + b * 3 + 1];
                outputBuffer[offset + 1] = (p2 != 0 ? (byte)1 : 0);

                offset += 2;
            }
        }

        // The extra rows follow the same run rule as buildTable; with cut, locked rows neither
        // start the run nor end it.
        for (int b = 50 * 3; b < 159; b+=3) {
            if (tableData[b] == group) {
                pid = tableData[b + 2];

                p2 = (unlockBits[pid / 32] & (1 << (pid % 32))) != 0 ? 1 : 0;

                if (!cut || p2 != 0) {
                    outputBuffer[offset + 0] = tableData[b + 1];
                    outputBuffer[offset + 1] = (p2 != 0 ? (byte)1 : 0);

                    offset += 2;

                    adjacent = true;
                }
            } else if (adjacent) break;
        }

        return outputBuffer;
    }

    public final static void writeStatName(int idx, Packet packet) {
        // idx 0 to 16 map to text id 190 + idx; any other idx appends text id 0.
        int stringId = 0;

        switch (idx) {
            case (0):
                stringId = 190;
                break;
            case (1):
                stringId = 191;
                break;
            case (2):
                stringId = 192;
                break;
            case (3):
                stringId = 193;
                break;
            case (4):
                stringId = 194;
                break;
            case (5):
                stringId = 195;
                break;
            case (6):
                stringId = 196;
                break;
            case (7):
                stringId = 197;
                break;
            case (8):
                stringId = 198;
                break;
            case (9):
                stringId = 199;
                break;
            case (10):
                stringId = 200;
                break;
            case (11):
                stringId = 201;
                break;
            case (12):
                stringId = 202;
                break;
            case (13):
                stringId = 203;
                break;
            case (14):
                stringId = 204;
                break;
            case (15):
                stringId = 205;
                break;
            case (16):
                stringId = 206;
                break;
        }

        Packet.appendEntry(1, stringId, packet);
    }

    public final static boolean hasActionPending() {
        // True while effect 1 has duration; useItem refuses item 9 on the same condition.
        if (actionData[1] != 0) return true;

        return false;
    }

    /** Number of level groups that buildTable covers. */
    public static final int levelCount = 10;

    /** Totals over all games, kept in the settings record rather than in a save. */
    public static int totalTime;
    public static int totalKills;
    public static int totalShots;
    public static int totalHits;
    public static int totalItems;
    public static int totalSecrets;
}
