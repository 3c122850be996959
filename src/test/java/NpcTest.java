import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The first room's NPCs: the shopkeeper's dialogue (its first meeting by itself, later by 5) runs
 * line by line on the confirm key and opens the shop (4/12); the enchanter's first meeting tells
 * its story, which opens the room's statue of area 2, then 5 opens enchanting (4/28), where 0
 * clears the weapon's enchantments. The hero walks to each.
 */
@RunWith(EmulatorRunner.class)
public class NpcTest {

    static Actor npc(GameScreen2 game, int role) throws Exception {
        Actor[] nodes = (Actor[]) GamePlay.field("eventActors").get(game);
        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i] != null && nodes[i].frameIndex == role) {
                return nodes[i];
            }
        }
        return null;
    }

    /** Confirms each line of the running dialogue until it ends. */
    static void readDialogue(GamePlay play, int script) throws Exception {
        GameScreen2 game = play.game;
        int[] active = (int[]) GamePlay.field("activeScript").get(game);
        for (int i = 0; i < 50 && active[0] != script; i++) {
            Thread.sleep(50);
        }
        assertEquals(script, active[0]);
        assertEquals(1, game.vars[44]);
        for (int i = 0; i < 10 && active[0] == script; i++) {
            SystemMenuTest.draw(play);
            play.press(-5);
        }
        assertEquals(0, active[0]);
    }

    /**
     * The enchanter's first story (156); it pans to the room's statue of area 2, which opens (its
     * activation's end), and tells of it (157).
     */
    static void readStory(GamePlay play) throws Exception {
        readDialogue(play, 156);
        int[] active = (int[]) GamePlay.field("activeScript").get(play.game);
        for (int i = 0; i < 300 && active[0] != 157; i++) {
            Thread.sleep(50);
        }
        readDialogue(play, 157);
    }

    /** A line whose last character wraps shows it at the start of the next line. */
    @Test
    public void wrappedLastCharacterIsDrawn() {
        final StringBuffer drawn = new StringBuffer();
        Graphics target = new Graphics() {
            public void drawString(String text, int x, int y, int anchor) {
                drawn.append(text).append('|');
            }
        };
        Font font = Font.getDefaultFont();
        GameScreen.drawWrappedText(target, "aaa", 0, 0, 0, 18, 2 * font.charWidth('a') + 1, font);
        assertEquals("aa|a|", drawn.toString());
    }

    @Test
    public void shopkeeperAndEnchanter() throws Exception {
        GamePlay play = SystemMenuTest.reachPlay();
        GameScreen2 game = play.game;
        Thread.sleep(300);

        play.walkTo(npc(game, 30).posX, -1, -1);
        readDialogue(play, 24);
        assertTrue(play.waitFor(4, 12));
        SystemMenuTest.draw(play);
        play.press(-7);
        assertTrue(play.waitFor(7, 0));
        play.press(-5);
        readDialogue(play, 27);
        assertTrue(play.waitFor(4, 12));
        play.press(-7);
        assertTrue(play.waitFor(7, 0));

        // the equipped weapon with an enchant in its first slot
        byte w = game.player.currentAction;
        game.partyData[w][3] = 1;
        game.partyData[w][4] = 1;
        play.walkTo(npc(game, 42).posX, -1, -1);
        readStory(play);
        assertEquals(1, ((byte[][]) GamePlay.field("flagRows").get(game))[2][0]);
        assertTrue(play.waitFor(7, 0));
        Thread.sleep(300);
        play.press(-5);
        readDialogue(play, 29);
        assertTrue(play.waitFor(4, 28));
        assertEquals(0, game.animFrames[0]);
        SystemMenuTest.draw(play);
        // 0 on the slot list asks to clear them all; confirm clears; the result returns to the list
        play.press(109);
        assertEquals(2, game.animFrames[0]);
        assertEquals(1, game.menuPhase);
        play.press(-5);
        assertEquals(3, game.animFrames[0]);
        assertEquals(2, game.menuPhase);
        assertEquals(0, game.partyData[w][3]);
        assertEquals(-1, game.partyData[w][4]);
        play.press(-5);
        assertEquals(0, game.animFrames[0]);
        play.press(-7);
        assertTrue(play.waitFor(7, 0));
    }

    @Test
    public void weaponPickupAsksToEquip() throws Exception {
        GamePlay play = SystemMenuTest.reachPlay();
        GameScreen2 game = play.game;
        Thread.sleep(300);
        byte before = game.player.currentAction;
        // weapon 19 taken as the pickup code takes a boss's drop (vars[22]: the boss room's
        // encounter): its "equip now?" prompt (event 117)
        game.vars[22] = 0;
        GamePlay.method("pickUpItem", int.class).invoke(game, new Object[] {19});
        game.vars[22] = -1;
        int[] active = (int[]) GamePlay.field("activeScript").get(game);
        for (int i = 0; i < 50 && active[0] != 117; i++) {
            Thread.sleep(50);
        }
        assertEquals(117, active[0]);
        assertEquals(1, game.vars[44]);
        SystemMenuTest.draw(play);
        play.press(-5);
        assertTrue(play.waitFor(7, 0));
        assertEquals(0, active[0]);
        assertEquals(game.vars[12], game.player.currentAction);
        assertTrue(before != game.player.currentAction);
    }
}
