/*
 * Holds one chat line (sender name, text, time, error and unread flags, a bare JID and a
 * conversation key) and converts it to and from a JSON object. The display name is always derived
 * from the name through XMPPUtils.accountName, whether the name comes from a constructor, setName
 * or parse.
 */
package com.renladex.gsoclient.Chat;

import com.renladex.gsoclient.Data.IJSONSerializer;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageText implements IJSONSerializer {

	/**
	 * JSON keys shared by parse and serialize; renaming one stops saved histories from reading
	 * back that field.
	 */
	private static String _jsonBareID = "barejid";
	private static String _jsonName = "name";
	private static String _jsonMessage = "message";
	private static String _jsonTimestamp = "timestamp";
	private static String _jsonIsError = "iserror";
	private static String _jsonUnread = "unread";
	
	private String _bareJid;
	
	public String bareJid() {
		return _bareJid;
	}
	
	public void setBareJid(String jid) {
		_bareJid = jid;
	}
	
	private String _name;
	public String name() {
		return _name;
	}
	public void setName(String name) {
		_name = name;
		_friendlyName = XMPPUtils.accountName(name);
	}
	
	private String _friendlyName;
	public String friendlyName() {
		return _friendlyName;
	}
	
	private String _message;
	public String message() {
		return _message;
	}
	public void setMessage(String message) {
		_message = message;
	}
	
	private boolean _isError;
	public boolean isError() {
		return _isError;
	}
	public void setIsError(boolean isError) {
		_isError = isError;
	}
	
	private Date _timestamp;
	public Date timestamp()
	{
		return _timestamp;
	}
	public void setTimestamp(Date d) {
		_timestamp = d;
	}
	
	private String _conversation;
	public String conversation() {
		return _conversation;
	}
	
	public void setConversation(String conv) {
		_conversation = conv;
	}
	
	/**
	 * New messages start unread; only setRead clears the flag, and parse restores the saved value.
	 */
	private boolean _unread = true;
	public boolean unread() {
		return _unread;
	}
	
	public void setRead() {
		_unread = false;
	}
	
	public MessageText() {}
	
	public MessageText(String bareJid, String name, String message, boolean isError, Date timestamp) {
		_bareJid = bareJid;
		_name = name;
		_message = message;
		_timestamp = timestamp;
		_friendlyName = XMPPUtils.accountName(name);
		_isError = isError;
	}
	
	public MessageText(String bareJid, String name, String message) {
		// The timestamp is the time of construction, not a time taken from the server.
		this(bareJid, name, message, false, new Date());
	}
	
	public MessageText(String bareJid, String name, String message, boolean isError) {
		this(bareJid, name, message, isError, new Date());
	}

	@Override
	public void parse(JSONObject obj) throws JSONException {
		// bareJid, isError and unread are optional when reading, so JSON lacking them still
		// parses, with unread then false, unlike a new object; a missing name, message or
		// timestamp throws JSONException.
		_bareJid = obj.optString(_jsonBareID);
		_name = obj.getString(_jsonName);
		_friendlyName = XMPPUtils.accountName(_name);
		_message = obj.getString(_jsonMessage);
		_timestamp = new Date(obj.getLong(_jsonTimestamp));
		_isError = obj.optBoolean(_jsonIsError, false);
		_unread = obj.optBoolean(_jsonUnread, false);		
	}

	@Override
	public void deepSerialize(JSONObject obj) throws JSONException {
		// The object has no nested objects, so the deep form is the same as serialize.
		serialize(obj);
	}

	@Override
	public void serialize(JSONObject obj) throws JSONException {
		// The conversation key is not written, so it is null after a save and parse; the timestamp
		// is stored as epoch milliseconds.
		obj.put(_jsonBareID, _bareJid);
		obj.put(_jsonName, _name);
		obj.put(_jsonMessage, _message);
		obj.put(_jsonTimestamp, _timestamp.getTime());
		obj.put(_jsonIsError, _isError);
		obj.put(_jsonUnread, _unread);
	}
}
