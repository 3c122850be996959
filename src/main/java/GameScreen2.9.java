/**
 * Runs scripted actors and keeps the tile map for a game screen. runScript reads a per-actor
 * bytecode program from scriptData, and that program sets facing, speeds, destinations and key
 * actions. It draws on the actor, a target object, the player and the shared variables array.
 * setScriptPosition chooses which program and offset an actor runs next. Opcodes pass values to
 * one another through the shared result field and slots such as variables[30] and variables[31],
 * so an earlier opcode must store a value before a later one reads it. resetTileMap fills every
 * map cell with -1, and pickMove passes the actor's key parts and the first map layer to
 * attemptMoveSafe, then filters the outcome.
 */
public final class GameScreen2 extends GameConfig {
    /**
     * Script opcodes read and change this object. Its activeIndex selects rows of unitData,
     * stateData and animationData, its facing steers placements and checks, and some opcodes start
     * its actions or change its hit points, statusFlags and flags.
     */
    public PlayerState player;
    /**
     * A three-level array of cells. resetTileMap sets every cell to -1, and pickMove passes only
     * mapLayers[0] to attemptMoveSafe.
     */
    private short[][][] mapLayers;

    // 将地图所有格子重置为 -1
    private void resetTileMap() {
        // A null map does not throw. A stack trace from a new Throwable is printed instead, and
        // the method returns with nothing changed.
        if (this.mapLayers != null) {
            for (int i = 0; i < this.mapLayers.length; ++i) {
                // Each inner length is read separately, so ragged arrays are also filled
                // completely.
                for (int j = 0; j < this.mapLayers[i].length; ++j) {
                    for (int k = 0; k < this.mapLayers[i][j].length; ++k) {
                        this.mapLayers[i][j][k] = -1;
                    }
                }
            }

        } else {
            (new Throwable("\"mapReset();\"map is NULL!")).printStackTrace();
        }
    }

    // 执行关卡数据中的脚本指令
    private boolean runScript(GameObject actor, GameObject target) {
        // The actor's layer selects the set of programs. The running program is
        // scriptData[layer][actor.scriptIds[0]], a short array of negative opcodes with inline
        // operands, mixed with non-negative action/parameter pairs.
        int layer = actor.layer;
        // Only the last entry of the actor's current path row is read, in the check below.
        int tileCount = attackFrames[actor.frameIndex][actor.frameOffsets[0]].length;
        long dx = 0L;
        long dy = 0L;
        long step = 0L;
        int destX;
        int destY;
        // A pending wait uses up the whole call. With waitTicks at 2, the next two calls drop it
        // to 1 and then 0, and the third call reaches the script.
        if (actor.waitTicks - 1 >= 0) {
            --actor.waitTicks;
            return true;
        } else if (actor.stopped || actor.finished || attackFrames[actor.frameIndex][actor.frameOffsets[0]][tileCount - 1][0] <= 0) {
            if (actor.frameTimes[0] >= 0) {
                // A negative position, which -2 sets when a program finishes, stops
                // interpretation. The program then stays idle until setScriptPosition moves the
                // actor elsewhere.
                if (actor.scriptPos > scriptData[layer][actor.frameTimes[0]].length || actor.scriptPos < 0) {
                    return true;
                }

                // Opcodes that only change state run one after another within a single call. The
                // first action pair, a wait, a jump into an action, or a blocking check ends the
                // call, so an actor issues at most one action per call.
                do {
                    // -2 marks the end of the program and parks the position at -1.
                    if (scriptData[layer][actor.frameTimes[0]][actor.scriptPos] == -2) {
                        actor.scriptPos = -1;
                        break;
                    }

                    // -12 is skipped without effect.
                    if (scriptData[layer][actor.frameTimes[0]][actor.scriptPos] == -12) {
                        ++actor.scriptPos;
                    } else if (scriptData[layer][actor.frameTimes[0]][actor.scriptPos] == -3) {
                        // -3 turns the actor toward the target: facing 1 when the target's x is
                        // larger, otherwise 2.
                        if (actor.facing != (target.posX > actor.posX ? 1 : 2)) {
                            actor.facing = target.posX > actor.posX ? (byte) 1 : (byte) 2;
                        }

                        ++actor.scriptPos;
                    } else if (scriptData[layer][actor.frameTimes[0]][actor.scriptPos] == -5) {
                        // -5 takes the opposite of the target's facing: a target facing 2 gives 1,
                        // and any other value gives 2.
                        actor.facing = target.facing == 2 ? (byte) 1 : (byte) 2;
                        ++actor.scriptPos;
                    } else if (scriptData[layer][actor.frameTimes[0]][actor.scriptPos] == -58) {
                        // -58 faces the point stored by -42 in variables[30]: 2 when the actor is
                        // to its right, otherwise 1.
                        actor.facing = actor.posX > vars[30] ? (byte) 2 : (byte) 1;
                        ++actor.scriptPos;
                    } else if (scriptData[layer][actor.frameTimes[0]][actor.scriptPos] == -23) {
                        // -23 skips itself and one operand that is never read.
                        actor.scriptPos += 2;
                    } else if (scriptData[layer][actor.frameTimes[0]][actor.scriptPos] == -16) {
                        // -16 blocks without advancing, so the same opcode is checked again on the
                        // next call. It passes only when variables[90] is 1 and currentTile is
                        // zero or more, or when variables[90] is not 1 and currentTile is zero or
                        // less. For example, variables[90]=1 with currentTile=-3 waits.
                        if ((vars[90] == 1 || actor.currentTile > 0) && (vars[90] != 1 || actor.currentTile < 0)) {
                            break;
                        }

                        ++actor.scriptPos;
                    } else if (scriptData[layer][actor.frameTimes[0]][actor.scriptPos] == -18) {
                        // -18 waits until flags[5] is set, then branches three ways by skipping 3,
                        // 1 or 5 values, so the values after the opcode hold alternative
                        // sequences.
                        if (!actor.flags[5]) {
                            break;
                        }

                        if (actor.flags[15]) {
                            // flags[15] is consumed: it is cleared here, so the three-value skip
                            // happens only once per setting.
                            actor.flags[15] = false;
                            actor.scriptPos += 3;
                        } else if (actor.state == 0) {
                            ++actor.scriptPos;
                        } else {
                            actor.scriptPos += 5;
                        }
                    } else if (scriptData[layer][actor.frameTimes[0]][actor.scriptPos] == -10) {
                        // -10 stores its operand as a wait and ends the call. With operand 3, the
                        // next three calls only count waitTicks down from 3 to 0, and the fourth
                        // continues after the operand.
                        actor.waitTicks = scriptData[layer][actor.frameTimes[0]][++actor.scriptPos];
                        ++actor.scriptPos;
                        break;
                    } else if (scriptData[layer][actor.frameTimes[0]][actor.scriptPos] == -13) {
                        // -13 sets dirs[0] from its operand. A negative operand takes the result
                        // field instead, which an earlier -53 or -56 fills.
                        if (scriptData[layer][actor.frameTimes[0]][actor.scriptPos + 1] >= 0) {
                            actor.dirs[0] = (byte) scriptData[layer][actor.frameTimes[0]][actor.scriptPos + 1];
                            // Operands above 2 are replaced by randomOffset of themselves.
                            if (actor.dirs[0] > 2) {
                                actor.dirs[0] = randomOffset(actor.dirs[0]);
                            }
                        } else {
                            actor.dirs[0] = (byte) result;
                        }

                        actor.scriptPos += 2;
                    } else if (scriptData[layer][actor.frameTimes[0]][actor.scriptPos] == -14) {
                        // -14 loads dirs[0] from getMoveSpeed.
                        actor.dirs[0] = this.getMoveSpeed();
                        ++actor.scriptPos;
                    } else if (scriptData[layer][actor.frameTimes[0]][actor.scriptPos] == -15) {
                        // -15 runs the instruction that follows only on difficulty 1. On any other
                        // difficulty it skips the opcode and the four values after it.
                        if (musicId == 1) {
                            ++actor.scriptPos;
                        } else {
                            actor.scriptPos += 5;
                        }
                    } else if (scriptData[layer][actor.frameTimes[0]][actor.scriptPos] == -53) {
                        // -53 draws a random result from the operands lo and hi. For example, lo=2
                        // and hi=5 give randomBelow(4)+2. Later opcodes with negative operands
                        // read this value.
                        result = randomBelow(scriptData[layer][actor.frameTimes[0]][actor.scriptPos + 2] - scriptData[layer][actor.frameTimes[0]][actor.scriptPos + 1] + 1)
                                + scriptData[layer][actor.frameTimes[0]][actor.scriptPos + 1];
                        actor.scriptPos += 3;
                    } else if (scriptData[layer][actor.frameTimes[0]][actor.scriptPos] == -54) {
                        // -54 sets speed from a non-negative operand.
                        if (scriptData[layer][actor.frameTimes[0]][actor.scriptPos + 1] >= 0) {
                            actor.speed = scriptData[layer][actor.frameTimes[0]][actor.scriptPos + 1];
                        } else {
                            // A negative operand lets randomBelow(2) choose between speed 1 and
                            // the byte value of result.
                            actor.speed = randomBelow(2) == 0 ? (short) 1 : (byte) result;
                        }

                        actor.scriptPos += 2;
                    } else if (scriptData[layer][actor.frameTimes[0]][actor.scriptPos] == -56) {
                        // -56 computes result as base plus (variables[24]+1) times step. For
                        // example, base 10, step 5 and variables[24]=2 give 10+3*5=25.
                        result = scriptData[layer][actor.frameTimes[0]][actor.scriptPos + 1] + (vars[24] + 1) * scriptData[layer][actor.frameTimes[0]][actor.scriptPos + 2];
                        actor.scriptPos += 3;
                    } else {
                        if (scriptData[layer][actor.frameTimes[0]][actor.scriptPos] == -9) {
                            // -9 plans a move from the actor's position. Here destX and destY are
                            // offsets that are added to the current position at setQuad. The
                            // default aim point is the target with a randomOffset(20) shift in y.
                            dx = target.posX - actor.posX;
                            dy = target.posY + randomOffset(20) - actor.posY;
                            // The current position is saved as prevX/prevY before a new
                            // destination is set, as in every movement opcode.
                            actor.startX = actor.posX;
                            actor.startY = actor.posY;
                            // The second operand is the length passed to scaleToDirection. Modes
                            // 2, 3 and 6 use the same operand directly as a distance.
                            step = scriptData[layer][actor.frameTimes[0]][actor.scriptPos + 2];
                            destX = 0;
                            destY = 0;
                            int[] vec;
                            // The first operand selects the mode. Mode 1 scales the full vector to
                            // the target.
                            if (scriptData[layer][actor.frameTimes[0]][actor.scriptPos + 1] == 1) {
                                vec = scaleToDirection(dx, dy, step);
                                destX = vec[0];
                                destY = vec[1];
                            } else if (scriptData[layer][actor.frameTimes[0]][actor.scriptPos + 1] == 2) {
                                destX = scriptData[layer][actor.frameTimes[0]][actor.scriptPos + 2];
                                destY = 0;
                            } else if (scriptData[layer][actor.frameTimes[0]][actor.scriptPos + 1] == 3) {
                                destX = 0;
                                destY = scriptData[layer][actor.frameTimes[0]][actor.scriptPos + 2];
                            } else if (scriptData[layer][actor.frameTimes[0]][actor.scriptPos + 1] == 4) {
                                // Mode 4 keeps only the horizontal part and mode 5 only the
                                // vertical part before scaling.
                                vec = scaleToDirection(dx, 0L, step);
                                destX = vec[0];
                                destY = vec[1];
                            } else if (scriptData[layer][actor.frameTimes[0]][actor.scriptPos + 1] == 5) {
                                vec = scaleToDirection(0L, dy, step);
                                destX = vec[0];
                                destY = vec[1];
                            } else if (scriptData[layer][actor.frameTimes[0]][actor.scriptPos + 1] == 6) {
                                // Mode 6 moves horizontally in a direction taken from
                                // variables[25], which -45 stores from an actor's facing.
                                destX = vars[25] == 1 ? (int) scriptData[layer][actor.frameTimes[0]][actor.scriptPos + 2]
                                        : -scriptData[layer][actor.frameTimes[0]][actor.scriptPos + 2];
                                destY = 0;
                            } else if (scriptData[layer][actor.frameTimes[0]][actor.scriptPos + 1] == 7) {
                                // Mode 7 aims at the point stored by -42, with a larger random y
                                // spread of 60.
                                dx = vars[30] - actor.posX;
                                dy = vars[31] + randomOffset(60) - actor.posY;
                                actor.startX = actor.posX;
                                actor.startY = actor.posY;
                                vec = scaleToDirection(dx, dy, step);
                                destX = vec[0];
                                destY = vec[1];
                            } else if (scriptData[layer][actor.frameTimes[0]][actor.scriptPos + 1] == 8) {
                                // Mode 8 aims at the target with an even wider y spread of 110.
                                vec = scaleToDirection(target.posX - actor.posX, target.posY + randomOffset(110) - actor.posY, step);
                                destX = vec[0];
                                destY = vec[1];
                            }

                            // In the modes that move horizontally, a zero x offset is replaced
                            // with GameUtils.randomBelow(30), so the move does not collapse on
                            // that axis.
                            if ((scriptData[layer][actor.frameTimes[0]][actor.scriptPos + 1] == 1
                                    || scriptData[layer][actor.frameTimes[0]][actor.scriptPos + 1] == 2
                                    || scriptData[layer][actor.frameTimes[0]][actor.scriptPos + 1] == 4
                                    || scriptData[layer][actor.frameTimes[0]][actor.scriptPos + 1] == 6)
                                    && destX == 0) {
                                destX = GameUtils.randomBelow(30);
                            }

                            // Modes 1, 3 and 5 do the same vertically with randomBelow(40).
                            if ((scriptData[layer][actor.frameTimes[0]][actor.scriptPos + 1] == 1
                                    || scriptData[layer][actor.frameTimes[0]][actor.scriptPos + 1] == 3
                                    || scriptData[layer][actor.frameTimes[0]][actor.scriptPos + 1] == 5)
                                    && destY == 0) {
                                destY = GameUtils.randomBelow(40);
                            }

                            // setQuad receives the start point and the start plus the offsets. The
                            // opcode and its two operands take three values.
                            GameObject.setQuad(actor.spawnTimers, actor.posX, actor.posY, actor.posX + destX, actor.posY + destY);
                            actor.scriptPos += 3;
                        } else if (scriptData[layer][actor.frameTimes[0]][actor.scriptPos] == -6) {
                            // -6 sets targetId. -36 later waits for it to be -1 again.
                            actor.targetId = (byte) scriptData[layer][actor.frameTimes[0]][actor.scriptPos + 1];
                            actor.scriptPos += 2;
                        } else if (scriptData[layer][actor.frameTimes[0]][actor.scriptPos] == -24) {
                            // -24 picks an action from the running program id, and for some ids
                            // also from the player's unitData column 0, which holds 0, 1 or 2.
                            // Unmatched cases keep -1 and still pass it to handleKey. This opcode
                            // ends the call.
                            int action = -1;
                            switch (actor.frameTimes[0]) {
                                case 11:
                                    switch (rewardTable[this.player.nextState][0]) {
                                        case 0:
                                            action = 17;
                                            break;
                                        case 1:
                                            action = 18;
                                            break;
                                        case 2:
                                            action = 19;
                                    }
                                    break;
                                case 12:
                                    action = 20;
                                    break;
                                case 16:
                                    action = 31;
                                    break;
                                case 18:
                                    switch (rewardTable[this.player.nextState][0]) {
                                        case 0:
                                            action = 21;
                                            break;
                                        case 1:
                                            action = 22;
                                            break;
                                        case 2:
                                            action = 23;
                                    }
                                    break;
                                case 19:
                                    action = 24;
                                    break;
                                case 20:
                                    switch (rewardTable[this.player.nextState][0]) {
                                        case 0:
                                            action = 25;
                                            break;
                                        case 1:
                                            action = 26;
                                            break;
                                        case 2:
                                            action = 27;
                                    }
                                    break;
                                case 21:
                                    action = 28;
                            }

                            handleKey(actor, action, 1);
                            ++actor.scriptPos;
                            break;
                        } else if (scriptData[layer][actor.frameTimes[0]][actor.scriptPos] == -27) {
                            // -27 is skipped without effect.
                            ++actor.scriptPos;
                        } else if (scriptData[layer][actor.frameTimes[0]][actor.scriptPos] == -28) {
                            // && binds tighter than ||, so the player part runs for operand 25 in
                            // any group, and for operand 21 only when the actor's group is 0. It
                            // starts a player action, sets statusFlags bit 0, and sets flags[4]
                            // while clearing flags[5].
                            if (actor.frameIndex == 0 && scriptData[layer][actor.frameTimes[0]][actor.scriptPos + 1] == 21
                                    || scriptData[layer][actor.frameTimes[0]][actor.scriptPos + 1] == 25) {
                                this.player.setTile(tileMap, vars[90], 6, 0);
                                this.player.moveFlags |= 1;
                                this.player.flags[4] = true;
                                this.player.flags[5] = false;
                            }

                            // -28 jumps to the program named by its operand. Because scriptIds[0]
                            // changes, the checks after this chain and the loop condition read the
                            // new program at position 0. A jump that lands on an action pair
                            // therefore runs that action in this same call.
                            setScriptPosition(actor, scriptData[layer][actor.frameTimes[0]][actor.scriptPos + 1], 0);
                        } else if (scriptData[layer][actor.frameTimes[0]][actor.scriptPos] == -30) {
                            // -30 holds two jump targets: the first when flags[5] is clear, the
                            // second when it is set. The exception is programs 12 and 19 when
                            // variables[56] is 1.
                            if (actor.frameTimes[0] != 12 && actor.frameTimes[0] != 19 || vars[56] != 1) {
                                ++actor.scriptPos;
                                if (actor.flags[5]) {
                                    ++actor.scriptPos;
                                }

                                setScriptPosition(actor, scriptData[layer][actor.frameTimes[0]][actor.scriptPos], 0);
                            } else {
                                // In that exception the flag is consumed and the actor is sent to
                                // program 11 instead.
                                vars[56] = 0;
                                setScriptPosition(actor, 11, 0);
                                actor.stopped = true;
                            }
                        } else if (scriptData[layer][actor.frameTimes[0]][actor.scriptPos] == -25) {
                            // The first target is taken when variables[0] is 0 and either status
                            // 102 or -3 is 1 while the player faces 1, or status 104 or -4 is 1
                            // while the player faces 2. Any other case goes to the second target.
                            if (vars[0] != 0 || (getStatus(102) != 1 && getStatus(-3) != 1 || this.player.facing != 1) && (getStatus(104) != 1 && getStatus(-4) != 1 || this.player.facing != 2)) {
                                // variables[0] counts uses: after a first-target jump raises it to
                                // 1, the next -25 takes the second target and resets it to 0. The
                                // first target is therefore never taken twice in a row.
                                vars[0] = 0;
                                setScriptPosition(actor, scriptData[layer][actor.frameTimes[0]][actor.scriptPos + 2], 0);
                                actor.stopped = true;
                            } else {
                                setScriptPosition(actor, scriptData[layer][actor.frameTimes[0]][actor.scriptPos + 1], 0);
                                actor.stopped = true;
                                ++vars[0];
                            }
                        } else if (scriptData[layer][actor.frameTimes[0]][actor.scriptPos] == -26) {
                            // -26 goes to the first target when status 103 or -5 is 1, and
                            // otherwise to the second.
                            if (getStatus(103) != 1 && getStatus(-5) != 1) {
                                setScriptPosition(actor, scriptData[layer][actor.frameTimes[0]][actor.scriptPos + 2], 0);
                                actor.stopped = true;
                            } else {
                                setScriptPosition(actor, scriptData[layer][actor.frameTimes[0]][actor.scriptPos + 1], 0);
                                actor.stopped = true;
                            }
                        } else if (scriptData[layer][actor.frameTimes[0]][actor.scriptPos] == -52) {
                            // -52 takes the first target when status 110 or 118 is 1 and either
                            // variables[6] is positive, or variables[6] is 0 and hp[0] can pay the
                            // cooldownFor cost. With hp 30 and cost 10, it passes and hp drops to
                            // 20. With hp 5, it fails.
                            if ((getStatus(110) == 1 || getStatus(118) == 1) && (vars[6] > 0 || vars[6] == 0 && this.player.size[0] - cooldownFor(rewardTable[this.player.nextState][12]) >= 0)) {
                                // On stage 0 the check still applies but nothing is deducted.
                                if (vars[6] == 0 && currentMap != 0) {
                                    this.player.size[0] -= cooldownFor(rewardTable[this.player.nextState][12]);
                                }

                                setScriptPosition(actor, scriptData[layer][actor.frameTimes[0]][actor.scriptPos + 1], 0);
                                actor.stopped = true;
                            } else {
                                setScriptPosition(actor, scriptData[layer][actor.frameTimes[0]][actor.scriptPos + 2], 0);
                                actor.stopped = true;
                            }
                        } else if (scriptData[layer][actor.frameTimes[0]][actor.scriptPos] == -4) {
                            // -4 blocks while status 110 or 118 is 1.
                            if (getStatus(110) != 1 && getStatus(118) != 1) {
                                // The player is sent a key only when its animation entry is
                                // positive. That entry is zeroed and stateData decremented, so one
                                // stored entry yields one key, with the two operands as key and
                                // parameter.
                                if (this.player.animationData[this.player.nextState][0][0] > 0) {
                                    --this.player.stateData[this.player.nextState];
                                    this.player.animationData[this.player.nextState][0][0] = 0;
                                    handleKey(this.player, scriptData[layer][actor.frameTimes[0]][actor.scriptPos + 1], scriptData[layer][actor.frameTimes[0]][actor.scriptPos + 2]);
                                    actor.scriptPos += 3;
                                }
                            } else {
                                break;
                            }
                        } else if (scriptData[layer][actor.frameTimes[0]][actor.scriptPos] == -31) {
                            ++actor.scriptPos;
                            // statusFlags & 12 can be 0, 4, 8 or 12. -31 jumps to its first target
                            // when exactly one of those two bits is set (4 or 8), and to its
                            // second when both or neither are set.
                            if ((this.player.moveFlags & 3 * 4) != 2 * 4 && (this.player.moveFlags & 3 * 4) != 4 * 1) {
                                ++actor.scriptPos;
                            }

                            setScriptPosition(actor, scriptData[layer][actor.frameTimes[0]][actor.scriptPos], 0);
                        } else if (scriptData[layer][actor.frameTimes[0]][actor.scriptPos] == -32) {
                            // -32 writes its operand into variables[21].
                            vars[21] = scriptData[layer][actor.frameTimes[0]][actor.scriptPos + 1];
                            actor.scriptPos += 2;
                        } else if (scriptData[layer][actor.frameTimes[0]][actor.scriptPos] == -35) {
                            // -35 sets facing directly from its operand.
                            actor.facing = (byte) scriptData[layer][actor.frameTimes[0]][actor.scriptPos + 1];
                            actor.scriptPos += 2;
                        } else if (scriptData[layer][actor.frameTimes[0]][actor.scriptPos] == -36) {
                            // -36 waits until the actor is idle (state 0) and has no target (-1).
                            if (actor.state != 0 || actor.targetId != -1) {
                                break;
                            }

                            ++actor.scriptPos;
                        } else if (scriptData[layer][actor.frameTimes[0]][actor.scriptPos] == -19) {
                            // -19 sets ended, although the assignment after the loop clears it
                            // again before the call returns.
                            actor.stopped = true;
                            ++actor.scriptPos;
                        } else if (scriptData[layer][actor.frameTimes[0]][actor.scriptPos] == -38) {
                            // -38 waits while flags[9] is set, then either runs the next
                            // instruction (flags[5] set) or skips the opcode and two values after
                            // it.
                            if (actor.flags[9]) {
                                break;
                            }

                            if (actor.flags[5]) {
                                ++actor.scriptPos;
                            } else {
                                actor.scriptPos += 3;
                            }
                        } else if (scriptData[layer][actor.frameTimes[0]][actor.scriptPos] == -39) {
                            destX = 0;
                            destY = 0;
                            // -39 places an absolute destination around the target. Random spreads
                            // come from operands 2 and 3, and the mode comes from operand 1, or
                            // from result when operand 1 is negative.
                            int spreadX = randomOffset(scriptData[layer][actor.frameTimes[0]][actor.scriptPos + 2]);
                            int spreadY = randomOffset(scriptData[layer][actor.frameTimes[0]][actor.scriptPos + 3]);
                            actor.startX = actor.posX;
                            actor.startY = actor.posY;
                            int mode;
                            if (scriptData[layer][actor.frameTimes[0]][actor.scriptPos + 1] >= 0) {
                                mode = scriptData[layer][actor.frameTimes[0]][actor.scriptPos + 1];
                            } else {
                                mode = result;
                            }

                            switch (mode) {
                                case 0:
                                    // Modes 0 to 5 mirror the x spread by the player's facing, not
                                    // the actor's. Odd modes place the destination on the opposite
                                    // side from even ones.
                                    destX = this.player.facing == 1 ? target.posX + spreadX : target.posX - spreadX;
                                    destY = target.posY;
                                    break;
                                case 1:
                                    destX = this.player.facing == 1 ? target.posX - spreadX : target.posX + spreadX;
                                    destY = target.posY;
                                    break;
                                case 2:
                                    destX = this.player.facing == 1 ? target.posX + spreadX : target.posX - spreadX;
                                    destY = target.posY + spreadY;
                                    break;
                                case 3:
                                    destX = this.player.facing == 1 ? target.posX - spreadX : target.posX + spreadX;
                                    destY = target.posY + spreadY;
                                    break;
                                case 4:
                                    destX = this.player.facing == 1 ? target.posX + spreadX : target.posX - spreadX;
                                    destY = actor.posY;
                                    break;
                                case 5:
                                    destX = this.player.facing == 1 ? target.posX - spreadX : target.posX + spreadX;
                                    destY = actor.posY;
                                    break;
                                case 6:
                                    destX = actor.posX;
                                    destY = target.posY;
                                    break;
                                case 7:
                                    // Mode 7 steps away along x in the direction of the target,
                                    // keeping the actor's own y.
                                    destX = actor.posX < target.posX ? actor.posX + spreadX : actor.posX - spreadX;
                                    destY = actor.posY;
                                    break;
                                case 8:
                                    destX = actor.posX;
                                    destY = actor.posY - spreadY;
                                    break;
                                case 9:
                                    destX = target.posX - spreadX;
                                    destY = target.posY + spreadY;
                                    break;
                                case 10:
                                    destX = target.posX + spreadX;
                                    destY = target.posY + spreadY;
                                    break;
                                case 11:
                                    destX = target.posX - spreadX;
                                    destY = target.posY;
                                    break;
                                case 12:
                                    destX = target.posX + spreadX;
                                    destY = target.posY;
                                    break;
                                case 13:
                                    // Modes 13 and 14 enlarge the spread by 3/2 with integer
                                    // division. A spread of 7 gives 21/2 = 10.
                                    destX = target.posX - spreadX * 3 / 2;
                                    destY = target.posY;
                                    break;
                                case 14:
                                    destX = target.posX + spreadX * 3 / 2;
                                    destY = target.posY;
                            }

                            // The actor turns toward the absolute destination before the move is
                            // set. The opcode uses four values.
                            actor.facing = actor.posX < destX ? (byte) 1 : (byte) 2;
                            GameObject.setQuad(actor.spawnTimers, actor.posX, actor.posY, destX, destY);
                            actor.scriptPos += 4;
                        } else if (scriptData[layer][actor.frameTimes[0]][actor.scriptPos] == -55) {
                            destX = 0;
                            destY = 0;
                            short offsetX = scriptData[layer][actor.frameTimes[0]][actor.scriptPos + 1];
                            short offsetY = scriptData[layer][actor.frameTimes[0]][actor.scriptPos + 2];
                            actor.startX = actor.posX;
                            actor.startY = actor.posY;
                            // -55 backs away from the target on both axes. A target to the right
                            // with offsetX 20 gives destX = actor.x - 20.
                            destX = target.posX > actor.posX ? actor.posX - offsetX : actor.posX + offsetX;
                            destY = target.posY > actor.posY ? actor.posY - offsetY : actor.posY + offsetY;
                            GameObject.setQuad(actor.spawnTimers, actor.posX, actor.posY, destX, destY);
                            actor.scriptPos += 3;
                        } else if (scriptData[layer][actor.frameTimes[0]][actor.scriptPos] == -40) {
                            actor.frameOffsets[0] = 0;
                            actor.timer = 0;
                            // -40 restarts the path and sets a wait from the stage table, reduced
                            // by variables[24] steps. With a base of 40 and a step of 5,
                            // variables[24]=2 gives 30.
                            actor.waitTicks = encounters[currentMap][vars[22]][1][2] - vars[24] * encounters[currentMap][vars[22]][1][3];
                            ++actor.scriptPos;
                        } else if (scriptData[layer][actor.frameTimes[0]][actor.scriptPos] == -41) {
                            // -41 waits until waitTicks has run out.
                            if (actor.waitTicks > 0) {
                                break;
                            }

                            ++actor.scriptPos;
                        } else if (scriptData[layer][actor.frameTimes[0]][actor.scriptPos] == -42) {
                            // -42 stores the target's position as shorts. -58, mode 7 of -9, and
                            // -43 read it later.
                            vars[30] = (short) target.posX;
                            vars[31] = (short) target.posY;
                            ++actor.scriptPos;
                        } else if (scriptData[layer][actor.frameTimes[0]][actor.scriptPos] == -43) {
                            // -43 places the actor around the point stored by -42. A non-negative
                            // operand selects mode 0 to 3, and any other mode leaves the position
                            // unchanged.
                            if (scriptData[layer][actor.frameTimes[0]][actor.scriptPos + 1] >= 0) {
                                int offset = randomOffset(80);
                                switch (scriptData[layer][actor.frameTimes[0]][actor.scriptPos + 1]) {
                                    case 0:
                                        actor.posX = vars[30] + randomSigned(100);
                                        actor.posY = vars[31] + randomBelow(60);
                                        break;
                                    case 1:
                                        actor.posX = vars[30] - offset;
                                        actor.posY = vars[31];
                                        break;
                                    case 2:
                                        actor.posX = vars[30] + offset;
                                        actor.posY = vars[31];
                                        break;
                                    case 3:
                                        actor.posX = vars[30];
                                        actor.posY = vars[31] + offset;
                                }
                            } else {
                                // With a negative operand, result 1 or 2 shifts x by
                                // speedTable[variables[26]] times the next operand. Other result
                                // values leave the position unchanged.
                                switch (result) {
                                    case 1:
                                        actor.posX = vars[30]
                                                + testBytes[vars[26]] * scriptData[layer][actor.frameTimes[0]][actor.scriptPos + 2];
                                        actor.posY = vars[31];
                                        break;
                                    case 2:
                                        actor.posX = vars[30]
                                                - testBytes[vars[26]] * scriptData[layer][actor.frameTimes[0]][actor.scriptPos + 2];
                                        actor.posY = vars[31];
                                }
                            }

                            // The position advances by two in both branches.
                            actor.scriptPos += 2;
                        } else if (scriptData[layer][actor.frameTimes[0]][actor.scriptPos] == -44) {
                            destX = 0;
                            destY = 0;
                            short offsetX = scriptData[layer][actor.frameTimes[0]][actor.scriptPos + 2];
                            short offsetY = scriptData[layer][actor.frameTimes[0]][actor.scriptPos + 3];
                            actor.startX = actor.posX;
                            actor.startY = actor.posY;
                            // -44 offsets the destination from the target (mode 0) or from the
                            // actor (modes 2 and 3), mirrored by the actor's facing. Mode 1 and
                            // unknown modes pass the destination (0, 0) to setQuad.
                            switch (scriptData[layer][actor.frameTimes[0]][actor.scriptPos + 1]) {
                                case 0:
                                    destX = actor.facing == 1 ? target.posX - offsetX : target.posX + offsetX;
                                    destY = target.posY;
                                    break;
                                case 1:
                                default:
                                    break;
                                case 2:
                                    destX = actor.facing == 1 ? actor.posX + offsetX : actor.posX - offsetX;
                                    destY = actor.posY + offsetY;
                                    break;
                                case 3:
                                    destX = actor.facing == 1 ? actor.posX - offsetX : actor.posX + offsetX;
                                    destY = actor.posY + offsetY;
                            }

                            GameObject.setQuad(actor.spawnTimers, actor.posX, actor.posY, destX, destY);
                            actor.scriptPos += 4;
                        } else if (scriptData[layer][actor.frameTimes[0]][actor.scriptPos] == -45) {
                            // -45 stores the actor's facing for mode 6 of -9.
                            vars[25] = (short) actor.facing;
                            ++actor.scriptPos;
                        } else if (scriptData[layer][actor.frameTimes[0]][actor.scriptPos] == -57) {
                            // -57 stores the target's facing, which -43 uses as the speedTable
                            // index.
                            vars[26] = (short) target.facing;
                            ++actor.scriptPos;
                        } else if (scriptData[layer][actor.frameTimes[0]][actor.scriptPos] == -46) {
                            // -46 sends the actor to position 6 of program 17 while
                            // player.flags[16] is set.
                            if (this.player.flags[16]) {
                                setScriptPosition(actor, 17, 6);
                            } else {
                                ++actor.scriptPos;
                            }
                        } else if (scriptData[layer][actor.frameTimes[0]][actor.scriptPos] == -47) {
                            destX = 0;
                            destY = 0;
                            // The distance is dirs[0] times the same stage value that -40
                            // computes. dirs[0]=3 with a stage value of 30 gives 90. Mode 0 moves
                            // forward along the actor's facing, mode 1 moves backward, and other
                            // modes give (0, 0).
                            int distance = actor.dirs[0] * (encounters[currentMap][vars[22]][1][2] - vars[24] * encounters[currentMap][vars[22]][1][3]);
                            actor.startX = actor.posX;
                            actor.startY = actor.posY;
                            switch (scriptData[layer][actor.frameTimes[0]][actor.scriptPos + 1]) {
                                case 0:
                                    destX = actor.facing == 1 ? actor.posX + distance : actor.posX - distance;
                                    destY = actor.posY;
                                    break;
                                case 1:
                                    destX = actor.facing == 1 ? actor.posX - distance : actor.posX + distance;
                                    destY = actor.posY;
                            }

                            GameObject.setQuad(actor.spawnTimers, actor.posX, actor.posY, destX, destY);
                            actor.scriptPos += 2;
                        } else if (scriptData[layer][actor.frameTimes[0]][actor.scriptPos] == -49) {
                            // -49 needs a layer of at least 12. variables[72] moves forward on
                            // every use, so successive uses read successive entries of the
                            // parameter table.
                            actor.counters[9] = priceTable[layer - 12][actor.frameTimes[0]][vars[72]];
                            ++vars[72];
                            ++actor.scriptPos;
                        } else if (scriptData[layer][actor.frameTimes[0]][actor.scriptPos] == -50) {
                            // -50 swaps facing between 1 and 2. Any other value becomes 1.
                            actor.facing = (byte) (actor.facing == 1 ? 2 : 1);
                            ++actor.scriptPos;
                        }
                    }

                    // A non-negative value is an action with one parameter. It is sent to
                    // handleKey and ends the call.
                    if (scriptData[layer][actor.frameTimes[0]][actor.scriptPos] >= 0) {
                        short param = scriptData[layer][actor.frameTimes[0]][actor.scriptPos + 1];
                        handleKey(actor, scriptData[layer][actor.frameTimes[0]][actor.scriptPos], param);
                        actor.scriptPos += 2;
                        break;
                    }

                    // -2 can also be reached directly after a chain of opcodes.
                    if (scriptData[layer][actor.frameTimes[0]][actor.scriptPos] == -2) {
                        actor.scriptPos = -1;
                        break;
                    }
                } while (scriptData[layer][actor.frameTimes[0]][actor.scriptPos] < -2);
            }

            // Every call that reaches the script section clears ended, including values set by the
            // opcodes above.
            actor.stopped = false;
            return true;
        } else {
            return true;
        }
    }

    // 结果在 1000 到 2000 之间时返回该结果，否则返回 3000
    private int pickMove(GameObject actor, int count, boolean flag) {
        int[] parts;
        int outcome;
        // A count of zero or less returns 3000 without calling handleKeyParts or attemptMoveSafe.
        // For example, an outcome of 1500 is returned as is, while 999 or 2000 becomes 3000.
        if (count > 0
                && (outcome = scanTiles(actor, (parts = getBounds(actor))[0], parts[1], parts[2], parts[3], this.mapLayers[0], count, true)) >= 1000
                && outcome < 2000) {
            return outcome;
        } else {
            return 3000;
        }
    }

    /**
     * Switches an actor to another program. The previous id is kept in scriptIds[1], and a null
     * object is ignored.
     */
    private static void setScriptPosition(GameObject obj, int scriptId, int position) {
        if (obj == null) {
            return;
        }

        obj.frameTimes[1] = obj.frameTimes[0];
        // The id is narrowed to byte, so ids above 127 wrap; 200 is stored as -56.
        obj.frameTimes[0] = (byte) scriptId;
        obj.scriptPos = position;
    }
}
