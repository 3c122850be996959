import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The character menu (-7 in play, 4/11): stats, weapons (equip), items (potions refused at full
 * HP/MP, the return scroll refused in area 0, a potion used), the enchant list and records.
 */
@RunWith(EmulatorRunner.class)
public class CharacterMenuTest {

    @Test
    public void tabsEquipAndUseItems() throws Exception {
        GamePlay play = SystemMenuTest.reachPlay();
        GameScreen2 game = play.game;
        // picked up in play: a second weapon (type 19), an MP potion (15), a return scroll (17)
        java.lang.reflect.Method pickUp = GamePlay.method("applyItemEffect", int.class, int.class, int.class);
        pickUp.invoke(game, new Object[] {19, 1, 0});
        pickUp.invoke(game, new Object[] {15, 1, 0});
        pickUp.invoke(game, new Object[] {17, 1, 0});
        byte first = game.player.currentAction;

        play.press(-7);
        assertTrue(play.waitFor(4, 11));
        assertEquals(21, game.itemKinds[game.currentSlot]);
        SystemMenuTest.draw(play);

        // weapons: equip the second one, then the equipped one is refused as already equipped
        SystemMenuTest.move(play, -4);
        assertEquals(22, game.itemKinds[game.currentSlot]);
        SystemMenuTest.move(play, -2);
        play.press(-5);
        assertEquals(3, game.animFrames[game.currentSlot]);
        assertEquals(0, game.menuPhase);
        assertTrue(game.player.currentAction != first);
        SystemMenuTest.draw(play);
        play.press(-5);
        play.press(-5);
        assertEquals(3, game.animFrames[game.currentSlot]);
        assertEquals(1, game.menuPhase);
        play.press(-5);

        // items: list 12 (HP), 15 (MP), 17 (return scroll)
        SystemMenuTest.move(play, -4);
        assertEquals(23, game.itemKinds[game.currentSlot]);
        int hp = game.player.hp[0];
        int potions = game.itemCounts[12];
        play.press(-5);
        assertEquals(3, game.animFrames[game.currentSlot]);
        assertEquals(1, game.menuPhase);
        SystemMenuTest.draw(play);
        play.press(-5);
        SystemMenuTest.move(play, -2);
        play.press(-5);
        assertEquals(1, game.menuPhase);
        play.press(-5);
        SystemMenuTest.move(play, -2);
        play.press(-5);
        assertEquals(3, game.animFrames[game.currentSlot]);
        assertEquals(1, game.menuPhase);
        play.press(-5);
        // hurt, the HP potion is used
        game.player.hp[0] = hp - 50;
        SystemMenuTest.move(play, -2);
        assertEquals(0, SystemMenuTest.row(game));
        play.press(-5);
        assertEquals(2, game.animFrames[game.currentSlot]);
        play.press(-5);
        assertEquals(3, game.animFrames[game.currentSlot]);
        assertEquals(0, game.menuPhase);
        assertEquals(hp, game.player.hp[0]);
        assertEquals(potions - 1, game.itemCounts[12]);
        SystemMenuTest.draw(play);
        play.press(-5);

        // the enchant list and the records
        SystemMenuTest.move(play, -4);
        assertEquals(24, game.itemKinds[game.currentSlot]);
        SystemMenuTest.draw(play);
        SystemMenuTest.move(play, -4);
        assertEquals(25, game.itemKinds[game.currentSlot]);
        SystemMenuTest.draw(play);

        play.press(-7);
        assertTrue(play.waitFor(7, 0));
    }
}
