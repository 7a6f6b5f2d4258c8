package com.renladex.gsoclient.Billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the market's word that a purchase changed and starts BillingService with its
 * notification id; the service asks the market for the purchase (a receiver may not bind). The
 * notification id alone grants nothing, so a broadcast from anyone else than the market gets no
 * further than the market's answer.
 */
public class BillingReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (InAppBillingConsts.ACTION_NOTIFY.equals(intent.getAction())) {
			Intent service = new Intent(InAppBillingConsts.ACTION_NOTIFY);
			service.setClass(context, BillingService.class);
			service.putExtra(InAppBillingConsts.NOTIFICATION_ID,
					intent.getStringExtra(InAppBillingConsts.NOTIFICATION_ID));
			context.startService(service);
		}
	}
}
