/*
 * Narrows the list request of IMActionRequestUserInfo to the single custom user ID set in
 * mCustomUserID.
 */
package am.imsdk.action;

import am.imsdk.action.user.IMActionRequestUserInfo;
import am.imsdk.model.IMParamJudge;
import am.imsdk.t.DTLog;

import java.util.ArrayList;

/**
 * 请求一个用户的自定义信息 (exinfo): IMActionRequestUserInfo for the one mCustomUserID, so the base
 * info (nickname, main photo) comes with it. "CustomUserInfoUpdated" is posted with the ID.
 */
public final class IMActionUserRequestCustomUserInfo extends IMActionRequestUserInfo {
	
	public String mCustomUserID;
	
	@Override
	public void begin() {
		// cidList is built before super.begin starts the action, so the base class sees exactly
		// the one ID.
		cidList = new ArrayList<String>();
		cidList.add(mCustomUserID);
		super.begin();
	}
	
	@Override
	public void onActionBegan() {
		// An illegal ID ends the action with IMParamJudge's error.
		if (!IMParamJudge.isCustomUserIDLegal(mCustomUserID)) {
			DTLog.w("!IMParamJudge.isCustomUserIDLegal(mCustomUserID), mCustomUserID=" + mCustomUserID);
			done(IMParamJudge.getLastError());
			return;
		}
	}
}
