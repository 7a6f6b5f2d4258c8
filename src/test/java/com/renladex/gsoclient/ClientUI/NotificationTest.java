package com.renladex.gsoclient.ClientUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renladex.gsoclient.Data.GSODataProvider;
import com.renladex.gsoclient.Data.MyCharacter;
import com.renladex.gsoclient.Host;
import com.renladex.gsoclient.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J15: an event on the server is marked on the map, listed, shown, located and shared. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
	private static final String AT = "/47700000/-122300000/0/0/";	// away from the other tests' plants

	@Test
	public void anotherPlayerHarvestingMyPlantIsNotified() throws Exception {
		Host host = Host.player("briar");
		// From other devices: briar plants a sprout, thorn harvests it.
		MyCharacter me = GSODataProvider.getInstance().myCharacter();
		JSONArray items = call("briar", "/purchaseplant/5/" + me.id() + AT + (me.faction().id() * 100 + 1) + "/1").getJSONObject("mychar").getJSONArray("items");
		long plant = items.getLong(items.length() - 1);
		call("briar", "/plant/5/" + me.id() + AT + plant + "/47700000/-122300000");
		long thorn = call("thorn", "/createcharacter/5" + AT + "thorn/thorn%40mail.example").getJSONObject("mychar").getLong("id");
		call("thorn", "/harvest/5/" + thorn + AT + plant);

		host.fix(47.6215, -122.3493);	// moved on: the map's next update
		GSOClient map = (GSOClient) host.activities().get(0);
		assertEquals(View.VISIBLE, map.findViewById(R.id.newnotification).getVisibility());
		host.backUntil(HelpActivity.class);	// shown by itself with the help on notifications, under the challenge the planting met
		assertEquals(View.VISIBLE, host.top().findViewById(R.id.dontshow).getVisibility());
		host.click(R.id.dontshow);
		host.click(R.id.ok);
		host.top(NotificationActivity.class);
		GSOUtils.LaunchActivity(HelpActivity.class, 1, GSOHelpItems.HELPITEM.NOTIFICATION.id());	// as a link opens it: no box
		host.settle();
		host.click(R.id.ok);
		assertFalse(GSOHelpItems.HELPITEM.NOTIFICATION.canShow());
		int sent = Host.server().requests().size();
		host.click(R.id.go_to);
		host.top(GSOClient.class);
		assertTrue(Host.server().requests().subList(sent, Host.server().requests().size()).stream().anyMatch(r -> r.matches("/update/5/\\d+/47700000/-122300000/.*")));

		map.handleMenuSelection(R.id.menu_notifications);
		host.settle();
		ListView list = host.top(NotificationListActivity.class).getListView();
		String time = ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.text)).getText().toString();
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		host.settle();
		NotificationActivity shown = host.top(NotificationActivity.class);
		assertEquals(time, ((TextView) shown.findViewById(R.id.time)).getText().toString());
		assertTrue(((TextView) shown.findViewById(R.id.message)).getText().toString().matches("thorn harvested your .* Sprout\\."));

		shown.findViewById(R.id.share).performClick();
		Intent send = shadowOf(host.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);	// in a chooser
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/notification/" + GSODataProvider.getInstance().myNotifications().get(0).id()));

		host.backUntil(GSOClient.class);
		host.fix(47.6205, -122.3493);	// listed, so seen: the next update marks nothing new
		assertEquals(View.GONE, map.findViewById(R.id.newnotification).getVisibility());

		long fern = call("fern", "/createcharacter/5" + AT + "fern/fern%40mail.example").getJSONObject("mychar").getLong("id");
		call("fern", "/harvest/5/" + fern + AT + plant);
		host.fix(47.6215, -122.3493);	// a new notification shows with no help, as the user asked
		host.top(NotificationActivity.class);
	}

	/** A call to the game server from another device, as the player named (password "secret1"). */
	private static JSONObject call(String name, String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(Host.server().baseUrl() + path).openConnection();
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((name + ":secret1").getBytes(StandardCharsets.UTF_8)));
		return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}
}
