/*
 * Stores a High jump score, resets the records from Settings after a confirmation, and checks that
 * every one of the five events stays empty across an exit and restart.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResetRecordsTest {
    @Test
    public void resetRecordsStayEmptyAfterARestart() throws Exception {
        Phone phone = new Phone();
        phone.firstStart();
        phone.play("High jump");
        phone.answerAll();
        assertEquals(800, phone.records(0)[0]);
        phone.leaveResults();

        phone.choose("Settings");
        phone.choose("Reset records");
        assertEquals(Phone.s(48), phone.get("label"));
        phone.choose("Yes");
        phone.untilTask(1);
        assertEquals(15, phone.records(0)[0] >> 24);
        phone.press(Phone.RIGHT_SOFT);
        phone.untilMainMenu();
        phone.exit();

        phone.restart();
        // Events 0 to 4 are all checked, not just the one that held a score.
        for (int event = 0; event < 5; event++) {
            assertEquals(15, phone.records(event)[0] >> 24);
        }
    }
}
