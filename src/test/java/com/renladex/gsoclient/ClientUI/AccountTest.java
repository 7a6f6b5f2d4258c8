/*
 * Tests the account screen and its email and password changes. account() logs a player in with
 * Host.player and opens the account screen from the map menu; newPassword fills both password
 * fields and presses OK. The first test changes both values, relaunches to check the server kept
 * the email, then shows the old password no longer logs in. The second test shows refused entries
 * stay on the screen with its error and send no request, and that a change the server refuses
 * leaves the stored password as it was.
 */
package com.renladex.gsoclient.ClientUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.TextView;

import com.renladex.gsoclient.Data.GSODataProvider;
import com.renladex.gsoclient.Host;
import com.renladex.gsoclient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J5: the account screen and the email and password changes it opens. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	private static Host account(String name) {
		Host host = Host.player(name);
		((GSOClient) host.top()).handleMenuSelection(R.id.menu_account);
		host.settle();
		host.top(AccountActivity.class);
		return host;
	}

	/**
	 * First field is the new password, second its repetition; OK validates both.
	 */
	private static void newPassword(Host host, String first, String second) {
		host.type(R.id.passwordFirst, first);
		host.type(R.id.password, second);
		host.click(R.id.ok);
	}

	@Test
	public void passwordAndEmailChangeOnTheServerAndOnlyTheNewPasswordLogsIn() {
		Host host = account("ivy");
		host.click(R.id.changePassword);
		newPassword(host, "secret2", "secret2");
		host.click(R.id.changeEmail);
		host.type(R.id.email, "ivy@new.example");
		host.click(R.id.ok);
		assertEquals("ivy@new.example", ((TextView) host.top(AccountActivity.class).findViewById(R.id.email)).getText().toString());

		// A relaunch logs in with the stored credentials, which must now be the new password.
		host = Host.launch();
		assertEquals("ivy@new.example", GSODataProvider.getInstance().myCharacter().email());
		host.backUntil(GSOClient.class);
		((GSOClient) host.top()).handleMenuSelection(R.id.menu_account);
		host.settle();
		host.click(R.id.switchAccount);
		// The old password must be refused at login.
		host.type(R.id.password, "secret1");
		host.click(R.id.ok);
		assertEquals(View.VISIBLE, host.top(LoginActivity.class).findViewById(R.id.loginerror).getVisibility());
	}

	@Test
	public void refusedEntriesShowTheScreensErrorAndSendNothing() {
		Host host = account("hazel");
		// Requests counted from here, so only this test's traffic is checked for change calls.
		int before = Host.server().requests().size();
		host.click(R.id.changeEmail);
		host.type(R.id.email, "");
		host.click(R.id.ok);
		assertError(host, R.id.errorEmail, R.string.error_no_email);
		host.back();

		host.click(R.id.changePassword);
		newPassword(host, "secret2", "secret3");
		assertError(host, R.id.errorPassword, R.string.error_passwords_dont_match);
		newPassword(host, "short", "short");
		assertError(host, R.id.errorPassword, R.string.error_bad_password);
		assertFalse(Host.server().requests().subList(before, Host.server().requests().size()).stream()
				.anyMatch(p -> p.startsWith("/changeemail/") || p.startsWith("/changepassword/")));
		Host.server().reset();	// the server no longer knows the player: the change fails
		newPassword(host, "secret2", "secret2");
		// The stored password stays as before when the server refuses the change.
		assertEquals("secret1", new GSOCredentials(host.app).password());
		host.back();
		host.click(R.id.newAccount);
		host.top(NewCharacterActivity.class);
	}

	private static void assertError(Host host, int view, int message) {
		TextView error = host.top().findViewById(view);
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals(host.app.getString(message), error.getText().toString());
	}
}
