/**
 * Runs the per-frame logic of a game screen. loadLevel frees the old layers and sprite images,
 * reads the map module for the current stage and cursor, places the player and camera, and resets
 * the per-stage tables and flags. updateStateMachine carries out timed steps chosen by modes[0],
 * including packing the game state into bytes written through an Encoder. updateStageEvents runs a
 * phased flash sequence kept in flags[58]. updatePlayerFrame handles level-ups, buff totals,
 * timers, contact checks against actorsB and event triggers. The methods share state through
 * inherited arrays, along with the busy and menuPhase fields.
 */
public final class GameScreen2 extends GameConfig {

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
 
 public PlayerState player; 
 Monster[] enemies = new Monster[0]; 

 private Actor[] actorsB = new Actor[0]; 
 private Actor[] effects2 = new Actor[0]; 
 private Actor effectSprite = new Actor(); 
 private GameObject[] effects = new GameObject[0]; 
 private Actor effectState = new Actor();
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
		mapId = roomTable[currentMap][subStage << 2];
		tmpMap = eventIndexFor(currentMap);
		// The old slot is cleared before mapIndex is recomputed, so the previous module is not
		// kept. For mapIndex 2 the path read is "/data/data/mapmodule_2.mid".
		deathFrames[musicId] = null;
		musicId = templateId(tmpMap);
 		deathFrames[musicId] = GameUtils.readShortMatrix(openResource("/data/data/mapmodule_" + musicId + ".mid"));
		visited[currentMap][subStage] = 1; 
 		if (musicId == 1) {
 			handleKey((Actor)player, 15, 0);
 		} else {
 			handleKey((Actor)player, 0, 0);
 		}
 		if (musicId == 2) {
 			vars[90] = 2; 
 		} else {
 			vars[90] = 0; 
 		}
 		// Progress is the percentage of visited cells, with integer division: 3 of 8 visited gives
 		// 300/8 = 37.
 		int kk = 0;
 		for (int i = 0; i < visited[currentMap].length; i++) {
 			if (visited[currentMap][i] == 1) kk++;
 		}
 		stateBytes[currentMap] = (byte)(kk * 100 / visited[currentMap].length); 
 		effectSprite = new Actor(); 
 		effectSprite.path = new int[12][12];
 		effectState = new Actor(); 
 		effectState.path = new int[30][12];
 		vars[4] = 0; 
 		loadMap(mapId); 
 		buildSpawnPoints(); 
 		loadEncounter(); 
 		// lastStage is only updated near the end, so this compares the previous stage's group with
 		// the new one and swaps images only when they differ.
 		if (eventIndexFor(lastMap) != tmpMap) {
 			releasePortraits(eventIndexFor(lastMap)); 
 			loadSceneImage(tmpMap); 
 		}
 		player.path = new int[46][12];
 		// The animation tables are rebuilt unless both the stat and the active flag equal 1; each
 		// row is sized from templateTable.
 		if (rewardTable[player.nextState][4] != 1 || player.animationData[player.nextState][0][0] != 1) {
 			player.animationData = new short[10][][];
 			for (int i = 0; i < player.animationData.length; i++) {
 				player.animationData[i] = new short[GameObject.templateTable[player.typeId][rewardTable[i][1]][6]][16];
 			}
 			player.stateData = new byte[10]; 
 		}
 		setCameraBounds(0, startX, startY, 0); 
 		// Stage 1 scales the cell by (2,3) and other stages by (6,5): cell (10,4) gives (20,12) or
 		// (60,20).
 		if (currentMap == 1) {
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
 		for (int i = 0; i < tileData[currentMap].length; i++) {
 			for (int j = 0; j < tileData[currentMap][i].length; j++) {
 				tileData[currentMap][i][j] = 0;
 			}
 		}
 		for (int i = 0; i < spawnFlags[currentMap].length; i++) {
 			spawnFlags[currentMap][i] = 0;
 		}
 		effects = loadMapItems(subStage, attackTables[currentMap]); 
 		effectList = createChargeObjects(subStage, mapObjects[currentMap]); 
 		setFacing(0, 0);
 		vars[35] = 0; 
 		vars[86] = 0; 
 		vars[1] = 0;
 		vars[55] = 0; 
 		vars[24] = 0; 
 		vars[49] = 0; 
 		vars[33] = -1; 
 		vars[93] = 0; 
 		vars[96] = 0; 
 		vars[15] = 0; 
 		// flags[87] becomes 0 when entering a different stage and 3 when the same stage is loaded
 		// again.
 		if (lastMap != currentMap) {
 			lastMap = currentMap;
 			vars[87] = 0; 
 			vars[88] = 0; 
 		} else {
 			vars[87] = 3; 
 			vars[88] = 0; 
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
 					vars[34] = buffer[0];
 					
 					// kk is the next free slot; slots 0 and 1 hold stage and cursor. Each helper
 					// gets kk and returns the advanced index.
 					int kk = 2;
 					shorts[0] = currentMap;
 					shorts[1] = subStage;
 					kk = packFieldIntoInts(shorts, kk, encounters, 0);
 					kk = packFieldIntoInts(shorts, kk, encounters, 6);
 					kk = packTableBytes(shorts, kk, partyData);
 					for (int i = 0; i < expPoints.length; i++) {
 						shorts[kk++] = expPoints[i];
 					}
 					for (int i = 0; i < weaponPower.length; i++) {
 						shorts[kk++] = weaponPower[i];
 					}
 					for (int i = 0; i < stateValues.length; i++) {
 						shorts[kk++] = stateValues[i];
 					}
 					kk = copyBytesToInts(shorts, kk, spawnBytesLen, roleData);
 					kk = copyBytesToInts(shorts, kk, itemBytesLen, slotKinds);
 					kk = copyBytesToInts(shorts, kk, trapBytesLen, skillTypes);
 					kk = copyBytesToInts(shorts, kk, flagBytesLen, stockList);
 					for (int i = 0; i < itemCounts.length; i++) {
 						shorts[kk++] = itemCounts[i];
 					}
 					shorts[kk++] = player.posX;
 					shorts[kk++] = player.posY; 
 					shorts[kk++] = player.timeRange[0]; 
 					shorts[kk++] = player.hitBox[0]; 
 					shorts[kk++] = player.offset[0]; 
 					shorts[kk++] = player.currentAction; 
 					shorts[kk++] = player.direction; 
 					shorts[kk++] = player.nextState; 
 					shorts[kk++] = player.speedLimits[1]; 
 					shorts[kk++] = player.size[1];
 					shorts[kk++] = player.location[0]; 
 					shorts[kk++] = player.cornerOffsets[0]; 
 					shorts[kk++] = cameraPos[0]; 
 					shorts[kk++] = cameraPos[1]; 
 					shorts[kk++] = player.facing; 
 					byte[][][] cache = waveTable;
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
 					byte[][] cache3 = spawnFlags;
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
 						shorts[kk++] = eventTable[i][0];
 					}
 					for (int i = 0; i < shopItems.length; i++) {
 						shorts[kk++] = shopItems[i][0];
 					}
 					for (int i = 0; i < limits.length; i++) {
 						shorts[kk++] = limits[i];
 					}
 					for (int i = 0; i < thresholds.length; i++) {
 						shorts[kk++] = thresholds[i];
 					}
 					for (int i = 0; i < flagRows.length; i++) {
 						for (int j = 0; j < flagRows[i].length; j++) {
 							shorts[kk++] = flagRows[i][j];
 						}
 					}
 					for (int i = 0; i < stateBytes.length; i++) {
 						shorts[kk++] = stateBytes[i];
 					}
 					for (int i = 0; i < enabledBytes.length; i++) {
 						shorts[kk++] = enabledBytes[i];
 					}
 					
 					packTileFlags(shorts, kk, mapObjects);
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
 					wr = new Encoder(rmsName);
 					// Mode 0 writes the buffer directly; any other mode writes it with a leading
 					// argument of 1. Both paths flush afterwards.
 					if (wr.size() == 0) {
 						wr.add(buffer, 0, buffer.length);
 					} else {
 						wr.set(1, buffer, 0, buffer.length);
 					}
 					wr.close();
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
 				vars[35] = 1;
 				if (effects2 != null) {
 					for (int i = 0; i < effects2.length; i++) {
 						if (effects2[i].frameIndex == 29) {
 							handleKey(effects2[i], 1, 1);
 						}
 					}
 				} 
				busy = false;
 				pushInt(actionCodes2, 7);
 				pushByte(modes, 0);
 			} 
 		} 
 		break;
 	} 
 	
 	case 22: {
 		// The countdown runs once per frame; at zero the pending route is cleared.
 		vars[64]--;
 		if (vars[64] <= 0) {
 			activeScript[0] = 0;
 			if (currentMap == 21 && stateValues[18] == 0) {
 				// eventFlags[18] is set first, so the stage-21 sequence runs only once.
 				stateValues[18] = 1;
 				pushInt(actionCodes2, 4);
 				pushByte(modes, 21);
 				vars[65] = 300;
 				// For example, a 29-character title with a characterWidth result of 10 gives 30 /
 				// (300/10) = 1.
 				vars[41] = (short)((textTable[2][0][1][0].length() + 1) / (vars[65] / GameUtils.characterWidth(fonts[0])));
 				vars[42] = 215;
 				vars[43] = 25;
 				playMusic(6, -1);
 			} else {
				busy = false;
 				pushInt(actionCodes2, 7);
 				pushByte(modes, 0);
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
 		vars[58] = 1;
 		vars[59] = 3;
 		pauseTimer = 300;
 		cancelPendingAction();
 	} 
 	
 	
 	if (vars[58] != 0) {
 		if (vars[58] == 1) {
 			// Phase 1 counts flags[59] down. Phases 2 and 3 each wait for their flash to end with
 			// counters[5] at 1; phase 2 then starts the second flash and music.
 			if (vars[59] <= 0) {
 				vars[58] = 2;
 				startFlash(0, 4, 1);
 			} else {
 				vars[59]--;
 			}
 		} else if (vars[58] == 2) {
 			if (updateFlash()) {
 				if (counters[5] == 1) {
 					vars[58] = 3;
 					pauseTimer = 80;
 					playMusic(9, 1);
 					startFlash(4, 5, 1);
 				}
 			}
 		} else if (vars[58] == 3) {
 			if (updateFlash()) {
 				if (counters[5] == 1) {
 					cancelPendingAction();
 					vars[58] = 0;
 					vars[61] = 0;
 					vars[76] = 0;
 					pauseTimer = 80;
 					pushInt(actionCodes2, 7);
 					pushByte(modes, 19);
 					busy = true;
 					// A positive resources[8] skips straight to menuPhase 1. Otherwise phase 0
 					// runs, and the goal callback fires when goal column 3 has reached column 2.
 					if (itemCounts[8] > 0) {
 						menuPhase = 1;
 					} else {
 						menuPhase = 0;
 						if (chargeProgress[0][3] >= chargeProgress[0][2]) {
 							loadStage(3);
 						}
 					} 
 				}
 			}
 		}
 	} 
 	
 	// While any phase is active, the player is held in state 5 every frame.
 	if (vars[58] > 0) {
 		player.stateCode[0] = 5; 
 		player.moveCounter = 0;
 	} 
 } 
 
 private void updatePlayerFrame() {
 	// At most one level is gained per frame: experience resets to 0, and the old level is kept in
 	// flags[23].
 	if (player.direction < 4) {
 		if (expPoints[player.currentAction] >= calculateValue(player.nextState, player.direction)) {
 			vars[23] = (short)player.direction;
 			partyData[player.currentAction][2]++;
 			player.direction = partyData[player.currentAction][2];
 			expPoints[player.currentAction] = 0;
 			setActorFrame(player, 0, 54, 0, 0, player.facing, 26, 1, 1, -1, 1, 1);
 			markEventTriggered(93);
 			
 			cancelPendingAction();
 		} 
 	} 
 	
 	// The totals are rebuilt every frame from three slot pairs (columns 3/4, 5/6, 7/8). When a
 	// count is positive, item id feeds bucket id/3; for example, id 7 adds itemTable[7][1] to
 	// bucket 2.
 	for (int i = 0; i < scores.length; i++) {
 		scores[i] = 0;
 	}
 	for (int i = 0; i < 3; i++) {
 		if (partyData[player.currentAction][3 + (i << 1)] > 0) { 
 			scores[partyData[player.currentAction][3 + (i << 1) + 1] / 3] += shopItems[partyData[player.currentAction][3 + (i << 1) + 1]][1];
 		} 
 	} 
 	
 	
 	// Timers run only with no pending route, or when the route's skillTable column 3 is at least
 	// 57, and only while not busy.
 	if (activeScript[0] == 0 || (activeScript[0] > 0 && eventTable[activeScript[0]][3] >= 57)) {
 		if (!busy) {
 			if (currentMap == 6 || currentMap == 14 || currentMap == 19) {
 				if (vars[51] > 0) {
 					vars[51]--;
 				} else if (vars[51] == 0) {
 					vars[51] = -1;
 					pushInt(actionCodes2, 7);
 					pushByte(modes, 0);
 					busy = false;
 					inputLocked = true;
 					setStatus(118, 0);
 					setStatus(110, 0);
 					startFlash(2, 16, 2);
 					targetLevel = 1;
 				} 
 			} 
 			if (vars[6] > 0) {
 				vars[6]--;
 			}
 			// The stun action fires only on the frame the timer reaches 0. counters[0] recovers
 			// toward counters[1] only while the player is not stunned.
 			if (stunTimer[0] > 0) {
 				stunTimer[0]--;
 				if (stunTimer[0] == 0) {
 					setActorFrame(player, 19, (vars[90] == 1) ? 81 : 80, 0, 0, player.facing, 26, 1, 0, -1, 1, 0);
 					
 				}
 			} else if (player.counters[0] < player.counters[1]) {
 				player.counters[0]++;
 			}
 			
 			// Fires once speedLimits[0] falls into 1..max/4; for example, a max of 200 gives
 			// 1..50. flags[61] latches it until updateStageEvents resets it. The animation ids are
 			// 56 to 58.
 			if (player.speedLimits[0] > 0 && player.speedLimits[0] <= player.speedLimits[1] / 4) {
 				vars[69] = (short)getActiveBuffIndex();
 				if (vars[61] == 0 && vars[69] >= 0) {
 					setActorFrame(effectSprite, 6, 56 + (vars[69] - 12), 0, 0, 1, 28, 1, 1, -1, 1, 1);
 					vars[61] = 1;
 				} 
 			} 
 			// The same pattern applies with a size threshold of a fifth and flags[76] as the
 			// latch; the ids are 63 and 64.
 			if (player.speedLimits[0] > 0 && player.size[0] <= player.size[1] / 5) {
 				vars[75] = (short)getActiveAttackBuff();
 				if (vars[76] == 0 && vars[75] >= 0) {
 					setActorFrame(effectSprite, 8, 63 + (vars[75] - 15), 0, 0, 1, 28, 1, 1, -1, 1, 1);
 					vars[76] = 1;
 				} 
 			} 
 
 			// While active, size drains each frame unless flags[6] is counting or the stage is 0.
 			// It ends once size drops below one drain step. Otherwise size regains 1 point every
 			// attackTimer[1] frames, capped at its maximum.
 			if (player.animationData[player.nextState][0][0] == 1) {
 				if (vars[6] == 0 && currentMap != 0) {
 					player.size[0] -= damageFor(rewardTable[player.nextState][12]);
 				} 
 				if (player.size[0] < damageFor(rewardTable[player.nextState][12])) {
 					player.animationData[player.nextState][0][0] = 0;
 					player.stateData[player.nextState]--;
 					if (rewardTable[player.nextState][4] == 2) {
 						handleKey((Actor)player, (int)scriptData[0][player.frameTimes[0]][player.scriptPos + 1], (int)scriptData[0][player.frameTimes[0]][player.scriptPos + 2]);
 						player.scriptPos += 3;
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
 	player.offset[1] = player.offset[0] * (100 + scores[2]) / 100;
 	if (player.size[1] >= 300) markEventTriggered(73);
 	if (player.timeRange[0] >= 70) markEventTriggered(113);
 	if (player.timeRange[0] >= 45) { markEventTriggered(106); markEventTriggered(108); }
 	if (player.timeRange[0] >= 20) markEventTriggered(83);
 	if (player.timeRange[0] >= 15) markEventTriggered(100);
 	if (player.cornerOffsets[0] >= 30000) markEventTriggered(86);
 	for (int i = 0; i < actorsB.length; i++) {
 		player.flags[13] = false;
 		Actor performer = actorsB[i];
 		vars[5] = 1;
 		// The knockback branch runs only when attack returns 1000, counters[0] is 0 and
 		// speedLimits[0] is positive.
 		if (attack(player, performer.posX, performer.posY + (20), 20, 20, 10, 1, 100, -1) == 1000) {
 			if (player.counters[0] == 0 && player.speedLimits[0] > 0) {
 				if (player.animationData[player.nextState][0][0] != 1 || rewardTable[player.nextState][4] != 1) {
 					if (player.animationData[player.nextState][0][0] == 1 && rewardTable[player.nextState][4] == 2) {
 						player.animationData[player.nextState][0][0] = 0;
 						player.stateData[player.nextState]--;
 						handleKey((Actor)player, (int)scriptData[0][player.frameTimes[0]][player.scriptPos + 1], (int)scriptData[0][player.frameTimes[0]][player.scriptPos + 2]);
 						player.scriptPos += 3;
 						setStatus(118, 0);
 						setStatus(110, 0);
 					} 
 					setScriptPosition(player, 4, 0);
 					player.dirty = true;
 					player.moveFlags &= 3;
 					player.stateBits &= 3;
 
 					player.moveFlags |= (player.facing == 1) ? 4 : 8;
 					player.flags[9] = true;
 					player.flags[4] = true;
 					player.flags[5] = false;
 					player.setTile(tileMap, vars[90], 3, 0);
 				}
 			} 
 		} 
 	} 
 	// The flags[71] request waits until the mode is 0, then is consumed once.
 	if (modes[0] == 0 && vars[71] == 1) {
 		vars[71] = 0;
 		initFormation();
 		resetPlayerState();
 		busy = true;
 		pushByte(modes, 25);
 	}
 	if (percentComplete() >= 75) {
 		markEventTriggered(114);
 	}
 	
 	if (vars[55] > 0) {
 		vars[55]--;
 	} 
 } 
 
 
 /**
  * Returns the first of 14, 13, 12 whose resource is positive, or -1 if none is.
  */
 public final int getActiveBuffIndex() {
 	int flag = -1;
 	if (itemCounts[14] > 0) {
 		flag = 14;
 	} else if (itemCounts[13] > 0) {
 		flag = 13;
 	} else if (itemCounts[12] > 0) {
 		flag = 12;
 	}
 	return flag;
 } 
 
 /**
  * Returns 15, else 16, whichever resource is positive first, or -1 if neither is.
  */
 public final int getActiveAttackBuff() {
 	int flag = -1;
 	if (itemCounts[15] > 0) {
 		flag = 15;
 	} else if (itemCounts[16] > 0) {
 		flag = 16;
 	}
 	return flag;
 } 


 
}
