/*
 * Extends the entity record with a faction's profile: a short name, a bio, starter, selectable and
 * wild flags, and large and small image URLs. Every constructor sets the entity class to FACTION,
 * and parse and both serialize methods also write that class id into the JSON object they handle.
 * Serializing first lets Entity write the id and name and then appends the faction keys, which
 * parse requires in full. Equality and hashing stay id-based, but only between Faction instances.
 */
package com.renladex.gsoclient.Data;

import com.renladex.gsoclient.Data.EntityClasses.ENTITYCLASS;

import org.json.JSONException;
import org.json.JSONObject;

public class Faction extends Entity {
    protected String _bio;
    protected String _shortName;
    protected boolean _starter;
    protected boolean _selectable;
    protected String _largeImageUrl;
    protected String _smallImageUrl;
    protected boolean _wild;

    private static String _jsonBio = "bio";
    private static String _jsonShortName = "shortname";
    private static String _jsonStarter = "starter";
    private static String _jsonSelectable = "selectable";
    private static String _jsonLargeImageUrl = "largeimage";
    private static String _jsonSmallImageUrl = "smallimage";
    private static String _jsonWild = "wild";

    public String shortName() {
        return _shortName;
    }
    public String bio() {
        return _bio;
    }
    public boolean starter() {
        return _starter;
    }
    public boolean selectable() {
        return _selectable;
    }
    public String largeImageUrl() {
        return _largeImageUrl;
    }
    public String smallImageUrl() {
        return _smallImageUrl;
    }
    public boolean wild() { return _wild; }

    public Faction() {
        _entityClass = ENTITYCLASS.FACTION;
    }
    /**
     * Short form that fills in the flags: starter false, selectable true, wild false.
     */
    public Faction(long aId, String aName, String aShortName, String aBio,
                   String aLargeImageUrl, String aSmallImageUrl) {
        this(aId, aName, aShortName, aBio, false, true, aLargeImageUrl, aSmallImageUrl, false);
    }
    public Faction(long aId, String aName, String aShortName, String aBio,
                   boolean aStarter, boolean aSelectable,
                   String aLargeImageUrl, String aSmallImageUrl, boolean aWild) {
        super(aId, aName);
        _entityClass = ENTITYCLASS.FACTION;
        _bio = aBio;
        _shortName = aShortName;
        _starter = aStarter;
        _selectable = aSelectable;
        _largeImageUrl = aLargeImageUrl;
        _smallImageUrl = aSmallImageUrl;
        _wild = aWild;
    }

    /**
     * Copy constructor; the new faction refers to the same String objects as the source.
     */
    public Faction(Faction aFaction) {
        this(aFaction.id(), aFaction.name(), aFaction.shortName(),
                aFaction.bio(), aFaction.starter(), aFaction.selectable(),
                aFaction.largeImageUrl(), aFaction.smallImageUrl(), aFaction.wild());
    }

    @Override
    public String toString() {
        return this.name();
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj != this) {
            // An Entity that is not a Faction never equals a Faction here, even when the ids
            // match.
            if (!(obj instanceof Faction)) {
                result = false;
            } else {
                Faction other = (Faction) obj;
                if (other.id() != this.id()) {
                    result = false;
                } else {
                    result = true;
                }
            }
        } else {
            result = true;
        }

        return result;
    }

    @Override
    public int hashCode() {
        return (int) (this.id() & ~0L);
    }

    /**
     * After Entity's id, name and class order, ties are broken by selectable, then starter (false
     * sorts before true), then bio, short name, large URL and small URL. Those strings are
     * compared by calling compareTo on the receiver's fields, so they must be non-null. For
     * example, if two factions tie up to class and only the receiver is selectable, the result is
     * 1.
     */
    public int deepCompareTo(Faction aFaction) {
        long cmp = super.deepCompareTo(aFaction);

        if (cmp == 0) {
            cmp = Boolean.valueOf(this.selectable()).compareTo(aFaction.selectable());
        }
        if (cmp == 0) {
            cmp = Boolean.valueOf(this.starter()).compareTo(aFaction.starter());
        }
        if (cmp == 0) {
            cmp = this.bio().compareTo(aFaction.bio());
        }
        if (cmp == 0) {
            cmp = this.shortName().compareTo(aFaction.shortName());
        }
        if (cmp == 0) {
            cmp = this.largeImageUrl().compareTo(aFaction.largeImageUrl());
        }
        if (cmp == 0) {
            cmp = this.smallImageUrl().compareTo(aFaction.smallImageUrl());
        }

        return cmp > 0 ? 1 : cmp < 0 ? -1 : 0;
    }

    @Override
    public void parse(JSONObject aObj) throws JSONException {
        super.parse(aObj);
        // Unlike the optional keys in Entity.parse, all of these keys are required: getString and
        // getBoolean throw JSONException if any one is missing.
        _bio = aObj.getString(_jsonBio);
        _shortName = aObj.getString(_jsonShortName);
        _starter = aObj.getBoolean(_jsonStarter);
        _selectable = aObj.getBoolean(_jsonSelectable);
        _largeImageUrl = aObj.getString(_jsonLargeImageUrl);
        _smallImageUrl = aObj.getString(_jsonSmallImageUrl);
        _wild = aObj.getBoolean(_jsonWild);
        // After reading, the source object has its class key set to the FACTION id, whatever value
        // it held before.
        Entity.writeEntityClass(ENTITYCLASS.FACTION, aObj);
    }

    /**
     * Adds the faction keys and the class id to whatever Entity has already put in aObj.
     */
    private void _serialize(JSONObject aObj, boolean aDeepSerialize) throws JSONException {
        aObj.put(_jsonBio, _bio);
        aObj.put(_jsonShortName, _shortName);
        aObj.put(_jsonStarter, _starter);
        aObj.put(_jsonSelectable, _selectable);
        aObj.put(_jsonLargeImageUrl, _largeImageUrl);
        aObj.put(_jsonSmallImageUrl, _smallImageUrl);
        aObj.put(_jsonWild, _wild);
        Entity.writeEntityClass(ENTITYCLASS.FACTION, aObj);
    }

    @Override
    public void deepSerialize(JSONObject aObj) throws JSONException {
        // Both steps write into the same object with different keys, so neither step overwrites
        // the other.
        super.deepSerialize(aObj);
        _serialize(aObj, true);
    }

    @Override
    public void serialize(JSONObject aObj) throws JSONException {
        super.serialize(aObj);
        _serialize(aObj, false);
    }
}
