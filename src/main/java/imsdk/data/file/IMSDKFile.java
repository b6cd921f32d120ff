package imsdk.data.file;

import am.imsdk.a2.IMSDKFile2;

/**
 * 提供对于文件的上传、下载等
 */
public class IMSDKFile {
	
	/**
	 * The whole file is passed in memory as one byte array. The resulting fileId arrives through
	 * onSuccess, not as a return value.
	 */
	public static void upload(byte[] fileByteArr, onUploadFileListener l) {
		IMSDKFile2.upload(fileByteArr, l);
	}
	
	/**
	 * Use the fileId returned by upload. Content comes back as a byte array in onSuccess.
	 */
	public static void downloadFile(String fileId, onDownloadFileListener l) {
		IMSDKFile2.downloadFile(fileId, l);
	}
	
	/**
	 * 文件上传的监听器
	 */
	public interface onUploadFileListener {
		/**
		 * 文件上传成功时调用
		 * @param fileId 服务器返回的文件ID
		 */
		void onSuccess(String fileId);
		/**
		 * 文件正在上传时重复调用
		 * @param percent 返回上传的百分比
		 */
		void onProgress(double percent);
		/**
		 * 文件上传失败时调用
		 * @param errorCode 错误码
		 * @param errorMessage 错误信息
		 */
		void onFailure(int errorCode, String errorMessage);
	}
	
	/**
	 * 文件下载的监听器
	 */
	public interface onDownloadFileListener {
		/**
		 * 文件下载成功时调用
		 * @param fileByteArr 返回文件的byte数组
		 */
		void onSuccess(byte[] fileByteArr);
		/**
		 * 文件正在下载时重复调用
		 * @param percent 返回下载的百分比
		 */
		void onProgress(double percent);
		/**
		 * 文件下载失败时调用
		 * @param errorCode 错误码
		 * @param errorMessage 错误信息
		 */
		void onFailure(int errorCode, String errorMessage);
	}

}
