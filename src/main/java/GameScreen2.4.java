/*
 * Draws a full-screen preview picture and builds game units from a type code and stat tables.
 * spawnUnit is the main path. Type 0 becomes a Hero, types 1 to 11 become Monsters placed by
 * layoutPanel, and types 12 to 21 become Monsters spread over the frame area. Every Monster then
 * gets animation buffers sized by its template and stats scaled by level through computeStat.
 * layoutPanel and spawnUnit share the bounds2 and anchor fields as scratch space, so those fields
 * only describe the unit built most recently.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2 extends GameConfig
{

    /**
     * Fills the 320x240 screen and centres one cached image on it, preferring image 1 and falling
     * back to image 2; with neither image it shows a red text notice instead.
     */
    private void drawPreview()
    {
        // 先尝试在/s60/0[i].png 路径载入编号为 1,2 的图片
        if (iconImages[0] == null)
        {
            // Slots 1 and 2 hold the two preview images, and the checks below cover either slot
            // being left null.
            for (int i = 1; i <= 2; i++)
            {
                iconImages[i] = loadImage("/s60/0" + i + ".png");
            }
        }

        Image[] imgs = iconImages;
        // drawn ends as the slot to show: 1 when image 1 exists, 2 when only image 2 exists, 0
        // when both are null. E.g. imgs[1] null and imgs[2] loaded: the first test fails, the
        // second sets 2, and the third keeps 2.
        int drawn = 1;
        Graphics g = GameScreen.graphics;
        // 限定绘制区域为整个屏幕
        g.setClip(0, 0, 320, 240);

        // 两张图片都没有时不绘制图片
        if (imgs[2] == null && imgs[1] == null)
        {
            drawn = 0;
        }
        if (drawn == 1 && imgs[1] == null)
        {
            drawn = 2;
        }
        if (drawn == 2 && imgs[2] == null)
        {
            drawn = 1;
        }

        // 背景色: 1-黑色, 其他-白色
        int insetColor = (drawn == 1) ? 0x000000 : 0xFFFFFF;
        g.setColor(insetColor);
        // Clearing the whole area first stops an earlier frame from showing around a smaller
        // image.
        g.fillRect(0, 0, 320, 240);

        // 没有图片时绘制文字提示
        if (drawn != 2 && drawn != 1)
        {
            g.setColor(0xFF0000);
            // Anchor 17 is HCENTER|TOP, so the text is centred horizontally with its top edge at
            // the middle of the screen.
            g.drawString("没有图片", 160, 120, 17);
            return;
        }
        // Anchor 3 is HCENTER|VCENTER, which centres the image on (160,120), the middle of the
        // 320x240 area.
        g.drawImage(imgs[drawn], 160, 120, 3);
    }

    // --- Image cache ---
    private Image[] iconImages = new Image[10];

    /**
     * Builds a plain BaseObject whose template equals its type. slots gets segments rows of 12
     * ints only when segments is positive. jump2 and jump3 go to handleKey last, so that call sees
     * the type, cooldown and jump already set.
     */
    private Actor createNode(int templateId, int cooldownInit, int jump1, int jump2, int jump3, int segments)
    {
        Actor swordsman = new Actor();
        if (segments > 0)
        {
            swordsman.path = new int[segments][12];
        }
        swordsman.frameIndex = templateId;
        swordsman.active = true;
        swordsman.posX = cooldownInit;
        swordsman.posY = jump1;
        swordsman.typeId = swordsman.frameIndex;
        handleKey(swordsman, jump2, jump3);
        return swordsman;
    }

    /**
     * Holds the position last returned by computeJitteredPosition; each use replaces the array
     * rather than filling it.
     */
    private int[] anchor = new int[2];

    /**
     * Four-value scratch box reused by layoutPanel and spawnUnit; after a getFrameOffsets call it
     * refers to the array that call returned.
     */
    private int[] bounds2 = new int[4];

    // 按单位类型设置区域并放置到初始位置
    private void layoutPanel(Monster whip, int unitType, int x, int y)
    {
        int ox = x;
        int oy = y;
        // Each case gives cooldowns a fixed box for its type, gives scratch a region, and then
        // places the unit. Types 1, 3 and 4 take the region from the frame offsets. Types 2 and 5
        // to 9 use a flat band 200 wide centred on x. Types 10 and 11 use a zero-size box at the
        // unit itself. Any other type leaves the Monster untouched, including active.
        switch (unitType)
        {
        case 1:
            whip.active = true;
            Monster.setQuad(whip.cooldowns, -190, 100, 380, 250);
            // bounds2 now refers to the array getFrameOffsets returned, so the four writes below
            // change that array's entries.
            bounds2 = getHitBox(subStage);
            // The frame box loses 40 from its second value and 80 from its fourth before it
            // becomes the scratch quad.
            Monster.setQuad(whip.scratch, bounds2[0], bounds2[1] - 40, bounds2[2], bounds2[3] - 80);
            bounds2[0] = ox - 40;
            bounds2[1] = oy + 40;
            bounds2[2] = 80;
            bounds2[3] = 80;
            // The placement box is 80 by 80, starting 40 left of x and at y plus 40; e.g. x=100
            // and y=50 give (60, 90, 80, 80).
            anchor = randomizePosition(bounds2);
            GameObject.setPosition(whip, anchor[0] + 10, anchor[1] + 23);
            break;
        case 2:
            whip.active = true;
            Monster.setQuad(whip.cooldowns, -80, 40, 160, 130);
            // E.g. x=100 and y=50 give a scratch band of (0, 50, 200, 0) and a placement box of
            // (20, 50, 160, 0), which has zero height.
            bounds2[0] = ox - 100;
            bounds2[1] = oy;
            bounds2[2] = 200;
            bounds2[3] = 0;
            Monster.setQuad(whip.scratch, bounds2[0], bounds2[1], bounds2[2], bounds2[3]);
            bounds2[0] = ox - 80;
            bounds2[1] = oy;
            bounds2[2] = 160;
            bounds2[3] = 0;
            anchor = randomizePosition(bounds2);
            GameObject.setPosition(whip, anchor[0] + 17, anchor[1]);
            break;
        case 3:
            whip.active = true;
            Monster.setQuad(whip.cooldowns, -100, 100, 200, 250);
            bounds2 = getHitBox(subStage);
            Monster.setQuad(whip.scratch, bounds2[0], bounds2[1] - 40, bounds2[2], bounds2[3] - 80);
            bounds2[0] = ox - 40;
            bounds2[1] = oy + 40;
            bounds2[2] = 80;
            bounds2[3] = 80;
            anchor = randomizePosition(bounds2);
            GameObject.setPosition(whip, anchor[0] + 14, anchor[1] + 9);
            break;
        case 4:
            whip.active = true;
            Monster.setQuad(whip.cooldowns, -50, 150, 100, 350);
            bounds2 = getHitBox(subStage);
            Monster.setQuad(whip.scratch, bounds2[0], bounds2[1] - 40, bounds2[2], bounds2[3] - 80);
            bounds2[0] = ox - 40;
            bounds2[1] = oy + 40;
            bounds2[2] = 80;
            bounds2[3] = 80;
            anchor = randomizePosition(bounds2);
            GameObject.setPosition(whip, anchor[0] + 11, anchor[1] + 28);
            break;
        case 5:
            // Only type 5 resets these fields here; spawnUnit sets the same fields again for every
            // type from 1 to 21 after this returns.
            whip.frameIndex = unitType;
            whip.timer = 0;
            whip.frameTick = 0;
            whip.targetId = -1;
            whip.active = true;
            Monster.setQuad(whip.cooldowns, -100, 40, 200, 130);
            bounds2[0] = ox - 100;
            bounds2[1] = oy;
            bounds2[2] = 200;
            bounds2[3] = 0;
            Monster.setQuad(whip.scratch, bounds2[0], bounds2[1], bounds2[2], bounds2[3]);
            bounds2[0] = ox - 80;
            bounds2[1] = oy;
            bounds2[2] = 160;
            bounds2[3] = 0;
            anchor = randomizePosition(bounds2);
            GameObject.setPosition(whip, anchor[0] + 26, anchor[1]);
            break;
        case 6:
            whip.active = true;
            Monster.setQuad(whip.cooldowns, -75, 40, 150, 130);
            bounds2[0] = ox - 100;
            bounds2[1] = oy;
            bounds2[2] = 200;
            bounds2[3] = 0;
            Monster.setQuad(whip.scratch, bounds2[0], bounds2[1], bounds2[2], bounds2[3]);
            // Types 6 to 8 narrow the placement line to 120 wide and type 9 narrows it to 80,
            // while the scratch band stays 200 wide.
            bounds2[0] = ox - 60;
            bounds2[1] = oy;
            bounds2[2] = 120;
            bounds2[3] = 0;
            anchor = randomizePosition(bounds2);
            GameObject.setPosition(whip, anchor[0] + 10, anchor[1]);
            break;
        case 7:
            whip.active = true;
            Monster.setQuad(whip.cooldowns, -115, 40, 230, 130);
            bounds2[0] = ox - 100;
            bounds2[1] = oy;
            bounds2[2] = 200;
            bounds2[3] = 0;
            Monster.setQuad(whip.scratch, bounds2[0], bounds2[1], bounds2[2], bounds2[3]);
            bounds2[0] = ox - 60;
            bounds2[1] = oy;
            bounds2[2] = 120;
            bounds2[3] = 0;
            anchor = randomizePosition(bounds2);
            GameObject.setPosition(whip, anchor[0] + 10, anchor[1]);
            break;
        case 8:
            whip.active = true;
            Monster.setQuad(whip.cooldowns, -40, 40, 80, 130);
            bounds2[0] = ox - 100;
            bounds2[1] = oy;
            bounds2[2] = 200;
            bounds2[3] = 0;
            Monster.setQuad(whip.scratch, bounds2[0], bounds2[1], bounds2[2], bounds2[3]);
            bounds2[0] = ox - 60;
            bounds2[1] = oy;
            bounds2[2] = 120;
            bounds2[3] = 0;
            anchor = randomizePosition(bounds2);
            GameObject.setPosition(whip, anchor[0] + 12, anchor[1]);
            break;
        case 9:
            whip.active = true;
            Monster.setQuad(whip.cooldowns, -95, 40, 190, 130);
            bounds2[0] = ox - 100;
            bounds2[1] = oy;
            bounds2[2] = 200;
            bounds2[3] = 0;
            Monster.setQuad(whip.scratch, bounds2[0], bounds2[1], bounds2[2], bounds2[3]);
            bounds2[0] = ox - 40;
            bounds2[1] = oy;
            bounds2[2] = 80;
            bounds2[3] = 0;
            anchor = randomizePosition(bounds2);
            GameObject.setPosition(whip, anchor[0] + 20, anchor[1]);
            break;
        case 10:
            whip.active = true;
            Monster.setQuad(whip.cooldowns, -100, 65, 200, 180);
            // There is no placement box here: the unit sits 20 to the right of x, and scratch is a
            // zero-size box at that same point.
            GameObject.setPosition(whip, ox + 20, oy);
            Monster.setQuad(whip.scratch, ox + 20, oy, 0, 0);
            break;
        case 11:
            whip.active = true;
            Monster.setQuad(whip.cooldowns, -100, 65, 200, 180);
            GameObject.setPosition(whip, ox + 20, oy);
            Monster.setQuad(whip.scratch, ox + 20, oy, 0, 0);
            break;
        default:
            break;
        }
    }

    // 按单位类型创建并初始化单位
    private GameObject spawnUnit(int unitType, byte facing, int ox, int oy, int hp, int atk, int def, int res, int lifespan)
    {
        // Precondition: unitType must be 0 to 21. For any other value, unit stays null and the
        // facing write after the switch throws NullPointerException.
        GameObject unit = null;
        switch (unitType)
        {
        case 0:
            PlayerState fighter = new PlayerState();
            fighter.path = new int[30][12];
            fighter.frameIndex = 0;
            fighter.typeId = fighter.frameIndex;
            PlayerState.setFacing(fighter, (byte)0);
            fighter.facing = facing;
            fighter.timer = 0;
            fighter.frameTick = 0;
            fighter.currentTile = 0;
            fighter.knockback[1] = 0;
            fighter.flags[6] = false;
            fighter.flags[5] = false;
            fighter.flags[4] = false;
            // flags[5] is cleared and then set, so it ends true.
            fighter.flags[5] = true;
            fighter.flags[10] = false;
            // --- allocate animation slots first, then fill ---
            if (GameObject.templateTable[fighter.typeId].length > 0)
            {
                // Ten animation rows, one for each actionTable entry. Row j holds as many 16-short
                // frames as column 6 of the template entry that actionTable[j][1] selects. Nothing
                // is allocated when the template has no entries.
                fighter.animationData = new short[10][][];
                for (int j = 0; j < fighter.animationData.length; j++)
                {
                    fighter.animationData[j] = new short[GameObject.templateTable[fighter.typeId][rewardTable[j][1]][6]][16];
                }
            }
            fighter.stateData = new byte[10];
            fighter.counters[1] = 6;
            fighter.collidable = true;
            fighter.flags[11] = true;
            // A Hero skips the shared Monster setup below, because that block only runs for types
            // 1 to 21.
            unit = fighter;
            GameObject.setPosition(fighter, ox, oy);
            break;
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
            Monster whip = new Monster();
            layoutPanel(whip, unitType, ox, oy);
            // Type 11 alone faces direction 2; types 1 to 10 face 0.
            if (unitType == 11)
            {
                Monster.setFacing(whip, (byte)2);
            }
            else
            {
                Monster.setFacing(whip, (byte)0);
            }
            unit = whip;
            break;
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
            Monster champion = new Monster();
            champion.active = true;
            // This cooldowns box is 4000 across, far wider than the boxes used for types 1 to 11.
            Monster.setQuad(champion.cooldowns, -2000, 2000, 4000, 4000);
            Monster.setFacing(champion, (byte)0);
            unit = champion;
            bounds2 = getHitBox(subStage);
            // The scratch quad is the frame box shifted or shrunk by 20 on the first value, 100 on
            // the second, 40 on the third and 140 on the fourth.
            Monster.setQuad(((Monster)unit).scratch, bounds2[0] + 20, bounds2[1] - 100, bounds2[2] - 40, bounds2[3] - 140);
            GameObject.setPosition(unit, ox + 20, oy);
            break;
        default:
            unit = null;
            break;
        }
        // Common Monster setup. dead starts true, and template comes from templateIds, overriding
        // any value layoutPanel left.
        if (unitType >= 1 && unitType <= 21)
        {
            unit.frameIndex = unitType;
            unit.dead = true;
            unit.timer = 0;
            unit.frameTick = 0;
            unit.targetId = -1;
            unit.typeId = templateIds[unit.frameIndex];
            if (GameObject.templateTable[unit.typeId].length > 0)
            {
                // One animation row for each template entry, sized by that entry's column 6 times
                // 16 shorts; stateData below gets one byte for each entry.
                unit.animationData = new short[GameObject.templateTable[unit.typeId].length][][];
                for (int i = 0; i < unit.animationData.length; i++)
                {
                    unit.animationData[i] = new short[GameObject.templateTable[unit.typeId][i][6]][16];
                }
            }
            unit.stateData = new byte[GameObject.templateTable[unit.typeId].length];
            unit.phase = 0;
            if (unitType >= 12 && unitType <= 21)
            {
                // Champions take their level from the stage table, using the current stage and
                // gameVars[22], instead of the fixed per-stage list.
                unit.timeRange[0] = encounters[currentMap][vars[22]][1][15];
                unit.hitBox[0] = computeStat(statTable[statIndex[unit.frameIndex][0]][3], statTable[statIndex[unit.frameIndex][0]][4], statTable[statIndex[unit.frameIndex][0]][5], unit.timeRange[0]);
                unit.hitBox[1] = unit.hitBox[0];
                unit.offset[1] = computeStat(statTable[statIndex[unit.frameIndex][0]][6], statTable[statIndex[unit.frameIndex][0]][7], statTable[statIndex[unit.frameIndex][0]][8], unit.timeRange[0]);
                // championSpeeds is indexed from 0, so type 12 reads entry 0 and type 21 reads
                // entry 9.
                unit.speedLimits[1] = championSpeeds[unit.frameIndex - 12];
                unit.speedLimits[0] = unit.speedLimits[1];
                // location[1] grows quadratically with level: level 3 gives 10 + 30 + 90 = 130.
                unit.location[1] = 10 + unit.timeRange[0] * 10 + unit.timeRange[0] * unit.timeRange[0] * 10;
                unit.path = new int[4][12];
                unit.subObjects = new GameObject[10][];
            }
            else
            {
                // Level for each stage for ordinary Monsters; the list has 22 entries, so stage
                // must lie in 0 to 21.
                int[] freeForm = new int[] { 3, 5, 10, 13, 17, 23, 30, 32, 35, 37, 40, 42, 45, 50, 60, 60, 62, 65, 70, 90, 90, 100 };
                unit.timeRange[0] = freeForm[currentMap];
                // Each stat reads three consecutive columns of the unit's statTable row as base,
                // growth and divisor: columns 0-2 give speed, 3-5 hitBox, 6-8 offset and 9-11
                // location.
                unit.speedLimits[1] = computeStat(statTable[statIndex[unit.frameIndex][0]][0], statTable[statIndex[unit.frameIndex][0]][1], statTable[statIndex[unit.frameIndex][0]][2], unit.timeRange[0]);
                unit.speedLimits[0] = unit.speedLimits[1];
                unit.hitBox[0] = computeStat(statTable[statIndex[unit.frameIndex][0]][3], statTable[statIndex[unit.frameIndex][0]][4], statTable[statIndex[unit.frameIndex][0]][5], unit.timeRange[0]);
                unit.hitBox[1] = unit.hitBox[0];
                unit.offset[1] = computeStat(statTable[statIndex[unit.frameIndex][0]][6], statTable[statIndex[unit.frameIndex][0]][7], statTable[statIndex[unit.frameIndex][0]][8], unit.timeRange[0]);
                unit.location[1] = computeStat(statTable[statIndex[unit.frameIndex][0]][9], statTable[statIndex[unit.frameIndex][0]][10], statTable[statIndex[unit.frameIndex][0]][11], unit.timeRange[0]);
                unit.path = new int[1][12];
                unit.subObjects = new GameObject[1][];
                // Type 1 replaces its computed speed with a fixed 1.
                if (unitType == 1)
                {
                    unit.speedLimits[1] = 1;
                    unit.speedLimits[0] = unit.speedLimits[1];
                }
            }
        }
        // This also runs for the Hero, whose facing was already set.
        unit.facing = facing;
        // The template test comes before the champion range, so a champion whose template is 12
        // gets the larger scaled box. The Hero matches no branch and gets no stateValues box.
        if (unit.frameIndex >= 1 && unit.frameIndex <= 11)
        {
            Monster.setQuad(((Monster)unit).stateValues, (-200), 200, 400, 450);
        }
        else if (unit.typeId == 12)
        {
            Monster.setQuad(((Monster)unit).stateValues, scale((-200)), scale(200), scale(400), scale(300));
        }
        else if (unit.frameIndex >= 12 && unit.frameIndex <= 21)
        {
            Monster.setQuad(((Monster)unit).stateValues, scale((-100)), scale(100), scale(200), scale(200));
        }
        return unit;
    }

    /**
     * Integer stat curve base + level*growth + (level*level)/divisor, where the last term is
     * truncated. E.g. base 10, growth 2, divisor 5 and level 3 give 10 + 6 + 9/5 = 17. A divisor
     * of 0 throws ArithmeticException.
     */
    private static int computeStat(int base, int growthRate, int divisor, int level)
    {
        return base + level * growthRate + (level * level) / divisor;
    }

}
