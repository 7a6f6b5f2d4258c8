package com.renladex.gsoclient.ClientUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.renladex.gsoclient.Data.GSODataProvider;
import com.renladex.gsoclient.Data.IGSODataProvider;
import com.renladex.gsoclient.Data.MyCharacter;
import com.renladex.gsoclient.Host;
import com.renladex.gsoclient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J7: a seed from the inventory is placed with the fine-tune buttons, planted and drawn. */
@RunWith(RobolectricTestRunner.class)
public class PlantingTest {

	@Test
	public void aSeedChosenInTheInventoryIsPlantedAndDrawnAndAnOverlappingSpotIsRefused() {
		Host host = Host.player("tansy");
		host.fix(Host.START_LAT + 0.001, Host.START_LNG);	// clear of the wild plant shown near the start
		GSOClient map = host.top(GSOClient.class);
		assertFalse(map.findViewById(R.id.button_plant).isShown());
		int seeds = GSODataProvider.getInstance().myCharacter().items().get(0).quantity();

		chooseFirstSeed(host);
		assertEquals(IGSODataProvider.STATUS.PREPLANT, GSODataProvider.getInstance().getStatus());
		assertTrue(map.findViewById(R.id.button_plant).isEnabled());
		host.click(R.id.button_plant);
		host.backUntil(GSOClient.class);	// the challenge met is shown on top
		MyCharacter me = GSODataProvider.getInstance().myCharacter();
		assertEquals(seeds - 1, me.items().get(0).quantity());
		assertTrue(GSODataProvider.getInstance().plantList().stream().anyMatch(p -> p.ownerid() == me.id()));
		assertFalse(map.findViewById(R.id.button_plant).isShown());

		// The same spot again: the client's own overlap check keeps the plant button off.
		chooseFirstSeed(host);
		assertFalse(map.findViewById(R.id.button_plant).isEnabled());
		host.click(R.id.button_noplant);
		assertFalse(map.findViewById(R.id.button_noplant).isShown());
	}

	/** Plants the first seed of the inventory where the player stands. */
	static void plantFirstSeed(Host host) {
		chooseFirstSeed(host);
		host.click(R.id.button_plant);
		host.backUntil(GSOClient.class);
	}

	private static void chooseFirstSeed(Host host) {
		host.top(GSOClient.class).handleMenuSelection(R.id.menu_plant);
		host.settle();
		ListView list = host.top(InventoryActivity.class).getListView();
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		host.settle();
		host.top(GSOClient.class);
	}
}
