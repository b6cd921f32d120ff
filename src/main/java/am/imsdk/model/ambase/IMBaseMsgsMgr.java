/*
 * Keeps messages in three String-keyed maps by send state (unsent, sent, received). mUID is read
 * from IMUsersMgr once, when the instance is constructed.
 */
package am.imsdk.model.ambase;

import am.imsdk.model.userinfo.IMUsersMgr;

import java.util.HashMap;

public class IMBaseMsgsMgr {
	//Unsent
	/**
	 * 主键msgID
	 */
	protected HashMap<String,IMBaseMsg> mMapBaseMsgsUnsent = new HashMap<String, IMBaseMsg>();
	/**
	 * 主键msgID
	 */
	protected HashMap<String,IMBaseMsg> mMapBaseMsgsSent = new HashMap<String, IMBaseMsg>();
	/**
	 * 主键msgID
	 */
	protected HashMap<String,IMBaseMsg> mMapBaseMsgsRecv = new HashMap<String, IMBaseMsg>();
	public long mUID = IMUsersMgr.getInstance().getMySelfUID();
}
