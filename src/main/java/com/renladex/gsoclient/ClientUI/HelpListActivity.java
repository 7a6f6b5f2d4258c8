/*
 * Lists help items sorted with the tutorial entry first and the rest by their text. By default it
 * shows every item; started through launchHelpList, it shows only the items linked from one base
 * item. The list is rebuilt on create and on every resume. Tapping an entry either starts the
 * tutorial or shows that item's help, then closes the list.
 */
package com.renladex.gsoclient.ClientUI;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.renladex.gsoclient.ClientUI.GSOHelpItems.HELPITEM;
import com.renladex.gsoclient.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class HelpListActivity extends GSOListActivity implements AdapterView.OnItemClickListener
{
	ArrayList<HELPITEM> _helpList = new ArrayList<HELPITEM>();
	/**
	 * Extra key for the base item's id; when it is absent the default of -1 selects the full list.
	 */
	private static final String BASE_ITEM = "item";
	
	public static void launchHelpList(Activity act, Context ctx, HELPITEM item)
	{
		Bundle b = new Bundle();
		b.putLong(BASE_ITEM, item.id());
		GSOUtils.LaunchActivity(act, ctx, HelpListActivity.class, b);
	}
	
	private void refreshList()
	{
		List<HELPITEM> list = GSOHelpItems.helpList();
		long id = getIntent().getExtras().getLong(BASE_ITEM, -1);
		// An id that matches no item also falls back to the full list.
		if (id >= 0)
		{
			HELPITEM item = HELPITEM.fromId(id);
			if (item != null)
				list = item.links();
		}
		
		// The adapter is built on _helpList, and its sort reorders that list in place.
		_helpList.clear();
        for (HELPITEM n : list) {
            _helpList.add(n);
        }
        
        ArrayAdapter<HELPITEM> aa = new ArrayAdapter<HELPITEM>(this, R.layout.help_list_item, R.id.text, _helpList);
        aa.sort(new Comparator<HELPITEM>() {
        	
		@Override
		public int compare(HELPITEM obj1, HELPITEM obj2) {
			// Tutorial always comes first
			if (obj1 == HELPITEM.TUTORIAL)
				return -1;
			if (obj2 == HELPITEM.TUTORIAL)
				return 1;
			
			// Other items sort by toString, which is also the text the rows display.
			return obj1.toString().compareTo(obj2.toString());
        }
        });
        setListAdapter(aa);
        aa.notifyDataSetChanged();
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.help_list);
        
        ListView lv = getListView();
        
        // Intercept list item selection events
        lv.setTextFilterEnabled(true);
        lv.setOnItemClickListener(this);
        
        refreshList();
    }
    
    @Override 
    public void onResume()
    {
    	super.onResume();
    	refreshList();
    }
    
    public void onItemClick(AdapterView<?> a, View v, int position, long id) {
    	@SuppressWarnings("unchecked")
		ArrayAdapter<HELPITEM> aa = (ArrayAdapter<HELPITEM>) getListAdapter();
    	// The position is an index into the sorted adapter, not into the source list.
    	HELPITEM item = aa.getItem(position);
    	if (item == HELPITEM.TUTORIAL)
    		GSOHelpItems.startTutorial();
    	else
    		item.showHelp();
    	finish();
    }
}
