/*
 * Plays Long jump and pauses it three ways: the right soft key, the screen being hidden and shown,
 * and the MIDlet being paused and started. Each way must reach the same six-item pause menu, and
 * Continue must return to the level with its hits kept. Quit level asks string 49 first, and Yes
 * leads to the main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class PauseTest {
    @Test
    public void pauseKeyAndHidingPauseTheLevelAndResumeGoesOn() throws Exception {
        Phone phone = new Phone();
        phone.firstStart();
        phone.play("Long jump");
        int[] keys = {Phone.UP, Phone.DOWN, Phone.FIRE};
        // keys maps prompt 0, 1 and 2 to up, down and fire, so each press answers the open prompt
        // as a hit.
        phone.press(keys[phone.level().prompt]);
        phone.press(keys[phone.level().prompt]);
        assertEquals(2, phone.level().hits);

        phone.press(Phone.RIGHT_SOFT);
        phone.untilTask(1);
        String[] pause = {"Continue", "Records", "Settings", "Help", "About", "Quit level"};
        assertArrayEquals(pause, phone.items());
        phone.choose("Continue");
        phone.untilTask(3);
        phone.press(keys[phone.level().prompt]);
        assertEquals(3, phone.level().hits);

        // the phone hides the game for a while
        phone.screen.hideNotify();
        Thread.sleep(3500);
        phone.screen.showNotify();
        // A short sleep after showNotify, before waiting for the pause menu.
        Thread.sleep(300);
        phone.untilTask(1);
        assertArrayEquals(pause, phone.items());
        phone.choose("Continue");
        phone.untilTask(3);
        // No prompt was answered while the game was hidden, so hits is still 3.
        assertEquals(3, phone.level().hits);

        // the phone pauses the MIDlet for a while, then starts it again
        MIDletAccess midlet = MIDletBridge.getMIDletAccess(MIDletBasic.midlet);
        midlet.pauseApp();
        Thread.sleep(3500);
        midlet.startApp();
        Thread.sleep(300);
        phone.untilTask(1);
        assertArrayEquals(pause, phone.items());
        phone.choose("Quit level");
        assertEquals(Phone.s(49), phone.get("label"));
        phone.choose("Yes");
        phone.untilMainMenu();
    }
}
