import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The gold and level-cap purchases with the gateway stand-in set paid from here: each opens where
 * the game opens it and grants its reward. A restart is a new MIDlet in the same emulator, whose
 * in-memory record stores live on.
 */
@RunWith(EmulatorRunner.class)
public class SmsGrantTest {

    private GamePlay play;

    /** 0 in the shop offers gold (charge 1, DOWN charge 2); confirming the bought page returns to the shop. */
    @Test
    public void goldFromTheShopIsGranted() throws Exception {
        GamePlay.paid(true);
        newGame();
        GameScreen2 game = play.game;
        int gold = game.player.gold[0];
        openGoldFromTheShop(play);
        assertEquals(1, get("chargeIndex"));
        play.send();
        assertEquals(2, get("screenState"));
        gold += Device.getVariant() == 0 ? 10000 : 30000;
        assertEquals(gold, game.player.gold[0]);
        play.press(-5);
        assertTrue(play.waitFor(4, 12));

        // DOWN on the page turns to the larger gold (charge 2)
        play.press(109);
        assertTrue(play.waitFor(4, 31));
        play.press(-2);
        assertEquals(2, get("chargeIndex"));
        play.send();
        assertEquals(gold + 100000, game.player.gold[0]);
        play.press(-5);
        assertTrue(play.waitFor(4, 12));
    }

    /** At level 40 a kill pays no experience until the level cap (charge 7) is bought, once. */
    @Test
    public void levelCapIsLiftedAndRemembered() throws Exception {
        GamePlay.paid(true);
        newGame();
        GameScreen2 game = play.game;
        assertTrue(game.chargeProgress[7][2] > game.chargeProgress[7][3]);
        // the entry the kill reward uses at level 40 (loadStage(7)), as it calls it
        GamePlay.method("loadStage", int.class).invoke(game, 7);
        assertTrue(play.waitFor(4, 31));
        play.send();
        assertEquals(2, get("screenState"));
        play.press(-5);
        assertTrue(play.waitFor(7, 0));

        newGame();
        assertEquals(play.game.chargeProgress[7][2], play.game.chargeProgress[7][3]);
    }

    /** The portable shop (* with item 0 owned), where 0 opens the gold offer (4/31). */
    static void openGoldFromTheShop(GamePlay play) throws Exception {
        play.game.itemCounts[0] = 1;
        play.press(117);
        assertTrue(play.waitFor(4, 12));
        play.press(109);
        assertTrue(play.waitFor(4, 31));
    }

    /** Boots the MIDlet and starts a game from the title's first entry shown: continue, or a new game without a save. */
    private void newGame() throws Exception {
        play = new GamePlay();
        play.newGame();
        assertTrue(play.waitFor(7, 0));
    }

    private int get(String name) throws Exception {
        return GamePlay.field(name).getInt(play.game);
    }
}
