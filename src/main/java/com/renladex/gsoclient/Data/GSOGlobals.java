package com.renladex.gsoclient.Data;

public class GSOGlobals {
	
	
	public static final boolean TEST_BUILD = false;
	
	public final static boolean useCompression = true;
	public final static boolean achievementsInInitialData = true;
	
	
	public static final String old_xmpp_server = "old-chat.example";
	public static final String xmpp_server = "chat.example";

	/**
	 * 5222 is the standard XMPP client-to-server port.
	 */
	public static final int xmpp_port = 5222;
	
	// The setting gso.image.url names another image server (the stand-in game server in the start and
	// the tests).
	public static final String img_base_url = System.getProperty("gso.image.url", "http://images.example/");

	public static final String share_base_url = "http://share.example"; //***current Production Share URL

	

	public static final int wildPlantRange = 500;
	/**
	 * Five times wildPlantRange (2500 = 5 * 500).
	 */
	public static final int outerWildPlantRange = 2500; 
	
	public static final int plantRange = 250;

	public static final int locationUpdateRange = 5;

	/**
	 * Intervals are in milliseconds: 1000 * 10 = 10000 ms, and locationUpdateMinInterval is 5000
	 * ms.
	 */
	public static final int locationUpdateThrottle = 1000 * 10; //10 seconds
	public static final int locationUpdateMinInterval = 1000 * 5; //5 seconds			

	public static final int stillLocationUpdateInterval = 1000 * 60; //60 seconds, fall back interval if still 

}
