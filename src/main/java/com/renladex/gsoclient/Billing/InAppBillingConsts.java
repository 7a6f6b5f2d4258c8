package com.renladex.gsoclient.Billing;

/**
 * Names and codes of the market's billing service: how to reach it, the keys of a request and of
 * its answer, and the response codes and purchase states it answers with. Codes travel as ints,
 * the position of the value in its enum.
 */
public class InAppBillingConsts {
	/** The market app and the action that binds to its billing service. */
	public static final String MARKET_PACKAGE = "com.android.vending";
	public static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";

	/**
	 * Broadcast by the market to the app when one of its purchases changed. It carries only a
	 * NOTIFICATION_ID; the app asks the market for the purchase behind it.
	 */
	public static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
	public static final String NOTIFICATION_ID = "notification_id";

	/** Keys of a request. */
	public static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
	public static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
	public static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
	public static final String BILLING_REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
	public static final String BILLING_REQUEST_NOTIFY_IDS = "NOTIFY_IDS";

	/** The requests, under BILLING_REQUEST_METHOD. */
	public static final String METHOD_CHECK_BILLING_SUPPORTED = "CHECK_BILLING_SUPPORTED";
	public static final String METHOD_REQUEST_PURCHASE = "REQUEST_PURCHASE";
	public static final String METHOD_GET_PURCHASE_INFORMATION = "GET_PURCHASE_INFORMATION";
	public static final String METHOD_CONFIRM_NOTIFICATIONS = "CONFIRM_NOTIFICATIONS";
	public static final String METHOD_RESTORE_TRANSACTIONS = "RESTORE_TRANSACTIONS";

	/** Keys of an answer. Every answer has a RESPONSE_CODE. */
	public static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
	/** REQUEST_PURCHASE: the PendingIntent of the market's checkout, which the app starts. */
	public static final String BILLING_RESPONSE_PURCHASE_INTENT = "PURCHASE_INTENT";
	/**
	 * GET_PURCHASE_INFORMATION: the purchase, under these keys and under BILLING_REQUEST_ITEM_ID
	 * (the SKU) and BILLING_REQUEST_DEVELOPER_PAYLOAD.
	 */
	public static final String BILLING_RESPONSE_ORDER_ID = "ORDER_ID";
	public static final String BILLING_RESPONSE_PURCHASE_STATE = "PURCHASE_STATE";
	public static final String BILLING_RESPONSE_PURCHASE_TIME = "PURCHASE_TIME";

	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		/**
		 * A code the enum does not know is taken as RESULT_ERROR.
		 */
		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = values();
			if (index < 0 || index >= values.length) {
				return RESULT_ERROR;
			}
			return values[index];
		}
	}

	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED;

		/**
		 * A state the enum does not know is taken as CANCELED, which grants nothing.
		 */
		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = values();
			if (index < 0 || index >= values.length) {
				return CANCELED;
			}
			return values[index];
		}
	}
}
