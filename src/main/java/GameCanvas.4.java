/*
 * Draws the game's full-screen views on a 176x208 canvas: an exploration map of rooms and doors, a
 * boss or title screen with a yes/no prompt, a boss information panel, the ending text, a
 * game-over or revive prompt, and event dialogs. All drawing goes through the static graphics
 * field, so it must be assigned before any draw method runs. Each view is built in layers:
 * background frames from image set 27 via drawTiles, then actor sprites via state.drawSprite, then
 * text. A few fields carry animation from one call to the next, and toHourMinSec turns a tick
 * count into hours, minutes and seconds.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable
{
    /**
     * Game state read by most draw methods for the current area, vars, text tables, item stats and
     * sprite drawing.
     */
    public GameState state;
    
    public GameMIDlet midlet;
    public boolean paused;
    /**
     * Shared by every instance method here and by fillScreenOverlay, which draws through this
     * field rather than its own graphics parameter.
     */
    static Graphics graphics;
    /**
     * Radius of the pulsing ring around the player marker on the map. It starts at 0, so the first
     * map frame draws radius 0 and later frames cycle as described below.
     */
    private int ringRadius;
    /**
     * Used to right-align the second prompt label: its x is 176 - charWidth - 5, so with charWidth
     * 12 it starts at x 159.
     */
    int charWidth;
    /**
     * Used both as a line spacing for the ending text and as the distance of the prompt labels
     * above the bottom edge, which sit at y 208 - buttonY.
     */
    int buttonY;
    private int timer;
    
    public Font[] fonts;
    /**
     * Maps the boss screen's selected menu entry to a frame index in frameData[33]. This table is
     * used when vars[34] > 0, and shortMenuOrder is used otherwise.
     */
    private int[] menuOrder;
    private int[] shortMenuOrder;
    /**
     * Text of the last exception caught in drawItemDialog. It is drawn in red at (-20, -30),
     * anchored top-right, at the start of every later call that has an event.
     */
    private String errorMessage;
    private int[] values;
    private int index;
    /**
     * Alternates between 0 and 1 on each boss screen frame to pick which of two images blinks at
     * the bottom right.
     */
    private int blinkFrame;
    private int count;
    
    /**
     * Map cells are 16 px per room unit, centred on (88, 80) for the origin. A room's screen x is
     * 88 + ((roomX - originX) << 4), and its top y is 80 - ((roomY - originY + height) << 4),
     * because map y grows upward. For example, a room at (2, 1) of size 3x2 with origin (0, 0)
     * fills x 120..168 and y 32..64. The rooms array holds four bytes per room: a size index into
     * roomSizes (width, height pairs), then x and y. visited and roomDoors are indexed by room /
     * 4.
     */
    public final void drawExploreMap(final Image[][] images, final int mode, final Actor actor, final byte[][][] roomMarkers, final byte[] rooms, final byte[][] roomDoors, final byte[] visited, final byte[] roomSizes, final int playerX, final int playerY, final int originX, final int originY, final short[][][] clipData, final short[][][][] frameData) {
        this.drawTiles(images[27], frameData[27][18], 0, 208, clipData[27], (byte)1, 0, 0, 0, 0, 176, 208);
        GameCanvas.graphics.setColor(13673568);
        // Keeps the rooms, doors and player marker inside the map panel, away from the frame and
        // the legend bar.
        GameCanvas.graphics.setClip(16, 16, 147, 137);
        // The first pass paints white rectangles 2 px larger on each side, so that the coloured
        // fills of the second pass leave a white border around each room.
        for (int room = 0; room < rooms.length; room += 4) {
            final byte width = roomSizes[rooms[room] << 1];
            final byte height = roomSizes[(rooms[room] << 1) + 1];
            GameCanvas.graphics.setColor(16777215);
            GameCanvas.graphics.fillRect(88 + (rooms[room + 1] - originX << 4) - 2, 80 - (rooms[room + 2] - originY + height << 4) - 2, (width << 4) + 4, (height << 4) + 4);
        }
        for (int room = 0; room < rooms.length; room += 4) {
            final byte width = roomSizes[rooms[room] << 1];
            final byte height = roomSizes[(rooms[room] << 1) + 1];
            // Unvisited rooms are grey and visited ones teal. For visited rooms the three marker
            // lists are checked in order, so a room listed in several keeps the colour of the last
            // list that matches (list 2 beats list 1, which beats list 0).
            GameCanvas.graphics.setColor(4144959);
            if (visited[room / 4] == 1) {
                GameCanvas.graphics.setColor(40764);
            }
            if (visited[room / 4] == 1) {
                if (ArrayUtil.indexOf((byte)(room / 4), roomMarkers[0][this.state.currentArea]) >= 0) {
                    GameCanvas.graphics.setColor(16711680);
                }
                if (ArrayUtil.indexOf((byte)(room / 4), roomMarkers[1][this.state.currentArea]) >= 0) {
                    GameCanvas.graphics.setColor(16758528);
                }
                if (ArrayUtil.indexOf((byte)(room / 4), roomMarkers[2][this.state.currentArea]) >= 0) {
                    GameCanvas.graphics.setColor(4044011);
                }
            }
            // The second rectangle is outlined in white only for visited rooms, which separates
            // adjacent visited rooms.
            GameCanvas.graphics.fillRect(88 + (rooms[room + 1] - originX << 4), 80 - (rooms[room + 2] - originY + height << 4), width << 4, height << 4);
            if (visited[room / 4] == 1) {
                GameCanvas.graphics.setColor(16777215);
                GameCanvas.graphics.drawRect(88 + (rooms[room + 1] - originX << 4), 80 - (rooms[room + 2] - originY + height << 4), width << 4, height << 4);
            }
        }
        // door flags: 8 = right edge, 4 = left edge, 1 = top edge, 2 = bottom edge
        for (int room = 0; room < rooms.length; room += 4) {
            // Doors are stored as triplets (cell x, cell y, edge flags) relative to their room's
            // origin. Doors are drawn only for rooms with a nonzero visited entry.
            for (int door = 0; door < roomDoors[room / 4].length; door += 3) {
                if (visited[room / 4] != 0) {
                    final byte doorX = roomDoors[room / 4][door];
                    final byte doorY = roomDoors[room / 4][door + 1];
                    if ((roomDoors[room / 4][door + 2] & 0x8) == 0x8) {
                        final int x1;
                        // A right-edge door is a vertical line on the cell's right boundary, inset
                        // 3 px at each end, with short white caps. For a room at (2, 1), door cell
                        // (0, 0) and origin (0, 0), x = 88 + (3 << 4) = 136, and the line runs
                        // from y 51 to y 61.
                        final int x2 = x1 = 88 + (rooms[room + 1] + doorX + 1 - originX << 4);
                        final int y1 = 80 - (rooms[room + 2] + doorY + 1 - originY << 4) + 3;
                        final int y2 = 80 - (rooms[room + 2] + doorY - originY << 4) - 3;
                        GameCanvas.graphics.setColor(24710);
                        GameCanvas.graphics.drawLine(x1, y1, x2, y2);
                        GameCanvas.graphics.setColor(16777215);
                        GameCanvas.graphics.drawLine(x1 - 1, y1, x1 + 1, y1);
                        GameCanvas.graphics.drawLine(x1 - 1, y2, x1 + 1, y2);
                    }
                    if ((roomDoors[room / 4][door + 2] & 0x4) == 0x4) {
                        final int x1;
                        // A left-edge door uses the same inset line on the cell's left boundary
                        // (doorX without the +1).
                        final int x2 = x1 = 88 + (rooms[room + 1] + doorX - originX << 4);
                        final int y1 = 80 - (rooms[room + 2] + doorY + 1 - originY << 4) + 3;
                        final int y2 = 80 - (rooms[room + 2] + doorY - originY << 4) - 3;
                        GameCanvas.graphics.setColor(24710);
                        GameCanvas.graphics.drawLine(x1, y1, x2, y2);
                        GameCanvas.graphics.setColor(16777215);
                        GameCanvas.graphics.drawLine(x1 - 1, y1, x1 + 1, y1);
                        GameCanvas.graphics.drawLine(x1 - 1, y2, x1 + 1, y2);
                    }
                    if ((roomDoors[room / 4][door + 2] & 0x1) == 0x1) {
                        final int x1 = 88 + (rooms[room + 1] + doorX - originX << 4) + 3;
                        final int x2 = 88 + (rooms[room + 1] + doorX + 1 - originX << 4) - 3;
                        final int y1;
                        final int y2 = y1 = 80 - (rooms[room + 2] + doorY + 1 - originY << 4);
                        GameCanvas.graphics.setColor(24710);
                        GameCanvas.graphics.drawLine(x1, y1, x2, y2);
                        GameCanvas.graphics.setColor(16777215);
                        GameCanvas.graphics.drawLine(x1, y1, x1, y2);
                        GameCanvas.graphics.drawLine(x2, y1, x2, y2);
                    }
                    if ((roomDoors[room / 4][door + 2] & 0x2) == 0x2) {
                        final int x1 = 88 + (rooms[room + 1] + doorX - originX << 4) + 3;
                        final int x2 = 88 + (rooms[room + 1] + doorX + 1 - originX << 4) - 3;
                        final int y1;
                        // A bottom-edge door lies on the cell's lower boundary, using doorY
                        // instead of doorY + 1.
                        final int y2 = y1 = 80 - (rooms[room + 2] + doorY - originY << 4);
                        GameCanvas.graphics.setColor(24710);
                        GameCanvas.graphics.drawLine(x1, y1, x2, y2);
                        GameCanvas.graphics.setColor(16777215);
                        GameCanvas.graphics.drawLine(x1, y1, x1, y2);
                        GameCanvas.graphics.drawLine(x2, y1, x2, y2);
                    }
                }
            }
        }
        GameCanvas.graphics.setColor(16711680);
        // The player position is scaled so that 176 world pixels across and 208 down each become
        // one 16 px cell. For example, playerX 264 with originX 0 gives 264*16/176 = 24, so x =
        // 112. The y expression equals 80 minus the scaled offset, matching the room formula.
        GameCanvas.graphics.fillRect(88 + ((playerX << 4) / 176 - (originX << 4)), 208 - ((playerY << 4) / 208 - (originY << 4)) - 128, 2, 2);
        ArrayUtil.drawRing(88 + ((playerX << 4) / 176 - (originX << 4)), 208 - ((playerY << 4) / 208 - (originY << 4)) - 128, this.ringRadius, 16777215, GameCanvas.graphics);
        // ringRadius steps through 2, 4, 6, 8, 10 and then wraps to 2, advancing once per call.
        this.ringRadius += 2;
        if (this.ringRadius > 10) {
            this.ringRadius = 2;
        }
        // Mode 0 draws the full legend bar with three colour keys that reuse the marker colours
        // (lists 0, 2 and 1, from left to right) and the area's exploration percentage, then
        // overlays frame 48 and sprite 5. Mode 1 draws only the bottom hint line. Any other mode
        // leaves the map without a bar.
        if (mode == 0) {
            fillBox(0, 161, 176, 47, 0);
            GameCanvas.graphics.setColor(16711680);
            GameCanvas.graphics.fillRect(2, 173, 12, 12);
            GameCanvas.graphics.setColor(4044011);
            GameCanvas.graphics.fillRect(60, 173, 12, 12);
            GameCanvas.graphics.setColor(16758528);
            GameCanvas.graphics.fillRect(118, 173, 12, 12);
            GameCanvas.graphics.setColor(13673568);
            GameCanvas.graphics.drawString("BOSS", 15, 173, Graphics.TOP | Graphics.LEFT);
            GameCanvas.graphics.drawString("\u5b58\u6863", 73, 173, Graphics.TOP | Graphics.LEFT);
            GameCanvas.graphics.drawString("\u4f20\u9001", 131, 173, Graphics.TOP | Graphics.LEFT);
            GameCanvas.graphics.drawString("\u5f53\u524d\u63a2\u7d22\u5ea6:" + this.state.exploreRates[this.state.currentArea] + "%", 88, 207, Graphics.BOTTOM | Graphics.HCENTER);
            this.drawTiles(images[27], frameData[27][48], 0, 208, clipData[27], (byte)1, 0, 0, 0, 0, 176, 208);
            this.state.drawSprite(actor.sprites[5], 0, 0);
        }
        else if (mode == 1) {
            this.drawText("\u63090\u952e\u53ef\u67e5\u770b\u5c0f\u5730\u56fe", 88, 163, Graphics.TOP | Graphics.HCENTER, 16777215, this.fonts[0]);
        }
    }
    /**
     * Sprites are layered with sprite 3 first and sprite 2 last, with sprite 1 or sprite 0 between
     * them depending on vars[73]. All of them are drawn at (88, -104).
     */
    public final void drawBossScreen(final Image[] images, final byte[][] menuState, final int mode, final Actor actor, final Image[][] imageSets, final short[][][] clipData, final short[][][][] frameData) {
        this.state.drawSprite(actor.sprites[3], 88, -104);
        if (this.state.vars[73] == 1) {
            this.state.drawSprite(actor.sprites[1], 88, -104);
            if (this.state.vars[34] > 0) {
                this.drawTiles(imageSets[33], frameData[33][this.menuOrder[menuState[0][0]]], 88, 104, clipData[33], (byte)1, 0, 0, 0, 0, 176, 208);
            }
            else {
                this.drawTiles(imageSets[33], frameData[33][this.shortMenuOrder[menuState[0][0]]], 88, 104, clipData[33], (byte)1, 0, 0, 0, 0, 176, 208);
            }
            // Increments and wraps at 2, so blinkFrame runs 1, 0, 1, 0… from its initial 0 and
            // swaps images[5] and images[6] on every call.
            ++this.blinkFrame;
            this.blinkFrame = ((this.blinkFrame < 2) ? this.blinkFrame : 0);
            // Resets the clip to the full screen, because earlier drawing may have narrowed it and
            // the blinking image sits in the bottom-right corner.
            GameCanvas.graphics.setClip(0, 0, 176, 208);
            if (this.blinkFrame == 0) {
                GameCanvas.graphics.drawImage(images[5], 176, 206, Graphics.BOTTOM | Graphics.RIGHT);
            }
            else {
                GameCanvas.graphics.drawImage(images[6], 176, 206, Graphics.BOTTOM | Graphics.RIGHT);
            }
            // Mode 1 overlays a confirmation box with two text lines at y 166 and 180, a left
            // label at x 5 and a right-aligned label, both at y 208 - buttonY.
            if (mode == 1) {
                fillBox(0, 156, 176, 52, 0);
                drawFrame(0, 156, 175, 51, 16646090);
                final String[] lines = { "\u65b0\u6e38\u620f\u4f1a\u6e05\u9664\u65e7\u5b58\u6863", "\u662f\u5426\u786e\u5b9a?" };
                for (int line = 0; line < lines.length; ++line) {
                    drawText(lines[line], 88, 166 + line * 14, Graphics.TOP | Graphics.HCENTER, 16646090, fonts[0]);
                }
                drawText("\u662f", 5, 208 - buttonY, Graphics.TOP | Graphics.LEFT, 16646090, fonts[0]);
                drawText("\u5426", 176 - charWidth - 5, 208 - buttonY, Graphics.TOP | Graphics.LEFT, 16646090, fonts[0]);
            }
        }
        else {
            this.state.drawSprite(actor.sprites[0], 88, -104);
        }
        this.state.drawSprite(actor.sprites[2], 88, -104);
    }
    /**
     * The rows of bossInfo are selected by roomType - 12, so roomType 12 through 19 pick rows 0
     * through 7. Each row holds a name line (drawn outlined at y 50), a second line (at y 68) and
     * an attack-range line.
     */
    public final void drawMonsterInfo(final Image[][] images, final Actor actor, final byte roomType, final int itemIndex, final short[][][] clipData, final short[][][][] frameData) {
        this.drawTiles(images[27], frameData[27][12], 0, 208, clipData[27], (byte)1, 0, 0, 0, 0, 176, 208);
        this.state.drawSprite(actor.sprites[4], 0, 0);
        final String[][] bossInfo = { { "\u5934\u76ee\u623f\u95f4:\u86c7\u602a", "\u63a8\u8350\u7b49\u7ea7:12", "\u57fa\u7840\u653b\u51fb:48~72" }, { "\u5934\u76ee\u623f\u95f4:\u5b88\u95e8\u4eba", "\u63a8\u8350\u7b49\u7ea7:25", "\u57fa\u7840\u653b\u51fb:96~144" }, { "\u5934\u76ee\u623f\u95f4:\u9b54\u672f\u5e08", "\u63a8\u8350\u7b49\u7ea7:31", "\u57fa\u7840\u653b\u51fb:160~240" }, { "\u5934\u76ee\u623f\u95f4:\u4f2f\u7235", "\u63a8\u8350\u7b49\u7ea7:37", "\u57fa\u7840\u653b\u51fb:192~288" }, { "\u5934\u76ee\u623f\u95f4:\u8840\u6c60\u86c7\u602a", "\u63a8\u8350\u7b49\u7ea7:50", "\u57fa\u7840\u653b\u51fb:240~360" }, { "\u5934\u76ee\u623f\u95f4:\u9b54\u754c\u6b7b\u795e", "\u63a8\u8350\u7b49\u7ea7:57", "\u57fa\u7840\u653b\u51fb:288~432" }, { "\u5934\u76ee\u623f\u95f4:\u9b54\u9b3c\u4f2f\u7235", "\u63a8\u8350\u7b49\u7ea7:65", "\u57fa\u7840\u653b\u51fb:240~360" }, { "\u5934\u76ee\u623f\u95f4:\u5730\u72f1\u4f7f\u8005", "\u63a8\u8350\u7b49\u7ea7:90", "" } };
        drawOutlinedString(bossInfo[roomType - 12][0], 88, 50, Graphics.TOP | Graphics.HCENTER, GameCanvas.graphics, this.fonts[0], 16646090, 0);
        this.setTextStyle(16646090, this.fonts[0]);
        GameCanvas.graphics.drawString(bossInfo[roomType - 12][1], 88, 68, Graphics.TOP | Graphics.HCENTER);
        // With roomType 19 (the last row, whose third string is empty) this block is skipped, so
        // only rows 0 through 6 show the drop, attack and magic lines.
        if (roomType >= 1 && roomType <= 18) {
            GameCanvas.graphics.drawString("\u5934\u76ee\u6389\u843d:", 35, 86, Graphics.TOP | Graphics.LEFT);
            // The item's name is coloured by getLevelColor(itemIndex). Column 12 of the item's
            // stats selects the magic name from textTable[1][0][2].
            this.drawText(this.state.textTable[1][0][1][itemIndex], 88, 104, Graphics.TOP | Graphics.HCENTER, getLevelColor(itemIndex), this.fonts[0]);
            this.drawText(bossInfo[roomType - 12][2], 88, 122, Graphics.TOP | Graphics.HCENTER, 16711680, this.fonts[0]);
            this.drawText("\u9b54\u6cd5\uff1a" + this.state.textTable[1][0][2][this.state.itemStats[itemIndex][12]], 88, 140, Graphics.TOP | Graphics.HCENTER, 4044011, this.fonts[0]);
        }
    }
    /**
     * The six lines start at 104 - 4*buttonY and are spaced buttonY apart. For example, buttonY 16
     * puts them at y 40 through 120. The clip to height 183 keeps them above the hint bar.
     */
    public final void drawEndingText(final int mode) {
        GameCanvas.graphics.setColor(13673568);
        GameCanvas.graphics.setFont(this.fonts[0]);
        GameCanvas.graphics.setClip(0, 0, 176, 183);
        final String[] lines = { "\u606d\u559c\u60a8\u901a\u5173\uff0c\u5730\u72f1\u4f7f\u8005", "\u4e3a\u4f55\u800c\u6765\uff0c\u827e\u7c73\u5229\u4e9a\u7a76", "\u7adf\u5728\u54ea\uff0c\u8fd9\u4e00\u5207\u7684\u8c1c\u56e2", "\u7ec8\u4f1a\u88ab\u89e3\u5f00\uff0c\u6b32\u77e5\u540e\u4e8b", "\u5982\u4f55\uff0c\u8bf7\u7ee7\u7eed\u5173\u6ce8\u661f\u6d77", "\u4e92\u52a8\u300a\u65a9\u5996\u4f0f\u9b54\u5f554\u300b\u3002" };
        for (int line = 0; line < lines.length; ++line) {
            this.drawText(lines[line], 88, 104 - (this.buttonY << 2) + line * this.buttonY, Graphics.TOP | Graphics.HCENTER, 13673568, this.fonts[0]);
        }
        // Mode 0 adds a black bar with a hint line at y 183.
        if (mode == 0) {
            fillBox(0, 178, 176, 30, 0);
            this.drawText("\u63090\u952e\u8df3\u8fc7", 88, 183, Graphics.TOP | Graphics.HCENTER, 16777215, this.fonts[0]);
        }
    }
    /**
     * promptType selects one of two prompts of two lines each (0 or 1), drawn at y 90 and 108.
     * Frames 16 and 47 are drawn after the text, so they overlay it.
     */
    public final void drawGameOverPrompt(final Image[][] images, final byte promptType, final short[][][] clipData, final short[][][][] frameData) {
        fillBox(0, 0, 176, 208, 0);
        this.drawTiles(images[27], frameData[27][10], 0, 208, clipData[27], (byte)1, 0, 0, 0, 0, 176, 208);
        final String[][] prompts = { { "\u6e38\u620f\u7ed3\u675f", "\u662f\u5426\u7ee7\u7eed?" }, { "\u662f\u5426\u4f7f\u7528", "\u590d\u6d3b\u836f\u5242\uff1f" } };
        for (int line = 0; line < prompts[promptType].length; ++line) {
            this.drawText(prompts[promptType][line], 88, 90 + line * 18, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
        }
        this.drawTiles(images[27], frameData[27][16], 0, 208, clipData[27], (byte)1, 0, 0, 0, 0, 176, 208);
        this.drawTiles(images[27], frameData[27][47], 0, 208, clipData[27], (byte)1, 0, 0, 0, 0, 176, 208);
    }
    /**
     * events[eventId] holds the event type at [1] and a text index at [2], while vars[43] picks
     * the text variant. Only eventId > 0 draws anything. Every exception thrown while drawing is
     * caught, and its text is kept in errorMessage and shown in red.
     */
    public final void drawItemDialog(final Actor actor, final Actor dialogActor, final short dialogState, final short pageState, final int eventId, final byte[][] events, final String[][][][] texts, final Image[][] images, final short[][][] clipData, final short[][][][] frameData) {
        if (eventId > 0) {
            this.drawText(this.errorMessage, -20, -30, Graphics.TOP | Graphics.RIGHT, 16711680, this.fonts[0]);
            try {
                String message = null;
                // Type 0 draws only sprite 5 at the player's position, 50 px lower, and returns
                // before any dialog frame.
                if (events[eventId][1] == 0) {
                    this.state.drawSprite(actor.sprites[5], this.state.player.x, this.state.player.y + 50);
                    return;
                }
                if (events[eventId][1] == 8) {
                    message = texts[0][0][events[eventId][2]][this.state.vars[43]];
                    // A dialogState of 0 draws nothing for this type. Otherwise frame 49 is drawn,
                    // then sprite 6 only on pageState 0, then the text wrapped with the same box
                    // arguments (10, 116, 18, 161) used by the other dialog branches.
                    if (dialogState > 0) {
                        this.drawTiles(images[27], frameData[27][49], 0, 208, clipData[27], (byte)1, 0, 0, 0, 0, 176, 208);
                        if (pageState == 0) {
                            this.state.drawSprite(dialogActor.sprites[6], 0, 0);
                        }
                        this.setTextStyle(16646090, this.fonts[0]);
                        drawWrappedText(GameCanvas.graphics, message, 16646090, 10, 116, 18, 161, this.fonts[0]);
                    }
                }
                else if (events[eventId][1] == 9) {
                    // Type 9 draws only while sceneModes[0] is 7. Every sub-case then ends with
                    // frames 16 and 47 on top.
                    if (this.state.sceneModes[0] == 7) {
                        this.drawTiles(images[27], frameData[27][20], 0, 208, clipData[27], (byte)1, 0, 0, 0, 0, 176, 208);
                        if (eventId == 128 || eventId == 129) {
                            this.drawTiles(images[27], frameData[27][20], 0, 208, clipData[27], (byte)1, 0, 0, 0, 0, 176, 208);
                            this.drawTiles(images[27], frameData[27][10], 0, 208, clipData[27], (byte)1, 0, 0, 0, 0, 176, 208);
                            for (int line = 0; line < texts[0][1][events[eventId][2]].length; ++line) {
                                this.drawText(texts[0][1][events[eventId][2]][line], 88, 87 + line * 20, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                            }
                        }
                        else if (eventId == 160) {
                            this.drawTiles(images[27], frameData[27][20], 0, 208, clipData[27], (byte)1, 0, 0, 0, 0, 176, 208);
                            this.drawTiles(images[27], frameData[27][12], 0, 208, clipData[27], (byte)1, 0, 0, 0, 0, 176, 208);
                            this.drawText("\u7ec3\u7ea7\u533a\u62e5\u67095\u500d\u7ecf\u9a8c\uff01", 88, 54, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                            // areaTypes[0] values 6, 14 and 19 each add their own line at y 72.
                            // Other values leave that line empty.
                            if (this.state.areaTypes[0] == 6) {
                                this.drawText("\u9002\u540815~30\u7b49\u7ea7", 88, 72, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                            }
                            else if (this.state.areaTypes[0] == 14) {
                                this.drawText("\u9002\u540845~60\u7b49\u7ea7", 88, 72, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                            }
                            else if (this.state.areaTypes[0] == 19) {
                                this.drawText("\u9002\u540870~90\u7b49\u7ea7", 88, 72, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                            }
                            this.drawText("\u6bcf\u6b21\u8fdb\u5165\u53ef\u4ee5\u62e5\u6709", 88, 90, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                            this.drawText("5\u5206\u949f\u7684\u7ec3\u7ea7\u65f6\u95f4", 88, 108, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                            this.drawText("\u9700\u8981\u82b1\u8d39\uff1a" + this.state.player.prices[1], 88, 126, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                            this.drawText("\u662f\u5426\u9a6c\u4e0a\u8fdb\u5165\uff1f", 88, 144, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                        }
                        else if (eventId >= 116 && eventId <= 125) {
                            this.drawTiles(images[27], frameData[27][12], 0, 208, clipData[27], (byte)1, 0, 0, 0, 0, 176, 208);
                            // Events 116 through 125 map to weapon indexes 0 through 9; for
                            // example, eventId 119 gives weaponIndex 3.
                            final int weaponIndex = eventId - 116;
                            this.drawText("\u83b7\u5f97\u65b0\u6b66\u5668:", 32, 54, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
                            this.drawText(texts[1][0][1][weaponIndex], 88, 72, Graphics.TOP | Graphics.HCENTER, getLevelColor(weaponIndex), this.fonts[0]);
                            drawWrappedText(GameCanvas.graphics, "\u57fa\u7840\u653b\u51fb" + this.state.baseAttack[this.state.vars[12]] + "," + texts[1][0][3][weaponIndex], 16646090, 32, 90, 18, 112, this.fonts[0]);
                            // The second value shown is three times the base attack, so a base
                            // attack of 40 displays 120.
                            this.drawText("\u6ee1\u7ea7\u653b\u51fb\u529b:" + (this.state.baseAttack[this.state.vars[12]] * 3), 32, 126, Graphics.TOP | Graphics.LEFT, 16646090, this.fonts[0]);
                            this.drawText("\u662f\u5426\u9a6c\u4e0a\u88c5\u5907\uff1f", 88, 144, Graphics.TOP | Graphics.HCENTER, 16646090, this.fonts[0]);
                        }
                        this.drawTiles(images[27], frameData[27][16], 0, 208, clipData[27], (byte)1, 0, 0, 0, 0, 176, 208);
                        this.drawTiles(images[27], frameData[27][47], 0, 208, clipData[27], (byte)1, 0, 0, 0, 0, 176, 208);
                    }
                }
                else if ((events[eventId][1] >= 1 && events[eventId][1] <= 6) || events[eventId][1] == 16 || events[eventId][1] == 15) {
                    // maps the event type to its text group
                    int textGroup = 0;
                    // Type 16 has no case here and keeps textGroup 0; for example, type 3 maps to
                    // group 5.
                    switch (events[eventId][1]) {
                        case 15: {
                            textGroup = 3;
                            break;
                        }
                        case 1: {
                            textGroup = 2;
                            break;
                        }
                        case 2: {
                            textGroup = 4;
                            break;
                        }
                        case 3: {
                            textGroup = 5;
                            break;
                        }
                        case 4: {
                            textGroup = 6;
                            break;
                        }
                        case 5: {
                            textGroup = 7;
                            break;
                        }
                        case 6: {
                            textGroup = 8;
                            break;
                        }
                    }
                    // A dialogState of 0 shows sprite 9 only; the text box is drawn only when
                    // dialogState is not 0.
                    if (dialogState == 0) {
                        this.state.drawSprite(dialogActor.sprites[9], 0, 0);
                    }
                    else {
                        this.drawTiles(images[27], frameData[27][49], 0, 208, clipData[27], (byte)1, 0, 0, 0, 0, 176, 208);
                        if (pageState == 0) {
                            this.state.drawSprite(dialogActor.sprites[6], 0, 0);
                        }
                        this.setTextStyle(16646090, this.fonts[0]);
                        // Event 167 of type 16 takes its text from questTexts, selected by
                        // progress[10], instead of the text tables.
                        if (events[eventId][1] == 16 && eventId == 167) {
                            drawWrappedText(GameCanvas.graphics, this.state.questTexts[this.state.progress[10]][0], 16646090, 10, 116, 18, 161, this.fonts[0]);
                        }
                        else {
                            final short portraitFrame;
                            // Entry [0] of each text record is a frame number as a string. A
                            // negative value, such as "-1", skips the portrait, while a string
                            // that doesn't parse throws NumberFormatException, which the catch
                            // below records.
                            if ((portraitFrame = Short.parseShort(texts[textGroup][events[eventId][2]][this.state.vars[43]][0])) >= 0) {
                                this.drawTiles(images[31], frameData[31][portraitFrame], 0, 208, clipData[31], (byte)1, 0, 0, 0, 0, 176, 208);
                            }
                            drawWrappedText(GameCanvas.graphics, texts[textGroup][events[eventId][2]][this.state.vars[43]][1], 16646090, 10, 116, 18, 161, this.fonts[0]);
                        }
                    }
                }
            }
            catch (Exception ex) {
                // The caught message is drawn at once and stored, so it is drawn again at the
                // start of each later call.
                this.errorMessage = ex.toString();
                this.drawText(this.errorMessage, -20, -30, Graphics.TOP | Graphics.RIGHT, 16711680, this.fonts[0]);
            }
        }
    }
    /**
     * Covers the whole 176x208 screen with a colour. When alpha is below 255, Nokia DirectGraphics
     * fills a four-corner polygon with ARGB colour (alpha << 24) + color. For example, alpha 128
     * with colour 0 gives 0x80000000, a half-transparent black. The colour must fit in 24 bits, or
     * it carries into the alpha byte.
     */
    public static void fillScreenOverlay(final int alpha, final int color, final int x, final int y, final int width, final int height, final Graphics graphics) {
        // Corner x values and y values of the quad (0,0), (176,0), (176,208), (0,208).
        final int[][] corners = { { 0, 176, 176, 0 }, { 0, 0, 208, 208 } };
        final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(GameCanvas.graphics);
        GameCanvas.graphics.setClip(0, 0, 176, 208);
        // Alpha 255 or more draws a plain opaque fillRect instead.
        if (alpha < 255) {
            directGraphics.fillPolygon(corners[0], 0, corners[1], 0, 4, (alpha << 24) + color);
        }
        else {
            GameCanvas.graphics.setColor(color);
            GameCanvas.graphics.fillRect(0, 0, 176, 208);
        }
    }
    // converts a count of 80 ms ticks into hours, minutes and seconds
    public final int[] toHourMinSec(final int ticks) {
        final int[] time = { 0, 0, 0 };
        // Integer division drops partial seconds. For example, 1000 ticks is 80 s, which gives {0,
        // 1, 20}, and 45000 ticks is 3600 s, which gives {1, 0, 0}. ticks * 80 stays within int
        // only up to 26,843,545 ticks.
        final int seconds = ticks * 80 / 1000;
        time[0] = seconds / 3600;
        time[1] = (seconds - time[0] * 3600) / 60;
        time[2] = seconds - time[0] * 3600 - time[1] * 60;
        return time;
    }
    /**
     * Pads single digits with a leading zero, so 7 gives "07" and 12 stays "12".
     */
    private static String padTwoDigits(final int value) {
        return ((value < 10) ? "0" : "") + value;
    }
    
}
