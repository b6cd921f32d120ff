/*
 * Sends an IMCmdCreateComm with topicId, commId and content, after onActionBegan has rejected a
 * zero topicId or empty content. Step 1 only calls nextStep and step 2 sends the command. On a
 * reply the comm_id value from the response is stored in comm_id for the caller to read after
 * done().
 */
package am.imsdk.action.community;

import am.dtlib.model.c.socket.DTCmd;
import am.imsdk.aacmd.community.IMCmdCreateComm;
import am.imsdk.action.IMAction;
import am.imsdk.t.DTLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建评论动作
 * @ClassName: IMActionCreateComm 
 */
 
public class IMActionCreateComm extends IMAction {

	public long topicId;
	public long commId;
	public String content;
	/**
	 * Filled from the reply's comm_id key only on success. A reply without that key makes getLong
	 * throw JSONException instead.
	 */
	public long comm_id;

	@Override
	public void onActionBegan() {
		// A zero topicId, or null or empty content, ends the action through doneWithIMSDKError
		// before mStepCount is set, so no command is built or sent.
		if (topicId==0||
				content == null ||
				content.length() == 0) {
			
			DTLog.w("doneWithIMSDKError!");
			doneWithIMSDKError();
			return;
		}
		mStepCount=2;
	}
	
	@Override
	public void onActionStepBegan(int stepNumber) {
		switch (stepNumber) {
		case 1:
			nextStep();
			break;
		case 2:
			IMCmdCreateComm cmdCreateComm=new IMCmdCreateComm();
			cmdCreateComm.commId=commId;
			cmdCreateComm.topicId=topicId;
			cmdCreateComm.content=content;
			cmdCreateComm.mOnCommonFailedListener=new DTCmd.OnCommonFailedListener() {
				
				@Override
				public void onCommonFailed(DTCmd.FailedType type, long errorCode,
						JSONObject errorJsonObject) throws JSONException {
					if(errorCode==111){
						done("commId is no exist");
					}else{
						done("create comm failed");
					}
				}
			};
			cmdCreateComm.mOnRecvEndListener=new DTCmd.OnRecvEndListener() {

				@Override
				public void onRecvEnd(JSONObject responseJsonObject) throws JSONException {
					if(responseJsonObject!=null){
						comm_id=responseJsonObject.getLong("comm_id");
						done();
					}else{
						done("create comm failed");
					}
				}
			};
			cmdCreateComm.send();
			break;
		default:
			break;
		}
	}
}
