import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Magic (7): in area 0 a cast (the hero's action 23) costs no MP, but it still needs the cost in
 * MP to start; outside area 0 (set by reflection: the data has one area) each cast costs it (MP
 * may have regained 1 by the time the cast shows).
 */
@RunWith(EmulatorRunner.class)
public class MagicTest {

    @Test
    public void magicIsFreeInAreaZeroAndCostsMpElsewhere() throws Exception {
        GamePlay play = new GamePlay();
        GameScreen2 game = play.game;
        play.newGame();
        assertTrue(play.waitFor(7, 0));
        byte[][] rewards = (byte[][]) GamePlay.field("weaponTypeTable").get(game);
        int cost = (Integer) GamePlay.method("magicCost", int.class).invoke(null, rewards[game.player.nextState][12]);
        assertTrue(cast(play, game));
        assertEquals(100, game.player.mp[0]);

        game.player.mp[0] = 0;
        assertFalse(cast(play, game));
        assertTrue(game.player.mp[0] < cost);

        GamePlay.field("currentMap").set(game, 1);
        game.player.mp[0] = 100;
        assertTrue(cast(play, game));
        assertTrue(mp == 100 - cost || mp == 100 - cost + 1);
    }

    private static int mp;

    /** Holds 7 until the hero casts (true, MP then in mp) or 1 s passes (false); waits for its end. */
    private static boolean cast(GamePlay play, GameScreen2 game) throws Exception {
        boolean cast = false;
        play.screen.keyPressed(118);
        for (int i = 0; i < 100 && !cast; i++) {
            Thread.sleep(10);
            cast = game.player.scriptIds[0] == 23;
        }
        mp = game.player.mp[0];
        play.screen.keyReleased(118);
        for (int i = 0; i < 100 && game.player.scriptIds[0] == 23; i++) {
            Thread.sleep(10);
        }
        return cast;
    }
}
