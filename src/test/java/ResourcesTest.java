/*
 * Loads each kind of shipped resource through the game's own readers and checks that the results
 * fit together. Tables read from a stream go through streamed, which opens the file, picks the
 * matrix or cube reader, insists the stream is then at its end and hands the table to whole.
 * Tables read by path go straight to whole. The animation tables for role 26 are then
 * cross-checked against each other, and the last module's size against its image.
 */
import static org.junit.Assert.*;

import java.io.InputStream;
import java.lang.reflect.Array;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The shipped data files and art, each kind read through the game's own reader. */
@RunWith(EmulatorRunner.class)
public class ResourcesTest {

    /** The readers stop silently at a short read, leaving nulls behind: none may be left. */
    private static Object whole(Object table) {
        assertNotNull(table);
        // Recursion goes only into arrays of objects: a short[][] visits each short[] row, while a
        // short[] (primitive component) or a String (no component type) stops at the null check.
        if (table.getClass().getComponentType() != null && !table.getClass().getComponentType().isPrimitive()) {
            for (int i = 0; i < Array.getLength(table); i++) {
                whole(Array.get(table, i));
            }
        }
        return table;
    }

    /** A stream reader must also use up its file. */
    private static Object streamed(String path, boolean cube) throws Exception {
        InputStream in = GameUtils.openResource(path);
        Object table = cube ? GameUtils.readShortCube(in) : GameUtils.readShortMatrix(in);
        // A read of -1 means the reader used every byte; the path is the failure message, so a
        // leftover byte names the file.
        assertEquals(path, -1, in.read());
        in.close();
        return whole(table);
    }

    @Test
    public void shippedFilesReadWhole() throws Exception {
        short[][] modules = (short[][]) streamed("/data/animate/role_26_module.mid", false);
        short[][][] frames = (short[][][]) streamed("/data/animate/role_26_frame.mid", true);
        short[][][] actions = (short[][][]) streamed("/data/animate/role_26_action.mid", true);
        // The collision and attack tables must have exactly one row per frame.
        assertEquals(frames.length, ((short[][]) streamed("/data/animate/role_26_colli.mid", false)).length);
        assertEquals(frames.length, ((short[][]) streamed("/data/animate/role_26_att.mid", false)).length);
        assertTrue(frames.length >= 33 && actions.length >= 82);
        assertEquals(1, actions[81][actions[81].length - 1].length);
        streamed("/data/data/mapmodule_0.mid", false);

        // Module k is image k of the group, columns 3 and 4 its size.
        Image image = new GameUtils().buildPngImage("/data/role/role_26_" + (modules.length - 1) + ".mid");
        // The last module's width and height must match the decoded image for that index.
        assertEquals(modules[modules.length - 1][3], image.getWidth());
        assertEquals(modules[modules.length - 1][4], image.getHeight());
        assertNotNull(new GameUtils().buildPngImage("/data/role/role_34_0.mid"));
        assertEquals(320, GameUtils.loadImage("/data/scene/scene_9_0.mid").getWidth());
        assertNotNull(GameUtils.loadImage("/s60/02.png"));
        assertNotNull(GameUtils.loadImage("/data/role/role_27_3.png"));
        assertNotNull(SoundPlayer.load("/data/music/music_9.mid", 1));

        byte[][] rooms = (byte[][]) whole(GameUtils.readByteMatrix("/data/data/roomsinfo.mid"));
        byte[][][] exits = (byte[][][]) whole(GameUtils.readByteCube("/data/data/rolejump.mid"));
        byte[][][][] arrows = (byte[][][][]) whole(GameUtils.readByte4D("/data/data/arrow.mid"));
        // Each exits and arrows entry goes with four bytes of a room row: a 12-byte rooms[0] needs
        // 3 entries in each, since 12 / 4 = 3.
        assertEquals(rooms[0].length / 4, exits[0].length);
        assertEquals(rooms[0].length / 4, arrows[0].length);
        assertEquals(4, ((String[][]) whole(GameUtils.readStringTable("/data/data/gamesecret.mid"))).length);
        whole(ResourceLoader.loadStrings("/data/data/smsString_mdo.mid"));
        whole(ResourceLoader.loadData("/data/data/smsData_qq.mid"));
    }
}
