/*
 * Called when consumeAsync finishes, with the purchase it tried and the outcome.
 */
package com.calvidor.playblocks.billing;

public interface SetupCallback
{
	void onConsumeFinished(BillingRequest purchase, BillingResult result);
}
