/*
 * Shows one chat conversation: a direct chat with a contact, an anonymous one with no recipient,
 * or a group room, depending on the extras that the launch methods put in the bundle. onCreate
 * reads those extras. onResume binds a fresh ChatHistory to the list, registers with
 * GSOChatProvider, adds a roster listener and opens the GSOChat. onPause undoes the registration
 * and pauses the chat. History edits and list rebinds are posted to _handler so they run in queue
 * order on the thread that built the activity, and onStop posts the save behind them.
 */
package com.renladex.gsoclient.Chat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renladex.gsoclient.ClientUI.GSOActivity;
import com.renladex.gsoclient.ClientUI.GSOClient;
import com.renladex.gsoclient.ClientUI.GSOUtils;
import com.renladex.gsoclient.Data.GSODataImageProvider;
import com.renladex.gsoclient.R;

import java.util.Collection;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;

public class ConversationActivity extends GSOActivity {
	
	private static final String tag = "GSOChat";

	/**
	 * Bundle keys written by the launch methods and read back in onCreate; a renamed key must
	 * change on both sides.
	 */
	private static final String RECIPIENT = "to";
	private static final String MUC = "muc";
	private static final String IMAGE = "image";
	private static final String CHANNEL = "channel";
	
	private EditText _chatInput; 
	private ListView _list;
    private ChatHistory _history = null;
	/**
	 * Created with the activity, so it is bound to the UI thread; every posted history update runs
	 * there one after another.
	 */
	private Handler	_handler = new Handler();
	
	private String _recipient	= null;
	private String _recipientFriendlyName	= null;
	private RosterListener	_rosterListener	= null;
	private MessageListAdapter _aa 		= null;
    private MessageText	_lastMessage = null;
    
    GSOChat	_chat = new GSOChat();
    
    private boolean _isMUC = false;
    private Bitmap _image = null;
    private String _channel = "";
	
	/**
	 * A contact without "@" is canonicized later in handleRecipient, so a bare name is accepted
	 * here.
	 */
	public static void launchConversation(Activity from, Context c,	String contact) {
		Bundle bundle = new Bundle();
		bundle.putString(RECIPIENT, contact);
		bundle.putBoolean(MUC, false);
		GSOUtils.LaunchActivity(from, c, ConversationActivity.class, bundle);
	}
    
	/**
	 * No recipient is stored, so onCreate leaves _recipient null, the contact views are hidden and
	 * sendMessage only logs.
	 */
	public static void launchAnonymousConversation(Activity from, Context c) {
		Bundle bundle = new Bundle();
		bundle.putBoolean(MUC, false);
		GSOUtils.LaunchActivity(from, c, ConversationActivity.class, bundle);
	}
	
	/**
	 * imagePath is loaded as a small bitmap in onCreate and channel becomes the title; GSOChat
	 * lowercases the room name and strips its whitespace before joining.
	 */
	public static void launchMUC(Activity from, Context c, String mucRoom, 
			String imagePath, String channel) {
		Bundle bundle = new Bundle();
		bundle.putString(RECIPIENT, mucRoom);
		bundle.putBoolean(MUC, true);
		bundle.putString(IMAGE, imagePath);
		bundle.putString(CHANNEL, channel);
		GSOUtils.LaunchActivity(from, c, ConversationActivity.class, bundle);
	}
	
	/**
	 * Does nothing for rooms; setChatStatus makes the name visible there instead.
	 */
	private void setContactDisplay(boolean anonymous) {
		if (_isMUC == false) {
			ImageView imageStatus = (ImageView) findViewById(R.id.chat_contact_icon);
			if (imageStatus != null) {
				imageStatus.setVisibility(anonymous ? View.GONE : View.VISIBLE);
			}
			TextView contactName = (TextView) findViewById(R.id.chat_contact_name);
			if (contactName != null) {
				contactName.setVisibility(anonymous ? View.GONE : View.VISIBLE);
			}
		}
	}
		
	/**
	 * Only direct chats go through here. The recipient is canonicized synchronously, but the
	 * history work is posted, so it runs after onResume, and rebinds the list to the history it
	 * builds in place of the one onResume bound.
	 */
	private void handleRecipient() {
		if (_isMUC == false) {
            if (_recipient == null) {
    			setContactDisplay(true);
            } 
            else 
            {
            	// An address that already has "@" is kept as given; only one without it is
            	// canonicized.
            	if (_recipient.contains("@") == false)
            		_recipient = XMPPUtils.canonicizeContact(_recipient);
            	_recipientFriendlyName = XMPPUtils.accountName(_recipient);
                _handler.post(new Runnable() {
                    public void run() {
                    	_history = new ChatHistory(GSOClient.getInstance(), _recipient);
                    	if (_lastMessage != null) {
                    		_history.add(_lastMessage);
                    	}
                    	// An empty stored history is seeded with the last message the provider
                    	// holds for this user, if there is one.
                    	if (_history.size() == 0) {
                    		MessageText mt = GSOChatProvider.getInstance().lastMessageForUser(_recipient);
                    		if (mt != null) {
                    			_history.add(mt);
                    		}
                    	}
                    	_history.setRead();
                    	setContactDisplay(false);
	                	setListAdapter();
                    }
                });
            }
		}
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.chat_conversation);

    	// Every launch method puts a bundle, so the extras are expected to be non-null here.
    	Bundle bundle = getIntent().getExtras();
    	_recipient = bundle.getString(RECIPIENT);
    	// An empty recipient is handled like a missing one, which gives the anonymous display.
    	if ((_recipient != null) && (_recipient.length() == 0))
            _recipient = null;
    	_isMUC = bundle.getBoolean(MUC, false);
    	if (_isMUC == true) {
    		String imgUrl = bundle.getString(IMAGE);
    		if (imgUrl != null) {
        		_image = GSODataImageProvider.getInstance().smallBitmapForUrl(imgUrl);
    		}
    		_channel = bundle.getString(CHANNEL);
    	}
            
    	_chatInput = (EditText) findViewById(R.id.chat_input);
		_list = (ListView) findViewById(R.id.chat_messages);

        // Runs before onResume, but its posted part runs after it and replaces the history that
        // onResume binds.
        handleRecipient();
                
        Button sendText	=	(Button) findViewById(R.id.chat_send_message);
        if (sendText != null) {
        	sendText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					sendMessage();
				}});
        }                        
        
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	// Rebuilt on every resume so the list reflects saved history; the previous instance is
    	// simply dropped.
    	_history = new ChatHistory(GSOClient.getInstance(), _recipient);
    	setListAdapter();
    	
    	GSOChatProvider.getInstance().setConversationActivity(this);
    	
    	setChatStatus();
    	// The same listener object is re-added on each resume and removed in onPause, so it is not
    	// registered twice.
    	setupChatStatusListener();
    	
    	// Reopened on every resume because pauseChat drops the chat; a null recipient in a direct
    	// chat opens nothing, so sends then fail.
    	_chat.createChat(_recipient, this, _isMUC);
    	
    	_history.setRead();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	
    	GSOChatProvider.getInstance().setConversationActivity(null);
    	Log.i(tag,"Removing the chat status listener");
    	if (_rosterListener != null)
    		GSOChatProvider.getInstance().getRoster().removeRosterListener(_rosterListener);
    	_chat.pauseChat();
    }
    
    @Override
    public void onStop() {
    	// Queued behind any pending history updates on the handler:
    	_handler.post(new Runnable() {public void run() {
    		// Posting puts the save behind any queued history additions, so they are included.
    		_history.saveHistory();}});
    	super.onStop();
    }
    
    /**
     * Returns false for empty input or no connection, and the input is cleared only on success.
     * The history update is posted so it stays on the UI thread, in queue order with incoming
     * messages from newMessage. A message the chat could not send is not added; the error is
     * shown and the text put back.
     */
    private boolean _sendMessage() {
    	final String text = _chatInput.getText().toString();
    	if (text.length() > 0) {
        	// Only the connection is checked here; whether the chat is open shows up when the
        	// posted send runs.
        	final XMPPConnection xc = GSOChatProvider.getInstance().getXMPPConnection();
        	if (xc != null) {
        		final String user = xc.getUser();
        		_handler.post(new Runnable() {public void run() {
        			// Sent with an empty packet id and our own user as sender; it is marked read
        			// because it is our own message.
        			MessageText mt = new MessageText("", user, text);
        			mt.setRead();
        			if (_chat.sendMessage(text) == false) {
        				GSOUtils.showMsg(ConversationActivity.this, R.string.error_couldntsendmessage);
        				_chatInput.setText(text);
        				return;
        			}
        			_history.addToHistory(mt);
        			setListAdapter();
        			GSOChatProvider.getInstance().updateLastMessage(mt);
        		}});
        		// Cleared right away, before the posted send runs; on failure the text is
        		// restored.
        		_chatInput.setText("");
        		return true;
        	}
    	}
    	return false;
    }
        
    public void sendMessage() {
    	if (_recipient == null) {
    		Log.i(tag,"Null recipient, can't send! Whoops!");
        } else {
            RosterEntry re = GSOChatProvider.getInstance().getRosterEntry(_recipient);
            
            // A room has no roster entry, so it always lands here; the check below keeps rooms out
            // of the roster.
            if (re == null) {
    			// Add the user to the roster hoping he will approve the addition; a room is no user:
            	if (_isMUC == false)
            		GSOChatProvider.getInstance().addToRoster(XMPPUtils.accountName(_recipient));

            } else {
            	// For none or from we get no presence from the contact, so they are re-added to
            	// ask for a subscription; for to and both we already get it.
            	switch (re.getType()) {
            	case none:
            	case from:
            		// Re-add to request a subscription
                	GSOChatProvider.getInstance().addToRoster(_recipient);
                	break;
            	case to:
            	case both:
            		// nothing to do, we're already kind-of friends
            		break;
            	}
            }
            // The error shows only when nothing was posted, that is for empty input or no
            // connection; a posted send that fails shows its own message.
            if (_sendMessage() == false)
            	GSOUtils.showMsg(this, R.string.error_couldntsendmessage);    
        }
    }
	
	
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled =  false;
		// Only the send action from the chat input is consumed; anything else returns false so
		// default handling goes on.
		if (v == _chatInput) {
			if (actionId == EditorInfo.IME_ACTION_SEND) {
				sendMessage();
				handled = true;
			}
		}
		return handled;
	}
	
	private void setupChatStatusListener() {
		Log.i(tag, "Setting up the chat status listener");
        // Created once per activity and reused across resumes, which lets onPause remove exactly
        // the instance that was added.
        if (_rosterListener == null)
        {	
	        _rosterListener = new RosterListener() {
				public void entriesAdded(Collection<String> arg0) {}
				public void entriesDeleted(Collection<String> arg0) {}
				public void entriesUpdated(Collection<String> arg0) {}
	
				public void presenceChanged(Presence presence) {
					Log.i(tag, "Presence changed for " + presence.getFrom() + ": " + presence.toString());
	
					// Posted so that the view update runs on the UI thread through _handler,
					// whatever thread delivers the presence.
					_handler.post(new Runnable () { public void run () {setChatStatus();} });						
	
				}
	        };
        }
        GSOChatProvider.getInstance().getRoster().addRosterListener(_rosterListener);
	}
	
	private void setChatStatus() {
		Log.i(tag,"Setting chat status");
		ImageView	contactIcon	= (ImageView) findViewById(R.id.chat_contact_icon);
		TextView chatName = (TextView) findViewById(R.id.chat_contact_name);
		// A room shows its channel title and its image, falling back to the app icon when no
		// bitmap was loaded.
		if (_isMUC == true) {
			chatName.setText(_channel);
			if (_image == null) {
				contactIcon.setImageResource(R.drawable.icon);
			} else {
				contactIcon.setImageBitmap(_image);
			}
			TextView contactName = (TextView) findViewById(R.id.chat_contact_name);
			if (contactName != null) {
				contactName.setVisibility(View.VISIBLE);
			}
		} else {
			chatName.setText(_recipientFriendlyName);
			
			// Only friends get an online or offline icon from their roster presence; anyone else
			// gets the not-a-contact icon.
			if (GSOChatProvider.getInstance().isFriend(_recipient)) {
				Presence p = GSOChatProvider.getInstance().getRoster().getPresence(_recipient);
				contactIcon.setImageResource(p.isAvailable() ? R.drawable.online : R.drawable.offline);
			}
			else
			{
				contactIcon.setImageResource(R.drawable.notacontact);
			}
		}
	}
	
	public void newMessage(final MessageText mt) {
		// Marked read before posting because the conversation is on screen.
		mt.setRead();
		_handler.post(new Runnable() {
			public void run() {
				_history.addToHistory(mt);
				// Notifies instead of rebinding; this relies on _aa wrapping the current _history,
				// which every replacement of _history followed by setListAdapter keeps true.
				_aa.notifyDataSetChanged();
			}});
	}
   
	private void setListAdapter() {
		Log.i(tag,"setListAdapter()");
    	_aa = new MessageListAdapter(this, R.layout.chat_multi_line_list_item, _history);
		// Sorted on each rebind so that added messages appear in order.
		_aa.sort();
		_list.setAdapter(_aa);
	}
	
	public boolean inChat(String account) {
		// Compared ignoring case; an anonymous conversation never matches.
		return (_recipient != null && _recipient.compareToIgnoreCase(account) == 0);		
	}
}
