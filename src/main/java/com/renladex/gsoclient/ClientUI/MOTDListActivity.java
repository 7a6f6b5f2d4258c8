/*
 * Lists every message from the data provider, newest id first, and opens the message screen for a
 * tapped row or through its context menu. On creation the list is copied into a field, then
 * wrapped in a freshly built adapter. Tapping a row and choosing the show-info item both pass
 * class id 0 and the message id, which MOTDActivity reads back.
 */
package com.renladex.gsoclient.ClientUI;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.renladex.gsoclient.Data.EntityList;
import com.renladex.gsoclient.Data.GSODataProvider;
import com.renladex.gsoclient.Data.Message;
import com.renladex.gsoclient.R;

import java.util.ArrayList;
import java.util.Comparator;

public class MOTDListActivity extends GSOListActivity implements AdapterView.OnItemClickListener
{
	/**
	 * Backing list owned by the adapter; the adapter's sort reorders this list in place.
	 */
	ArrayList<Message> _messageList = new ArrayList<Message>();
	
	/** Refresh the message list */
	private void refreshList()
	{
		EntityList<Message> messageList = GSODataProvider.getInstance().getMessages();
		
		// Cleared first so a second refresh does not append duplicates of messages already shown.
		_messageList.clear();
		for (Message msg: messageList)
		{
			_messageList.add(msg);
		}
		
    	ArrayAdapter<Message> aa = new ArrayAdapter<Message>(this, R.layout.motd_list_item, R.id.text, _messageList);
    	// Arguments are reversed, so ids sort in descending order: ids 3, 7, 5 become 7, 5, 3.
    	aa.sort(new Comparator<Message>(){
			@Override
			public int compare(Message obj1, Message obj2) {
				return Long.valueOf(obj2.id()).compareTo(obj1.id());
			}});
		setListAdapter(aa);
		aa.notifyDataSetChanged();		
	}	
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.motd_list);
		
		ListView lv = getListView();
		lv.setTextFilterEnabled(true);
		registerForContextMenu(lv);
		lv.setOnItemClickListener(this);
		
		refreshList();
	}

	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		getMenuInflater().inflate(R.menu.motd_context_menu, menu);
	}	

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		ArrayAdapter<Message> aa = (ArrayAdapter<Message>)getListAdapter();
		// The row is found from the position in the menu info, so the message is the one
		// long-pressed, not the one last tapped.
		Message context = aa.getItem(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
		
        switch(item.getItemId()) {
        case R.id.menu_showinfo:
        	GSOUtils.LaunchActivity(this, this, MOTDActivity.class, 0, context.id());
            break;
        default:
            break;
        }
        
		// The superclass result is returned even when show-info has already launched the activity.
		return super.onContextItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{

		Class<?> c = MOTDActivity.class;
		ArrayAdapter<Message> aa = (ArrayAdapter<Message>)getListAdapter();
		Message context = aa.getItem(position);
		
		GSOUtils.LaunchActivity(this, this, c, 0, context.id());
	}
}
