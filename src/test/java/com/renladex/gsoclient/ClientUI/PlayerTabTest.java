/*
 * Drives the player's own character screen, opened from the map's menu, and checks that its tab
 * headers and its pager follow each other whichever one moves. It also checks that the links and
 * list rows on its pages open the matching screens. The screen object and its pages are fetched
 * once and reused, so every helper that opens a screen asserts the name shown on the new top
 * screen and then presses back. That return to the tabs is what lets the next step run.
 */
package com.renladex.gsoclient.ClientUI;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.renladex.gsoclient.Host;
import com.renladex.gsoclient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J11: my character's tabs, headers and pager moving together, and the screens they open. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTabTest {

	@Test
	public void myCharacterShowsItsTabsAndOpensTheirItems() {
		Host host = Host.player("basil");
		host.top(GSOClient.class).handleMenuSelection(R.id.menu_showme);
		host.settle();
		PlayerTabActivity tabs = host.top(PlayerTabActivity.class);
		TabHost tabHost = (TabHost) tabs.findViewById(android.R.id.tabhost);
		ViewPager pager = (ViewPager) tabs.findViewById(R.id.pager);
		assertEquals(4, tabHost.getTabWidget().getTabCount());
		assertEquals("inventory", tabHost.getCurrentTabTag());
		// The inventory tab is selected first, and it is the pager's second page (index 1), so tab
		// and page agree from the start.
		assertEquals(1, pager.getCurrentItem());

		// Clicking the first tab header must move the pager to page 0.
		tabHost.getTabWidget().getChildTabViewAt(0).performClick();
		host.settle();
		assertEquals(0, pager.getCurrentItem());
		View character = page(tabs, 0);
		assertEquals("basil", text(character, R.id.name));
		assertEquals("AT", text(character, R.id.faction));
		assertEquals("Plant a seed", text(character, R.id.challenge));
		// The page shows the faction's short form "AT", but its link opens the faction screen,
		// which shows the full name.
		openLink(host, character, R.id.faction, FactionActivity.class, "Azure Thorn");
		openLink(host, character, R.id.challenge, ChallengeActivity.class, "Plant a seed");

		// Moving the pager directly must select the matching tab, the reverse of the header click
		// above.
		pager.setCurrentItem(3);
		host.settle();
		assertEquals("achievements", tabHost.getCurrentTabTag());
		tapFirst(host, page(tabs, 3), AchievementActivity.class, "Allegiance");
		tabHost.setCurrentTab(2);
		host.settle();
		tapFirst(host, page(tabs, 2), CampaignActivity.class, "Spring Planting");
	}

	@Test
	public void aLongPressMenuItemOpensOneScreenFromThePagePressed() {
		Host host = Host.player("chives");
		host.top(GSOClient.class).handleMenuSelection(R.id.menu_showme);
		host.settle();
		PlayerTabActivity tabs = host.top(PlayerTabActivity.class);
		((TabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTab(0);
		host.settle();
		longPress(host, page(tabs, 0).findViewById(R.id.faction), R.id.menu_showfaction, FactionActivity.class, "Azure Thorn");
		((TabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTab(3);
		host.settle();
		ListView list = (ListView) page(tabs, 3).findViewById(android.R.id.list);
		longPress(host, list.getChildAt(0), R.id.menu_showinfo, AchievementActivity.class, "Allegiance");
	}

	/** Long-presses the view and picks the item of its menu: the one screen it names opens, no other. */
	private static void longPress(Host host, View v, int item, Class<? extends android.app.Activity> screen, String name) {
		// Counted before the press, so the check after it proves exactly one screen was added.
		int screens = host.activities().size();
		v.performLongClick();
		android.app.AlertDialog menu = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getCount(); i++) {
			// Items are matched by id, not position. If none matches, nothing is clicked and the
			// check on the top screen fails.
			if (((android.view.MenuItem) items.getItemAtPosition(i)).getItemId() == item) {
				items.performItemClick(null, i, i);
			}
		}
		host.settle();
		assertEquals(name, text(host.top(screen).getWindow().getDecorView(), R.id.name));
		assertEquals(screens + 1, host.activities().size());
		host.back();
	}

	private static View page(PlayerTabActivity tabs, int position) {
		// This is the tag under which the support library's FragmentPagerAdapter adds each page's
		// fragment. A page not yet made has no fragment, and getView then fails on null.
		return tabs.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void openLink(Host host, View page, int id, Class<? extends android.app.Activity> screen, String name) {
		TextView link = (TextView) page.findViewById(id);
		// Clicks the text's first URL span directly, as a tap on the link would.
		link.getUrls()[0].onClick(link);
		host.settle();
		assertEquals(name, text(host.top(screen).getWindow().getDecorView(), R.id.name));
		host.back();
	}

	private static void tapFirst(Host host, View page, Class<? extends android.app.Activity> screen, String name) {
		ListView list = (ListView) page.findViewById(android.R.id.list);
		// The row view is built fresh from the adapter; the list need not have laid it out.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		host.settle();
		assertEquals(name, text(host.top(screen).getWindow().getDecorView(), R.id.name));
		host.back();
	}
}
