/*
 * A base ListActivity for secondary list screens, with a full-screen window and no title bar.
 * Between onStart and onStop it is registered as the data callback of the GSODataProvider
 * singleton, and the analytics session runs over the same span. onResume hands the provider this
 * activity as its context. The callback methods do nothing here, for subclasses to override.
 * setListState switches the placeholder views on and off, and the menu's switch-map item closes
 * the secondary screens.
 */
package com.renladex.gsoclient.ClientUI;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.renladex.gsoclient.Data.Analytics;
import com.renladex.gsoclient.Data.GSODataCall;
import com.renladex.gsoclient.Data.GSODataError;
import com.renladex.gsoclient.Data.GSODataProvider;
import com.renladex.gsoclient.Data.IGSODataProvider;
import com.renladex.gsoclient.R;

public class GSOListActivity extends ListActivity implements IGSODataCallback {

	/**
	 * FILLED hides all three placeholder views; each other state shows just its own view.
	 */
	public enum LIST_STATE {
		FETCHING, ERROR, EMPTY, FILLED
	}

	@Override
	public void onGSODataChanged(GSODataCall call, GSODataError.ERROR error) {
		// no-op;
	}

	@Override
	public void onGSOServerDataChanged() {
		// no-op;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android accepts window features only before content is added, so subclasses must call
		// setContentView after super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = this.getWindow();
		window.setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);
	}

	@Override
	public void onStatusChanged(IGSODataProvider.STATUS status) {
		// no-op
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the provider uses whichever list screen is in front.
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
		// Paired with clearDataCallback in onStop, so the provider calls this screen only while it
		// is started.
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

	/**
	 * A layout may leave out any of the three views; a missing one is skipped.
	 */
	protected void setListState(LIST_STATE state) {
		View empty = this.findViewById(R.id.empty);
		if (empty != null) {
			empty.setVisibility(state == LIST_STATE.EMPTY ? View.VISIBLE
					: View.GONE);
		}
		View error = this.findViewById(R.id.error);
		if (error != null) {
			error.setVisibility(state == LIST_STATE.ERROR ? View.VISIBLE
					: View.GONE);
		}
		View fetching = this.findViewById(R.id.fetching);
		if (fetching != null) {
			fetching.setVisibility(state == LIST_STATE.FETCHING ? View.VISIBLE
					: View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.general_secondary_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, including ids not handled below.
		super.onOptionsItemSelected(item);
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menu_switch_map:
			GSODataProvider.getInstance().closeSecondaryActivities();
			break;
		}
		return true;
	}
}
