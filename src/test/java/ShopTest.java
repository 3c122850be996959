import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The portable shop (* with item 0 owned, 4/12): buying refused when owned, short of money (the
 * gold offer follows) or at the carry limit; a potion and a weapon bought; selling refused for
 * the equipped weapon; a potion sold.
 */
@RunWith(EmulatorRunner.class)
public class ShopTest {

    @Test
    public void portableShopBuysAndSells() throws Exception {
        GamePlay play = SystemMenuTest.reachPlay();
        GameScreen2 game = play.game;
        // item 0 owned and in stock (as from level 20), no money, a full bag of HP potions
        game.itemCounts[0] = 1;
        GamePlay.field("buyList").set(game, new byte[] {0, 12, 15, 17, 18});
        game.player.gold[0] = 0;
        game.itemCounts[12] = 10;

        play.press(117);
        assertTrue(play.waitFor(4, 12));
        SystemMenuTest.draw(play);

        // row 0, item 0: already owned
        play.press(-5);
        assertEquals(3, game.animFrames[0]);
        assertEquals(4, game.menuPhase);
        SystemMenuTest.draw(play);
        play.press(-5);
        // row 2, item 15: no money; its dismissal opens the gold offer, whose back returns here
        SystemMenuTest.move(play, -2);
        SystemMenuTest.move(play, -2);
        play.press(-5);
        goldOfferAndBack(play, 12);
        assertEquals(0, game.animFrames[0]);

        // row 1, item 12: the carry limit
        game.player.gold[0] = 100000;
        SystemMenuTest.move(play, -1);
        assertEquals(1, SystemMenuTest.row(game));
        play.press(-5);
        assertEquals(3, game.animFrames[0]);
        assertEquals(2, game.menuPhase);
        play.press(-5);

        // row 2, item 15: two bought
        SystemMenuTest.move(play, -2);
        play.press(-5);
        assertEquals(1, game.animFrames[0]);
        play.press(-4);
        assertEquals(2, game.vars[8]);
        play.press(-5);
        assertEquals(2, game.animFrames[0]);
        int price = game.player.gold[1];
        play.press(-5);
        assertEquals(3, game.animFrames[0]);
        assertEquals(100000 - price, game.player.gold[0]);
        assertEquals(2, game.itemCounts[15]);
        play.press(-5);

        // row 4, weapon 18: bought at once
        SystemMenuTest.move(play, -2);
        SystemMenuTest.move(play, -2);
        int weapons = game.itemCounts[18];
        play.press(-5);
        assertEquals(2, game.animFrames[0]);
        play.press(-5);
        assertEquals(3, game.animFrames[0]);
        assertEquals(weapons + 1, game.itemCounts[18]);
        play.press(-5);

        // sell: stock 12, 15, then weapons 1 and 0; the equipped weapon 0 is refused
        SystemMenuTest.move(play, -4);
        assertEquals(1, game.currentSlot);
        SystemMenuTest.move(play, -2);
        SystemMenuTest.move(play, -2);
        SystemMenuTest.move(play, -2);
        assertEquals(game.player.currentAction, ((byte[]) GamePlay.field("sellList").get(game))[3]);
        play.press(-5);
        assertEquals(3, game.animFrames[1]);
        assertEquals(1, game.menuPhase);
        SystemMenuTest.draw(play);
        play.press(-5);
        // one HP potion sold
        SystemMenuTest.move(play, -2);
        assertEquals(0, SystemMenuTest.row(game));
        int gold = game.player.gold[0];
        play.press(-5);
        assertEquals(1, game.animFrames[1]);
        play.press(-5);
        assertEquals(2, game.animFrames[1]);
        play.press(-5);
        assertEquals(3, game.animFrames[1]);
        assertEquals(9, game.itemCounts[12]);
        assertTrue(game.player.gold[0] > gold);
        SystemMenuTest.draw(play);
        play.press(-5);

        play.press(-7);
        assertTrue(play.waitFor(7, 0));
    }

    /**
     * A purchase refused for want of money (step 3, phase 1): its dismissal opens the gold offer
     * (4/31), whose back returns to the menu (4/mode).
     */
    static void goldOfferAndBack(GamePlay play, int mode) throws Exception {
        assertEquals(3, play.game.animFrames[0]);
        assertEquals(1, play.game.menuPhase);
        play.press(-5);
        assertTrue(play.waitFor(4, 31));
        play.press(-7);
        assertTrue(play.waitFor(4, mode));
    }
}
