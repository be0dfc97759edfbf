/*
 * Starts the game MIDlet in headless MicroEmulator inside the test JVM, then drives it through
 * reflection on private fields. start boots the emulator, waits until the bridge reports the
 * MIDlet, and fills the static midlet, canvas and game fields that every other helper reads, so it
 * must run first. Key helpers send a key event to the canvas and poll its prevKeys field until the
 * change is seen. waitFor does all the polling.
 */
package unnamed;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Vector;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import ru.lanvetia.magicball.MIDlet;

/**
 * Starts the MIDlet in headless MicroEmulator, in this JVM, and presses its keys.
 */
final class Phone {
    /**
     * Key codes go straight to keyPressed and keyReleased; hold and release map them through
     * IndexTable.toGameAction to the bit they look for in prevKeys.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, DOWN = -2, LEFT = -3, FIRE = -5;

    static MIDlet midlet;
    static GameCanvas canvas;
    static GameController game;
    static long startedAt;

    /** A canvas of the tests' own, beside the shown one, with its controller loaded. */
    static GameCanvas input;
    static GameController player;

    interface Condition {
        boolean holds() throws Exception;
    }

    static void start() throws Exception {
        startedAt = System.currentTimeMillis();
        // The memory record store keeps saved settings out of the disk. The system class loader
        // makes the emulator load the same MIDlet class the test names, so the instanceof and the
        // cast below can succeed.
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", MIDlet.class.getName() });
        waitFor("the MIDlet", new Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() instanceof MIDlet;
            }
        });
        midlet = (MIDlet) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.gameCanvas;
        // The controller is a private field of the canvas, reached by name.
        game = (GameController) get(canvas, "game");
        waitFor("the game to load its settings and strings", new Condition() {
            public boolean holds() throws Exception {
                return menu() != null;
            }
        });
    }

    static void startWithOwnCanvas() throws Exception {
        start();
        input = new GameCanvas(midlet);
        player = (GameController) get(input, "game");
        input.update(0);
        input.update(0);
    }

    static void waitFor(String what, Condition condition) throws Exception {
        // The condition is checked before any sleep, so one that already holds returns at once;
        // otherwise it is polled every 10 ms for up to 30 seconds.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /** Waits until the game shows the menu in the given controller state. */
    static void waitForMenu(final int state, final int menuId) throws Exception {
        waitFor("menu " + menuId + " in state " + state, new Condition() {
            public boolean holds() throws Exception {
                // Integer.equals compares values, so the boxed fields match the plain ints; the
                // menu must also be in phase 0.
                return game.state == state && menu() != null && get(menu(), "menuId").equals(new Integer(menuId))
                        && get(menu(), "phase").equals(new Integer(0));
            }
        });
    }

    /** Holds the key for one frame of the game loop, then lets it go. */
    static void press(int keyCode) throws Exception {
        hold(keyCode);
        release(keyCode);
    }

    static void hold(int keyCode) throws Exception {
        final int bit = IndexTable.toGameAction(keyCode);
        canvas.keyPressed(keyCode);
        waitFor("key " + keyCode + " seen", new Condition() {
            public boolean holds() throws Exception {
                // This is an equality test, not a mask, so it succeeds only when this key is the
                // only one held.
                return ((Integer) get(canvas, "prevKeys")).intValue() == bit;
            }
        });
    }

    static void release(int keyCode) throws Exception {
        final int bit = IndexTable.toGameAction(keyCode);
        canvas.keyReleased(keyCode);
        waitFor("key " + keyCode + " released", new Condition() {
            public boolean holds() throws Exception {
                return (((Integer) get(canvas, "prevKeys")).intValue() & bit) == 0;
            }
        });
    }

    /** Moves the selection of the shown list to the item, then presses the select soft key. */
    static void choose(int item) throws Exception {
        // The check comes before each press, so at most 21 DOWN presses are made before the test
        // fails.
        for (int presses = 0; selected() != item; presses++) {
            if (presses > 20) fail("item " + item + " is not in the list");
            press(DOWN);
        }
        press(LEFT_SOFT);
    }

    static int selected() throws Exception {
        int[] selectedIndices = (int[]) get(menu(), "selectedIndices");
        // selectedIndices keeps one selection per menu, indexed by menuId.
        return selectedIndices[((Integer) get(menu(), "menuId")).intValue()];
    }

    static GameMenu menu() throws Exception {
        return (GameMenu) get(game, "mainScene");
    }

    static GameEngine engine() throws Exception {
        return (GameEngine) get(game, "gameScene");
    }

    static Vector items() throws Exception {
        return (Vector) get(menu(), "items");
    }

    static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target, value);
    }

    private static Field field(Object target, String name) throws Exception {
        // Passing a Class searches from that class, which reaches static fields, since Field.get
        // ignores its argument for them.
        for (Class c = target instanceof Class ? (Class) target : target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        // Reached only after every class up to Object lacks the field.
        throw new NoSuchFieldException(name);
    }
}
