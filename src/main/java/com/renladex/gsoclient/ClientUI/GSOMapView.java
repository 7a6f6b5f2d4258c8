/*
 * Extends the Google Maps view so that panning and zooming feed the shared GSODataProvider.
 * Touches go first to a GestureDetector whose listeners are the hosting context. A finger lift the
 * detector did not consume calls updateInPlace, which sends the map center to the provider only
 * when it has moved. Each draw compares the zoom level with the last one seen. On a change it
 * pushes the visible window to the provider and broadcasts MAP_ZOOM_CHANGED.
 */
package com.renladex.gsoclient.ClientUI;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.renladex.gsoclient.Data.GSODataProvider;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

public class GSOMapView extends MapView {
	
	/**
	 * Intent action that dispatchDraw broadcasts through GSOClient whenever the zoom level
	 * changes.
	 */
	public static String MAP_ZOOM_CHANGED = "com.renladex.gsoclient.mapzoomchanged";

	/**
	 * Starts at -1, which no real zoom level equals, so the first draw always reports the window.
	 */
	private int oldZoomLevel = -1;
	private GeoPoint _lastCenter = null;
	private GestureDetector _gestureDetecter;

	private static final String tag = "GSOMapView";
	

	public GSOMapView(Context context, String apiKey) {
		super(context, apiKey);
		initGestureDetecter(context);
	}

	public GSOMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initGestureDetecter(context);
	}

	public GSOMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initGestureDetecter(context);
	}

	private void initGestureDetecter(Context context) {
		// The context must implement both OnGestureListener and OnDoubleTapListener; otherwise
		// these casts throw ClassCastException while the view is being constructed.
		_gestureDetecter = new GestureDetector((GestureDetector.OnGestureListener) context);
		_gestureDetecter.setOnDoubleTapListener((GestureDetector.OnDoubleTapListener) context);
	}
	
	/**
	 * Updates only when forced, on the very first call, or when the center differs from the one
	 * stored at the last update. The comparison uses integer microdegree coordinates, so a shift
	 * of one millionth of a degree already counts as movement.
	 */
	public void updateInPlace(boolean force) {
		GeoPoint currentCenter = this.getMapCenter();
		boolean updateMap = false;
		
		if (force) updateMap = true;
		if (_lastCenter == null) {
			updateMap = true;
			_lastCenter = currentCenter;
		}
		
		if (currentCenter.getLatitudeE6() != _lastCenter.getLatitudeE6() || 
				currentCenter.getLongitudeE6() != _lastCenter.getLongitudeE6()) {
			updateMap = true;
		}

		if (updateMap) {
			_lastCenter = currentCenter;
			GSODataProvider.getInstance().update(currentCenter);
		}
	}
	
    @Override 
    public boolean onTouchEvent (MotionEvent event) {

		// pass gesture events handled by the GestureDetecter into the hosting activity (implicit casting)
    	boolean result = false;
		result =  _gestureDetecter.onTouchEvent(event);
		if (!result) {
	        int action = event.getAction();
	        switch (action) {
	        case MotionEvent.ACTION_UP:
	        	// A lift the detector did not consume ends a drag, so the center is checked for
	        	// movement without forcing.
	        	updateInPlace(false);
	        	break;
	        }
		}

		// prevent multiple gestures
		if (!result) result = super.onTouchEvent(event);
		return result;
	} 
    
	@Override
	public void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		// detect zoom level changes while drawing
		if (getZoomLevel() != oldZoomLevel) {
			oldZoomLevel = getZoomLevel();
			GSODataProvider.getInstance().setWindow(getMapCenter(), oldZoomLevel, getLongitudeSpan(), getLatitudeSpan());

			// When a zoom happens before any touch, this seeds _lastCenter, so the next
			// updateInPlace compares against this center instead of taking the first-call path.
			if (_lastCenter == null) {
	    		_lastCenter = getMapCenter();
			}
			
			Intent intent = new Intent(GSOMapView.MAP_ZOOM_CHANGED);
			GSOClient.getInstance().sendBroadcast(intent);	
		}
	}
}
