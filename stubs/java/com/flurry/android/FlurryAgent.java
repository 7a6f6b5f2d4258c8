/*
 * Stand-in for the Flurry analytics agent: keeps the static calls that Data/Analytics makes, sends
 * nothing and records nothing.
 */
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent {

	private FlurryAgent() {
	}

	public static void setVersionName(String versionName) {
	}

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}

	public static void logEvent(String eventId) {
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
	}

	public static void setUserId(String userId) {
	}
}
