/*
 * Drives the settings screen opened from the map's menu. The tap helper finds a setting by its key
 * in the screen's list and clicks it as a user would. The main test switches three settings, picks
 * a theme and goes back to the map. It then checks the stored preference, the theme manager's
 * state and that a purchase plays no clip. The other test changes the package's version name and
 * expects the test-server setting to be left off the screen.
 */
package com.renladex.gsoclient.ClientUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.renladex.gsoclient.Host;
import com.renladex.gsoclient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J19: the settings screen changes what the app reads, and the map applies it on return. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	/** Taps the setting of that key in the screen's list, as a user does. */
	static void tap(Host host, String key) {
		ListView list = host.top(GSOPreferenceActivity.class).getListView();
		ListAdapter items = list.getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			// Each list item is a Preference, matched by key, so the order of settings on the
			// screen does not matter.
			if (key.equals(((Preference) items.getItem(i)).getKey())) {
				list.performItemClick(items.getView(i, null, list), i, items.getItemId(i));
				host.settle();
				return;
			}
		}
		// An unknown key fails the test instead of silently tapping nothing.
		throw new AssertionError("no setting " + key);
	}

	static GSOPreferenceActivity openSettings(Host host) {
		((GSOClient) host.top()).handleMenuSelection(R.id.menu_preferences);
		host.settle();
		return host.top(GSOPreferenceActivity.class);
	}

	@Test
	public void settingsChangedOnTheScreenTakeEffectBackOnTheMap() {
		// Listening starts before Host.player launches the app, so every media player it creates
		// is recorded.
		SoundThemeTest.listen();
		Host host = Host.player("pia");
		assertNotNull(openSettings(host).findPreference("usetestserver"));
		tap(host, "playsounds");
		tap(host, "showhostilitycolors");
		tap(host, "autoshownotifications");
		tap(host, "theme");
		ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// Picks the second entry of the theme's choice dialog; the check below expects NATURE.
		choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
		host.settle();
		host.back();

		// Asserts that back from settings landed on the map.
		host.top(GSOClient.class);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
		assertFalse(prefs.getBoolean("autoshownotifications", true));
		assertEquals(GSOTheme.THEME.NATURE, GSOThemeManager.getInstance().getTheme());
		assertFalse(GSOThemeManager.getInstance().getHostilityColors());
		SoundThemeTest.buyAPlant(host);
		// Sounds were switched off above, so the purchase must start no clip.
		assertEquals(0, SoundThemeTest.played().size());
	}

	@Test
	public void theTestServerSwitchIsOnlyInDebugBuilds() {
		Host host = Host.player("rex");
		// With the version name set to "1.0", the settings screen must leave out the test-server
		// switch.
		shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName()).versionName = "1.0";
		assertNull(openSettings(host).findPreference("usetestserver"));
	}
}
