/*
 * Drives the game loop and draws every screen of the game: the in-play HUD, the pause, item, shop
 * and enchant menus, the codex, the minimap, dialogs, the title menu and the promotion screens.
 * The constructor builds a GameScreen2 engine with a reference back to this canvas and starts a
 * thread. That thread's run loop calls engine.update, repaints, and sleeps out the rest of
 * engine.frameDelay until quit is set. paint stores the Graphics in the static graphics field,
 * clears the screen and calls engine.render. Every draw method and static helper paints through
 * that static field and reads engine state directly. Marquee offsets, blink counters and the title
 * progress bar live in fields, so each draw call also advances an animation by one step.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * FullCanvas from the Nokia UI API is a Canvas that covers the whole display with no soft-key
 * area. Runnable lets the same object serve as the body of the loop thread that the constructor
 * starts.
 */
public final class GameScreen extends FullCanvas implements Runnable {

    /**
     * Created in the constructor with this canvas passed in. The draw methods read its public
     * arrays (vars, itemCounts, chargeProgress, stateValues and others) and call engine.drawSprite
     * for overlay pieces.
     */
    public GameScreen2 engine;
    GameMIDlet midlet;
    /**
     * Written by requestStop, and possibly by other threads, and read by the loop thread, hence
     * volatile. While it is true the run loop stops calling update and repaint but keeps checking
     * quit.
     */
    public volatile boolean paused;
    /**
     * Set on every paint. All static helpers and draw methods use it, so they draw onto whatever
     * Graphics the most recent paint supplied, and it is null before the first paint.
     */
    static Graphics graphics;
    /**
     * Shared by two animations. The minimap uses it as the radius of the player ring (2 to 10 in
     * steps of 2), and the title screen uses it as a 0 to 3 counter for the side arrows, so each
     * starts from whatever value the other left behind.
     */
    private int blinkPhase = 2;
    /**
     * Width of one character of fonts[0]. It is used to size marquee text and to place labels one
     * character in from an edge.
     */
    int charWidth;
    /**
     * Height of fonts[0]. Bottom-line hints are drawn at 208 - fontHeight so that they sit on the
     * last text row of the 176x208 panel.
     */
    int fontHeight;
    /**
     * Counts 0 to 3 and wraps, advanced once per drawHelpPage call.
     */
    private int pageFrame = 0;
    /**
     * Counts 0 to 3 in drawMainHud; the portal hint is hidden when it is 0, which is one frame in
     * four.
     */
    private int flashFrame = 0;
    /**
     * The same array object as GameUtils.fonts, because only the reference is assigned; this class
     * only ever reads index 0.
     */
    public Font[] fonts = GameUtils.fonts;
    /**
     * Read by the outer run loop. Once it is true and paused has also been set, the loop thread
     * destroys the MIDlet.
     */
    volatile boolean quit = false;
    /**
     * Toggles 1, 0, 1, 0 on successive HUD frames while health is low; the white health overlay is
     * drawn when it is 0.
     */
    private int blinkCounter = 0;
    /**
     * Holds the text of the last exception caught in drawScriptDialog, redrawn at the start of
     * each later call with a positive index.
     */
    private String errorText = "";
    /**
     * Horizontal marquee state. Index 0 is the current scroll offset in pixels and index 1 is the
     * text width it is compared against. The HUD hint line, the enchant description and the
     * achievement description all share this pair, and updateScroll seeds it.
     */
    private int[] scrollX = {0, 0};
    /**
     * Vertical marquee state for the codex pages, with the same layout as scrollX: the current
     * offset, then the scroll length. updateScroll seeds it, and drawCodexPage advances it by 2
     * each frame.
     */
    private int[] scrollY = {0, 0};
    /**
     * Maps the title-menu cursor menuState[0][0] to a frame set of image set 33. It is used when
     * vars[34] is above 0.
     */
    private int[] menuOrder = {1, 2, 3, 4, 5, 7, 8, 6};
    /**
     * The same mapping without frame set 2, used when vars[34] is 0. It has seven entries, so the
     * cursor must stay below 7 in that case.
     */
    private int[] shortMenuOrder = {1, 3, 4, 5, 7, 8, 6};
    /**
     * Alternates 1, 0 on successive drawTitleMenu calls to pick between images 5 and 6.
     */
    private int blinkFrame = 0;
    /**
     * Progress of the title-screen bar. It runs from 0 up to barMax in steps of 2, then resets to
     * 0.
     */
    public int frame;
    /**
     * The frame count at which the title bar is full. It is the divisor in the fill width, so it
     * must not be 0.
     */
    private int barMax = 90;
    /**
     * Pixel width of the title bar when frame reaches barMax.
     */
    private int barWidth = 105;
    /**
     * Top y of the heading line on the drawDialog screens.
     */
    private int lineGap = 4;
    /**
     * Counts 0 to 7 on the drawDialog screens. Its first four values pick the wider arrow string,
     * so the arrows shift every four frames.
     */
    private int arrowFrame = 0;

    /**
     * The engine is created before the thread starts, because run dereferences engine on its first
     * pass.
     */
    public GameScreen(GameMIDlet midlet) {
        this.midlet = midlet;
        this.engine = new GameScreen2(this);
        // From here on, run executes on its own thread alongside the platform's UI thread, which
        // delivers paint and key events.
        new Thread(this).start();
        // Measured from fonts[0], the only font the layout code uses.
        this.charWidth = GameUtils.characterWidth(this.fonts[0]);
        this.fontHeight = this.fonts[0].getHeight();
    }

    public final void requestStop() {
        // Setting paused as well makes the inner frame loop exit, so the outer loop can see
        // quit.
        quit = true;
        paused = true;
    }

    /**
     * Thread body. The outer loop only ends when quit is true, and the inner loop runs one frame
     * per pass while paused is false.
     */
    public final void run() {
        while (!this.quit) {
            while (!this.paused) {
                // Frame pacing. The sleep tops each frame up to engine.frameDelay milliseconds;
                // for example, a delay of 80 and a frame that took 30 ms give a 50 ms sleep. A
                // frame that already took the full delay or longer is followed immediately by the
                // next one.
                long startTime = System.currentTimeMillis();
                this.engine.update();
                this.repaint();
                // serviceRepaints blocks until the queued paint has run, so the engine state drawn
                // is the one just updated and the timing below includes the drawing.
                this.serviceRepaints();
                long endTime;
                if ((endTime = System.currentTimeMillis()) - startTime < this.engine.frameDelay) {
                    try {
                        // An interruption only shortens this one sleep; the exception is ignored.
                        Thread.sleep(this.engine.frameDelay - (endTime - startTime));
                    } catch (Exception e) {
                    }
                }
            }
        }
        // Reached only after requestStop, or anything else that sets quit with paused. The MIDlet
        // is torn down from this loop thread.
        this.midlet.destroyApp(true);
        this.midlet.notifyDestroyed();
    }

    /**
     * Called by the platform for each repaint. Storing g in the static field is what lets every
     * static draw helper work without a Graphics argument.
     */
    public final void paint(Graphics g) {
        graphics = g;
        if (graphics != null) {
            // The whole 320x240 screen is cleared to black before the engine redraws it.
            graphics.setClip(0, 0, 320, 240);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 320, 240);
            this.engine.render();
        }
    }

    /**
     * Outline rectangle. drawRect covers x to x+width, so the clip is one pixel wider and taller
     * to keep the right and bottom edges. The clip is left set to this box afterwards.
     */
    public static void drawFrame(int x, int y, int width, int height, int color) {
        graphics.setClip(x, y, width + 1, height + 1);
        graphics.setColor(color);
        graphics.drawRect(x, y, width, height);
    }

    /**
     * Solid box in the given colour. It leaves the clip set to this box, so a caller drawing
     * anything else afterwards must set its own clip, as drawText does through setTextStyle.
     */
    public static void fillBox(int x, int y, int width, int height, int color) {
        graphics.setClip(x, y, width + 1, height + 1);
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    /**
     * Draws one actor in the play area. actor.frameIndex picks the image group, actionIds[0] the
     * action and actionFrame the step within it, and the step's second value names the frame set
     * to draw.
     */
    public final void drawUnit(Actor actor, Image[][] images, short[][][] frames, short[][][][] frameSets, short[][][][] sequences, int offsetX, int offsetY) {
        // Actors with frameIndex 1 to 25 are cast to Monster and skipped while not active, so any
        // actor in that range must be a Monster instance.
        if (actor.frameIndex >= 1 && actor.frameIndex < 26 && !((Monster) actor).active) {
            return;
        }
        int group = actor.frameIndex;
        int timer = actor.actionFrame;
        byte offset = actor.actionIds[0];
        if (sequences[group][offset].length >= 0) {
            // sequences[group][action][step][1] is the frame-set index inside the group's
            // frameSets; the step number comes from actor.actionFrame.
            short part = sequences[group][offset][timer][1];
            // The play area is the 320x200 band starting at y 30, with the camera offsets
            // subtracted from the actor position.
            this.drawSprites(images[group], frameSets[group][part], actor.posX, actor.posY, frames[group], actor.facing, offsetX, offsetY, 0, 30, 320, 200);
        }
    }

    /**
     * Draws each part of one frame set. parts rows are {image index, x offset, y offset,
     * transform}, and sizes rows hold width at 3 and height at 4. y is measured upward from the
     * bottom of the clip band, so with y 208, clipY 0 and clipHeight 208 a part lands at its own y
     * offset from the top of the screen.
     */
    public final void drawSprites(Image[] images, short[][] parts, int x, int y, short[][] sizes, byte flip, int cameraX, int cameraY, int clipX, int clipY, int clipWidth, int clipHeight) {
        // The clip starts at x 0 and spans clipWidth; clipX is not used.
        graphics.setClip(0, clipY, clipWidth, clipHeight);

        for (int p = 0; p < parts.length; ++p) {
            int transform;
            // Facing 2 mirrors the whole sprite. Each part's transform is replaced through
            // flipOrder, and its x is measured from the anchor leftward.
            if (flip == 2) {
                transform = GameUtils.flipOrder[parts[p][3]];
            } else {
                transform = parts[p][3];
            }

            short partW;
            short partH;
            // For odd transform codes the bounding box takes sizes[..][4] as width and
            // sizes[..][3] as height. The placement and overlap test then use the box as it will
            // appear once drawn.
            if (transform != 0 && transform != 2 && transform != 4 && transform != 6) {
                partW = sizes[parts[p][0]][4];
                partH = sizes[parts[p][0]][3];
            } else {
                partW = sizes[parts[p][0]][3];
                partH = sizes[parts[p][0]][4];
            }

            int drawX;
            if (flip == 2) {
                // Mirrored placement counts the part's offset leftward from the anchor and ends at
                // its right edge. For example, x 100, offset 10 and width 20 give 70, where the
                // unmirrored case gives 110.
                drawX = x - (parts[p][1] + partW) - cameraX;
            } else {
                drawX = x + parts[p][1] - cameraX;
            }

            // Converts the bottom-up y into a screen y. For example, y 208 - 57, a part offset of
            // 0, no camera, clipY 0 and clipHeight 208 give drawY 57.
            int drawY = clipHeight - (y - parts[p][2] - cameraY) + clipY;
            // Parts wholly outside the clip band are skipped rather than passed to drawImage.
            if (GameUtils.rectsOverlap(drawX, drawY, partW, partH, 0, clipY, clipWidth, clipHeight)) {
                GameUtils.drawImage(graphics, images[parts[p][0]], drawX, drawY, Graphics.TOP | Graphics.LEFT, transform);
            }
        }

    }

    /**
     * Draws a flat list of tiles in 16-pixel units, bottom-up like drawSprites. Nothing is drawn
     * for an empty list, and the clip is not even set.
     */
    public static void drawSpriteBatch(short[] data, Image[] images, int offsetX, int offsetY, short[][] sizes, Graphics target, int clipX, int clipY, int clipWidth, int clipHeight) {
        if (data.length == 0) {
            return;
        }
        // Remaps the 3-bit transform stored in the data before drawing; codes 5 and 7 are
        // exchanged and all others pass through.
        int[] transformMap = {0, 1, 2, 3, 4, 7, 6, 5};
        Graphics drawTarget;
        (drawTarget = target == null ? graphics : target).setClip(0, clipY, clipWidth, clipHeight);

        // each entry is three shorts: tile x, tile y, (image index << 3) | transform
        for (int k = 0; k < data.length; k += 3) {
            // A negative third short marks an empty slot, which is skipped.
            if (data[k + 2] >= 0) {
                int group = data[k + 2] >> 3;
                int transform;
                short partW;
                short partH;
                // Odd transforms take width and height swapped, as in drawSprites, so that culling
                // and placement use the drawn box.
                if ((transform = data[k + 2] & 7) != 0 && transform != 2 && transform != 4 && transform != 6) {
                    partW = sizes[group][4];
                    partH = sizes[group][3];
                } else {
                    partW = sizes[group][3];
                    partH = sizes[group][4];
                }

                // For example, the entry (2, 3, (5 << 3) | 1) uses image 5 with stored transform
                // 1, and is drawn at x 32 - offsetX. Its bottom edge sits 48 - offsetY above the
                // bottom of the clip band.
                int drawX = (data[k] << 4) - offsetX;
                int drawY = clipHeight - ((data[k + 1] << 4) - offsetY + partH) + clipY;
                if (GameUtils.rectsOverlap(drawX, drawY, partW, partH, 0, clipY, clipWidth, clipHeight)) {
                    GameUtils.drawImage(drawTarget, images[group], drawX, drawY, Graphics.TOP | Graphics.LEFT, transformMap[transform]);
                }
            }
        }

    }

    /**
     * Loading bar centred on the 320-wide screen under image 34. The fill starts 33 pixels into
     * the image and grows to 84 pixels at value == max; for example, value 45 of 90 gives 42
     * pixels. max must not be 0.
     */
    public static void drawProgressBar(Image[][] images, int value, int max) {
        int x = (320 - images[34][0].getWidth()) / 2;
        graphics.setColor(14172160);
        graphics.fillRect(x + 33, 188, value * 84 / max, 2);
        graphics.drawImage(images[34][0], x, 178, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * In-play HUD: health, mana and experience gauges, gold, level, potion counts, an optional
     * countdown, and then either the enemy health bar or a scrolling hint line.
     */
    public final void drawMainHud(Image[][] images, PlayerState player, short index, byte[][][] tables, short[][][] frames, short[][][][] frameSets) {
        graphics.setClip(0, 0, 320, 240);
        graphics.setFont(this.fonts[0]);
        // Blacks out the 176x15 strip under the gauges so that the shortened bars do not leave old
        // pixels behind.
        fillBox(0, 0, 176, 15, 0);
        // Rows y 2, 6 and 10 hold health, mana and experience. Each bar is 3 high, and drawGauge
        // draws a second colour on its middle row.
        drawGauge(47, 2, 123, player.hp[0], player.hp[1], 10747904, 15349274);
        drawGauge(43, 6, 123, player.mp[0], player.mp[1], 30121, 46591);
        drawGauge(39, 10, 109, player.exp[0], player.exp[1], 94489, 5148928);
        // Low-health warning below two fifths of the maximum. For example, a maximum of 100 gives
        // a threshold of (200) / 5 = 40, so 39 health blinks.
        if (player.hp[0] < (player.hp[1] << 1) / 5) {
            // blinkCounter goes 1, 0, 1, 0, so the white overlay covers the health bar on every
            // other frame.
            blinkCounter = ++blinkCounter > 1 ? 0 : blinkCounter;
            if (blinkCounter % 2 == 0) {
                fillBox(47, 2, 123 * player.hp[0] / player.hp[1], 3, 16777215);
            }
        }

        // While vars[6] is positive, the mana bar flashes white on its even values.
        if (this.engine.vars[6] > 0 && this.engine.vars[6] % 2 == 0) {
            fillBox(43, 6, 123 * player.mp[0] / player.mp[1], 2, 16777215);
        }

        // Frame set 0 of image set 26 is the HUD frame drawn over the bars; the others are icons
        // and the digits at 23 and up.
        drawSprites(images[26], frameSets[26][0], 0, 208, frames[26], (byte) 1, 0, 0, 0, 0, 176, 208);
        // Gold is right-aligned, with its last digit at x 122.
        this.drawDigitRow(images, 26, 23, player.gold[0], 122, 18, 5, 1, frames, frameSets);
        // The coin icon moves 5 pixels left for each extra digit so that it stays just left of the
        // gold number.
        drawSprites(images[26], frameSets[26][4], 118 - (GameUtils.digitCount(player.gold[0]) - 1) * 5, 193, frames[26], (byte) 1, 0, 0, 0, 0, 176, 208);
        // The level number is centred on x 46.
        drawDigitRow(images, 26, 23, player.level[0], 46, 16, 5, 2, frames, frameSets);
        // findHealthPotion returns -1 or an item id. -1 and 12 share icon 18, 13 uses 19 and 14
        // uses 20. Any other result keeps iconSlot at 0.
        int weapon = this.engine.findHealthPotion();
        int iconSlot = 0;
        switch (weapon) {
            case -1:
            case 12:
                iconSlot = 18;
                break;
            case 13:
                iconSlot = 19;
                break;
            case 14:
                iconSlot = 20;
                break;
        }

        drawSprites(images[26], frameSets[26][iconSlot], 0, 208, frames[26], (byte) 1, 0, 0, 0, 0, 176, 208);
        // With no potion found, the count shown falls back to itemCounts[12].
        drawDigitRow(images, 26, 23, weapon < 0 ? this.engine.itemCounts[12] : this.engine.itemCounts[weapon], 155, 18, 8, 0, frames, frameSets);
        // Mana works like health: -1 and 15 use icon 21, 16 uses 22, and a -1 result falls back to
        // itemCounts[15] for the count.
        int magicKind = this.engine.findManaItem();
        switch (magicKind) {
            case -1:
            case 15:
                iconSlot = 21;
                break;
            case 16:
                iconSlot = 22;
        }

        drawSprites(images[26], frameSets[26][iconSlot], 0, 208, frames[26], (byte) 1, 0, 0, 0, 0, 176, 208);
        drawDigitRow(images, 26, 23, magicKind < 0 ? this.engine.itemCounts[15] : this.engine.itemCounts[magicKind], 155, 32, 8, 0, frames, frameSets);
        // Maps 6, 14 and 19 show a countdown read from vars[51] in 80 ms ticks and split into
        // minutes and seconds.
        if (this.engine.currentMap == 6 || this.engine.currentMap == 14 || this.engine.currentMap == 19) {
            int[] time = this.splitTime(this.engine.vars[51]);
            drawText("倒计时:" + time[1] + "分" + time[2] + "秒", 4, 36, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
        }

        // Enemy portrait frames. The row comes from tables[index][1][1] - 12, so that value must
        // be 12 to 19.
        int[] iconIndex = {1, 5, 6, 7, 1, 5, 7, 6};
        // When a boss index is set and an enemy exists, its health bar replaces the hint line. The
        // early return also skips the portal hint below.
        if (index >= 0 && this.engine.enemies != null && this.engine.enemies.length > 0) {
            int slot = tables[index][1][1] - 12;
            drawGauge(7, 203, 131, this.engine.enemies[0].hp[0], this.engine.enemies[0].hp[1], 10747904, 15349274);
            drawSprites(images[26], frameSets[26][iconIndex[slot]], 0, 208, frames[26], (byte) 1, 0, 0, 0, 0, 176, 208);
            return;
        }

        drawSprites(images[26], frameSets[26][2], 0, 208, frames[26], (byte) 1, 0, 0, 0, 0, 176, 208);
        // The marquee length is rebuilt every frame as the hint's pixel width plus 126. For
        // example, 10 characters at width 12 give 246, and an empty hint gives 126.
        this.scrollX[1] = 0;
        String text = "";
        // The hint texts depend on the charge progress row 0 being fully paid and on itemCounts[0]
        // being 1.
        if (this.engine.chargeProgress[0][3] >= this.engine.chargeProgress[0][2]) {
            text = text + "按#键查看攻略。      ";
        }

        if (this.engine.itemCounts[0] == 1) {
            text = text + "按*键可以进入随身商店。";
        }

        this.scrollX[1] += this.charWidth * text.length() + 126;
        this.scrollX[0] += 2;
        // The offset grows by 2 per frame and wraps to 0 at the length. With a length of 246 it
        // wraps after 123 frames.
        if (this.scrollX[0] >= this.scrollX[1] || this.scrollX[0] < 0) {
            this.scrollX[0] = 0;
        }

        // Mode 0 draws at 25 + 114 - scrollX[0], so the text enters at x 139 and moves left
        // through the clip box at x 31.
        drawAlignedText(0, 31, 208 - this.fontHeight, 114, 20, 25, text, 16777215);

        // While vars[97] is 1, the portal hint shows on three frames out of four.
        if (this.engine.vars[97] == 1) {
            this.flashFrame = ++this.flashFrame > 3 ? 0 : this.flashFrame;
            if (this.flashFrame > 0) {
                drawText("从传送门进入游戏关卡", 88, 104, Graphics.TOP | Graphics.HCENTER, 16767232, this.fonts[0]);
            }
        }

    }

    /**
     * Draws a number using digit frames 23 to 32 of image set 26. align 0 starts at startX, 1 puts
     * the last digit at startX, and 2 centres the digits on startX. The spare1 and spare2
     * arguments are not read.
     */
    private void drawDigitRow(Image[][] images, int spare1, int spare2, int value, int startX, int bottomOffset, int spacing, int align, short[][][] frames, short[][][][] frameSets) {
        int digits = GameUtils.digitCount(value);
        int drawX = startX;
        switch (align) {
            case 0:
                drawX = startX;
                break;
            case 1:
                // For example, 3 digits at spacing 5, right-aligned at 122, start at 112 and end
                // at 122.
                drawX = startX - (digits - 1) * spacing;
                break;
            case 2:
                drawX = startX - (digits - 1) * spacing / 2;
        }

        for (int d = 0; d < digits; ++d) {
            // The digit at position d, counted from the left, is cut out with a modulo and a
            // division by GameUtils.powerOfTen. It then picks frame set 23 + digit.
            int digit = value % GameUtils.powerOfTen(digits + 1 - d) / GameUtils.powerOfTen(digits - d);
            // The y passed is 208 - bottomOffset, so bottomOffset is the distance from the top of
            // the panel to the digit anchor.
            drawSprites(images[26], frameSets[26][digit + 23], drawX + d * spacing, 208 - bottomOffset, frames[26], (byte) 1, 0, 0, 0, 0, 176, 208);
        }

    }

    /**
     * Bar length is width * value / max; for example, 123 * 50 / 100 = 61 pixels. max must not be
     * 0. The second box, one pixel lower and one pixel high, lays shadowColor along the middle
     * row.
     */
    private void drawGauge(int x, int y, int width, int value, int max, int color, int shadowColor) {
        fillBox(x, y, width * value / max, 3, color);
        fillBox(x, y + 1, width * value / max, 1, shadowColor);
    }

    /**
     * Pause menu. Frame set 0 forms the background, the highlight row follows cursor[0], and one
     * label is drawn per entry. Menus that are not enabled are redrawn in grey.
     */
    public final void drawPauseMenu(Image[][] images, Actor actor, byte[] entries, byte[] cursor, short[][][] frames, short[][][][] frameSets) {
        drawSprites(images[27], frameSets[27][0], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
        this.engine.drawSprite(actor.path[15], 0, 0);
        String[] labels = {"地图", "攻略", "随身商店", "继续游戏", "查看帮助", "游戏设置", "回主菜单"};
        // Highlight row: 208 - (41 + 16 * cursor[0]) places it at y 41 + 16 * cursor[0]; for
        // example, cursor 2 gives y 73.
        drawSprites(images[27], frameSets[27][21], 0, 208 - (41 + 16 * cursor[0]), frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);

        // labels has seven strings, so entries may have at most seven items.
        for (int i = 0; i < entries.length; ++i) {
            drawOutlinedText(labels[i], 88, 44 + i * 16, Graphics.TOP | Graphics.HCENTER, graphics, this.fonts[0], 16646090, 0);
        }

        // While itemCounts[0] is 0, label 2 at y 76 is redrawn in grey. When the cursor is on
        // entry 33, a notice appears on the bottom line.
        if (this.engine.itemCounts[0] == 0) {
            if (entries[cursor[0]] == 33) {
                drawText("此功能未开启", 88, 208 - this.fontHeight, Graphics.TOP | Graphics.HCENTER, 16777215, this.fonts[0]);
            }

            drawOutlinedText(labels[2], 88, 76, Graphics.TOP | Graphics.HCENTER, graphics, this.fonts[0], 5197631, 11513775);
        }

        // Until charge row 0 is fully paid (paid [3] below total [2]), label 1 at y 60 is greyed.
        // When entry 31 is selected, a notice appears.
        if (this.engine.chargeProgress[0][3] < this.engine.chargeProgress[0][2]) {
            if (entries[cursor[0]] == 31) {
                drawText("需要正版激活", 88, 208 - this.fontHeight, Graphics.TOP | Graphics.HCENTER, 16777215, this.fonts[0]);
            }

            drawOutlinedText(labels[1], 88, 60, Graphics.TOP | Graphics.HCENTER, graphics, this.fonts[0], 5197631, 11513775);
        }

        drawSprites(images[27], frameSets[27][16], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
        drawSprites(images[27], frameSets[27][48], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
    }

    /**
     * Every call restores the full-screen clip through setTextStyle, so text is never cut by a
     * clip left by an earlier sprite or box.
     */
    public final void drawText(String text, int x, int y, int anchor, int color, Font font) {
        setTextStyle(color, font);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Sets colour, font and the full 320x240 clip in one call, for code that then calls
     * graphics.drawString directly.
     */
    public static void setTextStyle(int color, Font font) {
        graphics.setColor(color);
        graphics.setFont(font);
        graphics.setClip(0, 0, 320, 240);
    }

    /**
     * Weapon detail page. ids[cursor[0][0]] picks the weapon row in stats, laid out as [1] tier,
     * [2] level, then three slot pairs from index 3 of (state, enchant id). kind 3 adds a result
     * popup.
     */
    public final void drawWeaponDetail(Image[][] images, byte kind, byte result, Actor actor, byte[][] stats, int[] counts, byte[] ids, byte[][] cursor, PlayerState player, String[][] labels, short[][][] frames, short[][][][] frameSets) {
        drawSprites(images[27], frameSets[27][2], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
        byte id = ids[cursor[0][0]];
        byte tier = stats[id][1];
        // Frame sets 35 and up are the tier badges, one per stats[id][1] value.
        drawSprites(images[27], frameSets[27][tier + 35], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
        // The extra marker is drawn only when this weapon is the player's current one.
        if (id == player.currentAction) {
            this.engine.drawSprite(actor.path[8], 0, 0);
        }

        this.engine.drawSprite(actor.path[1], 0, 0);
        // Attack is weaponPower times a percentage taken from baseDamage by level; for example,
        // power 40 at a level with 150 shows 60.
        drawText("攻:" + this.engine.weaponPower[id] * this.engine.baseDamage[stats[id][2]] / 100, 110, 43, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
        drawText("等级:" + stats[id][2], 23, 72, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
        // Below level 4 the proficiency shows as count / the threshold from calculateValue(tier,
        // level); at 4 and above it shows dashes.
        drawText("熟练:" + (stats[id][2] < 4 ? counts[id] + "/" + this.engine.calculateValue(stats[id][1], stats[id][2]) : "----"), 65, 72, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
        drawWrappedText(graphics, "基础攻击" + this.engine.weaponPower[id] + "，" + labels[3][tier], 16646090, 23, 90, 18, 130, this.fonts[0]);

        // Slot state -1 is locked and 0 is open but empty. Any other state shows the enchant whose
        // id is stored just after it.
        for (int slot = 0; slot < 3; ++slot) {
            if (stats[id][3 + (slot << 1)] == -1) {
                drawSprites(images[28], frameSets[28][43], 55, 208 - (128 + slot * 18), frames[28], (byte) 1, 0, 0, 0, 0, 176, 208);
                drawText("未开启", 80, 130 + slot * 18, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
            } else if (stats[id][3 + (slot << 1)] == 0) {
                drawSprites(images[28], frameSets[28][43], 55, 208 - (128 + slot * 18), frames[28], (byte) 1, 0, 0, 0, 0, 176, 208);
                drawText("无附魔", 80, 130 + slot * 18, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
            } else {
                // 3 + slot * 2 + 1 is the enchant-id half of the slot pair; enchantIcons turns the
                // id into an icon frame of image set 28.
                drawSprites(images[28], frameSets[28][this.engine.enchantIcons[stats[id][3 + slot * 2 + 1]]], 55, 208 - (128 + slot * 18), frames[28], (byte) 1, 0, 0, 0, 0, 176, 208);
                drawText(labels[0][stats[id][3 + (slot << 1) + 1]], 80, 130 + slot * 18, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
            }
        }

        drawSprites(images[27], frameSets[27][16], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
        this.engine.drawSprite(actor.path[11], 32, -177);
        // kind 3 draws the dimming layer (frame set 20) and a message box over the page. result 0
        // and result 1 each show a single line.
        if (kind == 3) {
            drawSprites(images[27], frameSets[27][20], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
            switch (result) {
                case 0:
                    drawSprites(images[27], frameSets[27][10], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
                    drawText("装备成功", 88, 99, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                    drawSprites(images[27], frameSets[27][16], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
                    return;
                case 1:
                    drawSprites(images[27], frameSets[27][10], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
                    drawText("已装备", 88, 99, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                    drawSprites(images[27], frameSets[27][16], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
            }
        }

    }

    /**
     * Enchant screen with two views. The list view pages through enchants with three rows, a
     * description marquee and the cost or condition. The slot view shows the current weapon's
     * three slots. Popups for kinds 1 to 3 are layered on top of either view.
     */
    public final void drawEnchantPanel(Image[][] images, byte[][] stats, int[] counts, byte[] ids, Actor actor, short[][] flags, byte kind, byte result, byte[][] cursor, PlayerState player, String[][] labels, short[][][] frames, short[][][][] frameSets) {
        int i;
        // The list view draws for kinds 1, 2 and 3, except kind 3 with result 1 to 5 and kind 2
        // with result 1. Those two cases and kind 0 take the slot view instead.
        if (kind != 0 && (kind != 3 || result < 1 || result > 5) && (kind != 2 || result != 1)) {
            if (kind == 1 || kind == 2 || kind == 3) {
                drawSprites(images[27], frameSets[27][9], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
                this.engine.drawSprite(actor.path[0], 0, 0);
                // cursor[1] holds {selected index, visible row 0 to 2, index of the top row}. The
                // highlight y is 43 + 20 * row.
                drawSprites(images[27], frameSets[27][21], 0, 208 - (43 + 20 * cursor[1][1]), frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);

                // Always draws three rows from the top index, so ids needs at least cursor[1][2] +
                // 3 entries.
                for (i = 0; i < 3; ++i) {
                    drawSprites(images[28], frameSets[28][this.engine.enchantIcons[ids[cursor[1][2] + i]]], 22, 208 - (43 + i * 20), frames[28], (byte) 1, 0, 0, 0, 0, 176, 208);
                    if (i == cursor[1][1]) {
                        // flags[id][0] == 1 marks an enchant as obtained and picks the normal
                        // colour; otherwise the name is drawn in red (16711680).
                        drawOutlinedText(labels[6][ids[cursor[1][2] + i]], 79, 46 + i * 20, Graphics.TOP | Graphics.HCENTER, graphics, this.fonts[0], flags[ids[cursor[1][2] + i]][0] == 1 ? 16646090 : 16711680, 0);
                    } else {
                        drawText(labels[6][ids[cursor[1][2] + i]], 79, 46 + i * 20, Graphics.TOP | Graphics.HCENTER, flags[ids[cursor[1][2] + i]][0] == 1 ? 16646090 : 16711680, this.fonts[0]);
                    }

                    drawText(flags[ids[cursor[1][2] + i]][0] == 1 ? "已获" : "锁定", 120, 46 + i * 20, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
                }

                // The x and y passed to drawScrollBar are not read there; it always draws at x
                // 153.
                this.drawScrollBar(images, 153, 42, cursor[1][0], ids.length, frames, frameSets);
                drawText(labels[0][ids[cursor[1][0]]], 88, 118, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                String text = "";
                setTextStyle(16646090, this.fonts[0]);
                // The description marquee is drawn at 23 + 130 - scrollX[0]. updateScroll starts
                // the offset at 88, so the text first appears at x 65.
                drawAlignedText(0, 23, 136, 130, 18, 23, labels[7][ids[cursor[1][0]]], 16646090);
                this.scrollX[0] += 2;
                // The offset wraps once the text's right end has passed the clip's left edge at
                // 23. For example, a 120-pixel text wraps at 250, where x is -97, and restarts at
                // x 153.
                if (this.scrollX[0] >= this.scrollX[1] + 176 - 46) {
                    this.scrollX[0] = 0;
                }

                setTextStyle(16646090, this.fonts[0]);
                if (flags[ids[cursor[1][0]]][0] == 1) {
                    // The cost is computed from the player's direction value, the colour of the
                    // weapon in nextState and the enchant id. The same colour value is also used
                    // to draw the weapon's name.
                    graphics.drawString("花费金币:" + this.engine.getEnchantCost(this.engine.player.direction, rarityColor(this.engine.player.nextState), ids[cursor[1][0]]), 23, 154, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("拥有金币:" + this.engine.player.gold[0], 23, 172, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.setColor(65535);
                    graphics.drawString("条件:" + labels[9][ids[cursor[1][0]]], 23, 154, Graphics.TOP | Graphics.LEFT);
                    // The progress line under a locked enchant's condition depends on the enchant
                    // id. The time cases read a best-time slot from stateValues in 80 ms ticks,
                    // and case 14 uses the play-time hours plus splitTime of the remainder. Ids
                    // with no case leave the line empty.
                    switch (ids[cursor[1][0]]) {
                        case 1:
                            text = "当前攻击力:" + player.attack[1];
                            break;
                        case 2: {
                            int[] time = this.splitTime(this.engine.stateValues[8]);
                            text = "当前时间:" + time[1] + "分" + time[2] + "秒";
                            break;
                        }
                        case 3:
                            text = "当前魔力上限:" + player.mp[1];
                            break;
                        case 4:
                        case 7:
                        case 9:
                        case 15:
                            text = "尚未击败";
                            break;
                        case 5: {
                            int[] time = this.splitTime(this.engine.stateValues[7]);
                            text = "当前时间:" + time[1] + "分" + time[2] + "秒";
                            break;
                        }
                        case 8: {
                            int[] time = this.splitTime(this.engine.stateValues[6]);
                            text = "当前时间:" + time[1] + "分" + time[2] + "秒";
                            break;
                        }
                        case 10:
                        case 11:
                            text = "当前杀敌数量:" + this.engine.killCount[0];
                            break;
                        case 13:
                            text = "当前角色等级:" + player.level[0];
                            break;
                        case 14: {
                            int[] time = this.splitTime(this.engine.playTime[1]);
                            text = "当前时间:" + this.engine.playTime[0] + "时" + time[1] + "分" + time[2] + "秒";
                            break;
                        }
                        case 16:
                            text = "当前金币量:" + player.gold[0];
                            break;
                        case 17: {
                            int[] time = this.splitTime(this.engine.stateValues[5]);
                            text = "当前时间:" + time[1] + "分" + time[2] + "秒";
                            break;
                        }
                        default:
                            break;
                    }

                    graphics.drawString(text, 23, 172, Graphics.TOP | Graphics.LEFT);
                }
            }
        } else {
            // Slot view: the current weapon, its attack and proficiency, its three slots with the
            // cursor at row cursor[0][1], and the enchant description of the selected slot.
            drawSprites(images[27], frameSets[27][8], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
            drawText("请选择一个附魔位置:", 22, 32, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
            // The icon and name use player.nextState as the weapon kind, while the stats rows use
            // player.currentAction.
            drawSprites(images[28], frameSets[28][this.engine.weaponIcons[player.nextState]], 22, 159, frames[28], (byte) 1, 0, 0, 0, 0, 176, 208);
            drawText(labels[1][player.nextState], 79, 52, Graphics.TOP | Graphics.HCENTER, rarityColor(player.nextState), this.fonts[0]);
            // Same percentage formula as the weapon detail page, with player.direction choosing
            // the baseDamage entry.
            drawText("攻:" + this.engine.weaponPower[player.currentAction] * this.engine.baseDamage[player.direction] / 100, 117, 52, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
            drawText("等级:" + stats[player.currentAction][2], 24, 72, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
            drawText("熟练:" + (stats[player.currentAction][2] < 4 ? counts[player.currentAction] + "/" + this.engine.calculateValue(stats[player.currentAction][1], stats[player.currentAction][2]) : "----"), 77, 72, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
            // The slot highlight y is 90 + 20 * cursor[0][1].
            drawSprites(images[27], frameSets[27][21], 0, 208 - (90 + 20 * cursor[0][1]), frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);

            for (i = 0; i < 3; ++i) {
                if (stats[player.currentAction][3 + (i << 1)] == -1) {
                    drawSprites(images[28], frameSets[28][43], 47, 208 - (90 + i * 20), frames[28], (byte) 1, 0, 0, 0, 0, 176, 208);
                    drawText("未开启", 75, 92 + i * 20, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
                } else if (stats[player.currentAction][3 + (i << 1)] == 0) {
                    drawSprites(images[28], frameSets[28][43], 47, 208 - (90 + i * 20), frames[28], (byte) 1, 0, 0, 0, 0, 176, 208);
                    drawText("无附魔", 75, 92 + i * 20, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
                } else {
                    drawSprites(images[28], frameSets[28][this.engine.enchantIcons[stats[player.currentAction][3 + i * 2 + 1]]], 47, 208 - (90 + i * 20), frames[28], (byte) 1, 0, 0, 0, 0, 176, 208);
                    drawText(labels[6][stats[player.currentAction][3 + (i << 1) + 1]], 75, 92 + i * 20, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
                }
            }

            // The name and description only appear when the selected slot's state is exactly 1.
            if (stats[player.currentAction][3 + (cursor[0][1] << 1)] == 1) {
                drawText(labels[0][stats[player.currentAction][3 + 2 * cursor[0][1] + 1]], 22, 151, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
                setTextStyle(16646090, this.fonts[0]);
                drawAlignedText(0, 22, 171, 132, 20, 22, labels[7][stats[player.currentAction][3 + 2 * cursor[0][1] + 1]], 16646090);
                this.scrollX[0] += 2;
                // Same wrap rule as the list marquee, for a 132-pixel box at x 22.
                if (this.scrollX[0] >= this.scrollX[1] + 176 - 44) {
                    this.scrollX[0] = 0;
                }
            }

            drawText("按0键清空附魔", 88, 195, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
            drawSprites(images[27], frameSets[27][17], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
        }

        // The kind 1 / result 1 popup overlays the slot view with two fixed lines.
        if (kind == 1 && result == 1) {
            drawSprites(images[27], frameSets[27][20], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
            drawSprites(images[27], frameSets[27][10], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
            drawText("你可以随时去找预", 88, 90, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
            drawText("言师来给武器附魔", 88, 110, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
        } else {
            // kind 2 is the confirmation popup: result 0 confirms a purchase and shows the enchant
            // and its cost, result 1 confirms clearing. It returns before the shared closing
            // frame.
            if (kind == 2) {
                drawSprites(images[27], frameSets[27][20], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
                if (result == 0) {
                    drawSprites(images[27], frameSets[27][11], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
                    drawText("您对当前武器附加了", 88, 69, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                    drawText(labels[6][ids[cursor[1][0]]], 88, 89, Graphics.TOP | Graphics.HCENTER, 16777215, this.fonts[0]);
                    drawText(labels[0][ids[cursor[1][0]]], 88, 109, Graphics.TOP | Graphics.HCENTER, 16777215, this.fonts[0]);
                    drawText("确定花费" + this.engine.getEnchantCost(this.engine.player.direction, rarityColor(player.nextState), ids[cursor[1][0]]) + "？", 88, 129, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                } else if (result == 1) {
                    drawSprites(images[27], frameSets[27][10], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
                    drawText("武器会失去所有", 88, 90, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                    drawText("的附魔，确定吗？", 88, 110, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                }

                drawSprites(images[27], frameSets[27][16], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
                drawSprites(images[27], frameSets[27][48], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
                return;
            }
            // Any kind other than 1, 2 and 3 ends here with no popup and no closing frame.
            if (kind != 3) {
                return;
            }
            // kind 3 reports an outcome code: 0 success, 1 not enough gold, 2 cleared, 3 slot
            // taken, 4 weapon level too low, 5 enchant locked.
            drawSprites(images[27], frameSets[27][20], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
            drawSprites(images[27], frameSets[27][10], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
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
        drawSprites(images[27], frameSets[27][16], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);

    }

    /**
     * Item list with three visible rows, a count column and a description. kind 2 adds a use
     * confirmation and kind 3 shows the result of a use.
     */
    public final void drawItemMenu(Image[][] images, byte kind, Actor actor, byte[] entries, byte[][] cursor, int[] counts, String[][] labels, short[][][] frames, short[][][][] frameSets) {
        drawSprites(images[27], frameSets[27][3], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
        this.engine.drawSprite(actor.path[0], 0, 0);
        drawSprites(images[27], frameSets[27][21], 0, 208 - (43 + 20 * cursor[0][1]), frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);

        int i;
        // Stops at three rows or at the end of a shorter list. The rows are entries[cursor[0][2] +
        // i], with cursor[0] laid out like cursor[1] in the enchant list.
        for (i = 0; i < 3 && i < entries.length; ++i) {
            drawSprites(images[28], frameSets[28][this.engine.itemIcons[entries[cursor[0][2] + i]]], 22, 208 - (43 + i * 20), frames[28], (byte) 1, 0, 0, 0, 0, 176, 208);
            if (i == cursor[0][1]) {
                drawOutlinedText(labels[4][entries[cursor[0][2] + i]], 79, 46 + i * 20, Graphics.TOP | Graphics.HCENTER, graphics, this.fonts[0], 16646090, 0);
            } else {
                drawText(labels[4][entries[cursor[0][2] + i]], 79, 46 + i * 20, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
            }

            drawText("X" + counts[entries[cursor[0][2] + i]], 117, 46 + i * 20, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
        }

        // The row pointer is drawn with the same row y as the highlight bar: 43 + 20 * row.
        this.engine.drawSprite(actor.path[10], 22, -(43 + 20 * cursor[0][1]));
        this.drawScrollBar(images, 153, 42, cursor[0][0], entries.length, frames, frameSets);
        drawWrappedText(graphics, labels[5][entries[cursor[0][0]]], 16646090, 28, 128, 20, 125, this.fonts[0]);
        // Item ids 12 to 17 get an extra frame (set 15) on the panel.
        if (entries[cursor[0][0]] >= 12 && entries[cursor[0][0]] <= 17) {
            drawSprites(images[27], frameSets[27][15], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
        }

        // The use confirmation shows the item's icon and name inside the message box.
        if (kind == 2) {
            drawSprites(images[27], frameSets[27][20], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
            drawSprites(images[27], frameSets[27][10], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
            drawSprites(images[28], frameSets[28][this.engine.itemIcons[entries[cursor[0][0]]]], 46, 120, frames[28], (byte) 1, 0, 0, 0, 0, 176, 208);
            drawText(labels[4][entries[cursor[0][0]]], 71, 90, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
            drawText("确定使用?", 88, 110, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
            drawSprites(images[27], frameSets[27][15], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
            drawSprites(images[27], frameSets[27][47], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
        }

        // The result popup reads engine.menuPhase to choose between the two message sets. Ids with
        // no case leave the box empty.
        if (kind == 3) {
            drawSprites(images[27], frameSets[27][20], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
            drawSprites(images[27], frameSets[27][10], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
            // menuPhase 0 reports the new value after a successful use; 1 explains why the use was
            // refused.
            if (this.engine.menuPhase == 0) {
                switch (entries[cursor[0][0]]) {
                    case 12:
                    case 13:
                    case 14:
                        drawText("生命回复至", 88, 90, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                        drawText("" + this.engine.player.hp[0] + "/" + this.engine.player.hp[1], 88, 110, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                        break;
                    case 15:
                        drawText("魔力回复至", 88, 90, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                        drawText("" + this.engine.player.mp[0] + "/" + this.engine.player.mp[1], 88, 110, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                        break;
                    case 16:
                        drawText("30秒内魔力无限", 88, 99, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                }
            } else if (this.engine.menuPhase == 1) {
                switch (entries[cursor[0][0]]) {
                    case 12:
                    case 13:
                    case 14:
                        drawText("生命值已满", 88, 99, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                        break;
                    case 15:
                        drawText("魔力值已满", 88, 99, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                        break;
                    case 17:
                        drawText("当前场景", 88, 90, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                        drawText("无法使用", 88, 110, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                }
            }

            drawSprites(images[27], frameSets[27][16], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
        }

    }

    /**
     * Codex page: three row titles, a scroll bar, then a body chosen by the selected entry. Long
     * bodies scroll upward through a clipped box using scrollY.
     */
    public final void drawCodexPage(Image[][] images, Actor actor, byte[] entries, byte[][] cursor, String[][] labels, short[][][] frames, short[][][][] frameSets) {
        drawSprites(images[27], frameSets[27][5], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
        this.engine.drawSprite(actor.path[0], 0, 0);
        drawSprites(images[27], frameSets[27][21], 0, 208 - (43 + 20 * cursor[0][1]), frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);

        int i;
        // Always three rows, so entries must reach cursor[0][2] + 2.
        for (i = 0; i < 3; ++i) {
            if (i == cursor[0][1]) {
                drawOutlinedText(labels[8][entries[cursor[0][2] + i]], 79, 46 + i * 20, Graphics.TOP | Graphics.HCENTER, graphics, this.fonts[0], 16646090, 0);
            } else {
                drawText(labels[8][entries[cursor[0][2] + i]], 79, 46 + i * 20, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
            }
        }

        this.drawScrollBar(images, 153, 42, cursor[0][0], entries.length, frames, frameSets);
        setTextStyle(16646090, this.fonts[0]);
        switch (entries[cursor[0][0]]) {
            case 0: {
                // Total play time: playTime[0] supplies the hours and splitTime of playTime[1]
                // supplies the minutes and seconds.
                graphics.drawString("你的总游戏时间为:", 23, 118, Graphics.TOP | Graphics.LEFT);
                int[] time = this.splitTime(this.engine.playTime[1]);
                graphics.drawString(twoDigits(this.engine.playTime[0]) + ":" + twoDigits(time[1]) + ":" + twoDigits(time[2]), 88, 136, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString("时间达到3小时可获:", 23, 154, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("究级经验附魔", 56, 172, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 1:
                // Mode 1 draws at offset + height - scrollY[0] inside the 72-high box at y 118.
                // The first line, offset 118, is drawn at y 190 - scrollY[0], so it rises into
                // view as the offset grows.
                drawAlignedText(1, 23, 118, 130, 72, 118, "杀敌总量:" + this.engine.killCount[0], 16646090);
                drawAlignedText(1, 23, 118, 130, 72, 136, "数量达到1000可获：", 16646090);
                drawAlignedText(1, 56, 118, 130, 72, 154, "高级吸血附魔", 16646090);
                drawAlignedText(1, 23, 118, 130, 72, 172, "数量达到2000可获：", 16646090);
                drawAlignedText(1, 56, 118, 130, 72, 190, "究级吸血附魔", 16646090);
                break;
            case 2:
                // Each of the 22 areas takes two 18-pixel lines, 44 in all, in a 54-high box that
                // shows three at a time. Locked areas are red, with their condition on the second
                // line.
                graphics.drawString("总解锁度:" + this.engine.averagePercent() + "%", 23, 118, Graphics.TOP | Graphics.LEFT);

                for (i = 0; i < 22; ++i) {
                    if (this.engine.flagRows[i][0] == 0) {
                        drawAlignedText(1, 23, 136, 130, 54, 136 + (i << 1) * 18, labels[11][i], 16711680);
                        drawAlignedText(1, 23, 136, 130, 54, 136 + ((i << 1) + 1) * 18, labels[12][i], 16711680);
                    } else {
                        drawAlignedText(1, 23, 136, 130, 54, 136 + (i << 1) * 18, labels[11][i], 16646090);
                        drawAlignedText(1, 23, 136, 130, 54, 136 + ((i << 1) + 1) * 18, " 已解锁", 16646090);
                    }
                }
                break;
            case 3:
                // sumCounts() is divided by the 22 areas to give an average percentage.
                graphics.drawString("总探索度:" + this.engine.sumCounts() / 22 + "%", 23, 118, Graphics.TOP | Graphics.LEFT);

                // One line per area, with its exploration percentage.
                for (i = 0; i < 22; ++i) {
                    drawAlignedText(1, 23, 136, 130, 54, 136 + i * 18, labels[11][i] + " " + this.engine.explorePercent[i] + "%", 16646090);
                }
                break;
            case 4:
                graphics.drawString("总收集度:" + this.engine.totalYield() + "%", 23, 118, Graphics.TOP | Graphics.LEFT);

                // Ten lines, red where enabledBytes[i] is 0.
                for (i = 0; i < 10; ++i) {
                    drawAlignedText(1, 23, 136, 130, 54, 136 + i * 18, labels[10][i], this.engine.enabledBytes[i] == 0 ? 16711680 : 16646090);
                }
                break;
            case 5:
                graphics.drawString("总收集度:" + this.engine.percentComplete() + "%", 23, 118, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("详细收集情况请翻页", 23, 136, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("至附魔分页查看。", 23, 154, Graphics.TOP | Graphics.LEFT);
                break;
            case 6: {
                graphics.drawString("血池蛇妖击杀", 23, 118, Graphics.TOP | Graphics.LEFT);
                int[] time = this.splitTime(this.engine.stateValues[5]);
                graphics.drawString("最快时间: " + twoDigits(time[1]) + ":" + twoDigits(time[2]), 23, 136, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("击杀时间达到30秒可获:", 23, 154, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("究级幸运附魔", 56, 172, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 7: {
                graphics.drawString("魔界死神击杀", 23, 118, Graphics.TOP | Graphics.LEFT);
                int[] time = this.splitTime(this.engine.stateValues[6]);
                graphics.drawString("最快时间: " + twoDigits(time[1]) + ":" + twoDigits(time[2]), 23, 136, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("击杀时间达到30秒可获:", 23, 154, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("究级防御附魔", 56, 172, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 8: {
                graphics.drawString("魔鬼伯爵击杀", 23, 118, Graphics.TOP | Graphics.LEFT);
                int[] time = this.splitTime(this.engine.stateValues[7]);
                graphics.drawString("最快时间: " + twoDigits(time[1]) + ":" + twoDigits(time[2]), 23, 136, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("击杀时间达到30秒可获:", 23, 154, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("究级魔击附魔", 56, 172, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 9: {
                graphics.drawString("地狱使者击杀", 23, 118, Graphics.TOP | Graphics.LEFT);
                int[] time = this.splitTime(this.engine.stateValues[8]);
                graphics.drawString("最快时间: " + twoDigits(time[1]) + ":" + twoDigits(time[2]), 23, 136, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("击杀时间达到30秒可获:", 23, 154, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("究级攻击附魔", 56, 172, Graphics.TOP | Graphics.LEFT);
                break;
            }
            default:
                break;
        }

        // Vertical marquee wrap: the offset returns to 0 once it reaches the scroll length plus
        // 54. For 44 lines of 18 pixels that is 792 + 54 = 846.
        this.scrollY[0] += 2;
        if (this.scrollY[0] >= this.scrollY[1] + 54) {
            this.scrollY[0] = 0;
        }

    }

    /**
     * Achievement list, built like the enchant list view: three rows with an obtained or locked
     * state, a scroll bar, a description marquee, and either the met condition or the current
     * progress towards it.
     */
    public final void drawAchievementList(Image[][] images, Actor actor, byte[] entries, short[][] flags, byte[][] cursor, PlayerState player, String[][] labels, short[][][] frames, short[][][][] frameSets) {
        drawSprites(images[27], frameSets[27][4], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
        this.engine.drawSprite(actor.path[0], 0, 0);
        drawSprites(images[27], frameSets[27][21], 0, 208 - (43 + 20 * cursor[0][1]), frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);

        for (int i = 0; i < 3; ++i) {
            drawSprites(images[28], frameSets[28][this.engine.enchantIcons[entries[cursor[0][2] + i]]], 22, 208 - (43 + i * 20), frames[28], (byte) 1, 0, 0, 0, 0, 176, 208);
            if (i == cursor[0][1]) {
                drawOutlinedText(labels[6][entries[cursor[0][2] + i]], 79, 46 + i * 20, Graphics.TOP | Graphics.HCENTER, graphics, this.fonts[0], flags[entries[cursor[0][2] + i]][0] == 1 ? 16646090 : 16711680, 0);
            } else {
                drawText(labels[6][entries[cursor[0][2] + i]], 79, 46 + i * 20, Graphics.TOP | Graphics.HCENTER, flags[entries[cursor[0][2] + i]][0] == 1 ? 16646090 : 16711680, this.fonts[0]);
            }

            drawText(flags[entries[cursor[0][2] + i]][0] == 1 ? "已获" : "锁定", 120, 46 + i * 20, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
        }

        this.engine.drawSprite(actor.path[10], 22, -(43 + 20 * cursor[0][1]));
        this.drawScrollBar(images, 153, 42, cursor[0][0], entries.length, frames, frameSets);
        drawText(labels[0][entries[cursor[0][0]]], 88, 118, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
        String text = "";
        setTextStyle(16646090, this.fonts[0]);
        drawAlignedText(0, 23, 136, 130, 18, 23, labels[7][entries[cursor[0][0]]], 16646090);
        this.scrollX[0] += 2;
        if (this.scrollX[0] >= this.scrollX[1] + 176 - 46) {
            this.scrollX[0] = 0;
        }

        setTextStyle(16646090, this.fonts[0]);
        // For an obtained entry, the condition is shown as met and the method returns before the
        // progress switch.
        if (flags[entries[cursor[0][0]]][0] == 1) {
            graphics.drawString("条件:" + labels[9][entries[cursor[0][0]]], 23, 154, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("已经达成使用条件。", 23, 172, Graphics.TOP | Graphics.LEFT);
            return;
        }
        graphics.setColor(65535);
        graphics.drawString("条件:" + labels[9][entries[cursor[0][0]]], 23, 154, Graphics.TOP | Graphics.LEFT);
        // Same progress cases as the enchant list, but times are written with twoDigits as mm:ss,
        // or hh:mm:ss for case 14.
        switch (entries[cursor[0][0]]) {
            case 1:
                text = "当前攻击力:" + player.attack[1];
                break;
            case 2: {
                int[] time = this.splitTime(this.engine.stateValues[8]);
                text = "当前时间: " + twoDigits(time[1]) + ":" + twoDigits(time[2]);
                break;
            }
            case 3:
                text = "当前魔力上限:" + player.mp[1];
                break;
            case 4:
            case 7:
            case 9:
            case 15:
                text = "尚未击败";
                break;
            case 5: {
                int[] time = this.splitTime(this.engine.stateValues[7]);
                text = "当前时间: " + twoDigits(time[1]) + ":" + twoDigits(time[2]);
                break;
            }
            case 8: {
                int[] time = this.splitTime(this.engine.stateValues[6]);
                text = "当前时间: " + twoDigits(time[1]) + ":" + twoDigits(time[2]);
                break;
            }
            case 10:
            case 11:
                text = "当前杀敌数量:" + this.engine.killCount[0];
                break;
            case 13:
                text = "当前角色等级:" + player.level[0];
                break;
            case 14: {
                int[] time = this.splitTime(this.engine.playTime[1]);
                text = "当前时间: " + twoDigits(this.engine.playTime[0]) + ":" + twoDigits(time[1]) + ":" + twoDigits(time[2]);
                break;
            }
            case 16:
                text = "当前金币量:" + player.gold[0];
                break;
            case 17: {
                int[] time = this.splitTime(this.engine.stateValues[5]);
                text = "当前时间: " + twoDigits(time[1]) + ":" + twoDigits(time[2]);
                break;
            }
            default:
                break;
        }

        graphics.drawString(text, 23, 172, Graphics.TOP | Graphics.LEFT);

    }

    /**
     * Scroll bar thumb over track frame 14, always at x 153. thumbY = 42 + index * 56 / total; for
     * example, index 5 of 10 gives 70. The first and last items are pinned to 42 and 98, and total
     * must not be 0.
     */
    private void drawScrollBar(Image[][] images, int x, int y, int index, int total, short[][][] frames, short[][][][] frameSets) {
        drawSprites(images[27], frameSets[27][14], 153, 166, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
        int thumbY = 42 + index * 56 / total;
        if (index == 0) {
            thumbY = 42;
        } else if (index == total - 1) {
            thumbY = 98;
        }

        drawSprites(images[27], frameSets[27][13], 153, 208 - thumbY, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
    }

    /**
     * Buy screen. It has a list view with prices, a quantity view for stackable items, prompts for
     * kind 1 and 2, a confirmation popup (result 2) and an outcome popup (result 3).
     */
    public final void drawShopBuy(Image[][] images, Actor actor, byte kind, int[] counts, byte[] entries, byte result, byte[][] cursor, PlayerState player, String[][] labels, short[][][] frames, short[][][][] frameSets) {
        drawSprites(images[27], frameSets[27][6], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
        int i;
        // The quantity view is used for result 1, and for results 2 and 3 when the selected id is
        // 8 to 17. The list view is used for result 0, and for results 2 and 3 on other ids. Any
        // other result draws only the background.
        if (result != 0 && (result != 2 && result != 3 || entries[cursor[0][0]] >= 8 && entries[cursor[0][0]] <= 17)) {
            if (result == 1 || (result == 2 || result == 3) && entries[cursor[0][0]] >= 8 && entries[cursor[0][0]] <= 17) {
                drawSprites(images[28], frameSets[28][this.engine.itemIcons[entries[cursor[0][0]]]], 21, 166, frames[28], (byte) 1, 0, 0, 0, 0, 176, 208);
                // buyPrice(id, 1) gives the unit price and buyPrice(id, vars[8]) the total for the
                // chosen quantity held in vars[8].
                drawText("" + labels[4][entries[cursor[0][0]]] + "    " + this.engine.buyPrice(entries[cursor[0][0]], 1), 50, 46, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
                drawText("请选择购买数量:", 28, 65, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
                this.engine.drawSprite(actor.path[7], 0, 0);
                drawText("" + this.engine.vars[8], 87, 100, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                drawText("共总花费:" + this.engine.buyPrice(entries[cursor[0][0]], this.engine.vars[8]), 28, 131, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
                drawText("已经持有:" + counts[entries[cursor[0][0]]], 28, 150, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
                drawText("" + player.gold[0], 66, 171, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
            }
        } else {
            // List view rows carry a unit price column at x 131 and a stock count for the selected
            // item.
            this.engine.drawSprite(actor.path[0], 0, 0);
            drawText("价格", 131, 30, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
            drawText("现有:" + counts[entries[cursor[0][0]]], 98, 106, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
            drawSprites(images[27], frameSets[27][21], 0, 208 - (43 + 20 * cursor[0][1]), frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);

            for (i = 0; i < 3 && i < entries.length; ++i) {
                drawSprites(images[28], frameSets[28][this.engine.itemIcons[entries[cursor[0][2] + i]]], 22, 208 - (43 + i * 20), frames[28], (byte) 1, 0, 0, 0, 0, 176, 208);
                if (i == cursor[0][1]) {
                    // Ids 18 to 27 are weapons, coloured by rarityColor(id - 18). Ids 0 to 2 are
                    // drawn grey (4144959) once their count is 1. Everything else uses the normal
                    // colour.
                    drawOutlinedText(labels[4][entries[cursor[0][2] + i]], 79, 46 + i * 20, Graphics.TOP | Graphics.HCENTER, graphics, this.fonts[0], entries[cursor[0][2] + i] >= 18 && entries[cursor[0][2] + i] <= 27 ? rarityColor(entries[cursor[0][2] + i] - 18) : (entries[cursor[0][2] + i] >= 0 && entries[cursor[0][2] + i] <= 2 && counts[entries[cursor[0][2] + i]] == 1 ? 4144959 : 16646090), 0);
                } else {
                    drawText(labels[4][entries[cursor[0][2] + i]], 79, 46 + i * 20, Graphics.TOP | Graphics.HCENTER, entries[cursor[0][2] + i] >= 18 && entries[cursor[0][2] + i] <= 27 ? rarityColor(entries[cursor[0][2] + i] - 18) : (entries[cursor[0][2] + i] >= 0 && entries[cursor[0][2] + i] <= 2 && counts[entries[cursor[0][2] + i]] == 1 ? 4144959 : 16646090), this.fonts[0]);
                }

                drawText("" + this.engine.buyPrice(entries[cursor[0][2] + i], 1), 131, 46 + i * 20, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
            }

            this.engine.drawSprite(actor.path[10], 22, -(43 + 20 * cursor[0][1]));
            this.drawScrollBar(images, 153, 42, cursor[0][0], entries.length, frames, frameSets);
            // Ids below 18 use their item description. Weapons build one from baseStats[id -
            // 18][0] and the weapon text table.
            if (entries[cursor[0][0]] < 18) {
                drawWrappedText(graphics, labels[5][entries[cursor[0][0]]], 16646090, 28, 128, 20, 125, this.fonts[0]);
            } else {
                drawWrappedText(graphics, "基础攻击" + this.engine.baseStats[entries[cursor[0][0]] - 18][0] + "，" + labels[3][entries[cursor[0][0]] - 18], 16646090, 28, 128, 20, 125, this.fonts[0]);
            }

            drawText("" + player.gold[0], 66, 171, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
            // With result 0, kind 1 and kind 2 overlay two fixed upgrade prompts on the list.
            if (result == 0 && kind == 1) {
                drawSprites(images[27], frameSets[27][20], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
                drawSprites(images[27], frameSets[27][10], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
                drawWrappedText(graphics, "想把所有道具的数#n量上限升至999吗？", 16646090, 40, 90, 20, 101, this.fonts[0]);
                drawSprites(images[27], frameSets[27][16], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
                drawSprites(images[27], frameSets[27][47], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
            } else if (result == 0 && kind == 2) {
                drawSprites(images[27], frameSets[27][20], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
                drawSprites(images[27], frameSets[27][10], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
                drawWrappedText(graphics, "您等级即将达到上#n限，提升上限吗？", 16646090, 40, 90, 20, 101, this.fonts[0]);
                drawSprites(images[27], frameSets[27][16], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
                drawSprites(images[27], frameSets[27][47], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
            }

            drawText("0键=购买金币", 88, 208 - this.fontHeight + 2, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
        }

        // The confirmation shows the quantity from vars[8] and the total from player.gold[1]. It
        // is drawn over whichever view was chosen above.
        if (result == 2) {
            drawSprites(images[27], frameSets[27][20], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
            drawSprites(images[27], frameSets[27][11], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
            drawText("将要购买" + this.engine.vars[8] + "个:", 88, 69, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
            drawSprites(images[28], frameSets[28][this.engine.itemIcons[entries[cursor[0][0]]]], 45, 124, frames[28], (byte) 1, 0, 0, 0, 0, 176, 208);
            drawText(labels[4][entries[cursor[0][0]]], 72, 88, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
            drawText("总价格:" + player.gold[1], 88, 107, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
            drawText("确定购买吗?", 88, 126, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
            drawSprites(images[27], frameSets[27][45], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
            drawSprites(images[27], frameSets[27][47], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
        }

        if (result == 3) {
            drawSprites(images[27], frameSets[27][20], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
            drawSprites(images[27], frameSets[27][10], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
            // kind indexes the message rows 0 to 4; only row 3 has two lines.
            String[][] messages = {{"购买成功"}, {"金钱不足"}, {"携带已达上限"}, {"购买成功", "已自动使用"}, {"功能已开启"}};
            if (kind == 3) {
                drawText(messages[kind][0], 88, 90, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                drawText(messages[kind][1], 88, 110, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
            } else {
                drawText(messages[kind][0], 88, 99, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
            }

            drawSprites(images[27], frameSets[27][16], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
        }

    }

    /**
     * Sell screen. The entries list holds the items first and the weapons after them, so
     * cursor[0][0] >= items.length means a weapon row. Weapon entries are row numbers in
     * weaponTable.
     */
    public final void drawShopSell(Image[][] images, Actor actor, byte kind, int[] counts, byte[] items, byte[] entries, byte[][] weaponTable, byte result, byte[][] cursor, PlayerState player, String[][] labels, short[][][] frames, short[][][][] frameSets) {
        drawSprites(images[27], frameSets[27][7], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
        // entries past the item list are weapons
        boolean isWeapon = cursor[0][0] >= items.length;
        // A weapon's display id is its weaponTable type plus 18, which selects its icon and name.
        // sellId keeps the weaponTable row for prices and attack.
        int itemId = cursor[0][0] >= items.length ? weaponTable[entries[cursor[0][0]]][1] + 18 : (int) entries[cursor[0][0]];
        int sellId = cursor[0][0] >= items.length ? (int) entries[cursor[0][0]] : itemId;
        int i;
        // The quantity view requires a non-weapon with id 8 to 17 (the isWeapon term inside the
        // parentheses can never add a case). Weapons and other items stay on the list view for
        // results 2 and 3.
        if (result != 0 && (result != 2 && result != 3 || !isWeapon && (isWeapon || entries[cursor[0][0]] >= 8 && entries[cursor[0][0]] <= 17))) {
            if (result == 1 || (result == 2 || result == 3) && itemId >= 8 && itemId <= 17) {
                drawSprites(images[28], frameSets[28][this.engine.itemIcons[itemId]], 21, 166, frames[28], (byte) 1, 0, 0, 0, 0, 176, 208);
                // The first argument of sellPrice is 0 for items and 1 for weapons; the quantity
                // view is only reached for items.
                drawText("" + labels[4][itemId] + "    " + this.engine.sellPrice(0, (byte) sellId, 1), 50, 46, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
                drawText("请选择出售数量:", 28, 65, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
                this.engine.drawSprite(actor.path[7], 0, 0);
                drawText("" + this.engine.vars[8], 87, 100, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                drawText("共总价格:" + this.engine.sellPrice(0, (byte) sellId, this.engine.vars[8]), 28, 131, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
                drawText("当前持有:" + counts[entries[cursor[0][0]]], 28, 150, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
                drawText("" + player.gold[0], 66, 171, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
            }
        } else {
            this.engine.drawSprite(actor.path[0], 0, 0);
            drawText("价格", 131, 30, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
            if (isWeapon) {
                drawText("现有:" + counts[18 + weaponTable[entries[cursor[0][0]]][1]], 98, 106, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
            } else {
                drawText("现有:" + counts[entries[cursor[0][0]]], 98, 106, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
            }

            drawSprites(images[27], frameSets[27][21], 0, 208 - (43 + 20 * cursor[0][1]), frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);

            // Unlike the buy list, this loop stops when cursor[0][2] + i runs past the list, so a
            // short list draws fewer rows.
            for (i = 0; i < 3 && cursor[0][2] + i < entries.length; ++i) {
                boolean rowIsWeapon = cursor[0][2] + i >= items.length;
                int rowId = rowIsWeapon ? weaponTable[entries[cursor[0][2] + i]][1] + 18 : (int) entries[cursor[0][2] + i];
                int rowSell;
                if (rowIsWeapon) {
                    rowSell = entries[cursor[0][2] + i];
                } else {
                    rowSell = rowId;
                }
                drawSprites(images[28], frameSets[28][this.engine.itemIcons[rowId]], 22, 208 - (43 + i * 20), frames[28], (byte) 1, 0, 0, 0, 0, 176, 208);
                if (i == cursor[0][1]) {
                    // A weapon row is coloured by rarityColor of its weaponTable type.
                    drawOutlinedText(labels[4][rowId], 79, 46 + i * 20, Graphics.TOP | Graphics.HCENTER, graphics, this.fonts[0], rowIsWeapon ? rarityColor(weaponTable[rowSell][1]) : 16646090, 0);
                } else {
                    drawText(labels[4][rowId], 79, 46 + i * 20, Graphics.TOP | Graphics.HCENTER, rowIsWeapon ? rarityColor(weaponTable[rowSell][1]) : 16646090, this.fonts[0]);
                }

                drawText("" + this.engine.sellPrice(rowIsWeapon ? 1 : 0, (byte) rowSell, 1), 131, 46 + i * 20, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
            }

            this.engine.drawSprite(actor.path[10], 22, -(43 + 20 * cursor[0][1]));
            this.drawScrollBar(images, 153, 42, cursor[0][0], entries.length, frames, frameSets);
            if (isWeapon) {
                drawWrappedText(graphics, "基础攻击" + this.engine.weaponPower[sellId] + "，" + labels[3][weaponTable[sellId][1]], 16646090, 28, 128, 20, 125, this.fonts[0]);
            } else {
                drawWrappedText(graphics, labels[5][itemId], 16646090, 28, 128, 20, 125, this.fonts[0]);
            }

            drawText("" + player.gold[0], 66, 171, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
        }

        // The sell confirmation reads the quantity from vars[8] and the total from player.gold[1],
        // as the buy screen does.
        if (result == 2) {
            drawSprites(images[27], frameSets[27][20], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
            drawSprites(images[27], frameSets[27][11], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
            drawText("您出售了" + this.engine.vars[8] + "个:", 88, 69, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
            drawSprites(images[28], frameSets[28][this.engine.itemIcons[itemId]], 45, 124, frames[28], (byte) 1, 0, 0, 0, 0, 176, 208);
            drawText(labels[4][itemId], 72, 88, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
            drawText("总价格:" + player.gold[1], 88, 107, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
            drawText("确定出售吗?", 88, 126, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
            drawSprites(images[27], frameSets[27][46], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
            drawSprites(images[27], frameSets[27][47], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
        }

        if (result == 3) {
            drawSprites(images[27], frameSets[27][20], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
            drawSprites(images[27], frameSets[27][10], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
            // kind 0 is a one-line message and kind 1 a two-line one.
            String[][] messages = {{"出售成功"}, {"装备中", "无法出售"}};
            if (kind == 1) {
                drawText(messages[kind][0], 88, 90, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                drawText(messages[kind][1], 88, 110, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
            } else {
                drawText(messages[kind][0], 88, 99, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
            }

            drawSprites(images[27], frameSets[27][16], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
        }

    }

    /**
     * Minimap. The room grid is drawn in 16-pixel cells around screen point (88, 80), with y
     * growing upward. Pass one draws white halos, pass two colours the rooms by visit and flags,
     * pass three draws the doors. Then come the player dot and either a legend (mode 0) or a hint
     * (mode 1).
     */
    public final void drawMinimap(Image[][] images, int mode, Actor actor, byte[][][] flags, byte[] mapEntries, byte[][] roomCells, byte[] visited, byte[] sizes, int playerX, int playerY, int offsetX, int offsetY, short[][][] frames, short[][][][] frameSets) {
        drawSprites(images[27], frameSets[27][18], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
        graphics.setColor(13673568);
        // Limits all map drawing to the 147x137 window at (16, 16).
        graphics.setClip(16, 16, 147, 137);

        int r;
        byte roomW;
        byte roomH;
        // mapEntries is read in groups of four: room size index, cell x, cell y and a fourth value
        // not read here. sizes holds a width and height pair per size index.
        for (r = 0; r < mapEntries.length; r += 4) {
            roomW = sizes[mapEntries[r] << 1];
            roomH = sizes[(mapEntries[r] << 1) + 1];
            graphics.setColor(16777215);
            // Shift binds looser than subtraction, so this is (cellX - offsetX) * 16. For example,
            // a room at x 3 with offsetX 1 starts at 88 + 32 = 120, and its halo extends 2 pixels
            // further on every side.
            graphics.fillRect(88 + (mapEntries[r + 1] - offsetX << 4) - 2, 80 - (mapEntries[r + 2] - offsetY + roomH << 4) - 2, (roomW << 4) + 4, (roomH << 4) + 4);
        }

        // Unvisited rooms are dark grey and visited rooms teal. flags[0], flags[1] and flags[2]
        // each list the room numbers of the current map that get special colours.
        for (r = 0; r < mapEntries.length; r += 4) {
            roomW = sizes[mapEntries[r] << 1];
            roomH = sizes[(mapEntries[r] << 1) + 1];
            graphics.setColor(4144959);
            if (visited[r / 4] == 1) {
                graphics.setColor(40764);
            }

            // The flag checks run in order, so a room in several lists takes the colour of the
            // last list that contains it.
            if (visited[r / 4] == 1) {
                if (GameUtils.indexOfByte((byte) (r / 4), flags[0][this.engine.currentMap]) >= 0) {
                    graphics.setColor(16711680);
                }

                if (GameUtils.indexOfByte((byte) (r / 4), flags[1][this.engine.currentMap]) >= 0) {
                    graphics.setColor(16758528);
                }

                if (GameUtils.indexOfByte((byte) (r / 4), flags[2][this.engine.currentMap]) >= 0) {
                    graphics.setColor(4044011);
                }
            }

            graphics.fillRect(88 + (mapEntries[r + 1] - offsetX << 4), 80 - (mapEntries[r + 2] - offsetY + roomH << 4), roomW << 4, roomH << 4);
            if (visited[r / 4] == 1) {
                graphics.setColor(16777215);
                graphics.drawRect(88 + (mapEntries[r + 1] - offsetX << 4), 80 - (mapEntries[r + 2] - offsetY + roomH << 4), roomW << 4, roomH << 4);
            }
        }

        // door markers: bit 8 right, 4 left, 1 top, 2 bottom
        for (r = 0; r < mapEntries.length; r += 4) {
            // roomCells[room] holds triples of cell x, cell y and door bits; unvisited rooms draw
            // no doors.
            for (int c = 0; c < roomCells[r / 4].length; c += 3) {
                if (visited[r / 4] != 0) {
                    byte cellX = roomCells[r / 4][c];
                    byte cellY = roomCells[r / 4][c + 1];
                    if ((roomCells[r / 4][c + 2] & 8) == 8) {
                        int lineX;
                        // A right door is a vertical line on the cell's right edge, inset 3 pixels
                        // top and bottom. Short white ticks cap both ends.
                        int lineX2 = lineX = 88 + (mapEntries[r + 1] + cellX + 1 - offsetX << 4);
                        int lineY1 = 80 - (mapEntries[r + 2] + cellY + 1 - offsetY << 4) + 3;
                        int lineY2 = 80 - (mapEntries[r + 2] + cellY - offsetY << 4) - 3;
                        graphics.setColor(24710);
                        graphics.drawLine(lineX, lineY1, lineX2, lineY2);
                        graphics.setColor(16777215);
                        graphics.drawLine(lineX - 1, lineY1, lineX + 1, lineY1);
                        graphics.drawLine(lineX - 1, lineY2, lineX + 1, lineY2);
                    }

                    if ((roomCells[r / 4][c + 2] & 4) == 4) {
                        int lineX;
                        int lineX2 = lineX = 88 + (mapEntries[r + 1] + cellX - offsetX << 4);
                        int lineY1 = 80 - (mapEntries[r + 2] + cellY + 1 - offsetY << 4) + 3;
                        int lineY2 = 80 - (mapEntries[r + 2] + cellY - offsetY << 4) - 3;
                        graphics.setColor(24710);
                        graphics.drawLine(lineX, lineY1, lineX2, lineY2);
                        graphics.setColor(16777215);
                        graphics.drawLine(lineX - 1, lineY1, lineX + 1, lineY1);
                        graphics.drawLine(lineX - 1, lineY2, lineX + 1, lineY2);
                    }

                    // Top and bottom doors are horizontal lines inset 3 pixels, with vertical
                    // ticks on both ends.
                    if ((roomCells[r / 4][c + 2] & 1) == 1) {
                        int lineX1 = 88 + (mapEntries[r + 1] + cellX - offsetX << 4) + 3;
                        int lineX2 = 88 + (mapEntries[r + 1] + cellX + 1 - offsetX << 4) - 3;
                        int lineY;
                        int lineY2 = lineY = 80 - (mapEntries[r + 2] + cellY + 1 - offsetY << 4);
                        graphics.setColor(24710);
                        graphics.drawLine(lineX1, lineY, lineX2, lineY2);
                        graphics.setColor(16777215);
                        graphics.drawLine(lineX1, lineY, lineX1, lineY2);
                        graphics.drawLine(lineX2, lineY, lineX2, lineY2);
                    }

                    if ((roomCells[r / 4][c + 2] & 2) == 2) {
                        int lineX1 = 88 + (mapEntries[r + 1] + cellX - offsetX << 4) + 3;
                        int lineX2 = 88 + (mapEntries[r + 1] + cellX + 1 - offsetX << 4) - 3;
                        int lineY;
                        int lineY2 = lineY = 80 - (mapEntries[r + 2] + cellY - offsetY << 4);
                        graphics.setColor(24710);
                        graphics.drawLine(lineX1, lineY, lineX2, lineY2);
                        graphics.setColor(16777215);
                        graphics.drawLine(lineX1, lineY, lineX1, lineY2);
                        graphics.drawLine(lineX2, lineY, lineX2, lineY2);
                    }
                }
            }
        }

        graphics.setColor(16711680);
        // The player position is scaled so that 176 world pixels across and 208 down become one
        // 16-pixel cell. For example, playerX 352 with offsetX 1 gives 88 + 32 - 16 = 104.
        graphics.fillRect(88 + ((playerX << 4) / 176 - (offsetX << 4)), 208 - ((playerY << 4) / 208 - (offsetY << 4)) - 128, 2, 2);
        // The pulsing ring grows by 2 per frame from radius 2 up to 10 and then restarts.
        GameUtils.drawCircle(88 + ((playerX << 4) / 176 - (offsetX << 4)), 208 - ((playerY << 4) / 208 - (offsetY << 4)) - 128, this.blinkPhase, 16777215, graphics);
        this.blinkPhase += 2;
        if (this.blinkPhase > 10) {
            this.blinkPhase = 2;
        }

        // The legend swatches reuse the flag colours: red for flags[0], 4044011 for flags[2] and
        // 16758528 for flags[1].
        if (mode == 0) {
            fillBox(0, 161, 176, 47, 0);
            graphics.setColor(16711680);
            graphics.fillRect(2, 173, 12, 12);
            graphics.setColor(4044011);
            graphics.fillRect(60, 173, 12, 12);
            graphics.setColor(16758528);
            graphics.fillRect(118, 173, 12, 12);
            graphics.setColor(13673568);
            graphics.drawString("BOSS", 15, 173, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("存档", 73, 173, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("传送", 131, 173, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("当前探索度:" + this.engine.explorePercent[this.engine.currentMap] + "%", 88, 207, Graphics.BOTTOM | Graphics.HCENTER);
            drawSprites(images[27], frameSets[27][48], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
            this.engine.drawSprite(actor.path[5], 0, 0);
        } else if (mode == 1) {
            drawText("按0键可查看小地图", 88, 163, Graphics.TOP | Graphics.HCENTER, 16777215, this.fonts[0]);
        }

    }

    /**
     * Boss room card. kind selects row kind - 12 of the table, so it must be 12 to 19. index
     * selects the drop name, its colour and its magic.
     */
    public final void drawBossInfo(Image[][] images, Actor actor, byte kind, int index, short[][][] frames, short[][][][] frameSets) {
        drawSprites(images[27], frameSets[27][12], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
        this.engine.drawSprite(actor.path[4], 0, 0);
        String[][] bossInfo = {{"头目房间:蛇怪", "推荐等级:12", "基础攻击:48~72"}, {"头目房间:守门人", "推荐等级:25", "基础攻击:96~144"}, {"头目房间:魔术师", "推荐等级:31", "基础攻击:160~240"}, {"头目房间:伯爵", "推荐等级:37", "基础攻击:192~288"}, {"头目房间:血池蛇怪", "推荐等级:50", "基础攻击:240~360"}, {"头目房间:魔界死神", "推荐等级:57", "基础攻击:288~432"}, {"头目房间:魔鬼伯爵", "推荐等级:65", "基础攻击:240~360"}, {"头目房间:地狱使者", "推荐等级:90", ""}};
        drawOutlinedText(bossInfo[kind - 12][0], 88, 50, Graphics.TOP | Graphics.HCENTER, graphics, this.fonts[0], 16646090, 0);
        setTextStyle(16646090, this.fonts[0]);
        graphics.drawString(bossInfo[kind - 12][1], 88, 68, Graphics.TOP | Graphics.HCENTER);
        // Rows 12 to 18 show a drop section; kind 19, whose row has an empty attack string, shows
        // only the room and level lines.
        if (kind >= 1 && kind <= 18) {
            graphics.drawString("头目掉落:", 35, 86, Graphics.TOP | Graphics.LEFT);
            drawText(this.engine.textTable[1][0][1][index], 88, 104, Graphics.TOP | Graphics.HCENTER, rarityColor(index), this.fonts[0]);
            drawText(bossInfo[kind - 12][2], 88, 122, Graphics.TOP | Graphics.HCENTER, 16711680, this.fonts[0]);
            // Column 12 of weaponTypeTable[index] gives the entry of the magic name table.
            drawText("魔法：" + this.engine.textTable[1][0][2][this.engine.weaponTypeTable[index][12]], 88, 140, Graphics.TOP | Graphics.HCENTER, 4044011, this.fonts[0]);
        }

    }

    /**
     * Ending text, centred on x 88. mode 0 also blacks out the bottom band and shows a skip hint.
     */
    public final void drawEnding(int mode) {
        graphics.setColor(13673568);
        graphics.setFont(this.fonts[0]);
        graphics.setClip(0, 0, 176, 183);
        String[] lines = {"恭喜您通关，地狱使者", "为何而来，艾米利亚究", "竟在哪，这一切的谜团", "终会被解开，欲知后事", "如何，请继续关注星辰", "互动《斩妖伏魔录4》。"};
        for (int i = 0; i < lines.length; ++i) {
            // The six lines start four font heights above y 104. For example, with fontHeight 16
            // they sit at y 40, 56 and so on down to 120.
            drawText(lines[i], 88, 104 - (this.fontHeight << 2) + this.fontHeight * i, Graphics.TOP | Graphics.HCENTER, 13673568, this.fonts[0]);
        }
        if (mode == 0) {
            fillBox(0, 178, 176, 30, 0);
            drawText("按0键跳过", 88, 183, Graphics.TOP | Graphics.HCENTER, 16777215, this.fonts[0]);
        }
    }

    /**
     * Game over box. kind 0 or 1 picks one of the two prompt pairs.
     */
    public final void drawGameOver(Image[][] images, byte kind, short[][][] frames, short[][][][] frameSets) {
        fillBox(0, 0, 176, 208, 0);
        drawSprites(images[27], frameSets[27][10], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
        String[][] prompts = {{"游戏结束", "是否继续?"}, {"是否使用", "复活药剂？"}};
        for (int i = 0; i < prompts.length; ++i) {
            drawText(prompts[kind][i], 88, 90 + i * 18, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
        }
        drawSprites(images[27], frameSets[27][16], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
        drawSprites(images[27], frameSets[27][47], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
    }

    /**
     * Script dialogs, chosen by stats[index][1]. Type 0 marks a spot above the player, 8 is a
     * plain text line, and 9 is a popup. Types 1 to 6, 15 and 16 are speech with an optional
     * portrait. index 0 or below draws nothing.
     */
    public final void drawScriptDialog(Actor actor, Actor otherActor, short kind, short result, int index, byte[][] stats, String[][][][] labelSets, Image[][] images, short[][][] frames, short[][][][] frameSets) {
        if (index > 0) {
            // Shows the text of the last caught exception before the new dialog.
            drawText(this.errorText, -20, -30, Graphics.TOP | Graphics.RIGHT, 16711680, this.fonts[0]);

            try {
                Object unused = null;
                // Type 0 draws only an overlay 50 units above the player position.
                if (stats[index][1] == 0) {
                    this.engine.drawSprite(actor.path[5], this.engine.player.posX, this.engine.player.posY + 50);
                    return;
                }

                // Type 8 picks a line by its row stats[index][2] and the text variant vars[43]. It
                // is only drawn when kind is above 0.
                if (stats[index][1] == 8) {
                    String text = labelSets[0][0][stats[index][2]][this.engine.vars[43]];
                    if (kind > 0) {
                        drawSprites(images[27], frameSets[27][49], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
                        if (result == 0) {
                            this.engine.drawSprite(otherActor.path[6], 0, 0);
                        }

                        setTextStyle(16646090, this.fonts[0]);
                        drawWrappedText(graphics, text, 16646090, 10, 116, 18, 161, this.fonts[0]);
                    }
                } else if (stats[index][1] == 9) {
                    // Type 9 popups only appear while screenStates[0] is 7.
                    if (this.engine.screenStates[0] == 7) {
                        drawSprites(images[27], frameSets[27][20], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
                        // Indexes 128 and 129 print the lines of labelSets[0][1] row
                        // stats[index][2]. Index 160 is the paid practice-area offer, and 116 to
                        // 125 announce a new weapon.
                        if (index != 128 && index != 129) {
                            if (index == 160) {
                                drawSprites(images[27], frameSets[27][20], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
                                drawSprites(images[27], frameSets[27][12], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
                                drawText("练级区拥有5倍经验！", 88, 54, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                                // menuChoice[0] values 6, 14 and 19 pick the recommended level
                                // line; other values show none.
                                if (this.engine.menuChoice[0] == 6) {
                                    drawText("适合15~30等级", 88, 72, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                                } else if (this.engine.menuChoice[0] == 14) {
                                    drawText("适合45~60等级", 88, 72, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                                } else if (this.engine.menuChoice[0] == 19) {
                                    drawText("适合70~90等级", 88, 72, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                                }

                                drawText("每次进入可以拥有", 88, 90, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                                drawText("5分钟的练级时间", 88, 108, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                                drawText("需要花费：" + this.engine.player.gold[1], 88, 126, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                                drawText("是否马上进入？", 88, 144, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                            } else if (index >= 116 && index <= 125) {
                                drawSprites(images[27], frameSets[27][12], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
                                // slot runs 0 to 9 and selects both the weapon name and its
                                // colour.
                                int slot = index - 116;
                                drawText("获得新武器:", 32, 54, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
                                drawText(labelSets[1][0][1][slot], 88, 72, Graphics.TOP | Graphics.HCENTER, rarityColor(slot), this.fonts[0]);
                                drawWrappedText(graphics, "基础攻击" + this.engine.weaponPower[this.engine.vars[12]] + "," + labelSets[1][0][3][slot], 16646090, 32, 90, 18, 112, this.fonts[0]);
                                // The full-level attack is shown as three times the base power of
                                // the weapon in vars[12].
                                drawText("满级攻击力:" + this.engine.weaponPower[this.engine.vars[12]] * 3, 32, 126, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
                                drawText("是否马上装备？", 88, 144, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                            }
                        } else {
                            drawSprites(images[27], frameSets[27][20], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
                            drawSprites(images[27], frameSets[27][10], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);

                            for (int slot = 0; slot < labelSets[0][1][stats[index][2]].length; ++slot) {
                                drawText(labelSets[0][1][stats[index][2]][slot], 88, 87 + slot * 20, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                            }
                        }

                        drawSprites(images[27], frameSets[27][16], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
                        drawSprites(images[27], frameSets[27][47], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
                    }
                } else if (stats[index][1] >= 1 && stats[index][1] <= 6 || stats[index][1] == 16 || stats[index][1] == 15) {
                    int kindIndex = 0;
                    switch (stats[index][1]) {
                        case 1:
                            kindIndex = 2;
                            break;
                        case 2:
                            kindIndex = 4;
                            break;
                        case 3:
                            kindIndex = 5;
                            break;
                        case 4:
                            kindIndex = 6;
                            break;
                        case 5:
                            kindIndex = 7;
                            break;
                        case 6:
                            kindIndex = 8;
                            break;
                        case 15:
                            kindIndex = 3;
                    }

                    // kind 0 draws only the other actor's marker, path 9, without the text box.
                    if (kind == 0) {
                        this.engine.drawSprite(otherActor.path[9], 0, 0);
                    } else {
                        drawSprites(images[27], frameSets[27][49], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
                        if (result == 0) {
                            this.engine.drawSprite(otherActor.path[6], 0, 0);
                        }

                        setTextStyle(16646090, this.fonts[0]);
                        short portrait;
                        // Entry 167 of type 16 shows quest text chosen by stateValues[10] instead of a
                        // table row.
                        if (stats[index][1] == 16 && index == 167) {
                            drawWrappedText(graphics, this.engine.messages[this.engine.stateValues[10]][0], 16646090, 10, 116, 18, 161, this.fonts[0]);
                        } else {
                            // first column names the portrait frame, negative for none
                            if ((portrait = Short.parseShort(labelSets[kindIndex][stats[index][2]][this.engine.vars[43]][0])) >= 0) {
                                drawSprites(images[31], frameSets[31][portrait], 0, 208, frames[31], (byte) 1, 0, 0, 0, 0, 176, 208);
                            }

                            drawWrappedText(graphics, labelSets[kindIndex][stats[index][2]][this.engine.vars[43]][1], 16646090, 10, 116, 18, 161, this.fonts[0]);
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure in the lookups, such as an index out of range or a bad number, ends
                // this frame's dialog. Its text is kept for later calls.
                this.errorText = e.toString();
                drawText(this.errorText, -20, -30, Graphics.TOP | Graphics.RIGHT, 16711680, this.fonts[0]);
            }

        }
    }

    // covers the whole screen with the given colour; alpha below 255 blends it in
    public static void drawFrameAlpha(int alpha, int color, int x, int y, int width, int height, Graphics target) {
        // DirectGraphics.fillPolygon accepts an ARGB colour, which is how the translucent fill is
        // done. At alpha 255 a plain fillRect is used instead.
        Graphics screen = graphics;
        // Row 0 holds the x and row 1 the y of the four screen corners, so the polygon covers the
        // whole 320x240 screen whatever x, y, width and height are.
        int[][] corners = {{0, 320, 320, 0}, {0, 0, 240, 240}};
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(screen);
        screen.setClip(0, 0, 320, 240);
        if (alpha < 255) {
            // The alpha goes into the top byte; for example, alpha 128 on black gives 0x80000000.
            // color must fit in 24 bits or it would change the alpha.
            directGraphics.fillPolygon(corners[0], 0, corners[1], 0, 4, (alpha << 24) + color);
        } else {
            screen.setColor(color);
            screen.fillRect(0, 0, 320, 240);
        }

    }

    // value counts 80 ms ticks; returns hours, minutes, seconds
    public final int[] splitTime(int value) {
        // For example, 1500 ticks are 120 seconds, giving {0, 2, 0}. Values above 26,843,545
        // overflow in value * 80.
        int[] parts = {0, 0, 0};
        int totalSeconds = value * 80 / 1000;
        parts[0] = totalSeconds / 3600;
        parts[1] = (totalSeconds - parts[0] * 3600) / 60;
        parts[2] = totalSeconds - parts[0] * 3600 - parts[1] * 60;
        return parts;
    }

    /**
     * Pads one-digit values with a leading zero, so 7 becomes "07" and 12 stays "12".
     */
    private static String twoDigits(int value) {
        return (value < 10 ? "0" : "") + value;
    }

    /**
     * Options screen: a title line, the music label, and a four-step volume meter after the label.
     */
    public final void drawOptionsScreen(Image[][] images, SoundPlayer sound, short[][][] frames, short[][][][] frameSets) {
        drawSprites(images[27], frameSets[27][0], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
        graphics.setFont(this.fonts[0]);
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(16646090);
        int stringWidth = this.fonts[0].stringWidth("背景音乐 : ");
        graphics.drawString("设置选项", 88, 40, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("背景音乐 : ", 46, 110, Graphics.TOP | Graphics.LEFT);
        // SoundPlayer.getVolume(1) gives how many of the bars are filled.
        byte volume = SoundPlayer.getVolume((byte) 1);
        int steps = 4;
        byte level = volume;
        int activeColor = 16646090;
        int fillColor = 16646090;
        int labelY = 110;
        int barX = stringWidth + 46;
        graphics.setColor(activeColor);
        int barBottom = labelY + fonts[0].getHeight() - 3;

        int k;
        // Bar k is 4 pixels wide and 4 * (k + 1) tall, placed 5 pixels apart with bottoms aligned
        // at barBottom. Bar 0 is 4 tall and bar 3 is 16.
        for (k = 0; k < steps; ++k) {
            graphics.drawRect(barX + k * 5, barBottom - (k + 1 << 2), 4, k + 1 << 2);
        }

        graphics.setColor(fillColor);

        // A volume of 2 fills the first two bars, leaving the rest as outlines.
        for (k = 0; k < level; ++k) {
            graphics.fillRect(barX + k * 5, barBottom - (k + 1 << 2), 4, k + 1 << 2);
        }

        graphics.setClip(0, 0, 176, 208);
        drawSprites(images[27], frameSets[27][48], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
    }

    /**
     * Help pages: page 0 lists the controls and page 1 is a wrapped story paragraph. Any other
     * page shows only the frame and the page counter.
     */
    public final void drawHelpPage(Image[][] images, Actor actor, int page, int pageCount, short[][][] frames, short[][][][] frameSets) {
        drawSprites(images[27], frameSets[27][0], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
        int i;
        switch (page) {
            case 0:
                graphics.setFont(this.fonts[0]);
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(16646090);
                String[] lines = {"4,6 --- 左右跑动", "5 --- 武器攻击", "攻击中按后退可闪避", "2 --- 向上跳跃", "1,3 --- 左右斜跳", "在空中可以二次跳跃", "9 --- 使用魔法", "8 --- 下蹲", "双击8键可以下跳", "0 --- 查看地图"};

                for (i = 0; i < lines.length; ++i) {
                    // Lines are packed one pixel tighter than the font height so that all ten fit
                    // on the panel.
                    graphics.drawString(lines[i], 30, 25 + i * (this.fontHeight - 1), Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 1:
                graphics.setFont(this.fonts[0]);
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(16646090);
                drawWrappedText(graphics, "笼罩城堡的浓雾掩盖了多少不为人知的真相。异域小岛上究竟发生了什么骇人听闻的故事。蛇怪，死神，地狱使者。这些传说中的妖魔鬼怪为什么会出现。想要追寻这一切的真相，就和我们的主人公蒙塔诺一起拿起武器战斗吧。", 16646090, 20, 25, this.fontHeight, 141, this.fonts[0]);
                break;
            default:
                break;
        }

        graphics.setFont(this.fonts[0]);
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(16646090);
        // Shown as page + 1 over pageCount, on the bottom text row.
        graphics.drawString(page + 1 + "/" + pageCount, 88, 208 - this.fontHeight + 2, Graphics.TOP | Graphics.HCENTER);
        this.pageFrame = ++this.pageFrame > 3 ? 0 : this.pageFrame;
        // The page arrows overlay is placed on the same row as the counter.
        this.engine.drawSprite(actor.path[13], 0, -(208 - this.fontHeight + 2));
        drawSprites(images[27], frameSets[27][48], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
    }

    /**
     * Fixed information lines, centred at a 16-pixel pitch, over the standard panel frame.
     */
    public final void drawContactScreen(Image[][] images, short[][][] frames, short[][][][] frameSets) {
        drawSprites(images[27], frameSets[27][0], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
        String[] lines = {"斩妖伏魔录3", "客服电话：", "010-55501234", "内容提供：星辰互动"};
        graphics.setClip(0, 0, 176, 208);
        graphics.setFont(this.fonts[0]);
        graphics.setColor(16646090);

        for (int i = 0; i < lines.length; ++i) {
            graphics.drawString(lines[i], 88, 24 + i * 16, Graphics.TOP | Graphics.HCENTER);
        }

        drawSprites(images[27], frameSets[27][48], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
    }

    /**
     * The platform calls this when the canvas becomes visible again; the engine resumes.
     */
    public final void showNotify() {
        this.engine.resumeGame();
    }

    /**
     * The platform calls this when the canvas is hidden, for example by an incoming call; the
     * engine pauses.
     */
    public final void hideNotify() {
        this.engine.pauseGame();
    }

    /**
     * Colour by rarity tier: 0 white, 1 to 3 one shade, 4 to 6 another, 7 to 9 a third. Any other
     * value, negatives included, gets the default 16646090.
     */
    public static int rarityColor(int rarity) {
        int color = 16646090;
        switch (rarity) {
            case 0:
                color = 16777215;
                break;
            case 1:
            case 2:
            case 3:
                color = 6674541;
                break;
            case 4:
            case 5:
            case 6:
                color = 4044011;
                break;
            case 7:
            case 8:
            case 9:
                color = 11689977;
        }

        return color;
    }

    /**
     * Draws the text twice in shadowColor, one pixel down and one pixel right, then once in color
     * on top. Afterwards the previous colour is restored, but not the font or clip.
     */
    public static void drawOutlinedText(String text, int x, int y, int anchor, Graphics target, Font font, int color, int shadowColor) {
        int savedColor = target.getColor();
        target.setFont(font);
        target.setClip(0, 0, 320, 240);
        int[][] offsets = {{0, 1}, {1, 0}};
        target.setColor(shadowColor);

        for (int k = 0; k < offsets.length; ++k) {
            target.drawString(text, x + offsets[k][0], y + offsets[k][1], anchor);
        }

        target.setColor(color);
        target.drawString(text, x, y, anchor);
        target.setColor(savedColor);
    }

    // "#n" breaks the line, "#<digit>" switches to that entry of the colour table
    public static void drawWrappedText(Graphics target, String text, int color, int x, int y, int lineHeight, int maxWidth, Font font) {
        char[] punctuation = {'，', '。', '！', '？', '…', '—', ',', '.', '!', '?'};
        int lineWidth = 0;
        int colorMarkCount = 0;
        int breakMarkCount = 0;
        int lineIndex = 0;
        int[] colors = {color, 16711680, 5302767};
        int colorIndex = 0;
        String work = text;
        StringBuffer buffer = new StringBuffer();
        target.setColor(color);
        target.setFont(font);
        target.setClip(0, 0, 320, 240);

        int scanPos;
        // First pass over a copy: counts the break and colour markers to size the arrays. Each
        // marker removed is two characters, the '#' and the one after it.
        for (; (scanPos = work.indexOf("#")) != -1; work = work.substring(0, scanPos) + work.substring(scanPos + 2, work.length())) {
            if (work.charAt(scanPos + 1) == 'n') {
                ++breakMarkCount;
            } else {
                ++colorMarkCount;
            }
        }

        int[][] colorMarks = new int[2][colorMarkCount];
        int[] breakMarks = new int[breakMarkCount];
        int colorCount = 0;
        int breakCount = 0;

        int markPos;
        // Second pass records where each marker was, as positions in the text with earlier markers
        // already removed. For example, "AB#nCD" becomes "ABCD" with a break before index 2. A '#'
        // as the last character would throw here.
        for (; (markPos = text.indexOf("#")) != -1; text = text.substring(0, markPos) + text.substring(markPos + 2, text.length())) {
            if (text.charAt(markPos + 1) == 'n') {
                breakMarks[breakCount] = markPos;
                ++breakCount;
            } else {
                colorMarks[0][colorCount] = markPos;
                // The digit after '#' indexes colors: 0 is the base colour, 1 red and 2 blue-grey.
                // A larger digit throws when it is applied.
                colorMarks[1][colorCount] = Integer.parseInt(text.substring(markPos + 1, markPos + 2));
                ++colorCount;
            }
        }

        char[] chars = text.toCharArray();

        for (int k = 0; k < chars.length; ++k) {
            char c = chars[k];
            // At a colour mark, the text gathered so far is flushed in the old colour before
            // switching. Marks are consumed in order as k increases.
            if (GameUtils.indexOfInt(k, colorMarks[0]) >= 0) {
                if (buffer.length() > 0) {
                    target.drawString(buffer.toString(), x + lineWidth, y + lineIndex * lineHeight, Graphics.TOP | Graphics.RIGHT);
                    buffer.delete(0, buffer.length());
                }

                target.setColor(colors[colorMarks[1][colorIndex]]);
                ++colorIndex;
            }

            // A break at the very start of a line is ignored, so it never produces an empty line.
            if (GameUtils.indexOfInt(k, breakMarks) >= 0 && lineWidth != 0) {
                if (buffer.length() > 0) {
                    target.drawString(buffer.toString(), x + lineWidth, y + lineIndex * lineHeight, Graphics.TOP | Graphics.RIGHT);
                    buffer.delete(0, buffer.length());
                }

                lineWidth = 0;
                ++lineIndex;
            }

            // Wraps when the next character would reach maxWidth, hanging a punctuation mark on
            // the current line instead of starting a new line with it.
            if (lineWidth + font.charWidth(c) >= maxWidth) {
                // punctuation may hang past the right edge instead of starting a new line
                if (k != chars.length - 1 && GameUtils.indexOfChar(chars[k], punctuation) >= 0) {
                    buffer.append(chars[k]);
                    int lineEnd = lineWidth + font.charWidth(c);
                    target.drawString(buffer.toString(), x + lineEnd, y + lineIndex * lineHeight, Graphics.TOP | Graphics.RIGHT);
                    ++lineIndex;
                    lineWidth = 0;
                    buffer.delete(0, buffer.length());
                } else {
                    // Normal wrap: flush the line and start the next with the character that did
                    // not fit.
                    target.drawString(buffer.toString(), x + lineWidth, y + lineIndex * lineHeight, Graphics.TOP | Graphics.RIGHT);
                    ++lineIndex;
                    buffer.delete(0, buffer.length());
                    buffer.append(chars[k]);
                    lineWidth = 0 + font.charWidth(c);
                }
            } else {
                buffer.append(c);
                lineWidth += font.charWidth(c);
            }
            // Only the final character triggers drawing the last partial line, wrapped or not.
            // An empty text therefore draws nothing.
            if (k >= chars.length - 1) {
                target.drawString(buffer.toString(), x + lineWidth, y + lineIndex * lineHeight, Graphics.TOP | Graphics.RIGHT);
            }
        }

    }

    /**
     * Seeds the marquees when a screen that uses them is entered. Horizontal scrolling starts at
     * offset 88 over the selected description's character count times charWidth. Vertical
     * scrolling starts at 30 over the page's line count times 18.
     */
    public final void updateScroll() {
        if (this.engine.modes[0] == 11 && this.engine.itemKinds[this.engine.currentSlot] == 24 || this.engine.modes[0] == 28) {
            this.scrollX[0] = 88;
            this.scrollX[1] = this.charWidth * this.engine.textTable[1][0][7][this.engine.enchantIds[this.engine.choices[this.engine.currentSlot][this.engine.animFrames[this.engine.currentSlot]][0]]].length();
        }

        if (this.engine.modes[0] == 11 && this.engine.itemKinds[this.engine.currentSlot] == 25) {
            // Rows pair a line count with the lines the box shows. Scrolling is armed only when
            // the count is larger; for example, {44, 3} gives a scroll length of 792 and {4, 4}
            // leaves scrollY unchanged.
            int[][] limits = {{4, 4}, {5, 4}, {44, 3}, {22, 3}, {10, 3}, {3, 4}, {4, 4}, {4, 4}, {4, 4}, {4, 4}, {4, 4}};
            if (limits[this.engine.codexPages[this.engine.choices[this.engine.currentSlot][this.engine.animFrames[this.engine.currentSlot]][0]]][0] > limits[this.engine.codexPages[this.engine.choices[this.engine.currentSlot][this.engine.animFrames[this.engine.currentSlot]][0]]][1]) {
                this.scrollY[0] = 30;
                this.scrollY[1] = limits[this.engine.codexPages[this.engine.choices[this.engine.currentSlot][this.engine.animFrames[this.engine.currentSlot]][0]]][0] * 18;
            }
        }

    }

    /**
     * Draws one string clipped to the box (x, y, width, height), then restores the caller's clip
     * and colour. Mode 0 scrolls horizontally with scrollX[0], using offset as a base x. Mode 1
     * scrolls vertically with scrollY[0], using offset as a base y.
     */
    private void drawAlignedText(int mode, int x, int y, int width, int height, int offset, String text, int color) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int savedColor = graphics.getColor();
        graphics.setClip(x, y, width, height);
        graphics.setColor(color);
        if (mode == 0) {
            // The x is offset + width - scrollX[0]. For example, offset 23, width 130 and scroll
            // 88 give x 65.
            graphics.drawString(text, offset + width - this.scrollX[0], y, Graphics.TOP | Graphics.LEFT);
        } else if (mode == 1) {
            graphics.drawString(text, x, offset + height - this.scrollY[0], Graphics.TOP | Graphics.LEFT);
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        graphics.setColor(savedColor);
    }

    /**
     * Purchase information pages. payPage 0 lists the intro lines, and payPage 1 shows the offer
     * for index. The total argument selects a status popup drawn over the page.
     */
    public final void drawMessagePage(Image[][] images, int index, int total, int sent, String[][] labels, short[][][] frames, short[][][][] frameSets) {
        drawSprites(images[27], frameSets[27][0], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
        int i;
        if (this.engine.payPage == 0) {
            setTextStyle(16646090, this.fonts[0]);
            for (i = 0; i < this.engine.payIntro.length; ++i) {
                graphics.drawString(this.engine.payIntro[i], 26, 32 + (i << 4), Graphics.TOP | Graphics.LEFT);
            }

            drawOutlinedText("4、6可左右翻页", 88, 32 + (this.engine.payIntro.length << 4), Graphics.TOP | Graphics.HCENTER, graphics, this.fonts[0], 16646090, 16758528);
        } else if (this.engine.payPage == 1) {
            // Offers 5 and 6 are a weapon. vars[85] picks its type, and
            // mapObjects[currentMap][0][1] holds its power scale at [6] and its enchant ids at [7]
            // to [9].
            if (index >= 5 && index <= 6) {
                drawSprites(images[28], frameSets[28][this.engine.weaponIcons[this.engine.vars[85]]], 26, 178, frames[28], (byte) 1, 0, 0, 0, 0, 176, 208);
                drawText(this.engine.textTable[1][0][1][this.engine.vars[85]], 51, 32, Graphics.TOP | Graphics.LEFT, rarityColor(this.engine.vars[85]), this.fonts[0]);
                // Two percentages are applied; for example, base 40, scale 150 and baseDamage[4]
                // 200 give 40 * 150 * 200 / 10000 = 120.
                drawText("攻:" + this.engine.baseStats[this.engine.vars[85]][0] * this.engine.mapObjects[this.engine.currentMap][0][1][6] * this.engine.baseDamage[4] / 10000, 51 + this.charWidth * 5, 32, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
                drawText("附魔:", 26, 48, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);

                for (i = 0; i < 3; ++i) {
                    drawSprites(images[28], frameSets[28][this.engine.enchantIcons[this.engine.mapObjects[this.engine.currentMap][0][1][i + 7]]], 26 + (this.charWidth << 1) + 5, 208 - (48 + (i << 4) - 2), frames[28], (byte) 1, 0, 0, 0, 0, 176, 208);
                    drawText(this.engine.textTable[1][0][0][this.engine.mapObjects[this.engine.currentMap][0][1][i + 7]], 26 + (this.charWidth << 1) + 5 + 25, 48 + (i << 4), Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
                }

                setTextStyle(16646090, this.fonts[0]);
                graphics.drawString("(你现在的武器攻击:" + this.engine.weaponPower[this.engine.player.currentAction] * this.engine.baseDamage[this.engine.partyData[this.engine.player.currentAction][2]] / 100, 26, 96, Graphics.TOP | Graphics.LEFT);
                // chargeProgress[index] holds the total at [2] and the amount paid at [3], both in
                // hundredths. For example, 400 is shown as 4.
                graphics.drawString("只需" + this.engine.chargeProgress[index][2] / 100 + "元,就可获得此武器", 26, 112, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("需发送" + this.engine.stepValue + "条短信，共" + (this.engine.chargeProgress[index][2] - this.engine.chargeProgress[index][3]) / 100 + "元。", 26, 128, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("已交付金额：" + this.engine.chargeProgress[index][3] / 100 + "/" + this.engine.chargeProgress[index][2] / 100 + "元。", 26, 144, Graphics.TOP | Graphics.LEFT);
                // sent is the count still to send, so the number already sent is stepValue - sent.
                graphics.drawString("已发送：" + (this.engine.stepValue - sent) + "/" + this.engine.stepValue + "条短信。", 26, 160, Graphics.TOP | Graphics.LEFT);
                drawOutlinedText("4、6可左右翻页", 88, 176, Graphics.TOP | Graphics.HCENTER, graphics, this.fonts[0], 16646090, 16758528);
            } else {
                if (index == 1 || index == 4) {
                    drawSprites(images[27], frameSets[27][21], 0, 208 - 46, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
                } else if (index == 2) {
                    drawSprites(images[27], frameSets[27][21], 0, 208 - 62, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
                }

                setTextStyle(16646090, this.fonts[0]);

                for (i = 0; i < labels[index].length; ++i) {
                    graphics.drawString(labels[index][i], 26, 32 + (i << 4), Graphics.TOP | Graphics.LEFT);
                }

                // The payment lines continue at the 16-pixel pitch directly below the offer's own
                // lines.
                graphics.drawString("需发送" + this.engine.stepValue + "条短信，共" + (this.engine.chargeProgress[index][2] - this.engine.chargeProgress[index][3]) / 100 + "元。", 26, 32 + (labels[index].length << 4), Graphics.TOP | Graphics.LEFT);
                graphics.drawString("已交付金额：" + this.engine.chargeProgress[index][3] / 100 + "/" + this.engine.chargeProgress[index][2] / 100 + "元。", 26, 32 + (labels[index].length + 1 << 4), Graphics.TOP | Graphics.LEFT);
                graphics.drawString("已发送：" + (this.engine.stepValue - sent) + "/" + this.engine.stepValue + "条短信。", 26, 32 + (labels[index].length + 2 << 4), Graphics.TOP | Graphics.LEFT);
                drawOutlinedText("4、6可左右翻页", 88, 32 + (labels[index].length + 3 << 4), Graphics.TOP | Graphics.HCENTER, graphics, this.fonts[0], 16646090, 16758528);
            }
        }

        drawSprites(images[27], frameSets[27][16], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
        drawSprites(images[27], frameSets[27][47], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
        // Popup states: 1 sending, 2 success, 3 failure, 4 success with more messages left to
        // send. Any other value draws no popup.
        switch (total) {
            case 1:
                drawSprites(images[27], frameSets[27][20], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
                drawSprites(images[27], frameSets[27][10], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
                drawText("发送中...", 88, 86, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                break;
            case 2:
                drawSprites(images[27], frameSets[27][20], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
                drawSprites(images[27], frameSets[27][10], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
                drawText("购买成功", 88, 86, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                drawSprites(images[27], frameSets[27][16], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
                break;
            case 3:
                drawSprites(images[27], frameSets[27][20], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
                drawSprites(images[27], frameSets[27][10], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
                drawText("购买失败", 88, 86, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                drawSprites(images[27], frameSets[27][16], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
                break;
            case 4:
                drawSprites(images[27], frameSets[27][20], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
                drawSprites(images[27], frameSets[27][11], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
                drawText("购买成功", 88, 66, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                drawText("您还需发送" + sent + "条信息", 88, 84, Graphics.TOP | Graphics.HCENTER, 16711680, this.fonts[0]);
                drawText("是否发送？", 88, 102, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                drawSprites(images[27], frameSets[27][16], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
                drawSprites(images[27], frameSets[27][47], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
                break;
            default:
                break;
        }

    }

    /**
     * Selection pages: mode 0 lists the bosses with a cursor, mode 1 shows one page of the text
     * chosen by cursor[0][0].
     */
    public final void drawSelectMenu(Image[][] images, Actor actor, byte mode, byte[][] cursor, String[][] labels, int page, int pageCount, int pageSize, short[][][] frames, short[][][][] frameSets) {
        drawSprites(images[27], frameSets[27][0], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
        setTextStyle(16646090, this.fonts[0]);
        if (mode == 0) {
            String[] bosses = {"头目一：蛇怪", "头目二：死神", "头目三：魔术师", "头目四：伯爵"};
            graphics.drawString("请选择查看的头目", 88, 27, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("28键移动,5键查看", 88, 27 + (bosses.length + 3) * 18, Graphics.TOP | Graphics.HCENTER);
            // The cursor bar is at y 61 + 18 * cursor[0][0], three pixels above the matching name
            // at 64 + 18 * i.
            drawSprites(images[27], frameSets[27][21], 0, 208 - (61 + cursor[0][0] * 18), frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
            for (int i = 0; i < bosses.length; ++i) {
                graphics.drawString(bosses[i], 55, 64 + i * 18, Graphics.TOP | Graphics.LEFT);
            }
            this.engine.drawSprite(actor.path[12], 0, 0);
            drawSprites(images[27], frameSets[27][16], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
            drawSprites(images[27], frameSets[27][47], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
            return;
        }
        if (mode == 1) {
            // Draws rows pageSize * page up to the next page or the end of the list. For example,
            // pageSize 11 and page 1 of a 15-line text give rows 11 to 14 at y 27 to 72.
            for (int i = pageSize * page; i < (labels[cursor[0][0]].length > pageSize * (page + 1) ? pageSize * (page + 1) : labels[cursor[0][0]].length); ++i) {
                graphics.drawString(labels[cursor[0][0]][i], 25, 27 + (i - pageSize * page) * 15, Graphics.TOP | Graphics.LEFT);
            }
            setTextStyle(16777215, this.fonts[0]);
            graphics.drawString(page + 1 + "/" + pageCount, 88, 208 - this.fontHeight + 2, Graphics.TOP | Graphics.HCENTER);
            this.engine.drawSprite(actor.path[13], 0, -(208 - this.fontHeight + 2));
            drawSprites(images[27], frameSets[27][48], 0, 208, frames[27], (byte) 1, 0, 0, 0, 0, 176, 208);
        }

    }

    /**
     * Title menu. When vars[73] is 1 it draws the menu item frames, a blinking image and, in mode
     * 1, a confirmation box; otherwise it draws a single overlay. Overlay path 2 is always drawn
     * last, on top.
     */
    public final void drawTitleMenu(final Image[] images, final byte[][] menuState, final int mode, final Actor actor, final Image[][] imageSets, final short[][][] clipData, final short[][][][] frameData) {
        this.engine.drawSprite(actor.path[3], 88, -104);
        if (this.engine.vars[73] == 1) {
            this.engine.drawSprite(actor.path[1], 88, -104);
            // Which cursor mapping is used depends on vars[34]; the shorter one drops frame set 2.
            if (this.engine.vars[34] > 0) {
                this.drawSprites(imageSets[33], frameData[33][this.menuOrder[menuState[0][0]]], 88, 104, clipData[33], (byte)1, 0, 0, 0, 0, 176, 208);
            }
            else {
                this.drawSprites(imageSets[33], frameData[33][this.shortMenuOrder[menuState[0][0]]], 88, 104, clipData[33], (byte)1, 0, 0, 0, 0, 176, 208);
            }
            // Alternates images 5 and 6 in the bottom-right corner on successive calls.
            ++this.blinkFrame;
            this.blinkFrame = ((this.blinkFrame < 2) ? this.blinkFrame : 0);
            GameScreen.graphics.setClip(0, 0, 176, 208);
            if (this.blinkFrame == 0) {
                GameScreen.graphics.drawImage(images[5], 176, 206, Graphics.BOTTOM | Graphics.RIGHT);
            }
            else {
                GameScreen.graphics.drawImage(images[6], 176, 206, Graphics.BOTTOM | Graphics.RIGHT);
            }
            // The confirmation box covers the bottom 52 pixels, with its outline inset to 175x51
            // so that it stays on screen.
            if (mode == 1) {
                fillBox(0, 156, 176, 52, 0);
                drawFrame(0, 156, 175, 51, 16646090);
                final String[] lines = { "\u65b0\u6e38\u620f\u4f1a\u6e05\u9664\u65e7\u5b58\u6863", "\u662f\u5426\u786e\u5b9a?" };
                for (int line = 0; line < lines.length; ++line) {
                    this.drawText(lines[line], 88, 166 + line * 14, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                }
                this.drawText("\u662f", 5, 208 - this.fontHeight, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
                // The right soft-key label starts one character width plus 5 from the right edge,
                // mirroring the 5-pixel inset of the left one.
                this.drawText("\u5426", 176 - this.charWidth - 5, 208 - this.fontHeight, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
            }
        }
        else {
            this.engine.drawSprite(actor.path[0], 88, -104);
        }
        this.engine.drawSprite(actor.path[2], 88, -104);
    }

    /**
     * Online score screens. The background is tiled from image 0 of set 27 over a fixed area,
     * frame set 0 goes on top, and the text for screen flag 41, 43, 44, 45 or 46 is drawn after
     * it. Unknown flags show only the background.
     */
    public final void drawDialog(int flag, int score[],
            String inputText, boolean sent, byte cursorItem, Font font,
            Image fullImages[][], short frameFill[][][],
            short spriteOffsets[][][][]) {
        Image panelImages[] = fullImages[27];
        short panelFrames[][] = frameFill[27];
        // A 214x271 tile area at (13, 26); the clip stops the last tiles from overflowing it.
        int areaHeight = 271;
        int areaWidth = 214;
        int areaTop = 26;
        int areaLeft = 13;
        short frames[][] = panelFrames;
        int frameIndex = 27;
        Image tileImages[] = panelImages;
        // The tile size comes from entry 27 of set 27's size table, while the image drawn is entry
        // 0. Neither dimension may be 0.
        short tileWidth = frames[frameIndex][3];
        short tileHeight = frames[frameIndex][4];
        graphics.setClip(areaLeft, areaTop, areaWidth + 1, areaHeight + 1);
        // The loop runs one more time than fits whole. For example, tiles 32 high give 271 / 32 +
        // 1 = 9 rows, and the clip trims the last.
        for (int row = 0; row <= areaHeight / tileHeight; row++) {
            for (int col = 0; col <= areaWidth / tileWidth; col++) {
                GameUtils.drawImage(graphics, tileImages[0], areaLeft + col * tileWidth, areaTop + row * tileHeight, Graphics.TOP | Graphics.LEFT, 0);
            }
        }
        drawSprites(fullImages[27], spriteOffsets[27][0], 0, 208, frameFill[27], (byte) 1, 0, 0, 0, 0, 176, 208);
        graphics.setClip(0, 0, 176, 208);
        graphics.setFont(font);
        graphics.setColor(0xffffff);
        // Fixed order: entry 0 is the left soft-key label and entry 1 the right.
        byte keyOrder[] = {0, 1};
        switch (flag) {
            default:
                break;

            // Score summary, with the first promo line in red and two soft-key labels.
            case 41: // ')'
                String promoLines[] = {
                    "免费上传(不含通信费)", "QQ游戏积分，挑战QQ手", "游PK台，PK英雄榜，", "赢取大奖！"
                };
                graphics.setColor(0xffffff);
                graphics.drawString("QQ游戏积分", 88, 0 + lineGap, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(
                        new StringBuffer().append("累计最高分:").append(score[1]).append("分").toString(),
                        88, 40, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(
                        new StringBuffer().append("QQ游戏积分:").append(score[1]).append("分").toString(),
                        88, 60, Graphics.TOP | Graphics.HCENTER);
                for (int i = 0; i < promoLines.length; i++) {
                    if (i == 0) {
                        graphics.setColor(0xff0000);
                    } else {
                        graphics.setColor(0xffffff);
                    }
                    graphics.drawString(promoLines[i], 25, 80 + i * 20, Graphics.TOP | Graphics.LEFT);
                }
                String uploadKeys[] = {
                    "免费上传", "返回游戏"
                };
                graphics.setColor(0xffffff);
                graphics.drawString(uploadKeys[keyOrder[0]], 2, 206, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString(uploadKeys[keyOrder[1]], 174, 206, Graphics.BOTTOM | Graphics.RIGHT);
                break;

            // Login prompt: two text lines, a heading and soft keys.
            case 43: // '+'
                String loginKeys[] = {
                    "登陆", "取消"
                };
                String loginLines[] = {
                    "可登陆QQ手游PK台", "查看QQ游戏积分排名。"
                };
                for (int i = 0; i < loginLines.length; i++) {
                    graphics.drawString(loginLines[i], 30, 40 + i * 20, Graphics.TOP | Graphics.LEFT);
                }
                graphics.setColor(0xffffff);
                graphics.drawString("QQ手游PK台", 88, 0 + lineGap, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(loginKeys[keyOrder[0]], 2, 206, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString(loginKeys[keyOrder[1]], 174, 206, Graphics.BOTTOM | Graphics.RIGHT);
                break;

            // Scoring rules text, with only a right-hand back label.
            case 44: // ','
                String ruleLines[] = {
                    "积分说明：", "关卡解锁度得分:30x关卡解", "锁度,武器收集度得分:30x",
                    "武器收集度,附魔收集度得", "分:40x附魔收集度,不足一", "分时舍掉,总分100分.游戏",
                    "分数与QQ积分,兑换比例为", "1:1,赶快行动，上传积分,", "赢取大奖！"
                };
                String backKeys[] = {
                    "", "返回"
                };
                for (int i = 0; i < ruleLines.length; i++) {
                    graphics.drawString(ruleLines[i], 22, 20 + i * 17 + 5, Graphics.TOP | Graphics.LEFT);
                }
                graphics.setColor(0xffffff);
                graphics.drawString("积分兑换规则", 88, 0 + lineGap, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(backKeys[keyOrder[1]], 174, 206, Graphics.BOTTOM | Graphics.RIGHT);
                break;

            // Number entry. inputText is drawn in a white box at (70, 87), with a hint that '*'
            // deletes.
            case 45: // '-'
                String line = "上传积分";
                graphics.drawString(line, 88, 0 + lineGap, Graphics.TOP | Graphics.HCENTER);
                line = "请输入您的QQ号参与QQ";
                graphics.drawString(line, 25, 48, Graphics.TOP | Graphics.LEFT);
                line = "游戏积分榜排名。";
                graphics.drawString(line, 25, 67, Graphics.TOP | Graphics.LEFT);
                line = "QQ号:";
                graphics.drawString(line, 25, 95, Graphics.TOP | Graphics.LEFT);
                line = "*号为退格键";
                graphics.drawString(line, 88, 115, Graphics.TOP | Graphics.HCENTER);
                String confirmKeys[] = {
                    "确定", "取消"
                };
                graphics.setColor(0xffffff);
                graphics.drawString(confirmKeys[keyOrder[0]], 2, 206, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString(confirmKeys[keyOrder[1]], 174, 206, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.setColor(0xffffff);
                graphics.fillRect(70, 87, 98, 20);
                graphics.setColor(0xa85b2b);
                graphics.drawString(inputText, 75, 89, Graphics.TOP | Graphics.LEFT);
                break;

            // Upload result: sent chooses between the success and failure lines.
            case 46: // '.'
                String resultKeys[] = {
                    "", "返回"
                };
                if (sent) {
                    String successLines[] = {
                        "恭喜您", "积分已成功上传!"
                    };
                    for (int i = 0; i < successLines.length; i++) {
                        graphics.drawString(successLines[i], 88, 50 + i * 25, Graphics.TOP | Graphics.HCENTER);
                    }
                } else {
                    graphics.drawString("积分上传失败!", 88, 84, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString("请按返回键", 88, 109, Graphics.TOP | Graphics.HCENTER);
                }
                graphics.setColor(0xffffff);
                graphics.drawString(resultKeys[keyOrder[1]], 174, 206, Graphics.BOTTOM | Graphics.RIGHT);
                break;
        }
        // Every screen except the result screen gets a pair of arrows that shifts by two spaces
        // every four frames.
        if (flag == 45 || flag == 43 || flag == 44 || flag == 41) {
            arrowFrame++;
            arrowFrame = arrowFrame >= 8 ? 0 : arrowFrame;
            String arrows = null;
            if (arrowFrame < 4) {
                arrows = "<<                                    >>";
            } else {
                arrows = "<<                                  >>";
            }
            drawOutlinedText(arrows, 84, 16, Graphics.BOTTOM | Graphics.HCENTER, graphics, font, 0xffffff, 0);
        }
    }

    /**
     * Hands the URL to the platform. Any exception, including one for an unsupported request, is
     * swallowed, so the caller gets no result.
     */
    public final void openUrl(String url) {
        try {
            midlet.platformRequest(url);
        } catch (Exception e) {
        }
    }

    /**
     * Promotion screen for three apps. index 0 to 2 picks the banner image, its four text lines
     * and the highlighted character. Each call also steps the loading bar and the blinking side
     * arrows.
     */
    public final void drawTitleScreen(Image images[], int index) {
        // The bar advances 2 per call. On reaching barMax, engine.level cycles 0, 1, 2 and the bar
        // restarts. barMax must be non-zero or the fill width below divides by zero.
        if (frame < barMax) {
            frame += 2;
        } else if (frame >= barMax) {
            if (engine.level < 2) {
                engine.level++;
            } else if (engine.level >= 2) {
                engine.level = 0;
            }
            frame = 0;
        }
        graphics.setColor(0);
        graphics.setClip(0, 0, 176, 208);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(0xffffff);
        graphics.setFont(fonts[0]);
        // Shift binds looser than subtraction, so x is (176 - width) / 2, which centres the
        // banner.
        graphics.drawImage(images[index], 176 - images[index].getWidth() >> 1, 0, 0);
        String[] appIntroList = null;
        // index must be 0..2; it also selects engine.characterImages and the highlighted slot.
        switch (index) {
            case 0:
                String[] firstIntro = {
                    "斩妖伏魔录2", "巅峰动作游戏！", "体验无尽爽快！", "免费下载(不含通信费)"
                };
                appIntroList = firstIntro;
                break;

            case 1:
                String[] secondIntro = {
                    "七神器-羿神之弓", "全新游戏模式！", "挑战海量BOSS！", "免费下载(不含通信费)"
                };
                appIntroList = secondIntro;
                break;

            case 2:
                String[] thirdIntro = {
                    "亲手打造您的妖兽", "亲手熔炼您的武器", "修仙炼妖传闪亮登场", "免费下载(不含通信费)"
                };
                appIntroList = thirdIntro;
                break;
        }
        if (appIntroList != null) {
            for (int i = 0; i < appIntroList.length; i++) {
                graphics.drawString(appIntroList[i], 88, images[index].getHeight() + 5 + i * 20, Graphics.TOP | Graphics.HCENTER);
            }
        }
        graphics.setColor(0xdf0024);
        // Fill width scales to barWidth. Example: barMax 100, barWidth 120, frame 50 gives
        // 60 pixels. 182 starts the fill 3 pixels right of the frame's left edge.
        graphics.fillRect(182 - engine.bigImage.getWidth() >> 1, 175, frame * barWidth / barMax, 7);
        graphics.drawImage(engine.bigImage, 176 - engine.bigImage.getWidth() >> 1, 175, 0);
        // All three character slots are drawn in their second image, 35 pixels apart. The selected
        // slot is then redrawn with its first image on top.
        for (int slot = 0; slot < 3; slot++) {
            graphics.drawImage(engine.characterImages[slot][1], 40 + slot * 35, 145, 0);
        }
        graphics.drawImage(engine.characterImages[index][0], 40 + index * 35, 145, 0);
        graphics.setFont(fonts[0]);
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0xffffff);
        graphics.drawString("免费下载", 2, 206, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString("退出", 174, 206, Graphics.BOTTOM | Graphics.RIGHT);
        graphics.setFont(fonts[0]);
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0xd0a460);
        // blinkPhase 0 and 1 draw the arrows 5 pixels further in than phases 2 and 3, making them
        // pulse every two frames.
        blinkPhase++;
        if (blinkPhase > 3) {
            blinkPhase = 0;
        }
        if (blinkPhase < 2) {
            graphics.drawImage(images[3], 30, 165, Graphics.BOTTOM | Graphics.RIGHT);
            graphics.drawImage(images[4], 166, 165, Graphics.BOTTOM | Graphics.RIGHT);
        } else {
            graphics.drawImage(images[3], 25, 165, Graphics.BOTTOM | Graphics.RIGHT);
            graphics.drawImage(images[4], 171, 165, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Forwards the raw key code to the engine as the pressed key and marks it down (1).
     */
    public final void keyPressed(int key) {
        this.engine.setPressedKey(key);
        this.engine.setStatus(key, 1);
    }

    /**
     * Clears the engine's pressed key and marks this key up (0).
     */
    public final void keyReleased(int key) {
        this.engine.clearPressedKey();
        this.engine.setStatus(key, 0);
    }
}
