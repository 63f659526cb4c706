/*
 * Stand-in for the store's in-app billing service. The store app is not part of this project and is not
 * rebuilt: this plain in-process replacement answers only the calls the billing helper makes, with the
 * store's bundle keys and response codes. It supports billing, owns nothing and refuses every buy (unpaid).
 * Only a test's own call to Stub.markOwned can make an item owned; consuming an owned item removes it.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public interface IInAppBillingService extends IInterface
{
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService
	{
		private static final Map<String, String> owned = new LinkedHashMap<>();
		private static int orders;

		/** There is no store to reach: every binder, even none, answers as the one local service. */
		public static IInAppBillingService asInterface(IBinder binder)
		{
			// Unlike the generated AIDL Stub, which gives null for a null binder and a proxy for a
			// remote one, this ignores the binder and returns a new local service each time, all
			// sharing the static owned map.
			return new Stub()
			{
			};
		}

		/** Test-only: records sku as paid and owned, and returns the purchase data the store would report. */
		public static synchronized String markOwned(String sku)
		{
			orders++;
			String json = "{\"orderId\":\"order." + orders + "\",\"productId\":\"" + sku + "\",\"purchaseToken\":\"token." + orders + "\"}";
			owned.put(sku, json);
			return json;
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}

		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type)
		{
			return 0;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
		{
			Bundle bundle = new Bundle();
			synchronized (Stub.class)
			{
				bundle.putInt("RESPONSE_CODE", owned.containsKey(sku) ? 7 : 6);
			}
			return bundle;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
		{
			Bundle bundle = new Bundle();
			synchronized (Stub.class)
			{
				bundle.putInt("RESPONSE_CODE", 0);
				bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(owned.keySet()));
				bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(owned.values()));
				ArrayList<String> signatures = new ArrayList<>();
				for (int i = 0; i < owned.size(); i++)
				{
					signatures.add("");
				}
				// Each signature is an empty string, where the store returns a signature for each
				// data entry.
				bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			}
			return bundle;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
		{
			synchronized (Stub.class)
			{
				for (Map.Entry<String, String> entry : owned.entrySet())
				{
					if (entry.getValue().contains("\"purchaseToken\":\"" + purchaseToken + "\""))
					{
						owned.remove(entry.getKey());
						return 0;
					}
				}
			}
			return 8;
		}
	}
}
