import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The SMS purchase page (4/31) with the gateway stand-in, which answers unpaid. */
@RunWith(EmulatorRunner.class)
public class SmsPurchaseTest {

    private GamePlay play;

    @Test
    public void pageKeysTurnAndSwitchAndTheUnpaidSendFails() throws Exception {
        play = new GamePlay();
        startGame();
        GameScreen2 game = play.game;

        // unpaid: the page's keys, the send fails, nothing is granted, back returns to the previous state
        open(1);
        play.press(-2);
        assertEquals(2, get("chargeIndex"));
        play.press(-1);
        assertEquals(1, get("chargeIndex"));
        play.press(104);
        assertEquals(1, game.payPage);
        play.press(102);
        assertEquals(0, game.payPage);
        play.press(-6);
        assertEquals(3, get("screenState"));
        play.press(-5);
        assertEquals(0, get("screenState"));
        play.press(-7);
        assertTrue(play.waitFor(42, -1));
        assertEquals(0, game.chargeProgress[1][3]);
    }

    /** Boots to the sound prompt: the charge table is loaded. */
    private void startGame() throws Exception {
        assertTrue(play.waitFor(42, -1));
    }

    /** Opens the page for a charge through loadStage(id), the entry its callers use. */
    private void open(int id) throws Exception {
        GamePlay.method("loadStage", int.class).invoke(play.game, id);
        assertTrue(play.waitFor(4, 31));
    }

    private int get(String name) throws Exception {
        return GamePlay.field(name).getInt(play.game);
    }

}
