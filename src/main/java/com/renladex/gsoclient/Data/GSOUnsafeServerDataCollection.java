/*
 * Holds the client's cache of game data from a server and merges each JSON response into it.
 * populate parses a response and records server version, build, seed exponent and status. On
 * success it runs procCommonResponseItems, which applies deleted ids, then upserts changed
 * entities through notifyChanged, then updates the player's character and game-state fields.
 * populate then replaces command-specific lists and calls finalizeData. Lookups by id scan the
 * public lists linearly; safeClone copies the state into a GSOServerDataCollection, and validate,
 * dump and toString report on it.
 */
package com.renladex.gsoclient.Data;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GSOUnsafeServerDataCollection 
   implements IGSOServerDataCollection, IGSOServerDataCollectionDiagnostics {

	
	/**
	 * Log tag for every message this class writes; dumpList and dumpLongList take a tag parameter
	 * that hides this field.
	 */
	private static final String tag = "GSOWebCaller";
	
	
	/**
	 * Starts as UNEXPECTEDERROR until a response is parsed, then holds that response's status, or
	 * UNEXPECTEDERROR again when parsing fails; populate returns this value.
	 */
	public GSODataError.ERROR error = GSODataError.ERROR.UNEXPECTEDERROR;
	/**
	 * Replaced by populate from every parsed response, whether or not it succeeded.
	 */
	public int seedexp = 1; 
	
	public MyCharacter myCharacter;
	public Faction wideFieldController = null; 
	/**
	 * Starts at 1 and is replaced only for commands whose changesGameState() is true.
	 */
	public int quantum = 1;
	public Notification latestNotification = null;
	
	/**
	 * notifyChanged puts plants with a non-null planted() into plantList and all others into
	 * myItems, while myPlants is replaced whole by LISTMYPLANTS responses.
	 */
	public UnsafeEntityList<Plant> myItems = new UnsafeEntityList<Plant>();
	public UnsafeEntityList<Plant> myPlants = new UnsafeEntityList<Plant>();
	public UnsafeEntityList<Plant> plantList = new UnsafeEntityList<Plant>();
	public UnsafeEntityList<Region> myRegions = new UnsafeEntityList<Region>();
	public UnsafeEntityList<Character> charList = new UnsafeEntityList<Character>();
	public UnsafeEntityList<Notification> notificationList = new UnsafeEntityList<Notification>();
	
	public UnsafeEntityList<Region> regionList = new UnsafeEntityList<Region>();
	
	/**
	 * pAffected is replaced on every successful response, while dList accumulates the ids of
	 * deleted items; nothing in this class clears dList.
	 */
	public ArrayList<Long> pAffected = new ArrayList<Long>();
	public ArrayList<Long> dList = new ArrayList<Long>();
	public UnsafeEntityList<Entity> searchResults = new UnsafeEntityList<Entity>();
	
	public boolean canGather = false;
	public boolean newNotifications = false;
		
	/**
	 * Both start true and are set false once a LISTMYPLANTS or LISTMYREGIONS response is applied;
	 * this class never sets them back to true.
	 */
	public boolean newMyPlants = true;
	public boolean newMyRegions = true;
	
	public UnsafeEntityList<Faction> factionList = new UnsafeEntityList<Faction>();
	public UnsafeEntityList<Faction> selectableFactionList = new UnsafeEntityList<Faction>();
	public UnsafeEntityList<PlantClass> plantClassList = new UnsafeEntityList<PlantClass>();
	public UnsafeEntityList<Achievement> achievementList = new UnsafeEntityList<Achievement>();
	public UnsafeEntityList<Challenge> challengeList = new UnsafeEntityList<Challenge>();
	public UnsafeEntityList<Campaign> campaignList = new UnsafeEntityList<Campaign>();
	public UnsafeEntityList<Message> messageList = new UnsafeEntityList<Message>();
	
	/**
	 * Set by notifyChanged to the most recent wild plant class seen that cannot attack, shield,
	 * harvest or act as a citadel and has a nonzero collects value.
	 */
	public PlantClass wildPlantClass = null;
	
	public boolean loadingAchievements = false;
	
	public ArrayList<Boolean> featureList = new ArrayList<Boolean>();
	
	public int serverBuild = 0; 
	public int serverVersion = 0;
	
	/**
	 * Scalar fields and single entities such as myCharacter are assigned directly, so the clone
	 * refers to the same entity objects as this instance.
	 */
	public GSOServerDataCollection safeClone() {
		GSOServerDataCollection data = new GSOServerDataCollection();
		data.serverVersion = this.serverVersion;
		data.serverBuild = this.serverBuild;
		data.seedexp = this.seedexp;
		data.error = this.error;
		data.myCharacter = this.myCharacter;
		data.wideFieldController = this.wideFieldController;
		data.quantum = this.quantum;
		data.latestNotification = this.latestNotification;
		data.canGather = this.canGather;			
		data.newNotifications = this.newNotifications;
		data.newMyPlants = this.newMyPlants;
		data.newMyRegions = this.newMyRegions;
		data.wildPlantClass = this.wildPlantClass;
		data.loadingAchievements = this.loadingAchievements;

		// Each list of the clone is filled through addAll from the matching list here, in the same
		// order.
		data.myItems.addAll(this.myItems);
		data.myPlants.addAll(this.myPlants);
		data.plantList.addAll(this.plantList);
		data.myRegions.addAll(this.myRegions);
		data.regionList.addAll(this.regionList);
		data.charList.addAll(this.charList);
		data.notificationList.addAll(this.notificationList);
		data.pAffected.addAll(this.pAffected);
		data.dList.addAll(this.dList);
		data.factionList.addAll(this.factionList);
		data.selectableFactionList.addAll(this.selectableFactionList);
		data.plantClassList.addAll(this.plantClassList);
		data.achievementList.addAll(this.achievementList);
		data.challengeList.addAll(this.challengeList);
		data.campaignList.addAll(this.campaignList);
		data.searchResults.addAll(this.searchResults);
		data.messageList.addAll(this.messageList);
		data.featureList.addAll(this.featureList);
		return data;
	}
	
	@Override
	public Region getRegion(long id) {
		Region retval = null;
		// Linear scan where the first match wins. With no match, the assert throws AssertionError
		// when assertions are enabled; otherwise null is returned. The other lookups below follow
		// the same pattern.
		for (Region r : regionList) {
			if (r.id() == id) {
				retval = r;
				break;
			}
		}
		
		assert retval != null;
		return retval;
	}
	
	@Override
	public Plant getPlant(long id) {
		Plant retval = null;
		// Searches plantList, then myPlants, then myItems, so an id present in several lists
		// resolves to the plantList entry.
		for (Plant p : plantList) {
			if (p.id() == id) {
				retval = p;
				break;
			}
		}

		if (retval == null) {
			for (Plant p : myPlants) {
				if (p.id() == id) {
					retval = p;
					break;
				}
			}
			
			if (retval == null) {
				
				for (Plant p : myItems) {
					if (p.id() == id) {
						retval = p;
						break;
					}
				}
			}
		}
 
		assert retval != null;
		return retval;
	}

	@Override
	public Faction getFaction(long id) {
		Faction retval = null;
		for (Faction f : factionList) {
			if (f.id() == id) {
				retval = f;
				break;
			}
		}

		assert retval != null;
		return retval;
	} 

	@Override
	public PlantClass getPlantClass(long id) {
		PlantClass retval = null;
		for (PlantClass pc : plantClassList) {
			if (pc.id() == id) {
				retval = pc;
				break;
			}
		}

		assert retval != null;
		return retval;
	}	
	
	@Override
	public Character getCharacter(long id) {
		Character retval = null;
		// The player's own character takes priority over any entry with the same id in charList.
		if (myCharacter != null && myCharacter.id() == id) {
			retval = myCharacter;
		} else {
			for (Character c : charList) {
				if (c.id() == id) {
					retval = c;
					break;
				}
			}
		}
		
		assert retval != null;
		return retval;
	}

	@Override
	public Achievement getAchievement(long id) {
		Achievement retval = null;
		for (Achievement a : achievementList) {
			if (a.id() == id) {
				retval = a;
				break;
			}
		}
		
		assert retval != null;
		return retval;
	}	
	
	public Challenge getChallenge(long id) {
		Challenge retval = null;
		for (Challenge a : challengeList) {
			if (a.id() == id) {
				retval = a;
				break;
			}
		}
		
		assert retval != null;
		return retval;
	}		

	public Campaign getCampaign(long id) {
		Campaign retval = null;
		for (Campaign a : campaignList) {
			if (a.id() == id) {
				retval = a;
				break;
			}
		}
		
		assert retval != null;
		return retval;
	}

	public Message getMessage(long id) {
		Message retval = null;
		for (Message m : messageList) {
			if (m.id() == id) {
				retval = m;
				break;
			}
		}
		
		assert retval != null;
		return retval;
	}		
	
	@Override
	public String toString() {
		// Produces a summary of the form "Name - 2 items, 0 plants (mine), 5 plants, ..." ending
		// with the feature count; the name part is left out while myCharacter is null.
		StringBuilder sb = new StringBuilder();
		
		if (myCharacter != null) {
			sb.append(myCharacter.name() + " - ");
		}
		
		sb.append(Integer.toString(myItems.size()) + " items, ");
		sb.append(Integer.toString(myPlants.size()) + " plants (mine), ");
		sb.append(Integer.toString(plantList.size()) + " plants, ");
		sb.append(Integer.toString(myRegions.size()) + " regions (mine), ");
		sb.append(Integer.toString(regionList.size()) + " regions, ");
		sb.append(Integer.toString(charList.size()) + " chars, ");
		sb.append(Integer.toString(factionList.size()) + " factions, ");
		sb.append(Integer.toString(plantClassList.size()) + " plant classes, ");
		sb.append(Integer.toString(achievementList.size()) + " achievements, ");
		sb.append(Integer.toString(challengeList.size()) + " challenges, ");
		sb.append(Integer.toString(campaignList.size()) + " campaigns, ");
		sb.append(Integer.toString(searchResults.size()) + " search results, ");
		sb.append(Integer.toString(messageList.size()) + " messages, ");
		sb.append(Integer.toString(featureList.size()) + " features");
		
		return sb.toString();
	}
	
	/**
	 * Upserts one entity into the list for its kind: removeById drops any entry with the same id,
	 * then the entity is appended.
	 */
	public void notifyChanged(Entity e) {
		Plant p;
		switch(e.entityClass()) {
		case PLANT:
			boolean added = false;
			p = (Plant)e;
			// A plant goes to plantList when planted() is set and to myItems otherwise. It is not
			// removed from the other list here.
			if (p.planted() != null) {
				added = true;
				plantList.removeById(p.id());
				plantList.add(p);
			}
			
			if (!added)  {
				myItems.removeById(p.id());
				myItems.add(p);
			}
			break;
		case CHARACTER:
			charList.removeById(e.id());
			charList.add((Character)e);
			break;
		case FACTION:
			Faction f = (Faction)e;
			factionList.removeById(f.id());
			factionList.add(f);
			
			// Selectable factions are also upserted into selectableFactionList.
			if (f.selectable()) {
				selectableFactionList.removeById(f.id());
				selectableFactionList.add(f);
			}
			
			break;
		case PLANTCLASS:
			PlantClass pc = (PlantClass)e;
			plantClassList.removeById(e.id());
			plantClassList.add(pc);
			
			// When several plant classes match this test, the last one processed becomes
			// wildPlantClass.
			if (pc.wild()) {
				if (pc.canAttack() == false &&
					pc.canShield() == false &&
					pc.citadel() == false &&
					pc.canHarvest() == false &&
					pc.collects() != 0) {
					wildPlantClass = pc;
				}
			}
			break;
		case ACHIEVEMENT:
			achievementList.removeById(e.id());
			achievementList.add((Achievement)e);
			break;
		case CHALLENGE:
			challengeList.removeById(e.id());
			challengeList.add((Challenge)e);
			break;
		case CAMPAIGN:
			campaignList.removeById(e.id());
			campaignList.add((Campaign)e);
			break;
		case REGION:
			regionList.removeById(e.id());
			regionList.add((Region)e);
			break;
		case MESSAGE:
			messageList.removeById(e.id());
			messageList.add((Message)e);
			break;
		default:
			// Kinds without a case here, NOTIFICATION among them, throw AssertionError when
			// assertions are enabled and are otherwise ignored.
			assert false;
			break;
		}
	}
	
	private void processVList(GSODataCall call, boolean clearLists, List<Entity> vList) {
		// On a full refresh, the lists cleared depend on the command. INITIALDATA clears the
		// catalog lists and ACHIEVEMENTS clears achievementList. Every other command clears
		// myItems, plantList, charList and regionList. Lists that are not cleared keep their
		// entries and only receive upserts.
		if (clearLists) {
			switch(call.getCmd()) {
			
			case INITIALDATA:
				plantClassList.clear();
				factionList.clear();
				selectableFactionList.clear();
				challengeList.clear();
				campaignList.clear();
				messageList.clear();
				break;
			case ACHIEVEMENTS: 
				achievementList.clear(); 
				break;
				
			default:
				myItems.clear();
				plantList.clear();
				charList.clear();
				regionList.clear();
				break;
			}
		}
		
		// Entities are merged in response order, so a later duplicate id replaces an earlier one.
		for (Entity e : vList) {
			notifyChanged(e);
		}
	}
	
	private void processDList(GSODataCall call, List<Long> dlist) {
		// Deleted ids are removed from myItems and plantList only; other lists keep any entity
		// with that id.
		for (long id : dlist) {
			myItems.removeById(id);
			plantList.removeById(id);
			
			dList.add(id);
		}
	}
	
	public void procCommonResponseItems(GSODataCall call, GSODataResponse response) {
		// Deletions run before upserts, so an id that is both deleted and in the changed list ends
		// up present. For example, id 7 is first removed and then added back by notifyChanged.
		processDList(call, response.getDItems());
		processVList(call, response.fullVItems(), response.getVItems());
		
		// The first response that carries a character sets the reference. Later ones copy into the
		// existing object, so references to myCharacter held elsewhere stay current.
		if (myCharacter == null) {
			myCharacter = response.getMyCharacter();
		} else {
			if (response.getMyCharacter() != null) {
				myCharacter.copy(response.getMyCharacter());
			}
		}
		
		// These fields change only for commands whose changesGameState() is true; for other
		// commands they keep their earlier values.
		if (call.getCmd().changesGameState()) {
			wideFieldController = getFaction(response.getWideFieldController());
			quantum = response.getQuantum();
			
			canGather = response.canGather();
		}
		
		newNotifications = response.newNotifications();
		// latestNotification is kept from an earlier response when this one reports no new
		// notifications.
		if (newNotifications) {
			latestNotification = response.latestNotification();
		}
		
		// Built as a new list each time, so a list obtained earlier from pAffected is not altered
		// by later responses.
		pAffected = new ArrayList<Long>(response.getPAffected());
	}
	
	public void finalizeData() {
		if (myCharacter != null) {
			// The back-reference is set only for the duration of finalizeInventory. A
			// JSONException is printed and swallowed, so the reset to null still runs.
			myCharacter.setServerDataCollection(this);
			try {
				myCharacter.finalizeInventory();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			myCharacter.setServerDataCollection(null);
		}
	}

	/*  populate 
	 *
	 *  populates the container from the passed in json string
	 *  
	 *  returns result
	 */
	
	public GSODataError.ERROR populate(GSODataCall call, String strResponse)  {
		
		
		// A JSONException from parsing or processing is caught below. Fields already updated
		// before the failure keep their new values.
		try {
			JSONObject obj = new JSONObject(strResponse);
			
			GSODataResponse response = new GSODataResponse();
			response.parse(obj);
			
			GSODataError.ERROR result = null;
			
			// These four fields are recorded from every parsed response, including failed ones.
			serverVersion = response.serverVersion();
			serverBuild = response.serverBuild();
			error = response.getRetType();
			seedexp = response.getSeedExponent();
			
			// Only a SUCCESS response changes the cached entities and lists; any other status is
			// returned through error without touching them.
			if (response.getRetType() == GSODataError.ERROR.SUCCESS) {		
				procCommonResponseItems(call, response);
		
				switch(call.getCmd()) {
				// Command-specific lists are replaced wholesale after the common merge.
				case LISTMYPLANTS:
					myPlants.clear();
					myPlants.addAll(response.getMyPlants());
					newMyPlants = false;
					break;
				case INITIALDATA:
					featureList.clear();
					featureList.addAll(response.getFeatureList());	
					break;
				case LISTMYNOTIFICATIONS:
					notificationList.clear();
					notificationList.addAll(response.getMyNotifications());

					break;
				case SEARCHCHAR:
					searchResults.clear();
					searchResults.addAll(response.getSResults());
					
					break;
				case LISTMYREGIONS:
					myRegions.clear();
					myRegions.addAll(response.getMyRegions());
					newMyRegions = false;
					
					break;
				default:
					break;
				}
	
				// Runs after the per-command lists are replaced, so finalizeInventory sees this
				// response's myPlants.
				finalizeData();
	
			} else {
				if (response.getRetType() == GSODataError.ERROR.SERVER_ERROR) {
					
				} else {
					result = GSODataError.ERROR.UNEXPECTEDERROR;
				}
			}
			
		} catch (JSONException e) {
			// On malformed JSON the call fails as UNEXPECTEDERROR, whatever an earlier response
			// left in error.
			e.printStackTrace();
			error = GSODataError.ERROR.UNEXPECTEDERROR;
		}
		
		// Logs and returns the error field, which holds the parsed status or UNEXPECTEDERROR after
		// a parse failure.
		Log.d(tag, "response " + error.toString());
		return error;
	}

	private void dumpList(String tag, String prefix, List<? extends Entity> list) {
		// Logs one line per entity as prefix plus "id[N]" plus the entity's toString, casting by
		// _entityClass.
		for (Entity e : list) {
			switch(e._entityClass) {
			
			case PLANT:
				Log.d(tag, prefix + "id[" + e.id() + "] " + ((Plant)e).toString());
				break;
			case CHARACTER:
				Log.d(tag, prefix + "id[" + e.id() + "] " + ((Character)e).toString());
				break;
			case FACTION:
				Log.d(tag, prefix + "id[" + e.id() + "] " + ((Faction)e).toString());
				break;
			case PLANTCLASS:
				Log.d(tag, prefix + "id[" + e.id() + "] " + ((PlantClass)e).toString());
				break;
			case NOTIFICATION:
				Log.d(tag, prefix + "id[" + e.id() + "] " + ((Notification)e).toString());
				break;
			case ACHIEVEMENT:
				Log.d(tag, prefix + "id[" + e.id() + "] " + ((Achievement)e).toString());
				break;
			case CHALLENGE:
				Log.d(tag, prefix + "id[" + e.id() + "] " + ((Challenge)e).toString());
				break;
			case CAMPAIGN:
				Log.d(tag, prefix + "id[" + e.id() + "]" + ((Campaign)e).toString());
				break;
			case REGION:
				Log.d(tag, prefix + "id[" + e.id() + "] " + ((Region)e).toString());
				break;
			case MESSAGE:
				Log.d(tag, prefix + "id[" + e.id() + "]" + ((Message)e).toString());
				break;
			default:
				Log.d(tag, prefix + "id[" + e.id() + "] " + e.toString());
				break;
			}
		}
	}
	
	private boolean validatePlantList(List<Plant> list) {
		boolean ret = true;
		// Every plant is checked and every problem is logged, so one call reports each broken
		// reference instead of stopping at the first. The plant class, that class's faction and
		// the plant's owner are each looked up by id.
		for (Plant p : list) {
			PlantClass pc = getPlantClass(p.plantclassid());
			if (pc == null) {
				Log.d(tag, "Plant " + p.id() + " has no PlantClass [" + p.plantclassid() + "]!");
				ret = false;
			} else {
				if (getFaction(pc.factionid()) == null) {
					Log.d(tag, "PlantClass " + pc.id() + " has no Faction [" + pc.factionid() + "]!");
					ret = false;					
				}
			}
			
			if (getCharacter(p.ownerid()) == null) {
				Log.d(tag, "Plant " + p.id() + " has no owner [" + p.ownerid() + "]!");
				ret = false;
				
			}
		}
		
		return ret;
	}
	
	@Override
	public boolean validate() {
		boolean ret = true;
		
		if (validatePlantList(myItems) == false) {
			ret = false;
		}
		
		if (validatePlantList(myPlants) == false) {
			ret = false;
		}
		
		if (validatePlantList(plantList) == false) {
			ret = false;
		}
		
		for (Character c : charList) {
			boolean checkAchievements = true;
			Faction f = getFaction(c.factionid());
			if (f == null) {
				Log.d(tag, "Character " + c.id() + " has no Faction [" + c.factionid() + "]!");
				ret = false;
			} else {
				// Characters in wild factions skip the achievement check; those with a missing
				// faction are still checked.
				if (f.wild()) {
					checkAchievements = false;
				}
			}
			
			if (checkAchievements) {
				for (long aid : c._achievementIds) {
					if (getAchievement(aid) == null) {
						Log.d(tag, "Character " + c.id() + " references missing achievement [" + aid + "]!");
						ret = false;
					}
				}
			}
			
		}
		
		return ret;
	}
	
	/**
	 * Logs each id on its own line after the prefix.
	 */
	private void dumpLongList(String tag, String prefix, List<Long> list) {
		for (Long l : list) {
			Log.d(tag, prefix + l.toString() );
		}
	}
	
	@Override
	public void dump() {
		// Logs the whole state between start and end markers, with each list's entries indented by
		// "  --  ".
		Log.d(tag, "++++++ dump ++++++");
		Log.d(tag, "serverVersion: " + Integer.toString(serverVersion) + ", serverBuild: " + Integer.toString(serverBuild));
		Log.d(tag, "seedExp: " + Integer.toString(seedexp));
		
		Log.d(tag, "error: " + error.toString());
		Log.d(tag, "myCharacter: " + ((myCharacter == null) ? "[null]" : "id[" + myCharacter.id() + "] " + myCharacter.toString()));
		Log.d(tag, "wideFieldController: " + ((wideFieldController == null) ? "[null]" : "id[" + wideFieldController.id() + "] " + wideFieldController.toString()));
		Log.d(tag, "quantum: " + String.valueOf(quantum));
		Log.d(tag, "latestNotification: " + ((latestNotification == null) ? "[null]" : latestNotification.toString()));
		Log.d(tag, "myItems:");
		dumpList(tag, "  --  ", myItems);
		Log.d(tag, "myPlants:");
		dumpList(tag, "  --  ", myPlants);
		Log.d(tag, "plantList:");
		dumpList(tag, "  --  ", plantList);
		Log.d(tag, "myRegions:");
		dumpList(tag, "  --  ", myRegions);
		Log.d(tag, "regionList:");
		dumpList(tag, "  --  ", regionList);
		Log.d(tag, "charList:");
		dumpList(tag, "  --  ", charList);
		Log.d(tag, "notificationList:");
		dumpList(tag, "  --  ", notificationList);
		Log.d(tag, "pAffected:");
		dumpLongList(tag, "  --  ", pAffected);
		Log.d(tag, "canGather: " + Boolean.toString(canGather));
		Log.d(tag, "newNotifications: " + Boolean.toString(newNotifications));
		Log.d(tag, "newMyPlants: " + Boolean.toString(newMyPlants));
		Log.d(tag, "newMyRegions: " + Boolean.toString(newMyRegions));
		Log.d(tag, "factionList:");
		dumpList(tag, "  --  ", factionList);
		Log.d(tag, "selectableFactionList:");
		dumpList(tag, "  --  ", selectableFactionList);
		Log.d(tag, "plantClassList:");
		dumpList(tag, "  --  ", plantClassList);
		Log.d(tag, "achievementList:");
		dumpList(tag, "  --  ", achievementList);
		Log.d(tag, "challengeList:");
		dumpList(tag, "  --  ", challengeList);
		Log.d(tag, "campaignList:");
		dumpList(tag, "  --  ", campaignList);
		Log.d(tag, "messageList:");
		dumpList(tag, "  --  ", messageList);
		Log.d(tag, "searchResults:");
		dumpList(tag, "  --  ", searchResults);
		Log.d(tag, "wildPlantClass: " + ((wildPlantClass == null) ? "[null]" : wildPlantClass.toString() ));
		Log.d(tag, "loadingAchievements: " + Boolean.toString(loadingAchievements)); 
		Log.d(tag, "------ dump ------");
	}
}
