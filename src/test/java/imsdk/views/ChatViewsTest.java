/*
 * Drives IMChatView and IMGroupChatView inside Robolectric Activities while StubPeer users send
 * and receive through the stub server. The helpers find views by resource name through
 * getIdentifier, type text and press send only after waitForSendInterval, and read rows in two
 * ways: from the adapter (rows) or from the ListView's laid-out children (row and getChildCount).
 * Tests wait on both because they can differ until the list lays out. refreshCounter counts the
 * adapter's change notifications, and settle waits 300 ms so those counts are final before they
 * are compared. Group tests reach into the stub's team table by reflection to drop and restore
 * membership, always restoring it in finally.
 */
package imsdk.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import imsdk.IMSDKTestCase;
import imsdk.StubPeer;
import imsdk.data.IMMyself;
import imsdk.data.group.IMMyselfGroup;
import imsdk.data.localchatmessagehistory.IMMyselfLocalChatMessageHistory;
import imsdk.data.localchatmessagehistory.IMMyselfLocalGroupChatMessageHistory;
import imsdk.data.recentgroups.IMGroupChatMessage;
import imsdk.stub.Files;
import imsdk.stub.Teams;
import imsdk.stub.Users;
import imsdk.ui.views.AudioRecorderDialog;

import android.app.Activity;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The one-to-one and group chat views, shown in an Activity, against the stand-in. */
public class ChatViewsTest extends IMSDKTestCase {
	@Test
	public void chatViewListsTheHistorySendsWhatIsTypedAndShowsWhatComes() throws Exception {
		String me = newUserID("me");
		login(me, "pw");
		try (StubPeer peer = new StubPeer(APP_KEY, newUserID("peer"), "pw")) {
			String peerID = Users.byUid(peer.uid).cid;
			long myUID = Users.byCid(APP_KEY, me).uid;
			// The text keeps "{smile}" verbatim; the row at position 0 later shows exactly this
			// string.
			peer.sendText(myUID, "hi {smile} there");
			waitFor(() -> IMMyselfLocalChatMessageHistory.getChatMessageCount(peerID) == 1);
			// The view is opened after the message is stored, so it lists the message from
			// history.
			Activity activity = show(a -> new IMChatView(a, peerID));
			waitFor(() -> rows(activity) == 1);
			assertEquals(peerID, text(activity, "im_chat_title"));

			type(activity, "hello back");
			// The edit box is cleared once the text is sent.
			assertEquals("", text(activity, "im_chat_edit"));
			assertEquals("hello back", nextPush(peer, 0).getString("msgcontent"));
			waitFor(() -> rows(activity) == 2);

			// a message that comes while the view is open shows without reopening it
			peer.sendText(myUID, "and again");
			waitFor(() -> list(activity).getChildCount() == 3);
			// The first row shows its time view.
			assertEquals(View.VISIBLE, row(activity, 0, "im_chat_item_time").getVisibility());
			assertEquals("hi {smile} there", text(row(activity, 0, "im_chat_item_left_text")));
			assertEquals("hello back", text(row(activity, 1, "im_chat_item_right_text")));
			assertEquals("and again", text(row(activity, 2, "im_chat_item_left_text")));
		}
	}

	@Test
	public void aFailedMessageShowsTheResendButtonWhichSendsItAgain() throws Exception {
		String me = newUserID("me");
		login(me, "pw");
		try (StubPeer peer = new StubPeer(APP_KEY, newUserID("peer"), "pw")) {
			String peerID = Users.byUid(peer.uid).cid;
			long myUID = Users.byCid(APP_KEY, me).uid;
			// After this peer request, both the typed text and the voice below are expected to
			// fail and show their resend buttons.
			peer.request(50025, new JSONObject().put("uid", myUID).put("wbtype", 2));
			Activity activity = show(a -> new IMChatView(a, peerID));
			type(activity, "blocked");
			waitForSendInterval();
			// The bytes begin with the AMR file header; the rest is arbitrary content that is
			// compared after upload.
			byte[] voice = "#!AMR\n resent voice".getBytes();
			IMMyself.sendAudio(voice, "AMR_NB", 1000, peerID, 10, null);
			waitFor(() -> list(activity).getChildCount() == 2 && resendShown(activity, 0) && resendShown(activity, 1));

			// After this second request the resent messages get through, as the later pushes and
			// hidden resend buttons show.
			peer.request(50026, new JSONObject().put("uid", myUID).put("wbtype", 2));
			waitForSendInterval();
			// Row 0 is the failed text; once it is resent it moves below the voice, so row 0 is
			// the voice for the next click.
			row(activity, 0, "im_chat_item_right_addon").performClick();
			assertEquals("blocked", nextPush(peer, 0).getString("msgcontent"));
			// the resent text is the newest row now, below the voice
			waitFor(() -> rows(activity) == 2 && list(activity).getChildCount() == 2
					&& resendShown(activity, 0) && !resendShown(activity, 1));
			waitForSendInterval();
			// Resending the voice pushes a msgcontent JSON whose fileID names the uploaded bytes,
			// which must equal the original ones.
			row(activity, 0, "im_chat_item_right_addon").performClick();
			JSONObject push = nextPush(peer, 2);
			assertArrayEquals(voice, Files.get(new JSONObject(push.getString("msgcontent")).getString("fileID")));
			waitFor(() -> rows(activity) == 2 && list(activity).getChildCount() == 2
					&& !resendShown(activity, 0) && !resendShown(activity, 1));
		}
	}

	@Test
	public void holdingTheRecordButtonRecordsAVoiceAndReleasingSendsIt() throws Exception {
		login(newUserID("me"), "pw");
		try (StubPeer peer = new StubPeer(APP_KEY, newUserID("peer"), "pw")) {
			Activity activity = show(a -> new IMChatView(a, Users.byUid(peer.uid).cid));
			// Switches the input area from text to the hold-to-record button.
			find(activity, "im_chat_switch").performClick();
			View record = find(activity, "im_chat_record");
			// touch aims at the middle of the view, so the button must be laid out with a width
			// first.
			waitFor(() -> record.getWidth() > 0);
			touch(record, MotionEvent.ACTION_DOWN);
			assertTrue(ShadowDialog.getLatestDialog() instanceof AudioRecorderDialog);
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			// the microphone: the recorder's output file gets its bytes
			byte[] voice = "#!AMR\n view voice".getBytes();
			try (FileOutputStream out = new FileOutputStream(recordingPath())) {
				out.write(voice);
			}
			long start = System.currentTimeMillis();
			// Holds the button for more than 1200 ms before releasing it.
			waitFor(() -> System.currentTimeMillis() - start > 1200);
			touch(record, MotionEvent.ACTION_UP);

			JSONObject push = nextPush(peer, 2);
			assertArrayEquals(voice, Files.get(new JSONObject(push.getString("msgcontent")).getString("fileID")));
			// After release, the sent voice is the only row and the recorder dialog is no longer
			// showing.
			waitFor(() -> rows(activity) == 1 && !ShadowDialog.getLatestDialog().isShowing());
		}
	}

	@Test
	public void groupChatViewShowsTheGroupNameSendsWhatIsTypedAndShowsWhatComes() throws Exception {
		String me = newUserID("me");
		login(me, "pw");
		try (StubPeer owner = new StubPeer(APP_KEY, newUserID("owner"), "pw")) {
			// The owner's first request returns the new team's id; the second, with my uid, is
			// followed by a wait until the group is in my list.
			long teamID = owner.request(50001, new JSONObject().put("teamtype", 1).put("teamname", "Team Rocket"))
					.getLong("teamid");
			owner.request(50022, new JSONObject().put("teamid", teamID).put("uid", Users.byCid(APP_KEY, me).uid));
			String groupID = String.valueOf(teamID);
			waitFor(() -> IMMyselfGroup.isGroupInMyList(groupID));
			Activity activity = show(a -> new IMGroupChatView(a, groupID));
			assertEquals("Team Rocket", text(activity, "im_chat_title"));

			type(activity, "to the team");
			assertEquals("to the team", nextPush(owner, 0).getString("msgcontent"));
			waitFor(() -> rows(activity) == 1);

			// A message from the owner with msgtype 0 to the team appears as a left-hand row below
			// my own text.
			owner.request(30102, new JSONObject().put("msgtype", 0).put("toteamid", teamID).put("msgcontent", "welcome"));
			waitFor(() -> list(activity).getChildCount() == 2);
			assertEquals("to the team", text(row(activity, 0, "im_chat_item_right_text")));
			assertEquals("welcome", text(row(activity, 1, "im_chat_item_left_text")));

			// the server drops me from the group unannounced and refuses a text: the resend button
			// sends it again once I am back
			Set<Long> members = stubMembers(teamID);
			long myUID = Users.byCid(APP_KEY, me).uid;
			members.remove(myUID);
			try {
				type(activity, "refused");
				// The refused text is the third row, with its resend button showing.
				waitFor(() -> list(activity).getChildCount() == 3 && resendShown(activity, 2));
			} finally {
				members.add(myUID);
			}
			waitForSendInterval();
			while (owner.pollPush() != null) {
				// the owner's own "welcome" came back to it
			}
			// The click must come after the pushes were drained, so nextPush returns the resent
			// text.
			row(activity, 2, "im_chat_item_right_addon").performClick();
			assertEquals("refused", nextPush(owner, 0).getString("msgcontent"));
			waitFor(() -> rows(activity) == 3 && list(activity).getChildCount() == 3 && !resendShown(activity, 2));
		}
	}

	@Test
	public void aChatViewRefreshesOnceAMessageHoweverOftenItsUserIsSetAndNotWhileClosed() throws Exception {
		String me = newUserID("me");
		login(me, "pw");
		try (StubPeer peer = new StubPeer(APP_KEY, newUserID("peer"), "pw")) {
			String peerID = Users.byUid(peer.uid).cid;
			long myUID = Users.byCid(APP_KEY, me).uid;
			IMChatView[] view = new IMChatView[1];
			// The view is kept in an array so the lambda can hand it out for the later
			// setCustomUserID calls.
			Activity activity = show(a -> view[0] = new IMChatView(a, peerID));
			int[] refreshes = refreshCounter(activity);
			peer.sendText(myUID, "one");
			waitFor(() -> rows(activity) == 1);
			settle();
			// The refresh count for one incoming message, taken after settle, is the baseline for
			// the comparison below.
			int once = refreshes[0];

			// Setting the same user twice must not add more listeners: the next message still
			// causes exactly the baseline number of refreshes.
			view[0].setCustomUserID(peerID);
			view[0].setCustomUserID(peerID);
			refreshes[0] = 0;
			peer.sendText(myUID, "two");
			waitFor(() -> rows(activity) == 2);
			settle();
			assertEquals(once, refreshes[0]);

			// closed, the view is no longer refreshed; shown again, it catches up and goes on
			activity.setContentView(new View(activity));
			refreshes[0] = 0;
			peer.sendText(myUID, "three");
			waitFor(() -> IMMyselfLocalChatMessageHistory.getChatMessageCount(peerID) == 3);
			settle();
			assertEquals(0, refreshes[0]);
			// Attached again, the view catches up to all three rows and then also shows the fourth
			// message.
			activity.setContentView(view[0]);
			waitFor(() -> rows(activity) == 3);
			peer.sendText(myUID, "four");
			waitFor(() -> rows(activity) == 4 && list(activity).getChildCount() == 4);
			assertEquals("four", text(row(activity, 3, "im_chat_item_left_text")));
		}
	}

	@Test
	public void aGroupChatViewSetToAnotherGroupShowsThatGroupAndIsNotRefreshedWhileClosed() throws Exception {
		String me = newUserID("me");
		login(me, "pw");
		try (StubPeer owner = new StubPeer(APP_KEY, newUserID("owner"), "pw")) {
			long myUID = Users.byCid(APP_KEY, me).uid;
			long[] teams = new long[2];
			for (int i = 0; i < 2; i++) {
				teams[i] = owner.request(50001, new JSONObject().put("teamtype", 1).put("teamname", "Team " + i))
						.getLong("teamid");
				owner.request(50022, new JSONObject().put("teamid", teams[i]).put("uid", myUID));
			}
			String groupA = String.valueOf(teams[0]);
			String groupB = String.valueOf(teams[1]);
			waitFor(() -> IMMyselfGroup.isGroupInMyList(groupA) && IMMyselfGroup.isGroupInMyList(groupB));
			IMGroupChatView[] view = new IMGroupChatView[1];
			Activity activity = show(a -> view[0] = new IMGroupChatView(a, groupA));
			int[] refreshes = refreshCounter(activity);
			owner.request(30102, new JSONObject().put("msgtype", 0).put("toteamid", teams[0]).put("msgcontent", "hello A"));
			waitFor(() -> rows(activity) == 1);
			settle();
			int once = refreshes[0];

			// a text to A that the server refuses is shown, then the view turns to B before the
			// refusal comes
			Set<Long> members = stubMembers(teams[0]);
			members.remove(myUID);
			try {
				type(activity, "to A");
				ListView list = list(activity);
				// Builds the row for the new text at position 1 before the view turns to group B,
				// so the failure arrives for a row no longer shown.
				list.getAdapter().getView(1, null, list);
				view[0].setGroupID(groupB);
				// Waits on the stored message in group A's history reaching FAILURE, not on the
				// view.
				waitFor(() -> IMMyselfLocalGroupChatMessageHistory.getChatMessage(groupA, 0).getStatus() == IMGroupChatMessage.FAILURE);
			} finally {
				members.add(myUID);
			}
			settle();
			// Group B has no messages yet, so the failure in group A adds no row to the view.
			assertEquals(0, rows(activity));

			refreshes[0] = 0;
			owner.request(30102, new JSONObject().put("msgtype", 0).put("toteamid", teams[1]).put("msgcontent", "hello B"));
			waitFor(() -> rows(activity) == 1);
			settle();
			// After the switch to group B, one message still causes exactly the baseline number of
			// refreshes.
			assertEquals(once, refreshes[0]);

			activity.setContentView(new View(activity));
			refreshes[0] = 0;
			owner.request(30102, new JSONObject().put("msgtype", 0).put("toteamid", teams[1]).put("msgcontent", "again"));
			waitFor(() -> IMMyselfLocalGroupChatMessageHistory.getChatMessageCount(groupB) == 2);
			settle();
			assertEquals(0, refreshes[0]);
			activity.setContentView(view[0]);
			waitFor(() -> rows(activity) == 2 && list(activity).getChildCount() == 2);
			assertEquals("again", text(row(activity, 1, "im_chat_item_left_text")));
		}
	}

	@Test
	public void aRecordButtonMadeInCodeShowsItsText() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CustomImageButton button = new CustomImageButton(activity);
		button.setText("按住 说话");
		TextView text = (TextView) button.findViewById(id(activity, "im_tv"));
		// The text view of a button made in code must have a text colour that is not fully
		// transparent.
		assertTrue(Color.alpha(text.getCurrentTextColor()) > 0);
	}

	/** Counts the changes that the list's adapter announces */
	private static int[] refreshCounter(Activity activity) {
		// An array is returned so the anonymous observer can increment it; only the adapter
		// present at registration is counted.
		int[] refreshes = new int[1];
		list(activity).getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				refreshes[0]++;
			}
		});
		return refreshes;
	}

	/** Lets what is under way on the main thread come to an end */
	private static void settle() {
		long start = System.currentTimeMillis();
		// Polls until 300 ms of wall time have passed, letting queued main-thread work run.
		waitFor(() -> System.currentTimeMillis() - start > 300);
	}

	/** An Activity showing the view that the factory makes */
	private static Activity show(Function<Activity, View> factory) {
		// setup brings the Activity through its start-up lifecycle before the view is set as its
		// content.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setContentView(factory.apply(activity));
		return activity;
	}

	/** Types the text and presses send, once the one-second spacing since the last send is over */
	private static void type(Activity activity, String text) {
		waitForSendInterval();
		((EditText) find(activity, "im_chat_edit")).setText(text);
		find(activity, "im_chat_send").performClick();
	}

	/** The member list that the stand-in keeps for the group */
	@SuppressWarnings("unchecked")
	private static Set<Long> stubMembers(long teamID) throws Exception {
		// TEAMS is a static map on Teams keyed by team id; a missing team makes team null and
		// getClass below throws.
		Field teams = Teams.class.getDeclaredField("TEAMS");
		teams.setAccessible(true);
		Object team = ((Map<Long, ?>) teams.get(null)).get(teamID);
		Field members = team.getClass().getDeclaredField("members");
		members.setAccessible(true);
		// Field.get returns the set object itself, so callers' changes act on the team.
		return (Set<Long>) members.get(team);
	}

	/** Whether the row shown at the position shows its resend button */
	private static boolean resendShown(Activity activity, int position) {
		return row(activity, position, "im_chat_item_right_addon").getVisibility() == View.VISIBLE;
	}

	private static View find(Activity activity, String name) {
		return activity.findViewById(id(activity, name));
	}

	private static int id(Activity activity, String name) {
		// Looks up the id by name among the Activity package's resources.
		return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
	}

	private static String text(Activity activity, String name) {
		return text(find(activity, name));
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	private static ListView list(Activity activity) {
		return (ListView) find(activity, "im_chat_list");
	}

	/** The rows in the list's adapter */
	private static int rows(Activity activity) {
		ListView list = list(activity);
		// The list has no adapter until the view sets one, and that case counts as zero rows.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
	}

	/** A view of the row shown at the position, counted from the top of the list */
	private static View row(Activity activity, int position, String name) {
		// getChildAt counts laid-out children from the top of the list, not adapter positions, and
		// returns null beyond the children shown.
		return list(activity).getChildAt(position).findViewById(id(activity, name));
	}

	/** A finger on the middle of the view */
	private static void touch(View view, int action) {
		long now = SystemClock.uptimeMillis();
		// The event is placed at half the view's width and height, with no meta state; recycle
		// returns it to the pool once it has been dispatched.
		MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2, view.getHeight() / 2, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}
}
