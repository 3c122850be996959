/*
 * Renders three full-screen menus on a Nokia FullCanvas: the weapon enchanting panel, a
 * text-message purchase panel and a paged boss help screen. Each screen is drawn in layers onto
 * the shared static graphics: a background tile from atlas 27, then text and icons read from the
 * GameState and from the arrays passed in, then, depending on mode and result codes, a dialog box
 * and button tiles on top. Every drawTiles call passes a 176 by 208 area, and all the hard-coded
 * coordinates assume that size. The enchant descriptions scroll through scrollPos, which each draw
 * of that panel advances.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    public GameState state;
    public GameMIDlet midlet;
    static Graphics graphics;
    /**
     * Width of one character, used in drawShopPanel to place text after a label of known length.
     */
    int charWidth;
    /**
     * Height of the bottom button area; the help page draws its page counter 2 pixels below 208
     * minus this value.
     */
    int buttonY;
    private int portalHintBlink;
    public Font[] fonts;
    /**
     * Horizontal scroll state of the description text: index 0 is the offset, advanced 2 pixels
     * per draw, and index 1 is compared with it to decide when to wrap.
     */
    private int[] scrollPos;
    private int[] verticalScroll;
    private int animFrame2;
    private int barMax;

    // Mode 0 (and the result dialogs raised from it) shows the weapon's enchant slots; modes 1-3 show the enchant list.
    public final void drawEnchantPanel(Image[][] images, byte[][] weaponStats, int[] experience, byte[] slots, Actor actor, short[][] slotInfo, byte mode, byte result, byte[][] layout, Hero hero, String[][] names, short[][][] atlas, short[][][][] tileTable) {
        // Mode 3 with an error result from 1 to 5, and mode 2 with result 1 (clear confirmation),
        // show the slot view behind their dialog; mode 2 result 0 and mode 3 result 0 fall to the
        // enchant list instead.
        if (mode == 0 || (mode == 3 && result >= 1 && result <= 5) || (mode == 2 && result == 1)) {
            drawTiles(images[27], tileTable[27][8], 0, 208, atlas[27], (byte) 1, 0, 0, 0, 0, 176, 208);
            drawText("请选择一个附魔位置:", 22, 32, Graphics.TOP | Graphics.LEFT, 16646090, fonts[0]);
            drawTiles(images[28], tileTable[28][state.weaponIcons[hero.weaponType]], 22, 159, atlas[28], (byte) 1, 0, 0, 0, 0, 176, 208);
            drawText(names[1][hero.weaponType], 79, 52, Graphics.TOP | Graphics.HCENTER, getLevelColor(hero.weaponType), this.fonts[0]);
            // Shown attack is the base attack scaled by the grade's percentage with integer
            // division, e.g. 50 * 120 / 100 = 60.
            drawText("攻:" + ((state.weaponAttack[hero.weaponIndex] * state.attackPercent[hero.weaponGrade]) / 100), 117, 52, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
            drawText("等级:" + weaponStats[hero.weaponIndex][2], 24, 72, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
            // Weapon stat row: index 1 and the level at index 2 feed getExpToNextLevel; at level 4
            // and above the progress shows dashes instead of a count.
            drawText("熟练:" + (weaponStats[hero.weaponIndex][2] < 4 ? (experience[hero.weaponIndex] + "/" + state.getExpToNextLevel(weaponStats[hero.weaponIndex][1], weaponStats[hero.weaponIndex][2])) : "----"), 77, 72, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
            // Highlight bar for the chosen slot layout[0][1]; tiles take 208 minus the row offset,
            // so slot 1 draws at 208 - 110 = 98 while its text sits at y 112.
            drawTiles(images[27], tileTable[27][21], 0, 208 - (90 + (layout[0][1] * 20)), atlas[27], (byte) 1, 0, 0, 0, 0, 176, 208);
            for (int i = 0; i < 3; i++) {
                // Each of the three slots uses two bytes from index 3: the state at 3 + 2i (-1 not
                // opened, 0 empty, anything else filled) and the enchant id at 4 + 2i.
                if (weaponStats[hero.weaponIndex][3 + (i << 1)] == -1) {
                    drawTiles(images[28], tileTable[28][43], 47, 208 - (90 + (i * 20)), atlas[28], (byte) 1, 0, 0, 0, 0, 176, 208);
                    drawText("未开启", 75, 92 + (i * 20), Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
                } else if (weaponStats[hero.weaponIndex][3 + (i << 1)] == 0) {
                    drawTiles(images[28], tileTable[28][43], 47, 208 - (90 + (i * 20)), atlas[28], (byte) 1, 0, 0, 0, 0, 176, 208);
                    drawText("无附魔", 75, 92 + (i * 20), Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
                } else {
                    // Filled slot: the enchant id picks both its icon through enchantIcons and its
                    // name from names[6].
                    drawTiles(images[28], tileTable[28][state.enchantIcons[weaponStats[hero.weaponIndex][3 + (i * 2) + 1]]], 47, 208 - (90 + (i * 20)), atlas[28], (byte) 1, 0, 0, 0, 0, 176, 208);
                    drawText(names[6][weaponStats[hero.weaponIndex][3 + (i << 1) + 1]], 75, 92 + (i * 20), Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
                }
            }
            // The description box appears only when the chosen slot's state is exactly 1, not for
            // any other non-empty state.
            if (weaponStats[hero.weaponIndex][3 + (layout[0][1] << 1)] == 1) {
                drawText(names[0][weaponStats[hero.weaponIndex][3 + (2 * layout[0][1]) + 1]], 22, 151, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
                setTextStyle(16646090, this.fonts[0]);
                drawAlignedText(0, 22, 171, 132, 20, 22, names[7][weaponStats[hero.weaponIndex][3 + (2 * layout[0][1]) + 1]], 16646090);
                this.scrollPos[0] = this.scrollPos[0] + 2;
                // Wraps when the offset reaches scrollPos[1] + 132, and 132 is also the box width
                // given to drawAlignedText; with scrollPos[1] = 200 it wraps after 166 draws.
                if (this.scrollPos[0] >= this.scrollPos[1] + 176 - 44) {
                    this.scrollPos[0] = 0;
                }
            }
            drawText("按0键清空附魔", 88, 195, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
            drawTiles(images[27], tileTable[27][17], 0, 208, atlas[27], (byte) 1, 0, 0, 0, 0, 176, 208);
        } else if (mode == 1 || mode == 2 || mode == 3) {
            // Enchant list view: three visible rows taken from slots starting at layout[1][2],
            // with layout[1][1] the cursor row inside that window and layout[1][0] the entry whose
            // details are shown below.
            drawTiles(images[27], tileTable[27][9], 0, 208, atlas[27], (byte) 1, 0, 0, 0, 0, 176, 208);
            state.drawFrame(actor.frames[0], 0, 0);
            drawTiles(images[27], tileTable[27][21], 0, 208 - (43 + (layout[1][1] * 20)), atlas[27], (byte) 1, 0, 0, 0, 0, 176, 208);
            for (int row = 0; row < 3; row++) {
                // Row y follows the same 208-minus rule as the slot view: the icon for row 2 is at
                // 208 - 83 = 125 and its name at y 86.
                drawTiles(images[28], tileTable[28][state.enchantIcons[slots[layout[1][2] + row]]], 22, 208 - (43 + (row * 20)), atlas[28], (byte) 1, 0, 0, 0, 0, 176, 208);
                if (row == layout[1][1]) {
                    // The cursor row gets an outlined name; slotInfo[id][0] == 1 marks an unlocked
                    // enchant and picks the plain colour, any other value the 16711680 colour.
                    drawOutlinedString(names[6][slots[layout[1][2] + row]], 79, 46 + (row * 20), Graphics.TOP | Graphics.HCENTER, graphics, this.fonts[0], slotInfo[slots[layout[1][2] + row]][0] == 1 ? 16646090 : 16711680, 0);
                } else {
                    drawText(names[6][slots[layout[1][2] + row]], 79, 46 + (row * 20), Graphics.TOP | Graphics.HCENTER, slotInfo[slots[layout[1][2] + row]][0] == 1 ? 16646090 : 16711680, this.fonts[0]);
                }
                drawText(slotInfo[slots[layout[1][2] + row]][0] == 1 ? "已获" : "锁定", 120, 46 + (row * 20), Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
            }
            // Scroll bar position comes from the selected index out of all slots.length entries.
            drawScrollBar(images, 153, 42, layout[1][0], slots.length, atlas, tileTable);
            drawText(names[0][slots[layout[1][0]]], 88, 118, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
            // progress stays empty for enchant ids that no case handles, so the progress line
            // draws blank.
            String progress = "";
            setTextStyle(16646090, this.fonts[0]);
            drawAlignedText(0, 23, 136, 130, 18, 23, names[7][slots[layout[1][0]]], 16646090);
            this.scrollPos[0] = this.scrollPos[0] + 2;
            // Same wrap rule as the slot view, with this box's width of 130 giving the threshold
            // scrollPos[1] + 130.
            if (this.scrollPos[0] >= this.scrollPos[1] + 176 - 46) {
                this.scrollPos[0] = 0;
            }
            setTextStyle(16646090, this.fonts[0]);
            // Unlocked enchants show their gold cost and the player's gold; locked ones show the
            // unlock condition and, below it, the player's progress toward it.
            if (slotInfo[slots[layout[1][0]]][0] == 1) {
                graphics.drawString("花费金币:" + state.getEnchantCost(state.player.weaponGrade, getLevelColor(state.player.weaponType), slots[layout[1][0]]), 23, 154, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("拥有金币:" + state.player.gold[0], 23, 172, Graphics.TOP | Graphics.LEFT);
            } else {
                // setColor takes a 0xRRGGBB value, so 65535 is cyan for the condition and progress
                // lines.
                graphics.setColor(65535);
                graphics.drawString("条件:" + names[9][slots[layout[1][0]]], 23, 154, Graphics.TOP | Graphics.LEFT);
                switch (slots[layout[1][0]]) {
                    case 1:
                        progress = "当前攻击力:" + hero.attack[1];
                        break;
                    case 2:
                        // toHourMinSec returns an array whose index 1 and 2 are printed as minutes
                        // and seconds; the hour part at index 0 is not shown for these best times.
                        int[] time = toHourMinSec(state.bestTimes[8]);
                        progress = "当前时间:" + time[1] + "分" + time[2] + "秒";
                        break;
                    case 3:
                        progress = "当前魔力上限:" + hero.mana[1];
                        break;
                    case 4:
                    case 7:
                    case 9:
                    case 15:
                        progress = "尚未击败";
                        break;
                    case 5:
                        int[] time2 = toHourMinSec(state.bestTimes[7]);
                        progress = "当前时间:" + time2[1] + "分" + time2[2] + "秒";
                        break;
                    case 8:
                        int[] time3 = toHourMinSec(state.bestTimes[6]);
                        progress = "当前时间:" + time3[1] + "分" + time3[2] + "秒";
                        break;
                    case 10:
                    case 11:
                        progress = "当前杀敌数量:" + state.killCount[0];
                        break;
                    case 13:
                        progress = "当前角色等级:" + hero.level[0];
                        break;
                    case 14:
                        // Total play time keeps whole hours in playTime[0] and splits only
                        // playTime[1] into minutes and seconds.
                        int[] time4 = toHourMinSec(state.playTime[1]);
                        progress = "当前时间:" + state.playTime[0] + "时" + time4[1] + "分" + time4[2] + "秒";
                        break;
                    case 16:
                        progress = "当前金币量:" + hero.gold[0];
                        break;
                    case 17:
                        int[] time5 = toHourMinSec(state.bestTimes[5]);
                        progress = "当前时间:" + time5[1] + "分" + time5[2] + "秒";
                        break;
                }
                graphics.drawString(progress, 23, 172, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Overlay dialogs sit on top of whichever view was drawn above; tile 20 is drawn first
        // under each dialog box.
        if (mode == 1 && result == 1) {
            drawTiles(images[27], tileTable[27][20], 0, 208, atlas[27], (byte) 1, 0, 0, 0, 0, 176, 208);
            drawTiles(images[27], tileTable[27][10], 0, 208, atlas[27], (byte) 1, 0, 0, 0, 0, 176, 208);
            drawText("你可以随时去找预", 88, 90, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
            drawText("言师来给武器附魔", 88, 110, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
        } else {
            if (mode == 2) {
                drawTiles(images[27], tileTable[27][20], 0, 208, atlas[27], (byte) 1, 0, 0, 0, 0, 176, 208);
                // Result 0 asks to confirm an enchant, using the taller box tile 11 for four text
                // lines and repeating the cost formula of the list view.
                if (result == 0) {
                    drawTiles(images[27], tileTable[27][11], 0, 208, atlas[27], (byte) 1, 0, 0, 0, 0, 176, 208);
                    drawText("您对当前武器附加了", 88, 69, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                    drawText(names[6][slots[layout[1][0]]], 88, 89, Graphics.TOP | Graphics.HCENTER, 16777215, this.fonts[0]);
                    drawText(names[0][slots[layout[1][0]]], 88, 109, Graphics.TOP | Graphics.HCENTER, 16777215, this.fonts[0]);
                    drawText("确定花费" + state.getEnchantCost(state.player.weaponGrade, getLevelColor(hero.weaponType), slots[layout[1][0]]) + "？", 88, 129, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                } else if (result == 1) {
                    drawTiles(images[27], tileTable[27][10], 0, 208, atlas[27], (byte) 1, 0, 0, 0, 0, 176, 208);
                    drawText("武器会失去所有", 88, 90, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                    drawText("的附魔，确定吗？", 88, 110, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                }
                drawTiles(images[27], tileTable[27][16], 0, 208, atlas[27], (byte) 1, 0, 0, 0, 0, 176, 208);
                drawTiles(images[27], tileTable[27][48], 0, 208, atlas[27], (byte) 1, 0, 0, 0, 0, 176, 208);
                // Mode 2 draws its own button tiles 16 and 48 and returns, so the final tile 16
                // below is skipped.
                return;
            } else if (mode != 3) {
                // Mode 0 ends here with no dialog; only mode 1 with result 1 and mode 3 reach the
                // closing tile.
                return;
            } else {
                drawTiles(images[27], tileTable[27][20], 0, 208, atlas[27], (byte) 1, 0, 0, 0, 0, 176, 208);
                drawTiles(images[27], tileTable[27][10], 0, 208, atlas[27], (byte) 1, 0, 0, 0, 0, 176, 208);
                // Mode 3 reports the outcome of an action: result codes 0 to 5 each map to one
                // message, and other values leave the box empty.
                if (result == 0) {
                    drawText("附魔成功！", 88, 99, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                } else if (result == 1) {
                    drawText("金钱不足！", 88, 99, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                } else if (result == 2) {
                    drawText("清空成功！", 88, 99, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                } else if (result == 3) {
                    drawText("该位置已有附魔！", 88, 99, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                } else if (result == 4) {
                    drawText("武器等级不足！", 88, 99, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                } else if (result == 5) {
                    drawText("附魔未开启！", 88, 99, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                }
            }
        }
        // Button tile drawn after the mode 1 notice or any mode 3 outcome.
        drawTiles(images[27], tileTable[27][16], 0, 208, atlas[27], (byte) 1, 0, 0, 0, 0, 176, 208);
    }

    // Modes 5 and 6 advertise a weapon; the other modes list the item text lines.
    public final void drawShopPanel(Image[][] images, int mode, int state_val, int count, String[][] itemNames, short[][][] atlas, short[][][][] tileTable) {
        drawTiles(images[27], tileTable[27][0], 0, 208, atlas[27], (byte) 1, 0, 0, 0, 0, 176, 208);
        // Modes outside 5..6 list plain text lines for itemNames[mode]; modes 5 and 6 describe a
        // weapon offer.
        if (mode < 5 || mode > 6) {
            // The highlight tile's height depends on the mode: modes 1 and 3 put it at 146, modes
            // 2 and 4 at 130, and other modes draw none.
            if (mode == 1 || mode == 3) {
                drawTiles(images[27], tileTable[27][21], 0, 146, atlas[27], (byte) 1, 0, 0, 0, 0, 176, 208);
            } else if (mode == 2 || mode == 4) {
                drawTiles(images[27], tileTable[27][21], 0, 130, atlas[27], (byte) 1, 0, 0, 0, 0, 176, 208);
            }
            setTextStyle(16646090, this.fonts[0]);
            for (int i = 0; i < itemNames[mode].length; i++) {
                // Lines are 16 pixels apart, so the remaining-message line lands right after the
                // last one, e.g. at 32 + 4 * 16 = 96 for four lines.
                graphics.drawString(itemNames[mode][i], 26, 32 + (i << 4), Graphics.TOP | Graphics.LEFT);
            }
            // The message total is the full price divided by the price per message, e.g.
            // smsPrices[mode] of 2 per message and 6 in total gives 3 messages.
            drawText(new StringBuffer().append("您还需发送").append(count).append("条,共").append(state.smsPrices[mode][2] / state.smsPrices[mode][1]).append("条").toString(), 26, 32 + (itemNames[mode].length << 4), Graphics.TOP | Graphics.LEFT, 16711680, this.fonts[0]);
        } else {
            // gameVars[85] selects the offered weapon for its icon, name, name colour and attack.
            drawTiles(images[28], tileTable[28][state.weaponIcons[state.gameVars[85]]], 26, 178, atlas[28], (byte) 1, 0, 0, 0, 0, 176, 208);
            drawText(state.texts[1][0][1][state.gameVars[85]], 51, 32, Graphics.TOP | Graphics.LEFT, getLevelColor(state.gameVars[85]), this.fonts[0]);
            // Attack here applies two percentage factors, so it divides by 10000: e.g. 40 * 150 *
            // 120 / 10000 = 72.
            drawText(new StringBuffer().append("攻:").append(((state.weaponData[state.gameVars[85]][0] * state.saveData[state.saveIndex][0][1][6]) * state.attackPercent[4]) / 10000).toString(), 51 + (this.charWidth * 5), 32, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
            drawText("附魔:", 26, 48, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
            for (int i2 = 0; i2 < 3; i2++) {
                // The three enchant rows are 16 pixels apart and start after a two-character label
                // plus 5 pixels; their ids come from bytes 7 to 9 of the save record.
                drawTiles(images[28], tileTable[28][state.enchantIcons[state.saveData[state.saveIndex][0][1][i2 + 7]]], 26 + (this.charWidth << 1) + 5, 208 - ((48 + (i2 << 4)) - 2), atlas[28], (byte) 1, 0, 0, 0, 0, 176, 208);
                drawText(state.texts[1][0][0][state.saveData[state.saveIndex][0][1][i2 + 7]], 26 + (this.charWidth << 1) + 5 + 25, 48 + (i2 << 4), Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
            }
            setTextStyle(16646090, this.fonts[0]);
            // The current weapon's attack for comparison, using the same base times
            // grade-percentage over 100 formula as the enchant panel.
            graphics.drawString(new StringBuffer().append("(你现在的武器攻击:").append(((state.weaponAttack[state.player.weaponIndex] * state.attackPercent[state.weaponState[state.player.weaponIndex][2]]) / 100)).toString(), 26, 96, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(new StringBuffer().append("只需").append(state.smsPrices[mode][2]).append("元，您就可以获得:").toString(), 26, 112, Graphics.TOP | Graphics.LEFT);
            if (mode == 10) {
                graphics.drawString("本游戏最强的武器!", 26, 128, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawString("这把强大的武器!", 26, 128, Graphics.TOP | Graphics.LEFT);
            }
            graphics.drawString(new StringBuffer().append("资费").append(state.smsPrices[mode][1]).append("元/条，不含通信费").toString(), 26, 144, Graphics.TOP | Graphics.LEFT);
            drawText(new StringBuffer().append("您还需发送").append(count).append("条,共").append(state.smsPrices[mode][2] / state.smsPrices[mode][1]).append("条").toString(), 26, 160, Graphics.TOP | Graphics.LEFT, 16711680, this.fonts[0]);
        }
        drawTiles(images[27], tileTable[27][16], 0, 208, atlas[27], (byte) 1, 0, 0, 0, 0, 176, 208);
        drawTiles(images[27], tileTable[27][47], 0, 208, atlas[27], (byte) 1, 0, 0, 0, 0, 176, 208);
        // state_val picks a status overlay: 1 sending, 2 success, 3 failure, 4 success with more
        // messages still to send; any other value adds nothing.
        switch (state_val) {
            case 1:
                drawTiles(images[27], tileTable[27][20], 0, 208, atlas[27], (byte) 1, 0, 0, 0, 0, 176, 208);
                drawTiles(images[27], tileTable[27][10], 0, 208, atlas[27], (byte) 1, 0, 0, 0, 0, 176, 208);
                drawText("发送中...", 88, 86, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                return;
            case 2:
                drawTiles(images[27], tileTable[27][20], 0, 208, atlas[27], (byte) 1, 0, 0, 0, 0, 176, 208);
                drawTiles(images[27], tileTable[27][10], 0, 208, atlas[27], (byte) 1, 0, 0, 0, 0, 176, 208);
                drawText("购买成功", 88, 86, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                drawTiles(images[27], tileTable[27][16], 0, 208, atlas[27], (byte) 1, 0, 0, 0, 0, 176, 208);
                return;
            case 3:
                drawTiles(images[27], tileTable[27][20], 0, 208, atlas[27], (byte) 1, 0, 0, 0, 0, 176, 208);
                drawTiles(images[27], tileTable[27][10], 0, 208, atlas[27], (byte) 1, 0, 0, 0, 0, 176, 208);
                drawText("购买失败", 88, 86, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                drawTiles(images[27], tileTable[27][16], 0, 208, atlas[27], (byte) 1, 0, 0, 0, 0, 176, 208);
                return;
            case 4:
                drawTiles(images[27], tileTable[27][20], 0, 208, atlas[27], (byte) 1, 0, 0, 0, 0, 176, 208);
                drawTiles(images[27], tileTable[27][11], 0, 208, atlas[27], (byte) 1, 0, 0, 0, 0, 176, 208);
                drawText("购买成功", 88, 66, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                drawText(new StringBuffer().append("您还需发送").append(count).append("条信息").toString(), 88, 84, Graphics.TOP | Graphics.HCENTER, 16711680, this.fonts[0]);
                drawText("是否发送？", 88, 102, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                drawTiles(images[27], tileTable[27][16], 0, 208, atlas[27], (byte) 1, 0, 0, 0, 0, 176, 208);
                // Case 4 asks whether to send again, so it adds tile 47 beside tile 16, as the
                // main panel did.
                drawTiles(images[27], tileTable[27][47], 0, 208, atlas[27], (byte) 1, 0, 0, 0, 0, 176, 208);
                return;
            default:
                return;
        }
    }

    public final void drawHelpPage(Image[][] images, Actor actor, byte page, byte[][] selection, String[][] texts, int curPage, int totalPages, int linesPerPage, short[][][] atlas, short[][][][] tileTable) {
        drawTiles(images[27], tileTable[27][0], 0, 208, atlas[27], (byte) 1, 0, 0, 0, 0, 176, 208);
        setTextStyle(16646090, this.fonts[0]);
        // Page 0 is the boss picker and page 1 shows the chosen boss's text; other page values
        // draw only the background.
        if (page == 0) {
            String[] bossNames = {"头目一：蛇怪", "头目二：死神", "头目三：魔术师", "头目四：伯爵"};
            graphics.drawString("请选择查看的头目", 88, 27, Graphics.TOP | Graphics.HCENTER);
            // The hint sits three rows below the four names: 27 + (4 + 3) * 18 = 153.
            graphics.drawString("28键移动,5键查看", 88, 27 + ((bossNames.length + 3) * 18), Graphics.TOP | Graphics.HCENTER);
            // The highlight bar moves 18 pixels per row with the selected boss index,
            // selection[0][0]. That index also selects the text shown on page 1.
            drawTiles(images[27], tileTable[27][21], 0, 208 - (61 + (selection[0][0] * 18)), atlas[27], (byte) 1, 0, 0, 0, 0, 176, 208);
            for (int i = 0; i < bossNames.length; i++) {
                graphics.drawString(bossNames[i], 55, 64 + (i * 18), Graphics.TOP | Graphics.LEFT);
            }
            // Frame 12 of the actor is drawn at no offset over the list.
            state.drawFrame(actor.frames[12], 0, 0);
            drawTiles(images[27], tileTable[27][16], 0, 208, atlas[27], (byte) 1, 0, 0, 0, 0, 176, 208);
            drawTiles(images[27], tileTable[27][47], 0, 208, atlas[27], (byte) 1, 0, 0, 0, 0, 176, 208);
            return;
        } else if (page == 1) {
            // Shows lines linesPerPage * curPage up to the next page start, clamped to the text
            // length: with 8 lines per page and 20 lines, page 1 shows 8..15 and page 2 shows
            // 16..19.
            int startLine = linesPerPage * curPage;
            int endLine = texts[selection[0][0]].length > linesPerPage * (curPage + 1) ? linesPerPage * (curPage + 1) : texts[selection[0][0]].length;
            for (int line = startLine; line < endLine; line++) {
                // Each line's y is relative to the page start, 15 pixels apart from y 27.
                graphics.drawString(texts[selection[0][0]][line], 25, 27 + ((line - (linesPerPage * curPage)) * 15), Graphics.TOP | Graphics.LEFT);
            }
            setTextStyle(16777215, this.fonts[0]);
            // The counter is 1-based, so curPage 0 of 3 pages reads 1/3.
            graphics.drawString((curPage + 1) + "/" + totalPages, 88, (208 - this.buttonY) + 2, Graphics.TOP | Graphics.HCENTER);
            // Frame 13 is shifted up by the same amount the counter sits at, keeping both in the
            // button area.
            state.drawFrame(actor.frames[13], 0, -((208 - this.buttonY) + 2));
            drawTiles(images[27], tileTable[27][48], 0, 208, atlas[27], (byte) 1, 0, 0, 0, 0, 176, 208);
            return;
        } else {
            return;
        }
    }
}
