import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Leaving a room: the hero runs right (6 held) past the room's objects to its right exit; the room
 * change (state 34) enters the level's second room at its left edge, back in play, with both rooms
 * of the map marked visited (two of the level's 25 rooms: 8 per cent explored).
 */
@RunWith(EmulatorRunner.class)
public class RoomExitTest {

    @Test
    public void heroLeavesTheRoomForTheNext() throws Exception {
        GamePlay play = new GamePlay();
        GameScreen2 game = play.game;
        play.newGame();
        assertTrue(play.waitFor(7, 0));
        game.player.hp[0] = 30000;
        byte[][] visited = (byte[][]) GamePlay.field("visited").get(game);
        assertEquals(0, visited[0][1]);
        play.walkTo(100000, 34, -1);
        assertEquals(34, game.screenStates[0]);
        assertTrue(play.waitFor(7, 0));
        assertEquals(1, GamePlay.field("subStage").get(game));
        assertTrue(game.player.posX < 100);
        assertEquals(1, visited[0][0]);
        assertEquals(1, visited[0][1]);
        assertEquals(8, ((byte[]) GamePlay.field("explorePercent").get(game))[0]);
    }
}
