/*
 * Sends a password change carrying the MD5 digests of the old and new passwords, after both pass
 * IMParamJudge.isPasswordLegal; the reply goes to DTCmd's own onRecv.
 */
package am.imsdk.aacmd.user;

import am.dtlib.model.c.socket.DTCmd;
import am.imsdk.aacmd.IMCmdType;
import am.imsdk.model.IMParamJudge;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

import org.json.JSONException;
import org.json.JSONObject;

public class IMCmdUserModifyPassword extends DTCmd
{
	public String oldpsw;
	public String newpsw;
	
	public IMCmdUserModifyPassword()
	{
		mCmdTypeValue = IMCmdType.IM_CMD_USER_MODIFY_PASSWORD.getValue();
	}

	@Override
	public void initSendJsonObject() throws JSONException
	{
		// A rejected password logs IMParamJudge's last error and returns before either field is
		// put, so both passwords must be legal for anything to be added.
		if (!IMParamJudge.isPasswordLegal(oldpsw))
		{
			DTLog.e(IMParamJudge.getLastError());
			return;
		}
		
		if (!IMParamJudge.isPasswordLegal(newpsw))
		{
			DTLog.e(IMParamJudge.getLastError());
			return;
		}
		
		mSendJsonObject.put("oldpsw", DTTool.getMD5String(oldpsw));
		mSendJsonObject.put("newpsw", DTTool.getMD5String(newpsw));
	}

	@Override
	public void onRecv(JSONObject recvJsonObject) throws JSONException
	{
		super.onRecv(recvJsonObject);
		
	}
}
