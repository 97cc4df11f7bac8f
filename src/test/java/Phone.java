import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

// The game on MicroEmulator's headless phone, 240x320 with a memory record store, in the test's JVM;
// the tests press the phone's keys and read what GameScreen shows.
final class Phone {
    /**
     * Number keys 2, 8, 4, 6 and 5 act as up, down, left, right and fire. -6 and -7 are the left
     * and right soft keys.
     */
    static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, LEFT = Canvas.KEY_NUM4,
            RIGHT = Canvas.KEY_NUM6, FIRE = Canvas.KEY_NUM5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    GameScreen screen;

    // Starts the game with these extra launcher arguments (a --propertiesjad, say)
    Phone(String... args) throws Exception {
        // A 240x320 device, with the MIDlet loaded by the system class loader so the tests read
        // the same static fields as the game.
        List<String> argv = new ArrayList<String>(Arrays.asList("--resizableDevice", "240", "320",
                "--appclassloader", "system"));
        argv.addAll(Arrays.asList(args));
        argv.add("MIDletBasic");
        final String[] launch = argv.toArray(new String[0]);
        // The emulator runs on a daemon thread so it doesn't keep the JVM alive after the tests.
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
        // Cleared so attach() waits for the new MIDlet, not the old one.
        MIDletBasic.midlet = null;
        Thread t = new Thread() {
            public void run() {
                ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
            }
        };
        t.setDaemon(true);
        t.start();
        attach();
    }

    // Finds the game's screen; the test asks no Display of its own, which would race the MIDlet's
    private void attach() throws Exception {
        waitFor("the game to start", new Condition() {
            public boolean holds() throws Exception {
                return MIDletBasic.midlet != null && screen() != null;
            }
        });
        screen = screen();
        waitFor("a menu", new Condition() {
            public boolean holds() throws Exception {
                return task() == 1 && items().length > 0;
            }
        });
    }

    private static GameScreen screen() throws Exception {
        // The screen is a private field of MIDletBasic, read by reflection.
        Field f = MIDletBasic.class.getDeclaredField("screen");
        f.setAccessible(true);
        return (GameScreen) f.get(MIDletBasic.midlet);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    void waitFor(String what, Condition c) throws Exception {
        // Polls every 20 ms and gives up after 60 s.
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
                // The game has taken every key once the queue's head and tail meet.
                return (Integer) get("keyQueueHead") == (Integer) get("keyQueueTail");
            }
        });
        // Extra time for the frame to act on the key.
        Thread.sleep(60);
    }

    // Moves the cursor to the item labelled so and chooses it with the soft key beside the select icon
    void choose(String label) throws Exception {
        // At most 10 DOWN presses, which relies on the cursor wrapping round the menu.
        for (int i = 0; i < 10 && !label.equals(items()[(Integer) get("selectedItem")]); i++) {
            press(DOWN);
        }
        if (!label.equals(items()[(Integer) get("selectedItem")])) {
            throw new AssertionError("no item " + label + " in " + Arrays.toString(items()));
        }
        press(LEFT_SOFT);
    }

    // The task of the game's loop that runs now: 1 menu, 2 splash, 3 level, 4 text page, 5 characters,
    // 6 confirmation, 7 records, 8 results
    int task() throws Exception {
        int[] tasks = (int[]) get("taskQueue");
        int i = 0;
        // The first non-zero entry, or the last one if all are 0. Its high 16 bits are the task.
        while (i < tasks.length - 1 && tasks[i] == 0) {
            i++;
        }
        return tasks[i] >> 16;
    }

    String[] items() throws Exception {
        String[] all = (String[]) get("itemLabels");
        // Only the first itemCount labels are shown.
        String[] shown = new String[(Integer) get("itemCount")];
        System.arraycopy(all, 0, shown, 0, shown.length);
        return shown;
    }

    boolean ended() throws Exception {
        // MIDlet's private destroyed flag tells whether the MIDlet has ended.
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

    void untilTask(final int task) throws Exception {
        waitFor("task " + task, new Condition() {
            public boolean holds() throws Exception {
                return task() == task;
            }
        });
    }

    // Waits for the main menu, whose first item is Play, or Buy in the demo
    void untilMainMenu() throws Exception {
        waitFor("the main menu", new Condition() {
            public boolean holds() throws Exception {
                return task() == 1 && items().length > 0 && (items()[0].equals(s(8)) || items()[0].equals(s(99)));
            }
        });
    }

    // First start: the language menu, English, sound off, then the splash screens up to the main menu
    void firstStart() throws Exception {
        choose("English");
        choose(s(5));
        untilMainMenu();
    }

    // From the main menu: Play, then enter
    void play(String event) throws Exception {
        choose(s(8));
        enter(event);
    }

    // At the hub: the event, the character last chosen for it, its goals, and the level begins
    void enter(String event) throws Exception {
        choose(event);
        untilTask(5);
        press(FIRE);
        untilTask(6);
        press(FIRE);
        untilTask(3);
    }

    GameState level() throws Exception {
        return (GameState) get("level");
    }

    // Answers every prompt of the level with its key, then goes on from the end panels to the results
    void answerAll() throws Exception {
        int[] keys = {UP, DOWN, FIRE};
        // Runs until end() blocks input. A -1 prompt means no key is pressed.
        while (!GameState.suppressInput) {
            int prompt = level().prompt;
            if (prompt >= 0) {
                press(keys[prompt]);
            }
        }
        // Fire takes each end panel away until the results (task 8) show.
        while (task() != 8) {
            press(FIRE);
        }
    }

    // From the results of a top-three finish: the next goals, the characters, the hub, the main menu
    void leaveResults() throws Exception {
        press(LEFT_SOFT);
        untilTask(6);
        press(RIGHT_SOFT);
        untilTask(5);
        press(RIGHT_SOFT);
        // Two presses, from the characters back to the hub and then to the main menu.
        press(RIGHT_SOFT);
        untilMainMenu();
    }

    void exit() throws Exception {
        choose(s(7));
        choose(s(1));
        waitFor("the end of the MIDlet", new Condition() {
            public boolean holds() throws Exception {
                return ended();
            }
        });
    }

    // The colour that the screen shows at x, y
    int pixel(int x, int y) {
        // Paints the screen into an image of its own and reads a single pixel.
        javax.microedition.lcdui.Image shot = javax.microedition.lcdui.Image.createImage(240, 320);
        screen.paint(shot.getGraphics());
        int[] rgb = new int[1];
        shot.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    // The records of the hub's event, each (character << 24) | score; character 15 marks an empty entry
    int[] records(int event) throws Exception {
        int[] all = (int[]) get("slotRecords");
        int[] records = new int[4];
        // Each event holds four records, from index event × 4.
        System.arraycopy(all, event * 4, records, 0, 4);
        return records;
    }
}
