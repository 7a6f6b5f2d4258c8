/*
 * Shows one plant class, found either from a link URI in the intent data or from an id in the
 * extras. onCreate fills in the fixed stats and badges once. onDataChanged redraws the parts that
 * depend on the player and can change: inventory count, purchase and plant buttons, and the large
 * image. It runs at the end of onCreate, on every data change and after every image download.
 */
package com.renladex.gsoclient.ClientUI;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renladex.gsoclient.Data.GSODataCall;
import com.renladex.gsoclient.Data.GSODataError;
import com.renladex.gsoclient.Data.GSODataImageProvider;
import com.renladex.gsoclient.Data.GSODataProvider;
import com.renladex.gsoclient.Data.MyCharacter;
import com.renladex.gsoclient.Data.Plant;
import com.renladex.gsoclient.Data.PlantClass;
import com.renladex.gsoclient.R;

public class PlantClassActivity extends GSOActivity implements IGSOImageCallback
{
	private PlantClass _class;
	/**
	 * Activity reference used by the purchase listener, where a bare this would mean the listener
	 * itself.
	 */
	private PlantClassActivity _this = this;

	public void onDataChanged()
	{
		final TextView inventoryLabel = (TextView) findViewById(R.id.inventoryLabel);
		final TextView inventory = (TextView) findViewById(R.id.inventory);
		
		final Button purchase = (Button) findViewById(R.id.purchase);
		final Button plant = (Button) findViewById(R.id.plant);		
		
		// The player is read again on each refresh, and if it is missing the screen closes.
		final MyCharacter me = GSOClient.getInstance().myCharacter();
    	if (me == null)
    	{
    		finish();
    	}
    	else
    	{
    		// Plant is hidden on every refresh, so it reappears only while the conditions below
    		// still hold.
    		plant.setVisibility(View.GONE);
    		// Only players of the class's own faction see inventory and can buy or plant; for
    		// others those rows are hidden.
    		if (_class.faction().equals(me.faction()))
    		{
    			inventoryLabel.setVisibility(View.VISIBLE);
    			inventory.setVisibility(View.VISIBLE);
    			if (_class.canBuy())
    			{
    				purchase.setVisibility(View.VISIBLE);
    				purchase.setOnClickListener(new OnClickListener()
    				{
						@Override
						public void onClick(View v)
						{
							MarketplaceItemActivity.LaunchActivity(_this, _class.id(), true);
						}
    				});
    			}
    			else
    			{
    				purchase.setVisibility(View.GONE);
    			}
    			
    			// The count comes from the player's inventory for this class; for example, 0 hides
    			// the plant button even when the class can be planted.
    			int quantity = me.quantityInInventory(_class);
    			inventory.setText(Integer.toString(quantity));
    			
    			if (_class.canPlant() && quantity > 0)
    			{
    				plant.setVisibility(View.VISIBLE);
	    			plant.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
					    	// The player and the item are read again at click time, so a stale
					    	// inventory does nothing rather than plant a missing item.
					    	MyCharacter me = GSOClient.getInstance().myCharacter();
					    	if (me != null)
					    	{
					    		Plant p = me.fetchItemGroup(_class).item();
					    		if (p != null)
					    		{
					    			GSODataProvider.getInstance().setActiveItem(p);
					    			GSOClient.getInstance().prepareToPlant();
					    		}
					    	}
						}
	    			});
    			}
    		}
    		else
    		{
    			inventoryLabel.setVisibility(View.GONE);
    			inventory.setVisibility(View.GONE);
    			purchase.setVisibility(View.GONE);
    		}
    		
        	// This lookup takes no callback; a null result leaves the image unchanged until a
        	// later refresh.
        	final Bitmap bg = GSODataImageProvider.getInstance().bitmapForUrl(_class.largeImageUrl());
			if (bg != null)
			{
				final ImageView image = (ImageView) findViewById(R.id.image);
				if (image != null)
				{
					image.setImageBitmap(bg);
				}
			}
    	}
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plantclass);
        
        _this = this;
        
    	// A link URI has priority: its id is parsed with the same prefix PlantActivity uses to
    	// linkify class names.
    	Uri data = getIntent().getData();
    	if (data == null)
    	{
	    	final Bundle b = getIntent().getExtras();
    		_class = GSODataProvider.getInstance().getPlantClass(GSOUtils.getId(b));
    	}
    	else
    	{
    		_class = GSODataProvider.getInstance().getPlantClass(GSOUtils.idFromLink(data.toString(), GSOUtils.pcPrefix));
    	}
    	
    	// An unresolved class closes the screen before any view is filled.
    	if (_class == null)
    	{
    		finish();
    		return;
    	}
    	
		final TextView name = (TextView) findViewById(R.id.name);
		final TextView desc = (TextView) findViewById(R.id.description);

		final TextView attack = (TextView) findViewById(R.id.attack);
		final TextView defense = (TextView) findViewById(R.id.defense);
    	
		attack.setVisibility(_class.canAttack() ? View.VISIBLE : View.GONE);
		attack.setOnClickListener(new OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				GSOHelpItems.HELPITEM.ATTACKPLANTS.showHelp();
			}
		});

		defense.setVisibility(_class.defense() > 0 ? View.VISIBLE : View.GONE);
		defense.setOnClickListener(new OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				GSOHelpItems.HELPITEM.HEALTH.showHelp();
			}
		});
		final ImageView can_conquer = (ImageView) findViewById(R.id.can_conquer);
		final ImageView can_defend = (ImageView) findViewById(R.id.can_defend);

		can_defend.setVisibility(_class.canShield() ? View.VISIBLE : View.GONE);
		can_defend.setOnClickListener(new OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				GSOHelpItems.HELPITEM.DEFENSEPLANTS.showHelp();
			}
		});

		can_conquer.setVisibility(_class.citadel() ? View.VISIBLE : View.GONE);
		can_conquer.setOnClickListener(new OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				GSOHelpItems.HELPITEM.CITADELPLANTS.showHelp();
			}
		});
		
		attack.setText(Integer.toString(_class.attack()));
		defense.setText(Integer.toString(_class.defense()));
		
		name.setText(_class.name());
		desc.setText(_class.description());
		
		onDataChanged();
    }
    
    @Override
	public void onGSODataChanged(GSODataCall webCall, GSODataError.ERROR error)
    {
    	// Any data change, whatever its command or error, triggers a full refresh.
    	super.onGSODataChanged(webCall, error);

    	onDataChanged();
	}
	
	@Override
	public void onImageDownloadComplete(String url, Bitmap bitmap)
	{
		onDataChanged();
	}
}
