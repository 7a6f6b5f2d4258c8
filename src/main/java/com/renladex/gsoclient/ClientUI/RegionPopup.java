/*
 * A LinearLayout that inflates region_popup and shows a region's name, intensity, faction and
 * controlling character. setRegion stores the region and fills the views, and refreshData can be
 * called again to update them; it does nothing until a region is set or while there is no current
 * character. The rename button appears only when the current character owns the region, and it
 * opens RenameActivity for it. Click listeners are attached to the inner clickable layout instead
 * of the popup itself.
 */
package com.renladex.gsoclient.ClientUI;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renladex.gsoclient.Data.GSODataImageProvider;
import com.renladex.gsoclient.Data.MyCharacter;
import com.renladex.gsoclient.Data.Region;
import com.renladex.gsoclient.R;

public class RegionPopup extends LinearLayout {
	Region _region = null;
	

	public RegionPopup(Context context, AttributeSet attributeSet) {
	    super(context, attributeSet);
	    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // Inflates into this view, so the layout's views become its children and findViewById
	    // works on them afterwards.
	    inflater.inflate(R.layout.region_popup, this);
	}

	@Override
	public void setOnClickListener(OnClickListener l){
		LinearLayout clickable = (LinearLayout)findViewById(R.id.clickable);
		clickable.setOnClickListener(l);
	}
	
	public void setRegion(Region region){
		_region = region;
		refreshData();
	}
	
	/**
	 * Requires setRegion to have been called with a non-null region.
	 */
	public com.renladex.gsoclient.Data.Character getOwner(){
		return _region.owner();	
	}
	
	public void refreshData(){
		 if (_region != null) {
			MyCharacter me = GSOClient.getInstance().myCharacter();
			if (me != null){
		        ImageView faction = (ImageView)findViewById(R.id.faction); 
		        TextView factionName = (TextView)findViewById(R.id.faction_text);
		        TextView mvp = (TextView)findViewById(R.id.controller);
		        TextView intensity = (TextView)findViewById(R.id.intensity);
		        TextView regionName = (TextView)findViewById(R.id.region_name);
		        Button rename = (Button)findViewById(R.id.rename_region);
		        // Only the owner gets the rename button; a region with no owner or another owner
		        // hides it entirely.
		        if (_region.owner() != null && _region.owner().id() == me.id()){
		        	rename.setVisibility(VISIBLE);
		        	rename.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							// Launched with GSOClient's instance as both the context and the
							// caller, passing the region class id and region id.
							GSOUtils.LaunchActivity(GSOClient.getInstance(), GSOClient.getInstance(), RenameActivity.class, GSOClasses.ITEMCLASS.REGION.id(), _region.id());							
						}
		        	});
		        } else 
		        	rename.setVisibility(GONE);
		        String name = _region.name();
		        
		        try {
		          regionName.setText(name);
		        } catch (NullPointerException e){
		          e.printStackTrace();	
		        }
		        // An empty name hides the name line instead of showing a blank one.
		        regionName.setVisibility((name.isEmpty())?GONE:VISIBLE);
		        intensity.setText(String.format(getResources().getString(R.string.intensity_format), _region.intensity()));
		        factionName.setText(_region.faction().name());
		        faction.setImageDrawable(new BitmapDrawable(GSODataImageProvider.getInstance().smallBitmapForUrl(_region.faction().smallImageUrl())));
		    	com.renladex.gsoclient.Data.Character owner = _region.owner();
				// With no owner, the controller view keeps whatever text it had before.
				if (owner != null)
					mvp.setText(String.format(getResources().getString(R.string.regional_controller_format), owner.name()));
			}
		}
	}
}
