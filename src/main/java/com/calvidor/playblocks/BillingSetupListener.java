/*
 * Second step of the billing start-up chain. When setup ends it logs the outcome. On success it
 * asks the helper to query the inventory, with the activity's billing listener receiving the
 * result. On failure it reports through the activity's error logger and the chain stops there.
 */
package com.calvidor.playblocks;

import android.util.Log;

import com.calvidor.playblocks.billing.BillingResult;
import com.calvidor.playblocks.billing.SetupFinishedCallback;

final class BillingSetupListener implements SetupFinishedCallback
{
	final MainActivity	activity;
	BillingSetupListener(MainActivity mainactivity)
	{
		activity = mainactivity;
	}
	@Override
	public final void onSetupFinished(BillingResult result)
	{
		Log.d("Do not Kill The Banker", (new StringBuilder("Setup finished.")).toString());
		if (!result.isSuccess())
		{
			activity.logError((new StringBuilder("Problem setting up in-app billing: ")).append(result).toString());
			// Returning here means no inventory query is made, so nothing owned is consumed in
			// this session.
			return;
		}
		Log.d("Do not Kill The Banker", (new StringBuilder("Setup successful. Querying inventory.")).toString());
		activity.billingHelper.queryInventoryAsync(activity.billingListener);
	}
}
