/*
 * Builds the marketplace list for the player's faction as a list fragment. Arguments choose which
 * plants it shows: those that can be bought, those that can be sold, or both. onDataChanged
 * rebuilds the credits line and the whole adapter, and it runs on resume, after each data call and
 * after each image download. When there is no character or no faction, the host activity is
 * closed. Taps and context-menu actions resolve the plant from the row position and open
 * MarketplaceItemActivity in buy or sell mode.
 */
package com.renladex.gsoclient.ClientUI;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.renladex.gsoclient.Data.EntityList;
import com.renladex.gsoclient.Data.GSODataCall;
import com.renladex.gsoclient.Data.GSODataError;
import com.renladex.gsoclient.Data.GSODataImageProvider;
import com.renladex.gsoclient.Data.GSODataProvider;
import com.renladex.gsoclient.Data.ItemGroup;
import com.renladex.gsoclient.Data.MyCharacter;
import com.renladex.gsoclient.Data.PlantClass;
import com.renladex.gsoclient.R;

import java.text.NumberFormat;

public class MarketplaceActivity extends GSOListFragment implements AdapterView.OnItemClickListener, IGSOImageCallback
{
	/**
	 * Keys of the boolean arguments read in onActivityCreated and written by
	 * MarketplaceTabActivity.
	 */
	public static String MODE_BUY = "buy";
	public static String MODE_SELL = "sell";
	
	/**
	 * Plant under the last context menu or tap, set from the adapter row each time.
	 */
	PlantClass _contextPlantClass;
	EntityList<PlantClass> _plantClassList;
	
	private boolean _buy = true;
	private boolean _sell = true;
	
	/** Something in the data changed, update the UI or give up */
	public void onDataChanged()
	{
		MyCharacter me = GSOClient.getInstance().myCharacter();
		if (me == null)
		{
			// No user context, close this activity
			finish();
		}
		else if (me.faction() != null)
		{
			// Refresh any player info
	        TextView credits = (TextView)findViewById(R.id.data);
	        // NumberFormat.getInstance() uses the default locale, so grouping separators follow
	        // the device settings.
	        credits.setText(NumberFormat.getInstance().format(me.credits()));
	        
			// Populate the list
	        EntityList<PlantClass>_plantClassList = GSODataProvider.getInstance().plantClassListForFaction(me.faction());
	        
	        // Make sure I have plant classes for wild plants I'm carrying which aren't in my faction
	        if (!me.faction().wild())
	        {
	        	EntityList<ItemGroup> items = me.items();
	        	for (ItemGroup ig: items)
	        	{
	        		if (ig.plantClass().wild() &&
	        				me.quantityInInventory(ig.plantClass()) > 0)
	        		{
	        			_plantClassList.add(ig.plantClass());
	        		}
	        	}
	        }
	        
	        Resources r = getResources();
		    ImageAndTextList list = new ImageAndTextList();
	        for (PlantClass p: _plantClassList)
	        {
	        	boolean add = false;
	        	// A plant is kept if either enabled mode applies to it: in the sell tab (_buy
	        	// false, _sell true), only plants with canSell() are listed.
	        	if (_buy && p.canBuy())
	        	{
	        		add = true;
	        	}
	        	if (_sell && p.canSell())
	        	{
	        		add = true;
	        	}
	        	
	        	if (add)
	        	{
		    		String item;
		    		// The last branch is reached only for plants that can be bought but not sold,
		    		// because a plant with neither flag never gets past the add check.
		    		if (p.canBuy() && p.canSell())
		    		{		    			
		    			item = String.format(r.getString(R.string.marketplace_item_format), p.name(), p.cost(), me.quantityInInventory(p));
		    		}
		    		else if (p.canSell())
		    		{
		    			item = String.format(r.getString(R.string.sell_marketplace_item_format), p.name(), p.cost(), me.quantityInInventory(p));
		    		}
		    		else
		    		{
			    		item = String.format(r.getString(R.string.buy_marketplace_item_format), p.name(), p.cost(), me.quantityInInventory(p));
		    		}
		    		// The small bitmap may be null on this pass; onImageDownloadComplete reruns
		    		// this method once it arrives.
		    		list.add(new ImageAndTextItem(item, 
							GSODataImageProvider.getInstance().asyncSmallBitmapForUrl(p.smallImageUrl(), this), p, p.getKey()));
	        	}
	        }
	        
	    	// A new adapter is built on every call, so the list always shows the current credits
	    	// and inventory counts.
	    	ImageAndTextAdapter aa = new ImageAndTextAdapter(getApplicationContext(), R.layout.plant_list_item, list);
	    	aa.sort();
			setListAdapter(aa);
			aa.notifyDataSetChanged();
	        
		}
		else
		{
			// No user context, close this activity
			finish();
		}
	}
	
	@Override
	public void onGSODataChanged(GSODataCall webCall, GSODataError.ERROR error)
	{
		super.onGSODataChanged(webCall, error);
		
		onDataChanged();
	}

	@Override
	public void onImageDownloadComplete(String url, Bitmap bitmap)
	{
		// Async image downloaded, refresh data
		onDataChanged();
	}
 
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return setContentView(inflater, container, R.layout.marketplace);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		Bundle b = getArguments();
		// Both modes default to true, so a fragment created without these arguments lists every
		// plant that can be bought or sold.
		_buy = b.getBoolean(MarketplaceActivity.MODE_BUY, true);
		_sell = b.getBoolean(MarketplaceActivity.MODE_SELL, true);
		
		ListView lv = getListView();
		lv.setTextFilterEnabled(true);
		registerForContextMenu(lv);
		lv.setOnItemClickListener(this);
		
        Button getCredits = (Button)findViewById(R.id.getcredits);
        getCredits.setOnClickListener(new View.OnClickListener(){
 	   	    public void onClick(View v)
		    {
 	   	    	// The credits button opens the purchase screen; the new balance appears when
 	   	    	// onResume rebuilds the list.
 	   	    	GSOUtils.LaunchActivity(PurchaseCreditsActivity.class);
		    }
		});
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		// Rebuilding on resume picks up a purchase or sale made in MarketplaceItemActivity.
		onDataChanged();
	}	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		getMenuInflater().inflate(R.menu.marketplace_item_context_menu, menu);
		ImageAndTextAdapter aa = (ImageAndTextAdapter)getListAdapter();
		_contextPlantClass = (PlantClass)aa.getEntity(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
		// Menu entries stay visible but are disabled when the plant can't be bought or sold.
		if (!_contextPlantClass.canBuy())
		{
			MenuItem item = menu.findItem(R.id.menu_purchase);
			if (item != null)
			{
				item.setEnabled(false);
			}
		}
		if (!_contextPlantClass.canSell())
		{
			MenuItem item = menu.findItem(R.id.menu_sell);
			if (item != null)
			{
				item.setEnabled(false);
			}
		}
	}	

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Every page of the tabs is handed the item: only the page shown acts on it.
		if (!getUserVisibleHint())
			return false;
		ImageAndTextAdapter aa = (ImageAndTextAdapter)getListAdapter();
		// The plant is looked up again from this item's menu info rather than relying on the field
		// set when the menu was built.
		_contextPlantClass = (PlantClass)aa.getEntity(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
		
		switch(item.getItemId()) {
        case R.id.menu_showinfo:
        	GSOUtils.LaunchActivity(this.getActivity(), this.getActivity(), PlantClassActivity.class, GSOClasses.ITEMCLASS.PLANTCLASS.id(), _contextPlantClass.id());
            break;	        
        case R.id.menu_purchase:
        	MarketplaceItemActivity.LaunchActivity(this.getActivity(), _contextPlantClass.id(), true); 
            break;
        case R.id.menu_sell:
        	MarketplaceItemActivity.LaunchActivity(this.getActivity(), _contextPlantClass.id(), false); 
            break;
        default:
            break;
        }
        
		// Returning true consumes the item so it is not handed further.
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		ImageAndTextAdapter aa = (ImageAndTextAdapter)getListAdapter();
		_contextPlantClass = (PlantClass)aa.getEntity(position);
		
		// Buying takes precedence when both modes are on, as with the default arguments, for a
		// plant that can be bought.
		if (_buy && _contextPlantClass.canBuy())
		{
			MarketplaceItemActivity.LaunchActivity(this.getActivity(), _contextPlantClass.id(), true);				
		}
		else if (_sell)
		{
			// Reached when buying is off or the plant can't be bought, for example a tap in the
			// sell tab.
			MarketplaceItemActivity.LaunchActivity(this.getActivity(), _contextPlantClass.id(), false);				
		}
	}

}
