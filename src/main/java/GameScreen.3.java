import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
	int mode;
	public GameUtil dataStore;
	private Graphics graphics;
	public int scrollX;
	public int scrollY;
	int cursorX;
	int cursorY;
	private Thread gameThread;
	protected long elapsedTime;
	boolean active;
	boolean paused;
	private int pressedKey;
	private int[] keyCodes = {
			48, 49, 50, 51, 52, 53, 54, 55, 56, 57,
			42, 35, 0, -12, 22, 21, 2, 5, 1, 6,
			20, 23, 42, 48, 35, 0
	};
	long lastTick;
	private int releasedKey;
	private int[] keyStates;
	public int bonus;
	protected int keyState;
	public Image mainImage;
	public Image altImage;
	int cameraY;
	public int flag;
	public int direction;
	public int counter;
	private Image backgroundImage;
	private static boolean inMenu;
	private static boolean finished;
	private static boolean[] slotFilled;
	private static boolean inIntro;
	private static int eventCount;
	private static int eventLimit;
	private static boolean introActive;
	private static final int[] ROW_STARTS;
	private static Sprite[] sprites;
	private static int roundCount;
	private static int levelCount;
	private static int roundIndex;
	private static int bestRound;
	private static int rowIndex;
	private static Image cellImage;
	private static int cardWidth;
	private static int cardHeight;
	static int[] levelWidths_placeholderGuard;
	private static int[] levelWidths;
	private static int[] levelHeights;
	private static int attackerCount;
	private static boolean hasLevelData;
	private static final int[] iconMapA;
	private static final int[] iconMapB;
	private static int cellCount;
	private static int phaseTimer;
	private static int fillLevel;
	private static int lastLevel;
	private static Image frameImage;
	private static Image overlayImage;
	private static Font font;
	private static int appState;
	private static int backdropIndex;
	private static int lastIndex;
	private static int displayTime;
	private static int fpsCount;
	private static long fpsWindowStart;
	private static final int[] SPEED_TABLE;
	private static boolean allDone;
	private static long startTime;
	private static long introDeadline;
	private static Image backgroundImage2;
	private static Image logoImage;
	private static int hintState;
	private Sprite[] buttons;
	private static String[] scoreTexts;
	private static Image iconImage;
	private static int alertCount;
	private static Image ballImage;
	private static Image[] backdrops;
	private static int boardWidth;
	private static int boardHeight;
	private static Sprite[] markers;
	private static Sprite[] bullets;
	private static Image hudImage2;
	private static Image[] animImages;
	private static int animMax;
	private static Image panelBg;
	private static String helpText;
	private static String aboutText;
	public static int[][] levelTables;
	private static Vector[] betValues;
	private static Vector[] columnsB;
	private static Vector[] columnsC;
	private static Vector[] columnsD;
	private static Vector[] columnsE;
	private static Vector[] barsA;
	private static Vector[] barsB;
	private static Image tableImage;
	private static int[] bonusValues;
	private static int[] bonusCounts;
	private static Image[] digitImages;
	private static int[] enemyX;
	private static int[] enemyY;
	private static int[] enemySpeed;
	private static int[] achievements;
	private static int[] achievementsSnapshot;
	private static int[] badges;
	private static int[] currentOrder;
	private static Image[] frames;
	private static int itemCount;
	private static int[] itemValues;
	private static int spawnBase;
	private static Image hudImage;
	private static Image modeImage;
	private static int cellSize;
	private static int[] offsetX;
	private static int[] offsetY;
	private static int[] colorA;
	private static int[] colorB;
	private static Image itemImage2;
	private static Image hintSheet;
	private static int spawnDelay;
	private static int rangeSize;
	private static int barInset;
	private static int barRightInset;
	private static int[] palette;
	private static int[] gridX;
	private static int[] gridY;
	private static Cursor arrowSprite;
	private static int[][] curveTable;
	private static Image icon1;
	private static Image icon2;
	private static Image icon3;
	private static int[] iconX;
	private static int[] iconY;
	private static Image tileImage;
	private static int tileW;
	private static int tileH;
	private static Image tileOverlay;
	private static int[] hitX;
	private static int[] hitY;
	private static int bonusX;
	private static int bonusY;
	private static int minSpeed2;
	private static int maxSpeed;
	private static int speedFactor;
	private Image bannerImage;
	private boolean inGame;
	static byte[] mapData;
	private boolean ready;

	public final void enterScreen(int screen) throws IOException {
		// inMenu is taken from appState before any loading, so every branch below sees the same
		// value.
		inMenu = appState == 5;
		switch (screen) {
			case -5:
				loadScreen(-5);
				elapsedTime = 0L;
				break;
			case 1:
				setProgress(1);
				if (appState == 3 || appState == 5) {
					try {
						setProgress(2);
						setProgress(3);
						setProgress(4);
						setProgress(5);
					} catch (Exception ex) {
					}
				}
				if (introActive) {
					// Slots 2 to 4 are dropped and the marker and bullet arrays rebuilt only the
					// first time after the intro.
					for (int j = 2; j < 5; j++) {
						buttons[j] = null;
					}
					markers = new Sprite[4];
					bullets = new Sprite[5];
					introActive = false;
				}
				// Both image sets are released, each followed by a collection request, before the
				// level images are loaded, so the old and new sets do not sit in memory together.
				releaseMenuImages();
				System.gc();
				releaseImages();
				System.gc();
				setProgress(5);

				setProgress(10);
				if (inMenu && levelCount < 2) {
					renderIntro();
				}
				// The row start for the current backdrop selects which bounds and level-data
				// tables load; timings are chosen by the backdrop index itself.
				int i = ROW_STARTS[backdropIndex];
				loadBounds(i);
				loadTimings(backdropIndex);
				if (!inMenu) {
					loadLevelData(i);
					if (backdrops[backdropIndex] == null) {
						backdrops[backdropIndex] = GameUtil.loadImage(64 + i);
					}
					boardWidth = backdrops[backdropIndex].getWidth();
					// The backdrop image holds two frames stacked vertically, so the board is half
					// its height.
					boardHeight = backdrops[backdropIndex].getHeight() >> 1;
					setProgress(25);
				}
				if (!inMenu) {
					if (hudImage == null) {
						hudImage = GameUtil.loadImage(54);
					}
					cellSize = hudImage.getHeight() / 1;

					setProgress(30);
					if (appState > 2) {
						if (tileImage == null) {
							tileImage = GameUtil.loadImage(84);
						}
						// The tile sheet is a 4 by 6 grid of cells.
						tileW = tileImage.getWidth() / 4;
						tileH = tileImage.getHeight() / 6 / 1;
						if (tileOverlay == null) {
							tileOverlay = GameUtil.loadImage(86);
						}
						setProgress(35);
					}
					if (cellImage == null) {
						cellImage = GameUtil.loadImage(143);
					}
					// The card image holds three cards side by side.
					cardWidth = cellImage.getWidth() / 3;
					cardHeight = cellImage.getHeight();
					setProgress(40);
				}
				resetTimer();
				switch (appState) {
					case 1:
						modeImage = GameUtil.loadImage(55);
						resetTimer();
						break;
					case 2:
						if (itemImage2 == null) {
							itemImage2 = GameUtil.loadImage(56);
						}
						setProgress(45);

						if (hintSheet == null) {
							hintSheet = GameUtil.loadImage(58);
						}
						setProgress(55);
						resetTimer();
						break;
					case 3:

						if (icon2 == null) {
							icon2 = GameUtil.loadImage(98);
						}
						setProgress(45);

						if (icon1 == null) {
							icon1 = GameUtil.loadImage(100);
						}
						setProgress(55);
						if (icon3 == null) {
							icon3 = GameUtil.loadImage(99);
						}
						resetTimer();
						break;
					case 4:
						setProgress(55);
						resetTimer();
						break;
					case 5:
						// Slots are set up for every level before the level images load.
						for (int i2 = 0; i2 < levelCount; i2++) {
							GameUtil.initSlot(i2);
						}
						setProgress(45);

						if (!inMenu) {
							for (int i2 = 0; i2 < 15; i2++) {
								if (digitImages[i2] == null) {
									try {
										// A digit image that fails to load stays null and loading
										// goes on with the rest.
										digitImages[i2] = GameUtil.loadImage(145 + i2);
									} catch (Exception ex3) {
									}
								}
								setProgress(40 + i2);
							}
						}
						loadFrames();
						setProgress(53);
						if (!inMenu) {
							loadBadge();
							setProgress(54);
						}
						if (icon2 == null) {
							icon2 = GameUtil.loadImage(98);
						}
						setProgress(55);

						if (icon1 == null) {
							icon1 = GameUtil.loadImage(100);
						}
						setProgress(58);

						if (icon3 == null) {
							icon3 = GameUtil.loadImage(99);
						}
						setProgress(60);

						if (panelBg == null) {
							panelBg = GameUtil.loadImage(117);
						}
						setProgress(63);
						resetTimer();
						break;
					case 6:
						if (!isFlagSet()) {
							levelCount = 0;
						}
						break;
					default:
						break;
				}
				setProgress(70);
				// a fixed seed gives the same item values on every run
				GameUtil.setSeed(12345678L);
				for (int i2 = 0; i2 < itemCount; i2++) {
					// Values spread evenly from 5000 toward 99000 plus up to 1000 of jitter; with
					// itemCount 4, item 2 gets 94000*2/4 + 5000 = 52000 plus jitter. Multiplying
					// before dividing keeps integer precision, and itemCount must not be zero when
					// the loop runs.
					itemValues[i2] = 94000 * i2 / itemCount + 5000 + GameUtil.nextInt(1000);
				}
				// Reseeding from the clock keeps the fixed seed above from making later random
				// draws repeat.
				GameUtil.setSeed(System.currentTimeMillis());
				setProgress(72);

				ballImage = GameUtil.loadImage(68);
				setProgress(75);
				if (appState != 6) {
					if (arrowSprite == null) {
						Image i3 = GameUtil.loadImage(17);
						// The cursor sheet holds four frames side by side.
						arrowSprite = new Cursor(i3, i3.getWidth() / 4, i3.getHeight());
					}
					if (hudImage2 == null) {
						hudImage2 = GameUtil.loadImage(53);
					}
					setProgress(77);
				}
				setProgress(80);
				loadTitleImage();
				setProgress(85);
				loadAnimImage();
				setProgress(95);

				resetTimer();
				inGame = true;
				setProgress(100);
				setProgress(0);
				// The 2000 ms intro starts only once every image is loaded, so the intro and
				// handleEvent3 run against a complete set.
				startIntro(2000L);
				inIntro = true;
				resetTimer();
				return;

			case -3:

				// The animation image is dropped first so releaseImages and the reloads below
				// start with it freed.
				animImages[1] = null;
				releaseImages();
				System.gc();
				setProgress(30);
				loadTitleImage();
				if (overlayImage == null) {
					overlayImage = GameUtil.loadImage(166);
				}
				setProgress(50);
				if (backgroundImage2 == null) {
					backgroundImage2 = GameUtil.loadImage(114);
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
			case -2:
				// Tables are read from storage only once; loadTables sets ready.
				if (!ready) {
					loadTables();
				}
				setProgress(10);
				// A stored -1 means nothing was saved yet, and the count then starts at 100.
				if (dataStore.readInt(4) == -1) {
					alertCount = 100;
				} else {
					alertCount = dataStore.readInt(4);
				}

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

				colorA[0] = 0xff0000;
				colorA[1] = 0xffc000;
				colorA[2] = 0xffff00;
				colorA[3] = 0xc0ff00;
				colorA[4] = 0x24ff00;

				colorB[0] = 0xcc0000;
				colorB[1] = 0xcca000;
				colorB[2] = 0xcccc00;
				colorB[3] = 0xa0cc00;
				colorB[4] = 0x0aff00;

				setProgress(30);
				for (int l1 = 0; l1 < 4; l1++) {
					betValues[l1] = new Vector<>();
					columnsB[l1] = new Vector<>();
					columnsC[l1] = new Vector<>();
					columnsD[l1] = new Vector<>();
					columnsE[l1] = new Vector<>();
					barsA[l1] = new Vector<>();
					barsB[l1] = new Vector<>();
				}
				setProgress(40);
				animImages[1] = GameUtil.loadImage(119);
				setProgress(50);
				loadFrames();
				setProgress(85);
				setProgress(90);
				setProgress(95);
				readFlags();
				resetTimer();
				loadScreen(screen);
				break;
			case -1:
				setProgress(10);
				loadScreen(screen);
				setProgress(20);

				helpText = getText(316);
				aboutText = getText(317);

				buttons = new Sprite[5];
				sprites = new Sprite[11];
				sprites[1] = new Sprite(0, 204, 0, 204, 0, 0, 20);
				setProgress(25);
				if (hasLevelData) {
					int l1[] = GameUtil.loadIntArray(223);
					// The record holds 49 pairs interleaved as A, B, A, B; entry i is read from
					// positions 2i and 2i+1.
					for (int i1 = 0; i1 < 49; i1++) {
						iconMapA[i1] = l1[i1 << 1];
						iconMapB[i1] = l1[(i1 << 1) + 1];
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
				if (backgroundImage2 == null) {
					backgroundImage2 = GameUtil.loadImage(114);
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
				int l2[] = GameUtil.loadIntArray(60);
				gridX = new int[9];
				gridY = new int[9];
				for (int j2 = 0; j2 < 9; j2++) {
					// The record stores nine x values and then nine y values.
					gridX[j2] = l2[j2];
					gridY[j2] = l2[j2 + 9];
				}
				setProgress(65);
				mapData = GameUtil.loadBytes(5);

				setProgress(70);
				font = createFont(4104);
				// Room for four text lines plus 10 pixels.
				cellCount = (4 * lineHeight()) + 10;
				resetTimer();
				break;
			default:
				loadScreen(screen);
				break;
		}

		resetTimer();
		setProgress(100);
	}

	public final void readFlags() {
		finished = false;
		// A zero counter marks every one of the four slots as filled.
		if (dataStore.readCounter(0) == 0) {
			finished = true;
			for (int i = 0; i < 4; i++) {
				slotFilled[i] = true;
			}
		}
	}

	public final void releaseImages() {
		inGame = false;
		backgroundImage = null;

		ballImage = null;

		// Only the current backdrop is released, so backdropIndex must still name it when this
		// runs.
		backdrops[backdropIndex] = null;

		hudImage2 = null;

		frameImage = null;

		hudImage = null;

		tileImage = null;

		tileOverlay = null;

		cellImage = null;

		animImages[1] = null;

		modeImage = null;

		itemImage2 = null;

		hintSheet = null;

		icon2 = null;

		icon1 = null;

		icon3 = null;

		for (int i = 0; i < 15; i++) {
			digitImages[i] = null;
		}

		for (int i = 0; i < frames.length; i++) {
			frames[i] = null;
		}

		tableImage = null;

		icon2 = null;

		icon1 = null;

		icon3 = null;

		panelBg = null;
	}

	public final void releaseMenuImages() {
		frameImage = null;
		overlayImage = null;
		backgroundImage2 = null;
		logoImage = null;
		for (int j = 0; j < frames.length; j++) {
			frames[j] = null;
		}
	}

	public final void loadTables() {
		ready = true;
		// each record is a run of big-endian ints
		try {
			byte abyte0[];
			if ((abyte0 = dataStore.readRecord(0)) != null) {
				int k = 0;
				for (int l = 0; l < achievements.length; l++) {
					// Four bytes per entry, high byte first, so bytes 00 00 01 2C read back as
					// 300; the loop takes achievements.length entries, and a shorter record throws
					// and leaves the rest as they were.
					achievements[l] = ((abyte0[k] & 0xff) << 24) + ((abyte0[k + 1] & 0xff) << 16)
							+ ((abyte0[k + 2] & 0xff) << 8) + ((abyte0[k + 3] & 0xff) << 0);
					// The snapshot keeps the values as loaded, separate from later changes to
					// achievements.
					achievementsSnapshot[l] = achievements[l];
					k += 4;
				}
			}
		} catch (Exception exception) {
		}
		try {
			byte abyte1[];
			if ((abyte1 = dataStore.readRecord(1)) != null) {
				int i1 = 0;
				for (int j1 = 0; j1 < badges.length; j1++) {
					badges[j1] = ((abyte1[i1] & 0xff) << 24) + ((abyte1[i1 + 1] & 0xff) << 16)
							+ ((abyte1[i1 + 2] & 0xff) << 8) + ((abyte1[i1 + 3] & 0xff) << 0);
					// currentOrder starts as a copy of the loaded badges.
					currentOrder[j1] = badges[j1];
					i1 += 4;
				}
			}
			// Returning here and swallowing errors means a missing or short record never stops
			// loading; the arrays simply keep their earlier contents.
			return;
		} catch (Exception exception1) {
		}
	}

	public final void saveTables() {
		byte abyte0[] = new byte[achievements.length * 4];
		for (int i = 0; i < achievements.length; i++) {
			// Same layout loadTables reads back: four bytes per int, high byte first, so 300 is
			// written as 00 00 01 2C.
			abyte0[(i * 4) + 0] = (byte) ((achievements[i] >> 24) & 0xff);
			abyte0[(i * 4) + 1] = (byte) ((achievements[i] >> 16) & 0xff);
			abyte0[(i * 4) + 2] = (byte) ((achievements[i] >> 8) & 0xff);
			abyte0[(i * 4) + 3] = (byte) ((achievements[i] >> 0) & 0xff);
		}

		// Record 0 holds achievements and record 1 holds badges; the slots must match those in
		// loadTables.
		dataStore.writeRecord(0, abyte0, true);
		byte abyte1[] = new byte[badges.length * 4];
		for (int j = 0; j < badges.length; j++) {
			abyte1[(j * 4) + 0] = (byte) ((badges[j] >> 24) & 0xff);
			abyte1[(j * 4) + 1] = (byte) ((badges[j] >> 16) & 0xff);
			abyte1[(j * 4) + 2] = (byte) ((badges[j] >> 8) & 0xff);
			abyte1[(j * 4) + 3] = (byte) ((badges[j] >> 0) & 0xff);
		}

		dataStore.writeRecord(1, abyte1, true);
	}

	public final void saveAll() {
		saveTables();
		destroy();
	}

	public final void loadAnimImage() throws IOException {
		animMax = 3;

		if (animImages[1] == null) {
			animImages[1] = GameUtil.loadImage(119);
		}
	}

	public final void loadBounds(int i) {
		int ai[] = GameUtil.loadIntArray(172 + i);
		int j = 0;
		// The record layout is six x,y pairs followed by the bonus x and y, 14 ints in all.
		for (int k = 0; k < 6; k++) {
			hitX[k] = ai[j++];
			hitY[k] = ai[j++];
		}

		bonusX = ai[j++];
		bonusY = ai[j];
	}

	public final void loadTimings(int i) {
		int ai[] = GameUtil.loadIntArray(90 + i);
		int j = 0;
		// Slot 0 is always zero; the record fills the slots from 1 upward.
		SPEED_TABLE[0] = 0;
		for (int k = 1; k < SPEED_TABLE.length; k++) {
			SPEED_TABLE[k] = ai[j++];
		}

		spawnBase = ai[j++];
		itemCount = ai[j++];
		// itemValues is rebuilt to fit the new count, and enterScreen fills it later.
		itemValues = new int[itemCount];
		// These record values are stored multiplied by 1000.
		rangeSize = ai[j++] * 1000;
		spawnDelay = ai[j++] * 1000;
		minSpeed2 = ai[j++] * 1000;
		maxSpeed = ai[j++] * 1000;
		speedFactor = ai[j] * 1000;
	}

	public final void loadLevelData(int i) {
		int ai[] = GameUtil.loadIntArray(74 + i);
		int j = 0;
		// the x and y offsets are stored as two columns of 12
		for (int k = 0; k < 12; k++) {
			offsetX[k] = ai[j];
			offsetY[k] = ai[j + 12];
			j++;
		}

		// Skips the 12 y values already read through the j + 12 offset.
		j += 12;
		barInset = ai[j++];
		barRightInset = ai[j++];
		int l = ai[j++];
		// Each curve is stored as a length and then that many x,y pairs; the x values go into row
		// 0 or 2 and the y values into row 1 or 3.
		curveTable[0] = new int[l];
		curveTable[1] = new int[l];
		for (int i1 = 0; i1 < l; i1++) {
			curveTable[0][i1] = ai[j++];
			curveTable[1][i1] = ai[j++];
		}

		int i1 = ai[j++];
		curveTable[2] = new int[i1];
		curveTable[3] = new int[i1];
		for (int j1 = 0; j1 < i1; j1++) {
			curveTable[2][j1] = ai[j++];
			curveTable[3][j1] = ai[j++];
		}

		for (int j1 = 0; j1 < 4; j1++) {
			iconX[j1] = ai[j];
			iconY[j1] = ai[j + 4];
			j++;
		}

		// Skips the four icon y values read through the j + 4 offset.
		j += 4;
		// Twelve enemies as speed, x, y triples, then two value,count pairs and three width,height
		// pairs; the order must match the record.
		for (int k1 = 0; k1 < 12; k1++) {
			enemySpeed[k1] = ai[j++];
			enemyX[k1] = ai[j++];
			enemyY[k1] = ai[j++];
		}

		for (int l1 = 0; l1 < 2; l1++) {
			bonusValues[l1] = ai[j++];
			bonusCounts[l1] = ai[j++];
		}

		for (int i2 = 0; i2 < 3; i2++) {
			levelWidths[i2] = ai[j++];
			levelHeights[i2] = ai[j++];
		}
	}

	public final synchronized void paintFrame(Graphics graphics1, int i) {
		paintScreen2(graphics1, i);
	}

	public final void paintScreen2(Graphics graphics1, int i2) {
		graphics1.setFont(font);
		if (inIntro && allDone) {
			drawStatus(graphics1, 1, keyState);
			return;
		}
		// The top bits of the state code pick the screen family; these checks run in order, so a
		// code that matches an earlier mask never reaches the later ones.
		if ((i2 & 0xfffff000) == 536883200) {
			drawFrame(graphics1, i2);
			return;
		}
		if ((i2 & 0xf000f000) == 536879104 || i2 == 536875009) {
			drawScreen(graphics1, i2);
			return;
		}
		// Later drawing is clipped to the 176 by 204 screen.
		graphics1.setClip(0, 0, 176, 204);
		if ((i2 & 0xf0000000) == 268435456 && (i2 & 0xf000) != 4096) {
			paintScreen(graphics1, i2);
			return;
		}
		if ((i2 & 0xf000) == 4096) {
			// After 4 seconds on this screen the alternate image takes over and mainImage is
			// dropped, so it is never drawn again for this visit.
			if (i2 == 536875012 && elapsedTime > 4000L) {
				drawBackdrop(graphics1, i2, altImage, true, -1);
				mainImage = null;
				drawBlink(graphics1);
				return;
			}
			drawBackdrop(graphics1, i2, mainImage, true, -1);
			if (i2 != 536875012) {
				// loading bar
				if (keyState <= 100) {
					graphics1.setColor(0xff3333);
					// Bar width grows from 0 at progress 1 to 59 at 100, inside the 60-wide
					// outline; progress 51 gives (50*60)/100 = 30 pixels.
					graphics1
							.fillRect(58, 184, ((keyState - 1) * 60) / 100, 6);
				}
				graphics1.setColor(0);
				graphics1.drawRect(58, 184, 59, 5);
			}
		} else if ((i2 & 0xf000) == 16384) {
			paintScreen(graphics1, i2);
		}
	}

	public final void refreshPanel() {
		// Only a change of flag rebuilds the panel, and never while the intro is running.
		if (lastLevel != flag && !allDone) {
			lastLevel = flag;
			int start;
			int end;
			start = 0;
			end = 135;
			// Flag 200 shortens the panel slide to 65 instead of 135.
			if (flag == 200) {
				end = 65;
			}
			phaseTimer = 0;
			fillLevel = 0;
			sprites[1] = new Sprite(0, 204, 0, end, 300, 0, 20);
		}
	}

	private void returnToStart() {
		setState(0x1002);
		flag = -1;
	}

	private void requestExit() {
		setState(0x1008);
	}

	public final synchronized void handleEvent3(long l, int flag2, long l1, long l2) {
		fpsCount++;
		// The frame counter starts over once more than a second has passed since the window began.
		if (System.currentTimeMillis() > fpsWindowStart + 1000L) {
			fpsWindowStart = System.currentTimeMillis();
			fpsCount = 0;
		}
		if (allDone) {
			// While the intro runs, elapsed time builds up in startTime until introDeadline
			// passes.
			startTime += l;
			if (System.currentTimeMillis() > introDeadline) {
				allDone = false;
			}
		}
		if (inIntro) {
			// The intro keeps running unless input with one of the 0x100020 bits arrives without
			// bit 1; such input or the end of the intro drops straight into normal handling.
			if (allDone && ((l2 & 0x100020L) <= 0L || (l2 & 1L) > 0L)) {
				cycleColors(l);
				return;
			}
			allDone = false;
			inIntro = false;
		}
		if (hintState == 1 && (flag2 & 0xf000) == 8192) {
			startPlay();
		}
		refreshPanel();
		if (flag2 == 4097) {
			setState(0x1002);
			flag = -1;
			return;
		}
		if (flag2 == 4104) {
			changeMode(372);
			resetState();
			return;
		}
		// A stored record 2 becomes the text source and the help and about texts are reloaded from
		// it; without the record the game asks to exit.
		if (flag2 == 0x20001000) {
			byte abyte0[];
			if ((abyte0 = dataStore.readRecord(2)) != null) {
				dataStore.recordText = new String(abyte0);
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
		// The low 12 bits select the case within a family, so only the family bits are matched
		// here.
		switch (flag2 & 0xf000f000) {
			case 8192:
				if (inGame) {
					start(-3);
					return;
				}
				handleEvent2(l, flag2, l1, l2);
				return;
			case 12288:
				handleEvent2(l, flag2, l1, l2);
				if (!inGame) {
					start(1);
					return;
				}
				resetState();
				return;
			case 536879104:
				updateSprites(l);
				if (handleEvent(l, flag2, l1, l2)) {
					return;
				}
				break;
			case 536883200:
				eventCount++;
				// eventCount wraps to 0 once it passes eventLimit.
				if (eventCount > eventLimit) {
					eventCount = 0;
				}
				switch (flag2 & 0xfff) {
					case 1:
						updatePlay(l, flag2, l1, l2);
						break;
					case 2:
						updateBidding(l, flag2, l1, l2);
						break;
					case 3:
						updateMenuState(l, flag2, l1, l2);
						break;
					case 4:
						updateRound(l, flag2, l1, l2);
						break;
					case 5:
						// With more than one level, state 5 runs the bonus round; otherwise it
						// shows the level menu.
						if (levelCount > 1) {
							updateBonusRound(l, flag2, l1, l2);
							break;
						} else {
							updateLevelMenu(l, flag2, l1, l2);
							break;
						}
					default:
						break;
				}
				updateSprites(l);
				updateTexts(l);
				return;
			default:
				break;
		}
		if (flag2 == 536875012) {
			// Before 4 seconds on this screen, input is ignored.
			if (elapsedTime > 4000L) {
				handleEvent(l, flag2, l1, l2);
				updateSprites(l);
				if (hasLevelData) {
					handleInput(l, flag2, l1, l2);
					return;
				}
				handleEvent2(l, flag2, l1, l2);
				return;
			}
		} else {
			if (hasLevelData) {
				handleInput(l, flag2, l1, l2);
				return;
			}
			handleEvent2(l, flag2, l1, l2);
		}
	}
}
