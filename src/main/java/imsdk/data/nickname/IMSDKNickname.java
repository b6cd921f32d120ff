package imsdk.data.nickname;

import am.imsdk.a2.IMSDKNickname2;

import imsdk.data.IMMyself;

/**
 * 用户当前的昵称类，它通过向服务器发送请求及处理回调来获取及修改用户昵称
 */
public final class IMSDKNickname
{
	/**
	 * 判断此类是否已初始化，如果已初始化，则可以使用此类的其它方法，否则不可以使用
	 * <br>建议在调用用户昵称相关方法前通过此方法检查此类的初始化状态
	 * @return - 是否已初始化
	 */
	public static boolean isInitialized()
	{
		// This class only forwards to IMSDKNickname2 and holds no state of its own.
		return IMSDKNickname2.isInitialized();
	}

	/**
	 * 设置该类进行初始化时的事件回调
	 * @param l - 类初始化事件回调
	 */
	public static void setOnInitializedListener(IMMyself.OnInitializedListener l)
	{
		IMSDKNickname2.setOnInitializedListener(l);
	}

	/**
	 * 获取自己的昵称
	 * @return - 自己的昵称
	 */
	public static String get()
	{
		// Same lookup as get(String), keyed by IMMyself.getCustomUserID() at call time, so it
		// follows whichever user is current.
		return IMSDKNickname2.get(IMMyself.getCustomUserID());
	}

	/**
	 * 根据指定用户ID获取对应的用户自定义昵称
	 * @param customUserID - 用户ID
	 * @return - 指定ID对应的用户自定义昵称
	 */
	public static String get(String customUserID)
	{
		return IMSDKNickname2.get(customUserID);
	}

	/**
	 * 向服务器请求用户昵称
	 * @param customUserID - 要获取的用户ID
	 * @param timeoutInterval - 超时时间，单位：秒
	 * @param l - 请求成功或失败时的事件回调，若失败，则可通过{@link #getLastError()}获取失败原因
	 */
	public static void request(String customUserID, long timeoutInterval, IMMyself.OnActionResultListener l)
	{
		IMSDKNickname2.request(customUserID, timeoutInterval, l);
	}

	/**
	 * 向服务器请求自己的用户昵称
	 * @param timeoutInterval - 超时时间，单位：秒
	 * @param l - 请求成功或失败时的事件回调，若失败，则可通过{@link #getLastError()}获取失败原因
	 */
	public static void request(long timeoutInterval, IMMyself.OnActionResultListener l)
	{
		// Reads the current user's ID when called, not when the reply arrives.
		IMSDKNickname2.request(IMMyself.getCustomUserID(), timeoutInterval, l);
	}

	/**
	 * 向服务器提交用户昵称
	 * @param nickname - 要提交的用户昵称
	 * @param timeoutInterval - 超时时间，单位：秒
	 * @param l - 请求成功或失败时的事件回调，若失败，则可通过{@link #getLastError()}获取失败原因
	 */
	public static void commit(String nickname, long timeoutInterval, IMMyself.OnActionListener l)
	{
		// commit takes an OnActionListener while request takes an OnActionResultListener, so one
		// callback object cannot serve both unless it implements both.
		IMSDKNickname2.commit(nickname, timeoutInterval, l);
	}

	/**
	 * 获取错误信息，若请求被异常中断或失败，则会返回描述错误的字符串
	 * @return - 错误信息
	 */
	public static String getLastError()
	{
		return IMSDKNickname2.getLastError();
	}

}
