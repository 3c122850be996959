/*
 * Drives per-actor animation and movement for the game canvas and lazily loads role images.
 * handleKey switches an actor to an action and resets its frame counters. advanceActor then ticks
 * through animTable each update and runs game events when it reaches frames whose duration is 0 or
 * -1. Both end with updateFrameDelta, which derives a width delta from frameData. moveSprite and
 * settleSprite step positions in fixed increments while pickMove keeps returning 3000, so pickMove
 * decides where movement stops. Status codes map to dialogueFlags slots, and loadImages fills
 * tileImages per group, sharing arrays between aliased groups.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen2 extends GameConfig {
  /**
   * Target of the synchronous repaint in resume; resume sets its stopRequested flag and pause
   * clears it.
   */
  private GameScreen renderer;
  /**
   * Only counters[0] is read: the category 14 action 8 switch in advanceActor runs only while it
   * is 0.
   */
  private int[] counters = new int[] {0, 0, 0, 0, 0, 0};
	public PlayerState player;

	/**
	 * Reusable actor that receives the effect frame set for category 13 actions 8 to 10.
	 */
	private Actor effectState = new Actor();
	/**
	 * Static, so every instance shares it; settleSprite uses slots 0 and 1 as the range for group
	 * 0.
	 */
	private static int[] cameraBounds = new int[4];
  private Image[][] effectImages = new Image[10][];
  /**
   * Indexed by role group; aliased groups hold the same array reference as their alias.
   */
  private Image[][] tileImages = new Image[60][];
	int[] actionCodes2 = new int[] {40, 33};
	private int defaultAction = 0;
	public byte[] modes = new byte[2];
	private int[] anchor = new int[2];
	/**
	 * Last result of computeDeltas; slot 3 is the distance the player is shifted when
	 * stateFlags[90] toggles.
	 */
	private int[] bounds2 = new int[4];
	/**
	 * One slot per code in the indexOfStatus table, which also has 21 entries.
	 */
	private int[] dialogueFlags = new int[21];
	/**
	 * -1 means no track; resume releases tracks only when this is 0 or more.
	 */
	private int currentMusic = -1;

	/**
	 * Pushes action into the two-entry history and restarts the animation (frame, tick, loop
	 * count, finished) only when the action changed or the actor was marked dirty, so repeating
	 * the same action keeps its place. A non-negative frameId is written into the action's last
	 * entry, which advanceActor reads as the loop limit. The entry is shared by every actor of the
	 * group.
	 */
	private void handleKey(Actor actor, int action, int frameId) {
		actor.frameOffsets[1] = actor.frameOffsets[0];
		actor.frameOffsets[0] = (byte) action;
		if (actor.frameOffsets[1] != actor.frameOffsets[0] || actor.dirty) {
			actor.finished = false;
			actor.timer = 0;
			actor.loopCount = 0;
			actor.frameTick = 0;
			actor.dirty = false;
		}
		int group = actor.frameIndex;
		int length = attackFrames[group][action].length;
		// The last entry of an action's frame list holds its follow-up frame id.
		if (frameId >= 0) attackFrames[group][action][(length - 1)][0] = (short) frameId;
		// Slot 1 of a frame entry is the frameData step index; it is copied so other code sees the
		// current step without walking animTable.
		actor.tileIndices[0] = attackFrames[group][actor.frameOffsets[0]][actor.timer][1];
		updateFrameDelta(actor);
		// For the player group, actions 40 and 42 pick one of three frames from column 12 of
		// statusTable for the actor's nextState, e.g. value 7 gives frame 46 for action 40 and 48
		// for action 42; other values set nothing.
		if (actor.frameIndex == 0) {
			if (actor.frameOffsets[0] == 40) {
				switch (rewardTable[actor.nextState][12]) {
				case 6: setActorFrame(player, 20, 43, 0, 0, player.facing, 0, 1, 1, -1, 1, 1); break;
				case 7: setActorFrame(player, 20, 46, 0, 0, player.facing, 0, 1, 1, -1, 1, 1); break;
				case 8: setActorFrame(player, 20, 49, 0, 0, player.facing, 0, 1, 1, -1, 1, 1); break;
				}
			} else if (actor.frameOffsets[0] == 42) {
				switch (rewardTable[actor.nextState][12]) {
				case 6: setActorFrame(player, 20, 45, 0, 0, player.facing, 0, 1, 1, -1, 1, 1); break;
				case 7: setActorFrame(player, 20, 48, 0, 0, player.facing, 0, 1, 1, -1, 1, 1); break;
				case 8: setActorFrame(player, 20, 51, 0, 0, player.facing, 0, 1, 1, -1, 1, 1); break;
				}
			} else if (actor.frameOffsets[0] == 41) {
				actor.stopped = true;
			}
		}
	}

	/**
	 * Advances one update of the actor's animation, then reacts to the frame it lands on. Duration
	 * 0 frames fire per-group events such as stopping, state changes and spawning. Duration -1
	 * frames fire completion events. Category and group checks follow for every frame, and the
	 * step index and delta are refreshed last.
	 */
	private void advanceActor(Actor actor) {
		if (actor == null) return;
		int group = actor.frameIndex;
		// Each action's list ends with one terminator entry, so the real frames are 0..length-2;
		// with length 4, lastFrame is 2 and entry 3 holds the loop limit.
		int lastFrame = attackFrames[group][actor.frameOffsets[0]].length - 2;

		// frameDelay[1] is a divider: with 2, frameTick advances on every second call; with 0 or
		// 1, on every call.
		if (actor.frameDelay[0] < actor.frameDelay[1]) actor.frameDelay[0]++;
		if (actor.frameDelay[0] >= actor.frameDelay[1]) {
			actor.frameDelay[0] = 0;
			// When frameTick reaches the frame's duration (slot 0), the actor moves to the next
			// frame, except on the last frame, where it stays for the loop check below.
			if (++actor.frameTick >= attackFrames[group][actor.frameOffsets[0]][actor.timer][0]) {
				if (actor.timer < lastFrame) {
					actor.timer++;
					actor.frameTick = 0;
				}
				// At the end of the last frame a limit of 0 loops forever. Otherwise loopCount
				// counts passes: with limit 2 the first pass restarts at frame 0, and the second
				// clamps loopCount to 2, sets finished and stays on the last frame.
				if (actor.timer >= lastFrame && actor.frameTick >= attackFrames[group][actor.frameOffsets[0]][actor.timer][0]) {
					actor.frameTick = 0;
					if (attackFrames[group][actor.frameOffsets[0]][(lastFrame + 1)][0] != 0) {
						if (actor.loopCount < attackFrames[group][actor.frameOffsets[0]][(lastFrame + 1)][0]) actor.loopCount++;
						if (actor.loopCount >= attackFrames[group][actor.frameOffsets[0]][(lastFrame + 1)][0]) {
							actor.loopCount = attackFrames[group][actor.frameOffsets[0]][(lastFrame + 1)][0];
							actor.finished = true;
						} else actor.timer = 0;
					} else actor.timer = 0;
				}
			}
		}
		Actor current = actor;
		GameScreen2 screen = this;
		// A duration of 0 marks an event frame; the tick check above never ends it, so the
		// handlers below decide what happens next.
		if (attackFrames[current.frameIndex][current.frameOffsets[0]][current.timer][0] == 0) {
			if (current.frameIndex == 0) {
				if (current.frameTimes[0] == 13) current.stopped = true;
				else if (current.frameTimes[0] == 22) {
					// Event 22 stops the player only when the first animationData flag of its
					// state is already 0; otherwise it consumes the flag and decrements that
					// state's counter.
					if (screen.player.animationData[screen.player.nextState][0][0] == 0) current.stopped = true;
					else {
						screen.player.animationData[screen.player.nextState][0][0] = 0;
						screen.player.stateData[screen.player.nextState]--;
					}
				}
			} else if (current.frameIndex == 7) {
				if (current.frameOffsets[0] == 2) {
					current.stopped = true;
					current.nextState = 0;
				}
			} else if (current.frameIndex >= 12 && (current.frameIndex <= 19)) {
				// Event 10 starts stateFlags[55] at 25 and raises stateFlags[1] only if the
				// countdown is not already running; the facing and monster repopulation happen on
				// every such frame.
				if (current.frameTimes[0] == 10) {
					if (screen.vars[55] == 0) {
						screen.vars[1] = 1;
						screen.vars[55] = 25;
					}
					screen.setFacing(0, 4);
					screen.populateMonster((GameObject) current, 0);
				} else {
					if (current.typeId == 12) {
						if (current.frameOffsets[0] == 6 || current.frameOffsets[0] == 7) {
							current.stopped = true;
							current.nextState = 1;
							screen.setFacing(0, 7);
						} else {
							if (current.frameOffsets[0] == 10) screen.layoutEntities((Monster) current);
						}
					} else if (current.typeId == 13) {
						if (current.frameOffsets[0] == 15) screen.layoutEntities((Monster) current);
					} else if (current.typeId == 14) {
						if (current.frameOffsets[0] == 3) {
							current.stopped = true;
							current.nextState = 0;
						} else if (current.frameOffsets[0] == 4) {
							current.stopped = true;
							current.nextState = 1;
						} else if (current.frameOffsets[0] == 5) {
							current.stopped = true;
							current.nextState = 2;
						} else if (current.frameOffsets[0] == 6) {
							current.stopped = true;
							current.nextState = 3;
						} else if (current.frameOffsets[0] == 12) screen.layoutEntities((Monster) current);
						else if (current.frameOffsets[0] == 8 && screen.counters[0] == 0) {
							// Toggles stateFlags[90] between 1 and a non-1 value (2 on difficulty
							// 2, else 0). The player's group 0 direction, frame, animation and
							// offset tables are swapped with set 25 or 24, and pos is moved by
							// bounds2[3] in opposite directions, so two toggles return the player
							// to the start.
							if (screen.vars[90] != 1) {
								screen.tileMaps[0] = screen.tileMaps[25];
								screen.idleFrames[0] = screen.idleFrames[25];
								screen.attackFrames[0] = screen.attackFrames[25];
								screen.jumpFrames[0] = screen.jumpFrames[25];
								screen.bounds2 = screen.getBounds(current);
								screen.player.posY += screen.bounds2[3];
								screen.vars[90] = 1;
								screen.player.path[19][1] = 'Q';
							} else {
								screen.tileMaps[0] = screen.tileMaps[24];
								screen.idleFrames[0] = screen.idleFrames[24];
								screen.attackFrames[0] = screen.attackFrames[24];
								screen.jumpFrames[0] = screen.jumpFrames[24];
								screen.bounds2 = screen.getBounds(current);
								screen.player.posY -= screen.bounds2[3];
								if (screen.musicId == 2) screen.vars[90] = 2;
								else screen.vars[90] = 0;
								screen.player.path[19][1] = 'P';
							}
							// A set flags[5] is turned back into flags[4] so the player does not
							// keep the state it had before the switch.
							if (screen.player.flags[5]) {
								screen.player.flags[5] = false;
								screen.player.flags[4] = true;
							}
							if (screen.player.animationData[screen.player.nextState][0][0] == 1) {
								if (screen.rewardTable[screen.player.nextState][4] == 2 || screen.rewardTable[screen.player.nextState][4] == 0) {
									screen.player.stateData[screen.player.nextState]--;
									screen.player.animationData[screen.player.nextState][0][0] = 0;
									screen.setStatus(118, 0);
									screen.setStatus(110, 0);
								}
							}
							// dirty forces handleKey to restart the animation even if the scripted
							// action matches the current one.
							setScriptPosition(screen.player, 9, 0);
							screen.player.dirty = true;
							screen.player.setTile(screen.tileMap, screen.vars[90], 1, 0);
							if (screen.vars[58] == 0) screen.startFlash(3, 5, 0);
						}

					} else if (current.typeId == 15) {
						if (current.frameOffsets[0] == 4) {
							current.stopped = true;
							current.nextState = 0;
						} else {
							if (current.frameOffsets[0] == 8) screen.layoutEntities((Monster) current);
						}
					}
				}
			} else if (current.frameIndex == 37) screen.vars[1] = 1;
    else if (current.frameIndex == 29) {
      if (current.frameOffsets[0] == 1) {
        screen.handleKey(current, 0, 0);
        screen.vars[35] = 0;
      }
    }
		} else if (screen.attackFrames[current.frameIndex][current.frameOffsets[0]][current.timer][0] == -1) {
			// A duration of -1 marks a completion frame; group 37 is moved to action 3 and records
			// a hit for its id before the quest branch.
			if (current.frameIndex == 37) {
				screen.handleKey(current, 3, 0);
				screen.flagRows[current.type][0] = 1;
				if (current.type == 2) screen.setFlags(true, screen.player.posX, 0, 2, 0);
				else {
					screen.busy = false;
					if (screen.questState == 0) screen.resetInput();
					else {
						if (current.type == 1) screen.markEventTriggered(128);
						else if (screen.menuChoice[0] == 6 || screen.menuChoice[0] == 14 || screen.menuChoice[0] == 19) {
							// Selected items 6, 14 and 19 set stats[1] to 1000, 10000 and 30000,
							// then all three trigger event 160.
							if (screen.menuChoice[0] == 6) screen.player.cornerOffsets[1] = 1000;
							else if (screen.menuChoice[0] == 14) screen.player.cornerOffsets[1] = 10000;
							else if (screen.menuChoice[0] == 19) screen.player.cornerOffsets[1] = 30000;
							screen.markEventTriggered(160);
						} else screen.markEventTriggered(129);
					}
				}
			} else if (current.frameIndex >= 12 && current.frameIndex <= 19) {
				// Event 10 either clears the group's hit count once stateFlags[54] is 1 or counts
				// up, capped at 5.
				if (current.frameTimes[0] == 10) {
					if (screen.vars[54] == 1) {
						screen.waveTable[current.frameIndex][1][0] = 0;
						screen.vars[54] = 0;
					} else {
						screen.waveTable[current.frameIndex][1][0]++;
						if (screen.waveTable[current.frameIndex][1][0] > 5) screen.waveTable[current.frameIndex][1][0] = 5;
					}
				}
			}
		}

		// These checks run on every frame, not only on event frames, so the state change happens
		// as soon as the action is current.
		if (current.typeId == 12) {
			if (current.frameOffsets[0] == 5) {
				current.stopped = true;
				current.nextState = 0;
			}
		} else if (current.typeId == 13) {
			if (current.frameOffsets[0] == 8) {
				// Actions 8, 9 and 10 run the same steps: place the effect actor at a jittered
				// point from the actor's deltas and pass stateFlags[89] through clampValue with 1,
				// 22 and 28 before using it as the effect id.
				screen.bounds2 = screen.getBounds(current);
				screen.anchor = randomizePosition(screen.bounds2);
				screen.vars[89] = clampStep(screen.vars[89], 1, 22, 28);
				screen.setActorFrame(screen.effectState, screen.vars[89], 77, screen.anchor[0], screen.anchor[1], 1, 26, 1, 1, -1, 0, 1);
			}
			else if (current.frameOffsets[0] == 9) {
				screen.bounds2 = screen.getBounds(current);
				screen.anchor = randomizePosition(screen.bounds2);
				screen.vars[89] = clampStep(screen.vars[89], 1, 22, 28);
				screen.setActorFrame(screen.effectState, screen.vars[89], 77, screen.anchor[0], screen.anchor[1], 1, 26, 1, 1, -1, 0, 1);
			}
			else if (current.frameOffsets[0] == 10) {
				screen.bounds2 = screen.getBounds(current);
				screen.anchor = randomizePosition(screen.bounds2);
				screen.vars[89] = clampStep(screen.vars[89], 1, 22, 28);
				screen.setActorFrame(screen.effectState, screen.vars[89], 77, screen.anchor[0], screen.anchor[1], 1, 26, 1, 1, -1, 0, 1);
			}
		} else if (current.typeId == 15) {
			if (current.frameOffsets[0] == 6) {
				current.stopped = true;
				current.nextState = 1;
			}
		}

		// Matches groups 2 to 9 only. Event 9 finishes once the frame index reaches limit, and a
		// negative limit disables it; event 16 finishes at once.
		if (actor.frameIndex >= 1 && actor.frameIndex <= 11 && actor.frameIndex != 1 && actor.frameIndex != 10 && actor.frameIndex != 11) {
			if ((actor.frameTimes[0] == 9 && actor.lastFrame >= 0 && actor.timer >= actor.lastFrame) || actor.frameTimes[0] == 16) {
				actor.finished = true;
				actor.dirty = true;
				setScriptPosition((GameObject) actor, 10, 0);
				actor.delay = 0;
				populateMonster((GameObject) actor, 0);
			}
		}
		// Refreshed last because the event handlers above may have changed the action or frame.
		actor.tileIndices[0] = attackFrames[group][actor.frameOffsets[0]][actor.timer][1];
		updateFrameDelta(actor);
	}

	/**
	 * Derives the current frame's width as frameData slot 3 minus slot 1. The last non-zero value
	 * is kept in slot 1: previous 0 and new 12 gives [12, 12]; previous 12 and new 8 gives [8,
	 * 12].
	 */
	private void updateFrameDelta(Actor actor) {
		int group = actor.frameIndex;
		byte actionId = actor.frameOffsets[0];
		short step = attackFrames[group][actionId][actor.timer][1];

		int previousDelta = actor.stepDelta[0];
		actor.stepDelta[0] = idleFrames[group][step][3] - idleFrames[group][step][1];
		if (previousDelta != 0) actor.stepDelta[1] = previousDelta;
		else actor.stepDelta[1] = actor.stepDelta[0];
	}

	/**
	 * Moves the actor by the next offset in its tileMap row, probing 2 units at a time, and
	 * returns pickMove's last result (3000 if nothing was hit). The player then lands, keeps
	 * moving or returns, depending on the result, the flags and stateFlags[90].
	 */
	private int moveSprite(GameObject obj) {
		int action = 0;
		obj.startY = obj.posY;
		
		GameObject objAlias = obj;
		GameScreen2 screen = this;

		// prevPos becomes the target: current pos plus this step's offset.
		objAlias.currentTile = screen.tileMap[objAlias.tileRow][objAlias.tileCol][objAlias.tileStep];
		objAlias.startY += objAlias.currentTile;
		if (objAlias.frameIndex == 0) {
			if (objAlias.flags[9] && objAlias.tileStep == screen.tileMap[screen.vars[90]][objAlias.tileCol].length - 1)
				objAlias.flags[9] = false;
		}
		// tileStep stops at the row's last entry, so that offset repeats on later calls.
		if (objAlias.tileStep < screen.tileMap[objAlias.tileRow][objAlias.tileCol].length - 1) objAlias.tileStep++;
		
		GameObject probe = obj;
		GameScreen2 screen1 = this;
		// 3000 is the value pickMove returns when nothing blocks; any other value ends the probe
		// loops.
		int hit1 = 3000;

		// Step towards the target position until something blocks the move.
		if (screen1.vars[90] != 1) {
			if (probe.currentTile <= 0) {
				// A zero or negative offset probes up to 20 units past the target, e.g. pos 100
				// and offset -8 probe down to 72 unless hit earlier. The stateFlags[90] == 1
				// branch instead probes 10 units past upward.
				while (hit1 == 3000 && probe.posY > probe.startY - 20) {
					probe.posY -= 2;
					hit1 = screen1.pickMove(probe, 2, true);
					// Keeps only bits 2 and 3 of moveFlags, clearing bits 0 and 1 after each
					// probe.
					probe.moveFlags &= 12;
				}
			} else if (probe.currentTile > 0) {
				while (hit1 == 3000 && probe.posY < probe.startY) {
					probe.posY += 2;
					hit1 = screen1.pickMove(probe, 1, true);
					probe.moveFlags &= 12;
				}
			}
		} else if (screen1.vars[90] == 1) {
			if (probe.currentTile >= 0) {
				while (hit1 == 3000 && probe.posY < probe.startY + 10) {
					probe.posY += 2;
					hit1 = screen1.pickMove(probe, 1, true);
					probe.moveFlags &= 12;
				}
			} else if (probe.currentTile < 0) {
				while (hit1 == 3000 && probe.posY > probe.startY) {
					probe.posY -= 2;
					hit1 = screen1.pickMove(probe, 2, true);
					probe.moveFlags &= 12;
				}
			}
		}

		action = hit1;
		if (obj.frameIndex == 0) {
			// Results from 1000 up to 2999 count as a contact for the player; anything else
			// restores pos to the target.
			if (action >= 1000 && action < 3000) {
				// By operator precedence the stateFlags[90] == 1 half does not require flags[4].
				if (obj.flags[4] && vars[90] != 1 && obj.currentTile <= 0
						|| vars[90] == 1 && obj.currentTile >= 0) {
					obj.flags[4] = false;
					obj.flags[6] = false;
					obj.flags[14] = false;
					obj.flags[5] = true;
					obj.moveFlags &= 12;
					// The landing threshold is the first tileMap offset of the mode times 10/7 in
					// integer math, e.g. 14 gives 20.
					if ((vars[90] != 1 && -player.currentTile >= tileMap[vars[90]][0][0] * 10 / 7
							|| vars[90] == 1
									&& -player.currentTile <= tileMap[vars[90]][0][0] * 10 / 7)
							|| obj.frameTimes[0] == 4) {
						player.flags[15] = true;
						obj.moveFlags &= 3;
						player.dirty = true;
						setScriptPosition(player, 10, 0);
					} else if (obj.frameTimes[0] == 16) {
						player.dirty = true;
						setScriptPosition(player, 3, 0);
					} else if (obj.frameTimes[0] == 9) {
						player.dirty = true;
						if ((obj.moveFlags & 12) == 0) setScriptPosition(player, 3, 0);
						else setScriptPosition(player, 2, 0);
					}
					player.setTile(tileMap, vars[90], 2, 0);
				} else if (obj.flags[4]) {
					player.dirty = true;
					setScriptPosition(player, 9, 0);
					player.setTile(tileMap, vars[90], 1, 0);
				} else player.setTile(tileMap, vars[90], 2, 0);
				if (obj.flags[9]) obj.flags[9] = false;
				obj.startY = obj.posY;
			} else {
				// Without contact the move completes at the target; a set flags[5] switches back
				// to flags[4] and may consume the state flag as in advanceActor.
				obj.posY = obj.startY;
				if (obj.flags[5]) {
					player.dirty = true;
					setScriptPosition(player, 9, 0);
					player.setTile(tileMap, vars[90], 1, 0);
					player.moveFlags |= 2;
					obj.flags[5] = false;
					obj.flags[4] = true;
					if (rewardTable[player.nextState][4] == 2 && player.animationData[player.nextState][0][0] > 0) {
						player.stateData[player.nextState]--;
						player.animationData[player.nextState][0][0] = 0;
						setStatus(118, 0);
						setStatus(110, 0);
					}
				}
			}
		} else if (obj.frameIndex == 28 && (action >= 1000 && action < 3000)) {
			if (obj.flags[4] && (vars[90] != 1 && obj.currentTile < 0
					|| vars[90] == 1 && obj.currentTile > 0)) {
				obj.flags[4] = false;
				obj.flags[6] = false;
				obj.flags[14] = false;
				obj.flags[5] = true;
				obj.moveFlags &= 12;
				if (obj.frameIndex == 28) obj.phase = 0;
			}
			if ((obj.moveFlags & 3) == 0 && !obj.flags[4]) {
				obj.flags[5] = true;
				obj.flags[4] = false;
				obj.currentTile = 0;
				obj.knockback[0] = 0;
				if (obj.frameIndex == 28 && obj.phase == 1) {
					obj.phase = 0;
				}
			}
		}
		return action;
	}

	/**
	 * Walks screenPos toward targetPos in steps of 10, never overshooting (100 to 125 goes 110,
	 * 120, 125). It calls pickMove with the direction bits after each step, stops at the first
	 * non-3000 result and returns it.
	 */
	private int settleSprite(GameObject obj) {
		int hit = 3000;
		// Non-player groups are kept 6 units inside the level; the player is kept inside
		// cameraBounds[0]..cameraBounds[1], less 6 on each side.
		if (obj.frameIndex > 0) clampTarget(obj, 6, mapWidth - 6);
		else clampTarget(obj, cameraBounds[0] + 6, cameraBounds[1] - 6);

		GameObject objAlias = obj;
		GameScreen2 screen = this;
		while (hit == 3000 && objAlias.posX != objAlias.startX) {
			if (objAlias.posX < objAlias.startX) {
				objAlias.posX += 10;
				if (objAlias.posX > objAlias.startX)
					objAlias.posX = objAlias.startX;
			} else {
				if (objAlias.posX > objAlias.startX) {
					objAlias.posX -= 10;
					if (objAlias.posX < objAlias.startX)
						objAlias.posX = objAlias.startX;
				}
			}
			hit = screen.pickMove(objAlias, objAlias.moveFlags & 12, true);
		}
		// The target is pulled back to where movement stopped, so a blocked move is not retried
		// next call.
		objAlias.startX = objAlias.posX;
		obj.startX = obj.posX;
		return hit;
	}

	/**
	 * Only slots 1 and 2 take arguments: each is pushed 16 further unless within 32 of the level
	 * edge, e.g. levelWidth 240 and minY 100 give 116, while 220 stays 220.
	 */
	private void setCameraBounds(int leftBound, int minY, int maxY, int rightBound) {
		cameraBounds[0] = 0;
		cameraBounds[1] = (minY < mapWidth - 32) ? minY + 16 : minY;
		cameraBounds[2] = (maxY < mapHeight - 32) ? maxY + 16 : maxY;
		cameraBounds[3] = 0;
	}

	/**
	 * Starts the target at screenPos and applies knockback by direction bits: 4 subtracts, 8 adds,
	 * and 0 or 12 leave it. The result is clamped to min, then max, so max wins if the range is
	 * inverted.
	 */
	private static void clampTarget(GameObject obj, int min, int max) {
		obj.startX = obj.posX;

		if ((obj.moveFlags & 0xC) == 4) {
			obj.startX -= obj.knockback[0];
		} else if ((obj.moveFlags & 0xC) == 8) {
			obj.startX += obj.knockback[0];
		}

		if (obj.startX <= min) {
			obj.startX = min;
		}

		if (obj.startX >= max) {
			obj.startX = max;
		}
	}

	/**
	 * Clears all statuses and music, then sets stopRequested.
	 */
	public final void resume() {
		resetStatuses();
		if (currentMusic >= 0) releaseMusicTracks();

		switch (actionCodes2[0]) {
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 42:
		break;
		default:
			// Codes 32 to 42, code 29 and modes 31 and 34 keep their action. Any other code is
			// saved in defaultAction and replaced by 29, and serviceRepaints makes the repaint
			// finish before stopRequested is set.
			if ((actionCodes2[0] != 29) && (modes[0] != 31) && modes[0] != 34) {
				defaultAction = actionCodes2[0];
				actionCodes2[0] = 29;
				renderer.repaint();
				renderer.serviceRepaints();
			}
			break;
		}
		renderer.paused = true;
	}

	/**
	 * Clears stopRequested and asks the VM to collect garbage; System.gc is only a hint.
	 */
	public final void pause() {
		renderer.paused = false;
		System.gc();
	}

	// Maps a status code to its slot in dialogueFlags, or a negative value if unknown.
	private static int indexOfStatus(int code) { return indexOfInt(code, new int[] {-1982, 'm', 'r', 't', 'y', 'f',
				'g', 'h', 'v', 'b', 'n', -1, -2, -3, -4, -6, -7, -5, 'j', 'u', -11}); }
	/**
	 * Codes not in the table are ignored.
	 */
	public final void setStatus(int code, int state) {
		int index = indexOfStatus(code);
		if (index >= 0) dialogueFlags[index] = state;
	}
	/**
	 * Replacing the array zeroes every slot without changing its length.
	 */
	private void resetStatuses() {
		dialogueFlags = new int[dialogueFlags.length];
	}
	/**
	 * Assumes code is in the table; there is no negative-index guard here.
	 */
	private int getStatus(int code) {
		int index = indexOfStatus(code);
		return dialogueFlags[index];
	}
	/**
	 * Loads a group's images once and caches them in tileImages. Groups 44 to 48 are composed from
	 * other groups and effect images, recursively loading any that are still empty. The try block
	 * swallows every exception, leaving partly filled arrays.
	 */
	private void loadImages(int group) {
		try {
			// Image count per group, indexed by group number.
			int[] Iamt = {30, 1, 1, 1, 1, 1, 1, 2, 1, 1, 2, 2, 1, 1, 2, 1, 1, 1, 1, 2, 1, 1, 1, 1, 30, 30, 17, 11, 1, 1, 1, 1, 1, 2, 1, 1, 2, 1, 1, 1, 1, 1, 2, 1, 26, 17, 7, 7, 7, 34, 1, 1, 1, 1, 1, 1, 1};
			int aN = aliasOf[group];
			if (tileImages[group]==null) tileImages[group] = new Image[Iamt[group]];

			int ind;
			if (group < 44 || group > 48) {
				if (tileImages[group][0]==null&&Iamt[group]>0) {
					// An aliased group loads its alias first, then shares the alias's array.
					if (group != aN) {
						if (tileImages[aN]==null || tileImages[aN][0]==null) {
							loadRoleAnimation(aN);
							loadImages(aN);
						}
						tileImages[group] = tileImages[aN];
					} else {
						// These groups load only slot 0, from a PNG.
						if ((group==40) || (group==43) || (group==50) || (group==51) || (group==52) || (group==53) || (group==54) || (group==55) || (group==56))  {
							tileImages[group][0] = loadImage("/data/role/role_"+group+"_0.png");
						} else {
							for (int k=0; k<tileImages[group].length; k++) {
								// Alias 14 takes slot 1 from group 26's frame 12 file.
								if ((aN == 14) && (k == 1)) {
									tileImages[group][k] = buildPngImage("/data/role/role_26_12.mid");
								} else {

									tileImages[group][k] = buildPngImage("/data/role/role_"+aN+"_"+k+".mid");
								}
							}
						// Group 27's slot 3 is replaced after the loop with a PNG.
						if (group == 27) {
							tileImages[group][3] = loadImage("/data/role/role_27_3.png");
						}
						}
					}
				}
			} else {
				if (tileImages[group][0]==null && Iamt[group]>0) {
					int i1, i2;
					// Pairs of (role group, frame); a negative group takes frame 0 of an effect image set.
					int[][] tval = { {0, 0, 0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 0, 7, 0, 8, 0, 9, 0, 10, 0, 23, 0, 13, 0, 29,
							    2, 0, 5, 0, 9, 0, 15, 0, 26, 2, 26, 3, 26, 4, 26, 5, 26, 6, 26, 12, 41, 0, -1, 0},
							   {0, 1, 0, 2, 0, 3, 0, 5, 0, 6, 0, 8, 0, 9, 0, 10, 0, 23, 0, 29, 15, 0, 26, 2, 26, 3, 26, 4, 26, 5, 26, 6,
							    -1, 0},
							   {0, 0, 0, 1, 0, 2, 0, 9, 41, 0, -1, 4, -1, 1},
							   {0, 0, 0, 9, 15, 0, 41, 0, 42, 0, -1, 0, -1, 5},
							   {0, 0, 0, 1, 0, 2, 0, 9, 42, 0, 42, 1, -1, 1} };
					for (int i = 0; i < tileImages[group].length; i++) {
						// Entries are (group, frame) pairs, so image i reads positions 2i and
						// 2i+1.
						ind = i<<1;
						i1 = tval[group-44][ind];
						i2 = tval[group-44][ind+1];
						if (i1>=0) {
							if (tileImages[i1] == null || ((tileImages[i1] != null) && (tileImages[i1][i2] == null))) {
								loadImages(i1);
							}
							tileImages[group][i] = tileImages[i1][i2];
						} else {
							// A negative group means an effect set, loaded through loadSceneImage
							// when empty.
							if (effectImages[i2] == null || ((effectImages[i2] != null) && (effectImages[i2][0] == null))) {
								loadSceneImage(i2);
							}
							tileImages[group][i] = effectImages[i2][0];
						}
					}
				}
			}
		} catch (Exception ex) {}
	}
}
