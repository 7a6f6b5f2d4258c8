/*
 * Lets the player buy or sell a chosen quantity of one plant class and shows the running total.
 * LaunchActivity packs the plant id and a buy/sell flag, and onCreate reads them back. onCreate
 * wires the buttons and a text watcher on the quantity field, and every edit, image download or
 * creation reruns onDataChanged. That method parses the quantity into _quantity and enables or
 * disables the buttons; the action button then sends that stored quantity to the data provider.
 * The screen closes once a purchase or sale call reports back.
 */
package com.renladex.gsoclient.ClientUI;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renladex.gsoclient.Data.GSODataCall;
import com.renladex.gsoclient.Data.GSODataError;
import com.renladex.gsoclient.Data.GSODataImageProvider;
import com.renladex.gsoclient.Data.GSODataProvider;
import com.renladex.gsoclient.Data.MyCharacter;
import com.renladex.gsoclient.Data.PlantClass;
import com.renladex.gsoclient.R;

public class MarketplaceItemActivity extends GSOActivity implements IGSOImageCallback
{	
	PlantClass _class;
	/**
	 * Holds the last parsed quantity; the initial 1 is replaced on the first onDataChanged pass
	 * with whatever the field holds.
	 */
	private int _quantity = 1;
	private boolean _buying = true;
	
	public static void LaunchActivity(Activity caller, long id, boolean buying)
	{
		Bundle b = new Bundle();
		GSOUtils.populateBundleWithIds(b, GSOClasses.ITEMCLASS.PLANTCLASS.id(), id);
		// Read back in onCreate under the same key.
		b.putBoolean("buying", buying);
		
		GSOUtils.LaunchActivity(caller, caller, MarketplaceItemActivity.class, b);
	}
	
	/** Something in the data changed, update the UI or give up */
	public void onDataChanged()
	{
		Button action = (Button)findViewById(R.id.action);
		Button sellAll = (Button)findViewById(R.id.sellAll);
		EditText quantity = (EditText)findViewById(R.id.quantity);
		TextView totalPrice = (TextView)findViewById(R.id.cost);

		// Safety check - do we have a character or are we dead?
		MyCharacter me = GSOClient.getInstance().myCharacter();
		if (me == null)
		{
			// No user context, close this activity
			finish();
		}
		else
		{
	    	// Parse the quantity entered
	    	try
	    	{
	    		// An empty or non-numeric field throws here and is treated as zero, which disables
	    		// the action button further down.
	    		_quantity = Integer.parseInt(quantity.getText().toString());	    		
	    	}
	    	catch (NumberFormatException e)
	    	{
	    		// An invalid entry counts as zero
	    		_quantity = 0;
	    	}
	    	if (_quantity < 0)
	    	{
	    		_quantity = 0;
	    		// Rewriting the field fires the text watcher, so onDataChanged runs once more and
	    		// reads "0", which is not negative, so it stops there.
	    		quantity.setText(Integer.toString(_quantity));
	    	}
	    	
			// Total cost
			long tc = _class.cost() * _quantity;
			// For example, a cost of 25 and a quantity of 4 gives a total of 100.
			totalPrice.setText(String.format(getResources().getString(R.string.value_credits), tc));
				
			// Disable the action for invalid data
			boolean enable = true;
			if (_buying)
			{
				// Make sure I can afford it
				if (tc > me.credits())
				{
					enable = false;
				}
				sellAll.setVisibility(View.GONE);
			}
			else
			{
				// Make sure I have the plants
				int quantityInInventory = me.quantityInInventory(_class);
				// Selling more than the player holds is blocked: with 3 in inventory, a quantity
				// of 4 disables the action.
				if (_quantity > quantityInInventory)
				{
					enable = false;
				}
				sellAll.setVisibility(View.VISIBLE);
				// Sell-all is only usable when the player holds at least one of these plants.
				sellAll.setEnabled(quantityInInventory > 0);
			}
	    	
			// A quantity of zero disables the action in both modes, whatever the checks above
			// decided.
			if (_quantity == 0)
			{
				enable = false;
			}
	    	action.setEnabled(enable);
	    	
			Bitmap bg = GSODataImageProvider.getInstance().asyncBitmapForUrl(_class.largeImageUrl(), this);
	    	if (bg != null)
	    	{
	    		ImageView image = (ImageView)findViewById(R.id.image);
	    		if (image != null)
	    		{
	    			image.setImageBitmap(bg);
	    		}
	    	}
		}
		
	}
	
	@Override
	public void onImageDownloadComplete(String url, Bitmap bitmap)
	{
		onDataChanged();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.marketplaceitem);

		Bundle b = getIntent().getExtras();
		_class = GSODataProvider.getInstance().getPlantClass(GSOUtils.getId(b));
		// A missing flag reads as false here, which selects sell mode.
		_buying = b.getBoolean("buying");
		
		// Returning right after finish() keeps onDataChanged from ever running with a null _class.
		if (_class == null)
		{
			// No instancing class or invalid data, close this activity
			finish();
			return;
		}
		
		// Populate the UI
        TextView name = (TextView)findViewById(R.id.name);
        name.setText(_class.name());
        
        TextView costEach = (TextView)findViewById(R.id.costEach);
        costEach.setText(String.format(getResources().getString(R.string.value_credits), _class.cost()));
        
        TextView costEachLabel = (TextView)findViewById(R.id.costEachLabel);
        TextView costLabel = (TextView)findViewById(R.id.costLabel);
        
        // User action causes purchase or sell of the plants and closes this dialog
        Button action = (Button)findViewById(R.id.action);
        action.setOnClickListener(new View.OnClickListener(){
 	   	    public void onClick(View v)
		    {
 	   	    	if (_buying)
 	   	    	{
 	   	    		// Sends _quantity as last parsed by onDataChanged, which the text watcher
 	   	    		// keeps up to date with the field.
 	   	    		GSODataProvider.getInstance().purchasePlant(_class, _quantity);
 	   	    	}
 	   	    	else
 	   	    	{
 	   	    		GSODataProvider.getInstance().sellPlant(_class, _quantity);
 	   	    	}
		    }
		});
        if (_buying)
        {
        	action.setText(R.string.buy);
        	costEachLabel.setText(R.string.marketplace_buy_costeach);
        	costLabel.setText(R.string.marketplace_buy_cost);
        }
        else
        {
        	action.setText(R.string.sell);
        	costEachLabel.setText(R.string.marketplace_sell_costeach);
        	costLabel.setText(R.string.marketplace_sell_cost);
        }
        
        Button sellAll = (Button)findViewById(R.id.sellAll);
        sellAll.setOnClickListener(new View.OnClickListener(){
 	   	    public void onClick(View v)
		    {
 	   	    	if (!_buying)
 	   	    	{
 	   	    		MyCharacter me = GSODataProvider.getInstance().myCharacter();
 	   	    		if (me != null)
 	   	    		{
 	   	    			// Sells the full inventory count, read when the button is pressed, not the
 	   	    			// typed quantity.
 	   	    			GSODataProvider.getInstance().sellPlant(_class, me.quantityInInventory(_class));
 	   	    		}
 	   	    	}
		    }
		});
        
        // User cancellation - close this dialog
        Button cancel = (Button)findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener(){
 	   	    public void onClick(View v)
		    {
		    	finish();
		    }
		});
        
        // Listeners for user input in quantity and to update the UI
        EditText quantity = (EditText)findViewById(R.id.quantity);
        quantity.addTextChangedListener(new TextWatcher(){
				@Override
				public void afterTextChanged(Editable s)
				{
			    	// Each edit re-parses the quantity and updates the total and button states.
			    	onDataChanged();
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after){}
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count){}
			});

        
        // Fill in the UI
        onDataChanged();
	}
	
	@Override
	public void onGSODataChanged(GSODataCall webCall, GSODataError.ERROR error)
	{
		super.onGSODataChanged(webCall, error);
		
		// The screen closes once a purchase or sale call reports back; the error value is not
		// checked here.
		switch(webCall.getCmd())
		{
		case PURCHASEPLANT:
		case SELLPLANT:
			// A purchase or sale closes this dialog
			finish();
			break;
		default:
			break;
		}
	}
	
}
