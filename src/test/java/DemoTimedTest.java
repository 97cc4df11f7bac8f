/*
 * Starts the demo from the demo-timed JAD, whose main menu puts Buy before Play demo. It checks
 * that a level ends on its own after about 20 seconds. It also checks that quitting a level from
 * the pause menu reaches the same demo page, string 93. That page's left soft key ends the MIDlet.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DemoTimedTest {
    @Test
    public void levelsAndQuitEndOnTheDemoScreenWhoseBuyEndsTheMIDlet() throws Exception {
        Phone phone = new Phone("--propertiesjad", "target/demo-timed.jad");
        phone.firstStart();
        assertArrayEquals(new String[]{"Buy the full game", "Play demo", "Records", "Settings", "Help", "About",
                "Exit"}, phone.items());
        phone.choose("Play demo");
        phone.untilTask(4);
        assertEquals("In this demo a level ends after 20 seconds.", phone.get("label"));
        phone.press(Phone.LEFT_SOFT);
        phone.enter("Swimming");
        // The clock starts once the level runs, so the wait until the text page must exceed 19000
        // ms of the 20 second limit.
        long start = System.currentTimeMillis();
        phone.untilTask(4);
        assertTrue(System.currentTimeMillis() - start > 19000);
        assertEquals(Phone.s(93), phone.get("label"));

        // back to the main menu, and a level quit from the pause menu
        phone.press(Phone.RIGHT_SOFT);
        phone.untilMainMenu();
        phone.choose("Play demo");
        phone.press(Phone.LEFT_SOFT);
        phone.enter("Sprint");
        // The right soft key in a level opens the pause menu, which holds Quit level.
        phone.press(Phone.RIGHT_SOFT);
        phone.choose("Quit level");
        phone.choose("Yes");
        phone.untilTask(4);
        assertEquals(Phone.s(93), phone.get("label"));
        phone.press(Phone.LEFT_SOFT);
        assertTrue(phone.ended());
    }
}
