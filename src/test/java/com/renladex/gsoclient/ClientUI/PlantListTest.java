package com.renladex.gsoclient.ClientUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.renladex.gsoclient.Data.GSODataProvider;
import com.renladex.gsoclient.Data.Plant;
import com.renladex.gsoclient.Host;
import com.renladex.gsoclient.R;

import com.google.android.maps.GeoPoint;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J9: my plants are listed from listmyplants; a tap centres the map on the plant and closes the list. */
@RunWith(RobolectricTestRunner.class)
public class PlantListTest {

	@Test
	public void aTapOnMyPlantCentresTheMapOnItAndClosesTheList() throws Exception {
		Host host = Host.player("juniper");
		host.fix(Host.START_LAT, Host.START_LNG + 0.001);	// clear of the wild plant shown near the start
		PlantingTest.plantFirstSeed(host);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		host.fix(Host.START_LAT + 0.05, Host.START_LNG);	// a minute later, walked away; the map follows

		GSOClient map = host.top(GSOClient.class);
		map.handleMenuSelection(R.id.menu_myplants);
		host.settle();
		assertTrue(Host.server().requests().stream().anyMatch(r -> r.contains("/listmyplants/")));
		ListView list = host.top(PlantListActivity.class).getListView();
		assertEquals(1, list.getAdapter().getCount());
		Plant mine = GSODataProvider.getInstance().myPlantList().get(0);
		assertNotEquals(mine.location().getLatitudeE6(), map.mapView().getMapCenter().getLatitudeE6());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		host.settle();

		host.top(GSOClient.class);
		GeoPoint centre = map.mapView().getMapCenter();
		assertEquals(mine.location().getLatitudeE6(), centre.getLatitudeE6());
		assertEquals(mine.location().getLongitudeE6(), centre.getLongitudeE6());

		// The password changed on another device: the list shows the refusal, as the map does.
		HttpURLConnection c = (HttpURLConnection) new URL(Host.server().baseUrl() + "/changepassword/5/"
				+ GSODataProvider.getInstance().myCharacter().id() + "/0/0/0/0/other1").openConnection();
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("juniper:secret1".getBytes()));
		assertEquals(200, c.getResponseCode());
		map.handleMenuSelection(R.id.menu_myplants);
		host.settle();
		assertTrue(host.top(PlantListActivity.class).findViewById(R.id.error).isShown());
	}
}
