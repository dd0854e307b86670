import java.io.IOException;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

    int sceneIndex;
    public GameUtil dataStore;
    public int bonus;
    public int cameraY;
    int cameraMax;

    boolean gameOver;
    boolean displayReady;
    boolean paused2;
    boolean started2;
    private static final int[] keyMasks = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536,
            131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432};
    private int[] keyCodes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 0, -12, 22, 21, 2, 5, 1, 6, 20, 23, 42, 48, 35, 0};
    long lastTick;
    private int cursorY2;
    private int[] cellStates;
    public int direction;
    protected int keyState;
    int cursor;
    public int[] mainData;
    public int flag;
    public int cursorIndex2;
    public int[] itemData;
    private static boolean noHints;
    private static boolean introActive;
    private static Sprite[] sprites;
    private static int levelIndex;
    private static int levelCount;
    private static int bonusCount2;
    private static int bestRank;
    private static int[][] boardSlots;
    private static int animTimer;
    private static int selectedRow;
    private static boolean hasLevelData;
    private static final int[] iconMapA;
    private static final int[] iconMapB;
    private static int cellCount;
    private static int phaseTimer;
    private static int ballY;
    private static final int[] rowOffsets;
    private static Image cellImage;
    private static int cellWidth;
    private static int cellHeight;
    private static Image overlayImage;
    private static Font font;
    private static int textX;
    private static int lineStart;
    private static int menuIndex;
    private static int lastDir;
    private static int iconRow;
    private static int appState;
    private static int iconColumn;
    private static boolean bonusActive;
    private static int backdropIndex;
    private static int pendingCount;
    private static int state;
    private static int actionMode;
    private static boolean allDone;
    private static Image backgroundImage2;
    private static int alertCount;
    private static int scoreTotal;
    private static String helpText;
    public static int[][] hitCounts;
    public static int[][] colorTable;
    private static int[] choiceIndex;
    private static int[] achievements;
    private static int[] achievementsSnapshot;
    private static int[] badges;
    private static int[] currentOrder;
    private static Image[] frameImages;
    private static int[] optionCounts;
    private static Cursor arrowSprite;
    private static boolean hudVisible;
    private static int lastSlot2;
    private Image bannerImage;
    private boolean dirty;
    private boolean ready;

    /**
     * 场景绘画
     *
     * @param g Graphics.
     * @param t 绘画模式.
     */
    public final void drawScreen(Graphics g, int t) {
        refreshPanel();
        // Returns before drawing anything, background included, when the high nibble of the mode
        // is 1 and its fourth nibble is also 1; both masks must match, so 0x00001000 alone only
        // returns at the check further down, after the background and transition are drawn.
        if ((t & 0xF000) == 4096 && (t & 0xF0000000) == 268435456) {
            return;
        }

        int menuY = 2;
        int fontHeight = getFontHeight();
        drawBackground(g);
        if (flag == 372 || flag == 280) {
            drawResultScreen(g, flag == 280);
            return;
        }

        int options = 0;
        int e = 113;
        int itemType = 0;
        int instflags = 0;
        // Only this exact mode reads the menu header from mainData: slot 0 is the title text, slot
        // 1 low byte the menu kind, slot 2 the item count; every other mode leaves options at 0,
        // the kind at 0 and e at 113.
        if (t == 536879104) {
            options = mainData[0];
            itemType = mainData[2];
            instflags = (mainData[1] & 0xFF);
            // When hasLevelData is set, raw ids go through iconMapA for text and iconMapB for
            // icons, so both tables must be indexable by any id stored in mainData.
            if (hasLevelData) {
                //to ensure that it gets the proper icon descriptions.
                e = iconMapB[mainData[0]];
                options = iconMapA[options];
            }
            // flag 0 forces the title to text 516 whatever the header says.
            if (flag == 0) {
                options = 516;
            }
        }

        if (introActive) {
            drawOverlay3(g, t);
        }

        if (drawTransition(g, t, e)) {
            menuY = 2 + backgroundImage2.getHeight();
        }

        // Having the 0x1000 bit set stops drawing once the background and transition are drawn, so
        // that mode shows no menu content.
        if ((t & 0xF000) == 4096) {
            return;
        }

        if (instflags == 3) {
            drawPanel(g, 4, 105, 168, cellCount, 0);
        }

        if (instflags == 2) {

            int listLen;
            // Items are 4 ints each, starting at index 4; word 0 is the text id. Ids 10 and 42 are
            // always remapped through iconMapA, even when hasLevelData is false.
            switch (listLen = mainData[4 + cursorIndex2 * 4 + 0]) {
                case 10:
                case 42:
                    listLen = iconMapA[listLen];
                    break;
                default:
                    break;
            }

            int pointerY = sprites[1].y;
            int pointerX = sprites[1].x;
            int curs = 0;

            //iterates through 5 images around the selected one
            for (int slot = 0; slot <= 4; slot++) {
                switch (slot) {
                    case 0:
                        if (cursorIndex2 < 2) {
                            curs = itemType - 2 + cursorIndex2;
                        } else {
                            curs = cursorIndex2 - 2;
                        }
                        break;
                    case 1:
                        if (cursorIndex2 < 1) {
                            curs = itemType - 1 + cursorIndex2;
                        } else {
                            curs = cursorIndex2 - 1;
                        }
                        break;
                    case 2:
                        curs = cursorIndex2;
                        break;
                    case 3:
                        if (cursorIndex2 == itemType - 1) {
                            curs = 0;
                        } else {
                            curs = cursorIndex2 + 1;
                        }
                        break;
                    case 4:
                        if (cursorIndex2 >= itemType - 2) {
                            curs = cursorIndex2 - (itemType - 2);
                        } else {
                            curs = cursorIndex2 + 2;
                        }
                        break;
                    default:
                        break;
                }

                // Slots are 88 pixels apart, which is half the 176 wide screen; slot 1 sits at the
                // pointer x, so slot 0 draws off screen on the left and slots 3 and 4 off screen
                // on the right.
                int offsetX = (slot - 1) * 88;
                int opt = getTileIndex(4 + curs * 4);
                // The clip is one cell wide, and the whole sheet is drawn shifted by the tile's
                // column and row so only that tile shows. The sheet is 5 tiles wide, so tile 7 is
                // column 2, row 1.
                g.setClip(offsetX - (cellWidth >> 1) + pointerX, pointerY, cellWidth, cellHeight);
                int cx = opt % 5;
                int cy = opt / 5;
                g.drawImage(cellImage, offsetX - (cellWidth >> 1) + pointerX + cx * cellWidth, pointerY + cy * cellHeight, sprites[1].anchor);

                // Bit 26 (2 << 25) marks an item that depends on a stored value; byte 1 of word 3
                // gives the dataStore key, and a value of 0 draws the lock overlay.
                boolean inactiveItem = (mainData[4 + curs * 4 + 3] & (2 << 25)) > 0;
                if (inactiveItem) {
                    int lev = dataStore.getValue((mainData[4 + curs * 4 + 3] & 0xFF00) >> 8);
                    boolean isLocked = (lev == 0);
                    if (isLocked) {
                        g.setClip(0, 0, 176, 204);
                        g.drawImage(overlayImage, offsetX - (overlayImage.getWidth() >> 1) + pointerX, pointerY + (cellHeight >> 1) - (overlayImage.getHeight() >> 1), 20);
                    }
                }
            }
            // The description is only drawn once sprite 1 reaches state 2.
            if (sprites[1].state == 2) {

                String label = null;

                boolean inactiveItem = (mainData[4 + cursorIndex2 * 4 + 3] & (2 << 25)) > 0;
                // Bit 27 (4 << 25) marks an item whose stored value is printed after its name, for
                // example "Volume: 3".
                boolean isLevelItem = (mainData[4 + cursorIndex2 * 4 + 3] & (4 << 25)) > 0;
                int lev = 0;
                // When neither bit is set, label stays null and is never appended.
                if (inactiveItem || isLevelItem) {
                    lev = dataStore.getValue((mainData[4 + cursorIndex2 * 4 + 3] & 0xFF00) >> 8);
                }

                if (inactiveItem) {
                    boolean isLocked = (lev == 0);
                    if (isLocked) {
                        label = getText(8);
                    } else {
                        label = getText(7);
                    }
                } else if (isLevelItem) {
                    label = String.valueOf(lev);
                }

                String lab = getText(listLen);

                if (isLevelItem) {
                    lab += ": " + label;
                }

                //draw item description after check
                String[] items = GameUtil.splitLines(lab);

                g.setClip(0, 0, 176, 204);
                int yy = 180;
                for (int ii = 0; ii < items.length; ii++) {
                    drawText(g, textX, font, items[ii], 88, yy, 17);
                    yy += fontHeight;
                }
            }
        } else if (instflags != 4) {

            if (instflags == 3) {
                // The text box is inset 5 pixels from the panel drawn at 105 with height
                // cellCount, so the scroll window is cellCount - 10 high.
                g.setClip(6, 110, 160, cellCount - 10);

                String lab = "";
                switch (flag) {
                    case 12:
                    case 52:
                    case 64:
                        lab = getText(41);
                        break;
                    case 36:
                        lab = getText(42);
                        break;
                    case 44:
                        lab = getText(310 + iconRow);
                        break;
                    case 192:
                        lab = getText(471 + iconRow);
                        break;
                }

                // Clamps the scroll so the last line cannot go above the window bottom. ballY
                // holds the text height from the previous drawWrappedText call, so the clamp lags
                // one frame behind a change of text.
                if (phaseTimer != 0) {
                    if (phaseTimer > ballY - (cellCount - 10)) {
                        phaseTimer = ballY - (cellCount - 10);
                    }
                }
                menuY = drawWrappedText(g, lab, 110 - phaseTimer, cellCount - 10);

                switch (flag) {
                    case 12:
                    case 52:
                    case 64:
                        drawIcon(g, iconMapB[5], 135 + (cellHeight >> 1));
                        break;
                }
            }

            if (flag == 200) {
                // Draw the item descriptions.

                int listLen = mainData[4 + cursorIndex2 * 4 + 0];
                if (hasLevelData) {
                    listLen = iconMapA[listLen];
                }
                String lab = getText(listLen);

                // jj holds the x of each visible item, 176 apart so that only the current item is
                // on screen; items that wrap are pinned to -88 (left neighbour) or 264 (right
                // neighbour).
                int[] jj = new int[itemType];
                int start = 4;
                for (int ii = 0; ii < itemType; ii++) {
                    if ((ii == cursorIndex2) || (ii == cursorIndex2 - 1) || (ii == cursorIndex2 + 1) || ((ii == itemType - 1) && (cursorIndex2 == 0)) || ((ii == 0) && (cursorIndex2 == itemType - 1))) {

                        jj[ii] = (ii - cursorIndex2) * 176 + 88;

                        if ((ii == itemType - 1) && (cursorIndex2 == 0)) {
                            jj[ii] = -88;
                        }

                        if ((ii == 0) && (cursorIndex2 == itemType - 1)) {
                            jj[ii] = 264;
                        }

                        int pointerY = sprites[1].y;
                        int pointerX = sprites[1].x;

                        // Text id 10 draws an icon. Its lookup uses the word at start, which
                        // follows ii, not cursorIndex2. Any other id draws the frame image chosen
                        // by badges[ii], shifted down by rowOffsets for that frame.
                        if (mainData[4 + ii * 4 + 0] == 10) {
                            int opt;
                            if ((opt = iconMapB[mainData[start + 0]]) == 113) {
                                opt = iconMapB[9];
                            }
                            g.setClip(jj[ii] - (cellWidth >> 1) + pointerX, pointerY - 65 + 135, cellWidth, cellHeight);
                            int cx = opt % 5;
                            int cy = opt / 5;
                            g.drawImage(cellImage, jj[ii] - (cellWidth >> 1) + pointerX + cx * cellWidth, pointerY - 65 + 135 + cy * cellHeight, sprites[1].anchor);
                        } else {
                            int plyLn = badges[ii];

                            int yy = pointerY + rowOffsets[plyLn];

                            g.setClip(0, 0, 176, 204);
                            g.drawImage(frameImages[plyLn], jj[ii] - (frameImages[plyLn].getWidth() >> 1) + pointerX, yy, 20);
                        }
                    }
                    start += 4;
                }
                if (sprites[1].state == 2) {
                    g.setClip(0, 0, 176, 204);

                    int yy = 180;
                    //draw item description
                    String[] items = GameUtil.splitLines(lab);
                    for (int ii = 0; ii < items.length; ii++) {
                        drawText(g, textX, font, items[ii], 88, yy, 17);
                        yy += fontHeight;
                    }
                }
            } else if (flag == 0) {
                drawIcon(g, iconMapB[39], 102);

            } else if (flag == 76) {

                int index = iconRow;

                // An empty score table shows text 422 above the menu items.
                if (dataStore.getScoreCount(index) == 0) {
                    drawText(g, textX, font, getText(422), 88, menuY, 17);
                    menuY += fontHeight;
                }

                int numScores = dataStore.getScoreCount(index);

                int start = 4;
                for (int ii = 0; ii < itemType; ii++) {
                    int fg;
                    String input = null;
                    // The first numScores rows show score entries as "rank. name pct% secs s",
                    // taking fields 1 and 2 of the score data; the rows after that show the menu
                    // item text.
                    if (ii < numScores) {
                        input = "" + (ii + 1) + ". " + dataStore.getScoreName(index, ii) + " ";
                        int[] s = dataStore.getScoreData(index, ii);
                        for (int a = 1; a < s.length; a++) {
                            if (a == 1) {
                                input += GameUtil.formatPercent(s[a]) + "% ";
                            }
                            if (a == 2) {
                                input += "" + GameUtil.formatSeconds(s[a]) + "s";
                            }
                        }
                    } else {
                        if (hasLevelData) {
                            fg = iconMapA[mainData[start + 0]];
                        } else {
                            fg = mainData[start + 0];
                        }
                        input = getText(fg);
                    }

                    // The selected row is marked by wrapping it in square brackets.
                    if (cursorIndex2 == ii) {
                        input = "[" + input + "]";
                    }

                    String[] items = GameUtil.splitLines(input);
                    for (int bb = 0; bb < items.length; bb++) {
                        drawText(g, textX, font, items[bb], 88, menuY, 17);
                        menuY += fontHeight;
                    }
                    start += 4;
                }

            } else if (instflags != 3) {

                // Items here are read at (cursorIndex2 + 1) * 4, which is the same place as 4 +
                // cursorIndex2 * 4. iconMapA is always applied in this branch.
                int listLen = mainData[(cursorIndex2 + 1) * 4 + 0];
                listLen = iconMapA[listLen];
                int tileID = mainData[(cursorIndex2 + 1) * 4 + 2];

                // An empty tile (-1) on entry 0, or entry 13 when the flag is clear, shows the
                // text for id 9 instead.
                if (tileID == -1 && mainData[(cursorIndex2 + 1) * 4 + 0] == (isFlagSet() ? 0 : 13)) {
                    listLen = iconMapA[9];
                }

                int pointerY = sprites[1].y;
                int pointerX = sprites[1].x;

                int curs = 0;

                //iterates through 5 images around the selected one
                for (int slot = 0; slot <= 4; slot++) {
                    switch (slot) {
                        case 0:
                            if (cursorIndex2 < 2) {
                                curs = itemType - 2 + cursorIndex2;
                            } else {
                                curs = cursorIndex2 - 2;
                            }
                            break;
                        case 1:
                            if (cursorIndex2 < 1) {
                                curs = itemType - 1 + cursorIndex2;
                            } else {
                                curs = cursorIndex2 - 1;
                            }
                            break;
                        case 2:
                            curs = cursorIndex2;
                            break;
                        case 3:
                            if (cursorIndex2 == itemType - 1) {
                                curs = 0;
                            } else {
                                curs = cursorIndex2 + 1;
                            }
                            break;
                        case 4:
                            if (cursorIndex2 >= itemType - 2) {
                                curs = cursorIndex2 - (itemType - 2);
                            } else {
                                curs = cursorIndex2 + 2;
                            }
                            break;
                        default:
                            break;
                    }
                    int opt;

                    // Icon 113 means none and falls back to the icon for id 9; icon 241 draws
                    // bannerImage in place of a tile from the sheet.
                    if ((opt = iconMapB[mainData[4 + curs * 4 + 0]]) == 113) {
                        opt = iconMapB[9];
                    }

                    int offsetX = (slot - 1) * 88;
                    if (opt == 241) {
                        g.setClip(offsetX - (cellWidth >> 1) + pointerX, pointerY, cellWidth, cellHeight);
                        g.drawImage(bannerImage, offsetX - (cellWidth >> 1) + pointerX, pointerY, sprites[1].anchor);
                    } else {
                        g.setClip(offsetX - (cellWidth >> 1) + pointerX, pointerY, cellWidth, cellHeight);
                        int cx = opt % 5;
                        int cy = opt / 5;
                        g.drawImage(cellImage, offsetX - (cellWidth >> 1) + pointerX + cx * cellWidth, pointerY + cy * cellHeight, sprites[1].anchor);
                    }
                }
                if (sprites[1].state == 2) {
                    g.setClip(0, 0, 176, 204);

                    int yy = 180;
                    //draw item description
                    String[] items = GameUtil.splitLines(getText(listLen));
                    for (int ii = 0; ii < items.length; ii++) {
                        drawText(g, textX, font, items[ii], 88, yy, 17);
                        yy += fontHeight;
                    }
                }
            }
        }

        int w = arrowSprite.getWidth();
        int h = arrowSprite.getHeight();

        int halfH = h >> 1;
        int halfW = w >> 1;

        g.setClip(0, 0, 176, 204);
        if (instflags == 3) {
            // Frame 0 is the up arrow, shown when the text has been scrolled. Frame 2 is the down
            // arrow, shown while text remains below the window.
            if (phaseTimer > 0) {
                int c = 0;
                arrowSprite.setFrame(c);
                arrowSprite.paint(g, 88 - halfW, 105 - halfH);
            }

            if (phaseTimer + (cellCount - 10) < ballY) {
                int c = 2;
                arrowSprite.setFrame(c);
                arrowSprite.paint(g, 88 - halfW, 105 + cellCount - halfH + 2);
            }
        }

        if (flag != 0) {
            if ((instflags == 1 || instflags == 2 || instflags == 4)) {
                int y = sprites[1].y + (cellHeight >> 1) - halfH;
                if (flag == 200) {
                    y += 70;
                }

                // In kind 4 (a slider on the value at iconColumn) the left arrow is hidden at 0
                // and the right arrow at 100, so the range is 0 to 100.
                if (instflags != 4 || dataStore.getValue(iconColumn) != 0) {
                    int c = 3;
                    arrowSprite.setFrame(c);
                    arrowSprite.paint(g, 44 - halfW, y);
                }

                if (instflags != 4 || dataStore.getValue(iconColumn) != 100) {
                    int c = 1;
                    arrowSprite.setFrame(c);
                    arrowSprite.paint(g, 132 - halfW, y);
                }
            }
        }

        if (options >= 0 && instflags != 3) {
            int b = options;

            String[] items = GameUtil.splitLines(getText(b));
            if (flag != 0) {
                // With allDone set, the centred title is hidden on every screen except flag 0.
                if (!allDone) {
                    g.setClip(0, 0, 176, 204);
                    for (int i = 0; i < items.length; i++) {
                        drawText(g, textX, font, items[i], 88, 110 - (getFontHeight() >> 1) + i * getFontHeight(), 17);
                    }
                }
            } else {
                g.setClip(0, 0, 176, 204);
                for (int i = 0; i < items.length; i++) {
                    drawText(g, textX, font, items[i], 88, i * getFontHeight(), 17);
                }
            }
        }

        // Called at the end of each frame, as it is in most of the handlers below.
        resetTimer();
    }

    public static final int getFontHeight() {
        return font.getHeight();
    }

    /**
     * 获得图标
     *
     * @param objectIndex
     * @return
     */
    public final int getTileIndex(int objectIndex) {
        int opt;
        switch (mainData[objectIndex + 0]) {
            case 3:
                opt = iconMapB[38];
                break;
            case 4:
                opt = iconMapB[39];
                break;
            case 5:
                opt = iconMapB[41];
                break;
            case 51:
                opt = iconMapB[40];
                break;
            default:
                opt = iconMapB[mainData[objectIndex + 0]];
                break;
        }

        return opt;
    }

    /**
     * 图标绘画
     *
     * @param g
     * @param opt
     * @param Y
     */
    public final void drawIcon(Graphics g, int opt, int Y) {

        // The tile is drawn only for icon 39 or when the cursor is on item 1. When the cursor is
        // on item 0, the overlay is drawn centred on top (anchor 3 = HCENTER | VCENTER).
        if (opt == iconMapB[39] || cursorIndex2 == 1) {
            int cx = opt % 5;
            int cy = opt / 5;
            g.setClip(88 - (cellWidth >> 1), Y - (cellHeight >> 1), cellWidth, cellHeight);
            g.drawImage(cellImage, 88 + cx * cellWidth - (cellWidth >> 1), Y + cy * cellHeight - (cellHeight >> 1), 20);
        }

        int halfH = arrowSprite.getHeight() >> 1;
        int halfW = arrowSprite.getWidth() >> 1;

        // 两个箭头的方向
        int xs[] = new int[2];
        // Frames 3 and 1 are left and right; frames 0 and 2 are up and down. Each arrow sits half
        // a cell out from the centre at x 88 and height Y.
        if (hasLevelData) {
            xs[0] = 3;
            xs[1] = 1;
        } else {
            xs[0] = 0;
            xs[1] = 2;
        }

        int c = 0;
        int xo = 0;
        int yo = 0;
        for (int i = 0; i < 2; i++) {
            switch (xs[i]) {
                case 0:
                    c = 0;
                    xo = 0;
                    yo = -(cellHeight >> 1);
                    break;
                case 1:
                    c = 1;
                    xo = cellWidth >> 1;
                    yo = 0;
                    break;
                case 2:
                    c = 2;
                    xo = 0;
                    yo = cellHeight >> 1;
                    break;
                case 3:
                    c = 3;
                    xo = -(cellWidth >> 1);
                    yo = 0;
                    break;
                default:
                    break;
            }
            g.setClip(0, 0, 176, 204);
            arrowSprite.setFrame(c);
            arrowSprite.paint(g, 88 - halfW + xo, Y - halfH + yo);
        }

        if (cursorIndex2 == 0) {
            g.setClip(0, 0, 176, 204);
            g.drawImage(overlayImage, 88, Y, 3);
        }
    }

    /**
     * 大画面绘画
     *
     * @param g
     * @param t
     * @param image
     * @param filled
     * @param color
     */
    public final void drawBackdrop(Graphics g, int t, Image image, boolean filled, int color) {
        // With a null image, the full screen is drawn in mode t instead.
        if (image != null) {
            if (filled) {
                g.setColor(color);
                g.fillRect(0, 0, 176, 204);
            }
            g.drawImage(image, (176 - image.getWidth()) / 2, (204 - image.getHeight()) / 2, 20);
        } else {
            drawScreen(g, t);
        }
    }

    /**
     * 创建菜单
     *
     * @param t
     * @return int[]
     */
    public final int[] buildMenuItems(int t) {
        int index = iconRow;
        // The score menu (76) is rebuilt with one synthetic entry per stored score ahead of the
        // static entries; header word 2 becomes rowCount + restOf.
        if (t == 76) {
            int restOf = itemData[t + 2];
            int aLength = itemData[t + 1];

            int totalLen = restOf * 4 + 4;
            // Flag 0x200 in the header adds 8 ints of room that are never filled.
            if ((itemData[t + 1] & 0x200) != 0) {
                totalLen += 8;
            }

            int rowCount = dataStore.getScoreCount(index);

            int[] itemsOut = new int[totalLen + rowCount * 4];

            // The entries are filled only for kind 3; for any other kind an all-zero array of the
            // right length is returned.
            if ((aLength & 0xFF) == 3) {
                itemsOut[0] = itemData[t + 0];
                itemsOut[1] = itemData[t + 1];
                itemsOut[2] = rowCount + restOf;
                itemsOut[3] = itemData[t + 3];

                // 先放入成绩项，再接上原有菜单项
                int ml = 0;
                for (int i = 0; i < rowCount; i++) {
                    itemsOut[4 + i * 4 + 0] = i;
                    // Each score row gets word 0 = its index, word 1 = 1 << 24 and word 2 = 0.
                    itemsOut[4 + i * 4 + 3] = 16777222;
                    itemsOut[4 + i * 4 + 1] = (1 << 24);
                    itemsOut[4 + i * 4 + 2] = 0;
                    ml++;
                }

                if (restOf > 0) {
                    System.arraycopy(itemData, t + 4, itemsOut, 4 + ml * 4, restOf * 4);
                }
            }

            resetTimer();
            return itemsOut;
        } else {
            resetTimer();
            return buildEntry(t);
        }
    }

    private static int drawWrappedText(Graphics g, String drawMe, int startY, int len) {
        int charHeight = getFontHeight();
        // phaseTimer is the scroll offset in pixels. Whole lines hidden above are skipped, and at
        // most len / fontHeight lines are drawn. With font 12, scroll 24 and len 60, lines 2 to 6
        // are drawn.
        int charRows = phaseTimer / charHeight;
        int rows = len / charHeight;

        String[] items = GameUtil.splitLines(drawMe);

        g.setClip(0, g.getClipY(), 176, g.getClipHeight());

        int yOffset = startY;
        ballY = yOffset;

        // 只画滚动窗口内可见的行
        for (int i = 0; i < items.length; i++) {
            if (i >= charRows && i < charRows + rows) {
                drawText(g, textX, font, items[i], 88, yOffset, 17);
            }

            yOffset += charHeight;
        }

        // ballY ends up as the full text height in pixels, every line counted, and the scroll
        // clamp in drawScreen uses it.
        ballY = (yOffset - ballY);

        return yOffset;
    }

    public final boolean isItemAvailable(int itemflags, int index, int flag) {
        boolean enabled = true;
        int tT = (itemflags & 0xFF);
        // On screens 96, 148 and 304, unless noHints is set, kinds 1 to 3 are only enabled once
        // badges[4], [5] or [6] is non-zero. The index and flag parameters are not used.
        if (!noHints && (this.flag == 96 || this.flag == 148 || this.flag == 304)) {
            if (tT == 1 && badges[4] == 0) {
                enabled = false;
            } else if (tT == 2 && badges[5] == 0) {
                enabled = false;
            } else if (tT == 3 && badges[6] == 0) {
                enabled = false;
            }
        }

        resetTimer();
        return enabled;
    }

    /**
     * 发送命令
     *
     * @param t
     */
    public final void dispatchCode(int t) {
        // The high 16 bits pick the action and the low 16 bits carry its argument. For example,
        // 262144 | 328 changes to mode 328.
        switch (t & 0xFFFF0000) {
            case 262144: {
                // In app state 6 with the flag set, mode changes are ignored.
                if (appState != 6 || !isFlagSet()) {
                    changeMode(t & 0x0000FFFF);
                }
                resetTimer();
                break;
            }
            case 524288: {
                undo();
                resetTimer();
                break;
            }
            case 2097152: {
                if (flag == 76) {
                    return;
                }

                handleCommand(t);

                // lastSlot2 == -1 after handleCommand starts a new game: menu 0 is the bonus run
                // in state 1, anything else uses the menu index as the state.
                if (lastSlot2 == -1) {

                    if (menuIndex == 0) {
                        bonusActive = true;
                        actionMode = 0;
                        setStateFlag(1);
                        appState = 1;
                        bonusCount2 = -1;
                        bestRank = -1;
                    } else {
                        bonusActive = false;
                        setStateFlag(menuIndex);
                        appState = menuIndex;
                    }
                    // Only states 3 and 4 build a colour palette and show the HUD.
                    if (appState != 4 && appState != 3) {
                        hudVisible = false;
                        choiceIndex[levelIndex] = -1;
                    } else {
                        buildColorPalette(GameUtil.resolveOption(optionCounts[achievements[12]]));
                        hudVisible = true;
                    }

                    backdropIndex = lastDir;
                    levelCount = lineStart;
                    levelIndex = 0;
                    scoreTotal = 0;

                    // 清空区域
                    for (int x = 0; x < 4; x++) {
                        for (int y = 0; y < 5; y++) {
                            hitCounts[x][y] = 0;
                            colorTable[x][y] = 0;
                        }
                    }
                    state = 0;
                    dirty = false;
                }
                resetTimer();
                break;
            }
            case 4194304: {
                handleCommand(t);
                resetTimer();
                break;
            }
            case 16777216: {
                // When idle and the flag is clear, this acts as a new game; otherwise it changes
                // to mode 52.
                if (!isBusy() && !isFlagSet()) {
                    dispatchCode(2097152);
                    return;
                }
                dispatchCode(262196);
                break;
            }
            case 33554432: {
                handleCommand(t);
                for (int i = 0; i < achievements.length; i++) {
                    achievements[i] = 0;
                    achievementsSnapshot[i] = 0;
                }
                for (int i = 0; i < badges.length; i++) {
                    badges[i] = 0;
                    currentOrder[i] = 0;
                }
                clearProgress();
                resetBoard();
                resetTimer();
                break;
            }
            case 134217728: {
                // Byte 1 of the code picks which stored value the slider in mode 84 edits.
                iconColumn = (t & 0x0000FF00) >> 8;

                dispatchCode(262228);
                break;
            }
            case 1073741824: {
                // The record is saved before leaving, so both exit paths keep it.
                saveRecord();

                if (flag == 372) {
                    leaveResultScreen();
                } else {
                    resetStack();
                    returnToMenu();
                }
                resetTimer();
                break;
            }
            default: {
                handleCommand(t);
                resetTimer();
                break;
            }
        }
    }

    /**
     * 修改状态
     *
     * @param selection
     */
    public final void setSelection(int selection) {
        iconRow = selection;
        selectItem(selection);
        resetTimer();
    }

    public final void updateState(int itemflags, boolean b) {
        if (itemflags > 0 && alertCount != 0) {
            resetTimer();
        }
    }

    /**
     * 游戏主界面
     */
    public final void returnToMenu() {
        // The menu is blocked in state 6 while the flag is set, the same rule dispatchCode uses
        // for mode changes.
        if (appState == 6 && isFlagSet()) {
            return;
        }

        changeMode(328);
    }

    public GameScreen(GameUtil gameUtil) throws IOException {
        super(false);

        int[] keyGroups = {8388608, 327680, 262144, 393216, 65536, 1048576, 131072, 589824, 524288, 655360, 4194304, 16777216};

        cursor = -1;
        ready = false;

        loadScene(gameUtil);
    }
}
