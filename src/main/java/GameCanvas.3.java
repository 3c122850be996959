/*
 * Draws the shop's buy and sell screens on a Nokia full-screen canvas, inside the 176 by 208 area
 * that every drawTiles call is given. Each render method takes a stage value and a shared cursor
 * array. Stage 0 shows a three-row scrolling list with a description, stage 1 shows a quantity
 * picker, and stages 2 and 3 lay a confirm box or a result message over the panel drawn before
 * them. The quantity comes from state.counters[8], prices come from GameState's buyPrice and
 * sellPrice, and the amounts at the foot of each panel come from hero.priceInfo.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Game data read while drawing: price lookups, icon indices, weapon and equipment stats, the
     * quantity counter, and drawElement for actor elements.
     */
    public GameState state;
    /**
     * Static, so every instance shares the one target that is passed to drawOutlinedString and
     * drawWrappedText.
     */
    static Graphics graphics;
    /**
     * Bottom offset of the key hint line, which is drawn at y = 208 - buttonY + 2. For example, a
     * buttonY of 20 puts the hint at y 190.
     */
    int buttonY;
    /**
     * The shop screens only ever use fonts[0].
     */
    public Font[] fonts;
    private int stateIndex;
    private int stateCounter;

    // ===================== 商店 =====================

    /** 购买对话框 */
    public final void renderBuyDialog(Image[][] images, Actor actor, byte messageId,
            int[] ownedCounts, byte[] items, byte stage, byte[][] cursor,
            Hero hero, String[][] textPool, short[][][] framePool, short[][][][] indexPool) {
        // cursor[0] holds three values. [0] is the selected index into items, [1] is the
        // highlighted visible row, and [2] is the index of the first visible row, so screen row r
        // shows items[cursor[0][2] + r]. Tile 6 of set 27 is the panel background and is drawn
        // before everything else.
        drawTiles(images[27], indexPool[27][6], 0, 208, framePool[27], (byte) 1,
                    0, 0, 0, 0, 176, 208);
        // Stage 1 always gets the quantity panel. In stages 2 and 3 the panel stays under the
        // overlay only for item ids 8 to 17. Stage 0, and any other id in stages 2 and 3, get the
        // list instead. Example: stage 2 with item id 5 fails both tests and falls through to the
        // list.
        if (stage != 0 && (stage != 2 && stage != 3 || (items[cursor[0][0]] >= 8 && items[cursor[0][0]] <= 17))) {
            if (stage == 1 || (stage == 2 || stage == 3) && (items[cursor[0][0]] >= 8 && items[cursor[0][0]] <= 17)) {
                drawTiles(images[28], indexPool[28][this.state.iconIndex[items[cursor[0][0]]]], 21, 166, framePool[28], (byte) 1,
                        0, 0, 0, 0, 176, 208);
                // Shows the unit price for one piece. The line at 31 shows the total for
                // state.counters[8] pieces, which is the quantity being picked and is displayed at
                // 30.
                drawText("" + textPool[4][items[cursor[0][0]]] + "    " + this.state.buyPrice(items[cursor[0][0]], 1), 50, 46, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
                drawText("请选择购买数量:", 28, 65, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
                this.state.drawElement(actor.elements[7], 0, 0);
                drawText("" + this.state.counters[8], 87, 100, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                drawText("共总花费:" + this.state.buyPrice(items[cursor[0][0]], this.state.counters[8]), 28, 131, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
                // ownedCounts is indexed directly by item id.
                drawText("已经持有:" + ownedCounts[items[cursor[0][0]]], 28, 150, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
                drawText("" + hero.priceInfo[0], 66, 171, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
            }
        } else {
            this.state.drawElement(actor.elements[0], 0, 0);
            drawText("价格", 131, 30, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
            drawText("现有:" + ownedCounts[items[cursor[0][0]]], 98, 106, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
            // The highlight bar moves 20 per row, matching the text rows at y 46, 66 and 86. Row 0
            // gives a y argument of 165 and row 2 gives 125.
            drawTiles(images[27], indexPool[27][21], 0, 208 - (43 + 20 * cursor[0][1]), framePool[27], (byte) 1,
                        0, 0, 0, 0, 176, 208);

            // Draws at most three rows, starting at cursor[0][2]. The break only ends the loop
            // early when the whole list has fewer than three entries.
            for (int row = 0; row < 3; ++row) {
                if (row >= items.length) break;
                drawTiles(images[28], indexPool[28][this.state.iconIndex[items[cursor[0][2] + row]]], 22, 208 - (43 + row * 20), framePool[28], (byte) 1,
                            0, 0, 0, 0, 176, 208);
                // Unselected rows use this color rule. Ids 18 to 27 take getLevelColor(id - 18),
                // ids 0 to 2 with an owned count of exactly 1 take 4144959, and everything else
                // takes 16646090. For example, id 20 uses getLevelColor(2).
                if (row != cursor[0][1]) {
                    drawText(textPool[4][items[cursor[0][2] + row]], 79, 46 + 20 * row, Graphics.TOP | Graphics.HCENTER,
                            items[cursor[0][2] + row] >= 18 && items[cursor[0][2] + row] <= 27
                            ? getLevelColor(items[cursor[0][2] + row] - 18)
                            : ((items[cursor[0][2] + row] >= 0 && items[cursor[0][2] + row] <= 2 && ownedCounts[items[cursor[0][2] + row]] == 1) ? 4144959 : 16646090), this.fonts[0]);
                } else {
                    // The selected row uses the same color rule but is drawn outlined instead of
                    // plain.
                    drawOutlinedString(textPool[4][items[cursor[0][2] + row]], 79, 46 + 20 * row, Graphics.TOP | Graphics.HCENTER,
                            graphics, this.fonts[0],
                            items[cursor[0][2] + row] >= 18 && items[cursor[0][2] + row] <= 27
                            ? getLevelColor(items[cursor[0][2] + row] - 18)
                            : ((items[cursor[0][2] + row] >= 0 && items[cursor[0][2] + row] <= 2 && ownedCounts[items[cursor[0][2] + row]] == 1) ? 4144959 : 16646090), 0);
                }
                // The price column always shows the price of a single piece, whatever the chosen
                // quantity.
                drawText("" + this.state.buyPrice(items[cursor[0][2] + row], 1), 131, 46 + 20 * row, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
            }

            // The cursor element uses the same vertical offset as the highlight bar at 39, so the
            // two stay on the same row.
            this.state.drawElement(actor.elements[10], 22, -(43 + 20 * cursor[0][1]));

            // The scroll bar places the selected index within the full length of items.
            drawScrollBar(images, 153, 42, cursor[0][0], items.length, framePool, indexPool);
            // Ids below 18 show their stock text from textPool[5]. Ids 18 and up build their text
            // from the first weaponStats value and the textPool[3] entry, both taken at offset id
            // - 18.
            if (items[cursor[0][0]] < 18) {
                drawWrappedText(graphics, textPool[5][items[cursor[0][0]]], 16646090, 28, 128, 20, 125, this.fonts[0]);
            } else {
                drawWrappedText(graphics, "基础攻击" + this.state.weaponStats[items[cursor[0][0]] - 18][0] + "，" + textPool[3][items[cursor[0][0]] - 18], 16646090, 28, 128, 20, 125, this.fonts[0]);
            }
            drawText("" + hero.priceInfo[0], 66, 171, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
            // In stage 0, messageId 1 or 2 lays a question box over the list. Tiles 20 and 10 form
            // the backdrop and tiles 16 and 47 are added after the text. The two cases differ only
            // in their prompt.
            if (stage == 0 && messageId == 1) {
                drawTiles(images[27], indexPool[27][20], 0, 208, framePool[27], (byte) 1,
                            0, 0, 0, 0, 176, 208);
                drawTiles(images[27], indexPool[27][10], 0, 208, framePool[27], (byte) 1,
                            0, 0, 0, 0, 176, 208);
                drawWrappedText(graphics, "想把所有道具的数#n量上限升至999吗？", 16646090, 40, 90, 20, 101, this.fonts[0]);
                drawTiles(images[27], indexPool[27][16], 0, 208, framePool[27], (byte) 1,
                            0, 0, 0, 0, 176, 208);
                drawTiles(images[27], indexPool[27][47], 0, 208, framePool[27], (byte) 1,
                            0, 0, 0, 0, 176, 208);
            } else if (stage == 0 && messageId == 2) {
                drawTiles(images[27], indexPool[27][20], 0, 208, framePool[27], (byte) 1,
                            0, 0, 0, 0, 176, 208);
                drawTiles(images[27], indexPool[27][10], 0, 208, framePool[27], (byte) 1,
                            0, 0, 0, 0, 176, 208);
                drawWrappedText(graphics, "您等级即将达到上#n限，提升上限吗？", 16646090, 40, 90, 20, 101, this.fonts[0]);
                drawTiles(images[27], indexPool[27][16], 0, 208, framePool[27], (byte) 1,
                            0, 0, 0, 0, 176, 208);
                drawTiles(images[27], indexPool[27][47], 0, 208, framePool[27], (byte) 1,
                            0, 0, 0, 0, 176, 208);
            }
            // The key hint is placed relative to buttonY; see the field.
            drawText("0键=购买金币", 88, 208 - this.buttonY + 2, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
        }

        // The confirm box is drawn over whichever panel the branch above produced. The total comes
        // from hero.priceInfo[1] rather than from a fresh buyPrice call.
        if (stage == 2) {
            drawTiles(images[27], indexPool[27][20], 0, 208, framePool[27], (byte) 1,
                            0, 0, 0, 0, 176, 208);
            drawTiles(images[27], indexPool[27][11], 0, 208, framePool[27], (byte) 1,
                            0, 0, 0, 0, 176, 208);
            drawText("将要购买" + this.state.counters[8] + "个:", 88, 69, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
            drawTiles(images[28], indexPool[28][this.state.iconIndex[items[cursor[0][0]]]], 45, 124, framePool[28], (byte) 1,
                    0, 0, 0, 0, 176, 208);
            drawText(textPool[4][items[cursor[0][0]]], 72, 88, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
            drawText("总价格:" + hero.priceInfo[1], 88, 107, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
            drawText("确定购买吗?", 88, 126, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
            drawTiles(images[27], indexPool[27][45], 0, 208, framePool[27], (byte) 1,
                            0, 0, 0, 0, 176, 208);
            drawTiles(images[27], indexPool[27][47], 0, 208, framePool[27], (byte) 1,
                            0, 0, 0, 0, 176, 208);
        }

        if (stage == 3) {
            drawTiles(images[27], indexPool[27][20], 0, 208, framePool[27], (byte) 1,
                            0, 0, 0, 0, 176, 208);
            drawTiles(images[27], indexPool[27][10], 0, 208, framePool[27], (byte) 1,
                            0, 0, 0, 0, 176, 208);
            // messageId picks the label set, so it must be 0 to 4 here. Set 3 has two lines drawn
            // at y 90 and 110, and the others have one centered line at y 99.
            String[][] statusLabels = {{"购买成功"}, {"金钱不足"}, {"携带已达上限"}, {"购买成功", "已自动使用"}, {"功能已开启"}};
            if (messageId == 3) {
                drawText(statusLabels[messageId][0], 88, 90, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                drawText(statusLabels[messageId][1], 88, 110, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
            } else {
                drawText(statusLabels[messageId][0], 88, 99, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
            }
            drawTiles(images[27], indexPool[27][16], 0, 208, framePool[27], (byte) 1,
                            0, 0, 0, 0, 176, 208);
        }
    }


    /** 出售对话框；光标越过普通物品后为装备 */
    public final void renderSellDialog(Image[][] images, Actor actor, byte messageId,
            int[] ownedCounts, byte[] items, byte[] entries, byte[][] equipment,
            byte stage, byte[][] cursor, Hero hero, String[][] textPool, short[][][] framePool, short[][][][] indexPool) {
        // The background is tile 7, where the buy screen uses tile 6.
        drawTiles(images[27], indexPool[27][7], 0, 208, framePool[27], (byte) 1,
                0, 0, 0, 0, 176, 208);
        // Entries below items.length are ordinary item ids, and from items.length on, entries
        // holds equipment slot indices. isEquipment is 1 on those equipment entries.
        int isEquipment = cursor[0][0] >= items.length ? 1 : 0;

        // Example: with items.length 4 and cursor[0][0] 5, entries[5] is a slot, say 2. If
        // equipment[2][1] is 3, then itemId is 21 and priceIndex is the slot 2. For ordinary
        // entries, itemId and priceIndex are both the stored id.
        int itemId = cursor[0][0] >= items.length ? equipment[entries[cursor[0][0]]][1] + 18 : entries[cursor[0][0]];
        int priceIndex = cursor[0][0] >= items.length ? entries[cursor[0][0]] : itemId;

        // In stages 2 and 3 the quantity panel stays beneath the overlay only for ordinary entries
        // with ids 8 to 17. Equipment entries and other items show the list there. In stage 1 the
        // inner test at 144 draws the panel regardless.
        if (stage != 0 && (stage != 2 && stage != 3
                        || isEquipment == 0 && (isEquipment != 0 || entries[cursor[0][0]] >= 8 && entries[cursor[0][0]] <= 17))) {
            if (stage == 1 || (stage == 2 || stage == 3) && itemId >= 8 && itemId <= 17) {
                drawTiles(images[28], indexPool[28][this.state.iconIndex[itemId]], 21, 166, framePool[28], (byte) 1,
                        0, 0, 0, 0, 176, 208);
                // The first sellPrice argument is 0 here. The list rows at 181 pass 1 for
                // equipment, and the second argument is the price index.
                drawText("" + textPool[4][itemId] + "    " + this.state.sellPrice(0, (byte) priceIndex, 1), 50, 46, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
                drawText("请选择出售数量:", 28, 65, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
                this.state.drawElement(actor.elements[7], 0, 0);
                drawText("" + this.state.counters[8], 87, 100, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                drawText("共总价格:" + this.state.sellPrice(0, (byte) priceIndex, this.state.counters[8]), 28, 131, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
                drawText("当前持有:" + ownedCounts[entries[cursor[0][0]]], 28, 150, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
                drawText("" + hero.priceInfo[0], 66, 171, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
            }
        } else {
            this.state.drawElement(actor.elements[0], 0, 0);
            drawText("价格", 131, 30, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
            // Equipment counts are looked up by item id 18 + equipment[slot][1], while ordinary
            // counts use the entries value directly.
            if (isEquipment != 0) {
                drawText("现有:" + ownedCounts[18 + equipment[entries[cursor[0][0]]][1]], 98, 106, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
            } else {
                drawText("现有:" + ownedCounts[entries[cursor[0][0]]], 98, 106, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
            }
            drawTiles(images[27], indexPool[27][21], 0, 208 - (43 + 20 * cursor[0][1]), framePool[27], (byte) 1,
                        0, 0, 0, 0, 176, 208);

            for (int row = 0; row < 3; ++row) {
                // Unlike the buy list, this check is against the end of entries, so a last page
                // with only one or two entries draws just those.
                if (cursor[0][2] + row >= entries.length) break;
                // Same mapping as 139, applied to each visible row.
                int rowIsEquipment = cursor[0][2] + row >= items.length ? 1 : 0;
                int rowItemId = rowIsEquipment != 0 ? equipment[entries[cursor[0][2] + row]][1] + 18 : entries[cursor[0][2] + row];
                int rowPriceIndex = rowIsEquipment != 0 ? entries[cursor[0][2] + row] : rowItemId;
                drawTiles(images[28], indexPool[28][this.state.iconIndex[rowItemId]], 22, 208 - (43 + row * 20), framePool[28], (byte) 1,
                            0, 0, 0, 0, 176, 208);
                if (row != cursor[0][1]) {
                    // Equipment rows take getLevelColor(equipment[slot][1]), the same level offset
                    // the buy list gets as id - 18. Ordinary items here are always 16646090.
                    drawText(textPool[4][rowItemId], 79, 46 + 20 * row, Graphics.TOP | Graphics.HCENTER,
                            rowIsEquipment != 0 ? getLevelColor(equipment[rowPriceIndex][1]) : 16646090, this.fonts[0]);
                } else {
                    drawOutlinedString(textPool[4][rowItemId], 79, 46 + 20 * row, Graphics.TOP | Graphics.HCENTER,
                            graphics, this.fonts[0],
                            rowIsEquipment != 0 ? getLevelColor(equipment[rowPriceIndex][1]) : 16646090, 0);
                }
                // Shows the price for one piece, using price kind 1 for equipment rows and 0 for
                // the rest.
                drawText("" + this.state.sellPrice(rowIsEquipment != 0 ? 1 : 0, (byte) rowPriceIndex, 1), 131, 46 + 20 * row, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
            }

            this.state.drawElement(actor.elements[10], 22, -(43 + 20 * cursor[0][1]));

            // The scroll range is entries.length, which covers both ordinary items and equipment.
            drawScrollBar(images, 153, 42, cursor[0][0], entries.length, framePool, indexPool);
            // The attack value is looked up in equipAttack by slot, not by item id. The text comes
            // from textPool[3], indexed by the slot's level offset.
            if (isEquipment != 0) {
                drawWrappedText(graphics, "基础攻击" + this.state.equipAttack[priceIndex] + "，" + textPool[3][equipment[priceIndex][1]], 16646090, 28, 128, 20, 125, this.fonts[0]);
            } else {
                drawWrappedText(graphics, textPool[5][itemId], 16646090, 28, 128, 20, 125, this.fonts[0]);
            }
            drawText("" + hero.priceInfo[0], 66, 171, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
        }

        // The confirm box reuses the buy layout but draws tile 46 where buying uses tile 45.
        if (stage == 2) {
            drawTiles(images[27], indexPool[27][20], 0, 208, framePool[27], (byte) 1,
                            0, 0, 0, 0, 176, 208);
            drawTiles(images[27], indexPool[27][11], 0, 208, framePool[27], (byte) 1,
                            0, 0, 0, 0, 176, 208);
            drawText("您出售了" + this.state.counters[8] + "个:", 88, 69, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
            drawTiles(images[28], indexPool[28][this.state.iconIndex[itemId]], 45, 124, framePool[28], (byte) 1,
                    0, 0, 0, 0, 176, 208);
            drawText(textPool[4][itemId], 72, 88, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
            drawText("总价格:" + hero.priceInfo[1], 88, 107, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
            drawText("确定出售吗?", 88, 126, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
            drawTiles(images[27], indexPool[27][46], 0, 208, framePool[27], (byte) 1,
                            0, 0, 0, 0, 176, 208);
            drawTiles(images[27], indexPool[27][47], 0, 208, framePool[27], (byte) 1,
                            0, 0, 0, 0, 176, 208);
        }

        if (stage == 3) {
            drawTiles(images[27], indexPool[27][20], 0, 208, framePool[27], (byte) 1,
                            0, 0, 0, 0, 176, 208);
            drawTiles(images[27], indexPool[27][10], 0, 208, framePool[27], (byte) 1,
                            0, 0, 0, 0, 176, 208);
            // messageId must be 0 or 1 here. Set 1 has two lines drawn at y 90 and 110, while set
            // 0 is one centered line at y 99.
            String[][] statusLabels = {{"出售成功"}, {"装备中", "无法出售"}};
            if (messageId == 1) {
                drawText(statusLabels[messageId][0], 88, 90, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                drawText(statusLabels[messageId][1], 88, 110, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
            } else {
                drawText(statusLabels[messageId][0], 88, 99, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
            }
            drawTiles(images[27], indexPool[27][16], 0, 208, framePool[27], (byte) 1,
                            0, 0, 0, 0, 176, 208);
        }
    }
}
