import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Pickups and automatic potions. The first room's monster (type 2) dies and leaves two drops (the
 * new game's weapon enchant: drop bonus 100) at its body; of the shipped chances (gold piece 9 75,
 * healing potion 12 7, nothing 18) one is made sure. The hero walks onto the gold and takes it, 1
 * gold a piece. Two potions dropped while 9 are held: the first taken brings 9 to the cap (10),
 * the second stays lying. In play, HP at a quarter of its maximum uses a held healing potion by
 * itself (+100), and MP at a fifth an MP potion (15, +200, capped at the maximum).
 */
@RunWith(EmulatorRunner.class)
public class PickupTest {

    @Test
    public void killDropsAreTakenUpToTheCap() throws Exception {
        GamePlay play = new GamePlay();
        GameScreen2 game = play.game;
        play.newGame();
        assertTrue(play.waitFor(7, 0));
        PlayerState hero = game.player;
        Monster monster = ((Monster[]) GamePlay.field("enemies").get(game))[0];
        // type 2's drop weights: potion 0, gold 100, nothing 0
        game.waveTable[2][2][0] = 0;
        game.waveTable[2][2][2] = 100;

        hero.exp[0] = 60;
        play.screen.keyPressed(104);
        for (int i = 0; i < 300 && hero.posX < monster.posX - 45; i++) {
            Thread.sleep(20);
        }
        play.screen.keyReleased(104);
        for (int i = 0; i < 60 && monster.hp[0] > 0; i++) {
            play.press(103);
        }
        assertTrue(play.waitFor(7, 23));
        int gold = hero.gold[0];
        play.press(103);
        assertTrue(play.waitFor(7, 0));
        for (int i = 0; i < 100 && monster.subObjects[0] == null; i++) {
            Thread.sleep(50);
        }
        GameObject[] drops = monster.subObjects[0];
        assertEquals(2, drops.length);
        assertTrue(walkOnto(play, drops));
        assertNull(drops[0]);
        assertNull(drops[1]);
        assertEquals(gold + 2, hero.gold[0]);

        // the game's drop routine again on the body (play held by the character menu), potion
        // weight 100
        game.waveTable[2][2][0] = 100;
        game.itemCounts[12] = 9;
        play.press(-7);
        assertTrue(play.waitFor(4, 11));
        GamePlay.method("populateDrops", GameObject.class, int.class).invoke(game, new Object[] {monster, 0});
        play.press(-7);
        assertTrue(play.waitFor(7, 0));
        drops = monster.subObjects[0];
        assertEquals(2, drops.length);
        // one taken (9 to 10), the other reached but left lying
        assertTrue(walkOnto(play, drops));
        assertEquals(10, game.itemCounts[12]);
        assertTrue((drops[0] == null) != (drops[1] == null));
    }

    /**
     * Runs (4 or 6 held) to each drop still lying until it is taken or refused (its "full" sign
     * shown); false when the hero got past one that was neither.
     */
    private static boolean walkOnto(GamePlay play, GameObject[] drops) throws Exception {
        PlayerState hero = play.game.player;
        boolean reached = true;
        Thread.sleep(1000);
        for (int d = 0; d < drops.length; d++) {
            GameObject item = drops[d];
            if (item == null) {
                continue;
            }
            int side = item.posX < hero.posX ? -1 : 1;
            int key = side < 0 ? 102 : 104;
            play.screen.keyPressed(key);
            for (int i = 0; i < 300 && drops[d] != null && !item.flags[17] && (item.posX - hero.posX) * side > -10; i++) {
                Thread.sleep(20);
            }
            play.screen.keyReleased(key);
            reached &= drops[d] == null || item.flags[17];
            Thread.sleep(300);
        }
        return reached;
    }

    @Test
    public void potionsAreUsedByThemselvesAtLowHpAndMp() throws Exception {
        GamePlay play = new GamePlay();
        GameScreen2 game = play.game;
        play.newGame();
        assertTrue(play.waitFor(7, 0));
        PlayerState hero = game.player;
        // a new game holds one healing potion; an MP potion picked up
        assertEquals(1, game.itemCounts[12]);
        GamePlay.method("applyItemEffect", int.class, int.class, int.class).invoke(game, new Object[] {15, 1, 0});
        int quarter = hero.hp[1] / 4;
        hero.mp[0] = hero.mp[1] / 5;
        hero.hp[0] = quarter;
        for (int i = 0; i < 100 && (game.itemCounts[12] > 0 || game.itemCounts[15] > 0); i++) {
            Thread.sleep(50);
        }
        assertEquals(0, game.itemCounts[12]);
        assertEquals(quarter + 100, hero.hp[0]);
        assertEquals(0, game.itemCounts[15]);
        assertEquals(hero.mp[1], hero.mp[0]);
    }
}
