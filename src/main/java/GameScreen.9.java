import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
	int state;
	public GameUtil dataStore;
	public int bonus;
	public int cameraY;
	int cursorY;
	boolean paused;

	private static final int[] BIT_VALUES = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536,
		131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432};

	private int[] keyCodes = {
		48, 49, 50, 51, 52, 53, 54, 55, 56, 57,
		42, 35,
		0,
		-12, 22, 21, 2,
		5, 1,
		6, 20,
		23, 42,
		48, 35,
		0
	};

	long lastTick;
	long elapsedMs;
	private int[] cellStates;
	public int[] buttonStates;
	public int flag;
	public int cursorIndex2;
	public int counter;
	public int[] itemData;
	private static boolean answered;
	private static boolean[] optionFlags;
	private static final int[] VALUE_TABLE;

	public final void initLevel(int level) {
		cursorIndex = 0;
		messageText = "";
		hasMessage = false;
		alphabet = getText(420);
		promptPrefix = new StringBuffer().append(getText(375)).append(" ").append(levelIndex + 1).append(helpText).append(getText(421)).toString();
		creditsText = promptPrefix;
		blinkOn = false;
		comboCount = 0;
		animTick = 3;
		clearTexts();
		dirty2 = false;
		hasWon = true;
		int i = 0;
		do {
			if (i >= 5) {
				break;
			}
			progress[i] = 0;
			itemDone[i] = false;
			i++;
		} while (true);
		clearCaches();
		// hitCounts column 0 holds a total over four parts, so dividing by 4 gives the average. 80
		// is the badge threshold used throughout.
		if (hitCounts[levelIndex][0] / 4 >= 80) {
			hasBadge[levelIndex] = true;
		} else {
			hasBadge[levelIndex] = false;
		}
		// Columns 1..4 map to tiers 0..3 at thresholds 80, 90 and 98, stored in cellIndex at
		// offset j-1.
		for (int j = 1; j < 5; j++) {
			if (hitCounts[levelIndex][j] >= 98) {
				cellIndex[levelIndex][j - 1] = 3;
			} else if (hitCounts[levelIndex][j] >= 90) {
				cellIndex[levelIndex][j - 1] = 2;
			} else if (hitCounts[levelIndex][j] >= 80) {
				cellIndex[levelIndex][j - 1] = 1;
			} else {
				cellIndex[levelIndex][j - 1] = 0;
			}
		}
		// achievements[12] advances one step at a time, and only when the clear happens at the
		// difficulty equal to its current value. Clears on difficulties 0, 1 and 2 must therefore
		// come in that order.
		switch (achievements[12]) {
		case 0:
			if (difficulty == 0 && hitCounts[levelIndex][0] / 4 >= 80) {
				achievements[12]++;
			}
			break;

		case 1:
			if (difficulty == 1 && hitCounts[levelIndex][0] / 4 >= 80) {
				achievements[12]++;
			}
			break;

		case 2:
			if (difficulty == 2 && hitCounts[levelIndex][0] / 4 >= 80) {
				achievements[12]++;
			}
			break;

		default:
			break;
		}
		if (hitCounts[levelIndex][0] / 4 >= 80) {
			achievements[13]++;
		}
		// The snapshot is taken after achievements[12] and [13] are updated, so it already
		// includes this clear.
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
			// Badges only go up: from the current tier, each threshold still above it that the
			// score reaches adds one, capped at 3.
			switch (badges[badge - 1]) {
			case 0:
				if (hitCounts[levelIndex][i1] >= 80) {
					badges[badge - 1]++;
				}
				if (hitCounts[levelIndex][i1] >= 90) {
					badges[badge - 1]++;
				}
				if (hitCounts[levelIndex][i1] >= 98) {
					badges[badge - 1]++;
				}
				break;

			case 1:
				if (hitCounts[levelIndex][i1] >= 90) {
					badges[badge - 1]++;
				}
				if (hitCounts[levelIndex][i1] >= 98) {
					badges[badge - 1]++;
				}
				break;

			case 2:
				if (hitCounts[levelIndex][i1] >= 98) {
					badges[badge - 1]++;
				}
				break;

			default:
				break;
			}
			i1++;
		} while (true);
		for (int l = 0; l < 4; l++) {
			if (difficulty == l && hitCounts[levelIndex][0] / 4 >= 80) {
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
		messageText = "";
		hasMessage = false;
		alphabet = getText(420);
		creditsText = promptPrefix;
		blinkOn = false;
		comboCount = 0;
		animTick = 3;
		clearTexts();
		dirty2 = false;
		hasWon = true;
		for (int i = 0; i < 5; i++) {
			progress[i] = 0;
			itemDone[i] = false;
		}
		clearCaches();
		// bestRank is read before sortRanking rebuilds boardSlots.
		bestRank = findLeader(0);
		sortRanking();
		for (int i = 0; i < levelCount; i++) {
			if (hitCounts[i][0] / 4 >= 80) {
				hasBadge[i] = true;
			} else {
				hasBadge[i] = false;
			}
		}
		for (int i = 0; i < levelCount; i++) {
			for (int l = 1; l < 5; l++) {
				if (hitCounts[i][l] >= 98) {
					cellIndex[i][l - 1] = 3;
				} else if (hitCounts[i][l] >= 90) {
					cellIndex[i][l - 1] = 2;
				} else if (hitCounts[i][l] >= 80) {
					cellIndex[i][l - 1] = 1;
				} else {
					cellIndex[i][l - 1] = 0;
				}
			}
		}
	}

	public static final int countBest(int column) {
		int[] scores = new int[levelCount];

		for (int index = 0; index < levelCount; index++) {
			// Score packs hits and colorTable into one int: hits dominate, colorTable breaks ties.
			// This assumes colorTable values stay below 100000. For example, 95 hits with 1234
			// gives 9501234.
			scores[index] = hitCounts[index][column] * 100000;
			scores[index] = scores[index] + colorTable[index][column];
		}

		int best = -1;
		for (int i = 0; i < levelCount; i++) {
			if (scores[i] > best) {
				best = scores[i];
			}
		}
		int count = 0;
		for (int i = 0; i < levelCount; i++) {
			// This compares raw hitCounts against the packed best score. It only matches when a
			// packed score has no hit part.
			if (hitCounts[i][column] == best) {
				count++;
			}
		}
		return count;
	}

	/**
	 * boardSlots rows are [level, packedScore]. There are always four slots; slots beyond
	 * levelCount get -1 so they sort last.
	 */
	public static final void sortRanking() {
		for (int i = 0; i < 4; i++) {
			if (i < levelCount) {
				boardSlots[i][0] = i;
				boardSlots[i][1] = hitCounts[i][0] * 100000;
				boardSlots[i][1] += colorTable[i][0];
			} else {
				boardSlots[i][0] = i;
				boardSlots[i][1] = -1;
			}
		}

		// bubble passes until the scores are in descending order
		int sorted = 0;
		int[] swap = new int[2];
		while (sorted == 0) {
			// Only the first levelCount slots are swapped. The padding slots keep their place.
			for (int j = 0; j < levelCount - 1; j++) {
				if (boardSlots[j][1] < boardSlots[j + 1][1]) {
					swap[0] = boardSlots[j][0];
					swap[1] = boardSlots[j][1];
					boardSlots[j][0] = boardSlots[j + 1][0];
					boardSlots[j][1] = boardSlots[j + 1][1];
					boardSlots[j + 1][0] = swap[0];
					boardSlots[j + 1][1] = swap[1];
				}
			}
			// The loop ends once every adjacent pair is non-increasing. Equal scores count as
			// ordered, so ties do not loop forever.
			int unordered = levelCount - 1;
			for (int i = 0; i < levelCount - 1; i++) {
				if (boardSlots[i][1] >= boardSlots[i + 1][1]) {
					unordered--;
				}
			}
			if (unordered == 0) {
				sorted = 1;
			}
		}
	}

	public static final void initPath() {
		accuracy = 0;
		progress2 = 0;
		scoreBonus = 0;
		missCount = 0;
		gauge = 100;
		if (appState == 1) {
			hitFlag = 0;
			flashStep = 0;
		}
		duration = SPEED_TABLE[1];
		remaining = itemCount;

		for (int b = 0; b < 3; b++) {
			bonusCounts2[levelIndex][b] = 0;
		}

		markerX = offsetX[0] + 0;
		markerY = offsetY[0] + 0;
		int totalLen = 0;
		for (int i = 0; i < segmentLengths.length; i++) {
			// Segment length is the integer Euclidean distance between consecutive path points;
			// offsetX and offsetY must hold at least segmentLengths.length + 1 entries.
			segmentLengths[i] = (int)sqrt((long)((offsetX[i + 1] - offsetX[i]) * (offsetX[i + 1] - offsetX[i]) + (offsetY[i + 1] - offsetY[i]) * (offsetY[i + 1] - offsetY[i])));
			totalLen += segmentLengths[i];
		}

		// Lengths are rescaled so the whole path sums to about 100000 units. With a total of 400,
		// scale is 250, so a segment of 120 becomes 30000. Integer division drops the remainder,
		// so the sum can fall slightly short of 100000. A zero total length throws
		// ArithmeticException.
		int scale = 100000 / totalLen;
		for (int i = 0; i < segmentLengths.length; i++) {
			segmentLengths[i] *= scale;
		}

		betValues[levelIndex].setSize(itemCount);
		columnsB[levelIndex].setSize(itemCount);
		columnsC[levelIndex].setSize(itemCount);
		columnsD[levelIndex].setSize(itemCount);
		columnsE[levelIndex].setSize(itemCount);
		int k = 0;
		do {
			if (k >= itemCount) {
				break;
			}
			betValues[levelIndex].setElementAt(new Integer(itemValues[k]), k);
			columnsD[levelIndex].setElementAt(new Integer(4), k);
			columnsE[levelIndex].setElementAt(new Integer(GameUtil.nextInt(1)), k);
			k++;
		} while (true);
		// Each item position (in the 0..100000 path units from itemValues) is mapped to the first
		// segment whose running end exceeds it. Positions past the end fall back to the last
		// segment.
		for (int i = 0; i < itemCount; i++) {
			int l = 0;
			int segment = segmentLengths.length - 1;
			for (int segIndex = 0; segIndex < segmentLengths.length; segIndex++) {
				l += segmentLengths[segIndex];
				if (((Integer)betValues[levelIndex].elementAt(i)).intValue() < l) {
					segment = segIndex;
					break;
				}
			}

			// (value - l + segmentLengths[segment]) is the distance into the chosen segment. It is
			// scaled by that segment's x span, so a value at a segment's start gives
			// offsetX[segment]. A zero-length segment divides by zero.
			columnsB[levelIndex].setElementAt(new Integer(offsetX[segment] + (((Integer)betValues[levelIndex].elementAt(i)).intValue() - l + segmentLengths[segment]) * (offsetX[segment + 1] - offsetX[segment]) / segmentLengths[segment]), i);
			columnsC[levelIndex].setElementAt(new Integer(offsetY[segment] + (((Integer)betValues[levelIndex].elementAt(i)).intValue() - l + segmentLengths[segment]) * (offsetY[segment + 1] - offsetY[segment]) / segmentLengths[segment]), i);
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
		choiceIndex[levelIndex] = -1;
		barsA[levelIndex].removeAllElements();
		barsB[levelIndex].removeAllElements();
		digitIndex = 4;
		bombTimer = 0;
		bombCount = 0;
		animPrice = 0;
		playerSpeed = 0;
		comboTimer = 0;
		bestCombo = 0;
		barLength[levelIndex] = 0;
		stageIndexShown = 1;
		arrowDir[levelIndex] = 0;
		accumulated[levelIndex] = 100000;
		prevPrice = accumulated[levelIndex];
		barsB[levelIndex].addElement(new Integer(barLength[levelIndex]));
		nextSpawnTime = interpolateValue(playerSpeed, arrowDir[levelIndex]);

		bonusTable[0] = 5000;
		bonusTable[1] = 6000;
		bonusTable[2] = 7000;
		bonusTable[3] = 8500;
		bonusTable[4] = 10000;
		bonusTable[5] = 8500;
		bonusTable[6] = 7000;
		bonusTable[7] = 6000;
		bonusTable[8] = 5000;
	}

	public static final void buildColorPalette(int index) {
		choiceIndex[levelIndex] = index;
		// choiceIndex keeps -1 to mean "no choice", while the palette itself falls back to entry
		// 0.
		if (index == -1) {
			index = 0;
		}
		int red = (palette[index] & 0xff0000) >> 16;
		int green = (palette[index] & 0xff00) >> 8;
		int blue = palette[index] & 0xff;
		int gapA = 0;
		int gapB = 0;
		int gapC = 0;
		paletteB[4] = palette[index];

		for (int i = 1; i < 5; i++) {
			// Lighter shades blend from grey level 117 toward the base color in fifths. For i=1
			// with red 200, that is 93+40=133. paletteB[4] holds the unblended base.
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
			paletteB[i - 1] = (cr << 16) + (cg << 8) + cb;
		}

		for (int i = 0; i < 4; i++) {
			// Darker shades step down by 22 per channel and clamp at 0. They fill paletteB[5..8],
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
			paletteB[5 + i] = (cr << 16) + (cg << 8) + cb;
		}

		for (int i = 1; i < 6; i++) {
			// Grey ramp from 117 toward white in fifths. i=5 gives exactly 255.
			int cr = 117 * (5 - i) / 5 + (i * 255) / 5;
			if (cr > 255) {
				cr = 255;
			}
			paletteC[i - 1] = (cr << 16) + (cr << 8) + cr;
		}
	}

	public final void initBoard(int index) {
		currentRound = -1;
		lockedInput = false;
		awaitingInput = false;
		turnCount = 0;
		for (int i = 0; i < 4; i++) {
			columnX[i] = 25 + i * (tileW + 1 - 1) + 6 + i + 0;
		}
		clipLimit = minSpeed + 30;

		for (int i = 0; i < 5; i++) {
			moveCounts[i] = 0;
		}

		for (int i = 0; i < 4; i++) {
			answerRecord[index][i] = -1;
			for (int k = 0; k < 5; k++) {
				cellsA[i][k] = -1;
			}
		}

		for (int i = 0; i < 5; i++) {
			int startColor;
			// Redraws until the start color differs from the previous column for columns 1..3.
			// Column 4 must instead differ from column 0. All four rows of cellsB share each
			// column's color.
			for (startColor = GameUtil.nextInt(6); i > 0 && i < 4 && startColor == cellsB[0][i - 1]; startColor = GameUtil.nextInt(6)) {
				;
			}
			if (i == 4) {
				while (startColor == cellsB[0][0]) {
					startColor = GameUtil.nextInt(6);
				}
			}
			for (int k = 0; k < 4; k++) {
				cellsB[k][i] = startColor;
			}
		}

		for (int i = 0; i < 4; i++) {
			// Four speeds spread evenly from minSpeed2 to maxSpeed; thirds land at 0, 1/3, 2/3 and
			// 1 of the range.
			colorSlots[i] = minSpeed2 + i * (maxSpeed - minSpeed2) / 3;
		}

		if (bonusActive) {
			buildColorPalette(choiceIndex[index]);
		}

		assignTiles();
	}

	public final void assignTiles() {
		// currentRound stops at 4. Rounds 0..3 deal fresh tiles, and round 4 replays cellsA.
		if (currentRound < 4) {
			currentRound++;
		}
		cursorSlot = 0;
		for (int i = 0; i < 4; i++) {
			if (currentRound < 4) {
				slotIndex[i] = 0;
				boolean[] used = new boolean[6];
				for (int q = 0; q < used.length; q++) {
					used[q] = false;
				}
				int tile = 0;
				// Column 3 always gets the round's target color from cellsB. The other columns
				// draw distinct random colors from the remaining five, so no row repeats a color.
				for (int col = 3; col >= 0; col--) {
					if (col == 3) {
						tile = cellsB[0][currentRound];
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
					cellsC[i][col] = tile;
				}
			} else {
				for (int c = 3; c >= 0; c--) {
					cellsC[i][c] = cellsA[i][c];
				}
			}
		}
		for (int i = 0; i < 4; i++) {
			slotSpeeds[i] = 0;
			columnY[i] = 0;
			rowLocked[i] = true;
		}
		// Random free-slot placement gives each of the four speeds to a different slot. The loop
		// relies on each colorSlots value being non-zero, or a slot would look free again and the
		// loop could never finish.
		for (int i = 0; i < 4; i++) {
			int placed = 0;
			while (placed == 0) {
				int pick = GameUtil.nextInt(4);
				if (slotSpeeds[pick] == 0) {
					slotSpeeds[pick] = colorSlots[i];
					placed = 1;
				}
			}
		}
		if (currentRound > 0) {
			playSound(39, false);
		}
		needsRefresh = false;
	}

	public static final void initChallenge() {
		phaseTimer2 = 2;
		answered2 = false;
		challengeOver = false;
		popupIndex = 2;
		for (int i = 0; i < sequenceNotes.length; i++) {
			sequenceNotes[i] = -1;
			answerNotes[i] = -1;
		}
		// Index 0 of sequenceNotes stays -1, and notes begin at index 1. nextChallenge extends the
		// sequence by one note at popupIndex.
		for (int i = 0; i < popupIndex; i++) {
			sequenceNotes[i + 1] = GameUtil.nextInt(4);
		}
		if (bonusActive) {
			copyRowFrom(-1, levelIndex);
			buildColorPalette(choiceIndex[levelIndex]);
		} else {
			copyRowFrom(-2, levelIndex);
		}
	}

	public static final void nextChallenge() {
		challengeOver = false;
		phaseTimer2 = 2;
		popupIndex++;
		phaseTimer = 0;
		inputCount = 0;
		answered2 = false;
		for (int i = 0; i < sequenceNotes.length; i++) {
			answerNotes[i] = -1;
		}
		// This grows the sequence by one each call. popupIndex must stay below
		// sequenceNotes.length.
		sequenceNotes[popupIndex] = GameUtil.nextInt(4);
	}

	public static final void clearCaches() {
		for (int i = 0; i < buttonSprites.length; i++) {
			buttonSprites[i] = null;
		}
		for (int i = 0; i < bullets.length; i++) {
			bullets[i] = null;
		}
		// Sprites 1 and 3 are kept across resets.
		for (int i = 0; i < 11; i++) {
			if (i != 3 && i != 1) {
				sprites[i] = null;
			}
		}
	}

	public static final void startTimer(long delay) {
		allDone = true;
		startTime = 0L;
		// The deadline is absolute wall-clock time in milliseconds.
		timedDeadline = System.currentTimeMillis() + delay;
	}

	public final void endGame() {
		clearFlag();
		saveTables();
		try {
			dataStore.close();
		} catch (Exception e) {}
		if (appState == 5 && bonusActive && answered) {
			bonusType = difficulty;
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
		// The fraction is hundredths of a second. pad2 clamps to 00..99, so 123456 ms shows as
		// "99:45".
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
		// The mode's high nibble must be 2, and its 0xf000 field must be 1, or 2 with flag set.
		if ((mode & 0xf000) == 4096 && (mode & 0xf0000000) == 0x20000000 || (mode & 0xf000) == 8192 && (mode & 0xf0000000) == 0x20000000 && flag != 0) {
			graphics.setClip(0, 0, 176, 204);
			graphics.drawImage(backgroundImage2, buttons[0].x, buttons[0].y, buttons[0].anchor);
			if (frame == 113 || (mode & 0xf000) == 4096) {
				graphics.drawImage(logoImage, buttons[1].x, buttons[1].y, buttons[1].anchor);
			} else {
				graphics.setClip(176 - cellWidth, 0, cellWidth, cellHeight);
				int col = frame % 5;
				// cellImage is a five-column sheet. The frame picks its column and row, and the
				// sheet is shifted so that cell appears in the clipped top-right area.
				int row = frame / 5;
				graphics.drawImage(cellImage, 176 - cellWidth + col * cellWidth, 0 + row * cellHeight, buttons[1].anchor);
			}
			return true;
		}
		return false;
	}

	public final void drawOverlay3(Graphics graphics, int mode) {
		if ((mode & 0xf000) == 4096 && (mode & 0xf0000000) == 0x20000000 || (mode & 0xf000) == 8192 && (mode & 0xf0000000) == 0x20000000 && flag != 0) {
			graphics.setClip(0, 0, 176, 204);
			graphics.drawImage(sprites2[1], buttons[2].x, buttons[2].y, buttons[2].anchor);
		}
	}

	public final void drawResultScreen(Graphics graphics, boolean won) {
		if (won) {
			graphics.setClip(0, 0, 176, 204);
			graphics.drawImage(backgroundImage2, buttons[0].x, buttons[0].y, buttons[0].anchor);
			graphics.drawImage(bannerImage, 176 - cellWidth, 0, buttons[1].anchor);
		}


		drawText(graphics, textX, font, getText(505 + cursorIndex2), 88, won ? 110 - (getFontHeight() >> 1) : 0, 17);
		// buttonStates holds four entries per option starting at index 4. Offset 0 is the label,
		// and saveRecord uses offset 1.
		String label = getText(buttonStates[4 + cursorIndex2 * 4 + 0]);
		int startY = won ? sprites[1].y + getFontHeight() : 102;
		int pad = 0;

		int half;
		if (textX < 0) {
			// A negative textX selects the system font, so text is measured and anchored
			// differently. The arrows sit 4 px outside the text half-width on each side of x=88.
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
		dataStore.pendingText = getText(buttonStates[cursorIndex2 * 4 + 4 + 1]);
		dataStore.flush();
		// flush comes before write so record 2 holds only the new text.
		dataStore.write(2, dataStore.pendingText.getBytes(), true);
		helpText = getText(316);
		aboutText = getText(317);
	}

	private static Sprite[] sprites;
	private static int levelIndex;
	private static int levelCount;
	private static int bestRank;
	private static int[][] boardSlots;
	private static int animTimer;
	private static int[][] bonusCounts2;
	private static int currentStage;
	private static int lastLevel;
	private static Image cellImage;
	private static int cellWidth;
	private static int cellHeight;
	private static Font font;
	private static int textX;
	private static int selectedButton;
	private static int lineStart;
	private static int menuIndex;
	private static int bonusType;
	private static int appState;
	private static int iconColumn;
	private static boolean bonusActive;
	private static int difficulty;
	private static boolean blinkOn;
	private static int comboCount;
	private static boolean dirty2;
	private static final int[] SPEED_TABLE;
	private static boolean allDone;
	private static long startTime;
	private static long timedDeadline;
	private static Image backgroundImage2;
	private static Image logoImage;
	private Sprite[] buttons;
	private static boolean hasWon;
	private static Image[] backdrops;
	private static Sprite[] buttonSprites;
	private static Sprite[] bullets;
	private static int[] progress;
	private static boolean[] itemDone;
	private static Image[] sprites2;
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
	private static int[] arrowDir;
	private static int[] accumulated;
	private static int[] barLength;
	private static int[][] answerRecord;
	private static int[][] cellIndex;
	private static boolean[] hasBadge;
	private static int[] achievements;
	private static int[] achievementsSnapshot;
	private static int[] badges;
	private static int scoreBonus;
	private static int itemCount;
	private static int[] itemValues;
	private static int accuracy;
	private static int hitFlag;
	private static int duration;
	private static int gauge;
	private static int progress2;
	private static int[] segmentLengths;
	private static int[] offsetX;
	private static int[] offsetY;
	private static int remaining;
	private static int missCount;
	private static int markerX;
	private static int markerY;
	private static int flashStep;
	private static int stageIndexShown;
	private static int prevPrice;
	private static int animPrice;
	private static int playerSpeed;
	private static int comboTimer;
	private static int bestCombo;
	private static int nextSpawnTime;
	private static int[] palette;
	private static int[] paletteB;
	private static int[] bonusTable;
	private static int[] paletteC;
	private static int digitIndex;
	private static int bombCount;
	private static int bombTimer;
	private static Cursor arrowSprite;
	private static boolean stageActive;
	private static int phaseTimer2;
	private static int popupIndex;
	private static int[] sequenceNotes;
	private static int[] answerNotes;
	private static boolean answered2;
	private static int phaseTimer;
	private static int inputCount;
	private static boolean challengeOver;
	private static int currentRound;
	private static boolean needsRefresh;
	private static int turnCount;
	private static int cursorSlot;
	private static int tileW;
	private static int minSpeed;
	private static int clipLimit;
	private static int[] columnX;
	private static int[] colorSlots;
	private static int minSpeed2;
	private static int maxSpeed;
	private static int[] slotSpeeds;
	private static int[] slotIndex;
	private static int[] columnY;
	private static int[][] cellsA;
	private static int[][] cellsB;
	private static int[] moveCounts;
	private static boolean[] rowLocked;
	private static int[][] cellsC;
	private static boolean awaitingInput;
	private static boolean lockedInput;
	private Image bannerImage;
	private static int cursorIndex;
	private static String alphabet;
	private static String promptPrefix;
	private static String messageText;
	private static String creditsText;
	private static boolean hasMessage;
}
