/*
 * Stand-in for the Google Maps add-on's MapActivity: the Activity that hosts a MapView. The
 * stand-in MapView needs no service from it, so it is a plain Activity that asks its subclass
 * whether routes are shown.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
