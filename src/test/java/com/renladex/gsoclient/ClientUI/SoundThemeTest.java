package com.renladex.gsoclient.ClientUI;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.renladex.gsoclient.Host;
import com.renladex.gsoclient.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/** J22: the game's sounds on the events that call them; the theme's colours on the map. */
@RunWith(RobolectricTestRunner.class)
public class SoundThemeTest {
	private static final List<ShadowMediaPlayer> _players = new ArrayList<ShadowMediaPlayer>();

	/** Keeps the players the app opens from now on (before Host.launch). */
	static void listen() {
		_players.clear();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> _players.add(shadow));
	}

	/** The raw resources of the clips started so far. */
	static List<Integer> played() {
		List<Integer> ret = new ArrayList<Integer>();
		for (ShadowMediaPlayer p : _players) {
			if (p.getState() != ShadowMediaPlayer.State.PREPARED) {
				ret.add(p.getSourceResId());
			}
		}
		return ret;
	}

	/** Buys the first plant of the marketplace's buy tab and goes back to the map. */
	static void buyAPlant(Host host) {
		((GSOClient) host.top()).handleMenuSelection(R.id.menu_marketplace);
		host.settle();
		ListView list = (ListView) host.top().findViewById(android.R.id.list);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		host.settle();
		host.click(R.id.action);
		host.backUntil(GSOClient.class);
	}

	/** The colour the map draws the player's range in. */
	private static int myRangeColour(GSOClient map) {
		final int[] colour = new int[1];
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawOval(RectF oval, Paint paint) {
				colour[0] = paint.getColor() | 0xFF000000;
			}
		};
		map._gsoMapOverlay.draw(canvas, map.mapView(), false);
		return colour[0];
	}

	@Test
	public void aPurchasePlaysTheBuyClip() {
		listen();
		Host host = Host.player("sonny");
		assertEquals(0, played().size());
		buyAPlant(host);
		assertEquals(Arrays.asList(R.raw.buyplant), played());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)	// a device's canvas clips the wild plant placed off it
	public void anotherThemeRecoloursTheMap() {
		Host host = Host.player("tess");
		GSOClient map = host.top(GSOClient.class);
		assertEquals(host.app.getColor(R.color.clear_my_overlay_spot) | 0xFF000000, myRangeColour(map));
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("theme", "SHADES").commit();
		map.handleMenuSelection(R.id.menu_about);
		host.settle();
		host.back();
		assertEquals(host.app.getColor(R.color.shades_my_overlay_spot) | 0xFF000000, myRangeColour(map));
	}
}
