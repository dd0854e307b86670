import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

    int mode;
    public int cursorX;
    public int cursorY;
    int direction;
    int stepCount;
    protected long stateTime;
    boolean paused;
    private int cursorX2;
    long lastFrameTime;
    public int frameCount;
    protected int keyState;
    public Image screenImage;
    // menu data: [1] low byte is the item type, [2] is the item count
    public int[] itemData;
    // current screen id
    public int flag;
    // selected menu entry, wraps around itemData[2]
    public int cursorIndex2;
    public int[] buttonStates;
    private static boolean scoresLocked;
    private static boolean waitingStart;
    private static boolean finished;
    private static int blinkPhase;
    private static Sprite[] sprites;
    // player whose turn it is
    private static int levelIndex;
    // number of players
    private static int levelCount;
    // player with the best result of the current stage
    private static int winnerIndex;
    private static int[] baseScores;
    private static int bonusCount;
    private static int cellCount;
    private static int scrollPos;
    private static int phaseTimer;
    private static int scrollSpeed;
    private static int lastLevel;
    private static int cellWidth;
    private static int cellHeight;
    private static Font font;
    private static int fontId;
    private static int iconRow;
    // current stage, 1 to 5
    private static int appState;
    private static boolean careerMode;
    // time left in the current attempt, in ms
    private static int remainingTime;
    // result of the current attempt, 0 to 100
    public static int scorePercent;
    private static int displayTime;
    private static int scoreDisplay;
    private static int elapsed;
    private static int nextSecond;
    private static boolean timerActive;
    private static int state;
    private static int actionMode;
    private static boolean attemptActive;
    private static boolean inputLocked;
    private static int roundState;
    private Sprite[] buttons;
    private static int listHeight;
    private static int contentHeight;
    // vertical scroll offset of the list
    private static int scrollOffset;
    private static int listState;
    private static boolean hasWon;
    private static Sprite[] stageSprites;
    // one marker sprite per player
    private static Sprite[] bullets;
    // animated result bar of each player, percent * 1000
    private static int[] progress;
    private static boolean[] itemDone;
    private static Image[] digitImages;
    private static int barY;
    private static int gradeFrame;
    private static String helpText;
    private static String extraText;
    // result in percent per player and stage
    public static int[][] hitCounts;
    // time left per player and stage
    public static int[][] stageTimes;
    // trophy grade per player and stage, 0 to 3
    private static int[][] grades;
    private static Image[] trophyImages;
    private static int[] trophyIds;
    private static int penaltyFactor;
    private static int bonusMode;
    private static boolean finalShown;
    private static boolean lockedInput;
    private boolean dirty;
    // floating text slots
    public static boolean[] textActive;
    public static boolean[] textVisible;
    public static long[] textAge;
    public static long[] textLife;
    public static long[] textDelay;
    public static int[] textEffect;
    public static int[] textXPos;
    public static int[] textYPos;
    public static int[] textWidth;
    public static int[] textHeight;
    public static int[] textAlign;
    public static int[] textFontIds;
    public static int[] textColor;
    public static int[] textType;
    public static Font[] textFonts;
    public static String[][] textLines;

    // ---- routes one input event to the correct handler ----
    public final void handleEvent(long dt, int event, long heldKeys, long pressedKeys) {
        // Event 4097 always goes to the common handler.
        if (event == 4097) {
            handleCommonEvent(dt, event, heldKeys, pressedKeys);
            return;
        }
        if (event == 536875012) {
            // This event is passed on only after more than 4 seconds in the current state.
            if (stateTime > 4000L) {
                handleCommonEvent(dt, event, heldKeys, pressedKeys);
                return;
            }
        } else if ((event & 0xf000) == 8192 || event == 536875009) {
            switch (event & 0xf0000000) {
            case 0:
                toMenu();
                return;
            case 268435456:
                return;
            case 536870912: {
                int targetY = 135;
                int slideDistance = 88;
                int duration = 300;
                if (flag == 200) {
                    targetY = 65;
                    slideDistance = 176;
                    duration = 500;
                }
                // Key bit 0 or bit 25 counts as confirm.
                int confirm = (pressedKeys & 1L) == 0L && (pressedKeys & 0x2000000L) == 0L ? 0 : 1;
                // Confirm on screen 328 is ignored; the other select keys act only while key bit 0
                // is up.
                if ((pressedKeys & 0x100020L) != 0L && (pressedKeys & 1L) <= 0L || confirm != 0 && flag != 328) {
                    if (confirm != 0) {
                        if (flag == 328) {
                            return;
                        }
                        triggerAction(524288);
                    } else {
                        triggerAction(1048576);
                    }
                    // Screen 24 reopened from itself keeps its menu sprite as it is.
                    if (flag == 24 && lastLevel == flag) {
                        break;
                    }
                    int menuY = 135;
                    if (flag == 200) {
                        menuY = 65;
                    }
                    scrollPos = 0;
                    scrollSpeed = 0;
                    sprites[1] = new Sprite(0, 204, 0, menuY, 300, 0, 20);
                    return;
                }
                if ((pressedKeys & 0x10010L) != 0L) {
                    if (flag == 76) {
                        return;
                    }
                    sprites[1] = new Sprite(-slideDistance, sprites[1].currentY, 0, targetY, duration, 0, 20);
                    if (cursorIndex2 > 0) {
                        cursorIndex2--;
                        return;
                    }
                    // Moving left from the first entry wraps to the last.
                    cursorIndex2 = itemData[2] - 1;
                    return;
                }
                if ((pressedKeys & 0x20040L) != 0L) {
                    if (flag == 76) {
                        return;
                    }
                    sprites[1] = new Sprite(slideDistance, sprites[1].currentY, 0, targetY, duration, 0, 20);
                    // Moving right past the last entry wraps to the first.
                    if (cursorIndex2 + 1 >= itemData[2]) {
                        cursorIndex2 = 0;
                        return;
                    }
                    cursorIndex2++;
                    return;
                }
                int itemType;
                if ((itemType = itemData[1] & 0xff) == 3 && flag != 76) {
                    // Item type 3 scrolls smoothly; speed builds by 1 per event up to 12 and eases
                    // back by 2 when no key is held.
                    if (phaseTimer > cellCount - 10) {
                        if ((heldKeys & 0x40004L) != 0L) {
                            scrollSpeed++;
                            if (scrollSpeed > 12) {
                                scrollSpeed = 12;
                            }
                        } else if ((heldKeys & 0x80100L) != 0L) {
                            scrollSpeed--;
                            if (scrollSpeed < -12) {
                                scrollSpeed = -12;
                            }
                        } else if (scrollSpeed > 0) {
                            scrollSpeed -= 2;
                            if (scrollSpeed < 0) {
                                scrollSpeed = 0;
                            }
                        } else if (scrollSpeed < 0) {
                            scrollSpeed += 2;
                            if (scrollSpeed > 0) {
                                scrollSpeed = 0;
                            }
                        }
                        scrollPos -= scrollSpeed;
                        // Scrolling stops at the top; no lower bound is applied here.
                        if (scrollPos <= 0) {
                            scrollPos = 0;
                            return;
                        }
                    }
                    break;
                }
                if (itemType == 3 && flag == 76) {
                    // On screen 76 a type 3 list always selects its last entry.
                    cursorIndex2 = itemData[2] - 1;
                }
                break;
            }
            default:
                break;
            }
            return;
        }
        // Events with low group 3 and no high nibble also post event 43 before the common
        // handling.
        if ((event & 0xf000f000) == 12288) {
            postEvent(43, 2, 0, 262472);
        }
        handleCommonEvent(dt, event, heldKeys, pressedKeys);
    }

    // ---- single countdown step each second of in-round time ----
    public final void updateCountdown(long dt, boolean tick) {
        elapsed += dt;
        if (elapsed >= nextSecond) {
            // nextSecond keeps growing while elapsed is reset to 0, so later ticks in this call
            // sequence need elapsed to catch up.
            nextSecond += 1000;
            String b;
            // The first tick, before a full second, shows the start countdown text; the next one
            // starts play and resets elapsed.
            if (elapsed < 1000) {
                b = getText(377);
                updateState(41, false);
            } else {
                if (appState == 4) {
                    updateState(39, false);
                } else {
                    updateState(48, false);
                }
                b = getText(370);
                elapsed = 0;
                state = 3;
                if (tick) {
                    startTimer(1000L);
                }
            }
            addText(b, 0, font, fontId, 88, 102, 1000, 0, 16776960, 4, 17);
        }
    }

    // ---- shows the player's result after an attempt ----
    // records the result and time, plays a sound by result and shows the grade
    public final void showResult(long dt, int event, long heldKeys, long pressedKeys) {

        if (!scoresLocked) {
            // Scores are only written while not locked; the clamping below still runs on whatever
            // value is stored.
            hitCounts[levelIndex][event & 0xfff] = scorePercent + baseScores[levelIndex];
            stageTimes[levelIndex][event & 0xfff] = displayTime;
        }

        // Stored results are kept in the range 0 to 100 even if the base score pushes them
        // outside.
        if (hitCounts[levelIndex][event & 0xfff] < 0) {
            hitCounts[levelIndex][event & 0xfff] = 0;
        }

        if (hitCounts[levelIndex][event & 0xfff] > 100) {
            hitCounts[levelIndex][event & 0xfff] = 100;
        }
        clearTexts();

        try {
            int grade = GameUtil.gradeIndex(hitCounts[levelIndex][event & 0xfff]);
            if (digitImages[grade] == null) {
                digitImages[grade] = GameUtil.loadImage(118 + grade);
            }
            // Three frames per grade in the grade strip.
            gradeFrame = grade * 3;
        } catch (Exception e) {
        }
        attemptActive = false;
        if (!careerMode) {

            sprites[2] = new Sprite(-29, 100, 33, 89, 500, 300, 20);
            if (scorePercent == 0) {
                addText(getText(371) + " " + scorePercent + "%", 0, font, fontId, sprites[2].targetX + 14,
                        sprites[2].targetY + 47 + 3 + 12, -1, 900, 16776960, 2, 17);
            }
            stageSprites[(event & 0xfff) - 1] = new Sprite(sprites[2].targetX + 14,
                                                           204 + cellHeight,
                                                           sprites[2].targetX + 14, sprites[2].targetY + 47 + getFontHeight() + 10, 600, 600, 36);
        }

        if (scorePercent < 50) {
            updateState(24, false);
        } else if (scorePercent >= 80) {
            updateState(25, false);
        } else {
            updateState(32, false);
        }

        // This reads the slot for appState while the writes above use event & 0xfff, so both must
        // name the same stage.
        if (hitCounts[levelIndex][appState] >= 98) {
            // 98 or more earns grade 3, 90 to 97 grade 2, 80 to 89 grade 1, anything lower 0.
            grades[levelIndex][appState - 1] = 3;
        } else if (hitCounts[levelIndex][appState] >= 90) {
            grades[levelIndex][appState - 1] = 2;
        } else if (hitCounts[levelIndex][appState] >= 80) {
            grades[levelIndex][appState - 1] = 1;
        } else {
            grades[levelIndex][appState - 1] = 0;
        }

        // Only career mode with a grade above 0 shows a trophy; otherwise the grade slides in from
        // the right.
        if (!careerMode || grades[levelIndex][appState - 1] <= 0) {

            sprites[5] = new Sprite(176, barY + 40, 176 - digitImages[gradeFrame / 3].getWidth() * 3 / 4, barY, 700, 0, 36);
            state = 7;
        } else {
            // Three trophies per stage, one per grade above 0; stage 2 grade 1 maps to slot 3.
            int trophySlot = (appState - 1) * 3 + grades[levelIndex][appState - 1] - 1;
            int trophyId = trophyIds[trophySlot];
            if (trophyImages[trophyId] == null) {
                try {
                    trophyImages[trophyId] = GameUtil.loadImage(145 + trophyId);
                } catch (Exception e) {
                }
            }
            addText(getText(349), 0, font, fontId, 88, 26, -1, 0, 16776960, 1, 17);
            blinkPhase = -250;

            state = 6;
            startTimer(3000L);
        }

        hasWon = true;
    }

    // ---- decides what follows once a result has been shown ----
    public final void checkStageEnd(long dt, int event, long heldKeys, long pressedKeys) {

        clearTexts();

        // With several players, the last one's result leads to the shared results screen rather
        // than straight to the next stage.
        if (levelCount > 1) {
            if (levelIndex == levelCount - 1) {
                setupRound(event);
                return;
            }
        }
        if (careerMode) {

            if (!nextStage(event)) {
                endGame();
            }

        } else if (waitingStart) {
            waitingStart = false;
            gradeFrame = 3;
            state = 0;

        } else {
            endGame();
        }
    }

    // ---- animates and shows the results of all players for one stage ----
    public final void updateRoundState(long dt, int event, long heldKeys, long pressedKeys) {
        int m = event & 0xFFF;
        int ap = 0;
        switch (roundState) {

        case 0:
            for (int p = 0; p < levelCount; p++) {
                if (bullets[p].state == 2) {
                    // Bars fill at 25 units per ms, so a 100% result (100000) takes 4 seconds.
                    if (!itemDone[p] && progress[p] < hitCounts[p][m] * 1000) {
                        progress[p] += dt * 25L;
                    }
                    if ((!itemDone[p]) && (progress[p] >= hitCounts[p][m] * 1000)) {

                        itemDone[p] = true;

                        progress[p] = hitCounts[p][m] * 1000;
                        // The count is taken only in the frame a bar finishes, so ap reaches
                        // levelCount only if the last bars finish together in that frame.
                        for (int q = 0; q < levelCount; q++) {
                            if (itemDone[q]) {
                                ap++;
                            }
                        }
                    }
                }
            }
            // The confirm key skips the animation unless input is locked; key bit 1 being down
            // cancels the skip.
            if (ap == levelCount || !inputLocked
                    && (pressedKeys & 0x100020L) > 0L && (pressedKeys & 0x1L) <= 0L) {
                clearTexts();

                for (int u = 0; u < levelCount; u++) {
                    bullets[u].finish();
                }

                // Jump every bar to its final value so skipped and finished animations end the
                // same.
                for (int u = 0; u < levelCount; u++) {
                    itemDone[u] = true;
                    progress[u] = hitCounts[u][m] * 1000;
                }

                for (int v = 0; v < levelCount; v++) {
                    addText("" + hitCounts[v][m] + "%" + helpText + "(" + GameUtil.formatTime(stageTimes[v][m]) + ")", 0, font, fontId,
                            bullets[v].targetX + 14, bullets[v].targetY + 47 + 5, -1, 0, 16776960,
                            1,
                            17);
                }
                // More than one best result means a shared win, so no single winner is named.
                if (countBest(appState) > 1) {

                    addText(getText(406), 0, font, fontId, 88,
                            bullets[0].targetY + 47 + 2 * getFontHeight() + 1, -1, 500, 16776960,
                            2,
                            17);
                } else {
                    helpText = getText(316);
                    addText(getText(375) + " "
                            + (winnerIndex + 1) + helpText + getText(416), 0, font, fontId, 88,
                            bullets[0].targetY + 47 + 2 * getFontHeight() + 1, -1, 500, 16776960,
                            2,
                            17);
                }
                startTimer(300L);
                roundState = 1;
            }
            break;
        case 1:

            if (!inputLocked &&
                    (pressedKeys & 0x100020L) > 0L) {
                for (int u = 0; u < levelCount; u++) {
                    bullets[u].leave(300, 100 + u * 100);
                }
                stageSprites[m - 1].leave(200, 0);
                roundState = 2;
                startTimer(500L);
            }
            break;
        case 2:
            // This reduces to !inputLocked, so the stage advances as soon as input unlocks, with
            // no key press needed.
            if (!(inputLocked && (!inputLocked || (pressedKeys & 0x100020L) <= 0L))) {
                if (!nextStage(event)) {
                    endGame();
                }
            }
            break;
        default:
            break;
        }
    }

    // ---- lines up the player markers for the results of a stage ----
    public final void setupRound(int event) {
        clearTexts();
        int x = sprites[3].targetX;
        int y = sprites[3].targetY;
        sprites[3] = new Sprite(x, y, 0, 0, 1000, 0, 20);
        for (int p = 1; p < levelCount + 1; p++) {
            // Spreads the markers symmetrically around x 88; marker p sits at an offset
            // proportional to p minus its mirror index. levelCount must be at least 2 or this
            // divides by zero.
            int targetX = 88 + (p - (levelCount + 1 - p)) * Math.min(levelCount, 3) * 29 * 3 / 4 / (levelCount - 1) - 14;
            int startX = -29;
            // Markers in the right half enter from the right edge, the rest from the left.
            if (p > levelCount + 1 >> 1) {
                startX = 205;
            }
            // Each marker starts 250 ms after the previous one.
            bullets[p - 1] = new Sprite(startX, 60, targetX, 60, 700, 500 + p * 250, 20);
        }
        stageSprites[(event & 0xfff) - 1] = new Sprite(176, 4, 176 - cellWidth, 4, 300, 600, 20);
        int stage = event & 0xfff;
        winnerIndex = findWinner(stage);
        for (int k = 0; k < itemDone.length; k++) {
            itemDone[k] = false;
        }
        for (int k = 0; k < progress.length; k++) {
            progress[k] = 0;
        }
        roundState = 0;
        state = 8;
    }

    // ---- best player of a stage; a tie goes to the one with more time left ----
    public static final int findWinner(int stage) {
        int best = -1;
        int bestScore = -1;
        int[] tiedScores = new int[levelCount];
        int[] tiedPlayers = new int[levelCount];
        int tieCount = 0;
        for (int p = 0; p < tiedScores.length; p++) {
            tiedScores[p] = -1;
            tiedPlayers[p] = -1;
        }
        for (int p = 0; p < levelCount; p++) {
            // Strict comparison keeps the lowest-index player among equal scores as best.
            if (hitCounts[p][stage] > bestScore) {
                bestScore = hitCounts[p][stage];
                best = p;
            }
        }
        // Slot 0 holds the best player; ties found below follow in player order.
        tiedScores[0] = bestScore;
        tiedPlayers[0] = best;
        tieCount++;
        for (int p = 0; p < levelCount; p++) {
            if (p != best && hitCounts[p][stage] == bestScore) {
                tiedScores[tieCount] = hitCounts[p][stage];
                tiedPlayers[tieCount] = p;
                tieCount++;
            }
        }
        int winner;
        if (tieCount > 1) {
            int fastest = -1;
            int mostTime = -1;
            for (int k = 0; k < tieCount; k++) {
                // Among tied players, the one with the most time left wins; on equal time the
                // earlier one keeps it.
                if (stageTimes[tiedPlayers[k]][stage] > mostTime) {
                    mostTime = stageTimes[tiedPlayers[k]][stage];
                    fastest = tiedPlayers[k];
                }
            }
            winner = fastest;
        } else {
            winner = best;
        }
        return winner;
    }

    // ---- moves to the next player, or to the next stage after the last one ----
    public final boolean nextStage(int event) {
        boolean next = true;
        if (appState != 5) {

            // After the last player the stage advances and player 0 goes again; stage 5 is the
            // last.
            if (levelCount == 1 || levelIndex == levelCount - 1) {
                levelIndex = 0;
                appState++;
                state = 0;
                actionMode = 0;
                dirty = false;
                setStateFlag(appState);
            } else {
                gradeFrame = 3;
                levelIndex++;
                state = 0;
            }
        } else {
            next = false;
        }
        return next;
    }

    // ---- counts down the attempt timer and handles the timeout ----
    public final boolean tickRoundTimer(long dt) {
        remainingTime -= (int) dt;
        displayTime = remainingTime;
        if (remainingTime <= 0) {
            displayTime = 0;
            remainingTime = 0;
            // Stage 4 handles timeouts by bonus mode instead of ending the attempt.
            if (appState != 4) {
                if (appState == 2) {
                    // In stage 2 a timeout scales the result by penaltyFactor; penaltyFactor 50000
                    // halves it.
                    setPercent(scorePercent * penaltyFactor / 100000);
                }
                addText(getText(372) + helpText, 0, font, fontId, 88, 26, -1, 0, 16776960, 2, 17);
                state = 4;
                startTimer(2500L);
                return false;
            }
            // Bonus mode 0 shows the final message once; finalShown stops it repeating.
            if (bonusMode == 0 && !finalShown) {
                showFinalMessage();
                return true;
            }
            // Bonus mode 2 halves the result once and locks input.
            if (bonusMode == 2 && !lockedInput) {
                setPercent(scorePercent >> 1);
                addText(getText(372) + helpText + extraText, 0, font, fontId, 88, 26, -1, 0, 16776960, 2, 17);
                lockedInput = true;
                timerActive = false;
                startTimer(1000L);
                return true;
            }
        }
        return true;
    }

    public final void showFinalMessage() {
        addText(getText(401), 0, font, fontId, 88, 102, 2000, 0,
                0xffff00, 4, 17);
        addText(getText(370), 0, font, fontId, 88, 102, 1000, 20,
                0xffff00, 4, 17);
        finalShown = true;
        timerActive = false;
        startTimer(2000L);
    }

    // ---- advances all sprites and drops the finished markers ----
    public final void updateSprites(long dt) {
        int i;
        if (sprites != null) {
            // Loop bounds assume at least 11 sprites, 5 buttons, 5 markers and 4 stage sprites.
            for (i = 0; i < 11; i++) {
                if (sprites[i] != null) {
                    sprites[i].update(dt);
                }
            }
        }
        if (buttons != null) {
            for (i = 0; i < 5; i++) {
                if (buttons[i] != null) {
                    buttons[i].update(dt);
                }
            }
        }
        if (bullets != null) {
            for (i = 0; i < 5; i++) {
                if (bullets[i] != null) {
                    bullets[i].update(dt);
                    // State 6 marks a sprite that has left the screen, so its slot is freed.
                    if (bullets[i].state == 6) {
                        bullets[i] = null;
                    }
                }
            }
        }
        if (stageSprites != null) {
            for (i = 0; i < 4; i++) {
                if (stageSprites[i] != null) {
                    stageSprites[i].update(dt);
                    if (stageSprites[i].state == 6) {
                        stageSprites[i] = null;
                    }
                }
            }
        }
        resetTimer();
    }

    private static void initArrays() {
        if (textActive == null) {
            textActive = new boolean[10];
            textVisible = new boolean[10];
            textAge = new long[10];
            textLife = new long[10];
            textDelay = new long[10];
            textEffect = new int[10];
            textXPos = new int[10];
            textYPos = new int[10];
            textWidth = new int[10];
            textHeight = new int[10];
            textAlign = new int[10];
            textFontIds = new int[10];
            textColor = new int[10];
            textType = new int[10];
            textFonts = new Font[10];
            // Ten text slots share these parallel arrays, indexed by slot.
            textLines = new String[10][1];
        }
    }

    public static final void clearTexts() {
        int i;
        initArrays();
        for (i = 0; i < textActive.length; i++) {
            textActive[i] = false;
            textFonts[i] = null;
            textLines[i] = null;
        }
    }

    // ---- puts a text in the first free slot; type 0 uses the system font ----
    public final void addText(String txt, int type, Font font, int fontIndex, int x, int y, int duration, int delay, int color, int effect, int anchor) {
        int i;
        initArrays();
        // The loop increments i past the slot it tests, so on exit i is one beyond the first free
        // slot; 10 means all ten slots are busy.
        for (i = 0; (i < 10) && (textActive[i++]); ) {
            ;
        }
        if (i == 10) {
            return;
        }
        // Undo the extra increment so i points at the free slot found.
        i--;

        textActive[i] = true;

        // A text with a delay stays hidden until updateTexts has counted the delay down.
        textVisible[i] = delay <= 0;

        textFontIds[i] = fontIndex;
        textType[i] = type;

        textAlign[i] = anchor;
        // Positions are kept as fixed point with 10 fraction bits, so 88 becomes 90112; drawTexts
        // shifts right by 10 to get pixels.
        textXPos[i] = x << 10;
        textYPos[i] = y << 10;

        textColor[i] = color;

        textEffect[i] = effect;

        textAge[i] = 0L;
        textLife[i] = duration;

        textDelay[i] = delay;
        textFonts[i] = font;
        textLines[i] = GameUtil.splitLines(txt);

        int w = 0;
        if (type == 0) {
            for (int k = 0; k < textLines[i].length; k++) {

                if (font.stringWidth(textLines[i][k]) >= w) {

                    w = font.stringWidth(textLines[i][k]);
                }
            }
            textWidth[i] = w;
            textHeight[i] = font.getHeight();
        } else {

            for (int k = 0; k < textLines[i].length; k++) {
                if (measureText(fontIndex, textLines[i][k]) >= w) {
                    w = measureText(fontIndex, textLines[i][k]);
                }
            }

            // One extra pixel of width covers the 1-pixel offset that drawTexts applies to
            // custom-font lines.
            textWidth[i] = w + 1;
            textHeight[i] = getFontHeight();

            if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
                // Centres a multi-line block: with 3 lines of height 12, y moves up by 12 before
                // the shift to fixed point.
                textYPos[i] = y - (textHeight[i] * (textLines[i].length - 1) >> 1) << 10;
            }

            if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {

                // Bottom-anchored blocks move up by the height of all but the last line, so the
                // last line sits on y.
                textYPos[i] -= textHeight[i] * (textLines[i].length - 1) << 10;
            }
        }
        resetTimer();
    }

    public static final void updateTexts(long dt) {

        for (int i = 0; i < textActive.length; i++) {

            if (textActive[i]) {

                if (textDelay[i] > 0L) {
                    textDelay[i] -= dt;
                } else {
                    textAge[i] += dt;

                    // A life of -1 keeps the text until clearTexts or another reset removes it.
                    if ((textAge[i] > textLife[i]) && (textLife[i] != -1L)) {

                        textActive[i] = false;
                    }
                    // effect 2 blinks
                    if (textEffect[i] == 2) {
                        // Visible for the first 350 ms of every 700 ms cycle.
                        textVisible[i] = (textAge[i] % 700L / 350L == 0L);
                    }
                    // effect 4 rises over its lifetime
                    if (textEffect[i] == 4) {
                        // 10240 is 10 pixels in fixed point, spread over the life, so the text
                        // rises 10 pixels in total; a life of 0 or -1 here would divide by zero or
                        // move it downward.
                        textYPos[i] = (int) (textYPos[i] - 10240L * dt / textLife[i]);
                    }
                }
            }
        }
    }

    public static final void drawTexts(Graphics g) {
        for (int i = 0; i < textActive.length; i++) {
            if (textActive[i] && textVisible[i]) {
                int yy = 0;
                if (textType[i] == 0) {
                    g.setFont(textFonts[i]);
                    int yyy = 0;
                    for (int k = 0; k < textLines[i].length; k++) {
                        g.setColor(textColor[i]);
                        g.drawString(textLines[i][k],
                                     textXPos[i] >> 10,
                                     (textYPos[i] >> 10) + yyy,
                                     textAlign[i]);
                        yyy += textHeight[i];
                    }
                } else {
                    for (int k = 0; k < textLines[i].length; k++) {
                        drawText(g, textFontIds[i], textLines[i][k], (textXPos[i] >> 10) + 1, (textYPos[i] >> 10) + yy + 1, textAlign[i]);

                        yy += textHeight[i];
                    }
                }
            }
        }
    }

    // moves the most recently added text
    public static final void setTextPosition(int x, int y) {
        int i = 0;
        while (textActive[i++]) {

        }
        // The loop stops one past the first inactive slot; stepping back two lands on the slot
        // before it. This assumes slots are filled from 0 with no gaps, and with slot 0 inactive
        // the index becomes -1.
        i -= 2;
        textXPos[i] = x << 10;
        textYPos[i] = y << 10;

        if ((textAlign[i] & Graphics.VCENTER) == Graphics.VCENTER) {
            textYPos[i] = y - (textHeight[i] * (textLines[i].length - 1) >> 1) << 10;
        }

        if ((textAlign[i] & Graphics.BOTTOM) == Graphics.BOTTOM) {
            textYPos[i] -= textHeight[i] * (textLines[i].length - 1) << 10;
        }
    }

    public static final void setPercent(int value) {
        scorePercent = value;
        // Results are always clamped to 0 to 100.
        scorePercent = Math.max(0, Math.min(100, scorePercent));
    }

    // ---- scrolls the list with the up and down keys ----
    public static final void adjustScroll(long keyState) {
        if (!inputLocked && listState == 2) {
            if ((keyState & 262148L) > 0L) {

                scrollOffset -= 4;
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                    return;
                }
            } else if ((keyState & 524544L) > 0L) {

                scrollOffset += 4;
                // Keeps the last line of content at the bottom of the list; if the content is
                // shorter than the list this goes negative.
                if (scrollOffset > contentHeight - listHeight) {

                    scrollOffset = contentHeight - listHeight;
                }
            }
        }
    }
}
