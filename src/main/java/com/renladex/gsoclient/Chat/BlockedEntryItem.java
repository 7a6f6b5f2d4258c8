/*
 * Pairs a blocked privacy-list item with the display name shown for it, and orders entries by that
 * name so that a list of them can be sorted alphabetically.
 */
package com.renladex.gsoclient.Chat;

import org.jivesoftware.smack.packet.PrivacyItem;

public class BlockedEntryItem {

	//-----
	// Private data
	//-----
	
	private PrivacyItem _pi = null;
	private String _name = "";
	
	//-----
	// Construction
	//-----
	
	public BlockedEntryItem(PrivacyItem pi, String name)
	{
		_pi = pi;
		_name = name;
	}
	
	//-----
	// Accessors
	//-----
		
	public PrivacyItem item()
	{
		return _pi;
	}
	
	public String name()
	{
		return _name;
	}
	
	//-----
	// Object sorting support
	//-----

	public int compareTo(BlockedEntryItem obj)
	{
		// Case-sensitive String ordering; a null name passed to the constructor would throw here.
		return name().compareTo(obj.name());
	}
	
}
