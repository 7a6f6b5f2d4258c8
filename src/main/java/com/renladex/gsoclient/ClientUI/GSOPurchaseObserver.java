/*
 * Receives in-app billing callbacks through the PurchaseObserver base class, logs each one, and
 * turns completed purchases into credit grants. Only onPurchaseStateChange changes app state: it
 * forwards a PURCHASED state whose SKU maps to a known InAppPurchases item to
 * GSODataProvider.purchaseCredits, together with the user, order and notification ids. When
 * billing is not supported, an error dialog appears on the base observer's activity. The
 * purchase-request and restore-transactions responses are only logged.
 */
package com.renladex.gsoclient.ClientUI;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.renladex.gsoclient.Billing.BillingService;
import com.renladex.gsoclient.Billing.InAppBillingConsts;
import com.renladex.gsoclient.Billing.PurchaseObserver;
import com.renladex.gsoclient.Data.GSODataProvider;
import com.renladex.gsoclient.Data.InAppPurchases;
import com.renladex.gsoclient.R;

public class GSOPurchaseObserver extends PurchaseObserver {
    private static final String TAG = "PurchaseCreditsActivity";

    public GSOPurchaseObserver(Activity activity, Handler handler) {
        super(activity, handler);
    }

    /**
     * Writes one info log line joining the product id and the event text with a dash.
     */
    private void logProductActivity(String product, String activity) {
        Log.i(TAG, "Purchase activity: " + product + " - " + activity);
    }

    @Override
    public void onBillingSupported(boolean supported) {
        Log.i(TAG, "supported: " + supported);
        if (!supported) {
            // mActivity is the base observer's activity field, through which the error dialog is
            // shown.
            GSOErrorUtils.showError(mActivity, R.string.billing_not_supported_title, R.string.billing_not_supported_message);
        }
    }

    @Override
    public void onPurchaseStateChange(InAppBillingConsts.PurchaseState purchaseState, String itemId,
            int quantity, long purchaseTime, String developerPayload, String orderId, int userDbId, String notificationId) {
        Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);

        // The developer payload, when present, goes on a new tab-indented line after the state, so
        // a missing payload adds nothing to the log.
        if (developerPayload == null) {
            logProductActivity(itemId, purchaseState.toString());
        } else {
            logProductActivity(itemId, purchaseState + "\n\t" + developerPayload);
        }

        // Every state other than PURCHASED is only logged above and changes nothing here.
        if (purchaseState == InAppBillingConsts.PurchaseState.PURCHASED) {
        	// fromSku yields null for a product id with no matching item. Such a purchase is
        	// skipped, and no credits are granted for it.
        	InAppPurchases.PURCHASE item = InAppPurchases.PURCHASE.fromSku(itemId);
        	if (item != null) {
            	GSODataProvider.getInstance().purchaseCredits(item, userDbId, orderId, notificationId);
        	}
        }
    }

    /**
     * Called when the response to a request purchase call is received from 
     * the MarketBillingService.
     * @param request The Pending Request that was made on MarketBPE
     * @param responseCode returned by Market in response to a particular
     * request purchase
     */
    @Override
    public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
                                          InAppBillingConsts.ResponseCode responseCode) {
        Log.d(TAG, request.mProductId + ": " + responseCode);
        // All three branches only log; no purchase or credit state is changed by this response.
        if (responseCode == InAppBillingConsts.ResponseCode.RESULT_OK) {
            Log.i(TAG, "purchase was successfully sent to server");
            logProductActivity(request.mProductId, "sending purchase request");
        } else if (responseCode == InAppBillingConsts.ResponseCode.RESULT_USER_CANCELED) {
            Log.i(TAG, "user canceled purchase");
            logProductActivity(request.mProductId, "dismissed purchase dialog");
        } else {
            Log.i(TAG, "purchase failed");
            logProductActivity(request.mProductId, "request purchase returned " + responseCode);
        }
    }

    /**
     * Called when the response to a restore transactions request is received
     * from the MarketBillingService
     * @param request A restore transactions request
     * @param responseCode returned by Market in response to the restore 
     * transactions request
     */
    @Override
    public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, InAppBillingConsts.ResponseCode responseCode) {
        // A failed restore is logged at debug level only; it is neither retried nor shown to the
        // user.
        if (responseCode == InAppBillingConsts.ResponseCode.RESULT_OK) {
            Log.d(TAG, "completed RestoreTransactions request");
        } else {
            Log.d(TAG, "RestoreTransactions error: " + responseCode);
        }
    } 
}
