import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The start: GameMIDlet in the emulator, through the logo and the boot load to the sound prompt. */
@RunWith(EmulatorRunner.class)
public class GameMIDletTest {

    @Test
    public void bootReachesSoundPromptDrawnOnTheCanvas() throws Exception {
        GamePlay play = new GamePlay();
        assertTrue(play.waitFor(42, -1));

        // the logic's render reaches the canvas: the prompt's text lights the black screen
        play.screen.paused = true;
        Thread.sleep(300);
        Image image = Image.createImage(320, 240);
        play.screen.paint(image.getGraphics());
        int[] rgb = new int[320 * 240];
        image.getRGB(rgb, 0, 320, 0, 0, 320, 240);
        int lit = 0;
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xffffff) != 0) {
                lit++;
            }
        }
        assertTrue(lit > 100);
    }
}
