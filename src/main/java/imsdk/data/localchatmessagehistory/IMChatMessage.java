/*
 * Wraps one user message and gives read-only access to its sender, recipient, display text, send
 * times, state, direction, ID and attachment ID. Each accessor first checks the wrapped message.
 * If it is null, the accessor logs an error and returns a fallback instead of throwing: "" for
 * strings, 0 for numbers, SUCCESS for state, false for direction, and null for the attachment ID.
 * The message is set once in the constructor and never replaced.
 */
package imsdk.data.localchatmessagehistory;

import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.t.DTLog;

/**
 * 用来表示一条聊天消息
 */
public final class IMChatMessage
{
	/**
	 * May be null; every getter checks it before delegating.
	 */
	private IMUserMsg mUserMsg;

	public IMChatMessage(IMUserMsg userMsg)
	{
		// A null message is accepted here and handled later by each getter.
		mUserMsg = userMsg;
	}

	/**
	 * 获取发送者ID
	 * @return - 发送者ID
	 */
	public String getFromCustomUserID()
	{
		if (mUserMsg == null)
		{
			DTLog.e("mUserMsg == null");
			return "";
		}

		return mUserMsg.getFromCustomUserID();
	}

	/**
	 * 获取接收者ID
	 * @return - 接收者ID
	 */
	public String getToCustomUserID()
	{
		if (mUserMsg == null)
		{
			DTLog.e("mUserMsg == null");
			return "";
		}

		return mUserMsg.getToCustomUserID();
	}

	/**
	 * 获取消息文本<br>
	 * 默认显示为"语音消息"、"图片消息"
	 * @return - 消息文本
	 */
	public String getText()
	{
		if (mUserMsg == null)
		{
			DTLog.e("mUserMsg == null");
			return "";
		}

		// Audio and photo messages return fixed labels instead of their content; every other type
		// falls through to the raw content below.
		if (mUserMsg.getUserMsgType() == IMUserMsg.UserMsgType.Audio)
		{
			return "语音消息";
		}
		else if (mUserMsg.getUserMsgType() == IMUserMsg.UserMsgType.Photo)
		{
			return "图片消息";
		}

		return mUserMsg.getContent();
	}

	/**
	 * 获取客户端发送时间
	 * @return - 客户端发送时间
	 */
	public long getClientSendTime()
	{
		if (mUserMsg == null)
		{
			DTLog.e("mUserMsg == null");
			return 0;
		}

		return mUserMsg.getClientSendTime();
	}

	/**
	 * 获取服务器发送时间
	 * @return - 服务器发送时间
	 */
	public long getServerSendTime()
	{
		if (mUserMsg == null)
		{
			DTLog.e("mUserMsg == null");
			return 0;
		}

		return mUserMsg.getServerSendTime();
	}

	/**
	 * 消息发送失败
	 */
	public static final int FAILURE = -1;

	/**
	 * 消息发送成功
	 */
	public static final int SUCCESS = 0;

	/**
	 * 消息正在发送或接收中
	 */
	public static final int SENDING_OR_RECVING = 1;

	/**
	 * 获取消息当前状态<br>
	 * <b>返回值可为</b><br>
	 * {@link #SUCCESS} - 消息发送成功<br>
	 * {@link #FAILURE} - 消息发送失败<br>
	 * {@link #SENDING_OR_RECVING} - 消息正在发送或接收中<br>
	 * <br>说明：接收消息不会出现发送失败的情形，如果上次应用程序退出时有消息正在发送中而未发送完成，会判定为发送失败，除接收消息以外的消息均会出现此情形，此时用户可根据具体情况进行重发或移除该消息的处理
	 * @return - 消息状态
	 */
	public int getState()
	{
		if (mUserMsg == null)
		{
			DTLog.e("mUserMsg == null");
			// A missing message reads as sent rather than failed.
			return SUCCESS;
		}

		// The value is passed through unchanged; it is not mapped onto the three constants here.
		return mUserMsg.getStatus();
	}

	/**
	 * 是否是收到的消息
	 * @return - 是否是收到的消息
	 */
	public boolean isReceivedMessage()
	{
		if (mUserMsg == null)
		{
			DTLog.e("mUserMsg == null");
			return false;
		}

		return mUserMsg.isRecv();
	}

	/**
	 * 获取消息的ID
	 * @return - 消息ID
	 */
	public long getMessageId()
	{
		if (mUserMsg == null)
		{
			DTLog.e("mUserMsg == null");
			return 0;
		}

		return mUserMsg.getMsgID();
	}

	/**
	 * 获取消息的附件ID
	 * @return - 附件ID，mUserMsg为空时返回null
	 */
	public String getFileId() {
		if (mUserMsg == null)
		{
			DTLog.e("mUserMsg == null");
			// This getter returns null, not "" like the other string getters, so callers must
			// null-check the result.
			return null;
		}

		return mUserMsg.getFileID();
	}

}
