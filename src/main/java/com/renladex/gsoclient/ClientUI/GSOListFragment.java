/*
 * A list fragment counterpart of GSOListActivity, with the same data-callback registration between
 * onStart and onStop and the same provider context on resume. It adds activity-style helpers such
 * as findViewById, getIntent, finish, setContentView and the menu inflaters, which forward to the
 * host activity or to the view this fragment inflated. findViewById searches the view made by
 * setContentView, so it only works after setContentView has run. getSupportMenuInflater only works
 * after the options menu has been created.
 */
package com.renladex.gsoclient.ClientUI;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.renladex.gsoclient.Data.GSODataCall;
import com.renladex.gsoclient.Data.GSODataError;
import com.renladex.gsoclient.Data.GSODataProvider;
import com.renladex.gsoclient.Data.IGSODataProvider;
import com.renladex.gsoclient.R;

public class GSOListFragment extends SherlockListFragment implements IGSODataCallback {
	private LayoutInflater _layoutInflater;
	private ViewGroup _container;
	private MenuInflater _optionsMenuInflater;
	protected View _view;
	
	
	public GSOListFragment() {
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
	public void onStatusChanged(IGSODataProvider.STATUS status) {
		// no-op
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Uses the host activity, because the provider expects an activity context rather than the
		// fragment.
		GSODataProvider.getInstance().setContext(this.getActivity());
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
		GSODataProvider.getInstance().setDataCallback(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Undoes the registration made in onStart.
		GSODataProvider.getInstance().clearDataCallback(this);
	}

	@Override
	public void finishActivity() {
		this.getActivity().finish();
	}

	/**
	 * The inflater must be stored before the one-argument overload runs, because that overload
	 * reads it back through getSupportMenuInflater.
	 */
	@Override
	public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, com.actionbarsherlock.view.MenuInflater inflater) {
		_optionsMenuInflater = inflater;
		this.onCreateOptionsMenu(menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
		
	@Override
	public void onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {
	   super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// Handle item selection
		switch (item.getItemId())
		{
			case R.id.menu_switch_map:
				GSODataProvider.getInstance().closeSecondaryActivities();
				break;
		}
		return true;
	}

	/**
	 * The host activity's platform inflater, separate from the Sherlock inflater that the options
	 * menu uses.
	 */
	public android.view.MenuInflater getMenuInflater() {
		return(this.getActivity().getMenuInflater());
	}
	
	/**
	 * Null until the two-argument onCreateOptionsMenu has run.
	 */
	public com.actionbarsherlock.view.MenuInflater getSupportMenuInflater() {
		return(_optionsMenuInflater);
	}
	
	/**
	 * Needs the fragment to be attached, because it reads the host activity.
	 */
	public Intent getIntent() {
		return(this.getActivity().getIntent());
	}
	
	public void finish() {
		this.getActivity().finish();
	}
	
	public View findViewById(int id) {
		return(_view.findViewById(id));
	}
	
	/**
	 * Inflates without attaching to the container (false), so the caller can return the view from
	 * onCreateView. The view is also kept so findViewById can search it.
	 */
	public View setContentView(LayoutInflater inflater, ViewGroup container, int id) {
		_layoutInflater = inflater;
		_container = container;
		
		_view = _layoutInflater.inflate(id, _container, false);
		return(_view);
	}
	
	/**
	 * The two-argument override ignores the boolean that this returns.
	 */
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		com.actionbarsherlock.view.MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.general_secondary_menu, menu);
		return true;
	}

	public Context getApplicationContext() {
		// Returns null when the fragment is not attached to an activity.
		return(this.getActivity() != null ? this.getActivity().getApplicationContext() : null);
	}

	
}
