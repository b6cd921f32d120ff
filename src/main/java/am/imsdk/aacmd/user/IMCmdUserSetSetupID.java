/*
 * Reports one nonzero setup ID; a zero ID leaves the body empty, with only an error logged.
 */
package am.imsdk.aacmd.user;

import am.dtlib.model.c.socket.DTCmd;
import am.imsdk.aacmd.IMCmdType;
import am.imsdk.t.DTLog;

import org.json.JSONException;

// 上报安装ID
public final class IMCmdUserSetSetupID extends DTCmd {
	public long mSetupID;
	
	public IMCmdUserSetSetupID () {
		mCmdTypeValue = IMCmdType.IM_CMD_USER_SET_SETUP_ID.getValue();
	}
	
	@Override
	public void initSendJsonObject() throws JSONException {
		if (mSetupID == 0) {
			DTLog.e("mSetupID == 0");
			return;
		}
		
		mSendJsonObject.put("setupid", mSetupID);
	}
}
