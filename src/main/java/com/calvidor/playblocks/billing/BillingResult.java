/*
 * Pairs a response code with a message. Only 0 is success, so every other code, including those
 * BillingHelper sets for local failures, is a failure.
 */
package com.calvidor.playblocks.billing;

/**
 * The outcome of a billing call: the store's response code (0 is success) and a message.
 */
public final class BillingResult
{
	final int		response;
	final String	message;

	public BillingResult(int responseCode, String text)
	{
		response = responseCode;
		message = text;
	}

	public final boolean isSuccess()
	{
		return response == 0;
	}

	public final boolean isFailure()
	{
		return !isSuccess();
	}

	@Override
	public final String toString()
	{
		return "BillingResult: " + message + " (response " + response + ")";
	}
}
