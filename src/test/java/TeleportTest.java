import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Teleport from a statue and the return scroll: the first room's training statue (target 6,
 * locked at a new game) refuses; its teleport statue (target 1, open) asks yes/no on 5, and yes
 * flashes and state 35 brings up area 1. There the scroll, used from the character menu's item
 * list, takes the hero back to area 1. The hero walks to each statue.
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

        assertEquals(6, meetStatue(play, 1).type);
        play.press(-5);
        Thread.sleep(1500);
        assertEquals(0, game.currentMap);
        assertEquals(0, game.vars[44]);

        toArea1(play);
        readScroll(play);
        assertEquals(1, game.currentMap);
        assertEquals(0, game.itemCounts[17]);
    }

    /** Walks the hero to the room's statue (0: the teleport to area 1, 1: the training area). */
    static Actor meetStatue(GamePlay play, int index) throws Exception {
        Actor statue = ((Actor[]) GamePlay.field("actors").get(play.game))[index];
        play.walkTo(statue.posX, -1, -1);
        Thread.sleep(300);
        return statue;
    }

    /**
     * The room's statue (by index): 5 opens its prompt, 5 says yes, and the lines that follow it
     * (158 for area 2) are read until the teleport (35) starts.
     */
    static Actor statueYes(GamePlay play, int index) throws Exception {
        GameScreen2 game = play.game;
        Actor statue = meetStatue(play, index);
        play.press(-5);
        // the prompt opens once a locked statue's bubble (100 ticks) is over
        for (int i = 0; i < 150 && game.vars[44] == 0; i++) {
            Thread.sleep(100);
        }
        play.press(-5);
        for (int i = 0; i < 200 && game.screenStates[0] != 35; i++) {
            if (game.vars[44] > 0) {
                play.press(-5);
            }
            Thread.sleep(50);
        }
        return statue;
    }

    /** From the first room: its teleport statue on to area 1. */
    static void toArea1(GamePlay play) throws Exception {
        assertEquals(1, statueYes(play, 0).type);
        assertTrue(play.waitFor(35, -1));
        assertTrue(play.waitFor(7, 0));
        assertEquals(1, play.game.currentMap);
    }

    /** The return scroll (item 17): -7 opens the character menu, right twice to the items. */
    static void readScroll(GamePlay play) throws Exception {
        GameScreen2 game = play.game;
        GamePlay.field("heldItems").set(game, new byte[] {12, 17});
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
