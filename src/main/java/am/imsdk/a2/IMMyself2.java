/*
 * Static state and logic behind the public IMMyself calls: the account held in memory, login and
 * registration through IMActionLoginNew, and one-to-one sends through IMActionSendUserMsg after
 * the message is filed in the local chat history. Results reach callers through IMMyself
 * listeners, and parameter failures are posted to the main-thread handler. Incoming events come
 * the other way: the static block subscribes to DTNotificationCenter names and fans each event out
 * to the listener lists and single listeners. Login status lives in IMPrivateMyself; its changes
 * and disconnects come back here as notifications.
 */
package am.imsdk.a2;

import am.dtlib.model.a.base.DTAppEnv;
import am.imsdk.aacmd.IMSocket;
import am.imsdk.action.IMAction;
import am.imsdk.action.IMActionModifyPassword;
import am.imsdk.action.ammsgs.IMActionSendUserMsg;
import am.imsdk.action.base.IMActionLoginNew;
import am.imsdk.action.base.IMActionLoginNew.IMActionLoginType;
import am.imsdk.model.IMAppSettings;
import am.imsdk.model.IMAudioSender;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.amim.IMUserMsg.UserMsgType;
import am.imsdk.model.amim.IMUserMsgsMgr;
import am.imsdk.model.im.IMPrivateRecentContacts;
import am.imsdk.model.im.IMUserChatMsgHistory;
import am.imsdk.model.im.IMUserMsgHistoriesMgr;
import am.imsdk.model.serverfile.audio.IMAudio;
import am.imsdk.model.userinfo.IMPrivateUserInfo;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.model.serverfile.audio.IMAudiosMgr;
import am.imsdk.model.serverfile.image.IMImagePhoto;
import am.imsdk.model.serverfile.image.IMImagesMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import imsdk.data.IMMyself;
import imsdk.data.IMSystemMessage;
import imsdk.data.localchatmessagehistory.IMChatMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The engine behind imsdk.data.IMMyself: who I am, login and logout, and one-to-one messages.
 */
public final class IMMyself2 {
	/**
	 * The account every login uses; empty until set or until init restores the last login.
	 */
	private static String sCustomUserID = "";
	private static String sPassword = "";
	/**
	 * Time in ms of the last send isSendTooFast accepted; 0 means none yet, which lets the first
	 * send through.
	 */
	private static long sLastSendTextTimeMillis = 0;

	private static IMMyself.OnAutoLoginListener sOnAutoLoginListener;
	private static IMMyself.IMMyselfListener sListener;
	private static IMMyself.OnConnectionChangedListener sOnConnectionChangedListener;
	private static IMMyself.OnLoginStatusChangedListener sOnLoginStatusChangedListener;
	private static IMMyself.OnReceiveTextListener sOnReceiveTextListener;
	private static IMMyself.OnReceiveBitmapListener sOnReceiveBitmapListener;
	/**
	 * Unlike the single listener fields above these hold many listeners; events iterate over a
	 * copy, so a listener may remove itself while being called.
	 */
	private static List<IMMyself.OnReceivedMessageListener> sOnReceivedMessageListeners = new ArrayList<IMMyself.OnReceivedMessageListener>();
	private static List<IMMyself.OnReceivedSystemMessageListener> sOnReceivedSystemMessageListeners = new ArrayList<IMMyself.OnReceivedSystemMessageListener>();

	public static boolean setCustomUserID(String customUserID) {
		// An illegal ID leaves the current one unchanged and returns false.
		if (!IMParamJudge.isCustomUserIDLegal(customUserID)) {
			return false;
		}
		sCustomUserID = customUserID;
		return true;
	}

	public static String getCustomUserID() {
		return sCustomUserID;
	}

	public static boolean setPassword(String password) {
		if (!IMParamJudge.isPasswordLegal(password)) {
			return false;
		}
		sPassword = password;
		return true;
	}

	public static String getPassword() {
		return sPassword;
	}

	public static String getAppKey() {
		String appKey = IMAppSettings.getInstance().getAppKey();
		// Never null, so login actions always get a string.
		return appKey == null ? "" : appKey;
	}

	public static boolean isLogined() {
		return IMPrivateMyself.getInstance().isLogined();
	}

	public static IMMyself.LoginStatus getLoginStatus() {
		return IMPrivateMyself.getInstance().getLoginStatus();
	}

	/** Logs in again at start with the last login that IMAppSettings saved, when there is one */
	public static boolean init(IMMyself.OnAutoLoginListener listener) {
		// Stored even when no auto-login starts.
		sOnAutoLoginListener = listener;
		IMAppSettings settings = IMAppSettings.getInstance();
		// No auto-login when it is turned off, when a login is already running or done, or when
		// the saved ID or password fails validation.
		if (!settings.isAutoLogin() || getLoginStatus() != IMMyself.LoginStatus.None
				|| !IMParamJudge.isCustomUserIDLegal(settings.getLastLoginCustomUserID())
				|| !IMParamJudge.isPasswordLegal(settings.getLastLoginPassword())) {
			return false;
		}
		// The saved account becomes the current one, so later calls and relogin use it.
		sCustomUserID = settings.getLastLoginCustomUserID();
		sPassword = settings.getLastLoginPassword();
		if (listener != null) {
			listener.onAutoLoginBegan();
		}
		IMActionLoginNew action = newLoginAction(IMActionLoginType.PureLogin, 0);
		action.mOnActionDoneEndListener = new IMAction.OnActionDoneEndListener() {
			@Override
			public void onActionDoneEnd() {
				if (sOnAutoLoginListener != null) {
					sOnAutoLoginListener.onAutoLoginSuccess();
				}
			}
		};
		action.mOnActionFailedEndListener = new IMAction.OnActionFailedEndListener() {
			@Override
			public void onActionFailedEnd(String error) {
				// A failed auto-login resets the status to None and passes false to the listener;
				// true is passed only for a login conflict in onConnectionLost.
				IMPrivateMyself.getInstance().setLoginStatus(IMMyself.LoginStatus.None);
				if (sOnAutoLoginListener != null) {
					sOnAutoLoginListener.onAutoLoginFailure(false);
				}
			}
		};
		// Set before begin, so a disconnect notification during the attempt finds AutoLogining and
		// onConnectionLost can tell the auto-login listener of a conflict.
		IMPrivateMyself.getInstance().setLoginStatus(IMMyself.LoginStatus.AutoLogining);
		action.begin();
		return true;
	}

	public static boolean init(Context context, String appKey, IMMyself.OnAutoLoginListener listener) {
		IMSDK2.init(context, appKey);
		return init(listener);
	}

	public static long register(long timeoutInterval, IMMyself.OnActionListener l) {
		// Registration uses ntype 0 and marks the action as an initial one.
		return login(IMActionLoginType.PureRegister, 0, timeoutInterval, l, true);
	}

	/** With registerIfNotExist, a login that finds no such user registers it */
	public static long login(final int ntype, final boolean registerIfNotExist, final long timeoutInterval,
			final IMMyself.OnActionListener l, final boolean isInit) {
		if (!registerIfNotExist) {
			return login(IMActionLoginType.PureLogin, ntype, timeoutInterval, l, isInit);
		}
		return login(IMActionLoginType.PureLogin, ntype, timeoutInterval, new IMMyself.OnActionListener() {
			@Override
			public void onSuccess() {
				if (l != null) {
					l.onSuccess();
				}
			}

			@Override
			public void onFailure(String error) {
				// Only this exact error text leads to registration, which then reports to the
				// caller's listener directly; any other failure passes through. Example: a new ID
				// fails the login with that text, then registers with the same ID and password.
				if ("CustomUserID don't Exist".equals(error)) {
					login(IMActionLoginType.PureRegister, ntype, timeoutInterval, l, isInit);
				} else if (l != null) {
					l.onFailure(error);
				}
			}
		}, isInit);
	}

	/** Logs in as a customer-service account */
	public static long loginCS(long timeoutInterval, IMMyself.OnActionListener l) {
		return login(IMActionLoginType.PureLogin, 1, timeoutInterval, l, true);
	}

	private static IMActionLoginNew newLoginAction(IMActionLoginType type, int ntype) {
		IMActionLoginNew action = new IMActionLoginNew();
		action.mType = type;
		action.mNtype = ntype;
		// Captures the account as it is now; changing it afterwards does not affect an action
		// already built.
		action.mCustomUserID = sCustomUserID;
		action.mPassword = sPassword;
		action.mAppKey = getAppKey();
		return action;
	}

	private static long login(IMActionLoginType type, int ntype, long timeoutInterval,
			final IMMyself.OnActionListener l, boolean isInit) {
		// Whole seconds; the same value is returned to the caller and passed to sListener, so
		// callers can match a result to this call.
		final long actionTime = System.currentTimeMillis() / 1000;
		IMActionLoginNew action = newLoginAction(type, ntype);
		action.mIsInit = isInit;
		// A timeout of 0 or less keeps the action's default.
		if (timeoutInterval > 0) {
			action.mTimeoutInterval = timeoutInterval;
		}
		final String actionType = type == IMActionLoginType.PureRegister ? "Register" : "Login";
		action.mOnActionDoneEndListener = new IMAction.OnActionDoneEndListener() {
			@Override
			public void onActionDoneEnd() {
				if (l != null) {
					l.onSuccess();
				}
				if (sListener != null) {
					sListener.onActionSuccess(actionType, actionTime);
				}
			}
		};
		action.mOnActionFailedEndListener = new IMAction.OnActionFailedEndListener() {
			@Override
			public void onActionFailedEnd(String error) {
				// Any failed login or registration resets the status to None before listeners run,
				// so they see the account as logged out.
				IMPrivateMyself.getInstance().setLoginStatus(IMMyself.LoginStatus.None);
				if (l != null) {
					l.onFailure(error);
				}
				if (sListener != null) {
					sListener.onActionFailure(actionType, error, actionTime);
				}
			}
		};
		action.mBeginTime = actionTime;
		IMPrivateMyself.getInstance().setLoginStatus(IMMyself.LoginStatus.Logining);
		action.begin();
		return actionTime;
	}

	/** Logs in again with the same account after the connection was lost, keeping the session's data */
	static void relogin(final Runnable onFailure, final Runnable onSuccess) {
		// The user type comes from the stored own user info so the relogin repeats the same kind
		// of login, or 0 when none is stored.
		IMPrivateUserInfo userInfo = IMUsersMgr.getInstance().getMySelfUserInfo();
		IMActionLoginNew action = newLoginAction(IMActionLoginType.PureLogin,
				userInfo == null ? 0 : userInfo.getUserType());
		// Unlike the public paths this is not an initial login, and no status is changed here; the
		// caller's runnables decide what follows.
		action.mIsInit = false;
		action.mOnActionDoneEndListener = new IMAction.OnActionDoneEndListener() {
			@Override
			public void onActionDoneEnd() {
				onSuccess.run();
			}
		};
		action.mOnActionFailedEndListener = new IMAction.OnActionFailedEndListener() {
			@Override
			public void onActionFailedEnd(String error) {
				DTLog.w("relogin failed: " + error);
				onFailure.run();
			}
		};
		action.begin();
	}

	public static void logout() {
		// The saved password is cleared and written out before the socket closes; the saved ID is
		// kept.
		IMAppSettings.getInstance().setLastLoginPassword("");
		IMAppSettings.getInstance().saveFile();
		IMSocket.getInstance().close();
		// UID and session go back to 0, their value before any login.
		IMSocket.getInstance().setUID(0);
		IMSocket.getInstance().setSessionID(0);
		IMPrivateMyself.getInstance().setLoginStatus(IMMyself.LoginStatus.None);
	}

	public static void modifyPassword(String oldPassword, String newPassword, IMMyself.OnActionListener l) {
		modifyPassword(oldPassword, newPassword, 0, l);
	}

	public static void modifyPassword(String oldPassword, final String newPassword, long timeoutInterval,
			final IMMyself.OnActionListener l) {
		IMActionModifyPassword action = new IMActionModifyPassword();
		action.oldPassword = oldPassword;
		action.newPassword = newPassword;
		if (timeoutInterval > 0) {
			action.mTimeoutInterval = timeoutInterval;
		}
		action.mOnActionDoneEndListener = new IMAction.OnActionDoneEndListener() {
			@Override
			public void onActionDoneEnd() {
				// Only a confirmed change updates the in-memory and saved password, so a failure
				// leaves the old one in place for later logins.
				sPassword = newPassword;
				IMAppSettings.getInstance().setLastLoginPassword(newPassword);
				IMAppSettings.getInstance().saveFile();
				if (l != null) {
					l.onSuccess();
				}
			}
		};
		action.mOnActionFailedEndListener = new IMAction.OnActionFailedEndListener() {
			@Override
			public void onActionFailedEnd(String error) {
				if (l != null) {
					l.onFailure(error);
				}
			}
		};
		action.begin();
	}

	public static void setListener(IMMyself.IMMyselfListener listener) {
		sListener = listener;
	}

	public static void setOnConnectionChangedListener(IMMyself.OnConnectionChangedListener listener) {
		sOnConnectionChangedListener = listener;
	}

	public static void setOnLoginStatusChangedListener(IMMyself.OnLoginStatusChangedListener listener) {
		sOnLoginStatusChangedListener = listener;
	}

	public static void setOnReceivedSystemMessageListener(IMMyself.OnReceivedSystemMessageListener listener) {
		// Adding the same listener twice has no effect, and null is ignored.
		if (listener != null && !sOnReceivedSystemMessageListeners.contains(listener)) {
			sOnReceivedSystemMessageListeners.add(listener);
		}
	}

	public static void removeReceivedSystemMessageListener(IMMyself.OnReceivedSystemMessageListener listener) {
		sOnReceivedSystemMessageListeners.remove(listener);
	}

	public static void setOnReceivedMessageListener(IMMyself.OnReceivedMessageListener listener) {
		if (listener != null && !sOnReceivedMessageListeners.contains(listener)) {
			sOnReceivedMessageListeners.add(listener);
		}
	}

	public static void removeReceivedMessageListener(IMMyself.OnReceivedMessageListener listener) {
		sOnReceivedMessageListeners.remove(listener);
	}

	public static void setOnReceiveTextListener(IMMyself.OnReceiveTextListener listener) {
		// Single-slot listeners: setting one replaces the previous one, and null clears it.
		sOnReceiveTextListener = listener;
	}

	public static void setOnReceiveBitmapListener(IMMyself.OnReceiveBitmapListener listener) {
		sOnReceiveBitmapListener = listener;
	}

	public static long getLastSendTextTimeMillis() {
		return sLastSendTextTimeMillis;
	}

	public static long sendText(String text, String toCustomUserID) {
		return sendText(text, toCustomUserID, 0, null);
	}

	public static long sendText(String text, String toCustomUserID, long timeoutInterval, IMMyself.OnActionListener l) {
		long actionTime = System.currentTimeMillis() / 1000;
		// Invalid text or recipient fails asynchronously with IMParamJudge's last error, and the
		// action time is still returned.
		if (!IMParamJudge.isIMTextLegal(text) || !IMParamJudge.isCustomUserIDLegal(toCustomUserID)) {
			failLater(l, IMParamJudge.getLastError());
			return actionTime;
		}
		sendUserMsg(UserMsgType.Normal, text, toCustomUserID, actionTime, timeoutInterval, "SendText", l, null);
		return actionTime;
	}

	public static long sendCustomText(String text, String toCustomUserID, long timeoutInterval, IMMyself.OnActionListener l) {
		long actionTime = System.currentTimeMillis() / 1000;
		if (!IMParamJudge.isIMTextLegal(text) || !IMParamJudge.isCustomUserIDLegal(toCustomUserID)) {
			failLater(l, IMParamJudge.getLastError());
			return actionTime;
		}
		// Same path as sendText, but with the CustomViewText type and its own action name for
		// sListener.
		sendUserMsg(UserMsgType.CustomViewText, text, toCustomUserID, actionTime, timeoutInterval, "SendCustomText", l, null);
		return actionTime;
	}

	public static void sendBitmap(Bitmap bitmap, String toCustomUserID, long timeoutInterval, IMMyself.OnActionProgressListener l) {
		long actionTime = System.currentTimeMillis() / 1000;
		if (bitmap == null || !IMParamJudge.isCustomUserIDLegal(toCustomUserID)) {
			failLater(l, bitmap == null ? "bitmap is null" : IMParamJudge.getLastError());
			return;
		}
		// The photo is saved locally and referenced by its file ID; the content is the JSON of
		// fileID, width and height, e.g. a 640x480 bitmap gives width 640 and height 480.
		IMImagePhoto photo = IMImagesMgr.getInstance().getPhoto(bitmap);
		photo.saveFile();
		JSONObject content = new JSONObject();
		try {
			content.put("fileID", photo.getFileID());
			content.put("width", bitmap.getWidth());
			content.put("height", bitmap.getHeight());
		} catch (JSONException e) {
			failLater(l, "IMSDK Error");
			return;
		}
		// Photo and audio sends pass a progress listener instead of an action listener, so callers
		// hear upload progress.
		sendUserMsg(UserMsgType.Photo, content.toString(), toCustomUserID, actionTime, timeoutInterval, "SendBitmap", null, l);
	}

	public static void sendAudio(byte[] audioBytes, String format, long duration, String toCustomUserID,
			long timeoutInterval, IMMyself.OnActionProgressListener l) {
		long actionTime = System.currentTimeMillis() / 1000;
		if (audioBytes == null || !IMParamJudge.isCustomUserIDLegal(toCustomUserID)) {
			failLater(l, audioBytes == null ? "audio is null" : IMParamJudge.getLastError());
			return;
		}
		IMAudio audio = IMAudiosMgr.getInstance().getAudio(audioBytes);
		audio.saveFile();
		JSONObject content = new JSONObject();
		try {
			content.put("fileID", audio.getFileID());
			content.put("durationInMilliSeconds", duration);
			// An empty or null format is sent as AMR_NB.
			content.put("format", TextUtils.isEmpty(format) ? "AMR_NB" : format);
		} catch (JSONException e) {
			failLater(l, "IMSDK Error");
			return;
		}
		sendUserMsg(UserMsgType.Audio, content.toString(), toCustomUserID, actionTime, timeoutInterval, "SendAudio", null, l);
	}

	public static boolean startRecording(String toCustomUserID) {
		if (!IMParamJudge.isCustomUserIDLegal(toCustomUserID)) {
			return false;
		}
		return IMAudioSender.getInstance().startRecordingToUser(toCustomUserID);
	}

	public static long stopRecording(boolean needSend, long timeoutInterval, final IMMyself.OnActionListener l) {
		final long actionTime = System.currentTimeMillis() / 1000;
		// A recording failure reaches the caller as onFailure just like a send failure; a finished
		// recording needs no report because success comes when the send completes.
		boolean result = IMAudioSender.getInstance().stopRecording(needSend, timeoutInterval,
				new IMAudioSender.OnAudioSenderListener() {
					@Override
					public void onSendSuccess() {
						if (l != null) {
							l.onSuccess();
						}
					}

					@Override
					public void onSendFailure(String error) {
						if (l != null) {
							l.onFailure(error);
						}
					}

					@Override
					public void onRecordSuccess() {
					}

					@Override
					public void onRecordFailure(String error) {
						if (l != null) {
							l.onFailure(error);
						}
					}
				}, actionTime);
		// A false result from stopRecording is reported after this method returns.
		if (!result) {
			failLater(l, "IMSDK Error");
		}
		return actionTime;
	}

	/** A message that stays on this device, shown in the chat history with the given peer */
	public static long sendLocalSystemMsg(UserMsgType type, String content, String toCustomUserID) {
		return sendLocalMsg(type, content, toCustomUserID);
	}

	public static long sendLocalNormalMsg(UserMsgType type, String content, String toCustomUserID) {
		return sendLocalMsg(type, content, toCustomUserID);
	}

	private static long sendLocalMsg(UserMsgType type, String content, String toCustomUserID) {
		long actionTime = System.currentTimeMillis() / 1000;
		// Invalid input or a too-fast call returns silently since there is no listener to inform;
		// local messages share the send throttle.
		if (!IMParamJudge.isIMTextLegal(content) || !IMParamJudge.isCustomUserIDLegal(toCustomUserID) || isSendTooFast()) {
			return actionTime;
		}
		IMUserMsg userMsg = IMUserMsgsMgr.getInstance().getUnsentUserMsg(toCustomUserID, actionTime);
		userMsg.setToCustomUserID(toCustomUserID);
		userMsg.setContent(content);
		userMsg.setUserMsgType(type);
		// Marked SUCCESS at once because nothing goes over the network; the history entry is
		// inserted under actionTime.
		userMsg.setStatus(IMChatMessage.SUCCESS);
		userMsg.saveFile();
		IMUserChatMsgHistory history = IMUserMsgHistoriesMgr.getInstance().getUserChatMsgHistory(toCustomUserID);
		history.insertUnsentUserMsg(actionTime);
		history.saveFile();
		DTNotificationCenter.getInstance().postNotification(history.getNewMsgNotificationKey(), userMsg);
		return actionTime;
	}

	/** Files the message as unsent in the history with its peer, then sends it */
	private static void sendUserMsg(UserMsgType type, String content, String toCustomUserID, long actionTime,
			long timeoutInterval, final String actionType, final IMMyself.OnActionListener l,
			final IMMyself.OnActionProgressListener pl) {
		// A throttled send fails both listener kinds; the public callers pass only one of them.
		if (isSendTooFast()) {
			failLater(l, "发送频率太快");
			failLater(pl, "发送频率太快");
			return;
		}
		// The message is saved and filed as unsent in the history before any network work, and the
		// new-message notification lets views show it right away.
		final IMUserMsg userMsg = IMUserMsgsMgr.getInstance().getUnsentUserMsg(toCustomUserID, actionTime);
		userMsg.setToCustomUserID(toCustomUserID);
		userMsg.setContent(content);
		userMsg.setUserMsgType(type);
		userMsg.saveFile();

		final IMUserChatMsgHistory history = IMUserMsgHistoriesMgr.getInstance().getUserChatMsgHistory(toCustomUserID);
		history.insertUnsentUserMsg(userMsg.getClientSendTime());
		history.saveFile();
		DTNotificationCenter.getInstance().postNotification(history.getNewMsgNotificationKey(), userMsg);

		final IMActionSendUserMsg action = new IMActionSendUserMsg();
		action.mUserMsg = userMsg;
		action.mOnActionDoneEndListener = new IMAction.OnActionDoneEndListener() {
			@Override
			public void onActionDoneEnd() {
				// On success the unsent entry is replaced by the sent message and saved before
				// recent contacts and listeners are updated.
				history.replaceUnsentUserMsgToSent(userMsg);
				history.saveFile();
				// Only now is the peer's UID known, which the recent contacts need
				IMPrivateRecentContacts.getInstance().insert(toCustomUserID);
				IMPrivateRecentContacts.getInstance().saveFile();
				DTNotificationCenter.getInstance().postNotification(IMPrivateRecentContacts.getInstance().notificationKey());
				DTNotificationCenter.getInstance().postNotification(userMsg.getSendStatusChangedNotificationKey());
				if (l != null) {
					l.onSuccess();
				}
				if (pl != null) {
					pl.onSuccess();
				}
				if (sListener != null) {
					sListener.onActionSuccess(actionType, actionTime);
				}
			}
		};
		action.mOnActionPartiallyDoneListener = new IMAction.OnActionPartiallyDoneListener() {
			@Override
			public void onActionPartiallyDone(double percentage) {
				if (pl != null) {
					// The action reports a percentage; the progress listener gets a fraction, e.g.
					// 45 becomes 0.45.
					pl.onProgress(percentage / 100);
				}
			}
		};
		action.mOnActionFailedEndListener = new IMAction.OnActionFailedEndListener() {
			@Override
			public void onActionFailedEnd(String error) {
				// On failure the history entry stays unsent; the status-change notification is
				// what lets views redraw it.
				DTNotificationCenter.getInstance().postNotification(userMsg.getSendStatusChangedNotificationKey());
				if (l != null) {
					l.onFailure(error);
				}
				if (pl != null) {
					pl.onFailure(error);
				}
				if (sListener != null) {
					sListener.onActionFailure(actionType, error, actionTime);
				}
			}
		};
		if (timeoutInterval > 0) {
			action.mTimeoutInterval = timeoutInterval;
		}
		action.mBeginTime = actionTime;
		action.begin();
	}

	/** Unsent messages are keyed by their send time in seconds, so, as group sends, one-to-one sends keep 1000 ms apart */
	private static boolean isSendTooFast() {
		// Example: with the last accepted send at 10,000 ms, a call at 10,600 is refused and the
		// stamp stays 10,000; a call at 11,000 passes and becomes the new stamp.
		long currTimeMillis = System.currentTimeMillis();
		if (sLastSendTextTimeMillis != 0 && currTimeMillis - sLastSendTextTimeMillis < 1000) {
			return true;
		}
		sLastSendTextTimeMillis = currTimeMillis;
		return false;
	}

	private static void failLater(final IMMyself.OnActionListener l, final String error) {
		if (l != null) {
			// Posting instead of calling makes a failure arrive only after the public method has
			// returned.
			DTAppEnv.getHandler().post(new Runnable() {
				@Override
				public void run() {
					l.onFailure(error);
				}
			});
		}
	}

	private static void failLater(final IMMyself.OnActionProgressListener l, final String error) {
		if (l != null) {
			DTAppEnv.getHandler().post(new Runnable() {
				@Override
				public void run() {
					l.onFailure(error);
				}
			});
		}
	}

	private static void onConnectionLost(boolean loginConflict) {
		// Read before any change, so the auto-login check sees the status at the moment of the
		// drop.
		IMMyself.LoginStatus status = getLoginStatus();
		// A conflict ends the login; a plain drop while logged in sets Reconnecting and retries;
		// in any other state the drop is not reported.
		if (loginConflict) {
			IMPrivateMyself.getInstance().setLoginStatus(IMMyself.LoginStatus.None);
			if (status == IMMyself.LoginStatus.AutoLogining && sOnAutoLoginListener != null) {
				sOnAutoLoginListener.onAutoLoginFailure(true);
			}
		} else if (status == IMMyself.LoginStatus.Logined) {
			IMPrivateMyself.getInstance().setLoginStatus(IMMyself.LoginStatus.Reconnecting);
			IMSDK2.retryLogin();
		} else {
			return;
		}
		if (sOnConnectionChangedListener != null) {
			sOnConnectionChangedListener.onDisconnected(loginConflict);
		}
		if (sListener != null) {
			sListener.onDisconnected(loginConflict);
		}
	}

	private static void onLoginStatusChanged(IMMyself.LoginStatus oldStatus) {
		IMMyself.LoginStatus newStatus = getLoginStatus();
		if (sOnLoginStatusChangedListener != null) {
			sOnLoginStatusChangedListener.onLoginStatusChanged(oldStatus, newStatus);
		}
		// Only the return from Reconnecting to Logined counts as reconnected; a first login from
		// None does not.
		if (oldStatus == IMMyself.LoginStatus.Reconnecting && newStatus == IMMyself.LoginStatus.Logined) {
			if (sOnConnectionChangedListener != null) {
				sOnConnectionChangedListener.onReconnected();
			}
			if (sListener != null) {
				sListener.onReconnected();
			}
		}
	}

	/**
	 * Shared by the receive observers: it rejects data that is not an IMUserMsg and posts the
	 * message under the sender's chat-history key before any listener is called.
	 */
	private static IMUserMsg received(Object data) {
		if (!(data instanceof IMUserMsg)) {
			DTLog.e("!(data instanceof IMUserMsg)");
			return null;
		}
		IMUserMsg userMsg = (IMUserMsg) data;
		DTNotificationCenter.getInstance().postNotification(
				IMUserMsgHistoriesMgr.getInstance().getUserChatMsgHistory(userMsg.getFromCustomUserID()).getNewMsgNotificationKey(),
				userMsg);
		return userMsg;
	}

	private static double progressOf(IMUserMsg userMsg) {
		JSONObject extraData = userMsg.getExtraData();
		// Missing extra data or a missing progress field gives 0.
		return extraData == null ? 0 : extraData.optDouble("progress", 0);
	}

	private static void observe(String name, Observer observer) {
		DTNotificationCenter.getInstance().addObserver(name, observer);
	}

	static {
		// Registered when the class is first initialized; events posted before anything loads
		// IMMyself2 reach no observer here.
		observe("IMSocketDisconnected", new Observer() {
			@Override
			public void update(Observable o, Object data) {
				// Only Boolean.TRUE counts as a login conflict; null or any other value is a plain
				// drop.
				onConnectionLost(Boolean.TRUE.equals(data));
			}
		});
		observe("IMLoginStatusUpdated", new Observer() {
			@Override
			public void update(Observable o, Object data) {
				// The notification carries the previous status; the new one is read from
				// IMPrivateMyself.
				onLoginStatusChanged((IMMyself.LoginStatus) data);
			}
		});
		observe("IMReceiveSystemText", new Observer() {
			@Override
			public void update(Observable o, Object data) {
				if (!(data instanceof IMSystemMessage)) {
					return;
				}
				IMSystemMessage message = (IMSystemMessage) data;
				// System texts skip received() because they are IMSystemMessage objects and belong
				// to no chat history.
				for (IMMyself.OnReceivedSystemMessageListener l : new ArrayList<IMMyself.OnReceivedSystemMessageListener>(sOnReceivedSystemMessageListeners)) {
					l.onReceivedSystemText(message.mContent, message.mServerSendTime);
				}
				if (sOnReceiveTextListener != null) {
					sOnReceiveTextListener.onReceiveSystemText(message.mContent, message.mServerSendTime);
				}
				if (sListener != null) {
					sListener.onReceiveSystemText(message.mContent, message.mServerSendTime);
				}
			}
		});
		observe("IMReceiveText", new Observer() {
			@Override
			public void update(Observable o, Object data) {
				IMUserMsg m = received(data);
				if (m == null) {
					return;
				}
				for (IMMyself.OnReceivedMessageListener l : new ArrayList<IMMyself.OnReceivedMessageListener>(sOnReceivedMessageListeners)) {
					// Message IDs reach the multi-listeners as strings.
					l.onReceivedText(m.getContent(), m.getFromCustomUserID(), m.getMsgID() + "", m.getServerSendTime());
				}
				if (sOnReceiveTextListener != null) {
					sOnReceiveTextListener.onReceiveText(m.getContent(), m.getFromCustomUserID(), m.getServerSendTime());
				}
				if (sListener != null) {
					sListener.onReceiveText(m.getContent(), m.getFromCustomUserID(), m.getServerSendTime());
				}
			}
		});
		observe("IMReceiveCustomMessage", new Observer() {
			@Override
			public void update(Observable o, Object data) {
				// Custom messages only reach the history notification; no listener is called.
				received(data);
			}
		});
		observe("IMReceiveBitmapMessage", new Observer() {
			@Override
			public void update(Observable o, Object data) {
				IMUserMsg m = received(data);
				if (m == null) {
					return;
				}
				for (IMMyself.OnReceivedMessageListener l : new ArrayList<IMMyself.OnReceivedMessageListener>(sOnReceivedMessageListeners)) {
					l.onReceivedBitmap(m.getMsgID() + "", m.getFromCustomUserID(), m.getServerSendTime());
				}
				if (sOnReceiveBitmapListener != null) {
					sOnReceiveBitmapListener.onReceiveBitmapMessage(m.getMsgID() + "", m.getFromCustomUserID(), m.getServerSendTime());
				}
				if (sListener != null) {
					sListener.onReceiveBitmapMessage(m.getMsgID() + "", m.getFromCustomUserID(), m.getServerSendTime());
				}
			}
		});
		observe("IMReceiveBitmapProgress", new Observer() {
			@Override
			public void update(Observable o, Object data) {
				// Progress events skip received(), so they post no history notification.
				if (!(data instanceof IMUserMsg)) {
					return;
				}
				IMUserMsg m = (IMUserMsg) data;
				for (IMMyself.OnReceivedMessageListener l : new ArrayList<IMMyself.OnReceivedMessageListener>(sOnReceivedMessageListeners)) {
					l.onReceivedBitmapProgress(progressOf(m), m.getMsgID() + "", m.getFromCustomUserID(), m.getServerSendTime());
				}
				if (sOnReceiveBitmapListener != null) {
					sOnReceiveBitmapListener.onReceiveBitmapProgress(progressOf(m), m.getMsgID() + "", m.getFromCustomUserID(), m.getServerSendTime());
				}
				if (sListener != null) {
					sListener.onReceiveBitmapProgress(progressOf(m), m.getMsgID() + "", m.getFromCustomUserID(), m.getServerSendTime());
				}
			}
		});
		observe("IMReceiveBitmap", new Observer() {
			@Override
			public void update(Observable o, Object data) {
				IMUserMsg m = received(data);
				if (m == null) {
					return;
				}
				// The finished photo is found by the message's file ID: the multi-listeners get
				// its Uri, the single listeners its Bitmap.
				IMImagePhoto photo = IMImagesMgr.getInstance().getPhoto(m.getFileID());
				for (IMMyself.OnReceivedMessageListener l : new ArrayList<IMMyself.OnReceivedMessageListener>(sOnReceivedMessageListeners)) {
					l.onReceivedBitmapFinish(photo.getUri(), m.getMsgID() + "", m.getFromCustomUserID(), m.getServerSendTime());
				}
				if (sOnReceiveBitmapListener != null) {
					sOnReceiveBitmapListener.onReceiveBitmap(photo.getBitmap(), m.getMsgID() + "", m.getFromCustomUserID(), m.getServerSendTime());
				}
				if (sListener != null) {
					sListener.onReceiveBitmap(photo.getBitmap(), m.getMsgID() + "", m.getFromCustomUserID(), m.getServerSendTime());
				}
			}
		});
		observe("IMReceiveAudioMessage", new Observer() {
			@Override
			public void update(Observable o, Object data) {
				// Audio events reach only the multi-listeners; no single listener is called for
				// audio here.
				IMUserMsg m = received(data);
				if (m == null) {
					return;
				}
				for (IMMyself.OnReceivedMessageListener l : new ArrayList<IMMyself.OnReceivedMessageListener>(sOnReceivedMessageListeners)) {
					l.onReceivedAudio(m.getMsgID() + "", m.getFromCustomUserID(), m.getServerSendTime());
				}
			}
		});
		observe("IMReceiveAudioProgress", new Observer() {
			@Override
			public void update(Observable o, Object data) {
				if (!(data instanceof IMUserMsg)) {
					return;
				}
				IMUserMsg m = (IMUserMsg) data;
				for (IMMyself.OnReceivedMessageListener l : new ArrayList<IMMyself.OnReceivedMessageListener>(sOnReceivedMessageListeners)) {
					l.onReceivedAudioProgress(progressOf(m), m.getMsgID() + "", m.getFromCustomUserID(), m.getServerSendTime());
				}
			}
		});
		observe("IMReceiveAudio", new Observer() {
			@Override
			public void update(Observable o, Object data) {
				IMUserMsg m = received(data);
				if (m == null) {
					return;
				}
				IMAudio audio = IMAudiosMgr.getInstance().getAudio(m.getFileID());
				for (IMMyself.OnReceivedMessageListener l : new ArrayList<IMMyself.OnReceivedMessageListener>(sOnReceivedMessageListeners)) {
					l.onReceivedAudioFinish(audio.getUri(), m.getMsgID() + "", m.getFromCustomUserID(), m.getServerSendTime());
				}
			}
		});
	}
}
