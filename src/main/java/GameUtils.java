/*
 * Static helpers for the game: big- and little-endian decoding of byte arrays, rebuilding PNG
 * images from compact resources, drawing with remapped transforms, integer maths, random numbers,
 * linear searches, and readers for length-prefixed nested arrays. Each resource reader wraps a
 * DataInputStream, reads a signed short count before each nested array, and swallows any
 * exception, so a missing or truncated resource comes back as null or as a partly filled array.
 * buildPngImage and setCRCCode are the only instance methods, and they share the lazily built
 * static crcTable.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameUtils {
    public static byte[] testBytes = new byte[]{0, 1, -1};

    /**
     * Returns four corners as x,y pairs, starting at (x, y) and going right, then toward smaller
     * y. For example, x 0, y 10, width 4 and height 3 give (0,10), (3,10), (3,8), (0,8); the -1
     * and +1 keep the far edges inclusive.
     */
    public static int[] rectPoints(int x, int y, int width, int height) {
        return new int[]{x, y, (x + width) - 1, y, (x + width) - 1, (y - height) + 1, x, (y - height) + 1};
    }

    /**
     * Two-slot history with slot 0 newest: pushing 7 onto {3, 1} gives {7, 3}. The array needs at
     * least two slots, and value keeps only its low 8 bits.
     */
    public static void pushByte(byte[] queue, int value) {
        queue[1] = queue[0];
        queue[0] = (byte) value;
    }

    /**
     * Same two-slot shift as pushByte, for ints.
     */
    public static void pushInt(int[] queue, int value) {
        queue[1] = queue[0];
        queue[0] = value;
    }

    public static void drawCircle(int centerX, int centerY, int radius, int color, Graphics graphics) {
        graphics.setColor(color);
        // A round rectangle whose arc width and height equal its side of 2 * radius draws as a
        // circle outline, with its box starting radius left of and above the centre.
        graphics.drawRoundRect(centerX - radius, centerY - radius, radius + radius, radius + radius, radius + radius, radius + radius);
    }

    /**
     * Big-endian decode whose result width follows the array length. 1, 2 and 4 bytes give the
     * sign-extended byte, short or int; 8 bytes give a full long; any other length gives 0. A null
     * array gives -2147483647.
     */
    public static long bytesToLong(byte[] bytes) {
        if (bytes == null) {
            return -2147483647L;
        }

        long value = 0;
        int length = bytes.length;
        int shift = length;

        // shift starts at the length and is decremented before the body runs, so byte i is shifted
        // by (length - 1 - i) * 8. For example, {1, 2} gives (1 << 8) + 2 = 258.
        for (int i = 0; shift-- > 0; i++) {
            switch (length) {
                case 1:
                    value += ((byte) ((bytes[i] & 255) << (shift * 8)));
                    break;
                case 2:
                    // Casting each shifted term to short lets the high byte carry the sign: {0x80,
                    // 0xFF} adds -32768 and 255 for -32513.
                    value += ((short) ((bytes[i] & 255) << (shift * 8)));
                    break;
                case 4:
                    // This shift is done in int arithmetic, so a top byte of 128 or more yields a
                    // negative int that sign-extends when added to the long.
                    value += ((bytes[i] & 255) << (shift * 8));
                    break;
                case 8:
                    // The cast to long comes before the shift because an int shift would mask
                    // shifts of 32 to 56 bits down to 0 to 24.
                    value += (long) (bytes[i] & 255) << (shift * 8);
                    break;
            }
        }

        return value;
    }

    /**
     * Little-endian counterpart of bytesToLong: byte i is shifted by i * 8, so {2, 1} gives 2 +
     * 256 = 258. It uses the same per-length casts and returns a long, and a null array throws
     * NullPointerException because it is not checked.
     */
    protected static long bytesToInt(byte[] bytes) {
        long value = 0;
        int length = bytes.length;

        for (int i = 0; i < length; i++) {
            switch (length) {
                case 1:
                    value += ((byte) ((bytes[i] & 255) << (i * 8)));
                    break;
                case 2:
                    value += ((short) ((bytes[i] & 255) << (i * 8)));
                    break;
                case 4:
                    value += ((bytes[i] & 255) << (i * 8));
                    break;
                case 8:
                    value += ((long) (bytes[i] & 255) << (i * 8));
                    break;
            }
        }

        return value;
    }

    // Rebuilds a palette PNG from a stripped resource: writes signature, IHDR, PLTE,
    // optional tRNS, IDAT and IEND chunks, then fills in each chunk's CRC.
    public final Image buildPngImage(String resourcePath) {
        Image image = null;
        int chunkOffset = 0;
        int chunkLength = 0;
        byte[] pngData = null;

        // Holds one {offset of length field, data length} pair for each chunk whose CRC is patched
        // at the end.
        int[][] crcSlots = new int[4][2];

        try {
            // Input layout: width int, height int, one depth byte, PLTE length int and palette
            // bytes, an optional tRNS marker with a count byte and an index byte, then the IDAT
            // length int and its data.
            InputStream inputStream = "".getClass().getResourceAsStream(resourcePath);
            DataInputStream dataInputStream = new DataInputStream(inputStream);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            // Writes the two signature words, then the IHDR length 13 and type. The zero CRC words
            // written in this method are placeholders that setCRCCode overwrites.
            byteArrayOutputStream.write(toBytes(-1991225785, 4));
            byteArrayOutputStream.write(toBytes(218765834, 4));
            byteArrayOutputStream.write(toBytes(13, 4));
            byteArrayOutputStream.write(toBytes(1229472850, 4));

            byteArrayOutputStream.write(toBytes(dataInputStream.readInt(), 4));
            byteArrayOutputStream.write(toBytes(dataInputStream.readInt(), 4));

            byteArrayOutputStream.write(dataInputStream.readByte());
            // Writes the four remaining IHDR bytes as one big-endian word; with width, height and
            // the depth byte they make up the 13 data bytes.
            byteArrayOutputStream.write(toBytes(50331648, 4));
            byteArrayOutputStream.write(toBytes(0, 4));

            crcSlots[0][0] = 8;
            crcSlots[0][1] = 13;

            // chunkOffset tracks the offset of the next chunk's length field: 8 bytes of signature,
            // then each chunk adds its data length plus 12 (length, type and CRC words). After
            // IHDR it is 8 + 13 + 12 = 33.
            chunkOffset = chunkOffset + crcSlots[0][0];
            chunkOffset = chunkOffset + (crcSlots[0][1] + 12);

            chunkLength = dataInputStream.readInt();
            byteArrayOutputStream.write(toBytes(chunkLength, 4));
            byteArrayOutputStream.write(toBytes(1347179589, 4));

            byte[] paletteData = new byte[chunkLength];
            for (int i = 0; i < paletteData.length; i++) {
                paletteData[i] = (byte) dataInputStream.read();
            }
            byteArrayOutputStream.write(paletteData);
            byteArrayOutputStream.write(toBytes(0, 4));

            crcSlots[1][0] = chunkOffset;
            crcSlots[1][1] = chunkLength;
            chunkOffset = chunkOffset + (crcSlots[1][1] + 12);

            // The next int is either a tRNS type marker or, when absent, the IDAT length, so
            // chunkLength does double duty here.
            if ((chunkLength = dataInputStream.readInt()) == 1951551059) {
                // A count byte of 0 stands for 256 entries, since one byte cannot hold 256.
                int trnsLength = dataInputStream.read();

                if (trnsLength == 0) {
                    trnsLength = 256;
                }

                byteArrayOutputStream.write(toBytes(trnsLength, 4));
                byteArrayOutputStream.write(toBytes(1951551059, 4));

                // Only the entry at alphaIndex becomes fully transparent and the rest stay opaque;
                // an alphaIndex at or beyond trnsLength leaves every entry opaque.
                int alphaIndex = dataInputStream.read();
                for (int i = 0; i < trnsLength; i++) {
                    if (i == alphaIndex) {
                        byteArrayOutputStream.write(0);
                    } else {
                        byteArrayOutputStream.write(255);
                    }
                }

                byteArrayOutputStream.write(toBytes(0, 4));

                crcSlots[2][0] = chunkOffset;
                crcSlots[2][1] = trnsLength;
                chunkOffset = chunkOffset + (crcSlots[2][1] + 12);

                chunkLength = dataInputStream.readInt();
            } else {
                // Without tRNS, slot 2 takes the IDAT offset and length, the same values slot 3
                // gets below, so the CRC loop computes the IDAT CRC twice.
                crcSlots[2][0] = chunkOffset;
                crcSlots[2][1] = chunkLength;
            }

            // chunkLength now holds the IDAT length on both paths.
            byteArrayOutputStream.write(toBytes(chunkLength, 4));
            byteArrayOutputStream.write(toBytes(1229209940, 4));

            byte[] imageData = new byte[chunkLength];
            for (int i = 0; i < imageData.length; i++) {
                imageData[i] = (byte) dataInputStream.read();
            }

            byteArrayOutputStream.write(imageData);
            byteArrayOutputStream.write(toBytes(0, 4));

            crcSlots[3][0] = chunkOffset;
            crcSlots[3][1] = chunkLength;

            // IEND has no data, so its CRC is a constant written directly instead of being
            // registered in crcSlots.
            byteArrayOutputStream.write(toBytes(0, 4));
            byteArrayOutputStream.write(toBytes(1229278788, 4));
            byteArrayOutputStream.write(toBytes(-1371381630, 4));

            pngData = byteArrayOutputStream.toByteArray();

            // Passes the data length plus 4 for the type word. For IHDR, start 8 and length 17
            // cover bytes 12 to 28, and the CRC lands in bytes 29 to 32.
            for (int i = 0; i < crcSlots.length; i++) {
                setCRCCode(pngData, crcSlots[i][0], crcSlots[i][1] + 4);
            }

            // Any exception above, including a missing resource, skips this line, and the method
            // returns null.
            image = Image.createImage(pngData, 0, pngData.length);

            inputStream.close();
            byteArrayOutputStream.close();
        } catch (Exception exception) {
        }

        return image;
    }

    /**
     * Always emits the low 32 bits as 4 big-endian bytes, whatever length is: toBytes(13, 4) gives
     * {0, 0, 0, 13}.
     */
    public static byte[] toBytes(long value, int length) {
        byte[] resultBytes = null;
        resultBytes = new byte[4];
        for (int i = 3, j = 0; i >= 0; i--, j++) {
            resultBytes[j] = (byte) ((value >> (i << 3)) & 255L);
        }
        return resultBytes;
    }

    /**
     * Maps transformIndex 0 to 7 to the transform value given to drawRegion; any other index
     * throws ArrayIndexOutOfBoundsException.
     */
    private static int[] transformOrder = new int[]{0, 5, 3, 6, 2, 4, 1, 7};
    /**
     * flipOrder[i] is (i + 4) % 8, pairing each index with the one four places away.
     */
    public static int[] flipOrder = new int[]{4, 5, 6, 7, 0, 1, 2, 3};

    public static void drawTransformedRegion(Graphics graphics, Image image, int dstX, int dstY, int width, int transformIndex, int regionX, int regionY, int regionWidth, int regionHeight) {
        // The region is always anchored top-left at (dstX, dstY).
        graphics.drawRegion(image, regionX, regionY, regionWidth, regionHeight, transformOrder[transformIndex], dstX, dstY, Graphics.TOP | Graphics.LEFT);
    }

    // The whole image, transformed like drawTransformedRegion and placed by anchor.
    public static void drawImage(Graphics graphics, Image image, int x, int y, int anchor, int transformIndex) {
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transformOrder[transformIndex], x, y, anchor);
    }

    // Centre of an {x, y, width, height} box whose y is its top edge (y grows upward).
    public static int[] centerOf(int[] box) {
        // Halves round down through the shift: {10, 50, 20, 8} gives {20, 46}.
        return new int[]{box[0] + (box[2] >> 1), box[1] - (box[3] >> 1)};
    }

    // Pixel amounts are already in this 320x240 build's units, as with clampUnit.
    public static int scale(int value) {
        return value;
    }

    /**
     * Digit-by-digit integer square root. It tries one bit of the root per step, stepping through
     * powers of four from 1 << 20, so it returns floor(sqrt(value)) for values below 1 << 22. For
     * isqrt(50), bits 16, 4 and 1 are accepted in turn, leaving a root of 7.
     */
    public static int isqrt(long value) {
        int root = 0;
        int bit = 1048576;

        while (bit != 0) {
            int attempt = root + bit;
            // root is halved on every step because each smaller power of four stands for the next
            // lower bit of the root.
            root >>= 1;

            if (attempt <= value) {
                value -= attempt;
                root += bit;
            }

            bit >>= 2;
        }

        return root;
    }

    /**
     * The product is an int, so any magnitude above 46340 wraps past Integer.MAX_VALUE.
     */
    public static int square(int value) {
        return value * value;
    }

    // Always returns 1 << 16; the arguments are ignored.
    public static int fixedPointOne(int value, int shift) {
        int result = 1;

        for (int i = 0; i < 16; i++) {
            result <<= 1;
        }

        return result;
    }

    private static Random rawRandom = new Random();

    /**
     * Java's % keeps the sign of the dividend, so the result lies strictly between -bound and
     * bound; a bound of 0 throws ArithmeticException.
     */
    public static int randomSigned(int bound) {
        return rawRandom.nextInt() % bound;
    }

    private static Random positiveRandom = new Random();

    /**
     * Clearing the sign bit first makes the dividend non-negative, so a positive bound gives 0 to
     * bound - 1.
     */
    public static int randomBelow(int bound) {
        return (positiveRandom.nextInt() & 2147483647) % bound;
    }

    /**
     * Linear search that returns the first matching index, or -1 when the value is absent or the
     * array is empty; indexOfChar and indexOfInt work the same way for their types.
     */
    public static int indexOfByte(byte value, byte[] values) {
        int index = -1;

        for (int i = 0; i < values.length; i++) {
            if (value == values[i]) {
                index = i;
                break;
            }
        }

        return index;
    }

    public static int indexOfChar(char value, char[] values) {
        int index = -1;

        for (int i = 0; i < values.length; i++) {
            if (value == values[i]) {
                index = i;
                break;
            }
        }

        return index;
    }

    public static int indexOfInt(int value, int[] values) {
        int index = -1;

        for (int i = 0; i < values.length; i++) {
            if (value == values[i]) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Counts the characters of the decimal string, so a minus sign counts too: digitCount(-42) is
     * 3.
     */
    public static int digitCount(int value) {
        return ("" + value).length();
    }

    /**
     * Multiplies by ten exponent - 1 times, so powerOfTen(3) is 100 and any exponent of 1 or less
     * gives 1. For a positive v, powerOfTen(digitCount(v)) is the place value of v's leading
     * digit: 345 gives 100.
     */
    public static int powerOfTen(int exponent) {
        int result = 1;

        for (int i = 0; i < exponent - 1; i++) {
            result *= 10;
        }

        return result;
    }

    public static int characterWidth(Font font) {
        // Width of one fixed character drawn in the given font.
        return font.stringWidth("\u5b57");
    }

    /**
     * System face in plain style, at small, medium and large sizes, in that index order.
     */
    public static Font[] fonts = new Font[]{Font.getFont(0, 0, 8), Font.getFont(0, 0, 0), Font.getFont(0, 0, 16)};

    /**
     * Built on first use and then shared by every GameUtils instance.
     */
    private static int[] crcTable;

    private void setCRCCode(byte[] png, int start, int length) {
        int crc = -1;

        // Byte-at-a-time lookup table: each entry is its index passed through eight rounds of
        // shifting right and xoring in the constant when the low bit is set.
        if (crcTable == null) {
            crcTable = new int[256];
            for (int i = 0; i < 256; i++) {
                int value = i;

                for (int j = 0; j < 8; j++) {
                    if ((value & 1) == 1) {
                        value = -306674912 ^ (value >>> 1);
                    } else {
                        value >>>= 1;
                    }
                }

                crcTable[i] = value;
            }
        }

        // The checksum covers the chunk type and data, which follow the 4-byte length field
        int end = start + 4 + length;

        for (int i = start + 4; i < end; i++) {
            int index = (crc ^ png[i]) & 255;
            crc = crcTable[index] ^ (crc >>> 8);
        }

        // After the final inversion, the CRC is stored big-endian in the four bytes right after
        // the chunk data, at start + 4 + length.
        crc = ~crc;
        png[start + 8 + length - 4] = (byte) (crc >>> 24);
        png[start + 8 + length - 3] = (byte) (crc >> 16);
        png[start + 8 + length - 2] = (byte) (crc >> 8);
        png[start + 8 + length - 1] = (byte) crc;
    }

    /**
     * Edges are inclusive, so boxes that only touch count as overlapping: (0, 0, 10, 10) and (10,
     * 0, 5, 5) overlap. Unlike centerOf, this treats y + height as the far edge.
     */
    public static boolean rectsOverlap(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
        return x1 + width1 >= x2 && y1 + height1 >= y2 && x2 + width2 >= x1 && y2 + height2 >= y1;
    }

    /**
     * Layout: a short group count, a short string count per group, then a length byte and that
     * many 16-bit chars per string. A group count of 0 or less leaves table null, the loop then
     * throws, and the catch turns that into a null result.
     */
    public static String[][] readStringTable(String resourcePath) {
        String[][] table = null;
        StringBuffer stringBuffer = new StringBuffer();
        short groupCount = 0;
        byte charCount = 0;

        try {
            InputStream inputStream = "".getClass().getResourceAsStream(resourcePath);
            DataInputStream dataInputStream = new DataInputStream(inputStream);

            if ((groupCount = dataInputStream.readShort()) > 0) {
                table = new String[groupCount][];
            }

            for (int i = 0; i < table.length; i++) {
                table[i] = new String[dataInputStream.readShort()];

                for (int j = 0; j < table[i].length; j++) {
                    // The length is a signed byte, so 0 or a stored value above 127 gives an empty
                    // string; a positive length reads that many chars on either branch.
                    if ((charCount = dataInputStream.readByte()) == 1) {
                        stringBuffer.append((char) dataInputStream.readShort());
                    } else {
                        for (int k = 0; k < charCount; k++) {
                            stringBuffer.append((char) dataInputStream.readShort());
                        }
                    }

                    table[i][j] = stringBuffer.toString();
                    // A fresh buffer per string keeps each entry from carrying the previous
                    // string's characters.
                    stringBuffer = new StringBuffer();
                }
            }

            inputStream.close();
        } catch (Exception exception) {
        }

        return table;
    }

    /**
     * Layout: a short group count, a short row count per group, then a short length and that many
     * bytes per row. A non-positive group count gives null, and a truncated stream returns the
     * arrays read so far, with zeros and null rows after the break.
     */
    public static byte[][][] readByteCube(String resourcePath) {
        byte[][][] values = null;
        short groupCount = 0;
        short innerCount = 0;

        try {
            InputStream inputStream = "".getClass().getResourceAsStream(resourcePath);
            DataInputStream dataInputStream = new DataInputStream(inputStream);

            if ((groupCount = dataInputStream.readShort()) > 0) {
                values = new byte[groupCount][][];
            }

            for (int i = 0; i < values.length; i++) {
                values[i] = new byte[dataInputStream.readShort()][];

                for (int j = 0; j < values[i].length; j++) {
                    innerCount = dataInputStream.readShort();
                    values[i][j] = new byte[innerCount];

                    for (int k = 0; k < innerCount; k++) {
                        values[i][j][k] = dataInputStream.readByte();
                    }
                }
            }

            inputStream.close();
        } catch (Exception exception) {
        }

        return values;
    }

    /**
     * Works like readByteCube with one more level: each row holds a short count of byte arrays,
     * and each of those has its own short length prefix.
     */
    public static byte[][][][] readByte4D(String resourcePath) {
        byte[][][][] values = null;
        short groupCount = 0;
        short innerCount = 0;

        try {
            InputStream inputStream = "".getClass().getResourceAsStream(resourcePath);
            DataInputStream dataInputStream = new DataInputStream(inputStream);

            if ((groupCount = dataInputStream.readShort()) > 0) {
                values = new byte[groupCount][][][];
            }

            for (int i = 0; i < values.length; i++) {
                values[i] = new byte[dataInputStream.readShort()][][];

                for (int j = 0; j < values[i].length; j++) {
                    innerCount = dataInputStream.readShort();
                    values[i][j] = new byte[innerCount][];

                    for (int k = 0; k < values[i][j].length; k++) {
                        innerCount = dataInputStream.readShort();
                        values[i][j][k] = new byte[innerCount];

                        for (int l = 0; l < innerCount; l++) {
                            values[i][j][k][l] = dataInputStream.readByte();
                        }
                    }
                }
            }

            inputStream.close();
        } catch (Exception exception) {
        }

        return values;
    }

    /**
     * Returns its argument unchanged on both paths, so a call acts as the identity.
     */
    public static int clampUnit(int value) {
        int result = value;

        if (value <= 1 && result >= -1) {
            return result;
        }

        return result;
    }

    /**
     * Unlike readByteCube, a row count of 0 yields an empty array, not null, while a negative
     * count still ends in null. Each row is a short length followed by that many big-endian ints.
     */
    public static int[][] readIntMatrix(String resourcePath) {
        int[][] values = null;
        short rowCount = 0;

        try {
            InputStream inputStream = "".getClass().getResourceAsStream(resourcePath);
            DataInputStream dataInputStream = new DataInputStream(inputStream);

            if ((rowCount = dataInputStream.readShort()) >= 0) {
                values = new int[rowCount][];
            }

            for (int i = 0; i < values.length; i++) {
                values[i] = new int[dataInputStream.readShort()];

                for (int j = 0; j < values[i].length; j++) {
                    values[i][j] = dataInputStream.readInt();
                }
            }

            inputStream.close();
        } catch (Exception exception) {
        }

        return values;
    }

    /**
     * Same layout and zero-count rule as readIntMatrix, with single bytes as the values.
     */
    public static byte[][] readByteMatrix(String resourcePath) {
        byte[][] values = null;
        short rowCount = 0;

        try {
            InputStream inputStream = "".getClass().getResourceAsStream(resourcePath);
            DataInputStream dataInputStream = new DataInputStream(inputStream);

            if ((rowCount = dataInputStream.readShort()) >= 0) {
                values = new byte[rowCount][];
            }

            for (int i = 0; i < values.length; i++) {
                values[i] = new byte[dataInputStream.readShort()];

                for (int j = 0; j < values[i].length; j++) {
                    values[i][j] = dataInputStream.readByte();
                }
            }

            inputStream.close();
        } catch (Exception exception) {
        }

        return values;
    }

    /**
     * Reads from a stream the caller supplies and leaves it open, so the caller must close it; a
     * null stream returns null before any read. The layout matches readByteCube with shorts as the
     * leaf values.
     */
    public static short[][][] readShortCube(InputStream inputStream) {
        short[][][] values = null;
        short rowCount = 0;
        short colCount = 0;

        if (inputStream == null) {
            return null;
        }

        try {
            DataInputStream dataInputStream = new DataInputStream(inputStream);

            if ((rowCount = dataInputStream.readShort()) >= 0) {
                values = new short[rowCount][][];
            }

            for (int i = 0; i < values.length; i++) {
                values[i] = new short[dataInputStream.readShort()][];

                for (int j = 0; j < values[i].length; j++) {
                    colCount = dataInputStream.readShort();
                    values[i][j] = new short[colCount];

                    for (int k = 0; k < colCount; k++) {
                        values[i][j][k] = dataInputStream.readShort();
                    }
                }
            }
        } catch (Exception exception) {
        }

        return values;
    }

    /**
     * Like readShortCube, this leaves the caller's stream open and returns null for a null stream;
     * each row is a short length followed by that many shorts.
     */
    public static short[][] readShortMatrix(InputStream inputStream) {
        short[][] values = null;
        short rowCount = 0;

        if (inputStream == null) {
            return null;
        }

        try {
            DataInputStream dataInputStream = new DataInputStream(inputStream);

            if ((rowCount = dataInputStream.readShort()) >= 0) {
                values = new short[rowCount][];
            }

            for (int i = 0; i < values.length; i++) {
                values[i] = new short[dataInputStream.readShort()];

                for (int j = 0; j < values[i].length; j++) {
                    values[i][j] = dataInputStream.readShort();
                }
            }
        } catch (Exception exception) {
        }

        return values;
    }

    /**
     * A missing resource gives null rather than an exception.
     */
    public static InputStream openResource(String resourcePath) {
        InputStream inputStream = null;

        try {
            inputStream = "".getClass().getResourceAsStream(resourcePath);
        } catch (Exception exception) {
        }

        return inputStream;
    }

    /**
     * Any failure to load, such as a missing or undecodable file, yields null instead of an
     * exception.
     */
    public static Image loadImage(String resourcePath) {
        Image image = null;
        try {
            image = Image.createImage(resourcePath);
        } catch (Exception exception) {
        }

        return image;
    }

    /**
     * Holds 25 pairs, and entry 24 repeats entry 0, closing the cycle. Components range from
     * -65536 to 65536, where 65536 equals the value fixedPointOne returns.
     */
    public static final int[][] rotationTable = new int[][]{{65536, 0}, {63303, 16962}, {56756, 32768}, {46341, 46341}, {32768, 56756}, {16962, 63303}, {0, 65536}, {-16962, 63303}, {-32768, 56756}, {-46341, 46341}, {-56756, 32768}, {-63303, 16962}, {-65536, 0}, {-63303, -16962}, {-56756, -32768}, {-46341, -46341}, {-32768, -56756}, {-16962, -63303}, {0, -65536}, {16962, -63303}, {32768, -56756}, {46341, -46341}, {56756, -32768}, {63303, -16962}, {65536, 0}};
}
