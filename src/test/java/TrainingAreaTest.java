import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The training area (statue target 6, 1000 gold, 5 minutes of 5x EXP): with the gold, yes on the
 * prompt pays, starts the 3750-tick timer and brings up level 6; there, short of the gold, yes
 * opens the SMS gold offer (4/31) and takes nothing; backing out of it goes back to play. The
 * hero walks to the statue; its target is unlocked by reflection, as progress would.
 */
@RunWith(EmulatorRunner.class)
public class TrainingAreaTest {

    @Test
    public void trainingAreaIsEnteredWithTheGoldAndRefusedWithout() throws Exception {
        GamePlay play = new GamePlay();
        GameScreen2 game = play.game;
        play.newGame();
        assertTrue(play.waitFor(7, 0));
        Thread.sleep(300);

        ((byte[][]) GamePlay.field("flagRows").get(game))[6][0] = 1;
        game.player.gold[0] = 1500;
        assertEquals(6, TeleportTest.meetStatue(play, 1).type);
        play.press(-5);
        assertTrue(game.vars[44] > 0);
        play.press(-5);
        assertTrue(play.waitFor(35, -1));
        assertTrue(play.waitFor(7, 0));
        assertEquals(6, game.currentMap);
        assertEquals(500, game.player.gold[0]);
        assertTrue(game.vars[51] > 3000);

        assertEquals(6, TeleportTest.meetStatue(play, 1).type);
        play.press(-5);
        assertTrue(game.vars[44] > 0);
        play.press(-5);
        assertEquals(161, ((int[]) GamePlay.field("activeScript").get(game))[0]);
        play.press(-5);
        assertTrue(play.waitFor(4, 31));
        assertEquals(500, game.player.gold[0]);
        assertEquals(6, game.currentMap);

        // backing out of the offer goes back to play, where the hero runs again
        play.press(-7);
        assertTrue(play.waitFor(7, 0));
        int x = game.player.posX;
        play.press(104);
        assertTrue(game.player.posX > x);
    }
}
