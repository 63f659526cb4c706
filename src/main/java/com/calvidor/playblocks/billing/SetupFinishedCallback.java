/*
 * Called when startSetup finishes; only success lets BillingHelper's other calls proceed.
 */
package com.calvidor.playblocks.billing;

public interface SetupFinishedCallback
{
	void onSetupFinished(BillingResult result);
}
