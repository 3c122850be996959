/*
 * Builds small binary inputs with a DataOutputStream and checks that each GameUtils loader reads
 * them back as the game's data would. Stream loaders get the bytes directly, and path loaders read
 * them as a class-path resource that resource() writes first. Each test writes into the shared
 * buffer, then resets it before the next input. The last test rebuilds a 2x2 indexed image from a
 * stripped layout with a deflated pixel block.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.Deflater;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The loaders the game's data rests on, each on a small file made here. */
@RunWith(EmulatorRunner.class)
public class GameUtilsTest {

    /**
     * JUnit makes a new instance for each test, so each test starts with an empty buffer.
     */
    private ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private DataOutputStream out = new DataOutputStream(bytes);

    /**
     * Writes the buffer into target/test-classes, which is on the class path, and returns the
     * absolute resource name the loaders take.
     */
    private String resource(String name) throws Exception {
        FileOutputStream file = new FileOutputStream(new File("target/test-classes", name));
        file.write(bytes.toByteArray());
        file.close();
        return "/" + name;
    }

    @Test
    public void matricesReadRowByRow() throws Exception {
        // Layout: row count, then each row's length and its values (2 rows: {-7} and {3, 4}).
        out.writeShort(2);
        out.writeShort(1);
        out.writeShort(-7);
        out.writeShort(2);
        out.writeShort(3);
        out.writeShort(4);
        short[][] shorts = GameUtils.readShortMatrix(new ByteArrayInputStream(bytes.toByteArray()));
        assertArrayEquals(new short[] {-7}, shorts[0]);
        assertArrayEquals(new short[] {3, 4}, shorts[1]);

        bytes.reset();
        out.writeShort(1);
        out.writeShort(2);
        out.writeInt(100000);
        out.writeInt(-1);
        assertArrayEquals(new int[] {100000, -1}, GameUtils.readIntMatrix(resource("ints.mid"))[0]);
        // A resource that cannot be found yields null.
        assertNull(GameUtils.readIntMatrix("/missing.mid"));
    }

    @Test
    public void eightBytesMakeALong() {
        // Big-endian: the first four bytes give the high int (1), the last four the low (2).
        assertEquals(0x0100000002L, GameUtils.bytesToLong(new byte[] {0, 0, 0, 1, 0, 0, 0, 2}));
    }

    @Test
    public void cubeAndStringTable() throws Exception {
        // One plane of two rows: a row of length 1 holding 5, then an empty row.
        out.writeShort(1);
        out.writeShort(2);
        out.writeShort(1);
        out.writeByte(5);
        out.writeShort(0);
        byte[][][] cube = GameUtils.readByteCube(resource("cube.mid"));
        assertArrayEquals(new byte[] {5}, cube[0][0]);
        assertEquals(0, cube[0][1].length);

        bytes.reset();
        out.writeShort(1);
        out.writeShort(2);
        // Each string is its length in chars, then each char as a 16-bit unit.
        out.writeByte(1);
        out.writeShort('A');
        out.writeByte(2);
        out.writeShort(0x4f60);
        out.writeShort(0x597d);
        String[][] table = GameUtils.readStringTable(resource("strings.mid"));
        assertEquals("A", table[0][0]);
        assertEquals("\u4f60\u597d", table[0][1]);
    }

    @Test
    public void strippedPngIsRebuilt() throws Exception {
        // 2x2, 8-bit indexed: red, blue / blue, red; index 0 (red) made transparent by tRNS
        byte[] rows = {0, 0, 1, 0, 1, 0};
        Deflater deflater = new Deflater();
        deflater.setInput(rows);
        deflater.finish();
        byte[] idat = new byte[64];
        // deflate returns the compressed length, which is then written before the data.
        int idatLength = deflater.deflate(idat);
        out.writeInt(2);
        out.writeInt(2);
        out.writeByte(8);
        out.writeInt(6);
        out.write(new byte[] {(byte) 255, 0, 0, 0, 0, (byte) 255});
        out.writeInt(1951551059);
        out.writeByte(2);
        out.writeByte(0);
        out.writeInt(idatLength);
        out.write(idat, 0, idatLength);

        Image image = new GameUtils().buildPngImage(resource("stripped.png"));
        assertNotNull(image);
        assertEquals(2, image.getWidth());
        int[] argb = new int[4];
        image.getRGB(argb, 0, 2, 0, 0, 2, 2);
        assertEquals(0, argb[0] >>> 24);
        assertEquals(0xff0000ff, argb[1]);
        assertEquals(0xff0000ff, argb[2]);
    }
}
