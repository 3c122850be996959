import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Death: the hero runs up to the first room's monster, which hits it (60 HP left, no healing
 * potion held and no enchantment on the weapon: a new game has both, and they would heal it); at 0 HP the hero dies (7/19,
 * "game over, continue?" with no revive potion held). The right soft key there goes back to the
 * title (38).
 */
@RunWith(EmulatorRunner.class)
public class DeathTest {

    @Test
    public void heroDiesAtZeroHpAndGoesBackToTheTitle() throws Exception {
        GamePlay play = new GamePlay();
        GameScreen2 game = play.game;
        play.newGame();
        assertTrue(play.waitFor(7, 0));
        game.player.speedLimits[0] = 60;
        game.itemCounts[12] = 0;
        byte[] weapon = game.partyData[game.player.currentAction];
        weapon[3] = weapon[5] = weapon[7] = 0;
        Monster monster = ((Monster[]) GamePlay.field("enemies").get(game))[0];
        play.screen.keyPressed(104);
        for (int i = 0; i < 300 && game.player.posX < monster.posX - 60; i++) {
            Thread.sleep(20);
        }
        play.screen.keyReleased(104);

        assertTrue(play.waitFor(7, 19));
        assertEquals(0, game.player.speedLimits[0]);
        play.press(-7);
        assertTrue(play.waitFor(4, 1));
    }
}
