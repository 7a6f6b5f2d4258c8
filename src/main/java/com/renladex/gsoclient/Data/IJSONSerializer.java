package com.renladex.gsoclient.Data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Objects that read themselves from, and write themselves into, a JSONObject.
 */
public interface IJSONSerializer {
	public void parse(JSONObject obj) throws JSONException;
	
	// Serialize into a format recognized by parse
	public void serialize(JSONObject obj) throws JSONException;
	
	// Serialize everything, including child members
	public void deepSerialize(JSONObject obj) throws JSONException;
}
