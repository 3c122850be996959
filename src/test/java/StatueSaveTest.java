import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Save at the statue (7/14) and continue from the title: the hero walks into the first room's save
 * statue, the save fills HP/MP and writes the record; after a quit to the title, its preselected
 * continue entry brings back the saved level, EXP, HP/MP, gold, items, weapon proficiency, room
 * and progress.
 */
@RunWith(EmulatorRunner.class)
public class StatueSaveTest {

    @Test
    public void statueSavesAndTheTitleContinuesTheSavedGame() throws Exception {
        GamePlay play = new GamePlay();
        GameScreen2 game = play.game;
        play.newGame();
        assertTrue(play.waitFor(7, 0));
        Thread.sleep(300);

        PlayerState hero = game.player;
        hero.level[0] = 12;
        hero.exp[0] = 345;
        hero.gold[0] = 4321;
        hero.hp[0] = 200;
        hero.hp[1] = 500;
        hero.mp[0] = 10;
        hero.mp[1] = 300;
        game.itemCounts[13] = 4;
        int[] proficiency = (int[]) GamePlay.field("expPoints").get(game);
        proficiency[0] = 77;
        game.explorePercent[3] = 40;
        saveAtStatue(play);
        assertEquals(500, hero.hp[0]);
        assertEquals(300, hero.mp[0]);
        assertEquals(1, game.vars[34]);

        // quit to the title as the system menu's entry does, then continue
        hero.gold[0] = 1;
        hero.level[0] = 1;
        game.itemCounts[13] = 0;
        proficiency[0] = 0;
        game.explorePercent[3] = 0;
        GamePlay.method("returnToTitle").invoke(game);
        assertTrue(play.waitFor(4, 1));
        while (game.vars[73] != 1) {
            Thread.sleep(50);
        }
        play.press(-5);
        assertTrue(play.waitFor(7, 0));
        hero = game.player;
        assertEquals(0, game.currentMap);
        assertEquals(0, GamePlay.field("subStage").getInt(game));
        assertEquals(12, hero.level[0]);
        assertEquals(345, hero.exp[0]);
        assertEquals(4321, hero.gold[0]);
        assertEquals(500, hero.hp[0]);
        assertEquals(300, hero.mp[0]);
        assertEquals(4, game.itemCounts[13]);
        assertEquals(77, ((int[]) GamePlay.field("expPoints").get(game))[0]);
        assertEquals(40, game.explorePercent[3]);
    }

    /** The hero walks into the first room's save statue, which saves (7/14), and play resumes. */
    static void saveAtStatue(GamePlay play) throws Exception {
        Actor statue = ((Actor[]) GamePlay.field("eventActors").get(play.game))[0];
        assertEquals(29, statue.frameIndex);
        play.walkTo(statue.posX, -1, -1);
        assertTrue(play.waitFor(7, 14));
        assertTrue(play.waitFor(7, 0));
    }
}
