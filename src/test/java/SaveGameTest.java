import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Save at a statue (7/14) and continue: the record the save writer stores is the one
 * loadGameState reads back, and the game it restores writes that record again. A new game is
 * started from the title.
 */
@RunWith(EmulatorRunner.class)
public class SaveGameTest {

    @Test
    public void saveStepWritesTheRecordThatLoadingRestores() throws Exception {
        GamePlay play = new GamePlay();
        play.newGame();
        assertTrue(play.waitFor(7, 0));
        GameScreen2 game = play.game;
        PlayerState hero = game.player;
        assertEquals(1000, hero.gold[0]);

        // The loop is stopped and the save step (7/14) and the load are run as update2 and state 32
        // run them.
        play.screen.paused = true;
        Thread.sleep(300);
        hero.gold[0] = 4321;
        hero.level[0] = 7;
        hero.exp[0] = 55;
        hero.hp[1] = 500;
        hero.hp[0] = 120;
        game.itemCounts[12] = 5;
        game.modes[0] = 14;
        GamePlay.field("menuPhase").setByte(game, (byte) 0);
        ((int[]) GamePlay.field("frameCounters").get(game))[2] = 0;
        Method step = GamePlay.method("updateStateMachine");
        for (int i = 0; i < 10; i++) {
            step.invoke(game);
        }
        assertEquals(0, game.modes[0]);
        assertEquals(500, hero.hp[0]);
        byte[] record = new Encoder("zhanyao3_rms").get(1);
        assertEquals(8001, record.length);
        assertEquals(1, record[0]);

        hero.gold[0] = 1;
        game.itemCounts[12] = 0;
        GamePlay.method("loadGameState").invoke(game);
        hero = game.player;
        assertEquals(1, game.vars[34]);
        assertEquals(4321, hero.gold[0]);
        assertEquals(7, hero.level[0]);
        assertEquals(55, hero.exp[0]);
        assertEquals(500, hero.hp[0]);
        assertEquals(5, game.itemCounts[12]);
        assertEquals(0, game.currentMap);

        // the other way: the game loaded from the record saves the same record again
        game.modes[0] = 14;
        GamePlay.field("menuPhase").setByte(game, (byte) 0);
        ((int[]) GamePlay.field("frameCounters").get(game))[2] = 0;
        for (int i = 0; i < 10; i++) {
            step.invoke(game);
        }
        assertArrayEquals(record, new Encoder("zhanyao3_rms").get(1));
    }
}
