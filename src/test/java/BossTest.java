import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The boss room of the first level (room 2, GameConfig.encounters[0]): entering it shows the boss
 * info (7/25), a key closes it; the boss (type 16, fought to the end) killed by the hero's attacks
 * gives the kill time and the record (7/22); after stage 21's boss the ending follows (4/21, 0 to
 * 4/30, 0 back to play). The hero is put by each room's right edge, where walking there would
 * take half a minute.
 */
@RunWith(EmulatorRunner.class)
public class BossTest {

    /** A boss's aimed shot takes the table's direction at or below the hero's: 300.5 degrees is 20. */
    @Test
    public void shotsAimAlongTheDirectionTable() throws Exception {
        Method aim = GamePlay.method("getRotationIndex", int.class, int.class, int.class, int.class);
        assertEquals(20, aim.invoke(null, new Object[] {0, 0, 1000, -1700}));
    }

    @Test
    public void bossRoomInfoThenKillTimeAndRecord() throws Exception {
        GamePlay play = new GamePlay();
        GameScreen2 game = play.game;
        play.newGame();
        assertTrue(play.waitFor(7, 0));
        toNextRoom(play, 1);
        toNextRoom(play, 2);
        assertTrue(play.waitFor(7, 25));
        play.press(-5);
        assertTrue(play.waitFor(7, 0));

        Monster boss = ((Monster[]) GamePlay.field("enemies").get(game))[0];
        assertEquals(16, boss.frameIndex);
        boss.hp[0] = 1;
        play.screen.keyPressed(104);
        for (int i = 0; i < 300 && game.player.posX < boss.posX - 45; i++) {
            Thread.sleep(20);
        }
        play.screen.keyReleased(104);
        for (int i = 0; i < 20 && game.modes[0] != 22; i++) {
            play.press(103);
        }
        // the notices queued before it (the fight's start and end, the quick kill) take 8 s each,
        // and the boss's EXP levels the hero up (7/23, closed by 5)
        for (int i = 0; i < 1200 && game.modes[0] != 22; i++) {
            if (game.modes[0] == 23) {
                play.press(103);
            }
            Thread.sleep(50);
        }
        assertTrue(play.waitFor(7, 22));
        assertEquals(1, game.vars[63]);
        assertTrue(game.tickCount > 0);
        assertEquals(game.tickCount, game.stateValues[5]);

        // The ending follows the kill time of stage 21's boss, the first time. The plainest data
        // has no stage 21 (one level), so the stage is stood in while 7/22 counts down.
        game.currentMap = 21;
        assertTrue(play.waitFor(4, 21));
        assertEquals(1, game.stateValues[18]);
        game.currentMap = 0;
        play.press(109);
        assertTrue(play.waitFor(4, 30));
        for (int i = 0; i < 100 && game.vars[39] > 0; i++) {
            Thread.sleep(50);
        }
        play.press(109);
        assertTrue(play.waitFor(7, 0));
    }

    /**
     * Once play has come back from the last room change (whose last steps place the hero), puts
     * the hero by the room's right edge and runs right (6) into the next room.
     */
    static void toNextRoom(GamePlay play, int room) throws Exception {
        GameScreen2 game = play.game;
        assertTrue(play.waitFor(7, 0));
        GameObject.setPosition(game.player, 6 * 240 - 30, game.player.posY);
        play.screen.keyPressed(104);
        for (int i = 0; i < 200 && GamePlay.field("subStage").getInt(game) != room; i++) {
            Thread.sleep(50);
        }
        play.screen.keyReleased(104);
        assertEquals(room, GamePlay.field("subStage").getInt(game));
    }
}
