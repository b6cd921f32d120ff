/*
 * Fetches and uploads main photos. A request runs in two steps: IMActionRequestUserInfo refreshes
 * the user's base info, then requestPhoto reads the file ID and either uses a bitmap already held
 * by IMImagesMgr or downloads it with IMActionDownloadImage2. Both steps share one timeout, and
 * the download gets whatever time the first step left. Failures caused by bad input are posted to
 * the handler, so they arrive after request returns.
 */
package am.imsdk.a2;

import am.dtlib.model.a.base.DTAppEnv;
import am.imsdk.action.IMAction;
import am.imsdk.action.fileserver.IMActionDownloadImage2;
import am.imsdk.action.photo.IMActionUserUploadMainPhoto;
import am.imsdk.action.user.IMActionRequestUserInfo;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.serverfile.image.IMImagePhoto;
import am.imsdk.model.serverfile.image.IMImagesMgr;
import am.imsdk.model.userinfo.IMPrivateUserInfo;
import am.imsdk.model.userinfo.IMUsersMgr;

import android.graphics.Bitmap;

import imsdk.data.IMMyself;
import imsdk.data.mainphoto.IMSDKMainPhoto;

import java.util.ArrayList;

/**
 * Main photos: the file ID is key "p" of a user's base info. A request fetches the base info from
 * the server, then the photo through the file server unless it is already on disk; an upload
 * runs IMActionUserUploadMainPhoto. Progress is passed on as a fraction from 0 to 1.
 */
public final class IMSDKMainPhoto2 {
	
	/**
	 * The file ID from the base info known on this device; "" when there is none.
	 */
	public static String getFileID(String customUserID) {
		if (!IMParamJudge.isCustomUserIDLegal(customUserID)) {
			return "";
		}
		// Looked up by custom user ID directly, without first turning it into a UID.
		IMPrivateUserInfo userInfo = IMUsersMgr.getInstance().getUserInfo(customUserID);
		if (userInfo == null) {
			return "";
		}
		return userInfo.getMainPhotoFileID();
	}
	
	/**
	 * Succeeds with (null, null) when the user has no main photo. The whole request shares the
	 * timeout.
	 */
	public static void request(final String customUserID, long timeoutInterval,
			final IMSDKMainPhoto.OnBitmapRequestProgressListener l) {
		if (!IMParamJudge.isCustomUserIDLegal(customUserID)) {
			failLater(l, IMParamJudge.getLastError());
			return;
		}
		
		final IMActionRequestUserInfo action = new IMActionRequestUserInfo();
		action.cidList = new ArrayList<String>();
		action.cidList.add(customUserID);
		// The full time budget goes to the first step; the download only gets what is left.
		action.mTimeoutInterval = timeoutInterval;
		action.mOnActionFailedEndListener = new IMAction.OnActionFailedEndListener() {
			@Override
			public void onActionFailedEnd(String error) {
				if (l != null) {
					l.onFailure(error);
				}
			}
		};
		action.mOnActionDoneEndListener = new IMAction.OnActionDoneEndListener() {
			@Override
			public void onActionDoneEnd() {
				// Remaining time = begin + timeout − now, all in seconds. For example, a request
				// begun at 1000 with a timeout of 30 that finishes at 1012 leaves 18 seconds for
				// the download.
				requestPhoto(customUserID, action.mBeginTime + action.mTimeoutInterval
						- System.currentTimeMillis() / 1000, l);
			}
		};
		action.begin();
	}
	
	private static void requestPhoto(String customUserID, long timeoutInterval,
			final IMSDKMainPhoto.OnBitmapRequestProgressListener l) {
		String fileID = getFileID(customUserID);
		// An empty file ID means the user has no main photo, and that counts as success.
		if (fileID.length() == 0) {
			if (l != null) {
				l.onSuccess(null, null);
			}
			return;
		}
		
		IMImagePhoto photo = IMImagesMgr.getInstance().getPhoto(fileID);
		// A bitmap that is already loaded is returned without a download.
		if (photo.getBitmap() != null) {
			if (l != null) {
				l.onSuccess(photo.getBitmap(), photo.getBuffer());
			}
			return;
		}
		
		final IMActionDownloadImage2 action = new IMActionDownloadImage2();
		action.mFileID = fileID;
		// At least one second is left for the download, even when the first step used up the rest.
		action.mTimeoutInterval = Math.max(timeoutInterval, 1);
		action.mOnActionPartiallyDoneListener = new IMAction.OnActionPartiallyDoneListener() {
			@Override
			public void onActionPartiallyDone(double percentage) {
				if (l != null) {
					// The action reports progress from 0 to 100; for example, 45 becomes 0.45.
					l.onProgress(percentage / 100);
				}
			}
		};
		action.mOnActionFailedEndListener = new IMAction.OnActionFailedEndListener() {
			@Override
			public void onActionFailedEnd(String error) {
				if (l != null) {
					l.onFailure(error);
				}
			}
		};
		action.mOnActionDoneEndListener = new IMAction.OnActionDoneEndListener() {
			@Override
			public void onActionDoneEnd() {
				// The bytes arrived but are not an image.
				if (action.mBitmap == null) {
					if (l != null) {
						l.onFailure("IMSDK Error");
					}
					return;
				}
				if (l != null) {
					l.onSuccess(action.mBitmap, action.mBuffer);
				}
			}
		};
		action.begin();
	}
	
	/**
	 * Uploads the bitmap as JPEG and makes it the logged-in user's main photo. A non-positive
	 * timeout leaves the action's own.
	 */
	public static void upload(Bitmap bitmap, long timeoutInterval, final IMMyself.OnActionProgressListener l) {
		IMActionUserUploadMainPhoto action = new IMActionUserUploadMainPhoto();
		action.mBitmap = bitmap;
		// A non-positive timeout keeps the action's default.
		if (timeoutInterval > 0) {
			action.mTimeoutInterval = timeoutInterval;
		}
		action.mOnActionPartiallyDoneListener = new IMAction.OnActionPartiallyDoneListener() {
			@Override
			public void onActionPartiallyDone(double percentage) {
				if (l != null) {
					// Scaled the same way as the download, from 0–100 to 0–1.
					l.onProgress(percentage / 100);
				}
			}
		};
		action.mOnActionFailedEndListener = new IMAction.OnActionFailedEndListener() {
			@Override
			public void onActionFailedEnd(String error) {
				if (l != null) {
					l.onFailure(error);
				}
			}
		};
		action.mOnActionDoneEndListener = new IMAction.OnActionDoneEndListener() {
			@Override
			public void onActionDoneEnd() {
				if (l != null) {
					l.onSuccess();
				}
			}
		};
		action.begin();
	}
	
	/**
	 * Posted so the failure arrives after request has returned.
	 */
	private static void failLater(final IMSDKMainPhoto.OnBitmapRequestProgressListener l, final String error) {
		if (l == null) {
			return;
		}
		DTAppEnv.getHandler().post(new Runnable() {
			public void run() {
				l.onFailure(error);
			}
		});
	}
}
