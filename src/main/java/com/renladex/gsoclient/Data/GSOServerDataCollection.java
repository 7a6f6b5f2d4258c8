/*
 * Holds the client's latest snapshot of server data as public scalar fields and entity lists, and
 * looks entities up in it by id. populate() copies the snapshot into a
 * GSOUnsafeServerDataCollection, lets that copy parse the server response, then copy() writes the
 * result back. The get* lookups do linear scans of the lists and serve validate(), which checks
 * that plants, plant classes, factions, characters and achievements point at entries that exist.
 * toString(), dump() and the dump helpers only read state and write it to the Android log.
 * clearDynamicData() empties part of the lists in place, while copy() swaps in new list objects.
 */
package com.renladex.gsoclient.Data;

import android.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// collection of data from the GSOServer
public class GSOServerDataCollection implements IGSOServerDataCollection, IGSOServerDataCollectionDiagnostics {
    /**
     * Default log tag; dumpList and dumpLongList take their own tag parameter, which shadows this
     * one inside them.
     */
    private static final String tag = "GSOServerDataCollection";

    // publically accessible properties
    public int serverVersion = 0;
    public int serverBuild = 0;
    /**
     * Starts as UNEXPECTEDERROR and stays that way until populate() brings back the value set on
     * the scratch copy.
     */
    public GSODataError.ERROR error = GSODataError.ERROR.UNEXPECTEDERROR;
    /**
     * May be null, for example after clearDynamicData(); getCharacter() checks it before any list,
     * and toString() and dump() test it for null.
     */
    public MyCharacter myCharacter;         // character data for the caller
    public Faction wideFieldController = null;
    public int quantum = 1;
    public Notification latestNotification = null;  // most recent notification
    public EntityList<Plant> myItems = new EntityList<Plant>();
    public EntityList<Plant> myPlants = new EntityList<Plant>();
    public EntityList<Plant> plantList = new EntityList<Plant>();
    public EntityList<Region> myRegions = new EntityList<Region>();
    public EntityList<Region> regionList = new EntityList<Region>();
    public EntityList<Character> charList = new EntityList<Character>();
    public EntityList<Notification> notificationList = new EntityList<Notification>();
    /**
     * CopyOnWriteArrayList, so iterating these id lists never throws
     * ConcurrentModificationException while another thread appends.
     */
    public CopyOnWriteArrayList<Long> pAffected = new CopyOnWriteArrayList<Long>();
    public CopyOnWriteArrayList<Long> dList = new CopyOnWriteArrayList<Long>();
    public EntityList<Entity> searchResults = new EntityList<Entity>();
    public boolean canGather = false;
    public boolean newNotifications = false;
    /**
     * Both flags start true, so a fresh collection reports its own plants and regions as new.
     */
    public boolean newMyPlants = true;
    public boolean newMyRegions = true;
    public EntityList<Faction> factionList = new EntityList<Faction>();
    public EntityList<Faction> selectableFactionList = new EntityList<Faction>();
    public EntityList<PlantClass> plantClassList = new EntityList<PlantClass>();
    public EntityList<Achievement> achievementList = new EntityList<Achievement>();
    public EntityList<Challenge> challengeList = new EntityList<Challenge>();
    public EntityList<Campaign> campaignList = new EntityList<Campaign>();
    public EntityList<Message> messageList = new EntityList<Message>();
    public PlantClass wildPlantClass = null;
    public boolean loadingAchievements = false;
    public int seedexp = 1;
    public CopyOnWriteArrayList<Boolean> featureList = new CopyOnWriteArrayList<Boolean>();

    // return a new instance of GSOUnsafeServerDataCollection with a data copy of this one
    public GSOUnsafeServerDataCollection unsafeClone() {
        // Scalars and single entity references are assigned directly, so both collections point at
        // the same myCharacter, faction, notification and plant class objects.
        GSOUnsafeServerDataCollection target = new GSOUnsafeServerDataCollection();
        target.serverVersion = this.serverVersion;
        target.serverBuild = this.serverBuild;
        target.seedexp = this.seedexp;
        target.error = this.error;
        target.myCharacter = this.myCharacter;
        target.wideFieldController = this.wideFieldController;
        target.quantum = this.quantum;
        target.latestNotification = this.latestNotification;
        target.canGather = this.canGather;
        target.newNotifications = this.newNotifications;
        target.newMyPlants = this.newMyPlants;
        target.newMyRegions = this.newMyRegions;
        target.wildPlantClass = this.wildPlantClass;
        target.loadingAchievements = this.loadingAchievements;
        // The target's own freshly built lists are filled with addAll, so clearing or reassigning
        // a list on one side leaves the other side's list as it was.
        target.myItems.addAll(this.myItems);
        target.myPlants.addAll(this.myPlants);
        target.plantList.addAll(this.plantList);
        target.myRegions.addAll(this.myRegions);
        target.regionList.addAll(this.regionList);
        target.charList.addAll(this.charList);
        target.notificationList.addAll(this.notificationList);
        target.pAffected.addAll(this.pAffected);
        target.dList.addAll(this.dList);
        target.factionList.addAll(this.factionList);
        target.selectableFactionList.addAll(this.selectableFactionList);
        target.plantClassList.addAll(this.plantClassList);
        target.achievementList.addAll(this.achievementList);
        target.challengeList.addAll(this.challengeList);
        target.campaignList.addAll(this.campaignList);
        target.messageList.addAll(this.messageList);
        target.searchResults.addAll(this.searchResults);
        target.featureList.addAll(this.featureList);
        return target;
    }


    // copy from another collection
    public void copy(GSOUnsafeServerDataCollection sourceData) {
        // Same fields as unsafeClone() in the other direction, so adding a field means updating
        // both methods or populate() will silently drop it.
        this.serverVersion = sourceData.serverVersion;
        this.serverBuild = sourceData.serverBuild;
        this.seedexp = sourceData.seedexp;
        this.error = sourceData.error;
        this.myCharacter = sourceData.myCharacter;
        this.wideFieldController = sourceData.wideFieldController;
        this.quantum = sourceData.quantum;
        this.latestNotification = sourceData.latestNotification;
        this.canGather = sourceData.canGather;
        this.newNotifications = sourceData.newNotifications;
        this.newMyPlants = sourceData.newMyPlants;
        this.newMyRegions = sourceData.newMyRegions;
        this.wildPlantClass = sourceData.wildPlantClass;
        this.loadingAchievements = sourceData.loadingAchievements;

        // replace our lists with copies of the source collections
        this.myItems = new EntityList<Plant>(sourceData.myItems);
        // Each list field is reassigned to a new object rather than cleared and refilled, so code
        // holding a reference to one of the old lists keeps seeing the old contents.
        this.myPlants = new EntityList<Plant>(sourceData.myPlants);
        this.plantList = new EntityList<Plant>(sourceData.plantList);
        this.myRegions = new EntityList<Region>(sourceData.myRegions);
        this.regionList = new EntityList<Region>(sourceData.regionList);
        this.charList = new EntityList<Character>(sourceData.charList);
        this.notificationList = new EntityList<Notification>(sourceData.notificationList);
        this.pAffected = new CopyOnWriteArrayList<Long>(sourceData.pAffected);
        this.dList = new CopyOnWriteArrayList<Long>(sourceData.dList);
        this.factionList = new EntityList<Faction>(sourceData.factionList);
        this.selectableFactionList = new EntityList<Faction>(sourceData.selectableFactionList);
        this.plantClassList = new EntityList<PlantClass>(sourceData.plantClassList);
        this.achievementList = new EntityList<Achievement>(sourceData.achievementList);
        this.challengeList = new EntityList<Challenge>(sourceData.challengeList);
        this.campaignList = new EntityList<Campaign>(sourceData.campaignList);
        this.messageList = new EntityList<Message>(sourceData.messageList);
        this.searchResults = new EntityList<Entity>(sourceData.searchResults);
        this.featureList = new CopyOnWriteArrayList<Boolean>(sourceData.featureList);
    }

    // interface operations
    @Override
    public Region getRegion(long id) {
        // Returns the first region with a matching id; with assertions enabled a miss throws
        // AssertionError, otherwise the caller gets null.
        for(Region r : regionList) {
            if (r.id() == id) {
                return r;
            }
        }
        assert false;
        return null;
    }

    @Override
    public Plant getPlant(long id) {
        // Searched in the order plantList, myPlants, myItems, so if the same id is in more than
        // one list the object in plantList is returned.
        for(Plant p : plantList) {
            if (p.id() == id) {
                return p;
            }
        }
        for (Plant p : myPlants) {
            if (p.id() == id) {
                return p;
            }
        }
        for (Plant p : myItems) {
            if (p.id() == id) {
                return p;
            }
        }
        assert false;
        return null;
    }


    // return the faction object for the associated faction id
    @Override
    public Faction getFaction(long id) {
        // First match in factionList wins; a miss asserts, or returns null when assertions are
        // off, which validate() depends on to report missing factions.
        for(Faction f : factionList) {
            if (f.id() == id) {
                return f;
            }
        }
        assert false;
        return null;
     }

    @Override
     public PlantClass getPlantClass(long id) {
        // Linear scan of plantClassList; validatePlantList calls this once per plant, so its cost
        // grows with plants times plant classes.
        for (PlantClass pc : plantClassList) {
            if (pc.id() == id) {
                return pc;
            }
        }
        assert false;
        return null;
    }

    @Override
    public Character getCharacter(long id) {
        // The caller's own character is checked first and needs a null test, because
        // clearDynamicData() sets it to null.
        if ((myCharacter != null) && (myCharacter.id() == id)) {
            return myCharacter;
        }
        for (Character c : charList) {
            if (c.id() == id) {
                return c;
            }
        }
        for (Entity e : searchResults) {
            // The entity class is checked before the cast, so a search result of another kind that
            // shares the id is skipped instead of causing a ClassCastException.
            if ((e.entityClass() == EntityClasses.ENTITYCLASS.CHARACTER) && (e.id() == id)) {
                return (Character)e;
            }
        }
        assert false;
        return null;
    }

    @Override
    public Achievement getAchievement(long id) {
        // Each character's achievement ids from validate() are looked up here, one scan of
        // achievementList per id.
        for (Achievement a : achievementList) {
            if (a.id() == id) {
                return a;
            }
        }
        assert false;
        return null;
    }

    public Challenge getChallenge(long id) {
        for (Challenge c : challengeList) {
            if (c.id() == id) {
                return c;
            }
        }
        assert false;
        return null;
    }

    public Campaign getCampaign(long id) {
        for (Campaign c : campaignList) {
            if (c.id() == id) {
                return c;
            }
        }
        assert false;
        return null;
    }

    public Message getMessage(long id) {
        for (Message m : messageList) {
            if (m.id() == id) {
                return m;
            }
        }
        assert false;
        return null;
    }
    // return a formatted string that concisely lists info about the collection
    @Override
    public String toString() {
        // Example: a character named Ann with 2 items and 5 own plants gives "Ann - 2 items, 5
        // plants (mine), ..." and ends with "N features" and no trailing comma.
        StringBuilder result = new StringBuilder();
        if (this.myCharacter != null) {
            result.append(this.myCharacter.name() + " - ");
        }

        result.append(Integer.toString(myItems.size()) + " items, ");
        result.append(Integer.toString(myPlants.size()) + " plants (mine), ");
        result.append(Integer.toString(plantList.size()) + " plants, ");
        result.append(Integer.toString(myRegions.size()) + " regions (mine), ");
        result.append(Integer.toString(regionList.size()) + " regions, ");
        result.append(Integer.toString(charList.size()) + " chars, ");
        result.append(Integer.toString(factionList.size()) + " factions, ");
        result.append(Integer.toString(plantClassList.size()) + " plant classes, ");
        result.append(Integer.toString(achievementList.size()) + " achievements, ");
        result.append(Integer.toString(challengeList.size()) + " challenges, ");
        result.append(Integer.toString(campaignList.size()) + " campaigns, ");
        result.append(Integer.toString(messageList.size()) + " messages, ");
        result.append(Integer.toString(featureList.size()) + " features");
        return result.toString();
    }

    /**
     * Empties the lists in place, so references other code holds to them become empty too.
     * myPlants, myRegions, notificationList, pAffected and the reference lists such as factions,
     * plant classes and achievements are left unchanged.
     */
    public void clearDynamicData() {
        myItems.clear();
        plantList.clear();
        regionList.clear();
        charList.clear();
        selectableFactionList.clear();
        myCharacter = null;
        latestNotification = null;
        dList.clear();
    }

    // add the affected plant ids of another collection to ours
    public void mergePAffected(GSOServerDataCollection sourceData) {
        // A null source is ignored. addAll appends without checking for duplicates, so an id
        // present in both lists appears twice afterwards.
        if (sourceData != null) {
            pAffected.addAll(sourceData.pAffected);
        }
    }

    // populate a scratch clone of this collection from the server response,
    // then copy the result back into this collection
    public GSODataError.ERROR populate(GSODataCall call, String wrapper) {
        // The scratch copy starts from the current state, so the parse can build on data already
        // held instead of on empty lists.
        GSOUnsafeServerDataCollection tempData = unsafeClone();
        // If this call throws, the copy() below is never reached and this collection is left
        // exactly as it was.
        GSODataError.ERROR finalResult = tempData.populate(call, wrapper);
        // copy() overwrites the scalar fields and the lists.
        copy(tempData);
        // copy() runs whatever error value comes back, so a failed parse still replaces this
        // collection with whatever the scratch copy holds.
        return finalResult;
    }

    public void dumpList(String tag, String lead, List<? extends Entity> list) {
        for (Entity e : list) {
            // Switches on the _entityClass field rather than entityClass(); any class without its
            // own case is logged through the default branch.
            switch (e._entityClass) {
                case PLANT:
                    Log.d(tag,lead+"id[" + Long.toString(e.id()) + "] " + ((Plant)e).toString());
                    break;
                case CHARACTER:
                    Log.d(tag,lead+"id[" + Long.toString(e.id()) + "] " + ((Character)e).toString());
                    break;
                case FACTION:
                    Log.d(tag,lead+"id[" + Long.toString(e.id()) + "] " + ((Faction)e).toString());
                    break;
                case PLANTCLASS:
                    Log.d(tag,lead+"id[" + Long.toString(e.id()) + "] " + ((PlantClass)e).toString());
                    break;
                case NOTIFICATION:
                    Log.d(tag,lead+"id[" + Long.toString(e.id()) + "] " + ((Notification)e).toString());
                    break;
                case ACHIEVEMENT:
                    Log.d(tag,lead+"id[" + Long.toString(e.id()) + "] " + ((Achievement)e).toString());
                    break;
                case CHALLENGE:
                    Log.d(tag,lead+"id[" + Long.toString(e.id()) + "] " + ((Challenge)e).toString());
                    break;
                case CAMPAIGN:
                    Log.d(tag,lead+"id[" + Long.toString(e.id()) + "] " + ((Campaign)e).toString());
                    break;
                case REGION:
                    Log.d(tag,lead+"id[" + Long.toString(e.id()) + "] " + ((Region)e).toString());
                    break;
                case MESSAGE:
                    Log.d(tag,lead+"id[" + Long.toString(e.id()) + "]" + ((Message)e).toString());
                    break;
                default:
                    Log.d(tag,lead+"id[" + Long.toString(e.id()) + "] " + e.toString());
            }
        }
    }

    // check that each plant has a plant class, that class a faction, and the plant an owner
    private boolean validatePlantList(List<Plant> targetList) {
        boolean result = true;
        for (Plant p : targetList) {
            // These null checks are only reached when assertions are disabled, because each lookup
            // asserts before it returns null.
            PlantClass pc = getPlantClass(p.plantclassid());
            if (pc == null) {
                Log.d(tag, "Plant " + p.id() + " has no PlantClass [" + p.plantclassid() + "]!");
                result = false;
            } else {
                // The faction is only checked when the plant class was found; a missing class
                // skips it, but the owner check below still runs.
                if (getFaction(pc.factionid()) == null) {
                    Log.d(tag, "PlantClass " + pc.id() + " has no Faction [" + pc.factionid() + "]!");
                    result = false;
                }
            }

            // Owners are found through getCharacter(), so a plant owned by the caller, by a listed
            // character or by a character in the search results passes.
            if (getCharacter(p.ownerid()) == null) {
                Log.d(tag, "Plant " + p.id() + " has no owner [" + p.ownerid() + "]!");
                result = false;
            }
        }
        // Every plant is checked and every problem is logged before the combined result is
        // returned; nothing stops at the first failure.
        return result;
    }

    // false if links tracing from this node fail
    @Override
    public boolean validate() {
        boolean result = true;

        // plantlists
        if (!validatePlantList(myItems)) {
            result = false;
        }
        if (!validatePlantList(myPlants)) {
            result = false;
        }
        if (!validatePlantList(plantList)) {
            result = false;
        }

        // chars
        boolean checkAchievements;
        for (Character c : charList) {
            // Reset for each character. If the faction is missing, the flag stays true and the
            // achievements are still checked.
            checkAchievements = true;
            Faction f = getFaction(c.factionid());
            if (f == null) {
                Log.d(tag, "Character " + c.id() + " has no Faction [" + c.factionid() + "]!");
                result = false;
            } else {
                // achievements are not checked for characters of a wild faction
                if (f.wild()) {
                    checkAchievements = false;
                }
            }
            if (!checkAchievements) {
                continue;
            }
            // Each achievement id is looked up separately; a character with three missing ids logs
            // three lines.
            for (long aid : c._achievementIds) {
                if (getAchievement(aid) == null) {
                    Log.d(tag, "Character " + c.id() + " references missing achievement [" + aid + "]!");
                    result = false;
                }
            }
        }
        return result;
    }

    // log each value of the list
    public void dumpLongList(String tag, String lead, List<Long> list) {
        // Each value is logged on its own line after the given lead, for example "  --  42".
        for (Long l : list) {
            Log.d(tag, lead + l.toString());
        }
    }

    @Override
    public void dump() {
        // The start and end marker lines let one dump be told apart in logcat when several run
        // back to back.
        Log.d(tag, "++++++ dump ++++++");
        Log.d(tag, "serverVersion: " + Integer.toString(this.serverVersion) + ", serverBuild: " + Integer.toString(this.serverBuild));
        Log.d(tag, "seedExp: " + Integer.toString(this.seedexp));
        Log.d(tag, "error: " + this.error.toString());
        // Nullable references are printed as "[null]" instead of being dereferenced, so dump() can
        // be run on a cleared or partly filled collection.
        Log.d(tag, "myCharacter: " + ((this.myCharacter == null)?"[null]":"id[" + this.myCharacter.id() + "] " + this.myCharacter.toString()));
        Log.d(tag, "wideFieldController: " + ((this.wideFieldController == null)?"[null]":"id[" + this.wideFieldController.id() + "] " + this.wideFieldController.toString()));
        Log.d(tag, "quantum: " + String.valueOf(quantum));
        Log.d(tag, "latestNotification: " + ((this.latestNotification == null)?"[null]":this.latestNotification.toString()));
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
        // pAffected holds Long ids rather than entities, so it goes through dumpLongList instead
        // of dumpList.
        dumpLongList(tag, "  --  ", pAffected);
        Log.d(tag, "canGather: " + Boolean.toString(this.canGather));
        Log.d(tag, "newNotifications: " + Boolean.toString(this.newNotifications));
        Log.d(tag, "newMyPlants: " + Boolean.toString(this.newMyPlants));
        Log.d(tag, "myRegions: " + Boolean.toString(this.newMyRegions));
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
        // Like myCharacter, wideFieldController and latestNotification, wildPlantClass may be null here.
        Log.d(tag, "wildPlantClass: " + ((this.wildPlantClass == null)?"[null]":this.wildPlantClass.toString()));
        Log.d(tag, "loadingAchievements: " + Boolean.toString(this.loadingAchievements));
        Log.d(tag, "------ dump ------");
    }
}
