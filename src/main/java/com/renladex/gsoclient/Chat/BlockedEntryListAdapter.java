/*
 * Feeds a BlockedEntryList to a ListView. Each row is inflated from the layout resource given to
 * the constructor and shows the entry's name in its R.id.text view. A holder kept in the view's
 * tag lets recycled rows skip the findViewById lookup. sort() reorders the shared list in place,
 * so the caller must notify the view afterwards.
 */
package com.renladex.gsoclient.Chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renladex.gsoclient.R;

import java.util.Collections;
import java.util.Comparator;

//=======================================================================================
//
// BlockedEntryListAdapter
// A class for managing a list of blocked contacts
//
//=======================================================================================

public class BlockedEntryListAdapter extends BaseAdapter {

	//-----------------------------------------------------------------------------------
	// Private Data
	//-----------------------------------------------------------------------------------
	
	//--
	// The list of blocked entries being displayed
	//--
	
	private BlockedEntryList _items = null;
	
	/**
	 * Taken from the context's system service once, then reused for every new row.
	 */
	private LayoutInflater _inflater;
	
	/**
	 * Row layout; it must contain a TextView with id R.id.text, or titleView stays null and
	 * getView fails.
	 */
	private int _viewResourceId;

	//-----------------------------------------------------------------------------------
	// Construction
	//-----------------------------------------------------------------------------------
	
	//--
	// Standard Constructor
	//--
	
	public BlockedEntryListAdapter(Context context, int viewResourceId, BlockedEntryList items) {
		// Only the reference is stored, so later changes to the caller's list show up here once
		// the adapter is notified.
		_items = items;
		_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_viewResourceId = viewResourceId;
	}

	//-----------------------------------------------------------------------------------
	// BaseAdapter/ListAdapter interface
	//-----------------------------------------------------------------------------------
	
	@Override
	public int getCount() {
		return _items.size();
	}

	@Override
	public BlockedEntryItem getItem(int position) {
		return _items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so an entry's id changes after sort().
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		BlockedEntryItemHolder holder;
		
		// A null convertView means there is no recycled row to reuse, so a new one is inflated and
		// its holder is attached.
		if (convertView == null) {
			//-- If necessary, create a new view to hold the blocked entry
			
			convertView = _inflater.inflate(_viewResourceId, null);
			
			holder = new BlockedEntryItemHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.text);
            // The holder rides on the view, so a recycled row gives back its TextView without
            // another lookup.
            convertView.setTag(holder);
		}
		else {
			// Recycled rows always come from the branch above, so their tag is a holder.
			holder = (BlockedEntryItemHolder) convertView.getTag();
        }
		BlockedEntryItem item = _items.get(position);

		holder.titleView.setText(item.name());
		
		return convertView;
	}
	
	/**
	 * Sorts the list in place by name through BlockedEntryItem.compareTo; the adapter does not
	 * notify itself.
	 */
	public void sort() {
		Collections.sort(_items, new Comparator< BlockedEntryItem> () {
			public int compare(BlockedEntryItem obj1, BlockedEntryItem obj2) {
				return obj1.compareTo(obj2);
			}
		  }
		);
		
	}
	
	//-----------------------------------------------------------------------------------
	// BlockedEntryItemHolder
	//-----------------------------------------------------------------------------------

    static class BlockedEntryItemHolder {
        public TextView titleView;
    }	
}
