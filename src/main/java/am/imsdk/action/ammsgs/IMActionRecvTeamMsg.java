/*
 * Turns one received team-message JSON object into an IMTeamMsg in two numbered steps, after
 * onActionBegan validates the input and reads the sender UID into mFromUID. Step 1 passes that UID
 * to checkBeginGetCustomUserID. Step 2 builds the message through IMTeamMsgsMgr and checks its
 * sender ID. onActionDone may then request fresh user info when the sender's stored base-info
 * version differs from the one carried in the message.
 */
package am.imsdk.action.ammsgs;

import am.imsdk.action.IMAction;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.model.amimteam.IMTeamMsgsMgr;
import am.imsdk.model.userinfo.IMPrivateUserInfo;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;

import imsdk.data.customuserinfo.IMSDKUser;

import org.json.JSONException;
import org.json.JSONObject;

public final class IMActionRecvTeamMsg extends IMAction {

	/**
	 * Output of step 2; callers must leave it null, since a preset value fails the action in
	 * onActionBegan.
	 */
	public IMTeamMsg mTeamMsg;
	
	public JSONObject mRecvJsonObject;

	private long mFromUID;
	
	public IMActionRecvTeamMsg() {
		mStepCount = 2;
	}

	@Override
	public void onActionBegan() {

		if (mRecvJsonObject == null) {
			
			DTLog.w("doneWithIMSDKError!");

			doneWithIMSDKError();
			
			return;
			
		}
		
		if (mTeamMsg != null) {
			
			DTLog.w("doneWithIMSDKError!");

			doneWithIMSDKError();
			
			return;
			
		}
		
		try {
			mFromUID = mRecvJsonObject.getLong("fromuid");
		} catch (JSONException e) {
			
			e.printStackTrace();
			
			DTLog.w("doneWithIMSDKError!");

			doneWithIMSDKError();
			
			return;
			
		}
		
		// A missing key throws and is handled above, but an explicit 0 gets through getLong, so
		// zero is rejected here as no valid sender.
		if (mFromUID == 0L) {
			
			DTLog.w("doneWithIMSDKError!");

			doneWithIMSDKError();
			
			return;
			
		}
		
	}

	@Override
	public void onActionStepBegan(int stepNumber) {
		switch (stepNumber) {
		case 1: {
			// 检测开始获取自定义用户ID
			checkBeginGetCustomUserID(mFromUID);
			
		}
			break;
		case 2: {
			
			mTeamMsg = IMTeamMsgsMgr.getInstance().getRecvTeamMsg(mRecvJsonObject);
			
			if (mTeamMsg == null) {
				
				done(); // 不成功也算成功
				
				return;
				
			}
			
			if (!IMParamJudge.isCustomUserIDLegal(mTeamMsg.getFromCustomUserID())) {
				
				DTLog.w("doneWithIMSDKError!");

				doneWithIMSDKError();
				
				return;
				
			}
			
			done();
		}
			break;
		}
	}
	
	@Override
	public void onActionDone() {
		super.onActionDone();
		
		long bv = 0L;
		try {
			// Read without a has() check, so a message lacking frombv prints a stack trace and
			// leaves bv at 0, which skips the refresh below.
			bv = mRecvJsonObject.getLong("frombv");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String cid = null;
		// 低4位为6或8的UID不是普通用户，不更新用户信息
		if ((mFromUID & 0xfL) != 6L
				&& (mFromUID & 0xfL) != 8L) {
			
			cid = IMUsersMgr.getInstance().getCustomUserID(mFromUID);
			
			IMPrivateUserInfo userInfo = IMUsersMgr.getInstance().getUserInfo(mFromUID);
			if (userInfo != null) {
				DTLog.i("===正在更新用户信息，cid:" + cid + " bv:" + bv + " baseinfov:" + userInfo.getBaseinfoVersion());
				
				if (cid != null && bv != 0) {
					if (userInfo.getBaseinfoVersion() != bv) {
						
						IMSDKUser.requestUserInfo(cid, null);
					}
				}
			}
		}
		return;
	}
}
