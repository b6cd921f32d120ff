/*
 * A two-step IMAction. onActionBegan checks the team ID and the custom user ID. Step 1 starts the
 * custom-ID-to-UID lookup. Step 2 reads the UID back from IMUsersMgr and sends either the add or
 * the remove command, using one shared pair of listeners. mRemoveAction alone picks the command;
 * the same fields serve both directions.
 */
package am.imsdk.action.group;

import am.dtlib.model.c.socket.DTCmd;
import am.imsdk.aacmd.team.IMCmdTeamAddMember;
import am.imsdk.aacmd.team.IMCmdTeamRemoveMember;
import am.imsdk.action.IMAction;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds mCustomUserID to the group mTeamID, or removes it when mRemoveAction is set (removing
 * myself is quitting). Step 1 resolves the user's UID, step 2 sends IMCmdTeamAddMember or
 * IMCmdTeamRemoveMember, whose reply updates the cached member list.
 */
public final class IMActionOperateGroupMember extends IMAction
{
	public long mTeamID;
	/**
	 * The default is an empty string, so the legality check in onActionBegan sees a string, never
	 * null, when the caller sets nothing.
	 */
	public String mCustomUserID = "";
	public boolean mRemoveAction;
	
	public IMActionOperateGroupMember()
	{
		super();
		
		// Two steps: the UID has to be known before the team command can carry it.
		mStepCount = 2;
	}
	
	@Override
	public void onActionBegan()
	{
		if(!IMParamJudge.isTeamIDLegal(mTeamID))
		{
			DTLog.w("doneWithIMSDKError!");
			doneWithIMSDKError();
			return;
		}
		
		// The team ID is checked first, so with both illegal the action ends on the team ID check.
		if(!IMParamJudge.isCustomUserIDLegal(mCustomUserID))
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
				// 检测开始获取UID
				checkBeginGetUID(mCustomUserID);
			}
			break;
		case 2:
			{
				// Step 2 relies on the lookup started in step 1 having stored the mapping; 0 means
				// no UID is known for mCustomUserID, and the action ends with an SDK error.
				long uid = IMUsersMgr.getInstance().getUID(mCustomUserID);
				if(uid == 0)
				{
					DTLog.w("doneWithIMSDKError!");
					doneWithIMSDKError();
					return;
				}
				
				// One failure listener and one success listener are built once and handed to
				// whichever command the branch below creates.
				DTCmd.OnCommonFailedListener onCommonFailedListener = new DTCmd.OnCommonFailedListener() {
					@Override
					public void onCommonFailed(DTCmd.FailedType failType, long errorCode, JSONObject jsonObject) throws JSONException {
						commonFailedDealWithJudge(failType, errorCode, jsonObject);
					}
				};
				DTCmd.OnRecvEndListener onRecvEndListener = new DTCmd.OnRecvEndListener() {
					@Override
					public void onRecvEnd(JSONObject jsonObject) throws JSONException {
						IMActionOperateGroupMember.this.done();
					}
				};
				
				// true removes (removing myself is the quit case); false adds. Both commands take
				// the same team ID and UID.
				if(mRemoveAction)
				{
					IMCmdTeamRemoveMember cmd = new IMCmdTeamRemoveMember();
					cmd.mOnCommonFailedListener = onCommonFailedListener;
					cmd.mOnRecvEndListener = onRecvEndListener;
					cmd.mTeamID = mTeamID;
					cmd.mUID = uid;
					cmd.send();
				}
				else
				{
					IMCmdTeamAddMember cmd = new IMCmdTeamAddMember();
					cmd.mOnCommonFailedListener = onCommonFailedListener;
					cmd.mOnRecvEndListener = onRecvEndListener;
					cmd.mTeamID = mTeamID;
					cmd.mUID = uid;
					cmd.send();
				}
			}
			break;
		}
	}
}
