/*
 * Removes one member from a team on the server, then mirrors that in the cached team record and,
 * when the member is me, in my team list. For a group it also posts "GroupMemberRemoved:<teamID>"
 * with the removed user's custom ID.
 */
package am.imsdk.aacmd.team;

import am.dtlib.model.c.socket.DTCmd;
import am.imsdk.aacmd.IMCmdType;
import am.imsdk.model.teaminfo.IMPrivateTeamInfo;
import am.imsdk.model.teaminfo.IMTeamsMgr;
import am.imsdk.model.userinfo.IMPrivateUserInfo;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import org.json.JSONException;
import org.json.JSONObject;

// 删除群成员, 删除自己即退群
public final class IMCmdTeamRemoveMember extends DTCmd {
	public long mTeamID;
	public long mUID;
	
	public IMCmdTeamRemoveMember () {
		mCmdTypeValue = IMCmdType.IM_CMD_TEAM_REMOVE_MEMBER.getValue();
	}
	
	@Override
	public void initSendJsonObject() throws JSONException {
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
		// The custom ID is looked up from the UID set before sending, ahead of any local change.
		String customUserID = IMUsersMgr.getInstance().getCustomUserID(mUID);
		
		IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance().getTeamInfo(mTeamID);
		teamInfo.remove(mUID);
		teamInfo.saveFile();
		
		// Quitting also takes the team off my own list.
		if (mUID == IMUsersMgr.getInstance().getMySelfUID()) {
			IMPrivateUserInfo userInfo = IMUsersMgr.getInstance().getMySelfUserInfo();
			userInfo.removeTeam(mTeamID);
			userInfo.saveFile();
		}
		
		// Other team types change the cache but post nothing.
		if (teamInfo.getTeamType() == IMPrivateTeamInfo.TeamType.Group) {
			// An empty custom ID skips only the notification; the removal has already been saved.
			if (customUserID.length() == 0) {
				DTLog.e("customUserID.length() == 0");
				return;
			}
			DTNotificationCenter.getInstance().postNotification("GroupMemberRemoved:"+teamInfo.getTeamID(), customUserID);
		}
	}
	
	/**
	 * Errors are only logged, and the cache is left unchanged.
	 */
	@Override
	public void onRecvError(long errorCode, JSONObject errorJsonObject) throws JSONException {
		DTLog.e("onRecvError errorCode="+errorCode+" errorJsonObject="+errorJsonObject);
	}
}
