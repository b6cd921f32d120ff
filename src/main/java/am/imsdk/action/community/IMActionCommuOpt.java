/*
 * Sends an IMCmdCommuOpt carrying dest_id, opt_type and dest_type in step 2 of a two-step action,
 * with step 1 only calling nextStep. A reply ends the action with done(). A failure is turned into
 * a message chosen by its error code.
 */
package am.imsdk.action.community;

import am.dtlib.model.c.socket.DTCmd;
import am.imsdk.aacmd.community.IMCmdCommuOpt;
import am.imsdk.action.IMAction;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 社区添加动作
 * @ClassName: IMActionCommuOpt 
 */
 
public class IMActionCommuOpt extends IMAction {

	public long dest_id;
	public int opt_type;
	public int dest_type;

	@Override
	public void onActionBegan() {
		mStepCount=2;
	}
	
	@Override
	public void onActionStepBegan(int stepNumber) {
		switch (stepNumber) {
		case 1:
			nextStep();
			break;
		case 2:
			IMCmdCommuOpt cmdCommuOpt=new IMCmdCommuOpt();
			cmdCommuOpt.dest_id=dest_id;
			cmdCommuOpt.opt_type=opt_type;
			cmdCommuOpt.dest_type=dest_type;
			cmdCommuOpt.mOnCommonFailedListener=new DTCmd.OnCommonFailedListener() {
				
				@Override
				public void onCommonFailed(DTCmd.FailedType type, long errorCode,
						JSONObject errorJsonObject) throws JSONException {
						// Code 111 gives a not-exist message whose wording depends on dest_type,
						// code 112 gives a repeat message, and any other code gives a generic one.
						// For example, code 111 with dest_type 2 gives the commId message.
						if(errorCode==111){
							// dest_type 1: the target is a topic
							if(dest_type==1){
								done("topicId is no exist");
							}else{
								done("commId is no exist");
							}
						}else if(errorCode==112){
							done("operate repeat");
						}else{
							done("community operate failed");
						}
				}
			};
			cmdCommuOpt.mOnRecvEndListener=new DTCmd.OnRecvEndListener() {
				
				@Override
				public void onRecvEnd(JSONObject responseJsonObject) throws JSONException {
					done();
				}
			};
			cmdCommuOpt.send();
			break;
		default:
			break;
		}
	}
}
