/*
 * Resolves user IDs added through addUid into CMUserInfo entries in userMap. Step 1 copies a user
 * straight from the IMUsersMgr cache when that user has a photo or nickname and also a custom user
 * ID. All other users are requested from the server in batches of up to 100, with one
 * IMCmdUserGetInfo per batch. mReqNums counts the outstanding batches, and the reply that brings
 * it to zero moves the action to step 2, which finishes it.
 */
package am.imsdk.action.community;

import am.dtlib.model.c.socket.DTCmd;
import am.imsdk.a.util.JsonUtils;
import am.imsdk.a.util.StringUtils;
import am.imsdk.aacmd.user.IMCmdUserGetInfo;
import am.imsdk.action.IMAction;
import am.imsdk.model.userinfo.IMPrivateUserInfo;
import am.imsdk.model.userinfo.IMUsersMgr;

import imsdk.data.community.CMUserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IMActionGetUserInfo extends IMAction {
	/**
	 * addUid skips duplicates, so each ID is checked and requested at most once.
	 */
	private List<Long> uidList = new ArrayList<Long>();
	
	public Map<Long, CMUserInfo> userMap=new HashMap<Long, CMUserInfo>();
	
	private int mReqNums = 0;
	public void addUid(long uid)
	{
		if(!uidList.contains(uid))
		{
			uidList.add(uid);
		}
	}
	@Override
	public void onActionBegan() {
		mStepCount = 2;
		
	}
	
	@Override
	public void onActionStepBegan(int stepNumber) {
		switch (stepNumber) {
		case 1:
			List<Long> uidsToFetch = new ArrayList<Long>();
			for (int i = 0; i < uidList.size(); i++) {
				
				IMPrivateUserInfo userInfo = IMUsersMgr.getInstance()
						.getUserInfo(uidList.get(i));
				// A cached user lacking a custom user ID is fetched again even when a photo or
				// nickname is present.
				if (userInfo != null && (!StringUtils.isNull(userInfo.getMainPhotoFileID()) ||
						!StringUtils.isNull(userInfo.getNickname()))) {
					
					if(StringUtils.isNull(userInfo.getCustomUserID()))
					{
						uidsToFetch.add(uidList.get(i));
						continue;
					}
					CMUserInfo uinfo = new CMUserInfo();
					uinfo.setCustomUserID(userInfo.getCustomUserID());
					uinfo.setHeadPicture(userInfo.getMainPhotoFileID());
					uinfo.setNickname(userInfo.getNickname());
					uinfo.setUid(uidList.get(i));
					userMap.put(
							uidList.get(i), uinfo);
				} else {
					uidsToFetch.add(uidList.get(i));
				}

			}
			if(uidsToFetch.size() == 0)
			{
				nextStep();
				return;
			}
			// request the missing users in batches of 100
			List<List<Long>> uidBatches=getBatchList(uidsToFetch, 100);
			List<Long>uidBatch=null;
			// mReqNums is set to the full batch count before any command is sent, so an early
			// reply cannot bring it to zero before every batch has been counted.
			mReqNums = uidBatches.size();
			for (int i = 0; i < uidBatches.size(); i++) {
				uidBatch=uidBatches.get(i);
				IMCmdUserGetInfo cmd = new IMCmdUserGetInfo();
				cmd.addProperty("cid");
				cmd.addProperty("baseinfo");
				cmd.mOnCommonFailedListener = new DTCmd.OnCommonFailedListener() {

					@Override
					public void onCommonFailed(DTCmd.FailedType type,
							long errorCode,
							JSONObject errorJsonObject)
							throws JSONException {
						done("http service error!");
						uidList.clear();
					}
				};
				cmd.mOnRecvEndListener = new DTCmd.OnRecvEndListener() {
					
					@Override
					public void onRecvEnd(JSONObject responseJsonObject)
							throws JSONException {
						// Each reply merges its users into userMap. Only the reply that drops
						// mReqNums to zero advances the action and clears uidList.
						JsonUtils.setTopicUserInfoList(userMap, responseJsonObject);
						mReqNums--;
						if (mReqNums <= 0) {
							nextStep();
							responseJsonObject = null;
							uidList.clear();
							System.gc();
						}
					}
				};
				for(int j=0;j<uidBatch.size();j++){
					cmd.addUID(uidBatch.get(j));
				}
				cmd.send();
			}
				break;
		case 2:
			if (userMap == null ) {
				done("http service error!");
				return;
			}
			done();
			break;
		default:
			break;
		}
	}

}
