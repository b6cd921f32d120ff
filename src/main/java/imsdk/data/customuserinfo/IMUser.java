/*
 * Keeps only the custom ID it was given; the nickname and custom-info getters resolve that ID to a
 * UID and then to the stored record through IMUsersMgr every time, falling back to "" when either
 * step finds nothing.
 */
package imsdk.data.customuserinfo;

import am.imsdk.model.userinfo.IMPrivateUserInfo;
import am.imsdk.model.userinfo.IMUsersMgr;

/**
 * 用户对象: what this device knows of one user, read at each call. IMSDKCustomUserInfo.request
 * fetches it from the server.
 */
public final class IMUser {
	private String mCustomUserID;
	
	public IMUser(String customUserID) {
		mCustomUserID = customUserID;
	}
	
	/**
	 * 获取用户ID
	 * @return - 用户ID
	 */
	public String getCustomUserID() {
		return mCustomUserID;
	}
	
	/**
	 * 获取用户昵称
	 * @return - 昵称, "" when unknown
	 */
	public String getNickname() {
		IMPrivateUserInfo userInfo = getUserInfo();
		return userInfo == null ? "" : userInfo.getNickname();
	}
	
	/**
	 * 获取用户自定义信息
	 * @return - 用户自定义信息, "" when unknown
	 */
	public String getCustomUserInfo() {
		IMPrivateUserInfo userInfo = getUserInfo();
		return userInfo == null ? "" : userInfo.getExInfo();
	}
	
	private IMPrivateUserInfo getUserInfo() {
		long uid = IMUsersMgr.getInstance().getUID(mCustomUserID);
		// A UID of 0 marks an ID unknown on this device, so the record lookup is skipped.
		return uid == 0 ? null : IMUsersMgr.getInstance().getUserInfo(uid);
	}
}
