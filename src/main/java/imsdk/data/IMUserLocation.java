/*
 * Keeps no coordinates of its own, only the UID, so an instance stays usable while the user's
 * stored record is later filled in or changed.
 */
package imsdk.data;

import am.imsdk.model.userinfo.IMPrivateUserInfo;
import am.imsdk.model.userinfo.IMUsersMgr;

/**
 * 用户坐标信息: where a user was when last seen nearby (see IMMyselfAround), read from the user's
 * stored info at each call
 */
public final class IMUserLocation {
	private long mUID;
	
	public IMUserLocation(long uid) {
		mUID = uid;
	}
	
	/**
	 * 获取用户ID
	 * @return - 用户ID, "" when unknown
	 */
	public String getCustomUserID() {
		return IMUsersMgr.getInstance().getCustomUserID(mUID);
	}
	
	/**
	 * 获取纬度
	 * @return - 纬度, 0 when unknown
	 */
	public double getLatitude() {
		IMPrivateUserInfo userInfo = IMUsersMgr.getInstance().getUserInfo(mUID);
		// 0 is also a genuine coordinate, so a result of 0 does not by itself show that the user
		// is unknown.
		return userInfo == null ? 0 : userInfo.getLatitude();
	}
	
	/**
	 * 获取经度
	 * @return - 经度, 0 when unknown
	 */
	public double getLongitude() {
		IMPrivateUserInfo userInfo = IMUsersMgr.getInstance().getUserInfo(mUID);
		return userInfo == null ? 0 : userInfo.getLongitude();
	}
}
