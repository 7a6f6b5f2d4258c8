package com.renladex.gsoclient.Billing;

import android.util.Log;

import com.renladex.gsoclient.Billing.InAppBillingConsts.PurchaseState;
import com.renladex.gsoclient.Billing.InAppBillingConsts.ResponseCode;

/**
 * Hands BillingService's answers to the registered observer, which runs them on its handler. One
 * observer at a time. An answer that comes while none is registered is dropped; a purchase dropped
 * so stays unconfirmed at the market.
 */
public class ResponseHandler {
	private static final String TAG = "ResponseHandler";

	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	/**
	 * Does nothing unless observer is the one registered.
	 */
	public static synchronized void unregister(PurchaseObserver observer) {
		if (sPurchaseObserver == observer) {
			sPurchaseObserver = null;
		}
	}

	static synchronized void checkBillingSupportedResponse(boolean supported) {
		if (sPurchaseObserver == null) {
			Log.d(TAG, "no observer for billing supported: " + supported);
			return;
		}
		sPurchaseObserver.postBillingSupported(supported);
	}

	static synchronized void responseCodeReceived(BillingService.RequestPurchase request, ResponseCode responseCode) {
		if (sPurchaseObserver == null) {
			Log.d(TAG, "no observer for purchase request " + request.mProductId + ": " + responseCode);
			return;
		}
		sPurchaseObserver.postRequestPurchaseResponse(request, responseCode);
	}

	static synchronized void responseCodeReceived(BillingService.RestoreTransactions request,
			ResponseCode responseCode) {
		if (sPurchaseObserver == null) {
			Log.d(TAG, "no observer for restore transactions: " + responseCode);
			return;
		}
		sPurchaseObserver.postRestoreTransactionsResponse(request, responseCode);
	}

	/**
	 * A purchase is always of one item.
	 */
	static synchronized void purchaseResponse(PurchaseState purchaseState, String productId, String orderId,
			long purchaseTime, String developerPayload, int startId, String notifyId) {
		if (sPurchaseObserver == null) {
			Log.w(TAG, "no observer for purchase " + orderId + " (" + productId + " " + purchaseState + ")");
			return;
		}
		sPurchaseObserver.postPurchaseStateChange(purchaseState, productId, 1, purchaseTime, developerPayload,
				orderId, startId, notifyId);
	}
}
