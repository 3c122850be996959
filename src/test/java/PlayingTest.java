import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Play (7/0) through the keys: the hero runs while 6 is held (its x grows) and jumps on 2 (its y,
 * which grows upward, rises and comes back to the floor). Hiding the screen pauses (29, the music
 * stops); showing it again keeps the pause until the right soft key, which brings play and its
 * music back, and the hero runs again. The system menu's "main menu" entry (kind 20) leaves the
 * game for the title (38), where an interruption and the right soft key come back to the title.
 */
@RunWith(EmulatorRunner.class)
public class PlayingTest {

    @Test
    public void heroRunsAndJumps() throws Exception {
        GamePlay play = new GamePlay();
        GameScreen2 game = play.game;
        play.newGame();
        assertTrue(play.waitFor(7, 0));
        Thread.sleep(300);

        int x = game.player.posX;
        int floor = game.player.posY;
        play.screen.keyPressed(104);
        Thread.sleep(600);
        play.screen.keyReleased(104);
        Thread.sleep(200);
        assertTrue(game.player.posX > x + 20);

        play.screen.keyPressed(116);
        int top = floor;
        for (int i = 0; i < 12; i++) {
            Thread.sleep(50);
            top = Math.max(top, game.player.posY);
        }
        play.screen.keyReleased(116);
        assertTrue(top > floor + 20);
        Thread.sleep(1000);
        assertEquals(floor, game.player.posY);

        int[][] music = (int[][]) GamePlay.field("musicState").get(game);
        assertEquals(1, music[0][2]);
        interrupt(play);
        assertEquals(0, music[0][2]);
        play.press(103);
        play.press(-6);
        assertEquals(29, game.screenStates[0]);
        play.press(-7);
        assertTrue(play.waitFor(7, 0));
        assertEquals(1, music[0][2]);
        x = game.player.posX;
        play.press(104);
        assertTrue(game.player.posX > x);

        play.press(-6);
        assertTrue(play.waitFor(7, 2));
        byte[] kinds = (byte[]) GamePlay.field("pauseMenuEntries").get(game);
        for (int i = 0; i < 12 && kinds[game.choices[game.currentSlot][game.animFrames[game.currentSlot]][0]] != 20; i++) {
            play.press(-2);
        }
        play.press(-5);
        assertTrue(play.waitFor(4, 1));
        interrupt(play);
        play.press(-7);
        assertTrue(play.waitFor(4, 1));
    }

    /** Another screen comes up for a while (as a call does), then the game again: state 29 holds. */
    static void interrupt(GamePlay play) throws InterruptedException {
        Display display = Display.getDisplay(play.midlet);
        display.setCurrent(new Form("call"));
        Thread.sleep(1500);
        assertEquals(29, play.game.screenStates[0]);
        display.setCurrent(play.screen);
        Thread.sleep(500);
        assertEquals(29, play.game.screenStates[0]);
    }
}
