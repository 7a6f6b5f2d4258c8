/*
 * Wraps one Smack XMPP connection shared by the whole app through getInstance. Most public calls
 * first run getXMPPConnection, which logs in again on demand; on a new login it accepts all
 * subscription requests, adds the chat-message and privacy listeners, and starts loading each
 * roster contact's latest saved message. Incoming chat messages pass from the packet listener
 * through processMessage into the last-message map and, when the user is not viewing that chat,
 * into the saved ChatHistory. Roster edits, privacy-list changes and new messages are reported to
 * the app as broadcast intents. Blocking uses one named privacy list, made the default when first
 * created.
 */
package com.renladex.gsoclient.Chat;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.renladex.gsoclient.ClientUI.GSOClient;
import com.renladex.gsoclient.ClientUI.GSOCredentials;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.PrivacyList;
import org.jivesoftware.smack.PrivacyListListener;
import org.jivesoftware.smack.PrivacyListManager;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.PrivacyItem;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;

public class GSOChatProvider {
	/**
	 * Intent actions this class broadcasts through GSOClient; each is sent with no extras, so a
	 * receiver learns only that something changed and must query the provider again.
	 */
	public static String NEW_MESSAGE_NOTIFICATION = "com.renladex.gsoclient.newmessage";
	public static String ROSTER_CHANGE_NOTIFICATION = "com.renladex.gsoclient.rosterchanged";
	public static String UNREAD_MESSAGE_STATUS_CHANGE = "com.renladex.gsoclient.unreadmessagestatuschange";
	public static String PRIVACY_CHANGE_NOTIFICATION = "com.renladex.gsoclient.privacychanged";

	private static final String tag = "GSOChat";
	
	/**
	 * Created on the first getInstance call and then kept for the life of the process.
	 */
	private static GSOChatProvider _singleton = null;
	public static GSOChatProvider getInstance() {
		if (_singleton == null) {
			_singleton = new GSOChatProvider();
		}
		
		return _singleton;
	}
	
	// Connection state
	private XMPPConnection _connection = null;
	/**
	 * Set by the chat screen so processMessage can ask whether the sender's chat is open; while it
	 * is null, every incoming message counts as unread.
	 */
	private ConversationActivity _activity = null;
	// Used under this provider's lock: the connection's listener thread writes it too.
	private HashMap<String, MessageText> _lastMessages = new HashMap<String, MessageText>();
	
	/**
	 * Always tears down any existing connection first, so this forces a fresh login. The cache is
	 * replaced before setup, so the messages and loads of the new connection go into the new map.
	 */
	public void connect() {
		disconnect();
		Log.i(tag, "connect()");
		_lastMessages = new HashMap<String, MessageText>();
		getXMPPConnection();
	}
	
	public void disconnect() {
		Log.i(tag, "disconnect()");
		// The field is cleared even when disconnect throws, so the next getXMPPConnection starts a
		// new connection instead of reusing the old one.
		if (_connection != null) {
			try {
				_connection.disconnect();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			_connection = null;
		}
	}
	
	public XMPPConnection getXMPPConnection() {
		// A dropped connection is discarded so the block below makes a new connect and login
		// attempt rather than handing back a dead connection.
		if (_connection != null && !_connection.isConnected()) {
			_connection = null;
		}
		if (_connection == null) {
			_connection = createXMPPConnectionAndLogin();

			// Listener and cache setup run only here, once for each new logged-in connection, so
			// nothing is registered twice on the same connection.
			if (_connection != null && connected()) {
				Roster roster = _connection.getRoster();
				if (roster != null) {
					roster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
				}
				setupPacketListener(_connection);
				_privacyListener = null;	// each connection has a privacy list manager of its own
				setupPrivacyListener();
				readLastMessages();
			}
		}

		return _connection;
	}
	
	/**
	 * Does nothing when no connection exists yet; unlike most public methods here it never starts
	 * a login.
	 */
	public void setAvailable(Presence.Type available) {
		if (_connection != null) {
			setAvailable(available, _connection);
		}
	}
	
	private void setAvailable(Presence.Type available, XMPPConnection connection) {
		Presence presence = new Presence(available);
        try {
			connection.sendPacket(presence);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	public boolean connected() {
		// Logged in means a connection exists and the server gave it a user JID; an open
		// connection that failed authentication gives false.
		return(_connection != null && _connection.getUser() != null);
	}
	
	public void reloadRoster() {
		// Called for its side effect of reconnecting when needed; _connection is then read
		// directly.
		getXMPPConnection();
		_connection.getRoster().reload();
	}
	
	public Roster getRoster() {
		getXMPPConnection();

		return _connection.getRoster();
	}
	
	public RosterEntry getRosterEntry(String user) {
		Log.i(tag, "Checking for " + user + " in our roster");
		// Roster keys are matched against the canonical form from XMPPUtils, not the raw argument;
		// a missing roster or entry gives null.
		String canonicalUser = XMPPUtils.canonicizeContact(user);
		getXMPPConnection();
		Roster roster = _connection.getRoster();
		if (roster != null) {
			RosterEntry entry = roster.getEntry(canonicalUser);
			if (entry != null) {
				Log.i(tag, "Found them!");
				return entry;
			}
		}
		
		Log.i(tag, "Couldn't find them.");
		
		return null;
	}
	
	public boolean isFriend(String user) {
		if (user == null) {
			return false;
		}

		String canonicalUser = XMPPUtils.canonicizeContact(user);
		getXMPPConnection();
		Roster roster = _connection.getRoster();
		if (roster != null) {
			RosterEntry entry = roster.getEntry(canonicalUser);
			if (entry != null) {
				Log.i(tag, "Roster type for " + canonicalUser + " = " + entry.getType().toString());
				RosterPacket.ItemStatus status = entry.getStatus();
				Log.i(tag, "Roster subscription status for " + canonicalUser + " = " + (status == null ? "<unavailable>" : entry.getStatus().toString()));
				// Only subscription types to and both count as friends, since then this user
				// receives the contact's presence; from, none and any other type give false.
				switch (entry.getType()) {
				case from:
					break;
				case both:
				case to:
					return true;
				case none:
					break;
				default:
					break;
				}
			}
		}

		return false;
	}
	
	public void addToRoster(String name) {
		getXMPPConnection();
		Roster roster = _connection.getRoster();
		if (roster != null) {
			// The name is lower-cased before it is canonicalised; the roster shows
			// XMPPUtils.accountName of it, and the entry is created with no groups.
			String user = name.toLowerCase();
			user = XMPPUtils.canonicizeContact(user);
			String accountName = XMPPUtils.accountName(user);
			try {
				roster.createEntry(user, accountName, null);
				// The broadcast is sent only after createEntry succeeds; failures are logged and
				// nothing is sent.
				broadcastRosterChanged();
			} catch (XMPPException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void removeFromRoster(RosterEntry re) {
		getXMPPConnection();
		Roster roster = _connection.getRoster();
		if (roster != null) {
			try {
				roster.removeEntry(re);
				broadcastRosterChanged();
			} catch (XMPPException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * A contact not in the roster is a no-op.
	 */
	public void removeFromRoster(String name) {
		RosterEntry re = getRosterEntry(name);
		if (re != null) {
			removeFromRoster(re);
		}
	}
	
	/**
	 * Name of the one privacy list used for blocking; blockContact creates it when missing and
	 * makes it the default list.
	 */
	private static final String _blockedListName = "GSOBlocked";
	
	public PrivacyListManager getPrivacyListManager() {
		getXMPPConnection();
		return PrivacyListManager.getInstanceFor(_connection);
	}
	
	/**
	 * Returns null when the list does not exist on the server or the request fails; blockContact
	 * takes null to mean the list must be created.
	 */
	public PrivacyList getPrivacyList() {
		PrivacyListManager pm = getPrivacyListManager();
		if (pm == null) {
			Log.i(tag, "getPrivacyListManager() returned null!");
		}
		PrivacyList list = null;
		if (pm != null) {
			try {
				list = pm.getPrivacyList(_blockedListName);
			} catch (XMPPException | ClassCastException e) { // Smack casts an error reply without a payload
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}

		return list;
	}
	
	PrivacyListListener _privacyListener = null;
	/**
	 * Registers the listener only once per connection (getXMPPConnection). Both callbacks send the same intent and
	 * ignore the list name and items.
	 */
	public void setupPrivacyListener() {
		if (_privacyListener == null) {
			_privacyListener = new PrivacyListListener() {
				
				@Override
				public void updatedPrivacyList(String arg0) {
					Intent intent = new Intent(PRIVACY_CHANGE_NOTIFICATION);
				    GSOClient.getInstance().sendBroadcast(intent);					
				}
				
				@Override
				public void setPrivacyList(String arg0, List<PrivacyItem> arg1) {
					Intent intent = new Intent(PRIVACY_CHANGE_NOTIFICATION);
				    GSOClient.getInstance().sendBroadcast(intent);
				}
			};
			getPrivacyListManager().addListener(_privacyListener);
		}
	}
	
	public void blockContact(String jid)
	{
		PrivacyListManager pm = getPrivacyListManager();
		PrivacyList list = getPrivacyList();
		// The highest existing order is tracked so the new rule goes after all current ones; for
		// example orders 1 and 3 give the new item order 4, and a missing or empty list gives 1.
		int order = 0;
		ArrayList<PrivacyItem> newList = new ArrayList<PrivacyItem>();
		if (list != null) {
			List<PrivacyItem> listItems = list.getItems();
			if (listItems != null) {
				for (PrivacyItem pi : listItems) {
					if (pi.getOrder() > order) {
						order = pi.getOrder();
					}
					if (pi.getType() == PrivacyItem.Type.jid 
							&& pi.getValue().equalsIgnoreCase(jid)) {
						// Already blocked; nothing to do.
						return;
					}
				}
				
				// All current items are copied in because updating a privacy list replaces it with
				// exactly the items sent.
				newList.addAll(listItems);
			}
		}

		order++;
		// A deny rule (false) of type jid for this address that filters messages, IQs and presence
		// in both directions, so the contact is cut off entirely.
		PrivacyItem item = new PrivacyItem("jid", false, order);
		item.setValue(jid);
		item.setFilterMessage(true);
		item.setFilterIQ(true);
		item.setFilterPresence_in(true);
		item.setFilterPresence_out(true);
		newList.add(item);

		try {
			// A newly created list is also made the default so the server applies it without it
			// being activated.
			if (list == null) {
				pm.createPrivacyList(_blockedListName, newList);
				pm.setDefaultListName(_blockedListName);
			} else {
				pm.updatePrivacyList(_blockedListName, newList);
			}
		} catch (XMPPException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
	
	public void unblockContact(String jid) {
		PrivacyListManager pm = getPrivacyListManager();
		PrivacyList list = getPrivacyList();
		if (list != null) {
			ArrayList<PrivacyItem> newList = new ArrayList<PrivacyItem>();
			// Only the first item whose value matches, ignoring case, is removed; if none match,
			// item stays null, remove(null) changes nothing, and no update is sent.
			newList.addAll(list.getItems());
			PrivacyItem item = null;
			for (PrivacyItem pi : newList) {
				if (pi.getValue() != null && pi.getValue().equalsIgnoreCase(jid)) {
					item = pi;
					break;
				}
			}
			newList.remove(item);

			if (item != null) {
				try {
					pm.updatePrivacyList(_blockedListName, newList);
				} catch (XMPPException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
		}
	}
	

	/**
	 * Also called by processMessage after an unread message is saved.
	 */
	public void broadcastUnreadMessageStatusChanged() {
		Intent intent = new Intent(UNREAD_MESSAGE_STATUS_CHANGE);
	    GSOClient.getInstance().sendBroadcast(intent);
	}
	
	private void broadcastRosterChanged() {
		Intent intent = new Intent(ROSTER_CHANGE_NOTIFICATION);
	    GSOClient.getInstance().sendBroadcast(intent);	    
	}
	
	private XMPPConnection createXMPPConnection() {
		// The host comes from the system property gso.chat.host when it is set, otherwise the
		// default; the service name stays fixed, and 5222 is the standard XMPP client port.
		ConnectionConfiguration connConfig =
                new ConnectionConfiguration(System.getProperty("gso.chat.host", "chat.gameserver.example"), 5222, "chat.gameserver.example");
           XMPPConnection connection = new XMPPConnection(connConfig);
 
           // Connect failures are logged, not thrown; the unconnected object is still returned,
           // and login on it then fails, leaving getUser null.
           try {
				connection.connect();
				Log.i(tag, "Connected to " + connection.getHost());
			} catch (XMPPException ex) {
				Log.e(tag, "Failed to connect to " + connection.getHost());
				Log.e(tag, ex.toString());
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
           
           return connection;
	}
	
	private XMPPConnection createXMPPConnectionAndLogin() {
		XMPPConnection connection = createXMPPConnection();
        GSOCredentials creds = new GSOCredentials(GSOClient.getInstance());
		login(connection, creds);
                
        // A failed login is taken to mean the account does not exist: a second connection
        // registers it and logs in again. If that also fails, the returned connection has no user
        // and connected() reports false.
        if (connection.getUser() == null) {
        	connection.disconnect();
        	connection = createXMPPConnection();
        	registerAccount(connection, creds);
        	login(connection, creds);
        }
     	
        return connection;
	}
	
	private void registerAccount(XMPPConnection connection, GSOCredentials creds) {
		try {
			Log.i(tag, "Registering as " + connection.getUser());
			AccountManager mgr = connection.getAccountManager();
			Map<String, String> map = new HashMap<String, String>();
			// The login goes through XMPPUtils.encodeName exactly as in login, so the registered
			// name and the login name match; no extra account attributes are sent.
			mgr.createAccount(XMPPUtils.encodeName(creds.login()), creds.password(), map);
		} catch (XMPPException ex) {
			Log.e(tag, "Failed to register as " + XMPPUtils.encodeName(creds.login()));
			Log.e(tag, ex.toString());
		} catch (Exception e) {
			Log.e(tag, e.toString());
		}
	}
	
	private void login(XMPPConnection connection, GSOCredentials creds) {
		try {
			connection.login(XMPPUtils.encodeName(creds.login()), creds.password());
			Log.i(tag, "Logged in as " + connection.getUser());
			// Available presence is sent only after a successful login.
			setAvailable(Presence.Type.available, connection);
		} catch (XMPPException ex) {
			Log.e(tag, "Failed to log in as " + XMPPUtils.encodeName(creds.login()));
			Log.e(tag, ex.toString());
		} catch (IllegalStateException ex) {
			Log.e(tag, "Failed to log in as " + XMPPUtils.encodeName(creds.login()));
			Log.e(tag, ex.toString());
		} catch (Exception e) {
			Log.e(tag, e.toString());
		}
	}
	
	public void setConversationActivity(ConversationActivity activity) {
		_activity = activity;
	}
	
	/**
	 * Returns null when nothing has been loaded or received for this conversation.
	 */
	public synchronized MessageText lastMessageForUser(String name) {
		return _lastMessages.get(name);
	}
	
	/**
	 * Keyed by the message's conversation; every stored message triggers NEW_MESSAGE_NOTIFICATION
	 * while the lock is held.
	 */
	public synchronized void updateLastMessage(MessageText mt) {
		if (mt != null) {
			_lastMessages.put(mt.conversation(), mt);
			Intent intent = new Intent(NEW_MESSAGE_NOTIFICATION);
		    GSOClient.getInstance().sendBroadcast(intent);
		}
	}
	
	public void readLastMessages() {
		// Reads _connection directly, so it needs a live connection; it starts one background load
		// for each roster entry.
		Roster roster = _connection.getRoster();
		if (roster != null) {
			Collection<RosterEntry> entries = roster.getEntries();
			for (RosterEntry entry : entries) {
				// Each task reads the contact's saved history off the main thread; results land in
				// onPostExecute on the main thread, in no fixed order.
				new LoadLastMessagesTask().execute(entry.getUser());
			}
		}
	}
	
	/**
	 * Loads one contact's ChatHistory in the background, then stores its most recent message under
	 * the provider's lock. No broadcast is sent, so views see the value only on their next query.
	 */
	private class LoadLastMessagesTask extends AsyncTask<String, Void, Void> {
		private String name;
		ChatHistory _hist = null;
        @Override
        protected Void doInBackground(String... names) {
            name = names[0];
            _hist = new ChatHistory(GSOClient.getInstance(), name);
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
        	if (_hist != null) {
	        	MessageText mt = _hist.getMostRecentMessage();
	        	if (mt != null) {
	        		synchronized (GSOChatProvider.this) {
	        			_lastMessages.put(name, mt);
	        		}
	        	}
        	}
        }
	}
	
	/**
	 * For each conversation whose cached last message is unread, marks both that message and the
	 * saved history read and saves it; conversations already read are not opened, and no broadcast
	 * is sent.
	 */
	public synchronized void setAllMessagesRead() {
		for(String key : _lastMessages.keySet()) {
			if (_lastMessages.get(key).unread()) {
				_lastMessages.get(key).setRead();
				ChatHistory hist = new ChatHistory(GSOClient.getInstance(), key);
				hist.setRead();
				hist.saveHistory();
			}
		}
	}
	
	/**
	 * Only the cached last message of each conversation is checked; an empty cache gives false.
	 */
	public synchronized boolean hasUnreadMessages() {
		for(String key : _lastMessages.keySet()) {
			if (_lastMessages.get(key).unread()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Same as updateLastMessage but stored under the given name instead of the message's
	 * conversation.
	 */
	private synchronized void handleMessageHistory(String name, MessageText mt) {
		if (mt != null) {
			_lastMessages.put(name, mt);
			Intent intent = new Intent(NEW_MESSAGE_NOTIFICATION);
			GSOClient.getInstance().sendBroadcast(intent);
		}
	}
		
    /**
     * Messages without a body are ignored. An unknown sender, other than a room, is added to the
     * roster before the message is handled.
     */
    public void processMessage(Message message) {
            if (message.getBody() != null) {
                    // Process msg.
                    String from = StringUtils.parseBareAddress(message.getFrom());
                    // The sender's bare address, without resource, is used for the roster lookup,
                    // the history and the read check.
                    RosterEntry entry = getRosterEntry(from);
                    if (entry == null && message.getType() != Message.Type.groupchat) {
                    	addToRoster(XMPPUtils.accountName(from));
                    }
                    MessageText mt = new MessageText(message.getPacketID(), from, message.getBody());
					handleMessageHistory(mt.name(), mt);
					// A message counts as read only when the chat screen says this sender's chat
					// is open; it is then cached but not written to history here.
					boolean unread = true;
					if (_activity != null) {
						if (_activity.inChat(from)) {
							unread = false;
						}
					}
					
					if (unread) {
						ChatHistory hist = new ChatHistory(GSOClient.getInstance(), from);
						hist.addToHistory(mt);
						hist.saveHistory();
						broadcastUnreadMessageStatusChanged();
					}
            }
    }
	
	
	private void setupPacketListener(XMPPConnection connection) {
		if (connection != null) {
			// Only messages of type chat pass this filter, which is also why the cast to Message
			// below holds.
			PacketFilter filter = new MessageTypeFilter(Message.Type.chat);
			connection.addPacketListener(new PacketListener() {
	                public void processPacket(Packet packet) {
	                        Message message = (Message) packet;
	                        Log.i(tag, "Packet Listener got a message: " + message.getBody());
	                        processMessage(message);
	                }
	        }, filter);		
		}
	}
}
