/*
 * Runs one frame of game logic for a MIDP canvas. The state code in actionCodes2[0] picks between
 * menu, gameplay, special-stage and staged loading work. Before that switch, every loaded scripted
 * object gets its pending events run through processScriptEvent. The loading states spread heavy
 * work over many frames: counters2[2] counts the frames and counters2[3] holds how many frames the
 * state takes. When a loading state finishes, it calls setActionCode to hand over to the next
 * state, clears busy and sometimes sets transitioning. Gameplay, loaders and scripts all share the
 * short array scriptVars as their working memory.
 */
import javax.microedition.lcdui.Image;

/**
 * Holds the screen's object lists and image tables, which stay alive between frames; the loading
 * states in update2 replace or null them as rooms and levels change.
 */
public final class GameScreen2 extends GameConfig {
    /**
     * Released in state 41 once its 12-frame wait ends.
     */
    private Image[] iconImages = new Image[10];
    /**
     * Dropped in state 40 once that state's 12 frames have passed.
     */
    private Image bannerImage;
    /**
     * Reset to zero on every room change in state 34.
     */
    public int tickCount;
    /**
     * Only counters[0] and counters[5] are read here, as part of the test that starts a level
     * switch during gameplay.
     */
    private int[] counters = new int[]{0, 0, 0, 0, 0, 0};
    /**
     * While true, state 7 skips all gameplay logic but still runs the level-switch check and the
     * script updates; every loading state sets it back to false when it finishes.
     */
    private boolean busy;
    /**
     * Holds one entry per save slot, used as the second index into choices; each value must stay
     * below 5.
     */
    public byte[] animFrames = new byte[5];
    /**
     * Indexes animFrames and choices, so it must stay in the range 0 to 4.
     */
    public byte currentSlot;
    /**
     * Entry [0] of choices[currentSlot][animFrames[currentSlot]] is set to 1 in state 38 when the
     * loaded save index scriptVars[34] is positive.
     */
    public byte[][][] choices = new byte[5][5][3];
    /**
     * Entries [0] and [1] are the frame counter and limit for the timed states 40 and 41. Entries
     * [2] and [3] are the step counter and step count shared by all the loading states, so only
     * one loader can run at a time.
     */
    private int[] counters2 = new int[4];
    public PlayerState player;
    /**
     * enemies[0] acts as the leader for followers of kind 20. The array is set to null when a room
     * is left in state 34.
     */
    Monster[] enemies = new Monster[0];
    /**
     * Every entry runs its script events and is tested for closeness to the player; entry index i
     * is stored in scriptVars[48] as the current target.
     */
    private Actor[] actors = new Actor[0];
    /**
     * Its events are processed only once sprite row 27 holds an image.
     */
    private Actor cursor = new Actor();
    /**
     * Only entries with active set run their events.
     */
    private Actor[] effects2 = new Actor[0];
    /**
     * Processed only in state 27. Its spriteId of 45 chooses between reloading and flashing in
     * state 36, which nulls the field when it ends.
     */
    private Actor mapSprite;
    /**
     * Recreated with 12 event rows on every room load; its events run only once sprite row 26 has
     * an image.
     */
    private Actor effectSprite = new Actor();
    /**
     * Objects that the player collects on contact. flags[17] latches while the player is in range,
     * so an object that cannot be taken fires its effect only once per approach.
     */
    private GameObject[] hostiles = new GameObject[0];
    /**
     * Reward objects; each typeId minus 29 indexes the rewards table in state 7.
     */
    private GameObject[] effects = new GameObject[0];
    /**
     * Recreated with 30 event rows on every room load, and processed every frame in every state.
     */
    private Actor effectState = new Actor();
    /**
     * Only element 0 is tested for closeness, to start stage events from the current level's spawn
     * table.
     */
    private GameObject[] effectList = new GameObject[0];
    /**
     * Built in state 38 with 4 event rows and spriteId 39; its events run only in state 4 with
     * mode 1.
     */
    private Actor menuPanel = null;
    /**
     * The player position from computePosition. Dividing it by 320 and 240 gives a screen cell,
     * which is added to the room's offsets in roomInfo to get world cell coordinates.
     */
    private int[] cameraPos = new int[2];
    /**
     * Static, so it is shared by all instances; the player is placed at this point after a room
     * change.
     */
    private static int[] cameraPos2 = new int[2];
    private static int[] cameraBounds = new int[4];
    /**
     * Indexed by sprite id. A null row, or a null first image, means that sprite is not loaded,
     * and several event loops skip their object until it is.
     */
    private Image[][] tileImages = new Image[60][];
    /**
     * Slot 5 keeps the music loaded during the boot sequence in state 33.
     */
    private Object[] pool = new Object[10];
    /**
     * Element 0 is the state code the main switch dispatches on; it starts at 40, which shows the
     * banner first.
     */
    int[] actionCodes2 = new int[]{40, 33};
    /**
     * modes[0] is a sub-mode: 1 shows the menu panel in state 4, and 0 lets the script advance in
     * state 7.
     */
    public byte[] modes = new byte[2];
    /**
     * Holds the player's bounding box from computeBounds, used to place an effect at the box's top
     * centre.
     */
    private int[] bounds2 = new int[4];
    /**
     * Added to player.y when an actor is set to react to the player.
     */
    private int hudOffsetY = 80;
    private int[] dialogueFlags = new int[21];
    /**
     * 34 ints that state 33 restores from storage, each read as 4 bytes.
     */
    private int[] actionCodes = new int[34];
    private int[] resultData;

    /**
     * Per-frame update of the current game state; loading states advance one step per frame.
     */
    private void update2() {
        // Menu state with the panel shown: runs the panel's events from the last index down to the
        // first.
        if (actionCodes2[0] == 4 && modes[0] == 1 && menuPanel != null) {
            for (int i = menuPanel.path.length - 1; i >= 0; --i) {
                processScriptEvent(menuPanel.path[i], menuPanel);
            }
        }

        // The cursor and the effect sprite run their events only after their image rows 27 and 26
        // exist, so their scripts wait until their sprites are loaded.
        if (cursor != null && tileImages[27] != null && tileImages[27][0] != null) {
            for (int i = 0; i < cursor.path.length; ++i) {
                processScriptEvent(cursor.path[i], cursor);
            }
        }

        if (effectSprite != null && tileImages[26] != null && tileImages[26][0] != null) {
            for (int i = 0; i < effectSprite.path.length; ++i) {
                processScriptEvent(effectSprite.path[i], effectSprite);
            }
        }

        // effectState has no image gate, so its events run every frame whatever the state.
        if (effectState != null) {
            for (int i = 0; i < effectState.path.length; ++i) {
                processScriptEvent(effectState.path[i], effectState);
            }
        }

        if (effects2 != null) {
            for (int i = 0; i < effects2.length; ++i) {
                if (effects2[i] != null && effects2[i].active) {
                    for (int j = 0; j < effects2[i].path.length; ++j) {
                        processScriptEvent(effects2[i].path[j], effects2[i]);
                    }
                }
            }
        }

        // All actors run their script events in every state, before the state-specific work below.
        if (actors != null) {
            for (int i = 0; i < actors.length; ++i) {
                for (int j = 0; j < actors[i].path.length; ++j) {
                    processScriptEvent(actors[i].path[j], actors[i]);
                }
            }
        }

        // Dispatch on the current state code; a loading state moves on by calling setActionCode
        // once its step counter passes its limit.
        switch (actionCodes2[0]) {
            case 4:
                switch (modes[0]) {
                    // Sub-mode 11 only refreshes the player's frame.
                    case 11:
                        updatePlayerFrame();
                        break;
                    // Counts scriptVars[42] down and resets the three values once [42] + [41]*[43]
                    // drops to 60 or below. For example, a string of 29 characters and a square of
                    // 25 give 300/25 = 12, so [41] = 30/12 = 2. After that reset the sum is 215 +
                    // 2*25 = 265, so the next reset comes 205 frames later. If the square is above
                    // 300, the divisor is 0 and the division throws.
                    case 21:
                        --vars[42];
                        if (vars[42] + vars[41] * vars[43] <= 60) {
                            vars[65] = 300;
                            vars[41] =
                                    (short) ((textTable[2][0][1][0].length() + 1) /
                                            (vars[65] / GameUtils.characterWidth(fonts[0])));
                            vars[42] = 215;
                            vars[43] = 25;
                        }
                        break;
                    case 30:
                        // Counts down to zero and then stays there.
                        vars[39] = vars[39] > 0 ? (short) (vars[39] - 1) : 0;
                        break;
                    default:
                        break;
                }
                break;
            // Main gameplay state.
            case 7:
                if (!busy) {
                    // A value of 1 is a one-shot request that clears both offsets in [19] and
                    // [20].
                    if (this.vars[9] == 1) {
                        this.vars[9] = 0;
                        this.vars[19] = 0;
                        this.vars[20] = 0;
                    }

                    // While [21] counts down, [20] swings between -4 on odd counts and +4 on even
                    // counts, which gives a shake. When [21] reaches 0, [19] and [20] are zeroed
                    // first, then the next assignment sets [20] to 4 because 0 is even.
                    if (this.vars[21] > 0) {
                        --this.vars[21];
                        if (this.vars[21] == 0) {
                            this.vars[19] = 0;
                            this.vars[20] = 0;
                        }

                        this.vars[20] = (short) (this.vars[21] % 2 == 1 ? -4 : 4);
                    }

                    // Player events run only when the player's sprite row is loaded.
                    if (this.player != null && this.tileImages[this.player.frameIndex] != null) {
                        for (int i = 0; i < this.player.path.length; ++i) {
                            processScriptEvent(this.player.path[i], this.player);
                        }
                    }

                    if (enemies != null) {
                        for (int e = 0; e < enemies.length; ++e) {
                            if (enemies[e] != null) {
                                if (enemies[e].path != null) {
                                    for (int i = 0; i < enemies[e].path.length; ++i) {
                                        processScriptEvent(enemies[e].path[i], enemies[e]);
                                    }
                                }

                                // Only children whose alive flag is set and that have events run
                                // them.
                                if (enemies[e].parts != null) {
                                    for (int i = 0; i < enemies[e].parts.length; ++i) {
                                        if (enemies[e].parts[i].active &&
                                                enemies[e].parts[i].path != null) {
                                            for (int k = 0; k < enemies[e].parts[i].path.length; ++k) {
                                                processScriptEvent(enemies[e].parts[i].path[k],
                                                        enemies[e].parts[i]);
                                            }
                                        }
                                    }
                                }

                                // Each non-null slot object runs only its first event row.
                                if (enemies[e].subObjects != null) {
                                    for (int i = 0; i < enemies[e].subObjects.length; ++i) {
                                        if (enemies[e].subObjects[i] != null) {
                                            for (int k = 0; k < enemies[e].subObjects[i].length; ++k) {
                                                if (enemies[e].subObjects[i][k] != null) {
                                                    processScriptEvent(enemies[e].subObjects[i][k].path[0],
                                                            enemies[e].subObjects[i][k]);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Advances the player, then steps the three spawned object lists, before any
                    // distance tests use their positions.
                    advanceActor(this.player);
                    updateMonsters(this.hostiles);
                    updateMonsters(this.effects);
                    updateMonsters(this.effectList);

                    GameObject[] list = this.effectList;
                    // The spawn rows for the current level; row [0][0] names the sub-stage, [1][2]
                    // gives a value offset by 18, [1][3] must be 0 for the row to fire, and [1][4]
                    // is the stage event to play.
                    byte[][][] spawns = this.mapObjects[this.currentMap];
                    // While the player is within 3000 of effectList[0], the latch scriptVars[84]
                    // lets matching spawn rows fire only once. There is no break in the loop, so
                    // every matching row plays, and the last one decides [85]. Leaving the range
                    // clears the latch so that the next approach fires again.
                    if (list.length > 0 && list[0] != null) {
                        if (resolveContact(this.player, list[0], 2, 0, false) < 3000) {
                            if (this.vars[84] == 0) {
                                for (int i = 0; i < spawns.length; ++i) {
                                    if (spawns[i][0][0] == this.subStage && spawns[i][1][3] == 0) {
                                        this.vars[84] = 1;
                                        this.vars[85] = (short) (spawns[i][1][2] - 18);
                                        loadStage(spawns[i][1][4]);
                                    }
                                }
                            }
                        } else {
                            this.vars[84] = 0;
                        }
                    }

                    // A hostile within reach is taken only while its type count in levelCaps is
                    // below the cap. The cap is 999 when levelCaps[2] is 1 and 10 otherwise.
                    // Taking it records it in triggered, bumps the player's counter 5, starts
                    // frame 59 at the object's position, and removes it from the list.
                    list = this.hostiles;
                    if (list != null) {
                        for (int i = 0; i < list.length; ++i) {
                            if (list[i] != null) {
                                if (resolveContact(this.player, list[i], 2, 0, false) < 3000) {
                                    if (this.itemCounts[list[i].spriteId] <
                                            (this.itemCounts[2] == 1 ? 999 : 10)) {
                                        handleKeyPress(list[i].spriteId);
                                        // Index i is the object's position in hostiles, so the
                                        // triggered table relies on the list keeping the order it
                                        // was spawned in.
                                        this.tileData[this.currentMap][this.subStage][i] = 1;
                                        this.player.counters[5] = clampStep(this.player.counters[5], 1, 1, 3);
                                        setActorFrame(this.player, this.player.counters[5], 59, list[i].posX, list[i].posY,
                                                this.player.facing, 26, 1, 1, -1, 0, 1);
                                        list[i] = null;
                                    } else if (!list[i].flags[17]) {
                                        list[i].flags[17] = true;
                                        // The effect goes at the box's horizontal centre, 10 below
                                        // its top edge; for example, x 100 and width 30 give 115.
                                        this.bounds2 = getBounds((Actor) this.player);
                                        drawIcon(this.player, 18, this.bounds2[0] + (this.bounds2[2] >> 1),
                                                this.bounds2[1] + 10);
                                    }
                                } else if (list[i].flags[17]) {
                                    list[i].flags[17] = false;
                                }
                            }
                        }
                    }

                    // Rewards in range are applied once and then removed; leaving the range only
                    // resets the latch on rewards that remain.
                    list = this.effects;
                    if (list != null) {
                        for (int i = 0; i < list.length; ++i) {
                            if (list[i] != null) {
                                if (resolveContact(this.player, list[i], 2, 0, false) < 3000) {
                                    if (!list[i].flags[17]) {
                                        list[i].flags[17] = true;
                                        int[] rewards;
                                        // typeId must lie between 29 and 44, since the table has
                                        // 16 entries. For example, 29 maps to 1, 39 to 11, 40 to
                                        // 163 and 44 to 167; any other typeId throws an index
                                        // error.
                                        if ((rewards = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 163, 164, 165, 166,
                                                167})[list[i].spriteId - 29] == 167) {
                                            ++stateValues[10];
                                            // The value wraps to 0 when it reaches
                                            // getMarchFrame(); for example, with a result of 6,
                                            // the value 5 becomes 6 and then 0.
                                            stateValues[10] = stateValues[10] >= getMarchFrame() ? 0 : stateValues[10];
                                        }

                                        markEventTriggered(rewards[list[i].spriteId - 29]);
                                        list[i] = null;
                                    }
                                } else if (list[i].flags[17]) {
                                    list[i].flags[17] = false;
                                }
                            }
                        }
                    }

                    // With scriptVars[93] at 0, the result of isBlocked is ignored. Otherwise,
                    // once the player is not blocked at the offsets in [94] and [95], the action
                    // coded in [93] runs.
                    if (this.vars[93] == 0) {
                        updateCamera(this.player, 0, 0);
                    } else if (!updateCamera(this.player, this.vars[94], this.vars[95])) {
                        switch (this.vars[93]) {
                            case 1:
                                // The first actor of type 2 becomes the target. If there is none,
                                // [48] keeps whatever index it held before the call.
                                for (int i = 0; i < this.actors.length; ++i) {
                                    if (this.actors[i].type == 2) {
                                        this.vars[48] = (short) i;
                                        break;
                                    }
                                }

                                handleKey(this.actors[this.vars[48]], 2, 1);
                                break;
                            case 2:
                                setFlags(false, 0, 0, 0, 0);
                                markEventTriggered(157);
                                break;
                            case 3:
                                setFlags(false, 100, 0, -1, 1);
                                markEventTriggered(158);
                                break;
                            default:
                                break;
                        }
                    }

                    // The player runs through a fixed order: state machine, movement, collision,
                    // slope, then frame delta, physics and animation.
                    this.updateHeroInput();
                    this.moveSprite(this.player);
                    this.runScript(this.player, this.player);
                    // slope under the player sets the facing bits and the speed
                    if (this.transitionOffsets[this.player.frameOffsets[0]].length > 0 && this.player.timer >= 0) {
                        // Keeps the low two facing bits and clears bits 4 and 8. For example, an
                        // offset of -3 with facing 1 sets bit 4 and gives a speed of 3. A positive
                        // offset sets bit 8 for facing 1 and bit 4 for any other facing.
                        this.player.moveFlags &= 3;
                        if (this.transitionOffsets[this.player.frameOffsets[0]][this.player.timer] > 0) {
                            this.player.moveFlags |= this.player.facing == 1 ? 8 : 4;
                        } else if (this.transitionOffsets[this.player.frameOffsets[0]][this.player.timer] < 0) {
                            this.player.moveFlags |= this.player.facing == 1 ? 4 : 8;
                        }

                        this.player.knockback[0] =
                                Math.abs(this.transitionOffsets[this.player.frameOffsets[0]][this.player.timer]);
                    }

                    this.settleSprite(this.player);
                    this.spawnAttacks(this.player);
                    this.updateMonsters(this.player);
                    // While flags[1] is set, hit resolution and the player frame update are
                    // skipped.
                    if (!this.player.flags[1]) {
                        this.checkCollisions(this.player);
                        updatePlayerFrame();
                    }

                    if (enemies != null) {
                        for (int i = 0; i < enemies.length; ++i) {
                            if (enemies[i] != null) {
                                this.updateMonster(enemies[i]);
                                // Kind 20 followers die with enemies[0], so enemies[0] must be
                                // non-null while followers exist. When the leader is in another
                                // map index, the follower is flagged, made collidable, and moved
                                // to the leader's index at the first value of the last lookup
                                // entry for that index, then marked relinked.
                                if (enemies[i].typeId == 20) {
                                    if (!enemies[0].active) {
                                        enemies[i].active = false;
                                    } else if (enemies[i].frameOffsets[0] != enemies[0].frameOffsets[0]) {
                                        enemies[i].flags[11] = true;
                                        enemies[i].collidable = true;
                                        handleKey((Actor) enemies[i], (int) enemies[0].frameOffsets[0],
                                                (int) this.attackFrames[enemies[0].frameIndex][enemies[0].frameOffsets[0]]
                                                        [this.attackFrames[enemies[0].frameIndex][enemies[0].frameOffsets[0]]
                                                        .length - 1][0]);
                                        enemies[i].relinked = true;
                                    }
                                }
                            }
                        }
                    }

                    this.updateEnemies();
                    if (this.actors != null) {
                        for (int i = 0; i < this.actors.length; ++i) {
                            // Only actors whose delayTicks has reached zero are advanced.
                            if (this.actors[i] != null && this.actors[i].delay == 0) {
                                this.advanceActor(this.actors[i]);
                            }
                        }

                        // Targeting uses scriptVars[49] as a latch. While it is 0, the first actor
                        // whose box scores below 3000 against the player's becomes the target, and
                        // the break allows only one per frame. While it is set, the target is
                        // released once an actor of the same type scores 3000 or more; the match
                        // is by type, not by index.
                        for (int i = 0; i < this.actors.length; ++i) {
                            if (this.actors[i] != null) {
                                int[] actorBox = getBounds(this.actors[i]);
                                int[] playerBox = getBounds((Actor) this.player);
                                if (this.vars[49] == 0) {
                                    if (collide(actorBox[0], actorBox[1], actorBox[2], actorBox[3], playerBox[0],
                                            playerBox[1], playerBox[2], playerBox[3], 4) < 3000) {
                                        // On level 1 the target type is also copied into [33], and
                                        // [87] is set to 3.
                                        if (this.currentMap == 1) {
                                            this.vars[33] = (short) this.actors[i].type;
                                            this.vars[87] = 3;
                                            this.vars[88] = 0;
                                        }

                                        this.menuChoice[0] = this.actors[i].type;
                                        this.vars[49] = 1;
                                        this.vars[48] = (short) i;
                                        setActorFrame(this.actors[i], 0, 11, this.player.posX,
                                                this.player.posY + this.hudOffsetY, 1, 32, 1, 1, -1, 1, 0);
                                        break;
                                    }
                                } else if (this.menuChoice[0] == this.actors[i].type &&
                                        collide(actorBox[0], actorBox[1], actorBox[2], actorBox[3], playerBox[0],
                                                playerBox[1], playerBox[2], playerBox[3], 4) >= 3000) {
                                    this.vars[33] = -1;
                                    this.vars[49] = 0;
                                    setActorFrame(this.actors[i], 0, 11, this.player.posX,
                                            this.player.posY + this.hudOffsetY, 1, 32, 1, 0, -1, 1, 0);
                                }
                            }
                        }
                    }

                    this.updateMovingObjects();
                    // When scriptVars[22] is negative, zone events are checked only while [4] is
                    // 0. Otherwise they wait until there is no live leader enemy: the array is
                    // null or empty, or enemies[0] is dead. After that, [62] counts down to 0
                    // before the check runs every frame; a room change sets [62] to 5.
                    if (this.vars[22] < 0 || this.vars[22] >= 0 &&
                            (enemies == null || enemies != null &&
                                    (enemies.length == 0 ||
                                            enemies.length > 0 && !enemies[0].active))) {
                        if (this.vars[22] >= 0) {
                            if (this.vars[62] <= 0) {
                                checkZoneEvents(this.subStage);
                            } else {
                                --this.vars[62];
                            }
                        } else if (this.vars[4] == 0) {
                            checkZoneEvents(this.subStage);
                        }
                    }

                    updateStageEvents();
                    // While flags[9] is clear, the slope bits are dropped again unless the action
                    // code is 15, and flags[16] is cleared.
                    if (!this.player.flags[9]) {
                        if (this.player.frameTimes[0] != 15) {
                            this.player.moveFlags &= 3;
                        }

                        this.player.flags[16] = false;
                    }
                }

                // Runs even while busy. updateFlash is called here only when [58] is 0 and
                // counters[0] is positive, because of short-circuit evaluation. Once the flash
                // reports true with counters[5] at 2, the target level becomes current, sub-stage
                // 0 is chosen, and field [1][6] of every map record is zeroed. Then state 35
                // starts with its step counter at 0.
                if (this.vars[58] == 0 && this.counters[0] > 0 && updateFlash() && this.counters[5] == 2) {
                    this.currentMap = this.targetLevel;
                    this.subStage = 0;
                    if (this.encounters[this.currentMap].length > 0) {
                        for (int i = 0; i < this.encounters[this.currentMap].length; ++i) {
                            this.encounters[this.currentMap][i][1][6] = 0;
                        }
                    }

                    pushInt(this.actionCodes2, 35);
                    this.counters2[2] = 0;
                }

                updateStateMachine();
                // The script moves on only in mode 0 and while no transition is marked.
                if (modes[0] == 0 && !this.transitioning) {
                    updateScript();
                }
                break;
            // Special-stage state. triggerSpecial needs [44] and [47] to be positive and the
            // cooldown [68] to be 0; [68] counts down at the end of each frame while [47] is 1.
            case 27:
                if (vars[44] > 0 && this.vars[47] > 0 && this.vars[68] == 0) {
                    advanceScript();
                }

                updateFlash();
                if (mapSprite != null && activeScript[0] > 0 && eventTable[activeScript[0]][3] == 1) {
                    // Runs the map sprite's events from the last index down to the first. It stops
                    // as soon as an event nulls mapSprite.
                    for (int i = mapSprite.path.length - 1; i >= 0; --i) {
                        processScriptEvent(mapSprite.path[i], mapSprite);
                        if (mapSprite == null) {
                            break;
                        }
                    }
                }

                updateScript();
                break;
            // Full game load spread over 50 steps, with work on steps 2, 12, 16, 18, 20, 28, 32
            // and 36. The finish test uses a strict comparison, so the state ends on its 51st
            // frame.
            case 32:
                counters2[3] = 50;
                ++counters2[2];
                switch (counters2[2]) {
                    case 2:
                        releaseSpriteImages(33);
                        resetLayer(33);
                        releaseSpriteImages(39);
                        resetLayer(39);

                        for (int i = 1; i <= 21; ++i) {
                            releaseSpriteImages(i);
                            resetLayer(i);
                        }

                        releaseSpriteImages(29);
                        resetLayer(29);
                        releaseSpriteImages(30);
                        resetLayer(30);
                        releaseSpriteImages(37);
                        resetLayer(37);
                        releaseSpriteImages(41);
                        resetLayer(41);
                        releaseSpriteImages(42);
                        resetLayer(42);
                        resetLayer(25);
                        loadRoleAnimation(27);
                        loadImages(27);
                        loadRoleAnimation(26);
                        loadImages(26);
                        loadRoleAnimation(24);
                        // Slot 0 takes slot 24's tables by reference, so loadImages(0) loads role
                        // 24's images under slot 0, and both slots then share the same arrays.
                        tileRows[0] = tileRows[24];
                        tileMaps[0] = tileMaps[24];
                        idleFrames[0] = idleFrames[24];
                        attackFrames[0] = attackFrames[24];
                        jumpFrames[0] = jumpFrames[24];
                        loadImages(0);
                        break;
                    case 12:
                        loadRoleAnimation(31);
                        loadImages(31);
                        break;
                    case 16:
                        loadRoleAnimation(28);
                        loadRoleAnimation(29);
                        loadRoleAnimation(30);
                        loadRoleAnimation(32);
                        loadRoleAnimation(37);
                        break;
                    case 18:
                        loadImages(24);
                        break;
                    case 20:
                        // Each room is 4 bytes in roomInfo: the map id, then x and y cell offsets,
                        // then one more byte. So the visited count for a level is its row length
                        // divided by 4.
                        this.roomTable = readByteMatrix("/data/data/roomsinfo.mid");
                        this.zoneEvents = readByteCube("/data/data/rolejump.mid");
                        this.lastMap = this.currentMap;
                        this.visited = new byte[this.roomTable.length][];

                        for (int i = 0; i < this.roomTable.length; ++i) {
                            this.visited[i] = new byte[this.roomTable[i].length / 4];
                        }

                        // The new scriptVars array is all zeros, so [34] is 0 and loadGameState
                        // always runs here. resetLevel runs only if loading leaves [34] negative.
                        this.vars = new short[this.vars.length];
                        this.pendingQueue = new int[0];
                        if (this.vars[34] < 0) {
                            resetLevel();
                        } else {
                            loadGameState();
                            if (this.vars[34] < 0) {
                                resetLevel();
                            }
                        }

                        // Experience, lives and gold are reset after the save loads, whatever the
                        // save held.
                        this.player.score = 0;
                        this.player.lives = 2;
                        this.player.mode = 0;
                        loadChargeProgress();
                        break;
                    // Room setup step: picks the map and music group for the current room, loads
                    // its tiles and roles, marks it visited and builds the stage.
                    case 28: {
                        this.vars[35] = 0;
                        this.vars[86] = 0;
                        // [34] of 0 or more means a save was loaded; [86] records this, and every
                        // effects2 entry with sprite 29 is sent handleKey(0, 0).
                        if (this.vars[34] >= 0) {
                            this.vars[35] = 0;
                            this.vars[86] = 1;
                            if (effects2 != null) {
                                for (int i = 0; i < effects2.length; ++i) {
                                    if (effects2[i].frameIndex == 29) {
                                        handleKey(effects2[i], 0, 0);
                                    }
                                }
                            }
                        }

                        this.mapId = roomTable[currentMap][subStage << 2];
                        this.tmpMap = eventIndexFor(currentMap);
                        // The current group's module is dropped before musicId changes, so only
                        // the new group's module stays loaded.
                        deathFrames[musicId] = null;
                        this.musicId = templateId(tmpMap);
                        deathFrames[musicId] =
                                GameUtils.readShortMatrix(openResource("/data/data/mapmodule_" + musicId + ".mid"));

                        this.visited[currentMap][subStage] = 1;
                        loadSceneImage(tmpMap);
                        loadRoleAnimation(28);
                        loadRoleAnimation(29);
                        loadRoleAnimation(30);
                        loadRoleAnimation(32);
                        loadRoleAnimation(37);
                        loadImages(28);
                        loadImages(29);
                        loadImages(30);
                        loadImages(32);
                        loadImages(37);
                        // Music group 1 puts the player in key state 15 and any other group in 0;
                        // group 2 sets [90] to 2.
                        if (musicId == 1) {
                            handleKey((Actor) player, 15, 0);
                        } else {
                            handleKey((Actor) player, 0, 0);
                        }

                        if (this.musicId == 2) {
                            this.vars[90] = 2;
                        } else {
                            this.vars[90] = 0;
                        }

                        // Progress is the percentage of rooms visited; for example, 3 of 8 rooms
                        // give 300/8 = 37. A level with no rooms would divide by zero.
                        int visitedCount = 0;

                        for (int i = 0; i < this.visited[currentMap].length; ++i) {
                            if (this.visited[currentMap][i] == 1) {
                                ++visitedCount;
                            }
                        }

                        this.stateBytes[currentMap] =
                                (byte) (visitedCount * 100 / this.visited[currentMap].length);
                        // The effect objects are rebuilt with empty event buffers so the new room
                        // starts with no pending effect events.
                        this.effectSprite = new Actor();
                        this.effectSprite.path = new int[12][12];
                        this.effectState = new Actor();
                        this.effectState.path = new int[30][12];
                        this.vars[4] = 0;
                        loadMap(this.mapId);
                        buildSpawnPoints();
                        loadStage();
                        // Camera bounds are set from the stage start point before the player's
                        // camera position is read.
                        setCameraBounds(0, this.startX, this.startY, 0);
                        this.vars[87] = 0;
                        this.vars[88] = 0;
                        this.cameraPos = computeCameraPosition(this.player);
                        break;
                    }
                    // Builds the encounter, camera offsets, menu items and buffers, and records
                    // the level as the last one entered.
                    case 32:
                        loadEncounter();
                        applyCameraOffsets();
                        buildMenuItems();
                        joinBuffers();
                        this.lastMap = this.currentMap;
                        break;
                    // Spawns the room's reward and stage-trigger objects and starts the player's
                    // entry frame, choosing 81 or 80 from [90].
                    case 36:
                        this.effects = loadMapItems(this.subStage, this.attackTables[this.currentMap]);
                        this.vars[24] = 0;
                        this.effectList = createChargeObjects(this.subStage, this.mapObjects[this.currentMap]);
                        this.stunTimer[0] = 0;
                        setActorFrame(this.player, 19, this.vars[90] == 1 ? 81 : 80, 0, 0, this.player
                                .facing, 26, 1, 0, -1, 1, 0);
                        break;
                    default:
                        break;
                }

                // At the end, gameplay resumes in mode 0, the default music starts and the
                // transition mark is cleared.
                if (counters2[2] > counters2[3]) {
                    counters2[2] = 0;
                    pushInt(this.actionCodes2, 7);
                    pushByte(this.modes, 0);
                    this.busy = false;
                    playDefaultMusic();
                    this.transitioning = false;
                }
                break;
            // Boot load over 20 steps.
            case 33:
                ++counters2[2];
                counters2[3] = 20;
                switch (counters2[2]) {
                    case 6: {
                        // The first byte stored in saveBuffer becomes the save index in [34]; an
                        // empty store gives -1, which means no save.
                        Encoder store = new Encoder(rmsName);
                        byte[] data = new byte[]{-1};
                        if (store.size() == 0) {
                            data[0] = -1;
                        } else {
                            data = store.get(1);
                        }

                        this.vars[34] = (short) data[0];
                        store.close();
                        break;
                    }
                    // Clears scriptVars 100 to 107.
                    case 8:
                        for (int i = 0; i < 8; ++i) {
                            this.vars[i + 100] = 0;
                        }
                        break;
                    // Restores actionCodes from 4-byte words; a store of 34 codes holds 136 bytes.
                    // An empty store, or one of the wrong size, triggers saveStats. Each code
                    // comes from 4 bytes in a row; for example, code 1 comes from bytes 4 to 7.
                    // With no save, the codes are reset to zero instead of copied.
                    case 10: {
                        int[] values = new int[this.actionCodes.length];
                        byte[] word = new byte[4];
                        Encoder store;
                        if ((store = new Encoder("con1_qq_j")).size() == 0) {
                            this.saveScore();
                        } else {
                            byte[] data;
                            if ((data = store.get(1)).length != values.length << 2) {
                                store.reset();
                                this.saveScore();
                            }

                            int pos = 0;

                            for (int i = 0; i < values.length; ++i) {
                                for (int k = 0; k < word.length; ++k) {
                                    word[k] = data[pos++];
                                }

                                values[i] = (int) GameUtils.bytesToLong(word);
                            }

                            int source = 0;
                            if (this.vars[34] < 0) {
                                this.actionCodes = new int[34];
                            } else {
                                for (int i = 0; i < this.actionCodes.length; ++i) {
                                    this.actionCodes[i] = values[source++];
                                }
                            }
                        }

                        store.close();
                        // Loads music 5 into cache slot 5 and starts playback.
                        this.pool[5] = SoundPlayer.load("/data/music/music_5.mid", 1);
                        SoundPlayer.startPlayback(1);
                        break;
                    }
                    case 12:
                        loadLevel(49);
                        break;
                    default:
                        break;
                }

                // At 20 steps, the step count is preset to 50 for the next loader, stateValues[10]
                // is advanced with the same wrap, and state 42 begins.
                if (counters2[2] >= counters2[3]) {
                    counters2[2] = 0;
                    counters2[3] = 50;
                    ++stateValues[10];
                    stateValues[10] = stateValues[10] >= this.getMarchFrame() ? 0 : stateValues[10];
                    pushInt(this.actionCodes2, 42);
                }
                break;
            // Room change within the current level, over 10 steps.
            case 34:
                counters2[3] = 10;
                ++counters2[2];
                switch (counters2[2]) {
                    // Step 1 unloads the room's sprites, drops the enemies and the map sprite,
                    // then frees memory before any new data loads.
                    case 1:
                        for (int i = 1; i <= 21; ++i) {
                            releaseSpriteImages(i);
                            resetLayer(i);
                        }

                        this.enemies = null;
                        this.mapSprite = null;

                        for (int i = 44; i <= 48; ++i) {
                            releaseSpriteImages(i);
                            resetLayer(i);
                        }

                        releaseSpriteImages(29);
                        resetLayer(29);
                        releaseSpriteImages(30);
                        resetLayer(30);
                        releaseSpriteImages(37);
                        resetLayer(37);
                        releaseSpriteImages(41);
                        resetLayer(41);
                        releaseSpriteImages(42);
                        resetLayer(42);
                        resetLayer(25);
                        resetLayer(33);
                        releaseSpriteImages(33);
                        resetLayer(39);
                        releaseSpriteImages(39);
                        loadRoleAnimation(25);
                        System.gc();
                        cancelPendingAction();
                        break;
                    case 5: {
                        // The world cell coordinates of the room being left are stored in [17] and
                        // [18] before subStage changes. For example, camera x 650 with a room
                        // offset of 3 gives 650/320 + 3 = 5.
                        this.vars[17] =
                                (short) (this.cameraPos[0] / 320 +
                                        this.roomTable[this.currentMap][(this.subStage << 2) + 1]);
                        this.vars[18] =
                                (short) (this.cameraPos[1] / 240 +
                                        this.roomTable[this.currentMap][(this.subStage << 2) + 2]);

                        this.subStage = this.hitZone;
                        this.mapId = roomTable[currentMap][subStage << 2];
                        this.tmpMap = eventIndexFor(currentMap);
                        deathFrames[musicId] = null;
                        this.musicId = templateId(tmpMap);
                        deathFrames[musicId] =
                                GameUtils.readShortMatrix(openResource("/data/data/mapmodule_" + musicId + ".mid"));

                        this.visited[currentMap][subStage] = 1;
                        int visitedCount = 0;

                        for (int i = 0; i < this.visited[currentMap].length; ++i) {
                            if (this.visited[currentMap][i] == 1) {
                                ++visitedCount;
                            }
                        }

                        stateBytes[currentMap] =
                                (byte) (visitedCount * 100 / this.visited[currentMap].length);
                        this.effectSprite = new Actor();
                        this.effectSprite.path = new int[12][12];
                        this.effectState = new Actor();
                        this.effectState.path = new int[30][12];
                        this.vars[4] = 0;
                        loadMap(this.mapId);
                        buildSpawnPoints();
                        // The player gets a new 46-row event buffer. Its animation data is rebuilt
                        // for all 10 forms unless the current form's size entry and first
                        // animation value are both 1.
                        this.player.path = new int[46][12];
                        if (rewardTable[this.player.nextState][4] != 1 ||
                                this.player.animationData[this.player.nextState][0][0] != 1) {
                            this.player.animationData = new short[10][][];

                            for (int i = 0; i < this.player.animationData.length; ++i) {
                                this.player.animationData[i] =
                                        new short[GameObject.templateTable[this.player.typeId][rewardTable[i][1]][6]][16];
                            }

                            this.player.stateData = new byte[10];
                        }

                        loadStage();
                        cancelPendingAction();
                        setCameraBounds(0, this.startX, this.startY, 0);
                        // The player is placed at the shared point in cameraPos2 after the stage
                        // and camera bounds are set up.
                        GameObject.setPosition(this.player, cameraPos2[0], cameraPos2[1]);
                        break;
                    }
                    // Step 6 clears per-room script values. It sets the zone-check delay [62] to 5
                    // and clears the target [33] to -1. [87] becomes 0 when the level changed and
                    // 3 when it did not.
                    case 6:
                        this.cameraPos = computeCameraPosition(this.player);
                        applyCameraOffsets();
                        loadEncounter();
                        buildMenuItems();
                        setFacing(0, 0);
                        this.vars[35] = 0;
                        this.vars[1] = 0;
                        this.vars[55] = 0;
                        this.vars[24] = 0;
                        this.vars[61] = 0;
                        this.vars[76] = 0;
                        this.vars[49] = 0;
                        this.vars[33] = -1;
                        this.vars[93] = 0;
                        this.vars[96] = 0;
                        this.vars[62] = 5;
                        this.vars[15] = 0;
                        this.tickCount = 0;
                        this.effects = loadMapItems(this.subStage, this.attackTables[this.currentMap]);
                        this.effectList = createChargeObjects(this.subStage, this.mapObjects[this.currentMap]);

                        if (this.lastMap != this.currentMap) {
                            this.lastMap = this.currentMap;
                            this.vars[87] = 0;
                            this.vars[88] = 0;
                        } else {
                            this.vars[87] = 3;
                            this.vars[88] = 0;
                        }
                        break;
                    case 7:
                        System.gc();
                        break;
                    default:
                        break;
                }

                // The cell coordinates are recomputed here from the new room's camera, since those
                // from step 5 belong to the room that was left.
                if (counters2[2] >= counters2[3]) {
                    counters2[2] = 0;
                    this.vars[17] =
                            (short) (this.cameraPos[0] / 320 +
                                    this.roomTable[this.currentMap][(this.subStage << 2) + 1]);
                    this.vars[18] =
                            (short) (this.cameraPos[1] / 240 +
                                    this.roomTable[this.currentMap][(this.subStage << 2) + 2]);
                    busy = false;
                    pushInt(this.actionCodes2, 7);
                }
                break;
            // Level reload over 2 steps.
            case 35:
                counters2[3] = 2;
                ++counters2[2];
                switch (counters2[2]) {
                    case 1:
                        loadLevel();
                        break;
                    default:
                        break;
                }

                if (counters2[2] >= counters2[3]) {
                    counters2[2] = 0;
                    // The first time stateValues[21] is 1, the state detours to 37 to load level
                    // 48. It sets [22] so the detour happens once, and the break skips the normal
                    // return to gameplay.
                    if (stateValues[21] == 1 && stateValues[22] == 0) {
                        this.vars[16] = 48;
                        pushInt(this.actionCodes2, 37);
                        counters2[2] = 0;
                        stateValues[22] = 1;
                        break;
                    }

                    // The normal return: resumes gameplay, loads sprite 39, resets the HUD and
                    // starts the effect sprite at the HUD point held in [13] and [14].
                    playDefaultMusic();
                    busy = false;
                    pushInt(this.actionCodes2, 7);
                    pushByte(this.modes, 0);
                    loadRoleAnimation(39);
                    loadImages(39);
                    updateHudPosition();
                    setActorFrame(this.effectSprite, 9, 0, this.vars[13], this.vars[14], 1, 39, 1, 1, -1,
                            2, 1);
                }
                break;
            // Leaving the map sprite, over 10 steps. mapSprite must stay non-null until the end,
            // because its spriteId is read at steps 2 and 8 and at the finish.
            case 36:
                counters2[3] = 10;
                ++counters2[2];
                switch (counters2[2]) {
                    case 2:
                        if (this.mapSprite.frameIndex == 45) {
                            loadLevel();
                        }

                        System.gc();
                        break;
                    case 8:
                        // A one-time change, guarded by stateValues[17], resets buff 0. It picks
                        // the player's form from buffIndices, then copies image references inside
                        // sprite row 0 so that each slot shows the image tileMaps gives for that
                        // form.
                        if (this.mapSprite.frameIndex == 45 && stateValues[17] == 0) {
                            stateValues[17] = 1;
                            partyData[0][1] = 0;
                            weaponPower[0] = this.baseStats[partyData[0][1]][0];
                            this.player.nextState = partyData[this.player.currentAction][1];

                            for (int i = 0; i < prizeIds.length; ++i) {
                                this.tileImages[0][prizeIds[i]] =
                                        this.tileImages[0][this.skillTable[this.player.nextState][i]];
                            }

                            markEventTriggered(23);
                        }

                        playDefaultMusic();
                        break;
                    default:
                        break;
                }

                // Sprite 45 ends with a flash and any other sprite with the flash stopped; then
                // the map sprite is released.
                if (counters2[2] >= counters2[3]) {
                    counters2[2] = 0;
                    if (this.mapSprite.frameIndex == 45) {
                        startFlash(1, 16, 0);
                    } else {
                        stopFlash();
                    }

                    this.mapSprite = null;
                    pushInt(this.actionCodes2, 7);
                    pushByte(this.modes, 0);
                    this.busy = false;
                    this.transitioning = false;
                }
                break;
            // Loads the special level in [16] over 10 steps. Level 44 also unloads sprites 39 and
            // 33 first.
            case 37:
                counters2[3] = 10;
                ++counters2[2];
                switch (counters2[2]) {
                    case 2:
                        if (this.vars[16] == 44) {
                            resetLayer(39);
                            releaseSpriteImages(33);
                            resetLayer(33);
                        }

                        loadRoleAnimation(26);
                        loadImages(26);
                        loadRoleAnimation(31);
                        loadImages(31);
                        break;
                    case 8:
                        loadLevel(this.vars[16]);
                        break;
                    default:
                        break;
                }

                // Moves on to state 27 with transitioning set, so that once back in state 7 the
                // script waits until a later loader clears it. Levels 44, 46 and 47 flash with
                // mode 1, and 48 with mode 3.
                if (counters2[2] >= counters2[3]) {
                    counters2[2] = 0;
                    pushInt(this.actionCodes2, 27);
                    pushByte(this.modes, 0);
                    playMusic(6, -1);
                    this.busy = false;
                    this.transitioning = true;
                    switch (this.vars[16]) {
                        case 44:
                        case 46:
                        case 47:
                            startFlash(1, 16, 0);
                            break;
                        case 48:
                            startFlash(3, 16, 0);
                            break;
                        default:
                            break;
                    }
                }
                break;
            // Return to the menu over 10 steps: unloads the gameplay sprites, builds the menu
            // panel with four actor frames, and ends in state 4 with mode 1.
            case 38:
                counters2[3] = 10;
                ++counters2[2];
                switch (counters2[2]) {
                    case 2:
                        this.mapSprite = null;
                        releaseSpriteImages(49);
                        resetLayer(49);
                        break;
                    case 4:
                        this.menuPanel = new Actor();
                        this.menuPanel.path = new int[4][12];
                        this.menuPanel.frameIndex = 39;
                        resetLayer(26);
                        releaseSpriteImages(26);
                        resetLayer(24);
                        releaseSpriteImages(24);
                        resetLayer(0);
                        releaseSpriteImages(0);
                        resetLayer(31);
                        releaseSpriteImages(31);
                        resetLayer(37);
                        releaseSpriteImages(37);
                        loadRoleAnimation(33);
                        loadImages(33);
                        loadRoleAnimation(39);
                        loadImages(39);
                        loadRoleAnimation(27);
                        loadImages(27);
                        System.gc();
                        break;
                    case 8:
                        updateHudPosition();
                        setActorFrame(this.menuPanel, 0, 0, this.vars[13], this.vars[14], 1, 33, 1, 1, -1,
                                2, 1);
                        setActorFrame(this.menuPanel, 1, 1, this.vars[13], this.vars[14], 1, 33, 1, 0, -1,
                                2, 0);
                        setActorFrame(this.menuPanel, 2, 0, this.vars[13], this.vars[14], 1, 39, 1, 0, -1,
                                2, 1);
                        setActorFrame(this.menuPanel, 3, 2, this.vars[13], this.vars[14], 1, 33, 1, 1, -1,
                                2, 0);
                        resetPlayerState();
                        // A positive save index marks the current slot's choice entry.
                        if (this.vars[34] > 0) {
                            this.choices[this.currentSlot][this.animFrames[this.currentSlot]][0] = 1;
                        }

                        this.vars[73] = 0;
                        playMusic(5, -1);
                        break;
                    default:
                        break;
                }

                if (counters2[2] >= counters2[3]) {
                    pushInt(this.actionCodes2, 4);
                    pushByte(this.modes, 1);
                }
                break;
            // Shows the banner for 12 frames, releases it, presets the loader counters and moves
            // to state 41.
            case 40:
                ++counters2[0];
                counters2[1] = 12;
                if (counters2[0] >= counters2[1]) {
                    counters2[0] = 0;
                    if (bannerImage != null) {
                        this.bannerImage = null;
                    }

                    counters2[2] = 0;
                    counters2[3] = 50;
                    this.actionCodes2[0] = 41;
                }
                break;
            // After 12 more frames, releases the icons, loads the single image for sprite 34,
            // seeds stateValues[10] from randomIndex(6) and starts the boot load in state 33.
            case 41:
                ++counters2[0];
                counters2[1] = 12;
                if (counters2[0] >= counters2[1]) {
                    counters2[0] = 0;

                    for (int i = 0; i < this.iconImages.length; ++i) {
                        this.iconImages[i] = null;
                    }

                    counters2[2] = 0;
                    counters2[3] = 50;
                    this.tileImages[34] = new Image[1];
                    this.tileImages[34][0] = buildPngImage("/data/role/role_34_0.mid");
                    this.stateValues[10] = (short) randomBelow(6);
                    this.actionCodes2[0] = 33;
                }
                break;
            default:
                break;
        }

        // Cooldowns that run in every state: [68] counts down only while [47] is 1, and [74]
        // always counts down, stopping at zero.
        if (this.vars[47] == 1 && this.vars[68] > 0) {
            --this.vars[68];
        }

        if (this.vars[74] > 0) {
            --this.vars[74];
        }
    }
}
