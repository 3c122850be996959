/*
 * A full-screen canvas that passes key events to a GameState and draws the score-upload dialog
 * pages and a rotating three-entry promo screen on a shared static Graphics. At construction it
 * decrypts a bundled blob: SHA-1 over the blob header plus a 16-byte key seeds RC4, and a SHA-1
 * tag over the header and plaintext must match before the payload is parsed. The payload fills
 * `strings` with decimal renderings of 4-byte fields and becomes `backBuffer` from byte 80 on. The
 * static counter `enabled` gates getTime, getResourceStream and getCurrentDisplayable. SHA-1 and
 * RC4 keep their state in instance fields, so sha1Reset must precede sha1Update and sha1Digest,
 * and rc4Init must precede rc4Crypt.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MainCanvas extends FullCanvas implements Runnable {

    /**
     * Takes every key event and supplies promoIndex, progressFrame and promoIcons to the title
     * screen.
     */
    public GameState state;
    public GameMIDlet midlet;
    /**
     * drawDialog and drawTitleScreen draw on this static Graphics but never assign it, so it must
     * be set before either runs.
     */
    static Graphics graphics;

    int buttonY;

    public Font fonts[];
    private int lineGap;
    /**
     * Cycles 0 to 7; values 0 to 3 pick the wider arrow string, 4 to 7 the narrower one.
     */
    private int arrowFrame;
    /**
     * Cycles 0 to 3; phases 0 and 1 draw the title arrows inward, 2 and 3 draw them 5 pixels
     * outward.
     */
    private int blinkPhase;

    /**
     * Progress counter for the title bar, stepped by 2 from 0 up to barMax.
     */
    public int frame;
    /**
     * With 90 and 105, frame reaches 90 after 45 calls, and at frame 45 the fill is 45 * 105 / 90
     * = 52 pixels.
     */
    private int barMax = 90, barWidth = 105;
    /**
     * Each entry holds the signed decimal text of one big-endian 4-byte field from the decrypted
     * payload; the checksum methods read entries 2, 8 and 16.
     */
    private static String[] strings;

    /**
     * Holds the blob given to decryptData, then the decrypted payload, and is cleared once the
     * image is built.
     */
    private static byte data[];

    private int timeout;

    private long baseTime;
    /**
     * Subtracted from each hash in the checksum methods; the constructor sets it to 0, so the raw
     * hash is compared.
     */
    private static long baseTime2;
    private static MIDlet app;
    private Image backBuffer;

    //RC4
    private byte headerTag = 2;
    /**
     * RC4 permutation of the values 0 to 255, rebuilt by rc4Init.
     */
    private final byte[] keyBuffer = new byte[256];
    /**
     * RC4 i and j indices kept between rc4Crypt calls, so successive calls continue one keystream.
     */
    private int keyIndex;
    private int rc4J;

    // SHA1 context
    private int hashA, hashB, hashC, hashD, hashE;
    /**
     * Bits already compressed; sha1Transform adds 512 per block and sha1Finish adds the pending
     * bytes.
     */
    private long bitCount;
    /**
     * Bytes waiting in blockBuffer, from 0 to 63.
     */
    private int bufferLength;
    /**
     * Allocated by sha1Reset and set to null by sha1Finish, so a reset is needed before each new
     * hash.
     */
    private byte blockBuffer[];
    private int[] schedule;

    // gate for time, resource and display access
    private static int enabled;

    private static int checksum2 = 1994348120;     // expected hash of strings[2]
    private static int checksum8 = -1429256661;    // expected hash of strings[8]
    private static int checksum16 = -606587256;    // expected hash of strings[16]

    /**
     * onKeyDown runs before the key state is set to 1.
     */
    public final void keyPressed(int keyCode) {
        state.onKeyDown(keyCode);
        state.setKeyState(keyCode, 1);
    }

    /**
     * onKeyUp gets no key code; the released key's state is then cleared to 0.
     */
    public final void keyReleased(int keyCode) {
        state.onKeyUp();
        state.setKeyState(keyCode, 0);
    }

    /**
     * Tiles the panel background, then draws one page chosen by `page` (41, 43, 44, 45 or 46); any
     * other value draws only the background. Only page 45 uses inputText and only page 46 uses
     * sent.
     */
    public final void drawDialog(int page, int score[],
            String inputText, boolean sent, Font font,
            Image fullImages[][], short frameFill[][][],
            short spriteOffsets[][][][]) {
        Image panelImages[] = fullImages[27];
        short panelFrames[][] = frameFill[27];
        int areaHeight = 271;
        int areaWidth = 214;
        int areaTop = 26;
        int areaLeft = 13;
        short frames[][] = panelFrames;
        int frameIndex = 27;
        Image tileImages[] = panelImages;
        // Tile size comes from columns 3 and 4 of entry 27 in the panel's frame table; a zero size
        // makes the loops below divide by zero.
        short tileWidth = frames[frameIndex][3];
        short tileHeight = frames[frameIndex][4];
        graphics.setClip(areaLeft, areaTop, areaWidth + 1, areaHeight + 1);
        // The bounds use <=, so one extra row and column is drawn and the clip trims it. Example:
        // width 214 with 50-pixel tiles gives 214 / 50 = 4, so columns 0 to 4 cover 250 pixels,
        // clipped at 215.
        for (int row = 0; row <= areaHeight / tileHeight; row++) {
            for (int col = 0; col <= areaWidth / tileWidth; col++) {
                ImageUtil.drawImage(graphics, tileImages[0], areaLeft + col * tileWidth, areaTop + row * tileHeight, Graphics.TOP | Graphics.LEFT, 0);
            }
        }
        drawTiles(fullImages[27], spriteOffsets[27][0], 0, 208, frameFill[27], (byte) 1, 0, 0, 0, 0, 176, 208);
        // The clip returns to the full 176x208 screen because the titles at lineGap and the arrows
        // at y 16 lie above the panel's top edge at 26.
        graphics.setClip(0, 0, 176, 208);
        graphics.setFont(font);
        graphics.setColor(0xffffff);
        // Maps the left softkey to label 0 and the right softkey to label 1 on each page.
        byte keyOrder[] = {0, 1};
        switch (page) {
            default:
                break;

            // Score summary page; both the best-score line and the points line show score[1].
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
                // Only the first promo line is drawn in red.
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

            // Login prompt page, with both softkeys labelled.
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

            // Number-entry page; inputText is drawn in a white box from x 70 to 168 at y 87.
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

            // Result page, showing success or failure lines according to sent.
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
        // The blinking arrows appear on every page except the result page 46; arrowFrame advances
        // once per draw.
        if (page == 45 || page == 43 || page == 44 || page == 41) {
            arrowFrame++;
            arrowFrame = arrowFrame >= 8 ? 0 : arrowFrame;
            String arrows = null;
            if (arrowFrame < 4) {
                arrows = "<<                                    >>";
            } else {
                arrows = "<<                                  >>";
            }
            drawOutlinedString(arrows, 84, 16, Graphics.BOTTOM | Graphics.HCENTER, graphics, font, 0xffffff, 0);
        }
    }

    /**
     * Any exception from platformRequest is swallowed, so the caller gets no sign of failure.
     */
    public final void openUrl(String url) {
        try {
            midlet.platformRequest(url);
        } catch (Exception e) {
        }
    }

    /**
     * Draws the promo image and text for index 0 to 2, the progress bar, three icons and the
     * blinking side arrows from images[3] and images[4]. Any other index draws the image but no
     * text.
     */
    public final void drawTitleScreen(Image images[], int index) {
        // The bar advances 2 per call. On reaching barMax, promoIndex cycles 0, 1, 2 and the bar
        // restarts. barMax must be non-zero or the fill width below divides by zero.
        if (frame < barMax) {
            frame += 2;
        } else if (frame >= barMax) {
            if (state.promoIndex < 2) {
                state.promoIndex++;
            } else if (state.promoIndex >= 2) {
                state.promoIndex = 0;
            }
            frame = 0;
        }
        graphics.setColor(0);
        graphics.setClip(0, 0, 176, 208);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(0xffffff);
        graphics.setFont(fonts[0]);
        // Subtraction binds tighter than the shift, so this is (176 - width) >> 1 and centers the
        // image; a width of 120 gives 28.
        graphics.drawImage(images[index], 176 - images[index].getWidth() >> 1, 0, 0);
        String[] appIntroList = null;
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
        graphics.fillRect(182 - state.progressFrame.getWidth() >> 1, 175, frame * barWidth / barMax, 7);
        // Centered the same way as the promo image, over the red fill drawn just before it.
        graphics.drawImage(state.progressFrame, 176 - state.progressFrame.getWidth() >> 1, 175, 0);
        // All three icons are drawn with variant 1, then the selected one is drawn over with
        // variant 0 at the same x of 40 + index * 35.
        for (int slot = 0; slot < 3; slot++) {
            graphics.drawImage(state.promoIcons[slot][1], 40 + slot * 35, 145, 0);
        }
        graphics.drawImage(state.promoIcons[index][0], 40 + index * 35, 145, 0);
        graphics.setFont(fonts[0]);
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0xffffff);
        graphics.drawString("免费下载", 2, 206, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString("退出", 174, 206, Graphics.BOTTOM | Graphics.RIGHT);
        graphics.setFont(fonts[0]);
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0xd0a460);
        // Each position is held for two draws, giving a four-draw blink cycle.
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
     * RC4 key schedule: the key repeats cyclically through k % key.length, so an empty key divides
     * by zero.
     */
    private void rc4Init(byte key[]) {
        for (int i = 0; i < 256; i++) {
            keyBuffer[i] = (byte) i;
        }

        int j = 0;
        for (int k = 0; k < 256; k++) {
            // The & applies to the whole sum because + binds tighter, so signed bytes still give
            // the right value modulo 256.
            j = j + keyBuffer[k] + key[k % key.length] & 0xff;
            byte swap = keyBuffer[k];
            keyBuffer[k] = keyBuffer[j];
            keyBuffer[j] = swap;
        }

        keyIndex = 0;
        rc4J = 0;
    }

    /**
     * Walks the bytes from last to first, multiplying by 147 and then XORing each signed byte,
     * with int overflow wrapping. Example: "A" (65) gives 147 * 147 = 21609, and 21609 ^ 65 =
     * 21544; an empty string returns 147.
     */
    private static final int hashString(String s) {
        byte bytes[] = s.getBytes();
        int hash = 147;
        try {
            for (int i = bytes.length; i > 0;) {
                i--;
                hash *= 147;
                hash ^= bytes[i];
            }
        } catch (Exception _ex) {
        }
        return hash;
    }

    public static long getTime() {
        if (enabled >= 1) {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    /**
     * With no class given, a leading slash is added so the name resolves from the root rather than
     * relative to String's package.
     */
    public static InputStream getResourceStream(Class cls, String s) {
        if (enabled >= 1) {
            if (cls != null) {
                return cls.getResourceAsStream(s);
            }
            if (!s.startsWith("/")) {
                s = new StringBuffer().append("/").append(s).toString();
            }
            return "".getClass().getResourceAsStream(s);
        }
        return null;
    }

    /**
     * Each char becomes (c - 1) XOR its position, since - binds tighter than ^. Example: "ab"
     * gives (97 - 1) ^ 0 = 96 and (98 - 1) ^ 1 = 96.
     */
    private String decodeString(String s) {
        char chars[] = new char[s.length()];
        s.getChars(0, s.length(), chars, 0);
        int i = (char) 0;
        for (int j = 0; j < chars.length; j++) {
            chars[j] = (char) (chars[j] - 1 ^ i++);
        }

        return new String(chars);
    }

    /**
     * XORs len bytes of src with the RC4 keystream into dst; src and dst may be different arrays.
     */
    private void rc4Crypt(byte src[], int srcOff, byte dst[], int dstOff, int len) {
        int x = keyIndex;
        int y = rc4J;
        for (int n = 0; n < len; n++) {
            x = x + 1 & 0xff;
            y = y + keyBuffer[x] & 0xff;
            byte swap = keyBuffer[x];
            keyBuffer[x] = keyBuffer[y];
            keyBuffer[y] = swap;
            // Masking the sum of the two signed entries gives a valid 0 to 255 index, and the cast
            // keeps the low 8 bits of the XOR.
            int value = src[srcOff + n] ^ keyBuffer[keyBuffer[x] + keyBuffer[y] & 0xff];
            dst[dstOff + n] = (byte) value;
        }

        keyIndex = x;
        rc4J = y;
    }

    /**
     * Loads the SHA-1 initial chaining values and allocates fresh buffers, which sha1Finish drops.
     */
    private final void sha1Reset() {
        hashA = 0x67452301;
        hashB = 0xefcdab89;
        hashC = 0x98badcfe;
        hashD = 0x10325476;
        hashE = 0;
        bitCount = 0L;
        bufferLength = 0;
        hashE = 0xc3d2e1f0;
        blockBuffer = new byte[64];
        schedule = new int[80];
    }

    /**
     * Big-endian store; 0x01020304 becomes bytes 01 02 03 04.
     */
    private static void writeInt(byte buf[], int offset, int value) {
        buf[offset] = (byte) (value >>> 24);
        buf[offset + 1] = (byte) (value >>> 16);
        buf[offset + 2] = (byte) (value >>> 8);
        buf[offset + 3] = (byte) value;
    }

    /**
     * Compresses one 64-byte block at offset: 16 big-endian words are expanded to 80 with a
     * one-bit left rotation, then four 20-round stages use choose, parity, majority and parity
     * functions.
     */
    private void sha1Transform(byte block[], int offset) {
        int w[] = schedule;
        for (int j = 0; j < 16; j++) {
            // The first byte is not masked because the shift by 24 pushes its sign-extension bits
            // out.
            w[j] = block[offset] << 24 | (block[offset + 1] & 0xff) << 16 | (block[offset + 2] & 0xff) << 8 | block[offset + 3] & 0xff;
            offset += 4;
        }

        for (int k = 16; k < 80; k++) {
            int temp = w[k - 3] ^ w[k - 8] ^ w[k - 14] ^ w[k - 16];
            w[k] = temp << 1 | temp >>> 31;
        }

        int a = hashA;
        int b = hashB;
        int c = hashC;
        int d = hashD;
        int e = hashE;
        int t = 0;
        for (t = 0; t < 20; t++) {
            // XOR with 0xffffffff is bitwise NOT of b.
            int temp = (a << 5 | a >>> 27) + (b & c | (b ^ 0xffffffff) & d) + e + w[t] + 0x5a827999;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        for (; t < 40; t++) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[t] + 0x6ed9eba1;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        for (; t < 60; t++) {
            int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[t] + 0x8f1bbcdc;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        for (; t < 80; t++) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[t] + 0xca62c1d6;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        hashA += a;
        hashB += b;
        hashC += c;
        hashD += d;
        hashE += e;
        bitCount += 512L;
    }

    /**
     * Pads with 0x80 and zeros, then puts the bit length in bytes 56 to 63. Example: 60 pending
     * bytes put the pad at 60, so 61 > 56 forces an extra block; 55 pending bytes end at 56, and
     * the length fits in the same block.
     */
    private final void sha1Finish(byte out[], int offset) {
        byte block[] = blockBuffer;
        if (block != null) {
            int pos = bufferLength;
            // The length is taken before the pad byte is added, so it counts only message bytes.
            long bits = bitCount + (pos << 3);
            block[pos++] = -128;
            if (pos > 56) {
                for (; pos < 64; pos++) {
                    block[pos] = 0;
                }

                sha1Transform(block, 0);
                pos = 0;
            }
            for (; pos < 56; pos++) {
                block[pos] = 0;
            }

            writeInt(block, 56, (int) ((bits & 0xffffffff00000000L) >> 32));
            writeInt(block, 60, (int) (bits & 0xffffffffL));
            sha1Transform(block, 0);
            // Once the buffers are null, a later call skips padding and writes the same digest
            // again.
            blockBuffer = null;
            schedule = null;
        }
        writeInt(out, offset, hashA);
        writeInt(out, offset + 4, hashB);
        writeInt(out, offset + 8, hashC);
        writeInt(out, offset + 12, hashD);
        writeInt(out, offset + 16, hashE);
    }

    private final byte[] sha1Digest() {
        byte digest[] = new byte[20];
        sha1Finish(digest, 0);
        return digest;
    }

    /**
     * Tops up a partial block first, compresses whole 64-byte blocks straight from input, then
     * buffers the tail. Example: after a 7-byte header, a 16-byte key is shorter than the 57
     * needed, so it is appended and bufferLength becomes 23.
     */
    private final void sha1Update(byte input[], int offset, int length) {
        if (bufferLength > 0) {
            int fill = 64 - bufferLength;
            if (length >= fill) {
                System.arraycopy(input, offset, blockBuffer, bufferLength, fill);
                sha1Transform(blockBuffer, 0);
                bufferLength = 0;
                offset += fill;
                length -= fill;
            }
        }

        for (; length >= 64; length -= 64) {
            sha1Transform(input, offset);
            offset += 64;
        }

        System.arraycopy(input, offset, blockBuffer, bufferLength, length);
        bufferLength += length;
    }

    /**
     * Returns null when nothing is current or the gate is still closed.
     */
    public static Displayable getCurrentDisplayable() {
        return Display.getDisplay(app).getCurrent() == null ? null
                : enabled < 1
                        ? null
                        : Display.getDisplay(app).getCurrent();
    }

    private void incrementEnabled() {
        enabled++;
    }

    /**
     * Big-endian read, the inverse of writeInt.
     */
    private static int readInt(byte buf[], int offset) {
        return (buf[offset] & 0xff) << 24
                | (buf[offset + 1] & 0xff) << 16
                | (buf[offset + 2] & 0xff) << 8
                | buf[offset + 3] & 0xff;
    }

    /**
     * Blob layout is tag byte, 7 header bytes, then ciphertext. The RC4 key is SHA-1 of the header
     * plus the key. The plaintext's last 20 bytes are the tag, and the rest is size, a -1 marker
     * and the payload. Example: a 136-byte blob gives 128 plaintext bytes, a tag over bytes 0 to
     * 107, and a 100-byte payload.
     */
    private byte[] decryptData(byte key[], byte blob[]) {
        int length = blob.length;
        // 36 is the smallest valid blob: 8 header bytes, two 4-byte fields and a 20-byte tag.
        if (length < 36 || blob[0] != headerTag) {
            throw new IllegalArgumentException();
        }
        sha1Reset();
        sha1Update(blob, 1, 7);
        sha1Update(key, 0, key.length);
        rc4Init(sha1Digest());
        byte plain[] = new byte[length - 8];
        rc4Crypt(blob, 8, plain, 0, length - 8);
        // A second reset is needed because sha1Digest released the buffers of the first hash.
        sha1Reset();
        sha1Update(blob, 0, 8);
        sha1Update(plain, 0, length - 28);
        byte mac[] = sha1Digest();
        for (int j = 0; j < 20; j++) {
            if (mac[j] != plain[length - 28 + j]) {
                throw new IllegalArgumentException();
            }
        }

        int size = readInt(plain, 0);
        int marker = readInt(plain, 4);
        // The result is sized by the stored size field; the copy throws if size is below length -
        // 36, and a larger size leaves trailing zeros.
        byte result[] = new byte[size];
        if (marker == -1) {
            System.arraycopy(plain, 8, result, 0, length - 36);
            return result;
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Builds the 16-byte key from the first 8 bytes of each decoded string; any exception,
     * including one from a shorter string, yields null.
     */
    private byte[] loadKey() {
        try {
            byte key[] = new byte[16];
            System.arraycopy(decodeString(":555>>@3").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString("e4g868d1").getBytes(), 0, key, 8, 8);
            return decryptData(key, data);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads 4 bytes per strings entry from offset 0, then decodes the image from byte 80. Any
     * exception, such as a null from loadKey, clears data and ends the MIDlet.
     */
    private void loadResources() {
        try {
            data = loadKey();
            int i = 0;
            for (int j = 0; j < strings.length; j++) {
                strings[j] = new StringBuffer().append("").append((data[i] & 0xff) << 24 | (data[i + 1] & 0xff) << 16 | (data[i + 2] & 0xff) << 8 | data[i + 3] & 0xff).toString();
                i += 4;
            }

            // image bytes follow the 80-byte header
            backBuffer = Image.createImage(data, 80, data.length - 80);
            data = null;
            if (backBuffer == null) {
                app.notifyDestroyed();
            }
        } catch (Exception e) {
            data = null;
            app.notifyDestroyed();
        }
    }

    // ------------- Utility -------------
    private static final void drawOutlined(Graphics gr, String text, int x, int y) {
        gr.setColor(0);
        gr.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
        gr.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
        gr.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
        gr.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
        gr.setColor(0xffffff);
        gr.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Requires app to be a GameMIDlet, or the cast throws; prepareGame runs before runGame.
     */
    public void startGame() throws Exception {
        ((GameMIDlet) app).prepareGame();
        ((GameMIDlet) app).runGame();
    }

    private void onInit() {
    }

    // ------------- Startup -------------
    public MainCanvas(MIDlet app1, int i) {
        timeout = 64;
        baseTime = 2048L;
        baseTime2 = 0l;
        app = app1;

        loadResources();
        setFullScreenMode(true);
        Display.getDisplay(app).setCurrent(this);
    }

    /**
     * Each call starts another thread running this canvas.
     */
    public void startThread() {
        new Thread(this).start();
    }

    // true when strings[2] does not match its expected hash
    public static boolean verifyChecksum2() {
        // Subtracting the long baseTime2 widens the comparison to long; with baseTime2 at 0 it
        // matches a plain int comparison.
        return checksum2 != hashString(strings[2]) - baseTime2;
    }

    // true when strings[8] does not match its expected hash
    public static boolean verifyChecksum8() {
        // Same comparison as verifyChecksum2, applied to entry 8.
        return checksum8 != hashString(strings[8]) - baseTime2;
    }

    // true when strings[16] does not match its expected hash
    public static boolean verifyChecksum16() {
        // Same comparison as verifyChecksum2, applied to entry 16.
        return checksum16 != hashString(strings[16]) - baseTime2;
    }

}
