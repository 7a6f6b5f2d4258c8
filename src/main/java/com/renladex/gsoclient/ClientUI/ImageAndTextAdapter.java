/*
 * Shows an ImageAndTextList in a list view, each row holding an item's bitmap and text. The texts
 * and bitmaps are copied into two parallel arrays that getCount, getItem and getView read, while
 * ids and entities are read from the item list itself. sort reorders the item list and copies the
 * arrays again, so index i means the same item everywhere.
 */
package com.renladex.gsoclient.ClientUI;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renladex.gsoclient.Data.Entity;
import com.renladex.gsoclient.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ImageAndTextAdapter extends ArrayAdapter<String> {

    ImageAndTextList _items = null;
    protected ArrayList<String> _strings = new ArrayList<String>();
    protected ArrayList<Bitmap> _bitmaps = new ArrayList<Bitmap>();
    private LayoutInflater _inflater;
    private int _viewResourceId;
    
    public ImageAndTextAdapter(Context context, int textViewResourceId,
                    ImageAndTextList objects) {
            // The base class gets its own copy of the texts, but the overrides below read _strings
            // instead.
            super(context, textViewResourceId, objects.strings());

            _items = objects;
            _inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Has to run after _items is set, since it reads from it.
            refreshInternalArrays();
            _viewResourceId = textViewResourceId;
    }

    private void refreshInternalArrays()
    {
            _strings.clear();
            _bitmaps.clear();
            for (ImageAndTextItem obj : _items)
            {
                    _strings.add(obj.text());
                    _bitmaps.add(obj.image());
            }

    }

    public int getCount() {
            return _strings.size();
    }

    public String getItem(int position) {
            return _strings.get(position);
    }

    public long getItemId(int position) {
            // The row id is the item's key, not its position.
            return _items.get(position).key();
    }
    
    public Entity getEntity(int position)
    {
    	return _items.get(position).entity();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is not reused, so each call inflates a new row.
            View v = _inflater.inflate(_viewResourceId, null);
            
            ImageView iv = (ImageView) v.findViewById(R.id.image);
            iv.setImageBitmap(_bitmaps.get(position));

            TextView tv = (TextView) v.findViewById(R.id.text);
            tv.setText(_strings.get(position));

            return v;
    }
    
    public void sort()
    {
            Collections.sort(_items, new Comparator<ImageAndTextItem>() {

                    public int compare(ImageAndTextItem obj1, ImageAndTextItem obj2) {
                            return obj1.compareTo(obj2);
                    }

            });

            // The arrays are refreshed but the view is not notified, so the new order shows only
            // after the adapter is notified.
            refreshInternalArrays();
    }
}
