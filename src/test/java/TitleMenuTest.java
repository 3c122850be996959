import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The title menu from the start: sound prompt, the opening (it ends by its script), then each
 * entry and back. Without a save the entries are shortTitleMenu's:
 * new game, settings, help, about, QQ score, more games, quit.
 */
@RunWith(EmulatorRunner.class)
public class TitleMenuTest {

    @Test
    public void entriesDoTheirJobs() throws Exception {
        GamePlay play = new GamePlay();
        GameScreen2 g = play.game;
        assertTrue(play.waitFor(42, -1));
        play.press(-7);
        assertTrue(play.waitFor(27, 0));
        assertTrue(play.waitFor(4, 1));
        while (g.vars[73] != 1) {
            Thread.sleep(50);
        }
        assertTrue(g.vars[34] <= 0);

        // settings (row 1): right turns the music on, back returns to the title
        play.press(-2);
        play.press(-5);
        assertTrue(play.waitFor(4, 3));
        play.press(-4);
        assertEquals(4, SoundPlayer.getVolume((byte) 1));
        play.press(-7);
        assertTrue(play.waitFor(4, 1));

        // help (row 2): two pages
        play.press(-2);
        play.press(-5);
        assertTrue(play.waitFor(4, 4));
        play.press(-4);
        assertEquals(1, g.vars[66]);
        play.press(-7);
        assertTrue(play.waitFor(4, 1));

        // about (row 3): left only by the right soft key
        play.press(-2);
        play.press(-5);
        assertTrue(play.waitFor(4, 5));
        play.press(-5);
        assertTrue(play.waitFor(4, 5));
        play.press(-7);
        assertTrue(play.waitFor(4, 1));

        // QQ score (row 4): 41, the number typed on the digit keys with * as backspace, -6 sends;
        // the stand-in answers unpaid, so 46 shows the failure; then 43 and back to the title
        play.press(-2);
        play.press(-5);
        assertTrue(play.waitFor(4, 33));
        assertEquals(41, page(g));
        play.press(-5);
        assertEquals(45, page(g));
        play.press(114);
        play.press(116);
        play.press(117);
        play.press(-6);
        assertEquals(46, page(g));
        play.press(-7);
        assertEquals(43, page(g));
        play.press(-7);
        assertTrue(play.waitFor(4, 1));

        // an empty number is sent as "0": * clears the "1" left from before
        play.press(-5);
        play.press(-5);
        assertEquals(45, page(g));
        play.press(117);
        play.press(-6);
        assertEquals(46, page(g));
        assertEquals("0", GamePlay.field("phoneNumber").get(g));
        play.press(-7);
        play.press(-7);
        assertTrue(play.waitFor(4, 1));

        // more games (row 5): the link is requested, then the game ends
        play.press(-2);
        play.press(-5);
        assertTrue(play.waitFor(4, 35));
        play.press(-6);
        assertTrue(play.screen.quit);
    }

    /** The QQ page shown: resultData[0]. */
    private static int page(GameScreen2 g) throws Exception {
        return ((int[]) GamePlay.field("resultData").get(g))[0];
    }
}
