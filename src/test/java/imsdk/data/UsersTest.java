/*
 * Exercises user-level SDK features against the stub server in imsdk.stub: nicknames, custom user
 * info and id checks, info versions, friends and blacklist, people nearby, and customer service.
 * Each test logs in a fresh user and seeds the stub through Users, Nearby or a StubPeer. It then
 * calls the SDK and waits for its asynchronous listener. Listeners store their outcome in
 * AtomicReference holders, and waitFor polls until a holder is non-null, so every listener must
 * set some value on both success and failure. act, login, newUserID and waitFor are inherited from
 * IMSDKTestCase.
 */
package imsdk.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import imsdk.IMSDKTestCase;
import imsdk.StubPeer;
import imsdk.data.around.IMMyselfAround;
import imsdk.data.customerservice.IMSDKCustomerService;
import imsdk.data.customerservice.IMServiceNumberInfo;
import imsdk.data.customuserinfo.IMSDKCustomUserInfo;
import imsdk.data.customuserinfo.IMSDKUser;
import imsdk.data.localchatmessagehistory.IMChatMessage;
import imsdk.data.localchatmessagehistory.IMMyselfLocalChatMessageHistory;
import imsdk.data.nickname.IMSDKNickname;
import imsdk.data.relations.IMMyselfRelations;
import imsdk.stub.Nearby;
import imsdk.stub.Users;

import am.imsdk.aacmd.user.IMCmdUserGetInfo;
import am.imsdk.model.IMAppSettings;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTTool;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Nickname, custom user info, id checks, friends and blacklist, people nearby, customer service. */
public class UsersTest extends IMSDKTestCase {
	/**
	 * Adapts an action listener to a holder: a success stores its value and a failure stores
	 * "failed: " plus the error, so callers can check for a failure with startsWith("failed").
	 */
	private static IMMyself.OnActionResultListener resultOf(final AtomicReference<Object> result) {
		return new IMMyself.OnActionResultListener() {
			@Override
			public void onSuccess(Object value) {
				// A null success value is stored as the text "null" so the holder still becomes
				// non-null and a waitFor on it ends.
				result.set(value == null ? "null" : value);
			}

			@Override
			public void onFailure(String error) {
				result.set("failed: " + error);
			}
		};
	}

	@Test
	public void nicknamesAreCommittedAndRequested() throws Exception {
		login(newUserID("me"), "pw");
		// Nickname state loads after login; once it has loaded, a new user has no nickname of its
		// own.
		waitFor(() -> IMSDKNickname.isInitialized());
		assertNull(IMSDKNickname.get());
		assertEquals("ok", act(l -> IMSDKNickname.commit("Nick", 10, l)));
		assertEquals("Nick", IMSDKNickname.get());

		try (StubPeer peer = new StubPeer(APP_KEY, newUserID("other"), "pw")) {
			// The peer writes its own base info as Base64-encoded JSON under key n. The request
			// below is expected to return that nickname, and the second assertion shows it is also
			// kept for get(other).
			peer.request(10104, new JSONObject().put("baseinfo", DTTool.getBase64EncodedString("{\"n\":\"Olli\"}")));
			AtomicReference<Object> nickname = new AtomicReference<Object>();
			String other = Users.byUid(peer.uid).cid;
			IMSDKNickname.request(other, 10, resultOf(nickname));
			waitFor(() -> nickname.get() != null);
			assertEquals("Olli", nickname.get());
			assertEquals("Olli", IMSDKNickname.get(other));
		}
		AtomicReference<Object> unknown = new AtomicReference<Object>();
		// An id the stub never registered must reach onFailure rather than succeed with no
		// nickname.
		IMSDKNickname.request(newUserID("nobody"), 10, resultOf(unknown));
		waitFor(() -> unknown.get() != null);
		assertTrue(unknown.get().toString().startsWith("failed"));
	}

	@Test
	public void customUserInfoIsRequestedAndIdsAreChecked() {
		String me = newUserID("me");
		login(me, "pw");
		String other = newUserID("other");
		Users.addUser(APP_KEY, other, "pw");
		Users.setExInfo(APP_KEY, other, "{\"age\":3}");
		final int[] changed = {0};
		// The counter proves that one successful request fires the data-changed listener exactly
		// once.
		IMSDKCustomUserInfo.addOnDataChangedListener(other, () -> changed[0]++);
		assertEquals("ok", act(l -> IMSDKCustomUserInfo.request(other, l)));
		assertEquals("{\"age\":3}", IMSDKCustomUserInfo.get(other));
		assertEquals("{\"age\":3}", IMSDKCustomUserInfo.getIMUser(other).getCustomUserInfo());
		assertEquals(1, changed[0]);
		// For an unknown id, act returns the SDK's error text, which is compared verbatim.
		assertEquals("cid don't Exist", act(l -> IMSDKCustomUserInfo.request(newUserID("nobody"), l)));
		// A batch of known ids succeeds, and it may include my own id.
		assertEquals("ok", act(l -> IMSDKUser.requestUserInfo(Arrays.asList(other, me), l)));

		AtomicReference<String> one = new AtomicReference<String>();
		IMMyself.OnCheckCIDExistActionListener check = new IMMyself.OnCheckCIDExistActionListener() {
			@Override
			public void onFailure(String error) {
				one.set("failed: " + error);
			}

			@Override
			public void onSuccess(String customUserID) {
				one.set(customUserID);
			}
		};
		// For an existing user, the single check hands back the same id it was given.
		IMSDKCustomUserInfo.checkCustomUserIDExist(other, check);
		waitFor(() -> one.get() != null);
		assertEquals(other, one.get());
		// The holder is cleared so the next waitFor waits for the new answer and does not see the
		// previous one.
		one.set(null);
		IMSDKCustomUserInfo.checkCustomUserIDExist("nobody12345", check);
		waitFor(() -> one.get() != null);
		assertTrue(one.get().startsWith("failed"));

		AtomicReference<List<String>> batch = new AtomicReference<List<String>>();
		// The batch check is expected to drop unknown ids and keep the order of the rest, so
		// [other, nobody12345, me] gives [other, me] rather than a failure.
		IMSDKCustomUserInfo.checkCustomUserIDExist(Arrays.asList(other, "nobody12345", me),
				new IMMyself.OnBatchCheckCIDExistActionListener() {
					@Override
					public void onFailure(String error) {
						batch.set(Arrays.asList("failed: " + error));
					}

					@Override
					public void onSuccess(List<String> customUserIDs) {
						batch.set(customUserIDs);
					}
				});
		waitFor(() -> batch.get() != null);
		assertEquals(Arrays.asList(other, me), batch.get());
	}

	@Test
	public void smallInfoVersionsAreKept() {
		login(newUserID("me"), "pw");
		String other = newUserID("other");
		Users.addUser(APP_KEY, other, "pw");
		// versions as a server counting from 1 sends them, which parse as Integer
		Users.User user = Users.byCid(APP_KEY, other);
		// The versions are set directly on the stub's record for the user, so the SDK receives
		// them in its next replies.
		user.bv = 7;
		user.v = 5;
		assertEquals("ok", act(l -> IMSDKUser.requestUserInfo(Arrays.asList(other), l)));
		// requestUserInfo fetches the base info and records its version, so 7 is read back from
		// IMUsersMgr.
		assertEquals(7, IMUsersMgr.getInstance().getUserInfo(user.uid).getBaseinfoVersion());

		// no request of the SDK asks for the custom info version: the command is sent itself
		AtomicReference<Object> received = new AtomicReference<Object>();
		// The command is built by hand, asking only for property v for this uid;
		// mOnRecvEndListener marks when the reply has been handled, after which the exinfo version
		// 5 is in IMUsersMgr.
		IMCmdUserGetInfo cmd = new IMCmdUserGetInfo();
		cmd.addUID(user.uid);
		cmd.addProperty("v");
		cmd.mOnRecvEndListener = jsonObject -> received.set(jsonObject);
		cmd.send();
		waitFor(() -> received.get() != null);
		assertEquals(5, IMUsersMgr.getInstance().getUserInfo(user.uid).getExinfoVersion());
	}

	@Test
	public void friendsAndBlacklist() throws Exception {
		String me = newUserID("me");
		login(me, "pw");
		// Relations must finish loading after login before requests and list reads make sense.
		waitFor(() -> IMMyselfRelations.isInitialized());
		try (StubPeer peer = new StubPeer(APP_KEY, newUserID("friend"), "pw")) {
			String other = Users.byUid(peer.uid).cid;
			// A 34-character greeting is expected to get an error text back, which is any answer
			// longer than "ok"; the short greeting that follows is accepted.
			assertTrue(act(l -> IMMyselfRelations.sendFriendRequest("0123456789012345678901234567890123", other, 10, l))
					.length() > 2);
			assertEquals("ok", act(l -> IMMyselfRelations.sendFriendRequest("hi", other, 10, l)));
			// Takes the friend request's push off the peer's queue so later nextPush calls do not
			// see it.
			nextPush(peer, 10);

			final AtomicReference<String> event = new AtomicReference<String>();
			// The listener records only the two events the test checks; the finally clause removes
			// it so it does not outlive the test.
			IMMyselfRelations.setOnRelationsEventListener(new IMMyselfRelations.OnRelationsEventListener() {
				@Override
				public void onInitialized() {
				}

				@Override
				public void onReceiveFriendRequest(String fromCustomUserID, String greetings, long time) {
					event.set("request " + greetings + " from " + fromCustomUserID);
				}

				@Override
				public void onReceiveAgreeToFriendRequest(String fromCustomUserID, long time) {
				}

				@Override
				public void onReceiveRejectToFriendRequest(String reason, String fromCustomUserID, long time) {
				}

				@Override
				public void onBuildFriendshipWithUser(String customUserID, long time) {
					event.set("friends with " + customUserID);
				}
			});
			long myUID = Users.byCid(APP_KEY, me).uid;
			// A message from the peer with msgtype 11 is expected to arrive as a built friendship,
			// which also puts the peer on my friends list.
			peer.request(30101, new JSONObject().put("msgtype", 11).put("touid", myUID).put("msgcontent", ""));
			waitFor(() -> event.get() != null);
			assertEquals("friends with " + other, event.get());
			assertEquals(Arrays.asList(other), IMMyselfRelations.getFriendsList());

			// Moving a friend to the blacklist also takes the user off the friends list, as the
			// next two assertions show.
			assertEquals("ok", act(l -> IMMyselfRelations.moveUserToBlacklist(other, 10, l)));
			assertEquals(Arrays.asList(other), IMMyselfRelations.getBlacklist());
			assertTrue(IMMyselfRelations.getFriendsList().isEmpty());
			assertEquals("ok", act(l -> IMMyselfRelations.removeUserFromBlacklist(other, 10, l)));
			assertTrue(IMMyselfRelations.getBlacklist().isEmpty());

			event.set(null);
			// With msgtype 10, the content "hey" is expected to arrive as the greeting of a friend
			// request.
			peer.request(30101, new JSONObject().put("msgtype", 10).put("touid", myUID).put("msgcontent", "hey"));
			waitFor(() -> event.get() != null);
			assertEquals("request hey from " + other, event.get());
			assertEquals("ok", act(l -> IMMyselfRelations.agreeToFriendRequest(other, 10, l)));
			assertEquals(Arrays.asList(other), IMMyselfRelations.getFriendsList());
			assertEquals("ok", act(l -> IMMyselfRelations.removeUserFromFriendsList(other, 10, l)));
			assertTrue(IMMyselfRelations.getFriendsList().isEmpty());
			// Rejecting is still answered "ok" after the user has just been removed from the
			// friends list.
			assertEquals("ok", act(l -> IMMyselfRelations.rejectToFriendRequest("no", other, 10, l)));
		} finally {
			IMMyselfRelations.setOnRelationsEventListener(null);
		}
	}

	@Test
	public void peopleNearbyArePagedToTheEnd() {
		String me = newUserID("me");
		login(me, "pw");
		String near = newUserID("near");
		Users.addUser(APP_KEY, near, "pw");
		// Places the other user at longitude 116.401 and latitude 39.9, which is 0.001 degrees of
		// longitude from the device location set below.
		Nearby.setLocation(APP_KEY, near, 116.401, 39.9);
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(39.9);
		location.setLongitude(116.4);
		location.setTime(System.currentTimeMillis());
		// The provider must be enabled for the shadow to deliver simulated locations to listeners.
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(manager).simulateLocation(location);

		// the device's location reaches the listener that the update registers
		AtomicReference<String> updated = new AtomicReference<String>();
		IMMyselfAround.update(20, result(updated));
		// The location is simulated again on every poll because update registers its listener
		// asynchronously, and a single delivery made before registration would never reach it.
		waitFor(() -> {
			shadowOf(manager).simulateLocation(location);
			return updated.get() != null;
		});
		assertEquals("ok", updated.get());
		List<String> users = IMMyselfAround.getAllUsers();
		// My own id comes first in the list of nearby users.
		assertEquals(me, users.get(0));
		assertTrue(users.contains(near));
		assertEquals(39.9, IMMyselfAround.getUserLocation(near).getLatitude(), 1e-6);
		// With only two users, one nextPage reaches the end: the state becomes ReachEnd and a
		// further nextPage is answered with an error.
		assertEquals("ok", act(l -> IMMyselfAround.nextPage(10, l)));
		assertEquals(IMMyselfAround.State.ReachEnd, IMMyselfAround.getState());
		assertTrue(act(l -> IMMyselfAround.nextPage(10, l)).length() > 2);
	}

	@Test
	public void customerServiceAndServiceNumbers() {
		String service = newUserID("cs");
		// Registers a customer-service account with nickname Helper, which the request below is
		// expected to return.
		Users.addCustomerService(APP_KEY, service, "pw", "Helper");
		// a user the server knows already, whose login loads the app info
		String me = newUserID("me");
		Users.addUser(APP_KEY, me, "pw");
		login(me, "pw");
		waitFor(() -> IMSDKCustomerService.isInitialized());
		AtomicReference<Object> info = new AtomicReference<Object>();
		IMSDKCustomerService.request(service, 10, resultOf(info));
		waitFor(() -> info.get() != null);
		assertEquals("Helper", ((IMSDKCustomerService.IMCustomerServiceInfo) info.get()).getNickName());
		// The requested account is added to the customer-service list.
		assertTrue(IMSDKCustomerService.getList().contains(service));

		// the app's customer-service account, by its alias
		long appServiceUID = IMAppSettings.getInstance().getCustomerServiceUID();
		String appService = Users.byUid(appServiceUID).cid;
		info.set(null);
		// The alias "#CustomerService" resolves to the app's customer-service account, so the
		// returned info carries its id.
		IMSDKCustomerService.request("#CustomerService", 10, resultOf(info));
		waitFor(() -> info.get() != null);
		assertEquals(appService, ((IMSDKCustomerService.IMCustomerServiceInfo) info.get()).getID());
		// a text to the alias while the app info is not known, as for a newly registered user: the
		// server resolves the alias
		IMAppSettings.getInstance().setCustomerServiceUID(0);
		try {
			waitForSendInterval();
			IMMyself.sendText("help", "#CustomerService");
			// Waits only until the first message stored under the alias leaves the sending state;
			// whether it succeeded is not asserted.
			waitFor(() -> IMMyselfLocalChatMessageHistory.getChatMessage("#CustomerService", 0)
					.getState() != IMChatMessage.SENDING_OR_RECVING);
		} finally {
			IMAppSettings.getInstance().setCustomerServiceUID(appServiceUID);
		}
		List<String> services = IMSDKCustomerService.getList();
		// Comparing the set size with the list size proves the list holds no duplicates after the
		// alias was resolved to an account it already had.
		assertEquals(new HashSet<String>(services).size(), services.size());
		assertTrue(services.contains(appService));

		String number = newUserID("sn");
		Users.addServiceNumber(APP_KEY, number, "News", "fid1", "daily");
		AtomicReference<Object> one = new AtomicReference<Object>();
		IMSDKCustomerService.getServiceNumberInfo(number, new IMSDKCustomerService.OnGetServiceNumberInfoListener() {
			@Override
			public void onSuccess(IMServiceNumberInfo serviceNumberInfo) {
				one.set(serviceNumberInfo);
			}

			@Override
			public void onFailure(String error) {
				one.set("failed: " + error);
			}
		});
		waitFor(() -> one.get() != null);
		assertEquals("News", ((IMServiceNumberInfo) one.get()).getServiceName());
		// After the asynchronous fetch, the synchronous getter returns the info that was kept.
		assertEquals("daily", IMSDKCustomerService.getServiceNumberInfo(number).getServiceDesc());

		AtomicReference<Object> batch = new AtomicReference<Object>();
		// One unknown number in the batch makes the whole batch reach onFailure instead of
		// returning the known one alone.
		IMSDKCustomerService.getBatchServiceNumberInfo(Arrays.asList(number, "nosuch123"),
				new IMSDKCustomerService.OnGetBatchServiceNumberInfoListener() {
					@Override
					public void onSuccess(List<IMServiceNumberInfo> list) {
						batch.set(list);
					}

					@Override
					public void onFailure(String error) {
						batch.set("failed: " + error);
					}
				});
		waitFor(() -> batch.get() != null);
		assertTrue(batch.get().toString().startsWith("failed"));
	}
}
