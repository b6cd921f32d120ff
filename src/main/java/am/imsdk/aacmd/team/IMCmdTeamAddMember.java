/*
 * Asks the server to add one UID to a team. On success it adds that UID to the locally held team
 * info and saves it. For group teams it then posts a "GroupMemberAdded:<teamID>" notification
 * carrying the member's custom user ID. mTeamID and mUID must both be set nonzero before sending.
 */
package am.imsdk.aacmd.team;

import am.dtlib.model.c.socket.DTCmd;
import am.imsdk.aacmd.IMCmdType;
import am.imsdk.model.teaminfo.IMPrivateTeamInfo;
import am.imsdk.model.teaminfo.IMTeamsMgr;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import org.json.JSONException;
import org.json.JSONObject;

public final class IMCmdTeamAddMember extends DTCmd {
	public long mTeamID;
	public long mUID;
	
	public IMCmdTeamAddMember () {
		mCmdTypeValue = IMCmdType.IM_CMD_TEAM_ADD_MEMBER.getValue();
	}
	
	/**
	 * Both are empty, so a lost or unsent request leaves local team state unchanged; local state
	 * only changes in onRecv.
	 */
	@Override
	public void onNoRecv() {
	}
	
	@Override
	public void onSendFailed() {
	}
	
	@Override
	public void initSendJsonObject() throws JSONException {
		// A zero team ID or zero UID stops before either field is put.
		if (mTeamID==0) {
			DTLog.e("mTeamID == 0");
			return;
		}
		
		if (mUID==0) {
			DTLog.e("mUID == 0");
			return;
		}
		
		mSendJsonObject.put("teamid", mTeamID);
		mSendJsonObject.put("uid", mUID);
	}
	
	@Override
	public void onRecv(JSONObject recvJsonObject) throws JSONException {
		IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance().getTeamInfo(mTeamID);
		teamInfo.add(mUID);
		teamInfo.saveFile();
		
		// Only Group teams post the notification, and only when the member's custom user ID is
		// known locally. An empty ID logs and skips the notification, though the team file has
		// already been saved.
		if (teamInfo.getTeamType() == IMPrivateTeamInfo.TeamType.Group) {
			String customUserID = IMUsersMgr.getInstance().getCustomUserID(mUID);
			if (customUserID.length() == 0) {
				DTLog.e("customUserID.length() == 0");
				return;
			}
			DTNotificationCenter.getInstance().postNotification("GroupMemberAdded:"+teamInfo.getTeamID(), customUserID);
		}
	}
	
	@Override
	public void onRecvError(long errorCode, JSONObject errorJsonObject) throws JSONException {
		DTLog.e("onRecvError errorCode="+errorCode+" errorJsonObject="+errorJsonObject);
	}
}
