/*
 * Builds the request that removes one user, by UID, from my friend list or blacklist, using the
 * WBType shared with IMCmdTeamAddMember2WB.
 */
package am.imsdk.aacmd.team;

import am.dtlib.model.c.socket.DTCmd;
import am.imsdk.aacmd.IMCmdType;
import am.imsdk.t.DTLog;

import org.json.JSONException;

// 从自己的WB列表（好友列表或黑名单）删除用户
public final class IMCmdTeamDelMemberFromWB extends DTCmd {
	public IMCmdTeamAddMember2WB.WBType mType;
	public long mUID;
	
	public IMCmdTeamDelMemberFromWB () {
		mCmdTypeValue = IMCmdType.IM_CMD_TEAM_DEL_MEMBER_FROM_WB.getValue();
	}
	
	@Override
	public void initSendJsonObject() throws JSONException {
		// Either a missing list type or a zero UID leaves the body empty, with only an error
		// logged.
		if (mType == null) {
			DTLog.e("mType == null");
			return;
		}
		
		if (mUID == 0) {
			DTLog.e("mUID == 0");
			return;
		}
		
		mSendJsonObject.put("wbtype", mType.getValue());
		mSendJsonObject.put("uid", mUID);
	}
}
