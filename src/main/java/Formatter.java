/**
 * The check code of the score upload: the Adler-32 checksum of the text (its characters' low
 * bytes; the text is ASCII) as 8 hex digits.
 */
public class Formatter {

    public String hash(String text) {
        int a = 1;
        int b = 0;
        for (int i = 0; i < text.length(); i++) {
            a = (a + (text.charAt(i) & 255)) % 65521;
            b = (b + a) % 65521;
        }

        return Long.toString(((long) b << 16 | a) | 0x100000000L, 16).substring(1);
    }
}
