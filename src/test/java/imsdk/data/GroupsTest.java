package imsdk.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import am.imsdk.t.DTTool;
import imsdk.IMSDKTestCase;
import imsdk.StubPeer;
import imsdk.data.group.IMMyselfGroup;
import imsdk.data.group.IMSDKGroup;
import imsdk.data.localchatmessagehistory.IMMyselfLocalGroupChatMessageHistory;
import imsdk.data.recentgroups.IMGroupChatMessage;
import imsdk.stub.Files;
import imsdk.stub.Users;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Groups, their members and events, group messages both ways, the local group history. */
public class GroupsTest extends IMSDKTestCase {
	/**
	 * Starts with the AMR file header line, so the bytes are treated as an AMR voice.
	 */
	private static final byte[] VOICE = "#!AMR\n group voice".getBytes();

	@Test
	public void groupsAreListedAfterLoginCreatedAndDeleted() throws Exception {
		String me = newUserID("me");
		long myUID = Users.addUser(APP_KEY, me, "pw");
		try (StubPeer owner = new StubPeer(APP_KEY, newUserID("owner"), "pw")) {
			String theirs = peerGroup(owner, "theirs", myUID);
			// Checked before login so the later true is known to come from this login's list load.
			assertFalse(IMMyselfGroup.isInitialized());
			AtomicBoolean initialized = new AtomicBoolean();
			IMMyselfGroup.setOnInitializedListener(() -> initialized.set(true));
			login(me, "pw");
			// The initialized listener runs once the group list is loaded; the assertions that
			// follow rely on that list.
			waitFor(initialized::get);
			assertTrue(IMMyselfGroup.isInitialized());
			assertEquals(Arrays.asList(theirs), IMMyselfGroup.getMyGroupsList());
			assertEquals(Collections.emptyList(), IMMyselfGroup.getMyOwnGroupIDList());
			assertTrue(IMMyselfGroup.isGroupInMyList(theirs));
			assertFalse(IMMyselfGroup.isMyOwnGroup(theirs));
			assertEquals("theirs", IMSDKGroup.getGroupInfo(theirs).getGroupName());
			assertEquals(Users.byUid(owner.uid).cid, IMSDKGroup.getGroupInfo(theirs).getOwnerCustomUserID());

			String mine = createGroup("mine");
			assertEquals(Arrays.asList(mine), IMMyselfGroup.getMyOwnGroupIDList());
			assertTrue(IMMyselfGroup.getMyGroupsList().containsAll(Arrays.asList(mine, theirs)));
			assertTrue(IMMyselfGroup.isMyOwnGroup(mine));
			// A new group holds only its creator.
			assertEquals(Arrays.asList(me), IMSDKGroup.getGroupInfo(mine).getMemberList());

			AtomicReference<String> result = new AtomicReference<String>();
			IMMyselfGroup.deleteGroup(mine, result(result));
			waitFor(() -> result.get() != null);
			assertEquals("ok", result.get());
			assertFalse(IMMyselfGroup.isGroupInMyList(mine));
			assertEquals(Collections.emptyList(), IMMyselfGroup.getMyOwnGroupIDList());
			// 50011 looks up group info by id; an empty teaminfolist shows the server no longer
			// has the deleted group.
			assertEquals(0, owner.request(50011, new JSONObject().put("teamidlist", new JSONArray().put(Long.parseLong(mine))))
					.getJSONArray("teaminfolist").length());
		} finally {
			IMMyselfGroup.setOnInitializedListener(null);
		}
	}

	@Test
	public void membersAreAddedAndRemovedAndAMemberQuits() throws Exception {
		String me = newUserID("me");
		loginAndWaitForGroups(me);
		try (StubPeer peer = new StubPeer(APP_KEY, newUserID("peer"), "pw")) {
			String peerID = Users.byUid(peer.uid).cid;
			String groupID = createGroup("club");
			AtomicReference<String> result = new AtomicReference<String>();
			IMMyselfGroup.addMember(peerID, groupID, result(result));
			waitFor(() -> result.get() != null);
			assertEquals("ok", result.get());
			assertEquals(Arrays.asList(me, peerID), IMSDKGroup.getGroupInfo(groupID).getMemberList());
			// The added member's push of type 31 carries the group id as its content.
			assertEquals(groupID, nextPush(peer, 31).getString("msgcontent"));

			result.set(null);
			IMMyselfGroup.removeMember(peerID, groupID, result(result));
			waitFor(() -> result.get() != null);
			assertEquals("ok", result.get());
			assertEquals(Arrays.asList(me), IMSDKGroup.getGroupInfo(groupID).getMemberList());
			// Removal reaches the removed member as a push of type 32, again with the group id.
			assertEquals(groupID, nextPush(peer, 32).getString("msgcontent"));

			String theirs = peerGroup(peer, "theirs", Users.byCid(APP_KEY, me).uid);
			// The SDK learns of the peer's group asynchronously, so quitting waits until the group
			// is in the list.
			waitFor(() -> IMMyselfGroup.isGroupInMyList(theirs));
			result.set(null);
			IMMyselfGroup.quitGroup(theirs, result(result));
			waitFor(() -> result.get() != null);
			assertEquals("ok", result.get());
			assertFalse(IMMyselfGroup.isGroupInMyList(theirs));
			// Quitting reaches the owner as a type 14 push whose fromuid is the user who quit.
			JSONObject quit = nextPush(peer, 14);
			assertEquals(Users.byCid(APP_KEY, me).uid, quit.getLong("fromuid"));
		}
	}

	@Test
	public void membersSeeTheEventsOfTheirGroups() throws Exception {
		String me = newUserID("me");
		loginAndWaitForGroups(me);
		final List<String> events = new ArrayList<String>();
		IMMyselfGroup.setOnGroupEventsListener(new IMMyselfGroup.OnGroupEventsListener() {
			@Override
			public void onInitialized() {
			}

			@Override
			public void onGroupDeletedByUser(String groupID, String groupName, long time) {
				events.add("deleted " + groupID + " " + groupName);
			}

			@Override
			public void onGroupNameUpdated(String groupID, String groupName, long time) {
				events.add("renamed " + groupID);
			}

			@Override
			public void onCustomGroupInfoUpdated(String groupID, String info, long time) {
				events.add("info " + groupID);
			}

			@Override
			public void onGroupMemberUpdated(ArrayList<String> members, String groupID, long time) {
				events.add("members " + groupID + " " + members);
			}

			@Override
			public void onAddedToGroup(String groupID, long time) {
				events.add("added " + groupID);
			}

			@Override
			public void onRemovedFromGroup(String groupID, String groupName, long time) {
				events.add("removed " + groupID + " " + groupName);
			}
		});
		try (StubPeer owner = new StubPeer(APP_KEY, newUserID("owner"), "pw");
				StubPeer other = new StubPeer(APP_KEY, newUserID("other"), "pw")) {
			String ownerID = Users.byUid(owner.uid).cid;
			String otherID = Users.byUid(other.uid).cid;
			long myUID = Users.byCid(APP_KEY, me).uid;
			String groupID = peerGroup(owner, "events", myUID);
			// Being added by the owner raises one event, onAddedToGroup.
			waitFor(() -> events.size() == 1);
			assertEquals("added " + groupID, events.get(0));
			assertTrue(IMMyselfGroup.isGroupInMyList(groupID));

			// 50022 adds a uid to a group; the member list in the event is in joining order:
			// owner, this user, then the new member.
			owner.request(50022, new JSONObject().put("teamid", Long.parseLong(groupID)).put("uid", other.uid));
			waitFor(() -> events.size() == 2);
			assertEquals("members " + groupID + " " + Arrays.asList(ownerID, me, otherID), events.get(1));
			// 50023 removes a uid; here the other member removes itself, and the event lists the
			// two who remain.
			other.request(50023, new JSONObject().put("teamid", Long.parseLong(groupID)).put("uid", other.uid));
			waitFor(() -> events.size() == 3);
			assertEquals("members " + groupID + " " + Arrays.asList(ownerID, me), events.get(2));

			// the owner's client announces an info change as a group notice; the name stays
			peerSends(owner, groupID, 10, "");
			waitFor(() -> events.size() == 4);
			assertEquals("info " + groupID, events.get(3));

			// The owner removing this user raises onRemovedFromGroup with the group's name, and
			// the group leaves the list.
			owner.request(50023, new JSONObject().put("teamid", Long.parseLong(groupID)).put("uid", myUID));
			waitFor(() -> events.size() == 5);
			assertEquals("removed " + groupID + " events", events.get(4));
			assertFalse(IMMyselfGroup.isGroupInMyList(groupID));

			String deleted = peerGroup(owner, "short-lived", myUID);
			// The sixth event is the add to this second group; its deletion below must be the
			// seventh.
			waitFor(() -> events.size() == 6);
			// 50002 deletes the group; the deleted event still carries its name.
			owner.request(50002, new JSONObject().put("teamid", Long.parseLong(deleted)));
			waitFor(() -> events.size() == 7);
			assertEquals("deleted " + deleted + " short-lived", events.get(6));
			assertFalse(IMMyselfGroup.isGroupInMyList(deleted));
		} finally {
			IMMyselfGroup.setOnGroupEventsListener(null);
		}
	}

	@Test
	public void textPhotoAndVoiceReachTheMembers() throws Exception {
		String me = newUserID("me");
		loginAndWaitForGroups(me);
		try (StubPeer peer = new StubPeer(APP_KEY, newUserID("peer"), "pw")) {
			String groupID = createGroup("talk");
			AtomicReference<String> result = new AtomicReference<String>();
			IMMyselfGroup.addMember(Users.byUid(peer.uid).cid, groupID, result(result));
			waitFor(() -> result.get() != null);

			// The helper waits out the send spacing, so this first send succeeds.
			assertEquals("ok", sendText("hello group", groupID));
			// A second text sent at once, without waiting, is refused with the SDK's rate text and
			// is never pushed.
			assertEquals("发送频率太快", act(l -> IMMyselfGroup.sendText("too soon", groupID, l)));
			JSONObject push = nextPush(peer, 0);
			assertEquals("hello group", push.getString("msgcontent"));
			// The push names the group as toteamid, the number that the string group id parses to.
			assertEquals(Long.parseLong(groupID), push.getLong("toteamid"));

			// 50 copies of a 16-character phrase make 800 characters, enough to be sent as a file
			// rather than inline.
			String longText = String.join("", Collections.nCopies(50, "long group text "));
			assertEquals("ok", sendText(longText, groupID));
			// The long text arrives as a type 4 message whose content names a file, and that file
			// holds the text in Base64.
			String fileID = new JSONObject(nextPush(peer, 4).getString("msgcontent")).getString("fileID");
			assertEquals(longText, DTTool.getBase64DecodedString(new String(Files.get(fileID), "UTF-8")));

			waitForSendInterval();
			result.set(null);
			IMMyselfGroup.sendBitmap(bitmap(), groupID, 20, progress(result));
			waitFor(() -> result.get() != null);
			assertEquals("ok", result.get());
			JSONObject photo = new JSONObject(nextPush(peer, 3).getString("msgcontent"));
			assertEquals(8, photo.getInt("width"));
			assertEquals((byte) 0xFF, Files.get(photo.getString("fileID"))[0]);

			// Recording to a group uses the same output file, written by hand below to give known
			// bytes.
			assertTrue(IMMyselfGroup.startRecording(groupID));
			try (FileOutputStream out = new FileOutputStream(recordingPath())) {
				out.write(VOICE);
			}
			result.set(null);
			IMMyselfGroup.stopRecording(true, 20, result(result));
			waitFor(() -> result.get() != null);
			assertEquals("ok", result.get());
			JSONObject voice = new JSONObject(nextPush(peer, 2).getString("msgcontent"));
			assertArrayEquals(VOICE, Files.get(voice.getString("fileID")));
		}
	}

	@Test
	public void receivedTextPhotoAndVoiceReachEveryListenerForm() throws Exception {
		String me = newUserID("me");
		loginAndWaitForGroups(me);
		final List<String> heard = new ArrayList<String>();
		final AtomicReference<Uri> photoUri = new AtomicReference<Uri>();
		final AtomicReference<Uri> voiceUri = new AtomicReference<Uri>();
		IMMyselfGroup.OnReceivedGroupMessageListener listener = new IMMyselfGroup.OnReceivedGroupMessageListener() {
			@Override
			public void onReceivedText(String fromCustomUserID, String groupID, String text, String sendTime, long time) {
				heard.add("text " + text + " in " + groupID + " from " + fromCustomUserID);
			}

			@Override
			public void onReceivedBitmap(String fromCustomUserID, String groupID, String messageID, long time) {
				heard.add("photo in " + groupID + " from " + fromCustomUserID);
			}

			@Override
			public void onReceivedBitmapProgress(double progress, String fromCustomUserID, String groupID,
					String messageID, long time) {
			}

			@Override
			public void onReceivedBitmapFinish(Uri uri, String fromCustomUserID, String groupID, String messageID,
					long time) {
				photoUri.set(uri);
			}

			@Override
			public void onReceivedAudio(String fromCustomUserID, String groupID, long time) {
				heard.add("voice in " + groupID + " from " + fromCustomUserID);
			}

			@Override
			public void onReceivedAudioProgress(double progress, String fromCustomUserID, String groupID, long time) {
			}

			@Override
			public void onReceivedAudioFinish(Uri uri, String fromCustomUserID, String groupID, long time) {
				voiceUri.set(uri);
			}
		};
		// Both listener forms are set, so the test checks which events reach each form.
		IMMyselfGroup.setOnReceivedGroupMessageListener(listener);
		IMMyselfGroup.setOnGroupMessageListener(new IMMyselfGroup.OnGroupMessageListener() {
			@Override
			public void onReceiveText(String fromCustomUserID, String groupID, String text, long time) {
				heard.add("old text " + text);
			}

			@Override
			public void onReceiveCustomMessage(String fromCustomUserID, String groupID, String content, long time) {
			}

			@Override
			public void onReceiveBitmapMessage(String fromCustomUserID, String groupID, String token, long time) {
			}

			@Override
			public void onReceiveBitmap(Bitmap bitmap, String fromCustomUserID, String groupID, long time) {
				heard.add("old photo " + bitmap.getWidth());
			}

			@Override
			public void onReceiveBitmapProgress(double progress, String fromCustomUserID, String groupID, long time) {
			}
		});
		// download progress is kept in a locale that writes decimals with a comma
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try (StubPeer peer = new StubPeer(APP_KEY, newUserID("peer"), "pw")) {
			String peerID = Users.byUid(peer.uid).cid;
			String groupID = peerGroup(peer, "news", Users.byCid(APP_KEY, me).uid);
			waitFor(() -> IMMyselfGroup.isGroupInMyList(groupID));

			// a type this SDK does not know is passed over
			peerSends(peer, groupID, 5, "from a newer client");
			peerSends(peer, groupID, 0, "hi all");
			waitFor(() -> heard.size() == 2);
			// The older form hears the text before the newer one.
			assertEquals("[old text hi all, text hi all in " + groupID + " from " + peerID + "]", heard.toString());

			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			bitmap().compress(Bitmap.CompressFormat.JPEG, 50, jpeg);
			String photo = new JSONObject().put("fileID", Files.put(jpeg.toByteArray()))
					.put("width", 8).put("height", 6).toString();
			peerSends(peer, groupID, 3, photo);
			// A photo gives three reports: the newer form's notice, the older form's decoded
			// bitmap, and the finished download's Uri; all are awaited together.
			waitFor(() -> photoUri.get() != null && heard.size() == 4);
			assertEquals("photo in " + groupID + " from " + peerID, heard.get(2));
			assertEquals("old photo 8", heard.get(3));

			String voice = new JSONObject().put("fileID", Files.put(VOICE))
					.put("durationInMilliSeconds", 1000).put("format", "AMR_NB").toString();
			peerSends(peer, groupID, 2, voice);
			waitFor(() -> voiceUri.get() != null);
			assertEquals("voice in " + groupID + " from " + peerID, heard.get(4));
			// The downloaded voice file has the exact bytes the peer stored.
			assertArrayEquals(VOICE, java.nio.file.Files.readAllBytes(Paths.get(voiceUri.get().getPath())));

			// the same files again, in new messages: they are on this device already
			photoUri.set(null);
			voiceUri.set(null);
			peerSends(peer, groupID, 3, photo);
			peerSends(peer, groupID, 2, voice);
			waitFor(() -> photoUri.get() != null && voiceUri.get() != null);
			// The repeats give the same three heard entries as the first time, even though the
			// files are already on the device.
			assertEquals("[photo in " + groupID + " from " + peerID + ", old photo 8, voice in " + groupID + " from " + peerID + "]",
					heard.subList(5, 8).toString());
		} finally {
			Locale.setDefault(locale);
			IMMyselfGroup.removeReceivedGroupMessageListener(listener);
			IMMyselfGroup.setOnGroupMessageListener(null);
		}
	}

	@Test
	public void theLocalHistoryKeepsSentAndReceivedMessagesNewestFirst() throws Exception {
		String me = newUserID("me");
		loginAndWaitForGroups(me);
		try (StubPeer peer = new StubPeer(APP_KEY, newUserID("peer"), "pw")) {
			String peerID = Users.byUid(peer.uid).cid;
			String groupID = createGroup("history");
			AtomicReference<String> result = new AtomicReference<String>();
			IMMyselfGroup.addMember(peerID, groupID, result(result));
			waitFor(() -> result.get() != null);

			assertEquals("ok", sendText("mine", groupID));
			peerSends(peer, groupID, 0, "theirs");
			// The history is filled asynchronously, so the wait is for both messages, sent and
			// received.
			waitFor(() -> IMMyselfLocalGroupChatMessageHistory.getChatMessageCount(groupID) == 2);
			// Index 0 is the newest message, so the peer's later reply comes before this user's
			// own text.
			IMGroupChatMessage newest = IMMyselfLocalGroupChatMessageHistory.getChatMessage(groupID, 0);
			assertEquals("theirs", newest.getText());
			assertEquals(peerID, newest.getFromCustomUserID());
			assertTrue(newest.isReceivedMessage());
			assertEquals("history", newest.getGroupName());
			IMGroupChatMessage sent = IMMyselfLocalGroupChatMessageHistory.getChatMessage(groupID, 1);
			assertEquals("mine", sent.getText());
			assertEquals(me, sent.getFromCustomUserID());
			assertEquals(groupID, sent.getGroupID());
			assertFalse(sent.isReceivedMessage());
			assertEquals(IMGroupChatMessage.SUCCESS, sent.getStatus());
			assertEquals("theirs", IMMyselfLocalGroupChatMessageHistory.getLastChatMessage(groupID).getText());
			// An index at or past the count gives null, not an exception.
			assertNull(IMMyselfLocalGroupChatMessageHistory.getChatMessage(groupID, 2));

			IMMyselfLocalGroupChatMessageHistory.removeAllChatMessage(groupID);
			assertEquals(0, IMMyselfLocalGroupChatMessageHistory.getChatMessageCount(groupID));
			assertNull(IMMyselfLocalGroupChatMessageHistory.getChatMessage(groupID, 0));
		}
	}

	@Test
	public void badGroupIDsOthersGroupsAndGroupsNotMineAreRefused() throws Exception {
		String me = newUserID("me");
		loginAndWaitForGroups(me);
		try (StubPeer owner = new StubPeer(APP_KEY, newUserID("owner"), "pw");
				StubPeer other = new StubPeer(APP_KEY, newUserID("other"), "pw")) {
			String otherID = Users.byUid(other.uid).cid;
			// The owner adds both this user and the other member, so this user is in a group
			// without being its owner.
			String groupID = peerGroup(owner, "owned", Users.byCid(APP_KEY, me).uid, other.uid);
			// Waits until the SDK has both the group and the other member, so the refusals below
			// are not caused by missing data.
			waitFor(() -> IMMyselfGroup.isGroupInMyList(groupID)
					&& IMSDKGroup.getGroupInfo(groupID).getMemberList().contains(otherID));

			// "12ab" is not a number, so both calls are refused locally with the same text.
			assertEquals("非法groupID", act(l -> IMMyselfGroup.deleteGroup("12ab", l)));
			assertEquals("非法groupID", act(l -> IMMyselfGroup.sendText("x", "12ab", l)));
			assertFalse(IMMyselfGroup.isGroupInMyList("12ab"));
			assertNull(IMSDKGroup.getGroupInfo("12ab"));
			assertEquals(0, IMMyselfLocalGroupChatMessageHistory.getChatMessageCount("12ab"));

			assertEquals("It is not your own group", act(l -> IMMyselfGroup.deleteGroup(groupID, l)));
			// Removing a member of someone else's group goes to the server, which answers with
			// error code 106, and the member stays.
			assertTrue(act(l -> IMMyselfGroup.removeMember(otherID, groupID, l)).startsWith("errorCode:106;"));
			assertTrue(IMSDKGroup.getGroupInfo(groupID).getMemberList().contains(otherID));

			// A group the owner makes without adding this user, so it is not in this user's list.
			String notMine = peerGroup(owner, "not mine");
			// A text to a group outside the list is refused by the SDK itself.
			assertEquals("It is not a group in my list.", act(l -> IMMyselfGroup.sendText("x", notMine, l)));
			waitForSendInterval();
			AtomicReference<String> result = new AtomicReference<String>();
			// A photo to the same group does not get that local refusal; it fails with a general
			// SDK error instead.
			IMMyselfGroup.sendBitmap(bitmap(), notMine, 20, progress(result));
			waitFor(() -> result.get() != null);
			assertEquals("IMSDK Error", result.get());

			// a voice, which is checked by the server alone, is refused there and marked failed
			result.set(null);
			IMMyselfGroup.sendAudio(VOICE, "AMR_NB", 1000, notMine, 20, progress(result));
			waitFor(() -> result.get() != null);
			assertEquals("IMSDK Error", result.get());
			// The refused voice stays in the local history, newest at index 0, marked FAILURE.
			assertEquals(IMGroupChatMessage.FAILURE, IMMyselfLocalGroupChatMessageHistory.getChatMessage(notMine, 0).getStatus());
		}
	}

	private static void loginAndWaitForGroups(String customUserID) {
		login(customUserID, "pw");
		// Most tests check membership, so they wait for the list loaded after login.
		waitFor(IMMyselfGroup::isInitialized);
	}

	private static String createGroup(String name) {
		final AtomicReference<String> groupID = new AtomicReference<String>();
		IMMyselfGroup.createGroup(name, new IMMyself.OnActionResultListener() {
			@Override
			public void onSuccess(Object result) {
				// The new group's id arrives as a String in onSuccess.
				groupID.set((String) result);
			}

			@Override
			public void onFailure(String error) {
				// Throws inside the callback so a failed create surfaces as an error.
				throw new AssertionError(error);
			}
		});
		waitFor(() -> groupID.get() != null);
		return groupID.get();
	}

	/** A group the peer makes and owns, with the users of the given uids added */
	private static String peerGroup(StubPeer owner, String name, long... members) throws Exception {
		// 50001 creates a group of type 1 owned by the peer and answers with its numeric teamid.
		long teamID = owner.request(50001, new JSONObject().put("teamtype", 1).put("teamname", name)).getLong("teamid");
		// Each uid is added by the owner with 50022; with no uids the group holds only the owner.
		for (long uid : members) {
			owner.request(50022, new JSONObject().put("teamid", teamID).put("uid", uid));
		}
		// The SDK uses group ids as strings, so the number is returned as text.
		return String.valueOf(teamID);
	}

	private static void peerSends(StubPeer peer, String groupID, int type, String content) throws Exception {
		// 30102 posts a group message; type chooses the kind, for example 0 text, 2 voice, 3
		// photo, and content is the text or the file's JSON.
		peer.request(30102, new JSONObject().put("msgtype", type).put("toteamid", Long.parseLong(groupID))
				.put("msgcontent", content));
	}

	/** Waits out the one-second spacing between two sends, then sends the text and gives its result */
	private static String sendText(String text, String groupID) {
		waitForSendInterval();
		return act(l -> IMMyselfGroup.sendText(text, groupID, l));
	}
}
