import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * From play (7/0): the system menu (-6, 7/2) and its entries, the map (0, 7/13) and its view;
 * # and * do nothing while the guide is unpaid and item 0 (portable shop) is not owned.
 */
@RunWith(EmulatorRunner.class)
public class SystemMenuTest {

    /** The route to play used by the menu tests: a new game, the prologue ended as its marker does. */
    static GamePlay reachPlay() throws Exception {
        GamePlay play = new GamePlay();
        play.newGame();
        assertTrue(play.waitFor(7, 0));
        return play;
    }

    /** Holds a list key until the list reads it (lists read keys on every 4th frame). */
    static void move(GamePlay play, int key) throws InterruptedException {
        GameScreen2 game = play.game;
        int before = game.currentSlot * 256 + row(game);
        play.screen.keyPressed(key);
        for (int i = 0; i < 40 && game.currentSlot * 256 + row(game) == before; i++) {
            Thread.sleep(25);
        }
        play.screen.keyReleased(key);
        Thread.sleep(100);
    }

    /** Holds a key for 2 s (25 frames). */
    static void hold(GamePlay play, int key) throws InterruptedException {
        play.screen.keyPressed(key);
        Thread.sleep(2000);
        play.screen.keyReleased(key);
        Thread.sleep(100);
    }

    /** The highlighted row of the current list. */
    static int row(GameScreen2 game) {
        return game.choices[game.currentSlot][game.animFrames[game.currentSlot]][0];
    }

    /** Paints one frame of the screen as it stands. */
    static void draw(GamePlay play) {
        play.screen.paint(Image.createImage(320, 240).getGraphics());
    }

    @Test
    public void systemMenuEntriesAndMap() throws Exception {
        GamePlay play = reachPlay();
        GameScreen2 game = play.game;

        // # (guide unpaid) and * (item 0 not owned) leave play as it is
        play.press(106);
        play.press(117);
        assertEquals(7, game.screenStates[0]);
        assertEquals(0, game.modes[0]);

        // 0: the map (7/13); held right moves the view a cell a frame up to map 0's last column
        // (12: its third room) and no further, left back to 0; up and down stop at its only row;
        // -7 closes it
        play.press(109);
        assertTrue(play.waitFor(7, 13));
        draw(play);
        assertEquals(0, game.vars[17]);
        hold(play, -4);
        assertEquals(12, game.vars[17]);
        hold(play, -3);
        assertEquals(0, game.vars[17]);
        play.press(-1);
        play.press(-2);
        assertEquals(0, game.vars[18]);
        play.press(-7);
        assertTrue(play.waitFor(7, 0));

        // -6: the system menu opens on row 4, "help" (4/4), whose back returns to the menu
        play.press(-6);
        assertTrue(play.waitFor(7, 2));
        assertEquals(4, row(game));
        draw(play);
        play.press(-5);
        assertTrue(play.waitFor(4, 4));
        draw(play);
        play.press(-7);
        assertTrue(play.waitFor(7, 2));

        // row 5: settings (4/3)
        move(play, -2);
        assertEquals(5, row(game));
        play.press(-5);
        assertTrue(play.waitFor(4, 3));
        draw(play);
        play.press(-7);
        assertTrue(play.waitFor(7, 2));

        // rows 2 (portable shop, item 0 not owned) and 1 (guide, unpaid) do nothing
        move(play, -1);
        move(play, -1);
        move(play, -1);
        assertEquals(2, row(game));
        draw(play);
        play.press(-5);
        assertEquals(2, game.modes[0]);
        move(play, -1);
        draw(play);
        play.press(-5);
        assertEquals(2, game.modes[0]);
        assertEquals(7, game.screenStates[0]);

        // row 0: the map, -7 back to play
        move(play, -1);
        assertEquals(0, row(game));
        play.press(-5);
        assertTrue(play.waitFor(7, 13));
        play.press(-7);
        assertTrue(play.waitFor(7, 0));

        // row 3: continue
        play.press(-6);
        assertTrue(play.waitFor(7, 2));
        move(play, -1);
        assertEquals(3, row(game));
        play.press(-5);
        assertTrue(play.waitFor(7, 0));

        // row 6: main menu, back to the title
        play.press(-6);
        assertTrue(play.waitFor(7, 2));
        move(play, -2);
        move(play, -2);
        assertEquals(6, row(game));
        play.press(-5);
        assertTrue(play.waitFor(4, 1));
    }
}
