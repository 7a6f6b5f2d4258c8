package com.renladex.gsoclient.Chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.renladex.gsoclient.ClientUI.GSOClient;
import com.renladex.gsoclient.Host;
import com.renladex.gsoclient.R;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * J20: chat against the chat server of stubs/prosody (started by .ci/run). The player "ann…" is
 * the app; the other character "bob…" is a plain Smack connection, registered and logged in as
 * the app does.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	/**
	 * Current milliseconds modulo 100000000, written in base 36 (at most six characters), so
	 * account names differ from those registered by earlier runs.
	 */
	private static final String ID = Long.toString(System.currentTimeMillis() % 100000000, 36);
	/**
	 * DOMAIN turns a bare name into a JID; GLOBAL is the room's JID, which the roster lists as a
	 * row.
	 */
	private static final String DOMAIN = "@chat.gameserver.example", GLOBAL = "global@conference.chat.gameserver.example";
	private Host host;
	private XMPPConnection bob;
	private String bobName, bobJid, annJid;

	/**
	 * Must run before anything else in a test: it registers bob's account on the server, logs bob
	 * in, and builds ann's JID the same way as bob's.
	 */
	private void players(String tag) throws Exception {
		bobName = "bob" + tag + ID;
		bobJid = bobName + DOMAIN;
		bob = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", 5222, "chat.gameserver.example"));
		bob.connect();
		bob.getAccountManager().createAccount(bobName, "secret1");
		bob.login(bobName, "secret1");
		host = Host.player("ann" + tag + ID);
		annJid = "ann" + tag + ID + DOMAIN;
	}

	@After
	public void disconnect() {
		// The provider is a singleton, so its connection would otherwise outlive this test; the
		// null check covers a test that failed before players ran.
		GSOChatProvider.getInstance().disconnect();
		if (bob != null && bob.isConnected()) {
			bob.disconnect();
		}
	}

	/** Chat runs on Smack's threads: the host runs until the condition holds, at most 10 s. */
	private void await(String what, BooleanSupplier done) {
		// Deadline 10000 ms from now; once it passes, the assertion fails with "no " plus the
		// description.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("no " + what, System.currentTimeMillis() < end);
			host.settle();
		}
	}

	private RosterListActivity roster() {
		((GSOClient) host.top()).handleMenuSelection(R.id.menu_chat);
		host.settle();
		return host.top(RosterListActivity.class);
	}

	/**
	 * Returns -1 when no row has that name, which makes row return null; awaits use that null to
	 * detect a removed friend.
	 */
	private static int index(RosterListActivity roster, String name) {
		for (int i = 0; i < roster.getListAdapter().getCount(); i++) {
			if (((RosterEntryItem) roster.getListAdapter().getItem(i)).name().equals(name)) {
				return i;
			}
		}
		return -1;
	}

	private static RosterEntryItem row(RosterListActivity roster, String name) {
		int i = index(roster, name);
		return i < 0 ? null : (RosterEntryItem) roster.getListAdapter().getItem(i);
	}

	private void tap(RosterListActivity roster, String name) {
		int i = index(roster, name);
		// Clicks the row with no view, passing i as both position and id.
		roster.getListView().performItemClick(null, i, i);
		host.settle();
	}

	/**
	 * A menu item whose getMenuInfo names a list position, so onContextItemSelected acts on that
	 * row as after a long press.
	 */
	private static RoboMenuItem contextItem(int id, int position) {
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		};
	}

	/** A friend is added by writing to them, as from a character's "send a message". */
	private void write(RosterListActivity roster, String to) {
		ConversationActivity.launchConversation(roster, roster, to);
		host.settle();
		// The friend only appears once the "hi" is sent; the blocking test later expects this "hi"
		// at the head of bob's history.
		host.type(R.id.chat_input, "hi");
		host.click(R.id.chat_send_message);
		host.back();
	}

	/** What bob is told (chat or room messages with a body), in order. */
	private PacketCollector bobsInbox() {
		// Keeps only Message packets with a body, so presence and bodiless messages never reach
		// next.
		return bob.createPacketCollector(p -> p instanceof Message && ((Message) p).getBody() != null);
	}

	private static String next(PacketCollector inbox) {
		// Waits up to 10 s; on timeout the result is null, so a comparison against the expected
		// text fails.
		Message m = (Message) inbox.nextResult(10000);
		return m == null ? null : m.getBody();
	}

	private static List<String> messages(List<MessageText> history) {
		return history.stream().map(MessageText::message).collect(Collectors.toList());
	}

	@Test
	public void theRosterShowsTheRoomsAndAFriendWithPresenceUntilRemoved() throws Exception {
		players("r");
		RosterListActivity roster = roster();
		// Two rows before any friend is added, one of them the global room.
		assertEquals(2, roster.getListAdapter().getCount());
		assertTrue(row(roster, GLOBAL).isMUC());
		// Written to by bare name, but the row is looked up by full JID.
		write(roster, bobName);
		await("bob online", () -> row(roster, bobJid) != null && row(roster, bobJid).image() == R.drawable.online);
		bob.disconnect();
		await("bob offline", () -> row(roster, bobJid).image() == R.drawable.offline);
		roster.onContextItemSelected(contextItem(R.id.menu_remove, index(roster, bobJid)));
		await("bob removed", () -> row(roster, bobJid) == null);
		GSOChatProvider.getInstance().removeFromRoster(bobName);	// no longer there: nothing to do
	}

	@Test
	public void aMessageArrivesShowsUnreadOnTheMapAndTheConversationIsKept() throws Exception {
		players("c");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);	// the history is kept inside the app
		PacketCollector inbox = bobsInbox();
		// Ann has a conversation with carol open, so bob's message must go to history and not to
		// this screen's list, which stays empty.
		ConversationActivity.launchConversation(host.top(), host.app, "carol" + ID);
		host.settle();
		Chat toAnn = bob.getChatManager().createChat(annJid, null);
		toAnn.sendMessage("hello");	// while ann writes to carol
		await("bob's message kept", () -> messages(new ChatHistory(host.app, bobJid)).contains("hello"));
		host.settle();
		assertEquals(0, ((ListView) host.top().findViewById(R.id.chat_messages)).getAdapter().getCount());
		// With ann's connection cut, the send fails and the typed text stays in the input.
		GSOChatProvider.getInstance().getXMPPConnection().disconnect();
		host.type(R.id.chat_input, "lost");
		host.click(R.id.chat_send_message);
		assertEquals("lost", ((TextView) host.top().findViewById(R.id.chat_input)).getText().toString());
		host.back();
		View unread = host.top().findViewById(R.id.newmessage);
		// Back on the map, the unread icon must appear for bob's unread message.
		await("unread icon", () -> unread.getVisibility() == View.VISIBLE);
		unread.performClick();
		host.settle();
		tap(host.top(RosterListActivity.class), bobJid);
		ListView shown = host.top(ConversationActivity.class).findViewById(R.id.chat_messages);
		// The history loaded on opening holds only "hello".
		assertEquals(1, shown.getAdapter().getCount());
		toAnn.sendMessage("you there? <3");
		await("a message while open", () -> shown.getAdapter().getCount() == 2);
		TextView line = shown.getAdapter().getView(1, null, shown).findViewById(R.id.chatline);
		assertEquals(bobName + ": you there? <3", line.getText().toString());
		// Exactly one bold span must cover the sender's name.
		assertEquals(1, ((Spanned) line.getText()).getSpans(0, bobName.length(), StyleSpan.class).length);	// in bold
		// Nothing has been typed in this conversation yet, and the expected result is the
		// couldn't-send toast.
		host.click(R.id.chat_send_message);
		assertEquals(host.app.getString(R.string.error_couldntsendmessage), ShadowToast.getTextOfLatestToast());
		host.type(R.id.chat_input, "hi bob");
		host.click(R.id.chat_send_message);
		assertEquals("hi bob", next(inbox));
		toAnn.sendMessage("bye");
		// Four rows: "hello", "you there? <3", "hi bob", "bye".
		await("the reply", () -> ((ListView) host.top().findViewById(R.id.chat_messages)).getAdapter().getCount() == 4);
		host.backUntil(GSOClient.class);
		// Reading the conversation clears the unread icon.
		assertEquals(View.GONE, unread.getVisibility());
		// The stored history keeps both sides in arrival order, ann's own reply included.
		assertEquals(Arrays.asList("hello", "you there? <3", "hi bob", "bye"), messages(new ChatHistory(host.app, bobJid)));
	}

	@Test
	public void aMessageInTheGlobalRoomReachesTheOtherMember() throws Exception {
		players("m");
		// Opening the room's conversation makes ann a member.
		tap(roster(), GLOBAL);
		MultiUserChat room = new MultiUserChat(bob, GLOBAL);
		// The collector exists before bob joins, so ann's room message cannot be missed.
		PacketCollector inbox = bobsInbox();
		room.join(bobName);
		host.type(R.id.chat_input, "hello room");
		host.click(R.id.chat_send_message);
		assertEquals("hello room", next(inbox));
		room.sendMessage("hello ann");
		ListView shown = host.top(ConversationActivity.class).findViewById(R.id.chat_messages);
		// Waits for bob's message as the last row of ann's list.
		await("bob's message", () -> "hello ann".equals(((MessageText) shown.getAdapter().getItem(shown.getAdapter().getCount() - 1)).message()));
		assertEquals(null, GSOChatProvider.getInstance().getRosterEntry("global"));	// the room is no contact
		host.back();
		// Only bob left means leaving the conversation took ann out of the room.
		await("ann gone", () -> room.getOccupantsCount() == 1);
		room.leave();
		room.join("annm" + ID);	// bob takes ann's name: her joining again fails
		tap(host.top(RosterListActivity.class), GLOBAL);
		host.type(R.id.chat_input, "hello again");
		host.click(R.id.chat_send_message);
		assertEquals(host.app.getString(R.string.error_couldntsendmessage), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aContactBlockedFromTheRosterIsSilencedUntilUnblockedFromTheBlockedList() throws Exception {
		players("b");
		// Collects error-type messages; bob's message to a blocking ann is expected to come back
		// as one.
		PacketCollector refused = bob.createPacketCollector(new MessageTypeFilter(Message.Type.error));
		Chat toAnn = bob.getChatManager().createChat(annJid, null);
		RosterListActivity roster = roster();
		roster.onOptionsItemSelected(new RoboMenuItem(R.id.menu_blocked));
		host.settle();
		// The blocked list starts empty for a new player.
		assertEquals(0, host.top(BlockedListActivity.class).getListAdapter().getCount());
		host.back();
		String carolJid = "carol" + ID + DOMAIN;
		write(roster, bobJid);
		write(roster, carolJid);
		await("both friends", () -> index(roster, bobJid) >= 0 && index(roster, carolJid) >= 0);
		roster.onContextItemSelected(contextItem(R.id.menu_block, index(roster, bobJid)));
		roster.onContextItemSelected(contextItem(R.id.menu_block, index(roster, carolJid)));
		toAnn.sendMessage("blocked");
		// Proof the block reached the server: the message bounced within 10 s.
		assertNotNull(refused.nextResult(10000));
		roster.onOptionsItemSelected(new RoboMenuItem(R.id.menu_blocked));
		host.settle();
		BlockedListActivity blocked = host.top(BlockedListActivity.class);
		// Bob is listed by bare name, in the first row.
		assertEquals(bobName, ((BlockedEntryItem) blocked.getListAdapter().getItem(0)).name());
		blocked.onContextItemSelected(contextItem(R.id.menu_remove, 0));
		// After unblocking bob, only carol is left on the list.
		await("the list refreshed", () -> blocked.getListAdapter().getCount() == 1);
		toAnn.sendMessage("let through");
		await("the message", () -> messages(new ChatHistory(host.app, bobJid)).contains("let through"));
		// "blocked" was never kept: the history holds only the first "hi" and the message after
		// unblocking.
		assertEquals(Arrays.asList("hi", "let through"), messages(new ChatHistory(host.app, bobJid)));
	}
}
