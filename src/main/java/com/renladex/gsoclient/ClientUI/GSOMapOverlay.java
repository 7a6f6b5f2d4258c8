/*
 * Draws the game's map layer and handles taps on it: regions, plants in several stacked layers,
 * the player's position and range, a plant being placed, and an expanding ring after planting.
 * Each draw pass reads the singleton data provider, turns geo points into pixels through the map
 * projection, picks a PaintSet (cached by key in PaintCache) and a tinted icon (cached in the
 * theme image provider), and paints. In scanner mode a tap resolves to the character, a plant or a
 * region, and opens an activity or an anchored popup. In preplant mode a touch moves the placement
 * point and checks it again. A Timer task advances the planting animation and requests redraws
 * from its own thread.
 */
package com.renladex.gsoclient.ClientUI;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.renladex.gsoclient.ClientUI.GSOAudioManager.AUDIOCLIP;
import com.renladex.gsoclient.ClientUI.GSOClasses.ITEMCLASS;
import com.renladex.gsoclient.ClientUI.GSOUtils.STANDING;
import com.renladex.gsoclient.Data.EntityList;
import com.renladex.gsoclient.Data.Faction;
import com.renladex.gsoclient.Data.GSODataImageProvider;
import com.renladex.gsoclient.Data.GSODataProvider;
import com.renladex.gsoclient.Data.GSODataUtils;
import com.renladex.gsoclient.Data.IGSODataProvider.STATUS;
import com.renladex.gsoclient.Data.MyCharacter;
import com.renladex.gsoclient.Data.Plant;
import com.renladex.gsoclient.Data.Region;
import com.renladex.gsoclient.R;
import com.renladex.gsoclient.location.SmartLocationManager;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MapView.LayoutParams;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public class GSOMapOverlay extends Overlay implements IGSOMapOverlay {
											  
	/**
	 * Read in paintPlant; while true, the range halo and centre spot ovals are drawn whenever
	 * drawSpotAndHalo is set.
	 */
	private static final boolean DRAW_OVALS = true;					  
	/**
	 * Applied to the paint before the popup text is measured and drawn in drawItemPopup.
	 */
	private static final float normalTextSize = 15;
	/**
	 * Health bar width in pixels, and also the smallest content width of the info box, so a short
	 * label still leaves room for the whole bar.
	 */
	private static final int dxHealthBar = 100;
	private static final int yHealthBarTop = 15;
	private static final int yHealthBarBottom = 6;
	/**
	 * The info box spans from 75 to 30 pixels above the item's screen point; the health bar and
	 * text offsets are measured upward from the box's bottom edge.
	 */
	private static final int yInfoBoxTop = 75;
	private static final int yInfoBoxBottom = 30;
	/**
	 * The text baseline sits 23 pixels above the box bottom, above the health bar, which fills the
	 * band from 15 to 6 pixels above it.
	 */
	private static final int yText = 23;
	private static final int dxBGMargin = 2;
	private static final int dxBGSpotTextSpacing = 2;
	/**
	 * Corner radius of the rounded box; it is counted twice in the box width so the text clears
	 * both rounded ends.
	 */
	private static final int dxBGRadius = 5;
	
	/**
	 * Paint sets keyed by string; the cache is replaced in refreshHud and emptied on each zoom
	 * change.
	 */
	PaintCache _paintCache;
	private final static String tag = "GSOMapOverlay";
	private Paint paintFactions[];
	private Paint paintFactionsSolid[];
	private Paint paintFactionsWash[];
	/**
	 * Indexed directly by faction id in getFactionColor and in the paint arrays; ids outside the
	 * MIN..MAX colour range fall back to DEFAULT_COLOR_FACTION.
	 */
	private int factionColors[] = new int[4];
	/**
	 * Alpha of 100 out of 255, used for the translucent range fills (the wash paints).
	 */
	private final static int washAlpha = 100;
	private Paint paintHostile;
	private int hostileColor;
	private Paint paintHostileSolid;
	private Paint paintHostileWash;
	private Paint paintFriendly;
	private int friendlyColor;
	private Paint paintFriendlySolid;
	private Paint paintFriendlyWash;
	private Paint paintMine;
	private int myColor;
	private Paint paintMineSolid;
	private Paint paintMineWash;
	private Paint paintBattle;
	private Paint paintPrePlant;
	private Paint paintPrePlantRange;
	private Paint paintPlantSpot;
	private Paint paintBG;
	private Paint paintHealth;
	private Paint paintHealthBorder;
	/**
	 * Zoom level below which plant taps are ignored and regions are drawn filled; it is read again
	 * from the provider on every zoom change.
	 */
	private int minCitadelZoom = GSODataProvider.getInstance().minUpdateNotRegions();
	/**
	 * Non-citadel plants become tappable two zoom levels deeper; for example, 14 for citadels
	 * means 16 for the rest.
	 */
	private int minNonCitadelZoom = minCitadelZoom + 2;
	/**
	 * Starting at -1 makes the first draw run onZoomChanged.
	 */
	private int lastZoom = -1;
	/**
	 * Cached count of grown, non-wild plants on screen; zero means the count is taken again on the
	 * next draw.
	 */
	private int lastPlantInWindowCount = 0;
	private int preplantColor;
	/**
	 * When 500 or more such plants are on screen, draw() keeps only the battle, citadel and
	 * preplant layers.
	 */
	private final static int hideNoneCitadelsAtPlantCount = 500;
	/**
	 * Pixel distance within which a tap hits the character or a plant.
	 */
	private final static int touchRadius = 20;
	private Resources _r;
	private GSOClient _client;
	/**
	 * Range given to getRadius for the active item's halo: the character's plant range, an
	 * attacking plant's range, or 0.
	 */
	private int _activeItemRange;
	/**
	 * Both popups are supplied through setSeedPopup and setRegionPopup and are expected to be set
	 * before taps or refreshData reach them.
	 */
	private SeedPopup seedPopup = null;
	private RegionPopup regionPopup = null;
	private Paint paintMyCharacterBG;
	private Paint paintMyCharacterRange;
	private Paint paintMyCharacterText;
	BitmapFactory.Options _bfOptions;
	
	/**
	 * Source tile, loaded on first use, that createBitmap scales to any requested size.
	 */
	private Bitmap bitmapBlank;
	private Bitmap bitmapFineTunePlant;
	private Bitmap bitmapGPS;
	private Bitmap bitmapNetworkLoc;
	private Bitmap bitmapNoLoc;
	/**
	 * Points at one of the three location-status bitmaps; locationStatusChanged swaps it.
	 */
	private Bitmap bitmapMe;

	/**
	 * Animation tick period in milliseconds.
	 */
	private final static long updatePeriod = 50;
	private Timer updateTimer;
	/**
	 * Rises from 0 by animationStep on each tick; drawPlant multiplies the planted plant's pixel
	 * range by it to size the expanding ring.
	 */
	private double animationScale = 0.0;
	private final double animationMax = 1.1;
	private final double animationStep = 0.1;
	private boolean animating = false;
	/**
	 * Screen rectangle that is redrawn on each tick when no battle-affected plants exist; it is
	 * computed once when the animation starts.
	 */
	private Rect animateRegion = null;

	/**
	 * The plant being placed. prepareToPlant sets it, validatePlantPlacement uses it for the
	 * overlap check, and startAnimation replaces it with the matching entry from the plant list.
	 */
	private Plant plantedPlant;
	
	/**
	 * Id of the region whose popup is showing, or -1 when none is.
	 */
	private long _lastRegionPopup = -1;

	/**
	 * Builds all paints from the current theme and pre-renders the placement and location icons;
	 * bitmapMe shows the no-location icon until locationStatusChanged reports a fix.
	 */
	public GSOMapOverlay(GSOClient client, Resources r) {
	  
	  _paintCache = new PaintCache();
	  
		_r = r;
		_client = client;

		_bfOptions = new BitmapFactory.Options();
		_bfOptions.inPurgeable = true;

		initPaint();
		bitmapFineTunePlant = loadTile((BitmapDrawable)r
				.getDrawable(R.drawable.status_finetuneplanter));
		bitmapGPS = loadTile((BitmapDrawable)r
				.getDrawable(R.drawable.gpslocation));
		bitmapNetworkLoc = loadTile((BitmapDrawable)r
				.getDrawable(R.drawable.networklocation));
		bitmapNoLoc = loadTile((BitmapDrawable)r
				.getDrawable(R.drawable.nolocation));
		bitmapMe = bitmapNoLoc;
	}
	
	/**
	 * Horizontal pixel extent of range around loc; it is paired with getRangeY so ovals get
	 * separate x and y radii.
	 */
	private int getRangeX(Projection proj, Point point, GeoPoint loc, int range) {
	  return GSODataUtils.getLongitudeRange(proj, point, loc, range);
	}

	private int getRangeY(Projection proj, Point point, GeoPoint loc, int range) {
    return GSODataUtils.getLatitudeRange(proj, point, loc, range);
  }

	/**
	 * Picks the position icon for the fix source; any status other than NETWORK or GPS shows the
	 * no-location icon. postInvalidate queues a redraw without needing to run inside a draw pass.
	 */
	public void locationStatusChanged(GSOClient.LocationStatus status) {
	  switch (status) {
	  case NETWORK:
      bitmapMe = bitmapNetworkLoc;
      break;
	  case GPS:
	    bitmapMe = bitmapGPS;
	    break;
	  default:
	    bitmapMe = bitmapNoLoc;
	    break;
	  }
    _client.mapView().postInvalidate();
	}

	/**
	 * Resets zoom-dependent state: the on-screen plant count is taken again, cached paint sets and
	 * their bitmaps are released, and both zoom thresholds are refreshed from the provider.
	 */
	private void onZoomChanged(int zoom) {
	  lastZoom = zoom;
	  lastPlantInWindowCount = 0;
	  _paintCache.clear();
	  
	  minCitadelZoom = GSODataProvider.getInstance().minUpdateNotRegions();
	  minNonCitadelZoom = minCitadelZoom + 2;
	}

	/**
	 * Returns a new width by height bitmap made by scaling the blank tile; colorizeBitmap and
	 * PaintSet use it as a drawing surface.
	 */
	public Bitmap createBitmap(int width, int height) {
	  if (bitmapBlank == null)
	    bitmapBlank = loadTile((BitmapDrawable)_r.getDrawable(R.drawable.blank));
		return Bitmap.createScaledBitmap(bitmapBlank, width, height, false);
	}
	
	/**
	 * Renders the drawable into a new ARGB_8888 bitmap the size of its underlying bitmap, giving a
	 * separate, mutable copy.
	 */
	private Bitmap loadTile(BitmapDrawable tile) {
		int dx = tile.getBitmap().getWidth();
		int dy = tile.getBitmap().getHeight();
		Bitmap bitmap = Bitmap.createBitmap(dx, dy, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
		tile.setBounds(0, 0, dx, dy);
    tile.draw(canvas);
		return bitmap;
	}
	
	/**
	 * Tints an icon in two passes. First the icon is drawn desaturated into a scratch bitmap. That
	 * grey copy then becomes a shader whose pixels are multiplied by color and drawn with SCREEN
	 * blending into a second bitmap. The caller owns the tinted result.
	 */
	private Bitmap colorizeBitmap(Bitmap original, int color) {
		int dx = original.getWidth();
		int dy = original.getHeight();
		Bitmap bmpGrayscale = createBitmap(dx, dy);
		Canvas c = new Canvas(bmpGrayscale);
		Paint paint = new Paint();
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);
		ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
		paint.setColorFilter(f);
		c.drawBitmap(original, 0, 0, paint);
		
		Paint p = new Paint();
		p.setShader(new BitmapShader(bmpGrayscale, Shader.TileMode.CLAMP,
				Shader.TileMode.CLAMP));
		p.setColorFilter(new PorterDuffColorFilter(color,
				PorterDuff.Mode.MULTIPLY));
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
    
    Bitmap result = createBitmap(dx, dy);
	  Canvas cResult = new Canvas(result);
		cResult.drawRect(0, 0, dx, dy, p);

		// The grey copy is recycled only after the shader pass has drawn it, since nothing else
		// refers to it.
		bmpGrayscale.recycle();

		return result;
	}

	/**
	 * Reapplies the theme: the themed icon cache is cleared so icons are tinted again, the paint
	 * cache is replaced, and every paint is rebuilt from the current theme colours.
	 */
	public void refreshHud() {
	  GSODataImageProvider.getThemeInstance().clear();
	  _paintCache = new PaintCache();
		initPaint();
	}

	/**
	 * Maps a faction id to its theme colour; ids outside MIN..MAX, such as a negative one, get the
	 * default faction's colour.
	 */
	private int getFactionColor(long id) {
		return id >= GSOThemeManager.MIN_COLOR_FACTIONS && id <= GSOThemeManager.MAX_COLOR_FACTIONS ? factionColors[(int) id] : factionColors[GSOThemeManager.DEFAULT_COLOR_FACTION];
	}

	/**
	 * Reads every HUD colour from the theme and builds stroke, solid and wash variants for each
	 * faction and for mine, friendly and hostile standing. It must run before any drawing, because
	 * PaintSet's constructor and the paint-set builders read these fields.
	 */
	private void initPaint() {
		myColor = _r.getColor(GSOThemeManager.getInstance().getHudColor(GSOThemeManager.HUDCOLOR.MY_PLANT_INDICATOR));
		friendlyColor = _r.getColor(GSOThemeManager.getInstance().getHudColor(GSOThemeManager.HUDCOLOR.FRIENDLY_PLANT_INDICATOR));
		hostileColor = _r.getColor(GSOThemeManager.getInstance().getHudColor(GSOThemeManager.HUDCOLOR.HOSTILE_PLANT_INDICATOR));
		preplantColor = _r.getColor(GSOThemeManager.getInstance().getHudColor(GSOThemeManager.HUDCOLOR.PLANT_OVERLAY_MOVE));
		paintFactions = new Paint[4];
		paintFactionsSolid = new Paint[4];
		paintFactionsWash = new Paint[4];

		// Fills factionColors and the three faction paint arrays for each index from 0 to
		// MAX_COLOR_FACTIONS; each of these arrays has four slots.
		for (int i = 0; i <= GSOThemeManager.MAX_COLOR_FACTIONS; i++) {
			factionColors[i] = _r.getColor(GSOThemeManager.getInstance().getNoHostilityColor(i));
			paintFactions[i] = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
			paintFactions[i].setColor(factionColors[i]);
			paintFactions[i].setStyle(Paint.Style.STROKE);
			paintFactionsSolid[i] = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
			paintFactionsSolid[i].setColor(factionColors[i]);
			paintFactionsWash[i] = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
			paintFactionsWash[i].setColor(factionColors[i]);
			paintFactionsWash[i].setAlpha(washAlpha);
		}

		paintPrePlant = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
		paintPrePlantRange = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);	
		paintBG = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);

		paintMyCharacterText = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
		paintMyCharacterBG = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
		paintMyCharacterRange = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
		
		paintMineSolid = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
		paintFriendlySolid = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
		paintHostileSolid = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
		paintMine = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
		paintFriendly = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
		paintHostile = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
		paintMineWash = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
		paintFriendlyWash = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
		paintHostileWash = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
		paintBattle = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);			
		paintPlantSpot = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);

		paintHealth = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
		paintHealthBorder = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
		
		paintPrePlant.setColor(preplantColor);
		
		paintPrePlantRange.setColor(preplantColor);
		paintPrePlantRange.setAlpha(washAlpha);

		paintMyCharacterText.setColor(_r.getColor(GSOThemeManager.getInstance().getHudColor(GSOThemeManager.HUDCOLOR.MY_OVERLAY_TEXT)));
		paintMyCharacterBG.setColor(_r.getColor(GSOThemeManager.getInstance().getHudColor(GSOThemeManager.HUDCOLOR.MY_OVERLAY_BG)));
		paintMyCharacterRange.setColor(_r.getColor(GSOThemeManager.getInstance().getHudColor(GSOThemeManager.HUDCOLOR.MY_OVERLAY_SPOT)));
		paintMyCharacterRange.setAlpha(washAlpha);
		
		paintBG.setColor(_r.getColor(GSOThemeManager.getInstance().getHudColor(GSOThemeManager.HUDCOLOR.PLANT_OVERLAY_BG)));

		paintMine.setColor(_r.getColor(GSOThemeManager.getInstance().getHudColor(GSOThemeManager.HUDCOLOR.MY_PLANT_INDICATOR)));
		paintMine.setStyle(Paint.Style.STROKE);
		paintFriendly.setColor(_r.getColor(GSOThemeManager.getInstance().getHudColor(GSOThemeManager.HUDCOLOR.FRIENDLY_PLANT_INDICATOR)));
		paintFriendly.setStyle(Paint.Style.STROKE);
		paintHostile.setColor(_r.getColor(GSOThemeManager.getInstance().getHudColor(GSOThemeManager.HUDCOLOR.HOSTILE_PLANT_INDICATOR)));
		paintHostile.setStyle(Paint.Style.STROKE);

		paintMineSolid.setColor(_r.getColor(GSOThemeManager.getInstance().getHudColor(GSOThemeManager.HUDCOLOR.MY_PLANT_INDICATOR)));
		paintFriendlySolid.setColor(_r.getColor(GSOThemeManager.getInstance().getHudColor(GSOThemeManager.HUDCOLOR.FRIENDLY_PLANT_INDICATOR)));
		paintHostileSolid.setColor(_r.getColor(GSOThemeManager.getInstance().getHudColor(GSOThemeManager.HUDCOLOR.HOSTILE_PLANT_INDICATOR)));

		paintMineWash.setColor(_r.getColor(GSOThemeManager.getInstance().getHudColor(GSOThemeManager.HUDCOLOR.MY_PLANT_INDICATOR)));
		paintMineWash.setAlpha(washAlpha);
		paintFriendlyWash.setColor(_r.getColor(GSOThemeManager.getInstance().getHudColor(GSOThemeManager.HUDCOLOR.FRIENDLY_PLANT_INDICATOR)));
		paintFriendlyWash.setAlpha(washAlpha);
		paintHostileWash.setColor(_r.getColor(GSOThemeManager.getInstance().getHudColor(GSOThemeManager.HUDCOLOR.HOSTILE_PLANT_INDICATOR)));
		paintHostileWash.setAlpha(washAlpha);

		paintBattle.setColor(_r.getColor(GSOThemeManager.getInstance().getHudColor(GSOThemeManager.HUDCOLOR.BATTLE_PLANT_INDICATOR)));
		
		paintPlantSpot.setColor(_r.getColor(GSOThemeManager.getInstance().getHudColor(GSOThemeManager.HUDCOLOR.PLANT_SPOT)));

		paintHealth.setColor(_r.getColor(R.color.health_bar));
		paintHealthBorder.setColor(_r.getColor(R.color.health_bar));
		paintHealthBorder.setStyle(Paint.Style.STROKE);
	}

	/**
	 * Switches from planter mode to placement at the character's last known position. The active
	 * item moves there, the fine-tune buttons appear, the status becomes PREPLANT, and the active
	 * item is kept as plantedPlant with the current quantum. Validation runs last because it reads
	 * plantedPlant. Nothing happens outside PLANTER status or without a known position.
	 */
	@Override
	public void prepareToPlant() {
		if (GSODataProvider.getInstance().getStatus() == STATUS.PLANTER) {
			MyCharacter me = _client.myCharacter();
			if (me != null) {
				GeoPoint p = me.lastKnownGeoPoint();
				if (p != null) {
					GSODataProvider.getInstance().setGeoPointActiveItem(p);
					_client.enableFineTunePlantButtons(true);
					GSODataProvider.getInstance().setStatus(STATUS.PREPLANT);
					plantedPlant = GSODataProvider.getInstance().getActiveItem();
					plantedPlant.setQuantum(GSODataProvider.getInstance().quantum());
					validatePlantPlacement(p);
				}
			}
		}
	}
	
	/**
	 * Refreshes around the current map centre.
	 */
	@Override
	public void refreshData() {
	  refreshData(_client.mapView().getMapCenter());
	}
	
	/**
	 * Brings the overlay in line with newly loaded data. Outside placement mode the active point
	 * follows location and takes the character's plant range; during PREPLANT the placement point
	 * is left alone. Open popups receive the latest plant or region objects. If neither the tapped
	 * plant nor the popup's region still exists, both popups close and the tapped id is cleared.
	 * Nothing happens until the character is loaded.
	 */
	public void refreshData(GeoPoint location) {
		MyCharacter me = GSODataProvider.getInstance().myCharacter();
		if (me != null) {
			EntityList<Plant> plantList = GSODataProvider.getInstance().plantList();

			if (GSODataProvider.getInstance().getStatus() != STATUS.PREPLANT) {
				GSODataProvider.getInstance().setGeoPointActiveItem(location);
				_activeItemRange = me.plantRange();
			}

			boolean foundPlant = false;
			boolean foundRegion = false;
			// Linear search for the tapped id; on a match the seed popup receives the fresh plant
			// object.
			for (Plant p : plantList) {
				if (p.id() == GSODataProvider.getInstance().getTappedItemId()) {
					foundPlant = true;
					seedPopup.setSeed(p);
				}
			}

			if (_lastRegionPopup >= 0) {
			  Region r = GSODataProvider.getInstance().getRegion(_lastRegionPopup);
			  if (r != null) {
			    foundRegion = true;
			    regionPopup.setRegion(r);
			  }
			}

			if (!foundPlant && !foundRegion) {
				clearPopups();
				GSODataProvider.getInstance().setTappedItemId(-1);
			}

			_client.mapView().invalidate();
		}
	}

	/**
	 * Makes the given plant the active (tapped) item
	 * 
	 */
	private void setActivePlant(Plant p) {
	   // Only plants whose class attacks get a halo range, and all others get 0; the client is
	   // then told the new point, range and id.
	   GSODataProvider.getInstance().setGeoPointActiveItem(p.location());
	   GSODataProvider.getInstance().setTappedItemId(p.id());
	   if (p.plantClass().attack() > 0)
	     _activeItemRange = p.range();
	   else
	     _activeItemRange = 0;
	   _client.setActiveItem(GSODataProvider.getInstance().getGeoPointActiveItem(),
        _activeItemRange, GSODataProvider.getInstance().getTappedItemId());
	}

	/**
	 * Returns the first region, in list order, that contains the point, or null.
	 */
	private Region findTouchedRegion(GeoPoint geoPoint) {
	  EntityList<Region> regionList = GSODataProvider.getInstance().getRegions();
	  Iterator<Region> iterator = regionList.iterator();
	  Region r;
	  
	  while (iterator.hasNext()) {
	    r = iterator.next();
	    if (r.contains(geoPoint))
	      return r;
	  }
	  
	  return null;
	}
	
	/**
	 * Finds a plant within touchRadius pixels of the tap. Below minCitadelZoom nothing can be hit;
	 * from there citadels can be hit, and other plants only from minNonCitadelZoom. Among several
	 * hits the first one found wins, except that a later wild plant replaces it.
	 */
	private Plant findTouchedPlant(GeoPoint geoPoint, MapView mapView) {
		Projection projection = mapView.getProjection();
		Plant result = null;

		Point point = new Point();
		projection.toPixels(geoPoint, point);
		
		int zoom = _client.mapView().getZoomLevel();
	
		if (zoom < minCitadelZoom)
		  return result;
				
		EntityList<Plant> plantList = GSODataProvider.getInstance()
				.plantList();
		for (Plant p : plantList) {
		  if (p.plantClass().citadel() || zoom >= minNonCitadelZoom) {
		    Point pointChar = new Point();
		    projection.toPixels(p.location (), pointChar);
		    int range = GSODataUtils.pointToPointRange(point, pointChar);
		    if (range < touchRadius) {
		      // Example: a tap 12 px from a citadel and 8 px from a wild plant later in the list
		      // returns the wild plant, because distances are never compared.
		      if (result != null) {
		        if (p.plantClass().wild())
		          result = p;
		      }
		      else
		        result = p;
		    }
		  }
		}

		return result;
	}

	/**
	 * Detaches the popup from any earlier parent so the map view can add it later. A click opens
	 * the owner's player screen; a click on an ownerless region does nothing.
	 */
	public void setRegionPopup(RegionPopup popup) {
	  regionPopup = popup;
    if (regionPopup.getParent() != null)
      ((ViewGroup)regionPopup.getParent()).removeView(regionPopup);  
    
    regionPopup.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (regionPopup.getOwner() != null) {
          GSOAudioManager.getInstance().play(AUDIOCLIP.CLICK);
          GSOUtils.LaunchActivity(_client, _client,
              PlayerTabActivity.class, ITEMCLASS.CHARACTER.id(),
              regionPopup.getOwner().id());
        }
      }
    });
	}
	
	/**
	 * Detaches the popup and makes a click open the plant screen for whichever plant the popup
	 * currently shows.
	 */
	public void setSeedPopup(SeedPopup popup) {
	  seedPopup = popup;
	  
    if (seedPopup.getParent() != null)
      ((ViewGroup)seedPopup.getParent()).removeView(seedPopup);	  

    seedPopup.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        GSOAudioManager.getInstance().play(AUDIOCLIP.CLICK);
        GSOUtils.LaunchActivity(_client, _client,
            PlantActivity.class, ITEMCLASS.PLANT.id(),
            seedPopup.getSeedId());
      }
    });
	}	
	
	/**
	 * Removes visible popups from the map and hides them; the visibility check avoids removing a
	 * view that was never added. Clearing the region popup also forgets its id.
	 */
	private void clearPopups() {
	  if (seedPopup != null) {
	    if (seedPopup.getVisibility() == View.VISIBLE)
	      _client.mapView().removeView(seedPopup);
	    seedPopup.setVisibility(View.GONE);
	  }
	  
	  if (regionPopup != null) {
	    if (regionPopup.getVisibility() == View.VISIBLE)
	      _client.mapView().removeView(regionPopup);
	    regionPopup.setVisibility(View.GONE);
	    _lastRegionPopup = -1;
	  }
	}
	
	/**
	 * Resolves a scanner-mode tap in this order: the character's own icon, then a plant, then a
	 * region. Popups close and tracking stops first; a tap on the character turns tracking back on
	 * and opens the player screen. Returns true only for a plant hit, which is the case where
	 * onTap redraws.
	 */
	private boolean onScanTap(GeoPoint geoPoint, MapView mapView) {
		clearPopups();
		Projection projection = mapView.getProjection();
		MyCharacter me = _client.myCharacter();
		if (me == null)
			return false;

		GeoPoint geoPointChar = me.lastKnownGeoPoint();		
		Point pointChar = new Point();
		projection.toPixels(geoPointChar, pointChar);

		Point point = new Point();
		projection.toPixels(geoPoint, point);
		
		// Clearing the active point first means a tap on empty map leaves no halo.
		GSODataProvider.getInstance().setGeoPointActiveItem(null);
		_client.setTrackMe(false);
		if (GSODataUtils.pointToPointRange(point, pointChar) < touchRadius
				&& GSODataProvider.getInstance().myCharacter() != null) {
			GSODataProvider.getInstance().setGeoPointActiveItem(geoPointChar);
			_activeItemRange = me.plantRange();
			GSODataProvider.getInstance().setTappedItemId(-1);
			_client.setTrackMe(true);
			GSOUtils.LaunchActivity(_client, _client,
					PlayerTabActivity.class, ITEMCLASS.CHARACTER.id(),
					me.id());
		} else {
			// Check for a tap on a plant
			Plant p = findTouchedPlant(geoPoint, mapView);
			if (p != null) {
				// Gatherable plants open their own screen directly; all other plants get the
				// anchored seed popup.
				if (GSODataProvider.getInstance().canGather(p.plantClass())) {
					GSOAudioManager.getInstance().play(AUDIOCLIP.CLICK);
					GSOUtils.LaunchActivity(_client, _client,
							PlantActivity.class, ITEMCLASS.PLANT.id(), p.id());
				} else {
				  clearPopups();
				  GSOAudioManager.getInstance().play(AUDIOCLIP.CLICK);
				  seedPopup.setSeed(p);
				  seedPopup.setVisibility(View.VISIBLE);
				  // Anchoring at the plant's geo point with bottom-centre gravity keeps the popup
				  // just above the plant as the map scrolls.
				  LayoutParams geoLP = new LayoutParams(
				      LayoutParams.WRAP_CONTENT,
				      LayoutParams.WRAP_CONTENT,
				      p.location(),
				      Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL );
			    _client.mapView().addView(seedPopup, geoLP);
				}
				// Runs for both branches, so the tapped plant is focused and its halo is drawn.
				setActivePlant(p);
				return true;
			}
			// Check for a tap on a Region
			else {
			  Region r = findTouchedRegion(geoPoint);
        
			  if (r != null) {
          clearPopups();
          // Stored so that refreshData can reload this region's popup.
          _lastRegionPopup = r.id();
          regionPopup.setRegion(r);
          regionPopup.setVisibility(View.VISIBLE);
          GeoPoint anchor = r.center();
          LayoutParams geoLP = new LayoutParams(
              LayoutParams.WRAP_CONTENT,
              LayoutParams.WRAP_CONTENT,
              anchor,
              Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL );
          _client.mapView().addView(regionPopup, geoLP);
        }
      }
		}
		return false;
	}

	/**
	 * Plants the active item at the current placement point, and refreshes data and popups when
	 * onPlantTap reports success.
	 */
	@Override
	public void doPlant() {
		GeoPoint geoPoint = GSODataProvider.getInstance().getGeoPointActiveItem();
		if (onPlantTap(geoPoint, _client.mapView())) {
			refreshData();
		}
	}
	
	/**
	 * Use the currently active plant item
	 * 
	 * @param geoPoint
	 *            the point to use the item
	 * @param mapView
	 *            the map view
	 * @return always true
	 */
	private boolean onPlantTap(GeoPoint geoPoint, MapView mapView) {
		// Read before useActiveItem is called, so that the same object is focused afterwards.
		Plant item = GSODataProvider.getInstance().getActiveItem();
		GSODataProvider.getInstance().useActiveItem(geoPoint);
		setActivePlant(item);
		return true;
	}

	/**
	 * In PREPLANT every touch event, including moves, repositions the placement point, checks it
	 * again and is consumed; in any other status the default handling applies.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		boolean result = false;
		
		if (GSODataProvider.getInstance().getStatus() == STATUS.PREPLANT) {
			// The touch coordinates are turned back into a geo point through the current
			// projection.
			GeoPoint p = mapView.getProjection().fromPixels((int)event.getX(), (int)event.getY());
			
			validatePlantPlacement(p);
			GSODataProvider.getInstance().setGeoPointActiveItem(p);
			result = true;
		}
		return result || super.onTouchEvent(event, mapView);
	}

	/**
	 * Enables the fine-tune plant button only when p lies within the character's plant range of
	 * its last known position and, if a plant is being placed, that plant's class passes the
	 * overlap check at p.
	 */
	private void validatePlantPlacement(GeoPoint p) {
		MyCharacter me = GSOClient.getInstance().myCharacter();
		if (me != null) {
			boolean bEnable = true;
			if (GSODataUtils.geoRange(p, me
					.lastKnownGeoPoint()) > me.plantRange())
				bEnable = false;

			if (bEnable) {
				if (plantedPlant != null) {
						if (!GSODataProvider.getInstance().checkPlantOverlap(plantedPlant.plantClass(), p))
							bEnable = false;
				}
			}
			_client.enableFineTunePlantButton(bEnable);
		}
	}

	/**
	 * Only scanner mode reacts to taps; returning false lets the map and other overlays still
	 * receive them.
	 */
	public boolean onTap(GeoPoint geoPoint, MapView mapView) {

		switch (GSODataProvider.getInstance().getStatus()) {
		case SCANNER: // The user is currently scanning the area
			if (onScanTap(geoPoint, mapView)) {
				_client.mapView().invalidate();
			}
			break;
		}

		return false;
	}

	/**
	 * Counts grown, non-wild plants whose screen point lies inside the map's drawing rectangle,
	 * and reuses that count until onZoomChanged sets it back to 0. A count of 0 is taken again on
	 * every call. A plant that throws NullPointerException during the check is logged and skipped.
	 */
	private int countPlantsInWindow(Projection projection) {
		if (lastPlantInWindowCount <= 0) {
			Rect boundingRect = new Rect();
			_client.mapView().getDrawingRect(boundingRect);

			Point pt = new Point();
			EntityList<Plant> plantList = GSODataProvider.getInstance().plantList();

			for (Plant p : plantList)
			  try {
			    if (p.isGrown() && !p.plantClass().wild()) {
			      projection.toPixels(p.location(), pt);
			      if (boundingRect.contains(pt.x, pt.y))
			        lastPlantInWindowCount++;
			    }
			  } catch (NullPointerException e) {
			    e.printStackTrace();
			  }} else
          return lastPlantInWindowCount;

		return lastPlantInWindowCount;
	}

	/**
	 * Draws only in the non-shadow pass and only once the character exists. The order of calls
	 * sets the stacking: regions first, then the battle layer, then the non-citadel layers unless
	 * the screen is crowded, then citadels, the placement preview, wild plants and the focused
	 * plant. The character's range and icon are drawn last, on top.
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (!shadow)
			if (GSODataProvider.getInstance().myCharacter() != null) {

				Projection projection = _client.mapView().getProjection();

				int zoom = _client.mapView().getZoomLevel();
				// A zoom change is detected by comparing with the last drawn level, before any
				// cached paint set or count is used.
				if (zoom != lastZoom)
				  onZoomChanged(zoom);
				
				int plantsInWindow = countPlantsInWindow(projection);
				Log.d("GSOWebCaller", "Plants in window: " + Integer.toString(plantsInWindow));
				drawRegions(zoom < minCitadelZoom, canvas, projection);
				// Example: 620 grown owned plants on screen hide the seed, defense, attack and
				// wild layers, while 499 leave them visible.
				boolean drawNonCitadels = plantsInWindow < hideNoneCitadelsAtPlantCount;
				drawPlants(OverlayLayer.BATTLE, canvas, projection);
				if (drawNonCitadels) {
				  drawPlants(OverlayLayer.ATTACKVECTOR, canvas, projection);
	
				  drawPlants(OverlayLayer.SEED, canvas, projection);
				  drawPlants(OverlayLayer.DEFENSE, canvas, projection);
				  drawPlants(OverlayLayer.ATTACK, canvas, projection);
				}
				/* These get drawn higher */
				drawPlants(OverlayLayer.CITADEL, canvas, projection);
				
				if (GSODataProvider.getInstance().getStatus() == STATUS.PREPLANT)
					drawPlants(OverlayLayer.PREPLANT, canvas, projection);
				
				if (drawNonCitadels)
				  drawPlants(OverlayLayer.WILD, canvas, projection);
				
				// The tapped plant is drawn again in the FOCUSED layer, so it appears on top even
				// when its own layer is hidden.
				long id = GSODataProvider.getInstance().getTappedItemId();
        if (id >= 0) {
          try {
            Plant p = GSODataProvider.getInstance().getPlant(id);
            if (p != null) {
              Point pointActiveItem = new Point();
              int pxActiveItemRange = 0;
              GeoPoint geoPointActiveItem = GSODataProvider.getInstance().getGeoPointActiveItem();
              if (geoPointActiveItem != null) {
              projection.toPixels(geoPointActiveItem, pointActiveItem);
              pxActiveItemRange = GSODataUtils.getRadius(projection,
                  pointActiveItem, geoPointActiveItem,
                  _activeItemRange);
              }
              
              drawPlant(p, pointActiveItem, pxActiveItemRange, OverlayLayer.FOCUSED, canvas, projection, false);
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
        
        // In pax mode the character marker and its range are not drawn.
        if (!SmartLocationManager.getInstance().paxMode())
          drawMyCharacter(canvas, projection);
			}
		super.draw(canvas, mapView, shadow);
	}
	
	/**
	 * Draws the character's plant range as a translucent oval with separate x and y pixel radii,
	 * then centres the location-status icon on the character's position.
	 */
	private void drawMyCharacter(Canvas canvas, Projection projection) {
    MyCharacter me = GSODataProvider.getInstance().myCharacter();
    if (me != null) {
      GeoPoint geoPoint = me.lastKnownGeoPoint();
      Point point = new Point();
      projection.toPixels(geoPoint, point);
  
      // Draw the range
      int plantRange = me.plantRange();
      Log.d(tag, "  drawMyCharacter() with a range of " + Integer.toString(plantRange));
      int pxRange = getRangeX(projection, point, geoPoint, plantRange);
      int pyRange = getRangeY(projection, point, geoPoint, plantRange);
      
      RectF rect = new RectF(point.x - pxRange, point.y
          - pyRange, point.x + pxRange, point.y + pyRange);
      canvas.drawOval(rect, paintMyCharacterRange);
      
      if (bitmapMe != null) {
        canvas.drawBitmap(bitmapMe, point.x - bitmapMe.getWidth() / 2,
            point.y - bitmapMe.getHeight() / 2, null);
      }
    }
	}

	/**
	 * Draw regions on canvas
	 * 
	 * @param fillRegions
	 *            whether to fill the region areas
	 * @param canvas
	 *            The canvas to render to
	 * @param projection
	 *            The projection method used
	 */
	private synchronized void drawRegions(boolean fillRegions, Canvas canvas, Projection projection) {
		// Each region is drawn from its north-west corner projected to pixels, as a rectangle
		// twice REGION_RADIUS in each axis extending right and down. Regions whose paint set
		// cannot be built are skipped.
		EntityList<Region> regionList = GSODataProvider.getInstance().getRegions();

      Point point;
      PaintSet paintset;
      for (Region r : regionList) {
      	// Draw a region point

      	GeoPoint geoPoint = new GeoPoint(r.north(), r
            .west());
        point = new Point();
        projection.toPixels(geoPoint, point);
        int pxRange = getRangeX(projection, point, geoPoint, Region.REGION_RADIUS);
        int pyRange = getRangeY(projection, point, geoPoint, Region.REGION_RADIUS);
            
          paintset = getRegionPaintSet(r, pxRange, pyRange);
          if (paintset == null)
            continue;
        
        // Stronger regions are painted several times so the translucent fills stack; intensity 25
        // gives 25/10+1 = 3 passes, and anything below 10 gives one.
        int rep = r.intensity() / 10 + 1;
        for (int i = 0; i < rep; i++)
          paintset.paintRegion(canvas, point.x, point.y, r, pxRange, pyRange, fillRegions);
      }
	}
	
	/**
	 * Draws one layer. Seeds come from the in-progress list, the placement preview from the active
	 * item, and battle plants from the affected list only while the animation runs. Every other
	 * layer uses the full plant list, and drawPlant filters it by layer. The active item's pixel
	 * point and halo radius are computed once per call and passed to every drawPlant.
	 */
	private synchronized void drawPlants(OverlayLayer layer, Canvas canvas, Projection projection) {

		// Draw a point for each plant on the screen
		Point pointActiveItem = new Point();
		int pxActiveItemRange = 0;
		GeoPoint geoPointActiveItem = GSODataProvider.getInstance().getGeoPointActiveItem();
		if (geoPointActiveItem != null) {
		  projection.toPixels(geoPointActiveItem, pointActiveItem);
		  pxActiveItemRange = GSODataUtils.getRadius(projection, pointActiveItem, geoPointActiveItem, _activeItemRange);
		}
		
		switch (layer) {
		case SEED:
			EntityList<Plant> plantList = GSODataProvider.getInstance().inProgressList();
			for (Plant p : plantList) {
				drawPlant(p, pointActiveItem, pxActiveItemRange, layer, canvas, projection, false);
			}
			break;
			
		case PREPLANT:
			Plant p = GSODataProvider.getInstance().getActiveItem();
			if (p != null) {
				drawPlant(p, pointActiveItem, pxActiveItemRange, layer, canvas, projection, false);
			}
			break;

		case BATTLE:
			if (animating) {
				plantList = GSODataProvider.getInstance().pAffected();
				
				for (Plant pBattle : plantList) {
					drawPlant(pBattle, pointActiveItem, pxActiveItemRange, layer, canvas, projection, true);
				}
			}
			break;
			
		default:
			plantList = GSODataProvider.getInstance().plantList();
			for (Plant pDisp : plantList) {
				drawPlant(pDisp, pointActiveItem, pxActiveItemRange, layer, canvas, projection, false);
			}
			break;
		}
	}

	// Get colorized bitmap path
	private String getColorizedUrl(Faction f) {
		StringBuilder sb;

		if (!GSOThemeManager.getInstance().getHostilityColors())
			sb = new StringBuilder(Long.toString(f.id())).append("_").append(f.smallImageUrl());
		else {
		  sb = new StringBuilder();
		  STANDING st = GSODataUtils.getStanding(GSODataProvider.getInstance().myCharacter().faction(), f);
		  switch (st) {
			case FRIENDLY:
				sb.append("FRIENDLY_");
				break;
			case HOSTILE:
				sb.append("HOSTILE_");
				break;
		  }
		  sb.append(f.smallImageUrl());
		}

		return sb.toString();
	}

	// Get colorized bitmap path
	private String getColorizedUrl(Plant p) {
		String str;
		if (p.inProgress())
			str = "INPROGRESS_" + p.plantClass().smallImageUrl();
		else if (p.plantClass().wild())
		  str = p.plantClass().smallImageUrl();
		else if (!GSOThemeManager.getInstance().getHostilityColors())
			str = new StringBuilder(Long.toString(p.plantClass().factionid()))
					.append("_").append(p.plantClass().smallImageUrl())
					.toString();
		else {
			StringBuilder sb = new StringBuilder("ME_");
			STANDING st = STANDING.ME;
			if (p.ownerid() != 0)
				st = GSODataUtils.getStanding(GSODataProvider
						.getInstance().myCharacter(), p.owner());
			switch (st) {
			case FRIENDLY:
				sb = new StringBuilder("FRIENDLY_");
				break;
			case HOSTILE:
				sb = new StringBuilder("HOSTILE_");
				break;
			}
			sb.append(p.plantClass().smallImageUrl());
			str = sb.toString();
		}

		return str;
	}

	/**
	 * Tint colour for a faction. With hostility colours off it is the faction's own colour; with
	 * them on it follows the faction's standing toward the player's faction. A null faction counts
	 * as faction 0, or as ME.
	 */
	private int getHostilityColor(Faction f) {
		int result;
		if (!GSOThemeManager.getInstance().getHostilityColors())
			result = f != null ? getFactionColor(f.id()) : getFactionColor(0);
		else {
			STANDING st = STANDING.ME;
			if (f != null)
				st = GSODataUtils.getStanding(GSODataProvider
						.getInstance().myCharacter().faction(), f);
			switch (st) {
			case ME:
				result = myColor;
				break;
			case FRIENDLY:
				result = friendlyColor;
				break;
			case HOSTILE:
				result = hostileColor;
				break;

			default:
				result = myColor;
				break;
			}
		}

		return result;
	}

	/**
	 * Plant tint: seeds always use the preplant colour. Otherwise the rule is the same as for
	 * factions, using the owner's faction or standing, and a plant with no owner counts as faction
	 * 0, or as ME.
	 */
	private int getHostilityColor(Plant p) {
		int result;
		if (p.inProgress())
			result = preplantColor;
		else if (!GSOThemeManager.getInstance().getHostilityColors())
			result = p.owner() != null ? getFactionColor(p.owner()
					.factionid()) : getFactionColor(0);
		else {
			STANDING st = STANDING.ME;
			if (p.owner() != null)
				st = GSODataUtils.getStanding(GSODataProvider
						.getInstance().myCharacter(), p.owner());

			switch (st) {
			case ME:
				result = myColor;
				break;
			case FRIENDLY:
				result = friendlyColor;
				break;
			case HOSTILE:
				result = hostileColor;
				break;

			default:
				result = myColor;
				break;
			}
		}
		return result;
	}

	/**
	 * Decides from the layer whether p belongs in it (fDraw) and whether to draw its range halo
	 * and spot, projects its position, then paints it with the layer's paint set. Before that it
	 * may draw the expanding planting ring, and a battle-coloured outline for a hostile plant
	 * within reach of an unplanted attacker.
	 */
	private void drawPlant(Plant p, Point pointActiveItem, int pxActiveItemRange, OverlayLayer layer, Canvas canvas, Projection projection, boolean paffected) {

	  boolean fDraw = false;
		boolean drawSpotAndHalo = false;
		
		Bitmap icon = null;
    
		// Nothing to draw without a plant and its class
		if (p == null || p.plantClass() == null)
			return;
		
		switch (layer) {
		// FOCUSED falls through into SEED, so the focused plant is always drawn with its halo
		// whether or not it is in progress.
		case FOCUSED:
	    fDraw = true;
		case SEED:
	    if (p.inProgress())
	      fDraw = true;
	    drawSpotAndHalo = true;
      break;
		case DEFENSE:
			if (p.isGrown() && p.plantClass().canShield())
				fDraw = true;
			drawSpotAndHalo = true;
			break;
		case ATTACK:
			if (p.isGrown() && p.plantClass().canAttack())
				fDraw = true;
			drawSpotAndHalo = true;
			break;
		case CITADEL:
			if (p.isGrown() && p.plantClass().citadel())
				fDraw = true;
			drawSpotAndHalo = true;
			break;
		// The placement preview uses the fine-tune icon and is drawn at the placement point
		// instead of the plant's stored location.
		case PREPLANT: 
				fDraw = true;	
				drawSpotAndHalo = true;
				icon = bitmapFineTunePlant;
			break;
		// Wild plants get no halo or spot.
		case WILD:
		  if (p.isGrown() && p.plantClass().wild())
		    fDraw = true;
		  break;
		case BATTLE:
			if (p.isGrown())
				fDraw = true;
			drawSpotAndHalo = true;
			break;
		}

		Point point = new Point();

		// During placement the active geo point moves with each touch, so the preview follows the
		// finger.
		GeoPoint pLoc = layer == OverlayLayer.PREPLANT ?
		                  GSODataProvider.getInstance().getGeoPointActiveItem() :
		                  p.location();
		
		projection.toPixels(pLoc, point);

		if (fDraw) {
			
	    // Size and range in pixels for each axis, used later for the spot and halo ovals.
	    int pxSize = getRangeX(projection, point, pLoc, p.plantClass().size());
	    int pySize = getRangeY(projection, point, pLoc, p.plantClass().size());
	    int pxRange = getRangeX(projection, point, pLoc, p.range());
	    int pyRange = getRangeY(projection, point, pLoc, p.range());
	       
	  	PaintSet paintset = getPlantPaintSet(p, pxSize, pySize, pxRange, pyRange, layer);
      
		  // Expanding ring for the newly planted plant, sized from its range by animationScale; at
		  // a scale of 0.5 and a 40 px range it reaches 20 px each way.
		  if (animating && plantedPlant != null && p.id() == plantedPlant.id()) {
		    
          int dx = (int)(pxRange*animationScale);
          int dy = (int)(pyRange*animationScale);
          RectF rectAnim = new RectF(point.x - dx, point.y - dy, point.x + dx, point.y + dy);
          canvas.drawOval(rectAnim, paintBattle);
        }

			// Outlines hostile plants that the active, not yet grown attacking item would reach
			// from the current active point. The outline uses the width and height that the paint
			// set stored on its latest paintPlant.
			if (layer != OverlayLayer.PREPLANT && layer != OverlayLayer.BATTLE) {
  	    // Hostile plant within reach of the active, not yet grown attacker?
  		  Plant pActive = GSODataProvider.getInstance().getActiveItem();
  		  if (pActive != null && !pActive.isGrown() && pActive.plantClass().canAttack())
  		    if (GSODataUtils.getStanding(GSODataProvider.getInstance().myCharacter(), p.owner()) == STANDING.HOSTILE)
  		      if (GSODataUtils.geoRange(p.location(), GSODataProvider.getInstance().getGeoPointActiveItem()) <= pActive.range()) {
  		        int dxBat = paintset.width / 2;
              int dyBat = paintset.height / 2;
              RectF rectB = new RectF(point.x - dxBat, point.y - dyBat, point.x + dxBat, point.y + dyBat);
              canvas.drawOval(rectB, paintBattle);
  		      }
			}
      
			paintset.paintPlant(canvas, point.x, point.y, p, pxSize, pySize, pxRange, pyRange, drawSpotAndHalo, icon);
		}
	}

	/**
	 * Draw info box for item
	 * 
	 * @param canvas
	 *            the canvas to draw on
	 * @param paintset
	 *            the paint set to use
	 * @param point
	 *            the image coords to draw
	 * @param p
	 *            the plant to draw
	 * @param plantString
	 *            the text to render
	 */
	protected void drawItemPopup(Canvas canvas, PaintSet paintset, Point point, Plant p, String plantString) {
		paintset.paint.setTextSize(normalTextSize);
		float textWidth = paintset.paint.measureText(plantString);
		int contentWidth = (int) textWidth;
		if (contentWidth < dxHealthBar)
			contentWidth = dxHealthBar;

		int dx = contentWidth + dxBGMargin * 2 + dxBGRadius * 2 + dxBGSpotTextSpacing;
		int yTop = point.y - yInfoBoxTop;
		int yBottom = point.y - yInfoBoxBottom;
		RectF backRect = new RectF(point.x - dx / 2, yTop,
				point.x + dx / 2, yBottom);
		canvas.drawRoundRect(backRect, dxBGRadius, dxBGRadius, paintBG);
		
		if (p.plantClass().defense() > 0) {
			Rect hbRect = new Rect(point.x - dxHealthBar / 2, yBottom - yHealthBarTop,
					point.x + dxHealthBar / 2, yBottom - yHealthBarBottom);
			canvas.drawRect(hbRect, paintHealthBorder);
			// The fill scales with current defense over class defense; 30 of 60 fills 50 of the
			// 100 px.
			hbRect.right = hbRect.left + (int)((float)dxHealthBar * p.defense() / (float)p.plantClass().defense());
			canvas.drawRect(hbRect, paintHealth);
		}
		
		canvas.drawText(plantString, point.x - textWidth / 2.0f,
				yBottom - yText, paintset.paint);
	}

  @Override
  public void startPlantingAnimation() {
    startAnimation();
  }
  
  /**
   * Looks up the placed plant by id in the fresh plant list. If it is found, it replaces
   * plantedPlant, the redraw area becomes a square of 1.2 times its pixel radius around it, and a
   * timer ticking every 50 ms starts from scale 0, replacing any running timer. If the plant is
   * not yet in the list, nothing starts.
   */
  private void startAnimation() {
    boolean start = false;
    if (plantedPlant != null) {
      EntityList<Plant> plantList = GSODataProvider.getInstance().plantList();
      for (Plant p : plantList) {
        if (p.id() == plantedPlant.id()) {
          plantedPlant = p;
          start = true;
          Projection projection = _client.mapView().getProjection();
          Point point = new Point();
          projection.toPixels(plantedPlant.location(), point);
          // Example: a 50 px radius becomes 60 px, so a 120 by 120 square is redrawn on each tick.
          int pxRange = (int)(1.2 * GSODataUtils.getRadius(projection, point, plantedPlant.location(), plantedPlant.range()));
          animateRegion = new Rect(point.x - pxRange, point.y - pxRange, point.x + pxRange, point.y + pxRange);
        }
      }
      if (start) {
        if (updateTimer != null) updateTimer.cancel();
        updateTimer = new Timer();
        animationScale = 0.0;
        animating = true;
        updateTimer.schedule(new UpdateTask(), 0, updatePeriod);
      }
    }
  }
  
  /**
   * Cancels the timer and posts one last full redraw so the ring disappears. postInvalidate is
   * used because, when UpdateTask calls this, it runs on the timer thread.
   */
  private void stopAnimation() {
    if (updateTimer != null) {
      updateTimer.cancel();
      animating = false;
      animationScale = 1.0;
      _client.mapView().postInvalidate();
    }
  }

	/**
	 * Drawing layers; drawPlant decides for each layer which plants belong to it.
	 */
	private enum OverlayLayer {
		ATTACKVECTOR, SEED, DEFENSE, ATTACK, CITADEL, PREPLANT, WILD, BATTLE, FOCUSED
	}

	/**
	 * Paints and icon drawing for one plant or region appearance, defaulting to the hostile solid
	 * and wash paints. width and height hold the size of the latest paint call, and drawPlant
	 * reads them for battle outlines. Given a null canvas, the set draws into its own bitmap,
	 * placed at the origin.
	 */
	private class PaintSet {

		public Paint paint;
		public Paint paintRange;
		public Bitmap bitmapRange;
		public int width;
		public int height;
		
		public PaintSet() {
		  width = 0;
      height = 0;
			paint = paintHostileSolid;
			paintRange = paintHostileWash;
			bitmapRange = null;
		}
		
		/**
		 * For a positive range, takes the faction icon from the theme cache, or builds it (tinted
		 * unless the faction is wild) and caches it. It then draws the region rectangle's outline,
		 * an optional wash fill, and the centred icon, but the icon only when the rectangle is
		 * wider than it.
		 */
		public void paintRegion(Canvas canvas, int dxOffset, int dyOffset, Region r, int pxRange, int pyRange, boolean fillRegion) { 
		  Bitmap icon = null;
		  
		  if (pxRange > 0) {
        if (icon == null) {
          String url = getColorizedUrl(r.faction());
          if (GSODataImageProvider.getThemeInstance().hasBitmap(url))
            icon = GSODataImageProvider.getThemeInstance().bitmapForUrl(url);
          else {
            icon = GSODataImageProvider.getInstance().smallBitmapForUrl(r.faction().smallImageUrl());
            if (icon != null) {
              boolean colorize = true;
              if (r.faction().wild())
                colorize = false;
              
              if (colorize) {
                int color = getHostilityColor(r.faction());
                icon = colorizeBitmap(icon, color);
              }
              GSODataImageProvider.getThemeInstance().add(url, icon);
            }
          }
        }
        int dx = pxRange * 2;
        int dy = pyRange * 2;
        width = dx;
        height = dy;
        boolean created = false;
			  // A null canvas means drawing into a new bitmap the size of the rectangle.
			  if (canvas == null) {
          bitmapRange = createBitmap(dx, dy);
          canvas = new Canvas(bitmapRange);
          created = true;
        }

        Rect rect = new Rect(dxOffset, dyOffset, dxOffset + dx, dyOffset + dy);
        canvas.drawRect(rect, paint);
        if (fillRegion)
          canvas.drawRect(rect, paintRange);
        if (icon != null && dx > icon.getWidth()) {
          canvas.drawBitmap(icon, dxOffset + dx / 2 - icon.getWidth() / 2, dyOffset + dy / 2 - icon.getHeight() / 2, null);
        }
      }
		}
		
    /**
     * Uses the given icon, or loads the plant's tinted icon through the theme cache. The drawn
     * area is never smaller than the icon; a 10 px range (a 20 px box) with a 32 px icon becomes
     * 32 px. Halo and spot ovals centre on dxOffset, dyOffset on the map canvas, or on the range
     * centre when drawing into its own bitmap.
     */
    public void paintPlant(Canvas canvas, int dxOffset, int dyOffset, Plant p, int pxSize, int pySize, int pxRange, int pyRange, boolean drawSpotAndHalo, Bitmap icon) {
      if (icon == null) {
        String url = getColorizedUrl(p);
        if (GSODataImageProvider.getThemeInstance().hasBitmap(url))
          icon = GSODataImageProvider.getThemeInstance().bitmapForUrl(url);
        else {
          icon = GSODataImageProvider.getInstance().smallBitmapForUrl(p.plantClass().smallImageUrl());
          if (icon != null) {
            boolean colorize = true;
            if (p.plantClass().wild())
              colorize = false;
            
            if (colorize) {
              int color = getHostilityColor(p);
              icon = colorizeBitmap(icon, color);
            }
            GSODataImageProvider.getThemeInstance().add(url, icon);
          }
        }
      }
      int dx = pxRange * 2;
      if (icon != null && dx < icon.getWidth())
        dx = icon.getWidth();
	     
      int dy = pyRange * 2;
      if (icon != null && dy < icon.getHeight())
        dy = icon.getHeight();
      
      width = dx;
      height = dy;
      
      boolean created = false;
      if (canvas == null) {
        bitmapRange = createBitmap(dx, dy);
        canvas = new Canvas(bitmapRange);
        created = true;
      }
      
      if (drawSpotAndHalo) {
        if (DRAW_OVALS) {
          RectF rect;
          if (created)
            rect = new RectF(0, 0, pxRange * 2, pyRange * 2);
          else
            rect = new RectF(dxOffset - pxRange, dyOffset - pyRange, dxOffset + pxRange, dyOffset + pyRange);
          canvas.drawOval(rect, paintRange);
          RectF rectSpot = created ? 
              new RectF(pxRange - pxSize, pyRange - pySize, pxRange + pxSize, pyRange + pySize) :
              new RectF(dxOffset - pxSize, dyOffset - pySize, dxOffset + pxSize, dyOffset + pySize); 
          canvas.drawOval(rectSpot, paintPlantSpot);
        }
      }
      if (icon != null) {
        if (created)
          canvas.drawBitmap(icon, dx / 2 - icon.getWidth() / 2, dy / 2 - icon.getHeight() / 2, null);
        else
          canvas.drawBitmap(icon, dxOffset - icon.getWidth() / 2, dyOffset - icon.getHeight() / 2, null);
      }
    }
	}
	
	/**
	 * String-keyed store of paint sets; clear recycles any bitmaps the sets own before emptying
	 * the map.
	 */
	private class PaintCache {
	  private Map<String, PaintSet> _map;

    public PaintCache() {
      _map = new HashMap<String, PaintSet>();
    }

    public void clear() {
      for (PaintSet ps : _map.values())
        if (ps.bitmapRange != null)
          ps.bitmapRange.recycle();
      _map.clear();
      System.gc();
    }
    
    public boolean hasPaintSet(String url) {
      return _map.containsKey(url);
    }
    
    public PaintSet getPaintSet(String url) {
      return _map.get(url);
    }
    
    public void setPaintSet(String url, PaintSet set) {
      _map.put(url, set);
    }
    
    /**
     * Region sets are keyed by faction id and standing toward the player's faction, for example
     * 3_HOSTILE, so every region of one faction and standing shares one set. A
     * NullPointerException while resolving the faction or character yields null, which drawRegions
     * skips.
     */
    public PaintSet getRegionPaintSet(Region r, int pxRange, int pyRange) {
      PaintSet set = null;
      try {
      STANDING st = GSODataUtils.getStanding(GSODataProvider.getInstance().myCharacter().faction(), r.faction());
      String url = Long.toString(r.faction().id()) + "_" + st.toString();
      if (!_map.containsKey(url)) {
        set = _getRegionPaintSet(r, pxRange, pyRange, st);
        _map.put(url, set);
      }
      else {
        set = _map.get(url);
      }
      } catch (NullPointerException e) {
        e.printStackTrace();
        set = null;
      }
      return set;
    }
    
    /**
     * Plant sets are keyed by plant class id and the owner's standing. The size and range
     * arguments reach the builder only on a miss, and the builder does not use them.
     */
    public PaintSet getPlantPaintSet(Plant p, int pxSize, int pySize, int pxRange, int pyRange) {
      PaintSet set;
      STANDING st = GSODataUtils.getStanding(GSODataProvider.getInstance().myCharacter(), p.owner());
      String url = Long.toString(p.plantclassid()) + "_" + st.toString();
      if (!_map.containsKey(url)) {
        set = _getPlantPaintSet(p, pxSize, pySize, pxRange, pyRange, st);
        _map.put(url, set);
      }
      else {
        set = _map.get(url);
      }
      return set;
      
    }
	}
	
	/**
	 * The wild, seed and preplant sets all use the placement paints but are cached under separate
	 * prefixes; on a hit, the default set built first is discarded.
	 */
	private PaintSet wildPaintSet(Plant p, int pxSize, int pySize, int pxRange, int pyRange) {
	  String url = "WILD_" + Long.toString(p.plantclassid());
	  PaintSet set = new PaintSet();
	  if (_paintCache.hasPaintSet(url))
	    set = _paintCache.getPaintSet(url);
	  else {
	    set.paint = paintPrePlant;
      set.paintRange = paintPrePlantRange;
      _paintCache.setPaintSet(url, set);
	  }
	  return set;
	}
	
  private PaintSet seedPaintSet(Plant p, int pxSize, int pySize, int pxRange, int pyRange) {
    String url = "SEED_" + Long.toString(p.plantclassid());
    PaintSet set = new PaintSet();
    if (_paintCache.hasPaintSet(url))
      set = _paintCache.getPaintSet(url);
    else {
      set.paint = paintPrePlant;
      set.paintRange = paintPrePlantRange;
      _paintCache.setPaintSet(url, set);
    }
    return set;
  }
	
	private PaintSet preplantPaintSet(Plant p, int pxSize, int pySize, int pxRange, int pyRange) {
	  String url = "PREPLANT_" + Long.toString(p.plantclassid());
	  PaintSet set = new PaintSet();
	  if (_paintCache.hasPaintSet(url))
	    set = _paintCache.getPaintSet(url);
	  else {
	    set.paint = paintPrePlant;
	    set.paintRange = paintPrePlantRange;
	    _paintCache.setPaintSet(url, set);
	  }
    return set;
	}
	
	/**
	 * Battle sets use the battle paint for both the outline and the fill.
	 */
	private PaintSet battlePaintSet(Plant p, int pxSize, int pySize, int pxRange, int pyRange) {
    String url = "BATTLE_" + Long.toString(p.plantclassid());
    PaintSet set = new PaintSet();
    if (_paintCache.hasPaintSet(url))
      set = _paintCache.getPaintSet(url);
    else {
      set.paint = paintBattle;
      set.paintRange = paintBattle;
      _paintCache.setPaintSet(url, set);
    }
    return set;
          
	}
	
	private PaintSet getRegionPaintSet(Region r, int pxRange, int pyRange) {
	  return _paintCache.getRegionPaintSet(r, pxRange, pyRange);
	}
	
	/**
	 * Chooses a paint set. Grown wild plants get the wild set. Owned plants get the set for their
	 * layer, and ordinary layers go through the standing-keyed cache. Unowned non-wild plants get
	 * a fresh default set.
	 */
	private PaintSet getPlantPaintSet(Plant p, int pxSize, int pySize, int pxRange, int pyRange, OverlayLayer layer) {
	  PaintSet set = new PaintSet();
    if (!p.inProgress() && p.plantClass().wild()) {
      set = wildPaintSet(p, bitmapFineTunePlant.getWidth(), bitmapFineTunePlant.getHeight(), bitmapFineTunePlant.getWidth(), bitmapFineTunePlant.getHeight());
    }
    else if (p.ownerid() != 0) {
	    switch (layer) {
	    case SEED:
	      set = seedPaintSet(p, pxSize, pySize, pxRange, pyRange);
	      break;
	    case PREPLANT:
	      set = preplantPaintSet(p, pxSize, pySize, pxRange, pyRange);
        break;
	    case BATTLE:
	      set = battlePaintSet(p, pxSize, pySize, pxRange, pyRange);
	      break;
	    default:
	      set = _paintCache.getPlantPaintSet(p, pxSize, pySize, pxRange, pyRange);
	      break;
	    }
    }
	  return set;
	}

	/**
	 * Runs on the Timer thread every 50 ms. Once animationScale reaches animationMax the animation
	 * stops; otherwise the scale grows by 0.1 and a redraw is posted, covering the whole map while
	 * battle-affected plants exist and only animateRegion otherwise.
	 */
	private class UpdateTask extends TimerTask {

    @Override
    public void run() {
      if (animating) {
        if (animationScale >= animationMax)
          stopAnimation();
        else {
          animationScale += animationStep;
          if (GSODataProvider.getInstance().hasPAffected())
            _client.mapView().postInvalidate();
          else
            _client.mapView().postInvalidate(animateRegion.left, animateRegion.top, animateRegion.right, animateRegion.bottom);
        }
      }
    }
	  
	}
	
	/**
	 * Without hostility colours the region's faction id picks the faction stroke and a copy of its
	 * wash. With them, ME and FRIENDLY share the friendly paints, HOSTILE uses the hostile ones,
	 * and other standings keep the defaults. The wash is copied so each cached set owns its fill
	 * paint.
	 */
	private PaintSet _getRegionPaintSet(Region r, int pxRange, int pyRange, STANDING st) {
	  PaintSet set = new PaintSet();
	  
		if (!GSOThemeManager.getInstance().getHostilityColors()) {
			if (r.factionid() >= GSOThemeManager.MIN_COLOR_FACTIONS && r.factionid() <= GSOThemeManager.MAX_COLOR_FACTIONS) {
				set.paint = paintFactions[(int) r.factionid()];
				set.paintRange = new Paint(paintFactionsWash[(int)r.factionid()]);
			}
			else {
				set.paint = paintFactions[GSOThemeManager.DEFAULT_COLOR_FACTION];
				set.paintRange = new Paint(paintFactionsWash[GSOThemeManager.DEFAULT_COLOR_FACTION]);
			}
		} else
			switch (st) {
			case ME:
			case FRIENDLY:
				set.paint = paintFriendly;
        set.paintRange = new Paint(paintFriendlyWash);
				break;

			case HOSTILE:
				set.paint = paintHostile;
        set.paintRange = new Paint(paintHostileWash);
				break;
			}
		return set;
	}
	
	/**
	 * Builds a plant paint set the same way as the region builder, but with solid paints. The
	 * owner's faction id picks the faction paints, with the default faction used when there is no
	 * owner or the id is out of range. With hostility colours on, the standing selects the mine,
	 * friendly or hostile paints.
	 */
	private PaintSet _getPlantPaintSet(Plant p, int pxSize, int pySize, int pxRange, int pyRange, STANDING st) {
    PaintSet set = new PaintSet();

		if (!GSOThemeManager.getInstance().getHostilityColors()) {
			boolean init = false;
			if (p.owner() != null) {
				long fid = p.owner().factionid();
				if (fid >= GSOThemeManager.MIN_COLOR_FACTIONS && fid <= GSOThemeManager.MAX_COLOR_FACTIONS) {
	        init = true;
	        set.paint = paintFactionsSolid[(int) fid];
	        set.paintRange = new Paint(paintFactionsWash[(int)fid]);
				}
			}
			if (!init) {
        set.paint = paintFactionsSolid[GSOThemeManager.DEFAULT_COLOR_FACTION];
        set.paintRange = new Paint(paintFactionsWash[GSOThemeManager.DEFAULT_COLOR_FACTION]);
			}
		} else {
			switch (st) {
			case ME:
			  set.paint = paintMineSolid;
        set.paintRange = new Paint(paintMineWash);
				break;
			case FRIENDLY:
        set.paint = paintFriendlySolid;
        set.paintRange = new Paint(paintFriendlyWash);
				break;
			case HOSTILE:
        set.paint = paintHostileSolid;
        set.paintRange = new Paint(paintHostileWash);
				break;
			}
		}
		return set;
	}
	
	
}
