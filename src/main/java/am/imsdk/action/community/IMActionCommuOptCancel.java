/*
 * Sends an IMCmdCommuOptCancel built from ntype, dest_type and dest_id in step 2, after step 1
 * only calls nextStep. A reply finishes the action with done(), and every failure ends it with the
 * same generic message, whatever its error code.
 */
package am.imsdk.action.community;

import am.dtlib.model.c.socket.DTCmd;
import am.imsdk.aacmd.community.IMCmdCommuOptCancel;
import am.imsdk.action.IMAction;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 取消操作动作
 * @ClassName: IMActionCommuOptCancel 
 */
 
public class IMActionCommuOptCancel extends IMAction {
	/**
	 * All three fields are copied unchanged into the command in step 2, so they must be set before
	 * the action reaches that step.
	 */
	public int ntype ;
	public int dest_type ;
	public long dest_id ;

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
			IMCmdCommuOptCancel cmdCommuOptCancel=new IMCmdCommuOptCancel();
			cmdCommuOptCancel.dest_id=dest_id;
			cmdCommuOptCancel.dest_type=dest_type;
			cmdCommuOptCancel.ntype=ntype;
			cmdCommuOptCancel.mOnCommonFailedListener=new DTCmd.OnCommonFailedListener() {
				
				@Override
				public void onCommonFailed(DTCmd.FailedType type, long errorCode,
						JSONObject errorJsonObject) throws JSONException {
					done("community operate failed");
				}
			};
			cmdCommuOptCancel.mOnRecvEndListener=new DTCmd.OnRecvEndListener() {
				
				@Override
				public void onRecvEnd(JSONObject responseJsonObject) throws JSONException {
					done();
				}
			};
			cmdCommuOptCancel.send();
			break;
		default:
			break;
		}
	}
}
