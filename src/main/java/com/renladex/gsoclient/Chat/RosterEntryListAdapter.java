package com.renladex.gsoclient.Chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renladex.gsoclient.Data.GSODataImageProvider;
import com.renladex.gsoclient.R;

import java.util.Collections;
import java.util.Comparator;

public class RosterEntryListAdapter extends BaseAdapter
{
	private LayoutInflater _inflater;
	
	static class RosterEntryItemHolder {
		public ImageView iconView;
		public TextView titleView;
		public TextView lastMessageView;
	}

	private RosterEntryList _items = null;
	private int _viewResourceId;
	
	public RosterEntryListAdapter(Context context, int viewResourceId, RosterEntryList users){
		_items = users;
		_inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_viewResourceId = viewResourceId;
	}

	@Override
	public int getCount() {
		return _items.size();
	}

	@Override
	public RosterEntryItem getItem(int position) {
		return _items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change whenever the list is re-sorted.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) 
	{
		RosterEntryItemHolder holder;
		View row = view;
		
		// Cache the View objects for the item into the ViewHolder
		// object, which is in turn stored in the tag of the View
		if (row == null) {

			// Rows are inflated without a parent, so the list view attaches them itself.
			row = _inflater.inflate(_viewResourceId, null);
			holder = new RosterEntryItemHolder();
			
			holder.iconView = (ImageView) row.findViewById(R.id.image);
			holder.titleView = (TextView) row.findViewById(R.id.text);
			holder.lastMessageView = (TextView) row.findViewById(R.id.lastmessage);
			row.setTag(holder);
		}
		else 
		{        	
			holder = (RosterEntryItemHolder)row.getTag();
		}

		RosterEntryItem item = _items.get(position);
		// Assign the appropriate data from the roster item
		int image = item.image();
		// Zero means the row wants a URL-based bitmap. Until it is there the row shows the app icon,
		// not what a recycled view showed.
		if (image != 0){
			holder.iconView.setImageResource(image);
		} else {
			Bitmap bmp = GSODataImageProvider.getInstance().smallBitmapForUrl(item.mucImage());
			if (bmp != null){
				holder.iconView.setImageBitmap(bmp);
			} else {
				holder.iconView.setImageResource(R.drawable.icon);
			}
		}
		
		holder.titleView.setText(item.text());			
		holder.lastMessageView.setText(item.lastMessage());
        return row;
	}
	
	/**
	 * Sorts the shared list in place using RosterEntryItem.compareTo: group chats first, then
	 * newest message. Callers must call notifyDataSetChanged afterwards.
	 */
	public void sort() 
	{
		Collections.sort(_items, new Comparator<RosterEntryItem>() {
			@Override
			public int compare(RosterEntryItem obj1, RosterEntryItem obj2) 
			{
				return obj1.compareTo(obj2);
			}
		});	
	}
}
