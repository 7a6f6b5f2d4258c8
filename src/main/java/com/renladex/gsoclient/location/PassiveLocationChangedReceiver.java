package com.renladex.gsoclient.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

public class PassiveLocationChangedReceiver extends BroadcastReceiver
{
    protected static String TAG = "PassiveLocationChangedReceiver";

 // Receive the location changes and store them in the shared preferences
 @Override
 public void onReceive(Context context, Intent intent)
 {     
     // Extract the location from the received Intent
     String key = LocationManager.KEY_LOCATION_CHANGED;

     // Broadcasts without a location extra are ignored, and the stored fix stays as it was.
     if (intent.hasExtra(key))
     {
         // Get the current update
         Location location = (Location)intent.getExtras().get(key);

         // Save the last update time and attributes
         SharedPreferences prefs = context.getSharedPreferences(Constants.PASSIVE_SHARED_PREFS, Context.MODE_PRIVATE);
         SharedPreferences.Editor editor = prefs.edit();
         // The time is always written. A missing time is what tells getLastPassiveLocation that no
         // fix has been stored.
         editor.putLong(Constants.SP_KEY_LAST_UPDATE_TIME, location.getTime());
         // Narrowing to float keeps about 7 significant digits. Near a longitude of -122 that is
         // about 0.85 m of resolution.
         editor.putFloat(Constants.SP_KEY_LAST_UPDATE_LAT, (float) location.getLatitude());
         editor.putFloat(Constants.SP_KEY_LAST_UPDATE_LNG, (float) location.getLongitude());
         editor.putFloat(Constants.SP_KEY_LAST_UPDATE_SPEED, location.getSpeed());
         // commit writes before returning, so the values are on disk when onReceive ends.
         editor.commit();
     }    
 }
}
