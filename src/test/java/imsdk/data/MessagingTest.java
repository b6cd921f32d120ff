/*
 * Tests one-to-one messaging between the logged-in IMMyself and a StubPeer that holds a second
 * account. Sends are checked through the pushes the peer receives. Incoming messages come from the
 * peer, or from the stub Messages and Files stores, and are checked through listeners, local chat
 * history and recent contacts. A long text travels as a stored file whose content is the Base64 of
 * the text, named in the message by its fileID. Sends within one interval are refused, so each
 * send whose success is checked comes after waitForSendInterval, and one test checks the refusals.
 * Listeners are static and removed in finally blocks.
 */
package imsdk.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import am.imsdk.a2.IMMyselfRecentContacts2;
import am.imsdk.t.DTTool;
import imsdk.IMSDKTestCase;
import imsdk.StubPeer;
import imsdk.data.custommessage.IMMyselfCustomMessage;
import imsdk.data.localchatmessagehistory.IMChatMessage;
import imsdk.data.localchatmessagehistory.IMMyselfLocalChatMessageHistory;
import imsdk.stub.Files;
import imsdk.stub.Messages;
import imsdk.stub.Users;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;

/** One-to-one texts both ways, system and custom messages, local history, recent contacts. */
public class MessagingTest extends IMSDKTestCase {
	@Test
	public void sendTextReachesThePeerAndALongTextGoesAsAFileText() throws Exception {
		String me = newUserID("me");
		login(me, "pw");
		try (StubPeer peer = new StubPeer(APP_KEY, newUserID("peer"), "pw")) {
			// The peer is known to the stub by a numeric uid, while the send API takes the custom
			// user ID, so the ID is looked up through Users.
			String peerID = Users.byUid(peer.uid).cid;
			AtomicReference<String> result = new AtomicReference<String>();
			waitForSendInterval();
			IMMyself.sendText("hello", peerID, 10, result(result));
			waitFor(() -> result.get() != null);
			assertEquals("ok", result.get());
			JSONObject push = nextPush(peer, 0);
			assertEquals("hello", push.getString("msgcontent"));

			// 60 copies of the 10-character "long text " give a 600-character text. It arrives as
			// a push whose msgcontent is JSON holding a fileID, and the stored file decodes from
			// Base64 back to the text.
			String longText = String.join("", Collections.nCopies(60, "long text "));
			result.set(null);
			waitForSendInterval();
			IMMyself.sendText(longText, peerID, 10, result(result));
			waitFor(() -> result.get() != null);
			assertEquals("ok", result.get());
			push = nextPush(peer, 4);
			String fileID = new JSONObject(push.getString("msgcontent")).getString("fileID");
			assertEquals(longText, DTTool.getBase64DecodedString(new String(Files.get(fileID), "UTF-8")));

			result.set(null);
			// This send follows the long one with no waitForSendInterval, yet the result is the
			// empty-text error. So the empty check decides before the send-interval check.
			IMMyself.sendText("", peerID, 10, result(result));
			waitFor(() -> result.get() != null);
			assertEquals("text不能为空字符串", result.get());
		}
	}

	@Test
	public void aLongCustomViewTextGoesAsAFileText() throws Exception {
		login(newUserID("me"), "pw");
		try (StubPeer peer = new StubPeer(APP_KEY, newUserID("peer"), "pw")) {
			String longText = String.join("", Collections.nCopies(60, "view text "));
			waitForSendInterval();
			// A long text for the custom view goes the same way as a plain long text, but its push
			// is of type 105.
			assertEquals("ok", act(l -> IMMyselfCustomMessage.sendText(true, longText, Users.byUid(peer.uid).cid, 10, l)));
			JSONObject push = nextPush(peer, 105);
			String fileID = new JSONObject(push.getString("msgcontent")).getString("fileID");
			assertEquals(longText, DTTool.getBase64DecodedString(new String(Files.get(fileID), "UTF-8")));
		}
	}

	@Test
	public void receivedTextsReachEveryListenerFormAndTheHistory() throws Exception {
		String me = newUserID("me");
		login(me, "pw");
		final List<String> heard = new ArrayList<String>();
		// ReceivedMessages lets the test override only onReceivedText. The older
		// OnReceiveTextListener set below gets the same messages, after the new one.
		IMMyself.OnReceivedMessageListener listener = new ReceivedMessages() {
			@Override
			public void onReceivedText(String text, String fromCustomUserID, String messageID, long time) {
				heard.add("new:" + text + " from " + fromCustomUserID);
			}
		};
		IMMyself.setOnReceivedMessageListener(listener);
		IMMyself.setOnReceiveTextListener(new IMMyself.OnReceiveTextListener() {
			@Override
			public void onReceiveText(String text, String fromCustomUserID, long time) {
				heard.add("old:" + text);
			}

			@Override
			public void onReceiveSystemText(String text, long time) {
				heard.add("old system:" + text);
			}
		});
		IMMyself.OnReceivedSystemMessageListener systemListener = (text, time) -> heard.add("system:" + text);
		IMMyself.setOnReceivedSystemMessageListener(systemListener);
		try (StubPeer peer = new StubPeer(APP_KEY, newUserID("peer"), "pw")) {
			String peerID = Users.byUid(peer.uid).cid;
			// a type this SDK does not know is passed over
			peer.request(30101, new JSONObject().put("msgtype", 50).put("touid", Users.byCid(APP_KEY, me).uid)
					.put("msgcontent", "new kind"));
			peer.sendText(Users.byCid(APP_KEY, me).uid, "hi there");
			waitFor(() -> heard.size() == 2);
			assertEquals("[new:hi there from " + peerID + ", old:hi there]", heard.toString());

			// One system message from the stub reaches the new system listener first, as entry 2,
			// then the older listener's onReceiveSystemText, as entry 3.
			Messages.sendSystemMessage(APP_KEY, me, "maintenance");
			waitFor(() -> heard.size() == 4);
			assertEquals("system:maintenance", heard.get(2));
			assertEquals("old system:maintenance", heard.get(3));

			// a long text comes as a file text
			String longText = String.join("", Collections.nCopies(60, "long text "));
			// The peer stores the Base64 of the 600-character text and sends only its fileID as
			// type 4. The listener gets the decoded original as entry 4, and the older listener
			// adds entry 5, so the wait is for 6.
			String fileID = Files.put(DTTool.getBase64EncodedString(longText).getBytes("UTF-8"));
			peer.request(30101, new JSONObject().put("msgtype", 4).put("touid", Users.byCid(APP_KEY, me).uid)
					.put("msgcontent", new JSONObject().put("fileID", fileID).toString()));
			waitFor(() -> heard.size() == 6);
			assertEquals("new:" + longText + " from " + peerID, heard.get(4));

			// The wait lasts until the newest history entry has reached SUCCESS, so the send has
			// finished before the history is read.
			waitForSendInterval();
			IMMyself.sendText("answer", peerID);
			waitFor(() -> IMMyselfLocalChatMessageHistory.getChatMessage(peerID, 0) != null
					&& IMMyselfLocalChatMessageHistory.getChatMessage(peerID, 0).getState() == IMChatMessage.SUCCESS);
			// Index 0 is the newest entry, so the three are "answer", the long text, then "hi
			// there". The unknown-type message and the system message are not in this peer's
			// history.
			assertEquals(3, IMMyselfLocalChatMessageHistory.getChatMessageCount(peerID));
			IMChatMessage newest = IMMyselfLocalChatMessageHistory.getChatMessage(peerID, 0);
			assertEquals("answer", newest.getText());
			assertEquals(false, newest.isReceivedMessage());
			assertEquals(longText, IMMyselfLocalChatMessageHistory.getChatMessage(peerID, 1).getText());
			IMChatMessage received = IMMyselfLocalChatMessageHistory.getChatMessage(peerID, 2);
			assertEquals("hi there", received.getText());
			assertEquals(peerID, received.getFromCustomUserID());
		} finally {
			IMMyself.removeReceivedMessageListener(listener);
			IMMyself.removeReceivedSystemMessageListener(systemListener);
			IMMyself.setOnReceiveTextListener(null);
		}
	}

	@Test
	public void customMessagesGoBothWaysAndTipsStayLocal() throws Exception {
		String me = newUserID("me");
		login(me, "pw");
		final List<String> heard = new ArrayList<String>();
		IMMyselfCustomMessage.OnReceiveCustomMessageListener listener =
				(content, fromCustomUserID, time) -> heard.add(content + " from " + fromCustomUserID);
		IMMyselfCustomMessage.setOnReceiveCustomMessageListener(listener);
		try (StubPeer peer = new StubPeer(APP_KEY, newUserID("peer"), "pw")) {
			String peerID = Users.byUid(peer.uid).cid;
			AtomicReference<String> result = new AtomicReference<String>();
			IMMyselfCustomMessage.sendText("{\"card\":1}", peerID, 10, result(result));
			AtomicReference<String> again = new AtomicReference<String>();
			// The second custom send is refused at once: again.get() is read without waiting, so
			// the refusal callback ran before sendText returned.
			IMMyselfCustomMessage.sendText("{\"card\":2}", peerID, 10, result(again));
			assertEquals("操作太频繁", again.get());
			waitFor(() -> result.get() != null);
			assertEquals("ok", result.get());
			JSONObject push = nextPush(peer, 100);
			assertEquals("{\"card\":1}", push.getString("msgcontent"));

			// A type-100 message from the peer reaches the custom-message listener with the peer's
			// custom user ID as sender.
			peer.request(30101, new JSONObject().put("msgtype", 100)
					.put("touid", Users.byCid(APP_KEY, me).uid).put("msgcontent", "ping"));
			waitFor(() -> heard.size() == 1);
			assertEquals("ping from " + peerID, heard.get(0));

			waitForSendInterval();
			// A tip goes into local history as the newest entry right away, but nothing is sent;
			// the peer's next poll is null.
			IMMyselfCustomMessage.sendTipsText("a tip", peerID);
			assertEquals("a tip", IMMyselfLocalChatMessageHistory.getChatMessage(peerID, 0).getText());
			assertEquals(null, peer.pollPush());
		} finally {
			IMMyselfCustomMessage.removeReceiveCustomMessageListener(listener);
		}
	}

	@Test
	public void recentContactsCountUnreadMessagesUntilCleared() throws Exception {
		String me = newUserID("me");
		login(me, "pw");
		try (StubPeer peer = new StubPeer(APP_KEY, newUserID("peer"), "pw")) {
			String peerID = Users.byUid(peer.uid).cid;
			long myUID = Users.byCid(APP_KEY, me).uid;
			peer.sendText(myUID, "one");
			peer.sendText(myUID, "two");
			// Two texts from the peer give it an unread count of 2. The peer is this new account's
			// only contact, so the total is 2 as well, and the peer sits at index 0.
			waitFor(() -> IMMyselfRecentContacts2.getUnreadChatMessageCount(peerID) == 2);
			assertEquals(peerID, IMMyselfRecentContacts2.getUser(0));
			assertTrue(IMMyselfRecentContacts2.getUsersList().contains(peerID));
			assertEquals(2, IMMyselfRecentContacts2.getUnreadChatMessageCount());

			// Clearing returns true and sets the count to 0. removeUser takes the peer out of the
			// recent list.
			assertTrue(IMMyselfRecentContacts2.clearUnreadChatMessage(peerID));
			assertEquals(0, IMMyselfRecentContacts2.getUnreadChatMessageCount(peerID));
			assertTrue(IMMyselfRecentContacts2.removeUser(peerID));
			assertEquals(false, IMMyselfRecentContacts2.getUsersList().contains(peerID));
		}
		// a peer written to for the first time, whose UID this device learns in the send
		try (StubPeer stranger = new StubPeer(APP_KEY, newUserID("stranger"), "pw")) {
			String strangerID = Users.byUid(stranger.uid).cid;
			waitForSendInterval();
			// After the first send to a peer never seen before, it is already the newest recent
			// contact when act returns.
			assertEquals("ok", act(l -> IMMyself.sendText("first", strangerID, 10, l)));
			assertEquals(strangerID, IMMyselfRecentContacts2.getUser(0));
		}
	}

	@Test
	public void sendsLessThanASecondApartAreRefusedAndTakeOverNoMessage() throws Exception {
		login(newUserID("me"), "pw");
		try (StubPeer p1 = new StubPeer(APP_KEY, newUserID("p1"), "pw");
				StubPeer p2 = new StubPeer(APP_KEY, newUserID("p2"), "pw")) {
			String p1ID = Users.byUid(p1.uid).cid;
			AtomicReference<String> first = new AtomicReference<String>();
			AtomicReference<String> second = new AtomicReference<String>();
			waitForSendInterval();
			// All three calls come within one interval after a single wait. The first text goes
			// out and the text to p2 is refused with the frequency error.
			IMMyself.sendText("quick to p1", p1ID, 10, result(first));
			IMMyself.sendText("quick to p2", Users.byUid(p2.uid).cid, 10, result(second));
			IMMyselfCustomMessage.sendTipsText("tip", p1ID);
			waitFor(() -> first.get() != null && second.get() != null);
			assertEquals("ok", first.get());
			assertEquals("发送频率太快", second.get());
			JSONObject push = nextPush(p1, 0);
			assertEquals("quick to p1", push.getString("msgcontent"));
			// No further push reaches either peer. A history count of 1 for p1 shows the tip, sent
			// inside the same interval, was not stored next to the delivered text.
			assertEquals(null, p1.pollPush());
			assertEquals(null, p2.pollPush());
			assertEquals(1, IMMyselfLocalChatMessageHistory.getChatMessageCount(p1ID));
		}
	}

	/** An OnReceivedMessageListener that ignores all but what a test overrides */
	static class ReceivedMessages implements IMMyself.OnReceivedMessageListener {
		/**
		 * All callbacks are empty, so a subclass receives only the kinds it overrides and ignores
		 * audio and bitmap events.
		 */
		@Override
		public void onReceivedText(String text, String fromCustomUserID, String messageID, long time) {
		}

		@Override
		public void onReceivedAudio(String messageID, String fromCustomUserID, long time) {
		}

		@Override
		public void onReceivedAudioFinish(Uri uri, String messageID, String fromCustomUserID, long time) {
		}

		@Override
		public void onReceivedAudioProgress(double progress, String messageID, String fromCustomUserID, long time) {
		}

		@Override
		public void onReceivedBitmap(String messageID, String fromCustomUserID, long time) {
		}

		@Override
		public void onReceivedBitmapFinish(Uri uri, String messageID, String fromCustomUserID, long time) {
		}

		@Override
		public void onReceivedBitmapProgress(double progress, String messageID, String fromCustomUserID, long time) {
		}
	}
}
