/*
 * Refreshes one team's data from the server in two steps. Step 1 sends the team-info and
 * team-members commands together. Each reply handler stores its result in a field and sets its own
 * flag, and whichever reply arrives second calls nextStep. Step 2 requests user info, in batches
 * of up to 100, only for members whose custom user ID lookup is empty, and counts replies in
 * mReqNums until the last one calls done(). onActionDone then applies the stored team JSON and
 * member list to the team from IMTeamsMgr, saves it, records the team on the own user and posts a
 * TeamUpdated notification.
 */
package am.imsdk.action.team;

import am.dtlib.model.c.socket.DTCmd;
import am.imsdk.aacmd.team.IMCmdTeamGetInfo;
import am.imsdk.aacmd.team.IMCmdTeamGetMembers;
import am.imsdk.aacmd.user.IMCmdUserGetInfo;
import am.imsdk.action.IMAction;
import am.imsdk.model.teaminfo.IMPrivateTeamInfo;
import am.imsdk.model.teaminfo.IMTeamsMgr;
import am.imsdk.model.userinfo.IMPrivateUserInfo;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群信息请求和更新<br>
 * 1. 获取群基本信息(群名，群备注，群类型，群用户),包括判断有没有退出群的情况<br>
 * 2. 根据群用户列表拉取用户详细信息(先判断是否已经拉取过)<br>
 */
public final class IMActionTeamUpdate extends IMAction{
		
	/**
	 * Completion flags for the two step-1 replies. Both must be true before nextStep is called,
	 * because the replies can come back in either order.
	 */
	private boolean mStepADone =false;
	private boolean mStepBDone = false;
	
	/**
	 * Team info object taken from the step-1 reply and kept until onActionDone parses it into the
	 * team.
	 */
	private JSONObject mJsonObjectTeamInfo;
	/**
	 * Member uids from the members reply. Step 2 picks the uids to fetch from this list, and
	 * onActionDone stores it as the team's uid list.
	 */
	private ArrayList<Long> mAryUIDs = new ArrayList<Long>();
	
	// 尚未返回的用户信息请求数
	private int mReqNums = 0;
	
	/**
	 * Must be set to a positive id before the action begins; onActionBegan ends the action with an
	 * SDK error for zero or negative values.
	 */
	public long mTeamID;
	
	public IMActionTeamUpdate()
	{
		 super();
		 // Two steps, matching cases 1 and 2 of onActionStepBegan.
		 mStepCount = 2;
	}
	
	@Override
	public void onActionBegan()
	{
		//* mTeamID != 0
		if (mTeamID<=0)
		{
			DTLog.w("doneWithIMSDKError!");
			doneWithIMSDKError();
			return;
		}
	}

	
	@Override
	public void onActionStepBegan(final int step)
	{
		switch (step)
		{
		case 1:
		{
			//* CMD A
			{
				IMCmdTeamGetInfo cmd = new IMCmdTeamGetInfo();
				
				cmd.mOnCommonFailedListener = new DTCmd.OnCommonFailedListener()
				{
					@Override
					public void onCommonFailed(DTCmd.FailedType type, long errorCode,
							JSONObject errorJsonObject) throws JSONException
					{
						// TODO 处理出错是否有Done
						commonFailedDealWithJudge(type);
						DTLog.w("IMCmdTeamGetInfo onCommonFailed errorCode="+errorCode + " errorJsonObject="+errorJsonObject);
					}
				};
				cmd.mOnRecvEndListener = new DTCmd.OnRecvEndListener()
				{
					@Override
					public void onRecvEnd(JSONObject result) throws JSONException
					{
						// 判断如果群已经不存在
						JSONArray jsonArray = result.getJSONArray("teaminfolist");
						// An empty list means the team no longer exists, so it is removed from the
						// own user's team list, the change is saved and the action fails.
						if(jsonArray.length() == 0){
							//代表群已经被删除
							IMPrivateUserInfo userInfo =IMUsersMgr.getInstance().getMySelfUserInfo();
							userInfo.removeTeam(mTeamID);
							userInfo.saveFile();
							done("teamID don't Exist");
							return;
						}
						else if(jsonArray.length() != 1){
							//出错
							DTLog.w("doneWithIMSDKError!");
							doneWithIMSDKError();
							return;
						}
						
						
						// 存储服务器返回的数据
						mJsonObjectTeamInfo = (JSONObject) jsonArray.get(0);

						if (!(mJsonObjectTeamInfo instanceof JSONObject))
						{
							DTLog.w("doneWithIMSDKError!");
							doneWithIMSDKError();
							return;
						}
						
						// A teamid of 0 in the reply ends the action as a server error. A
						// different non-zero id means the reply does not match this request and
						// ends it as an SDK error.
						long teamId  = mJsonObjectTeamInfo.getLong("teamid");
						if(teamId == 0){
							doneWithServerError();
							return;
						}
						if(teamId != mTeamID){
							DTLog.w("doneWithIMSDKError!");
							doneWithIMSDKError();
							return;
						}
					
						// 标记上CmdA完成
						mStepADone = true;
						
						// 检查是否AB都完成
						if (mStepBDone)
						{
							// Reached only if the members reply has already arrived; otherwise
							// that reply's handler calls nextStep when it sets mStepBDone.
							nextStep();
						}
					}
				};
				cmd.addTeamID(mTeamID);
				cmd.send();
			}
			
			//* CMD B
			{
				// Sent right after command A without waiting for its reply; the two flags join the
				// replies.
				IMCmdTeamGetMembers cmd = new IMCmdTeamGetMembers();
				
				cmd.mOnCommonFailedListener = new DTCmd.OnCommonFailedListener()
				{
					@Override
					public void onCommonFailed(DTCmd.FailedType type, long errorCode,
							JSONObject errorJsonObject) throws JSONException
					{
						// TODO 处理出错是否有Done
						commonFailedDealWithJudge(type);
						DTLog.w("IMCmdTeamGetMembers onCommonFailed errorCode="+errorCode + " errorJsonObject="+errorJsonObject);
					}
				};
				cmd.mOnRecvEndListener = new DTCmd.OnRecvEndListener()
				{
					@Override
					public void onRecvEnd(JSONObject result) throws JSONException
					{
						// Cleared first so that the list holds only this reply's members.
						mAryUIDs.clear();
						
						JSONArray jsonArray = result.getJSONArray("members");
						for(int i = 0; i < jsonArray.length(); i++){
							long uid = jsonArray.getLong(i);
							
							if (uid ==0)
							{
								// A zero uid returns here without setting mStepBDone, so this
								// handler does not advance the action. Any uids added before it
								// stay in mAryUIDs.
								DTLog.e("uid == 0");
								return;
							}
							
							//* 加入成员列表
							mAryUIDs.add(uid);
						}
						
						// 标记上CmdB完成
						mStepBDone = true;
						
						// 检查是否AB都完成
						if (mStepADone)
						{
							nextStep();
						}
					}
				};
				cmd.mTeamID = mTeamID;
				cmd.send();
			}
			break;
		}
		case 2:
		{
			// 如果群成员列表大小为0,表示不用继续,结束Action
			if (mAryUIDs.size() == 0)
			{
				// With no members there is nothing to fetch, so the action ends here.
				done();
				DTLog.w("IMActionTeamUpdate mAryUIDs.size()=0  return done()");
				return;
			}
			
			// !!! 对群列表中个人信息进行请求
			// 压入还没有的userInfo
			List<Long> uidsToFetch = new ArrayList<Long>();
			for (long uid : mAryUIDs)
			{
				if (uid ==0)
				{
					DTLog.e("uid == 0");
					continue;
				}
				
				//* 只添加尚未存在的群员
				String customUserID = IMUsersMgr.getInstance().getCustomUserID(uid);
				// An empty custom user ID lookup is what selects a uid for fetching. For example,
				// with 5 members of which 3 already have one, 2 uids are requested.
				if (customUserID.length() == 0)
				{
					uidsToFetch.add(uid);
				}
			}
			
			if (uidsToFetch.size()==0)
			{
				// !!!所有群的用户都已经存在,直接结束
				DTLog.d("IMActionTeamUpdate mAryUIDs already exist and done()");
				done();
				return;
			}
			
			// 分割uid列表,一个Cmd最多100个uid
			List<List<Long>> uidBatches = getBatchList(uidsToFetch, 100);
			List<Long> uidBatch = null;
			// One pending reply per batch. For example, 250 uids split into batches of 100, 100
			// and 50 give mReqNums 3, and the third successful reply calls done(). Failed replies
			// go to commonFailedDealWithJudge and do not decrement the count.
			mReqNums = uidBatches.size();
			for(int i = 0; i < uidBatches.size(); i++){
				uidBatch = uidBatches.get(i);
				
				// 执行请求
				IMCmdUserGetInfo cmd = new IMCmdUserGetInfo();
				cmd.addProperty("cid");
				cmd.mOnCommonFailedListener = new DTCmd.OnCommonFailedListener()
				{
					@Override
					public void onCommonFailed(DTCmd.FailedType type, long errorCode,
							JSONObject errorJsonObject) throws JSONException
					{
						// TODO 处理出错是否有Done
						commonFailedDealWithJudge(type);
						
						DTLog.e("IMCmdUserGetInfo onCommonFailed errorCode="+errorCode + " errorJsonObject="+errorJsonObject);
					}
				};
				cmd.mOnRecvEndListener = new DTCmd.OnRecvEndListener()
				{
					@Override
					public void onRecvEnd(JSONObject result) throws JSONException
					{
						mReqNums--;
						if(mReqNums <= 0){
							done();
						}
					}
				};
				for(int j = 0; j < uidBatch.size(); j++){
					cmd.addUID(uidBatch.get(j));
				}
				cmd.send();
			}
			
			break;
		}
		}
	}
	
	@Override
	public void onActionDone()
	{
		// 获取需要更新的群对象
		IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance().getTeamInfo(mTeamID);
		DTLog.d("IMActionTeamUpdate onActionDone mJsonObjectTeamInfo="+mJsonObjectTeamInfo+" \n mAryUIDs.size="+mAryUIDs.size());
		
		// 根据Json格式数据更新群信息
		try
		{
			// A parse failure logs and returns, which leaves the team, the own user and the
			// notification untouched.
			teamInfo.parseServerData(mJsonObjectTeamInfo);
		} catch (JSONException e)
		{
			e.printStackTrace();
			DTLog.e("teamInfo.parseServerData , mJsonObjectTeamInfo="+mJsonObjectTeamInfo);
			return;
		}
		
		// 双重校验UIDs为0
		if (mAryUIDs.size()==0)
		{
			// An empty member list also stops here, after the team has been parsed but before
			// anything is saved.
			DTLog.e("mAryUIDs.size() == 0");
			return;
		}
		
		// 存到群信息中去
		teamInfo.setUIDList(mAryUIDs);	
		
		// 存储群
		teamInfo.saveFile();
		// add teamid add in userinfo
		IMPrivateUserInfo userInfo = IMUsersMgr.getInstance().getMySelfUserInfo();
		// The own user's record gains this team id and is saved. This is the reverse of the
		// removal done when the server returns no team.
		userInfo.addTeamID(mTeamID);
		userInfo.saveFile();
		
		// 发送群更新完成的通知
		DTNotificationCenter.getInstance().postNotification("TeamUpdated:" + mTeamID);
	}
}
