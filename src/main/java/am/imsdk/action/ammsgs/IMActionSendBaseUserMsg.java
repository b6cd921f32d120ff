/*
 * Sends one one-to-one message from the local user. onActionBegan applies the same checks as the
 * team sender, but on both the recipient and sender custom IDs. Step 1 hands the recipient ID to
 * checkBeginGetUID. Step 2 resolves it to a numeric UID, builds an IMCmdIMSendUserMsg and sends
 * it. The reply's msgid and sendtime are written back into mUserMsg before done is called.
 */
package am.imsdk.action.ammsgs;

import am.dtlib.model.c.socket.DTCmd;
import am.imsdk.aacmd.im.IMCmdIMSendUserMsg;
import am.imsdk.action.IMAction;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.kefu.IMCustomerServiceMgr;
import am.imsdk.model.servicenumber.IMServiceNumberMgr;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;

import imsdk.data.IMMyself;

import org.json.JSONException;
import org.json.JSONObject;

public final class IMActionSendBaseUserMsg extends IMAction {

	public IMUserMsg mUserMsg; // 必须指定

	public IMActionSendBaseUserMsg() {
		mStepCount = 2;
	}
	
	@Override
	public void onActionBegan() {
		if (mUserMsg == null) {
			
			DTLog.w("doneWithIMSDKError!");

			doneWithIMSDKError();
			
			return;
			
		}
		
		if (!IMParamJudge.isCustomUserIDLegal(mUserMsg.getToCustomUserID())) {
			
			DTLog.w("doneWithIMSDKError!");

			doneWithIMSDKError();
			
			return;
			
		}
		
		if (!IMParamJudge.isCustomUserIDLegal(mUserMsg.getFromCustomUserID())) {
			
			DTLog.w("doneWithIMSDKError!");

			doneWithIMSDKError();
			
			return;
			
		}
		
		if (!mUserMsg.getFromCustomUserID().equals(IMMyself.getCustomUserID())) {
			
			DTLog.w("doneWithIMSDKError!");

			doneWithIMSDKError();
			
			return;
			
		}
		
		if (mUserMsg.getContent() == null) {
			mUserMsg.setContent("");
		}
		
		if (mUserMsg.getContent().length() > IMActionSendUserMsg.IMTextMaxLength) {
			
			DTLog.w("doneWithIMSDKError!");

			doneWithIMSDKError();
			
			return;
			
		}

		if (mUserMsg.getClientSendTime() == 0L) {
			
			DTLog.w("doneWithIMSDKError!");

			doneWithIMSDKError();
			
			return;
			
		}

	}

	@Override
	public void onActionStepBegan(int stepNumber) {
		switch (stepNumber) {
		case 1: {
			// 检测开始获取UID
			checkBeginGetUID(mUserMsg.getToCustomUserID());
			
		}
			break;
		case 2: {
			// Lookup order is customer service, then service numbers, then ordinary users, and the
			// first nonzero UID wins. For example, if the first returns 0 and the second 42, the
			// message goes to 42 and IMUsersMgr is not asked.
			long uid = IMCustomerServiceMgr.getInstance().getUID(mUserMsg.getToCustomUserID());
			if (uid == 0) {
				uid = IMServiceNumberMgr.getInstance().getUID(mUserMsg.getToCustomUserID());
			}
			if (uid == 0) {
				uid = IMUsersMgr.getInstance().getUID(mUserMsg.getToCustomUserID());
			}

			// 0 after all three lookups means the recipient ID could not be resolved, so nothing
			// is sent.
			if (uid == 0L) {
				
				DTLog.w("doneWithIMSDKError!");

				doneWithIMSDKError();
				
				return;
				
			}

			IMCmdIMSendUserMsg cmd = new IMCmdIMSendUserMsg();
			cmd.mToUID = uid;
			cmd.mContent = mUserMsg.getContent();
			cmd.mUserMsgType = mUserMsg.getUserMsgType();
			// Only blacklist messages are sent with mNeedApns false.
			if (mUserMsg.getUserMsgType() == IMUserMsg.UserMsgType.IMSDKBlacklist) {
				cmd.mNeedApns = false;
			} else {
				cmd.mNeedApns = true;
			}
	
			cmd.mOnCommonFailedListener = new DTCmd.OnCommonFailedListener() {
				
				@Override
				public void onCommonFailed(DTCmd.FailedType type, long errorCode,
						JSONObject errorJsonObject) throws JSONException {
					
					IMActionSendBaseUserMsg.this.commonFailedDealWithJudge(type);
					
				}
			};
			
			cmd.mOnRecvEndListener = new DTCmd.OnRecvEndListener() {
				
				@Override
				public void onRecvEnd(JSONObject jsonObject) throws JSONException {
					
					// A reply missing msgid throws before anything is set; one missing only
					// sendtime leaves the msgid already stored but skips done.
					mUserMsg.setMsgID(jsonObject.getLong("msgid"));
					
					mUserMsg.setServerSendTime(jsonObject.getLong("sendtime"));

					done();
					
				}
			};
			
			cmd.send();
			
		}
			break;
		}
	}
}
