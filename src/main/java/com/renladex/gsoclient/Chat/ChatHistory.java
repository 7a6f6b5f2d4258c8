package com.renladex.gsoclient.Chat;

import android.content.Context;
import android.util.Log;

import com.renladex.gsoclient.ClientUI.GSOClient;
import com.renladex.gsoclient.Data.GSODataUtils;
import com.renladex.gsoclient.Data.IJSONSerializer;
import com.renladex.gsoclient.Data.MyCharacter;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//=======================================================================================
//
// ChatHistory - stores a log of conversation messages
//
//=======================================================================================

public class ChatHistory extends ArrayList<MessageText> implements IJSONSerializer {

	//-----
	// Private data
	//-----
	
	private static final long serialVersionUID = 5494887803273135301L;
	
    private static final String tag = "GSOChat";
    
	/**
	 * Cap on stored messages; once full, each add drops the oldest first.
	 */
	private final int MAX_HISTORY = 100;
	
	private String _name = null;
	
	private Context _context = null;
	
	private static String _jsonItems = "items";
	
	//-----
	// Construction
	//-----

	public ChatHistory(Context context, String name)
	{
		_name = name;
		_context = context;
		
		// Loads at construction, so the file chosen depends on whether log-in has produced a
		// character yet.
		loadHistory();
	}
	
	//-----
	// Add to the history
	//-----
	
	public void addToHistory(MessageText mt)
	{
		// tag the message with our name
		mt.setConversation(_name);
		
		// save at most MAX_HISTORY entries
		if (size() == MAX_HISTORY) {
			// Index 0 is the oldest; with 100 stored, the 101st add removes the first.
			remove(0);
		}
		
		add(mt);
	}
	
	//-----
	// Get the last message in the history
	//-----
	
	public MessageText getMostRecentMessage()
	{
		return size() > 0 ? get(size() - 1) : null;
	}
	
	//-----
	// Set history to read
	//-----
	
	public void setRead() 
	{
		// Mark our history as all read
		for (MessageText mt: this) {
			mt.setRead();
		}
		
		// An empty history passes null here.
		GSOChatProvider.getInstance().updateLastMessage(getMostRecentMessage());
		GSOChatProvider.getInstance().broadcastUnreadMessageStatusChanged();
	}
	
	//-----
	// Load history from a file
	//-----
	
	private boolean _loadHistory(String prefix)
	{
			// The app's own files, whatever the external storage.
			// Example: prefix "hero_" and name "pal" give "hero_pal.json".
			String fname = prefix + _name + ".json";
			return _loadHistoryFromFile(fname, true);
	}

	private boolean _loadHistoryFromFile(String fname, boolean convertIfNeeded)
	{
		boolean ret = false;
		
		try {
			Log.i(tag, "Loading history from " + fname);
			
			// openFileInput throws FileNotFoundException for a missing file, so the catch below
			// handles that case.
			FileInputStream in = _context.openFileInput(fname);

			if (in != null) {
				String messages = GSODataUtils.readStringFromStream(in);
				in.close();

				JSONObject obj = new JSONObject(messages);
				// Appends through addToHistory, so the cap and conversation name apply to loaded
				// messages.
				this.parse(obj);
				
				ret = true;
			}
			else if (convertIfNeeded) {
				ret = _convertHistory(fname);
			}
		}
		catch (FileNotFoundException e) {
			// This is expected when there is no history yet; try the old name
			if (convertIfNeeded) {
				// The retry passes false, so the old-name lookup happens at most once.
				ret = _convertHistory(fname);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;		
	}
	
	private boolean _convertHistory(String name)
	{
		// try to read with the old name
		String fname = name.replace("chat.host.example", "old-chat.host.example");
		// If the name lacks the host text, replace leaves it unchanged and the same file is tried
		// again.
		return _loadHistoryFromFile(fname, false);
	}
	
	public void loadHistory()
	{
		boolean gotPrefixHistory = false;
		
		MyCharacter me = GSOClient.getInstance().myCharacter();
		if (me == null) {
			// If we don't yet have a character (log-in not complete yet),
			//  then we can't look for character-name-specific name, so result with
			//  the generic version
		}
		else {			
			// load history from a file named <character>_<partner>.json
			gotPrefixHistory = _loadHistory(me.name() + "_");
		}
		
		// Falls back to the unprefixed file when there is no character or its file failed to load.
		if (!gotPrefixHistory) {
			// load history from a file named <partner>.json
			_loadHistory("");
		}
	}
	
	//-----
	// Save our history to persistent storage
	//-----
	
	public void saveHistory()
	{
			// The app's own files, whatever the external storage.
			// serialize to JSON

			JSONObject obj = new JSONObject();
	
			try {
				serialize(obj);
			} catch (JSONException e1) {
				e1.printStackTrace();
				// A serialization failure aborts the save and leaves any existing file untouched.
				return;
			}
			
			String prefix = "";
			
			MyCharacter me = GSOClient.getInstance().myCharacter();
			if (me == null) {
				// If we don't yet have a character (log-in not complete yet),
				//  then we can't use a character-name-specific name, so save
				//  the generic version
			}
			else {						
				// save history to a file named <character>_<partner>.json
				prefix = me.name() + "_";
			}
	    	
			// write the history file
			try {
	    		String fname = prefix + _name + ".json";
	    		// MODE_PRIVATE replaces any existing file with the full current history.
	    		FileOutputStream fos = _context.openFileOutput(fname, Context.MODE_PRIVATE);
				try {
					// getBytes uses the platform default charset, UTF-8 on Android.
					fos.write(obj.toString().getBytes());		
				} finally {
					fos.close();
				}
			} 
			catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
	}
	
	
	
	//-----
	// JSON helpers
	//-----

	
	@Override
	public void parse(JSONObject obj) throws JSONException {
		// Throws if "items" is missing or not an array; items parsed before a failure stay in the
		// list.
		JSONArray jsonItems = obj.getJSONArray(_jsonItems);
		
		if (jsonItems != null) {
			
			for (int i = 0; i < jsonItems.length(); i++) {
			
				JSONObject o = jsonItems.getJSONObject(i);
				MessageText mt = new MessageText();
				
				mt.parse(o);
				
				// add to our history
				addToHistory(mt);
			}
		}
	}

	@Override
	public void deepSerialize(JSONObject obj) throws JSONException {
		serialize(obj);
	}

	@Override
	public void serialize(JSONObject obj) throws JSONException {
		
		JSONArray objItems = new JSONArray();
		 
		for (MessageText mt: this) {
			JSONObject o = new JSONObject();
			mt.serialize(o);
			objItems.put(o);
		}
		 
		// Stored under the same key parse reads back.
		obj.put(_jsonItems, objItems);
		 
	}

}
