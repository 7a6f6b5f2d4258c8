/*
 * Shows the user's notifications in a list sorted by time, backed by a copy of the data provider's
 * notification list. onCreate shows cached entries at once. When the cache is empty or the
 * provider reports new notifications, it also schedules a fetch. The data-changed callback then
 * rebuilds the list on success or shows the error state. Tapping an item, or choosing show-info
 * from its context menu, opens NotificationActivity with that notification's id.
 */
package com.renladex.gsoclient.ClientUI;

import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.renladex.gsoclient.Data.EntityList;
import com.renladex.gsoclient.Data.GSOCallCommands;
import com.renladex.gsoclient.Data.GSODataCall;
import com.renladex.gsoclient.Data.GSODataError;
import com.renladex.gsoclient.Data.GSODataProvider;
import com.renladex.gsoclient.Data.Notification;
import com.renladex.gsoclient.R;

import java.util.ArrayList;
import java.util.Comparator;

public class NotificationListActivity extends GSOListActivity implements OnItemClickListener {
    /**
     * Backing array for the adapter; refreshList clears and refills it in place.
     */
    ArrayList<Notification> _notificationList = new ArrayList<Notification>();

    private Handler _handler = new Handler();
    /**
     * Asks the provider to fetch notifications. onCreate posts it through _handler, and the result
     * arrives in onGSODataChanged.
     */
    private Runnable ListNotificationTask = new Runnable() {
        public void run() {
           GSODataProvider.getInstance().listMyNotifications();
        }
    };

	private void refreshList() {
    	EntityList<Notification> notificationList = GSODataProvider.getInstance().myNotifications();
    	
    	_notificationList.clear();
    	for(Notification n : notificationList) _notificationList.add(n);
    	setListState((_notificationList.size() == 0) ? LIST_STATE.EMPTY : LIST_STATE.FILLED);
    	
		ArrayAdapter<Notification> adapter = new ArrayAdapter<Notification>
		(this, R.layout.notification_list_item, R.id.text, _notificationList);

		// Sorted newest first, those without a time last. Positions in the list follow this order,
		// not the provider's order.
		adapter.sort(new Comparator<Notification>(){
			@Override
		    public int compare(Notification obj1, Notification obj2) {
			    // With null times, obj1 null and obj2 set gives 1 - 0 = 1, placing obj1 after.
			    // obj2 null alone gives -1, and both null give 0, so they count as equal.
			    if (obj1.time() == null || obj2.time() == null)
			    	return (obj1.time() == null ? 1 : 0) - (obj2.time() == null ? 1 : 0);
		        // ## Descending order
			    return obj2.time().compareTo(obj1.time());
		    }
		});
		
		setListAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
	
    @Override
    public void onGSODataChanged(GSODataCall webCall, GSODataError.ERROR error)
    {
        super.onGSODataChanged(webCall, error);
        
        // Other commands go only to the superclass; this list reacts just to the notification
        // fetch.
        if(webCall.getCmd() == GSOCallCommands.COMMAND.LISTMYNOTIFICATIONS) {
            if(error == GSODataError.ERROR.SUCCESS) {
        		refreshList();
        	}
        	else {
        		setListState(LIST_STATE.ERROR);
        	}
        }
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_list);

		ListView view = getListView();
		view.setTextFilterEnabled(true);
		registerForContextMenu(view);
		view.setOnItemClickListener(this);

		refreshList();
		
		// refreshList above has already shown any cached entries. FETCHING replaces that state
		// until the callback arrives, and the fetch is posted to run 100 ms later rather than
		// inside onCreate.
		if(GSODataProvider.getInstance().myNotifications().size() == 0
				|| GSODataProvider.getInstance().newNotifications()) {
			setListState(LIST_STATE.FETCHING);
			_handler.postDelayed(ListNotificationTask, 100);
		}
	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.notification_context_menu, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		@SuppressWarnings("unchecked")
		ArrayAdapter<Notification> adapter = (ArrayAdapter<Notification>)getListAdapter();
		// The menu position indexes the sorted adapter, not the provider's list, so the item is
		// taken from the adapter.
		Notification contextNot = adapter.getItem(((AdapterContextMenuInfo) item.getMenuInfo()).position);
		
		switch(item.getItemId()) {
		case R.id.menu_showinfo:
			GSOUtils.LaunchActivity(this, this, NotificationActivity.class, 0, contextNot.id());
			break;
		}
		
		// The superclass result is returned even after menu_showinfo has been handled.
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Class<NotificationActivity> activityClass = NotificationActivity.class;
		
		@SuppressWarnings("unchecked")
		ArrayAdapter<Notification> adapter = (ArrayAdapter<Notification>)getListAdapter();
		// The position is resolved through the adapter for the same reason as in the context menu.
		Notification contextNot = adapter.getItem(position);
		
		GSOUtils.LaunchActivity(this, this, activityClass, 0, contextNot.id());
	}
}
