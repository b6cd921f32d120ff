/*
 * Checks a list of custom user IDs, then runs one IMActionRequestUserInfo for the whole list and
 * reports back through an IMMyself.OnActionListener. The single-ID overload wraps its ID in a
 * one-element list and takes the same path.
 */
package am.imsdk.a2;

import am.dtlib.model.a.base.DTAppEnv;
import am.imsdk.action.IMAction;
import am.imsdk.action.user.IMActionRequestUserInfo;
import am.imsdk.model.IMParamJudge;

import imsdk.data.IMMyself;

import java.util.ArrayList;
import java.util.List;

/**
 * Static engine behind IMSDKUser: fetches users' info (custom user ID, base info with nickname and
 * main photo, custom info) into IMUsersMgr through IMActionRequestUserInfo.
 */
public final class IMSDKUser2 {
	
	public static void requestUserInfo(String customUserID, IMMyself.OnActionListener l) {
		List<String> customUserIDList = new ArrayList<String>();
		customUserIDList.add(customUserID);
		requestUserInfo(customUserIDList, l);
	}
	
	/**
	 * The listener (may be null) hears once for the whole list; one unknown ID fails it all.
	 */
	public static void requestUserInfo(List<String> customUserIDList, final IMMyself.OnActionListener l) {
		String error = null;
		if(customUserIDList == null || customUserIDList.size() == 0) {
			error = "customUserIDList is empty";
		} else {
			// Stops at the first illegal ID and keeps IMParamJudge's error for it; e.g. for ["a",
			// bad, "c"] the call fails with the error for the second ID, and "c" is never checked.
			for(String customUserID : customUserIDList) {
				if(! IMParamJudge.isCustomUserIDLegal(customUserID)) {
					error = IMParamJudge.getLastError();
					break;
				}
			}
		}
		// A failed check is reported later from DTAppEnv's handler rather than directly from
		// inside this call.
		if(error != null) {
			// Copied to a final local because the anonymous Runnable can only capture final
			// variables.
			final String lastError = error;
			if(l != null) {
				DTAppEnv.getHandler().post(new Runnable() {
					public void run() {
						l.onFailure(lastError);
					}
				});
			}
			return;
		}
		
		IMActionRequestUserInfo action = new IMActionRequestUserInfo();
		// The list is copied, so changes the caller makes to its own list after the call do not
		// reach the action.
		action.cidList = new ArrayList<String>(customUserIDList);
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
				if(l != null) {
					l.onFailure(error);
				}
			}
		};
		action.begin();
	}
}
