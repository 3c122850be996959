/*
 * Sets up levels, scatters ambient sprites, resets all progress for a new game and turns key
 * statuses into menu cursor moves, on top of the shared BaseCanvas state (variables, stage,
 * itemTable and the like). loadLevel and buildMenuItems load a stage's sprite data and fill the
 * actor arrays. resetLevel rebuilds the hero and clears every progress table. processSelection and
 * readInput poll getStatus for key codes and write cursor positions into choices or into
 * variables[17] and variables[18]. The cursor for a menu lives at
 * choices[currentSlot][animFrames[currentSlot]], and modes[0] picks which list it walks.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen2 extends GameConfig {
	private GameScreen renderer;
	
	public int tickCount = 0;
	private boolean busy = false;
	public byte[] animFrames = new byte[5];
	public byte currentSlot = 0;
	public byte menuPhase = 0;
	/**
	 * Per slot and page, [0] is the selected index, [2] the first visible row and [1] the row
	 * inside the visible window; scrolling in modes 0 and 2 keeps [0] == [1] + [2]. Mode 3 instead
	 * stores the current and previous dirs values in [1] and [2].
	 */
	public byte[][][] choices = new byte[5][5][3];
	private int[] counters2 = new int[4];
	
	public PlayerState player;
	/**
	 * They start empty so loops over them do nothing until buildSpawnPoints or buildMenuItems
	 * fills them.
	 */
	private Actor[] actorsB = new Actor[0], bullets = new Actor[0], effects3 = new Actor[0];
	
	private Actor cursor = new Actor(), mapSprite, effectSprite = new Actor();
	
	private short[][] layer4Data;
	
	/**
	 * cameraPos is the origin of the 320 by 200 area over which buildMenuItems scatters nodes.
	 */
	private int[] cameraPos = new int[2], bounds = new int[4];
	/**
	 * Row 24 is rewritten in processSelection when portrait frames are swapped for the selected
	 * role.
	 */
	private Image[][] tileImages = new Image[60][];
	
	public byte[] modes = new byte[2];
	/**
	 * Cycles 0..3 in processSelection, and keys are only handled when it is 0.
	 */
	private int animStep = 0;
	
	int[] actionCodes2 = {40, 33};
	private int[] anchor = new int[2];
	private int[] bounds2 = new int[4];
	
	private int[] dialogueFlags = new int[21];
	private static int[] cameraBounds = new int[4];
	
	/**
	 * The role animation and images for levelId are loaded before mapSprite is built with sprite
	 * index levelId and a 10 by 12 frameData grid.
	 */
	private void loadLevel(int levelId) {
		loadRoleAnimation(levelId);
		loadImages(levelId);
		mapSprite = new Actor();
		mapSprite.frameIndex = levelId;
		mapSprite.path = new int[10][12];
		// Runs before the two setActorFrame calls, which both place mapSprite frames at
		// (variables[13], variables[14]).
		updateHudPosition();
		setActorFrame(mapSprite, 0, 0, vars[13], vars[14], 1, levelId, 1, 1, -1, 2, 0);
		setActorFrame(mapSprite, 1, 1, vars[13], vars[14], 1, levelId, 1, 1, -1, 2, 0);
		// Level 49 sets variables[10] to 35 and every other level sets it to 0; variables[11] is
		// 35 either way.
		if (levelId == 49) {
			vars[10] = 35;
			vars[11] = 35;
		} else {
			vars[10] = 0;
			vars[11] = 35;
		}
		vars[99] = 0;
		
		markEventTriggered(159);
	}
	
	private void layoutEntities(Monster monster) {
		int index = 0;
		
		// With variables[24] set to 4, the loop covers part indices 0..5, so monster.parts needs
		// at least six entries.
		vars[24] = 4;
		for (index = 0; index < vars[24] + 2; index++) {
			// Only inactive parts are placed, and a null parts array skips every index.
			if (monster.parts == null || monster.parts[index].active) {
				continue;
			}
			// If the kind is not 12 to 15, bounds2 and anchor keep the values left by an earlier
			// iteration or call, because both are fields.
			if (monster.typeId == 12) {
				bounds2 = getHitBox(subStage);
				anchor = randomizePosition(bounds2);
			} else if (monster.typeId == 13 || monster.typeId == 14) {
				bounds2 = getBounds((Actor) monster);
				// The monster's box is moved by margin on both axes, and margin << 1 is added to
				// the width and height; with margin 8 the box grows by 16 each way.
				int margin = clampUnit(40);
				bounds2[0] -= margin;
				bounds2[1] += margin;
				bounds2[2] += margin << 1;
				bounds2[3] += margin << 1;
				anchor = randomizePosition(bounds2);
			} else if (monster.typeId == 15) {
				// Builds a strip clampUnit(160) wide and 1 high, starting clampUnit(80) left of
				// the player and lying clampUnit(110) below the player.
				bounds2[0] = player.posX - clampUnit(80);
				bounds2[1] = player.posY + clampUnit(110);
				bounds2[2] = clampUnit(160);
				bounds2[3] = 1;
				anchor = randomizePosition(bounds2);
			} 
			placeActor(monster.parts[index], monster.parts[index].frameIndex, anchor[0], anchor[1]);
			setActorVelocity((Actor) monster.parts[index], 0, 0);
			monster.parts[index].flags[1] = false;
			// Restores the part's first speed limit from the second before it is made collidable
			// again.
			monster.parts[index].speedLimits[0] = monster.parts[index].speedLimits[1];
			pushInt(monster.parts[index].history, 1);
			monster.parts[index].collidable = true;
			setScriptPosition(monster.parts[index], 7, 0);
			// The bounds are recomputed for the part itself, so the effect frame is drawn half the
			// part's height below its y.
			bounds2 = getBounds((Actor) monster.parts[index]);
			setActorFrame(monster.parts[index], 0, 65, monster.parts[index].posX, monster.parts[index].posY + bounds2[3] / 2, 1, 26, 1, 1, -1, 0, 1);
		}
	}
	
	private void buildSpawnPoints() {
		int index = 0;
		
		// Each spawn record in layer4Data[0] takes three entries and only the first two are read,
		// as tile column and row; integer division drops any incomplete record at the end.
		actorsB = new Actor[layer4Data[0].length / 3];
		for (index = 0; index < actorsB.length; index++) {
			actorsB[index] = new Actor();
			// Tile units are converted at 20 pixels each, so a record {3, 5, x} gives the point
			// (60, 100).
			actorsB[index].posX = layer4Data[0][index * 3] * 20;
			actorsB[index].posY = layer4Data[0][index * 3 + 1] * 20;
		}
	}
	
	private void drawSelector(int index) {
		setActorFrame(effectSprite, 10, 76, 0, 0, 1, 26, 1, index, -1, 0, 0);
		// The second frame is shifted right by the width of the pose for the current stage and
		// direction, times scale; the pose is found at poseTable[stage][direction << 2] and
		// doubled to index spriteWidths.
		setActorFrame(effectSprite, 11, 76, mapLayout[roomTable[currentMap][subStage << 2] << 1] * scaleX, 0, 1, 26, 1, index, -1, 0, 0);
	}

	private void buildMenuItems() {
		int index = 0;
		
		// A stage change empties both ambient arrays and unloads the layer and sprite images of
		// every mapped stage, so only the new stage's data is loaded below.
		if (lastMap != currentMap) {
			bullets = new Actor[0];
			effects3 = new Actor[0];
			for (index = 0; index < stageMaps.length; index++) if (stageMaps[index] >= 0) {
				resetLayer(stageMaps[index]);
				releaseSpriteImages(stageMaps[index]);
			}
		}
		
		// A negative map entry means no ambient sprites; the arrays then stay empty after a stage
		// change or keep their old contents otherwise, and the same holds for a layoutType other
		// than 0 to 4.
		if (stageMaps[tmpMap] >= 0) {
			loadRoleAnimation(stageMaps[tmpMap]);
			loadImages(stageMaps[tmpMap]);
			
			if (motionMode == 1) {
				bullets = new Actor[30];
				for (index = 0; index < bullets.length; index++) {
					// Thirty nodes scatter over the camera area, each with a random animation and
					// a horizontal speed of 10 plus a small random signed change.
					bullets[index] = createNode(stageMaps[tmpMap], cameraPos[0] + randomBelow(320), cameraPos[1] + randomBelow(200), randomBelow(attackFrames[stageMaps[tmpMap]].length), 0, 0);
					bullets[index].timer = randomBelow(attackFrames[stageMaps[tmpMap]][0].length - 1);
					bullets[index].dirs[0] = 10 + randomSigned(3);
				}
				// spawnPoints holds column and row pairs, so a list of 8 values gives 4 effect
				// nodes, each placed at a random x inside its 20-pixel tile using animation 4.
				effects3 = new Actor[spawnPoints.length / 2];
				for (index = 0; index < effects3.length; index++) {
					effects3[index] = createNode(stageMaps[tmpMap], spawnPoints[index << 1] * 20 + randomBelow(20), spawnPoints[(index << 1) + 1] * 20, 4, 1, 0);
					effects3[index].timer = randomBelow(attackFrames[stageMaps[tmpMap]][4].length - 1);
				}
			} else if (motionMode == 0 || motionMode == 3 || motionMode == 4) {
				int count = 0;
				
				// Layout 0 uses 6 drifting nodes and layouts 3 and 4 use 15; none of them use
				// effect nodes.
				switch (motionMode) {
				case 0:
					count = 6;
					break;
				case 3:
				case 4:
					count = 15;
					break;
				}
				bullets = new Actor[count];
				for (index = 0; index < bullets.length; index++) {
					bullets[index] = createNode(stageMaps[tmpMap], cameraPos[0] + randomBelow(320), cameraPos[1] + randomBelow(200), 0, 0, 0);
					bullets[index].timer = randomBelow(attackFrames[stageMaps[tmpMap]][0].length - 1);
					bullets[index].dirs[0] = randomSigned(3);
				}	
				effects3 = new Actor[0];
			} else if (motionMode == 2) {
				bullets = new Actor[6];
				for (index = 0; index < bullets.length; index++) {
					// Nodes use random animations from 0 to 3, drift sideways and get the extra
					// vertical speed 4 + randomBelow(5).
					bullets[index] = createNode(stageMaps[tmpMap], cameraPos[0] + randomBelow(320), cameraPos[1] + randomBelow(200), randomBelow(4), 0, 0);
					bullets[index].timer = randomBelow(attackFrames[stageMaps[tmpMap]][0].length - 1);
					bullets[index].dirs[0] = randomSigned(3);
					bullets[index].dirs[1] = 4 + randomBelow(5);
				}
				effects3 = new Actor[4];
				for (index = 0; index < effects3.length; index++) {
					// The four effect nodes alternate animations 4 and 5 by index parity, and the
					// frame range is read from that same animation.
					effects3[index] = createNode(stageMaps[tmpMap], cameraPos[0] + randomBelow(320), cameraPos[1] + randomBelow(200), 4 + index % 2, 0, 0);
					effects3[index].timer = randomBelow(attackFrames[stageMaps[tmpMap]][4 + index % 2].length - 1);
					effects3[index].dirs[0] = 1 + randomBelow(2);
				}
			} 
		}
	}
	
	/**
	 * Requests a redraw, clears busy, sets action 7 and mode 0, starts a flash and restarts the
	 * script at its first entry; readInput's cancel path sets the same action and mode but neither
	 * flashes nor restarts the script.
	 */
	private void resetInput() {
		inputLocked = true;
		busy = false;
		pushInt(actionCodes2, 7);
		pushByte(modes, 0);
		startFlash(2, 16, 2);
		targetLevel = menuChoice[0];
	}
	
	private void resetPlayerState() {
		// New arrays are zero-filled, so every slot's page and every cursor go back to their first
		// entries.
		animFrames = new byte[5];
		currentSlot = 0;
		choices = new byte[5][4][3];
		menuPhase = 0;
	}

	private void resetLevel() {
		// The old stage is stored first so a later buildMenuItems sees prevStage != stage.
		lastMap = currentMap;
		currentMap = 0;
		subStage = 0;
		// The hero spawns at the spawn cell times 3, and the fixed starting stats are written
		// after createUnit.
		player = (PlayerState)spawnUnit(0, (byte)1, spawnCol * 3, spawnRow * 3, 0, mapWidth, mapHeight, mapWidth, 1);
		player.location[0] = 0;
		player.location[1] = experienceForLevel(player.timeRange[0]);
		
		player.speedLimits[0] = player.speedLimits[1] = 350;
		player.hitBox[0] = 20;
		player.offset[0] = 10;
		player.size[0] = player.size[1] = 100;
		player.timeRange[0] = 1;
		player.cornerOffsets[0] = 1000;
		player.jobClass = 1;
		
		// Every slot is reset before row 0 is filled with the starting item, so only row 0 holds
		// data.
		for (int index = 0; index < partyData.length; index++) {
			resetSlot(index);
		}
		partyData[0][0] = 1;
		partyData[0][1] = 6;
		partyData[0][2] = 4;
		partyData[0][3] = 1;
		partyData[0][4] = 10;
		partyData[0][5] = 1;
		partyData[0][6] = 7;
		partyData[0][7] = 1;
		partyData[0][8] = 16;
		expPoints[0] = 0;
		player.currentAction = 0;
		
		changeLevel(0);
		roleData = new byte[] {0};
		for (int index = 0; index < weaponPower.length; index++) weaponPower[index] = 0;
		// The first ammo count is the price of item type itemTable[0][1] (6) divided by 20; a
		// price of 400 would give 20.
		weaponPower[0] = baseStats[partyData[0][1]][0] / 20;
		
		for (int index = 0; index < encounters.length; index++) {
			if (encounters[index].length > 0) {
				for (int j = 0; j < encounters[index].length; j++) {
					// k starts at 1, so entry 0 of each group is left alone while fields 0 and 6
					// of the others are cleared.
					for (int k = 1; k < encounters[index][j].length; k++) {
						encounters[index][j][k][0] = 0;
						encounters[index][j][k][6] = 0;
					}
				}
			}
		}
		
		for (int index = 0; index < expPoints.length; index++) expPoints[index] = 0;
		for (int index = 0; index < itemCounts.length; index++) itemCounts[index] = 0;
		
		int[] table = new int[500];
		unpackTableBytes(table, 0, tileData);
		packCounterBytes(table, 0, waveTable);
		for (int i = 0; i < spawnFlags.length; i++) for (int j = 0; j < spawnFlags[i].length; j++) spawnFlags[i][j] = 0;
		slotKinds = new byte[] {12};
		// itemFlags is cleared again here, so after this line only the starting skill 12 is
		// flagged.
		for (int index = 0; index < itemCounts.length; index++) itemCounts[index] = 0;
		itemCounts[slotKinds[0]] = 1;
		skillTypes = new byte[] {12, 15, 17, 18};
		stockList = new byte[] {12};
		
		joinBuffers();
		
		for (int index = 0; index < stateValues.length; index++) {
			// Entries 1..9 start at 22500 (150 * 150) and all others at 0.
			if (index >= 1 && index <= 9) stateValues[index] = 150 * 150;
			else stateValues[index] = 0;
		}
		for (int index = 0; index < eventTable.length; index++) {
			// Marks 70..87 and 94..115 start enabled (1) and the rest start at -1.
			if ((index >= 70 && index <= 87) || (index >= 94 && index <= 115)) {
				eventTable[index][0] = 1;
			} else eventTable[index][0] = -1;
		}
		for (int index = 0; index < shopItems.length; index++) {
			if (index == 0 || index == 6 || index == 12) shopItems[index][0] = 1;
			else shopItems[index][0] = 0;
		}
		limits = new int[] {0, 0, 1000};
		thresholds = new int[] {0, 100000};
		for (int i = 0; i < flagRows.length; i++) for (int j = 0; j < flagRows[i].length; j++) {
			// Rows 0 and 1 get both columns 0 and 1 set, row 2 only column 1, and everything else
			// is 0.
			if ((i >= 0 && i <= 2 && j == 1) || (i >= 0 && i <= 1 && j == 0)) flagRows[i][j] = 1;
			else flagRows[i][j] = 0;
		}
		for (int i = 0; i < stateBytes.length; i++) stateBytes[i] = 0;
		for (int index = 0; index < enabledBytes.length; index++) if (index == 0) enabledBytes[index] = 1;
			else enabledBytes[index] = 0;
		
		for (int i = 0; i < mapObjects.length; i++) {
			if (mapObjects[i].length > 0) {
				for (int j = 0; j < mapObjects[i].length; j++) {
					if (mapObjects[i][j].length > 0) {
						// As with itemStats, entry 0 of each group is skipped and only field 3 is
						// cleared.
						for (int k = 1; k < mapObjects[i][j].length; k++) mapObjects[i][j][k][3] = 0;
					}
				}
			}
		}
	}

	private void processSelection() {
		// Keys are only handled on every fourth call; when called each tick, ticks 0, 4, 8 and so
		// on read them.
		if (animStep == 0) {
			byte[] items = null, slotIds = null, dirs = null;
			// mode 0: list scrolls up/down, 1: slots switch left/right, 2: both, 3: any key cycles the entry
			int mode = -1, step = 0;
			
			// step is the visible window length for list scrolling, and it stays 0 where no case
			// sets it.
			switch (modes[0]) {
			case 1:
				if (menuPhase == 0 && vars[73] == 1) {
					if (vars[34] > 0) dirs = scriptA;
					else dirs = scriptB;
					mode = 3;
				}
				break;
			case 2:
				items = tileKinds;
				mode = 0;
				break;
			case 11:
				switch (itemKinds[currentSlot]) {
				case 21:
					slotIds = itemKinds;
					mode = 1;
					break;
				case 22:
					if (animFrames[currentSlot] == 0) {
						items = roleData;
						slotIds = itemKinds;
						mode = 2;
						step = 1;
					}
					break;
				case 23:
					if (animFrames[currentSlot] == 0) {
						items = slotKinds;
						slotIds = itemKinds;
						mode = 2;
						step = 3;
					}
					break;
				case 24:
					items = itemIds;
					slotIds = itemKinds;
					mode = 2;
					step = 3;
					break;
				case 25:
					items = statIcons;
					slotIds = itemKinds;
					mode = 2;
					step = 3;
					break;
				}
				break;
			case 12:
				switch (slotActions[currentSlot]) {
				case 27:
					if (animFrames[currentSlot] == 0 && menuPhase == 0) {
						items = skillTypes;
						mode = 2;
						step = 3;
						slotIds = slotActions;
					}
					break;
				case 28:
					if (animFrames[currentSlot] == 0 && menuPhase == 0) {
						items = skillIds;
						mode = 2;
						step = 3;
						slotIds = slotActions;
					}
					break;
				}
				break;
			case 28:
				if (animFrames[currentSlot] == 0 && menuPhase == 0) {
					items = hitBytes;
					mode = 0;
					step = 3;
				}
				if (animFrames[currentSlot] == 1) {
					items = itemIds;
					mode = 0;
					step = 3;
				}
				break;
			case 32:
				if (animFrames[currentSlot] == 0) {
					items = choiceOffsets;
					mode = 0;
				}
				break;
			}
			if ((mode == 0 || mode == 2) && items.length > 0) {
				if (items != null) {
					if (getStatus(-1) == 1 || getStatus(116) == 1) {
						// Moving back from the top wraps to the last item: with 5 items and step
						// 3, [0]=4, [2]=2 and [1]=2, so the last three rows show with the cursor
						// on the bottom one.
						if (choices[currentSlot][animFrames[currentSlot]][0] > 0) {
							choices[currentSlot][animFrames[currentSlot]][0] --;
							if (choices[currentSlot][animFrames[currentSlot]][1] > 0) choices[currentSlot][animFrames[currentSlot]][1] --;
							else choices[currentSlot][animFrames[currentSlot]][2] --;
						} else {
							choices[currentSlot][animFrames[currentSlot]][0] = (byte)(items.length - 1);
							choices[currentSlot][animFrames[currentSlot]][2] = (byte)(items.length < step ? 0 : items.length - step);
							choices[currentSlot][animFrames[currentSlot]][1] = (byte)(choices[currentSlot][animFrames[currentSlot]][0] - choices[currentSlot][animFrames[currentSlot]][2]);
						}
						renderer.updateScroll();
					}
					
					if (getStatus(-2) == 1 || getStatus(98) == 1) {
						// Moving forward lowers the cursor within the window until row step - 1,
						// then scrolls the window; from the last item everything wraps to 0.
						if (choices[currentSlot][animFrames[currentSlot]][0] < items.length - 1) {
							choices[currentSlot][animFrames[currentSlot]][0] ++;
							if (choices[currentSlot][animFrames[currentSlot]][1] < step - 1) choices[currentSlot][animFrames[currentSlot]][1] ++;
							else choices[currentSlot][animFrames[currentSlot]][2] ++;
						} else {
							choices[currentSlot][animFrames[currentSlot]][0] = 0;
							choices[currentSlot][animFrames[currentSlot]][1] = 0;
							choices[currentSlot][animFrames[currentSlot]][2] = 0;
						}
						renderer.updateScroll();
					}
				}
			}
			if ((mode == 1 || mode == 2) && slotIds.length > 0) {
				if (slotIds != null) {
					if (getStatus(-3) == 1 || getStatus(102) == 1) {
						// Slot changes wrap at both ends of slotIds.
						if (currentSlot > 0) currentSlot --;
						else currentSlot = (byte)(slotIds.length - 1);
						
						// Entering a slot of kind 22 moves the cursor to findStep's result and
						// clamps the window top so it fits inside roleData: with 5 roles, step 1
						// and index 4, the top is 4 and the row is 0.
						if (modes[0] == 11 && itemKinds[currentSlot] == 22) {
							choices[currentSlot][animFrames[currentSlot]][0] = (byte)indexOfByte(player.currentAction, roleData);
							choices[currentSlot][animFrames[currentSlot]][2] = (byte)(roleData.length < step ? 0 : (choices[currentSlot][animFrames[currentSlot]][0] >= roleData.length - step ? roleData.length - step : choices[currentSlot][animFrames[currentSlot]][0]));
							choices[currentSlot][animFrames[currentSlot]][1] = (byte)(choices[currentSlot][animFrames[currentSlot]][0] - choices[currentSlot][animFrames[currentSlot]][2]);
							
							// The role picked on page 0 chooses which portraitTable row is copied
							// into the portraitIds frames of tileImages[24], and the cursor sprite
							// is rebuilt to show it.
							vars[46] = choices[currentSlot][0][0];
							for (int j = 0; j < prizeIds.length; j++) {
								tileImages[24][prizeIds[j]] = tileImages[24][skillTable[partyData[roleData[(int)vars[46]]][1]][j]];
							}
							
							setActorFrame(cursor, 11, 52, vars[13], vars[14], 1, 24, 1, 1, -1, 2, 0);
						}
						renderer.updateScroll();
					}
					
					if (getStatus(-4) == 1 || getStatus(104) == 1) {
						if (currentSlot < slotIds.length - 1) currentSlot ++;
						else currentSlot = 0;
						
						if (modes[0] == 11 && itemKinds[currentSlot] == 22) {
							choices[currentSlot][animFrames[currentSlot]][0] = (byte)indexOfByte(player.currentAction, roleData);
							choices[currentSlot][animFrames[currentSlot]][2] = (byte)(roleData.length < step ? 0 : (choices[currentSlot][animFrames[currentSlot]][0] >= roleData.length - step ? roleData.length - step : choices[currentSlot][animFrames[currentSlot]][0]));
							choices[currentSlot][animFrames[currentSlot]][1] = (byte)(choices[currentSlot][animFrames[currentSlot]][0] - choices[currentSlot][animFrames[currentSlot]][2]);
							
							vars[46] = choices[currentSlot][0][0];
							for (int j = 0; j < prizeIds.length; j++) {
								tileImages[24][prizeIds[j]] = tileImages[24][skillTable[partyData[roleData[(int)vars[46]]][1]][j]];
							}
							
							setActorFrame(cursor, 11, 52, vars[13], vars[14], 1, 24, 1, 1, -1, 2, 0);
						}
						renderer.updateScroll();
					}
				}
			}
			if (mode == 3 && dirs.length > 0) {
				if (dirs != null) {
					// In mode 3 all four directions cycle [0] through dirs, wrapping at both ends.
					if (getStatus(-1) == 1 || getStatus(116) == 1 || getStatus(-3) == 1 || getStatus(102) == 1) {
						if (choices[currentSlot][animFrames[currentSlot]][0] > 0) choices[currentSlot][animFrames[currentSlot]][0] --;
						else choices[currentSlot][animFrames[currentSlot]][0] = (byte)(dirs.length - 1);
					}
					
					if (getStatus(-2) == 1 || getStatus(98) == 1 || getStatus(-4) == 1 || getStatus(104) == 1) {
						if (choices[currentSlot][animFrames[currentSlot]][0] < dirs.length - 1) choices[currentSlot][animFrames[currentSlot]][0] ++;
						else choices[currentSlot][animFrames[currentSlot]][0] = 0;
					}
					// This runs even with no key pressed, so [2] equals [1] whenever the value did
					// not change.
					choices[currentSlot][animFrames[currentSlot]][2] = choices[currentSlot][animFrames[currentSlot]][1];
					choices[currentSlot][animFrames[currentSlot]][1] = dirs[choices[currentSlot][animFrames[currentSlot]][0]];
				}
			}
		}

		// The counter advances on every call, whether or not keys were handled.
		if ((++animStep) >= 4) animStep = 0;
	}
	
	private void advanceFrame() {
		stateValues[10] ++;
		// The counter wraps to 0 when it reaches getMarchFrame(); with 4 it goes 3, then 0.
		stateValues[10] = stateValues[10] >= getMarchFrame() ? 0 : stateValues[10];
		pushInt(actionCodes2, 38);
		stopMusic();
		counters2[2] = 0;
	}
	
	private void readInput() {
		// Because of the else-if chain, only one direction applies per call, and each value is
		// clamped to 0..maxLimits for the current stage.
		if (getStatus(116) == 1 || getStatus(-1) == 1) {
			if (vars[18] < maxLimits[currentMap][0]) vars[18] ++;
		} else if (getStatus(98) == 1 || getStatus(-2) == 1) {
			if (vars[18] > 0) vars[18] --;
		} else if (getStatus(102) == 1 || getStatus(-3) == 1) {
			if (vars[17] > 0) vars[17] --;
		} else if (getStatus(104) == 1 || getStatus(-4) == 1) {
			if (vars[17] < maxLimits[currentMap][1]) vars[17] ++;
		}
		
		// Any of the three cancel codes returns to action 7 and mode 0 and clears every key
		// status.
		if (getStatus(-7) == 1 || getStatus(109) == 1 || getStatus(-11) == 1) {
			pushInt(actionCodes2, 7);
			pushByte(modes, 0);
			busy = false;
			resetStatuses();
		}
	}
	
	public final int getScaledValue(byte b, int level) {
		int value = 0;
		
		// For b from 3 to 7, level is ignored and stateValues[b + 8] is scaled by {200, 200, 100,
		// 100, 1000}[b - 3]; b = 5 gives spawnTimers[5] + stateValues[13] * 100.
		if (b >= 3 && b <= 7) {
			int[] multipliers = {200, 200, 100, 100, 1000};
			value = spawnTimers[b] + stateValues[b + 11 - 3] * multipliers[b - 3];
		} else {
			value = spawnTimers[b] * level;
		}
			
		// itemFlags[1] halves the result by integer division, so 205 becomes 102.
		if (itemCounts[1] == 1) value /= 2;
		
		return value;
	}
	
	public final int getBaseValue(int kind, byte b, int level) {
		int value = 0;
		
		if (kind == 0) {
			// For non-negative timers the shift halves and rounds down before multiplying: a timer
			// of 15 at level 3 gives 7 * 3 = 21.
			value = (spawnTimers[b] >> 1) * level;
		} else if (kind == 1) {
			// Here b is an itemTable row, and the timer for its item type is multiplied before
			// dividing by 12: 30 * 4 / 12 = 10. Any kind other than 0 or 1 returns 0.
			value = spawnTimers[18 + partyData[b][1]] * partyData[b][2] / 12;
		}
		
		return value;
	}
}
