/*
 * Base fragment that ties itself to the GSODataProvider singleton. It registers in onStart and
 * unregisters in onStop, and it refreshes the provider's context on every onResume. It also gives
 * subclasses Activity-style helpers (setContentView, findViewById, getIntent, finish, menu
 * inflaters). These delegate to the host activity or to the view and inflater stored here. The
 * callback methods are empty defaults for subclasses to override.
 */
package com.renladex.gsoclient.ClientUI;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.renladex.gsoclient.Data.GSODataCall;
import com.renladex.gsoclient.Data.GSODataError.ERROR;
import com.renladex.gsoclient.Data.GSODataProvider;
import com.renladex.gsoclient.Data.IGSODataProvider.STATUS;
import com.renladex.gsoclient.R;

/* GSOFragment is responsible for:
 * - setting the current context in the data provider,
 * - installing/removing itself as the data callback
 */
public class GSOFragment extends SherlockFragment implements IGSODataCallback {

    private LayoutInflater      _layoutInflater;
    private ViewGroup           _container;
    protected View              _view;
    private MenuInflater        _optionsMenuInflater;

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the provider's context follows whichever activity came to the
        // foreground last.
        GSODataProvider.getInstance().setContext(getActivity());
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
        // Paired with onStart, so the fragment receives data callbacks only while it is started.
        GSODataProvider.getInstance().clearDataCallback(this);
    }

    @Override
    public void finishActivity() {
        getActivity().finish();
    }

    /**
     * No-op defaults; subclasses override whichever notifications they need.
     */
    @Override
    public void onGSODataChanged(GSODataCall webCall, ERROR error) {
    }

    @Override
    public void onGSOServerDataChanged() {
    }

    @Override
    public void onStatusChanged(STATUS status) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so all selections count as handled, including ones that
        // match no case.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.menu_switch_map: {
                GSODataProvider.getInstance().closeSecondaryActivities();
            }
            break;
        }
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The inflater must be stored before the one-argument overload runs, because that overload
        // reads it through getSupportMenuInflater. Reversing the order would give a
        // NullPointerException there.
        _optionsMenuInflater = inflater;
        onCreateOptionsMenu(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    public View setContentView(LayoutInflater layoutInflater, ViewGroup container, int contentViewID) {
        _layoutInflater = layoutInflater;
        _container = container;
        // attachToRoot is false, so the caller returns the view and the framework attaches it.
        // findViewById needs _view set here first, or it throws NullPointerException.
        _view = _layoutInflater.inflate(contentViewID, _container, false);
        return _view;

    }

    /**
     * Returns the activity's platform inflater, as opposed to the ActionBarSherlock one from
     * getSupportMenuInflater.
     */
    public android.view.MenuInflater getMenuInflater() {
        return getActivity().getMenuInflater();
    }

    /**
     * Null until onCreateOptionsMenu(Menu, MenuInflater) has run.
     */
    public MenuInflater getSupportMenuInflater() {
        return _optionsMenuInflater;
    }

    public Intent getIntent() {
        return getActivity().getIntent();
    }

    public void finish() {
        getActivity().finish();
    }

    public View findViewById (int id) {
        return _view.findViewById(id);
    }

    /**
     * Inflates the shared secondary menu; subclasses can override it to use another menu.
     */
    public boolean onCreateOptionsMenu (Menu menu){
        MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(R.menu.general_secondary_menu, menu);
        return true;
    }

    /**
     * Like the other getActivity() delegates here, this throws NullPointerException while the
     * fragment is detached.
     */
    public Context getApplicationContext() {
        return getActivity().getApplicationContext();
    }
}
