/**
 * Drives per-tick behavior for monsters and the hero's horizontal input on the game screen.
 * updateMonster runs a state machine keyed on frameTimes[0]. Types 1 to 11 take a small branch,
 * while types 12 to 19 take a richer one that also writes progress, events, music and the record
 * timer. It then steps straight-line movement, runs the shared movement, animation and effect
 * updates, handles owned sub-objects and their pickup by the hero, and recurses into active
 * minions. updateHeroInput reads hero.moveFlags bits 4 and 8 and hero.action[0] to pick script
 * positions and facing. Both methods share gameState, progress and the hero through this screen's
 * fields, and objects are initialized lazily on first update through initFlag.
 */
public final class GameScreen2 extends GameConfig {
    /**
     * Counts updateMonster calls made while a triggered unit of type 16 to 19 has flags[1] clear;
     * when such a unit reaches state 4 it is compared with, and may be stored into, bestTimes.
     */
    public int tickCount = 0;
    /**
     * When true, owned sub-objects are still initialized and checked for pickup but are neither
     * moved, settled nor clamped.
     */
    private boolean busy = false;
    public PlayerState player;
    /**
     * Scratch array overwritten by getBounds; callers read [0] and [1] as an origin and halve [2]
     * or [3] to find a center line.
     */
    private int[] bounds2 = new int[4];

    /**
     * Advances one monster by one tick: lazy init, the type-specific state machine, straight-line
     * movement toward a target point, the shared updates, its sub-objects and item pickup, then
     * each active minion through this same method.
     */
    private void updateMonster(Monster monster) {
        // initObject runs on the first update only, as long as it sets initFlag nonzero;
        // everything below reads state it prepares.
        if (monster.initFlag == 0) {
            initObject(monster);
        }

        // Types 1 to 11 use a small loop: state 0 looks for the hero, state 1 picks a weighted
        // script, state 2 plays it, and states 3 to 11 hand off to resetUnit. An inactive unit may
        // instead count toward a respawn.
        if (monster.frameIndex >= 1 && monster.frameIndex <= 11) {
            Monster unit = monster;
            GameScreen2 screen = this;
            int index = 0;
            if (unit != null) {
                int type = unit.frameIndex;
                if (unit.active) {
                    // frameTimes[0] holds the current state set by setState; frameTimes[1] is
                    // tested separately below to choose how state 2 ends.
                    switch (unit.history[0]) {
                        case 0:
                            // flags[11] is set before every target check in this branch, both here
                            // and when a script ends with frameTimes[1] at 3 or 6.
                            unit.flags[11] = true;
                            // A positive result from detectTarget against the hero using the
                            // cooldowns area moves the unit to state 1 to choose an action;
                            // otherwise it plays script 7 in state 2.
                            if (detectTarget(screen.player, unit, unit.cooldowns, 2) > 0) {
                                pushInt(unit.history, 1);
                                break;
                            } else {
                                setScriptPosition(unit, 7, 0);
                                pushInt(unit.history, 2);
                            }
                            break;
                        case 1:
                            pushInt(unit.history, 2);
                            // actionWeights is indexed by the unit type, so each type 1 to 11
                            // needs its own weight row; the picked index becomes the script
                            // position.
                            setScriptPosition(unit, selectWeightedIndex(screen.dropRates[type]), 0);
                            if (unit.frameTimes[0] == -1) {}
                            break;
                        case 2:
                            // For types 2 and 4 to 9 playing script 7, the hero check repeats
                            // every tick, so spotting the hero interrupts the script and jumps to
                            // state 1; with no hero the script runs until scriptIndex reaches -1
                            // and the unit returns to state 0. Types 1, 3, 10 and 11 skip this and
                            // go to the frameTimes[1] checks.
                            if (unit.frameTimes[0] == 7 && (unit.frameIndex == 2 || unit.frameIndex == 4 || unit.frameIndex == 5 || unit.frameIndex == 6 || unit.frameIndex == 7 || unit.frameIndex == 8 || unit.frameIndex == 9)) {
                                if (detectTarget(screen.player, unit, unit.cooldowns, 2) > 0) {
                                    pushInt(unit.history, 1);
                                } else {
                                    screen.runScript(unit, screen.player);
                                    if (unit.scriptPos == -1) {
                                        pushInt(unit.history, 0);
                                    }
                                }
                                break;
                            } else {
                                // When frameTimes[1] is 4 or 11 the script is a final one: once
                                // scriptIndex is -1 or action[0] is -1, the unit is switched off.
                                if (unit.history[1] == 4 || unit.history[1] == 11) {
                                    screen.runScript(unit, screen.player);
                                    if (unit.scriptPos == -1 || unit.frameTimes[0] == -1) {
                                        unit.active = false;
                                        // Types 10 and 11 also set gameState[4] to 0, redraw the
                                        // selector and mark the current world and room in
                                        // stageFlags; other types only become inactive.
                                        if (unit.frameIndex != 10 && unit.frameIndex != 11) {
                                            break;
                                        } else {
                                            screen.vars[4] = 0;
                                            screen.drawSelector(screen.vars[4]);
                                            screen.spawnFlags[screen.currentMap][screen.subStage] = 1;
                                            break;
                                        }
                                    }
                                    break;
                                } else if (unit.history[1] == 3 || unit.history[1] == 6) {
                                    screen.runScript(unit, screen.player);
                                    if (unit.scriptPos == -1 || unit.finished) {
                                        unit.flags[11] = true;
                                        if (detectTarget(screen.player, unit, unit.cooldowns, 2) > 0) {
                                            pushInt(unit.history, 1);
                                        } else {
                                            setScriptPosition(unit, 7, 0);
                                            pushInt(unit.history, 2);
                                        }
                                        break;
                                    } else {
                                        break;
                                    }
                                } else {
                                    // Any other frameTimes[1] just returns to state 0 when the
                                    // script ends, and the hero check happens on the next call.
                                    screen.runScript(unit, screen.player);
                                    if (unit.scriptPos == -1 || unit.finished) {
                                        pushInt(unit.history, 0);
                                    }
                                    break;
                                }
                            }
                        // States 3, 4 and 6 to 11 each call resetUnit with the state number plus
                        // 5, for example state 3 gives 8 and state 11 gives 16, always with 2 as
                        // the last argument.
                        case 3:
                            screen.resetUnit(unit, 8, 2);
                            break;
                        case 4:
                            screen.resetUnit(unit, 9, 2);
                            break;
                        case 5:
                            // State 5 waits until the hero enters alertArea; triggered makes this
                            // a one-time wake-up into state 0.
                            if (!unit.triggered && detectTarget(screen.player, unit, unit.stateValues, 2) > 0) {
                                unit.triggered = true;
                                pushInt(unit.history, 0);
                                break;
                            }

                            break;
                        case 6:
                            screen.resetUnit(unit, 11, 2);
                            break;
                        case 7:
                            screen.resetUnit(unit, 12, 2);
                            break;
                        case 8:
                            screen.resetUnit(unit, 13, 2);
                            break;
                        case 9:
                            screen.resetUnit(unit, 14, 2);
                            break;
                        case 10:
                            screen.resetUnit(unit, 15, 2);
                            break;
                        case 11:
                            screen.resetUnit(unit, 16, 2);
                            break;
                        default:
                            break;
                    }
                } else if (screen.vars[53] < 30 && unit.flags[1] && screen.vars[4] == 1 && unit.frameIndex >= 1 && unit.frameIndex <= 9) {
                    ++unit.counters[6];
                    if (unit.counters[6] >= 80) {
                        screen.vars[53]++;
                        // spawnAt places the new unit at the tile position converted to pixels,
                        // for example tile (3, 5) with 16 by 16 tiles gives (48, 80).
                        screen.placeActor(unit, unit.frameIndex, unit.tileX * screen.tileWidth, unit.tileY * screen.tileHeight);
                        screen.handleKey((Actor) unit, 0, 0);
                        unit.counters[6] = 0;
                        unit.flags[1] = false;
                        // speedLimits[0] is restored to the limit in speedLimits[1], the same pair
                        // the type 12 to 19 branch uses to compute its stage.
                        unit.speedLimits[0] = unit.speedLimits[1];
                        pushInt(unit.history, 1);
                        unit.triggered = true;
                        setScriptPosition(unit, 7, 0);
                        // getBounds is refreshed right before use because the effect is placed
                        // half the bounds height ([3]) below unit.y.
                        screen.bounds2 = screen.getBounds((Actor) unit);
                        screen.setActorFrame(unit, 0, 65, unit.posX, unit.posY + screen.bounds2[3] / 2, 1, 26, 1, 1, -1, 0, 1);
                        unit.active = false;
                    }
                }
            }
        } else if (monster.frameIndex >= 12 && monster.frameIndex <= 19) {
            Monster unit = monster;
            GameScreen2 screen = this;
            if (unit != null) {
                int type = unit.frameIndex;
                int index = 0;
                if (unit.active) {
                    switch (unit.history[0]) {
                        case 0:
                            // State 0 goes straight to state 1 without any hero check;
                            // gameState[72] is cleared here and again at every new choice.
                            unit.flags[11] = true;
                            pushInt(unit.history, 1);
                            screen.vars[72] = 0;
                            break;
                        case 1: {
                            // Weighted script choices, one row per damage stage
                            byte[][][] weights = new byte[][][]{{{100}, {50, 50}, {33, 33, 34}, {25, 25, 25, 25}, {20, 20, 20, 20, 20}}, {{16, 16, 17, 17, 17, 17}, {0, 16, 16, 17, 17, 17, 17}, {0, 0, 16, 16, 17, 17, 17, 17}, {0, 0, 0, 16, 16, 17, 17, 17, 17}, {0, 0, 0, 0, 16, 16, 17, 17, 17, 17}}};
                            // Types 16 to 19 use the second group of weight rows. Each row there
                            // adds one more leading zero per stage, so stage k can never pick the
                            // first k script positions.
                            int group = 0;
                            if (unit.frameIndex == 17 || unit.frameIndex == 18 || unit.frameIndex == 19 || unit.frameIndex == 16) {
                                group = 1;
                            }

                            int stage;
                            int scriptPos;
                            // Stage is the lost share of speedLimits[1] in steps of 20 percent:
                            // with a limit of 200 and a current 110, (200 - 110) * 100 / 200 = 45
                            // and 45 / 20 = 2. When this passes the stored gameState[24] and is
                            // below 5, the stored stage rises and the last script of its row is
                            // forced (index 2 in group 0, 7 in group 1); otherwise a weighted pick
                            // from the stored stage is made. The stored stage never drops here.
                            if ((stage = (unit.speedLimits[1] - unit.speedLimits[0]) * 100 / unit.speedLimits[1] / 20) > screen.vars[24] && stage < 5) {
                                screen.vars[24] = (short) stage;
                                scriptPos = weights[group][screen.vars[24]].length - 1;
                            } else {
                                scriptPos = selectWeightedIndex(weights[group][screen.vars[24]]);
                            }
                            screen.vars[72] = 0;
                            setScriptPosition(unit, scriptPos, 0);
                            pushInt(unit.history, 2);
                            if (unit.frameTimes[0] == -1) {}
                            break;
                        }
                        case 2:
                            // When frameTimes[1] is 4 the script runs in this check and again in
                            // the else below, so it advances twice in one call; reaching
                            // scriptIndex -1 here switches the unit off.
                            if (unit.history[1] == 4) {
                                screen.runScript(unit, screen.player);
                                if (unit.scriptPos == -1) {
                                    unit.active = false;
                                }
                            }

                            // Ending a script when frameTimes[1] is 6 returns to state 0, ends the
                            // specialPhase set by state 6 and marks event 162; any other script
                            // end returns to state 1 for a new pick.
                            if (unit.history[1] == 6) {
                                screen.runScript(unit, screen.player);
                                if (unit.scriptPos == -1) {
                                    pushInt(unit.history, 0);
                                    screen.specialPhase = false;
                                    screen.markEventTriggered(162);
                                }
                            } else {
                                screen.runScript(unit, screen.player);
                                if (unit.scriptPos == -1) {
                                    pushInt(unit.history, 1);
                                }
                            }
                            break;
                        case 4:
                            // State 4 winds the unit down: movement stops and it is marked
                            // finished. Script 11 or 10 is then chosen by progress flag [1][5] of
                            // the current world and the area in gameState[22].
                            unit.moveFlags = 0;
                            unit.targetId = -1;
                            unit.finished = true;
                            if (screen.encounters[screen.currentMap][screen.vars[22]][1][5] == 0) {
                                // Facing follows progress flag [1][8]: 1 when it is 1, otherwise
                                // 2; populateMonster is called only on the script 11 path.
                                if (screen.encounters[screen.currentMap][screen.vars[22]][1][8] == 1) {
                                    unit.facing = 1;
                                } else {
                                    unit.facing = 2;
                                }
                                setScriptPosition(unit, 11, 0);
                                screen.populateMonster(unit, 1);
                            } else {
                                setScriptPosition(unit, 10, 0);
                            }

                            unit.dirty = true;
                            unit.timer = 0;
                            // When gameState[90] is 1, layer slot 24 is copied over slot 0 field
                            // by field and the hero is lifted by scaled(50). gameState[90] then
                            // leaves 1 (to 2 in gameMode 2, else 0), so this runs once.
                            if (screen.vars[90] == 1) {
                                screen.tileRows[0] = screen.tileRows[24];
                                screen.tileMaps[0] = screen.tileMaps[24];
                                screen.idleFrames[0] = screen.idleFrames[24];
                                screen.attackFrames[0] = screen.attackFrames[24];
                                screen.jumpFrames[0] = screen.jumpFrames[24];
                                screen.player.posY -= scale(50);
                                if (screen.musicId == 2) {
                                    screen.vars[90] = 2;
                                } else {
                                    screen.vars[90] = 0;
                                }

                                screen.player.path[19][1] = 80;
                            }

                            // Each animation entry has its first value zeroed, and stateData for
                            // its set is lowered once per entry, so a set with 3 entries lowers
                            // stateData[set] by 3.
                            if (unit.animationData != null && unit.animationData.length > 0) {
                                for (int set = 0; set < unit.animationData.length; ++set) {
                                    for (int entry = 0; entry < unit.animationData[set].length; ++entry) {
                                        unit.animationData[set][entry][0] = 0;
                                        --unit.stateData[set];
                                    }
                                }
                            }

                            // statusTable is replaced by a fresh zeroed 26 by 12 table and minions
                            // are dropped, so the minion recursion at the end of this method stops
                            // for this unit.
                            unit.path = new int[26][12];
                            unit.parts = null;
                            pushInt(unit.history, 2);
                            screen.playDefaultMusic();
                            screen.vars[4] = 0;
                            screen.drawSelector(screen.vars[4]);
                            // Progress flag [1][0] guards the first-clear events: each type marks
                            // its base id plus twice gameState[22], for example type 13 in area 3
                            // gives 36 + 6 = 42. Types without a case, such as 18, mark none here;
                            // flag [1][5] adds extra events for types 12 to 15.
                            if (screen.encounters[screen.currentMap][screen.vars[22]][1][0] == 0) {
                                screen.encounters[screen.currentMap][screen.vars[22]][1][0] = 1;
                                switch (type) {
                                    case 12:
                                        screen.markEventTriggered(34 + (screen.vars[22] << 1));
                                        if (screen.encounters[screen.currentMap][screen.vars[22]][1][5] == 1) {
                                            screen.markEventTriggered(85);
                                            screen.markEventTriggered(98);
                                        }
                                        break;
                                    case 13:
                                        screen.markEventTriggered(36 + (screen.vars[22] << 1));
                                        if (screen.encounters[screen.currentMap][screen.vars[22]][1][5] == 1) {
                                            screen.markEventTriggered(79);
                                        }
                                        break;
                                    case 14:
                                        screen.markEventTriggered(38 + (screen.vars[22] << 1));
                                        if (screen.encounters[screen.currentMap][screen.vars[22]][1][5] == 1) {
                                            screen.markEventTriggered(77);
                                        }
                                        break;
                                    case 15:
                                        screen.markEventTriggered(40 + (screen.vars[22] << 1));
                                        if (screen.encounters[screen.currentMap][screen.vars[22]][1][5] == 1) {
                                            screen.markEventTriggered(74);
                                        }
                                        break;
                                    case 16:
                                        screen.markEventTriggered(42 + (screen.vars[22] << 1));
                                        break;
                                    case 17:
                                        screen.markEventTriggered(44 + (screen.vars[22] << 1));
                                        break;
                                    case 19:
                                        screen.markEventTriggered(47 + (screen.vars[22] << 1));
                                        break;
                                    default:
                                        break;
                                }
                            }

                            // Flag [1][6] is set on every pass through state 4, independent of the
                            // first-clear flag.
                            if (screen.encounters[screen.currentMap][screen.vars[22]][1][6] == 0) {
                                screen.encounters[screen.currentMap][screen.vars[22]][1][6] = 1;
                            }

                            // Record handling applies only to types 16 to 19 when flag [1][5] is
                            // 1. The slot is 1 + progress[..][1][1] - 12, so a stored 16 uses
                            // bestTimes[5].
                            if (screen.encounters[screen.currentMap][screen.vars[22]][1][5] == 1 && (type == 17 || type == 18 || type == 19 || type == 16)) {
                                int recordSlot = 1 + screen.encounters[screen.currentMap][screen.vars[22]][1][1] - 12;
                                // Equal times count as a new record. gameState[63] tells whether
                                // tickCount was stored, and times under 387 also mark a
                                // type-specific event.
                                if (screen.tickCount <= screen.stateValues[recordSlot]) {
                                    screen.stateValues[recordSlot] = screen.tickCount;
                                    screen.vars[63] = 1;
                                    if (screen.tickCount < 387) {
                                        switch (type) {
                                            case 16:
                                                screen.markEventTriggered(87);
                                                break;
                                            case 17:
                                                screen.markEventTriggered(78);
                                                break;
                                            case 18:
                                                screen.markEventTriggered(75);
                                                break;
                                            case 19:
                                                screen.markEventTriggered(72);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                } else {
                                    screen.vars[63] = 0;
                                }

                                // gameState[64] is set to 40 and event 130 is marked whether or
                                // not a record was set.
                                screen.vars[64] = 40;
                                screen.markEventTriggered(130);
                            }
                            break;
                        case 5:
                            // Waking up works like state 5 of the small units, but it also marks
                            // the pre-fight event (base id plus twice gameState[22]) while flag
                            // [1][0] is still 0. It starts music 8 for types 15, 18 and 19, or
                            // music 7 for the rest.
                            if (!unit.triggered && detectTarget(screen.player, unit, unit.stateValues, 2) > 0) {
                                if (screen.encounters[screen.currentMap][screen.vars[22]][1][0] == 0) {
                                    switch (type) {
                                        case 12:
                                            screen.markEventTriggered(33 + (screen.vars[22] << 1));
                                            break;
                                        case 13:
                                            screen.markEventTriggered(35 + (screen.vars[22] << 1));
                                            break;
                                        case 14:
                                            screen.markEventTriggered(37 + (screen.vars[22] << 1));
                                            break;
                                        case 15:
                                            screen.markEventTriggered(39 + (screen.vars[22] << 1));
                                            break;
                                        case 16:
                                            screen.markEventTriggered(41 + (screen.vars[22] << 1));
                                            break;
                                        case 17:
                                            screen.markEventTriggered(43 + (screen.vars[22] << 1));
                                            break;
                                        case 18:
                                            screen.markEventTriggered(45 + (screen.vars[22] << 1));
                                            break;
                                        case 19:
                                            screen.markEventTriggered(46 + (screen.vars[22] << 1));
                                            break;
                                        default:
                                            break;
                                    }
                                }

                                if (type == 15 || type == 18 || type == 19) {
                                    screen.playMusic(8, -1);
                                } else {
                                    screen.playMusic(7, -1);
                                }

                                unit.triggered = true;
                                pushInt(unit.history, 0);
                            }
                            break;
                        case 6:
                            // Only type 15 reacts to state 6: it forces script 11 in state 2 and
                            // sets specialPhase, which the frameTimes[1] 6 ending in state 2
                            // clears.
                            if (type == 15) {
                                unit.dirty = true;
                                setScriptPosition(unit, 11, 0);
                                pushInt(unit.history, 2);
                                screen.specialPhase = true;
                            }
                            break;
                        default:
                            break;
                    }
                }

                // Boss fight timer runs while the fight is on
                if (unit.triggered && !unit.flags[1] && (unit.frameIndex == 17 || unit.frameIndex == 18 || unit.frameIndex == 19 || unit.frameIndex == 16)) {
                    // Runs after the switch even for inactive units, as long as triggered is set
                    // and flags[1] is clear.
                    ++screen.tickCount;
                }
            }
        }

        // Straight-line movement runs only while moveSpeed[0] is positive and targetId is 0;
        // arriving or hitting the bounds sets targetId to -1, which ends it.
        if (monster.dirs[0] > 0 && monster.targetId == 0) {
            GameObject mover = monster;
            GameScreen2 screen = this;
            int startX = mover.posX;
            int startY = mover.posY;
            int destX = mover.spawnTimers[2];
            int destY = mover.spawnTimers[3];
            int[] zeroes = new int[]{0, 0, 0};
            Object target = null;
            // The step vector comes from x and y toward the destination in spawnTimers[2] and [3],
            // scaled to moveSpeed[0]; result[2] becomes the arrival flag.
            int[] result = screen.scaleToDirection((long) (destX - startX), (long) (destY - startY), (long) mover.dirs[0]);
            int dx = mover.startX - destX;
            int dy = mover.startY - destY;
            // Squared distances avoid a square root: with speed 4 and posX 3 away on one axis, 9
            // is at most 16, so posX and posY snap to the destination instead of overshooting.
            if (dx * dx + dy * dy <= mover.dirs[0] * mover.dirs[0]) {
                result[2] = 1;
                mover.startX = destX;
                mover.startY = destY;
            } else {
                mover.startX = mover.startX + result[0];
                mover.startY = mover.startY + result[1];
            }

            mover.posX = mover.startX;
            mover.posY = mover.startY;
            // The bounds check treats scratch as a box: x from scratch[0] to scratch[0] +
            // scratch[2], and y from scratch[1] - scratch[3] up to scratch[1]. Only the first
            // violated side is clamped per call, and any clamp counts as arrival.
            if (result[2] != 1) {
                if (mover.startX < mover.scratch[0]) {
                    mover.startX = mover.scratch[0];
                    result[2] = 1;
                } else if (mover.startX > mover.scratch[0] + mover.scratch[2]) {
                    mover.startX = mover.scratch[0] + mover.scratch[2];
                    result[2] = 1;
                } else if (mover.startY < mover.scratch[1] - mover.scratch[3]) {
                    mover.startY = mover.scratch[1] - mover.scratch[3];
                    result[2] = 1;
                } else if (mover.startY > mover.scratch[1]) {
                    mover.startY = mover.scratch[1];
                    result[2] = 1;
                }
            }

            // x and y are copied again because a clamp above changed only posX and posY.
            if (result[2] == 1) {
                mover.posX = mover.startX;
                mover.posY = mover.startY;
                mover.moveFlags = 0;
                mover.targetId = -1;
            }
        }

        // Shared movement, animation and effects run for every monster each call, after the type
        // logic has set scripts and states.
        spawnAttacks(monster);
        updateMonsters(monster);
        checkCollisions(monster);
        Monster owner = monster;
        GameScreen2 screen = this;
        // Sub-objects form a jagged array whose rows and cells may be null. Each one is
        // initialized once, then moved, settled and clamped horizontally to its own scratch range.
        if (owner != null && owner.subObjects != null) {
            for (int row = 0; row < owner.subObjects.length; ++row) {
                if (owner.subObjects[row] != null) {
                    for (int col = 0; col < owner.subObjects[row].length; ++col) {
                        if (owner.subObjects[row][col] != null) {
                            if (owner.subObjects[row][col].initFlag == 0) {
                                screen.initObject(owner.subObjects[row][col]);
                            }

                            if (!screen.busy) {
                                screen.moveSprite(owner.subObjects[row][col]);
                                screen.settleSprite(owner.subObjects[row][col]);
                                if (owner.subObjects[row][col].posX < owner.subObjects[row][col].scratch[0]) {
                                    owner.subObjects[row][col].posX = owner.subObjects[row][col].scratch[0];
                                } else if (owner.subObjects[row][col].posX > owner.subObjects[row][col].scratch[0] + owner.subObjects[row][col].scratch[2]) {
                                    owner.subObjects[row][col].posX = owner.subObjects[row][col].scratch[0] + owner.subObjects[row][col].scratch[2];
                                }
                            }
                        }
                    }
                }
            }
        }

        // Item pickup by the hero
        Monster holder = monster;
        GameScreen2 screen2 = this;
        // Runs after the movement loop so pickup uses this tick's positions. flags[17] marks a
        // sub-object that has already given its message, so the message is not repeated while the
        // hero stays near; it is cleared once the hero moves 3000 or more away.
        if (holder.subObjects != null) {
            for (int row = 0; row < holder.subObjects.length; ++row) {
                if (holder.subObjects[row] != null) {
                    for (int col = 0; col < holder.subObjects[row].length; ++col) {
                        if (holder.subObjects[row][col] != null) {
                            int distance;
                            if ((distance = screen2.resolveContact(screen2.player, holder.subObjects[row][col], 2, 0, false)) < 3000) {
                                // Items 18 to 27 are refused while inventory.length has reached
                                // inventoryLimit, and event 126 fires once per approach.
                                if (holder.subObjects[row][col].spriteId >= 18 && holder.subObjects[row][col].spriteId <= 27 && screen2.roleData.length >= screen2.maxListSize) {
                                    if (!holder.subObjects[row][col].flags[17]) {
                                        screen2.markEventTriggered(126);
                                    }
                                    holder.subObjects[row][col].flags[17] = true;
                                } else if (screen2.itemCounts[holder.subObjects[row][col].spriteId] < (screen2.itemCounts[2] == 1 ? 999 : 10)) {
                                    screen2.handleKeyPress(holder.subObjects[row][col].spriteId);
                                    screen2.player.counters[5] = clampStep(screen2.player.counters[5], 1, 1, 3);
                                    screen2.setActorFrame(screen2.player, screen2.player.counters[5], 59, holder.subObjects[row][col].posX, holder.subObjects[row][col].posY,
                                            screen2.player.facing, 26, 1, 1, -1, 0, 1);
                                    holder.subObjects[row][col] = null;
                                } else if (!holder.subObjects[row][col].flags[17]) {
                                    holder.subObjects[row][col].flags[17] = true;
                                    screen2.bounds2 = screen2.getBounds((Actor) screen2.player);
                                    screen2.drawIcon(screen2.player, 18, screen2.bounds2[0] + (screen2.bounds2[2] >> 1), screen2.bounds2[1] + 10);
                                }
                            } else if (holder.subObjects[row][col].flags[17]) {
                                holder.subObjects[row][col].flags[17] = false;
                            }
                        }
                    }
                }
            }
        }

        // Only active minions are updated, each through this same method; entries are read without
        // a null check, so the array must hold no null.
        if (monster.parts != null) {
            for (int m = 0; m < monster.parts.length; ++m) {
                if (monster.parts[m].active) {
                    updateMonster(monster.parts[m]);
                }
            }
        }
    }

    /**
     * Applies the hero's current move bits and flags to its script position and facing. Bits 4 and
     * 8 of moveFlags (mask 12) are the two horizontal directions: 4 gives facing 2 and 8 gives
     * facing 1. A new script position is paired with needsRefresh where the script must restart.
     */
    private void updateHeroInput() {
        // With flags[5] set and action 1 or 2, no horizontal bit falls back to script 3. For
        // action 2 with a bit, a press opposite to facing (facing 2 with 8, facing 1 with 4) gives
        // script 1 and a same-direction press gives script 2; facing then follows the bit.
        if (this.player.flags[5]) {
            switch (this.player.frameTimes[0]) {
                case 1:
                case 2:
                    if ((this.player.moveFlags & 12) == 0) {
                        setScriptPosition(this.player, 3, 0);
                        this.player.dirty = true;
                    } else if (this.player.frameTimes[0] != 1) {
                        if (this.player.facing == 2 && (this.player.moveFlags & 12) == 8 || this.player.facing == 1 && (this.player.moveFlags & 12) == 4) {
                            setScriptPosition(this.player, 1, 0);
                            this.player.dirty = true;
                        } else {
                            setScriptPosition(this.player, 2, 0);
                        }

                        if ((this.player.moveFlags & 12) == 4) {
                            this.player.facing = 2;
                        } else if ((this.player.moveFlags & 12) == 8) {
                            this.player.facing = 1;
                        }
                    }
                    break;
                default:
                    break;
            }
        } else {
            // Without flags[5], bit 2 is set on moveFlags. Actions 0, 2, 7, 15 and 17 switch to
            // script 9 and call setupAction with gameState[90]; action 9 only switches the script.
            this.player.moveFlags |= 2;
            switch (this.player.frameTimes[0]) {
                case 0:
                case 2:
                case 7:
                case 15:
                case 17:
                    setScriptPosition(this.player, 9, 0);
                    this.player.dirty = true;
                    this.player.setTile(this.tileMap, this.vars[90], 1, 0);
                    break;
                case 9:
                    setScriptPosition(this.player, 9, 0);
                    this.player.dirty = true;
                    break;
                default:
                    break;
            }
        }

        // Horizontal handling runs only with flags[9] clear and exactly one of bits 4 and 8 set,
        // since both set gives 12.
        if (!this.player.flags[9] && ((this.player.moveFlags & 12) == 4 || (this.player.moveFlags & 12) == 8)) {
            // Pressing against facing with flags[5] set during actions 11, 12, 13, 18, 19, 20 or
            // 22 (and not 15) switches to script 15 and clears gameState[0]. This check comes
            // first, so actions 12 and 19 reach the walking branch below only without such a
            // reversed press.
            if (this.player.flags[5] && this.player.frameTimes[0] != 15 && ((this.player.moveFlags & 12) == 4 && this.player.facing == 1 || (this.player.moveFlags & 12) == 8 && this.player.facing == 2) && (this.player.frameTimes[0] == 11 || this.player.frameTimes[0] == 12 || this.player.frameTimes[0] == 18 || this.player.frameTimes[0] == 19 || this.player.frameTimes[0] == 20 || this.player.frameTimes[0] == 13 || this.player.frameTimes[0] == 22)) {
                setScriptPosition(this.player, 15, 0);
                this.player.dirty = true;
                this.vars[0] = 0;
            } else if (this.player.frameTimes[0] == 0 || this.player.frameTimes[0] == 2 || this.player.frameTimes[0] == 3 || this.player.frameTimes[0] == 7 || this.player.frameTimes[0] == 17 || this.player.frameTimes[0] == 8 || this.player.frameTimes[0] == 9 || this.player.frameTimes[0] == 10 || (this.player.frameTimes[0] == 12 || this.player.frameTimes[0] == 19) && this.player.flags[5] && (this.player.moveFlags & 12) != 0) {
                switch (this.player.frameTimes[0]) {
                    case 0:
                    case 2:
                    case 3:
                    case 7:
                    case 12:
                    case 17:
                    case 19:
                        // Clearing animationData[0][0][0] restarts the first animation entry. A
                        // reversed press then gives script 1 and a refresh. A same-direction press
                        // gives script 2 and resets animTick only when animFlags[0] changes to 1,
                        // so holding the key keeps the walk cycle running.
                        this.player.animationData[0][0][0] = 0;
                        if (this.player.facing == 2 && (this.player.moveFlags & 12) == 8 || this.player.facing == 1 && (this.player.moveFlags & 12) == 4) {
                            setScriptPosition(this.player, 1, 0);
                            this.player.dirty = true;
                            break;
                        }
                        setScriptPosition(this.player, 2, 0);
                        if (this.player.animFlags[0] != 1) {
                            this.player.animFlags[0] = 1;
                            this.player.animTick = 0;
                        }
                        break;
                    default:
                        break;
                }

                if ((this.player.moveFlags & 12) == 4) {
                    this.player.facing = 2;
                } else if ((this.player.moveFlags & 12) == 8) {
                    this.player.facing = 1;
                }
            }
        }

        // With flags[14], inputKeys overrides the direction: moveFlags keeps only its low two bits
        // before the new bit is added, so for example 22 becomes 2 and then 6 for bit 4.
        if (this.player.flags[14]) {
            if ((this.player.stateBits & 12) == 4) {
                this.player.moveFlags &= 3;
                this.player.moveFlags |= 4;
                this.player.facing = 2;
            } else if ((this.player.stateBits & 12) == 8) {
                this.player.moveFlags &= 3;
                this.player.moveFlags |= 8;
                this.player.facing = 1;
            }
        }

        // With flags[16], action 17 moves the hero up 2 through moveTo and returns at once; the
        // listed actions instead switch to script 17 and call handleKey with 7 and 1.
        if (this.player.flags[16]) {
            if (this.player.frameTimes[0] == 17) {
                PlayerState.setPosition(this.player, this.player.posX, this.player.posY - 2);
                return;
            }
            if (this.player.frameTimes[0] == 0 || this.player.frameTimes[0] == 3 || this.player.frameTimes[0] == 10 || this.player.frameTimes[0] == 12 || this.player.frameTimes[0] == 11 || this.player.frameTimes[0] == 19 || this.player.frameTimes[0] == 18 || this.player.frameTimes[0] == 20 || this.player.frameTimes[0] == 13 || this.player.frameTimes[0] == 22) {
                setScriptPosition(this.player, 17, 0);
                this.handleKey((Actor) this.player, 7, 1);
                this.player.dirty = true;
            }
        }
    }
}
