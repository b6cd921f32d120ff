/*
 * Single shared IM connection built on DTSocket; it handles the login-conflict push itself and
 * passes every other push type on to DTSocket's handling.
 */
package am.imsdk.aacmd;

import am.dtlib.model.c.socket.DTSocket;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import org.json.JSONObject;

/**
 * The IM connection: DTSocket with the IM pushes. When the connection drops, or the server
 * pushes a login conflict, it posts "IMSocketDisconnected" with whether it was a login conflict.
 */
public final class IMSocket extends DTSocket {
	/**
	 * Created when the class loads; the private constructor keeps it the only instance.
	 */
	private static final IMSocket sSingleton = new IMSocket();

	public static IMSocket getInstance() {
		return sSingleton;
	}

	private IMSocket() {
	}

	@Override
	protected void onPush(int type, JSONObject jsonObject) {
		if (type == IMCmdType.IM_PUSH_CMD_USER_LOGIN_CONFLICT.getValue()) {
			DTLog.w("login conflict: " + jsonObject);
			// The socket is closed and its UID and session ID are cleared before listeners hear,
			// so they see it already logged out; this push is not passed on to super.
			close();
			setUID(0);
			setSessionID(0);
			DTNotificationCenter.getInstance().postNotification("IMSocketDisconnected", true);
			return;
		}
		super.onPush(type, jsonObject);
	}

	@Override
	protected void onDisconnected() {
		DTNotificationCenter.getInstance().postNotification("IMSocketDisconnected", false);
	}
}
