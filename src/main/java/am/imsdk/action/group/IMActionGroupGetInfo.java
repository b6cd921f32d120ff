/*
 * Fetches one group's info from the server in three steps and writes it into the local team and
 * user caches. onActionBegan turns mGroupID into a numeric team ID. Step 1 requests the team's
 * info and parses it into mTeaminfolist. Step 2 requests that team's member UIDs. Step 3 requests
 * user info, in batches, for members whose custom user ID is not yet known locally. Each step's
 * receive handler calls nextStep or done, and onActionDone copies the parsed records into
 * IMTeamsMgr, links each team to the current user and posts TeamUpdated notifications.
 */
package am.imsdk.action.group;

import am.dtlib.model.c.socket.DTCmd;
import am.imsdk.aacmd.team.IMCmdTeamGetInfo;
import am.imsdk.aacmd.team.IMCmdTeamGetMembers;
import am.imsdk.aacmd.user.IMCmdUserGetInfo;
import am.imsdk.action.IMAction;
import am.imsdk.action.team.IMOTeamInfo;
import am.imsdk.model.IMParamJudge;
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

public final class IMActionGroupGetInfo extends IMAction
{
	public String mGroupID = "";
	private long mTeamID;
	/**
	 * Holds the parsed team records between steps; steps 2 and 3 use only the first entry, since
	 * step 1 asks for a single team ID.
	 */
	private List<IMOTeamInfo> mTeaminfolist = new ArrayList<IMOTeamInfo>();
	/**
	 * Counts the user-info batches still awaiting a reply in step 3; the reply that brings it to
	 * zero triggers done().
	 */
	private int mReqNums = 0;
	
	public IMActionGroupGetInfo()
	{
		super();
		
		mStepCount = 3;
	}
	
	@Override
	public void onActionBegan()
	{
		if(!IMParamJudge.isGroupIDLegal(mGroupID))
		{
			DTLog.w("doneWithIMSDKError!");
			doneWithIMSDKError();
			return;
		}
		// The ID must also parse to a positive number; zero or a negative value ends the action
		// with an SDK error.
		mTeamID = Long.parseLong(mGroupID);
		if(mTeamID <= 0 )
		{
			DTLog.w("doneWithIMSDKError!");
			doneWithIMSDKError();
			return;
		}
		// Emptied at start so only records from this run reach onActionDone.
		mTeaminfolist.clear();
	}
	
	@Override
	public void onActionPartiallyDone(double doneRate)
	{

	}
	
	@Override
	public void onActionStepBegan(int stepNumber)
	{
		switch(stepNumber)
		{
			case 1:
			{
				IMCmdTeamGetInfo cmd = new IMCmdTeamGetInfo();
				
				cmd.mOnCommonFailedListener = new DTCmd.OnCommonFailedListener() {
					@Override
					public void onCommonFailed(DTCmd.FailedType failedType, long errorCode, JSONObject jsonObject) throws JSONException {
						DTLog.w("IMCmdTeamGetInfo,errorCode=" + errorCode, " errorJsonObject=" + jsonObject);
						
						commonFailedDealWithJudge(failedType);
					}
				};

				cmd.mOnRecvEndListener = new DTCmd.OnRecvEndListener() {
					@Override
					public void onRecvEnd(JSONObject jsonObject) throws JSONException {
						JSONArray jsonArray = jsonObject.getJSONArray("teaminfolist");
						// An empty list moves on with no records; steps 2 and 3 then see an empty
						// mTeaminfolist and finish without sending anything.
						if(jsonArray.length() == 0)							//服务器未生成
						{
							nextStep();
							return;
						}
						for(int i = 0;i < jsonArray.length();i++)
						{
							JSONObject jsonObjectTeamInfo = jsonArray.getJSONObject(i);
							IMOTeamInfo imoTeamInfo = new IMOTeamInfo();
							imoTeamInfo.setUid(jsonObjectTeamInfo.getLong("uid"));
							imoTeamInfo.setTeamid(jsonObjectTeamInfo.getLong("teamid"));
							imoTeamInfo.setTeamname(jsonObjectTeamInfo.getString("teamname"));
							// teamtype, recvpushmsg, coreinfo and exinfo are optional and read
							// only when present; uid, teamid, teamname and maxcount are required,
							// and the getters throw JSONException if they are absent.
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
							
							mTeaminfolist.add(imoTeamInfo);
						}
						
						nextStep();
					}
				};
				
				cmd.addTeamID(mTeamID);
				
				cmd.send();
				
				break;
			}
			case 2:
			{
				if(mTeaminfolist.size() == 0)
				{
					nextStep();
					return;
				}
				IMCmdTeamGetMembers cmd = new IMCmdTeamGetMembers();
				
				cmd.mOnCommonFailedListener = new DTCmd.OnCommonFailedListener() {
					@Override
					public void onCommonFailed(DTCmd.FailedType failedType, long errorCode, JSONObject jsonObject) throws JSONException {
						DTLog.w("IMCmdTeamGetMembers,errorCode=" + errorCode, " errorJsonObject=" + jsonObject);
						commonFailedDealWithJudge(failedType);
					}
				};

				cmd.mOnRecvEndListener = new DTCmd.OnRecvEndListener() {
					@Override
					public void onRecvEnd(JSONObject jsonObject) throws JSONException {
						JSONArray jsonArray = jsonObject.getJSONArray("members");
						ArrayList<Long> aryUIDs = new ArrayList<Long>();
						for(int i = 0; i < jsonArray.length();i++)
						{
							long uid = jsonArray.getLong(i);
							aryUIDs.add(uid);
						}
						// Members are attached to the first record only, which is the one team
						// requested in step 1.
						mTeaminfolist.get(0).setUidlist(aryUIDs);
						nextStep();
					}
				};
				
				cmd.mTeamID = mTeamID;
				
				cmd.send();
				
				break;
			}
			case 3:
			{
				if(mTeaminfolist.size() == 0)
				{
					done();
					return;
				}
				ArrayList<Long> uidList = mTeaminfolist.get(0).getUidlist();
				List<Long> uidsToFetch = new ArrayList<Long>();
				for(long uid : uidList)
				{
					String customUserID = IMUsersMgr.getInstance().getCustomUserID(uid);
					// An empty custom user ID marks a user not known locally, so only those UIDs
					// are requested; if every member is already known, the action ends here.
					if(customUserID.length() == 0)
					{
						uidsToFetch.add(uid);
					}
				}
				if(uidsToFetch.size() == 0)
				{
					done();
					return;
				}
				// getBatchList splits the list using a size of 100; if it yields 3 batches,
				// mReqNums starts at 3 and done() runs when the third reply arrives, whatever the
				// order of replies.
				List<List<Long>> uidBatches = getBatchList(uidsToFetch, 100);
				List<Long> uidBatch = null;
				mReqNums = uidBatches.size();
				for(int i = 0; i <  uidBatches.size();i++)
				{
					uidBatch = uidBatches.get(i);
					IMCmdUserGetInfo cmd = new IMCmdUserGetInfo();
					cmd.addProperty("cid");
					
					cmd.mOnCommonFailedListener = new DTCmd.OnCommonFailedListener() {
						@Override
						public void onCommonFailed(DTCmd.FailedType failedType, long errorCode, JSONObject jsonObject) throws JSONException {
							commonFailedDealWithJudge(failedType);
						}
					};

					cmd.mOnRecvEndListener = new DTCmd.OnRecvEndListener() {
						@Override
						public void onRecvEnd(JSONObject jsonObject) throws JSONException {
							mReqNums--;
							if(mReqNums <= 0)
							{
								done();
							}
						
						}
					};

					for(int j = 0; j < uidBatch.size();j++)
					{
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
		IMPrivateUserInfo userInfo = IMUsersMgr.getInstance().getMySelfUserInfo();
		for(int i = 0;i < mTeaminfolist.size();i++)
		{
			IMOTeamInfo imoTeamInfo = mTeaminfolist.get(i);
			IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance().getTeamInfo(imoTeamInfo.getTeamid());
			
			teamInfo.setTeamType(IMPrivateTeamInfo.TeamType.fromInt(imoTeamInfo.getTeamtype()));
			teamInfo.setTeamName(imoTeamInfo.getTeamname());
			// The team's uid field is used for both the founder and the owner.
			teamInfo.setFounderUID(imoTeamInfo.getUid());
			teamInfo.setOwnerUID(imoTeamInfo.getUid());
			teamInfo.setCoreInfo(imoTeamInfo.getCoreinfo());
			teamInfo.setExInfo(imoTeamInfo.getExinfo());
			teamInfo.setMaxCount(imoTeamInfo.getMaxcount());
			teamInfo.setUIDList(imoTeamInfo.getUidlist());
			
			teamInfo.saveFile();
			// Each team is added to the current user's team list; the user record is saved once
			// after the loop rather than once per team.
			userInfo.addTeamID(imoTeamInfo.getTeamid());
			
			DTNotificationCenter.getInstance().postNotification("TeamUpdated:" + imoTeamInfo.getTeamid());
		}
		userInfo.saveFile();
	}

	@Override
	public void onActionFailed(String error)
	{
		
	}
}
