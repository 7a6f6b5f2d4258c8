/*
 * Models a planted or carried item: class id, position, attack and defense, planted and grown
 * dates, owner id, quantum and a harvest flag. The class and owner are looked up through the
 * GSODataProvider singleton by id, the owner cached after the first hit and the class fetched anew
 * on each call. range is derived from the class and quantum by calcRange, so it is recomputed
 * whenever the quantum changes or is parsed. parse and _serialize use the same JSON keys, with
 * absent owner and dates written as no key and read back as 0 and null.
 */
package com.renladex.gsoclient.Data;

import com.google.android.maps.GeoPoint;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Plant extends Entity {
		
	
	
	/**
	 * Only the id is kept; plantClass() resolves it through the provider on every call and can
	 * return null.
	 */
	protected long				_plantClassId;
	private static String _jsonItemClass = "itemclass";
	private static String _jsonLocLat = "lat";
	private static String _jsonLocLng = "lng";
	private static String _jsonAttack = "attack";
	private static String _jsonDefense = "defense";
	private static String _jsonPlanted = "planted";
	private static String _jsonGrown = "grown";
	private static String _jsonOwner = "owner";
	private static String _jsonQuantum = "quantum";
	private static String _jsonCanHarvest = "canharvest";


	protected GeoPoint _location = null;
	protected int				_attack;
	protected int				_defense;
	/**
	 * Stays 0, or keeps its last value, while the provider does not hold the class, since
	 * calcRange then leaves it alone.
	 */
	protected int				_range = 0;
	protected Date				_planted = null;
	protected Date				_grown = null;
	protected long				_owner_id = 0;
	protected Character			_owner = null;
	protected boolean  _canHarvest = false;
	protected boolean _inProgress = false;
	protected int _quantum = 1;
	public PlantClass	plantClass()
	{ 
		return GSODataProvider.getInstance().getPlantClass(_plantClassId);
	}
	public long plantclassid() { return _plantClassId; }
	public GeoPoint	location() { return _location; }
	public int			attack(){	return _attack; }
	public int			defense(){ return _defense; }
	public Date			planted()			{ return _planted; }
	public int			range()			{ return _range; }
	public Date			grown()			{ return _grown; }
	public boolean		isGrown()		{ return _grown != null; }
	public Character	owner()	
	{
		// Cached after the first non-null lookup; a null result is retried on the next call.
		if (_owner == null)
		{
			_owner = GSODataProvider.getInstance().getCharacter(_owner_id);
		}
		return _owner;
	}
	public long		ownerid()
	{
		return _owner_id;
	}
	
	public void maturePlant(Date dateMature)
	{
		_grown = dateMature;
	}
	
	public boolean		controlledBy(Character character)
	{
		// Compares ids, so a character the provider has not loaded still matches its own plants.
		return character.id() == _owner_id;
	}
	
	/**
	 * An empty own name falls back to the class name, once the provider holds the class.
	 */
	@Override
	public String		name()	{ return super.name().length() > 0 || plantClass() == null ? super.name() : plantClass().name(); }
	
	/**
	 * Counts down to a floor of 0: attack 1 gives 0, and further calls keep returning 0.
	 */
	public int doAttack() { 
		if (_attack>0) 
		{ 
			_attack--; 
		}
		return _attack;
	}
	
	public int doDefend() { 
		if (_defense>0) 
		{ 
			_defense--; 
		}
		return _defense;
	}

	public boolean canHarvest() { return _canHarvest; }	

	public boolean	inProgress() { return _inProgress; }
	public void setInProgress(GeoPoint geopoint) 
	{ 
		// Records where the plant is going and marks it pending; nothing here clears the flag.
		_location = geopoint;
		_inProgress = true; 
	}
	
	public int quantum() { return _quantum; }
	public void setQuantum(int quantum) 
	{ 
		_quantum = quantum; 
		// Range depends on the quantum, so it is refreshed with every change.
		calcRange();
	}
	
	public Plant()
	{
		super();
		_entityClass = EntityClasses.ENTITYCLASS.PLANT;
	}
	
	
	public Plant(	long			id,
					PlantClass		plantClass,
					Character		owner)
	{
		super(id,plantClass.name());
		_entityClass = EntityClasses.ENTITYCLASS.PLANT;
		_plantClassId = plantClass.id();
		// An absent owner is stored as id 0, the value _serialize treats as no owner.
		_owner_id = (owner!=null)?owner.id():0;
	}
	
	public Plant(	long			id, 
					PlantClass		plantClass, 
					GeoPoint 		location,
					int				attack,
					int				defense,
					Date			planted,
					Date			grown,
					Character		owner,
					int				quantum)
	{
		this(id,plantClass,owner);
		_location = location;
		_attack = attack;
		_defense = defense;
		_planted = planted;
		_grown = grown;
		_quantum = quantum;
		calcRange();
	}
	
	public Plant(	Plant			p)
	{
		// The copied owner() may be null, and the three-argument constructor turns that into 0, so
		// the raw owner id is restored below; the name is restored too because that constructor
		// takes the class name.
		this(p.id(), p.plantClass(), p.location(), p.attack(), p.defense(), p.planted(), p.grown(), p.owner(), p.quantum());
		_name = p._name;
		_owner_id = p._owner_id;
		_canHarvest = p._canHarvest;

		
	}

	private void calcRange()
	{
		if (plantClass()!=null)
		{
			_range = plantClass().rangeForQuantum(_quantum);
		}
	}
	

	@Override
	public String	toString()
	{
		return name();		
	}
	
	
	public int deepCompareTo(Plant that) { 
        long res = super.deepCompareTo(that);
        if (res == 0) res = plantClass().deepCompareTo(that.plantClass());
        // Numeric fields compare as theirs minus ours and the canHarvest order is reversed too;
        // the final line clamps the long to -1, 0 or 1.
        if (res == 0) res = that.location().getLatitudeE6() - location().getLatitudeE6();
        if (res == 0) res = that.location().getLongitudeE6() - location().getLongitudeE6();
        if (res == 0) res = that.attack() - attack();
        if (res == 0) res = that.defense() - defense();
        if (res == 0) res = GSODataUtils.compareDate(planted(),that.planted());
        if (res == 0) res = GSODataUtils.compareDate(grown(),that.grown());
        // Needs both owners to resolve through the provider, as owner() returns null otherwise.
        if (res == 0) res = owner().deepCompareTo(that.owner());
        if (res == 0) res = that.quantum() - quantum();
        if (res == 0) res = Boolean.valueOf(that.canHarvest()).compareTo(canHarvest());
        return res > 0 ? 1 : res < 0 ? -1 : 0;
    }

	
	@Override
	public void parse(JSONObject obj) throws JSONException {
		// Parse abstract Entity
		super.parse(obj);

		_plantClassId = obj.getLong(_jsonItemClass);

		int lng = obj.optInt(_jsonLocLng);
		int lat = obj.optInt(_jsonLocLat);
		_location = new GeoPoint(lat,lng);
		if (_location == null)
		{
			throw new JSONException("Could not create GeoPoint for our location");
		}
		_attack = obj.getInt(_jsonAttack);
		_defense = obj.getInt(_jsonDefense);
		// Missing harvest flag, owner and quantum default to false, 0 and 1; attack, defense and
		// the class id are required and throw when absent.
		_canHarvest = obj.optBoolean(_jsonCanHarvest,false);
		String plantedString = obj.optString(_jsonPlanted);
		// optString gives "" for a missing key, so an omitted date becomes null; a malformed date
		// is rethrown as a JSONException.
		if ("".equals(plantedString))
		{
			_planted = null; 
		}
		else
		{
			try 
			{
				_planted = GSODataUtils.stringToDate(plantedString);
			} 
			catch (ParseException e) 
			{
				throw new JSONException("Error parsing planted date");
			}
		}
		String grownString = obj.optString(_jsonGrown);
		if ("".equals(grownString))
		{
			_grown = null; 
		}
		else
		{
			try 
			{
				_grown = GSODataUtils.stringToDate(grownString);
			} 
			catch (ParseException e) 
			{
				throw new JSONException("Error parsing grown date");
			}
		}
		_owner_id = obj.optLong(_jsonOwner,0L);
		_quantum = obj.optInt(_jsonQuantum,1);
		// Runs last so the range uses the quantum just read.
		calcRange();
	}

	private void _serialize(JSONObject obj, boolean deep) throws JSONException
	{
		int lng = 0;
		int lat = 0;
		if (_location != null)
		{
			lng = _location.getLongitudeE6();
			lat = _location.getLatitudeE6();
		}
		obj.put(_jsonLocLat, lat);
		obj.put(_jsonLocLng, lng);
		obj.put(_jsonAttack, _attack);
		obj.put(_jsonDefense,_defense);
		obj.put(_jsonCanHarvest, _canHarvest);
		if (_planted != null)
		{
			obj.put(_jsonPlanted,GSODataUtils.dateToString(_planted));
		}
		if (_grown != null)
		{
			obj.put(_jsonGrown,GSODataUtils.dateToString(_grown));
		}
		// Owner id 0 means none and is omitted, which parse restores as 0.
		if (_owner_id != 0)
		{
			obj.put(_jsonOwner, _owner_id);
		}
		obj.put(_jsonQuantum, _quantum);
		obj.put(_jsonItemClass, _plantClassId);
		writeEntityClass(EntityClasses.ENTITYCLASS.PLANT,obj);
	}

	@Override
	public void deepSerialize(JSONObject obj) throws JSONException
	{
		super.deepSerialize(obj);
		_serialize(obj,true);
	}
	@Override
	public void serialize(JSONObject obj) throws JSONException
	{
		super.serialize(obj);
		_serialize(obj,false);
	}
}
