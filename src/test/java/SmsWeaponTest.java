import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * The special weapons (charges 5 and 6), shown in a room once the activation is bought: walking
 * into one opens its purchase page. Unpaid the send fails; paid (set from here) the weapon joins
 * the party with its enchantments and the room's object is gone, in the saved record too.
 */
@RunWith(EmulatorRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the second's save would be continued by the first
public class SmsWeaponTest {

    private GamePlay play;

    /** Level 0's second room offers its own weapon (charge 6); a restart's continue has it. */
    @Test
    public void roomWeaponFailsUnpaidAndIsKeptPaid() throws Exception {
        GamePlay.paid(false);
        play = new GamePlay();
        play.newGame();
        assertTrue(play.waitFor(7, 0));
        GameScreen2 game = play.game;
        Thread.sleep(300);
        StatueSaveTest.saveAtStatue(play);

        game.chargeProgress[0][3] = game.chargeProgress[0][2];
        game.player.hp[0] = 30000;
        runRightTo(34, -1);
        assertTrue(play.waitFor(7, 0));
        runRightTo(4, 31);
        assertTrue(play.waitFor(4, 31));
        assertEquals(6, get("chargeIndex"));
        assertEquals(2, game.vars[85]);
        play.press(-6);
        assertEquals(3, get("screenState"));
        play.press(-5);
        assertEquals(0, get("screenState"));
        assertEquals(0, game.itemCounts[20]);

        GamePlay.paid(true);
        play.send();
        assertEquals(2, get("screenState"));
        assertEquals(1, game.itemCounts[20]);
        byte[] weapon = game.partyData[game.vars[78]];
        assertEquals(2, weapon[1]);
        assertEquals(3, weapon[8]);
        assertEquals(125 * 30 / 100, game.weaponPower[game.vars[78]]);
        play.press(-5);
        assertTrue(play.waitFor(7, 0));
        assertNull(((GameObject[]) GamePlay.field("effectList").get(game))[0]);

        play = new GamePlay();
        play.toTitle();
        play.press(-5);
        assertTrue(play.waitFor(7, 0));
        byte[] weapons = (byte[]) GamePlay.field("roleData").get(play.game);
        // the new game's weapon (type 6) and the bought one (type 2)
        assertEquals(2, weapons.length);
        assertEquals(2, Math.min(play.game.partyData[weapons[0]][1], play.game.partyData[weapons[1]][1]));
        assertEquals(1, play.game.mapObjects[0][0][1][3]);
    }

    /** Area 1's weapon is one of three (charge 5): once it is bought, area 16 offers its own no more. */
    @Test
    public void oneOfTheThreeWeaponsEndsTheOthersOffers() throws Exception {
        GamePlay.paid(true);
        play = new GamePlay();
        play.newGame();
        assertTrue(play.waitFor(7, 0));
        GameScreen2 game = play.game;
        game.chargeProgress[0][3] = game.chargeProgress[0][2];
        Method offers = GamePlay.method("createChargeObjects", int.class, byte[][][].class);
        assertEquals(1, ((GameObject[]) offers.invoke(game, 0, game.mapObjects[16])).length);

        TeleportTest.toArea1(play);

        game.player.hp[0] = 30000;
        runRightTo(4, 31);
        assertTrue(play.waitFor(4, 31));
        assertEquals(5, get("chargeIndex"));
        assertEquals(3, game.vars[85]);
        play.send();
        assertEquals(2, get("screenState"));
        assertEquals(1, game.itemCounts[21]);
        assertEquals(0, ((GameObject[]) offers.invoke(game, 0, game.mapObjects[16])).length);
    }

    /** Runs right until the state comes up (a room change 34, the purchase page 4/31). */
    private void runRightTo(int state, int mode) throws Exception {
        play.walkTo(100000, state, mode);
    }

    private int get(String name) throws Exception {
        return GamePlay.field(name).getInt(play.game);
    }
}
