/*
 * Builds the login request for a UID and password. It checks the UID, the password and the locally
 * known custom user ID, then sends them with the MD5 of the password, the app key, mNtype and, for
 * auto-login, a setup ID. Replies and errors are not handled here.
 */
package am.imsdk.aacmd.user;

import am.dtlib.model.c.socket.DTCmd;
import am.imsdk.aacmd.IMCmdType;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

import org.json.JSONException;
import org.json.JSONObject;

public final class IMCmdUserLogin extends DTCmd {
	public long mUID;
	public String mPassword;
	public long mSetupID;
	public String mAppKey;
	public boolean mAutoLogin;
	
	public IMCmdUserLogin () {
		mCmdTypeValue = IMCmdType.IM_CMD_USER_LOGIN.getValue();
	}
	
	@Override
	public void onNoRecv() {	}
	
	@Override
	public void onSendFailed() {	}
	
	public int mNtype = 0;
	
	@Override
	public void initSendJsonObject() throws JSONException {
		if (mUID == 0) {
			DTLog.e("mUID == 0");
			return;
		}
		
		if (!IMParamJudge.isPasswordLegal(mPassword)) {
			DTLog.e("!IMParamJudge.isPasswordLegal(mPassword)");
			return;
		}
		
		// The UID must already map to a custom user ID in IMUsersMgr, for example through
		// IMCmdUserGetUID; otherwise nothing is put.
		String customUserID = IMUsersMgr.getInstance().getCustomUserID(mUID);
		if (customUserID.length() == 0) {
			DTLog.e("customUserID.length() == 0");
			return;
		}
		
		mSendJsonObject.put("platform", "a");
		mSendJsonObject.put("uid", mUID);
		mSendJsonObject.put("cid", customUserID);
		// Only the MD5 digest of the password is sent, not the plain text.
		mSendJsonObject.put("password", DTTool.getMD5String(mPassword));
		mSendJsonObject.put("appkey", mAppKey);
		mSendJsonObject.put("ntype", mNtype);
		
		if (mAutoLogin) {
			// The base fields are already in the request at this point, so a zero setup ID only
			// leaves out "auto" and "setupid".
			if (mSetupID == 0) {
				DTLog.e("mSetupID == 0");
				return;
			}
			
			// This is always 1 here, since the block runs only when mAutoLogin is true.
			int autoLogin = 0;
			if (mAutoLogin)
				autoLogin = 1;
			
			mSendJsonObject.put("auto", autoLogin);
			mSendJsonObject.put("setupid", mSetupID);
		}
	}
	
	@Override
	public void onRecv(JSONObject recvJsonObject) throws JSONException {
	}
	
	@Override
	public void onRecvError(long errorCode, JSONObject errorJsonObject) throws JSONException {
	}
}
