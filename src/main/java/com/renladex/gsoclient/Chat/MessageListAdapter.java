/*
 * Backs a list view with the messages of one ChatHistory, one row per message, showing the
 * sender's name in bold and the text, preceded by the local time when the showchattimes preference
 * is on. Rows reuse recycled views through a holder kept in each view's tag, and sort orders the
 * history by timestamp in place.
 */
package com.renladex.gsoclient.Chat;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renladex.gsoclient.ClientUI.GSOClient;
import com.renladex.gsoclient.R;

import java.util.Collections;
import java.util.Comparator;

public class MessageListAdapter extends BaseAdapter {
    private boolean _showTimestamp = false;
    private static final String _prefShowTimestamp = "showchattimes";
    private ChatHistory _items = null;
    private int _viewResourceId = 0;
    private LayoutInflater _inflater;
    
    public MessageListAdapter(Context context, int textViewResourceId, ChatHistory items) {
        _items = items;
        _viewResourceId = textViewResourceId;
    	_inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// Read once at construction, so a changed preference takes effect only in a new adapter.
    	_showTimestamp = PreferenceManager.getDefaultSharedPreferences(GSOClient.getInstance()).getBoolean(_prefShowTimestamp, false);
    }
    
    @Override
    public int getCount() {
    	return _items.size();
    }
    
    @Override
    public Object getItem(int position) {
    	return _items.get(position);
    }
    
    @Override
    public long getItemId(int position) {
    	// The position doubles as the id, so ids do not follow a message when the list is sorted.
    	return position;
    }
    
    private class MessageTextHolder {
    	private TextView textView;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	MessageTextHolder holder;
    	// Views inflated here always get a holder tag, so recycled rows skip findViewById.
    	if (convertView == null) {
    		convertView = _inflater.inflate(_viewResourceId, null);
    		holder = new MessageTextHolder();
    		holder.textView = (TextView) convertView.findViewById(R.id.chatline);
			convertView.setTag(holder);
    	} else {
    		holder = (MessageTextHolder) convertView.getTag();
    	}
    	
		MessageText item = _items.get(position);
		SpannableStringBuilder sb = new SpannableStringBuilder();
		if (_showTimestamp) {
			// toLocaleString formats the date in the device's locale.
			sb.append(item.timestamp().toLocaleString() + " - ");
		}
		// The sender in bold; names and text are escaped, so they show as written.
		sb.append(Html.fromHtml("<b>" + TextUtils.htmlEncode(item.friendlyName()) + ":</b> " + TextUtils.htmlEncode(item.message())));
		holder.textView.setText(sb);
		
		return convertView;
    }
    
    public void sort() {
        // Sorts the backing history itself, oldest first; the list is not redrawn until
        // notifyDataSetChanged is called.
        Collections.sort(_items, new Comparator<MessageText>() {
            @Override
            public int compare(MessageText obj1, MessageText obj2) {
                return obj1.timestamp().compareTo(obj2.timestamp());
            }
        });
    }
}
