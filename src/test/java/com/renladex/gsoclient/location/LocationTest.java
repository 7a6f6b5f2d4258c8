/*
 * Drives the whole app through Host to check location handling end to end: a player is made, fixes
 * are fed in, and the map's center and drawn marker show which fix the game kept. Pressing back
 * leaves the game, so the next fix arrives while it is away; a fresh SmartLocationManager then
 * reads that fix back. A second test turns location off on the device before launch and expects
 * the alert carrying the no-location-services message.
 */
package com.renladex.gsoclient.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.maps.MapView;
import com.renladex.gsoclient.ClientUI.GSOClient;
import com.renladex.gsoclient.Host;
import com.renladex.gsoclient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;

/** J21: the best fix is kept and its source shown; a fix taken while away is kept for the next start. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
	private static final long MINUTE = 60 * 1000;

	@Test
	public void theBestFixIsKeptAndShownAndAPassiveFixWhileAwayIsKeptForTheNextStart() {
		Host host = Host.player("aspen");
		// The map view is taken once, before any fix, so every later check reads the same view.
		MapView map = host.top(GSOClient.class).mapView();
		// After this fix at the start position, the map must draw the GPS marker, found by its
		// drawable name in the canvas record.
		host.fix(Host.START_LAT, Host.START_LNG);
		assertTrue(drawn(map).contains("drawable/gpslocation"));

		host.fix(network(Host.START_LAT + 0.001, 0));	// vaguer and hardly newer: dropped
		// The center stays at the first fix, which is START_LAT in millionths of a degree.
		assertEquals(47620500, map.getMapCenter().getLatitudeE6());
		host.fix(network(Host.START_LAT + 0.002, 3 * MINUTE));	// much newer: taken
		// 0.002 degrees is 2000 millionths, so the center moves from 47620500 to 47622500, onto
		// the newer network fix. The marker now names the network source.
		assertEquals(47622500, map.getMapCenter().getLatitudeE6());
		assertTrue(drawn(map).contains("drawable/networklocation"));

		host.back();	// leaves the game: fixes now come passively, while it is away
		host.fix(Host.START_LAT + 0.005, Host.START_LNG);
		// A new instance built from the application shows what the fix taken while away left
		// behind; the 1e-5 degree tolerance allows for floating-point rounding.
		Location next = SmartLocationManager.createInstance(host.app).getLastKnownLocation();
		assertEquals(Host.START_LAT + 0.005, next.getLatitude(), 1e-5);
	}

	@Test
	public void withLocationOffTheGameSaysItNeedsIt() {
		Context device = RuntimeEnvironment.getApplication();
		// Location is switched off on the device before launch, so the start-up check finds it
		// off.
		shadowOf((LocationManager) device.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
		Host.launch();
		assertEquals(device.getString(R.string.error_no_location_services),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/**
	 * Builds a network fix with accuracy 500 at the start longitude, stamped the given number of
	 * milliseconds after now.
	 */
	private static Location network(double lat, long later) {
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(Host.START_LNG);
		fix.setAccuracy(500);
		fix.setTime(System.currentTimeMillis() + later);
		return fix;
	}

	/**
	 * Draws into a canvas with no bitmap; Robolectric records the draw calls, and visualize
	 * returns them as text in which drawable names show which marker was painted.
	 */
	private static String drawn(MapView map) {
		Canvas canvas = new Canvas();
		map.draw(canvas);
		return ShadowCanvas.visualize(canvas);
	}
}
