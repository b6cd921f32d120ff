package imsdk.data.localchatmessagehistory;

import am.imsdk.a2.IMMyselfLocalGroupChatMessageHistory2;

import imsdk.data.recentgroups.IMGroupChatMessage;

/**
 * 本地群聊聊天记录类，该类用来获取在本机已存储的聊天记录
 */
public final class IMMyselfLocalGroupChatMessageHistory
{
	/**
	 * 获取指定index的群组聊天记录<br>
	 * 例如，调用此方法时，指定的index为0，则会加载最新的一条聊天记录<br>
	 * 可循环调用此方法来加载下一条聊天记录，但index自增，例如{@code 0 1 2 3...}
	 * @param groupID - 群组ID
	 * @param index - 消息的index
	 * @return - IMGroupChatMessage类型对象，用来表示一条群组聊天消息
	 */
	public static IMGroupChatMessage getChatMessage(String groupID, int index)
	{
		// Every method delegates to IMMyselfLocalGroupChatMessageHistory2 with no checks here.
		// Index order and out-of-range handling are decided there.
		return IMMyselfLocalGroupChatMessageHistory2.getChatMessage(groupID, index);
	}

	/**
	 * 获取最后一条聊天记录
	 * @param groupID - 群组ID
	 * @return - IMGroupChatMessage类型对象，用来表示一条群组聊天消息
	 */
	public static IMGroupChatMessage getLastChatMessage(String groupID)
	{
		return IMMyselfLocalGroupChatMessageHistory2.getLastChatMessage(groupID);
	}

	/**
	 * 获取该群组的所有聊天记录的条数
	 * @param groupID - 群组ID
	 * @return - 聊天记录的条数
	 */
	public static long getChatMessageCount(String groupID)
	{
		// The count is a long, but getChatMessage takes an int index, so messages past
		// Integer.MAX_VALUE cannot be reached by index.
		return IMMyselfLocalGroupChatMessageHistory2.getChatMessageCount(groupID);
	}

	/**
	 * 移除并清空该群组的所有聊天记录
	 * @param groupID - 群组ID
	 */
	public static void removeAllChatMessage(String groupID)
	{
		IMMyselfLocalGroupChatMessageHistory2.removeAllChatMessage(groupID);
	}

}
