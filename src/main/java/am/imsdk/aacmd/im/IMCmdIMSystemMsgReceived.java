/*
 * Acknowledgement command carrying one system message ID; the value is sent with no check, so zero
 * goes out as it is.
 */
package am.imsdk.aacmd.im;

import am.dtlib.model.c.socket.DTCmd;
import am.imsdk.aacmd.IMCmdType;

import org.json.JSONException;

/**
 * 系统消息回执: tells the server that the system message has arrived
 */
public final class IMCmdIMSystemMsgReceived extends DTCmd {
	public long mSystemMsgID;

	public IMCmdIMSystemMsgReceived() {
		mCmdTypeValue = IMCmdType.IM_CMD_IM_SYSTEM_MSG_RECEIVED.getValue();
	}

	@Override
	public void initSendJsonObject() throws JSONException {
		mSendJsonObject.put("systemmsgid", mSystemMsgID);
	}
}
