/**
 * Runs one combat exchange as a timed state machine: the player against a unit, a unit against the
 * player, or one unit against another. startBattle records the two sides, reads the action's
 * nine-byte row from unitStats, starts any charge or arrow tween and sets game state 5. update()
 * is then called once per tick and picks runAttackTick when attacker is null, or
 * runEnemyAttackTick otherwise. Each tick function steps phase from 0 (resolve and launch) to -1
 * (wait) to 1 (finish), moving on once phaseDeadline passes and no missiles or tweens remain.
 * launchMissiles and spawnMissile fill activeMissiles, and updateMissiles retires arrived missiles
 * and, when hitPending is set, applies the result through resolveHit or resolveEnemyHit. All state
 * is static and shared, and init must run before the first exchange.
 */
public final class BattleController {
    public static int mapSlot = 1;
    /**
     * Squared-distance limits for the sixteen range tiers, filled by init: tier t ends at (64 * (t
     * + 1))^2, so tier 0 holds values below 4096 and tier 1 values below 16384. tierOf scans this
     * array.
     */
    public static final int[] thresholds = new int[16];
    /**
     * Per-kind action table read by statFor. It holds nine entries per subtype and three per
     * variant.
     */
    private static short[] kindActions = null;
    /**
     * Six signed bytes per weapon, as drawWeapon reads them: rest x/y, raised x/y and effect x/y
     * offsets in screen pixels.
     */
    private static byte[] spriteData = null;
    /**
     * Six bytes per record. init turns 45 records into the units array.
     */
    private static byte[] unitTable = null;
    /**
     * A null attacker means the player is attacking, and update() uses that test to choose the
     * state machine.
     */
    public static Unit attacker;
    /**
     * A null target means the player is the one being hit. resolveHit runs when this is set, and
     * resolveEnemyHit when it is null.
     */
    public static Unit target;
    /**
     * Random 0 or 1 picked on each launch. launchMissiles maps it to a sideways miss offset of -16
     * or +16 units.
     */
    public static int missSide;
    /**
     * The target's state, cached by startBattle and read when the exchange resolves.
     */
    private static UnitState targetState;
    /**
     * The attacker's state, null when the player attacks. runEnemyAttackTick and its phase-1
     * cleanup read stats and flags from it.
     */
    private static UnitState attackerState;
    /**
     * Cached from the target's kind, never the attacker's, and 0 when the player is the target.
     */
    private static int targetSubtype;
    private static int targetCategory;
    /**
     * Step of the state machine: 0 resolves and launches one step, -1 waits for timers and
     * missiles, and 1 finishes or repeats.
     */
    public static int phase;
    /**
     * Game time after which phase takes the value of nextPhase. 0 means no deadline is pending.
     * drawWeapon writes 1 to force the switch on the next tick.
     */
    public static int phaseDeadline;
    public static int nextPhase;
    /**
     * Fixed pool of eight slots, kept packed from index 0. spawnMissile refuses to add a ninth.
     */
    private static Missile[] activeMissiles = new Missile[8];
    public static int missileCount;
    /**
     * Model id used by spawnMissile and for impact effects. 0 means the missile gets no visible
     * model.
     */
    public static int missileKind;
    /**
     * Set once the target has been resolved or must not be hit again. Phase 1 reads it to choose
     * between resolving combat and repeating the step.
     */
    public static boolean actionDone;
    /**
     * Set when a step's result is ready to apply. updateMissiles then calls resolveHit or
     * resolveEnemyHit and clears it. launchMissiles clears it when a projectile is in flight and
     * sets it when there is none.
     */
    private static boolean hitPending;
    public static ScriptInterpreter overlay = null;
    /**
     * Damage of the current step. totalDamage sums the steps of one phase-0 pass, and
     * exchangeDamage sums over the whole exchange, reset only by startBattle.
     */
    public static int stepDamage;
    public static int totalDamage;
    public static int exchangeDamage;
    /**
     * Sum of bonusDamage over a step. resolveEnemyHit removes it from the player's bonus.
     */
    private static int accumulatedDelta;
    /**
     * 0 for a miss, 1 for a hit, 2 for a critical hit.
     */
    private static int resultFlags;
    /**
     * Timing of the current step: turnStartTick is when it began, phaseDuration its length in ms,
     * and phaseEnd their sum. drawWeapon animates from these values.
     */
    public static int turnStartTick;
    public static int phaseDuration;
    public static int phaseEnd;
    public static int actionId;
    /**
     * Byte 6 of the action row. It selects the missile model in launchMissiles and the impact
     * effect in updateMissiles.
     */
    public static int weaponType;
    /**
     * actionId * 9, the start of the action's row in unitStats. Row bytes: 0 minimum damage, 1
     * maximum damage, 2 minimum tier, 3 maximum tier, 4 ammo slot, 5 ammo cost, 6 weapon type, 7
     * repeat count, 8 step length in tens of ms.
     */
    public static int tableOffset;
    /**
     * Weapon lowering and raising state. setFacing starts a move, and drawWeapon slides the sprite
     * 38 pixels over rotateDuration ms, then copies facingRight into flipped.
     */
    public static boolean rotating = false;
    public static boolean flipped = false;
    public static boolean facingRight;
    private static int rotateStart;
    private static int rotateDuration;
    /**
     * Stays false until holdDeadline passes. After that drawWeapon eases the weapon from its
     * raised pose back to rest.
     */
    public static boolean reachedTarget;
    public static int holdDeadline;
    public static int cooldown;
    /**
     * Camera-dip state for weapon 11's thrown item. drawWeapon reads and advances it from
     * chargeStart.
     */
    public static boolean projectileActive;
    public static boolean chargeDone;
    public static int chargeStart;
    /**
     * Index into GameWorld.bombSlots returned by placeBomb. drawWeapon dereferences it once the
     * dip finishes.
     */
    public static int bombSlot;
    /**
     * Camera height above the floor at the lowest point of the weapon-11 dip. The normal height is
     * 36.
     */
    public static int aimHeight;
    /**
     * Animation byte written into the attacker's object flags: 0x40, 0x50 or 0x90.
     */
    private static int attackAnimation;
    /**
     * Steps left in this exchange, starting from row byte 7. It can be capped by ammo. Its parity
     * picks which hand is mirrored in drawWeapon.
     */
    public static int moveSteps;
    private static boolean criticalHit;
    private static boolean hitLanded;
    public static boolean hadKill;
    /**
     * Damage a shielded player throws back. runEnemyAttackTick hands half of it to the attacker
     * once the deadline passes.
     */
    public static int reflectedDamage = 0;
    public static int savedMoves;
    public static int lastAnimTick;
    /**
     * Milliseconds spent inside drawWeapon, measured from App.elapsedMillis.
     */
    public static int frameTime;
    /**
     * World position passed to startBattle. Shifted right by 6 it gives the cell that action 12
     * splashes around.
     */
    private static int startCellX;
    private static int startCellY;
    public static byte[] unitStats = null;
    public static byte[] resistanceTable = null;
    /**
     * Built by init, one per record in unitTable.
     */
    public static AttackResult[] units = new AttackResult[45];
    /**
     * distanceTo value between the acting unit and the player. distanceTier is its range tier from
     * tierOf.
     */
    public static int attackerDistance;
    public static int distanceTier;
    /**
     * Bit flags for the current step. AttackResult and the code below write them. 0x400 marks out
     * of range, 0x1000 a bomb spawn, bits 1 and 2 a hit and a critical hit, and 0x80 and 0x100
     * pick miss messages.
     */
    public static int actionFlags;
    /**
     * Read right after AttackResult.resolveAgainst as the damage of a hit.
     */
    public static int damageDealt;
    public static int bonusDamage;
    public static int spawnX;
    public static int spawnY;
    /**
     * 1 after startBattle sets up a player melee action (ids 0 to 2), 2 once its first step runs,
     * and 0 after the exchange ends.
     */
    public static int actionStage = 0;
    /**
     * Set when the opening melee resolve gave no hit and the target was free. It stops repeat
     * steps and some animation writes.
     */
    public static boolean interrupted = false;
    /**
     * Read from the App-OneShotKill application property by init.
     */
    public static boolean oneShotKill = false;
    /**
     * Per-variant bit masks of the weapons that can affect a category-10 object. checkHit and
     * damageCellExtended test them.
     */
    private static int[] flagTable = null;

    // Reads a 4-bit entry from the table and scales it to 32-unit steps.
    public static final short resistance(int slot, int col, int row) {
        // Each byte packs two 4-bit entries: slot / 2 picks the byte within a 9-byte row, and slot
        // & 1 picks the low or high nibble. The row is col * 3 + row. The nibble n becomes (n + 1)
        // << 5 because + binds tighter than <<, so results run from 32 to 512. A nibble of 7 gives
        // 256, which damageCellExtended treats as full damage.
        return (short)(((resistanceTable[(col * 3 + row) * 9 + (slot / 2)] >> ((slot & 1) * 4)) & 0xf) + 1 << 5);
    }

    /**
     * Binds the shared data tables, builds units and thresholds, and reads the one-shot property.
     * It must run before startBattle or any lookup, and it always returns true.
     */
    public static final boolean init() {
        flagTable = App.weaponMaskData;
        kindActions = App.kindStatData;
        spriteData = App.spriteData;
        unitTable = App.enemyData;
        unitStats = App.animData;
        resistanceTable = App.resistanceData;
        int offset = 0;
        int index = 0;
        while (index < 45) {
            // offset steps 6 bytes per record. The first byte is read unsigned and multiplied by
            // 5, and the other five are passed as signed bytes.
            units[index] = new AttackResult(5 * (unitTable[offset + 0] & 0xff), unitTable[offset + 1], unitTable[offset + 2], unitTable[offset + 3], unitTable[offset + 4], unitTable[offset + 5]);
            index++;
            offset += 6;
        }
        int tier = 0;
        while (tier < 16) {
            // For tier 2 this gives 192 * 192 = 36864.
            thresholds[tier] = (64 * (tier + 1)) * (64 * (tier + 1));
            tier++;
        }
        criticalHit = false;
        hitLanded = false;
        projectileActive = false;
        // An empty or absent property leaves oneShotKill false. Any other value goes to
        // Integer.parseInt, which throws on text that is not a decimal integer.
        String property = App.instance.getAppProperty("App-OneShotKill");
        if (property == null || property.length() == 0) {
            oneShotKill = false;
        } else {
            oneShotKill = Integer.parseInt(property) != 0;
        }
        return true;
    }

    /**
     * Sets up one exchange. A null attackingUnit means the player attacks targetUnit, and a null
     * targetUnit means attackingUnit attacks the player. update() dispatches on attacker being
     * null, so the roles set here decide which state machine runs.
     */
    public static final void startBattle(Unit attackingUnit, Unit targetUnit, int posX, int posY, boolean isCounter) {
        startCellX = posX;
        startCellY = posY;
        attacker = attackingUnit;
        target = targetUnit;
        exchangeDamage = 0;
        // Player counters are recalculated whenever the player is one of the two sides.
        if (attackingUnit == null || targetUnit == null) {
            GameState.recalcCounters();
        }
        if (attackingUnit != null) {
            // Bit 0x200000 marks both participants for the length of the exchange.
            attackingUnit.flags |= 0x200000;
        }
        if (targetUnit != null) {
            targetUnit.flags |= 0x200000;
        }
        // The waiting flag is set when the player is the target, and when the player attacks a
        // category-2 unit.
        if (targetUnit == null || (attackingUnit == null && targetUnit.kind.category == 2)) {
            GameState.lastSeenTick = GameState.elapsedTicks;
            GameState.waiting = true;
        }
        // Reads category into targetCategory and subtype into targetSubtype, both from targetUnit.
        // Every later branch on these two fields tests the target's kind, not the attacker's.
        if (targetUnit != null) {
            targetCategory = targetUnit.kind.category;
            targetSubtype = targetUnit.kind.subtype;
            targetState = targetUnit.state;
        } else {
            targetSubtype = 0;
            targetCategory = 0;
            targetState = null;
        }
        if (attacker == null) {
            // With the player attacking, the action is the player's selected weapon.
            actionId = GameState.slotCounts.target;
            // Only the melee actions 0, 1 and 2 (mask 7) take this opening resolve and set
            // actionStage.
            if ((1L << actionId & 7L) != 0L) {
                if (target != null && target.state != null) {
                    actionFlags = 0;
                    // When the resolve gives none of the hit bits 0x1007 and the target is free,
                    // the exchange is marked interrupted. Otherwise the target's animation byte is
                    // set to 0x80 and alerts are paused, except for subtypes 9, 10 and 14.
                    if ((AttackResult.resolve(GameState.slotCounts, target.state.stats, false, target.distanceTo(Game.playerX, Game.playerY), isCounter) & 0x1007) == 0 && target.isFree()) {
                        interrupted = true;
                    } else {
                        if (target.kind.subtype != 10 && target.kind.subtype != 14 && target.kind.subtype != 9) {
                            int offset = target.getIndex();
                            // & -65281 clears bits 8 to 15 (mask 0xff00), the animation byte,
                            // before the new value is ORed in.
                            MapRenderer.objectFlags[offset] = (MapRenderer.objectFlags[offset] & -65281) | 32768;
                            MapRenderer.alertsDisabled = true;
                        }
                        interrupted = false;
                    }
                }
                actionStage = 1;
            }
            attackerState = null;
        } else {
            attackerState = attacker.state;
            // A unit's action comes from its own selected stat.
            actionId = attackerState.stats.target;
            // attackAnimation becomes the animation byte written during the attack: 0x90 for the
            // charge actions, 0x50 for the kind's own stat or actions 41/42, and 0x40 otherwise.
            // runEnemyAttackTick treats groups 0x40 and 0x50 with frame 0 as waiting to advance.
            if (actionId == 28 || actionId == 43 || actionId == 44) {
                attackAnimation = 144;
            } else if (actionId == statFor(attacker.kind, 1) || actionId == 42 || actionId == 41) {
                attackAnimation = 80;
                if (attacker.kind.subtype == 2 && attacker.timer == 0) {
                    attacker.state.flags |= 256;
                }
            } else {
                attackAnimation = 64;
            }
        }
        tableOffset = actionId * 9;
        // Player melee that was not interrupted waits 300 ms (phase -1, then phase 0). Everything
        // else starts at phase 0 on the first tick.
        if (actionStage <= 0 || interrupted) {
            phase = 0;
            phaseDeadline = 0;
        } else {
            phase = -1;
            nextPhase = 0;
            phaseDeadline = App.elapsedTime + 300;
        }
        missSide = 0;
        // moveSteps and weaponType come from bytes 7 and 6 of the action row.
        moveSteps = unitStats[tableOffset + 7];
        weaponType = unitStats[tableOffset + 6];
        if (attacker != null) {
            attackerDistance = attacker.distanceTo(Game.playerX, Game.playerY);
            distanceTier = tierOf(attackerDistance);
        } else {
            // When attacker is null, target must be non-null here. A call with both null would
            // fail on this line.
            attackerDistance = target.distanceTo(Game.playerX, Game.playerY);
            distanceTier = tierOf(attackerDistance);
        }
        short[] objects = MapRenderer.objectData;
        // Action 36 sends the attacker to the cell next to the player in an arcing tween. The unit
        // is re-bucketed at that cell at once, while the tween animates.
        if (actionId == 36) {
            int attackerOffset = attacker.getIndex();
            short srcX = objects[MapRenderer.objectX + attackerOffset];
            short srcY = objects[MapRenderer.objectY + attackerOffset];
            Effect arrow = GameWorld.allocTween(null, attackerOffset, true);
            arrow.startTime = App.elapsedTime;
            // The flight takes 500 ms per range tier. A distanceTo value of 10000 falls in tier 1
            // (4096 to 16383), giving 500 ms.
            arrow.duration = tierOf(attacker.distanceTo(Game.playerX, Game.playerY)) * 500;
            arrow.flags |= 28;
            arrow.startScale = objects[MapRenderer.objectScale + attackerOffset];
            arrow.endScale = arrow.startScale;
            arrow.startX = objects[MapRenderer.objectX + attackerOffset];
            arrow.startY = objects[MapRenderer.objectY + attackerOffset];
            arrow.startZ = objects[MapRenderer.objectZ + attackerOffset];
            arrow.endX = Game.playerX;
            arrow.endY = Game.playerY;
            arrow.endZ = MapRenderer.heightAt(arrow.endX, arrow.endY) + 32;
            arrow.arc = 64;
            // Animation byte 0x50 for the attack pose.
            MapRenderer.objectFlags[attackerOffset] = (MapRenderer.objectFlags[attackerOffset] & -65281) | 20480;
            attacker.state.nextActionTime = App.elapsedTime + 130;
            int dx = srcX - Game.playerX;
            int dy = srcY - Game.playerY;
            // Reduced to -1, 0 or +1, the sign of each offset from the player to the attacker.
            if (dx != 0) {
                dx /= Math.abs(dx);
            }
            if (dy != 0) {
                dy /= Math.abs(dy);
            }
            // One cell (64 units) from the player, on the attacker's side. With the attacker at
            // (300, 128) and the player at (128, 128), the signs are (1, 0) and the near point is
            // (192, 128), cell (3, 2).
            int nearX = Game.playerX + (dx * 64);
            int nearY = Game.playerY + (dy * 64);
            GameWorld.removeFromBucket(attacker);
            GameWorld.addToBucket(attacker, nearX >> 6, nearY >> 6);
            // Clears bit 1 of the attacker's moveFlags.
            attacker.state.moveFlags &= -3;
            // The exchange waits in phase -1 until the arrow's flight time has passed.
            phase = -1;
            nextPhase = 0;
            phaseDeadline = App.elapsedTime + arrow.duration;
        } else if (actionId == 28 || actionId == 43 || actionId == 39 || actionId == 44) {
            int attackerOffset = attacker.getIndex();
            int dx = objects[MapRenderer.objectX + attackerOffset] - Game.playerX;
            int dy = objects[MapRenderer.objectY + attackerOffset] - Game.playerY;
            int stepX = dx;
            int stepY = dy;
            if (stepX != 0) {
                stepX /= Math.abs(stepX);
            }
            if (stepY != 0) {
                stepY /= Math.abs(stepY);
            }
            // The sum of the absolute offsets in cells, so opposite diagonals (dx = 128, dy = -128)
            // travel 4, as dx = dy = 128 do.
            int travel = Math.abs(dx) + Math.abs(dy) >> 6;
            // touch is the centre of the cell next to the player on the attacker's side. The tween
            // ends 28 units back toward the player, so 36 units from the player.
            int touchX = Game.playerX + (stepX * 64);
            int touchY = Game.playerY + (stepY * 64);
            Effect charge = GameWorld.allocTween(null, attackerOffset, true);
            charge.startTime = App.elapsedTime;
            // With travel 4 the charge lasts 800 ms, and phaseDeadline below matches it.
            charge.duration = travel * 200;
            charge.flags |= 16;
            charge.startScale = MapRenderer.objectData[MapRenderer.objectScale + attackerOffset];
            charge.endScale = charge.startScale;
            charge.startX = objects[MapRenderer.objectX + attackerOffset];
            charge.startY = objects[MapRenderer.objectY + attackerOffset];
            charge.startZ = objects[MapRenderer.objectZ + attackerOffset];
            charge.endX = touchX - (stepX * 28);
            charge.endY = touchY - (stepY * 28);
            charge.endZ = MapRenderer.heightAt(charge.endX, charge.endY) + 32;
            // Action 44, or an attacker of subtype 10, makes the charge arc, with a height of 6
            // per tier: tier 2 gives an arc of 12.
            if (actionId == 44 || attackingUnit.kind.subtype == 10) {
                charge.flags |= 4;
                charge.arc = distanceTier * 6;
            }
            MapRenderer.objectFlags[attackerOffset] = (MapRenderer.objectFlags[attackerOffset] & -65281) | (attackAnimation << 8);
            // Integer.MAX_VALUE stops the unit acting on its own until runEnemyAttackTick writes a
            // new nextActionTime.
            attacker.state.nextActionTime = Integer.MAX_VALUE;
            GameWorld.removeFromBucket(attacker);
            GameWorld.addToBucket(attacker, touchX >> 6, touchY >> 6);
            phase = -1;
            nextPhase = 0;
            phaseDeadline = App.elapsedTime + charge.duration;
        }
        // Game state 5 is the battle state. drawWeapon tests it when deciding to show the raised
        // weapon.
        Game.setState(5);
    }

    /**
     * For action 13 (bit 8192) it sets status bits 0x1808 and clears 0x182 (the mask -387).
     * Targets of subtype 6, and of subtype 4 with variant > 0, keep their flags unchanged.
     */
    private static final void applyStatusFlags() {
        boolean isBuilding;
        UnitState state = target.state;
        short flags = state.statusFlags;
        if (targetSubtype == 6 || (targetSubtype == 4 && target.kind.variant > 0)) {
            isBuilding = true;
        } else {
            isBuilding = false;
        }
        long bit = 1L << actionId;
        if (!isBuilding && (bit & 8192) != 0) {
            flags = (short) ((flags | 0x1808) & -387);
        }
        state.statusFlags = flags;
    }

    // Player attack: one step of the attack state machine.
    private static final int runAttackTick() {
        short ammoLeft = 0;
        boolean usesAmmo = false;
        // The deadline switch waits for both missileCount and the tween count to reach zero, so a
        // step cannot end while a projectile or move is still playing. The method returns 1 while
        // the exchange goes on and 0 when it ends.
        if (phaseDeadline != 0 && App.elapsedTime > phaseDeadline && missileCount == 0 && GameWorld.activeTweens == 0) {
            phase = nextPhase;
            phaseDeadline = 0;
            nextPhase = -1;
        }
        // Phase 0 resolves one step: it resets the per-step results, rolls or resolves damage,
        // launches the projectile, spends ammo and sets the wait for phase 1.
        if (phase == 0) {
            hadKill = false;
            totalDamage = 0;
            accumulatedDelta = 0;
            resultFlags = 0;
            criticalHit = false;
            hitLanded = false;
            actionFlags = 0;
            stepDamage = 0;
            actionDone = false;
            cooldown = 0;
            // Counter 6 counts the player's attack steps, except those of action 11.
            if (actionId != 11) {
                GameState.counters[6]++;
            }
            if (actionStage == 1) {
                actionStage = 2;
            }
            if (actionId == 3) {
                cooldown = 200;
            }
            // Actions 4 to 10 (mask 0x7f0) are the only ones that do not get flag 64.
            if ((1L << actionId & 0x7f0L) == 0L) {
                actionFlags |= 64;
            }
            if (unitStats[tableOffset + 4] != 0) {
                usesAmmo = true;
                // When the action uses an ammo slot, ammoLeft is the current count in that slot.
                // Messages 62 and 63 report a low count (2, or 3..4), and the count later caps
                // moveSteps.
                ammoLeft = GameState.ammoCounts[unitStats[tableOffset + 4]];
            }
            // Ammo warnings skip category-2 targets and action 16. With ammoLeft 2, message 62 is
            // shown. With 3 or 4, message 63 shows ammoLeft - 1, so 4 shows 3.
            if (usesAmmo && targetCategory != 2 && actionId != 16) {
                if (ammoLeft == 2) {
                    HudOverlay.pushText((short) 62);
                } else if (ammoLeft < 5 && ammoLeft > 1) {
                    Packet.begin();
                    Packet.pushNumber(ammoLeft - 1);
                    HudOverlay.pushText((short) 63);
                }
            }
            // Category-2 targets are resolved by AttackResult, which sets actionFlags and
            // damageDealt. Actions 0 and 1 against subtype 4 add 8192, and actions outside 0 to 3
            // and 15 (mask 0x800f) add 32.
            if (targetCategory == 2) {
                if ((actionId == 0 || actionId == 1) && targetSubtype == 4) {
                    actionFlags |= 8192;
                }
                if ((1L << actionId & 0x800fL) == 0L) {
                    actionFlags |= 32;
                }
                AttackResult.resolveAgainst(GameState.slotCounts, target, false, attackerDistance, targetSubtype);
                // 4103 is 0x1007: any of bits 0, 1, 2 or 12 counts as a hit. Bit 0x4000000 on the
                // target stays set until phase 1 clears it.
                if ((actionFlags & 4103) != 0) {
                    target.flags |= 67108864;
                    if ((actionFlags & 4096) != 0) {
                        // Bit 0x1000 drops a bomb entity 25 units above the target's position.
                        int slot = GameWorld.findFreeBombSlot();
                        int targetOffset = target.getIndex();
                        GameWorld.spawnBombEntity(MapRenderer.objectData[MapRenderer.objectX + targetOffset], MapRenderer.objectData[MapRenderer.objectY + targetOffset], MapRenderer.objectData[MapRenderer.objectZ + targetOffset] + 25, 1048576, slot, target.findSlot());
                        Sound.playSound(13);
                    }
                    if ((actionFlags & 2) != 0) {
                        criticalHit = true;
                        resultFlags = 2;
                    } else if ((actionFlags & 1) != 0) {
                        resultFlags = 1;
                    }
                    hitLanded = true;
                    stepDamage = damageDealt;
                    // hitLanded is always true at this point, so only positive damage is checked.
                    // Counter 2 keeps the running total and counter 1 the largest single step.
                    if (stepDamage > 0 && hitLanded) {
                        GameState.counters[2] += stepDamage;
                        if (stepDamage > GameState.counters[1]) {
                            GameState.counters[1] = stepDamage;
                        }
                    }
                    // A subtype-14 target hit by action 14 drops its order and switches to mode 6
                    // with a fresh turn count.
                    if (targetSubtype == 14 && actionId == 14) {
                        target.state.clearOrder();
                        target.state.mode = 6;
                        target.state.turnCount = 0;
                        target.state.target = 1;
                    }
                }
            } else if (actionId == 11 && targetCategory == 10 && (targetSubtype == 2 || targetSubtype == 8)) {
                actionFlags |= 0x1000;
                int slot = GameWorld.findFreeBombSlot();
                int targetOffset = target.getIndex();
                GameWorld.spawnBombEntity(MapRenderer.objectData[MapRenderer.objectX + targetOffset], MapRenderer.objectData[MapRenderer.objectY + targetOffset], MapRenderer.objectData[MapRenderer.objectZ + targetOffset] + 25, 1048576, slot, target.findSlot());
                Sound.playSound(13);
            } else {
                // Other targets use checkHit for the result and a rolled damage value. The roll
                // adds nextRandom() % (max - min) to the minimum, so min 3 and max 8 add the
                // remainder modulo 5.
                resultFlags = checkHit(target);
                int amount = unitStats[tableOffset + 0];
                byte maxAmount = unitStats[tableOffset + 1];
                if (amount != maxAmount) {
                    amount += App.nextRandom() % (maxAmount - amount);
                }
                // Config mode 4 removes a quarter of the roll: 8 becomes 6.
                if (GameWorld.configMode == 4) {
                    amount -= amount >> 2;
                }
                stepDamage = amount;
            }
            int cue = -1;
            // A weapon type of 0 plays cue 12. Actions 13, 14 and 15 have their own cues, and
            // actions 0 to 3 and 15 use cue 13.
            if (unitStats[tableOffset + 6] == 0) {
                cue = 12;
            } else if (actionId == 13) {
                cue = 11;
            } else if (actionId == 14) {
                cue = 16;
            } else if (actionId == 15) {
                cue = 15;
            } else if ((1 << actionId & 0x800fL) != 0L) {
                cue = 13;
            }
            if (cue != -1) {
                Sound.playSound(cue);
            }
            totalDamage += stepDamage;
            accumulatedDelta += bonusDamage;
            // Byte 8 is in tens of ms, or in fives while actionData[2] is positive. A byte of 30
            // gives 300 ms, or 150 ms.
            phaseDuration = unitStats[tableOffset + 8];
            if (GameState.actionData[2] > 0) {
                phaseDuration *= 5;
            } else {
                phaseDuration *= 10;
            }
            turnStartTick = App.elapsedTime;
            phaseEnd = turnStartTick + phaseDuration;
            reachedTarget = false;
            // The weapon stays fully raised for cooldown ms before easing back. Only action 3 sets
            // this, to 200.
            holdDeadline = turnStartTick + cooldown;
            // The number of steps is capped by the ammo the slot holds.
            if (usesAmmo && ammoLeft < moveSteps) {
                moveSteps = ammoLeft;
            }
            launchMissiles();
            // Actions 0 to 3, 10, 11 and 14 (mask 0x4c0f) skip the camera glide, except action 10
            // on a single step. The glide moves the camera back by spread times the facing step in
            // cells: 2, or 6 for actions 8 and 12.
            if ((1L << actionId & 0x4c0fL) == 0L || actionId == 10 && moveSteps == 1) {
                int spread = 2;
                if (actionId == 12 || actionId == 8) {
                    spread = 6;
                }
                MapRenderer.startGlide(phaseDuration, Game.playerX - spread * (Game.facingX >> 6), Game.playerY - spread * (Game.facingY >> 6), Game.playerZ);
            }
            int targetOffset = target.getIndex();
            // A zero-damage step against a category-2 unit picks a miss message. Bit 0x80 can
            // freeze subtype 7 and 8 targets in animation 0x90 for 500 ms, or 750 ms for actions
            // 12 and 13. Weapons 9 and 10 (mask 0x600) and mode-4 targets are never frozen.
            if (totalDamage == 0) {
                if (actionId != 11 && targetCategory == 2) {
                    int stagger = (actionFlags & 0x80) != 0 ? 1 : 0;
                    if ((1L << GameState.slotCounts.target & 0x600L) != 0L || target.state.mode == 4) {
                        stagger = 0;
                    }
                    if (stagger != 0 && (targetSubtype == 8 || targetSubtype == 7)) {
                        MapRenderer.objectFlags[targetOffset] = MapRenderer.objectFlags[targetOffset] & ~0xff00 | 0x9000;
                        int heavy = actionId != 13 && actionId != 12 ? 0 : 1;
                        target.state.nextActionTime = App.elapsedTime + (heavy != 0 ? 750 : 500);
                    }
                    if (actionId == 14 && target.state.mode == 6) {
                        HudOverlay.pushTextWithFlags((short) 60, 1);
                    } else if ((actionFlags & 0x100) != 0) {
                        HudOverlay.pushTextWithFlags((short) 59, 1);
                    } else if ((actionFlags & 0x400) != 0) {
                        HudOverlay.pushText((short) 64);
                    } else if ((actionFlags & 1) == 0) {
                        if (stagger != 0 && 0 == (target.state.statusFlags & 2)) {
                            Packet.begin();
                            Packet message = Packet.obtain();
                            Packet.appendText(target.spriteIndex, message);
                            Packet.pushArg(message);
                            if (target.kind.subtype == 8) {
                                HudOverlay.pushText((short) 66);
                            } else {
                                HudOverlay.pushText((short) 65);
                            }
                            message.release();
                        } else {
                            HudOverlay.pushText((short) 68);
                        }
                    }
                }
            } else if (targetCategory == 2) {
                exchangeDamage += totalDamage;
            } else if (targetCategory == 10 && (targetSubtype == 2 || targetSubtype == 8)) {
                actionDone = false;
            } else if (targetCategory == 10 && targetSubtype == 7 && ((1L << actionId & 7L) != 0L || target.timer < 2)) {
                actionDone = false;
                if ((1L << actionId & 7L) != 0L && !interrupted) {
                    MapRenderer.objectFlags[targetOffset] ^= 0x20000;
                    MapRenderer.objectFlags[targetOffset] = MapRenderer.objectFlags[targetOffset] & ~0xff00 | 0x100;
                } else if ((1L << GameState.slotCounts.target & 0x7f0L) == 0L && GameState.slotCounts.target != 11) {
                    actionDone = true;
                }
            } else if (resultFlags != 0) {
                actionDone = true;
            }
            // Action 11 without a bomb flag either drops a bomb at once or starts the throw. The
            // bomb drops at once when the target is in tier 0 and its category is in mask 0x3425
            // (categories 0, 2, 5, 10, 12, 13). Category 0 uses the world hit point and the others
            // the target's position.
            if (actionId == 11 && (actionFlags & 0x1000) == 0) {
                int distance = target.distanceTo(Game.playerX, Game.playerY);
                if (tierOf(distance) < 1 && (1 << targetCategory & 0x3425) != 0) {
                    if (targetCategory == 0) {
                        bombSlot = GameWorld.placeBomb(GameWorld.hitX, GameWorld.hitY, false);
                    } else {
                        int[] position;
                        bombSlot = GameWorld.placeBomb((position = target.getPosition())[0], position[1], false);
                    }
                    Sound.playSound(13);
                } else {
                    // A throw starts drawWeapon's camera dip. phaseEnd becomes Integer.MAX_VALUE,
                    // so the step ends only when drawWeapon sets phaseDeadline to 1.
                    projectileActive = true;
                    chargeDone = false;
                    chargeStart = App.elapsedTime;
                    int aimX = Game.playerX + Game.facingX;
                    int aimY = Game.playerY + Game.facingY;
                    bombSlot = GameWorld.placeBomb(aimX, aimY, true);
                    phaseEnd = Integer.MAX_VALUE;
                    // aimHeight starts at 24. Uphill ground adds the rise, capped at 12, so it
                    // reaches at most 36. Downhill ground adds up to 4: a rise of -8 adds 2.
                    aimHeight = 24;
                    int rise;
                    if ((rise = MapRenderer.heightAt(aimX, aimY) - MapRenderer.heightAt(Game.playerX, Game.playerY)) > 0) {
                        aimHeight += Math.min(rise, 12);
                    } else {
                        aimHeight -= Math.max(-16, rise) / 4;
                    }
                }
            }
            phase = -1;
            HudOverlay.dirtyFlags |= 4;
            // Byte 5 of ammo is taken from the slot in byte 4, and the count is clamped at 0.
            byte cost = unitStats[tableOffset + 5];
            byte ammoSlot = unitStats[tableOffset + 4];
            GameState.ammoCounts[ammoSlot] -= cost;
            GameState.ammoCounts[ammoSlot] = (short) Math.max(GameState.ammoCounts[ammoSlot], 0);
            // The step waits for phaseEnd, then enters phase 1.
            nextPhase = 1;
            phaseDeadline = phaseEnd;
            // When launchMissiles fired nothing, hitPending is already set, so this call applies
            // the result at once.
            updateMissiles();
            Game.refresh();
            // Counter 7 counts steps that did no damage or missed.
            if (totalDamage == 0 || resultFlags == 0) {
                GameState.counters[7]++;
            }
        } else {
            // Phase 1 clears the step's markers and then either loops back to phase 0 for another
            // step or ends the exchange.
            if (phase == 1) {
                projectileActive = false;
                chargeDone = false;
                Game.refresh();
                if (targetCategory == 2) {
                    target.flags &= 0xfbffffff;
                }
                if (targetCategory == 10) {
                    int targetOffset = target.getIndex();
                    if (targetSubtype == 11) {
                        MapRenderer.objectFlags[targetOffset] &= ~0x8ff00;
                    } else if (targetSubtype == 7 && moveSteps == 1) {
                        MapRenderer.objectFlags[targetOffset] &= ~0xff00;
                    }
                }
                if (targetCategory == 9 && targetSubtype == 15) {
                    int targetOffset = target.getIndex();
                    GameWorld.runScript(MapRenderer.objectData[MapRenderer.objectX + targetOffset] >> 6, MapRenderer.objectData[MapRenderer.objectY + targetOffset] >> 6, 0xff4 | Game.encodeWeapon(actionId), true);
                }
                // Another step runs only when the target still stands, steps remain after the
                // decrement, and the target's category is not 0, 5 or 12 (mask 0x1021). The
                // exchange must also not be interrupted, and a category-10 target must be of
                // subtype 7 or 11.
                if (!actionDone && (targetCategory != 2 || targetState.stats.get(0) > 0)) {
                    if (--moveSteps > 0 && (1 << targetCategory & 0x1021) == 0 && !interrupted && (targetCategory != 10 || targetSubtype == 7 || targetSubtype == 11)) {
                        phase = 0;
                        phaseDuration = 0;
                        phaseEnd = 0;
                        phaseDeadline = 0;
                        return 1;
                    }
                } else {
                    target.resolveCombat(true, GameState.getPlayer());
                    actionDone = true;
                }
                int targetOffset;
                // A player melee exchange that ends without resolution resets the target's
                // animation byte.
                if (actionStage > 0 && !actionDone && !interrupted && (targetOffset = target.getIndex()) != -1 && target.state != null) {
                    MapRenderer.objectFlags[targetOffset] = MapRenderer.objectFlags[targetOffset] & ~0xff00;
                }
                MapRenderer.alertsDisabled = false;
                actionStage = 0;
                interrupted = false;
                // After damage to a category-2 unit with bit 0x20000, a summary entry is posted,
                // with the critical-hit line first when one landed.
                if (targetCategory == 2 && exchangeDamage != 0 && (target.flags & 0x20000) != 0) {
                    Packet message = HudOverlay.acquireDefaultEntry();
                    Packet.begin();
                    if (criticalHit) {
                        Packet.appendEntry(1, 72, message);
                    }
                    Packet.pushNumber(exchangeDamage);
                    Packet.appendEntry(1, 73, message);
                    HudOverlay.commitEntry();
                }
                // Action 16 clears flag 0x10000 and selects the first tab whose bit (0, 1 or 2) is
                // still set.
                if (actionId == 16) {
                    GameState.flagBits &= ~0x10000L;
                    if ((GameState.flagBits & 1L) != 0L) {
                        GameState.selectTab(0);
                    } else if ((GameState.flagBits & 2L) != 0L) {
                        GameState.selectTab(1);
                    } else if ((GameState.flagBits & 4L) != 0L) {
                        GameState.selectTab(2);
                    }
                }
                // With weapon 11's ammo slot empty, the weapon is lowered.
                if (actionId == 11 && GameState.ammoCounts[7] == 0) {
                    setFacing(true);
                }
                return 0;
            }
            // While waiting, the map is redrawn and any flying missiles are checked for arrival.
            if (phase == -1) {
                MapRenderer.needsRedraw = true;
                if (missileCount != 0) {
                    updateMissiles();
                }
            }
        }
        return 1;
    }

    // Enemy attack: one step of the attack state machine.
    private static final int runEnemyAttackTick() {
        // The attacker's animation byte drives timing. A group of 0x40 or 0x50 at frame 0 means
        // the wind-up has not played yet.
        int attackerOffset = attacker.getIndex();
        int packed;
        int animation;
        int animGroup = (animation = ((packed = MapRenderer.objectFlags[attackerOffset]) & 0xff00) >> 8) & 0xf0;
        int animFrame = animation & 0xf;
        // While the wind-up is pending, the phase deadline is ignored. Once nextActionTime passes,
        // the frame advances (0x50 becomes 0x51) and both timers move on by the step length.
        if (animGroup != 64 && animGroup != 80 || animFrame != 0) {
            if (phaseDeadline != 0 && App.elapsedTime > phaseDeadline && missileCount == 0 && GameWorld.activeTweens == 0) {
                // When a shielded player reflected damage, the attacker takes half of it (30
                // reflected gives 15). It is either resolved as beaten or held for 250 ms more
                // before the phase advances.
                if (reflectedDamage > 0 && attacker != null && attacker.state != null) {
                    Effects.renderActor(attacker, false);
                    attacker.tryAttack(reflectedDamage / 2, GameState.getPlayer());
                    reflectedDamage = 0;
                    if (attacker.state.stats.get(0) <= 0) {
                        attacker.resolveCombat(true, GameState.getPlayer());
                    } else {
                        attacker.state.nextActionTime = App.elapsedTime + 250;
                        phaseDeadline = App.elapsedTime + 250;
                    }
                } else {
                    phase = nextPhase;
                    phaseDeadline = 0;
                    nextPhase = -1;
                }
            }
        } else if (App.elapsedTime >= attacker.state.nextActionTime) {
            attacker.state.nextActionTime = App.elapsedTime + unitStats[tableOffset + 8] * 10;
            phaseDeadline = App.elapsedTime + unitStats[tableOffset + 8] * 10;
            MapRenderer.objectFlags[attackerOffset] = packed & ~0xff00 | (animGroup | animFrame + 1) << 8;
        }
        // Phase 0 resolves one enemy step. It resets results, plays a sound, resolves damage, sets
        // the attack animation, starts tweens, launches the projectile and sets the next phase.
        if (phase == 0) {
            totalDamage = 0;
            accumulatedDelta = 0;
            resultFlags = 0;
            actionFlags = 0;
            criticalHit = false;
            hitLanded = false;
            actionDone = false;
            reflectedDamage = 0;
            if (unitStats[tableOffset + 6] == 0) {
                Sound.playSound(12);
            } else if (actionId == 30) {
                Sound.playSound(11);
            } else if ((1L << actionId & 0x38d01950800fL) == 0L && actionId != 42 && actionId != 33) {
                if (actionId == 34) {
                    Sound.playSound(7);
                }
            } else {
                Sound.playSound(13);
            }
            // A positive maximum-damage byte marks a damaging action. Against the player the
            // damage comes from AttackResult. Against a unit every step counts as a hit of 1.
            if (unitStats[tableOffset + 1] > 0) {
                if (target == null) {
                    AttackResult.resolveAgainst(attackerState.stats, GameState.getPlayer(), true, GameState.distanceToPlayer(attacker), -1);
                    if ((actionFlags & 0x1007) != 0) {
                        if ((actionFlags & 2) != 0) {
                            criticalHit = true;
                            resultFlags = 2;
                        } else {
                            resultFlags = 1;
                        }
                        hitLanded = true;
                        stepDamage = damageDealt;
                    } else {
                        stepDamage = 0;
                    }
                } else {
                    resultFlags = 1;
                    stepDamage = 1;
                }
                totalDamage += stepDamage;
                accumulatedDelta += bonusDamage;
            } else if (actionId == 42 || actionId == 41) {
                resultFlags = 1;
            }
            // moveSteps counts down here, so nextPhase below becomes 1 once it reaches 0.
            moveSteps--;
            phaseDuration = unitStats[tableOffset + 8] * 10;
            turnStartTick = App.elapsedTime;
            phaseEnd = turnStartTick + phaseDuration;
            // Action 28 keeps the tween's pose. Other actions take attackAnimation and hold the
            // unit for the step length. Actions 30 and 36 (in the first mask but not the second)
            // start at frame 1.
            if (actionId != 28) {
                MapRenderer.objectFlags[attackerOffset] = MapRenderer.objectFlags[attackerOffset] & ~0xff00 | attackAnimation << 8;
                attacker.state.nextActionTime = App.elapsedTime + phaseDuration;
                if ((1L << actionId & 0x181050000000L) != 0L && (1L << actionId & 0x180010000000L) == 0L) {
                    MapRenderer.objectFlags[attackerOffset] |= 0x100;
                }
            }
            // A unit target is resolved in phase 1, except a category-10 subtype-2 object.
            if (target != null) {
                if (targetCategory == 10 && targetSubtype == 2) {
                    actionDone = false;
                } else {
                    actionDone = true;
                }
            }
            // Action 36 returns the attacker over 500 ms to the centre of its home tile. The tile
            // index is on a 32-wide grid, so tile 70 gives cell (6, 2) and point (416, 160).
            if (actionId == 36) {
                Unit shooter = attacker;
                short[] objects = MapRenderer.objectData;
                Effect arrow = GameWorld.allocTween(null, attackerOffset, true);
                arrow.startTime = App.elapsedTime;
                arrow.duration = 500;
                arrow.flags |= 0x14;
                arrow.startScale = arrow.endScale = MapRenderer.objectData[MapRenderer.objectScale + attackerOffset];
                arrow.startX = objects[MapRenderer.objectX + attackerOffset];
                arrow.startY = objects[MapRenderer.objectY + attackerOffset];
                arrow.startZ = objects[MapRenderer.objectZ + attackerOffset];
                arrow.endX = (shooter.tileIndex % 32 << 6) + 32;
                arrow.endY = (shooter.tileIndex / 32 << 6) + 32;
                arrow.endZ = MapRenderer.heightAt(arrow.endX, arrow.endY) + 32;
                arrow.arc = 16;
                MapRenderer.objectFlags[attackerOffset] = MapRenderer.objectFlags[attackerOffset] & ~0xff00 | 0x4000;
                shooter.state.nextActionTime = App.elapsedTime + arrow.duration;
            } else if (actionId == 28 || actionId == 43 || actionId == 39 || actionId == 44) {
                short[] objects = MapRenderer.objectData;
                Effect charge = GameWorld.allocTween(null, attackerOffset, true);
                charge.startTime = App.elapsedTime;
                charge.duration = 500;
                charge.flags |= 0x10;
                charge.startScale = charge.endScale = MapRenderer.objectData[MapRenderer.objectScale + attackerOffset];
                charge.startX = objects[MapRenderer.objectX + attackerOffset];
                charge.startY = objects[MapRenderer.objectY + attackerOffset];
                charge.startZ = objects[MapRenderer.objectZ + attackerOffset];
                charge.endX = (attacker.tileIndex % 32 << 6) + 32;
                charge.endY = (attacker.tileIndex / 32 << 6) + 32;
                charge.endZ = MapRenderer.heightAt(charge.endX, charge.endY) + 32;
                charge.init();
                if (attacker.kind.subtype == 10) {
                    charge.duration = 200;
                    MapRenderer.objectFlags[attackerOffset] = MapRenderer.objectFlags[attackerOffset] & ~0xff00 | 0x4000;
                } else {
                    MapRenderer.objectFlags[attackerOffset] = MapRenderer.objectFlags[attackerOffset] & ~0xff00;
                }
                attacker.state.nextActionTime = App.elapsedTime + charge.duration;
            }
            launchMissiles();
            // A hit by action 30 starts status action 13 on the player.
            if (hitLanded && actionId == 30) {
                GameState.startAction(13, 5, 3);
                GameState.recalcStatusValues();
            }
            phase = -1;
            if (moveSteps <= 0) {
                nextPhase = 1;
            } else {
                nextPhase = 0;
            }
            phaseDeadline = phaseEnd;
            // On the last step of action 45, these model types flip their mirror bit.
            if (MapRenderer.isType44To46Or57(attacker.kind.modelId) && actionId == 45 && moveSteps == 0) {
                MapRenderer.objectFlags[attackerOffset] ^= 0x20000;
            }
            updateMissiles();
            if ((actionFlags & 0x80) != 0) {
                HudOverlay.pushText((short) 67);
            }
            Game.refresh();
        } else {
            // Phase 1 ends the enemy turn. It resolves the target unit if marked, posts the damage
            // or action message, clears alerts and selection, and removes the attacker from the
            // pending list. It also sets the attacker's state flag 0x400 and returns 0.
            if (phase == 1) {
                if (attacker.kind.category == 2) {
                    MapRenderer.objectFlags[attackerOffset] = MapRenderer.objectFlags[attackerOffset] & ~0xff00;
                }
                if (actionDone) {
                    target.resolveCombat(false, null);
                }
                Packet.begin();
                // While the player's first status value is positive and the attacker is not a
                // boss, message 147 reports the blocked amount. Other damage uses message 118 with
                // the attacker's name.
                if (exchangeDamage > 0 && GameState.statusValues[0] > 0 && !attacker.isBoss()) {
                    Packet.pushNumber(exchangeDamage);
                    HudOverlay.pushTextWithKind((short) 1, (short) 147);
                } else if (exchangeDamage > 0) {
                    Packet.pushTextEntry(2, attacker.kind.nameId & 0x3ff);
                    Packet.pushNumber(exchangeDamage);
                    HudOverlay.pushTextWithKind((short) 1, (short) 118);
                } else if (actionId == 42) {
                    Packet.pushTextEntry(2, attacker.kind.nameId & 0x3ff);
                    Packet.pushTextEntry(2, target.kind.nameId & 0x3ff);
                    HudOverlay.pushTextWithKind((short) 1, (short) 98);
                } else if (actionId == 41) {
                    Packet.pushTextEntry(2, attacker.kind.nameId & 0x3ff);
                    HudOverlay.pushTextWithKind((short) 1, (short) 99);
                }
                Game.selection = 0;
                HudOverlay.alertKind = 0;
                HudOverlay.alertEndTime = 0;
                // The attacker has had its turn: off the pending list, so the world's turn goes on.
                attacker.removeFromList();
                attackerState.flags |= 0x400;
                GameWorld.expireEffects(64);
                Game.refresh();
                return 0;
            }
            if (phase == -1) {
                MapRenderer.needsRedraw = true;
                if (missileCount != 0 || hitPending) {
                    updateMissiles();
                }
            }
        }
        // If the game has moved to state 13 during this tick, the method returns 0 so the exchange
        // stops.
        if (Game.state == 13) {
            return 0;
        }
        return 1;
    }

    public static final void drawStatusIcon() {
        // Shown while actionData[13] is positive. It cycles four frames, one every 256 ms.
        if (GameState.actionData[13] > 0) {
            MapRenderer.drawTile(234, App.elapsedTime / 256 & 3, MapRenderer.screenWidth / 2 - 64, MapRenderer.screenHeight - 32, 0, 3, 0, 131072);
        }
    }

    // Draws the held weapon, animating raise, recoil and lowering.
    public static final void drawWeapon(int swayX, int swayY) {
        // Draws nothing when game state is 13, when no flag bits are set, or when there is no
        // weapon. Otherwise it picks a pose from the weapon's sprite bytes and the timing fields
        // set by runAttackTick.
        int handFrame = 0;
        int frame = 0;
        int highlight = 0;
        int centerX = MapRenderer.screenWidth / 2;
        int baseY = MapRenderer.screenHeight;
        frameTime = App.elapsedMillis();
        // A weapon lowered and at rest sits 38 pixels lower.
        if (actionStage == 0 && !rotating && flipped) {
            baseY += 38;
        }
        // In state 18 with a focused item, the preview shows that item raised and shifted up by
        // the HUD offset.
        int previewing = Game.state == 18 && GameWorld.focusIndex != -1 ? 1 : 0;
        int weapon = GameState.slotCounts.target;
        if (previewing != 0) {
            weapon = GameWorld.focusIndex;
            baseY -= Game.hudOffset;
        }
        int spriteOffset = weapon * 6;
        if (Game.state != 13 && GameState.flagBits != 0L && weapon != -1) {
            int bob = -Math.abs(swayY);
            // The sprite is drawn highlighted (256) while a hit alert shows after the player dealt
            // damage.
            if (previewing == 0 && App.elapsedTime < HudOverlay.alertEndTime && HudOverlay.alertLevel >= 0 && totalDamage > 0) {
                highlight = 256;
            }
            byte restX = spriteData[spriteOffset + 0];
            byte restY = spriteData[spriteOffset + 1];
            byte raisedX = spriteData[spriteOffset + 2];
            byte raisedY = spriteData[spriteOffset + 3];
            int effectX = spriteData[spriteOffset + 4];
            byte effectY = spriteData[spriteOffset + 5];
            int posX = restX;
            int posY = restY;
            int now = App.elapsedTime;
            long bit = 1L << weapon;
            // Melee weapons 0 to 2 show hand frame 1 during actionStage 2 or 3.
            if ((1L << weapon & 7L) != 0L && (actionStage == 2 || actionStage == 3)) {
                handFrame = 1;
            }
            int raised;
            // The weapon is raised while previewing, or when the player's step is waiting to
            // finish (state 5, no attacker, nextPhase 1). Weapon 12 animates its own raise further
            // down.
            if ((raised = previewing == 0 && (Game.state != 5 || attacker != null || nextPhase != 1) ? 0 : 1) != 0 && weapon != 12) {
                posX = raisedX;
                posY = raisedY;
                if (weapon == 11) {
                    if (projectileActive) {
                        // Elapsed ms in 16.16 fixed point. Divided by 750, it gives progress from
                        // 0 to 65536 over 750 ms, so 375 ms gives 32768.
                        int elapsed = now - chargeStart << 16;
                        int floor = MapRenderer.heightAt(Game.playerX, Game.playerY);
                        if (!chargeDone) {
                            int progress = elapsed / 750;
                            if (aimHeight != 36) {
                                Game.playerPitch = Game.cameraPitch = Game.cameraPitch * (65536 - progress) / 65536;
                                // The camera sinks from 36 to aimHeight as progress grows. With
                                // aimHeight 24, halfway gives 30. At aimHeight 36 the dip is
                                // skipped by forcing full progress.
                                Game.cameraZ = Game.playerZ = floor + ((65536 - progress) * 36 + progress * aimHeight >> 16);
                            } else {
                                progress = 65536;
                            }
                            // At the bottom of the dip the throw completes: pitch is reset, the
                            // timer restarts for the rise, and bit 0x10000 is cleared on the
                            // bomb's object.
                            if (Game.playerZ <= floor + aimHeight) {
                                Game.cameraZ = Game.playerZ = floor + aimHeight;
                                if (progress >= 65536) {
                                    if (aimHeight != 36) {
                                        Game.playerPitch = 0;
                                        Game.cameraPitch = 0;
                                    }
                                    chargeDone = true;
                                    Sound.playSound(13);
                                    chargeStart = App.elapsedTime;
                                    // Requires bombSlot to index a live unit. The charge
                                    // start sets it from GameWorld.placeBomb.
                                    int unitOffset = GameWorld.entityPool[GameWorld.bombSlots[bombSlot]].getIndex();
                                    MapRenderer.objectFlags[unitOffset] &= ~0x10000;
                                }
                            }
                        } else {
                            handFrame = 1;
                            frame = 1;
                            // The rise back to 36 takes 500 ms. When it completes, phaseDeadline 1
                            // lets runAttackTick move to phase 1 on its next tick.
                            int progress = elapsed / 500;
                            Game.cameraZ = Game.playerZ = floor + ((65536 - progress) * aimHeight + progress * 36 >> 16);
                            if (Game.playerZ >= floor + 36) {
                                Game.cameraZ = Game.playerZ = floor + 36;
                                if (progress >= 65536) {
                                    phaseDeadline = 1;
                                }
                            }
                        }
                    } else {
                        handFrame = 1;
                        frame = 1;
                    }
                } else if (!reachedTarget) {
                    // During the hold, weapons 9 and 10 keep frame 0 and the others show frame 1.
                    handFrame = (bit & 0x600L) == 0L ? 1 : 0;
                    if (now >= holdDeadline) {
                        reachedTarget = true;
                    }
                } else {
                    int progress;
                    // After the hold, the pose eases from raised to rest over phaseDuration.
                    // Halfway (progress 32768) sits at the midpoint of the two offsets.
                    if ((progress = (now - turnStartTick << 16) / phaseDuration) >= 65536) {
                        posX = restX;
                        posY = restY;
                    } else {
                        posX = (65536 - progress) * raisedX + progress * restX >> 16;
                        posY = (65536 - progress) * raisedY + progress * restY >> 16;
                    }
                }
            } else {
                // Weapon 3 draws no sprite. It only finishes any rotation and draws the status
                // icon.
                if (weapon == 3) {
                    rotating = false;
                    flipped = facingRight;
                    drawStatusIcon();
                    return;
                }
                // A rotation slides the sprite 38 pixels down when facingRight is set, or up when
                // it is clear, over rotateDuration. After 100 of 200 ms the shift is 19.
                if (actionStage == 0 && rotating) {
                    if (facingRight && rotateStart + rotateDuration > now) {
                        baseY += (now - rotateStart << 16) / rotateDuration * 38 >> 16;
                    } else if (!facingRight && rotateStart + rotateDuration > now) {
                        baseY += (65536 - (now - rotateStart << 16) / rotateDuration) * 38 >> 16;
                    } else {
                        rotateStart = 0;
                        rotating = false;
                        flipped = facingRight;
                        if (facingRight) {
                            baseY += 38;
                        }
                    }
                }
            }
            int drawX = centerX + (posX + swayX);
            int drawY = baseY - (posY + bob);
            // Weapon 5 draws two copies. The parity of moveSteps decides which copy is mirrored
            // and which is animated, so alternate steps switch hands.
            if (weapon == 5) {
                int mirror = 0;
                if ((moveSteps & 1) != 0) {
                    mirror = 0x20000;
                    drawX = centerX - 64 - (restX + swayX);
                    if (handFrame == 1) {
                        drawX += restX - posX;
                    }
                }
                if (handFrame == 1) {
                    if ((moveSteps & 1) != 0) {
                        effectX -= 16;
                    }
                    MapRenderer.drawTile(5, 3, drawX + effectX, drawY + effectY, mirror, 5, highlight, 32768);
                }
                MapRenderer.drawTile(1 + weapon, 0, drawX, drawY, mirror, 0, highlight, 65536);
                int otherMirror = mirror & ~0x20000;
                int otherX = centerX + (restX + swayX);
                int otherY = baseY - (restY + bob);
                if ((moveSteps & 1) == 0) {
                    otherMirror |= 0x20000;
                    otherX = centerX - 64 - (restX + swayX);
                }
                MapRenderer.drawTile(1 + weapon, 0, otherX, otherY, otherMirror, 0, highlight, 65536);
            } else if ((1L << weapon & 7L) != 0L) {
                int mirror = 0;
                if ((moveSteps & 1) != 0) {
                    mirror = 0x20000;
                    drawX = centerX - 64 - (restX + swayX);
                    if (handFrame == 1) {
                        drawX += restX - posX;
                    }
                }
                MapRenderer.drawTile(1 + weapon, handFrame, drawX, drawY, mirror, 0, highlight, 65536);
                if (handFrame == 0 && (weapon == 1 || weapon == 2)) {
                    MapRenderer.drawTile(1 + weapon, 3, drawX, drawY, mirror, 0, highlight, 65536);
                }
                int otherMirror = mirror & ~0x20000;
                int otherX = centerX + (restX + swayX);
                int otherY = baseY - (restY + bob);
                if ((moveSteps & 1) == 0) {
                    otherMirror |= 0x20000;
                    otherX = centerX - 64 - (restX + swayX);
                }
                MapRenderer.drawTile(1 + weapon, 0, otherX, otherY, otherMirror, 0, highlight, 65536);
                if (weapon == 1 || weapon == 2) {
                    MapRenderer.drawTile(1 + weapon, 3, otherX, otherY, otherMirror, 0, highlight, 65536);
                }
            } else if (weapon == 16) {
                if (GameState.ammoCounts[9] > 0) {
                    MapRenderer.drawTile(GameState.lastEvent.modelId, 1, drawX + effectX, drawY + effectY, 0, 0, highlight, 65536);
                } else {
                    MapRenderer.drawTile(1 + weapon, 0, drawX, drawY, 0, 0, highlight, 65536);
                }
            } else if (weapon == 11) {
                if (frame == 1) {
                    MapRenderer.drawTile(1 + weapon, 3, drawX - 20, drawY, 0, 0, highlight, 65536);
                    turnStartTick = App.elapsedTime;
                    phaseDuration = 800;
                } else {
                    int restDrawX = centerX + (restX + swayX);
                    int restDrawY = baseY - (restY + bob);
                    int lift = 128;
                    int loaded = GameState.ammoCounts[7] <= 0 && (Game.state != 5 || attacker != null) ? 0 : 1;
                    if (now > turnStartTick && phaseDuration != 0 && nextPhase != 1 && attacker == null && loaded != 0) {
                        // Lift runs from 0 to 128 over phaseDuration (halfway gives 64). Above 64
                        // the held item is drawn rising into view, and at 128 it rests at the
                        // normal position.
                        lift = (now - turnStartTick << 7) / phaseDuration;
                    }
                    int liftedY;
                    if (lift > 64) {
                        if (lift > 128) {
                            lift = 128;
                        }
                        liftedY = restDrawY + (128 - lift);
                        if (loaded != 0) {
                            MapRenderer.drawTile(1 + weapon, 2, restDrawX + effectX, liftedY + effectY, 0, 0, highlight, 65536);
                        }
                    } else {
                        liftedY = restDrawY + lift;
                    }
                    MapRenderer.drawTile(1 + weapon, 0, restDrawX, liftedY, 0, 0, highlight, 65536);
                }
            } else if (weapon == 12) {
                // Weapon 12 eases from raised to rest over 300 ms. The rest of the step is split
                // into two halves that slide it 38 pixels down and back. A 700 ms step gives
                // halves of 200 ms.
                int elapsed = now - turnStartTick;
                if (raised != 0 && elapsed < 300) {
                    int progress = (elapsed << 16) / 300;
                    drawX = centerX + ((65536 - progress) * raisedX + progress * restX >> 16);
                    drawY = baseY - ((65536 - progress) * raisedY + progress * restY >> 16);
                    frame++;
                } else if (raised != 0) {
                    int half = (phaseDuration - 300) / 2;
                    elapsed -= 300;
                    if (elapsed <= half) {
                        drawY = baseY + ((elapsed << 16) / half * 38 >> 16) - restY;
                        frame++;
                    } else if (elapsed < phaseDuration - 300) {
                        drawY = baseY + ((65536 - (elapsed - half << 16) / half) * 38 >> 16) - restY;
                    }
                }
                MapRenderer.drawTile(1 + weapon, frame, drawX, drawY, 0, 0, highlight, 65536);
            } else {
                // Weapons 4, 6, 7 and 8 (mask 0x1d0) draw a flash at the effect offset in hand
                // frame 1.
                if (handFrame == 1 && (0x1d0L & 1L << weapon) != 0L) {
                    MapRenderer.drawTile(5, 3, drawX + effectX, drawY + effectY, 0, 5, 0, 32768);
                } else if (!GameWorld.isLevelActive() && raised == 0 && weapon == 13) {
                    int flicker;
                    int palette = ((flicker = App.elapsedTime / 256 & 3) & 2) != 0 ? 5 : 3;
                    MapRenderer.drawTile(1 + weapon, 3, drawX + effectX, drawY + effectY, (flicker & 1) << 17, palette, 0, 65536);
                }
                MapRenderer.drawTile(1 + weapon, frame, drawX, drawY, 0, 0, highlight, 65536);
                if (!GameWorld.isLevelActive() && weapon == 14) {
                    MapRenderer.drawTile(1 + weapon, 3 + (App.elapsedTime / 256 & 1), drawX + effectX, drawY + effectY, 0, 3, 0, 65536);
                }
            }
            drawStatusIcon();
            frameTime = App.elapsedMillis() - frameTime;
            return;
        }
    }

    /**
     * Starts a 200 ms lowering (true) or raising (false) only when facing differs from both
     * facingRight and flipped. Raising is refused for weapon 11 while ammo slot 7 is empty.
     */
    public static final void setFacing(boolean facing) {
        if (facing != facingRight && facing != flipped && (facing || GameState.slotCounts.target != 11 || GameState.ammoCounts[7] != 0)) {
            rotating = true;
            facingRight = facing;
            rotateStart = App.elapsedTime;
            rotateDuration = 200;
            return;
        }
    }

    /**
     * Returns 1 while the exchange goes on and 0 when it ends.
     */
    public static final int update() {
        if (attacker == null) {
            return runAttackTick();
        }
        return runEnemyAttackTick();
    }

    /**
     * Returns 1 for a hit and 0 otherwise, and flags 0x400 when out of range. Weapon 11 never hits
     * here. A target in range needs bit 0x20000, and a category-10 target also needs the weapon's
     * bit in its variant mask. With tiers 0 to 2 allowed, a tier-3 target gets 0x400.
     */
    private static final int checkHit(Unit unit) {
        if (GameState.slotCounts.target == 11) {
            return 0;
        }
        int statOffset = GameState.slotCounts.target * 9;
        int tier = tierOf(unit.distanceTo(Game.playerX, Game.playerY));
        byte maxRange = unitStats[statOffset + 3];
        if (tier >= unitStats[statOffset + 2] && tier <= maxRange) {
            if ((unit.flags & 0x20000) != 0) {
                if (unit.kind.category == 10) {
                    if ((flagTable[unit.kind.variant] & 1L << GameState.slotCounts.target) != 0L) {
                        return 1;
                    }
                    return 0;
                }
                return 1;
            }
            return 0;
        }
        actionFlags |= 0x400;
        return 0;
    }

    // Applies the player's attack result to the target.
    private static final void resolveHit() {
        // Stops and drops any running overlay script before applying the result.
        if (overlay != null) {
            overlay.stop();
            overlay = null;
        }
        MapRenderer.needsRedraw = true;
        // Misses by actions 0 to 3, 11 and 15 (mask 0x880f) skip the redraw. Other results queue a
        // live category-2 target unless bit 0x40000 or state flag 0x800 is set.
        if ((1L << actionId & 0x880fL) != 0L && resultFlags == 0) {
            MapRenderer.needsRedraw = false;
        } else if (target.state != null && target.kind.category == 2 && (target.flags & 0x40000) == 0 && (target.state.flags & 0x800) == 0) {
            GameWorld.queueEntity(target, true, false, true, true);
        }
        // A miss still splashes for action 12 against anything but a category-2 unit. It hits the
        // start cell with no push and the eight cells around it with a push of 1.
        if (resultFlags == 0) {
            if (targetCategory != 2 && actionId == 12) {
                damageCell(startCellX >> 6, startCellY >> 6, startCellX, startCellY, 0, stepDamage + bonusDamage, GameState.getPlayer());
                splashAround(startCellX >> 6, startCellY >> 6, 1, stepDamage + bonusDamage, GameState.getPlayer());
            }
            return;
        }
        if (targetCategory == 2) {
            // Positive damage applies status flags and the hit, then may knock off debris or push
            // the survivor.
            if (totalDamage > 0) {
                applyStatusFlags();
                boolean killed = target.tryAttack(totalDamage, GameState.getPlayer());
                if (actionId != 16) {
                    Effects.renderActor(target, false);
                }
                if (targetState.stats.get(0) > 0) {
                    int pushes = 0;
                    // A melee hit on a subtype-4 unit throws its model off once. State flag 1
                    // records that it has already happened.
                    if ((1L << actionId & 7L) != 0L && targetSubtype == 4) {
                        if ((target.state.flags & 1) == 0) {
                            int targetOffset = target.getIndex();
                            Missile debris = GameWorld.allocEffect(target.kind.modelId, 16, 16386);
                            short startX = MapRenderer.objectData[MapRenderer.objectX + targetOffset];
                            debris.path[3] = startX;
                            debris.path[0] = startX;
                            MapRenderer.objectData[MapRenderer.objectX + debris.objectIndex] = startX;
                            short startY = MapRenderer.objectData[MapRenderer.objectY + targetOffset];
                            debris.path[4] = startY;
                            debris.path[1] = startY;
                            MapRenderer.objectData[MapRenderer.objectY + debris.objectIndex] = startY;
                            short startZ = (short) (MapRenderer.objectData[MapRenderer.objectZ + targetOffset] + 24);
                            debris.path[5] = startZ;
                            debris.path[2] = startZ;
                            MapRenderer.objectData[MapRenderer.objectZ + debris.objectIndex] = startZ;
                            // The debris flies from 24 units above the target, one side vector
                            // away and 20 units up, over 500 ms. Velocity is the offset * 1000 /
                            // 500, so -64 units gives -128 per second.
                            debris.path[3] -= MapRenderer.sideX;
                            debris.path[4] -= MapRenderer.sideY;
                            debris.path[5] += 20;
                            debris.duration = 500;
                            MapRenderer.objectData[MapRenderer.objectScale + debris.objectIndex] = 25;
                            debris.velocity[0] = (debris.path[3] - debris.path[0]) * 1000 / debris.duration;
                            debris.velocity[1] = (debris.path[4] - debris.path[1]) * 1000 / debris.duration;
                            target.state.flags |= 1;
                            MapRenderer.relinkObject(debris.objectIndex);
                        }
                    } else if (actionId == 3) {
                        pushes++;
                    }
                    // No push when status bit 2 or state flag 0x1000 is set, or when the hit
                    // killed.
                    if (0 != (targetState.statusFlags & 2) || (targetState.flags & 0x1000) != 0 || killed) {
                        pushes = 0;
                    }
                    if (pushes > 0) {
                        GameState.updatePlayerStatus();
                        target.moveToward(Game.playerX, Game.playerY, pushes);
                        GameState.updateCursor();
                    }
                }
                // Action 12 splashes a quarter of damageDealt into the surrounding cells: 40 gives
                // 10.
                if (actionId == 12) {
                    splashAround(startCellX >> 6, startCellY >> 6, 1, damageDealt >> 2, GameState.getPlayer());
                }
                return;
            }
            // Negative damage heals, capped at stat 1. With stat 0 at 80 and stat 1 at 100, -30 is
            // cut to -20 and stat 0 becomes 100.
            if (totalDamage < 0) {
                if (targetState.stats.get(0) - totalDamage > targetState.stats.get(1)) {
                    totalDamage = -(targetState.stats.get(1) - targetState.stats.get(0));
                }
                targetState.stats.set(0, targetState.stats.get(0) - totalDamage);
                return;
            }
        } else {
            if (targetCategory == 10) {
                int targetOffset = target.getIndex();
                short objX = MapRenderer.objectData[MapRenderer.objectX + targetOffset];
                short objY = MapRenderer.objectData[MapRenderer.objectY + targetOffset];
                short objZ = MapRenderer.objectData[MapRenderer.objectZ + targetOffset];
                // Action 3 on a subtype-2 object slides it one facing step over 250 ms when the
                // swept path is clear. It deals no damage.
                if (actionId == 3 && targetSubtype == 2) {
                    short endX = (short) (objX + Game.facingX);
                    short endY = (short) (objY + Game.facingY);
                    GameWorld.sweepCircle(objX, objY, endX, endY, target, 13501, 16);
                    if (GameWorld.firstHit == null) {
                        Effect slide = GameWorld.allocTween(null, targetOffset, true);
                        slide.startX = objX;
                        slide.startY = objY;
                        slide.startZ = objZ;
                        slide.startScale = slide.endScale = MapRenderer.objectData[MapRenderer.objectScale + targetOffset];
                        slide.endX = endX;
                        slide.endY = endY;
                        slide.endZ = MapRenderer.heightAt(endX, endY) + 32;
                        slide.startTime = App.elapsedTime - 50;
                        slide.duration = 250;
                        GameWorld.updateTween(slide);
                        target.flags |= 0x400000;
                    }
                    totalDamage = 0;
                } else {
                    // A melee hit on a subtype-8 object tries to roll it in one of four
                    // directions, starting from a random one. The direction equal to (playerAngle
                    // - 256) >> 8 is skipped, and the first clear sweep wins. With start 5 the
                    // order is 1, 2, 3, 0.
                    if ((1L << actionId & 7L) != 0L && targetSubtype == 8) {
                        int start = App.nextRandom();
                        for (int attempt = 0; attempt < 4; attempt++) {
                            int direction;
                            if ((direction = start + attempt & 3) != Game.playerAngle - 256 >> 8) {
                                int dirOffset = direction << 2;
                                short endX = (short) (objX + Game.directionTable[dirOffset + 0]);
                                short endY = (short) (objY + Game.directionTable[dirOffset + 1]);
                                GameWorld.sweepCircle(objX, objY, endX, endY, target, 15535, 16);
                                if (GameWorld.candidateCount == 0) {
                                    MapRenderer.objectFlags[targetOffset] |= 0x100;
                                    Effect roll = GameWorld.allocTween(null, targetOffset, true);
                                    roll.flags |= 0x400;
                                    roll.startX = objX;
                                    roll.startY = objY;
                                    roll.startZ = objZ + 8;
                                    roll.startScale = roll.endScale = MapRenderer.objectData[MapRenderer.objectScale + targetOffset];
                                    roll.endX = endX;
                                    roll.endY = endY;
                                    roll.endZ = MapRenderer.heightAt(endX, endY) + 32;
                                    roll.startTime = App.elapsedTime - 50;
                                    roll.duration = 300;
                                    GameWorld.updateTween(roll);
                                    target.flags |= 0x400000;
                                    totalDamage = 0;
                                    return;
                                }
                            }
                        }
                        // If no roll is clear, the object hops in place for its first two hits
                        // unless the hit was critical. After that it is resolved as destroyed.
                        if (++target.timer <= 2 && (actionFlags & 2) == 0) {
                            Effect hop = GameWorld.allocTween(null, targetOffset, true);
                            MapRenderer.objectFlags[targetOffset] |= 0x100;
                            target.flags |= 0x400000;
                            totalDamage = 0;
                            hop.flags |= 0x404;
                            hop.startX = objX;
                            hop.endX = objX;
                            hop.startY = objY;
                            hop.endY = objY;
                            hop.startZ = MapRenderer.heightAt(hop.endX, hop.endY) + 32;
                            hop.endZ = MapRenderer.heightAt(hop.endX, hop.endY) + 32;
                            hop.arc = 4;
                            hop.startScale = hop.endScale = MapRenderer.objectData[MapRenderer.objectScale + targetOffset];
                            hop.duration = 350;
                            hop.startTime = App.elapsedTime - 50;
                            GameWorld.updateTween(hop);
                            Effects.spawnAt(1, -1, targetOffset);
                            return;
                        }
                        target.resolveCombat(true, null);
                        Effects.spawnAt(1, -1, targetOffset);
                        return;
                    }
                    // Action 3 kicks a subtype-8 object. Outside aim mode, the third kick or a
                    // critical one destroys it.
                    if (actionId == 3 && targetSubtype == 8) {
                        int lift = 32;
                        if (!Game.aimMode && (++target.timer > 2 || (actionFlags & 2) != 0)) {
                            target.resolveCombat(true, null);
                            Effects.spawnAt(1, -1, targetOffset);
                            return;
                        }
                        Effect kick = GameWorld.allocTween(null, targetOffset, true);
                        MapRenderer.objectFlags[targetOffset] |= 0x100;
                        target.flags |= 0x400000;
                        totalDamage = 0;
                        kick.flags |= 0x404;
                        kick.startX = objX;
                        kick.startY = objY;
                        kick.startZ = objZ;
                        kick.startScale = kick.endScale = MapRenderer.objectData[MapRenderer.objectScale + targetOffset];
                        // The test reduces to aim mode with aimLocked non-zero. It aims the kick
                        // by the chosen distance and side, 48 units high, and records the landing
                        // cell.
                        if (Game.aimMode && (!Game.aimMode || Game.aimLocked != 0)) {
                            lift = 48;
                            kick.endX = (short) (objX + Game.facingX * Game.aimDistance + MapRenderer.sideX * Game.aimSide + 31 * (Game.facingX >> 6));
                            kick.endY = (short) (objY + Game.facingY * Game.aimDistance + MapRenderer.sideY * Game.aimSide + 31 * (Game.facingY >> 6));
                            Game.aimCell = 19 - ((kick.endX >> 6) - 1 + ((kick.endY >> 6) - 18) * 5);
                            kick.duration = 350 * Game.aimDistance;
                            kick.arc = Game.aimDistance * 16;
                        } else {
                            // Kick range in facing steps is slot 4 / 20 + 1, at least 3: 100 gives
                            // 6, and 20 gives 3.
                            int range = Math.max(GameState.slotCounts.get(4) / 20 + 1, 3);
                            kick.endX = (short) (objX + Game.facingX * range);
                            kick.endY = (short) (objY + Game.facingY * range);
                            int reach;
                            // A reach of 0 means the path is blocked, giving a short 31-unit hop.
                            // A shorter reach stops early with 250 ms added, and full reach uses
                            // 350 ms per step.
                            if ((reach = target.getScaledCost(kick.startX, kick.startY, kick.endX, kick.endY, target, 13501, 16, range)) == 0) {
                                kick.endX = (short) (objX + (Game.facingX >> 6) * 31);
                                kick.endY = (short) (objY + (Game.facingY >> 6) * 31);
                                kick.arc = 16;
                                kick.flags |= 8;
                                kick.duration = 350;
                            } else {
                                if (reach < range) {
                                    kick.endX = (short) (objX + Game.facingX * reach + (Game.facingX >> 6) * 31);
                                    kick.endY = (short) (objY + Game.facingY * reach + (Game.facingY >> 6) * 31);
                                    kick.flags |= 8;
                                    kick.duration = 350 * reach + 250;
                                } else {
                                    kick.duration = 350 * reach;
                                }
                                kick.arc = reach * 16;
                            }
                        }
                        kick.endZ = MapRenderer.heightAt(kick.endX, kick.endY) + lift;
                        kick.startTime = App.elapsedTime - 50;
                        GameWorld.updateTween(kick);
                        Effects.spawnAt(1, -1, targetOffset);
                    }
                }
                // A category-10 object that was not moved takes the step's damage directly.
                if (totalDamage > 0) {
                    target.tryAttack(totalDamage, GameState.getPlayer());
                }
                return;
            }
            // A category-9 target is hidden and rendered as destroyed. Action 42 also restores the
            // attacker's stat 0 to stat 1.
            if (targetCategory == 9) {
                int targetOffset = target.getIndex();
                MapRenderer.objectFlags[targetOffset] |= 0x10000;
                hadKill = true;
                Effects.renderActor(target, hadKill);
                if (actionId == 42) {
                    attacker.state.stats.set(0, attacker.state.stats.get(1));
                }
                return;
            }
            // A category-14 target struck by a category-2 subtype-14 attacker adds 150 to that
            // attacker's stat 0 and resets its timer.
            if (targetCategory == 14 && attacker != null && attacker.kind.category == 2 && attacker.kind.subtype == 14) {
                Effects.spawnAt(1, -10092544, target.getIndex());
                attacker.state.stats.add(0, 150);
                attacker.timer = 0;
            }
        }
    }

    // Applies an enemy attack result to the player.
    private static final void resolveEnemyHit() {
        // Only hits on the player are applied here. Unit targets are resolved in phase 1.
        if (target != null) {
            return;
        }
        int attackerOffset = attacker.getIndex();
        int heading = Game.playerAngle;
        if (Game.turning) {
            heading += Game.turnOffset;
        }
        // The alert shows the attacker's direction relative to the heading, including an
        // in-progress turn. It lasts 150 ms while more steps remain and 1000 ms on the last.
        HudOverlay.alertKind = GameState.computeDirection(Game.playerX, Game.playerY, heading, MapRenderer.objectData[MapRenderer.objectX + attackerOffset], MapRenderer.objectData[MapRenderer.objectY + attackerOffset]);
        if (moveSteps > 0) {
            HudOverlay.alertEndTime = App.elapsedTime + 150;
        } else {
            HudOverlay.alertEndTime = App.elapsedTime + 1000;
        }
        if (HudOverlay.alertKind != 3) {
            Game.hintDeadline = HudOverlay.alertEndTime + 1;
        }
        int shielded = 0;
        // The player is shielded while status value 0 is positive and the attacker is not a boss.
        if (GameState.statusValues[0] > 0 && !attacker.isBoss()) {
            shielded = 1;
        }
        if (hitLanded && (totalDamage > 0 || accumulatedDelta > 0)) {
            GameState.showHitAlert(attacker, true);
            if (attacker != null) {
                Unit player = GameWorld.entityPool[1];
                // The attacker leaves its bucket while the hit is handled and is put back at its
                // home tile at the end.
                GameWorld.removeFromBucket(attacker);
                // Weapon type 2 starts status action 13. Actions 33 and 35 with nothing pending
                // shake the screen and start action 16, and action 34 with nothing pending starts
                // action 17.
                if (weaponType == 2) {
                    GameState.startAction(13, 5, 3);
                    GameState.recalcStatusValues();
                } else if (actionId != 35 && actionId != 33 || GameState.hasActionPending()) {
                    if (actionId == 34 && !GameState.hasActionPending()) {
                        GameState.startAction(17, 7, 5);
                        GameState.recalcStatusValues();
                    }
                } else {
                    Game.shake(500, 4, 500);
                    GameState.startAction(16, 20, 1);
                    GameState.recalcStatusValues();
                }
                GameState.addBonus(-accumulatedDelta);
                if (totalDamage > 0) {
                    if (shielded == 0) {
                        // Outside config mode 1, damage grows by half plus comboBonus / byte 7,
                        // with the bonus doubled in mode 4. Damage 10, bonus 6 and byte 3 give 10
                        // + 5 + 2 = 17.
                        if (GameWorld.configMode != 1) {
                            int bonus = Game.comboBonus;
                            if (GameWorld.configMode == 4) {
                                bonus *= 2;
                            }
                            int extra = bonus / unitStats[tableOffset + 7];
                            totalDamage += (totalDamage >> 1) + extra;
                        }
                        exchangeDamage += totalDamage;
                        GameState.takeDamage(totalDamage, attacker, false);
                        // If the player's stat 0 reached 0, the method stops here.
                        if (GameState.slotCounts.get(0) == 0) {
                            return;
                        }
                        if (actionId == 36) {
                            MapRenderer.startGlide(1000, Game.playerX, Game.playerY, Game.playerZ - 10);
                        } else if (Game.viewMode == 0) {
                            int[] position = attacker.getPosition();
                            int dx = Game.playerX - position[0];
                            int dy = Game.playerY - position[1];
                            if (dx != 0) {
                                dx /= Math.abs(dx);
                            }
                            if (dy != 0) {
                                dy /= Math.abs(dy);
                            }
                            MapRenderer.startGlide(200, Game.playerX + dx * 6, Game.playerY + dy * 6, Game.playerZ);
                        }
                        if (actionId == 21 && !GameState.hasActionPending()) {
                            GameState.startAction(14, 10, 5);
                            GameState.recalcStatusValues();
                        }
                        // Actions 28, 35, 39, 43 and 44 (mask 0x188810000000) push the player
                        // relative to the attacker unless it is subtype 10. Action 39 pushes 2,
                        // the others 1.
                        if (GameState.slotCounts.get(0) > 0 && (1L << actionId & 0x188810000000L) != 0L && attacker.kind.subtype != 10) {
                            int pushes = actionId == 39 ? 2 : 1;
                            player.moveToward(MapRenderer.objectData[MapRenderer.objectX + attackerOffset], MapRenderer.objectData[MapRenderer.objectY + attackerOffset], pushes);
                        }
                    } else if (attacker.state != null) {
                        exchangeDamage = reflectedDamage = totalDamage;
                        moveSteps = 0;
                        nextPhase = 1;
                    }
                } else {
                    HudOverlay.alertLevel = 0;
                    totalDamage = 0;
                }
                if (totalDamage <= 0) {
                    HudOverlay.pushText((short) 74);
                }
                GameWorld.addToBucket(attacker, attacker.tileIndex % 32, attacker.tileIndex / 32);
                return;
            }
        } else {
            // A miss posts message 75 for flag 0x100, or message 69 naming the attacker unless
            // flag 0x80 is set.
            HudOverlay.alertLevel = 0;
            if ((actionFlags & 0x100) != 0) {
                Packet.begin();
                HudOverlay.pushText((short) 75);
            } else if ((actionFlags & 0x80) == 0) {
                Packet.begin();
                Packet message = Packet.obtain();
                Packet.appendText(attacker.spriteIndex, message);
                Packet.pushArg(message);
                HudOverlay.pushText((short) 69);
                message.release();
            }
            HudOverlay.alertLevel = -1;
        }
    }

    public static final int statFor(EntityType kind, int index) {
        // Entries are laid out as subtype * 9 + variant * 3 + index. Subtype 2, variant 1 and
        // index 1 give entry 22.
        return kindActions[index + kind.subtype * 9 + kind.variant * 3];
    }

    // Hits the eight cells around the given cell when nothing blocks the line to them.
    public static final void splashAround(int cellX, int cellY, int pushes, int damage, Unit source) {
        // Each neighbour is struck only when a sweep from this cell's centre to its centre, at
        // ground height plus 32, finds no blocker under mask 4129. The pushes go away from the
        // centre cell.
        int centerX = (cellX << 6) + 32;
        int centerY = (cellY << 6) + 32;
        int centerZ = MapRenderer.heightAt(cellX << 6, cellY << 6) + 32;
        for (int row = cellY - 1; row <= cellY + 1; row++) {
            for (int col = cellX - 1; col <= cellX + 1; col++) {
                if (col != cellX || row != cellY) {
                    GameWorld.sweepCircle(centerX, centerY, centerZ, (col << 6) + 32, (row << 6) + 32, MapRenderer.heightAt(col << 6, row << 6) + 32, null, 4129, 1);
                    if (GameWorld.firstHit == null) {
                        damageCell(col, row, cellX, cellY, pushes, damage, source);
                    }
                }
            }
        }
    }

    public static final void damageCell(int cellX, int cellY, int originX, int originY, int pushes, int damage, Unit source) {
        // Same as damageCellExtended without category-9 objects. Reaching one of them ends the
        // scan.
        damageCellExtended(cellX, cellY, originX, originY, pushes, damage, source, false);
    }

    public static final void damageCellExtended(int cellX, int cellY, int originX, int originY, int pushes, int damage, Unit source, boolean includeObjects) {
        // Sets actionFlags to 16, replacing the current step's flags.
        actionFlags = 16;
        MapRenderer.needsRedraw = true;
        // If the player stands in the cell, a shield reports the damage and absorbs it. Otherwise
        // blocked is the smaller of 10% and slot 2, and slot 3 removes a percentage of the rest.
        // Damage 50 with slots 3 and 20 gives blocked 3, remaining 47, taken 38.
        if (Game.playerX >> 6 == cellX && Game.playerY >> 6 == cellY) {
            if (GameState.statusValues[0] > 0) {
                Packet.begin();
                Packet.pushNumber(damage);
                HudOverlay.pushTextWithKind((short) 1, (short) 147);
                return;
            }
            int blocked = Math.min(damage * 10 / 100, GameState.slotCounts.get(2));
            int remaining;
            int taken = (remaining = damage - blocked) - remaining * GameState.slotCounts.get(3) / 100;
            GameState.showHitAlert(null, false);
            GameState.getPlayer().moveToward((originX << 6) + 32, (originY << 6) + 32, pushes);
            if (taken > 0) {
                bonusDamage = blocked;
                GameState.takeDamage(taken, null, true);
                GameState.addBonus(-bonusDamage);
                if (!GameWorld.isLevelActive()) {
                    GameState.startAction(13, 5, 3);
                }
                GameState.recalcStatusValues();
            }
            return;
        }
        Unit next;
        // Walks the entity chain at the cell. next is saved first because resolving a unit can
        // unlink it.
        for (Unit unit = GameWorld.entityAtMatching(cellX << 6, cellY << 6, 30381); unit != null; unit = next) {
            next = unit.next;
            if ((unit.flags & 0x20000) != 0) {
                if (unit.kind.category == 9) {
                    // Without includeObjects, a category-9 entity ends the whole scan, so entities
                    // later in the chain are not hit.
                    if (!includeObjects) {
                        return;
                    }
                    unit.resolveCombat(false, source);
                    unit.flags |= 0x10000;
                    Effects.renderActor(unit, true);
                } else if (unit.state == null || unit.kind.subtype != 14) {
                    if (unit.state != null) {
                        unit.flags |= 0x200000;
                        if ((unit.flags & 0x40000) == 0) {
                            GameWorld.queueEntity(unit, true, false, true, true);
                        }
                        int scaled;
                        int dealt;
                        // Damage is scaled by the resistance table (256 means full), then reduced
                        // by stat 3 / 256 of itself. Damage 40 at resistance 256 with stat 3 of 64
                        // deals 40 - 10 = 30.
                        if ((dealt = (scaled = resistance(11, unit.kind.subtype, unit.kind.variant) * damage >> 8)
                                - (unit.state.stats.get(3) * scaled >> 8)) > 0) {
                            // Outside an active level, and for targets other than subtype 6 or
                            // subtype 4 with variant > 0, the hit replaces status bits 0x1808 with
                            // 8.
                            if (!GameWorld.isLevelActive() && (unit.kind.subtype != 4 || unit.kind.variant <= 0) && unit.kind.subtype != 6) {
                                unit.state.statusFlags &= ~0x1808;
                                unit.state.statusFlags |= 8;
                            }
                            boolean killed = unit.tryAttack(dealt, null);
                            // A survivor without state flag 0x1000 is moved by pushes relative to
                            // the origin cell's centre.
                            if ((unit.state.flags & 0x1000) == 0 && !killed) {
                                unit.moveToward((originX << 6) + 32, (originY << 6) + 32, pushes);
                            }
                            Packet.begin();
                            Packet.pushTextId(unit.spriteIndex);
                            Packet.pushNumber(dealt);
                            if (unit.state.stats.get(0) <= 0) {
                                HudOverlay.pushText((short) 76);
                                if (includeObjects && source != null && source.kind.category == 14 && source.kind.subtype == 6) {
                                    unit.flags |= 0x10000;
                                    Effects.renderActor(unit, true);
                                }
                                unit.resolveCombat(true, source);
                            } else {
                                HudOverlay.pushText((short) 77);
                            }
                        }
                    } else if (unit.kind.category != 8) {
                        // A stateless category-10 object is damaged only if its variant mask has
                        // bit 0x800. Otherwise the scan ends here.
                        if (unit.kind.category == 10 && (flagTable[unit.kind.variant] & 0x800L) == 0L) {
                            return;
                        }
                        unit.tryAttack(damage, source);
                        if (!unit.isAlive()) {
                            unit.resolveCombat(true, source);
                        }
                    }
                }
            }
        }
    }

    public static final Packet describeWeapon(int weapon) {
        // Builds the weapon's description from its action row. It gives minimum damage (entry 79),
        // then a tier range (entry 80), or a single tier when the maximum is 1 (entry 81). The
        // ammo name follows when slot byte 4 names a known type.
        int offset = weapon * 9;
        Packet text = Packet.obtain();
        Packet.begin();
        Packet.pushNumber(unitStats[offset + 0]);
        Packet.appendEntry(1, 79, text);
        Packet.begin();
        if (unitStats[offset + 3] != 1) {
            Packet.pushNumber(unitStats[offset + 2]);
            Packet.pushNumber(unitStats[offset + 3]);
            Packet.appendEntry(1, 80, text);
        } else {
            Packet.pushNumber(unitStats[offset + 3]);
            Packet.appendEntry(1, 81, text);
        }
        EntityType ammo;
        if ((ammo = EntityType.lookup(6, 2, unitStats[offset + 4])) != null) {
            Packet.appendEntry(1, 78, text);
            Packet.appendEntry(2, ammo.nameId, text);
        }
        return text;
    }

    public static final Packet describeArmor(int slot) {
        // Entry 82 shows slot 2's value unless the slot is -1. Entry 83 is always added.
        Packet text = Packet.obtain();
        if (slot != -1) {
            Packet.begin();
            Packet.pushNumber(GameState.slotCounts.get(2));
            Packet.appendEntry(1, 82, text);
        }
        Packet.appendEntry(1, 83, text);
        return text;
    }

    // Maps a squared distance to its range tier.
    public static final int tierOf(int distanceSquared) {
        // Returns the first tier whose limit the value is below, so 5000 gives tier 1 and 0 gives
        // 0. Anything at or above thresholds[14] returns 15.
        for (int tier = 0; tier < thresholds.length - 1; tier++) {
            if (distanceSquared < thresholds[tier]) {
                return tier;
            }
        }
        return thresholds.length - 1;
    }

    public static final void endBattle() {
        // Phase 1 and null sides. No other exchange field is reset here.
        phase = 1;
        attacker = null;
        target = null;
    }

    // Resolves missiles that reached their end point and spawns their impact effects.
    private static void updateMissiles() {
        // A unit attack outside actions 28, 30, 36, 43 and 44 resolves nothing until the
        // attacker's animation frame has moved past 0.
        if (attacker != null && (1L << actionId & 0x181050000000L) == 0L) {
            int attackerOffset = attacker.getIndex();
            if (((MapRenderer.objectFlags[attackerOffset] & 0xff00) >> 8 & 0xf) == 0) {
                return;
            }
        }
        if (missileCount > 0) {
            int impactFrame = 0;
            for (int index = 0; index < missileCount; index++) {
                Missile missile;
                // Missiles whose flag 2 is clear have reached their end point. Each one is
                // finished and removed, and may leave an impact effect.
                if (((missile = activeMissiles[index]).flags & 2) == 0) {
                    int impactX = missile.path[3];
                    int impactY = missile.path[4];
                    short impactZ = missile.path[5];
                    // Weapon type 7 falls through into case 2's sound and test. A hit on the
                    // player while status value 9 is positive shows impact 208 half a facing step
                    // in front.
                    switch (weaponType) {
                        case 1:
                            missileKind = 242;
                            impactFrame = 4;
                            Game.shake(500, 4, 500);
                            Sound.playSound(10);
                            break;
                        case 7:
                            missileKind = 0;
                        case 2:
                            Sound.playSound(10);
                            if (target == null && resultFlags != 0 && GameState.statusValues[9] > 0) {
                                missileKind = 208;
                                impactX += Game.facingX >> 1;
                                impactY += Game.facingY >> 1;
                                impactFrame = 3;
                            } else if (weaponType == 2) {
                                missileKind = 242;
                                impactFrame = 4;
                            }
                            break;
                        case 3:
                            missileKind = 230;
                            Sound.playSound(13);
                            break;
                        case 5:
                            missileKind = 0;
                            Effects.spawnAt(1, -1, missile.objectIndex);
                            Sound.playSound(10);
                            break;
                        case 6:
                            Sound.playSound(13);
                            break;
                        default:
                            missileKind = 0;
                            break;
                    }
                    GameWorld.finishEffect(missile);
                    // Impacts appear for player attacks, and for unit attacks that hit the player.
                    // phaseDeadline is pushed to the end of the impact.
                    if (missileKind != 0 && (attacker == null || target == null && resultFlags != 0)) {
                        Missile impact = GameWorld.spawnProjectile(missileKind, impactX, impactY, impactZ);
                        impact.flags |= 0x800;
                        phaseDeadline = App.elapsedTime + impact.duration;
                        MapRenderer.objectData[MapRenderer.objectShade + impact.objectIndex] = (short) impactFrame;
                        MapRenderer.objectData[MapRenderer.objectScale + impact.objectIndex] = 64;
                        if (attacker != null) {
                            // The owner's object index is the low 16 bits of its flags minus 1,
                            // and its mirror bit is copied onto the impact.
                            int ownerOffset = (attacker.flags & 0xffff) - 1;
                            if ((MapRenderer.objectFlags[ownerOffset] & 0x20000) != 0) {
                                MapRenderer.objectFlags[impact.objectIndex] |= 0x20000;
                            }
                        }
                    }
                    // Later entries shift down one slot to keep the array packed from index 0.
                    for (int later = index + 1; later < missileCount; later++) {
                        activeMissiles[later - 1] = activeMissiles[later];
                    }
                    missileCount--;
                    // A weapon-8 hit damages the entity found at the impact point. That can be any
                    // non-category-10 entity or a subtype-8 object, and one other than the target
                    // is resolved when beaten. Other weapon types mark the result as ready.
                    if (weaponType == 8 && (actionFlags & 0x1007) != 0) {
                        Unit hit;
                        if ((hit = GameWorld.entityAtMatching(impactX, impactY, 1028)) != null
                                && (hit.kind.category != 10 || hit.kind.category == 10 && hit.kind.subtype == 8)) {
                            hit.tryAttack(totalDamage, attacker);
                            if (hit != target && hit.state.stats.get(0) <= 0) {
                                hit.resolveCombat(true, attacker);
                            }
                        }
                    } else {
                        hitPending = true;
                    }
                }
            }
        } else if (actionId != 43 && actionId != 44 || attacker == null || attacker.kind.subtype == 10) {
            if (actionId == 45) {
                missileKind = 245;
                int[] position;
                if (GameWorld.isFacingTile((position = attacker.getPosition())[0] >> 6, position[1] >> 6)) {
                    Missile impact = GameWorld.spawnProjectile(missileKind, Game.playerX, Game.playerY, Game.cameraZ);
                    impact.flags |= 0x800;
                    MapRenderer.objectData[MapRenderer.objectShade + impact.objectIndex] = 5;
                    int ownerOffset = (attacker.flags & 0xffff) - 1;
                    if ((MapRenderer.objectFlags[ownerOffset] & 0x20000) != 0) {
                        MapRenderer.objectFlags[impact.objectIndex] |= 0x20000;
                    }
                }
            }
        } else {
            missileKind = 246;
            int[] position;
            if (GameWorld.isFacingTile((position = attacker.getPosition())[0] >> 6, position[1] >> 6)) {
                Missile impact = GameWorld.spawnProjectile(missileKind, Game.playerX, Game.playerY, Game.cameraZ);
                impact.flags |= 0x800;
                phaseDeadline += impact.duration;
                MapRenderer.objectData[MapRenderer.objectShade + impact.objectIndex] = 4;
                int ownerOffset = (attacker.flags & 0xffff) - 1;
                if ((MapRenderer.objectFlags[ownerOffset] & 0x20000) != 0) {
                    MapRenderer.objectFlags[impact.objectIndex] |= 0x20000;
                }
            }
        }
        // Applies the step's result once it is ready: to the player when target is null, otherwise
        // to the target unit.
        if (hitPending) {
            if (target == null) {
                resolveEnemyHit();
                hitPending = false;
                return;
            }
            resolveHit();
            hitPending = false;
        }
    }

    // Spawns the projectile for the current action and aims it at the target.
    private static void launchMissiles() {
        // Defaults: 256 units per second, and both ends pulled in 16 units along the main axis.
        int speed = 256;
        int keepFlags = 1;
        int startInset = 16;
        int endInset = 16;
        // Sideways miss offset: -16 when missSide is 0, +16 when it is 1.
        missSide = App.nextRandom() > 1073741823 ? 1 : 0;
        int sideOffset = ((missSide << 1) - 1) * 16;
        int fromX;
        int fromY;
        int fromZ;
        // The player fires from the saved position at ground height plus 32, with no start inset.
        if (attacker == null) {
            fromX = GameWorld.savedPlayerX;
            fromY = GameWorld.savedPlayerY;
            fromZ = MapRenderer.heightAt(fromX, fromY) + 32;
            startInset = 0;
        } else {
            int attackerOffset = (attacker.flags & 0xffff) - 1;
            fromX = MapRenderer.objectData[MapRenderer.objectX + attackerOffset];
            fromY = MapRenderer.objectData[MapRenderer.objectY + attackerOffset];
            fromZ = MapRenderer.objectData[MapRenderer.objectZ + attackerOffset];
        }
        int toX;
        int toY;
        int toZ;
        if (target == null) {
            toX = GameWorld.savedPlayerX;
            toY = GameWorld.savedPlayerY;
            toZ = MapRenderer.heightAt(toX, toY) + 32;
        } else if (targetCategory == 0) {
            toX = GameWorld.hitX;
            toY = GameWorld.hitY;
            toZ = GameWorld.hitZ;
        } else {
            int targetOffset = (target.flags & 0xffff) - 1;
            toX = MapRenderer.objectData[MapRenderer.objectX + targetOffset];
            toY = MapRenderer.objectData[MapRenderer.objectY + targetOffset];
            toZ = MapRenderer.objectData[MapRenderer.objectZ + targetOffset];
        }
        int frame;
        // The weapon type picks the model and the frame. Types without a missile set hitPending
        // and return, so the next updateMissiles resolves at once.
        switch (weaponType) {
            case 1:
                missileKind = 226;
                frame = 0;
                speed += 64;
                break;
            case 2:
                missileKind = 242;
                keepFlags = 0;
                frame = 3;
                break;
            case 3:
                missileKind = 230;
                frame = 0;
                // Type 3 expects an attacker. It sets the attacker's state flag 1 and aims 16
                // units lower.
                attacker.state.flags |= 1;
                toZ -= 16;
                break;
            case 5:
                keepFlags = 0;
                missileKind = GameState.lastEvent.modelId;
                frame = 0;
                break;
            case 6:
                missileKind = 227;
                frame = 0;
                break;
            case 7:
                frame = 3;
                missileKind = 241;
                keepFlags = 0;
                break;
            case 8:
                frame = 3;
                missileKind = 237;
                keepFlags = 0;
                break;
            default:
                missileKind = 0;
                hitPending = true;
                return;
        }
        int dx = Math.abs(toX - fromX);
        int dy = Math.abs(toY - fromY);
        // Out of range, the main axis is rescaled to the maximum range, and the shot flies to that
        // point with no inset or sideways offset. Range 3 gives 192 units: dx 400 and dy 100 move
        // toX 192 past fromX.
        if ((actionFlags & 0x400) != 0) {
            int range = unitStats[tableOffset + 3] * 64;
            endInset = 0;
            if (dx != 0 && dx > dy) {
                toX = fromX + (toX - fromX) * range / dx;
            } else if (dy != 0) {
                toY = fromY + (toY - fromY) * range / dy;
            }
            dx = Math.abs(toX - fromX);
            dy = Math.abs(toY - fromY);
            sideOffset = 0;
        } else if (resultFlags == 0) {
            if (targetCategory == 2 && targetSubtype != 8 || target == null) {
                endInset = 0;
            } else {
                sideOffset = 0;
            }
        } else {
            sideOffset = 0;
        }
        int endY;
        int endX;
        if (dy > dx) {
            // (d >> 31 << 1) + 1 is -1 for a negative d and +1 otherwise. It moves the start
            // forward and the end back along the main axis.
            int sign = (toY - fromY >> 31 << 1) + 1;
            fromY += startInset * sign;
            endY = toY + endInset * -sign;
            endX = toX + sideOffset;
        } else {
            int sign = (toX - fromX >> 31 << 1) + 1;
            fromX += startInset * sign;
            endX = toX + endInset * -sign;
            endY = toY + sideOffset;
        }
        // Weapon type 1 starts at the side: 4/64 of the side vector and 5 lower for the player, or
        // 16 to either side for a unit, depending on its mirror bit.
        if (weaponType == 1) {
            if (attacker == null) {
                fromX += 4 * MapRenderer.sideX >> 6;
                fromY += 4 * MapRenderer.sideY >> 6;
                fromZ -= 5;
            } else {
                int side = 16;
                int attackerOffset = attacker.getIndex();
                if ((MapRenderer.objectFlags[attackerOffset] & 0x20000) != 0) {
                    side = -16;
                }
                fromX += side * MapRenderer.sideX >> 6;
                fromY += side * MapRenderer.sideY >> 6;
            }
        }
        if (weaponType == 2 && attacker != null && attacker.kind.subtype == 14) {
            fromX += 28 * MapRenderer.sideX >> 6;
            fromY += 28 * MapRenderer.sideY >> 6;
            fromZ += 26;
        }
        // Flight time in ms is 1000 * main-axis distance / speed. At 320 units and speed 320 that
        // is 1000 ms.
        int duration = 1000 * Math.max(dx, dy) / speed;
        Missile missile = spawnMissile(fromX, fromY, fromZ, endX, endY, toZ, duration, frame);
        // Types 7 and 8 are fixed effects attached to an entity. The start is set equal to the end
        // and the velocity to zero. The player's effect is placed at the start point and a unit's
        // at the end point.
        if (weaponType == 7 || weaponType == 8) {
            if (attacker == null) {
                MapRenderer.objectData[MapRenderer.entityLink + missile.objectIndex] = GameState.getPlayer().findSlot();
                MapRenderer.relinkObjectAt(missile.objectIndex, missile.path[0] << 4, missile.path[1] << 4, missile.path[2] << 4);
            } else {
                MapRenderer.objectData[MapRenderer.entityLink + missile.objectIndex] = attacker.findSlot();
                MapRenderer.relinkObjectAt(missile.objectIndex, missile.path[3] << 4, missile.path[4] << 4, missile.path[5] << 4);
            }
            missile.flags |= 4;
            missile.path[0] = missile.path[3];
            missile.path[1] = missile.path[4];
            missile.path[2] = missile.path[5];
            missile.velocity[0] = missile.velocity[1] = missile.velocity[2] = 0;
            // A weapon-8 hit on a category-2 unit also places a burst on each entity found at the
            // eight neighbouring offsets whose state lacks flag 0x800. Each burst is attached to
            // the target.
            if (weaponType == 8 && target != null && target.kind.category == 2 && (actionFlags & 0x1007) != 0) {
                short centerX = missile.path[0];
                short centerY = missile.path[1];
                for (int dir = 0; dir < 8; dir++) {
                    Unit neighbour;
                    if ((neighbour = GameWorld.entityAtMatching(centerX + Game.directionTable[dir << 1], centerY + Game.directionTable[(dir << 1) + 1], 4)) != null
                            && (neighbour.state.flags & 0x800) == 0) {
                        int neighbourOffset = neighbour.getIndex();
                        short nx = MapRenderer.objectData[MapRenderer.objectX + neighbourOffset];
                        short ny = MapRenderer.objectData[MapRenderer.objectY + neighbourOffset];
                        short nz = MapRenderer.objectData[MapRenderer.objectZ + neighbourOffset];
                        Missile burst = spawnMissile(nx, ny, nz, nx, ny, nz, duration, frame);
                        burst.velocity[0] = burst.velocity[1] = burst.velocity[2] = 0;
                        burst.flags |= 4;
                        MapRenderer.relinkObjectAt(burst.objectIndex, burst.path[3] << 4, burst.path[4] << 4, burst.path[5] << 4);
                        MapRenderer.objectData[MapRenderer.entityLink + burst.objectIndex] = target.findSlot();
                        MapRenderer.objectFlags[burst.objectIndex] &= ~0x8ff00;
                    }
                }
            }
        }
        // Missiles of types 2, 5, 7 and 8 have their flag bits 0x8ff00 cleared.
        if (keepFlags == 0) {
            MapRenderer.objectFlags[missile.objectIndex] &= ~0x8ff00;
        }
        // Left clear so the result waits until updateMissiles sees the missile arrive.
        hitPending = false;
    }

    private static Missile spawnMissile(int fromX, int fromY, int fromZ, int toX, int toY, int toZ, int duration, int frame) {
        // The pool holds eight. A ninth reports error 108 and returns null.
        if (missileCount == 8) {
            App.showError(new Exception("MAX_ACTIVE_MISSILES"), 108);
            return null;
        }
        // The model's frame count is the gap between its entry and the next one in tileIndex.
        int frameCount = MapRenderer.tileIndex[missileKind + 1] - MapRenderer.tileIndex[missileKind];
        Missile missile = activeMissiles[missileCount] = GameWorld.allocEffect(missileKind, frameCount, 2562);
        missileCount++;
        // An entity link of -1 leaves the missile unattached, and the shade slot holds its frame.
        short[] objects;
        (objects = MapRenderer.objectData)[MapRenderer.entityLink + missile.objectIndex] = -1;
        objects[MapRenderer.objectShade + missile.objectIndex] = (short) frame;
        objects[MapRenderer.objectX + missile.objectIndex] = missile.path[0] = (short) fromX;
        objects[MapRenderer.objectY + missile.objectIndex] = missile.path[1] = (short) fromY;
        objects[MapRenderer.objectZ + missile.objectIndex] = missile.path[2] = (short) fromZ;
        // Bit 0x80000 is set on every missile's object.
        MapRenderer.objectFlags[missile.objectIndex] |= 0x80000;
        missile.path[3] = (short) toX;
        missile.path[4] = (short) toY;
        missile.path[5] = (short) toZ;
        missile.duration = duration;
        // Type-5 shots lob. The end is raised by min(tier, 5) * 8, or * 2 when the end is already
        // higher, and never ends below the start. Tier 3 with a lower end adds 24.
        if (weaponType == 5) {
            missile.flags |= 0x4000;
            int rise = 8;
            if (missile.path[5] > missile.path[2]) {
                rise = 2;
            }
            missile.path[5] = (short) (missile.path[5] + Math.min(distanceTier, 5) * rise);
            if (missile.path[5] < missile.path[2]) {
                missile.path[5] = missile.path[2];
            }
        }
        // Velocity is in units per second: 1000 * delta / duration. A zero duration gives a still
        // missile.
        if (duration != 0) {
            missile.velocity[0] = 1000 * (missile.path[3] - missile.path[0]) / duration;
            missile.velocity[1] = 1000 * (missile.path[4] - missile.path[1]) / duration;
            missile.velocity[2] = 1000 * (missile.path[5] - missile.path[2]) / duration;
        } else {
            missile.velocity[0] = missile.velocity[1] = missile.velocity[2] = 0;
        }
        // Kind 0 gets hidden bit 0x10000 and is not linked into the map.
        if (missileKind == 0) {
            MapRenderer.objectFlags[missile.objectIndex] |= 0x10000;
            return missile;
        }
        MapRenderer.relinkObject(missile.objectIndex);
        return missile;
    }

    /** Set by Unit.tryAttack when a boss threshold script ran for a unit with state flag 0x20. */
    public static int bossPhase;
}
