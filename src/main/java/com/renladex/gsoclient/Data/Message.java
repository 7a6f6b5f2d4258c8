/*
 * A message entity that holds text and an image URL on top of the inherited id and name. parse and
 * the two serialize methods add the keys "message" and "image" after the base fields. equals and
 * hashCode use the id alone, while deepCompareTo also orders by text and then by URL.
 */
package com.renladex.gsoclient.Data;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Message extends Entity {
	private static String _jsonMessage      = "message";
	private static String _jsonImageUrl      = "image";
	
	protected String _message;
	protected String _imageUrl;
	
	public String message() {
		return _message;
	}
	
	public String imageUrl() {
		return _imageUrl;
	}

	
	/**
	 * Leaves the text and URL null until parse fills them.
	 */
	public Message() {
		_entityClass = EntityClasses.ENTITYCLASS.MESSAGE;
	}
	
	public Message(long id, String userId, String message, String imageUrl) {
		super(id, userId);
		_entityClass = EntityClasses.ENTITYCLASS.MESSAGE;
		_message  = message;
		_imageUrl = imageUrl;
	}
	
	public Message(Message other) {
		this(other.id(), other.name(), other.message(), other.imageUrl());
	}
	
	@Override
	public String toString() {
		return name();
	}
	
	@Override
    public boolean equals(Object o)
    {
		boolean isEqual = true;
		
		if (o != this) {
	        // Null is not an instance, so equals(null) is false; the same object is equal without
	        // further checks.
	        if (!(o instanceof Message)) {
	        	isEqual = false;
	        } else {
				Message message = (Message)o;
				
				if (message.id() != this.id())
					isEqual = false;
	        }
        }
        
        return isEqual;
    }
	 @Override 
	 public int hashCode() 
	 {
		 // Derived from the id only, so messages that are equal by id share a hash.
		 return (int)(id() & 0xFFFFFFFF);
	 }
	 
	 public int deepCompareTo(Message that) {
			// Work our way down the sort order in order of stability
			long res = super.deepCompareTo(that);
			if (res == 0)
				res = this.message().compareTo(that.message());
			if (res == 0)
				res = this.imageUrl().compareTo(that.imageUrl());

			// Clamps the result to -1, 0 or 1; for example, equal base fields with messages "abc"
			// and "abd" give -1.
			return (res > 0 ? 1 : (res < 0 ? -1 : 0));
		}
	 
	public void parse(JSONObject obj) throws JSONException {
		super.parse(obj);

		// getString throws JSONException when either key is absent, so both fields are required.
		_message = obj.getString(_jsonMessage);	
		_imageUrl = obj.getString(_jsonImageUrl);
		
		Log.d("MyCharacter", "Got message " + this._name);
		
		writeEntityClass(EntityClasses.ENTITYCLASS.MESSAGE, obj);
	}
	
	private void _serialize(JSONObject obj, boolean deep) throws JSONException {
		obj.put(_jsonMessage, _message);
		obj.put(_jsonImageUrl, _imageUrl);
		
		writeEntityClass(EntityClasses.ENTITYCLASS.MESSAGE, obj);
	}
	
	// Deep Serialize
	public void deepSerialize(JSONObject obj) throws JSONException {
		super.deepSerialize(obj);
		_serialize(obj, true);
	}
	
	// Serialize for parsing
	public void serialize(JSONObject obj) throws JSONException {
		super.serialize(obj);
		_serialize(obj, false);
	}
}
