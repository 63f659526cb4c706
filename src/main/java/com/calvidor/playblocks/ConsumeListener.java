/*
 * Final step of a credit purchase. When the helper reports that consumption has finished, success
 * adds 1000 to the game logic's score, saves, and shows the new total in an alert. Failure is only
 * reported through the activity's error logger.
 */
package com.calvidor.playblocks;

import android.util.Log;

import com.calvidor.playblocks.billing.BillingRequest;
import com.calvidor.playblocks.billing.BillingResult;
import com.calvidor.playblocks.billing.SetupCallback;

final class ConsumeListener implements SetupCallback
{
	final MainActivity	activity;
	
	ConsumeListener(MainActivity mainactivity)
	{
		activity = mainactivity;
	}
	@Override
	public final void onConsumeFinished(BillingRequest purchase, BillingResult result)
	{
		Log.d("Do not Kill The Banker", (new StringBuilder("Consumption finished. Purchase: ")).append(purchase).append(", result: ").append(result).toString());
		if (result.isSuccess())
		{
			Log.d("Do not Kill The Banker", (new StringBuilder("Consumption successful. Provisioning.")).toString());
			if (activity.gameLogic != null)
			{
				// Credits are the score field, so one consumed pack turns a score of 250 into
				// 1250.
				activity.gameLogic.score += 1000;
			}
			activity.saveProgress();
			activity.showAlert((new StringBuilder("You added 1000 credits, your account is now of ")).append(activity.gameLogic.score).append(".").toString());
		}
		else
		{
			activity.logError((new StringBuilder("Error while buying: ")).append(result).toString());
		}
		Log.d("Do not Kill The Banker", (new StringBuilder("End IAB flow.")).toString());
	}
}
