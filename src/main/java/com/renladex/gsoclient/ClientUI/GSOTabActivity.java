/*
 * Base activity for tab screens. It stretches its window to fill the parent and gives empty
 * IGSODataCallback handlers, so subclasses override only the callbacks they need.
 */
package com.renladex.gsoclient.ClientUI;

import android.os.Bundle;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.renladex.gsoclient.Data.GSODataCall;
import com.renladex.gsoclient.Data.GSODataError;
import com.renladex.gsoclient.Data.IGSODataProvider;

public class GSOTabActivity extends SherlockFragmentActivity implements IGSODataCallback {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the window already exists when its width and height are
        // set to match the parent.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}
	
	@Override
	public void onResume() {
        super.onResume();
	}	
	
	@Override
	public void finishActivity() {
		// A request to close through the callback simply ends this activity.
		finish();
	}
	
	@Override
	public void onGSODataChanged(GSODataCall webCall, GSODataError.ERROR event) {
		
	}

	@Override
	public void onGSOServerDataChanged() {
		
	}

	@Override
	public void onStatusChanged(IGSODataProvider.STATUS status) {
		
	}
}
