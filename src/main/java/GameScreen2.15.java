/*
 * Steps per-actor animation scripts and reacts to marker values in their frames, and rebuilds the
 * whole game state from one saved record. processScriptEvent moves a runtime int array through the
 * columns of animScripts. A column's first word is read both as a duration and as a marker that
 * can set actor frames, start flashes, use consumables or mark events. loadGameState turns record
 * 1 into 2000 ints and walks one cursor through them in a fixed order to fill fields, tables, the
 * player and the camera. The static pack/unpack helpers write and read slices of that int image,
 * so writer and reader must visit fields in exactly the same order.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen2 extends GameConfig {
    public int tickCount = 0;
    /**
     * counters[0] is set back to 0 whenever a -6 marker fires in scripts 44 to 48.
     */
    private int[] counters = { 0, 0, 0, 0, 0, 0 };
    private boolean busy = false;
    /**
     * counters2[2] is zeroed together with counters[0] by the -6 marker.
     */
    private int[] counters2 = new int[4];
    public PlayerState player;
    private Actor mapSprite;
    private Actor effectSprite = new Actor();
    private Actor menuPanel = null;
    private int[] cameraPos = new int[2];
    /**
     * Static holder for the saved player position; loadGameState fills it before creating the
     * player at that spot.
     */
    private static int[] cameraPos2 = new int[2];
    /**
     * Row 0 has some slots rewritten from slotMap for the player's frame at the end of loading.
     */
    private Image[][] tileImages = new Image[60][];
    /**
     * Starts as {40, 33}; element 0 equal to 7 gates the script 39 handler, and markers pass 7, 32
     * and 36 to appendInt on it.
     */
    int[] actionCodes2 = { 40, 33 };
    /**
     * modes[0] equal to 19 blocks consumable use in script 28; script 39 passes the array to
     * appendByte.
     */
    public byte[] modes = new byte[2];
    private int[] anchor = new int[2];
    private int[] dialogueFlags = new int[21];
    private int[] actionCodes = new int[34];

    // Advances the animation script of an actor and reacts to the marker values in its frames.
    private void processScriptEvent(int[] vars, Actor actor) {
        // runtime layout as used here: [0] script id, [1] sequence, [2] column, [3] ticks in
        // column, [4] repeats done, [5..7] passed on to setFrameState, [8] nonzero while playing,
        // [10] follow-on frame id or negative for none.
        final int[] runtime = vars;
        final Actor actorRef = actor;
        GameScreen2 self = this;
        if (runtime[8] > 0) {
            // Empty scripts or sequences are skipped, so no column is indexed when there is
            // nothing to play.
            if (self.attackFrames[runtime[0]].length > 0 && self.attackFrames[runtime[0]][runtime[1]].length > 0) {
                // The last column is not played as a frame; its first word is the repeat count,
                // with zero or less meaning loop forever.
                int lastColumn = self.attackFrames[runtime[0]][runtime[1]].length - 1;
                int currentWord = runtime[3] + 1;
                runtime[3] = currentWord;
                if (currentWord >= self.attackFrames[runtime[0]][runtime[1]][runtime[2]][0]) {
                    runtime[2] = runtime[2] + 1;
                    // Passing the last playable column (lastColumn - 1) either wraps to column 0
                    // or counts one repeat.
                    if (runtime[2] > lastColumn - 1) {
                        if (self.attackFrames[runtime[0]][runtime[1]][lastColumn][0] <= 0) {
                            runtime[2] = 0;
                        } else {
                            runtime[4] = runtime[4] + 1;
                            // Example: a repeat count of 2 stops the script on the second pass;
                            // runtime[8] becomes 0, so later calls do nothing until it is set
                            // again.
                            if (runtime[4] >= self.attackFrames[runtime[0]][runtime[1]][lastColumn][0]) {
                                runtime[4] = 0;
                                runtime[8] = 0;
                                if (runtime[10] >= 0) {
                                    // Chains into frame runtime[10] with the same [5..7] values,
                                    // so one script can hand over to another when it ends.
                                    setFrameState(runtime, runtime[10], runtime[5], runtime[6], runtime[7],
                                            runtime[0], 1, 1, -1, 0, 0);
                                }
                            }
                        }
                    }
                    runtime[3] = 0;
                }
                // The marker tested is the first word of the column just reached. A nonzero value
                // is checked only for -1 on script 33; a zero value runs the per-script handlers
                // below.
                if (self.attackFrames[runtime[0]][runtime[1]][runtime[2]][0] != 0) {
                    if (self.attackFrames[runtime[0]][runtime[1]][runtime[2]][0] == -1) {
                        if (runtime[0] == 33) {
                            self.vars[73] = 1;
                            self.setActorFrame(self.menuPanel, 0, 0, self.vars[13], self.vars[14], 1, 33, 1, 0, -1, 2, 1);
                            self.setActorFrame(self.menuPanel, 1, 1, self.vars[13], self.vars[14], 1, 33, 1, 1, -1, 2, 0);
                        }
                    }
                } else if (runtime[0] == 26) {
                    // For script 26, reaching a zero column in sequence 65 switches on the actor,
                    // which must then be a Monster or the cast fails.
                    if (runtime[1] == 65) {
                        ((Monster) actorRef).active = true;
                    }
                } else if (runtime[0] == 27) {
                    if (runtime[1] == 9) {
                        // Sequence 9 of script 27 sets two state slots and then calls
                        // initFormation, so those slots are set before it runs.
                        self.vars[47] = 1;
                        self.vars[68] = 5;
                        self.initFormation();
                    }
                } else if (runtime[0] == 28) {
                    // Sequences 56 to 58 use the consumable in state[69] and sequences 63 to 64
                    // the one in state[75]. Neither runs while modes[0] is 19 or state[58] is
                    // nonzero.
                    if (self.modes[0] != 19 && self.vars[58] == 0 && runtime[1] >= 56
                            && runtime[1] <= 58) {
                        self.useConsumable(self.vars[69]);
                        // The used item id is copied to state[79] before its slot is cleared, so
                        // it stays readable after the slot is emptied.
                        self.vars[79] = self.vars[69];
                        self.vars[61] = 0;
                        self.setActorFrame(self.effectSprite, 7, 64, 0, 0, 1, 26, 1, 1, -1, 1, 1);
                    } else if (self.modes[0] != 19 && self.vars[58] == 0 && runtime[1] >= 63
                            && runtime[1] <= 64) {
                        self.useConsumable(self.vars[75]);
                        self.vars[79] = self.vars[75];
                        self.vars[76] = 0;
                        self.setActorFrame(self.effectSprite, 7, 64, 0, 0, 1, 26, 1, 1, -1, 1, 1);
                    }
                } else if (runtime[0] == 39) {
                    if (runtime[1] == 0) {
                        // Runs only while actionCodes2[0] is 7. It unlocks input, clears busy,
                        // releases and resets layer 39, moves the HUD, and then shows the effect
                        // sprite.
                        if (self.actionCodes2[0] == 7) {
                            self.inputLocked = false;
                            self.busy = false;
                            pushInt(self.actionCodes2, 7);
                            pushByte(self.modes, 0);
                            self.releaseSpriteImages(39);
                            self.resetLayer(39);
                            self.updateHudPosition();
                            self.setActorFrame(self.effectSprite, 9, 0, self.vars[13],
                                    self.vars[14], 1, 39, 1, 0, -1, 2, 0);
                        }
                    }
                } else if (runtime[0] == 33) {
                    self.setActorFrame(self.menuPanel, 2, 0, self.vars[13],
                            self.vars[14], 1, 39, 1, 1, -1, 2, 1);
                }
                // Scripts 44 to 49 read the same first word again with their own meanings. 0 sets
                // state[1]; -1 to -13 pick poses, flashes and effects; -40 and below mark events.
                if (runtime[0] >= 44 && runtime[0] <= 49) {
                    if (self.attackFrames[runtime[0]][runtime[1]][runtime[2]][0] == 0) {
                        // This runs for every zero column in these scripts, so it also runs
                        // together with any handler matched above for the same column.
                        self.vars[1] = 1;
                    } else if (self.attackFrames[runtime[0]][runtime[1]][runtime[2]][0] == -1) {
                        if (runtime[0] == 44) {
                            self.setActorFrame(self.mapSprite, 1, 1, self.vars[13],
                                    self.vars[14], 1, runtime[0], 1, 1, -1, 2, 0);
                        }
                    } else if (self.attackFrames[runtime[0]][runtime[1]][runtime[2]][0] == -2) {
                        if (runtime[0] == 44) {
                            self.setActorFrame(self.mapSprite, 1, 2, self.vars[13],
                                    self.vars[14], 1, runtime[0], 1, 1, -1, 2, 0);
                        }
                    } else if (self.attackFrames[runtime[0]][runtime[1]][runtime[2]][0] == -3) {
                        // -3, -4 and -5 call startFlash with different first and second arguments:
                        // (0, 8), (1, 8) and (3, 4).
                        self.startFlash(0, 8, 0);
                    } else if (self.attackFrames[runtime[0]][runtime[1]][runtime[2]][0] == -4) {
                        self.startFlash(1, 8, 0);
                    } else if (self.attackFrames[runtime[0]][runtime[1]][runtime[2]][0] == -5) {
                        self.startFlash(3, 4, 0);
                    } else if (self.attackFrames[runtime[0]][runtime[1]][runtime[2]][0] == -6) {
                        // -6 steps the march value in stateValues[10]. Script 44 gets a new value
                        // from randomBelow(6); scripts 45 to 48 add one and wrap; script 49 calls
                        // advanceFrame. Every branch then clears pending[0].
                        if (runtime[0] == 44) {
                            self.counters[0] = 0;
                            self.stateValues[10] = (short) randomBelow(6);
                            pushInt(self.actionCodes2, 32);
                            self.counters2[2] = 0;
                        } else if (runtime[0] == 46 || runtime[0] == 47 || runtime[0] == 48) {
                            self.counters[0] = 0;
                            self.stateValues[10]++;
                            // Wraps to 0 at getMarchFrame(). Example: if getMarchFrame() returns
                            // 5, the value goes 3, 4, then 0 instead of 5.
                            self.stateValues[10] =
                                    self.stateValues[10] >= self.getMarchFrame() ? 0 : self.stateValues[10];
                            pushInt(self.actionCodes2, 36);
                            self.counters2[2] = 0;
                        } else if (runtime[0] == 45) {
                            // Script 45 also moves to stage 1, phase 0 before stepping the march
                            // value.
                            self.currentMap = 1;
                            self.subStage = 0;
                            self.counters[0] = 0;
                            self.stateValues[10]++;
                            self.stateValues[10] =
                                    self.stateValues[10] >= self.getMarchFrame() ? 0 : self.stateValues[10];
                            pushInt(self.actionCodes2, 36);
                            self.counters2[2] = 0;
                        } else if (runtime[0] == 49) {
                            self.advanceFrame();
                        }
                        self.activeScript[0] = 0;
                    } else if (self.attackFrames[runtime[0]][runtime[1]][runtime[2]][0] == -7) {
                        // -7 to -12 store 1, 2, 3, 4, 0 and 5 in state[99] and set a mapSprite
                        // pose that depends on the script. Example: -9 gives pose 4 for scripts 46
                        // and 49 but pose 1 for 47 and 48.
                        self.vars[99] = 1;
                        if (runtime[0] == 46) {
                            self.setActorFrame(self.mapSprite, 1, 2, self.vars[13],
                                    self.vars[14], 1, runtime[0], 1, 1, -1, 2, 0);
                        } else if (runtime[0] == 47) {
                            self.setActorFrame(self.mapSprite, 1, 2, self.vars[13],
                                    self.vars[14], 1, runtime[0], 1, 1, -1, 2, 0);
                        } else if (runtime[0] == 48) {
                            self.setActorFrame(self.mapSprite, 1, 1, self.vars[13],
                                    self.vars[14], 1, runtime[0], 1, 1, -1, 2, 0);
                        } else if (runtime[0] == 49) {
                            self.setActorFrame(self.mapSprite, 1, 2, self.vars[13],
                                    self.vars[14], 1, runtime[0], 1, 1, -1, 2, 0);
                        }
                    } else if (self.attackFrames[runtime[0]][runtime[1]][runtime[2]][0] == -8) {
                        self.vars[99] = 2;
                        if (runtime[0] == 46) {
                            self.setActorFrame(self.mapSprite, 1, 3, self.vars[13],
                                    self.vars[14], 1, runtime[0], 1, 1, -1, 2, 0);
                        } else if (runtime[0] == 47) {
                            self.setActorFrame(self.mapSprite, 1, 3, self.vars[13],
                                    self.vars[14], 1, runtime[0], 1, 1, -1, 2, 0);
                        } else if (runtime[0] == 48) {
                            self.setActorFrame(self.mapSprite, 1, 1, self.vars[13],
                                    self.vars[14], 1, runtime[0], 1, 1, -1, 2, 0);
                        } else if (runtime[0] == 49) {
                            self.setActorFrame(self.mapSprite, 1, 3, self.vars[13],
                                    self.vars[14], 1, runtime[0], 1, 1, -1, 2, 0);
                        }
                    } else if (self.attackFrames[runtime[0]][runtime[1]][runtime[2]][0] == -9) {
                        self.vars[99] = 3;
                        if (runtime[0] == 46) {
                            self.setActorFrame(self.mapSprite, 1, 4, self.vars[13],
                                    self.vars[14], 1, runtime[0], 1, 1, -1, 2, 0);
                        } else if (runtime[0] == 47) {
                            self.setActorFrame(self.mapSprite, 1, 1, self.vars[13],
                                    self.vars[14], 1, runtime[0], 1, 1, -1, 2, 0);
                        } else if (runtime[0] == 48) {
                            self.setActorFrame(self.mapSprite, 1, 1, self.vars[13],
                                    self.vars[14], 1, runtime[0], 1, 1, -1, 2, 0);
                        } else if (runtime[0] == 49) {
                            self.setActorFrame(self.mapSprite, 1, 4, self.vars[13],
                                    self.vars[14], 1, runtime[0], 1, 1, -1, 2, 0);
                        }
                    } else if (self.attackFrames[runtime[0]][runtime[1]][runtime[2]][0] == -10) {
                        // Script 47 has no pose for -10; only state[99] changes.
                        self.vars[99] = 4;
                        if (runtime[0] == 46) {
                            self.setActorFrame(self.mapSprite, 1, 1, self.vars[13],
                                    self.vars[14], 1, runtime[0], 1, 1, -1, 2, 0);
                        } else if (runtime[0] == 48) {
                            self.setActorFrame(self.mapSprite, 1, 1, self.vars[13],
                                    self.vars[14], 1, runtime[0], 1, 1, -1, 2, 0);
                        } else if (runtime[0] == 49) {
                            self.setActorFrame(self.mapSprite, 1, 5, self.vars[13],
                                    self.vars[14], 1, runtime[0], 1, 1, -1, 2, 0);
                        }
                    } else if (self.attackFrames[runtime[0]][runtime[1]][runtime[2]][0] == -11) {
                        self.vars[99] = 0;
                        if (runtime[0] == 49) {
                            self.setActorFrame(self.mapSprite, 1, 1, self.vars[13],
                                    self.vars[14], 1, runtime[0], 1, 1, -1, 2, 0);
                        }
                    } else if (self.attackFrames[runtime[0]][runtime[1]][runtime[2]][0] == -12) {
                        self.vars[99] = 5;
                        if (runtime[0] == 49) {
                            self.setActorFrame(self.mapSprite, 1, 6, self.vars[13],
                                    self.vars[14], 1, runtime[0], 1, 1, -1, 2, 0);
                        }
                    } else if (self.attackFrames[runtime[0]][runtime[1]][runtime[2]][0] == -13) {
                        // -13 spawns two random effect frames side by side in slots state[70] and
                        // state[70] + 1, after clampStep updates state[70].
                        self.vars[70] = clampStep(self.vars[70], 2, 2, 9);
                        // The position comes from offsets, indexed by the column's second word.
                        // Example: an entry {10, 5} gives x = 160 + 10 = 170 and y = -120 - 5 =
                        // -125, both added to state[13] and state[14].
                        int offsetX = 160 + self.jumpFrames[runtime[0]]
                                [self.attackFrames[runtime[0]][runtime[1]][runtime[2]][1]][0];
                        int offsetY = -120 - self.jumpFrames[runtime[0]]
                                [self.attackFrames[runtime[0]][runtime[1]][runtime[2]][1]][1];
                        self.updateHudPosition();
                        self.setActorFrame(self.mapSprite, self.vars[70], 66 + randomBelow(3),
                                self.vars[13] + offsetX, self.vars[14] + offsetY, 1, 26, 1,
                                1, -1, 0, 1);
                        self.setActorFrame(self.mapSprite, self.vars[70] + 1, 69 + randomBelow(7),
                                self.vars[13] + offsetX, self.vars[14] + offsetY, 1, 26, 1,
                                1, -1, 0, 1);
                    } else if (self.attackFrames[runtime[0]][runtime[1]][runtime[2]][0] <= -40) {
                        // Codes of -40 and below map to event ids from a per-script base. Example:
                        // -42 in script 44 gives 132 + (-40 + 42) = 134. Event 159 is marked every
                        // time.
                        self.activeScript[0] = 0;
                        if (runtime[0] == 44) {
                            self.markEventTriggered(132 + (-40 - self.attackFrames[runtime[0]][runtime[1]][runtime[2]][0]));
                        } else if (runtime[0] == 45) {
                            self.markEventTriggered(139 + (-40 - self.attackFrames[runtime[0]][runtime[1]][runtime[2]][0]));
                        } else if (runtime[0] == 46) {
                            self.markEventTriggered(142 + (-40 - self.attackFrames[runtime[0]][runtime[1]][runtime[2]][0]));
                        } else if (runtime[0] == 47) {
                            self.markEventTriggered(147 + (-40 - self.attackFrames[runtime[0]][runtime[1]][runtime[2]][0]));
                        } else if (runtime[0] == 48) {
                            self.markEventTriggered(151 + (-40 - self.attackFrames[runtime[0]][runtime[1]][runtime[2]][0]));
                        }
                        self.markEventTriggered(159);
                    }
                }
            }
        }
    }

    // Finds the rotation table entry matching the direction from (x1, y1) to (x2, y2).
    private static int getRotationIndex(int x1, int y1, int x2, int y2) {
        // side 0 is the right half-plane (x2 >= x1); it searches a different range of the table in
        // the other direction.
        int side = x2 >= x1 ? 0 : 1;

        int dx = x2 - x1;
        int dy = y2 - y1;
        int len = GameUtils.isqrt((long) (dx * dx + dy * dy));
        // Gives the sine of the angle as dy over length, scaled by GameUtils.pow(2, 16) so it
        // stays an integer. Example: dx = 3, dy = 4 passes 25 to isqrt as the squared length.
        int sine = dy * GameUtils.fixedPointOne(2, 16) / len;
        if (side == 0) {
            // On the right half the table's second column is scanned for an exact hit or an
            // interval between consecutive entries that rises.
            for (int index = 0; index < 24; ++index) {
                if (sine == rotationTable[index][1]) {
                    return index;
                }

                if (sine > rotationTable[index][1] && sine < rotationTable[index + 1][1]) {
                    return index;
                }
            }
        } else {
            // On the left half only entries 6 to 18 are scanned, and the interval test is reversed
            // because the values fall there.
            for (int index = 6; index <= 18; ++index) {
                if (sine == rotationTable[index][1]) {
                    return index;
                }

                if (sine < rotationTable[index][1] && sine > rotationTable[index + 1][1]) {
                    return index;
                }
            }
        }

        // -1 means no entry matched the sine.
        return -1;
    }

    /**
     * area is {x, y, width, height}. Example: {100, 200, 0, 30} keeps x at 100 and sets y to 200
     * minus randomBelow(30). The y offset is subtracted, so the area extends upward from y, and
     * zero or negative extents keep the base value.
     */
    private static int[] randomizePosition(int[] area) {
        int[] position = new int[]{0, 0};

        if (area[2] > 0) {
            position[0] = area[0] + randomBelow(area[2]);
        } else {
            position[0] = area[0];
        }

        if (area[3] > 0) {
            position[1] = area[1] - randomBelow(area[3]);
        } else {
            position[1] = area[1];
        }
        return position;
    }

    /**
     * Size comes from the frame this stage's frameIndex gives for the slot, in groups of four.
     * Example: slot 2 reads frameIndex[stage][8]; if that is 5, width is frameTable[10] * scaleX
     * and height is frameTable[11] * scaleY. The box origin is (0, height).
     */
    private int[] getHitBox(int slot) {
        int[] box;
        (box = new int[4])[2] = this.mapLayout[roomTable[currentMap][slot << 2] << 1] * scaleX;
        box[3] = this.mapLayout[(roomTable[currentMap][slot << 2] << 1) + 1] * scaleY;
        box[0] = 0;
        box[1] = box[3];
        return box;
    }

    // Reads the saved game record (creating an empty one if missing) and restores the game state from it.
    private void loadGameState() {
        // The player is cleared first and only rebuilt once the record has been decoded.
        this.player = null;
        int[] values = new int[2000];
        // One leading byte plus four bytes per int: 1 + 2000 * 4 = 8001 bytes.
        byte[] data = new byte[1 + (values.length << 2)];
        byte[] chunk = new byte[4];
        Encoder enc;
        // A store with no records gets a blank record whose first byte is -1 and whose other bytes
        // are 0. A record of the wrong length is replaced by such a blank, so decoding never runs
        // past the array.
        if ((enc = new Encoder(rmsName)).size() == 0) {
            data[0] = -1;
            byte[] raw = data;
            enc.add(raw, 0, raw.length);
        } else if ((data = enc.get(1)).length != 1 + (values.length << 2)) {
            data = new byte[1 + (values.length << 2)];
            data[0] = -1;
            byte[] raw = data;
            enc.set(1, raw, 0, raw.length);
        }

        // The leading byte is kept in state[34] and is not part of the int image.
        this.vars[34] = (short) data[0];
        enc.close();

        int index = 1;
        // Ints are rebuilt from four consecutive bytes each via bytesToLong. Example: values[0]
        // comes from bytes 1 to 4 and values[1] from bytes 5 to 8.
        for (int i = 0; i < values.length; i++) {
            for (int j = 0; j < chunk.length; j++) {
                chunk[j] = data[index++];
            }
            values[i] = (int) GameUtils.bytesToLong(chunk);
        }

        // From here one cursor moves through values in a fixed order. Adding, removing or resizing
        // any field shifts every field after it, so the writer must change the same way.
        int cursor = 0;
        this.currentMap = values[cursor++];
        this.subStage = values[cursor++];

        // Component 0 and then component 6 of tileFlags are read, each skipping entry 0 of every
        // innermost group.
        cursor = unpackFieldFromInts(values, cursor, this.encounters, 0);
        cursor = unpackFieldFromInts(values, cursor, this.encounters, 6);

        int[] flatTiles = values;
        int idx = cursor;
        for (int i = 0; i < this.partyData.length; i++) {
            for (int j = 0; j < this.partyData[i].length; j++) {
                this.partyData[i][j] = (byte) flatTiles[idx++];
            }
        }

        int[] flatLocations = flatTiles;
        int cursorLocations = idx;

        for (int i = 0; i < this.expPoints.length; i++) {
            this.expPoints[i] = flatLocations[cursorLocations++];
        }

        for (int i = 0; i < this.weaponPower.length; i++) {
            this.weaponPower[i] = flatLocations[cursorLocations++];
        }

        for (int i = 0; i < this.stateValues.length; i++) {
            this.stateValues[i] = flatLocations[cursorLocations++];
        }

        // Each byte list takes a fixed slot of its Len ints whatever its real length, because the
        // cursor always moves by the full Len.
        this.roleData = extractByteArray(flatLocations, cursorLocations, spawnBytesLen);
        cursorLocations += spawnBytesLen;

        this.slotKinds = extractByteArray(flatLocations, cursorLocations, itemBytesLen);
        cursorLocations += itemBytesLen;

        this.skillTypes = extractByteArray(flatLocations, cursorLocations, trapBytesLen);
        cursorLocations += trapBytesLen;

        this.stockList = extractByteArray(flatLocations, cursorLocations, flagBytesLen);
        cursorLocations += flagBytesLen;

        for (int i = 0; i < this.itemCounts.length; i++) {
            this.itemCounts[i] = flatLocations[cursorLocations++];
        }

        cameraPos2[0] = flatLocations[cursorLocations++];
        cameraPos2[1] = flatLocations[cursorLocations++];

        // The player is rebuilt at the saved position before its saved fields are read onto it, so
        // these reads need the object to exist.
        this.player = (PlayerState) spawnUnit(
            0,
            (byte) 1,
            cameraPos2[0],
            cameraPos2[1],
            0,
                this.mapWidth,
                this.mapHeight,
                this.mapWidth,
            1
        );

        GameObject.setPosition(this.player, cameraPos2[0], cameraPos2[1]);

        // Only the stored element of each player array is read here, for example speedLimits[1]
        // and size[1]. The other elements are derived at the end.
        this.player.timeRange[0] = flatLocations[cursorLocations++];
        this.player.hitBox[0] = flatLocations[cursorLocations++];
        this.player.offset[0] = flatLocations[cursorLocations++];
        this.player.currentAction = (byte) flatLocations[cursorLocations++];
        this.player.direction = (byte) flatLocations[cursorLocations++];
        this.player.nextState = (byte) flatLocations[cursorLocations++];
        this.player.speedLimits[1] = flatLocations[cursorLocations++];
        this.player.size[1] = flatLocations[cursorLocations++];
        this.player.location[0] = flatLocations[cursorLocations++];

        this.player.cornerOffsets[0] = flatLocations[cursorLocations++];

        this.cameraPos[0] = flatLocations[cursorLocations++];
        this.cameraPos[1] = flatLocations[cursorLocations++];

        this.player.facing = (byte) flatLocations[cursorLocations++];

        // packCounterBytes reads here despite its name: it copies the next eight ints into
        // counterTable entries 12 to 19.
        cursorLocations = packCounterBytes(flatLocations, cursorLocations, this.waveTable);

        cursorLocations = unpackTableBytes(values, cursorLocations, this.tileData);

        flatTiles = values;
        idx = cursorLocations;

        // Empty rows take no ints, so the number read depends on how the table is shaped now.
        for (int i = 0; i < this.spawnFlags.length; i++) {
            if (this.spawnFlags[i].length > 0) {
                for (int j = 0; j < this.spawnFlags[i].length; j++) {
                    this.spawnFlags[i][j] = (byte) flatTiles[idx++];
                }
            }
        }

        flatLocations = flatTiles;
        cursorLocations = idx;

        for (int i = 0; i < this.visited.length; i++) {
            for (int j = 0; j < this.visited[i].length; j++) {
                this.visited[i][j] = (byte) flatLocations[cursorLocations++];
            }
        }

        // Only counterBytes entries 70 to 115 are stored, 46 ints in all, and each gives element 0
        // of its entry.
        for (int i = 70; i <= 115; i++) {
            this.eventTable[i][0] = (byte) flatLocations[cursorLocations++];
        }

        for (int i = 0; i < this.shopItems.length; i++) {
            this.shopItems[i][0] = (byte) flatLocations[cursorLocations++];
        }

        for (int i = 0; i < this.limits.length; i++) {
            this.limits[i] = flatLocations[cursorLocations++];
        }

        for (int i = 0; i < this.thresholds.length; i++) {
            this.thresholds[i] = flatLocations[cursorLocations++];
        }

        for (int i = 0; i < this.flagRows.length; i++) {
            for (int j = 0; j < this.flagRows[i].length; j++) {
                this.flagRows[i][j] = (byte) flatLocations[cursorLocations++];
            }
        }

        for (int i = 0; i < this.stateBytes.length; i++) {
            this.stateBytes[i] = (byte) flatLocations[cursorLocations++];
        }

        for (int i = 0; i < this.enabledBytes.length; i++) {
            this.enabledBytes[i] = (byte) flatLocations[cursorLocations++];
        }

        // Component 3 of every flagTiles entry from index 1 on is read, in the same order
        // packTileFlags writes it.
        for (int i = 0; i < this.mapObjects.length; i++) {
            if (this.mapObjects[i].length > 0) {
                for (int j = 0; j < this.mapObjects[i].length; j++) {
                    if (this.mapObjects[i][j].length > 0) {
                        for (int k = 1; k < this.mapObjects[i][j].length; k++) {
                            this.mapObjects[i][j][k][3] = (byte) flatLocations[cursorLocations++];
                        }
                    }
                }
            }
        }

        // Current speed and size start equal to the saved values in element 1.
        this.player.speedLimits[0] = this.player.speedLimits[1];
        this.player.size[0] = this.player.size[1];

        // Depends on player.frame having been read. Example: tileSlots[i] = 3 and
        // slotMap[frame][i] = 12 copy image 12 of row 0 into slot 3.
        for (int i = 0; i < this.prizeIds.length; i++) {
            this.tileImages[0][this.prizeIds[i]] = this.tileImages[0][this.skillTable[this.player.nextState][i]];
        }

        // location[1] is not stored; it is recomputed from timeRange[0] through
        // experienceForLevel, so it must come after that field is read.
        this.player.location[1] = experienceForLevel(this.player.timeRange[0]);
    }

    // Copies up to length values as bytes, stopping at the first negative one.
    private static byte[] extractByteArray(int[] src, int offset, int length) {
        // result starts at full length and shrinks only when a terminator is found.
        byte[] result = new byte[length];
        byte[] buffer = new byte[length];

        for (int i = 0; i < buffer.length; ++i) {
            buffer[i] = (byte) src[offset++];
            // Any value that is negative after the byte cast ends the list, including stored
            // values from 128 to 255. Example: {4, 7, -1, 0} with length 4 yields {4, 7}.
            if (buffer[i] < 0) {
                result = new byte[i];
                break;
            }
        }

        for (int i = 0; i < result.length; i++) {
            result[i] = buffer[i];
        }

        return result;
    }

    // Writes count values from src, padding with -1 past its end.
    private static int copyBytesToInts(int[] dest, int offset, int count, byte[] src) {
        // Pads with -1 so extractByteArray stops at the real end when the slot is read back.
        // Example: src {5, 6} with count 4 writes {5, 6, -1, -1}. Only count ints are written, and
        // the offset after them is returned.
        for (int i = 0; i < count; ++i) {
            if (i < src.length) {
                dest[offset++] = src[i];
            } else {
                dest[offset++] = -1;
            }
        }

        return offset;
    }

    /**
     * Writes component z of every innermost entry from index 1 on, skipping empty outer groups. It
     * visits entries in the same order unpackFieldFromInts reads them.
     */
    private static int packFieldIntoInts(int[] dest, int offset, byte[][][][] data, int z) {
        for (int i = 0; i < data.length; ++i) {
            if (data[i].length > 0) {
                for (int j = 0; j < data[i].length; ++j) {
                    for (int k = 1; k < data[i][j].length; ++k) {
                        dest[offset++] = data[i][j][k][z];
                    }
                }
            }
        }
        return offset;
    }

    /**
     * Reads back what packFieldIntoInts wrote, narrowing each int to a byte. The tables must
     * already have the shape they had when written, or the cursor drifts.
     */
    private static int unpackFieldFromInts(int[] src, int offset,
                                           byte[][][][] data, int z) {
        for (int i = 0; i < data.length; ++i) {
            if (data[i].length > 0) {
                for (int j = 0; j < data[i].length; ++j) {
                    for (int k = 1; k < data[i][j].length; ++k) {
                        data[i][j][k][z] = (byte) src[offset++];
                    }
                }
            }
        }
        return offset;
    }

    /**
     * Copies the next eight ints (i = 12 to 19) into dest[i][1][0] and returns offset + 8.
     */
    private static int packCounterBytes(int[] src, int offset, byte[][][] dest) {
        for (int i = 12; i <= 19; ++i) {
            dest[i][1][0] = (byte) src[offset++];
        }

        return offset;
    }

    /**
     * Writes a two-level byte table row by row with no length prefix; the reader must know the row
     * lengths.
     */
    private static int packTableBytes(int[] dest, int offset, byte[][] src) {
        for (int i = 0; i < src.length; ++i) {
            for (int k = 0; k < src[i].length; ++k) {
                dest[offset++] = src[i][k];
            }
        }
        return offset;
    }

    /**
     * Reads a three-level table in order, taking no ints for empty groups, and returns the cursor
     * after the last one read.
     */
    private static int unpackTableBytes(int[] src, int offset, byte[][][] dest) {
        int cursor = offset;
        for (int i = 0; i < dest.length; ++i) {
            if (dest[i].length > 0) {
                for (int j = 0; j < dest[i].length; ++j) {
                    if (dest[i][j].length > 0) {
                        for (int k = 0; k < dest[i][j].length; ++k) {
                            dest[i][j][k] = (byte) src[cursor++];
                        }
                    }
                }
            }
        }

        return cursor;
    }

    /**
     * Writes component 3 of every flagTiles entry from index 1 on, in the order loadGameState
     * reads it back.
     */
    private static int packTileFlags(int[] dest, int offset, byte[][][][] src) {
        int cursor = offset;
        for (int i = 0; i < src.length; ++i) {
            if (src[i].length > 0) {
                for (int j = 0; j < src[i].length; ++j) {
                    if (src[i][j].length > 0) {
                        for (int k = 1; k < src[i][j].length; ++k) {
                            dest[cursor++] = src[i][j][k][3];
                        }
                    }
                }
            }
        }

        return cursor;
    }

}
