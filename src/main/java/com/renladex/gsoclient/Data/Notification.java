/*
 * Represents a timestamped message with an optional map position, parsed from and serialized to
 * JSON. Equality and hashing use the entity id alone, while deepCompareTo compares the message and
 * time. A missing time is written as no key and read back as null; the position is stored as
 * integer microdegrees, 0 when absent.
 */
package com.renladex.gsoclient.Data;

import com.google.android.maps.GeoPoint;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Notification extends Entity {
		
	private static String _jsonMessage = "message";
	private static String _jsonTime = "time";
	private static String _jsonLocLat = "lat";
	private static String _jsonLocLng = "lng";

	protected String _message;
	protected Date _time;
	protected GeoPoint _location = null;

	public Notification()
	{
		super();
		_entityClass = EntityClasses.ENTITYCLASS.NOTIFICATION;
	}
	
	
	public String message(){ return _message; }
	public Date	time(){ return _time; }
	public GeoPoint location() { return _location; }
	

	public Notification(long id, String message, Date time, GeoPoint loc)
	{
		this();
		_id = id;
		_message = message;
		_time = time;
		_location = loc;
	}
	
	public Notification(Notification n)
	{
		this(n.id(), n.message(),n.time(),n.location());
	}


	@Override
	public String	toString()
	{
		// An empty string when no time is set.
		return _time != null ? _time.toLocaleString() : "";
	}

	
	@Override
	public boolean equals(Object o) {
	    if (o == this) {
	        return true;
	    }
	    if (!(o instanceof Notification)) {
	        return false;
	    }
	    Notification n = (Notification) o;
	    return n.id() == id();
	}
	
	@Override
	public int hashCode() {
	    // The cast keeps the low 32 bits of the id: ids 5 and 0x100000005 hash alike, which fits
	    // equals because it compares ids only.
	    return (int) (id() & 0xFFFFFFFFFFFFFFFFL);
	}
	/**
	 * Deep compare of Notification instances.
	 * Note that this applies to the underlying data, and not the ID
	 * Use "equals" to compare ID
	 */
	public int deepCompareTo(Notification that) {
        long res = super.deepCompareTo(that);
        if (res == 0) res = message().compareTo(that.message());
        // Both times must be non-null here, so a notification parsed without a time cannot be
        // deep-compared.
        if (res == 0) res = time().compareTo(that.time());
        return res > 0 ? 1 : res < 0 ? -1 : 0;
    }
	
	@Override
	public void parse(JSONObject obj) throws JSONException
	{
		// Parse abstract Entity
		super.parse(obj);
		_message = obj.getString(_jsonMessage);
		String timeString = obj.optString(_jsonTime);
		// optString gives "" for a missing key, so an omitted time becomes null; a malformed one
		// is rethrown as a JSONException.
		if ("".equals(timeString))
		{
			_time = null; 
		}
		else
		{
			try 
			{
				_time = GSODataUtils.stringToDate(timeString);
			} 
			catch (ParseException e) 
			{
				throw new JSONException("Error parsing notification date");
			}
		}
		// Coordinates are integer microdegrees, e.g. 51.5 degrees stored as 51500000; a missing
		// key yields 0.
		int lng = obj.optInt(_jsonLocLng);
		int lat = obj.optInt(_jsonLocLat);
		_location = new GeoPoint(lat,lng);
		if (_location == null)
		{
			throw new JSONException("Could not create GeoPoint for our location");
		}
	
		
		writeEntityClass(EntityClasses.ENTITYCLASS.NOTIFICATION,obj);

	}

	private void _serialize(JSONObject obj, boolean deep) throws JSONException
	{
		obj.put(_jsonMessage,_message);
		// The time key is left out when null, which parse reads back as null.
		if (_time != null)
		{
			obj.put(_jsonTime,GSODataUtils.dateToString(_time));
		}
		int lng = 0;
		int lat = 0;
		if (_location != null)
		{
			lng = _location.getLongitudeE6();
			lat = _location.getLatitudeE6();
		}
		obj.put(_jsonLocLat, lat);
		obj.put(_jsonLocLng, lng);

		writeEntityClass(EntityClasses.ENTITYCLASS.NOTIFICATION,obj);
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
