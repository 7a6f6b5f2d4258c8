/*
 * List page, hosted as a fragment, of achievements for the character whose id arrives in the
 * fragment arguments. refreshList rebuilds an ImageAndTextAdapter from the character's
 * achievements each time it runs: on setup, on each volatile-URI-download broadcast, on an
 * ACHIEVEMENTS data change and on each finished image download. Tapping a row or choosing
 * show-info from the context menu opens AchievementActivity. The call passes whether the list
 * belongs to the signed-in character, so that screen can offer sharing. The broadcast receiver is
 * registered in onActivityCreated and unregistered in onDestroy.
 */
package com.renladex.gsoclient.ClientUI;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.renladex.gsoclient.Data.Achievement;
import com.renladex.gsoclient.Data.EntityList;
import com.renladex.gsoclient.Data.GSOCallCommands;
import com.renladex.gsoclient.Data.GSODataCall;
import com.renladex.gsoclient.Data.GSODataError;
import com.renladex.gsoclient.Data.GSODataImageProvider;
import com.renladex.gsoclient.Data.GSODataProvider;
import com.renladex.gsoclient.Data.MyCharacter;
import com.renladex.gsoclient.R;

public class AchievementListActivity extends GSOListFragment implements AdapterView.OnItemClickListener, IGSOImageCallback {

	/**
	 * Set only when the provider finds the character for the argument id; refreshList does nothing
	 * while it is null.
	 */
	com.renladex.gsoclient.Data.Character _character;
	EntityList<Achievement> _achievementList;
	/**
	 * Set by refreshList when this character's id matches the signed-in character's, then passed
	 * to AchievementActivity to decide its share button.
	 */
	boolean _myCharacter = false;

	private class VolatileUriDownloadedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.renladex.gsoclient.VOLATILE_URI_DOWNLOADED".equals(intent.getAction())) {
				refreshList();
			}
		}
	}
	VolatileUriDownloadedReceiver dlReceiver;

    private void refreshList() {
    	if (_character != null) {
    		MyCharacter me = GSODataProvider.getInstance().myCharacter();
    		if (me != null && me.id() == _character.id())
    			_myCharacter = true;
    		_achievementList = _character.achievements();
    		// Text for the list's empty view, chosen by whether the character reports its
    		// achievements as still loading.
    		if (_achievementList.size() == 0) {
        		TextView empty = (TextView)findViewById(android.R.id.empty);
        		if (empty != null)
        		{
        			if(_character.loadingAchievements()) {
        				empty.setText(R.string.error_loading_achievements);
        			} else {
        				empty.setText(R.string.no_achievements);
        			}
        		}    			
    		}
    		ImageAndTextList list = new ImageAndTextList();
    		for (Achievement p : _achievementList) {
    			// Images not yet downloaded are requested with this fragment as callback, and
    			// onImageDownloadComplete rebuilds the list once one arrives.
    			list.add(new ImageAndTextItem(
        				p.toString(), 
        				GSODataImageProvider.getInstance().asyncSmallBitmapForUrl(p.smallImageUrl(), this),
        				p, 
        				0));
    		}
    		// A fresh adapter is built and sorted on every refresh, so row positions used by the
    		// click and context-menu handlers follow the sorted order.
    		ImageAndTextAdapter aa = new ImageAndTextAdapter(getApplicationContext(), R.layout.achievement_list_item, list);
    		aa.sort();
    		this.setListAdapter(aa);
    		aa.notifyDataSetChanged();
    	}
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	return setContentView(inflater, container, R.layout.achievement_list);	
    }
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {

    	super.onActivityCreated(savedInstanceState);
		
    	Bundle b = getArguments();
		
		com.renladex.gsoclient.Data.Character c = 
				GSODataProvider.getInstance().getCharacter(GSOUtils.getId(b));
		if (c != null)
			_character = c;
		
		// Without a character the fragment finishes before registering the receiver or the list
		// listeners.
		if (_character == null) {
			finish();
			return;
		}
		
        _achievementList = _character.achievements();
        ListView lv = getListView();
		lv.setTextFilterEnabled(true);

        // set up so we can have the context menu in the list view
        registerForContextMenu(lv);
        
        lv.setOnItemClickListener(this);  
        
		// listen for volatile URI download broadcasts
		IntentFilter filter = new IntentFilter("com.renladex.gsoclient.VOLATILE_URI_DOWNLOADED");    	
        dlReceiver = new VolatileUriDownloadedReceiver();
        // Registered against the host activity, so onDestroy must unregister it from that same
        // activity.
        getActivity().registerReceiver(dlReceiver, filter);
        refreshList();
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
    	getActivity().unregisterReceiver(dlReceiver);
    }
    
	@Override
	public void onGSODataChanged(GSODataCall webCall, GSODataError.ERROR error) {
		super.onGSODataChanged(webCall, error);
		// Only achievement fetches rebuild this list; other data calls are ignored.
		if (webCall.getCmd() == GSOCallCommands.COMMAND.ACHIEVEMENTS)
			refreshList();
	}

// IGSOImageCallback    
	public void onImageDownloadComplete(String url, Bitmap bitmap) {
		refreshList();
	}	

//OnCreateContextMenuListener
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.achievement_context_menu, menu);
	}

    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	// Every page of the tabs is handed the item: only the page shown acts on it.
    	if (!getUserVisibleHint())
    		return false;
    	ImageAndTextAdapter aa = (ImageAndTextAdapter) getListAdapter();
        // The long-pressed row's position indexes the adapter built by the latest refreshList.
        Achievement context = (Achievement)aa.getEntity(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);

        switch (item.getItemId()) {
        case R.id.menu_showinfo:
        	AchievementActivity.launch(_myCharacter, context.id());
        	break;
        default:
        	break;
        }

		return true;
    }

//OnItemClickListener
    
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
    	ImageAndTextAdapter aa = (ImageAndTextAdapter) getListAdapter();
      	Achievement context = (Achievement) aa.getEntity(position);
      	AchievementActivity.launch(_myCharacter, context.id());
	}

}
