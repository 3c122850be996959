/*
 * Runs the scripted-event, item-drop, music and resource-release logic of one game class. Each
 * frame `updateScript` counts down the active script's timer, then may move the head of
 * `pendingQueue` into `scriptSlots[0]` and set dialogue and mode state for that script's type.
 * `loadMapItems`, `populateMonster` and `initDrop` build item `GameObject`s with kind 28;
 * `populateMonster` must fill `bounds` before `initDrop` places each drop at that box's midpoint.
 * `dialogShown` links the script code to `updateMonsters`, which stops moving items while it is
 * true. The music helpers keep `musicState` row 0 as the current track and row 1 as the previous
 * one.
 */
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class GameLogic extends GameConfig {
    //====================================================================
    // 游戏逻辑状态
    //====================================================================

    private int counters[] = {
        0, 0, 0, 0, 0, 0
    };

    //--------------------------------------------------------------------
    // 随机数生成器
    //--------------------------------------------------------------------
    public Random random = new Random();
    /** 为true时物品对象不移动 */
    private boolean busy = false;
    /**
     * Only index 2 is used here: it is cleared to 0 whenever a one-shot trigger in `updateScript`
     * switches the game to state 37.
     */
    private int counters2[] = new int[4];
    public PlayerState player;
    /**
     * Receives frame 9 at (vars[13], vars[14]) whenever a dialogue-type script starts.
     */
    private Actor cursor = new Actor();
    /**
     * Starts empty; `updateScript` marks entries of kind 41 as done, and skips null entries.
     */
    private Actor effects2[] = new Actor[0];
    /**
     * Used when a type 0 script starts, and again when its countdown in `vars[38]` expires.
     */
    private Actor effectSprite = new Actor();
    /**
     * Drop flashes are written into this actor at slots `vars[89]` and `vars[89] + 1`.
     */
    private Actor effectState = new Actor();
    private Image effectImages[][] = new Image[10][];
    private Image tileImages[][] = new Image[60][];
    /**
     * `playMusic` nulls every slot before it loads a track, so at most one loaded track is held at
     * a time.
     */
    private Object pool[] = new Object[10];


    /**
     * Index 0 is compared with 7, 27 and the range 32 to 42, and is changed through `setInts`.
     */
    int actionCodes2[] = {
        40, 33
    };
    /**
     * Index 0 must be 0 for `handleKeyPress` to fire events; script types 11, 12 and 13 set it to
     * 22, 23 and 24.
     */
    public byte modes[] = new byte[2];

    /** 当前对象的包围盒 [x, y, 宽, 高] */
    private int bounds2[] = new int[4];
    /** 是否已生成过18-27类物品 */
    private boolean pending = false;
    //--------------------------------------------------------------------
    // 音乐状态
    //--------------------------------------------------------------------
    /** 音乐状态：[当前播放, 上一首播放]，每首包含 [音乐ID, 播放参数, 播放状态] */
    private int cursorPositions[][] = new int[2][3];
    /** 循环播放的音乐ID，-1表示无 */
    private int currentMusic = -1;


    /**
     * 更新脚本：处理当前脚本的计时，并从待处理队列中取出下一个脚本执行。
     */
    private void updateScript() {
        // Types 0 and 7 count down `vars[38]` only while `gameState[0]` is 7. For example, a type
        // 0 script starts with 100, so it ends after 100 such frames. Reaching zero clears the
        // slot, which lets the queue start the next script.
        if (activeScript[0] > 0)  //检查当前是否有正在执行的脚本
        {
            switch (eventTable[activeScript[0]][1]) {
                case 0:
                    if (actionCodes2[0] == 7 && vars[38] > 0) {
                        vars[38]--;
                        if (vars[38] <= 0) {
                            activeScript[0] = 0;
                            setActorFrame(effectSprite, 5, 0, player.posX, player.posY, 1, 32, 1, 0, -1, 1, 0);
                        }
                    }
                    break;
                case 7:
                    if (actionCodes2[0] == 7 && vars[38] > 0) {
                        vars[38]--;
                        if (vars[38] <= 0) {
                            activeScript[0] = 0;
                        }
                    }
                    break;
            }

        }

        // A new script may start only outside game states 32 to 42, and only when no script is
        // active or the active script's column 3 is at least 57.
        if ((actionCodes2[0] < 32 || actionCodes2[0] > 42) &&
                (activeScript[0] == 0 || (activeScript[0] > 0 && eventTable[activeScript[0]][3] >= 57)))
        {
            if (pendingQueue != null && pendingQueue.length > 0) //脚本队列是否为空
            {
                // 移除剩余次数为0的脚本
                while (pendingQueue.length > 0 && eventTable[pendingQueue[0]][0] == 0) {
                    pendingQueue = updateIntList(pendingQueue, pendingQueue[0], 0, 0);
                }

                if ((pendingQueue.length > 0)) {
                    if (actionCodes2[0] != 27) {
                        counters[0] = 0;
                    }
                    //脚本剩余次数减1
                    if (eventTable[pendingQueue[0]][0] > 0) {
                        eventTable[pendingQueue[0]][0]--;
                    }
                    // Column 1 of a script row selects its type; column 2 selects the text entry
                    // used by the dialogue types.
                    switch (eventTable[pendingQueue[0]][1]) {
                        case 0:
                            vars[40] = 1;
                            vars[38] = 100;
                            setActorFrame(effectSprite, 5, pendingQueue[0] - 12, player.posX, player.posY, 1, 32, 1, 1, -1, 1, 0);
                            break;

                        case 1:
                            busy = true;
                            pushInt(actionCodes2, 7);
                            pushByte(modes, 0);
                            vars[44] = 1;
                            vars[43] = 0;
                            // 按文本长度和字符宽度计算行数
                            vars[40] = (short) ((textTable[2][eventTable[pendingQueue[0]][2]][vars[43]][0].length() + 1) / (300 / GameUtils.characterWidth(fonts[0])));
                            vars[47] = 0;
                            initFormation();
                            setActorFrame(cursor, 9, 9, vars[13], vars[14], 1, 27, 1, 1, -1, 2, 1);
                            break;
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            // Types 2 to 6 fill the dialogue state like type 1, but leave
                            // `dialogShown`, `gameState` and `modes` unchanged.
                            vars[44] = 1;
                            vars[43] = 0;
                            // The text group is type − 2 + 4, so type 2 reads group 4 and type 6
                            // reads group 8.
                            vars[40] = (short) ((textTable[eventTable[pendingQueue[0]][1] - 2 + 4][eventTable[pendingQueue[0]][2]][vars[43]][0].length() + 1) / (300 / GameUtils.characterWidth(fonts[0])));
                            vars[47] = 0;
                            initFormation();
                            setActorFrame(cursor, 9, 9, vars[13], vars[14], 1, 27, 1, 1, -1, 2, 1);
                            break;
                        case 7:
                            // Type 7 sets a 20-frame countdown, which the code at the top consumes
                            // only while `gameState[0]` is 7.
                            vars[40] = 1;
                            vars[38] = 20;
                            break;
                        case 8:
                            busy = true;
                            pushInt(actionCodes2, 7);
                            pushByte(modes, 0);
                            vars[44] = 1;
                            vars[43] = 0;
                            vars[40] = 1;                                        // 单行
                            vars[47] = 0;
                            initFormation();
                            setActorFrame(cursor, 9, 9, vars[13], vars[14], 1, 27, 1, 1, -1, 2, 1);
                            break;

                        case 9:
                            busy = true;
                            pushInt(actionCodes2, 7);
                            pushByte(modes, 0);
                            // Type 9 sets `vars[47]` to 1 rather than 0, and sets no line count or
                            // speaker frame.
                            vars[47] = 1;
                            vars[44] = 1;
                            break;


                        case 11:
                            // Types 11 to 13 reset player state and set `modes[0]` to 22, 23 or
                            // 24; of these, only type 11 switches `gameState` to 7.
                            resetPlayerState();
                            busy = true;
                            pushInt(actionCodes2, 7);
                            pushByte(modes, 22);
                            break;

                        case 12:
                            initFormation();
                            resetPlayerState();
                            busy = true;
                            pushByte(modes, 23);
                            break;
                        case 13:
                            initFormation();
                            resetPlayerState();
                            busy = true;
                            pushByte(modes, 24);
                            break;


                        case 15:
                            busy = true;
                            pushInt(actionCodes2, 7);
                            pushByte(modes, 0);
                            vars[44] = 1;
                            vars[43] = 0;
                            // Type 15 takes its line count from text group 3 instead of group 2.
                            vars[40] = (short) ((textTable[3][eventTable[pendingQueue[0]][2]][vars[43]][0].length() + 1) / (300 / GameUtils.characterWidth(fonts[0])));
                            vars[47] = 0;
                            initFormation();
                            setActorFrame(cursor, 9, 9, vars[13], vars[14], 1, 27, 1, 1, -1, 2, 1);
                            break;
                        case 16:
                            busy = true;
                            pushInt(actionCodes2, 7);
                            pushByte(modes, 0);
                            vars[44] = 1;
                            vars[43] = 0;
                            // Type 16 leaves `vars[40]` at whatever value it had before.
                            vars[47] = 0;
                            initFormation();
                            setActorFrame(cursor, 9, 9, vars[13], vars[14], 1, 27, 1, 1, -1, 2, 1);
                            break;
                    }
                    // Whatever the type, the queue head becomes the active slot and is removed
                    // from the queue. The method then returns, so the state-7 triggers below are
                    // not checked in the same frame.
                    resetStatuses();
                    activeScript[0] = pendingQueue[0];
                    pendingQueue = updateIntList(pendingQueue, pendingQueue[0], 0, 0);
                    initFormation();
                    return;
                }

            } else if (actionCodes2[0] == 7) {
                // These triggers run only when the queue is null or empty. Each is guarded by its
                // own `stateFlags` entry, so it fires once. `vars[22]` must be a non-negative row
                // index into the current level's table.
                if (vars[22] >= 0 && encounters[currentMap][vars[22]][1][1] == 15 && encounters[currentMap][vars[22]][1][6] == 1 && stateValues[20] == 0) {
                    vars[16] = 46;
                    pushInt(actionCodes2, 37);
                    counters2[2] = 0;
                    stateValues[20] = 1;
                    // 结束所有类型41的效果
                    if (effects2 != null && effects2.length > 0) {
                        for (int i = 0; i < effects2.length; i++) {
                            if (effects2[i] != null && effects2[i].frameIndex == 41) {
                                if (!effects2[i].done) {
                                    effects2[i].done = true;
                                }
                            }
                        }
                    }
                }
                else if (vars[22] >= 0 && encounters[currentMap][vars[22]][1][1] == 18 && encounters[currentMap][vars[22]][1][6] == 1 && stateValues[21] == 0) {
                    vars[16] = 47;
                    pushInt(actionCodes2, 37);
                    counters2[2] = 0;
                    stateValues[21] = 1;
                }
            }
        }
    }

    /**
     * 按地图编号生成该地图上的物品对象。
     * 表中每组的第0项为地图编号，其余各项为 [列, 行, 物品类型]。
     */
    private GameObject[] loadMapItems(int mapId, byte itemTable[][][]) {
        // Returns null when the table is null or empty, or when no group has this map id. Only the
        // first matching group is used, because of the break.
        GameObject[] items = null;
        if (itemTable != null && itemTable.length > 0) {
            for (int row = 0; row < itemTable.length; row++) {
                if (itemTable[row][0][0] != mapId) {
                    continue;
                }
                // One object per entry after the header; a group that has only a header yields an
                // empty array.
                items = new GameObject[itemTable[row].length - 1];
                int count = 0;
                for (int entry = 1; entry < itemTable[row].length; entry++) {
                    items[count] = new GameObject();
                    items[count].path = new int[1][12];
                    items[count].spriteId = itemTable[row][entry][2];
                    items[count].frameIndex = 28;
                    handleKey(items[count], spriteIndex[items[count].spriteId], 0);
                    // Tile coordinates become pixels; for example, column 3 with a tile width of
                    // 16 gives x = 48.
                    GameObject.setPosition(items[count], itemTable[row][entry][0] * tileWidth, itemTable[row][entry][1] * tileHeight);


                    // A `stepFlag` of 1 makes `updateMonsters` skip `advanceActor` for this item.
                    items[count].delay = 1;
                    // This reads `tileIdx` and `frameIndex`, so it must run after `handleKey` has
                    // set up the sprite.
                    items[count].tileIndices[0] = attackFrames[items[count].frameIndex][items[count].frameOffsets[0]][items[count].timer][1];
                    setActorFrame(items[count], 0, 58, 0, 0, 1, 26, 0, 1, -1, 1, 0);
                    items[count].setTile(tileMap, 0, 4, 0);
                    count++;
                }

                break;
            }
        }
        return items;
    }

    /**
     * 为被击败的敌人生成掉落物。
     */
    private void populateMonster(GameObject gameobject, int mode) {
        // Must run first, because every drop position and both flash positions below are taken
        // from `bounds`.
        bounds2 = getBounds(gameobject);
        // Kinds 1 to 11 fill every sub-slot, and only in mode 0. Kinds 12 to 19 fill only the slot
        // equal to `vars[45]` in mode 0, or ten fixed items in mode 1.
        if (gameobject.frameIndex >= 1 && gameobject.frameIndex <= 11)
        {
            if (mode == 0)
            {
                byte weights[];
                (weights = new byte[]
                        {
                                0, 0, 0
                        })[0] = waveTable[gameobject.frameIndex][1][0] == 0 ? waveTable[gameobject.frameIndex][2][0] :
                        (byte) (waveTable[gameobject.frameIndex][2][0] + waveTable[gameobject.frameIndex][2][1] * currentMap);
                // Weight 0 is the base value, plus growth × `levelIndex` when flag [1][0] is set.
                // Weight 1 is the base, multiplied by `levelIndex` when flag [1][1] is set. Weight
                // 2 takes the rest of 100. For example: base 20, growth 5 and level 2 give 30;
                // base 10 with the flag set gives 20; so 50 is left. The byte casts wrap any value
                // above 127.
                weights[1] = waveTable[gameobject.frameIndex][1][1] == 0 ? waveTable[gameobject.frameIndex][2][2] : (byte) (waveTable[gameobject.frameIndex][2][2] * currentMap);
                weights[2] = (byte) (100 - (weights[0] + weights[1]));
                for (int slot = 0; slot < gameobject.subObjects.length; slot++) {
                    // The drop count is 1 + spawnStats[5]/100, plus 1 when there is a remainder
                    // and `randomBelow(2)` is nonzero. For example, 150 gives 2 or 3, and 200
                    // gives exactly 3.
                    gameobject.subObjects[slot] = new GameObject[1 + scores[5] / 100 + (scores[5] % 100 == 0 ? 0 : randomBelow(2) == 0 ? 0 : 1)];
                    for (int n = 0; n < gameobject.subObjects[slot].length; n++) {
                        gameobject.subObjects[slot][n] = new GameObject();
                        int pick;
                        // Picks 0 and 1 become items; pick 2, or any other result, leaves a null
                        // entry in the array.
                        if ((pick = selectWeightedIndex(weights)) >= 0 && pick <= 1) {
                            initDrop(gameobject.frameIndex, gameobject.subObjects[slot][n], pick, mode);
                        } else {
                            gameobject.subObjects[slot][n] = null;
                        }
                    }
                }

                gameobject.collidable = false;
                // `clampStep` returns the flash slot. The two frames are drawn at the box's
                // horizontal centre and at `bounds[1]` minus half the height.
                vars[89] = clampStep(vars[89], 2, 22, 28);
                setActorFrame(effectState, vars[89], 66 + randomBelow(3), bounds2[0] + (bounds2[2] >> 1), bounds2[1] - (bounds2[3] >> 1), 1, 26, 1, 1, -1, 0, 1);
                setActorFrame(effectState, vars[89] + 1, 69 + randomBelow(7), bounds2[0] + (bounds2[2] >> 1), bounds2[1] - (bounds2[3] >> 1), 1, 26, 1, 1, -1, 0, 1);
            }
        } else if (gameobject.frameIndex >= 12 && gameobject.frameIndex <= 19)
        {
            if (mode == 0)
            {
                byte weights[];
                (weights = new byte[]
                        {
                                0, 0, 0, 0, 0
                        })[0] = (byte) (waveTable[gameobject.frameIndex][2][0] + waveTable[gameobject.frameIndex][1][0] * 3);
                // Weight 0 is the base + [1][0] × 3, and weight 1 is 60 minus that. For example,
                // base 10 with 5 gives 25 and 35. Weights 2 to 4 come straight from the table.
                weights[1] = (byte) (60 - weights[0]);
                weights[2] = waveTable[gameobject.frameIndex][2][2];
                weights[3] = waveTable[gameobject.frameIndex][2][3];
                weights[4] = waveTable[gameobject.frameIndex][2][4];
                for (int slot = 0; slot < gameobject.subObjects.length; slot++) {
                    // `vars[45]` is incremented after each call, so successive calls fill
                    // successive slots.
                    if (slot == vars[45]) {
                        int pick;
                        gameobject.subObjects[slot] = new GameObject[1 + scores[5] / 100 + (scores[5] % 100 == 0 ? 0 : randomBelow(2) == 0 ? 0 : 1)];
                        for (int n = 0; n < gameobject.subObjects[slot].length; n++) {
                            gameobject.subObjects[slot][n] = new GameObject();
                            // The weighted pick indexes the drop table; if that slot's item type
                            // is 18 to 27, `gemDropped` decides whether to keep it.
                            if (waveTable[gameobject.frameIndex][0][pick = selectWeightedIndex(weights)] >= 18 && waveTable[gameobject.frameIndex][0][pick] <= 27) {
                                // 已生成过18-27类物品时改用槽位1
                                if (pending) {
                                    pick = 1;

                                } else {
                                    pending = true;
                                }

                            }
                            initDrop(gameobject.frameIndex, gameobject.subObjects[slot][n], pick, mode);
                            // 检查是否生成了类型18-27的物品
                            if (gameobject.subObjects[slot][n].spriteId >= 18 && gameobject.subObjects[slot][n].spriteId <= 27) {
                                vars[54] = 1;
                            }
                        }


                    }
                }
                vars[45]++;
                vars[89] = clampStep(vars[89], 2, 22, 28);
                setActorFrame(effectState, vars[89], 66 + randomBelow(3), bounds2[0] + (bounds2[2] >> 1), bounds2[1] - (bounds2[3] >> 1), 1, 26, 1, 1, -1, 0, 1);
                setActorFrame(effectState, vars[89] + 1, 69 + randomBelow(7), bounds2[0] + (bounds2[2] >> 1), bounds2[1] - (bounds2[3] >> 1), 1, 26, 1, 1, -1, 0, 1);
            } else if (mode == 1)
            {
                // Mode 1 passes types 9 to 11 directly as the `spriteId`, creates no flash and
                // leaves `vars[45]` unchanged.
                gameobject.subObjects[0] = new GameObject[10];
                for (int n = 0; n < gameobject.subObjects[0].length; n++) {
                    gameobject.subObjects[0][n] = new GameObject();
                    // 随机掉落类型9-11的物品
                    int itemType = randomBelow(3) + 9;
                    initDrop(gameobject.frameIndex, gameobject.subObjects[0][n], itemType, mode);
                }
            }
        }
    }

    /**
     * 掉落物生成工具，物品出现在当前包围盒的中心。
     *
     * @param monsterId 敌人类型，用于索引掉落表。
     * @param itemObj   传出的物品对象。
     * @param itemSlot  模式0时为掉落表中的槽位，模式1时为物品类型。
     * @param spawnMode 0：按掉落表生成；1：直接使用物品类型。
     */
    private void initDrop(int monsterId, GameObject itemObj, int itemSlot, int spawnMode) {
        itemObj.path = new int[1][12];
        itemObj.frameIndex = 28;
        if (spawnMode == 0) {
            // In mode 0 the item type comes from row 0 of the monster's drop table; any other mode
            // value leaves `spriteId` as it was.
            itemObj.spriteId = waveTable[monsterId][0][itemSlot];
        } else if (spawnMode == 1) {
            itemObj.spriteId = itemSlot;
        }
        handleKey(itemObj, spriteIndex[itemObj.spriteId], 0);
        // Since a box's y is its top and its bottom is y − height, this places the item at the
        // box's midpoint.
        GameObject.setPosition(itemObj, bounds2[0] + (bounds2[2] >> 1), bounds2[1] - (bounds2[3] >> 1));
        itemObj.tileIndices[0] = attackFrames[itemObj.frameIndex][itemObj.frameOffsets[0]][itemObj.timer][1];
        itemObj.delay = 1;
        // The tile is chosen at random from `animSet[3]`.
        itemObj.setTile(tileMap, 3, randomBelow(tileMap[3].length), 0);
        itemObj.knockback[0] = randomSigned(11);
        // Whatever the starting value, these four steps always leave `renderFlags` at 9. Masking
        // with 3, then OR 8, then masking with 12 keeps only bit 3; OR 1 then gives 9.
        itemObj.moveFlags &= 3;
        itemObj.moveFlags |= 8;
        itemObj.flags[4] = true;
        itemObj.moveFlags &= 12;
        itemObj.moveFlags |= 1;
        itemObj.scratch[0] = 10;
        // Derived from `cellCol` and a scale factor looked up through `lookup[levelIndex][cellRow
        // × 4] × 2`, minus 20.
        itemObj.scratch[2] = scaleX * mapLayout[roomTable[currentMap][subStage << 2] << 1] - 20;
        setActorFrame(itemObj, 0, 58, 0, 0, 1, 26, 0, 1, -1, 1, 0);
    }


    /**
     * 拾取物品后的处理。
     */
    private void handleKeyPress(int mode) {


        // The item's effect always applies; the events below fire only while `modes[0]` is 0.
        applyItemEffect(mode, 1, 0);
        if (modes[0] == 0) {
            if (mode >= 4 && mode <= 7) {
                // Item types 4 to 7 map to events 88 to 91.
                markEventTriggered(88 + (mode - 4));
            } else if (mode >= 18 && mode <= 27) {
                // 等级上限为8
                if (vars[encounters[currentMap][vars[22]][1][16]] > 8) {
                    vars[encounters[currentMap][vars[22]][1][16]] = 8;
                }
                // The counter index comes from column 16 of the current table row. Energy is base
                // × (80 + 5 × counter) / 100; for example, base 200 with counter 2 gives 180. The
                // cap is applied before the increment, so the counter can reach 9 and is pulled
                // back to 8 on the next pickup.
                weaponPower[vars[12]] = baseStats[partyData[vars[12]][1]][0] * (80 + 5 * vars[encounters[currentMap][vars[22]][1][16]]) / 100;
                vars[encounters[currentMap][vars[22]][1][16]]++;
                // Item types 18 to 27 map to events 116 to 125.
                markEventTriggered(116 + (mode - 18));

            }
            // Types 21 and 23 also fire events 102 and 104, and type 25 fires event 109.
            if (mode == 21) {
                markEventTriggered(102);
                return;
            }
            if (mode == 23) {
                markEventTriggered(104);
                return;
            }
            if (mode == 25) {
                markEventTriggered(109);
            }
        }

    }

    /**
     * 更新物品对象列表。
     */
    private void updateMonsters(GameObject gameobjects[]) {
        // A null array is ignored, and null entries are skipped below.
        if (gameobjects == null) {
            return;
        }
        for (int k = 0; k < gameobjects.length; k++) {
            if (gameobjects[k] == null) {
                continue;
            }


            // 更新状态
            if (gameobjects[k].delay == 0) {
                advanceActor(gameobjects[k]);
            }

            // Runs every call for each item, even while `dialogShown` stops its movement.
            processScriptEvent(gameobjects[k].path[0], gameobjects[k]);
            //弹出对话框就不上下移动
            if (!busy) {
                moveSprite(gameobjects[k]);
            }

        }
    }

    /**
     * 计算两个矩形的交集 [x, y, 宽, 高]，y 为上边，向下减去高度。
     */
    private static int[] computeOverlap(int x1, int y1, int w1, int h1, int x2, int y2,
                                        int w2, int h2) {
        int result[];
        (result = new int[4])[0] = x1 > x2 ? x1 : x2;
        result[1] = y1 < y2 ? y1 : y2;
        int right = x1 + w1 < x2 + w2 ? x1 + w1 : x2 + w2;
        int bottom = y1 - h1 > y2 - h2 ? y1 - h1 : y2 - h2;
        result[2] = right - result[0];
        result[3] = result[1] - bottom;
        return result;
    }


    /**
     * 切换当前关卡，并用该关卡的图片替换共享图片。
     */
    private void changeLevel(int level) {
         // Must run before `currentIndex` changes, because it clears the flag and `stateData` of
         // the old index and also resets statuses 118 and 110.
         if (player.animationData[player.nextState][0][0] == 1) {
            player.animationData[player.nextState][0][0] = 0;
            player.stateData[player.nextState]--;
            setStatus(118, 0);
            setStatus(110, 0);
        }
        player.currentAction = (byte) level;
        // `level` selects a `stageInfo` row: column 2 is the direction and column 1 is the new
        // layout index.
        player.direction = partyData[player.currentAction][2];
        player.nextState = partyData[player.currentAction][1];
        for (int k = 0; k < prizeIds.length; k++) {
            // Copies references within `spriteImages[0]`. The row `layoutIndices[currentIndex]`
            // needs at least as many entries as `sharedIndices`.
            tileImages[0][prizeIds[k]] = tileImages[0][skillTable[player.nextState][k]];
        }
    }

    /**
     * 播放音乐。
     */
    private void playMusic(int track, int loopCount)
    {
        // A loop count of 0 leaves the current music untouched.
        if (loopCount != 0) {
            // Stopping comes before the slots are cleared, because `releaseMusicTracks` stops the
            // track through its slot in `musicTracks`.
            stopMusic();
            for (int k = 0; k < pool.length; k++) {
                pool[k] = null;
            }
            // The track number must be 0 to 9 to fit `musicTracks`. For example, track 2 loads
            // music_2.mid.
            pool[track] = SoundPlayer.load("/data/music/music_" + track + ".mid", 1);
            cursorPositions[1][0] = cursorPositions[0][0];
            cursorPositions[1][1] = cursorPositions[0][1];
            cursorPositions[1][2] = cursorPositions[0][2];
            cursorPositions[0][0] = track;
            cursorPositions[0][1] = loopCount;
            cursorPositions[0][2] = 1;
            SoundPlayer.play(pool[track], 1, 1, loopCount, 1);
            if (loopCount == -1) {
                currentMusic = track;
            }
        }

    }

    // 按当前场景播放对应的音乐
    private void playDefaultMusic() {
        // Scenes 0 to 4 use the track with the same number, and scene 5 reuses track 4. Any other
        // scene plays track 0. The music always loops, so `loopingMusic` is set.
        int type = 0;
        switch (tmpMap) {
            case 0:
                type = 0;
                break;
            case 1:
                type = 1;
                break;
            case 2:
                type = 2;
                break;
            case 3:
                type = 3;
                break;
            case 4:
                type = 4;
                break;
            case 5:
                type = 4;
                break;
        }
        playMusic(type, -1);
    }


    /**
     * 停止音乐。
     */
    private void stopMusic() {
        currentMusic = -1;
        releaseMusicTracks();
    }

    /**
     * 释放当前播放的音乐轨道。
     */
    private void releaseMusicTracks() {
        for (int k = 0; k < pool.length; k++) {
            // Only the slot whose index matches the current track id is stopped and cleared; an id
            // outside 0 to 9 stops nothing.
            if (cursorPositions[0][0] == k) {
                SoundPlayer.stop(pool[k], 1);
                // The current playing status moves into the previous row, and the current row's
                // status is then marked 0.
                cursorPositions[1][2] = cursorPositions[0][2];
                cursorPositions[0][2] = 0;
                pool[k] = null;
            }
        }
    }

    /**
     * 清空某一类的图块数据。
     */
    private void resetLayer(int layer) {
        // A layer that is already empty is left untouched.
        if (tileRows[layer].length == 0) {
            return;
        }
        tileRows[layer] = new short[0][];
        tileMaps[layer] = new short[0][][];
        idleFrames[layer] = new short[0][];
        jumpFrames[layer] = new short[0][];
        // Elsewhere in this class `frameTable` is indexed by object kind, so clearing a layer also
        // clears the frames of the kind with the same number.
        attackFrames[layer] = new short[0][][];
    }

    /**
     * 重置某一类图片
     */
    private void releaseSpriteImages(int group) {
        // Entries are set to null, but the group array keeps its length, so later code can refill
        // it by index.
        if (tileImages[group] == null || tileImages[group].length <= 0) {
            return;
        }
        for (int k = 0; k < tileImages[group].length; k++) {
            if (tileImages[group][k] == null) {
                continue;
            }
            tileImages[group][k] = null;
        }

    }

    /**
     * 重置某一组头像图片。
     */
    private void releasePortraits(int group) {
        // As with `releaseSpriteImages`, the group array stays in place and only its entries are
        // cleared.
        if (effectImages[group].length > 0) {
            for (int k = 0; k < effectImages[group].length; k++) {
                if (effectImages[group][k] == null) {
                    continue;
                }
                effectImages[group][k] = null;
            }

        }
    }
}
