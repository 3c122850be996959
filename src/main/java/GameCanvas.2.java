/*
 * Draws three list-style menu pages on a Nokia full-screen canvas: an item list with
 * use-confirmation and result pop-ups, an achievement and statistics page, and a skill list, all
 * sharing one scroll bar. Each page draws a background frame from image set 27, then a three-row
 * window onto a longer id list with the selected row highlighted, then details for the selected
 * id. The pages share a cursor convention: cursor[0][0] is the selected index in the full list,
 * cursor[0][1] the highlighted visible row and cursor[0][2] the first visible index. Game data is
 * read from the shared state field, and every draw goes to the static graphics field. Two
 * counters, verticalScroll and scrollPos, are advanced by their pages on every call, so they also
 * act as per-frame animation clocks.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every drawTiles call here passes 176 and 208 as its last two arguments, the same 176 by 208 area
 * the text positions are laid out in.
 */
public final class GameCanvas extends FullCanvas
    implements Runnable
{

    /**
     * Draws the item page; mode 2 adds a use-confirmation pop-up and mode 3 a result pop-up, while
     * any other mode draws only the list and the details. itemIds holds the ids in list order and
     * counts is indexed by item id, not by list position.
     */
    public final void drawItemPanel(Image images[][], byte mode, Actor actor, byte itemIds[], byte cursor[][], int counts[], String texts[][], short clips[][][], short frames[][][][])
    {
        // The background goes down first so the layer, highlight, icons and text below draw over
        // it.
        drawTiles(images[27], frames[27][3], 0, 208, clips[27], (byte)1, 0, 0, 0, 0, 176, 208);
        state.drawLayer(actor.layers[0], 0, 0);
        // The highlight uses the same 208 - (43 + 20 * row) expression as the icons, so for row 1
        // both get 208 - 63 = 145 and the highlight lands on the selected icon row.
        drawTiles(images[27], frames[27][21], 0, 208 - (43 + 20 * cursor[0][1]), clips[27], (byte)1, 0, 0, 0, 0, 176, 208); //frame
        // Unlike the other two pages, this loop also stops at itemIds.length, so a list of one or
        // two items draws only that many rows; cursor[0][2] + i must still be a valid index.
        for(int i = 0; i < 3 && i < itemIds.length; i++)
        {
            // Icon tiles use 208 - (43 + 20 * i) while the text of the same row uses y 46 + 20 *
            // i, so rows step 20 pixels apart in both systems.
            drawTiles(images[28], frames[28][state.itemIconIds[itemIds[cursor[0][2] + i]]], 22, 208 - (43 + i * 20), clips[28], (byte)1, 0, 0, 0, 0, 176, 208);
            // Only the highlighted row gets the outlined string; the others use plain text in the
            // same colour.
            if(i == cursor[0][1])
                drawOutlinedString(texts[4][itemIds[cursor[0][2] + i]], 79, 46 + i * 20, Graphics.TOP | Graphics.HCENTER, graphics, fonts[0], 0xfdffca, 0);
            else
                drawText(texts[4][itemIds[cursor[0][2] + i]], 79, 46 + i * 20, Graphics.TOP | Graphics.HCENTER, 0xfdffca, fonts[0]);
            // The count is looked up by item id, so two list entries with the same id would show
            // the same count.
            drawText("X" + counts[itemIds[cursor[0][2] + i]], 117, 46 + i * 20, Graphics.TOP | Graphics.LEFT, 0xfdffca, fonts[0]);
        }

        // Layer 10 is shifted by the same row offset as the highlight so that it follows the
        // selection.
        state.drawLayer(actor.layers[10], 22, -(43 + 20 * cursor[0][1]));
        // The scroll bar and the description both use cursor[0][0], the index in the whole list,
        // not the visible row.
        drawScrollBar(images, 153, 42, cursor[0][0], itemIds.length, clips, frames);
        drawWrappedText(graphics, texts[5][itemIds[cursor[0][0]]], 0xfdffca, 28, 128, 20, 125, fonts[0]);
        // Item ids 12 to 17 inclusive get an extra overlay frame; the mode 3 result texts below
        // also handle only these six ids.
        if(itemIds[cursor[0][0]] >= 12 && itemIds[cursor[0][0]] <= 17)
            drawTiles(images[27], frames[27][15], 0, 208, clips[27], (byte)1, 0, 0, 0, 0, 176, 208);
        // The confirmation pop-up is layered as frames 20 and 10, then the selected item's icon,
        // name and prompt, then frames 15 and 47 drawn on top.
        if(mode == 2)
        {
            drawTiles(images[27], frames[27][20], 0, 208, clips[27], (byte)1, 0, 0, 0, 0, 176, 208);
            drawTiles(images[27], frames[27][10], 0, 208, clips[27], (byte)1, 0, 0, 0, 0, 176, 208);
            drawTiles(images[28], frames[28][state.itemIconIds[itemIds[cursor[0][0]]]], 46, 120, clips[28], (byte)1, 0, 0, 0, 0, 176, 208);
            drawText(texts[4][itemIds[cursor[0][0]]], 71, 90, Graphics.TOP | Graphics.LEFT, 0xfdffca, fonts[0]);
            drawText("\u786E\u5B9A\u4F7F\u7528?", 88, 110, Graphics.TOP | Graphics.HCENTER, 0xfdffca, fonts[0]);
            drawTiles(images[27], frames[27][15], 0, 208, clips[27], (byte)1, 0, 0, 0, 0, 176, 208);
            drawTiles(images[27], frames[27][47], 0, 208, clips[27], (byte)1, 0, 0, 0, 0, 176, 208);
        }
        // The result pop-up is keyed on state.itemUseResult: 0 and 1 pick different texts per item
        // id, any other value draws only the frames, and ids outside 12 to 17 get no text.
        if(mode == 3)
        {
            drawTiles(images[27], frames[27][20], 0, 208, clips[27], (byte)1, 0, 0, 0, 0, 176, 208);
            drawTiles(images[27], frames[27][10], 0, 208, clips[27], (byte)1, 0, 0, 0, 0, 176, 208);
            // Two-line messages sit at y 90 and 110, while single-line ones use y 99, roughly
            // midway between them.
            if(state.itemUseResult == 0)
                switch(itemIds[cursor[0][0]])
                {
                case 12:
                case 13:
                case 14:
                    drawText("\u751F\u547D\u56DE\u590D\u81F3", 88, 90, Graphics.TOP | Graphics.HCENTER, 0xfdffca, fonts[0]);
                    // Health is shown as health[0] over health[1], read after the item was
                    // applied, so it shows the value reached.
                    drawText(state.player.health[0] + "/" + state.player.health[1], 88, 110, Graphics.TOP | Graphics.HCENTER, 0xfdffca, fonts[0]);
                    break;

                case 15:
                    drawText("\u9B54\u529B\u56DE\u590D\u81F3", 88, 90, Graphics.TOP | Graphics.HCENTER, 0xfdffca, fonts[0]);
                    drawText(state.player.mana[0] + "/" + state.player.mana[1], 88, 110, Graphics.TOP | Graphics.HCENTER, 0xfdffca, fonts[0]);
                    break;

                // Item 16 shows a single line with no stat value, and item 17 shows nothing when
                // itemUseResult is 0.
                case 16:
                    drawText("30\u79D2\u5185\u9B54\u529B\u65E0\u9650", 88, 99, Graphics.TOP | Graphics.HCENTER, 0xfdffca, fonts[0]);
                    break;

                case 17:
                    break;
                }
            else
            if(state.itemUseResult == 1)
                switch(itemIds[cursor[0][0]])
                {
                case 12:
                case 13:
                case 14:
                    drawText("\u751F\u547D\u503C\u5DF2\u6EE1", 88, 99, Graphics.TOP | Graphics.HCENTER, 0xfdffca, fonts[0]);
                    break;

                case 15:
                    drawText("\u9B54\u529B\u503C\u5DF2\u6EE1", 88, 99, Graphics.TOP | Graphics.HCENTER, 0xfdffca, fonts[0]);
                    break;

                case 16:
                    break;

                // Item 17 is the only id with two lines of text when itemUseResult is 1, while
                // item 16 shows nothing in that case.
                case 17:
                    drawText("\u5F53\u524D\u573A\u666F", 88, 90, Graphics.TOP | Graphics.HCENTER, 0xfdffca, fonts[0]);
                    drawText("\u65E0\u6CD5\u4F7F\u7528", 88, 110, Graphics.TOP | Graphics.HCENTER, 0xfdffca, fonts[0]);
                    break;
                }
            // Frame 16 closes the result pop-up and is drawn last so it lies over the message
            // text.
            drawTiles(images[27], frames[27][16], 0, 208, clips[27], (byte)1, 0, 0, 0, 0, 176, 208);
        }
    }

    /**
     * Draws the achievement page; the detail area under the list is chosen by the selected entry
     * id, 0 to 9, and any other id leaves it empty.
     */
    public final void drawAchievementPage(Image images[][], Actor actor, byte entryIds[], byte cursor[][], String texts[][], short clips[][][], short frames[][][][])
    {
        drawTiles(images[27], frames[27][5], 0, 208, clips[27], (byte)1, 0, 0, 0, 0, 176, 208);
        state.drawLayer(actor.layers[0], 0, 0);
        drawTiles(images[27], frames[27][21], 0, 208 - (43 + 20 * cursor[0][1]), clips[27], (byte)1, 0, 0, 0, 0, 176, 208);
        // Always draws three rows, so entryIds must hold at least cursor[0][2] + 3 entries.
        for(int i = 0; i < 3; i++)
        {
            if(i == cursor[0][1])
                drawOutlinedString(texts[8][entryIds[cursor[0][2] + i]], 79, 46 + i * 20, Graphics.TOP | Graphics.HCENTER, graphics, fonts[0], 0xfdffca, 0);
            else
                drawText(texts[8][entryIds[cursor[0][2] + i]], 79, 46 + i * 20, Graphics.TOP | Graphics.HCENTER, 0xfdffca, fonts[0]);
        }
        drawScrollBar(images, 153, 42, cursor[0][0], entryIds.length, clips, frames);
        setTextStyle(0xfdffca, fonts[0]);
        // Detail lines start at y 118 and step 18 pixels; the later drawString calls rely on the
        // colour and font set by setTextStyle just above.
        switch(entryIds[cursor[0][0]])
        {
        case 0:
        {
            graphics.drawString("\u4F60\u7684\u603B\u6E38\u620F\u65F6\u95F4\u4E3A:", 23, 118, Graphics.TOP | Graphics.LEFT);
            // Hours are taken from playTime[0], and only elements 1 and 2 of the conversion of
            // playTime[1] are printed, as minutes and seconds.
            int time[] = toHourMinSec(state.playTime[1]);
            graphics.drawString(padTwoDigits(state.playTime[0]) + ":" + padTwoDigits(time[1]) + ":" + padTwoDigits(time[2]), 88, 136, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("\u65F6\u95F4\u8FBE\u52303\u5C0F\u65F6\u53EF\u83B7:", 23, 154, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("\u7A76\u7EA7\u7ECF\u9A8C\u9644\u9B54", 56, 172, Graphics.TOP | Graphics.LEFT);
            break;
        }

        case 1:
            // Every line of this case goes through drawAlignedText with mode 1 and the same box,
            // changing only the x and y values.
            drawAlignedText(1, 23, 118, 130, 72, 118, "\u6740\u654C\u603B\u91CF:" + state.killCount[0], 0xfdffca);
            drawAlignedText(1, 23, 118, 130, 72, 136, "\u6570\u91CF\u8FBE\u52301000\u53EF\u83B7\uFF1A", 0xfdffca);
            drawAlignedText(1, 56, 118, 130, 72, 154, "\u9AD8\u7EA7\u5438\u8840\u9644\u9B54", 0xfdffca);
            drawAlignedText(1, 23, 118, 130, 72, 172, "\u6570\u91CF\u8FBE\u52302000\u53EF\u83B7\uFF1A", 0xfdffca);
            drawAlignedText(1, 56, 118, 130, 72, 190, "\u7A76\u7EA7\u5438\u8840\u9644\u9B54", 0xfdffca);
            break;

        case 2:
            graphics.drawString("\u603B\u89E3\u9501\u5EA6:" + state.getUnlockPercent() + "%", 23, 118, Graphics.TOP | Graphics.LEFT);
            // Each of the 22 areas takes two 18-pixel lines, at 136 + 2j * 18 and 136 + (2j + 1) *
            // 18; for j = 21 that is y 892 and 910, far below the 208-pixel area, so these rows
            // reach the screen only through drawAlignedText's handling.
            for(int j = 0; j < 22; j++)
                if(state.unlockFlags[j][0] == 0)
                {
                    // A zero in unlockFlags[j][0] marks the area as locked: both lines are red and
                    // the second comes from texts[12]; otherwise the name is pale and a fixed
                    // string follows it.
                    drawAlignedText(1, 23, 136, 130, 54, 136 + (j << 1) * 18, texts[11][j], 0xff0000);
                    drawAlignedText(1, 23, 136, 130, 54, 136 + ((j << 1) + 1) * 18, texts[12][j], 0xff0000);
                } else
                {
                    drawAlignedText(1, 23, 136, 130, 54, 136 + (j << 1) * 18, texts[11][j], 0xfdffca);
                    drawAlignedText(1, 23, 136, 130, 54, 136 + ((j << 1) + 1) * 18, " \u5DF2\u89E3\u9501", 0xfdffca);
                }

            break;

        case 3:
            // The total is getExploreTotal() divided by 22 in integer division, so a total of 1100
            // shows 50 and a total of 21 shows 0.
            graphics.drawString("\u603B\u63A2\u7D22\u5EA6:" + (state.getExploreTotal() / 22) + "%", 23, 118, Graphics.TOP | Graphics.LEFT);
            for(int k = 0; k < 22; k++)
                drawAlignedText(1, 23, 136, 130, 54, 136 + k * 18, texts[11][k] + " " + state.explorePercent[k] + "%", 0xfdffca);

            break;

        case 4:
            graphics.drawString("\u603B\u6536\u96C6\u5EA6:" + state.getCollectPercent() + "%", 23, 118, Graphics.TOP | Graphics.LEFT);
            // Each of the 10 collection entries is pale when its flag is non-zero and red when it
            // is zero.
            for(int l = 0; l < 10; l++)
                drawAlignedText(1, 23, 136, 130, 54, 136 + l * 18, texts[10][l], state.collectedFlags[l] != 0 ? 0xfdffca : 0xff0000);

            break;

        case 5:
            graphics.drawString("\u603B\u6536\u96C6\u5EA6:" + state.getEnchantCollectPercent() + "%", 23, 118, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("\u8BE6\u7EC6\u6536\u96C6\u60C5\u51B5\u8BF7\u7FFB\u9875", 23, 136, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("\u81F3\u9644\u9B54\u5206\u9875\u67E5\u770B\u3002", 23, 154, Graphics.TOP | Graphics.LEFT);
            break;

        case 6:
        {
            graphics.drawString("\u8840\u6C60\u86C7\u5996\u51FB\u6740", 23, 118, Graphics.TOP | Graphics.LEFT);
            // Cases 6 to 9 read bossBestTimes[5] to [8] in that order and print only minutes and
            // seconds, so any hours part is not shown.
            int time[] = toHourMinSec(state.bossBestTimes[5]);
            graphics.drawString("\u6700\u5FEB\u65F6\u95F4: " + padTwoDigits(time[1]) + ":" + padTwoDigits(time[2]), 23, 136, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("\u51FB\u6740\u65F6\u95F4\u8FBE\u523030\u79D2\u53EF\u83B7:", 23, 154, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("\u7A76\u7EA7\u5E78\u8FD0\u9644\u9B54", 56, 172, Graphics.TOP | Graphics.LEFT);
            break;
        }

        case 7:
        {
            graphics.drawString("\u9B54\u754C\u6B7B\u795E\u51FB\u6740", 23, 118, Graphics.TOP | Graphics.LEFT);
            int time[] = toHourMinSec(state.bossBestTimes[6]);
            graphics.drawString("\u6700\u5FEB\u65F6\u95F4: " + padTwoDigits(time[1]) + ":" + padTwoDigits(time[2]), 23, 136, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("\u51FB\u6740\u65F6\u95F4\u8FBE\u523030\u79D2\u53EF\u83B7:", 23, 154, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("\u7A76\u7EA7\u9632\u5FA1\u9644\u9B54", 56, 172, Graphics.TOP | Graphics.LEFT);
            break;
        }

        case 8:
        {
            graphics.drawString("\u9B54\u9B3C\u4F2F\u7235\u51FB\u6740", 23, 118, Graphics.TOP | Graphics.LEFT);
            int time[] = toHourMinSec(state.bossBestTimes[7]);
            graphics.drawString("\u6700\u5FEB\u65F6\u95F4: " + padTwoDigits(time[1]) + ":" + padTwoDigits(time[2]), 23, 136, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("\u51FB\u6740\u65F6\u95F4\u8FBE\u523030\u79D2\u53EF\u83B7:", 23, 154, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("\u7A76\u7EA7\u9B54\u51FB\u9644\u9B54", 56, 172, Graphics.TOP | Graphics.LEFT);
            break;
        }

        case 9:
        {
            graphics.drawString("\u5730\u72F1\u4F7F\u8005\u51FB\u6740", 23, 118, Graphics.TOP | Graphics.LEFT);
            int time[] = toHourMinSec(state.bossBestTimes[8]);
            graphics.drawString("\u6700\u5FEB\u65F6\u95F4: " + padTwoDigits(time[1]) + ":" + padTwoDigits(time[2]), 23, 136, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("\u51FB\u6740\u65F6\u95F4\u8FBE\u523030\u79D2\u53EF\u83B7:", 23, 154, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("\u7A76\u7EA7\u653B\u51FB\u9644\u9B54", 56, 172, Graphics.TOP | Graphics.LEFT);
            break;
        }
        }
        // This counter advances 2 per frame and wraps to 0 at verticalScroll[1] + 54; with
        // verticalScroll[1] = 100 it wraps at 154, after 77 frames.
        verticalScroll[0] += 2;
        if(verticalScroll[0] >= verticalScroll[1] + 54)
            verticalScroll[0] = 0;
    }

    /**
     * Draws the skill page; a skill counts as obtained only when skillStates[id][0] is exactly 1,
     * and any other value is treated as locked.
     */
    public final void drawSkillPage(Image images[][], Actor actor, byte skillIds[], short skillStates[][], byte cursor[][], Hero hero, String texts[][], short clips[][][], short frames[][][][])
    {
        drawTiles(images[27], frames[27][4], 0, 208, clips[27], (byte)1, 0, 0, 0, 0, 176, 208);
        state.drawLayer(actor.layers[0], 0, 0);
        drawTiles(images[27], frames[27][21], 0, 208 - (43 + 20 * cursor[0][1]), clips[27], (byte)1, 0, 0, 0, 0, 176, 208);
        for(int i = 0; i < 3; i++)
        {
            drawTiles(images[28], frames[28][state.skillIconIds[skillIds[cursor[0][2] + i]]], 22, 208 - (43 + i * 20), clips[28], (byte)1, 0, 0, 0, 0, 176, 208);
            // Locked skills are red whether or not the row is highlighted; highlighting changes
            // only the outline.
            if(i == cursor[0][1])
                drawOutlinedString(texts[6][skillIds[cursor[0][2] + i]], 79, 46 + i * 20, Graphics.TOP | Graphics.HCENTER, graphics, fonts[0], skillStates[skillIds[cursor[0][2] + i]][0] != 1 ? 0xff0000 : 0xfdffca, 0);
            else
            if(skillStates[skillIds[cursor[0][2] + i]][0] != 1)
                drawText(texts[6][skillIds[cursor[0][2] + i]], 79, 46 + i * 20, Graphics.TOP | Graphics.HCENTER, 0xff0000, fonts[0]);
            else
                drawText(texts[6][skillIds[cursor[0][2] + i]], 79, 46 + i * 20, Graphics.TOP | Graphics.HCENTER, 0xfdffca, fonts[0]);
            // The status word at x 120 follows the same test, one string for state 1 and the other
            // for every other value.
            drawText(skillStates[skillIds[cursor[0][2] + i]][0] != 1 ? "\u9501\u5B9A" : "\u5DF2\u83B7", 120, 46 + i * 20, Graphics.TOP | Graphics.LEFT, 0xfdffca, fonts[0]);
        }

        state.drawLayer(actor.layers[10], 22, -(43 + 20 * cursor[0][1]));
        drawScrollBar(images, 153, 42, cursor[0][0], skillIds.length, clips, frames);
        // Name and description come from texts[0] and texts[7] for the selected id, not the
        // highlighted row.
        drawText(texts[0][skillIds[cursor[0][0]]], 88, 118, Graphics.TOP | Graphics.HCENTER, 0xfdffca, fonts[0]);
        String progress = "";
        setTextStyle(0xfdffca, fonts[0]);
        drawAlignedText(0, 23, 136, 130, 18, 23, texts[7][skillIds[cursor[0][0]]], 0xfdffca);
        // scrollPos[0] gains 2 per call and wraps at scrollPos[1] + 130; with scrollPos[1] = 200
        // it wraps at 330, after 165 calls.
        scrollPos[0] += 2;
        if(scrollPos[0] >= scrollPos[1] + 176 - 46)
            scrollPos[0] = 0;
        // Resets colour and font so the drawString calls below do not depend on what
        // drawAlignedText left set.
        setTextStyle(0xfdffca, fonts[0]);
        // Obtained skills print the condition and a fixed line; locked skills print the condition
        // in another colour and then a progress line.
        if(skillStates[skillIds[cursor[0][0]]][0] == 1)
        {
            graphics.drawString("\u6761\u4EF6:" + texts[9][skillIds[cursor[0][0]]], 23, 154, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("\u5DF2\u7ECF\u8FBE\u6210\u4F7F\u7528\u6761\u4EF6\u3002", 23, 172, Graphics.TOP | Graphics.LEFT);
        } else
        {
            // 65535 is 0x00FFFF, so the condition line of a locked skill is drawn in that colour
            // instead of 0xfdffca.
            graphics.setColor(65535);
            graphics.drawString("\u6761\u4EF6:" + texts[9][skillIds[cursor[0][0]]], 23, 154, Graphics.TOP | Graphics.LEFT);
            // Time-based skills map to boss slots as 2 to 8, 5 to 7, 8 to 6 and 17 to 5, and skill
            // 14 shows total play time with hours from playTime[0].
            switch(skillIds[cursor[0][0]])
            {
            case 1:
                progress = "\u5F53\u524D\u653B\u51FB\u529B:" + hero.attack[1];
                break;

            case 3:
                progress = "\u5F53\u524D\u9B54\u529B\u4E0A\u9650:" + hero.mana[1];
                break;

            case 2:
            {
                int time[] = toHourMinSec(state.bossBestTimes[8]);
                progress = "\u5F53\u524D\u65F6\u95F4: " + padTwoDigits(time[1]) + ":" + padTwoDigits(time[2]);
                break;
            }

            case 4:
            case 7:
            case 9:
            case 15:
                progress = "\u5C1A\u672A\u51FB\u8D25";
                break;

            case 5:
            {
                int time[] = toHourMinSec(state.bossBestTimes[7]);
                progress = "\u5F53\u524D\u65F6\u95F4: " + padTwoDigits(time[1]) + ":" + padTwoDigits(time[2]);
                break;
            }

            // Ids 6 and 12 and any id without its own case leave progress as it was set before the
            // switch.
            case 6:
            case 12:
            default:
                break;

            case 8:
            {
                int time[] = toHourMinSec(state.bossBestTimes[6]);
                progress = "\u5F53\u524D\u65F6\u95F4: " + padTwoDigits(time[1]) + ":" + padTwoDigits(time[2]);
                break;
            }

            case 10:
            case 11:
                progress = "\u5F53\u524D\u6740\u654C\u6570\u91CF:" + state.killCount[0];
                break;

            case 13:
                progress = "\u5F53\u524D\u89D2\u8272\u7B49\u7EA7:" + hero.level[0];
                break;

            case 14:
            {
                int time[] = toHourMinSec(state.playTime[1]);
                progress = "\u5F53\u524D\u65F6\u95F4: " + padTwoDigits(state.playTime[0]) + ":" + padTwoDigits(time[1]) + ":" + padTwoDigits(time[2]);
                break;
            }

            case 16:
                progress = "\u5F53\u524D\u91D1\u5E01\u91CF:" + hero.gold[0];
                break;

            case 17:
            {
                int time[] = toHourMinSec(state.bossBestTimes[5]);
                progress = "\u5F53\u524D\u65F6\u95F4: " + padTwoDigits(time[1]) + ":" + padTwoDigits(time[2]);
                break;
            }
            }
            // The progress line takes y 172, the spot the fixed line uses for obtained skills.
            graphics.drawString(progress, 23, 172, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the scroll track at a fixed spot, then the thumb placed by index within count; count
     * must be non-zero because the division runs before the end checks.
     */
    private void drawScrollBar(Image images[][], int x, int y, int index, int count, short clips[][][], short frames[][][][])
    {
        drawTiles(images[27], frames[27][14], 153, 166, clips[27], (byte)1, 0, 0, 0, 0, 176, 208);
        // thumb position between 42 and 98, pinned to the ends for the first and last entry
        int barY = 42 + (index * 56) / count;
        if(index == 0)
            barY = 42;
        else
        if(index == count - 1)
            barY = 98;
        // The thumb is passed as 208 - barY, the same flipped form the list rows use for tiles.
        drawTiles(images[27], frames[27][13], 153, 208 - barY, clips[27], (byte)1, 0, 0, 0, 0, 176, 208);
    }
    /**
     * Shared game data read by every page: icon tables, player stats, timers, counters and flags.
     */
    public GameState state;
    public GameMIDlet midlet;
    public boolean paused;
    /**
     * Static target of every draw call in these methods, set outside them.
     */
    static Graphics graphics;
    public Font fonts[];
    /**
     * Element 0 is the running offset and element 1 the length added to the wrap limit, as used in
     * drawSkillPage.
     */
    private int scrollPos[];
    /**
     * Same layout as scrollPos: element 0 advances in drawAchievementPage and wraps at element 1
     * plus 54.
     */
    private int verticalScroll[];
    private int animFrame2;
    private int barMax;
}
