/*
 * Asks for the member list of one team; a zero team ID leaves the body empty, with only an error
 * logged.
 */
package am.imsdk.aacmd.team;

import am.dtlib.model.c.socket.DTCmd;
import am.imsdk.aacmd.IMCmdType;
import am.imsdk.t.DTLog;

import org.json.JSONException;

// 获取群成员; the reply's "members" is read by the caller
public final class IMCmdTeamGetMembers extends DTCmd {
	public long mTeamID;
	
	public IMCmdTeamGetMembers () {
		mCmdTypeValue = IMCmdType.IM_CMD_TEAM_GET_MEMBERS.getValue();
	}
	
	@Override
	public void initSendJsonObject() throws JSONException {
		if (mTeamID == 0) {
			DTLog.e("mTeamID == 0");
			return;
		}
		
		mSendJsonObject.put("teamid", mTeamID);
	}
}
