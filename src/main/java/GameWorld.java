/*
 * Runs one loaded game level: it reads a map file into tile layers and spawns monsters, effect
 * nodes, enemies and gates from it, lazily loads each role's module, frame, collision, attack and
 * action tables, steps monster entries each tick, and draws animated sprites relative to the
 * camera. Every sprite of a role shares the action tables in actionData. The last row of each
 * action is a terminator whose first value decides looping; setFrameState writes it and
 * updateMonsters reads it. A role's tables must be loaded by loadRoleAnimation first, because
 * setActorFrame does nothing while the role's action table is empty.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * loadMap replaces the per-level arrays on each call, but it never touches the role tables read
 * through moduleData, frameData, colliData, attData and actionData.
 */
public final class GameWorld extends GameConfig {
   private GameScreen renderer;
   public PlayerState player;
   /**
    * Starts as an empty array so length checks work before any map is loaded; loadMap sizes it
    * only when a type 7, 8 or 9 section matches the stage variant.
    */
   Monster[] enemies = new Monster[0];
   /**
    * Gate nodes built from type 10 records, indexed by record order.
    */
   private Actor[] actors = new Actor[0];
   /**
    * Effect nodes built from type 6 records; while this array is empty loadMap creates none.
    */
   private Actor[] effects2 = new Actor[0];
   /**
    * Monsters from type 5 records, indexed by record order so each index matches killedMonsters;
    * slots of killed monsters stay null.
    */
   private GameObject[] hostiles = new GameObject[0];
   /**
    * Single tile grid indexed [0][column][row], filled by type 2 records.
    */
   private short[][][] mapLayers;
   /**
    * These tile lists hold flat triples of column, row and value, sized count * 3 when a section
    * header is read.
    */
   private short[][] backgroundLayers;
   private short[][] foregroundLayers;
   private short[][] layer0Data;
   /**
    * loadMap allocates it as two zeroed pairs; nothing in this file writes to it.
    */
   private int[][] cameraOffsets;
   private short[][] layer4Data;
   /**
    * Camera position; drawSprite adds viewParams[19] and [20] to it before drawing.
    */
   private int[] cameraPos = new int[2];
   /**
    * Per-stage scene images, filled lazily by loadSceneImage; with ten slots, stage must be 0 to
    * 9.
    */
   private Image[][] effectImages = new Image[10][];
   /**
    * Images per role index, passed to drawFrame as roleImages[role]; sixty slots bound the role
    * index.
    */
   private Image[][] tileImages = new Image[60][];

   /**
    * Draws one animation state array laid out as setFrameState fills it: [0] role, [1] action, [2]
    * step, [5] and [6] offsets, [7] flip, [8] mode, [11] anchor. Nothing is drawn unless the mode
    * is exactly 1 and the action has more than one row, which, counting the terminator row, means
    * at least one real step. The frame shown is column 1 of the current step row.
    */
   public final void drawSprite(int[] state, int x, int y) {
      if (state[8] > 0) {
         GameScreen renderer = this.renderer;
         Image[][] images = this.tileImages;
         short[][][] modules = this.tileRows;
         short[][][][] frames = this.tileMaps;
         short[][][][] actions = this.attackFrames;
         // The camera origin handed to drawFrame combines cameraPos with the view offsets held in
         // viewParams.
         int cameraX = this.cameraPos[0] + this.vars[19];
         int cameraY = this.cameraPos[1] + this.vars[20];
         int originX = cameraX;
         short[][][][] actionSet = actions;
         short[][][][] frameSet = frames;
         short[][][] moduleSet = modules;
         Image[][] roleImages = images;
         int baseY = y;
         int baseX = x;
         int[] current = state;
         GameScreen target = renderer;
         if (current[8] == 1 && actionSet[current[0]][current[1]].length > 1) {
            int role = current[0];
            int action = current[1];
            int step = current[2];
            short frame = actionSet[role][action][step][1];
            int drawX = 0;
            int drawY = 0;
            int clipY = 0;
            // With an unrecognised anchor the draw point stays at 0,0 and the clip covers the full
            // 240-pixel height.
            int clipHeight = 240;
            // anchor mode 1 draws at the given point, modes 0 and 2 add the stored offset
            if (current[11] == 1) {
               drawX = baseX;
               drawY = baseY;
               // Anchors 0 and 1 clip to the band from y 30 to y 230; anchor 2 keeps the full
               // height.
               clipY = 30;
               clipHeight = 200;
            } else if (current[11] == 0) {
               drawX = baseX + current[5];
               drawY = baseY + current[6];
               clipY = 30;
               clipHeight = 200;
            } else if (current[11] == 2) {
               drawX = baseX + current[5];
               drawY = baseY + current[6];
            }

            // The clip rectangle always starts at x 0 and is 320 wide; the flip value is narrowed
            // to a byte.
            target.drawSprites(roleImages[role], frameSet[role][frame], drawX, drawY, moduleSet[role], (byte)current[7], originX, cameraY, 0, clipY, 320, clipHeight);
         }
      }
   }

   /**
    * Sets one frame slot of a sprite, but only once the role's action table has been loaded; an
    * empty table means loadRoleAnimation has not filled it yet. The link argument is not
    * forwarded, so the slot always gets -1.
    */
   private void setActorFrame(Actor sprite, int slot, int action, int offsetX, int offsetY, int flip, int role, int tag, int mode, int link, int anchor, int loopCount) {
      if (attackFrames[role].length > 0) {
         setFrameState(sprite.path[slot], action, offsetX, offsetY, flip, role, tag, mode, -1, anchor, loopCount);
      }
   }

   /**
    * Restarts an animation state at step 0 with counters [3] and [4] cleared, and records role,
    * action, offsets, flip, mode, tag, link and anchor.
    */
   private void setFrameState(int[] animationState, int action, int offsetX, int offsetY, int flip, int role, int tag, int mode, int link, int anchor, int loopCount) {
      // Throws if the role's table is empty or the action index is out of range, so callers must
      // check the table first, as setActorFrame does.
      int length = attackFrames[role][action].length;
      animationState[0] = role;
      animationState[1] = action;
      animationState[2] = 0;
      animationState[3] = 0;
      animationState[8] = mode;
      animationState[4] = 0;
      animationState[5] = offsetX;
      animationState[6] = offsetY;
      animationState[7] = flip;
      animationState[9] = tag;
      animationState[10] = link;
      animationState[11] = anchor;
      // A non-negative loopCount is written into the action's last row, which every sprite and
      // entry playing that role and action shares. In updateMonsters a 0 there restarts the action
      // from step 0, and any other value ends it or chains to the next action. A negative
      // loopCount leaves the stored value unchanged.
      if (loopCount >= 0) {
         attackFrames[role][action][length - 1][0] = (short)loopCount;
      }
   }

   /**
    * Advances every live entry of a monster by one tick. Entries are grouped, and stateData[group]
    * counts the live entries of a group, dropping by one each time one is switched off. In an
    * entry, [0] is the live flag, [1],[2] and [3],[4] are two points whose distance is checked
    * against a range, [6] step, [7] action, [8] tick within the step, [9] a rotationTable row,
    * [10] extra speed, [11] role, and [12] to [14] the next chain row, action and loop value.
    */
   private void updateMonsters(GameObject monster) {
      // Only the monster types handled in the switch below set this, and it is never reset, so
      // entries of other types never step their animation here.
      int advance = 0;
      if (monster.animationData == null) {
         return;
      }

      for(int group = 0; group < monster.animationData.length; ++group) {
         if (monster.animationData[group] != null) {
            for(int animIndex = 0; animIndex < monster.animationData[group].length; ++animIndex) {
               short[] entry = monster.animationData[group][animIndex];
               if (monster.frameIndex == 0) {
                  if (entry[0] > 0) {
                     if (this.rewardTable[group][4] == 0) {
                        // Squared distances are compared, so no square root is needed;
                        // cooldowns[group][1] picks the range row. For example, a range of 50
                        // allows a squared distance up to 2500, so points 30 and 40 apart (900 +
                        // 1600 = 2500) still count as in range.
                        if (square(entry[3] - entry[1]) + square(entry[4] - entry[2]) > square(GameObject.templateTable[monster.typeId][this.rewardTable[group][1]][4])) {
                           // Past its range, an entry playing action 33 with a chain row switches
                           // to its next action instead of ending; any other entry is switched
                           // off.
                           if (entry[7] == 33 && entry[12] > -1) {
                              entry[6] = 0;
                              entry[7] = entry[13];
                              // The new action's terminator receives the stored loop value before
                              // the chain fields move on.
                              this.attackFrames[entry[11]][entry[7]][this.attackFrames[entry[11]][entry[7]].length - 1][0] = entry[14];
                              entry[13] = GameObject.templateTable[monster.typeId][entry[12]][9];
                              entry[14] = GameObject.templateTable[monster.typeId][entry[12]][10];
                              entry[12] = GameObject.templateTable[monster.typeId][entry[12]][8];
                           } else {
                              entry[0] = 0;
                              monster.stateData[group]--;
                           }
                        }
                     } else if (this.rewardTable[group][4] == 2 && this.getStatus(110) != 1 && this.getStatus(118) != 1 && this.player.animationData[this.player.nextState][0][0] > 0) {
                        // Reached when cooldowns[group][4] is 2, statuses 110 and 118 are not 1,
                        // and the player's first entry in its active set is live. That entry is
                        // consumed, and the next two values of the player's path in actionTable go
                        // to handleKey.
                        this.player.stateData[this.player.nextState]--;
                        this.player.animationData[this.player.nextState][0][0] = 0;
                        this.handleKey(
                           (Actor)this.player,
                           (int)scriptData[0][this.player.frameTimes[0]][this.player.scriptPos + 1],
                           (int)scriptData[0][this.player.frameTimes[0]][this.player.scriptPos + 2]
                        );
                        // Path records are three values wide; the two just used sit at +1 and +2,
                        // so this moves to the next record.
                        this.player.scriptPos += 3;
                     }
                  }
               } else if (monster.typeId == 13) {
                  // Type 13 entries end on vertical distance alone: more than 120 between [2] and
                  // [4], whatever the horizontal distance.
                  if (entry[0] > 0 && square(entry[4] - entry[2]) > square(120)) {
                     entry[0] = 0;
                     monster.stateData[group]--;
                  }
               } else if (monster.frameIndex >= 1 && monster.frameIndex <= 19 && entry[0] > 0 && square(entry[3] - entry[1]) + square(entry[4] - entry[2]) > square(GameObject.templateTable[monster.typeId][group][4])) {
                  // For states 1 to 19 the range comes from the group's own skill row, not the row
                  // chosen by cooldowns; states of 20 and above end no entries by distance here.
                  entry[0] = 0;
                  monster.stateData[group]--;
               }

               // positions move in 16.16 fixed point along the stored direction
               movement: {
                  // Only entries whose flag is exactly 1 move. Each move adds speed times a
                  // rotationTable component, shifted right by 16; for example, a speed of 4 with a
                  // component of 32768 moves (4 * 32768) >> 16 = 2. The sum is stored back into a
                  // short, so it is truncated to 16 bits.
                  if (entry[0] == 1) {
                     // A plain break leaves this switch and falls through to the straight move
                     // below, while break movement skips that move. So type 13 and group 1 of type
                     // 15 take the straight move, and unhandled types do not move.
                     straight: switch (monster.typeId) {
                        case 0:
                           advance = 1;
                           switch (this.rewardTable[group][1]) {
                              case 0:
                              case 1:
                              case 2:
                                 // Action 34 accelerates: entry[10] is added to the base speed and
                                 // grows by 6 each tick. If it starts at 0 with a base of 4, the
                                 // speeds run 4, 10, 16 and so on.
                                 if (entry[7] == 34) {
                                    short direction = monster.animationData[group][animIndex][9];
                                    entry[3] += (GameObject.templateTable[monster.typeId][group][1] + entry[10]) * rotationTable[direction][0] >> 16;
                                    entry[4] += (GameObject.templateTable[monster.typeId][group][2] + entry[10]) * rotationTable[direction][1] >> 16;
                                    entry[10] += 6;
                                 }
                                 break;
                              case 3:
                              case 4:
                              case 5:
                                 // These cooldown rows pin the entry to the monster's anchor point
                                 // instead of moving it.
                                 entry[3] = (short)monster.posX;
                                 entry[4] = (short)monster.posY;
                                 break;
                              case 6:
                              case 7:
                              case 8:
                                 entry[3] = (short)monster.posX;
                                 entry[4] = (short)monster.posY;
                                 break;
                              default:
                                 break;
                           }
                           break movement;
                        case 7:
                           advance = 1;
                           switch (group) {
                              case 0:
                                 // Type 7 accelerates the same way, but only for group 0 entries
                                 // playing action 9.
                                 if (entry[7] == 9) {
                                    short direction = monster.animationData[group][animIndex][9];
                                    entry[3] += (GameObject.templateTable[monster.typeId][group][1] + entry[10]) * rotationTable[direction][0] >> 16;
                                    entry[4] += (GameObject.templateTable[monster.typeId][group][2] + entry[10]) * rotationTable[direction][1] >> 16;
                                    entry[10] += 6;
                                 }
                                 break;
                              default:
                                 break;
                           }
                           break movement;
                        case 12:
                           advance = 1;
                           switch (group) {
                              case 0: {
                                 short direction = monster.animationData[group][animIndex][9];
                                 entry[3] += GameObject.templateTable[monster.typeId][group][1] * rotationTable[direction][0] >> 16;
                                 entry[4] += GameObject.templateTable[monster.typeId][group][2] * rotationTable[direction][1] >> 16;
                                 break;
                              }
                              default:
                                 break;
                           }
                           break movement;
                        case 13:
                           advance = 1;
                           break;
                        case 14:
                           advance = 1;
                           switch (group) {
                              case 0:
                              case 1:
                              case 2:
                              case 3: {
                                 // Type 14 adds entry[10] to the speed but leaves it unchanged, so
                                 // the extra speed stays constant.
                                 short direction = monster.animationData[group][animIndex][9];
                                 entry[3] += (GameObject.templateTable[monster.typeId][group][1] + entry[10]) * rotationTable[direction][0] >> 16;
                                 entry[4] += (GameObject.templateTable[monster.typeId][group][2] + entry[10]) * rotationTable[direction][1] >> 16;
                                 entry[10] = (short)entry[10];
                                 break;
                              }
                              default:
                                 break;
                           }
                           break movement;
                        case 15:
                           advance = 1;
                           switch (group) {
                              case 0: {
                                 short direction = monster.animationData[group][animIndex][9];
                                 entry[3] += GameObject.templateTable[monster.typeId][group][1] * rotationTable[direction][0] >> 16;
                                 entry[4] += GameObject.templateTable[monster.typeId][group][2] * rotationTable[direction][1] >> 16;
                                 break;
                              }
                              case 1:
                                 break straight;
                              default:
                                 break;
                           }
                           break movement;
                        default:
                           break movement;
                     }

                     // Straight move using the base speeds from the group's skill row.
                     short direction = monster.animationData[group][animIndex][9];
                     entry[3] += GameObject.templateTable[monster.typeId][group][1] * rotationTable[direction][0] >> 16;
                     entry[4] += GameObject.templateTable[monster.typeId][group][2] * rotationTable[direction][1] >> 16;
                  }
               }

               // [8] counts ticks up to the step's duration in column 0, then the step advances.
               // The final row is a terminator, so lastStep is length - 2. For example, with a
               // duration of 3, [8] goes 0, 1, 2 and on the next tick resets and moves to the next
               // step.
               if (advance == 1 && entry[0] == 1) {
                  int lastStep = this.attackFrames[entry[11]][entry[7]].length - 2;
                  if (entry[8] < this.attackFrames[entry[11]][entry[7]][entry[6]][0] - 1) {
                     entry[8]++;
                  } else {
                     entry[8] = 0;
                     if (entry[6] < lastStep) {
                        entry[6]++;
                     } else if (this.attackFrames[entry[11]][entry[7]][lastStep + 1][0] == 0) {
                        // A zero terminator loops the action from step 0.
                        entry[6] = 0;
                     } else if (entry[12] > -1) {
                        // A chain row switches to the stored next action. entry[12] is overwritten
                        // last because it indexes the skill row that supplies the other two
                        // fields.
                        entry[6] = 0;
                        entry[7] = entry[13];
                        this.attackFrames[entry[11]][entry[7]][this.attackFrames[entry[11]][entry[7]].length - 1][0] = entry[14];
                        entry[13] = GameObject.templateTable[monster.typeId][entry[12]][9];
                        entry[14] = GameObject.templateTable[monster.typeId][entry[12]][10];
                        entry[12] = GameObject.templateTable[monster.typeId][entry[12]][8];
                     } else {
                        // With a non-zero terminator and no chain, the entry ends after one play.
                        entry[0] = 0;
                        monster.stateData[group]--;
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Loads the five tables of one role on demand; each table is read only while it is still empty,
    * so repeat calls do nothing once all are loaded. File names use the id from cRoleIds, not the
    * role index itself. Any exception ends the method silently, and tables not yet read stay
    * empty, so a later call tries them again.
    */
   private void loadRoleAnimation(int roleIndex) {
      String resourcePrefix = "/data/animate/role_";
      int resInt = this.cRoleIds[roleIndex];

      try {
         InputStream readerInput;
         if (this.tileRows[roleIndex].length == 0) {
            readerInput = this.openResource(resourcePrefix + resInt + "_module.mid");
            this.tileRows[roleIndex] = this.readShortMatrix(readerInput);
            if (readerInput != null) {
               readerInput.close();
            }
         }

         if (this.tileMaps[roleIndex].length == 0) {
            readerInput = this.openResource(resourcePrefix + resInt + "_frame.mid");
            this.tileMaps[roleIndex] = this.readShortCube(readerInput);
            if (readerInput != null) {
               readerInput.close();
            }
         }

         if (this.idleFrames[roleIndex].length == 0) {
            readerInput = this.openResource(resourcePrefix + resInt + "_colli.mid");
            this.idleFrames[roleIndex] = this.readShortMatrix(readerInput);
            if (readerInput != null) {
               readerInput.close();
            }
         }

         if (this.jumpFrames[roleIndex].length == 0) {
            readerInput = this.openResource(resourcePrefix + resInt + "_att.mid");
            this.jumpFrames[roleIndex] = this.readShortMatrix(readerInput);
            if (readerInput != null) {
               readerInput.close();
            }
         }

         if (this.attackFrames[roleIndex].length == 0) {
            readerInput = this.openResource(resourcePrefix + resInt + "_action.mid");
            this.attackFrames[roleIndex] = this.readShortCube(readerInput);
            if (readerInput != null) {
               readerInput.close();
            }
         }
      } catch (Exception e) {
      }
   }

   /**
    * Loads the single scene image of a stage once, creating the one-slot array on first use; after
    * an error the slot stays null and a later call retries.
    */
   private void loadSceneImage(int stage) {
      try {
         if (this.effectImages[stage] == null) {
            this.effectImages[stage] = new Image[1];
         }

         if (this.effectImages[stage][0] == null) {
            Image img = this.loadImage("/data/scene/scene_" + stage + "_0.mid");
            this.effectImages[stage][0] = img;
         }
      } catch (Exception e) {
      }
   }

   /**
    * Replaces the level from map file mapId. After a 6-byte header, one byte gives the width in
    * bytes of every later small field, and the layer count, width and height in tiles follow as
    * such fields. Each section starts with a marker below -1, a type byte, a 4-byte record count
    * and the first marker. Records follow while the marker is non-negative: a column (the marker),
    * a row field, usually a 4-byte value, then the next marker. Any exception ends loading
    * silently with whatever was filled so far.
    */
   private void loadMap(int mapId) {
      // Buffer for the 4-byte counts and record values.
      byte[] word = new byte[4];
      // Each index is advanced before use, so the first section of a type goes to slot 0.
      byte backgroundIndex = -1;
      byte foregroundIndex = -1;
      byte layer0Index = -1;
      byte layer4Index = -1;

      try {
         String path = "/data/map/map_" + mapId + ".mid";
         InputStream is = "".getClass().getResourceAsStream(path);
         DataInputStream dis = new DataInputStream(is);
         dis.skip(6L);
         byte length = dis.readByte();
         byte[] field = new byte[length];
         dis.read(field);
         byte layerCount = (byte)((int)this.bytesToInt(field));
         dis.read(field);
         int w = (int)this.bytesToInt(field);
         dis.read(field);
         int h = (int)this.bytesToInt(field);
         // Map size in pixels; for example, 40 tiles of width 16 give 640.
         this.mapWidth = w * this.tileWidth;
         this.mapHeight = h * this.tileHeight;
         // Fixed slot counts: a file may hold at most two type 0 sections, three type 1 sections
         // and one each of types 3 and 4.
         this.layer0Data = new short[2][];
         this.cameraOffsets = new int[2][2];
         this.mapLayers = new short[1][w][h];
         this.backgroundLayers = new short[1][];
         this.foregroundLayers = new short[3][];
         this.layer4Data = new short[1][];
         this.resetTileMap();
         // Reads through the raw stream and the DataInputStream alternate; both see the same
         // position because DataInputStream adds no buffering.
         is.read(field);
         short marker = (short)((int)this.bytesToInt(field));

         for(int layer = 0; layer < layerCount; ++layer) {
            // A marker of -1 or more here starts no section, so the pass ends without reading.
            if (marker < -1) {
               byte layerType = dis.readByte();
               short pos = 0;
               is.read(word);
               int count = (int)this.bytesToInt(word);
               is.read(field);
               marker = (short)((int)this.bytesToInt(field));
               switch (layerType) {
                  case 0:
                     // Tile sections hold count triples of column, row and value.
                     this.layer0Data[++layer0Index] = new short[count * 3];
                     break;
                  case 1:
                     this.foregroundLayers[++foregroundIndex] = new short[count * 3];
                     break;
                  case 3:
                     this.backgroundLayers[++backgroundIndex] = new short[count * 3];
                     break;
                  case 4:
                     this.layer4Data[++layer4Index] = new short[count * 3];
                     break;
                  case 5:
                     this.hostiles = new GameObject[count];
                     break;
                  case 6:
                     this.effects2 = new Actor[count];
                     break;
                  // layer types 7 to 9 only apply to the stage variant's matching enemy set
                  case 7:
                     // variant << 2 is variant * 4, so variant 1 reads column 7 of the stage row;
                     // its value of 0, 1 or 2 picks which of types 7, 8 or 9 supplies the enemies.
                     if (this.roomTable[this.currentMap][(this.subStage << 2) + 3] == 0) {
                        this.enemies = new Monster[count];
                     }
                     break;
                  case 8:
                     if (this.roomTable[this.currentMap][(this.subStage << 2) + 3] == 1) {
                        this.enemies = new Monster[count];
                     }
                     break;
                  case 9:
                     if (this.roomTable[this.currentMap][(this.subStage << 2) + 3] == 2) {
                        this.enemies = new Monster[count];
                     }
                     break;
                  case 10:
                     this.actors = new Actor[count];
                     break;
                  default:
                     break;
               }

               // The next marker is read at the end of each record, so a negative value read there
               // ends the section.
               for(; marker >= 0; marker = (short)((int)this.bytesToInt(field))) {
                  short col = marker;
                  is.read(field);
                  short row = (short)((int)this.bytesToInt(field));
                  switch (layerType) {
                     case 0:
                        this.layer0Data[layer0Index][pos++] = col;
                        this.layer0Data[layer0Index][pos++] = row;
                        is.read(word);
                        this.layer0Data[layer0Index][pos++] = (short)((int)this.bytesToInt(word));
                        break;
                     case 1:
                        this.foregroundLayers[foregroundIndex][pos++] = col;
                        this.foregroundLayers[foregroundIndex][pos++] = row;
                        is.read(word);
                        this.foregroundLayers[foregroundIndex][pos++] = (short)((int)this.bytesToInt(word));
                        break;
                     case 2:
                        is.read(word);
                        // Type 2 writes into the grid rather than a list and uses no pos counter.
                        this.mapLayers[0][col][row] = (short)((int)this.bytesToInt(word));
                        break;
                     case 3:
                        // The value is read before column and row are stored, but the triple order
                        // matches the other lists.
                        is.read(word);
                        this.backgroundLayers[backgroundIndex][pos++] = col;
                        this.backgroundLayers[backgroundIndex][pos++] = row;
                        this.backgroundLayers[backgroundIndex][pos++] = (short)((int)this.bytesToInt(word));
                        break;
                     case 4:
                        is.read(word);
                        this.layer4Data[layer4Index][pos++] = col;
                        this.layer4Data[layer4Index][pos++] = row;
                        this.layer4Data[layer4Index][pos++] = (short)((int)this.bytesToInt(word));
                        break;
                     case 5:
                        is.read(word);
                        // pos follows file order for every record, killed or not, so
                        // killedMonsters and hostiles share indexes.
                        if (this.tileData[this.currentMap][this.subStage][pos] == 0) {
                           this.hostiles[pos] = new GameObject();
                           this.hostiles[pos].path = new int[1][12];
                           // Record values are shifted right by 3 and rebased; for example, a
                           // value of 80 gives 10 - 9 = 1.
                           int unitRoleIndex = ((int)this.bytesToInt(word) >> 3) - 9;
                           // The kind is drawn from the spawn row's first list, using a weighted
                           // pick over its second list.
                           this.hostiles[pos].spriteId = this.enemyTable[unitRoleIndex][0][selectWeightedIndex(this.enemyTable[unitRoleIndex][1])];
                           this.hostiles[pos].frameIndex = 28;
                           this.handleKey((Actor)this.hostiles[pos], (int)this.spriteIndex[this.hostiles[pos].spriteId], 0);
                           GameObject.setPosition(this.hostiles[pos], col * this.tileWidth, row * this.tileHeight);
                           this.hostiles[pos].delay = 1;
                           // frameInfo[0] takes column 1 of the current step row, the frame index,
                           // with the monster's state used as the role index.
                           this.hostiles[pos].tileIndices[0] = this.attackFrames[this.hostiles[pos].frameIndex][this.hostiles[pos].frameOffsets[0]][this.hostiles[pos].timer][1];
                           // Frame slot 0 gets action 58 of role 26 with mode 1 and anchor 1;
                           // loopCount 0 also writes 0 into that action's terminator.
                           this.setActorFrame(this.hostiles[pos], 0, 58, 0, 0, 1, 26, 0, 1, -1, 1, 0);
                           this.hostiles[pos].setTile(this.tileMap, 0, 4, 0);
                        }

                        ++pos;
                        break;
                     case 6: {
                        is.read(word);
                        short index = pos;
                        ++pos;
                        // The value is rebased into the five-entry role list below, so valid
                        // values give 0 to 4; for example, 104 gives 13 - 13 = 0, which is role
                        // 30.
                        int effectType = ((int)this.bytesToInt(word) >> 3) - 13;
                        short tileRow = row;
                        short tileCol = col;
                        short slot = index;
                        GameScreen2 world = this;
                        // The role's tables and images are loaded before createNode; pos still
                        // advances when the array is empty.
                        if (this.effects2.length > 0) {
                           int[] typeId = new int[]{30, 29, 42, 42, 41};
                           world.loadRoleAnimation(typeId[effectType]);
                           world.loadImages(typeId[effectType]);
                           // Role 42 starts in mode 1 when flags[21] is 1; every other node starts
                           // in mode 0.
                           if (typeId[effectType] == 42 && world.stateValues[21] == 1) {
                              world.effects2[slot] = world.createNode(typeId[effectType], tileCol * world.tileWidth, tileRow * world.tileHeight, 1, 0, 1);
                           } else {
                              world.effects2[slot] = world.createNode(typeId[effectType], tileCol * world.tileWidth, tileRow * world.tileHeight, 0, 0, 1);
                           }
                        }
                        break;
                     }
                     case 7:
                        is.read(word);
                        // Unlike type 5, pos advances only for records of the selected enemy type,
                        // so enemy slots are packed.
                        if (this.roomTable[this.currentMap][(this.subStage << 2) + 3] == 0) {
                           short slot = pos;
                           ++pos;
                           // The enemy type is (value >> 3) - 17; for example, a value of 144
                           // gives 1.
                           this.spawnUnit(slot, col, row, ((int)this.bytesToInt(word) >> 3) - 18 + 1);
                        }
                        break;
                     case 8:
                        is.read(word);
                        if (this.roomTable[this.currentMap][(this.subStage << 2) + 3] == 1) {
                           short slot = pos;
                           ++pos;
                           this.spawnUnit(slot, col, row, ((int)this.bytesToInt(word) >> 3) - 18 + 1);
                        }
                        break;
                     case 9:
                        is.read(word);
                        if (this.roomTable[this.currentMap][(this.subStage << 2) + 3] == 2) {
                           short slot = pos;
                           ++pos;
                           this.spawnUnit(slot, col, row, ((int)this.bytesToInt(word) >> 3) - 18 + 1);
                        }
                        break;
                     case 10: {
                        is.read(word);
                        short index = pos;
                        ++pos;
                        // The gate index is (value >> 3) - 28; for example, 232 gives 1.
                        int gateIndex = ((int)this.bytesToInt(word) >> 3) - 29 + 1;
                        short tileRow = row;
                        short tileCol = col;
                        short slot = index;
                        GameScreen2 world = this;
                        if (this.actors.length > 0) {
                           world.loadRoleAnimation(37);
                           world.loadImages(37);
                           int gateMode;
                           // Flag 0 of the gate state wins over flag 1, giving mode 3, then 1,
                           // then 0.
                           if (world.flagRows[gateIndex][0] == 1) {
                              gateMode = 3;
                           } else if (world.flagRows[gateIndex][1] == 1) {
                              gateMode = 1;
                           } else {
                              gateMode = 0;
                           }

                           world.actors[slot] = world.createNode(37, tileCol * world.tileWidth, tileRow * world.tileHeight, gateMode, 0, 1);
                           // The gate index is kept on the node, narrowed to a byte.
                           world.actors[slot].type = (byte)gateIndex;
                        }
                        break;
                     }
                     default:
                        // Unknown types still consume their 4-byte value, so the stream stays
                        // aligned.
                        is.read(word);
                        break;
                  }

                  // Reads the next marker for the loop test.
                  is.read(field);
               }
            }
         }

         // Reached only when every section was read without an exception.
         is.close();
      } catch (Exception e) {
      }
   }
}
