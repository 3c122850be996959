/*
 * Full-screen canvas that owns the game thread and the drawing helpers the game state uses to draw
 * each frame. The constructor builds a GameState and starts a thread on run(). While `enabled` is
 * below 1, run drives a timed intro: each repaint passes one entry of `strings` through
 * decodeString and shows backBuffer. When the intro ends, run increments `enabled`, calls
 * startGame and returns. The update loop runs only when run is entered with `enabled` at 1 or
 * more; it calls state.update and repaints until requestStop. In that mode paint stores its
 * Graphics in the static `graphics` and calls state.render, which draws on a fixed 176x208 area
 * through the helpers below.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

    public GameState state;

    private long baseTime;
    private static int frameTimeRemaining;

    private Image backBuffer;
    private byte headerTag = 2;

    private static String[] strings;   // decode targets
    private static int enabled;   // gate: >=1 enables the game loop
    /**
     * Number of `strings` entries already passed through decodeString; paint advances it by one
     * per intro frame and stops at 20.
     */
    private int decodeIndex = 0;
    private int keyIndex;
    private long bitCount;
    private int rc4J;
    private int frameDelay;
    /**
     * Static intro clock: each shown intro frame adds frameDelay, and the intro ends once it
     * reaches baseTime.
     */
    private static long baseTime2;

    /**
     * Shared by all static helpers; it holds whatever Graphics the most recent game-mode paint
     * received.
     */
    static Graphics graphics;
    private int portalHintBlink;
    private int blinkPhase;
    /**
     * Font height, used to place bottom-line messages at 208 - buttonY.
     */
    int buttonY;
    private int barMax;
    private String errorMessage;
    private int barWidth;
    public int frame;
    private int ringRadius;
    private int animFrame2;
    private int lineGap;
    int charWidth;
    private int blinkFrame;

    private int[] menuOrder;
    private int[] shortMenuOrder;

    private int[] verticalScroll;
    /**
     * Index 0 is the hint scroll offset, which grows by 2 each HUD frame; index 1 is the limit at
     * which it wraps back to 0.
     */
    private int[] scrollPos;

    /**
     * Toggles between 0 and 1 while HP is low, so the white HP overlay shows on every other frame.
     */
    private int blinkTick;

    public GameMIDlet midlet;
    private boolean exitRequested;
    public boolean paused;

    public Font[] fonts;

    public GameCanvas(GameMIDlet midlet) {
        ringRadius = 2;
        blinkFrame = 0;
        portalHintBlink = 0;
        fonts = Utils.fonts;
        exitRequested = false;
        blinkTick = 0;
        menuOrder = new int[]{
            1, 2, 3, 4, 5, 7, 8, 6
        };
        shortMenuOrder = new int[]{
            1, 3, 4, 5, 7, 8, 6
        };
        errorMessage = "";
        scrollPos = new int[]{
            0, 0
        };
        verticalScroll = new int[]{
            0, 0
        };
        lineGap = 4;
        animFrame2 = 0;
        blinkPhase = 0;
        frame = 0;
        barMax = 90;
        barWidth = 105;
        this.midlet = midlet;
        // The state is created before the thread starts because run uses it in the update loop.
        state = new GameState(this);
        (new Thread(this)).start();
        charWidth = Utils.charWidth(fonts[0]);
        buttonY = fonts[0].getHeight();
    }

    /**
     * Setting paused ends run's inner loop and exitRequested ends the outer one, after which the
     * MIDlet is destroyed; setting paused alone would leave the outer loop spinning.
     */
    public final void requestStop() {
        exitRequested = true;
        paused = true;
    }

    public final void run() {
        // before the game is enabled, a timed intro loop runs until baseTime is reached
        if (enabled < 1) {
            // The clock only advances while the canvas is shown, and it adds frameDelay per frame
            // rather than real time. The intro therefore lasts a fixed number of shown frames:
            // with baseTime2 at 0, baseTime 3000 and frameDelay 100, that is 30 frames.
            while (baseTime2 < baseTime) {
                if (isShown()) {
                    long start = System.currentTimeMillis();
                    onInit();
                    repaint();
                    serviceRepaints();
                    int elapsed = (int) (System.currentTimeMillis() - start);
                    // Pads the frame to frameDelay. If it took 30 ms of a 100 ms delay, the thread
                    // sleeps 70; a slower frame is not padded.
                    if (elapsed < frameDelay) {
                        try {
                            Thread.sleep(frameDelay - elapsed);
                        } catch (Exception e) {
                        }
                        baseTime2 += frameDelay;
                    } else {
                        baseTime2 += frameDelay;
                    }
                }
            }
            // Raises `enabled` before startGame, so paint switches to game rendering. Exceptions
            // from startGame are swallowed, and the return ends this thread.
            incrementEnabled();
            try {
                startGame();
            } catch (Exception e) {
            }
            return;
        }
        // While paused is true and no stop has been requested, this outer loop spins without
        // sleeping.
        while (!exitRequested) {
            while (!paused) {
                long t0 = System.currentTimeMillis();
                state.update();
                repaint();
                serviceRepaints();
                long t1 = System.currentTimeMillis();
                // Caps the rate at one update per state.frameInterval. For example, an interval of
                // 80 with a 50 ms frame sleeps 30; a frame longer than the interval is not padded.
                if (t1 - t0 < state.frameInterval) {
                    try {
                        Thread.sleep(state.frameInterval - (t1 - t0));
                    } catch (Exception e) {
                    }
                }
            }
        }
        // Reached only after requestStop has set exitRequested.
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    public final void paint(Graphics g2) {
        if (enabled < 1) {
            // decode one string per frame
            if (decodeIndex < 20) {
                strings[decodeIndex] = decodeString(strings[decodeIndex]);
                decodeIndex++;
            }
            g2.setColor(0);
            g2.fillRect(0, 0, getWidth(), getHeight());
            g2.setColor(0xffffff);
            // Without a backBuffer the intro frame is just the black fill.
            if (backBuffer != null) {
                g2.drawImage(backBuffer, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                return;
            }
            return;
        }
        // The draw helpers are static and draw through graphics. They only work during or after
        // a paint that has set it.
        graphics = g2;
        if (g2 != null) {
            // The clip is reset and the fixed 176x208 area cleared every frame, because helpers
            // leave narrower clips behind.
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            state.render();
        }
    }

    /**
     * drawRect covers w+1 by h+1 pixels, so the clip is widened by one on each axis. The clip
     * stays set after the call.
     */
    public static void drawFrame(int x, int y, int w, int h, int color) {
        graphics.setClip(x, y, w + 1, h + 1);
        graphics.setColor(color);
        graphics.drawRect(x, y, w, h);
    }

    /**
     * Leaves the clip set to this box, so later drawing needs its own setClip.
     */
    public static void fillBox(int x, int y, int w, int h, int color) {
        graphics.setClip(x, y, w + 1, h + 1);
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
    }

    /**
     * Actors of type 1 to 25 are treated as Player and skipped when not visible. Element [1] of
     * the current frame entry chooses the tile group to draw. The clip starting at y 15 with
     * height 193 keeps actors out of the 15-pixel HUD strip that drawHud clears.
     */
    public final void drawActor(Actor actor, Image[][] images, short[][][] sizeTable, short[][][][] tileTable, short[][][][] frameTable, int offX, int offY) {
        if (actor.type >= 1 && actor.type < 26 && !((Player) actor).visible) {
            return;
        }
        int type = actor.type;
        int frameNo = actor.frameIndex;
        byte dir = actor.direction[0];
        if (frameTable[type][dir].length >= 0) {
            short tileId = frameTable[type][dir][frameNo][1];
            drawTiles(images[type], tileTable[type][tileId], actor.x, actor.y, sizeTable[type],
                    actor.facing, offX, offY, 0, 15, 176, 193);
        }
    }

    /**
     * Each tile row is [size/image index, x offset, y offset, transform]; sizes[..][3] is width
     * and [4] is height. Anchor 20 is TOP|LEFT. Tiles outside the clip rectangle are skipped by
     * Utils.intersects.
     */
    public final void drawTiles(Image[] images, short[][] tiles, int x, int y, short[][] sizes, byte mode, int offX, int offY, int unusedA, int clipY, int unusedB, int clipH) {
        graphics.setClip(0, clipY, 176, clipH);
        for (int i = 0; i < tiles.length; i++) {
            int flip;
            // Mode 2 draws the group mirrored: transforms go through Utils.mirrorTransform and x
            // offsets are measured leftward from x.
            if (mode == 2) {
                flip = Utils.mirrorTransform[tiles[i][3]];
            } else {
                flip = tiles[i][3];
            }
            // odd transforms rotate the tile, so width and height swap
            short w, h;
            if (flip != 0 && flip != 2 && flip != 4 && flip != 6) {
                w = sizes[tiles[i][0]][4];
                h = sizes[tiles[i][0]][3];
            } else {
                w = sizes[tiles[i][0]][3];
                h = sizes[tiles[i][0]][4];
            }
            int screenX;
            if (mode == 2) {
                // Mirrored placement puts the tile's right edge at x - offset. For example, x 100,
                // offset 10 and w 20 give 70, where the unmirrored case gives 110.
                screenX = x - (tiles[i][1] + w) - offX;
            } else {
                screenX = x + tiles[i][1] - offX;
            }
            // y counts upward from the bottom of the clip. HUD callers pass y 208 with clipY 0 and
            // clipH 208, which gives 208 - (208 - tileY) = tileY, so tile offsets become screen
            // rows directly.
            int screenY = clipH - (y - tiles[i][2] - offY) + clipY;
            if (Utils.intersects(screenX, screenY, w, h, 0, clipY, 176, clipH)) {
                Utils.drawTransformed(graphics, images[tiles[i][0]], screenX, screenY, 20, flip);
            }
        }
    }

    /**
     * Draws through `target` when it is given, otherwise through the shared `graphics`.
     */
    public static void drawSprites(short[] sprites, Image[] images, int offX, int offY, short[][] tileSizes, Graphics target, int unused, int clipY, int clipW, int clipH) {
        if (sprites.length == 0) {
            return;
        }
        // Maps stored transform codes to the codes passed to drawTransformed, exchanging 5 and 7
        // and leaving the others unchanged.
        int[] flipOrder = {
            0, 1, 2, 3, 4, 7, 6, 5
        };
        Graphics drawTarget;
        if (target != null) {
            drawTarget = (target);
        } else {
            drawTarget = (graphics);
        }
        drawTarget.setClip(0, clipY, clipW, clipH);
        // each sprite is three shorts: tile x, tile y, and (tile index << 3 | transform)
        for (int index = 0; index < sprites.length; index += 3) {
            // A negative third short marks an empty entry.
            if (sprites[index + 2] >= 0) {
                int tileIdx = sprites[index + 2] >> 3;
                short w, h;
                int flip;
                if ((flip = sprites[index + 2] & 7) != 0 && flip != 2 && flip != 4 && flip != 6) {
                    w = tileSizes[tileIdx][4];
                    h = tileSizes[tileIdx][3];
                } else {
                    w = tileSizes[tileIdx][3];
                    h = tileSizes[tileIdx][4];
                }
                // Positions are stored in 16-pixel units, and y is taken as the tile's bottom
                // edge. With tile y 2, offY 0, h 16, clipH 193 and clipY 15, screenY is 193 - 48 +
                // 15 = 160.
                int screenX = (sprites[index] << 4) - offX;
                int screenY = clipH - ((sprites[index + 1] << 4) - offY + h) + clipY;
                if (Utils.intersects(screenX, screenY, w, h, 0, clipY, clipW, clipH)) {
                    Utils.drawTransformed(drawTarget, images[tileIdx], screenX, screenY, 20, flipOrder[flip]);
                }
            }
        }
    }

    /**
     * Centres frame 0 of image group 34 horizontally and fills value/max of an 84-pixel bar under
     * it; value 45 of 90 gives 42 pixels. max must be nonzero.
     */
    public static void drawProgressBar(Image[][] images, int value, int max) {
        int left = (176 - ((images[34][0]).getWidth())) / 2;
        graphics.setColor(14172160);
        graphics.fillRect(left + 33, 188, value * 84 / max, 2);
        graphics.drawImage(images[34][0], left, 178, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawHud(Image[][] images, Hero hero, short heroIndex, byte[][][] heroData, short[][][] sizeTable, short[][][][] tileTable) {
        graphics.setClip(0, 0, 176, 208);
        graphics.setFont(fonts[0]);
        fillBox(0, 0, 176, 15, 0);
        // Layout: the HP, MP and EXP bars sit at rows 2, 6 and 10 inside the cleared 15-pixel top
        // strip.
        drawBar(47, 2, 123, hero.hp[0], hero.hp[1], 10747904, 15349274);
        drawBar(43, 6, 123, hero.mp[0], hero.mp[1], 30121, 46591);
        drawBar(39, 10, 109, hero.exp[0], hero.exp[1], 94489, 5148928);
        // Low HP means below two fifths of max: with max 100 the limit is 200/5 = 40, so 39
        // blinks.
        if (hero.hp[0] < (hero.hp[1] << 1) / 5) {
            blinkTick = ++blinkTick > 1 ? 0 : blinkTick;
            if (blinkTick % 2 == 0) {
                fillBox(47, 2, 123 * hero.hp[0] / hero.hp[1], 3, 0xffffff);
            }
        }
        // When vars[6] is positive and even, the MP bar flashes white.
        if (state.vars[6] > 0 && state.vars[6] % 2 == 0) {
            fillBox(43, 6, 123 * hero.mp[0] / hero.mp[1], 2, 0xffffff);
        }
        drawTiles(images[26], tileTable[26][0], 0, 208, sizeTable[26], (byte) 1, 0, 0, 0, 0, 176, 208);
        drawDigits(images, 26, 23, hero.gold[0], 122, 18, 5, 1, sizeTable, tileTable);
        // The gold icon's x moves left by 5 per extra digit, keeping it beside the right-aligned
        // gold digits that end at 122.
        drawTiles(images[26], tileTable[26][4], 118 - (Utils.digitCount(hero.gold[0]) - 1) * 5, 193, sizeTable[26], (byte) 1, 0, 0, 0, 0, 176, 208);
        drawDigits(images, 26, 23, hero.level[0], 46, 16, 5, 2, sizeTable, tileTable);
        int equipSlot = state.getEquipSlot();
        int iconIndex = 0;
        // Slots -1 and 12 share icon 18; a slot matching no case draws icon 0.
        switch (equipSlot) {
            case -1:
            case 12:
                iconIndex = 18;
                break;
            case 13:
                iconIndex = 19;
                break;
            case 14:
                iconIndex = 20;
                break;
        }
        drawTiles(images[26], tileTable[26][iconIndex], 0, 208, sizeTable[26], (byte) 1, 0, 0, 0, 0, 176, 208);
        // The count shown is item 12's when no slot is chosen (-1).
        drawDigits(images, 26, 23, equipSlot < 0 ? state.itemCounts[12] : state.itemCounts[equipSlot], 155, 18, 8, 0, sizeTable, tileTable);
        int ringSlot;
        // iconIndex is not reset here, so a ring slot matching no case keeps the icon chosen
        // above.
        switch (ringSlot = state.getRingSlot()) {
            case -1:
            case 15:
                iconIndex = 21;
                break;
            case 16:
                iconIndex = 22;
                break;
        }
        drawTiles(images[26], tileTable[26][iconIndex], 0, 208, sizeTable[26], (byte) 1, 0, 0, 0, 0, 176, 208);
        drawDigits(images, 26, 23, ringSlot < 0 ? state.itemCounts[15] : state.itemCounts[ringSlot], 155, 32, 8, 0, sizeTable, tileTable);
        // In scenes 6, 14 and 19, the minutes and seconds parts of vars[51] are shown; the hours
        // part is not drawn.
        if (state.sceneId == 6 || state.sceneId == 14 || state.sceneId == 19) {
            int[] timeParts = toHourMinSec(state.vars[51]);
            drawText("\u5012\u8BA1\u65F6:" + timeParts[1] + "\u5206" + timeParts[2] + "\u79D2", 4, 36, Graphics.TOP | Graphics.LEFT, 16646090, fonts[0]);
        }
        int[] frameIndexes = {
            1, 5, 6, 7, 1, 5, 7, 6
        };
        // heroData[heroIndex][1][1] must lie in 12..19 to index frameIndexes. This branch returns
        // early, so the portal text below is never drawn while the enemy bar shows.
        if (heroIndex >= 0 && state.enemies != null && state.enemies.length > 0) {
            int frameIndex = heroData[heroIndex][1][1] - 12;
            drawBar(7, 203, 131, state.enemies[0].hp[0], state.enemies[0].hp[1], 10747904, 15349274);
            drawTiles(images[26], tileTable[26][frameIndexes[frameIndex]], 0, 208, sizeTable[26], (byte) 1, 0, 0, 0, 0, 176, 208);
            return;
        } else {
            drawTiles(images[26], tileTable[26][2], 0, 208, sizeTable[26], (byte) 1, 0, 0, 0, 0, 176, 208);
            String hint = "";
            scrollPos[1] = 0;
            if (state.unlockState[0][3] >= state.unlockState[0][2]) {
                hint = hint + "\u6309#\u952e\u67e5\u770b\u653b\u7565\u3002      ";
            }
            if (state.itemCounts[0] == 1) {
                hint = hint + "\u6309*\u952e\u53EF\u4EE5\u8FDB\u5165\u968F\u8EAB\u5546\u5E97\u3002";
            }
            // The wrap limit is the estimated hint width plus 126. With charWidth 12 and a
            // 10-character hint it is 246, so the offset wraps after 123 frames.
            scrollPos[1] += charWidth * hint.length() + 126;
            scrollPos[0] += 2;
            if (scrollPos[0] >= scrollPos[1] || scrollPos[0] < 0) {
                scrollPos[0] = 0;
            }
            drawAlignedText(0, 31, 208 - buttonY, 114, 20, 25, hint, 0xffffff);
        }
        if (state.vars[97] == 1) {
            // portalHintBlink cycles 0..3 and the text is hidden on 0, so it shows three frames out
            // of four.
            portalHintBlink = ++portalHintBlink > 3 ? 0 : portalHintBlink;
            if (portalHintBlink > 0) {
                drawText("\u4ECE\u4F20\u9001\u95E8\u8FDB\u5165\u6E38\u620F\u5173\u5361", 88, 104, Graphics.TOP | Graphics.HCENTER, 16767232, fonts[0]);
            }
        }
    }

    /**
     * Alignment 0 starts at x, 1 ends the last digit at x and 2 centres the digits. For example, 3
     * digits, spacing 5 and align 1 at x 122 put them at 112, 117 and 122. Digits go left to
     * right, most significant first, each drawn as tile 23 + digit of group 26. Passing 208 - y
     * makes y a screen row (see drawTiles).
     */
    private void drawDigits(Image[][] images, int group, int firstFrame, int value, int x, int y, int spacing, int align, short[][][] sizeTable, short[][][][] tileTable) {
        int digits = Utils.digitCount(value);
        int startX = x;
        switch (align) {
            case 0:
                startX = x;
                break;
            case 1:
                startX = x - (digits - 1) * spacing;
                break;
            case 2:
                startX = x - (digits - 1) * spacing / 2;
                break;
        }
        for (int i = 0; i < digits; i++) {
            int digit = value % Utils.powerOfTen(digits + 1 - i) / Utils.powerOfTen(digits - i);
            drawTiles(images[26], tileTable[26][digit + 23], startX + i * spacing, 208 - y, sizeTable[26], (byte) 1, 0, 0, 0, 0, 176, 208);
        }
    }

    /**
     * The filled width is maxWidth*value/max; for example, 123*50/100 gives 61. A one-pixel
     * highlight runs along the middle row, and max must be nonzero.
     */
    private void drawBar(int x, int y, int maxWidth, int value, int max, int color, int highlight) {
        fillBox(x, y, maxWidth * value / max, 3, color);
        fillBox(x, y + 1, maxWidth * value / max, 1, highlight);
    }

    public final void drawMenu(Image[][] images, Actor actor, byte[] entries, byte[] selected, short[][][] sizeTable, short[][][][] tileTable) {
        drawTiles(images[27], tileTable[27][0], 0, 208, sizeTable[27], (byte) 1, 0, 0, 0, 0, 176, 208);
        state.drawAnimation(actor.animations[15], 0, 0);
        String[] labels = {
            "\u5730\u56FE", "\u653B\u7565", "\u968F\u8EAB\u5546\u5E97", "\u7EE7\u7EED\u6E38\u620F", "\u67E5\u770B\u5E2E\u52A9", "\u6E38\u620F\u8BBE\u7F6E", "\u56DE\u4E3B\u83DC\u5355"
        };
        // The selection highlight sits 16 pixels per row below 41, matching the labels that start
        // at y 44. entries may have at most seven rows, the length of labels.
        drawTiles(images[27], tileTable[27][21], 0, 208 - (41 + 16 * selected[0]), sizeTable[27], (byte) 1, 0, 0, 0, 0, 176, 208);
        for (int i = 0; i < entries.length; i++) {
            drawOutlinedString(labels[i], 88, 44 + i * 16, Graphics.TOP | Graphics.HCENTER, graphics, fonts[0], 16646090, 0);
        }
        // Without item 0, label 2 is redrawn at its own row (44 + 2*16 = 76) in dimmed colours.
        // Selecting entry code 33 shows a bottom-line message.
        if (state.itemCounts[0] == 0) {
            if (entries[selected[0]] == 33) {
                drawText("\u6B64\u529F\u80FD\u672A\u5F00\u542F", 88, 208 - buttonY, Graphics.TOP | Graphics.HCENTER, 0xffffff, fonts[0]);
            }
            drawOutlinedString(labels[2], 88, 76, Graphics.TOP | Graphics.HCENTER, graphics, fonts[0], 5197631, 11513775);
        }
        // Label 1 (row 60) is dimmed in the same way while unlockState[0][3] is below [0][2];
        // selecting entry code 31 shows a message.
        if (state.unlockState[0][3] < state.unlockState[0][2]) {
            if (entries[selected[0]] == 31) {
                drawText("\u9700\u8981\u6B63\u7248\u6FC0\u6D3B", 88, 208 - buttonY, Graphics.TOP | Graphics.HCENTER, 0xffffff, fonts[0]);
            }
            drawOutlinedString(labels[1], 88, 60, Graphics.TOP | Graphics.HCENTER, graphics, fonts[0], 5197631, 11513775);
        }
        drawTiles(images[27], tileTable[27][16], 0, 208, sizeTable[27], (byte) 1, 0, 0, 0, 0, 176, 208);
        drawTiles(images[27], tileTable[27][48], 0, 208, sizeTable[27], (byte) 1, 0, 0, 0, 0, 176, 208);
    }

    /**
     * Goes through setTextStyle, which also restores the full-screen clip.
     */
    public final void drawText(String text, int x, int y, int anchor, int color, Font font) {
        setTextStyle(color, font);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Resets the clip to the whole screen, since fillBox and drawTiles leave narrower clips that
     * would cut off text.
     */
    public static void setTextStyle(int color, Font font) {
        graphics.setColor(color);
        graphics.setFont(font);
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Item rows hold [1] type, [2] level, and for each enchant slot i the state at 3+2i and the
     * enchant id at 4+2i. The item shown is the one equipped in slotTable[0][0].
     */
    public final void drawEquipPanel(Image[][] images, byte mode, byte slot, Actor actor, byte[][] itemTable, int[] proficiency, byte[] equipped, byte[][] slotTable, Hero hero, String[][] texts, short[][][] sizeTable, short[][][][] tileTable) {
        drawTiles(images[27], tileTable[27][2], 0, 208, sizeTable[27], (byte) 1, 0, 0, 0, 0, 176, 208);
        byte itemIndex = equipped[slotTable[0][0]];
        byte itemType = itemTable[itemIndex][1];
        drawTiles(images[27], tileTable[27][itemType + 35], 0, 208, sizeTable[27], (byte) 1, 0, 0, 0, 0, 176, 208);
        if (itemIndex == hero.weaponIndex) {
            state.drawAnimation(actor.animations[8], 0, 0);
        }
        state.drawAnimation(actor.animations[1], 0, 0);
        // Attack is baseAttack scaled by a level percentage; for example, 40 with a bonus of 150
        // gives 60.
        drawText("\u653B:" + (state.baseAttack[itemIndex] * state.levelBonus[itemTable[itemIndex][2]] / 100), 110, 43, Graphics.TOP | Graphics.LEFT, 16646090, fonts[0]);
        drawText("\u7B49\u7EA7:" + itemTable[itemIndex][2], 23, 72, Graphics.TOP | Graphics.LEFT, 16646090, fonts[0]);
        // Proficiency progress is shown only below level 4; higher levels show dashes.
        drawText("\u719F\u7EC3:" + (itemTable[itemIndex][2] < 4 ? (proficiency[itemIndex] + "/" + state.requiredProficiency(itemTable[itemIndex][1], itemTable[itemIndex][2])) : "----"), 65, 72, Graphics.TOP | Graphics.LEFT, 16646090, fonts[0]);
        drawWrappedText(graphics, "\u57FA\u7840\u653B\u51FB" + state.baseAttack[itemIndex] + "\uFF0C" + texts[3][itemType], 16646090, 23, 90, 18, 130, fonts[0]);
        // three enchant slots: -1 locked, 0 empty, otherwise the enchant id follows
        for (int i = 0; i < 3; i++) {
            if (itemTable[itemIndex][3 + (i << 1)] == -1) {
                drawTiles(images[28], tileTable[28][43], 55, 208 - (128 + i * 18), sizeTable[28], (byte) 1, 0, 0, 0, 0, 176, 208);
                drawText("\u672A\u5F00\u542F", 80, 130 + i * 18, Graphics.TOP | Graphics.LEFT, 16646090, fonts[0]);
            } else if (itemTable[itemIndex][3 + (i << 1)] == 0) {
                drawTiles(images[28], tileTable[28][43], 55, 208 - (128 + i * 18), sizeTable[28], (byte) 1, 0, 0, 0, 0, 176, 208);
                drawText("\u65E0\u9644\u9B54", 80, 130 + i * 18, Graphics.TOP | Graphics.LEFT, 16646090, fonts[0]);
            } else {
                drawTiles(images[28], tileTable[28][state.enchantIcons[itemTable[itemIndex][3 + i * 2 + 1]]], 55, 208 - (128 + i * 18), sizeTable[28], (byte) 1, 0, 0, 0, 0, 176, 208);
                drawText(texts[0][itemTable[itemIndex][3 + (i << 1) + 1]], 80, 130 + i * 18, Graphics.TOP | Graphics.LEFT, 16646090, fonts[0]);
            }
        }
        drawTiles(images[27], tileTable[27][16], 0, 208, sizeTable[27], (byte) 1, 0, 0, 0, 0, 176, 208);
        state.drawAnimation(actor.animations[11], 32, -177);
        // Mode 3 adds an overlay. Slots 0 and 1 each add a message between frame tiles; any other
        // slot leaves only tile 20.
        if (mode == 3) {
            drawTiles(images[27], tileTable[27][20], 0, 208, sizeTable[27], (byte) 1, 0, 0, 0, 0, 176, 208);
            switch (slot) {
                case 0:
                    drawTiles(images[27], tileTable[27][10], 0, 208, sizeTable[27], (byte) 1, 0, 0, 0, 0, 176, 208);
                    drawText("\u88C5\u5907\u6210\u529F", 88, 99, Graphics.TOP | Graphics.HCENTER, 16646090, fonts[0]);
                    drawTiles(images[27], tileTable[27][16], 0, 208, sizeTable[27], (byte) 1, 0, 0, 0, 0, 176, 208);
                    return;
                case 1:
                    drawTiles(images[27], tileTable[27][10], 0, 208, sizeTable[27], (byte) 1, 0, 0, 0, 0, 176, 208);
                    drawText("\u5DF2\u88C5\u5907", 88, 99, Graphics.TOP | Graphics.HCENTER, 16646090, fonts[0]);
                    drawTiles(images[27], tileTable[27][16], 0, 208, sizeTable[27], (byte) 1, 0, 0, 0, 0, 176, 208);
                    return;
            }
        }
    }

}
