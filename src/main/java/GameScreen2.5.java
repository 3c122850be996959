/**
 * Turns input statuses into player state changes, and moves a two-axis camera inside stored
 * limits. handleInput reads statuses through getStatus and checks player.stateIds[0] and the
 * player flags. It answers by calling setScriptPosition, handleKey, markEventTriggered or
 * loadStage, and resets most of the statuses it consumes with setStatus so they act once.
 * updateCamera steps cameraPos toward a point taken from an actor or from explicit coordinates,
 * chosen by eventFlags[96], which setFlags writes. Each step refreshes cameraOffsets through
 * applyCameraOffsets, and because cameraBounds is static, computeCameraPosition and every instance
 * share the same limits.
 */
public final class GameScreen2 extends GameConfig {
    public PlayerState player;
    /**
     * Two rows of [x, y], both derived from cameraPos by applyCameraOffsets with a per-mode
     * divisor.
     */
    private int[][] cameraOffsets;
    /**
     * Current camera position as [x, y]; changed only by updateCamera in the code shown.
     */
    private int[] cameraPos = new int[2];
    // min x, max x, max y, min y
    private static int[] cameraBounds = new int[4];
    /**
     * setDelayTicks sets both delayTicks and delayCounter; resetDelayTicks clears only delayTicks.
     */
    private int currentAction = 0;
    private int animStep = 0;

    /**
     * Any runtime exception thrown here is printed by the catch at the end, and the rest of that
     * call is skipped.
     */
    private void handleInput() {
        try {
            // With eventFlags[6] at 0 the action must be paid for: it needs hpValues[0] to be at
            // least the cost from cooldownFor. With eventFlags[6] above 0 it is free.
            if((getStatus(110) == 1 || getStatus(118) == 1) && (player.frameTimes[0] == 1 || player.frameTimes[0] == 0 || player.frameTimes[0] == 2 || player.frameTimes[0] == 3 || player.frameTimes[0] == 7 || player.frameTimes[0] == 17 || player.frameTimes[0] == 10 || player.frameTimes[0] == 12 || player.frameTimes[0] == 19) && (vars[6] > 0 || vars[6] == 0 && player.size[0] >= cooldownFor(rewardTable[player.nextState][12])))
            {
                // The cost is checked in every zone but deducted only outside zone 0. For example,
                // hp 50 and cost 20 leave hp 30 in zone 1, and hp stays 50 in zone 0.
                if(vars[6] == 0 && currentMap != 0)
                    player.size[0] -= cooldownFor(rewardTable[player.nextState][12]);
                // Column 4 of the class row picks the script position; case 1 also clears both
                // triggering statuses so it fires once.
                switch(rewardTable[player.nextState][4]) {
                case 0:
                    setScriptPosition(player, 13, 0);
                    break;

                case 1:
                    setStatus(118, 0);
                    setStatus(110, 0);
                    setScriptPosition(player, 22, 0);
                    break;

                case 2:
                    setScriptPosition(player, 23, 0);
                    break;

                default:
                    break;
                }
            }
            if(player.frameTimes[0] == 12 || player.frameTimes[0] == 19)
            {
                // eventFlags[56] is updated only in states 12 and 19, so in other states it keeps
                // its last value.
                if(getStatus(103) == 1 || getStatus(-5) == 1)
                    vars[56] = 1;
                else
                    vars[56] = 0;
            }
            // Refreshed on every call; the last branch of the chain below reads it in the same
            // call.
            if(getStatus(103) == 1 || getStatus(-5) == 1)
                vars[57] = 1;
            else
                vars[57] = 0;
            // Only the first of flags 37, 28 and 49 that equals 1 is handled. Each branch consumes
            // statuses 103 and -5, so the fallback branch cannot also see them.
            if(vars[37] == 1)
            {
                if(getStatus(103) == 1 || getStatus(-5) == 1)
                {
                    setStatus(103, 0);
                    setStatus(-5, 0);
                    markEventTriggered(27);
                }
            } else
            if(vars[28] == 1)
            {
                if(getStatus(103) == 1 || getStatus(-5) == 1)
                {
                    setStatus(103, 0);
                    setStatus(-5, 0);
                    markEventTriggered(29);
                }
            } else
            if(vars[49] == 1)
            {
                if(getStatus(103) == 1 || getStatus(-5) == 1)
                {
                    setStatus(103, 0);
                    setStatus(-5, 0);
                    // In zone 1, when rangeTable[0][2] exceeds rangeTable[0][3], the stage reload
                    // takes priority over the chosen menu item.
                    if(currentMap == 1 && chargeProgress[0][2] > chargeProgress[0][3])
                        loadStage(0);
                    else
                    if(flagRows[menuChoice[0]][0] == 0)
                    {
                        // Event ids are offset by the menu choice: choice 3 with itemTable[3][1]
                        // == 0 triggers event 51.
                        if(flagRows[menuChoice[0]][1] == 0)
                            markEventTriggered(48 + menuChoice[0]);
                        else
                            markEventTriggered(31);
                    } else
                    {
                        if(menuChoice[0] == 2 && vars[97] == 1)
                            vars[97] = 0;
                        if(menuChoice[0] == 1)
                        {
                            // item index per zone, -1 where the zone has none
                            int zoneItems[] = {
                                -1, -1, 3, -1, 5, 7, -1, -1, 9, -1, 
                                11, -1, 13, -1, -1, 16, -1, 18, -1, -1, 
                                21, -1
                            };
                            // A zone with an item fires 94 plus the item index, provided the
                            // item's column 1 is 0 and currentTarget equals the last entry of that
                            // zone's animationData[1] row. For example, zone 4 maps to item 5 and
                            // fires event 99. Event 128 follows in every case.
                            if(zoneItems[currentMap] >= 0 && flagRows[zoneItems[currentMap]][1] == 0 && subStage == animationData[1][currentMap][animationData[1][currentMap].length - 1])
                                markEventTriggered(94 + zoneItems[currentMap]);
                            markEventTriggered(128);
                        } else
                        if(menuChoice[0] == 6 || menuChoice[0] == 14 || menuChoice[0] == 19)
                        {
                            // Each of these three choices stores its own amount in
                            // valueCounters[1] before event 160.
                            if(menuChoice[0] == 6)
                                player.cornerOffsets[1] = 1000;
                            else
                            if(menuChoice[0] == 14)
                                player.cornerOffsets[1] = 10000;
                            else
                            if(menuChoice[0] == 19)
                                player.cornerOffsets[1] = 30000;
                            markEventTriggered(160);
                        } else
                        {
                            markEventTriggered(129);
                        }
                    }
                }
            } else
            if((getStatus(103) == 1 || getStatus(-5) == 1) && vars[57] == 1)
            {
                // States outside this list resolve only for 12 and 19 when flags[5] is set. States
                // in the list always get position 11 or 16 and are marked dirty.
                if(player.frameTimes[0] != 1 && player.frameTimes[0] != 0 && player.frameTimes[0] != 2 && player.frameTimes[0] != 3 && player.frameTimes[0] != 7 && player.frameTimes[0] != 17 && player.frameTimes[0] != 8 && player.frameTimes[0] != 14 && player.frameTimes[0] != 9 && player.frameTimes[0] != 10)
                {
                    if(player.frameTimes[0] == 12)
                    {
                        if(player.flags[5])
                            setScriptPosition(player, 18, 0);
                    } else
                    if(player.frameTimes[0] == 19 && player.flags[5])
                        setScriptPosition(player, 20, 0);
                } else
                {
                    if(player.flags[5])
                        setScriptPosition(player, 11, 0);
                    else
                        setScriptPosition(player, 16, 0);
                    player.dirty = true;
                }
            }
            // Both statuses are cleared before either branch is tried, so one press is handled
            // once even when neither branch applies.
            if(getStatus(116) == 1 || getStatus(-1) == 1)
            {
                setStatus(116, 0);
                setStatus(-1, 0);
                // Equivalent to flags[4] && (mode == 2 || !flags[6]): mode 2 skips the flags[6]
                // check.
                if(player.flags[4] && ((!player.flags[6] && musicId != 2) || musicId == 2))
                {
                    if(player.frameTimes[0] == 8 || player.frameTimes[0] == 9 || player.frameTimes[0] == 14)
                    {
                        if(player.flags[14])
                            player.flags[14] = false;
                        player.flags[6] = true;
                        player.setTile(tileMap, vars[90], 0, 0);
                        player.moveFlags |= 1;
                        player.dirty = true;
                        handleKey(player, 14, 0);
                        setScriptPosition(player, 14, 0);
                    }
                } else
                if(player.flags[5] && !player.flags[9] && !player.flags[4] && (player.frameTimes[0] == 0 || player.frameTimes[0] == 1 || player.frameTimes[0] == 3 || player.frameTimes[0] == 10 || player.frameTimes[0] == 12 || player.frameTimes[0] == 19 || player.frameTimes[0] == 15 || player.frameTimes[0] == 7 || player.frameTimes[0] == 17 || player.frameTimes[0] == 2 || player.frameTimes[0] == 11 || player.frameTimes[0] == 18 || player.frameTimes[0] == 13))
                {
                    player.moveFlags |= 1;
                    player.flags[4] = true;
                    player.flags[5] = false;
                    player.setTile(tileMap, vars[90], 0, 0);
                    player.dirty = true;
                    setScriptPosition(player, 8, 0);
                    handleKey(player, 9, 1);
                }
            }
            if(getStatus(114) == 1 || getStatus(121) == 1)
            {
                // The two blocks below need opposite values of flags[4], and neither changes it,
                // so at most one runs per call.
                if(player.flags[4] && ((!player.flags[6] && musicId != 2) || musicId == 2))
                    if(player.frameTimes[0] == 8 || player.frameTimes[0] == 9)
                    {
                        player.flags[14] = true;
                        player.flags[6] = true;
                        player.setTile(tileMap, vars[90], 0, 0);
                        setScriptPosition(player, 14, 0);
                        handleKey(player, 14, 0);
                        player.dirty = true;
                    }
                if(player.flags[5] && !player.flags[9] && !player.flags[4])
                    if(player.frameTimes[0] == 0 || player.frameTimes[0] == 1 || player.frameTimes[0] == 3 || player.frameTimes[0] == 17 || player.frameTimes[0] == 10 || player.frameTimes[0] == 15 || player.frameTimes[0] == 2)
                    {
                        player.moveFlags |= 1;
                        player.flags[4] = true;
                        player.flags[5] = false;
                        player.flags[14] = true;
                        player.setTile(tileMap, vars[90], 0, 0);
                        setScriptPosition(player, 8, 0);
                        handleKey(player, 9, 1);
                        player.dirty = true;
                    }
                // Keeping the low two bits and setting 4 or 8 turns, for example, stateBits 13
                // into 5. When both statuses are set, 121 is applied second and its 8 wins.
                if(getStatus(114) == 1)
                {
                    player.stateBits &= 3;
                    player.stateBits |= 4;
                }
                if(getStatus(121) == 1)
                {
                    player.stateBits &= 3;
                    player.stateBits |= 8;
                }
                // Cleared only after both bits have been read, so each status adds its bit once.
                setStatus(114, 0);
                setStatus(121, 0);
            }
            if(getStatus(-2) == 1 || getStatus(98) == 1)
            {
                player.flags[16] = true;
                setStatus(-2, 0);
                setStatus(98, 0);
            }
            // Reduces to state != 15 || !flags[5].
            if(player.frameTimes[0] != 15 || player.frameTimes[0] == 15 && !player.flags[5])
            {
                // Status 102 or -3 is checked first, so bit 4 wins over bit 8 when both are held.
                // These statuses are not cleared, so they apply again on every call while set.
                if(getStatus(102) == 1 || getStatus(-3) == 1)
                {
                    player.moveFlags &= 3;
                    player.moveFlags |= 4;
                    if(player.flags[14])
                        player.flags[14] = false;
                } else
                if(getStatus(104) == 1 || getStatus(-4) == 1)
                {
                    player.moveFlags &= 3;
                    player.moveFlags |= 8;
                    if(player.flags[14])
                        player.flags[14] = false;
                }
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Starting a new delay restarts its counter at 0.
     */
    public final void setDelayTicks(int i1)
    {
        currentAction = i1;
        animStep = 0;
    }

    public final void resetDelayTicks()
    {
        currentAction = 0;
    }

    /**
     * Reads column 13 of the class row in stageTable; updateCamera scales it into the horizontal
     * step.
     */
    private int getMoveSpeed()
    {
        byte byte0 = 0;
        byte0 = rewardTable[player.nextState][13];
        return byte0;
    }

    // Steps the camera toward the target actor (or the given point); returns true while it is still moving.
    private boolean updateCamera(GameObject target, int i1, int j)
    {
        boolean movedX = false;
        boolean movedY = false;
        int speedX = 0;
        int targetX = 0;
        int targetY = 0;
        // A nonzero eventFlags[96] ignores the actor and uses the coordinates given. A zero value
        // uses them only when target is null.
        if(vars[96] == 0)
        {
            if(target != null)
            {
                targetY = target.posY - 30;
                // Only facings 1 and 2 set an x offset; any other facing leaves targetX at 0.
                switch(target.facing)
                {
                default:
                    break;

                case 1:
                    targetX = target.posX - 128;
                    break;

                case 2:
                    targetX = target.posX - 192;
                    break;
                }
            } else
            {
                targetY = j;
                targetX = i1;
            }
        } else
        {
            targetY = j;
            targetX = i1;
        }
        // Integer maths: a speed of 5 gives a step of 7.
        speedX = 3 * getMoveSpeed() / 2;
        int speedY = 0;
        if(target != null)
            if(target.currentTile > 0)
                speedY = 10;
            else
                speedY = 40;
        // Overrides the actor-based value whenever the camera is off target vertically: 40 while
        // moving to smaller y, 10 toward larger y. The earlier choice remains only for the edge
        // snapping below.
        if(cameraPos[1] > targetY)
            speedY = 40;
        else
        if(cameraPos[1] < targetY)
            speedY = 10;
        if(targetY < 0)
            targetY = 0;
        // Horizontal target is kept between cameraBounds[0] and cameraBounds[1] - 320. The
        // vertical target is limited only at 0 here, and vertical bounds are enforced by the
        // checks below.
        if(targetX < cameraBounds[0])
            targetX = cameraBounds[0];
        else
        if(targetX > cameraBounds[1] - 320)
            targetX = cameraBounds[1] - 320;
        if(cameraPos[0] < targetX)
        {
            if(cameraPos[0] < cameraBounds[1] - 320)
            {
                cameraPos[0] += speedX;
                movedX = true;
                // Stepping stops exactly on the target instead of overshooting. For example, x
                // 100, target 105 and step 7 give 105.
                if(cameraPos[0] >= targetX)
                    cameraPos[0] = targetX;
                applyCameraOffsets();
            }
        } else
        if(cameraPos[0] > targetX && cameraPos[0] > cameraBounds[0])
        {
            cameraPos[0] -= speedX;
            movedX = true;
            if(cameraPos[0] <= targetX)
                cameraPos[0] = targetX;
            applyCameraOffsets();
        }
        // Snaps to an edge when it is less than one step away. For example, x -3 with bound 0 and
        // step 7 becomes 0. Resting on an edge reports no horizontal movement, even after a step
        // in this call.
        if(cameraPos[0] <= cameraBounds[0])
        {
            if(cameraBounds[0] - cameraPos[0] < speedX)
                cameraPos[0] = cameraBounds[0];
            if(cameraPos[0] == cameraBounds[0])
                movedX = false;
        } else
        if(cameraPos[0] >= cameraBounds[1] - 320)
        {
            if(cameraPos[0] - (cameraBounds[1] - 320) < speedX)
                cameraPos[0] = cameraBounds[1] - 320;
            if(cameraPos[0] == cameraBounds[1] - 320)
                movedX = false;
        }
        // Vertical movement mirrors the horizontal rules, with cameraBounds[3] as the smallest y
        // and cameraBounds[2] - 200 as the largest.
        if(cameraPos[1] > targetY)
        {
            if(cameraPos[1] > cameraBounds[3])
            {
                cameraPos[1] -= speedY;
                movedY = true;
                if(cameraPos[1] <= targetY)
                    cameraPos[1] = targetY;
                applyCameraOffsets();
            }
        } else
        if(cameraPos[1] < targetY && cameraPos[1] < cameraBounds[2] - 200)
        {
            cameraPos[1] += speedY;
            movedY = true;
            if(cameraPos[1] >= targetY)
                cameraPos[1] = targetY;
            applyCameraOffsets();
        }
        if(cameraPos[1] >= cameraBounds[2] - 200)
        {
            if(cameraPos[1] + 200 - cameraBounds[2] < speedY)
                cameraPos[1] = cameraBounds[2] - 200;
            if(cameraPos[1] == cameraBounds[2] - 200)
                movedY = false;
        } else
        if(cameraPos[1] <= cameraBounds[3])
        {
            if(cameraBounds[3] - cameraPos[1] < speedY)
                cameraPos[1] = cameraBounds[3];
            if(cameraPos[1] == cameraBounds[3])
                movedY = false;
        }
        // The result is true while either axis changed and is not resting on an edge, so callers
        // can repeat the call until it returns false.
        return movedX | movedY;
    }

    /**
     * Values are cast to short, so they keep only the low 16 bits. Writing a nonzero l into
     * eventFlags[96] makes updateCamera follow explicit coordinates; j is not stored.
     */
    private void setFlags(boolean flag, int i1, int j, int k, int l)
    {
        vars[94] = (short)i1;
        vars[95] = 0;
        vars[93] = (short)k;
        forced = flag;
        vars[96] = (short)l;
    }

    /**
     * Gives the same actor-based target as updateCamera but clamps y into the vertical bounds too,
     * and returns it at once in a new array instead of stepping.
     */
    private static int[] computeCameraPosition(Actor actor)
    {
        int pos[] = new int[2];
        int i1;
        if((i1 = actor.posY - 30) < 0)
            i1 = 0;
        switch(actor.facing)
        {
        default:
            break;

        case 1:
            pos[0] = actor.posX - 128;
            break;

        case 2:
            pos[0] = actor.posX - 192;
            break;
        }
        if(pos[0] < cameraBounds[0])
            pos[0] = cameraBounds[0];
        else
        if(pos[0] > cameraBounds[1] - 320)
            pos[0] = cameraBounds[1] - 320;
        pos[1] = i1;
        if(pos[1] > cameraBounds[2] - 200)
            pos[1] = cameraBounds[2] - 200;
        else
        if(pos[1] < cameraBounds[3])
            pos[1] = cameraBounds[3];
        return pos;
    }

    /**
     * Mode 0 halves both axes for both rows: cameraPos (400, 60) gives (200, 30) twice. Modes 1 to
     * 5 divide x by 4 and by 2 and keep y, giving (100, 60) and (200, 60). Any other mode leaves
     * the offsets unchanged.
     */
    private void applyCameraOffsets()
    {
        switch(musicId)
        {
        case 0:
            cameraOffsets[0][0] = cameraPos[0] / 2;
            cameraOffsets[1][0] = cameraPos[0] / 2;
            cameraOffsets[0][1] = cameraPos[1] / 2;
            cameraOffsets[1][1] = cameraPos[1] / 2;
            return;

        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
            cameraOffsets[0][0] = cameraPos[0] / 4;
            cameraOffsets[0][1] = cameraPos[1];
            cameraOffsets[1][0] = cameraPos[0] / 2;
            cameraOffsets[1][1] = cameraPos[1];
            break;

        default:
            break;
        }
    }
}
