/*
 * Creates a team on the server and, from the reply, fills the local team cache and my own team
 * list. The request carries the type and the name; onRecv reads the new teamid and writes both the
 * team record and my user record to their files. Server errors are only logged.
 */
package am.imsdk.aacmd.team;

import am.dtlib.model.c.socket.DTCmd;
import am.imsdk.aacmd.IMCmdType;
import am.imsdk.model.teaminfo.IMPrivateTeamInfo;
import am.imsdk.model.teaminfo.IMTeamsMgr;
import am.imsdk.model.userinfo.IMPrivateUserInfo;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;

import org.json.JSONException;
import org.json.JSONObject;

// 创建群
public final class IMCmdTeamCreate extends DTCmd {
	/**
	 * Defaults to Group, so a caller that sets only the name creates a group.
	 */
	public IMPrivateTeamInfo.TeamType mTeamType = IMPrivateTeamInfo.TeamType.Group;
	public String mTeamName = "";
	
	public IMCmdTeamCreate () {
		mCmdTypeValue = IMCmdType.IM_CMD_TEAM_CREATE.getValue();
	}
	
	@Override
	public void initSendJsonObject() throws JSONException {
		if (mTeamType == null) {
			DTLog.e("mTeamType == null");
			return;
		}
		
		mSendJsonObject.put("teamtype", mTeamType.getValue());
		mSendJsonObject.put("teamname", mTeamName);
	}
	
	/**
	 * The new team goes into the local cache at once, with me as founder, owner and only member,
	 * and into my team list. The type is set before addTeamID, which files the team as a group by
	 * its type.
	 */
	@Override
	public void onRecv(JSONObject recvJsonObject) throws JSONException {
		long teamID = recvJsonObject.getLong("teamid");
		// A reply without a usable team ID changes nothing locally.
		if (teamID == 0) {
			DTLog.e("teamID == 0");
			return;
		}
		
		// Without my UID the reply is dropped and no local record changes.
		long myUID = IMUsersMgr.getInstance().getMySelfUID();
		if (myUID == 0) {
			DTLog.e("myUID == 0");
			return;
		}
		
		IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance().getTeamInfo(teamID);
		teamInfo.setTeamType(mTeamType);
		teamInfo.setTeamName(mTeamName);
		teamInfo.setFounderUID(myUID);
		teamInfo.setOwnerUID(myUID);
		// A new team has me as its only member, whatever an old file of the same ID held.
		teamInfo.setUID(myUID);
		teamInfo.clear();
		teamInfo.add(myUID);
		teamInfo.saveFile();
		
		IMPrivateUserInfo userInfo = IMUsersMgr.getInstance().getMySelfUserInfo();
		userInfo.addTeamID(teamID);
		userInfo.saveFile();
	}
	
	@Override
	public void onRecvError(long errorCode, JSONObject errorJsonObject) throws JSONException {
		DTLog.e("onRecvError errorCode="+errorCode+" errorJsonObject="+errorJsonObject);
	}
}
