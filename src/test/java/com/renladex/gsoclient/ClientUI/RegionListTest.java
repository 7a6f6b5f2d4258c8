/*
 * Plants in a region of its own, then opens the region list from the map's menu. It checks the
 * single row, renames the region through the row's context item and checks the new name on a
 * freshly opened list. The server's request log must also show the renameregion path.
 */
package com.renladex.gsoclient.ClientUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.renladex.gsoclient.Data.Region;
import com.renladex.gsoclient.Host;
import com.renladex.gsoclient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** J10: the regions the player controls are listed (listmyregions) and renamed (renameregion). */
@RunWith(RobolectricTestRunner.class)
public class RegionListTest {

	@Test
	public void theRegionPlantedInIsListedAndItsNewNameShows() {
		Host host = Host.player("yarrow");
		// 0.3 degrees north of the start place, away from every other test's plantings.
		host.fix(Host.START_LAT + 0.3, Host.START_LNG);	// a region no other test plants in
		PlantingTest.plantFirstSeed(host);
		host.top(GSOClient.class).handleMenuSelection(R.id.menu_myregions);
		host.settle();
		RegionListActivity screen = host.top(RegionListActivity.class);
		ListView list = screen.getListView();
		// Exactly one region, the one just planted in.
		assertEquals(1, list.getCount());
		Region region = (Region) ((ImageAndTextAdapter) list.getAdapter()).getEntity(0);
		assertEquals(String.format("Region %d (intensity %d)", region.id(), region.intensity()), row(list));

		// The row view at position 0 serves as the target of the context menu info.
		final View row = list.getAdapter().getView(0, null, list);
		// The context menu is never opened: the rename item is handed straight to the screen with
		// menu info pointing at row 0.
		screen.onContextItemSelected(new RoboMenuItem(R.id.menu_rename) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(row, 0, 0);
			}
		});
		host.settle();
		host.top(RenameActivity.class);
		host.type(R.id.name, "Needle Hill");
		host.click(R.id.ok);	// closes the screens over the map
		host.top(GSOClient.class).handleMenuSelection(R.id.menu_myregions);
		host.settle();
		assertEquals("Needle Hill", row(host.top(RegionListActivity.class).getListView()));
		// The new name travels in the path with its space encoded as %20.
		assertTrue(Host.server().requests().toString().contains("/" + region.id() + "/Needle%20Hill"));
	}

	private static String row(ListView list) {
		return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.text)).getText().toString();
	}
}
