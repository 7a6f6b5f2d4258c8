/*
 * Lists the factions the data provider reports as selectable and lets the user read one faction's
 * bio or join it. A tap, or the info entry of the long-press menu, stores the chosen faction in
 * _contextFaction and shows the info dialog. onCreateDialog builds that dialog and wires its
 * buttons to onClick, while onPrepareDialog fills its title, bio and large image from
 * _contextFaction before each showing. Joining, from the menu or the dialog's join button, sends
 * the map center and _contextFaction to the data provider. The list is rebuilt on every resume and
 * every data-change callback.
 */
package com.renladex.gsoclient.ClientUI;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renladex.gsoclient.Data.Faction;
import com.renladex.gsoclient.Data.GSODataCall;
import com.renladex.gsoclient.Data.GSODataError;
import com.renladex.gsoclient.Data.GSODataImageProvider;
import com.renladex.gsoclient.Data.GSODataProvider;
import com.renladex.gsoclient.R;

import java.util.List;

/*
 * An activity that shows the current factions that can be joined and allows the user to pick one.
 */
public class JoinFactionActivity extends GSOListActivity implements View.OnClickListener
{
	// Dialog id's..keep as named constants
	private static final int DIALOG_SHOW_INFO = 0;

	List<Faction> _factions;
	/**
	 * Must be set before the dialog is shown or a join is sent, because onPrepareDialog and
	 * joinFaction read it.
	 */
	Faction _contextFaction;	// faction indexed by long-press context menu
	/**
	 * Also returned by onCreateDialog; its ok and join buttons report to this activity's onClick.
	 */
	Dialog _dialog = null;		// dialog used for faction bio
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
   		setContentView(R.layout.joinfaction);
   		// add hyperlinks to the explanation text
   		TextView explain = (TextView)findViewById(R.id.explain);
   		GSOUtils.LinkifyText(explain);

   		// The list is not filled here: onResume, which follows onCreate, calls onDataChanged.
   		ListView lv = getListView();
   		registerForContextMenu(lv);
        lv.setOnItemClickListener(new OnItemClickListener());
   	}

	@Override
	public void onResume()
	{
		super.onResume();
		onDataChanged();
	}

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
    {
		// The faction is not looked up here; onContextItemSelected finds it from the menu info.
		getMenuInflater().inflate(R.menu.joinfaction_context_menu, menu);
    }
    
    @Override
    public void onGSODataChanged(GSODataCall webCall, GSODataError.ERROR error)
    {
    	super.onGSODataChanged(webCall, error);
    	onDataChanged();
    }
    
	public void onDataChanged()
	{
		_factions = GSODataProvider.getInstance().getSelectableFactions();
		// Fill the list things.
		ImageAndTextList list = new ImageAndTextList();
		for (Faction f : _factions)
		{
			// Unlike the inventory lists, no callback object is passed for the image.
			Bitmap bmap = GSODataImageProvider.getInstance().smallBitmapForUrl(f.smallImageUrl());
			// Every row gets 0 where the inventory lists pass the item's key.
			list.add(new ImageAndTextItem(f.name(), bmap, f, 0));
		}
		ImageAndTextAdapter aa = new ImageAndTextAdapter(getApplicationContext(), R.layout.faction_list_item, list); 
		aa.sort();	// force sort
		this.setListAdapter(aa);
        aa.notifyDataSetChanged();
	}
	
    /*
     * (non-Javadoc)
     * @see
     * android.app.Activity#onContextItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) 
    {
		ImageAndTextAdapter aa = (ImageAndTextAdapter)this.getListAdapter();
		// The menu position maps back to a faction through the current adapter, which
		// onDataChanged may have replaced since the list was drawn.
		_contextFaction = (Faction)aa.getEntity(((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position);

		switch (item.getItemId()) 
		{
			case R.id.menu_showinfo:
				showDialog(DIALOG_SHOW_INFO);
				break;
				
			case R.id.menu_selectfaction:
				joinFaction();
		}
		// Whether handled or not, the item is also passed on to the base class.
		return super.onContextItemSelected(item);
    }
    
    /* (non-Javadoc)
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) 
	{
		switch(id)			// set the bio of the faction
		{
		case DIALOG_SHOW_INFO:
			// Runs before every showing, so a reused dialog shows the faction chosen last.
			dialog.setTitle(_contextFaction.name());
			TextView bio =  ((TextView)dialog.findViewById(R.id.bio));
			bio.setText(_contextFaction.bio());
			Bitmap bg = GSODataImageProvider.getInstance().bitmapForUrl(_contextFaction.largeImageUrl());
			// With no bitmap the image view is left unchanged.
			if (bg != null)
				((ImageView)dialog.findViewById(R.id.image)).setImageBitmap(bg);
			break;
		}		
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch(id)
		{
		case DIALOG_SHOW_INFO:
			// With no faction chosen, null is returned and no dialog is made.
			if (_contextFaction != null)
			{
				_dialog = new Dialog(this);
				_dialog.setContentView(R.layout.faction_popup);
				Button okButton = (Button)_dialog.findViewById(R.id.ok);
				okButton.setOnClickListener(this);
				Button actionButton = (Button)_dialog.findViewById(R.id.join);
				actionButton.setOnClickListener(this);
				dialog = _dialog;
			}
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.ok:
			dismissDialog(DIALOG_SHOW_INFO);
			break;
		case R.id.join:
			// The dialog is dismissed first; _contextFaction stays set, so the join uses the
			// faction shown.
			dismissDialog(DIALOG_SHOW_INFO);
			joinFaction();
			break;
		}
	}

	private void joinFaction()
	{
		GSODataProvider.getInstance().joinFaction(GSOClient.getInstance().mapView().getMapCenter(), _contextFaction);
	}

	//	-------------------------------------------------------- Event Handler Classes ----------------------------------------------------//

	private class OnItemClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			ImageAndTextAdapter aa = (ImageAndTextAdapter)getListAdapter();
			// A tap only opens the info dialog; joining needs the dialog's join button or the
			// context menu.
			_contextFaction = (Faction)aa.getEntity(position);
			showDialog(DIALOG_SHOW_INFO);
		}
    };
}
