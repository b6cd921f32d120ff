/*
 * Builds the request for users near a given point; the constructor fixes the command type, and the
 * caller sets position and page before sending.
 */
package am.imsdk.aacmd.around;

import am.dtlib.model.c.socket.DTCmd;
import am.imsdk.aacmd.IMCmdType;
import am.imsdk.t.DTLog;

import org.json.JSONException;

// 获取周围的用户: one page (28 users) of "userlocations" around a point, read by the caller
public final class IMCmdAroundGet extends DTCmd {
	public double mLongitude;	// 经度 (xpos)
	public double mLatitude;	// 纬度 (ypos)
	public int mPage;			// 页数, 0 开始
	
	public IMCmdAroundGet () {
		mCmdTypeValue = IMCmdType.IM_CMD_AROUND_GET_AROUND_USER_LOCATION.getValue();
	}
	
	@Override
	public void initSendJsonObject() throws JSONException {
		// A negative page leaves the body without any fields; only an error is logged.
		if (mPage < 0) {
			DTLog.e("mPage < 0");
			return;
		}
		
		mSendJsonObject.put("xpos", mLongitude);
		mSendJsonObject.put("ypos", mLatitude);
		mSendJsonObject.put("page", mPage);
	}
}
