import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    int counter;
    public int bonus;
    public int total;
    int offsetX;
    int offsetY;
    private long elapsedMillis;
    boolean paused;
    boolean needsRedraw;
    private int mode;
    private int subMode;
    private int[] cellStates;
    public int direction;
    protected int keyState;
    boolean running;
    public int[] highScores;
    private static boolean scoresLocked;
    private static boolean waitingStart;
    private static boolean finished;
    private static final int[] ROW_STARTS;
    private static int blinkPhase;
    private static SlidingPanel[] sprites;
    private static int levelIndex;
    private static int levelCount;
    private static int bonusCount;
    private static int cellCount;
    private static Font font;
    private static int textX;
    private static int lineStart;
    private static int lineEnd;
    private static boolean bonusActive;
    private static int baseScore;
    public static int combo;
    private static int displayTime;
    private static int scoreDisplay;
    private static boolean rewardGiven;
    private static int state;
    private static boolean dirty2;
    private static boolean allDone;
    private static String[] labels;
    private static int listHeight;
    private static int contentHeight;
    private static int listTop;
    private static int scrollOffset;
    private static int listState;
    private static boolean levelCleared;
    private static int listBgColor;
    private static boolean hasWon;
    private static SlidingPanel[] buttonSprites;
    private static int[] progress;
    private static boolean[] itemDone;
    private static Image[] sprites2;
    private static int barY;
    private static int animTick;
    private static String helpText;
    public static int[][] hitCounts;
    public static int[][] colorTable;
    private static int[] choiceIndex;
    private static int[][] answerRecord;
    private static int[] achievements;
    private static int[] optionCounts;
    private static Cursor arrowSprite;
    private static boolean hudVisible;
    private static int blinkTimer2;
    private static int blankColor;
    private static int menuIndex;
    private static int roundNumber;
    private static int[] sequenceNotes;
    private static int[] answerNotes;
    private static boolean answered2;
    private static int phaseTimer2;
    private static int popupIndex;
    private static boolean awaitingInput;
    private static int lastInputTime;
    private static int currentRound;
    private static boolean needsRefresh;
    private static int bonusType;
    private static int cursorSlot;
    private static int minSpeed;
    private static int clipLimit;
    private static int[] slotSpeeds;
    private static int speedFactor;
    private static int[] columnY;
    private static boolean autoPlay;
    private static int[] slotIndex;
    private static int[] bottomIndex;
    private static int[][] cellsA;
    private static int[][] cellsB;
    private static int[] moveCounts;
    private static boolean[] rowLocked;
    private static int[][] cellsC;
    private static int flashTimer;
    private static boolean flashOn;
    private static boolean optionEnabled;
    private static boolean lockedInput;
    private static int lastSlot;

    /**
     * Per-frame update for the column-stopping round game, driven by the shared state machine: 0
     * set up, 1 list, 2 countdown, 3 play, 4 wait, 5 result, 6 intro, 7 dialog, 8 round state.
     * delta is elapsed milliseconds.
     */
    public final void updateRound(long delta, int stage, long keysHeld, long keysPressed) {
        // Cleared every frame and set again only while some column is still scrolling, so it reads
        // true only for frames that moved a column.
        autoPlay = false;
        switch (state) {
            case 0:
                startLevel(stage);
                initBoard(levelIndex);
                break;
            case 1:
                if (handleListInput(delta, stage, keysHeld, keysPressed)) {
                    return;
                }
                // Width of the current animation frame fixes the panel's x end point: a frame 40
                // wide gives 176 - 30 = 146.
                sprites[5] = new SlidingPanel(176, barY + 40, 176 - sprites2[animTick / 3].getWidth() * 3 / 4, barY, 700, 500, 36);
                state = 2;
                break;
            case 2:
                if (tick(delta, stage, keysHeld, keysPressed)) {
                    return;
                }
                updateCountdown(delta, false);
                break;
            case 3:
                {
                    boolean timerRunning = true;
                    // The round timer is not run once the reward is set, or once both the option
                    // and the lock flags are set.
                    if (!rewardGiven && (!optionEnabled || !lockedInput)) {
                        timerRunning = tickRoundTimer(delta);
                    }
                    // Timer expiry in the stop phase raises optionEnabled, which the switch below
                    // turns into the bonus phase on this same frame.
                    if (!timerRunning && bonusType == 0) {
                        optionEnabled = true;
                        rewardGiven = false;
                        startTimer(1000);
                    }
                    // Timer expiry in the final phase sets lockedInput, which hands over to state
                    // 4 further down once not allDone.
                    if (!timerRunning && bonusType == 2) {
                        lockedInput = true;
                        rewardGiven = false;
                        startTimer(1000);
                    }
                    // Flash toggles every 100 ms: 250 ms of frames flips it twice with 50 ms left
                    // over.
                    flashTimer = (int) (flashTimer - delta);
                    if (flashTimer <= 0) {
                        flashTimer = 100;
                        flashOn = !flashOn;
                    }
                    switch (bonusType) {
                        case 0:
                            if (needsRefresh && (!allDone && !rewardGiven)) {
                                assignTiles();
                            }
                            // each key press stops the next spinning column
                            if (!allDone && (0x100020 & keysPressed) > 0
                                    && (keysPressed & 1) <= 0) {
                                // The stopped column is the one under cursorSlot; columns left of
                                // it are already stopped.
                                updateState(38, false);
                                int tile = slotIndex[cursorSlot];
                                // Column positions are scaled by 1000. Below the midpoint between
                                // minSpeed and clipLimit the column settles back to its previous
                                // tile rather than forward: minSpeed 10 and clipLimit 50 give a
                                // threshold of 30000.
                                if (columnY[cursorSlot] < ((clipLimit + minSpeed) * 1000
                                        >> 1)) {
                                    tile = bottomIndex[cursorSlot];
                                    // rowLocked false makes the column move down to minSpeed in
                                    // the loop below rather than up to clipLimit.
                                    rowLocked[cursorSlot] = false;
                                }
                                cellsA[cursorSlot][currentRound] = cellsC[cursorSlot][tile];
                                cursorSlot++;
                                // After the fourth column the round is scored: 25 points per
                                // column matching cellsB, so 100 is a full match.
                                if (cursorSlot >= 4) {
                                    cursorSlot = 0;
                                    int points = 0;
                                    for (int row = 0; row < 4; row++) {
                                        if (cellsA[row][currentRound] == cellsB[row][currentRound]) {
                                            points += 25;
                                        }
                                    }
                                    moveCounts[currentRound] = points;
                                    scoreDisplay += points;
                                    // The percentage shown is the running average per finished
                                    // round: 175 points after two rounds gives 87.
                                    setPercent(scoreDisplay / (currentRound + 1));
                                    // currentRound is not advanced here. Only the fourth round
                                    // sets rewardGiven and the shorter 500 ms timer.
                                    if ((currentRound + 1) == 4) {
                                        rewardGiven = true;
                                        startTimer(500);
                                    } else {
                                        startTimer(1500);
                                        rewardGiven = false;
                                        needsRefresh = true;
                                    }
                                }
                            }
                            // Columns from cursorSlot on keep spinning. Stopped columns ease up to
                            // clipLimit when locked, otherwise down to minSpeed, and both clamp at
                            // their target.
                            for (int slot = 0; slot < 4; slot++) {
                                if (slot >= cursorSlot
                                        && !allDone) {
                                    if (!allDone) {
                                        // Speed step: delta*speed*30/100000. 16 ms at speed 500
                                        // adds 2 units, in thousandths of a position. The product
                                        // is done in long so it cannot overflow int.
                                        columnY[slot] = (int) (columnY[slot] + ((((delta * ((long) slotSpeeds[slot])) * 30) / 1000) / 100));
                                        autoPlay = true;
                                        if (columnY[slot] > (clipLimit * 1000)) {
                                            // Wrapping subtracts the clipLimit-minSpeed span and
                                            // steps the tile index cyclically over 0 to 3, keeping
                                            // the previous tile in bottomIndex.
                                            columnY[slot] -= (clipLimit - minSpeed) * 1000;
                                            bottomIndex[slot] = slotIndex[slot];
                                            slotIndex[slot] = slotIndex[slot] + 1;
                                            if (slotIndex[slot] >= 4) {
                                                slotIndex[slot] = 0;
                                            }
                                        }
                                    }
                                } else if (rowLocked[slot]) {
                                    if (columnY[slot] < (clipLimit * 1000)) {
                                        columnY[slot] = (int) (columnY[slot] + ((((delta * ((long) slotSpeeds[slot])) * 30) / 1000) / 100));
                                        if (columnY[slot] >= (clipLimit * 1000)) {
                                            columnY[slot] = (clipLimit * 1000);
                                            if (rewardGiven) {
                                                showFinalMessage();
                                            }
                                        }
                                    }
                                } else if (columnY[slot] > (minSpeed * 1000)) {
                                    columnY[slot] = (int) (columnY[slot] - ((((delta * ((long) slotSpeeds[slot])) * 30) / 1000) / 100));
                                    if (columnY[slot] <= (minSpeed * 1000)) {
                                        columnY[slot] = (minSpeed * 1000);
                                        if (rewardGiven) {
                                            showFinalMessage();
                                        }
                                    }
                                }
                            }
                            // Entering the bonus adds 5000 to baseScore and shows it through
                            // displayTime. optionEnabled is cleared so this happens once.
                            if (optionEnabled && !allDone) {
                                bonusType = 1;
                                baseScore += 5000;
                                displayTime = baseScore;
                                optionEnabled = false;
                            }
                            return;
                        case 1:
                            // fill every empty cell, then score the rounds that were left unfinished
                            for (int column = 0; column < 4; column++) {
                                for (int row = 0; row < 4; row++) {
                                    if (cellsA[row][column] != -1) {
                                        cellsC[row][column] = cellsA[row][column];
                                    } else {
                                        int tile;
                                        if (column == currentRound) {
                                            tile = slotIndex[row];
                                            if (columnY[row] < (((clipLimit + minSpeed) * 1000) >> 1)) {
                                                tile = bottomIndex[row];
                                            }
                                        } else {
                                            tile = cellsC[row][GameUtil.random(4)];
                                            // This loop ends only if the row's four cellsC entries
                                            // are not all equal to cellsB[row][column].
                                            while (tile == cellsB[row][column]) {
                                                tile = cellsC[row][GameUtil.random(4)];
                                            }
                                        }
                                        cellsC[row][column] = tile;
                                    }
                                }
                            }
                            // Only rounds with an empty cell, from currentRound on, are scored.
                            // The first complete round ends the pass.
                            for (int round = currentRound; round < 4; round++) {
                                boolean incomplete = false;
                                for (int row = 0; row < 4; row++) {
                                    if (cellsA[row][round] == -1) {
                                        incomplete = true;
                                        break;
                                    }
                                }
                                if (!incomplete) {
                                    break;
                                }
                                int points = 0;
                                for (int row = 0; row < 4; row++) {
                                    if (cellsA[row][round] == cellsB[row][round]) {
                                        points += 25;
                                    }
                                }
                                moveCounts[round] = points;
                                scoreDisplay += points;
                                setPercent(scoreDisplay / (round + 1));
                            }
                            // After this, currentRound is 4, so case 2 writes to column 4 of
                            // cellsA and cellsB. Those arrays must be at least 5 wide.
                            currentRound = 4;
                            for (int slot = 0; slot < 4; slot++) {
                                columnY[slot] = (clipLimit * 1000);
                                slotIndex[slot] = 0;
                                rowLocked[slot] = true;
                            }
                            cursorSlot = 0;
                            bonusType = 2;
                            startTimer(500);
                            assignTiles();
                            return;
                        case 2:
                            // In the final phase one press stops all four columns together, and
                            // all follow column 0's half-way test.
                            if (!allDone && (0x100020 & keysPressed) > 0) {
                                int row;
                                updateState(38, false);
                                rowLocked[0] = true;
                                if (columnY[0] < (((clipLimit + minSpeed) * 1000) >> 1)) {
                                    rowLocked[0] = false;
                                }
                                for (row = 1; row < 4; row++) {
                                    rowLocked[row] = rowLocked[0];
                                }
                                for (row = 0; row < 4; row++) {
                                    if (rowLocked[row]) {
                                        cellsA[row][currentRound] = cellsC[row][slotIndex[row]];
                                    } else {
                                        cellsA[row][currentRound] = cellsC[row][bottomIndex[row]];
                                    }
                                }
                                // lastSlot is the round whose pattern is shown. The check reads
                                // rowLocked[cursorSlot], which is 0 here because case 1 reset it.
                                lastSlot = bottomIndex[0];
                                if (rowLocked[cursorSlot]) {
                                    lastSlot = slotIndex[0];
                                }
                                for (row = 0; row < 4; row++) {
                                    cellsB[row][currentRound] = cellsB[row][lastSlot];
                                }
                                // Shown percentage is the mean of combo and that round's score,
                                // halved by a shift: 80 and 50 give 65.
                                setPercent((combo + moveCounts[lastSlot]) >> 1);
                                sprites[10].moveTo(500, 500);
                                startTimer(1000);
                                addText(getText(400), 0, font, textX, 88, 26, -1, 1000, 16776960, 2, 17);
                                rewardGiven = true;
                                needsRefresh = false;
                            }
                            // columns still moving towards their stop position
                            int moving = 4;
                            for (int slot = 0; slot < 4; slot++) {
                                if (allDone) {
                                    if (rowLocked[slot]) {
                                        if (columnY[slot] < (clipLimit * 1000)) {
                                            columnY[slot] = (int) (columnY[slot] + (((((long) speedFactor) * delta) * 30) / 1000) / 100);
                                            if (columnY[slot] >= (clipLimit * 1000)) {
                                                columnY[slot] = (clipLimit * 1000);
                                                if (rewardGiven) {
                                                    moving--;
                                                }
                                            }
                                        }
                                    } else if (columnY[slot] > (minSpeed * 1000)) {
                                        columnY[slot] = (int) (columnY[slot] - (((((long) speedFactor) * delta) * 30) / 1000) / 100);
                                        if (columnY[slot] <= (minSpeed * 1000)) {
                                            columnY[slot] = (minSpeed * 1000);
                                            if (rewardGiven) {
                                                moving--;
                                            }
                                        }
                                    }
                                } else if (!allDone) {
                                    columnY[slot] = (int) (columnY[slot] + (((((long) speedFactor) * delta) * 30) / 1000) / 100);
                                    autoPlay = true;
                                    if (columnY[slot] > (clipLimit * 1000)) {
                                        columnY[slot] -= (clipLimit - minSpeed) * 1000;
                                        bottomIndex[slot] = slotIndex[slot];
                                        slotIndex[slot] = slotIndex[slot] + 1;
                                        if (slotIndex[slot] >= 4) {
                                            slotIndex[slot] = 0;
                                        }
                                    }
                                }
                            }
                            if (moving == 0) {
                                lockedInput = true;
                                startTimer(500);
                            }
                            if (lockedInput && !allDone) {
                                copyRowFrom(lastSlot, levelIndex);
                                startTimer(2500);
                                state = 4;
                                lockedInput = false;
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                }
            case 4:
                if (allDone && (!allDone || (keysPressed & 1048608) <= 0)) {
                    if (allDone) {
                        return;
                    }
                } else {
                    allDone = false;
                }
                state = 5;
                break;
            case 5:
                showResult(delta, stage, keysHeld, keysPressed);
                break;
            case 6:
                if (updateIntro(delta, stage, keysHeld, keysPressed)) {
                    return;
                }
                state = 7;
                break;
            case 7:
                if (updateDialog(delta, stage, keysHeld, keysPressed)) {
                    return;
                }
                checkStageEnd(delta, stage, keysHeld, keysPressed);
                break;
            case 8:
                updateRoundState(delta, stage, keysHeld, keysPressed);
                break;
            default:
                break;
        }
    }

    /**
     * Records round index's four tiles into answerRecord[slotIndex]. Negative cells are stored as
     * -1. index -1 clears the record, -2 fills it with one random value from 0 to 5, and other
     * negatives leave it unchanged.
     */
    public static final void copyRowFrom(int index, int slotIndex) {
        int i;
        if (index >= 0) {
            for (i = 0; i < 4; i++) {
                if (cellsA[i][index] >= 0) {
                    answerRecord[slotIndex][i] = cellsA[i][index];
                } else {
                    answerRecord[slotIndex][i] = -1;
                }
            }
        } else if (index == -1) {
            for (i = 0; i < 4; i++) {
                answerRecord[slotIndex][i] = -1;
            }
        } else if (index == -2) {
            int randomValue = GameUtil.random(6);
            for (i = 0; i < 4; i++) {
                answerRecord[slotIndex][i] = randomValue;
            }
        }
    }

    /**
     * Same outer state machine as updateRound, but state 3 runs the repeat-the-sequence game
     * through menuIndex: 0 playback, 1 input, 2 next round.
     */
    public final void updateMenuState(long delta, int stage, long keysHeld, long keysPressed) {
        switch (state) {
            case 0:
                startLevel(stage);
                initChallenge();
                break;
            case 1:
                if (handleListInput(delta, stage, keysHeld, keysPressed)) {
                    return;
                }
                sprites[5] = new SlidingPanel(176, barY + 40, 176 - sprites2[animTick / 3].getWidth() * 3 / 4, barY, 700, 500, 36);
                state = 2;
                break;
            case 2:
                if (tick(delta, stage, keysHeld, keysPressed)) {
                    return;
                }
                updateCountdown(delta, false);
                break;
            case 3:
                if (allDone) {
                    return;
                }
                // In the input phase, timer expiry ends the frame early. Otherwise the frame
                // continues.
                if (menuIndex == 1 && !tickRoundTimer(delta)) {
                    return;
                }
                switch (menuIndex) {
                    case 0:
                        // play back the sequence, one note every 1200 ms
                        phaseTimer2 = (int) (phaseTimer2 + delta);
                        // Each note lights for 800 ms of its 1200 ms slot. popupIndex is 1-based:
                        // note 2 lights from 1200 to 2000 ms.
                        if (phaseTimer2 < (((popupIndex - 1) * 1200) + 800)) {
                            answered2 = true;
                        } else {
                            answered2 = false;
                        }
                        if (phaseTimer2 > (popupIndex * 1200)) {
                            popupIndex++;
                            // sequenceNotes needs a -1 sentinel after the last note. Reading it
                            // ends playback and opens the input phase.
                            if (sequenceNotes[popupIndex] >= 0) {
                                updateState(33 + sequenceNotes[popupIndex], false);
                            }
                            if (sequenceNotes[popupIndex] == -1) {
                                clearTexts();
                                addText(new StringBuffer().append(getText(410)).append(helpText).append(getText(412)).append(helpText).append("(").append(roundNumber).append(" ").append(getText(415)).append(")").toString(), 0, font, textX, 88, 100, 1250, 0, 16776960, 4, 17);
                                answered2 = false;
                                phaseTimer2 = 0;
                                popupIndex = 1;
                                menuIndex = 1;
                            }
                        }
                        return;
                    case 1:
                        phaseTimer2 = (int) (phaseTimer2 + delta);
                        if (phaseTimer2 > (lastInputTime + 350)) {
                            answered2 = false;
                        }
                        // A pressed note is checked 400 ms after input, and answered2 lights it
                        // for the first 350 ms. Until then further presses are ignored.
                        if (awaitingInput && phaseTimer2 > (((lastInputTime + 350) + 50))) {
                            popupIndex++;
                            awaitingInput = false;
                            answered2 = false;
                            lastInputTime = 0;
                            boolean correct = true;
                            // Every note entered so far is compared, so one mistake anywhere fails
                            // the game.
                            for (int note = 1; note <= popupIndex - 1; note++) {
                                if (sequenceNotes[note] != answerNotes[note]) {
                                    correct = false;
                                }
                            }
                            if (!correct) {
                                clearTexts();
                                addText(getText(413), 0, font, textX, 88, 26, -1, 0, 16776960, 2, 17);
                                answered2 = false;
                                startTimer(2500);
                                state = 4;
                            } else if (popupIndex == roundNumber + 1) {
                                // The reward grows 12.5 percent per completed length above 2, with
                                // at least 1: length 10 gives 100.
                                setPercent(GameUtil.max(((roundNumber - 2) * 125) / 10, 1));
                                answered2 = false;
                                // Round length 10 is the last, so the count shown is roundNumber-1
                                // out of 8.
                                if (roundNumber >= 10) {
                                    addText(getText(414), 0, font, textX, 88, 26, -1, 0, 16776960, 2, 17);
                                    startTimer(2500);
                                    state = 4;
                                } else {
                                    clearTexts();
                                    addText(new StringBuffer().append(getText(411)).append(" ").append(getText(412)).append(helpText).append(" (").append((roundNumber - 2) + 1).append("/").append(8).append(")").toString(), 0, font, textX, 88, 100, 1500, 0, 16776960, 4, 17);
                                    startTimer(1200);
                                    menuIndex = 2;
                                    nextChallenge();
                                }
                            }
                        }
                        if (!awaitingInput) {
                            boolean isInput = false;
                            // Each mask combines two key bits, so two keys select each of the four
                            // notes.
                            if ((keysPressed & 262148) > 0) {
                                answerNotes[popupIndex] = 0;
                                isInput = true;
                            }
                            if ((keysPressed & 131136) > 0) {
                                answerNotes[popupIndex] = 1;
                                isInput = true;
                            }
                            if ((keysPressed & 524544) > 0) {
                                answerNotes[popupIndex] = 2;
                                isInput = true;
                            }
                            if ((keysPressed & 65552) > 0) {
                                answerNotes[popupIndex] = 3;
                                isInput = true;
                            }
                            if (isInput) {
                                updateState(33 + answerNotes[popupIndex], false);
                                lastInputTime = phaseTimer2;
                                answered2 = true;
                                awaitingInput = true;
                            }
                        }
                        return;
                    case 2:
                        if (roundNumber == 2) {
                            nextChallenge();
                            startTimer(2000);
                        }
                        if (!allDone) {
                            menuIndex = 0;
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case 4:
                // A press of the keys in 1048608 with bit 1 clear leaves the wait. With allDone
                // false it moves on at once.
                if (allDone && (!allDone || (keysPressed & 1048608) <= 0 || (keysPressed & 1) > 0)) {
                    if (allDone) {
                        return;
                    }
                } else {
                    allDone = false;
                }
                state = 5;
                break;
            case 5:
                showResult(delta, stage, keysHeld, keysPressed);
                break;
            case 6:
                if (updateIntro(delta, stage, keysHeld, keysPressed)) {
                    return;
                }
                state = 7;
                break;
            case 7:
                if (updateDialog(delta, stage, keysHeld, keysPressed)) {
                    return;
                }
                checkStageEnd(delta, stage, keysHeld, keysPressed);
                break;
            case 8:
                updateRoundState(delta, stage, keysHeld, keysPressed);
                break;
            default:
                break;
        }
    }

    /**
     * Returns false once the intro is dismissed by a press, or right away when allDone is false,
     * and then rebuilds panel 5 with no delay.
     */
    public static final boolean updateIntro(long delta, int stage, long keysHeld, long keysPressed) {
        blinkPhase = (int) (blinkPhase + delta);
        // blinkPhase cycles -250 to 250, so its sign gives a 250 ms on/off blink.
        if (blinkPhase >= 250) {
            blinkPhase = -250;
        }
        if ((keysPressed & 1048608) > 0 && (keysPressed & 1) <= 0 || !allDone) {
            clearTexts();
            sprites[5] = new SlidingPanel(176, barY + 40, 176 - sprites2[animTick / 3].getWidth() * 3 / 4, barY, 700, 0, 36);
            return false;
        }
        return true;
    }

    public final boolean updateDialog(long delta, int stage, long keysHeld, long keysPressed) {
        // The result text is built once, when panel 5 first reaches state 2. dirty2 stops it being
        // rebuilt every frame.
        if (sprites[5].state == 2 && !dirty2) {
            // The message is chosen by rank from a pair of texts: rank r picks 341+2r or 342+2r.
            String text = getText(341 + (GameUtil.rank(hitCounts[levelIndex][stage & 4095]) * 2) + GameUtil.random(2));
            if (!bonusActive) {
                text = new StringBuffer().append(text).append(helpText).append(getText(409)).toString();
            }
            startScroll(text, 16, getFontHeight() * 2, 1);
            dirty2 = true;
        }
        if (!hasWon) {
            return false;
        }
        // Leaves hasWon set, and the dialog running, only until panels 5 and 3 have both reached
        // state 5. When this level is the last of several, panel 5 alone decides.
        if (!((levelCount != 1 && levelIndex == levelCount - 1 || sprites[5].state != 5 || sprites[3].state != 5)
                && (levelCount <= 1 || levelIndex != levelCount - 1 || sprites[5].state != 5))) {
            hasWon = false;
            return false;
        }
        if (!bonusActive) {
            if (sprites[2].state == 2) {
                // count the shown percentage up towards the combo value
                if (progress[stage & 4095] <= (combo * 1000)) {
                    int index = stage & 4095;
                    progress[index] = (int) (progress[index] + (25 * delta));
                }
                if (!itemDone[stage & 4095] && progress[stage & 4095] >= (combo * 1000)) {
                    progress[stage & 4095] = combo * 1000;
                    addText(new StringBuffer().append(getText(371)).append(" ").append(combo).append("%").toString(), 0, font, textX, sprites[2].x + 14, ((sprites[2].y + 47) + 3) + 12, -1, 0, 16776960, 2, 17);
                    itemDone[stage & 4095] = true;
                }
            } else if (sprites[2].state > 2) {
                progress[stage & 4095] = combo * 1000;
            }
        }
        if (sprites[5].state == 4) {
            return true;
        }
        adjustScroll(keysHeld);
        boolean flag = (keysPressed & 1) > 0;
        // A press either starts closing the panels, when the count-up is finished, or skips the
        // count-up to its end on the first press.
        if (scoresLocked || (!allDone && (keysPressed & 1048608) > 0 && (keysPressed & 1) <= 0) || (!allDone && flag)) {
            if (flag) {
                waitingStart = true;
            }
            scoresLocked = false;
            if ((bonusActive || itemDone[stage & 4095]) && sprites[5].state >= 2) {
                listState = 0;
                levelCleared = false;
                if (sprites[5].state <= 2) {
                    sprites[5].moveTo(350, 0);
                    if (!bonusActive) {
                        sprites[2].moveTo(350, 150);
                        // buttonSprites is indexed from stage 1, so the low bits of stage must be
                        // at least 1 here.
                        buttonSprites[(stage & 4095) - 1].moveTo(250, 250);
                    }
                    clearTexts();
                    if (levelCount <= 1 || levelIndex != levelCount - 1) {
                        sprites[3].moveTo(350, 300);
                    }
                }
            } else {
                itemDone[stage & 4095] = true;
                progress[stage & 4095] = combo * 1000;
                sprites[5].reset();
                if (!bonusActive) {
                    // Exceptions from skipping the count-up are swallowed so that sprites[3] is
                    // still reset.
                    try {
                        sprites[2].reset();
                        buttonSprites[(stage & 4095) - 1].reset();
                        addText(new StringBuffer().append(getText(371)).append(" ").append(combo).append("%").toString(), 0, font, textX, sprites[2].x + 14, ((sprites[2].y + 47) + 3) + 12, -1, 0, 16776960, 2, 17);
                    } catch (Exception e) {
                    }
                }
                sprites[3].reset();
            }
        }
        return true;
    }

    /**
     * Colour picker. -1 stands for the cycling colour, which advances every 150 ms, and the
     * choices run from -1 to optionCounts-1 with wrap on either end.
     */
    public static final boolean updateCursor(long delta, int stage, long keysHeld, long keysPressed) {
        if (hudVisible) {
            return false;
        }
        blinkTimer2 = (int) (((long) blinkTimer2) - delta);
        if (blinkTimer2 < 0) {
            blinkTimer2 = 150;
            blankColor++;
            if (blankColor >= optionCounts[achievements[12]]) {
                blankColor = 0;
            }
        }
        if (allDone) {
            return true;
        }
        if ((keysPressed & 1048608) > 0 && (keysPressed & 1) <= 0) {
            // -1 means no choice made: the cycling colour is taken
            if (choiceIndex[levelIndex] == -1) {
                buildColorPalette(blankColor);
            } else {
                buildColorPalette(choiceIndex[levelIndex]);
            }
            sprites[9].moveTo(400, 0);
            clearTexts();
            hudVisible = true;
            return false;
        } else if ((keysPressed & 131136) > 0) {
            choiceIndex[levelIndex] = choiceIndex[levelIndex] + 1;
            if (choiceIndex[levelIndex] >= optionCounts[achievements[12]]) {
                choiceIndex[levelIndex] = -1;
            }
        } else if ((keysPressed & 65552) > 0) {
            choiceIndex[levelIndex] = choiceIndex[levelIndex] - 1;
            if (choiceIndex[levelIndex] < -1) {
                choiceIndex[levelIndex] = optionCounts[achievements[12]] - 1;
            }
        }
        return true;
    }

    public static final void drawList(Graphics graphics) {
        if (listState != 0) {
            int i;
            int rowHeight = getFontHeight();
            drawPanel(graphics, 6, listTop - 10, 164, listHeight + 20, listBgColor);
            graphics.setClip(0, listTop, 176, listHeight);
            int y = listTop - scrollOffset;
            for (i = 0; i < labels.length; i++) {
                // Only rows that overlap the clip window are drawn. Rows one row height above it
                // are allowed for partial lines.
                if (y >= listTop - rowHeight && y <= listTop + listHeight) {
                    drawText(graphics, textX, font, labels[i], 88, y, 17);
                }
                y += rowHeight;
            }
            // scroll arrows above and below the list
            if (listState == 2) {
                int halfHeight = arrowSprite.getHeight() >> 1;
                int halfWidth = arrowSprite.getWidth() >> 1;
                graphics.setClip(0, 0, 176, 204);
                if (scrollOffset > 0) {
                    arrowSprite.setFrame(0);
                    arrowSprite.draw(graphics, 88 - halfWidth, (((listTop - 10) + 5) - halfHeight));
                }
                if (scrollOffset + listHeight < contentHeight) {
                    arrowSprite.setFrame(2);
                    arrowSprite.draw(graphics, 88 - halfWidth, ((listTop + listHeight) + 10) - halfHeight);
                }
            }
            graphics.setClip(0, 0, 176, 204);
        }
    }

    /**
     * Returns true while the list takes the input. A press closes states 1 and 2, but the list
     * stays open and scrollable until finished is set.
     */
    public static final boolean handleListInput(long delta, int stage, long keysHeld, long keysPressed) {
        if (listState == 0 || !finished) {
            return false;
        }
        if ((listState == 1 || listState == 2) && !allDone && (keysPressed & 1048608) > 0 && (keysPressed & 1) <= 0) {
            listState = 0;
            levelCleared = false;
            return false;
        }
        adjustScroll(keysHeld);
        return true;
    }

}
