/*
 * Connects the activity to the billing service. On connect it wraps the binder as the service
 * interface, stores it on the activity and starts billing setup, whose listener carries the flow
 * on. On disconnect it clears the stored interface.
 */
package com.calvidor.playblocks;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class BillingServiceConnection implements ServiceConnection
{
	final MainActivity	activity;
	BillingServiceConnection(MainActivity mainactivity)
	{
		activity = mainactivity;
	}
	@Override
	public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
	{
		activity.purchaseInventory = com.android.vending.billing.IInAppBillingService.Stub.asInterface(ibinder);
		activity.billingHelper.startSetup(new BillingSetupListener(activity));
	}
	@Override
	public final void onServiceDisconnected(ComponentName componentname)
	{
		// The activity holds no service handle from here until the next connect.
		activity.purchaseInventory = null;
	}
}
