/*
 * Tests BillingHelper's failure results against IInAppBillingService.Stub. setUp builds a helper
 * whose supplier gives a Stub service, runs startSetup, idles the main looper so the callback
 * arrives, then removes that success from the shared results list, so each test sees only its own
 * results. Asynchronous calls report through the looper, so tests idle it before counting results.
 */
package com.calvidor.playblocks.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The helper's failure paths: no service, a refused or canceled buy, consuming what is not owned.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingHelperTest
{
	final Activity				activity	= Robolectric.setupActivity(Activity.class);
	final List<BillingResult>	results		= new ArrayList<>();

	BillingHelper setUp()
	{
		// Stub.asInterface(null) still returns a working service, so setup succeeds without any
		// binder.
		BillingHelper helper = new BillingHelper(activity, () -> IInAppBillingService.Stub.asInterface(null));
		helper.startSetup(results::add);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(results.remove(0).isSuccess());
		return helper;
	}

	@Test
	public void withoutTheServiceEveryCallFails()
	{
		// A supplier of null means there is no service; each of the four calls must still deliver
		// exactly one failing result, the null purchase included.
		BillingHelper helper = new BillingHelper(activity, () -> null);
		helper.startSetup(results::add);
		helper.queryInventoryAsync((result, inventory) -> results.add(result));
		helper.consumeAsync(null, (purchase, result) -> results.add(result));
		helper.launchPurchaseFlow(activity, "credits_1000", 7, results::add, "");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, results.size());
		for (BillingResult result : results)
		{
			assertTrue(result.toString(), result.isFailure());
		}
	}

	@Test
	public void aRefusedBuyAndACanceledResultFailAndOtherResultsAreNotTheHelpers()
	{
		BillingHelper helper = setUp();
		helper.launchPurchaseFlow(activity, "credits_1000", 7, results::add, "");
		// The buy fails at once, without idling, because Stub.getBuyIntent answers with a non-zero
		// code.
		assertTrue(results.get(0).isFailure());
		// A request code other than the launched 7 is not handled and adds no result; 7 with
		// RESULT_CANCELED is handled and reports a failure.
		assertFalse(helper.handleActivityResult(8, Activity.RESULT_OK, null));
		assertTrue(helper.handleActivityResult(7, Activity.RESULT_CANCELED, null));
		assertEquals(2, results.size());
		assertTrue(results.get(1).isFailure());
	}

	@Test
	public void consumingWhatIsNotOwnedFails() throws Exception
	{
		BillingHelper helper = setUp();
		// The token "unknown" matches no owned entry, so consumePurchase answers 8; the null
		// purchase also ends with response 8.
		helper.consumeAsync(new BillingRequest("{\"productId\":\"credits_1000\",\"purchaseToken\":\"unknown\"}"),
				(purchase, result) -> results.add(result));
		helper.consumeAsync(null, (purchase, result) -> results.add(result));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, results.size());
		assertEquals(8, results.get(0).response);
		assertEquals(8, results.get(1).response);
	}
}
