package imsdk.data.mainphoto;

import am.imsdk.a2.IMSDKMainPhoto2;

import android.graphics.Bitmap;

import imsdk.data.IMMyself;

/**
 * 用户头像类，它通过向服务器发送请求及处理回调来获取及上传用户头像
 */
public final class IMSDKMainPhoto
{
	/**
	 * 判断此类是否已初始化，如果已初始化，则可以使用此类的其它方法，否则不可以使用
	 * @return - 是否已初始化
	 */
	public static boolean isInitialized()
	{
		// This class only forwards to IMSDKMainPhoto2 and holds no state of its own.
		return IMSDKMainPhoto2.isInitialized();
	}

	/**
	 * 设置该类进行初始化时的事件回调
	 * @param l - 类初始化事件回调
	 */
	public static void setOnInitializedListener(IMMyself.OnInitializedListener l)
	{
		IMSDKMainPhoto2.setOnInitializedListener(l);
	}

	/**
	 * 获取本地缓存中指定用户的头像
	 * @param customUserID - 用户ID
	 * @return - 头像，本地没有时返回null
	 */
	public static Bitmap get(String customUserID)
	{
		return IMSDKMainPhoto2.get(customUserID);
	}

	/**
	 * 获取本地缓存中指定用户头像的文件ID
	 * @param customUserID - 用户ID
	 * @return - 头像的文件ID，没有时返回空字符串
	 */
	public static String getFileID(String customUserID)
	{
		return IMSDKMainPhoto2.getFileID(customUserID);
	}

	/**
	 * 向服务器请求指定用户的头像
	 * @param customUserID - 要获取的用户ID
	 * @param timeoutInterval - 超时时间，单位：秒
	 * @param l - 请求的事件回调，用户没有头像时以null回调成功
	 */
	public static void request(String customUserID, long timeoutInterval, OnBitmapRequestProgressListener l)
	{
		IMSDKMainPhoto2.request(customUserID, timeoutInterval, l);
	}

	/**
	 * 上传自己的头像
	 * @param bitmap - 头像
	 * @param timeoutInterval - 超时时间，单位：秒
	 * @param l - 上传的事件回调，若失败，则可通过{@link #getLastError()}获取失败原因
	 */
	public static void upload(Bitmap bitmap, long timeoutInterval, IMMyself.OnActionProgressListener l)
	{
		IMSDKMainPhoto2.upload(bitmap, timeoutInterval, l);
	}

	/**
	 * 获取错误信息，若请求被异常中断或失败，则会返回描述错误的字符串
	 * @return - 错误信息
	 */
	public static String getLastError()
	{
		return IMSDKMainPhoto2.getLastError();
	}

	/**
	 * 请求头像的事件回调
	 */
	public interface OnBitmapRequestProgressListener
	{
		/**
		 * 下载头像时重复调用
		 * @param progress - 进度，0到1
		 */
		void onProgress(double progress);

		/**
		 * 请求成功时调用
		 * @param mainPhoto - 头像，用户没有头像时为null
		 * @param imageBuffer - 头像的图片数据，用户没有头像时为null
		 */
		void onSuccess(Bitmap mainPhoto, byte[] imageBuffer);

		/**
		 * 请求失败时调用
		 * @param error - 失败原因
		 */
		void onFailure(String error);
	}
}
