import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Canvas for the game's board, hand, spinner and overlay screens; nearly all state is static, so
 * it is shared by every instance.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener
{
                          int             mode;
	public                  int             bonus;
  public                  int             cameraY;
  boolean paused;
  private                 int             cursorX2;
  /**
   * Single-bit masks 2^0 through 2^25, one per bit index 0..25.
   */
  private static final    int[]           bitMasks = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432};
  private                 int             cursorY2;
  int cursor;
  public                  int             cursorIndex2;
  public                  int             counter;
	private                 Image           backgroundImage;
  private static          boolean         scoresLocked;
  private static          boolean         finished;
  private static          boolean[]       slotFilled;
  private static          Sprite[]        sprites;
  private static          int             levelIndex;
  private static          Image           cardImage;
  private static          int             cardWidth;
  private static          int             cardHeight;
  private static          int[]           levelWidths;
  private static          int[]           levelHeights;
  private static          int[][]         bonusCounts2;
  private static          int             bonusLevel;
  private static          int             timeLeft;
  private static          int             timeLimit;
  private static          int             cellCount;
  private static          Font            font;
  private static          int             textX;
  private static          int             lastDir;
  private static          int             appState;
  private static          boolean         bonusActive;
  private static          int             backdropIndex;
  private static          int             roundLimit;
  public static           int             hitCount;
  private static          int             displayTime;
  private static          int             scoreDisplay;
  private static          int             elapsed;
  private static          int             misses;
  private static          boolean         rewardGiven;
  private static          int             state;
  private static          boolean         dirty2;
  private static final    int[]           SPEED_TABLE;
  private static          boolean         allDone;
  private static          long            startTime;
  private static          int             listState;
  private static          boolean         levelCleared;
  private static          boolean         hasWon;
  private static          Image[]         backdrops;
  private static          int             boardWidth;
  private static          int             boardHeight;
  private static          int             offsetX2;
  private static          int             baseY;
  private static          int[]           progress;
  private static          boolean[]       itemDone;
  private static          Image[]         sprites2;
  private static          int             barY;
  private static          int             animTick;
  public static           int[][]         colorTable;
  private static          Vector[]        barsA;
  private static          Vector[]        barsB;
  private static          int[]           choiceIndex;
  private static          int[]           arrowDir;
  private static          int[]           accumulated;
  private static          Image           hudImage2;
  private static          int             cooldown;
  private static          int             markerX;
  private static          int             markerY;
  private static          int[]           colorA;
  private static          int[]           colorB;
  private static          int             flashStep;
  private static          Image           itemImage;
  private static          Image           hintSheet;
  private static          int             animPrice;
  private static          int             playerSpeed;
  private static          int             comboTimer;
  private static          int             nextSpawnTime;
  private static          int             rangeSize;
  private static          int             barInset;
  private static          int             barRightInset;
  private static          int[]           palette;
  private static          int             digitIndex;
  private static          int             bombCount;
  private static          int[]           gridX;
  private static          int[]           gridY;
  private static          int             bombTimer;
  private static          Cursor          arrowSprite;
  private static          boolean         hudVisible;
  private static          int             blankColor;
  private static          int             sequenceLength;
  private static          Image           icon1;
  private static          Image           icon2;
  private static          Image           icon3;
  private static          int[]           sequenceNotes;
  private static          int[]           answerNotes;
  private static          boolean         answered2;
  private static          int             popupIndex;
  private static          int[]           iconX;
  private static          int[]           iconY;
  private static          int             currentRound;
  private static          int             bonusType;
  private static          int             cursorSlot;
  private static          Image           cursorImage;
  private static          int             tileW;
  private static          int             tileH;
  private static          Image           crossSheet;
  private static          int             clipLimit;
  private static          int[]           columnX;
  private static          int[]           hitX;
  private static          int[]           hitY;
  private static          int             bonusX;
  private static          int             bonusY;
  private static          int[]           columnY;
  private static          boolean         autoPlay;
  private static          int[]           slotIndex;
  private static          int[]           bottomIndex;
  private static          int[][]         cellsA;
  private static          int[][]         cellsB;
  private static          int[][]         cellsC;
  private static          boolean         flashOn;
  private static          boolean         lockedInput;

  public static final void drawOverlay2(Graphics g, int i)
  {
    // Clip to the board rectangle so the backdrop and particles cannot spill outside it.
    g.setClip(offsetX2, baseY, boardWidth, boardHeight);
    g.drawImage(backdrops[backdropIndex], 0, 72, 0x14);
    drawParticles(g, levelIndex, true, 0);
    drawCardCounts(g, levelIndex, 0);
    if(state == 6 && bonusActive)
    {
      drawCell(g, i);
    }
    if(state == 4 && bonusActive)
    {
      return;
    }
    if(hasWon)
    {
      return;
    }
    // The marker and HUD are drawn only while state is 2, 3 or 4, and not in state 4 when a bonus
    // is active.
    if(state >= 5 || state < 2)
    {
      return;
    }
    g.setClip(0, 0, 176, 204);
    // j shrinks as flashStep grows, so the four arms of the crosshair move in toward the marker as
    // the flash advances.
    int j = 4 - flashStep;
    // Each arm is drawn twice, one pixel apart, in colorA then colorB, to give a two-tone line;
    // flashStep must be a valid index into both arrays.
    g.setColor(colorA[flashStep]);
    g.drawLine(offsetX2 + markerX + 2 + j, baseY + markerY - 1, offsetX2 + markerX + 6 + 1 + j, baseY + markerY - 1);
    g.drawLine(offsetX2 + markerX - 3 - j, baseY + markerY - 1, offsetX2 + markerX - 8 - j, baseY + markerY - 1);
    g.drawLine(offsetX2 + markerX - 1, baseY + markerY + 2 + j, offsetX2 + markerX - 1, baseY + markerY + 6 + 1 + j);
    g.drawLine(offsetX2 + markerX - 1, baseY + markerY - 3 - j, offsetX2 + markerX - 1, baseY + markerY - 8 - j);
    g.setColor(colorB[flashStep]);
    g.drawLine(offsetX2 + markerX + 2 + j, baseY + markerY, offsetX2 + markerX + 6 + 1 + j, baseY + markerY);
    g.drawLine(offsetX2 + markerX - 3 - j, baseY + markerY, offsetX2 + markerX - 8 - j, baseY + markerY);
    g.drawLine(offsetX2 + markerX, baseY + markerY + 2 + j, offsetX2 + markerX, baseY + markerY + 6 + 1 + j);
    g.drawLine(offsetX2 + markerX, baseY + markerY - 3 - j, offsetX2 + markerX, baseY + markerY - 8 - j);
    // Past a cooldown of 150 the HUD image shifts left by half its width and one pixel down, so
    // the clip shows the other half-frame of the two-frame strip.
    if(cooldown > 150)
    {
      g.setClip(offsetX2 + markerX - 8, (baseY + markerY) - 22, hudImage2.getWidth() >> 1, hudImage2.getHeight());
      g.drawImage(hudImage2, (offsetX2 + markerX - 8) - hudImage2.getWidth() / 2, baseY + markerY - 22, 0x14);
    } else
    {
      g.setClip(offsetX2 + markerX - 9, (baseY + markerY) - 23, hudImage2.getWidth() >> 1, hudImage2.getHeight());
      g.drawImage(hudImage2, offsetX2 + markerX - 9, baseY + markerY - 23, 0x14);
    }
    // Reset the clip to the full 176x204 screen so later drawing is not cut off.
    g.setClip(0, 0, 176, 204);
    return;
  }
	public final void drawBoard(Graphics g, int i)
	{
		drawBars(g, levelIndex, true);
    g.setClip(offsetX2, baseY, boardWidth, boardHeight);
    g.drawImage(backdrops[backdropIndex], offsetX2, baseY, 0x14);
		drawParticles(g, levelIndex, false, 0);
    drawCardCounts(g, levelIndex, 0);
    if(state == 6 && bonusActive)
    {
      drawCell(g, i);
    }
    if(state == 4 && bonusActive)
    {
      return;
    }
    if(hasWon)
    {
      return;
    }
    if(state >= 5 || state < 2)
    {
      return;
    }
    drawStatusPanel(g);
    if(hudVisible)
    {
      // lag is how far comboTimer trails playerSpeed; subtracting it from a position moves the
      // marker back along the bar.
      int lag = playerSpeed - comboTimer;
      // The hint is hidden only when comboTimer has reached 100000 and barsB holds exactly one
      // more entry than barsA.
      if(comboTimer < 100000 || barsB[levelIndex].size() - 1 != barsA[levelIndex].size())
      {
        int i3 = hintSheet.getWidth();
        int i4 = hintSheet.getHeight() >> 1;
        int j1 = 0;
        // Maps nextSpawnTime, scaled by 1000*100, onto half the board height; for example 50000
        // with boardHeight 100 gives 50000*50/100000 = 25 px.
        int k1 = (nextSpawnTime + rangeSize / 4) * (boardHeight >> 1) / 1000 / 100;
        // For arrowDir 1 the other hint frame is used (grid entry 8) and the quarter range is
        // subtracted instead of added.
        if(arrowDir[levelIndex] == 1)
        {
          j1 = 8;
          k1 = (nextSpawnTime - rangeSize / 4) * (boardHeight >> 1) / 1000 / 100;
        }
        // Positions along the bar are fixed-point out of 100000; for example 50000 on an 80 px bar
        // lands 40 px in from barInset. Negative values are clamped to 0.
        int l1 = (offsetX2 + barInset + ((Math.max(0, playerSpeed - lag) * (boardWidth - barRightInset - barInset)) / 100000 - gridX[j1] + 15)) - 3;
        int i2 = baseY + (hintSheet.getHeight() >> 1) + (boardHeight >> 1) + k1 - gridY[j1] - i4 - 6;
        g.setClip(l1, i2, i3, i4);
        // The hint sheet holds two frames stacked vertically; shifting up by arrowDir*i4 selects
        // frame 0 or 1 inside the clip.
        g.drawImage(hintSheet, l1, i2 - arrowDir[levelIndex] * i4, 20);
      }
      // itemImage is a strip of 9 equal frames side by side; digitIndex picks one and must stay in
      // 0..8.
      int frameW = itemImage.getWidth() / 9;
      int frameH = itemImage.getHeight();
      int l2 = (offsetX2 + barInset + ((Math.max(0, animPrice - lag) * (boardWidth - barRightInset - barInset)) / 100000 - gridX[digitIndex] + 15));
      int i4 = baseY + (itemImage.getHeight() >> 1) + (boardHeight >> 1) + accumulated[levelIndex] * (boardHeight >> 1) / 1000 / 100 - gridY[digitIndex] - (frameH >> 1);
      g.setClip(l2, i4, frameW, frameH);
      g.drawImage(itemImage, l2 - (digitIndex * frameW), i4, 20);
      if(state == 3 && arrowDir[levelIndex] == 1)
      {
        g.setClip(0, 0, 176, 204);
        if(arrowDir[levelIndex] == 1)
        {
          g.setColor(palette[choiceIndex[levelIndex]]);
        } else
        {
          g.setColor(0xffffff);
        }
        int k1 = l2 + gridX[digitIndex];
        int i2 = i4 + gridY[digitIndex];
        // Fewer repeats as bombTimer grows; once 9*bombTimer/8 reaches 4 the inner loop draws
        // nothing.
        int repeats = 4 - (9 * bombTimer) / 4 / 2;
        // trail of single points drawn to the left of the item
        for(int step = 0; step < 15; step++)
        {
          // j1 runs 0..16 across the 15 steps and is used as the wave phase.
          int j1 = (9 * step * 2) / 15;
          int drop = (step * (9 + bombCount)) / 15;
          for(int j2 = 0; j2 < repeats; j2++)
          {
            int l1 = GameData.waveOffset(j1) - drop;
            g.drawLine(k1 - step, i2 + l1, k1 - step, i2 + l1);
          }
        }
      }
    }
  }
  private static void drawStatusPanel(Graphics g)
  {
    // The panel waits for sprite 9 to arrive whenever the HUD is visible; with no sprite 9 nothing
    // is drawn.
    if(sprites[9] != null && (!hudVisible || sprites[9].arrived))
    {
      int j = sprites[9].y;
      int i = 0;
      int k = 0;
      g.setClip(0, 0, 176, 204);
      g.setColor(2236962);
      g.fillRect(72, (j + 3) - 2 + 2, 34, 32);
      // A choice of -1 means nothing is picked yet, so a blank swatch with "?" is shown.
      if(choiceIndex[levelIndex] == -1)
      {
        g.setColor(palette[blankColor]);
        g.fillRect(74, j + 3 + 2, 30, 28);
        drawText(g, textX, font, "?", 88, (j + 20) - (getFontHeight() >> 1), 17);
      } else
      {
        g.setColor(palette[choiceIndex[levelIndex]]);
        g.fillRect(74, j + 3 + 2, 30, 28);
      }
      k = arrowSprite.getHeight() >> 1;
      // Frames 1 and 3 of the arrow sprite are drawn to the right and left of the colour swatch.
      arrowSprite.setFrame(1);
      arrowSprite.draw(g, 109, (j + 20) - k);
      arrowSprite.setFrame(3);
      arrowSprite.draw(g, 67 - (arrowSprite.getWidth()), (j + 20) - k);
    }
  }
  public static final void drawHand(Graphics g, int i)
  {
    g.setClip(offsetX2, baseY, boardWidth, boardHeight);
    drawBars(g, levelIndex, false);
    g.setClip(0, 0, 176, 204);
    g.setColor(0xffff00);
    boolean showCross[] = new boolean[4];
    for(int j = 0; j < 4; j++)
    {
      showCross[j] = false;
      int i1 = cellsA[j][currentRound];
      int k1 = cellsB[j][currentRound];
      // Tiles are drawn only for rounds 0..3 and never while bonusType is 2; before the reveal
      // (state 3) the slot under the cursor is left blank unless flashOn, allDone or a bonus
      // forces it.
      if(currentRound < 4 && (j != cursorSlot && state == 3 || state > 3 || flashOn || allDone || bonusType != 0) && bonusType != 2)
      {
        int l1 = tileH * k1;
        int i2 = hitX[cellsB[0][currentRound]];
        int k2 = hitY[cellsB[j][currentRound]];
        g.setClip(Math.max(offsetX2 + i2, offsetX2) + j * tileW, baseY + k2, tileW, tileH);
        g.drawImage(cursorImage, offsetX2 + i2, (baseY + k2) - l1, 20);
      }
      // State above 3 means the answers are revealed and stay on screen without blinking.
      boolean revealed = state > 3;
      // before the reveal the answers blink every 250 ms
      if((allDone || revealed) && ((startTime % 500L) / 250L == 0L || revealed))
      {
        // A negative cell has no tile; it may show a cross instead.
        if(cellsA[j][currentRound] >= 0)
        {
          int i2;
          int l2;
          if(currentRound < 4)
          {
            if(cellsA[j][currentRound] >= 0)
            {
              i2 = hitX[cellsA[j][currentRound]];
              l2 = hitY[cellsA[j][currentRound]];
            } else
            {
              i2 = hitX[cellsB[0][0]];
              l2 = hitY[cellsB[j][0]];
            }
          } else
          {
            i2 = hitX[cellsA[0][currentRound]];
            l2 = hitY[cellsA[j][currentRound]];
          }
          // cursorImage is a vertical strip of tileH-high frames indexed by the cell value.
          int frameOffset = tileH * (i1 * 1);
          g.setClip(Math.max(offsetX2 + i2, offsetX2) + j * tileW, baseY + l2, tileW, tileH);
          g.drawImage(cursorImage, offsetX2 + i2, (baseY + l2) - frameOffset, 20);
        } else
        if(bonusType == 0 || bonusType == 2 && lockedInput || revealed)
        {
          showCross[j] = true;
        }
      }
    }
    g.setClip(offsetX2, baseY, boardWidth, boardHeight);
    // The backdrop is drawn after the tiles but inside the board clip, so tiles outside the board
    // stay visible.
    g.drawImage(backdrops[backdropIndex], 0, 72, 20);
    for(int l = 0; l < 4; l++)
    {
      if(showCross[l])
      {
        g.setClip(offsetX2 + bonusX + l * tileW, baseY + bonusY, tileW, tileH);
        g.drawImage(crossSheet, offsetX2 + bonusX, baseY + bonusY, 20);
      }
    }

    drawParticles(g, levelIndex, false, 0);
    drawCardCounts(g, levelIndex, 0);
    if(state == 6 && bonusActive)
    {
      drawCell(g, i);
    }
    if(state == 4 && bonusActive)
    {
      return;
    }
    if(hasWon)
    {
      return;
    }
    if(state >= 5 || state < 2)
    {
      return;
    }
    // The hand panel hangs off sprite 10, which must exist once this point is reached.
    int j1 = sprites[10].y;
    g.setClip(0, 0, 176, 204);
    g.setColor(2236962);
    g.fillRect((sprites[10].x - 63 + 6) - 2, (sprites[10].y + 5) - 2, 120, 34);
    g.setClip(0, j1 + 5, 176, 30);
    g.setColor(15592170);
    int cursorX = sprites[10].x - 63 + 6;
    int cursorY = sprites[10].y + 5;
    // Four 28x30 slots with a 1 px gap (a step of 29).
    for(int j2 = 0; j2 < 4; j2++)
    {
      g.fillRect(cursorX, cursorY, 28, 30);
      cursorX += 29;
    }

    for(int k2 = 0; k2 < 4; k2++)
    {
      int l2 = k2 * tileW;
			int i2 = columnY[k2] / 1000;
      if(currentRound < 4)
      {
        // Top and bottom tiles sit either side of the column's scroll position (columnY is in
        // thousandths of a pixel), centred within the 30 px slot.
        int top = i2 - tileH - (30 - tileH >> 1);
        int topFrame = tileH * (cellsC[k2][slotIndex[k2]] * 1);
        // The clip is the panel band cut down to the column's tile box, so a scrolling tile is
        // cropped at the slot edges.
        g.setClip(0, j1 + 5, 176, clipLimit);
        g.clipRect(columnX[k2], top + j1 + 5, 28, tileH);
        g.drawImage(cursorImage, columnX[k2] - l2, top + j1 + 5 - topFrame, 20);
        int bottom = i2 + (30 - tileH >> 1);
        int bottomFrame = tileH * (cellsC[k2][bottomIndex[k2]] * 1);
        g.setClip(0, j1 + 5, 176, clipLimit);
        g.clipRect(columnX[k2], bottom + j1 + 5, 28, tileH);
        g.drawImage(cursorImage, columnX[k2] - l2, bottom + j1 + 5 - bottomFrame, 20);
      } else
      {
        // In round 4, a cell value of -1 draws a cross in place of a tile.
        if(cellsC[k2][slotIndex[k2]] == -1)
				{
          int top = i2 - tileH - (30 - tileH >> 1);
          g.setClip(0, j1 + 5, 176, clipLimit);
          g.clipRect(columnX[k2], top + j1 + 5, 28, tileH);
          g.drawImage(crossSheet, columnX[k2] - l2, top + j1 + 5, 20);
        } else
        {
          int top = i2 - tileH - (30 - tileH >> 1);
          int k1 = tileH * (cellsC[k2][slotIndex[k2]] * 1);
          g.setClip(0, j1 + 5, 176, clipLimit);
          g.clipRect(columnX[k2], top + j1 + 5, 28, tileH);
          g.drawImage(cursorImage, columnX[k2] - l2, top + j1 + 5 - k1, 20);
        }
        if(cellsC[k2][bottomIndex[k2]] == -1)
        {
          int bottom = i2 + (30 - tileH >> 1);
          g.setClip(0, j1 + 5, 176, clipLimit);
          g.clipRect(columnX[k2], bottom + j1 + 5, 28, tileH);
          g.drawImage(crossSheet, columnX[k2] - l2, bottom + j1 + 5, 20);
        } else
        {
          int bottom = i2 + (30 - tileH >> 1);
          int k1 = tileH * (cellsC[k2][bottomIndex[k2]] * 1);
          g.setClip(0, j1 + 5, 176, clipLimit);
          g.clipRect(columnX[k2], bottom + j1 + 5, 28, tileH);
          g.drawImage(cursorImage, columnX[k2] - l2, bottom + j1 + 5 - k1, 20);
        }
      }
    }

    if(autoPlay || bonusType > 0)
    {
      int l1 = arrowSprite.getWidth();
      arrowSprite.setFrame(0);
      g.setClip(0, 0, 176, 204);
      for(int k3 = 0; k3 < 4; k3++)
      {
        // In round 4 the arrow marks every column; otherwise it marks only the cursor slot.
        if(k3 == cursorSlot || currentRound == 4)
        {
          arrowSprite.draw(g, columnX[k3] - (l1 >> 1) + 14, j1 + 47 - 6 + 0 - 7);
        }
      }

    }
  }
		public static final void drawSpinner(Graphics g, int i)
	{
    int j = answerNotes[popupIndex];
    // With sequenceLength 0 the shown direction comes from sequenceNotes instead of answerNotes.
    if(sequenceLength == 0)
    {
      j = sequenceNotes[popupIndex];
    }
    drawBars(g, levelIndex, false);
    drawTransition(g, levelIndex, answered2, j);
    if(state == 6 && bonusActive)
    {
      drawCell(g, i);
    }
    if(state == 4 && bonusActive)
    {
      return;
    }
    if(hasWon)
    {
      return;
    }
    if(state >= 5 || state < 2)
    {
      return;
    }
    if(!answered2)
    {
      return;
    }
    int i1 = arrowSprite.getHeight() >> 1;
    int j1 = arrowSprite.getWidth() >> 1;
		int l = 0;
		int i2 = 0;
		int l2 = 0;
		// Directions 0..3 select arrow frames and offsets of up 10, right 20, down 10 and left 20
		// px; any other value draws frame 0 centred.
		switch(j)
		{
    case 0:
      i2 = 0;
      l = 0;
      l2 = -10;
      break;

		case 1:
      i2 = 1;
      l = 20;
      l2 = 0;
			break;
		case 2:
      i2 = 2;
      l = 0;
      l2 = 10;
			break;
		case 3:
      i2 = 3;
      l = -20;
      l2 = 0;
			break;
		default:
			break;
		}
    arrowSprite.setFrame(i2);
    arrowSprite.draw(g, offsetX2 + (boardWidth >> 1) - j1 + l, baseY + (boardHeight >> 1) - i1 + l2);
	}
  public static final void drawTransition(Graphics g, int i, boolean flag, int j)
  {
    // Direction 0 lifts the slots, particles and counts by 3 px and raises the backdrop by half
    // its height.
    if(flag && j == 0)
    {
      drawSlots(g, i, -3);
      g.setClip(offsetX2, baseY, boardWidth, boardHeight);
      g.drawImage(backdrops[backdropIndex], offsetX2, baseY - (backdrops[backdropIndex].getHeight() >> 1), 20);
      drawParticles(g, i, false, -3);
      drawCardCounts(g, i, -3);
    } else
    if(flag)
    {
      drawSlots(g, i, 0);
      g.setClip(offsetX2, baseY, boardWidth, boardHeight);
      g.drawImage(backdrops[backdropIndex], offsetX2, baseY, 20);
      // In app state 3 a one-note sequence takes its direction from the answer instead of the
      // argument.
      if(sequenceLength == 1 && appState == 3)
      {
        j = answerNotes[popupIndex];
      }
      g.setClip(0, 0, 176, 204);
      switch(j)
      {
      case 1:
        if(appState == 3)
        {
          g.drawImage(icon2, offsetX2 + iconX[1], baseY + iconY[1], 6);
        }
        break;
      case 2:
        g.drawImage(icon3, offsetX2 + iconX[2], baseY + iconY[2], 20);
        break;
      case 3:
        g.drawImage(icon1, offsetX2 + iconX[3], baseY + iconY[3], 10);
        break;
      default:
        break;
      }
      drawParticles(g, i, false, 0);
      drawCardCounts(g, i, 0);
    } else
    {
      drawSlots(g, i, 0);
      g.setClip(offsetX2, baseY, boardWidth, boardHeight);
      g.drawImage(backdrops[backdropIndex], offsetX2, baseY, 20);
      drawParticles(g, i, false, 0);
      drawCardCounts(g, i, 0);
    }
  }
  /**
   * cardImage is a horizontal strip; a count of n shows frame n-1. Only counts above zero are
   * drawn, and only for the first three positions.
   */
  public static final void drawCardCounts(Graphics g, int i, int j)
  {
    for(int k = 0; k < 3; k++)
    {
      if(bonusCounts2[i][k] > 0)
      {
        g.setClip(offsetX2 + levelWidths[k], baseY + levelHeights[k] + j, cardWidth, cardHeight);
        g.drawImage(cardImage, offsetX2 + levelWidths[k] - (bonusCounts2[i][k] - 1) * cardWidth, baseY + levelHeights[k] + j, 20);
      }
    }
    g.setClip(0, 0, 176, 204);
  }
  /**
   * Only the low 12 bits of the level id index the per-level arrays.
   */
  public final void startLevel(int i)
  {
    timeLeft = 0;
    timeLimit = 5000;
    bonusLevel = 0;
    scoresLocked = false;
    clearTexts();
    dirty2 = false;
    clearCaches();
    progress[i & 0xFFF] = 0;
    itemDone[i & 0xFFF] = false;
    sprites[3] = new Sprite(0, 204, 0, 204, 600, 0, 20);
    // SPEED_TABLE holds seconds and roundLimit holds milliseconds.
    roundLimit = SPEED_TABLE[i & 0xFFF] * 1000;
    elapsed = 0;
    misses = 0;
    rewardGiven = false;
    hitCount = 0;
    scoreDisplay = 0;
    displayTime = 0;
    // hasWon starts true, which stops the overlays above from drawing.
    hasWon = true;
    // A level flagged as finished starts in state 1 with its scroll text; otherwise it goes to
    // state 2 with sprite 5 sliding in from the right edge.
    if(consumeFlag(i))
    {
      // This repeats the clear that consumeFlag already did on success; the level id must be at
      // least 1 here.
      slotFilled[(i & 0xFFF) - 1] = false;
			startScroll(getText(310 + (i & 0xFFF)), 16, 125, 0);
      levelCleared = true;
      state = 1;
    } else
    {
      levelCleared = false;
      listState = 0;
      sprites[5] = new Sprite(176, barY + 40, 176 - (sprites2[animTick / 3].getWidth() * 3) / 4, barY, 700, 500, 36);
      state = 2;
    }
    // Bonus counts survive a restart only while a bonus is active.
    if(!bonusActive)
    {
      for(int j = 0; j < 3; j++)
      {
        for(int l = 0; l < 4; l++)
        {
          bonusCounts2[l][j] = 0;
        }

      }

    }
  }

	/**
	 * Returns true at most once per slot: it clears the flag it tests. It needs finished and
	 * levelIndex 0, and level ids of 1 or more.
	 */
	public static final boolean consumeFlag(int i)
	{
    if(finished && slotFilled[(i & 0xFFF) - 1] && levelIndex == 0)
    {
      slotFilled[(i & 0xFFF) - 1] = false;
      return true;
    }
		return false;
	}
}
