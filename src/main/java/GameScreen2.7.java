/**
 * Runs the per-frame logic of a game screen. loadLevel frees the old layers and sprite images,
 * reads the map module for the current stage and cursor, places the player and camera, and resets
 * the per-stage tables and flags. updateStateMachine carries out timed steps chosen by modes[0],
 * including packing the game state into bytes written through an Encoder. updateStageEvents runs a
 * phased flash sequence kept in flags[58]. updatePlayerFrame handles level-ups, buff totals,
 * timers, contact checks against actorsB and event triggers. The methods share state through
 * inherited arrays, along with the busy and menuPhase fields.
 */
public final class GameScreen2 extends BaseCanvas {

	/**
	 * Only index 5 is read here; a value of 1 lets the flash phases in updateStageEvents advance.
	 */
	private int[] counters = new int[]{0,0,0,0,0,0};
	/**
	 * Set true when mode 19 or 25 starts and cleared when a mode returns to 0; while true,
	 * updatePlayerFrame skips its timers and regeneration.
	 */
	private boolean busy = false;
	
 /**
  * Sub-phase of mode 14: 0 counts down to the save and 1 waits before returning to mode 0;
  * updateStageEvents also sets it from resources[8].
  */
 public byte menuPhase = 0; 
 
 /**
  * Index 2 is the frame counter of mode 14 and index 3 is its limit.
  */
 private int[] counters2 = new int[4]; 
 
 public Hero player; 
 Monster[] enemies = new Monster[0]; 

 private BaseObject[] actorsB = new BaseObject[0]; 
 private BaseObject[] actorsC = new BaseObject[0]; 
 private BaseObject effectSprite = new BaseObject(); 
 private GameObject[] effects = new GameObject[0]; 
 private BaseObject effectState = new BaseObject();
 private GameObject[] effectList = new GameObject[0]; 
 /**
  * Computed from the player's position at load; both values are also stored in the packed save
  * data.
  */
 private int[] cameraPos = new int[2]; 
 
 int[] actionCodes2 = new int[]{40, 33}; 
 /**
  * modes[0] selects the branch taken in updateStateMachine; it is changed only through setMode.
  */
 public byte[] modes = new byte[2]; 
 

 
 /**
  * Old layers and images are released before the new map is read. Any exception stops the load at
  * the step it reached, with nothing reported.
  */
 private void loadLevel() {
 	try {
 		for (int i = 1; i <= 21; i++) {
				resetLayer(i);
 		} 
 		enemies = null;
 		for (int i = 44; i <= 48; i++) {
				releaseSpriteImages(i);
				resetLayer(i);
 		} 
 		resetLayer(29); 
 		resetLayer(30); 
 		resetLayer(37); 
 		resetLayer(41); 
 		resetLayer(42); 
		System.gc();
		// The zone is read from column cursor*4 of the stage's row; for example, cursor 3 reads
		// column 12.
		zone = zoneTable[stage][cursor << 2];
		mapGroup = lookupIndex(stage);
		// The old slot is cleared before mapIndex is recomputed, so the previous module is not
		// kept. For mapIndex 2 the path read is "/data/data/mapmodule_2.mid".
		maps[mapIndex] = null;
		mapIndex = mapFrameToGroup(mapGroup);
 		maps[mapIndex] = GameUtils.readShortMatrix(openResource("/data/data/mapmodule_" + mapIndex + ".mid"));
		visited[stage][cursor] = 1; 
 		if (mapIndex == 1) {
 			handleKey((BaseObject)player, 15, 0);
 		} else {
 			handleKey((BaseObject)player, 0, 0);
 		}
 		if (mapIndex == 2) {
 			flags[90] = 2; 
 		} else {
 			flags[90] = 0; 
 		}
 		// Progress is the percentage of visited cells, with integer division: 3 of 8 visited gives
 		// 300/8 = 37.
 		int kk = 0;
 		for (int i = 0; i < visited[stage].length; i++) {
 			if (visited[stage][i] == 1) kk++;
 		}
 		progress[stage] = (byte)(kk * 100 / visited[stage].length); 
 		effectSprite = new BaseObject(); 
 		effectSprite.data = new int[12][12];
 		effectState = new BaseObject(); 
 		effectState.data = new int[30][12];
 		flags[4] = 0; 
 		loadMap(zone); 
 		buildSpawnPoints(); 
 		loadEncounter(); 
 		// lastStage is only updated near the end, so this compares the previous stage's group with
 		// the new one and swaps images only when they differ.
 		if (lookupIndex(lastStage) != mapGroup) {
 			releasePortraits(lookupIndex(lastStage)); 
 			loadSceneImage(mapGroup); 
 		}
 		player.data = new int[46][12];
 		// The animation tables are rebuilt unless both the stat and the active flag equal 1; each
 		// row is sized from templateTable.
 		if (stats[player.unitIndex][4] != 1 || player.animationData[player.unitIndex][0][0] != 1) {
 			player.animationData = new short[10][][];
 			for (int i = 0; i < player.animationData.length; i++) {
 				player.animationData[i] = new short[GameObject.templateTable[player.templateIndex][stats[i][1]][6]][16];
 			}
 			player.stateData = new byte[10]; 
 		}
 		setCameraBounds(0, spawnX, spawnY, 0); 
 		// Stage 1 scales the cell by (2,3) and other stages by (6,5): cell (10,4) gives (20,12) or
 		// (60,20).
 		if (stage == 1) {
 			GameObject.setPosition(player, cellX << 1, cellY * 3);
 		} else {
 			GameObject.setPosition(player, cellX * 6, cellY * 5);
 		}
 		player.facing = 1;
 		cameraPos = computeCameraPosition(player);
 		applyCameraOffsets();
 		loadStage(); 
 		buildMenuItems(); 
 		// This stage's tile and spawn tables are zeroed before the effects and sprites for the
 		// cursor are spawned.
 		for (int i = 0; i < tileData[stage].length; i++) {
 			for (int j = 0; j < tileData[stage][i].length; j++) {
 				tileData[stage][i][j] = 0;
 			}
 		}
 		for (int i = 0; i < spawnCounts[stage].length; i++) {
 			spawnCounts[stage][i] = 0;
 		}
 		effects = spawnEffects(cursor, spawnTable[stage]); 
 		effectList = spawnSprites(cursor, templates[stage]); 
 		setFacing(0, 0);
 		flags[35] = 0; 
 		flags[86] = 0; 
 		flags[1] = 0;
 		flags[55] = 0; 
 		flags[24] = 0; 
 		flags[49] = 0; 
 		flags[33] = -1; 
 		flags[93] = 0; 
 		flags[96] = 0; 
 		flags[15] = 0; 
 		// flags[87] becomes 0 when entering a different stage and 3 when the same stage is loaded
 		// again.
 		if (lastStage != stage) {
 			lastStage = stage;
 			flags[87] = 0; 
 			flags[88] = 0; 
 		} else {
 			flags[87] = 3; 
 			flags[88] = 0; 
 		}
 	} catch (Exception e) {
 		
 	}
 }
 
 private void updateStateMachine() {
 	// Only modes 14 and 22 do anything here; any other mode leaves this method with no effect.
 	switch (modes[0]) {
 		
 	case 14: {
 		// The limit is 2, so the save runs on the second frame, and on that same frame the check
 		// below moves to phase 1.
 		if (menuPhase == 0) { 
 			counters2[2]++; 
 			counters2[3] = 2; 
 			switch (counters2[2]) {
 				case 2:
 					player.speedLimits[0] = player.speedLimits[1];
 					player.size[0] = player.size[1];
 					
 					// pack the game state into ints, then into bytes, and store it
 					int[] shorts = new int[2000];
 					// One leading marker byte plus four bytes per int: 2000 ints give 8001 bytes.
 					// Everything written below, including packTableBytes, must fit within the 2000
 					// slots.
 					byte[] buffer = new byte[shorts.length * 4 + 1];
 					buffer[0] = 1;
 					flags[34] = buffer[0];
 					
 					// kk is the next free slot; slots 0 and 1 hold stage and cursor. Each helper
 					// gets kk and returns the advanced index.
 					int kk = 2;
 					shorts[0] = stage;
 					shorts[1] = cursor;
 					kk = copyBytesToInts(shorts, kk, partyIds, 0);
 					kk = copyBytesToInts(shorts, kk, partyIds, 6);
 					kk = copyBytesToInts(shorts, kk, skillLevels);
 					for (int i = 0; i < expPoints.length; i++) {
 						shorts[kk++] = expPoints[i];
 					}
 					for (int i = 0; i < weaponPower.length; i++) {
 						shorts[kk++] = weaponPower[i];
 					}
 					for (int i = 0; i < eventFlags.length; i++) {
 						shorts[kk++] = eventFlags[i];
 					}
 					kk = updateIntList(shorts, kk, pendingCount, spriteCountFacing);
 					kk = updateIntList(shorts, kk, bitCount, fillCount);
 					kk = updateIntList(shorts, kk, markerCount, lastEvent);
 					kk = updateIntList(shorts, kk, rowCount, eventCount);
 					for (int i = 0; i < resources.length; i++) {
 						shorts[kk++] = resources[i];
 					}
 					shorts[kk++] = player.posX;
 					shorts[kk++] = player.posY; 
 					shorts[kk++] = player.power[0]; 
 					shorts[kk++] = player.hitBox[0]; 
 					shorts[kk++] = player.offset[0]; 
 					shorts[kk++] = player.currentAction; 
 					shorts[kk++] = player.direction; 
 					shorts[kk++] = player.unitIndex; 
 					shorts[kk++] = player.speedLimits[1]; 
 					shorts[kk++] = player.size[1];
 					shorts[kk++] = player.location[0]; 
 					shorts[kk++] = player.score[0]; 
 					shorts[kk++] = cameraPos[0]; 
 					shorts[kk++] = cameraPos[1]; 
 					shorts[kk++] = player.facing; 
 					byte[][][] cache = mapTiles;
 					// Only element [1][0] of layers 12 to 19 is kept, which adds eight values.
 					for (int i = 12; i <= 19; i++) {
 						shorts[kk++] = cache[i][1][0];
 					}
 					byte[][][] cache2 = tileData;
 					for (int i = 0; i < cache2.length; i++) {
 						if (cache2[i].length > 0) {
 							for (int j = 0; j < cache2[i].length; j++) {
 								if (cache2[i][j].length > 0) {
 									for (int k = 0; k < cache2[i][j].length; k++) {
 										shorts[kk++] = cache2[i][j][k];
 									}
 								}
 							}
 						}
 					}
 					byte[][] cache3 = spawnCounts;
 					for (int i = 0; i < cache3.length; i++) {
 						if (cache3[i].length > 0) {
 							for (int j = 0; j < cache3[i].length; j++) {
 								shorts[kk++] = cache3[i][j];
 							}
 						}
 					}
 					for (int i = 0; i < visited.length; i++) {
 						for (int j = 0; j < visited[i].length; j++) {
 							shorts[kk++] = visited[i][j];
 						}
 					}
 					for (int i = 70; i <= 115; i++) {
 						shorts[kk++] = skillTable[i][0];
 					}
 					for (int i = 0; i < itemTable.length; i++) {
 						shorts[kk++] = itemTable[i][0];
 					}
 					for (int i = 0; i < tableA.length; i++) {
 						shorts[kk++] = tableA[i];
 					}
 					for (int i = 0; i < tableB.length; i++) {
 						shorts[kk++] = tableB[i];
 					}
 					for (int i = 0; i < bonusTable.length; i++) {
 						for (int j = 0; j < bonusTable[i].length; j++) {
 							shorts[kk++] = bonusTable[i][j];
 						}
 					}
 					for (int i = 0; i < progress.length; i++) {
 						shorts[kk++] = progress[i];
 					}
 					for (int i = 0; i < extra.length; i++) {
 						shorts[kk++] = extra[i];
 					}
 					
 					packTableBytes(shorts, kk, templates);
 					// Int i lands at bytes 1+4i through 4+4i; for example, slot 2 fills bytes 9 to
 					// 12.
 					int start = 0;
 					buffer[start++] = 1;
 					for (int i = 0; i < shorts.length; i++) {
 						byte[] bbb = GameUtils.toBytes(shorts[i], 4);
 						for (int j = 0; j < bbb.length; j++) {
 							buffer[start++] = bbb[j];
 						}
 					}
 					Encoder wr;
 					wr = new Encoder(connection);
 					// Mode 0 writes the buffer directly; any other mode writes it with a leading
 					// argument of 1. Both paths flush afterwards.
 					if (wr.mode() == 0) {
 						wr.write(buffer, 0, buffer.length);
 					} else {
 						wr.write(1, buffer, 0, buffer.length);
 					}
 					wr.flush();
 					player.speedLimits[0] = player.speedLimits[1];
 					player.size[0] = player.size[1];
 					break;
 			}
 			if (counters2[2] >= counters2[3]) {
 				counters2[2] = 0;
 				menuPhase = 1; 
 			} 
 		} else if (menuPhase == 1) { 
 			// After 8 frames, kind-29 actors in actorsC are triggered, busy is cleared and the
 			// mode returns to 0.
 			counters2[2]++;
 			if (counters2[2] >= 8) {
 				counters2[2] = 0;
 				flags[35] = 1;
 				if (actorsC != null) {
 					for (int i = 0; i < actorsC.length; i++) {
 						if (actorsC[i].kind == 29) {
 							handleKey(actorsC[i], 1, 1);
 						}
 					}
 				} 
				busy = false;
 				queueScript(actionCodes2, 7);
 				setMode(modes, 0);
 			} 
 		} 
 		break;
 	} 
 	
 	case 22: {
 		// The countdown runs once per frame; at zero the pending route is cleared.
 		flags[64]--;
 		if (flags[64] <= 0) {
 			pendingRoute[0] = 0;
 			if (stage == 21 && eventFlags[18] == 0) {
 				// eventFlags[18] is set first, so the stage-21 sequence runs only once.
 				eventFlags[18] = 1;
 				queueScript(actionCodes2, 4);
 				setMode(modes, 21);
 				flags[65] = 300;
 				// For example, a 29-character title with a readByteCube result of 10 gives 30 /
 				// (300/10) = 1.
 				flags[41] = (short)((titleText.length() + 1) / (flags[65] / GameUtils.readByteCube(labels[0])));
 				flags[42] = 215;
 				flags[43] = 25;
 				playMusic(6, -1);
 			} else {
				busy = false;
 				queueScript(actionCodes2, 7);
 				setMode(modes, 0);
 			}
 		} 
 	} 
 	} 
 } 
 
 private void updateStageEvents() {
 	// This one-shot trigger starts phase 1 with a 3-frame delay and then clears itself.
 	if (player.flags[1]) {
 		player.flags[1] = false;
 		player.speedLimits[0] = 0;
 		flags[58] = 1;
 		flags[59] = 3;
 		pauseTimer = 300;
 		cancelPendingAction();
 	} 
 	
 	
 	if (flags[58] != 0) {
 		if (flags[58] == 1) {
 			// Phase 1 counts flags[59] down. Phases 2 and 3 each wait for their flash to end with
 			// counters[5] at 1; phase 2 then starts the second flash and music.
 			if (flags[59] <= 0) {
 				flags[58] = 2;
 				startFlash(0, 4, 1);
 			} else {
 				flags[59]--;
 			}
 		} else if (flags[58] == 2) {
 			if (updateFlash()) {
 				if (counters[5] == 1) {
 					flags[58] = 3;
 					pauseTimer = 80;
 					playMusic(9, 1);
 					startFlash(4, 5, 1);
 				}
 			}
 		} else if (flags[58] == 3) {
 			if (updateFlash()) {
 				if (counters[5] == 1) {
 					cancelPendingAction();
 					flags[58] = 0;
 					flags[61] = 0;
 					flags[76] = 0;
 					pauseTimer = 80;
 					queueScript(actionCodes2, 7);
 					setMode(modes, 19);
 					busy = true;
 					// A positive resources[8] skips straight to menuPhase 1. Otherwise phase 0
 					// runs, and the goal callback fires when goal column 3 has reached column 2.
 					if (resources[8] > 0) {
 						menuPhase = 1;
 					} else {
 						menuPhase = 0;
 						if (levelGoals[0][3] >= levelGoals[0][2]) {
 							onGoalReached(3);
 						}
 					} 
 				}
 			}
 		}
 	} 
 	
 	// While any phase is active, the player is held in state 5 every frame.
 	if (flags[58] > 0) {
 		player.stateCode[0] = 5; 
 		player.moveCounter = 0;
 	} 
 } 
 
 private void updatePlayerFrame() {
 	// At most one level is gained per frame: experience resets to 0, and the old level is kept in
 	// flags[23].
 	if (player.direction < 4) {
 		if (expPoints[player.currentAction] >= calculateValue(player.unitIndex, player.direction)) {
 			flags[23] = (short)player.direction;
 			skillLevels[player.currentAction][2]++;
 			player.direction = skillLevels[player.currentAction][2];
 			expPoints[player.currentAction] = 0;
 			handleKey(player, 0, 54, 0, 0, player.facing, 26, 1, 1, -1, 1, 1);
 			markEventTriggered(93);
 			
 			cancelPendingAction();
 		} 
 	} 
 	
 	// The totals are rebuilt every frame from three slot pairs (columns 3/4, 5/6, 7/8). When a
 	// count is positive, item id feeds bucket id/3; for example, id 7 adds itemTable[7][1] to
 	// bucket 2.
 	for (int i = 0; i < buffTotals.length; i++) {
 		buffTotals[i] = 0;
 	}
 	for (int i = 0; i < 3; i++) {
 		if (skillLevels[player.currentAction][3 + (i << 1)] > 0) { 
 			buffTotals[skillLevels[player.currentAction][3 + (i << 1) + 1] / 3] += itemTable[skillLevels[player.currentAction][3 + (i << 1) + 1]][1];
 		} 
 	} 
 	
 	
 	// Timers run only with no pending route, or when the route's skillTable column 3 is at least
 	// 57, and only while not busy.
 	if (pendingRoute[0] == 0 || (pendingRoute[0] > 0 && skillTable[pendingRoute[0]][3] >= 57)) {
 		if (!busy) {
 			if (stage == 6 || stage == 14 || stage == 19) {
 				if (flags[51] > 0) {
 					flags[51]--;
 				} else if (flags[51] == 0) {
 					flags[51] = -1;
 					queueScript(actionCodes2, 7);
 					setMode(modes, 0);
 					busy = false;
 					mapReady = true;
 					setStatus(118, 0);
 					setStatus(110, 0);
 					startFlash(2, 16, 2);
 					pendingEvent = 1;
 				} 
 			} 
 			if (flags[6] > 0) {
 				flags[6]--;
 			}
 			// The stun action fires only on the frame the timer reaches 0. counters[0] recovers
 			// toward counters[1] only while the player is not stunned.
 			if (stunTimer[0] > 0) {
 				stunTimer[0]--;
 				if (stunTimer[0] == 0) {
 					handleKey(player, 19, (flags[90] == 1) ? 81 : 80, 0, 0, player.facing, 26, 1, 0, -1, 1, 0);
 					
 				}
 			} else if (player.counters[0] < player.counters[1]) {
 				player.counters[0]++;
 			}
 			
 			// Fires once speedLimits[0] falls into 1..max/4; for example, a max of 200 gives
 			// 1..50. flags[61] latches it until updateStageEvents resets it. The animation ids are
 			// 56 to 58.
 			if (player.speedLimits[0] > 0 && player.speedLimits[0] <= player.speedLimits[1] / 4) {
 				flags[69] = (short)getActiveBuffIndex();
 				if (flags[61] == 0 && flags[69] >= 0) {
 					handleKey(effectSprite, 6, 56 + (flags[69] - 12), 0, 0, 1, 28, 1, 1, -1, 1, 1);
 					flags[61] = 1;
 				} 
 			} 
 			// The same pattern applies with a size threshold of a fifth and flags[76] as the
 			// latch; the ids are 63 and 64.
 			if (player.speedLimits[0] > 0 && player.size[0] <= player.size[1] / 5) {
 				flags[75] = (short)getActiveAttackBuff();
 				if (flags[76] == 0 && flags[75] >= 0) {
 					handleKey(effectSprite, 8, 63 + (flags[75] - 15), 0, 0, 1, 28, 1, 1, -1, 1, 1);
 					flags[76] = 1;
 				} 
 			} 
 
 			// While active, size drains each frame unless flags[6] is counting or the stage is 0.
 			// It ends once size drops below one drain step. Otherwise size regains 1 point every
 			// attackTimer[1] frames, capped at its maximum.
 			if (player.animationData[player.unitIndex][0][0] == 1) {
 				if (flags[6] == 0 && stage != 0) {
 					player.size[0] -= damageFor(stats[player.unitIndex][12]);
 				} 
 				if (player.size[0] < damageFor(stats[player.unitIndex][12])) {
 					player.animationData[player.unitIndex][0][0] = 0;
 					player.stateData[player.unitIndex]--;
 					if (stats[player.unitIndex][4] == 2) {
 						handleKey((BaseObject)player, (int)actionTable[0][player.animIndex[0]][player.animStep + 1], (int)actionTable[0][player.animIndex[0]][player.animStep + 2]);
 						player.animStep += 3;
 					} 
 					setStatus(118, 0);
 					setStatus(110, 0);
 				} 
 			} else {
 				if (--attackTimer[0] <= 0) {
 					attackTimer[0] = attackTimer[1];
 					player.size[0]++;
 					if (player.size[0] >= player.size[1]) player.size[0] = player.size[1]; 
 				}
 			}
 		} 
 	} 
 	// For example, base 50 with weapon 30 and damage 120 gives 50 + 3600/100 = 86.
 	player.hitBox[1] = player.hitBox[0] + (weaponPower[player.currentAction] * baseDamage[player.direction]) / 100;
 	if (player.hitBox[1] >= 500) markEventTriggered(71);
 
 	// A buff total of 25 scales an offset of 40 to 40*125/100 = 50.
 	player.offset[1] = player.offset[0] * (100 + buffTotals[2]) / 100;
 	if (player.size[1] >= 300) markEventTriggered(73);
 	if (player.power[0] >= 70) markEventTriggered(113);
 	if (player.power[0] >= 45) { markEventTriggered(106); markEventTriggered(108); }
 	if (player.power[0] >= 20) markEventTriggered(83);
 	if (player.power[0] >= 15) markEventTriggered(100);
 	if (player.score[0] >= 30000) markEventTriggered(86);
 	for (int i = 0; i < actorsB.length; i++) {
 		player.flags[13] = false;
 		BaseObject performer = actorsB[i];
 		flags[5] = 1;
 		// The knockback branch runs only when attack returns 1000, counters[0] is 0 and
 		// speedLimits[0] is positive.
 		if (attack(player, performer.posX, performer.posY + (20), 20, 20, 10, 1, 100, -1) == 1000) {
 			if (player.counters[0] == 0 && player.speedLimits[0] > 0) {
 				if (player.animationData[player.unitIndex][0][0] != 1 || stats[player.unitIndex][4] != 1) {
 					if (player.animationData[player.unitIndex][0][0] == 1 && stats[player.unitIndex][4] == 2) {
 						player.animationData[player.unitIndex][0][0] = 0;
 						player.stateData[player.unitIndex]--;
 						handleKey((BaseObject)player, (int)actionTable[0][player.animIndex[0]][player.animStep + 1], (int)actionTable[0][player.animIndex[0]][player.animStep + 2]);
 						player.animStep += 3;
 						setStatus(118, 0);
 						setStatus(110, 0);
 					} 
 					setScriptPosition(player, 4, 0);
 					player.dirty = true;
 					player.moveFlags &= 3;
 					player.actionFlags &= 3;
 
 					player.moveFlags |= (player.facing == 1) ? 4 : 8;
 					player.flags[9] = true;
 					player.flags[4] = true;
 					player.flags[5] = false;
 					player.setAnimation(attackTable, flags[90], 3, 0);
 				}
 			} 
 		} 
 	} 
 	// The flags[71] request waits until the mode is 0, then is consumed once.
 	if (modes[0] == 0 && flags[71] == 1) {
 		flags[71] = 0;
 		initFormation();
 		resetPlayerState();
 		busy = true;
 		setMode(modes, 25);
 	}
 	if (percentComplete() >= 75) {
 		markEventTriggered(114);
 	}
 	
 	if (flags[55] > 0) {
 		flags[55]--;
 	} 
 } 
 
 
 /**
  * Returns the first of 14, 13, 12 whose resource is positive, or -1 if none is.
  */
 public final int getActiveBuffIndex() {
 	int flag = -1;
 	if (resources[14] > 0) {
 		flag = 14;
 	} else if (resources[13] > 0) {
 		flag = 13;
 	} else if (resources[12] > 0) {
 		flag = 12;
 	}
 	return flag;
 } 
 
 /**
  * Returns 15, else 16, whichever resource is positive first, or -1 if neither is.
  */
 public final int getActiveAttackBuff() {
 	int flag = -1;
 	if (resources[15] > 0) {
 		flag = 15;
 	} else if (resources[16] > 0) {
 		flag = 16;
 	}
 	return flag;
 } 


 
}
