package com.renladex.gsoclient.ClientUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.renladex.gsoclient.Data.GSODataProvider;
import com.renladex.gsoclient.Host;
import com.renladex.gsoclient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J3: logging in with the saved credentials, or on the login screen after a refusal. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private static long logins(String name) {
		return Host.server().requests().stream().filter(p -> p.startsWith("/login/") && p.endsWith("/" + name)).count();
	}

	private static long timers() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && t.getName().startsWith("Timer-")).count();
	}

	@Test
	public void savedCredentialsLogInWithoutAScreen() {
		Host.player("sage");
		Host host = Host.launch();	// the first run's timers end with its process
		assertEquals("sage", GSODataProvider.getInstance().myCharacter().name());
		assertEquals(1, timers());	// one update timer, though the first load is asked for twice
		// The achievements come from the answer saved on the first run, with no new call.
		assertEquals(1, GSODataProvider.getInstance().myCharacter().achievements().size());
		assertEquals(1, Host.server().requests().stream().filter(p -> p.startsWith("/achievements/")).count());
		for (android.app.Activity a : host.activities()) {
			assertTrue(a.getClass().getSimpleName(), !(a instanceof LoginActivity) && !(a instanceof NewCharacterActivity));
		}
	}

	@Test
	public void aWrongPasswordShowsTheErrorOnceWhichMailsTheReminder() {
		Host.player("rue");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("password", "wrong11").commit();
		long before = logins("rue");
		Host host = Host.launch();
		TextView error = host.top(LoginActivity.class).findViewById(R.id.loginerror);
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals(host.app.getString(R.string.error_login), error.getText().toString());
		assertEquals(before + 1, logins("rue"));

		error.performClick();
		host.settle();
		assertTrue(Host.server().requests().stream().anyMatch(p -> p.startsWith("/remindpassword/") && p.endsWith("/rue")));
		assertEquals(host.app.getString(R.string.password_mailed), ShadowToast.getTextOfLatestToast());

		host.type(R.id.password, "secret1");
		host.click(R.id.savePassword);	// no longer saved: the one saved before goes
		host.click(R.id.ok);
		assertEquals("rue", GSODataProvider.getInstance().myCharacter().name());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(host.app).contains("password"));
	}
}
