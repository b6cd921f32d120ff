/*
 * A one-step action that changes the logged-in user's password. onActionBegan checks both
 * passwords, and a failed check calls done with a reason, so the posted step 1 is skipped. Step 1
 * sends the old and new password. A reply ends with done(), a password error gets its own message,
 * and other failures are mapped by failure type.
 */
package am.imsdk.action;

import am.dtlib.model.c.socket.DTCmd;
import am.imsdk.aacmd.user.IMCmdUserModifyPassword;
import am.imsdk.model.userinfo.IMUsersMgr;

import org.json.JSONException;
import org.json.JSONObject;

public class IMActionModifyPassword extends IMAction
{
	private final long DEFAULT_OUTTIME = 10;
	
	public String newPassword;
	public String oldPassword;
	
	public IMActionModifyPassword() {
		
		// With one step, no nextStep is needed; the action ends only through the command's reply,
		// a failure or the timeout.
		mStepCount = 1;
		mTimeoutInterval = DEFAULT_OUTTIME;
	}
	
	@Override
	public void onActionBegan()
	{
		// Blank checks use trim, but the equality and length checks below compare the untrimmed
		// strings.
		if (newPassword == null || newPassword.trim().length() == 0)
		{
			done("newPassword is null");
			return;
		}
		if (oldPassword == null || oldPassword.trim().length() == 0) {
			done("oldPassword is null");
			return ;
		}
		if (newPassword.equals(oldPassword)) {
			done("password cannot be equal");
			return ;
		}
		// The 32-character limit applies to both passwords and is checked only after the equality
		// check.
		if (newPassword.length() > 32 || oldPassword.length() > 32) {
			done("password length is too long");
			return ;
		}
		if (mTimeoutInterval <= 0)
		{
			mTimeoutInterval = DEFAULT_OUTTIME;
		}
	}
	
	@Override
	public void onActionStepBegan(int stepNumber)
	{
		switch (stepNumber) {
			case 1:
				{
					
					// The owner UID was captured in begin, so a user switch before this step fails
					// the action.
					if (IMUsersMgr.getInstance().getMySelfUID() != getOwnerUID()) {
						
						done("uid is not my own");
						return ;
					}
					
					IMCmdUserModifyPassword cmd = new IMCmdUserModifyPassword();
					cmd.oldpsw = oldPassword;
					cmd.newpsw = newPassword;
					cmd.mOnCommonFailedListener = new DTCmd.OnCommonFailedListener() 
					{
						
						@Override
						public void onCommonFailed(DTCmd.FailedType type, long errorCode, JSONObject errorJsonObject)
								throws JSONException
						{
							// server error code 100: the old password does not match
							if (errorCode == DTCmd.CMD_ERROR_PASSWORD) {
								
								done("old password incorrect");
							}else {

								commonFailedDealWithJudge(type);
							}
						}
					};
					cmd.mOnRecvEndListener = new DTCmd.OnRecvEndListener()
					{
						
							@Override
						public void onRecvEnd(JSONObject jsonObject) throws JSONException
						{
							done();
						}
					};
					cmd.send();
				}
				
			break;
	
			default:
			break;
		}
	}
	
}
