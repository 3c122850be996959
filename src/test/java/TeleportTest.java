import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Teleport from a statue and the return scroll: the first room's statue to level 3 (moved onto the
 * hero: the hero does not walk here) refuses while its target is locked; unlocked, 5 asks yes/no,
 * yes flashes and state 35 brings up level 3. There the scroll, used from the character menu's
 * item list, takes the hero to level 1.
 */
@RunWith(EmulatorRunner.class)
public class TeleportTest {

    @Test
    public void statueAndScrollTakeTheHeroToTheirPlaces() throws Exception {
        GamePlay play = new GamePlay();
        GameScreen2 game = play.game;
        play.newGame();
        assertTrue(play.waitFor(7, 0));
        Thread.sleep(300);

        Actor statue = ((Actor[]) GamePlay.field("actors").get(game))[0];
        assertEquals(3, statue.type);
        statue.posX = game.player.posX;
        statue.posY = game.player.posY;
        Thread.sleep(300);
        play.press(-5);
        Thread.sleep(1500);
        assertEquals(0, game.currentMap);
        assertEquals(0, game.vars[44]);

        ((byte[][]) GamePlay.field("flagRows").get(game))[3][0] = 1;
        play.press(-5);
        // the prompt opens once the locked message's bubble (script 51, 100 ticks) is over
        for (int i = 0; i < 150 && game.vars[44] == 0; i++) {
            Thread.sleep(100);
        }
        assertTrue(game.vars[44] > 0);
        play.press(-5);
        assertTrue(play.waitFor(35, -1));
        assertTrue(play.waitFor(7, 0));
        assertEquals(3, game.currentMap);

        readScroll(play);
        assertEquals(1, game.currentMap);
        assertEquals(0, game.itemCounts[17]);
    }

    /**
     * The room's first statue (moved onto the hero), its target level 3 unlocked: 5 opens its
     * prompt, and 5 says yes.
     */
    static void statueYes(GamePlay play) throws Exception {
        GameScreen2 game = play.game;
        Actor statue = ((Actor[]) GamePlay.field("actors").get(game))[0];
        statue.posX = game.player.posX;
        statue.posY = game.player.posY;
        ((byte[][]) GamePlay.field("flagRows").get(game))[3][0] = 1;
        Thread.sleep(300);
        play.press(-5);
        for (int i = 0; i < 50 && game.vars[44] == 0; i++) {
            Thread.sleep(100);
        }
        play.press(-5);
    }

    /** From the first room: its statue to level 3, then the return scroll on to area 1. */
    static void toArea1(GamePlay play) throws Exception {
        Thread.sleep(300);
        statueYes(play);
        assertTrue(play.waitFor(35, -1));
        assertTrue(play.waitFor(7, 0));
        readScroll(play);
        assertEquals(1, play.game.currentMap);
    }

    /** The return scroll (item 17): -7 opens the character menu, right twice to the items. */
    static void readScroll(GamePlay play) throws Exception {
        GameScreen2 game = play.game;
        GamePlay.field("slotKinds").set(game, new byte[] {12, 17});
        game.itemCounts[17] = 1;
        play.press(-7);
        assertTrue(play.waitFor(4, 11));
        play.press(-4);
        play.press(-4);
        play.press(-2);
        play.press(-5);
        play.press(-5);
        assertTrue(play.waitFor(35, -1));
        assertTrue(play.waitFor(7, 0));
    }
}
