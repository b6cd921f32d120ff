/*
 * Asks for my friend list or blacklist by sending only the list type's number; a null type leaves
 * the body empty, with only an error logged.
 */
package am.imsdk.aacmd.team;

import am.dtlib.model.c.socket.DTCmd;
import am.imsdk.aacmd.IMCmdType;
import am.imsdk.t.DTLog;

import org.json.JSONException;

// 获取自己的WB列表（好友列表或黑名单）: the reply's "uidlist" is read by the caller
public final class IMCmdTeamGetMemberFromWB extends DTCmd {
	public IMCmdTeamAddMember2WB.WBType mType;
	
	public IMCmdTeamGetMemberFromWB () {
		mCmdTypeValue = IMCmdType.IM_CMD_TEAM_GET_MEMBER_FROM_WB.getValue();
	}
	
	@Override
	public void initSendJsonObject() throws JSONException {
		if (mType == null) {
			DTLog.e("mType == null");
			return;
		}
		
		mSendJsonObject.put("wbtype", mType.getValue());
	}
}
