/*
 * Resolves hits against heroes and monsters and turns them into damage, on-screen effects, kills
 * and experience. attack checks that a target is ready and overlapping through resolveHit, then
 * computes damage and subtracts it from the target's speedLimits[0]. A target reaching zero there
 * is flagged as dead, and a monster kill pays experience through gainExperience, which levels the
 * hero up and unlocks entries. drawDigits, drawStatus and drawIcon place effect frames in small
 * blocks of slots that clampStep rotates, keeping the rotating index in gameState[80],
 * gameState[81] or the object's counters[6]. loadEncounter sizes enemies for the current tile, and
 * spawnUnit can only fill slots after that.
 */
import java.util.Random;

public final class GameScreen2 extends GameConfig {
	public Random random = new Random();
	public PlayerState player;
	/**
	 * Starts empty, so spawnUnit does nothing until loadEncounter allocates the array.
	 */
	Monster[] enemies = new Monster[0];
	private Actor effectSprite = new Actor();
	private Actor effectState = new Actor();
	private int[] bounds = new int[4];
	public byte[] modes = new byte[2];
	private int[] anchor = new int[2];
	/**
	 * Scratch rectangle reused for target bounds, player bounds and frame offsets, so its contents
	 * never survive from one call to the next.
	 */
	private int[] bounds2 = new int[4];
	private boolean pending = false;

	/**
	 * Returns 3000 when the target is skipped or not ready, and otherwise the value from
	 * resolveHit. Only a result of 1000 applies damage. li.type 0 must be a Hero and any positive
	 * type must be a Monster, because counters are read through those casts.
	 */
	private short attack(GameObject li, int ax, int ay, int aw, int ah, int attackPower, int attackType, int scale, int targetType) {
		int result = 3000;
		int ready = 0;
		if (li.speedLimits[0] != 0) {
			short[] sArr = null;
			if (li.frameIndex == 0) {
				sArr = ((PlayerState) li).counters;
			} else if (li.frameIndex >= 1) {
				sArr = ((Monster) li).counters;
			}
			// The target is ready only once counters[0] has reached counters[1]; every applied hit
			// sets counters[0] back to 0 below.
			if (sArr[0] >= sArr[1] && li.speedLimits[0] > 0) {
				ready = 1;
			}
			if (ready != 0 && li.collidable) {
				bounds2 = getBounds((Actor) li);
				result = (short) collide(ax, ay, aw, ah, bounds2[0], bounds2[1], bounds2[2], bounds2[3], 4);
			}
			if (result == 1000 && li.collidable) {
				bounds = computeOverlap(ax, ay, aw, ah, bounds2[0], bounds2[1], bounds2[2], bounds2[3]);
				// Apply the hit: compute the damage, show the effects and handle a kill.
				int hitType = li.frameIndex;
				short[] hitCounters = null;
				if (hitType == 0) {
					hitCounters = ((PlayerState) li).counters;
				} else if (hitType >= 1) {
					hitCounters = ((Monster) li).counters;
				}
				long damage = 0L;
				// Cleared on every hit and set again only by a critical roll, which then selects
				// the critical spark and the large digits.
				li.flags[12] = false;
				anchor = centerOf(bounds);
				// Alternates between effect slots 0 and 1: from 1, adding 1 gives 2, which is past
				// max, so it wraps to 0.
				vars[80] = clampStep(vars[80], 1, 0, 1);
				// Mode 0 uses the damage formulas and mode 1 uses attackPower unchanged. Any other
				// mode leaves damage at 0.
				if (vars[5] == 0) {
					if (li.frameIndex == 0) {
						// Example: attackPower 100 and offset[1] 20 give 100*50/20-50 = 200.
						long base = attackPower * 50 / li.offset[1] - 50;
						if (attackType == 0) {
							li.counters[7] = 0;
							// Attack type 0 keeps 60%, so 200 becomes 120.
							base = base * 6L / 10L;
						} else if (attackType == 3) {
							li.counters[7] = 2;
						} else {
							if (attackType == 2) {
								li.counters[7] = 1;
							} else {
								li.counters[7] = 0;
							}
							if (targetType >= 12 && targetType <= 21) {
								base = base * scale / 100L;
							}
						}
						if (player.animationData[player.nextState][0][0] == 1 && rewardTable[player.nextState][4] == 1) {
							base /= 2L;
						}
						damage = base * (100 + randomSigned(11)) / 100L;
						// Applies only while an encounter is active, since loadEncounter sets
						// gameState[22] to -1 when there is none. Example: 120 with gameState[24]
						// = 2 becomes 135 and then 152.
						if (vars[22] >= 0) {
							for (int n = 0; n < vars[24]; n++) {
								damage = damage * 113L / 100L;
							}
						}
						if (damage < 1L) {
							damage = 1L;
						}
						if (damage > 9999L) {
							damage = 9999L;
						}
						int percent;
						// Frame 57 is used when the hit is below 1% of the target's remaining
						// pool; otherwise frame 55.
						if ((percent = (int) damage * 100 / li.speedLimits[0]) < 1) {
							setActorFrame(effectState, vars[80], 57, anchor[0], anchor[1], li.facing, 26, 1, 1, -1, 0, 1);
						} else if (percent >= 1) {
							setActorFrame(effectState, vars[80], 55, anchor[0], anchor[1], li.facing, 26, 1, 1, -1, 0, 1);
						}
					} else if (li.frameIndex >= 1 && li.frameIndex <= 21 && li.collidable) {
						int roll = randomBelow(100);
						long base = attackPower * 50 / li.offset[1] - 50;
						long scaled;
						if (attackType == 2) {
							li.counters[7] = 1;
							long raw;
							// A critical hit multiplies by the class critical factor, a power
							// entry and the bonus percent. Example: base 200, factor 150, power
							// 120 and bonus 0 give 360, where the normal path gives 240.
							if (roll < criticalTable[player.nextState][1]) {
								raw = base * criticalTable[player.nextState][2] * powerTable[rewardTable[player.nextState][12]] * (100 + scores[1])
										/ 1000000L;
								li.flags[12] = true;
								// The gameState[1] and gameState[55] pair is only started when
								// gameState[55] is idle.
								if (vars[55] == 0) {
									vars[1] = 1;
									vars[55] = 12;
								}
							} else {
								raw = base * powerTable[rewardTable[player.nextState][12]] * (100 + scores[1]) / 10000L;
							}
							// The resistance column depends on the player's class entry at
							// classTable index 4.
							scaled = raw * monsterTable[li.frameIndex][2 + rewardTable[player.nextState][4]] / 100L;
							// Types 1–11 take the column-5 factor only with equipment[0] 14. Kind
							// 15 in mode 2 takes four times the damage, and every other target
							// always takes the factor.
							if (li.frameIndex >= 1 && li.frameIndex <= 11) {
								if (li.frameOffsets[0] == 14) {
									scaled = scaled * monsterTable[li.frameIndex][5] / 100L;
								}
							} else if (li.typeId == 15 && li.history[0] == 2) {
								scaled <<= 2;
							} else {
								scaled = scaled * monsterTable[li.frameIndex][5] / 100L;
							}
							// Matching the given targetType multiplies the damage tenfold.
							if (li.frameIndex == targetType) {
								scaled *= 10L;
							}
						} else if (attackType == 3) {
							li.counters[7] = 2;
							// Type 3 ignores the tables: 15 times base for types 1–11, twice base
							// otherwise.
							if (li.frameIndex >= 1 && li.frameIndex <= 11) {
								scaled = base * 15L;
							} else {
								scaled = base << 1;
							}
						} else {
							li.counters[7] = 0;
							long raw;
							if (roll < criticalTable[player.nextState][1]) {
								raw = base * criticalTable[player.nextState][2] * (100 + scores[0]) / 10000L;
								li.flags[12] = true;
								if (vars[55] == 0) {
									vars[1] = 1;
									vars[55] = 12;
								}
							} else {
								raw = base * (100 + scores[0]) / 100L;
							}
							scaled = raw * attackRates[player.frameOffsets[0]] * monsterTable[li.frameIndex][1] / 10000L;
							if (li.frameIndex >= 1 && li.frameIndex <= 11) {
								if (li.frameOffsets[0] == 14) {
									scaled = scaled * monsterTable[li.frameIndex][5] / 100L;
								}
							} else if (li.typeId == 15 && li.history[0] == 2) {
								scaled <<= 2;
							} else {
								scaled = scaled * monsterTable[li.frameIndex][5] / 100L;
							}
							// Only this branch also sets movement state and calls setFacing(1, 1),
							// which changes gameState[9] and gameState[20] only while
							// gameState[21] is 0.
							vars[3] = 2;
							vars[29] = 3;
							moveDelay = 40;
							setFacing(1, 1);
						}
						if ((damage = scaled * (100 + randomSigned(11)) / 100L) < 1L) {
							damage = 1L;
						}
						if (damage > 9999L) {
							damage = 9999L;
						}
						if (li.flags[12]) {
							setActorFrame(effectState, vars[80], 56, anchor[0], anchor[1], player.posX <= li.posX ? 1 : 2, 26, 1, 1, -1, 0, 1);
						} else {
							setActorFrame(effectState, vars[80], 55, anchor[0], anchor[1], player.posX <= li.posX ? 1 : 2, 26, 1, 1, -1, 0, 1);
						}
					}
				} else if (vars[5] == 1) {
					damage = attackPower;
					setActorFrame(effectState, vars[80], 55, anchor[0], anchor[1], li.facing, 26, 1, 1, -1, 0, 1);
				}
				// Attack type 1 against a monster restores bonuses[3] to both of the player's
				// pools, each capped at its [1] maximum.
				if (li.frameIndex >= 1 && li.frameIndex <= 21 && attackType == 1) {
					player.speedLimits[0] += scores[3];
					if (player.speedLimits[0] > player.speedLimits[1]) {
						player.speedLimits[0] = player.speedLimits[1];
					}
					player.size[0] += scores[3];
					if (player.size[0] > player.size[1]) {
						player.size[0] = player.size[1];
					}
				}
				// Damage is zeroed after the effect was already chosen, so the spark still shows
				// and the digits read 0.
				if (buffState[0] > 0 && vars[44] > 0 || damageDisabled) {
					damage = 0L;
				}
				// The subtraction below reads the damage back from counters[4].
				li.counters[4] = (short) (int) damage;
				if (li.speedLimits[0] > 0) {
					// Kind 20 passes its damage to enemies[0], so that array must be non-empty.
					if (li.typeId == 20) {
						enemies[0].speedLimits[0] -= li.counters[4];
						if (enemies[0].speedLimits[0] <= 0) {
							enemies[0].speedLimits[0] = 0;
							enemies[0].flags[1] = true;
							if (enemies[0].frameIndex >= 12 && enemies[0].frameIndex <= 19) {
								onMonsterKilled(player, enemies[0], enemies[0].frameIndex);
							}
						}
					} else {
						li.speedLimits[0] -= li.counters[4];
						if (li.speedLimits[0] <= 0) {
							li.speedLimits[0] = 0;
							li.flags[1] = true;
							// Only types 12–19 call onMonsterKilled; other types are just flagged
							// dead.
							if (li.frameIndex >= 12 && li.frameIndex <= 19) {
								onMonsterKilled(player, li, li.frameIndex);
							}
						}
					}
				}
				hitCounters[0] = 0;
				if (li.frameIndex != 0) {
					if (li.frameIndex >= 1 && li.frameIndex <= 21) {
						if (li.flags[12]) {
							drawDigits(1, (int) damage, anchor[0], anchor[1]);
						} else {
							drawDigits(0, (int) damage, anchor[0], anchor[1]);
						}
					}
				} else {
					drawDigits(0, (int) damage, anchor[0], anchor[1]);
				}
				// A hero target raises the threshold that counters[0] must reach before the
				// readiness check passes again.
				if (hitType == 0) {
					hitCounters[1] = 15;
				} else if (li.speedLimits[0] == 0) {
					// Experience for the kill, scaled by stage and level difference.
					int reward = li.location[1];
					int gained;
					// Stages 6, 14 and 19 pay five times the base. Example: a reward of 40 with no
					// bonus gives 40, or 200 in those stages.
					if (currentMap != 6 && currentMap != 14 && currentMap != 19) {
						gained = reward * (100 + scores[4]) / 100;
					} else {
						gained = reward * (500 + scores[4]) / 100;
					}
					// A player 10 or more levels above gets a tenth. A gap d from 0 to 9 keeps
					// (10-d)/10, so d = 3 keeps 70%. A lower-level player gets the full amount.
					if (player.timeRange[0] >= li.timeRange[0] + 10) {
						gained /= 10;
					} else if (player.timeRange[0] >= li.timeRange[0]) {
						gained = gained * (10 - (player.timeRange[0] - li.timeRange[0])) / 10;
					}
					// Under this quest condition at level 40 or above, no experience is paid.
					// drawStatus with -1 shows frame 78 instead of digits, and help 7 is shown
					// once per gameState[15].
					if (chargeProgress[7][2] > chargeProgress[7][3] && player.timeRange[0] >= 40) {
						bounds2 = getBounds((Actor) player);
						drawStatus(player, 1, -1, bounds2[0] + (bounds2[2] >> 1) + randomSigned(4) * 12, bounds2[1] + 10 + randomSigned(4) * 6);
						if (vars[15] == 0) {
							loadStage(7);
							vars[15] = 1;
						}
					} else {
						gainExperience(player, gained);
					}
					// The count stops at killCount[1]. Past 1000 or 2000, every further kill calls
					// markEventTriggered again.
					if (thresholds[0] < thresholds[1]) {
						thresholds[0]++;
						if (thresholds[0] >= 2000) {
							markEventTriggered(81);
						} else if (thresholds[0] >= 1000) {
							markEventTriggered(80);
						}
					}
				}
				if (li.frameIndex >= 1 && li.frameIndex <= 21) {
					player.flags[10] = true;
				}
			}
		}
		return (short) result;
	}

	/**
	 * An out-of-range value resets to min; otherwise it steps and wraps to min once past max.
	 * Example with (2, 4, 2, 21): 2, 6, 10, 14, 18, then 22 wraps to 2.
	 */
	private static short clampStep(short value, int step, int min, int max) {
		short s2 = value;
		if ((value < min) || (value > max)) {
			s2 = (short) min;
		} else {
			s2 = (short) (s2 + step);
			if (s2 > max) {
				s2 = (short) min;
			}
		}
		return s2;
	}

	/**
	 * Rotates a four-slot block in gameState[81] and resets all four slots with the 0 flag. It
	 * then sets one slot per digit, most significant first. Type 0 uses frames 0–9 spaced 7 pixels
	 * apart, and type 1 uses frames 10–19 spaced 14 pixels apart.
	 */
	private void drawDigits(int type, int num, int x, int y) {
		vars[81] = clampStep(vars[81], 4, 2, 21);
		setActorFrame(effectState, vars[81], 0, x, y, 1, 26, 1, 0, -1, 0, 1);
		setActorFrame(effectState, vars[81] + 1, 0, x, y, 1, 26, 1, 0, -1, 0, 1);
		setActorFrame(effectState, vars[81] + 2, 0, x, y, 1, 26, 1, 0, -1, 0, 1);
		setActorFrame(effectState, vars[81] + 3, 0, x, y, 1, 26, 1, 0, -1, 0, 1);
		int digitLength = digitCount(num);
		if (type == 0) {
			int startX = x - digitLength * 1;
			for (int n = 0; n < digitLength; n++) {
				int digitPower = powerOfTen(digitLength + 1 - n);
				int digitPower2 = powerOfTen(digitLength - n);
				int digit = num % digitPower / digitPower2;
				setActorFrame(effectState, vars[81] + n, digit + 0, startX + n * 7, y, 1, 26, 1, 1, -1, 0, 1);
			}
		}
		if (type == 1) {
			int startX = x - digitLength * 3;
			for (int n = 0; n < digitLength; n++) {
				int digitPower = powerOfTen(digitLength + 1 - n);
				int digitPower2 = powerOfTen(digitLength - n);
				int digit = num % digitPower / digitPower2;
				setActorFrame(effectState, vars[81] + n, digit + 10, startX + n * 14, y, 1, 26, 1, 1, -1, 0, 1);
			}
		}
	}

	/**
	 * Rotates li.counters[6] through 4, 9 and 14 for five-slot blocks. The label frame sits at x
	 * minus four pixels per digit, and the digits start 20 pixels to its right, 8 pixels apart,
	 * using frames strBase+1+digit.
	 */
	private void drawStatus(GameObject li, int index, int num, int x, int y) {
		li.counters[6] = clampStep(li.counters[6], 5, 4, 18);
		int strBase = 0;
		if (index == 0) {
			strBase = 20;
		} else if (index == 1) {
			strBase = 31;
		}
		setActorFrame(li, li.counters[6], strBase, x, y, 1, 26, 1, 0, -1, 0, 1);
		setActorFrame(li, li.counters[6] + 1, strBase, x, y, 1, 26, 1, 0, -1, 0, 1);
		setActorFrame(li, li.counters[6] + 2, strBase, x, y, 1, 26, 1, 0, -1, 0, 1);
		setActorFrame(li, li.counters[6] + 3, strBase, x, y, 1, 26, 1, 0, -1, 0, 1);
		setActorFrame(li, li.counters[6] + 4, strBase, x, y, 1, 26, 1, 0, -1, 0, 1);
		if (num < 0) {
			setActorFrame(li, li.counters[6] + 4, 78, x, y, 1, 26, 1, 1, -1, 0, 1);
			return;
		}
		int digitLen = digitCount(num);
		int labelX;
		int adjustedX = (labelX = x - (digitLen << 3 >> 1)) + 20;
		setActorFrame(li, li.counters[6] + 4, strBase, labelX, y, 1, 26, 1, 1, -1, 0, 1);
		for (int n = 0; n < digitLen; n++) {
			int digit = num % powerOfTen(digitLen + 1 - n) / powerOfTen(digitLen - n);
			setActorFrame(li, li.counters[6] + n, strBase + 1 + digit, adjustedX + (n << 3), y, 1, 26, 1, 1, -1, 0, 1);
		}
	}

	private void drawIcon(GameObject li, int i, int i2, int i3) {
		// Entries that are not positive draw nothing, and i must index within this table.
		byte[] iArr = new byte[] { (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) 42, (byte) 43, (byte) 44, (byte) 45, (byte) 46, (byte) -1, (byte) -1, (byte) -1, (byte) 47, (byte) 48, (byte) 49, (byte) 50, (byte) 51, (byte) 52, (byte) 53 };
		if (iArr[i] > 0) {
			li.counters[6] = clampStep(li.counters[6], 5, 4, 18);
			setActorFrame(li, li.counters[6], iArr[i], i2, i3, 1, 26, 1, 0, -1, 0, 1);
			setActorFrame(li, li.counters[6] + 1, iArr[i], i2, i3, 1, 26, 1, 0, -1, 0, 1);
			setActorFrame(li, li.counters[6] + 2, iArr[i], i2, i3, 1, 26, 1, 0, -1, 0, 1);
			setActorFrame(li, li.counters[6] + 3, iArr[i], i2, i3, 1, 26, 1, 0, -1, 0, 1);
			setActorFrame(li, li.counters[6] + 4, iArr[i], i2, i3, 1, 26, 1, 0, -1, 0, 1);
			setActorFrame(li, li.counters[6], iArr[i], i2, i3, 1, 26, 1, 1, -1, 0, 1);
		}
	}

	/**
	 * location[0] holds accumulated experience and location[1] the current threshold. Nothing is
	 * paid once timeRange[0] reaches the cap timeRange[1].
	 */
	private void gainExperience(PlayerState lr, int amount) {
		int levelThreshold = experienceForLevel(lr.timeRange[0]);
		lr.location[1] = levelThreshold;
		boolean levelChanged = false;
		if (lr.timeRange[0] < lr.timeRange[1]) {
			if (amount > 0) {
				if (amount > 9999) {
					amount = 9999;
				}
				bounds2 = getBounds((Actor) lr);
				drawStatus(lr, 1, amount, bounds2[0] + (bounds2[2] >> 1) + randomSigned(4) * 12, bounds2[1] + 10 + randomSigned(4) * 6);
				lr.location[0] += amount;
				// Before the first level-up, the previous level and stats are copied into their
				// [2] entries.
				if (lr.location[0] >= levelThreshold) {
					lr.timeRange[2] = lr.timeRange[0];
					lr.speedLimits[2] = lr.speedLimits[1];
					lr.size[2] = lr.size[1];
					lr.offset[2] = lr.offset[0];
					lr.hitBox[2] = lr.hitBox[0];
				}
				// The loop allows several level-ups from one gain. At the cap, it only subtracts
				// thresholds. Example: at level 11 the threshold is 1523, and each level adds 20
				// and 10 to the maxima, 2+level/12 to offset[0] and 2+level/6 to hitBox[0].
				while (lr.location[0] >= levelThreshold) {
					lr.location[0] -= levelThreshold;
					if (lr.timeRange[0] < lr.timeRange[1]) {
						lr.timeRange[0]++;
						lr.location[1] = experienceForLevel(lr.timeRange[0]);
						levelChanged = true;
						levelThreshold = experienceForLevel(lr.timeRange[0]);
						lr.speedLimits[1] += 20;
						lr.size[1] += 10;
						lr.offset[0] += 2 + (lr.timeRange[0] / 12);
						lr.hitBox[0] += 2 + (lr.timeRange[0] / 6);
						if (this.modes[0] == 0) {
							markEventTriggered(92);
						}
					}
				}
			}
			// A level-up refills both pools. Every row whose level is reached sets any entry still
			// reading negative and raises stateValues[23]; the level is read from player rather
			// than lr.
			if (levelChanged) {
				setActorFrame(player, 0, 54, 0, 0, player.facing, 26, 1, 1, -1, 1, 1);
				lr.speedLimits[0] = lr.speedLimits[1];
				lr.size[0] = lr.size[1];
				// Each row: required level, then the entries unlocked at that level.
				byte[][] bArr = { new byte[] { (byte) 10, (byte) 2, (byte) 8, (byte) 20 }, new byte[] { (byte) 15, (byte) 13 }, new byte[] { (byte) 20, (byte) 0, (byte) 6, (byte) 7 }, new byte[] { (byte) 25, (byte) 16, (byte) 22 }, new byte[] { (byte) 30, (byte) 4, (byte) 5, (byte) 3 }, new byte[] { (byte) 35, (byte) 1, (byte) 14 } };
				for (int i16 = 0; i16 < bArr.length; i16++) {
					if (player.timeRange[0] >= bArr[i16][0]) {
						for (int i18 = 1; i18 < bArr[i16].length; i18++) {
							if (indexOfByte(bArr[i16][i18], skillTypes) < 0) {
								skillTypes = updateByteList(skillTypes, bArr[i16][i18], 1, 0);
								stateValues[23] = 1;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Example: level 1 needs 63 and level 10 needs 1260.
	 */
	private static int experienceForLevel(int level) { return level + 50 + level * level * 12; }

	/**
	 * index must be 0–8.
	 */
	private static int cooldownFor(int index) {
		int[] iArr = new int[]{10, 20, 30, 10, 20, 30, 10, 20, 30};
		return iArr[index];
	}

	/**
	 * level must be 0–8.
	 */
	private static int damageFor(int level) {
		int[] damageLevels = new int[]{0, 0, 0, 1, 3, 5, 2, 6, 10};
		return damageLevels[level];
	}

	/**
	 * Places up to three arrows from the cached data at tile coordinates times 20, choosing frames
	 * 60–63 by each entry's third byte, and clears the unused slots. The data is dropped
	 * afterwards, so every call reads the file again.
	 */
	private void loadStage() {
		if (this.arrowData == null) { this.arrowData = GameUtils.readByte4D("/data/data/arrow.mid"); }
		int[] iArr = new int[]{60, 61, 62, 63};
		for (int i = 0; i < 3; i++) {
			if (i < arrowData[currentMap][subStage].length) { setActorFrame(effectSprite, i, iArr[arrowData[currentMap][subStage][i][2]], arrowData[currentMap][subStage][i][0] * 20, arrowData[currentMap][subStage][i][1] * 20, 1, 26, 1, 1, -1, 0, 0); }
			else { setActorFrame(effectSprite, i, 0, 0, 0, 1, 26, 1, 0, -1, 0, 0); }
		}
		arrowData = null;
	}

	private void spawnUnit(int slot, int col, int row, int roleId) {
		byte b;
		// Roles 10 and 11 spawn only while this tile's spawnFlags entry is 0; every other role
		// always spawns.
		if (this.enemies.length > 0 && (((roleId == 10 || roleId == 11) && spawnFlags[currentMap][subStage] == 0) || (roleId != 10 && roleId != 11))) {
			loadRoleAnimation(roleId);
			loadImages(roleId);
			if (player.posX >= col * tileWidth) { b = 1; }
			else { b = 2; }
			enemies[slot] = (Monster) spawnUnit(roleId, b, col * tileWidth, row * tileHeight, 0, 0, 0, 0, 0);
			enemies[slot].tileX = col;
			enemies[slot].tileY = row;
			// That special spawn gets a fivefold pool, filled to the full amount, and turns the
			// selector on.
			if ((roleId == 10 || roleId == 11) && spawnFlags[currentMap][subStage] == 0) {
				enemies[slot].speedLimits[1] = enemies[slot].speedLimits[1] * 5;
				enemies[slot].speedLimits[0] = enemies[slot].speedLimits[1];
				vars[4] = 1;
				vars[53] = 0;
				drawSelector(this.vars[4]);
			}
		}
	}

	/**
	 * Picks the first encounter whose [0][0] equals tileId and rejects it when row 1 column 6 is
	 * non-zero. Each later row gives the role, tile position and last createUnit argument of one
	 * enemy, and the enemies are confined to the frame offsets inset by one tile.
	 */
	private void loadEncounter() {
		vars[22] = -1;
		if (encounters[currentMap].length > 0) {
			int i = 0;
			while (true) {
				if (i >= encounters[currentMap].length) {
					break;
				}
				if (subStage == encounters[currentMap][i][0][0]) {
					vars[22] = (short) i;
					break;
				}
				i++;
			}
			if (vars[22] < 0 || encounters[currentMap][vars[22]][1][6] != 0) {
				vars[22] = -1;
			} else {
				vars[71] = 1;
				vars[45] = 0;
				vars[54] = 0;
				enemies = new Monster[encounters[currentMap][vars[22]].length - 1];
				bounds2 = getHitBox(subStage);
				for (int i2 = 0; i2 < enemies.length; i2++) {
					byte roleId = encounters[currentMap][vars[22]][i2 + 1][1];
					loadRoleAnimation(roleId);
					loadImages(roleId);
					enemies[i2] = (Monster) spawnUnit(roleId, player.posX >= encounters[currentMap][vars[22]][i2 + 1][13] * tileWidth ? (byte) 1 : (byte) 2, encounters[currentMap][vars[22]][i2 + 1][13] * tileWidth, encounters[currentMap][vars[22]][i2 + 1][14] * tileHeight, bounds2[0] + tileWidth, bounds2[1] - tileHeight, bounds2[2] - 2 * tileWidth, bounds2[3] - 2 * tileHeight, encounters[currentMap][vars[22]][i2 + 1][15] - 5);
					if (enemies[i2].typeId == 14) {
						loadRoleAnimation(25);
					}
					if (roleId == 15 && encounters[currentMap][vars[22]][1][0] == 0) {
						Monster.setFacing(enemies[i2], (byte) 11);
					}
					// Column 10 equal to 1 adds column 12 inactive sub-units of role column 11,
					// each created at the origin.
					if (encounters[currentMap][vars[22]][i2 + 1][10] == 1) {
						loadRoleAnimation(encounters[currentMap][vars[22]][i2 + 1][11]);
						loadImages(encounters[currentMap][vars[22]][i2 + 1][11]);
						enemies[i2].parts = new Monster[encounters[currentMap][vars[22]][i2 + 1][12]];
						for (int j2 = 0; j2 < enemies[i2].parts.length; j2++) {
							enemies[i2].parts[j2] = (Monster) spawnUnit(encounters[currentMap][vars[22]][i2 + 1][11], (player.posX >= 0 * tileWidth ? (byte) 1 : (byte) 2), 0 * tileWidth, 0 * tileHeight, 0, 0, 0, 0, 0);
							enemies[i2].parts[j2].active = false;
						}
					}
				}
				vars[4] = 1;
				drawSelector(this.vars[4]);
			}
		}
		this.pending = false;
	}

	/**
	 * Type 0 clears all four state slots. Candidate 0 stores type and sets gameState[20] to -4 for
	 * an odd type or 4 for an even one. Candidate 1 acts only while gameState[21] is 0.
	 */
	private void setFacing(int candidate, int type) {
		if (type == 0) {
			vars[9] = 0;
			this.vars[21] = 0;
			this.vars[19] = 0;
			this.vars[20] = 0;
			return;
		}
		if (candidate == 0) {
			vars[21] = (short) type;
			vars[19] = 0;
			if (vars[21] % 2 == 1) {
				vars[20] = -4;
			} else {
				vars[20] = 4;
			}
		} else if (candidate == 1 && vars[21] == 0) {
			vars[9] = 1;
			vars[19] = 0;
			vars[20] = 1;
		}
	}
}
