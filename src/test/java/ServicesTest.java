/*
 * Runs the game's service classes on their own, without a running game: the record store wrapper,
 * the sound switch, the device's lookup of suite properties and the SMS table loader.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.jar.Manifest;

import javax.microedition.media.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

@RunWith(EmulatorRunner.class)
public class ServicesTest {

    @Test
    public void encoderReadsBackWhatItWrote() {
        Encoder store = new Encoder("test_store");
        assertEquals(0, store.size());
        store.add(new byte[]{1, 2}, 0, 2);
        store.close();
        // Closing and reopening under the same name shows the record was kept; record ids start at
        // 1, so the first add is read back as get(1).
        store = new Encoder("test_store");
        assertArrayEquals(new byte[]{1, 2}, store.get(1));
        // set replaces record 1 with a shorter payload, and get then returns only the new single
        // byte.
        store.set(1, new byte[]{3}, 0, 1);
        assertArrayEquals(new byte[]{3}, store.get(1));
        store.close();
    }

    @Test
    public void soundSettingTurnsMusicOffAndOn() {
        Player track = (Player) SoundPlayer.load("/test_music.mid", 1);
        SoundPlayer.setOption((byte) 1, false);
        SoundPlayer.play(track, 1, 1, -1, 1);
        // With the option off, play leaves the track unstarted; turning the option off again later
        // stops a track that is already playing.
        assertNotEquals(Player.STARTED, track.getState());
        SoundPlayer.setOption((byte) 1, true);
        SoundPlayer.play(track, 1, 1, -1, 1);
        assertEquals(Player.STARTED, track.getState());
        SoundPlayer.setOption((byte) 1, false);
        assertNotEquals(Player.STARTED, track.getState());
    }

    @Test
    public void deviceAnswersFromSuiteProperties() throws Exception {
        // The emulator's getAppProperty reads the suite's JAD attributes: set them as a JAD would.
        Field instance = Common.class.getDeclaredField("instance");
        Field jad = Common.class.getDeclaredField("jad");
        instance.setAccessible(true);
        jad.setAccessible(true);
        // The manifest is reached through the emulator's private singleton, so the attributes are
        // written before the Device is constructed and its static getters are asked.
        Manifest suite = (Manifest) jad.get(instance.get(null));
        suite.getMainAttributes().putValue("Sms-Channel", "1");
        suite.getMainAttributes().putValue("Sms-Prefix-Score", "QQ");
        suite.getMainAttributes().putValue("Sms-Number-Score", "1066");
        new Device(MIDletBridge.getCurrentMIDlet());
        assertEquals(1, Device.getChannel());
        assertArrayEquals(new String[]{"QQ", "1066"}, Device.getSmsInfo());
    }

    @Test
    public void resourceLoaderReadsSmsTables() {
        assertArrayEquals(new int[]{5, 10}, ResourceLoader.loadData("/test_smsData.mid")[0]);
        assertEquals("AB", ResourceLoader.loadStrings("/test_smsString.mid")[0][0]);
    }
}
