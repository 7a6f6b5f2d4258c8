/*
 * Shows a fixed set of in-app credit packs and the player's credit balance, and sends purchases to
 * the client's billing service. Each row's item id is the pack's InAppPurchases id, which the tap
 * and context-menu handlers turn back into a PURCHASE with fromId to get its sku. A tap asks for
 * confirmation first, while the context menu's purchase entry requests the purchase at once. The
 * balance is redrawn at creation and after every data callback, and a message is shown when a
 * PURCHASECREDITS call succeeds.
 */
package com.renladex.gsoclient.ClientUI;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.renladex.gsoclient.Data.GSOCallCommands;
import com.renladex.gsoclient.Data.GSODataCall;
import com.renladex.gsoclient.Data.GSODataError;
import com.renladex.gsoclient.Data.InAppPurchases;
import com.renladex.gsoclient.Data.MyCharacter;
import com.renladex.gsoclient.R;

import java.text.NumberFormat;

public class PurchaseCreditsActivity extends GSOListActivity implements AdapterView.OnItemClickListener {
	private static final String tag = "PurchaseCreditsActivity";
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);

	        setContentView(R.layout.purchasecredits);
	        Resources r = getResources();
	        
	        // Five rows, each labelled by formatting purchase_button_format with the pack's credit
	        // string and cost, showing the same credits bitmap, holding no entity, and carrying
	        // the pack id as its item id. The cast assumes the credits drawable is a bitmap.
	        ImageAndTextList list = new ImageAndTextList();
	        list.add(new ImageAndTextItem(String.format(r.getString(R.string.purchase_button_format),
	        							   InAppPurchases.PURCHASE.CREDITS__099__2500.creditsString(),
	        							   InAppPurchases.PURCHASE.CREDITS__099__2500.cost()), 
										   ((BitmapDrawable)r.getDrawable(R.drawable.credits)).getBitmap(), 
										   null, InAppPurchases.PURCHASE.CREDITS__099__2500.id()));
	        list.add(new ImageAndTextItem(String.format(r.getString(R.string.purchase_button_format),
	        							  InAppPurchases.PURCHASE.CREDITS__499__15000.creditsString(),
	        							  InAppPurchases.PURCHASE.CREDITS__499__15000.cost()), 
										  ((BitmapDrawable)r.getDrawable(R.drawable.credits)).getBitmap(), 
										  null, InAppPurchases.PURCHASE.CREDITS__499__15000.id()));
	        list.add(new ImageAndTextItem(String.format(r.getString(R.string.purchase_button_format),
									      InAppPurchases.PURCHASE.CREDITS__999__35000.creditsString(),
									      InAppPurchases.PURCHASE.CREDITS__999__35000.cost()), 
										  ((BitmapDrawable)r.getDrawable(R.drawable.credits)).getBitmap(), 
										  null, InAppPurchases.PURCHASE.CREDITS__999__35000.id()));
	        list.add(new ImageAndTextItem(String.format(r.getString(R.string.purchase_button_format),
									      InAppPurchases.PURCHASE.CREDITS__2999__125000.creditsString(),
									      InAppPurchases.PURCHASE.CREDITS__2999__125000.cost()), 
										  ((BitmapDrawable)r.getDrawable(R.drawable.credits)).getBitmap(), 
										  null, InAppPurchases.PURCHASE.CREDITS__2999__125000.id()));
	        list.add(new ImageAndTextItem(String.format(r.getString(R.string.purchase_button_format),
									      InAppPurchases.PURCHASE.CREDITS__4999__250000.creditsString(),
									      InAppPurchases.PURCHASE.CREDITS__4999__250000.cost()), 
										  ((BitmapDrawable)r.getDrawable(R.drawable.credits)).getBitmap(), 
										  null, InAppPurchases.PURCHASE.CREDITS__4999__250000.id()));
	        
	        ListView lv = getListView();

	        lv.setTextFilterEnabled(true);
	        // Long-pressing a row opens purchase_context_menu, handled in onContextItemSelected.
	        registerForContextMenu(lv);
	        lv.setOnItemClickListener(this);
	        ImageAndTextAdapter adapter = new ImageAndTextAdapter(this.getApplicationContext(), 
	        											R.layout.purchase_list_item,
	        											list); 
	       	 
	        // Rows appear in the adapter's sorted order, not necessarily the order they were added
	        // above.
	        adapter.sort();
	        setListAdapter(adapter);
	        adapter.notifyDataSetChanged();

	        // Fills the balance now instead of waiting for the first data callback.
	        onDataChanged();
	        
	        // The list is still shown when billing is unsupported; the error dialog simply appears
	        // on top of it.
	        if (!GSOClient.getInstance().billingService().checkBillingSupported())
	        	errorCannotConnect();
		}

	/**
	 * Shared by the startup billing check and both purchase paths whenever the billing service
	 * reports false.
	 */
	private void errorCannotConnect() {
		GSOErrorUtils.showError(this, R.string.billing_cannot_connect_title, R.string.billing_cannot_connect_message);
	}
		
	
	@Override
	public void onGSODataChanged(GSODataCall webCall, GSODataError.ERROR error){
		super.onGSODataChanged(webCall, error);
		
		// Only a successful PURCHASECREDITS call shows the message; the balance refresh below runs
		// for every command and result, so updates from other calls show up too.
		if (webCall.getCmd() == GSOCallCommands.COMMAND.PURCHASECREDITS){
			if (error == GSODataError.ERROR.SUCCESS){
				//notify the user!
				GSOUtils.showMsg(this, R.string.purchase_completed);
			}
		} 
		onDataChanged();
	}
	
	/**
	 * With no current character the credits view keeps its previous text. The amount uses the
	 * default locale's grouping, so 15000 shows as "15,000" in an English locale.
	 */
	private void onDataChanged(){
	   MyCharacter me = GSOClient.getInstance().myCharacter();
	   TextView credits;
	   
	   if ( me != null){
		  credits = (TextView)findViewById(R.id.credits);
		  credits.setText( NumberFormat.getInstance().format(me.credits()));
	   }
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		 getMenuInflater().inflate(R.menu.purchase_context_menu, menu);
	}
	
	/**
	 * Maps the long-pressed position to the row's item id and then to a pack; an unknown id gives
	 * null and nothing is requested. The base class still sees the selection afterwards.
	 */
	@Override public boolean onContextItemSelected(MenuItem item) {
	      ImageAndTextAdapter adapter = (ImageAndTextAdapter) getListAdapter();
	      AdapterView.AdapterContextMenuInfo mnuinfo;
	      mnuinfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	      final InAppPurchases.PURCHASE purchase = InAppPurchases.PURCHASE.fromId((int) adapter.getItemId(mnuinfo.position));
	      if (purchase != null){
		      switch (item.getItemId()) {  
				   case R.id.menu_purchase:
					    // A false return from requestPurchase is treated as not being able to
					    // reach billing.
					    if (!GSOClient.getInstance().billingService().requestPurchase(purchase.sku(), null))
					    	errorCannotConnect();
				   		break;
				   default: 
			    } 
	      }
		  return super.onContextItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int pos,
			long id) {
		ImageAndTextAdapter adapter = (ImageAndTextAdapter) getListAdapter();
		// Looks up the pack through the adapter's item id at pos, the same path the context menu
		// uses.
		final InAppPurchases.PURCHASE purchase = InAppPurchases.PURCHASE.fromId((int) adapter.getItemId(pos));
	    if (purchase != null){
	    	String msg = 
	    			String.format(getResources().getString(R.string.purchase_button_format),
	    			purchase.creditsString(), purchase.cost());
	    	// The dialog repeats the row's label; Yes sends the purchase request, and No has a
	    	// null listener so it only dismisses. purchase is final so the anonymous listener can
	    	// capture it.
	    	new AlertDialog.Builder(this)
	        .setIcon(R.drawable.credits)
	        .setTitle(R.string.title_confirm_purchase)
	        .setMessage(msg)
	        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	              if (!GSOClient.getInstance().billingService().requestPurchase(purchase.sku(), null))
					    	errorCannotConnect();
	            }
	            
	        })
	        .setNegativeButton(R.string.no, null)
	        .show();
	    	    			
	    }
		
	}



}
