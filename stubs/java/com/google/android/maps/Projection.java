/*
 * Stand-in for the Google Maps add-on's Projection: converts between GeoPoints and the pixels of
 * the MapView that handed it out, for that view's current centre, zoom and size.
 */
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

	/**
	 * Fills out (or a new Point when out is null) with the view pixel of the GeoPoint.
	 */
	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}
