/*
 * Both methods fetch the stored history for one peer from IMUserMsgHistoriesMgr; one reads a
 * single message by index, and the other counts the history's message keys.
 */
package imsdk.data.localchatmessagehistory;

import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.im.IMUserMsgHistoriesMgr;
import am.imsdk.t.DTLog;

/**
 * 本地单聊聊天记录类，该类用来获取在本机已存储的与某用户的聊天记录
 */
public final class IMMyselfLocalChatMessageHistory
{
	/**
	 * 获取指定index的聊天记录, 0 为最新的一条; 超出范围时返回 null
	 * @param customUserID - 对方的用户ID
	 * @param index - 消息的index
	 */
	public static IMChatMessage getChatMessage(String customUserID, int index)
	{
		IMUserMsg userMsg = IMUserMsgHistoriesMgr.getInstance().getUserChatMsgHistory(customUserID).getUserMsg(index);
		// An unknown index is logged as a warning and reported as null rather than thrown.
		if (userMsg == null) {
			DTLog.w("userMsg == null , customUserID=" + customUserID + " index=" + index);
			return null;
		}
		return userMsg.getUserChatMessage();
	}

	/**
	 * 获取与该用户的所有聊天记录的条数
	 */
	public static long getChatMessageCount(String customUserID)
	{
		return IMUserMsgHistoriesMgr.getInstance().getUserChatMsgHistory(customUserID).getAryUserMsgKeys().size();
	}
}
