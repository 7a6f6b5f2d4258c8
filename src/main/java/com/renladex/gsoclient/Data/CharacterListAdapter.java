/*
 * Feeds a list view with one row per character, showing the character's name and its faction's
 * small icon. The adapter keeps the caller's list by reference, so getCount, getItem and getView
 * all read that same live list, and sort reorders it in place for the caller as well. Rows are
 * recycled through a holder stored as the view's tag, so findViewById runs only when a row is
 * first inflated.
 */
package com.renladex.gsoclient.Data;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renladex.gsoclient.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CharacterListAdapter extends BaseAdapter {

    private ArrayList<Character> _items = null;
    private LayoutInflater _inflater;
    private int _viewResourceId;

    public CharacterListAdapter(Context context, int aViewResourceId,
                                ArrayList<Character> aItems) {
        _items = aItems;
        _inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _viewResourceId = aViewResourceId;
    }

    @Override
    public int getCount() {
        return _items.size();
    }

    @Override
    public Character getItem(int i) {
        return _items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Row ids come from the entity id rather than the position, so a row's id stays with its
        // character when the list is sorted.
        return _items.get(i).id();
    }

    @Override
    public View getView(final int position, final View convertView,
                        final ViewGroup parent) {
        RosterEntryItemHolder holder = null;
        View vi = convertView;

        // A null convertView means no recycled row is available; a reused row already carries the
        // holder that this branch set as its tag.
        if (convertView == null) {
            vi = _inflater.inflate(_viewResourceId, null);

            holder = new RosterEntryItemHolder();
            holder.iconView = (ImageView) vi.findViewById(R.id.image);
            holder.titleView = (TextView) vi.findViewById(R.id.text);

            vi.setTag(holder);
        }
        else {
            holder = (RosterEntryItemHolder) vi.getTag();
        }

        Character character = _items.get(position);
        holder.titleView.setText(character.name());

        // The icon comes from the character's faction small image. A recycled row whose bitmap
        // the provider does not return yet shows no icon rather than the previous character's.
        Bitmap bmap = GSODataImageProvider.getInstance().smallBitmapForUrl(character.faction().smallImageUrl());
        if (bmap != null) {
            holder.iconView.setImageBitmap(bmap);
        }
        else {
            holder.iconView.setImageDrawable(null);
        }

        return vi;
    }

    public void sort() {
        // The order comes entirely from Character.compareTo, and the list passed to the
        // constructor is reordered in place.
        Collections.sort(_items, new Comparator<Character>() {

            @Override
            public int compare(final Character aObj1, final Character aObj2) {
                return aObj1.compareTo(aObj2);
            }
        });
    }

    /**
     * Caches a row's two child views so that rebinding a recycled row skips the view lookups.
     */
    static class RosterEntryItemHolder {
        public ImageView iconView;
        public TextView titleView;
    }
}
