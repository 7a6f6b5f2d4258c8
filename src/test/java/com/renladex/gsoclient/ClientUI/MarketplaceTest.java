/*
 * Drives the marketplace opened from the map menu, where tab 0 lists classes to buy and tab 1
 * lists holdings to sell. The helpers work in a fixed order. names selects a tab and reads the
 * entity names from its adapter. open finds a row by name suffix and taps it to reach
 * MarketplaceItemActivity. assertTrade types a quantity, then reads the total shown and whether
 * the action button is enabled. Credits and held quantities are read back from the GSODataProvider
 * singleton after each trade.
 */
package com.renladex.gsoclient.ClientUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.renladex.gsoclient.Data.GSODataProvider;
import com.renladex.gsoclient.Data.MyCharacter;
import com.renladex.gsoclient.Data.Plant;
import com.renladex.gsoclient.Data.PlantClass;
import com.renladex.gsoclient.Host;
import com.renladex.gsoclient.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J13: the marketplace: buy and sell tabs, the quantity checks, purchaseplant and sellplant. */
@RunWith(RobolectricTestRunner.class)
public class MarketplaceTest {

	@Test
	public void buySproutsWithinTheCreditsThenSellWithinTheHoldings() {
		Host host = Host.player("mallow");
		((GSOClient) host.top()).handleMenuSelection(R.id.menu_marketplace);
		host.settle();
		PlantClass sprout = open(host, 0, "Sprout");
		assertEquals(sprout.faction(), GSODataProvider.getInstance().myCharacter().faction());
		// Listing the classes for sale adds none of them to the inventory.
		assertFalse(GSODataProvider.getInstance().myCharacter().items().stream().anyMatch(ig -> ig.quantity() == 0));
		// A sprout costs 10 credits, as the totals show: 60 cost 600, which is more than the 500
		// held, so the action stays disabled, while 3 cost 30.
		assertTrade(host, "60", "600 credits", false);	// 500 credits only
		assertTrade(host, "3", "30 credits", true);
		host.click(R.id.action);
		host.backUntil(MarketplaceTabActivity.class);	// past the achievement and challenge it met
		// 500 − 30 = 470 credits after the purchase, with 3 sprouts held.
		assertHeld(470, 3, sprout);
		open(host, 1, "Sprout");
		assertTrade(host, "4", "40 credits", false);	// 3 held only
		assertTrade(host, "2", "20 credits", true);
		host.click(R.id.action);
		host.top(MarketplaceTabActivity.class);
		// Selling 2 at 10 each gives 470 + 20 = 490 credits and leaves 3 − 2 = 1 sprout.
		assertHeld(490, 1, sprout);
		// The sell page's own data view must show the same new credit count.
		assertEquals("490", ((TextView) page(host, 1).findViewById(R.id.data)).getText().toString());
	}

	@Test
	public void aWildSeedHeldIsOfferedForSaleOnly() {
		Host host = Host.player("sorrel");
		// findFirst().get() throws if the initial plant list has no wild plant, failing the test
		// before any screen opens.
		Plant wild = GSODataProvider.getInstance().plantList().stream().filter(p -> p.plantClass().wild()).findFirst().get();
		GSOUtils.LaunchActivity(PlantActivity.class, GSOClasses.ITEMCLASS.PLANT.id(), wild.id());	// tapped on the map
		host.settle();
		host.click(R.id.useplant);	// gather
		host.backUntil(GSOClient.class);
		((GSOClient) host.top()).handleMenuSelection(R.id.menu_marketplace);
		host.settle();
		// The gathered wild seed shows only on the selling tab (1), never on the buying tab (0).
		assertTrue(names(host, 1).contains("Wild seed"));
		assertFalse(names(host, 0).contains("Wild seed"));
	}

	/** Taps the plant whose name ends so in the tab's list. */
	private static PlantClass open(Host host, int tab, String name) {
		int i = 0;
		// The loop has no bound, so a name that no row ends with drives i past the list until get
		// throws IndexOutOfBoundsException.
		while (!names(host, tab).get(i).endsWith(name)) {
			i++;
		}
		ListView list = (ListView) page(host, tab).findViewById(android.R.id.list);
		// Position and id are both passed as i.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		host.settle();
		host.top(MarketplaceItemActivity.class);
		// The entity is read back from the same adapter at the same index, so it is the PlantClass
		// of the row that was tapped.
		return (PlantClass) ((ImageAndTextAdapter) list.getAdapter()).getEntity(i);
	}

	/** Picks the tab (Robolectric's TabHost draws no headers to tap) and reads its plants' names. */
	private static List<String> names(Host host, int tab) {
		((TabHost) host.top().findViewById(android.R.id.tabhost)).setCurrentTab(tab);
		host.settle();
		ImageAndTextAdapter a = (ImageAndTextAdapter) ((ListView) page(host, tab).findViewById(android.R.id.list)).getAdapter();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < a.getCount(); i++) {
			names.add(a.getEntity(i).name());
		}
		return names;
	}

	/** The tab's MarketplaceActivity fragment, as the pager tags it. */
	private static View page(Host host, int tab) {
		// The tag is built as android:switcher:<pager id>:<tab>; if no fragment carries that tag,
		// findFragmentByTag returns null and getView throws.
		return host.top(MarketplaceTabActivity.class).getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab).getView();
	}

	private static void assertHeld(long credits, int plants, PlantClass pc) {
		MyCharacter me = GSODataProvider.getInstance().myCharacter();
		assertEquals(credits, me.credits());
		assertEquals(plants, me.quantityInInventory(pc));
	}

	private static void assertTrade(Host host, String quantity, String total, boolean enabled) {
		host.type(R.id.quantity, quantity);
		assertEquals(total, ((TextView) host.top().findViewById(R.id.cost)).getText().toString());
		assertEquals(enabled, host.top().findViewById(R.id.action).isEnabled());
	}
}
