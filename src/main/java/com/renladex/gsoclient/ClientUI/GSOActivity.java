package com.renladex.gsoclient.ClientUI;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.renladex.gsoclient.Data.Analytics;
import com.renladex.gsoclient.Data.GSODataCall;
import com.renladex.gsoclient.Data.GSODataError;
import com.renladex.gsoclient.Data.GSODataProvider;
import com.renladex.gsoclient.Data.IGSODataProvider;
import com.renladex.gsoclient.R;

/**
 * Base of the plain (non-list) screens; the activity counterpart of
 * GSOListActivity. Data callbacks are no-ops for subclasses to override, and the callback
 * registration follows the start/stop lifecycle.
 */
public class GSOActivity extends Activity implements IGSODataCallback {

	@Override
	public void onGSODataChanged(GSODataCall call, GSODataError.ERROR error) {
		// no-op;
	}

	@Override
	public void onGSOServerDataChanged() {
		// no-op;
	}

	@Override
	public void onStatusChanged(IGSODataProvider.STATUS status) {
		// no-op
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any setContentView. Subclasses should set content only after calling
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = this.getWindow();
		window.setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);
	}

	@Override
	protected void onNewIntent(android.content.Intent intent) {
		super.onNewIntent(intent);
		// A singleTop screen (login, new character) relaunched on top reads the new extras on resume.
		setIntent(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Points the shared provider at whichever screen was resumed last.
		GSODataProvider.getInstance().setContext(this);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
		Analytics.getInstance().start(this);
		// Paired with clearDataCallback in onStop, so callbacks arrive only while the activity is
		// started.
		GSODataProvider.getInstance().setDataCallback(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		GSODataProvider.getInstance().clearDataCallback(this);
		Analytics.getInstance().stop(this);
	}

	@Override
	public void finishActivity() {
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.general_secondary_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menu_switch_map:
			// Whatever the item, selection is always reported as handled.
			GSODataProvider.getInstance().closeSecondaryActivities();
			break;
		}
		return true;
	}
}
