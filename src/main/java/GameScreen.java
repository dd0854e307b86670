/*
 * Runs the whole game on one full-screen GameCanvas of 176 by 204 pixels. A low-priority frame
 * thread (gameLoop) turns key events into held and pressed bitmasks, calls updateFrame and then
 * paints through paintFrame and flushGraphics. Short-lived loader threads started by start run
 * enterScreen for one load step and finish with resetState. The int mode packs a top nibble set by
 * updateState, a 0xf000 screen field and a low 12-bit sub-state such as the stage number, and both
 * update and paint dispatch on it. Menus are built from menuTable records, kept on a small stack
 * and driven by command codes through dispatchCode and handleCommand, while the four play stages
 * and the results screens share static state (state, resultStep, the startTimer wait, ten floating
 * text slots and the sprite arrays), with scores and awards kept in GameUtil records.
 */
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

	/**
	 * Current screen code. Bits 28..31 hold the nibble that updateState ORs in (0x1 while a loader
	 * runs, 0x2 once it has finished), bits 12..15 pick the screen and bits 0..11 the sub-state;
	 * setState always clears the top nibble.
	 */
	int mode;
	private Graphics screenGraphics;
	public int viewWidth;
	public int viewHeight;
	/**
	 * Low 12 bits of the last 0x3000 screen that was left; setState puts them back when 0x3000 is
	 * entered again, so play comes back on the same stage.
	 */
	int savedSubState;
	/**
	 * Mode before the last setState or updateState; onStateChange receives it, and buildEntry
	 * compares it with 4097 before asking isBusy.
	 */
	int previousState;
	/**
	 * The frame thread; gameLoop keeps running only while this still points at it, so clearing it
	 * ends the loop after the current pass.
	 */
	private Thread thread;
	/**
	 * Clock reading at the start of the last frame or at the last resetTimer call; the next
	 * frame's elapsed time is measured from it.
	 */
	private long lastTime;
	/**
	 * Milliseconds summed over all frames; cleared when the splash loads and by command 0x10000,
	 * and compared with 4000 to switch from the splash image to the title image.
	 */
	protected long elapsedTime;
	/**
	 * Set by setState when 0x3000 is entered again with a saved sub-state; menu labels, command
	 * 0x400000 and returnToMenu behave differently while it is set, and clearResumed or destroy
	 * clear it.
	 */
	boolean resumed;
	/**
	 * Raised by pause while in play; the next loop pass runs tryBack, which sends the game to menu
	 * 328.
	 */
	boolean pauseRequested;
	/**
	 * True between pause and showNotify; while set the loop neither updates nor paints.
	 */
	boolean hidden;
	/**
	 * Set by commands before entering 0x3000; resetState clears it first, and clears
	 * pendingRestart only on a call where this flag is already false.
	 */
	boolean pendingExit;
	boolean pendingRestart;
	/**
	 * Step handed to the loader thread by start and passed on to enterScreen; run puts it back to
	 * 0 when loading ends.
	 */
	private int loadStep;
	/**
	 * Bit i belongs to entry i of keyCodes, so a key's mask is 1 << its position in that table; 26
	 * entries cover bits 0 to 25.
	 */
	private static final int[] bitMasks = {0x0001, 0x0002, 0x0004, 0x0008,
		0x0010, 0x0020, 0x0040, 0x0080, 0x0100, 0x0200, 0x0400, 0x0800,
		0x1000, 0x2000, 0x4000, 0x8000, 0x10000, 0x20000, 0x40000, 0x80000,
		0x100000, 0x200000, 0x400000, 0x800000, 0x1000000, 0x2000000 };
	/**
	 * Key codes (after Math.abs) in mask-bit order. 48..57 are the keypad digits, 42 star and 35
	 * pound, the standard Canvas codes; 42, 48, 35 and 0 appear twice, so those keys set two bits,
	 * for example 48 gives 0x800001.
	 */
	private int[] keyCodes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 0, 12, 22, 21, 2, 5, 1, 6, 20, 23, 42, 48, 35,
			0};
	/**
	 * Mask of keys down. A release is applied only at the start of the next frame, so a tap
	 * shorter than a frame still shows as held for one frame.
	 */
	long keysHeld;
	/**
	 * Releases reported since the last frame; gameLoop removes them from keysHeld and clears this
	 * under keyLock.
	 */
	long keysReleased;
	/**
	 * Presses since the last frame; gameLoop takes and clears it under keyLock, so each press
	 * reaches at most one frame's update.
	 */
	long keysPressed;
	// The key event thread and the frame loop change the key fields under this lock, so a
	// release or press that comes between the loop's read and its clear is not lost.
	private final Object keyLock = new Object();
	/**
	 * Keypad keys typed most recently, four bits per key with the newest in the low nibble;
	 * keyPressed compares its low 24 bits with cheatCodes.
	 */
	private int keySequence;
	/**
	 * Room for ten six-key sequences; the first cheatCount entries are in use.
	 */
	private int[] cheatCodes;
	private int cheatCount;
	/**
	 * Bit i is set once sequence i of cheatCodes has been typed in full; nothing in this class
	 * clears it.
	 */
	public int cheatFlags;
	/**
	 * Load bar value: 0..100 draws the bar, and 101, set by run when the loader finishes, hides
	 * it.
	 */
	protected int loadProgress;
	/**
	 * Splash image (resource 0), dropped once the title image takes over after 4 s.
	 */
	public Image splashImage;
	/**
	 * Title image (resource 2), drawn after 4 s on screen 0x20001004.
	 */
	public Image titleScreenImage;
	/**
	 * Soft key slot queued for handleKeys, -1 when none; the constructor starts it at -1.
	 */
	int pendingSoftKey;
	/**
	 * Whether the soft keys act; onStateChange turns it on only for the running nibble.
	 */
	boolean softKeysEnabled;
	/**
	 * The built menu: [0] title text id, [1] flags with the kind in the low byte, [2] item count,
	 * [3] starting cursor, then four ints per item: text id, flags, special type and command code.
	 */
	public int[] currentMenu;
	/**
	 * Offset in menuTable of the menu on screen; many screens test it by value (0, 76, 200, 328,
	 * 372 and others).
	 */
	public int currentMenuId;
	/**
	 * Index of the selected item, 0 to currentMenu[2] - 1; navigation wraps at both ends.
	 */
	public int menuCursor;
	/**
	 * Menu ids pushed by changeMode; eight entries are made by setResources.
	 */
	public int[] menuStack;
	/**
	 * Cursor per stack level, written by selectItem and setItems and read back by undo.
	 */
	public int[] menuCursorStack;
	/**
	 * Number of ids on menuStack.
	 */
	public int menuDepth;
	/**
	 * Menu records loaded from int resource 128; a menu id is the offset of its record in this
	 * array.
	 */
	public int[] menuTable;
	/**
	 * Twelve ints: [2] counts entries, and up to two entries of four ints start at 4 and 8 (x, y,
	 * width, command code).
	 */
	public int[] softKeyEntries;
	/**
	 * Board-sized picture built by renderPicture and drawn on the stage 5 screen.
	 */
	private Image backgroundImage;
	private static boolean levelWon;
	private static boolean levelLost;
	private static boolean timeUp;
	private static boolean roundOver;
	/**
	 * Notes in the current stage 3 sequence, from 2 up to 10.
	 */
	private static int tuneLength;
	/**
	 * Player whose picture and palette the several-player results show; resetRound sets it to the
	 * overall winner.
	 */
	private static int currentPlayer;
	private static Image boardImage;
	private static int boardX;
	private static int boardY;
	private static int targetX;
	private static int targetY;
	private static int moveFrom;
	private static int moveDelay;
	private static int animFrame;
	private static Image tokenImage;
	private static int tokenX;
	private static int tokenY;
	private static Image fontImage;
	/**
	 * System font made by createFont(4104), used for every text; paintCurrentScreen sets it on the
	 * Graphics each frame.
	 */
	private static Font font;
	private static int highlightX;
	private static int highlightY;
	private static int highlightColor;
	private static int popupX;
	private static int popupY;
	private static int messageId;
	public static int gameMode;
	private static int messageTimer;
	/**
	 * Pixels the text list is scrolled down, kept between 0 and contentHeight - listHeight.
	 */
	private static int scrollOffset;
	private static int scrollMin;
	private static int scrollMax;
	private static boolean shaking;
	private static boolean flashing;
	private static int flashColor;
	private static int flashTimer;
	private static int flashCount;
	private static long flashStart;
	private static boolean timerRunning;
	private static boolean timerPaused;
	private static long timerStart;
	private static long timerElapsed;
	private static int timerLimit;
	private static Image digitsImage;
	private static Image iconsImage;
	private static int waveTimer;
	private static int wavePhase;
	private static String[] messages;
	/**
	 * Bitmap font index for texts; the static block sets -1, which sends every drawText call to
	 * the system font.
	 */
	private static int textX;
	private static int textY;
    /**
     * Per text slot width in pixels of the widest line, filled by addText.
     */
    public static int[] textWidth;
    /**
     * Per text slot line height, filled by addText.
     */
    public static int[] textHeight;
    /**
     * Per text slot flag for drawing; cleared slots and the off half of a blink are not drawn.
     */
    public static boolean[] textVisible;
	private static int textTimer;
	private static boolean menuOpen;
	private static Image menuImage;
	private static Image tileSheet;
	private static int menuX;
	private static int menuY;
	/**
	 * Window height of the text list opened by startScroll.
	 */
	private static int listHeight;
	/**
	 * Stage 2 marker strip (image 56) of nine frames side by side.
	 */
	private static Image traceMarkerImage;
	private static int itemIndex;
	private static int buttonIndex;
	private static boolean buttonPressed;
	private static int panelTarget;
	private static Image panelImage;
	private static String titleText;
	private static String subtitleText;
	private static Image resultImage;
	private static int resultX;
	private static int resultY;
	private static int[] iconX;
	private static int[] iconY;
	private static int playerIndex;
	private static int levelSize;
	private static int levelTimer;
	private static Image frameImage;
	private static Image shadowImage;
	private static int dragX;
	private static int dragY;
	private static int dragIndex;
	private static int dropX;
	private static int dropY;
	private static int trailHead;
	private static int comboCount;
	private static int prevEdgePos;
	private static Image comboImage;
	private static Image bonusImage;
	private static int crossX;
	private static int crossY;
	private static int bonusValue;
	private static int bonusTimer;
	private static int columnPhase;
	private static int hintX;
	private static int hintY;
	private static int hintTimer;
	private static int hintIndex;
	private static int fadeLevel;
	private static int fadeStep;
	private static int[] frameAnchorX;
	private static int[] frameAnchorY;
	private static int humanCount;
	private static int[] aiLevels;
	private static int[] aiDelays;
	private static int aiTimer;
	private static int pathIndex;
	private static Image arrowImage;
	private static Image starImage;
	private static Image sparkImage;
	private static int starCount;
	private static boolean particlesActive;
	private static int particleTimer;
	private static int particleCount;
	private static boolean hintShown;
	private static int hintDelay;
	private static int markerX;
	private static int markerY;
	private static int markerIndex;
	private static boolean markerVisible;
	private static int cheerTimer;
	private static int blinkState;
	private static Image logoImage;
	private static int logoX;
	private static int logoY;
	private static Image pauseImage;
	private static int pauseTimer;
	private static int optionIndex;
	private static int optionCount;
	private static int startX;
	private static int startY;
	private static int targetIndex;
	private static boolean movesLocked;
	private static int finishCount;
	private static boolean soundOn;
	private static boolean vibrationOn;
	private static boolean musicOn;
	private static int volume;
	private static int language;
	private Image bufferImage;
	private boolean bufferDirty;
	static byte[] soundData;
	private boolean soundLoaded;
	public static boolean[] soundPlaying;
	public static boolean[] soundLooping;
	public static long[] soundStart;
	public static long[] soundLength;
	public static long[] soundEnd;
	public static int[] textColors;
	public static int[] textOutlines;
	public static int[] textAnchors;
    public static Font[] textFonts;
	public static int[] textOffsetsX;
	public static int[] textOffsetsY;
	public static int[] textWidths;
	public static int[] textHeights;
	public static int[] textSpacing;
	public static Font[] fonts;
	public static String[][] textPages;
	private static int pageIndex;
	private static String playerName;
	private static String statusText;
	private static boolean inputActive;
	private static int inputCursor;
	
	/**
	 * Storage and text provider, attached through loadScene in the constructor and used for texts,
	 * records, scores and settings.
	 */
	public GameUtil dataStore;
    public int bonus;
    public int cameraY;
    boolean active;
    long lastTick;
    private int treeNodes;
    private int[] cellStates;
    public int direction;
    /**
     * Maps backdropIndex to the resource row of that level's records; the static block makes it
     * the identity 0..3.
     */
    private static final int[] ROW_STARTS;
	/**
	 * Eleven shared animated positions: 1 menu pointer, 2 stage gauge, 3 cover panel, 5 grade
	 * figure, 6 picture, 7 and 8 award and caption, 9 colour panel and 10 column panel, as the
	 * draw methods use them.
	 */
	private static Sprite[] sprites;
    /**
     * Players in the current game; menu 0xac sets cursor + 2, other starts set 1.
     */
    private static int playerCount;
    /**
     * Image 143 with three frames side by side; drawCardCounts picks frame count - 1.
     */
    private static Image cardImage;
    private static int animTimer;
    private static int cardHeight;
    /**
     * Menu icon sheet (image 164) of 5 by 5 cells; cell n sits at column n % 5 and row n / 5.
     */
    private static Image cellImage;
    private static int cellWidth;
    private static int cellHeight;
    /**
     * Selection recorded by setSelection; it is also the score table shown on menu 76 and a text
     * offset on menus 44 and 192, and starts at -1.
     */
    private static int iconRow;
    /**
     * Data store slot edited by the kind 4 slider menu, taken from bits 8..15 of command
     * 0x8000000.
     */
    private static int sliderSlot;
    /**
     * Chosen level 0..3, copied from chosenLevel when a game starts; it indexes backdrops,
     * ROW_STARTS and the score tables.
     */
    private static int backdropIndex;
    /**
     * Per-level board picture holding two board-high frames stacked; boardHeight is half of its
     * height.
     */
    private static Image[] backdrops;
    /**
     * Board size in pixels, taken from the backdrop; renderPicture also uses it for its off-screen
     * image.
     */
    private static int boardWidth;
    private static int boardHeight;
    /**
     * Board left edge, 0 both in play and while renderPicture draws.
     */
    private static int boardLeft;
    /**
     * Board top: 72 in play and 0 while renderPicture draws into its own image.
     */
    private static int baseY;
    /**
     * Per player and stage 1..4 (index 0..3) the trophy tier 0..3 from the 80, 90 and 98
     * thresholds.
     */
    private static int[][] stageGrades;
    /**
     * Per player, true when the average of the four stages is 80 or more; renderPicture then draws
     * the badge.
     */
    private static boolean[] hasBadge;
    private static Image badgeImage;
    private static int badgeCenterX;
    private static int badgeHeight;
    /**
     * Fifteen trophy pictures, images 145..159, loaded on demand and often released right after
     * drawing.
     */
    private static Image[] trophyImages;
    /**
     * Per stage and tier (index stage * 3 + tier - 1) the trophy position on the picture;
     * trophyImageIds gives its image.
     */
    private static int[] trophyX;
    private static int[] trophyY;
    private static int[] trophyImageIds;
    /**
     * Stage order in which renderPicture draws trophies, so later ones are painted over earlier
     * ones.
     */
    private static int[] slotOrder;
    /**
     * Award images for levels 0..3 (167, then 160, 161, 162), indexed by a badges value.
     */
    private static Image[] awardImages;
    /**
     * Stage 1 mark strip (image 54) of square frames cellSize wide.
     */
    private static Image targetMarkImage;
    private static int cellSize;
    /**
     * Tile size in the image 84 sheet, four columns by six rows: the column matches the stage 4
     * column and the row the colour.
     */
    private static int tileW;
    private static int tileH;
	public int scrollX;
	public int scrollY;
	private Thread gameThread;
	private int pressedKey;
	private int releasedKey;
	private int[] keyStates;
	/**
	 * True when stageNumber is 5 as enterScreen starts, which skips the play images and builds the
	 * picture instead.
	 */
	private static boolean atFinalResults;
	/**
	 * True when data store counter 0 is 0; only then does consumeFlag allow the first-time stage
	 * help.
	 */
	private static boolean finished;
	/**
	 * Per stage, help not yet shown; consumeFlag clears the flag on first use.
	 */
	private static boolean[] slotFilled;
	/**
	 * True during the 2 s wait after a stage loads; updateFrame only cycles colours until it ends
	 * or a confirm press comes.
	 */
	private static boolean inIntro;
	/**
	 * Counts in-game frames and wraps to 0 after eventLimit.
	 */
	private static int eventCount;
	private static int eventLimit;
	/**
	 * True until the first stage is loaded; while set, the title animation runs and the title
	 * figure is drawn.
	 */
	private static boolean introActive;
	private static int roundCount;
	private static int roundIndex;
	private static int bestRound;
	private static int rowIndex;
	private static int cardWidth;
	static int[] levelWidths_placeholderGuard;
	/**
	 * Three card positions, one per third of the stage 1 path, from loadLevelData.
	 */
	private static int[] cardX;
	private static int[] cardY;
	private static int attackerCount;
	/**
	 * When true, raw menu ids go through menuTextIds and menuIconCells, and handleInput rather
	 * than handleMenuInput drives menus.
	 */
	private static boolean hasLevelData;
	/**
	 * 49 text ids, read with menuIconCells as pairs from int resource 223.
	 */
	private static final int[] menuTextIds;
	private static final int[] menuIconCells;
	/**
	 * Height of the kind 3 text panel: four font lines plus 10 px of margin.
	 */
	private static int textPanelHeight;
	/**
	 * Pixels a kind 3 menu text is scrolled; drawScreen clamps it against scrollTextHeight.
	 */
	private static int textScrollY;
	/**
	 * Menu id that refreshPanel last reset the pointer for; a different currentMenuId triggers a
	 * new pointer sprite.
	 */
	private static int lastMenuId;
	/**
	 * Image 166, drawn over menu items whose data store value is 0 and on menu icons at cursor 0.
	 */
	private static Image overlayImage;
	/**
	 * Current stage: 1..4 for play and 5 for the results; 6 is tested as a special value by
	 * several menu paths.
	 */
	private static int stageNumber;
	private static int lastIndex;
	/**
	 * Time left shown on screen in ms; showResult stores it as the stage's time.
	 */
	private static int displayTime;
	/**
	 * Frames counted since fpsWindowStart; the count restarts every second.
	 */
	private static int fpsCount;
	private static long fpsWindowStart;
	/**
	 * Entry 0 is 0 and entries 1..4 are each stage's time limit in seconds, from loadTimings.
	 */
	private static final int[] SPEED_TABLE;
	/**
	 * True from startTimer until waitDeadline passes or a screen clears it; most screens ignore
	 * confirm while it is set.
	 */
	private static boolean waitActive;
	/**
	 * Ms since startTimer; drawColumnsStage blinks stopped tiles from it.
	 */
	private static long waitElapsed;
	/**
	 * Wall-clock time at which updateFrame drops waitActive.
	 */
	private static long waitDeadline;
	/**
	 * Image 114, the header drawn above menus.
	 */
	private static Image headerImage;
	/**
	 * Title steps: 0 builds the sprites, 1 waits for a confirm press, 2 after startPlay.
	 */
	private static int titlePhase;
	/**
	 * Title header, logo and figure positions at indices 0..2; five slots are made.
	 */
	private Sprite[] titleSprites;
	private static String[] scoreTexts;
	private static Image iconImage;
	/**
	 * Setting read from data store int 4, 100 when the store holds -1; updateState only acts when
	 * it is non-zero.
	 */
	private static int storedVolume;
	private static Image ballImage;
	/**
	 * Stage marks 1..4 at index stage - 1, drawn by drawMark and dropped when their state reaches
	 * 6.
	 */
	private static Sprite[] stageSprites;
	/**
	 * Up to five result gauges drawn by drawGauge; updateSprites drops one whose state reaches 6.
	 */
	private static Sprite[] resultGauges;
	/**
	 * Stage 1 pointer image (53) with two frames side by side; the frame depends on cooldown.
	 */
	private static Image markerImage;
	/**
	 * Grade and rank figures, images 118 + index; index 1 (image 119) is also the title figure.
	 */
	private static Image[] gradeImages;
	/**
	 * Three times the grade image index, so animTick / 3 picks the gradeImages entry.
	 */
	private static int animTick;
	private static Image panelBg;
	/**
	 * Text 316, spliced between the parts of many messages and reloaded when the chosen text
	 * record changes.
	 */
	private static String helpText;
	/**
	 * Text 317, used like helpText.
	 */
	private static String aboutText;
	public static int[][] levelTables;
	/**
	 * Per player parallel vectors of stage 1 marks: path position (0..100000), board x, board y,
	 * hit points left and mark frame; all five must stay the same length.
	 */
	private static Vector[] targetPathPos;
	private static Vector[] targetBoardX;
	private static Vector[] targetBoardY;
	private static Vector[] targetHitPoints;
	private static Vector[] targetFrame;
	/**
	 * Per player stage 2 grades (0..8), one per stroke laid while falling.
	 */
	private static Vector[] strokeGrades;
	/**
	 * Per player stage 2 bar positions (0..100000) of every stroke edge, starting with 0.
	 */
	private static Vector[] strokeEdges;
	private static Image tableImage;
	private static int[] bonusValues;
	private static int[] bonusCounts;
	/**
	 * Fourteen persistent counters (record 0): [12] counts levels cleared in order and picks the
	 * colour count, [13] counts results of 80 or more.
	 */
	private static int[] achievements;
	/**
	 * Copy of achievements taken at load and at each result.
	 */
	private static int[] achievementsSnapshot;
	/**
	 * Eleven award levels 0..3 (record 1): 0..3 per stage, 4..7 per level, 8..10 for clear counts.
	 */
	private static int[] badges;
	/**
	 * Award levels already announced; any entry that differs from badges is shown as a new award.
	 */
	private static int[] announcedBadges;
	/**
	 * Targets on the stage 1 path, from loadTimings; it also sizes itemValues.
	 */
	private static int targetCount;
	/**
	 * Stage 1 target positions on the path, spread over 5000..99000 by enterScreen.
	 */
	private static int[] itemValues;
	/**
	 * Stage 1 distance in path units within which a press counts; grades use quarters of it.
	 */
	private static int hitWindow;
	private static Image modeImage;
	/**
	 * Twelve stage 1 path points, relative to the board, from loadLevelData.
	 */
	private static int[] pathX;
	private static int[] pathY;
	/**
	 * Stage 1 crosshair colours per proximityStep 0..4; crosshairShadeColors holds the second
	 * line's colours.
	 */
	private static int[] crosshairColors;
	private static int[] crosshairShadeColors;
	private static Image hintSheet;
	/**
	 * Stage 2 height change per second in the -100000..100000 height units, stored times 1000.
	 */
	private static int traceSpeed;
	/**
	 * Stage 2 grading distance around contourHeight, in the same units.
	 */
	private static int traceWindow;
	/**
	 * Pixels at the left and right of the board that the stage 2 bar does not use.
	 */
	private static int barInset;
	private static int barRightInset;
	/**
	 * Ten colours offered in the stage 2 choice; choiceIndex indexes it.
	 */
	private static int[] palette;
	/**
	 * Four-frame arrow (image 17); frames 0..3 point up, right, down and left as drawNotesStage
	 * and drawIcon place them.
	 */
	private static Cursor arrowSprite;
	/**
	 * Stage 2 outlines: [0] and [2] are the x lists of the two curves, [1] and [3] their y values
	 * in board pixels.
	 */
	private static int[][] curveTable;
	/**
	 * Stage 3 note icons (images 100, 98, 99) drawn by drawNotesBoard for notes 3, 1 and 2.
	 */
	private static Image leftNoteIcon;
	private static Image rightNoteIcon;
	private static Image downNoteIcon;
	/**
	 * Image 86, the cross drawn for empty stage 4 slots.
	 */
	private static Image crossImage;
	/**
	 * Board position of the stage 4 tile for each of the six colours, from loadBounds.
	 */
	private static int[] tileOffsetX;
	private static int[] tileOffsetY;
	/**
	 * Stage 4 column speeds from loadTimings, times 1000: the four spinning speeds spread from min
	 * to max, and the final pick's speed.
	 */
	private static int minColumnSpeed;
	private static int maxColumnSpeed;
	private static int finalColumnSpeed;
	private Image bannerImage;
	/**
	 * True after enterScreen(1) loaded the current stage; entering 0x3000 loads again when false,
	 * and menus unload with step -3 when true.
	 */
	private boolean stageLoaded;
	static byte[] mapData;
	/**
	 * Set by loadTables so the saved tables are read only once.
	 */
	private boolean tablesLoaded;
    int stepCount;
    private int cursorX2;
    long lastFrameTime;
    public int frameCount;
    public Image screenImage;
    /**
     * When true, showResult keeps the stored score and updateDialog finishes on its next call.
     */
    private static boolean scoresLocked;
    /**
     * Set when bit 0 ends the dialog; checkStageEnd then replays the stage.
     */
    private static boolean retryRequested;
    /**
     * Runs from -250 to 250 ms; drawTrophy shows the trophy while it is negative.
     */
    private static int blinkPhase;
    // player with the best result of the current stage
    private static int winnerIndex;
    /**
     * Per-player amount added to scorePercent when a result is stored.
     */
    private static int[] baseScores;
    /**
     * Scroll speed of kind 3 menu text, -12..12 pixels per frame.
     */
    private static int scrollSpeed;
    /**
     * True for the full run from stage 1 (menu choice 0); false when a single stage is played.
     */
    private static boolean careerMode;
    // time left in the current attempt, in ms
    private static int remainingTime;
    // result of the current attempt, 0 to 100
    public static int scorePercent;
    /**
     * Points gathered in the attempt; each stage turns it into scorePercent.
     */
    private static int pointsSum;
    /**
     * Ms into the current countdown second.
     */
    private static int elapsed;
    /**
     * Next countdown point in ms.
     */
    private static int nextSecond;
    /**
     * Stage 4 flag for a last stop whose end message is still to come.
     */
    private static boolean lastStopMade;
	/**
	 * Step of the stage state machine shared by the four stage update methods; showResult moves it
	 * to 6 or 7 and setupRound to 8.
	 */
	private static int state;
    /**
     * Step of the results screens, 0..16; nextStage also resets it.
     */
    private static int resultStep;
    private static boolean attemptActive;
    /**
     * Step of updateRoundState: 0 filling gauges, 1 waiting, 2 leaving.
     */
    private static int roundState;
    /**
     * Height in pixels of all lines given to startScroll.
     */
    private static int contentHeight;
    /**
     * Text list: 0 closed, 1 fits its window, 2 scrollable.
     */
    private static int listState;
    /**
     * True from stage start until tick runs and again after a result; the play overlays are not
     * drawn while set.
     */
    private static boolean overlaysHidden;
    // animated result bar of each player, percent * 1000
    private static int[] progress;
    /**
     * Per gauge, the bar has reached its target.
     */
    private static boolean[] gaugeDone;
    /**
     * Screen y at which the grade figure (sprite 5) rests.
     */
    private static int gradeY;
    // result in percent per player and stage
    public static int[][] stageScores;
    // time left per player and stage
    public static int[][] stageTimeLeft;
    /**
     * Stage 2 time-out factor, applied as scorePercent * penaltyFactor / 100000.
     */
    private static int penaltyFactor;
    /**
     * Stage 4: the stop phase's time has run out.
     */
    private static boolean stopPhaseOver;
    /**
     * Stage 4: the final pick is over.
     */
    private static boolean finalPhaseOver;
    // floating text slots
    public static boolean[] textActive;
    /**
     * Per slot ms shown so far.
     */
    public static long[] textAge;
    /**
     * Per slot lifetime in ms, -1 for a text that stays.
     */
    public static long[] textLife;
    /**
     * Per slot ms left before the text starts ageing.
     */
    public static long[] textDelay;
    /**
     * Per slot effect: 2 blinks and 4 rises.
     */
    public static int[] textEffect;
    /**
     * Per slot x position in 1/1024 pixel; textYPos holds y the same way.
     */
    public static int[] textXPos;
    public static int[] textYPos;
    public static int[] textAlign;
    public static int[] textFontIds;
    public static int[] textColor;
    public static int[] textType;
    public static String[][] textLines;
    boolean keyDown;
    boolean needsRepaint;
    int cursor;
    private static boolean entrySaved;
    /**
     * Four [player, packed score] rows, ordered by sortRanking.
     */
    private static int[][] ranking;
    /**
     * Row of ranking whose name is being entered.
     */
    private static int standingIndex;
    private static int selectedItem;
    private static boolean perfectScore;
    private static boolean soundPlayed;
    private static int cheerIndex;
    private Sprite[] extraSprites;
    /**
     * The rank message has been listed on the current step.
     */
    private static boolean messageShown;
    /**
     * Ms towards the next textFadeMode toggle (200 ms).
     */
    private static int textFadeTime;
    private static boolean textFadeMode;
    /**
     * Per player palette index from the stage 2 colour choice, -1 for none.
     */
    private static int[] choiceIndex;
    /**
     * Badge being announced on the results screen; awardImageIndex holds its level.
     */
    private static int awardIndex;
    private static int awardImageIndex;
    private static int lastScoreTable;
    /**
     * Letter under the cursor in alphabet during name entry.
     */
    private static int cursorIndex;
    /**
     * Letters offered for a name, text 420.
     */
    private static String alphabet;
    private static String promptPrefix;
    /**
     * Letters entered so far, up to three.
     */
    private static String enteredName;
    /**
     * Prompt, name and cursor letter drawn by drawFrame on step 15.
     */
    private static String nameEntryText;
    private static boolean nameComplete;
    private static int elapsedGameTime;
    private long elapsedMillis;
    private int cursorY2;
    boolean loadingDone;
    /**
     * Per player stage 1 misses in each third of the path, capped at 3 and drawn as cards.
     */
    private static int[][] missCountsByThird;
    /**
     * Set to 0 by startLevel; at 4 the stage 1 end wait ignores confirm.
     */
    private static int bonusLevel;
    /**
     * Full height of the last drawWrappedText text, used to clamp textScrollY and show the arrows.
     */
    private static int scrollTextHeight;
    /**
     * Menu choices recorded by handleEvent and applied by dispatchCode when a game starts.
     */
    private static int selectedPlayerCount;
    private static int selectedStage;
    /**
     * Level chosen on menu 0x60 or 0x94.
     */
    private static int chosenLevel;
    /**
     * Ms left before the next background colour step.
     */
    private static int colorTimer;
    /**
     * Six stripe colours of the background.
     */
    private static int[] colors;
    /**
     * Rotation of the stripes; cycleColors steps it down with wrap-around.
     */
    private static int colorOffset;
    /**
     * Steps in one fade of the stripe colours.
     */
    private static final int COLOR_STEPS;
    /**
     * Steps taken in the current fade.
     */
    private static int colorStep;
    /**
     * Per colour red change per step; greenDelta and blueDelta do the same for the other channels.
     */
    private static int[] redDelta;
    private static int[] greenDelta;
    private static int[] blueDelta;
    /**
     * Lines of the text list opened by startScroll.
     */
    private static String[] labels;
    /**
     * Per player grade of the last stage 2 stop made while rising.
     */
    private static int[] bottomStopGrade;
    /**
     * Per player stage 2 direction: 0 height falling, 1 rising.
     */
    private static int[] arrowDir;
    /**
     * Per player stage 2 height in -100000..100000, starting at 100000.
     */
    private static int[] traceHeight;
    /**
     * Per player bar position reached in stage 2, 0..100000.
     */
    private static int[] barLength;
    /**
     * Per player stage 4 colours kept for the picture, -1 for none.
     */
    private static int[][] answerRecord;
    private static int pressCount;
    /**
     * Ms left of the stage 1 press lock, 300 after a press.
     */
    private static int cooldown;
    /**
     * 1 while a stage 1 press is locked out.
     */
    private static int hitFlag;
    /**
     * Stage 1 time in seconds (SPEED_TABLE[1]); it divides the marker speed.
     */
    private static int duration;
    /**
     * Stage 1 marker speed in percent, kept within 80..150.
     */
    private static int pathSpeedPercent;
    /**
     * Stage 1 marker position, 0..100000.
     */
    private static int pathProgress;
    /**
     * Eleven stage 1 segment lengths, scaled so they add up to about 100000.
     */
    private static int[] segmentLengths;
    /**
     * Stage 1 marks still standing; marks added by a press away from targets also count.
     */
    private static int remaining;
    /**
     * Stage 1 presses that landed away from every target.
     */
    private static int missCount;
    /**
     * Closeness of the stage 1 marker to the nearest target, 0 far to 4 closest.
     */
    private static int proximityStep;
    /**
     * Stage 2 stops counted, starting at 1.
     */
    private static int stopCount;
    /**
     * Stage 2 height at the last turn downwards.
     */
    private static int riseStartHeight;
    /**
     * Stage 2 marker position on the bar.
     */
    private static int traceMarkerPos;
    /**
     * Bar position of the last stroke edge.
     */
    private static int currentEdgePos;
    /**
     * Bar position where the current fall started.
     */
    private static int riseStartPos;
    /**
     * Stage 2 height the marker should stop at, from interpolateValue.
     */
    private static int contourHeight;
    /**
     * Bar advance per stroke grade 0..8, set in resetStageData.
     */
    private static int[] strokeWidths;
    /**
     * Frame 0..8 of the stage 2 marker; 4 is the centre.
     */
    private static int traceMarkerFrame;
    /**
     * Tilt of the stage 2 trail, -8..8.
     */
    private static int trailSlope;
    /**
     * Live grade 0..4 of the stage 2 marker.
     */
    private static int traceGrade;
    /**
     * Menu 0x130 cursor, or -1 after menu 0x148; dispatchCode starts a game only when it is -1.
     */
    private static int lastSlot2;
    public int total;
    private int subMode;
    boolean running;
    private static int lineEnd;
    private static boolean resultTextShown;
    /**
     * Window top of the text list.
     */
    private static int listTop;
    /**
     * Stage help is on screen.
     */
    private static boolean stageHelpShown;
    /**
     * Panel colour of the text list.
     */
    private static int listBgColor;
    /**
     * Colours offered for achievements[12] 0..3: 4, 6, 8 and 10.
     */
    private static int[] optionCounts;
    /**
     * Stage 2 colour confirmed; stages 3 and 4 set it at once.
     */
    private static boolean colorChosen;
    /**
     * Ms to the next cyclingColor step.
     */
    private static int colorCycleTimer;
    /**
     * Colour shown while choice -1 is selected.
     */
    private static int cyclingColor;
    /**
     * Phase of stage 3 inside state 3, as updateNotesStage describes it.
     */
    private static int tunePhase;
    /**
     * Stage 3 notes from index 1 on, -1 after the last one.
     */
    private static int[] sequenceNotes;
    /**
     * Player's stage 3 answers at the same indices as sequenceNotes.
     */
    private static int[] answerNotes;
    /**
     * A stage 3 note is lit.
     */
    private static boolean noteLit;
    /**
     * Ms into the stage 3 playback or answer.
     */
    private static int tuneTimer;
    /**
     * Stage 3 note being played or answered, from 1.
     */
    private static int noteIndex;
    /**
     * A stage 3 answer is waiting to be checked.
     */
    private static boolean pressPending;
    /**
     * tuneTimer value at the last answer.
     */
    private static int lastInputTime;
    /**
     * Stage 4 round 0..3, then 4 for the final pick; -1 before the first assignTiles.
     */
    private static int currentRound;
    /**
     * Stage 4 asks for the next round's tiles.
     */
    private static boolean needsRefresh;
    /**
     * Next stage 4 column to stop, 0..3.
     */
    private static int cursorSlot;
    // Stage 4's column positions run over (columnMinY, columnMaxY] in px; nothing sets columnMinY, so
    // the span is the 30 px slot, not the tile height.
    private static int columnMinY;
    /**
     * Lower end of the stage 4 column span, columnMinY + 30.
     */
    private static int columnMaxY;
    /**
     * Per column speed, a shuffle of speedLevels.
     */
    private static int[] slotSpeeds;
    /**
     * Per column scroll position in 1/1000 pixel.
     */
    private static int[] columnY;
    /**
     * True when a column scrolled this frame; drawColumnsStage then shows the arrows.
     */
    private static boolean autoPlay;
    /**
     * Per column reelTiles index of the upper visible tile; bottomIndex holds the lower one.
     */
    private static int[] topIndex;
    private static int[] bottomIndex;
    /**
     * [column][round] colour stopped, -1 when not yet stopped.
     */
    private static int[][] stoppedTiles;
    /**
     * [column][round] colour to match.
     */
    private static int[][] targetTiles;
    /**
     * Points of each stage 4 round, 0..100.
     */
    private static int[] roundPoints;
    /**
     * Per column: settle towards columnMaxY (true) or back to columnMinY.
     */
    private static boolean[] settleForward;
    /**
     * [column][position] the four colours of each column this round.
     */
    private static int[][] reelTiles;
    /**
     * Toggled every 100 ms in stage 4 play.
     */
    private static boolean flashOn;
    /**
     * Round whose pattern the final pick showed.
     */
    private static int shownRound;
  /**
   * ms counter used by tick, capped by timeLimit.
   */
  private static          int             timeLeft;
  private static          int             timeLimit;
  /**
   * Screen x of each stage 4 column inside the panel.
   */
  private static          int[]           columnX;
	long elapsedMs;
	private static boolean[] optionFlags;
	private static int currentStage;
	private static int selectedButton;
	private static boolean blinkOn;
	/**
	 * Nine shades for stroke grades 0..8, built from the chosen palette colour.
	 */
	private static int[] gradeShades;
	/**
	 * Five greys for strokes drawn without colour.
	 */
	private static int[] greyShades;
	private static boolean stageActive;
	/**
	 * Four column speeds from min to max.
	 */
	private static int[] speedLevels;
    int cameraMax;
    boolean gameOver;
    boolean displayReady;
    boolean paused2;
    boolean started2;
    /**
     * When set, isItemAvailable enables every item.
     */
    private static boolean noHints;
    private static int bonusCount2;
    private static int selectedRow;
    /**
     * Y offset per award level on menu 200.
     */
    private static final int[] rowOffsets;
    private static int pendingCount;
    private static int scoreTotal;

	static {
		slotFilled = new boolean[]{false, false, false, false};
		// Frames counted before eventCount wraps.
		eventLimit = 10;
		introActive = true;
		ROW_STARTS = new int[]{0, 1, 2, 3};
		playerCount = 1;
		ranking = new int[4][2];
		cardX = new int[3];
		cardY = new int[3];
		baseScores = new int[4];
		missCountsByThird = new int[4][3];
		hasLevelData = true;
		menuTextIds = new int[49];
		menuIconCells = new int[49];
		// Award images of different heights are lowered by these offsets so they line up on menu
		// 200.
		rowOffsets = new int[]{20, 18, 16, 0};
		textX = -1;
		iconRow = -1;
		SPEED_TABLE = new int[5];
		// Starting stripe colours; cycleColors changes them over time.
		colors = new int[]{2570215, 3096559, 3622903, 4149247, 4147191, 3096559};
		// Four steps per stripe colour, so a fade takes 24 steps of 600 ms.
		COLOR_STEPS = colors.length * 4;
		redDelta = new int[colors.length];
		greenDelta = new int[colors.length];
		blueDelta = new int[colors.length];
		// Used until the data store provides its own value in step -2.
		storedVolume = 100;
		backdrops = new Image[4];
		// Board top in play; renderPicture sets 0 while drawing and puts 72 back.
		baseY = 72;
		progress = new int[5];
		gaugeDone = new boolean[5];
		gradeImages = new Image[3];
		// Grade figure rests at the bottom edge, as its anchor 36 is bottom-left.
		gradeY = 204;
		// [player][column]: column 0 is the total the results screens divide by 4, columns 1..4
		// the stages.
		stageScores = new int[4][5];
		stageTimeLeft = new int[4][5];
		targetPathPos = new Vector[4];
		targetBoardX = new Vector[4];
		targetBoardY = new Vector[4];
		targetHitPoints = new Vector[4];
		targetFrame = new Vector[4];
		strokeGrades = new Vector[4];
		strokeEdges = new Vector[4];
		choiceIndex = new int[4];
		bottomStopGrade = new int[4];
		arrowDir = new int[4];
		traceHeight = new int[4];
		barLength = new int[4];
		answerRecord = new int[4][4];
		stageGrades = new int[4][4];
		hasBadge = new boolean[4];
		bonusValues = new int[2];
		bonusCounts = new int[2];
		trophyImages = new Image[15];
		trophyX = new int[12];
		trophyY = new int[12];
		trophyImageIds = new int[12];
		// Trophies of stage index 2 come first and stage 3 last.
		slotOrder = new int[]{2, 1, 0, 3};
		achievements = new int[14];
		achievementsSnapshot = new int[14];
		badges = new int[11];
		announcedBadges = new int[11];
		awardImages = new Image[4];
		// 4, 6, 8 or 10 colours depending on achievements[12].
		optionCounts = new int[]{4, 6, 8, 10};
		// Starting target height before resetStageData sets it.
		contourHeight = 30;
		segmentLengths = new int[11];
		pathX = new int[12];
		pathY = new int[12];
		crosshairColors = new int[5];
		crosshairShadeColors = new int[5];
		palette = new int[10];
		strokeWidths = new int[9];
		gradeShades = new int[9];
		greyShades = new int[5];
		// Marker starts on its centre frame.
		traceMarkerFrame = 4;
		colorCycleTimer = 150;
		// Four arrays filled by loadLevelData.
		curveTable = new int[4][];
		sequenceNotes = new int[12];
		answerNotes = new int[12];
		iconX = new int[4];
		iconY = new int[4];
		columnX = new int[4];
		columnY = new int[4];
		tileOffsetX = new int[6];
		tileOffsetY = new int[6];
		speedLevels = new int[4];
		slotSpeeds = new int[4];
		topIndex = new int[4];
		bottomIndex = new int[4];
		stoppedTiles = new int[4][5];
		targetTiles = new int[4][5];
		roundPoints = new int[5];
		settleForward = new boolean[4];
		reelTiles = new int[4][4];
		enteredName = "";
	}


	/**
	 * Reports a fixed 204 so layout code and the viewport agree.
	 */
	public final int getHeight() {
		return 204;
	}


	/**
	 * Switches to full screen, records the 176 by 204 view and grabs the off-screen Graphics that
	 * flushFrame draws into; it must run before the first frame is painted.
	 */
	protected final void initGraphics() {
		setFullScreenMode(true);

		setViewport(0, 0, 176, 204);

		screenGraphics = getGraphics();
	}


	public final void setFullScreenMode(boolean fullScreen) {
		super.setFullScreenMode(fullScreen);
	}


	/**
	 * Draws the current mode into the canvas buffer and pushes it to the display; if drawing
	 * throws, the Graphics is fetched again and this frame is dropped.
	 */
	final void flushFrame() {
		try {
			paintFrame(screenGraphics, mode);
			flushGraphics();
		} catch (Exception e) {
			screenGraphics = getGraphics();
		}
	}

	
	public final void paint(Graphics g) {
		super.paint(g);
	}


	/**
	 * Only the width and height are kept; drawing starts at 0,0 whatever x and y are.
	 */
	public final void setViewport(int x, int y, int width, int height) {
		viewWidth = width;
		viewHeight = height;
	}


	/**
	 * Sets up graphics, GameUtil's setup and the list of key sequences; loadResources calls it
	 * during the first load.
	 */
	protected final void initCanvas() {
		initGraphics();

		GameUtil.setup(1);

		cheatCount = 0;
		
		// Key sequences typed on the keypad, one hex digit per key
		cheatCodes = new int[10];

		// Each entry lists six keys in typing order, one hex digit each, so 0x123456 is keys 1 to
		// 6 typed in turn.
		cheatCodes[cheatCount++] = 0x123456;
		cheatCodes[cheatCount++] = 0x456789;
		cheatCodes[cheatCount++] = 0x789123;
		cheatCodes[cheatCount++] = 0x654321;
		cheatCodes[cheatCount++] = 0x987654;
		cheatCodes[cheatCount++] = 0x321987;
		cheatCodes[cheatCount++] = 0x112233;
	}


	/**
	 * Builds a Font from packed bits: 0x60 face, 0x07 style, 0x18 size. createFont(4104) gives
	 * face 0, style 0 and size 8, that is the system face, plain and small.
	 */
	public static final Font createFont(int bits) {
		return Font.getFont(bits & 0x60, bits & 0x07, bits & 0x18);
	}


	/**
	 * Starts the frame thread once; while it exists a second call does nothing. Minimum priority
	 * leaves time to loader threads.
	 */
	final void startThread() {
		if (thread == null) {
			thread = new Thread(this);

			thread.setPriority(Thread.MIN_PRIORITY);

			thread.start();
		}
	}


	/**
	 * Drops the reference; gameLoop sees it no longer matches and returns after the current pass.
	 */
	public final void stopThread() {
		thread = null;
	}


	/**
	 * Shared by both thread kinds. The frame thread loops; any other thread (a loader from start)
	 * runs one load step, sets progress 101 so the bar disappears and marks the mode running
	 * through resetState. An IOException from loading is dropped, so a failed step still ends in
	 * the running state.
	 */
	public final void run() {
		if (Thread.currentThread() == thread)
			gameLoop();
		else {
			pauseRequested = false;
			try {
				enterScreen(loadStep);
			} catch (IOException e) {
			}
			
			loadProgress = 101;

			loadStep = 0;

			resetState();
		}
	}


	/**
	 * Soft keys: a queued slot is served first, then bit 14 (key code 22) selects slot 0 and bit
	 * 15 (key code 21) slot 1. Returning true makes gameLoop skip the rest of the pass.
	 */
	public final boolean handleKeys(int state, long pressed) {
		if (pendingSoftKey != -1) {
			selectOption(pendingSoftKey);
			pendingSoftKey = -1;
		}
		if ((pressed & 0x4000L) != 0L && softKeysEnabled) {
			return selectOption(0);
		}
		if ((pressed & 0x8000L) != 0L && softKeysEnabled) {
			return selectOption(1);
		}
		return false;
	}


	/**
	 * Leaves the screen for the menu. It refuses while a loader runs (nibble 1); on menus (0x2000)
	 * it only drops keys, and on other screens it goes to menu 328 through returnToMenu.
	 */
	public final boolean tryBack() {
		if ((mode & 0xf0000000) == 0x10000000) {
			return false;
		}

		clearKeys();

		if ((mode & 0x0000f000) != 8192) {
			returnToMenu();
		}
		return true;
	}


	/**
	 * Main loop. Each pass measures elapsed time, applies releases, serves a pause request, takes
	 * the presses, updates and then paints, until stopThread clears thread.
	 */
	private final void gameLoop() {
		lastTime = System.currentTimeMillis();
		while (thread != null) {
			long now = System.currentTimeMillis();
			// The value is also added to elapsedTime when the update below is skipped.
			long elapsed = (int) (now - lastTime);
			lastTime = now;
			elapsedTime += elapsed;
			synchronized (keyLock) {
				keysHeld &= ~keysReleased;
				keysReleased = 0L;
			}

			// A served pause skips the rest of the pass, including the paint.
			if (pauseRequested && tryBack()) {
				pauseRequested = false;
				continue;
			}

			// Frames after a gap of 500 ms or more, or with the clock going backwards, skip the
			// update but are still painted, so a long stop does not move the game by the whole
			// gap.
			if (elapsed >= 0L && elapsed < 500L)
				try {
					long held = keysHeld;
					long pressed;
					synchronized (keyLock) {
						pressed = this.keysPressed;
						this.keysPressed = 0L;
					}
					// A soft key that handled the frame skips both update and paint.
					if (handleKeys(mode, pressed))
						continue;
					
					if (!hidden)
						updateFrame(elapsed, mode, held, pressed);
				} catch (Exception e) {
					// An exception in update skips the paint of this frame too.
					continue;
				}

			if (!hidden)
				flushFrame();
		}
	}


	public final void setProgress(int progress) {
		loadProgress = progress;
	}


	/**
	 * Paints loading and splash screens: the status screen while a loader runs on any screen but
	 * 0x1000, otherwise the splash image with a load bar, or after 4 s on 0x20001004 the title
	 * image with the blinking marker.
	 */
	public final void paintState(Graphics g, int mode) {
		g.setClip(0, 0, 176, 204);

		if ((mode & 0xf0000000) == 0x10000000 && (mode & 0xf000) != 0x1000) {
			drawStatus(g, loadStep, loadProgress);
		} else if ((mode & 0xf000) == 0x1000) {
			if (mode == 0x20001004 && elapsedTime > 4000L && titleScreenImage != null) {
				drawBackdrop(g, mode, titleScreenImage, true, -1);
				splashImage = null;
				drawBlink(g);
			} else {
				drawBackdrop(g, mode, splashImage, true, -1);
				if (mode != 0x20001004) {
					if (loadProgress <= 100) {
						g.setColor(0xff3333);
						// The bar grows with progress: 1 gives 0 px and 100 gives 59, the inner
						// width of the outline below.
						g.fillRect(58, 184, (loadProgress - 1) * 60 / 100, 6);
					}
					g.setColor(0);
					g.drawRect(58, 184, 59, 5);
				}
			}
		}
	}


	/**
	 * Blinks a small triangle in the bottom right corner, shown during even 250 ms periods of
	 * elapsedTime.
	 */
	public final void drawBlink(Graphics graphics) {
		if (((elapsedTime / 250L) & 1L) == 0L) {
			// Row r runs from x 166 + r to 174 - r, so rows shrink from nine pixels to one, each
			// with a black copy one pixel down and right.
			for (int row = 0; row < 5; row++) {
				graphics.setColor(0);
				graphics.drawLine(166 + row + 1, 197 + row + 1, 175 - row, 197 + row + 1);
				graphics.setColor(0xff00);
				graphics.drawLine(166 + row, 197 + row, 174 - row, 197 + row);
			}
		}
	}


	/**
	 * Restarts the frame clock so time spent before this call is left out of the next elapsed
	 * value; long steps such as loading and menu building call it.
	 */
	public final void resetTimer() {
		lastTime = System.currentTimeMillis();
	}


	/**
	 * Soft keys are on exactly when the new nibble is 2; a mode with nibble 0 leaves them as they
	 * were.
	 */
	public final void onStateChange(int oldState, int newState) {
		if ((newState & 0xf0000000) != 0)
			setSoftKeysEnabled((newState & 0xf0000000) == 536870912);
	}


	public final int getState() {
		return mode;
	}


	/**
	 * Changes screen: empties the soft key list, saves or restores the 0x3000 sub-state and drops
	 * the top nibble. Example: leaving 0x3002 saves 2, and a later setState(0x3000) becomes 0x3002
	 * and sets resumed.
	 */
	public final void setState(int state) {
		clearBuffer();

		previousState = mode;

		// Saving wins over restoring, so going from one 0x3000 state to another keeps the new
		// state's low bits.
		if ((previousState & 0x0000f000) == 12288)
			savedSubState = previousState & 0xfff;
		else if ((state & 0x0000f000) == 12288) {
			state = state & ~0xfff | savedSubState;
			if (!resumed)
				resumed = true;
		}

		mode = state & 0x0fffffff;

		onStateChange(previousState, mode);
	}


	/**
	 * Keeps the screen field and replaces the low 12 bits; setState then clears the nibble.
	 */
	public final void setStateFlag(int subState) {
		setState((mode & 0xfffff000) | subState);
	}


	/**
	 * ORs a nibble into mode without clearing the rest; callers pass 0x10000000 (loading) or
	 * 0x20000000 (running), which relies on the nibble being 0, as setState leaves it.
	 */
	private final void updateState(int state) {
		previousState = mode;
		mode = mode & 0x0fffffff | state;

		onStateChange(previousState, mode);
	}


	/**
	 * Finishes a screen change: in 0x3000 one pending flag is cleared, all keys are dropped so the
	 * press that caused the change is not reused, and the mode is marked running.
	 */
	public final void resetState() {
		if ((mode & 0x0000f000) == 12288) {
			if (pendingExit)
				pendingExit = false;
			else if (pendingRestart)
				pendingRestart = false;
		}

		clearKeys();

		updateState(536870912);
	}


	/**
	 * Splash load chain: screens 0x1000, 0x1002 and 0x1004 start load steps -1, -5 and -2; once
	 * running, 0x20001000 moves to 0x1002 and 0x20001002 to 0x1004.
	 */
	public final void processInput(long elapsed, int event, long held, long pressed) {
		switch (event) {
		case 4096:
			start(-1);
			break;
		case 4098:
			start(-5);
			break;
		case 4100:
			start(-2);
			break;
		case 16384:
			break;
		case 536875008:
			setState(4098);
			break;
		case 536875010:
			setState(4100);
		}
	}


	/**
	 * ORs the bit of every keyCodes entry equal to keyCode, scanning from the end; an unknown code
	 * gives 0.
	 */
	final int keyToMask(int keyCode) {
		int mask = 0;

		int[] keyCodes = this.keyCodes;
		int[] masks = bitMasks;
		int len = keyCodes.length;
		int m, k;
		while (true) {
			if (len-- == 0) {
				break;
			}
			
			m = keyCodes[len];
			k = keyCode;
			
			if (k == m) {
				mask |= masks[len];
			}
		}

		return mask;
	}


	/**
	 * Records a press: updates the typed sequence and its matches, then marks the key held and
	 * pressed and cancels a release not yet applied. Codes are taken as absolute values, so a
	 * negative device code and its positive twin share table entries.
	 */
	public final void keyPressed(int keyCode) {
		keyCode = Math.abs(keyCode);
		int digit = 0;
		switch (keyCode) {
		case 48:
			digit = 0;
			break;
		case 49:
			digit = 1;
			break;
		case 50:
			digit = 2;
			break;
		case 51:
			digit = 3;
			break;
		case 52:
			digit = 4;
			break;
		case 53:
			digit = 5;
			break;
		case 54:
			digit = 6;
			break;
		case 55:
			digit = 7;
			break;
		case 56:
			digit = 8;
			break;
		case 57:
			digit = 9;
			break;
		case 42:
			digit = 10;
			break;
		case 35:
			digit = 11;
			break;
		// Any key outside the keypad restarts the sequence; digit stays 0, so the shift below
		// leaves 0.
		default:
			keySequence = 0;
			break;
		}
		
		// Example: 0x12345 followed by key 6 becomes 0x123456.
		keySequence = keySequence << 4 | digit;
		
		int lastKeys = keySequence & 0xFFFFFF;
		int index = 0;

		while (true) {
			if (index >= cheatCount)
				break;

			// A match sets bit index of cheatFlags and restarts the sequence, so the whole
			// sequence must be typed again to match again.
			if (cheatCodes[index] == lastKeys) {
				cheatFlags |= 1 << index;

				keySequence = 0;
				break;
			}

			index++;
		}

		int k = keyToMask(keyCode);
		synchronized (keyLock) {
			keysHeld |= k;
			keysPressed |= k;
			keysReleased &= ~k;
		}
	}


	protected final void keyRepeated(int keyCode) {
		super.keyRepeated(keyCode);
	}


	/**
	 * Only records the release; gameLoop takes it out of keysHeld at the start of the next pass.
	 */
	public final void keyReleased(int keyCode) {
		keyCode = Math.abs(keyCode);
		int k = keyToMask(keyCode);
		synchronized (keyLock) {
			keysReleased |= k;
		}
	}


	/**
	 * Drops every key state at once, without taking keyLock.
	 */
	public final void clearKeys() {
		keysReleased = 0L;
		keysPressed = 0L;
		keysHeld = 0L;
	}


	protected final void pointerPressed(int x, int y) {
	}


	protected final void pointerReleased(int x, int y) {

	}


	protected final void pointerDragged(int x, int y) {

	}

	
	/**
	 * Shuts the application down: clears resumed and the soft keys, saves the data store (an
	 * IOException is dropped), then asks the store to destroy and notify.
	 */
	public final void destroy() {
		resumed = false;

		setSoftKeysEnabled(false);

		try {
			dataStore.saveData();
		} catch (IOException e) {
		}
		
		dataStore.destroyApp(true);
		dataStore.notifyDestroyed();
	}


	public final void showNotify() {
		hidden = false;
	}


	/**
	 * Called when the canvas is hidden; it marks the canvas hidden once and, in play, asks the
	 * loop to return to the menu.
	 */
	public final void pause() {
		if (hidden)
			return;

		hidden = true;

		// The pause flag is raised only in sub-state 0x3000; the loop resumes it through
		// tryBack.
		if ((mode & 0x0000f000) == 12288)
			pauseRequested = true;
	}


	/**
	 * Loads one splash step: -1 runs loadResources, -5 the splash image (resource 0) once, -2 the
	 * title image (resource 2) with progress 50 then 100.
	 */
	public final void loadScreen(int step) throws IOException {
		switch (step) {
		case -1:
			loadResources();
			break;
		case -5:
			// The splash image loads only once; if loading fails, splashImage stays null and the
			// splash callback still runs.
			if (splashImage == null) {
				try {
					splashImage = GameUtil.loadImage(0);
				} catch (Exception e) {
				}
				dataStore.onSplashLoaded();
			}
			break;
		case -2:
			setProgress(50);
			try {
				titleScreenImage = GameUtil.loadImage(2);
			} catch (Exception e) {
			}
			setProgress(100);
			break;
		}
	}


	/**
	 * Starts a loader thread for step: progress restarts at 0 and the loading nibble is ORed in.
	 * The loader enters run, which sees it is not the frame thread.
	 */
	public final void start(int step) {
		loadStep = step;

		loadProgress = 0;

		updateState(268435456);

		Thread loader;
		(loader = new Thread(this)).setPriority(Thread.NORM_PRIORITY);
		loader.start();
	}


	public final String getText(int id) {
		return dataStore.getText(id);
	}


	public final void clearResumed() {
		resumed = false;
	}


	public final boolean isResumed() {
		return resumed;
	}


	public final void setSoftKeysEnabled(boolean value) {
		softKeysEnabled = value;
	}

	
	/**
	 * Keeps the data store and creates the eight-level menu stacks.
	 */
	public final void setResources(GameUtil ds) {
		dataStore = ds;
		menuStack = new int[8];
		menuCursorStack = new int[8];
	}

	
	/**
	 * First load step: canvas set-up, the menu table from int resource 128, an empty soft key list
	 * and soft keys on.
	 */
	protected final void loadResources() {
		initCanvas();

		menuTable = GameUtil.loadInts(128);
		
		clearBuffer();
		
		setSoftKeysEnabled(true);
	}


	public final void addEntry(int x, int y, int w, int h) {
		int index = 4;

		// The second slot is used only when softKeyEntries[5] is nonzero. softKeyEntries[5] is the y of the first
		// entry, so a first entry at y 0 is overwritten by the next call.
		if (softKeyEntries[5] != 0) {
			index += 4;
		}

		softKeyEntries[index++] = x;
		softKeyEntries[index++] = y;
		softKeyEntries[index++] = w;
		softKeyEntries[index] = h;

		// softKeyEntries[2] counts the entries added; clearBuffer resets it.
		softKeyEntries[2]++;
	}


	/**
	 * Zeroes the soft key list, creating it on first use; setState calls it on every screen
	 * change.
	 */
	public final void clearBuffer() {
		if (softKeyEntries == null) {
			softKeyEntries = new int[12];
		} else {
			for (int i = 0; i < softKeyEntries.length; i++) {
				softKeyEntries[i] = 0;
			}
		}
	}


	/**
	 * Runs the command of soft key slot n, only in the running nibble and only when that slot
	 * holds a non-zero code; returns whether it ran.
	 */
	public final boolean selectOption(int n) {
		int state = mode & 0xf0000000;
		boolean handled = false;
		if (state == 536870912) {
			// Turns slot n into a softKeyEntries offset: slot 0 starts at 4, slot 1 at 8. softKeyEntries[n+3] is
			// the fourth int of that entry.
			n = (n *= 4) + 4;
			int code = softKeyEntries[n + 3];
			if (code != 0) {
				dispatchCode(code);
				handled = true;
			}
		}
		return handled;
	}

	
	public final void commandAction(Command c, Displayable d) {
	}

	
	/**
	 * Opens menu mask and then puts the cursor at count, overriding the menu's own start position.
	 */
	public final int setMode(int mask, int count) {
		changeMode(mask);
		menuCursor = count;
		return mask;
	}

	
	/**
	 * Opens the menu whose record starts at menuTable[mask]: drops keys, enters screen 0x2000
	 * (emptying the stack when coming from another screen), builds the items and pushes the id
	 * unless flag 0x1000 is set.
	 */
	public final int changeMode(int mask) {
		keysPressed = 0L;
		keysReleased = 0L;
		keysHeld = 0L;
		
		if ((this.mode & 0xF000) != 0x2000) {
			resetStack();
			setState(0x2000);
		} else {
			clearBuffer();
		}
		
		currentMenuId = mask;
		
		int[] items = buildMenuItems(mask);
		currentMenu = items;
		// menuCursor is overwritten by setMode straight after this call.
		menuCursor = items[3];
		
		int flags = items[1];
		
		// Menus with flag 0x1000 are not pushed, so undo passes over them.
		if ((flags & 0x1000) == 0)
			menuStack[menuDepth++] = mask;
		
		if ((this.mode & 0xf0000000) == 0x20000000)
			setSoftKeysEnabled(true);
		
		return mask;
	}

	
	/**
	 * Goes back one menu. Two pops are needed because setMode pushes the menu it opens again;
	 * example: stack [328, 76] at depth 2 drops to 0 and reopens 328 at its saved cursor, ending
	 * at depth 1.
	 */
	public final void undo() {
		if (menuDepth > 1) {
			menuDepth--;
			menuDepth--;
			setMode(menuStack[menuDepth], menuCursorStack[menuDepth]);
		}
	}

	
	public final void resetStack() {
		menuDepth = 0;
	}


    /**
     * Replaces the stack with the given ids and cursors, so later undo calls walk back through
     * them.
     */
    public final void setItems(int[] items, int[] values) {
        resetStack();
        // With null values only the first 8 scores are cleared, so menuCursorStack needs at least 8
        // entries. A non-null values array must fit inside menuCursorStack.
        if(values == null) {
            for(int v = 0; v < 8; v++) {
                menuCursorStack[v] = 0;
            }
        }
        else {
            System.arraycopy(values, 0, menuCursorStack, 0, values.length);
        }
        System.arraycopy(items, 0, menuStack, 0, items.length);
        menuDepth = items.length;
    }


    // The upper bits select the command, the lower 16 bits carry its argument.
    public final void handleCommand(int command) {
        int commandType = command & -65536;
        switch(commandType) {
            // 0x10000 restarts the title: elapsedTime 0 restarts the 4 s splash timer.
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
            // Argument 0 keeps the current cursor; a positive argument selects that item instead.
            case 1048576: {
                menuCursor = (command & 65535) > 0 ? command & 65535 : menuCursor;
                this.setSelection(menuCursor);
                break;
            }
            // New game: savedSubState 0 makes the coming 0x3000 start from scratch rather than
            // restore a stage.
            case 2097152: {
                this.pendingExit = true;
                this.savedSubState = 0;
                this.setState(12288);
                break;
            }
            // Return to play: isBusy returns false, so pendingExit is set whenever no game is
            // resumed.
            case 4194304: {
                if(!this.resumed) {
                    if(this.isBusy()) {
                        this.pendingRestart = true;
                    }
                    else {
                        this.pendingExit = true;
                    }
                }

                this.setState(12288);
                break;
            }
            // Save and quit: the tables are written, then destroy ends the application.
            case 8388608: {
                this.saveAll();
                break;
            }
            // Picks between a new game (0x200000) and menu 52 (code 0x40034) when a game can be
            // resumed.
            case 16777216: {
                if(!this.isBusy() && !this.resumed) {
                    this.dispatchCode(2097152);
                }
                else {
                    this.dispatchCode(262196);
                }

                break;
            }
            // Quit to menu: ends a resumed game, resets the data store and opens menu 328 with an
            // empty stack.
            case 33554432: {
                if(this.resumed) {
                    this.endGame();
                }

                this.dataStore.reset();
                this.resetStack();
                this.returnToMenu();
                break;
            }
            // Setting value: the slot in bits 8..15 is set to getValue(slot, low byte).
            case 67108864: {
                int slot = (command & 0xFF00) >> 8;
                this.dataStore.setValue(slot, this.dataStore.getValue(slot, command & 0xFF));
            }
        }
    }


    /**
     * Runs item index of the current menu; its code is the fourth int of its entry after the
     * four-int header.
     */
    public final void selectItem(int index) {
        // The chosen index is recorded only when bit 4096 of currentMenu[1] is clear.
        if((this.currentMenu[1] & 4096) == 0) {
            this.menuCursorStack[this.menuDepth - 1] = index;
        }

        this.dispatchCode(this.currentMenu[4 + index * 4 + 3]);
    }


    /**
     * Builds the menu whose record starts at index. The header is four ints ([1] kind and flags,
     * [2] item count) and items follow in fours; flag 0x200 reserves eight more ints. Kind 1
     * filters items, kind 2 adds items for data store slots, and any other kind copies the record
     * as it is.
     */
    public final int[] buildEntry(int index) {
        boolean busy = false;
        int entryCount = this.menuTable[index + 2];
        int entryType = this.menuTable[index + 1];
        int size = 4 + (entryCount << 2);
        if((this.menuTable[index + 1] & 0x200) != 0) {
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
            // The busy check is skipped right after screen 4097 and while on 0x1000 screens.
            if(this.previousState != 4097 && (this.mode & 0xF000) != 4096) {
                busy = this.isBusy();
            }

            System.arraycopy(this.menuTable, index, result, 0, 4);
            int src = index + 4;
            int dst = 4;
            for(int n = 0; n < entryCount; ++n, src += 4) {
                // Word 2 marks special items: -1 is shown only when a game is busy or resumed (its
                // text becomes 0 when resumed, 13 otherwise), -2 is decided by isItemAvailable, -3
                // is never shown. A hidden item lowers the count and its space stays zero at the
                // end.
                switch(this.menuTable[src + 2]) {
                    case -1: {
                        if(!busy && !this.resumed) {
                            --result[2];
                            break;
                        }

                        System.arraycopy(this.menuTable, src, result, dst, 4);
                        int label = this.resumed ? 0 : 13;
                        result[dst + 0] = label;
                        dst += 4;
                        break;
                    }
                    case -2: {
                        if(!this.isItemAvailable(this.menuTable[src + 1], this.mode, this.previousState)) {
                            --result[2];
                            break;
                        }

                        System.arraycopy(this.menuTable, src, result, dst, 4);
                        dst += 4;
                        break;
                    }
                    case -3: {
                        --result[2];
                        break;
                    }
                    default: {
                        System.arraycopy(this.menuTable, src, result, dst, 4);
                        dst += 4;
                    }
                }
            }
        }
        else if((entryType & 0xFF) == 2) {
            result[0] = this.menuTable[index + 0];
            result[1] = this.menuTable[index + 1];
            result[2] = extraCount + entryCount;
            result[3] = this.menuTable[index + 3];
            int added = 0;
            for(int slot = 0; slot < this.dataStore.menuItems.length; ++slot) {
                if(slot >= 5 || (0 & 1 << slot) != 0) {
                    result[4 + (added * 4) + 0] = this.dataStore.itemAt(slot);
                    if((0x10 & 1 << slot) > 0) {
                        result[4 + (added * 4) + 3] = 134217728 | slot << 8;
                    }
                    else {
                        result[4 + (added * 4) + 3] = 67108864 | slot << 8;
                    }

                    ++added;
                }
            }

            if(entryCount > 0) {
                System.arraycopy(this.menuTable, index + 4, result, 4 + (added * 4), entryCount * 4);
            }
        }
        else {
            // The copy is clamped so that an entry near the end of menuTable does not read past the
            // array.
            System.arraycopy(this.menuTable, index, result, 0, Math.min(result.length, this.menuTable.length - index));
        }

        return result;
    }


    /**
     * Menu input when hasLevelData is false: bits 18 and 19 (key codes 1 and 6) move the cursor
     * with wrap-around, 0x120000 (key codes 20 and 5) selects and bit 16 (key code 2) goes back.
     * Screen 4097 opens menu 0, and the splash leaves for the menu on any press after 4 s.
     */
    public final void handleMenuInput(long elapsed, int event, long held, long pressed) {
        if(event == 4097) {
            this.changeMode(0);
            this.resetState();
            return;
        }

        if(event == 536875012) {
            if(this.elapsedTime > 4000L && pressed > 0L) {
                this.returnToMenu();
                return;
            }
        }
        else if((event & 0xF000) == 8192 || event == 536875009) {
            switch(event & 0xF0000000) {
                case 0: {
                    this.resetState();
                    return;
                }
                case 268435456: {
                    return;
                }
                case 536870912: {
                    if((pressed & 0x40000L) != 0L) {
                        // Moving up from the first item wraps to the last one, and moving down
                        // from the last wraps to the first. currentMenu[2] holds the item count.
                        if(this.menuCursor > 0) {
                            --this.menuCursor;
                        }
                        else {
                            this.menuCursor = this.currentMenu[2] - 1;
                        }
                    }
                    else if((pressed & 0x80000L) != 0L) {
                        if(this.menuCursor + 1 >= this.currentMenu[2]) {
                            this.menuCursor = 0;
                        }
                        else {
                            ++this.menuCursor;
                        }
                    }
                    else if((pressed & 0x120000L) != 0L) {
                        this.dispatchCode(1048576);
                    }
                    else if((pressed & 0x10000L) != 0L) {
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

        // A fresh 0x3000 screen gets a soft key entry with code 0x40148, which opens menu 328.
        if((event & 0xF000F000) == 12288) {
            this.addEntry(43, 2, 0, 262472);
        }

        this.processInput(elapsed, event, held, pressed);
    }


    /**
     * Menus and screen 0x20001001 go to drawScreen; everything else to paintState.
     */
    public final void paintScreen(Graphics g, int state) {
        if((state & 0xF000F000) != 536879104 && state != 536875009) {
            this.paintState(g, state);
            return;
        }

        this.drawScreen(g, state);
    }


    public static final int measureText(int index, String text) {
        return measureTextFrom(index, text, 0);
    }


    /**
     * Width in pixels of text from offset to the first newline or the end, in bitmap font index;
     * characters missing from the font use width entry 0 because indexOf gives -1. A negative
     * index measures 0.
     */
    public static final int measureTextFrom(int index, String text, int offset) {
        if(index < 0) {
            return 0;
        }

        String chars = GameUtil.fontChars[index];
        int len = text.length();
        int[] widths = GameUtil.fontWidths[index];
        int result = 0;
        for(int i = offset; i < len; ++i) {
            char c = text.charAt(i);
            if(c == '\n') {
                break;
            }

            // Example: with chars "AB" and widths {3, 5, 6}, "BA?" measures 6 + 5 + 3 = 14.
            result += widths[chars.indexOf(c) + 1];
        }

        return result;
    }


    public static final void drawText(Graphics g, int index, String text, int x, int y, int align) {
        drawTextAt(g, index, text, 0, x, y, align);
    }


    // Draws text starting after the given number of skipped lines.
    public static final void drawTextAt(Graphics g, int index, String text, int skip, int x, int y, int align) {
        // A negative index is the system font case, which this bitmap drawer leaves to its
        // callers.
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
        int getFontHeight = GameUtil.fontHeights[index];
        // Anchors follow the Graphics constants: HCENTER (1) centres each line, RIGHT (8)
        // right-aligns it, VCENTER (2) lifts the text by half a line and BOTTOM (32) by a whole
        // line.
        boolean centered = (align & 1) != 0;
        boolean alignRight = (align & 9) != 0;
        if((align & 2) != 0) {
            y -= getFontHeight / 2;
        }
        else if((align & (1 << 5)) != 0) {
            y -= getFontHeight;
        }

        // Starting with a pretend newline makes the first pass set up the first line's x and y
        // like any other line.
        int currentChar = '\n';
        int startLineY = y - getFontHeight;
        int textIndex = 0;
        // Each pass moves past the next newline; with fewer lines than skip, nothing is drawn.
        while(skip-- > 0 && textIndex < textLength && (textIndex = text.indexOf('\n', textIndex)) != -1) {
            textIndex++;
        }
        if(textIndex < 0 || textIndex >= textLength) return;
        int nextChar = textIndex;
        do {
            if(currentChar == '\n') {
                x = startX;
                if(alignRight) {
                    // Each line is measured from its own first character, so lines of different
                    // length align on their own.
                    int w = measureTextFrom(index, text, nextChar);
                    if(centered) {
                        x -= w / 2;
                    }
                    else {
                        x -= w;
                    }
                }
                startLineY += getFontHeight;
            }

            else {
                int charIndex = fontChars.indexOf(currentChar);
                if(g != null && charIndex > -1) {
                    // Each glyph is its own image, lowered by its y offset (odd entries of
                    // glyphOffsets); a null g only walks the text.
                    g.drawImage(glyphImages[charIndex], x, startLineY + glyphOffsets[(charIndex << 1) + 1], Graphics.TOP | Graphics.LEFT);
                }
                // A missing character draws nothing but still advances by width entry 0.
                x += charWidths[charIndex + 1];
            }
            if(nextChar == textLength) break;
            currentChar = text.charAt(nextChar++);
        }
        while(true);
    }


    public final void attachScene(GameUtil data) {
        this.setResources(data);
    }


    /**
     * Called by the constructor; it only attaches the data store and its menu stacks.
     */
    public final void loadScene(GameUtil data) throws IOException {
        this.attachScene(data);
    }


    /**
     * Always false, so the busy branches of the menu code turn on resumed alone.
     */
    public final boolean isBusy() {
        return false;
    }


    /**
     * Draws one player's final picture into a new board-sized image. boardLeft and baseY are set
     * to 0 so the shared board drawers paint at the image origin, and baseY goes back to 72 at the
     * end. Each sheet is loaded, used and set to null again to keep memory low, and a failed load
     * only skips its layer: grey fill, strokes, stage 4 tiles, backdrop, stage 1 marks, cards,
     * badge, then trophies.
     */
    public final void renderPicture() {
        this.backgroundImage = Image.createImage(boardWidth, boardHeight);
        Graphics g = this.backgroundImage.getGraphics();
        boardLeft = 0;
        baseY = 0;
        // With a single player, slot 0 of the per-player tables is always used.
        int val = playerCount > 1 ? currentPlayer : 0;
        g.setClip(0, 0, 176, 204);
        g.setColor(7697781);
        g.fillRect(boardLeft, baseY, boardWidth, boardHeight);
        this.drawStrokes(g, val, true);
        int bgRow = ROW_STARTS[backdropIndex];
        this.loadBounds(bgRow);
        try {
            if(tileSheet == null) {
                tileSheet = GameUtil.loadImage(84);
            }
            // Sheet 84 is four tiles wide and six high.
            tileW = tileSheet.getWidth() / 4;
            tileH = tileSheet.getHeight() / 6 / 1;
            this.drawColumnsRecord(g, val, 0);
        }
        catch(IOException e) {
        }
        tileSheet = null;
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
            // The backdrop holds two board-high frames; only the upper one is drawn here.
            boardHeight = backdrops[backdropIndex].getHeight() >> 1;
            g.setClip(boardLeft, baseY, boardWidth, boardHeight);
            g.drawImage(backdrops[backdropIndex], boardLeft, baseY, Graphics.TOP | Graphics.LEFT);
        }
        catch(IOException e) {
        }

        backdrops[backdropIndex] = null;
        this.setProgress(20);
        try {
            if(targetMarkImage == null) {
                targetMarkImage = GameUtil.loadImage(54);
            }
            cellSize = targetMarkImage.getHeight() / 1;
            this.drawPathMarks(g, val, false, 0);
        }
        catch(IOException e) {
        }

        targetMarkImage = null;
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
                this.drawBadge(g);
            }
        }
        catch(IOException e) {
        }

        badgeImage = null;
        this.setProgress(35);
        g.setClip(0, 0, 176, 204);
        for(int n = 0; n < 4; ++n) {
            int i = slotOrder[n];
            if(stageGrades[val][i] <= 0) {
                continue;
            }

            // Example: stage index 2 at tier 3 gives pos 2 * 3 + 3 - 1 = 8.
            int pos = i * 3 + stageGrades[val][i] - 1;
            int imageIndex = trophyImageIds[pos];
            try {
                if(trophyImages[imageIndex] == null) {
                    trophyImages[imageIndex] = GameUtil.loadImage(145 + imageIndex);
                }
                g.drawImage(trophyImages[imageIndex], boardLeft + trophyX[pos], baseY + trophyY[pos], Graphics.TOP | Graphics.LEFT);
                // Each trophy image is released right after it is drawn.
                trophyImages[imageIndex] = null;
            }
            catch(IOException e) {
            }
        }

        this.setProgress(40);
        boardLeft = 0;
        baseY = 72;
    }


    /**
     * Loads the menu icon sheet (image 164) if needed and records its 5 by 5 cell size.
     */
    public final void loadTitleImage() throws IOException {
        if(cellImage == null) {
            cellImage = GameUtil.loadImage(164);
        }

        cellWidth = cellImage.getWidth() / 5;
        cellHeight = cellImage.getHeight() / 5;
        this.setProgress(40);
    }


    /**
     * Loads the award images still missing (167 for index 0, then 160..162); the first failure
     * ends the loop and leaves the later ones null.
     */
    public final void loadFrames() throws IOException {
        int i;
        try {
            for(i = 0; i < awardImages.length; ++i) {
                if(awardImages[i] != null) {
                    continue;
                }

                if(i == 0) {
                    awardImages[i] = GameUtil.loadImage(167);
                }
                else {
                    awardImages[i] = GameUtil.loadImage(160 + i - 1);
                }
            }
        }
        catch(IOException e) {
        }
    }


    /**
     * Loads the badge (image 144) and keeps half its width and its height for drawBadge.
     */
    public final void loadBadge() throws IOException {
        if(badgeImage == null) {
            badgeImage = GameUtil.loadImage(144);
        }

        badgeCenterX = badgeImage.getWidth() >> 1;
        badgeHeight = badgeImage.getHeight();
    }


	/**
	 * Runs one load step on the loader thread, reporting progress as it goes. Step -1 loads fonts,
	 * texts, sprites and menu images for the first time, -2 reads the saved tables and sets up
	 * colours and per-player vectors, -5 loads the splash, -3 frees stage images and reloads menu
	 * images, and 1 loads the stage in stageNumber, frees menu images and ends with the 2 s intro
	 * wait. All steps but 1 end with progress 100.
	 */
	public final void enterScreen(int screen) throws IOException {
		// atFinalResults is taken from stageNumber before any loading, so every branch below sees the same
		// value.
		atFinalResults = stageNumber == 5;
		switch (screen) {
			case -5:
				loadScreen(-5);
				elapsedTime = 0L;
				break;
			case 1:
				setProgress(1);
				if (stageNumber == 3 || stageNumber == 5) {
					try {
						setProgress(2);
						setProgress(3);
						setProgress(4);
						setProgress(5);
					} catch (Exception ex) {
					}
				}
				if (introActive) {
					// Slots 2 to 4 are dropped and the stage mark and result gauge arrays rebuilt only the
					// first time after the intro.
					for (int j = 2; j < 5; j++) {
						titleSprites[j] = null;
					}
					stageSprites = new Sprite[4];
					resultGauges = new Sprite[5];
					introActive = false;
				}
				// Menu and stage images are dropped and collected before the stage's own images
				// load, so both sets are not held at once.
				releaseMenuImages();
				System.gc();
				releaseImages();
				System.gc();
				setProgress(5);

				setProgress(10);
				// A single player's final results need the finished picture, built here from that
				// player's records.
				if (atFinalResults && playerCount < 2) {
					renderPicture();
				}
				// The level's resource row feeds the bounds, timings and level data records.
				int i = ROW_STARTS[backdropIndex];
				loadBounds(i);
				loadTimings(backdropIndex);
				if (!atFinalResults) {
					loadLevelData(i);
					if (backdrops[backdropIndex] == null) {
						backdrops[backdropIndex] = GameUtil.loadImage(64 + i);
					}
					boardWidth = backdrops[backdropIndex].getWidth();
					boardHeight = backdrops[backdropIndex].getHeight() >> 1;
					setProgress(25);
				}
				if (!atFinalResults) {
					if (targetMarkImage == null) {
						targetMarkImage = GameUtil.loadImage(54);
					}
					cellSize = targetMarkImage.getHeight() / 1;

					setProgress(30);
					// Stages 3 and above also need the tile sheet and the cross.
					if (stageNumber > 2) {
						if (tileSheet == null) {
							tileSheet = GameUtil.loadImage(84);
						}
						tileW = tileSheet.getWidth() / 4;
						tileH = tileSheet.getHeight() / 6 / 1;
						if (crossImage == null) {
							crossImage = GameUtil.loadImage(86);
						}
						setProgress(35);
					}
					if (cardImage == null) {
						cardImage = GameUtil.loadImage(143);
					}
					cardWidth = cardImage.getWidth() / 3;
					cardHeight = cardImage.getHeight();
					setProgress(40);
				}
				resetTimer();
				switch (stageNumber) {
					case 1:
						modeImage = GameUtil.loadImage(55);
						resetTimer();
						break;
					case 2:
						if (traceMarkerImage == null) {
							traceMarkerImage = GameUtil.loadImage(56);
						}
						setProgress(45);

						if (hintSheet == null) {
							hintSheet = GameUtil.loadImage(58);
						}
						setProgress(55);
						resetTimer();
						break;
					case 3:

						if (rightNoteIcon == null) {
							rightNoteIcon = GameUtil.loadImage(98);
						}
						setProgress(45);

						if (leftNoteIcon == null) {
							leftNoteIcon = GameUtil.loadImage(100);
						}
						setProgress(55);
						if (downNoteIcon == null) {
							downNoteIcon = GameUtil.loadImage(99);
						}
						resetTimer();
						break;
					case 4:
						setProgress(55);
						resetTimer();
						break;
					case 5:
						// Slots are set up for every player before the level images load.
						for (int i2 = 0; i2 < playerCount; i2++) {
							GameUtil.initSlot(i2);
						}
						setProgress(45);

						if (!atFinalResults) {
							for (int i2 = 0; i2 < 15; i2++) {
								if (trophyImages[i2] == null) {
									try {
										trophyImages[i2] = GameUtil.loadImage(145 + i2);
									} catch (Exception e) {
									}
								}
								setProgress(40 + i2);
							}
						}
						loadFrames();
						setProgress(53);
						if (!atFinalResults) {
							loadBadge();
							setProgress(54);
						}
						if (rightNoteIcon == null) {
							rightNoteIcon = GameUtil.loadImage(98);
						}
						setProgress(55);

						if (leftNoteIcon == null) {
							leftNoteIcon = GameUtil.loadImage(100);
						}
						setProgress(58);

						if (downNoteIcon == null) {
							downNoteIcon = GameUtil.loadImage(99);
						}
						setProgress(60);

						if (panelBg == null) {
							panelBg = GameUtil.loadImage(117);
						}
						setProgress(63);
						resetTimer();
						break;
					case 6:
						if (!isResumed()) {
							playerCount = 0;
						}
						break;
					default:
						break;
				}
				setProgress(70);
				// a fixed seed gives the same item values on every run
				GameUtil.setSeed(12345678L);
				for (int i2 = 0; i2 < targetCount; i2++) {
					// Values spread evenly from 5000 toward 99000 plus up to 1000 of jitter; with
					// targetCount 4, item 2 gets 94000*2/4 + 5000 = 52000 plus jitter. Multiplying
					// before dividing keeps integer precision, and targetCount must not be zero when
					// the loop runs.
					itemValues[i2] = 94000 * i2 / targetCount + 5000 + GameUtil.nextInt(1000);
				}
				// Reseeds from the clock so later random draws differ between runs.
				GameUtil.setSeed(System.currentTimeMillis());
				setProgress(72);

				ballImage = GameUtil.loadImage(68);
				setProgress(75);
				if (stageNumber != 6) {
					if (arrowSprite == null) {
						Image i3 = GameUtil.loadImage(17);
						// The arrow strip holds four frames side by side.
						arrowSprite = new Cursor(i3, i3.getWidth() / 4, i3.getHeight());
					}
					if (markerImage == null) {
						markerImage = GameUtil.loadImage(53);
					}
					setProgress(77);
				}
				setProgress(80);
				loadTitleImage();
				setProgress(85);
				loadAnimImage();
				setProgress(95);

				resetTimer();
				stageLoaded = true;
				setProgress(100);
				setProgress(0);
				// The 2000 ms intro starts only once every image is loaded, so the intro and
				// updateFrame run against a complete set.
				startTimer(2000L);
				inIntro = true;
				resetTimer();
				return;

			case -3:

				// Step -3: leaving the game for the menus.
				gradeImages[1] = null;
				releaseImages();
				System.gc();
				setProgress(30);
				loadTitleImage();
				if (overlayImage == null) {
					overlayImage = GameUtil.loadImage(166);
				}
				setProgress(50);
				if (headerImage == null) {
					headerImage = GameUtil.loadImage(114);
				}
				setProgress(60);
				if (logoImage == null) {
					logoImage = GameUtil.loadImage(113);
				}
				setProgress(70);
				loadFrames();

				setProgress(80);

				setProgress(90);
				resetTimer();
				break;
			// Step -2: saved progress, colours and per-player records.
			case -2:
				// Tables are read from storage only once; loadTables sets tablesLoaded.
				if (!tablesLoaded) {
					loadTables();
				}
				setProgress(10);
				// A stored -1 is replaced by 100.
				if (dataStore.readInt(4) == -1) {
					storedVolume = 100;
				} else {
					storedVolume = dataStore.readInt(4);
				}

				// Ten colours for the stage 2 choice; their order is the choice index.
				palette[0] = 15330754;
				palette[1] = 3064216;
				palette[2] = 4758038;
				palette[3] = 8606526;
				palette[4] = 15164788;
				palette[5] = 13881641;
				palette[6] = 14323678;
				palette[7] = 7445247;
				palette[8] = 5987158;
				palette[9] = 16755505;

				// Crosshair colours per proximityStep, from red at 0 to green at 4, with a darker
				// shade for the second line.
				crosshairColors[0] = 0xff0000;
				crosshairColors[1] = 0xffc000;
				crosshairColors[2] = 0xffff00;
				crosshairColors[3] = 0xc0ff00;
				crosshairColors[4] = 0x24ff00;

				crosshairShadeColors[0] = 0xcc0000;
				crosshairShadeColors[1] = 0xcca000;
				crosshairShadeColors[2] = 0xcccc00;
				crosshairShadeColors[3] = 0xa0cc00;
				crosshairShadeColors[4] = 0x0aff00;

				setProgress(30);
				for (int l1 = 0; l1 < 4; l1++) {
					// Fresh per-player vectors, so earlier records are dropped.
					targetPathPos[l1] = new Vector<>();
					targetBoardX[l1] = new Vector<>();
					targetBoardY[l1] = new Vector<>();
					targetHitPoints[l1] = new Vector<>();
					targetFrame[l1] = new Vector<>();
					strokeGrades[l1] = new Vector<>();
					strokeEdges[l1] = new Vector<>();
				}
				setProgress(40);
				gradeImages[1] = GameUtil.loadImage(119);
				setProgress(50);
				loadFrames();
				setProgress(85);
				setProgress(90);
				setProgress(95);
				// Sets the first-run help flags before the title step runs.
				readFlags();
				resetTimer();
				loadScreen(screen);
				break;
			// Step -1: first start.
			case -1:
				// The font comes first: every frame of the load screen sets it before drawing.
				font = createFont(4104);
				setProgress(10);
				loadScreen(screen);
				setProgress(20);

				helpText = getText(316);
				aboutText = getText(317);

				titleSprites = new Sprite[5];
				sprites = new Sprite[11];
				// Sprite 1 exists before any menu draws, because drawScreen and handleInput read
				// its position.
				sprites[1] = new Sprite(0, 204, 0, 204, 0, 0, 20);
				setProgress(25);
				if (hasLevelData) {
					// Even entries are text ids, odd entries icon cells.
					int l1[] = GameUtil.loadIntArray(223);
					for (int i1 = 0; i1 < 49; i1++) {
						menuTextIds[i1] = l1[i1 << 1];
						menuIconCells[i1] = l1[(i1 << 1) + 1];
					}
				}
				setProgress(27);

				bannerImage = GameUtil.loadImage(241);

				dataStore.reset();
				setProgress(30);
				loadTitleImage();
				if (overlayImage == null) {
					overlayImage = GameUtil.loadImage(166);
				}
				setProgress(45);
				if (headerImage == null) {
					headerImage = GameUtil.loadImage(114);
				}
				setProgress(50);
				if (logoImage == null) {
					logoImage = GameUtil.loadImage(113);
				}
				setProgress(55);
				if (arrowSprite == null) {
					Image i2 = GameUtil.loadImage(17);
					arrowSprite = new Cursor(i2, i2.getWidth() / 4, i2.getHeight());
				}
				setProgress(60);

				if (iconImage == null) {
					iconImage = GameUtil.loadImage(21);
				}
				// Nine x anchors followed by nine y anchors, one pair per marker frame.
				int l2[] = GameUtil.loadIntArray(60);
				frameAnchorX = new int[9];
				frameAnchorY = new int[9];
				for (int j2 = 0; j2 < 9; j2++) {
					frameAnchorX[j2] = l2[j2];
					frameAnchorY[j2] = l2[j2 + 9];
				}
				setProgress(65);
				mapData = GameUtil.loadBytes(5);

				setProgress(70);
				textPanelHeight = (4 * getFontHeight()) + 10;
				resetTimer();
				break;
			default:
				loadScreen(screen);
				break;
		}

		resetTimer();
		setProgress(100);
	}


	/**
	 * Sets finished and all four help flags when data store counter 0 reads 0; otherwise finished
	 * stays false and consumeFlag never opens the help.
	 */
	public final void readFlags() {
		finished = false;
		if (dataStore.readCounter(0) == 0) {
			finished = true;
			for (int i = 0; i < 4; i++) {
				slotFilled[i] = true;
			}
		}
	}


	/**
	 * Drops every stage image for collection and clears stageLoaded, so the next entry to play
	 * loads again.
	 */
	public final void releaseImages() {
		stageLoaded = false;
		backgroundImage = null;

		ballImage = null;

		backdrops[backdropIndex] = null;

		markerImage = null;

		frameImage = null;

		targetMarkImage = null;

		tileSheet = null;

		crossImage = null;

		cardImage = null;

		gradeImages[1] = null;

		modeImage = null;

		traceMarkerImage = null;

		hintSheet = null;

		rightNoteIcon = null;

		leftNoteIcon = null;

		downNoteIcon = null;

		for (int i = 0; i < 15; i++) {
			trophyImages[i] = null;
		}

		for (int i = 0; i < awardImages.length; i++) {
			awardImages[i] = null;
		}

		tableImage = null;

		rightNoteIcon = null;

		leftNoteIcon = null;

		downNoteIcon = null;

		panelBg = null;
	}


	/**
	 * Drops the menu images that a stage does not use.
	 */
	public final void releaseMenuImages() {
		frameImage = null;
		overlayImage = null;
		headerImage = null;
		logoImage = null;
		for (int j = 0; j < awardImages.length; j++) {
			awardImages[j] = null;
		}
	}


	/**
	 * Reads achievements (record 0) and badges (record 1) as big-endian ints and copies them into
	 * the snapshot arrays. A missing record leaves its arrays as they are; a short one throws and
	 * the rest of that array keeps its values. tablesLoaded is set first, so a failed read is not
	 * retried.
	 */
	public final void loadTables() {
		tablesLoaded = true;
		// each record is a run of big-endian ints
		try {
			byte achievementData[];
			if ((achievementData = dataStore.readRecord(0)) != null) {
				int k = 0;
				for (int l = 0; l < achievements.length; l++) {
					// Example: bytes 00 00 01 02 give 258.
					achievements[l] = ((achievementData[k] & 0xff) << 24) + ((achievementData[k + 1] & 0xff) << 16)
							+ ((achievementData[k + 2] & 0xff) << 8) + ((achievementData[k + 3] & 0xff) << 0);
					achievementsSnapshot[l] = achievements[l];
					k += 4;
				}
			}
		} catch (Exception exception) {
		}
		try {
			byte badgeData[];
			if ((badgeData = dataStore.readRecord(1)) != null) {
				int i1 = 0;
				for (int j1 = 0; j1 < badges.length; j1++) {
					badges[j1] = ((badgeData[i1] & 0xff) << 24) + ((badgeData[i1 + 1] & 0xff) << 16)
							+ ((badgeData[i1 + 2] & 0xff) << 8) + ((badgeData[i1 + 3] & 0xff) << 0);
					// announcedBadges starts as a copy of the loaded badges.
					announcedBadges[j1] = badges[j1];
					i1 += 4;
				}
			}
			return;
		} catch (Exception e) {
		}
	}


	/**
	 * Writes both tables back in the same four-byte big-endian layout, 56 and 44 bytes.
	 */
	public final void saveTables() {
		byte achievementData[] = new byte[achievements.length * 4];
		for (int i = 0; i < achievements.length; i++) {
			achievementData[(i * 4) + 0] = (byte) ((achievements[i] >> 24) & 0xff);
			achievementData[(i * 4) + 1] = (byte) ((achievements[i] >> 16) & 0xff);
			achievementData[(i * 4) + 2] = (byte) ((achievements[i] >> 8) & 0xff);
			achievementData[(i * 4) + 3] = (byte) ((achievements[i] >> 0) & 0xff);
		}

		dataStore.writeRecord(0, achievementData, true);
		byte badgeData[] = new byte[badges.length * 4];
		for (int j = 0; j < badges.length; j++) {
			badgeData[(j * 4) + 0] = (byte) ((badges[j] >> 24) & 0xff);
			badgeData[(j * 4) + 1] = (byte) ((badges[j] >> 16) & 0xff);
			badgeData[(j * 4) + 2] = (byte) ((badges[j] >> 8) & 0xff);
			badgeData[(j * 4) + 3] = (byte) ((badges[j] >> 0) & 0xff);
		}

		dataStore.writeRecord(1, badgeData, true);
	}


	/**
	 * Saves the tables and then shuts down through destroy.
	 */
	public final void saveAll() {
		saveTables();
		destroy();
	}


	/**
	 * Points animTick at index 1, the title figure, and loads it if needed.
	 */
	public final void loadAnimImage() throws IOException {
		animTick = 3;

		if (gradeImages[1] == null) {
			gradeImages[1] = GameUtil.loadImage(119);
		}
	}


	public final void loadBounds(int level) {
		int values[] = GameUtil.loadIntArray(172 + level);
		int pos = 0;
		// The record layout is six x,y pairs followed by the cross x and y, 14 ints in all.
		for (int k = 0; k < 6; k++) {
			tileOffsetX[k] = values[pos++];
			tileOffsetY[k] = values[pos++];
		}

		// pos has reached 12 here.
		crossX = values[pos++];
		crossY = values[pos];
	}


	/**
	 * Reads record 90 + level: four stage times in seconds into SPEED_TABLE[1..4], then hitWindow,
	 * targetCount and five values stored times 1000; itemValues is reallocated to targetCount.
	 */
	public final void loadTimings(int level) {
		int values[] = GameUtil.loadIntArray(90 + level);
		int pos = 0;
		SPEED_TABLE[0] = 0;
		for (int k = 1; k < SPEED_TABLE.length; k++) {
			SPEED_TABLE[k] = values[pos++];
		}

		hitWindow = values[pos++];
		targetCount = values[pos++];
		itemValues = new int[targetCount];
		traceWindow = values[pos++] * 1000;
		traceSpeed = values[pos++] * 1000;
		minColumnSpeed = values[pos++] * 1000;
		maxColumnSpeed = values[pos++] * 1000;
		finalColumnSpeed = values[pos] * 1000;
	}


	/**
	 * Reads record 74 + level in a fixed order: path points, bar insets, the two outline curves,
	 * note icon positions, trophy placement, bonus pairs and card positions.
	 */
	public final void loadLevelData(int level) {
		int values[] = GameUtil.loadIntArray(74 + level);
		int pos = 0;
		// the x and y offsets are stored as two columns of 12
		for (int k = 0; k < 12; k++) {
			pathX[k] = values[pos];
			pathY[k] = values[pos + 12];
			pos++;
		}

		// Skips the 12 y values already read through the pos + 12 offset.
		pos += 12;
		barInset = values[pos++];
		barRightInset = values[pos++];
		// Point count of curve 0, followed by its x,y pairs.
		int l = values[pos++];
		curveTable[0] = new int[l];
		curveTable[1] = new int[l];
		for (int i1 = 0; i1 < l; i1++) {
			curveTable[0][i1] = values[pos++];
			curveTable[1][i1] = values[pos++];
		}

		int i1 = values[pos++];
		curveTable[2] = new int[i1];
		curveTable[3] = new int[i1];
		for (int j1 = 0; j1 < i1; j1++) {
			curveTable[2][j1] = values[pos++];
			curveTable[3][j1] = values[pos++];
		}

		for (int j1 = 0; j1 < 4; j1++) {
			iconX[j1] = values[pos];
			iconY[j1] = values[pos + 4];
			pos++;
		}

		// Skips the four icon y values read through the pos + 4 offset.
		pos += 4;
		// Twelve trophies as image id, x, y triples, then two value,count pairs and three card x,y
		// pairs; the order must match the record.
		for (int k1 = 0; k1 < 12; k1++) {
			trophyImageIds[k1] = values[pos++];
			trophyX[k1] = values[pos++];
			trophyY[k1] = values[pos++];
		}

		for (int l1 = 0; l1 < 2; l1++) {
			bonusValues[l1] = values[pos++];
			bonusCounts[l1] = values[pos++];
		}

		for (int i2 = 0; i2 < 3; i2++) {
			cardX[i2] = values[pos++];
			cardY[i2] = values[pos++];
		}
	}


	/**
	 * Synchronized like updateFrame, so a frame is never drawn while it is being updated.
	 */
	public final synchronized void paintFrame(Graphics g, int mode) {
		paintCurrentScreen(g, mode);
	}


	/**
	 * Chooses what to draw from mode: the load status during the intro wait, the play screen
	 * (0x20003000), menus, loading screens, the splash or title, or 0x4000 screens.
	 */
	public final void paintCurrentScreen(Graphics g, int mode) {
		g.setFont(font);
		if (inIntro && waitActive) {
			drawStatus(g, 1, loadProgress);
			return;
		}
		if ((mode & 0xfffff000) == 536883200) {
			drawFrame(g, mode);
			return;
		}
		if ((mode & 0xf000f000) == 536879104 || mode == 536875009) {
			drawScreen(g, mode);
			return;
		}
		g.setClip(0, 0, 176, 204);
		if ((mode & 0xf0000000) == 268435456 && (mode & 0xf000) != 4096) {
			paintScreen(g, mode);
			return;
		}
		if ((mode & 0xf000) == 4096) {
			// After 4 seconds on this screen the alternate image takes over and splashImage is
			// dropped, so it is never drawn again for this visit.
			if (mode == 536875012 && elapsedTime > 4000L) {
				drawBackdrop(g, mode, titleScreenImage, true, -1);
				splashImage = null;
				drawBlink(g);
				return;
			}
			drawBackdrop(g, mode, splashImage, true, -1);
			if (mode != 536875012) {
				// loading bar
				if (loadProgress <= 100) {
					g.setColor(0xff3333);
					g
							.fillRect(58, 184, ((loadProgress - 1) * 60) / 100, 6);
				}
				g.setColor(0);
				g.drawRect(58, 184, 59, 5);
			}
		} else if ((mode & 0xf000) == 16384) {
			paintScreen(g, mode);
		}
	}


	public final void refreshPanel() {
		// Only a change of currentMenuId rebuilds the panel, and never while the intro is running.
		if (lastMenuId != currentMenuId && !waitActive) {
			lastMenuId = currentMenuId;
			int start;
			int end;
			start = 0;
			end = 135;
			if (currentMenuId == 200) {
				end = 65;
			}
			textScrollY = 0;
			scrollTextHeight = 0;
			// The pointer sprite is rebuilt from y 204 with 135 (65 on menu 200) as its fourth
			// argument, the same target handleInput uses.
			sprites[1] = new Sprite(0, 204, 0, end, 300, 0, 20);
		}
	}


	/**
	 * Back to the splash chain at 0x1002, with no menu marked current so the next menu rebuilds
	 * its pointer.
	 */
	private void returnToStart() {
		setState(0x1002);
		currentMenuId = -1;
	}


	/**
	 * Screen 0x1008, which updateFrame turns into menu 372.
	 */
	private void requestExit() {
		setState(0x1008);
	}


	/**
	 * Per-frame update of every screen: runs the intro wait, then routes by mode to the menu
	 * handlers, a stage load, the title or the stage and results updaters. It holds this object's
	 * lock, like paintFrame.
	 */
	public final synchronized void updateFrame(long elapsed, int event, long held, long pressed) {
		fpsCount++;
		if (System.currentTimeMillis() > fpsWindowStart + 1000L) {
			fpsWindowStart = System.currentTimeMillis();
			fpsCount = 0;
		}
		if (waitActive) {
			// While the intro runs, elapsed time builds up in waitElapsed until waitDeadline
			// passes.
			waitElapsed += elapsed;
			if (System.currentTimeMillis() > waitDeadline) {
				waitActive = false;
			}
		}
		if (inIntro) {
			// During the intro only the background moves; a confirm press without bit 0 ends it
			// early.
			if (waitActive && ((pressed & 0x100020L) <= 0L || (pressed & 1L) > 0L)) {
				cycleColors(elapsed);
				return;
			}
			waitActive = false;
			inIntro = false;
		}
		// A menu shown while the title still waits for its press starts it anyway.
		if (titlePhase == 1 && (event & 0xf000) == 8192) {
			startPlay();
		}
		refreshPanel();
		if (event == 4097) {
			setState(0x1002);
			currentMenuId = -1;
			return;
		}
		if (event == 4104) {
			changeMode(372);
			resetState();
			return;
		}
		// 0x20001000 checks record 2: a stored text is applied and the splash goes on; without one
		// the screen goes to 0x1008, which opens menu 372.
		if (event == 0x20001000) {
			byte record[];
			if ((record = dataStore.readRecord(2)) != null) {
				dataStore.recordText = new String(record);
				dataStore.setPair(10, 5);
				dataStore.flush();
				helpText = getText(316);
				aboutText = getText(317);
				returnToStart();
				return;
			} else {
				requestExit();
				return;
			}
		}
		switch (event & 0xf000f000) {
			case 8192:
				// Back in the menus with a stage still loaded: step -3 frees the stage images
				// first.
				if (stageLoaded) {
					start(-3);
					return;
				}
				handleMenuInput(elapsed, event, held, pressed);
				return;
			// Entering play loads the stage with step 1 if needed; otherwise the screen is just
			// marked running.
			case 12288:
				handleMenuInput(elapsed, event, held, pressed);
				if (!stageLoaded) {
					start(1);
					return;
				}
				resetState();
				return;
			case 536879104:
				// Running menus advance sprites and run handleEvent first; a true result means the
				// slider took the input.
				updateSprites(elapsed);
				if (handleEvent(elapsed, event, held, pressed)) {
					return;
				}
				break;
			case 536883200:
				eventCount++;
				if (eventCount > eventLimit) {
					eventCount = 0;
				}
				switch (event & 0xfff) {
					case 1:
						updatePathStage(elapsed, event, held, pressed);
						break;
					case 2:
						updateTraceStage(elapsed, event, held, pressed);
						break;
					case 3:
						updateNotesStage(elapsed, event, held, pressed);
						break;
					case 4:
						updateColumnsStage(elapsed, event, held, pressed);
						break;
					case 5:
						// With more than one player, state 5 runs the results of all players; otherwise it
						// shows the single-player results.
						if (playerCount > 1) {
							updateMultiplayerResults(elapsed, event, held, pressed);
							break;
						} else {
							updateResults(elapsed, event, held, pressed);
							break;
						}
					default:
						break;
				}
				updateSprites(elapsed);
				updateTexts(elapsed);
				return;
			default:
				break;
		}
		// The splash takes input only after 4 s.
		if (event == 536875012) {
			if (elapsedTime > 4000L) {
				handleEvent(elapsed, event, held, pressed);
				updateSprites(elapsed);
				if (hasLevelData) {
					handleInput(elapsed, event, held, pressed);
					return;
				}
				handleMenuInput(elapsed, event, held, pressed);
				return;
			}
		} else {
			if (hasLevelData) {
				handleInput(elapsed, event, held, pressed);
				return;
			}
			handleMenuInput(elapsed, event, held, pressed);
		}
	}


    // ---- routes one input event to the correct handler ----
    public final void handleInput(long dt, int event, long heldKeys, long pressedKeys) {
        // Menu input when hasLevelData is set: the carousel moves with 0x10010 and 0x20040,
        // confirm is 0x100020, bit 0 or bit 25 go back, and kind 3 screens scroll with held keys.
        if (event == 4097) {
            handleMenuInput(dt, event, heldKeys, pressedKeys);
            return;
        }
        if (event == 536875012) {
            if (elapsedTime > 4000L) {
                handleMenuInput(dt, event, heldKeys, pressedKeys);
                return;
            }
        } else if ((event & 0xf000) == 8192 || event == 536875009) {
            switch (event & 0xf0000000) {
            case 0:
                resetState();
                return;
            case 268435456:
                return;
            case 536870912: {
                int targetY = 135;
                int slideDistance = 88;
                int duration = 300;
                if (currentMenuId == 200) {
                    targetY = 65;
                    slideDistance = 176;
                    duration = 500;
                }
                int confirm = (pressedKeys & 1L) == 0L && (pressedKeys & 0x2000000L) == 0L ? 0 : 1;
                // Select runs on 0x100020 without bit 0; back runs on bit 0 or bit 25 except on
                // menu 328, which has nowhere to go back to.
                if ((pressedKeys & 0x100020L) != 0L && (pressedKeys & 1L) <= 0L || confirm != 0 && currentMenuId != 328) {
                    if (confirm != 0) {
                        if (currentMenuId == 328) {
                            return;
                        }
                        dispatchCode(524288);
                    } else {
                        dispatchCode(1048576);
                    }
                    // Menu 24 opened again by itself keeps its pointer; any other choice resets
                    // scrolling and rebuilds the pointer from below.
                    if (currentMenuId == 24 && lastMenuId == currentMenuId) {
                        break;
                    }
                    int menuY = 135;
                    if (currentMenuId == 200) {
                        menuY = 65;
                    }
                    textScrollY = 0;
                    scrollSpeed = 0;
                    sprites[1] = new Sprite(0, 204, 0, menuY, 300, 0, 20);
                    return;
                }
                if ((pressedKeys & 0x10010L) != 0L) {
                    if (currentMenuId == 76) {
                        return;
                    }
                    // The pointer enters from the left for a step back and from the right for a
                    // step forward; menu 200 moves it further and over a longer time.
                    sprites[1] = new Sprite(-slideDistance, sprites[1].y, 0, targetY, duration, 0, 20);
                    if (menuCursor > 0) {
                        menuCursor--;
                        return;
                    }
                    menuCursor = currentMenu[2] - 1;
                    return;
                }
                if ((pressedKeys & 0x20040L) != 0L) {
                    if (currentMenuId == 76) {
                        return;
                    }
                    sprites[1] = new Sprite(slideDistance, sprites[1].y, 0, targetY, duration, 0, 20);
                    if (menuCursor + 1 >= currentMenu[2]) {
                        menuCursor = 0;
                        return;
                    }
                    menuCursor++;
                    return;
                }
                int itemType;
                if ((itemType = currentMenu[1] & 0xff) == 3 && currentMenuId != 76) {
                    // Text scrolls only when taller than the window; holding a key changes speed
                    // by 1 per frame up to 12, and letting go brings it back to 0 by 2 per frame.
                    if (scrollTextHeight > textPanelHeight - 10) {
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
                        textScrollY -= scrollSpeed;
                        if (textScrollY <= 0) {
                            textScrollY = 0;
                            return;
                        }
                    }
                    break;
                }
                // On the score list (menu 76) the cursor is held on the last item, the menu's own
                // entry.
                if (itemType == 3 && currentMenuId == 76) {
                    menuCursor = currentMenu[2] - 1;
                }
                break;
            }
            default:
                break;
            }
            return;
        }
        if ((event & 0xf000f000) == 12288) {
            addEntry(43, 2, 0, 262472);
        }
        handleMenuInput(dt, event, heldKeys, pressedKeys);
    }


    // ---- single countdown step each second of in-round time ----
    public final void updateCountdown(long dt, boolean tick) {
        // Example: the first call (elapsed reaches 0) shows text 377; once elapsed reaches 1000,
        // text 370 is shown and state 3 starts play. tick true also starts a 1 s wait.
        elapsed += dt;
        if (elapsed >= nextSecond) {
            nextSecond += 1000;
            String b;
            if (elapsed < 1000) {
                b = getText(377);
                updateState(41, false);
            } else {
                if (stageNumber == 4) {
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
            addText(b, 0, font, textX, 88, 102, 1000, 0, 16776960, 4, 17);
        }
    }


    // ---- shows the player's result after an attempt ----
    // records the result and time, plays a sound by result and shows the grade
    public final void showResult(long dt, int event, long heldKeys, long pressedKeys) {

        // A locked score stays; otherwise the result plus baseScores goes into this stage's column
        // with the time left.
        if (!scoresLocked) {
            stageScores[playerIndex][event & 0xfff] = scorePercent + baseScores[playerIndex];
            stageTimeLeft[playerIndex][event & 0xfff] = displayTime;
        }

        // The stored value is then clamped to 0..100.
        if (stageScores[playerIndex][event & 0xfff] < 0) {
            stageScores[playerIndex][event & 0xfff] = 0;
        }

        if (stageScores[playerIndex][event & 0xfff] > 100) {
            stageScores[playerIndex][event & 0xfff] = 100;
        }
        clearTexts();

        try {
            // The grade image for the score is loaded now, and animTick points at it.
            int grade = GameUtil.gradeIndex(stageScores[playerIndex][event & 0xfff]);
            if (gradeImages[grade] == null) {
                gradeImages[grade] = GameUtil.loadImage(118 + grade);
            }
            animTick = grade * 3;
        } catch (Exception e) {
        }
        attemptActive = false;
        // Single stages show the gauge and the stage mark; a result of 0 also shows text 371 at
        // once.
        if (!careerMode) {

            sprites[2] = new Sprite(-29, 100, 33, 89, 500, 300, 20);
            if (scorePercent == 0) {
                addText(getText(371) + " " + scorePercent + "%", 0, font, textX, sprites[2].targetX + 14,
                        sprites[2].targetY + 47 + 3 + 12, -1, 900, 16776960, 2, 17);
            }
            stageSprites[(event & 0xfff) - 1] = new Sprite(sprites[2].targetX + 14,
                                                           204 + cellHeight,
                                                           sprites[2].targetX + 14, sprites[2].targetY + 47 + getFontHeight() + 10, 600, 600, 36);
        }

        // The id passed to updateState depends on the result: under 50, 80 or more, or between.
        if (scorePercent < 50) {
            updateState(24, false);
        } else if (scorePercent >= 80) {
            updateState(25, false);
        } else {
            updateState(32, false);
        }

        // This reads the slot for stageNumber while the writes above use event & 0xfff, so both must
        // name the same stage.
        if (stageScores[playerIndex][stageNumber] >= 98) {
            stageGrades[playerIndex][stageNumber - 1] = 3;
        } else if (stageScores[playerIndex][stageNumber] >= 90) {
            stageGrades[playerIndex][stageNumber - 1] = 2;
        } else if (stageScores[playerIndex][stageNumber] >= 80) {
            stageGrades[playerIndex][stageNumber - 1] = 1;
        } else {
            stageGrades[playerIndex][stageNumber - 1] = 0;
        }

        // Without a new trophy the grade figure comes in and the dialog (state 7) follows; a new
        // career trophy shows text 349 and blinks for 3 s in state 6.
        if (!careerMode || stageGrades[playerIndex][stageNumber - 1] <= 0) {

            sprites[5] = new Sprite(176, gradeY + 40, 176 - gradeImages[animTick / 3].getWidth() * 3 / 4, gradeY, 700, 0, 36);
            state = 7;
        } else {
            // Example: stage 2 at tier 3 gives slot 1 * 3 + 3 - 1 = 5.
            int trophySlot = (stageNumber - 1) * 3 + stageGrades[playerIndex][stageNumber - 1] - 1;
            int trophyId = trophyImageIds[trophySlot];
            if (trophyImages[trophyId] == null) {
                try {
                    trophyImages[trophyId] = GameUtil.loadImage(145 + trophyId);
                } catch (Exception e) {
                }
            }
            addText(getText(349), 0, font, textX, 88, 26, -1, 0, 16776960, 1, 17);
            blinkPhase = -250;

            state = 6;
            startTimer(3000L);
        }

        overlaysHidden = true;
    }


    // ---- decides what follows once a result has been shown ----
    public final void checkStageEnd(long dt, int event, long heldKeys, long pressedKeys) {

        // Clears texts, then: the last of several players goes to the players' results, career
        // mode moves on or ends, a retry replays the stage, and a single stage ends the game.
        clearTexts();

        if (playerCount > 1) {
            if (playerIndex == playerCount - 1) {
                setupRound(event);
                return;
            }
        }
        if (careerMode) {

            if (!nextStage(event)) {
                endGame();
            }

        } else if (retryRequested) {
            retryRequested = false;
            animTick = 3;
            state = 0;

        } else {
            endGame();
        }
    }


    // ---- animates and shows the results of all players for one stage ----
    public final void updateRoundState(long dt, int event, long heldKeys, long pressedKeys) {
        // Players' results for stage m: each gauge fills at 25 units per ms once it arrives; when
        // all are full, or on confirm, every gauge is completed and the per-player texts and the
        // winner line appear.
        int m = event & 0xFFF;
        int ap = 0;
        switch (roundState) {

        case 0:
            for (int p = 0; p < playerCount; p++) {
                if (resultGauges[p].state == 2) {
                    if (!gaugeDone[p] && progress[p] < stageScores[p][m] * 1000) {
                        progress[p] += dt * 25L;
                    }
                    if ((!gaugeDone[p]) && (progress[p] >= stageScores[p][m] * 1000)) {

                        gaugeDone[p] = true;

                        progress[p] = stageScores[p][m] * 1000;
                        // The count is taken afresh in the frame a bar finishes, so ap reaches
                        // playerCount in the frame the last bar finishes.
                        ap = 0;
                        for (int q = 0; q < playerCount; q++) {
                            if (gaugeDone[q]) {
                                ap++;
                            }
                        }
                    }
                }
            }
            if (ap == playerCount || !waitActive
                    && (pressedKeys & 0x100020L) > 0L && (pressedKeys & 0x1L) <= 0L) {
                clearTexts();

                for (int u = 0; u < playerCount; u++) {
                    resultGauges[u].update();
                }

                for (int u = 0; u < playerCount; u++) {
                    gaugeDone[u] = true;
                    progress[u] = stageScores[u][m] * 1000;
                }

                for (int v = 0; v < playerCount; v++) {
                    addText("" + stageScores[v][m] + "%" + helpText + "(" + formatTime(stageTimeLeft[v][m]) + ")", 0, font, textX,
                            resultGauges[v].targetX + 14, resultGauges[v].targetY + 47 + 5, -1, 0, 16776960,
                            1,
                            17);
                }
                // A tie for the best packed score shows text 406; otherwise the winner's number is
                // shown.
                if (countBest(stageNumber) > 1) {

                    addText(getText(406), 0, font, textX, 88,
                            resultGauges[0].targetY + 47 + 2 * getFontHeight() + 1, -1, 500, 16776960,
                            2,
                            17);
                } else {
                    helpText = getText(316);
                    addText(getText(375) + " "
                            + (winnerIndex + 1) + helpText + getText(416), 0, font, textX, 88,
                            resultGauges[0].targetY + 47 + 2 * getFontHeight() + 1, -1, 500, 16776960,
                            2,
                            17);
                }
                startTimer(300L);
                roundState = 1;
            }
            break;
        case 1:

            // Confirm sends the gauges off one after another, 100 ms apart, and the stage mark
            // with them.
            if (!waitActive &&
                    (pressedKeys & 0x100020L) > 0L) {
                for (int u = 0; u < playerCount; u++) {
                    resultGauges[u].startMove(300, 100 + u * 100);
                }
                stageSprites[m - 1].startMove(200, 0);
                roundState = 2;
                startTimer(500L);
            }
            break;
        case 2:
            // This reduces to !waitActive, so the stage advances as soon as input unlocks, with
            // no key press needed.
            if (!(waitActive && (!waitActive || (pressedKeys & 0x100020L) <= 0L))) {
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
        // Sets up the players' results: the cover panel's target becomes y 0, one gauge per player
        // enters from the nearer side 250 ms apart, and the stage mark enters at the top right.
        clearTexts();
        int x = sprites[3].targetX;
        int y = sprites[3].targetY;
        sprites[3] = new Sprite(x, y, 0, 0, 1000, 0, 20);
        for (int p = 1; p < playerCount + 1; p++) {
            // Spreads the markers symmetrically around x 88; marker p sits at an offset
            // proportional to p minus its mirror index. playerCount must be at least 2 or this
            // divides by zero.
            int targetX = 88 + (p - (playerCount + 1 - p)) * Math.min(playerCount, 3) * 29 * 3 / 4 / (playerCount - 1) - 14;
            // Example for two players: targetX is 31 for player 1 and 117 for player 2, and player
            // 2 starts at x 205 because 2 > 3 >> 1.
            int startX = -29;
            if (p > playerCount + 1 >> 1) {
                startX = 205;
            }
            resultGauges[p - 1] = new Sprite(startX, 60, targetX, 60, 700, 500 + p * 250, 20);
        }
        stageSprites[(event & 0xfff) - 1] = new Sprite(176, 4, 176 - cellWidth, 4, 300, 600, 20);
        int stage = event & 0xfff;
        winnerIndex = findWinner(stage);
        for (int k = 0; k < gaugeDone.length; k++) {
            gaugeDone[k] = false;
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
        // tiedPlayers[0] is the first player with the best score, so among equal times the lowest
        // index wins; example: scores 90, 95, 95 with times 0, 300, 500 make player 2 the winner.
        int[] tiedScores = new int[playerCount];
        int[] tiedPlayers = new int[playerCount];
        int tieCount = 0;
        for (int p = 0; p < tiedScores.length; p++) {
            tiedScores[p] = -1;
            tiedPlayers[p] = -1;
        }
        for (int p = 0; p < playerCount; p++) {
            if (stageScores[p][stage] > bestScore) {
                bestScore = stageScores[p][stage];
                best = p;
            }
        }
        tiedScores[0] = bestScore;
        tiedPlayers[0] = best;
        tieCount++;
        for (int p = 0; p < playerCount; p++) {
            if (p != best && stageScores[p][stage] == bestScore) {
                tiedScores[tieCount] = stageScores[p][stage];
                tiedPlayers[tieCount] = p;
                tieCount++;
            }
        }
        int winner;
        if (tieCount > 1) {
            int fastest = -1;
            int mostTime = -1;
            for (int k = 0; k < tieCount; k++) {
                if (stageTimeLeft[tiedPlayers[k]][stage] > mostTime) {
                    mostTime = stageTimeLeft[tiedPlayers[k]][stage];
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
        if (stageNumber != 5) {

            // After the last player the stage number rises, stageLoaded is cleared and
            // setStateFlag leads to a new load; otherwise the same stage restarts for the next
            // player. Stage 5 has no next stage, so false tells the caller to end the game.
            if (playerCount == 1 || playerIndex == playerCount - 1) {
                playerIndex = 0;
                stageNumber++;
                state = 0;
                resultStep = 0;
                stageLoaded = false;
                setStateFlag(stageNumber);
            } else {
                animTick = 3;
                playerIndex++;
                state = 0;
            }
        } else {
            next = false;
        }
        return next;
    }


    // ---- counts down the attempt timer and handles the timeout ----
    public final boolean tickRoundTimer(long dt) {
        // The countdown follows frame time; displayTime tracks it and stops at 0.
        remainingTime -= (int) dt;
        displayTime = remainingTime;
        if (remainingTime <= 0) {
            displayTime = 0;
            remainingTime = 0;
            // Stage 4 handles timeouts by column phase instead of ending the attempt.
            if (stageNumber != 4) {
                if (stageNumber == 2) {
                    // Stage 2 keeps penaltyFactor / 100000 of its result on a time-out.
                    setPercent(scorePercent * penaltyFactor / 100000);
                }
                addText(getText(372) + helpText, 0, font, textX, 88, 26, -1, 0, 16776960, 2, 17);
                state = 4;
                startTimer(2500L);
                return false;
            }
            // Column phase 0 shows the final message once; stopPhaseOver stops it repeating.
            if (columnPhase == 0 && !stopPhaseOver) {
                showFinalMessage();
                return true;
            }
            // Column phase 2 halves the result once and ends the final phase.
            if (columnPhase == 2 && !finalPhaseOver) {
                setPercent(scorePercent >> 1);
                addText(getText(372) + helpText + aboutText, 0, font, textX, 88, 26, -1, 0, 16776960, 2, 17);
                finalPhaseOver = true;
                lastStopMade = false;
                startTimer(1000L);
                return true;
            }
        }
        return true;
    }


    /**
     * Shows text 401 for 2 s and text 370 after 20 ms, then waits 2 s; stopPhaseOver records that
     * the message was shown.
     */
    public final void showFinalMessage() {
        addText(getText(401), 0, font, textX, 88, 102, 2000, 0,
                0xffff00, 4, 17);
        addText(getText(370), 0, font, textX, 88, 102, 1000, 20,
                0xffff00, 4, 17);
        stopPhaseOver = true;
        lastStopMade = false;
        startTimer(2000L);
    }


    // ---- advances all sprites and drops the finished markers ----
    public final void updateSprites(long dt) {
        int i;
        if (sprites != null) {
            // Loop bounds assume at least 11 sprites, 5 title sprites, 5 markers and 4 stage sprites.
            for (i = 0; i < 11; i++) {
                if (sprites[i] != null) {
                    sprites[i].update(dt);
                }
            }
        }
        if (titleSprites != null) {
            for (i = 0; i < 5; i++) {
                if (titleSprites[i] != null) {
                    titleSprites[i].update(dt);
                }
            }
        }
        if (resultGauges != null) {
            for (i = 0; i < 5; i++) {
                if (resultGauges[i] != null) {
                    resultGauges[i].update(dt);
                    // A gauge whose state reaches 6 is dropped from its slot.
                    if (resultGauges[i].state == 6) {
                        resultGauges[i] = null;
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


    /**
     * Allocates the ten text slots on first use.
     */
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
            textLines = new String[10][1];
        }
    }


    /**
     * Frees all ten slots, dropping their fonts and lines.
     */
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
        // slot; 10 with slot 9 busy means all ten slots are busy.
        for (i = 0; (i < 10) && (textActive[i++]); ) {
            ;
        }
        if (i == 10 && textActive[9]) {
            return;
        }
        i--;

        textActive[i] = true;

        textVisible[i] = delay <= 0;

        textFontIds[i] = fontIndex;
        textType[i] = type;

        textAlign[i] = anchor;
        // Positions are kept times 1024 so a rising text can move by fractions of a pixel.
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
        // Type 0 measures with the Font object; other types with the bitmap font and the shared
        // font height.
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

            textWidth[i] = w + 1;
            textHeight[i] = getFontHeight();

            if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
                // VCENTER lifts the block by half its extra lines; example: three lines of 12 px
                // at y 100 start at y 88.
                textYPos[i] = y - (textHeight[i] * (textLines[i].length - 1) >> 1) << 10;
            }

            if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {

                textYPos[i] -= textHeight[i] * (textLines[i].length - 1) << 10;
            }
        }
        resetTimer();
    }


    /**
     * Advances every active text: its delay first, then its age; a text past its lifetime ends
     * unless the lifetime is -1.
     */
    public static final void updateTexts(long dt) {

        for (int i = 0; i < textActive.length; i++) {

            if (textActive[i]) {

                if (textDelay[i] > 0L) {
                    textDelay[i] -= dt;
                } else {
                    textAge[i] += dt;

                    if ((textAge[i] > textLife[i]) && (textLife[i] != -1L)) {

                        textActive[i] = false;
                    }
                    // effect 2 blinks
                    if (textEffect[i] == 2) {
                        textVisible[i] = (textAge[i] % 700L / 350L == 0L);
                    }
                    // effect 4 rises over its lifetime
                    if (textEffect[i] == 4) {
                        // Rises 10 px over its lifetime, 10240 units scaled by dt / textLife;
                        // example: life 1000 ms and dt 50 moves 512 units, half a pixel.
                        textYPos[i] = (int) (textYPos[i] - 10240L * dt / textLife[i]);
                    }
                }
            }
        }
    }


    /**
     * Draws every visible active text, one line per height step, turning positions back into
     * pixels.
     */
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
        // The loop stops one past the first free slot, so minus 2 is the slot before it; example:
        // slots 0 and 1 busy give i = 3 and slot 1. Busy slots must be contiguous from 0.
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


    /**
     * Example: 130 becomes 100 and -5 becomes 0.
     */
    public static final void setPercent(int value) {
        scorePercent = value;
        scorePercent = Math.max(0, Math.min(100, scorePercent));
    }


    // ---- scrolls the list with the up and down keys ----
    public static final void adjustScroll(long keyState) {
        // Only a scrollable list (state 2) moves, 4 px per frame and only while no wait runs;
        // 0x40004 scrolls up and 0x80100 down.
        if (!waitActive && listState == 2) {
            if ((keyState & 262148L) > 0L) {

                scrollOffset -= 4;
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                    return;
                }
            } else if ((keyState & 524544L) > 0L) {

                scrollOffset += 4;
                // Keeps the last line of content at the bottom of the list; content shorter than
                // the list stays at 0.
                if (scrollOffset > contentHeight - listHeight) {

                    scrollOffset = Math.max(0, contentHeight - listHeight);
                }
            }
        }
    }


    // Steps through the results screen of a single player
    public final void updateResults(long elapsed, int event, long held, long pressed) {
        // textFadeMode flips every 200 ms.
        textFadeTime = (int) (textFadeTime + elapsed);
        if (textFadeTime > 200) {
            textFadeTime = 0;
            textFadeMode = !textFadeMode;
        }
        elapsedGameTime = (int) (elapsedGameTime + elapsed);
        adjustScroll(held);
        switch (resultStep) {
            case 0:
                // Step 0 prepares the player's results (name entry, tiers, badges) and shows text
                // 441.
                initLevel(event);
                if (stageNumber == 5) {
                    renderPicture();
                }
                sprites[3] = new Sprite(0, 204, 0, 204, 600, 0, 20);
                clearTexts();
                addText(new StringBuffer().append(getText(441)).append(helpText).append(aboutText).toString(), 0,
                        font, textX, 88, 102 - (getFontHeight() >> 1) - 0, -1, 1000, 0xFFFF00, 2, 17);
                perfectScore = false;
                if (stageScores[playerIndex][0] / 4 >= 98) {
                    perfectScore = true;
                }
                perfectScore = false;
                resultStep = 1;
                return;
            case 1:
                // Step 1: confirm looks for newly earned awards; with none, the gauges come next.
                if (!waitActive && (pressed & 0x100020L) > 0L && (pressed & 1L) <= 0L) {
                    clearTexts();
                    int found = 0;
                    awardIndex = -1;
                    // This finds the first award whose earned value differs from the shown one.
                    // Case 5 copies badges into announcedBadges, so each award is announced only once.
                    for (int i = 0; i < badges.length; i++) {
                        if (badges[i] != announcedBadges[i]) {
                            found = 1;
                            awardIndex = i;
                            break;
                        }
                    }
                    if (found != 0) {
                        resultStep = 2;
                    } else {
                        resultStep = 5;
                    }
                    return;
                }
                break;
            case 2:
                {
                    // Slide in the next newly earned award with its caption
                    awardImageIndex = badges[awardIndex];
                    // Sprite 7 is built from beyond the right edge towards x 88, y 102, and sprite
                    // 8 from above the screen towards y 6 for the caption.
                    sprites[7] = new Sprite(176 + (awardImages[awardImageIndex].getWidth() >> 1), 102, 88, 102, 700, 0, 3);
                    sprites[8] = new Sprite(88, 0 - getFontHeight() * 2, 88, 6, 700, 0, 17);
                    int count = 0;
                    addText(new StringBuffer().append("").append(getText(443)).append(helpText)
                            .append(getText(451 + awardIndex + 0)).toString(), 0, font, textX,
                            sprites[8].startX, sprites[8].startY, -1, 0, 0xFFFF00, 1, sprites[8].anchor);
                    startTimer(3000L);
                    resultStep = 3;
                    return;
                }
            case 3:
                // The caption text follows sprite 8 every frame.
                setTextPosition(sprites[8].x, sprites[8].y);
                if (waitActive && ((pressed & 0x100020L) <= 0L || (pressed & 1L) > 0L)) {
                    break;
                }
                // After 3 s or confirm, the award leaves to the left and the caption moves off.
                resultStep = 4;
                sprites[7].update();
                sprites[7].startSlide(300, 0, 0 - (awardImages[awardImageIndex].getWidth() >> 1), 102);
                sprites[8].startMove(250, 0);
                startTimer(300L);
                return;
            case 4:
                setTextPosition(sprites[8].x, sprites[8].y);
                // When the exit wait ends, the next changed award is announced, or the gauges come
                // next.
                if (!waitActive) {
                    clearTexts();
                    sprites[8] = null;
                    sprites[7] = null;
                    int found = 0;
                    for (int i = awardIndex + 1; i < badges.length; i++) {
                        if (badges[i] != announcedBadges[i]) {
                            found = 1;
                            resultStep = 2;
                            awardIndex = i;
                            break;
                        }
                    }
                    if (found != 0) {
                        resultStep = 2;
                    } else {
                        resultStep = 5;
                    }
                    return;
                }
                break;
            case 5:
                clearTexts();
                for (int i = 1; i < 5; i++) {
                    int offset = 0;
                    // Four gauges spaced for four stages: x is 9, 53, 95 and 139, from y -47 to 6,
                    // 250 ms apart.
                    int x = 88 + (i - (5 - i)) * 29 * 3 / 4 * 2 / 2 - 14;
                    resultGauges[i] = new Sprite(x, -47, x, 6, 500, 0 + i * 250, 20);
                    // Stage marks for stages 1 and 2 come from the left, 3 and 4 from the right.
                    int barX = 0 - cardWidth;
                    if (i > 2) {
                        barX = 176 + cardWidth;
                    }
                    stageSprites[i - 1] = new Sprite(barX, 101, x + 14, 101, 500, 0 + i * 250, 36);
                }
                // Every award now counts as announced.
                for (int i = 0; i < badges.length; i++) {
                    announcedBadges[i] = badges[i];
                }
                resultStep = 6;
                return;
            case 6:
                // Fill each bar up to its percentage once its icon has arrived
                for (int i = 1; i < 5; i++) {
                    if (resultGauges[i].state == 2) {
                        // progress is scaled by 1000 against the percentage, growing 25 units
                        // per elapsed millisecond. For example, 80% fills to 80000 in 3200 ms.
                        if (!gaugeDone[i] && progress[i] < stageScores[playerIndex][i] * 1000) {
                            progress[i] = (int) (progress[i] + elapsed * 25L);
                        }
                        if (!gaugeDone[i] && progress[i] >= stageScores[playerIndex][i] * 1000) {
                            gaugeDone[i] = true;
                            progress[i] = stageScores[playerIndex][i] * 1000;
                            int done = 0;
                            for (int j = 1; j < 5; j++) {
                                if (gaugeDone[j]) {
                                    done++;
                                }
                            }
                            if (done == 4) {
                                clearTexts();
                                for (int j = 1; j < 5; j++) {
                                    addText(new StringBuffer().append("").append(stageScores[playerIndex][j]).append("%")
                                            .toString(), 0, font, textX, resultGauges[j].targetX + 14,
                                            resultGauges[j].targetY + 47 + 3 + 15, -1, 0, 0xFFFF00, 1, 17);
                                }
                                startTimer(2000L);
                                resultStep = 7;
                            }
                        }
                    }
                }
                // Confirm ends the filling at once.
                if (!waitActive && (pressed & 0x100020L) > 0L) {
                    startTimer(0L);
                    resultStep = 7;
                    return;
                }
                break;
            case 7:
                // The waitActive test is repeated, so this waits only while the timer runs and no
                // confirm bit (mask 0x100020) is set. Once the timer ends, or confirm is pressed,
                // the screen advances.
                if (waitActive && (!waitActive || (pressed & 0x100020L) <= 0L)) {
                    break;
                }
                // All bars and marks jump to their ends, and the percentages are shown with the
                // total and the time.
                for (int i = 1; i < 5; i++) {
                    progress[i] = stageScores[playerIndex][i] * 1000;
                }
                for (int i = 1; i < 5; i++) {
                    stageSprites[i - 1].update();
                    resultGauges[i].update();
                }
                clearTexts();
                for (int i = 1; i < 5; i++) {
                    addText(new StringBuffer().append("").append(stageScores[playerIndex][i]).append("%").toString(), 0,
                            font, textX, resultGauges[i].targetX + 14, resultGauges[i].targetY + 47 + 3 + 15, -1, 0,
                            0xFFFF00, 1, 17);
                }
                // Text 373 with the total percent and text 374 with the total time left.
                addText(new StringBuffer().append(getText(373)).append(helpText)
                        .append(GameUtil.formatPercent(stageScores[playerIndex][0])).append("%").append(helpText)
                        .append(getText(374)).append(" ").append(GameUtil.formatPoints(stageTimeLeft[playerIndex][0]))
                        .toString(), 0, font, textX, 88, 110, -1, 0, 0xFFFF00, 2, 17);
                resultStep = 8;
                return;
            case 8:
                // Step 8: confirm sends the gauges and marks off, 150 ms apart, and brings in the
                // grade figure.
                if (!waitActive && (pressed & 0x100020L) > 0L) {
                    clearTexts();
                    for (int i = 1; i < 5; i++) {
                        if (resultGauges[i] != null) {
                            resultGauges[i].startMove(250, i * 150 - 150);
                        }
                        if (stageSprites[i - 1] != null) {
                            stageSprites[i - 1].startMove(250, (i - 1) * 150);
                        }
                    }
                    sprites[5] = new Sprite(176, gradeY + 40, 176 - gradeImages[animTick / 3].getWidth() * 3 / 4,
                            gradeY, 700, 700, 36);
                    resultStep = 9;
                    startTimer(2000L);
                    return;
                }
                break;
            case 9:
                if (waitActive && (!waitActive || (pressed & 0x100020L) <= 0L)) {
                    break;
                }
                // Step 9: the grade figure is completed and sprite 6, which places the picture, is
                // built from y 195 towards 35.
                clearTexts();
                sprites[5].update();
                sprites[6] = new Sprite(0, 195, 0, 35, 750, 1000, 36);
                startTimer(1500L);
                updateState(49, false);
                resultStep = 10;
                return;
            case 10:
                // Step 10: once the picture is placed, the rank figure for the average replaces
                // the grade figure; rank 1 keeps the current figure.
                if (!waitActive && sprites[6] != null && sprites[6].y == sprites[6].targetY) {
                    int rank;
                    if ((rank = GameUtil.getRankIndex(stageScores[playerIndex][0] / 4)) != 1) {
                        // If loading fails, the exception is swallowed and animTick keeps its
                        // previous value, so the sprite below reuses the last loaded rank image.
                        try {
                            if (gradeImages[rank] == null) {
                                gradeImages[rank] = GameUtil.loadImage(118 + rank);
                            }
                            animTick = rank * 3;
                        } catch (Exception e) {}
                        int count = 0;
                        sprites[5] = new Sprite(176, gradeY + 40, 176 - gradeImages[animTick / 3].getWidth() * 3 / 4,
                                gradeY, 0, 0, 36);
                        sprites[5].update();
                    }
                    clearTexts();
                    messageShown = false;
                    startTimer(2000L);
                    resultStep = 11;
                    return;
                }
                break;
            case 11:
                // Step 11: the rank message (350 + offset) is listed once the figure has arrived;
                // confirm then sends it off and shows text 424.
                if (!messageShown && sprites[5].state == 2) {
                    clearTexts();
                    int messageId = 350 + GameUtil.getRankMessageOffset(stageScores[playerIndex][0] / 4);
                    if (perfectScore) {
                        messageId = 354;
                    }
                    startScroll(getText(messageId), 16, getFontHeight() * 2, 1);
                    messageShown = true;
                    startTimer(1000L);
                }
                if (!waitActive && (pressed & 0x100020L) > 0L) {
                    if (sprites[5].state < 2) {
                        sprites[5].update();
                        return;
                    }
                    resultStep = 13;
                    clearTexts();
                    if (sprites[5] != null) {
                        sprites[5].startMove(350, 0);
                    }
                    startTimer(500L);
                    addText(new StringBuffer().append(aboutText).append(helpText).append(getText(424)).toString(),
                            0, font, textX, 88, 180, -1, 1000, 0xFFFF00, 1, 17);
                    messageShown = false;
                    return;
                }
                break;
            case 12:
                return;
            case 13:
                // Play a cheer once per blink cycle
                cheerTimer = (int) (cheerTimer + elapsed);
                // In each 1200 ms cycle the id is sent once during the first 800 ms and armed
                // again during the next 400.
                if (cheerTimer < 800) {
                    if (!soundPlayed) {
                        if (perfectScore) {
                            cheerIndex = 0;
                        } else {
                            cheerIndex = GameUtil.randomInt(4);
                        }
                        updateState(33 + cheerIndex, false);
                    }
                    soundPlayed = true;
                } else if (cheerTimer < 1200) {
                    soundPlayed = false;
                } else if (cheerTimer >= 1200) {
                    cheerTimer = 0;
                }
                if (!waitActive && (pressed & 0x100020L) > 0L) {
                    clearTexts();
                    entrySaved = false;
                    if (sprites[6] != null) {
                        sprites[6].startMove(900, 0);
                    }
                    startTimer(1200L);
                    messageShown = false;
                    resultStep = 14;
                    return;
                }
                break;
            case 14:
                if (!waitActive) {
                    // Step 14: findEntry with the packed result decides about name entry; -1 skips
                    // it.
                    if (dataStore.findEntry(backdropIndex, serializeState(0)[0]) != -1) {
                        resultStep = 15;
                        return;
                    }
                    resultStep = 16;
                    return;
                }
                break;
            case 15:
                // Name entry: pick letters with up/down, confirm or delete
                if (!waitActive && (held & 0x40004L) > 0L) {
                    cursorIndex--;
                    if (cursorIndex < 0) {
                        cursorIndex = alphabet.length() - 1;
                    }
                    // The 120 ms wait repeats the step while the key stays held.
                    startTimer(120L);
                } else if (!waitActive && (held & 0x80100L) > 0L) {
                    cursorIndex++;
                    if (cursorIndex > alphabet.length() - 1) {
                        cursorIndex = 0;
                    }
                    startTimer(120L);
                } else if ((pressed & 0x100020L) <= 0L && (pressed & 0x20040L) <= 0L) {
                    // Neither confirm nor right: left (0x10010) deletes the last letter.
                    if ((pressed & 0x10010L) > 0L && enteredName.length() > 0) {
                        enteredName = enteredName.substring(0, enteredName.length() - 1);
                    }
                } else {
                    // Confirm or right (0x20040) adds the letter under the cursor; three letters
                    // complete the name.
                    enteredName = new StringBuffer().append(enteredName).append(alphabet.substring(cursorIndex, cursorIndex + 1)).toString();
                    if (enteredName.length() >= 3) {
                        nameComplete = true;
                    }
                }
                nameEntryText = new StringBuffer().append(promptPrefix).append(helpText).append(enteredName).toString();
                // The letter under the cursor is shown after the entered part while the name is
                // shorter than three letters. The enteredName.length() == 0 branch is never taken, because
                // an empty name already matches the first test.
                if (enteredName.length() < 3) {
                    nameEntryText = new StringBuffer().append(nameEntryText).append(alphabet.substring(cursorIndex, cursorIndex + 1)).toString();
                } else if (enteredName.length() == 0) {
                    nameEntryText = new StringBuffer().append(nameEntryText).append(" ").toString();
                }
                if (nameComplete) {
                    // The name is stored with the player's serialized result.
                    dataStore.recordAnswer(backdropIndex, enteredName, serializeState(playerIndex));
                    lastScoreTable = backdropIndex;
                    entrySaved = true;
                    resultStep = 16;
                    if (sprites[3] != null) {
                        sprites[3].startMove(300, 0);
                    }
                    startTimer(300L);
                    return;
                }
                break;
            case 16:
                if (waitActive && (!waitActive || (pressed & 0x100020L) <= 0L)) {
                    break;
                }
                // Step 16: after the wait or confirm, the cover panel is marked with state 6 and
                // checkStageEnd decides what follows.
                sprites[3].state = 6;
                checkStageEnd(elapsed, event, held, pressed);
                break;
            case 17:
                return;
            default:
                break;
        }
    }


    // Steps through the results screen of several players
    public final void updateMultiplayerResults(long elapsed, int event, long held, long pressed) {
        textFadeTime = (int) (textFadeTime + elapsed);
        if (textFadeTime > 200) {
            textFadeTime = 0;
            textFadeMode = !textFadeMode;
        }
        elapsedGameTime = (int) (elapsedGameTime + elapsed);
        adjustScroll(held);
        switch (resultStep) {
            case 0:
                // Step 0 for several players: ranks them, builds the winner's colours and, on
                // stage 5, the winner's picture.
                resetRound(event);
                buildColorPalette(choiceIndex[playerCount > 1 ? currentPlayer : 0]);
                if (stageNumber == 5) {
                    renderPicture();
                }
                sprites[3] = new Sprite(0, 204, 0, 204, 600, 0, 20);
                clearTexts();
                addText(new StringBuffer().append(getText(441)).append(helpText).append(aboutText).toString(), 0,
                        font, textX, 88, 102 - (getFontHeight() >> 1) - 0, -1, 1000, 0xFFFF00, 2, 17);
                perfectScore = false;
                if (stageScores[playerIndex][0] / 4 >= 98) {
                    perfectScore = true;
                }
                perfectScore = false;
                resultStep = 1;
                return;
            case 1:
                // Several players skip the award steps.
                if (!waitActive && (pressed & 0x100020L) > 0L && (pressed & 1L) <= 0L) {
                    clearTexts();
                    resultStep = 5;
                    return;
                }
                break;
            case 5:
                // One icon per player, sliding in from the nearer side
                clearTexts();
                // One gauge per player, placed as in setupRound.
                for (int i = 1; i < playerCount + 1; i++) {
                    int x = 88 + (i - (playerCount + 1 - i)) * Math.min(playerCount, 3) * 29 * 3 / 4 / (playerCount - 1) - 14;
                    int startX = -29;
                    if (i > (playerCount + 1) >> 1) {
                        startX = 205;
                    }
                    resultGauges[i] = new Sprite(startX, 6, x, 6, 700, 0 + i * 250, 20);
                }
                resultStep = 6;
                return;
            case 6:
                {
                    int done = 0;
                    for (int i = 1; i < playerCount + 1; i++) {
                        if (resultGauges[i].state == 2) {
                            // Here the bar target is the player's total score. Dividing by 4 turns
                            // it into the percentage, then it is scaled by 1000 as in the single-player
                            // screen.
                            if (!gaugeDone[i] && progress[i] < stageScores[i - 1][0] * 1000 / 4) {
                                progress[i] = (int) (progress[i] + elapsed * 25L);
                            }
                            if (!gaugeDone[i] && progress[i] >= stageScores[i - 1][0] * 1000 / 4) {
                                gaugeDone[i] = true;
                                progress[i] = stageScores[i - 1][0] * 1000 / 4;
                                // done is counted over indices 1..4 and is never reset inside the
                                // loop. gaugeDone entries above playerCount must stay false, or the
                                // equality with playerCount is not reached.
                                for (int j = 1; j < 5; j++) {
                                    if (gaugeDone[j]) {
                                        done++;
                                    }
                                }
                                if (done == playerCount) {
                                    startTimer(200L);
                                    resultStep = 7;
                                    return;
                                }
                            }
                        }
                    }
                    if (!waitActive && (pressed & 0x100020L) > 0L) {
                        startTimer(0L);
                        resultStep = 7;
                        return;
                    }
                    break;
                }
            case 7:
                if (waitActive && (!waitActive || (pressed & 0x100020L) <= 0L)) {
                    break;
                }
                // Every total and time is shown under its gauge, with the winner line (texts 375,
                // 418 and 419) below.
                for (int i = 1; i < playerCount + 1; i++) {
                    progress[i] = stageScores[i - 1][0] * 1000 / 4;
                }
                for (int i = 1; i < playerCount + 1; i++) {
                    resultGauges[i].update();
                }
                clearTexts();
                for (int i = 1; i < playerCount + 1; i++) {
                    addText(new StringBuffer().append("").append(GameUtil.formatPercent(stageScores[i - 1][0])).append("")
                            .append("%").append(helpText).append("(").append(GameUtil.formatPoints(stageTimeLeft[i - 1][0]))
                            .append(")").toString(), 0, font, textX, resultGauges[i].targetX + 14,
                            resultGauges[i].targetY + 47 + 15, -1, 0, 0xFFFF00, 1, 17);
                }
                addText(new StringBuffer().append(getText(375)).append(" ").append(currentPlayer + 1).append(helpText)
                        .append(getText(418)).append(helpText).append(getText(419)).toString(), 0, font,
                        textX, 88, 122, -1, 0, 0xFFFF00, 2, 17);
                resultStep = 8;
                return;
            case 8:
                if (!waitActive && (pressed & 0x100020L) > 0L) {
                    clearTexts();
                    for (int i = 1; i < playerCount + 1; i++) {
                        if (resultGauges[i] != null) {
                            resultGauges[i].startMove(250, 0);
                        }
                    }
                    sprites[5] = new Sprite(176, gradeY + 40, 176 - gradeImages[animTick / 3].getWidth() * 3 / 4,
                            gradeY, 700, 700, 36);
                    resultStep = 9;
                    startTimer(2000L);
                    return;
                }
                break;
            case 9:
                if (waitActive && (!waitActive || (pressed & 0x100020L) <= 0L)) {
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
                resultStep = 10;
                return;
            case 10:
                if (!waitActive && sprites[6] != null) {
                    int rank;
                    // The rank figure follows the winner's average.
                    if ((rank = GameUtil.getRankIndex(stageScores[currentPlayer][0] / 4)) != 1) {
                        try {
                            if (gradeImages[rank] == null) {
                                gradeImages[rank] = GameUtil.loadImage(118 + rank);
                            }
                            animTick = rank * 3;
                        } catch (Exception e) {}
                        int count = 0;
                        sprites[5] = new Sprite(176, gradeY + 40, 176 - gradeImages[animTick / 3].getWidth() * 3 / 4,
                                gradeY, 0, 0, 36);
                        sprites[5].update();
                    }
                    clearTexts();
                    messageShown = false;
                    startTimer(2000L);
                    resultStep = 11;
                    return;
                }
                break;
            case 11:
                if (!messageShown && sprites[5].state == 2) {
                    clearTexts();
                    int messageId = 350 + GameUtil.getRankMessageOffset(stageScores[currentPlayer][0] / 4);
                    if (perfectScore) {
                        messageId = 354;
                    }
                    startScroll(getText(messageId), 16, getFontHeight() * 2, 1);
                    messageShown = true;
                    startTimer(3000L);
                }
                // The message stays for 3 s unless confirm is pressed.
                if (waitActive && (!waitActive || (pressed & 0x100020L) <= 0L)) {
                    break;
                }
                if (sprites[5].state < 2) {
                    sprites[5].update();
                    return;
                }
                resultStep = 13;
                clearTexts();
                if (sprites[5] != null) {
                    sprites[5].startMove(350, 0);
                }
                startTimer(500L);
                addText(new StringBuffer().append(aboutText).append(helpText).append(getText(424)).toString(), 0,
                        font, textX, 88, 180, -1, 1000, 0xFFFF00, 1, 17);
                messageShown = false;
                return;
            case 12:
                return;
            case 13:
                cheerTimer = (int) (cheerTimer + elapsed);
                if (cheerTimer < 800) {
                    if (!soundPlayed) {
                        if (perfectScore) {
                            cheerIndex = 0;
                        } else {
                            cheerIndex = GameUtil.randomInt(4);
                        }
                        updateState(33 + cheerIndex, false);
                    }
                    soundPlayed = true;
                } else if (cheerTimer < 1200) {
                    soundPlayed = false;
                } else if (cheerTimer >= 1200) {
                    cheerTimer = 0;
                }
                if (!waitActive && (pressed & 0x100020L) > 0L) {
                    clearTexts();
                    entrySaved = false;
                    if (sprites[6] != null) {
                        sprites[6].startMove(900, 0);
                    }
                    startTimer(1200L);
                    messageShown = false;
                    resultStep = 14;
                    return;
                }
                break;
            case 14:
                // Name entry always starts from the first entry of ranking. Each entry holds a
                // player index in [0], and [1] is -1 when that entry does not take part.
                standingIndex = 0;
                // Only the first ranking row is checked here; later rows are checked as each name
                // is finished.
                if (!waitActive) {
                    if (dataStore.findEntry(backdropIndex, serializeState(ranking[standingIndex][0])[0]) != -1) {
                        resultStep = 15;
                        promptPrefix = new StringBuffer().append(getText(375)).append(" ")
                                .append(ranking[standingIndex][0] + 1).append(helpText).append(getText(421)).toString();
                        return;
                    }
                    resultStep = 16;
                    return;
                }
                break;
            case 15:
                // Name entry for each qualifying player in turn
                if (!waitActive && (held & 0x40004L) > 0L) {
                    cursorIndex--;
                    if (cursorIndex < 0) {
                        cursorIndex = alphabet.length() - 1;
                    }
                    startTimer(120L);
                } else if (!waitActive && (held & 0x80100L) > 0L) {
                    cursorIndex++;
                    if (cursorIndex > alphabet.length() - 1) {
                        cursorIndex = 0;
                    }
                    startTimer(120L);
                } else if ((pressed & 0x100020L) <= 0L && (pressed & 0x20040L) <= 0L) {
                    if ((pressed & 0x10010L) > 0L && enteredName.length() > 0) {
                        enteredName = enteredName.substring(0, enteredName.length() - 1);
                    }
                } else {
                    enteredName = new StringBuffer().append(enteredName).append(alphabet.substring(cursorIndex, cursorIndex + 1)).toString();
                    if (enteredName.length() >= 3) {
                        nameComplete = true;
                    }
                }
                // Unlike the single-player screen, the cursor letter is always appended, even after three
                // letters.
                nameEntryText = new StringBuffer().append(promptPrefix).append(helpText).append(enteredName)
                        .append(alphabet.substring(cursorIndex, cursorIndex + 1)).toString();
                if (nameComplete) {
                    dataStore.recordAnswer(backdropIndex, enteredName, serializeState(ranking[standingIndex][0]));
                    lastScoreTable = backdropIndex;
                    entrySaved = true;
                    standingIndex++;
                    // The next ranked player enters a name only if it took part (packed score not
                    // -1) and findEntry accepts its result.
                    if (standingIndex < playerCount && ranking[standingIndex][1] != -1
                            && dataStore.findEntry(backdropIndex, serializeState(ranking[standingIndex][0])[0]) != -1) {
                        promptPrefix = new StringBuffer().append(getText(375)).append(" ")
                                .append(ranking[standingIndex][0] + 1).append(helpText).append(getText(421)).toString();
                        cursorIndex = 0;
                        enteredName = "";
                        nameComplete = false;
                        return;
                    }
                    if (sprites[3] != null) {
                        sprites[3].startMove(300, 0);
                    }
                    resultStep = 16;
                    startTimer(300L);
                    return;
                }
                break;
            case 16:
                if (waitActive && (!waitActive || (pressed & 0x100020L) <= 0L)) {
                    break;
                }
                sprites[3].state = 6;
                checkStageEnd(elapsed, event, held, pressed);
                break;
            case 17:
                return;
            default:
                break;
        }
    }


    // Packs the state of one player into a single int array.
    public static final int[] serializeState(int index) {
        int bStart;
        int bEnd;
        // Layout is 3 header slots, then a count slot plus 5 slots per target row, then a count slot
        // plus entries for strokeGrades and again for strokeEdges. Example: 2 target rows, 1 strokeGrades, 0 strokeEdges gives
        // bStart = 3 + 11 = 14, bEnd = 14 + 2 = 16, total = 16 + 1 = 17.
        int total = (bEnd = (bStart = 3 + (targetPathPos[index].size() * 5 + 1)) + (strokeGrades[index].size() + 1)) + (strokeEdges[index].size() + 1);
        // These five increments reserve the per-player scalars written later: choiceIndex,
        // bottomStopGrade, arrowDir, traceHeight and barLength.
        total++;
        total++;
        total++;
        total++;
        total++;
        int totalB;
        // One slot per answerRecord entry and one per stageGrades entry, sized by the outer array
        // lengths.
        int totalC = (totalB = total + answerRecord.length) + stageGrades.length;
        totalC++;
        // Three slots for missCountsByThird[index].
        totalC += 3;
        int[] data = new int[totalC];
        int pos = 0;
        int cursor = 0;
        pos++;
        // Entry 0 packs the total and the time like countBest, so one int orders results.
        data[0] = stageScores[index][0] * 100000 + stageTimeLeft[index][0];
        pos++;
        data[1] = stageScores[index][0];
        pos++;
        data[2] = stageTimeLeft[index][0];
        int countA = targetPathPos[index].size();
        pos++;
        data[3] = countA;
        for (int j = 0; j < countA; j++) {
            // Each mark adds five ints in the vectors' order.
            data[pos++] = (Integer) targetPathPos[index].elementAt(j);
            data[pos++] = (Integer) targetBoardX[index].elementAt(j);
            data[pos++] = (Integer) targetBoardY[index].elementAt(j);
            data[pos++] = (Integer) targetHitPoints[index].elementAt(j);
            data[pos++] = (Integer) targetFrame[index].elementAt(j);
        }
        int countB = strokeGrades[index].size();
        data[pos++] = countB;
        for (int j = 0; j < countB; j++) {
            data[pos++] = (Integer) strokeGrades[index].elementAt(j);
        }
        int countC = strokeEdges[index].size();
        data[pos++] = countC;
        for (int j = 0; j < countC; j++) {
            data[pos++] = (Integer) strokeEdges[index].elementAt(j);
        }
        data[pos++] = choiceIndex[index];
        data[pos++] = bottomStopGrade[index];
        data[pos++] = arrowDir[index];
        data[pos++] = traceHeight[index];
        data[pos++] = barLength[index];
        int lenE = answerRecord.length;
        for (int j = 0; j < lenE; j++) {
            data[pos++] = answerRecord[index][j];
        }
        for (int j = 0; j < stageGrades.length; j++) {
            data[pos++] = stageGrades[index][j];
        }
        // achievements[13] is stored once per result.
        data[pos++] = achievements[13];
        for (int j = 0; j < 3; j++) {
            data[pos++] = missCountsByThird[index][j];
        }
        return data;
    }


    /**
     * Title animation: phase 0 builds the header, logo and figure sprites once; phase 1 waits for
     * a confirm press.
     */
    public final void updateTitleIntro(long elapsed, int event, long held, long pressed) {
        if (event == 536875012) {
            switch (titlePhase) {
                case 0:
                    // The header starts above the screen, the logo beyond the right edge and the
                    // figure beyond the left edge.
                    titleSprites[0] = new Sprite(5, -headerImage.getHeight(), 5, 1, 500, 100, 20);
                    titleSprites[1] = new Sprite(176, 5, 171 - logoImage.getWidth(), 5, 400, 300, 20);
                    titleSprites[2] = new Sprite(0 - gradeImages[1].getWidth(), 204 - gradeImages[1].getHeight() + 20 + 20, 46, 204 - gradeImages[1].getHeight() + 20, 700, 700, 20);
                    titlePhase = 1;
                    return;

                case 1:
                    // Starts only when a bit of 0x100020 is pressed and bit 1 is not.
                    if ((pressed & 0x100020L) > 0L && (pressed & 1L) <= 0L) {
                        startPlay();
                    }
                    break;
            }
        }
    }


    /**
     * Leaves the title: the figure leaves (sliding off right if it has arrived), a 200 ms wait
     * starts and the menu pointer comes up towards y 135.
     */
    public final void startPlay() {
        titlePhase = 2;
        if (titleSprites[2].state == 2) {
            titleSprites[2].startSlide(300, 0, 176 + gradeImages[1].getWidth(), 204 - gradeImages[1].getHeight() + 30);
        } else {
            titleSprites[2].startMove(300, 0);
        }
        startTimer(200);
        textScrollY = 0;
        sprites[1] = new Sprite(0, 204, 0, 135, 300, 200, 20);
    }


    /**
     * Per-frame work of running menus: colours, the title, choices recorded by menu id, and the
     * kind 4 slider, for which it returns true.
     */
    public final boolean handleEvent(long elapsed, int event, long held, long pressed) {
        cycleColors(elapsed);
        if (introActive) {
            updateTitleIntro(elapsed, event, held, pressed);
        }
        resetTimer();
        switch (currentMenuId) {
            // Ids are menuTable offsets: 0x60 and 0x94 choose the level, 0x78 a single stage for
            // one player, 0xac the number of players (cursor + 2) with stage 0, and 0x130 and
            // 0x148 set lastSlot2.
            case 0x4c:
                resetTimer();
                break;

            case 0x60:
            case 0x94:
                chosenLevel = menuCursor;
                break;

            case 0x78:
                selectedPlayerCount = 1;
                selectedStage = menuCursor;
                break;

            case 0xac:
                selectedPlayerCount = menuCursor + 2;
                selectedStage = 0;
                break;

            case 0x130:
                lastSlot2 = menuCursor;
                break;

            case 0x148:
                lastSlot2 = -1;
                break;
        }
        // This is the only path that returns true: this event while the low byte of
        // currentMenu[1] is 4.
        if (event == 536879104 && (currentMenu[1] & 0xff) == 4) {
            // The slider steps the value at sliderSlot by 10 within 0..100; confirm leaves it.
            int value = dataStore.getValue(sliderSlot);
            if ((pressed & 0x10010L) != 0L) {
                dataStore.setValue(sliderSlot, Math.max(value - 10, 0));
            } else if ((pressed & 0x20040L) != 0L) {
                dataStore.setValue(sliderSlot, Math.min(value + 10, 100));
            } else if ((pressed & 0x100020L) != 0L) {
                dispatchCode(524288);
            }
            return true;
        }
        return false;
    }


    /**
     * Fills the screen with 15 px stripes; stripe k takes colours[(colorOffset + k) % 6], so a
     * change of colorOffset shifts the pattern by one stripe.
     */
    public static final void drawBackground(Graphics graphics) {
        graphics.setClip(0, 0, 176, 204);
        int row = 0;
        int colorIdx = 0;
        while (row < 204) {
            graphics.setColor(colors[(colorOffset + colorIdx) % colors.length]);
            // The height row + 15 runs past the stripe, but the next stripe paints over it.
            graphics.fillRect(0, row, 176, row + 15);
            row += 15;
            colorIdx++;
        }
    }


    /**
     * Every 600 ms the stripes shift by one and each colour moves by its deltas; after COLOR_STEPS
     * steps new targets are picked. Deltas start at 0, so the first cycle only shifts.
     */
    public static final void cycleColors(long elapsed) {
        colorTimer -= (int) elapsed;
        if (colorTimer < 0) {
            colorTimer = 600;
            colorOffset--;
            if (colorOffset < 0) {
                colorOffset = colors.length - 1;
            }
            for (int idx = 0; idx < colors.length; idx++) {
                int red = ((colors[idx] & 0xff0000) >> 16) + redDelta[idx];
                int green = ((colors[idx] & 0xff00) >> 8) + greenDelta[idx];
                int blue = (colors[idx] & 0xff) + blueDelta[idx];
                // Channels are rebuilt without clamping, so the deltas must keep each channel
                // within 0..255.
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
        // Targets are random bases in the range given by GameUtil.random(183). Each stripe then adds
        // 8 per unit of distance.
        int targetR = GameUtil.random(183);
        int targetG = GameUtil.random(183);
        int targetB = GameUtil.random(183);
        for (int idx = 0; idx < colors.length; idx++) {
            int red = (colors[idx] & 0xff0000) >> 16;
            int green = (colors[idx] & 0xff00) >> 8;
            int blue = colors[idx] & 0xff;
            int dist;
            // dist counts to the nearer end of the list: six colours give 0, 1, 2, 3, 2, 1.
            if (idx > colors.length / 2) {
                dist = colors.length - idx;
            } else {
                dist = idx;
            }
            // Integer division spreads the move over COLOR_STEPS steps; example: from 100 to a
            // target of 196 moves 4 per step.
            redDelta[idx] = (targetR + (8 * dist) - red) / COLOR_STEPS;
            greenDelta[idx] = (targetG + (8 * dist) - green) / COLOR_STEPS;
            blueDelta[idx] = (targetB + (8 * dist) - blue) / COLOR_STEPS;
        }
    }


    public final void updatePathStage(long elapsed, int event, long held, long pressed) {
        switch (state) {
            case 0:
                startLevel(event);
                initPath();
                return;

            case 1:
                if (handleListInput(elapsed, event, held, pressed)) {
                    return;
                }
                sprites[5] = new Sprite(176, gradeY + 40, 176 - (gradeImages[animTick / 3].getWidth() * 3) / 4, gradeY, 700, 500, 36);
                state = 2;
                return;

            case 2:
                if (tick(elapsed, event, held, pressed)) {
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
                if (!waitActive) {
                    // Progress runs from 0 to 100000 at a rate scaled by pathSpeedPercent, which acts as a
                    // percent speed in 80..150. Example: elapsed 100, pathSpeedPercent 100, duration 1000
                    // gives 100*100*100/1000/100 = 10.
                    pathProgress += (int) ((((elapsed * 100L) * pathSpeedPercent) / duration) / 100L);
                }
                if (pathProgress >= 100000) {
                    addText((new StringBuffer()).append(getText(381)).append(helpText).append(getText(383)).toString(), 0, font, textX, 88, 26, -1, 0, 0xffff00, 2, 17);
                    startTimer(2500L);
                    state = 4;
                }
                int sum = 0;
                // The segment defaults to the last one. Otherwise it is the first segment whose
                // cumulative end exceeds pathProgress.
                int segIndex = segmentLengths.length - 1;
                for (int k = 0; k < segmentLengths.length; k++) {
                    sum += segmentLengths[k];
                    if (pathProgress < sum) {
                        segIndex = k;
                        break;
                    }
                }
                // pathProgress - sum + length is the distance into the current segment. pathX and
                // pathY need one more point than segmentLengths.
                markerX = pathX[segIndex] + (((pathProgress - sum + segmentLengths[segIndex]) * (pathX[segIndex + 1] - pathX[segIndex])) / segmentLengths[segIndex]);
                markerY = pathY[segIndex] + (((pathProgress - sum + segmentLengths[segIndex]) * (pathY[segIndex + 1] - pathY[segIndex])) / segmentLengths[segIndex]);
                markerX += 0;
                markerY += 0;
                int minDiff = 100000;
                int minSigned = 100000;
                int minIndex = 0;
                // Only the first `remaining` targets are searched for the one nearest to
                // pathProgress. The signed difference is kept to tell ahead from behind.
                for (int n = 0; n < remaining; n++) {
                    int diff = Math.abs(((Integer) targetPathPos[playerIndex].elementAt(n)).intValue() - pathProgress);
                    int signed = ((Integer) targetPathPos[playerIndex].elementAt(n)).intValue() - pathProgress;
                    if (diff < minDiff) {
                        minDiff = diff;
                        minSigned = signed;
                        minIndex = n;
                    }
                }
                int prevFlash = proximityStep;
                proximityStep = 0;
                if (minDiff < hitWindow) {
                    // Proximity steps are 0..4, and hitWindow must be at least 4 so the divisor is
                    // nonzero. Example: hitWindow 400, minDiff 150 gives 150/100 = 1, so proximityStep
                    // is 3.
                    proximityStep = Math.abs(minDiff / (hitWindow / 4));
                    proximityStep = 4 - proximityStep;
                }
                int hitValue = ((Integer) targetHitPoints[playerIndex].elementAt(minIndex)).intValue();
                if (prevFlash > 0 && proximityStep == 0 && hitValue == 4) {
                    if (minSigned < 0) {
                        pathSpeedPercent -= 20;
                        if (pathSpeedPercent < 80) {
                            pathSpeedPercent = 80;
                        }
                        addText((new StringBuffer()).append(aboutText).append(helpText).append(getText(380)).toString(), 0, font, textX, 88, 8, 1000, 0, 0xffff00, 4, 17);
                        if (pathProgress > itemValues[targetCount - 1] - hitWindow) {
                            addText((new StringBuffer()).append(getText(381)).append(helpText).append(getText(383)).toString(), 0, font, textX, 88, 26, -1, 0, 0xffff00, 2, 17);
                            startTimer(2500L);
                            state = 4;
                        }
                    }
                }
                if (!waitActive && hitFlag == 0 && (((pressed & 0x100020L) > 0L && (pressed & 1L) <= 0L))) {
                    hitFlag = 1;
                    cooldown = 300;
                    int outcome = 1;
                    pressCount++;
                    int grade;
                    // Grade is 4 at an exact hit and falls one per quarter of hitWindow. Example:
                    // hitWindow 400, minDiff 0 gives 399/100 + 1 = 4, and minDiff 399 gives 1.
                    // A press outside the window is a miss and grades 0.
                    if ((grade = ((hitWindow - 1) - minDiff) / (hitWindow / 4) + 1) < 0 || minDiff >= hitWindow) {
                        grade = 0;
                    }
                    switch (grade) {
                        case 0:
                            pathSpeedPercent -= 20;
                            break;

                        case 1:
                            pathSpeedPercent -= 10;
                            break;

                        case 2:
                            pathSpeedPercent += 0;
                            break;

                        case 3:
                            pathSpeedPercent += 5;
                            break;

                        case 4:
                            pathSpeedPercent += 10;
                            break;
                    }
                    if (pathSpeedPercent < 80) {
                        pathSpeedPercent = 80;
                    }
                    if (pathSpeedPercent > 150) {
                        pathSpeedPercent = 150;
                    }
                    if (minDiff < hitWindow) {
                        if (hitValue > 0) {
                            int newValue = hitValue - grade;
                            targetHitPoints[playerIndex].setElementAt(new Integer(newValue), minIndex);
                            int labelX = boardLeft + ((Integer) targetBoardX[playerIndex].elementAt(minIndex)).intValue();
                            int labelY = baseY + ((Integer) targetBoardY[playerIndex].elementAt(minIndex)).intValue();
                            labelY -= 20;
                            if (newValue <= 0) {
                                remaining--;
                                targetHitPoints[playerIndex].removeElementAt(minIndex);
                                targetBoardX[playerIndex].removeElementAt(minIndex);
                                targetBoardY[playerIndex].removeElementAt(minIndex);
                                targetPathPos[playerIndex].removeElementAt(minIndex);
                                targetFrame[playerIndex].removeElementAt(minIndex);
                            }
                            if (remaining == 0) {
                                addText((new StringBuffer()).append(getText(381)).append(helpText).append(getText(382)).toString(), 0, font, textX, 88, 26, -1, 0, 0xffff00, 2, 17);
                                startTimer(2500L);
                                state = 4;
                            } else if (pathProgress > itemValues[targetCount - 1] - hitWindow && pathProgress < itemValues[targetCount - 1] + hitWindow) {
                                addText((new StringBuffer()).append(getText(381)).append(helpText).append(getText(383)).toString(), 0, font, textX, 88, 26, -1, 0, 0xffff00, 2, 17);
                                startTimer(2500L);
                                state = 4;
                            }
                            String label = (new StringBuffer()).append("").append(grade * 25).append("%").toString();
                            int stringWidth = font.stringWidth(label);
                            int labelPos = labelX >= 0 ? (labelX + stringWidth <= 176 ? labelX : (176 - stringWidth) - 1) : 0;
                            addText(label, 0, font, textX, labelPos, labelY, 1000, 0, 0xffff00, 4, 36);
                        }
                    } else {
                        missCount++;
                        int size;
                        if ((size = targetHitPoints[playerIndex].size()) >= targetHitPoints[playerIndex].capacity()) {
                            size += 10;
                            targetHitPoints[playerIndex].ensureCapacity(size);
                            targetBoardX[playerIndex].ensureCapacity(size);
                            targetBoardY[playerIndex].ensureCapacity(size);
                            targetPathPos[playerIndex].ensureCapacity(size);
                            targetFrame[playerIndex].ensureCapacity(size);
                        }
                        remaining++;
                        targetHitPoints[playerIndex].addElement(new Integer(4));
                        targetPathPos[playerIndex].addElement(new Integer(pathProgress));
                        targetBoardX[playerIndex].addElement(new Integer(markerX));
                        targetBoardY[playerIndex].addElement(new Integer(markerY));
                        targetFrame[playerIndex].addElement(new Integer(GameUtil.random(1)));
                        addText(getText(385), 0, font, textX, 88, markerY + baseY - 20, 1000, 0, 0xffff00, 4, 17);
                        // pathProgress is split into thirds, 0..2. Example: 50000*3/100000 = 1. Each
                        // third's count is capped at 3.
                        int column = Math.min(Math.max((pathProgress * 3) / 100000, 0), 2);
                        missCountsByThird[playerIndex][column]++;
                        if (missCountsByThird[playerIndex][column] > 3) {
                            missCountsByThird[playerIndex][column] = 3;
                        }
                        outcome = 2;
                    }
                    pointsSum += grade * 25;
                    setPercent(pointsSum / (targetCount + missCount) - missCount);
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
                // When waitActive is not set, this advances at once. Otherwise it waits for a key,
                // and in updatePathStage not at bonusLevel 4.
                if (!waitActive || (waitActive && ((pressed & 0x100020L) > 0L) && bonusLevel != 4)) {
                    waitActive = false;
                    state = 5;
                } else if (waitActive) {
                    return;
                }
                return;

            case 5:
                showResult(elapsed, event, held, pressed);
                return;

            case 6:
                if (updateIntro(elapsed, event, held, pressed)) {
                    return;
                } else {
                    state = 7;
                    return;
                }

            case 7:
                if (updateDialog(elapsed, event, held, pressed)) {
                    return;
                } else {
                    checkStageEnd(elapsed, event, held, pressed);
                    return;
                }

            case 8:
                updateRoundState(elapsed, event, held, pressed);
                break;
        }
    }


    public final void updateTraceStage(long elapsed, int event, long held, long pressed) {
        switch (state) {
            case 0:
                startLevel(event);
                resetStageData();
                return;

            case 1:
                if (handleListInput(elapsed, event, held, pressed)) {
                    return;
                }
                sprites[5] = new Sprite(176, gradeY + 40, 176 - (gradeImages[animTick / 3].getWidth() * 3) / 4, gradeY, 700, 500, 36);
                state = 2;
                return;

            case 2:
                if (tick(elapsed, event, held, pressed)) {
                    return;
                }
                if (updateCursor(elapsed, event, held, pressed)) {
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
                int stopGrade = 0;
                // traceSpeed is a per-second rate. Example: elapsed 50 at rate 2000 adds 100.
                int delta = ((int) elapsed * traceSpeed) / 1000;
                if (arrowDir[playerIndex] == 1) {
                    traceHeight[playerIndex] += delta;
                } else {
                    traceHeight[playerIndex] -= delta;
                    if (traceHeight[playerIndex] > 0) {
                        // While moving down, traceMarkerPos interpolates from currentEdgePos toward
                        // riseStartPos as traceHeight falls from riseStartHeight to 0.
                        traceMarkerPos = (((riseStartHeight - traceHeight[playerIndex]) * (currentEdgePos - riseStartPos)) / riseStartHeight) + riseStartPos;
                    } else {
                        traceMarkerPos = currentEdgePos;
                    }
                }
                // Same quarter-range grading as the hit grade, using traceWindow >> 2. It is 4 at
                // contourHeight and 0 from traceWindow away.
                traceGrade = (((traceWindow - 1) - Math.abs(traceHeight[playerIndex] - contourHeight)) / (traceWindow >> 2)) + 1;
                if (traceGrade < 0 || Math.abs(traceHeight[playerIndex] - contourHeight) >= traceWindow) {
                    traceGrade = 0;
                }
                // traceMarkerFrame 4 is the center. Direction 0 moves the index and trailSlope left, and
                // direction 1 moves them right, by the grade.
                switch (traceGrade) {
                    case 0:
                        traceMarkerFrame = 4;
                        trailSlope = 0;
                        break;

                    case 1:
                        if (arrowDir[playerIndex] == 0) {
                            traceMarkerFrame = 3;
                            trailSlope = -2;
                        } else {
                            traceMarkerFrame = 5;
                            trailSlope = 2;
                        }
                        break;

                    case 2:
                        if (arrowDir[playerIndex] == 0) {
                            traceMarkerFrame = 2;
                            trailSlope = -4;
                        } else {
                            traceMarkerFrame = 6;
                            trailSlope = 4;
                        }
                        break;

                    case 3:
                        if (arrowDir[playerIndex] == 0) {
                            traceMarkerFrame = 1;
                            trailSlope = -6;
                        } else {
                            traceMarkerFrame = 7;
                            trailSlope = 6;
                        }
                        break;

                    case 4:
                        if (arrowDir[playerIndex] == 0) {
                            traceMarkerFrame = 0;
                            trailSlope = -8;
                        } else {
                            traceMarkerFrame = 8;
                            trailSlope = 8;
                        }
                        break;
                }
                int moved;
                // In direction 0 holding 5 commits the stop, and in direction 1 letting it go does.
                if ((moved = ((held & 0x100020L) > 0L && (pressed & 1L) <= 0L) ? 1 : 0) != 0 && arrowDir[playerIndex] == 0 || (moved == 0 && arrowDir[playerIndex] == 1)) {
                    if (arrowDir[playerIndex] == 1 && traceHeight[playerIndex] > 0 || arrowDir[playerIndex] == 0 && traceHeight[playerIndex] < 0) {
                        stopCount++;
                        gained = 1;
                        stopGrade = traceGrade;
                        int x = boardLeft + barInset + barLength[playerIndex] * (boardWidth - barInset - barRightInset) / 100000;
                        String label = (new StringBuffer()).append("").append(stopGrade * 25).append("%").toString();
                        int stringWidth = font.stringWidth(label);
                        if (x < 10) {
                            x = 10;
                        }
                        if (x > 176 - stringWidth) {
                            x = 176 - stringWidth;
                        }
                        addText(label, 0, font, textX, x, baseY + 5, 1000, 0, 0xffff00, 4, 36);
                    }
                } else if (arrowDir[playerIndex] == 0 && traceHeight[playerIndex] < contourHeight || arrowDir[playerIndex] == 1 && traceHeight[playerIndex] > contourHeight) {
                    stopCount++;
                    gained = 1;
                    stopGrade = 0;
                    addText(getText(386), 0, font, textX, 88, baseY + 5, 1000, 0, 0xffff00, 4, 33);
                }
                int strokeGrade = stopGrade;
                if (gained != 0) {
                    updateState(40, false);
                    traceMarkerFrame = 4;
                    if (arrowDir[playerIndex] == 1) {
                        if (traceHeight[playerIndex] - contourHeight > 0) {
                            // Overshooting the target mirrors the index (8 - level), so strokeWidths
                            // needs 9 entries.
                            strokeGrade = 8 - stopGrade;
                        }
                        riseStartHeight = traceHeight[playerIndex];
                        arrowDir[playerIndex] = 0;
                        riseStartPos = barLength[playerIndex];
                        traceMarkerPos = barLength[playerIndex];
                        barLength[playerIndex] += strokeWidths[strokeGrade];
                        if (barLength[playerIndex] > 100000) {
                            barLength[playerIndex] = 100000;
                        }
                        // prevEdgePos keeps the previous currentEdgePos. The end check below uses it.
                        prevEdgePos = currentEdgePos;
                        currentEdgePos = barLength[playerIndex];
                        contourHeight = interpolateValue(currentEdgePos, 0);
                        strokeEdges[playerIndex].addElement(new Integer(barLength[playerIndex]));
                        bottomStopGrade[playerIndex] = stopGrade;
                    } else {
                        if (traceHeight[playerIndex] - contourHeight < 0) {
                            strokeGrade = 8 - stopGrade;
                        }
                        arrowDir[playerIndex] = 1;
                        contourHeight = interpolateValue(currentEdgePos, 1);
                        strokeGrades[playerIndex].addElement(new Integer(strokeGrade));
                    }
                    pointsSum += stopGrade * 25;
                    // stopCount counts every committed stop, so it is nonzero here.
                    setPercent(pointsSum / stopCount);
                }
                // The stage ends once the previous bar reached full and strokeEdges holds exactly one
                // more entry than strokeGrades.
                if (prevEdgePos >= 100000 && strokeEdges[playerIndex].size() - 1 == strokeGrades[playerIndex].size()) {
                    addText(getText(392), 0, font, textX, 88, 26, -1, 0, 0xffff00, 2, 17);
                    startTimer(2500L);
                    state = 4;
                    return;
                }
                break;

            case 4:
                if (!waitActive || (waitActive && ((pressed & 0x100020L) > 0L))) {
                    waitActive = false;
                    state = 5;
                } else if (waitActive) {
                    return;
                }
                return;

            case 5:
                showResult(elapsed, event, held, pressed);
                return;

            case 6:
                if (updateIntro(elapsed, event, held, pressed)) {
                    return;
                } else {
                    state = 7;
                    return;
                }

            case 7:
                if (updateDialog(elapsed, event, held, pressed)) {
                    return;
                } else {
                    checkStageEnd(elapsed, event, held, pressed);
                    return;
                }

            case 8:
                updateRoundState(elapsed, event, held, pressed);
                break;
        }
    }


    // Maps a bar value through the curve table and rescales the height to -100000..100000.
    public static final int interpolateValue(int value, int track) {
        int curveSet = 0;
        int curveLine = 1;
        if (track == 1) {
            curveSet = 2;
            curveLine = 3;
        }
        int pos = barInset + ((value * (boardWidth - barInset - barRightInset)) / 100000);
        int seg = 0;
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
        return result = (yv = curveTable[curveLine][seg - 1] + ((diff * segLine) / segCurve)) * 200000 / boardHeight - 100000;
    }


    /**
     * Per-frame update for the column-stopping round game, driven by the shared state machine: 0
     * set up, 1 list, 2 countdown, 3 play, 4 wait, 5 result, 6 intro, 7 dialog, 8 round state.
     * elapsed is in milliseconds.
     */
    public final void updateColumnsStage(long elapsed, int event, long held, long pressed) {
        autoPlay = false;
        switch (state) {
            case 0:
                startLevel(event);
                initColumns(playerIndex);
                break;
            case 1:
                if (handleListInput(elapsed, event, held, pressed)) {
                    return;
                }
                sprites[5] = new Sprite(176, gradeY + 40, 176 - gradeImages[animTick / 3].getWidth() * 3 / 4, gradeY, 700, 500, 36);
                state = 2;
                break;
            case 2:
                if (tick(elapsed, event, held, pressed)) {
                    return;
                }
                updateCountdown(elapsed, false);
                break;
            case 3:
                {
                    boolean timerRunning = true;
                    if (!lastStopMade && (!stopPhaseOver || !finalPhaseOver)) {
                        timerRunning = tickRoundTimer(elapsed);
                    }
                    // Timer expiry in the stop phase raises stopPhaseOver, which the switch below
                    // turns into column phase 1 on this same frame.
                    if (!timerRunning && columnPhase == 0) {
                        stopPhaseOver = true;
                        lastStopMade = false;
                        startTimer(1000);
                    }
                    // Timer expiry in the final phase sets finalPhaseOver, which hands over to state
                    // 4 further down once not waitActive.
                    if (!timerRunning && columnPhase == 2) {
                        finalPhaseOver = true;
                        lastStopMade = false;
                        startTimer(1000);
                    }
                    flashTimer = (int) (flashTimer - elapsed);
                    if (flashTimer <= 0) {
                        flashTimer = 100;
                        flashOn = !flashOn;
                    }
                    switch (columnPhase) {
                        case 0:
                            if (needsRefresh && (!waitActive && !lastStopMade)) {
                                assignTiles();
                            }
                            // each key press stops the next spinning column
                            if (!waitActive && (0x100020 & pressed) > 0
                                    && (pressed & 1) <= 0) {
                                updateState(38, false);
                                int tile = topIndex[cursorSlot];
                                // Column positions are scaled by 1000. Below the midpoint between
                                // columnMinY and columnMaxY the column settles back to its previous
                                // tile rather than forward: columnMinY 10 and columnMaxY 50 give a
                                // threshold of 30000.
                                if (columnY[cursorSlot] < ((columnMaxY + columnMinY) * 1000
                                        >> 1)) {
                                    tile = bottomIndex[cursorSlot];
                                    // settleForward false makes the column move down to columnMinY in
                                    // the loop below rather than up to columnMaxY.
                                    settleForward[cursorSlot] = false;
                                }
                                stoppedTiles[cursorSlot][currentRound] = reelTiles[cursorSlot][tile];
                                cursorSlot++;
                                // After the fourth column the round is scored: 25 points per
                                // column matching targetTiles, so 100 is a full match.
                                if (cursorSlot >= 4) {
                                    cursorSlot = 0;
                                    int points = 0;
                                    for (int row = 0; row < 4; row++) {
                                        if (stoppedTiles[row][currentRound] == targetTiles[row][currentRound]) {
                                            points += 25;
                                        }
                                    }
                                    roundPoints[currentRound] = points;
                                    pointsSum += points;
                                    setPercent(pointsSum / (currentRound + 1));
                                    // currentRound is not advanced here. Only the fourth round
                                    // sets lastStopMade and the shorter 500 ms timer.
                                    if ((currentRound + 1) == 4) {
                                        lastStopMade = true;
                                        startTimer(500);
                                    } else {
                                        startTimer(1500);
                                        lastStopMade = false;
                                        needsRefresh = true;
                                    }
                                }
                            }
                            // Columns from cursorSlot on keep spinning. Stopped columns ease up to
                            // columnMaxY when locked, otherwise down to columnMinY, and both clamp at
                            // their target.
                            for (int slot = 0; slot < 4; slot++) {
                                if (slot >= cursorSlot
                                        && !waitActive) {
                                    if (!waitActive) {
                                        columnY[slot] = (int) (columnY[slot] + ((((elapsed * slotSpeeds[slot]) * 30) / 1000) / 100));
                                        autoPlay = true;
                                        if (columnY[slot] > (columnMaxY * 1000)) {
                                            // Wrapping subtracts the columnMaxY-columnMinY span and
                                            // steps the tile index cyclically over 0 to 3, keeping
                                            // the previous tile in bottomIndex.
                                            columnY[slot] -= (columnMaxY - columnMinY) * 1000;
                                            bottomIndex[slot] = topIndex[slot];
                                            topIndex[slot] = topIndex[slot] + 1;
                                            if (topIndex[slot] >= 4) {
                                                topIndex[slot] = 0;
                                            }
                                        }
                                    }
                                } else if (settleForward[slot]) {
                                    if (columnY[slot] < (columnMaxY * 1000)) {
                                        columnY[slot] = (int) (columnY[slot] + ((((elapsed * slotSpeeds[slot]) * 30) / 1000) / 100));
                                        if (columnY[slot] >= (columnMaxY * 1000)) {
                                            columnY[slot] = (columnMaxY * 1000);
                                            if (lastStopMade) {
                                                showFinalMessage();
                                            }
                                        }
                                    }
                                } else if (columnY[slot] > (columnMinY * 1000)) {
                                    columnY[slot] = (int) (columnY[slot] - ((((elapsed * slotSpeeds[slot]) * 30) / 1000) / 100));
                                    if (columnY[slot] <= (columnMinY * 1000)) {
                                        columnY[slot] = (columnMinY * 1000);
                                        if (lastStopMade) {
                                            showFinalMessage();
                                        }
                                    }
                                }
                            }
                            // Entering column phase 1 adds 5000 to remainingTime and shows it through
                            // displayTime. stopPhaseOver is cleared so this happens once.
                            if (stopPhaseOver && !waitActive) {
                                columnPhase = 1;
                                remainingTime += 5000;
                                displayTime = remainingTime;
                                stopPhaseOver = false;
                            }
                            return;
                        case 1:
                            // fill every empty cell, then score the rounds that were left unfinished
                            for (int column = 0; column < 4; column++) {
                                for (int row = 0; row < 4; row++) {
                                    if (stoppedTiles[row][column] != -1) {
                                        reelTiles[row][column] = stoppedTiles[row][column];
                                    } else {
                                        int tile;
                                        if (column == currentRound) {
                                            tile = topIndex[row];
                                            if (columnY[row] < (((columnMaxY + columnMinY) * 1000) >> 1)) {
                                                tile = bottomIndex[row];
                                            }
                                        } else {
                                            tile = reelTiles[row][GameUtil.random(4)];
                                            // This loop ends only if the row's four reelTiles entries
                                            // are not all equal to targetTiles[row][column].
                                            while (tile == targetTiles[row][column]) {
                                                tile = reelTiles[row][GameUtil.random(4)];
                                            }
                                        }
                                        reelTiles[row][column] = tile;
                                    }
                                }
                            }
                            for (int round = currentRound; round < 4; round++) {
                                boolean incomplete = false;
                                for (int row = 0; row < 4; row++) {
                                    if (stoppedTiles[row][round] == -1) {
                                        incomplete = true;
                                        break;
                                    }
                                }
                                if (!incomplete) {
                                    break;
                                }
                                int points = 0;
                                for (int row = 0; row < 4; row++) {
                                    if (stoppedTiles[row][round] == targetTiles[row][round]) {
                                        points += 25;
                                    }
                                }
                                roundPoints[round] = points;
                                pointsSum += points;
                                setPercent(pointsSum / (round + 1));
                            }
                            // After this, currentRound is 4, so case 2 writes to column 4 of
                            // stoppedTiles and targetTiles. Those arrays must be at least 5 wide.
                            currentRound = 4;
                            for (int slot = 0; slot < 4; slot++) {
                                columnY[slot] = (columnMaxY * 1000);
                                topIndex[slot] = 0;
                                settleForward[slot] = true;
                            }
                            cursorSlot = 0;
                            columnPhase = 2;
                            startTimer(500);
                            assignTiles();
                            return;
                        case 2:
                            if (!waitActive && (0x100020 & pressed) > 0) {
                                int row;
                                updateState(38, false);
                                settleForward[0] = true;
                                if (columnY[0] < (((columnMaxY + columnMinY) * 1000) >> 1)) {
                                    settleForward[0] = false;
                                }
                                for (row = 1; row < 4; row++) {
                                    settleForward[row] = settleForward[0];
                                }
                                for (row = 0; row < 4; row++) {
                                    if (settleForward[row]) {
                                        stoppedTiles[row][currentRound] = reelTiles[row][topIndex[row]];
                                    } else {
                                        stoppedTiles[row][currentRound] = reelTiles[row][bottomIndex[row]];
                                    }
                                }
                                // shownRound is the round whose pattern is shown. The check reads
                                // settleForward[cursorSlot], which is 0 here because case 1 reset it.
                                shownRound = bottomIndex[0];
                                if (settleForward[cursorSlot]) {
                                    shownRound = topIndex[0];
                                }
                                for (row = 0; row < 4; row++) {
                                    targetTiles[row][currentRound] = targetTiles[row][shownRound];
                                }
                                // Shown percentage is the mean of scorePercent and that round's score,
                                // halved by a shift: 80 and 50 give 65.
                                setPercent((scorePercent + roundPoints[shownRound]) >> 1);
                                sprites[10].startMove(500, 500);
                                startTimer(1000);
                                addText(getText(400), 0, font, textX, 88, 26, -1, 1000, 16776960, 2, 17);
                                lastStopMade = true;
                                needsRefresh = false;
                            }
                            // columns still moving towards their stop position
                            int moving = 4;
                            for (int slot = 0; slot < 4; slot++) {
                                if (waitActive) {
                                    if (settleForward[slot]) {
                                        if (columnY[slot] < (columnMaxY * 1000)) {
                                            columnY[slot] = (int) (columnY[slot] + (((finalColumnSpeed * elapsed) * 30) / 1000) / 100);
                                            if (columnY[slot] >= (columnMaxY * 1000)) {
                                                columnY[slot] = (columnMaxY * 1000);
                                                if (lastStopMade) {
                                                    moving--;
                                                }
                                            }
                                        }
                                    } else if (columnY[slot] > (columnMinY * 1000)) {
                                        columnY[slot] = (int) (columnY[slot] - (((finalColumnSpeed * elapsed) * 30) / 1000) / 100);
                                        if (columnY[slot] <= (columnMinY * 1000)) {
                                            columnY[slot] = (columnMinY * 1000);
                                            if (lastStopMade) {
                                                moving--;
                                            }
                                        }
                                    }
                                } else if (!waitActive) {
                                    columnY[slot] = (int) (columnY[slot] + (((finalColumnSpeed * elapsed) * 30) / 1000) / 100);
                                    autoPlay = true;
                                    if (columnY[slot] > (columnMaxY * 1000)) {
                                        columnY[slot] -= (columnMaxY - columnMinY) * 1000;
                                        bottomIndex[slot] = topIndex[slot];
                                        topIndex[slot] = topIndex[slot] + 1;
                                        if (topIndex[slot] >= 4) {
                                            topIndex[slot] = 0;
                                        }
                                    }
                                }
                            }
                            if (moving == 0) {
                                finalPhaseOver = true;
                                startTimer(500);
                            }
                            if (finalPhaseOver && !waitActive) {
                                copyRowFrom(shownRound, playerIndex);
                                startTimer(2500);
                                state = 4;
                                finalPhaseOver = false;
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                }
            case 4:
                if (waitActive && (!waitActive || (pressed & 1048608) <= 0)) {
                    if (waitActive) {
                        return;
                    }
                } else {
                    waitActive = false;
                }
                state = 5;
                break;
            case 5:
                showResult(elapsed, event, held, pressed);
                break;
            case 6:
                if (updateIntro(elapsed, event, held, pressed)) {
                    return;
                }
                state = 7;
                break;
            case 7:
                if (updateDialog(elapsed, event, held, pressed)) {
                    return;
                }
                checkStageEnd(elapsed, event, held, pressed);
                break;
            case 8:
                updateRoundState(elapsed, event, held, pressed);
                break;
            default:
                break;
        }
    }


    /**
     * Records round index's four tiles into answerRecord[topIndex]. Negative cells are stored as
     * -1. index -1 clears the record, -2 fills it with one random value from 0 to 5, and other
     * negatives leave it unchanged.
     */
    public static final void copyRowFrom(int index, int player) {
        int i;
        if (index >= 0) {
            for (i = 0; i < 4; i++) {
                if (stoppedTiles[i][index] >= 0) {
                    answerRecord[player][i] = stoppedTiles[i][index];
                } else {
                    answerRecord[player][i] = -1;
                }
            }
        } else if (index == -1) {
            for (i = 0; i < 4; i++) {
                answerRecord[player][i] = -1;
            }
        } else if (index == -2) {
            int randomValue = GameUtil.random(6);
            for (i = 0; i < 4; i++) {
                answerRecord[player][i] = randomValue;
            }
        }
    }


    /**
     * Same outer state machine as updateColumnsStage, but state 3 runs the repeat-the-sequence game
     * through tunePhase: 0 playback, 1 input, 2 next round.
     */
    public final void updateNotesStage(long elapsed, int event, long held, long pressed) {
        switch (state) {
            case 0:
                startLevel(event);
                initTune();
                break;
            case 1:
                if (handleListInput(elapsed, event, held, pressed)) {
                    return;
                }
                sprites[5] = new Sprite(176, gradeY + 40, 176 - gradeImages[animTick / 3].getWidth() * 3 / 4, gradeY, 700, 500, 36);
                state = 2;
                break;
            case 2:
                if (tick(elapsed, event, held, pressed)) {
                    return;
                }
                updateCountdown(elapsed, false);
                break;
            case 3:
                if (waitActive) {
                    return;
                }
                if (tunePhase == 1 && !tickRoundTimer(elapsed)) {
                    return;
                }
                switch (tunePhase) {
                    case 0:
                        // play back the sequence, one note every 1200 ms
                        tuneTimer = (int) (tuneTimer + elapsed);
                        // Each note lights for 800 ms of its 1200 ms slot. noteIndex is 1-based:
                        // note 2 lights from 1200 to 2000 ms.
                        if (tuneTimer < (((noteIndex - 1) * 1200) + 800)) {
                            noteLit = true;
                        } else {
                            noteLit = false;
                        }
                        if (tuneTimer > (noteIndex * 1200)) {
                            noteIndex++;
                            if (sequenceNotes[noteIndex] >= 0) {
                                updateState(33 + sequenceNotes[noteIndex], false);
                            }
                            if (sequenceNotes[noteIndex] == -1) {
                                clearTexts();
                                addText(new StringBuffer().append(getText(410)).append(helpText).append(getText(412)).append(helpText).append("(").append(tuneLength).append(" ").append(getText(415)).append(")").toString(), 0, font, textX, 88, 100, 1250, 0, 16776960, 4, 17);
                                noteLit = false;
                                tuneTimer = 0;
                                noteIndex = 1;
                                tunePhase = 1;
                            }
                        }
                        return;
                    case 1:
                        tuneTimer = (int) (tuneTimer + elapsed);
                        if (tuneTimer > (lastInputTime + 350)) {
                            noteLit = false;
                        }
                        // A pressed note is checked 400 ms after input, and noteLit lights it
                        // for the first 350 ms. Until then further presses are ignored.
                        if (pressPending && tuneTimer > (((lastInputTime + 350) + 50))) {
                            noteIndex++;
                            pressPending = false;
                            noteLit = false;
                            lastInputTime = 0;
                            boolean correct = true;
                            for (int note = 1; note <= noteIndex - 1; note++) {
                                if (sequenceNotes[note] != answerNotes[note]) {
                                    correct = false;
                                }
                            }
                            if (!correct) {
                                clearTexts();
                                addText(getText(413), 0, font, textX, 88, 26, -1, 0, 16776960, 2, 17);
                                noteLit = false;
                                startTimer(2500);
                                state = 4;
                            } else if (noteIndex == tuneLength + 1) {
                                setPercent(GameUtil.max(((tuneLength - 2) * 125) / 10, 1));
                                noteLit = false;
                                // Round length 10 is the last, so the count shown is tuneLength-1
                                // out of 8.
                                if (tuneLength >= 10) {
                                    addText(getText(414), 0, font, textX, 88, 26, -1, 0, 16776960, 2, 17);
                                    startTimer(2500);
                                    state = 4;
                                } else {
                                    clearTexts();
                                    addText(new StringBuffer().append(getText(411)).append(" ").append(getText(412)).append(helpText).append(" (").append((tuneLength - 2) + 1).append("/").append(8).append(")").toString(), 0, font, textX, 88, 100, 1500, 0, 16776960, 4, 17);
                                    startTimer(1200);
                                    tunePhase = 2;
                                    nextTune();
                                }
                            }
                        }
                        if (!pressPending) {
                            boolean isInput = false;
                            if ((pressed & 262148) > 0) {
                                answerNotes[noteIndex] = 0;
                                isInput = true;
                            }
                            if ((pressed & 131136) > 0) {
                                answerNotes[noteIndex] = 1;
                                isInput = true;
                            }
                            if ((pressed & 524544) > 0) {
                                answerNotes[noteIndex] = 2;
                                isInput = true;
                            }
                            if ((pressed & 65552) > 0) {
                                answerNotes[noteIndex] = 3;
                                isInput = true;
                            }
                            if (isInput) {
                                updateState(33 + answerNotes[noteIndex], false);
                                lastInputTime = tuneTimer;
                                noteLit = true;
                                pressPending = true;
                            }
                        }
                        return;
                    case 2:
                        if (tuneLength == 2) {
                            nextTune();
                            startTimer(2000);
                        }
                        if (!waitActive) {
                            tunePhase = 0;
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case 4:
                // A press of the keys in 1048608 with bit 1 clear leaves the wait. With waitActive
                // false it moves on at once.
                if (waitActive && (!waitActive || (pressed & 1048608) <= 0 || (pressed & 1) > 0)) {
                    if (waitActive) {
                        return;
                    }
                } else {
                    waitActive = false;
                }
                state = 5;
                break;
            case 5:
                showResult(elapsed, event, held, pressed);
                break;
            case 6:
                if (updateIntro(elapsed, event, held, pressed)) {
                    return;
                }
                state = 7;
                break;
            case 7:
                if (updateDialog(elapsed, event, held, pressed)) {
                    return;
                }
                checkStageEnd(elapsed, event, held, pressed);
                break;
            case 8:
                updateRoundState(elapsed, event, held, pressed);
                break;
            default:
                break;
        }
    }


    /**
     * Returns false once the intro is dismissed by a press, or right away when waitActive is false,
     * and then rebuilds panel 5 with no delay.
     */
    public static final boolean updateIntro(long elapsed, int event, long held, long pressed) {
        blinkPhase = (int) (blinkPhase + elapsed);
        if (blinkPhase >= 250) {
            blinkPhase = -250;
        }
        if ((pressed & 1048608) > 0 && (pressed & 1) <= 0 || !waitActive) {
            clearTexts();
            sprites[5] = new Sprite(176, gradeY + 40, 176 - gradeImages[animTick / 3].getWidth() * 3 / 4, gradeY, 700, 0, 36);
            return false;
        }
        return true;
    }


    public final boolean updateDialog(long elapsed, int event, long held, long pressed) {
        // The result text is built once, when panel 5 first reaches state 2. resultTextShown stops it being
        // rebuilt every frame.
        if (sprites[5].state == 2 && !resultTextShown) {
            String text = getText(341 + (GameUtil.rank(stageScores[playerIndex][event & 4095]) * 2) + GameUtil.random(2));
            if (!careerMode) {
                text = new StringBuffer().append(text).append(helpText).append(getText(409)).toString();
            }
            startScroll(text, 16, getFontHeight() * 2, 1);
            resultTextShown = true;
        }
        if (!overlaysHidden) {
            return false;
        }
        // Leaves overlaysHidden set, and the dialog running, only until panels 5 and 3 have both reached
        // state 5. When this level is the last of several, panel 5 alone decides.
        if (!((playerCount != 1 && playerIndex == playerCount - 1 || sprites[5].state != 5 || sprites[3].state != 5)
                && (playerCount <= 1 || playerIndex != playerCount - 1 || sprites[5].state != 5))) {
            overlaysHidden = false;
            return false;
        }
        if (!careerMode) {
            if (sprites[2].state == 2) {
                // count the shown percentage up towards the scorePercent value
                if (progress[event & 4095] <= (scorePercent * 1000)) {
                    int index = event & 4095;
                    progress[index] = (int) (progress[index] + (25 * elapsed));
                }
                if (!gaugeDone[event & 4095] && progress[event & 4095] >= (scorePercent * 1000)) {
                    progress[event & 4095] = scorePercent * 1000;
                    addText(new StringBuffer().append(getText(371)).append(" ").append(scorePercent).append("%").toString(), 0, font, textX, sprites[2].x + 14, ((sprites[2].y + 47) + 3) + 12, -1, 0, 16776960, 2, 17);
                    gaugeDone[event & 4095] = true;
                }
            } else if (sprites[2].state > 2) {
                progress[event & 4095] = scorePercent * 1000;
            }
        }
        if (sprites[5].state == 4) {
            return true;
        }
        adjustScroll(held);
        boolean backPressed = (pressed & 1) > 0;
        if (scoresLocked || (!waitActive && (pressed & 1048608) > 0 && (pressed & 1) <= 0) || (!waitActive && backPressed)) {
            if (backPressed) {
                retryRequested = true;
            }
            scoresLocked = false;
            if ((careerMode || gaugeDone[event & 4095]) && sprites[5].state >= 2) {
                listState = 0;
                stageHelpShown = false;
                if (sprites[5].state <= 2) {
                    sprites[5].startMove(350, 0);
                    if (!careerMode) {
                        sprites[2].startMove(350, 150);
                        // stageSprites is indexed from stage 1, so the low bits of stage must be
                        // at least 1 here.
                        stageSprites[(event & 4095) - 1].startMove(250, 250);
                    }
                    clearTexts();
                    if (playerCount <= 1 || playerIndex != playerCount - 1) {
                        sprites[3].startMove(350, 300);
                    }
                }
            } else {
                gaugeDone[event & 4095] = true;
                progress[event & 4095] = scorePercent * 1000;
                sprites[5].update();
                if (!careerMode) {
                    try {
                        sprites[2].update();
                        stageSprites[(event & 4095) - 1].update();
                        addText(new StringBuffer().append(getText(371)).append(" ").append(scorePercent).append("%").toString(), 0, font, textX, sprites[2].x + 14, ((sprites[2].y + 47) + 3) + 12, -1, 0, 16776960, 2, 17);
                    } catch (Exception e) {
                    }
                }
                sprites[3].update();
            }
        }
        return true;
    }


    public static final boolean updateCursor(long elapsed, int event, long held, long pressed) {
        if (colorChosen) {
            return false;
        }
        colorCycleTimer = (int) (colorCycleTimer - elapsed);
        if (colorCycleTimer < 0) {
            colorCycleTimer = 150;
            cyclingColor++;
            if (cyclingColor >= optionCounts[achievements[12]]) {
                cyclingColor = 0;
            }
        }
        if (waitActive) {
            return true;
        }
        if ((pressed & 1048608) > 0 && (pressed & 1) <= 0) {
            // -1 means no choice made: the cycling colour is taken
            if (choiceIndex[playerIndex] == -1) {
                buildColorPalette(cyclingColor);
            } else {
                buildColorPalette(choiceIndex[playerIndex]);
            }
            sprites[9].startMove(400, 0);
            clearTexts();
            colorChosen = true;
            return false;
        } else if ((pressed & 131136) > 0) {
            choiceIndex[playerIndex] = choiceIndex[playerIndex] + 1;
            if (choiceIndex[playerIndex] >= optionCounts[achievements[12]]) {
                choiceIndex[playerIndex] = -1;
            }
        } else if ((pressed & 65552) > 0) {
            choiceIndex[playerIndex] = choiceIndex[playerIndex] - 1;
            if (choiceIndex[playerIndex] < -1) {
                choiceIndex[playerIndex] = optionCounts[achievements[12]] - 1;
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


    public static final boolean handleListInput(long elapsed, int event, long held, long pressed) {
        if (listState == 0 || !finished) {
            return false;
        }
        if ((listState == 1 || listState == 2) && !waitActive && (pressed & 1048608) > 0 && (pressed & 1) <= 0) {
            listState = 0;
            stageHelpShown = false;
            return false;
        }
        adjustScroll(held);
        return true;
    }


  public static final void drawPathStage(Graphics g, int mode)
  {
    g.setClip(boardLeft, baseY, boardWidth, boardHeight);
    g.drawImage(backdrops[backdropIndex], 0, 72, 0x14);
    drawPathMarks(g, playerIndex, true, 0);
    drawCardCounts(g, playerIndex, 0);
    if(state == 6 && careerMode)
    {
      drawTrophy(g, mode);
    }
    if(state == 4 && careerMode)
    {
      return;
    }
    if(overlaysHidden)
    {
      return;
    }
    // The marker and HUD are drawn only while state is 2, 3 or 4, and not in state 4 in career
    // mode.
    if(state >= 5 || state < 2)
    {
      return;
    }
    g.setClip(0, 0, 176, 204);
    // gap shrinks as proximityStep grows, so the four arms of the crosshair move in toward the marker as
    // it nears a target.
    int gap = 4 - proximityStep;
    // Each arm is drawn twice, one pixel apart, in crosshairColors then crosshairShadeColors, to give a two-tone line;
    // proximityStep must be a valid index into both arrays.
    g.setColor(crosshairColors[proximityStep]);
    g.drawLine(boardLeft + markerX + 2 + gap, baseY + markerY - 1, boardLeft + markerX + 6 + 1 + gap, baseY + markerY - 1);
    g.drawLine(boardLeft + markerX - 3 - gap, baseY + markerY - 1, boardLeft + markerX - 8 - gap, baseY + markerY - 1);
    g.drawLine(boardLeft + markerX - 1, baseY + markerY + 2 + gap, boardLeft + markerX - 1, baseY + markerY + 6 + 1 + gap);
    g.drawLine(boardLeft + markerX - 1, baseY + markerY - 3 - gap, boardLeft + markerX - 1, baseY + markerY - 8 - gap);
    g.setColor(crosshairShadeColors[proximityStep]);
    g.drawLine(boardLeft + markerX + 2 + gap, baseY + markerY, boardLeft + markerX + 6 + 1 + gap, baseY + markerY);
    g.drawLine(boardLeft + markerX - 3 - gap, baseY + markerY, boardLeft + markerX - 8 - gap, baseY + markerY);
    g.drawLine(boardLeft + markerX, baseY + markerY + 2 + gap, boardLeft + markerX, baseY + markerY + 6 + 1 + gap);
    g.drawLine(boardLeft + markerX, baseY + markerY - 3 - gap, boardLeft + markerX, baseY + markerY - 8 - gap);
    if(cooldown > 150)
    {
      g.setClip(boardLeft + markerX - 8, (baseY + markerY) - 22, markerImage.getWidth() >> 1, markerImage.getHeight());
      g.drawImage(markerImage, (boardLeft + markerX - 8) - markerImage.getWidth() / 2, baseY + markerY - 22, 0x14);
    } else
    {
      g.setClip(boardLeft + markerX - 9, (baseY + markerY) - 23, markerImage.getWidth() >> 1, markerImage.getHeight());
      g.drawImage(markerImage, boardLeft + markerX - 9, baseY + markerY - 23, 0x14);
    }
    g.setClip(0, 0, 176, 204);
    return;
  }

	public final void drawTraceStage(Graphics g, int mode)
	{
		drawStrokes(g, playerIndex, true);
    g.setClip(boardLeft, baseY, boardWidth, boardHeight);
    g.drawImage(backdrops[backdropIndex], boardLeft, baseY, 0x14);
		drawPathMarks(g, playerIndex, false, 0);
    drawCardCounts(g, playerIndex, 0);
    if(state == 6 && careerMode)
    {
      drawTrophy(g, mode);
    }
    if(state == 4 && careerMode)
    {
      return;
    }
    if(overlaysHidden)
    {
      return;
    }
    if(state >= 5 || state < 2)
    {
      return;
    }
    drawStatusPanel(g);
    if(colorChosen)
    {
      // lag is how far prevEdgePos trails currentEdgePos; subtracting it from a position moves the
      // marker back along the bar.
      int lag = currentEdgePos - prevEdgePos;
      // The hint is hidden only when prevEdgePos has reached 100000 and strokeEdges holds exactly one
      // more entry than strokeGrades.
      if(prevEdgePos < 100000 || strokeEdges[playerIndex].size() - 1 != strokeGrades[playerIndex].size())
      {
        int hintW = hintSheet.getWidth();
        int hintH = hintSheet.getHeight() >> 1;
        int anchor = 0;
        // Maps contourHeight, scaled by 1000*100, onto half the board height; for example 50000
        // with boardHeight 100 gives 50000*50/100000 = 25 px.
        int hintDy = (contourHeight + traceWindow / 4) * (boardHeight >> 1) / 1000 / 100;
        if(arrowDir[playerIndex] == 1)
        {
          anchor = 8;
          hintDy = (contourHeight - traceWindow / 4) * (boardHeight >> 1) / 1000 / 100;
        }
        int hintX = (boardLeft + barInset + ((Math.max(0, currentEdgePos - lag) * (boardWidth - barRightInset - barInset)) / 100000 - frameAnchorX[anchor] + 15)) - 3;
        int hintY = baseY + (hintSheet.getHeight() >> 1) + (boardHeight >> 1) + hintDy - frameAnchorY[anchor] - hintH - 6;
        g.setClip(hintX, hintY, hintW, hintH);
        // The hint sheet holds two frames stacked vertically; shifting up by arrowDir*hintH selects
        // frame 0 or 1 inside the clip.
        g.drawImage(hintSheet, hintX, hintY - arrowDir[playerIndex] * hintH, 20);
      }
      // traceMarkerImage is a strip of 9 equal frames side by side; traceMarkerFrame picks one and must stay in
      // 0..8.
      int frameW = traceMarkerImage.getWidth() / 9;
      int frameH = traceMarkerImage.getHeight();
      int traceX = (boardLeft + barInset + ((Math.max(0, traceMarkerPos - lag) * (boardWidth - barRightInset - barInset)) / 100000 - frameAnchorX[traceMarkerFrame] + 15));
      int traceY = baseY + (traceMarkerImage.getHeight() >> 1) + (boardHeight >> 1) + traceHeight[playerIndex] * (boardHeight >> 1) / 1000 / 100 - frameAnchorY[traceMarkerFrame] - (frameH >> 1);
      g.setClip(traceX, traceY, frameW, frameH);
      g.drawImage(traceMarkerImage, traceX - (traceMarkerFrame * frameW), traceY, 20);
      if(state == 3 && arrowDir[playerIndex] == 1)
      {
        g.setClip(0, 0, 176, 204);
        if(arrowDir[playerIndex] == 1)
        {
          g.setColor(palette[choiceIndex[playerIndex]]);
        } else
        {
          g.setColor(0xffffff);
        }
        int trailX = traceX + frameAnchorX[traceMarkerFrame];
        int trailY = traceY + frameAnchorY[traceMarkerFrame];
        // Fewer repeats as traceGrade grows; once 9*traceGrade/8 reaches 4 the inner loop draws
        // nothing.
        int repeats = 4 - (9 * traceGrade) / 4 / 2;
        // trail of single points drawn to the left of the item
        for(int step = 0; step < 15; step++)
        {
          // phase runs 0..16 across the 15 steps.
          int phase = (9 * step * 2) / 15;
          int drop = (step * (9 + trailSlope)) / 15;
          for(int repeat = 0; repeat < repeats; repeat++)
          {
            int dy = GameUtil.random(phase) - drop;
            g.drawLine(trailX - step, trailY + dy, trailX - step, trailY + dy);
          }
        }
      }
    }
  }

  private static void drawStatusPanel(Graphics g)
  {
    // Once the colour is chosen the panel waits for sprite 9 to arrive; with no sprite 9 nothing
    // is drawn.
    if(sprites[9] != null && (!colorChosen || sprites[9].arrived))
    {
      int panelY = sprites[9].y;
      int halfHeight = 0;
      g.setClip(0, 0, 176, 204);
      g.setColor(2236962);
      g.fillRect(72, (panelY + 3) - 2 + 2, 34, 32);
      if(choiceIndex[playerIndex] == -1)
      {
        g.setColor(palette[cyclingColor]);
        g.fillRect(74, panelY + 3 + 2, 30, 28);
        drawText(g, textX, font, "?", 88, (panelY + 20) - (getFontHeight() >> 1), 17);
      } else
      {
        g.setColor(palette[choiceIndex[playerIndex]]);
        g.fillRect(74, panelY + 3 + 2, 30, 28);
      }
      halfHeight = arrowSprite.getHeight() >> 1;
      arrowSprite.setFrame(1);
      arrowSprite.draw(g, 109, (panelY + 20) - halfHeight);
      arrowSprite.setFrame(3);
      arrowSprite.draw(g, 67 - (arrowSprite.getWidth()), (panelY + 20) - halfHeight);
    }
  }

  public static final void drawColumnsStage(Graphics g, int mode)
  {
    g.setClip(boardLeft, baseY, boardWidth, boardHeight);
    drawStrokes(g, playerIndex, false);
    g.setClip(0, 0, 176, 204);
    g.setColor(0xffff00);
    boolean showCross[] = new boolean[4];
    for(int column = 0; column < 4; column++)
    {
      showCross[column] = false;
      int stopped = stoppedTiles[column][currentRound];
      int target = targetTiles[column][currentRound];
      // Tiles are drawn only for rounds 0..3 and never while columnPhase is 2; before the reveal
      // (state 3) the slot under the cursor is left blank unless flashOn, waitActive or a column
      // phase other than 0 forces it.
      if(currentRound < 4 && (column != cursorSlot && state == 3 || state > 3 || flashOn || waitActive || columnPhase != 0) && columnPhase != 2)
      {
        int targetFrame = tileH * target;
        int tileX = tileOffsetX[targetTiles[0][currentRound]];
        int tileY = tileOffsetY[targetTiles[column][currentRound]];
        g.setClip(Math.max(boardLeft + tileX, boardLeft) + column * tileW, baseY + tileY, tileW, tileH);
        g.drawImage(tileSheet, boardLeft + tileX, (baseY + tileY) - targetFrame, 20);
      }
      boolean revealed = state > 3;
      // before the reveal the answers blink every 250 ms
      if((waitActive || revealed) && ((waitElapsed % 500L) / 250L == 0L || revealed))
      {
        if(stoppedTiles[column][currentRound] >= 0)
        {
          int tileX;
          int tileY;
          if(currentRound < 4)
          {
            if(stoppedTiles[column][currentRound] >= 0)
            {
              tileX = tileOffsetX[stoppedTiles[column][currentRound]];
              tileY = tileOffsetY[stoppedTiles[column][currentRound]];
            } else
            {
              tileX = tileOffsetX[targetTiles[0][0]];
              tileY = tileOffsetY[targetTiles[column][0]];
            }
          } else
          {
            tileX = tileOffsetX[stoppedTiles[0][currentRound]];
            tileY = tileOffsetY[stoppedTiles[column][currentRound]];
          }
          // tileSheet is a vertical strip of tileH-high frames indexed by the cell value.
          int frameOffset = tileH * (stopped * 1);
          g.setClip(Math.max(boardLeft + tileX, boardLeft) + column * tileW, baseY + tileY, tileW, tileH);
          g.drawImage(tileSheet, boardLeft + tileX, (baseY + tileY) - frameOffset, 20);
        } else
        if(columnPhase == 0 || columnPhase == 2 && finalPhaseOver || revealed)
        {
          showCross[column] = true;
        }
      }
    }
    g.setClip(boardLeft, baseY, boardWidth, boardHeight);
    g.drawImage(backdrops[backdropIndex], 0, 72, 20);
    for(int column = 0; column < 4; column++)
    {
      if(showCross[column])
      {
        g.setClip(boardLeft + crossX + column * tileW, baseY + crossY, tileW, tileH);
        g.drawImage(crossImage, boardLeft + crossX, baseY + crossY, 20);
      }
    }

    drawPathMarks(g, playerIndex, false, 0);
    drawCardCounts(g, playerIndex, 0);
    if(state == 6 && careerMode)
    {
      drawTrophy(g, mode);
    }
    if(state == 4 && careerMode)
    {
      return;
    }
    if(overlaysHidden)
    {
      return;
    }
    if(state >= 5 || state < 2)
    {
      return;
    }
    // The column panel hangs off sprite 10, which must exist once this point is reached.
    int panelY = sprites[10].y;
    g.setClip(0, 0, 176, 204);
    g.setColor(2236962);
    g.fillRect((sprites[10].x - 63 + 6) - 2, (sprites[10].y + 5) - 2, 120, 34);
    g.setClip(0, panelY + 5, 176, 30);
    g.setColor(15592170);
    int cursorX = sprites[10].x - 63 + 6;
    int cursorY = sprites[10].y + 5;
    for(int slot = 0; slot < 4; slot++)
    {
      g.fillRect(cursorX, cursorY, 28, 30);
      cursorX += 29;
    }

    for(int column = 0; column < 4; column++)
    {
      int sheetX = column * tileW;
			int centerY = columnY[column] / 1000;
      if(currentRound < 4)
      {
        int top = centerY - tileH - (30 - tileH >> 1);
        int topFrame = tileH * (reelTiles[column][topIndex[column]] * 1);
        g.setClip(0, panelY + 5, 176, columnMaxY);
        g.clipRect(columnX[column], top + panelY + 5, 28, tileH);
        g.drawImage(tileSheet, columnX[column] - sheetX, top + panelY + 5 - topFrame, 20);
        int bottom = centerY + (30 - tileH >> 1);
        int bottomFrame = tileH * (reelTiles[column][bottomIndex[column]] * 1);
        g.setClip(0, panelY + 5, 176, columnMaxY);
        g.clipRect(columnX[column], bottom + panelY + 5, 28, tileH);
        g.drawImage(tileSheet, columnX[column] - sheetX, bottom + panelY + 5 - bottomFrame, 20);
      } else
      {
        if(reelTiles[column][topIndex[column]] == -1)
				{
          int top = centerY - tileH - (30 - tileH >> 1);
          g.setClip(0, panelY + 5, 176, columnMaxY);
          g.clipRect(columnX[column], top + panelY + 5, 28, tileH);
          g.drawImage(crossImage, columnX[column] - sheetX, top + panelY + 5, 20);
        } else
        {
          int top = centerY - tileH - (30 - tileH >> 1);
          int frame = tileH * (reelTiles[column][topIndex[column]] * 1);
          g.setClip(0, panelY + 5, 176, columnMaxY);
          g.clipRect(columnX[column], top + panelY + 5, 28, tileH);
          g.drawImage(tileSheet, columnX[column] - sheetX, top + panelY + 5 - frame, 20);
        }
        if(reelTiles[column][bottomIndex[column]] == -1)
        {
          int bottom = centerY + (30 - tileH >> 1);
          g.setClip(0, panelY + 5, 176, columnMaxY);
          g.clipRect(columnX[column], bottom + panelY + 5, 28, tileH);
          g.drawImage(crossImage, columnX[column] - sheetX, bottom + panelY + 5, 20);
        } else
        {
          int bottom = centerY + (30 - tileH >> 1);
          int frame = tileH * (reelTiles[column][bottomIndex[column]] * 1);
          g.setClip(0, panelY + 5, 176, columnMaxY);
          g.clipRect(columnX[column], bottom + panelY + 5, 28, tileH);
          g.drawImage(tileSheet, columnX[column] - sheetX, bottom + panelY + 5 - frame, 20);
        }
      }
    }

    if(autoPlay || columnPhase > 0)
    {
      int l1 = arrowSprite.getWidth();
      arrowSprite.setFrame(0);
      g.setClip(0, 0, 176, 204);
      for(int k3 = 0; k3 < 4; k3++)
      {
        if(k3 == cursorSlot || currentRound == 4)
        {
          arrowSprite.draw(g, columnX[k3] - (l1 >> 1) + 14, panelY + 47 - 6 + 0 - 7);
        }
      }

    }
  }

		public static final void drawNotesStage(Graphics g, int mode)
	{
    int note = answerNotes[noteIndex];
    // With tunePhase 0 the shown direction comes from sequenceNotes instead of answerNotes.
    if(tunePhase == 0)
    {
      note = sequenceNotes[noteIndex];
    }
    drawStrokes(g, playerIndex, false);
    drawNotesBoard(g, playerIndex, noteLit, note);
    if(state == 6 && careerMode)
    {
      drawTrophy(g, mode);
    }
    if(state == 4 && careerMode)
    {
      return;
    }
    if(overlaysHidden)
    {
      return;
    }
    if(state >= 5 || state < 2)
    {
      return;
    }
    if(!noteLit)
    {
      return;
    }
    int halfHeight = arrowSprite.getHeight() >> 1;
    int halfWidth = arrowSprite.getWidth() >> 1;
		int dx = 0;
		int frame = 0;
		int dy = 0;
		switch(note)
		{
    case 0:
      frame = 0;
      dx = 0;
      dy = -10;
      break;

		case 1:
      frame = 1;
      dx = 20;
      dy = 0;
			break;
		case 2:
      frame = 2;
      dx = 0;
      dy = 10;
			break;
		case 3:
      frame = 3;
      dx = -20;
      dy = 0;
			break;
		default:
			break;
		}
    arrowSprite.setFrame(frame);
    arrowSprite.draw(g, boardLeft + (boardWidth >> 1) - halfWidth + dx, baseY + (boardHeight >> 1) - halfHeight + dy);
	}

  public static final void drawNotesBoard(Graphics g, int player, boolean lit, int note)
  {
    if(lit && note == 0)
    {
      drawColumnsRecord(g, player, -3);
      g.setClip(boardLeft, baseY, boardWidth, boardHeight);
      g.drawImage(backdrops[backdropIndex], boardLeft, baseY - (backdrops[backdropIndex].getHeight() >> 1), 20);
      drawPathMarks(g, player, false, -3);
      drawCardCounts(g, player, -3);
    } else
    if(lit)
    {
      drawColumnsRecord(g, player, 0);
      g.setClip(boardLeft, baseY, boardWidth, boardHeight);
      g.drawImage(backdrops[backdropIndex], boardLeft, baseY, 20);
      // In stage 3's input phase the note shown comes from the answer instead of the argument.
      if(tunePhase == 1 && stageNumber == 3)
      {
        note = answerNotes[noteIndex];
      }
      g.setClip(0, 0, 176, 204);
      switch(note)
      {
      case 1:
        if(stageNumber == 3)
        {
          g.drawImage(rightNoteIcon, boardLeft + iconX[1], baseY + iconY[1], 6);
        }
        break;
      case 2:
        g.drawImage(downNoteIcon, boardLeft + iconX[2], baseY + iconY[2], 20);
        break;
      case 3:
        g.drawImage(leftNoteIcon, boardLeft + iconX[3], baseY + iconY[3], 10);
        break;
      default:
        break;
      }
      drawPathMarks(g, player, false, 0);
      drawCardCounts(g, player, 0);
    } else
    {
      drawColumnsRecord(g, player, 0);
      g.setClip(boardLeft, baseY, boardWidth, boardHeight);
      g.drawImage(backdrops[backdropIndex], boardLeft, baseY, 20);
      drawPathMarks(g, player, false, 0);
      drawCardCounts(g, player, 0);
    }
  }

  public static final void drawCardCounts(Graphics g, int i, int j)
  {
    for(int k = 0; k < 3; k++)
    {
      if(missCountsByThird[i][k] > 0)
      {
        g.setClip(boardLeft + cardX[k], baseY + cardY[k] + j, cardWidth, cardHeight);
        g.drawImage(cardImage, boardLeft + cardX[k] - (missCountsByThird[i][k] - 1) * cardWidth, baseY + cardY[k] + j, 20);
      }
    }
    g.setClip(0, 0, 176, 204);
  }

  public final void startLevel(int i)
  {
    timeLeft = 0;
    timeLimit = 5000;
    bonusLevel = 0;
    scoresLocked = false;
    clearTexts();
    resultTextShown = false;
    clearCaches();
    progress[i & 0xFFF] = 0;
    gaugeDone[i & 0xFFF] = false;
    sprites[3] = new Sprite(0, 204, 0, 204, 600, 0, 20);
    // SPEED_TABLE holds seconds and remainingTime holds milliseconds.
    remainingTime = SPEED_TABLE[i & 0xFFF] * 1000;
    elapsed = 0;
    nextSecond = 0;
    lastStopMade = false;
    scorePercent = 0;
    pointsSum = 0;
    displayTime = 0;
    // overlaysHidden starts true, which stops the overlays above from drawing.
    overlaysHidden = true;
    if(consumeFlag(i))
    {
      slotFilled[(i & 0xFFF) - 1] = false;
			startScroll(getText(310 + (i & 0xFFF)), 16, 125, 0);
      stageHelpShown = true;
      state = 1;
    } else
    {
      stageHelpShown = false;
      listState = 0;
      sprites[5] = new Sprite(176, gradeY + 40, 176 - (gradeImages[animTick / 3].getWidth() * 3) / 4, gradeY, 700, 500, 36);
      state = 2;
    }
    // Miss counts survive a restart only in career mode.
    if(!careerMode)
    {
      for(int j = 0; j < 3; j++)
      {
        for(int l = 0; l < 4; l++)
        {
          missCountsByThird[l][j] = 0;
        }

      }

    }
  }


	/**
	 * Returns true at most once per slot: it clears the flag it tests. It needs finished and
	 * playerIndex 0, and level ids of 1 or more.
	 */
	public static final boolean consumeFlag(int i)
	{
    if(finished && slotFilled[(i & 0xFFF) - 1] && playerIndex == 0)
    {
      slotFilled[(i & 0xFFF) - 1] = false;
      return true;
    }
		return false;
	}


	public final void initLevel(int level) {
		cursorIndex = 0;
		enteredName = "";
		nameComplete = false;
		alphabet = getText(420);
		promptPrefix = new StringBuffer().append(getText(375)).append(" ").append(playerIndex + 1).append(helpText).append(getText(421)).toString();
		nameEntryText = promptPrefix;
		blinkOn = false;
		comboCount = 0;
		animTick = 3;
		clearTexts();
		resultTextShown = false;
		overlaysHidden = true;
		int i = 0;
		do {
			if (i >= 5) {
				break;
			}
			progress[i] = 0;
			gaugeDone[i] = false;
			i++;
		} while (true);
		clearCaches();
		// stageScores column 0 holds a total over four parts, so dividing by 4 gives the average. 80
		// is the badge threshold used throughout.
		if (stageScores[playerIndex][0] / 4 >= 80) {
			hasBadge[playerIndex] = true;
		} else {
			hasBadge[playerIndex] = false;
		}
		// Columns 1..4 map to tiers 0..3 at thresholds 80, 90 and 98, stored in stageGrades at
		// offset j-1.
		for (int j = 1; j < 5; j++) {
			if (stageScores[playerIndex][j] >= 98) {
				stageGrades[playerIndex][j - 1] = 3;
			} else if (stageScores[playerIndex][j] >= 90) {
				stageGrades[playerIndex][j - 1] = 2;
			} else if (stageScores[playerIndex][j] >= 80) {
				stageGrades[playerIndex][j - 1] = 1;
			} else {
				stageGrades[playerIndex][j - 1] = 0;
			}
		}
		// achievements[12] advances one step at a time, and only when the clear happens at the
		// backdropIndex equal to its current value. Clears on difficulties 0, 1 and 2 must therefore
		// come in that order.
		switch (achievements[12]) {
		case 0:
			if (backdropIndex == 0 && stageScores[playerIndex][0] / 4 >= 80) {
				achievements[12]++;
			}
			break;

		case 1:
			if (backdropIndex == 1 && stageScores[playerIndex][0] / 4 >= 80) {
				achievements[12]++;
			}
			break;

		case 2:
			if (backdropIndex == 2 && stageScores[playerIndex][0] / 4 >= 80) {
				achievements[12]++;
			}
			break;

		default:
			break;
		}
		if (stageScores[playerIndex][0] / 4 >= 80) {
			achievements[13]++;
		}
		int k = 0;
		do {
			if (k >= achievements.length) {
				break;
			}
			achievementsSnapshot[k] = achievements[k];
			k++;
		} while (true);
		int i1 = 1;
		do {
			if (i1 > 4) {
				break;
			}
			int badge = i1;
			switch (badges[badge - 1]) {
			case 0:
				if (stageScores[playerIndex][i1] >= 80) {
					badges[badge - 1]++;
				}
				if (stageScores[playerIndex][i1] >= 90) {
					badges[badge - 1]++;
				}
				if (stageScores[playerIndex][i1] >= 98) {
					badges[badge - 1]++;
				}
				break;

			case 1:
				if (stageScores[playerIndex][i1] >= 90) {
					badges[badge - 1]++;
				}
				if (stageScores[playerIndex][i1] >= 98) {
					badges[badge - 1]++;
				}
				break;

			case 2:
				if (stageScores[playerIndex][i1] >= 98) {
					badges[badge - 1]++;
				}
				break;

			default:
				break;
			}
			i1++;
		} while (true);
		for (int l = 0; l < 4; l++) {
			if (backdropIndex == l && stageScores[playerIndex][0] / 4 >= 80) {
				badges[4 + l] = 3;
			}
		}

		if (achievements[13] >= 10) {
			badges[8] = 3;
		}
		if (achievements[13] >= 50) {
			badges[9] = 3;
		}
		if (achievements[13] >= 100) {
			badges[10] = 3;
		}
	}


	public final void resetRound(int level) {
		cursorIndex = 0;
		enteredName = "";
		nameComplete = false;
		alphabet = getText(420);
		nameEntryText = promptPrefix;
		blinkOn = false;
		comboCount = 0;
		animTick = 3;
		clearTexts();
		resultTextShown = false;
		overlaysHidden = true;
		for (int i = 0; i < 5; i++) {
			progress[i] = 0;
			gaugeDone[i] = false;
		}
		clearCaches();
		// currentPlayer is read before sortRanking rebuilds ranking.
		currentPlayer = findWinner(0);
		sortRanking();
		for (int i = 0; i < playerCount; i++) {
			if (stageScores[i][0] / 4 >= 80) {
				hasBadge[i] = true;
			} else {
				hasBadge[i] = false;
			}
		}
		for (int i = 0; i < playerCount; i++) {
			for (int l = 1; l < 5; l++) {
				if (stageScores[i][l] >= 98) {
					stageGrades[i][l - 1] = 3;
				} else if (stageScores[i][l] >= 90) {
					stageGrades[i][l - 1] = 2;
				} else if (stageScores[i][l] >= 80) {
					stageGrades[i][l - 1] = 1;
				} else {
					stageGrades[i][l - 1] = 0;
				}
			}
		}
	}


	public static final int countBest(int column) {
		int[] scores = new int[playerCount];

		for (int index = 0; index < playerCount; index++) {
			// Score packs hits and stageTimeLeft into one int: hits dominate, stageTimeLeft breaks ties.
			// This assumes stageTimeLeft values stay below 100000. For example, 95 hits with 1234
			// gives 9501234.
			scores[index] = stageScores[index][column] * 100000;
			scores[index] = scores[index] + stageTimeLeft[index][column];
		}

		int best = -1;
		for (int i = 0; i < playerCount; i++) {
			if (scores[i] > best) {
				best = scores[i];
			}
		}
		int count = 0;
		for (int i = 0; i < playerCount; i++) {
			if (scores[i] == best) {
				count++;
			}
		}
		return count;
	}


	/**
	 * ranking rows are [player, packedScore]. There are always four slots; slots beyond
	 * playerCount get -1 so they sort last.
	 */
	public static final void sortRanking() {
		for (int i = 0; i < 4; i++) {
			if (i < playerCount) {
				ranking[i][0] = i;
				ranking[i][1] = stageScores[i][0] * 100000;
				ranking[i][1] += stageTimeLeft[i][0];
			} else {
				ranking[i][0] = i;
				ranking[i][1] = -1;
			}
		}

		// bubble passes until the scores are in descending order
		int sorted = 0;
		int[] swap = new int[2];
		while (sorted == 0) {
			// Only the first playerCount slots are swapped. The padding slots keep their place.
			for (int j = 0; j < playerCount - 1; j++) {
				if (ranking[j][1] < ranking[j + 1][1]) {
					swap[0] = ranking[j][0];
					swap[1] = ranking[j][1];
					ranking[j][0] = ranking[j + 1][0];
					ranking[j][1] = ranking[j + 1][1];
					ranking[j + 1][0] = swap[0];
					ranking[j + 1][1] = swap[1];
				}
			}
			int unordered = playerCount - 1;
			for (int i = 0; i < playerCount - 1; i++) {
				if (ranking[i][1] >= ranking[i + 1][1]) {
					unordered--;
				}
			}
			if (unordered == 0) {
				sorted = 1;
			}
		}
	}


	public static final void initPath() {
		cooldown = 0;
		pathProgress = 0;
		pressCount = 0;
		missCount = 0;
		pathSpeedPercent = 100;
		if (stageNumber == 1) {
			hitFlag = 0;
			proximityStep = 0;
		}
		duration = SPEED_TABLE[1];
		remaining = targetCount;

		for (int b = 0; b < 3; b++) {
			missCountsByThird[playerIndex][b] = 0;
		}

		markerX = pathX[0] + 0;
		markerY = pathY[0] + 0;
		int totalLen = 0;
		for (int i = 0; i < segmentLengths.length; i++) {
			// Segment length is the integer Euclidean distance between consecutive path points;
			// pathX and pathY must hold at least segmentLengths.length + 1 entries.
			segmentLengths[i] = (int)sqrt((long)((pathX[i + 1] - pathX[i]) * (pathX[i + 1] - pathX[i]) + (pathY[i + 1] - pathY[i]) * (pathY[i + 1] - pathY[i])));
			totalLen += segmentLengths[i];
		}

		int scale = 100000 / totalLen;
		for (int i = 0; i < segmentLengths.length; i++) {
			segmentLengths[i] *= scale;
		}

		targetPathPos[playerIndex].setSize(targetCount);
		targetBoardX[playerIndex].setSize(targetCount);
		targetBoardY[playerIndex].setSize(targetCount);
		targetHitPoints[playerIndex].setSize(targetCount);
		targetFrame[playerIndex].setSize(targetCount);
		int k = 0;
		do {
			if (k >= targetCount) {
				break;
			}
			targetPathPos[playerIndex].setElementAt(new Integer(itemValues[k]), k);
			targetHitPoints[playerIndex].setElementAt(new Integer(4), k);
			targetFrame[playerIndex].setElementAt(new Integer(GameUtil.nextInt(1)), k);
			k++;
		} while (true);
		for (int i = 0; i < targetCount; i++) {
			int l = 0;
			int segment = segmentLengths.length - 1;
			for (int segIndex = 0; segIndex < segmentLengths.length; segIndex++) {
				l += segmentLengths[segIndex];
				if (((Integer)targetPathPos[playerIndex].elementAt(i)).intValue() < l) {
					segment = segIndex;
					break;
				}
			}

			// (value - l + segmentLengths[segment]) is the distance into the chosen segment. It is
			// scaled by that segment's x span, so a value at a segment's start gives
			// pathX[segment]. A zero-length segment divides by zero.
			targetBoardX[playerIndex].setElementAt(new Integer(pathX[segment] + (((Integer)targetPathPos[playerIndex].elementAt(i)).intValue() - l + segmentLengths[segment]) * (pathX[segment + 1] - pathX[segment]) / segmentLengths[segment]), i);
			targetBoardY[playerIndex].setElementAt(new Integer(pathY[segment] + (((Integer)targetPathPos[playerIndex].elementAt(i)).intValue() - l + segmentLengths[segment]) * (pathY[segment + 1] - pathY[segment]) / segmentLengths[segment]), i);
		}
	}


	// integer square root by Newton's iteration
	private static long sqrt(long value) {
		if (value == 0L) {
			return 0L;
		}
		long guess2 = value;
		long guess1;
		guess1 = value;
		guess2 = (guess2 + value / guess2) >> 1;
		while (guess1 != guess2 && guess2 > 0L && guess2 < guess1) {
			guess1 = guess2;
			guess2 = (guess2 + value / guess2) >> 1;
		}
		return guess2;
	}


	public static final void resetStageData() {
		stageActive = false;
		choiceIndex[playerIndex] = -1;
		strokeGrades[playerIndex].removeAllElements();
		strokeEdges[playerIndex].removeAllElements();
		traceMarkerFrame = 4;
		traceGrade = 0;
		trailSlope = 0;
		traceMarkerPos = 0;
		currentEdgePos = 0;
		prevEdgePos = 0;
		riseStartPos = 0;
		barLength[playerIndex] = 0;
		stopCount = 1;
		arrowDir[playerIndex] = 0;
		traceHeight[playerIndex] = 100000;
		riseStartHeight = traceHeight[playerIndex];
		strokeEdges[playerIndex].addElement(new Integer(barLength[playerIndex]));
		contourHeight = interpolateValue(currentEdgePos, arrowDir[playerIndex]);

		strokeWidths[0] = 5000;
		strokeWidths[1] = 6000;
		strokeWidths[2] = 7000;
		strokeWidths[3] = 8500;
		strokeWidths[4] = 10000;
		strokeWidths[5] = 8500;
		strokeWidths[6] = 7000;
		strokeWidths[7] = 6000;
		strokeWidths[8] = 5000;
	}


	public static final void buildColorPalette(int index) {
		choiceIndex[playerIndex] = index;
		if (index == -1) {
			index = 0;
		}
		int red = (palette[index] & 0xff0000) >> 16;
		int green = (palette[index] & 0xff00) >> 8;
		int blue = palette[index] & 0xff;
		int gapA = 0;
		int gapB = 0;
		int gapC = 0;
		gradeShades[4] = palette[index];

		for (int i = 1; i < 5; i++) {
			// Lighter shades blend from grey level 117 toward the base color in fifths. For i=1
			// with red 200, that is 93+40=133. gradeShades[4] holds the unblended base.
			int cr = 117 * (5 - i) / 5 + red * i / 5;
			if (cr > 255) {
				cr = 255;
			}
			int cg = 117 * (5 - i) / 5 + green * i / 5;
			if (cg > 255) {
				cg = 255;
			}
			int cb = 117 * (5 - i) / 5 + blue * i / 5;
			if (cb > 255) {
				cb = 255;
			}
			gradeShades[i - 1] = (cr << 16) + (cg << 8) + cb;
		}

		for (int i = 0; i < 4; i++) {
			// Darker shades step down by 22 per channel and clamp at 0. They fill gradeShades[5..8],
			// with index 5 equal to the base.
			int cr = red - i * 22;
			if (cr < 0) {
				cr = 0;
			}
			int cg = green - i * 22;
			if (cg < 0) {
				cg = 0;
			}
			int cb = blue - i * 22;
			if (cb < 0) {
				cb = 0;
			}
			gradeShades[5 + i] = (cr << 16) + (cg << 8) + cb;
		}

		for (int i = 1; i < 6; i++) {
			int cr = 117 * (5 - i) / 5 + (i * 255) / 5;
			if (cr > 255) {
				cr = 255;
			}
			greyShades[i - 1] = (cr << 16) + (cr << 8) + cr;
		}
	}


	public final void initColumns(int index) {
		currentRound = -1;
		finalPhaseOver = false;
		flashOn = false;
		columnPhase = 0;
		for (int i = 0; i < 4; i++) {
			columnX[i] = 25 + i * (tileW + 1 - 1) + 6 + i + 0;
		}
		columnMaxY = columnMinY + 30;

		for (int i = 0; i < 5; i++) {
			roundPoints[i] = 0;
		}

		for (int i = 0; i < 4; i++) {
			answerRecord[index][i] = -1;
			for (int k = 0; k < 5; k++) {
				stoppedTiles[i][k] = -1;
			}
		}

		for (int i = 0; i < 5; i++) {
			int startColor;
			// Redraws until the start color differs from the previous column for columns 1..3.
			// Column 4 must instead differ from column 0. All four rows of targetTiles share each
			// column's color.
			for (startColor = GameUtil.nextInt(6); i > 0 && i < 4 && startColor == targetTiles[0][i - 1]; startColor = GameUtil.nextInt(6)) {
				;
			}
			if (i == 4) {
				while (startColor == targetTiles[0][0]) {
					startColor = GameUtil.nextInt(6);
				}
			}
			for (int k = 0; k < 4; k++) {
				targetTiles[k][i] = startColor;
			}
		}

		for (int i = 0; i < 4; i++) {
			// Four speeds spread evenly from minColumnSpeed to maxColumnSpeed; thirds land at 0, 1/3, 2/3 and
			// 1 of the range.
			speedLevels[i] = minColumnSpeed + i * (maxColumnSpeed - minColumnSpeed) / 3;
		}

		if (careerMode) {
			buildColorPalette(choiceIndex[index]);
		}

		assignTiles();
	}


	public final void assignTiles() {
		// currentRound stops at 4. Rounds 0..3 deal fresh tiles, and round 4 replays stoppedTiles.
		if (currentRound < 4) {
			currentRound++;
		}
		cursorSlot = 0;
		for (int i = 0; i < 4; i++) {
			if (currentRound < 4) {
				topIndex[i] = 0;
				boolean[] used = new boolean[6];
				for (int q = 0; q < used.length; q++) {
					used[q] = false;
				}
				int tile = 0;
				// Column 3 always gets the round's target color from targetTiles. The other columns
				// draw distinct random colors from the remaining five, so no row repeats a color.
				for (int col = 3; col >= 0; col--) {
					if (col == 3) {
						tile = targetTiles[0][currentRound];
						used[tile] = true;
					} else {
						int done = 0;
						while (done == 0) {
							tile = GameUtil.nextInt(6);
							if (!used[tile]) {
								used[tile] = true;
								done = 1;
							}
						}
					}
					reelTiles[i][col] = tile;
				}
			} else {
				for (int c = 3; c >= 0; c--) {
					reelTiles[i][c] = stoppedTiles[i][c];
				}
			}
		}
		for (int i = 0; i < 4; i++) {
			slotSpeeds[i] = 0;
			columnY[i] = 0;
			settleForward[i] = true;
		}
		// Random free-slot placement gives each of the four speeds to a different slot. The loop
		// relies on each speedLevels value being non-zero, or a slot would look free again and the
		// loop could never finish.
		for (int i = 0; i < 4; i++) {
			int placed = 0;
			while (placed == 0) {
				int pick = GameUtil.nextInt(4);
				if (slotSpeeds[pick] == 0) {
					slotSpeeds[pick] = speedLevels[i];
					placed = 1;
				}
			}
		}
		if (currentRound > 0) {
			updateState(39, false);
		}
		needsRefresh = false;
	}


	public static final void initTune() {
		colorCycleTimer = 2;
		noteLit = false;
		pressPending = false;
		tuneLength = 2;
		for (int i = 0; i < sequenceNotes.length; i++) {
			sequenceNotes[i] = -1;
			answerNotes[i] = -1;
		}
		// Index 0 of sequenceNotes stays -1, and notes begin at index 1. nextTune extends the
		// sequence by one note at noteIndex.
		for (int i = 0; i < tuneLength; i++) {
			sequenceNotes[i + 1] = GameUtil.nextInt(4);
		}
		if (careerMode) {
			copyRowFrom(-1, playerIndex);
			buildColorPalette(choiceIndex[playerIndex]);
		} else {
			copyRowFrom(-2, playerIndex);
		}
	}


	public static final void nextTune() {
		pressPending = false;
		colorCycleTimer = 2;
		tuneLength++;
		tuneTimer = 0;
		noteIndex = 0;
		noteLit = false;
		for (int i = 0; i < sequenceNotes.length; i++) {
			answerNotes[i] = -1;
		}
		// This grows the sequence by one each call. noteIndex must stay below
		// sequenceNotes.length.
		sequenceNotes[tuneLength] = GameUtil.nextInt(4);
	}


	public static final void clearCaches() {
		for (int i = 0; i < stageSprites.length; i++) {
			stageSprites[i] = null;
		}
		for (int i = 0; i < resultGauges.length; i++) {
			resultGauges[i] = null;
		}
		for (int i = 0; i < 11; i++) {
			if (i != 3 && i != 1) {
				sprites[i] = null;
			}
		}
	}


	public static final void startTimer(long delay) {
		waitActive = true;
		waitElapsed = 0L;
		waitDeadline = System.currentTimeMillis() + delay;
	}


	public final void endGame() {
		clearResumed();
		saveTables();
		try {
			dataStore.close();
		} catch (Exception e) {}
		if (stageNumber == 5 && careerMode && entrySaved) {
			iconRow = backdropIndex;
			changeMode(76);
			setItems(new int[] {
				328, 76
			}, new int[] {
				0, 0
			});
			return;
		} else {
			returnToMenu();
			return;
		}
	}


	public static final String formatTime(int ms) {
		int secs = ms / 1000;
		int fraction = (ms % 1000) / 10;
		return new StringBuffer().append(pad2(secs)).append(":").append(pad2(fraction)).toString();
	}


	private static String pad2(int value) {
		if (value <= 0) {
			return "00";
		} else if (value < 10) {
			return new StringBuffer().append("0").append(value).toString();
		} else if (value < 100) {
			return new StringBuffer().append("").append(value).toString();
		} else {
			return "99";
		}
	}


	public final boolean drawTransition(Graphics graphics, int mode, int frame) {
		// The mode's high nibble must be 2, and its 0xf000 field must be 1, or 2 with currentMenuId not 0.
		if ((mode & 0xf000) == 4096 && (mode & 0xf0000000) == 0x20000000 || (mode & 0xf000) == 8192 && (mode & 0xf0000000) == 0x20000000 && currentMenuId != 0) {
			graphics.setClip(0, 0, 176, 204);
			graphics.drawImage(headerImage, titleSprites[0].x, titleSprites[0].y, titleSprites[0].anchor);
			if (frame == 113 || (mode & 0xf000) == 4096) {
				graphics.drawImage(logoImage, titleSprites[1].x, titleSprites[1].y, titleSprites[1].anchor);
			} else {
				graphics.setClip(176 - cellWidth, 0, cellWidth, cellHeight);
				int col = frame % 5;
				int row = frame / 5;
				graphics.drawImage(cellImage, 176 - cellWidth - col * cellWidth, 0 - row * cellHeight, titleSprites[1].anchor);
			}
			return true;
		}
		return false;
	}


	public final void drawTitleFigure(Graphics graphics, int mode) {
		if ((mode & 0xf000) == 4096 && (mode & 0xf0000000) == 0x20000000 || (mode & 0xf000) == 8192 && (mode & 0xf0000000) == 0x20000000 && currentMenuId != 0) {
			graphics.setClip(0, 0, 176, 204);
			graphics.drawImage(gradeImages[1], titleSprites[2].x, titleSprites[2].y, titleSprites[2].anchor);
		}
	}


	public final void drawResultScreen(Graphics graphics, boolean won) {
		if (won) {
			graphics.setClip(0, 0, 176, 204);
			graphics.drawImage(headerImage, titleSprites[0].x, titleSprites[0].y, titleSprites[0].anchor);
			graphics.drawImage(bannerImage, 176 - cellWidth, 0, titleSprites[1].anchor);
		}


		drawText(graphics, textX, font, getText(505 + menuCursor), 88, won ? 110 - (getFontHeight() >> 1) : 0, 17);
		// currentMenu holds four entries per option starting at index 4. Offset 0 is the label,
		// and saveRecord uses offset 1.
		String label = getText(currentMenu[4 + menuCursor * 4 + 0]);
		int startY = won ? sprites[1].y + getFontHeight() : 102;
		int pad = 0;

		int half;
		if (textX < 0) {
			half = (font.stringWidth(label) >> 1) + 4;
		} else {
			half = (measureText(textX, label) >> 1) + 4;
		}
		try {
			drawText(graphics, textX, font, label, 88, textX < 0 ? startY - (getFontHeight() >> 1) : startY, 1 | (textX < 0 ? 16 : 2));
		} catch (Exception e) {}

		arrowSprite.setAnchor(3);
		arrowSprite.draw(graphics, 88 - half - arrowSprite.getWidth(), startY - (arrowSprite.getHeight() >> 1));
		arrowSprite.setAnchor(1);
		arrowSprite.draw(graphics, 88 + half, startY - (arrowSprite.getHeight() >> 1));
	}


	public final void saveRecord() {
		dataStore.pendingText = getText(currentMenu[menuCursor * 4 + 4 + 1]);
		dataStore.flush();
		dataStore.write(2, dataStore.pendingText.getBytes(), true);
		helpText = getText(316);
		aboutText = getText(317);
	}


    /**
     * 场景绘画
     *
     * @param g Graphics.
     * @param t 绘画模式.
     */
    public final void drawScreen(Graphics g, int t) {
        refreshPanel();
        if ((t & 0xF000) == 4096 && (t & 0xF0000000) == 268435456) {
            return;
        }

        int menuY = 2;
        int fontHeight = getFontHeight();
        drawBackground(g);
        if (currentMenuId == 372 || currentMenuId == 280) {
            drawResultScreen(g, currentMenuId == 280);
            return;
        }

        int options = 0;
        int e = 113;
        int itemType = 0;
        int instflags = 0;
        // Only this exact mode reads the menu header from currentMenu: slot 0 is the title text, slot
        // 1 low byte the menu kind, slot 2 the item count; every other mode leaves options at 0,
        // the kind at 0 and e at 113.
        if (t == 536879104) {
            options = currentMenu[0];
            itemType = currentMenu[2];
            instflags = (currentMenu[1] & 0xFF);
            // When hasLevelData is set, raw ids go through menuTextIds for text and menuIconCells for
            // icons, so both tables must be indexable by any id stored in currentMenu.
            if (hasLevelData) {
                //to ensure that it gets the proper icon descriptions.
                e = menuIconCells[currentMenu[0]];
                options = menuTextIds[options];
            }
            // currentMenuId 0 forces the title to text 516 whatever the header says.
            if (currentMenuId == 0) {
                options = 516;
            }
        }

        if (introActive) {
            drawTitleFigure(g, t);
        }

        if (drawTransition(g, t, e)) {
            menuY = 2 + headerImage.getHeight();
        }

        if ((t & 0xF000) == 4096) {
            return;
        }

        if (instflags == 3) {
            drawPanel(g, 4, 105, 168, textPanelHeight, 0);
        }

        if (instflags == 2) {

            int listLen;
            // Items are 4 ints each, starting at index 4; word 0 is the text id. Ids 10 and 42 are
            // always remapped through menuTextIds, even when hasLevelData is false.
            switch (listLen = currentMenu[4 + menuCursor * 4 + 0]) {
                case 10:
                case 42:
                    listLen = menuTextIds[listLen];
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
                        if (menuCursor < 2) {
                            curs = itemType - 2 + menuCursor;
                        } else {
                            curs = menuCursor - 2;
                        }
                        break;
                    case 1:
                        if (menuCursor < 1) {
                            curs = itemType - 1 + menuCursor;
                        } else {
                            curs = menuCursor - 1;
                        }
                        break;
                    case 2:
                        curs = menuCursor;
                        break;
                    case 3:
                        if (menuCursor == itemType - 1) {
                            curs = 0;
                        } else {
                            curs = menuCursor + 1;
                        }
                        break;
                    case 4:
                        if (menuCursor >= itemType - 2) {
                            curs = menuCursor - (itemType - 2);
                        } else {
                            curs = menuCursor + 2;
                        }
                        break;
                    default:
                        break;
                }

                int slotX = (slot - 1) * 88;
                int opt = getTileIndex(4 + curs * 4);
                // The clip is one cell wide, and the whole sheet is drawn shifted left and up by the
                // tile's column and row so only that tile shows. The sheet is 5 tiles wide, so tile 7
                // is column 2, row 1.
                g.setClip(slotX - (cellWidth >> 1) + pointerX, pointerY, cellWidth, cellHeight);
                int cx = opt % 5;
                int cy = opt / 5;
                g.drawImage(cellImage, slotX - (cellWidth >> 1) + pointerX - cx * cellWidth, pointerY - cy * cellHeight, sprites[1].anchor);

                boolean inactiveItem = (currentMenu[4 + curs * 4 + 3] & (2 << 25)) > 0;
                if (inactiveItem) {
                    int lev = dataStore.getValue((currentMenu[4 + curs * 4 + 3] & 0xFF00) >> 8);
                    boolean isLocked = (lev == 0);
                    if (isLocked) {
                        g.setClip(0, 0, 176, 204);
                        g.drawImage(overlayImage, slotX - (overlayImage.getWidth() >> 1) + pointerX, pointerY + (cellHeight >> 1) - (overlayImage.getHeight() >> 1), 20);
                    }
                }
            }
            if (sprites[1].state == 2) {

                String label = null;

                boolean inactiveItem = (currentMenu[4 + menuCursor * 4 + 3] & (2 << 25)) > 0;
                boolean isLevelItem = (currentMenu[4 + menuCursor * 4 + 3] & (4 << 25)) > 0;
                int lev = 0;
                if (inactiveItem || isLevelItem) {
                    lev = dataStore.getValue((currentMenu[4 + menuCursor * 4 + 3] & 0xFF00) >> 8);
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
                // textPanelHeight, so the scroll window is textPanelHeight - 10 high.
                g.setClip(6, 110, 160, textPanelHeight - 10);

                String lab = "";
                switch (currentMenuId) {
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

                // Clamps the scroll so the last line cannot go above the window bottom. scrollTextHeight
                // holds the text height from the previous drawWrappedText call, so the clamp lags
                // one frame behind a change of text.
                if (textScrollY != 0) {
                    if (textScrollY > scrollTextHeight - (textPanelHeight - 10)) {
                        textScrollY = scrollTextHeight - (textPanelHeight - 10);
                    }
                }
                menuY = drawWrappedText(g, lab, 110 - textScrollY, textPanelHeight - 10);

                switch (currentMenuId) {
                    case 12:
                    case 52:
                    case 64:
                        drawIcon(g, menuIconCells[5], 135 + (cellHeight >> 1));
                        break;
                }
            }

            if (currentMenuId == 200) {
                // Draw the item descriptions.

                int listLen = currentMenu[4 + menuCursor * 4 + 0];
                if (hasLevelData) {
                    listLen = menuTextIds[listLen];
                }
                String lab = getText(listLen);

                int[] jj = new int[itemType];
                int start = 4;
                for (int ii = 0; ii < itemType; ii++) {
                    if ((ii == menuCursor) || (ii == menuCursor - 1) || (ii == menuCursor + 1) || ((ii == itemType - 1) && (menuCursor == 0)) || ((ii == 0) && (menuCursor == itemType - 1))) {

                        jj[ii] = (ii - menuCursor) * 176 + 88;

                        if ((ii == itemType - 1) && (menuCursor == 0)) {
                            jj[ii] = -88;
                        }

                        if ((ii == 0) && (menuCursor == itemType - 1)) {
                            jj[ii] = 264;
                        }

                        int pointerY = sprites[1].y;
                        int pointerX = sprites[1].x;

                        // Text id 10 draws an icon. Its lookup uses the word at start, which
                        // follows ii, not menuCursor. Any other id draws the frame image chosen
                        // by badges[ii], shifted down by rowOffsets for that frame.
                        if (currentMenu[4 + ii * 4 + 0] == 10) {
                            int opt;
                            if ((opt = menuIconCells[currentMenu[start + 0]]) == 113) {
                                opt = menuIconCells[9];
                            }
                            g.setClip(jj[ii] - (cellWidth >> 1) + pointerX, pointerY - 65 + 135, cellWidth, cellHeight);
                            int cx = opt % 5;
                            int cy = opt / 5;
                            g.drawImage(cellImage, jj[ii] - (cellWidth >> 1) + pointerX - cx * cellWidth, pointerY - 65 + 135 - cy * cellHeight, sprites[1].anchor);
                        } else {
                            int plyLn = badges[ii];

                            int yy = pointerY + rowOffsets[plyLn];

                            g.setClip(0, 0, 176, 204);
                            g.drawImage(awardImages[plyLn], jj[ii] - (awardImages[plyLn].getWidth() >> 1) + pointerX, yy, 20);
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
            } else if (currentMenuId == 0) {
                drawIcon(g, menuIconCells[39], 102);

            } else if (currentMenuId == 76) {

                int index = iconRow;

                if (dataStore.getScoreCount(index) == 0) {
                    drawText(g, textX, font, getText(422), 88, menuY, 17);
                    menuY += fontHeight;
                }

                int numScores = dataStore.getScoreCount(index);

                int start = 4;
                for (int ii = 0; ii < itemType; ii++) {
                    int fg;
                    String input = null;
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
                            fg = menuTextIds[currentMenu[start + 0]];
                        } else {
                            fg = currentMenu[start + 0];
                        }
                        input = getText(fg);
                    }

                    if (menuCursor == ii) {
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

                // Items here are read at (menuCursor + 1) * 4, which is the same place as 4 +
                // menuCursor * 4. menuTextIds is always applied in this branch.
                int listLen = currentMenu[(menuCursor + 1) * 4 + 0];
                listLen = menuTextIds[listLen];
                int tileID = currentMenu[(menuCursor + 1) * 4 + 2];

                if (tileID == -1 && currentMenu[(menuCursor + 1) * 4 + 0] == (isResumed() ? 0 : 13)) {
                    listLen = menuTextIds[9];
                }

                int pointerY = sprites[1].y;
                int pointerX = sprites[1].x;

                int curs = 0;

                //iterates through 5 images around the selected one
                for (int slot = 0; slot <= 4; slot++) {
                    switch (slot) {
                        case 0:
                            if (menuCursor < 2) {
                                curs = itemType - 2 + menuCursor;
                            } else {
                                curs = menuCursor - 2;
                            }
                            break;
                        case 1:
                            if (menuCursor < 1) {
                                curs = itemType - 1 + menuCursor;
                            } else {
                                curs = menuCursor - 1;
                            }
                            break;
                        case 2:
                            curs = menuCursor;
                            break;
                        case 3:
                            if (menuCursor == itemType - 1) {
                                curs = 0;
                            } else {
                                curs = menuCursor + 1;
                            }
                            break;
                        case 4:
                            if (menuCursor >= itemType - 2) {
                                curs = menuCursor - (itemType - 2);
                            } else {
                                curs = menuCursor + 2;
                            }
                            break;
                        default:
                            break;
                    }
                    int opt;

                    if ((opt = menuIconCells[currentMenu[4 + curs * 4 + 0]]) == 113) {
                        opt = menuIconCells[9];
                    }

                    int slotX = (slot - 1) * 88;
                    if (opt == 241) {
                        g.setClip(slotX - (cellWidth >> 1) + pointerX, pointerY, cellWidth, cellHeight);
                        g.drawImage(bannerImage, slotX - (cellWidth >> 1) + pointerX, pointerY, sprites[1].anchor);
                    } else {
                        g.setClip(slotX - (cellWidth >> 1) + pointerX, pointerY, cellWidth, cellHeight);
                        int cx = opt % 5;
                        int cy = opt / 5;
                        g.drawImage(cellImage, slotX - (cellWidth >> 1) + pointerX - cx * cellWidth, pointerY - cy * cellHeight, sprites[1].anchor);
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
            if (textScrollY > 0) {
                int c = 0;
                arrowSprite.setFrame(c);
                arrowSprite.paint(g, 88 - halfW, 105 - halfH);
            }

            if (textScrollY + (textPanelHeight - 10) < scrollTextHeight) {
                int c = 2;
                arrowSprite.setFrame(c);
                arrowSprite.paint(g, 88 - halfW, 105 + textPanelHeight - halfH + 2);
            }
        }

        if (currentMenuId != 0) {
            if ((instflags == 1 || instflags == 2 || instflags == 4)) {
                int y = sprites[1].y + (cellHeight >> 1) - halfH;
                if (currentMenuId == 200) {
                    y += 70;
                }

                // In kind 4 (a slider on the value at sliderSlot) the left arrow is hidden at 0
                // and the right arrow at 100, so the range is 0 to 100.
                if (instflags != 4 || dataStore.getValue(sliderSlot) != 0) {
                    int c = 3;
                    arrowSprite.setFrame(c);
                    arrowSprite.paint(g, 44 - halfW, y);
                }

                if (instflags != 4 || dataStore.getValue(sliderSlot) != 100) {
                    int c = 1;
                    arrowSprite.setFrame(c);
                    arrowSprite.paint(g, 132 - halfW, y);
                }
            }
        }

        if (options >= 0 && instflags != 3) {
            int b = options;

            String[] items = GameUtil.splitLines(getText(b));
            if (currentMenuId != 0) {
                // With waitActive set, the centred title is hidden on every screen except currentMenuId 0.
                if (!waitActive) {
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
        switch (currentMenu[objectIndex + 0]) {
            case 3:
                opt = menuIconCells[38];
                break;
            case 4:
                opt = menuIconCells[39];
                break;
            case 5:
                opt = menuIconCells[41];
                break;
            case 51:
                opt = menuIconCells[40];
                break;
            default:
                opt = menuIconCells[currentMenu[objectIndex + 0]];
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

        if (opt == menuIconCells[39] || menuCursor == 1) {
            int cx = opt % 5;
            int cy = opt / 5;
            g.setClip(88 - (cellWidth >> 1), Y - (cellHeight >> 1), cellWidth, cellHeight);
            g.drawImage(cellImage, 88 - cx * cellWidth - (cellWidth >> 1), Y - cy * cellHeight - (cellHeight >> 1), 20);
        }

        int halfH = arrowSprite.getHeight() >> 1;
        int halfW = arrowSprite.getWidth() >> 1;

        // 两个箭头的方向
        int xs[] = new int[2];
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

        if (menuCursor == 0) {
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
        if (t == 76) {
            int restOf = menuTable[t + 2];
            int aLength = menuTable[t + 1];

            int totalLen = restOf * 4 + 4;
            if ((menuTable[t + 1] & 0x200) != 0) {
                totalLen += 8;
            }

            int rowCount = dataStore.getScoreCount(index);

            int[] itemsOut = new int[totalLen + rowCount * 4];

            if ((aLength & 0xFF) == 3) {
                itemsOut[0] = menuTable[t + 0];
                itemsOut[1] = menuTable[t + 1];
                itemsOut[2] = rowCount + restOf;
                itemsOut[3] = menuTable[t + 3];

                // 先放入成绩项，再接上原有菜单项
                int ml = 0;
                for (int i = 0; i < rowCount; i++) {
                    itemsOut[4 + i * 4 + 0] = i;
                    itemsOut[4 + i * 4 + 3] = 16777222;
                    itemsOut[4 + i * 4 + 1] = (1 << 24);
                    itemsOut[4 + i * 4 + 2] = 0;
                    ml++;
                }

                if (restOf > 0) {
                    System.arraycopy(menuTable, t + 4, itemsOut, 4 + ml * 4, restOf * 4);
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
        // textScrollY is the scroll offset in pixels. Whole lines hidden above are skipped, and at
        // most len / fontHeight lines are drawn. With font 12, scroll 24 and len 60, lines 2 to 6
        // are drawn.
        int charRows = textScrollY / charHeight;
        int rows = len / charHeight;

        String[] items = GameUtil.splitLines(drawMe);

        g.setClip(0, g.getClipY(), 176, g.getClipHeight());

        int yOffset = startY;
        scrollTextHeight = yOffset;

        // 只画滚动窗口内可见的行
        for (int i = 0; i < items.length; i++) {
            if (i >= charRows && i < charRows + rows) {
                drawText(g, textX, font, items[i], 88, yOffset, 17);
            }

            yOffset += charHeight;
        }

        // scrollTextHeight ends up as the full text height in pixels, every line counted, and the scroll
        // clamp in drawScreen uses it.
        scrollTextHeight = (yOffset - scrollTextHeight);

        return yOffset;
    }


    public final boolean isItemAvailable(int itemflags, int index, int lastState) {
        boolean enabled = true;
        int tT = (itemflags & 0xFF);
        // On screens 96, 148 and 304, unless noHints is set, kinds 1 to 3 are only enabled once
        // badges[4], [5] or [6] is non-zero. The index and lastState parameters are not used.
        if (!noHints && (this.currentMenuId == 96 || this.currentMenuId == 148 || this.currentMenuId == 304)) {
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
        switch (t & 0xFFFF0000) {
            case 262144: {
                if (stageNumber != 6 || !isResumed()) {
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
                if (currentMenuId == 76) {
                    return;
                }

                handleCommand(t);

                // lastSlot2 == -1 after handleCommand starts a new game: stage 0 is the full run
                // in state 1, any other stage number is the state.
                if (lastSlot2 == -1) {

                    if (selectedStage == 0) {
                        careerMode = true;
                        resultStep = 0;
                        setStateFlag(1);
                        stageNumber = 1;
                        bonusCount2 = -1;
                        currentPlayer = -1;
                    } else {
                        careerMode = false;
                        setStateFlag(selectedStage);
                        stageNumber = selectedStage;
                    }
                    if (stageNumber != 4 && stageNumber != 3) {
                        colorChosen = false;
                        choiceIndex[playerIndex] = -1;
                    } else {
                        buildColorPalette(GameUtil.resolveOption(optionCounts[achievements[12]]));
                        colorChosen = true;
                    }

                    backdropIndex = chosenLevel;
                    playerCount = selectedPlayerCount;
                    playerIndex = 0;
                    scoreTotal = 0;

                    // 清空区域
                    for (int x = 0; x < 4; x++) {
                        for (int y = 0; y < 5; y++) {
                            stageScores[x][y] = 0;
                            stageTimeLeft[x][y] = 0;
                        }
                    }
                    state = 0;
                    stageLoaded = false;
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
                if (!isBusy() && !isResumed()) {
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
                    announcedBadges[i] = 0;
                }
                saveTables();
                readFlags();
                resetTimer();
                break;
            }
            case 134217728: {
                sliderSlot = (t & 0x0000FF00) >> 8;

                dispatchCode(262228);
                break;
            }
            case 1073741824: {
                saveRecord();

                if (currentMenuId == 372) {
                    returnToStart();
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
        if (itemflags > 0 && storedVolume != 0) {
            resetTimer();
        }
    }


    /**
     * 游戏主界面
     */
    public final void returnToMenu() {
        if (stageNumber == 6 && isResumed()) {
            return;
        }

        changeMode(328);
    }


    public GameScreen(GameUtil dataStore) throws IOException {
        super(false);

        int[] keyGroups = {8388608, 327680, 262144, 393216, 65536, 1048576, 131072, 589824, 524288, 655360, 4194304, 16777216};

        pendingSoftKey = -1;
        tablesLoaded = false;

        loadScene(dataStore);
    }

	/**
	 * The in-game screen, mode 0x2000300n with n the stage (= stageNumber). Stages 1-4: the board
	 * (grey underlay, as renderPicture fills it, under the stage renderer, which draws the backdrop
	 * itself); stage 5: the picture renderPicture built, at sprite 6 once that exists. Then what the
	 * result states hold: the cover panel (sprite 3), the result gauges (sprite 2, resultGauges), the
	 * stage marks (stageSprites), the grade or rank figure (sprite 5), the award (sprite 7); the
	 * timer while a stage is played; the text panel, the floating texts and the name entry.
	 */
	public final void drawFrame(Graphics g, int mode) {
		int stage = mode & 0xfff;
		drawBackground(g);
		if (stage == 5) {
			if (backgroundImage != null) {
				if (sprites[6] != null) {
					g.drawImage(backgroundImage, sprites[6].x, sprites[6].y, sprites[6].anchor);
				} else {
					g.drawImage(backgroundImage, boardLeft, baseY, 20);
				}
			}
		} else if (stage >= 1) {
			g.setColor(7697781);
			g.fillRect(boardLeft, baseY, boardWidth, boardHeight);
			switch (stage) {
			case 1:
				drawPathStage(g, mode);
				break;
			case 2:
				drawTraceStage(g, mode);
				break;
			case 3:
				drawNotesStage(g, mode);
				break;
			default:
				drawColumnsStage(g, mode);
				break;
			}
		}
		g.setClip(0, 0, 176, 204);
		// Sprite 3 rests at y 204; for the players' results (state 8) it rises over the board.
		if (sprites[3] != null) {
			drawPanel(g, 0, sprites[3].y, 176, 204 - sprites[3].y, 2236962);
		}
		if (stage < 5 && sprites[2] != null) {
			drawGauge(g, sprites[2], progress[stage]);
		}
		for (int i = 0; i < 5; i++) {
			drawGauge(g, resultGauges[i], progress[i]);
		}
		for (int i = 0; i < 4; i++) {
			drawMark(g, stageSprites[i], i + 1);
		}
		if (sprites[5] != null) {
			g.drawImage(gradeImages[animTick / 3], sprites[5].x, sprites[5].y, sprites[5].anchor);
		}
		if (sprites[7] != null && awardImages[awardImageIndex] != null) {
			g.drawImage(awardImages[awardImageIndex], sprites[7].x, sprites[7].y, sprites[7].anchor);
		}
		// The time left shows from "go" (state 3) to the end of the attempt (state 4).
		if (stage < 5 && (state == 3 || state == 4)) {
			drawText(g, textX, font, formatTime(displayTime), 4, 4, 20);
		}
		drawList(g);
		drawTexts(g);
		if (stage == 5 && resultStep == 15) {
			String[] lines = GameUtil.splitLines(nameEntryText);
			int h = getFontHeight();
			int y = 102 - lines.length * h / 2;
			drawPanel(g, 6, y - 5, 164, lines.length * h + 10, 0);
			for (int i = 0; i < lines.length; i++) {
				drawText(g, textX, font, lines[i], 88, y + i * h, 17);
			}
		}
	}

	// A 29x47 result gauge at its sprite (top-left), filled from the bottom by value (percent * 1000).
	private static void drawGauge(Graphics g, Sprite s, int value) {
		if (s != null) {
			drawPanel(g, s.x, s.y, 29, 47, 2236962);
			int h = 43 * value / 100000;
			drawPanel(g, s.x + 2, s.y + 45 - h, 25, h, 0xffff00);
		}
	}

	// The mark of a stage, one menu-icon cell in size, at its sprite (anchor 20 or 36).
	private static void drawMark(Graphics g, Sprite s, int stage) {
		if (s != null) {
			int y = s.y - ((s.anchor & Graphics.BOTTOM) != 0 ? cellHeight : 0);
			drawPanel(g, s.x, y, cellWidth, cellHeight, 2236962);
			drawText(g, textX, font, "" + stage, s.x + (cellWidth >> 1), y + ((cellHeight - getFontHeight()) >> 1), 17);
		}
	}

	/**
	 * The load screen of steps -3 and 1, kept during the 2 s intro after a level loads: the
	 * cycling colours, and the load bar of paintState while progress is at most 100.
	 */
	public final void drawStatus(Graphics g, int step, int progress) {
		drawBackground(g);
		if (progress <= 100) {
			g.setColor(0xff3333);
			g.fillRect(58, 184, (progress - 1) * 60 / 100, 6);
			g.setColor(0);
			g.drawRect(58, 184, 59, 5);
		}
	}

	/**
	 * Opens the text panel that drawList draws and handleListInput and adjustScroll work: the
	 * lines of text, the window top and height, and the panel colour (listBgColor). Longer text
	 * than the window makes it scrollable (listState 2), shorter text fixed (1).
	 */
	public final void startScroll(String text, int top, int height, int colour) {
		labels = GameUtil.splitLines(text);
		listTop = top;
		listHeight = height;
		listBgColor = colour;
		contentHeight = labels.length * getFontHeight();
		scrollOffset = 0;
		listState = contentHeight > listHeight ? 2 : 1;
	}

	/**
	 * The gate at the start of state 2 (the countdown). On its first call (startLevel left overlaysHidden
	 * set) the play overlays are switched on and stage 2 (colour choice not made yet) and stage 4
	 * get their panel, sprite 9 (drawStatusPanel) or 10 (drawColumnsStage), sliding down from above the
	 * screen. True holds the countdown until that panel has arrived, for at most timeLimit ms.
	 */
	public final boolean tick(long dt, int event, long held, long pressed) {
		event &= 0xfff;
		if (overlaysHidden) {
			overlaysHidden = false;
			if (event == 2 && !colorChosen) {
				sprites[9] = new Sprite(88, -50, 88, 26, 400, 0, 17);
			}
			if (event == 4) {
				sprites[10] = new Sprite(88, -50, 88, 26, 400, 0, 17);
			}
		}
		timeLeft += (int) dt;
		Sprite panel = sprites[event == 4 ? 10 : 9];
		return timeLeft < timeLimit && panel != null && panel.state < 2;
	}

	public static final void drawPanel(Graphics g, int x, int y, int w, int h, int colour) {
		g.setColor(colour);
		g.fillRect(x, y, w, h);
	}

	/**
	 * The trophy just earned (showResult, state 6 in career mode), where renderPicture places it on
	 * the picture; it blinks with blinkPhase (shown while negative).
	 */
	public static final void drawTrophy(Graphics g, int mode) {
		int stage = (mode & 0xfff) - 1;
		int pos = stage * 3 + stageGrades[playerIndex][stage] - 1;
		Image trophy = trophyImages[trophyImageIds[pos]];
		if (blinkPhase < 0 && trophy != null) {
			g.drawImage(trophy, boardLeft + trophyX[pos], baseY + trophyY[pos], 20);
		}
	}

	/**
	 * Stage 2's strokes of one player: column k runs from x strokeEdges[k] to strokeEdges[k + 1] (bar units,
	 * 0..100000) and fills the board between curve 0 and curve 1, in the player's colour shade of
	 * the grade of its top stop (strokeGrades[k], 0..8, 4 exact), or in grey (greyShades) when not inColour
	 * (under stages 3 and 4).
	 */
	public static final void drawStrokes(Graphics g, int level, boolean inColour) {
		int span = boardWidth - barInset - barRightInset;
		Vector xs = strokeEdges[level];
		for (int k = 0; k < strokeGrades[level].size(); k++) {
			int grade = ((Integer) strokeGrades[level].elementAt(k)).intValue();
			g.setColor(inColour ? gradeShades[grade] : greyShades[4 - Math.abs(4 - grade)]);
			int from = ((Integer) xs.elementAt(k)).intValue() * span / 100000;
			int to = k + 1 < xs.size() ? ((Integer) xs.elementAt(k + 1)).intValue() * span / 100000 : from;
			for (int x = from; x <= to; x++) {
				int v = x * 100000 / span;
				g.drawLine(boardLeft + barInset + x, baseY + (interpolateValue(v, 0) + 100000) * boardHeight / 200000,
						boardLeft + barInset + x, baseY + (interpolateValue(v, 1) + 100000) * boardHeight / 200000);
			}
		}
	}

	/**
	 * Stage 4's recorded row of one player (answerRecord, -1 none): row j's tile of colour c is
	 * sheet column j, row c of image 84, at variant position c (tileOffsetX/tileOffsetY), as drawColumnsStage places
	 * tiles; dy shifts it.
	 */
	public static final void drawColumnsRecord(Graphics g, int level, int dy) {
		for (int j = 0; j < 4; j++) {
			int c = answerRecord[level][j];
			if (c >= 0) {
				g.setClip(boardLeft + tileOffsetX[c] + j * tileW, baseY + tileOffsetY[c] + dy, tileW, tileH);
				g.drawImage(tileSheet, boardLeft + tileOffsetX[c], baseY + tileOffsetY[c] + dy - c * tileH, 20);
			}
		}
	}

	/**
	 * Stage 1's marks of one player: every entry of the parallel vectors (targets still standing
	 * and the marks added by a press away from them), the cellSize frame targetFrame of image 54
	 * centred on (targetBoardX, targetBoardY); dy shifts them. The same is drawn live and as a record.
	 */
	public static final void drawPathMarks(Graphics g, int level, boolean live, int dy) {
		int half = cellSize >> 1;
		for (int n = 0; n < targetPathPos[level].size(); n++) {
			int x = boardLeft + ((Integer) targetBoardX[level].elementAt(n)).intValue() - half;
			int y = baseY + ((Integer) targetBoardY[level].elementAt(n)).intValue() + dy - half;
			g.setClip(x, y, cellSize, cellSize);
			g.drawImage(targetMarkImage, x - ((Integer) targetFrame[level].elementAt(n)).intValue() * cellSize, y, 20);
		}
	}

	// The quality badge (image 144), centred at the bottom of the picture.
	public final void drawBadge(Graphics g) {
		g.drawImage(badgeImage, boardLeft + (boardWidth >> 1) - badgeCenterX, baseY + boardHeight - badgeHeight, 20);
	}

	/**
	 * drawText with a Font: a negative index (textX -1) draws with the system font, in the game's
	 * text colour; otherwise the bitmap font of the 6-argument form.
	 */
	public static final void drawText(Graphics g, int index, Font f, String text, int x, int y, int anchor) {
		if (index >= 0) {
			drawText(g, index, text, x, y, anchor);
			return;
		}
		g.setFont(f);
		g.setColor(0xffff00);
		g.drawString(text, x, y, anchor);
	}
}
