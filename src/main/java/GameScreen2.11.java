/*
 * Handles per-object combat and room travel for a game screen. checkCollisions decides which pairs
 * of objects get hit tests. spawnAttacks fills an object's free projectile slots when an attack is
 * pending, and drawFrame draws the slots marked active. checkZoneEvents tests the player against
 * the exits listed for its current cell, finds the neighbouring room, stores the entry point in
 * the static cameraPos2 and switches state. Projectile slots are short arrays shared by these
 * methods: field 0 flags a slot active, 1–2 hold the launch point, 3–4 the drawn position, 5 the
 * facing, 7 and 11 pick the frame-table row and image set, and 9 a direction index.
 */
import javax.microedition.lcdui.Image;

/**
 * Extends BaseCanvas; the methods below read and write its tables (values, frameTable, roomTable,
 * zoneEvents, spawnTable and others) directly.
 */
public final class GameScreen2 extends GameConfig {
    /**
     * Used here only to draw projectile slots in drawFrame.
     */
    private GameScreen renderer;
    /**
     * Set to true just before checkZoneEvents switches to the next room.
     */
    private boolean busy = false;

    /**
     * Only entry 2 is touched here: it is reset to 0 when map 0, zone 24 is entered.
     */
    private int[] counters2 = new int[4];
    public PlayerState player;
    /**
     * Starts as an empty array, so the collision loops run zero times. The loops also tolerate a
     * null array and null entries.
     */
    Monster[] enemies = new Monster[0];


    /**
     * Camera position in pixels. drawFrame adds values[19] and values[20] to it, and
     * checkZoneEvents divides it by 320 and 240 to get the camera's screen cell.
     */
    private int[] cameraPos = new int[2];
    /**
     * Static, so it is shared by every instance. checkZoneEvents writes the player's entry point
     * in the new room here.
     */
    private static int[] cameraPos2 = new int[2];

    /**
     * Sixty image sets, indexed by slot field 11 in drawFrame.
     */
    private Image[][] tileImages = new Image[60][];

    /**
     * State array handed to changeState with codes 37, 4 or 34 when the player leaves a room.
     */
    int[] actionCodes2 = new int[]{40, 33};
    /**
     * Passed to changeState with code 34 in the branch that ends with a rating.
     */
    public byte[] modes = new byte[2];

    /**
     * Replaced by the array that computeJitteredPosition returns, so the initial array is dropped
     * on first use.
     */
    private int[] anchor = new int[2];
    /**
     * Replaced by the array that computeCameraPosition returns inside spawnAttacks.
     */
    private int[] bounds2 = new int[4];
    /**
     * Passed to computeRating before every room change or result screen.
     */
    private int[] actionCodes = new int[34];

    /**
     * Set to 1 in the branch that ends with a result screen.
     */
    private byte cursorItem;

    private int[] resultData;

    // Runs the hit checks between the given object and the player or the enemies.
    private void checkCollisions(GameObject obj) {
        // Any object other than kind 0 that is attacking and has projectile slots tests them
        // against the player with codes 4 then 3. This runs on its own, before the kind-based
        // branches below.
        if (obj.frameIndex != 0 && obj.animationData != null && obj.attacking) {
            resolveAttacks(4, player, obj);
            resolveAttacks(3, player, obj);
        }
        // A kind-0 object is tested against every enemy and every active part, with code 2 then
        // code 1. Kinds 1–11 are skipped in state 9 and kinds 12–21 in state 10; parts use the
        // same filter.
        if (obj.frameIndex == 0) {
            if (enemies != null) {
                for (int e = 0; e < enemies.length; e++) {
                    if (enemies[e] != null) {
                        if (enemies[e].frameIndex >= 1 && enemies[e].frameIndex <= 11 && enemies[e].frameTimes[0] != 9
                                || enemies[e].frameIndex >= 12 && enemies[e].frameIndex <= 21 && enemies[e].frameTimes[0] != 10) {
                            resolveAttacks(2, obj, enemies[e]);
                            resolveAttacks(1, obj, enemies[e]);
                        }
                        // Parts may be null. Each part must also be active before it is tested.
                        if (enemies[e].parts != null) {
                            for (int k = 0; k < enemies[e].parts.length; k++) {
                                if (enemies[e].parts[k].active && (enemies[e].parts[k].frameIndex >= 1 && enemies[e].parts[k].frameIndex <= 11
                                        && enemies[e].parts[k].frameTimes[0] != 9 || enemies[e].parts[k].frameIndex >= 12
                                        && enemies[e].parts[k].frameIndex <= 21 && enemies[e].parts[k].frameTimes[0] != 10)) {
                                    resolveAttacks(2, obj, enemies[e].parts[k]);
                                    resolveAttacks(1, obj, enemies[e].parts[k]);
                                }
                            }
                        }
                    }
                }
                // Nothing follows the branch chain, so this return only ends the method early.
                return;
            }
        } else if (obj.frameIndex == 1 && obj.frameTimes[0] == 9) {
            // A kind-1 object in state 9 uses code 5 against the player, unless the player is in
            // state 15, 24 or 25. It also uses code 5 against enemies passing the usual filter;
            // kinds 12–21 are additionally skipped in state 11.
            if (player.frameTimes[0] != 15 && player.frameTimes[0] != 24 && player.frameTimes[0] != 25) {
                resolveAttacks(5, obj, player);
            }
            if (enemies != null) {
                for (int e = 0; e < enemies.length; e++) {
                    if (enemies[e] != null && (enemies[e].frameIndex >= 1 && enemies[e].frameIndex <= 11 && enemies[e].frameTimes[0] != 9
                            || enemies[e].frameIndex >= 12 && enemies[e].frameIndex <= 21 && enemies[e].frameTimes[0] != 10
                            && enemies[e].frameTimes[0] != 11)) {
                        resolveAttacks(5, obj, enemies[e]);
                    }
                }
                return;
            }
        } else if (obj.frameIndex >= 1 && obj.frameIndex <= 21 && player.frameTimes[0] != 15 && player.frameTimes[0] != 24
                && player.frameTimes[0] != 25 && (obj.frameIndex >= 1 && obj.frameIndex <= 11 && obj.frameTimes[0] != 9
                || obj.frameIndex >= 12 && obj.frameIndex <= 21 && obj.frameTimes[0] != 10 && obj.frameTimes[0] != 11)) {
            // Other kinds 1–21 test only against the player. Neither the player (states 15, 24,
            // 25) nor the object itself may be in an excluded state. Code 2 needs projectile
            // slots, code 1 always runs, and template 12 also adds code 0.
            if (obj.animationData != null) {
                resolveAttacks(2, obj, player);
            }
            resolveAttacks(1, obj, player);
            if (obj.typeId == 12) {
                resolveAttacks(0, obj, player);
            }
        }
    }

    // Draws the active projectiles of the object.
    private void drawFrame(GameObject obj) {
        // An object without projectile slots draws nothing.
        if (obj.animationData == null) {
            return;
        }

        if (obj.animationData.length > 0) {
            for (int layer = 0; layer < obj.animationData.length; layer++) {
                for (int frameIdx = 0; frameIdx < obj.animationData[layer].length; frameIdx++) {
                    short[] frame;
                    // Only slots whose field 0 is 1 are drawn; spawnAttacks sets that flag when it
                    // fills a slot. Field 11 picks the image set, the flip entry and the frame
                    // table. Fields 7 and 6 pick the row and the step within it, and entry 1 of
                    // that step indexes directionTable.
                    if ((frame = obj.animationData[layer][frameIdx])[0] == 1 && frame[0] == 1) {
                        // The sprite is placed at fields 3 and 4 with y lifted by 30, and the same
                        // 30 is taken off the camera y. Both therefore share the offset, while
                        // values[19] and values[20] shift the camera.
                        renderer.drawSprites(tileImages[frame[11]], tileMaps[frame[11]][attackFrames[frame[11]][frame[7]][frame[6]][1]], frame[3], frame[4] - 30,
                                tileRows[frame[11]], (byte) frame[5], cameraPos[0] + vars[19], cameraPos[1] + vars[20] - 30, 0, 30, 320, 200);
                    }
                }
            }
        }
    }

    // Starts the pending attack of the object by filling its free projectile slots.
    private void spawnAttacks(GameObject obj) {
        // A null object returns at once, leaving every field, pendingSpawn included, untouched.
        if (obj == null) {
            return;
        } else {
            // Box of x, y, width and height handed to computeJitteredPosition for near-player
            // launches.
            int[] launchDir = new int[4];
            int kind = obj.frameIndex;
            // Each row holds direction indices by facing. Entry 0 of every row is empty, so only
            // facings 1 and 2 can be read. Row 1 lists five directions for template 15's fan; rows
            // 0 and 2 list three for random picks.
            short[][][] dirTable = {{new short[0], {0, 1, 23}, {12, 11, 13}},
                    {new short[0], {0, 1, 23, 2, 22}, {12, 11, 13, 10, 14}}, {new short[0], {0, 1, 23}, {12, 11, 13}},
                    new short[0][]};
            // spawnCount caps the slots filled in this call, while stateData[slot] keeps a running
            // total across calls.
            int spawnCount = 0;
            int actionIdx = 0;
            // Nothing happens unless an attack was requested. The request is cleared at the end
            // whether or not any slot was free.
            if (obj.pendingSpawn) {
                // For kind 0 the spawnTable row is reached through actionTable[slot][1]. Its entry
                // 6 caps the running total and entry 0 caps the slots filled per call.
                if (obj.frameIndex == 0) {
                    byte idx = obj.nextState;
                    if (obj.stateData[idx] < GameObject.templateTable[obj.typeId][rewardTable[idx][1]][6]
                            && obj.animationData[idx] != null) {
                        for (int j = 0; j < obj.animationData[idx].length; j++) {
                            short[] as;
                            // A slot is free while field 0 is 0. Setting it to 1 keeps later calls
                            // from reusing the slot and makes drawFrame draw it.
                            if ((as = obj.animationData[idx][j])[0] == 0 && spawnCount < GameObject.templateTable[obj.typeId][rewardTable[idx][1]][0]) {
                                ++spawnCount;
                                ++obj.stateData[idx];
                                as[0] = 1;
                                // Facing is copied from player.facing, not from obj.facing.
                                as[5] = (short) player.facing;
                                as[6] = 0;
                                as[11] = 0;
                                as[10] = 0;
                                as[7] = (short) rewardTable[obj.nextState][2];
                                // Entries 8, 9 and 10 of the spawnTable row go into fields 12, 13
                                // and 14.
                                as[12] = GameObject.templateTable[obj.typeId][rewardTable[obj.nextState][1]][8];
                                as[13] = GameObject.templateTable[obj.typeId][rewardTable[obj.nextState][1]][9];
                                as[14] = GameObject.templateTable[obj.typeId][rewardTable[obj.nextState][1]][10];
                                as[15] = 0;
                                int distance;
                                // Actions 0–2 launch near the player with a facing-based
                                // direction. Actions 3–5 and 6–8 start at the object's own
                                // position.
                                switch (rewardTable[obj.nextState][1]) {
                                    case 0:
                                    case 1:
                                    case 2:
                                        // Direction is 3 for facing 1 or 9 for facing 2, becoming
                                        // 21 or 15 when values[90] is 1. Any other facing leaves
                                        // field 9 unchanged.
                                        if (vars[90] != 1) {
                                            if (as[5] == 1) {
                                                as[9] = 3;
                                            } else if (as[5] == 2) {
                                                as[9] = 9;
                                            }
                                        } else if (vars[90] == 1) {
                                            if (as[5] == 1) {
                                                as[9] = 21;
                                            } else if (as[5] == 2) {
                                                as[9] = 15;
                                            }
                                        }

                                        bounds2 = getBounds((Actor) player);
                                        // Builds a 60-by-60 box offset by 30 from the point (x +
                                        // width/2, y − height/2) of the player's bounds. For
                                        // example, bounds {100, 200, 40, 80} give x = 100 + 20 −
                                        // 30 = 90, y = 200 − 40 + 30 = 190.
                                        launchDir[0] = bounds2[0] + (bounds2[2] >> 1) - (distance = 30);
                                        launchDir[1] = bounds2[1] - (bounds2[3] >> 1) + distance;
                                        launchDir[2] = distance << 1;
                                        launchDir[3] = distance << 1;
                                        // The launch point comes from the jittered point for this
                                        // box.
                                        anchor = randomizePosition(launchDir);
                                        as[1] = (short) anchor[0];
                                        as[2] = (short) anchor[1];
                                        // The last step of this frame-table row gets flag 1 here
                                        // and flag 0 in the other groups. frameTable is shared, so
                                        // the change applies to every slot that uses that row, not
                                        // only this one.
                                        attackFrames[as[11]][as[7]][attackFrames[as[11]][as[7]].length - 1][0] = 1;
                                        break;
                                    case 3:
                                    case 4:
                                    case 5:
                                        as[1] = (short) obj.posX;
                                        as[2] = (short) obj.posY;
                                        attackFrames[as[11]][as[7]][attackFrames[as[11]][as[7]].length - 1][0] = 0;
                                        break;
                                    case 6:
                                    case 7:
                                    case 8:
                                        as[1] = (short) obj.posX;
                                        as[2] = (short) obj.posY;
                                        attackFrames[as[11]][as[7]][attackFrames[as[11]][as[7]].length - 1][0] = 0;
                                        break;
                                }
                                as[3] = as[1];
                                // The drawn position starts equal to the launch point; field 3 was
                                // copied the same way just above.
                                as[4] = as[2];
                            }
                        }
                    }
                } else if (kind >= 1 && kind <= 21) {
                    // Enemy kinds index spawnTable by slot directly rather than through
                    // actionTable. Templates with no spawn rows are skipped.
                    if (GameObject.templateTable[obj.typeId].length > 0) {
                        byte idx = obj.nextState;
                        if (obj.stateData[idx] < GameObject.templateTable[obj.typeId][idx][6] && obj.animationData[idx] != null) {
                            for (int j = 0; j < obj.animationData[idx].length; j++) {
                                short[] as;
                                if ((as = obj.animationData[idx][j])[0] == 0 && spawnCount < GameObject.templateTable[obj.typeId][idx][0]) {
                                    ++spawnCount;
                                    ++obj.stateData[idx];
                                    // Only templates 7, 12, 14 and 15 set up the slot. For any
                                    // other template the counters still advance, but field 0 stays
                                    // 0.
                                    switch (obj.typeId) {
                                        case 7:
                                            as[0] = 1;
                                            as[5] = (short) obj.facing;
                                            as[6] = 0;
                                            // Enemy shots always get −1 in field 12 instead of a
                                            // spawnTable value.
                                            as[12] = -1;
                                            switch (idx) {
                                                case 0:
                                                    // The launch point is the object's position plus the
                                                    // offsetTable entry for its kind and current move.
                                                    // The x offset is multiplied by speedScale for the
                                                    // facing, and the y offset is subtracted.
                                                    as[1] = (short) (obj.posX
                                                            + jumpFrames[obj.frameIndex][obj.tileIndices[0]][0] * testBytes[obj.facing]);
                                                    as[2] = (short) (obj.posY - jumpFrames[obj.frameIndex][obj.tileIndices[0]][1]);
                                                    as[11] = (short) obj.frameIndex;
                                                    as[7] = 9;
                                                    as[10] = 0;
                                                    if (as[5] == 1) {
                                                        as[9] = 21;
                                                    } else if (as[5] == 2) {
                                                        as[9] = 15;
                                                    }
                                                    attackFrames[as[11]][as[7]][attackFrames[as[11]][as[7]].length - 1][0] = 1;
                                                    break;
                                            }
                                            break;
                                        case 12:
                                            as[0] = 1;
                                            as[5] = (short) obj.facing;
                                            as[6] = 0;
                                            as[12] = -1;
                                            switch (idx) {
                                                case 0:
                                                    // Template 12, slot 0 moves x back by
                                                    // randomBelow(10), shifts y by randomOffset(10), and
                                                    // takes one of the three row-0 directions for the
                                                    // facing.
                                                    as[1] = (short) (obj.posX
                                                            + jumpFrames[obj.frameIndex][obj.tileIndices[0]][0] * testBytes[obj.facing] - randomBelow(10));
                                                    as[2] = (short) (obj.posY - jumpFrames[obj.frameIndex][obj.tileIndices[0]][1] + randomOffset(10));
                                                    as[11] = (short) obj.frameIndex;
                                                    as[7] = 9;
                                                    as[9] = dirTable[0][as[5]][randomBelow(3)];
                                                    attackFrames[as[11]][as[7]][attackFrames[as[11]][as[7]].length - 1][0] = 0;
                                                    break;
                                                case 1:
                                                    as[5] = (short) obj.facing;
                                                    // Slot 1 uses frame row 8 and jitters x by
                                                    // randomOffset(20). It does not set field 9, so that
                                                    // field keeps its earlier value.
                                                    as[1] = (short) (obj.posX
                                                            + jumpFrames[obj.frameIndex][obj.tileIndices[0]][0] * testBytes[obj.facing] + randomOffset(20));
                                                    as[2] = (short) (obj.posY - jumpFrames[obj.frameIndex][obj.tileIndices[0]][1]);
                                                    as[11] = (short) obj.frameIndex;
                                                    as[7] = 8;
                                                    attackFrames[as[11]][as[7]][attackFrames[as[11]][as[7]].length - 1][0] = 1;
                                                    break;
                                            }
                                            break;
                                        case 14:
                                            as[0] = 1;
                                            as[5] = (short) obj.facing;
                                            as[6] = 0;
                                            as[12] = -1;
                                            switch (idx) {
                                                case 0:
                                                    as[7] = 9;
                                                    as[1] = (short) (obj.posX
                                                            + jumpFrames[obj.frameIndex][obj.tileIndices[0]][0] * testBytes[obj.facing]);
                                                    as[2] = (short) (obj.posY - jumpFrames[obj.frameIndex][obj.tileIndices[0]][1]);
                                                    as[11] = (short) obj.frameIndex;
                                                    attackFrames[as[11]][as[7]][attackFrames[as[11]][as[7]].length - 1][0] = 0;
                                                    as[10] = 0;
                                                    // Template 14 aims at the player's position, with y
                                                    // spread by randomSpread(30), converted into a
                                                    // direction index.
                                                    as[9] = (short) getRotationIndex(as[1], as[2], player.posX,
                                                            player.posY + randomSigned(30));
                                                    as[12] = -1;
                                                    break;
                                                case 1:
                                                    as[7] = 9;
                                                    as[1] = (short) (obj.posX
                                                            + jumpFrames[obj.frameIndex][obj.tileIndices[0]][0] * testBytes[obj.facing]);
                                                    as[2] = (short) (obj.posY - jumpFrames[obj.frameIndex][obj.tileIndices[0]][1]);
                                                    as[11] = (short) obj.frameIndex;
                                                    attackFrames[as[11]][as[7]][attackFrames[as[11]][as[7]].length - 1][0] = 0;
                                                    as[10] = 0;
                                                    // Adds (spawnCount − 2) × 2, since − binds tighter
                                                    // than <<, so three shots fan out: spawnCount 1, 2
                                                    // and 3 give −2, 0 and +2.
                                                    as[9] = (short) (getRotationIndex(as[1], as[2], player.posX,
                                                            player.posY + randomSigned(30)) + (spawnCount - 2 << 1));
                                                    as[12] = -1;
                                                    break;
                                                case 2:
                                                    as[7] = 9;
                                                    as[1] = (short) (obj.posX
                                                            + jumpFrames[obj.frameIndex][obj.tileIndices[0]][0] * testBytes[obj.facing]);
                                                    as[2] = (short) (obj.posY - jumpFrames[obj.frameIndex][obj.tileIndices[0]][1]);
                                                    as[11] = (short) obj.frameIndex;
                                                    attackFrames[as[11]][as[7]][attackFrames[as[11]][as[7]].length - 1][0] = 0;
                                                    as[10] = 0;
                                                    // (spawnCount − 3) × 2 spreads five shots: 1 gives
                                                    // −4, 2 gives −2, 3 gives 0, 4 gives +2 and 5 gives
                                                    // +4.
                                                    as[9] = (short) (getRotationIndex(as[1], as[2], player.posX,
                                                            player.posY + randomSigned(30)) + (spawnCount - 3 << 1));
                                                    as[12] = -1;
                                                    break;
                                                case 3:
                                                    // Slot 3 uses frame row 10 and aims straight at the
                                                    // player with no fan offset.
                                                    as[7] = 10;
                                                    as[1] = (short) (obj.posX
                                                            + jumpFrames[obj.frameIndex][obj.tileIndices[0]][0] * testBytes[obj.facing]);
                                                    as[2] = (short) (obj.posY - jumpFrames[obj.frameIndex][obj.tileIndices[0]][1]);
                                                    as[11] = (short) obj.frameIndex;
                                                    attackFrames[as[11]][as[7]][attackFrames[as[11]][as[7]].length - 1][0] = 0;
                                                    as[10] = 0;
                                                    as[9] = (short) getRotationIndex(as[1], as[2], player.posX,
                                                            player.posY + randomSigned(30));
                                                    as[12] = -1;
                                                    break;
                                            }
                                            // keep the direction index inside the direction table
                                            if (as[9] < 0) {
                                                // Only one wrap is applied, so a fan offset must
                                                // stay smaller than the table length. For example,
                                                // −2 with 24 entries becomes 22.
                                                as[9] += rotationTable.length;
                                            }
                                            if (as[9] >= rotationTable.length) {
                                                as[9] -= rotationTable.length;
                                            }
                                            break;
                                        case 15:
                                            as[0] = 1;
                                            as[5] = (short) obj.facing;
                                            as[6] = 0;
                                            as[12] = -1;
                                            switch (idx) {
                                                case 0:
                                                    as[1] = (short) (obj.posX
                                                            + jumpFrames[obj.frameIndex][obj.tileIndices[0]][0] * testBytes[obj.facing]);
                                                    as[2] = (short) (obj.posY - jumpFrames[obj.frameIndex][obj.tileIndices[0]][1]);
                                                    as[11] = (short) obj.frameIndex;
                                                    as[7] = 9;
                                                    // Shot n (spawnCount n) gets the n-th of the five
                                                    // directions for the facing. A per-call cap above 5
                                                    // would therefore read past the row.
                                                    as[9] = dirTable[1][as[5]][spawnCount - 1];
                                                    attackFrames[as[11]][as[7]][attackFrames[as[11]][as[7]].length - 1][0] = 0;
                                                    break;
                                                case 1:
                                                    // Slot 1 jitters both axes by randomOffset(10) and
                                                    // picks one of the three row-2 directions.
                                                    as[1] = (short) (obj.posX
                                                            + jumpFrames[obj.frameIndex][obj.tileIndices[0]][0] * testBytes[obj.facing] + randomOffset(10));
                                                    as[2] = (short) (obj.posY - jumpFrames[obj.frameIndex][obj.tileIndices[0]][1] + randomOffset(10));
                                                    as[11] = (short) obj.frameIndex;
                                                    as[7] = 9;
                                                    as[9] = dirTable[2][as[5]][randomBelow(3)];
                                                    attackFrames[as[11]][as[7]][attackFrames[as[11]][as[7]].length - 1][0] = 0;
                                                    break;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    as[3] = as[1];
                                    as[4] = as[2];
                                    // Field 15 starts at 0 for every enemy slot handled here.
                                    as[15] = 0;
                                }
                            }
                        }
                    }
                }

                // Cleared even when no slot was free or the cap was reached, so each request gets
                // exactly one attempt.
                obj.pendingSpawn = false;
            }
        }
    }

    // Checks whether the player crosses an exit of the current room in the given zone and moves to the next room.
    private void checkZoneEvents(int zone) {
        // Room width is 320 when the size entry at zoneIndex × 2 is 1, else 240. The player's cell
        // is its pixel position divided by that width and by tileHeight.
        int roomW = mapLayout[mapId << 1] == 1 ? 320 : 240;
        int cellX = player.posX / roomW;
        int cellY = player.posY / scaleY;
        int startX = 0;
        int startY = 0;
        int w = 0;
        int h = 0;
        int flags = 0;
        Object extra = null;
        // The event list is read in triples: cell x, cell y, and a bit mask of exits.
        for (int eventIdx = 0; eventIdx < zoneEvents[currentMap][zone].length; eventIdx += 3) {
            if (zoneEvents[currentMap][zone][eventIdx] == cellX
                    && zoneEvents[currentMap][zone][eventIdx + 1] == cellY) {
                // Each of the four bits is tested separately, so one cell can have several exits.
                for (int bit = 0; bit < 4; bit++) {
                    int matchedFlags;
                    switch (matchedFlags = zoneEvents[currentMap][zone][eventIdx + 2] & 1 << bit) {
                        // Bit 1 is a strip 4 high lying edgeDepth below the cell's bottom edge,
                        // inset by edgeMargin on both sides. With roomW 240 and edgeMargin 10 it
                        // is 220 wide.
                        case 1:
                            startX = cellX * roomW + edgeMargin;
                            startY = (cellY + 1) * scaleY + edgeDepth;
                            w = roomW - (edgeMargin << 1);
                            h = 4;
                            break;
                        // Bit 2 is a strip 24 high that starts edgeDepth above the cell's top
                        // edge.
                        case 2:
                            startX = cellX * roomW + edgeMargin;
                            startY = cellY * scaleY - edgeDepth;
                            w = roomW - (edgeMargin << 1);
                            h = 24;
                            break;
                        // Bit 4 is a column 4 wide at the cell's left edge.
                        case 4:
                            startX = cellX * roomW;
                            startY = (cellY + 1) * scaleY - edgeDepth;
                            w = 4;
                            h = scaleY - edgeDepth;
                            break;
                        // Bit 8 is a column 4 wide ending at the cell's right edge.
                        case 8:
                            startX = (cellX + 1) * roomW - 4;
                            startY = (cellY + 1) * scaleY - edgeDepth;
                            w = 4;
                            h = scaleY - edgeDepth;
                            break;
                        // When the bit is clear, matchedFlags is 0 and the previous rectangle is
                        // kept. None of the later cases match 0, so no move can follow.
                        default:
                            break;
                    }
                    int[] bounds = getBounds((Actor) player);
                    // The target cell in map coordinates is the zone's origin (entries 1 and 2 of
                    // its four-entry roomTable record) plus the local cell.
                    int targetX = roomTable[currentMap][(zone << 2) + 1] + cellX;
                    int targetY = roomTable[currentMap][(zone << 2) + 2] + cellY;
                    int distance;
                    // A rectDistance below 3000 counts as reaching the exit.
                    if ((distance = collide(startX, startY, w, h, bounds[0], bounds[1], bounds[2], bounds[3],
                            matchedFlags)) < 3000) {
                        // Steps the target one cell across the crossed edge.
                        switch (matchedFlags) {
                            case 1:
                                targetY++;
                                break;
                            case 2:
                                targetY--;
                                break;
                            case 4:
                                targetX--;
                                break;
                            case 8:
                                targetX++;
                                break;
                            default:
                                break;
                        }
                        int side = matchedFlags;
                        int searchY = targetY;
                        int searchX = targetX;
                        int fromZone = zone;
                        GameScreen2 screen = this;
                        int room = 0;
                        int targetZone;
                        // find the room that contains the target cell and place the player at its entrance
                        while (true) {
                            // Rooms are scanned four entries at a time. If no room holds the cell,
                            // the result is −1.
                            if (room >= screen.roomTable[screen.currentMap].length) {
                                targetZone = -1;
                                break;
                            }
                            // A room holds the cell when x lies in [origin x, origin x + width)
                            // and y in [origin y, origin y + height). Width and height come from
                            // zoneSizes at twice the room's size index and the entry after it.
                            if (searchX < screen.roomTable[screen.currentMap][room + 1]
                                    || searchX >= screen.roomTable[screen.currentMap][room + 1] + screen.mapLayout[screen.roomTable[screen.currentMap][room] << 1]
                                    || searchY < screen.roomTable[screen.currentMap][room + 2]
                                    || searchY >= screen.roomTable[screen.currentMap][room + 2] + screen.mapLayout[(screen.roomTable[screen.currentMap][room] << 1) + 1]) {
                                room += 4;
                                continue;
                            }
                            switch (side) {
                                case 1:
                                    // Bit 1: keep the player's column, snapped to the middle of
                                    // its tile and shifted by the difference of the room x
                                    // origins; y is 20. For example, with tileWidth 320, x 500
                                    // snaps to 480, which becomes 160 in a room starting one
                                    // column further right.
                                    cameraPos2[0] = screen.player.posX / screen.scaleX * screen.scaleX + screen.scaleX / 2
                                            - (screen.roomTable[screen.currentMap][room + 1] - screen.roomTable[screen.currentMap][(fromZone << 2) + 1]) * screen.scaleX;
                                    cameraPos2[1] = 20;
                                    break;
                                case 2:
                                    cameraPos2[0] = screen.player.posX / screen.scaleX * screen.scaleX + screen.scaleX / 2
                                            - (screen.roomTable[screen.currentMap][room + 1] - screen.roomTable[screen.currentMap][(fromZone << 2) + 1]) * screen.scaleX;
                                    // Bit 2: same column rule, with y placed 25 above the new
                                    // room's bottom edge.
                                    cameraPos2[1] = screen.mapLayout[(screen.roomTable[screen.currentMap][room] << 1) + 1] * screen.scaleY - 25;
                                    break;
                                case 4:
                                    {
                                        int roomWidth = screen.mapLayout[screen.roomTable[screen.currentMap][room] << 1] == 1 ? 320 : 240;
                                        // Bit 4: x sits 20 inside the new room's right edge. y is
                                        // kept, shifted by the difference of the room y origins.
                                        cameraPos2[0] = screen.mapLayout[screen.roomTable[screen.currentMap][room] << 1] * roomWidth - 20;
                                        cameraPos2[1] = screen.player.posY
                                                - (screen.roomTable[screen.currentMap][room + 2] - screen.roomTable[screen.currentMap][(fromZone << 2) + 2]) * screen.scaleY;
                                        break;
                                    }
                                case 8:
                                    // Bit 8: x is 14 from the new room's left edge, with y shifted
                                    // as for bit 4.
                                    cameraPos2[0] = 14;
                                    cameraPos2[1] = screen.player.posY
                                            - (screen.roomTable[screen.currentMap][room + 2] - screen.roomTable[screen.currentMap][(fromZone << 2) + 2]) * screen.scaleY;
                                    break;
                                default:
                                    break;
                            }
                            // Converts the entry offset into a room number.
                            targetZone = room / 4;
                            break;
                        }
                        hitZone = targetZone;
                        // Because && binds tighter than ||, exits 1 and 2 fire on contact alone.
                        // Exits 4 and 8 also need facing 2 or 1 respectively and player state 1, 2
                        // or 8. No room found means no move.
                        if ((matchedFlags == 1 || matchedFlags == 2 || (matchedFlags == 4 && player.facing == 2 || matchedFlags == 8 && player.facing == 1)
                                && (player.frameTimes[0] == 1 || player.frameTimes[0] == 2 || player.frameTimes[0] == 8)) && hitZone >= 0) {
                            // Map 0, zone 24 marks the zone visited and recomputes the percent
                            // visited (3 of 12 gives 25). It then continues with the next exit bit
                            // instead of returning.
                            if (currentMap == 0 && hitZone == 24) {
                                vars[16] = 45;
                                pushInt(actionCodes2, 37);
                                counters2[2] = 0;
                                visited[currentMap][hitZone] = 1;
                                int visitedCount = 0;
                                for (int k = 0; k < visited[currentMap].length; k++) {
                                    if (visited[currentMap][k] == 1) {
                                        visitedCount++;
                                    }
                                }
                                stateBytes[currentMap] = (byte) (visitedCount * 100 / visited[currentMap].length);
                                continue;
                            }
                            // These map and zone pairs end with a rating and a result state
                            // instead of a room change, then go on to the next bit.
                            if (currentMap == 3 && zone == 2 || currentMap == 7 && zone == 2 || currentMap == 9 && zone == 2
                                    || currentMap == 11 && zone == 2 || currentMap == 13 && zone == 6 || currentMap == 16 && zone == 6
                                    || currentMap == 18 && zone == 6 || currentMap == 21 && zone == 6) {
                                resetStatuses();
                                cursorItem = 1;
                                computeScore(actionCodes);
                                pushInt(actionCodes2, 4);
                                pushByte(modes, 34);
                                resultData[0] = 41;
                                resultData[2] = 0;
                                continue;
                            }
                            // Normal move: values[17] and values[18] record the camera's screen
                            // cell in map coordinates, then the state changes and checking stops.
                            // For example, cameraPos {650, 250} with origin (2, 1) gives 4 and 2.
                            computeScore(actionCodes);
                            busy = true;
                            vars[17] = (short) (cameraPos[0] / 320 + roomTable[currentMap][(zone << 2) + 1]);
                            vars[18] = (short) (cameraPos[1] / 240 + roomTable[currentMap][(zone << 2) + 2]);
                            pushInt(actionCodes2, 34);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps event types 0–21 to event indices through a fixed table built on each call, e.g. 9
     * gives 9 and 16 gives 7; any other type throws ArrayIndexOutOfBoundsException.
     */
    private static int eventIndexFor(int type) {
        int[] evtIdx;
        return (evtIdx = new int[]{0, 1, 2, 2, 3, 3, 0, 4, 5, 9, 4, 4, 6, 6, 5, 7, 7, 8, 0, 3, 0, 9})[type];
    }

    /**
     * Folds event indices 0–9 into templates 0–5: 0 and 4 give 0, 2 and 6 give 2, 3 and 7 give 3,
     * 5 and 8 give 4, and 1 and 9 stand alone; any other value gives −1.
     */
    private static int templateId(int eventType) {
        switch (eventType) {
            case 0:
            case 4:
                return 0;
            case 1:
                return 1;
            case 2:
            case 6:
                return 2;
            case 3:
            case 7:
                return 3;
            case 5:
            case 8:
                return 4;
            case 9:
                return 5;
            default:
                return -1;
        }
    }

    // Picks an index with a chance given in percent by its weight.
    private static int selectWeightedIndex(byte[] weights) {
        // Stays −1 when the roll lands past the sum of the weights.
        int index = -1;
        int roll = randomBelow(100);
        int cap = 0;
        for (int i = 0; i < weights.length; i++) {
            // Each weight owns the range [cap, cap + weight). For example, weights {20, 50, 30}
            // with roll 65 skip [0, 20) and land in [20, 70), giving 1. A zero weight is never
            // picked.
            if (roll >= cap && roll < cap + weights[i]) {
                index = i;
                break;
            }
            cap += weights[i];
        }
        return index;
    }

    // Scales (dx, dy) to the given length; result[2] is 1 when the direction is zero.
    private static int[] scaleToDirection(long dx, long dy, long magnitude) {
        int[] result = {0, 0, 0};
        int length;
        // A zero-length input returns {0, 0, 1}, with both components left at 0.
        if ((length = isqrt(dx * dx + dy * dy)) == 0) {
            result[2] = 1;
            return result;
        }
        // Components are magnitude × d / length in long arithmetic, truncated toward zero: (3, 4)
        // at magnitude 10 has length 5 and gives (6, 8).
        if (dy != 0L) {
            result[0] = (int) (magnitude * dx / length);
        }
        if (dx != 0L) {
            result[1] = (int) (magnitude * dy / length);
        }
        // On an axis the component is ±magnitude. (d & ~0x7fffffffL) >> 31 is −1 for negative d
        // and 0 for d from 0 up to 2^31 − 1, so dy = −5 with magnitude 8 gives 8 − 16 = −8.
        if (dx == 0L) {
            result[0] = 0;
            result[1] = (int) (magnitude + 2L * magnitude * ((dy & ~0x7fffffffL) >> 31));
        }
        if (dy == 0L) {
            result[1] = 0;
            result[0] = (int) (magnitude + 2L * magnitude * ((dx & ~0x7fffffffL) >> 31));
        }
        return result;
    }
}
