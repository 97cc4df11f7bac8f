/*
 * Starts the demo from the demo-levels JAD and walks all five events of the hub. Events 0 and 3
 * open the character screen, and only the first character can go on from it to the goals. Every
 * other event keeps the hub. Buy the full game then ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DemoLevelsTest {
    @Test
    public void onlyTwoEventsAndTheFirstCharacterStartAndBuyEndsTheMIDlet() throws Exception {
        Phone phone = new Phone("--propertiesjad", "target/demo-levels.jad");
        phone.firstStart();
        phone.choose("Play demo");
        phone.untilTask(4);
        assertEquals(Phone.s(94).replace("@", "1"), phone.get("label"));
        phone.press(Phone.LEFT_SOFT);
        phone.untilTask(1);
        for (int event = 0; event < 5; event++) {
            phone.press(Phone.LEFT_SOFT);
            // On an event other than 0 and 3, the soft key and fire leave the hub, task 1, as the
            // running task.
            if (event != 0 && event != 3) {
                phone.press(Phone.FIRE);
                assertEquals(1, phone.task());
            } else {
                assertEquals(5, phone.task());
                // the second character can't be started, the first can
                phone.press(Phone.RIGHT);
                // With the second character selected, fire and the soft key stay on task 5. With
                // the first, they reach the goals, task 6.
                phone.press(Phone.FIRE);
                phone.press(Phone.LEFT_SOFT);
                assertEquals(5, phone.task());
                phone.press(Phone.LEFT);
                phone.press(Phone.FIRE);
                assertEquals(6, phone.task());
                // Two right soft keys step back from the goals to the characters, then to the hub.
                phone.press(Phone.RIGHT_SOFT);
                phone.untilTask(5);
                phone.press(Phone.RIGHT_SOFT);
                phone.untilTask(1);
            }
            // DOWN moves the cursor to the next event for the next pass.
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.RIGHT_SOFT);
        phone.untilMainMenu();
        phone.choose("Buy the full game");
        assertTrue(phone.ended());
    }
}
