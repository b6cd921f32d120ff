/*
 * Builds the login-or-register request from a custom user ID and password; the password goes out
 * as its MD5 text, not in plain form.
 */
package am.imsdk.aacmd.user;

import am.dtlib.model.c.socket.DTCmd;
import am.imsdk.aacmd.IMCmdType;
import am.imsdk.model.IMParamJudge;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

import org.json.JSONException;

// 以自定义用户ID登录(mLogin)或注册
public final class IMCmdUserPure extends DTCmd {
	public boolean mLogin;
	public String mCustomUserID;
	public String mPassword;
	public String mAppKey;
	public int mNtype = 0;
	
	public IMCmdUserPure () {
		mCmdTypeValue = IMCmdType.IM_CMD_USER_PURE.getValue();
	}
	
	@Override
	public void initSendJsonObject() throws JSONException {
		// An illegal ID or password leaves the body empty, with only an error logged.
		if (!IMParamJudge.isCustomUserIDLegal(mCustomUserID)) {
			DTLog.e("!IMParamJudge.isCustomUserIDLegal(mCustomUserID)");
			return;
		}
		
		if (!IMParamJudge.isPasswordLegal(mPassword)) {
			DTLog.e("!IMParamJudge.isPasswordLegal(mPassword)");
			return;
		}
		
		// The platform is always sent as "a".
		mSendJsonObject.put("platform", "a");
		mSendJsonObject.put("cid", mCustomUserID);
		mSendJsonObject.put("password", DTTool.getMD5String(mPassword));
		mSendJsonObject.put("appkey", mAppKey);
		mSendJsonObject.put("ntype", mNtype);
		// The flag goes out as 1 for login and 0 for register.
		mSendJsonObject.put("login", mLogin ? 1 : 0);
	}
}
