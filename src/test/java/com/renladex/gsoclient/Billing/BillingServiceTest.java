/*
 * Drives BillingService against market billing services bound through Robolectric's shadow
 * application: a MarketBillingService that never bills, no bindable market at all, and PaidMarket,
 * which opens a checkout and later broadcasts a purchase notification. A RecordingObserver is
 * registered with ResponseHandler before each test and unregistered after it, and it collects
 * every callback into lists so one equality check covers the whole sequence. The observer is built
 * on a main-looper Handler, and each check of what it recorded comes after idle() has run that
 * looper. The paid test walks the full path: purchase request, checkout, notification broadcast, a
 * started BillingService reporting the purchase, then confirmation back to the market.
 */
package com.renladex.gsoclient.Billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.IMarketBillingService;
import com.android.vending.billing.MarketBillingService;
import com.renladex.gsoclient.Billing.InAppBillingConsts.PurchaseState;
import com.renladex.gsoclient.Billing.InAppBillingConsts.ResponseCode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingServiceTest {
	/**
	 * Item id sent with each purchase request; PaidMarket echoes it back in its purchase
	 * information, so it reappears inside the expected state-change string.
	 */
	private static final String SKU = "gso_credits__0.99__5000";
	/**
	 * Component that installMarket binds to the market action; its package matches the package set
	 * on the bind intent.
	 */
	private static final ComponentName MARKET = new ComponentName(InAppBillingConsts.MARKET_PACKAGE,
			"com.android.vending.billing.MarketBillingService");

	private Application mApp;
	private RecordingObserver mObserver;

	/** Records every callback it is handed. */
	static class RecordingObserver extends PurchaseObserver {
		/**
		 * One entry per onBillingSupported call, in arrival order.
		 */
		final List<Boolean> mSupported = new ArrayList<Boolean>();
		final List<ResponseCode> mPurchaseResponses = new ArrayList<ResponseCode>();
		/**
		 * Each entry is every onPurchaseStateChange argument joined with single spaces, so null
		 * values print as "null" and one string compare checks all eight.
		 */
		final List<String> mStateChanges = new ArrayList<String>();

		RecordingObserver() {
			// The main-looper Handler is why idle() must run before the lists are read.
			super(null, new Handler(Looper.getMainLooper()));
		}

		@Override
		public void onBillingSupported(boolean supported) {
			mSupported.add(supported);
		}

		@Override
		public void onPurchaseStateChange(PurchaseState purchaseState, String itemId, int quantity,
				long purchaseTime, String developerPayload, String orderId, int startId, String notificationId) {
			// The string follows parameter order: state, item, quantity, time, payload, order id,
			// start id, notification id.
			mStateChanges.add(purchaseState + " " + itemId + " " + quantity + " " + purchaseTime + " "
					+ developerPayload + " " + orderId + " " + startId + " " + notificationId);
		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request, ResponseCode responseCode) {
			mPurchaseResponses.add(responseCode);
		}

		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
				ResponseCode responseCode) {
		}
	}

	/**
	 * A market that bills: it opens a checkout for every purchase request and, once the user has
	 * paid, tells the app of the purchase as the market does. Lives in this test alone.
	 */
	static class PaidMarket extends IMarketBillingService.Stub {
		/**
		 * Notification ids the app confirmed, appended in the order received.
		 */
		final List<String> mConfirmed = new ArrayList<String>();
		private final Context mContext;
		/**
		 * Taken from the purchase request; userPays addresses its broadcast to this package, and
		 * the purchase information answer reuses mSku.
		 */
		private String mAppPackage;
		private String mSku;

		PaidMarket(Context context) {
			mContext = context;
		}

		@Override
		public Bundle sendBillingRequest(Bundle request) {
			String method = request.getString(InAppBillingConsts.BILLING_REQUEST_METHOD);
			Bundle response = new Bundle();
			// Every method is answered RESULT_OK, sent as the enum ordinal; a method not matched
			// below gets only this code.
			response.putInt(InAppBillingConsts.BILLING_RESPONSE_RESPONSE_CODE, ResponseCode.RESULT_OK.ordinal());
			if (InAppBillingConsts.METHOD_REQUEST_PURCHASE.equals(method)) {
				mAppPackage = request.getString(InAppBillingConsts.BILLING_REQUEST_PACKAGE_NAME);
				mSku = request.getString(InAppBillingConsts.BILLING_REQUEST_ITEM_ID);
				// The checkout is a PendingIntent for an activity with action market.CHECKOUT; the
				// paid test checks that this activity was started.
				response.putParcelable(InAppBillingConsts.BILLING_RESPONSE_PURCHASE_INTENT, PendingIntent.getActivity(
						mContext, 0, new Intent("market.CHECKOUT"), PendingIntent.FLAG_IMMUTABLE));
			} else if (InAppBillingConsts.METHOD_GET_PURCHASE_INFORMATION.equals(method)) {
				// Checked inside the stub: the service must ask about exactly the one id that
				// userPays broadcast.
				assertEquals(Arrays.asList("notify-1"), Arrays.asList(
						request.getStringArray(InAppBillingConsts.BILLING_REQUEST_NOTIFY_IDS)));
				response.putString(InAppBillingConsts.BILLING_RESPONSE_ORDER_ID, "order-1");
				// The item id goes back under the same key the purchase request used.
				response.putString(InAppBillingConsts.BILLING_REQUEST_ITEM_ID, mSku);
				response.putInt(InAppBillingConsts.BILLING_RESPONSE_PURCHASE_STATE, PurchaseState.PURCHASED.ordinal());
				// Purchase time 1234 is the number that shows up in the expected state-change
				// string.
				response.putLong(InAppBillingConsts.BILLING_RESPONSE_PURCHASE_TIME, 1234L);
			} else if (InAppBillingConsts.METHOD_CONFIRM_NOTIFICATIONS.equals(method)) {
				// Appends every id in the request, so a repeated confirmation would show up as a
				// duplicate.
				Collections.addAll(mConfirmed, request.getStringArray(InAppBillingConsts.BILLING_REQUEST_NOTIFY_IDS));
			}
			return response;
		}

		/** The user pays at the checkout: the market tells the app of the purchase. */
		void userPays() {
			Intent notify = new Intent(InAppBillingConsts.ACTION_NOTIFY);
			// Limits the broadcast to the package recorded at purchase time; if no purchase came
			// first, this is null and no package limit is set.
			notify.setPackage(mAppPackage);
			notify.putExtra(InAppBillingConsts.NOTIFICATION_ID, "notify-1");
			mContext.sendBroadcast(notify);
		}
	}

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		mObserver = new RecordingObserver();
		// Registered fresh for each test so the lists start empty.
		ResponseHandler.register(mObserver);
	}

	@After
	public void tearDown() {
		// Without this, an earlier test's observer would stay registered and go on recording
		// callbacks.
		ResponseHandler.unregister(mObserver);
	}

	private void installMarket(IMarketBillingService.Stub market) {
		Intent bind = new Intent(InAppBillingConsts.MARKET_BILLING_SERVICE_ACTION);
		bind.setPackage(InAppBillingConsts.MARKET_PACKAGE);
		// Any bind with this action and package now connects to the given stub under the MARKET
		// component.
		shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(bind, MARKET, market);
	}

	private BillingService newBillingService() {
		BillingService billing = new BillingService();
		// The service is built directly and given the application as its context rather than being
		// started.
		billing.setContext(mApp);
		return billing;
	}

	private static void idle() {
		// Runs every task queued on the main looper, delivering pending observer callbacks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void unpaidMarketGrantsNothing() {
		installMarket(new MarketBillingService());
		BillingService billing = newBillingService();

		// Both calls return true because the requests went out; the market's real answer reaches
		// the observer only as false and RESULT_BILLING_UNAVAILABLE.
		assertTrue(billing.checkBillingSupported());
		assertTrue(billing.requestPurchase(SKU, null));
		idle();

		assertEquals(Arrays.asList(false), mObserver.mSupported);
		assertEquals(Arrays.asList(ResponseCode.RESULT_BILLING_UNAVAILABLE), mObserver.mPurchaseResponses);
		assertTrue(mObserver.mStateChanges.isEmpty());
		// A refused purchase starts no checkout activity.
		assertNull(shadowOf(mApp).getNextStartedActivity());
		billing.unbind();
	}

	@Test
	public void noMarketAnswersFalse() {
		// With the market action unbindable, both calls return false at once, so no idle() is
		// needed.
		shadowOf(mApp).declareActionUnbindable(InAppBillingConsts.MARKET_BILLING_SERVICE_ACTION);
		BillingService billing = newBillingService();

		assertFalse(billing.checkBillingSupported());
		assertFalse(billing.requestPurchase(SKU, null));
	}

	@Test
	public void paidPurchaseReachesObserverAndIsConfirmed() {
		PaidMarket market = new PaidMarket(mApp);
		installMarket(market);
		BillingService billing = newBillingService();

		assertTrue(billing.requestPurchase(SKU, null));
		idle();
		assertEquals(Arrays.asList(ResponseCode.RESULT_OK), mObserver.mPurchaseResponses);
		// The RESULT_OK reply carried the checkout PendingIntent, and the service started it.
		assertEquals("market.CHECKOUT", shadowOf(mApp).getNextStartedActivity().getAction());

		market.userPays();
		idle();
		Intent started = null;
		// Keeps the last started service aimed at BillingService; the notification broadcast is
		// expected to have started one.
		for (Intent intent : shadowOf(mApp).getAllStartedServices()) {
			if (intent.getComponent() != null
					&& BillingService.class.getName().equals(intent.getComponent().getClassName())) {
				started = intent;
			}
		}
		assertNotNull(started);
		// Start id 7 is passed in here; it reappears as the start id in the state change and is
		// then handed to confirmNotification.
		Robolectric.buildService(BillingService.class, started).create().startCommand(0, 7);
		idle();
		// Traced: PURCHASED, SKU, quantity 1, time 1234, payload null, order-1, start id 7,
		// notify-1.
		assertEquals(Arrays.asList("PURCHASED " + SKU + " 1 1234 null order-1 7 notify-1"), mObserver.mStateChanges);

		billing.confirmNotification(7, "notify-1");
		assertEquals(Arrays.asList("notify-1"), market.mConfirmed);
		billing.unbind();
	}
}
