/*
 * Sends one team message written by the local user. onActionBegan checks that mTeamMsg has a type,
 * a legal team ID, and a legal sender equal to IMMyself's custom user ID. It also checks that the
 * content is within IMActionSendTeamMsg.IMTextMaxLength and the client send time is nonzero. Step
 * 1 builds an IMCmdIMSendTeamMsg and sends it. On the reply it stores the server's msgid and
 * sendtime into mTeamMsg before calling done; a common failure goes to commonFailedDealWithJudge.
 */
package am.imsdk.action.ammsgs;

import am.dtlib.model.c.socket.DTCmd;
import am.imsdk.aacmd.im.IMCmdIMSendTeamMsg;
import am.imsdk.action.IMAction;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.t.DTLog;

import imsdk.data.IMMyself;

import org.json.JSONException;
import org.json.JSONObject;

public final class IMActionSendBaseTeamMsg extends IMAction {

	public IMTeamMsg mTeamMsg; // 必须指定
	
	public IMActionSendBaseTeamMsg() {
		mStepCount = 1;
	}
	
	@Override
	public void onActionBegan() {
		if (mTeamMsg == null) {
			
			DTLog.w("doneWithIMSDKError!");

			doneWithIMSDKError();
			
			return;
			
		}

		if (mTeamMsg.getTeamMsgType() == null) {
			
			DTLog.w("doneWithIMSDKError!");

			doneWithIMSDKError();
			
			return;
			
		}
		
		if (!IMParamJudge.isTeamIDLegal(mTeamMsg.getTeamID())) {
			
			DTLog.w("doneWithIMSDKError!");

			doneWithIMSDKError();
			
			return;
			
		}
		
		if (!IMParamJudge.isCustomUserIDLegal(mTeamMsg.getFromCustomUserID())) {
			
			DTLog.w("doneWithIMSDKError!");

			doneWithIMSDKError();
			
			return;
			
		}
		
		if (!mTeamMsg.getFromCustomUserID().equals(IMMyself.getCustomUserID())) {
			
			DTLog.w("doneWithIMSDKError!");

			doneWithIMSDKError();
			
			return;
			
		}
		
		if (mTeamMsg.getContent() == null) {
			// Normalising null to an empty string lets empty messages through and keeps the length
			// check below from dereferencing null.
			mTeamMsg.setContent("");
		}
		
		if (mTeamMsg.getContent().length() > IMActionSendTeamMsg.IMTextMaxLength) {
			
			DTLog.w("doneWithIMSDKError!");

			doneWithIMSDKError();
			
			return;
			
		}

		if (mTeamMsg.getClientSendTime() == 0L) {
			
			DTLog.w("doneWithIMSDKError!");

			doneWithIMSDKError();
			
			return;
			
		}

	}

	@Override
	public void onActionStepBegan(int stepNumber) {
		switch (stepNumber) {
		case 1: {
			
			// A team ID of 0 is refused here before any command is built, so no request goes out
			// for it.
			if (mTeamMsg.getTeamID() == 0L) {
				
				DTLog.w("doneWithIMSDKError!");

				doneWithIMSDKError();

				return;
				
			}

			IMCmdIMSendTeamMsg cmd = new IMCmdIMSendTeamMsg();
			cmd.mToTeamID = mTeamMsg.getTeamID();
			cmd.mContent = mTeamMsg.getContent();
			cmd.mTeamMsgType = mTeamMsg.getTeamMsgType();
			
			// Group system notices and Custom messages go out with mNeedAPNS false; every other
			// type is sent with it true.
			if (
					mTeamMsg.getTeamMsgType() == IMTeamMsg.TeamMsgType.IMSDKGroupInfoUpdate
					|| mTeamMsg.getTeamMsgType() == IMTeamMsg.TeamMsgType.IMSDKGroupNewUser
					|| mTeamMsg.getTeamMsgType() == IMTeamMsg.TeamMsgType.IMSDKGroupUserRemoved
					|| mTeamMsg.getTeamMsgType() == IMTeamMsg.TeamMsgType.IMSDKGroupDeleted
					|| mTeamMsg.getTeamMsgType() == IMTeamMsg.TeamMsgType.IMSDKGroupQuit
					|| mTeamMsg.getTeamMsgType() == IMTeamMsg.TeamMsgType.IMSDKGroupDeleted
					||	mTeamMsg.getTeamMsgType() == IMTeamMsg.TeamMsgType.Custom
					) {
				cmd.mNeedAPNS = false;
			} else {
				cmd.mNeedAPNS = true;
			}

			cmd.mOnCommonFailedListener = new DTCmd.OnCommonFailedListener() {
				
				@Override
				public void onCommonFailed(DTCmd.FailedType type, long errorCode,
						JSONObject errorJsonObject) throws JSONException {
					
					IMActionSendBaseTeamMsg.this.commonFailedDealWithJudge(type);
				}
			};
			
			cmd.mOnRecvEndListener = new DTCmd.OnRecvEndListener() {
				
				@Override
				public void onRecvEnd(JSONObject jsonObject) throws JSONException {
					
					// Both keys are read before mTeamMsg is touched, so a reply lacking either
					// throws before any field is set or done is called.
					long msgID = jsonObject.getLong("msgid");
		
					long serverSendTime = jsonObject.getLong("sendtime");
					
					mTeamMsg.setMsgID(msgID);
					
					mTeamMsg.setServerSendTime(serverSendTime);

					done();
					
				}
			};

			cmd.send();
			
		}
			break;
		}
	}
}
