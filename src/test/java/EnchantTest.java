import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Enchanting (4/28): a weapon level-up (7/24) opens its new slot; a locked enchant and a short
 * purse are refused (the gold offer follows), then the enchant is bought and the menu closes.
 */
@RunWith(EmulatorRunner.class)
public class EnchantTest {

    @Test
    public void levelUpOpensEnchanting() throws Exception {
        GamePlay play = SystemMenuTest.reachPlay();
        GameScreen2 game = play.game;
        // a new weapon (level 1) picked up and equipped, as the pickup's "equip now?" yes does
        GamePlay.method("applyItemEffect", int.class, int.class, int.class).invoke(game, new Object[] {19, 1, 0});
        GamePlay.method("changeLevel", int.class).invoke(game, new Object[] {game.vars[12]});
        byte w = game.player.currentAction;
        assertEquals(1, game.partyData[w][2]);
        game.player.gold[0] = 0;
        // the equipped weapon's proficiency reaches the next level
        ((int[]) GamePlay.field("expPoints").get(game))[w] = 1000000;
        assertTrue(play.waitFor(7, 24));
        assertEquals(2, game.partyData[w][2]);
        SystemMenuTest.draw(play);
        play.press(-5);
        assertTrue(play.waitFor(4, 28));
        assertEquals(1, game.animFrames[0]);
        assertEquals(0, game.partyData[w][3]);
        SystemMenuTest.draw(play);

        // enchant 1 is locked until its event (71) unlocks it
        SystemMenuTest.move(play, -2);
        play.press(-5);
        assertEquals(3, game.animFrames[0]);
        assertEquals(5, game.menuPhase);
        play.press(-5);
        assertEquals(1, game.animFrames[0]);
        GamePlay.method("markEventTriggered", int.class).invoke(game, new Object[] {71});
        // no money: the result's dismissal opens the gold offer, whose back returns here
        play.press(-5);
        ShopTest.goldOfferAndBack(play, 28);
        assertEquals(1, game.animFrames[0]);
        game.player.gold[0] = 100000;
        play.press(-5);
        assertEquals(2, game.animFrames[0]);
        int price = game.player.gold[1];
        play.press(-5);
        assertEquals(3, game.animFrames[0]);
        assertEquals(0, game.menuPhase);
        assertEquals(1, game.partyData[w][3]);
        assertEquals(1, game.partyData[w][4]);
        assertEquals(100000 - price, game.player.gold[0]);
        SystemMenuTest.draw(play);
        play.press(-5);
        assertTrue(play.waitFor(7, 0));
    }
}
