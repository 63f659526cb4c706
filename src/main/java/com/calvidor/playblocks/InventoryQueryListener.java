/*
 * Third step of the billing start-up chain. After the inventory query it looks for an owned
 * credits_1000 purchase. If one exists, it records the purchase on MainActivity and sends it to be
 * consumed, with the activity's setup listener receiving the result. If none is owned it only
 * logs. A failed query is reported and ends the flow.
 */
package com.calvidor.playblocks;

import android.util.Log;

import com.calvidor.playblocks.billing.BillingInventory;
import com.calvidor.playblocks.billing.BillingListener;
import com.calvidor.playblocks.billing.BillingRequest;
import com.calvidor.playblocks.billing.BillingResult;

final class InventoryQueryListener implements BillingListener
{
	final MainActivity	activity;
	
	InventoryQueryListener(MainActivity mainactivity)
	{
		activity = mainactivity;
	}
	@Override
	public final void onQueryInventoryFinished(BillingResult result, BillingInventory inventory)
	{
		Log.d("Do not Kill The Banker", (new StringBuilder("Query inventory finished.")).toString());
		if (result.isFailure())
		{
			activity.logError((new StringBuilder("Failed to query inventory: ")).append(result).toString());
			return;
		}
		Log.d("Do not Kill The Banker", (new StringBuilder("Query inventory was successful.")).toString());
		BillingRequest purchase = inventory.getPurchase("credits_1000");
        if (purchase != null)
        {
        	MainActivity.setCurrentPurchase(purchase);
        	Log.d("Do not Kill The Banker", (new StringBuilder("We have credits purchased.")).toString());
        	activity.billingHelper.consumeAsync(inventory.getPurchase("credits_1000"), activity.setupListener);
            return;
        }
        Log.d("Do not Kill The Banker", (new StringBuilder("Initial inventory query finished; enabling main UI.")).toString());
	}
}
