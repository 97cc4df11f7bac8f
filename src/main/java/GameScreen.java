/*
 * Runs the whole front end of a game with five event types on a 240 by 320 canvas. A worker thread
 * runs a loop that repaints and then runs the logic tasks in taskQueue, while paint draws the
 * display commands in actions. Both queues hold ints packed as command<<16 | param, and
 * processAction clears and refills them on each screen change, setting redraw so both loops stop
 * early and skip stale entries. Keys pass through a four-slot ring buffer that the active task
 * drains each frame. Per-event cups, target scores and per-character best scores are saved to
 * three fixed records of a record store, and startup must run initScreen steps 0 to 3 in order
 * before any menu is used.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Acts as both the display and the body of the game thread. run is where queued keys are consumed
 * and screens advance, and paint renders from the actions queue. Paint also refreshes the soft
 * keys on the level-info and character screens.
 */
final class GameScreen extends GameCanvas implements Runnable {
    private boolean stopped;
    /**
     * Paint commands, drawn in array order on every wide-screen frame; a zero entry is an empty
     * slot and is skipped. The array is public, so code outside this class can also append
     * entries.
     */
    public int[] actions = new int[16];
    /**
     * Logic tasks run by the loop each frame, packed like actions. Each screen change clears it
     * and adds one task; the storage-full dialog is the only case here that puts a second task in
     * front of an existing one.
     */
    private int[] taskQueue = new int[6];
    /**
     * Set whenever a screen is rebuilt. The task loop and paint both stop walking their queues as
     * soon as it is true, so entries belonging to the screen just replaced are not run or drawn in
     * the same pass.
     */
    private boolean redraw;
    /**
     * String ids of language names, where entry i names language i+1; the trailing zeros are never
     * listed because the language mask excludes those numbers.
     */
    private int[] languageNameIds = new int[]{58, 59, 60, 61, 62, 63, 64, 0, 0, 0};
    boolean hidden;
    /**
     * Set by hideNotify and cleared by showNotify; while true, run waits before starting and the
     * game task does not advance.
     */
    private boolean paused;
    /**
     * Set by hideNotify or by a stalled game frame; the next loop pass stops sound, clears input
     * and waits until the screen is visible again instead of repainting.
     */
    boolean needsReload;
    /**
     * True only during the loop pass that follows a gap of more than three seconds while the game
     * task is queued; it makes the game task open the pause menu. Cleared at the end of every
     * pass.
     */
    private boolean frozen;
    private volatile boolean running = true;
    /**
     * Handshake with paint: run sets it before calling repaint and spins until the wide-screen
     * branch of paint clears it, so the loop waits for the frame it asked for before running
     * tasks.
     */
    private boolean repainting;

    private Image menuBackground, splashImage, hubImage, logoImage;
    private Sprite cursorSprite = new Sprite();
    private Sprite arrowSprite = new Sprite();
    Sprite iconSprite = new Sprite();
    private Sprite eventSprite = new Sprite();
    private Sprite characterSprite = new Sprite();
    private Sprite frameCornerSprite = new Sprite();
    private Sprite frameTopSprite = new Sprite();
    private Sprite frameSideSprite = new Sprite();
    private Sprite medalSprite = new Sprite();
    public Font smallFont;
    public Font largeFont;
    /**
     * Icon frame per soft key, -1 meaning no icon. Entry 0 goes with softKeyLeftAction and paint
     * draws it at the bottom right; entry 1 goes with softKeyRightAction and is drawn at the
     * bottom left.
     */
    private int[] softKeyIcons = new int[2];
    /**
     * Localized text table, replaced as a whole by loadStrings; ids used throughout the class
     * index straight into it.
     */
    public static String[] strings;

    /**
     * Counts processed tasks, not loop passes; the loop runs System.gc when it is a multiple of
     * 100.
     */
    private int frameCount;
    /**
     * splashEndTime is when the current splash may advance, blinkTime is when the hub event icon
     * toggles next, and lastKeyTime is the time of the last scroll step, used by the 250 ms
     * auto-repeat.
     */
    private long splashEndTime, blinkTime, lastKeyTime = System.currentTimeMillis();
    private String version;
    private boolean soundOn = true, vibrationOn = true;
    private int language = 0;
    /**
     * Read from and written back to the settings record unchanged; nothing here updates it.
     */
    private long saveTime;
    private boolean upsellEnabled;
    private String upsellUrl;
    /**
     * Frame counter for the blinking upsell menu item; it cycles from 0 to 75 while a menu task
     * runs.
     */
    private int blinkCounter = 0;
    boolean demoEnabled;
    private String demoUrl;
    /**
     * Milliseconds of play accumulated in timed demo mode; compared with demoDuration times 1000.
     */
    private long demoElapsed = 0L;
    /**
     * -1 when demo play has no time limit; otherwise the limit in seconds, taken from the
     * manifest.
     */
    long demoDuration = -1L;
    /**
     * -1 unless the demo limits levels; then the count spliced into the demo notice. It also
     * defaults to 1 when neither limit is given.
     */
    private int demoLevels = -1;
    /**
     * selectedSlot indexes the event slot arrays; selectedCharacter indexes characterOrder.
     */
    private int selectedSlot, selectedCharacter;

    /**
     * Counters filled by the game logic and shown on the scores panel; totalScore is recomputed
     * there as count times multiplier on each paint.
     */
    int totalScore, rounds, count, multiplier, attempts, minutesPlayed, secondsPlayed, score;

    /**
     * Panels are 220 wide on the 240 wide screen, so centering them leaves a 10 pixel margin on
     * each side.
     */
    private int panelWidth = 220;
    /**
     * Written by each panel paint case before drawPanel reads it; every case here sets 250.
     */
    private int panelHeight;
    /**
     * Set when a finished game scored below the third-place target; the results screen then shows
     * a retry hint.
     */
    private boolean tryAgain;
    private boolean eventIconVisible = true;
    /**
     * compactLayout halves the logo offset and is only true on the first-run language menu;
     * introShown limits the intro sound to one play per run; saveFailed asks the loop to open the
     * storage-full dialog; saveFailedReported keeps that to the first failure.
     */
    private boolean compactLayout, introShown, saveFailed, saveFailedReported;

    /**
     * Line tables from Utils.wrapText for the fixed help and demo texts, computed in loadStrings
     * so a language change refreshes them. wrappedText is whichever table the current screen
     * draws, paired with label as the source string.
     */
    private int[] aboutWrapped, sprintHelpWrapped, longJumpHelpWrapped, swimmingHelpWrapped, archeryHelpWrapped,
            highJumpHelpWrapped, keysHelpWrapped, cupsHelpWrapped, wrappedText, demoNoticeWrapped,
            demoOverWrapped;
    private String label;
    private int scrollY = 0;
    private int maxScroll;
    /**
     * Title drawn above scrolling text panels in the large font.
     */
    private String lastPanelTitle;
    /**
     * When set, the next game frame gets a frame time of 0, so time spent paused or in menus is
     * not fed to the game update.
     */
    private static boolean restartClock;
    private static long lastTickTime;
    /**
     * The game logic object, created in initScreen step 1; this screen calls its reset, start,
     * resume, update and draw.
     */
    private GameState level;

    /**
     * Name string ids indexed by level type, for example type 1 uses id 22.
     */
    private static int[] levelNameIds;
    /**
     * Level type of each event slot, built from the bit mask in initScreen step 2; its length is
     * the slot count used by every per-slot array.
     */
    private int[] levelTypes;
    /**
     * Help panel parameter for action 11 by level type: type 0 opens panel 13 and types 1 to 4
     * open panels 9 to 12.
     */
    private int[] levelHelpTopics = new int[]{13, 9, 10, 11, 12};
    /**
     * Four ints per slot, at slot*4 to slot*4+3: character id in the top 8 bits, score in the low
     * 24 bits. Entries 0 to 2 are the targets for first to third place and entry 3 holds the
     * player until a game ranks them.
     */
    private int[] slotScores;
    /**
     * Name string ids indexed by character id.
     */
    private static int[] characterNameIds;
    /**
     * Maps a character position on the selection screen to a character id; built as the identity
     * order 0 to 3.
     */
    private int[] characterOrder;
    /**
     * Place name ids for ranks 0 to 3; -1 marks that the fourth rank has no label.
     */
    private static int[] placeNameIds;
    /**
     * x, y of the event icon on the hub image, indexed by level type.
     */
    private static final int[][] iconPositions;
    /**
     * Name ids of the three cups, indexed by GameState.cup.
     */
    private static int[] cupNameIds;
    /**
     * Panel header and body colours indexed by GameState.cup, so the cup must stay within 0 to 2.
     */
    private static int[] bgColors;
    private static int[] fgColors;

    /**
     * Current cup of each slot, from 0 to 2, saved in progress record 3.
     */
    private short[] slotCups;
    /**
     * Raw bytes of records.bin; target scores are read from 11-byte blocks, one per level type.
     */
    private byte[] recordBytes;
    /**
     * Rank of the last finished game from rankScore: 0 to 2 for a place, 3 for fourth.
     */
    private int slotRank;
    private int lastCharacter;
    /**
     * Set for a slot when its last game placed in the top three; the next visit to that slot
     * advances its cup and clears it.
     */
    private boolean[] slotCupWon;
    /**
     * Forces action 13 to regenerate the slot targets; set on entering the level list or after the
     * cup is reset.
     */
    private boolean slotDirty;
    /**
     * Personal best per character, four ints per slot with the same packing as slotScores, sorted
     * by score; a character id of 15 marks an empty entry.
     */
    private int[] slotRecords;
    /**
     * Character position last chosen for each slot, saved in progress record 3.
     */
    private int[] slotCharacters;
    /**
     * Parameter of the splash whose time ran out last; paint uses it to add the demo caption over
     * the title splash.
     */
    private int lastSplash;
    /**
     * Packed actions run by the two soft keys; -1 means the key does nothing.
     */
    private int softKeyRightAction;
    private int softKeyLeftAction;
    /**
     * History stack of screen ids and the selection remembered at each depth; the back action pops
     * to the previous screen and restores its selection.
     */
    private int[] historyAt = new int[4];
    private int[] historyValues = new int[4];
    private int historyDepth = 0;

    // State stored while the "storage full" dialog is shown
    private int savedItemCount;
    /**
     * Only the first two labels and codes are stored because the dialog rebuilds the list with
     * exactly two items, overwriting just those two slots.
     */
    private String savedLabel0, savedLabel1;
    private String savedLabel;
    private int[] savedWrappedText;
    private int savedLeftAction, savedRightAction, savedRightIcon, savedLeftIcon, savedCode0, savedCode1;

    private static Random random;
    /**
     * Menu rows: label text and packed action<<16 | param, at most eight of them. The main menu
     * with both demo and upsell enabled fills all eight.
     */
    private String[] itemLabels = new String[8];
    private int[] itemCodes = new int[8];
    private int itemCount;
    /**
     * Index of the highlighted row; menu navigation stores it into historyValues before running an
     * action.
     */
    private int selectedItem;
    /**
     * First row drawn by the menu painter, moved so the selected row stays in view.
     */
    private int firstVisibleItem;
    /**
     * True when the canvas is exactly 240 wide; all layout is hard-coded for 240 by 320, and any
     * other width shows only the dual image.
     */
    private static boolean wide;
    /**
     * Image shown when the canvas is not 240 wide, loaded in the constructor and again lazily in
     * paint.
     */
    private static Image dualImage;
    /**
     * Ring buffer of four raw key codes: keyPressed writes at the head, tasks read at the tail,
     * both wrap with & 3, and head equal to tail means empty.
     */
    private int[] keyQueue = new int[4];
    private int keyQueueHead = 0;
    private int keyQueueTail = 0;
    /**
     * Held state per key: index 0 for key 2 and code -1, index 1 for key 8 and code -2, index 4
     * for key 5 and code -5; indices 2 and 3 are not set here.
     */
    private boolean[] keysDown = new boolean[5];
    final SoundPlayer sound = new SoundPlayer();

    static {
        // levelNameIds is indexed by level type, characterNameIds by character id, and cupNameIds
        // and both colour tables by cup number.
        levelNameIds = new int[]{26, 22, 24, 23, 25};
        characterNameIds = new int[]{28, 29, 30, 31};
        placeNameIds = new int[]{32, 33, 34, -1};
        iconPositions = new int[][]{{90, 65}, {7, 85}, {43, 135}, {190, 195}, {90, 257}};
        cupNameIds = new int[]{35, 37, 38};
        bgColors = new int[]{6800943, 15190310, 16617594};
        fgColors = new int[]{11057784, 13688432, 14854327};
        random = new Random();
        // wide starts true until the constructor measures the canvas.
        wide = true;
        dualImage = null;
    }

    /**
     * Zero marks a free entry, so zeroing every element empties a queue.
     */
    private static void clearArray(int[] queue) {
        for (int j = 0; j < queue.length; j++) {
            queue[j] = 0;
        }
    }

    // Entries pack a command in the upper 16 bits and a parameter in the lower 16 bits
    public static void addSlot(int[] queue, int command, int param) {
        // Takes the first zero entry; when none is free the new entry is dropped. Example: command
        // 7, param 1 packs to 0x00070001, while param -1 is stored as 0xffff and reads back as -1
        // through the (short) cast used by the readers.
        for (int j = 0; j < queue.length; j++) {
            if (queue[j] == 0) {
                queue[j] = (command << 16) | (param & 0xffff);
                return;
            }
        }
    }

    /**
     * Puts the entry at index 0 and shifts the others one place right up to the first free slot.
     * Example: [A, B, 0, 0] with X inserted becomes [X, A, B, 0]; if no slot is free, the last
     * entry falls off.
     */
    private static void insertSlot(int[] queue, int command, int param) {
        int prev = queue[0];
        queue[0] = (command << 16) | (param & 0xffff);
        for (int j = 1; j < queue.length; j++) {
            if (queue[j] == 0) {
                queue[j] = prev;
                return;
            }
            int current = queue[j];
            queue[j] = prev;
            prev = current;
        }
    }

    /**
     * Clears only the first entry of the type and leaves a zero hole, which a later addSlot fills
     * first.
     */
    public static boolean removeSlotKind(int[] queue, int type) {
        for (int j = 0; j < queue.length; j++) {
            if (queue[j] != 0 && (queue[j] >> 16) == type) {
                queue[j] = 0;
                return true;
            }
        }
        return false;
    }

    // Replaces the parameter of the first entry of the type and returns the old one
    private static int replaceSlotKind(int[] queue, int type, int newValue) {
        // Matches the first non-empty entry of the type and keeps its command while swapping in
        // the new parameter; returns 0 when none is found.
        for (int j = 0; j < queue.length; j++) {
            if (queue[j] != 0 && (queue[j] >> 16) == type) {
                // The cast keeps the low 16 bits as a signed value, so a stored 0xffff comes back
                // as -1.
                short oldParam = (short) queue[j];
                queue[j] = (type << 16) | (newValue & 0xffff);
                return oldParam;
            }
        }
        return 0;
    }

    /**
     * Paint uses this to shift the menu down when a caption command (type 9) is queued.
     */
    public static boolean hasSlotKind(int[] queue, int type) {
        for (int j = 0; j < queue.length; j++) {
            if ((queue[j] >> 16) == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * Soft-key actions and menu codes use this packing; -1 passed straight to setSoftKeys means no
     * action, since no packed command in this class is -1.
     */
    static int packSlot(int command, int param) {
        return (command << 16) | (param & 0xffff);
    }

    /**
     * Reads resource "<lang>.lng": a short string count followed by that many UTF strings. It then
     * rebuilds every fixed wrapped text so the help, about and demo panels follow the new
     * language.
     */
    private void loadStrings(int lang) {
        String res = Integer.toString(lang) + ".lng";
        // Any read error is swallowed, so the previous string table stays in use.
        try {
            DataInputStream dis = Utils.openStream(res);
            short nStrings = dis.readShort();
            strings = new String[nStrings];
            for (int i = 0; i < nStrings; i++) {
                strings[i] = dis.readUTF();
            }
            dis.close();
        } catch (Exception e) {
        }
        // Wraps to the 220 pixel text width with a limit of 100; element [0] of the result is the
        // line table that drawLine uses together with the source string.
        sprintHelpWrapped = Utils.wrapText(strings[73], 220, 100, smallFont)[0];
        longJumpHelpWrapped = Utils.wrapText(strings[74], 220, 100, smallFont)[0];
        swimmingHelpWrapped = Utils.wrapText(strings[75], 220, 100, smallFont)[0];
        archeryHelpWrapped = Utils.wrapText(strings[76], 220, 100, smallFont)[0];
        highJumpHelpWrapped = Utils.wrapText(strings[77], 220, 100, smallFont)[0];
        keysHelpWrapped = Utils.wrapText(strings[78], 220, 100, smallFont)[0];
        cupsHelpWrapped = Utils.wrapText(strings[79], 220, 100, smallFont)[0];
        String about = strings[80];
        // The first '@' is replaced by the version text; pos must be above 0, so an '@' at index 0
        // is left as it is. Example: an '@' at index 5 keeps characters 0 to 4, inserts the
        // version, then continues from index 6.
        int pos = about.indexOf('@');
        if (pos > 0) {
            strings[80] = about.substring(0, pos) + version + about.substring(pos + 1);
        }
        aboutWrapped = Utils.wrapText(strings[80], 220, 100, smallFont)[0];
        // A level-limited demo starts from string 94 and a timed one from 95. The '@' is then
        // replaced with the seconds or the level count, and string 93 becomes the demo-over text.
        if (demoEnabled) {
            String demo = strings[95];
            if (demoLevels > -1) {
                demo = strings[94];
            }
            int at = demo.indexOf('@');
            if (demoDuration > -1L) {
                if (at > 0) {
                    strings[95] = demo.substring(0, at) + demoDuration + demo.substring(at + 1);
                }
                demoNoticeWrapped = Utils.wrapText(strings[95], 220, 100, smallFont)[0];
            } else if (demoLevels > -1) {
                if (at > 0) {
                    strings[94] = demo.substring(0, at) + demoLevels + demo.substring(at + 1);
                }
                demoNoticeWrapped = Utils.wrapText(strings[94], 220, 100, smallFont)[0];
            }
            demoOverWrapped = Utils.wrapText(strings[93], 220, 100, smallFont)[0];
        }
    }

    /**
     * Clears the first four GameState input flag sets so no press from before a start, pause or
     * resume reaches the next game update.
     */
    private static void resetKeys() {
        for (int i = 0; i < 4; i++) {
            GameState.pending[i] = false;
            GameState.pressed[i] = false;
            GameState.fired[i] = false;
        }
    }

    /**
     * Icon sk1Index and action sk1param belong to softKeyLeftAction and icon slot 0; sk2Index and
     * sk2param belong to softKeyRightAction and icon slot 1.
     */
    public final void setSoftKeys(int sk1Index, int sk1param, int sk2Index, int sk2param) {
        setSoftKeyRight(sk2Index);
        setSoftKeyLeft(sk1Index);
        softKeyLeftAction = sk1param;
        softKeyRightAction = sk2param;
    }

    /**
     * Stores the icon frame paint draws at the bottom left; -1 hides it.
     */
    public final void setSoftKeyRight(int softKeyIcon) {
        if (softKeyIcons[1] != softKeyIcon) {
            softKeyIcons[1] = softKeyIcon;
        }
    }

    /**
     * Stores the icon frame paint draws at the bottom right; -1 hides it.
     */
    public final void setSoftKeyLeft(int softKeyIcon) {
        if (softKeyIcons[0] != softKeyIcon) {
            softKeyIcons[0] = softKeyIcon;
        }
    }

    /**
     * Central dispatcher for every screen change and menu command; action codes come from menu
     * item codes, soft-key actions and task parameters. Screen-building cases clear input and both
     * queues, set redraw, and queue one task plus the paint commands for the new screen, so stale
     * entries never mix with the new ones.
     */
    final void processAction(int action, int param) {
        switch (action) {
            case 1:
                resetInput();
                clearArray(actions);
                // The level list (screen 2) draws its own hub background, so it skips paint
                // command 1; the main menu (screen 1) keeps any playing sound so the intro is not
                // cut off.
                if (param != 2) {
                    addSlot(actions, 1, 0);
                }
                if (param != 1) {
                    sound.stop();
                }
                clearArray(taskQueue);
                redraw = true;
                itemCount = 0;
                firstVisibleItem = 0;
                // Menu navigation task; its parameter only matters when it is 32, the storage-full
                // dialog.
                addSlot(taskQueue, 1, param);
                switch (param) {
                    case 1: { // main menu
                        if (demoEnabled) {
                            // In demo mode the first item runs action 27 and the play item opens
                            // the demo notice (action 30) instead of the level list.
                            addMenuItem(strings[99], 27, 27);
                        }
                        if (demoEnabled) {
                            addMenuItem(strings[98], 30, 35);
                        } else {
                            addMenuItem(strings[8], 1, 2);
                        }
                        if (upsellEnabled) {
                            addMenuItem(strings[89], 26, 33);
                        }
                        addMenuItem(strings[14], 1, 4);
                        addMenuItem(strings[9], 1, 3);
                        addMenuItem(strings[10], 1, 5);
                        addMenuItem(strings[11], 11, 16);
                        addMenuItem(strings[7], 1, 6);
                        // The screen-1 soft key exits through the exit confirmation and the
                        // screen-2 soft key runs the selected item (action 5).
                        setSoftKeys(3, packSlot(1, 6), 0, packSlot(5, 0));
                        // The main menu is the history root: depth resets to 0 and the selection
                        // remembered there is restored, falling back to 0 when out of range.
                        historyDepth = 0;
                        historyAt[historyDepth] = 1;
                        selectedItem = historyValues[historyDepth];
                        if (selectedItem < 0 || selectedItem >= itemCount) {
                            selectedItem = 0;
                        }
                        addSlot(actions, 3, 0);
                        addSlot(actions, 14, 0);
                        // The intro sound plays only the first time the main menu is built in a
                        // run.
                        if (!introShown) {
                            playSound(0);
                            introShown = true;
                        }
                        break;
                    }
                    case 2: { // level selection
                        // Entering the level list discards any game in progress.
                        level.reset();
                        for (int i = 0; i < levelTypes.length; i++) {
                            addMenuItem(strings[levelNameIds[levelTypes[i]]], 14, i);
                        }
                        // The level list restores the last chosen slot rather than the history
                        // entry, so returning from a game keeps the event highlighted.
                        selectedItem = selectedSlot;
                        // Push only when the screen is not already on top, so re-entering through
                        // back does not grow the stack.
                        if (historyAt[historyDepth] != 2) {
                            historyAt[++historyDepth] = 2;
                        }
                        setSoftKeys(1, packSlot(4, 0), 0, packSlot(5, 0));
                        addSlot(actions, 12, 0);
                        addSlot(actions, 13, 0);
                        eventIconVisible = true;
                        // The hub event icon starts visible and first toggles 800 ms from now.
                        blinkTime = System.currentTimeMillis() + 800L;
                        // Makes the next level-goals visit regenerate the target scores.
                        slotDirty = true;
                        break;
                    }
                    case 3: { // settings
                        // Each row shows its caption with an on or off suffix; action 9 flips the
                        // setting and rewrites the label in place.
                        addMenuItem(strings[19] + (soundOn ? strings[4] : strings[5]), 9, 30);
                        addMenuItem(strings[20] + (vibrationOn ? strings[4] : strings[5]), 9, 31);
                        addMenuItem(strings[57], 1, 7);
                        addMenuItem(strings[21], 1, 27);
                        if (historyAt[historyDepth] != 3) {
                            historyAt[++historyDepth] = 3;
                        }
                        selectedItem = historyValues[historyDepth];
                        setSoftKeys(1, packSlot(8, 0), 0, packSlot(5, 0));
                        addSlot(actions, 3, 0);
                        addSlot(actions, 14, 0);
                        addSlot(actions, 9, 9);
                        break;
                    }
                    // Each level row runs action 12, which opens the record browser for that slot.
                    case 4: { // records
                        for (int i = 0; i < levelTypes.length; i++) {
                            addMenuItem(strings[levelNameIds[levelTypes[i]]], 12, i);
                        }
                        setSoftKeys(1, packSlot(4, 0), 0, packSlot(5, 0));
                        if (historyAt[historyDepth] != 4) {
                            historyAt[++historyDepth] = 4;
                        }
                        selectedItem = historyValues[historyDepth];
                        addSlot(actions, 3, 0);
                        addSlot(actions, 14, 0);
                        addSlot(actions, 9, 14);
                        break;
                    }
                    case 5: { // help
                        // Writes a fixed marker to standard output each time the help menu is
                        // built.
                        System.out.println("help");
                        for (int i = 0; i < levelTypes.length; i++) {
                            addMenuItem(strings[levelNameIds[levelTypes[i]]], 11, levelHelpTopics[levelTypes[i]]);
                        }
                        addMenuItem(strings[15], 11, 14);
                        addMenuItem(strings[16], 11, 15);
                        setSoftKeys(1, packSlot(4, 0), 0, packSlot(5, 0));
                        if (historyAt[historyDepth] != 5) {
                            historyAt[++historyDepth] = 5;
                        }
                        selectedItem = historyValues[historyDepth];
                        addSlot(actions, 3, 0);
                        addSlot(actions, 14, 0);
                        addSlot(actions, 9, 10);
                        break;
                    }
                    // The first row runs action 3, which ends the loop, and the second goes back;
                    // the selection starts on the second row. The question text above comes from
                    // string 0.
                    case 6: { // exit confirmation
                        setSoftKeys(1, packSlot(4, 0), 0, packSlot(5, 0));
                        addMenuItem(strings[1], 3, 0);
                        addMenuItem(strings[2], 4, 0);
                        selectedItem = 1;
                        historyDepth++;
                        historyAt[historyDepth] = 6;
                        label = strings[0];
                        wrappedText = Utils.wrapText(label, 220, 100, smallFont)[0];
                        addSlot(actions, 14, 0);
                        addSlot(actions, 7, 0);
                        break;
                    }
                    // The language list starts with language 1 and then adds the others enabled by
                    // the mask, selecting the row of the current language.
                    case 7: { // languages
                        selectedItem = 0;
                        addMenuItem(strings[languageNameIds[0]], 2, 1);
                        if (1 == language) {
                            selectedItem = 0;
                        }
                        for (int i = 0; i < languageNameIds.length; i++) {
                            int lang = i + 1;
                            // 0xbe: bit mask of the available languages
                            if (lang != 1 && (0xbe & 1 << lang) != 0) {
                                addMenuItem(strings[languageNameIds[i]], 2, lang);
                                if (lang == language) {
                                    selectedItem = itemCount - 1;
                                }
                            }
                        }
                        if (selectedItem < 0 || selectedItem >= itemCount) {
                            selectedItem = 0;
                        }
                        historyAt[++historyDepth] = 7;
                        // A depth above 1 means the list was opened from settings and gets a back
                        // key; depth 1 is the first-run list opened by run, which has no back key
                        // and uses the compact layout.
                        if (historyDepth > 1) {
                            setSoftKeys(1, packSlot(4, 0), 0, packSlot(5, 0));
                            addSlot(actions, 14, 0);
                        } else {
                            setSoftKeys(-1, -1, 0, packSlot(5, 0));
                            compactLayout = true;
                        }
                        addSlot(actions, 3, 0);
                        addSlot(actions, 9, 57);
                        break;
                    }
                    // First-run question after the language choice: each row runs action 7 with 1
                    // or 0, and the selection starts on the second row.
                    case 8: { // sound on startup
                        addMenuItem(strings[4], 7, 1);
                        addMenuItem(strings[5], 7, 0);
                        selectedItem = 1;
                        setSoftKeys(-1, -1, 0, packSlot(5, 0));
                        addSlot(actions, 3, 0);
                        addSlot(actions, 9, 18);
                        break;
                    }
                    // The first row runs action 16, which clears every personal best; the second
                    // goes back.
                    case 27: { // reset records confirmation
                        setSoftKeys(1, packSlot(4, 0), 0, packSlot(5, 0));
                        addMenuItem(strings[1], 16, 0);
                        addMenuItem(strings[2], 4, 0);
                        selectedItem = 1;
                        historyDepth++;
                        historyAt[historyDepth] = 27;
                        label = strings[48];
                        wrappedText = Utils.wrapText(label, 220, 100, smallFont)[0];
                        addSlot(actions, 14, 0);
                        addSlot(actions, 7, 0);
                        break;
                    }
                    // The pause menu replaces the history with itself as root; its first row
                    // resumes play through action 19 and its last opens the quit confirmation.
                    case 28: { // pause menu
                        addMenuItem(strings[13], 19, 0);
                        addMenuItem(strings[14], 1, 4);
                        addMenuItem(strings[9], 1, 3);
                        addMenuItem(strings[10], 1, 5);
                        addMenuItem(strings[11], 11, 16);
                        addMenuItem(strings[17], 1, 29);
                        setSoftKeys(1, packSlot(19, 0), 0, packSlot(5, 0));
                        historyDepth = 0;
                        historyAt[historyDepth] = 28;
                        selectedItem = historyValues[historyDepth];
                        addSlot(actions, 3, 0);
                        addSlot(actions, 14, 0);
                        break;
                    }
                    // Confirming a quit shows the demo-over screen in demo mode and otherwise
                    // returns to the main menu through action 18.
                    case 29: { // quit game confirmation
                        if (demoEnabled) {
                            addMenuItem(strings[1], 29, 0);
                        } else {
                            addMenuItem(strings[1], 18, 0);
                        }
                        addMenuItem(strings[2], 4, 0);
                        selectedItem = 1;
                        historyAt[++historyDepth] = 29;
                        label = strings[49];
                        wrappedText = Utils.wrapText(label, 220, 100, smallFont)[0];
                        addSlot(actions, 14, 0);
                        addSlot(actions, 7, 0);
                        setSoftKeys(1, packSlot(4, 0), 0, packSlot(5, 0));
                        break;
                    }
                    default:
                        break;
                }
                // The soft-key icons are queued last so they are drawn over every other command of
                // the screen.
                addSlot(actions, 6, 0);
                return;
            case 2:
                // Strings are reloaded only when the language actually changes.
                if (language != param) {
                    loadStrings(param);
                    language = param;
                }
                // Depth 1 or lower means the first-run flow: save, then ask about sound. From
                // settings, action 8 saves and pops back instead.
                if (historyDepth <= 1) {
                    saveSettings();
                    processAction(1, 8);
                    return;
                }
                processAction(8, 0);
                return;
            case 3:
                // Ending the loop makes run call notifyDestroyed after its current pass.
                sound.release();
                stopped = true;
                return;
            case 4:
                // Back: forget the selection at this depth, pop one level and rebuild the screen
                // now on top. With depth 2 above screen 1, this rebuilds screen 1 at depth 1.
                historyValues[historyDepth] = 0;
                historyDepth--;
                processAction(1, historyAt[historyDepth]);
                return;
            case 5:
                // Runs the highlighted row's packed code, for example 0x00010004 opens screen 4.
                processAction(itemCodes[selectedItem] >> 16, (short) itemCodes[selectedItem]);
                return;
            case 6:
                return;
            // Ends the first-run flow and also starts the normal splash chain from its first step,
            // the same state run sets up when settings already exist.
            case 7:
                if (param == 1) {
                    soundOn = true;
                } else {
                    soundOn = false;
                }
                saveSettings();
                clearArray(taskQueue);
                redraw = true;
                // The first splash image is loaded here and shown for 2000 ms while task 2 with
                // parameter 1 preloads step 1.
                splashImage = Utils.loadImage("Pub");
                addSlot(taskQueue, 2, 1);
                clearArray(actions);
                addSlot(actions, 4, 0);
                splashEndTime = System.currentTimeMillis() + 2000L;
                compactLayout = false;
                return;
            case 8:
                // Same pop as action 4, after saving the settings.
                saveSettings();
                historyValues[historyDepth] = 0;
                historyDepth--;
                processAction(1, historyAt[historyDepth]);
                return;
            case 9:
                switch (param) {
                    case 30:
                        // Turning sound on plays a short sound as feedback; turning vibration on
                        // vibrates for 100 ms.
                        if (soundOn) {
                            itemLabels[selectedItem] = strings[19] + strings[5];
                            soundOn = false;
                            sound.stop();
                        } else {
                            itemLabels[selectedItem] = strings[19] + strings[4];
                            soundOn = true;
                            playSound(1);
                        }
                        break;
                    case 31:
                        if (vibrationOn) {
                            itemLabels[selectedItem] = strings[20] + strings[5];
                            vibrationOn = false;
                        } else {
                            itemLabels[selectedItem] = strings[20] + strings[4];
                            vibrationOn = true;
                            vibrate(100);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 10: {
                // Parameter 0 moves the text down by one line step until scrollY reaches 50, the
                // top of the clip; parameter 1 moves it up until maxScroll. Example: a font 16
                // high gives 13 pixel steps.
                int lineStep = smallFont.height - 3;
                if (param == 0) {
                    scrollY += lineStep;
                    if (scrollY > 50) {
                        scrollY = 50;
                    }
                }
                if (param == 1) {
                    scrollY -= lineStep;
                    if (scrollY < maxScroll) {
                        scrollY = maxScroll;
                    }
                }
                return;
            }
            // Opens a scrolling text panel chosen by param; maxScroll starts at -320 until the
            // first paint of the panel computes the real limit.
            case 11: { // scrolling text panels
                resetInput();
                clearArray(actions);
                addSlot(actions, 1, 0);
                clearArray(taskQueue);
                redraw = true;
                addSlot(taskQueue, 4, param);
                setSoftKeys(1, packSlot(4, 0), -1, -1);
                historyAt[++historyDepth] = 11;
                maxScroll = -320;
                switch (param) {
                    case 9:
                        lastPanelTitle = strings[22];
                        wrappedText = sprintHelpWrapped;
                        label = strings[73];
                        break;
                    case 10:
                        lastPanelTitle = strings[24];
                        wrappedText = longJumpHelpWrapped;
                        label = strings[74];
                        break;
                    case 11:
                        lastPanelTitle = strings[23];
                        wrappedText = swimmingHelpWrapped;
                        label = strings[75];
                        break;
                    case 12:
                        lastPanelTitle = strings[25];
                        wrappedText = archeryHelpWrapped;
                        label = strings[76];
                        break;
                    case 13:
                        lastPanelTitle = strings[26];
                        wrappedText = highJumpHelpWrapped;
                        label = strings[77];
                        break;
                    case 14:
                        lastPanelTitle = strings[15];
                        wrappedText = keysHelpWrapped;
                        label = strings[78];
                        break;
                    case 15:
                        lastPanelTitle = strings[16];
                        wrappedText = cupsHelpWrapped;
                        label = strings[79];
                        // The cups help text starts with a limit of 0, so it can only scroll 50
                        // pixels until paint recomputes the limit.
                        maxScroll = 0;
                        break;
                    case 16:
                        // Opening the about panel stops any sound.
                        sound.stop();
                        lastPanelTitle = strings[11];
                        wrappedText = aboutWrapped;
                        label = strings[80];
                        break;
                    default:
                        break;
                }
                scrollY = 50;
                addSlot(actions, 8, 0);
                addSlot(actions, 6, 0);
                return;
            }
            // Opens the record browser for slot param; left and right keys call this again with
            // the neighbouring slot.
            case 12: { // records of one level
                resetInput();
                clearArray(actions);
                addSlot(actions, 1, 0);
                clearArray(taskQueue);
                redraw = true;
                addSlot(taskQueue, 7, param);
                setSoftKeys(1, packSlot(4, 0), -1, -1);
                // Re-entry from the browser does not push again, so back still returns to the
                // records list.
                if (historyAt[historyDepth] != 12) {
                    historyDepth++;
                }
                historyAt[historyDepth] = 12;
                addSlot(actions, 10, param);
                addSlot(actions, 6, 0);
                addSlot(actions, 14, 0);
                return;
            }
            // Level goals for the chosen slot: applies the chosen character, advances the cup
            // after a top-three finish, regenerates targets when needed, and queues the goals
            // panel whose fire key starts the game through action 15.
            case 13: { // level goals
                sound.stop();
                lastCharacter = GameState.character;
                GameState.character = characterOrder[selectedCharacter];
                // Only a changed character is written to the progress record.
                if (selectedCharacter != slotCharacters[selectedSlot]) {
                    slotCharacters[selectedSlot] = selectedCharacter;
                    saveProgress();
                }
                resetInput();
                clearArray(actions);
                addSlot(actions, 12, 0);
                clearArray(taskQueue);
                redraw = true;
                addSlot(taskQueue, 6, 15);
                setSoftKeys(1, packSlot(14, selectedSlot), 0, packSlot(15, 0));
                GameState.cup = slotCups[selectedSlot];
                // A top-three result advances the cup: 0 becomes 1, 1 becomes 2, and 2 wraps back
                // to 0. New targets are drawn for the new cup and progress is saved.
                if (slotCupWon[selectedSlot]) {
                    if (GameState.cup < 2) {
                        GameState.cup++;
                    } else {
                        GameState.cup = 0;
                    }
                    slotCups[selectedSlot] = (short) GameState.cup;
                    updateSlotScores();
                    slotCupWon[selectedSlot] = false;
                    slotDirty = false;
                    saveProgress();
                } else if (slotScores[selectedSlot << 2] == 0 || lastCharacter != GameState.character || slotDirty) {
                    updateSlotScores();
                    slotDirty = false;
                }
                // Cup 2 shows all three target scores (panel variant 0); the other cups show only
                // the third-place target (variant 1).
                if (GameState.cup == 2) {
                    wrappedText = Utils.wrapText(strings[41], panelWidth - 20, 100, smallFont)[0];
                    label = strings[41];
                    addSlot(actions, 11, 0);
                } else {
                    wrappedText = Utils.wrapText(strings[40], panelWidth - 20, 100, smallFont)[0];
                    label = strings[40];
                    addSlot(actions, 11, 1);
                }
                addSlot(actions, 6, 0);
                // Maps the slot's level type to the value GameState uses: 0 to 3, 1 to 0, 2 to 2,
                // 3 to 1, 4 to 4.
                switch (levelTypes[selectedSlot]) {
                    case 0:
                        GameState.currentLevelType = 3;
                        break;
                    case 1:
                        GameState.currentLevelType = 0;
                        break;
                    case 2:
                        GameState.currentLevelType = 2;
                        break;
                    case 3:
                        GameState.currentLevelType = 1;
                        break;
                    case 4:
                        GameState.currentLevelType = 4;
                        break;
                    default:
                        break;
                }
                return;
            }
            case 14: { // character selection
                // Character selection for slot param; it starts on the character saved for that
                // slot.
                selectedSlot = param;
                selectedCharacter = slotCharacters[selectedSlot];
                GameState.cup = slotCups[selectedSlot];
                // The same cup advance as in action 13, so the panel already shows the new cup.
                if (slotCupWon[selectedSlot]) {
                    if (GameState.cup < 2) {
                        GameState.cup++;
                    } else {
                        GameState.cup = 0;
                    }
                    slotCups[selectedSlot] = (short) GameState.cup;
                    updateSlotScores();
                    slotCupWon[selectedSlot] = false;
                    saveProgress();
                }
                resetInput();
                // The bottom-right key returns to the level list and the bottom-left key runs
                // action 22; the selection task also runs action 22 on fire.
                setSoftKeys(1, packSlot(1, 2), 0, packSlot(22, selectedSlot));
                clearArray(actions);
                addSlot(actions, 12, 0);
                clearArray(taskQueue);
                redraw = true;
                addSlot(taskQueue, 5, 22);
                addSlot(actions, 15, 0);
                addSlot(actions, 6, 0);
                return;
            }
            // Starts a game: clears every counter, resets input flags, starts the game logic and
            // swaps the queues to the game task and game drawing.
            case 15: { // start a new game
                rounds = 0;
                attempts = 0;
                count = 0;
                totalScore = 0;
                secondsPlayed = 0;
                minutesPlayed = 0;
                score = 0;
                resetInput();
                resetKeys();
                level.start();
                // The first game frame gets a frame time of 0 instead of the time spent in menus.
                restartClock = true;
                setSoftKeys(2, packSlot(17, 0), -1, -1);
                clearArray(taskQueue);
                redraw = true;
                addSlot(taskQueue, 3, 0);
                clearArray(actions);
                addSlot(actions, 5, 0);
                addSlot(actions, 6, 0);
                // Menu selections are forgotten, so menus opened later start at their first row.
                for (int i = 0; i < historyValues.length; i++) {
                    historyValues[i] = 0;
                }
                return;
            }
            case 16:
                // Pops before rebuilding, so the settings screen reopens after the confirmation;
                // all personal bests are cleared and saved.
                historyDepth--;
                resetScores();
                saveScores();
                processAction(1, historyAt[historyDepth]);
                return;
            case 17:
                // Pausing: the clock restarts after resume and held inputs are dropped before the
                // pause menu opens.
                restartClock = true;
                resetKeys();
                processAction(1, 28);
                return;
            case 18:
                // Quitting discards the game and clears remembered selections before the main menu
                // opens.
                level.reset();
                for (int i = 0; i < historyValues.length; i++) {
                    historyValues[i] = 0;
                }
                processAction(1, 1);
                return;
            case 19: { // resume the game
                // Resuming resets history depth and input, restarts the clock and restores the
                // game task and drawing before resuming the game logic.
                resetInput();
                resetKeys();
                restartClock = true;
                setSoftKeys(2, packSlot(17, 0), -1, -1);
                clearArray(taskQueue);
                redraw = true;
                addSlot(taskQueue, 3, 0);
                historyDepth = 0;
                clearArray(actions);
                addSlot(actions, 5, 0);
                addSlot(actions, 6, 0);
                level.resume();
                return;
            }
            case 21: { // game over, check for high score
                // Ranks the score against the targets and marks the cup won when it places in the
                // top three; the result is saved even when no personal best changed.
                slotRank = rankScore(score);
                slotCupWon[selectedSlot] = slotRank < 3;
                saveProgress();
                resetInput();
                // The history root is forced to the main menu, since the game screen itself is not
                // a menu.
                historyAt[0] = 1;
                clearArray(actions);
                addSlot(actions, 1, 0);
                clearArray(taskQueue);
                addSlot(taskQueue, 8, 0);
                redraw = true;
                tryAgain = false;
                // After rankScore, entry 2 is the third place, so a score at or above it is in the
                // top three. Example: targets 900, 700, 500 and a score of 600 become 900, 700,
                // 600, 500, and 600 is compared with itself.
                int best = slotScores[2 + (selectedSlot << 2)] & 0x00ffffff;
                if (score >= best) {
                    // On the last cup the fire key returns to the level list; on other cups it
                    // repeats the level goals for the next attempt.
                    if (GameState.cup == 2) {
                        // recordScore reports whether the score became this character's personal
                        // best; only then are the bests saved and the record message shown.
                        if (recordScore(score)) {
                            wrappedText = Utils.wrapText(strings[67], 220, 100, smallFont)[0];
                            label = strings[67];
                            saveScores();
                        } else {
                            wrappedText = Utils.wrapText(strings[66], 220, 100, smallFont)[0];
                            label = strings[66];
                        }
                        addSlot(actions, 18, 0);
                        setSoftKeys(-1, -1, 0, packSlot(1, 2));
                    } else {
                        if (recordScore(score)) {
                            wrappedText = Utils.wrapText(strings[68], 220, 100, smallFont)[0];
                            label = strings[68];
                            saveScores();
                        } else {
                            wrappedText = Utils.wrapText(strings[69], 220, 100, smallFont)[0];
                            label = strings[69];
                        }
                        addSlot(actions, 18, 1);
                        setSoftKeys(-1, -1, 0, packSlot(13, selectedSlot));
                    }
                    playSound(3);
                } else {
                    // Below the third place the retry hint is shown and the bottom-left key leads
                    // back to the level list.
                    if (GameState.cup == 2) {
                        wrappedText = Utils.wrapText(strings[70], 220, 100, smallFont)[0];
                        label = strings[70];
                    } else {
                        wrappedText = Utils.wrapText(strings[71], 220, 100, smallFont)[0];
                        label = strings[71];
                    }
                    tryAgain = true;
                    setSoftKeys(3, packSlot(1, 2), 0, packSlot(13, selectedSlot));
                    addSlot(actions, 18, 1);
                    playSound(4);
                }
                addSlot(actions, 6, 0);
                return;
            }
            case 22: { // warn when the character changes
                // A different character on a slot that already holds a cup above 0 first asks for
                // confirmation, naming the character saved for the slot in place of '@'.
                if (selectedCharacter != slotCharacters[selectedSlot] && GameState.cup != 0) {
                    resetInput();
                    setSoftKeys(1, packSlot(14, selectedSlot), 0, packSlot(23, 0));
                    clearArray(actions);
                    addSlot(actions, 12, 0);
                    clearArray(taskQueue);
                    redraw = true;
                    String tmp = strings[87];
                    int pos = tmp.indexOf('@');
                    if (pos > 0) {
                        String text = tmp.substring(0, pos)
                                + strings[characterNameIds[characterOrder[slotCharacters[selectedSlot]]]]
                                + tmp.substring(pos + 1);
                        wrappedText = Utils.wrapText(text, panelWidth - 20, 100, smallFont)[0];
                        label = text;
                    } else {
                        wrappedText = Utils.wrapText(strings[87], panelWidth - 20, 100, smallFont)[0];
                        label = strings[87];
                    }
                    // Confirmation task: fire runs action 23, which resets the slot's cup.
                    addSlot(taskQueue, 6, 23);
                    addSlot(actions, 19, 0);
                    addSlot(actions, 6, 0);
                    return;
                }
                // No warning needed: go straight to the level goals.
                processAction(13, selectedSlot);
                return;
            }
            case 23:
                // Changing character restarts the slot at cup 0 and discards a pending win;
                // slotDirty forces new targets.
                slotCups[selectedSlot] = 0;
                slotCupWon[selectedSlot] = false;
                slotDirty = true;
                saveProgress();
                processAction(13, selectedSlot);
                return;
            // Shows the storage-full dialog over the current screen without clearing it: soft
            // keys, the first two rows and the texts are stored so action 25 can restore them.
            case 24: { // storage full dialog
                resetInput();
                savedLeftAction = softKeyLeftAction;
                savedRightAction = softKeyRightAction;
                savedRightIcon = softKeyIcons[1];
                savedLeftIcon = softKeyIcons[0];
                setSoftKeys(-1, 0, 0, packSlot(5, 0));
                savedItemCount = itemCount;
                savedLabel0 = itemLabels[0];
                savedLabel1 = itemLabels[1];
                savedCode0 = itemCodes[0];
                savedCode1 = itemCodes[1];
                itemCount = 0;
                addMenuItem(strings[7], 3, 0);
                addMenuItem(strings[13], 25, 0);
                savedLabel = label;
                savedWrappedText = wrappedText;
                selectedItem = 1;
                label = strings[88];
                wrappedText = Utils.wrapText(label, 220, 100, smallFont)[0];
                // Each insertSlot puts its entry in front, so the actions start with background,
                // soft keys and dialog text, followed by the old screen's commands. Dialog text
                // variant 1 sets redraw in paint, which stops drawing before the old commands;
                // task 32 does the same in the loop.
                insertSlot(taskQueue, 1, 32);
                insertSlot(actions, 7, 1);
                insertSlot(actions, 6, 0);
                insertSlot(actions, 1, 0);
                return;
            }
            case 25: { // close the storage full dialog
                // Restores the stored rows, soft keys and texts, then removes the first entry of
                // each inserted type, which are the dialog's own entries at the front of the
                // queues.
                itemCount = savedItemCount;
                itemLabels[0] = savedLabel0;
                itemLabels[1] = savedLabel1;
                itemCodes[0] = savedCode0;
                itemCodes[1] = savedCode1;
                setSoftKeys(savedLeftIcon, savedLeftAction, savedRightIcon, savedRightAction);
                label = savedLabel;
                wrappedText = savedWrappedText;
                savedWrappedText = null;
                removeSlotKind(taskQueue, 1);
                removeSlotKind(actions, 1);
                removeSlotKind(actions, 7);
                removeSlotKind(actions, 6);
                return;
            }
            case 26:
                // Opens the upsell address and ends the application; nothing happens when upsell
                // is off.
                if (upsellEnabled) {
                    openUrl(upsellUrl);
                    MIDletBasic.midlet.notifyDestroyed();
                    return;
                }
                break;
            case 27:
                // Shows the demo-over text, opens the demo address and ends the application.
                if (demoEnabled) {
                    resetInput();
                    clearArray(actions);
                    addSlot(actions, 1, 0);
                    clearArray(taskQueue);
                    redraw = true;
                    addSlot(taskQueue, 4, param);
                    historyAt[++historyDepth] = 27;
                    maxScroll = -320;
                    lastPanelTitle = strings[99];
                    wrappedText = demoOverWrapped;
                    openUrl(demoUrl);
                    MIDletBasic.midlet.notifyDestroyed();
                    scrollY = 50;
                    addSlot(actions, 8, 0);
                    addSlot(actions, 6, 0);
                    return;
                }
                break;
            case 28:
                // Opens the demo address and ends the application, without building a screen.
                if (demoEnabled) {
                    resetInput();
                    clearArray(actions);
                    addSlot(actions, 1, 0);
                    clearArray(taskQueue);
                    redraw = true;
                    openUrl(demoUrl);
                    MIDletBasic.midlet.notifyDestroyed();
                    return;
                }
                break;
            case 29:
                // Demo-over screen reached when the timed demo expires or on quit: the
                // bottom-right key returns to the main menu and the bottom-left key opens the demo
                // address through action 28.
                if (demoEnabled) {
                    resetInput();
                    clearArray(actions);
                    addSlot(actions, 1, 0);
                    clearArray(taskQueue);
                    redraw = true;
                    addSlot(taskQueue, 4, param);
                    historyAt[++historyDepth] = 27;
                    maxScroll = -320;
                    lastPanelTitle = strings[99];
                    wrappedText = demoOverWrapped;
                    setSoftKeys(1, packSlot(1, 1), 0, packSlot(28, 0));
                    label = strings[93];
                    scrollY = 50;
                    addSlot(actions, 8, 0);
                    addSlot(actions, 6, 0);
                    return;
                }
                break;
            case 30:
                // Demo notice before play: the bottom-right key returns to the main menu and the
                // bottom-left key opens the level list. The text is the timed or level-limited
                // notice prepared in loadStrings.
                if (demoEnabled) {
                    resetInput();
                    clearArray(actions);
                    addSlot(actions, 1, 0);
                    clearArray(taskQueue);
                    redraw = true;
                    addSlot(taskQueue, 4, param);
                    historyAt[++historyDepth] = 1;
                    maxScroll = -320;
                    lastPanelTitle = strings[97];
                    wrappedText = demoNoticeWrapped;
                    if (demoDuration > -1L) {
                        label = strings[95];
                    } else if (demoLevels > -1) {
                        label = strings[94];
                    }
                    setSoftKeys(1, packSlot(1, 1), 0, packSlot(1, 2));
                    scrollY = 50;
                    addSlot(actions, 8, 0);
                    addSlot(actions, 6, 0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Any failure of the platform request is ignored.
     */
    private static void openUrl(String href) {
        try {
            MIDletBasic.midlet.platformRequest(href);
        } catch (Exception ignored) {
        }
    }

    /**
     * Loads resources in four steps. Step 0 loads settings, fonts, images, manifest flags and
     * strings; step 1 creates the game logic; step 2 builds the slot arrays and character sprites;
     * step 3 loads the tables, hub image and saved data. The splash task calls steps 1 to 3 on
     * every frame of a splash, so each is guarded to run once.
     */
    private void initScreen(int step) {
        switch (step) {
            case 2: {
                // The corner sprite is still empty only before this step has run, which makes
                // repeated calls free.
                if (frameCornerSprite.width == 0) {
                    frameCornerSprite.load("c", 2, 2);
                    int nSlots = 0;
                    for (int i = 0; i < 5; i++) {
                        // 0x1f: bit mask of the available level types
                        if ((0x1f & 1 << i) != 0) {
                            nSlots++;
                        }
                    }
                    levelTypes = new int[nSlots];
                    int j = 0;
                    for (int i = 0; i < 5; i++) {
                        if ((0x1f & 1 << i) != 0) {
                            levelTypes[j++] = i;
                        }
                    }
                    slotCupWon = new boolean[nSlots];
                    slotCups = new short[nSlots];
                    slotScores = new int[nSlots * 4];
                    slotCharacters = new int[nSlots];
                    for (int i = 0; i < levelTypes.length; i++) {
                        for (int k = 0; k < 4; k++) {
                            // Placeholder targets: entry k holds character k with score 0, so slot
                            // entry 0 is exactly 0, which later code treats as not yet generated.
                            slotScores[k + (i << 2)] = k << 24;
                        }
                        slotCups[i] = 0;
                        slotCupWon[i] = false;
                        slotCharacters[i] = 0;
                    }
                    // Skipped when slotRecords already holds data read from the record store.
                    if (slotRecords == null) {
                        slotRecords = new int[nSlots * 4];
                        // Every personal best entry starts as the empty marker 15.
                        for (int i = 0; i < levelTypes.length << 2; i++) {
                            slotRecords[i] = 15 << 24;
                        }
                    }
                    selectedSlot = 0;
                    characterOrder = new int[4];
                    int k = 0;
                    for (int i = 0; i < 4; i++) {
                        characterOrder[k++] = i;
                    }
                    // A level-limited demo uses the demo character sheet.
                    if (demoEnabled && demoDuration == -1L) {
                        characterSprite.load("Characters_demo", characterOrder.length, 1);
                    } else {
                        characterSprite.load("Characters", characterOrder.length, 1);
                    }
                    medalSprite.load("medals", 3, 1);
                    sound.load();
                    return;
                }
                break;
            }
            case 3: {
                // Guarded by the side sprite width so this step loads only once.
                if (frameSideSprite.width == 0) {
                    frameSideSprite.load("v", 2, 1);
                    recordBytes = Utils.readResource("records.bin");
                    // Table bytes are read unsigned with & 0xff; the two time values are
                    // multiplied by 10.
                    GameState.hitsPerRound[3] = recordBytes[1] & 0xff;
                    GameState.levelSeconds[0] = (recordBytes[11] & 0xff) * 10;
                    GameState.hitsPerRound[0] = recordBytes[12] & 0xff;
                    GameState.hitsPerRound[2] = recordBytes[23] & 0xff;
                    GameState.levelSeconds[1] = (recordBytes[33] & 0xff) * 10;
                    GameState.hitsPerRound[1] = recordBytes[34] & 0xff;
                    GameState.hitsPerRound[4] = recordBytes[45] & 0xff;
                    hubImage = Utils.loadImage("Hub");
                    eventSprite.load("events", 4, 1);
                    // Record 2 holds the personal bests: four ints per slot in slot order.
                    byte[] record = readRecord("sog", 2);
                    if (record != null) {
                        int nSlots = 0;
                        for (int i = 0; i < 5; i++) {
                            if ((0x1f & 1 << i) != 0) {
                                nSlots++;
                            }
                        }
                        if (levelTypes == null) {
                            levelTypes = new int[nSlots];
                        }
                        ByteArrayInputStream bis = new ByteArrayInputStream(record);
                        DataInputStream dis = new DataInputStream(bis);
                        try {
                            if (slotRecords == null) {
                                slotRecords = new int[nSlots * 4];
                            }
                            // A short record stops at the read exception and keeps the remaining
                            // entries as they were.
                            for (int i = 0; i < levelTypes.length << 2; i++) {
                                slotRecords[i] = dis.readInt();
                            }
                        } catch (Exception e) {
                        }
                        try {
                            dis.close();
                        } catch (Exception ignored) {
                        }
                    }
                    // Progress record 3 fills cups, characters and win flags; it needs the arrays
                    // built in step 2.
                    loadProgress();
                }
                break;
            }
            // Runs once from run before anything is drawn.
            case 0: {
                loadSettings();
                // The version text is spliced into the about text; "1.0.0" is used when the
                // manifest has no version.
                version = Utils.manifestValue("MIDlet-Version");
                if (version == null) {
                    version = "1.0.0";
                }
                menuBackground = Utils.loadImage("MenuBG");
                logoImage = Utils.loadImage("Logo");
                cursorSprite.load("Cursor", 2, 1);
                iconSprite.load("Icons", 4, 1);
                arrowSprite.load("arrows", 1, 2);
                largeFont = new Font("F1",
                        " ~\u00a1\u00a1\u00a9\u00a9\u00ae\u00ae\u00bf\u00bf\u00b0\u00b0\u00c0\u00ff\u0410\u042f\u0401\u0401\u0430\u044f\u0451\u0451",
                        null, null);
                smallFont = new Font("F2",
                        " ~\u00a1\u00a1\u00a9\u00a9\u00ae\u00ae\u00bf\u00bf\u00b0\u00b0\u00c0\u00ff\u0410\u042f\u0401\u0401\u0430\u044f\u0451\u0451",
                        null, null);
                // Equalize digits
                byte digMax = 0;
                // Finds the widest digit in the small font; the next loop gives every digit that
                // width so numbers line up in columns.
                for (int d = '0'; d <= '9'; d++) {
                    if (digMax < smallFont.charWidths[smallFont.charIndex[d] & 0xff]) {
                        digMax = smallFont.charWidths[smallFont.charIndex[d] & 0xff];
                    }
                }
                for (int d = '0'; d <= '9'; d++) {
                    int g = smallFont.charIndex[d] & 0xff;
                    // Shifts narrower glyphs right by half the difference, rounded up. Example:
                    // widest 9, a digit 5 wide gives (9 - 5 + 1) >> 1 = 2 pixels, then the width
                    // is set to 9.
                    int off = (digMax - smallFont.charWidths[g] + 1) >> 1;
                    if (off > 0) {
                        for (int k = 0; k < smallFont.glyphCount[g]; k++) {
                            short gid = smallFont.glyphIndex[(g << 1) + k];
                            if (smallFont.glyphEnabled[gid] != 0) {
                                smallFont.glyphOffset[(g << 1) + k] += off;
                            }
                        }
                    }
                    smallFont.charWidths[g] = (byte) digMax;
                }
                // Raises the large font by 4 pixels when drawn.
                largeFont.baseline = -4;
                String sval;
                // Upsell is on only when its enabled attribute is exactly "true" after trimming
                // and an address attribute is present.
                sval = Utils.manifestValue("Glu-Upsell-Enabled");
                upsellEnabled = false;
                if (sval != null) {
                    if (sval.trim().equals("true")) {
                        sval = Utils.manifestValue("Glu-Upsell-Url");
                        if (sval != null) {
                            upsellUrl = sval.trim();
                            upsellEnabled = true;
                        }
                    }
                }
                // Demo mode uses the same rule with its own pair of attributes.
                sval = Utils.manifestValue("Glu-Demo-Enabled");
                demoEnabled = false;
                if (sval != null) {
                    if (sval.trim().equals("true")) {
                        sval = Utils.manifestValue("Glu-Demo-Url");
                        if (sval != null) {
                            demoUrl = sval.trim();
                            demoEnabled = true;
                        }
                    }
                }
                if (demoEnabled) {
                    // A duration attribute makes the demo timed; otherwise a level count attribute
                    // is used, defaulting to 1.
                    sval = Utils.manifestValue("ms-demoDuration");
                    if (sval != null) {
                        demoDuration = Integer.parseInt(sval);
                    } else {
                        sval = Utils.manifestValue("ms-demoLevels");
                        if (sval != null) {
                            demoLevels = Integer.parseInt(sval);
                        } else {
                            demoLevels = 1;
                        }
                    }
                }
                // Language 0 means no saved settings, so language 1 supplies the strings for the
                // first-run language menu.
                loadStrings(language != 0 ? language : 1);
                return;
            }
            // Guarded by the top sprite width; creates the game logic bound to this screen.
            case 1: {
                if (frameTopSprite.width == 0) {
                    frameTopSprite.load("h", 1, 2);
                    level = new GameState(this);
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    private void resetScores() {
        // Marks every personal best entry of every slot as empty with character 15.
        for (int i = 0; i < (levelTypes.length << 2); i++) {
            slotRecords[i] = 15 << 24;
        }
    }

    // Fills the target scores of the selected level with the other characters in random order
    private void updateSlotScores() {
        final int character = GameState.character;
        // Picks the three characters other than the current one in rising order. Example:
        // character 2 gives a = 0, b = 1, c = 3.
        int a = character > 0 ? 0 : 1;
        int b = character > 1 ? 1 : 2;
        int c = character > 2 ? 2 : 3;
        // Three random bits each swap one pair, shuffling which rival takes which place.
        int r = random.nextInt();
        if ((r & 1) != 0) {
            int t = a;
            a = c;
            c = t;
        }
        if ((r & 2) != 0) {
            int t = a;
            a = b;
            b = t;
        }
        if ((r & 4) != 0) {
            int t = b;
            b = c;
            c = t;
        }
        // Targets come from the level type's 11-byte block, three bytes per cup starting at offset
        // 2, each times 100. Example: level type 1 on cup 2 reads bytes 19, 20 and 21, so a byte
        // of 45 gives a target of 4500.
        int tmp = (recordBytes[levelTypes[selectedSlot] * 11 + 2 + GameState.cup * 3] & 0xff) * 100;
        slotScores[selectedSlot << 2] = (a << 24) | tmp;
        tmp = (recordBytes[levelTypes[selectedSlot] * 11 + 2 + GameState.cup * 3 + 1] & 0xff) * 100;
        slotScores[1 + (selectedSlot << 2)] = (b << 24) | tmp;
        tmp = (recordBytes[levelTypes[selectedSlot] * 11 + 2 + GameState.cup * 3 + 2] & 0xff) * 100;
        slotScores[2 + (selectedSlot << 2)] = (c << 24) | tmp;
        // The fourth entry holds the player with score 0 until rankScore places a result.
        slotScores[3 + (selectedSlot << 2)] = GameState.character << 24;
    }

    /**
     * Inserts the score into the slot's descending table and returns its rank. Ties go to the
     * player because the test is >=, and the entry pushed past the end is lost.
     */
    private int rankScore(int score) {
        // Generates targets first if the slot never had any; any failure there is ignored.
        if (slotScores[selectedSlot << 2] == 0) {
            try {
                updateSlotScores();
            } catch (Exception ignored) {
            }
        }
        for (int i = 0; i < 3; i++) {
            // Example: targets 900, 700, 500 and a score of 750 stop at i = 1; 500 moves to entry
            // 3, 700 to entry 2, and the player is stored at entry 1 with rank 1.
            if (score >= (slotScores[i + (selectedSlot << 2)] & 0x00ffffff)) {
                for (int j = 3; j > i; j--) {
                    slotScores[j + (selectedSlot << 2)] = slotScores[j - 1 + (selectedSlot << 2)];
                }
                slotScores[i + (selectedSlot << 2)] = (GameState.character << 24) | score;
                return i;
            }
        }
        // Below all three targets the player only replaces entry 3.
        slotScores[3 + (selectedSlot << 2)] = (GameState.character << 24) | score;
        return 3;
    }

    // Stores the best score per character for the selected level; entries with character 15 are empty
    private boolean recordScore(int score) {
        int pos;
        // Scans used entries until the first empty marker. This method never stores a character
        // twice in a slot, so with four characters and four entries the scan meets either this
        // character or an empty marker.
        for (pos = 0; slotRecords[pos + (selectedSlot << 2)] >> 24 != 15; pos++) {
            if (slotRecords[pos + (selectedSlot << 2)] >> 24 == GameState.character) {
                // An existing entry is replaced only by a strictly higher score and then moved up
                // past every lower entry. Example: 800, 600, 300 with this character at 300
                // scoring 700 gives 800, 700, 600.
                if (score > (slotRecords[pos + (selectedSlot << 2)] & 0x00ffffff)) {
                    slotRecords[pos + (selectedSlot << 2)] = (GameState.character << 24) | score;
                    for (int s = pos - 1; s >= 0; s--) {
                        if (score > (slotRecords[s + (selectedSlot << 2)] & 0x00ffffff)) {
                            slotRecords[s + 1 + (selectedSlot << 2)] = slotRecords[s + (selectedSlot << 2)];
                            slotRecords[s + (selectedSlot << 2)] = (GameState.character << 24) | score;
                        }
                    }
                    return true;
                }
                return false;
            }
        }
        // A character without an entry is inserted before the first lower score, shifting the rest
        // down into the free entry; otherwise it is appended at the free entry.
        for (int s = 0; s < pos; s++) {
            if (score > (slotRecords[s + (selectedSlot << 2)] & 0x00ffffff)) {
                for (int q = pos; q > s; q--) {
                    slotRecords[q + (selectedSlot << 2)] = slotRecords[q - 1 + (selectedSlot << 2)];
                }
                slotRecords[s + (selectedSlot << 2)] = (GameState.character << 24) | score;
                return true;
            }
        }
        slotRecords[pos + (selectedSlot << 2)] = (GameState.character << 24) | score;
        return true;
    }

    /**
     * Draws two pulsing cursor sprites around a centered label: one before x, and one mirrored
     * after the label's right edge, which is 240 - x for centered text. left = false swaps the two
     * frames.
     */
    private void drawCursor(Graphics g, int x, int y, boolean left) {
        int timer = (int) System.currentTimeMillis();
        // Takes time in 64 ms steps modulo 8 and folds it to |v - 4|, giving 4, 3, 2, 1, 0, 1, 2,
        // 3, a 512 ms back-and-forth offset.
        int ofs = (timer >> 6) & 7;
        if (ofs - 4 < 0) {
            ofs = -(ofs - 4);
        } else {
            ofs -= 4;
        }
        if (left) {
            cursorSprite.setFrame(0, 0);
        } else {
            cursorSprite.setFrame(1, 0);
        }
        cursorSprite.draw(g, x - cursorSprite.width - 1 - ofs,
                y + ((smallFont.height - cursorSprite.height) >> 1));
        if (left) {
            cursorSprite.setFrame(1, 0);
        } else {
            cursorSprite.setFrame(0, 0);
        }
        cursorSprite.draw(g, 240 - x + 1 + ofs,
                y + ((smallFont.height - cursorSprite.height) >> 1));
    }

    // Draws the framed panel with its two header lines and returns the y below the header
    private int drawPanel(Graphics g, int x, int y, int lineHeight) {
        // Header of two text lines in the cup's header colour, body in the cup's body colour, then
        // the frame, cup name and level name centered on the two header lines.
        g.setColor(bgColors[GameState.cup]);
        g.fillRect(x, y, panelWidth, lineHeight << 1);
        g.setColor(fgColors[GameState.cup]);
        g.fillRect(x, y + (lineHeight << 1), panelWidth, panelHeight - (lineHeight << 1));
        drawFrame(g, x, y, panelWidth, panelHeight);
        int panelXOfs = x + (panelWidth >> 1);
        String strTmp = strings[cupNameIds[GameState.cup]];
        smallFont.drawString(g, strTmp, panelXOfs - (smallFont.stringWidth(strTmp) >> 1), y);
        int panelYOfs = y + lineHeight;
        strTmp = strings[levelNameIds[levelTypes[selectedSlot]]];
        smallFont.drawString(g, strTmp, panelXOfs - (smallFont.stringWidth(strTmp) >> 1), panelYOfs);
        return panelYOfs + lineHeight;
    }

    /**
     * Tiles the edge sprites around the rectangle outside it, then draws the four corners last so
     * they cover the tile ends.
     */
    private void drawFrame(Graphics g, int x, int y, int w, int h) {
        int left = x - frameSideSprite.width + frameCornerSprite.width;
        int right = x + w + frameSideSprite.width - frameCornerSprite.width;
        frameTopSprite.setFrame(0, 0);
        // Tiles step by sprite width; a tile that would overrun is drawn ending exactly at the end
        // instead. Example: a 230 pixel span with 40 pixel tiles draws at 0 to 160, then the last
        // tile at 190.
        for (int px = left; px < right; px += frameTopSprite.width) {
            if (px + frameTopSprite.width <= right) {
                frameTopSprite.draw(g, px, y - frameTopSprite.height);
            } else {
                frameTopSprite.draw(g, right - frameTopSprite.width, y - frameTopSprite.height);
            }
        }
        frameTopSprite.setFrame(0, 1);
        for (int px = left; px < right; px += frameTopSprite.width) {
            if (px + frameTopSprite.width <= right) {
                frameTopSprite.draw(g, px, y + h);
            } else {
                frameTopSprite.draw(g, right - frameTopSprite.width, y + h);
            }
        }
        int top = y - frameTopSprite.height + frameCornerSprite.height;
        int bottom = y + h + frameTopSprite.height - frameCornerSprite.height;
        frameSideSprite.setFrame(0, 0);
        for (int py = top; py < bottom; py += frameSideSprite.height) {
            if (py + frameSideSprite.height <= bottom) {
                frameSideSprite.draw(g, x - frameSideSprite.width, py);
            } else {
                frameSideSprite.draw(g, x - frameSideSprite.width, bottom - frameSideSprite.height);
            }
        }
        frameSideSprite.setFrame(1, 0);
        for (int py = top; py < bottom; py += frameSideSprite.height) {
            if (py + frameSideSprite.height <= bottom) {
                frameSideSprite.draw(g, x + w, py);
            } else {
                frameSideSprite.draw(g, x + w, bottom - frameSideSprite.height);
            }
        }
        frameCornerSprite.setFrame(0, 0);
        frameCornerSprite.draw(g, x - frameSideSprite.width, y - frameTopSprite.height);
        frameCornerSprite.setFrame(1, 0);
        frameCornerSprite.draw(g, x + w + frameSideSprite.width - frameCornerSprite.width, y - frameTopSprite.height);
        frameCornerSprite.setFrame(0, 1);
        frameCornerSprite.draw(g, x - frameSideSprite.width,
                y + h + frameTopSprite.height - frameCornerSprite.height);
        frameCornerSprite.setFrame(1, 1);
        frameCornerSprite.draw(g, x + w + frameSideSprite.width - frameCornerSprite.width,
                y + h + frameTopSprite.height - frameCornerSprite.height);
    }

    /**
     * Appends a row with its packed code; there is no bounds check, so lists must stay within the
     * eight rows.
     */
    private void addMenuItem(String label, int index, int param) {
        itemLabels[itemCount] = label;
        itemCodes[itemCount] = (index << 16) | (param & 0xffff);
        itemCount++;
    }

    /**
     * Switches to full screen before measuring, so wide reflects the full canvas width.
     */
    public GameScreen() {
        super(false);
        setFullScreenMode(true);
        wide = getWidth() == 240;
        try {
            dualImage = Image.createImage("/dual.png");
        } catch (Exception e) {
        }
    }

    public final void stopSound() {
        sound.release();
    }

    /**
     * Called when the canvas is hidden: pauses, releases sound and asks the loop to reload on
     * return.
     */
    public final void hideNotify() {
        paused = true;
        needsReload = true;
        sound.release();
    }

    public final void showNotify() {
        paused = false;
    }

    /**
     * Thread body: waits for the canvas to appear, loads step 0, chooses the first screen and then
     * loops, repainting and running tasks until action 3 stops it.
     */
    public final void run() {
        // Polls every 16 ms until the canvas is visible and not paused.
        while (!isShown() || hidden || paused) {
            Utils.sleep(16);
        }
        clearArray(taskQueue);
        redraw = true;
        initScreen(0);
        // Language 0 means settings were never saved, so the first-run language menu comes before
        // the splashes.
        if (language == 0) {
            processAction(1, 7);
        } else {
            splashImage = Utils.loadImage("Pub");
            addSlot(taskQueue, 2, 1);
            clearArray(actions);
            addSlot(actions, 4, 0);
            splashEndTime = System.currentTimeMillis() + 2000L;
        }
        long lastFrameTime = System.currentTimeMillis();
        while (!stopped) {
            long ctm = System.currentTimeMillis();
            // More than three seconds between passes while the game task with parameter 0 is
            // queued marks the game frozen; that pass reloads and the game task then opens the
            // pause menu.
            if (ctm - lastFrameTime > 3000L) {
                // The loop stalled while the game was running
                boolean gameRunning = false;
                for (int i = 0; i < taskQueue.length; i++) {
                    if (taskQueue[i] == 3 << 16) {
                        gameRunning = true;
                        break;
                    }
                }
                if (gameRunning) {
                    frozen = true;
                    needsReload = true;
                }
            }
            lastFrameTime = ctm;
            // Instead of drawing, this pass stops sound, drops input and waits until visible, then
            // gives any splash a fresh 2000 ms.
            if (needsReload) {
                needsReload = false;
                sound.stop();
                resetInput();
                do {
                    Utils.sleep(16);
                } while (hidden || paused);
                splashEndTime = System.currentTimeMillis() + 2000L;
            } else {
                // Frame counter is a multiple of 100 here once every 100 processed tasks, so
                // garbage collection runs at that rate.
                if (frameCount % 100 == 0) {
                    System.gc();
                }
                repainting = true;
                repaint();
                // Waits for paint to finish the requested frame before tasks change state.
                while (repainting) {
                    Utils.sleep(1);
                }
                serviceRepaints();
            }
            try {
                // Cleared before the tasks run, so any screen change made by a task shows up as
                // true right after it.
                redraw = false;
                for (int taskIdx = 0; taskIdx < taskQueue.length; taskIdx++) {
                    if (taskQueue[taskIdx] != 0) {
                        int b_type = taskQueue[taskIdx] >> 16;
                        int b_param = (short) taskQueue[taskIdx];
                        frameCount++;
                        switch (b_type) {
                            case 1: { // menu navigation
                                // Menu keys: soft keys run their actions, fire runs the
                                // highlighted row, and keys 8 and 2 move the highlight with
                                // wrap-around.
                                while (keyQueueTail != keyQueueHead) {
                                    int key = keyQueue[keyQueueTail];
                                    keyQueueTail = (keyQueueTail + 1) & 3;
                                    switch (key) {
                                        case -11:
                                        case -6:
                                            // The highlight is remembered at the current depth
                                            // before the action runs, so back restores it.
                                            historyValues[historyDepth] = selectedItem;
                                            if (softKeyLeftAction != -1) {
                                                processAction(softKeyLeftAction >> 16, (short) softKeyLeftAction);
                                            }
                                            break;
                                        case -7:
                                            historyValues[historyDepth] = selectedItem;
                                            if (softKeyRightAction != -1) {
                                                processAction(softKeyRightAction >> 16, (short) softKeyRightAction);
                                            }
                                            break;
                                        case -5:
                                        case Canvas.KEY_NUM5:
                                            historyValues[historyDepth] = selectedItem;
                                            // Fire only works when both soft keys have actions, so
                                            // a screen that hides one soft key also disables fire,
                                            // as on the first-run language menu.
                                            if (softKeyRightAction != -1 && softKeyLeftAction != -1
                                                    && selectedItem != -1) {
                                                processAction(itemCodes[selectedItem] >> 16,
                                                        (short) itemCodes[selectedItem]);
                                            }
                                            break;
                                        case -2:
                                        case Canvas.KEY_NUM8:
                                            // Example: with 5 rows, moving down from row 4 wraps
                                            // to row 0 and moving up from row 0 wraps to row 4.
                                            if (selectedItem < itemCount - 1) {
                                                selectedItem++;
                                            } else {
                                                selectedItem = 0;
                                            }
                                            break;
                                        case -1:
                                        case Canvas.KEY_NUM2:
                                            if (selectedItem > 0) {
                                                selectedItem--;
                                            } else {
                                                selectedItem = itemCount - 1;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // The upsell blink counter cycles 0 to 75 only while a menu task
                                // runs.
                                if (upsellEnabled && ++blinkCounter > 75) {
                                    blinkCounter = 0;
                                }
                                // The storage-full dialog sets redraw every frame, so the loop
                                // stops after it and the task of the screen underneath does not
                                // run.
                                if (b_param == 32) {
                                    redraw = true;
                                }
                                break;
                            }
                            case 2: { // splash screens
                                // While the splash timer runs, the matching init step is called
                                // each frame and does its loading only once.
                                if (System.currentTimeMillis() < splashEndTime) {
                                    // preload resources while the splash is shown
                                    switch (b_param) {
                                        case 1:
                                            initScreen(1);
                                            break;
                                        case 2:
                                            initScreen(2);
                                            break;
                                        case 3:
                                            initScreen(3);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                // Splash chain: parameter 1 shows an optional vendor image if it
                                // exists and moves to 4; 4 shows the developer image and moves to
                                // 2; 2 shows the title and moves to 3; 3 finishes loading and
                                // opens the main menu. Each image stays 2000 ms.
                                lastSplash = b_param;
                                switch (b_param) {
                                    case 1:
                                        initScreen(1);
                                        splashImage = Utils.loadImage("samsung");
                                        if (splashImage != null) {
                                            splashEndTime = System.currentTimeMillis() + 2000L;
                                            redraw = true;
                                            replaceSlotKind(taskQueue, 2, 4);
                                            break;
                                        }
                                        // no such image: continue with the next splash
                                    case 4:
                                        splashImage = Utils.loadImage("Dev");
                                        splashEndTime = System.currentTimeMillis() + 2000L;
                                        redraw = true;
                                        replaceSlotKind(taskQueue, 2, 2);
                                        break;
                                    case 2:
                                        initScreen(2);
                                        splashImage = Utils.loadImage("Title");
                                        redraw = true;
                                        splashEndTime = System.currentTimeMillis() + 2000L;
                                        replaceSlotKind(taskQueue, 2, 3);
                                        break;
                                    case 3:
                                        initScreen(3);
                                        splashImage = null;
                                        clearArray(actions);
                                        clearArray(taskQueue);
                                        redraw = true;
                                        processAction(1, 1);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 3: { // game running
                                // && binds tighter than ||, so when GameState.suppressInput is set
                                // the game updates even while paused, hidden, reloading or frozen.
                                if (!needsReload && !hidden && !paused && !frozen || GameState.suppressInput) {
                                    long now = System.currentTimeMillis();
                                    // Frame time in milliseconds, 0 after a restart and capped at
                                    // 200. Example: a 350 ms gap gives 200.
                                    if (restartClock) {
                                        GameState.frameTime = 0;
                                        restartClock = false;
                                    } else {
                                        GameState.frameTime = (int) (now - lastTickTime);
                                        if (GameState.frameTime > 200) {
                                            GameState.frameTime = 200;
                                        }
                                    }
                                    lastTickTime = now;
                                    // In a timed demo the elapsed play time is summed; with a 60
                                    // second limit, the demo-over screen opens once 60000 ms have
                                    // passed.
                                    if (demoEnabled && demoDuration > -1L) {
                                        demoElapsed += GameState.frameTime;
                                        if (demoElapsed >= demoDuration * 1000L) {
                                            demoElapsed = 0L;
                                            processAction(29, 0);
                                            break;
                                        }
                                    }
                                    boolean runUpdate = true;
                                    // Queued keys become game input flags: key 2 and -1 set index
                                    // 0, key 8 and -2 set index 1, key 5 and -5 set index 2, and
                                    // -7 sets only pressed index 3. The -6 and -11 codes pause
                                    // unless input is suppressed.
                                    while (keyQueueTail != keyQueueHead) {
                                        int key = keyQueue[keyQueueTail];
                                        keyQueueTail = (keyQueueTail + 1) & 3;
                                        switch (key) {
                                            case -11:
                                            case -6:
                                                if (!GameState.suppressInput) {
                                                    runUpdate = false;
                                                    processAction(17, 0);
                                                }
                                                break;
                                            case -7:
                                                GameState.pressed[3] = true;
                                                break;
                                            case -5:
                                            case Canvas.KEY_NUM5:
                                                GameState.fired[2] = true;
                                                GameState.pressed[2] = true;
                                                break;
                                            case -2:
                                            case Canvas.KEY_NUM8:
                                                GameState.fired[1] = true;
                                                GameState.pressed[1] = true;
                                                break;
                                            case -1:
                                            case Canvas.KEY_NUM2:
                                                GameState.fired[0] = true;
                                                GameState.pressed[0] = true;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    // A fired key that is no longer held is marked pending,
                                    // meaning press and release both happened; a fired key still
                                    // held stays fired across frames.
                                    if (GameState.fired[2] && !keysDown[4]) {
                                        GameState.pending[2] = true;
                                    }
                                    if (GameState.fired[0] && !keysDown[0]) {
                                        GameState.pending[0] = true;
                                    }
                                    if (GameState.fired[1] && !keysDown[1]) {
                                        GameState.pending[1] = true;
                                    }
                                    // The pause key skips this frame's update because action 17
                                    // has already replaced the game task.
                                    if (runUpdate) {
                                        level.update();
                                    }
                                    // Pending keys are consumed after the update, while pressed
                                    // flags last exactly one frame.
                                    for (int i = 0; i < 4; i++) {
                                        if (GameState.pending[i]) {
                                            GameState.fired[i] = false;
                                            GameState.pending[i] = false;
                                        }
                                        GameState.pressed[i] = false;
                                    }
                                    break;
                                }
                                // Paused, hidden, reloading or frozen without suppressed input:
                                // open the pause menu.
                                processAction(17, 0);
                                break;
                            }
                            // Scrolling text: soft keys run their actions, key 8 scrolls with
                            // parameter 1 and key 2 with parameter 0.
                            case 4: { // scrolling text
                                while (keyQueueTail != keyQueueHead) {
                                    int key = keyQueue[keyQueueTail];
                                    keyQueueTail = (keyQueueTail + 1) & 3;
                                    switch (key) {
                                        case -11:
                                        case -6:
                                            if (softKeyLeftAction != -1) {
                                                processAction(softKeyLeftAction >> 16, (short) softKeyLeftAction);
                                            }
                                            break;
                                        case -7:
                                            if (softKeyRightAction != -1) {
                                                processAction(softKeyRightAction >> 16, (short) softKeyRightAction);
                                            }
                                            break;
                                        case -2:
                                        case Canvas.KEY_NUM8:
                                            processAction(10, 1);
                                            lastKeyTime = System.currentTimeMillis();
                                            break;
                                        case -1:
                                        case Canvas.KEY_NUM2:
                                            processAction(10, 0);
                                            lastKeyTime = System.currentTimeMillis();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // Auto-repeat while a key is held
                                if (keysDown[1] || keysDown[0]) {
                                    // A held key repeats one scroll step every 250 ms after the
                                    // last step, for example at 260 ms, 520 ms and so on.
                                    long now = System.currentTimeMillis();
                                    if (now - lastKeyTime > 250L) {
                                        lastKeyTime = now;
                                        if (keysDown[1]) {
                                            processAction(10, 1);
                                        }
                                        if (keysDown[0]) {
                                            processAction(10, 0);
                                        }
                                    }
                                }
                                break;
                            }
                            // Character selection: keys 6 and 4 cycle through characterOrder with
                            // wrap-around, and fire runs the task parameter as an action, which is
                            // 22 here.
                            case 5: { // character selection
                                while (keyQueueTail != keyQueueHead) {
                                    int key = keyQueue[keyQueueTail];
                                    keyQueueTail = (keyQueueTail + 1) & 3;
                                    switch (key) {
                                        case -11:
                                        case -6:
                                            if (softKeyLeftAction != -1) {
                                                processAction(softKeyLeftAction >> 16, (short) softKeyLeftAction);
                                            }
                                            break;
                                        case -7:
                                            if (softKeyRightAction != -1) {
                                                processAction(softKeyRightAction >> 16, (short) softKeyRightAction);
                                            }
                                            break;
                                        case -5:
                                        case Canvas.KEY_NUM5:
                                            // A demo only lets fire choose the first character.
                                            if (demoEnabled && selectedCharacter != 0) {
                                                break;
                                            }
                                            processAction(b_param, 0);
                                            break;
                                        case -4:
                                        case Canvas.KEY_NUM6:
                                            if (selectedCharacter < characterOrder.length - 1) {
                                                selectedCharacter++;
                                            } else {
                                                selectedCharacter = 0;
                                            }
                                            break;
                                        case -3:
                                        case Canvas.KEY_NUM4:
                                            if (selectedCharacter > 0) {
                                                selectedCharacter--;
                                            } else {
                                                selectedCharacter = characterOrder.length - 1;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            }
                            // Confirmation screens: fire runs the task parameter as an action, 15
                            // to start the game from the goals panel or 23 to accept the character
                            // change.
                            case 6: { // confirmation screens
                                while (keyQueueTail != keyQueueHead) {
                                    int key = keyQueue[keyQueueTail];
                                    keyQueueTail = (keyQueueTail + 1) & 3;
                                    switch (key) {
                                        case -11:
                                        case -6:
                                            if (softKeyLeftAction != -1) {
                                                processAction(softKeyLeftAction >> 16, (short) softKeyLeftAction);
                                            }
                                            break;
                                        case -7:
                                            if (softKeyRightAction != -1) {
                                                processAction(softKeyRightAction >> 16, (short) softKeyRightAction);
                                            }
                                            break;
                                        case -5:
                                        case Canvas.KEY_NUM5:
                                            processAction(b_param, 0);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            }
                            // Record browser: keys 6 and 4 move to the neighbouring slot and
                            // immediately rebuild the screen through its row action.
                            case 7: { // records browser
                                while (keyQueueTail != keyQueueHead) {
                                    int key = keyQueue[keyQueueTail];
                                    keyQueueTail = (keyQueueTail + 1) & 3;
                                    switch (key) {
                                        case -11:
                                        case -6:
                                            // The browser sits one level above the records list,
                                            // so the highlight is remembered one level down, where
                                            // back will land.
                                            historyValues[historyDepth - 1] = selectedItem;
                                            if (softKeyLeftAction != -1) {
                                                processAction(softKeyLeftAction >> 16, (short) softKeyLeftAction);
                                            }
                                            break;
                                        case -4:
                                        case Canvas.KEY_NUM6:
                                            if (selectedItem < itemCount - 1) {
                                                selectedItem++;
                                            } else {
                                                selectedItem = 0;
                                            }
                                            if (selectedItem != -1) {
                                                processAction(itemCodes[selectedItem] >> 16,
                                                        (short) itemCodes[selectedItem]);
                                            }
                                            break;
                                        case -3:
                                        case Canvas.KEY_NUM4:
                                            if (selectedItem > 0) {
                                                selectedItem--;
                                            } else {
                                                selectedItem = itemCount - 1;
                                            }
                                            if (selectedItem != -1) {
                                                processAction(itemCodes[selectedItem] >> 16,
                                                        (short) itemCodes[selectedItem]);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            }
                            // Results: the bottom-right key and fire both run the bottom-left
                            // soft-key action (softKeyRightAction).
                            case 8: { // results
                                while (keyQueueTail != keyQueueHead) {
                                    int key = keyQueue[keyQueueTail];
                                    keyQueueTail = (keyQueueTail + 1) & 3;
                                    switch (key) {
                                        case -11:
                                        case -6:
                                            if (softKeyLeftAction != -1) {
                                                processAction(softKeyLeftAction >> 16, (short) softKeyLeftAction);
                                            }
                                            break;
                                        case -7:
                                        case -5:
                                        case Canvas.KEY_NUM5:
                                            if (softKeyRightAction != -1) {
                                                processAction(softKeyRightAction >> 16, (short) softKeyRightAction);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        // A task that rebuilt the screen stops the walk, so the new queue's tasks
                        // first run in the next pass.
                        if (redraw) {
                            break;
                        }
                    }
                }
                // A record store that filled up during this pass opens the storage-full dialog
                // over the current screen.
                if (saveFailed) {
                    saveFailed = false;
                    processAction(24, 0);
                }
            } catch (Throwable t) {
            }
            // Cleared every pass, so a stall only takes effect in the pass that detected it.
            frozen = false;
        }
        // Reached only after action 3 sets stopped.
        MIDletBasic.midlet.notifyDestroyed();
    }

    /**
     * Only a width of 240 is drawn normally; any other width pauses through hideNotify. Returning
     * to 240 clears the pause, since showNotify may not run for a size change.
     */
    public final void sizeChanged(int w, int h) {
        if (w == 240) {
            if (!wide) {
                paused = false;
            }
            wide = true;
            return;
        }
        wide = false;
        hideNotify();
    }

    /**
     * At width 240, draws each queued command in order and stops early when redraw is set; at
     * other widths it only shows the dual image centered on white.
     */
    public final void paint(Graphics gg) {
        if (wide) {
            repainting = true;
            try {
                redraw = false;
                for (int i = 0; i < actions.length; i++) {
                    if (actions[i] != 0) {
                        int p_type = actions[i] >> 16;
                        int p_param = (short) actions[i];
                        switch (p_type) {
                            case 1: { // background
                                // A background narrower than 240 is repeated across the width,
                                // each copy stepped so the first is bottom-aligned. Example: 120
                                // by 400 gives n = 2 and step = 40, drawn at y = -80 and then -40.
                                int w = menuBackground.getWidth();
                                if (w < 240) {
                                    int h = menuBackground.getHeight();
                                    int n = (w + 240 - 1) / w;
                                    int step = (h - 320) / n;
                                    int x = 0, y = 320 - h;
                                    for (int j = 0; j < n; j++) {
                                        gg.drawImage(menuBackground, x, y, Graphics.LEFT | Graphics.TOP);
                                        x += w;
                                        y += step;
                                    }
                                } else {
                                    gg.drawImage(menuBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
                                }
                                break;
                            }
                            case 3: { // menu items
                                // Menu rows start below the logo, under a caption when one is
                                // queued, and at half the offset in the compact layout.
                                int y = 2 + (logoImage != null ? logoImage.getHeight() : 0);
                                if (compactLayout && logoImage != null) {
                                    y = y >> 1;
                                }
                                if (hasSlotKind(actions, 9)) {
                                    y += largeFont.height + (smallFont.height >> 2);
                                } else {
                                    y += smallFont.height >> 1;
                                }
                                int yOfs = y;
                                boolean scrollDown = false;
                                // Rows that fit above the soft keys. Example: rows start at 100,
                                // icons 20 high, font 20 high gives (320 - 100 - 20) / 20 = 10
                                // rows; firstVisibleItem then shifts so the highlight stays among
                                // them.
                                int maxItems = (320 - yOfs - iconSprite.height) / smallFont.height;
                                if (selectedItem < firstVisibleItem) {
                                    firstVisibleItem = selectedItem;
                                }
                                if (selectedItem >= firstVisibleItem + maxItems) {
                                    firstVisibleItem = selectedItem - maxItems + 1;
                                }
                                for (int item = firstVisibleItem; item < itemCount; item++) {
                                    if (item >= firstVisibleItem + maxItems) {
                                        scrollDown = true;
                                        break;
                                    }
                                    int menuItemXOfs = 240 - smallFont.stringWidth(itemLabels[item]);
                                    menuItemXOfs = menuItemXOfs >> 1;
                                    boolean blinkedOut = false;
                                    // the upsell item blinks
                                    if (itemLabels[item].startsWith(strings[89]) && blinkCounter < 7) {
                                        blinkedOut = true;
                                    }
                                    // A single row gets no cursor.
                                    if (item == selectedItem && itemCount != 1) {
                                        if (!blinkedOut) {
                                            smallFont.drawString(gg, itemLabels[item], menuItemXOfs, y);
                                        }
                                        drawCursor(gg, menuItemXOfs, y, true);
                                    } else if (!blinkedOut) {
                                        smallFont.drawString(gg, itemLabels[item], menuItemXOfs, y);
                                    }
                                    y += smallFont.height;
                                }
                                // The same 512 ms pulse as drawCursor moves the scroll arrows
                                // shown when rows exist above or below the visible ones.
                                int timer = (int) System.currentTimeMillis();
                                int offset = (timer >> 6) & 7;
                                if (offset - 4 < 0) {
                                    offset = -(offset - 4);
                                } else {
                                    offset -= 4;
                                }
                                if (firstVisibleItem != 0) {
                                    arrowSprite.setFrame(0, 1);
                                    arrowSprite.draw(gg, (240 - arrowSprite.width) >> 1,
                                            yOfs - arrowSprite.height - offset);
                                }
                                if (scrollDown) {
                                    arrowSprite.setFrame(0, 0);
                                    arrowSprite.draw(gg, (240 - arrowSprite.width) >> 1, y + offset);
                                }
                                break;
                            }
                            case 4: { // splash
                                // Splash images are centered on white; in demo mode the title
                                // splash gets string 97 drawn at the top in white.
                                if (splashImage != null) {
                                    gg.setColor(0xffffff);
                                    gg.fillRect(0, 0, 240, 320);
                                    switch (lastSplash) {
                                        case 5:
                                            break;
                                        default:
                                            gg.drawImage(splashImage, (240 - splashImage.getWidth()) >> 1,
                                                    (320 - splashImage.getHeight()) >> 1, Graphics.LEFT | Graphics.TOP);
                                            if (demoEnabled && lastSplash == 2) {
                                                gg.setColor(0xffffff);
                                                gg.drawString(strings[97], 120, 20, Graphics.HCENTER | Graphics.TOP);
                                            }
                                            break;
                                    }
                                }
                                break;
                            }
                            case 5: { // game
                                level.draw(gg);
                                break;
                            }
                            case 6: { // softkeys
                                // Icon slot 1 goes at the bottom left and icon slot 0 at the
                                // bottom right, both 3 pixels above the bottom edge.
                                int xOfs = 233 - iconSprite.width;
                                if (softKeyIcons[1] != -1) {
                                    iconSprite.setFrame(softKeyIcons[1], 0);
                                    iconSprite.draw(gg, 7, 317 - iconSprite.height);
                                }
                                if (softKeyIcons[0] != -1) {
                                    iconSprite.setFrame(softKeyIcons[0], 0);
                                    iconSprite.draw(gg, xOfs, 317 - iconSprite.height);
                                }
                                break;
                            }
                            case 7: { // text with menu items
                                // Wrapped text followed by one blank line and then the rows; the
                                // dialog variant (parameter 1) ignores the logo and sets redraw so
                                // nothing queued after it is drawn.
                                int y = 2 + (logoImage != null && p_param != 1 ? logoImage.getHeight() : 0)
                                        + (smallFont.height >> 1);
                                for (int k = 0; k < wrappedText.length; k++) {
                                    smallFont.drawLine(gg, wrappedText[k], label,
                                            (240 - smallFont.lineWidth(label, wrappedText[k])) >> 1, y);
                                    y += smallFont.height;
                                }
                                for (int j = 0; j < itemCount; j++) {
                                    y += smallFont.height;
                                    int x = 240 - smallFont.stringWidth(itemLabels[j]);
                                    x = x >> 1;
                                    if (j == selectedItem && itemCount != 1) {
                                        smallFont.drawString(gg, itemLabels[j], x, y);
                                        drawCursor(gg, x, y, true);
                                    } else {
                                        smallFont.drawString(gg, itemLabels[j], x, y);
                                    }
                                }
                                if (p_param == 1) {
                                    redraw = true;
                                }
                                break;
                            }
                            case 8: { // text scroller
                                int strX = 240 - largeFont.stringWidth(lastPanelTitle);
                                strX = strX >> 1;
                                largeFont.drawString(gg, lastPanelTitle, strX, 5);
                                // The current clip is saved and restored around the text, which is
                                // clipped to the 220 by 240 area starting at (10, 50).
                                int x = gg.getClipX();
                                int y = gg.getClipY();
                                int w = gg.getClipWidth();
                                int h = gg.getClipHeight();
                                gg.setClip(10, 50, 220, 240);
                                int lineStep = smallFont.height - 3;
                                int curY = scrollY;
                                int upperLimit = smallFont.height >> 2;
                                int lowerLimit = smallFont.height * 3 / 4;
                                for (int e = 0; e < wrappedText.length; e++) {
                                    // Only lines at least partly inside the window from y 50 to
                                    // 290 are drawn, with a quarter of the font height as margin
                                    // at the top and three quarters at the bottom.
                                    if (curY + lineStep > upperLimit + 50 && curY < 290 - lowerLimit) {
                                        smallFont.drawLine(gg, wrappedText[e], label, 10, curY, true);
                                    }
                                    curY += lineStep;
                                }
                                gg.setClip(x, y, w, h);
                                // Lowest scrollY that still shows the last line: 50 plus the whole
                                // lines that fit in 240, minus the text height. Example: step 13
                                // with 30 lines gives 50 + 234 - 390 = -106; short texts are
                                // capped at 50, which disables scrolling.
                                maxScroll = 50 + 240 / lineStep * lineStep - (curY - scrollY);
                                if (maxScroll > 50) {
                                    maxScroll = 50;
                                }
                                if (scrollY < 50) {
                                    arrowSprite.setFrame(0, 1);
                                    arrowSprite.draw(gg, (240 - arrowSprite.width) >> 1,
                                            50 - arrowSprite.height - (smallFont.height >> 3));
                                }
                                if (scrollY > maxScroll) {
                                    arrowSprite.setFrame(0, 0);
                                    arrowSprite.draw(gg, (240 - arrowSprite.width) >> 1,
                                            290 + (smallFont.height >> 3));
                                }
                                break;
                            }
                            case 9: { // caption
                                // Caption from string id p_param, centered in the large font at
                                // the logo's lower edge.
                                int line = 2 + (logoImage != null ? logoImage.getHeight() : 0);
                                if (compactLayout && logoImage != null) {
                                    line = line >> 1;
                                }
                                largeFont.drawString(gg, strings[p_param],
                                        (240 - largeFont.stringWidth(strings[p_param])) >> 1, line);
                                break;
                            }
                            case 10: { // records
                                int lineHeight = smallFont.height;
                                int top = (logoImage != null ? logoImage.getHeight() : 0) + 10;
                                // The level name, flanked by the cursor, heads the list; the rows
                                // below are centered for four lines in the space above the soft
                                // keys.
                                int x = (240 - smallFont.stringWidth(strings[levelNameIds[levelTypes[p_param]]])) >> 1;
                                smallFont.drawString(gg, strings[levelNameIds[levelTypes[p_param]]], x, top);
                                drawCursor(gg, x, top, false);
                                int y = top + smallFont.height;
                                y = y + ((320 - y - iconSprite.height - 3 - characterOrder.length * lineHeight) >> 1);
                                // Lists personal bests until the first empty marker or four rows,
                                // showing the character name on the left and the score
                                // right-aligned at x 230.
                                for (int i1 = 0; i1 < 4 && slotRecords[i1 + (p_param << 2)] >> 24 != 15; i1++) {
                                    smallFont.drawString(gg,
                                            strings[characterNameIds[slotRecords[i1 + (p_param << 2)] >> 24]], 10, y);
                                    int best = slotRecords[i1 + (p_param << 2)] & 0x00ffffff;
                                    smallFont.drawString(gg, String.valueOf(best), 230, y, Font.RIGHT);
                                    y += lineHeight;
                                }
                                break;
                            }
                            case 11: { // level goals panel
                                int lineHeight = smallFont.height;
                                switch (p_param) {
                                    case 0: {
                                        panelHeight = 250;
                                        int x = (240 - panelWidth) >> 1;
                                        int y = (320 - iconSprite.height - panelHeight) >> 1;
                                        int bottom = y + panelHeight;
                                        // Score rows aim for the middle of the panel body.
                                        int y1 = y + (lineHeight << 1) + ((panelHeight - (lineHeight << 1)) >> 1);
                                        int barXOfs = x + panelWidth - 10;
                                        int rowY = drawPanel(gg, x, y, lineHeight);
                                        rowY += 16;
                                        for (int k = 0; k < wrappedText.length; k++) {
                                            smallFont.drawLine(gg, wrappedText[k], label, x + 10, rowY);
                                            rowY += lineHeight;
                                        }
                                        // If the text reaches below that point, or three rows
                                        // would not fit above the panel bottom, the rows start
                                        // right after the text instead.
                                        if (y1 < rowY || y1 + lineHeight * 3 > bottom) {
                                            y1 = rowY;
                                        }
                                        for (int k = 0; k < 3; k++) {
                                            smallFont.drawString(gg, strings[placeNameIds[k]], x + 10, y1);
                                            // Shows the three target scores with their place names
                                            // for the final cup.
                                            int val = slotScores[k + (selectedSlot << 2)] & 0x00ffffff;
                                            smallFont.drawString(gg, String.valueOf(val), barXOfs, y1, Font.RIGHT);
                                            y1 += lineHeight;
                                        }
                                        break;
                                    }
                                    case 1: {
                                        panelHeight = 250;
                                        int x = (240 - panelWidth) >> 1;
                                        int y = (320 - iconSprite.height - panelHeight) >> 1;
                                        int y1 = y + (lineHeight << 1) + ((panelHeight - (lineHeight << 1)) >> 1);
                                        int barXOfs = x + panelWidth - 10;
                                        int rowY = drawPanel(gg, x, y, lineHeight) + (lineHeight >> 1);
                                        for (int k = 0; k < wrappedText.length; k++) {
                                            smallFont.drawLine(gg, wrappedText[k], label, x + 10, rowY);
                                            rowY += lineHeight;
                                        }
                                        if (y1 < rowY) {
                                            y1 = rowY;
                                        }
                                        smallFont.drawString(gg, strings[39], x + 10, y1);
                                        // Other cups show only the third-place target, the score
                                        // needed to place and win the cup.
                                        int val = slotScores[2 + (selectedSlot << 2)] & 0x00ffffff;
                                        smallFont.drawString(gg, String.valueOf(val), barXOfs, y1, Font.RIGHT);
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 12: { // hub
                                gg.drawImage(hubImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                                break;
                            }
                            case 13: { // level info
                                // In a level-limited demo only level types 3 and 0 keep the start
                                // soft key; since menu fire needs both soft keys, the other events
                                // cannot be started either.
                                if (demoEnabled && demoDuration == -1L) {
                                    if (levelTypes[selectedItem] != 3 && levelTypes[selectedItem] != 0) {
                                        setSoftKeys(1, packSlot(4, 0), -1, -1);
                                    } else {
                                        setSoftKeys(1, packSlot(4, 0), 0, packSlot(5, 0));
                                    }
                                } else {
                                    setSoftKeys(1, packSlot(4, 0), 0, packSlot(5, 0));
                                }
                                int x = 240 - largeFont.stringWidth(itemLabels[selectedItem]);
                                x = x >> 1;
                                largeFont.drawString(gg, itemLabels[selectedItem], x, 5);
                                int ofs = (int) System.currentTimeMillis();
                                ofs = (ofs >> 6) & 7;
                                if (ofs - 4 < 0) {
                                    ofs = -(ofs - 4);
                                } else {
                                    ofs -= 4;
                                }
                                // Pulsing arrows above and below the level name indicate the list
                                // can be scrolled.
                                int arrowX = x + ((largeFont.stringWidth(itemLabels[selectedItem]) - arrowSprite.width) >> 1);
                                int arrowY = 5 + largeFont.height / 4;
                                arrowSprite.setFrame(0, 1);
                                arrowSprite.draw(gg, arrowX, arrowY - arrowSprite.height - ofs);
                                arrowSprite.setFrame(0, 0);
                                arrowSprite.draw(gg, arrowX, arrowY + largeFont.height * 7 / 10 + ofs);
                                switch (levelTypes[selectedItem]) {
                                    case 0:
                                        eventSprite.setFrame(2, 0);
                                        break;
                                    case 1:
                                    case 3:
                                        eventSprite.setFrame(1, 0);
                                        break;
                                    case 2:
                                        eventSprite.setFrame(0, 0);
                                        break;
                                    case 4:
                                        eventSprite.setFrame(3, 0);
                                        break;
                                    default:
                                        break;
                                }
                                // The event icon blinks: visible for 800 ms, hidden for 200 ms.
                                if (System.currentTimeMillis() > blinkTime) {
                                    eventIconVisible = !eventIconVisible;
                                    blinkTime = System.currentTimeMillis() + (eventIconVisible ? 800 : 200);
                                }
                                if (eventIconVisible) {
                                    eventSprite.draw(gg, iconPositions[levelTypes[selectedItem]][0],
                                            iconPositions[levelTypes[selectedItem]][1]);
                                }
                                break;
                            }
                            case 14: { // logo
                                if (logoImage != null) {
                                    gg.drawImage(logoImage, (240 - logoImage.getWidth()) >> 1, 2,
                                            Graphics.LEFT | Graphics.TOP);
                                }
                                break;
                            }
                            case 15: { // character selection
                                // In a level-limited demo any character but the first loses the
                                // confirm soft key.
                                if (demoEnabled && demoDuration == -1L && selectedCharacter != 0) {
                                    setSoftKeys(1, packSlot(1, 2), -1, -1);
                                } else {
                                    setSoftKeys(1, packSlot(1, 2), 0, packSlot(22, selectedSlot));
                                }
                                panelHeight = 250;
                                int lineHeight = smallFont.height;
                                int x = (240 - panelWidth) >> 1;
                                int y = (320 - iconSprite.height - panelHeight) >> 1;
                                int y1 = drawPanel(gg, x, y, lineHeight);
                                int pos = (panelWidth - smallFont.stringWidth(strings[47])) >> 1;
                                int lineY = y1 + (lineHeight >> 1);
                                smallFont.drawString(gg, strings[47], x + pos, lineY);
                                lineY += lineHeight + (lineHeight >> 1);
                                characterSprite.setFrame(selectedCharacter, 0);
                                int spriteX = (panelWidth - characterSprite.width) >> 1;
                                characterSprite.draw(gg, x + spriteX, lineY);
                                int ofs = (int) System.currentTimeMillis();
                                ofs = (ofs >> 6) & 7;
                                if (ofs - 4 < 0) {
                                    ofs = -(ofs - 4);
                                } else {
                                    ofs -= 4;
                                }
                                cursorSprite.setFrame(1, 0);
                                // Pulsing cursors sit halfway between the panel edges and the
                                // character sprite on both sides.
                                cursorSprite.draw(gg, x + (spriteX >> 1) - ofs, lineY + (characterSprite.height >> 1));
                                cursorSprite.setFrame(0, 0);
                                cursorSprite.draw(gg, x + spriteX + characterSprite.width + (spriteX >> 1)
                                        - cursorSprite.width + ofs, lineY + (characterSprite.height >> 1));
                                lineY += characterSprite.height;
                                String name = strings[characterNameIds[characterOrder[selectedCharacter]]];
                                smallFont.drawString(gg, name,
                                        x + ((panelWidth - smallFont.stringWidth(name)) >> 1), lineY);
                                break;
                            }
                            case 16: { // best results panel
                                panelHeight = 250;
                                int lineHeight = smallFont.height;
                                int x = (240 - panelWidth) >> 1;
                                int y = drawPanel(gg, x, (320 - panelHeight) >> 1, lineHeight);
                                int barXOfs = x + panelWidth - 10;
                                // Spreads three rows evenly in the panel body below the two header
                                // lines. Example: panel 250 and font 20 gives (250 - 40 - 60) / 4
                                // = 37 pixels of gap.
                                int gap = (panelHeight - (lineHeight << 1) - lineHeight * 3) / 4;
                                switch (p_param) {
                                    case 0: {
                                        int pos = y + gap;
                                        smallFont.drawString(gg, strings[46] + " 1:", x + 10, pos);
                                        smallFont.drawString(gg, GameState.bestTexts[0], barXOfs, pos, Font.RIGHT);
                                        pos += lineHeight + gap;
                                        smallFont.drawString(gg, strings[46] + " 2:", x + 10, pos);
                                        smallFont.drawString(gg, GameState.bestTexts[1], barXOfs, pos, Font.RIGHT);
                                        pos += lineHeight + gap;
                                        smallFont.drawString(gg, strings[46] + " 3:", x + 10, pos);
                                        smallFont.drawString(gg, GameState.bestTexts[2], barXOfs, pos, Font.RIGHT);
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 17: { // scores panel
                                panelHeight = 250;
                                int lineHeight = smallFont.height;
                                // Above 99 the count is drawn with a narrower margin and tighter
                                // spacing so the multiplication fits.
                                int labelXOfs = count > 99 ? 5 : 10;
                                int x = (240 - panelWidth) >> 1;
                                int y = drawPanel(gg, x, (320 - panelHeight) >> 1, lineHeight);
                                int barXOfs = x + panelWidth - labelXOfs;
                                int gap = (panelHeight - (lineHeight << 1) - lineHeight * 3) / 4;
                                int pos = y + gap;
                                smallFont.drawString(gg, strings[55], x + labelXOfs, pos);
                                smallFont.drawString(gg,
                                        String.valueOf(count) + (count > 99 ? "x" : " x ") + String.valueOf(multiplier),
                                        x + labelXOfs + smallFont.stringWidth(strings[55])
                                                + (count > 99 ? smallFont.padding >> 1 : smallFont.padding), pos);
                                totalScore = count * multiplier;
                                smallFont.drawString(gg, String.valueOf(totalScore), barXOfs, pos, Font.RIGHT);
                                pos += lineHeight + gap;
                                // Level types 4, 0 and 2 show minutes and attempts; the others
                                // show mm:ss and rounds. Example: 125 seconds prints as "2:05".
                                if (levelTypes[selectedSlot] == 4 || levelTypes[selectedSlot] == 0
                                        || levelTypes[selectedSlot] == 2) {
                                    smallFont.drawString(gg, strings[52], x + labelXOfs, pos);
                                    smallFont.drawString(gg, String.valueOf(minutesPlayed) + "m",
                                            x + labelXOfs + smallFont.stringWidth(strings[52]) + smallFont.padding, pos);
                                    smallFont.drawString(gg, String.valueOf(attempts), barXOfs, pos, Font.RIGHT);
                                } else {
                                    smallFont.drawString(gg, strings[51], x + labelXOfs, pos);
                                    String secs = String.valueOf(secondsPlayed % 60);
                                    if (secs.length() == 1) {
                                        secs = "0" + secs;
                                    }
                                    secs = String.valueOf(secondsPlayed / 60) + ":" + secs;
                                    smallFont.drawString(gg, secs,
                                            x + labelXOfs + smallFont.stringWidth(strings[51]) + smallFont.padding, pos);
                                    smallFont.drawString(gg, String.valueOf(rounds), barXOfs, pos, Font.RIGHT);
                                }
                                pos += lineHeight + gap;
                                smallFont.drawString(gg, strings[56], x + labelXOfs, pos);
                                smallFont.drawString(gg, String.valueOf(score), barXOfs, pos, Font.RIGHT);
                                break;
                            }
                            case 18: { // results table
                                int lineHeight = smallFont.height;
                                // Width of the "*" marker column, at least 10 pixels.
                                int markWidth = Math.max(2 + smallFont.stringWidth("*"), 10);
                                largeFont.drawString(gg, strings[65],
                                        (240 - largeFont.stringWidth(strings[65])) >> 1, 0);
                                int yOfs = largeFont.height;
                                switch (p_param) {
                                    case 0: {
                                        int nameWidth = smallFont.stringWidth(strings[30]);
                                        int placeWidth = smallFont.stringWidth(strings[33]);
                                        // Centers the place column between the name column and a
                                        // five-digit score column ending at x 230, using the
                                        // widths of strings 30 and 33 as the widest entries.
                                        int placeX = markWidth + nameWidth
                                                + ((230 - markWidth - nameWidth - smallFont.stringWidth("00000") - placeWidth) >> 1);
                                        for (int m = 0; m < 4; m++) {
                                            if (m == slotRank) {
                                                smallFont.drawString(gg, "*", 1, yOfs);
                                            }
                                            smallFont.drawString(gg,
                                                    strings[characterNameIds[slotScores[m + (selectedSlot << 2)] >> 24]],
                                                    markWidth, yOfs);
                                            // The fourth row has no place name because its id is
                                            // -1.
                                            if (placeNameIds[m] == -1) {
                                                smallFont.drawString(gg, "", placeX, yOfs);
                                            } else {
                                                smallFont.drawString(gg, strings[placeNameIds[m]], placeX, yOfs);
                                            }
                                            smallFont.drawString(gg,
                                                    String.valueOf(slotScores[m + (selectedSlot << 2)] & 0x00ffffff),
                                                    230, yOfs, Font.RIGHT);
                                            yOfs += lineHeight;
                                        }
                                        // A top-three rank shows the matching medal frame under
                                        // the table, if the medal sheet loaded.
                                        if (slotRank < 3 && medalSprite.width != 0) {
                                            medalSprite.setFrame(slotRank, 0);
                                            medalSprite.draw(gg, (240 - medalSprite.width) >> 1, yOfs);
                                        }
                                        break;
                                    }
                                    case 1: {
                                        for (int o = 0; o < 4; o++) {
                                            if (o == slotRank) {
                                                smallFont.drawString(gg, "*", 1, yOfs);
                                            }
                                            smallFont.drawString(gg,
                                                    strings[characterNameIds[slotScores[o + (selectedSlot << 2)] >> 24]],
                                                    markWidth, yOfs);
                                            smallFont.drawString(gg,
                                                    String.valueOf(slotScores[o + (selectedSlot << 2)] & 0x00ffffff),
                                                    230, yOfs, Font.RIGHT);
                                            yOfs += lineHeight;
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                // Every language except 6 gets half a line of space before the
                                // message.
                                if (language != 6) {
                                    yOfs += lineHeight >> 1;
                                }
                                for (int n1 = 0; n1 < wrappedText.length; n1++) {
                                    smallFont.drawLine(gg, wrappedText[n1], label, 10, yOfs);
                                    yOfs += lineHeight;
                                }
                                // The retry hint sits just above the soft-key icons.
                                if (tryAgain) {
                                    smallFont.drawString(gg, strings[72],
                                            (240 - smallFont.stringWidth(strings[72])) >> 1,
                                            320 - iconSprite.height - lineHeight);
                                }
                                break;
                            }
                            case 19: { // text panel
                                int lineHeight = smallFont.height;
                                panelHeight = 250;
                                int x = (240 - panelWidth) >> 1;
                                int y = (320 - iconSprite.height - panelHeight) >> 1;
                                int rowY = drawPanel(gg, x, y, lineHeight) + (lineHeight >> 1);
                                for (int k1 = 0; k1 < wrappedText.length; k1++) {
                                    smallFont.drawLine(gg, wrappedText[k1], label, x + 10, rowY);
                                    rowY += lineHeight;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    if (redraw) {
                        break;
                    }
                }
            } catch (Throwable t) {
            }
            // Releases the loop waiting in run, even after a drawing error.
            repainting = false;
            return;
        }
        // A missing dual image is loaded here and shown on the next paint.
        if (dualImage == null) {
            try {
                dualImage = Image.createImage("/dual.png");
            } catch (Exception e) {
            }
            return;
        }
        gg.setColor(0xffffff);
        gg.fillRect(0, 0, getWidth(), getHeight());
        try {
            gg.drawImage(dualImage, getWidth() >> 1, getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
        } catch (Exception e) {
        }
    }

    /**
     * Swaps codes -6 and -7 before queuing, so the key reported as -7 runs softKeyLeftAction,
     * whose icon is drawn at the bottom right.
     */
    public final void keyPressed(int key) {
        // The two soft keys are swapped
        if (key == -6) {
            key = -7;
        } else if (key == -7) {
            key = -6;
        }
        // Queues the key at the head; the tail is advanced only by the task that reads it.
        keyQueue[keyQueueHead] = key;
        keyQueueHead = (keyQueueHead + 1) & 3;
        switch (key) {
            case -5:
            case Canvas.KEY_NUM5:
                // Held flags drive the game's release detection and the scroll auto-repeat.
                keysDown[4] = true;
                break;
            case -2:
            case Canvas.KEY_NUM8:
                keysDown[1] = true;
                break;
            case -1:
            case Canvas.KEY_NUM2:
                keysDown[0] = true;
                break;
            default:
                break;
        }
    }

    /**
     * Clears held flags for the same keys keyPressed sets; the soft keys are not tracked.
     */
    public final void keyReleased(int key) {
        switch (key) {
            case -5:
            case Canvas.KEY_NUM5:
                keysDown[4] = false;
                break;
            case -2:
            case Canvas.KEY_NUM8:
                keysDown[1] = false;
                break;
            case -1:
            case Canvas.KEY_NUM2:
                keysDown[0] = false;
                break;
            default:
                break;
        }
    }

    /**
     * Empties the key ring and held flags on every screen change, so neither a queued key nor a
     * key still held triggers anything on the new screen.
     */
    private void resetInput() {
        keyQueueTail = 0;
        keyQueueHead = 0;
        for (int i = 0; i < keysDown.length; i++) {
            keysDown[i] = false;
        }
    }

    /**
     * Touch input is ignored; all control comes through keys.
     */
    public final void pointerPressed(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
    }

    public final void pointerDragged(int x, int y) {
    }

    /**
     * Settings record 1: a byte language, booleans for sound and vibration, then a long time
     * value. Returns false when the record cannot be read, leaving the defaults.
     */
    private boolean loadSettings() {
        byte[] record = readRecord("sog", 1);
        if (record == null) {
            return false;
        }
        ByteArrayInputStream bis = new ByteArrayInputStream(record);
        DataInputStream dis = new DataInputStream(bis);
        try {
            // A short record keeps the fields already read and leaves the others at their previous
            // values.
            language = dis.readByte();
            soundOn = dis.readBoolean();
            vibrationOn = dis.readBoolean();
            saveTime = dis.readLong();
        } catch (Exception e) {
        }
        try {
            dis.close();
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Progress record 3: a short cup per slot, an int character per slot, then a boolean win flag
     * per slot, all in slot order.
     */
    private boolean loadProgress() {
        byte[] record = readRecord("sog", 3);
        if (record == null) {
            return false;
        }
        ByteArrayInputStream bis = new ByteArrayInputStream(record);
        DataInputStream dis = new DataInputStream(bis);
        try {
            for (int i = 0; i < levelTypes.length; i++) {
                slotCups[i] = dis.readShort();
            }
            for (int i = 0; i < levelTypes.length; i++) {
                slotCharacters[i] = dis.readInt();
            }
            for (int i = 0; i < levelTypes.length; i++) {
                slotCupWon[i] = dis.readBoolean();
            }
        } catch (Exception e) {
        }
        try {
            dis.close();
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Writes the same layout loadSettings reads, including the unchanged time value; write
     * failures are handled in writeRecord.
     */
    private void saveSettings() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeByte(language);
            dos.writeBoolean(soundOn);
            dos.writeBoolean(vibrationOn);
            dos.writeLong(saveTime);
            writeRecord("sog", bos.toByteArray(), 1);
        } catch (Exception e) {
        }
    }

    /**
     * Writes all four personal best entries of every slot to record 2.
     */
    private void saveScores() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            for (int i = 0; i < levelTypes.length << 2; i++) {
                dos.writeInt(slotRecords[i]);
            }
            writeRecord("sog", bos.toByteArray(), 2);
        } catch (Exception e) {
        }
    }

    /**
     * Writes cups, characters and win flags to record 3 in the order loadProgress reads them.
     */
    private void saveProgress() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            for (int i = 0; i < levelTypes.length; i++) {
                dos.writeShort(slotCups[i]);
            }
            for (int i = 0; i < levelTypes.length; i++) {
                dos.writeInt(slotCharacters[i]);
            }
            for (int i = 0; i < levelTypes.length; i++) {
                dos.writeBoolean(slotCupWon[i]);
            }
            writeRecord("sog", bos.toByteArray(), 3);
        } catch (Exception e) {
        }
    }

    /**
     * Opens the store without creating it; a missing store or record id gives null. An empty
     * padding record also gives null, since getRecord returns null for a record with no data.
     */
    private static byte[] readRecord(String recordStoreName, int id) {
        RecordStore rs;
        byte[] data;
        try {
            rs = RecordStore.openRecordStore(recordStoreName, false);
            data = rs.getRecord(id);
        } catch (Exception e) {
            return null;
        }
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }
        return data;
    }

    /**
     * Writes data at a fixed record id, creating the store if needed.
     */
    private void writeRecord(String recordStoreName, byte[] data, int id) {
        try {
            RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
            if (rs.getNumRecords() < id) {
                // keep each record at its fixed id
                while (rs.getNumRecords() < id - 1) {
                    rs.addRecord(null, 0, 0);
                }
                rs.addRecord(data, 0, data.length);
            } else {
                try {
                    rs.setRecord(id, data, 0, data.length);
                } catch (InvalidRecordIDException e) {
                }
            }
            rs.closeRecordStore();
        } catch (RecordStoreFullException e) {
            if (!saveFailedReported) {
                saveFailed = true;
                saveFailedReported = true;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sound plays only while the sound setting is on.
     */
    final void playSound(int play) {
        if (soundOn) {
            sound.play(play);
        }
    }

    /**
     * Vibrates for duration milliseconds only while the vibration setting is on.
     */
    final void vibrate(int duration) {
        if (vibrationOn) {
            Display.getDisplay(MIDletBasic.midlet).vibrate(duration);
        }
    }
}
