/*
 * Lets the user rename a plant or a region whose class and id are read from the intent extras. OK
 * sends a non-empty name to the matching GSODataProvider rename call and closes the screen, and
 * Cancel just closes it.
 */
package com.renladex.gsoclient.ClientUI;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renladex.gsoclient.Data.GSODataProvider;
import com.renladex.gsoclient.R;

public class RenameActivity extends GSOActivity implements android.view.View.OnClickListener {
	private long _id;
	private GSOClasses.ITEMCLASS _itemClass;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.rename);

	    Bundle b = getIntent().getExtras();
		_itemClass = GSOClasses.ITEMCLASS.fromId(b.getInt(GSOUtils.bundleClass));
		_id = GSOUtils.getId(b);
		TextView explain = (TextView)findViewById(R.id.explain);
		
		// Other classes keep the layout's default explanation text.
		switch (_itemClass){
		   case PLANT:
			  explain.setText(R.string.rename_plant);
			  break;
		   case REGION:
			  explain.setText(R.string.rename_region);
			  break;
		   default:
		}
		
		Button okButton = (Button)findViewById(R.id.ok);
		okButton.setOnClickListener(this);
		Button cancelButton = (Button)findViewById(R.id.cancel);
		cancelButton.setOnClickListener(this);
	}
	
	/**
	 * Returns true only when a rename request was sent. An empty name shows a message and returns
	 * false; a class other than PLANT or REGION also returns false, but shows nothing.
	 */
	private boolean rename(){
	   EditText editName = (EditText) findViewById(R.id.name);
	   String name = editName.getText().toString();
	   if (name.length() > 0){
		   switch (_itemClass){
		   case PLANT:
			  GSODataProvider.getInstance().renamePlant(_id, name);
			  return true;
		   case REGION:
			  GSODataProvider.getInstance().renameRegion(_id, name);
			  return true;
		   default:
		 }
	   }	else 
		  GSOUtils.showMsg(this, R.string.error_name_cant_be_null);
       return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
		  case R.id.cancel:
			finish();
			break;
		  case R.id.ok:
		    // The screen stays open when rename() returns false, so the user can correct the name.
		    if (rename())
				finish();
			break;
		  default:
		}		
	}
	
}
