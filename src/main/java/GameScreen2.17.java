/*
 * Resolves combat hits between game objects and runs a stage purchase menu on top of the shared
 * BaseCanvas state. resolveAttacks picks a bounds table by kind and builds attacker and defender
 * rectangles from sprite frame bounds and facing. attemptMove hands these to tryAttack, and on a
 * hit updateStance queues a reaction code into the defender's frameTimes. Active clips in
 * animationData are walked per slot and are consumed by clearing clip[0] and decrementing
 * stateData. loadStage opens the menu and lays out the cursor frames; processMenuInput then moves
 * stage between paired entries, sends a request through Connector and, on success, pushes the next
 * action and mode.
 */
import java.util.Random;

public final class GameScreen2 extends GameConfig
{
	public Random random = new Random();
	private GameScreen renderer;
	public int tickCount = 0;
	/**
	 * Of these, only counters[0] is touched here; loadStage resets it when stage 0 is loaded
	 * without a transition.
	 */
	private int[] counters = {0, 0, 0, 0, 0, 0};
	/**
	 * Set when loadStage opens the menu; processMenuInput clears it only for some stages when the
	 * menu completes or is cancelled.
	 */
	private boolean busy = false;
	public PlayerState player;
	Monster[] enemies = new Monster[0];
	/**
	 * Carries the effect frames placed by initFormation: slots 0 to 8 and 10 to 15.
	 */
	private Actor cursor = new Actor();
	/**
	 * Replaced by the result of computeOverlap on each registered hit; anchor likewise receives
	 * computeJitteredPosition of it.
	 */
	private int[] bounds = new int[4];
	/**
	 * Index 1 is read back and pushed again when the menu returns to a previous action, so its
	 * value must stay a valid action code.
	 */
	int[] actionCodes2 = {40, 33};
	/**
	 * Paired with actionCodes2: modes[1] is pushed back wherever actionCodes2[1] is.
	 */
	public byte[] modes = new byte[2];
	private int[] anchor = new int[2];
	private int[] dialogueFlags = new int[21];
	/**
	 * Derived from stage only on the non-zero connection path, and kept from the last call for
	 * stage values outside 0 to 7.
	 */
	private int levelIndex;
	private Device requester;

	// Resolves hits between two objects for the given kind of attack
	private void resolveAttacks(int kind, GameObject attacker, GameObject defender)
	{
		int layer = 0;
		int attackGroup = attacker.frameIndex;
		int defendGroup = defender.frameIndex;

		int a = 0, b = 0, c = 0;
		int e = 0, f = 0;

		short[][][] o = null;

		// Kind 0 reads sceneFrames and every other kind reads spriteBounds. Kinds 3 and 4 leave
		// layer at 0, but they never reach attemptMove.
		if (kind == 0)
		{
			o = jumpFrames;
			layer = 0;
		}
		else if (kind == 1)
		{
			o = idleFrames;
			layer = 1;
		}
		else if (kind == 2)
		{
			o = idleFrames;
			layer = 2;
		}
		else if (kind == 3 || kind == 4)
			o = idleFrames;
		else if (kind == 5)
		{
			o = idleFrames;
			layer = 3;
		}

		switch (kind)
		{
			case 0:
			case 1:
			case 5:
				// Bounds rows hold left, top, right and bottom offsets. For {5, 10, 25, 50} at
				// posX 100 and posY 200: width 20 and height 40; facing 1 gives x 105, any other
				// facing mirrors it to x 75; y is 190.
				int m = o[attackGroup][attacker.tileIndices[0]][2] - o[attackGroup][attacker.tileIndices[0]][0];
				int n = o[attackGroup][attacker.tileIndices[0]][3] - o[attackGroup][attacker.tileIndices[0]][1];

				// Only group 0 attackers count hits, and only while player.direction is below 4,
				// so hitCounts grows per landed player action.
				if (attemptMove(attacker, defender, attackGroup, defendGroup, 
					attacker.posX + (attacker.facing == 1 
					? o[attackGroup][attacker.tileIndices[0]][0] 
					: -o[attackGroup][attacker.tileIndices[0]][2]), attacker.posY - o[attackGroup][attacker.tileIndices[0]][1], m, n, layer) == 1000 &&
					attackGroup == 0)
					if (player.direction < 4)
						expPoints[player.currentAction]++; 

			break;

			// Walks every active clip (clip[0] == 1) in every slot. A clip from groups 1 to 21
			// flagged clip[15] == 1 and aimed at group 0 is re-run against each non-null enemy
			// instead, so it strikes monsters rather than the player.
			case 2:
				for (a = 0; a < attacker.animationData.length; a++)
					if (attacker.animationData[a] != null)
						for (b = 0; b < attacker.animationData[a].length; b++)
						{
							short[] clip;

							if ((clip = attacker.animationData[a][b])[0] == 1)
								if (attacker.frameIndex >= 1 && attacker.frameIndex <= 21 && defendGroup == 0 && clip[15] == 1)
								{
									for (c = 0; c < enemies.length; c++)
										if (enemies[c] != null)
											resolveAttacks(2, attacker, enemies[c]);
								}
								else
								{
									// Clip fields used: [3] and [4] position, [5] facing, [11]
									// table group, [7] animation, [6] frame index. The bounds row
									// comes from element [1] of that spriteFrames entry.
									short frameId = attackFrames[clip[11]][clip[7]][clip[6]][1];

									if (attemptMove(attacker, defender, attackGroup, defendGroup, 
										clip[3] + (clip[5] == 1 
										? idleFrames[clip[11]][frameId][0] 
										: -idleFrames[clip[11]][frameId][2]), clip[4] - idleFrames[clip[11]][frameId][1], 
										idleFrames[clip[11]][frameId][2] - idleFrames[clip[11]][frameId][0], 
										idleFrames[clip[11]][frameId][3] - idleFrames[clip[11]][frameId][1], layer) == 1000)
									{
										// A landed player clip with unitStats[a][12] / 3 == 0,
										// animation 34 and clip[12] > -1 chains to a follow-up
										// animation. Any other landed clip is consumed, but only
										// for types 12 (slot 0), 14 and 15.
										if (!(attacker.frameIndex == 0 && rewardTable[a][12] / 3 == 0 && clip[7] == 34 && clip[12] > -1))
										{
											if (attacker.typeId == 12 && a == 0 ||
												attacker.typeId == 14 || attacker.typeId == 15)
											{
												clip[0] = 0;
												attacker.stateData[a]--;
											}
										}
										else
										{
											// Restarts the clip at frame 0 of animation clip[13]
											// and writes clip[14] into that animation's last
											// frame. It then loads the next triple from
											// templateTable row clip[12]; clip[12] is overwritten
											// last because the two lines before it still index by
											// the old value.
											clip[6] = 0;
											clip[7] = clip[13];
											attackFrames[clip[11]][clip[7]][attackFrames[clip[11]][clip[7]].length - 1][0] = clip[14];
											clip[13] = GameObject.templateTable[attacker.typeId][clip[12]][9];
											clip[14] = GameObject.templateTable[attacker.typeId][clip[12]][10];
											clip[12] = GameObject.templateTable[attacker.typeId][clip[12]][8];
										}
									}
								}
						}
						
			break;

			// Tests the attacker's body rectangle against each active clip the defender owns of
			// type 12 (slot 0), 14 or 15. A measureRange result below 3000 counts as contact.
			case 3:
				for (a = 0; a < defender.animationData.length; a++)
					if (defender.animationData[a] != null)
						for (b = 0; b < defender.animationData[a].length; b++)
						{	
							short[] clip;
	
							if ((clip = defender.animationData[a][b])[0] == 1)
								if (defender.typeId == 12 && a == 0 || defender.typeId == 14 || defender.typeId == 15)
								{
									m = idleFrames[attackGroup][attacker.tileIndices[0]][2] - 
										idleFrames[attackGroup][attacker.tileIndices[0]][0];
									n = idleFrames[attackGroup][attacker.tileIndices[0]][3] - 
										idleFrames[attackGroup][attacker.tileIndices[0]][1];

									int g = attacker.posX + (attacker.facing == 1 
										? idleFrames[attackGroup][attacker.tileIndices[0]][0] 
										: -idleFrames[attackGroup][attacker.tileIndices[0]][2]);
									int h = attacker.posY - idleFrames[attackGroup][attacker.tileIndices[0]][1];

									e = attackFrames[clip[11]][clip[7]][clip[6]][1];

									f = collide(g, h, m, n, clip[3] + (clip[5] == 1 
										? idleFrames[clip[11]][e][0] : -idleFrames[clip[11]][e][2]), 
										clip[4] - idleFrames[clip[11]][e][1], 
										idleFrames[clip[11]][e][2] - idleFrames[clip[11]][e][0], 
										idleFrames[clip[11]][e][3] - idleFrames[clip[11]][e][1], 4);
									
									if (f < 3000)
									{
										if (defender.typeId == 14)
										{
											// Type 14 turns only its slot-3 clip, and only once.
											// clip[9] is aimed at the defender's position plus
											// offsetFor(30), and clip[15] = 1 stops later contacts
											// from re-aiming it.
											if (a == 3 && clip[15] == 0)
											{
												clip[9] = (short) getRotationIndex(clip[3], clip[4], 
													defender.posX, defender.posY + randomSigned(30));
												
												clip[15] = 1;

												bounds = computeOverlap(g, h, m, n, clip[3] + (clip[5] == 1 
													? idleFrames[clip[11]][e][0] : -idleFrames[clip[11]][e][2]), 
													clip[4] - idleFrames[clip[11]][e][1], 
													idleFrames[clip[11]][e][2] - idleFrames[clip[11]][e][0], 
													idleFrames[clip[11]][e][3] - idleFrames[clip[11]][e][1]);

												// Shared hit-effect steps: the overlap rectangle
												// gives a jittered point, values[81] is cycled by
												// wrapIndex, and frame 55 is placed there facing the
												// player.
												anchor = randomizePosition(bounds);
												vars[81] = clampStep(vars[81], 1, 0, 1);

												setActorFrame(defender, vars[81], 55, anchor[0], anchor[1], 
													player.facing, 26, 1, 1, -1, 0, 1); 
											}
										}
										else
										{
											// Any other type cancels the clip and lowers the
											// slot's active count before the same effect is shown.
											clip[0] = 0;
											defender.stateData[a]--;

											bounds = computeOverlap(g, h, m, n, clip[3] + (clip[5] == 1 
												? idleFrames[clip[11]][e][0] : -idleFrames[clip[11]][e][2]), 
												clip[4] - idleFrames[clip[11]][e][1], 
												idleFrames[clip[11]][e][2] - idleFrames[clip[11]][e][0], 
												idleFrames[clip[11]][e][3] - idleFrames[clip[11]][e][1]);

											anchor = randomizePosition(bounds);
											vars[81] = clampStep(vars[81], 1, 0, 1);

											setActorFrame(defender, vars[81], 55, anchor[0], anchor[1], 
												player.facing, 26, 1, 1, -1, 0, 1); 
										}
									}
								}
						}

			break;

			// Checks every active clip in the attacker's current slot against each defender clip
			// of type 12 (slot 0) or 15. Any overlap cancels the defender's clip.
			case 4:
				for (a = 0; a < defender.animationData.length; a++)
					if (defender.animationData[a] != null)
						for (b = 0; b < defender.animationData[a].length; b++)
						{	
							short[] clip;

							if ((clip = defender.animationData[a][b])[0] == 1)
								if (defender.typeId == 12 && a == 0 || defender.typeId == 15)
								{
									e = attackFrames[clip[11]][clip[7]][clip[6]][1];

									for (c = 0; c < attacker.animationData[attacker.nextState].length; c++)
									{
										short[] clip2;

										if ((clip2 = attacker.animationData[attacker.nextState][c])[0] == 1)
										{
											f = attackFrames[clip2[11]][clip2[7]][clip2[6]][1];

											int k = idleFrames[clip2[11]][f][2] - idleFrames[clip2[11]][f][0];
											int l = idleFrames[clip2[11]][f][3] - idleFrames[clip2[11]][f][1];
											int g = clip2[3] + (clip2[5] == 1 
												? idleFrames[clip2[11]][f][0] : -idleFrames[clip2[11]][f][2]);
											int h = clip2[4] - idleFrames[clip2[11]][f][1];
										
											m = idleFrames[clip[11]][e][2] - idleFrames[clip[11]][e][0];
											n = idleFrames[clip[11]][e][3] - idleFrames[clip[11]][e][1];
											int i = clip[3] + (clip[5] == 1 ? idleFrames[clip[11]][e][0] : -idleFrames[clip[11]][e][2]);
											int j = clip[4] - idleFrames[clip[11]][e][1];

											if (collide(g, h, k, l, i, j, m, n, 4) < 3000)
											{
												clip[0] = 0;
												defender.stateData[a]--;

												bounds = computeOverlap(g, h, k, l, i, j, m, n);
												anchor = randomizePosition(bounds);
												vars[81] = clampStep(vars[81], 1, 0, 1);

												setActorFrame(defender, vars[81], 55, anchor[0], anchor[1], 
													player.facing, 26, 1, 1, -1, 0, 1); 
											}
										}
									}
								}
						}

			break;
		}
	}

	// Returns 1000 when the attack lands, 3000 otherwise
	private short attemptMove(GameObject attacker, GameObject defender, int group, 
		int targetGroup, int x, int y, int width, int height, int layer)
	{
		// Starts at 3000, so attackers outside groups 0 to 21, or without flags[11], report a
		// miss.
		short error = 3000;

		if (group == 0 || group >= 1 && group <= 11 || group >= 12 && group <= 21)
		{
			if (attacker.flags[11] == true)
			{
				// Marks the defender before tryAttack; updateStance later reads flags[13] to turn
				// the player toward the attacker.
				defender.flags[13] = true;
				vars[5] = 0;

				// A reaction is queued only for target groups 0 to 11. Groups 12 to 21 never get
				// one from this path.
				if ((error = attack(defender, x, y, width, height, attacker.hitBox[1], layer, 
					attacker.counters[9], group)) == 1000)
					if (targetGroup == 0 || targetGroup >= 1 && targetGroup <= 11)
						updateStance(attacker, defender, targetGroup);
			}
		}

		return error;
	}

	// Picks the reaction of a hit object
	private void updateStance(GameObject attacker, GameObject defender, int stance)
	{
		if (stance == 0)
		{
			if (defender.counters[4] > 0 && defender.speedLimits[0] > 0)
			{
				// Percentage of counters[4] over speedLimits[0]: 30 of 200 gives 15, which takes
				// the low branch below. Anything under 1% skips every reaction.
				int hpPct = (player.counters[4] * 100) / player.speedLimits[0];

				// With the slot's first clip active, unitStats[slot][4] == 1 blocks the reaction.
				// A value of 2 instead cancels that clip and clears statuses 118 and 110.
				if (!(player.animationData[player.nextState][0][0] == 1 && rewardTable[player.nextState][4] == 1) && hpPct >= 1)
				{
					if (player.flags[13])
						player.facing = (byte) (attacker.posX > player.posX ? 1 : 2);

					if (player.animationData[player.nextState][0][0] == 1 && rewardTable[player.nextState][4] == 2)
					{
						player.stateData[player.nextState]--;
						player.animationData[player.nextState][0][0] = 0;

						setStatus(118, 0);
						setStatus(110, 0);
					}
					
					// Under 20% the player moves to script 5 or 6, depending on flags[5]. At 20%
					// or more it moves to script 4 and gets the knockback setup that follows.
					if (hpPct >= 1 && hpPct < 20)
					{
						if (player.flags[5])
						{
							player.dirty = true;
							setScriptPosition(player, 5, 0);
						}
						else
						{
							player.dirty = true;
							setScriptPosition(player, 6, 0);
						}
					}
					else if (hpPct >= 20)
					{
						player.dirty = true;
						setScriptPosition(player, 4, 0);

						// Masking with 3 keeps only the low two bits. Bit 4 or 8 then records the
						// facing: 4 for facing 1, 8 otherwise.
						player.moveFlags &= 3;
						player.stateBits &= 3;

						if (player.facing == 1)
							player.moveFlags |= 4;
						else
							player.moveFlags |= 8;

						player.flags[9] = true;
						player.flags[4] = true;
						player.flags[5] = false;
						player.setTile(tileMap, vars[90], 3, 0);
					}
				}
			}
		}
		else if (stance >= 1 && stance <= 11)
		{
			if (defender.flags[1])
			{
				// Defenders with flags[1] get only codes 4 or 11. All others get 3, 6, 7 or 9.
				switch (stance)
				{
					case 1:
					case 3:
					case 4:
					case 8:
					case 10:
					case 11:
						pushInt(defender.history, 4);
					break;

					case 2:
					case 5:
					case 6:
						if (defender.frameOffsets[0] == 11 || defender.frameOffsets[0] == 12)
							pushInt(defender.history, 11);
						else
							pushInt(defender.history, 4);
					break;

					case 7:
					case 9:
						pushInt(defender.history, 11);
					break;
				}
			}
			else
			{
				switch (stance)
				{
					case 1:
						pushInt(defender.history, 3);
					break;

					case 2:
					case 5:
					case 6:
						if (defender.frameOffsets[0] == 12)
							break;
						else
						{
							if (defender.frameOffsets[0] == 11 && defender.counters[7] == 0)
								pushInt(defender.history, 7);
							else if (attacker.frameOffsets[0] == 20 || attacker.frameOffsets[0] == 21 ||
								attacker.frameOffsets[0] == 24 || attacker.frameOffsets[0] == 25)
								pushInt(defender.history, 6);
							else
								pushInt(defender.history, 3);
						}
					break;

					case 3:
						// Case 3 can push two codes: 9 first, then 6 or 3.
						if (rewardTable[attacker.nextState][12] / 3 == 1 && defender.counters[7] == 1)
							pushInt(defender.history, 9);

						// Attackers in actions 20, 21, 24 or 25 turn the usual code 3 into 6.
						if (attacker.frameOffsets[0] == 20 || attacker.frameOffsets[0] == 21 ||
							attacker.frameOffsets[0] == 24 || attacker.frameOffsets[0] == 25)
							pushInt(defender.history, 6);
						else
							pushInt(defender.history, 3);
					break;

					case 4:
						if (attacker.frameOffsets[0] == 20 || attacker.frameOffsets[0] == 21 ||
							attacker.frameOffsets[0] == 24 || attacker.frameOffsets[0] == 25)
							pushInt(defender.history, 6);
						else
							pushInt(defender.history, 3);
					break;

					case 7:
						if (defender.frameOffsets[0] == 14 && 
							(attacker.frameOffsets[0] == 20 || attacker.frameOffsets[0] == 21 ||
							attacker.frameOffsets[0] == 24 || attacker.frameOffsets[0] == 25))
							pushInt(defender.history, 6);
						else if (defender.frameOffsets[0] == 12 || defender.frameOffsets[0] == 14 || 
							defender.frameOffsets[0] == 15)
							break;
						else if (defender.counters[7] == 1)
							pushInt(defender.history, 3);
						else
							pushInt(defender.history, 7);
					break;

					case 9:
						if (defender.counters[7] == 1)
							pushInt(defender.history, 6);
						else if (defender.frameOffsets[0] == 14)
							break;
						else
							pushInt(defender.history, 3);
					break;
				}
			}
		}
		else if (stance >= 12 && stance <= 21)
			if (encounters[currentMap][vars[22]][1][5] == 1 && defender.speedLimits[0] == 0 || 
				encounters[currentMap][vars[22]][1][5] == 0 && 
				(defender.speedLimits[0] * 100) / defender.speedLimits[1] <= 
				encounters[currentMap][vars[22]][1][4])
			{
				vars[62] = 20;
				pushInt(defender.history, 4);

				// After this the defender stops taking collisions.
				defender.collidable = false;
			}
	}

	// Joins header and tail buffers
	private void joinBuffers()
	{
		// Sized to both lengths. Indices before the end of headBytes copy from it and the rest are
		// offset into tailBytes: with a head of 3 and a tail of 2, joined[3] is tailBytes[0].
		skillIds = new byte[stockList.length + roleData.length];

		for (int a = 0; a < skillIds.length; a++)
			if (a < stockList.length)
				skillIds[a] = stockList[a];
			else
				skillIds[a] = roleData[a - stockList.length];
	}

	/**
	 * Returns baseValues[index] times two multipliers. An unlisted type or seed leaves its
	 * multiplier at 0, so the result is 0. For example, type 3 with the seed mapped to 3 and a
	 * base of 10 returns 90.
	 */
	public final int scaleValue(int type, int seed, int index)
	{
		int multiplier01 = 0;
		int multiplier02 = 0;

		switch (type)
		{
			case 1:
				multiplier01 = 1;
			break;

			case 2:
				multiplier01 = 1;
			break;

			case 3:
				multiplier01 = 3;
			break;

			case 4:
				multiplier01 = 5;
			break;
		}

		switch (seed)
		{
			case 0:
				multiplier02 = 1;
			break;

			case 4044011:
				multiplier02 = 5;
			break;

			case 6674541:
				multiplier02 = 3;
			break;

			case 11689977:
				multiplier02 = 7;
			break;
		}

		return baseValues[index] * multiplier01 * multiplier02;
	}

	/**
	 * The highest set flag wins: rows 8, 4, 2 and 1 are checked in that order. With rows 2 and 4
	 * both set, the result is 25; with none set, it is 6.
	 */
	private int getMarchFrame()
	{
		if (flagRows[8][0] == 1)
			return 34;
		else {
			if (flagRows[4][0] == 1)
				return 25;
			else {
				if (flagRows[2][0] == 1)
					return 21;
				else {
					if (flagRows[1][0] == 1)
						return 12;
					else
						return 6;
				}
			}
		}
	}

	// Resets a monster's state and moves it to the given script position
	private void resetUnit(Monster monster, int frame, int script)
	{
		// Clears state and target, then moves to the frame argument. delay is reset after
		// setScriptPosition, and code 2 is queued last.
		monster.state = 0;
		monster.targetId = -1;
		monster.visible = true;
		monster.dirty = true;

		setScriptPosition(monster, frame, 0);

		monster.delay = 0;

		pushInt(monster.history, 2);
	}

	private void initFormation()
	{
		// Runs first so that values[13] and values[14] hold the current anchor used by every frame
		// below.
		updateHudPosition();

		for (int a = 0; a <= 8; a++)
			setActorFrame(cursor, a, a, vars[13], vars[14], 1, 27, 1, 1, -1, 2, 0);

		setActorFrame(cursor, 10, 60, vars[13], vars[14], 1, 28, 1, 1, -1, 2, 0);

		setActorFrame(cursor, 11, 52, vars[13], vars[14], 1, 24, 1, 1, -1, 2, 0);

		setActorFrame(cursor, 12, 10, vars[13], vars[14], 1, 27, 1, 1, -1, 2, 0);
		setActorFrame(cursor, 13, 11, vars[13], vars[14], 1, 27, 1, 1, -1, 2, 0);
		setActorFrame(cursor, 14, 12, vars[13], vars[14], 1, 27, 1, 1, -1, 2, 0);
		setActorFrame(cursor, 15, 13, vars[13], vars[14], 1, 27, 1, 1, -1, 2, 0);
	}

	private void loadStage(int id)
	{
		boolean transition = false;
		
		// A stage needs the purchase menu when levelStats[id][0] is non-zero or entry [3] is below
		// entry [2].
		if (chargeProgress[id][0] != 0 || chargeProgress[id][3] < chargeProgress[id][2])
			transition = true;

		if (transition)
		{
			cancelPendingAction();

			// With [2] = 10, [3] = 4 and [1] = 3, stepValue is (10 - 4) / 3 = 2. When [2] does not
			// exceed [1], stepValue is 1.
			if (chargeProgress[id][2] > chargeProgress[id][1])
				stepValue = (chargeProgress[id][2] - chargeProgress[id][3]) / chargeProgress[id][1];
			else
				stepValue = 1;

			pushInt(actionCodes2, 4);
			pushByte(modes, 31);

			screenState = 0;

			busy = true;
			
			chargeIndex = id;
			
			initFormation();
		}
		else
		{
			// Without a transition, only ids 0 and 5 do anything. Id 0 reads the music table once,
			// opens mode 32 and resets the player; id 5 resets the stage.
			if (id == 0)
			{
				cancelPendingAction();

				if (music == null)
					music = GameUtils.readStringTable("/data/data/gamesecret.mid");

				busy = true;
				pushInt(actionCodes2, 4);
				pushByte(modes, 32);

				counters[0] = 0;
				resetPlayerState();

				initFormation();

				stopMusic();
			}

			if (id == 5)
			{
				cancelPendingAction();

				resetStageState();
			}
		}
	}

	// Handles the keys of the stage purchase menu
	private void processMenuInput()
	{
		// The first status pair moves stage 2 to 1 and 4 to 3, and the second pair moves 1 to 2
		// and 3 to 4. Stages therefore toggle within the pairs {1, 2} and {3, 4}, and stepValue is
		// recomputed exactly as in loadStage.
		if (getStatus(116) == 1 || getStatus(-1) == 1)
		{
			resetStatuses();

			if (screenState == 0)
			{
				if (chargeIndex == 2)
					chargeIndex--;
				else if (chargeIndex == 4)
					chargeIndex--;

				if (chargeProgress[chargeIndex][2] > chargeProgress[chargeIndex][1])
					stepValue = (chargeProgress[chargeIndex][2] - chargeProgress[chargeIndex][3]) / chargeProgress[chargeIndex][1];
				else
					stepValue = 1;
			}
		}
		else if (getStatus(98) == 1 || getStatus(-2) == 1)
		{
			resetStatuses();

			if (screenState == 0)
			{
				if (chargeIndex == 1)
					chargeIndex++;
				else if (chargeIndex == 3)
					chargeIndex++;

				if (chargeProgress[chargeIndex][2] > chargeProgress[chargeIndex][1])
					stepValue = (chargeProgress[chargeIndex][2] - chargeProgress[chargeIndex][3]) / chargeProgress[chargeIndex][1];
				else
					stepValue = 1;
			}
		}
		else if (getStatus(103) == 1 || getStatus(-6) == 1 || getStatus(-5) == 1)
		{
			String[] template;

			// In states 0 and 4, only status -6 sends. menuState becomes 1 while sending, then 2
			// on success (which also calls updateProgress) or 3 on failure.
			if (screenState == 0 || screenState == 4)
			{
				if (getStatus(-6) == 1)
				{
					screenState = 1;

					switch (Device.connectionType())
					{
						case 0:
							// Stages 1 and 3 use field set 1 and all others set 2. The message
							// appends device identity values, the stage label and the stage number
							// to the first field.
							if (chargeIndex == 1 || chargeIndex == 3)
								template = Device.requestFields(1);
							else
								template = Device.requestFields(2);

							if (Connector.sendRequest(template[1], new StringBuffer()
								.append(template[0])
								.append(" 58 057 Z600 ")
								.append(Device.imei())
								.append(" ")
								.append(Device.imsi())
								.append(" ")
								.append(Device.deviceModel())
								.append(" ")
								.append(Device.deviceVersion())
								.append(" ")
								.append(Device.carrier())
								.append(" ")
								.append(smsStrings[chargeIndex][0])
								.append(" 0")
								.append(chargeIndex)
								.append(" Z600")
								.toString()))
							{
								screenState = 2;
				
								advanceCharge();
							}
							else
								screenState = 3;
						break;

						default:
							// Maps stage to a request level: 0 gives 1; 1 and 2 give 2; 3, 4 and 7
							// give 3; 5 and 6 give 4.
							switch (chargeIndex)
							{
								case 0:
									levelIndex = 1;
								break;

								case 1:
									levelIndex = 2;
								break;

								case 2:
									levelIndex = 2;
								break;

								case 3:
									levelIndex = 3;
								break;

								case 4:
									levelIndex = 3;
								break;

								case 5:
									levelIndex = 4;
								break;

								case 6:
									levelIndex = 4;
								break;

								case 7:
									levelIndex = 3;
								break;
							}

							template = requester.buildRequest(levelIndex, 58);

							if (Connector.sendRequest(template[1], template[0]))
							{
								screenState = 2;
				
								advanceCharge();
							}
							else
								screenState = 3;
						break;
					}
				}
			}
			else if (screenState == 2)
			{
				// After a successful send, the next confirm applies the purchase. Stages 1 and 2
				// return to the stored action and mode. Stages 3 and 4 also clear values[72] and
				// stop music. The others release busy and push action 7 with mode 0.
				switch (chargeIndex)
				{
					case 0:
						busy = false;
	
						pushInt(actionCodes2, 7);
						pushByte(modes, 0);
  					break;
	
					case 1:
						pushInt(actionCodes2, actionCodes2[1]);
						pushByte(modes, modes[1]);
					break;
	
					case 2:
						pushInt(actionCodes2, actionCodes2[1]);
						pushByte(modes, modes[1]);
					break;
	
					case 3:
						vars[72] = 0;
						busy = false;
	
						pushInt(actionCodes2, 7);
						pushByte(modes, 0);
	
						stopMusic();
					break;
	
					case 4:
						vars[72] = 0;
						busy = false;
	
						pushInt(actionCodes2, 7);
						pushByte(modes, 0);
	
						stopMusic();
					break;
	
					case 5:
						busy = false;
	
						pushInt(actionCodes2, 7);
						pushByte(modes, 0);
					break;
	
					case 6:
						busy = false;
	
						pushInt(actionCodes2, 7);
						pushByte(modes, 0);
					break;
	
					case 7:
						busy = false;
	
						pushInt(actionCodes2, 7);
						pushByte(modes, 0);
					break;
				}

				screenState = 0;
			}
			else if (screenState == 3)
				screenState = 0;

			// Statuses are cleared after the branch here, so a confirm is consumed even when no
			// state applies.
			resetStatuses();
		}
		else if (getStatus(-7) == 1 || getStatus(-11) == 1)
		{
			resetStatuses();

			// Cancel: stages 5 and 6 push action 7 with mode 0, and all other stages return to the
			// stored action. Stages 0, 5, 6 and 7 release busy; stages 1 to 4 leave it set.
			if (screenState == 0 || screenState == 4)
			{
				switch (chargeIndex)
				{
					case 0:
						busy = false;
	
						pushInt(actionCodes2, actionCodes2[1]);
						pushByte(modes, modes[1]);
					break;
	
					case 1:
						pushInt(actionCodes2, actionCodes2[1]);
						pushByte(modes, modes[1]);
					break;
	
					case 2:
						pushInt(actionCodes2, actionCodes2[1]);
						pushByte(modes, modes[1]);
					break;
	
					case 3:
						pushInt(actionCodes2, actionCodes2[1]);
						pushByte(modes, modes[1]);
					break;
	
					case 4:
						pushInt(actionCodes2, actionCodes2[1]);
						pushByte(modes, modes[1]);
					break;
	
					case 5:
						busy = false;
	
						pushInt(actionCodes2, 7);
						pushByte(modes, 0);
					break;
	
					case 6:
						busy = false;
	
						pushInt(actionCodes2, 7);
						pushByte(modes, 0);
					break;
	
					case 7:
						busy = false;

						pushInt(actionCodes2, actionCodes2[1]);
						pushByte(modes, modes[1]);
					break;
				}
			}
		}
	}
}
