package com.renladex.gsoclient.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * Keeps the best fix seen so far and announces changes with a local broadcast that carries no
 * location. Receivers read the fix through getLastKnownLocation.
 */
public class SmartLocationManager
{
    // Two minutes in milli seconds of time
    private static final int TWO_MINUTES = 1000 * 60 * 2;
    protected static String     TAG = "PreGingerbreadLocationManager";
    public static String LOCATION_CHANGED_ACTION = "LocationChanged";
    
    protected Criteria          _criteriaFine;
    protected Criteria          _criteriaCoarse;
    
    protected String            _currentProvider        = null;
    protected Location          _lastLocation;
    protected ILastLocationFinder _lastLocationFinder   = null;
    private boolean             _paxMode                = false;
    
    private Location            _pax;
    protected Context           _context;
    
    // Listen to location updates from LocationManager.NETWORK_PROVIDER or the best enabled provider
    protected LocationListener  _updateListener         = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            Log.d(TAG, "Location Update Received: " +
            location.getLatitude() + "," + location.getLongitude());
            // A fix that is not better is dropped, but it still ends the one-shot finder below.
            if (isBetterLocation(location, _lastLocation)) {
                _lastLocation = location;
                signalLocationChanged();
            }
            // Every live update goes through this listener, so the first one makes the one-shot
            // finder unnecessary.
            if ( _lastLocationFinder != null)
            {
                // Cancel one-shot location finder
                _lastLocationFinder.cancel();
                _lastLocationFinder = null; 
            }
        }
        @Override
        public void onProviderDisabled(String provider) {
            // Losing the provider in use makes _enable pick the next best enabled one. A disabled
            // network provider is left alone because _enable registers it separately.
            if ( provider.compareTo(LocationManager.NETWORK_PROVIDER) != 0 )
            {
                Log.d(TAG, "_updateListener.onProviderDisabled("+provider+")");
                _enable();
            }
        }
        
        public void onProviderEnabled(String provider)
        {
        }
        
        public void onStatusChanged(String provider, int status, Bundle extras)
        {}
    };
    
    /**
     * This listener's fixes are ignored. It exists only so _enable runs again when the best
     * overall provider is turned on.
     */
    protected LocationListener  _bestInactiveLocationProviderListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location)
        {}
        @Override
        public void onProviderDisabled(String provider)
        {}
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {}
        
        @Override
        public void onProviderEnabled(String provider) {
            // The best provider is now available.
            // reconnect.
            Log.d(TAG, "_bestInactiveLocationProviderListener says the best provider is available!");
            _enable();
        }
    };
    
    protected LocationManager   _locationManager;
    
    protected static SmartLocationManager _gsoLocationManager = null;
    /**
     * This replaces any earlier instance without disabling it. getInstance returns null until it
     * is called.
     */
    public static SmartLocationManager createInstance(Context context)
    {
        _gsoLocationManager = new SmartLocationManager(context);
        return _gsoLocationManager;
    }
    
    public static SmartLocationManager getInstance()
    {
        return _gsoLocationManager;
    }
    
    public boolean paxMode()
    {
        return _paxMode;
    }
    
    /**
     * Leaving PAX mode keeps _pax as the last fix until a better update arrives. _pax has time 0,
     * so any real fix counts as significantly newer.
     */
    public void setPaxMode(boolean paxMode)
    {
        _paxMode = paxMode;
        if ( paxMode )
        {
            _lastLocation = _pax; 
            signalLocationChanged();
        }
    }

    protected void signalLocationChanged()
    {

        // The intent carries no location. Receivers must call getLastKnownLocation.
        Intent locationChangedIntent = new Intent(LOCATION_CHANGED_ACTION);
        LocalBroadcastManager.getInstance(_context).sendBroadcast(locationChangedIntent);
    }
    
    public SmartLocationManager(Context context)
    {
        _context = context;
        _locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        _criteriaFine = new Criteria();
        _criteriaFine.setAccuracy(Criteria.ACCURACY_FINE);
        _criteriaCoarse = new Criteria();
        _criteriaCoarse.setAccuracy(Criteria.ACCURACY_COARSE);

        // The fixed PAX location has time 0 and no accuracy set.
        _pax = new Location("PAXMode");
        _pax.setLatitude(47.612069);
        _pax.setLongitude(-122.332214);

        // get the last passive location update to see where this application last was
        _lastLocation = getLastPassiveLocation(context);
        // Only receivers already registered with LocalBroadcastManager see this broadcast.
        if ( _lastLocation != null )
            signalLocationChanged();
    }
    
    /** Get the last passive location update **/
    public Location getLastPassiveLocation(Context context)
    {
        // Restore preferences
        SharedPreferences prefs = context.getSharedPreferences(Constants.PASSIVE_SHARED_PREFS, Context.MODE_PRIVATE);
        // Long.MIN_VALUE is the sentinel for no stored fix. The 0.0 defaults for latitude,
        // longitude and speed are then never used.
        long lastUpdateTime = prefs.getLong(Constants.SP_KEY_LAST_UPDATE_TIME, Long.MIN_VALUE);
        double lastUpdateLat = prefs.getFloat(Constants.SP_KEY_LAST_UPDATE_LAT, (float)0.0);
        double lastUpdateLng = prefs.getFloat(Constants.SP_KEY_LAST_UPDATE_LNG, (float)0.0);
        float lastUpdateSpeed = prefs.getFloat(Constants.SP_KEY_LAST_UPDATE_SPEED, (float)0.0);

        Location lastLocation = null;
        
        if (lastUpdateTime != Long.MIN_VALUE)
        {
            // Construct a location out of those info
            lastLocation = new Location(Constants.CONSTRUCTED_LOCATION_PROVIDER);
            lastLocation.setSpeed(lastUpdateSpeed);
            lastLocation.setTime(lastUpdateTime);
            lastLocation.setLatitude(lastUpdateLat);
            lastLocation.setLongitude(lastUpdateLng);
        }
        return lastLocation;
    }
    
    public void requestLastBestLocation(Context context)
    {
        Log.d(TAG, "requestLastBestLocation called - listening for the one-shot location finder");
        // In PAX mode no finder is started, and any running one is kept.
        if (!paxMode())
        {
            if ( _lastLocationFinder != null)
            {
                // Cancel last request
                _lastLocationFinder.cancel();
                _lastLocationFinder = null;
            }
            
            // Create a new location finder
            _lastLocationFinder = new LastLocationFinder(context);
            _lastLocationFinder.setChangedLocationListener(_updateListener);
            _lastLocationFinder.requestLastBestLocation();
        }
    }

    /**
     * Enable location updates from the best enabled provider and the network provider,
     * and watch the best overall provider for becoming enabled.
     * Returns true in PAX mode or when an enabled provider was found.
     */
    private boolean _enable()
    {
        Log.d(TAG, "Enabling location updates");
        // The return is true in PAX mode, and otherwise only when an enabled fine provider exists.
        // Network registration does not affect it.
        String provider = null;
        // Nothing to enable in PAX mode
        boolean enabled = true;

        if ( !paxMode() )
        {
            enabled = false;
            // First see if we can get GPS position.
            
            provider = _locationManager.getBestProvider(_criteriaFine, true);
            // This is null when no provider is enabled. Any non-null best overall provider then
            // differs from it and gets watched below.
            _currentProvider = provider;
            if ( provider != null)
            {
                enabled = true;
                _locationManager.requestLocationUpdates(provider, Constants.LOCATION_UPDATE_MIN_INTERVAL,
                        Constants.LOCATION_UPDATE_RANGE, _updateListener, _context.getMainLooper());
            }
            
            // Check to see if we can get location from network
            if( _locationManager.NETWORK_PROVIDER != null )
                try
                {
                    // If the device has no network provider, the IllegalArgumentException is
                    // caught. It must not stop the watch on the best overall provider below.
                    _locationManager.requestLocationUpdates(_locationManager.NETWORK_PROVIDER,
                            Constants.LOCATION_UPDATE_MIN_INTERVAL,
                            Constants.LOCATION_UPDATE_RANGE, _updateListener,_context.getMainLooper());
                } 
                catch (IllegalArgumentException e)
                {
                    e.printStackTrace();
                }
            
            // With enabledOnly false this returns the best provider even if it is disabled.
            // Passing 0, 0 matters only for getting onProviderEnabled.
            provider = _locationManager.getBestProvider(_criteriaFine, false);
            if ( provider != null && !provider.equals(_currentProvider) )
            {
                _locationManager.requestLocationUpdates(provider, 0, 0, _bestInactiveLocationProviderListener, _context.getMainLooper());
            }

        }
        
        return enabled;
    }

    public boolean enable(Context context)
    {
        // The context supplies the main looper for callbacks and the target for broadcasts.
        _context = context;
        return _enable();
    }
    
    public void disable()
    {
        Log.d(TAG,"Disabling location updates");
        
        // Updates registered before PAX mode was switched on are removed too; in PAX mode no
        // passive updates are asked for.
        _locationManager.removeUpdates(_updateListener);
        _locationManager.removeUpdates(_bestInactiveLocationProviderListener);
        if (_lastLocationFinder != null)
        {
            _lastLocationFinder.cancel();
            _lastLocationFinder = null; 
        }
        if ( !paxMode() )
        {
            // While in the background, passive fixes go to PassiveLocationChangedReceiver
            new FroyoLocationUpdateRequester(_locationManager).requestPassiveLocationUpdates(Constants.PASSIVE_MAX_TIME, Constants.PASSIVE_MAX_DISTANCE,
                    PendingIntent.getBroadcast(_context, 0, new Intent(_context, PassiveLocationChangedReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
        }
    }
    
    public Location getLastKnownLocation()
    {
        return (paxMode() ? _pax : _lastLocation);
    }
    
    /** Determines whether one Location reading is better than the current Location fix
     * @param location  The new Location that you want to evaluate
     * @param currentBestLocation  The current Location fix, to which you want to compare the new one
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        boolean ret = false;
        
        if (currentBestLocation == null) {
            // A new location is always better than no location
            ret = true;
        }
        else
        {

            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            // TWO_MINUTES is 120000 ms. A delta of 150000 counts as significantly newer, and
            // -150000 as significantly older.
            boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
            boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
            boolean isNewer = timeDelta > 0;
    
            // If it's been more than two minutes since the current location, 
            // use the new location because the user has likely moved.
            if (isSignificantlyNewer) {
                ret = true;
                //  If the new location is more than two minutes older, it must be worse
            } else if (isSignificantlyOlder) {
                ret = false;
            }
            else
            {

                // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                // This means more than 200 m worse. Only such a fix from the same provider is
                // rejected despite being newer.
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;
    
                // Check if the old and new location are from the same provider
                boolean isFromSameProvider = isSameProvider(location.getProvider(),
                        currentBestLocation.getProvider());
    
                // Determine location quality using a combination of timeliness and accuracy
                if (isMoreAccurate) {
                    ret = true;
                } else if (isNewer && !isLessAccurate) {
                    ret = true;
                } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                    ret = true;
                }
            }
        }
        return ret;
    }
  
    /** Checks whether two providers are the same */
    private boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same. One null and one not do not.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }
}
