import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The level cap: a hero raised to level 40 (by reflection, after its first hit) with the cap's
 * charge (7) unpaid kills the first room's monster by the keys and gets no EXP for it; the cap's
 * help tip is marked shown.
 */
@RunWith(EmulatorRunner.class)
public class LevelCapTest {

    @Test
    public void killAtLevelFortyGivesNoExpWhileTheCapIsUnpaid() throws Exception {
        GamePlay play = new GamePlay();
        GameScreen2 game = play.game;
        play.newGame();
        assertTrue(play.waitFor(7, 0));
        Monster monster = ((Monster[]) GamePlay.field("enemies").get(game))[0];
        play.screen.keyPressed(104);
        for (int i = 0; i < 300 && game.player.posX < monster.posX - 45; i++) {
            Thread.sleep(20);
        }
        play.screen.keyReleased(104);
        for (int i = 0; i < 20 && monster.hp[0] == 300; i++) {
            play.press(103);
        }
        game.player.level[0] = 40;
        game.player.exp[0] = 0;
        for (int i = 0; i < 60 && monster.hp[0] > 0; i++) {
            play.press(103);
        }
        assertEquals(0, monster.hp[0]);
        Thread.sleep(500);
        assertEquals(0, game.player.exp[0]);
        assertEquals(40, game.player.level[0]);
        assertEquals(1, game.vars[15]);
    }
}
