import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

/** Drives the game in the emulator as a player does: the start, keys, waiting for a state. */
final class GamePlay {

    final GameMIDlet midlet;
    final GameScreen screen;
    final GameScreen2 game;

    GamePlay() throws Exception {
        midlet = (GameMIDlet) EmulatorRunner.startMIDlet(GameMIDlet.class);
        GameScreen current = null;
        for (int i = 0; i < 100 && current == null; i++) {
            Thread.sleep(50);
            current = (GameScreen) Display.getDisplay(midlet).getCurrent();
        }
        screen = current;
        game = screen.engine;
    }

    /**
     * Presses and releases a key; the game reads keys once a frame (80 ms). The key is held 200 ms
     * and until two frames have ended (the frame counter in playTime[1]), so a slow frame does not
     * let it go unread.
     */
    void press(int key) throws InterruptedException {
        int frame = game.playTime[1];
        screen.keyPressed(key);
        Thread.sleep(200);
        for (int i = 0; i < 40 && game.playTime[1] - frame < 2 && game.playTime[1] >= frame; i++) {
            Thread.sleep(50);
        }
        screen.keyReleased(key);
        Thread.sleep(200);
    }

    /** Waits up to 20 s for the state (and the mode, unless it is -1); true when it is reached. */
    boolean waitFor(int state, int mode) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            if (game.screenStates[0] == state && (mode < 0 || game.modes[0] == mode)) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Boot, sound on, the opening ends by its own script, the title shows its entries. */
    void toTitle() throws Exception {
        waitFor(42, -1);
        press(-6);
        waitFor(4, 1);
        for (int i = 0; i < 100 && game.vars[73] != 1; i++) {
            Thread.sleep(50);
        }
    }

    /** A new game from the title: the prologue ends by its script and state 32 loads play. */
    void newGame() throws Exception {
        toTitle();
        press(-5);
        waitFor(7, 0);
    }

    /**
     * Runs the hero (6 or 4 held) until it stands at x (within 8 px), or the state (and the mode,
     * unless it is -1) comes up. What comes up on the way, short of x, is dealt with as a player
     * does: a dialogue line is confirmed (5), the shop that the shopkeeper's first meeting opens and
     * a weapon's SMS offer are left (-7), a statue's save (7/14) is waited out. What comes up at x
     * is left to the caller.
     */
    void walkTo(int x, int state, int mode) throws InterruptedException {
        int held = 0;
        for (int i = 0; i < 3000 && !(game.screenStates[0] == state && (mode < 0 || game.modes[0] == mode)); i++) {
            int dx = x - game.player.posX;
            boolean free = game.screenStates[0] == 7 && game.modes[0] == 0 && game.vars[44] == 0;
            int key = !free || Math.abs(dx) <= 8 ? 0 : dx > 0 ? 104 : 102;
            if (held != key && held != 0) {
                screen.keyReleased(held);
            }
            if (key != 0) {
                // pressed again while held: a script that runs on the way may clear the keys
                screen.keyPressed(key);
            }
            held = key;
            if (key == 0 && (free || Math.abs(dx) < 24)) {
                break;
            } else if (game.vars[44] > 0) {
                press(-5);
            } else if (game.screenStates[0] == 4 && (game.modes[0] == 12 || game.modes[0] == 31)) {
                press(-7);
            }
            Thread.sleep(10);
        }
        if (held != 0) {
            screen.keyReleased(held);
        }
    }

    /** Sets the billing stand-in (stubs' Connector) paid or unpaid: test code only. */
    static void paid(boolean on) throws Exception {
        Field f = Class.forName("Connector").getDeclaredField("paid");
        f.setAccessible(true);
        f.setBoolean(null, on);
    }

    /**
     * Holds the send key (-6) until the purchase page has taken it and answered: its branch ends by
     * clearing the keys (a new array), so a key pressed after this is not cleared with them.
     */
    void send() throws Exception {
        Object keys = field("dialogueFlags").get(game);
        screen.keyPressed(-6);
        for (int i = 0; i < 100 && field("dialogueFlags").get(game) == keys; i++) {
            Thread.sleep(50);
        }
        screen.keyReleased(-6);
    }

    /** A field of the logic (or its bases) that the tests reach past its access. */
    static Field field(String name) throws Exception {
        for (Class<?> c = GameScreen2.class; ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                if (c == Object.class) {
                    throw e;
                }
            }
        }
    }

    /** A private method of the logic, called as the game calls it. */
    static Method method(String name, Class<?>... types) throws Exception {
        Method m = GameScreen2.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m;
    }
}
