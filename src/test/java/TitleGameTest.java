import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The title's game entries: a new game reaches play and is saved at a statue (7/14); the system
 * menu's "main menu" returns to the title, where continue is offered and preselected and loads the
 * saved game; a new game over the save asks first (-7 keeps the save, -6 clears it and plays the
 * prologue); quit ends the MIDlet.
 */
@RunWith(EmulatorRunner.class)
public class TitleGameTest {

    @Test
    public void newGameContinueAndQuit() throws Exception {
        GamePlay play = new GamePlay();
        GameScreen2 g = play.game;
        play.toTitle();
        assertEquals(1, entry(g));
        play.press(-5);
        assertTrue(play.waitFor(7, 0));

        // the save step (7/14, as walking into a statue starts it) runs in the loop
        g.player.gold[0] = 4321;
        g.menuPhase = 0;
        ((int[]) GamePlay.field("frameCounters").get(g))[2] = 0;
        g.modes[0] = 14;
        assertTrue(play.waitFor(7, 0));
        assertEquals(1, g.vars[34]);

        // continue is offered and preselected; it loads the saved game
        toTitle(play);
        assertEquals(2, entry(g));
        play.press(-5);
        assertTrue(play.waitFor(32, -1));
        assertTrue(play.waitFor(7, 0));
        assertEquals(4321, g.player.gold[0]);

        // a new game over the save: -7 closes the box, -6 clears the save and plays the prologue
        toTitle(play);
        play.press(-1);
        assertEquals(1, entry(g));
        play.press(-5);
        assertEquals(1, g.menuPhase);
        play.press(-7);
        assertEquals(0, g.menuPhase);
        assertTrue(play.waitFor(4, 1));
        assertEquals(1, g.vars[34]);
        play.press(-5);
        play.press(-6);
        assertTrue(play.waitFor(27, 0));
        assertEquals(-1, new Encoder("zhanyao3_rms").get(1)[0]);
        assertTrue(play.waitFor(32, -1));
        assertTrue(play.waitFor(7, 0));
        assertEquals(1000, g.player.gold[0]);

        // quit (last entry): the loop ends, the MIDlet is destroyed
        toTitle(play);
        play.press(-1);
        assertEquals(6, entry(g));
        play.press(-5);
        assertTrue(play.screen.quit);
    }

    /** System menu (-6, opening on row 4), its row 6 "main menu" -> 38 -> the title with its entries shown. */
    private static void toTitle(GamePlay play) throws Exception {
        play.press(-6);
        assertTrue(play.waitFor(7, 2));
        SystemMenuTest.move(play, -2);
        SystemMenuTest.move(play, -2);
        play.press(-5);
        assertTrue(play.waitFor(4, 1));
        for (int i = 0; i < 100 && play.game.vars[73] != 1; i++) {
            Thread.sleep(50);
        }
    }

    /** The title entry under the cursor, from titleMenu (a save) or shortTitleMenu. */
    private static int entry(GameScreen2 g) throws Exception {
        byte[] entries = (byte[]) GamePlay.field(g.vars[34] > 0 ? "titleMenu" : "shortTitleMenu").get(g);
        return entries[g.choices[g.currentSlot][g.animFrames[g.currentSlot]][0]];
    }
}
