import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * A fight in the first room, played with the keys: the monster (type 2) walks at the hero; the
 * hero runs at it (6) and attacks (5). Its hits cost the monster HP at the damage rule (attack *
 * 50 / defence - 50, i.e. 20 * 50 / 10 - 50 = 50 +-10% a hit); the kill gives its 30 EXP, which
 * carries over to the next level: with 60 of the 63 that level 1 needs, the hero reaches level 2
 * with 27 (7/23, closed by 5).
 */
@RunWith(EmulatorRunner.class)
public class CombatTest {

    @Test
    public void heroHitsAndKillsAMonsterAndLevelsUp() throws Exception {
        GamePlay play = new GamePlay();
        GameScreen2 game = play.game;
        play.newGame();
        assertTrue(play.waitFor(7, 0));
        Monster monster = ((Monster[]) GamePlay.field("enemies").get(game))[0];
        int full = monster.speedLimits[0];
        assertEquals(300, full);
        game.player.location[0] = 60;

        play.screen.keyPressed(104);
        for (int i = 0; i < 300 && game.player.posX < monster.posX - 45; i++) {
            Thread.sleep(20);
        }
        play.screen.keyReleased(104);
        for (int i = 0; i < 20 && monster.speedLimits[0] == full; i++) {
            play.press(103);
        }
        int hit = full - monster.speedLimits[0];
        assertTrue(hit > 0);
        assertTrue(hit >= 45);

        for (int i = 0; i < 40 && monster.speedLimits[0] > 0; i++) {
            play.press(103);
        }
        assertEquals(0, monster.speedLimits[0]);
        assertTrue(play.waitFor(7, 23));
        assertEquals(2, game.player.timeRange[0]);
        assertEquals(27, game.player.location[0]);
        play.press(103);
        assertTrue(play.waitFor(7, 0));
    }
}
