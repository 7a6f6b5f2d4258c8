package com.renladex.gsoclient.ClientUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.renladex.gsoclient.Host;
import com.renladex.gsoclient.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J18: About shows the app's and the server's versions; Feedback sends the text typed. */
@RunWith(RobolectricTestRunner.class)
public class AboutFeedbackTest {

	private static List<String> feedbackSent() {
		List<String> sent = new ArrayList<String>();
		for (String path : Host.server().requests()) {
			if (path.startsWith("/feedback/")) {
				sent.add(Uri.decode(path.substring(path.lastIndexOf('/') + 1)));
			}
		}
		return sent;
	}

	@Test
	public void aboutShowsTheAppVersionAndTheServerVersionAndBuild() {
		Host host = Host.player("abby");
		((GSOClient) host.top()).handleMenuSelection(R.id.menu_about);
		host.settle();
		AboutActivity about = host.top(AboutActivity.class);
		assertEquals(" 1.0d", ((TextView) about.findViewById(R.id.version)).getText().toString());
		// The stand-in answers initialdata as server 5, build 1.
		assertEquals(" 5.1", ((TextView) about.findViewById(R.id.serverVersion)).getText().toString());
		// A secondary screen floats over the map as wide as the screen.
		assertEquals(host.app.getResources().getDisplayMetrics().widthPixels, about.getWindow().getDecorView().getWidth());
	}

	@Test
	public void feedbackSendsTheTextTypedAndNothingWhenEmpty() {
		Host host = Host.player("fred");
		((GSOClient) host.top()).handleMenuSelection(R.id.menu_feedback);
		host.settle();
		int before = feedbackSent().size();
		host.click(R.id.send_feedback);
		host.top(FeedbackActivity.class);
		assertEquals(before, feedbackSent().size());

		host.type(R.id.feedback, "More seeds, please!");
		host.click(R.id.send_feedback);
		host.top(GSOClient.class);
		List<String> sent = feedbackSent();
		assertEquals(before + 1, sent.size());
		assertEquals("More seeds, please!", sent.get(sent.size() - 1));
		assertEquals(host.app.getString(R.string.feedback_sent), ShadowToast.getTextOfLatestToast());

		// Refused at login and back on the map, with no character: the feedback goes out anonymously
		// and a call that needs a character is refused.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("password", "wrong11").commit();
		host = Host.launch();
		host.back();
		((GSOClient) host.top()).handleMenuSelection(R.id.menu_feedback);
		host.settle();
		host.type(R.id.feedback, "Lost my password");
		host.click(R.id.send_feedback);
		host.settle();
		assertEquals("Lost my password", feedbackSent().get(feedbackSent().size() - 1));
		((GSOClient) host.top()).handleMenuSelection(R.id.menu_myplants);
		host.settle();
		assertTrue(host.top(PlantListActivity.class).findViewById(R.id.error).isShown());	// refused, not a crash
	}
}
