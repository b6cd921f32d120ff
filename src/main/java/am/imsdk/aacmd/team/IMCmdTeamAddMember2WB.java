/*
 * Builds the request that adds one user, by UID, to my friend list or blacklist; WBType is also
 * used by the delete and get commands for the same lists.
 */
package am.imsdk.aacmd.team;

import am.dtlib.model.c.socket.DTCmd;
import am.imsdk.aacmd.IMCmdType;
import am.imsdk.t.DTLog;

import org.json.JSONException;

// 添加用户到自己的WB列表（好友列表或黑名单）
public final class IMCmdTeamAddMember2WB extends DTCmd {
	/**
	 * WB 列表的类型: 1 好友列表, 2 黑名单
	 */
	public enum WBType {
		Friends(1),
		BlackList(2);
		
		private final int value;
		
		private WBType(int value) {
			this.value = value;
		}
		
		public int getValue() {
			return this.value;
		}
	}
	
	public WBType mType;
	public long mUID;
	
	public IMCmdTeamAddMember2WB () {
		mCmdTypeValue = IMCmdType.IM_CMD_TEAM_ADD_MEMBER_2_WB.getValue();
	}
	
	@Override
	public void initSendJsonObject() throws JSONException {
		if (mType == null) {
			DTLog.e("mType == null");
			return;
		}
		
		if (mUID == 0) {
			DTLog.e("mUID == 0");
			return;
		}
		
		// The enum's number goes on the wire, not its name: BlackList sends wbtype 2.
		mSendJsonObject.put("wbtype", mType.getValue());
		mSendJsonObject.put("uid", mUID);
	}
}
