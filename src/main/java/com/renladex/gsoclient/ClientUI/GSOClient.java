/*
 * Runs the main map screen: it builds the shared data provider and shows a splash until the first
 * INITIALDATA result arrives, sets up the map, overlay, buttons and action bar list, and reacts to
 * every data-provider callback by refreshing the HUD and status icons and launching follow-up
 * screens. Lifecycle order matters: onCreate builds everything and registers two receivers, while
 * onStart and onResume call activityStart and activityResume only when the provider is ready;
 * otherwise the INITIALDATA callback runs them. activityStart begins location broadcasts and a
 * 60-second refresh timer, and onStop cancels both. Shared preferences keep map settings plus the
 * last shown challenge, campaign, message and notification ids, so each one is shown once. A
 * static singleton lets receivers and other screens reach the live activity.
 */
package com.renladex.gsoclient.ClientUI;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockMapActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bugsense.trace.BugSenseHandler;
import com.renladex.gsoclient.Billing.BillingService;
import com.renladex.gsoclient.Billing.ResponseHandler;
import com.renladex.gsoclient.Chat.GSOChatProvider;
import com.renladex.gsoclient.Chat.RosterListActivity;
import com.renladex.gsoclient.Data.Analytics;
import com.renladex.gsoclient.Data.Campaign;
import com.renladex.gsoclient.Data.EntityList;
import com.renladex.gsoclient.Data.Faction;
import com.renladex.gsoclient.Data.GSOCallCommands;
import com.renladex.gsoclient.Data.GSODataCall;
import com.renladex.gsoclient.Data.GSODataError;
import com.renladex.gsoclient.Data.GSODataException;
import com.renladex.gsoclient.Data.GSODataImageProvider;
import com.renladex.gsoclient.Data.GSODataProvider;
import com.renladex.gsoclient.Data.GSODataUtils;
import com.renladex.gsoclient.Data.GSOFeature;
import com.renladex.gsoclient.Data.GSOServer;
import com.renladex.gsoclient.Data.IGSODataProvider;
import com.renladex.gsoclient.Data.Message;
import com.renladex.gsoclient.Data.MyCharacter;
import com.renladex.gsoclient.Data.Notification;
import com.renladex.gsoclient.Data.Plant;
import com.renladex.gsoclient.Data.Region;
import com.renladex.gsoclient.R;
import com.renladex.gsoclient.location.SmartLocationManager;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.packet.Presence;

/**
 * Acts as data callback, image callback, click listener and gesture listener at once; of the
 * gesture methods, only onDoubleTap does anything, and the rest report the event as not consumed.
 */
public class GSOClient extends SherlockMapActivity implements IGSODataCallback, View.OnClickListener, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, IGSOImageCallback {
	
	/**
	 * Passed to the overlay: NONE on creation and in onStop, and GPS or NETWORK chosen by the
	 * location receiver from the provider of the last known location.
	 */
	public enum LocationStatus { NONE, NETWORK, GPS };
	private final static String tag = "GSOClient";
	/**
	 * Set on each onCreate and never cleared here, so getInstance returns the most recently
	 * created activity, or null before the first onCreate.
	 */
	private static GSOClient _singleton = null;
	/**
	 * Used when no zoom has been saved and again after an OUTOFMEMORY error resets the map.
	 */
	private final static int DEFAULT_ZOOM_LEVEL = 20;
	/**
	 * Written by setActiveItem together with the tapped item id it hands to the data provider.
	 */
	GeoPoint _geoPointActiveItem = null;
	/**
	 * These three ids are loaded from preferences in onResume and compared with fresh server data,
	 * so a challenge, met challenge or campaign already shown is not launched again; 0 means
	 * nothing has been shown yet.
	 */
	private long _lastChallenge = 0L;
	private long _lastMetChallenge = 0L;
	private long _lastCampaign = 0L;
	private int _lastQuantum = GSODataProvider.DEFAULT_QUANTUM;
	/**
	 * Preference keys shared with the preference screen and with the last-seen bookkeeping below;
	 * renaming one loses the stored value.
	 */
	private final static String _prefUseTestServer = "usetestserver";
	private final static String _prefCreatedAnAccount = "createdanaccount";
	private final static String _prefAutoShowNotifications = "autoshownotifications";
	private final static String _prefSounds = "playsounds";
	private final static String _prefTheme = "theme";
	private final static String _prefHostilityColors = "showhostilitycolors";
	private final static String _prefMapSatView = "mapsatview";
	private final static String _prefMapZoom = "mapzoom";
	private final static String _prefLastChallenge = "lastchallenge";
	private final static String _prefLastMetChallenge = "lastmetchallenge";
	private final static String _prefLastCampaign = "lastcampaign";
	private final static String _prefLastNotificationId = "lastnotificationid";
	private final static String _prefLastMessage = "lastmessage";
	/**
	 * Request code for the terms-of-service screen, matched in onActivityResult.
	 */
	private final static int TOS_REQUEST = 0;
	/**
	 * Replaced in activityStart and cancelled in onStop; at most one timer is kept alive by
	 * cancelling the old one before making a new one.
	 */
	private Timer updateTimer;
	private GSOPurchaseObserver _purchaseObserver;
	private BillingService _billingService;
	/**
	 * Refreshed from preferences in each onResume; when false, setNotificationStatus still updates
	 * the icon but never opens the newest notification by itself.
	 */
	private boolean _autoShowNotifications = true;
	private ArrayAdapter<CharSequence> _navigationListAdapter;
	/**
	 * When false, location updates still redraw the map and suggest an update but no longer
	 * recenter it; gotoPlant and gotoRegion clear it, and the track-me button sets it again.
	 */
	private boolean trackMe = true;
	/**
	 * Holds the result of enabling the location manager in activityStart; activityResume shows a
	 * fatal error while it is false.
	 */
	private boolean _canLogIn = false;
	/**
	 * Set only when the splash is cancelled; while true, activityStart, activityResume and
	 * onGSODataChanged do nothing, so no new screens open while the activity finishes.
	 */
	private boolean _goingDown = false;
	/**
	 * Makes activityResume run the login check only once per start; onCreate and onStart reset it.
	 */
	private boolean _shownLogIn = false;
	/**
	 * Last wide-field controller seen; both wideFieldControllerChanged and setWideFieldController
	 * overwrite it.
	 */
	private Faction _lastWideFieldController = null;
	private UnreadMessageStatusReceiver _unreadMessageStatusReceiver = null;
	private MapZoomChangedBroadcastReceiver _mapZoomChangedReceiver = null;
	private Handler _handler;
	private Dialog _splash;
    protected GSOMapOverlay _gsoMapOverlay;
    protected GSOMapView _mapView;
    protected MapController _mapController;
    
    /**
     * Returns the static singleton rather than creating one, so callers must allow for null.
     */
    public static GSOClient getInstance() { return _singleton; }
   
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }
    
    /**
     * The purchase-credits result in onGSODataChanged reaches this service through
     * getInstance().billingService().
     */
    public BillingService billingService() { return _billingService; }
    
    @SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published first, so code that reaches the activity through getInstance during the rest
        // of onCreate finds this instance.
        _singleton = this;
        _goingDown = false;
        _shownLogIn = false;
        
    	// StrictMode exists only from API 9, hence the version check; permitAll lets disk and
    	// network work run on the UI thread without StrictMode complaints.
    	if (Build.VERSION.SDK_INT > 8) {
       		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
        		.permitAll()
        		.build();
         	StrictMode.setThreadPolicy(policy);
       	}
    	
    	// The splash appears only on a cold start with no provider yet; onGSODataChanged dismisses
    	// it once INITIALDATA makes the provider ready.
    	if (GSODataProvider.getInstance() == null) { showSplashScreen(); }
        setContentView(R.layout.main);
        initBugSense();
        Resources r = getResources();
    	setupNavigationList();
    	// initialize audio manager
		GSOAudioManager.createInstance(this);
    	// Both image providers need the application context before any bitmap request, such as the
    	// wide-field controller icon.
    	GSODataImageProvider.getInstance().setContext(getApplicationContext());
    	GSODataImageProvider.getThemeInstance().setContext(getApplicationContext());
    	// On failure, the exception carries the failing call and error, and these feed the error
    	// dialog; the code goes on to use getInstance() right after.
    	try {
    		GSODataProvider.createInstance(getApplicationContext(), this);
    	} catch (GSODataException e) {
    		e.printStackTrace();
    		GSOErrorUtils.showGSODataError(this, e.call().getCmd(), e.error());
    	}
    	// Routes every later onGSODataChanged and onStatusChanged to this activity, including
    	// calls on an already existing provider.
    	GSODataProvider.getInstance().setDataCallback(this);

    	// get the map
    	_mapView = (GSOMapView) findViewById(R.id.map_view);
    	// The built-in zoom controls are off because the layout's own zoom buttons, driven by
    	// onClick and enableZoomButtons, replace them.
    	_mapView.setBuiltInZoomControls(false);
    	_mapView.setReticleDrawMode(MapView.ReticleDrawMode.DRAW_RETICLE_NEVER);

        // This controller is reused for every recenter and zoom change below.
        _mapController = _mapView.getController();
 
        // All five buttons share onClick, which dispatches on view id.
        findViewById(R.id.button_plant).setOnClickListener(this);
    	findViewById(R.id.button_noplant).setOnClickListener(this);
        findViewById(R.id.button_zoomin).setOnClickListener(this);
        findViewById(R.id.button_zoomout).setOnClickListener(this);
        findViewById(R.id.button_trackme).setOnClickListener(this);
 
        // The overlay starts at NONE and changes only after the first location broadcast.
        List<Overlay> mapOverlays = _mapView.getOverlays();
        _gsoMapOverlay = new GSOMapOverlay(this, r);
        mapOverlays.add(_gsoMapOverlay);
        _gsoMapOverlay.locationStatusChanged(LocationStatus.NONE);
        
        // The overlay opens the seed and region popups itself, so it needs both views from the
        // layout.
        SeedPopup seedpopup = (SeedPopup) findViewById(R.id.seed_popup);
        _gsoMapOverlay.setSeedPopup(seedpopup);
        RegionPopup regionpopup = (RegionPopup) findViewById(R.id.region_popup);
        _gsoMapOverlay.setRegionPopup(regionpopup);
 
        // Created here but only enabled in activityStart, whose return value decides _canLogIn.
        SmartLocationManager.createInstance(this);

        // The fine-tune plant buttons show only if the provider is already in PREPLANT, for
        // example when the activity is recreated during planting.
        enableFineTunePlantButtons((GSODataProvider.getInstance().getStatus() == IGSODataProvider.STATUS.PREPLANT));
        
        // Tapping the influence icon, which setWideFieldController shows, opens its help item.
        ImageView wfc = (ImageView) findViewById(R.id.wfc);
        wfc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GSOHelpItems.HELPITEM.INFLUENCE.showHelp();
			}
        });
         
        ImageView new_notifications = (ImageView) findViewById(R.id.newnotification);
        new_notifications.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GSOUtils.LaunchActivity(NotificationListActivity.class);
			}
        });        
        
        ImageView unread_messages = (ImageView) findViewById(R.id.newmessage);
        unread_messages.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchSocialActivity();
			}
        });        
        
        ImageView quantum = (ImageView) findViewById(R.id.quantum_icon);
        quantum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GSOHelpItems.HELPITEM.QUANTUMDENSITY.showHelp();
			}
        });
         
        // Sets the unread icon at once; afterwards the unread-status receiver keeps it current.
        setUnreadMessageStatus();
        // The hardware volume keys then change the music stream that the game sounds use.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Without accepted terms, the terms screen opens for a result; checkMyCharacter also
        // returns null until acceptance, so no login starts before it.
        if (!TermsOfServiceActivity.tosAccepted()) {
        	GSOUtils.LaunchActivityForResult(this, this, TermsOfServiceActivity.class, TOS_REQUEST, 0L, 0);
        }

        // The Handler is created on the UI thread, so the purchase observer can post UI work
        // through it.
        _handler = new Handler();
        _purchaseObserver = new GSOPurchaseObserver(this, _handler);
        _billingService = new BillingService();
        _billingService.setContext(this);
        // Registered here and again in onStart, and unregistered in onStop.
        ResponseHandler.register(_purchaseObserver);

        // Both receivers are registered with the global context here and unregistered in
        // onDestroy, so they keep working while the activity is stopped.
        IntentFilter unreadMessageStatusFilter = new IntentFilter(GSOChatProvider.UNREAD_MESSAGE_STATUS_CHANGE);
        _unreadMessageStatusReceiver = new UnreadMessageStatusReceiver();		
        registerReceiver(_unreadMessageStatusReceiver, unreadMessageStatusFilter);
        
        IntentFilter mapZoomChangedFilter = new IntentFilter(GSOMapView.MAP_ZOOM_CHANGED);
        _mapZoomChangedReceiver = new MapZoomChangedBroadcastReceiver();		
        registerReceiver(_mapZoomChangedReceiver, mapZoomChangedFilter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only RESULT_FIRST_USER from the terms screen goes on to the character check; any other
    	// result, including backing out, closes the activity.
    	if (requestCode == TOS_REQUEST) {
	    	if (resultCode == RESULT_FIRST_USER) {
	        	checkMyCharacter();
	    	} else {
	    		finish();
	    	}
    	}
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Reverses the billing setup and both receiver registrations from onCreate.
    	_billingService.unbind();
    	unregisterReceiver(_unreadMessageStatusReceiver);
    	unregisterReceiver(_mapZoomChangedReceiver);
    }
 
    /**
     * Turns off tracking first so the next location update does not pull the map back from the
     * plant; a null plant is ignored.
     */
    public void gotoPlant(Plant plant) {
    	if (plant != null) {
    		setTrackMe(false);
    		_mapController.animateTo(plant.location());
    		_mapView.invalidate();
    	}
    }
    
    /**
     * Same as gotoPlant, but centers on the region's center.
     */
    public void gotoRegion(Region region) {
    	if (region != null) {
    		setTrackMe(false);
    		_mapController.animateTo(region.center());
    		_mapView.invalidate();    		
    	}
    }

    public void finishActivity() {
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	// Server switching happens only when the test server is allowed and the current server is
    	// not LOCAL; the preference defaults to whatever server is in use now. When setServer
    	// returns true, the cache is dumped and the provider rebuilt for the new server.
    	if (GSOUtils.allowTestServer(this)) {
    		GSOServer.SERVER server = GSOServer.getInstance().getServer();
    		if (server != GSOServer.SERVER.LOCAL) {
    	        boolean useTestServer = prefs.getBoolean(_prefUseTestServer, (server == GSOServer.SERVER.TEST) );
    	        if(useTestServer) {
    	        	server = GSOServer.SERVER.TEST;
    	        } else {
    	        	server = GSOServer.SERVER.PRODUCTION;
    	        }
    	        if (GSOServer.getInstance().setServer(server)) {
    	        	GSODataProvider.getInstance().dumpCache();
	        		try {
						GSODataProvider.createInstance(this, this);
					} catch (GSODataException e) {
						e.printStackTrace();
					}
    	        }
    		}
        }
    	
    	GSOAudioManager am = GSOAudioManager.getInstance();
    	boolean play_sounds = prefs.getBoolean(_prefSounds, true); 
    	am.setPlaySounds(play_sounds);
    	
    	// pax_mode is always false here, so the hostility colors follow the preference and the
    	// location manager is told pax mode is off.
    	boolean pax_mode = false;
    	boolean show_hostility_colors = prefs.getBoolean(_prefHostilityColors, true); 
    	if (pax_mode) { show_hostility_colors = false; }

        SmartLocationManager.getInstance().setPaxMode(pax_mode);
        
    	// The HUD redraws only when the theme or hostility setter returns true, so a resume with
    	// unchanged settings skips the refresh.
    	boolean refreshHud = false;
    	String theme_name = prefs.getString(_prefTheme, GSOTheme.THEME.CLEAR.name()); 
    	if (GSOThemeManager.getInstance().setTheme(GSOTheme.THEME.fromString(theme_name))) {
    		refreshHud = true;
    	} 
    	if (GSOThemeManager.getInstance().setHostilityColors(show_hostility_colors)) {
    		refreshHud = true;
    	}
    	if (refreshHud) {
    		_gsoMapOverlay.refreshHud();
    	}

    	_autoShowNotifications = prefs.getBoolean(_prefAutoShowNotifications, true);
    	
        Log.i(tag, "  autoShowNotifications " + Boolean.toString(_autoShowNotifications));
        
        boolean satView = prefs.getBoolean(_prefMapSatView, true);
        _mapView.setSatellite(satView); 
        // The zoom is restored from the value onPause saved; enableZoomButtons then uses the level
        // the map actually accepted.
        _mapController.setZoom(prefs.getInt(_prefMapZoom, DEFAULT_ZOOM_LEVEL));
        enableZoomButtons(_mapView.getZoomLevel());
        
        // Reloaded on every resume so the last-seen checks in showChallenges and showCampaign stay
        // in step with what other runs stored.
        _lastChallenge = prefs.getLong(_prefLastChallenge, 0);
        _lastMetChallenge = prefs.getLong(_prefLastMetChallenge, 0);
        _lastCampaign = prefs.getLong(_prefLastCampaign, 0);
        
        // If the provider is not ready, it is rebuilt and the INITIALDATA callback later runs
        // activityStart and activityResume; otherwise the resume work runs now.
        if (!GSODataProvider.getInstance().ready()) {
    		try {
				GSODataProvider.createInstance(this.getApplicationContext(), this);
			} catch (GSODataException e) {
				e.printStackTrace();
				GSOErrorUtils.showGSODataError(this, e.call().getCmd(), e.error());
			}
        } else {
        	activityResume();
        }
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	
    	// Map settings are saved only when the provider is ready, so a pause during start-up keeps
    	// the last saved values.
    	if (GSODataProvider.getInstance().ready()) {
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	        SharedPreferences.Editor edit = prefs.edit();
	    	edit.putBoolean(_prefMapSatView, _mapView.isSatellite());
	    	edit.putInt(_prefMapZoom, _mapView.getZoomLevel());
	    	edit.commit();
    	}
    }

    @Override
    protected void onStop() {
    	super.onStop();
    	
    	// Undoes activityStart and onStart in turn: location status, refresh timer, location
    	// broadcasts, location manager, purchase observer and chat presence.
    	_gsoMapOverlay.locationStatusChanged(LocationStatus.NONE);
    	if (updateTimer != null) { updateTimer.cancel(); }
    	
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(locationChangedReceiver);
    	SmartLocationManager.getInstance().disable();
    	
    	ResponseHandler.unregister(_purchaseObserver);
    	
    	GSOChatProvider.getInstance().setAvailable(Presence.Type.unavailable);
    	
    	Analytics.getInstance().stop(this);
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	// Paired with the stop call in onStop.
    	Analytics.getInstance().start(this);

    	// Clearing both flags lets a restarted activity run the login check again in
    	// activityResume.
    	_goingDown = false;
        _shownLogIn = false;
        // If the provider is not ready yet, activityStart waits for the INITIALDATA callback.
        if (GSODataProvider.getInstance().ready()) {
        	activityStart();
        }
        
        ResponseHandler.register(_purchaseObserver);
        
        // Presence goes available while the activity is visible and unavailable in onStop.
        GSOChatProvider.getInstance().setAvailable(Presence.Type.available);
    }
    
    public void launchSocialActivity() {
    	GSOUtils.LaunchActivity(RosterListActivity.class);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }
 
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	super.onOptionsItemSelected(item);
        // The superclass call's result is ignored; what is returned comes only from
        // handleMenuSelection.
        return handleMenuSelection(item.getItemId());
    }
    
    /**
     * Shared by the options menu and the navigation list. Cases that return true report the item
     * as handled; the cases ending in break still act but reach the final return false. Id 0 is
     * what the navigation listener passes for a position with no resource id, and it closes
     * secondary activities.
     */
    public boolean handleMenuSelection(int menu_id) {
        switch (menu_id) {
	    	case 0:
	    		GSODataProvider.getInstance().closeSecondaryActivities();
	    		break;
        	case R.id.menu_about:
                GSOUtils.LaunchActivity(AboutActivity.class);
                return true;
        	case R.id.menu_account:
                GSOUtils.LaunchActivity(AccountActivity.class);
        		return true;
        	case R.id.menu_preferences:
                GSOUtils.LaunchActivity(GSOPreferenceActivity.class);
        		return true;
        	case R.id.menu_search_char:
        		SearchCharActivity.launch(this, this);
        		break;
        	case R.id.menu_notifications:
                GSOUtils.LaunchActivity(NotificationListActivity.class);
        		return true;
        	case R.id.menu_show_motdlist:
                GSOUtils.LaunchActivity(MOTDListActivity.class);
        		break;
        	case R.id.menu_showlatestcampaign:
        		showLatestCampaign();
        		return true;
        	case R.id.menu_purchasecredits:
        		GSOUtils.LaunchActivity(PurchaseCreditsActivity.class);
        		return true;
            case R.id.help:
                GSOUtils.LaunchActivity(HelpListActivity.class);
                return true;
            case R.id.menu_feedback:
                GSOUtils.LaunchActivity(FeedbackActivity.class);
                break;
        	case R.id.menu_marketplace:
                GSOUtils.LaunchActivity(MarketplaceTabActivity.class);
                return true;
        	case R.id.menu_chat:
                launchSocialActivity();
        		return true;
        	case R.id.menu_showme:
        		// myCharacter runs checkMyCharacter, so with no character this item can open login
        		// or new-character screens instead.
        		if (myCharacter() != null) {
	                GSOUtils.LaunchActivity(PlayerTabActivity.class, 
	                		GSOClasses.ITEMCLASS.CHARACTER.id(), GSOClient.getInstance().myCharacter().id());
        		}
        		return true;
        	case R.id.menu_plant:
                GSOUtils.LaunchActivity(InventoryActivity.class, 
                		GSOClasses.ITEMCLASS.PLANT.id(), 0L);
        		return true;
        	case R.id.menu_myplants:
                GSOUtils.LaunchActivity(PlantListActivity.class);
        		return true;
        	case R.id.menu_myregions:
        		if (myCharacter() != null) {
	                GSOUtils.LaunchActivity(RegionListActivity.class, 
	                		GSOClasses.ITEMCLASS.CHARACTER.id(), myCharacter().id());
        		}
        		return true;
        	case R.id.menu_rename:
        		// Renames the item whose id setActiveItem last gave the data provider.
        		GSOUtils.LaunchActivity(RenameActivity.class, 
        				GSOClasses.ITEMCLASS.PLANT.id(), GSODataProvider.getInstance().getTappedItemId());
        		return true;
        	default:
        		return false;
        }
        return false;
    }

    public void setupNavigationList() {
    	// Swaps the action bar title for a drop-down list whose entries come from main_menu_list.
    	ActionBar actionBar = getSupportActionBar();
    	
    	// Set up the dropdown list navigation in the action bar.
    	actionBar.setDisplayShowTitleEnabled(false);
    	actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
    	
		_navigationListAdapter = ArrayAdapter.createFromResource(this, R.array.main_menu_list, R.layout.sherlock_spinner_item);
    	_navigationListAdapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
    	actionBar.setListNavigationCallbacks(_navigationListAdapter, new GSONavigationListListener());
    }
    
    private class GSONavigationListListener implements ActionBar.OnNavigationListener {
        /**
         * A parallel array to main_menu_list: the entry at a position gives the menu id for the
         * list item at that position.
         */
        TypedArray menu_ids = getResources().obtainTypedArray(R.array.main_menu_list_ids);
        
    	@Override
        public boolean onNavigationItemSelected(int position, long itemId) {
   			// Resets the shown entry to the first one so the list acts like a menu, then maps the
   			// picked position to a menu id; for example, position 3 is handled as whatever id sits
   			// at index 3 of main_menu_list_ids.
   			getSupportActionBar().setSelectedNavigationItem(0);
   			return handleMenuSelection(menu_ids.getResourceId(position, 0));    
        }
    }
    
    public void prepareToPlant() {
    	_gsoMapOverlay.prepareToPlant();
    }

    public MapView mapView() { return _mapView; }
    
    /**
     * After the tutorial, the character check runs again, which may log in or send the player to
     * join a faction.
     */
    public void notifyTutorialDone() {
    	checkMyCharacter();
    }

    /**
     * Decides whether a usable character exists and, if not, which screen comes next. With no
     * terms accepted it returns null. With no character and no AUTH_ERROR last time, it logs in
     * itself when both credentials are saved and the login is non-empty, or else opens the
     * new-character screen if no account was ever created, or the login screen with the last error
     * id. A character in a starter faction marks an account as created, opens the join-faction
     * screen and yields null. After an AUTH_ERROR nothing opens.
     */
    private synchronized MyCharacter checkMyCharacter() {
		MyCharacter me = null;
		if (!TermsOfServiceActivity.tosAccepted()) {
			return me;
		}
		
		me = GSODataProvider.getInstance().myCharacter();
        if (me == null) {
        	boolean launchLogin = true;
            GSOCredentials creds = new GSOCredentials(this);
            
            if (GSODataProvider.getInstance().getLastError() != GSODataError.ERROR.AUTH_ERROR) {
	            if (creds.saveLogin() && creds.savePassword()) {
	            	String login = creds.login();
	            	if (login.length() > 0) {
	            		// Logs in at the current map center with the saved credentials; the result
	            		// returns later as a LOGIN callback.
	            		GSODataProvider.getInstance().login(_mapView.getMapCenter(), creds.login(), creds.password());
	            		launchLogin = false;
	            	}
	            }
	            
	            if (launchLogin && GSODataProvider.getInstance().getLastError() != GSODataError.ERROR.AUTH_ERROR) {
		            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		            boolean createdAnAccount = prefs.getBoolean(_prefCreatedAnAccount, false);
		            if (!createdAnAccount) {
		            	GSOUtils.LaunchActivity(this, this, NewCharacterActivity.class, 
		            			GSOClasses.ITEMCLASS.CHARACTER.id(), 0L);

		            } else {
		            	GSOUtils.LaunchActivity(this, this, LoginActivity.class, 
		            			GSOClasses.ITEMCLASS.CHARACTER.id(), GSODataProvider.getInstance().getLastError().id());
		            }
	            }
            }
        } else if ((me.faction() != null) && (me.faction().starter())) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        	SharedPreferences.Editor editor = prefs.edit();
        	editor.putBoolean(_prefCreatedAnAccount, true);
        	editor.commit();
        	me = null;
            GSOUtils.LaunchActivity(JoinFactionActivity.class);
        }
        return me;
    }
    
    /*
     * sets map to center on the last found location of a user
     */
    private boolean setMapToCurrentLocation() {
    	// Returns false when the location manager has no location yet; the map then stays where it
    	// is.
    	Location location = getLastKnownLocation();
    	if (location != null) {
    		return setMapToLocation(location);
    	}
    	return false;
    }

    /**
     * Unlike setMapToLocation, this recenters even when tracking is off, then asks the provider to
     * refresh around the new center.
     */
    public synchronized void setMapToGeoPoint(GeoPoint center) {
        _mapController.animateTo(center);
		//force update
		GSODataProvider.getInstance().suggestUpdate(center);
		_mapView.invalidate();   	
    }
    
    /**
     * Returns true for any non-null location, even when trackMe is false and the map does not
     * move; the update is suggested around the location itself, not the map center.
     */
    private synchronized boolean setMapToLocation(Location location) {
    	boolean result = false;
    	if (location != null) {
    		GeoPoint center = GSODataUtils.getGeoPointFromLocation(location);
    		if (trackMe) { _mapController.animateTo(center); }
    		_mapView.invalidate();
    		// force update
    		GSODataProvider.getInstance().suggestUpdate(center);
    		return true;
    	}
    	return result;
    }

    /*
     * no routes are displayed on the map
     */
    protected boolean isRouteDisplayed() { return false; }
 
    public void setActiveItem(GeoPoint geoPoint, int state, long id) {
    	// The context menu opens on the map view before the point and id are stored; the rename
    	// item later reads that id back from the provider.
    	openContextMenu(_mapView);
    	_geoPointActiveItem = geoPoint;
    	GSODataProvider.getInstance().setTappedItemId(id);
    }
 
    /**
     * Not a plain getter: each call runs the full character check and can open screens.
     */
    public MyCharacter myCharacter() {
    	return checkMyCharacter();
    }
    
    /**
     * Registering the receiver first means any LOCATION_CHANGED_ACTION broadcast sent from here on
     * is received, including one sent while the last best location is requested.
     */
    private void activityStart() {
    	if (!_goingDown) {
			LocalBroadcastManager.getInstance(this).
			  registerReceiver(locationChangedReceiver,
			      new IntentFilter(SmartLocationManager.LOCATION_CHANGED_ACTION));
			SmartLocationManager.getInstance().requestLastBestLocation(this);
			// enable reports whether location services can be used; activityResume turns a false
			// here into a fatal error.
			_canLogIn = SmartLocationManager.getInstance().enable(this);
			
	        if (updateTimer != null) { updateTimer.cancel(); }
	        updateTimer = new Timer();
	        // The first run happens immediately; after that, a refresh is suggested every 60
	        // seconds. Its task hands the suggestion to the UI thread.
	        updateTimer.schedule(new UpdateTask(), 0, 60*1000);
	        
	        // Centers at once if a location is already known; otherwise the first location
	        // broadcast does it.
	        setMapToCurrentLocation();
    	}
    }

    /**
     * Without location services, a fatal error is shown; otherwise the character check runs once
     * per start and, if it finds a character, centers the map. Either way, the provider then gets
     * this activity as context and the current visible window.
     */
    private void activityResume() {
    	if (!_goingDown) {
	    	if (!_canLogIn) {
	            GSOErrorUtils.showFatalError(this, 
	            		R.string.error_title_no_location_services, R.string.error_no_location_services);
	        } else if (!_shownLogIn) {
	        	_shownLogIn = true;
	            if (checkMyCharacter() != null) {
	            	setMapToCurrentLocation();   
	            } 
	        }
	    	
	        GSODataProvider.getInstance().setContext(this, GSODataProvider.getInstance().getStatus());
	        // The window passes center, zoom and both spans, so the provider knows which area is
	        // on screen.
	        GSODataProvider.getInstance().setWindow(_mapView.getMapCenter(), _mapView.getZoomLevel(), 
	        		_mapView.getLongitudeSpan(), _mapView.getLatitudeSpan());
    	}
    }

    /**
     * Only the HUD redraws; map data stays as it is.
     */
    public void onGSOServerDataChanged() {
    	_gsoMapOverlay.refreshHud();
    }
    
    /**
     * Central handler for every finished server call. CLIENTOUTOFDATE stops here, after closing
     * secondary screens and showing the error. An OUTOFMEMORY error resets the zoom, runs the
     * garbage collector and rechecks the character before going on. INITIALDATA with a ready
     * provider does the delayed start, resume and splash dismissal. Other errors show a dialog and
     * recheck the character; on success, character popups and per-command actions follow. The four
     * status icons refresh after either branch.
     */
    public void onGSODataChanged(GSODataCall webCall, GSODataError.ERROR error) {
    	if (!_goingDown) {
	    	GSOCallCommands.COMMAND command = webCall.getCmd();
	        if(error == GSODataError.ERROR.CLIENTOUTOFDATE) {
	        	GSODataProvider.getInstance().closeSecondaryActivities();
	    		GSOErrorUtils.showGSODataError(this, command, error);
	        } else {
	        	if (error == GSODataError.ERROR.OUTOFMEMORY) {
	        		_mapController.setZoom(DEFAULT_ZOOM_LEVEL);
	        		enableZoomButtons(_mapView.getZoomLevel());
	        		Runtime.getRuntime().gc();
	        		checkMyCharacter();
	        	}
	            Log.d("GSOWebCaller", "onGSODataChanged(" + command.toString() + ", " + error.toString() + ")");
	            // This is the path a cold start takes: onStart and onResume skipped their work
	            // because the provider was not ready yet.
	            if (command == GSOCallCommands.COMMAND.INITIALDATA) {
	            	//this occurs when we first load the app
                    if (GSODataProvider.getInstance().ready()) { activityStart(); activityResume(); killSplashScreen(); }
	            }
	            
	            // Overlay data refreshes only once a character exists, whether or not the call
	            // succeeded.
	            if (_gsoMapOverlay != null) {
	            	if (GSODataProvider.getInstance().myCharacter() != null) {
	            		_gsoMapOverlay.refreshData();
	            	}
	            }
	            
	            if(error != GSODataError.ERROR.SUCCESS) { 
	            	GSOErrorUtils.showGSODataError(this, command, error);
	            	checkMyCharacter();
	            } else {
	            	MyCharacter me = GSODataProvider.getInstance().myCharacter();
	            	if (me != null) {
	            		// Challenges come first, then the achievement, collection messages,
	            		// campaign and messages, so each of them may open its own screen.
	            		showChallenges(me);
                		if (me.newAchievement()) {
                		    if (me.latestAchievement() > 0) {
					            GSOUtils.LaunchActivity(AchievementActivity.class,
					            		GSOClasses.ITEMCLASS.ACHIEVEMENT.id(), me.latestAchievement());
                		    } else {
                		        // shouldn't happen, but try and do something
                		        GSOUtils.showMsg(this, R.string.new_achievement);
                		    }
                		}
                		
                		// The plural string is picked when more than one particle was collected: 3
                		// particles and 5 tribute format collected_particles_and_tribute with 3
                		// and 5, while 1 particle uses the singular form. The last argument is
                		// true only when the call was a LOGIN.
                		if (me.newParticles() > 0 && me.tribute() > 0) {
	                		GSOUtils.showMsg(	this, 
	                							String.format(getResources().getString(
	                									me.newParticles() > 1 ? 
	                									R.string.collected_particles_and_tribute : R.string.collected_particle_and_tribute), 
	                									me.newParticles(), me.tribute()),
	        									command == GSOCallCommands.COMMAND.LOGIN);
                		} else if (me.newParticles() > 0) {
	                		GSOUtils.showMsg(	this, 
	                							String.format(getResources().getString(
	                									me.newParticles() > 1 ? 
	                									R.string.collected_particles : R.string.collected_particle), 
	                									me.newParticles()),
	        									command == GSOCallCommands.COMMAND.LOGIN);
                		} else if (me.tribute() > 0) {
	                		GSOUtils.showMsg(	this, 
	                							String.format(getResources().getString(
	                									R.string.collected_tribute), 
	                									me.tribute()),
	        									command == GSOCallCommands.COMMAND.LOGIN);
                		}
                		
	            		showCampaign(me);
	            		showMessages();
                	}
         
	                switch (command) {
		        		case PLANTSEED:
		        			_gsoMapOverlay.startPlantingAnimation();
		        			GSOAudioManager.getInstance().play(GSOAudioManager.AUDIOCLIP.PLANTSEED);
			                Plant p = GSODataProvider.getInstance().getMostRecentActiveItem();
			                // The conquer help shows only after planting a citadel when the
			                // wide-field controller has just become the player's faction; it
			                // checks against the controller stored at the end of the previous
			                // callback.
			                if ((p != null) && (p.plantClass().citadel()) && wideFieldControllerChanged()) {
			                	GSOHelpItems.HELPITEM.CONQUER.showHelp();
			                }
			                break;
	            		case CREATECHAR:
	            		// CREATECHAR, LOGIN and JOINFACTION share one path: character check,
	            		// in-place map refresh, tutorial if not done, then chat connect.
	            		case LOGIN:
	            		case JOINFACTION:
	            			checkMyCharacter();
	            			_mapView.updateInPlace(true);
	            			if (!GSOHelpItems.doneTutorial()) {
	            				GSOHelpItems.startTutorial();
	            			}
	            			
	            	        // connects to the current user's XMPP server
	                        GSOChatProvider.getInstance().connect();
	            			
	            			break;
	            		case PURCHASEPLANT:
	            			GSOAudioManager.getInstance().play(GSOAudioManager.AUDIOCLIP.PURCHASEPLANT);
	            			break;
	            		case KILLPLANT:
	            			GSOAudioManager.getInstance().play(GSOAudioManager.AUDIOCLIP.KILLPLANT);
	            			break;
	            		case PURCHASECREDITS:
	            			// Confirms the purchase to the billing service using the start id and
	            			// notification id kept on the web call.
	            			getInstance().billingService().confirmNotification( webCall.getStartId(), webCall.getNotificationId());
	            			break;
	            		default:
	            			break;
	            	}
	            }
	            // Runs for success and error alike, so the icons always match the provider after
	            // any call.
	            setWideFieldController();
	            setNotificationStatus();
	            setUnreadMessageStatus();
	            setQuantum();
	        }
    	}
    }
    
    /**
     * Opens a campaign only when its id differs from the stored one, and stores the id before
     * launching so it appears once; for example, stored 4 and latest 5 opens campaign 5, and the
     * next callback opens nothing.
     */
    private synchronized void showCampaign(MyCharacter me) {
    	Campaign c = GSODataProvider.getInstance().getLatestCampaign();
    	if ((c != null) && (c.id() != _lastCampaign)) {
			_lastCampaign = c.id();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putLong(_prefLastCampaign, _lastCampaign);
			edit.commit();
            GSOUtils.LaunchActivity(CampaignActivity.class, 
            		GSOClasses.ITEMCLASS.CHARACTER.id(), _lastCampaign);
    	}
    }
    
    /**
     * Finds the highest message id above the stored one. A gap of exactly 1 opens that single
     * message, and a larger gap opens the list: stored 10 with messages 11 and 12 gives 12, a gap
     * of 2, so the list. The gap is between ids, not a count, so stored 10 with only message 13
     * also opens the list. The new maximum is then stored.
     */
    private synchronized void showMessages() {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final long lastMessageId = prefs.getLong(_prefLastMessage, 0L);
		long maxMessageId = lastMessageId;
    	final EntityList<Message> messages = GSODataProvider.getInstance().getMessages();
    	for (Message m : messages) {
    		if (m.id() > lastMessageId && m.id() > maxMessageId) {
    			maxMessageId = m.id();
    		}
    	}
    	
    	if (maxMessageId > lastMessageId) { 
    		if (maxMessageId - lastMessageId == 1) {
		        GSOUtils.LaunchActivity(MOTDActivity.class, GSOClasses.ITEMCLASS.CHARACTER.id(), maxMessageId);
    		} else {
		        GSOUtils.LaunchActivity(MOTDListActivity.class);
    		}

			SharedPreferences.Editor edit = prefs.edit();
			edit.putLong(_prefLastMessage, maxMessageId);
			edit.commit();
    	}
    }
    
    /**
     * Opens the campaign screen whenever a latest campaign exists, passing the id held in
     * _lastCampaign.
     */
    public synchronized void showLatestCampaign() {
    	Campaign c = GSODataProvider.getInstance().getLatestCampaign();
    	if (c != null) {
            GSOUtils.LaunchActivity(CampaignActivity.class, 
            		GSOClasses.ITEMCLASS.CHARACTER.id(), _lastCampaign);
    	}
    }
    
    /**
     * A new challenge or a new met challenge each triggers the screen, and metChal is set only by
     * the met one; both ids are stored before one ChallengeActivity opens, so it is not shown
     * again on the next callback.
     */
    private synchronized void showChallenges(MyCharacter me) {  	
    	boolean showChal = false;
    	boolean metChal = false;
    	if ((me.challenge() != null) && (me.challenge().id() != _lastChallenge)) {
    		showChal = true;
			_lastChallenge = me.challenge().id();
    	} 
    	if ((me.metChallenge() != null) && (me.metChallenge().id() != _lastMetChallenge)) {
    		showChal = true;
    		metChal = true;
			_lastMetChallenge = me.metChallenge().id();
    	}

    	if (showChal) {
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	        SharedPreferences.Editor edit = prefs.edit();
	        edit.putLong(_prefLastChallenge, _lastChallenge);
	        edit.putLong(_prefLastMetChallenge, _lastMetChallenge);
	        edit.commit();
    	}
    	
    	if (showChal) {
    		Bundle b = new Bundle();
    		b.putBoolean(ChallengeActivity.MODE_MET, metChal);
    		GSOUtils.LaunchActivity(this, this, ChallengeActivity.class, b);
		}
    }
    
    /**
     * The icon is hidden when the server lacks quantum density; levels 1 through 7 pick their own
     * drawable, and any other value, including 0, negatives or above 7, falls to quantum_8.
     */
    public void setQuantum() {
    	ImageView quantum_icon = (ImageView) findViewById(R.id.quantum_icon);
        if (quantum_icon != null) {
	    	if (!GSODataProvider.getInstance().isFeatureSupported(GSOFeature.FEATURE.FEATURE_QUANTUM_DENSITY)) {
	    		quantum_icon.setVisibility(View.GONE);
	    	} else {
	    		quantum_icon.setVisibility(View.VISIBLE);
    			int quantum = GSODataProvider.getInstance().quantum();
    			switch (quantum) {
	    			case 1:
	        			quantum_icon.setBackgroundResource(R.drawable.quantum_1);
	        			break;
	    			case 2:
	        			quantum_icon.setBackgroundResource(R.drawable.quantum_2);
	        			break;
	    			case 3:
	        			quantum_icon.setBackgroundResource(R.drawable.quantum_3);
	        			break;
	    			case 4:
	        			quantum_icon.setBackgroundResource(R.drawable.quantum_4);
	        			break;
	    			case 5:
	        			quantum_icon.setBackgroundResource(R.drawable.quantum_5);
	        			break;
	    			case 6:
	        			quantum_icon.setBackgroundResource(R.drawable.quantum_6);
	        			break;
	    			case 7:
	        			quantum_icon.setBackgroundResource(R.drawable.quantum_7);
	        			break;
	    			default:
	        			quantum_icon.setBackgroundResource(R.drawable.quantum_8);
	        			break;
    			}
	    		if (_lastQuantum != quantum) {
	    			_lastQuantum = quantum;
	    		}
    		} 
        }
    }
    
    /**
     * The icon follows newNotifications. With auto-show on, the latest notification opens only
     * when its id differs from the stored one, and the id is stored after launching, so each
     * notification opens itself once.
     */
    public void setNotificationStatus() {
        ImageView newNotStatus = (ImageView) findViewById(R.id.newnotification);
        newNotStatus.setVisibility((GSODataProvider.getInstance().newNotifications()) ? View.VISIBLE : View.GONE);
        	
        if (_autoShowNotifications && GSODataProvider.getInstance().newNotifications()) {
        	Notification notif = GSODataProvider.getInstance().latestNotification();
        	if (notif != null) {
        		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        		long lastNotifId = prefs.getLong(_prefLastNotificationId, 0);
	            if (lastNotifId != notif.id()) {
	            	GSOUtils.LaunchActivity(this, this, NotificationActivity.class, 0, notif.id());
	            	// Over it, the help on notifications, until the user ticks "don't show again".
	            	GSOHelpItems.HELPITEM.NOTIFICATION.showContext();
	    	      	SharedPreferences.Editor prefEdit = prefs.edit();
	    	      	prefEdit.putLong(_prefLastNotificationId, notif.id());
	    	      	prefEdit.commit();
        		}
        	}
        }

    }

    /**
     * Reads hasUnreadMessages twice, once for the log and once for the icon.
     */
    public void setUnreadMessageStatus() {
       	Log.i("GSOChat", "unread status changed: " +
            (GSOChatProvider.getInstance().hasUnreadMessages() ? "true" : "false"));
        ImageView unreadMessageStatus = (ImageView) findViewById(R.id.newmessage);
        unreadMessageStatus.setVisibility((GSOChatProvider.getInstance().hasUnreadMessages()) ? View.VISIBLE : View.GONE);
    }
    
    /**
     * Returns true only when the controller differs by reference from the last one seen and is the
     * same object as the player's own faction; it always records the current controller, so a
     * second call right after returns false.
     */
    private boolean wideFieldControllerChanged() {
    	Faction wfc = GSODataProvider.getInstance().wideFieldController();
		boolean ret = false;
		Log.d("GSOWebCaller", "wideFieldControllerChanged() - last = " + 
					((_lastWideFieldController == null)? "[null]" : _lastWideFieldController.toString()) + 
					", this = " + 
					((wfc == null)? "[null]" : wfc.toString()));
    	if ((wfc != _lastWideFieldController) && (wfc == myCharacter().faction())) {
			ret = true;
		}
		_lastWideFieldController = wfc;
		
    	return ret;
    }
    
    /*
	 * shows the icon of the current wide-field controller faction, if any
	 */
	public void setWideFieldController() {
        ImageView wfcStatus = (ImageView) findViewById(R.id.wfc);
        Faction wfc = GSODataProvider.getInstance().wideFieldController();
        if (wfc != null) {
        	wfcStatus.setVisibility(View.VISIBLE);
        	wfcStatus.setImageBitmap(GSODataImageProvider.getInstance().asyncSmallBitmapForUrl(wfc.smallImageUrl(), this));
        } else {
        	wfcStatus.setVisibility(View.GONE);
        }
        _lastWideFieldController = wfc;
	}
	
    /*
     * sets status of plant button
     */
    public void enableFineTunePlantButton(boolean enabled) {
        ImageButton plant = (ImageButton) findViewById(R.id.button_plant);
        plant.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        plant.setEnabled(enabled);
    }
    
    /*
     * sets status of plant and scanner button
     */
    public void enableFineTunePlantButtons(boolean enabled) {
        ImageButton plant = (ImageButton) findViewById(R.id.button_plant);
        ImageButton noplant = (ImageButton) findViewById(R.id.button_noplant);
        plant.setEnabled(enabled);
        plant.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        noplant.setEnabled(enabled);
        noplant.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        mapView().invalidate();
    }
    
    /**
     * Zoom in is disabled only at the map's maximum level, and zoom out when the level is 2 or
     * lower; for example, from 3 zooming out gives 2, which disables the button.
     */
    public void enableZoomButtons(int zoom) {
        ImageButton zInBtn = (ImageButton) findViewById(R.id.button_zoomin);
        ImageButton zOutBtn = (ImageButton) findViewById(R.id.button_zoomout);
        zInBtn.setEnabled(_mapView.getMaxZoomLevel() != zoom);
        zOutBtn.setEnabled(zoom > 2);
    }

	/**
	 * Only a switch to SCANNER hides the fine-tune buttons; other statuses leave them alone.
	 */
	public void onStatusChanged(IGSODataProvider.STATUS status) {
		if (status == IGSODataProvider.STATUS.SCANNER) {
			enableFineTunePlantButtons(false);
		} 
	}
	
    /*
     * Reacts to clicks from user for menu bar buttons, etc.
     */
    public void onClick(View v) {
    	switch(v.getId()) {
	    	case R.id.button_plant:
	    		// Planting goes through the overlay, and the buttons hide so the plant cannot be
	    		// sent twice.
	    		_gsoMapOverlay.doPlant();
	    		enableFineTunePlantButtons(false);
	    		break;
	    	case R.id.button_noplant:
	    		// Cancelling returns to scanner mode and clears the active item before hiding the
	    		// buttons.
	    		GSODataProvider.getInstance().setStatus(IGSODataProvider.STATUS.SCANNER);
	    		GSODataProvider.getInstance().setActiveItem(null);
	    		enableFineTunePlantButtons(false);
	    		break;
	    	case R.id.button_trackme:
	    		// Tracking comes back on first, so setMapToCurrentLocation moves the map rather
	    		// than only redrawing it.
	    		setTrackMe(true);
	    		setMapToCurrentLocation();
	    		break;
	    	case R.id.button_zoomout:
	    		// The buttons are updated with the requested level rather than by reading the map
	    		// again.
	    		int zoom = _mapView.getZoomLevel() - 1;
	    		_mapController.setZoom(zoom);
	    		enableZoomButtons(zoom);
	    		break;
	    	case R.id.button_zoomin:
	    		zoom = _mapView.getZoomLevel() + 1;
	    		_mapController.setZoom(zoom);
	    		enableZoomButtons(zoom);
	    		break;
    	}
    }
    
	public void setTrackMe(boolean track) {
		trackMe = track;
    }
    
    /**
     * All location reads go through the location manager's cached value, which can be null before
     * the first fix.
     */
    private Location getLastKnownLocation() {
		return SmartLocationManager.getInstance().getLastKnownLocation();
    }
    
    /**
     * Backing out of the splash cancels it, and the cancel listener turns that into
     * onSplashScreenCancel, which closes the whole activity.
     */
    private void showSplashScreen() {
    	_goingDown = false;
    	final Activity activity = this;
    	_splash = new Dialog(this, R.style.SplashScreen);
    	_splash.setContentView(R.layout.splash);
		_splash.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					((GSOClient) activity).onSplashScreenCancel();
				}
		});
		_splash.show();
    }
    
    /**
     * The exception is ignored and the field cleared, so a second call, such as cancel followed by
     * INITIALDATA, does nothing.
     */
    private void killSplashScreen() {
    	if (_splash != null) {
	    	try {
	    		_splash.dismiss();
	    	} catch (IllegalArgumentException e) {
	    		// do nothing
	    		// in case the splash screen was destroyed first
	    	}
    		_splash = null;
    	}
    }
    
    public void onSplashScreenCancel() {
		// The flag is set before finishing so a late data callback opens no screens.
		_goingDown = true;
    	killSplashScreen();
        finish();
    }
    
    /*
     * set up BugSense after a short delay, unless this is a debug build
     */
    private void initBugSense()
    {
        final Activity activity = this;
    	// The Handler is made on the UI thread during onCreate, so the setup runs there after the
    	// delay.
    	Handler handler = new Handler();
    	handler.postDelayed(new Runnable() {

    	    @Override
    	    public void run() {
    	        if(!GSOUtils.isDebug(activity)) { BugSenseHandler.setup(activity, "YOUR_BUGSENSE_API_KEY"); }  	    
    	    }    
    	}, 500);

    }
    
    /*
     * Timer task for getting updates
     */
    private class UpdateTask extends TimerTask {
        /**
         * Suggests a refresh around the current map center, read on the UI thread.
         */
        @Override
        public void run() {
        	// The timer runs on its own thread, so the map center is read inside a UI-thread
        	// runnable.
        	runOnUiThread(new Runnable() {
        		public void run() {
        			//force an update
        			GSODataProvider.getInstance().suggestUpdate(_mapView.getMapCenter()); 
        		}
        	});
        }
    };

    /* 
     * Broadcast receiver for location changes
     */
    protected BroadcastReceiver locationChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
           	GSOClient gsoClient = getInstance();
           	if (gsoClient != null) {
	            Location loc = gsoClient.getLastKnownLocation();
	    		Log.d(tag, "Location manager changed to " + loc.getProvider());
	            // Any provider other than GPS is shown as NETWORK.
	            if(LocationManager.GPS_PROVIDER != null && loc.getProvider().equals(LocationManager.GPS_PROVIDER)) {
	                gsoClient._gsoMapOverlay.locationStatusChanged(LocationStatus.GPS);
	            } else {
	                gsoClient._gsoMapOverlay.locationStatusChanged(LocationStatus.NETWORK);
	            }
	            
					// The character keeps its own last location before the map is moved or
					// redrawn, subject to trackMe.
					MyCharacter me = GSODataProvider.getInstance().myCharacter();
					if (me != null) {
						me.setLastKnownLocation(loc);
					}
					gsoClient.setMapToLocation(loc);
           	}
        }
    };    
    
    /**
     * Registered globally in onCreate; the Handler made in the constructor on the UI thread runs
     * the icon update there.
     */
    private class UnreadMessageStatusReceiver extends BroadcastReceiver {
    	
    	private Handler _handler;
    	
    	public UnreadMessageStatusReceiver() {
    		super();
    		_handler = new Handler();
    	}

    	@Override
    	public void onReceive(Context c, Intent i) {
    		_handler.post(new Runnable() {
    			@Override 
    			public void run() {
    				GSOClient.this.setUnreadMessageStatus();
    			}
    		});    		
    	}
    }

    /**
     * Keeps the zoom buttons in step when the map view broadcasts a zoom change it made itself.
     */
    private class MapZoomChangedBroadcastReceiver extends BroadcastReceiver {
    	
    	private Handler _handler;
    	
    	public MapZoomChangedBroadcastReceiver() {
    		super();
    		_handler = new Handler();
    	}

    	@Override
    	public void onReceive(Context c, Intent i) {
    		_handler.post(new Runnable() {
    			@Override 
    			public void run() {
    				GSOClient.this.enableZoomButtons(GSOClient.this._mapView.getZoomLevel());
    			}
    		});    		
    	}
    }

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	/**
	 * Converts the tap's pixel position to a map point with the current projection, centers there,
	 * zooms in one level and redraws the HUD; returning true consumes the double tap.
	 */
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		Projection p = _mapView.getProjection();
		GeoPoint geoPoint = p.fromPixels((int) e.getX(), (int) e.getY());
		_mapView.getController().animateTo(geoPoint);
		_mapView.getController().zoomIn();
		_gsoMapOverlay.refreshHud();
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	/**
	 * The only image this activity requests is the wide-field controller icon, so any finished
	 * download simply reruns setWideFieldController, and the url is not checked.
	 */
	@Override
	public void onImageDownloadComplete(String url, Bitmap bitmap) {
        setWideFieldController();
	}

}
