/*
 * Handles the server push for a system message, command value 30000 + 5000 + 100 = 35100: it drops
 * the push unless logged in and addressed to this user, then posts the text as an
 * "IMReceiveSystemText" notification and sends an IMCmdIMSystemMsgReceived carrying the message
 * ID.
 */
package am.imsdk.aacmd.im;

import am.dtlib.model.c.socket.DTPushCmd;
import am.imsdk.aacmd.IMCmdType;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.im.IMPrivateSystemMsg;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import imsdk.data.IMMyself;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IM push业务体系 - 接收系统消息
 */
public final class IMPushCmdIMSystemMsg extends DTPushCmd {

	public IMPushCmdIMSystemMsg() {
		super();
		
		mCmdTypeValue = IMCmdType.IM_PUSH_CMD_IM_SYSTEM_MSG.getValue();
	}
	
	@Override
	public void onRecv(JSONObject recvJsonObject) throws JSONException {

		// Pushes arriving while not logged in are ignored without parsing.
		if (IMPrivateMyself.getInstance().getLoginStatus() != IMMyself.LoginStatus.Logined) {
			return;
		}
		
		IMPrivateSystemMsg privateSystemMsg = new IMPrivateSystemMsg();
		privateSystemMsg.parseJson(recvJsonObject);
		// A message for another UID is logged and dropped, so neither the notification nor the
		// receipt command goes out.
		if (privateSystemMsg.getToUID() != IMUsersMgr.getInstance().getMySelfUID()) {
			DTLog.e("privateSystemMsg.mToUID != IMUsersMgr.getInstance().getMySelfUID()," + "privateSystemMsg.mToUID=" + privateSystemMsg.getToUID() + " IMUsersMgr.getInstance().getMySelfUID()=" + IMUsersMgr.getInstance().getMySelfUID());
			return;
		}
		
		// Listeners are notified before the receipt command is sent.
		DTNotificationCenter.getInstance().postNotification("IMReceiveSystemText", privateSystemMsg.getSystemMessage());

		IMCmdIMSystemMsgReceived cmd = new IMCmdIMSystemMsgReceived();
		cmd.mSystemMsgID = privateSystemMsg.getMsgID();
		cmd.send();
	}
}
