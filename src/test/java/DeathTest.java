import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Death: the hero runs up to the first room's monster, which hits it (60 HP left, nothing that
 * heals it); at 0 HP the hero dies (7/19). With a revive potion held it offers the potion (phase 1): confirming uses
 * it and brings the hero back to play with HP and MP full. Dying again with one held, the right
 * soft key declines it ("game over, continue?", phase 0), whose confirm reloads the last save
 * (state 32, a new game when none was written) back to play. With no revive potion the death goes
 * straight to phase 0, whose right soft key goes back to the title (38).
 */
@RunWith(EmulatorRunner.class)
public class DeathTest {

    @Test
    public void heroDiesRevivesReloadsAndGoesBackToTheTitle() throws Exception {
        GamePlay play = new GamePlay();
        GameScreen2 game = play.game;
        play.newGame();
        assertTrue(play.waitFor(7, 0));
        game.itemCounts[8] = 1;
        dieBy(play, game);
        assertEquals(1, game.menuPhase);
        game.player.mp[0] = 0;
        play.press(-5);
        assertTrue(play.waitFor(7, 0));
        assertEquals(0, game.itemCounts[8]);
        assertEquals(game.player.hp[1], game.player.hp[0]);
        assertEquals(game.player.mp[1], game.player.mp[0]);

        game.itemCounts[8] = 1;
        dieBy(play, game);
        assertEquals(1, game.menuPhase);
        play.press(-7);
        assertEquals(0, game.menuPhase);
        assertEquals(1, game.itemCounts[8]);
        play.press(-5);
        assertTrue(play.waitFor(7, 0));
        assertEquals(game.player.hp[1], game.player.hp[0]);

        game.itemCounts[8] = 0;
        dieBy(play, game);
        assertEquals(0, game.menuPhase);
        play.press(-7);
        assertTrue(play.waitFor(4, 1));
    }

    /** Runs the hero into the first room's monster with 60 HP and nothing that heals it. */
    private static void dieBy(GamePlay play, GameScreen2 game) throws Exception {
        runIntoMonster(play);
        assertTrue(play.waitFor(7, 19));
        assertEquals(0, game.player.hp[0]);
    }

    /**
     * Sets the hero's HP to 60, with no healing potion and no enchantment on the weapon (a new game
     * has both, and they would heal it), and keeps it running at the first room's monster, wherever
     * that walks, until the game leaves play; a level-up notice on the way (7/23) is closed by 5.
     */
    static void runIntoMonster(GamePlay play) throws Exception {
        GameScreen2 game = play.game;
        game.player.hp[0] = 60;
        noHealing(game);
        Monster monster = ((Monster[]) GamePlay.field("enemies").get(game))[0];
        play.walkTo(monster.posX, -1, -1);
        for (int i = 0; i < 300 && game.screenStates[0] == 7 && (game.modes[0] == 0 || game.modes[0] == 23); i++) {
            if (game.modes[0] == 23) {
                play.press(103);
            }
            int key = game.player.posX < monster.posX - 20 ? 104 : game.player.posX > monster.posX + 20 ? 102 : 0;
            if (key != 0) {
                play.screen.keyPressed(key);
            }
            Thread.sleep(100);
            if (key != 0) {
                play.screen.keyReleased(key);
            }
        }
    }

    /** No healing potion and no enchantment on the weapon (a new game has both, and they heal). */
    static void noHealing(GameScreen2 game) {
        game.itemCounts[12] = 0;
        byte[] weapon = game.partyData[game.player.currentAction];
        weapon[3] = weapon[5] = weapon[7] = 0;
    }
}
