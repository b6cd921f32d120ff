/*
 * Same two-step flow as the team receive action, for one-to-one messages: onActionBegan validates
 * the JSON and reads mFromUID, step 1 calls checkBeginGetCustomUserID with it, and step 2 builds
 * an IMUserMsg through IMUserMsgsMgr. Unlike the team variant, a null message here fails the
 * action rather than completing it. frombv is also read only when the key is present.
 */
package am.imsdk.action.ammsgs;

import am.imsdk.action.IMAction;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.amim.IMUserMsgsMgr;
import am.imsdk.model.userinfo.IMPrivateUserInfo;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;

import imsdk.data.customuserinfo.IMSDKUser;

import org.json.JSONException;
import org.json.JSONObject;

public final class IMActionRecvUserMsg extends IMAction {

	public IMUserMsg mUserMsg;

	public JSONObject mRecvJsonObject;

	private long mFromUID;
	
	public IMActionRecvUserMsg() {
		mStepCount = 2;
	}

	@Override
	public void onActionBegan() {

		if (mRecvJsonObject == null) {
			
			DTLog.w("doneWithIMSDKError!");

			doneWithIMSDKError();
			
			return;
			
		}
		
		// mUserMsg is the action's output, so one already set before the start is treated as
		// misuse.
		if (mUserMsg != null) {
			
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
			DTLog.d("===mFromUID:" + mFromUID);
			// 检测开始获取自定义用户ID
			checkBeginGetCustomUserID(mFromUID);
			
		}
			break;
		case 2: {
			mUserMsg = IMUserMsgsMgr.getInstance().getRecvUserMsg(mRecvJsonObject);
			
			if (mUserMsg == null) {
				
				DTLog.w("doneWithIMSDKError! mUserMsg == null,mRecvJsonObject:" + mRecvJsonObject);
				
				doneWithIMSDKError();

				return;
				
			}
			
			// Logs IMParamJudge.getLastError so the reason the parsed sender ID was rejected shows
			// in the log.
			if (!IMParamJudge.isCustomUserIDLegal(mUserMsg.getFromCustomUserID())) {
				
				DTLog.w("doneWithIMSDKError! " + IMParamJudge.getLastError());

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
		// 获取用户信息
		long frombv = 0;
		try {
			if (mRecvJsonObject.has("frombv")) {
				frombv = mRecvJsonObject.getLong("frombv");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String cid = null;
		// 低4位为6或8的UID不是普通用户，不更新用户信息
		if ((mFromUID & 0xfL) != 6L
				&& (mFromUID & 0xfL) != 8L) {
			
			// Example: mFromUID 0x25 has low bits 5, so it reaches here; 0x26 (low bits 6) skips
			// the lookup entirely.
			cid = IMUsersMgr.getInstance().getCustomUserID(mFromUID);
			
			IMPrivateUserInfo userInfo = IMUsersMgr.getInstance().getUserInfo(mFromUID);
			if(userInfo != null) {
				DTLog.i("===正在更新用户信息，cid:" + cid + " bv:" + frombv + " baseinfov:" + userInfo.getBaseinfoVersion());	
				// A frombv of 0 means the key was absent or unset, and a null cid means no mapping
				// is known yet; either case skips the request.
				if (cid != null && frombv != 0) {
					if (userInfo.getBaseinfoVersion() != frombv) {
						
						IMSDKUser.requestUserInfo(cid, null);
						
					}
				}
			}
			
		}
		return;
	}
}
