/*
 * Checks under Robolectric how LastLocationFinder picks among the GPS and network providers' last
 * known fixes, and when it passes fixes to a changed-location listener. Each test plants fixes
 * with fix(), which sets a provider's last known location with a time counted back from now. It
 * then asks the finder with a cutoff ten minutes back. The expected picks follow one order: among
 * fixes newer than the cutoff the most accurate wins, a fix newer than the cutoff beats an older
 * one however accurate, and when none is newer the newest wins. The listener tests feed simulated
 * updates, drain the main looper, and count what the listener got.
 */
package com.renladex.gsoclient.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LastLocationFinderTest {
	/**
	 * Milliseconds, so the ages and cutoffs below are plain offsets from now.
	 */
	private static final long MINUTE = 60 * 1000;
	
	private Context context;
	private ShadowLocationManager shadowManager;
	/**
	 * Read once in setUp, so fix times and the cutoffs passed to the finder share one base and
	 * cannot drift apart between calls.
	 */
	private long now;
	/**
	 * Filled only by the listener; the update tests check its size to prove the listener was
	 * called exactly once.
	 */
	private final List<Location> received = new ArrayList<Location>();
	
	private final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			received.add(location);
		}
		@Override
		public void onProviderDisabled(String provider) {}
		@Override
		public void onProviderEnabled(String provider) {}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};
	
	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		shadowManager = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
		// Both providers are enabled, so fixes planted on either one come from a provider that is
		// on.
		shadowManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		now = System.currentTimeMillis();
	}
	
	/**
	 * Plants a fix of the given age in milliseconds and the given accuracy as the provider's last
	 * known location, and returns it so tests can assertSame on that very object. All fixes share
	 * one position, so only time and accuracy tell them apart.
	 */
	private Location fix(String provider, long age, float accuracy) {
		Location location = new Location(provider);
		location.setLatitude(47.6);
		location.setLongitude(-122.3);
		location.setTime(now - age);
		location.setAccuracy(accuracy);
		shadowManager.setLastKnownLocation(provider, location);
		return location;
	}
	
	@Test
	public void mostAccurateOfTheRecentFixesWins() {
		// Both fixes fall inside the ten-minute cutoff, so accuracy decides: 20 beats 50, and the
		// network fix must win with its provider reported.
		fix(LocationManager.GPS_PROVIDER, 1 * MINUTE, 50);
		Location network = fix(LocationManager.NETWORK_PROVIDER, 2 * MINUTE, 20);
		
		LastLocationFinder finder = new LastLocationFinder(context);
		assertSame(network, finder.getLastBestLocation(100, now - 10 * MINUTE));
		assertEquals(LocationManager.NETWORK_PROVIDER, finder.provider());
	}
	
	@Test
	public void recentFixBeatsAMoreAccurateOldOne() {
		// The network fix is 30 minutes old, past the cutoff, so the 1-minute GPS fix must win
		// even though 500 is far vaguer than 5.
		Location gps = fix(LocationManager.GPS_PROVIDER, 1 * MINUTE, 500);
		fix(LocationManager.NETWORK_PROVIDER, 30 * MINUTE, 5);
		
		assertSame(gps, new LastLocationFinder(context).getLastBestLocation(1000, now - 10 * MINUTE));
	}
	
	@Test
	public void newestOfTheOldFixesWinsWhenNoneIsRecent() {
		// Neither fix is within ten minutes, so the 20-minute network fix must win as the newer
		// one despite accuracy 500 against 5.
		fix(LocationManager.GPS_PROVIDER, 40 * MINUTE, 5);
		Location network = fix(LocationManager.NETWORK_PROVIDER, 20 * MINUTE, 500);
		
		assertSame(network, new LastLocationFinder(context).getLastBestLocation(100, now - 10 * MINUTE));
	}
	
	@Test
	public void noFixGivesNull() {
		// With no last known location planted, both the fix and its provider come back null.
		LastLocationFinder finder = new LastLocationFinder(context);
		assertNull(finder.getLastBestLocation(100, now - 10 * MINUTE));
		assertNull(finder.provider());
	}
	
	@Test
	public void tooOldFixAsksOneShotUpdateForTheListener() {
		// A 30-minute fix is past the cutoff, so the finder is expected to ask for a fresh fix and
		// pass it to the listener.
		fix(LocationManager.GPS_PROVIDER, 30 * MINUTE, 10);
		LastLocationFinder finder = new LastLocationFinder(context);
		finder.setChangedLocationListener(listener);
		finder.getLastBestLocation(100, now - 10 * MINUTE);
		
		Location fresh = new Location(LocationManager.GPS_PROVIDER);
		fresh.setTime(now);
		// The one-shot goes to the best enabled provider for its criteria: offer the fix on both
		shadowManager.simulateLocation(LocationManager.GPS_PROVIDER, fresh);
		shadowManager.simulateLocation(LocationManager.NETWORK_PROVIDER, fresh);
		// Simulated updates are delivered through the main looper, and idling it runs them before
		// the count. Exactly one delivery, although the fix was offered on two providers, shows
		// the request took a single update.
		shadowOf(Looper.getMainLooper()).idle();
		
		assertEquals(1, received.size());
		assertEquals(now, received.get(0).getTime());
	}
	
	@Test
	public void requestLastBestLocationHandsARecentFixToTheListenerWithoutAnUpdate() {
		// A one-minute fix is fresh enough that requestLastBestLocation hands this same object to
		// the listener. The simulated updates that follow must not reach it, so the count stays at
		// one.
		Location gps = fix(LocationManager.GPS_PROVIDER, 1 * MINUTE, 10);
		LastLocationFinder finder = new LastLocationFinder(context);
		finder.setChangedLocationListener(listener);
		finder.requestLastBestLocation();
		
		shadowManager.simulateLocation(LocationManager.GPS_PROVIDER, new Location(LocationManager.GPS_PROVIDER));
		shadowManager.simulateLocation(LocationManager.NETWORK_PROVIDER, new Location(LocationManager.NETWORK_PROVIDER));
		shadowOf(Looper.getMainLooper()).idle();
		
		assertEquals(1, received.size());
		assertSame(gps, received.get(0));
	}
}
