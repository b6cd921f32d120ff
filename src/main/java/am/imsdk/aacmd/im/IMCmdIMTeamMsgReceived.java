/*
 * Acknowledges one received team message by its message ID and team ID.
 */
package am.imsdk.aacmd.im;

import am.dtlib.model.c.socket.DTCmd;
import am.imsdk.aacmd.IMCmdType;
import am.imsdk.t.DTLog;

import org.json.JSONException;

/**
 * IM 业务体系 - 确认收到群消息
 */
public final class IMCmdIMTeamMsgReceived extends DTCmd {
	public long mMsgID;
	public long mTeamID;
	
	public IMCmdIMTeamMsgReceived() {
		super();
		
		mCmdTypeValue = IMCmdType.IM_CMD_IM_TEAM_MSG_RECEIVED.getValue();
	}
	
	@Override
	public void initSendJsonObject() throws JSONException {
		// Only the message ID is checked; a zero team ID is still sent when the message ID is
		// nonzero.
		if (mMsgID == 0) {
			DTLog.e("mMsgID == 0");
			return;
		}
		
		mSendJsonObject.put("msgid", mMsgID);
		mSendJsonObject.put("teamid", mTeamID);
	}
}
