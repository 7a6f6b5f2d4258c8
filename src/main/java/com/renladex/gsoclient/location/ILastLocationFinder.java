/*
 * Interface for a one-shot finder of the last best location. Callers set a listener, request, then
 * cancel.
 */
package com.renladex.gsoclient.location;

import android.location.Location;
import android.location.LocationListener;

public interface ILastLocationFinder
{
    public abstract Location getLastBestLocation(int minDistance, long minTime);

    /**
     * SmartLocationManager calls this before requestLastBestLocation, so fixes reach its listener.
     */
    public abstract void setChangedLocationListener(LocationListener locationListener);
    
    public abstract void requestLastBestLocation();

    public abstract void cancel();
    
    public abstract String provider();
}
