/*
 * Walks the first run, each test starting the app fresh with Host.launch: the splash closes, then
 * terms of service, and the accepted terms lead to a screen chosen by the stored
 * "createdanaccount" preference. Declining closes every activity.
 */
package com.renladex.gsoclient.ClientUI;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.preference.PreferenceManager;

import com.renladex.gsoclient.Host;
import com.renladex.gsoclient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J1: the first run: splash, terms of service, then the first screen for the user. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

	@Test
	public void splashThenTermsAcceptedGoOnToNewCharacter() {
		Host host = Host.launch();
		// The first dialog shown is the splash.
		Dialog splash = ShadowDialog.getShownDialogs().get(0);
		assertFalse("the splash goes once the initial data is in", splash.isShowing());
		host.top(TermsOfServiceActivity.class).findViewById(R.id.accept).performClick();
		host.settle();
		host.top(HelpActivity.class);	// the tutorial, over the new-character screen
		host.back();
		host.top(NewCharacterActivity.class);
		assertTrue(TermsOfServiceActivity.tosAccepted());
	}

	@Test
	public void termsAcceptedWithAnAccountGoOnToLogin() {
		// Marks the device as having created an account, which routes acceptance to login.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("createdanaccount", true).commit();
		Host host = Host.launch();
		host.top(TermsOfServiceActivity.class).findViewById(R.id.accept).performClick();
		host.settle();
		host.top(LoginActivity.class);
	}

	@Test
	public void termsDeclinedCloseTheApp() {
		Host host = Host.launch();
		// Back on the terms screen declines them, and no activity remains.
		host.back();
		assertTrue(host.activities().isEmpty());
	}
}
