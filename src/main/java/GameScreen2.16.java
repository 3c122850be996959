/**
 * Runs per-frame world and dialog logic for one game screen. Objects in effects2 start events when
 * the player comes near them, scenery and projectile arrays are moved and wrapped around a 320 by
 * 200 view whose top-left corner is cameraPos, and status codes read through getStatus drive both
 * a step-based menu and the running event script. State is shared through inherited tables such as
 * gameVars, storyFlags, partyData, eventTable and activeScript. activeScript[0] holds the running
 * event id, with 0 meaning none, and gameVars[43] holds its current line. Every branch that enters
 * an interaction sets busy true together with applyCodes and applyModes, and every branch that
 * leaves one sets busy false, codes 7 and mode 0. The input handlers clear the status entries they
 * consume, so a single press is acted on once.
 */
public final class GameScreen2 extends GameConfig
{
    /**
     * Used only when script 29 finishes, to call updateHighlight.
     */
    private GameScreen renderer;
    /**
     * Only counters[0] is written in this code, and only to reset it in resetStageState.
     */
    private int[] counters = new int[]{0, 0, 0, 0, 0, 0};
    /**
     * Set true together with applyCodes(…, 4) and a non-zero mode when an interaction opens;
     * cleared together with codes 7 and mode 0 when it closes.
     */
    private boolean busy = false;
    /**
     * Current menu step for each slot, indexed by currentSlot; handleNpcInput switches on this
     * value and moves it between steps 0 to 3.
     */
    public byte[] animFrames = new byte[5];
    public byte currentSlot = 0;
    /**
     * Sub-state within the current menu step. The same step behaves differently per phase, for
     * example step 1 checks the price in phase 0 and closes the menu in phase 1.
     */
    public byte menuPhase = 0;
    /**
     * Indexed as [slot][step][field]. Field 0 is an index into itemIds, and field 1 selects a
     * partyData pair at column 3 + 2 * value.
     */
    public byte[][][] choices = new byte[5][5][3];
    /**
     * Only counters2[2] is written here, reset to 0 when the type 29 trigger fires.
     */
    private int[] counters2 = new int[4];
    public PlayerState player;
    /**
     * Entry 0 must exist when script 39 ends, because its frameTimes are passed to applyCodes
     * there.
     */
    Monster[] enemies = new Monster[0];
    /**
     * Indexed by gameVars[48] when script 31 ends, and scanned by linkId when a switch event
     * fires; entries are dereferenced without a null check.
     */
    private Actor[] actors = new Actor[0];
    /**
     * Repositioned to gameVars[13], gameVars[14] each time a script moves on to its next line.
     */
    private Actor cursor = new Actor();
    /**
     * Proximity objects handled by updateEnemies; types 29, 30 and 42 each run their own trigger
     * logic.
     */
    private Actor[] effects2 = new Actor[0];
    /**
     * Stepped by updateMovingObjects using a movement rule chosen by motionMode.
     */
    private Actor[] bullets = new Actor[0];
    /**
     * Scenery objects that either animate in place and respawn (motionMode 1) or drift sideways
     * (motionMode 2).
     */
    private Actor[] effects3 = new Actor[0];
    /**
     * Frame is reset by cancelPendingAction at the player's position.
     */
    private Actor effectSprite = new Actor();
    /**
     * Top-left corner of the view as x, y. moveWithinBounds treats the view as 320 wide and 200
     * high from this point.
     */
    private int[] cameraPos = new int[2];
    /**
     * Passed to applyCodes with 7 when an interaction closes and with 4 when one opens.
     */
    int[] actionCodes2 = new int[]{40, 33};
    public byte[] modes = new byte[2];
    /**
     * Added to player.y whenever a proximity object's frame is placed relative to the player.
     */
    private int hudOffsetY = 80;
    /**
     * Element [0][0] is the track passed to playMusic when the menu closes.
     */
    private int[][] cursorPositions = new int[2][3];
    private int[] resultData;

    /**
     * Updates the actors that react when the player comes close to them.
     */
    private void updateEnemies()
    {
        // The array reference is checked here, and each entry is checked separately below because
        // slots may hold null.
        if (this.effects2 != null)
        {
            for (int idx = 0; idx < this.effects2.length; idx++)
            {
                if (this.effects2[idx] != null && this.effects2[idx].active)
                {
                    // Only unpaused objects animate, but the distance test below still runs for
                    // paused ones, so they can still fire their triggers.
                    if (this.effects2[idx].delay == 0)
                    {
                        this.advanceActor(this.effects2[idx]);
                    }
                    // Both bounding boxes go to distanceBetween with a final argument of 4. A
                    // result under 3000 counts as near for every type below.
                    int[] bounds = getBounds(this.effects2[idx]);
                    int[] playerBounds = getBounds((Actor) this.player);
                    // Type 29 fires at most once while gameVars[35] is 0. gameVars[86] is a latch
                    // set on firing and cleared only while the player is out of range and
                    // gameVars[35] is still 0. Once firing sets gameVars[35] to 1, this branch
                    // does nothing until other code clears it.
                    if (this.effects2[idx].frameIndex == 29)
                    {
                        if (vars[35] == 0)
                        {
                            if (collide(bounds[0], bounds[1], bounds[2],
                                bounds[3], playerBounds[0], playerBounds[1], playerBounds[2], playerBounds[3], 4) < 3000)
                            {
                                if (vars[86] == 0)
                                {
                                    // Formation, player state and any kind 0 or 7 script are reset
                                    // before the screen switches to busy mode 14, so the menu
                                    // opens from a clean state at phase 0.
                                    initFormation();
                                    resetPlayerState();
                                    cancelPendingAction();
                                    this.busy = true;
                                    vars[35] = 1;
                                    pushByte(this.modes, 14);
                                    vars[86] = 1;
                                    this.menuPhase = 0;
                                    this.counters2[2] = 0;
                                }
                            }
                            else
                            {
                                vars[86] = 0;
                            }
                        }
                    }
                    else if (this.effects2[idx].frameIndex == 30)
                    {
                        // Type 30 keeps gameVars[36] and [37] at 1 while the player is near and at
                        // 0 while away. The eighth setActorFrame argument follows the same
                        // pattern, 1 near and 0 away.
                        if (collide(bounds[0], bounds[1], bounds[2],
                            bounds[3], playerBounds[0], playerBounds[1], playerBounds[2], playerBounds[3], 4) < 3000)
                        {
                            // While storyFlags[16] is 0, this branch marks event 24 on every near
                            // frame. advanceScript sets the flag to 1 when script 24, 27 or 28
                            // finishes.
                            if (this.stateValues[16] == 0)
                            {
                                vars[36] = 1;
                                vars[37] = 1;
                                handleKey(this.effects2[idx], 1, 0);
                                setActorFrame(this.effects2[idx], 0, 11, this.player.posX,
                                    this.player.posY + hudOffsetY, 1, 32, 1, 1, -1,
                                    1, 0);
                                this.markEventTriggered(24);
                            }
                            else if (this.stateValues[23] == 1)
                            {
                                stateValues[23] = 0;
                                vars[36] = 1;
                                vars[37] = 1;
                                handleKey(this.effects2[idx], 1, 0);
                                setActorFrame(this.effects2[idx], 0, 11, this.player.posX,
                                    this.player.posY + hudOffsetY, 1, 32, 1, 1, -1,
                                    1, 0);
                                this.markEventTriggered(28);
                            }
                            else if (vars[36] == 0)
                            {
                                vars[36] = 1;
                                vars[37] = 1;
                                handleKey(this.effects2[idx], 1, 0);
                                setActorFrame(this.effects2[idx], 0, 11, this.player.posX,
                                    this.player.posY + hudOffsetY, 1, 32, 1, 1, -1,
                                    1, 0);
                            }
                        }
                        else
                        {
                            // Runs on every frame the player is out of range, which re-arms the
                            // plain approach above.
                            vars[36] = 0;
                            vars[37] = 0;
                            handleKey(this.effects2[idx], 0, 0);
                            setActorFrame(this.effects2[idx], 0, 11, this.player.posX,
                                this.player.posY + hudOffsetY, 1, 32, 1, 0, -1,
                                1, 0);
                        }
                    } else if (this.effects2[idx].frameIndex == 42)
                    {
                        // Type 42 runs a chain of one-time story steps. Each step sets its own
                        // storyFlags entry, so it fires once, and the first pending step wins.
                        // Steps 25 and 26 also need their unlockTable entry to be 1.
                        if (collide(bounds[0], bounds[1], bounds[2],
                            bounds[3], playerBounds[0], playerBounds[1], playerBounds[2], playerBounds[3], 4) < 3000)
                        {
                            if (this.stateValues[19] == 0)
                            {
                                stateValues[19] = 1;
                                vars[27] = 1;
                                vars[28] = 1;
                                setActorFrame(this.effects2[idx], 0, 11, this.player.posX,
                                    this.player.posY + hudOffsetY, 1, 32, 1, 1, -1,
                                    1, 0);
                                this.markEventTriggered(156);
                                // Keeps only the two low bits of the player's flags.
                                player.moveFlags &= 3;
                            }
                            else if (this.stateValues[24] == 0 && encounters[3][0][1][0] == 1)
                            {
                                stateValues[24] = 1;
                                vars[27] = 1;
                                vars[28] = 1;
                                setActorFrame(this.effects2[idx], 0, 11, this.player.posX,
                                    this.player.posY + hudOffsetY, 1, 32, 1, 1, -1,
                                    1, 0);
                                this.markEventTriggered(25);
                                player.moveFlags &= 3;
                            }
                            else if (this.stateValues[25] == 0 && encounters[11][0][1][0] == 1)
                            {
                                stateValues[25] = 1;
                                vars[27] = 1;
                                vars[28] = 1;
                                setActorFrame(this.effects2[idx], 0, 11, this.player.posX,
                                    this.player.posY + hudOffsetY, 1, 32, 1, 1, -1,
                                    1, 0);
                                this.markEventTriggered(26);
                                player.moveFlags &= 3;
                            }
                            else if (vars[27] == 0)
                            {
                                vars[27] = 1;
                                vars[28] = 1;
                                setActorFrame(this.effects2[idx], 0, 11, this.player.posX,
                                    this.player.posY + hudOffsetY, 1, 32, 1, 1, -1,
                                    1, 0);
                            }
                        }
                        else
                        {
                            // Runs every frame while the player is away and clears both approach
                            // variables, so the next approach fires again.
                            vars[27] = 0;
                            vars[28] = 0;
                            setActorFrame(this.effects2[idx], 0, 11, this.player.posX,
                                this.player.posY + hudOffsetY, 1, 32, 1, 0, -1,
                                1, 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves effects3 and bullets according to motionMode. effects3 only moves in modes 1 and 2,
     * and bullets in modes 0 to 4. Entries of both arrays are used without null checks, so every
     * slot must hold an object.
     */
    private void updateMovingObjects()
    {
        if (this.effects3 != null && this.effects3.length > 0)
        {
            if (this.motionMode == 1)
            {
                for (int idx = 0; idx < this.effects3.length; idx++)
                {
                    // Only objects whose x lies inside the 320-wide view, edges included, are
                    // animated; objects off screen stay frozen in place.
                    if (this.effects3[idx].posX >= this.cameraPos[0] &&
                        this.effects3[idx].posX <= this.cameraPos[0] + 320)
                    {
                        this.advanceActor(this.effects3[idx]);
                        if (this.effects3[idx].finished)
                        {
                            // Respawn x is spawnColumns[2 * idx] * 20 plus randomInt(20). For idx
                            // 2 this reads spawnColumns[4]; a value of 7 gives 140 plus the random
                            // part. y is left unchanged.
                            this.effects3[idx].posX = spawnPoints[idx << 1] * 20 + randomBelow(20);
                            this.effects3[idx].dirty = true;
                            this.handleKey(this.effects3[idx], 4, 1);
                        }
                    }
                }
            }
            else if (this.motionMode == 2)
            {
                for (int idx = 0; idx < this.effects3.length; idx++)
                {
                    // Horizontal drift by speed[0], with no vertical motion, and wrapping margins
                    // of 40 on x and 15 on y.
                    this.moveWithinBounds(this.effects3[idx], this.effects3[idx].dirs[0], 0, 40, 15);
                }
            }
        }
        if (this.bullets != null && this.bullets.length > 0)
        {
            if (this.motionMode == 0)
            {
                for (int idx = 0; idx < this.bullets.length; idx++)
                {
                    // Mode 0 passes zero deltas, so bullets stay put but still get the wrap check
                    // and advanceActor.
                    this.moveWithinBounds(this.bullets[idx], 0, 0, 10, 10);
                }
            }
            else if (this.motionMode == 1)
            {
                for (int idx = 0; idx < this.bullets.length; idx++)
                {
                    // Moves left by speed[0] and down by speed[0] * 3 when animState[0] is 0 or 1,
                    // otherwise by speed[0] * 2. For example, speed 2 gives dy 6 for animState 0
                    // and dy 4 for animState 2.
                    this.moveWithinBounds(this.bullets[idx], -this.bullets[idx].dirs[0],
                        this.bullets[idx].frameOffsets[0] != 0 && this.bullets[idx].frameOffsets[0] != 1 ?
                            this.bullets[idx].dirs[0] << 1 : this.bullets[idx].dirs[0] * 3, 10, 10);
                }
            }
            else if (this.motionMode == 2 || this.motionMode == 3 || this.motionMode == 4)
            {
                for (int idx = 0; idx < this.bullets.length; idx++)
                {
                    // x moves by speed[0] in all three modes. y moves by -2 in mode 4, by speed[1]
                    // in mode 2 and by +2 in mode 3.
                    this.moveWithinBounds(this.bullets[idx], this.bullets[idx].dirs[0],
                        (this.motionMode == 4) ? -2 : (this.motionMode == 2) ? this.bullets[idx].dirs[1] : 2,
                        10, 10);
                }
            }
        }
    }

    /**
     * Moves the actor and wraps it to the opposite side once it leaves the visible area.
     */
    private void moveWithinBounds(final Actor actor, final int deltaX, final int deltaY, final int boundsX, final int boundsY)
    {
        // A paused actor neither moves nor animates.
        if (actor.delay == 0)
        {
            actor.posX += deltaX;
            actor.posY += deltaY;
            // Horizontal exits take precedence, and only one edge is wrapped per call. With
            // cameraPos[0] 100 and boundsX 10, x of 90 or less jumps to 430, and x of 430 or more
            // jumps to 90.
            if (actor.posX <= this.cameraPos[0] - boundsX)
            {
                actor.posX = this.cameraPos[0] + 320 + boundsX;
            }
            else if (actor.posX >= this.cameraPos[0] + 320 + boundsX)
            {
                actor.posX = this.cameraPos[0] - boundsX;
            }
            else if (actor.posY >= this.cameraPos[1] + 200 + boundsY)
            {
                actor.posY = this.cameraPos[1] - boundsY;
            }
            else if (actor.posY <= this.cameraPos[1] - boundsY)
            {
                actor.posY = this.cameraPos[1] + 200 + boundsY;
            }
            // Animation advances after the position update, so it sees the wrapped coordinates.
            this.advanceActor(actor);
        }
    }


    /**
     * Reads three groups of status codes in priority order and handles only the first group that
     * is set. Each group is cleared before use so it is not seen on the next frame. The switch on
     * animFrames[currentSlot] picks the menu step, and menuPhase picks the behaviour inside it.
     */
    private void handleNpcInput()
    {
        if (this.getStatus(103) == 1 || this.getStatus( -6) == 1 ||
            this.getStatus( -5) == 1)
        {
            this.setStatus(103, 0);
            this.setStatus( -6, 0);
            this.setStatus( -5, 0);
            switch (this.animFrames[this.currentSlot])
            {
                case 0:
                {
                    if (this.menuPhase == 0)
                    {
                        // Looks up the player's partyData row at column 3 + 2 *
                        // choices[slot][0][1]; a choice value of 1 reads column 5. 0 moves to step
                        // 1, a positive value to step 3 phase 3, and -1 to step 3 phase 4. Any
                        // other negative value leaves the state unchanged.
                        if (partyData[player.currentAction][3 + (this.choices[this.currentSlot][this.animFrames[this.currentSlot]][1] << 1)] == 0)
                        {
                            this.animFrames[this.currentSlot] = 1;
                            this.menuPhase = 0;
                        }
                        else if (partyData[player.currentAction][3 + (this.choices[this.currentSlot][this.animFrames[this.currentSlot]][1] << 1)] > 0)
                        {
                            this.animFrames[this.currentSlot] = 3;
                            this.menuPhase = 3;
                        }
                        else if (partyData[player.currentAction][3 + (this.choices[this.currentSlot][this.animFrames[this.currentSlot]][1] << 1)] == -1)
                        {
                            this.animFrames[this.currentSlot] = 3;
                            this.menuPhase = 4;
                        }
                    }
                    break;
                }
                case 1:
                {
                    if (this.menuPhase == 0)
                    {
                        // price check
                        if (shopItems[itemIds[this.choices[this.currentSlot][this.animFrames[this.currentSlot]][0]]][0] == 1)
                        {
                            // The step is 1 here, so the item comes from choices[slot][1][0]. The
                            // price is computed into funds[1] from the player's baseValue, rarity
                            // colour and item id, and funds[0] holds what the player has.
                            this.player.cornerOffsets[1] = this.scaleValue(player.direction, GameScreen.rarityColor(
                                player.nextState), itemIds[this.choices[this.currentSlot][this.animFrames[this.currentSlot]][0]]);
                            // Enough funds go to step 2 phase 0, where the payment is made; too
                            // little goes to step 3 phase 1.
                            if (this.player.cornerOffsets[0] >= this.player.cornerOffsets[1])
                            {
                                this.animFrames[this.currentSlot] = 2;
                                this.menuPhase = 0;
                            }
                            else
                            {
                                this.animFrames[this.currentSlot] = 3;
                                this.menuPhase = 1;
                            }
                        }
                        else
                        {
                            // A locked item goes to step 3 phase 5 without computing a price.
                            this.animFrames[this.currentSlot] = 3;
                            this.menuPhase = 5;
                        }
                    }
                    else if (this.menuPhase == 1)
                    {
                        // Phase 1 of step 1 closes the menu: music resumes, busy clears, codes 7
                        // and mode 0 are applied, and the running script is cleared.
                        this.playMusic( cursorPositions[0][0], -1);
                        this.busy = false;
                        this.pushInt(this.actionCodes2, 7);
                        this.pushByte(this.modes, 0);
                        this.activeScript[0] = 0;
                    }
                    break;
                }
                case 2:
                {
                    if (this.menuPhase == 0)
                    {
                        // No funds check here. In this code, step 2 phase 0 is entered only from
                        // the funds check in step 1, which left the price in funds[1].
                        this.player.cornerOffsets[0] -= this.player.cornerOffsets[1];
                        // Fills the pair for the chosen slot: the marker column gets 1 and the
                        // next column gets the item id. A slot value of 2 writes columns 7 and 8.
                        partyData[this.player.currentAction][3 + (this.choices[this.currentSlot][0][
                            1] << 1)] = 1;
                        partyData[this.player.currentAction][3 + (this.choices[this.currentSlot][0][
                            1] << 1) + 1] = itemIds[this.choices[this.currentSlot][1][0]];
                        this.animFrames[this.currentSlot] = 3;
                        this.menuPhase = 0;
                    }
                    else if (this.menuPhase == 1)
                    {
                        // clear every slot that is marked with 1
                        for (int idx = 0; idx < 3; idx++)
                        {
                            // Only three pairs are scanned, columns 3 to 8. A cleared pair becomes
                            // 0 with its item column set to -1.
                            if (partyData[this.player.currentAction][3 + (idx << 1)] == 1)
                            {
                                partyData[this.player.currentAction][3 + (idx << 1)] = 0;
                                partyData[this.player.currentAction][3 + (idx << 1) + 1] = -1;
                            }
                        }
                        this.animFrames[this.currentSlot] = 3;
                        this.menuPhase = 2;
                    }
                    break;
                }
                case 3:
                {
                    if (this.menuPhase == 0)
                    {
                        // gameVars[32] chooses between closing the menu (0) and returning to step
                        // 0 (1). Script 29 sets it to 1 when it ends.
                        if (vars[32] == 0)
                        {
                            this.busy = false;
                            this.pushInt(this.actionCodes2, 7);
                            this.pushByte(this.modes, 0);
                            this.playMusic( cursorPositions[0][0], -1);
                            this.activeScript[0] = 0;
                        }
                        else if (vars[32] == 1)
                        {
                            this.animFrames[this.currentSlot] = 0;
                            this.menuPhase = 0;
                        }
                    }
                    else
                    {
                        if (this.menuPhase == 1)
                        {
                            // Phase 1 loads stage 1 first; every phase other than 0 then returns
                            // to a step chosen by gameVars[32].
                            this.loadStage(1);
                        }
                        if (vars[32] == 0)
                        {
                            this.animFrames[this.currentSlot] = 1;
                            this.menuPhase = 0;
                        }
                        else if (vars[32] == 1)
                        {
                            this.animFrames[this.currentSlot] = 0;
                            this.menuPhase = 0;
                        }
                    }
                    break;
                }
                default:
                {
                    break;
                }
            }
        }
        else if (this.getStatus( -7) == 1 || this.getStatus(
            -11) == 1)
        {
            this.setStatus( -7, 0);
            this.setStatus( -11, 0);
            switch (this.animFrames[this.currentSlot])
            {
                case 0:
                {
                    if (this.menuPhase == 0)
                    {
                        this.busy = false;
                        this.pushInt(this.actionCodes2, 7);
                        this.pushByte(this.modes, 0);
                        this.playMusic( cursorPositions[0][0], -1);
                        this.activeScript[0] = 0;
                    }
                    else if (this.menuPhase == 1)
                    {
                        // From step 0 phase 1, the state resetStageState opens with, this goes to
                        // step 1 phase 1, where the next first-group press closes the menu.
                        this.animFrames[this.currentSlot] = 1;
                        this.menuPhase = 1;
                    }
                    break;
                }
                case 1:
                {
                    if (this.menuPhase == 0)
                    {
                        // Same gameVars[32] choice as in step 3: 0 goes to step 1 phase 1, and 1
                        // goes back to step 0.
                        if (vars[32] == 0)
                        {
                            this.animFrames[this.currentSlot] = 1;
                            this.menuPhase = 1;
                        }
                        else if (vars[32] == 1)
                        {
                            this.animFrames[this.currentSlot] = 0;
                            this.menuPhase = 0;
                        }
                    }
                    break;
                }
                case 2:
                {
                    // Backs out of step 2: phase 0 returns to the price check and phase 1 returns
                    // to step 0.
                    if (this.menuPhase == 0)
                    {
                        this.animFrames[this.currentSlot] = 1;
                        this.menuPhase = 0;
                    }
                    else if (this.menuPhase == 1)
                    {
                        this.animFrames[this.currentSlot] = 0;
                        this.menuPhase = 0;
                    }
                    break;
                }
                default:
                {
                    break;
                }
            }
        }
        else if (this.getStatus(109) == 1)
        {
            this.setStatus(109, 0);
            switch (this.animFrames[this.currentSlot])
            {
                case 0:
                {
                    if (this.menuPhase == 0)
                    {
                        this.animFrames[this.currentSlot] = 2;
                        this.menuPhase = 1;
                    }
                    break;
                }
                default:
                {
                    break;
                }
            }
        }
    }

    /**
     * Advances the active script when a confirm or cancel key is pressed.
     */
    private void advanceScript()
    {
        // eventTable[id][1] is the script kind and eventTable[id][2] an index into scripts.
        // gameVars[43] counts lines, and reaching the array length ends the script.
        if (activeScript[0] > 0)
        {
            if (this.getStatus(103) == 1 || this.getStatus(-5) == 1 || this.getStatus(-6) == 1 || this.getStatus(-7) == 1)
            {
                // For kind 9 the statuses stay set so the second block below can act on them. For
                // other kinds they are cleared here, which also stops the second block from
                // firing.
                if (this.eventTable[activeScript[0]][1] != 9)
                {
                    this.setStatus(103, 0);
                    this.setStatus(-5, 0);
                    this.setStatus(-6, 0);
                    this.setStatus(-7, 0);
                }

                switch (this.eventTable[activeScript[0]][1])
                {
                    case 1:
                        vars[43]++;
                        // Kind 1 lines come from scripts[2][index]. When the counter reaches the
                        // end, the ending depends on the event id.
                        if (vars[43] >= this.textTable[2][this.eventTable[activeScript[0]][2]].length)
                        {
                            if (activeScript[0] == 31)
                            {
                                // Script 31 hands control to actors[gameVars[48]] and leaves
                                // gameVars[43] and [44] as they are.
                                this.scriptEnded = true;
                                activeScript[0] = 0;
                                this.busy = false;
                                this.handleKey(this.actors[vars[48]], 2, 1);
                            }
                            else if (activeScript[0] == 24 || activeScript[0] == 27 || activeScript[0] ==
                                28) {
                                // Setting storyFlags[16] stops the type 30 object in updateEnemies
                                // from marking event 24 again.
                                if (this.stateValues[16] == 0)
                                {
                                    this.stateValues[16] = 1;
                                }

                                activeScript[0] = 0;
                                vars[43] = 0;
                                vars[44] = 0;
                                // Ends by opening busy mode 12 through resetStageState instead of
                                // returning to normal play.
                                this.resetStageState();
                            }
                            else if (activeScript[0] == 29)
                            {
                                activeScript[0] = 0;
                                vars[43] = 0;
                                vars[44] = 0;
                                resetPlayerState();
                                initFormation();
                                this.stopMusic();
                                resetPlayerState();
                                initFormation();

                                this.renderer.updateScroll();
                                // Script 29 leaves the screen in busy mode 28 with gameVars[32]
                                // set to 1, so the menu steps in handleNpcInput return to step 0
                                // instead of closing.
                                vars[32] = 1;
                                this.busy = true;
                                this.pushInt(this.actionCodes2, 4);
                                this.pushByte(this.modes, 28);
                            }
                            else if (activeScript[0] == 39)
                            {
                                this.busy = false;
                                this.pushInt(this.actionCodes2, 7);
                                this.pushByte(this.modes, 0);
                                activeScript[0] = 0;
                                vars[43] = 0;
                                vars[44] = 0;
                                // Requires enemies to hold at least one entry when script 39 ends.
                                pushInt(this.enemies[0].history, 6);
                            }
                            else if (activeScript[0] == 156)
                            {
                                activeScript[0] = 0;
                                vars[43] = 0;
                                vars[44] = 0;
                                this.busy = false;
                                this.pushInt(this.actionCodes2, 7);
                                this.pushByte(this.modes, 0);
                                setFlags(true, 220, 0, 1, 1);
                            }
                            else if (activeScript[0] == 157)
                            {
                                activeScript[0] = 0;
                                vars[43] = 0;
                                vars[44] = 0;
                                this.busy = false;
                                this.pushInt(this.actionCodes2, 7);
                                this.pushByte(this.modes, 0);
                                vars[97] = 1;
                            }
                            else if (activeScript[0] == 158)
                            {
                                // Script 158 resets gameVars[47] and [44] and calls resetInput,
                                // without changing busy, codes or modes.
                                vars[47] = 0;
                                vars[44] = 0;
                                activeScript[0] = 0;
                                this.resetInput();
                            }
                            else
                            {
                                // Default kind 1 ending: return to normal play and reset both
                                // counters.
                                this.busy = false;
                                this.pushInt(this.actionCodes2, 7);
                                this.pushByte(this.modes, 0);
                                activeScript[0] = 0;
                                vars[43] = 0;
                                vars[44] = 0;
                            }
                            break;
                        }
                        else
                        {
                            // Not finished yet: clear gameVars[47], rebuild the formation and
                            // place the cursor at gameVars[13], gameVars[14] for the next line.
                            vars[47] = 0;
                            this.initFormation();
                            this.setActorFrame(this.cursor, 9, 9, vars[13],
                                vars[14], 1, 27, 1, 1, -1, 2, 1);
                        }
                    break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        vars[43]++;
                        // Kinds 2 to 6 read scripts[kind + 2], so kind 3 reads scripts[5]. Their
                        // ending clears the script without touching busy, codes or modes.
                        if (vars[43] >= this.textTable[this.eventTable[activeScript[0]][1] - 2 + 4][
                            this.eventTable[activeScript[0]][2]].length)
                        {
                            activeScript[0] = 0;
                            vars[43] = 0;
                            vars[44] = 0;
                        }
                        else
                        {
                            vars[47] = 0;
                            this.initFormation();
                            this.setActorFrame(this.cursor, 9, 9, vars[13],
                                vars[14], 1, 27, 1, 1, -1, 2, 1);
                        }
                        break;
                    case 8:
                        vars[43]++;
                        // Kind 8 reads scripts[0][0][index] and does not move the cursor between
                        // lines. Ids 1 to 11 mark event id + 11 when they end, so id 5 marks event
                        // 16.
                        if (vars[43] >= this.textTable[0][0][this.eventTable[activeScript[0]][2]].length)
                        {
                            if (activeScript[0] >= 1 && activeScript[0] <= 11)
                            {
                                this.markEventTriggered(activeScript[0] + 11);
                            }
                            if (activeScript[0] == 161) {
                                // Script 161 loads stage 1 before the common ending.
                                this.loadStage(1);
                            }
                            activeScript[0] = 0;
                            vars[43] = 0;
                            vars[44] = 0;
                            this.busy = false;
                            this.pushInt(this.actionCodes2, 7);
                            this.pushByte(this.modes, 0);
                        }
                        break;
                    case 15:
                        vars[43]++;
                        // Kind 15 reads scripts[3][index] and moves the cursor on each line like
                        // kind 1.
                        if (vars[43] >= this.textTable[3][this.eventTable[activeScript[0]][2]].length)
                        {
                            activeScript[0] = 0;
                            vars[43] = 0;
                            vars[44] = 0;
                            this.busy = false;
                            this.pushInt(this.actionCodes2, 7);
                            this.pushByte(this.modes, 0);
                        }
                        else
                        {
                            vars[47] = 0;
                            this.initFormation();
                            this.setActorFrame(this.cursor, 9, 9, vars[13],
                                vars[14], 1, 27, 1, 1, -1, 2, 1);
                        }
                        break;
                    case 16:
                        // Kind 16 does not advance the line counter. A press ends it only for id
                        // 167.
                        if (activeScript[0] == 167)
                        {
                            activeScript[0] = 0;
                            vars[43] = 0;
                            vars[44] = 0;
                            this.busy = false;
                            this.pushInt(this.actionCodes2, 7);
                            this.pushByte(this.modes, 0);
                        }
                        break;
                    default:
                        break;
                }
            }
            // Reached with statuses still set only for kind 9, because the first block cleared
            // them for every other kind.
            if (this.getStatus( -6) == 1 || this.getStatus(-5) == 1 ||
                this.getStatus(103) == 1)
            {
                if (this.eventTable[activeScript[0]][1] == 9)
                {
                    this.setStatus( -6, 0);
                    this.setStatus( -5, 0);
                    this.setStatus(103, 0);
                }
                switch (this.eventTable[activeScript[0]][1])
                {
                    case 9:
                        if (activeScript[0] == 128 || activeScript[0] == 129 || activeScript[0] == 160)
                        {
                            // First visit on stage 2: set storyFlags[26], return to normal play,
                            // call setFlags, and return at once.
                            if (this.menuChoice[0] == 2 && stateValues[26] == 0)
                            {
                                stateValues[26] = 1;

                                activeScript[0] = 0;
                                vars[47] = 0;
                                vars[44] = 0;
                                this.busy = false;
                                this.pushInt(this.actionCodes2, 7);
                                this.pushByte(this.modes, 0);
                                setFlags(true, 100, 0, 3, 1);
                                return;
                            }
                            else if (this.menuChoice[0] == 6 ||
                                this.menuChoice[0] == 14 ||
                                this.menuChoice[0] == 19)
                            {
                                // pay the price if the player can afford it
                                if (this.player.cornerOffsets[0] >= this.player.cornerOffsets[1])
                                {
                                    // Payment deducts funds[1], which must already hold the price.
                                    // It sets gameVars[51] to 3750 and calls resetInput while
                                    // staying in busy mode.
                                    this.player.cornerOffsets[0] -= this.player.cornerOffsets[1];
                                    vars[47] = 0;
                                    vars[44] = 0;
                                    vars[51] = 3750;
                                    activeScript[0] = 0;
                                    this.resetInput();
                                    return;
                                }
                                else
                                {
                                    // When the player cannot pay, the script ends and event 161 is
                                    // marked. advanceScript loads stage 1 when script 161 ends
                                    // under kind 8.
                                    activeScript[0] = 0;
                                    vars[47] = 0;
                                    vars[44] = 0;
                                    this.markEventTriggered(161);
                                }
                            }
                            else
                            {
                                vars[47] = 0;
                                vars[44] = 0;
                                activeScript[0] = 0;
                                this.resetInput();
                            }
                        }
                        else if (activeScript[0] >= 116 && activeScript[0] <= 125)
                        {
                            // Ids 116 to 125 change to the level held in gameVars[12] and return
                            // to normal play.
                            this.changeLevel(vars[12]);
                            vars[44] = 0;
                            vars[47] = 0;
                            activeScript[0] = 0;
                            this.busy = false;
                            this.pushInt(this.actionCodes2, 7);
                            this.pushByte(this.modes, 0);
                        }
                        break;
                    default:
                        break;
                }
            }
            else if (this.getStatus( -7) == 1)
            {
                this.setStatus( -7, 0);
                // This status cancels only kind 9 scripts, returning to normal play; for other
                // kinds it is cleared and ignored.
                if (this.eventTable[activeScript[0]][1] == 9)
                {
                    vars[44] = 0;
                    vars[47] = 0;
                    activeScript[0] = 0;
                    this.busy = false;
                    this.pushInt(this.actionCodes2, 7);
                    this.pushByte(this.modes, 0);
                }
            }
        }
    }


    /**
     * Opens busy mode 12, resets counters[0], joins buffers, resets player and formation, and
     * stops music. It may then open the menu, and it always recounts party members per group.
     */
    private void resetStageState()
    {
        this.busy = true;
        this.pushInt(this.actionCodes2, 4);
        this.pushByte(this.modes, 12);
        // A local alias of this object, so the write below changes this screen's own counters.
        GameScreen2 screen = this;
        screen.counters[0] = 0;
        this.joinBuffers();
        this.resetPlayerState();
        this.initFormation();
        this.stopMusic();

        // Opens the menu only when gameVars[52] is 0, tallies[2] is 0 and findSlot finds a
        // chestFlags entry equal to 2. Setting gameVars[52] means this runs once until other code
        // clears it.
        if (vars[52] == 0 && this.itemCounts[2] == 0 &&
            indexOfByte((byte) 2, this.skillTypes) >= 0)
        {
            vars[52] = 1;
            this.choices[0][0][0] = (byte) indexOfByte((byte) 2, this.skillTypes);
            this.choices[0][0][2] = 0;
            // With field 2 set to 0, field 1 always equals field 0, so slot 4 gives choices[0][0]
            // = {4, 4, 0}.
            this.choices[0][0][1] = (byte) (this.choices[0][0][0] - this.choices[0][0][2]);
            // Price for the slot comes from slotPrice, read later when payment is made.
            this.player.cornerOffsets[1] = getScaledValue((byte) 2, 1);
            this.animFrames[this.currentSlot] = 0;
            // The menu starts at step 0 phase 1, where only the second status group acts.
            this.menuPhase = 1;
        }

        // recount the party members per group
        for (int i = 18; i <= 27; i++)
        {
            // Ten group tallies live at indices 18 to 27, so partyData[member][1] must lie in
            // 0..9; group 3 increments tallies[21].
            this.itemCounts[i] = 0;
        }
        for (int i = 0; i < roleData.length; i++)
        {
            this.itemCounts[18 + this.partyData[roleData[i]][1]]++;
        }

    }

    /**
     * Ignores events whose eventTable[id][0] is 0. Ids 70 to 87 unlock itemUnlocks[id - 70] and
     * set the event bit only the first time. Ids 94 to 115 flip switchStates[id - 94] once, set
     * the bit and wake linked actors. Any other id just sets its bit.
     */
    private void markEventTriggered(final int eventId)
    {
        if (this.eventTable[eventId][0] == 0)
        {
            return;
        }
        if (((eventId >= 70 && eventId <= 87) || (eventId >= 94 && eventId <= 115)))
        {
            if (eventId >= 70 && eventId <= 87)
            {
                // A repeat unlock returns early, so the event bit is set only on the first unlock.
                if (shopItems[eventId - 70][0] == 0)
                {
                    shopItems[eventId - 70][0] = 1;
                }
                else
                {
                    return;
                }
            }
            else if (eventId >= 94 && eventId <= 115)
            {
                // A repeat switch returns without doing anything; the first one returns after
                // waking actors, skipping the final bit-setting line because the bit is set here.
                if (flagRows[eventId - 94][1] == 0)
                {
                    flagRows[eventId - 94][1] = 1;
                    this.pendingQueue = updateIntList(this.pendingQueue, eventId, 1, 1);
                    if (this.actors != null && this.actors.length > 0)
                    {
                        for (int idx = 0; idx < this.actors.length; idx++)
                        {
                            // Wakes actors whose linkId equals the switch index and whose
                            // animState[0] is still 0; event 100 wakes actors linked to switch 6.
                            if (this.actors[idx].type == eventId - 94 &&
                                this.actors[idx].frameOffsets[0] == 0)
                            {
                                this.handleKey(this.actors[idx], 1, 0);
                            }
                        }
                    }
                    return;
                }
                else
                {
                    return;
                }
            }
            else
            {
                return;
            }
        }
        this.pendingQueue = updateIntList(this.pendingQueue, eventId, 1, 1);
    }

    /**
     * Cancels the running script only when its kind is 0 or 7. It clears gameVars[38] and resets
     * effectSprite at the player, passing 0 in the argument position that updateEnemies sets to 0
     * when the player is away.
     */
    private void cancelPendingAction()
    {
        if (activeScript[0] > 0)
        {
            if (this.eventTable[activeScript[0]][1] == 0 ||
                this.eventTable[activeScript[0]][1] == 7)
            {
                activeScript[0] = 0;
                vars[38] = 0;
                this.setActorFrame(this.effectSprite, 5, 0, this.player.posX,
                    this.player.posY, 1, 32, 1, 0, -1, 1, 0);
            }
        }
    }

}
