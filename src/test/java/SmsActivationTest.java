import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The activation purchase (charge 0): refused unpaid, then with the gateway stand-in set paid from
 * here. A restart is a new MIDlet in the same emulator: the in-memory record stores live as long
 * as the emulator.
 */
@RunWith(EmulatorRunner.class)
public class SmsActivationTest {

    private GamePlay play;

    /** Area 1's statue asks for the activation (charge 0); once paid, # opens the guide. */
    @Test
    public void activationFromTheTeleportGivesGoldAndIsRememberedForTheGuide() throws Exception {
        GamePlay.paid(false);
        newGame();
        GameScreen2 game = play.game;
        int gold = game.player.gold[0];
        assertEquals(0, game.chargeProgress[0][3]);

        // area 1's statue asks for the activation before it teleports
        TeleportTest.toArea1(play);
        TeleportTest.meetStatue(play, 0);
        play.press(-5);
        assertTrue(play.waitFor(4, 31));
        assertEquals(0, get("chargeIndex"));
        // unpaid the send fails (3), and 5 goes back to the page
        play.press(-6);
        assertEquals(3, get("screenState"));
        play.press(-5);
        assertEquals(0, get("screenState"));
        GamePlay.paid(true);
        play.send();
        assertEquals(2, get("screenState"));
        assertEquals(gold + 5000, game.player.gold[0]);
        play.press(-5);
        assertTrue(play.waitFor(7, 0));

        // restart: the activation is read back at load, and # opens the guide
        newGame();
        assertEquals(400, play.game.chargeProgress[0][3]);
        play.press(106);
        assertTrue(play.waitFor(4, 32));
    }

    /** Boots the MIDlet and starts a game from the title's first entry shown (continue, or a new game without a save). */
    private void newGame() throws Exception {
        play = new GamePlay();
        play.newGame();
        assertTrue(play.waitFor(7, 0));
    }

    private int get(String name) throws Exception {
        return GamePlay.field(name).getInt(play.game);
    }
}
