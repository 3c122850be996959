import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Story cutscenes: a killed boss of type 18 in the room starts scene 47 (state 37 loads it, 27
 * plays it to its script's end mark, 36 leaves it) back to play; the next level switch (a
 * statue's teleport, state 35) then starts scene 48 the same way. The plainest data has no boss
 * of type 18, so the first level's boss (GameConfig.encounters[0]) is stood in as one, killed,
 * in the room.
 */
@RunWith(EmulatorRunner.class)
public class CutsceneTest {

    @Test
    public void killedBossThenLevelSwitchPlayTheirScenes() throws Exception {
        GamePlay play = new GamePlay();
        GameScreen2 game = play.game;
        play.newGame();
        assertTrue(play.waitFor(7, 0));
        Thread.sleep(300);

        byte[] boss = game.encounters[0][0][1];
        boss[1] = 18;
        boss[6] = 1;
        game.vars[22] = 0;
        assertTrue(play.waitFor(37, -1));
        assertEquals(47, game.vars[16]);
        assertTrue(play.waitFor(27, -1));
        assertTrue(play.waitFor(36, -1));
        assertTrue(play.waitFor(7, 0));
        game.vars[22] = -1;

        TeleportTest.statueYes(play);
        assertTrue(play.waitFor(35, -1));
        assertTrue(play.waitFor(37, -1));
        assertEquals(48, game.vars[16]);
        assertTrue(play.waitFor(36, -1));
        assertTrue(play.waitFor(7, 0));
        assertEquals(1, game.currentMap);
    }
}
