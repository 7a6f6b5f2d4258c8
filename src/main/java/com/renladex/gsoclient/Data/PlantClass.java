/*
 * Holds one plant type's stats, flags, cost, image URLs and faction. It is filled either from
 * constructor arguments or from a JSON object through parse(), and written back by serialize() or
 * deepSerialize() under the same keys. The constructors take the faction as an object, while JSON
 * supplies only its id; faction() looks that id up in GSODataProvider on first use and keeps the
 * result. Equality and hashing use only the id, while deepCompareTo() compares the fields in a
 * fixed order.
 */
package com.renladex.gsoclient.Data;

import org.json.JSONException;
import org.json.JSONObject;

public class PlantClass extends Entity {
	/**
	 * JSON key names shared by parse() and _serialize(), so a serialized plant class parses back
	 * into the same fields.
	 */
	private static String _jsonDescription = "desc";
	private static String _jsonRange = "range";
	private static String _jsonSize = "size";
	private static String _jsonAttack = "attack";
	private static String _jsonDefense = "defense";
	private static String _jsonCitadel = "canconquer";
	private static String _jsonCanAttack = "canattack";
	private static String _jsonCanShield = "canshield";
	private static String _jsonShortName = "shortname";
	private static String _jsonFaction = "faction";
	private static String _jsonCost = "cost";
	private static String _jsonLargeImageUrl = "largeimage";
	private static String _jsonSmallImageUrl = "smallimage";
	private static String _jsonCanBuy = "canbuy";
	private static String _jsonCanSell = "cansell";
	private static String _jsonCanPlant = "canplant";
	private static String _jsonWild = "wild";
	private static String _jsonCanHarvest = "canharvest";
	private static String _jsonCollects = "collects";
	
	/**
	 * Set only by parse(); the constructors leave it 0 and carry the faction as an object in
	 * _faction instead.
	 */
	private long _factionId = 0;
	
	protected String _description;
	protected String _shortName;
	protected int _range;
	protected int _size;
	protected int _attack;
	protected int _defense;
	protected boolean _citadel;
	protected boolean _canAttack;
	protected boolean _canShield;
	protected Faction _faction;
	protected int _cost;
	protected String _largeImageUrl;
	protected String _smallImageUrl;
	private boolean _canBuy;
	private boolean _canSell;
	private boolean _canPlant;
	private boolean _wild;
	private boolean _canHarvest;
	private long _collects;
	
	/**
	 * Leaves every field at its default, to be filled afterwards through parse().
	 */
	public PlantClass() {
		_entityClass = EntityClasses.ENTITYCLASS.PLANTCLASS;
	}
	
	public PlantClass(long id,
			String name, 
			String shortName,
			String description,
			int range, 
			int size, 
			int attack, 
			int defense, 
			boolean citadel, 
			boolean canAttack, 
			boolean canShield, 
			Faction faction, 
			int cost, 
			String largeImageUrl, 
			String smallImageUrl, 
			boolean canBuy, 
			boolean canSell, 
			boolean canPlant, 
			boolean wild,
			boolean canHarvest,
			long collects) {
		super(id, name);
		
		_entityClass = EntityClasses.ENTITYCLASS.PLANTCLASS;
		
		_description = description;
		_shortName = shortName;
		_range = range;
		_size = size;
		_attack = attack;
		_defense = defense;
		_citadel = citadel;
		_canAttack = canAttack;
		_canShield = canShield;
		_faction = faction;
		_cost = cost;
		_largeImageUrl = largeImageUrl;
		_smallImageUrl = smallImageUrl;
		_canBuy = canBuy;
		_canSell = canSell;
		_canPlant = canPlant;
		_wild = wild;
		_canHarvest = canHarvest;
		_collects = collects;
	}
	
	public String description() {
		return this._description;
	}
	
	public int range() {
		return this._range;
	}
	
	public int size() {
		return this._size;
	}
	
	public int attack() {
		return this._attack;
	}
	
	public int defense() {
		return this._defense;
	}
	
	public boolean citadel() {
		return this._citadel;
	}
	
	public boolean canAttack() {
		return this._canAttack;
	}
	
	public boolean canShield() {
		return this._canShield;
	}
	
	public String shortName() {
		return this._shortName;
	}
	
	public Faction faction() {
		// Looks the faction up from _factionId and keeps it, so later calls skip the lookup; for
		// an object built with a null faction, the lookup uses id 0.
		if(_faction == null) {
			_faction = GSODataProvider.getInstance().getFaction(this._factionId);
		}
		return this._faction;
	}
	
	/**
	 * Returns 0 for objects built by the constructors, since only parse() sets _factionId.
	 */
	public long factionid() {
		return this._factionId;
	}
	
	public int cost() {
		return this._cost;
	}
	
	public String largeImageUrl() {
		return this._largeImageUrl;
	}
	
	public String smallImageUrl() {
		return this._smallImageUrl;
	}
	
	public boolean canPlant() {
		return this._canPlant;
	}
	
	public boolean canBuy() {
		return this._canBuy;
	}
	
	public boolean canSell() {
		return this._canSell;
	}
	
	public boolean wild() {
		return this._wild;
	}
	
	public boolean canHarvest() {
		return this._canHarvest;
	}
	
	public long collects() {
		return this._collects;
	}
	
	public int rangeForQuantum(int quantum) {
		// The range grows by a factor of seedExponent() for each quantum above 1, and a quantum of
		// 1 or less gives the base range. With range 100, quantum 3 and an exponent of 2, exp is 2
		// and the result is 100 * 4 = 400. The power is cast to int before the multiply.
		int exp = quantum - 1;
		if(exp > 0) {
			return this._range * (int)Math.pow(GSODataProvider.getInstance().seedExponent(), exp);
		} else {
			return this._range;
		}
	}
	
	public PlantClass(PlantClass plant) {
		// Copies through the accessors, so faction() resolves the source's faction before passing
		// it on; the copy's _factionId stays 0, and _serialize() writes the id of the copied
		// faction.
		this(plant.id(),
			plant.name(), 
			plant.shortName(),
			plant.description(),
			plant.range(), 
			plant.size(), 
			plant.attack(), 
			plant.defense(), 
			plant.citadel(), 
			plant.canAttack(), 
			plant.canShield(), 
			plant.faction(), 
			plant.cost(), 
			plant.largeImageUrl(), 
			plant.smallImageUrl(), 
			plant.canBuy(), 
			plant.canSell(), 
			plant.canPlant(), 
			plant.wild(),
			plant.canHarvest(),
			plant.collects());
	}
	
	public int getKey() {
		// Picks a category by the first set flag, in the order wild, citadel, canAttack,
		// canShield; a plant class that is both wild and a citadel gets 0, and one with none of
		// the four gets 4.
		return this.wild()?0:
			this.citadel()?1:
			this.canAttack()?2:
			this.canShield()?3:4;
	}
	
	@Override
	public String toString() {
		return this.name();
	}
	
	@Override
	public boolean equals(Object o) {
		boolean result = true;
		// The same instance is equal; otherwise only another PlantClass with the same id is, so
		// null and other types give false and all other fields are ignored.
		if(o != this) {
			if(	! (o instanceof PlantClass)) {
				result = false;
			} else {
				PlantClass c = (PlantClass)o;
				if(c.id() != this.id()) {
					result = false;
				}
			}
		}
		return result;
	}
	
	@Override 
	public int hashCode() {
		// Keeps the low 32 bits of the id, so objects that equals() treats as equal hash alike.
		return (int)(this.id() & 0xFFFFFFFF);
	}
	
	public int deepCompareTo(PlantClass that) {

		// Compares field by field and stops at the first difference, so an earlier field outranks
		// all later ones.
		long res = super.deepCompareTo(that);

		if(res == 0)
			res = this.shortName().compareTo(that.shortName());

		if(res == 0)
			res = this.description().compareTo(that.description());

		// Numeric fields subtract this from that, so the larger value sorts first: range 5 against
		// 3 gives -2, clamped to -1.
		if(res == 0)
			res = (that.range() - this.range());

		if(res == 0)
			res = (that.size() - this.size());

		if(res == 0)
			res = (that.attack() - this.attack());

		if(res == 0)
			res = (that.defense() - this.defense());

		if(res == 0)
			res = (that.collects() - this.collects());

		// Boolean.compareTo puts false before true, so a plant class without the flag sorts first.
		if(res == 0)
			res = (new Boolean(this.citadel()).compareTo(that.citadel()));

		if(res == 0)
			res = (new Boolean(this.canAttack()).compareTo(that.canAttack()));

		if(res == 0)
			res = (new Boolean(this.canShield()).compareTo(that.canShield()));

		if(res == 0)
			res = (new Boolean(this.canBuy()).compareTo(that.canBuy()));

		if(res == 0)
			res = (new Boolean(this.canSell()).compareTo(that.canSell()));

		if(res == 0)
			res = (new Boolean(this.canPlant()).compareTo(that.canPlant()));

		if(res == 0)
			res = (new Boolean(this.wild()).compareTo(that.wild()));

		if(res == 0)
			res = (new Boolean(this.canHarvest()).compareTo(that.canHarvest()));

		// Calls faction() on both sides, which may run the provider lookup for either object.
		if(res == 0)
			res = (this.faction().compareTo(that.faction()));

		if(res == 0)
			res = (that.cost() - this.cost());

		if(res == 0)
			res = (this.largeImageUrl().compareTo(that.largeImageUrl()));

		if(res == 0)
			res = (this.smallImageUrl().compareTo(that.smallImageUrl()));
		
		return (res>0)?1:(res<0)?-1:0;
	}
	
	@Override
	public void parse(JSONObject obj) throws JSONException {
		// Reads the superclass fields first; a required key that is missing or of the wrong type
		// makes the org.json getter throw JSONException and stops parsing partway.
		super.parse(obj);
		this._description = obj.getString(_jsonDescription);
		this._range = obj.getInt(_jsonRange);
		this._size = obj.getInt(_jsonSize);
		this._attack = obj.getInt(_jsonAttack);
		this._defense = obj.getInt(_jsonDefense);
		this._citadel = obj.getBoolean(_jsonCitadel);
		this._canAttack = obj.getBoolean(_jsonCanAttack);
		this._canShield = obj.getBoolean(_jsonCanShield);
		this._shortName = obj.getString(_jsonShortName);
		this._cost = obj.getInt(_jsonCost);
		this._largeImageUrl = obj.getString(_jsonLargeImageUrl);
		this._smallImageUrl = obj.getString(_jsonSmallImageUrl);
		this._canBuy = obj.getBoolean(_jsonCanBuy);
		this._canSell = obj.getBoolean(_jsonCanSell);
		this._canPlant = obj.getBoolean(_jsonCanPlant);
		this._wild = obj.getBoolean(_jsonWild);
		// canharvest and collects are optional and fall back to false and 0.
		this._canHarvest = obj.optBoolean(_jsonCanHarvest, false);
		this._collects = obj.optLong(_jsonCollects, 0);
		this._factionId = obj.getLong(_jsonFaction);
		// Resolves the faction here instead of in faction(), replacing any faction held before.
		this._faction = GSODataProvider.getInstance().getFaction(this._factionId);
	}
	
	private void _serialize(JSONObject obj, boolean deep) throws JSONException {
		obj.put(_jsonDescription, this._description);
		obj.put(_jsonRange, this._range);
		obj.put(_jsonSize, this._size);
		obj.put(_jsonAttack, this._attack);
		obj.put(_jsonDefense, this._defense);
		obj.put(_jsonCitadel, this._citadel);
		obj.put(_jsonCanAttack, this._canAttack);
		obj.put(_jsonCanShield, this._canShield);
		obj.put(_jsonShortName, this._shortName);
		obj.put(_jsonCost, this._cost);
		obj.put(_jsonLargeImageUrl, this._largeImageUrl);
		obj.put(_jsonSmallImageUrl, this._smallImageUrl);
		obj.put(_jsonCanBuy, this._canBuy);
		obj.put(_jsonCanSell, this._canSell);
		obj.put(_jsonCanPlant, this._canPlant);
		obj.put(_jsonWild, this._wild);
		obj.put(_jsonCanHarvest, this._canHarvest);
		obj.put(_jsonCollects, this._collects);
		// Writes the id of _faction, which objects built without parse() hold, else the parsed
		// _factionId: a faction not yet resolved keeps its id, and a class built without one
		// writes 0.
		obj.put(_jsonFaction, this._faction != null ? this._faction.id() : this._factionId);
		writeEntityClass(EntityClasses.ENTITYCLASS.PLANTCLASS, obj);
	}
	
	@Override
	public void serialize(JSONObject obj) throws JSONException {
		// Writes the superclass fields, then the plant fields; deepSerialize() writes the same
		// plant fields and differs only in its superclass call.
		super.serialize(obj);
		this._serialize(obj, false);
	}

	@Override
	public void deepSerialize(JSONObject obj) throws JSONException {
		super.deepSerialize(obj);
		this._serialize(obj, true);	
	}

}
