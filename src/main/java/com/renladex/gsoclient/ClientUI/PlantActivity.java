/*
 * Shows one plant, looked up by the id in the intent extras, with its stats, owner, image and
 * quantum icon, and sets up one action button. The button gathers if the plant's class can be
 * gathered, harvests if the plant can be harvested, or offers kill and rename when the player owns
 * it and its class can be planted. onCreate also sets the fields _wildPlant and _inRange, which
 * the options menu reads later. The options menu therefore depends on onCreate having run to its
 * end. The image loads asynchronously: onImageDownloadComplete calls onImageDataChanged again, and
 * a kill always asks for confirmation in a dialog first.
 */
package com.renladex.gsoclient.ClientUI;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renladex.gsoclient.Chat.ConversationActivity;
import com.renladex.gsoclient.Data.GSODataImageProvider;
import com.renladex.gsoclient.Data.GSODataProvider;
import com.renladex.gsoclient.Data.GSODataUtils;
import com.renladex.gsoclient.Data.GSOFeature;
import com.renladex.gsoclient.Data.MyCharacter;
import com.renladex.gsoclient.Data.Plant;
import com.renladex.gsoclient.R;

import org.json.JSONException;

public class PlantActivity extends GSOActivity implements OnClickListener, IGSOImageCallback
{
	/**
	 * Id taken from the launching intent's extras; every later lookup and launched activity uses
	 * it.
	 */
	private long _plantId;
	Plant _plant;
	/**
	 * Set from the plant class in onCreate; it picks the options menu and hides the owner row and
	 * quantum icon.
	 */
	private boolean _wildPlant = false;
	private boolean _canGather = false;
	/**
	 * Set only while the gather or harvest branch runs in onCreate; onPrepareOptionsMenu reads it
	 * to enable gather and never recomputes it.
	 */
	private boolean _inRange = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plant);

    	Bundle b = getIntent().getExtras();
        _plantId = GSOUtils.getId(b);
        
		// If the provider throws while parsing, the activity closes at once and nothing below
		// runs.
		try
		{
			_plant = GSODataProvider.getInstance().getPlant(_plantId);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			
			_plant = null;
			finish();
			return;
		}
		
       	MyCharacter me = GSOClient.getInstance().myCharacter();
    	// With no loaded character there is nothing to compare range or ownership against, so the
    	// screen closes.
    	if (me == null)
    	{
    		finish();
    	}
    	else
    	{
    		final Resources r = getResources();
    		
    		try
    		{
    			_plant = GSODataProvider.getInstance().getPlant(_plantId);
    		}
    		catch (JSONException e)
    		{
    			e.printStackTrace();
    			
    			_plant = null;
    			finish();
    			return;
    		}

    		// An unknown id gives null, and the screen closes before any view is touched.
    		if (_plant == null)
    		{
    			finish();
    		}
    		else
    		{
	    		final TextView name = (TextView) findViewById(R.id.name);
	    		final TextView desc = (TextView) findViewById(R.id.description);
	    		
	    		final TextView plantClass = (TextView) findViewById(R.id.plantclass);
	    		final TextView attack = (TextView) findViewById(R.id.attack);
	    		final TextView defense = (TextView) findViewById(R.id.defense);
	    		final TextView owner = (TextView) findViewById(R.id.owner);
	    		final Button usePlant = (Button) findViewById(R.id.useplant);
	    		final Button rename = (Button) findViewById(R.id.rename);
	    		
	    		final TextView ownerLabel = (TextView) findViewById(R.id.ownerLabel);
	    		
	    		final ImageView can_conquer = (ImageView) findViewById(R.id.can_conquer);
	    		final ImageView can_defend = (ImageView) findViewById(R.id.can_defend);

	    		final ImageView quantumIcon = (ImageView) findViewById(R.id.quantum_icon);
	    		
	    		// Each stat or badge is visible only when the plant class has that ability, and
	    		// tapping it opens the matching help item.
	    		attack.setVisibility(_plant.plantClass().canAttack() ? View.VISIBLE : View.GONE);
	    		attack.setOnClickListener(new OnClickListener()
	    		{	
					@Override
					public void onClick(View v)
					{
						GSOHelpItems.HELPITEM.ATTACKPLANTS.showHelp();
					}
				});
	    		
	    		defense.setVisibility(_plant.plantClass().defense() > 0 ? View.VISIBLE : View.GONE);
	    		defense.setOnClickListener(new OnClickListener()
	    		{	
					@Override
					public void onClick(View v)
					{
						GSOHelpItems.HELPITEM.HEALTH.showHelp();
					}
				});

	    		can_defend.setVisibility(_plant.plantClass().canShield() ? View.VISIBLE : View.GONE);
	    		can_defend.setOnClickListener(new OnClickListener()
	    		{	
					@Override
					public void onClick(View v)
					{
						GSOHelpItems.HELPITEM.DEFENSEPLANTS.showHelp();
					}
				});

	    		can_conquer.setVisibility(_plant.plantClass().citadel() ? View.VISIBLE : View.GONE);
	    		can_conquer.setOnClickListener(new OnClickListener()
	    		{	
					@Override
					public void onClick(View v)
					{
						GSOHelpItems.HELPITEM.CITADELPLANTS.showHelp();
					}
				});

	    		quantumIcon.setOnClickListener(new OnClickListener()
	    		{	
					@Override
					public void onClick(View v)
					{
						GSOHelpItems.HELPITEM.QUANTUMDENSITY.showHelp();
					}
				});

	    		// The format string is chosen by grown state and is given the plant's own name.
	    		name.setText(r.getString(_plant.isGrown() ? R.string.plant_name_plant : R.string.plant_name_seed, _plant.name()));
	    		desc.setText(_plant.plantClass().description());
	    		plantClass.setText(_plant.plantClass().name());
	    		GSOUtils.LinkifyAllText(plantClass, GSOUtils.pcPrefix, _plant.plantclassid());
	    		// Shows current value over the class maximum, for example "3/5" when the plant has
	    		// 3 attack and its class allows 5.
	    		attack.setText(Integer.toString(_plant.attack()) + "/" + Integer.toString(_plant.plantClass().attack()));
	    		defense.setText(Integer.toString(_plant.defense()) + "/" + Integer.toString(_plant.plantClass().defense()));
	    		
	    		_wildPlant = _plant.plantClass().wild();
	    		
	    		if (!_wildPlant)
	    		{
		    		// With a null owner the text keeps its layout value, but it is still linkified
		    		// from ownerid.
		    		if (_plant.owner() != null)
		    		{
		    			owner.setText(_plant.owner().name());
		    		}
		    		GSOUtils.LinkifyAllText(owner, GSOUtils.charPrefix, _plant.ownerid());
	    		}
	    		else
	    		{
	    			owner.setVisibility(View.GONE);
	    			ownerLabel.setVisibility(View.GONE);
	    		}
	    		
	    		// First try at the image; if the bitmap is not ready yet, the download callback
	    		// fills it in later.
	    		onImageDataChanged();

	    		// Both buttons start hidden, and at most one branch below makes them visible
	    		// again.
	    		usePlant.setVisibility(View.GONE);
	    		rename.setVisibility(View.GONE);
	    		final TextView error = (TextView) findViewById(R.id.error);
	    		
	    		// The branches are tried in order: gather, then harvest, then owner actions. A
	    		// gatherable class never shows harvest or kill.
	    		_canGather = GSODataProvider.getInstance().canGather(_plant.plantClass());
	    		if (_canGather)
	    		{
    				usePlant.setVisibility(View.VISIBLE);
	    			usePlant.setText(R.string.button_gather_plant);

	    			// The distance from the plant to the character's last known position must be
	    			// within plantRange. Equal counts as in range, so a distance of 50 with a
	    			// range of 50 enables the button.
	    			if ( GSODataUtils.geoRange(_plant.location(), me.lastKnownGeoPoint()) <= me.plantRange() )
	    			{
	    				_inRange = true;
	    				error.setVisibility(View.GONE);
		    			usePlant.setEnabled(true);
			    		usePlant.setOnClickListener(new OnClickListener()
			    		{
	
							@Override
							public void onClick(View v)
							{
								// The provider gets the client as its context before the request;
								// the activity then closes without waiting for the result.
								GSODataProvider.getInstance().setContext(GSOClient.getInstance());
								GSODataProvider.getInstance().gather();
								
								finish();
							}
			    		});
	    			}
	    			else
	    			{
	    				_inRange = false;
	    				error.setVisibility(View.VISIBLE);
	    				error.setText(R.string.error_gather_too_far);
		    			usePlant.setEnabled(false);
	    			}
	    		}
	    		else if (_plant.canHarvest())
	    		{
    				usePlant.setVisibility(View.VISIBLE);
	    			usePlant.setText(R.string.button_harvest_plant);

	    			if ( GSODataUtils.geoRange(_plant.location(), me.lastKnownGeoPoint()) <= me.plantRange() )
	    			{
	    				_inRange = true;
	    				error.setVisibility(View.GONE);
		    			usePlant.setEnabled(true);
			    		usePlant.setOnClickListener(new OnClickListener()
			    		{
	
							@Override
							public void onClick(View v)
							{
								GSODataProvider.getInstance().setContext(GSOClient.getInstance());
								GSODataProvider.getInstance().harvest(_plant);
								
								finish();
							}
			    		});
	    			}
	    			else
	    			{
	    				_inRange = false;
	    				error.setVisibility(View.VISIBLE);
	    				error.setText(R.string.error_harvest_too_far);
	    				usePlant.setEnabled(false);
	    			}
	    		}
	    		else if (_plant.owner().id() == me.id() && _plant.plantClass().canPlant())
	    		{
        			usePlant.setVisibility(View.VISIBLE);
	    			usePlant.setOnClickListener(this);
	    			usePlant.setText(R.string.button_kill_plant);

	    			rename.setVisibility(View.VISIBLE);
	    			rename.setOnClickListener(this);
	    		}

	    		// The quantum icon shows only for non-wild plants, and only when the server
	    		// reports the feature.
	    		if (!_wildPlant)
	    		{
		    		if (GSODataProvider.getInstance().isFeatureSupported(GSOFeature.FEATURE.FEATURE_QUANTUM_DENSITY))
		    		{
		    			quantumIcon.setVisibility(View.VISIBLE);
		    			// Values 1 to 7 each have their own drawable; 8 and any other value, such
		    			// as 0 or 12, use quantum_8.
		    			switch (_plant.quantum())
		    			{
		    			case 1:
		    				quantumIcon.setBackgroundResource(R.drawable.quantum_1);
		    				break;
		    			case 2:
		    				quantumIcon.setBackgroundResource(R.drawable.quantum_2);
		    				break;
		    			case 3:
		    				quantumIcon.setBackgroundResource(R.drawable.quantum_3);
		    				break;
		    			case 4:
		    				quantumIcon.setBackgroundResource(R.drawable.quantum_4);
		    				break;
		    			case 5:
		    				quantumIcon.setBackgroundResource(R.drawable.quantum_5);
		    				break;
		    			case 6:
		    				quantumIcon.setBackgroundResource(R.drawable.quantum_6);
		    				break;
		    			case 7:
		    				quantumIcon.setBackgroundResource(R.drawable.quantum_7);
		    				break;
		    			case 8:
		    			default:
		    				quantumIcon.setBackgroundResource(R.drawable.quantum_8);
		    				break;
		    			}
		    		}
		    		else
		    		{
		    			quantumIcon.setVisibility(View.GONE);
		    		}
	    		}
	    		else
	    		{
        			quantumIcon.setVisibility(View.GONE);
	    		}
	    		
	    		// Long-pressing the class name or the owner opens a context menu, chosen by view
	    		// id in onCreateContextMenu.
	    		registerForContextMenu(plantClass);
	    		registerForContextMenu(owner);
    		}
    	}
    }
    
    /**
     * asyncBitmapForUrl gets this activity as its callback; a null result leaves the image as it
     * is until onImageDownloadComplete runs this again.
     */
    private void onImageDataChanged()
    {
    	final Bitmap bg = GSODataImageProvider.getInstance().asyncBitmapForUrl(_plant.plantClass().largeImageUrl(), this);
		if (bg != null)
		{
			final ImageView image = (ImageView) findViewById(R.id.image);
			image.setImageBitmap(bg);
		}
    }
    
	@Override
	public void onImageDownloadComplete(String url, Bitmap bitmap)
	{
		onImageDataChanged();
	}
	
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	
        MenuInflater inflater = getMenuInflater();
        // Views other than these two get only what the superclass added.
        switch (v.getId())
        {
        case R.id.plantclass:
        	inflater.inflate(R.menu.plantclass_context_menu, menu);
        	break;
        case R.id.owner:
        	inflater.inflate(R.menu.owner_context_menu, menu);
        	break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Each handled item still falls through to the superclass, and its result is returned.
        switch (item.getItemId())
        {
		case R.id.menu_show_owner_info:
			// Opens the owner's character page by owner id.
			GSOUtils.LaunchActivity(this, this, PlayerTabActivity.class, GSOClasses.ITEMCLASS.CHARACTER.id(), _plant.owner().id());
			break;
        case R.id.menu_show_plantclass_info:
            GSOUtils.LaunchActivity(this, this, PlantClassActivity.class, GSOClasses.ITEMCLASS.PLANTCLASS.id(), _plant.plantClass().id());
            break;
        // pm
        case R.id.menu_send_pm:
        	// A private conversation is opened by the owner's name, not by id.
        	ConversationActivity.launchConversation(this, this, _plant.owner().name());
            break;
        }

        return super.onContextItemSelected(item);
    }

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.useplant:
			// A grown plant can only be killed, after confirmation; otherwise the plant becomes
			// the provider's active item.
			if (_plant.grown() != null)
			{
				killPlant();
			}
			else
			{
				GSODataProvider.getInstance().setActiveItem(_plant);
			}
			break;
		case R.id.rename:
			/* open rename activity */
			GSOUtils.LaunchActivity(this, this, RenameActivity.class, GSOClasses.ITEMCLASS.PLANT.id(), _plant.id());
			break;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		
		// If onCreate closed early, _wildPlant is still false, so the regular plant menu is used.
		if (_wildPlant)
		{
			inflater.inflate(R.menu.gatherplant_menu, menu);
		}
		else
		{
			inflater.inflate(R.menu.plant_menu, menu);
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);

		if (_wildPlant)
		{
			final MenuItem menuGather = menu.findItem(R.id.menu_gather);
			if (menuGather != null)
			{
				menuGather.setEnabled(_inRange);
			}
		}
		else
		{
			final MenuItem menuRename = menu.findItem(R.id.menu_rename);
			if (menuRename != null)
			{
				if (GSODataProvider.getInstance().canRename(_plant.id()))
				{
					menuRename.setEnabled(true);
				}
				else
				{
					menuRename.setEnabled(false);
				}
			}
			
			final MenuItem menuKill = menu.findItem(R.id.menu_kill);
			if (menuKill != null)
			{
				// Kill is enabled only for a grown plant whose owner is the same object as the
				// provider's character. This compares references, while onCreate compares ids.
				if (_plant.grown() == null)
				{
					menuKill.setEnabled(false);
				}
				else if (_plant.owner() == GSODataProvider.getInstance().myCharacter())
				{
					menuKill.setEnabled(true);
				}
				else
				{
					menuKill.setEnabled(false);
				}
			}
		}
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The superclass result is ignored; this always reports the item as handled.
		super.onOptionsItemSelected(item);
		
		switch (item.getItemId())
		{
		case R.id.menu_switch_map:
			GSODataProvider.getInstance().closeSecondaryActivities();
			break;
		case R.id.menu_gather:
			{
				// Gathering from the menu closes the screen at once, just like the gather button.
				GSODataProvider.getInstance().gather();
				finish();
			}
			break;
		case R.id.menu_rename:
			GSOUtils.LaunchActivity(this, this, RenameActivity.class, GSOClasses.ITEMCLASS.PLANT.id(), _plant.id());
			break;
		case R.id.menu_kill:
			killPlant();
			break;
		}

		return true;
	}
	
	/**
	 * Asks for confirmation first; "yes" sets the provider context and sends the kill, and "no"
	 * just closes the dialog. Either way the activity stays open.
	 */
	private void killPlant()
	{
		final String message = getString(R.string.confirm_kill_plant);
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.title_confirm_kill_plant)
		.setMessage(message)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				/* Kill plant! */
				GSODataProvider.getInstance().setContext(GSOClient.getInstance());
				GSODataProvider.getInstance().killPlant(_plant);
			}
		})
		.setNegativeButton(R.string.no, null)
		.show();
	}
}
