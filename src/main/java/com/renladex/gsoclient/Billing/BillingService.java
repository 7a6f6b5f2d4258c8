package com.renladex.gsoclient.Billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;
import com.renladex.gsoclient.Billing.InAppBillingConsts.PurchaseState;
import com.renladex.gsoclient.Billing.InAppBillingConsts.ResponseCode;

import java.util.LinkedList;

/**
 * Talks to the market's billing service, binding to it on the first request and sending it one
 * Bundle per request; the answers go to ResponseHandler.
 *
 * GSOClient keeps one instance, made with new and given its context with setContext, for the
 * requests the user makes. The system starts another when BillingReceiver passes on the market's
 * word that a purchase changed: that one asks the market for the purchase, hands it to
 * ResponseHandler with its start id and stops. The purchase stays unconfirmed at the market until
 * confirmNotification.
 */
public class BillingService extends Service implements ServiceConnection {
	private static final String TAG = "BillingService";

	private Context mContext;
	private IMarketBillingService mService;
	/**
	 * True from a bindService that succeeded until unbind.
	 */
	private boolean mBound = false;
	/**
	 * Requests made before the market answered the bind; sent in order once it has.
	 */
	private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();

	/**
	 * One request to the market.
	 */
	abstract class BillingRequest {
		private final String mMethod;

		BillingRequest(String method) {
			mMethod = method;
		}

		/**
		 * Sends the request at once if the market is bound, otherwise binds and sends it when the
		 * binding comes up. False when the market can't be bound: nothing will answer.
		 */
		boolean runRequest() {
			if (mService != null) {
				run();
				return true;
			}
			if (!mBound) {
				Intent intent = new Intent(InAppBillingConsts.MARKET_BILLING_SERVICE_ACTION);
				intent.setPackage(InAppBillingConsts.MARKET_PACKAGE);
				mBound = mContext.bindService(intent, BillingService.this, Context.BIND_AUTO_CREATE);
				if (!mBound) {
					Log.w(TAG, "cannot bind to the market's billing service");
					return false;
				}
			}
			mPendingRequests.add(this);
			return true;
		}

		void run() {
			Bundle request = new Bundle();
			request.putString(InAppBillingConsts.BILLING_REQUEST_METHOD, mMethod);
			request.putString(InAppBillingConsts.BILLING_REQUEST_PACKAGE_NAME, mContext.getPackageName());
			addParams(request);
			Bundle response;
			try {
				response = mService.sendBillingRequest(request);
			} catch (RemoteException e) {
				// The market died; the binding brings it back and sends what is still pending.
				Log.w(TAG, mMethod + " failed", e);
				mService = null;
				responseCodeReceived(ResponseCode.RESULT_SERVICE_UNAVAILABLE, null);
				return;
			}
			responseCodeReceived(ResponseCode.valueOf(response.getInt(
					InAppBillingConsts.BILLING_RESPONSE_RESPONSE_CODE, ResponseCode.RESULT_ERROR.ordinal())), response);
		}

		void addParams(Bundle request) {
		}

		/**
		 * response is null when the request never reached the market.
		 */
		abstract void responseCodeReceived(ResponseCode responseCode, Bundle response);
	}

	class CheckBillingSupported extends BillingRequest {
		CheckBillingSupported() {
			super(InAppBillingConsts.METHOD_CHECK_BILLING_SUPPORTED);
		}

		@Override
		void responseCodeReceived(ResponseCode responseCode, Bundle response) {
			ResponseHandler.checkBillingSupportedResponse(responseCode == ResponseCode.RESULT_OK);
		}
	}

	/**
	 * A purchase of one item. The market's RESULT_OK comes with its checkout, which is started
	 * here; the purchase itself comes later, when the market tells the app of it.
	 */
	public class RequestPurchase extends BillingRequest {
		public final String mProductId;
		public final String mDeveloperPayload;

		RequestPurchase(String productId, String developerPayload) {
			super(InAppBillingConsts.METHOD_REQUEST_PURCHASE);
			mProductId = productId;
			mDeveloperPayload = developerPayload;
		}

		@Override
		void addParams(Bundle request) {
			request.putString(InAppBillingConsts.BILLING_REQUEST_ITEM_ID, mProductId);
			if (mDeveloperPayload != null) {
				request.putString(InAppBillingConsts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
			}
		}

		@Override
		void responseCodeReceived(ResponseCode responseCode, Bundle response) {
			if (responseCode == ResponseCode.RESULT_OK) {
				PendingIntent checkout = response.getParcelable(InAppBillingConsts.BILLING_RESPONSE_PURCHASE_INTENT);
				try {
					checkout.send();
				} catch (PendingIntent.CanceledException e) {
					Log.w(TAG, "checkout for " + mProductId + " cancelled", e);
					responseCode = ResponseCode.RESULT_ERROR;
				}
			}
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	/**
	 * A request about the purchase behind one notification of the market.
	 */
	abstract class NotificationRequest extends BillingRequest {
		final int mStartId;
		final String mNotifyId;

		NotificationRequest(String method, int startId, String notifyId) {
			super(method);
			mStartId = startId;
			mNotifyId = notifyId;
		}

		@Override
		void addParams(Bundle request) {
			request.putStringArray(InAppBillingConsts.BILLING_REQUEST_NOTIFY_IDS, new String[] { mNotifyId });
		}
	}

	/**
	 * Asks the market for the purchase behind a notification. Made only by the started instance,
	 * which stops once the purchase is handed on.
	 */
	class GetPurchaseInformation extends NotificationRequest {
		GetPurchaseInformation(int startId, String notifyId) {
			super(InAppBillingConsts.METHOD_GET_PURCHASE_INFORMATION, startId, notifyId);
		}

		@Override
		void responseCodeReceived(ResponseCode responseCode, Bundle response) {
			if (responseCode == ResponseCode.RESULT_OK) {
				ResponseHandler.purchaseResponse(
						PurchaseState.valueOf(response.getInt(InAppBillingConsts.BILLING_RESPONSE_PURCHASE_STATE, -1)),
						response.getString(InAppBillingConsts.BILLING_REQUEST_ITEM_ID),
						response.getString(InAppBillingConsts.BILLING_RESPONSE_ORDER_ID),
						response.getLong(InAppBillingConsts.BILLING_RESPONSE_PURCHASE_TIME),
						response.getString(InAppBillingConsts.BILLING_REQUEST_DEVELOPER_PAYLOAD),
						mStartId, mNotifyId);
			} else {
				Log.w(TAG, "purchase information for " + mNotifyId + ": " + responseCode);
			}
			stopSelf(mStartId);
		}
	}

	class ConfirmNotifications extends NotificationRequest {
		ConfirmNotifications(int startId, String notifyId) {
			super(InAppBillingConsts.METHOD_CONFIRM_NOTIFICATIONS, startId, notifyId);
		}

		@Override
		void responseCodeReceived(ResponseCode responseCode, Bundle response) {
			Log.i(TAG, "confirm " + mNotifyId + " (start " + mStartId + "): " + responseCode);
		}
	}

	/**
	 * Asks the market to tell the app again of every purchase it made. Nothing in the client asks
	 * for it yet; its answer goes to PurchaseObserver.onRestoreTransactionsResponse.
	 */
	public class RestoreTransactions extends BillingRequest {
		RestoreTransactions() {
			super(InAppBillingConsts.METHOD_RESTORE_TRANSACTIONS);
		}

		@Override
		void responseCodeReceived(ResponseCode responseCode, Bundle response) {
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	/**
	 * The context that binds to the market; the instance the system starts uses itself.
	 */
	public void setContext(Context context) {
		mContext = context;
	}

	/**
	 * False when the market can't be bound. Otherwise the answer comes later through
	 * PurchaseObserver.onBillingSupported.
	 */
	public boolean checkBillingSupported() {
		return new CheckBillingSupported().runRequest();
	}

	/**
	 * False when the market can't be bound. Otherwise the answer comes later through
	 * PurchaseObserver.onRequestPurchaseResponse, and a purchase through onPurchaseStateChange.
	 */
	public boolean requestPurchase(String productId, String developerPayload) {
		return new RequestPurchase(productId, developerPayload).runRequest();
	}

	/**
	 * Tells the market the purchase behind notifyId is dealt with, so it tells the app of it no
	 * more. startId is the start of the service that fetched the purchase; that start is over, so
	 * it is only logged.
	 */
	public void confirmNotification(int startId, String notifyId) {
		new ConfirmNotifications(startId, notifyId).runRequest();
	}

	/**
	 * Lets go of the market. Requests not yet sent are dropped.
	 */
	public void unbind() {
		if (mBound) {
			mContext.unbindService(this);
			mBound = false;
		}
		mService = null;
		mPendingRequests.clear();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		setContext(this);
	}

	/**
	 * Started by BillingReceiver with the notification id of a purchase.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String notifyId = (intent == null) ? null : intent.getStringExtra(InAppBillingConsts.NOTIFICATION_ID);
		if (notifyId == null || !new GetPurchaseInformation(startId, notifyId).runRequest()) {
			stopSelf(startId);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		unbind();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mService = IMarketBillingService.Stub.asInterface(service);
		if (mService == null) {
			// Bound, but nothing behind it answers as the market's billing service.
			Log.w(TAG, "no billing service behind " + name);
			LinkedList<BillingRequest> failed = new LinkedList<BillingRequest>(mPendingRequests);
			unbind();
			for (BillingRequest request : failed) {
				request.responseCodeReceived(ResponseCode.RESULT_SERVICE_UNAVAILABLE, null);
			}
			return;
		}
		while (mService != null && !mPendingRequests.isEmpty()) {
			mPendingRequests.removeFirst().run();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mService = null;
	}
}
