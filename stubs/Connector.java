/*
 * Stand-in for the SMS gateway (a WMA MessageConnection) through which the game sends its purchase
 * and score-upload messages. No messaging API is served and this is a billing service, so it sends
 * nothing: it prints the number and the text on standard output and answers unpaid (false).
 */
public class Connector {

    /** Only tests set it: the gateway then answers paid. */
    static boolean paid;

    public static boolean sendRequest(String number, String text) {
        System.out.println("SMS not sent (stand-in): to " + number + ": " + text);
        return paid;
    }
}
