/*
 * Opens the message-of-the-day list from the map's menu and checks that it holds two messages with
 * id 2 first. It then taps that first row and checks the detail screen's name, text and image.
 * Every action that opens a screen is followed by host.settle() before top is asked for the new
 * activity.
 */
package com.renladex.gsoclient.ClientUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renladex.gsoclient.Data.Message;
import com.renladex.gsoclient.Host;
import com.renladex.gsoclient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J16: the messages of the day from the initial data, the newest (highest id) first. */
@RunWith(RobolectricTestRunner.class)
public class MOTDTest {

	@Test
	public void theNewestMessageIsListedFirstAndShown() {
		Host host = Host.player("clover");
		((GSOClient) host.top()).handleMenuSelection(R.id.menu_show_motdlist);
		host.settle();
		ListView list = host.top(MOTDListActivity.class).getListView();
		// Two entries come from the initial data; the row at position 0 must be the one with the
		// highest id, 2.
		assertEquals(2, list.getCount());
		assertEquals(2, ((Message) list.getItemAtPosition(0)).id());
		// performItemClick needs a row view, so a fresh one for position 0 is built from the
		// adapter and passed along with the click.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		host.settle();
		MOTDActivity shown = host.top(MOTDActivity.class);
		assertEquals("Gardeners", ((TextView) shown.findViewById(R.id.name)).getText().toString());
		assertEquals("The marketplace is open: buy seeds with your credits.", ((TextView) shown.findViewById(R.id.message)).getText().toString());
		// Only that an image was set is checked, not which one.
		assertNotNull(((ImageView) shown.findViewById(R.id.image)).getDrawable());
	}
}
