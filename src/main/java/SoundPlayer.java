import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music over MMAPI. The channel argument is 1 (music) at every call site. A channel's setting is
 * its volume, 0 (off) or 4 (on); saveOptions keeps the settings in a record store, and they are
 * read back when the class loads. All media errors are swallowed.
 */
public class SoundPlayer {
    private static final String STORE_NAME = "sound_options";
    private static byte[] volumes = new byte[]{4, 4};
    // The track loaded last: the one startPlayback starts and turning the music off stops.
    private static Player player;

    static {
        Encoder store = new Encoder(STORE_NAME);
        if (store.size() > 0) {
            byte[] data = store.get(1);
            if (data.length == volumes.length) {
                volumes = data;
            }
        }
        store.close();
    }

    /**
     * Returns a prefetched MIDI player for the resource, or null.
     */
    public static Object load(String resourcePath, int channel) {
        player = null;
        try {
            Player track = Manager.createPlayer("".getClass().getResourceAsStream(resourcePath), "audio/midi");
            track.realize();
            track.prefetch();
            player = track;
        } catch (Exception exception) {
        }

        return player;
    }

    /**
     * Starts the track, looping loopCount times (-1 = forever), unless the channel is off. The
     * third and fifth arguments (1 at every call site) are not used.
     */
    public static void play(Object track, int channel, int unused, int loopCount, int unused2) {
        if (volumes[channel] > 0) {
            try {
                ((Player) track).setLoopCount(loopCount);
                ((Player) track).start();
            } catch (Exception exception) {
            }
        }
    }

    public static void startPlayback(int channel) {
        play(player, channel, 1, 1, 1);
    }

    public static void stop(Object track, int channel) {
        try {
            ((Player) track).stop();
            ((Player) track).close();
        } catch (Exception exception) {
        }
    }

    /**
     * Turns the channel on or off; off also stops the track loaded last.
     */
    public static void setOption(byte channel, boolean on) {
        volumes[channel] = (byte) (on ? 4 : 0);
        if (!on) {
            try {
                player.stop();
            } catch (Exception exception) {
            }
        }
    }

    public static byte getVolume(byte channel) {
        return volumes[channel];
    }

    public static void saveOptions() {
        Encoder store = new Encoder(STORE_NAME);
        if (store.size() == 0) {
            store.add(volumes, 0, volumes.length);
        } else {
            store.set(1, volumes, 0, volumes.length);
        }
        store.close();
    }
}
