/*
 * Drives whole rounds through the real activity. Host launches it, clicks through to the shop and
 * the game, and sends touches to cells, while DeviceSurface supplies the surface the game thread
 * draws on. The game runs on its own thread, so the tests read board and thread fields directly
 * and wait on them with Host.waitFor. The qualifiers give a 1080 by 1920 pixel screen.
 */
package com.calvidor.playblocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The game screen's jobs, played through GameView touches as a player would, and the rules of a round that
 * GameThread runs on the board.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = DeviceSurface.class)
public class GameTest
{
	MainActivity activity;

	@After
	public void stopGame()
	{
		Host.stop(activity);
	}

	PlayBoard startLevel() throws InterruptedException
	{
		Host.click(activity, R.id.btn_play);
		return Host.battle(activity, R.id.btn_battle);
	}

	static int neighbourRow(PlayBoard board)
	{
		// The cell below the player, or above it when the player is on the last row, so it is
		// always on the board and one step away.
		return board.playerRow < board.rows ? board.playerRow + 1 : board.playerRow - 1;
	}

	void touchNeighbour(PlayBoard board)
	{
		Host.touchCell(activity, board.playerCol, neighbourRow(board));
	}

	void touchFarCell(PlayBoard board)
	{
		// Same row, two columns over, wrapping at the right edge; the tests use it as a missed
		// move.
		Host.touchCell(activity, (board.playerCol + 2) % (board.cols + 1), board.playerRow);
	}

	/**
	 * Opens the powerup panel from the player's cell and touches the icon of the slot (0 to 2).
	 */
	void usePowerup(int slot) throws InterruptedException
	{
		GameThread game = activity.gameLogic;
		PlayBoard board = game.board;
		Host.waitFor(() -> game.panelState == 0);
		Host.touchCell(activity, board.playerCol, board.playerRow);
		Host.waitFor(() -> game.panelState == 2);
		// Panel sizes scale from a 720 by 1280 layout: on 1080 by 1920 the panel is 300 by 150 and
		// an icon's radius is 52. The panel is centred under the player's cell, and its icons sit
		// 12, 66 and 118 of its 200 units from the left edge, 15 percent down. The touch goes at
		// the icon's centre, so slot 1 is touched 99 pixels in from the left edge, plus the
		// radius.
		int panelWidth = GameThread.screenWidth * 200 / 720;
		int panelHeight = GameThread.screenHeight * 100 / 1280;
		int radius = GameThread.screenWidth * 70 / 720 / 2;
		PlayBoard.Cell cell = board.cells[board.playerCol][board.playerRow];
		int x = (int) cell.posX + board.cellWidth / 2 - panelWidth / 2 + panelWidth * new int[] { 12, 66, 118 }[slot] / 200;
		Host.touch(activity, x + radius, (int) cell.posY + board.cellHeight + panelHeight * 15 / 100 + radius);
	}

	@Test
	public void levelPlayedToVictoryGoesOnToTheNextLevelInTheShop() throws Exception
	{
		activity = Host.launch();
		PlayBoard board = startLevel();
		assertEquals(" LEVEL 01", activity.gameView.levelText.getText().toString());
		// Touching every cell Host.tour lists, in order, must solve the board.
		List<int[]> tour = Host.tour(board);
		for (int[] cell : tour)
		{
			if (cell == tour.get(tour.size() - 1))
			{
				// The score shown counts the claims of the frames drawn: let one show all but the last
				Host.waitFor(() -> activity.gameLogic.roundScore == board.filledCount);
			}
			Host.touchCell(activity, cell[0], cell[1]);
		}
		assertTrue(board.solved);
		Host.waitFor(() -> activity.gameView.victoryText.getVisibility() == View.VISIBLE);
		String victory = activity.gameView.victoryText.getText().toString();
		// The regex keeps the digits after "Total Coins:" in the victory text.
		int total = Integer.parseInt(victory.replaceAll("(?s).*Total Coins:(\\d+).*", "$1"));
		assertTrue(total > 126);
		// A touch on the victory screen returns to the shop at level 2, with the total as coins
		// and already saved.
		Host.touch(activity, 10, 10);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.shop_panel).getVisibility());
		assertEquals(2, activity.gameLogic.getLevel());
		assertEquals(total, activity.gameLogic.getScore());
		assertEquals(total, MainActivityTest.saved(activity).getInt("coins", -1));
		assertEquals(2, MainActivityTest.saved(activity).getInt("level", -1));
	}

	@Test
	public void missOnTheLastLifeRewindsTheBoardThenEndsTheGame() throws Exception
	{
		activity = Host.launch();
		// One life left and slot A holding code 4, so the miss loses the last life. Once the game
		// ends, both the saved level and that slot read 0.
		activity.gameLogic.setMovesLeft(1);
		activity.gameLogic.setPowerupsA(4);
		PlayBoard board = startLevel();
		int startCol = board.playerCol;
		int startRow = board.playerRow;
		touchNeighbour(board);
		touchFarCell(board);
		Host.waitFor(() -> activity.gameLogic.state == 6);
		// The rewind leaves only the start cell claimed and the player back on it.
		assertEquals(1, board.moveLog.size());
		assertEquals(startCol, board.playerCol);
		assertEquals(startRow, board.playerRow);
		assertEquals(0, activity.gameLogic.getMovesLeft());
		Host.touch(activity, 10, 10);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_panel).getVisibility());
		assertEquals(0, MainActivityTest.saved(activity).getInt("level", -1));
		assertEquals(0, MainActivityTest.saved(activity).getInt("slotA", -1));
	}

	@Test
	public void timeRunningOutRewindsAndCostsALife() throws Exception
	{
		activity = Host.launch();
		// Vibrate is off, so the check below must find no vibration.
		activity.soundFlags[2] = false;
		PlayBoard board = startLevel();
		// A move that comes while a frame is drawn lands after that frame, and vibrates only when vibrate is on
		MotionEvent down = Host.cellTouch(board, board.playerCol, neighbourRow(board));
		Thread move = new Thread(() -> activity.gameView.dispatchTouchEvent(down));
		SurfaceHolder holder = activity.gameView.getHolder();
		synchronized (holder)
		{
			move.start();
			// While the test holds the holder's lock the move cannot land, so after 300 ms only
			// the start claim is logged.
			move.join(300);
			assertEquals(1, board.moveLog.size());
		}
		move.join();
		assertEquals(2, board.moveLog.size());
		assertEquals(0, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		// Running the clock out costs a life and rewinds the board to its start. It also resets
		// the limit to the level's interval, 149 seconds for level 1.
		activity.gameLogic.timeLimit = 0;
		Host.waitFor(() -> activity.gameLogic.getMovesLeft() == 2);
		assertEquals(board.intervalForLevel(1), activity.gameLogic.timeLimit);
		assertEquals(1, board.moveLog.size());
		assertEquals(5, activity.gameLogic.state);
	}

	@Test
	public void cashModeLosesNoLifeAndItsIconQuitsToTheMenu() throws Exception
	{
		activity = Host.launch();
		PlayBoard board = Host.battle(activity, R.id.btn_cash);
		GameThread game = activity.gameLogic;
		// Cash mode uses all seven colours and a limit between 60 and 120 seconds.
		assertTrue(game.timeLimit >= 60 && game.timeLimit <= 120);
		assertEquals(7, board.colours);
		touchNeighbour(board);
		touchFarCell(board);
		// Waits until the rewind has ended and restarted is clear again, so the round is running
		// before lives are checked.
		Host.waitFor(() -> board.moveLog.size() == 1 && !board.rewinding && !board.restarted);
		assertEquals(3, game.getMovesLeft());
		// Aims at the fifth digit offset plus one digit height, half a cell down in the score bar,
		// where the icon that quits to the menu sits.
		Host.touch(activity, game.digitOffsets[4] + game.digitHeight, game.cellHeight / 2 + game.digitHeight / 2);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_panel).getVisibility());
		assertFalse(game.cashMode);
		assertEquals(3, MainActivityTest.saved(activity).getInt("lives", -1));
	}

	@Test
	public void powerupsClearAboveAndAroundThePlayerAndAddTime() throws Exception
	{
		activity = Host.launch();
		// Codes 3, 6 and 12 are "Clear 5 above", "Clear all around" and "Add 30 seconds", as
		// slotName maps them.
		activity.gameLogic.setPowerupsA(3);
		activity.gameLogic.setPowerupsB(6);
		activity.gameLogic.setPowerupsC(12);
		PlayBoard board = startLevel();
		// Down or up the start column to row 7, then one column over: the five cells above are unclaimed
		int col = board.playerCol;
		while (board.playerRow != 7)
		{
			Host.touchCell(activity, col, board.playerRow + Integer.signum(7 - board.playerRow));
		}
		Host.touchCell(activity, col < board.cols ? col + 1 : col - 1, 7);
		// The new column had no claims above row 7, so rows 2 to 6 are unclaimed and each of the
		// five clears adds one log entry.
		int claims = board.moveLog.size();
		usePowerup(0);
		for (int row = 2; row <= 6; row++)
		{
			assertEquals(PlayBoard.CLAIMED, board.cells[board.playerCol][row].type);
		}
		// Row 1 stays unclaimed, so the clear reaches exactly five cells.
		assertNotEquals(PlayBoard.CLAIMED, board.cells[board.playerCol][1].type);
		assertEquals(claims + 5, board.moveLog.size());
		usePowerup(1);
		for (int c = board.playerCol - 1; c <= board.playerCol + 1; c++)
		{
			for (int r = 6; r <= 8; r++)
			{
				// The 3 by 3 block around the player on row 7 must be claimed; columns off the
				// board are skipped.
				assertTrue(c < 0 || c > board.cols || board.cells[c][r].type == PlayBoard.CLAIMED);
			}
		}
		int limit = activity.gameLogic.timeLimit;
		usePowerup(2);
		assertEquals(limit + 30, activity.gameLogic.timeLimit);
		assertEquals(0, activity.gameLogic.getPowerupsA() + activity.gameLogic.getPowerupsB() + activity.gameLogic.getPowerupsC());
	}

	@Test
	public void droppedBlocksClaimTheCellsTheyLandOn() throws Exception
	{
		activity = Host.launch();
		// Codes 9 and 15 are "Drop 5 blocks" and "Drop row and column".
		activity.gameLogic.setPowerupsA(9);
		activity.gameLogic.setPowerupsB(15);
		PlayBoard board = startLevel();
		usePowerup(0);
		List<Sprite> drops = new ArrayList<>(board.overlaySprites);
		assertEquals(5, drops.size());
		// Each drop stays an overlay sprite until it lands, so an empty list means every drop has
		// landed and claimed its cell.
		Host.waitFor(board.overlaySprites::isEmpty);
		for (Sprite drop : drops)
		{
			assertEquals(PlayBoard.CLAIMED, board.cells[drop.column][drop.row].type);
		}
		usePowerup(1);
		drops = new ArrayList<>(board.overlaySprites);
		// One sprite per cell of a row and a column, with the crossing cell counted twice; the
		// first sprite gives the row and the last the column.
		assertEquals(board.cols + 1 + board.rows + 1, drops.size());
		Host.waitFor(board.overlaySprites::isEmpty);
		int row = drops.get(0).row;
		int col = drops.get(drops.size() - 1).column;
		for (int c = 0; c <= board.cols; c++)
		{
			assertEquals(PlayBoard.CLAIMED, board.cells[c][row].type);
		}
		for (int r = 0; r <= board.rows; r++)
		{
			assertEquals(PlayBoard.CLAIMED, board.cells[col][r].type);
		}
	}
}
