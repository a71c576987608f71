/*
 * Models one pooled map entity: pickups, damage, death and drops, turn-based AI with a bounded
 * tile path search, movement tweens, and saving and loading its map state. The low 16 bits of
 * flags hold the map-object index plus one, and most methods use that index to read and write
 * MapRenderer.objectData and objectFlags. A turn runs advanceTurn, needsRepath, resetAndChoose and
 * updateMode, which either takes one path step through startPath and searchPath or joins the rally
 * list to attack. finishMove then calls updateAiState. The search state is static and startPath
 * resets it before each search. For a given buildSaveFlags mask, writeState and readState must
 * handle the same fields in the same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Unit {
	
	/**
	 * Category, subtype and variant of this kind select the branch in most methods. resolveCombat
	 * replaces it with the category 9 entry of the same subtype and variant when a category 2 unit
	 * dies.
	 */
	public EntityType kind;
	/**
	 * Null for plain objects. grantKillRewards, writeState, readState, tickStatus and isAlive test
	 * for that, while the AI methods dereference it without a check.
	 */
	public UnitState state;
	/**
	 * Links units that share a map position; tryIntercept walks it from GameWorld.entityAt until
	 * it reaches null.
	 */
	public Unit next;
	public Unit prev;
	/**
	 * Tile on the 32-wide grid as x + y * 32, so 70 is column 6, row 2. readState rebuilds it from
	 * the pixel position when the record holds none.
	 */
	public short tileIndex;
	/**
	 * Text id of the displayed name: -1 after reset, nameId | 0x800 once initSprite runs, or a
	 * saved custom id that readState loads.
	 */
	public short spriteIndex;
	/**
	 * The low 16 bits are the map-object index plus one, so 0 makes getIndex return -1. Higher
	 * bits carry state: 0x20000 lets tryAttack and resolveCombat act, 0x400000 makes
	 * buildSaveFlags keep the full record, 0x10000 marks a hidden body, 0x1000000 a shown body,
	 * 0x2000000 a pending death function and 0x10000000 a move still in view.
	 */
	public int flags;
	/**
	 * Holds different things by kind: the stack count for slot-range stock, a millisecond deadline
	 * for category 10 subtype 3, a hit count for category 10 subtype 7, a leader slot in bits 8 to
	 * 30 for bomb followers, 0 to 2 for category 3, and a call count in tryIntercept.
	 */
	public int timer;
	/**
	 * Map position whose unit chain tryIntercept scans for a category 14 entity; this class only
	 * reads it.
	 */
	public static int interceptX = 0;
	public static int interceptY = 0;
	/**
	 * The path under construction. Each descent shifts it right two bits and puts the step's
	 * direction in the top two bits, so the first step ends up lowest of the used bits. startPath
	 * then shifts it down by 64 - depth * 2 to read that step from bits 0-1.
	 */
	private static long pathBits = 0;
	private static int depth = 0;
	/**
	 * Search depth limit, 8 by default; startPath sets it to state.target for mode 5.
	 */
	private static int maxDepth = 8;
	/**
	 * The best partial path with its depth and score, used when the goal is never reached. A score
	 * of 999999999 means nothing is recorded yet, and maximizing searches start bestScore at 0.
	 */
	private static long bestPath = 0;
	private static int bestDepth = 0;
	private static int bestScore = 999999999;
	/**
	 * Per-level candidate directions and scores. Every recursion level overwrites them, which is
	 * why searchPath packs the sorted order into a local int before descending.
	 */
	private static byte[] pathDirs = new byte[8];
	private static int[] pathScores = new int[8];
	/**
	 * One 32-bit row mask per tile row, 32 rows. startPath seeds it from blocked, so blocked tiles
	 * count as already visited.
	 */
	private static int[] visited = new int[32];
	/**
	 * Row bit masks of impassable tiles; chooseAction also reads them to check the line of fire.
	 */
	public static int[] blocked = new int[32];
	/**
	 * Mode 0 adds 30 to tiles with no clear line to the goal, mode 1 to tiles with one
	 * (subtracting when maximizing), and mode 2 applies neither. startPath picks 2 or 1.
	 */
	private static int weightMode = 2;
	/**
	 * Added to the score of a tile with a clear line to the goal. The value -4, used while chasing
	 * the player, makes such tiles win ties.
	 */
	private static int bonus = 0;
	/**
	 * When set, a sweep that first hits this unit ends the search successfully, one step short of
	 * it.
	 */
	private static Unit targetUnit;
	private static Unit sourceUnit;
	/**
	 * Bit mask of the blocker categories the search may walk through; 32 is category 5 (1 << 5),
	 * and 0 lets no blocker through. startPath also uses it as the hit mask of its final sweep.
	 */
	private static int searchLimit;
	public static int difficulty = 1;
	/**
	 * Shared buffers: moveToward keeps its direction in delta, and getPosition returns position
	 * itself, so a caller must read the values before the next call.
	 */
	private static final int[] delta = new int[2];
	private static final int[] position = new int[2];
	/**
	 * Shared two-int buffer for the results of hasCustomName, canAct and writeState.
	 */
	private static int[] scratch = new int[2];
	
	public Unit() {
	}
	
	/**
	 * False only for a category 2 subtype 4 unit whose state has flag bit 1 set.
	 */
	public final boolean isFree() {
		if (this.kind.category == 2 && this.kind.subtype == 4 && (this.state.flags & 1) != 0) {
			return false;
		}
		return true;
	}
	
	/**
	 * Clears the pooled instance for reuse. With flags 0, getIndex gives -1, and with kind null,
	 * canAct and hasCustomName return false.
	 */
	public final void reset() {
		this.kind = null;
		this.prev = null;
		this.next = null;
		this.tileIndex = 0;
		this.flags = 0;
		this.timer = 0;
		this.state = null;
		this.spriteIndex = -1;
	}
	
	/**
	 * Prepares a freshly placed unit from its kind. A category 2 unit gets copy() of row subtype *
	 * 3 + variant of BattleController.units, a terrain-height Z, a scale and flag 0x20000; other
	 * categories get only the small tweaks below.
	 */
	public final void initSprite() {
		byte category = this.kind.category;
		byte subtype = this.kind.subtype;
		// 0x800 marks spriteIndex as derived from nameId. hasCustomName compares against
		// Packet.textId to detect an unchanged name.
		this.spriteIndex = (short) (this.kind.nameId | 0x800);
		int index = this.getIndex();
		int model = (MapRenderer.objectFlags[index]) & 0xff;
		if (category == 2) {
			this.state.stats = BattleController.units[subtype * 3 + this.kind.variant].copy();
			// Parsed as config mode 4, or mode 2 with subtype below 11. Max health rises by a
			// quarter and current health is set to the same value, so 40 becomes 40 + 10 = 50.
			if ((GameWorld.configMode == 4) || (GameWorld.configMode == 2) && (this.kind.subtype < 11)) {
				int boosted = this.state.stats.get(1);
				boosted = boosted + (boosted >> 2);
				this.state.stats.set(1, boosted);
				this.state.stats.set(0, boosted);
			}
			int frame = 0;
			int size = 64;
			// Stands the unit 32 above the terrain at its x,y, then relinks its render object.
			MapRenderer.objectData[MapRenderer.objectZ + index] = (short) (32 + MapRenderer.heightAt(MapRenderer.objectData[MapRenderer.objectX
					+ index], MapRenderer.objectData[MapRenderer.objectY + index]));
			MapRenderer.relinkObject(index);
			// Scale defaults to 64. Subtype 8 uses 50, 58 or 66 for variants 0 to 2, and subtype
			// 10 uses 88.
			if (subtype == 8) {
				if (this.kind.variant == 0) {
					size = 50;
				} else if (this.kind.variant == 1) {
					size = 58;
				} else if (this.kind.variant == 2) {
					size = 66;
				}
			} else if (subtype == 10) {
				size = 88;
			}
			MapRenderer.objectData[MapRenderer.objectScale + index] = (short) size;
			MapRenderer.objectData[MapRenderer.objectShade + index] = ((short) frame);
			// tryAttack requires 0x20000 before it applies any damage.
			this.flags |= 0x20000;
			return;
		}
		// Category 7 other than subtype 3 clears object bit 0x10000, which isAlive reads as
		// hidden. Model 173 is also shrunk to scale 32.
		if ((category == 7) && (subtype != 3)) {
			MapRenderer.objectFlags[index] &= 0xfffeffff;
			if (model == 173) {
				MapRenderer.objectData[MapRenderer.objectScale + index] = 32;
				return;
			}
		} else {
			if ((category == 6) && (subtype == 2) && (this.kind.variant == 7)) {
				MapRenderer.objectData[MapRenderer.objectScale + index] = 32;
				return;
			}
			// Category 10 and category 9 subtype 15 become hittable. Category 9 subtype 15 also
			// gets 0x400000, so buildSaveFlags stores its full record.
			if (category == 10) {
				this.flags |= 0x20000;
				return;
			}
			if (this.kind.category == 9 && this.kind.subtype == 15) {
				this.flags |= 0x420000;
				return;
			}
			// Timer 1 on category 3 is one of the 0 to 2 values that buildSaveFlags encodes.
			if (category == 3) {
				this.timer = 1;
			}
		}
	}

	/**
	 * An index of -1 means no map object; callers index the MapRenderer arrays with it directly.
	 */
	public final int getIndex() {
		return (this.flags & 0xffff) - 1;
	}

	/**
	 * Returns true when the touch was handled. Categories 11 and 6 try pickUp. Category 8 always
	 * counts as handled: subtype 0 deals 20 through takeDamage, and subtype 1 does the same while
	 * actionData[9] is 0 and also starts action 13. Every other category returns false.
	 */
	public final boolean tryAction() {
		byte category;
		
		if ((category = this.kind.category) != 11 && category != 6) {
			if (category == 8) {
				if ((this.kind.subtype == 1) && (GameState.actionData[9] == 0)) {
					GameState.showHitAlert(null, false);
					GameState.takeDamage(20, this, true);
					GameState.startAction(13, 5, 3);
					GameState.recalcStatusValues();
				} else if (this.kind.subtype == 0) {
					GameState.showHitAlert(null, false);
					GameState.takeDamage(20, this, true);
				}
				return true;
			}
		}else if (this.pickUp()) {
			// modelId goes into statRecord[11] before script 11 runs, so the script can read it.
			// kind is still set here even though pickUp has already removed the unit.
			GameWorld.statRecord[11] = this.kind.modelId;
			GameWorld.runScript(11);
			// Slot-range stock is unlinked from its map object and loses its kind, so later calls
			// see it as empty.
			if (this.isInSlotRange()) {
				MapRenderer.objectData[MapRenderer.entityLink + this.getIndex()] = -1;
				this.kind = null;
			}
			return true;
		}
		return false;
	}

	/**
	 * Applies the unit's effect by subtype and posts a HUD message; on success it removes the unit
	 * and plays sound 8. A refused effect returns false and leaves the unit in place. Subtypes
	 * with no branch below apply nothing but are still removed.
	 */
	public final boolean pickUp() {
		// Items, gold (GameState.applyEffect 3) and armour.
		if ((this.kind.subtype == 0) || (this.kind.subtype == 3) || (this.kind.subtype == 6)) {
			// Stock in the slot range holds its stack size in timer; an item on the map gives 1.
			int amount = 1;
			if (this.isInSlotRange()) {
				amount = this.timer;
			}
			// On refusal the nameId text goes into HUD message 85 and the item stays.
			if (!GameState.applyEffect(this.kind.subtype, this.kind.variant, amount, false)) {
				Packet message = HudOverlay.acquireEntry(2);
				Packet.begin();
				Packet.pushTextEntry(2, this.kind.nameId);
				Packet.appendEntry(1, 85, message);
				HudOverlay.commitEntry();
				return false;
			}
			Packet.begin();
			// Variants 19 and 20 of subtype 0 post message 86 with stack flag 4 instead of the
			// named message 87.
			if ((this.kind.subtype == 0)
					&& ((this.kind.variant == 19) || (this.kind.variant == 20))) {
				Packet.appendEntry(1, 86, HudOverlay.acquireEntry(3));
				HudOverlay.stackFlags[HudOverlay.stackSize] |= 4;
			} else {
				Packet message = HudOverlay.acquireEntry(1);
				Packet.pushTextEntry(2, this.kind.labelId);
				Packet.appendEntry(1, 87, message);
			}
			HudOverlay.commitEntry();
			// Only map-placed items score, and never variant 18.
			if (!this.isInSlotRange() && this.kind.variant != 18) {
				GameWorld.addScoreAt(this.getIndex(), 1);
			}
		} else if (this.kind.subtype == 4) {
			int cost;
			// Subtype 4 charges gold: 40 for variants 0 and 2, otherwise 20. If the charge is
			// refused, text 45 is shown and the pickup fails.
			if ((this.kind.variant == 0) || (this.kind.variant == 2)) {
				cost = 40;
			} else {
				cost = 20;
			}
			if (!GameState.applyEffect(3, 0, -cost, true)) {
				HudOverlay.pushTextWithFlags((short) 45, 2);
				return false;
			}
		} else if (this.kind.subtype == 2) {
			int count;
			// Subtype 2 gives its stack count, or 2 + nextRandom() % 4 when on the map; a draw of
			// 7 gives 2 + 3 = 5.
			if (this.isInSlotRange()) {
				count = this.timer;
			} else {
				count = 2 + App.nextRandom() % 4;
			}
			if (!GameState.applyEffect(2, this.kind.variant, count, false)) {
				HudOverlay.pushText((short) 89);
				return false;
			}else {
				Packet message = HudOverlay.acquireEntry(1);
				Packet.begin();
				Packet.pushNumber(count);
				// name is a pooled Packet holding the unit's text; it is released once message 88
				// has been built.
				Packet name = Packet.obtain();
				Packet.appendText(this.spriteIndex, name);
				Packet.pushArg(name);
				Packet.appendEntry(1, 88, message);
				HudOverlay.commitEntry();
				name.release();
				if (!this.isInSlotRange()) {
					GameWorld.addScoreAt(this.getIndex(),
							1);
				}
			}
		} else if (this.kind.subtype == 1) {
			// Subtype 1 always applies effect 1. If column 5 of its 9-byte unitStats row is
			// nonzero, it also grants effect 2 for the id in column 4: 8 for variants 9 and 10
			// (mask 0x600), 100 for variant 14, and 10 otherwise.
			GameState.applyEffect(1, this.kind.variant, 1, false);
			int row = this.kind.variant * 9;
			if (BattleController.unitStats[row + 5] != 0) {
				if ((1L << this.kind.variant & 0x600L) != 0L) {
					GameState.applyEffect(2, BattleController.unitStats[row + 4], 8, true);
				} else if (this.kind.variant == 14) {
					GameState.applyEffect(2, BattleController.unitStats[row + 4], 100, true);
				} else {
					GameState.applyEffect(2, BattleController.unitStats[row + 4], 10, true);
				}
			}
			Packet message = HudOverlay.acquireEntry(1);
			Packet.begin();
			Packet.pushTextEntry(2, this.kind.labelId);
			Packet.appendEntry(1, 87, message);
			HudOverlay.commitEntry();
			GameState.unlockFlag(this.kind.variant, false);
			if (!this.isInSlotRange()) {
				GameWorld.addScoreAt(this.getIndex(), 1);
			}
		}
		// Every successful branch ends here; each failure returned earlier.
		GameWorld.removeUnit(this);
		Sound.playSound(8);
		return true;
	}

	/**
	 * Deals amount to this unit and returns true only when a boss threshold script returned
	 * nonzero. Without flag 0x20000 nothing happens. Category 2 loses health, explosives arm a
	 * fuse missile, and category 10 objects react by subtype; other categories are left untouched.
	 * Death is not handled here: tickStatus, for one, checks health afterwards and calls
	 * resolveCombat.
	 */
	public final boolean tryAttack(int amount, Unit source) {
		boolean hit = false;
		int index = this.getIndex();
		if ((this.flags & 0x20000) == 0) {
			return false;
		}
		if (this.kind.category == 2) {
			int hp = this.state.stats.get(0);
			int maxHp = this.state.stats.get(1);
			hp -= amount;
			// State flag 4 keeps the unit at 1 health; resolveCombat also refuses to act on a unit
			// with this flag.
			if ((this.state.flags & 4) != 0)
            {
                if (hp <= 0)
                    hp = 1;
            }
			// A boss runs script 2, 3 or 4 when a hit crosses 75%, 50% or 25% of max health, one
			// script per hit. Health is then clamped so a large hit cannot skip the next phase.
			// With max 200 (thresholds 150, 100 and 50), 160 minus 80 gives 80, which crosses 150,
			// runs script 2 and is raised to 101.
			if (this.kind.subtype >= 11 && this.kind.subtype <= 14) {
				int half = maxHp >> 1;
				int quarter = half >> 1;
				int threshold75 = maxHp - quarter;
				if (hp <= threshold75 && hp + amount > threshold75) {
					hit = GameWorld.runScript(2) != 0;
					if (hp < half)
						hp = half + 1;
				}else if (hp <= half && hp + amount > half) {
					hit = GameWorld.runScript(3) != 0;
					if (hp < quarter)
						hp = quarter + 1;
				}else if (hp <= quarter && hp + amount > quarter) {
					hit = GameWorld.runScript(4) != 0 ;
				}
				// A hit reported by the script on a unit with state flag 0x20 sets bossPhase to 1.
				if (hit)
					if ((this.state.flags & 0x20) != 0) BattleController.bossPhase = 1;
			}
			this.state.stats.set(0, hp);
			if (hp > 0) {
				// Sets animation bits 8-15 to 0x60 and holds the unit for 250 ms. This is skipped
				// when a battle action is running on a target other than subtype 10, or when
				// status bit 2 is set.
				if ((BattleController.actionStage == 0 || BattleController.target.kind.subtype == 10) && (0 == (this.state.statusFlags & 2))) {
			         MapRenderer.objectFlags[index] = MapRenderer.objectFlags[index] & 0xffff00ff | 0x6000;
			         this.state.nextActionTime = App.elapsedTime + 250;
			    }
				// A subtype 14 unit in mode 6 gets nextActionTime Integer.MAX_VALUE and keeps its
				// order; any other survivor loses its order.
				if (this.kind.subtype == 14 && this.state.mode == 6)
				{
			         this.state.nextActionTime = Integer.MAX_VALUE;
				}else
					this.state.clearOrder();
				// A subtype 2 unit below half health flees one time in four, when the low two
				// random bits are zero. It shows text 90 with its name and enters mode 4 with
				// target 2 to 4, the turn limit that needsRepath compares turnCount against.
				if ((hp < (maxHp >> 1)) && (this.kind.subtype == 2) && (0 == (this.state.statusFlags & 2)) && ((App.nextRandom() & 3) == 0)) {
					Packet.begin();
					Packet name = Packet.obtain();
					Packet.appendText(this.spriteIndex, name);
					Packet.pushArg(name);
					HudOverlay.pushText((short) 90);
					name.release();
					this.state.clearOrder();
					this.state.mode = 4;
					this.state.target = 2 + (App.nextRandom() & 0xFF) % 3;
				}
			} else if (0 == (this.state.statusFlags & 2)) {
		         MapRenderer.objectFlags[index] = MapRenderer.objectFlags[index] & 0xffff00ff | 0x6000;
		         if (BattleController.bossPhase > 0)
		        	 this.state.nextActionTime = App.elapsedTime + 250;
		         else if (BattleController.actionStage != 0)
		        	 this.state.nextActionTime = BattleController.phaseEnd + 200;
		         else 
		        	 this.state.nextActionTime = App.elapsedTime + 250 + 200;
		         MapRenderer.alertsDisabled = false;
		    }
		} else if (this.isExplosive()) {
			int posX = MapRenderer.objectData[MapRenderer.objectX + index];
			int posY = MapRenderer.objectData[MapRenderer.objectY + index];
			int posZ = MapRenderer.objectData[MapRenderer.objectZ + index];
			if (!GameWorld.isLevelActive())
				GameWorld.spawnProjectile(234, posX, posY, posZ);
			Missile missile = GameWorld.spawnProjectile(242, posX, posY, posZ);
			missile.flags |= 0x800;
			missile.owner = this;
			GameWorld.removeFromBucket(this);
			// activeChasers counts live charges, and resolveCombat decrements it when the charge
			// goes off.
			GameWorld.activeChasers++;
		} else {
			byte category = this.kind.category;
			if (category == 10) {
				byte subtype = this.kind.subtype;
				// Subtype 3 switches the animation to 1 and stores a deadline 200 ms ahead in
				// timer.
				if (subtype == 3) {
					MapRenderer.objectFlags[index] = MapRenderer.objectFlags[index] & 0xffff00ff | 0x100;
					this.timer = App.elapsedMillis() + 200;
				}else if (subtype == 1) {
			          Effects.spawnAt(2, -8826361, index);
			          GameWorld.removeUnit(this);
			     }else if (subtype == 8) {
			          Effects.spawnAt(1, -1, index);
			          this.resolveCombat(false, source);
			     }else if (subtype == 7) {
			          boolean destroyed = true;
			          if ((BattleController.target == this) && 
			           ((1L << GameState.slotCounts.target & 0x7F0) != 0L)) {
			           this.timer += 1;
			           destroyed = this.timer > 2;
			          }
			          if (destroyed) {
			           Effects.spawnAt(2, -8826361, index);
			           GameWorld.removeUnit(this);
			           this.flags |= 4194304;
			           MapRenderer.objectFlags[index] |= 65536;
			          }
			     }else if ((subtype == 5) || (subtype == 0)) {
						Effects.spawnAt(2, -8826361, index);
						GameWorld.removeUnit(this);
						this.flags |= 4194304;
						MapRenderer.objectFlags[index] |= 65536;
					}else if ((subtype == 10) || (subtype == 11)) {
						Effects.spawnAt(1, -1, index);
						GameWorld.removeFromBucket(this);
						MapRenderer.objectFlags[index] = MapRenderer.objectFlags[index] & 0xffff00ff | 0x200;
						this.flags |= 4194304;
					}else {
						if (subtype == 9) {
							Effects.spawnAt(1, -7267291, index);
						}
						GameWorld.removeUnit(this);
						this.flags |= 4194304;
						MapRenderer.objectFlags[index] |= 65536;
					}
			}
		}
		return hit;
	}

	/**
	 * Skipped when there is no state or state flag 0x80 is set. Bosses (subtype 11 and up) add 130
	 * to the stats reward.
	 */
	public final void grantKillRewards(boolean grantExperience) {
		if ((this.state != null) && ((this.state.flags & 128) == 0)) {
			GameState.countPieces();
			int[] progress = GameState.countResult;
			if (grantExperience) {
				int reward = this.state.stats.rewardValue();
				if (this.kind.subtype >= 11) {
					reward += 130;
				}
				GameState.addExperience(reward);
			}
			// Runs when countPieces reports equal counts and this level's bit in bonusCount is
			// clear. It grants a sixteenth of the current level's experience span once and sets
			// the bit. With 800 and 480 needed for this level and the last, that is 320 >> 4 = 20.
			// Level index 1 uses bit 0.
			if ((progress[0] == progress[1])
					&& ((GameState.bonusCount & 1 << (Game.currentLevelIndex - 1)) == 0)) {
				GameState.tryPlayCommand(Game.currentLevelIndex, 2);
				GameState.addExperience((GameState.experienceForLevel(GameState.level) - GameState.experienceForLevel(GameState.level - 1)) >> 4);
				GameState.bonusCount |= 1 << (Game.currentLevelIndex - 1);
			}
		}
	}

	/**
	 * Carries out a death or destruction once. It needs flag 0x20000 and clears it at once, so a
	 * repeat call does nothing, and state flag 4 blocks it entirely. Object flag edits go to the
	 * local objectState, which is written back at the end and so replaces any write to
	 * objectFlags[index] made by calls in between. reward allows experience and drops.
	 */
	public final void resolveCombat(boolean reward, Unit killer) {
		int index = this.getIndex();
		int posX = MapRenderer.objectData[MapRenderer.objectX + index];
		int posY = MapRenderer.objectData[MapRenderer.objectY + index];
		int objectState = MapRenderer.objectFlags[index];
		if (((this.flags & 0x20000) != 0)
				&& ((this.state == null) || ((this.state.flags & 4) == 0))) {
			this.flags &= 0xfffdffff;
			int category = this.kind.category;
			int subtype = this.kind.subtype;
			if (this.isExplosive()) {
				if (Game.musicState == 1) {
					Game.playMusic(3);
				}
				// Explosives deal 40, except category 14 subtype 6, which rolls between
				// unitStats[99] and [100]. With 30 and 70 and a byte of 128, the damage is 30 +
				// (40 * 128 >> 8) = 50.
				int damage = 40;
				if ((category == 14) && (subtype == 6)) {
					int minDamage = BattleController.unitStats[99];
					damage = minDamage + ((BattleController.unitStats[100] - minDamage) * App.nextByte()
							>> 8);
				}
				// Undoes the increment that tryAttack made when the charge was armed.
				GameWorld.activeChasers--;
				Sound.playSound(10);
				// Damage lands only while no level is active: full damage on the blast tile and
				// half on the ring of radius 1. Pixel positions >> 6 give tiles.
				if (!GameWorld.isLevelActive()) {
					BattleController.damageCellExtended(posX >> 6, posY >> 6, posX >> 6, posY >> 6,
							0, damage, this, true);
					BattleController.splashAround(posX >> 6, posY >> 6, 1, damage / 2,
							this);
				}
				GameWorld.runScript(posX >> 6, posY >> 6,
						20468, true);
				objectState |= 65536;
				GameWorld.removeUnit(this);
				// Slot-range stock clears 0x400000; anything else sets it.
				if (this.isInSlotRange()) {
					this.flags &= 0xffbfffff;
				} else {
					this.flags |= 4194304;
				}
				if (category == 10) {
					GameWorld.countRetirements(index);
				}
				Game.shake(500, 4, 500);
			} else if (category == 10) {
				Packet.begin();
				Packet name = Packet.obtain();
				Packet.appendText(this.spriteIndex, name);
				Packet.pushArg(name);
				HudOverlay.pushText((short) 91);
				name.release();
				GameState.addExperience(5);
				byte current = this.kind.subtype;
				if (current == 3) {
					this.flags |= 4194304;
					GameWorld.removeFromBucket(this);
				} else if (current == 8) {
					spawnDropFor(killer);
					GameWorld.removeUnit(this);
					this.flags |= 4194304;
					objectState |= 65536;
				}
				// Subtypes 8 and 10 are not counted, matching the retirementCount increment in
				// readState.
				if (((this.kind.subtype != 8))
						&& ((this.kind.subtype != 10))) {
					GameWorld.countRetirements(index);
				}
			} else if (category == 9) {
				objectState |= 65536;
				this.flags |= 4259840;
				this.flags &= 0xfff7ffff;
				if (null != this.state) {
					this.state.statusFlags = 0;
				}
				GameState.counters[4] += 1;
				GameWorld.removeFromBucket(this);
			} else if (category == 2) {
				this.flags |= 4194304;
				this.state.clearOrder();
				GameWorld.finishTweens(this.getIndex());
				objectState = objectState & 0xffff00ff | 0x7000;
				this.state.nextActionTime = App.elapsedTime;
				// A unit that is already hidden hides its object. Otherwise it becomes a shown
				// body with 0x1000000 and 0x20000, and hideStackedCorpses hides the third and
				// later matching bodies on the idle ring at this spot.
				if ((this.flags & 0x10000) != 0) {
					objectState |= 65536;
				} else {
					this.flags |= 0x1020000;
					hideStackedCorpses(posX, posY);
				}
				if ((0 == (this.state.statusFlags & 2))
						&& (0 == (this.state.statusFlags & 1))) {
					// This clears the status counter bits 5 to 14 and then sets 10400 (0x28A0),
					// the same pattern tickStatus uses after a kill.
					this.state.statusFlags &= 0xffff801f;
					this.state.statusFlags |= 10400;
				} else {
					this.state.resetStatus();
				}
				// In config mode 4, unless state flag 64 is set, statusFlags gets a random delay
				// of 2 to 4 shifted left 9 and status bit 2 is set.
				if ((GameWorld.configMode == 4)
						&& ((this.state.flags & 64) == 0)) {
					int delay = 2 + App.nextRandom() % 3;
					this.state.statusFlags &= 0xfffff9fb;
					this.state.statusFlags |= delay << 9;
					this.state.statusFlags = ((short) (this.state.statusFlags | 4));
				}
				// The unit leaves the turn queue and the rally list before its kind changes below.
				GameWorld.dequeueEntity(this);
				removeFromList();
				// Bosses clear hasExtra and run script 5. Subtype 9 leaves a kind 192 projectile
				// and is hidden, and subtype 10 is hidden as well.
				if ((subtype >= 11) && (subtype <= 14)) {
					GameState.hasExtra = false;
					GameWorld.runScript(5);
				} else if (subtype == 9) {
					GameWorld.spawnProjectile(192, posX, posY,
							MapRenderer.objectData[MapRenderer.objectZ + index]);
					objectState |= 65536;
				} else if (subtype == 10) {
					objectState |= 65536;
				}
				this.grantKillRewards(reward);
				if (((this.flags & 0x10000) != 0)
						|| (subtype == 9)
						|| (subtype == 10)) {
					// Hidden bodies and subtypes 9 and 10 lose 0x1000000 and 0x20000, become
					// hidden and leave their bucket.
					this.flags = (this.flags & 0xfefdffff | 0x10000);
					GameWorld.removeFromBucket(this);
				}
				// From here on the unit is the category 9 entry of the same subtype and variant,
				// with that kind's name.
				this.kind = EntityType.lookup(9, subtype,
						this.kind.variant);
				this.spriteIndex = (short) (this.kind.nameId | 0x800);
				// A drop needs reward, no state flag 0x80, and neither 0x2000000 nor 0x80000.
				// Subtype 10 judges its killer; the others drop as an ordinary kill.
				if ((reward) && 
						((this.state.flags & 0x80) == 0) && 
						((this.flags & 0x2000000) == 0) && 
						((this.flags & 0x80000) == 0)) {
					if (subtype == 10) {
						this.spawnDropFor(killer);
					}else {
						this.spawnDrop(0);
					}
				}
				Game.refreshHud();
				// Each of the four bombSlots entries whose follower has timer bits 8-30 equal to
				// this unit's slot has that follower dropped to 32 above the terrain under it.
				short slot = this.findSlot();
				int[] followers = GameWorld.bombSlots;
				for (int j = 0; j < 4; j++) {
					if (followers[j] != 0) {
						Unit unit = GameWorld.entityPool[followers[j]];
						int leader = (unit.timer & 0x7fffff00) >> 8;
						if ((leader != 0) && (leader == slot)) {
							int followerIndex = unit.getIndex();
							MapRenderer.objectData[MapRenderer.objectZ + followerIndex] = ((short) (32 + MapRenderer
									.heightAt(MapRenderer.objectData[MapRenderer.objectX + followerIndex],
											MapRenderer.objectData[MapRenderer.objectY + followerIndex])));
						}
					}
				}
				// In config mode 4 the status delay is set as above. A unit flagged 0x80000 is
				// instead hidden like category 9 and leaves a kind 192 projectile 20 below its Z,
				// with flag 0x400, end scale 96, alpha 127 and scale rate 38.
				if ((GameWorld.configMode == 4)
						&& ((this.state.flags & 64) == 0)
						&& ((this.flags & 0x80000) == 0)) {
					int delay = 2 + App.nextRandom() % 3;
					this.state.statusFlags |= delay << 9;
					this.state.statusFlags = ((short) (this.state.statusFlags | 4));
				} else if ((this.flags & 0x80000) != 0) {
					objectState |= 65536;
					this.flags |= 4259840;
					this.flags &= 0xfff7ffff;
					GameState.counters[4] += 1;
					GameWorld.removeFromBucket(this);
					Missile missile = GameWorld.spawnProjectile(192,
							MapRenderer.objectData[MapRenderer.objectX + index],
							MapRenderer.objectData[MapRenderer.objectY + index],
							MapRenderer.objectData[MapRenderer.objectZ + index] - 20);
					missile.flags |= 0x400;
					missile.endScale = 96;
					missile.alpha = 127;
					missile.scaleRate = 38;
				}
			}
			// The death function runs once; its flag is cleared right after.
			if ((this.flags & 0x2000000) != 0) {
				GameWorld.fireDeathFunction(this, isSpecialKiller(killer));
				this.flags &= 0xfdffffff;
			}
			MapRenderer.objectFlags[index] = objectState;
			MapRenderer.needsRedraw = true;
		}
	}

	/**
	 * Passes 1 to spawnDrop when the killer is an explosive (category 14 subtype 6 or category 10
	 * subtype 2), category 8 subtype 1, or the player while slotCounts.target is 12 or 13 (mask
	 * 0x3000). A null killer gives 0.
	 */
	private void spawnDropFor(Unit killer) {
		int specialKill = 0;
		if (killer != null) {
			byte category = killer.kind.category;
			byte subtype = killer.kind.subtype;

			if (((category == 14) && (subtype == 6))
					|| ((category == 10) && (subtype == 2))
					|| ((category == 8) && (subtype == 1))
					|| ((killer == GameState.getPlayer()) && ((1L << GameState.slotCounts.target & 0x3000L) != 0L))) {
				specialKill = 1;
			}
		}
		this.spawnDrop(specialKill);
	}

	/**
	 * Like the test in spawnDropFor but narrower: the player counts only with slotCounts.target
	 * 12, and category 8 subtype 1 does not count.
	 */
	private boolean isSpecialKiller(Unit killer) {
		boolean special = false;
		if ((killer == GameState.getPlayer()) && (GameState.slotCounts.target == 12)) {
			special = true;
		} else if ((killer != null) && (((killer.kind.category == 10) && (killer.kind.subtype == 2)) || ((killer.kind.category == 14) && (killer.kind.subtype == 6)))) {
			special = true;
		}
		return special;
	}

	/**
	 * Spawns at most one drop at the object's x,y through EntityType.forModel, with a count and a
	 * hop setting. Both random bytes are drawn on every call, even when the drop is fixed or the
	 * roll fails.
	 */
	private void spawnDrop(int specialKill) {
		int index = this.getIndex();
		int model = 0;
		byte subtype = this.kind.subtype;
		int count = 1;
		boolean hop = true;
		short roll = App.nextByte();
		short secondRoll = App.nextByte();
		int special;
		// special is set for category 9 subtype 10. fixedDrop is also set for category 10 subtype
		// 8. Those drops always use model 117, or 118 when specialKill is 1.
		int fixedDrop = ((special = (this.kind.category == 9) && (this.kind.subtype == 10) ? 1 : 0) == 0)
				&& ((this.kind.category != 10) || (subtype != 8)) ? 0 : 1;
		if (fixedDrop != 0) {
			if (specialKill == 1) {
				model = 118;
			} else {
				model = 117;
			}
			// Fixed drops are placed without hop; every other drop keeps hop true.
			hop = false;
		}else if (this.kind.category == 9) {
			// Ordinary drops need a roll of 145 or more out of 256, about 43%, unless
			// GameState.locked.
			if ((GameState.locked) || (roll >= 145)) {
				// For subtypes 0 and 1, a second roll below 70 gives 113. Otherwise variant 2
				// gives 116 in config mode 4 or two of 89. Otherwise a roll below 204, subtype 0
				// or mode 4 gives four of 85, and anything else gives 5. A second roll of 150 on
				// subtype 1 variant 0 gives four of 85.
				if ((subtype == 1) || (subtype == 0)) {
					if (secondRoll < 70) {
						model = 113;
						hop = true;
					} else if (this.kind.variant == 2) {
						if (GameWorld.configMode == 4) {
							model = 116;
						} else {
							model = 89;
							count = 2;
						}
					} else if ((secondRoll < 204) || (subtype == 0)
							|| (GameWorld.configMode == 4)) {
						model = 85;
						count = 4;
					} else {
						model = 5;
					}
				} else if (subtype == 3) {
					if (GameWorld.configMode != 4) {
						hop = true;
					} else if (this.kind.variant == 2) {
						model = 116;
						hop = true;
					} else {
						hop = true;
					}
				} else if (subtype == 7) {
					if (GameWorld.configMode == 4) {
						if (secondRoll > 100) {
							if (this.kind.variant > 0) {
								model = 116;
								hop = true;
							} else {
								model = 113;
								hop = true;
							}
						} else {
							model = 85;
							count = 4;
							hop = true;
						}
					} else if ((secondRoll & 0x1) == 0) {
						model = 113;
						hop = true;
					} else {
						model = 85;
						count = 4;
						hop = true;
					}
				} else if (subtype == 6) {
					if (GameWorld.configMode != 4) {
						if (this.kind.variant == 0) {
							model = 90;
							count = 4;
							hop = true;
						} else {
							model = 86;
							count = 9;
							hop = true;
						}
					} else {
						model = 116;
						hop = true;
					}
				} else if ((subtype == 5)
						&& (GameWorld.configMode != 4)) {
					if (this.kind.variant == 0) {
						model = 91;
						count = 3;
						hop = true;
					} else {
						model = 86;
						count = 9;
						hop = true;
					}
				}
			} else {
				return;
			}
		}
		// Model 0 means no drop, which also covers kinds outside category 9 that have no fixed
		// drop.
		if (model != 0) {
			EntityType e = EntityType.forModel(model);
			GameWorld.spawnEntityDef(MapRenderer.objectData[MapRenderer.objectX + index], MapRenderer.objectData[MapRenderer.objectY
			 + index], model, 6, e.subtype, e.variant, count, hop);
		}

	}
	
	/**
	 * Chooses the next order, returning at the first rule that applies. State flag 0x800 forces
	 * mode 4 with target 3. Subtype 9 may guard and subtype 14 may intercept. While actionData[11]
	 * is positive, subtypes other than 9 and 12 to 14 (mask 0x7200) retreat. Subtypes 0-3, 6 and 7
	 * (mask 0xCF) retreat while they lead a bomb follower. Otherwise chooseAction against pool
	 * entry 1 gives a mode 3 attack, and failing that mode 4 or a mode 2 chase.
	 */
	public final void setAiMode(boolean aggro) {
		if ((this.state.flags & 2048) != 0) {
			this.state.flags &= 0xffffdfff;
			this.state.mode = 4;
			this.state.target = 3;
			return;
		}
		if (this.kind.subtype == 9) {
			if (this.tryGuard()) {
				return;
			}
		}else if ((this.kind.subtype == 14) && (this.tryIntercept())) {
			return;
		}
		if ((GameState.actionData[11] > 0) && ((1 << this.kind.subtype & 0x7200) == 0)) {
			this.state.mode = 4;
			this.state.target = 1;
			return;
		}
		if ((1 << this.kind.subtype & 0xCF) != 0) {
			short slot = this.findSlot();
			int[] followers = GameWorld.bombSlots;
			for (int i = 0; i < 4; i++) {
				int leader;
				if (followers[i] != 0) {
					Unit unit = GameWorld.entityPool[followers[i]];
					if (((leader = (unit.timer & 0x7fffff00) >> 8) == slot)) {
						this.state.mode = 4;
						this.state.target = 1;
						return;
					}
				}
			}
		}
		int attack = chooseAction(GameWorld.entityPool[1]);
		boolean found = false;
		if (attack != -1) {
			this.state.stats.target = attack;
			found = true;
		}
		// Subtypes 1-3, 7, 12 and 13 (mask 0x308E) set state flag 1 when an attack was found.
		// While that flag is set, updateAiState skips its after-move attack check for subtypes
		// 1-3, 7 and 12.
		if (found) {
			this.state.mode = 3;
			this.state.target = 1;
			if ((1 << this.kind.subtype & 0x308E) != 0) {
				this.state.flags |= 1;
			}
			// Unless aggro is set, subtype 0 switches to mode 5 flight when nextByte() is below
			// 30.
			if ((aggro || (this.kind.subtype != 0) || (App
					.nextByte() >= 30))) {
				return;
			}
			this.state.mode = 5;
			this.state.target = 1;
			return;
		} else if ((this.kind.subtype == 2) && ((this.state.flags & 256) != 0)) {
			this.state.mode = 4;
			this.state.turnCount = 10;
			this.state.target = 1;
			return;
		} else {
			this.state.mode = 2;
			this.state.target = 1;
			// A chase clears state flag 1, so the after-move attack check runs again.
			if ((1 << this.kind.subtype & 0x308E) != 0) {
				this.state.flags &= 0xfffffffe;
			}
		}
	}

	/**
	 * health measures how wounded the unit is, out of 256: at 30 of 120 it is 256 - 64 = 192, so a
	 * byte roll of at most 192 passes. On a pass the unit checks its own tile and the eight around
	 * it, in fixed order, for an entity matching 512. It takes the first one that a radius-16
	 * sweep reaches with no candidates: its own tile gives mode 3 with action 42, a neighbour
	 * gives mode 2 toward it.
	 */
	public final boolean tryGuard() {
		int health = 256 - (this.state.stats.get(0) << 8)
				/ this.state.stats.get(1);
		if (App.nextByte() <= health) {
			Unit[] neighbours = GameWorld.trailEntities;
			// The tile column and row times 64 give the tile's corner in pixels; adding 32 gives
			// its centre.
			int baseX = (this.tileIndex % 32) << 6;
			int baseY = (this.tileIndex / 32) << 6;
			neighbours[0] = GameWorld.entityAtMatching(baseX, baseY, 512);
			neighbours[1] = GameWorld.entityAtMatching(baseX - 64, baseY, 512);
			neighbours[2] = GameWorld.entityAtMatching(baseX + 64, baseY, 512);
			neighbours[3] = GameWorld.entityAtMatching(baseX, baseY - 64, 512);
			neighbours[4] = GameWorld.entityAtMatching(baseX, baseY + 64, 512);
			neighbours[5] = GameWorld.entityAtMatching(baseX - 64, baseY - 64, 512);
			neighbours[6] = GameWorld.entityAtMatching(baseX - 64, baseY + 64, 512);
			neighbours[7] = GameWorld.entityAtMatching(baseX + 64, baseY - 64, 512);
			neighbours[8] = GameWorld.entityAtMatching(baseX + 64, baseY + 64, 512);
			for (int i = 0; i < 9; i++) {
				if (neighbours[i] != null) {
					GameWorld.sweepCircle(baseX + 32, baseY + 32,
							((neighbours[i].tileIndex % 32) << 6) + 32,
							((neighbours[i].tileIndex / 32) << 6) + 32,
							this, 15535, 16);
					if (GameWorld.candidateCount == 0) {
						if (i == 0) {
							this.state.mode = 3;
							this.state.stats.target = 42;
						} else {
							this.state.mode = 2;
						}
						this.state.target = neighbours[i].findSlot();
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * timer counts the calls here, and nothing happens before the seventh; the wound roll works as
	 * in tryGuard. The last category 14 entity in the chain at interceptX, interceptY becomes the
	 * quarry, unless a category 1 unit is also there. On the same tile the unit attacks with
	 * action 41; otherwise it moves toward the quarry in mode 2.
	 */
	private boolean tryIntercept() {
		this.timer++;
		int health = 256 - (this.state.stats.get(0) << 8)
				/ this.state.stats.get(1);
		if ((App.nextByte() <= health) && (this.timer >= 7)) {
			Unit candidate = GameWorld.entityAt(interceptX, interceptY);
			Unit enemy = null;
			boolean playerPresent = false;
			while (candidate != null) {
				if (candidate.kind.category == 14) {
					enemy = candidate;
				} else if (candidate.kind.category == 1) {
					playerPresent = true;
				}
				candidate = candidate.next;
			}
			if (playerPresent || enemy == null) {
				return false;
			}
			int[] vec = enemy.getPosition();
			if (((vec[0] >> 6 == this.tileIndex % 32))
					&& ((vec[1] >> 6 == this.tileIndex / 32))) {
				this.state.mode = 3;
				this.state.target = enemy.findSlot();
				this.state.stats.target = 41;
			} else {
				this.state.mode = 2;
				this.state.target = enemy.findSlot();
			}
			return true;
		}
		return false;
	}

	/**
	 * Acts on the mode just chosen. Modes 1, 2, 4 and 5 take a path step; mode 3 sets attackTarget
	 * (null for target 1) and joins the rally list.
	 */
	private void updateMode() {
		byte mode = this.state.mode;
		UnitState current = this.state;
		if ((mode == 2) || (mode == 1) || (mode == 4)
				|| (mode == 5)) {
			// A subtype 0 unit whose mode 5 flight finds no step re-chooses without aggro and runs
			// again. The re-choice yields mode 5 again only if the random roll below 30 repeats.
			if ((!this.startPath()) && (this.kind.subtype == 0)
					&& (mode == 5)) {
				this.resetAndChoose(false);
				this.updateMode();
			}
		} else if (mode == 3) {
			if (current.target == 1) {
				current.attackTarget = null;
			} else {
				current.attackTarget = GameWorld.entityPool[current.target];
			}
			this.pushRallyList();
		}
	}

	/**
	 * Attackers in mask 0x308E that land on mode 3 get moveFlags bit 8.
	 */
	private void resetAndChoose(boolean aggro) {
		byte subtype = this.kind.subtype;
		this.state.clearOrder();
		this.setAiMode(aggro);
		if (((1 << subtype & 0x308E) != 0) && (this.state.mode == 3)) {
			this.state.moveFlags |= 8;
		}
	}

	/**
	 * Returns true to keep the current order; advanceTurn re-chooses when it gets false. Sixteen
	 * turns, mode 3 or mode 0 always end the order.
	 */
	private boolean needsRepath() {
		byte mode = this.state.mode;
		if ((this.state.turnCount >= 16) || (mode == 3)
				|| (mode == 0)) {
			return false;
		}
		// A chase of a non-player entity continues while that entity is on another tile and its
		// tile holds no 15535 entity other than itself. A chase of target 1 is re-chosen every
		// turn.
		if (mode == 2) {
			Unit unit = GameWorld.entityPool[this.state.target];
			if (this.state.target != 1) {
				int[] vec = unit.getPosition();
				Unit blocker = GameWorld.entityAtMatching(vec[0], vec[1], 15535);
				if ((unit.tileIndex != this.tileIndex)
						&& ((blocker == null) || (blocker == unit))) {
					return true;
				}
			}
		} else if (mode == 1) {
			if (this.tileIndex != this.state.destX
					+ this.state.destY * 32) {
				return true;
			}
		} else {
			// Modes 4 and 5 run for state.target turns. Mode 6 runs just as long, clears its order
			// on the last turn, and ends after that.
			if ((mode == 4) || (mode == 5)) {
				if (this.state.turnCount < this.state.target) {
					return true;
				}
				return false;
			}
			if (mode == 6) {
				if (this.state.turnCount < this.state.target) {
					return true;
				}
				if (this.state.turnCount == this.state.target) {
					this.state.clearOrder();
					return false;
				}
			}
		}
		return false;
	}
	
	/**
	 * True when three things hold. The first thing a radius-2 sweep from this unit to the player
	 * hits is the player (with no attackTarget) or attackTarget. The distance tier is within
	 * column 3 of the ability's row. And the unit shares the player's row or column without
	 * standing on the same spot.
	 */
	public final boolean isTargetReachable() {
		UnitState current = this.state;
		int ability = current.stats.target;
		int[] pos = this.getPosition();
		GameWorld.sweepCircle(pos[0], pos[1], Game.playerX, Game.playerY,
				this, 5295, 2);
		Unit hit;
		if ((hit = GameWorld.firstHit) != null) {
			boolean inRange = BattleController.unitStats[ability * 9 + 3] >= BattleController
					.tierOf(this.distanceTo(Game.playerX, Game.playerY));
			boolean aligned = false;
			if (inRange) {
				int dx = pos[0] - Game.playerX;
				int dy = pos[1] - Game.playerY;
				// The expression is false when both deltas are zero or both are nonzero. So dx 0
				// with dy 128 is aligned, and dx 64 with dy 64 is not.
				aligned = ((dx == 0) && (dy == 0)) || ((dx != 0) && (dy != 0))
						|| ((dx == 0) && (dy == 0)) ? false : true;
			}
			if ((current.attackTarget == null) && (hit.kind.category == 1) && (inRange) && (aligned)) {
				return true;
			}
			if ((current.attackTarget == hit)
					&& (inRange) && (aligned)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * One AI turn. Clearing state flag 0x400 lets pushRallyList link the unit again, and state
	 * flag 32 skips the turn. An ended order is replaced, then turnCount rises before the mode
	 * acts.
	 */
	public final void advanceTurn(boolean aggro) {
		UnitState current = this.state;
		if ((current.flags & 1024) != 0) {
			current.flags &= 0xfffffbff;
		}
		if ((current.flags & 32) != 0) {
			return;
		}
		if (!this.needsRepath()) {
			this.resetAndChoose(aggro);
		}
		current.turnCount += 1;
		this.updateMode();
	}

	/**
	 * Returns an action id usable against unit from here, or -1. Only targets in the same row or
	 * column qualify; a diagonal one returns -1. The first sweep must hit unit; for subtype 14, an
	 * entity matching 16384 at the unit's own position may count instead.
	 */
	private int chooseAction(Unit unit) {
		int index = this.getIndex();
		int targetX = 0;
		int targetY = 0;
		boolean clearShot = false;
		if (unit.kind.category == 1) {
			targetX = Game.playerX;
			targetY = Game.playerY;
		} else {
			int unitIndex = unit.getIndex();
			targetX = MapRenderer.objectData[MapRenderer.objectX + unitIndex];
			targetY = MapRenderer.objectData[MapRenderer.objectY + unitIndex];
		}
		int dx = targetX - MapRenderer.objectData[MapRenderer.objectX + index];
		int dy = targetY - MapRenderer.objectData[MapRenderer.objectY + index];
		if ((dx == 0) || (dy == 0)) {
			GameWorld.sweepCircle(MapRenderer.objectData[MapRenderer.objectX + index],
					MapRenderer.objectData[MapRenderer.objectY + index], targetX, targetY,
					this, 5295, 2);
			if (GameWorld.firstHit != unit) {
				if (this.kind.subtype == 14) {
					GameWorld.firstHit = GameWorld.entityAtMatching(MapRenderer.objectData[MapRenderer.objectX + index],
							MapRenderer.objectData[MapRenderer.objectY + index], 16384);
					if (GameWorld.firstHit != unit) {
						return -1;
					}
				} else {
					return -1;
				}
			}
			// Unit steps along the line, so dx -192 gives -1.
			int stepX = dx;
			int stepY = dy;
			if (stepX != 0) {
				stepX /= Math.abs(dx);
			}
			if (stepY != 0) {
				stepY /= Math.abs(dy);
			}
			// The second sweep starts 18 px ahead along the step and uses mask 15791. Without a
			// clear shot, actions in mask 0x38D01950800F are dropped.
			GameWorld.sweepCircle(MapRenderer.objectData[MapRenderer.objectX + index] + 18
					* stepX, MapRenderer.objectData[MapRenderer.objectY + index] + 18
					* stepY, targetX, targetY, this, 15791, 2);
			clearShot = GameWorld.firstHit == unit;
			int primaryAction = BattleController.statFor(this.kind, 0);
			int secondaryAction = BattleController.statFor(this.kind, 1);
			if (!clearShot) {
				if (((1L << primaryAction & 0x38D01950800FL)) != 0L) {
					primaryAction = 0;
				}
				if (((1L << secondaryAction & 0x38D01950800FL)) != 0L) {
					secondaryAction = 0;
				}
			}
			// Subtype 4 variant 2 without state flag 1 always offers action 26 as secondary. While
			// actionData[9] is positive, actions in mask 0x10046000000 are removed.
			if (this.kind.subtype == 4) {
				if ((this.kind.variant == 2) && ((this.state.flags & 1) == 0))
				{
					secondaryAction = 26;
				}
				if (GameState.actionData[9] > 0) {
					if (((1L << primaryAction & 0x10046000000L)) != 0L) {
						primaryAction = 0;
					}
					if (((1L << secondaryAction & 0x10046000000L)) != 0L) {
						secondaryAction = 0;
					}
				}
			}
			int primaryRow = -1;
			int secondaryRow = -1;
			// dist is BattleController.tierOf applied to the squared axis distance from
			// distanceTo.
			int dist = unit.distanceTo(MapRenderer.objectData[MapRenderer.objectX + index],
					MapRenderer.objectData[MapRenderer.objectY + index]);
			dist = BattleController.tierOf(dist);
			// Identical actions collapse into one, so the random choice below is always between
			// distinct actions.
			if ((primaryAction == secondaryAction)) {
				secondaryAction = 0;
			}
			// Subtype 9 facing a category 9 entity uses only action 42, and subtype 14 facing
			// category 14 only action 41, and each only at tier 0.
			if ((this.kind.subtype == 9)
					&& (unit.kind.category == 9)) {
				if ((dist == 0)) {
					return 42;
				}
				return -1;
			}
			if ((this.kind.subtype == 14)
					&& (unit.kind.category == 14)) {
				if ((dist == 0)) {
					return 41;
				}
				return -1;
			}
			byte[] table = BattleController.unitStats;
			// Columns 2 and 3 of an action's 9-byte row are the lowest and highest tier it can
			// reach.
			if (primaryAction != 0) {
				int row = primaryAction * 9;
				if ((table[row + 2] <= dist)
						&& (table[row + 3] >= dist)) {
					primaryRow = row;
				}
			}
			if (secondaryAction != 0) {
				int row = secondaryAction * 9;
				if ((table[row + 2] <= dist)
						&& (table[row + 3] >= dist)) {
					secondaryRow = row;
				}
			}
			// Subtype 2 variant 0: with state flag 256 neither action is allowed; below 10 health
			// only the secondary; otherwise only the primary.
			if ((this.kind.subtype == 2) && (this.kind.variant == 0)) {
				if (((this.state.flags & 256) == 0)
						&& (this.state.stats.get(0) < 10)) {
					primaryRow = -1;
				} else if ((this.state.flags & 256) != 0) {
					primaryRow = -1;
					secondaryRow = -1;
				} else {
					secondaryRow = -1;
				}
			}
			// Actions in mask 0x109010000000 also need dist tiles, stepping toward the target,
			// free of blocked bits. The do-while checks the unit's own tile first.
			if ((((1L << primaryAction & 0x109010000000L)) != 0L)
					|| (((1L << secondaryAction & 0x109010000000L)) != 0L)) {
				int clear = 1;
				int px = MapRenderer.objectData[MapRenderer.objectX + index] >> 6;
				int py = MapRenderer.objectData[MapRenderer.objectY + index] >> 6;
				do {
					if ((Unit.blocked[py] & 1 << px) != 0) {
						clear = 0;
						break;
					}
					px += stepX;
					py += stepY;
				} while (--dist > 0);
				if (((1L << primaryAction & 0x109010000000L)) != 0L)
					if (clear == 0) {
						primaryRow = -1;
					}
				if (((1L << secondaryAction & 0x109010000000L)) != 0L)
					if (clear == 0) {
						secondaryRow = -1;
					}
			}
			// When both are usable, a byte roll of at most statFor(kind, 2) picks the primary;
			// with 192, a roll of 100 picks it.
			if ((secondaryRow != -1) && (primaryRow != -1)) {
				int roll = App.nextByte();
				int choice;
				if (roll <= BattleController.statFor(this.kind, 2)) {
					choice = primaryAction;
				} else {
					choice = secondaryAction;
				}
				return choice;
			}
			if (secondaryRow != -1) {
				return secondaryAction;
			}
			if (primaryRow == -1) {
				return -1;
			}
			return primaryAction;
		}
		return -1;
	}
	
	/**
	 * Starts a tween from the object's current position to the centre of tile destX, destY at
	 * terrain height + 32, keeping the scale; destX 5 ends at x 32 + 320 = 352. nextActionTime is
	 * pushed back by duration, and moveFlags bit 0 marks the move until finishMove clears it.
	 */
	public final Effect startMove(int duration) {
		int index = this.getIndex();
		Effect effect = GameWorld.allocTween(null, index, true);
		effect.startX = MapRenderer.objectData[MapRenderer.objectX + index];
		effect.startY = MapRenderer.objectData[MapRenderer.objectY + index];
		effect.startZ = MapRenderer.objectData[MapRenderer.objectZ + index];
		effect.endX = 32 + (this.state.destX << 6);
		effect.endY = 32 + (this.state.destY << 6);
		effect.endZ = 32 + MapRenderer.heightAt(effect.endX, effect.endY);
		effect.startScale = (effect.endScale = MapRenderer.objectData[MapRenderer.objectScale + index]);
		effect.startTime = App.elapsedTime;
		effect.duration = duration;
		effect.flags |= 17;
		this.state.nextActionTime = App.elapsedTime + duration;
		effect.init();
		this.state.moveFlags |= 1;
		return effect;
	}
	
	/**
	 * State flag 0x1000, set by moveToward for a push, makes the move end without an AI update.
	 */
	public final void finishMove() {
		this.state.moveFlags &= 0xffffffFE;
		if ((this.state.flags & 4096) != 0) {
			this.state.flags &= 0xffffefff;
		} else
			this.updateAiState();
	}

	/**
	 * Only straight lines can be clear; a diagonal returns false. From tile (2,5) to (6,5) it
	 * checks tiles 3, 4 and 5, and two adjacent or equal tiles are clear at once.
	 */
	private boolean isClearLine(int x, int y, int toX, int toY, int mask) {
		int stepX = toX - x;
		int stepY = toY - y;
		if ((stepX == 0) || (stepY == 0)) {
			if (stepX != 0) {
				stepX /= Math.abs(stepX);
			}
			if (stepY != 0) {
				stepY /= Math.abs(stepY);
			}
			// Steps through the tiles between the two ends, not the end tile itself.
			while ((x + stepX != toX) || (y + stepY != toY)) {
				x += stepX;
				y += stepY;
				if (null != GameWorld.entityAtMatching(x << 6, y << 6, mask)) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	// Depth-first tile search; the chosen directions are packed two bits each into pathBits.
	private boolean searchPath(int tileX, int tileY, int goalX, int goalY, int mask, boolean maximize) {
		// Scores are squared tile distances, so 3 across and 4 down gives 25. Lower wins unless
		// maximize is set, in which case higher wins, which is how the mode 4 and 5 paths move away
		// from the player.
		int dx = goalX - tileX;
		int dy = goalY - tileY;
		int dist = dx * dx + dy * dy;
		byte[] pathdirs = Unit.pathDirs;
		int[] pathscores = Unit.pathScores;
		// Tiles stay marked on backtrack, so each tile is entered at most once per search.
		Unit.visited[tileY] |= 1 << tileX;
		boolean clearLine = isClearLine(tileX, tileY, goalX, goalY,
				0x100 | mask);
		if ((Unit.weightMode == 0) && (!clearLine)
				|| (Unit.weightMode == 1) && (clearLine)) {
			if (maximize) {
				dist -= 30;
			} else {
				dist += 30;
			}
		}
		if (clearLine) {
			dist += Unit.bonus;
		}
		// Only a tile that was moved to (depth > 0) can become the best partial path.
		if ((Unit.depth > 0) && ((!maximize) && (dist < Unit.bestScore) || (maximize) && (dist > Unit.bestScore))) {
			Unit.bestPath = Unit.pathBits;
			Unit.bestDepth = Unit.depth;
			Unit.bestScore = dist;
		}
		if ((tileX == goalX) && (tileY == goalY)) {
			Unit.bestPath = Unit.pathBits;
			Unit.bestDepth = Unit.depth;
			Unit.bestScore = dist;
			return true;
		}
		if (Unit.depth == Unit.maxDepth) {
			return false;
		}
		int i = 0;
		byte[] dirTab = Game.directionTable;
		int j = 4;
		// Starting at a random direction and rotating spreads ties among the four directions.
		byte dir = (byte) (App.nextByte() & 0x3);
		while (--j >= 0) {
			dir = (byte) (dir + 1 & 0x3);
			// directionTable holds four bytes per direction, the first two a pixel step; >> 6
			// turns that into a tile step, so -64 gives -1.
			int nx = tileX + (dirTab[dir << 2] >> 6);
			int ny = tileY + (dirTab[(dir << 2) + 1] >> 6);
			// Off-grid tiles, tiles holding a 256 entity and visited tiles are skipped.
			if ((ny < 0) || (ny >= 32) || (nx < 0) || (nx >= 32)
					|| (null != GameWorld.entityAtMatching(nx << 6, ny << 6, 256))
					|| ((Unit.visited[ny] & 1 << nx) != 0)) {
				continue;
			}
			pathdirs[i] = dir;
			dx = goalX - nx;
			dy = goalY - ny;
			pathscores[i] = dx * dx + dy * dy;
			clearLine = isClearLine(nx, ny, goalX, goalY, 0x100 | mask);
			if ((Unit.weightMode == 0) && (!clearLine) || (Unit.weightMode == 1) && (clearLine)) {
				if (maximize) {
					Unit.pathScores[i] -= 30;
				} else {
					Unit.pathScores[i] += 30;
				}
			}
			if (clearLine) {
				Unit.pathScores[i] += Unit.bonus;
			}
			i++;
		}
		// This bubble sort runs over at most 4 candidates. In the default mode ascending scores
		// come first, and with maximize set descending scores come first, so the most promising
		// direction is explored first.
		for (int pass = 0; pass < i; pass++) {
			for (int pos = 0; pos < i - pass - 1; pos++) {
				int diff = pathscores[pos] - pathscores[(pos + 1)];
				if ((maximize) || (diff <= 0)) {
					if ((!maximize) || (diff >= 0)) {
						continue;
					}
				}
				int swapScore = pathscores[(pos + 1)];
				pathscores[(pos + 1)] = pathscores[pos];
				pathscores[pos] = swapScore;
				byte swapDir = pathdirs[(pos + 1)];
				pathdirs[(pos + 1)] = pathdirs[pos];
				pathdirs[pos] = swapDir;
			}
		}
		// The sorted directions are packed into a local because the recursive calls rewrite the
		// shared pathDirs and pathScores.
		int packed = 0;
		int shift = 0;
		for (j = 0; j < i; j++) {
			packed |= (pathdirs[j] & 3) << shift;
			shift += 2;
		}
		for (j = 0; j < i; j++) {
			int stepDir = packed & 3;
			packed >>= 2;
			int nx = tileX + (dirTab[stepDir << 2] >> 6);
			int ny = tileY + (dirTab[(stepDir << 2) + 1] >> 6);
			// Each step is swept centre to centre with radius 16. Reaching targetUnit counts as
			// success without adding that step.
			GameWorld.sweepCircle((tileX << 6) + 32, (tileY << 6) + 32, (nx << 6) + 32, (ny << 6) + 32,
					Unit.sourceUnit, mask, 16);
			if ((Unit.targetUnit != null) && (GameWorld.firstHit == Unit.targetUnit)) {
				Unit.bestPath = Unit.pathBits;
				Unit.bestDepth = Unit.depth;
				Unit.bestScore = dist;
				return true;
			}
			int blockerFlag = Unit.searchLimit;
			if (GameWorld.firstHit != null) {
				blockerFlag = 1 << GameWorld.firstHit.kind.category;
			}
			// A clear sweep always descends; a hit descends only when the blocker's category bit
			// is in searchLimit.
			if ((blockerFlag == 0)
					|| ((blockerFlag & Unit.searchLimit) != 0)) {
				Unit.depth += 1;
				Unit.pathBits >>= 2;
				Unit.pathBits &= 0x3fffffffffffffffL;
				Unit.pathBits |= (long) stepDir << 62;
				if (searchPath(nx, ny, goalX, goalY, mask, maximize)) {
					return true;
				}
				// Backtracking undoes the depth and the pushed direction.
				Unit.depth -= 1;
				Unit.pathBits <<= 2;
			}
		}
		return false;
	}

	/**
	 * Takes one step of a fresh search toward or away from the destination that the mode sets.
	 * Returns true when a step was chosen, even if the final sweep keeps the unit where it is.
	 */
	private boolean startPath() {
		boolean maximize = false;
		int index = this.getIndex();
		GameWorld.finishTweens(index);
		int posX = MapRenderer.objectData[MapRenderer.objectX + index];
		int posY = MapRenderer.objectData[MapRenderer.objectY + index];
		bestPath = 0L;
		bestDepth = 0;
		bestScore = 999999999;
		pathBits = 0L;
		depth = 0;
		maxDepth = 8;
		targetUnit = null;
		Unit.sourceUnit = this;
		weightMode = 2;
		bonus = 0;
		Unit.searchLimit = 32;
		// visited starts as a copy of blocked, so the search never enters a blocked tile.
		System.arraycopy(Unit.blocked, 0, visited, 0, visited.length);
		// Mode 2 with target 1 chases the player. Mode 5 flees up to state.target steps and lets
		// no blocker through. Mode 4 flees with the default depth. Any other mode 2 heads for the
		// target entity's tile. Mode 1 keeps destX, destY as already set.
		if ((this.state.mode == 2) && (this.state.target == 1)) {
			targetUnit = GameWorld.entityPool[1];
			this.state.destX = Game.playerX >> 6;
			this.state.destY = Game.playerY >> 6;
			bonus = -4;
		}else if (this.state.mode == 5) {
			this.state.destX = Game.playerX >> 6;
			this.state.destY = Game.playerY >> 6;
			Unit.searchLimit = 0;
			maximize = true;
			weightMode = 1;
			maxDepth = this.state.target;
		}else if (this.state.mode == 4) {
			this.state.destX = Game.playerX >> 6;
			this.state.destY = Game.playerY >> 6;
			maximize = true;
			weightMode = 1;
		}else if (this.state.mode == 2) {
			targetUnit = GameWorld.entityPool[this.state.target];
			this.state.destX = targetUnit.tileIndex
					% 32;
			this.state.destY = targetUnit.tileIndex
					/ 32;
		}
		// A maximizing search wants higher scores, so its best starts at 0.
		if (maximize) {
			bestScore = 0;
		}
		boolean canMove = searchPath(posX >> 6, posY >> 6,
				this.state.destX, this.state.destY,
				15535, maximize);
		// Without a full path the best partial path is used. For a maximizing search the bound
		// always holds, and the depth test below rejects an empty best.
		if ((canMove == false) && (bestScore < 999999999)) {
			canMove = true;
			pathBits = bestPath;
			depth = bestDepth;
		}
		if ((canMove) && (depth > 0)) {
			// Shifting down by 64 - depth * 2 brings the first step into bits 0-1; only that step
			// is taken.
			pathBits >>= 64 - depth * 2;
			flags = (this.flags & 0xefffffff);
			int nextX = posX + Game.directionTable[((int) (pathBits & 0x3) << 2)];
			int nextY = posY + Game.directionTable[((int) (pathBits & 0x3) << 2) + 1];
			this.state.destX = nextX >> 6;
			this.state.destY = nextY >> 6;
			// The move happens only if a radius-25 sweep with searchLimit as mask finds no
			// candidate. The bucket moves before the 275 ms tween starts.
			GameWorld.sweepCircle(posX, posY, nextX, nextY,
					this, Unit.searchLimit, 25);
			if (GameWorld.candidateCount == 0) {
				GameWorld.removeFromBucket(this);
				GameWorld.addToBucket(this, nextX >> 6, nextY >> 6);
				int left = Math.min(posX, nextX) - 16;
				int right = Math.max(posX, nextX) + 16;
				int top = Math.min(posY, nextY) - 16;
				int bottom = Math.max(posY, nextY) + 16;
				// Screen coordinates are scaled up by 16 for the visibility test. A move not fully
				// hidden sets 0x10000000, so canCommitTurn waits for it, and updateAiState clears
				// that bit when the move finishes.
				if (!MapRenderer.isBoxOccluded(left << 4, top << 4, right << 4, bottom << 4,
						true)) {
					this.flags |= 268435456;
				}
				GameWorld.dirty = true;
				this.startMove(275);
			}else {
				// When blocked, the destination stays the current tile, and a category 5 blocker
				// is slid.
				this.state.destX = posX >> 6;
				this.state.destY = posY >> 6;
				if (GameWorld.firstHit.kind.category == 5) {
					GameWorld.slideObject(0, GameWorld.firstHit, 2);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Runs when a move ends. A unit that is not fleeing and is subtype 9, 13 or 14, or in mask
	 * 0x308E without state flag 1, tries an attack. The target is the player, or the mode 2 target
	 * for subtypes 9 and 14, and on success the unit joins the rally list.
	 */
	private void updateAiState() {
		UnitState current = this.state;
		EntityType type = this.kind;
		this.flags &= 0xefffffff;
		if ((current.mode != 4) && (current.mode != 5) && ((type.subtype == 9)
				|| (((1 << type.subtype) & 0x308e) != 0)
						&& (0 == (current.flags & 1))
				|| (type.subtype == 13)
				|| (type.subtype == 14))) {
			Unit target = GameWorld.entityPool[1];
			if (((type.subtype == 9) || (type.subtype == 14))
					&& (current.mode == 2)) {
				target = GameWorld.entityPool[current.target];
			}
			int attack;
			if ((attack = chooseAction(target)) != -1) {
				if (target == GameWorld.entityPool[1]) {
					current.attackTarget = null;
				} else {
					current.attackTarget = target;
				}
				current.stats.target = attack;
				pushRallyList();
				return;
			}
		}
		// After a move with no attack, the 0x308E group sets state flag 1, so those units skip the
		// check until setAiMode clears the flag.
		if (((1 << type.subtype & 0x308e) != 0)) {
			current.flags |= 1;
		}
		// moveFlags bit 0x10 asks for a new choice. A new move order continues through startPath
		// if isLineCrossing holds at its destination; otherwise it is dropped.
		if ((current.moveFlags & 0x10) != 0) {
			current.moveFlags &= 0xffffffef;
			this.setAiMode(false);
			if ((current.mode == 1) || (current.mode == 2)) {
				if (GameWorld.isLineCrossing(current.destX, current.destY)) {
					this.startPath();
					return;
				}
				current.clearOrder();
			}
		}
	}

	public final int distanceTo(int x, int y) {
		int[] pos = this.getPosition();
		// This is the larger of the squared axis deltas, not the Euclidean distance. For dx 3 and
		// dy 4 it gives 16, and callers take BattleController.tierOf of it.
		return Math.max((x - pos[0]) * (x - pos[0]), (y - pos[1]) * (y - pos[1]));
	}

	/**
	 * Pushes the unit at the front of the chain that starts at GameWorld.listTail. State flag
	 * 0x400 keeps it from being linked twice.
	 */
	private void pushRallyList() {
		if ((this.state.flags & 0x400) == 0) {
			this.state.flags |= 0x400;
			this.state.nextRally = GameWorld.listTail;
			GameWorld.listTail = this;
		}
	}

	/**
	 * Unlinks a queued unit. Actions 36, 39 and 28 also clear the object's animation bits 8-15.
	 * When the unit is first in the chain, listTail moves to its successor.
	 */
	public final void removeFromList() {
		if ((this.state.flags & 0x400) == 0) {
			return;
		}
		this.state.flags &= 0xfffffbff;
		int index = this.getIndex();
		int action;
		if (((action = this.state.stats.target) == 36) || (action == 39) || (action == 28)) {
			MapRenderer.objectFlags[index] &= 0xffff00ff;
		}
		this.state.clearOrder();
		Unit rally = GameWorld.listTail;
		Unit prev = null;
		while ((rally != null) && (rally != this)) {
			prev = rally;
			rally = rally.state.nextRally;
		}
		if (prev != null) {
			prev.state.nextRally = this.state.nextRally;
		} else if (GameWorld.listTail != null) {
			GameWorld.listTail = this.state.nextRally;
		}
	}

	private void hideStackedCorpses(int posX, int posY) {
		Unit unit;
		if ((unit = GameWorld.idleHead) != null) {
			int counter = 0;
			do {
				int index = unit.getIndex();
				if ((MapRenderer.objectData[MapRenderer.objectX + index] == posX)
						&& (MapRenderer.objectData[MapRenderer.objectY + index] == posY)
						&& ((unit.flags & 0x1010000) != 0)
						&& ((MapRenderer.objectFlags[index] & 0x10000) == 0)) {
					counter++;
					if (counter >= 3) {
						MapRenderer.objectFlags[index] |= 0x10000;
						unit.flags = (unit.flags & 0xfeffffff | 0x10000);
						GameWorld.removeFromBucket(unit);
					}
				}
			} while ((unit = unit.state.next) != GameWorld.idleHead);
		}
	}

	/**
	 * Pushes this unit by pushes tiles away from (fromX, fromY), one step per axis by sign, so a
	 * push from a diagonal moves it diagonally. getScaledCost shortens the push at the first
	 * obstacle: 2 tiles with a hit half way gives 1. Category 1, unless subtype 1, sets
	 * Game.moveX, moveY and moveSteps. Other units move at once in a 400 ms tween.
	 */
	public final void moveToward(int fromX, int fromY, int pushes) {
		int[] vec = Unit.delta;
		if (pushes == 0) {
			return;
		}
		int px;
		int py;
		int mask;
		if (this.kind.category == 1) {
			px = Game.playerX;
			py = Game.playerY;
			mask = 13501;
		} else {
			int index = this.getIndex();
			px = MapRenderer.objectData[MapRenderer.objectX + index];
			py = MapRenderer.objectData[MapRenderer.objectY + index];
			mask = 15535;
		}
		vec[0] = (px - fromX);
		vec[1] = (py - fromY);
		if (vec[0] != 0) {
			vec[0] = vec[0] > 0 ? 1 : -1;
			// focusCoord and focusRange follow the last axis that moves, so y wins when both move.
			Game.focusCoord = px;
			Game.focusRange = Math.abs(vec[0] * 64 * pushes);
		}
		if (vec[1] != 0) {
			vec[1] = vec[1] > 0 ? 1 : -1;
			Game.focusCoord = py;
			Game.focusRange = Math.abs(vec[1] * 64 * pushes);
		}
		int steps;
		if (((steps = this.getScaledCost(px, py, px + vec[0] * 64 * pushes, py
				+ vec[1] * 64 * pushes, this, mask, 16, pushes)) != 0)
				&& ((vec[0] != 0) || (vec[1] != 0))) {
			// Addition binds before >> 6, so x 352 pushed 2 tiles right gives (352 + 128) >> 6 =
			// tile 7.
			int tileX = px + vec[0] * steps * 64 >> 6;
			int tileY = py + vec[1] * steps * 64 >> 6;
			if (this.kind.category == 1) {
				if (this.kind.subtype != 1) {
					Game.moveX = vec[0];
					Game.moveY = vec[1];
					Game.moveSteps = steps;
				}
			} else {
				this.state.mode = 1;
				this.state.destX = tileX;
				this.state.destY = tileY;
				this.state.flags |= 4096;
				Effect effect = this.startMove(400);
				GameWorld.removeFromBucket(this);
				GameWorld.addToBucket(this, tileX, tileY);
				GameWorld.dirty = true;
				GameWorld.updateTween(effect);
			}
		}
	}

	/**
	 * Without a hit the full cost is returned. The scaling truncates, so a cost of 3 with a hit
	 * half way gives 1.
	 */
	public final int getScaledCost(int startX, int startY, int endX, int endY, Unit unit, int hitMask, int radius, int cost) {
		int result = cost;
		GameWorld.sweepCircle(startX, startY, endX, endY, unit, hitMask, radius);
		if (GameWorld.firstHit != null) {
			// sortedCosts[0] is a 14-bit fraction, where 16384 is the whole line, so a half-way
			// hit scales a cost of 4 down to 2.
			result = result * GameWorld.sortedCosts[0] >> 14;
		}
		return result;
	}

	/**
	 * Brings a body back as a live category 2 unit at the given position, hittable and at full
	 * health.
	 */
	public final void setPosition(int posX, int posY, int posZ) {
		int index = this.getIndex();
		this.kind = EntityType.lookup(2,
				this.kind.subtype, this.kind.variant);
		this.spriteIndex = ((short) (this.kind.nameId | 0x800));
		this.state.resetStatus();
		MapRenderer.objectData[MapRenderer.objectX + index] = ((short) posX);
		MapRenderer.objectData[MapRenderer.objectY + index] = ((short) posY);
		MapRenderer.objectData[MapRenderer.objectZ + index] = ((short) posZ);
		// Clears object bits 8-17, then sets 0x20000 on the object on a coin flip.
		MapRenderer.objectFlags[index] &= 0xfffc00ff;
		if ((App.nextRandom() & 1) != 0) {
			MapRenderer.objectFlags[index] |= 131072;
		}
		MapRenderer.relinkObject(index);
		// Clears flags 0x10000, 0x1000000 and 0x8000000.
		this.flags &= 0xf6feffff;
		this.flags |= 131072;
		// initSprite replaces stats with a fresh copy, so the existing stats are put back and
		// health is set to max: a max of 50 gives 50.
		AttackResult saved = this.state.stats;
		this.initSprite();
		this.state.stats = saved;
		this.state.stats.set(0, saved.get(1));
		GameWorld.removeFromBucket(this);
		GameWorld.addToBucket(this, posX >> 6, posY >> 6);
		MapRenderer.needsRedraw = true;
	}

	/**
	 * Category 0 reports GameWorld.hitX, hitY and category 1 the player; every other category
	 * reads its map object. The shared array is overwritten by the next call.
	 */
	public final int[] getPosition() {
		int x;
		int y;
		if (this.kind.category == 0) {
			x = GameWorld.hitX;
			y = GameWorld.hitY;
		} else if (this.kind.category == 1) {
			x = Game.playerX;
			y = Game.playerY;
		} else if (this.kind.category == 2) {
			int index = this.getIndex();
			x = MapRenderer.objectData[MapRenderer.objectX + index];
			y = MapRenderer.objectData[MapRenderer.objectY + index];
		} else {
			int index = this.getIndex();
			x = MapRenderer.objectData[MapRenderer.objectX + index];
			y = MapRenderer.objectData[MapRenderer.objectY + index];
		}
		Unit.position[0] = x;
		Unit.position[1] = y;
		return Unit.position;
	}

	/**
	 * Subtypes 11 to 14 are the ones tryAttack runs threshold scripts for.
	 */
	public final boolean isBoss() {
		if ((this.kind.subtype >= 11) && (this.kind.subtype <= 14)) {
			return true;
		}
		return false;
	}

	public final boolean isBuilding() {
		if ((this.kind.category == 2)
				&& ((this.kind.subtype == 14)
						|| (this.kind.subtype == 13) || (this.kind.subtype == 12))) {
			return true;
		}
		return false;
	}

	/**
	 * Both kinds arm a fuse in tryAttack and blast in resolveCombat.
	 */
	public final boolean isExplosive() {
		if ((this.kind.category == 10) && (this.kind.subtype == 2)) {
			return true;
		}
		if ((this.kind.category == 14) && (this.kind.subtype == 6)) {
			return true;
		}
		return false;
	}

	private boolean isInSlotRange() {
		short slot;
		// Slots from GameWorld.gap to gap+15 are the special stock range, where timer holds a
		// count instead of a timer.
		if (((slot = this.findSlot()) >= GameWorld.gap)
				&& (slot < GameWorld.gap + 16)) {
			return true;
		}
		return false;
	}

	/**
	 * False when kind is null, for slot-range stock, and for any category other than 5, 6, 10, 11
	 * and 13. Otherwise out[0] tells buildSaveFlags whether the object is active: category 5 when
	 * its scale is not 64, categories 6, 10 and 11 when flags has 0x100000, and category 13 when
	 * model 194 or 168 is hidden.
	 */
	private boolean canAct(int[] out) {
		int active = 0;
		if (this.kind == null) {
			return false;
		}
		if (this.isInSlotRange()) {
			return false;
		}
		switch (this.kind.category) {
		case 5:
			int index = this.getIndex();
			if (MapRenderer.objectData[MapRenderer.objectScale + index] != 64) {
				active = 1;
			}
			// Category 5 subtype 1 adds 0x200000 to out[1], the slot word that buildSaveFlags
			// returns. refreshGraphic reads that bit for the open state.
			if ((this.kind.subtype == 1) && (null != out)) {
				out[1] |= 2097152;
			}
			break;
		case 6:
		case 10:
		case 11:
			if ((this.flags & 1048576) != 0) {
				active = 1;
			}
			break;
		case 13:
			index = this.getIndex();
			int model;
			if ((((model = MapRenderer.objectFlags[index] & 0xff) == 194) || (model == 168))
					&& ((MapRenderer.objectFlags[index] & 65536) != 0)) {
				active = 1;
			} else {
				active = 0;
			}
			break;
		default:
			return false;
		}
		if (null != out) {
			out[0] = (active != 0 ? 1 : 0);
		}
		return true;
	}

	/**
	 * True, with the id in out[0], when spriteIndex differs from the derived id. Category 9 and
	 * category 2 subtype 8 never report one, and an id of -1 fails with code 25.
	 */
	private boolean hasCustomName(int[] out) {
		if ((this.kind == null)
				|| (this.spriteIndex == Packet.textId(2, this.kind.nameId))) 
			return false;
		if (this.kind.category == 9) return false;
		if ((this.kind.category == 2) && (this.kind.subtype == 8)) return false;
		out[0] = this.spriteIndex;
		if (out[0] != -1) {
			return true;
		}
		App.failWithCode(25);
		return false;
	}

	/**
	 * Writes the fields the mask selects, in the order readState reads them. A category 2 record
	 * with 0x200000 is compact: x and y as 8-px bytes, an animation byte and the state flags. Any
	 * other record holds the flag byte, then (unless hidden) the object bytes and position, slot
	 * count or tile, then state data, a slot-range kind header or the Z height.
	 */
	public final void writeState(DataOutputStream outStream,
			int mask) throws IOException {
		short[] objects = MapRenderer.objectData;
		int[] objectFlags = MapRenderer.objectFlags;
		if ((mask & 0x20000) != 0) {
			int[] name = scratch;
			// buildSaveFlags sets 0x20000 only after hasCustomName returned true, so name[0] holds
			// the id.
			hasCustomName(name);
			outStream.writeShort(name[0]);
		}
		// 0x80000 marks an unchanged object, for which nothing beyond the name is stored.
		if ((mask & 0x80000) != 0) {
			return;
		}
		if ((this.kind.category == 10) && (this.kind.subtype == 1)) {
			return;
		}
		int index = this.getIndex();
		if (((this.kind.category == 2) && ((mask & 0x200000) != 0))) {
			// x >> 3 keeps 8-px precision in one byte: 357 is stored as 44 and read back as 352.
			outStream.writeByte(objects[MapRenderer.objectX + index] >> 3);
			outStream.writeByte(objects[MapRenderer.objectY + index] >> 3);
			outStream.writeByte((objectFlags[index] & 0xFF00) >> 8);
			outStream.writeShort(this.state.flags);
			return;
		}
		outStream.writeByte(this.flags >> 16 & 0xFF);
		if ((this.flags & 0x10000) == 0) {
			outStream.writeByte((objectFlags[index] & 0xFF0000) >> 16);
			outStream.writeByte((objectFlags[index] & 0xFF00) >> 8);
			// The position is stored for slot-range stock and for objects without bits 24-27;
			// objects with those bits store tileIndex instead.
			if ((this.isInSlotRange()) || ((objectFlags[index] & 0xf000000) == 0)) {
				outStream.writeByte(objects[MapRenderer.objectX + index] >> 3);
				outStream.writeByte(objects[MapRenderer.objectY + index] >> 3);
			}
			if (this.isInSlotRange()) {
				outStream.writeInt(this.timer);
			}
			if ((!this.isInSlotRange()) && ((objectFlags[index] & 0xf000000) != 0)) {
				outStream.writeShort(this.tileIndex);
			}
		}
		if (this.state != null) {
			outStream.writeShort(this.state.flags);
			if ((this.flags & 0x10000) == 0) {
				if ((this.state.flags & 0x200) != 0) {
					outStream.writeByte(objects[MapRenderer.objectScale + index]);
				}
				if ((mask & 0x100000) == 0) {
					outStream.writeShort(this.state.statusFlags);
					this.state.stats.write(outStream, false);
					this.state.write(outStream);
				}
			}
		} else if (isInSlotRange()) {
			// Category goes in the low nibble and subtype in the high one, so category 6 subtype 3
			// is 0x36.
			outStream
					.writeByte(this.kind.category | this.kind.subtype << 4);
			outStream.writeByte(this.kind.variant);
			if ((this.kind.category == 14) && (this.kind.subtype == 6)) {
				outStream.writeByte((objectFlags[index] & 0xff000000) >> 24);
			}
		} else {
			outStream.writeShort(objects[MapRenderer.objectZ + index]);
		}
	}

	/**
	 * Restores what writeState stored for the same mask, then restores visibility, buckets and
	 * derived data. Most mask bits mirror buildSaveFlags: 0x40000 means shown, 0x100000 a body,
	 * 0x1000000 the death-function flag, and 0x2000000 flag 0x80000. 0x800000 and 0x400000 map to
	 * state flags 0x10 and 0x80.
	 */
	public final void readState(DataInputStream inStream,
			int mask) throws IOException {
		int heightOffset;
		if ((mask & 0x20000) != 0) {
			this.spriteIndex = inStream.readShort();
		}
		int index = this.getIndex();
		int model = MapRenderer.objectFlags[index] & 0xff;
		if ((MapRenderer.objectFlags[index] & 0x400000) != 0) {
			model += 257;
		}
		// A shown object clears object bit 0x10000, and an unchanged one rejoins its bucket unless
		// 0x100000 is set. A hidden one sets the bit and, when flagged 0x100000 (except category 5
		// and models 60-63), leaves its bucket; otherwise category 10 other than subtypes 8 and 10
		// adds to retirementCount.
		if ((mask & 0x40000) != 0) {
			MapRenderer.objectFlags[index] &= 0xfffeffff;
			if (((mask & 0x80000) != 0) && ((this.flags & 0x100000) == 0)) {
				GameWorld.addToBucket(this, MapRenderer.objectData[MapRenderer.objectX + index] >> 6,
						MapRenderer.objectData[MapRenderer.objectY + index] >> 6);
			}
		} else {
			MapRenderer.objectFlags[index] |= 0x10000;
			if(((this.flags & 0x100000) != 0) && (!(kind.category == 5))&& ((model < 60) || (model > 63))) {
				GameWorld.removeFromBucket(this);
			} else if((kind.category == 10) && !(kind.subtype == 8) && !(kind.subtype == 10)) {
				GameWorld.retirementCount++;
			}
		}
		if ((mask & 0x1000000) != 0) {
			this.flags |= 33554432;
		}
		// Switchable objects redraw from the mask, and unchanged ones stop there.
		if (this.canAct(null)) {
			this.refreshGraphic(mask);
			if ((mask & 0x80000) != 0) {
				return;
			}
		}
		if ((this.kind != null) && (this.kind.category == 10)
				&& (this.kind.subtype == 1)) {
			return;
		}
		// A body record turns the kind into category 9 with animation 0x70, as resolveCombat
		// leaves it. A hidden body also gets flag 0x10000, and a shown unchanged body fails with
		// code 5.
		if ((mask & 0x100000) != 0) {
			if ((mask & 0x40000) == 0) {
				this.flags |= 65536;
				if ((this.flags & 0x100000) != 0)
					GameWorld.removeFromBucket(this);
			} else if ((mask & 0x80000) != 0) {
				App.failWithCode(5);
			}
			MapRenderer.objectFlags[index] = MapRenderer.objectFlags[index] & 0xffff00ff | 0x7000;
			this.kind = EntityType.lookup(9,
					this.kind.subtype, this.kind.variant);
		}
		// The category 3 timer comes back from two bits: 0x200000 alone gives 1, and with
		// 0x4000000 it gives 2.
		if ((this.kind != null) && (this.kind.category == 3)) {
			this.timer = (((mask & 0x200000) != 0) ? 1 : 0);
			this.timer += (((mask & 0x4000000) != 0) ? 1 : 0);
		}
		if (this.state != null) {
			if ((mask & 0x800000) != 0) {
				this.state.flags |= 0x10;
				this.flags |= 0x400000;
			}
			if ((mask & 0x400000) != 0) {
				this.state.flags |= 0x80;
				this.flags |= 0x400000;
			}
		}
		if ((mask & 0x80000) != 0) {
			return;
		}
		if ((this.flags & 0x100000) != 0) {
			GameWorld.removeFromBucket(this);
		}
		int slotIndex = this.getIndex();
		// The compact category 2 record. Only a nonzero state flag word or animation byte marks
		// the unit 0x400000.
		if ((this.kind != null) && (this.kind.category == 2)
				&& ((mask & 0x200000) != 0)) {
			short posX = ((short) ((inStream.readByte() & 0xFF) << 3));
			short posY = ((short) ((inStream.readByte() & 0xFF) << 3));
			int animBits = (inStream.readByte() & 0xFF) << 8;
			MapRenderer.objectData[MapRenderer.objectX + slotIndex] = posX;
			MapRenderer.objectData[MapRenderer.objectY + slotIndex] = posY;
			MapRenderer.objectData[MapRenderer.objectZ + slotIndex] = ((short) (32 + MapRenderer.heightAt(posX,
					posY)));
			MapRenderer.objectFlags[slotIndex] = MapRenderer.objectFlags[slotIndex] & 0xffff00ff | animBits;
			MapRenderer.relinkObject(slotIndex);
			if ((this.flags & 0x100000) != 0) {
				GameWorld.removeFromBucket(this);
			}
			if ((mask & 0x40000) == 0) {
				GameWorld.dequeueEntity(this);
			} else {
				GameWorld.addToBucket(this, posX >> 6, posY >> 6);
			}
			this.state.flags = inStream.readShort();
			if ((this.state.flags != 0) || (animBits != 0)) {
				this.flags |= 4194304;
				if ((this.state.flags & 0x800) != 0) {
					if (animBits >> 8 == 96) {
						this.state.nextActionTime = Integer.MAX_VALUE;
					}
					this.flags &= 0xfffdffff;
				}
			}
			return;
		}
		// Only flag bits 16-23 are replaced; the object index below them is kept.
		this.flags = (this.flags & 0xff00ffff | (inStream.readByte() & 0xFF) << 16);
		if ((this.flags & 0x10000) == 0) {
			int upper = inStream.readByte() & 0xFF;
			int lower = inStream.readByte() & 0xFF;
			MapRenderer.objectFlags[slotIndex] = (MapRenderer.objectFlags[slotIndex] & 0xff0000ff | lower << 8 | upper << 16);
			if ((isInSlotRange()) || ((MapRenderer.objectFlags[slotIndex] & 0xf000000) == 0)) {
				MapRenderer.objectData[MapRenderer.objectX + slotIndex] = ((short) (inStream.readUnsignedByte() << 3));
				MapRenderer.objectData[MapRenderer.objectY + slotIndex] = ((short) (inStream.readUnsignedByte() << 3));
				// Z follows terrain height + 32 for units with state and for slot-range stock;
				// other objects read Z later.
				if ((this.state != null) || (isInSlotRange())) {
					MapRenderer.objectData[MapRenderer.objectZ + slotIndex] = ((short) (32 + MapRenderer.heightAt(
							MapRenderer.objectData[MapRenderer.objectX + slotIndex],
							MapRenderer.objectData[MapRenderer.objectY + slotIndex])));
				}
				MapRenderer.relinkObject(slotIndex);
			}
			if (this.isInSlotRange())
				this.timer = inStream.readInt();
			if ((!this.isInSlotRange()) && ((MapRenderer.objectFlags[slotIndex] & 0xf000000) != 0)) {
				this.tileIndex = inStream.readShort();
			} else {
				// Without a stored tile, the tile is derived from pixels: x 352 and y 160 give 5 +
				// 2 * 32 = 69.
				this.tileIndex = ((short) ((MapRenderer.objectData[MapRenderer.objectX + slotIndex] >> 6) + (MapRenderer.objectData[MapRenderer.objectY + slotIndex] >> 6) * 32));
			}
			// Categories 12 and 13 with object bits 24-27 equal to 0x3 or 0xC snap to the centre
			// of their tile.
			if ((((MapRenderer.objectFlags[slotIndex] & 0xf000000) == 201326592)
					|| ((MapRenderer.objectFlags[slotIndex] & 0xf000000) == 50331648))
					&& ((this.kind.category == 13)
							|| (this.kind.category == 12))) {
				int tileX = this.tileIndex % 32;
				int tileY = this.tileIndex / 32;
				MapRenderer.objectData[MapRenderer.objectX + slotIndex] = ((short) ((tileX << 6) + 32));
				MapRenderer.objectData[MapRenderer.objectY + slotIndex] = ((short) ((tileY << 6) + 32));
				MapRenderer.relinkObject(slotIndex);
			}
			// Any nonzero animation byte marks the object changed.
			if (lower != 0) {
				this.flags |= 4194304;
			}
		}
		if ((mask & 0x2000000) != 0) {
			this.flags |= 524288;
		}
		if (this.state != null) {
			this.state.flags = inStream.readShort();
			if ((this.flags & 0x10000) == 0) {
				if ((this.state.flags & 0x200) != 0) {
					MapRenderer.objectData[MapRenderer.objectScale + slotIndex] = ((short) inStream
							.readUnsignedByte());
				}
				// A body record carries no status or stats; flag 0x1000000 takes their place.
				if ((mask & 0x100000) != 0) {
					this.flags |= 16777216;
				} else {
					this.state.statusFlags = inStream.readShort();
					this.state.stats.read(inStream, false);
					this.state.read(inStream);
				}
			}
			// Flag 0x40000, loaded from the flag byte, re-queues the unit and is then cleared.
			if ((this.flags & 0x40000) != 0) {
				this.flags &= 0xfffbffff;
				GameWorld.queueEntity(this, false, false, false, true);
			}
			if ((this.flags & 0x1000000) != 0) {
				this.kind = EntityType.lookup(9,
						this.kind.subtype, this.kind.variant);
				// The body's name and no health, as the kill left them; the record keeps neither.
				this.spriteIndex = (short) (this.kind.nameId | 0x800);
				this.state.stats.set(0, 0);
			}
			// State flag 0x800 clears 0x20000, so tryAttack ignores the unit, and with animation
			// 96 it also sets nextActionTime to Integer.MAX_VALUE.
			if ((this.state.flags & 0x800) != 0) {
				if ((MapRenderer.objectFlags[slotIndex] & 0xff00) >> 8 == 96) {
					this.state.nextActionTime = Integer.MAX_VALUE;
				}
				this.flags &= 0xfffdffff;
				this.flags |= 0x400000;
			}
		} else if (isInSlotRange()) {
			// readByte is signed, so the subtype nibble needs >> 4 & 0xF.
			int header = inStream.readByte();
			this.kind = EntityType.lookup(header & 0xF,
					header >> 4 & 0xF,
					inStream.readByte());
			this.spriteIndex = ((short) (this.kind.nameId | 0x800));
			MapRenderer.objectFlags[slotIndex] = (MapRenderer.objectFlags[slotIndex] & 0xffffff00 | this.kind.modelId);
			MapRenderer.objectData[MapRenderer.entityLink + slotIndex] = this.findSlot();
			if ((this.kind.category == 14)
					&& (this.kind.subtype == 6)) {
				int topBits = (inStream.readByte() & 0xFF) << 24;
				MapRenderer.objectFlags[slotIndex] |= topBits;
				// Category 14 subtype 6 sits 32 above the terrain when object bits 24-27 are set
				// and 31 otherwise, at scale 32.
				heightOffset = ((MapRenderer.objectFlags[slotIndex] & 0xf000000) != 0) ? 32
						: 31;
				MapRenderer.objectData[MapRenderer.objectZ + slotIndex] = ((short) (MapRenderer.heightAt(
						MapRenderer.objectData[MapRenderer.objectX + slotIndex],
						MapRenderer.objectData[MapRenderer.objectY + slotIndex]) + heightOffset));
				MapRenderer.objectData[MapRenderer.objectScale + slotIndex] = 32;
				MapRenderer.relinkObject(slotIndex);
			}
		} else {
			MapRenderer.objectData[MapRenderer.objectZ + slotIndex] = inStream.readShort();
			MapRenderer.relinkObject(slotIndex);
		}
		// Objects flagged 0x100000 rejoin their bucket at their tile when bits 24-27 are set, and
		// at their pixel position otherwise.
		if ((this.flags & 0x100000) != 0) {
			if ((MapRenderer.objectFlags[slotIndex] & 0xf000000) != 0) {
				GameWorld.addToBucket(this, this.tileIndex % 32,
						this.tileIndex / 32);
			} else {
				GameWorld.addToBucket(this, MapRenderer.objectData[MapRenderer.objectX + slotIndex] >> 6,
						MapRenderer.objectData[MapRenderer.objectY + slotIndex] >> 6);
			}
		}
	}

	/**
	 * Returns this unit's save mask, or -1 to store nothing. The low 16 bits are the pool slot, to
	 * which canAct may add 0x200000; the other bits are flags that readState decodes. log skips
	 * slot-range category 14 subtype 6, stores category 9 bodies without state flag 0x80 as
	 * hidden, and selects the compact category 2 record. For example, slot 37, shown and changed,
	 * gives 37 | 0x40000.
	 */
	public final int buildSaveFlags(boolean log) {
		// values is scratch. canAct writes it and hasCustomName later overwrites scratch[0], so
		// both entries are read into locals before that call.
		int[] values = scratch;
		values[0] = 1;
		values[1] = this.findSlot();
		boolean present = this.isInSlotRange();
		boolean special = canAct(values);
		// A unit with no map object is kept only when canAct accepts it; a null kind always gives
		// -1.
		if (((this.flags & 0xffff) == 0) || (this.kind == null)) {
			if (special == false) {
				return -1;
			}
		}
		// Slot-range stock is saved only when it has flag 0x100000.
		if ((present) && ((this.flags & 0x100000) == 0)) {
			return -1;
		}
		if ((present) && (log)) {
			if ((this.kind.category == 14)
					&& (this.kind.subtype == 6)) {
				return -1;
			}
		}
		boolean active = values[0] != 0;
		int result = values[1];
		if ((special) && (active)) {
			result |= 65536;
		}
		if (hasCustomName(scratch)) {
			result |= 131072;
		}
		int index = getIndex();
		if ((MapRenderer.objectFlags[index] & 0x10000) == 0) {
			result |= 262144;
		}
		if ((this.flags & 0x2000000) != 0) {
			result |= 16777216;
		}
		// Unchanged objects get 0x80000. Unchanged category 7 objects other than subtype 3 without
		// a custom name are skipped.
		if (((this.flags & 0x400000) == 0)
				&& (((result |= 524288) & 0x20000) == 0)) {
			if ((this.kind.category == 7)) {
				if (this.kind.subtype != 3) {
					return -1;
				}
			}
		}
		if ((this.flags & 0x1010000) != 0) {
			result |= 1048576;
		}
		if ((this.flags & 0x80000) != 0) {
			result |= 33554432;
		}
		// Hidden units clear the shown bit and set 0x100000.
		if ((this.flags & 0x10000) != 0) {
			result &= -262145;
			result |= 1048576;
		}
		// Category 3 timer 2 sets both 0x200000 and 0x4000000; any other nonzero timer sets only
		// 0x200000 and loads back as 1.
		if ((this.kind.category == 3) && (this.timer != 0)) {
			result |= 2097152;
			if (this.timer == 2) {
				result |= 67108864;
			}
		}
		if (this.state != null) {
			if ((this.state.flags & 0x10) != 0) {
				result |= 8388608;
			}
			if ((this.state.flags & 0x80) != 0) {
				result |= 4194304;
			}
		}
		if (log) {
			if ((this.kind.category == 9)
					&& (this.kind.subtype != 15)
					&& (0 == (this.state.flags & 0x80))) {
				result &= -262145;
				result |= 524288;
			} else if (this.kind.category == 2) {
				result |= 2097152;
			}
		}

		return result;
	}

	/**
	 * Re-applies the saved on/off state of switchable objects; mask 0x10000 is canAct's active
	 * flag. Category 5 resets its open state, slides to position 0 when active and 1 otherwise,
	 * then takes its open state from 0x200000, always doing so for subtype 1. Categories 6, 10 and
	 * 11 rejoin the bucket at their tile when active or leave it otherwise. Category 13 slides
	 * like category 5.
	 */
	private void refreshGraphic(int mask) {
		int visible = (mask & 0x10000) != 0 ? 1 : 0;
		switch (this.kind.category) {
		case 5:
			int hasOpenState = this.kind.subtype == 1 ? 1 : 0;
			GameWorld.setOpenState(this, false);
			if (visible != 0) {
				GameWorld.slideObject(0, this, 0);
			} else {
				GameWorld.slideObject(1, this, 0);
			}
			if (((mask & 0x200000) != 0) || (hasOpenState != 0)) {
				GameWorld.setOpenState(this, (mask & 0x200000) != 0);
			}
			break;
		case 6:
		case 10:
		case 11:
			if (visible != 0) {
				GameWorld.removeFromBucket(this);
				GameWorld.addToBucket(this, this.tileIndex % 32,
						this.tileIndex / 32);
			} else {
				GameWorld.removeFromBucket(this);
			}
			// Category 10 subtype 1 also links or unlinks its render object to match.
			if ((this.kind.category == 10)
					&& (this.kind.subtype == 1)) {
				if (visible != 0) {
					GameWorld.removeFromBucket(this);
					GameWorld.addToBucket(this, this.tileIndex % 32,
							this.tileIndex / 32);
					int i = (this.flags & 0xffff) - 1;
					MapRenderer.relinkObject(i);
				} else {
					int i = (this.flags & 0xffff) - 1;
					MapRenderer.unlinkObject(i);
				}
			}
			break;
		case 13:
			if (visible != 0) {
				GameWorld.slideObject(0, this, 0);
			} else {
				GameWorld.slideObject(1, this, 0);
			}
			break;
		}
	}

	public final short findSlot() {
		for (short i = 0; i < GameWorld.entityPoolUsed; i++) {
			if (this == GameWorld.entityPool[i]) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * One status tick. Status bits 0-4 each have a 2-bit countdown at bit 5 + 2 * ord, so bit 3
	 * (value 8) counts in bits 11-12. A set bit with count n lasts n + 1 ticks, and the tick that
	 * finds 0 clears it. Only bit 8 deals damage, and only to hittable units outside category 9: 8
	 * for subtype 12 or subtype 4 variant 0, 6 for subtype 9, and 4 otherwise.
	 */
	public final void tickStatus() {
		if (null != this.state) {
			// A category 2 subtype 13 unit below max health regains 20 health each tick and shows
			// HUD text 96.
			if ((this.kind.subtype == 13)
					&& (this.kind.category == 2)
					&& (this.state.stats.get(0) < this.state.stats.get(1))) {
				this.state.stats.add(0, 20);
				Packet name = Packet.obtain();
			     Packet.appendEntry(2, this.kind.nameId, name);
			     Packet.begin();
			     Packet.pushArg(name);
			     Packet.pushNumber(5);
			     HudOverlay.pushText((short) 96);
			     name.release();
			}
			for (int ord = 0; ord < 5; ord++) {
				int bit = 1 << ord;
				short status;
				if (((status = this.state.statusFlags) & bit) != 0) {
					int shift = 5 + (ord << 1);
					int remaining = status >> shift & 3;
					if ((this.kind.category != 9) && ((this.flags & 0x20000) != 0)) {
						byte type = this.kind.subtype;
						int damage = 0;
						if (bit == 8) {
							if ((type == 12)
									|| ((type == 4) && (this.kind.variant == 0))) {
								damage = 8;
							} else if (type == 9) {
								damage = 6;
							} else {
								damage = 4;
							}
							Packet.begin();
							 Packet.pushNumber(damage);
						     HudOverlay.pushTextWithKind(
						       (short) 1, 
						       (short)97);
						}
						if (damage > 0) {
							this.tryAttack(damage, null);
							// tryAttack may change statusFlags, so status is read again. A kill
							// resolves the death here, rewrites the status to the kill pattern,
							// and leaves this counter at 0.
							status = this.state.statusFlags;
							if (this.state.stats.get(0) <= 0) {
								this.resolveCombat(true, null);
								status = (short) (this.state.statusFlags & 0xffff801f | 0x28a0);
							     remaining = 1;
							}
						}
					}
					if (remaining == 0) {
						this.state.statusFlags = ((short) (status & ~bit));
					} else {
						remaining--;
						this.state.statusFlags = ((short) ((status & ~(3 << shift)) | remaining << shift));
					}
				}
			}
		}
	}

	/** Whether the unit's tile was in view when the last frame was drawn. */
	public final boolean isVisible() {
		return MapRenderer.isCellVisible(this.tileIndex % 32, this.tileIndex / 32);
	}

	/**
	 * A unit with stats lives while it has health. An object without stats lives while its map
	 * object is shown, because tryAttack hides the objects it destroys.
	 */
	public final boolean isAlive() {
		if (this.state != null) {
			return this.state.stats.get(0) > 0;
		}
		return (MapRenderer.objectFlags[this.getIndex()] & 0x10000) == 0;
	}

	/** A charge waits for its fuse missile until resolveCombat clears 0x20000. */
	public final boolean isWaiting() {
		return (this.flags & 0x20000) != 0;
	}
}
