/*
 * Surface that hosts the game. It creates the game thread with a message handler bound to itself,
 * forwards touches to that thread, and drives the thread's life from surface callbacks. The first
 * surfaceCreated starts the thread and the game. Later calls, after surfaceDestroyed has paused
 * rendering, resume rendering and restart the music when it is enabled. setActivity must be called
 * before the handler needs the activity.
 */
package com.calvidor.playblocks;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

class GameView extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener
{
	GameThread			gameThread;
	/**
	 * Stays true for the life of the view, so a recreated surface resumes the existing thread
	 * instead of calling start() again.
	 */
	private boolean		surfaceInitialized;
	public TextView		levelText;
	public TextView		victoryText;
	public MainActivity	activity;
	public Animation	levelAnimation;
	
	public GameView(Context context, AttributeSet set)
	{
		super(context, set);
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		setOnTouchListener(this);
		activity = null;
		gameThread = new GameThread(holder, context, new GameMessageHandler(this));
		setFocusable(true);
	}
	
	public final GameThread getGameThread()
	{
		return gameThread;
	}
	
	public final void setActivity(MainActivity mainactivity)
	{
		activity = mainactivity;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent e)
	{
		// If handleTouch throws, the stack trace is printed and true is returned, so the event
		// still counts as consumed.
		boolean result = true;
	    try
	    {
	    	result = gameThread.handleTouch(e);
	    }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
		return result;
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		if (!surfaceInitialized)
		{
			surfaceInitialized = true;
			gameThread.markRunning();
			gameThread.start();
			gameThread.startGame();
		}
		else
		{
			gameThread.resumeRendering();
			// Music restarts only when it is enabled, a player exists and the thread's state is
			// not 8.
			if (gameThread.music && gameThread.musicPlayer != null && gameThread.state != 8)
			{
				gameThread.musicPlayer.start();
			}
			gameThread.markRunning();
		}
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		gameThread.pauseRendering();
	}
}
