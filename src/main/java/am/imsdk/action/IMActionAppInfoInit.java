/*
 * One-step action that sends IMCmdUserGetAppInfo with the app key from IMMyself and ends when the
 * command answers or fails.
 */
package am.imsdk.action;

import am.dtlib.model.c.socket.DTCmd;
import am.imsdk.aacmd.user.IMCmdUserGetAppInfo;

import imsdk.data.IMMyself;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取APP信息, kept in IMAppSettings by the command
 */
public final class IMActionAppInfoInit extends IMAction
{
	public IMActionAppInfoInit() {
		mStepCount = 1;
	}

	@Override
	public void onActionBegan() {
	}

	@Override
	public void onActionStepBegan(int stepNumber) {
		IMCmdUserGetAppInfo cmd = new IMCmdUserGetAppInfo();
		cmd.mAppKey = IMMyself.getAppKey();
		cmd.mOnCommonFailedListener = new DTCmd.OnCommonFailedListener() {
			@Override
			public void onCommonFailed(DTCmd.FailedType type, long errorCode, JSONObject errorJsonObject) {
				// A server error ends the action with its code, e.g. "Error code:5"; any other
				// failure ends it with "Network Error".
				done(type == DTCmd.FailedType.RecvError ? "Error code:" + errorCode : "Network Error");
			}
		};
		cmd.mOnRecvEndListener = new DTCmd.OnRecvEndListener() {
			@Override
			public void onRecvEnd(JSONObject jsonObject) throws JSONException {
				done();
			}
		};
		cmd.send();
	}
}
