import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * A fight in the first room, played with the keys: the monster (type 2) walks at the hero; the
 * hero runs at it (6) and attacks (5). Its hits cost the monster HP at the damage rule (attack *
 * 50 / defence - 50, i.e. 20 * 50 / 10 - 50 = 50 +-10% a hit); the kill gives its 30 EXP, which
 * carries over to the next level: with 60 of the 63 that level 1 needs, the hero reaches level 2
 * with 27 (7/23, closed by 5). The fallen body (program 10) has no box: it hurts the hero no more.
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
        int full = monster.hp[0];
        assertEquals(300, full);
        game.player.exp[0] = 60;

        play.screen.keyPressed(104);
        for (int i = 0; i < 300 && game.player.posX < monster.posX - 45; i++) {
            Thread.sleep(20);
        }
        play.screen.keyReleased(104);
        for (int i = 0; i < 20 && monster.hp[0] == full; i++) {
            play.press(103);
        }
        int hit = full - monster.hp[0];
        assertTrue(hit > 0);
        assertTrue(hit >= 45);

        for (int i = 0; i < 40 && monster.hp[0] > 0; i++) {
            play.press(103);
        }
        assertEquals(0, monster.hp[0]);
        assertTrue(play.waitFor(7, 23));
        assertEquals(2, game.player.level[0]);
        assertEquals(27, game.player.exp[0]);
        play.press(103);
        assertTrue(play.waitFor(7, 0));

        // the fallen body hurts no more: the hero stands on it, with nothing that heals it
        DeathTest.noHealing(game);
        game.player.hp[0] = 100;
        play.walkTo(monster.posX, -1, -1);
        Thread.sleep(2500);
        assertEquals(100, game.player.hp[0]);
    }

    /** Hit in the air by the monster (a small hit), the hero lands and jumps again at once (2). */
    @Test
    public void heroHitInTheAirLandsAndJumpsAgain() throws Exception {
        GamePlay play = new GamePlay();
        GameScreen2 game = play.game;
        play.newGame();
        assertTrue(play.waitFor(7, 0));
        Thread.sleep(300);
        Monster monster = ((Monster[]) GamePlay.field("enemies").get(game))[0];
        PlayerState hero = game.player;
        int floor = hero.posY;
        boolean hitInTheAir = false;
        for (int k = 0; k < 40 && !hitInTheAir; k++) {
            // from the ground within reach of its attack (action 2), one jump up and down
            play.walkTo(monster.posX - 24, -1, -1);
            for (int i = 0; i < 200 && hero.posY != floor; i++) {
                Thread.sleep(10);
            }
            play.screen.keyPressed(116);
            Thread.sleep(100);
            play.screen.keyReleased(116);
            for (int i = 0; i < 200 && !hitInTheAir && (i < 20 || hero.posY != floor); i++) {
                Thread.sleep(10);
                // a small hit in the air: the hurt-in-the-air program (6)
                hitInTheAir = hero.scriptIds[0] == 6;
            }
        }
        assertTrue(hitInTheAir);
        for (int i = 0; i < 200 && hero.posY != floor; i++) {
            Thread.sleep(10);
        }
        // once it has landed (a key pressed while it is hurt is lost), before the monster's next
        // hit, which frees a stuck hero too
        Thread.sleep(300);
        play.screen.keyPressed(116);
        int top = floor;
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            top = Math.max(top, hero.posY);
        }
        play.screen.keyReleased(116);
        assertTrue(top > floor + 20);
    }
}
