/*
 * Checks custom user IDs with IMParamJudge, reads the cached custom info from IMUsersMgr, and
 * starts server actions that fetch the info or check whether IDs exist. A "CustomUserInfoUpdated"
 * notification is passed on to the listeners stored for that ID. Every method writes its failures
 * into the one shared sLastError. Failures caused by bad input are posted to DTAppEnv's handler,
 * so listeners always hear of them after the call has returned, just as they would hear of a
 * server failure.
 */
package am.imsdk.a2;

import am.dtlib.model.a.base.DTAppEnv;
import am.imsdk.action.IMAction;
import am.imsdk.action.IMActionUserRequestCustomUserInfo;
import am.imsdk.action.servicenumber.IMActionCheckCidExist;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.userinfo.IMPrivateUserInfo;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTNotificationCenter;

import imsdk.data.IMMyself;
import imsdk.data.IMSDK;
import imsdk.data.customuserinfo.IMUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Static engine behind IMSDKCustomUserInfo: users' custom info (exinfo), IMUser objects and the
 * check that custom user IDs exist. Data-changed listeners hear "CustomUserInfoUpdated", which
 * carries the custom user ID.
 */
public final class IMSDKCustomUserInfo2 {
	
	/**
	 * null (with getLastError) for an illegal ID.
	 */
	public static IMUser getIMUser(String customUserID) {
		// An illegal ID copies IMParamJudge's error text into sLastError before returning.
		if(! IMParamJudge.isCustomUserIDLegal(customUserID)) {
			sLastError = IMParamJudge.getLastError();
			return null;
		}
		return new IMUser(customUserID);
	}
	
	/**
	 * One listener may watch several users; adding it twice for one user keeps one entry.
	 */
	public static void addOnDataChangedListener(String customUserID, IMSDK.OnDataChangedListener l) {
		if(! IMParamJudge.isCustomUserIDLegal(customUserID)) {
			sLastError = IMParamJudge.getLastError();
			return;
		}
		if(l == null) {
			return;
		}
		// The list for an ID is created on its first listener.
		List<IMSDK.OnDataChangedListener> listeners = sOnDataChangedListeners.get(customUserID);
		if(listeners == null) {
			listeners = new ArrayList<IMSDK.OnDataChangedListener>();
			sOnDataChangedListeners.put(customUserID, listeners);
		}
		if(! listeners.contains(l)) {
			listeners.add(l);
		}
	}
	
	/**
	 * Removes the listener for every user it watches.
	 */
	public static void removeOnDataChangedListener(IMSDK.OnDataChangedListener l) {
		// An ID whose list becomes empty keeps its entry in the map.
		for(List<IMSDK.OnDataChangedListener> listeners : sOnDataChangedListeners.values()) {
			listeners.remove(l);
		}
	}
	
	/**
	 * The custom info this device knows; null when the ID is illegal or the user is unknown here.
	 */
	public static String get(String customUserID) {
		if(! IMParamJudge.isCustomUserIDLegal(customUserID)) {
			sLastError = IMParamJudge.getLastError();
			return null;
		}
		// A UID of 0 means IMUsersMgr has no user for this ID, so no info lookup is made.
		long uid = IMUsersMgr.getInstance().getUID(customUserID);
		if(uid == 0) {
			return null;
		}
		IMPrivateUserInfo userInfo = IMUsersMgr.getInstance().getUserInfo(uid);
		return userInfo == null ? null : userInfo.getExInfo();
	}
	
	/**
	 * Fetches the user's info, custom info included, from the server. Returns the start time in
	 * seconds.
	 */
	public static long request(String customUserID, final IMMyself.OnActionListener l) {
		// Seconds since the epoch. The same value becomes the action's mBeginTime and is returned,
		// even on the invalid-ID path.
		final long actionTime = System.currentTimeMillis() / 1000;
		if(! IMParamJudge.isCustomUserIDLegal(customUserID)) {
			sLastError = IMParamJudge.getLastError();
			// Posted rather than called here, so the listener runs after request has returned.
			failLater(l, sLastError);
			return actionTime;
		}
		
		IMActionUserRequestCustomUserInfo action = new IMActionUserRequestCustomUserInfo();
		action.mCustomUserID = customUserID;
		// Success carries no data; it only tells the caller the action ended well.
		action.mOnActionDoneEndListener = new IMAction.OnActionDoneEndListener() {
			@Override
			public void onActionDoneEnd() {
				if(l != null) {
					l.onSuccess();
				}
			}
		};
		action.mOnActionFailedEndListener = new IMAction.OnActionFailedEndListener() {
			@Override
			public void onActionFailedEnd(String error) {
				// Only failures change sLastError; success leaves the previous text in place.
				sLastError = error;
				if(l != null) {
					l.onFailure(error);
				}
			}
		};
		action.mBeginTime = actionTime;
		action.begin();
		return actionTime;
	}
	
	/**
	 * onSuccess(customUserID) when it exists; onFailure("CustomUserID don't Exist") when not.
	 */
	public static void checkCustomUserIDExist(final String customUserID,
			final IMMyself.OnCheckCIDExistActionListener l) {
		if(! IMParamJudge.isCustomUserIDLegal(customUserID)) {
			sLastError = IMParamJudge.getLastError();
			if(l != null) {
				// Posted to the handler so onFailure runs after this method returns.
				DTAppEnv.getHandler().post(new Runnable() {
					public void run() {
						l.onFailure(sLastError);
					}
				});
			}
			return;
		}
		
		final IMActionCheckCidExist action = new IMActionCheckCidExist();
		action.addCustomUserID(customUserID);
		action.mOnActionDoneEndListener = new IMAction.OnActionDoneEndListener() {
			@Override
			public void onActionDoneEnd() {
				if(l == null) {
					return;
				}
				// Success depends on whether the action's customUserIDList contains the ID that
				// was asked about once the check is done.
				if(action.customUserIDList.contains(customUserID)) {
					l.onSuccess(customUserID);
				} else {
					sLastError = "CustomUserID don't Exist";
					l.onFailure(sLastError);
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
		action.begin();
	}
	
	/**
	 * onSuccess with those of the IDs that exist (possibly none).
	 */
	public static void checkCustomUserIDExist(List<String> customUserIDList,
			final IMMyself.OnBatchCheckCIDExistActionListener l) {
		String error = null;
		// A null or empty list fails before any request is made. Otherwise the scan stops at the
		// first illegal ID and reports its error.
		if(customUserIDList == null || customUserIDList.size() == 0) {
			error = "customUserIDList is empty";
		} else {
			for(String customUserID : customUserIDList) {
				if(! IMParamJudge.isCustomUserIDLegal(customUserID)) {
					error = IMParamJudge.getLastError();
					break;
				}
			}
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
		
		// One action carries every ID, so one reply answers them all.
		final IMActionCheckCidExist action = new IMActionCheckCidExist();
		for(String customUserID : customUserIDList) {
			action.addCustomUserID(customUserID);
		}
		action.mOnActionDoneEndListener = new IMAction.OnActionDoneEndListener() {
			@Override
			public void onActionDoneEnd() {
				if(l != null) {
					// The listener receives a new list, so changing it leaves the action's list as
					// it was.
					l.onSuccess(new ArrayList<String>(action.customUserIDList));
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
	 * Custom user ID to listeners: written by add and remove, read by the observer below.
	 */
	private static Map<String, List<IMSDK.OnDataChangedListener>> sOnDataChangedListeners = new HashMap<String, List<IMSDK.OnDataChangedListener>>();
	
	/**
	 * Starts as "", so getLastError returns "" until a failure occurs.
	 */
	private static String sLastError = "";
	
	private static void failLater(final IMMyself.OnActionListener l, final String error) {
		if(l != null) {
			DTAppEnv.getHandler().post(new Runnable() {
				public void run() {
					l.onFailure(error);
				}
			});
		}
	}
	
	static {
		// Registered when the class is first initialized, so listeners added through any static
		// member are already covered.
		DTNotificationCenter.getInstance().addObserver("CustomUserInfoUpdated", new Observer() {
			public void update(Observable o, Object arg) {
				// The notification's argument must be the custom user ID as a String; any other
				// argument is ignored.
				if(! (arg instanceof String)) {
					return;
				}
				// get takes an Object, so the String argument matches the map's keys directly.
				List<IMSDK.OnDataChangedListener> listeners = sOnDataChangedListeners.get(arg);
				if(listeners == null) {
					return;
				}
				// A copy, so a listener may remove itself.
				for(IMSDK.OnDataChangedListener l : new ArrayList<IMSDK.OnDataChangedListener>(listeners)) {
					l.onDataChanged();
				}
			}
		});
	}
}
