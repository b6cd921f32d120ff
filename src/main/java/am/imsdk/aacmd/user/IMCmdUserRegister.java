/*
 * Builds the JSON body of a user-registration command. The constructor sets the command type, and
 * the caller fills the three public fields before the body is built. initSendJsonObject checks the
 * optional custom ID and the password, then writes the platform, an optional cid, an MD5-hashed
 * password and the appkey.
 */
package am.imsdk.aacmd.user;

import am.dtlib.model.c.socket.DTCmd;
import am.imsdk.aacmd.IMCmdType;
import am.imsdk.model.IMParamJudge;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

import org.json.JSONException;

public final class IMCmdUserRegister extends DTCmd
{
	
	
	public IMCmdUserRegister()
	{
		mCmdTypeValue = IMCmdType.IM_CMD_USER_REGISTER.getValue();
		
	}
	
	@Override
	public void initSendJsonObject() throws JSONException
	{
		// A custom ID is checked only when it is non-empty. If either check fails, the method
		// returns before putting any field, so the body stays empty.
		if (!IMParamJudge.isCustomUserIDLegal(mCustomUserID) && mCustomUserID != null && mCustomUserID.length() != 0) {
			DTLog.e("!IMParamJudge.isCustomUserIDLegal(mCustomUserID) && mCustomUserID != null && mCustomUserID.length() != 0");
			return;
		}
		if (!IMParamJudge.isPasswordLegal(mPassword))
		{
			DTLog.e("!IMParamJudge.isPasswordLegal(mPassword)");
			return;
		}
		mSendJsonObject.put("platform", "a");
		
		if (mCustomUserID != null && mCustomUserID.length() != 0) {
			mSendJsonObject.put("cid", mCustomUserID);
		}
		
	
		
		if (mPassword != null && mPassword.length() != 0)
		{
			
			// Only the MD5 digest of the password is sent, never the plain text.
			mSendJsonObject.put("password", DTTool.getMD5String(mPassword));
			
		}
		
		mSendJsonObject.put("appkey", mAppKey);
		
	}
	
	
	/**
	 * cid :自定义用户ID,可为空值,不为空时进行合法性校验
 	 */
	public String mCustomUserID;
	
	
	/**
	 * password  注册时由客户填写的密码
	 */
	public String mPassword;
	
	/**
	 * appkey  应用的appKey
	 */
	public String mAppKey;
	
}
