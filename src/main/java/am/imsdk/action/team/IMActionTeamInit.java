/*
 * Rebuilds the logged-in user's local team cache in five chained steps. Step 1 fetches the team
 * IDs linked to the user. Step 2 loads team info for them in batches of four. Step 3 loads each
 * team's member uids. Step 4 asks for cids of members with none cached locally. Step 5 writes each
 * team to IMTeamsMgr, records it on the user's own info and posts an update notification. Steps
 * that send several requests in parallel count pending replies in a field and advance only when
 * that count reaches zero. mAryTeamIDs and mTeaminfolist carry state between the steps.
 */
package am.imsdk.action.team;

import am.dtlib.model.c.socket.DTCmd;
import am.imsdk.aacmd.team.IMCmdTeamGetAll;
import am.imsdk.aacmd.team.IMCmdTeamGetInfo;
import am.imsdk.aacmd.team.IMCmdTeamGetMembers;
import am.imsdk.aacmd.user.IMCmdUserGetInfo;
import am.imsdk.action.IMAction;
import am.imsdk.model.IMPrivateMyself;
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
 * 拉取跟自己有关的群列表(自己创建的群+被邀请的群)，以及群信息列表，以及所有群相关的customUserID.
 */
public final class IMActionTeamInit extends IMAction 
{

	/**
	 * 有列表的群ID
	 */
	private ArrayList<Long> mAryTeamIDs = new ArrayList<Long>();
	/**
	 * 有列表对应的所有信息
	 */
	private List<IMOTeamInfo> mTeaminfolist =  new ArrayList<IMOTeamInfo>();

	/**
	 * 群信息数量标记
	 */
	private int teamInfoReqNums;
	/**
	 * uid标记
	 */
	private int teamMemberReqNums;
	/**
	 * cid标记
	 */
	private int teamMemberCidReqNums;
	/**
	 * 存储群相关的所有uid信息
	 */
	private List<Long> teamUidList = new ArrayList<Long>();

	public IMActionTeamInit()
	{
		// The step count is fixed at construction because, unlike the service-number actions,
		// onActionBegan has no early case that needs to skip setting it.
		mStepCount = 5;
	}
	
	@Override
	public void onActionBegan() 
	{
		// Both lists are reset at the start of each run so a rerun of the same action starts from
		// an empty team set.
		mAryTeamIDs.clear();
		mTeaminfolist.clear();
		// Running needs a logged-in user with a non-zero uid; either missing ends the action as an
		// SDK error before step 1.
		if (!IMPrivateMyself.getInstance().isLogined())
		{
			
			DTLog.w("doneWithIMSDKError!");
			this.doneWithIMSDKError();
			return;
		}
		
		if (IMUsersMgr.getInstance().getMySelfUID() == 0)
		{
			DTLog.w("doneWithIMSDKError!");
			this.doneWithIMSDKError();
			return;
		}
		
	}
	
	@Override
	public void onActionStepBegan(int stepNumber)
	{
		switch (stepNumber) 
		{
		case 1://拉取有我相关的所有群。
			{
				IMCmdTeamGetAll cmd = new IMCmdTeamGetAll();
				cmd.mOnCommonFailedListener = new DTCmd.OnCommonFailedListener() 
				{
					
					@Override
					public void onCommonFailed(DTCmd.FailedType type, long errorCode, JSONObject errorJsonObject) throws JSONException 
					{
						IMActionTeamInit.this.commonFailedDealWithJudge(type);
						DTLog.w("IMCmdTeamGetAll onCommonFailed errorCode=" + errorCode + " errorJsonObject=" + errorJsonObject);
					}
				};
				
				cmd.mOnRecvEndListener = new DTCmd.OnRecvEndListener() 
				{
					@Override
					public void onRecvEnd(JSONObject jsonObject) throws JSONException
					{
						// If the logged-in user has changed since the action began, the reply is
						// dropped and the action neither advances nor ends.
						if (IMActionTeamInit.this.getOwnerUID() != IMUsersMgr.getInstance().getMySelfUID()) 
						{
							return;
						}
						
						DTLog.d("IMCmdTeamGetAll onRecvEnd jsonObject=" + jsonObject);
						
						JSONArray jsonArray = jsonObject.getJSONArray("teamidlist");
						for (int i=0; i<jsonArray.length(); i++)
						{
							long teamID = jsonArray.getLong(i);
							// Team IDs are deduplicated so each team is requested only once in
							// step 2.
							if (!IMActionTeamInit.this.mAryTeamIDs.contains(teamID)) 
							{
								IMActionTeamInit.this.mAryTeamIDs.add(teamID);
							}
						}
						
						IMActionTeamInit.this.nextStep();
					}
				};
				cmd.mUID = IMUsersMgr.getInstance().getMySelfUID();
				cmd.send();
			}
			
			break;
		case 2: //获取有列表的群信息。
			{
				
				/**
				 * 每四个群获取一次信息
				 */
				
				

				if(IMActionTeamInit.this.mAryTeamIDs.size() == 0) //如果没有群，直接进入下一步
				{
					IMActionTeamInit.this.nextStep();
					return;
				}
				List<Long[]> batchList = new ArrayList<Long[]>();
	            Long[] idArr = null;
	            // Groups IDs four at a time: for 6 IDs, i=0 starts a new array, i=3 closes it, i=4
	            // starts a second one and i=5, the last index, adds it holding two IDs and two
	            // nulls.
	            for (int i = 0 ;i < IMActionTeamInit.this.mAryTeamIDs.size();i++) {

	                if ( (i % 4 ) == 0) {
	                	idArr = new Long[4];
	                	idArr[i%4] = IMActionTeamInit.this.mAryTeamIDs.get(i);
	                }else{
	                	idArr[i%4] = IMActionTeamInit.this.mAryTeamIDs.get(i);
	                }
	                
	                if((i % 4) == 3){
	                	batchList.add(idArr);
	                }else if(i == (IMActionTeamInit.this.mAryTeamIDs.size() -1)){
	                	batchList.add(idArr);
	                }
	            }

				
				teamInfoReqNums = batchList.size();

				for(int i = 0; i< batchList.size() ;i++ ){
					IMCmdTeamGetInfo cmd = new IMCmdTeamGetInfo();

					Long[] teamidArr = batchList.get(i);
					// Null slots left in a short final batch are skipped, so only real IDs go into
					// the request.
					for (int j=0; j<teamidArr.length; j++)
						 if(teamidArr[j] != null)  cmd.addTeamID(teamidArr[j]);

					cmd.mOnCommonFailedListener = new DTCmd.OnCommonFailedListener()
					{

						@Override
						public void onCommonFailed(DTCmd.FailedType type, long errorCode, JSONObject errorJsonObject) throws JSONException
						{
							IMActionTeamInit.this.commonFailedDealWithJudge(type);
							DTLog.w("IMCmdTeamGetInfo onCommonFailed errorCode=" + errorCode + " errorJsonObject=" + errorJsonObject);
						}
					};
					cmd.mOnRecvEndListener = new DTCmd.OnRecvEndListener()
					{

						@Override
						public void onRecvEnd(JSONObject jsonObject) throws JSONException
						{
							JSONArray jsonArray = jsonObject.getJSONArray("teaminfolist");

							// An empty reply still counts down, otherwise the step would never
							// advance when a batch has no visible teams.
							if(jsonArray.length()==0)//没有群信息
							{
								teamInfoReqNums --;
								if(teamInfoReqNums <= 0){
									IMActionTeamInit.this.nextStep();
								}

								return;
							}
																	
							for (int i=0;i<jsonArray.length();i++)
							{
								JSONObject jsonObjectTeamInfo = jsonArray.getJSONObject(i);
								IMOTeamInfo imoTeamInfo = new IMOTeamInfo();

								// uid, teamid, teamname and maxcount are read unguarded and throw
								// JSONException if missing; the other fields are optional.
								imoTeamInfo.setUid(jsonObjectTeamInfo.getLong("uid"));   //群主

								imoTeamInfo.setTeamid(jsonObjectTeamInfo.getLong("teamid"));

								imoTeamInfo.setTeamname(jsonObjectTeamInfo.getString("teamname"));

								if(jsonObjectTeamInfo.has("teamtype"))
								{
									imoTeamInfo.setTeamtype(jsonObjectTeamInfo.getInt("teamtype"));
								}

								imoTeamInfo.setMaxcount(jsonObjectTeamInfo.getInt("maxcount"));

								if(jsonObjectTeamInfo.has("recvpushmsg"))
								{
									imoTeamInfo.setRecvpushmsg(jsonObjectTeamInfo.getInt("recvpushmsg"));
								}

								if(jsonObjectTeamInfo.has("coreinfo"))
								{
									imoTeamInfo.setCoreinfo(jsonObjectTeamInfo.getString("coreinfo"));
								}

								if(jsonObjectTeamInfo.has("exinfo"))
								{
									imoTeamInfo.setExinfo(jsonObjectTeamInfo.getString("exinfo"));
								}

								IMActionTeamInit.this.mTeaminfolist.add(imoTeamInfo);
							}

							teamInfoReqNums --;
							if(teamInfoReqNums <= 0){
								IMActionTeamInit.this.nextStep();
							}
						}
					};
				
					cmd.send();

				}
			}
			break;
		case 3://获取每一个群里面的成员uid
		{
			if(IMActionTeamInit.this.mTeaminfolist.size() == 0)
			{
				IMActionTeamInit.this.nextStep();
				return;
			}
			
			teamMemberReqNums = IMActionTeamInit.this.mTeaminfolist.size();


			for (int i=0;i<IMActionTeamInit.this.mTeaminfolist.size();i++)
			{
				// The loop index is copied into a final local so each reply writes its member list
				// to the team it was requested for, whatever order replies arrive in.
				final int index = i;
				
				IMCmdTeamGetMembers cmd = new IMCmdTeamGetMembers();
				cmd.mOnCommonFailedListener = new DTCmd.OnCommonFailedListener()
				{
					
					@Override
					public void onCommonFailed(DTCmd.FailedType type, long errorCode, JSONObject errorJsonObject) throws JSONException
					{
						IMActionTeamInit.this.commonFailedDealWithJudge(type);
						DTLog.w("IMCmdTeamGetMembers onCommonFailed errorCode=" + errorCode + " errorJsonObject=" + errorJsonObject);
						
					}
				};
				
				cmd.mOnRecvEndListener = new DTCmd.OnRecvEndListener() {
					
					@Override
					public void onRecvEnd(JSONObject jsonObject) throws JSONException 
					{
						// Each member uid is read as a long, and the team's list is replaced with
						// the uids in this reply.
						JSONArray jsonArray = jsonObject.getJSONArray("members");
						ArrayList<Long> aryUIDs = new ArrayList<Long>();
						for (int i=0; i<jsonArray.length(); i++)
						{
							long uid = jsonArray.getLong(i);
							aryUIDs.add(uid);
						}
						IMActionTeamInit.this.mTeaminfolist.get(index).setUidlist(aryUIDs); //设置群里面的用户的uid
						
						teamMemberReqNums --;
						if(teamMemberReqNums <= 0){
							IMActionTeamInit.this.nextStep();
						}
						
					}
				};
				
				cmd.mTeamID = IMActionTeamInit.this.mTeaminfolist.get(i).getTeamid();
				
				cmd.send();
			}
		}
		break;
		
		case 4: //每个群成员cid
		{
			if(IMActionTeamInit.this.mTeaminfolist.size() == 0)
			{
				IMActionTeamInit.this.nextStep();
				return;
			}
			
			//每次清理一遍，数组
			
			
			teamUidList.clear();
			//遍历群成员，将每个群中的成员放入一个数组中
			for(int i= 0;i<IMActionTeamInit.this.mTeaminfolist.size();i++)
			{
				ArrayList<Long> uidArr = IMActionTeamInit.this.mTeaminfolist.get(i).getUidlist();
				for(int j=0;j<uidArr.size();j++)
				{
					long uid = uidArr.get(j);
					
					
					// A uid counts as needing a cid when the users manager returns an empty string
					// for it; the code calls length() on the result, so it must not be null.
					String customUserID = IMUsersMgr.getInstance().getCustomUserID(uid);
					if (customUserID.length() == 0) 
					{
						teamUidList.add(uid);
					}
					
					
				}
				
				
			}
			
			/**
			 * 如果最后的群中没有用户，也就是所有用户都有cid，所有就不需要cid跟新，直接进入下一步
			 */
			if(teamUidList.size() == 0)
			{
				/*** 如果没需要获取cid的uid ***/
				IMActionTeamInit.this.nextStep();
				return;
			}
			
			
			// The uids are split into batches using a size of 100, and one request is sent per
			// batch.
			List<List<Long>> uidBatches = getBatchList(teamUidList, 100);
			
			List<Long> uidBatch = null;
			teamMemberCidReqNums = uidBatches.size();
			
			for(int i=0;i<uidBatches.size();i++)
			{
				uidBatch = uidBatches.get(i);
				IMCmdUserGetInfo cmd = new IMCmdUserGetInfo();
				cmd.addProperty("cid");
				cmd.mOnCommonFailedListener = new DTCmd.OnCommonFailedListener() {
					
					@Override
					public void onCommonFailed(DTCmd.FailedType type, long errorCode,
							JSONObject errorJsonObject) throws JSONException {
						
						IMActionTeamInit.this.commonFailedDealWithJudge(type);
						DTLog.e("IMCmdUserGetInfo onCommonFailed errorCode=" + errorCode + " errorJsonObject=" + errorJsonObject);
					}
				};
				
				cmd.mOnRecvEndListener = new DTCmd.OnRecvEndListener()
				{
					@Override
					public void onRecvEnd(JSONObject jsonObject) throws JSONException 
					{
						
						// The reply body is not read here; this handler only counts replies so the
						// step can advance once all batches have answered.
						teamMemberCidReqNums --;
						if(teamMemberCidReqNums <= 0){
							IMActionTeamInit.this.nextStep();
						}
						
						
					}
				};
				
				for(int j=0;j<uidBatch.size();j++)
				{
					cmd.addUID( uidBatch.get(j));
				}
				
				cmd.send();
			}
			
			
		}
			break;
			
		case 5: //更新IMUsersMgr
		{
			
			if (IMActionTeamInit.this.mTeaminfolist.size() == 0) 
			{
				// Even with no team info fetched, removeIllegalTeam still runs so that teams
				// listed in step 1 are dropped from the user's record.
				removeIllegalTeam();
				done();
				return;
			}
			
			/**
			 * 将不合法的群从缓存中删除
			 */
			removeIllegalTeam();
					
					
			IMPrivateUserInfo userInfo = IMUsersMgr.getInstance().getMySelfUserInfo();
			
			for (int i=0; i<mTeaminfolist.size(); i++)
			{
				IMOTeamInfo imoTeamInfo = mTeaminfolist.get(i);
				
				IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance().getTeamInfo(imoTeamInfo.getTeamid());
				// Founder and owner are both set from the reply's uid field, and teamtype falls
				// back to whatever getTeamtype returns when the reply omitted it.
				teamInfo.setTeamType(IMPrivateTeamInfo.TeamType.fromInt(imoTeamInfo.getTeamtype()));
				teamInfo.setTeamName(imoTeamInfo.getTeamname());
				teamInfo.setFounderUID(imoTeamInfo.getUid());
				teamInfo.setOwnerUID(imoTeamInfo.getUid()); //群拥有者
				teamInfo.setCoreInfo(imoTeamInfo.getCoreinfo());
				teamInfo.setExInfo(imoTeamInfo.getExinfo());
				teamInfo.setMaxCount(imoTeamInfo.getMaxcount());
				teamInfo.setUIDList(imoTeamInfo.getUidlist());
				// Each team is saved before its notification is posted, so a listener reacting to
				// "TeamUpdated:<teamID>" sees the new data.
				teamInfo.saveFile();
				
				userInfo.addTeamID(imoTeamInfo.getTeamid());
				
				DTNotificationCenter.getInstance().postNotification("TeamUpdated:" + imoTeamInfo.getTeamid());
			}
			
			
			// The user's info is saved once after all team IDs are added, not once per team.
			userInfo.saveFile();

			
			done();
			
		}
			break;
		default:
			break;
		}
	}

	@Override
	public void onActionDone() {
	}

	/***
	 * 删除没有获取到群信息的群
	 */
	private void removeIllegalTeam() 
	{
		
		for (int i=0; i<mTeaminfolist.size(); i++)
		{
			if (mAryTeamIDs.contains(mTeaminfolist.get(i).getTeamid())) 
			{
				// The ID is boxed with Long.valueOf so that List.remove matches by value;
				// remove(int) would treat the ID as an index.
				mAryTeamIDs.remove(Long.valueOf(mTeaminfolist.get(i).getTeamid()));
			}
		}
		
		if (mAryTeamIDs.size() == 0) 
		{
			return;
		}
		
		IMPrivateUserInfo userInfo = IMUsersMgr.getInstance().getMySelfUserInfo();
		boolean removed = false;
		for (int j=0; j<mAryTeamIDs.size(); j++)
		{
			if (userInfo.removeTeam(mAryTeamIDs.get(j))) 
			{
				removed=true;
			}
		}
		if (removed) 
		{
			userInfo.saveFile();
		}
		
	}
}
