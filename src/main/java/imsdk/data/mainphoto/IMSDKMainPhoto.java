/*
 * Public facade for head photos: each method forwards its arguments unchanged to IMSDKMainPhoto2,
 * so timeouts, caching and listener calls are all handled there, while the listener interface that
 * requests report to is declared here.
 */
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
		// A null listener or a non-positive timeout is passed on as it is; how such values are
		// treated is decided by IMSDKMainPhoto2.
		IMSDKMainPhoto2.request(customUserID, timeoutInterval, l);
	}

	/**
	 * 上传自己的头像
	 * @param bitmap - 头像
	 * @param timeoutInterval - 超时时间，单位：秒
	 * @param l - 上传的事件回调
	 */
	public static void upload(Bitmap bitmap, long timeoutInterval, IMMyself.OnActionProgressListener l)
	{
		IMSDKMainPhoto2.upload(bitmap, timeoutInterval, l);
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
