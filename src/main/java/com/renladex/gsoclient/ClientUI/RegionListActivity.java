/*
 * Lists the regions the current player owns, taken from GSODataProvider's cached region list, with
 * each row showing the owner's faction icon. At creation the cached list is shown at once unless
 * it is empty or the provider marks new regions, in which case a delayed listMyRegions request is
 * posted and the list is built when the LISTMYREGIONS result reaches onGSODataChanged. A
 * successful RENAMEREGION also schedules a refetch, and every finished image download rebuilds the
 * list so late icons appear. A tap moves the client to the region and closes the screen, while the
 * context menu offers go-to or rename.
 */
package com.renladex.gsoclient.ClientUI;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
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
import com.renladex.gsoclient.Data.Region;
import com.renladex.gsoclient.R;

public class RegionListActivity extends GSOListActivity implements AdapterView.OnItemClickListener, IGSOImageCallback {

	EntityList<Region> _regionList;
	/**
	 * Created with the activity, so it posts to the thread that built the activity.
	 */
	private Handler _handler = new Handler();
	/**
	 * Run 100 ms after posting, outside the callback that scheduled it; the result arrives back
	 * through onGSODataChanged.
	 */
	private Runnable ListRegionTask = new Runnable(){
	  	@Override
	  	public void run(){
	  		GSODataProvider.getInstance().listMyRegions();
	  	}};
	
	/**
	 * Rebuilds the whole adapter from the provider's current list each time and sets the list
	 * state from its size. An unnamed region gets a label built from generated_region_name_format
	 * with its id and intensity.
	 */
	private void refreshList(){
		 _regionList = GSODataProvider.getInstance().myRegionList();
    	 setListState( (_regionList.size() == 0) ? LIST_STATE.EMPTY:  LIST_STATE.FILLED );
		 String name;
		 ImageAndTextList list = new ImageAndTextList();
	     for(Region region:_regionList){
	         name = region.name();
	         if (name.isEmpty())
	           name = String.format(getString(R.string.generated_region_name_format), region.id(), region.intensity());
	         
	     	 // The Region is stored in the row so the click handlers can recover it with
	     	 // getEntity; every row's item id is 0.
	     	 list.add(new ImageAndTextItem(name, GSODataImageProvider.getInstance().smallBitmapForUrl(region.owner().faction().smallImageUrl()), region, 0));
	     }
	     ImageAndTextAdapter aa = new ImageAndTextAdapter(this.getApplicationContext(), 
							  R.layout.region_list_item,
							  list); 
		 aa.sort();
		 setListAdapter(aa);
		 aa.notifyDataSetChanged();
	}
	
	@Override
	public void onImageDownloadComplete(String url, Bitmap bitmap){
		// Any finished download rebuilds the full list, whatever the url.
		refreshList();
	}
	
	@Override
	public void onGSODataChanged(GSODataCall webCall, GSODataError.ERROR error){
		super.onGSODataChanged(webCall, error);
		if (webCall.getCmd() == GSOCallCommands.COMMAND.LISTMYREGIONS){
			if (error == GSODataError.ERROR.SUCCESS){
			   refreshList();
			} else {
				// A failed fetch replaces the list display with the error state.
				setListState(LIST_STATE.ERROR);
			}
		} else if (webCall.getCmd() == GSOCallCommands.COMMAND.RENAMEREGION){
			if (error == GSODataError.ERROR.SUCCESS){
				//reload the list because a region name has changed
				_handler.postDelayed(ListRegionTask, 100);
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.region_list);
	    ListView lv = getListView();
	    lv.setTextFilterEnabled(true);
	    registerForContextMenu(lv);
	    
	    lv.setOnItemClickListener(this);
	    _regionList = GSODataProvider.getInstance().myRegionList();
	    // An empty cache or a new-regions flag forces a fetch; otherwise the cached list is shown
	    // without a network call.
	    if ((_regionList.size() == 0) || (GSODataProvider.getInstance().newMyRegions())){
	       	   setListState(LIST_STATE.FETCHING);
		       _handler.postDelayed(ListRegionTask, 100);
	    } else {
	    	   refreshList();	
	    }
	}

	@Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		 getMenuInflater().inflate(R.menu.region_context_menu, menu);
	}
	
	@Override public boolean onContextItemSelected(MenuItem item) {
      ImageAndTextAdapter aa = (ImageAndTextAdapter) getListAdapter();
      AdapterView.AdapterContextMenuInfo info;
      info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
      Region contextRegion = (Region)aa.getEntity(info.position);

	   switch (item.getItemId()) {
	   
		   case R.id.menu_goto:
			   GSOClient.getInstance().gotoRegion(contextRegion);
	           break;
		   case R.id.menu_rename:
			   // Passes the region class id and region id, which RenameActivity reads from its
			   // extras.
			   GSOUtils.LaunchActivity(this, this, RenameActivity.class, GSOClasses.ITEMCLASS.REGION.id(), contextRegion.id());
			   break;
		   default: 
	   }
	   return super.onContextItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ImageAndTextAdapter aa = (ImageAndTextAdapter) getListAdapter();
	    Region contextRegion = (Region)aa.getEntity(position);
        GSOClient.getInstance().gotoRegion(contextRegion);
        // Unlike the context-menu go-to, a tap also closes this screen.
        finish();
	}

}
