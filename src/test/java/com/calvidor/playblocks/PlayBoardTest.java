/*
 * Tests PlayBoard on its own, without an activity, on the 9 x 14 board of 10 px cells built by
 * board(). The asserts fix onTouch's codes: 0 off the board or on the player, 2 for a cell that is
 * diagonal, too far or claimed, 1 for a move. claimCell counts each cell once plus 10 for the
 * bonus, and each updateAndDraw call advances the bonus rise and the rewind one step.
 */
package com.calvidor.playblocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The board's rules: moves, claims, the bonus, the rewind and the colours.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayBoardTest
{
	/**
	 * The 90 x 170 canvas matches the board's size and gives updateAndDraw somewhere to draw.
	 */
	final Canvas canvas = new Canvas(Bitmap.createBitmap(90, 170, Bitmap.Config.ARGB_8888));

	/** A 9 x 14 board of 10 px cells, its first row at y 20. */
	static PlayBoard board(int level, boolean cashMode)
	{
		// The eight tile slots and the five single images all share one 10 x 10 bitmap.
		Bitmap[] tiles = new Bitmap[8];
		Arrays.fill(tiles, Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
		return new PlayBoard(90, 170, 9, 14, tiles, tiles[0], tiles[0], tiles[0], tiles[0], tiles[0], null, level, cashMode);
	}

	static int touch(PlayBoard board, int col, int row)
	{
		// Pixel at a cell's centre: column 3, row 2 gives (35, 45).
		return board.onTouch(col * 10 + 5, 20 + row * 10 + 5);
	}

	@Test
	public void touchMovesOnlyToUnclaimedNeighbours()
	{
		PlayBoard board = board(1, false);
		int col = board.playerCol;
		int row = board.playerRow;
		// Picks a neighbouring column inside 0..cols (cols is 8 here) and a row two away inside
		// 0..13.
		int next = col < board.cols ? col + 1 : col - 1;
		int farRow = row < 7 ? row + 2 : row - 2;
		// y 15 lies above the first row at y 20.
		assertEquals(0, board.onTouch(col * 10 + 5, 15));
		// x 95 is past the 90 px width.
		assertEquals(0, board.onTouch(95, 25));
		assertEquals(0, touch(board, col, row));
		// A diagonal cell is not a neighbour.
		assertEquals(2, touch(board, next, row < board.rows ? row + 1 : row - 1));
		assertEquals(2, touch(board, col, farRow));
		assertTrue(board.isDifferentCell(next * 10 + 5, 20 + row * 10 + 5));
		// False both for a corner of the cell touched last, (col, farRow), and, on the next line,
		// for y 219 below the board; true for the neighbour's centre above.
		assertFalse(board.isDifferentCell(col * 10 + 9, 20 + farRow * 10 + 1));
		assertFalse(board.isDifferentCell(col * 10 + 5, 219));
		// Index 2 of a move record is read as the cell's type before its claim, so the start's
		// type is still known after the start was claimed.
		int startType = board.moveLog.get(0)[2];
		int nextType = board.cells[next][row].type;
		assertEquals(1, touch(board, next, row));
		assertEquals(next, board.playerCol);
		assertEquals(PlayBoard.CLAIMED, board.cells[next][row].type);
		assertEquals(2, board.moveLog.size());
		// connected is true exactly when the two types match.
		assertEquals(startType == nextType, board.connected);
		// The claimed start cannot be entered again.
		assertEquals(2, touch(board, col, row));
	}

	@Test
	public void claimingCountsEachCellOnceAndTheLastClaimSolves()
	{
		PlayBoard board = board(1, false);
		// Avoids the bonus cell so the claim adds 1, not 11; row moves down one, wrapping 13 to 0,
		// so the cell always differs from the player's.
		int col = board.playerCol == board.bonusCol ? (board.playerCol + 1) % 9 : board.playerCol;
		int row = (board.playerRow + 1) % 14;
		int filled = board.filledCount;
		board.claimCell(col, row);
		// Claiming the same cell twice, or the player's own cell, adds nothing.
		board.claimCell(col, row);
		board.claimCell(board.playerCol, board.playerRow);
		assertEquals(filled + 1, board.filledCount);
		// solved must stay false until the very last cell is claimed.
		for (int c = 0; c <= board.cols; c++)
		{
			for (int r = 0; r <= board.rows; r++)
			{
				assertFalse(board.solved);
				board.claimCell(c, r);
			}
		}
		assertTrue(board.solved);
		// 9 x 14 = 126 cells, plus 10 for the bonus.
		assertEquals(126 + 10, board.filledCount);
	}

	@Test
	public void theBonusCellAddsTenAndRisesUntilFiftyFive()
	{
		PlayBoard board = board(1, false);
		assertFalse(board.bonusCol == board.playerCol && board.bonusRow == board.playerRow);
		board.claimCell(board.bonusCol, board.bonusRow);
		// The start counts 1, the bonus cell 1 and its bonus 10.
		assertEquals(1 + 1 + 10, board.filledCount);
		assertTrue(board.bonusRising);
		int frames = 0;
		// Runs frames until the rise ends; the asserts fix the end at 55 after 11 frames.
		while (board.bonusRising)
		{
			board.updateAndDraw(canvas);
			frames++;
		}
		assertEquals(55, board.bobOffset);
		assertEquals(11, frames);
	}

	@Test
	public void rewindReleasesOneClaimAFrameBackToTheStart()
	{
		PlayBoard board = board(1, false);
		int startCol = board.playerCol;
		int startRow = board.playerRow;
		// step keeps both moves inside rows 0..13.
		int step = startRow < 7 ? 1 : -1;
		// Placing the bonus four columns away in the player's row keeps it off the path, so
		// claiming it adds 1 + 10.
		board.bonusCol = (startCol + 4) % 9;
		board.bonusRow = startRow;
		touch(board, startCol, startRow + step);
		touch(board, startCol, startRow + 2 * step);
		board.claimCell(board.bonusCol, board.bonusRow);
		int filled = board.filledCount;
		board.rewinding = true;
		// filled is 1 + 2 + 11 = 14: frame 1 releases the bonus (11), frames 2 and 3 one move
		// each, leaving 1, the start; the fourth frame finds nothing more and ends the rewind.
		for (int frame = 1; frame <= 3; frame++)
		{
			board.updateAndDraw(canvas);
			assertEquals(filled - frame - 10, board.filledCount);
			assertTrue(board.rewinding);
		}
		assertNotEquals(PlayBoard.CLAIMED, board.cells[startCol][startRow + step].type);
		board.updateAndDraw(canvas);
		assertFalse(board.rewinding);
		assertTrue(board.restarted);
		assertTrue(board.chimeDue);
		assertEquals(startCol, board.playerCol);
		assertEquals(startRow, board.playerRow);
		assertEquals(1, board.moveLog.size());
		assertEquals(1, board.filledCount);
		// The bonus ends up off the start cell.
		assertFalse(board.bonusCol == startCol && board.bonusRow == startRow);
		// A released cell can be moved onto again.
		assertEquals(1, touch(board, startCol, startRow + step));
	}

	@Test
	public void coloursGrowWithTheLevelUpToSeven()
	{
		// Pairs of level and expected colour count.
		int[][] cases = { { 1, 2 }, { 35, 5 }, { 200, 7 } };
		for (int[] levelColours : cases)
		{
			assertEquals(levelColours[1], board(levelColours[0], false).colours);
		}
		// cashMode gives all seven colours even at level 1.
		assertEquals(7, board(1, true).colours);
		PlayBoard board = board(1, false);
		for (PlayBoard.Cell[] column : board.cells)
		{
			for (PlayBoard.Cell cell : column)
			{
				// At level 1 only types 0 and 1 appear besides CLAIMED, which fits two colours.
				assertTrue(cell.type == PlayBoard.CLAIMED || cell.type == 0 || cell.type == 1);
			}
		}
		assertEquals(149, board.intervalForLevel(1));
		assertEquals(60, board.intervalForLevel(95));
	}
}
