package com.renladex.gsoclient.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

/**
 * The ILastLocationFinder of SmartLocationManager.
 * Finds the best last known fix across all providers and, when that fix is too old or too
 * coarse, asks for a one-shot update whose fix goes to the changed location listener.
 */
public class LastLocationFinder implements ILastLocationFinder
{
    protected static String TAG = "LastLocationFinder";
    
    protected LocationListener  _locationListener       = null;
    protected LocationManager   _locationManager;
    protected Context           _context;
    protected Criteria          _criteria;
    protected String            _provider               = null;
    
    // Removes itself after the first fix and hands that fix on
    protected LocationListener  _singleUpdateListener   = new LocationListener() {
        @Override
        public void onLocationChanged(Location location)
        {
            Log.d(TAG, "Single Location Update Received: " +
            location.getLatitude() + "," + location.getLongitude());
            cancel();
            if ( _locationListener != null )
                _locationListener.onLocationChanged(location);
        }
        @Override
        public void onProviderDisabled(String provider)
        {}
        @Override
        public void onProviderEnabled(String provider)
        {}
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {}
    };
    
    public LastLocationFinder(Context context)
    {
        _context = context;
        _locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        _criteria = new Criteria();
        _criteria.setAccuracy(Criteria.ACCURACY_COARSE);
    }
    
    /**
     * Returns the most accurate last known fix newer than minTime or, if there is none, the
     * newest older one. When that fix is older than minTime or less accurate than minDistance
     * and a listener is set, a one-shot update is requested for it.
     */
    @Override
    public Location getLastBestLocation(int minDistance, long minTime)
    {
        Location bestResult = findLastBestLocation(minTime);
        
        if ( isStale(bestResult, minDistance, minTime) )
            requestSingleUpdate();
        
        return bestResult;
    }
    
    @Override
    public void setChangedLocationListener(LocationListener locationListener)
    {
        _locationListener = locationListener;
    }
    
    /**
     * The fix found goes to the listener before the one-shot update is requested, because the
     * listener cancels this finder on any fix it gets.
     */
    @Override
    public void requestLastBestLocation()
    {
        long minTime = System.currentTimeMillis() - Constants.PASSIVE_MAX_TIME;
        Location bestResult = findLastBestLocation(minTime);
        
        if ( bestResult != null && _locationListener != null )
            _locationListener.onLocationChanged(bestResult);
        
        if ( isStale(bestResult, Constants.PASSIVE_MAX_DISTANCE, minTime) )
            requestSingleUpdate();
    }
    
    @Override
    public void cancel()
    {
        _locationManager.removeUpdates(_singleUpdateListener);
    }
    
    @Override
    public String provider()
    {
        return _provider;
    }
    
    protected Location findLastBestLocation(long minTime)
    {
        Location bestResult = null;
        float bestAccuracy = Float.MAX_VALUE;
        long bestTime = Long.MIN_VALUE;
        
        for (String provider : _locationManager.getAllProviders())
        {
            Location location = _locationManager.getLastKnownLocation(provider);
            if ( location != null )
            {
                float accuracy = location.getAccuracy();
                long time = location.getTime();
                
                if ( time > minTime && (bestTime <= minTime || accuracy < bestAccuracy) )
                {
                    // Newer than minTime and the most accurate of those so far
                    bestResult = location;
                    bestAccuracy = accuracy;
                    bestTime = time;
                }
                else if ( time <= minTime && bestTime <= minTime && time > bestTime )
                {
                    // Nothing newer than minTime yet, so the newest of the older ones
                    bestResult = location;
                    bestAccuracy = accuracy;
                    bestTime = time;
                }
            }
        }
        
        _provider = (bestResult != null ? bestResult.getProvider() : null);
        return bestResult;
    }
    
    protected boolean isStale(Location location, int minDistance, long minTime)
    {
        return location == null || location.getTime() <= minTime || location.getAccuracy() > minDistance;
    }
    
    protected void requestSingleUpdate()
    {
        String provider = _locationManager.getBestProvider(_criteria, true);
        if ( _locationListener != null && provider != null )
        {
            Log.d(TAG, "Last known location too old, requesting a single update from " + provider);
            _locationManager.requestSingleUpdate(provider, _singleUpdateListener, _context.getMainLooper());
        }
    }
}
