/*
 * Drives a credits purchase from the map's menu and counts the /purchasecredits/ requests the app
 * then sends to the game server. Each call to buyFirstPack walks the whole path: menu, first pack,
 * confirm dialog, back to the map. The first test keeps the unpaid billing service that
 * Host.launch registers. The other two register PaidMarket, which answers the app's purchase,
 * purchase-information and confirm-notifications requests and broadcasts a purchase notice of its
 * own.
 */
package com.renladex.gsoclient.ClientUI;

import static com.renladex.gsoclient.Billing.InAppBillingConsts.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.android.vending.billing.IMarketBillingService;
import com.renladex.gsoclient.Data.GSODataProvider;
import com.renladex.gsoclient.Host;
import com.renladex.gsoclient.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** J14: buying a pack of credits on PurchaseCreditsActivity through the market's billing service. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseCreditsTest {

	/**
	 * A market that bills, unlike the device's stand-in: it answers OK, opens its checkout, the
	 * user pays at once and it tells the app of a purchase of reportedSku (or of the SKU asked).
	 */
	static class PaidMarket extends IMarketBillingService.Stub {
		/**
		 * The notification ids the app confirmed, in the order they came.
		 */
		final List<String> confirmed = new ArrayList<String>();
		private final Host host;
		/**
		 * The SKU reported as bought; null until the first purchase request when no SKU was given.
		 */
		private String sku;

		PaidMarket(Host host, String reportedSku) {
			this.host = host;
			sku = reportedSku;
			// Registered for the market's bind intent, so a bind the app makes with that intent is
			// answered by this stub.
			shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(
					new Intent(MARKET_BILLING_SERVICE_ACTION).setPackage(MARKET_PACKAGE), new ComponentName(MARKET_PACKAGE, "Paid"), this);
		}

		@Override
		public Bundle sendBillingRequest(Bundle request) {
			String method = request.getString(BILLING_REQUEST_METHOD);
			Bundle answer = new Bundle();
			// Every answer carries response code 0, whatever the method, including unknown ones.
			answer.putInt(BILLING_RESPONSE_RESPONSE_CODE, 0);
			if (METHOD_REQUEST_PURCHASE.equals(method)) {
				// A preset SKU wins over the one asked for, and once set it is kept for every
				// later request.
				sku = sku != null ? sku : request.getString(BILLING_REQUEST_ITEM_ID);
				answer.putParcelable(BILLING_RESPONSE_PURCHASE_INTENT,
						PendingIntent.getActivity(host.app, 0, new Intent("market.CHECKOUT"), PendingIntent.FLAG_IMMUTABLE));
				// The notice goes out as soon as the purchase is requested, carrying the id that
				// the confirmation below must return.
				host.app.sendBroadcast(new Intent(ACTION_NOTIFY).setPackage(host.app.getPackageName()).putExtra(NOTIFICATION_ID, "notify-1"));
			} else if (METHOD_GET_PURCHASE_INFORMATION.equals(method)) {
				answer.putString(BILLING_RESPONSE_ORDER_ID, "order-1");
				answer.putString(BILLING_REQUEST_ITEM_ID, sku);
				// The purchase state is sent as the ordinal of PURCHASED.
				answer.putInt(BILLING_RESPONSE_PURCHASE_STATE, PurchaseState.PURCHASED.ordinal());
			} else if (METHOD_CONFIRM_NOTIFICATIONS.equals(method)) {
				Collections.addAll(confirmed, request.getStringArray(BILLING_REQUEST_NOTIFY_IDS));
			}
			return answer;
		}
	}

	/** From the map: "buy credits", the first pack (5,000), "yes", back to the map. Returns the purchasecredits sent. */
	private static List<String> buyFirstPack(Host host) {
		// Marks where the server's request log stands, so only the requests this purchase makes
		// are counted.
		int from = Host.server().requests().size();
		((GSOClient) host.top()).handleMenuSelection(R.id.menu_purchasecredits);
		host.settle();
		ListView list = host.top(PurchaseCreditsActivity.class).getListView();
		// The first row is the 5,000-credit pack; the paid test checks that exact amount.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
		host.settle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		host.backUntil(GSOClient.class);
		// Copied because the subList is a view: removeIf on it would delete entries from the
		// server's own log.
		List<String> sent = new ArrayList<String>(Host.server().requests().subList(from, Host.server().requests().size()));
		sent.removeIf(r -> !r.startsWith("/purchasecredits/"));
		return sent;
	}

	private static long credits() {
		return GSODataProvider.getInstance().myCharacter().credits();
	}

	@Test
	public void theDevicesMarketSellsNothingAndTheMapShowsTheBillingError() {
		Host host = Host.player("penny");
		long before = credits();
		List<String> sent = buyFirstPack(host);
		// The market's "not supported" came while the buy screen covered the map: its error shows on the map.
		Dialog error = ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).findFirst().get();
		assertEquals(host.app.getString(R.string.billing_not_supported_title), shadowOf((AlertDialog) error).getTitle().toString());
		assertEquals(before, credits());
		assertTrue(sent.isEmpty());
	}

	@Test
	public void aPaidPackAddsItsCreditsAndIsConfirmedOnceTheServerHasThem() {
		Host host = Host.player("percy");
		PaidMarket market = new PaidMarket(host, null);
		long before = credits();
		List<String> sent = buyFirstPack(host);
		assertEquals(before + 5000, credits());
		assertEquals(1, sent.size());
		// The request path ends with the SKU, the order id and the notification id from
		// PaidMarket.
		assertTrue(sent.get(0), sent.get(0).endsWith("/gso_credits__0.99__5000/order-1/notify-1"));
		// The notification is confirmed exactly once, after the credits reached the server.
		assertEquals(Collections.singletonList("notify-1"), market.confirmed);
	}

	@Test
	public void aPurchaseOfAnUnknownSkuGrantsNothing() {
		Host host = Host.player("pippa");
		// A SKU the app does not sell: nothing may be granted, sent or confirmed.
		PaidMarket market = new PaidMarket(host, "gso_credits__0.01__999999");
		long before = credits();
		assertTrue(buyFirstPack(host).isEmpty());
		assertEquals(before, credits());
		assertTrue(market.confirmed.isEmpty());
	}
}
