import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Story cutscenes where the data places their triggers: running left out of the first room (the
 * exit to level 0's room 24) plays scene 45, which ends in area 1; killing the type-15 boss in
 * area 1's second room plays 46, the type-18 boss in area 2 plays 47, and the next level switch
 * (the return scroll) then plays 48. Each scene loads (state 37), plays (27) to its script's end
 * mark and leaves (36) back to play. The activation, which area 1's statues ask for, is set paid
 * from here.
 */
@RunWith(EmulatorRunner.class)
public class CutsceneTest {

    @Test
    public void firstRoomsLeftExitPlaysScene45() throws Exception {
        GamePlay play = new GamePlay();
        play.newGame();
        assertTrue(play.waitFor(7, 0));
        Thread.sleep(300);
        play.walkTo(-1000, 37, -1);
        scene(play, 45);
        // the scene's end loads the next level: area 1
        assertEquals(1, play.game.currentMap);
    }

    @Test
    public void storyBossesKilledThenLevelSwitchPlayTheirScenes() throws Exception {
        GamePlay.paid(true);
        GamePlay play = new GamePlay();
        GameScreen2 game = play.game;
        play.newGame();
        assertTrue(play.waitFor(7, 0));
        Thread.sleep(300);

        // the enchanter's story opens the statue of area 2
        play.walkTo(NpcTest.npc(game, 42).posX, -1, -1);
        NpcTest.readStory(play);

        // area 1's second room: the type-15 boss
        TeleportTest.toArea1(play);
        play.walkTo(100000, 34, -1);
        fight(play, 15);
        scene(play, 46);

        // its statue of area 2, once the activation is bought, on to area 2: the type-18 boss
        TeleportTest.meetStatue(play, 2);
        play.press(-5);
        assertTrue(play.waitFor(4, 31));
        play.send();
        play.press(-5);
        assertTrue(play.waitFor(7, 0));
        TeleportTest.statueYes(play, 2);
        assertTrue(play.waitFor(35, -1));
        fight(play, 18);
        assertEquals(2, game.currentMap);
        scene(play, 47);

        // the scroll's level switch (35) plays scene 48 before play comes back in area 1
        TeleportTest.readScroll(play);
        assertEquals(48, game.vars[16]);
        assertEquals(1, game.currentMap);
    }

    /**
     * The boss info (7/25) closed by 5, the hero runs at the boss (6 or 4) and attacks (5) until it
     * falls, from its left; a level-up notice (7/23) is closed by 5.
     */
    static void fight(GamePlay play, int type) throws Exception {
        GameScreen2 game = play.game;
        assertTrue(play.waitFor(7, 25));
        play.press(-5);
        assertTrue(play.waitFor(7, 0));
        Monster boss = ((Monster[]) GamePlay.field("enemies").get(game))[0];
        assertEquals(type, boss.frameIndex);
        for (int i = 0; i < 200 && boss.hp[0] > 0; i++) {
            int dx = game.player.posX - boss.posX;
            if (game.modes[0] != 23 && (dx > -20 || dx < -40)) {
                // from its left, facing it
                play.walkTo(boss.posX - 60, -1, -1);
                play.walkTo(boss.posX - 30, -1, -1);
            }
            play.press(103);
        }
        assertEquals(0, boss.hp[0]);
    }

    /**
     * The scene loads (37), plays (27) and leaves (36) back to play; the dialogues and notices
     * before it are read (5).
     */
    static void scene(GamePlay play, int scene) throws Exception {
        GameScreen2 game = play.game;
        for (int i = 0; i < 1800 && game.screenStates[0] != 37; i++) {
            if (game.screenStates[0] == 7 && (game.modes[0] == 23 || game.vars[44] > 0)) {
                play.press(103);
            }
            Thread.sleep(50);
        }
        assertEquals(scene, game.vars[16]);
        assertTrue(play.waitFor(27, -1));
        assertTrue(play.waitFor(36, -1));
        assertTrue(play.waitFor(7, 0));
    }
}
