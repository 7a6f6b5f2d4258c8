package com.renladex.gsoclient.ClientUI;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.renladex.gsoclient.Data.GSODataCall;
import com.renladex.gsoclient.Data.GSODataError;
import com.renladex.gsoclient.Data.GSODataImageProvider;
import com.renladex.gsoclient.Data.GSODataProvider;
import com.renladex.gsoclient.Data.ItemGroup;
import com.renladex.gsoclient.Data.MyCharacter;
import com.renladex.gsoclient.R;

import java.text.NumberFormat;
import java.util.List;

/**
 * Implements IGSOImageCallback so that each small icon finishing its download rebuilds the list
 * through onImageDownloadComplete.
 */
public class InventoryActivity extends GSOListActivity implements IGSOImageCallback
{
	/* 
	 * When called with no parameters, the Inventory displays a list of Items, and allows
	 * the user to look at details of the item.
	 * If called with the plant class in the intent parameter "class", only plantable items
	 * are shown, and selecting one prepares it for planting.
	 */
    
	List<ItemGroup> _items;
	private GSOClasses.ITEMCLASS _itemClass;
	ItemGroup _contextItem;		// item indexed by long-press context menu
	Dialog _dialog = null;

	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
   		setContentView(R.layout.inventory);
   		// Must come after setContentView, because onDataChanged looks up R.id.data and
   		// R.id.dataLabel in this layout.
   		onDataChanged();	// fills the list
   		
   		ListView lv = getListView();
   		registerForContextMenu(lv);
        lv.setOnItemClickListener(new OnItemClickListener());
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Rebuilds the list on every return to the activity, since the character's items or
		// credits may have changed elsewhere.
		onDataChanged();
	}

	
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu,
     * android.view.View, android.view.ContextMenu.ContextMenuInfo)
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
    {
		ImageAndTextAdapter aa = (ImageAndTextAdapter)this.getListAdapter();
		_contextItem = (ItemGroup)aa.getEntity(((AdapterView.AdapterContextMenuInfo)menuInfo).position);

		getMenuInflater().inflate(R.menu.inventory_context_menu, menu);
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) 
    {
		ImageAndTextAdapter aa = (ImageAndTextAdapter)this.getListAdapter();
		_contextItem = (ItemGroup)aa.getEntity(((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position);
      	
    	switch (item.getItemId())
    	{
			case R.id.menu_showinfo:
				showInfo(_contextItem.plantClass().id());
				break;
				
			case R.id.menu_plant:
				plantSelectedPlant();
				break;
    	}
    	
    	// Cleared after the action. showInfo and plantSelectedPlant read the item before this
    	// line, so neither sees null.
    	_contextItem = null;
    	return super.onContextItemSelected(item);
    }

    @Override
    public void onGSODataChanged(GSODataCall webCall, GSODataError.ERROR error)
    {
    	super.onGSODataChanged(webCall, error);
    	onDataChanged();
    }
    
    /*******************************************************************
     * 
     * Drawing routines
     * 
     *******************************************************************/
    private boolean chooser = false;      // true if activity called as a 'chooser'
    public void onDataChanged()
    {
		MyCharacter me = GSOClient.getInstance().myCharacter();
		// With no character loaded there is nothing to list, so the activity closes.
		if (me != null)
		{
			// Fill the text fields
			_items = me.items();
			
			TextView credits = (TextView)findViewById(R.id.data);
			TextView creditsLabel = (TextView)findViewById(R.id.dataLabel);
			credits.setText(NumberFormat.getInstance().format(me.credits()));

			/*
			 * If called with no parameters, just show details of the inventory.
			 * If called with the plant class, display only plantable items. Also,
			 * note that the user is selecting an item.
			 */
			Bundle b = getIntent().getExtras();
			if (b != null)
			{
				// getInt returns 0 when "class" is missing. Any value other than the plant class
				// id shows the full inventory.
				int classId = b.getInt(GSOUtils.bundleClass);
				if (classId == GSOClasses.ITEMCLASS.PLANT.id())
				{
					_itemClass = GSOClasses.ITEMCLASS.PLANT;
					_items = me.plantableItems();
					// Once set, chooser stays true for this instance. Later refreshes never reset
					// it.
					chooser = true;
					credits.setVisibility(View.INVISIBLE);
					creditsLabel.setVisibility(View.VISIBLE);
					creditsLabel.setText(R.string.plant_seed_title);
				}
				else
				{
					credits.setVisibility(View.VISIBLE);
					creditsLabel.setVisibility(View.VISIBLE);					
				}
			}
			// Fill the list things.
			ImageAndTextList list = new ImageAndTextList();
			for (ItemGroup ig : _items)
			{
				// Passing this registers the activity for the download callback. Each finished
				// image then triggers a full rebuild.
				Bitmap bmap = GSODataImageProvider.getInstance().asyncSmallBitmapForUrl(ig.smallImageUrl(),this);
				list.add(new ImageAndTextItem(ig.toString(), bmap, ig, ig.getKey()));
			}
			ImageAndTextAdapter aa = new ImageAndTextAdapter(getApplicationContext(), R.layout.inventory_list_item, list); 
			// Sorting happens before the adapter is attached. Click and context-menu positions are
			// resolved by getEntity against this sorted order.
			aa.sort();	// force sort
			this.setListAdapter(aa);
	        aa.notifyDataSetChanged();
		}
		else		// I'm confused! How did I get here without being logged in?
			finish();
    }

    /*
     * We have downloaded an updated image...re-run onDataChanged to set the image
     * properly in the list
     */
    public void onImageDownloadComplete(String url, Bitmap bitmap)
    {
    	// Every completed download rebuilds the whole list, not just the one row.
    	onDataChanged();
    }
    /************************************************************
     * 
     * Utility routines to do some action with the current item
     * 
     ************************************************************/

    
    private void plantSelectedPlant()
    {
        // Relies on _contextItem being set. Both callers assign it from the adapter just before
        // this runs.
        GSODataProvider.getInstance().setActiveItem(_contextItem.item());
        GSOClient.getInstance().prepareToPlant();
    }
    private void showInfo(long id)
	{
		// View information about the plant
        GSOUtils.LaunchActivity(this, this, PlantClassActivity.class, GSOClasses.ITEMCLASS.PLANTCLASS.id(), id);		
	}
    
	private class OnItemClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			ImageAndTextAdapter aa = (ImageAndTextAdapter)getListAdapter();
			_contextItem = (ItemGroup)aa.getEntity(position);

			if (chooser)
			{
				doChooser();
			}
			else
			{
				showInfo(_contextItem.plantClass().id());
			}
		}
    };
    private void doChooser()
    {
    	// _itemClass is only set together with chooser, so it is non-null here. Only PLANT has an
    	// action, and other classes do nothing.
    	switch(_itemClass)
    	{
    		case PLANT:
    			plantSelectedPlant();
    			break;	
    	}
    }
}
