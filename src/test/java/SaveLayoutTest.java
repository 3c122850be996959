import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The save record's fixed slots: gold bought by SMS (the stand-in set paid from here) is patched
 * into slot 505 of the saved record, and continuing after a restart (a new MIDlet in the same
 * emulator) reads it back there. The save is the first room's statue's (moved onto the hero).
 */
@RunWith(EmulatorRunner.class)
public class SaveLayoutTest {

    @Test
    public void boughtGoldSurvivesARestart() throws Exception {
        GamePlay.paid(true);
        GamePlay play = new GamePlay();
        play.newGame();
        assertTrue(play.waitFor(7, 0));
        GameScreen2 game = play.game;

        Thread.sleep(300);
        StatueSaveTest.saveAtStatue(play);
        assertEquals(1, new Encoder("zhanyao3_rms").get(1)[0]);

        int gold = game.player.gold[0];
        SmsGrantTest.openGoldFromTheShop(play);
        play.send();
        gold += Device.getVariant() == 0 ? 10000 : 30000;
        assertEquals(gold, game.player.gold[0]);

        play = new GamePlay();
        play.toTitle();
        play.press(-5);
        assertTrue(play.waitFor(7, 0));
        assertEquals(gold, play.game.player.gold[0]);
    }
}
