import java.io.IOException;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

    int mode;
    public GameUtil dataStore;
    private Graphics graphics;
    public int bonus;
    public int cameraY;
    int cursorX;
    int cursorY;
    protected long elapsedTime;
    boolean paused;
    boolean active;
    boolean needsRedraw;
    boolean hasMenu;

    private static final int[] bitMasks = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768,
            65536, 0x20000, 0x40000, 0x80000, 0x100000, 0x200000, 0x400000, 0x800000, 0x1000000, 0x2000000};

    private int[] keyValues = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 0, -12, 22, 21, 2, 5, 1, 6,
            20, 23, 42, 48, 35, 0};

    long lastTick;
    private int treeNodes;
    private int[] cellStates;
    public int direction;
    protected int keyState;
    public int[] buttonStates;
    public int flag;
    public int cursorIndex2;
    public int[] itemIds;
    public int[] highScores;
    public int counter;
    public int[] itemData;
    private Image backgroundImage;

    private static final int[] BG_ROWS;
    private static GameSprite[] sprites;
    private static int levelIndex;
    private static int levelCount;
    private static int bestRank;
    private static Image cardImage;
    private static int animTimer;
    private static int cardHeight;
    private static Image cellImage;
    private static int cellWidth;
    private static int cellHeight;
    private static int iconRow;
    private static int iconColumn;
    private static int backdropIndex;
    private static Image[] backdrops;
    private static int boardWidth;
    private static int boardHeight;
    private static int offsetX2;
    private static int baseY;
    private static int[][] cellIndex;
    private static boolean[] hasBadge;
    private static Image badgeImage;
    private static int badgeCenterX;
    private static int badgeHeight;
    private static Image[] digitImages;
    private static int[] enemyX;
    private static int[] enemyY;
    private static int[] enemySpeed;
    private static int[] slotOrder;
    private static Image[] frameImages;
    private static Image hudImage;
    private static int cellSize;
    private static Image cursorImage;
    private static int tileW;
    private static int tileH;

    public final void setItems(int[] items, int[] values) {
        resetStack();
        // With null values only the first 8 scores are cleared, so highScores needs at least 8
        // entries. A non-null values array must fit inside highScores.
        if(values == null) {
            for(int v = 0; v < 8; v++) {
                highScores[v] = 0;
            }
        }
        else {
            System.arraycopy(values, 0, highScores, 0, values.length);
        }
        System.arraycopy(items, 0, itemIds, 0, items.length);
        // counter records how many item ids are valid. selectItem writes through counter - 1.
        counter = items.length;
    }

    // The upper bits select the command, the lower 16 bits carry its argument.
    public final void handleCommand(int command) {
        // The mask -65536 is 0xFFFF0000. Each case below matches a single high bit, so a command
        // that has two type bits set matches no case.
        int commandType = command & -65536;
        switch(commandType) {
            case 65536: {
                this.elapsedTime = 0;
                this.setState(4098);
                break;
            }
            case 131072: {
                this.setState(command & 65535);
                break;
            }
            case 262144: {
                this.changeMode(command & 65535);
                break;
            }
            case 524288: {
                this.undo();
                break;
            }
            case 1048576: {
                // An argument of 0 keeps the current cursor and only re-applies the selection.
                cursorIndex2 = (command & 65535) > 0 ? command & 65535 : cursorIndex2;
                this.setSelection(cursorIndex2);
                break;
            }
            case 2097152: {
                this.needsRedraw = true;
                this.cursorX = 0;
                this.setState(12288);
                break;
            }
            case 4194304: {
                if(!this.paused) {
                    if(this.isBusy()) {
                        this.hasMenu = true;
                    }
                    else {
                        this.needsRedraw = true;
                    }
                }

                this.setState(12288);
                break;
            }
            case 8388608: {
                this.saveAll();
                break;
            }
            case 16777216: {
                if(!this.isBusy() && !this.paused) {
                    this.dispatchCode(2097152);
                }
                else {
                    this.dispatchCode(262196);
                }

                break;
            }
            case 33554432: {
                if(this.paused) {
                    this.endGame();
                }

                this.dataStore.reset();
                this.resetStack();
                this.returnToMenu();
                break;
            }
            case 67108864: {
                // The second byte is the slot and the low byte is passed to getValue. For example,
                // 0x04000302 reads slot 3 with argument 2.
                int slot = (command & 0xFF00) >> 8;
                this.dataStore.setValue(slot, this.dataStore.getValue(slot, command & 0xFF));
            }
        }
    }

    public final void selectItem(int index) {
        // The chosen index is recorded only when bit 4096 of buttonStates[1] is clear.
        if((this.buttonStates[1] & 4096) == 0) {
            // counter must be at least 1 here, or the index becomes -1.
            this.highScores[this.counter - 1] = index;
        }

        // Items are 4 ints each after a 4-int header, and the fourth int of each item is the code
        // that gets dispatched.
        this.dispatchCode(this.buttonStates[4 + index * 4 + 3]);
    }

    public final int[] buildEntry(int index) {
        boolean busy = false;
        int entryCount = this.itemData[index + 2];
        int entryType = this.itemData[index + 1];
        // Each entry is a 4-int header followed by 4 ints per item. For example, 3 items give 4 +
        // 12 = 16 ints.
        int size = 4 + (entryCount << 2);
        // Flag 0x200 reserves room for two more items beyond entryCount.
        if((this.itemData[index + 1] & 0x200) != 0) {
            size += 8;
        }

        int extraCount = 0;
        if((entryType & 0xFF) == 2) {
            for(int bit = 4; bit >= 0; --bit) {
                if((0 & 1 << bit) > 0) {
                    ++extraCount;
                }
            }

            extraCount += 0;
            size += extraCount << 2;
        }

        int[] result = new int[size];
        if((entryType & 0xFF) == 1) {
            if(this.cursorY != 4097 && (this.mode & 0xF000) != 4096) {
                busy = this.isBusy();
            }

            System.arraycopy(this.itemData, index, result, 0, 4);
            int src = index + 4;
            int dst = 4;
            for(int n = 0; n < entryCount; ++n, src += 4) {
                switch(this.itemData[src + 2]) {
                    case -1: {
                        if(!busy && !this.paused) {
                            // A skipped item still counts in the copied header, so the count in
                            // result[2] is reduced. This keeps result[2] equal to the number of
                            // items actually written.
                            --result[2];
                            break;
                        }

                        System.arraycopy(this.itemData, src, result, dst, 4);
                        int label = this.paused ? 0 : 13;
                        result[dst + 0] = label;
                        dst += 4;
                        break;
                    }
                    case -2: {
                        if(!this.isItemAvailable(this.itemData[src + 1], this.mode, this.cursorY)) {
                            --result[2];
                            break;
                        }

                        System.arraycopy(this.itemData, src, result, dst, 4);
                        dst += 4;
                        break;
                    }
                    case -3: {
                        --result[2];
                        break;
                    }
                    default: {
                        System.arraycopy(this.itemData, src, result, dst, 4);
                        dst += 4;
                    }
                }
            }
        }
        else if((entryType & 0xFF) == 2) {
            result[0] = this.itemData[index + 0];
            result[1] = this.itemData[index + 1];
            result[2] = extraCount + entryCount;
            result[3] = this.itemData[index + 3];
            int added = 0;
            for(int slot = 0; slot < this.dataStore.menuItems.length; ++slot) {
                if(slot >= 5 || (0 & 1 << slot) != 0) {
                    result[4 + (added * 4) + 0] = this.dataStore.itemAt(slot);
                    if((0x10 & 1 << slot) > 0) {
                        // The flag 134217728 is 0x08000000. It is not handled in handleCommand,
                        // which only goes up to 0x04000000.
                        result[4 + (added * 4) + 3] = 134217728 | slot << 8;
                    }
                    else {
                        // This is the 0x04000000 command that handleCommand decodes as slot (bits
                        // 8 to 15) plus argument (low byte).
                        result[4 + (added * 4) + 3] = 67108864 | slot << 8;
                    }

                    ++added;
                }
            }

            if(entryCount > 0) {
                System.arraycopy(this.itemData, index + 4, result, 4 + (added * 4), entryCount * 4);
            }
        }
        else {
            // The copy is clamped so that an entry near the end of itemData does not read past the
            // array.
            System.arraycopy(this.itemData, index, result, 0, Math.min(result.length, this.itemData.length - index));
        }

        return result;
    }

    public final void handleMenuInput(long time, int data1, long data2, long data3) {
        if(data1 == 4097) {
            this.changeMode(0);
            this.resetState();
            return;
        }

        if(data1 == 536875012) {
            if(this.elapsedTime > 4000L && data3 > 0L) {
                this.returnToMenu();
                return;
            }
        }
        else if((data1 & 0xF000) == 8192 || data1 == 536875009) {
            switch(data1 & 0xF0000000) {
                case 0: {
                    this.resetState();
                    return;
                }
                case 268435456: {
                    return;
                }
                case 536870912: {
                    if((data3 & 0x40000L) != 0L) {
                        // Moving up from the first item wraps to the last one, and moving down
                        // from the last wraps to the first. buttonStates[2] holds the item count.
                        if(this.cursorIndex2 > 0) {
                            --this.cursorIndex2;
                        }
                        else {
                            this.cursorIndex2 = this.buttonStates[2] - 1;
                        }
                    }
                    else if((data3 & 0x80000L) != 0L) {
                        if(this.cursorIndex2 + 1 >= this.buttonStates[2]) {
                            this.cursorIndex2 = 0;
                        }
                        else {
                            ++this.cursorIndex2;
                        }
                    }
                    else if((data3 & 0x120000L) != 0L) {
                        this.dispatchCode(1048576);
                    }
                    else if((data3 & 0x10000L) != 0L) {
                        this.dispatchCode(524288);
                    }
                    break;
                }
                default: {
                    break;
                }
            }
            return;
        }

        if((data1 & 0xF000F000) == 12288) {
            this.addEntry(43, 2, 0, 262472);
        }

        this.processInput(time, data1, data2, data3);
    }

    public final void paintScreen(Graphics g, int state) {
        // The full screen is drawn only for the masked state 0x20002000 or for the exact code
        // 536875009. Every other state takes the paintState path.
        if((state & 0xF000F000) != 536879104 && state != 536875009) {
            this.paintState(g, state);
            return;
        }

        this.drawScreen(g, state);
    }

    public static final int measureText(int index, String text) {
        return measureTextFrom(index, text, 0);
    }

    public static final int measureTextFrom(int index, String text, int offset) {
        if(index < 0) {
            return 0;
        }

        String str0 = GameUtil.fontChars[index];
        int len = text.length();
        int[] widths = GameUtil.fontWidths[index];
        int result = 0;
        // Measuring stops at the first newline, so the result is the width of a single line
        // starting at offset.
        for(int i = offset; i < len; ++i) {
            char c = text.charAt(i);
            if(c == '\n') {
                break;
            }

            // The +1 shift maps an unknown character (indexOf gives -1) to widths[0], just as
            // drawTextAt does.
            result += widths[str0.indexOf(c) + 1];
        }

        return result;
    }

    public static final void drawText(Graphics g, int index, String text, int x, int y, int align) {
        drawTextAt(g, index, text, 0, x, y, align);
    }

    // Draws text starting after the given number of skipped lines.
    public static final void drawTextAt(Graphics g, int index, String text, int skip, int x, int y, int align) {
        if(index < 0) {
            return;
        }
        int startX = x;
        int textLength = text.length();
        int[] fontParams = GameUtil.fontTable;
        int baseIdx = GameUtil.fontBase[index];
        int paletteIdx = fontParams[baseIdx + 7];
        int[] glyphOffsets = GameUtil.glyphOffsets[paletteIdx];
        Image[] glyphImages = GameUtil.glyphImages[paletteIdx];
        String fontChars = GameUtil.fontChars[index];
        int[] charWidths = GameUtil.fontWidths[index];
        int lineHeight = GameUtil.fontHeights[index];
        boolean centered = (align & 1) != 0;
        // Any of the bits 1 or 8 turns on line alignment. Bit 1 alone then chooses centring, so
        // bit 8 without bit 1 gives right alignment, measured from x.
        boolean alignRight = (align & 9) != 0;
        if((align & 2) != 0) {
            y -= lineHeight / 2;
        }
        else if((align & (1 << 5)) != 0) {
            y -= lineHeight;
        }

        int currentChar = '\n';
        int startLineY = y - lineHeight;
        int textIndex = 0;
        // Each skipped line moves textIndex past the next newline. If too few newlines remain,
        // indexOf returns -1 or the index reaches the end, and the check below draws nothing.
        while(skip-- > 0 && textIndex < textLength && (textIndex = text.indexOf('\n', textIndex)) != -1) {
            textIndex++;
        }
        if(textIndex < 0 || textIndex >= textLength) return;
        int nextChar = textIndex;
        do {
            if(currentChar == '\n') {
                x = startX;
                if(alignRight) {
                    // Each line is measured from its own first character up to the next newline,
                    // so every line of a multi-line string is aligned on its own.
                    int w = measureTextFrom(index, text, nextChar);
                    if(centered) {
                        x -= w / 2;
                    }
                    else {
                        x -= w;
                    }
                }
                startLineY += lineHeight;
            }

            else {
                // A character missing from fontChars gives -1. It is not drawn, but it still
                // advances x by charWidths[0], so widths tables hold a fallback width in slot 0.
                int charIndex = fontChars.indexOf(currentChar);
                if(g != null && charIndex > -1) {
                    g.drawImage(glyphImages[charIndex], x, startLineY + glyphOffsets[(charIndex << 1) + 1], Graphics.TOP | Graphics.LEFT);
                }
                // This also runs when g is null, so only the position is worked out and nothing is
                // drawn.
                x += charWidths[charIndex + 1];
            }
            // The do-while loop handles the character read on the previous pass before reading the
            // next one. That is why the last character is drawn after nextChar has reached
            // textLength.
            if(nextChar == textLength) break;
            currentChar = text.charAt(nextChar++);
        }
        while(true);
    }

    public final void attachScene(GameUtil data) {
        this.setResources(data);
    }

    public final void loadScene(GameUtil data) throws IOException {
        this.attachScene(data);
    }

    public final boolean isBusy() {
        return false;
    }

    public final void renderIntro() {
        // The board image is created from the current size. That size is replaced later from the
        // backdrop, so the new size only affects later calls.
        this.backgroundImage = Image.createImage(boardWidth, boardHeight);
        Graphics g = this.backgroundImage.getGraphics();
        offsetX2 = 0;
        baseY = 0;
        // With a single level, slot 0 of the per-level tables is always used.
        int val = levelCount > 1 ? bestRank : 0;
        g.setClip(0, 0, 176, 204);
        g.setColor(7697781);
        g.fillRect(offsetX2, baseY, boardWidth, boardHeight);
        this.drawBars(g, val, true);
        int bgRow = BG_ROWS[backdropIndex];
        this.loadBounds(bgRow);
        try {
            if(cursorImage == null) {
                cursorImage = GameUtil.loadImage(84);
            }
            tileW = cursorImage.getWidth() / 4;
            tileH = cursorImage.getHeight() / 6 / 1;
            this.drawSlots(g, val, 0);
        }
        catch(IOException e) {
        }
        // Each shared image is dropped once it has been drawn, so that only one large image is
        // held at a time. The load-if-null check reloads it on the next call.
        cursorImage = null;
        this.setProgress(15);
        try {
            this.loadLevelData(bgRow);
        }
        catch(RuntimeException e) {
        }
        try {
            if(backdrops[backdropIndex] == null) {
                backdrops[backdropIndex] = GameUtil.loadImage(64 + bgRow);
            }

            boardWidth = backdrops[backdropIndex].getWidth();
            // The backdrop image holds two frames stacked vertically, so the height used is half
            // of it.
            boardHeight = backdrops[backdropIndex].getHeight() >> 1;
            g.setClip(offsetX2, baseY, boardWidth, boardHeight);
            g.drawImage(backdrops[backdropIndex], offsetX2, baseY, Graphics.TOP | Graphics.LEFT);
        }
        catch(IOException e) {
        }

        backdrops[backdropIndex] = null;
        this.setProgress(20);
        try {
            if(hudImage == null) {
                hudImage = GameUtil.loadImage(54);
            }
            cellSize = hudImage.getHeight() / 1;
            this.drawParticles(g, val, false, 0);
        }
        catch(IOException e) {
        }

        hudImage = null;
        this.setProgress(25);
        try {
            if(cardImage == null) {
                cardImage = GameUtil.loadImage(143);
            }

            animTimer = cardImage.getWidth() / 3;
            cardHeight = cardImage.getHeight();
            this.drawCardCounts(g, val, 0);
        }
        catch(IOException e) {
        }
        cardImage = null;
        this.setProgress(30);
        try {
            if(badgeImage == null) {
                badgeImage = GameUtil.loadImage(144);
            }

            badgeCenterX = badgeImage.getWidth() >> 1;
            badgeHeight = badgeImage.getHeight();
            if(hasBadge[val]) {
                this.drawGrid(g);
            }
        }
        catch(IOException e) {
        }

        badgeImage = null;
        this.setProgress(35);
        g.setClip(0, 0, 176, 204);
        for(int n = 0; n < 4; ++n) {
            int i = slotOrder[n];
            // A zero entry means nothing is drawn for that slot. Otherwise entry k picks the k-th
            // of the three positions reserved for slot i.
            if(cellIndex[val][i] <= 0) {
                continue;
            }

            int pos = i * 3 + cellIndex[val][i] - 1;
            int imageIndex = enemySpeed[pos];
            try {
                if(digitImages[imageIndex] == null) {
                    digitImages[imageIndex] = GameUtil.loadImage(145 + imageIndex);
                }
                g.drawImage(digitImages[imageIndex], offsetX2 + enemyX[pos], baseY + enemyY[pos], Graphics.TOP | Graphics.LEFT);
                digitImages[imageIndex] = null;
            }
            catch(IOException e) {
            }
        }

        this.setProgress(40);
        // The origin is moved below a 72-pixel band, ready for drawing that follows the intro.
        offsetX2 = 0;
        baseY = 72;
    }

    public final void loadTitleImage() throws IOException {
        if(cellImage == null) {
            cellImage = GameUtil.loadImage(164);
        }

        cellWidth = cellImage.getWidth() / 5;
        cellHeight = cellImage.getHeight() / 5;
        this.setProgress(40);
    }

    public final void loadFrames() throws IOException {
        int i;
        try {
            for(i = 0; i < frameImages.length; ++i) {
                if(frameImages[i] != null) {
                    continue;
                }

                // Frame 0 comes from a separate resource. Frames 1 and up come from consecutive
                // resources starting at 160. Frames already loaded are kept, so a partial load can
                // be resumed.
                if(i == 0) {
                    frameImages[i] = GameUtil.loadImage(167);
                }
                else {
                    frameImages[i] = GameUtil.loadImage(160 + i - 1);
                }
            }
        }
        catch(IOException e) {
        }
    }

    public final void loadBadge() throws IOException {
        if(badgeImage == null) {
            badgeImage = GameUtil.loadImage(144);
        }

        badgeCenterX = badgeImage.getWidth() >> 1;
        badgeHeight = badgeImage.getHeight();
    }

}
