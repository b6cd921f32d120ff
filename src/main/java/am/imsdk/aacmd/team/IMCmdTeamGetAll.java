/*
 * Asks for the team IDs of one user given by UID; a zero UID leaves the request body empty, with
 * only an error logged.
 */
package am.imsdk.aacmd.team;

import am.dtlib.model.c.socket.DTCmd;
import am.imsdk.aacmd.IMCmdType;
import am.imsdk.t.DTLog;

import org.json.JSONException;

// 获取用户的所有群; the reply's "teamidlist" is read by the caller
public final class IMCmdTeamGetAll extends DTCmd {
	public long mUID;
	
	public IMCmdTeamGetAll () {
		mCmdTypeValue = IMCmdType.IM_CMD_TEAM_GET_ALL.getValue();
	}
	
	@Override
	public void initSendJsonObject() throws JSONException {
		if (mUID == 0) {
			DTLog.e("mUID == 0");
			return;
		}
		
		mSendJsonObject.put("uid", mUID);
	}
}
