/*
 * Sends the app key, then stores the reply's customer-service UID, its version and the client data
 * version in IMAppSettings and saves them.
 */
package am.imsdk.aacmd.user;

import am.dtlib.model.c.socket.DTCmd;
import am.imsdk.aacmd.IMCmdType;
import am.imsdk.model.IMAppSettings;

import org.json.JSONException;
import org.json.JSONObject;

// 获取APP信息: the app's customer-service account ("#CustomerService") and data versions
public final class IMCmdUserGetAppInfo extends DTCmd {
	public String mAppKey;
	
	public IMCmdUserGetAppInfo () {
		mCmdTypeValue = IMCmdType.IM_CMD_USER_GET_APP_INFO.getValue();
	}
	
	@Override
	public void initSendJsonObject() throws JSONException {
		mSendJsonObject.put("appkey", mAppKey);
	}
	
	@Override
	public void onRecv(JSONObject recvJsonObject) throws JSONException {
		IMAppSettings settings = IMAppSettings.getInstance();
		// optLong and optInt give 0 for a missing field, so an absent value overwrites the stored
		// one with zero.
		settings.setCustomerServiceUID(recvJsonObject.optLong("csuid"));
		settings.setCustomerServiceVersion(recvJsonObject.optLong("csversion"));
		settings.setClientDataVersion(recvJsonObject.optInt("dataversion"));
		settings.saveFile();
	}
}
