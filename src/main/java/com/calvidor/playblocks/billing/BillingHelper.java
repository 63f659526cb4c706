/*
 * Wraps the store's billing service for setup, inventory queries, purchases and consumption.
 * startSetup has to succeed first: it sets setupDone, and until then check refuses the other calls
 * with a failure result. check also refuses them while the supplier gives no service. The three
 * asynchronous calls post their work to the main looper and report through their listener there,
 * never before they return. launchPurchaseFlow runs at once; on success its outcome comes later
 * through handleActivityResult, which the owning activity has to forward its results to.
 */
package com.calvidor.playblocks.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.function.Supplier;

/**
 * Runs setup, inventory queries, purchases and consumption on the store's billing service. The
 * asynchronous calls report on the main thread.
 */
public final class BillingHelper
{
	static final int								API_VERSION	= 3;
	static final String								ITEM_TYPE	= "inapp";
	static final String								RESPONSE	= "RESPONSE_CODE";
	final Activity									activity;
	final Supplier<IInAppBillingService>			service;
	/**
	 * Posting to the main looper also runs the service calls on the main thread, after the caller
	 * returns.
	 */
	final Handler									handler		= new Handler(Looper.getMainLooper());
	boolean											setupDone;
	int												requestCode;
	PurchaseCallback								purchaseListener;
	/** The purchase the purchase flow finished last. */
	BillingRequest									purchase;

	/**
	 * @param owner the activity that starts the purchase flow and receives its result
	 * @param billingService gives the connected service, or null while there is none
	 */
	public BillingHelper(Activity owner, Supplier<IInAppBillingService> billingService)
	{
		activity = owner;
		service = billingService;
	}

	public final void startSetup(final SetupFinishedCallback listener)
	{
		handler.post(() ->
		{
			// Setup needs only the service, not an earlier setup.
			BillingResult result = check(false);
			if (result == null)
			{
				try
				{
					int response = service.get().isBillingSupported(API_VERSION, activity.getPackageName(), ITEM_TYPE);
					result = new BillingResult(response, response == 0 ? "Setup successful." : "Billing is not supported.");
				}
				catch (Exception e)
				{
					result = new BillingResult(6, "Error checking for billing support: " + e);
				}
			}
			// Any failure, a missing service included, keeps the other calls refused until setup
			// runs again and succeeds.
			setupDone = result.isSuccess();
			listener.onSetupFinished(result);
		});
	}

	public final void queryInventoryAsync(final BillingListener listener)
	{
		handler.post(() ->
		{
			BillingInventory inventory = new BillingInventory();
			BillingResult result = check(true);
			if (result == null)
			{
				try
				{
					Bundle owned = service.get().getPurchases(API_VERSION, activity.getPackageName(), ITEM_TYPE, null);
					int response = owned.getInt(RESPONSE);
					if (response == 0)
					{
						for (String data : owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST"))
						{
							BillingRequest request = new BillingRequest(data);
							// Keyed by sku, so a later entry with the same sku replaces an earlier
							// one. On any failure the listener still gets an inventory, left
							// empty.
							inventory.purchases.put(request.sku, request);
						}
					}
					result = new BillingResult(response, response == 0 ? "Inventory refreshed." : "Error refreshing inventory.");
				}
				catch (Exception e)
				{
					result = new BillingResult(6, "Error refreshing inventory: " + e);
				}
			}
			listener.onQueryInventoryFinished(result, inventory);
		});
	}

	/**
	 * @param request the purchase to consume, or null for the one the purchase flow finished last
	 */
	public final void consumeAsync(final BillingRequest request, final SetupCallback listener)
	{
		handler.post(() ->
		{
			// A null request falls back to the purchase the flow finished last, and the listener
			// gets that fallback back. When no flow has finished it is null and reported with code
			// 8.
			BillingRequest item = request != null ? request : purchase;
			BillingResult result = check(true);
			if (result == null && item == null)
			{
				result = new BillingResult(8, "No purchase to consume.");
			}
			if (result == null)
			{
				try
				{
					int response = service.get().consumePurchase(API_VERSION, activity.getPackageName(), item.token);
					result = new BillingResult(response, response == 0 ? "Consumed " + item.sku + "." : "Error consuming " + item.sku + ".");
				}
				catch (Exception e)
				{
					result = new BillingResult(6, "Error consuming " + item.sku + ": " + e);
				}
			}
			listener.onConsumeFinished(item, result);
		});
	}

	/**
	 * Asks the store for the item; the store's answer arrives through handleActivityResult.
	 */
	public final void launchPurchaseFlow(Activity owner, String sku, int request, PurchaseCallback listener, String payload)
	{
		// Request code and listener are stored before any check, so handleActivityResult can match
		// the result the started flow delivers.
		requestCode = request;
		purchaseListener = listener;
		BillingResult result = check(true);
		if (result == null)
		{
			try
			{
				Bundle buy = service.get().getBuyIntent(API_VERSION, activity.getPackageName(), sku, ITEM_TYPE, payload);
				int response = buy.getInt(RESPONSE);
				if (response == 0)
				{
					PendingIntent intent = buy.getParcelable("BUY_INTENT");
					// The store's own screen takes over; the listener is called later from
					// handleActivityResult, not here.
					owner.startIntentSenderForResult(intent.getIntentSender(), request, new Intent(), 0, 0, 0);
					return;
				}
				result = new BillingResult(response, "Unable to buy " + sku + ".");
			}
			catch (Exception e)
			{
				result = new BillingResult(6, "Unable to buy " + sku + ": " + e);
			}
		}
		// Failures are reported at once, on the caller's thread, unlike the posted calls.
		listener.onIabPurchaseFinished(result);
	}

	/**
	 * @return false when the result is not the purchase flow's
	 */
	public final boolean handleActivityResult(int request, int resultCode, Intent data)
	{
		// Results with another request code, or results before any flow started, are left for the
		// caller to handle.
		if (request != requestCode || purchaseListener == null)
		{
			return false;
		}
		String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
		// A missing intent counts as error 6; a missing response code inside one counts as 0.
		int response = data == null ? 6 : data.getIntExtra(RESPONSE, 0);
		BillingResult result;
		if (resultCode != Activity.RESULT_OK)
		{
			result = new BillingResult(1, "Purchase canceled.");
		}
		else if (response != 0 || purchaseData == null)
		{
			// Code 0 with no purchase data is turned into 6, so it cannot read as success.
			result = new BillingResult(response == 0 ? 6 : response, "Problem purchasing item.");
		}
		else
		{
			try
			{
				// Stored for consumeAsync with a null request.
				purchase = new BillingRequest(purchaseData);
				result = new BillingResult(0, "Purchase successful.");
			}
			catch (JSONException e)
			{
				result = new BillingResult(6, "Bad purchase data: " + e);
			}
		}
		purchaseListener.onIabPurchaseFinished(result);
		return true;
	}

	/**
	 * @return null when the service is there (and set up, where asked), else the failure to report
	 */
	private BillingResult check(boolean needsSetup)
	{
		if (service.get() == null)
		{
			return new BillingResult(3, "Billing service unavailable.");
		}
		if (needsSetup && !setupDone)
		{
			return new BillingResult(6, "Billing is not set up.");
		}
		return null;
	}
}
