/*
 * Lists the player's plants from the provider's cached list and asks for a fresh list 100 ms after
 * creation. When a LISTMYPLANTS reply succeeds, or any image download finishes, the list adapter
 * is rebuilt from the cache. Tapping a row goes to that plant on the map and closes the list; the
 * context menu opens plant info or goes to the plant.
 */
package com.renladex.gsoclient.ClientUI;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.renladex.gsoclient.Data.EntityList;
import com.renladex.gsoclient.Data.GSOCallCommands;
import com.renladex.gsoclient.Data.GSODataCall;
import com.renladex.gsoclient.Data.GSODataError;
import com.renladex.gsoclient.Data.GSODataImageProvider;
import com.renladex.gsoclient.Data.GSODataProvider;
import com.renladex.gsoclient.Data.Plant;
import com.renladex.gsoclient.R;

public class PlantListActivity extends GSOListActivity implements AdapterView.OnItemClickListener, IGSOImageCallback
{
	private Handler _handler = new Handler();
    EntityList<Plant> _plantList;

    /**
     * Builds a new sorted adapter on every call, using the cached list. Each row holds the label,
     * the class's small image, the plant and its class key.
     */
    private void refreshList()
	{
    	_plantList = GSODataProvider.getInstance().myPlantList();
    	// An empty cache shows the empty state, and anything else shows the list.
    	setListState(_plantList.size() == 0 ? LIST_STATE.EMPTY : LIST_STATE.FILLED);
        ImageAndTextList list = new ImageAndTextList();

        for (Plant p : _plantList)
        {
        	list.add(new ImageAndTextItem(p.toString(), GSODataImageProvider.getInstance().smallBitmapForUrl(p.plantClass().smallImageUrl()), p, p.plantClass().getKey()));
        }

        ImageAndTextAdapter aa = new ImageAndTextAdapter(getApplicationContext(), R.layout.plant_list_item, list);

        aa.sort();

        setListAdapter(aa);
        aa.notifyDataSetChanged();
	}
	
	@Override
	public void onImageDownloadComplete(String url, Bitmap bitmap)
	{
		refreshList();
	}
    
	@Override
	public void onGSODataChanged(GSODataCall webCall, GSODataError.ERROR error)
	{
		super.onGSODataChanged(webCall, error);

		// Replies to other commands are ignored here; a failed plant listing switches to the error
		// state.
		if (webCall.getCmd() == GSOCallCommands.COMMAND.LISTMYPLANTS)
		{
			if (error == GSODataError.ERROR.SUCCESS)
			{
				refreshList();
			}
			else
			{
				setListState(LIST_STATE.ERROR);
			}
		}
	}
	
	/**
	 * Posted from onCreate, so the request is sent only after the screen has been built.
	 */
	private Runnable ListPlantTask = new Runnable()
    {
		@Override
        public void run()
        {
			GSODataProvider.getInstance().listMyPlants();
		}
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.plant_list);

        ListView lv = getListView();
        lv.setTextFilterEnabled(true);

        registerForContextMenu(lv);
    	lv.setOnItemClickListener(this);
    	
        // Cached data is shown first. FETCHING then replaces EMPTY or FILLED when the cache is
        // empty or the provider reports new plants, and stays until the reply arrives.
        refreshList();

        _plantList = GSODataProvider.getInstance().myPlantList();
    	if ((_plantList.size() == 0) || GSODataProvider.getInstance().newMyPlants())
    	{
    		setListState(PlantListActivity.LIST_STATE.FETCHING);
    	}
    	
        _handler.postDelayed(ListPlantTask, 100);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.plant_context_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	final ImageAndTextAdapter aa = (ImageAndTextAdapter) getListAdapter();
    	
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Rows are looked up through the adapter, because sorting means a position may not match
        // the order of _plantList.
        final Plant contextPlant = (Plant)aa.getEntity(info.position);
        switch (item.getItemId()) {
			case R.id.menu_showinfo:
                GSOUtils.LaunchActivity(this, this, PlantActivity.class, GSOClasses.ITEMCLASS.PLANT.id(), contextPlant.id());
                break;
            case R.id.menu_goto:
                GSOClient.getInstance().gotoPlant(contextPlant);
                break;
        }

        // The superclass result is returned for every item.
        return super.onContextItemSelected(item);
    }

    @Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
    	final ImageAndTextAdapter aa = (ImageAndTextAdapter) getListAdapter();
        final Plant contextPlant = (Plant)aa.getEntity(position);
        
        // Moves to the plant on the map and closes the list.
        GSOClient.getInstance().gotoPlant(contextPlant);
        finish();
	}
}
