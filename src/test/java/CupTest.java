import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CupTest {
    @Test
    public void topThreeMovesOnACupAndAnotherCharacterGoesBackToBronze() throws Exception {
        Phone phone = new Phone();
        phone.firstStart();
        phone.play("High jump");
        // Four top-three finishes in a row. The cup goes 1, 2, then back to 0 after gold, then 1.
        for (int cup = 1; cup <= 4; cup++) {
            phone.answerAll();
            assertEquals(0, phone.get("slotRank"));
            phone.press(Phone.LEFT_SOFT);
            if (cup % 3 == 0) {
                // after the gold cup the soft key leads to the hub
                phone.untilTask(1);
                phone.choose("High jump");
                phone.untilTask(5);
                phone.press(Phone.FIRE);
            }
            phone.untilTask(6);
            assertEquals(cup % 3, GameState.cup);
            // Label 41 follows the move to gold, label 40 the other moves.
            assertEquals(Phone.s(cup % 3 == 2 ? 41 : 40), phone.get("label"));
            if (cup < 4) {
                phone.press(Phone.FIRE);
                phone.untilTask(3);
            }
        }

        // at the silver cup, Maria instead of Alex: the warning names Alex, and going on starts at bronze
        phone.press(Phone.RIGHT_SOFT);
        phone.untilTask(5);
        assertEquals(1, GameState.cup);
        // RIGHT picks the second character, which differs from the one that won the cups.
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        assertEquals(Phone.s(87).replace("@", "Alex"), phone.get("label"));
        phone.press(Phone.FIRE);
        phone.untilTask(6);
        // Changing character drops the cup back to bronze.
        assertEquals(0, GameState.cup);
        assertEquals(1, GameState.character);
    }
}
