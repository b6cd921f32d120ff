/*
 * Acknowledges one received direct message by its ID and its sender's UID; both are sent as set,
 * with no check on either value.
 */
package am.imsdk.aacmd.im;

import am.dtlib.model.c.socket.DTCmd;
import am.imsdk.aacmd.IMCmdType;

import org.json.JSONException;

/**
 * 单聊消息回执: tells the server that the message has arrived
 */
public final class IMCmdIMUserMsgReceived extends DTCmd {
	public long mMsgID;
	public long mFromUID;

	public IMCmdIMUserMsgReceived() {
		mCmdTypeValue = IMCmdType.IM_CMD_IM_USER_MSG_RECEIVED.getValue();
	}

	@Override
	public void initSendJsonObject() throws JSONException {
		mSendJsonObject.put("msgid", mMsgID);
		mSendJsonObject.put("fromuid", mFromUID);
	}
}
