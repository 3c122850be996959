import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it creates the game canvas and makes it current. The three
 * "more games" links come from the suite's properties Tj1Url to Tj3Url.
 */
public class GameMIDlet extends MIDlet {

    public static String Tj1Url;
    public static String Tj2Url;
    public static String Tj3Url;

    private GameScreen screen;

    protected void startApp() {
        if (screen == null) {
            Tj1Url = getAppProperty("Tj1Url");
            Tj2Url = getAppProperty("Tj2Url");
            Tj3Url = getAppProperty("Tj3Url");
            screen = new GameScreen(this);
        }
        Display.getDisplay(this).setCurrent(screen);
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
}
