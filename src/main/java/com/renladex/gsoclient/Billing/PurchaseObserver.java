package com.renladex.gsoclient.Billing;

import android.app.Activity;
import android.os.Handler;

import com.renladex.gsoclient.Billing.InAppBillingConsts.PurchaseState;
import com.renladex.gsoclient.Billing.InAppBillingConsts.ResponseCode;

/**
 * Receives the market's answers from ResponseHandler. Every callback runs on the handler given to
 * the constructor, whatever thread the answer came on.
 */
public abstract class PurchaseObserver {
	protected final Activity mActivity;
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
	}

	/**
	 * The answer to BillingService.checkBillingSupported.
	 */
	public abstract void onBillingSupported(boolean supported);

	/**
	 * A purchase the market reported after telling the app of it. startId and notificationId go
	 * back to BillingService.confirmNotification once the purchase is dealt with.
	 */
	public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId, int quantity,
			long purchaseTime, String developerPayload, String orderId, int startId, String notificationId);

	/**
	 * The answer to BillingService.requestPurchase. RESULT_OK only means the checkout started.
	 */
	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, ResponseCode responseCode);

	void postBillingSupported(final boolean supported) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				onBillingSupported(supported);
			}
		});
	}

	void postPurchaseStateChange(final PurchaseState purchaseState, final String itemId, final int quantity,
			final long purchaseTime, final String developerPayload, final String orderId, final int startId,
			final String notificationId) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload, orderId,
						startId, notificationId);
			}
		});
	}

	void postRequestPurchaseResponse(final BillingService.RequestPurchase request, final ResponseCode responseCode) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				onRequestPurchaseResponse(request, responseCode);
			}
		});
	}

	void postRestoreTransactionsResponse(final BillingService.RestoreTransactions request,
			final ResponseCode responseCode) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				onRestoreTransactionsResponse(request, responseCode);
			}
		});
	}
}
