/*
 * Called once when a purchase flow succeeds, is canceled or fails.
 */
package com.calvidor.playblocks.billing;

public interface PurchaseCallback
{
	void onIabPurchaseFinished(BillingResult result);
}
