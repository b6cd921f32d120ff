/*
 * Deletes a community item as a two-step action: step 1 only calls nextStep, and step 2 sends an
 * IMCmdCommuDelete built from dest_id and dest_type. A reply ends the action with done(), and any
 * failure, whatever its error code, ends it with one fixed message.
 */
package am.imsdk.action.community;

import am.dtlib.model.c.socket.DTCmd;
import am.imsdk.aacmd.community.IMCmdCommuDelete;
import am.imsdk.action.IMAction;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 社区删除动作
 * @ClassName: IMActionCommuDelete 
 */
 
public class IMActionCommuDelete extends IMAction {

	/**
	 * Both fields are copied unchanged into the command in step 2, so they must be set before the
	 * action reaches that step.
	 */
	public long dest_id;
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
			IMCmdCommuDelete cmdCommuDelete=new IMCmdCommuDelete();
			cmdCommuDelete.dest_id=dest_id;
			cmdCommuDelete.dest_type=dest_type;
			cmdCommuDelete.mOnCommonFailedListener=new DTCmd.OnCommonFailedListener() {
				
				@Override
				public void onCommonFailed(DTCmd.FailedType type, long errorCode,
						JSONObject errorJsonObject) throws JSONException {
					done("community operate failed");

				}
			};
			cmdCommuDelete.mOnRecvEndListener=new DTCmd.OnRecvEndListener() {
				
				@Override
				public void onRecvEnd(JSONObject responseJsonObject) throws JSONException {
					done();
				}
			};
			cmdCommuDelete.send();
			break;
		default:
			break;
		}
	}
}
