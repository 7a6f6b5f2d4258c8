/*
 * Represents one map region: grid position, intensity, optional owner, faction, and
 * north/south/east/west bounds in the microdegree units of GeoPoint's E6 getters. Data comes from
 * JSON through parse() and goes back out through serialize() or deepSerialize(). Faction and owner
 * are stored only as ids and are looked up in GSODataProvider on every read. contains() and
 * center() work on the bounds, so they need parse() or the copy constructor to have set them.
 */
package com.renladex.gsoclient.Data;

import com.google.android.maps.GeoPoint;

import org.json.JSONException;
import org.json.JSONObject;

public class Region extends Entity {

	private static String _jsonFaction = "faction";
	private static String _jsonX = "x";
	private static String _jsonY = "y";
	private static String _jsonIntensity = "intensity";
	private static String _jsonNorth = "north";
	private static String _jsonSouth = "south";
	private static String _jsonEast = "east";
	private static String _jsonWest = "west";
	private static String _jsonOwner = "owner";
	
	public static final int REGION_SIZE = 25000;
	public static final int REGION_RADIUS = 12500;
	
	protected int _x = 0;
	protected int _y = 0;
	protected int _intensity = 0;
	protected int _north = 0;
	protected int _south = 0;
	protected int _east = 0;
	protected int _west = 0;
	protected long _ownerId = 0;
	/**
	 * Unlike in PlantClass, no Faction object is kept; faction() looks this id up on every call.
	 */
	protected long _factionId;

	public Region() {
		_entityClass = EntityClasses.ENTITYCLASS.REGION;
	}
	/**
	 * faction must be non-null because only its id is kept. The north/south/east/west bounds are
	 * set only by parse() and the copy constructor.
	 */
	public Region(long id, Faction faction, int x, int y, int intensity, long ownerId) {
		// Regions built this way have an empty name; the copy constructor overwrites it
		// afterwards.
		super(id, "");
		_entityClass = EntityClasses.ENTITYCLASS.REGION;
		_factionId = faction.id();
		_x = x;
		_y = y;
		_intensity = intensity;
		_ownerId = ownerId;
	}
	
	public Faction faction() {
		return GSODataProvider.getInstance().getFaction(_factionId);
	}
	
	public long factionid() {
		return _factionId;
	}

	public int x() {
		return _x;
	}
	
	public int y() {
		return _y;
	}
	
	public int north() {
		return _north;
	}
	
	public int south() {
		return _south;
	}
	
	public int east() {
		return _east;
	}
	
	public int west() {
		return _west;
	}
	
	public int intensity() {
		return _intensity;
	}
	
	public long ownerId() {
		return _ownerId;
	}
	
	public Character owner() {
		return GSODataProvider.getInstance().getCharacter(_ownerId);
	}
	
	public GeoPoint center() {
		// Integer midpoint of the bounds: north 40000000 and south 39000000 give a latitude of
		// 39500000, and odd sums round toward zero.
		return new GeoPoint((this.north() + this.south()) / 2, (this.east() + this.west()) / 2);
	}
	
	public Region(Region region) {
		// region.faction() must return a non-null faction, since the main constructor reads its
		// id; the name and bounds are copied afterwards because that constructor does not set
		// them.
		this(region.id(), region.faction(), region.x(), region.y(), region.intensity(), region.ownerId());
		_name = region.name();
		_north = region.north();
		_south = region.south();
		_east = region.east();
		_west = region.west();
	}
	
	public boolean contains(GeoPoint point)
	{
		// Inclusive on all four edges, so a point on a shared border lies inside both neighbouring
		// regions.
		return ((this._north >= point.getLatitudeE6()) && (this._south <= point.getLatitudeE6()) && (this._east >= point.getLongitudeE6()) && (this._west <= point.getLongitudeE6()));
	}

	public String toString() {
		// The owner lookup runs only when _ownerId is non-zero; the faction lookup always runs.
		return new StringBuilder().append("Region at (N:").append(this._north).append(" S:").append(this._south).append(" E:").append(this._east).append(" W:").append(this._west).append(") - ").append(this.faction().name()).append(" -- ").append(Integer.toString(this._intensity)).append((this._ownerId != 0)?(" -- MVP: " + this.owner().name()):"").toString();
	}
	
	@Override
	public boolean equals(Object o) {
		boolean result = true;
		// Equal when it is the same instance or another Region with the same id; null and other
		// types give false.
		if(o != this) {
			if(! (o instanceof Region)) {
				result = false;
			} else {
				Region that = (Region)o;
				if(that.id() != this.id()) {
					result = false;
				}
			}
		}
		return result;
	}
	
	@Override 
	public int hashCode() {
		return (int)(this.id() & 0xFFFFFFFF);
	}
	
	public int deepCompareTo(Region that) {
		// Only the superclass comparison and the faction count; position, bounds, intensity and
		// owner do not.
		long res = super.deepCompareTo(that);
		if(res == 0)
			res = (this.faction().compareTo(that.faction()));
		
		return (res>0)?1:(res<0)?-1:0;
	}

	@Override
	public void parse(JSONObject obj) throws JSONException {
		super.parse(obj);
		
		this._factionId = obj.getLong(_jsonFaction);
		this._x = obj.getInt(_jsonX);
		this._y = obj.getInt(_jsonY);
		this._north = obj.getInt(_jsonNorth);
		this._south = obj.getInt(_jsonSouth);
		this._east = obj.getInt(_jsonEast);
		this._west = obj.getInt(_jsonWest);
		this._intensity = obj.getInt(_jsonIntensity);
		// optLong yields 0 when owner is absent, which matches _serialize() leaving the key out
		// when the owner is 0.
		this._ownerId = obj.optLong(_jsonOwner);
	}
	
	private void _serialize(JSONObject obj, boolean deep) throws JSONException {
		obj.put(_jsonFaction, this._factionId);
		obj.put(_jsonX, this._x);
		obj.put(_jsonY, this._y);
		obj.put(_jsonNorth, this._north);
		obj.put(_jsonSouth, this._south);
		obj.put(_jsonEast, this._east);
		obj.put(_jsonWest, this._west);
		obj.put(_jsonIntensity, this._intensity);
		if(this._ownerId != 0) {
			obj.put(_jsonOwner, this._ownerId);
		}
		writeEntityClass(EntityClasses.ENTITYCLASS.REGION, obj);
	}
	
	@Override
	public void serialize(JSONObject obj) throws JSONException {
		super.serialize(obj);
		this._serialize(obj, false);
	}
	
	@Override
	public void deepSerialize(JSONObject obj) throws JSONException {
		super.deepSerialize(obj);
		this._serialize(obj, true);
	}
}
