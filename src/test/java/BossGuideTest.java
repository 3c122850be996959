import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The boss guide (4/32) once activation (charge 0) is paid: # in play or the system menu's guide
 * entry opens it; a boss's text pages; back twice returns to play, and the guide opens again.
 */
@RunWith(EmulatorRunner.class)
public class BossGuideTest {

    @Test
    public void paidGuideOpensAndPages() throws Exception {
        GamePlay play = SystemMenuTest.reachPlay();
        GameScreen2 game = play.game;
        // the activation as its purchase leaves it: paid up to the target
        game.chargeProgress[0][3] = game.chargeProgress[0][2];

        play.press(106);
        assertTrue(play.waitFor(4, 32));
        SystemMenuTest.draw(play);
        SystemMenuTest.move(play, -2);
        assertEquals(1, SystemMenuTest.row(game));
        play.press(-5);
        assertEquals(1, game.animFrames[0]);
        assertEquals(1, game.vars[67]);
        SystemMenuTest.draw(play);
        play.press(-7);
        assertEquals(0, game.animFrames[0]);
        play.press(-7);
        assertTrue(play.waitFor(7, 0));

        // again, from the system menu's guide row: the text is read again
        play.press(-6);
        assertTrue(play.waitFor(7, 2));
        SystemMenuTest.move(play, -1);
        SystemMenuTest.move(play, -1);
        SystemMenuTest.move(play, -1);
        assertEquals(1, SystemMenuTest.row(game));
        play.press(-5);
        assertTrue(play.waitFor(4, 32));
        play.press(-5);
        assertEquals(1, game.animFrames[0]);
        SystemMenuTest.draw(play);
    }
}
