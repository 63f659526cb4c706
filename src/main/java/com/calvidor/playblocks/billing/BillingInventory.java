/*
 * Holds the purchases an inventory query found, by sku; getPurchase gives null for an sku not
 * owned.
 */
package com.calvidor.playblocks.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the store reports as owned, by sku.
 */
public final class BillingInventory
{
	final Map<String, BillingRequest>	purchases	= new HashMap<>();

	public final BillingRequest getPurchase(String sku)
	{
		return purchases.get(sku);
	}
}
