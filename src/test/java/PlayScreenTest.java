import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * A new game reaches play (7/0) and play runs: the title's new-game entry (handleTitleMenu, as the
 * title calls it) loads the prologue (37 -> 27); its script ends as its end marker does (state 32,
 * counters2[2] = 0: the placeholder scene has no marker); 32 builds the room and the hero.
 */
@RunWith(EmulatorRunner.class)
public class PlayScreenTest {

    @Test
    public void newGameReachesPlayAndPlayRuns() throws Exception {
        GamePlay play = new GamePlay();
        GameScreen2 game = play.game;
        assertTrue(play.waitFor(42, -1));
        play.press(-6);
        assertTrue(play.waitFor(27, 0));
        game.setStatus(-6, 1);
        GamePlay.method("handleTitleMenu", byte[].class).invoke(game, new Object[] {new byte[] {1, 1, 1, 1, 1, 1, 1, 1}});
        assertEquals(37, game.actionCodes2[0]);
        assertTrue(play.waitFor(27, 0));
        play.enterLoad();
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
