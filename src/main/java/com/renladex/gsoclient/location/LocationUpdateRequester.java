package com.renladex.gsoclient.location;

import android.app.PendingIntent;
import android.location.LocationManager;

/**
 * Base of FroyoLocationUpdateRequester.
 */
public abstract class LocationUpdateRequester
{
    protected LocationManager locationManager;
    
    protected LocationUpdateRequester(LocationManager locationManager)
    {
        this.locationManager = locationManager;
    }
    
    /**
     * Request passive location updates, delivered to the given PendingIntent
     */
    public abstract void requestPassiveLocationUpdates(long interval, long distance, PendingIntent pi);
}
