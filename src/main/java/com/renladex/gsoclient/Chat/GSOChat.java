package com.renladex.gsoclient.Chat;

import android.util.Log;

import com.renladex.gsoclient.ClientUI.GSOClient;
import com.renladex.gsoclient.Data.MyCharacter;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * Holds either one Smack Chat or one joined MultiUserChat for a ConversationActivity, with the
 * listeners that feed messages back to it.
 */
public class GSOChat {
	private static final String tag = "GSOChat";
	
	private ConversationActivity _activity = null;
	private MessageListener	_messageListener = null;		// Listen for messages after createChat()
	private ChatManagerListener	_chatManagerListener = null;	// Listen for new chats created elsewhere, so we can set a MessageListener on them
	private ChatManager _chatManager = null;
	private Chat _chat = null;
	
	private String _recipient = null;
	private boolean _isMUC = false;
	private String _me = null;

	private MultiUserChat _muChat = null;
	private PacketListener _muChatListener = null;
	
    public void createChat(String recipient, ConversationActivity activity) {
    	createChat(recipient, activity, false);
    }
    
    public void createMUC(String mucRoom, ConversationActivity activity) {
    	createChat(mucRoom, activity, true);
    }
    
    /**
     * Stores the target and joins or opens the chat immediately.
     */
    public void createChat(String recipient, ConversationActivity activity, boolean isMUC) {
		_activity = activity; 
		_recipient = recipient;
		_isMUC = isMUC;
		resumeChat();
    }
    
    /**
     * Detaches listeners, leaves the room and drops every reference, so the next resumeChat builds
     * fresh listeners and joins again. Calling it twice does nothing more.
     */
    public void pauseChat() {
    	if (_chat != null) {
    		if (_messageListener != null)
    			_chat.removeMessageListener(_messageListener);
    		_messageListener = null;
    		_chat = null;
    		if (_chatManagerListener != null)
    			_chatManager.removeChatListener(_chatManagerListener);
    		_chatManagerListener = null;
    		_chatManager = null;
    	}
    	if (_muChat != null) {
    		if (_muChatListener != null)
    			_muChat.removeMessageListener(_muChatListener);
    		_muChatListener = null;
    		try {
    			_muChat.leave();
    		} catch (IllegalStateException e) {	// the connection has dropped, and the room with it
    			e.printStackTrace();
    		}
    		_muChat = null;
    	}
    }
    
    public void resumeChat() {
    	// Without the player's character, no room is joined and sendMessage drops everything.
    	if (_isMUC == true) {
    		MyCharacter me = GSOClient.getInstance().myCharacter();
    		if (me != null) {
    			_me = me.name();
    			// Room names are lowercase without whitespace
    			if (_recipient != null)
    				_recipient = _recipient.toLowerCase().replaceAll("\\s", "");
	            if (_recipient != null) {
	            	Log.i(tag,"Joining MUC room " + _recipient + " as " + _me);
	            	_muChat = new MultiUserChat(GSOChatProvider.getInstance().getXMPPConnection(), _recipient);
	            	try {
						_muChat.join(_me);
						// The listener is attached only after a successful join. On failure
						// pauseChat clears _muChat so nothing is sent to an unjoined room.
						_muChat.addMessageListener(setupMUChatListener());
					} catch (XMPPException e) {
						e.printStackTrace();
						pauseChat();
					}
	            }
    		}
    	} else {
    		// Get the chat manager from the XMPP connection
            _chatManager = GSOChatProvider.getInstance().getXMPPConnection().getChatManager();
            // Create the chat with a message listener:
            if (_recipient != null) {
            	Log.i(tag,"Creating a chat with " + _recipient);
                _chat = _chatManager.createChat(_recipient, setupMessageListener());
                // And set up a chat manager listener
                _chatManager.addChatListener(setupChatManagerListener()); 
            }
    	}
    }
    
    protected MessageListener setupMessageListener() {
    	if (_messageListener == null) {
	    	_messageListener = new MessageListener() {
	    		public void processMessage(Chat chat, Message message) {
	    			Log.i(tag,"MessageListener got a message: " + message.getBody());
	    			// Messages without a body are ignored entirely.
	    			if (message.getBody() != null) {
	    				GSOChatProvider.getInstance().processMessage(message);
		    			if (_activity != null) {
			    	    	// Strips the resource, e.g. "ann@host/phone" becomes "ann@host".
			    	    	String from = StringUtils.parseBareAddress(message.getFrom());
		    				MessageText mt = new MessageText(message.getPacketID(), from, message.getBody());
		    				_activity.newMessage(mt);
		    			}
	    			}
	    		}};
    	}
    	return _messageListener;
    }
    
    protected ChatManagerListener setupChatManagerListener() {
    	if (_chatManagerListener == null)
    	{
	    	_chatManagerListener = new ChatManagerListener() {
	
	    		public void chatCreated(Chat chat, boolean locally) {
	    			// Locally created chats already received the listener in resumeChat; of the
	    			// others only those with our recipient belong to this conversation.
	    			if (!locally && StringUtils.parseBareAddress(chat.getParticipant()).equalsIgnoreCase(_recipient))
	    			{
	    		        chat.addMessageListener(setupMessageListener());
	    			}
	    			
	    		}};
    	}
    	return _chatManagerListener;
    }  
    
    protected PacketListener setupMUChatListener() {
    	if (_muChatListener == null) {
    		_muChatListener = new PacketListener() {

				public void processPacket(Packet packet) {
	    			Log.i(tag,"MUC Packet filter received: " + packet.toXML());
	    			// Relies on the room's message listener delivering only Message packets.
	    			Message message = (Message) packet;
	    			Log.i(tag,"MUC listener got a message: " + message.getBody());
	    	    	String from = XMPPUtils.groupChatFrom(message.getFrom()); 
	    	    	Log.i(tag,"MUC listener sees this is from " + from + " - processing...");
	    			if (_activity != null) {
	    				Log.i(tag,"Ready to call our activity");
	    				// The room echoes our own messages back; _sendMessage already added the
	    				// local copy, so they are skipped here.
	    				if (from.equalsIgnoreCase(_me) == false) {	
		    				MessageText mt = new MessageText(message.getPacketID(), from, message.getBody());
		    				_activity.newMessage(mt);
	    				}
	    			} else {
	    				Log.i(tag,"Whoops, our activity is null!");
	    			}
    				// Every room message reaches the provider, including our own and those
    				// arriving while no activity is attached.
    				GSOChatProvider.getInstance().processMessage(message);
    			}};
    	}
    	return _muChatListener;
    }
    
    /**
     * Sends to whichever chat is open. Returns false when nothing was sent: while paused, with no
     * room joined, or when the connection has dropped.
     */
    public boolean sendMessage(String message) {
    	boolean sent = false;
		if (_chat != null) {
			try {
				_chat.sendMessage(message);
				sent = true;
			} catch (XMPPException | IllegalStateException e) {	// Smack: not connected
				e.printStackTrace();
			}
		}
		
		if (_muChat != null) {
			try {
				_muChat.sendMessage(message);
				sent = true;
			} catch (XMPPException | IllegalStateException e) {
				e.printStackTrace();
			}
		}
		return sent;
    }
}
