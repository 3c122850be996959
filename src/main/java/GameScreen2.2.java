/*
 * Drives a menu-heavy screen: each call to update() reads pending status flags through getStatus,
 * changes the screen state, and then advances several counters. The current top-level state is
 * actionCodes2[0], and modes[0] picks a sub-state inside it. The confirm/back handlers move
 * between states with pushInt and pushByte, usually handing them the previous entry at index 1.
 * The menu flows keep their position in per-slot arrays: animFrames holds the step of the active
 * slot, menuPhase holds which message or outcome that step shows, choices holds the highlighted
 * row, and vars[8] holds the quantity being chosen. After the dispatch, and whatever state is
 * active, the method also counts down vars[3] and vars[29] and advances the playTime counters.
 */
import javax.microedition.lcdui.Image;

/**
 * Extends BaseCanvas, whose inherited members this class reads and writes directly: vars, status
 * flags, item tables, the player's pools and the music calls.
 */
public final class GameScreen2 extends GameConfig {

    /**
     * Used only to call refresh() when mode 24 is dismissed.
     */
    private GameScreen renderer;

    private Image[] iconImages = new Image[10];

    /**
     * Only index 0 is written in update(): it is reset to 0 when status -7 opens the state-4,
     * mode-11 menu.
     */
    private int[] counters = new int[]{0, 0, 0, 0, 0, 0};

    /**
     * Set true when play mode 0 hands control to a menu or sub-mode, and false when control
     * returns to mode 0; while true, mode 0 does not call handleInput.
     */
    private boolean busy = false;

    /**
     * Step of each slot's menu flow, indexed by currentSlot. In the mode-12 flows, step 0 picks an
     * entry, 1 adjusts the quantity in vars[8], 2 commits, and 3 shows a result that returns to 0
     * on confirm.
     */
    public byte[] animFrames = new byte[5];

    /**
     * Index into animFrames, choices and the slot tables (slotTypes, slotActions) for the menu
     * currently being driven.
     */
    public byte currentSlot = 0;

    /**
     * Sub-state next to animFrames. At step 3 it records which outcome was reached (for example 1
     * when the request is refused), and several steps act only when it is 0.
     */
    public byte menuPhase = 0;

    /**
     * Indexed [slot][row][field]; field 0 of row 0 is read everywhere as the highlighted entry,
     * and all three fields are reset together when the selection has to return to the top.
     */
    public byte[][][] choices = new byte[5][5][3];

    /**
     * Index 2 is cleared when mode 19 is confirmed; index 0 is reloaded from index 1 when state 42
     * is left by either key.
     */
    private int[] counters2 = new int[4];

    public PlayerState player;

    /**
     * Only element 0's kind is read, when mode 25 is dismissed, to decide whether event 127 fires.
     */
    Monster[] enemies = new Monster[0];

    /**
     * Passed to setActorFrame after the preview images in row 24 of tileImages are swapped.
     */
    private Actor cursor = new Actor();

    /**
     * State 27 takes status 109 only while this sprite's kind is 49.
     */
    private Actor mapSprite;

    /**
     * Divided by 320 and 240 to work out vars[17] and vars[18] when mode 13 is entered.
     */
    private int[] cameraPos = new int[2];

    /**
     * Rows 0 and 24 are rewritten in place: the entries at slotIndices are overwritten with
     * entries taken from the same row at groupTable positions.
     */
    private Image[][] tileImages = new Image[60][];

    /**
     * Status code used by some modes. Mode 5 leaves only when it equals -7, modes 33/34 clear it
     * after cycling, and mode 35 and applySelection receive it.
     */
    private int currentAction = 0;

    private int[] bounds = new int[4];

    /**
     * Index 0 is the state that update() dispatches on; index 1 is what the back handlers of modes
     * 3, 4 and 5 pass to pushInt. It starts as state 40 with 33 behind it.
     */
    int[] actionCodes2 = new int[]{40, 33};

    /**
     * Written back into actionCodes2[0] when state 29 is dismissed.
     */
    private int defaultAction = 0;

    /**
     * Index 0 is the sub-state dispatched inside states 4 and 7; index 1 is what the back handlers
     * pass to pushByte.
     */
    public byte[] modes = new byte[2];

    private int[] anchor = new int[2];

    private int[] bounds2 = new int[4];

    /**
     * Entries [0][0] and [1][0] are the track numbers passed to playMusic when a menu returns to
     * play.
     */
    private int[][] cursorPositions = new int[2][3];

    /**
     * Track replayed when state 29 is dismissed; a negative value leaves the music alone.
     */
    private int currentMusic = -1;

    /**
     * Passed to applySelection with the current option value in modes 33 and 34.
     */
    private byte cursorItem;

    /**
     * Option values that modes 33/34 cycle through; when null, no cycling happens, but resultData
     * is still read.
     */
    private byte[] colors;

    /**
     * In modes 33/34, index 2 is the position in colors, index 0 the value at that position, and
     * index 1 a copy of index 0 made on every call.
     */
    private int[] resultData;

    /**
     * Steps one tick of input handling and timers. Calls arrive with status flags already set, and
     * each handler resets the flags it consumed, so one press is not handled again on the next
     * call.
     */
    public final void update() {
        // State 29 reacts only to status -7. Clearing it brings back defaultAction and, when
        // currentMusic is not negative, restarts that track.
        if (this.actionCodes2[0] == 29) {
            if (getStatus(-7) == 1) {
                setStatus(-7, 0);
                this.actionCodes2[0] = this.defaultAction;
                if (this.currentMusic >= 0) playMusic(this.currentMusic, -1);
            }
        } else if (!this.inputLocked) {
            // While vars[44] is positive, the normal dispatch is skipped. The script advances only
            // when vars[47] is positive and vars[68] is 0.
            if (this.vars[44] > 0) {
                if (this.vars[47] > 0 && this.vars[68] == 0)
                    advanceScript();
            } else {
                // Only states 4, 7, 27 and 42 have handlers here; any other value of
                // actionCodes2[0] goes straight to the counters at the end.
                switch (this.actionCodes2[0]) {
                    case 4:
                        // processSelection runs before every state-4 mode handler, so those
                        // handlers see the selection it leaves behind.
                        processSelection();
                        switch (this.modes[0]) {
                            case 1:
                                // Nothing happens in mode 1 unless vars[73] is 1; the sign of
                                // vars[34] then chooses scriptA (positive) or scriptB (zero or
                                // negative).
                                if (this.vars[73] == 1) if (this.vars[34] > 0) {
                                    handleTitleMenu(this.scriptA);
                                } else {
                                    handleTitleMenu(this.scriptB);
                                }
                                break;
                            case 3:
                                // Statuses -3/102 set SoundPlayer option 1 to false and -4/104 set
                                // it to true. Each change is saved at once, and all statuses are
                                // reset so one press changes it only once.
                                if (getStatus(-3) == 1 || getStatus(102) == 1) {
                                    SoundPlayer.setOption((byte) 1, false);
                                    SoundPlayer.saveOptions();
                                    resetStatuses();
                                } else if (getStatus(-4) == 1 || getStatus(104) == 1) {
                                    SoundPlayer.setOption((byte) 1, true);
                                    SoundPlayer.saveOptions();
                                    resetStatuses();
                                }
                                // On -7 or -11, control goes back to the entries stored at index
                                // 1. The check of modes[0] comes after pushByte, so music resumes
                                // only when the restored mode is 1.
                                if (getStatus(-7) == 1 || getStatus(-11) == 1) {
                                    resetStatuses();
                                    pushInt(this.actionCodes2, this.actionCodes2[1]);
                                    pushByte(this.modes, this.modes[1]);
                                    if (this.modes[0] == 1)
                                        playMusic(this.cursorPositions[0][0], -1);
                                }
                                break;
                            case 4:
                                // Pages vars[66] through 0..vars[67]-1 and wraps at both ends.
                                // With vars[67]=2, stepping down from 0 gives -1 and wraps to 1,
                                // and stepping up from 1 gives 2, which is more than 1, so it
                                // wraps to 0.
                                if (getStatus(102) == 1 || getStatus(-3) == 1) {
                                    resetStatuses();
                                    this.vars[66] = (short) (this.vars[66] - 1);
                                    if (this.vars[66] < 0)
                                        this.vars[66] = (short) (this.vars[67] - 1);
                                } else if (getStatus(-4) == 1 || getStatus(104) == 1) {
                                    resetStatuses();
                                    this.vars[66] = (short) (this.vars[66] + 1);
                                    if (this.vars[66] > this.vars[67] - 1)
                                        this.vars[66] = 0;
                                }
                                if (getStatus(-7) == 1 || getStatus(-11) == 1) {
                                    resetStatuses();
                                    pushInt(this.actionCodes2, this.actionCodes2[1]);
                                    pushByte(this.modes, this.modes[1]);
                                    if (this.modes[0] == 1)
                                        playMusic(this.cursorPositions[0][0], -1);
                                }
                                break;
                            case 5:
                                // Mode 5 ignores status flags and leaves only when currentAction
                                // is -7, restoring the saved state and mode like modes 3 and 4.
                                if (this.currentAction == -7) {
                                    resetStatuses();
                                    pushInt(this.actionCodes2, this.actionCodes2[1]);
                                    pushByte(this.modes, this.modes[1]);
                                    if (this.modes[0] == 1)
                                        playMusic(this.cursorPositions[0][0], -1);
                                }
                                break;

                            case 11:
                                // For a slot of type 22 on step 0, the preview images are rebuilt
                                // only when the highlighted entry differs from vars[46]. vars[46]
                                // keeps the entry last previewed, so the copy runs once per change
                                // of selection and not on every call.
                                if (this.itemKinds[this.currentSlot] == 22 && this.animFrames[this.currentSlot] == 0 && this.choices[this.currentSlot][0][0] != this.vars[46]) {
                                    this.vars[46] = (short) this.choices[this.currentSlot][0][0];
                                    // The group comes from itemTable[itemIds[entry]][1]; position
                                    // j of that groupTable row gives the source column in row 24
                                    // for each slotIndices[j].
                                    for (int j = 0; j < this.prizeIds.length; j++)
                                        this.tileImages[24][this.prizeIds[j]] = this.tileImages[24][this.skillTable[this.partyData[this.roleData[this.vars[46]]][1]][j]];
                                    setActorFrame(this.cursor, 11, 52, this.vars[13], this.vars[14], 1, 24, 1, 1, -1, 2, 0);
                                }
                                // Statuses -6, -5 and 103 all count as confirm here; each slot
                                // type then advances its own step.
                                if (getStatus(-6) == 1 || getStatus(-5) == 1 || getStatus(103) == 1) {
                                    resetStatuses();
                                    switch (this.itemKinds[this.currentSlot]) {
                                        case 22:
                                            switch (this.animFrames[this.currentSlot]) {
                                                case 0:
                                                    // When itemTable[id][0] is not positive, confirm
                                                    // does nothing, because the else belongs to the
                                                    // inner test. Otherwise an entry that is not the
                                                    // equipped id calls changeLevel and shows step 3
                                                    // with phase 0, while the equipped one shows step 3
                                                    // with phase 1.
                                                    if (this.partyData[this.roleData[this.choices[this.currentSlot][0][0]]][0] > 0) if (this.player.currentAction != this.roleData[this.choices[this.currentSlot][0][0]]) {
                                                        changeLevel(this.roleData[this.choices[this.currentSlot][0][0]]);
                                                        this.animFrames[this.currentSlot] = 3;
                                                        this.menuPhase = 0;
                                                    } else {
                                                        this.animFrames[this.currentSlot] = 3;
                                                        this.menuPhase = 1;
                                                    }
                                                    break;
                                                // Confirming the step-3 result goes back to the
                                                // list.
                                                case 3:
                                                    this.animFrames[this.currentSlot] = 0;
                                                    this.menuPhase = 0;
                                                    break;
                                            }
                                            break;
                                        case 23:
                                            switch (this.animFrames[this.currentSlot]) {
                                                case 0:
                                                    // Acts only for kinds 12..17 with a positive
                                                    // itemCounts entry; any other kind leaves the step
                                                    // unchanged. Kinds 12-14 need speedLimits[0] below
                                                    // speedLimits[1], kind 15 needs sizes[0] below
                                                    // sizes[1], kind 16 is always allowed, and kind 17
                                                    // needs mapIndex not 0 and cleared not 1. An allowed
                                                    // kind moves to step 2; a refused one moves to step
                                                    // 3 with phase 1.
                                                    if (this.slotKinds[this.choices[this.currentSlot][0][0]] >= 12 && this.slotKinds[this.choices[this.currentSlot][0][0]] <= 17 && this.itemCounts[this.slotKinds[this.choices[this.currentSlot][0][0]]] > 0) if (this.slotKinds[this.choices[this.currentSlot][0][0]] >= 12 && this.slotKinds[this.choices[this.currentSlot][0][0]] <= 14) {
                                                        if (this.player.speedLimits[0] < this.player.speedLimits[1]) {
                                                            this.animFrames[this.currentSlot] = 2;
                                                        } else {
                                                            this.animFrames[this.currentSlot] = 3;
                                                            this.menuPhase = 1;
                                                        }
                                                    } else if (this.slotKinds[this.choices[this.currentSlot][0][0]] == 15) {
                                                        if (this.player.size[0] < this.player.size[1]) {
                                                            this.animFrames[this.currentSlot] = 2;
                                                        } else {
                                                            this.animFrames[this.currentSlot] = 3;
                                                            this.menuPhase = 1;
                                                        }
                                                    } else if (this.slotKinds[this.choices[this.currentSlot][0][0]] == 16) {
                                                        this.animFrames[this.currentSlot] = 2;
                                                    } else if (this.slotKinds[this.choices[this.currentSlot][0][0]] == 17) {
                                                        if (this.currentMap != 0 && this.cleared != 1) {
                                                            this.animFrames[this.currentSlot] = 2;
                                                        } else {
                                                            this.animFrames[this.currentSlot] = 3;
                                                            this.menuPhase = 1;
                                                        }
                                                    }
                                                    break;
                                                case 2:
                                                    // useConsumable runs on the second confirm, after
                                                    // step 0 has already checked the kind.
                                                    useConsumable(this.slotKinds[this.choices[this.currentSlot][0][0]]);
                                                    // Kind 17 does not show a step-3 result. It resets
                                                    // the slot, returns to state 7 mode 0, clears busy,
                                                    // locks input, starts a flash and sets nextState to
                                                    // 1.
                                                    if (this.slotKinds[this.choices[this.currentSlot][0][0]] == 17) {
                                                        this.animFrames[this.currentSlot] = 0;
                                                        this.menuPhase = 0;
                                                        pushInt(this.actionCodes2, 7);
                                                        pushByte(this.modes, 0);
                                                        this.busy = false;
                                                        this.inputLocked = true;
                                                        // When vars[90] is 1, entry 24 of hitBoxes,
                                                        // directions, offsets, targetIds and sizeList is
                                                        // copied into entry 0. Gold is reduced by
                                                        // scaleValue(50), vars[90] is cleared and
                                                        // stats[19][1] is set to 80.
                                                        if (this.vars[90] == 1) {
                                                            this.tileRows[0] = this.tileRows[24];
                                                            this.tileMaps[0] = this.tileMaps[24];
                                                            this.idleFrames[0] = this.idleFrames[24];
                                                            this.attackFrames[0] = this.attackFrames[24];
                                                            this.jumpFrames[0] = this.jumpFrames[24];
                                                            this.player.posY -= scale(50);
                                                            this.vars[90] = 0;
                                                            this.player.path[19][1] = 80;
                                                        }
                                                        startFlash(2, 16, 2);
                                                        this.targetLevel = 1;
                                                        // This break leaves the step switch, so the step-3
                                                        // assignments below run only for kinds other than
                                                        // 17.
                                                        break;
                                                    }
                                                    this.animFrames[this.currentSlot] = 3;
                                                    this.menuPhase = 0;
                                                    break;
                                                case 3:
                                                    this.animFrames[this.currentSlot] = 0;
                                                    this.menuPhase = 0;
                                                    break;
                                            }
                                            break;
                                    }
                                }
                                // -7 and -11 are cleared one by one here instead of through
                                // resetStatuses, so any other pending status stays set.
                                if (getStatus(-7) == 1 || getStatus(-11) == 1) {
                                    setStatus(-7, 0);
                                    setStatus(-11, 0);
                                    switch (this.animFrames[this.currentSlot]) {
                                        // Leaving from step 0 returns to state 7 mode 0 and
                                        // rebuilds the slotIndices entries of tileImages row 0
                                        // from the groupTable row picked by player.typeIndex.
                                        case 0:
                                            pushInt(this.actionCodes2, 7);
                                            pushByte(this.modes, 0);
                                            playMusic(this.cursorPositions[0][0], -1);
                                            this.busy = false;
                                            for (int j = 0; j < this.prizeIds.length; j++)
                                                this.tileImages[0][this.prizeIds[j]] = this.tileImages[0][this.skillTable[this.player.nextState][j]];
                                            break;
                                        case 1:
                                            this.animFrames[this.currentSlot] = 0;
                                            break;
                                        // Back from step 2 returns to step 1 for type-22 slots and
                                        // to step 0 for type-23 slots; step 3 has no back action.
                                        case 2:
                                            if (this.itemKinds[this.currentSlot] == 22)
                                                this.animFrames[this.currentSlot] = 1;
                                            if (this.itemKinds[this.currentSlot] == 23)
                                                this.animFrames[this.currentSlot] = 0;
                                            break;
                                    }
                                }
                                break;
                            case 12:
                                // For action 27, the quantity in vars[8] can change only on step 1
                                // with phase 0. The holding cap is 999 when itemCounts[2] is 1 and
                                // 10 otherwise, and vars[8] itself stays below 100.
                                if (this.slotActions[this.currentSlot] == 27 && this.animFrames[this.currentSlot] == 1 && this.menuPhase == 0) {
                                    if (getStatus(102) == 1 || getStatus(-3) == 1) {
                                        resetStatuses();
                                        // A single step down never takes the quantity below 1.
                                        if (this.vars[8] > 1) {
                                            this.vars[8] = (short) (this.vars[8] - 1);
                                        }
                                    } else if (getStatus(-4) == 1 || getStatus(104) == 1) {
                                        resetStatuses();
                                        byte type;
                                        type = this.skillTypes[this.choices[this.currentSlot][0][0]];
                                        // The test is strict, but it is made before the increment,
                                        // so holdings can reach the cap exactly. With 8 held and a
                                        // cap of 10, vars[8]=1 becomes 2 (total 10), after which
                                        // 10 < 10 fails and the quantity stays.
                                        if (this.itemCounts[type] + this.vars[8] < ((this.itemCounts[2] == 1) ? 999 : 10) && this.vars[8] < 99)
                                            this.vars[8] = (short) (this.vars[8] + 1);
                                    } else if (getStatus(-1) == 1 || getStatus(116) == 1) {
                                        resetStatuses();
                                        int stat1, stat2, stat3;
                                        byte type;
                                        type = this.skillTypes[this.choices[this.currentSlot][0][0]];
                                        if (this.itemCounts[type] + this.vars[8] < ((this.itemCounts[2] == 1) ? 999 : 10) && this.vars[8] < 99) {
                                            // step up by 10, limited by the stock cap and by 99
                                            stat2 = 10;
                                            stat1 = 10;
                                            stat3 = 10;
                                            // stat1 shrinks the step when adding 10 would pass the
                                            // cap. With 3 held, vars[8]=2 and cap 10: 5 < 10 and
                                            // 15 > 10, so stat1 = 10 - 5 = 5.
                                            if (this.itemCounts[type] + this.vars[8] < ((this.itemCounts[2] == 1) ? 999 : 10) && this.itemCounts[type] + this.vars[8] + 10 > ((this.itemCounts[2] == 1) ? 999 : 10))
                                                stat1 = ((this.itemCounts[2] == 1) ? 999 : 10) - (this.itemCounts[type] + this.vars[8]);
                                            // stat3 shrinks the step near 99. For vars[8]=95 with
                                            // cap 999, stat3 = 4 and the quantity lands on 99.
                                            if (this.vars[8] < 99 && this.vars[8] + 10 > 99)
                                                stat3 = 99 - this.vars[8];
                                            // stat2 ends up as the smallest of 10, stat1 and
                                            // stat3. In the example with 3 held, it is 5, which
                                            // leaves vars[8] at 7 and the total at exactly 10.
                                            if (10 > stat1)
                                                stat2 = stat1;
                                            if (stat2 > stat3)
                                                stat2 = stat3;
                                            this.vars[8] = (short) (this.vars[8] + stat2);
                                        }
                                    } else if (getStatus(-2) == 1 || getStatus(98) == 1) {
                                        resetStatuses();
                                        if (this.vars[8] > 1) {
                                            // The large step down takes 10 away first and then
                                            // clamps, so 4 becomes -6 and then 1, while 15 becomes
                                            // 5.
                                            this.vars[8] = (short) (this.vars[8] - 10);
                                            if (this.vars[8] < 1)
                                                this.vars[8] = 1;
                                        }
                                    }
                                }
                                // For action 28 the quantity is bounded by the count held,
                                // itemCounts[skillIds[entry]], rather than by a holding cap.
                                if (this.slotActions[this.currentSlot] == 28 && this.animFrames[this.currentSlot] == 1 && this.menuPhase == 0) {
                                    if (getStatus(102) == 1 || getStatus(-3) == 1) {
                                        resetStatuses();
                                        if (this.vars[8] > 1) {
                                            this.vars[8] = (short) (this.vars[8] - 1);
                                        }
                                    } else if (getStatus(-4) == 1 || getStatus(104) == 1) {
                                        resetStatuses();
                                        byte type;
                                        type = this.skillIds[this.choices[this.currentSlot][0][0]];
                                        if (this.vars[8] < this.itemCounts[type])
                                            this.vars[8] = (short) (this.vars[8] + 1);
                                    } else if (getStatus(-1) == 1 || getStatus(116) == 1) {
                                        resetStatuses();
                                        byte type;
                                        type = this.skillIds[this.choices[this.currentSlot][0][0]];
                                        // A step up of 10 that would pass the held count snaps to
                                        // that count. With 25 held, 12 becomes 22 and then 25.
                                        if (this.vars[8] < this.itemCounts[type] - 10) {
                                            this.vars[8] = (short) (this.vars[8] + 10);
                                        } else {
                                            this.vars[8] = (short) this.itemCounts[type];
                                        }
                                    } else if (getStatus(-2) == 1 || getStatus(98) == 1) {
                                        resetStatuses();
                                        // The large step down stops at 1: 15 becomes 5, and 7
                                        // becomes 1.
                                        if (this.vars[8] > 10) {
                                            this.vars[8] = (short) (this.vars[8] - 10);
                                        } else {
                                            this.vars[8] = 1;
                                        }
                                    }
                                }
                                // Because back is handled in the else-if below, a confirm status
                                // on the same call takes priority and back is ignored.
                                if (getStatus(-6) == 1 || getStatus(-5) == 1 || getStatus(103) == 1) {
                                    resetStatuses();
                                    switch (this.slotActions[this.currentSlot]) {
                                        case 27:
                                            switch (this.animFrames[this.currentSlot]) {
                                                case 0:
                                                    // The quantity resets to 1 before pricing. Types 0-2
                                                    // already held go to step 3 with phase 4. If
                                                    // getBaseValue at quantity 1 is more than pool[0],
                                                    // the result is step 3 with phase 1. An affordable
                                                    // entry that is at its limit gives phase 2, types
                                                    // 8-17 go to the quantity step, and anything else is
                                                    // priced into pool[1] and goes straight to step 2.
                                                    if (this.menuPhase == 0) {
                                                        this.vars[8] = 1;
                                                        if (this.skillTypes[this.choices[this.currentSlot][0][0]] >= 0 && this.skillTypes[this.choices[this.currentSlot][0][0]] <= 2 && this.itemCounts[this.skillTypes[this.choices[this.currentSlot][0][0]]] > 0) {
                                                            this.animFrames[this.currentSlot] = 3;
                                                            this.menuPhase = 4;
                                                        } else if (this.player.cornerOffsets[0] >= getScaledValue(this.skillTypes[this.choices[this.currentSlot][0][0]], this.vars[8])) {
                                                            // && binds tighter than ||. For types up to 17 the
                                                            // limit is the holding cap, and for types from 18 it
                                                            // is itemIds already holding 30 or more entries.
                                                            if (this.skillTypes[this.choices[this.currentSlot][0][0]] <= 17 && this.itemCounts[this.skillTypes[this.choices[this.currentSlot][0][0]]] >= ((this.itemCounts[2] == 1) ? 999 : 10) || this.skillTypes[this.choices[this.currentSlot][0][0]] >= 18 && this.roleData.length >= 30) {
                                                                this.animFrames[this.currentSlot] = 3;
                                                                this.menuPhase = 2;
                                                            } else if (this.skillTypes[this.choices[this.currentSlot][0][0]] >= 8 && this.skillTypes[this.choices[this.currentSlot][0][0]] <= 17) {
                                                                this.animFrames[this.currentSlot] = 1;
                                                                this.menuPhase = 0;
                                                            } else {
                                                                this.player.cornerOffsets[1] = getScaledValue(this.skillTypes[this.choices[this.currentSlot][0][0]], this.vars[8]);
                                                                this.animFrames[this.currentSlot] = 2;
                                                                this.menuPhase = 0;
                                                            }
                                                        } else {
                                                            this.animFrames[this.currentSlot] = 3;
                                                            this.menuPhase = 1;
                                                        }
                                                        break;
                                                    }
                                                    // Reached on step 0 only with phase 1 or 2 still
                                                    // set; the flow then restarts at the commit step
                                                    // with quantity 1 and phase 0.
                                                    if (this.menuPhase == 1 || this.menuPhase == 2) {
                                                        this.vars[8] = 1;
                                                        this.animFrames[this.currentSlot] = 2;
                                                        this.menuPhase = 0;
                                                    }
                                                    break;
                                                case 1:
                                                    if (this.menuPhase == 0) {
                                                        // The price for the quantity chosen on step 1 is
                                                        // stored in pool[1] before the commit step.
                                                        this.player.cornerOffsets[1] = getScaledValue(this.skillTypes[this.choices[this.currentSlot][0][0]], this.vars[8]);
                                                        this.animFrames[this.currentSlot] = 2;
                                                        this.menuPhase = 0;
                                                    }
                                                    break;
                                                case 2:
                                                    // Affordability is checked again at commit with the
                                                    // current quantity, so a shortfall shows the phase-1
                                                    // result instead of making pool[0] negative through
                                                    // the subtraction below.
                                                    if (this.player.cornerOffsets[0] < getScaledValue(this.skillTypes[this.choices[this.currentSlot][0][0]], this.vars[8])) {
                                                        this.animFrames[this.currentSlot] = 3;
                                                        this.menuPhase = 1;
                                                        break;
                                                    }
                                                    this.player.cornerOffsets[0] -= this.player.cornerOffsets[1];
                                                    // Types 3-7 also increment stateValues at index 11 +
                                                    // type - 3, which covers indices 11..15; type 5, for
                                                    // example, increments index 13.
                                                    if (this.skillTypes[this.choices[this.currentSlot][0][0]] >= 3 && this.skillTypes[this.choices[this.currentSlot][0][0]] <= 7) {
                                                        this.stateValues[11 + this.skillTypes[this.choices[this.currentSlot][0][0]] - 3]++;
                                                        this.animFrames[this.currentSlot] = 3;
                                                        this.menuPhase = 3;
                                                    } else {
                                                        this.animFrames[this.currentSlot] = 3;
                                                        this.menuPhase = 0;
                                                    }
                                                    // applyItemEffect runs after the result step and
                                                    // phase are set, and it receives the quantity
                                                    // chosen.
                                                    applyItemEffect(this.skillTypes[this.choices[this.currentSlot][0][0]], this.vars[8], 0);
                                                    // For types 18-27, frameIds at vars[12] is reloaded
                                                    // from the frameTable row given by
                                                    // itemTable[vars[12]][1].
                                                    if (this.skillTypes[this.choices[this.currentSlot][0][0]] >= 18 && this.skillTypes[this.choices[this.currentSlot][0][0]] <= 27)
                                                        this.weaponPower[this.vars[12]] = this.baseStats[this.partyData[this.vars[12]][1]][0];
                                                    break;
                                                case 3:
                                                    // Dismissing a phase-1 result, the one set when
                                                    // pool[0] is short, also calls loadStage(1).
                                                    if (this.menuPhase == 1)
                                                        loadStage(1);
                                                    this.menuPhase = 0;
                                                    this.animFrames[this.currentSlot] = 0;
                                                    break;
                                            }
                                            break;

                                        case 28:
                                            switch (this.animFrames[this.currentSlot]) {
                                                case 0:
                                                    this.vars[8] = 1;
                                                    // Entries below stockList.length are stock items. A
                                                    // single held item is priced at once with
                                                    // getSellValue mode 0; more than one goes through
                                                    // the quantity step.
                                                    if (this.choices[this.currentSlot][0][0] < this.stockList.length) {
                                                        if (this.itemCounts[this.stockList[this.choices[this.currentSlot][0][0]]] == 1) {
                                                            this.player.cornerOffsets[1] = getBaseValue(0, this.skillIds[this.choices[this.currentSlot][0][0]], this.vars[8]);
                                                            this.animFrames[this.currentSlot] = 2;
                                                            this.menuPhase = 0;
                                                            break;
                                                        }
                                                        this.animFrames[this.currentSlot] = 1;
                                                        this.menuPhase = 0;
                                                        break;
                                                    }
                                                    // Entries past the stock list are priced with
                                                    // getSellValue mode 1, unless the entry is the
                                                    // equipped id, which gives a step-3 result with
                                                    // phase 1.
                                                    if (this.player.currentAction != this.skillIds[this.choices[this.currentSlot][0][0]]) {
                                                        this.player.cornerOffsets[1] = getBaseValue(1, this.skillIds[this.choices[this.currentSlot][0][0]], this.vars[8]);
                                                        this.animFrames[this.currentSlot] = 2;
                                                        this.menuPhase = 0;
                                                        break;
                                                    }
                                                    this.animFrames[this.currentSlot] = 3;
                                                    this.menuPhase = 1;
                                                    break;

                                                case 1:
                                                    if (this.menuPhase == 0) {
                                                        this.player.cornerOffsets[1] = getBaseValue(0, this.skillIds[this.choices[this.currentSlot][0][0]], this.vars[8]);
                                                        this.animFrames[this.currentSlot] = 2;
                                                    }
                                                    break;

                                                case 2:
                                                    // pool[1] still holds the price computed when step 2
                                                    // was entered, and it is added to pool[0] here.
                                                    this.player.cornerOffsets[0] += this.player.cornerOffsets[1];
                                                    if (this.choices[this.currentSlot][0][0] < this.stockList.length) {
                                                        // Stock counts drop by the quantity; when a count
                                                        // reaches 0, the list returned by updateByteList
                                                        // replaces stockList.
                                                        this.itemCounts[this.skillIds[this.choices[this.currentSlot][0][0]]] -= this.vars[8];
                                                        if (this.itemCounts[this.skillIds[this.choices[this.currentSlot][0][0]]] == 0)
                                                            this.stockList = updateByteList(this.stockList, this.skillIds[this.choices[this.currentSlot][0][0]], 0, 0);
                                                    } else {
                                                        // For non-stock entries, itemIds is replaced by
                                                        // updateSlotList's result. itemCounts[18..27] are
                                                        // then counted again by category: ids with
                                                        // categories 0, 0 and 3 give itemCounts[18]=2 and
                                                        // itemCounts[21]=1.
                                                        this.roleData = updateSlotList(this.roleData, this.partyData, 0, this.skillIds[this.choices[this.currentSlot][0][0]]);
                                                        for (int j = 18; j <= 27; j++)
                                                            this.itemCounts[j] = 0;
                                                        for (int j = 0; j < this.roleData.length; j++)
                                                            this.itemCounts[18 + this.partyData[this.roleData[j]][1]]++;
                                                    }
                                                    joinBuffers();
                                                    // Checked after joinBuffers, against skillIds as it
                                                    // stands then. A highlighted index that now points
                                                    // past the end is moved back to the first row.
                                                    if (this.choices[this.currentSlot][0][0] >= this.skillIds.length) {
                                                        this.choices[this.currentSlot][0][0] = 0;
                                                        this.choices[this.currentSlot][0][1] = 0;
                                                        this.choices[this.currentSlot][0][2] = 0;
                                                    }
                                                    this.animFrames[this.currentSlot] = 3;
                                                    this.menuPhase = 0;
                                                    break;

                                                case 3:
                                                    this.menuPhase = 0;
                                                    this.animFrames[this.currentSlot] = 0;
                                                    break;
                                            }
                                            break;
                                    }
                                } else if (getStatus(-7) == 1 || getStatus(-11) == 1) {
                                    setStatus(-7, 0);
                                    setStatus(-11, 0);
                                    switch (this.animFrames[this.currentSlot]) {
                                        case 0:
                                            if (this.menuPhase == 0) {
                                                pushInt(this.actionCodes2, 7);
                                                pushByte(this.modes, 0);
                                                playMusic(this.cursorPositions[0][0], -1);
                                                this.busy = false;
                                                break;
                                            }
                                            this.menuPhase = 0;
                                            this.animFrames[this.currentSlot] = 0;
                                            break;

                                        case 1:
                                            this.menuPhase = 0;
                                            this.animFrames[this.currentSlot] = 0;
                                            break;

                                        case 2:
                                            this.menuPhase = 0;
                                            this.animFrames[this.currentSlot] = 0;
                                            break;
                                    }
                                }
                                // Status 109 is cleared on any step, but it calls loadStage(1)
                                // only on step 0 of an action-27 slot with phase 0.
                                if (getStatus(109) == 1) {
                                    setStatus(109, 0);
                                    switch (this.animFrames[this.currentSlot]) {
                                        case 0:
                                            if (this.menuPhase == 0 && this.slotActions[this.currentSlot] == 27 && this.menuPhase == 0)
                                                loadStage(1);
                                            break;
                                    }
                                }
                                break;
                            case 21:
                                // Mode 21 moves to mode 30 and loads vars[39] with 40. Mode 30
                                // takes status 109 only once vars[39] is 0.
                                if (getStatus(109) == 1) {
                                    setStatus(109, 0);
                                    pushInt(this.actionCodes2, 4);
                                    pushByte(this.modes, 30);
                                    this.vars[39] = 40;
                                }
                                break;
                            case 13:
                                readInput();
                                break;
                            case 28:
                                handleNpcInput();
                                break;
                            case 30:
                                // Leaving mode 30 restores play through playDefaultMusic rather
                                // than the stored cursorPositions track.
                                if (this.vars[39] == 0 && getStatus(109) == 1) {
                                    setStatus(109, 0);
                                    this.busy = false;
                                    pushInt(this.actionCodes2, 7);
                                    pushByte(this.modes, 0);
                                    playDefaultMusic();
                                }
                                break;
                            case 31:
                                processMenuInput();
                                break;
                            case 35:
                                handleLinkMenu(this.currentAction);
                                break;
                            case 34:
                            case 33:
                                // Modes 34 and 33 share this option cycler. resultData must be
                                // non-null whenever either mode runs, because it is read below
                                // even when colors is null.
                                byte[] tmp;
                                tmp = this.colors;
                                int action;
                                action = this.currentAction;
                                // For any value other than 45, both key pairs (-3/102 and -4/104)
                                // cycle through colors. Once the value is 45, only -3 and -4
                                // cycle.
                                if (tmp != null && this.resultData[0] != 45) {
                                    if (getStatus(-3) == 1 || getStatus(102) == 1) {
                                        if (this.resultData[2] > 0) {
                                            this.resultData[2]--;
                                        } else {
                                            // Moving back from index 0 wraps to the last entry:
                                            // with 4 options, index 0 becomes 3.
                                            this.resultData[2] = (byte) (tmp.length - 1);
                                        }
                                        this.resultData[0] = tmp[this.resultData[2]];
                                        // The status cleared here is the one named by
                                        // currentAction, not necessarily the one that was read.
                                        setStatus(action, 0);
                                    }
                                    if (getStatus(-4) == 1 || getStatus(104) == 1) {
                                        if (this.resultData[2] < tmp.length - 1) {
                                            this.resultData[2]++;
                                        } else {
                                            // Moving forward from the last entry wraps to index 0.
                                            this.resultData[2] = 0;
                                        }
                                        this.resultData[0] = tmp[this.resultData[2]];
                                        setStatus(action, 0);
                                    }
                                }
                                if (tmp != null && this.resultData[0] == 45) {
                                    if (getStatus(-3) == 1) {
                                        if (this.resultData[2] > 0) {
                                            this.resultData[2]--;
                                        } else {
                                            this.resultData[2] = (byte) (tmp.length - 1);
                                        }
                                        this.resultData[0] = tmp[this.resultData[2]];
                                        setStatus(action, 0);
                                    }
                                    if (getStatus(-4) == 1) {
                                        if (this.resultData[2] < tmp.length - 1) {
                                            this.resultData[2]++;
                                        } else {
                                            this.resultData[2] = 0;
                                        }
                                        this.resultData[0] = tmp[this.resultData[2]];
                                        setStatus(action, 0);
                                    }
                                }
                                // Index 1 mirrors index 0 on every call, whether or not the value
                                // changed.
                                this.resultData[1] = this.resultData[0];
                                // applySelection is called on every call while the value is
                                // anywhere in 40..46, not only when it changes.
                                switch (this.resultData[0]) {
                                    case 40:
                                    case 41:
                                    case 42:
                                    case 43:
                                    case 44:
                                    case 45:
                                    case 46:
                                        handleDialogKeys(this.currentAction, this.cursorItem, this.resultData[0]);
                                        break;
                                }
                                break;
                            case 32:
                                // On step 1, vars[66] pages through 0..vars[67]-1 with
                                // wrap-around, the same way as mode 4.
                                if (this.animFrames[this.currentSlot] == 1) {
                                    if (getStatus(102) == 1 || getStatus(-3) == 1) {
                                        resetStatuses();
                                        this.vars[66] = (short) (this.vars[66] - 1);
                                        if (this.vars[66] < 0)
                                            this.vars[66] = (short) (this.vars[67] - 1);
                                    } else if (getStatus(-4) == 1 || getStatus(104) == 1) {
                                        resetStatuses();
                                        this.vars[66] = (short) (this.vars[66] + 1);
                                        if (this.vars[66] > this.vars[67] - 1)
                                            this.vars[66] = 0;
                                    }
                                }
                                if (getStatus(-6) == 1 || getStatus(-5) == 1 || getStatus(103) == 1) {
                                    resetStatuses();
                                    if (this.animFrames[this.currentSlot] == 0) {
                                        this.animFrames[this.currentSlot] = 1;
                                        this.vars[66] = 0;
                                        // The page count is rounded up: 23 entries with pageSize
                                        // 10 give (23 + 9) / 10 = 3 pages. stageTable must be
                                        // non-null when this runs.
                                        this.vars[67] = (short) ((this.music[this.choiceOffsets[this.choices[this.currentSlot][0][0]]].length + this.pageSize - 1) / this.pageSize);
                                    }
                                } else if (getStatus(-7) == 1 || getStatus(-11) == 1) {
                                    resetStatuses();
                                    if (this.animFrames[this.currentSlot] == 0) {
                                        pushInt(this.actionCodes2, 7);
                                        pushByte(this.modes, 0);
                                        playMusic(this.cursorPositions[0][0], -1);
                                        this.busy = false;
                                        // Leaving from step 0 drops stageTable, so it has to be
                                        // set again before mode 32 is confirmed next time.
                                        this.music = null;
                                    } else if (this.animFrames[this.currentSlot] == 1) {
                                        this.animFrames[this.currentSlot] = 0;
                                    }
                                }
                                break;

                        }
                        break;

                    case 7:
                        switch (this.modes[0]) {
                            case 0:
                                // Nothing in play mode 0 reacts while vars[58] is non-zero.
                                if (this.vars[58] == 0) {
                                    // -6 opens the mode-2 menu with its first entry set to 4. busy
                                    // is set, so handleInput is skipped until a menu clears it.
                                    if (getStatus(-6) == 1) {
                                        cancelPendingAction();
                                        this.busy = true;
                                        setStatus(-6, 0);
                                        pushByte(this.modes, 2);
                                        initFormation();
                                        resetPlayerState();
                                        stopMusic();
                                        this.choices[0][0][0] = 4;
                                    }
                                    if (getStatus(109) == 1) {
                                        setStatus(109, 0);
                                        initFormation();
                                        // Uses the same formula as menu kind 30. With
                                        // cameraPos[0]=700 and facing 2, this gives 700 / 320 = 2
                                        // plus spawnOffsets[mapIndex][9]; the next line reads
                                        // index 10.
                                        this.vars[17] = (short) (cameraPos[0] / 320 + this.roomTable[this.currentMap][(this.subStage << 2) + 1]);
                                        this.vars[18] = (short) (cameraPos[1] / 240 + this.roomTable[this.currentMap][(this.subStage << 2) + 2]);
                                        cancelPendingAction();
                                        this.busy = true;
                                        pushInt(this.actionCodes2, 7);
                                        pushByte(this.modes, 13);
                                    }
                                    // -7 moves to state 4 mode 11 and clears counters[0].
                                    if (getStatus(-7) == 1) {
                                        setStatus(-7, 0);
                                        cancelPendingAction();
                                        stopMusic();
                                        resetPlayerState();
                                        initFormation();
                                        this.busy = true;
                                        pushInt(this.actionCodes2, 4);
                                        pushByte(this.modes, 11);
                                        this.counters[0] = 0;
                                    }
                                    // Status 117 is cleared and acted on only while itemCounts[0]
                                    // is 1; otherwise it stays pending.
                                    if (this.itemCounts[0] == 1 && getStatus(117) == 1) {
                                        setStatus(117, 0);
                                        resetStageState();
                                    }
                                    if (getStatus(106) == 1) {
                                        setStatus(106, 0);
                                        // Status 106 calls loadStage(0) only when progress[0][3]
                                        // has reached progress[0][2]; the flag is cleared either
                                        // way.
                                        if (this.chargeProgress[0][3] >= this.chargeProgress[0][2])
                                            loadStage(0);
                                    }
                                    // Runs after the status checks on the same call, unless one of
                                    // them set busy or player flag 9 is set.
                                    if (!this.busy && !this.player.flags[9])
                                        handleInput();
                                }
                                break;
                            case 2:
                                processSelection();
                                if (getStatus(-6) == 1 || getStatus(-5) == 1 || getStatus(103) == 1) {
                                    // In this menu the row is chosen by animFrames of the slot,
                                    // not row 0, and tileKinds of that row's entry decides the
                                    // action.
                                    switch (this.tileKinds[this.choices[this.currentSlot][this.animFrames[this.currentSlot]][0]]) {
                                        case 6:
                                            stopMusic();
                                            pushInt(this.actionCodes2, 4);
                                            pushByte(this.modes, 3);
                                            break;
                                        case 2:
                                            stopMusic();
                                            // Kind 2 opens mode 4 with two pages, starting at page
                                            // 0.
                                            this.vars[66] = 0;
                                            this.vars[67] = 2;
                                            initFormation();
                                            pushInt(this.actionCodes2, 4);
                                            pushByte(this.modes, 4);
                                            break;
                                        case 20:
                                            advanceFrame();
                                            break;
                                        case 26:
                                            // Kind 26 returns to mode 0 without changing
                                            // actionCodes2, so play continues in the same state.
                                            pushByte(this.modes, 0);
                                            playMusic(this.cursorPositions[0][0], -1);
                                            this.busy = false;
                                            break;
                                        case 30:
                                            playMusic(this.cursorPositions[0][0], -1);
                                            this.busy = true;
                                            pushInt(this.actionCodes2, 7);
                                            pushByte(this.modes, 13);
                                            initFormation();
                                            this.vars[17] = (short) (cameraPos[0] / 320 + this.roomTable[this.currentMap][(this.subStage << 2) + 1]);
                                            this.vars[18] = (short) (cameraPos[1] / 240 + this.roomTable[this.currentMap][(this.subStage << 2) + 2]);
                                            break;
                                        case 31:
                                            if (this.chargeProgress[0][3] >= this.chargeProgress[0][2])
                                                loadStage(0);
                                            break;
                                        case 33:
                                            if (this.itemCounts[0] == 1)
                                                resetStageState();
                                            break;
                                    }
                                    // All statuses are reset after confirm, whichever kind was
                                    // chosen, including kinds that do nothing.
                                    resetStatuses();
                                }
                                // Back only moves the mode back to 0; actionCodes2 is left as it
                                // is.
                                if (getStatus(-7) == 1 || getStatus(-11) == 1) {
                                    pushByte(this.modes, 0);
                                    playMusic(this.cursorPositions[0][0], -1);
                                    this.busy = false;
                                    resetStatuses();
                                }
                                break;
                            case 19:
                                // Mode 19 has two phases: on phase 0, confirm leaves and -7 calls
                                // advanceFrame; phase 1 handles the choice below.
                                if (this.menuPhase == 0) {
                                    if (getStatus(-6) == 1 || getStatus(-5) == 1 || getStatus(103) == 1) {
                                        resetStatuses();
                                        this.busy = false;
                                        pushInt(this.actionCodes2, 32);
                                        this.counters2[2] = 0;
                                        stopMusic();
                                    }
                                    if (getStatus(-7) == 1) {
                                        resetStatuses();
                                        advanceFrame();
                                    }
                                    break;
                                }
                                if (this.menuPhase == 1) {
                                    // Confirming phase 1 uses one of itemCounts[8], restores
                                    // speedLimits[0] and sizes[0] to their maxima, clears player
                                    // flag 1 and sets a 10-tick cooldowns[0]. It then returns to
                                    // play with frame 81 when vars[90] is 1 and 80 otherwise.
                                    if (getStatus(-6) == 1 || getStatus(-5) == 1 || getStatus(103) == 1) {
                                        resetStatuses();
                                        this.itemCounts[8]--;
                                        this.player.speedLimits[0] = this.player.speedLimits[1];
                                        this.player.size[0] = this.player.size[1];
                                        this.player.flags[1] = false;
                                        this.player.dirty = true;
                                        setScriptPosition(this.player, 0, 0);
                                        this.stunTimer[0] = 10;
                                        setActorFrame(this.player, 19, (this.vars[90] == 1) ? 81 : 80, 0, 0, this.player.facing, 26, 1, 1, -1, 1, 0);
                                        this.player.counters[0] = 2;
                                        this.busy = false;
                                        pushInt(this.actionCodes2, 7);
                                        pushByte(this.modes, 0);
                                        playMusic(this.cursorPositions[1][0], -1);
                                    }
                                    // Back from phase 1 returns to phase 0 and calls loadStage(3)
                                    // only when progress[0][3] has reached progress[0][2].
                                    if (getStatus(-7) == 1) {
                                        this.menuPhase = 0;
                                        setStatus(-7, 0);
                                        if (this.chargeProgress[0][3] >= this.chargeProgress[0][2])
                                            loadStage(3);
                                    }
                                }
                                break;
                            case 23:
                                // Any of the four statuses dismisses mode 23 and clears
                                // pendingFlags[0].
                                if (getStatus(103) == 1 || getStatus(-5) == 1 || getStatus(-6) == 1 || getStatus(-7) == 1) {
                                    resetStatuses();
                                    this.busy = false;
                                    pushInt(this.actionCodes2, 7);
                                    pushByte(this.modes, 0);
                                    this.activeScript[0] = 0;
                                }
                                break;

                            case 24:
                                // Dismissing mode 24 decides, from player.currentAction 2, 3 or 4,
                                // which itemTable field (3, 5 or 7) of the equipped id is cleared
                                // and which row (0, 1 or 2) row 0 of choices starts on. It then
                                // opens state 4 mode 28 with the slot on step 1.
                                if (getStatus(103) == 1 || getStatus(-5) == 1 || getStatus(-6) == 1 || getStatus(-7) == 1) {
                                    resetStatuses();
                                    resetPlayerState();
                                    initFormation();
                                    this.renderer.updateScroll();
                                    this.animFrames[this.currentSlot] = 1;
                                    this.menuPhase = 0;
                                    if (this.player.direction == 2) {
                                        this.partyData[this.player.currentAction][3] = 0;
                                        this.choices[0][0][0] = 0;
                                        this.choices[0][0][1] = 0;
                                        this.choices[0][0][2] = 0;
                                    } else if (this.player.direction == 3) {
                                        this.partyData[this.player.currentAction][5] = 0;
                                        this.choices[0][0][0] = 1;
                                        this.choices[0][0][1] = 1;
                                        this.choices[0][0][2] = 0;
                                    } else if (this.player.direction == 4) {
                                        this.partyData[this.player.currentAction][7] = 0;
                                        this.choices[0][0][0] = 2;
                                        this.choices[0][0][1] = 2;
                                        this.choices[0][0][2] = 0;
                                    }
                                    this.vars[32] = 0;
                                    stopMusic();
                                    this.busy = true;
                                    pushInt(this.actionCodes2, 4);
                                    pushByte(this.modes, 28);
                                }
                                break;
                            case 25:
                                if (getStatus(103) == 1 || getStatus(-5) == 1 || getStatus(-6) == 1 || getStatus(-7) == 1) {
                                    resetStatuses();
                                    this.busy = false;
                                    pushInt(this.actionCodes2, 7);
                                    pushByte(this.modes, 0);
                                    this.activeScript[0] = 0;
                                    // Leaves without the event when enemies is null. Otherwise
                                    // event 127 fires only if the first enemy is kind 14 with
                                    // eventFlags[8][1] at 0, kind 15 with eventFlags[10][1] at 0,
                                    // or kind 16 with eventFlags[15][1] at 0.
                                    if (this.enemies == null || (this.enemies[0].frameIndex != 14 || this.flagRows[8][1] != 0) && (this.enemies[0].frameIndex != 15 || this.flagRows[10][1] != 0) && (this.enemies[0].frameIndex != 16 || this.flagRows[15][1] != 0))
                                        break;
                                    markEventTriggered(127);
                                }
                                break;
                            case 13:
                                readInput();
                                break;
                        }
                        break;
                    case 27:
                        // vars[74] is loaded with 25 or 1000 when state 42 leads here, and status
                        // 109 is accepted only once it is 0.
                        if (this.mapSprite.frameIndex == 49 && this.vars[74] == 0 && getStatus(109) == 1) {
                            setStatus(109, 0);
                            advanceFrame();
                            this.activeScript[0] = 0;
                        }
                        break;

                    case 42:
                        // The two branches differ only in enabling or disabling SoundPlayer option
                        // 1. Both save the options, reload counters2[0], free layer 27, play track
                        // 5 and go to state 27.
                        if (getStatus(-6) == 1 || getStatus(-5) == 1 || getStatus(103) == 1) {
                            resetStatuses();
                            SoundPlayer.setOption((byte) 1, true);
                            SoundPlayer.saveOptions();
                            this.counters2[0] = this.counters2[1];
                            resetLayer(27);
                            releaseSpriteImages(27);
                            playMusic(5, -1);
                            pushInt(this.actionCodes2, 27);
                            pushByte(this.modes, 0);
                            this.busy = false;
                            // A negative vars[34] sets the state-27 wait to 1000 instead of 25.
                            if (this.vars[34] < 0) {
                                this.vars[74] = 1000;
                            } else {
                                this.vars[74] = 25;
                            }
                        }
                        // Checked separately from the confirm branch; resetStatuses there clears
                        // -7, so both branches cannot run on the same call.
                        if (getStatus(-7) == 1) {
                            resetStatuses();
                            SoundPlayer.setOption((byte) 1, false);
                            SoundPlayer.saveOptions();
                            this.counters2[0] = this.counters2[1];
                            resetLayer(27);
                            releaseSpriteImages(27);
                            playMusic(5, -1);
                            pushInt(this.actionCodes2, 27);
                            pushByte(this.modes, 0);
                            this.busy = false;
                            if (this.vars[34] < 0) {
                                this.vars[74] = 1000;
                            } else {
                                this.vars[74] = 25;
                            }
                        }
                        break;
                }
            }
        }
        // Runs on every call, whatever the state. A positive vars[3] delays update2: with
        // vars[3]=2, two calls only count down and the third calls update2.
        if (this.vars[3] > 0) {
            this.vars[3] = (short) (this.vars[3] - 1);
        } else {
            update2();
        }
        // vars[29] keeps counting down with no lower bound; once it is at 0 or below, resetTimer
        // is set to 80 on every call.
        this.vars[29] = (short) (this.vars[29] - 1);
        if (this.vars[29] <= 0)
            this.resetTimer = 80;
        // playTime[1] counts calls and rolls over into playTime[0] every 45000, and counting stops
        // once playTime[0] reaches playTime[2]. Event 84 is marked at a rollover that leaves
        // playTime[0] at 3 or more, first when it goes from 2 to 3.
        if (this.limits[0] < this.limits[2]) {
            this.limits[1] += 1;
            if (this.limits[1] >= 45000) {
                this.limits[0] += 1;
                this.limits[1] = 0;
                if (this.limits[0] >= 3)
                    markEventTriggered(84);
            }
        }
    }

}
