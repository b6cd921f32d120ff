/*
 * Builds the send-team-message request from the message type, the target team and the content,
 * plus an optional push-notification text chosen by the message type.
 */
package am.imsdk.aacmd.im;

import am.dtlib.model.c.socket.DTCmd;
import am.imsdk.aacmd.IMCmdType;
import am.imsdk.model.amimteam.IMTeamMsg.TeamMsgType;
import am.imsdk.t.DTLog;

import imsdk.data.IMMyself;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IM 业务体系 - 发送群消息
 */
public final class IMCmdIMSendTeamMsg extends DTCmd {
	
	/**
	 * Defaults to Normal, so a caller that sets only the team and the content sends a plain text
	 * message.
	 */
	public TeamMsgType mTeamMsgType = TeamMsgType.Normal;
	public long mToTeamID;
	public String mContent = "";
	/**
	 * When true, an apnstext is added for the message types handled below.
	 */
	public boolean mNeedAPNS;
	
	public IMCmdIMSendTeamMsg() {
		super();
		
		mCmdTypeValue = IMCmdType.IM_CMD_IM_SEND_TEAM_MSG.getValue();
	}
	
	@Override
	public void initSendJsonObject() throws JSONException {
		// Without a team the request body is left unfilled and only an error is logged.
		if (mToTeamID == 0) {
			DTLog.e("mToTeamID == 0");
			return;
		}
		// A null content is sent as an empty string, so the msgcontent key is always present in
		// the body.
		if (mContent == null) {
			mContent = "";
		}
		
		mSendJsonObject.put("msgtype", mTeamMsgType.getValue());
		mSendJsonObject.put("toteamid", mToTeamID);
		mSendJsonObject.put("msgcontent", mContent);
		// The notification text starts with the sender's custom user ID. Message types not listed
		// below get no apnstext, only a warning.
		if (mNeedAPNS) {
			// NormalFileText shares the group-message wording with Normal.
			if (mTeamMsgType == TeamMsgType.Normal || mTeamMsgType == TeamMsgType.NormalFileText) {
				mSendJsonObject.put("apnstext", IMMyself.getCustomUserID() + " 发来一条群消息");
			}
			else if (mTeamMsgType == TeamMsgType.Photo) {
				mSendJsonObject.put("apnstext", IMMyself.getCustomUserID() + " 发来一条图片消息");
			}
			else if (mTeamMsgType == TeamMsgType.Audio) {
				mSendJsonObject.put("apnstext", IMMyself.getCustomUserID() + " 发来一条语音消息");
			}
			else {
				DTLog.w("mTeamMsgType=" + mTeamMsgType);
			}
		}
	}

	/**
	 * The reply's msgid and sendtime are read by the caller.
	 */
	@Override
	public void onRecv(JSONObject recvJsonObject) throws JSONException {
		
	}
}
