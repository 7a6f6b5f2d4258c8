/*
 * Holds one decoded server reply: version, result code, the player's character, entity lists,
 * notifications and feature flags. parse() first calls resetData() and then fills every field from
 * a JSONObject, handing each entity to its own parse through getEntity() or getPlant().
 * _serialize() writes the same keys back, so an object can be rebuilt from its own output.
 * compareTo() and equals() look only at the result code, the full-list flag, the character and the
 * list sizes, never at list contents. The add methods rely on the lists that resetData() creates,
 * which the constructor guarantees.
 */
package com.renladex.gsoclient.Data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.renladex.gsoclient.Data.EntityClasses.ENTITYCLASS;
import com.renladex.gsoclient.Data.GSODataError.ERROR;
import com.renladex.gsoclient.Data.GSOFeature.FEATURE;

public class GSODataResponse 
	implements Comparable<GSODataResponse>, IJSONSerializer {

	private final static String tag = "GSOWebCaller";

	private static String _jsonServer = "server";
	private static String _jsonServerBuild = "buildnumber";
	private static String _jsonRType = "rtype";
	private static String _jsonNewVItems = "newvitems";
	private static String _jsonNewNotifications = "newnots";
	private static String _jsonCanGather = "cangather";
	private static String _jsonMyCharacter = "mychar";
	private static String _jsonMyFaction = "myfac";
	private static String _jsonVItems = "vitems";
	private static String _jsonDItems = "ditems";
	private static String _jsonPItems = "pitems";
	private static String _jsonNotifications = "notifications";
	private static String _jsonWideFieldController = "widefield";
	private static String _jsonPAffected = "paffected";
	private static String _jsonLatestNotification = "latestnotification";
	private static String _jsonQuantum = "quantum";
	private static String _jsonSeedExponent = "seedexp";
	
	/**
	 * Set from the required "newvitems" key; true sorts after false in compareTo().
	 */
	private boolean _fullVItems;
	private boolean _newNotifications;
	private int _server;
	private int _serverBuild;
	private ERROR _retType;
	private boolean _canGather;
	private MyCharacter _myCharacter;
	private ArrayList<Entity>_VItems;
	private ArrayList<Long>_DItems;
	private ArrayList<Plant>_myPlants;
	private ArrayList<Region>_myRegions;
	private ArrayList<Notification>_myNotifications;
	private long _wideFieldController;
	private int _quantum;
	private int _seedexp;
	private ArrayList<Long>_PAffected;
	private ArrayList<Entity>_SResults;	//search results
	private GSOServerDataCollection _data;
	private Notification _latestNotification;
	/**
	 * Indexed by FEATURE.id(); parse() fills it with add(index, value), so ids must run 0, 1, 2...
	 * in the order FEATURE.values() returns them, or the insert throws IndexOutOfBoundsException.
	 */
	private ArrayList<Boolean> _featureList;
	
    /**
     * DATA METHODS
     */
	
	public GSODataResponse() {
		// Quantum 1 and seed exponent 1 are also the values parse() keeps when a reply omits those
		// keys.
		_server = 5;
		_serverBuild = 0;
		_retType = ERROR.SUCCESS;
		_canGather = false;
		_myCharacter = null;
		_VItems = null;
		_DItems = null;
		_myPlants = null;
		_myRegions = null;
		_myNotifications = null;
		_wideFieldController = 0;
		_quantum = 1;
		_seedexp = 1;
		_PAffected = null;
		_SResults = null;
		_data = new GSOServerDataCollection();
		_latestNotification = null;
		_featureList = null;
		// Runs last so the collections set to null just above end up as empty lists; _serverBuild
		// is the only field it leaves alone.
		resetData();
	}
	
	public int serverVersion() { return _server; }
	public int serverBuild() { return _serverBuild; }
	
	public void setRetType(ERROR ret) { _retType = ret; }
	public ERROR getRetType() { return _retType; }
	
	public boolean fullVItems() { return _fullVItems; }
	public void setFullVItems() { _fullVItems = true; }

	public boolean newNotifications() { return _newNotifications; }
	public Notification latestNotification() { return _latestNotification; }
	
	public boolean canGather() { return _canGather; }
	
	public void setMyCharacter(MyCharacter myCharacter) { _myCharacter = myCharacter; }
	public MyCharacter getMyCharacter() { return _myCharacter; }

	public long getWideFieldController() { return _wideFieldController; }
	public int getQuantum() { return _quantum; }
	public int getSeedExponent() { return _seedexp; }
	
	/**
	 * Null entities, such as those getEntity() returns for classes it has no case for, are dropped
	 * here; the other add methods keep whatever they are given.
	 */
	public void addVItem(Entity vItem) {
		if (vItem != null)
			_VItems.add(vItem);
	}
	public List<Entity> getVItems() {
		return _VItems;
	}
	public List<Entity> getSResults() {
		return _SResults;
	}
	
	public void addDItem(long dItem) {
		_DItems.add(dItem);
	}
	public List<Long> getDItems() {
		return _DItems;
	}
	
	public void addMyRegion(Region region) {
		_myRegions.add(region);
	}
	public List<Region> getMyRegions() {
		return _myRegions;
	}
	
	public void addMyPlant(Plant plant) {
		_myPlants.add(plant);
	}
	public List<Plant> getMyPlants() {
		return _myPlants;
	}
	
	public List<Notification> getMyNotifications() {
		return _myNotifications;
	}
	
	public void addPAffected(long paffected) {
		_PAffected.add(paffected);
	}
	
	public List<Long> getPAffected() {
		return _PAffected;
	}
	
    public GSOServerDataCollection getServerDataCollection() {return _data; }
    public List<Boolean> getFeatureList() { return _featureList; }
    
	/**
	 * Returns the object to its just-built state; parse() calls it first so a reused response
	 * never carries lists or flags from an earlier reply.
	 */
	private void resetData() {
		_server = 5;
		_retType = ERROR.SUCCESS;
		_seedexp = 1;
		_fullVItems = false;
		_myCharacter = null;
		_DItems = new ArrayList<Long>();
		_VItems = new ArrayList<Entity>();
		_myPlants = new ArrayList<Plant>();
		_myRegions = new ArrayList<Region>();
		_myNotifications = new ArrayList<Notification>();
		_PAffected = new ArrayList<Long>();
		_SResults = new ArrayList<Entity>();
		_newNotifications = false;
		_latestNotification = null;
		_canGather = false;		
		_wideFieldController = 0;
		_quantum = 1;
		_data = new GSOServerDataCollection();
		_featureList = new ArrayList<Boolean>();
	}
	
	public String toString() {
		return _retType.toString();
	}
	
    @Override
	public boolean equals(Object that)
	{
		// Equality means compareTo() returns 0, so two replies with the same result code, flag,
		// character and list sizes are equal even if their list contents differ.
		return ((that == this) || ( (that instanceof GSODataResponse) && (this.compareTo((GSODataResponse) that) == 0) ));
	}
	
    @Override
	public int hashCode()
	{
		
		// Uses only the result code id, which equal objects always share because compareTo()
		// checks it first; the mask keeps the low 32 bits.
		return (int)(_retType.id() & 0xffffffffL);
	}
    
    /**
     * Orders by result code id, then the full-list flag, then the character, then the sizes of
     * _VItems, _DItems, _myPlants and _myNotifications; every difference is reduced to -1, 0 or 1
     * rather than returned raw.
     */
    public int compareTo(GSODataResponse that) {
    	
    	long res = this._retType.id() - that.getRetType().id();
		
		if (res > 0) return 1;
		if (res < 0) return -1;    	

		if (this._fullVItems != that.fullVItems()) {
			if (this._fullVItems == true)
				return 1;
			else
				return -1;
		}
		
		// A reply without a character sorts before one that has it; when this one has it, the
		// result comes from MyCharacter.compareTo().
		if ((this._myCharacter != null) || (that.getMyCharacter() != null)) {
			if (this._myCharacter != null) {
				res = this._myCharacter.compareTo(that.getMyCharacter());
				if (res > 0) return 1;
				if (res < 0) return -1;    	
			} else 
				if (that.getMyCharacter() != null)
					return -1;
		}

		if ((this._VItems != null) || (that.getVItems() != null)) {
			if (this._VItems != null) {
				if (that.getVItems() == null)
					return 1;
				// Example: 3 items here against 5 there gives res = -2, returned as -1.
				res = this._VItems.size() - that.getVItems().size();
				if (res > 0) return 1;
				if (res < 0) return -1;    	
			} else 
				if (that.getVItems() != null)
					return -1;
		}
		
		if ((this._DItems != null) || (that.getDItems() != null)) {
			if (this._DItems != null) {
				if (that.getDItems() == null)
					return 1;
				res = this._DItems.size() - that.getDItems().size();
				if (res > 0) return 1;
				if (res < 0) return -1;    	
			} else 
				if (that.getDItems() != null)
					return -1;
		}
		
		if ((this._myPlants != null) || (that.getMyPlants() != null)) {
			if (this._myPlants != null) {								
				if (that.getMyPlants() == null)
					return 1;
				res = this._myPlants.size() - that.getMyPlants().size();
				if (res > 0) return 1;
				if (res < 0) return -1;    	
			} else 
				if (that.getMyPlants() != null)
					return -1;
		}
		
		if ((this._myNotifications != null) || (that.getMyNotifications() != null)) {
			if (this._myNotifications != null) {								
				if (that.getMyPlants() == null)
					return 1;
				res = this._myNotifications.size() - that.getMyNotifications().size();
				if (res > 0) return 1;
				if (res < 0) return -1;    	
			} else 
				if (that.getMyNotifications() != null)
					return -1;
		}
		
    	return 0;
    }    
    
    /***

    JSON METHODS

    ***/

    public String toJSON() throws Exception {
    	// A JSONException from serialization is printed and passed on to the caller.
    	JSONObject objResponse = new JSONObject();

		try {
			// serialize() and deepSerialize() both end in _serialize(), so the string has the same
			// content either way.
			serialize(objResponse);
			return objResponse.toString();
		} catch (JSONException ex) {
			ex.printStackTrace();
			throw ex;
		}
	}

    
	@Override
	public void parse(JSONObject obj) throws JSONException {
		// Clears previous state so the lists below are filled from empty rather than appended to.
		resetData();
		// The first four keys are read with get*, which throws JSONException when a key is
		// missing; the keys after them use opt* or a null check and may be absent.
		_server = obj.getInt(_jsonServer);
		_serverBuild = obj.getInt(_jsonServerBuild);
		_retType = ERROR.fromId(obj.getLong(_jsonRType));
		
		_fullVItems = obj.getBoolean(_jsonNewVItems);
		_newNotifications = obj.optBoolean(_jsonNewNotifications);

		JSONObject objLatestNotification = obj.optJSONObject(_jsonLatestNotification);
		if (objLatestNotification != null) {
			_latestNotification = new Notification();
			_latestNotification.parse(objLatestNotification);
		}

		_wideFieldController = obj.optLong(_jsonWideFieldController);

		// The default is the 1 set by resetData(); the value is then clamped into 1..8, so 0
		// becomes 1 and 12 becomes 8.
		_quantum = obj.optInt(_jsonQuantum, _quantum);
		if (_quantum < 1) _quantum = 1;
        if (_quantum > 8) _quantum = 8;
        
		_seedexp = obj.optInt(_jsonSeedExponent, 1);

		JSONObject objFaction = obj.optJSONObject(_jsonMyFaction);
		if (objFaction != null)
		{
			Faction fac = new Faction();
			fac.parse(objFaction);
		}

		// The character must be parsed before the item arrays, because getEntity() returns this
		// same instance instead of a new Character for an entry with its id. "cangather" is read
		// only when a character is present, matching _serialize(), which writes it only then.
		JSONObject objChar = obj.optJSONObject(_jsonMyCharacter);
		if (objChar != null)
		{
			_myCharacter = new MyCharacter();
			_myCharacter.parse(objChar, true);
			_canGather = obj.optBoolean(_jsonCanGather);
		}

		JSONArray objDItems = obj.optJSONArray(_jsonDItems);
		if (objDItems != null) {
			for(int i=0; i < objDItems.length(); ++i){
				long id = objDItems.getLong(i);
				addDItem(id);
			}
		}

		// Entries whose class getEntity() has no case for come back null and are skipped by
		// addVItem().
		JSONArray objVItems = obj.optJSONArray(_jsonVItems);
		if (objVItems != null) {
			
			for(int i=0; i < objVItems.length(); ++i){
				JSONObject o = objVItems.getJSONObject(i);
				Entity e = getEntity(o);
				addVItem(e);
			}
		}

		// One array carries three kinds of entity: plants go to _myPlants, characters to the
		// search results and regions to _myRegions; entries of other classes are ignored.
		JSONArray objPList = obj.optJSONArray(_jsonPItems);
		if (objPList != null) {
			
			for (int i=0; i < objPList.length(); ++i) {
				JSONObject o = objPList.getJSONObject(i);
				switch (Entity.peekEntityClass(o)) {
					case PLANT: {
						Plant e = getPlant(o);
						_myPlants.add(e);
						break;
					}
					case CHARACTER: {
						Entity e = getEntity(o);
						_SResults.add(e);
						break;
					}
					case REGION: {
						Entity e = getEntity(o);
						// The cast holds because getEntity() builds a Region for the REGION class.
						_myRegions.add((Region)e);
						break;
					}
				default:
						break;
				}
			}
		}

		JSONArray objNList = obj.optJSONArray(_jsonNotifications);
		if (objNList != null) {

			for(int i=0; i < objNList.length(); ++i){				
				JSONObject o = objNList.getJSONObject(i);

				// Entries of any other class in the notifications array are skipped.
				if (Entity.peekEntityClass(o) == ENTITYCLASS.NOTIFICATION) {
					Notification n = new Notification();
					n.parse(o);

					_myNotifications.add(n);
				}
				
			}
		}
		
		JSONArray objPAffected = obj.optJSONArray(_jsonPAffected);
		if (objPAffected != null) {
			for(int i=0; i < objPAffected.length(); ++i){
				long id = objPAffected.getLong(i);
				addPAffected(id);
			}
		}
		
		// Each flag falls back to its FEATURE default when its key is absent; the key is the
		// feature's label from toString().
		for (FEATURE f: FEATURE.values())
			_featureList.add(f.id(), obj.optBoolean(f.toString(), f.defaultValue()));
		
	}
	
	/**
	 * Writes every scalar key on each call but each list only when it is non-empty; parse() treats
	 * a missing array as empty, so both forms read back the same.
	 */
	private void _serialize(JSONObject obj) throws JSONException {

		obj.put(_jsonServer, _server);
		obj.put(_jsonServerBuild, _serverBuild);
		obj.put(_jsonRType, _retType.id());
		obj.put(_jsonNewVItems, _fullVItems);
		obj.put(_jsonNewNotifications, _newNotifications);
		obj.put(_jsonWideFieldController, _wideFieldController);
        obj.put(_jsonQuantum, _quantum);
        obj.put(_jsonSeedExponent, _seedexp);
        
		if (_myCharacter != null) {
			JSONObject objChar = new JSONObject();
			_myCharacter.serialize(objChar);
			obj.put(_jsonMyCharacter, objChar);

			JSONObject objFaction = new JSONObject();
			// The character's faction is written under its own key beside the character.
			_myCharacter.faction().serialize(objFaction);
			obj.put(_jsonMyFaction, objFaction);
			obj.put(_jsonCanGather, _canGather);
		}

		if (_DItems.size() > 0) {
			JSONArray objDItems = new JSONArray();
			
			for (Long l : _DItems) {
				objDItems.put(l.longValue());
			}
			obj.put(_jsonDItems, objDItems);
		}

		if (_VItems.size() > 0) {
			JSONArray objVitems = new JSONArray();

			for (Entity e : _VItems){
				JSONObject o = new JSONObject();
				e.serialize(o);
				objVitems.put(o);
			}
			obj.put(_jsonVItems, objVitems);
			
		}

		if (_myPlants.size() > 0) {
			JSONArray objMyPlants = new JSONArray();
			
			for (Plant e : _myPlants){
				JSONObject o = new JSONObject();
				e.serialize(o);
				objMyPlants.put(o);
			}
			obj.put(_jsonPItems, objMyPlants);
			
		}

		if (_myNotifications.size() > 0) {
			JSONArray objMyNotifications = new JSONArray();
		
			for (Notification n : _myNotifications){
				JSONObject o = new JSONObject();
				n.serialize(o);
				objMyNotifications.put(o);
			}
			obj.put(_jsonNotifications, objMyNotifications);
		}

		if (_PAffected.size() > 0) {
			JSONArray objPAffected = new JSONArray();
						
			for (Long l : _PAffected) {
				objPAffected.put(l.longValue());
			}
			obj.put(_jsonPAffected, objPAffected);
		}
		

		// Plants, search results and regions share the one array, which parse() sorts by class.
		if (_SResults.size() > 0) {
			// Reusing the array already put under the plant key appends characters after the
			// plants; regions below do the same, so the array holds plants, then characters, then
			// regions.
			JSONArray objSResults = obj.has(_jsonPItems) ? obj.getJSONArray(_jsonPItems) : new JSONArray();
			
			for (Entity e : _SResults){
				JSONObject o = new JSONObject();
				((Character)e).serialize(o);
				objSResults.put(o);
			}
			obj.put(_jsonPItems, objSResults);
			
		}

		if (_myRegions.size() > 0) {
			JSONArray objMyRegions = obj.has(_jsonPItems) ? obj.getJSONArray(_jsonPItems) : new JSONArray();

			for (Region r : _myRegions){
				JSONObject o = new JSONObject();
				r.serialize(o);
				objMyRegions.put(o);
			}
			obj.put(_jsonPItems, objMyRegions);
		}

		// When the list is shorter than a feature's id, as on a response that was never parsed,
		// the feature's default value is written instead.
		for (FEATURE f: FEATURE.values()) {
			boolean val = f.defaultValue();
			if (_featureList.size() > f.id())
				val = _featureList.get(f.id());
			obj.put(f.toString(), val);
		}
	}

	@Override
	public void deepSerialize(JSONObject obj) throws JSONException {
		this._serialize(obj);
	}

	@Override
	public void serialize(JSONObject obj) throws JSONException {
		this._serialize(obj);
	}
	
	/**
	 * Peeks at the class and id without parsing, picks a matching subclass and then parses the
	 * whole object into it; classes without a case give null.
	 */
	public Entity getEntity(JSONObject o) throws JSONException{

		Entity e=null;
		ENTITYCLASS ec = Entity.peekEntityClass(o);
		long id = Entity.peekId(o);
		switch (ec) {
		case FACTION: {
			e = new Faction();
			break;
		}
		case CHARACTER: {
			// An entry for the player's own character returns the existing MyCharacter without
			// parsing it again, so the item list shares that object instead of holding a second
			// one.
			if (_myCharacter != null) {
				if (id == _myCharacter.id()) {
					e = _myCharacter;
					return e;
				}
			}
			e = new Character();
			break;
		}
		case PLANTCLASS: {
			e = new PlantClass();
			break;
		}
		case ACHIEVEMENT: {
			e = new Achievement();
			break;
		}
		case CHALLENGE: {
			e = new Challenge();
			break;
		}
		case CAMPAIGN: {
			e = new Campaign();
			break;
		}
		case REGION: {
			e = new Region();
			break;
		}
		case MESSAGE: {
			e = new Message();
			break;
		}
		case PLANT: {
			// Plants are built by getPlant(), which parses them itself, so this case returns
			// straight away.
			return getPlant(o);
		}
		default:
			break;
		}

		if (e != null) {
			e.parse(o);
		}
		
		return e;

	}

	/**
	 * Returns a new Plant parsed from the object; a parse failure surfaces as the JSONException.
	 */
	public Plant getPlant(JSONObject o)
			throws JSONException {

		Plant item = new Plant();
		if (item != null) {
			item.parse(o);
		}

		return item;		
	}
	
	

}
