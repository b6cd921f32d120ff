/*
 * Requests a setup ID from the server with an empty body. On reply it stores the received ID in
 * IMAppSettings only if none is stored yet, saves it, and then sends IMCmdUserSetSetupID with that
 * ID.
 */
package am.imsdk.aacmd.user;

import am.dtlib.model.c.socket.DTCmd;
import am.imsdk.aacmd.IMCmdType;
import am.imsdk.model.IMAppSettings;
import am.imsdk.t.DTLog;

import org.json.JSONException;
import org.json.JSONObject;

public final class IMCmdUserGetSetupID extends DTCmd {
	public IMCmdUserGetSetupID () {
		mCmdTypeValue = IMCmdType.IM_CMD_USER_GET_SETUP_ID.getValue();
	}
	
	@Override
	public void initSendJsonObject() throws JSONException	{	}
	
	@Override
	public void onRecv(JSONObject recvJsonObject) throws JSONException {
		long setupID = recvJsonObject.getLong("setupid");
		
		if (setupID == 0) {
			DTLog.e("setupID == 0");
			return;
		}
		
		// 本地已有ID时不再覆盖
		if (IMAppSettings.getInstance().getSetupID() != 0)
			return;
		
		IMAppSettings.getInstance().setSetupID(setupID);
		IMAppSettings.getInstance().saveFile();
		
		// The value is re-read after saving, so the follow-up command carries what IMAppSettings
		// actually holds.
		if (IMAppSettings.getInstance().getSetupID() == 0) {
			DTLog.e("IMAppSettings.getInstance().mSetupID == 0");
			return;
		}
		
		IMCmdUserSetSetupID cmd = new IMCmdUserSetSetupID();
		cmd.mSetupID = IMAppSettings.getInstance().getSetupID();
		cmd.send();
	}
}
