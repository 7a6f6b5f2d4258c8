/*
 * Asks the location manager for passive-provider fixes, delivered through a PendingIntent
 * broadcast; SmartLocationManager uses this when disabling active updates.
 */
package com.renladex.gsoclient.location;

import android.app.PendingIntent;
import android.location.LocationManager;

public class FroyoLocationUpdateRequester extends LocationUpdateRequester
{
    public FroyoLocationUpdateRequester(LocationManager manager)
    {
        // The superclass keeps the manager as locationManager, which the request below uses.
        super(manager);
    }
    /**
     * request passive location updates
     */
    
    @Override
    public void requestPassiveLocationUpdates(long interval, long distance, PendingIntent pi)
    {
        // Time and distance come from Constants (900000 ms, 75 m).
        locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,
                        Constants.PASSIVE_MAX_TIME,
                        Constants.PASSIVE_MAX_DISTANCE, pi);  
    }

}
