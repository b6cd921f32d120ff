/*
 * Creates a group on the server as a one-step action, then checks the result against the local
 * team cache. onActionBegan rejects an illegal name before any command is sent. Step 1 sends a
 * Group-type team-create command carrying mGroupName. Its receive handler stores the returned team
 * ID, checks the cached team and group records, posts a TeamUpdated notification and finishes the
 * action. A static singleton holds the running instance; finishing or failing clears it.
 */
package am.imsdk.action.group;

import am.dtlib.model.c.socket.DTCmd;
import am.imsdk.aacmd.team.IMCmdTeamCreate;
import am.imsdk.action.IMAction;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.teaminfo.IMPrivateTeamInfo;
import am.imsdk.model.teaminfo.IMTeamsMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import imsdk.data.group.IMGroupInfo;

import org.json.JSONException;
import org.json.JSONObject;

public final class IMActionGroupCreate extends IMAction
{
	/**
	 * Must be set before the action starts; it is validated in onActionBegan and sent as the team
	 * name in step 1.
	 */
	public String mGroupName = "";
	/**
	 * Filled from the server's teamid field when the create command returns, then used for the
	 * cache lookups that follow.
	 */
	public long mTeamID;
	
	private IMActionGroupCreate()
	{
		super();
		
		mStepCount = 1;
	}
	
	@Override
	public void onActionBegan()
	{
		if(!IMParamJudge.isGroupNameLegal(mGroupName))
		{
			DTLog.w("doneWithIMSDKError!");
			doneWithIMSDKError();
			return;
		}
	}
	
	@Override
	public void onActionStepBegan(int stepNumber)
	{
		switch(stepNumber)
		{
		case 1:
			{
				IMCmdTeamCreate cmd = new IMCmdTeamCreate();
				cmd.mOnCommonFailedListener = new DTCmd.OnCommonFailedListener() {
					@Override
					public void onCommonFailed(DTCmd.FailedType failType, long errorCode, JSONObject jsonObject) throws JSONException {
						// Error code 5 on a receive error is only logged; every failure, including
						// that one, still goes to commonFailedDealWithJudge.
						if(failType == DTCmd.FailedType.RecvError)
						{
							if(errorCode == 5)
							{
								DTLog.w("errorCode == 5");
							}
						}
						commonFailedDealWithJudge(failType, errorCode, jsonObject);
					}
				};
				cmd.mOnRecvEndListener = new DTCmd.OnRecvEndListener() {
					@Override
					public void onRecvEnd(JSONObject jsonObject) throws JSONException {
						mTeamID = jsonObject.getLong("teamid");
						
						if(!IMParamJudge.isTeamIDLegal(mTeamID))
						{
							IMActionGroupCreate.this.doneWithServerError();
							return;
						}
						
						IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance().getTeamInfo(mTeamID);
						if(teamInfo.getTeamType() != IMPrivateTeamInfo.TeamType.Group)
						{
							DTLog.e("teamInfo.mTeamType != TeamType.Group");
							return;
						}
						if(teamInfo.getUIDList().size() == 0)
						{
							DTLog.e("teamInfo.getUIDList().size() == 0");
							return;
						}
						if(teamInfo.getUID() == 0)
						{
							DTLog.e("teamInfo.getUID() == 0");
							return;
						}
						
						// Posted before the group record is checked, so listeners hear of the new
						// team even before that check runs.
						DTNotificationCenter.getInstance().postNotification("TeamUpdated:" + teamInfo.getTeamID());
						
						IMGroupInfo groupInfo = IMTeamsMgr.getInstance().getGroupInfo(mTeamID);
						if(groupInfo == null)
						{
							DTLog.e("groupInfo == null");
							return;
						}
						if(groupInfo.getMemberList().size() == 0)
						{
							DTLog.e("groupInfo.getMemberList().size() == 0");
							return;
						}
						
						IMActionGroupCreate.this.done();
						
						return;
					}
				};
				
				cmd.mTeamType = IMPrivateTeamInfo.TeamType.Group;
				cmd.mTeamName = mGroupName;
				
				cmd.send();
			}
			break;
		}
	}
	
	@Override
	public void onActionDone()
	{
		// Clearing the singleton lets newInstance build a fresh action for the next create;
		// onActionFailed does the same.
		sSingleton = null;
		
		super.onActionDone();
	}

	@Override
	public void onActionFailed(String error)
	{
		sSingleton = null;
		
		super.onActionFailed(error);
	}
	
	// 单例模式
	private static IMActionGroupCreate sSingleton;
	
	public static IMActionGroupCreate getInstance()
	{
		return sSingleton;
	}
	
	/**
	 * Builds an instance only when none exists; a call while one is still pending logs an error
	 * and keeps the existing action.
	 */
	public static void newInstance() 
	{
		if(sSingleton != null)
		{
			DTLog.e("sSingleton != null");
			return;
		}
		else
		{
			synchronized(IMActionGroupCreate.class)
			{
				sSingleton = new IMActionGroupCreate();
			}
		}
	}
}
