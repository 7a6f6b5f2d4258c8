/*
 * Wraps one row of the chat list: either a group chat room, built from a display label, room
 * address and image URL, or a roster contact, built from a Smack RosterEntry. Contact rows take
 * their label, friend flag and last-message time from GSOChatProvider when constructed. Icon and
 * last-message text are looked up again each time they are read. compareTo puts group chats ahead
 * of contacts and newer conversations first.
 */
package com.renladex.gsoclient.Chat;

import com.renladex.gsoclient.Data.GSODataUtils;
import com.renladex.gsoclient.R;

import java.util.Date;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.Presence;

public class RosterEntryItem
{
	private static final String tag = "GSOChat";
	
	private Roster _roster = null;
	private RosterEntry _entry = null;	
	private String _text = "";
	private String _name;
	private boolean _isContact = false;
	private boolean _isMUC = false;
	private String _image = ""; // image URL for group chats
	/**
	 * One millisecond past the epoch, so rows with no recorded message sort after rows that have a
	 * real message time.
	 */
	private Date _lastMessage = new Date(1);
	
	public RosterEntryItem(Roster r, String text, String name, String image){
		_roster = r;
		_entry = null;
		_name = name;
		_text = text;
		_isContact = false;
		_isMUC = true;
		_image = image;
	}
	
	public RosterEntryItem(Roster r, RosterEntry re)
	{
		_roster = r;
		_entry = re;
		_name = re.getUser();
		// The label is the part of the address before '@', so 'bob@host' shows as 'bob'.
		_text = XMPPUtils.accountName(_name);
		_isContact = GSOChatProvider.getInstance().isFriend(_name);	
		_isMUC = false;
		
		MessageText mt = GSOChatProvider.getInstance().lastMessageForUser(_name);
		if (mt != null){
			_lastMessage = mt.timestamp();
		}
	}
	
	public boolean isContact() 
	{
		return _isContact;
	}

	public String text() 
	{
		return _text;
	}
	
	/**
	 * Returns a drawable id. It returns 0 only for a group chat with a non-empty image URL, which
	 * tells the caller to load the bitmap from mucImage(). Contact icons read the current presence
	 * from the roster, so they change without rebuilding the item.
	 */
	public int image()
	{
		int r = 0;
		
		if (_isContact){
			Presence presence = _roster.getPresence(_entry.getUser());
			if (presence.isAvailable())
			{
				r = R.drawable.online; 
			} 
			else 
			{
				r = R.drawable.offline;
			}
		} else {
			if (_isMUC){
				// 0 means the image is loaded from mucImage()
				if (_image.length() == 0){
					r = R.drawable.icon;
				}
			} else {
				r = R.drawable.notacontact;
			}
		}		
		
		return r;
	}	
	
	public String mucImage() 
	{
		return _image;
	}
	
	public String lastMessage() 
	{
		MessageText mt = GSOChatProvider.getInstance().lastMessageForUser(_name);
		return (mt == null) ? "" : GSODataUtils.dateToShortString(mt.timestamp()) + " - " + mt.message();
	}
	
	public RosterEntry entry()
	{
		return _entry;
	}
	
	public boolean isMUC()
	{
		return _isMUC;
	}
	
	public String name()
	{
		return _name;
	}
	
	public Date lastMessageDate()
	{
		return _lastMessage;
	}
	
	/**
	 * Group chats come first: false sorts below true, which is why the operands are swapped. Ties
	 * are then ordered by lastMessageDate, newest first. Two group chats both keep the default
	 * date and compare equal.
	 */
	public int compareTo(RosterEntryItem obj)
	{
		int res = Boolean.valueOf(obj.isMUC()).compareTo(Boolean.valueOf(_isMUC));
		if (res == 0){
			res = obj.lastMessageDate().compareTo(lastMessageDate());			
		}
		return res;
	}
	
}
