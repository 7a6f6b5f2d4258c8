/*
 * Holds the player's own character: credits, email, plant range, challenge and tribute values,
 * campaign ids and an inventory of plants grouped by plant class. parse reads the server JSON and
 * either resolves item ids at once or stores them for a later finalizeInventory call. _serialize
 * writes the same keys back, expanding each group into one id per plant. copy refreshes an
 * existing instance from a newer one and flags a newly gained achievement, which newAchievement
 * reports once. Plants come from the set IGSOServerDataCollection or else the GSODataProvider
 * singleton; campaigns and challenges always come from the provider.
 */
package com.renladex.gsoclient.Data;

import android.location.Location;
import android.util.Log;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCharacter extends Character {
	
	private static String _jsonItems = "items";
	private static String _jsonCredits = "credits";
	private static String _jsonEmail = "email";
	private static String _jsonPlantRange = "plantrange";
	private static String _jsonChallenge = "challenge";
	private static String _jsonMetChallenge = "metchallenge";
	private static String _jsonNewParticles = "newparticles";
	private static String _jsonCampaigns = "campaigns";
	private static String _jsonTribute = "tribute";
	
	
	protected long _credits;
	protected String _email;
	
	protected boolean _newAchievement = false;
	protected long _latestAchievement = 0;
	
	/**
	 * Optional plant source used by lazyLoadItem; while null, items are fetched from the
	 * GSODataProvider singleton.
	 */
	protected IGSOServerDataCollection _data = null;
	
	protected EntityList<ItemGroup> _items;
	protected GeoPoint _lastKnownGeoPoint;
	/**
	 * Starts at the global default, but parse replaces it with the JSON value, which is 0 when the
	 * key is absent.
	 */
	protected int _plantRange = GSOGlobals.plantRange;
	/**
	 * Challenge ids, not objects; challenge() and metChallenge() resolve them through the provider
	 * on each call.
	 */
	protected long _challenge = 0;
	protected long _metChallenge = 0;
	protected long _newParticles = 0;
	protected long _tribute = 0;
	
	protected ArrayList<Long> _campaignIds = new ArrayList<Long>();
	


	
	public MyCharacter()
	{
		super();
		_entityClass = EntityClasses.ENTITYCLASS.CHARACTER;
		_items = new EntityList<ItemGroup>();
	}
	
	public MyCharacter(long id, String name, Faction faction, String email)
	{
		super(id,name,faction);
		_entityClass = EntityClasses.ENTITYCLASS.CHARACTER;
		_items = new EntityList<ItemGroup>();
		_email = email;
	}
	
	public void setServerDataCollection(IGSOServerDataCollection data)
	{
		_data = data;
	}
	
	public GeoPoint	lastKnownGeoPoint()
	{
		// Computed from the provider's last location on first use and cached; either setter below
		// replaces the cached point.
		if (_lastKnownGeoPoint == null)
		{
			_lastKnownGeoPoint = GSODataUtils.getGeoPointFromLocation(GSODataProvider.getInstance().getLastKnownLocation());			
		}
		return _lastKnownGeoPoint;
	}
	
	public void		setLastKnownLocation(Location loc)
	{
		_lastKnownGeoPoint = GSODataUtils.getGeoPointFromLocation(loc);
	}
	
	public void		setLastKnownGeoPoint(GeoPoint pnt)
	{
		_lastKnownGeoPoint = pnt;
	}
	
	public long		credits()
	{
		return _credits;
	}

	public long		tribute() 
	{ 
		return _tribute; 
	}

	public String 	email()
	{
		return _email;
	}
	
	public EntityList<ItemGroup>	items()
	{
		return _items;
	}
	
	public EntityList<ItemGroup> plantableItems()
	{
		EntityList<ItemGroup> _plantable = new EntityList<ItemGroup>();
		
		// Keeps only the groups whose class reports canPlant; the groups themselves are shared
		// with the inventory, not new ones.
		for (ItemGroup i: _items)
		{
			if(i.plantClass().canPlant())
			{
				_plantable.add(i);
			}
		}
		return _plantable;
	}
	
	
	public boolean newAchievement()
	{
		// Read-and-clear: a second call returns false until a later copy() sets the flag again.
		boolean ret = _newAchievement;
		_newAchievement = false;
		return ret;
	}

	public long latestAchievement()	{		return _latestAchievement;	}

	public int plantRange()	{		return _plantRange; }

	public Challenge challenge() { return GSODataProvider.getInstance().getChallenge(_challenge); }
	public Challenge metChallenge() { return GSODataProvider.getInstance().getChallenge(_metChallenge); }
	public long newParticles() { return _newParticles; }
	public EntityList<Campaign> campaigns()
	{ 
		// Builds a fresh list on every call; ids the provider cannot resolve yet are skipped, not
		// kept as nulls.
		ArrayList<Campaign> ach = new ArrayList<Campaign>();
		
		for(Long id : _campaignIds)
		{
			Campaign a = GSODataProvider.getInstance().getCampaign(id);
			if (a != null)
			{
				Log.d("MyCharacter","Adding campaign "+a.toString()+" to list");
				ach.add(a);
			}
		}
		
		return new EntityList<Campaign>(ach);
	}
	/**
	 * True while ids are known but none has resolved: 3 ids with 0 resolved gives true, 3 ids with
	 * 1 resolved gives false.
	 */
	public boolean loadingCampaigns() { return (_campaignIds.size()>0&&campaigns().size()==0); }
	

	/**
	 * Copies only id, name, faction and email; copy() carries the remaining fields.
	 */
	public MyCharacter(MyCharacter c)
	{
		this(c.id(),c.name(),c.faction(),c.email());
	}
	public void copy(MyCharacter c)
	{
		_name = c._name;
		_factionId = c._factionId;
		_email = c._email;
		_credits = c._credits;

		_lastKnownGeoPoint = c._lastKnownGeoPoint;
		
		_challenge = c._challenge;
		_metChallenge = c._metChallenge;
		_newParticles = c._newParticles;

		_plantRange = c._plantRange;
		_tribute = c._tribute;
		
		// An achievement counts as new only when the id lists differ and both objects are the same
		// character; a switch to another character clears the flag.
		_newAchievement = !_achievementIds.equals(c._achievementIds);
		
		if (_id != c._id)
		{
			_newAchievement = false;
		}
		_id = c._id;
		
		if (_newAchievement)
		{
			if (c._achievementIds != null)
			{
				// Each id of the newer list that is absent from ours overwrites
				// _latestAchievement, so the last such id in list order wins.
				for (Long l: c._achievementIds)
				{
					if (!_achievementIds.contains(l))
					{
						_latestAchievement = l;	// This is the latest achievement
					}
				}
			}
		}
		// The comparison above must run before the lists are overwritten, since it needs the old
		// ids.
		_achievementIds.clear();
		for (Long l: c._achievementIds)		{		_achievementIds.add(l);		}

		_campaignIds.clear();
		for (long l: c._campaignIds)		
		{	
			_campaignIds.add(l);		
		}
		_itemIds.clear();
		for (Long l: c._itemIds)		{		_itemIds.add(l);		}
		
		_items.clear();
		for (ItemGroup ig: c._items)	{		_items.add(ig);	}
	}
	
	
	public int deepCompareTo(MyCharacter that) {
        long res = super.deepCompareTo(that);
        // Each step subtracts ours from theirs, so a larger value on this side gives a negative
        // result; the final line clamps the long to -1, 0 or 1.
        if (res == 0) res = that.plantRange() - plantRange();
        if (res == 0) res = that.credits() - credits();
        if (res == 0) res = that.email().compareTo(_email);

        // Just require the lists to be the same size and that all the items are present
        // check size first
        if (res == 0) {
        	res = that.items().size() - items().size();
        	if (res == 0)
        	{
        		// same size, but do all items of the same quantity exist in both?
        		ArrayList<Plant> items = new ArrayList<Plant>();
        		// Flattens this inventory into one entry per plant, so a group with quantity 3
        		// adds three plants.
        		for (ItemGroup ig: _items)
        		{
        			for (int i=0; i<ig.quantity(); i++)
        			{
        				items.add(ig.item(i));
        			}
        		}
        		for (ItemGroup ig: that.items())
        		{
        			for (int i=0; i<ig.quantity(); i++)
        			{
        				boolean found = false;
        				for (Plant p: items)
        				{
        					if (!found)
        					{
        						// A plant of the other side is matched when any plant here
        						// deep-compares equal; the first unmatched plant sets the result
        						// to 1.
        						found = p.deepCompareTo(ig.item(i))==0;
        					}
        				}
        				if (res == 0) res = found?0:1;
        			}       		
        		}
        	}
        }
        return res > 0 ? 1 : res < 0 ? -1 : 0;
    }
	

	private boolean addItemToGroup(ItemGroup ig, Plant item)
	{
		return ig.addItem(item);
	}
	
	public ItemGroup fetchItemGroup(PlantClass plantClass)
	{
		// Find the group this item belongs to
		for (ItemGroup i: _items)
		{
			// Groups are matched by class id, so each class owns at most one group in the
			// inventory.
			if (i.plantClass().id() == plantClass.id())
			{
				return i;
			}
		}
		// Inventory item not found - add it
		ItemGroup ig = new ItemGroup(plantClass);
		_items.add(ig);
		return ig;

	}
	
	/**
	 * A class not held counts 0; the inventory is left as it is.
	 */
	public int quantityInInventory(PlantClass plantClass)
	{
		ItemGroup ig = _items.findById(plantClass.id());
		return ig != null ? ig.quantity() : 0;
	}

	public GSODataError.ERROR addItem(Plant item)
	{
		GSODataError.ERROR error;
		// A plant whose class the provider cannot resolve is rejected and the inventory is left
		// untouched.
		if (item.plantClass() == null)
		{
			Log.d("GSOWebCaller","  Null plantclass for item "+item.toString());
			error = GSODataError.ERROR.UNEXPECTEDERROR;
		}
		else
		{
			ItemGroup ig = fetchItemGroup(item.plantClass());
			error = addItemToGroup(ig,item) ? GSODataError.ERROR.SUCCESS : GSODataError.ERROR.UNEXPECTEDERROR;
		}		
		return error;
	}
	
	public void removeItem(Plant item)
	{
		// fetchItemGroup creates a group when the class is absent; when the count is 0 after
		// removal the group is dropped, so the inventory keeps no empty groups.
		ItemGroup ig = fetchItemGroup(item.plantClass());
		ig.removeItem();
		if (ig.quantity() == 0)
		{
			_items.remove(ig);
		}
	}

	/**
	 * Item ids waiting to be resolved; filled by parse(obj, true) and by copy().
	 */
	protected ArrayList<Long> _itemIds = new ArrayList<Long>();
	
	@Override
	public void parse(JSONObject obj) throws JSONException
	{
		parse(obj,false);
	}
	
	/**
	 * Resolves the item ids that parse(obj, true) or copy() recorded.
	 */
	public void finalizeInventory() throws JSONException
	{
		for (Long id: _itemIds)
		{
			lazyLoadItem(id);
		}
	}
	
	private void lazyLoadItem(Long id) throws JSONException
	{
		try
		{
			Plant item;
			// The collection takes precedence over the provider singleton whenever it has been
			// set.
			if (_data != null)
			{
				item = _data.getPlant(id);
			}
			else
			{
				item = GSODataProvider.getInstance().getPlant(id);
			}
			if (item != null)
			{
				addItem(item);
			}
		}
		catch (JSONException e)
		{
			// The exception is logged and swallowed, so one bad id does not stop the remaining ids
			// from loading.
			Log.d("MyCharacter.Parse","Could not fetch item "+id+" - invalid item!");
		}
	}
	
	public void parse(JSONObject obj, boolean lazyLoadInventory) throws JSONException
	{
		// Parse abstract Entity
		super.parse(obj);
		// credits, email, items and campaigns are required and throw when missing; the opt* reads
		// default absent keys to 0.
		_credits = obj.getLong(_jsonCredits);
		_email = obj.getString(_jsonEmail);
		_plantRange = obj.optInt(_jsonPlantRange);
		Log.d("GSOWebCaller","Got plant range "+Integer.toString(_plantRange));
		_challenge = obj.optLong(_jsonChallenge);
		_metChallenge= obj.optLong(_jsonMetChallenge);
		_newParticles= obj.optLong(_jsonNewParticles);
		_tribute = obj.optLong(_jsonTribute);
		Log.d("GSOWebCaller","Got tribute "+Long.toString(_tribute));

		// Items
		JSONArray jsonItems = obj.getJSONArray(_jsonItems);
		long id;		
		if (lazyLoadInventory)
		{
			// Only the lazy path resets the pending id list; the eager path resolves each id
			// through lazyLoadItem and adds it to _items.
			_itemIds = new ArrayList<Long>();
		}

		for (int i=0; i<jsonItems.length(); i++)
		{
			id = jsonItems.getLong(i);
			if (lazyLoadInventory)
			{
				_itemIds.add(id);
			}
			else 
			{
				lazyLoadItem(id);
			}
		}
		JSONArray jsonCampaigns = obj.getJSONArray(_jsonCampaigns);
		// The campaign list is replaced rather than appended to, so ids from an earlier parse are
		// dropped.
		_campaignIds = new ArrayList<Long>();
		for (int i=0; i<jsonCampaigns.length(); i++)
		{
			id = jsonCampaigns.getLong(i);
			_campaignIds.add(id);
			Log.d("MyCharacter","Got a campaign: "+Long.toString(id));
		}
	}

	private void _serialize(JSONObject obj, boolean deep) throws JSONException
	{
		// Items
		JSONArray jsonItems = new JSONArray();
		for (ItemGroup itemGroup: _items)
		{
			// One id is written per plant, so parse reading them back adds each plant to its class
			// group again.
			for (int i=0; i<itemGroup.quantity(); i++)
			{
				Plant item = itemGroup.item(i);
				jsonItems.put(item.id());
			}
		}
		JSONArray jsonCampaigns = new JSONArray();
		for (Long id: _campaignIds)
		{
			jsonCampaigns.put(id);
		}
		obj.put(_jsonCampaigns, jsonCampaigns);
		obj.put(_jsonCredits,_credits);
		obj.put(_jsonEmail,_email);
		obj.put(_jsonItems, jsonItems);
		obj.put(_jsonPlantRange, _plantRange);
		obj.put(_jsonChallenge, _challenge);
		obj.put(_jsonMetChallenge, _metChallenge);
		obj.put(_jsonNewParticles, _newParticles);
		obj.put(_jsonTribute, _tribute);

	}

	@Override
	public void deepSerialize(JSONObject obj) throws JSONException
	{
		// The parent entity fields are written first, then this class adds its own keys to the
		// same object.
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
