/*
 * Shows the contacts on the chat provider's privacy list, sorted by display name. onDataChanged
 * rebuilds the adapter from GSOChatProvider's current list: once at creation, and again whenever a
 * privacy-change broadcast arrives, with the rebuild posted through a Handler. Long-pressing a row
 * opens a context menu whose remove choice asks the provider to unblock that contact. The receiver
 * is registered in onCreate and unregistered in onDestroy.
 */
package com.renladex.gsoclient.Chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.renladex.gsoclient.ClientUI.GSOListActivity;
import com.renladex.gsoclient.R;

import java.util.List;

import org.jivesoftware.smack.PrivacyList;
import org.jivesoftware.smack.packet.PrivacyItem;

public class BlockedListActivity extends GSOListActivity {

	/**
	 * Replaced by a new adapter on each rebuild, so context-menu lookups use the latest snapshot.
	 */
	private BlockedEntryListAdapter _aa = null;
	
	private BlockedListChangedBroadcastReceiver _blockedListChangedBroadcastReceiver = null;
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.blocked_list);
    	
        // Setup item list
    	ListView lv = getListView();
        lv.setTextFilterEnabled(true);
        
 		// Lets long-presses on rows open the menu built in onCreateContextMenu.
 		registerForContextMenu(lv);    	
        
        // Fills the list before the receiver is registered, so the first display does not wait for
        // a broadcast.
        onDataChanged();
		IntentFilter filter = new IntentFilter(GSOChatProvider.PRIVACY_CHANGE_NOTIFICATION);
		
		filter.addAction(GSOChatProvider.PRIVACY_CHANGE_NOTIFICATION);
    	
		_blockedListChangedBroadcastReceiver = new BlockedListChangedBroadcastReceiver();
		registerReceiver(_blockedListChangedBroadcastReceiver, filter);    	
    }
	
	//-----------------------------------------------------------------------------------
	// Activity overrides
	//-----------------------------------------------------------------------------------	

    public void onPause()
    {
    	super.onPause();
    }
    
    public void onResume()
    {
    	super.onResume();
    }
    
    public void onDestroy()
    {
    	// The null check and reset keep the receiver from being unregistered twice.
    	if (_blockedListChangedBroadcastReceiver != null) {
    		unregisterReceiver(_blockedListChangedBroadcastReceiver);
    		_blockedListChangedBroadcastReceiver = null;
    	}
    	super.onDestroy();
    }

    //-----------------------------------------------------------------------------------
	// Context menu 
	//-----------------------------------------------------------------------------------	
	
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.blocked_item_context_menu, menu);
    }    
    
    //--
    // Handle context menu choices
    //--
    
    public boolean onContextItemSelected(MenuItem item) {
    	// The menu info is an AdapterContextMenuInfo because the menu was registered on the
    	// ListView.
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    	// The position refers to the sorted adapter, so it picks the entry as displayed.
    	BlockedEntryItem bei = _aa.getItem(info.position);
    	
    	switch (item.getItemId()) {
    	case R.id.menu_remove:
    		// Passes the privacy item's raw value, not the shortened display name.
    		GSOChatProvider.getInstance().unblockContact(bei.item().getValue());
    		break;
    	}
    	
    	return super.onContextItemSelected(item);
    }
    
    //-----------------------------------------------------------------------------------
	// Internal implementation 
	//-----------------------------------------------------------------------------------	

    private void onDataChanged()
    {
        // May be null when there is no privacy list; that case is handled below.
        PrivacyList list = GSOChatProvider.getInstance().getPrivacyList();
        
        BlockedEntryList beList = new BlockedEntryList();
        
    	List<PrivacyItem> listItems = list == null ? java.util.Collections.<PrivacyItem>emptyList() : list.getItems();	// no list: nothing blocked
    	for (PrivacyItem pi: listItems) {
    		// The display name is derived from the item's value by XMPPUtils.accountName, and it
    		// is this name the sort uses.
    		beList.add(new BlockedEntryItem(pi, XMPPUtils.accountName(pi.getValue())));
    	}
    	
    	_aa = new BlockedEntryListAdapter(getApplicationContext(), R.layout.blocked_list_item, beList);
    	// Sorting before setListAdapter means the first draw is already in order.
    	_aa.sort();
        setListAdapter(_aa);
        
        _aa.notifyDataSetChanged();    			
    }
    
	//-----------------------------------------------------------------------------------
	// BroadcastReceiver for handling when the privacy list changes
	//-----------------------------------------------------------------------------------
	
	// It rebuilds the list display, posting the refresh onto the UI thread.
	
    private class BlockedListChangedBroadcastReceiver extends BroadcastReceiver {
    	
    	/**
    	 * Created in onCreate on the UI thread, so posted work runs there; the receiver is built
    	 * in the same call.
    	 */
    	private Handler _handler = new Handler();
    	
		@Override
		public void onReceive(Context context, Intent intent) {
		
			_handler.post(new Runnable( )
			  {
			   public void run( )
			     {
					// The adapter is rebuilt on the UI thread rather than inside onReceive.
					BlockedListActivity.this.onDataChanged();
				 }
			   }
			  );
		}
    };      
    

}
