package com.renladex.gsoclient.location;

public class Constants
{
    // PASSIVE LOCATION RECEIVER MAX TIME AND DISTANCE
    public final static int PASSIVE_MAX_TIME = 900000;
    /**
     * 75 metres. The passive request always pairs this with PASSIVE_MAX_TIME, which is 900000 ms,
     * or 15 minutes.
     */
    public final static int PASSIVE_MAX_DISTANCE = 75;
    // Provider name for locations rebuilt from stored values
    public static String CONSTRUCTED_LOCATION_PROVIDER = "CONSTRUCTED_LOCATION_PROVIDER";

    /**
     * The receiver writes this preferences file and SmartLocationManager reads it, so both must
     * use this name.
     */
    public final static String PASSIVE_SHARED_PREFS = "com.renladex.cathode.location.passivereceiver";
    public static String SHARED_PREFERENCE_FILE = "SHARED_PREFERENCE_FILE";
    
    /**
     * These keys are written by PassiveLocationChangedReceiver and read back by
     * getLastPassiveLocation. Latitude and longitude are stored as floats.
     */
    public static String SP_KEY_LAST_UPDATE_TIME = "SP_KEY_LAST_UPDATE_TIME";
    public static String SP_KEY_LAST_UPDATE_LAT = "SP_KEY_LAST_UPDATE_LAT";
    public static String SP_KEY_LAST_UPDATE_LNG = "SP_KEY_LAST_UPDATE_LNG";
    public static String SP_KEY_LAST_UPDATE_SPEED = "SP_KEY_LAST_UPDATE_SPEED";
    
    // One minute
    public final static int STILL_LOCATION_UPDATE_INTERVAL = 60 * 1000;
    
    // Requesting for GPS updates
    // Throttle : most 1 update in 5 seconds
    public final static int LOCATION_UPDATE_MIN_INTERVAL = 5000;
    // Meters: the min distance change that will trigger an update
    public final static int LOCATION_UPDATE_RANGE  = 5;
    public final static int LOCATION_UPDATE_THROTTLE  = 10000;
}
