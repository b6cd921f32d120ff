/*
 * Wraps file upload and download actions. Each action gets a 60-second timeout, and its failure,
 * progress and completion are passed on to an optional listener.
 */
package am.imsdk.a2;

import am.imsdk.action.IMAction;
import am.imsdk.action.fileserver.IMActionDownloadFile;
import am.imsdk.action.fileserver.IMActionUploadFile;

import imsdk.data.file.IMSDKFile;

/**
 * Uploads and downloads of whole files held in memory. Progress is passed on in percent; every
 * failure carries code 1001 with the action's error text, as the community downloads do.
 */
public class IMSDKFile2 {
	// 文件上传与下载的超时时间(秒)
	private static final long FILE_TIMEOUT = 60;
	
	public static void upload(byte[] fileByteArr, final IMSDKFile.onUploadFileListener l) {
		final IMActionUploadFile action = new IMActionUploadFile();
		action.mBuffer = fileByteArr;
		action.mTimeoutInterval = FILE_TIMEOUT;
		action.mOnActionFailedListener = new IMAction.OnActionFailedListener() {
			@Override
			public void onActionFailed(String error) {
				if (l != null) {
					// Every failure reports the same code, 1001, with the action's error text.
					l.onFailure(1001, error);
				}
			}
		};
		action.mOnActionPartiallyDoneListener = new IMAction.OnActionPartiallyDoneListener() {
			@Override
			public void onActionPartiallyDone(double percentage) {
				if (l != null) {
					l.onProgress(percentage);
				}
			}
		};
		action.mOnActionDoneEndListener = new IMAction.OnActionDoneEndListener() {
			@Override
			public void onActionDoneEnd() {
				if (l != null) {
					// The file ID is read once the upload has ended, and is then passed to the
					// caller.
					l.onSuccess(action.mFileID);
				}
			}
		};
		action.begin();
	}
	
	public static void downloadFile(String fileId, final IMSDKFile.onDownloadFileListener l) {
		final IMActionDownloadFile action = new IMActionDownloadFile();
		action.mFileID = fileId;
		action.mTimeoutInterval = FILE_TIMEOUT;
		action.mOnActionFailedListener = new IMAction.OnActionFailedListener() {
			@Override
			public void onActionFailed(String error) {
				if (l != null) {
					l.onFailure(1001, error);
				}
			}
		};
		action.mOnActionPartiallyDoneListener = new IMAction.OnActionPartiallyDoneListener() {
			@Override
			public void onActionPartiallyDone(double percentage) {
				if (l != null) {
					l.onProgress(percentage);
				}
			}
		};
		action.mOnActionDoneEndListener = new IMAction.OnActionDoneEndListener() {
			@Override
			public void onActionDoneEnd() {
				if (l != null) {
					// The whole downloaded file is handed over as one byte array.
					l.onSuccess(action.mBuffer);
				}
			}
		};
		action.begin();
	}
}
