/*
 * Drives a simulated phone through a Sprint, then through the results soft keys into the next
 * cup's High jump, and finally through the Records screen. Each step checks the game screen's
 * counters, values read back through phone.get, and packed record entries whose low bits hold the
 * score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {
    @Test
    public void timedAndAttemptLevelsToResultsRecordsAndNextCup() throws Exception {
        Phone phone = new Phone();
        phone.firstStart();

        phone.play("Sprint");
        phone.answerAll();
        GameScreen screen = phone.screen;
        assertTrue(screen.count > 0);
        assertEquals(screen.count * 100, screen.score);
        assertEquals(20, screen.secondsPlayed);
        // Rounds come from integer division: 12 answers give 1200 points and 2 rounds, while 4
        // answers give 0 rounds.
        assertEquals(screen.count / 5, screen.rounds);
        assertEquals(0, phone.get("slotRank"));
        assertEquals(Phone.s(68), phone.get("label"));
        // A record packs its score into the low 24 bits, so the mask strips the top byte.
        assertEquals(screen.score, phone.records(1)[0] & 0xffffff);
        int sprintScore = screen.score;

        // the results' soft key opens the goals of the next cup
        phone.press(Phone.LEFT_SOFT);
        phone.untilTask(6);
        assertEquals(1, GameState.cup);
        phone.press(Phone.RIGHT_SOFT);
        phone.untilTask(5);
        phone.press(Phone.RIGHT_SOFT);
        phone.enter("High jump");
        phone.answerAll();
        assertEquals(8, screen.count);
        assertEquals(3, screen.attempts);
        assertEquals("8", GameState.bestTexts[2]);
        assertEquals(800, screen.score);
        assertEquals(0, phone.get("slotRank"));

        // Records shows both scores, Alex's, for their events
        phone.leaveResults();
        phone.choose("Records");
        phone.choose("Sprint");
        phone.untilTask(7);
        // The low 16 bits of the second action word track the shown event: Sprint is event 1, and
        // LEFT steps to event 0, where the 800 from High jump is.
        assertEquals(1, ((int[]) phone.get("actions"))[1] & 0xffff);
        assertEquals(sprintScore, phone.records(1)[0] & 0xffffff);
        phone.press(Phone.LEFT);
        assertEquals(0, ((int[]) phone.get("actions"))[1] & 0xffff);
        assertEquals(800, phone.records(0)[0]);
        // Only one High jump score exists, so the second entry's top byte is 15, the value a reset
        // leaves.
        assertEquals(15, phone.records(0)[1] >> 24);
    }
}
