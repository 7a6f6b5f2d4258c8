/*
 * A panel that shows one plant: defense and attack bars, the owner's faction icon, the name, and
 * icons for shield and conquer ability. setSeed fills every view from a Plant and stores its id,
 * which callers read back with getSeedId. Click listeners are attached to an inner clickable area
 * instead of the panel itself.
 */
package com.renladex.gsoclient.ClientUI;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renladex.gsoclient.Data.GSODataImageProvider;
import com.renladex.gsoclient.Data.Plant;
import com.renladex.gsoclient.R;

public class SeedPopup extends LinearLayout {
	
	/**
	 * Stays -1 until setSeed is first called.
	 */
	private long _id = -1;
	
	public SeedPopup( Context context, AttributeSet attributeSet ) {
		super( context, attributeSet );

	    LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
	    // Inflates seed_popup into this layout, so the child ids looked up later are found under
	    // this view.
	    inflater.inflate( R.layout.seed_popup, this );
	}
	
	@Override
	public void setOnClickListener( View.OnClickListener l ) {
		// Clicks are routed to the inner clickable view, so a listener set on the popup fires only
		// when that area is tapped.
		LinearLayout clickable = (LinearLayout)findViewById( R.id.clickable );
		clickable.setOnClickListener( l );
	}
	
	public long getSeedId( ) { return _id; }
	
	public void setSeed( Plant p ) {
		_id = p.id( );
		
		LinearLayout defense_container = (LinearLayout)findViewById( R.id.defense_container );
		// The defense row shows only for positive defense. The bar's maximum is the class defense,
		// so a defense of 30 against a class maximum of 50 fills 60%.
		defense_container.setVisibility( p.defense( ) > 0 ? View.VISIBLE : View.GONE );
		
		if( p.defense( ) > 0 ) {
			ProgressBar defense = (ProgressBar)findViewById( R.id.defense );
			defense.setMax( p.plantClass( ).defense( ) );
			defense.setProgress( p.defense( ) );
	
			TextView defenseText = (TextView)findViewById( R.id.defense_text );
			defenseText.setText( Integer.toString( p.defense( ) ) );
		}
		
		LinearLayout attack_container = (LinearLayout)findViewById( R.id.attack_container );
		// The attack row depends on the class being able to attack, not on the current attack
		// value; the bar shows current attack against the class maximum.
		attack_container.setVisibility( p.plantClass( ).canAttack( ) ? View.VISIBLE : View.GONE );
		
		if( p.plantClass( ).canAttack( ) ) {
			ProgressBar attack = (ProgressBar)findViewById( R.id.attack );
			attack.setMax( p.plantClass( ).attack( ) );
			attack.setProgress( p.attack( ) );
	
			TextView attackText = (TextView)findViewById( R.id.attack_text );
			attackText.setText( Integer.toString( p.attack( ) ) );
		}

		ImageView faction = (ImageView)findViewById( R.id.faction );
		// The faction icon needs an owner and is hidden for unowned plants; its bitmap is fetched
		// from the image provider by the faction's small image URL.
		if( p.owner( ) != null ) {
	    	faction.setVisibility( View.VISIBLE );
	    	faction.setBackgroundDrawable( new BitmapDrawable( GSODataImageProvider.getInstance( ).smallBitmapForUrl( p.owner( ).faction( ).smallImageUrl( ) ) ) );
	    } else {
	    	faction.setVisibility( View.GONE );
	    }

		TextView name = (TextView)findViewById( R.id.name );
		name.setText( p.name( ) );

		ImageView canDefend = (ImageView)findViewById( R.id.can_defend );
		// The shield and conquer icons reflect the plant class, not this plant's current values.
		canDefend.setVisibility( p.plantClass( ).canShield( ) ? View.VISIBLE : View.GONE );

		ImageView canConquer = (ImageView)findViewById( R.id.can_conquer );
		canConquer.setVisibility( p.plantClass( ).citadel( ) ? View.VISIBLE : View.GONE );

	}

}
