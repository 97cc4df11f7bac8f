/*
 * Checks that the cursor wraps both ways over the six main menu items, and that Exit asks string 0
 * with Yes and No. No returns to the main menu with the MIDlet still alive.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ExitTest {
    @Test
    public void cursorWrapsAndExitAsksFirst() throws Exception {
        Phone phone = new Phone();
        phone.firstStart();
        // UP from item 0 wraps to the last item, 5, and DOWN wraps back.
        phone.press(Phone.UP);
        assertEquals(5, phone.get("selectedItem"));
        phone.press(Phone.DOWN);
        assertEquals(0, phone.get("selectedItem"));

        phone.choose("Exit");
        assertEquals(Phone.s(0), phone.get("label"));
        assertArrayEquals(new String[]{"Yes", "No"}, phone.items());
        phone.choose("No");
        phone.untilMainMenu();
        assertFalse(phone.ended());
        phone.exit();
    }
}
