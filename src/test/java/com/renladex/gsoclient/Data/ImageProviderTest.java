package com.renladex.gsoclient.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.ListFragment;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;

import com.renladex.gsoclient.ClientUI.GSOClient;
import com.renladex.gsoclient.ClientUI.IGSOImageCallback;
import com.renladex.gsoclient.ClientUI.PlayerTabActivity;
import com.renladex.gsoclient.Host;
import com.renladex.gsoclient.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * J23: the images whose names the game server gives are downloaded from the image host, kept,
 * and the screens showing them refresh when they arrive. The device decodes images for real.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageProviderTest {

	/** The user waits while the downloads (AsyncTasks, which the host does not run) go on. */
	private static void waitFor(Host host, BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			host.settle();
		}
	}

	/** The server is new to each test (Host.launch): its requests are all this test's. */
	private static int requests(String path) {
		return Collections.frequency(Host.server().requests(), path);
	}

	@Test
	public void theCampaignsTabShowsTheCampaignsIconFetchedOnceAtTheStart() throws Exception {
		Host host = Host.player("ivy");
		((GSOClient) host.top()).handleMenuSelection(R.id.menu_showme);
		host.settle();
		PlayerTabActivity tabs = host.top(PlayerTabActivity.class);
		((TabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTab(2);
		host.settle();
		waitFor(host, () -> firstCampaignsIcon(tabs) != null);
		Bitmap icon = firstCampaignsIcon(tabs);
		assertEquals(0xff7b3fa0, icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2));
		assertEquals(1, requests("/campaign1_32.png"));
	}

	private static Bitmap firstCampaignsIcon(PlayerTabActivity tabs) {
		ListView list = ((ListFragment) tabs.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":2")).getListView();
		Drawable icon = ((ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.image)).getDrawable();
		return icon instanceof BitmapDrawable ? ((BitmapDrawable) icon).getBitmap() : null;
	}

	@Test
	public void anImageTheServerDoesNotHaveIsNotKeptAndIsAskedForAgain() throws Exception {
		Host host = Host.launch();
		GSODataImageProvider images = GSODataImageProvider.getInstance();
		List<String> done = new ArrayList<String>();
		IGSOImageCallback screen = (url, bitmap) -> done.add(url);
		assertNull(images.asyncBitmapForUrl("nothing1_large.png", screen));
		// Downloads run one after the other: when this one is in, the first is over.
		images.asyncBitmapForUrl("faction1_large.png", screen);
		waitFor(host, () -> !done.isEmpty());
		assertEquals(Collections.singletonList("faction1_large.png"), done);
		assertFalse(images.hasBitmap("nothing1_large.png"));
		assertNull(images.asyncBitmapForUrl("nothing1_large.png", screen));
		waitFor(host, () -> requests("/nothing1_large.png") == 2);
	}

	@Test
	@Config(qualifiers = "xxxhdpi")
	public void aSmallIconOnA640DpiDeviceIsThe128PixelOne() {
		Host.launch();
		assertEquals("campaign1_128.png", GSODataImageProvider.getInstance().smallBitmapUrl("campaign1_32.png"));
	}
}
