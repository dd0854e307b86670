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

	int mode;

	private Graphics screenGraphics;

	public int viewWidth;

	public int viewHeight;

	int savedSubState;

	int previousState;

	private Thread thread;

	private long lastTime;

	protected long totalTime;

	boolean resumed;

	boolean pauseRequested;

	boolean hidden;

	boolean pendingExit;

	boolean pendingRestart;

	private int loadStep;

	private static final int[] bitMasks = {0x0001, 0x0002, 0x0004, 0x0008,
		0x0010, 0x0020, 0x0040, 0x0080, 0x0100, 0x0200, 0x0400, 0x0800,
		0x1000, 0x2000, 0x4000, 0x8000, 0x10000, 0x20000, 0x40000, 0x80000,
		0x100000, 0x200000, 0x400000, 0x800000, 0x1000000, 0x2000000 };

	private int[] keyCodes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 0, -12, 22, 21, 2, 5, 1, 6, 20, 23, 42, 48, 35,
			0};

	long keysHeld;

	long keysReleased;

	long keysPressed;

	private int keySequence;

	private int[] cheatCodes;

	private int cheatCount;

	public int cheatFlags;

	protected int loadProgress;

	public Image mainImage;

	public Image altImage;

	int pendingSoftKey;

	boolean softKeysEnabled;

	public int[] currentItems;

	public int currentMenu;

	public int menuParam;

	public int[] menuStack;

	public int[] menuParamStack;

	public int menuDepth;

	public int[] itemData;

	public int[] buffer;

	private static boolean levelLoaded;
	private Image backgroundImage;
	private static boolean levelStarted;
	private static boolean levelWon;
	private static boolean levelLost;
	private static boolean paused;
	private static boolean timeUp;
	private static boolean[] playerActive;
	private static boolean roundOver;
	private static int roundNumber;
	private static int maxRounds;
	private static boolean firstRound;
	private static final int[] playerOrder;
	private static int currentPlayer;
	private static GameObject[] gameObjects;
	private static int turnIndex;
	private static int turnDirection;
	private static int cursorX;
	private static int cursorY;
	private static int[][] playerPositions;
	private static int selectedIndex;
	private static Image boardImage;
	private static int boardX;
	private static int boardY;
	private static int[] diceValues;
	private static int[] diceOffsets;
	private static int[][] playerDice;
	private static int[] playerScores;
	private static int speed;
	private static int targetX;
	private static int targetY;
	private static boolean canMove;
	private static final int[] cellX;
	private static final int[] cellY;
	private static int moveFrom;
	private static int moveTo;
	private static int moveStep;
	private static int moveDelay;
	private static final int[] stepDelays;
	private static int animFrame;
	private static Image tokenImage;
	private static int tokenX;
	private static int tokenY;
	private static Image fontImage;
	private static Font font;
	private static int selectedCell;
	private static int highlightX;
	private static int highlightY;
	private static int highlightColor;
	private static int hoverCell;
	private static int popupX;
	private static int popupY;
	private static boolean popupVisible;
	private static int popupTimer;
	private static int messageId;
	public static int gameMode;
	private static int messageTimer;
	private static int scrollOffset;
	private static int scrollMin;
	private static int scrollMax;
	private static boolean scrolling;
	private static int shakeX;
	private static int shakeY;
	private static boolean shaking;
	private static boolean flashing;
	private static int flashColor;
	private static int flashTimer;
	private static int flashCount;
	private static long flashStart;
	private static boolean timerRunning;
	private static final int[] timerDigits;
	private static boolean timerPaused;
	private static long timerStart;
	private static long timerElapsed;
	private static int timerLimit;
	private static Image digitsImage;
	private static Image iconsImage;
	private static int bonusCount;
	private GameObject[] activeObjects;
	private static int waveTimer;
	private static int[] waveColors;
	private static int waveIndex;
	private static final int waveCycle;
	private static int wavePhase;
	private static int[] waveRed;
	private static int[] waveGreen;
	private static int[] waveBlue;
	private static String[] messages;
	private static int textX;
	private static int textY;
	private static int textWidth;
	private static int textHeight;
	private static int textLine;
	private static boolean textVisible;
	private static int textTimer;
	private static boolean menuOpen;
	private static Image menuImage;
	private static int menuWidth;
	private static Image cursorImage;
	private static Image[] playerImages;
	private static int menuX;
	private static int menuY;
	private static int listOffset;
	private static int listHeight;
	private static GameObject[] playerPieces;
	private static GameObject[] enemyPieces;
	private static int[] itemCounts;
	private static boolean[] itemEnabled;
	private static Image itemImage;
	private static int itemIndex;
	private static Image[] buttonImages;
	private static int buttonIndex;
	private static boolean buttonPressed;
	private static int panelY;
	private static int panelTarget;
	private static Image panelImage;
	private static String titleText;
	private static String subtitleText;
	public static int[][] playerStats;
	public static int[][] playerBest;
	private static Vector[] playerCards;
	private static Vector[] playerHand;
	private static Vector[] playerDeck;
	private static Vector[] playerDiscard;
	private static Vector[] playerBonuses;
	private static Vector[] playerHistory;
	private static Vector[] playerQueue;
	private static int[] playerCoins;
	private static int[] playerLives;
	private static int[] playerLevels;
	private static int[] playerRanks;
	private static int[] playerTimers;
	private static int[][] scoreTable;
	private static int[][] rankTable;
	private static boolean[] playerDone;
	private static Image resultImage;
	private static int resultX;
	private static int resultY;
	private static int[] arrowX;
	private static int[] arrowY;
	private static Image[] tileImages;
	private static int[] tileX;
	private static int[] tileY;
	private static int[] tileType;
	private static int[] rankOrder;
	private static int[] starX;
	private static int[] starY;
	private static int[] sparkX;
	private static int[] sparkY;
	private static Image[] iconImages;
	private static int iconX;
	private static int iconY;
	private static int[] levelSizes;
	private static int levelIndex;
	private static int levelSize;
	private static int[] levelCells;
	private static int levelTimer;
	private static Image frameImage;
	private static Image shadowImage;
	private static int dragX;
	private static int dragY;
	private static int dragIndex;
	private static int dragSpeed;
	private static int dropX;
	private static int dropY;
	private static int[] trailFrames;
	private static int[] trailX;
	private static int[] trailY;
	private static int trailHead;
	private static int trailCount;
	private static int comboCount;
	private static int comboTimer;
	private static int[] comboX;
	private static int[] comboY;
	private static int comboIndex;
	private static Image comboImage;
	private static Image bonusImage;
	private static int bonusX;
	private static int bonusY;
	private static int bonusValue;
	private static int bonusTimer;
	private static int bonusType;
	private static int hintX;
	private static int hintY;
	private static int hintTimer;
	private static int hintIndex;
	private static int fadeLevel;
	private static int fadeStep;
	private static int[] topScores;
	private static int[] gridX;
	private static int[] gridY;
	private static int[] gridCounts;
	private static int playerCount;
	private static int humanCount;
	private static int[] aiLevels;
	private static int[] aiDelays;
	private static int aiTimer;
	private static Controller controller;
	private static boolean demoMode;
	private static int demoDelay;
	private static int demoStep;
	private static int[][] playerPaths;
	private static int pathIndex;
	private static Image arrowImage;
	private static Image starImage;
	private static Image sparkImage;
	private static int starCount;
	private static int[] particleX;
	private static int[] particleY;
	private static boolean particlesActive;
	private static int particleTimer;
	private static int particleCount;
	private static boolean hintShown;
	private static int hintDelay;
	private static int[] markerX;
	private static int[] markerY;
	private static int markerIndex;
	private static boolean markerVisible;
	private static int blinkTimer;
	private static int blinkState;
	private static Image logoImage;
	private static int logoX;
	private static int logoY;
	private static Image pauseImage;
	private static int pauseIndex;
	private static int pauseTimer;
	private static int[] playerColors;
	private static int[] optionValues;
	private static int[] optionLimits;
	private static int optionIndex;
	private static int optionCount;
	private static int[] playerStart;
	private static int startX;
	private static int startY;
	private static int[] playerTarget;
	private static int targetIndex;
	private static int[] playerMoves;
	private static boolean movesLocked;
	private static int[] playerOffsetX;
	private static int[] playerOffsetY;
	private static int[][] pieceX;
	private static int[][] pieceY;
	private static int[] pieceOrder;
	private static boolean[] playerFinished;
	private static int[][] distanceTable;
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
	public static int[] textFonts;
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
	private static String inputText;
	private static String promptText;
	private static boolean inputActive;
	private static int inputCursor;

	static {
		levelLoaded = false;
		levelStarted = false;
		playerActive = new boolean[]{false, false, false, false};
		maxRounds = 10;
		firstRound = true;
		playerOrder = new int[]{0, 1, 2, 3};
		turnIndex = 0;
		turnDirection = 1;
		playerPositions = new int[4][2];
		selectedIndex = 0;
		diceValues = new int[3];
		diceOffsets = new int[3];
		playerDice = new int[4][3];
		playerScores = new int[4];
		speed = 1;
		canMove = true;
		cellX = new int[49];
		cellY = new int[49];
		moveTo = 0;
		moveStep = 0;
		stepDelays = new int[]{20, 18, 16, 0};
		selectedCell = -1;
		hoverCell = -1;
		popupVisible = false;
		popupTimer = 0;
		scrollOffset = 0;
		scrolling = false;
		shakeX = 0;
		shakeY = 0;
		timerRunning = false;
		timerDigits = new int[5];
		bonusCount = 0;
		waveColors = new int[]{2570215, 3096559, 3622903, 4149247, 4147191, 3096559};
		waveIndex = 0;
		// 6 colours times 4 gives 24 steps per wave cycle.
		waveCycle = waveColors.length * 4;
		waveRed = new int[waveColors.length];
		waveGreen = new int[waveColors.length];
		waveBlue = new int[waveColors.length];
		textLine = 0;
		textVisible = false;
		menuWidth = 100;
		playerImages = new Image[4];
		listOffset = 0;
		listHeight = 72;
		itemCounts = new int[5];
		itemEnabled = new boolean[5];
		buttonImages = new Image[3];
		panelY = 204;
		playerStats = new int[4][5];
		playerBest = new int[4][5];
		playerCards = new Vector[4];
		playerHand = new Vector[4];
		playerDeck = new Vector[4];
		playerDiscard = new Vector[4];
		playerBonuses = new Vector[4];
		playerHistory = new Vector[4];
		playerQueue = new Vector[4];
		playerCoins = new int[4];
		playerLives = new int[4];
		playerLevels = new int[4];
		playerRanks = new int[4];
		playerTimers = new int[4];
		scoreTable = new int[4][4];
		rankTable = new int[4][4];
		playerDone = new boolean[4];
		arrowX = new int[2];
		arrowY = new int[2];
		tileImages = new Image[15];
		tileX = new int[12];
		tileY = new int[12];
		tileType = new int[12];
		rankOrder = new int[]{2, 1, 0, 3};
		starX = new int[14];
		starY = new int[14];
		sparkX = new int[11];
		sparkY = new int[11];
		iconImages = new Image[4];
		levelSizes = new int[]{4, 6, 8, 10};
		levelCells = new int[25];
		dragSpeed = 30;
		trailFrames = new int[11];
		trailX = new int[12];
		trailY = new int[12];
		trailCount = 0;
		comboX = new int[5];
		comboY = new int[5];
		comboIndex = 0;
		topScores = new int[10];
		gridX = new int[9];
		gridY = new int[9];
		gridCounts = new int[5];
		playerCount = 4;
		demoMode = false;
		demoDelay = 150;
		demoStep = 0;
		playerPaths = new int[4][];
		particleX = new int[12];
		particleY = new int[12];
		markerX = new int[4];
		markerY = new int[4];
		blinkTimer = 0;
		pauseIndex = 0;
		playerColors = new int[4];
		optionValues = new int[6];
		optionLimits = new int[6];
		playerStart = new int[4];
		playerTarget = new int[4];
		playerMoves = new int[4];
		playerOffsetX = new int[4];
		playerOffsetY = new int[4];
		pieceX = new int[4][5];
		pieceY = new int[4][5];
		pieceOrder = new int[5];
		playerFinished = new boolean[4];
		distanceTable = new int[4][4];
		inputText = "";
	}

	/**
	 * The height is fixed to the 176x204 layout used by every drawing call, whatever size the
	 * device reports.
	 */
	public final int getHeight() {
		return 204;
	}

	protected final void initGraphics() {
		setFullScreenMode(true);

		setViewport(0, 0, 176, 204);

		screenGraphics = getGraphics();
	}

	public final void setFullScreenMode(boolean fullScreen) {
		super.setFullScreenMode(fullScreen);
	}

	final void flushFrame() {
		try {
			drawScreen(screenGraphics, mode);
			flushGraphics();
		} catch (Exception e) {
			// A failed draw fetches the Graphics again, since the old one may no longer be valid
			// after a display change.
			screenGraphics = getGraphics();
		}
	}
	
	public final void paint(Graphics g) {
		super.paint(g);
	}

	public final void setViewport(int x, int y, int width, int height) {
		viewWidth = width;
		viewHeight = height;
	}

	protected final void initCanvas() {
		initGraphics();

		GameUtil.setup(1);

		cheatCount = 0;
		
		// Key sequences typed on the keypad, one hex digit per key
		cheatCodes = new int[10];

		cheatCodes[cheatCount++] = 0x123456;
		cheatCodes[cheatCount++] = 0x456789;
		cheatCodes[cheatCount++] = 0x789123;
		cheatCodes[cheatCount++] = 0x654321;
		cheatCodes[cheatCount++] = 0x987654;
		cheatCodes[cheatCount++] = 0x321987;
		cheatCodes[cheatCount++] = 0x112233;
	}

	public static final Font createFont(int bits) {
		// Font.getFont takes face, style and size, each packed into its own bit range of bits.
		return Font.getFont(bits & 0x60, bits & 0x07, bits & 0x18);
	}

	final void startThread() {
		if (thread == null) {
			thread = new Thread(this);

			// The frame loop runs at minimum priority; loaders run at normal priority.
			thread.setPriority(Thread.MIN_PRIORITY);

			thread.start();
		}
	}

	public final void stopThread() {
		// The loop checks this field each pass, so clearing it ends the loop after the current
		// frame.
		thread = null;
	}

	/**
	 * One Runnable serves two threads. The thread stored in the thread field runs the frame loop;
	 * any other thread is a loader started by start(), which loads, marks progress complete and
	 * returns to the interactive class.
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
			
			// 101 is above 100, so paintState stops drawing the red fill once loading has ended.
			loadProgress = 101;

			loadStep = 0;

			resetState();
		}
	}

	public final boolean handleKeys(int state, long pressed) {
		// A soft key recorded earlier is dispatched first, then cleared so it fires only once.
		if (pendingSoftKey != -1) {
			selectOption(pendingSoftKey);
			pendingSoftKey = -1;
		}
		// 0x4000 and 0x8000 are bits 14 and 15, matching key codes 2 and 5 in keyCodes; they pick
		// the left and right soft-key slot.
		if ((pressed & 0x4000L) != 0L && softKeysEnabled) {
			return selectOption(0);
		}
		if ((pressed & 0x8000L) != 0L && softKeysEnabled) {
			return selectOption(1);
		}
		return false;
	}

	public final boolean tryBack() {
		// The top nibble of mode is the screen class: 0x1 while a loader thread runs, 0x2 for an
		// interactive screen. Back is ignored during loading.
		if ((mode & 0xf0000000) == 0x10000000) {
			return false;
		}

		clearKeys();

		// 8192 is 0x2000, the menu sub-state in bits 12-15; Back from a menu stays put, any other
		// sub-state returns to the menu.
		if ((mode & 0x0000f000) != 8192) {
			returnToMenu();
		}
		return true;
	}

	private final void gameLoop() {
		lastTime = System.currentTimeMillis();
		while (thread != null) {
			long now = System.currentTimeMillis();
			// Elapsed is cast through int, so a huge clock jump wraps; frames with a negative gap
			// or one of 500 ms or more skip update but still draw, which keeps a stall from moving
			// the game in one large step.
			long elapsed = (int) (now - lastTime);
			lastTime = now;
			totalTime += elapsed;
			// Releases reported since the last frame drop out of the held set only now, so a key
			// pressed and released between two frames is still seen as held for one frame.
			keysHeld &= ~keysReleased;
			keysReleased = 0L;

			if (pauseRequested && resumeFromPause()) {
				pauseRequested = false;
				continue;
			}

			if (elapsed >= 0L && elapsed < 500L)
				try {
					long held = keysHeld;
					long pressed = this.keysPressed;
					// Presses are consumed once per frame; a key pressed during handleKeys or
					// update is kept for the next frame.
					this.keysPressed = 0L;
					if (handleKeys(mode, pressed))
						continue;
					
					if (!hidden)
						update(elapsed, mode, held, pressed);
				} catch (Exception e) {
					continue;
				}

			if (!hidden)
				flushFrame();
		}
	}

	public final void setProgress(int progress) {
		loadProgress = progress;
	}

	public final void paintState(Graphics g, int mode) {
		g.setClip(0, 0, 176, 204);

		if ((mode & 0xf0000000) == 0x10000000 && (mode & 0xf000) != 0x1000) {
			drawStatus(g, loadStep, loadProgress);
		} else if ((mode & 0xf000) == 0x1000) {
			if (mode == 0x20001004 && totalTime > 4000L && altImage != null) {
				drawBackdrop(g, mode, altImage, true, -1);
				mainImage = null;
				drawBlink(g);
			} else {
				drawBackdrop(g, mode, mainImage, true, -1);
				if (mode != 0x20001004) {
					if (loadProgress <= 100) {
						g.setColor(0xff3333);
						// Fill width maps progress 1..100 onto 0..59 pixels, e.g. 51 gives
						// 50*60/100 = 30. The 60-wide outline drawn next frames it.
						g.fillRect(58, 184, (loadProgress - 1) * 60 / 100, 6);
					}
					g.setColor(0);
					g.drawRect(58, 184, 59, 5);
				}
			}
		}
	}

	public final void drawBlink(Graphics graphics) {
		// Toggles every 250 ms, giving a 500 ms blink period.
		if (((totalTime / 250L) & 1L) == 0L) {
			for (int row = 0; row < 5; row++) {
				graphics.setColor(0);
				// Each row draws a shadow line offset by one pixel, then a green line narrowing by
				// two pixels, forming a downward-pointing triangle.
				graphics.drawLine(166 + row + 1, 197 + row + 1, 175 - row, 197 + row + 1);
				graphics.setColor(0xff00);
				graphics.drawLine(166 + row, 197 + row, 174 - row, 197 + row);
			}
		}
	}

	public final void resetTimer() {
		lastTime = System.currentTimeMillis();
	}

	public final void onStateChange(int oldState, int newState) {
		if ((newState & 0xf0000000) != 0)
			setSoftKeysEnabled((newState & 0xf0000000) == 536870912);
	}

	public final int getState() {
		return mode;
	}

	public final void setState(int state) {
		clearBuffer();

		previousState = mode;

		// 12288 is 0x3000. Leaving that sub-state saves its low 12 bits; entering it again
		// restores them, so it resumes where it left off.
		if ((previousState & 0x0000f000) == 12288)
			savedSubState = previousState & 0xfff;
		else if ((state & 0x0000f000) == 12288) {
			state = state & ~0xfff | savedSubState;
			if (!resumed)
				resumed = true;
		}

		// The top nibble is always cleared here; only updateState sets the loading or interactive
		// class bits.
		mode = state & 0x0fffffff;

		onStateChange(previousState, mode);
	}

	public final void setStateFlag(int flag) {
		setState((mode & 0xfffff000) | flag);
	}

	private final void updateState(int state) {
		previousState = mode;
		// Keeps the sub-state bits and ORs in a class nibble. The class bits are not cleared
		// first, so the caller passes a value that replaces them only when mode's top nibble is
		// already zero.
		mode = mode & 0x0fffffff | state;

		onStateChange(previousState, mode);
	}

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

	public final void processInput(long delta, int state, long held, long pressed) {
		switch (state) {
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
	 * Scans every table entry, so a code listed twice sets both bits; 42, 48 and 35 appear twice
	 * each. Codes not in the table give 0.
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

	public final void keyPressed(int keyCode) {
		// Some devices report negative codes for soft and navigation keys; the absolute value is
		// what the table holds.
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
		default:
			// Any non-digit key clears the sequence. digit stays 0, so a 0 nibble is still
			// appended next.
			keySequence = 0;
			break;
		}
		
		// Each key adds one hex nibble; * is 0xA and # is 0xB, so the codes in initCanvas, which
		// use only 1-9, can be typed.
		keySequence = keySequence << 4 | digit;
		
		// Only the last six keys are compared, e.g. after keys 1..6 the value is 0x123456.
		int lastKeys = keySequence & 0xFFFFFF;
		int index = 0;

		while (true) {
			if (index >= cheatCount)
				break;

			if (cheatCodes[index] == lastKeys) {
				// A match sets the bit matching the code's index in cheatCodes and clears the
				// sequence, so keys typed for one code do not carry into the next.
				cheatFlags |= 1 << index;

				keySequence = 0;
				break;
			}

			index++;
		}

		int k = keyToMask(keyCode);
		keysHeld |= k;
		keysPressed |= k;
		keysReleased &= ~k;
	}

	protected final void keyRepeated(int keyCode) {
		super.keyRepeated(keyCode);
	}

	public final void keyReleased(int keyCode) {
		keyCode = Math.abs(keyCode);
		int k = keyToMask(keyCode);
		keysReleased |= k;
	}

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
	
	public final void destroy() {
		resumed = false;

		setSoftKeysEnabled(false);

		// Save failures are ignored so the app still shuts down.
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

	public final void pause() {
		if (hidden)
			return;

		hidden = true;

		// The pause flag is raised only in sub-state 0x3000; the loop resumes it through
		// resumeFromPause.
		if ((mode & 0x0000f000) == 12288)
			pauseRequested = true;
	}

	public final void loadScreen(int step) throws IOException {
		switch (step) {
		case -1:
			loadResources();
			break;
		case -5:
			// The splash image loads only once; if loading fails, mainImage stays null and the
			// splash callback still runs.
			if (mainImage == null) {
				try {
					mainImage = GameUtil.loadImage(0);
				} catch (Exception e) {
				}
				dataStore.onSplashLoaded();
			}
			break;
		case -2:
			setProgress(50);
			try {
				altImage = GameUtil.loadImage(2);
			} catch (Exception e) {
			}
			setProgress(100);
			break;
		}
	}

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
	
	public final void setResources(GameUtil ds) {
		dataStore = ds;
		menuStack = new int[8];
		menuParamStack = new int[8];
	}
	
	public GameUtil dataStore;
	
	protected final void loadResources() {
		initCanvas();

		itemData = GameUtil.loadInts(128);
		
		clearBuffer();
		
		setSoftKeysEnabled(true);
	}

	public final void addEntry(int x, int y, int w, int h) {
		int index = 4;

		// The second slot is used only when buffer[5] is nonzero. buffer[5] is the y of the first
		// entry, so a first entry at y 0 is overwritten by the next call.
		if (buffer[5] != 0) {
			index += 4;
		}

		buffer[index++] = x;
		buffer[index++] = y;
		buffer[index++] = w;
		buffer[index] = h;

		// Counts entries added; this is not bounded by the two slots.
		buffer[2]++;
	}

	public final void clearBuffer() {
		if (buffer == null) {
			// 12 ints: a 4-int header and two 4-int entries.
			buffer = new int[12];
		} else {
			for (int i = 0; i < buffer.length; i++) {
				buffer[i] = 0;
			}
		}
	}

	public final boolean selectOption(int n) {
		int state = mode & 0xf0000000;
		boolean handled = false;
		if (state == 536870912) {
			// Turns slot n into a buffer offset: slot 0 starts at 4, slot 1 at 8. buffer[n+3] is
			// the fourth int of that entry.
			n = (n *= 4) + 4;
			int code = buffer[n + 3];
			if (code != 0) {
				dispatchCode(code);
				handled = true;
			}
		}
		return handled;
	}
	
	public final void commandAction(Command c, Displayable d) {
	}
	
	public final int setMode(int mask, int count) {
		changeMode(mask);
		menuParam = count;
		return mask;
	}
	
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
		
		currentMenu = mask;
		
		int[] items = getMenuData(mask);
		currentItems = items;
		// menuParam is overwritten by setMode straight after this call.
		menuParam = items[3];
		
		int flags = items[1];
		
		// Menus with flag 0x1000 are not pushed, so Back skips over them. menuStack holds 8
		// entries; deeper nesting throws ArrayIndexOutOfBoundsException.
		if ((flags & 0x1000) == 0)
			menuStack[menuDepth++] = mask;
		
		if ((this.mode & 0xf0000000) == 0x20000000)
			setSoftKeysEnabled(true);
		
		return mask;
	}
	
	public final void undo() {
		if (menuDepth > 1) {
			// Drops the current menu and the one below it, since setMode pushes the target again.
			// It needs at least two levels; with one level it does nothing.
			menuDepth--;
			menuDepth--;
			setMode(menuStack[menuDepth], menuParamStack[menuDepth]);
		}
	}
	
	public final void resetStack() {
		menuDepth = 0;
	}
}
