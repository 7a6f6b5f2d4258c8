/*
 * Tests the character search screen opened from the map's menu. A second character is made
 * straight on the server, and search terms are then typed and submitted. Too short a term must
 * send nothing, no match shows the empty view, and a match lists that character. Its context item
 * opens the other player's two-page character screen, while a plain tap opens a chat and closes
 * the search screen.
 */
package com.renladex.gsoclient.ClientUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.renladex.gsoclient.Chat.ConversationActivity;
import com.renladex.gsoclient.Host;
import com.renladex.gsoclient.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** J12: charsearch; a match opens its character (J11: someone else's tabs) or a chat. */
@RunWith(RobolectricTestRunner.class)
public class SearchCharTest {

	@Test
	public void aSearchListsTheMatchesWhichOpenTheCharacterOrAChat() throws Exception {
		Host host = Host.player("thyme");
		otherPlayer("wildthymeling");
		host.top(GSOClient.class).handleMenuSelection(R.id.menu_search_char);
		host.settle();
		// Counts the charsearch requests so far, so the rejected term can be shown to send none.
		long sent = searches();
		// A two-letter term is refused with a toast instead of a request.
		search(host, "ty");
		assertEquals(host.app.getString(R.string.error_search_term_too_short), ShadowToast.getTextOfLatestToast());
		assertEquals(sent, searches());
		search(host, "nobody");
		// No match leaves the empty view showing.
		assertTrue(host.top().findViewById(R.id.empty).isShown());

		// "thymel" matches only wildthymeling.
		search(host, "thymel");
		assertFalse(host.top().findViewById(R.id.empty).isShown());
		SearchCharActivity screen = host.top(SearchCharActivity.class);
		final ListView list = screen.getListView();
		assertEquals(1, list.getCount());
		assertEquals("wildthymeling", list.getAdapter().getItem(0).toString());
		screen.onContextItemSelected(new RoboMenuItem(R.id.menu_showinfo) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(list.getChildAt(0), 0, 0);
			}
		});
		host.settle();
		PlayerTabActivity tabs = host.top(PlayerTabActivity.class);
		// Another player's character has two pages, not the four of one's own.
		assertEquals(2, ((ViewPager) tabs.findViewById(R.id.pager)).getAdapter().getCount());
		assertEquals("wildthymeling", ((TextView) tabs.findViewById(R.id.name)).getText().toString());
		// The challenge is hidden on someone else's character.
		assertFalse(tabs.findViewById(R.id.challenge).isShown());
		host.back();

		// A plain tap on the match opens a chat addressed to it, and the search screen is
		// finished.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		host.settle();
		assertEquals("wildthymeling", host.top(ConversationActivity.class).getIntent().getStringExtra("to"));
		assertFalse(host.activities().contains(screen));
	}

	private static void search(Host host, String term) {
		host.type(R.id.searchFor, term);
		host.click(R.id.doSearch);
	}

	private static long searches() {
		return Host.server().requests().stream().filter(r -> r.startsWith("/charsearch/")).count();
	}

	/** A character another player makes on his own device. */
	private static void otherPlayer(String name) throws Exception {
		// Made over HTTP with basic authentication as name:pw, straight on the server, so the app
		// under test never sees it.
		HttpURLConnection c = (HttpURLConnection) new URL(Host.server().baseUrl() + "/createcharacter/5/0/0/0/0/" + name + "/x%40mail.example").openConnection();
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((name + ":pw").getBytes("UTF-8")));
		assertEquals(200, c.getResponseCode());
	}
}
