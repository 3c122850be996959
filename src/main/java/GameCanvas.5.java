/*
 * Draws the menu screens of a 176x208 full-screen Nokia canvas: the music volume setting, the help
 * and story pages, and the credits, plus text helpers used by them. Each screen is drawn between
 * two tile layers: tileMaps[27][0] first as the background and tileMaps[27][48] last so it lies
 * over the text. All drawing goes through the static graphics and the fonts array, which must be
 * set before any draw method runs. showNotify and hideNotify pass visibility changes to state as
 * resume and pause. updateOffsets sets the scroll values that drawAlignedText subtracts when it
 * places text.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Game state that receives resume and pause calls, draws sprites, and supplies the menu data
     * that updateOffsets reads.
     */
    public GameState state;
    /**
     * Shared by every instance; the instance draw methods use it directly, while the static
     * helpers take a Graphics argument instead.
     */
    static Graphics graphics;
    /**
     * Per-character pixel width; updateOffsets multiplies it by a text length to get that text's
     * width.
     */
    int charWidth;

    /**
     * Cycles 0, 1, 2, 3, 0 with each drawTextPage call.
     */
    private int blinkFrame;

    public Font[] fonts;

    /**
     * Horizontal scroll: [0] is subtracted from x in drawAlignedText direction 0, and [1] holds a
     * text width in pixels.
     */
    private int[] scrollPos;

    /**
     * Vertical scroll: [0] is subtracted from y in drawAlignedText direction 1, and [1] holds a
     * content height in pixels.
     */
    private int[] verticalScroll;


    private int length;
    private int animFrame2;


    /**
     * When hideNotify sees the value 1, it raises it to 2 and skips that one pause; every other
     * value lets the pause through.
     */
    private static int enabled;
    /**
     * Used as the text line height and as the bottom margin for the page label.
     */
    int buttonY;
    /**
     * Reads volume channel 1 from SoundManager and shows it as a row of bars placed just right of
     * the label text.
     */
    public final void drawMusicVolumeSetting(Image[][] images, SoundManager sound, short[][][] tileData, short[][][][] tileMaps) {
        drawTiles(images[27], tileMaps[27][0], 0, 208, tileData[27], (byte) 1, 0, 0, 0, 0, 176, 208);

        graphics.setFont(fonts[0]);
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0xfdffca);
        int baseline = 0;
        int labelWidth = fonts[0].stringWidth("背景音乐 : ");
        graphics.drawString("设置选项", 88, 40, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("背景音乐 : ", 30 + 16, 110, Graphics.TOP | Graphics.LEFT);

        byte volume = SoundManager.getVolume((byte) 1);
        int barCount = 4;
        int outlineColor = 0xfdffca;
        int fillColor = 0xfdffca;
        int y = 110;
        // The label is drawn at x 46, so the bars start right where its measured width ends.
        int x = 30 + 16 + labelWidth;
        graphics.setColor(outlineColor);
        baseline = y + (fonts[0]).getHeight() - 3;
        // four bars of growing height, as many filled as the volume level
        for (int i = 0; i < barCount; i++) {
            // Precedence makes this (i + 1) << 2, so bars are 4, 8, 12 and 16 pixels tall, 5
            // pixels apart, all standing on the baseline.
            graphics.drawRect(x + i * 5, baseline - (i + 1 << 2), 4, i + 1 << 2);
        }
        graphics.setColor(fillColor);
        // Fills one bar per volume step: a volume of 2 fills the 4- and 8-pixel bars and leaves
        // the other two as outlines.
        for (int i = 0; i < volume; i++) {
            graphics.fillRect(x + i * 5, baseline - (i + 1 << 2), 4, i + 1 << 2);
        }

        graphics.setClip(0, 0, 176, 208);
        drawTiles(images[27], tileMaps[27][48], 0, 208, tileData[27], (byte) 1, 0, 0, 0, 0, 176, 208);
    }
    /**
     * Page 0 lists the key help, page 1 word-wraps the story, and any other page number draws only
     * the frame, the page label and the sprite.
     */
    public final void drawTextPage(Image[][] images, Actor actor, int page, int pageCount, short[][][] tileData, short[][][][] tileMaps) {
        drawTiles(images[27], tileMaps[27][0], 0, 208, tileData[27], (byte) 1, 0, 0, 0, 0, 176, 208);
        switch (page) {
            case 0:
                graphics.setFont(fonts[0]);
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(0xfdffca);
                String[] helpLines = {"4,6 --- 左右跑动",
                        "5 --- 武器攻击", "攻击中按后退可闪避", "2 --- 向上跳跃", "1,3 --- 左右斜跳",
                        "在空中可以二次跳跃", "9 --- 使用魔法", "8 --- 下蹲", "双击8键可以下跳", "0 --- 查看地图"};
                for (int line = 0; line < helpLines.length; line++) {
                    int indent = 30;
                    // Rows start at y 25 and are buttonY - 1 apart; with buttonY 16, row 9 sits at
                    // 25 + 9 * 15 = 160.
                    graphics.drawString(helpLines[line], indent, 25 + (line * (buttonY - 1)), Graphics.TOP | Graphics.LEFT);

                }

                break;
            case 1:
                graphics.setFont(fonts[0]);
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(0xfdffca);
                String storyText = "笼罩城堡的浓雾掩盖了多少不为人知的真相。异域小岛上究竟发生了什么骇人听闻的故事。蛇怪，死神，地狱使者。这些传说中的妖魔鬼怪为什么会出现。想要追寻这一切的真相，就和我们的主人公蒙塔诺一起拿起武器战斗吧。";
                // Wraps at 141 pixels starting from x 20 and y 25, one buttonY per line.
                drawWrappedText(graphics, storyText, 0xfdffca, 20, 25, buttonY, 141, fonts[0]);
                break;
        }

        graphics.setFont(fonts[0]);
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0xfdffca);
        // page is zero-based, so page 0 of 3 shows "1/3".
        String pageLabel = "" + (page + 1) + "/" + pageCount;
        graphics.drawString(pageLabel, 88, 208 - buttonY + 2, Graphics.TOP | Graphics.HCENTER);
        // Advances the counter once per drawn page and wraps from 3 back to 0.
        blinkFrame = ++blinkFrame > 3 ? 0 : blinkFrame;

        // The y offset is the negated page-label y, so the sprite moves with the label when
        // buttonY changes.
        state.drawSprite(actor.sprites[13], 0, -(208 - buttonY + 2));

        drawTiles(images[27], tileMaps[27][48], 0, 208, tileData[27], (byte) 1, 0, 0, 0, 0, 176, 208);
    }

    /**
     * Ten centred rows at x 88, spaced 16 pixels from y 24, so the last row sits at 24 + 9 * 16 =
     * 168.
     */
    public final void drawCredits(Image[][] images, short[][][] tileData, short[][][][] tileMaps) {
        drawTiles(images[27], tileMaps[27][0], 0, 208, tileData[27], (byte) 1, 0, 0, 0, 0, 176, 208);
        String[] credits = {"斩妖伏魔录3", "发行商：示例公司", "客服电话：", "000-00000000", "客服EMAIL:", "service@publisher.example",
                "公司网站:", "http://www.publisher.example", "内容提供商", "示例工作室"};
        graphics.setClip(0, 0, 176, 208);
        graphics.setFont(fonts[0]);
        graphics.setColor(0xfdffca);
        for (int j = 0; j < credits.length; j++) {
            graphics.drawString(credits[j], 88, 24+ 16 * j, Graphics.TOP | Graphics.HCENTER);
        }
        drawTiles(images[27], tileMaps[27][48], 0, 208, tileData[27], (byte) 1, 0, 0, 0, 0, 176, 208);
    }
    public final void showNotify() {
        state.resume();
    }

    /**
     * Called when the canvas is hidden; apart from the single skip driven by enabled, it pauses
     * the game.
     */
    public final void hideNotify() {
        if (enabled == 1) {
            enabled++;
            return;
        }
        state.pause();
    }

    /**
     * Rank 0 gives white, 1 to 3 green, 4 to 6 blue and 7 to 9 purple; any other rank, including
     * negatives, keeps the default 0xfdffca used for menu text.
     */
    public static int getLevelColor(int rank) {
        int color = 0xfdffca;
        switch (rank) {
            case 0:
                color = 0xffffff;

                break;
            case 1:
            case 2:
            case 3:
                color = 0x65d86d;

                break;
            case 4:
            case 5:
            case 6:
                color = 0x3db4eb;

                break;
            case 7:
            case 8:
            case 9:
                color = 0xb25ff9;

                break;
        }
        return color;
    }
    public static void drawOutlinedString(String text, int x, int y, int anchor, Graphics graphics, Font font, int color, int shadowColor) {
        int oldColor = graphics.getColor();
        graphics.setFont(font);
        graphics.setClip(0, 0, 176, 208);
        // Copies drawn one pixel below and one to the right in shadowColor form the shadow. The
        // main string goes last so it stays on top. Only the colour is restored; font and clip
        // stay changed.
        int[][] offsets = {{0, 1}, {1, 0}};
        graphics.setColor(shadowColor);
        for (int i = 0; i < offsets.length; i++) {
            graphics.drawString(text, x + offsets[i][0], y + offsets[i][1], anchor);
        }
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
        graphics.setColor(oldColor);
    }

    // "#n" in the text forces a line break, "#<digit>" switches to that entry of colours
    public static void drawWrappedText(Graphics gr, String text, int color, int x, int y, int lineHeight, int maxWidth, Font font) {
        // Each '#' must be followed by one more character, and any that is not 'n' must be a digit
        // from 0 to 2, because it indexes colours (0 is color, 1 is 0xff0000, 2 is 0x50e9ef).
        char[] punctuation = {'，', '。', '！', '？', '…', '—', ',', '.', '!', '?'};
        int line = 0;
        int lineX = 0;
        int colourMarkCount = 0;
        int breakCount = 0;
        int colorIndex = 0;
        int[] colours = {color, 255 << 16 | 0 << 8 | 0, 80 << 16 | 233 << 8 | 239};

        // First pass, on a copy: counts "#n" breaks and colour marks and strips each two-character
        // mark so the next indexOf finds the following one. The counts size the arrays below.
        String scan = text;
        StringBuffer run = new StringBuffer();
        gr.setColor(color);

        gr.setFont(font);
        gr.setClip(0, 0, 176, 208);
        int hashIndex;
        while (true) {
            hashIndex = scan.indexOf("#");
            if (hashIndex == -1) {
                break;
            }
            if (scan.charAt(hashIndex + 1) == 'n') {
                breakCount++;
            } else {
                colourMarkCount++;
            }
            scan = scan.substring(0, hashIndex) + scan.substring(hashIndex + 2, scan.length());
        }



        int[][] colourMarks = new int[2][colourMarkCount];
        int[] breaks = new int[breakCount];
        int markIndex = 0;
        int breakIndex = 0;

        // Second pass, on text itself: each mark is removed before the next search, so recorded
        // positions are indices in the stripped text. "ab#1cd" stores mark index 2 with colour 1
        // and leaves "abcd", so the colour changes at 'c'.
        while (true) {
            hashIndex = text.indexOf("#");
            if (hashIndex == -1) {
                break;
            }
            if (text.charAt(hashIndex + 1) == 'n') {
                breaks[breakIndex] = hashIndex;
                breakIndex++;
            } else {
                colourMarks[0][markIndex] = hashIndex;
                colourMarks[1][markIndex] = Integer.parseInt(text.substring(hashIndex + 1, hashIndex + 2));

                markIndex++;
            }
            text = text.substring(0, hashIndex) + text.substring(hashIndex + 2, text.length());
        }
        char[] chars = text.toCharArray();
        for (int charIndex = 0; charIndex < chars.length; charIndex++) {
            char chr = chars[charIndex];

            if (ArrayUtil.indexOf(charIndex, colourMarks[0]) >= 0) {
                if (run.length() > 0) {
                    // lineX is the width of the current line so far and runs are anchored at their
                    // right edge, so a flushed run ends at x + lineX and the next run continues
                    // right after it.
                    gr.drawString(run.toString(), x + lineX, y + line * lineHeight, Graphics.TOP | Graphics.RIGHT);
                    run.delete(0, run.length());
                }
                // Marks are used in the order they appear, so colorIndex walks colourMarks[1] one
                // mark at a time.
                gr.setColor(colours[colourMarks[1][colorIndex]]);
                colorIndex++;
            }
            if (ArrayUtil.indexOf(charIndex, breaks) >= 0) {
                // A break on a line that is still empty (lineX 0) is ignored, so two breaks in a
                // row or a break right after a wrap add no blank line.
                if (lineX != 0) {
                    if (run.length() > 0) {
                        gr.drawString(run.toString(), x + lineX, y + line * lineHeight, Graphics.TOP | Graphics.RIGHT);
                        run.delete(0, run.length());
                    }
                    lineX = 0;
                    line++;
                }
            }
            // maxWidth is the widest a line may be; lineHeight is the step between lines.
            if ((lineX + font.charWidth(chr)) >= maxWidth) {
                // punctuation stays at the end of the current line
                if (charIndex != chars.length - 1 && ArrayUtil.indexOf(chars[charIndex], punctuation) >= 0) {
                    // The punctuation mark may extend past maxWidth, because the right edge is moved
                    // by its width.
                    int endX = lineX;
                    run.append(chars[charIndex]);
                    endX += font.charWidth(chr);
                    gr.drawString(run.toString(), x + endX, y + line * lineHeight, Graphics.TOP | Graphics.RIGHT);
                    line++;
                    lineX = 0;
                    run.delete(0, run.length());
                } else {
                    // Flushes the line without the current character, which then starts the next
                    // line with lineX set to its own width.
                    gr.drawString(run.toString(), x + lineX, y + line * lineHeight, Graphics.TOP | Graphics.RIGHT);
                    line++;
                    run.delete(0, run.length());
                    run.append(chars[charIndex]);
                    lineX = font.charWidth(chr);
                }
            } else {
                run.append(chr);
                lineX += font.charWidth(chr);

            }
            // The last character always flushes what is left; an empty text has no characters, so
            // nothing is drawn.
            if (charIndex >= chars.length - 1) {
                gr.drawString(run.toString(), x + lineX, y + line * lineHeight, Graphics.TOP | Graphics.RIGHT);
            }
        }




    }
    /**
     * For screen 11 with menu type 0x18, or for screen 28, resets the horizontal scroll to 88 and
     * sets its width to the selected item's text length times charWidth. For screen 11 with menu
     * type 0x19, it may set the vertical scroll from the selected item's kind.
     */
    public final void updateOffsets() {
        if ((state.screens[0] == 11 && state.menuTypes[state.menuLevel] == 0x18) || state.screens[0] == 28) {
            scrollPos[0] = 88;
            scrollPos[1] = charWidth * state.texts[1][0][7][state.textIndices[state.menuItems[state.menuLevel][state.menuCursor[state.menuLevel]][0]]].length();
        }
        if (state.screens[0] == 11 && state.menuTypes[state.menuLevel] == 0x19) {
            // There is one {a, b} row per item kind, so itemKinds must be 0 to 10. Only rows with
            // a > b set the vertical scroll; kind 2 gives 44 * 18 = 792.
            int[][] lineCounts = {{4, 4}, {5, 4}, {0x2c, 3}, {22, 3}, {10, 3}, {3, 4}, {4, 4}, {4, 4}, {4, 4}, {4, 4}, {4, 4}};
            if (lineCounts[state.itemKinds[state.menuItems[state.menuLevel][state.menuCursor[state.menuLevel]][0]]][0] > lineCounts[state.itemKinds[state.menuItems[state.menuLevel][state.menuCursor[state.menuLevel]][0]]][1]) {
                verticalScroll[0] = 30;
                verticalScroll[1] = lineCounts[state.itemKinds[state.menuItems[state.menuLevel][state.menuCursor[state.menuLevel]][0]]][0] * 18;
            }
        }
    }

    private void drawAlignedText(int direction, int x, int y, int w, int h, int offset, String text, int color) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        int oldColor = graphics.getColor();
        // Clip and colour are saved and restored around the call. Direction 0 scrolls by
        // scrollPos[0] and 1 by verticalScroll[0]; any other direction draws nothing.
        graphics.setClip(x, y, w, h);
        graphics.setColor(color);
        if (direction == 0) {
            // The x position comes from w, not x: with w 100, offset 0 and scrollPos[0] 88, the
            // text starts at x 12. Raising scrollPos[0] moves it left inside the clip.
            graphics.drawString(text, w + offset - scrollPos[0], y, Graphics.TOP | Graphics.LEFT);
        } else if (direction == 1) {
            // With h 60, offset 0 and verticalScroll[0] 30, the text top lands at y 30; raising
            // verticalScroll[0] moves it up.
            graphics.drawString(text, x, h + offset - verticalScroll[0], Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(clipX, clipY, clipW, clipH);
        graphics.setColor(oldColor);
    }

}
