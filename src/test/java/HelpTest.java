/*
 * Opens the seven Help topics and the Cups and records page. It checks that single DOWN and UP
 * presses scroll one step, that a held key repeats to the end of the text, and that the right soft
 * key returns to the topics.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {
    @Test
    public void topicsOpenScrollingPages() throws Exception {
        Phone phone = new Phone();
        phone.firstStart();
        phone.choose("Help");
        String[] topics = {"High jump", "Sprint", "Long jump", "Swimming", "Archery", "Keys", "Cups and records"};
        assertArrayEquals(topics, phone.items());
        phone.choose("Cups and records");
        phone.untilTask(4);
        assertEquals(Phone.s(79), phone.get("label"));
        int step = phone.screen.smallFont.height - 3;
        phone.press(Phone.DOWN);
        // scrollY starts at 50 and falls by one step per DOWN: the small font's height less 3.
        assertEquals(50 - step, phone.get("scrollY"));
        phone.press(Phone.UP);
        assertEquals(50, phone.get("scrollY"));

        // a held key repeats, down to the end of the text
        phone.screen.keyPressed(Phone.DOWN);
        Thread.sleep(1500);
        phone.screen.keyReleased(Phone.DOWN);
        int end = (Integer) phone.get("scrollY");
        assertTrue(end < 50 - step);
        assertEquals(phone.get("maxScroll"), end);

        phone.press(Phone.RIGHT_SOFT);
        phone.untilTask(1);
        assertArrayEquals(topics, phone.items());
    }
}
