import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

    int mode;
    public int bonus;
    public int cameraY;
    int cursorX;
    int cursorY;
    private long elapsedMillis;
    boolean paused;
    boolean needsRedraw;
    private int cursorX2;
    private int cursorY2;
    public int direction;
    protected int keyState;
    boolean loadingDone;
    public int[] buttonStates;
    public int flag;
    public int cursorIndex2;
    public int[] itemIds;
    public int[] highScores;
    public int counter;

    private static boolean finished;
    private static boolean introActive;                        //开场白
    private static Sprite[] sprites;

    private static int levelIndex;
    private static int[][] bonusCounts2;
    private static int bonusLevel;
    private static int phaseTimer;
    private static int ballY;
    private static int cellWidth;
    private static int cellHeight;
    private static Font font;                            //字库
    private static int textX;
    private static int lineStart;
    private static int menuIndex;
    private static int lastDir;
    private static int scoreDisplay;
    private static int state;
    private static boolean allDone;

    private static Image backgroundImage2;
    private static Image logoImage;
    private static int hintState;

    private Sprite[] buttons;

    private static int colorTimer;
    private static int[] colors;
    private static int colorOffset;
    private static final int COLOR_STEPS;
    private static int colorStep;
    private static int[] redDelta;
    private static int[] greenDelta;
    private static int[] blueDelta;

    private static String[] labels;

    private static int boardWidth;
    private static int boardHeight;
    private static int offsetX2;
    private static int baseY;
    private static Image[] sprites2;
    private static int barY;
    private static int animTick;

    private static String helpText;
    private static String aboutText;

    public static int[][] hitCounts;
    public static int[][] colorTable;
    private static Vector[] betValues;
    private static Vector[] columnsB;
    private static Vector[] columnsC;
    private static Vector[] columnsD;
    private static Vector[] columnsE;
    private static Vector[] barsA;
    private static Vector[] barsB;
    private static int[] choiceIndex;
    private static int[] colorIndexB;
    private static int[] arrowDir;
    private static int[] accumulated;
    private static int[] barLength;
    private static int[][] answerRecord;
    private static int[][] cellIndex;
    private static int[] achievements;
    private static int scoreBonus;
    private static int itemCount;
    private static int[] itemValues;
    private static int spawnBase;
    private static int cooldown;
    private static int hitFlag;
    private static int duration;
    private static int accuracy;
    private static int progress2;
    private static int[] segmentLengths;
    private static int[] offsetX;
    private static int[] offsetY;
    private static int remaining;
    private static int missCount;                            //本级别中打空次数
    private static int markerX;
    private static int markerY;
    private static int flashStep;
    private static int stageIndexShown;
    private static int prevPrice;
    private static int spawnDelay;
    private static int animPrice;
    private static int playerSpeed;
    private static int comboTimer;
    private static int bestCombo;
    private static int nextSpawnTime;
    private static int rangeSize;

    private static int barInset;
    private static int barRightInset;

    private static int[] bonusTable;
    private static int digitIndex;
    private static int bombCount;
    private static int bombTimer;

    private static int[][] curveTable;

    private static int lastSlot2;

    // Packs the state of one level into a single int array.
    public static final int[] serializeState(int index) {
        int zero = 0;
        int bStart;
        int bEnd;
        // Layout is 3 header slots, then a count slot plus 5 slots per bet row, then a count slot
        // plus entries for barsA and again for barsB. Example: 2 bet rows, 1 barsA, 0 barsB gives
        // bStart = 3 + 11 = 14, bEnd = 14 + 2 = 16, total = 16 + 1 = 17.
        int total = (bEnd = (bStart = 3 + (betValues[index].size() * 5 + 1)) + (barsA[index].size() + 1)) + (barsB[index].size() + 1);
        // These five increments reserve the per-level scalars written later: choiceIndex,
        // colorIndexB, arrowDir, accumulated and barLength.
        total++;
        total++;
        total++;
        total++;
        total++;
        int totalB;
        // One slot per answerRecord entry and one per cellIndex entry, sized by the outer array
        // lengths.
        int totalC = (totalB = total + answerRecord.length) + cellIndex.length;
        // Slot for achievements[13].
        totalC++;
        // Three slots for bonusCounts2[index].
        totalC += 3;
        // The array length must match the write sequence below exactly, or a write runs past the
        // end.
        int[] data = new int[totalC];
        int pos = 0;
        int cursor = 0;
        pos++;
        // Packs the hit count and the color value into one int. Example: 3 and 42 give 300042. It
        // splits back cleanly only while the color value stays below 100000.
        data[0] = hitCounts[index][0] * 100000 + colorTable[index][0];
        pos++;
        data[1] = hitCounts[index][0];
        pos++;
        data[2] = colorTable[index][0];
        int countA = betValues[index].size();
        pos++;
        // Index 3 holds the bet-row count, so the rows start at index 4, five values per row.
        data[3] = countA;
        for (int j = 0; j < countA; j++) {
            data[pos++] = (Integer) betValues[index].elementAt(j);
            data[pos++] = (Integer) columnsB[index].elementAt(j);
            data[pos++] = (Integer) columnsC[index].elementAt(j);
            data[pos++] = (Integer) columnsD[index].elementAt(j);
            data[pos++] = (Integer) columnsE[index].elementAt(j);
        }
        int countB = barsA[index].size();
        data[pos++] = countB;
        for (int j = 0; j < countB; j++) {
            data[pos++] = (Integer) barsA[index].elementAt(j);
        }
        int countC = barsB[index].size();
        data[pos++] = countC;
        for (int j = 0; j < countC; j++) {
            data[pos++] = (Integer) barsB[index].elementAt(j);
        }
        data[pos++] = choiceIndex[index];
        data[pos++] = colorIndexB[index];
        data[pos++] = arrowDir[index];
        data[pos++] = accumulated[index];
        data[pos++] = barLength[index];
        int lenE = answerRecord.length;
        for (int j = 0; j < lenE; j++) {
            data[pos++] = answerRecord[index][j];
        }
        for (int j = 0; j < cellIndex.length; j++) {
            data[pos++] = cellIndex[index][j];
        }
        data[pos++] = achievements[13];
        for (int j = 0; j < 3; j++) {
            data[pos++] = bonusCounts2[index][j];
        }
        return data;
    }

    public final void updateIntro2(long elapsed, int event, long pressed, long held) {
        if (event == 536875012) {
            switch (hintState) {
                case 0:
                    // Builds the three sliding sprites once, then moves to waiting for a key.
                    buttons[0] = new Sprite(5, -backgroundImage2.getHeight(), 5, 1, 500, 100, 20);
                    buttons[1] = new Sprite(176, 5, 171 - logoImage.getWidth(), 5, 400, 300, 20);
                    buttons[2] = new Sprite(0 - sprites2[1].getWidth(), 204 - sprites2[1].getHeight() + 20 + 20, 46, 204 - sprites2[1].getHeight() + 20, 700, 700, 20);
                    hintState = 1;
                    return;

                case 1:
                    // Starts only when a bit of 0x100020 is held and bit 1 is clear.
                    if ((held & 0x100020L) > 0L && (held & 1L) <= 0L) {
                        startPlay();
                    }
                    break;
            }
        }
    }

    public final void startPlay() {
        hintState = 2;
        int zero = 0;
        // A sprite in state 2 slides off to the right; otherwise it returns along its own path.
        if (buttons[2].state == 2) {
            buttons[2].moveTo(300, 0, 176 + sprites2[1].getWidth(), 204 - sprites2[1].getHeight() + 30);
        } else {
            buttons[2].moveBack(300, 0);
        }
        startTimer((long) 200);
        phaseTimer = 0;
        int unusedIndex = 0;
        // Recreated on every start, so any earlier sprites[1] animation is dropped.
        sprites[1] = new Sprite(0, 204, 0, 135, 300, 200, 20);
    }

    public final boolean handleEvent(long elapsed, int event, long pressed, long held) {
        // Colors advance before intro handling, so the background keeps cycling during the intro.
        cycleColors(elapsed);
        if (introActive) {
            updateIntro2(elapsed, event, pressed, held);
        }
        resetTimer();
        switch (flag) {
            case 0x4c:
                resetTimer();
                break;

            case 0x60:
            case 0x94:
                lastDir = cursorIndex2;
                break;

            case 0x78:
                lineStart = 1;
                menuIndex = cursorIndex2;
                break;

            case 0xac:
                lineStart = cursorIndex2 + 2;
                menuIndex = 0;
                break;

            case 0x130:
                lastSlot2 = cursorIndex2;
                break;

            case 0x148:
                lastSlot2 = -1;
                break;
        }
        // This is the only path that returns true: this event while the low byte of
        // buttonStates[1] is 4.
        if (event == 536879104 && (buttonStates[1] & 0xff) == 4) {
            return true;
        }
        return false;
    }

    public static final void drawBackground(Graphics graphics) {
        graphics.setClip(0, 0, 176, 204);
        int row = 0;
        int colorIdx = 0;
        // Draws horizontal stripes 15 pixels high, so 204 rows take 14 stripes. Each stripe takes
        // the next color, starting at colorOffset and wrapping.
        while (row < 204) {
            graphics.setColor(colors[(colorOffset + colorIdx) % colors.length]);
            graphics.fillRect(0, row, 176, row + 15);
            row += 15;
            colorIdx++;
        }
    }

    public static final void cycleColors(long elapsed) {
        // Runs every 600 ms of accumulated elapsed time. The remainder below zero is discarded.
        colorTimer -= (int) elapsed;
        if (colorTimer < 0) {
            colorTimer = 600;
            // Decrementing the offset makes the stripes appear to move by one band on each step.
            colorOffset--;
            if (colorOffset < 0) {
                colorOffset = colors.length - 1;
            }
            for (int idx = 0; idx < colors.length; idx++) {
                int red = ((colors[idx] & 0xff0000) >> 16) + redDelta[idx];
                int green = ((colors[idx] & 0xff00) >> 8) + greenDelta[idx];
                int blue = (colors[idx] & 0xff) + blueDelta[idx];
                // Each color moves one delta toward its target. After COLOR_STEPS steps the deltas
                // are recomputed toward new targets.
                colors[idx] = (red << 16) + (green << 8) + blue;
            }
            colorStep++;
            if (colorStep >= COLOR_STEPS) {
                computeColorSteps();
                colorStep = 0;
            }
        }
    }

    public static final void computeColorSteps() {
        int zero = 0;
        // Targets are random bases in the range given by Utils.random(183). Each stripe then adds
        // 8 per unit of distance.
        int targetR = Utils.random(183);
        int targetG = Utils.random(183);
        int targetB = Utils.random(183);
        for (int idx = 0; idx < colors.length; idx++) {
            int red = (colors[idx] & 0xff0000) >> 16;
            int green = (colors[idx] & 0xff00) >> 8;
            int blue = colors[idx] & 0xff;
            int dist;
            // Distance is mirrored around the middle of the array. With 10 colors, index 7 gives
            // 3, the same as index 3, so the bands form a symmetric gradient.
            if (idx > colors.length / 2) {
                dist = colors.length - idx;
            } else {
                dist = idx;
            }
            // Dividing by COLOR_STEPS spreads the change over that many ticks. Integer truncation
            // means the color may land a little short of the target.
            redDelta[idx] = (targetR + (8 * dist) - red) / COLOR_STEPS;
            greenDelta[idx] = (targetG + (8 * dist) - green) / COLOR_STEPS;
            blueDelta[idx] = (targetB + (8 * dist) - blue) / COLOR_STEPS;
        }
    }

    public final void updatePlay(long elapsed, int event, long pressed, long held) {
        switch (state) {
            case 0:
                startLevel(event);
                initPath();
                return;

            case 1:
                if (handleListInput(elapsed, event, pressed, held)) {
                    return;
                }
                sprites[5] = new Sprite(176, barY + 40, 176 - (sprites2[animTick / 3].getWidth() * 3) / 4, barY, 700, 500, 36);
                state = 2;
                return;

            case 2:
                if (tick(elapsed, event, pressed, held)) {
                    return;
                } else {
                    updateCountdown(elapsed, false);
                    return;
                }

            case 3:
                if (!tickRoundTimer(elapsed)) {
                    return;
                }
                if (cooldown > 0) {
                    cooldown -= (int) elapsed;
                }
                if (hitFlag == 1 && cooldown <= 0) {
                    hitFlag = 0;
                }
                if (!allDone) {
                    // Progress runs from 0 to 100000 at a rate scaled by accuracy, which acts as a
                    // percent speed in 80..150. Example: elapsed 100, accuracy 100, duration 1000
                    // gives 100*100*100/1000/100 = 10.
                    progress2 += (int) ((((elapsed * 100L) * (long) accuracy) / (long) duration) / 100L);
                }
                if (progress2 >= 100000) {
                    addText((new StringBuffer()).append(getText(381)).append(helpText).append(getText(383)).toString(), 0, font, textX, 88, 26, -1, 0, 0xffff00, 2, 17);
                    startTimer(2500L);
                    state = 4;
                }
                int sum = 0;
                // The segment defaults to the last one. Otherwise it is the first segment whose
                // cumulative end exceeds progress2.
                int segIndex = segmentLengths.length - 1;
                for (int k = 0; k < segmentLengths.length; k++) {
                    sum += segmentLengths[k];
                    if (progress2 < sum) {
                        segIndex = k;
                        break;
                    }
                }
                // progress2 - sum + length is the distance into the current segment. offsetX and
                // offsetY need one more point than segmentLengths.
                markerX = offsetX[segIndex] + (((progress2 - sum + segmentLengths[segIndex]) * (offsetX[segIndex + 1] - offsetX[segIndex])) / segmentLengths[segIndex]);
                markerY = offsetY[segIndex] + (((progress2 - sum + segmentLengths[segIndex]) * (offsetY[segIndex + 1] - offsetY[segIndex])) / segmentLengths[segIndex]);
                markerX += 0;
                markerY += 0;
                int unusedCount = 0;
                int minDiff = 100000;
                int minSigned = 100000;
                int minIndex = 0;
                // Only the first `remaining` targets are searched for the one nearest to
                // progress2. The signed difference is kept to tell ahead from behind.
                for (int n = 0; n < remaining; n++) {
                    int diff = Math.abs(((Integer) betValues[levelIndex].elementAt(n)).intValue() - progress2);
                    int signed = ((Integer) betValues[levelIndex].elementAt(n)).intValue() - progress2;
                    if (diff < minDiff) {
                        minDiff = diff;
                        minSigned = signed;
                        minIndex = n;
                    }
                }
                int prevFlash = flashStep;
                flashStep = 0;
                if (minDiff < spawnBase) {
                    // Proximity steps are 0..4, and spawnBase must be at least 4 so the divisor is
                    // nonzero. Example: spawnBase 400, minDiff 150 gives 150/100 = 1, so flashStep
                    // is 3.
                    flashStep = Math.abs(minDiff / (spawnBase / 4));
                    flashStep = 4 - flashStep;
                }
                int hitValue = ((Integer) columnsD[levelIndex].elementAt(minIndex)).intValue();
                // The flash dropped to zero while the nearest untouched target (value 4) lies
                // behind the marker, meaning it was passed without a hit.
                if (prevFlash > 0 && flashStep == 0 && hitValue == 4) {
                    if (minSigned < 0) {
                        accuracy -= 20;
                        if (accuracy < 80) {
                            accuracy = 80;
                        }
                        addText((new StringBuffer()).append(aboutText).append(helpText).append(getText(380)).toString(), 0, font, textX, 88, 8, 1000, 0, 0xffff00, 4, 17);
                        // Passing the last item position ends the round.
                        if (progress2 > itemValues[itemCount - 1] - spawnBase) {
                            addText((new StringBuffer()).append(getText(381)).append(helpText).append(getText(383)).toString(), 0, font, textX, 88, 26, -1, 0, 0xffff00, 2, 17);
                            startTimer(2500L);
                            state = 4;
                        }
                    }
                }
                int unusedHits = 0;
                // Only one press is counted until the 300 ms cooldown clears hitFlag.
                if (!allDone && hitFlag == 0 && (((held & 0x100020L) > 0L && (held & 1L) <= 0L))) {
                    hitFlag = 1;
                    cooldown = 300;
                    int outcome = 1;
                    scoreBonus++;
                    int grade;
                    // Grade is 4 at an exact hit and falls one per quarter of spawnBase. Example:
                    // spawnBase 400, minDiff 0 gives 399/100 + 1 = 4, and minDiff 399 gives 1.
                    // Negative results are clamped to 0.
                    if ((grade = ((spawnBase - 1) - minDiff) / (spawnBase / 4) + 1) < 0) {
                        grade = 0;
                    }
                    switch (grade) {
                        case 0:
                            accuracy -= 20;
                            break;

                        case 1:
                            accuracy -= 10;
                            break;

                        case 2:
                            accuracy += 0;
                            break;

                        case 3:
                            accuracy += 5;
                            break;

                        case 4:
                            accuracy += 10;
                            break;
                    }
                    // Accuracy is kept within 80..150.
                    if (accuracy < 80) {
                        accuracy = 80;
                    }
                    if (accuracy > 150) {
                        accuracy = 150;
                    }
                    if (minDiff < spawnBase) {
                        if (hitValue > 0) {
                            int newValue = hitValue - grade;
                            // A target's value drops by the grade, so a value of 4 takes several
                            // weaker hits.
                            columnsD[levelIndex].setElementAt(new Integer(newValue), minIndex);
                            int labelX = offsetX2 + ((Integer) columnsB[levelIndex].elementAt(minIndex)).intValue();
                            int labelY = baseY + ((Integer) columnsC[levelIndex].elementAt(minIndex)).intValue();
                            labelY -= 20;
                            if (newValue <= 0) {
                                // All five parallel vectors are removed at the same index to keep
                                // rows aligned.
                                remaining--;
                                columnsD[levelIndex].removeElementAt(minIndex);
                                columnsB[levelIndex].removeElementAt(minIndex);
                                columnsC[levelIndex].removeElementAt(minIndex);
                                betValues[levelIndex].removeElementAt(minIndex);
                                columnsE[levelIndex].removeElementAt(minIndex);
                            }
                            if (remaining == 0) {
                                addText((new StringBuffer()).append(getText(381)).append(helpText).append(getText(382)).toString(), 0, font, textX, 88, 26, -1, 0, 0xffff00, 2, 17);
                                startTimer(2500L);
                                state = 4;
                            } else if (progress2 > itemValues[itemCount - 1] - spawnBase && progress2 < itemValues[itemCount - 1] + spawnBase) {
                                addText((new StringBuffer()).append(getText(381)).append(helpText).append(getText(383)).toString(), 0, font, textX, 88, 26, -1, 0, 0xffff00, 2, 17);
                                startTimer(2500L);
                                state = 4;
                            }
                            String label = (new StringBuffer()).append("").append(grade * 25).append("%").toString();
                            int unusedLabel = 0;
                            int stringWidth = font.stringWidth(label);
                            // The label is kept on screen: a negative x becomes 0, and a right
                            // overflow is pulled in to fit within 176.
                            int labelPos = labelX >= 0 ? (labelX + stringWidth <= 176 ? labelX : (176 - stringWidth) - 1) : 0;
                            addText(label, 0, font, textX, labelPos, labelY, 1000, 0, 0xffff00, 4, 36);
                        }
                    } else {
                        missCount++;
                        int size;
                        // Capacity is grown for all five vectors together so they grow in step.
                        if ((size = columnsD[levelIndex].size()) >= columnsD[levelIndex].capacity()) {
                            size += 10;
                            columnsD[levelIndex].ensureCapacity(size);
                            columnsB[levelIndex].ensureCapacity(size);
                            columnsC[levelIndex].ensureCapacity(size);
                            betValues[levelIndex].ensureCapacity(size);
                            columnsE[levelIndex].ensureCapacity(size);
                        }
                        // A miss adds a new target with value 4 at the current position, so the
                        // round gains work.
                        remaining++;
                        columnsD[levelIndex].addElement(new Integer(4));
                        betValues[levelIndex].addElement(new Integer(progress2));
                        columnsB[levelIndex].addElement(new Integer(markerX));
                        columnsC[levelIndex].addElement(new Integer(markerY));
                        columnsE[levelIndex].addElement(new Integer(Utils.random(1)));
                        addText(getText(385), 0, font, textX, 88, markerY + baseY - 20, 1000, 0, 0xffff00, 4, 17);
                        // progress2 is split into thirds, 0..2. Example: 50000*3/100000 = 1. Each
                        // third's count is capped at 3.
                        int column = Math.min(Math.max((progress2 * 3) / 100000, 0), 2);
                        bonusCounts2[levelIndex][column]++;
                        if (bonusCounts2[levelIndex][column] > 3) {
                            bonusCounts2[levelIndex][column] = 3;
                        }
                        outcome = 2;
                    }
                    scoreDisplay += grade * 25;
                    // The shown percent is the average score over items plus misses, minus one per
                    // miss.
                    setPercent(scoreDisplay / (itemCount + missCount) - missCount);
                    if (outcome == 1) {
                        updateState(37, false);
                    } else if (outcome == 2) {
                        updateState(50, false);
                    }

                    return;
                }

                break;

            case 4:
                if (hitFlag == 1 && cooldown <= 0) {
                    hitFlag = 0;
                }
                // When allDone is not set, this advances at once. Otherwise it waits for a key,
                // and in updatePlay not at bonusLevel 4.
                if (!allDone || (allDone && ((held & 0x100020L) > 0L) && bonusLevel != 4)) {
                    allDone = false;
                    state = 5;
                } else if (allDone) {
                    return;
                }
                return;

            case 5:
                showResult(elapsed, event, pressed, held);
                return;

            case 6:
                if (updateIntro(elapsed, event, pressed, held)) {
                    return;
                } else {
                    state = 7;
                    return;
                }

            case 7:
                if (updateDialog(elapsed, event, pressed, held)) {
                    return;
                } else {
                    checkStageEnd(elapsed, event, pressed, held);
                    return;
                }

            case 8:
                updateRoundState(elapsed, event, pressed, held);
                break;
        }
    }

    public final void updateBidding(long elapsed, int event, long pressed, long held) {
        switch (state) {
            case 0:
                startLevel(event);
                resetStageData();
                return;

            case 1:
                if (handleListInput(elapsed, event, pressed, held)) {
                    return;
                }
                sprites[5] = new Sprite(176, barY + 40, 176 - (sprites2[animTick / 3].getWidth() * 3) / 4, barY, 700, 500, 36);
                state = 2;
                return;

            case 2:
                if (tick(elapsed, event, pressed, held)) {
                    return;
                }
                if (updateCursor(elapsed, event, pressed, held)) {
                    return;
                } else {
                    updateCountdown(elapsed, false);
                    return;
                }

            case 3:
                if (!tickRoundTimer(elapsed)) {
                    return;
                }
                int gained = 0;
                int bidLevel = 0;
                int unusedCount = 0;
                // spawnDelay is a per-second rate. Example: elapsed 50 at rate 2000 adds 100.
                int delta = ((int) elapsed * spawnDelay) / 1000;
                if (arrowDir[levelIndex] == 1) {
                    accumulated[levelIndex] += delta;
                } else {
                    accumulated[levelIndex] -= delta;
                    if (accumulated[levelIndex] > 0) {
                        // While moving down, animPrice interpolates from playerSpeed toward
                        // bestCombo as accumulated falls from prevPrice to 0.
                        animPrice = (((prevPrice - accumulated[levelIndex]) * (playerSpeed - bestCombo)) / prevPrice) + bestCombo;
                    } else {
                        animPrice = playerSpeed;
                    }
                }
                // Same quarter-range grading as the hit grade, using rangeSize >> 2. It is 4 at
                // nextSpawnTime and clamped to 0 below.
                bombTimer = (((rangeSize - 1) - Math.abs(accumulated[levelIndex] - nextSpawnTime)) / (rangeSize >> 2)) + 1;
                if (bombTimer < 0) {
                    bombTimer = 0;
                }
                // digitIndex 4 is the center. Direction 0 moves the index and bombCount left, and
                // direction 1 moves them right, by the grade.
                switch (bombTimer) {
                    case 0:
                        digitIndex = 4;
                        bombCount = 0;
                        break;

                    case 1:
                        if (arrowDir[levelIndex] == 0) {
                            digitIndex = 3;
                            bombCount = -2;
                        } else {
                            digitIndex = 5;
                            bombCount = 2;
                        }
                        break;

                    case 2:
                        if (arrowDir[levelIndex] == 0) {
                            digitIndex = 2;
                            bombCount = -4;
                        } else {
                            digitIndex = 6;
                            bombCount = 4;
                        }
                        break;

                    case 3:
                        if (arrowDir[levelIndex] == 0) {
                            digitIndex = 1;
                            bombCount = -6;
                        } else {
                            digitIndex = 7;
                            bombCount = 6;
                        }
                        break;

                    case 4:
                        if (arrowDir[levelIndex] == 0) {
                            digitIndex = 0;
                            bombCount = -8;
                        } else {
                            digitIndex = 8;
                            bombCount = 8;
                        }
                        break;
                }
                int moved;
                // In direction 0 a new press commits the bid. In direction 1 the bid is committed
                // whenever no such press occurred.
                if ((moved = ((pressed & 0x100020L) > 0L && (held & 1L) <= 0L) ? 1 : 0) != 0 && arrowDir[levelIndex] == 0 || (moved == 0 && arrowDir[levelIndex] == 1)) {
                    if (arrowDir[levelIndex] == 1 && accumulated[levelIndex] > 0 || arrowDir[levelIndex] == 0 && accumulated[levelIndex] < 0) {
                        stageIndexShown++;
                        gained = 1;
                        bidLevel = bombTimer;
                        int x = offsetX2 + barInset + barLength[levelIndex] * (boardWidth - barInset - barRightInset) / 100000;
                        String label = (new StringBuffer()).append("").append(bidLevel * 25).append("%").toString();
                        int unusedLabel = 0;
                        int stringWidth = font.stringWidth(label);
                        if (x < 10) {
                            x = 10;
                        }
                        if (x > 176 - stringWidth) {
                            x = 176 - stringWidth;
                        }
                        addText(label, 0, font, textX, x, baseY + 5, 1000, 0, 0xffff00, 4, 36);
                    }
                } else if (arrowDir[levelIndex] == 0 && accumulated[levelIndex] < nextSpawnTime || arrowDir[levelIndex] == 1 && accumulated[levelIndex] > nextSpawnTime) {
                    stageIndexShown++;
                    gained = 1;
                    bidLevel = 0;
                    addText(getText(386), 0, font, textX, 88, baseY + 5, 1000, 0, 0xffff00, 4, 33);
                }
                int bidIndex = bidLevel;
                if (gained != 0) {
                    updateState(40, false);
                    digitIndex = 4;
                    if (arrowDir[levelIndex] == 1) {
                        if (accumulated[levelIndex] - nextSpawnTime > 0) {
                            // Overshooting the target mirrors the index (8 - level), so bonusTable
                            // needs 9 entries.
                            bidIndex = 8 - bidLevel;
                        }
                        prevPrice = accumulated[levelIndex];
                        arrowDir[levelIndex] = 0;
                        bestCombo = barLength[levelIndex];
                        animPrice = barLength[levelIndex];
                        barLength[levelIndex] += bonusTable[bidIndex];
                        // barLength is capped at 100000, the full bar.
                        if (barLength[levelIndex] > 100000) {
                            barLength[levelIndex] = 100000;
                        }
                        // comboTimer keeps the previous playerSpeed. The end check below uses it.
                        comboTimer = playerSpeed;
                        playerSpeed = barLength[levelIndex];
                        nextSpawnTime = interpolateValue(playerSpeed, 0);
                        barsB[levelIndex].addElement(new Integer(barLength[levelIndex]));
                        colorIndexB[levelIndex] = bidLevel;
                    } else {
                        if (accumulated[levelIndex] - nextSpawnTime < 0) {
                            bidIndex = 8 - bidLevel;
                        }
                        arrowDir[levelIndex] = 1;
                        nextSpawnTime = interpolateValue(playerSpeed, 1);
                        barsA[levelIndex].addElement(new Integer(bidIndex));
                    }
                    scoreDisplay += bidLevel * 25;
                    // stageIndexShown counts every committed bid, so it is nonzero here.
                    setPercent(scoreDisplay / stageIndexShown);
                }
                // The stage ends once the previous bar reached full and barsB holds exactly one
                // more entry than barsA.
                if (comboTimer >= 100000 && barsB[levelIndex].size() - 1 == barsA[levelIndex].size()) {
                    addText(getText(392), 0, font, textX, 88, 26, -1, 0, 0xffff00, 2, 17);
                    startTimer(2500L);
                    state = 4;
                    return;
                }
                break;

            case 4:
                if (!allDone || (allDone && ((held & 0x100020L) > 0L))) {
                    allDone = false;
                    state = 5;
                } else if (allDone) {
                    return;
                }
                return;

            case 5:
                showResult(elapsed, event, pressed, held);
                return;

            case 6:
                if (updateIntro(elapsed, event, pressed, held)) {
                    return;
                } else {
                    state = 7;
                    return;
                }

            case 7:
                if (updateDialog(elapsed, event, pressed, held)) {
                    return;
                } else {
                    checkStageEnd(elapsed, event, pressed, held);
                    return;
                }

            case 8:
                updateRoundState(elapsed, event, pressed, held);
                break;
        }
    }

    // Maps a bar value through the curve table and rescales the height to -100000..100000.
    public static final int interpolateValue(int value, int track) {
        int unused = 0;
        int curveSet = 0;
        int curveLine = 1;
        // Track 0 uses curve rows 0 and 1, and track 1 uses rows 2 and 3. Even rows hold x knots
        // and odd rows hold y values.
        if (track == 1) {
            curveSet = 2;
            curveLine = 3;
        }
        // Maps 0..100000 onto the bar's pixel span between the insets.
        int pos = barInset + ((value * (boardWidth - barInset - barRightInset)) / 100000);
        int seg = 0;
        // Finds the first knot at or beyond pos. The knots must be ascending and pos must not lie
        // before knot 0.
        for (int k = 1; k < curveTable[curveSet].length; k++) {
            if (pos <= curveTable[curveSet][k]) {
                seg = k;
                break;
            }
        }
        int diff = pos - curveTable[curveSet][seg - 1];
        int segLine = curveTable[curveLine][seg] - curveTable[curveLine][seg - 1];
        int segCurve = curveTable[curveSet][seg] - curveTable[curveSet][seg - 1];
        int yv;
        int result;
        // Linear interpolation gives y, which is rescaled so 0 maps to -100000 and boardHeight to
        // 100000. Example: y = boardHeight/2 gives 0.
        return result = (yv = curveTable[curveLine][seg - 1] + ((diff * segLine) / segCurve)) * 200000 / boardHeight - 100000;
    }
}
