/*
 * Receives a finished inventory query's result and the owned purchases it found.
 */
package com.calvidor.playblocks.billing;

public interface BillingListener
{
	void onQueryInventoryFinished(BillingResult result, BillingInventory inventory);
}
