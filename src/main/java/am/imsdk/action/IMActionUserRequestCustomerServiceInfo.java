/*
 * Fetches the profile of one customer-service account for an app key, in two steps. onActionBegan
 * checks the customer-service ID and app key and fails early on either. Step 1 resolves the
 * account's UID from IMCustomerServiceMgr, or asks the server through checkBeginGetUID, whose
 * reply advances the step. Step 2 sends the info query with that UID and ends the action on the
 * reply or on any failure.
 */
package am.imsdk.action;

import am.dtlib.model.c.socket.DTCmd;
import am.imsdk.aacmd.user.IMCmdUserGetCustomerServiceInfo;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.kefu.IMCustomerServiceMgr;
import am.imsdk.t.DTLog;

import org.json.JSONException;
import org.json.JSONObject;

public final class IMActionUserRequestCustomerServiceInfo extends IMAction
{
	public IMActionUserRequestCustomerServiceInfo(){
		mStepCount = 2;
	}
	
	public String mAppKey = "";
	
	public String mCustomerServiceID = "";
	
	private long mUID = 0;
	
	@Override
	public void onActionBegan()
	{
		if (!IMParamJudge.isCustomerServiceIDLegal(mCustomerServiceID)) {
			DTLog.w("doneWithIMSDKError!");
			doneWithIMSDKError();
			return;
			
		}
		
		if (!IMParamJudge.isAppKeyLegal(mAppKey)) {
			DTLog.w("doneWithIMSDKError!");
			doneWithIMSDKError();
			return;
			
		}
	}
	
	@Override
	public void onActionStepBegan(int stepNumber)
	{
		switch (stepNumber) {
		case 1:{
			
			mUID = IMCustomerServiceMgr.getInstance().getUID(mCustomerServiceID);
			
			if (mUID == 0) 
			{
				// checkBeginGetUID advances to step 2 either when another manager already knows
				// the ID or after the server reply, and neither path sets mUID.
				checkBeginGetUID(mCustomerServiceID);
			}else {
				
				nextStep();
			}
			
			}break;
		case 2:{
			// Because step 1 may advance without setting mUID, the customer-service manager is
			// read again here. A UID found only in another manager still leaves 0 and fails.
			if (mUID == 0) {
				mUID = IMCustomerServiceMgr.getInstance().getUID(mCustomerServiceID);
			}
			if (mUID == 0) {
				DTLog.w("doneWithIMSDKError!");
				doneWithIMSDKError();
				return ;
			}
			
			IMCmdUserGetCustomerServiceInfo cmd = new IMCmdUserGetCustomerServiceInfo();
			cmd.mAppKey = mAppKey;
			cmd.addUID(mUID);
			cmd.mOnCommonFailedListener = new DTCmd.OnCommonFailedListener() {
				
				@Override
				public void onCommonFailed(DTCmd.FailedType type, long errorCode, JSONObject errorJsonObject)
						throws JSONException
				{
					// Every failure type, including a network failure, ends with the error JSON
					// text, or an empty string when there is none.
					done(errorJsonObject != null ? errorJsonObject.toString() : "");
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
			
			}break;

		default:
			break;
		}
	}
	
}
