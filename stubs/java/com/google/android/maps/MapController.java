/*
 * Stand-in for the Google Maps add-on's MapController: moves and zooms its MapView. animateTo
 * moves at once, without animation.
 */
package com.google.android.maps;

public class MapController {

	private final MapView _mapView;

	MapController(MapView mapView) {
		_mapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		_mapView.setCenter(point);
	}

	/**
	 * Clamped to the map's zoom levels; returns the level set.
	 */
	public int setZoom(int zoomLevel) {
		return _mapView.setZoom(zoomLevel);
	}

	/**
	 * False when already at the maximum level.
	 */
	public boolean zoomIn() {
		int zoom = _mapView.getZoomLevel();
		return _mapView.setZoom(zoom + 1) != zoom;
	}
}
