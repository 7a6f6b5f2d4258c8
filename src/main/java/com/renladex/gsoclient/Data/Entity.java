/*
 * Base record for game objects, holding a numeric id, a name and an entity class that are read
 * from and written to JSON. Identity is the id alone: equals and hashCode ignore the name and
 * class, and compareTo orders by id, while deepCompareTo breaks id ties by name and then by class.
 * The static peek helpers read the class or id from raw JSON before an object is built, and
 * writeEntityClass stamps the class id that subclasses add when they serialize.
 */
package com.renladex.gsoclient.Data;

import com.renladex.gsoclient.Data.EntityClasses.ENTITYCLASS;

import org.json.JSONException;
import org.json.JSONObject;

public class Entity implements IJSONSerializer {
    protected long _id;
    protected String _name;
    protected ENTITYCLASS _entityClass = ENTITYCLASS.UNKNOWN;

    private static String _jsonID = "id";
    private static String _jsonName = "name";
    private static String _jsonEntityClass = "entityclass";

    public long id() { return _id; }
    public String name() { return _name; }
    public void setName(String aName) { _name = aName; }
    public ENTITYCLASS entityClass() { return _entityClass; }

    public Entity() {}
    public Entity(long aId, String aName) {
        _id = aId;
        _name = aName;
    }

    public Entity(Entity aEntity) {
        this(aEntity.id(), aEntity.name());
    }

    @Override
    public String toString() {
        return _name;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj != this) {
            if (!(obj instanceof Entity)) {
                result = false;
            } else {
                Entity other = (Entity)obj;
                if (other.id() != this._id) {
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
        // ~0L has all 64 bits set, so the mask keeps the whole id and the cast keeps its low 32
        // bits; for example, id 4294967301 (2^32 + 5) hashes to 5.
        return (int) (this._id & ~0L);
    }

    // Slim compare - compares ids only.
    public int compareTo(Entity aEntity) {
        // The argument's id minus the receiver's: with this id 3 and argument id 7 the result is
        // 1, so sorting with this comparison puts larger ids first.
        long cmp = aEntity.id() - this._id;
        return cmp > 0 ? 1 : cmp < 0 ? -1 : 0;
    }

    // Deep compare, compares by id first, then by name, then by entity class.
    public int deepCompareTo(Entity aEntity) {
        long cmp = this.compareTo(aEntity);
        if (cmp == 0) {
            // Calls compareTo on the receiver's name, so that name must be non-null whenever the
            // ids tie.
            cmp = this.name().compareTo(aEntity.name());
        }

        if (cmp == 0) {
            // Class ids are subtracted in the same reversed way, argument minus receiver.
            cmp = aEntity.entityClass().id() - this.entityClass().id();
        }

        return cmp > 0 ? 1 : cmp < 0 ? -1 : 0;
    }

    public static ENTITYCLASS peekEntityClass(JSONObject aObj) throws JSONException {
        long classId = aObj.getLong(_jsonEntityClass);
        ENTITYCLASS result = ENTITYCLASS.fromId(classId);
        // fromId returns null for an id outside the ENTITYCLASS table; that null becomes a
        // JSONException here, so callers of this method never receive a null class.
        if (result == null) {
            throw new JSONException("Invalid entity class!");
        }
        return result;
    }

    public static void writeEntityClass(ENTITYCLASS aClass, JSONObject aObj) throws JSONException {
        aObj.put(_jsonEntityClass, aClass.id());
    }

    public static long peekId(JSONObject aObj) throws JSONException {
        return aObj.getLong(_jsonID);
    }

    public void parse(JSONObject aObj) throws JSONException {
        // The id is required and throws if it is missing. The name and class are optional: a
        // missing class reads as 0, which maps to UNKNOWN, and a class id that matches no constant
        // leaves the class null.
        _id = aObj.getLong(_jsonID);
        _name = aObj.optString(_jsonName);
        _entityClass = ENTITYCLASS.fromId(aObj.optLong(_jsonEntityClass));
    }

    /**
     * Writes the id, and the name only when it is non-null; the class key is left to subclasses
     * such as Faction.
     */
    private void _serialize(JSONObject aObj, boolean aDeepSerialize) throws JSONException {
        aObj.put(_jsonID, _id);
        if (_name != null) {
            aObj.put(_jsonName, _name);
        }
    }

    @Override
    public void deepSerialize(JSONObject aObj) throws JSONException {
        _serialize(aObj, true);
    }

    @Override
    public void serialize(JSONObject aObj) throws JSONException {
        _serialize(aObj, true);
    }
}
