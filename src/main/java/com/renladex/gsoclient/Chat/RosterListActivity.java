/*
 * Shows the chat list, with group chat rooms followed by roster contacts and ordered by
 * RosterEntryItem.compareTo. Creation, resume, roster add/delete/update callbacks and new-message
 * or roster-change broadcasts all lead to onDataChanged, which rebuilds the whole list with a
 * fresh adapter. Presence changes only redraw rows, because row icons are read live. The roster
 * listener is attached in onResume and removed in onPause, while the broadcast receiver lives from
 * onCreate to onDestroy. Taps and context menu actions open a group chat or a one-to-one
 * conversation, or remove or block a contact.
 */
package com.renladex.gsoclient.Chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.renladex.gsoclient.ClientUI.GSOClient;
import com.renladex.gsoclient.ClientUI.GSOListActivity;
import com.renladex.gsoclient.ClientUI.SearchCharActivity;
import com.renladex.gsoclient.Data.GSODataProvider;
import com.renladex.gsoclient.Data.MyCharacter;
import com.renladex.gsoclient.R;

import java.util.Collection;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.packet.Presence;

public class RosterListActivity extends GSOListActivity implements AdapterView.OnItemClickListener												   
{
	private RosterEntryListAdapter _aa = null;
	RosterEntryList _list = null;
	RosterListener _rosterListener = null;
	/**
	 * Created together with the activity, so it runs posted work on the main thread; roster
	 * callbacks post here before touching the list.
	 */
	private Handler _handler = new Handler();
	private RosterListMessageBroadcastReceiver _rosterListMessageBroadcastReceiver = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.roster_list);
        
        ListView lv = getListView();
        lv.setTextFilterEnabled(true);
        registerForContextMenu(lv);
        lv.setOnItemClickListener(this);
        
        // Builds _aa before the receiver below is constructed with it.
        onDataChanged();
        
        IntentFilter filter = new IntentFilter(GSOChatProvider.NEW_MESSAGE_NOTIFICATION);
        _rosterListMessageBroadcastReceiver = new RosterListMessageBroadcastReceiver(_aa);        
        this.registerReceiver(_rosterListMessageBroadcastReceiver, filter);
        
        filter = new IntentFilter(GSOChatProvider.ROSTER_CHANGE_NOTIFICATION);
        // The same receiver instance is registered for a second action; the single
        // unregisterReceiver in onDestroy removes both filters.
        this.registerReceiver(_rosterListMessageBroadcastReceiver, filter);
    }	
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		if (_rosterListener != null)
		{
			// Stops roster callbacks while the activity is hidden; onResume attaches the same
			// listener again.
			GSOChatProvider.getInstance().getRoster().removeRosterListener(_rosterListener);		
		}
	}

	@Override
	public void onResume() 
	{
		super.onResume();	
		
		setupChatStatusListener();
		// Rebuilds the list because roster callbacks were detached while paused, so changes in
		// that time were not seen.
		onDataChanged();		
		// Opening the list counts as reading every message; the unread state change is then
		// broadcast.
		GSOChatProvider.getInstance().setAllMessagesRead();		
		GSOChatProvider.getInstance().broadcastUnreadMessageStatusChanged();
	}
	
	@Override public void onDestroy()
	{
		unregisterReceiver(_rosterListMessageBroadcastReceiver);
		super.onDestroy();
	}
	
	private void setupChatStatusListener()
	{
		// The listener is created once and reused, so each resume adds the same object rather than
		// a new one.
		if (_rosterListener == null)
		{
			_rosterListener = new RosterListener() {
	
				@Override
				public void entriesAdded(Collection<String> arg0) 
				{
					_handler.post(new Runnable(){
						@Override
						public void run() {
							onDataChanged();
						}						
					});
				}
	
				@Override
				public void entriesDeleted(Collection<String> arg0) 
				{
					_handler.post(new Runnable(){
						@Override
						public void run() {
							onDataChanged();
						}						
					});	
				}
	
	
				@Override
				public void entriesUpdated(Collection<String> arg0) 
				{
					_handler.post(new Runnable(){
						@Override
						public void run() {
							onDataChanged();
						}						
					});					
				}
	
	
				@Override
				public void presenceChanged(Presence arg0) 
				{
					_handler.post(new Runnable(){
						@Override
						public void run() {
							// Presence only affects icons, which RosterEntryItem.image() reads
							// from the roster when each row is bound, so redrawing is enough
							// without a rebuild.
							_aa.notifyDataSetChanged();;
						}						
					});				
				}			
			};			
		}			
		GSOChatProvider.getInstance().getRoster().addRosterListener(_rosterListener);
	}
	
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
    {
	  getMenuInflater().inflate(R.menu.roster_item_context_menu, menu);
	  // The position indexes the adapter most recently built by onDataChanged.
	  RosterEntryItem context = _aa.getItem(((AdapterView.AdapterContextMenuInfo)menuInfo).position);
	  
	  MenuItem mi = menu.findItem(R.id.menu_remove);
	  // Remove is hidden for group chat rows.
	  if (context.isMUC()){
		  if (mi != null){
			  mi.setVisible(false);
		  }
	  }
    }	  
	  
	@Override  
    public boolean onContextItemSelected(MenuItem item) 
	{   
		RosterEntryItem entryItem = _aa.getItem(((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position);
			
		// For a group chat row, any menu choice opens the room, whichever item was picked.
		if (entryItem.isMUC()){
			ConversationActivity.launchMUC(this, this, entryItem.name(), entryItem.mucImage(), entryItem.text()); 
		} else {
			RosterEntry entry = entryItem.entry();
			
			// Only rows built from a RosterEntry carry an entry; group chat rows return null here.
			if (entry != null)
			{			
				switch (item.getItemId()) 
				{	
				case R.id.menu_remove:
					GSOChatProvider.getInstance().removeFromRoster(entry);
					break;
				case R.id.menu_block:
					GSOChatProvider.getInstance().blockContact(entry.getUser());
					break;
				case R.id.menu_chat:   
					ConversationActivity.launchConversation(this, this, entry.getUser());
					break;  
				}
			}
		}
      	return super.onContextItemSelected(item);
    } 
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		RosterEntryItem entryItem = _aa.getItem(position);
		
		// A group chat opens by room address, image URL and label, while a contact opens by user
		// address.
		if (entryItem.isMUC()){
			ConversationActivity.launchMUC(this, this, entryItem.name(), entryItem.mucImage(), entryItem.text());		
		} else {
			RosterEntry entry = entryItem.entry();
			
			if (entry != null)
			{			
				ConversationActivity.launchConversation(this, this, entry.getUser());			
			}	
		}
	}
	
	
	private class RosterListMessageBroadcastReceiver extends BroadcastReceiver
	{
		private RosterEntryListAdapter _aa = null;
		private Handler _handler = new Handler();
		
		public RosterListMessageBroadcastReceiver(RosterEntryListAdapter aa)
		{
			_aa = aa;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) 
		{			
			// Both branches post the same full rebuild to the receiver's own handler.
			if (intent.getAction() == GSOChatProvider.ROSTER_CHANGE_NOTIFICATION)
			{
				_handler.post(new Runnable(){
					@Override
					public void run() {
						onDataChanged();
					}
				});
			} else { // GSOChatProvider.NEW_MESSAGE_NOTIFICATION
				_handler.post(new Runnable(){
					@Override
					public void run() {
						onDataChanged();
					}
				});
			}
		}		
	}
	
	/**
	 * Discards the old list and adapter on each call. It adds group chat rows first, then one row
	 * per roster entry, then sorts and installs a new adapter. Items read friend status and
	 * last-message time when constructed, so rebuilding is how those values refresh.
	 */
	private void onDataChanged()
	{
		Roster roster = GSOChatProvider.getInstance().getRoster();
		Collection<RosterEntry> entries = roster.getEntries();
		 
		RosterEntryList _list = new RosterEntryList();
				
		MyCharacter mc = GSOClient.getInstance().myCharacter();
		// Without a current character, no group chat rows are added and the list holds only
		// contacts. The faction room's name is the faction short name on the conference host.
		if (mc != null)
		{
			_list.add(new RosterEntryItem(roster, getResources().getString(R.string.org_chat), mc.faction().shortName() + "@conference." + "chat.gameserver.example", mc.faction().smallImageUrl()));
			_list.add(new RosterEntryItem(roster, getResources().getString(R.string.global_chat), "global@conference.chat.gameserver.example", ""));
		}
					
		
		for (RosterEntry entry : entries) 
		{	
			_list.add(new RosterEntryItem(roster, entry));
		}	

		// A new adapter replaces _aa, so the menu and click handlers index into the latest sorted
		// list.
		_aa = new RosterEntryListAdapter(getApplicationContext(), R.layout.roster_list_item, _list);	
		_aa.sort();
		setListAdapter(_aa);
		_aa.notifyDataSetChanged();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.roster_secondary_menu, menu);		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Returns true for every item, including items not handled below.
		super.onOptionsItemSelected(item);
	    switch (item.getItemId()) {	      
	      case R.id.menu_search_char: 
	        SearchCharActivity.launch(this, this);	        
	        break;
	      case R.id.menu_blocked:
	        startActivity(new Intent(this, BlockedListActivity.class));
	        break;
	      case R.id.menu_switch_map: 
		    GSODataProvider.getInstance().closeSecondaryActivities();
		    break;	      
	    }
	    return true;
	}
}
