/*
 * Stand-in for the BugSense crash-report handler: setup is accepted and does nothing, so crashes
 * are reported to no one and the default handler stays in place.
 */
package com.bugsense.trace;

import android.content.Context;

public final class BugSenseHandler {

	private BugSenseHandler() {
	}

	public static void setup(Context context, String apiKey) {
	}
}
