package com.renladex.gsoclient.Data;

import android.content.Context;
import android.location.Location;

import com.renladex.gsoclient.ClientUI.IGSODataCallback;
import com.google.android.maps.GeoPoint;

import org.json.JSONException;

public interface IGSODataProvider {
	/**
	 * Modes for the provider. They are read with getStatus and set with setStatus or the
	 * two-argument setContext.
	 */
	enum STATUS {
		SCANNER,
		PLANTER,
		PREPLANT
	}
	
	// Harvesting plants
	public long getTappedItemId();
	public GeoPoint getGeoPointActiveItem();
	public Plant getActiveItem();
	
	public boolean canGather(PlantClass plantClass);
	public boolean canRename(long id);
	public boolean checkPlantOverlap(PlantClass plantClass, GeoPoint plantGeoPoint);
	
	public EntityList<Plant> plantList();    // Live plants in view
	public EntityList<Plant> myPlantList();  // My plants
	public EntityList<Plant> inProgressList();  // My plants being gardened
	public EntityList<Region> myRegionList();  // My regions
	public EntityList<Faction> getFactions();   // List of all factions
	public EntityList<Faction> getSelectableFactions(); 
	public EntityList<Notification> myNotifications();
	
	public Notification latestNotification();
	
	public Campaign getLatestCampaign();

	public Achievement getAchievement(long id);
	public Campaign getCampaign(long id);
	public Challenge getChallenge(long id);
	
	public Plant getMostRecentActiveItem();
	/**
	 * Unlike the other getters, this one declares JSONException, which callers must handle.
	 */
	public Plant getPlant(long id) throws JSONException;
	public PlantClass getPlantClass(long plantClassId);
	public Faction wideFieldController();
	
	public Faction getFaction(long factionId);

	// Search
	public EntityList<Entity> getSearchResults();  // Other character's info
	
	// Messaging
	public EntityList<Message> getMessages();
	public Message getMessage(long id);

	// Details for the main character
	public MyCharacter myCharacter();
	
	public Character getCharacter(long id);
	
	public EntityList<PlantClass> plantClassListForFaction(Faction faction);
	
	// Regions I've been to
	public EntityList<Region> getRegions();
	
	public Region getRegion(long id);
	
	// Plants being pAffected by collective power
	public EntityList<Plant> pAffected();
	
	public STATUS getStatus();
	public void setStatus(STATUS status);
	
	public int seedExponent();
	
	// Whether we've cast a distributed spell
	public boolean hasPAffected();
	
	// Start using or planting the current active item
	public void useActiveItem(GeoPoint tappedGeoPoint);
	
	// Assign a geopoint to an active item, if supported
	public void setGeoPointActiveItem(GeoPoint geoPoint);
	
	// Assign an active item 
	public void setActiveItem(Plant item);
	
	// Remind the requesting character their password
	public void remindPassword(String username);
	
	// Allow the requesting character to change their password
	public void changePassword(String newPassword);
	
	// Allow the requesting character to change their email
	public void changeEmail(String newEmail);

	// Send feedback from the requesting character to the server
	public void sendFeedback(String feedback);
	
	// Find other users info... helps with making friends
	public void searchCharacter(String name);
	
	// Async Queries fired from activities
	public void purchasePlant(PlantClass whichPlant, int quant);
	public void sellPlant(PlantClass whichPlant, int quant);
	
	public void closeSecondaryActivities();

	// Purchase sequence
	public void purchaseCredits(InAppPurchases.PURCHASE whichPack, int cost, String developerPayload, String orderId);
	
	// Login and credentials
	public void createCharacter(String userId, String password, String email);

	// Dump the cache
	public void dumpCache();

	public void setTappedItemId(long id);

	public void renameRegion(long id, String newName);

	public void joinFaction(GeoPoint geoPoint, Faction faction);

	public void renamePlant(long id, String newName);

	public GeoPoint getWindowCenter();

	public Location getLastKnownLocation();
	
	public void listMyAchievements();
	public void listMyRegions();
	public void listMyPlants();
	public void listMyNotifications();
	
	public boolean newMyRegions();
	public boolean newMyPlants();
	public boolean newNotifications();
	
	/**
	 * clearDataCallback takes the instance to remove, so keep the reference that was passed to
	 * setDataCallback.
	 */
	public void setDataCallback(IGSODataCallback callback);
	public void clearDataCallback(IGSODataCallback callback);

	public boolean ready();

	public int serverVersion();
	public int serverBuild();
	
	public int quantum();
	
	/**
	 * Reported as a GSODataError.ERROR value.
	 */
	public GSODataError.ERROR getLastError();
	
	public int minUpdateNotRegions();
	public int minUpdateZoom();

	public void gather();
	public void harvest(Plant harvestedItem);
	public void update(GeoPoint center);

	public void setWindow(GeoPoint center, int zoom, int height, int width);

	public void killPlant(Plant plant);
	
	public void suggestUpdate(GeoPoint geoPoint);

	/**
	 * Lets callers check a GSOFeature before offering it.
	 */
	public boolean isFeatureSupported(GSOFeature.FEATURE feature);
	
	public void setContext(Context ctx);

	/**
	 * Unlike the one-argument form, this one also supplies the STATUS mode.
	 */
	public void setContext(Context ctx, STATUS status);

	public void login(GeoPoint geoPoint, String userId, String password);
	
}
