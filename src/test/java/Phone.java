import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

// The game on MicroEmulator's headless phone, 240x320 with a memory record store, in the test's JVM;
// the tests press the phone's keys and read what GameScreen shows.
final class Phone {
    static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, LEFT = Canvas.KEY_NUM4,
            RIGHT = Canvas.KEY_NUM6, FIRE = Canvas.KEY_NUM5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    GameScreen screen;

    // Starts the game with these extra launcher arguments (a --propertiesjad, say)
    Phone(String... args) throws Exception {
        final String[] all = new String[args.length + 5];
        System.arraycopy(new String[]{"--resizableDevice", "240", "320", "--appclassloader", "system"}, 0, all, 0, 5);
        System.arraycopy(args, 0, all, 5, args.length);
        String[] withClass = new String[all.length + 1];
        System.arraycopy(all, 0, withClass, 0, all.length);
        withClass[all.length] = "MIDletBasic";
        final String[] launch = withClass;
        Thread t = new Thread() {
            public void run() {
                Headless.main(launch);
            }
        };
        t.setDaemon(true);
        t.start();
        attach();
    }

    // A second start of the game on the same phone, its record store kept
    void restart() throws Exception {
        MIDletBasic.midlet = null;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        attach();
    }

    private void attach() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (MIDletBasic.midlet == null || !(Display.getDisplay(MIDletBasic.midlet).getCurrent() instanceof GameScreen)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game did not start");
            }
            Thread.sleep(20);
        }
        screen = (GameScreen) Display.getDisplay(MIDletBasic.midlet).getCurrent();
        waitFor("a menu", new Condition() {
            public boolean holds() throws Exception {
                return task() == 1 && items().length > 0;
            }
        });
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    void waitFor(String what, Condition c) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited in vain for " + what);
            }
            Thread.sleep(20);
        }
    }

    // Presses and releases a key, and waits until the game has taken it
    void press(int key) throws Exception {
        screen.keyPressed(key);
        screen.keyReleased(key);
        waitFor("the key to be taken", new Condition() {
            public boolean holds() throws Exception {
                return (Integer) get("keyQueueHead") == (Integer) get("keyQueueTail");
            }
        });
        Thread.sleep(60);
    }

    // Moves the cursor to the item labelled so and chooses it with the soft key beside the select icon
    void choose(String label) throws Exception {
        for (int i = 0; i < 10 && !label.equals(items()[(Integer) get("selectedItem")]); i++) {
            press(DOWN);
        }
        if (!label.equals(items()[(Integer) get("selectedItem")])) {
            throw new AssertionError("no item " + label + " in " + java.util.Arrays.toString(items()));
        }
        press(LEFT_SOFT);
    }

    // The task of the game's loop that runs now: 1 menu, 2 splash, 3 level, 4 text page, 5 characters,
    // 6 confirmation, 7 records, 8 results
    int task() throws Exception {
        return ((int[]) get("taskQueue"))[0] >> 16;
    }

    String[] items() throws Exception {
        String[] all = (String[]) get("itemLabels");
        String[] shown = new String[(Integer) get("itemCount")];
        System.arraycopy(all, 0, shown, 0, shown.length);
        return shown;
    }

    boolean ended() throws Exception {
        Field f = MIDlet.class.getDeclaredField("destroyed");
        f.setAccessible(true);
        return f.getBoolean(MIDletBasic.midlet);
    }

    Object get(String field) throws Exception {
        Field f = GameScreen.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(screen);
    }

    static String s(int index) {
        return GameScreen.strings[index];
    }

    // First start: the language menu, English, sound off, then the splash screens up to the main menu
    void firstStart() throws Exception {
        choose("English");
        choose(s(5));
        waitFor("the main menu", new Condition() {
            public boolean holds() throws Exception {
                return task() == 1 && items().length > 0 && items()[0].equals(s(8));
            }
        });
    }
}
