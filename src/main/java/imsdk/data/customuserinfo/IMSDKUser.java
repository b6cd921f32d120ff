/*
 * Forwards user-info requests, for one customUserID or a list of them, to IMSDKUser2 and passes
 * the caller's listener through unchanged.
 */
package imsdk.data.customuserinfo;

import am.imsdk.a2.IMSDKUser2;

import imsdk.data.IMMyself;

import java.util.List;

public class IMSDKUser {
	public static void requestUserInfo(String customUserID, IMMyself.OnActionListener l) {
		IMSDKUser2.requestUserInfo(customUserID, l);
	}

	public static void requestUserInfo(List<String> customUserIDList, IMMyself.OnActionListener l) {
		IMSDKUser2.requestUserInfo(customUserIDList, l);
	}
}
