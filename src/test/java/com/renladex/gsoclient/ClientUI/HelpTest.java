/*
 * Tests help screens: the tutorial a new player gets after accepting the terms, and the help list
 * opened from the map menu. pick finds a list item by identity after checking the list's length,
 * then clicks its row; title reads the help screen's heading. The tutorial test checks paging and
 * that cancelling ends it; the list test follows an item's links and returns with OK.
 */
package com.renladex.gsoclient.ClientUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renladex.gsoclient.Host;
import com.renladex.gsoclient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J17: the help list, a help item and its links, the tutorial ("don't show again": NotificationTest). */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	/**
	 * Fails unless a HelpActivity is on top.
	 */
	private static String title(Host host) {
		return ((TextView) host.top(HelpActivity.class).findViewById(R.id.title)).getText().toString();
	}

	/** Picks the item in the help list on top, which lists count items. */
	private static void pick(Host host, int count, GSOHelpItems.HELPITEM item) {
		ListView list = host.top(HelpListActivity.class).getListView();
		assertEquals(count, list.getAdapter().getCount());
		int at = 0;
		// Compares by identity, since the items are enum constants.
		while (list.getAdapter().getItem(at) != item) {
			at++;
		}
		// Clicks with the row's own view, at position and id at.
		list.performItemClick(list.getAdapter().getView(at, null, list), at, at);
		host.settle();
	}

	@Test
	public void aNewPlayerGetsTheTutorialOverTheNewCharacterScreen() {
		Host host = Host.launch();
		// Accepting the terms starts the tutorial at its first page.
		host.click(R.id.accept);
		assertEquals(host.app.getString(R.string.tuttitle_1), title(host));
		// The first page has no previous page.
		assertFalse(host.top().findViewById(R.id.prev).isEnabled());
		host.click(R.id.next);
		assertEquals(host.app.getString(R.string.tuttitle_2), title(host));
		host.click(R.id.prev);
		assertEquals(host.app.getString(R.string.tuttitle_1), title(host));
		host.click(R.id.cancel);
		host.top(NewCharacterActivity.class);
		// Cancel ends the tutorial, not only its screen.
		assertFalse(GSOHelpItems.inTutorial());
	}

	@Test
	public void theHelpListOpensAnItemAndItsLinks() {
		Host host = Host.player("hilda");
		((GSOClient) host.top()).handleMenuSelection(R.id.help);
		host.settle();
		// The tutorial heads the help list.
		assertEquals(GSOHelpItems.HELPITEM.TUTORIAL, host.top(HelpListActivity.class).getListAdapter().getItem(0));
		pick(host, GSOHelpItems.helpList().size(), GSOHelpItems.HELPITEM.PASSWORDS);
		assertEquals(host.app.getString(R.string.helptitle_passwords), title(host));
		// A plain help item has no next page.
		assertEquals(View.GONE, host.top().findViewById(R.id.next).getVisibility());
		host.click(R.id.links);
		// The passwords item links to one item, email.
		pick(host, 1, GSOHelpItems.HELPITEM.EMAIL);
		assertEquals(host.app.getString(R.string.helptitle_email), title(host));
		host.click(R.id.ok);
		// OK goes back to the item that held the link.
		assertEquals(host.app.getString(R.string.helptitle_passwords), title(host));
	}
}
