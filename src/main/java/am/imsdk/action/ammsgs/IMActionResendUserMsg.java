/*
 * Holds the message to resend in mOldUserMsg and fails at once when it is null; step 1 takes no
 * action.
 */
package am.imsdk.action.ammsgs;

import am.imsdk.action.IMAction;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.t.DTLog;

public final class IMActionResendUserMsg extends IMAction {

	public IMUserMsg mOldUserMsg; // 必须指定
	
	@Override
	public void onActionBegan() {
		if (mOldUserMsg == null) {
			
			DTLog.w("doneWithIMSDKError!");

			doneWithIMSDKError();
			
			return;
			
		}
	}

	@Override
	public void onActionStepBegan(int stepNumber) {
		switch (stepNumber) {
		case 1: {
			
		}
			break;
		}
	}
}
