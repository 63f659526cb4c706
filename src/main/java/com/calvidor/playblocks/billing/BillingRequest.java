/*
 * Parses one purchase from the store's JSON. It keeps the raw text for toString, the product id,
 * and the token that consumption sends; a missing field makes the constructor throw JSONException.
 */
package com.calvidor.playblocks.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase, parsed from the purchase data the store reports.
 */
public final class BillingRequest
{
	/**
	 * Set by every parse, inventory queries included.
	 */
	private static String	newestSku	= "";
	final String			sku;
	final String			token;
	final String			json;

	BillingRequest(String purchaseData) throws JSONException
	{
		JSONObject object = new JSONObject(purchaseData);
		json = purchaseData;
		sku = object.getString("productId");
		token = object.getString("purchaseToken");
		newestSku = sku;
	}

	/**
	 * @return the sku of the newest purchase parsed
	 */
	public static String getSku()
	{
		return newestSku;
	}

	@Override
	public final String toString()
	{
		return "BillingRequest: " + json;
	}
}
