package com.renladex.gsoclient.Data;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.renladex.gsoclient.Chat.GSOChatProvider;
import com.renladex.gsoclient.ClientUI.GSOClient;
import com.renladex.gsoclient.ClientUI.IGSODataCallback;
import com.renladex.gsoclient.Data.GSOCallCommands.COMMAND;
import com.renladex.gsoclient.Data.GSODataError.ERROR;
import com.renladex.gsoclient.R;
import com.renladex.gsoclient.location.SmartLocationManager;
import com.google.android.maps.GeoPoint;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class GSODataProvider implements IGSODataProvider, IGSOWebCallProcessing {
	private static final String tag = "GSODataProvider";
	private static final String _prefLastServerBuild = "serverbuild";

	private static IGSODataProvider _providerSingleton = null;
    private static GSODataProvider _singleton = null; 
    
    private ProgressDialog _progress = null;  
    private Context _context = null;
	private CopyOnWriteArrayList<IGSODataCallback> _callback = new CopyOnWriteArrayList<IGSODataCallback>();
	private String _name = null;
	private String _password = null;
	
	GSODataError.ERROR _lastError = ERROR.SUCCESS;
	private Plant _activeItem;
	
	public static IGSODataProvider createInstance(Context appContext, Context initialContext) throws GSODataException {
		// Only the first call builds the provider and sets its context. Later calls reuse it and
		// only retry init(), which does nothing while initializing.
		if (_singleton == null) {
			_singleton = new GSODataProvider();
			_providerSingleton = _singleton; 
			_singleton.setContext(initialContext);
		}
		_singleton.init();

    	try {
            PackageInfo pi = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            // The agent string is set on every call; when the package lookup fails, the previous
            // agent string stays.
            GSOWebCaller._clientAgent = "GSO Client series 5 ver " + pi.versionName;
        
    	} catch (PackageManager.NameNotFoundException e) {
    		// ignored -- the agent string is simply left unchanged
    	}

		// This returns whatever setInstance() installed, while getGSOWebCallProcessing() always
		// returns the provider built here.
		return _providerSingleton;
	}
	
	/**
	 * Gets an instance of the IGSODataProvider, so that the client can handle that interface instead of the 
	 * concrete type, thus clarifying the contract between the two classes...
	 * @return
	 */
	public static IGSODataProvider getInstance() {
		return _providerSingleton; 
	}
	
	/**
	 * Replaces the provider instance returned by getInstance()
	 * @param prov
	 */
	public static void setInstance(IGSODataProvider prov) {
		_providerSingleton = prov;
	}
	
	/**
	 * No one other than GSOWebCaller should be calling this, but it's public because
	 * GSOWebCaller is in a different package.
	 */
	public static IGSOWebCallProcessing getGSOWebCallProcessing() {
		return _singleton;
	}
	
	
	/**
	 * Constant holding the minimum quantum value
	 */
	public static final int MIN_QUANTUM = 1;
	
	/**
	 * Constant holding the maximum quantum value
	 */
	public static final int MAX_QUANTUM = 8;
	
	/**
	 * The default Quantum value. (Fallback for when we erroneously receive out-of-range values.)
	 */
	public static final int DEFAULT_QUANTUM = 1;
	
	/**
	 * The minimum zoom where we should ask for update, per quantum (Low is zoomed in, High is zoomed out)
	 */
	public static final int minUpdateZoom[]	  = { 12, 12, 12, 10,  8,  6,  4,  2};
	
	/**
	 * The minimum zoom where we should ask fore REGIONS, not UPDATES, per quantum (Low is zoomed in, High is zoomed out)
	 */
	public static final int minUpdateNotRegions[] = { 16, 16, 14, 12,  8,  6,  4,  2};

	/**
	 * The achievements file name
	 */
	private static final String _achievmentFile = "achievements.json";
	
	
	/**
	 * The last time in milliseconds that a Regions/Update call has been made.
	 * If you're making lots of calls, bad stuff like blinking plants can happen...
	 * We want to throttle that stuff down to hopefully once per some number of milliseconds,
	 * throwing away the on-scene location updates to keep from hitting the server repeatedly in 
	 * a short span. 
	 */
	private Date _lastUpdate;
	private static final int _postUpdateDelay = 2000; // two seconds in milliseconds...
	private Handler _updateHandler = new Handler();
	private Runnable updateTask;

	/**
	 * The entity representing the wild plant -- the plant appearing when we have SEEDs to gather...
	 */
	private final long _wildPlantId = -1;

	/**
	 * Keeps track of what mode the app is in -- planter or scanner... 
	 */
	private IGSODataProvider.STATUS _status = IGSODataProvider.STATUS.SCANNER;

	/**
	 * The item most recently used to plant a seed
	 */
	private Plant _mostRecentActiveItem = null;

	/**
	 * Whether the plant and region lists have changed since last fetched
	 */
	private boolean _newMyPlants = true;
	private boolean _newMyRegions = true;
	
	private GSOServerDataCollection 		_data = new GSOServerDataCollection();
	private EntityList<Plant> 				_lastPlantList = new EntityList<Plant>();
	private EntityList<Plant>				_inProgressList = new EntityList<Plant>();

	
	private boolean _loadingAchievements = false;
	private Plant	_wildPlant = null;

	private boolean _ready = false;
	private boolean _initializing = false;
	
	private int _lastHeight = 0;
	private int _lastWidth = 0;
	private int _lastZoom = 0;
	private GeoPoint _lastCenter = null;
	private GeoPoint _lastDataCallGeoPoint = null;
	
	private GeoPoint _geoPointActiveItem = null;
	
	/**
	 * Used to remember which plant was tapped on, across activity pauses
	 */
	private long _tappedItemId = -1;
	
	private static int _lastServerBuild = 0;

	private GeoPoint _lastUpdateGeoPoint;
	
	
   public GSODataProvider() {
       super();
       _ready = false;
       _initializing = false;
       updateTask = setupUpdateTask();
   }
   
	/**
	 * Returns the last error encountered by the DataProvider
	 * @return	Returns the last ERROR object
	 */
   public GSODataError.ERROR getLastError() {
	   if (!_ready) {
		   this.init();
	   }
	   return _lastError;
   }

   
   
   /**
    * Gets the username of the last successful login, or null
    */
   public String name() 		{ return _name; }
   
   
   
	/**
	 * Returns the password of the last successful login, or null
	 */
   public String password() 	{ return _password; }
   
   
   
   /**
    * Saves the context for later use by async methods on worker threads...
    * @param context Your Activity or Service context
    */
   public void setContext(Context context) { setContext(context, IGSODataProvider.STATUS.SCANNER); }
   
   
   
   /**
    * Saves the context for later use by async methods on worker threads...
    * @param context Your Activity or Service context
    * @param status  The initial status
    */
   public void setContext(Context context, IGSODataProvider.STATUS status) {
	   _context = context;
	   
	   // _lastServerBuild is static, so preferences are read only once per process. A value of 0
	   // means not yet loaded, and -1 means nothing was stored.
	   if (_lastServerBuild == 0) {
		   SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
		   _lastServerBuild = prefs.getInt(GSODataProvider._prefLastServerBuild, -1);
	   }
	   
	   setStatus(status);
   }

   
   
   
   /**
    * Returns true if we have a valid server data cache.  Remember, we have a client data cache too, 
    * so you can probably get the Plant and PlantClass lists without issue...
    */
   public boolean ready() {
	   return _ready;
   }
   

   
   /**
    * This method returns the GSO portion of the DataProvider, which will include
    * Characters, Plants, Plant Classes, Notifications, Achievements, Messages, and 
    * other run-time value and data items that are maintained in cache...
    * @return	Returns the GSOServerDataCollection data collection for the data provider.
    */
   public synchronized GSOServerDataCollection data() { return _data; }
   
   
   
   /**
    * 
    * @return	Returns the minimum zoom level at which server updates will be requested for this quantum level.
    */
   public int minUpdateZoom() { 
	   // Index 0 is quantum 1 (DEFAULT_QUANTUM) and is used for any quantum outside 1..8. Quantum
	   // 4 reads index 3, which is zoom 10.
	   int idx = 0;
	   
	   // Safely check our quantum value--if it's not valid, we use the DEFAULT_QUANTUM
	   if (_data.quantum >= MIN_QUANTUM && _data.quantum <= MAX_QUANTUM) {
		   idx = _data.quantum - 1;
	   }
	   
	   return minUpdateZoom[idx];
   }
   
   
   
   /**
    * 
    * @return	Returns the minimum zoom level at which server updates will be requested for REGION updates only, at this quantum level.
    */
   public int minUpdateNotRegions() { 
	   // This uses the same mapping as minUpdateZoom(); quantum 3 reads index 2, which is zoom 14.
	   int idx = 0; 
	   
	   // Safely check our quantum value--if it's not valid, we use the DEFAULT_QUANTUM
	   if (_data.quantum >= MIN_QUANTUM && _data.quantum <= MAX_QUANTUM) {
		   idx = _data.quantum - 1;
	   }
	   
	   return minUpdateNotRegions[idx]; 
   }
   
   
   
   /**
    * Need to have the UI display constraints so that we can dynamically update the GSO Cache for the Client...
    * @param height		The height in PIXELS of the DIP-independent view (as well as we can figure it)
    * @param width		The width in PIXELS of the view (as well as we can figure it)
    */
   public synchronized void setWindow(GeoPoint center, int zoom, int height, int width) {
	   Log.d("GSOWebCaller", "setWindow(" + String.valueOf(zoom) + ", " + String.valueOf(height) + ", " + String.valueOf(width) + ")");
	   
	   boolean update = false; 
	   
	   // While logged in, this fires when the previous zoom was below minUpdateZoom() or the view
	   // is zooming out.
	   if ( (_lastZoom < minUpdateZoom() || zoom < _lastZoom) && _data.myCharacter != null ) {
		   update = true; 
		   Log.d("GSOWebCaller", "    Firing off an update because we're zooming out");
	   }

	   // This also fires when the change crosses minUpdateNotRegions() upward, which switches
	   // update() from REGIONS to UPDATE.
	   if (_lastZoom < minUpdateNotRegions() && zoom >= minUpdateNotRegions()
			   && _data.myCharacter != null) {
		   update = true; 
		   Log.d("GSOWebCaller", "    Firing off an update because we've zoomed in past minUpdateNotRegions...");
	   }
	   
	   // These are saved before update() runs, because update() reads _lastZoom and the window
	   // size to pick the call and its area.
	   _lastHeight = height;
	   _lastWidth = width;
	   _lastZoom = zoom;
	   _lastCenter = center;
	   
	   // If, we're on our way outside the bounds of the last map call, we need to do another...
	   if (update && _lastDataCallGeoPoint != null) {
		   // The refresh is centred on the last located call, not on the new window centre, and it
		   // bypasses the throttle.
		   update(_lastDataCallGeoPoint, false, true);
	   }
   }
   
   
   
   /**
    * 
    * @return	Returns the center of the last known window from Google Maps
    */
   public GeoPoint getWindowCenter() {
	   return _lastCenter;
   }
   
   
   
   /**
    * Calls through to the SmartLocationManager, this is a convenience method...
    * @return
    */
   public Location getLastKnownLocation() {
       return SmartLocationManager.getInstance().getLastKnownLocation();
   }
   
   

   /**
    * @return Returns the current status
    */
   public IGSODataProvider.STATUS getStatus() { return _status; }
   
   

   /**
    * Sets the status for the Client, fires off an onStatusChanged on all attached IGSODataCallback
    * objects.
    * @param status
    */
   public void setStatus(IGSODataProvider.STATUS status) {
	   _status = status;
	   if (_callback != null) {
		   for (IGSODataCallback callback : _callback) { 
			   callback.onStatusChanged(status); 
		   }
	   }
   }
   
   
   
   /**
    * @return	True if there are new notifications...
    */
   public synchronized boolean newNotifications() {
	   return _data.newNotifications;
   }
   
   

   /**
    * Keeps track of whether the set of plants returned by myPlantList have changed since
    * last asked...
    */
   public synchronized boolean newMyPlants() {
	   // This also reports true whenever notifications are new, even if the plant list is
	   // unchanged.
	   return _newMyPlants || _data.newNotifications;
   }
   
   

   /**
    * Keeps track of whether the set of regions returned by myRegions have changed since 
    * last asked...
    */
   public synchronized boolean newMyRegions() {
	   return _newMyRegions || _data.newNotifications;
   }
  

   
   /**
    * The thing a user is currently trying to use...
    * @return
    */
   public Plant getActiveItem() {
	   return _activeItem;
   }

   
   
   /**
    * Pushes a Plant into the state machine's active item storage
    * @param item
    */
   public void setActiveItem(Plant item) {
	   if (item != null) {
		   // _status is assigned directly, so onStatusChanged is not fired here. Clearing the item
		   // leaves the status as it was.
		   _status = IGSODataProvider.STATUS.PLANTER;
	   }
	   _activeItem = item;
	   closeSecondaryActivities();
   }

   
   
   /**
    * Given a plant which appears in our plantList, remove it from the plant list
    * and schedule it to be killed via a server data call.
    */
   public void killPlant(Plant plant) {
	   // The plant leaves the visible list immediately and is drawn from the in-progress list
	   // until a server response mentions its id.
	   plant.setInProgress(plant.location());
	   _inProgressList.add(plant);
	   _data.plantList.removeById(plant.id());
	   
	   doDataCall( GSODataCall.createKillPlant(plant.id(), _lastHeight, _lastWidth) );
	   closeSecondaryActivities();
   }
   
   
   
   /**
    * Harvests the given plant...
    * @param plant
    */
   public void harvest(Plant plant) {
	   doDataCall( GSODataCall.createHarvest(plant.id(), _lastHeight, _lastWidth) );
	   closeSecondaryActivities();
   }
   
   
   
   /**
    * Making a purchase!
    */
   public void purchaseCredits(InAppPurchases.PURCHASE pur, int startId, String orderId, String notifyId) {
	   GSODataCall call = GSODataCall.createPurchaseCredits(pur.credits(), _lastHeight, _lastWidth);
	   
	   call.setStartId(startId);
	   call.setOrderId(orderId);
	   call.setNotificationId(notifyId);
	   call.setProductId(pur.sku());
	   
	   doDataCall( call );
   }
   

   
   /**
    * Convenience method to clear the active item...
    */
   public void clearActiveItem() {
	   _activeItem = null;
   }
   
   
   
   /**
    * Removes a object from the ActiveItem dataprovider storage, and sends
    * it on to GSODataCall to be created as a new Plant.
    */
   public synchronized void useActiveItem(GeoPoint geoPoint) {
	   // This does nothing unless the cache, the item, the character and the item list are all
	   // present.
	   if (_data != null && _activeItem != null && _data.myCharacter != null && _data.myItems != null) {
		   // The item leaves the inventory at once and shows as in progress at the target point
		   // until the server reports on it.
		   _data.myCharacter.removeItem(_activeItem);   
		   _data.myItems.remove(_activeItem);
		   _mostRecentActiveItem = _activeItem;
		   _activeItem.setInProgress(geoPoint);
		   _inProgressList.add(_activeItem);

		   setStatus(IGSODataProvider.STATUS.SCANNER);
		   // _activeItem is still set here; it is cleared only after its id is sent.
		   doDataCall( GSODataCall.createPlantSeed(_activeItem.id(), geoPoint, _lastHeight, _lastWidth) );
		   _newMyPlants = true;
		   _newMyRegions = true;

		   _activeItem = null;
	   }
   }

   
   /**
    * Initializes the object states. 
    */
   private synchronized void init() {
	   if (!_initializing) {
		   // This flag must be set before doDataCall, because doDataCall calls init() again
		   // whenever it sees neither _ready nor _initializing.
		   _initializing = true;
		   
		   doDataCall( GSODataCall.createListPlantClasses() );
	   }
   }
   
   
   
   
   /**
    * @return	Returns the loaded MyCharacter instance, or null, if not yet known.
    */
   public synchronized MyCharacter myCharacter() { 
	   return _data.myCharacter; 
   }
   
   
   
   /**
    * @return	Returns the Wide Field Controller  instance, or null, if not yet known or applicable.
    */
   public synchronized Faction wideFieldController() { 
	   return _data.wideFieldController; 
   }
   
   
   
   /**
    * @return	Returns the plant list as it is known when you call
    */
   public synchronized EntityList<Plant> plantList() {
	   return _data.plantList;
   }
   
   
   
   /**
    * Copies the grown plants of the plant list into a backup list for when we've received some data but
    * have what is about to be updated as a complete restore...
    */
   private void backupPlantList() {
	   _lastPlantList.clear();
	   for (Plant p : _data.plantList) {
		   if (p.isGrown()) _lastPlantList.add(p);
	   }
   }
   
   
   
   /**
    * @return	Returns the myPlants list -- plants known to be owned by this user
    */
   public synchronized EntityList<Plant> myPlantList() { 
	   return _data.myPlants; 
   }
   
   
   
   /**
    * @return	Returns the list of regions owned by this character...
    */
   public synchronized EntityList<Region> myRegionList() {
	   return _data.myRegions;
   }
   
   
   public synchronized EntityList<Notification> myNotifications() {
	   return _data.notificationList;
   }
   
   
   /**
    * Given an id, tries to return you the appropriate object...
    * @param id		The id of the Entity you're looking for...
    * @return			Returns the Character out of the Entity list, or if none exists, null...
    */
   public synchronized Character getCharacter(long id) {
	   return _data.getCharacter(id);
   }
   
   
   
   /**
    * @return
    */
   public synchronized EntityList<Faction> getFactions() {
	   return _data.factionList;
   }
   
   
   /**
    * @return
    */
   public synchronized EntityList<Faction> getSelectableFactions() {
	   return _data.selectableFactionList;
   }
   
   
   
   /**
    * Given an id, tries to return you the appropriate object...
    * @param id		The id of the Entity you're looking for...
    * @return			Returns the Faction out of the Entity list, or if none exists, null...
    */
   public synchronized Faction getFaction(long id) {
	   return _data.getFaction(id);
   }
   
   
   /**
    * Looks into the Plant list used to temporarily store overwritten Plants while UPDATE/REGIONS 
    * requests are processed...
    * @param id
    * @return
    */
   private Plant getBackupPlant(long id) {
	   Plant ret = null;

	   for (Plant p : _lastPlantList) {
		   if (p.id() == id) {
			   ret = p;
			   break;
		   }
	   }
	   return ret;
   }
   
   
   
   /**
    * Given an id, tries to return you the appropriate object...
    * @param id		The id of the Entity you're looking for...
    * @return			Returns the Plant out of the Entity list, or if none exists, null...
    */
   public synchronized Plant getPlant(long id) { 
	   return _data.getPlant(id); 
   }
   
   
   
   /**
    * Given an id, will try to fetch the associated PlantClass...
    * @param id			The id of the Entity we're trying to reference
    * @return				Our PlantClass instance
    */
   public synchronized PlantClass getPlantClass(long id) {
	   return _data.getPlantClass(id);
   }
   
   
   
   /**
    * Gets the Achievement with the appropriate id from our collection...
    * @param id
    * @return
    */
   public synchronized Achievement getAchievement(long id) {
	   return _data.getAchievement(id); 
   }
   
   
   
   /**
    * Gets the Challenge with the appropriate id from our collection...
    * @param id
    * @return
    */
   public Challenge getChallenge(long id) {
	   return _data.getChallenge(id); 
   }
   
   
   
   /**
    * Gets the Campaign with the appropriate id from our collection...
    * @param id
    * @return
    */
   public Campaign getCampaign(long id) {
	   return _data.getCampaign(id); 
   }
   
   
   
   /**
    * Gets the latest Campaign, ones with id == 0 are excluded...
    * @return
    */
   public Campaign getLatestCampaign() {
	   Campaign ret = null;
	   long id = 0;
	   
	   // The highest id wins; with no id above 0 the result is null.
	   for (Campaign c : _data.campaignList) {
		   if (c.id() > id) {
			   id = c.id();
		   }
	   }
	   
	   if (id > 0) {
		   ret = getCampaign(id);
	   }

	   return ret;
   }
   

   
   /**
    * Gets the Message with the appropriate id
    * @param id
    * @return
    */
   public Message getMessage(long id) {
	   return _data.getMessage(id);
   }
   
   
   
   /**
    * @return
    */
   public synchronized EntityList<Message> getMessages() { 
	   return _data.messageList; 
   }
   
   
   
   /**
    * Given a Plant Class and a GeoPoint, determines if that plant class can be planted at
    * that location without overlapping other plants. 
    * This method uses CURRENT faction and quantum statuses to determine valid rules of adjacency
    * @param plantClass
    * @param point
    * @return
    */
   public synchronized boolean checkPlantOverlap(PlantClass plantClass, GeoPoint point) {
	   for (Plant p : _data.plantList) {
		   int ourSize = plantClass.size();
		   int theirSize = p.plantClass().size();
		   
		   if (p.plantClass().citadel()) {
			   // A citadel of a different faction than ours counts with its full range,
			   // otherwise it counts with its normal size...
			   if (p.plantClass().faction() != plantClass.faction() && quantum() >= p.quantum()) {
				   theirSize = p.range();
			   }

			   // When we're placing a citadel, we compare our range vs. their range
			   if (plantClass.citadel()) {
				   ourSize = plantClass.rangeForQuantum(quantum());
				   theirSize = p.range();  // Current quantum area for citadels...
			   }
		   }

		   long range = GSODataUtils.geoRange(p.location(), point);
		   // Touching counts as overlap. Sizes 100 and 150 at range 250 give 0, so the spot is
		   // refused.
		   if (range - (ourSize + theirSize) <= 0) {
			   return false;
		   }
	   }
	   return true;
   }
   
   
   
   /**
    * Zaps the dynamic caches server data -- it's used in cases where a server error leaves us
    * not certain which objects to update as a result of the server call...
    */
   public synchronized void clearCache() {
	   _data.clearDynamicData();
   }
   
   
   
   /**
    * Fires off a Regions datacall if we haven't had 1 in a long enough time
    * @param point
    */
   public void update(GeoPoint point) {
	   this.update(point, false, false);
   }
   
   
   
   /**
    * Requests an update only if the throttling rules would fire one anyway
    * @param point
    */
   public void suggestUpdate(GeoPoint point) {
	   this.update(point, true, false);
   }
   
   
   
   /**
    * Given a GeoPoint suspected to be where the character is now located, fires off either a
    * UPDATE or REGIONS ServerDataCall object, depending on whether or not the last call time 
    * and/or location has changed enough...
    * @param point
    */
   private synchronized void update(GeoPoint point, boolean suggestOnly, boolean forceUpdate) {
	   if (_data.myCharacter == null) {
		   // Disallow any server calls, since we're not logged in!
		   return; 
	   }
	   
	   // This is the distance at which we might have drifted out of the previous map bounds
	   final int dx = (_lastHeight > _lastWidth)? _lastWidth : _lastHeight;
	   
	   // If it's moved outside of the last map call, we should force update...
	   if (GSODataUtils.geoRange(_lastUpdateGeoPoint, point) > dx) {
		   forceUpdate = true; 
	   }
	   
	   // The very first update always fires.
	   if (_lastUpdate == null) {
		   forceUpdate = true; 
		   
	   } else if (!forceUpdate) {
		   Date now = new Date();
		   long dt = now.getTime() - _lastUpdate.getTime();
		   
		   // Calls more than ten seconds after the last one fire immediately. Within ten seconds a
		   // suggestion is dropped without scheduling anything.
		   if (dt > 10000) {	// ten seconds
			   forceUpdate = true; 
			   
		   } else if (suggestOnly) {
			   Log.d("GSOWebCaller", "    update() returning because we're only suggesting this update...");
			   return;
		   }
	   }
	   
	   _lastUpdateGeoPoint = point;
	   
	   if (updateTask != null) {
		   // Any pending delayed update is cancelled, so a burst of calls collapses into one
		   // request fired _postUpdateDelay after the last of them.
		   _updateHandler.removeCallbacks(updateTask);
	   }
	   if (forceUpdate) {
		   _lastUpdate = new Date();
		   
		   // Below minUpdateNotRegions() the REGIONS call is used; at or above it, UPDATE.
		   if (_lastZoom < minUpdateNotRegions()) {
			   Log.d("GSOWebCaller", "    update() fetching the regions");
			   doDataCall( GSODataCall.createRegions(point,  _lastHeight, _lastWidth) );
		   } else {
			   Log.d("GSOWebCaller", "    update() fetching the update");
			   doDataCall( GSODataCall.createUpdate(point,  _lastHeight, _lastWidth) );
		   }
	   } else {
		   // Throttled: no update is fired off now
		   Log.d("GSOWebCaller", "   update() discarding the call due to throttling rules...");

		   // Fire this call off again after the delay, unless another call cancels it first...
		   if (updateTask == null) {
			   // setupUpdateTask() assigns updateTask itself, so its return value is not needed
			   // here.
			   setupUpdateTask();
		   }
		   // The delayed retry is forced, so it skips the throttle when it runs.
		   _updateHandler.postDelayed(updateTask, _postUpdateDelay);
	   }
   }
   
   
   
   private Runnable setupUpdateTask() {
	   updateTask = new Runnable() {
		   public void run() {
			   // This reads _lastUpdateGeoPoint when it runs, so it uses the most recent point
			   // handed to update(), not the one that scheduled it.
			   GSODataProvider.this.update(_lastUpdateGeoPoint, false, true);
		   }
	   };
	   return updateTask; 
   }
   
   
   
   /**
    * Attempts to log the character in, given a name and password
    * @param name
    * @param password
    */
   public void login(GeoPoint point, String name, String password) {
	   _name = name; _password = password;
	   // Clearing the character blocks update() from sending anything until the login response
	   // arrives.
	   _data.myCharacter = null;
	   
	   GSOChatProvider.getInstance().disconnect();
	   doDataCall( GSODataCall.createLogin(name, point, _lastHeight, _lastWidth) );
   }
   
   
   
   /**
    * Attempts to create a new character, given a name, password, and email address
    * @param name
    * @param password
    * @param email
    */
   public void createCharacter(String name, String password, String email) {
	   _name = name; _password = password;
	   GSOChatProvider.getInstance().disconnect();
	   
	   doDataCall(GSODataCall.createCreateCharacter(
			   name, 
			   email, 
			   GSODataUtils.getGeoPointFromLocation(SmartLocationManager.getInstance().getLastKnownLocation()), 
			   _lastHeight, _lastWidth
	   		));
   }
   
   
   
   /**
    * 
    * @param name
    */
   public void remindPassword(String name) {
	   doDataCall(GSODataCall.createRemindPassword(
			   name, 
			   GSODataUtils.getGeoPointFromLocation(SmartLocationManager.getInstance().getLastKnownLocation()), 
			   _lastHeight, _lastWidth
	   		));
   }
   
   
   
   /**
    * Change the user's email...
    * @param email
    */
   public void changeEmail(String email) {
	   doDataCall( GSODataCall.createChangeEmail(email, _lastHeight, _lastWidth) );
   }
   
   
   
   /**
    * Change the user's password
    * @param password
    */
   public void changePassword(String password) {
	   GSOChatProvider.getInstance().disconnect();
	   
	   doDataCall( GSODataCall.createChangePassword(password, _lastHeight, _lastWidth) );
   }
   
   
   
   /**
    * Join a faction... 
    * @param faction
    */
   public void joinFaction(GeoPoint point, Faction faction) {
	   doDataCall( GSODataCall.createJoinFaction(faction, point, _lastHeight, _lastWidth) );
   }
   
   
   
   /**
    * Tells you if we're in tutorial mode, and if so, restricts certain abilities of controls in views...
    * @return
    */
   public boolean inTutorial() {
	   return false;
   }
   
   
   
   /**
    * 
    * @param id			The ID of the plant
    * @return True if the plant is owned by our character
    */
   public synchronized boolean canRename(long id) {
	   // Ids <= 0 include the locally made wild plant.
	   if (id <= 0) {
		   return false;
	   }
	   
	   boolean ret = false; 
	   
	   Plant p = this.getPlant(id);
	   
	   // Without a character (a login pending or failed) no plant is ours.
	   if (p != null && _data.myCharacter != null) {
		   ret = (p.owner().id() == _data.myCharacter.id());
	   }
	   
	   return ret;
   }
   
   
   
   /**
    * Renames a plant
    * @param id			The Plant ID to use...
    * @param newName	The new name for the Plant
    */
   public void renamePlant(long id, String newName) {
	   doDataCall( GSODataCall.createRename(id, newName, _lastHeight, _lastWidth) );
	   closeSecondaryActivities();
   }
   
   

   /**
    * Renames a region
    * @param id			The Region ID to use...
    * @param newName	The new name for the Region
    */
   public void renameRegion(long id, String newName) {
	   _newMyRegions = true;
	   doDataCall( GSODataCall.createRenameRegion(id, newName, _lastHeight, _lastWidth) );
	   closeSecondaryActivities();
   }
   
   

   /**
    * 
    */
   public void listMyRegions() {
	   doDataCall( GSODataCall.createListMyRegions(_lastHeight, _lastWidth) );
   }
   
   
   
   /**
    * 
    */
   public void listMyPlants() {
	   doDataCall( GSODataCall.createListMyPlants(_lastHeight, _lastWidth) );
   }
   
   
   
   /**
    * 
    */
   public void listMyNotifications() {
	   doDataCall( GSODataCall.createListMyNotifications(_lastHeight, _lastWidth) );
   }

   
   /**
    * Fires off a ListAchievements data call, which will update the cache of my Achievement information...
    */
   public void listMyAchievements() {
	   doDataCall( GSODataCall.createListAchievements() );
   }
   

   
   /**
    * This is a method called by GSOWebCaller as it completes the ASync portion of its operation, after
    * the server has returned a response (or not...) and it's aware of what to update or what data to parse 
    * in from the server...
    */
   public void onPostExecute(GSODataCall webCall, GSODataError.ERROR err) {
	   
	   if (webCall.getCmd() == COMMAND.INITIALDATA) {
		   // We know that the INITIALDATA call we fired off during init() has completed now.
		   if (err == GSODataError.ERROR.SUCCESS) {
			   // _ready only turns true on a successful INITIALDATA. _initializing is cleared
			   // either way, so after a failure the next doDataCall starts init() again.
			   _ready = true;
		   }

		   _initializing = false;
	   }
	   
	   if (_callback != null) {
		   // Success always notifies. A failure equal to _lastError is not reported again, so a
		   // run of identical errors does not keep re-notifying; each callback hears a new one.
		   boolean notify = (err == GSODataError.ERROR.SUCCESS || err != _lastError);
		   for (IGSODataCallback callback : _callback) {
			   if (notify) {
				   _lastError = err;
				   callback.onGSODataChanged(webCall, err);
			   }
			   
				/*
				 * Depending upon the command successfully completed, I need to close out any activities 
				 * which should otherwise be finished...  Modal dialogs are shown over top of the 'base' activity
				 */
				if (err == GSODataError.ERROR.SUCCESS) {
					switch (webCall.getCmd()) {
					// On success these commands close each callback's secondary activity.
					case GATHER:
					case CREATECHAR:
					case LOGIN:
					case JOINFACTION:
						callback.finishActivity();
						break;
					}
				} else {
					// Keep the next call from being blocked
					if (webCall.getCmd() == COMMAND.ACHIEVEMENTS) {
						// Clearing the flag lets the next successful UPDATE or REGIONS try
						// achievements again.
						_loadingAchievements = false;
					}
				}
		   }
	   }
	   // Don't leave this progress dialog up....
	   try {
		   // Only commands with a nonzero message resource ever get a dialog, so other commands
		   // leave a showing dialog alone. dismiss() throws IllegalArgumentException when the
		   // dialog's window is already gone, and that is absorbed here.
		   if (webCall.getCmd().message() != 0 && _progress != null) {
			  _progress.dismiss();
			   _progress = null;
		   }
	   } catch (IllegalArgumentException e) {
		   e.printStackTrace();
	   }
	   // This is set unconditionally, so the next call compares against this result even when no
	   // callbacks are registered.
	   _lastError = err;
   }

   
   /**
    * Parses the server response for a web call and merges the result into the cache.
    * @param webCall  The webcall initiating the request
    * @param response				The JSON response received from the server to work with...
    * @return
    */
   private GSODataError.ERROR ProcessWebResult(GSODataCall webCall, String response) {
	   // The response is parsed into a clone of the cache, as GSOWebCaller parses an answer, and
	   // webCallComplete decides how much of it replaces the cache.
	   GSOUnsafeServerDataCollection data = _data.unsafeClone();
	   
	   data.populate(webCall, response);
	   
	   return this.webCallComplete(webCall, data.safeClone());
   }

   
   /**
    * GSOWebCaller hands on each answer it parsed, on its worker thread: a successful achievements
    * answer is saved for handleLoadingAchievements.
    */
   public void saveWebResult(GSODataCall webCall, GSODataError.ERROR error, String response) {
		if (webCall.getCmd() == COMMAND.ACHIEVEMENTS && error == GSODataError.ERROR.SUCCESS) {
			// Create the achievements file if it isn't there yet
			File achievFile = this._context.getFileStreamPath(_achievmentFile); 
			// The file is written only when absent, so it keeps the first successful response
			// until it is deleted on a server build change.
			if (!achievFile.exists()) {
				try {
					FileOutputStream fos = this._context.openFileOutput(_achievmentFile, Context.MODE_PRIVATE);
					fos.write(response.getBytes());
					fos.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}			
		}
   }

   
   
   
   
   private void procAchievementImages(GSODataCall webCall, GSOServerDataCollection nuData) {
	   ArrayList<String> smallUrls = new ArrayList<String>();
	   ArrayList<String> volatileUrls = new ArrayList<String>();
	   
	   for (Achievement a : nuData.achievementList) {
		   // Small images go through smallBitmapUrl() into the bitmap prefetch, while large ones
		   // go unchanged to the volatile prefetch.
		   smallUrls.add(GSODataImageProvider.getInstance().smallBitmapUrl(a.smallImageUrl()));
	   }
	   
	   for (Achievement a : nuData.achievementList) {
		   volatileUrls.add(a.largeImageUrl());
	   }

	   PrefetchBitmapTask task = new PrefetchBitmapTask();
	   task.execute(smallUrls);
	   
	   PrefetchVolatileBitmapTask vtask = new PrefetchVolatileBitmapTask();
	   vtask.execute(volatileUrls);
   }
   
   
   
   /**
    * This method is requested by the Web Caller to parse new data and reset itself's vars with new data...
    */
   public synchronized GSODataError.ERROR webCallComplete(GSODataCall webCall, GSOServerDataCollection nuData) {
        // The affected ids are replaced before the error switch, so a state-changing call clears
        // them even when it fails.
        if (webCall.getCmd().changesGameState()) {
        	_data.pAffected = new CopyOnWriteArrayList<Long>();
        }

		switch (nuData.error) {
		case SUCCESS:
			nuData.mergePAffected(_data);
			
			// When true, the whole cache is swapped for nuData below. The list commands instead
			// splice one list into the existing cache and keep everything else.
			boolean copyData = true;
			switch (webCall.getCmd()) {
			case UPDATE:
			case REGIONS:
				// Only the first successful UPDATE or REGIONS triggers this; the flag is cleared
				// only by a failed ACHIEVEMENTS call.
				if (!_loadingAchievements) {
					_loadingAchievements = true;
					this.handleLoadingAchievements();
				}
				break;
				
			case LISTMYPLANTS:
				_data.myPlants = nuData.myPlants;
				copyData = false;
				_newMyPlants = false;
				break;
				
			case LISTMYREGIONS:
				_data.myRegions = nuData.myRegions;
				copyData = false;
				_newMyRegions = false;
				break;

			case LISTMYNOTIFICATIONS:
				_data.notificationList = nuData.notificationList;
				copyData = false;
				break;
				
			case PLANTSEED:
				// Grown plants are saved before _data is replaced, so pAffected() can still
				// resolve ids of plants missing from the new list.
				this.backupPlantList();
				break;
				
			case FEEDBACK:
				copyData = false;
				break;
				
			case CHANGEPASSWORD:
				_password = webCall.getExtraString();
				break;
				
			case INITIALDATA:
				{
					ArrayList<String> smallUrls = new ArrayList<String>();
					ArrayList<String> hugeUrls = new ArrayList<String>();
					
					
					for (PlantClass pc : nuData.plantClassList) {
						smallUrls.add( GSODataImageProvider.getInstance().smallBitmapUrl(pc.smallImageUrl()));
					}
					for (Faction f : nuData.factionList) {
						smallUrls.add( GSODataImageProvider.getInstance().smallBitmapUrl(f.smallImageUrl()));
					}
					
					for (PlantClass pc : nuData.plantClassList) {
						hugeUrls.add(pc.largeImageUrl());
					}
					for (Faction f : nuData.factionList) {
						hugeUrls.add(f.largeImageUrl());
					}
					for (Challenge c : nuData.challengeList) {
						hugeUrls.add(c.largeImageUrl());
					}
					for (Campaign c : nuData.campaignList) {
						hugeUrls.add(c.largeImageUrl());
						hugeUrls.add(c.smallImageUrl());
					}
					for (Message m : nuData.messageList) {
						hugeUrls.add(m.imageUrl());
					}
					
					this.procAchievementImages(webCall, nuData);
					
					// Prefetch our small bitmaps now...
					PrefetchBitmapTask task = new PrefetchBitmapTask();
					task.execute(smallUrls);
					
					// "Prefetch" our large bitmaps with the volatile store...
					PrefetchVolatileBitmapTask vtask = new PrefetchVolatileBitmapTask();
					vtask.execute(hugeUrls);
				}
				break;
				
			default:
				break;
			}

			// _lastServerBuild is -1 when no build was ever stored, so the first successful call
			// after install takes this branch too.
			if (_lastServerBuild != nuData.serverBuild) {
				// We have a new server build handshake.  Clear out the image cache and all relevant images,
				// set the new server build, go ahead and call listplantclasses again, which in turn 
				// will re-fetch all the data for us...
				GSODataImageProvider.getInstance().clear();
				
				// Clear our theme-based images...
				GSODataImageProvider.getThemeInstance().clear();
			    
			    if (_callback != null) {
			    	for (IGSODataCallback callback : _callback) {
			    		callback.onGSOServerDataChanged();
			    	}
			    }
			    
			    // Clean out the now wrong Achievement list we loaded...
			    _context.deleteFile(_achievmentFile);

			    // The new build is committed before the reload call is issued, so a restart does
			    // not repeat the cache wipe for the same build.
			    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_context);
			    SharedPreferences.Editor editor = prefs.edit();
			    editor.putInt(GSODataProvider._prefLastServerBuild, nuData.serverBuild);
			    editor.commit();
			    
			    _lastServerBuild = nuData.serverBuild;
			    
				// Kick off a call to get new plant classes and restart the entire cycle to pick up achievements
			    // and other stuff
				doDataCall( GSODataCall.createListPlantClasses() );
				this.handleLoadingAchievements();
			}
			
			if (copyData) {
				// Bring over any new data objects
				_data = nuData;
				if (_data.newMyPlants) {
					_newMyPlants = true;
				}
				if (_data.newMyRegions) {
					_newMyRegions = true;
				}

				// And cull out any inProgressList items the server has now reported on
				for (Plant p : _data.plantList) {
					_inProgressList.removeById(p.id());
				}
				for (long l : _data.dList) {
					_inProgressList.removeById(l);
				}
				for (long l : _data.pAffected) {
					_inProgressList.removeById(l);
				}
			}
			
			// This runs after _data may have been replaced, since a fresh plantList never contains
			// the locally made wild plant.
			this.verifyWildPlant();
			
			break;		
	
			// In case of server error, we can't trust the dynamic server data any longer, so we zap it out...
		case SERVER_ERROR:
		case UNEXPECTEDERROR:
			this.clearCache();
			break;

		case ILLEGAL:
		case OVERLAP:
			// Clear the inProgressList collection
			_inProgressList.clear();
			break;
		}
		
		return nuData.error;
   }   
   
   
   
   /**
    * Loads the achievements: from the answer saved in the achievements file when there is one,
    * else from the server. The saved answer is merged after the web call being completed has
    * replaced the cache, which would drop it otherwise.
    */
   private void handleLoadingAchievements() {
	   final File achievFile = this._context.getFileStreamPath(_achievmentFile);
	   if (!achievFile.exists()) {
		   listMyAchievements();
		   return;
	   }
	   _updateHandler.post(new Runnable() {
		   @Override
		   public void run() {
			   try {
				   byte[] response = new byte[(int) achievFile.length()];
				   DataInputStream dis = new DataInputStream(_context.openFileInput(_achievmentFile));
				   dis.readFully(response);
				   dis.close();
				   ProcessWebResult(GSODataCall.createListAchievements(), new String(response));
			   } catch (IOException e) {
				   e.printStackTrace();
			   }
		   }
	   });
   }

   
   
   /**
    * This method is requested by the Web Caller in order to send a GSODataCall to the AsyncTask for handling...
    */
   public void doDataCall(GSODataCall call ) {
	   if (call.getCmd().hasLocation()) {
		   // Located calls ask for twice the window size in each dimension. A 480x800 view, for
		   // example, is sent as 960x1600. Each call object passes through here once, so the
		   // doubling happens once per call.
		   call._height *= 2;
		   call._width  *= 2;
		   
		   // Remember where the last located data call was made...
		   _lastDataCallGeoPoint = call.getLocation();
	   }
	   
		// While the provider is neither ready nor initializing, the call passed in is not sent;
		// only the init() request goes out. init() sets _initializing before calling back into
		// here, so that request takes the else branch instead of recursing.
		if (!_ready && !_initializing) {
		    // init() sets _initializing to true and fires off a listPlantClasses call to the server, which must 
		    // be called first, so the PlantClasses can be initialized...
		    this.init();
		
		} else {
			if (call.getCmd().providesUpdate()) {
				// Calls that already provide an update cancel a pending delayed update and restart
				// the ten-second throttle window.
				if (updateTask != null) {
					_updateHandler.removeCallbacks(updateTask);
				}
		        _lastUpdate = new Date();
			}
			
			Map<String, String> eventMap = new HashMap<String, String>();
			eventMap.put("Character ID", String.valueOf(call.getCharId()));
			// LOGIN tags analytics with the name being logged in, since myCharacter stays cleared
			// until the login completes.
			if (call.getCmd() == COMMAND.LOGIN) {
				eventMap.put("Name", call.getExtraString());
				Analytics.getInstance().setUserId(call.getExtraString());
			} else if (_data.myCharacter != null) {
				eventMap.put("Name", _data.myCharacter.name());
			}
			
			Analytics.getInstance().tagEvent(call.getCmd().name(), eventMap);
			
	        // A dialog that is already showing keeps its message, so only the first call of a
	        // burst sets it.
	        if (_progress == null) {
	        	updateProgressDialog(call.getCmd().message());
	        }
	        
	        // Hands the call to the GSOWebCaller service...
	        try {
	        	Intent webCallIntent = GSOWebCaller.createIntent(_context, call.getCmd().unique(), call.getCmd().id(),
						call.getCmd().providesUpdate() ? COMMAND.UPDATE.id() : -1, call.toUri());
	        	_context.startService(webCallIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
   }
   
   
   public GeoPoint getLastDataCallGeoPoint() {
	   return _lastDataCallGeoPoint;
   }
   
   
   
   /**
    * Adds the IGSODataCallback as a callback to be executed when the data changes...
    */
   public void setDataCallback(IGSODataCallback arg_callback) { 
	   // CopyOnWriteArrayList lets callbacks be added or removed while a notification loop runs,
	   // and the loop sees the list as it was when it began. Adding the same callback twice makes
	   // it notified twice.
	   _callback.add(arg_callback);
   }

   
   
   /**
    * dumps a callback off the call list
    */
   public void clearDataCallback(IGSODataCallback arg_callback) {
	   _callback.remove(arg_callback);
   }
   
   
   
   /**
    * @return
    */
   public synchronized int serverVersion() {
	   return _data.serverVersion;
   }
   
   
   
   /**
    * @return
    */
   public synchronized int serverBuild() {
	   return _data.serverBuild;
   }
   
   
      
   /**
    * Fires off a callback to purchase a plant
    */
   public void purchasePlant(PlantClass plantClass, int quantity) {
	   doDataCall( GSODataCall.createPurchasePlant(plantClass.id(), quantity, _lastHeight, _lastWidth) );
   }
   
   
   
   /**
    * Fires off a callback to sell a plant
    */
   public void sellPlant(PlantClass plantClass, int quantity) {
	   doDataCall( GSODataCall.createSellPlant(plantClass.id(), quantity, _lastHeight, _lastWidth) );
   }
      
   
   
   /**
    * Gathers the wild plant...
    */
   public void gather() {

 	   // This is the same optimistic removal as killPlant. With no wild plant, the gather call is
 	   // still sent.
 	   if (_wildPlant != null) {
		   _wildPlant.setInProgress(_wildPlant.location());
		   _inProgressList.add(_wildPlant);
		   _data.plantList.removeById(_wildPlant.id());
 	   }
	   doDataCall( GSODataCall.createGather(_lastHeight, _lastWidth) );
   }
   

   
   /**
    * @return	Returns a complete list of all the plant classes found on the server...
    */
   public synchronized EntityList<PlantClass> plantClassList() {
	   return _data.plantClassList;
   }

   
   
   /**
    * @return	Returns a list of plantclasses related to the passed in faction
    */
   public synchronized EntityList<PlantClass> plantClassListForFaction(Faction f) {
	   EntityList<PlantClass> pcl = new EntityList<PlantClass>();
	   
	   for (PlantClass pc : _data.plantClassList) {
		   if (pc.faction().equals(f)) {
			   pcl.add(pc);
		   }
	   }

	   return pcl;
   }

   
   /**
    * @return	Returns the list of regions for the Character
    */
   public EntityList<Region> getRegions() {
	   return _data.regionList;
   }
   
   
   
   /**
    * @param id	The ID to load...
    * @return	A Region loaded from the cache, given the passed in ID, or null if none is available...
    */
   public Region getRegion(long id) {
	   return _data.getRegion(id);
   }
   

   
   /**
    * @return	Returns the geo point for the last item we were talking about
    */
   public GeoPoint getGeoPointActiveItem() {
	   return _geoPointActiveItem;
   }
   
   
   
   /**
    * @param p	The geo point
    */
   public void setGeoPointActiveItem(GeoPoint p) {
	   _geoPointActiveItem = p;
   }
   
   
   
   /**
    * Gets the item last touched by the user...
    * @return		The ID of the item last touched by the user...
    */
   public long getTappedItemId() {
	   return _tappedItemId;
   }
   
   
   
   /**
    * Sets the Tapped item...
    * @param tappedId	The ID of the tapped item...
    */
   public void setTappedItemId(long tappedId) {
	   _tappedItemId = tappedId;
   }
   
   
   
   /**
    * @return	True if we can gather wild plants
    */
   public synchronized boolean canGather() {
	   return _data.canGather;
   }


   /**
    * Keeps the wild plant in the plant list near our current location, as long as
    * there is something to gather.
    */
   private void verifyWildPlant() {
	   
	   if (_data != null && _data.wildPlantClass != null && _data.myCharacter != null && _data.myCharacter.lastKnownGeoPoint() != null) {
		   
		   // Get rid of any wild plant entry within the list, injected on an earlier pass...
		   _data.plantList.removeById(_wildPlantId);
		   
		   if (!_data.canGather) {
			   _inProgressList.removeById(_wildPlantId);
			   // Delete our wild plant, since there's no more to gather...
			   _wildPlant = null;
		   } else {
			   // Here we need to keep the associated wild plant in an instance variable in this
			   // class, so we can keep it consistent
			   
			   // Better check and make sure it's still close, though... If we're outside that range,
			   // Squash it and make a new one...
			   if (_wildPlant != null && GSODataUtils.geoRange(_wildPlant.location(), 
					   										_data.myCharacter.lastKnownGeoPoint()) > GSOGlobals.outerWildPlantRange) {
				   // A wild plant farther than 2500 from the character is dropped, and a new one
				   // is placed near the current location.
				   _wildPlant = null;
			   }
			   
			   // Our current wild plant does not exist, scramble up a new one...
			   if (_wildPlant == null) {
				   // range falls in [0, 500) E6 units and dx in [0, range). dy completes the right
				   // triangle, so the point lies on a circle of that radius. For range 300 and dx
				   // 180, dy = sqrt(90000 - 32400) = 240. The two sign flips below pick one of
				   // four quadrants.
				   int range = (int) (Math.random() * GSOGlobals.wildPlantRange);
				   int dx = (int) (Math.random() * range);
				   int dy = range*range - dx*dx;
				   dy = (int) Math.sqrt(dy);
				   
				   if (Math.random() > 0.5) dx *= -1;
				   if (Math.random() > 0.5) dy *= -1;
				   
				   //  Place this guy in a random location around the last known loc of the character
				   GeoPoint mp = GSODataUtils.getGeoPointFromLocation(SmartLocationManager.getInstance().getLastKnownLocation());
				   GeoPoint pt = new GeoPoint(mp.getLatitudeE6()+dy, mp.getLongitudeE6()+dx);

				   // The id _wildPlantId (-1) never passes canRename, which refuses ids <= 0.
				   _wildPlant = new Plant(_wildPlantId, _data.wildPlantClass, pt, _data.wildPlantClass.attack(), 
						   				  _data.wildPlantClass.defense(), new Date(), new Date(), null, 1);
			   }
		   }
		   
		   if (_wildPlant != null) {
			   _data.plantList.add(_wildPlant);
		   }
	   }
   }
   
   
   
   /**
    * Asks every registered callback to close its secondary activity and return to the main activity...
    */
   public void closeSecondaryActivities() {
	   // Every registered callback is asked, not only the one tied to the action.
	   for (IGSODataCallback callback : _callback) {
		   callback.finishActivity();
	   }
   }
   
   
   
   /**
    * Given a set of IDs of Plants currently affected by the last UPDATE/REGIONS/etc calls,
    * return you a list of Plant-objects.
    * @return	A list of plants referenced from the list of ids returned from the server
    */
   public synchronized EntityList<Plant> pAffected() {
	   EntityList<Plant> pAffected = new EntityList<Plant>(); 
	   Plant p; 
	   for (long l : _data.pAffected) {
		   p = this.getPlant(l);
		   if (p == null) {
			   // This falls back to the plants saved before a PLANTSEED; ids found in neither list
			   // are skipped.
			   p = this.getBackupPlant(l);
		   }
		   if (p != null) {
			   pAffected.add(p);
		   }
	   }
	   
	   return pAffected; 
   }
   
   
   
   /**
    * 
    * @return	True if the server call had affected plants
    */
   public synchronized boolean hasPAffected() {
	   return _data.pAffected.size() > 0;
   }
   
   
   
   /**
    * 
    * @param pc
    * @return
    */
   public synchronized boolean canGather(PlantClass pc) {
	   return (pc == _data.wildPlantClass);
   }
   
   
   
   /**
    * @return	Returns the most recent active item used to try to set off a seed
    */
   public Plant getMostRecentActiveItem() {
	   return _mostRecentActiveItem;
   }
   
   /**
    * @return	Returns the list of plants currently in progress, if any...
    */
   public EntityList<Plant> inProgressList() {
       // The lock covers only the return. Callers get the live list that killPlant, gather and
       // useActiveItem add to.
       synchronized (_inProgressList) {
		return _inProgressList;
	}
   }
   
  
  /**
   * Posts an update of the progress dialog to the handler's thread.
   * 
   * @param message
   */
  public void updateProgressDialog(int message) {
	   // _updateHandler was made with the no-argument Handler constructor, so this runs on the
	   // looper of the thread that constructed the provider.
	   _updateHandler.post(new Runnable() {
		   public void run() {
			   _updateProgressDialog(message);
		   }
	   }); 
  }
   
  
   /**
    * Updates / creates the progress dialog which is shown when calls are made to
    * fetch data from the server on a worker thread...
    * @param message	The ID of the string resource we're trying to pull in and replace the message with...
    * @see		GSOWebCaller
    */
   private void _updateProgressDialog(int message) {
	   try {
		   // A new dialog starts with the generic text, and setMessage below replaces it with the
		   // requested resource.
		   if (_progress == null && message != 0) {
			   Resources r = GSOClient.getInstance().getResources();
	           		
	           // Build it and show it
        	   _progress  = ProgressDialog.show(_context, r.getText(R.string.datacall_caption), 
        			   r.getText(R.string.datacall_generic), true, false);
		   }

		   if (_progress != null) {
			   // Update its message if we have one to show, otherwise clean up
			   // Caveat -- we don't pass zero to setMessage, dismiss it instead...
	           if (message != 0) {
	        	   _progress.setMessage(GSOClient.getInstance().getResources().getText(message));
	        	   
	           } else if (_progress != null) {
	        	   _progress.dismiss();
			       _progress = null;
	           }
		   }

	   } catch (Exception e) {
		   e.printStackTrace();
	   }
   }
 
   
   
   /**
    * Fires off a search to the server
    */
   public void searchCharacter(String character) {
	   doDataCall(GSODataCall.createSearchChar(character, 
						GSODataUtils.getGeoPointFromLocation(SmartLocationManager.getInstance().getLastKnownLocation()), 
						_lastHeight, _lastWidth
						));
   }
   
   
   
   public EntityList<Entity> getSearchResults() {
	   return _data.searchResults;
   }
   
   
   
   /**
    * Sends a comment along to the server...
    * @param comment
    */
   public void sendFeedback(String comment) {
	   doDataCall(GSODataCall.createFeedback(comment));
   }
   
   
   
   // Provide us with the latest notification in case we need to mark them as 'seen'
   public Notification latestNotification() { return _data.latestNotification; }

   
   
   /**
    * This forces all of the items we're tracking to be re-loaded...
    */
public void dumpCache() {
       _data = new GSOServerDataCollection();
       _lastPlantList.clear();
       _inProgressList.clear();
       // With both flags false, the next doDataCall runs init() again instead of sending its own
       // call.
       _ready = false;
       _initializing = false;
}
   

   
   /**
    * @return
    */
   public int quantum() {
	   return _data.quantum;
   }
   
   
   
   /**
    * @return
    */
   public int seedExponent() {
	   return _data.seedexp;
   }
   
   
   
   /**
    * Determines if a feature is supported
    * @param feature
    * @return
    */
   public boolean isFeatureSupported(GSOFeature.FEATURE feature) {
	   boolean ret = false;
	   
	   // The result defaults to false; only an ArrayIndexOutOfBoundsException from the lookup is
	   // absorbed.
	   try {
		   ret = _data.featureList.get(feature.id()).booleanValue();
	   
	   } catch (ArrayIndexOutOfBoundsException ex) {
		   // if we didn't get flags, we don't support...
	   }

	   return ret;
   }
}
