/*
 * Wraps one group message and gives read-only access to its sender, group ID, group name, display
 * text, send times, status and direction. Each accessor first checks the wrapped message. If it is
 * null, the accessor logs an error and returns a fallback ("", 0, SUCCESS or false) instead of
 * throwing. The group name is not stored in the message; it is looked up through the group info
 * store on every call.
 */
package imsdk.data.recentgroups;

import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.t.DTLog;

import imsdk.data.group.IMGroupInfo;
import imsdk.data.group.IMSDKGroup;

/**
 * 用来表示一条群组消息
 */
public final class IMGroupChatMessage
{
	/**
	 * May be null; every getter checks it before delegating.
	 */
	private IMTeamMsg mTeamMsg;

	public IMGroupChatMessage(IMTeamMsg teamMsg)
	{
		mTeamMsg = teamMsg;
	}

	/**
	 * 获取发送者ID
	 * @return - 发送者ID
	 */
	public String getFromCustomUserID()
	{
		if (mTeamMsg == null)
		{
			DTLog.e("mTeamMsg == null");
			return "";
		}

		return mTeamMsg.getFromCustomUserID();
	}

	/**
	 * 获取群组ID
	 * @return - 群组ID
	 */
	public String getGroupID()
	{
		if (mTeamMsg == null)
		{
			DTLog.e("mTeamMsg == null");
			return "";
		}

		// The numeric team ID is turned into its decimal string form.
		return String.valueOf(mTeamMsg.getTeamID());
	}

	/**
	 * 获取群组名称<br>
	 * 若获取失败则返回空字符串
	 * @return - 群组名称
	 */
	public String getGroupName()
	{
		if (mTeamMsg == null)
		{
			DTLog.e("mTeamMsg == null");
			return "";
		}

		// The lookup key comes from getGroupID() on the wrapped message, a different accessor from
		// the getTeamID() used by this class's getGroupID().
		IMGroupInfo groupinfo = IMSDKGroup.getGroupInfo(mTeamMsg.getGroupID());
		if (groupinfo == null)
		{
			// An unknown group yields "" rather than null.
			return "";
		}

		return groupinfo.getGroupName();
	}

	/**
	 * 获取消息文本<br>
	 * 默认显示为"语音消息"、"图片消息"
	 * @return - 消息文本
	 */
	public String getText()
	{
		if (mTeamMsg == null)
		{
			DTLog.e("mTeamMsg == null");
			return "";
		}

		// Audio and photo messages return fixed labels instead of their content; every other type
		// falls through to the raw content below.
		if (mTeamMsg.getTeamMsgType() == IMTeamMsg.TeamMsgType.Audio)
		{
			return "语音消息";
		}
		else if (mTeamMsg.getTeamMsgType() == IMTeamMsg.TeamMsgType.Photo)
		{
			return "图片消息";
		}

		return mTeamMsg.getContent();
	}

	/**
	 * 获取客户端发送时间
	 * @return - 客户端发送时间
	 */
	public long getClientSendTime()
	{
		if (mTeamMsg == null)
		{
			DTLog.e("mTeamMsg == null");
			return 0;
		}

		return mTeamMsg.getClientSendTime();
	}

	/**
	 * 获取服务器发送时间
	 * @return - 服务器发送时间
	 */
	public long getServerSendTime()
	{
		if (mTeamMsg == null)
		{
			DTLog.e("mTeamMsg == null");
			return 0;
		}

		return mTeamMsg.getServerSendTime();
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
	public int getStatus()
	{
		if (mTeamMsg == null)
		{
			DTLog.e("mTeamMsg == null");
			// A missing message reads as sent rather than failed. This method is named getStatus,
			// whereas the user-message wrapper uses getState.
			return SUCCESS;
		}

		return mTeamMsg.getStatus();
	}

	/**
	 * 是否是收到的消息
	 * @return - 是否是收到的消息
	 */
	public boolean isReceivedMessage()
	{
		if (mTeamMsg == null)
		{
			DTLog.e("mTeamMsg == null");
			return false;
		}

		return mTeamMsg.isRecv();
	}

}
