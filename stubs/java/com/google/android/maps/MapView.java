/*
 * Stand-in for the Google Maps add-on's MapView: a plain renderer. It draws no map tiles, only a
 * plain background colour with its overlays on top. It keeps a centre and a zoom level (1 to 21)
 * and converts between GeoPoints and view pixels with the Web-Mercator formula at 256-pixel tiles.
 * A drag pans the map; a tap (down and up without moving past the touch slop) is offered to the
 * overlays' onTap, top overlay first. Children added with MapView.LayoutParams are placed at the
 * pixel of their GeoPoint, aligned by the Gravity bits of their alignment.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 21;
	private static final int TILE_SIZE = 256;
	/**
	 * The latitude at which the Web-Mercator world becomes square.
	 */
	private static final double MAX_LATITUDE = 85.05112878;
	private static final int BACKGROUND_COLOR = 0xffe8e4d8;

	/**
	 * The stand-in draws no reticle in any mode.
	 */
	public enum ReticleDrawMode {
		DRAW_RETICLE_NEVER
	}

	/**
	 * Places a child at the pixel of point. alignment takes Gravity bits: e.g. Gravity.BOTTOM |
	 * Gravity.CENTER_HORIZONTAL puts the middle of the child's bottom edge on the point.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {

		public GeoPoint point;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}

	private final List<Overlay> _overlays = new ArrayList<Overlay>();
	private final MapController _controller = new MapController(this);
	private final Projection _projection = new MercatorProjection();
	// Read from timer threads too (getMapCenter), so volatile.
	private volatile GeoPoint _center = new GeoPoint(0, 0);
	private volatile int _zoom = MIN_ZOOM;
	private boolean _satellite = false;

	private int _touchSlop;
	private boolean _tracking = false;
	private boolean _dragging = false;
	private boolean _tapCandidate = false;
	private float _downX;
	private float _downY;
	private float _lastX;
	private float _lastY;

	public MapView(Context context, String apiKey) {
		super(context);
		init(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		_touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// A background set in the layout wins over the plain map colour.
		if (getBackground() == null)
			setBackgroundColor(BACKGROUND_COLOR);
	}

	public MapController getController() {
		return _controller;
	}

	public List<Overlay> getOverlays() {
		return _overlays;
	}

	public Projection getProjection() {
		return _projection;
	}

	public GeoPoint getMapCenter() {
		return _center;
	}

	public int getZoomLevel() {
		return _zoom;
	}

	public int getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	/**
	 * Microdegrees between the top and the bottom edge of the view; 0 before the view has a size.
	 */
	public int getLatitudeSpan() {
		GeoPoint top = _projection.fromPixels(0, 0);
		GeoPoint bottom = _projection.fromPixels(0, getHeight());
		return top.getLatitudeE6() - bottom.getLatitudeE6();
	}

	/**
	 * Microdegrees between the left and the right edge of the view, at most the whole world; 0
	 * before the view has a size.
	 */
	public int getLongitudeSpan() {
		return (int) Math.min(360E6, Math.round(getWidth() / worldSize(_zoom) * 360E6));
	}

	/**
	 * Only remembered: the stand-in has no imagery, satellite or other.
	 */
	public void setSatellite(boolean on) {
		_satellite = on;
	}

	public boolean isSatellite() {
		return _satellite;
	}

	/**
	 * The stand-in has no built-in zoom controls, so there is nothing to show or hide.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	/**
	 * The stand-in draws no reticle.
	 */
	public void setReticleDrawMode(ReticleDrawMode mode) {
	}

	void setCenter(GeoPoint center) {
		_center = center;
		requestLayout();
		invalidate();
	}

	/**
	 * Clamps to 1..21 and returns the level now set.
	 */
	int setZoom(int zoom) {
		int clamped = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		if (clamped != _zoom) {
			_zoom = clamped;
			requestLayout();
			invalidate();
		}
		return _zoom;
	}

	/**
	 * All overlays get the shadow pass first, then all get the normal pass; children (popups)
	 * are drawn last, above the overlays.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		for (int i = 0; i < _overlays.size(); i++)
			_overlays.get(i).draw(canvas, this, true);
		for (int i = 0; i < _overlays.size(); i++)
			_overlays.get(i).draw(canvas, this, false);
		super.dispatchDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// An overlay that consumes an event also ends any tap or drag it is part of.
		for (int i = _overlays.size() - 1; i >= 0; i--) {
			if (_overlays.get(i).onTouchEvent(event, this)) {
				_tapCandidate = false;
				_dragging = false;
				return true;
			}
		}

		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			_tracking = true;
			_tapCandidate = true;
			_dragging = false;
			_downX = _lastX = x;
			_downY = _lastY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!_tracking)
				break;
			if (!_dragging && (Math.abs(x - _downX) > _touchSlop || Math.abs(y - _downY) > _touchSlop)) {
				_dragging = true;
				_tapCandidate = false;
			}
			if (_dragging) {
				pan(x - _lastX, y - _lastY);
				_lastX = x;
				_lastY = y;
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			_tapCandidate = false;
			break;
		case MotionEvent.ACTION_UP:
			if (_tracking && _tapCandidate) {
				GeoPoint p = _projection.fromPixels((int) x, (int) y);
				for (int i = _overlays.size() - 1; i >= 0; i--) {
					if (_overlays.get(i).onTap(p, this))
						break;
				}
			}
			_tracking = false;
			_tapCandidate = false;
			_dragging = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			_tracking = false;
			_tapCandidate = false;
			_dragging = false;
			break;
		}
		return true;
	}

	/**
	 * Moves the map with the finger: the centre goes dx, dy pixels the other way.
	 */
	private void pan(float dx, float dy) {
		int zoom = _zoom;
		double world = worldSize(zoom);
		GeoPoint c = _center;
		double x = lonToX(c.getLongitudeE6(), world) - dx;
		double y = Math.max(0, Math.min(world, latToY(c.getLatitudeE6(), world) - dy));
		setCenter(new GeoPoint(yToLatE6(y, world), xToLonE6(x, world)));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
		measureChildren(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Children with MapView.LayoutParams go to the pixel of their point, aligned by their
	 * alignment; any other child goes to the top left corner.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point point = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE)
				continue;
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int x = 0;
			int y = 0;
			ViewGroup.LayoutParams params = child.getLayoutParams();
			if (params instanceof LayoutParams) {
				LayoutParams lp = (LayoutParams) params;
				_projection.toPixels(lp.point, point);
				x = point.x;
				y = point.y;
				switch (lp.alignment & Gravity.HORIZONTAL_GRAVITY_MASK) {
				case Gravity.CENTER_HORIZONTAL:
					x -= w / 2;
					break;
				case Gravity.RIGHT:
					x -= w;
					break;
				}
				switch (lp.alignment & Gravity.VERTICAL_GRAVITY_MASK) {
				case Gravity.CENTER_VERTICAL:
					y -= h / 2;
					break;
				case Gravity.BOTTOM:
					y -= h;
					break;
				}
			}
			child.layout(x, y, x + w, y + h);
		}
	}

	/**
	 * Width and height of the whole world in pixels at a zoom level.
	 */
	private static double worldSize(int zoom) {
		return (double) TILE_SIZE * (1 << zoom);
	}

	private static double lonToX(int lonE6, double world) {
		return (lonE6 / 1E6 + 180.0) / 360.0 * world;
	}

	private static double latToY(int latE6, double world) {
		double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latE6 / 1E6));
		double sin = Math.sin(Math.toRadians(lat));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
	}

	/**
	 * The longitude is wrapped into -180..180 degrees.
	 */
	private static int xToLonE6(double x, double world) {
		double lon = x / world * 360.0 - 180.0;
		lon = ((lon + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
		return (int) Math.round(lon * 1E6);
	}

	private static int yToLatE6(double y, double world) {
		double n = Math.PI * (1 - 2 * y / world);
		return (int) Math.round(Math.toDegrees(Math.atan(Math.sinh(n))) * 1E6);
	}

	/**
	 * Reads the view's centre, zoom and size at each call, so it always matches what is drawn.
	 */
	private class MercatorProjection implements Projection {

		@Override
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null)
				out = new Point();
			double world = worldSize(_zoom);
			GeoPoint c = _center;
			// The shorter way round the world, so points just across the date line stay near.
			double dx = lonToX(in.getLongitudeE6(), world) - lonToX(c.getLongitudeE6(), world);
			if (dx > world / 2)
				dx -= world;
			else if (dx < -world / 2)
				dx += world;
			double dy = latToY(in.getLatitudeE6(), world) - latToY(c.getLatitudeE6(), world);
			out.x = (int) Math.round(getWidth() / 2.0 + dx);
			out.y = (int) Math.round(getHeight() / 2.0 + dy);
			return out;
		}

		@Override
		public GeoPoint fromPixels(int x, int y) {
			double world = worldSize(_zoom);
			GeoPoint c = _center;
			double wx = lonToX(c.getLongitudeE6(), world) + x - getWidth() / 2.0;
			double wy = latToY(c.getLatitudeE6(), world) + y - getHeight() / 2.0;
			return new GeoPoint(yToLatE6(wy, world), xToLonE6(wx, world));
		}
	}
}
