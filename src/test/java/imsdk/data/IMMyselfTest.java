/*
 * Drives the account life cycle of IMMyself against the stub user store and checks it through
 * callbacks, status getters and listener events. Each test makes a fresh user ID with newUserID,
 * so accounts from other tests never clash. Asynchronous results land in an AtomicReference
 * through result(...), and waitFor holds the test until the reference or event list shows the
 * expected state. Global settings are put back in finally blocks or at the end of the test so
 * later tests start from the defaults: storage state, root directory and static listeners.
 */
package imsdk.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import am.core.jni.IMProtocol;
import am.dtlib.model.a.base.DTAppEnv;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.t.DTNotificationCenter;
import imsdk.IMSDKTestCase;
import imsdk.StubPeer;
import imsdk.data.nickname.IMSDKNickname;
import imsdk.stub.Users;

import android.os.Environment;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Start, register, log in, customer-service login, auto-login, staying connected, logout, password. */
public class IMMyselfTest extends IMSDKTestCase {
	@Test
	public void startKeepsTheContextAndAppKeyAndReportsTheLastError() {
		// Nothing here calls start, so the context and APP_KEY read back are the ones the
		// IMSDKTestCase set-up passed in.
		assertEquals(RuntimeEnvironment.getApplication(), IMSDK.getApplicationContext());
		assertEquals(APP_KEY, IMMyself.getAppKey());
		assertEquals(139, IMSDK.getVersionCode());
		assertEquals("1.3.9", IMSDK.getVersionName());
		// A one-character ID is refused with only a false return; the reason is reachable through
		// getLastError alone, which the next line reads.
		assertFalse(IMMyself.setCustomUserID("a"));
		assertEquals("customUserID长度不能小于2", IMSDK.getLastError());
	}

	@Test
	public void theRootDirectoryNamesTheSDKFolder() {
		// The current storage state is saved so the finally block can restore it. The path is only
		// checked while storage reports mounted.
		String state = Environment.getExternalStorageState();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File storage = Environment.getExternalStorageDirectory();
		try {
			assertEquals(new File(storage, "IMSDK.im/" + DTAppEnv.getPackageName()).getPath(),
					DTAppEnv.getIMSDKDirectoryFullPath());
			// Only the root folder name changes, from "IMSDK.im" to "MyApp.im"; the package-name
			// subfolder under it stays the same.
			DTAppEnv.setRootDirectory("MyApp.im");
			assertEquals(new File(storage, "MyApp.im/" + DTAppEnv.getPackageName()).getPath(),
					DTAppEnv.getIMSDKDirectoryFullPath());
		} finally {
			// Passing null brings back the default root, which the log-folder test below relies on
			// when it builds its path under "IMSDK.im".
			DTAppEnv.setRootDirectory(null);
			ShadowEnvironment.setExternalStorageState(state);
		}
	}

	@Test
	public void registerMakesANewUserAndRefusesAnExistingOne() {
		String customUserID = newUserID("reg");
		IMMyself.setCustomUserID(customUserID);
		IMMyself.setPassword("pw1");
		AtomicReference<String> result = new AtomicReference<String>();
		// A successful register also logs in, which the two checks after the wait confirm.
		IMMyself.register(10, result(result));
		waitFor(() -> result.get() != null);
		assertEquals("ok", result.get());
		assertTrue(IMMyself.isLogined());
		assertEquals(IMMyself.LoginStatus.Logined, IMMyself.getLoginStatus());

		IMMyself.logout();
		// The reference is cleared because waitFor only watches for a non-null value. The second
		// register reuses the same ID, so it is refused for existing.
		result.set(null);
		IMMyself.register(10, result(result));
		waitFor(() -> result.get() != null);
		assertEquals("CustomUserID Already Exist", result.get());
	}

	@Test
	public void loginChecksThePasswordAndRegistersOnlyWhenAsked() {
		String customUserID = newUserID("log");
		// The account exists with password "right", so the "wrong" login fails on the password
		// rather than on a missing ID, and the status stays None.
		Users.addUser(APP_KEY, customUserID, "right");
		IMMyself.setCustomUserID(customUserID);
		IMMyself.setPassword("wrong");
		AtomicReference<String> result = new AtomicReference<String>();
		IMMyself.login(10, result(result));
		waitFor(() -> result.get() != null);
		assertEquals("Wrong Password", result.get());
		assertEquals(IMMyself.LoginStatus.None, IMMyself.getLoginStatus());

		String newUser = newUserID("new");
		IMMyself.setCustomUserID(newUser);
		result.set(null);
		// With false, an unknown ID is an error. With true, as two lines below, the same unknown
		// ID is registered and logged in.
		IMMyself.login(false, 10, result(result));
		waitFor(() -> result.get() != null);
		assertEquals("CustomUserID don't Exist", result.get());

		result.set(null);
		IMMyself.login(true, 10, result(result));
		waitFor(() -> result.get() != null);
		assertEquals("ok", result.get());

		IMMyself.logout();
		IMMyself.setCustomUserID(customUserID);
		IMMyself.setPassword("right");
		// The no-argument login takes no callback and uses the ID and password set just before, so
		// completion can only be seen through isLogined.
		IMMyself.login();
		waitFor(() -> IMMyself.isLogined());
	}

	@Test
	public void loginCSTakesOnlyCustomerServiceAccounts() {
		String service = newUserID("cs");
		// addCustomerService makes the account kind that loginCS accepts. The ordinary account
		// added later, with a correct password, is still refused.
		Users.addCustomerService(APP_KEY, service, "cspw", "Helper");
		IMMyself.setCustomUserID(service);
		IMMyself.setPassword("cspw");
		AtomicReference<String> result = new AtomicReference<String>();
		IMMyself.loginCS(10, result(result));
		waitFor(() -> result.get() != null);
		assertEquals("ok", result.get());

		IMMyself.logout();
		String common = newUserID("common");
		Users.addUser(APP_KEY, common, "pw");
		IMMyself.setCustomUserID(common);
		IMMyself.setPassword("pw");
		result.set(null);
		IMMyself.loginCS(10, result(result));
		waitFor(() -> result.get() != null);
		assertEquals("CustomUserID isn't Customer-Service Account", result.get());
	}

	@Test
	public void autoLoginLogsInAgainWithTheLastLogin() {
		String customUserID = newUserID("auto");
		login(customUserID, "pw");
		// as after the host app starts again: the connection and the login state are gone
		am.imsdk.aacmd.IMSocket.getInstance().close();
		// The status is reset directly and the current ID is changed. The later check that the ID
		// is back to customUserID proves the auto-login used the stored last login, not the
		// current setting.
		IMPrivateMyself.getInstance().setLoginStatus(IMMyself.LoginStatus.None);
		IMMyself.setCustomUserID("someoneelse");

		final List<String> events = new ArrayList<String>();
		// Nothing else starts the auto-login, so setting the listener starts it. The events must
		// be exactly began then success; a failure would give "[began, failure]".
		assertTrue(IMMyself.setOnAutoLoginListener(new IMMyself.OnAutoLoginListener() {
			@Override
			public void onAutoLoginBegan() {
				events.add("began");
			}

			@Override
			public void onAutoLoginSuccess() {
				events.add("success");
			}

			@Override
			public void onAutoLoginFailure(boolean loginConflict) {
				events.add("failure");
			}
		}));
		waitFor(() -> events.size() == 2);
		assertEquals("[began, success]", events.toString());
		assertEquals(customUserID, IMMyself.getCustomUserID());
		assertTrue(IMMyself.isLogined());
	}

	@Test
	public void aLostConnectionReconnectsAndALoginElsewhereDisconnects() throws Exception {
		String customUserID = newUserID("conn");
		login(customUserID, "pw");
		final List<String> events = new ArrayList<String>();
		IMMyself.setOnConnectionChangedListener(new IMMyself.OnConnectionChangedListener() {
			@Override
			public void onDisconnected(boolean loginConflict) {
				events.add("disconnected " + loginConflict);
			}

			@Override
			public void onReconnected() {
				events.add("reconnected");
			}
		});
		IMMyself.setOnLoginStatusChangedListener(
				(oldStatus, newStatus) -> events.add(oldStatus + ">" + newStatus));

		// Closing the protocol drops the connection under the SDK. The expected list shows the
		// status moving to Reconnecting before onDisconnected(false), and back to Logined before
		// onReconnected.
		IMProtocol.Close();
		waitFor(() -> events.contains("reconnected"));
		assertEquals("[Logined>Reconnecting, disconnected false, Reconnecting>Logined, reconnected]", events.toString());

		events.clear();
		// A second client logging in with the same ID and password counts as a login elsewhere.
		// The status goes straight from Logined to None, with no Reconnecting step, and
		// loginConflict is true.
		try (StubPeer elsewhere = new StubPeer(APP_KEY, customUserID, "pw")) {
			waitFor(() -> events.contains("disconnected true"));
		}
		assertEquals("[Logined>None, disconnected true]", events.toString());
		assertFalse(IMMyself.isLogined());
		// The listeners are static, so they are cleared to keep their events out of later tests.
		IMMyself.setOnConnectionChangedListener(null);
		IMMyself.setOnLoginStatusChangedListener(null);
	}

	@Test
	public void theNicknameModuleLoadsAfterAnInitCheckBeforeLogined() {
		final List<String> events = new ArrayList<String>();
		IMSDKNickname.setOnInitializedListener(() -> events.add("initialized"));
		try {
			String customUserID = newUserID("init");
			Users.addUser(APP_KEY, customUserID, "pw");
			login(customUserID, "pw");
			// The first initialized event comes from the normal login.
			waitFor(() -> events.size() == 1);
			// the modules are checked while the status is not yet Logined, then the login completes
			IMPrivateMyself.getInstance().setLoginStatus(IMMyself.LoginStatus.Reconnecting);
			IMPrivateMyself.getInstance().onUserLoginInit();
			IMPrivateMyself.getInstance().setLoginStatus(IMMyself.LoginStatus.Logined);
			DTNotificationCenter.getInstance().postNotification("heartbeat");
			waitFor(() -> events.size() == 2);
		} finally {
			IMSDKNickname.setOnInitializedListener(null);
		}
	}

	@Test
	public void aNewLoginLeavesNoHeartbeatOfThePreviousOne() throws Exception {
		login(newUserID("beat"), "pw");
		// Reflection reads DTNotificationCenter's private mObservers map. Each notification name
		// maps to a list of observers.
		Field observers = DTNotificationCenter.class.getDeclaredField("mObservers");
		observers.setAccessible(true);
		Map<?, ?> byName = (Map<?, ?>) observers.get(DTNotificationCenter.getInstance());
		int heartbeatObservers = ((List<?>) byName.get("heartbeat")).size();
		IMMyself.logout();
		login(newUserID("beat"), "pw");
		// The same live map is read after logout and a second login. An equal "heartbeat" count
		// means the first login's observer did not remain next to the new one.
		assertEquals(heartbeatObservers, ((List<?>) byName.get("heartbeat")).size());
	}

	@Test
	public void aLogFileThatCannotBeMadeLeavesTheCallerRunning() throws Exception {
		// This is the day's log folder path: default root, package name, "LOG", then the date
		// formatted yyyy_MM_dd in the default locale.
		File day = new File(Environment.getExternalStorageDirectory(), "IMSDK.im/" + DTAppEnv.getPackageName()
				+ "/LOG/" + new SimpleDateFormat("yyyy_MM_dd", Locale.getDefault()).format(new Date()));
		// a file where the day's log folder goes: neither the folder nor a log file in it can be made
		String state = Environment.getExternalStorageState();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The parent is made and any old log folder is emptied and deleted. A plain file then
		// takes its place, so no folder or log file can be made there.
		day.getParentFile().mkdirs();
		File[] logs = day.listFiles();
		for (int i = 0; logs != null && i < logs.length; i++) {
			logs[i].delete();
		}
		day.delete();
		assertTrue(day.createNewFile());
		try {
			// The test passes if this login completes without throwing, even though every log
			// write for the day fails.
			login(newUserID("log"), "pw");
		} finally {
			// The blocking file is removed so later tests and runs can write logs.
			day.delete();
			ShadowEnvironment.setExternalStorageState(state);
		}
	}

	@Test
	public void modifyPasswordTakesTheOldOneAndLogoutEndsTheSession() {
		String customUserID = newUserID("pwd");
		login(customUserID, "old");
		// An empty old password is refused with "oldPassword is null". A wrong old password gets
		// "old password incorrect" from the server.
		assertEquals("oldPassword is null", act(l -> IMMyself.modifyPassword("", "new", l)));
		AtomicReference<String> result = new AtomicReference<String>();
		IMMyself.modifyPassword("wrong", "new", result(result));
		waitFor(() -> result.get() != null);
		assertEquals("old password incorrect", result.get());

		result.set(null);
		IMMyself.modifyPassword("old", "new", result(result));
		waitFor(() -> result.get() != null);
		assertEquals("ok", result.get());

		// Logging out sets the status to None. The login after it with "new" proves the changed
		// password was stored.
		IMMyself.logout();
		assertEquals(IMMyself.LoginStatus.None, IMMyself.getLoginStatus());
		login(customUserID, "new");
	}
}
