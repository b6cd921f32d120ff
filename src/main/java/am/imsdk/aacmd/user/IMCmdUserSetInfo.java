/*
 * Sends my base-info JSON text Base64-encoded under "baseinfo"; a null text leaves the body empty,
 * with only an error logged.
 */
package am.imsdk.aacmd.user;

import am.dtlib.model.c.socket.DTCmd;
import am.imsdk.aacmd.IMCmdType;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

import org.json.JSONException;

// 设置用户基本信息: mBaseInfo is the base-info JSON text ("n" nickname, "p" main photo file ID)
public final class IMCmdUserSetInfo extends DTCmd {
	public String mBaseInfo;
	
	public IMCmdUserSetInfo () {
		mCmdTypeValue = IMCmdType.IM_CMD_USER_SET_INFO.getValue();
	}
	
	@Override
	public void initSendJsonObject() throws JSONException {
		if (mBaseInfo == null) {
			DTLog.e("mBaseInfo == null");
			return;
		}
		
		mSendJsonObject.put("baseinfo", DTTool.getBase64EncodedString(mBaseInfo));
	}
}
