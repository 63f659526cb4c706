/*
 * Hides the level text when its fade animation ends. It uses INVISIBLE, so the layout keeps the
 * text's space. The start and repeat callbacks do nothing.
 */
package com.calvidor.playblocks;

import android.view.View;
import android.view.animation.Animation;

final class HideAfterAnimationListener implements Animation.AnimationListener
{
	final GameMessageHandler handler;
	HideAfterAnimationListener(GameMessageHandler gamemessagehandler)
	{
		handler = gamemessagehandler;
	}
	@Override
	public final void onAnimationEnd(Animation animation)
	{
		handler.gameView.levelText.setVisibility(View.INVISIBLE);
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
