package com.renladex.gsoclient.ClientUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.renladex.gsoclient.Data.GSODataProvider;
import com.renladex.gsoclient.Data.Plant;
import com.renladex.gsoclient.Host;
import com.renladex.gsoclient.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** J6: the map around the player's fixes: plants and regions, their popups, track me, zoom, the HUD. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)	// a device's bitmaps: the map's icons are tinted on copies of its blank tile
	public void aFixBringsThePlantsAndRegionsAroundItAndATapOpensTheirPopups() {
		Host host = Host.player("linden");
		GSOClient map = host.top(GSOClient.class);
		MapView view = map.mapView();
		host.fix(47.55, -122.39);	// a walk away from the start
		assertEquals(View.GONE, map.findViewById(R.id.wfc).getVisibility());	// no one controls this area
		int sent = Host.server().requests().size();
		// Walks away from the wild seeds lying here and plants a seed.
		host.fix(47.5515, -122.39);
		assertTrue(sentSince(sent).stream().anyMatch(r -> r.startsWith("/update/") && r.contains("/47551500/-122390000/")));
		PlantingTest.plantFirstSeed(host);
		host.fix(47.5516, -122.39);	// a step on: the map follows
		assertEquals(47551600, view.getMapCenter().getLatitudeE6());
		assertEquals(View.VISIBLE, map.findViewById(R.id.wfc).getVisibility());
		assertEquals(View.VISIBLE, map.findViewById(R.id.quantum_icon).getVisibility());
		assertEquals(View.GONE, map.findViewById(R.id.newnotification).getVisibility());

		Plant seedling = null;
		for (Plant p : GSODataProvider.getInstance().plantList()) {
			seedling = p.ownerid() == GSODataProvider.getInstance().myCharacter().id() ? p : seedling;
		}
		Point at = view.getProjection().toPixels(seedling.location(), null);
		assertTrue(drawnAround(view, at));
		tap(host, view, at.x, at.y);
		SeedPopup popup = (SeedPopup) view.findViewById(R.id.seed_popup);
		assertEquals(seedling.id(), popup.getSeedId());
		assertEquals(at.y, popup.getBottom());	// it stands on the plant
		assertEquals("Seedling", ((TextView) popup.findViewById(R.id.name)).getText().toString());
		assertEquals(3, ((ProgressBar) popup.findViewById(R.id.defense)).getProgress());
		assertEquals(View.VISIBLE, popup.findViewById(R.id.can_defend).getVisibility());
		assertEquals(View.GONE, popup.findViewById(R.id.attack_container).getVisibility());

		tap(host, view, 20, 20);	// beside it: the region
		assertEquals(View.GONE, popup.getVisibility());
		RegionPopup region = (RegionPopup) view.findViewById(R.id.region_popup);
		assertEquals("Controlled by linden", ((TextView) region.findViewById(R.id.controller)).getText().toString());

		// The taps stopped the tracking: the map stays until track me is pressed.
		host.fix(47.553, -122.39);
		assertEquals(47551600, view.getMapCenter().getLatitudeE6());
		host.click(R.id.button_trackme);
		assertEquals(47553000, view.getMapCenter().getLatitudeE6());
		host.fix(47.5531, -122.39);
		assertEquals(47553100, view.getMapCenter().getLatitudeE6());
	}

	@Test
	public void zoomAsksForRegionsFarOutStopsAtTheEndsAndIsKeptForTheNextStart() {
		Host host = Host.player("hawthorn");
		GSOClient map = host.top(GSOClient.class);
		int sent = Host.server().requests().size();
		while (map.mapView().getZoomLevel() > 15) {
			host.click(R.id.button_zoomout);
		}
		map.mapView().draw(new Canvas());	// the screen shows the new zoom
		host.settle();
		assertTrue(sentSince(sent).stream().anyMatch(r -> r.startsWith("/regions/")));
		while (map.findViewById(R.id.button_zoomout).isEnabled()) {
			host.click(R.id.button_zoomout);
		}
		assertEquals(2, map.mapView().getZoomLevel());
		while (map.findViewById(R.id.button_zoomin).isEnabled()) {
			host.click(R.id.button_zoomin);
		}
		assertEquals(21, map.mapView().getZoomLevel());
		host.back();	// leaves the game

		map = (GSOClient) Host.launch().activities().get(0);
		assertEquals(21, map.mapView().getZoomLevel());
		assertFalse(map.findViewById(R.id.button_zoomin).isEnabled());
	}

	/** Whether the map draws a picture centred on the point. */
	private static boolean drawnAround(MapView view, Point at) {
		final boolean[] found = new boolean[1];
		view.draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
				found[0] |= (int) left + bitmap.getWidth() / 2 == at.x && (int) top + bitmap.getHeight() / 2 == at.y;
				super.drawBitmap(bitmap, left, top, paint);
			}
		});
		return found[0];
	}

	private static List<String> sentSince(int n) {
		List<String> all = Host.server().requests();
		return all.subList(n, all.size());
	}

	private static void tap(Host host, View view, int x, int y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		host.settle();
	}
}
