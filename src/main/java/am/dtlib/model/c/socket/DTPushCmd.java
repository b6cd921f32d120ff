/*
 * Base for commands pushed by the server: they send no body, their failure hooks are final no-ops,
 * errors are ignored, and subclasses handle only onRecv.
 */
package am.dtlib.model.c.socket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push类指令
 * 
 */
public abstract class DTPushCmd extends DTCmd {

	/**
	 * Final and empty, so the send body stays an empty JSON object.
	 */
	@Override
	public final void initSendJsonObject() {
	}

	@Override
	public void onRecvError(long nErrorCode, JSONObject jsonObject)
			throws JSONException {
	};

	@Override
	public final void onSendFailed() {
	}

	@Override
	public final void onNoRecv() {
	}

	/**
	 * Push接收到消息后回调
	 */
	@Override
	public void onRecv(JSONObject jsonObject) throws JSONException {
	}

}
