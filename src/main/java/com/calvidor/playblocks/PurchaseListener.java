/*
 * Handles the end of a purchase flow. A failure is reported through the activity and stops there.
 * On success the stored current purchase is cleared. Then, if BillingRequest's static SKU is
 * credits_1000, the helper is asked to consume, with the result going to the activity's setup
 * listener.
 */
package com.calvidor.playblocks;

import android.util.Log;

import com.calvidor.playblocks.billing.BillingRequest;
import com.calvidor.playblocks.billing.BillingResult;
import com.calvidor.playblocks.billing.PurchaseCallback;

final class PurchaseListener implements PurchaseCallback
{
	final MainActivity	activity;

	PurchaseListener(MainActivity mainactivity)
	{
		activity = mainactivity;
	}
	@Override
	public final void onIabPurchaseFinished(BillingResult result)
	{
		Log.d("Do not Kill The Banker", (new StringBuilder("Purchase finished: ")).append(result).append(", purchase: ").append((Object) null).toString());
		if (result.isFailure())
		{
			activity.logError((new StringBuilder("Error purchasing: ")).append(result).toString());
			return;
		}
		MainActivity.setCurrentPurchase((BillingRequest) null);
		Log.d("Do not Kill The Banker", (new StringBuilder("Purchase successful.")).toString());
        // The SKU is read statically from BillingRequest, not from the result.
        if (BillingRequest.getSku().equals("credits_1000"))
        {
        	Log.d("Do not Kill The Banker", (new StringBuilder("Purchase is 1000 credits.")).toString());
            activity.billingHelper.consumeAsync(null, activity.setupListener);
        }
	}
}
