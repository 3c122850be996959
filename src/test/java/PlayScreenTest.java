import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * A new game reaches play (7/0) and play runs: the opening ends by its script, the title's
 * new-game entry loads the prologue (37 -> 27), whose script's -6 marker enters state 32, which
 * builds the room and the hero.
 */
@RunWith(EmulatorRunner.class)
public class PlayScreenTest {

    @Test
    public void newGameReachesPlayAndPlayRuns() throws Exception {
        GamePlay play = new GamePlay();
        GameScreen2 game = play.game;
        play.toTitle();
        assertTrue(play.waitFor(4, 1));
        play.press(-5);
        assertTrue(play.waitFor(27, 0));
        assertEquals(44, game.vars[16]);
        assertTrue(play.waitFor(32, -1));
        assertTrue(play.waitFor(7, 0));

        // play frames go on (the hero's script runs on layer 0) and the play screen draws
        Thread.sleep(300);
        int ticks = game.vars[29];
        Thread.sleep(500);
        assertTrue(game.vars[29] < ticks);
        Image image = Image.createImage(320, 240);
        play.screen.paint(image.getGraphics());
    }
}
