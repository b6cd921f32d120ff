/*
 * Builds the one-to-one message request, command value 30000 + 101 = 30101, from the target UID,
 * message type and content; when mNeedApns is set it also adds an "apnstext" line naming the
 * sender, chosen by message type.
 */
package am.imsdk.aacmd.im;

import am.dtlib.model.c.socket.DTCmd;
import am.imsdk.aacmd.IMCmdType;
import am.imsdk.model.amim.IMUserMsg.UserMsgType;
import am.imsdk.t.DTLog;

import imsdk.data.IMMyself;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IM 业务体系 - 发送用户消息
 */
public final class IMCmdIMSendUserMsg extends DTCmd {
	
	/**
	 * A fresh command is a Normal message with empty text and no apnstext.
	 */
	public UserMsgType mUserMsgType = UserMsgType.Normal;
	public long mToUID;
	public String mContent = "";
	public boolean mNeedApns;
	
	public IMCmdIMSendUserMsg() {
		super();
		
		mCmdTypeValue = IMCmdType.IM_CMD_IM_SEND_USER_MSG.getValue();
	}
	
	@Override
	public void initSendJsonObject() throws JSONException {
		// A zero target UID is logged and the body gets none of its fields.
		if (mToUID == 0) {
			DTLog.e("mToUID == 0");
			return;
		}
		// Null content is sent as an empty string.
		if (mContent == null) {
			mContent = "";
		}
		
		
		mSendJsonObject.put("msgtype", mUserMsgType.getValue());
		mSendJsonObject.put("touid", mToUID);
		mSendJsonObject.put("msgcontent", mContent);
		// Each listed type gets the sender's custom user ID plus a fixed phrase, e.g. a Photo
		// message gives "<id> 发来一条图片消息"; any other type only logs a warning and sends no apnstext.
		if (mNeedApns) {
			if (mUserMsgType == UserMsgType.Normal) {
				mSendJsonObject.put("apnstext", IMMyself.getCustomUserID() + " 给您发送了一条消息");
			}
			else if (mUserMsgType == UserMsgType.IMSDKAgreeToFriendRequest) {
				mSendJsonObject.put("apnstext", IMMyself.getCustomUserID() + " 同意加您为好友");
			}
			else if (mUserMsgType == UserMsgType.IMSDKRejectToFriendRequest) {
				mSendJsonObject.put("apnstext", IMMyself.getCustomUserID() + " 拒绝加您为好友");
			}
			else if (mUserMsgType == UserMsgType.IMSDKFriendRequest) {
				mSendJsonObject.put("apnstext", IMMyself.getCustomUserID() + " 请求加您为好友");
			}
			else if (mUserMsgType == UserMsgType.Photo) {
				mSendJsonObject.put("apnstext", IMMyself.getCustomUserID() + " 发来一条图片消息");
			}
			else if (mUserMsgType == UserMsgType.Audio) {
				mSendJsonObject.put("apnstext", IMMyself.getCustomUserID() + " 发来一条语音消息");
			}
			else if (mUserMsgType == UserMsgType.Custom) {
				mSendJsonObject.put("apnstext", IMMyself.getCustomUserID() + " 发来一条自定义消息");
			}
			else if (mUserMsgType == UserMsgType.CustomViewText) {
				mSendJsonObject.put("apnstext", IMMyself.getCustomUserID() + " 发来一条自定义View消息");
			}
			else {
				DTLog.w("mUserMsgType=" + mUserMsgType);
			}
		}
	}

	@Override
	public void onRecv(JSONObject recvJsonObject) throws JSONException {
		
	}
}
