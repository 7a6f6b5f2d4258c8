/*
 * Reaches the new-character screen from a fresh launch and fills its four fields through submit.
 * One test follows a valid creation through to faction choice and a relaunch; the other tries four
 * refused inputs. creates counts the /createcharacter/ requests the test server has seen, so the
 * refusal test can show that none left the client.
 */
package com.renladex.gsoclient.ClientUI;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.renladex.gsoclient.Data.GSODataProvider;
import com.renladex.gsoclient.Host;
import com.renladex.gsoclient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J2: a new character is made on the server from the name, password and email typed. */
@RunWith(RobolectricTestRunner.class)
public class NewCharacterTest {

	private static Host newCharacterScreen() {
		Host host = Host.launch();
		// After accept, backUntil goes back until NewCharacterActivity is the top screen.
		host.click(R.id.accept);
		host.backUntil(NewCharacterActivity.class);
		return host;
	}

	private static void submit(Host host, String name, String password, String email) {
		host.type(R.id.name, name);
		host.type(R.id.passwordFirst, password);
		// The same password goes into both passwordFirst and password, so the pair always matches
		// and no mismatch case is covered here.
		host.type(R.id.password, password);
		host.type(R.id.email, email);
		host.click(R.id.ok);
	}

	private static long creates() {
		return Host.server().requests().stream().filter(p -> p.startsWith("/createcharacter/")).count();
	}

	@Test
	public void aValidCharacterIsCreatedLoggedInAndOffersTheFactions() {
		Host host = newCharacterScreen();
		// Texts reach the server as typed, "%" and all, and log in again after a restart.
		submit(host, "100%moss#", "p% &#/1", "moss@mail.example");
		host.backUntil(JoinFactionActivity.class);
		assertEquals("100%moss#", GSODataProvider.getInstance().myCharacter().name());
		// The join screen must list exactly as many rows as the provider has selectable factions.
		assertEquals(GSODataProvider.getInstance().getSelectableFactions().size(),
				((JoinFactionActivity) host.top()).getListView().getAdapter().getCount());
		// A second launch logs in with what was saved, and the name must come back unchanged.
		Host.launch();
		assertEquals("100%moss#", GSODataProvider.getInstance().myCharacter().name());
	}

	@Test
	public void refusedInputShowsTheScreensErrorAndCreatesNothing() {
		Host host = newCharacterScreen();
		// before is taken once, so a request from any of the four submissions would change the
		// final count.
		long before = creates();
		submit(host, "bad@name", "secret1", "x@mail.example");
		assertError(host, R.id.errorName, R.string.error_name_fails_nodeprep);
		// Each submit fixes the field refused before it and breaks the next one, so each error
		// view is checked on its own.
		submit(host, "", "secret1", "x@mail.example");
		assertError(host, R.id.errorName, R.string.error_name_cant_be_null);
		submit(host, "reed", "", "x@mail.example");
		assertError(host, R.id.errorPassword, R.string.error_bad_password);
		submit(host, "reed", "secret1", "");
		assertError(host, R.id.errorEmail, R.string.error_no_email);
		assertEquals(before, creates());
	}

	private static void assertError(Host host, int view, int message) {
		TextView error = host.top(NewCharacterActivity.class).findViewById(view);
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals(host.app.getString(message), error.getText().toString());
	}
}
