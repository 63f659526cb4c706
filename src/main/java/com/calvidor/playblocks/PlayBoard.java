/*
 * Holds the state of one board and draws it each frame. Touches come in through onTouch, which
 * moves the player and records each claim in moveLog. updateAndDraw is called once a frame: it
 * first advances any rewind, then the bonus rise, then draws background, cells, bonus, sprites and
 * the animated player. claimCell and rewind are synchronized on the board, so a claim and a rewind
 * step, which both change moveLog, cell types and filledCount, never interleave.
 */
package com.calvidor.playblocks;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.util.ArrayList;

/**
 * The game board: a grid of coloured cells below the score bar. The player claims cells by moving to
 * unclaimed neighbours; the board is solved when every cell is claimed. A miss makes GameThread set
 * rewinding, and the board then releases its claims one a frame back to the start cell.
 */
final class PlayBoard
{
	/** The type of a claimed cell, drawn with tileBitmaps[7]. */
	static final int CLAIMED = -200;

	/**
	 * Screen position of the cell's top left corner, and its colour index or CLAIMED.
	 */
	static final class Cell
	{
		float	posX;
		float	posY;
		int		type;
	}

	final Cell[][]				cells;
	final int					cellWidth;
	final int					cellHeight;
	/** The last column and row index. */
	final int					cols;
	final int					rows;
	/** The y of the board's first row; the score bar is above it. */
	final int					top;
	final int					colours;
	/** Where the board's cells lie on the screen. */
	final Rect					area;
	int							playerCol;
	int							playerRow;
	/** The colour the player's cell had before it was claimed. */
	int							playerType;
	/**
	 * Set by chooseBonus in the constructor, so drawing never sees -1.
	 */
	int							bonusCol	= -1;
	int							bonusRow	= -1;
	/**
	 * The cell onTouch last resolved, -1 when off the board; isDifferentCell compares against it.
	 */
	int							touchCol	= -1;
	int							touchRow	= -1;
	/**
	 * A claim adds 1 and the bonus cell 11; rewind takes off the same amounts.
	 */
	int							filledCount;
	/**
	 * Pixels the bonus has risen since its cell was claimed.
	 */
	int							bobOffset;
	int							frame;
	boolean						rewinding;
	/**
	 * Set by rewind's last step for the game loop to read; the board itself never clears them.
	 */
	boolean						restarted;
	boolean						chimeDue;
	boolean						bonusRising;
	boolean						solved;
	/**
	 * Whether the last move went onto a cell of the colour the player stood on.
	 */
	boolean						connected;
	final Bitmap[]				tileBitmaps;
	final Bitmap				frameA;
	final Bitmap				frameB;
	final Bitmap				bonus;
	final Bitmap				strip;
	final Bitmap				header;
	final Bitmap				texture;
	final Sprite				playerSprite;
	final ArrayList<Sprite>		sprites			= new ArrayList<>();
	final ArrayList<Sprite>		overlaySprites	= new ArrayList<>();
	/** Claimed cells in the order they were claimed: column, row and former type. */
	final ArrayList<int[]>		moveLog			= new ArrayList<>();
	final ArrayList<Object>		fadingSprites	= new ArrayList<>();
	final ArrayList<Object>		pendingSprites	= new ArrayList<>();
	final ArrayList<Object>		nextDirs		= new ArrayList<>();
	final ArrayList<Object>		marks			= new ArrayList<>();
	final ArrayList<Object>		hintCols		= new ArrayList<>();
	final ArrayList<Object>		hintRows		= new ArrayList<>();
	final ArrayList<Object>		cellNodes		= new ArrayList<>();
	final ArrayList<Object>		edgeList		= new ArrayList<>();
	final ArrayList<Object>		groupList		= new ArrayList<>();
	final ArrayList<Object>		targetCols		= new ArrayList<>();
	final ArrayList<Object>		targetRows		= new ArrayList<>();

	PlayBoard(int width, int height, int columnCount, int rowCount, Bitmap[] tiles, Bitmap playerA, Bitmap playerB,
			Bitmap bonusBitmap, Bitmap stripBitmap, Bitmap headerBitmap, Bitmap textureBitmap, int level, boolean cashMode)
	{
		cellWidth = width / columnCount;
		// Rows get three extra cell heights: two above the board for the score bar and one below
		// for the strip. Example: a 1080 by 1920 area with 9 columns and 12 rows gives 120 by 128
		// cells and a board from y 256 to 1792.
		cellHeight = height / (rowCount + 3);
		top = cellHeight * 2;
		cols = columnCount - 1;
		rows = rowCount - 1;
		// Outside cash mode the colour count starts at 2 and grows by one every ten levels up to
		// 7, so level 1 has 2 and level 35 has 5. Types run from 0 to colours - 1, and
		// tileBitmaps[7] is the claimed tile, so tiles needs eight entries.
		colours = cashMode ? 7 : Math.min(7, 2 + level / 10);
		tileBitmaps = tiles;
		frameA = playerA;
		frameB = playerB;
		bonus = bonusBitmap;
		strip = stripBitmap;
		header = headerBitmap;
		texture = textureBitmap;
		// The right edge is columnCount * cellWidth, which falls short of width when the division
		// has a remainder; touches past it are off the board.
		area = new Rect(0, top, columnCount * cellWidth, top + rowCount * cellHeight);
		cells = new Cell[columnCount][rowCount];
		for (int c = 0; c <= cols; c++)
		{
			for (int r = 0; r <= rows; r++)
			{
				cells[c][r] = new Cell();
				cells[c][r].posX = c * cellWidth;
				cells[c][r].posY = top + r * cellHeight;
				cells[c][r].type = randomInRange(0, colours - 1);
			}
		}
		playerCol = randomInRange(0, cols);
		playerRow = randomInRange(0, rows);
		playerType = cells[playerCol][playerRow].type;
		// The start cell is claimed at once, so moveLog[0] is always the start, and the bonus is
		// placed after it so it lands elsewhere.
		claimCell(playerCol, playerRow);
		chooseBonus();
		playerSprite = new Sprite(frameA, 0, 0, 1);
	}

	/**
	 * Both ends are inclusive, as in GameThread.
	 */
	static int randomInRange(int min, int max)
	{
		// Math.random stays below 1, so scaling by the range size plus one and truncating can
		// reach max. For 0 to 3 the product runs from 0 to just under 4, giving 0, 1, 2 or 3.
		return (int) (min + Math.random() * ((max - min) + 1));
	}

	/**
	 * @return the seconds allowed for a round of the level
	 */
	final int intervalForLevel(int level)
	{
		// Level 1 gets 149 seconds; from level 90 on, the floor of 60 holds.
		return Math.max(60, 150 - level);
	}

	final void addSprite(Sprite sprite)
	{
		sprites.add(sprite);
	}

	final void addOverlay(Sprite sprite)
	{
		overlaySprites.add(sprite);
	}

	/**
	 * Claims an unclaimed cell; a claimed one is left alone.
	 */
	final synchronized void claimCell(int col, int row)
	{
		Cell cell = cells[col][row];
		if (cell.type == CLAIMED)
		{
			return;
		}
		// The former colour is logged so the rewind can restore the start cell's colour; released
		// cells get new random colours instead.
		moveLog.add(new int[] { col, row, cell.type });
		cell.type = CLAIMED;
		filledCount++;
		if (col == bonusCol && row == bonusRow)
		{
			// The bonus adds ten on top of the normal one and starts the rise that updateAndDraw
			// shows.
			filledCount += 10;
			bobOffset = 0;
			bonusRising = true;
		}
		// Each log entry is a distinct claimed cell, so a log as long as the board's cell count
		// means every cell is claimed.
		solved = moveLog.size() == (cols + 1) * (rows + 1);
	}

	/**
	 * @return 0 off the board or on the player's cell, 1 when the player moved to an unclaimed
	 *         neighbour, 2 for any other cell of the board
	 */
	final int onTouch(float x, float y)
	{
		touchCol = columnAt(x);
		touchRow = rowAt(y);
		if (touchCol < 0 || touchRow < 0 || (touchCol == playerCol && touchRow == playerRow))
		{
			return 0;
		}
		Cell cell = cells[touchCol][touchRow];
		// Diagonal and distant cells fail the distance test: from (3,4), the cell (3,5) is one
		// step away but (4,5) is two.
		if (cell.type == CLAIMED || Math.abs(touchCol - playerCol) + Math.abs(touchRow - playerRow) != 1)
		{
			return 2;
		}
		// connected compares against playerType before it takes the new cell's colour.
		connected = cell.type == playerType;
		playerType = cell.type;
		playerCol = touchCol;
		playerRow = touchRow;
		claimCell(playerCol, playerRow);
		return 1;
	}

	/**
	 * @return true when the point lies on the board in another cell than the one onTouch was given last
	 */
	final boolean isDifferentCell(float x, float y)
	{
		int col = columnAt(x);
		int row = rowAt(y);
		return col >= 0 && row >= 0 && (col != touchCol || row != touchRow);
	}

	private int columnAt(float x)
	{
		// Gives -1 off the board, otherwise the column by integer division: with 120-pixel cells,
		// x 250 is column 2.
		return x < 0 || x >= area.right ? -1 : (int) (x / cellWidth);
	}

	private int rowAt(float y)
	{
		return y < top || y >= area.bottom ? -1 : (int) ((y - top) / cellHeight);
	}

	private void chooseBonus()
	{
		// Draws again until the pick differs from the player's cell, so the bonus never starts
		// under the player.
		do
		{
			bonusCol = randomInRange(0, cols);
			bonusRow = randomInRange(0, rows);
		}
		while (bonusCol == playerCol && bonusRow == playerRow);
	}

	/**
	 * One step of the rewind: releases the newest claim, or, when only the start cell is left, puts the
	 * player back on it and ends the rewind.
	 */
	private synchronized void rewind()
	{
		// Called once a frame while rewinding, so undoing n claims takes n frames, plus one to
		// finish.
		if (moveLog.size() > 1)
		{
			int[] move = moveLog.remove(moveLog.size() - 1);
			cells[move[0]][move[1]].type = randomInRange(0, colours - 1);
			// The bonus cell takes back the 11 it added.
			filledCount -= move[0] == bonusCol && move[1] == bonusRow ? 11 : 1;
			solved = false;
			return;
		}
		int[] start = moveLog.get(0);
		playerCol = start[0];
		playerRow = start[1];
		playerType = start[2];
		// The start cell stays claimed with its log entry, and the bonus moves to a new random
		// cell.
		chooseBonus();
		rewinding = false;
		restarted = true;
		chimeDue = true;
	}

	final void updateAndDraw(Canvas canvas)
	{
		if (rewinding)
		{
			// The rewind step comes before drawing, so each frame shows the board after that step.
			rewind();
		}
		if (bonusRising)
		{
			// The rise takes eleven frames of 5 pixels and stops at 55.
			bobOffset += 5;
			bonusRising = bobOffset < 55;
		}
		if (texture != null)
		{
			canvas.drawBitmap(texture, null, area, null);
		}
		canvas.drawBitmap(header, (area.width() - header.getWidth()) / 2, top - header.getHeight(), null);
		canvas.drawBitmap(strip, (area.width() - strip.getWidth()) / 2, area.bottom, null);
		for (int c = 0; c <= cols; c++)
		{
			for (int r = 0; r <= rows; r++)
			{
				int type = cells[c][r].type;
				canvas.drawBitmap(tileBitmaps[type == CLAIMED ? 7 : type], cells[c][r].posX, cells[c][r].posY, null);
			}
		}
		Cell bonusCell = cells[bonusCol][bonusRow];
		// The bonus shows while its cell is unclaimed, or while it is still rising after the
		// claim.
		if (bonusCell.type != CLAIMED || bonusRising)
		{
			int rise = bonusCell.type == CLAIMED ? bobOffset : 0;
			canvas.drawBitmap(bonus, bonusCell.posX + (cellWidth - bonus.getWidth()) / 2,
					bonusCell.posY + (cellHeight - bonus.getHeight()) / 2 - rise, null);
		}
		for (int i = 0; i < sprites.size(); i++)
		{
			Sprite sprite = sprites.get(i);
			sprite.drawOnce(canvas);
			if (sprite.hidden)
			{
				// i steps back so the sprite that moved into the removed slot is not skipped.
				sprites.remove(i--);
			}
		}
		for (int i = 0; i < overlaySprites.size(); i++)
		{
			overlaySprites.get(i).drawFalling(canvas, cellHeight / 2);
		}
		frame++;
		// The player picture switches between frameA and frameB every eight frames, and is centred
		// in the player's cell.
		playerSprite.setBitmap(frame / 8 % 2 == 0 ? frameA : frameB);
		Cell player = cells[playerCol][playerRow];
		playerSprite.moveTo((int) player.posX + (cellWidth - playerSprite.bitmap.getWidth()) / 2,
				(int) player.posY + (cellHeight - playerSprite.bitmap.getHeight()) / 2);
		playerSprite.draw(canvas);
	}
}
