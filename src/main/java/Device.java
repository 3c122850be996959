import javax.microedition.midlet.MIDlet;

/**
 * The suite's SMS billing settings and the phone's identity. The settings are the suite's
 * properties (JAD or manifest), read through the MIDlet given to the constructor:
 * Sms-Channel (0 or 1), Sms-Variant (price variant), Sms-Connection (connection type), and a
 * prefix and a number per message, Sms-Prefix-K and Sms-Number-K, with K = 1 or 2 (requestFields),
 * Score (getSmsInfo) or Level1 to Level4 (buildRequest). A missing property reads as 0 or "".
 * The identity comes from System.getProperty where the phone gives it, else "".
 */
public class Device {
    private static MIDlet midlet;

    public Device(MIDlet midlet) {
        Device.midlet = midlet;
    }

    public static int getChannel() {
        return number("Sms-Channel");
    }

    public static int getVariant() {
        return number("Sms-Variant");
    }

    public static int connectionType() {
        return number("Sms-Connection");
    }

    /**
     * [0] the message prefix, [1] the number to send it to.
     */
    public static String[] requestFields(int set) {
        return fields("" + set);
    }

    public static String[] getSmsInfo() {
        return fields("Score");
    }

    /**
     * [0] the message (the level's prefix and the game number), [1] the number to send it to.
     */
    public String[] buildRequest(int level, int game) {
        String[] request = fields("Level" + level);
        request[0] = request[0] + " " + game;
        return request;
    }

    public static String imei() {
        return system(new String[]{"com.nokia.IMEI", "com.nokia.mid.imei", "com.sonyericsson.imei", "microedition.deviceid.imei"});
    }

    public static String imsi() {
        return system(new String[]{"com.nokia.mid.imsi", "IMSI", "com.sonyericsson.imsi", "microedition.subscriberid.imsi"});
    }

    // microedition.platform reads "model/firmware" on most phones, e.g. "Nokia6700c-1/10.50".
    public static String deviceModel() {
        String platform = system(new String[]{"microedition.platform"});
        int slash = platform.indexOf('/');
        return slash < 0 ? platform : platform.substring(0, slash);
    }

    public static String deviceVersion() {
        String platform = system(new String[]{"microedition.platform"});
        int slash = platform.indexOf('/');
        return slash < 0 ? "" : platform.substring(slash + 1);
    }

    public static String carrier() {
        return system(new String[]{"com.nokia.mid.networkid", "com.sonyericsson.net.mnc"});
    }

    private static String[] fields(String key) {
        return new String[]{property("Sms-Prefix-" + key), property("Sms-Number-" + key)};
    }

    private static int number(String key) {
        try {
            return Integer.parseInt(property(key));
        } catch (Exception exception) {
            return 0;
        }
    }

    private static String property(String key) {
        String value = null;
        try {
            value = midlet.getAppProperty(key);
        } catch (Exception exception) {
        }

        return value == null ? "" : value;
    }

    private static String system(String[] keys) {
        for (int i = 0; i < keys.length; i++) {
            try {
                String value = System.getProperty(keys[i]);
                if (value != null) {
                    return value;
                }
            } catch (Exception exception) {
            }
        }

        return "";
    }
}
