/*
 * A one-step IMAction that checks the team ID before any command is built. Step 1 sends
 * IMCmdTeamDelete and ends the action when the reply arrives. A failure reply goes through the
 * shared commonFailedDealWithJudge handling.
 */
package am.imsdk.action.group;

import am.dtlib.model.c.socket.DTCmd;
import am.imsdk.aacmd.team.IMCmdTeamDelete;
import am.imsdk.action.IMAction;
import am.imsdk.model.IMParamJudge;
import am.imsdk.t.DTLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deletes the group mTeamID through a single IMCmdTeamDelete. Only the owner may; the server
 * refuses anyone else (errorCode:106).
 */
public final class IMActionGroupDelete extends IMAction
{
	public long mTeamID;
	
	public IMActionGroupDelete()
	{
		super();
		
		// The step count decides how many times onActionStepBegan is entered; here only case 1
		// exists.
		mStepCount = 1;
	}
	
	@Override
	public void onActionBegan()
	{
		// An illegal team ID ends the action with an SDK error, and this method sends nothing.
		if(!IMParamJudge.isTeamIDLegal(mTeamID))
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
				IMCmdTeamDelete cmd = new IMCmdTeamDelete();
				// Listeners are attached before send, so a reply can never arrive with no handler
				// set.
				cmd.mOnCommonFailedListener = new DTCmd.OnCommonFailedListener() {
					@Override
					public void onCommonFailed(DTCmd.FailedType failType, long errorCode, JSONObject jsonObject) throws JSONException {
						commonFailedDealWithJudge(failType, errorCode, jsonObject);
					}
				};
				cmd.mOnRecvEndListener = new DTCmd.OnRecvEndListener() {
					@Override
					public void onRecvEnd(JSONObject jsonObject) throws JSONException {
						// The command has already taken the team off the local lists.
						IMActionGroupDelete.this.done();
					}
				};
				
				// The command carries its own copy of the ID, taken when the step starts.
				cmd.mTeamID = mTeamID;
				
				cmd.send();
			}
			break;
		}
	}
}
