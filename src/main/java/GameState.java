import java.util.Random;

import javax.microedition.lcdui.Graphics;

// The level that is played. One prompt is open at a time, up, down or fire; the matching key while it is
// open is a hit, another key or the prompt's time running out is a miss. Types 0 and 1 are timed: the level
// lasts levelSeconds[type] seconds and hitsPerRound[type] hits in a row make a round. Types 2, 3 and 4 give
// three attempts, each ending at its first miss or after hitsPerRound[type] hits; the best attempt counts.
final class GameState {
    /**
     * cup indexes promptTimes and hitValues, so it must be 0 to 2. currentLevelType indexes
     * levelNames and hitsPerRound (0 to 4), and levelSeconds only while it is below 2. frameTime
     * is the ms of the frame that update() takes.
     */
    static int character, cup, currentLevelType, frameTime;
    static final int[] hitsPerRound = new int[5];
    static final int[] levelSeconds = new int[2];
    // keys: 0 up, 1 down, 2 fire, 3 the soft key that does not pause
    static final boolean[] fired = new boolean[4], pressed = new boolean[4], pending = new boolean[4];
    /**
     * Set by end() when the level is over. Cleared again by reset() or on leaving the last end
     * panel.
     */
    static boolean suppressInput;
    static final String[] bestTexts = new String[3];

    // How long a prompt stays open (ms) and what a hit is worth, at the bronze, silver and gold cup
    private static final int[] promptTimes = {1500, 1200, 900};
    private static final int[] hitValues = {100, 150, 200};
    // The level's name by type
    private static final int[] levelNames = {22, 23, 24, 26, 25};

    private final GameScreen screen;
    private final Random random = new Random();
    // The open prompt (0 up, 1 down, 2 fire, -1 none) and the ms it has left; the hits of the round or
    // attempt under way; the attempts ended; the ms played; the end panel shown (0 while the level runs)
    int prompt = -1;
    int promptLeft;
    int hits;
    int attempt;
    private int played;
    private int endPanel;

    GameState(GameScreen screen) {
        this.screen = screen;
    }

    private static boolean timed() {
        return currentLevelType < 2;
    }

    void start() {
        reset();
        // Fixed for the whole level. end() multiplies it by count, so 8 hits at the bronze cup
        // score 800.
        screen.multiplier = hitValues[cup];
        nextPrompt();
        screen.playSound(2);
    }

    void reset() {
        prompt = -1;
        hits = 0;
        attempt = 0;
        played = 0;
        endPanel = 0;
        suppressInput = false;
    }

    void resume() {
        // Gives the open prompt its full time again, not what it had left before the pause.
        promptLeft = promptTimes[cup];
        screen.playSound(2);
    }

    // No new prompt once the level has ended and its end panel shows
    private void nextPrompt() {
        if (endPanel == 0) {
            prompt = random.nextInt(3);
            promptLeft = promptTimes[cup];
        }
    }

    void update() {
        // While an end panel shows, only fire or the non-pausing soft key goes on. Panel 16 leads
        // to panel 17 before the level is left.
        if (endPanel != 0) {
            if (pressed[2] || pressed[3]) {
                GameScreen.removeSlotKind(screen.actions, endPanel);
                if (endPanel == 16) {
                    showPanel(17);
                } else {
                    endPanel = 0;
                    suppressInput = false;
                    screen.processAction(21, 0);
                }
            }
            return;
        }
        played += frameTime;
        promptLeft -= frameTime;
        // prompt is 0 to 2 here. end() sets it to -1 only together with an end panel, and then
        // update() returns above.
        if (pressed[prompt]) {
            hits++;
            // Timed levels count every hit. hits only tracks the current run towards a round.
            if (timed()) {
                screen.count++;
                if (hits == hitsPerRound[currentLevelType]) {
                    screen.rounds++;
                    hits = 0;
                }
            } else if (hits == hitsPerRound[currentLevelType]) {
                endAttempt();
            }
            nextPrompt();
        } else if (pressed[0] || pressed[1] || pressed[2] || promptLeft <= 0) {
            screen.vibrate(200);
            if (timed()) {
                hits = 0;
            } else {
                endAttempt();
            }
            nextPrompt();
        }
        // Checked after the key, so a hit in the last frame still counts. A 20 s level ends once
        // played reaches 20000.
        if (timed() && played >= levelSeconds[currentLevelType] * 1000) {
            // Whole seconds, rounded down.
            screen.secondsPlayed = played / 1000;
            end(17);
        }
    }

    private void endAttempt() {
        // attempt is 0 to 2 here, since the level ends when it reaches 3.
        bestTexts[attempt] = String.valueOf(hits);
        if (hits > screen.count) {
            screen.count = hits;
        }
        hits = 0;
        screen.attempts = ++attempt;
        if (attempt == 3) {
            // Whole minutes, e.g. 90000 ms gives 1.
            screen.minutesPlayed = played / 60000;
            end(16);
        }
    }

    private void end(int panel) {
        prompt = -1;
        suppressInput = true;
        // The score is set once, when the level ends.
        screen.score = screen.count * screen.multiplier;
        screen.setSoftKeys(-1, -1, 0, -1);
        showPanel(panel);
    }

    private void showPanel(int panel) {
        endPanel = panel;
        GameScreen.addSlot(screen.actions, panel, 0);
    }

    void draw(Graphics g) {
        Font small = screen.smallFont;
        Font large = screen.largeFont;
        String[] strings = GameScreen.strings;
        g.setColor(0xd8e8f8);
        g.fillRect(0, 0, 240, 320);
        centre(g, large, strings[levelNames[currentLevelType]], 10);
        centre(g, small, strings[28 + character], 10 + large.height);
        if (prompt >= 0) {
            g.setColor(0xffffff);
            g.fillRoundRect(40, 110, 160, 80, 20, 20);
            centre(g, large, strings[42 + prompt], 125);
            g.setColor(0xe04020);
            // The bar shrinks with the time left: 600 of 1500 ms gives 140 × 600 / 1500 = 56 px.
            g.fillRect(50, 170, 140 * promptLeft / promptTimes[cup], 8);
        }
        small.drawString(g, strings[55], 10, 220);
        small.drawString(g, String.valueOf(hits), 230, 220, Font.RIGHT);
        if (timed()) {
            // played can pass the limit by part of a frame, so the shown value is held at 0.
            int left = levelSeconds[currentLevelType] - played / 1000;
            small.drawString(g, strings[45], 10, 220 + small.height);
            small.drawString(g, String.valueOf(left < 0 ? 0 : left), 230, 220 + small.height, Font.RIGHT);
            small.drawString(g, strings[50], 10, 220 + 2 * small.height);
            small.drawString(g, String.valueOf(screen.rounds), 230, 220 + 2 * small.height, Font.RIGHT);
        } else {
            small.drawString(g, strings[46], 10, 220 + small.height);
            // Shown from 1, and held at 3 once the third attempt has ended.
            small.drawString(g, String.valueOf(attempt < 3 ? attempt + 1 : 3), 230, 220 + small.height, Font.RIGHT);
        }
    }

    private static void centre(Graphics g, Font font, String s, int y) {
        // Centred on the 240 px wide screen. The shift halves the spare width.
        font.drawString(g, s, (240 - font.stringWidth(s)) >> 1, y);
    }
}
