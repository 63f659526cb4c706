/*
 * Drives the app under Robolectric for the other tests. launch builds MainActivity from a launcher
 * intent and advances the main looper past the title, and the click and touch helpers each idle
 * the looper again so the work they cause runs before the test reads state. waitFor polls a
 * condition set by the game thread while running the looper between polls, and battle uses it to
 * wait for a round. tour builds a path of neighbouring cells that starts beside the player, and
 * stop ends a game thread still running after a test.
 */
package com.calvidor.playblocks;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's side of the tests: the start as the launcher does it, the main looper, touches and waits.
 */
final class Host
{
	/**
	 * Starts the game from the launcher and lets the title animation end.
	 */
	static MainActivity launch()
	{
		// Every media source reports a 1000 ms duration and no preparation delay, so the
		// activity's players can prepare and play under the shadow.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		// Advances the looper clock three seconds so the title's delayed and animated steps run
		// before the activity is returned.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		return activity;
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void click(MainActivity activity, int id)
	{
		activity.findViewById(id).performClick();
		idle();
	}

	/**
	 * Waits for the game thread, running the main looper meanwhile and once more after, for what the thread
	 * posted before it met the condition.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// 20 s deadline; each pass sleeps 10 ms to let the game thread progress, then idles so
		// whatever it posted runs on the main looper.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			idle();
		}
		idle();
	}

	/**
	 * Presses the button that starts a game and waits until the round is being played.
	 */
	static PlayBoard battle(MainActivity activity, int button) throws InterruptedException
	{
		click(activity, button);
		// The round counts as being played only when a board exists, state is 5 and no start is
		// pending.
		waitFor(() -> activity.gameLogic.board != null && activity.gameLogic.state == 5 && !activity.gameLogic.startPending);
		return activity.gameLogic.board;
	}

	static void touch(MainActivity activity, float x, float y)
	{
		activity.gameView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		idle();
	}

	static void touchCell(MainActivity activity, int col, int row)
	{
		activity.gameView.dispatchTouchEvent(cellTouch(activity.gameLogic.board, col, row));
		idle();
	}

	/**
	 * @return a touch down on the centre of the cell
	 */
	static MotionEvent cellTouch(PlayBoard board, int col, int row)
	{
		// Centre of the cell: a cell at posX 30 with cellWidth 10 gives x 35.
		return MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, board.cells[col][row].posX + board.cellWidth / 2f,
				board.cells[col][row].posY + board.cellHeight / 2f, 0);
	}

	/**
	 * @return every cell but the player's, each next to the one before: a cycle through the board
	 *         (down the first column, then row by row back up) from the player's cell on
	 */
	static List<int[]> tour(PlayBoard board)
	{
		List<int[]> cycle = new ArrayList<>();
		// Column 0, rows 0 through rows inclusive, since rows and cols are used as the highest
		// indices: with rows 13 this adds 14 cells.
		for (int row = 0; row <= board.rows; row++)
		{
			cycle.add(new int[] { 0, row });
		}
		for (int row = board.rows; row >= 0; row--)
		{
			for (int i = 1; i <= board.cols; i++)
			{
				// Rows run from the last up to 0, and columns 1..cols snake: left to right on the
				// last row, right to left on the next, so each cell neighbours the one before.
				// When rows is odd, as with 14 rows, the walk ends at column 1, row 0, beside
				// column 0, row 0, which closes the cycle.
				cycle.add(new int[] { (board.rows - row) % 2 == 0 ? i : board.cols + 1 - i, row });
			}
		}
		int start = 0;
		while (cycle.get(start)[0] != board.playerCol || cycle.get(start)[1] != board.playerRow)
		{
			start++;
		}
		// Rotating by the player's index puts the player's cell first, and subList drops it, so
		// the returned list starts beside the player.
		Collections.rotate(cycle, -start);
		return cycle.subList(1, cycle.size());
	}

	static void stop(MainActivity activity)
	{
		// A null activity is skipped, and only a thread still alive is stopped.
		if (activity != null && activity.gameLogic.isAlive())
		{
			activity.gameLogic.stopThread();
		}
	}
}
