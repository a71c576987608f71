import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Unit {
	
	public EntityType kind;
	public UnitState state;
	public Unit next;
	public Unit prev;
	public short tileIndex;
	public short spriteIndex;
	public int flags;
	public int timer;
	public static int moveCount = 0;
	public static int score = 0;
	private static long pathBits = 0;
	private static int depth = 0;
	private static int maxDepth = 8;
	private static long bestPath = 0;
	private static int bestDepth = 0;
	private static int bestScore = 999999999;
	private static byte[] pathDirs = new byte[8];
	private static int[] pathScores = new int[8];
	private static int[] visited = new int[32];
	public static int[] blocked = new int[32];
	private static int weightMode = 2;
	private static int bonus = 0;
	private static Unit targetUnit;
	private static Unit sourceUnit;
	private static int searchLimit;
	public static int difficulty = 1;
	private static final int[] delta = new int[2];
	private static final int[] position = new int[2];
	private static int[] scratch = new int[2];
	
	public Unit() {
	}
	
	public final boolean isFree() {
		if (this.kind.category == 2 && this.kind.subtype == 4 && (this.state.flags & 1) != 0) {
			return false;
		}
		return true;
	}
	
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
	
	public final void initSprite() {
		byte category = this.kind.category;
		byte subtype = this.kind.subtype;
		// 0x800 marks spriteIndex as derived from nameId. findTarget compares against
		// Packet.textRef to detect an unchanged name.
		this.spriteIndex = (short) (this.kind.nameId | 0x800);
		int index = this.getIndex();
		int model = (Scene.states[index]) & 0xff;
		if (category == 2) {
			this.state.stats = GameData.templates[subtype * 3 + this.kind.variant].create();
			// && binds tighter than ||, so difficulty 4 always boosts, and difficulty 2 boosts
			// only subtypes below 11.
			if ((World.difficulty == 4) || (World.difficulty == 2) && (this.kind.subtype < 11)) {
				int boosted = this.state.stats.get(1);
				// This adds a quarter to the max stat, so 100 becomes 125. Both current and max
				// are set to the boosted value.
				boosted = boosted + (boosted >> 2);
				this.state.stats.set(1, boosted);
				this.state.stats.set(0, boosted);
			}
			int frame = 0;
			int size = 64;
			Scene.values[Scene.zOffset + index] = (short) (32 + Scene.heightAt(Scene.values[Scene.xOffset
					+ index], Scene.values[Scene.yOffset + index]));
			Scene.update(index);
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
			Scene.values[Scene.sizeOffset + index] = (short) size;
			Scene.values[Scene.frameOffset + index] = ((short) frame);
			this.flags |= 0x20000;
			return;
		}
		if ((category == 7) && (subtype != 3)) {
			Scene.states[index] &= 0xfffeffff;
			if (model == 173) {
				Scene.values[Scene.sizeOffset + index] = ((short) 32);
				return;
			}
		} else {
			if ((category == 6) && (subtype == 2) && (this.kind.variant == 7)) {
				Scene.values[Scene.sizeOffset + index] = ((short) 32);
				return;
			}
			if (category == 10) {
				this.flags |= 0x20000;
				return;
			}
			if (this.kind.category == 9 && this.kind.subtype == 15) {
				this.flags |= 0x420000;
				return;
			}
			if (category == 3) {
				this.timer = 1;
			}
		}
	}

	public final int getIndex() {
		// The low 16 bits of flags store the scene slot plus one, so 0 means none and the result
		// is -1.
		return (this.flags & 0xffff) - 1;
	}

	public final boolean tryAction() {
		byte category;
		
		if ((category = this.kind.category) != 11 && category != 6) {
			if (category == 8) {
				if ((this.kind.subtype == 1) && (Player.effects[9] == 0)) {
					Player.select(null, false);
					Player.openDialog(20, this, true);
					Player.setHint(13, 5, 3);
					Player.refreshHud();
				} else if (this.kind.subtype == 0) {
					Player.select(null, false);
					Player.openDialog(20, this, true);
				}
				return true;
			}
		}else if (this.executeOrder()) {
			World.eventArgs[11] = this.kind.modelId;
			World.triggerEvent(11);
			if (this.isInSlotRange()) {
				Scene.values[Scene.ownerOffset + this.getIndex()] = -1;
				this.kind = null;
			}
			return true;
		}
		return false;
	}

	public final boolean executeOrder() {
		if ((this.kind.subtype == 0) || (this.kind.subtype == 6)) {
			int amount = 1;
			if (this.isInSlotRange()) {
				amount = this.timer;
			}
			if (!Player.addItem(this.kind.subtype, this.kind.variant, amount, false)) {
				Packet message = Messages.begin(2);
				Packet.clear();
				Packet.addText((short) 2, this.kind.nameId);
				Packet.compose((short) 1, (short) 85, message);
				Messages.end();
				return false;
			}
			Packet.clear();
			if ((this.kind.subtype == 0)
					&& ((this.kind.variant == 19) || (this.kind.variant == 20))) {
				Packet.compose((short) 1, (short) 86, Messages.begin(3));
				Messages.flags |= 4;
			} else {
				Packet message = Messages.begin(1);
				Packet.addText((short) 2, this.kind.labelId);
				Packet.compose((short) 1, (short) 87, message);
			}
			Messages.end();
			if (!this.isInSlotRange() && this.kind.variant != 18) {
				World.consumeStock(this.getIndex(), 1);
			}
		} else if (this.kind.subtype == 4) {
			int cost;
			if ((this.kind.variant == 0) || (this.kind.variant == 2)) {
				cost = 40;
			} else {
				cost = 20;
			}
			if (!Player.spendGold(cost)) {
				Messages.showWithStyle((short) 45, 2);
				return false;
			}
		} else if (this.kind.subtype == 2) {
			int count;
			if (this.isInSlotRange()) {
				count = this.timer;
			} else {
				count = 2 + App.random() % 4;
			}
			if (!Player.addItem(2, this.kind.variant, count, false)) {
				Messages.show((short) 89);
			}else {
				Packet message = Messages.begin(1);
				Packet.clear();
				Packet.addNumber(count);
				Packet name = Packet.obtain();
				Packet.addTextRef(this.spriteIndex, name);
				Packet.addArgument(name);
				Packet.compose((short) 1, (short) 88, message);
				Messages.end();
				name.release();
				if (!this.isInSlotRange()) {
					World.consumeStock(this.getIndex(),
							1);
				}
			}
		} else if (this.kind.subtype == 1) {
			Player.addItem(1, this.kind.variant, 1, false);
			int row = this.kind.variant * 9;
			if (GameData.table[row + 5] != 0) {
				if ((1L << this.kind.variant & 0x600L) != 0L) {
					Player.addItem(2, GameData.table[row + 4], 8, true);
				} else if (this.kind.variant == 14) {
					Player.addItem(2, GameData.table[row + 4], 100, true);
				} else {
					Player.addItem(2, GameData.table[row + 4], 10, true);
				}
			}
			Packet message = Messages.begin(1);
			Packet.clear();
			Packet.addText((short) 2, this.kind.labelId);
			Packet.compose((short) 1, (short) 87, message);
			Messages.end();
			Player.unlock(this.kind.variant, false);
			if (!this.isInSlotRange()) {
				World.consumeStock(this.getIndex(), 1);
			}
		}
		World.deactivate(this);
		Sound.play(8);
		return true;
	}

	public final boolean tryAttack(int amount, Unit unit) {
		boolean hit = false;
		int index = this.getIndex();
		// Bit 0x20000 marks a unit that can take damage. resolveCombat clears it, so a unit is
		// resolved only once.
		if ((this.flags & 0x20000) == 0) {
			return false;
		}
		if (this.kind.category == 2) {
			int hp = this.state.stats.get(0);
			int maxHp = this.state.stats.get(1);
			hp -= amount;
			if ((this.state.flags & 4) != 0)
            {
                // State flag 4 makes the unit unkillable here: health is held at 1.
                if (hp <= 0)
                    hp = 1;
            }
			// For subtypes 11 to 14, crossing 75%, 50% and 25% of max health each fires an event.
			// For max 100, quarter is 25, half is 50 and the 75% threshold is 75. A single hit is
			// clamped so it cannot skip past the next threshold.
			if (this.kind.subtype >= 11 && this.kind.subtype <= 14) {
				int half = maxHp >> 1;
				int quarter = half >> 1;
				int threshold75 = maxHp - quarter;
				if (hp <= threshold75 && hp + amount > threshold75) {
					hit = World.triggerEvent(2) != 0;
					if (hp < half)
						hp = half + 1;
				}else if (hp <= half && hp + amount > half) {
					hit = World.triggerEvent(3) != 0;
					if (hp < quarter)
						hp = quarter + 1;
				}else if (hp <= quarter && hp + amount > quarter) {
					hit = World.triggerEvent(4) != 0 ;
				}
				if (hit)
					if ((this.state.flags & 0x20) != 0) GameData.bossPhase = 1;
			}
			this.state.stats.set(0, hp);
			if (hp > 0) {
				if ((GameData.sceneMode == 0 || GameData.boss.kind.subtype == 10) && (0 == (this.state.statusFlags & 2))) {
			         // Bits 8 to 15 of the scene state hold the animation. 0x60 is set for a hit,
			         // and readState treats 96 as a frozen state.
			         Scene.states[index] = Scene.states[index] & 0xffff00ff | 0x6000;
			         this.state.nextActionTime = App.time + 250;
			    }
				if (this.kind.subtype == 14 && this.state.mode == 6)
				{
			         // Integer.MAX_VALUE keeps the next action from ever coming due.
			         this.state.nextActionTime = 2147483647;
				}else
					this.state.clearOrder();
				if ((hp < (maxHp >> 1)) && (this.kind.subtype == 2) && (0 == (this.state.statusFlags & 2)) && ((App.random() & 3) == 0)) {
					Packet.clear();
					Packet name = Packet.obtain();
					Packet.addTextRef(this.spriteIndex, name);
					Packet.addArgument(name);
					Messages.show((short) 90);
					name.release();
					this.state.clearOrder();
					this.state.mode = 4;
					this.state.target = ((short) (2 + (App.random() & 0xFF) % 3));
				}
			} else if (0 == (this.state.statusFlags & 2)) {
		         Scene.states[index] = Scene.states[index] & 0xffff00ff | 0x6000;
		         if (GameData.bossPhase > 0)
		        	 this.state.nextActionTime = App.time + 250;
		         if (GameData.sceneMode != 0)
		        	 this.state.nextActionTime = GameData.sceneTime + 200;
		         else 
		        	 this.state.nextActionTime = App.time + 250 + 200;
		         Scene.tracking = false;
		    }
		} else if (this.isWorker()) {
			int s1 = Scene.values[Scene.xOffset + index];
			int s2 = Scene.values[Scene.yOffset + index];
			int s3 = Scene.values[Scene.zOffset + index];
			if (!World.effectsDisabled())
				World.spawnEffect(234, s1, s2, s3);
			Missile missile = World.spawnEffect(242, s1, s2, s3);
			missile.flags |= 0x800;
			missile.owner = this;
			World.removeFromGrid(this);
			// activeCharges counts live charges, and resolveCombat decrements it when the charge
			// goes off.
			World.activeCharges++;
		} else {
			byte category = this.kind.category;
			if (category == 10) {
				byte subtype = this.kind.subtype;
				if (subtype == 3) {
					Scene.states[index] = Scene.states[index] & 0xffff00ff | 0x100;
					this.timer = App.now() + 200;
				}else if (subtype == 1) {
			          Particles.burst(2, -8826361, index);
			          World.deactivate(this);
			     }else if (subtype == 8) {
			          Particles.burst(1, -1, index);
			          this.resolveCombat(false, unit);
			     }else if (subtype == 7) {
			          boolean destroyed = true;
			          if ((GameData.boss == this) && 
			           ((1L << Player.weapon.type & 0x7F0) != 0L)) {
			           this.timer += 1;
			           destroyed = this.timer > 2;
			          }
			          if (destroyed) {
			           Particles.burst(2, -8826361, index);
			           World.deactivate(this);
			           // 4194304 is 0x400000. The same bit is set for every destroyed or used-up
			           // object and is later saved through buildSaveFlags.
			           this.flags |= 4194304;
			           Scene.states[index] |= 65536;
			          }
			     }else if ((subtype == 5) || (subtype == 0)) {
						Particles.burst(2, -8826361, index);
						World.deactivate(this);
						this.flags |= 4194304;
						Scene.states[index] |= 65536;
					}else if ((subtype == 10) || (subtype == 11)) {
						Particles.burst(1, -1, index);
						World.removeFromGrid(this);
						Scene.states[index] = Scene.states[index] & 0xffff00ff | 0x200;
						this.flags |= 4194304;
					}else {
						if (subtype == 9) {
							Particles.burst(1, -7267291, index);
						}
						World.deactivate(this);
						this.flags |= 4194304;
						Scene.states[index] |= 65536;
					}
			}
		}
		return hit;
	}

	public final void updateVisibility(boolean updateFog) {
		if ((this.state != null) && ((this.state.flags & 128) == 0)) {
			Player.recalculate();
			int[] progress = Player.progress;
			if (updateFog) {
				int reward = this.state.stats.rewardValue();
				if (this.kind.subtype >= 11) {
					reward += 130;
				}
				Player.addExperience(reward);
			}
			if ((progress[0] == progress[1])
					&& ((Player.levelMask & 1 << (Screen.stage - 1)) == 0)) {
				Player.notifyLevel(Screen.stage, 2);
				int visRange;
				Player.addExperience(visRange = (Player.experienceFor(Player.level) - Player.experienceFor(Player.level - 1)) >> 4);
				Player.levelMask |= 1 << (Screen.stage - 1);
			}
		}
	}

	public final void resolveCombat(boolean reward, Unit aiUnit) {
		int index = this.getIndex();
		int s1 = Scene.values[Scene.xOffset + index];
		int s2 = Scene.values[Scene.yOffset + index];
		int objectState = Scene.states[index];
		if (((this.flags & 0x20000) != 0)
				&& ((this.state == null) || ((this.state.flags & 4) == 0))) {
			this.flags &= 0xfffdffff;
			int category = this.kind.category;
			int subtype = this.kind.subtype;
			if (this.isWorker()) {
				if (Screen.musicState == 1) {
					Screen.playMusic(3);
				}
				int damage = 40;
				if ((category == 14) && (subtype == 6)) {
					int minDamage = GameData.table[99];
					// This interpolates between table bytes 99 and 100 with a random byte out of
					// 256. With 20 and 60 and a roll of 128, the damage is 40.
					damage = minDamage + ((GameData.table[100] - minDamage) * App.randomByte()
							>> 8);
				}
				World.activeCharges--;
				Sound.play(10);
				if (!World.damageSuppressed()) {
					// World coordinates are 64 units per tile, so >> 6 gives the tile index.
					GameData.areaDamage(s1 >> 6, s2 >> 6, s1 >> 6, s2 >> 6,
							0, damage, this, true);
					GameData.splashDamage(s1 >> 6, s2 >> 6, 1, damage / 2,
							this);
				}
				World.markArea(s1 >> 6, s2 >> 6,
						20468, true);
				objectState |= 65536;
				World.deactivate(this);
				if (this.isInSlotRange()) {
					this.flags &= 0xffbfffff;
				} else {
					this.flags |= 4194304;
				}
				if (category == 10) {
					World.hideObject(index);
				}
				Screen.vibrate(500, 4, 500);
			} else if (category == 10) {
				Packet.clear();
				Packet name = Packet.obtain();
				Packet.addTextRef(this.spriteIndex, name);
				Packet.addArgument(name);
				Messages.show((short) 91);
				name.release();
				Player.addExperience(5);
				byte current = this.kind.subtype;
				if (current == 3) {
					this.flags |= 4194304;
					World.removeFromGrid(this);
				} else if (current == 8) {
					spawnDropFor(aiUnit);
					World.deactivate(this);
					this.flags |= 4194304;
					objectState |= 65536;
				}
				if (((this.kind.subtype != 8))
						&& ((this.kind.subtype != 10))) {
					World.hideObject(index);
				}
			} else if (category == 9) {
				objectState |= 65536;
				this.flags |= 4259840;
				this.flags &= 0xfff7ffff;
				if (null != this.state) {
					this.state.statusFlags = 0;
				}
				Player.counters[4] += 1;
				World.removeFromGrid(this);
			} else if (category == 2) {
				this.flags |= 4194304;
				this.state.clearOrder();
				World.refreshObject(this.getIndex());
				objectState = objectState & 0xffff00ff | 0x7000;
				this.state.nextActionTime = App.time;
				if ((this.flags & 0x10000) != 0) {
					objectState |= 65536;
				} else {
					this.flags |= 0x1020000;
					hideStackedCorpses(s1, s2);
				}
				if ((0 == (this.state.statusFlags & 2))
						&& (0 == (this.state.statusFlags & 1))) {
					// This clears the status counter bits 5 to 14 and then sets 10400 (0x28A0),
					// the same pattern processQueue uses after a kill.
					this.state.statusFlags &= 0xffff801f;
					this.state.statusFlags |= 10400;
				} else {
					this.state.resetStatus();
				}
				if ((World.difficulty == 4)
						&& ((this.state.flags & 64) == 0)) {
					int delay = 2 + App.random() % 3;
					this.state.statusFlags &= 0xfffff9fb;
					this.state.statusFlags |= delay << 9;
					this.state.statusFlags = ((short) (this.state.statusFlags | 4));
				}
				World.addCorpse(this);
				removeFromList();
				if ((subtype >= 11) && (subtype <= 14)) {
					Player.bossFight = false;
					World.triggerEvent(5);
				} else if (subtype == 9) {
					World.spawnEffect(192, s1, s2,
							Scene.values[Scene.zOffset + index]);
					objectState |= 65536;
				} else if (subtype == 10) {
					objectState |= 65536;
				}
				this.updateVisibility(reward);
				// Hidden, stacked or special subtypes leave the grid, and 0x01020000 is cleared,
				// apart from 0x10000 which is set.
				if (((this.flags & 0x10000) != 0)
						|| (subtype == 9)
						|| (subtype == 10)) {
					this.flags = (this.flags & 0xfefdffff | 0x10000);
					World.removeFromGrid(this);
				}
				// A dead unit is turned into the category 9 entry of the same subtype and variant,
				// so the sprite must be rebuilt from the new nameId.
				this.kind = EntityType.lookup(9, subtype,
						this.kind.variant);
				this.spriteIndex = (short) (this.kind.nameId | 0x800);
				if ((reward) && 
						((this.state.flags & 0x80) == 0) && 
						((this.flags & 0x2000000) == 0) && 
						((this.flags & 0x80000) == 0)) {
					if (subtype == 10) {
						this.spawnDropFor(aiUnit);
					}else {
						this.spawnDrop(0);
					}
				}
				Screen.updateHud();
				short slot = this.findSlot();
				int[] followers = World.followerSlots;
				for (int j = 0; j < 4; j++) {
					if (followers[j] != 0) {
						Unit unit = World.units[followers[j]];
						// A follower's timer stores its leader's slot in bits 8 to 30.
						int leader = (unit.timer & 0x7fffff00) >> 8;
						if ((leader != 0) && (leader == slot)) {
							int followerIndex = unit.getIndex();
							Scene.values[Scene.zOffset + followerIndex] = ((short) (32 + Scene
									.heightAt(Scene.values[Scene.xOffset + followerIndex],
											Scene.values[Scene.yOffset + followerIndex])));
						}
					}
				}
				if ((World.difficulty == 4)
						&& ((this.state.flags & 64) == 0)
						&& ((this.flags & 0x80000) == 0)) {
					int delay = 2 + App.random() % 3;
					this.state.statusFlags |= delay << 9;
					this.state.statusFlags = ((short) (this.state.statusFlags | 4));
				} else if ((this.flags & 0x80000) != 0) {
					objectState |= 65536;
					this.flags |= 4259840;
					this.flags &= 0xfff7ffff;
					Player.counters[4] += 1;
					World.removeFromGrid(this);
					Missile missile = World.spawnEffect(192,
							Scene.values[Scene.xOffset + index],
							Scene.values[Scene.yOffset + index],
							Scene.values[Scene.zOffset + index] - 20);
					missile.flags |= 0x400;
					missile.endScale = 96;
					missile.alpha = 127;
					missile.scaleRate = 38;
				}
			}
			if ((this.flags & 0x2000000) != 0) {
				World.awardKill(this, isSpecialKiller(aiUnit));
				this.flags &= 0xfdffffff;
			}
			Scene.states[index] = objectState;
			Screen.redraw = true;
		}
	}

	private void spawnDropFor(Unit unit) {
		int flag = 0;
		if (unit != null) {
			byte category = unit.kind.category;
			byte subtype = unit.kind.subtype;

			if (((category == 14) && (subtype == 6))
					|| ((category == 10) && (subtype == 2))
					|| ((category == 8) && (subtype == 1))
					|| ((unit == Player.activeUnit()) && ((1L << Player.weapon.type & 0x3000L) != 0L))) {
				flag = 1;
			}
		}
		this.spawnDrop(flag);
	}

	private boolean isSpecialKiller(Unit unit) {
		boolean flag = false;
		if ((unit == Player.activeUnit()) && (Player.weapon.type == 12)) {
			flag = true;
		} else if ((unit != null) && (((unit.kind.category == 10) && (unit.kind.subtype == 2)) || ((unit.kind.category == 14) && (unit.kind.subtype == 6)))) {
			flag = true;
		}
		return flag;
	}

	private void spawnDrop(int effect) {
		int index = this.getIndex();
		int message = 0;
		byte movetype = this.kind.subtype;
		int type = 1;
		boolean high = true;
		short roll = App.randomByte();
		short rolll = App.randomByte();
		int special;
		// special is set for category 9 subtype 10. The flag is also set for category 10 subtype
		// 8. Those drops always use message 117, or 118 when effect is 1.
		int flag = ((special = (this.kind.category == 9) && (this.kind.subtype == 10) ? 1 : 0) == 0)
				&& ((this.kind.category != 10) || (movetype != 8)) ? 0 : 1;
		if (flag != 0) {
			if (effect == 1) {
				message = 118;
			} else {
				message = 117;
			}
			high = false;
		}else if (this.kind.category == 9) {
			// Ordinary drops need a roll of 145 or more out of 256, about 43%, unless
			// Player.locked.
			if ((Player.locked) || (roll >= 145)) {
				if ((movetype == 1) || (movetype == 0)) {
					if (rolll < 70) {
						message = 113;
						high = true;
					} else if (this.kind.variant == 2) {
						if (World.difficulty == 4) {
							message = 116;
						} else {
							message = 89;
							type = 2;
						}
					} else if ((rolll < 204) || (movetype == 0)
							|| (World.difficulty == 4)) {
						message = 85;
						type = 4;
					} else {
						message = 5;
					}
				} else if (movetype == 3) {
					if (World.difficulty != 4) {
						high = true;
					} else if (this.kind.variant == 2) {
						message = 116;
						high = true;
					} else {
						high = true;
					}
				} else if (movetype == 7) {
					if (World.difficulty == 4) {
						if (rolll > 100) {
							if (this.kind.variant > 0) {
								message = 116;
								high = true;
							} else {
								message = 113;
								high = true;
							}
						} else {
							message = 85;
							type = 4;
							high = true;
						}
					} else if ((rolll & 0x1) == 0) {
						message = 113;
						high = true;
					} else {
						message = 85;
						type = 4;
						high = true;
					}
				} else if (movetype == 6) {
					if (World.difficulty != 4) {
						if (this.kind.variant == 0) {
							message = 90;
							type = 4;
							high = true;
						} else {
							message = 86;
							type = 9;
							high = true;
						}
					} else {
						message = 116;
						high = true;
					}
				} else if ((movetype == 5)
						&& (World.difficulty != 4)) {
					if (this.kind.variant == 0) {
						message = 91;
						type = 3;
						high = true;
					} else {
						message = 86;
						type = 9;
						high = true;
					}
				}
			} else {
				return;
			}
		}
		if (message != 0) {
			EntityType e = EntityType.forModel(message);
			World.spawnItem(Scene.values[Scene.xOffset + index], Scene.values[Scene.yOffset
			 + index], message, 6, e.subtype, e.variant, type, high);
		}

	}
	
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
		// Mask 0x7200 covers subtypes 9, 12, 13 and 14, which are exempt from this effect.
		if ((Player.effects[11] > 0) && ((1 << this.kind.subtype & 0x7200) == 0)) {
			this.state.mode = 4;
			this.state.target = 1;
			return;
		}
		// Mask 0xCF covers subtypes 0 to 3, 6 and 7.
		if ((1 << this.kind.subtype & 0xCF) != 0) {
			short slot = this.findSlot();
			int[] followers = World.followerSlots;
			for (int i = 0; i < 4; i++) {
				int leader;
				if (followers[i] != 0) {
					Unit unit = World.units[followers[i]];
					if (((leader = (unit.timer & 0x7fffff00) >> 8) == slot)) {
						this.state.mode = 4;
						this.state.target = 1;
						return;
					}
				}
			}
		}
		int attack = findPathStep(World.units[1]);
		boolean found = false;
		if (attack != -1) {
			this.state.stats.target = attack;
			found = true;
		}
		if (found) {
			this.state.mode = 3;
			this.state.target = 1;
			// Mask 0x308E covers subtypes 1 to 3, 7, 12 and 13.
			if ((1 << this.kind.subtype & 0x308E) != 0) {
				this.state.flags |= 1;
			}
			if ((aggro || (this.kind.subtype != 0) || (App
					.randomByte() >= 30))) {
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
			if ((1 << this.kind.subtype & 0x308E) != 0) {
				this.state.flags &= 0xfffffffe;
			}
		}
	}

	public final boolean tryGuard() {
		// This is the health lost, scaled to 0..256. At 30 of 100 it is 256 - 76 = 180, so the
		// lower the health, the more likely the guard or intercept reaction.
		int health = 256 - (this.state.stats.get(0) << 8)
				/ this.state.stats.get(1);
		if (App.randomByte() <= health) {
			Unit[] neighbours = World.neighbours;
			// The map is 32 tiles wide, and tileIndex is x + y*32.
			int baseX = (this.tileIndex % 32) << 6;
			int baseY = (this.tileIndex / 32) << 6;
			neighbours[0] = World.findAt(baseX, baseY, 512);
			neighbours[1] = World.findAt(baseX - 64, baseY, 512);
			neighbours[2] = World.findAt(baseX + 64, baseY, 512);
			neighbours[3] = World.findAt(baseX, baseY - 64, 512);
			neighbours[4] = World.findAt(baseX, baseY + 64, 512);
			neighbours[5] = World.findAt(baseX - 64, baseY - 64, 512);
			neighbours[6] = World.findAt(baseX - 64, baseY + 64, 512);
			neighbours[7] = World.findAt(baseX + 64, baseY - 64, 512);
			neighbours[8] = World.findAt(baseX + 64, baseY + 64, 512);
			for (int i = 0; i < 9; i++) {
				if (neighbours[i] != null) {
					World.traceLine(baseX + 32, baseY + 32,
							((neighbours[i].tileIndex % 32) << 6) + 32,
							((neighbours[i].tileIndex / 32) << 6) + 32,
							this, 15535, 16);
					if (World.candidateCount == 0) {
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

	private boolean tryIntercept() {
		// timer counts calls, so interception is attempted from the seventh call on.
		this.timer++;
		int health = 256 - (this.state.stats.get(0) << 8)
				/ this.state.stats.get(1);
		if ((App.randomByte() <= health) && (this.timer >= 7)) {
			Unit candidate = World.unitsAt(moveCount, score);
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
			if (playerPresent) {
				return false;
			}
			// If the walk found no category 14 unit, enemy stays null here.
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

	private void updateMode() {
		byte mode = this.state.mode;
		UnitState current = this.state;
		if ((mode == 2) || (mode == 1) || (mode == 4)
				|| (mode == 5)) {
			boolean flag;
			// Subtype 0 in mode 5 with no path re-chooses its mode and then runs updateMode again.
			if ((!(flag = this.startPath())) && (this.kind.subtype == 0)
					&& (mode == 5)) {
				this.resetAndChoose(false);
				this.updateMode();
			}
		} else if (mode == 3) {
			if (current.target == 1) {
				current.attackTarget = null;
			} else {
				current.attackTarget = World.units[current.target];
			}
			this.pushRallyList();
		}
	}

	private void resetAndChoose(boolean mode) {
		byte subtype = this.kind.subtype;
		this.state.clearOrder();
		this.setAiMode(mode);
		if (((1 << subtype & 0x308E) != 0) && (this.state.mode == 3)) {
			this.state.moveFlags |= 8;
		}
	}

	private boolean needsRepath() {
		byte mode = this.state.mode;
		if ((this.state.turnCount >= 16) || (mode == 3)
				|| (mode == 0)) {
			return false;
		}
		if (mode == 2) {
			Unit unit = World.units[this.state.target];
			if (this.state.target != 1) {
				int[] vec = unit.getPosition();
				Unit blocker = World.findAt(vec[0], vec[1], 15535);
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
	
	public final boolean isTargetReachable() {
		UnitState current = this.state;
		int ability = current.stats.target;
		int[] pos = this.getPosition();
		World.traceLine(pos[0], pos[1], World.playerX, World.playerY,
				this, 5295, 2);
		Unit hit;
		if ((hit = World.hitUnit) != null) {
			boolean inRange = GameData.table[ability * 9 + 3] >= GameData
					.sqrt(this.distanceTo(World.playerX, World.playerY));
			boolean aligned = false;
			if (inRange) {
				int dx = pos[0] - World.playerX;
				int dy = pos[1] - World.playerY;
				// True only when exactly one of dx and dy is non-zero, which means the player is
				// on the same row or column but not on the same spot.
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

	public final void advanceTurn(boolean mode) {
		UnitState current = this.state;
		if ((current.flags & 1024) != 0) {
			current.flags &= 0xfffffbff;
		}
		if ((current.flags & 32) != 0) {
			return;
		}
		if (!this.needsRepath()) {
			this.resetAndChoose(mode);
		}
		current.turnCount += 1;
		this.updateMode();
	}

	private int findPathStep(Unit unit) {
		int index = this.getIndex();
		int pr = 0;
		int pu = 0;
		boolean clearShot = false;
		if (unit.kind.category == 1) {
			pr = Screen.heroX;
			pu = Screen.heroY;
		} else {
			int unitIndex = unit.getIndex();
			pr = Scene.values[Scene.xOffset + unitIndex];
			pu = Scene.values[Scene.yOffset + unitIndex];
		}
		int dr = pr - Scene.values[Scene.xOffset + index];
		int du = pu - Scene.values[Scene.yOffset + index];
		// Attacks are considered only when the target shares a row or a column. Diagonal targets
		// always return -1.
		if ((dr == 0) || (du == 0)) {
			int skipped = 0;
			World.traceLine(Scene.values[Scene.xOffset + index],
					Scene.values[Scene.yOffset + index], pr, pu,
					this, 5295, 2);
			if (World.hitUnit != unit) {
				if (this.kind.subtype == 14) {
					World.hitUnit = World.findAt(Scene.values[Scene.xOffset + index],
							Scene.values[Scene.yOffset + index], 16384);
					if (World.hitUnit != unit) {
						return -1;
					}
				} else {
					return -1;
				}
			}
			int stepX = dr;
			int stepY = du;
			if (stepX != 0) {
				stepX /= Math.abs(dr);
			}
			if (stepY != 0) {
				stepY /= Math.abs(du);
			}
			// The second trace starts 18 units out along the step direction, so the attacker's own
			// cell does not register as the hit.
			World.traceLine(Scene.values[Scene.xOffset + index] + 18
					* stepX, Scene.values[Scene.yOffset + index] + 18
					* stepY, pr, pu, this, 15791, 2);
			clearShot = World.hitUnit == unit;
			int dordirect1 = GameData.attribute(this.kind, 0);
			int dordirect2 = GameData.attribute(this.kind, 1);
			if (!clearShot) {
				// Without a clear shot, actions whose bit is set in this 64-bit mask are dropped.
				// The same mask is applied to both attribute slots.
				if (((1L << dordirect1 & 0x38D01950800FL)) != 0L) {
					dordirect1 = 0;
				}
				if (((1L << dordirect2 & 0x38D01950800FL)) != 0L) {
					dordirect2 = 0;
				}
			}
			if (this.kind.subtype == 4) {
				if ((this.kind.variant == 2) && ((this.state.flags & 1) == 0))
				{
					dordirect2 = 26;
				}
				if (Player.effects[9] > 0) {
					if (((1L << dordirect1 & 0x10046000000L)) != 0L) {
						dordirect1 = 0;
					}
					if (((1L << dordirect2 & 0x10046000000L)) != 0L) {
						dordirect2 = 0;
					}
				}
			}
			int primaryRow = -1;
			int secondaryRow = -1;
			int dist = unit.distanceTo(Scene.values[Scene.xOffset + index],
					Scene.values[Scene.yOffset + index]);
			dist = GameData.sqrt(dist);
			// When both slots name the same action, the secondary slot is cleared so the same
			// action cannot be picked twice.
			if ((dordirect1 == dordirect2)) {
				dordirect2 = 0;
			}
			if ((this.kind.subtype == 9)
					&& (unit.kind.category == 9)) {
				// These subtypes only act on units of the matching category standing on the same
				// tile, with distance 0. They use fixed action ids 42 and 41.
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
			byte[] table = GameData.table;
			if (dordirect1 != 0) {
				int row = dordirect1 * 9;
				// Table rows are 9 bytes wide. Offset 2 holds the minimum range and offset 3 the
				// maximum, both inclusive, compared against the rounded distance.
				if ((table[row + 2] <= dist)
						&& (table[row + 3] >= dist)) {
					primaryRow = row;
				}
			}
			if (dordirect2 != 0) {
				int row = dordirect2 * 9;
				if ((table[row + 2] <= dist)
						&& (table[row + 3] >= dist)) {
					secondaryRow = row;
				}
			}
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
			if ((((1L << dordirect1 & 0x109010000000L)) != 0L)
					|| (((1L << dordirect2 & 0x109010000000L)) != 0L)) {
				int clear = 1;
				int px = Scene.values[Scene.xOffset + index] >> 6;
				int py = Scene.values[Scene.yOffset + index] >> 6;
				// This walks tile by tile toward the target for dist steps and checks the static
				// blocked bitmap. The loop decrements dist, but dist is not used again afterwards.
				do {
					if ((Unit.blocked[py] & 1 << px) != 0) {
						clear = 0;
						break;
					}
					px += stepX;
					py += stepY;
				} while (--dist > 0);
				if (((1L << dordirect1 & 0x109010000000L)) != 0L)
					if (clear == 0) {
						primaryRow = -1;
					}
				if (((1L << dordirect2 & 0x109010000000L)) != 0L)
					if (clear == 0) {
						secondaryRow = -1;
					}
			}
			if ((secondaryRow != -1) && (primaryRow != -1)) {
				int roll = App.randomByte();
				int choice;
				// When both actions qualify, attribute 2 is the chance threshold out of 256 for
				// picking the primary one.
				if (roll <= GameData.attribute(this.kind, 2)) {
					choice = dordirect1;
				} else {
					choice = dordirect2;
				}
				return choice;
			}
			if (secondaryRow != -1) {
				return dordirect2;
			}
			if (primaryRow == -1) {
				return -1;
			}
			return dordirect1;
		}
		return -1;
	}
	
	public final Effect createProjectile(int time) {
		int index = this.getIndex();
		Effect effect = World.createEffect(null, index, true);
		effect.startX = Scene.values[Scene.xOffset + index];
		effect.startY = Scene.values[Scene.yOffset + index];
		effect.startZ = Scene.values[Scene.zOffset + index];
		effect.endX = 32 + (this.state.destX << 6);
		effect.endY = 32 + (this.state.destY << 6);
		effect.endZ = 32 + Scene.heightAt(effect.endX, effect.endY);
		effect.startScale = (effect.endScale = Scene.values[Scene.sizeOffset + index]);
		effect.startTime = App.frameTime;
		effect.duration = time;
		effect.flags |= 17;
		this.state.nextActionTime = App.time + time;
		effect.init();
		this.state.moveFlags |= 1;
		return effect;
	}
	
	public final void finishMove() {
		this.state.moveFlags &= 0xffffffFE;
		if ((this.state.flags & 4096) != 0) {
			this.state.flags &= 0xffffefff;
		} else
			this.updateAiState();
	}

	private boolean isClearLine(int lh, int vd, int px, int py, int mask) {
		int dr = px - lh;
		int du = py - vd;
		if ((dr == 0) || (du == 0)) {
			if (dr != 0) {
				dr /= Math.abs(dr);
			}
			if (du != 0) {
				du /= Math.abs(du);
			}
			// The loop runs only while both coordinates differ. That never happens for a straight
			// line, because one delta is zero, so the loop body never executes and an axis-aligned
			// line always returns true.
			while ((lh != px) && (vd != py)) {
				lh += dr;
				vd += du;
				if (null != World.findAt(lh << 6, vd << 6, mask)) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	// Depth-first tile search; the chosen directions are packed two bits each into pathBits.
	private boolean searchPath(int lh, int vd, int px, int py, int mask, boolean mode) {
		// Scores are squared tile distances, so 3 across and 4 down gives 25. Lower wins unless
		// mode is set, in which case higher wins, which is how the mode 4 and 5 paths move away
		// from the player.
		int dr = px - lh;
		int du = py - vd;
		int dist = dr * dr + du * du;
		byte[] pathdirs = Unit.pathDirs;
		int[] pathscores = Unit.pathScores;
		// visited is seeded from blocked by startPath, so blocked tiles and tiles already on the
		// current branch are never entered again. Marks are not cleared on backtrack, so each tile
		// is tried at most once per search.
		Unit.visited[vd] |= 1 << lh;
		boolean flag = isClearLine(lh, vd, px, py,
				0x100 | mask);
		if ((Unit.weightMode == 0) && (!flag)
				|| (Unit.weightMode == 1) && (flag)) {
			if (mode) {
				dist -= 30;
			} else {
				dist += 30;
			}
		}
		if (flag) {
			dist += Unit.bonus;
		}
		// Depth 0 is the start tile. It is never recorded as a best partial path, so a fallback
		// path always takes at least one step.
		if ((Unit.depth > 0) && ((!mode) && (dist < Unit.bestScore) || (mode) && (dist > Unit.bestScore))) {
			Unit.bestPath = Unit.pathBits;
			Unit.bestDepth = Unit.depth;
			Unit.bestScore = dist;
		}
		if ((lh == px) && (vd == py)) {
			Unit.bestPath = Unit.pathBits;
			Unit.bestDepth = Unit.depth;
			Unit.bestScore = dist;
			return true;
		}
		// maxDepth is at most 8 by default, and mode 5 sets it from state.target. pathBits holds
		// 32 two-bit steps, so the depth must stay at or below 32.
		if (Unit.depth == Unit.maxDepth) {
			return false;
		}
		int i = 0;
		byte[] dirTab = Screen.directions;
		int j = 4;
		// The neighbour order starts from a random direction, so equal scores do not always break
		// the same way.
		byte dir = (byte) (App.randomByte() & 0x3);
		while (--j >= 0) {
			dir = (byte) (dir + 1 & 0x3);
			int nx = lh + (dirTab[dir << 2] >> 6);
			int ny = vd + (dirTab[(dir << 2) + 1] >> 6);
			if ((ny < 0) || (ny >= 32) || (nx < 0) || (nx >= 32)
					|| (null != World.findAt(nx << 6, ny << 6, 256))
					|| ((Unit.visited[ny] & 1 << nx) != 0)) {
				continue;
			}
			pathdirs[i] = dir;
			dr = px - nx;
			du = py - ny;
			pathscores[i] = dr * dr + du * du;
			flag = isClearLine(nx, ny, px, py, 0x100 | mask);
			if ((Unit.weightMode == 0) && (!flag) || (Unit.weightMode == 1) && (flag)) {
				if (mode) {
					Unit.pathScores[i] -= 30;
				} else {
					Unit.pathScores[i] += 30;
				}
			}
			if (flag) {
				Unit.pathScores[i] += Unit.bonus;
			}
			i++;
		}
		// This bubble sort runs over at most 4 candidates. In the default mode ascending scores
		// come first, and with mode set descending scores come first, so the most promising
		// direction is explored first.
		for (int pass = 0; pass < i; pass++) {
			for (int pos = 0; pos < i - pass - 1; pos++) {
				int diff = pathscores[pos] - pathscores[(pos + 1)];
				if ((mode) || (diff <= 0)) {
					if ((!mode) || (diff >= 0)) {
						continue;
					}
				}
				int dp = pathscores[(pos + 1)];
				pathscores[(pos + 1)] = pathscores[pos];
				pathscores[pos] = dp;
				byte db = pathdirs[(pos + 1)];
				pathdirs[(pos + 1)] = pathdirs[pos];
				pathdirs[pos] = (byte) db;
			}
		}
		// The sorted directions are packed into an int, two bits each, lowest first, and unpacked
		// in the same order below. The packing does not change the order.
		int packed = 0;
		int shift = 0;
		for (j = 0; j < i; j++) {
			packed |= (pathdirs[j] & 3) << shift;
			shift += 2;
		}
		for (j = 0; j < i; j++) {
			int sw = packed & 3;
			packed >>= 2;
			int nx = lh + (dirTab[sw << 2] >> 6);
			int ny = vd + (dirTab[(sw << 2) + 1] >> 6);
			World.traceLine((lh << 6) + 32, (vd << 6) + 32, (nx << 6) + 32, (ny << 6) + 32,
					Unit.sourceUnit, mask, 16);
			if ((Unit.targetUnit != null) && (World.hitUnit == Unit.targetUnit)) {
				Unit.bestPath = Unit.pathBits;
				Unit.bestDepth = Unit.depth;
				Unit.bestScore = dist;
				return true;
			}
			// A hit unit blocks the step unless its category bit is in searchLimit. With
			// searchLimit 0 (mode 5), every hit blocks, and only an empty trace lets the search go
			// on.
			int blockerFlag = Unit.searchLimit;
			if (World.hitUnit != null) {
				blockerFlag = 1 << World.hitUnit.kind.category;
			}
			if ((blockerFlag == 0)
					|| ((blockerFlag & Unit.searchLimit) != 0)) {
				Unit.depth += 1;
				// Each new step is pushed into the top two bits after shifting right. The oldest
				// step ends up lowest once startPath shifts right by 64 - depth*2. For depth 3
				// that shift is 58, which leaves the first step in bits 0 and 1.
				Unit.pathBits >>= 2;
				// This mask clears the sign bits that the arithmetic right shift copied down, so
				// the top two bits are free for the new direction.
				Unit.pathBits &= 0x3fffffffffffffffL;
				Unit.pathBits |= (long) sw << 62;
				if (searchPath(nx, ny, px, py, mask, mode)) {
					return true;
				}
				Unit.depth -= 1;
				// A plain left shift undoes the push. The discarded direction falls off the top
				// and a zero comes in at the bottom, which the final right shift then drops.
				Unit.pathBits <<= 2;
			}
		}
		return false;
	}

	private boolean startPath() {
		boolean flag = false;
		int index = this.getIndex();
		World.refreshObject(index);
		int x1 = Scene.values[Scene.xOffset + index];
		int y1 = Scene.values[Scene.yOffset + index];
		// All search state is static and shared, so it must be reset before every search. Two
		// searches must not interleave.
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
		// visited is refilled from blocked for each search, and searchPath then marks it. blocked
		// itself is never written here.
		System.arraycopy(Unit.blocked, 0, visited, 0, visited.length);
		if ((this.state.mode == 2) && (this.state.target == 1)) {
			targetUnit = World.units[1];
			this.state.destX = World.playerX >> 6;
			this.state.destY = World.playerY >> 6;
			bonus = -4;
		}else if (this.state.mode == 5) {
			this.state.destX = World.playerX >> 6;
			this.state.destY = World.playerY >> 6;
			Unit.searchLimit = 0;
			flag = true;
			weightMode = 1;
			maxDepth = this.state.target;
		}else if (this.state.mode == 4) {
			this.state.destX = World.playerX >> 6;
			this.state.destY = World.playerY >> 6;
			flag = true;
			weightMode = 1;
		}else if (this.state.mode == 2) {
			targetUnit = World.units[this.state.target];
			this.state.destX = targetUnit.tileIndex
					% 32;
			this.state.destY = targetUnit.tileIndex
					/ 32;
		}
		if (flag) {
			// In the maximizing modes the best score starts at 0, so any positive score counts as
			// a better partial path.
			bestScore = 0;
		}
		boolean canmove = searchPath(x1 >> 6, y1 >> 6,
				this.state.destX, this.state.destY,
				15535, flag);
		// When the target is unreachable, the best partial path found is used instead. bestScore
		// stays at its sentinel only when no step was ever recorded.
		if ((canmove == false) && (bestScore < 999999999)) {
			canmove = true;
			pathBits = bestPath;
			depth = bestDepth;
		}
		if ((canmove) && (depth > 0)) {
			// The path is aligned so the first step sits in the low two bits. Only that first step
			// is taken on this turn.
			pathBits >>= 64 - depth * 2;
			flags = (this.flags & 0xefffffff);
			int nextX = x1 + Screen.directions[((int) (pathBits & 0x3) << 2)];
			int nextY = y1 + Screen.directions[((int) (pathBits & 0x3) << 2) + 1];
			this.state.destX = nextX >> 6;
			this.state.destY = nextY >> 6;
			World.traceLine(x1, y1, nextX, nextY,
					this, Unit.searchLimit, 25);
			// The move goes ahead only if nothing was traced between the current and next
			// position. Otherwise the destination falls back to the current tile, and a category 5
			// blocker gets its state set to 2.
			if (World.candidateCount == 0) {
				World.removeFromGrid(this);
				World.placeOnGrid(this, nextX >> 6, nextY >> 6);
				int left = Math.min(x1, nextX) - 16;
				int right = Math.max(x1, nextX) + 16;
				int top = Math.min(y1, nextY) - 16;
				int bottom = Math.max(y1, nextY) + 16;
				// Screen coordinates are scaled up by 16 for the visibility test. A move fully off
				// screen sets 0x10000000, and updateAiState clears that bit when the move
				// finishes.
				if (!Scene.isVisible(left << 4, top << 4, right << 4, bottom << 4,
						true)) {
					this.flags |= 268435456;
				}
				World.dirty = true;
				this.createProjectile(275);
			}else {
				this.state.destX = x1 >> 6;
				this.state.destY = y1 >> 6;
				if (World.hitUnit.kind.category == 5) {
					World.setObjectState(0, World.hitUnit, 2);
				}
			}
			return true;
		}
		return false;
	}

	private void updateAiState() {
		UnitState current = this.state;
		EntityType type = this.kind;
		this.flags &= 0xefffffff;
		if ((current.mode != 4) && (current.mode != 5) && ((type.subtype == 9)
				|| (((1 << type.subtype) & 0x308e) != 0)
						&& (0 == (current.flags & 1))
				|| (type.subtype == 13)
				|| (type.subtype == 14))) {
			Unit target = World.units[1];
			if (((type.subtype == 9) || (type.subtype == 14))
					&& (current.mode == 2)) {
				target = World.units[current.target];
			}
			int attack;
			if ((attack = findPathStep(target)) != -1) {
				if (target == World.units[1]) {
					current.attackTarget = null;
				} else {
					current.attackTarget = target;
				}
				current.stats.target = attack;
				pushRallyList();
				return;
			}
		}
		if (((1 << type.subtype & 0x308e) != 0)) {
			current.flags |= 1;
		}
		if ((current.moveFlags & 0x10) != 0) {
			current.moveFlags &= 0xffffffef;
			this.setAiMode(false);
			if ((current.mode == 1) || (current.mode == 2)) {
				if (!World.isTileFree(current.destX, current.destY)) {
					this.startPath();
					return;
				}
				current.clearOrder();
			}
		}
	}

	public final int distanceTo(int dx, int dy) {
		int[] pos = this.getPosition();
		// This is the larger of the squared axis deltas, not the Euclidean distance. For dx 3 and
		// dy 4 it gives 16, and callers take GameData.sqrt of it.
		return Math.max((dx - pos[0]) * (dx - pos[0]), (dy - pos[1]) * (dy - pos[1]));
	}

	private void pushRallyList() {
		if ((this.state.flags & 0x400) == 0) {
			// Bit 0x400 marks membership in the rally list, which keeps a unit from being pushed
			// twice.
			this.state.flags |= 0x400;
			this.state.nextRally = World.rallyHead;
			World.rallyHead = this;
		}
	}

	public final void removeFromList() {
		if ((this.state.flags & 0x400) == 0) {
			return;
		}
		this.state.flags &= 0xfffffbff;
		int index = this.getIndex();
		int action;
		if (((action = this.state.stats.target) == 36) || (action == 39) || (action == 28)) {
			Scene.states[index] &= 0xffff00ff;
		}
		this.state.clearOrder();
		Unit rally = World.rallyHead;
		Unit prev = null;
		while ((rally != null) && (rally != this)) {
			prev = rally;
			rally = rally.state.nextRally;
		}
		// A unit not found leaves prev at the tail. This rewires by prev, so the unit must
		// actually be on the list.
		if (prev != null) {
			prev.state.nextRally = this.state.nextRally;
		} else if (World.rallyHead != null) {
			World.rallyHead = this.state.nextRally;
		}
	}

	private void hideStackedCorpses(int posX, int posY) {
		Unit unit;
		if ((unit = World.listHead) != null) {
			int counter = 0;
			do {
				int index = unit.getIndex();
				if ((Scene.values[Scene.xOffset + index] == posX)
						&& (Scene.values[Scene.yOffset + index] == posY)
						&& ((unit.flags & 0x1010000) != 0)
						&& ((Scene.states[index] & 0x10000) == 0)) {
					counter++;
					// Only the first two corpses in one spot stay visible. The third and later
					// ones are hidden and taken off the grid.
					if (counter >= 3) {
						Scene.states[index] |= 0x10000;
						unit.flags = (unit.flags & 0xfeffffff | 0x10000);
						World.removeFromGrid(unit);
					}
				}
			} while ((unit = unit.state.next) != World.listHead);
		}
	}

	public final void moveToward(int sx, int sy, int du) {
		int[] vec = Unit.delta;
		if (du == 0) {
			return;
		}
		int px;
		int py;
		int mask;
		if (this.kind.category == 1) {
			px = World.playerX;
			py = World.playerY;
			mask = 13501;
		} else {
			int index = this.getIndex();
			px = Scene.values[Scene.xOffset + index];
			py = Scene.values[Scene.yOffset + index];
			mask = 15535;
		}
		vec[0] = (px - sx);
		vec[1] = (py - sy);
		if (vec[0] != 0) {
			byte dir = (byte) (vec[0] > 0 ? 1 : -1);
			vec[0] = dir;
			Screen.focusCoord = px;
			// focusCoord and focusRange take the last moving axis, so y wins when both are set.
			Screen.focusRange = Math.abs(vec[0] * 64 * du);
		}
		if (vec[1] != 0) {
			byte dir = (byte) (vec[1] > 0 ? 1 : -1);
			vec[1] = dir;
			Screen.focusCoord = py;
			Screen.focusRange = Math.abs(vec[1] * 64 * du);
		}
		int steps;
		if (((steps = this.getScaledCost(px, py, px + vec[0] * 64 * du, py
				+ vec[1] * 64 * du, this, mask, 16, du)) != 0)
				&& ((vec[0] != 0) || (vec[1] != 0))) {
			int tileX = px + vec[0] * steps * 64 >> 6;
			int tileY = py + vec[1] * steps * 64 >> 6;
			if (this.kind.category == 1) {
				if (this.kind.subtype != 1) {
					Screen.moveX = vec[0];
					Screen.moveY = vec[1];
					Screen.moveSteps = steps;
				}
			} else {
				this.state.mode = 1;
				this.state.destX = tileX;
				this.state.destY = tileY;
				this.state.flags |= 4096;
				Effect effect = this.createProjectile(400);
				World.removeFromGrid(this);
				World.placeOnGrid(this, tileX, tileY);
				World.dirty = true;
				World.addEffect(effect);
			}
		}
	}

	public final int getScaledCost(int sx, int sy, int ex, int ey, Unit unit, int flags, int maxsolid, int cost) {
		int result = cost;
		World.traceLine(sx, sy, ex, ey, unit, flags, maxsolid);
		Unit hit;
		if ((hit = World.hitUnit) != null) {
			// hitFractions[0] is a 14-bit fraction, where 16384 is the whole line, so a half-way
			// hit scales a cost of 4 down to 2.
			result = result * World.hitFractions[0] >> 14;
		}
		return result;
	}

	public final void setPosition(int posX, int posY, int posZ) {
		int index = this.getIndex();
		this.kind = EntityType.lookup(2,
				this.kind.subtype, this.kind.variant);
		this.spriteIndex = ((short) (this.kind.nameId | 0x800));
		this.state.resetStatus();
		Scene.values[Scene.xOffset + index] = ((short) posX);
		Scene.values[Scene.yOffset + index] = ((short) posY);
		Scene.values[Scene.zOffset + index] = ((short) posZ);
		Scene.states[index] &= 0xfffc00ff;
		// A random coin flip sets bit 0x20000 of the scene state.
		if ((App.random() & 1) != 0) {
			Scene.states[index] |= 131072;
		}
		Scene.update(index);
		this.flags &= 0xf6feffff;
		this.flags |= 131072;
		// initSprite replaces stats from a template, so the previous stats are restored and health
		// is refilled to max.
		AttackResult saved = this.state.stats;
		this.initSprite();
		this.state.stats = saved;
		this.state.stats.set(0, saved.get(1));
		World.removeFromGrid(this);
		World.placeOnGrid(this, posX >> 6, posY >> 6);
		Screen.redraw = true;
	}

	/**
	 * The result is a shared static array that is overwritten on the next call. Copy the values
	 * before calling again.
	 */
	public final int[] getPosition() {
		int pr;
		int pu;
		if (this.kind.category == 0) {
			pr = World.originX;
			pu = World.originY;
		} else if (this.kind.category == 1) {
			pr = Screen.cursorX;
			pu = Screen.cursorY;
		} else if (this.kind.category == 2) {
			int index = this.getIndex();
			pr = Scene.values[Scene.xOffset + index];
			pu = Scene.values[Scene.yOffset + index];
		} else {
			int index = this.getIndex();
			pr = Scene.values[Scene.xOffset + index];
			pu = Scene.values[Scene.yOffset + index];
		}
		Unit.position[0] = pr;
		Unit.position[1] = pu;
		return Unit.position;
	}

	public final boolean isSiege() {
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

	public final boolean isWorker() {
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
		// Slots from slotBase to slotBase+15 are the special stock range, where timer holds a
		// count instead of a timer.
		if (((slot = this.findSlot()) >= World.slotBase)
				&& (slot < World.slotBase + 16)) {
			return true;
		}
		return false;
	}

	private boolean canAct(int[] flags) {
		int flag = 0;
		if (this.kind == null) {
			return false;
		}
		if (this.isInSlotRange()) {
			return false;
		}
		switch (this.kind.category) {
		case 5:
			int index = this.getIndex();
			if (Scene.values[Scene.sizeOffset + index] != 64) {
				flag = 1;
			}
			if ((this.kind.subtype == 1) && (null != flags)) {
				flags[1] |= 2097152;
			}
			break;
		case 6:
		case 10:
		case 11:
			if ((this.flags & 1048576) != 0) {
				flag = 1;
			}
			break;
		case 13:
			index = this.getIndex();
			int model;
			if ((((model = Scene.states[index] & 0xff) == 194) || (model == 168))
					&& ((Scene.states[index] & 65536) != 0)) {
				flag = 1;
			} else {
				flag = 0;
			}
			break;
		default:
			return false;
		}
		if (null != flags) {
			flags[0] = (flag != 0 ? 1 : 0);
		}
		return true;
	}

	private boolean findTarget(int[] array) {
		if ((this.kind == null)
				|| (this.spriteIndex == Packet.textRef((short) 2, this.kind.nameId))) 
			return false;
		if (this.kind.category == 9) return false;
		if ((this.kind.category == 2) && (this.kind.subtype == 8)) return false;
		array[0] = this.spriteIndex;
		if (array[0] != -1) {
			return true;
		}
		App.fail(25);
		return false;
	}

	public final void writeState(DataOutputStream outStream,
			int mask) throws IOException {
		// The field order here has to match readState exactly.
		short[] shorts = Scene.values;
		int[] ints = Scene.states;
		if ((mask & 0x20000) != 0) {
			int[] target = scratch;
			findTarget(target);
			outStream.writeShort((short) target[0]);
		}
		if ((mask & 0x80000) != 0) {
			return;
		}
		if ((this.kind.category == 10) && (this.kind.subtype == 1)) {
			return;
		}
		int index = this.getIndex();
		if (((this.kind.category == 2) && ((mask & 0x200000) != 0))) {
			// Positions are saved in 8-unit steps in one byte, which covers 0 to 2047.
			outStream.writeByte(shorts[Scene.xOffset + index] >> 3);
			outStream.writeByte(shorts[Scene.yOffset + index] >> 3);
			outStream.writeByte((ints[index] & 0xFF00) >> 8);
			outStream.writeShort(this.state.flags);
			return;
		}
		outStream.writeByte(this.flags >> 16 & 0xFF);
		if ((this.flags & 0x10000) == 0) {
			outStream.writeByte((ints[index] & 0xFF0000) >> 16);
			outStream.writeByte((ints[index] & 0xFF00) >> 8);
			if ((this.isInSlotRange()) || ((ints[index] & 0xf000000) == 0)) {
				outStream.writeByte(shorts[Scene.xOffset + index] >> 3);
				outStream.writeByte(shorts[Scene.yOffset + index] >> 3);
			}
			if (this.isInSlotRange()) {
				outStream.writeInt(this.timer);
			}
			if ((!this.isInSlotRange()) && ((ints[index] & 0xf000000) != 0)) {
				outStream.writeShort(this.tileIndex);
			}
		}
		if (this.state != null) {
			outStream.writeShort(this.state.flags);
			if ((this.flags & 0x10000) == 0) {
				if ((this.state.flags & 0x200) != 0) {
					outStream.writeByte(shorts[Scene.sizeOffset + index]);
				}
				if ((mask & 0x100000) == 0) {
					outStream.writeShort(this.state.statusFlags);
					this.state.stats.write(outStream, false);
					this.state.write(outStream);
				}
			}
		} else if (isInSlotRange()) {
			outStream
					.writeByte((byte) (this.kind.category | this.kind.subtype << 4));
			outStream.writeByte(this.kind.variant);
			if ((this.kind.category == 14) && (this.kind.subtype == 6)) {
				outStream.writeByte((ints[index] & 0xff000000) >> 24);
			}
		} else {
			outStream.writeShort(shorts[Scene.zOffset + index]);
		}
	}

	public final void readState(DataInputStream inStream,
			int mask) throws IOException {
		int heightOffset;
		if ((mask & 0x20000) != 0) {
			this.spriteIndex = inStream.readShort();
		}
		int index = this.getIndex();
		int model = Scene.states[index] & 0xff;
		if ((Scene.states[index] & 0x400000) != 0) {
			model += 257;
		}
		if ((mask & 0x40000) != 0) {
			Scene.states[index] &= 0xfffeffff;
			if (((mask & 0x80000) != 0) && ((this.flags & 0x100000) == 0)) {
				World.placeOnGrid(this, Scene.values[Scene.xOffset + index] >> 6,
						Scene.values[Scene.yOffset + index] >> 6);
			}
		} else {
			Scene.states[index] |= 0x10000;
			if(((this.flags & 0x100000) != 0) && (!(kind.category == 5))&& ((model < 60) || (model > 63))) {
				World.removeFromGrid(this);
			} else if((kind.category == 10) && !(kind.subtype == 8) && !(kind.subtype == 10)) {
				World.hiddenCount++;
			}
		}
		if ((mask & 0x1000000) != 0) {
			this.flags |= 33554432;
		}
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
		if ((mask & 0x100000) != 0) {
			if ((mask & 0x40000) == 0) {
				this.flags |= 65536;
				if ((this.flags & 0x100000) != 0)
					World.removeFromGrid(this);
			} else if ((mask & 0x80000) != 0) {
				App.fail(5);
			}
			Scene.states[index] = Scene.states[index] & 0xffff00ff | 0x7000;
			this.kind = EntityType.lookup(9,
					this.kind.subtype, this.kind.variant);
		}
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
			World.removeFromGrid(this);
		}
		int slotIndex = this.getIndex();
		if ((this.kind != null) && (this.kind.category == 2)
				&& ((mask & 0x200000) != 0)) {
			// & 0xFF keeps the signed byte unsigned before scaling, so 200 restores to 1600.
			short posX = ((short) ((inStream.readByte() & 0xFF) << 3));
			short posY = ((short) ((inStream.readByte() & 0xFF) << 3));
			int animBits = (inStream.readByte() & 0xFF) << 8;
			Scene.values[Scene.xOffset + slotIndex] = posX;
			Scene.values[Scene.yOffset + slotIndex] = posY;
			Scene.values[Scene.zOffset + slotIndex] = ((short) (32 + Scene.heightAt(posX,
					posY)));
			Scene.states[slotIndex] = Scene.states[slotIndex] & 0xffff00ff | animBits;
			Scene.update(slotIndex);
			if ((this.flags & 0x100000) != 0) {
				World.removeFromGrid(this);
			}
			if ((mask & 0x40000) == 0) {
				World.addCorpse(this);
			} else {
				World.placeOnGrid(this, posX >> 6, posY >> 6);
			}
			this.state.flags = inStream.readShort();
			if ((this.state.flags != 0) || (animBits != 0)) {
				this.flags |= 4194304;
				if ((this.state.flags & 0x800) != 0) {
					if (animBits >> 8 == 96) {
						this.state.nextActionTime = 2147483647;
					}
					this.flags &= 0xfffdffff;
				}
			}
			return;
		}
		// Only bits 16 to 23 of flags are restored here. The slot in the low 16 bits is kept.
		this.flags = (this.flags & 0xff00ffff | (inStream.readByte() & 0xFF) << 16);
		if ((this.flags & 0x10000) == 0) {
			int upper = inStream.readByte() & 0xFF;
			int lower = inStream.readByte() & 0xFF;
			Scene.states[slotIndex] = (Scene.states[slotIndex] & 0xff0000ff | lower << 8 | upper << 16);
			if ((isInSlotRange()) || ((Scene.states[slotIndex] & 0xf000000) == 0)) {
				Scene.values[Scene.xOffset + slotIndex] = ((short) (inStream.readUnsignedByte() << 3));
				Scene.values[Scene.yOffset + slotIndex] = ((short) (inStream.readUnsignedByte() << 3));
				if ((this.state != null) || (isInSlotRange())) {
					Scene.values[Scene.zOffset + slotIndex] = ((short) (32 + Scene.heightAt(
							Scene.values[Scene.xOffset + slotIndex],
							Scene.values[Scene.yOffset + slotIndex])));
				}
				Scene.update(slotIndex);
			}
			if (this.isInSlotRange())
				this.timer = inStream.readInt();
			if ((!this.isInSlotRange()) && ((Scene.states[slotIndex] & 0xf000000) != 0)) {
				this.tileIndex = inStream.readShort();
			} else {
				this.tileIndex = ((short) ((Scene.values[Scene.xOffset + slotIndex] >> 6) + (Scene.values[Scene.yOffset + slotIndex] >> 6) * 32));
			}
			if ((((Scene.states[slotIndex] & 0xf000000) == 201326592)
					|| ((Scene.states[slotIndex] & 0xf000000) == 50331648))
					&& ((this.kind.category == 13)
							|| (this.kind.category == 12))) {
				int tileX = this.tileIndex % 32;
				int tileY = this.tileIndex / 32;
				Scene.values[Scene.xOffset + slotIndex] = ((short) ((tileX << 6) + 32));
				Scene.values[Scene.yOffset + slotIndex] = ((short) ((tileY << 6) + 32));
				Scene.update(slotIndex);
			}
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
					Scene.values[Scene.sizeOffset + slotIndex] = ((short) inStream
							.readUnsignedByte());
				}
				if ((mask & 0x100000) != 0) {
					this.flags |= 16777216;
				} else {
					this.state.statusFlags = inStream.readShort();
					this.state.stats.read(inStream, false);
					this.state.read(inStream);
				}
			}
			if ((this.flags & 0x40000) != 0) {
				this.flags &= 0xfffbffff;
				World.refresh(this, false, false, false, true);
			}
			if ((this.flags & 0x1000000) != 0) {
				this.kind = EntityType.lookup(9,
						this.kind.subtype, this.kind.variant);
			}
			if ((this.state.flags & 0x800) != 0) {
				if ((Scene.states[slotIndex] & 0xff00) >> 8 == 96) {
					this.state.nextActionTime = 2147483647;
				}
				this.flags &= 0xfffdffff;
				this.flags |= 0x400000;
			}
		} else if (isInSlotRange()) {
			// The header byte holds category in the low nibble and subtype in the high nibble.
			int header = inStream.readByte();
			this.kind = EntityType.lookup((byte) (header & 0xF),
					(byte) (header >> 4 & 0xF),
					inStream.readByte());
			this.spriteIndex = ((short) (this.kind.nameId | 0x800));
			Scene.states[slotIndex] = (Scene.states[slotIndex] & 0xffffff00 | this.kind.modelId);
			Scene.values[Scene.ownerOffset + slotIndex] = this.findSlot();
			if ((this.kind.category == 14)
					&& (this.kind.subtype == 6)) {
				int topBits = (inStream.readByte() & 0xFF) << 24;
				Scene.states[slotIndex] |= topBits;
				heightOffset = ((Scene.states[slotIndex] & 0xf000000) != 0) ? 32
						: 31;
				Scene.values[Scene.zOffset + slotIndex] = ((short) (Scene.heightAt(
						Scene.values[Scene.xOffset + slotIndex],
						Scene.values[Scene.yOffset + slotIndex]) + heightOffset));
				Scene.values[Scene.sizeOffset + slotIndex] = ((short) 32);
				Scene.update(slotIndex);
			}
		} else {
			Scene.values[Scene.zOffset + slotIndex] = inStream.readShort();
			Scene.update(slotIndex);
		}
		if ((this.flags & 0x100000) != 0) {
			if ((Scene.states[slotIndex] & 0xf000000) != 0) {
				World.placeOnGrid(this, this.tileIndex % 32,
						this.tileIndex / 32);
			} else {
				World.placeOnGrid(this, Scene.values[Scene.xOffset + slotIndex] >> 6,
						Scene.values[Scene.yOffset + slotIndex] >> 6);
			}
		}
	}

	public final int buildSaveFlags(boolean log) {
		int[] flags = scratch;
		flags[0] = 1;
		flags[1] = this.findSlot();
		boolean present = this.isInSlotRange();
		boolean special = canAct(flags);
		if (((this.flags & 0xffff) == 0) || (this.kind == null)) {
			if (special == false) {
				return -1;
			}
		}
		if ((present) && ((this.flags & 0x100000) == 0)) {
			return -1;
		}
		if ((present) && (log)) {
			if ((this.kind.category == 14)
					&& (this.kind.subtype == 6)) {
				return -1;
			}
		}
		boolean active = flags[0] != 0;
		int result = flags[1];
		if ((special) && (active)) {
			result |= 65536;
		}
		if (findTarget(scratch)) {
			result |= 131072;
		}
		int index = getIndex();
		if ((Scene.states[index] & 0x10000) == 0) {
			result |= 262144;
		}
		if ((this.flags & 0x2000000) != 0) {
			result |= 16777216;
		}
		// Bit 524288 is always OR'd into result here. The category 7 check runs only when the unit
		// is not destroyed and has no target.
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
		if ((this.flags & 0x10000) != 0) {
			// -262145 is ~0x40000, which clears the visible bit.
			result &= -262145;
			result |= 1048576;
		}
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

	private void refreshGraphic(int flags) {
		int visible = (flags & 0x10000) != 0 ? 1 : 0;
		switch (this.kind.category) {
		case 5:
			int flag = this.kind.subtype == 1 ? 1 : 0;
			World.setActive(this, false);
			if (visible != 0) {
				World.setObjectState(0, this, 0);
			} else {
				World.setObjectState(1, this, 0);
			}
			if (((flags & 0x200000) != 0) || (flag != 0)) {
				World.setActive(this, (flags & 0x200000) != 0);
			}
			break;
		case 6:
		case 10:
		case 11:
			if (visible != 0) {
				World.removeFromGrid(this);
				World.placeOnGrid(this, this.tileIndex % 32,
						this.tileIndex / 32);
			} else {
				World.removeFromGrid(this);
			}
			if ((this.kind.category == 10)
					&& (this.kind.subtype == 1)) {
				if (visible != 0) {
					World.removeFromGrid(this);
					World.placeOnGrid(this, this.tileIndex % 32,
							this.tileIndex / 32);
					int i = (this.flags & 0xffff) - 1;
					Scene.update(i);
				} else {
					int i = (this.flags & 0xffff) - 1;
					Scene.remove(i);
				}
			}
			break;
		case 13:
			if (visible != 0) {
				World.setObjectState(0, this, 0);
			} else {
				World.setObjectState(1, this, 0);
			}
			break;
		}
	}

	public final short findSlot() {
		// This is a linear search over units, and it returns -1 when the unit is not present.
		for (short i = 0; i < World.unitCount; i++) {
			if (this == World.units[i]) {
				return i;
			}
		}
		return -1;
	}

	public final void processQueue() {
		if (null != this.state) {
			if ((this.kind.subtype == 13)
					&& (this.kind.category == 2)
					&& (this.state.stats.get(0) < this.state.stats.get(1))) {
				this.state.stats.add(0, 20);
				Packet name = Packet.obtain();
			     Packet.addTextTo((short) 2, this.kind.nameId, name);
			     Packet.clear();
			     Packet.addArgument(name);
			     Packet.addNumber(5);
			     Messages.show((short) 96);
			     name.release();
			}
			for (int ord = 0; ord < 5; ord++) {
				int bit = 1 << ord;
				short status;
				if (((status = this.state.statusFlags) & bit) != 0) {
					// Each status bit has a two-bit counter starting at bit 5: bit 0 uses bits 5
					// to 6, bit 4 uses bits 13 to 14. When the counter reaches zero, the status
					// bit is cleared.
					int order = 5 + (ord << 1);
					int remaining = status >> order & 3;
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
							Packet.clear();
							 Packet.addNumber(damage);
						     Messages.showFormatted(
						       (short) 1, 
						       (short)97);
						}
						if (damage > 0) {
							this.tryAttack(damage, null);
							status = this.state.statusFlags;
							if (this.state.stats.get(0) <= 0) {
								this.resolveCombat(true, null);
								// After a kill the counters are reset to 0x28A0 and remaining is
								// set to 1, so this pass stores 0 and does not clear the bit.
								status = (short) (this.state.statusFlags & 0xffff801f | 0x28a0);
							     remaining = 1;
							}
						}
					}
					if (remaining == 0) {
						this.state.statusFlags = ((short) (status & ~bit));
					} else {
						remaining--;
						this.state.statusFlags = ((short) ((status & ~(3 << order)) | remaining << order));
					}
				}
			}
		}
	}
}
