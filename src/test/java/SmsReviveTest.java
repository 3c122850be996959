import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * At death (7/19) with the activation bought and no revive potion, the game offers the SMS revive
 * (charge 3, +3 levels; DOWN turns to charge 4, +10 levels). Unpaid the send fails; paid (set from
 * here) the hero comes back at full HP with the levels and play resumes; a game saved at the
 * statue before continues after a restart with the levels.
 */
@RunWith(EmulatorRunner.class)
public class SmsReviveTest {

    private GamePlay play;

    @Test
    public void deathOffersTheReviveWhichFailsUnpaidAndRevivesPaid() throws Exception {
        play = new GamePlay();
        GameScreen2 game = play.game;
        play.newGame();
        assertTrue(play.waitFor(7, 0));
        Thread.sleep(300);
        StatueSaveTest.saveAtStatue(play);
        game.chargeProgress[0][3] = game.chargeProgress[0][2];
        int level = game.player.level[0];
        die();
        assertEquals(3, get("chargeIndex"));
        play.press(-6);
        assertEquals(3, get("screenState"));
        play.press(-5);
        assertEquals(0, get("screenState"));
        assertEquals(0, game.player.hp[0]);

        GamePlay.paid(true);
        play.send();
        assertEquals(2, get("screenState"));
        assertEquals(level + 3, game.player.level[0]);
        assertEquals(game.player.hp[1], game.player.hp[0]);
        play.press(-5);
        assertTrue(play.waitFor(7, 0));

        // a second death: DOWN turns the page to charge 4, paid it gives 10 levels
        level = game.player.level[0];
        die();
        play.press(-2);
        assertEquals(4, get("chargeIndex"));
        play.send();
        assertEquals(2, get("screenState"));
        assertEquals(level + 10, game.player.level[0]);
        play.press(-5);
        assertTrue(play.waitFor(7, 0));

        // the levels are patched into the saved record: a restart's continue has them
        level = game.player.level[0];
        play = new GamePlay();
        play.toTitle();
        play.press(-5);
        assertTrue(play.waitFor(7, 0));
        assertEquals(level, play.game.player.level[0]);
    }

    /** The first room's monster hits the hero down, as in DeathTest: the revive page opens. */
    private void die() throws Exception {
        DeathTest.runIntoMonster(play);
        assertTrue(play.waitFor(4, 31));
    }

    private int get(String name) throws Exception {
        return GamePlay.field(name).getInt(play.game);
    }
}
