/*
 * Reads nicknames from the cached base info, fetches them from the server, and commits the
 * logged-in user's own nickname. After a commit, key "n" is written into the local base info JSON.
 * Readiness depends on sInitialized: the "NicknameModuleInitialized" notification sets it, and a
 * logout seen through "IMLoginStatusUpdated" clears it. commit refuses to run until the module is
 * initialized. Every failure writes the shared sLastError.
 */
package am.imsdk.a2;

import am.dtlib.model.a.base.DTAppEnv;
import am.imsdk.action.IMAction;
import am.imsdk.action.nickname.IMActionUserUpdateNickname;
import am.imsdk.action.user.IMActionRequestUserInfo;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.userinfo.IMPrivateUserInfo;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import imsdk.data.IMMyself;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static engine behind IMSDKNickname. A nickname is key "n" of a user's base info.
 */
public final class IMSDKNickname2 {
	
	/**
	 * Logged in, and the own base info known: through the main photo and nickname module
	 * ("NicknameModuleInitialized"), or through the custom user info module, whose request also
	 * brings the base info (and which a new registration marks done at once).
	 */
	public static boolean isInitialized() {
		// Being logged in is always required; either flag then counts as initialized.
		return IMPrivateMyself.getInstance().isLogined()
				&& (sInitialized || IMPrivateMyself.getInstance().getCustomUserInfoInited());
	}
	
	public static void setOnInitializedListener(IMMyself.OnInitializedListener l) {
		// One slot: a new listener replaces the old one.
		sOnInitializedListener = l;
	}
	
	/**
	 * The nickname this device knows; null when the ID is illegal, the user is unknown here or has
	 * no nickname (IMChatView relies on null then).
	 */
	public static String get(String customUserID) {
		if(! IMParamJudge.isCustomUserIDLegal(customUserID)) {
			sLastError = IMParamJudge.getLastError();
			return null;
		}
		long uid = IMUsersMgr.getInstance().getUID(customUserID);
		if(uid == 0) {
			return null;
		}
		IMPrivateUserInfo userInfo = IMUsersMgr.getInstance().getUserInfo(uid);
		// An empty nickname is reported as null, the same as an unknown user.
		if(userInfo == null || userInfo.getNickname().length() == 0) {
			return null;
		}
		return userInfo.getNickname();
	}
	
	/**
	 * Fetches the user's info from the server; the listener's result is then get(customUserID).
	 */
	public static void request(final String customUserID, long timeoutInterval,
			final IMMyself.OnActionResultListener l) {
		if(! IMParamJudge.isCustomUserIDLegal(customUserID)) {
			sLastError = IMParamJudge.getLastError();
			if(l != null) {
				DTAppEnv.getHandler().post(new Runnable() {
					public void run() {
						l.onFailure(sLastError);
					}
				});
			}
			return;
		}
		
		// The same user-info action the main photo request uses, here with a single ID.
		IMActionRequestUserInfo action = new IMActionRequestUserInfo();
		action.cidList = new ArrayList<String>();
		action.cidList.add(customUserID);
		action.mOnActionDoneEndListener = new IMAction.OnActionDoneEndListener() {
			@Override
			public void onActionDoneEnd() {
				if(l != null) {
					// get reads the updated cache, so the result is still null if the user has no
					// nickname.
					l.onSuccess(get(customUserID));
				}
			}
		};
		action.mOnActionFailedEndListener = new IMAction.OnActionFailedEndListener() {
			@Override
			public void onActionFailedEnd(String error) {
				sLastError = error;
				if(l != null) {
					l.onFailure(error);
				}
			}
		};
		// A non-positive timeout keeps the action's default.
		if(timeoutInterval > 0) {
			action.mTimeoutInterval = timeoutInterval;
		}
		action.begin();
	}
	
	/**
	 * Sets the own nickname on the server, then in the own base info here.
	 */
	public static void commit(final String nickname, long timeoutInterval, final IMMyself.OnActionListener l) {
		String error = null;
		// Readiness is checked first, so a module that is not ready reports that error even when
		// the nickname is also null.
		if(! isInitialized()) {
			error = "nickname module not initialized yet.";
		} else if(nickname == null || nickname.trim().length() == 0) {
			error = "nickname is null";
		}
		if(error != null) {
			sLastError = error;
			if(l != null) {
				DTAppEnv.getHandler().post(new Runnable() {
					public void run() {
						l.onFailure(sLastError);
					}
				});
			}
			return;
		}
		
		IMActionUserUpdateNickname action = new IMActionUserUpdateNickname();
		action.mNickname = nickname;
		action.mOnActionDoneEndListener = new IMAction.OnActionDoneEndListener() {
			@Override
			public void onActionDoneEnd() {
				// The action sends the new base info but keeps no copy of it.
				IMPrivateUserInfo userInfo = IMUsersMgr.getInstance().getMySelfUserInfo();
				if(userInfo != null) {
					JSONObject jsonObject;
					try {
						// Base info that does not parse is replaced by an empty object, which
						// drops its other keys. Valid info such as {"p":"abc"} becomes
						// {"p":"abc","n":"Tom"}.
						jsonObject = new JSONObject(userInfo.getBaseInfo());
					} catch (JSONException e) {
						jsonObject = new JSONObject();
					}
					try {
						jsonObject.put("n", nickname);
						userInfo.setBaseInfo(jsonObject.toString());
						userInfo.saveFile();
					} catch (JSONException e) {
						// A failed put is only logged; the listener still gets onSuccess, because
						// the action has already ended well.
						DTLog.e("jsonObject.put error! nickname=" + nickname);
					}
				}
				if(l != null) {
					l.onSuccess();
				}
			}
		};
		action.mOnActionFailedEndListener = new IMAction.OnActionFailedEndListener() {
			@Override
			public void onActionFailedEnd(String error) {
				sLastError = error;
				if(l != null) {
					l.onFailure(error);
				}
			}
		};
		if(timeoutInterval > 0) {
			action.mTimeoutInterval = timeoutInterval;
		}
		action.begin();
	}
	
	/**
	 * This holds only the most recent failure from any method in this class. It is not reset on
	 * success.
	 */
	public static String getLastError() {
		return sLastError;
	}
	
	/**
	 * Set by the notification, cleared on logout; a new login does not set it again.
	 */
	private static boolean sInitialized = false;
	
	private static IMMyself.OnInitializedListener sOnInitializedListener;
	
	private static String sLastError = "";
	
	static {
		DTNotificationCenter.getInstance().addObserver("NicknameModuleInitialized", new Observer() {
			public void update(Observable o, Object arg) {
				// Set before the listener is called, so isInitialized already returns true inside
				// onInitialized.
				sInitialized = true;
				if(sOnInitializedListener != null) {
					sOnInitializedListener.onInitialized();
				}
			}
		});
		
		// The module is initialized again at each login.
		DTNotificationCenter.getInstance().addObserver("IMLoginStatusUpdated", new Observer() {
			public void update(Observable o, Object arg) {
				// Only a status that is not logged in clears the flag; other status changes leave
				// it alone.
				if(! IMPrivateMyself.getInstance().isLogined()) {
					sInitialized = false;
				}
			}
		});
	}
}
