/*
 * Sets the logged-in user's nickname on the server. The current base-info JSON is read, its "n"
 * key is set to mNickname, and the whole object is sent back with IMCmdUserSetInfo. onActionBegan
 * turns away a blank name before any step runs. Step 1 sends the command, and the action ends when
 * the server reply or failure listener fires.
 */
package am.imsdk.action.nickname;

import am.dtlib.model.c.socket.DTCmd;
import am.imsdk.aacmd.user.IMCmdUserSetInfo;
import am.imsdk.action.IMAction;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;

import org.json.JSONException;
import org.json.JSONObject;

public class IMActionUserUpdateNickname extends IMAction
{

	public String mNickname;
	
	private final long DEFAULT_OUTTIME = 30;
	
	public IMActionUserUpdateNickname()
	{
		mStepCount = 2;
		// The default of 30 is set here; onActionBegan restores it if a caller later sets zero or
		// a negative value.
		mTimeoutInterval = DEFAULT_OUTTIME;
	}
	
	@Override
	public void onActionBegan()
	{
		// A name made only of whitespace counts as missing, so the action ends before step 1 with
		// that message.
		if(mNickname==null || mNickname.trim().length()==0)
		{
			done("nickname is null");
			return;
		}
		
		if(mTimeoutInterval <= 0)
			mTimeoutInterval = DEFAULT_OUTTIME;
	}
	
	@Override
	public void onActionStepBegan(int stepNumber)
	{
		switch(stepNumber)
		{
			case 1:
			{
				// Only the logged-in user's own info can be edited here; an action owned by
				// another UID finishes at once and sends nothing.
				if(IMUsersMgr.getInstance().getMySelfUID() != getOwnerUID())
				{
					done();
					return;
				}
				
				IMCmdUserSetInfo cmd = new IMCmdUserSetInfo();
				JSONObject jsonObject;
				String baseInfo = IMUsersMgr.getInstance().getMySelfUserInfo()
						.getBaseInfo();
				
				// If the stored base info is not valid JSON, an empty object is used instead, so
				// the command carries only the nickname.
				try
				{
					jsonObject = new JSONObject(baseInfo);
				}
				catch(JSONException e)
				{
					jsonObject = new JSONObject();
				}
				
				try
				{
					jsonObject.put("n", mNickname);
				}
				catch(JSONException e)
				{
					e.printStackTrace();
					DTLog.w("doneWithIMSDKError!");
					doneWithIMSDKError();
					return;
				}
				
				DTLog.d("update mNickname: " + mNickname);
				baseInfo = jsonObject.toString();
				
				// The full merged object is sent, so all other base-info keys go back to the
				// server unchanged.
				cmd.mBaseInfo = jsonObject.toString();
				cmd.mOnCommonFailedListener = new DTCmd.OnCommonFailedListener()
				{
					@Override
					public void onCommonFailed(DTCmd.FailedType failedType,
							long errorCode, JSONObject errorJsonObject)
							throws JSONException
					{
						DTLog.w("doneWithIMSDKError! errorCode="
								+ errorCode + " errorJsonObject="
								+ errorJsonObject);
						doneWithIMSDKError();
					}
				};
				cmd.mOnRecvEndListener = new DTCmd.OnRecvEndListener()
				{
					
					@Override
					public void onRecvEnd(JSONObject jsonCmd)
							throws JSONException
					{
						done();
					}
				};
				
				cmd.send();
				break;
			}
		}
	}
	
}
