package com.renladex.gsoclient.Billing;

import com.renladex.gsoclient.Billing.InAppBillingConsts.PurchaseState;
import com.renladex.gsoclient.Billing.InAppBillingConsts.ResponseCode;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands BillingService's answers to the registered observer, which runs them on its handler. One
 * observer at a time. An answer that comes while none is registered (GSOClient unregisters in
 * onStop, so while another screen covers the map) is kept and handed, in order, to the next
 * observer that registers; a purchase so kept stays unconfirmed at the market until then.
 */
public class ResponseHandler {
	private static PurchaseObserver sPurchaseObserver;
	/** Answers that came while no observer was registered; null when there are none. */
	private static List<Answer> sPending;

	private interface Answer {
		void postTo(PurchaseObserver observer);
	}

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
		if (sPending != null) {
			for (Answer answer : sPending) {
				answer.postTo(observer);
			}
			sPending = null;
		}
	}

	/**
	 * Does nothing unless observer is the one registered.
	 */
	public static synchronized void unregister(PurchaseObserver observer) {
		if (sPurchaseObserver == observer) {
			sPurchaseObserver = null;
		}
	}

	private static synchronized void deliver(Answer answer) {
		if (sPurchaseObserver != null) {
			answer.postTo(sPurchaseObserver);
			return;
		}
		if (sPending == null) {
			sPending = new ArrayList<Answer>();
		}
		sPending.add(answer);
	}

	static void checkBillingSupportedResponse(final boolean supported) {
		deliver(new Answer() {
			public void postTo(PurchaseObserver observer) {
				observer.postBillingSupported(supported);
			}
		});
	}

	static void responseCodeReceived(final BillingService.RequestPurchase request, final ResponseCode responseCode) {
		deliver(new Answer() {
			public void postTo(PurchaseObserver observer) {
				observer.postRequestPurchaseResponse(request, responseCode);
			}
		});
	}

	static void responseCodeReceived(final BillingService.RestoreTransactions request, final ResponseCode responseCode) {
		deliver(new Answer() {
			public void postTo(PurchaseObserver observer) {
				observer.postRestoreTransactionsResponse(request, responseCode);
			}
		});
	}

	/**
	 * A purchase is always of one item.
	 */
	static void purchaseResponse(final PurchaseState purchaseState, final String productId, final String orderId,
			final long purchaseTime, final String developerPayload, final int startId, final String notifyId) {
		deliver(new Answer() {
			public void postTo(PurchaseObserver observer) {
				observer.postPurchaseStateChange(purchaseState, productId, 1, purchaseTime, developerPayload,
						orderId, startId, notifyId);
			}
		});
	}
}
