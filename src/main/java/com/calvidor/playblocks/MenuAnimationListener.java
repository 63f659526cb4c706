/*
 * When the animation it listens to ends, shows the activity's menu. If music is enabled in
 * soundFlags[1], it also creates the menu player when none exists and starts it through the
 * activity.
 */
package com.calvidor.playblocks;

import android.media.MediaPlayer;
import android.view.animation.Animation;

final class MenuAnimationListener implements Animation.AnimationListener
{
	final MainActivity	activity;
	MenuAnimationListener(MainActivity mainactivity)
	{
		activity = mainactivity;
	}
	@Override
	public final void onAnimationEnd(Animation animation)
	{
		activity.showMenu();
		
		if(activity.soundFlags[1])
		{
			if(activity.musicPlayer == null)
			{
				activity.musicPlayer = MediaPlayer.create(activity.getBaseContext(), R.raw.menu);
			}
			activity.playMusic(true);
		}
	}
	
	@Override
	public final void onAnimationRepeat(Animation animation)
	{
	}
	@Override
	public final void onAnimationStart(Animation animation)
	{
	}
}
