package imsdk.data.relations;

import am.imsdk.a2.IMMyselfRelations2;

import imsdk.data.IMMyself;
import imsdk.data.IMSDK;

import java.util.ArrayList;

/**
 * 用户关系类，该类提供用户间的关系处理
 */
public final class IMMyselfRelations
{
	/**
	 * 判断此类是否已初始化，如果已初始化，则可以使用此类的其它方法，否则不可以使用
	 * <br>建议在调用用户关系方法前通过此方法检查此类的初始化状态
	 * @return - 是否已初始化
	 */
	public static boolean isInitialized()
	{
		// Every method here forwards to IMMyselfRelations2. This class keeps no state and adds no
		// argument checks.
		return IMMyselfRelations2.isInitialized();
	}

	/**
	 * 设置该类进行初始化时的事件回调
	 * @param l - 类初始化事件回调
	 */
	public static void setOnInitializedListener(IMMyself.OnInitializedListener l)
	{
		IMMyselfRelations2.setOnInitializedListener(l);
	}

	/**
	 * 设置当好友列表数据发生变化时的回调
	 * @param l - 好友列表数据变化时的事件回调
	 */
	public static void setOnFriendsListDataChangedListener(IMSDK.OnDataChangedListener l)
	{
		// Friends-list, blacklist and general data-change listeners are registered through three
		// separate setters.
		IMMyselfRelations2.setOnFriendsListDataChangedListener(l);
	}

	/**
	 * 设置当黑名单数据发生变化时的回调
	 * @param l - 黑名单数据变化时的事件回调
	 */
	public static void setOnBlacklistDataChangedListener(IMSDK.OnDataChangedListener l)
	{
		IMMyselfRelations2.setOnBlacklistDataChangedListener(l);
	}

	/**
	 * 设置当数据发生变化时的回调
	 * @param l - 数据变化时的事件回调
	 */
	public static void setOnDataChangedListener(IMSDK.OnDataChangedListener l)
	{
		IMMyselfRelations2.setOnDataChangedListener(l);
	}

	/**
	 * 关系处理事件回调接口
	 */
	public interface OnRelationsEventListener
	{
		/**
		 * 类初始化完成后的事件回调
		 */
		public void onInitialized();

		/**
		 * 当收到别的用户对自己的好友请求时的事件回调
		 * @param fromCustomUserID - 对方ID
		 * @param greetings - 对方申请添加好友所发送的留言
		 * @param sendTime - 发送时间
		 */
		public void onReceiveFriendRequest(String fromCustomUserID, String greetings, long sendTime);

		/**
		 * 当收到别的用户对自己的好友请求进行同意的回应时的事件回调
		 * @param fromCustomUserID - 对方ID
		 * @param sendTime - 发送时间
		 */
		public void onReceiveAgreeToFriendRequest(String fromCustomUserID, long sendTime);

		/**
		 * 当收到别的用户对自己的好友请求进行拒绝的回应时的事件回调
		 * @param reason - 对方拒绝添加好友所发送的拒绝原因
		 * @param fromCustomUserID - 对方ID
		 * @param sendTime - 发送时间
		 */
		public void onReceiveRejectToFriendRequest(String reason, String fromCustomUserID, long sendTime);

		/**
		 * 与某用户构建好友关系后的事件回调
		 * @param customUserID - 对方ID
		 * @param sendTime - 发送时间
		 */
		public void onBuildFriendshipWithUser(String customUserID, long sendTime);
	}

	/**
	 * 设置关系处理事件回调
	 * @param l - 关系处理事件回调
	 */
	public static void setOnRelationsEventListener(OnRelationsEventListener l)
	{
		// This listener has its own onInitialized, separate from the one set through
		// setOnInitializedListener.
		IMMyselfRelations2.setOnRelationsEventListener(l);
	}

	/**
	 * 获取好友列表
	 * @return - 好友列表
	 */
	public static ArrayList<String> getFriendsList()
	{
		// The list is returned exactly as IMMyselfRelations2 gives it. This wrapper makes no copy.
		return IMMyselfRelations2.getFriendsList();
	}

	/**
	 * 获取黑名单
	 * @return - 黑名单
	 */
	public static ArrayList<String> getBlacklist()
	{
		return IMMyselfRelations2.getBlacklist();
	}

	/**
	 * 根据用户ID判断该用户是否在好友列表中
	 * @param customUserID - 用户ID
	 * @return - 返回是否在好友列表中的判断
	 */
	public static boolean isMyFriend(String customUserID)
	{
		return IMMyselfRelations2.isMyFriend(customUserID);
	}

	/**
	 * 根据用户ID判断该用户是否在黑名单中
	 * @param customUserID - 用户ID
	 * @return - 返回是否在黑名单中的判断
	 */
	public static boolean isMyBlacklistUser(String customUserID)
	{
		return IMMyselfRelations2.isMyBlacklistUser(customUserID);
	}

	/**
	 * 向指定用户发送好友请求，发送后需等待对方的答复
	 * @param text - 申请加为好友时的留言
	 * @param toCustomUserID - 接收请求的用户ID
	 * @param timeoutInterval - 超时时间，单位：秒
	 * @param l - 请求成功或失败时的事件回调，若失败，则可通过{@link #getLastError()}获取失败原因
	 */
	public static long sendFriendRequest(String text, String toCustomUserID, long timeoutInterval, IMMyself.OnActionListener l)
	{
		// The message text comes before the target ID. Both are Strings, so swapping them still
		// compiles. The returned long is passed through unchanged.
		return IMMyselfRelations2.sendFriendRequest(text, toCustomUserID, timeoutInterval, l);
	}

	/**
	 * 同意指定用户的好友请求
	 * @param fromCustomUserID - 发出请求的用户ID
	 * @param timeoutInterval - 超时时间，单位：秒
	 * @param l - 请求成功或失败时的事件回调，若失败，则可通过{@link #getLastError()}获取失败原因
	 */
	public static long agreeToFriendRequest(String fromCustomUserID, long timeoutInterval, IMMyself.OnActionListener l)
	{
		// Returns the delegate's long unchanged, as do the other request methods below.
		return IMMyselfRelations2.agreeToFriendRequest(fromCustomUserID, timeoutInterval, l);
	}

	/**
	 * 对某用户的好友请求进行拒绝并回复对方
	 * @param reason - 拒绝添加好友时的留言
	 * @param fromCustomUserID - 发出请求的用户ID
	 * @param timeoutInterval - 超时时间，单位：秒
	 * @param l - 请求成功或失败时的事件回调，若失败，则可通过{@link #getLastError()}获取失败原因
	 */
	public static long rejectToFriendRequest(String reason, String fromCustomUserID, long timeoutInterval, IMMyself.OnActionListener l)
	{
		// The reason comes before the requester's ID, matching onReceiveRejectToFriendRequest.
		// Both are Strings, so a swap compiles silently.
		return IMMyselfRelations2.rejectToFriendRequest(reason, fromCustomUserID, timeoutInterval, l);
	}

	/**
	 * 从好友列表中删除某用户
	 * @param customUserID - 要从自己好友列表中删除的用户ID
	 * @param timeoutInterval - 超时时间，单位：秒
	 * @param l - 请求成功或失败时的事件回调，若失败，则可通过{@link #getLastError()}获取失败原因
	 */
	public static long removeUserFromFriendsList(String customUserID, long timeoutInterval, IMMyself.OnActionListener l)
	{
		// Removing a friend and blacklisting a user are separate requests, each with its own
		// timeout and callback.
		return IMMyselfRelations2.removeUserFromFriendsList(customUserID, timeoutInterval, l);
	}

	/**
	 * 把某用户拉入黑名单
	 * @param customUserID - 要加入到自己黑名单中的用户ID
	 * @param timeoutInterval - 超时时间，单位：秒
	 * @param l - 请求成功或失败时的事件回调，若失败，则可通过{@link #getLastError()}获取失败原因
	 */
	public static long moveUserToBlacklist(String customUserID, long timeoutInterval, IMMyself.OnActionListener l)
	{
		return IMMyselfRelations2.moveUserToBlacklist(customUserID, timeoutInterval, l);
	}

	/**
	 * 从黑名单移除指定用户
	 * @param customUserID - 要从自己的黑名单中移除的用户ID
	 * @param timeoutInterval - 超时时间，单位：秒
	 * @param l - 请求成功或失败时的事件回调，若失败，则可通过{@link #getLastError()}获取失败原因
	 */
	public static long removeUserFromBlacklist(String customUserID, long timeoutInterval, IMMyself.OnActionListener l)
	{
		return IMMyselfRelations2.removeUserFromBlacklist(customUserID, timeoutInterval, l);
	}

	/**
	 * 获取错误信息，若请求被异常中断或失败，则会返回描述错误的字符串
	 * @return - 错误信息
	 */
	public static String getLastError()
	{
		return IMMyselfRelations2.getLastError();
	}

}
