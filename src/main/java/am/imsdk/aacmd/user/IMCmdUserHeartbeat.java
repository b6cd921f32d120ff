/*
 * Sends a hello command with an empty body; only the command type is set.
 */
package am.imsdk.aacmd.user;

import am.dtlib.model.c.socket.DTCmd;
import am.imsdk.aacmd.IMCmdType;

import org.json.JSONException;

// 心跳: any reply means the session is alive
public final class IMCmdUserHeartbeat extends DTCmd {
	public IMCmdUserHeartbeat () {
		mCmdTypeValue = IMCmdType.IM_CMD_USER_HELLO.getValue();
	}
	
	@Override
	public void initSendJsonObject() throws JSONException	{	}
}
