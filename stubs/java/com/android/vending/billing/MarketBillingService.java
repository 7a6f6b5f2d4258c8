/*
 * Stand-in for the market app's billing service, as a device answers where billing can't be had:
 * every request, whatever it asks, is answered "billing unavailable". It starts no checkout, never
 * tells the app of a purchase and grants nothing.
 *
 * Nothing in the app binds to it by name: the start registers it with Robolectric as the service
 * behind the market's bind action, as if the market app were installed on the device.
 */
package com.android.vending.billing;

import android.os.Bundle;

public final class MarketBillingService extends IMarketBillingService.Stub {
	/** Key of the response code in every answer of the market. */
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	/** The market's code for "billing is not available". */
	private static final int RESULT_BILLING_UNAVAILABLE = 3;

	@Override
	public Bundle sendBillingRequest(Bundle request) {
		Bundle response = new Bundle();
		response.putInt(RESPONSE_CODE, RESULT_BILLING_UNAVAILABLE);
		return response;
	}
}
