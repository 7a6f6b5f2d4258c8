package com.renladex.gsoclient.ClientUI;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.renladex.gsoclient.R;

/**
 * The settings screen that the main menu opens. It edits the default shared
 * preferences that GSOClient and the chat read on their next resume.
 */
public class GSOPreferenceActivity extends PreferenceActivity {

	private static final String _prefUseTestServer = "usetestserver";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		// GSOClient reads the test server setting only where the test server is allowed.
		if (!GSOUtils.allowTestServer(this)) {
			Preference useTestServer = findPreference(_prefUseTestServer);
			if (useTestServer != null) {
				getPreferenceScreen().removePreference(useTestServer);
			}
		}
	}
}
