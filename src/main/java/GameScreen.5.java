import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    int canvasState;
    public GameUtil gameUtil;
    public int bonus;
    public int cameraY;
    int cursorX;
    int cursorY;
    boolean keyDown;
    boolean needsRepaint;
    private static final int[] bitMasks = {
        0x00000001, 0x00000002, 0x00000004, 0x00000008, 0x00000010, 0x00000020,
        0x00000040, 0x00000080, 0x00000100, 0x00000200, 0x00000400, 0x00000800,
        0x00001000, 0x00002000, 0x00004000, 0x00008000, 0x00010000, 0x00020000,
        0x00040000, 0x00080000, 0x00100000, 0x00200000, 0x00400000, 0x00800000,
        0x01000000, 0x02000000
    };
    private int[] keyCodes =
        {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 0,-12, 22, 21, 2, 5, 1, 6, 20, 23, 42, 48, 35,  0};
    private int[] cellStates;
    public int direction;
    protected int keyState;
    public Image altImage;
    int cursor;
    public int flag;
    public int cursorIndex2;
    public int[] values;
    public int counter;
    private static boolean entrySaved;
    private static Sprite[] sprites;
    private static int currentLevel;
    private static int playerCount;
    private static int currentPlayer;
    private static int[][] standings;
    private static int standingIndex;
    private static int selectedItem;
    private static int barOffset;
    private static Font textFont;
    private static int textStyle;
    private static int appState;
    private static int scoreTableId;
    private static int actionMode;
    private static boolean perfectScore;
    private static boolean soundPlayed;
    private static int cheerIndex;
    private static int blinkTimer;
    private static boolean timerActive;
    private Sprite[] extraSprites;
    private static boolean messageShown;
    private static Sprite[] barSprites;
    private static Sprite[] iconSprites;
    private static int[] fillValues;
    private static boolean[] fillDone;
    private static Image[] rankImages;
    private static int textFadeTime;
    private static boolean textFadeMode;
    private static int rankImageY;
    private static int rankFrame;
    private static String lineBreak;
    private static String promptText;
    public static int[][] results;
    public static int[][] points;
    private static int[] paletteIds;
    private static int[] awards;
    private static int[] shownAwards;
    private static Image[] awardImages;
    private static int awardIndex;
    private static int awardImageIndex;
    private static int lastScoreTable;
    private static int cursorIndex;
    private static String alphabet;
    private static String promptPrefix;
    private static String msg;
    private static String email;
    private static boolean nameComplete;
    private static int elapsedGameTime;

    // Steps through the results screen shown after a level
    public final void updateLevelMenu(long pressed, int fired, long pointerPressed, long pointerClicked) {
        textFadeTime = (int) (textFadeTime + pressed);
        if (textFadeTime > 200) {
            textFadeTime = 0;
            textFadeMode = !textFadeMode;
        }
        elapsedGameTime = (int) (elapsedGameTime + pressed);
        adjustScroll(pointerPressed);
        switch (actionMode) {
            case 0:
                initLevel(fired);
                if (appState == 5) {
                    renderIntro();
                }
                sprites[3] = new Sprite(0, 204, 0, 204, 600, 0, 20);
                clearTexts();
                addTempText(new StringBuffer().append(getMessage(441)).append(lineBreak).append(promptText).toString(), 0,
                        textFont, textStyle, 88, 102 - (getFontHeight() >> 1) - 0, -1, 1000, 0xFFFF00, 2, 17);
                perfectScore = false;
                // results[...][0] holds four times the shown percentage, so dividing by 4 gives
                // the percentage; 392 / 4 = 98 is the lowest value that passes.
                if (results[currentLevel][0] / 4 >= 98) {
                    perfectScore = true;
                }
                // This second assignment always overrides the check above, so perfectScore is
                // false here and every cheer and rank message takes the non-perfect path.
                perfectScore = false;
                actionMode = 1;
                return;
            case 1:
                // The screen advances only on a confirm bit (mask 0x100020) with bit 0 clear, and
                // only after the timer has run out, so a press held over from the last screen does
                // not skip it.
                if (!timerActive && (pointerClicked & 0x100020L) > 0L && (pointerClicked & 1L) <= 0L) {
                    clearTexts();
                    int found = 0;
                    awardIndex = -1;
                    // This finds the first award whose earned value differs from the shown one.
                    // Case 5 copies awards into shownAwards, so each award is announced only once.
                    for (int i = 0; i < awards.length; i++) {
                        if (awards[i] != shownAwards[i]) {
                            found = 1;
                            awardIndex = i;
                            break;
                        }
                    }
                    if (found != 0) {
                        actionMode = 2;
                    } else {
                        actionMode = 5;
                    }
                    return;
                }
                break;
            case 2:
                {
                    // Slide in the next newly earned award with its caption
                    awardImageIndex = awards[awardIndex];
                    sprites[7] = new Sprite(176 + (awardImages[awardImageIndex].getWidth() >> 1), 102, 88, 102, 700, 0, 3);
                    sprites[8] = new Sprite(88, 0 - getFontHeight() * 2, 88, 6, 700, 0, 17);
                    int count = 0;
                    addTempText(new StringBuffer().append("").append(getMessage(443)).append(lineBreak)
                            .append(getMessage(451 + awardIndex + 0)).toString(), 0, textFont, textStyle,
                            sprites[8].startX, sprites[8].startY, -1, 0, 0xFFFF00, 1, sprites[8].anchor);
                    startTimer(3000L);
                    actionMode = 3;
                    return;
                }
            case 3:
                setTextPosition(sprites[8].centerX, sprites[8].centerY);
                if (timerActive && ((pointerClicked & 0x100020L) <= 0L || (pointerClicked & 1L) > 0L)) {
                    break;
                }
                actionMode = 4;
                sprites[7].update();
                sprites[7].startSlide(300, 0, 0 - (awardImages[awardImageIndex].getWidth() >> 1), 102);
                sprites[8].startMove(250, 0);
                startTimer(300L);
                return;
            case 4:
                setTextPosition(sprites[8].centerX, sprites[8].centerY);
                if (!timerActive) {
                    clearTexts();
                    sprites[8] = null;
                    sprites[7] = null;
                    int found = 0;
                    // The search resumes after the award just shown, so each changed award slides
                    // in once, in index order.
                    for (int i = awardIndex + 1; i < awards.length; i++) {
                        if (awards[i] != shownAwards[i]) {
                            found = 1;
                            actionMode = 2;
                            awardIndex = i;
                            break;
                        }
                    }
                    if (found != 0) {
                        actionMode = 2;
                    } else {
                        actionMode = 5;
                    }
                    return;
                }
                break;
            case 5:
                clearTexts();
                for (int i = 1; i < 5; i++) {
                    int offset = 0;
                    // The terms reduce to 88 + (2i - 5) * 43 - 14 because integer division runs
                    // left to right: 29 * 3 / 4 = 21, then * 2 / 2 = 21. For i = 1..4 this gives x
                    // = -55, -12, 31, 74.
                    int x = 88 + (i - (5 - i)) * 29 * 3 / 4 * 2 / 2 - 14;
                    iconSprites[i] = new Sprite(x, -47, x, 6, 500, 0 + i * 250, 20);
                    // Bars 1 and 2 start just off the left edge and bars 3 and 4 just off the
                    // right edge of the 176-pixel width. Each starts 250 ms later than the one
                    // before.
                    int barX = 0 - barOffset;
                    if (i > 2) {
                        barX = 176 + barOffset;
                    }
                    barSprites[i - 1] = new Sprite(barX, 101, x + 14, 101, 500, 0 + i * 250, 36);
                }
                for (int i = 0; i < awards.length; i++) {
                    shownAwards[i] = awards[i];
                }
                actionMode = 6;
                return;
            case 6:
                // Fill each bar up to its percentage once its icon has arrived
                for (int i = 1; i < 5; i++) {
                    if (iconSprites[i].state == 2) {
                        // fillValues is scaled by 1000 against the percentage, growing 25 units
                        // per elapsed millisecond. For example, 80% fills to 80000 in 3200 ms.
                        if (!fillDone[i] && fillValues[i] < results[currentLevel][i] * 1000) {
                            fillValues[i] = (int) (fillValues[i] + pressed * 25L);
                        }
                        if (!fillDone[i] && fillValues[i] >= results[currentLevel][i] * 1000) {
                            fillDone[i] = true;
                            // The value is clamped to the exact target, because the last frame's
                            // step can overshoot it.
                            fillValues[i] = results[currentLevel][i] * 1000;
                            int done = 0;
                            for (int j = 1; j < 5; j++) {
                                if (fillDone[j]) {
                                    done++;
                                }
                            }
                            // The labels and timer appear only when all four bars are done.
                            // Counting over every index 1..4 on each finish makes the check
                            // independent of finish order.
                            if (done == 4) {
                                clearTexts();
                                for (int j = 1; j < 5; j++) {
                                    addTempText(new StringBuffer().append("").append(results[currentLevel][j]).append("%")
                                            .toString(), 0, textFont, textStyle, iconSprites[j].targetX + 14,
                                            iconSprites[j].targetY + 47 + 3 + 15, -1, 0, 0xFFFF00, 1, 17);
                                }
                                startTimer(2000L);
                                actionMode = 7;
                            }
                        }
                    }
                }
                // Confirm skips the fill animation. Case 7 then snaps every bar to its final
                // value.
                if (!timerActive && (pointerClicked & 0x100020L) > 0L) {
                    startTimer(0L);
                    actionMode = 7;
                    return;
                }
                break;
            case 7:
                // The timerActive test is repeated, so this waits only while the timer runs and no
                // confirm bit (mask 0x100020) is set. Once the timer ends, or confirm is pressed,
                // the screen advances.
                if (timerActive && (!timerActive || (pointerClicked & 0x100020L) <= 0L)) {
                    break;
                }
                // Setting the final values and calling update() on each sprite finishes the bars
                // and icons at once, whether they filled normally or were skipped.
                for (int i = 1; i < 5; i++) {
                    fillValues[i] = results[currentLevel][i] * 1000;
                }
                for (int i = 1; i < 5; i++) {
                    barSprites[i - 1].update();
                    iconSprites[i].update();
                }
                clearTexts();
                for (int i = 1; i < 5; i++) {
                    addTempText(new StringBuffer().append("").append(results[currentLevel][i]).append("%").toString(), 0,
                            textFont, textStyle, iconSprites[i].targetX + 14, iconSprites[i].targetY + 47 + 3 + 15, -1, 0,
                            0xFFFF00, 1, 17);
                }
                addTempText(new StringBuffer().append(getMessage(373)).append(lineBreak)
                        .append(GameUtil.formatPercent(results[currentLevel][0])).append("%").append(lineBreak)
                        .append(getMessage(374)).append(" ").append(GameUtil.formatPoints(points[currentLevel][0]))
                        .toString(), 0, textFont, textStyle, 88, 110, -1, 0, 0xFFFF00, 2, 17);
                actionMode = 8;
                return;
            case 8:
                if (!timerActive && (pointerClicked & 0x100020L) > 0L) {
                    clearTexts();
                    for (int i = 1; i < 5; i++) {
                        if (iconSprites[i] != null) {
                            iconSprites[i].startMove(250, i * 150 - 150);
                        }
                        if (barSprites[i - 1] != null) {
                            barSprites[i - 1].startMove(250, (i - 1) * 150);
                        }
                    }
                    sprites[5] = new Sprite(176, rankImageY + 40, 176 - rankImages[rankFrame / 3].getWidth() * 3 / 4,
                            rankImageY, 700, 700, 36);
                    actionMode = 9;
                    startTimer(2000L);
                    return;
                }
                break;
            case 9:
                if (timerActive && (!timerActive || (pointerClicked & 0x100020L) <= 0L)) {
                    break;
                }
                clearTexts();
                sprites[5].update();
                sprites[6] = new Sprite(0, 195, 0, 35, 750, 1000, 36);
                startTimer(1500L);
                updateState(49, false);
                actionMode = 10;
                return;
            case 10:
                if (!timerActive && sprites[6] != null && sprites[6].centerY == sprites[6].targetY) {
                    int rank;
                    // Rank index 1 has no rank image, so sprites[5] keeps the sprite built in case
                    // 8.
                    if ((rank = GameUtil.getRankIndex(results[currentLevel][0] / 4)) != 1) {
                        // If loading fails, the exception is swallowed and rankFrame keeps its
                        // previous value, so the sprite below reuses the last loaded rank image.
                        try {
                            if (rankImages[rank] == null) {
                                rankImages[rank] = GameUtil.loadImage(118 + rank);
                            }
                            rankFrame = rank * 3;
                        } catch (Exception e) {}
                        int count = 0;
                        sprites[5] = new Sprite(176, rankImageY + 40, 176 - rankImages[rankFrame / 3].getWidth() * 3 / 4,
                                rankImageY, 0, 0, 36);
                        sprites[5].update();
                    }
                    clearTexts();
                    messageShown = false;
                    startTimer(2000L);
                    actionMode = 11;
                    return;
                }
                break;
            case 11:
                if (!messageShown && sprites[5].state == 2) {
                    clearTexts();
                    int messageId = 350 + GameUtil.getRankMessageOffset(results[currentLevel][0] / 4);
                    if (perfectScore) {
                        messageId = 354;
                    }
                    startScrollText(getMessage(messageId), 16, getFontHeight() * 2, 1);
                    messageShown = true;
                    startTimer(1000L);
                }
                if (!timerActive && (pointerClicked & 0x100020L) > 0L) {
                    // The first confirm only snaps a still-moving rank sprite into place. A
                    // further confirm is needed to leave this step.
                    if (sprites[5].state < 2) {
                        sprites[5].update();
                        return;
                    }
                    actionMode = 13;
                    clearTexts();
                    if (sprites[5] != null) {
                        sprites[5].startMove(350, 0);
                    }
                    startTimer(500L);
                    addTempText(new StringBuffer().append(promptText).append(lineBreak).append(getMessage(424)).toString(),
                            0, textFont, textStyle, 88, 180, -1, 1000, 0xFFFF00, 1, 17);
                    messageShown = false;
                    return;
                }
                break;
            case 12:
                return;
            case 13:
                // Play a cheer once per blink cycle
                blinkTimer = (int) (blinkTimer + pressed);
                // This is a 1200 ms cycle. The cheer plays once in the first 800 ms, then
                // soundPlayed is cleared in the 800–1200 ms window so the next cycle can play
                // again.
                if (blinkTimer < 800) {
                    if (!soundPlayed) {
                        if (perfectScore) {
                            cheerIndex = 0;
                        } else {
                            // The cheer is picked at random from 4, giving state ids 33..36. With
                            // a perfect score it is always 33.
                            cheerIndex = GameUtil.randomInt(4);
                        }
                        updateState(33 + cheerIndex, false);
                    }
                    soundPlayed = true;
                } else if (blinkTimer < 1200) {
                    soundPlayed = false;
                } else if (blinkTimer >= 1200) {
                    blinkTimer = 0;
                }
                if (!timerActive && (pointerClicked & 0x100020L) > 0L) {
                    clearTexts();
                    entrySaved = false;
                    if (sprites[6] != null) {
                        sprites[6].startMove(900, 0);
                    }
                    startTimer(1200L);
                    messageShown = false;
                    actionMode = 14;
                    return;
                }
                break;
            case 14:
                if (!timerActive) {
                    // Name entry opens only when the table has a place for this result (findEntry
                    // is not -1). Otherwise the screen goes straight to the end step.
                    if (gameUtil.findEntry(scoreTableId, serializeState(0)[0]) != -1) {
                        actionMode = 15;
                        return;
                    }
                    actionMode = 16;
                    return;
                }
                break;
            case 15:
                // Name entry: pick letters with up/down, confirm or delete
                if (!timerActive && (pointerPressed & 0x40004L) > 0L) {
                    cursorIndex--;
                    if (cursorIndex < 0) {
                        cursorIndex = alphabet.length() - 1;
                    }
                    startTimer(120L);
                } else if (!timerActive && (pointerPressed & 0x80100L) > 0L) {
                    cursorIndex++;
                    if (cursorIndex > alphabet.length() - 1) {
                        cursorIndex = 0;
                    }
                    startTimer(120L);
                } else if ((pointerClicked & 0x100020L) <= 0L && (pointerClicked & 0x20040L) <= 0L) {
                    if ((pointerClicked & 0x10010L) > 0L && msg.length() > 0) {
                        msg = msg.substring(0, msg.length() - 1);
                    }
                } else {
                    msg = new StringBuffer().append(msg).append(alphabet.substring(cursorIndex, cursorIndex + 1)).toString();
                    // A name is complete at three letters and is saved on this same frame.
                    if (msg.length() >= 3) {
                        nameComplete = true;
                    }
                }
                email = new StringBuffer().append(promptPrefix).append(lineBreak).append(msg).toString();
                // The letter under the cursor is shown after the entered part while the name is
                // shorter than three letters. The msg.length() == 0 branch is never taken, because
                // an empty name already matches the first test.
                if (msg.length() < 3) {
                    email = new StringBuffer().append(email).append(alphabet.substring(cursorIndex, cursorIndex + 1)).toString();
                } else if (msg.length() == 0) {
                    email = new StringBuffer().append(email).append(" ").toString();
                }
                if (nameComplete) {
                    gameUtil.recordAnswer(scoreTableId, msg, serializeState(currentLevel));
                    lastScoreTable = scoreTableId;
                    entrySaved = true;
                    actionMode = 16;
                    if (sprites[3] != null) {
                        sprites[3].startMove(300, 0);
                    }
                    startTimer(300L);
                    return;
                }
                break;
            case 16:
                if (timerActive && (!timerActive || (pointerClicked & 0x100020L) <= 0L)) {
                    break;
                }
                // State 6 is set on sprites[3] before the stage-end check runs.
                sprites[3].state = 6;
                checkStageEnd(pressed, fired, pointerPressed, pointerClicked);
                break;
            case 17:
                return;
            default:
                break;
        }
    }

    // Steps through the results screen shown after a multi-player round
    public final void updateBonusRound(long pressed, int fired, long pointerPressed, long pointerClicked) {
        textFadeTime = (int) (textFadeTime + pressed);
        if (textFadeTime > 200) {
            textFadeTime = 0;
            textFadeMode = !textFadeMode;
        }
        elapsedGameTime = (int) (elapsedGameTime + pressed);
        adjustScroll(pointerPressed);
        switch (actionMode) {
            case 0:
                resetRound(fired);
                // In a single-player game, palette index 0 is used. Otherwise the current player's
                // palette is used.
                buildColorPalette(paletteIds[playerCount > 1 ? currentPlayer : 0]);
                if (appState == 5) {
                    renderIntro();
                }
                sprites[3] = new Sprite(0, 204, 0, 204, 600, 0, 20);
                clearTexts();
                addTempText(new StringBuffer().append(getMessage(441)).append(lineBreak).append(promptText).toString(), 0,
                        textFont, textStyle, 88, 102 - (getFontHeight() >> 1) - 0, -1, 1000, 0xFFFF00, 2, 17);
                perfectScore = false;
                if (results[currentLevel][0] / 4 >= 98) {
                    perfectScore = true;
                }
                // As in the single-player screen, this assignment always clears perfectScore,
                // whatever the check above found.
                perfectScore = false;
                actionMode = 1;
                return;
            case 1:
                if (!timerActive && (pointerClicked & 0x100020L) > 0L && (pointerClicked & 1L) <= 0L) {
                    clearTexts();
                    actionMode = 5;
                    return;
                }
                break;
            case 5:
                // One icon per player, sliding in from the nearer side
                clearTexts();
                for (int i = 1; i < playerCount + 1; i++) {
                    // Icons are spread around the 88-pixel centre. For example, with playerCount
                    // 2, Math.min gives 2, so the spacing is 2 * 29 * 3 / 4 / 1 = 43, and x is 88
                    // - 43 - 14 = 31 for i = 1 and 88 + 43 - 14 = 117 for i = 2. playerCount 1
                    // would divide by zero.
                    int x = 88 + (i - (playerCount + 1 - i)) * Math.min(playerCount, 3) * 29 * 3 / 4 / (playerCount - 1) - 14;
                    int startX = -29;
                    // The first half of the players start off the left edge (-29). The rest start
                    // off the right edge (205).
                    if (i > (playerCount + 1) >> 1) {
                        startX = 205;
                    }
                    iconSprites[i] = new Sprite(startX, 6, x, 6, 700, 0 + i * 250, 20);
                }
                actionMode = 6;
                return;
            case 6:
                {
                    int done = 0;
                    for (int i = 1; i < playerCount + 1; i++) {
                        if (iconSprites[i].state == 2) {
                            // Here the bar target is the player's total score. Dividing by 4 turns
                            // it into the percentage, then it is scaled by 1000 as in the level
                            // screen.
                            if (!fillDone[i] && fillValues[i] < results[i - 1][0] * 1000 / 4) {
                                fillValues[i] = (int) (fillValues[i] + pressed * 25L);
                            }
                            if (!fillDone[i] && fillValues[i] >= results[i - 1][0] * 1000 / 4) {
                                fillDone[i] = true;
                                fillValues[i] = results[i - 1][0] * 1000 / 4;
                                // done is counted over indices 1..4 and is never reset inside the
                                // loop. fillDone entries above playerCount must stay false, or the
                                // equality with playerCount is not reached.
                                for (int j = 1; j < 5; j++) {
                                    if (fillDone[j]) {
                                        done++;
                                    }
                                }
                                if (done == playerCount) {
                                    startTimer(200L);
                                    actionMode = 7;
                                    return;
                                }
                            }
                        }
                    }
                    if (!timerActive && (pointerClicked & 0x100020L) > 0L) {
                        startTimer(0L);
                        actionMode = 7;
                        return;
                    }
                    break;
                }
            case 7:
                if (timerActive && (!timerActive || (pointerClicked & 0x100020L) <= 0L)) {
                    break;
                }
                for (int i = 1; i < playerCount + 1; i++) {
                    fillValues[i] = results[i - 1][0] * 1000 / 4;
                }
                for (int i = 1; i < playerCount + 1; i++) {
                    iconSprites[i].update();
                }
                clearTexts();
                for (int i = 1; i < playerCount + 1; i++) {
                    addTempText(new StringBuffer().append("").append(GameUtil.formatPercent(results[i - 1][0])).append("")
                            .append("%").append(lineBreak).append("(").append(GameUtil.formatPoints(points[i - 1][0]))
                            .append(")").toString(), 0, textFont, textStyle, iconSprites[i].targetX + 14,
                            iconSprites[i].targetY + 47 + 15, -1, 0, 0xFFFF00, 1, 17);
                }
                addTempText(new StringBuffer().append(getMessage(375)).append(" ").append(currentPlayer + 1).append(lineBreak)
                        .append(getMessage(418)).append(lineBreak).append(getMessage(419)).toString(), 0, textFont,
                        textStyle, 88, 122, -1, 0, 0xFFFF00, 2, 17);
                actionMode = 8;
                return;
            case 8:
                if (!timerActive && (pointerClicked & 0x100020L) > 0L) {
                    clearTexts();
                    for (int i = 1; i < playerCount + 1; i++) {
                        if (iconSprites[i] != null) {
                            iconSprites[i].startMove(250, 0);
                        }
                    }
                    sprites[5] = new Sprite(176, rankImageY + 40, 176 - rankImages[rankFrame / 3].getWidth() * 3 / 4,
                            rankImageY, 700, 700, 36);
                    actionMode = 9;
                    startTimer(2000L);
                    return;
                }
                break;
            case 9:
                if (timerActive && (!timerActive || (pointerClicked & 0x100020L) <= 0L)) {
                    break;
                }
                clearTexts();
                if (sprites[4] != null) {
                    sprites[4].update();
                }
                if (sprites[5] != null) {
                    sprites[5].update();
                }
                sprites[6] = new Sprite(0, 195, 0, 35, 750, 1000, 36);
                startTimer(1500L);
                updateState(49, false);
                actionMode = 10;
                return;
            case 10:
                if (!timerActive && sprites[6] != null) {
                    int rank;
                    // This uses the current player's result, not the current level's, to choose
                    // the rank image and message.
                    if ((rank = GameUtil.getRankIndex(results[currentPlayer][0] / 4)) != 1) {
                        try {
                            if (rankImages[rank] == null) {
                                rankImages[rank] = GameUtil.loadImage(118 + rank);
                            }
                            rankFrame = rank * 3;
                        } catch (Exception e) {}
                        int count = 0;
                        sprites[5] = new Sprite(176, rankImageY + 40, 176 - rankImages[rankFrame / 3].getWidth() * 3 / 4,
                                rankImageY, 0, 0, 36);
                        sprites[5].update();
                    }
                    clearTexts();
                    messageShown = false;
                    startTimer(2000L);
                    actionMode = 11;
                    return;
                }
                break;
            case 11:
                if (!messageShown && sprites[5].state == 2) {
                    clearTexts();
                    int messageId = 350 + GameUtil.getRankMessageOffset(results[currentPlayer][0] / 4);
                    if (perfectScore) {
                        messageId = 354;
                    }
                    startScrollText(getMessage(messageId), 16, getFontHeight() * 2, 1);
                    messageShown = true;
                    startTimer(3000L);
                }
                // In this screen the rank message waits only for the timer or for confirm. There
                // is no separate confirm step after the message.
                if (timerActive && (!timerActive || (pointerClicked & 0x100020L) <= 0L)) {
                    break;
                }
                if (sprites[5].state < 2) {
                    sprites[5].update();
                    return;
                }
                actionMode = 13;
                clearTexts();
                if (sprites[5] != null) {
                    sprites[5].startMove(350, 0);
                }
                startTimer(500L);
                addTempText(new StringBuffer().append(promptText).append(lineBreak).append(getMessage(424)).toString(), 0,
                        textFont, textStyle, 88, 180, -1, 1000, 0xFFFF00, 1, 17);
                messageShown = false;
                return;
            case 12:
                return;
            case 13:
                blinkTimer = (int) (blinkTimer + pressed);
                if (blinkTimer < 800) {
                    if (!soundPlayed) {
                        if (perfectScore) {
                            cheerIndex = 0;
                        } else {
                            cheerIndex = GameUtil.randomInt(4);
                        }
                        updateState(33 + cheerIndex, false);
                    }
                    soundPlayed = true;
                } else if (blinkTimer < 1200) {
                    soundPlayed = false;
                } else if (blinkTimer >= 1200) {
                    blinkTimer = 0;
                }
                if (!timerActive && (pointerClicked & 0x100020L) > 0L) {
                    clearTexts();
                    entrySaved = false;
                    if (sprites[6] != null) {
                        sprites[6].startMove(900, 0);
                    }
                    startTimer(1200L);
                    messageShown = false;
                    actionMode = 14;
                    return;
                }
                break;
            case 14:
                // Name entry always starts from the first entry of standings. Each entry holds a
                // player index in [0], and [1] is -1 when that entry does not take part.
                standingIndex = 0;
                if (!timerActive) {
                    if (gameUtil.findEntry(scoreTableId, serializeState(standings[standingIndex][0])[0]) != -1) {
                        actionMode = 15;
                        promptPrefix = new StringBuffer().append(getMessage(375)).append(" ")
                                .append(standings[standingIndex][0] + 1).append(lineBreak).append(getMessage(421)).toString();
                        return;
                    }
                    actionMode = 16;
                    return;
                }
                break;
            case 15:
                // Name entry for each qualifying player in turn
                if (!timerActive && (pointerPressed & 0x40004L) > 0L) {
                    cursorIndex--;
                    if (cursorIndex < 0) {
                        cursorIndex = alphabet.length() - 1;
                    }
                    startTimer(120L);
                } else if (!timerActive && (pointerPressed & 0x80100L) > 0L) {
                    cursorIndex++;
                    if (cursorIndex > alphabet.length() - 1) {
                        cursorIndex = 0;
                    }
                    startTimer(120L);
                } else if ((pointerClicked & 0x100020L) <= 0L && (pointerClicked & 0x20040L) <= 0L) {
                    if ((pointerClicked & 0x10010L) > 0L && msg.length() > 0) {
                        msg = msg.substring(0, msg.length() - 1);
                    }
                } else {
                    msg = new StringBuffer().append(msg).append(alphabet.substring(cursorIndex, cursorIndex + 1)).toString();
                    if (msg.length() >= 3) {
                        nameComplete = true;
                    }
                }
                // Unlike the level screen, the cursor letter is always appended, even after three
                // letters.
                email = new StringBuffer().append(promptPrefix).append(lineBreak).append(msg)
                        .append(alphabet.substring(cursorIndex, cursorIndex + 1)).toString();
                if (nameComplete) {
                    gameUtil.recordAnswer(scoreTableId, msg, serializeState(standings[standingIndex][0]));
                    lastScoreTable = scoreTableId;
                    entrySaved = true;
                    standingIndex++;
                    // After saving, the loop moves to the next standing. It asks again only if
                    // that player takes part and qualifies, and it resets the cursor and name for
                    // the new entry. The first ineligible player ends entry for everyone after
                    // them.
                    if (standingIndex < playerCount && standings[standingIndex][1] != -1
                            && gameUtil.findEntry(scoreTableId, serializeState(standings[standingIndex][0])[0]) != -1) {
                        promptPrefix = new StringBuffer().append(getMessage(375)).append(" ")
                                .append(standings[standingIndex][0] + 1).append(lineBreak).append(getMessage(421)).toString();
                        cursorIndex = 0;
                        msg = "";
                        nameComplete = false;
                        return;
                    }
                    if (sprites[3] != null) {
                        sprites[3].startMove(300, 0);
                    }
                    actionMode = 16;
                    startTimer(300L);
                    return;
                }
                break;
            case 16:
                if (timerActive && (!timerActive || (pointerClicked & 0x100020L) <= 0L)) {
                    break;
                }
                sprites[3].state = 6;
                checkStageEnd(pressed, fired, pointerPressed, pointerClicked);
                break;
            case 17:
                return;
            default:
                break;
        }
    }
}
