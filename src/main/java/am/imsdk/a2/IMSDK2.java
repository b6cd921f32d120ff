/*
 * Sets the SDK up once at start-up and logs in again whenever the session drops. init stores the
 * application context, loads the saved settings, device, users, service-number and
 * customer-service data from their files, maps the three push message types to their parser
 * classes, then touches the singletons that start background work. The two receivers send control
 * from system broadcasts into the SDK. A lost network coming back calls retryLogin at once;
 * turning the screen on posts a heartbeat. retryLogin reschedules itself every RETRY_LOGIN_DELAY
 * seconds while the status stays Reconnecting, and sRetryingLogin lets only one relogin run at a
 * time.
 */
package am.imsdk.a2;

import am.dtlib.model.a.base.DTAppEnv;
import am.dtlib.model.d.DTDevice;
import am.imsdk.aacmd.IMCmdType;
import am.imsdk.aacmd.IMSocket;
import am.imsdk.aacmd.im.IMPushCmdIMSystemMsg;
import am.imsdk.aacmd.im.IMPushCmdIMTeamMsg;
import am.imsdk.aacmd.im.IMPushCmdIMUserMsg;
import am.imsdk.model.IMAppSettings;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.kefu.IMCustomerServiceMgr;
import am.imsdk.model.servicenumber.IMServiceNumberMgr;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import imsdk.data.IMMyself;

/**
 * The engine behind imsdk.data.IMSDK: start-up, and logging in again when the connection is lost.
 */
public final class IMSDK2 {
	/**
	 * Passed to performAfterDelayOnUIThread as the wait between one failed attempt, still
	 * Reconnecting, and the next.
	 */
	private static final long RETRY_LOGIN_DELAY = 5; // seconds

	private static BroadcastReceiver sNetworkReceiver;
	private static BroadcastReceiver sScreenReceiver;
	/**
	 * True from the start of a relogin until either of its callbacks runs, so the network receiver
	 * and the scheduled task cannot both start one.
	 */
	private static boolean sRetryingLogin;

	/**
	 * One shared instance, so cancelPreviousPerformRequest can find and drop a pending retry
	 * before a new attempt starts.
	 */
	private static final Runnable sRetryLoginTask = new Runnable() {
		@Override
		public void run() {
			retryLogin();
		}
	};

	public static void init(Context context, String appKey) {
		// Falls back to the given context when it returns no application context.
		Context applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		// DTAppEnv's handler binds to the thread that loads it, which must be the main thread
		DTAppEnv.getHandler();
		DTAppEnv.setContext(applicationContext);

		// The file is read before the key is set, so saveFile writes the new key together with the
		// other stored settings.
		IMAppSettings.getInstance().readFromFile();
		IMAppSettings.getInstance().setAppKey(appKey);
		IMAppSettings.getInstance().saveFile();
		DTDevice.getInstance().readFromFile();
		IMUsersMgr.getInstance().readFromFile();
		IMServiceNumberMgr.getInstance().readFromFile();
		IMCustomerServiceMgr.getInstance().readFromFile();

		IMSocket socket = IMSocket.getInstance();
		// Incoming push commands are parsed by the registered class for their type value: system,
		// user and team messages.
		socket.registerPushCmd(IMCmdType.IM_PUSH_CMD_IM_SYSTEM_MSG.getValue(), IMPushCmdIMSystemMsg.class);
		socket.registerPushCmd(IMCmdType.IM_PUSH_CMD_IM_USER_MSG.getValue(), IMPushCmdIMUserMsg.class);
		socket.registerPushCmd(IMCmdType.IM_PUSH_CMD_IM_TEAM_MSG.getValue(), IMPushCmdIMTeamMsg.class);

		// starts the heartbeat loop, and the observers that wait for the modules' notifications
		IMPrivateMyself.getInstance();
		IMMyself.getLoginStatus();
		IMMyselfRelations2.isInitialized();
	}

	public static Context getApplicationContext() {
		return DTAppEnv.getContext();
	}

	/** When the network comes back while the connection is lost, log in again at once */
	public static void initNetWorkBroadcastReceiver(Context context) {
		// A second call registers nothing, so the receiver exists once per process.
		if (sNetworkReceiver != null) {
			return;
		}
		sNetworkReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only a lost session that is trying to reconnect is restarted; retryLogin checks
				// the rest itself.
				if (DTAppEnv.isNetworkConnected()
						&& IMMyself.getLoginStatus() == IMMyself.LoginStatus.Reconnecting) {
					retryLogin();
				}
			}
		};
		context.getApplicationContext().registerReceiver(sNetworkReceiver,
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** When the screen comes on, a heartbeat checks the connection */
	public static void initScreenBroadcastReceiver(Context context) {
		if (sScreenReceiver != null) {
			return;
		}
		sScreenReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				DTNotificationCenter.getInstance().postNotification("heartbeat");
			}
		};
		context.getApplicationContext().registerReceiver(sScreenReceiver,
				new IntentFilter(Intent.ACTION_SCREEN_ON));
	}

	/**
	 * Logs in again with the current account, keeping this session's data; while the connection is
	 * lost it tries again every few seconds
	 */
	public static void retryLogin() {
		// Nothing happens while an attempt runs, when the status is None, or when the stored
		// custom user ID or password is empty.
		if (sRetryingLogin || IMMyself.getLoginStatus() == IMMyself.LoginStatus.None
				|| IMMyself.getCustomUserID().length() == 0 || IMMyself.getPassword().length() == 0) {
			return;
		}
		DTLog.d("retryLogin");
		sRetryingLogin = true;
		// Drops a scheduled retry so that an attempt started by the network receiver is not
		// followed by a second one.
		DTAppEnv.cancelPreviousPerformRequest(sRetryLoginTask);
		IMMyself2.relogin(new Runnable() {
			@Override
			public void run() {
				// The flag is cleared first; otherwise the scheduled retryLogin would stop at the
				// guard. With the 5-second delay this gives one attempt every 5 seconds for as
				// long as the status is Reconnecting.
				sRetryingLogin = false;
				if (IMMyself.getLoginStatus() == IMMyself.LoginStatus.Reconnecting) {
					DTAppEnv.performAfterDelayOnUIThread(RETRY_LOGIN_DELAY, sRetryLoginTask);
				}
			}
		}, new Runnable() {
			@Override
			public void run() {
				// This callback only clears the flag and schedules no further attempt.
				sRetryingLogin = false;
			}
		});
	}
}
