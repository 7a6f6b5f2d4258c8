/*
 * List page, hosted as a fragment, of the signed-in character's campaigns. refreshList rebuilds a
 * sorted ImageAndTextAdapter from the character's campaigns on setup, on each
 * volatile-URI-download broadcast, after an INITIALDATA data call and whenever a row image
 * finishes downloading. Tapping a row or choosing show-info from its context menu opens
 * CampaignActivity with the own-character flag always true, so the share button shows there. The
 * broadcast receiver is registered against the host activity in onActivityCreated and removed in
 * onDestroy.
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

import com.renladex.gsoclient.Data.Campaign;
import com.renladex.gsoclient.Data.EntityList;
import com.renladex.gsoclient.Data.GSOCallCommands;
import com.renladex.gsoclient.Data.GSODataCall;
import com.renladex.gsoclient.Data.GSODataError;
import com.renladex.gsoclient.Data.GSODataImageProvider;
import com.renladex.gsoclient.Data.MyCharacter;
import com.renladex.gsoclient.R;

public class CampaignListActivity extends GSOListFragment implements AdapterView.OnItemClickListener, IGSOImageCallback {

	/**
	 * Always the signed-in character taken from GSOClient; when it is null the page closes.
	 */
	MyCharacter _character;
	EntityList<Campaign> _campaignList;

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
    		_campaignList = _character.campaigns();
    		// The empty-view text depends on whether the character reports its campaigns as still
    		// loading.
    		if (_campaignList.size() == 0) {
        		TextView empty = (TextView)findViewById(android.R.id.empty);
        		if (empty != null)
        		{
        			if(_character.loadingCampaigns()) {
        				empty.setText(R.string.error_loading_campaigns);
        			} else {
        				empty.setText(R.string.no_campaigns);
        			}
        		}    			
    		}
    		ImageAndTextList list = new ImageAndTextList();
    		for (Campaign p : _campaignList) {
    			list.add(new ImageAndTextItem(
        				p.toString(), 
        				GSODataImageProvider.getInstance().asyncSmallBitmapForUrl(p.smallImageUrl(), this),
        				p, 
        				(int) p.id()));
    		}
    		// Sorted before being set, so the positions used by the click handlers index the
    		// sorted rows.
    		ImageAndTextAdapter aa = new ImageAndTextAdapter(getApplicationContext(), R.layout.campaign_list_item, list);
    		aa.sort();
    		this.setListAdapter(aa);
    		aa.notifyDataSetChanged();
    	}
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	return setContentView(inflater, container, R.layout.campaign_list);	
    }
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {

    	super.onActivityCreated(savedInstanceState);
		
    	// No id is read from the arguments here; the list always belongs to the current character.
    	_character = GSOClient.getInstance().myCharacter();
		
		if (_character == null) {
			finish();
			return;
		}
		
        _campaignList = _character.campaigns();
        ListView lv = getListView();
		lv.setTextFilterEnabled(true);

        // set up so we can have the context menu in the list view
        registerForContextMenu(lv);
        
        lv.setOnItemClickListener(this);  
        
		// listen for volatile URI download broadcasts
		IntentFilter filter = new IntentFilter("com.renladex.gsoclient.VOLATILE_URI_DOWNLOADED");    	
        dlReceiver = new VolatileUriDownloadedReceiver();
        // Must be matched by the unregister call in onDestroy on the same activity.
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
		// Only an INITIALDATA call rebuilds the list; other commands leave it as it is.
		if (webCall.getCmd() == GSOCallCommands.COMMAND.INITIALDATA)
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
        inflater.inflate(R.menu.campaign_context_menu, menu);
	}
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	// Every page of the tabs is handed the item: only the page shown acts on it.
    	if (!getUserVisibleHint())
    		return false;
    	ImageAndTextAdapter aa = (ImageAndTextAdapter) getListAdapter();
        // The row position maps into the adapter from the last refreshList.
        Campaign context = (Campaign)aa.getEntity(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);

        switch (item.getItemId()) {
        case R.id.menu_showinfo:
        	CampaignActivity.launch(true, context.id());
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
      	// Passes true because this list only shows the signed-in character's campaigns.
      	CampaignActivity.launch(true, ((Campaign) aa.getEntity(position)).id());
	}

}
