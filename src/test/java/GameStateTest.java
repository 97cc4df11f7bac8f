/*
 * The class starts the game once and builds fresh GameState objects on its screen. It drives them
 * by setting the static frameTime and pressed flags itself and calling update, so each frame
 * advances a level by an exact number of ms. GameState keeps its state in statics and on the
 * screen, so every test resets what it reads before it starts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// The level's rules, on a GameState of the running game's screen, frame by frame
public class GameStateTest {
    private static GameScreen screen;

    @BeforeClass
    public static void startTheGame() throws Exception {
        Phone phone = new Phone();
        phone.firstStart();
        screen = phone.screen;
    }

    /**
     * count and rounds live on the screen and outlast a level, so they are zeroed before start.
     * start sets multiplier from the cup and opens the first prompt.
     */
    private static GameState level(int type, int cup) {
        GameState.currentLevelType = type;
        GameState.cup = cup;
        screen.count = 0;
        screen.rounds = 0;
        GameState level = new GameState(screen);
        level.start();
        return level;
    }

    // One frame of ms, with key (or -1) pressed in it
    private static void frame(GameState level, int key, int ms) {
        GameState.frameTime = ms;
        if (key >= 0) {
            GameState.pressed[key] = true;
        }
        level.update();
        // The flag is cleared after the frame, so the key counts in this frame only.
        if (key >= 0) {
            GameState.pressed[key] = false;
        }
    }

    private static void hit(GameState level) {
        frame(level, level.prompt, 20);
    }

    private static void miss(GameState level) {
        // (prompt + 1) % 3 is always another of up, down and fire, so update scores it as a miss.
        frame(level, (level.prompt + 1) % 3, 20);
    }

    @Test
    public void aWrongKeyAndARunOutPromptAreMisses() {
        GameState level = level(0, 0);
        hit(level);
        assertEquals(1, level.hits);
        miss(level);
        assertEquals(0, level.hits);
        hit(level);
        // After a hit the prompt has its full time, 1500 ms at cup 0. Spending all but 1 ms leaves
        // promptLeft at 1, which is no miss yet. The next 1 ms frame brings it to 0, a run-out
        // miss that clears hits. count keeps both hits.
        frame(level, -1, level.promptLeft - 1);
        assertEquals(1, level.hits);
        frame(level, -1, 1);
        assertEquals(0, level.hits);
        assertEquals(2, screen.count);
    }

    @Test
    public void aRoundNeedsItsHitsInARow() {
        GameState level = level(0, 0);
        assertEquals(5, GameState.hitsPerRound[0]);
        for (int i = 0; i < 4; i++) {
            hit(level);
        }
        // Four hits, then a miss, clear the run. Four more leave rounds at 0, and the fifth
        // reaches hitsPerRound[0] = 5 for a round. count still sums all 9 hits.
        miss(level);
        for (int i = 0; i < 4; i++) {
            hit(level);
        }
        assertEquals(0, screen.rounds);
        hit(level);
        assertEquals(1, screen.rounds);
        assertEquals(9, screen.count);
    }

    @Test
    public void anAttemptEndsAtItsFirstMissOrFullAndTheBestCounts() {
        // Type 3 scores by attempts. Five hits and a miss record "5"; the next attempt's 2 hits
        // don't lower count, the best. A full third attempt ends the level, and score is count
        // times 100 at bronze. nextPrompt then leaves prompt at -1.
        GameState level = level(3, 0);
        for (int i = 0; i < 5; i++) {
            hit(level);
        }
        miss(level);
        assertEquals(1, level.attempt);
        assertEquals("5", GameState.bestTexts[0]);
        hit(level);
        hit(level);
        miss(level);
        assertEquals(2, level.attempt);
        assertEquals(5, screen.count);
        for (int i = 0; i < GameState.hitsPerRound[3]; i++) {
            hit(level);
        }
        assertEquals(3, screen.attempts);
        assertEquals(GameState.hitsPerRound[3], screen.count);
        assertEquals(GameState.hitsPerRound[3] * 100, screen.score);
        assertTrue(GameState.suppressInput);
        assertEquals(-1, level.prompt);
        // The end panel was added to the shared screen's actions and suppressInput is static, so
        // both are undone for the game the class shares.
        GameScreen.removeSlotKind(screen.actions, 16);
        GameState.suppressInput = false;
    }

    @Test
    public void eachCupGivesLessTimeAndMoreAHitAndResumeRestoresThePromptsTime() {
        // Across cups 0 to 2 the prompt time must fall and the multiplier rise by 50 from 100. A
        // 300 ms frame leaves 1200 of 1500 ms at cup 0, and resume must restore the full time.
        int time = Integer.MAX_VALUE;
        for (int cup = 0; cup < 3; cup++) {
            GameState level = level(2, cup);
            assertTrue(level.promptLeft < time);
            time = level.promptLeft;
            assertEquals(100 + 50 * cup, screen.multiplier);
            frame(level, -1, 300);
            level.resume();
            assertEquals(time, level.promptLeft);
        }
    }
}
