/*
 * Turns messages sent through this handler into view changes. A levelling message shows the level
 * number in a fading text, which a listener hides when the animation ends. A victory message fills
 * the victory text with a coin breakdown. The data bundle carries the state under the key STATE
 * and the level text under the key level.
 */
package com.calvidor.playblocks;

import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AnimationUtils;

final class GameMessageHandler extends Handler
{
	final GameView	gameView;
	
	GameMessageHandler(GameView gameview)
	{
		gameView = gameview;
	}
	@Override
	public final void handleMessage(Message message)
	{
		if (message.getData().getString("STATE") == "STATE_LEVELLING")
        {
            gameView.levelText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50);
            gameView.levelText.setTextColor(0xFFE4E4E4);
            gameView.levelText.setText(String.valueOf(message.getData().getString("level")));
            gameView.levelAnimation = AnimationUtils.loadAnimation(gameView.activity.getBaseContext(), R.anim.fade_out);
            gameView.levelText.setVisibility(View.VISIBLE);
            gameView.levelText.startAnimation(gameView.levelAnimation);
            // The listener reaches the text through this handler's gameView field.
            gameView.levelAnimation.setAnimationListener(new HideAfterAnimationListener(this));
            gameView.requestLayout();
        }
		if (message.getData().getString("STATE") == "STATE_VICTORY")
        {
			// The round's coins are already counted in score, so subtracting roundScore recovers
			// the balance held before the round.
			int oldMoney = gameView.gameThread.score - gameView.gameThread.roundScore;
			int levelMoney = gameView.gameThread.roundScore;
			int timePercent = gameView.gameThread.scorePercent;
			// The time bonus is half the time-left percentage of the round's coins, using integer
			// division: 60% of 200 gives 60*200/100/2 = 60.
			int timeMoney = timePercent * levelMoney / 100 / 2;

			String score = "\nOld Coins:" + oldMoney +
					"\nNew Coins: +" + levelMoney +
					"\nTime Left: " + timePercent + "%" +
					"\nTime Coins: +" + timeMoney +
					"\nTotal Coins:" + (oldMoney + levelMoney + timeMoney) +
					"\n\n(touch screen)";

            gameView.victoryText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
            gameView.victoryText.setVisibility(View.VISIBLE);
            gameView.victoryText.setText(score);
            gameView.requestLayout();
		}
	}
}
