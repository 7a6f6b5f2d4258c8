/*
 * Stand-in for the Google Maps add-on's Overlay: the base of what a MapView draws over the map
 * and offers taps and touch events to. The defaults draw nothing and handle nothing.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {

	/**
	 * Called twice per frame by the MapView: first with shadow true, then with shadow false.
	 */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/**
	 * Called for a tap on the map, with the tapped point. True stops the MapView offering the tap
	 * to the overlays below.
	 */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}

	/**
	 * Called for every touch event on the map before the map pans. True consumes the event.
	 */
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return false;
	}
}
