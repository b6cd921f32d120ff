/*
 * displayBmp first looks in CacheManager, trying the asked size and then the file with no size. On
 * a miss it records the view against the file ID in mWaitingViews and starts an
 * IMActionDownloadImage2, unless mDownloadingFileIDs already holds that ID. When the action ends,
 * showInWaitingViews gives the bitmap to every view whose last asked ID is still that one, and
 * drops those entries. A failed download only frees the ID, so the next displayBmp for it starts a
 * new download.
 */
package imsdk.ui.cache;

import am.imsdk.action.IMAction;
import am.imsdk.action.fileserver.IMActionDownloadImage2;
import am.imsdk.cache.CacheManager;
import am.imsdk.t.DTLog;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shows a server image, by file ID, in an ImageView: from the local cache when it is there,
 * otherwise after downloading it at the asked size. Rows of a list are recycled, so a view only
 * gets the image it asked for last; one file is downloaded once however many views wait for it.
 */
public final class ImageDisplayer {
	/**
	 * Volatile so the double-checked lock in getInstance never hands out a half-built instance.
	 */
	private static volatile ImageDisplayer sSingleton;

	/** The file ID each view waits for; weak, so a gone row is not kept. */
	private final Map<ImageView, String> mWaitingViews = new WeakHashMap<ImageView, String>();
	/**
	 * File IDs with a download under way; an ID leaves it on failure or when the action ends.
	 */
	private final HashSet<String> mDownloadingFileIDs = new HashSet<String>();

	private ImageDisplayer() {
	}

	/**
	 * The images come from the SDK's own cache and file server, so the context is not kept.
	 */
	public static ImageDisplayer getInstance(Context context) {
		if (sSingleton == null) {
			synchronized (ImageDisplayer.class) {
				if (sSingleton == null) {
					sSingleton = new ImageDisplayer();
				}
			}
		}

		return sSingleton;
	}

	/**
	 * @param imageView the view to show the image in
	 * @param fileID the image's file ID; null or empty leaves the view as it is
	 * @param width the size asked of the file server
	 * @param height the size asked of the file server
	 */
	public void displayBmp(ImageView imageView, final String fileID, final int width, final int height) {
		if (imageView == null) {
			return;
		}
		if (fileID == null || fileID.length() == 0) {
			// A view that now shows nothing must not later get an earlier file's download.
			mWaitingViews.remove(imageView);
			return;
		}

		Bitmap bitmap = getCachedBitmap(fileID, width, height);
		if (bitmap != null) {
			// Dropping the entry stops a download still under way from replacing this image.
			mWaitingViews.remove(imageView);
			imageView.setImageBitmap(bitmap);
			return;
		}

		// put replaces the ID a reused view asked for before, so only the newest one is ever shown
		// in it.
		mWaitingViews.put(imageView, fileID);
		if (mDownloadingFileIDs.contains(fileID)) {
			return;
		}
		mDownloadingFileIDs.add(fileID);

		final IMActionDownloadImage2 action = new IMActionDownloadImage2();
		action.mFileID = fileID;
		action.mWidth = width;
		action.mHeight = height;
		action.mTimeoutInterval = 60;
		action.mOnActionFailedListener = new IMAction.OnActionFailedListener() {
			@Override
			public void onActionFailed(String error) {
				DTLog.e("download image failed, fileID=" + fileID + " error=" + error);
				mDownloadingFileIDs.remove(fileID);
			}
		};
		action.mOnActionDoneEndListener = new IMAction.OnActionDoneEndListener() {
			@Override
			public void onActionDoneEnd() {
				mDownloadingFileIDs.remove(fileID);
				// When the action hands back no bitmap, the file may still have reached the cache,
				// so it is read from there.
				Bitmap downloaded = action.mBitmap != null ? action.mBitmap : getCachedBitmap(fileID, width, height);
				if (downloaded == null) {
					DTLog.e("downloaded == null, fileID=" + fileID);
					return;
				}
				showInWaitingViews(fileID, downloaded);
			}
		};
		action.begin();
	}

	private Bitmap getCachedBitmap(String fileID, int width, int height) {
		Bitmap bitmap = CacheManager.getBitmapByFileId(fileID, width, height);
		if (bitmap == null) {
			bitmap = CacheManager.getBitmapByFileId(fileID);
		}
		return bitmap;
	}

	private void showInWaitingViews(String fileID, Bitmap bitmap) {
		Iterator<Map.Entry<ImageView, String>> iterator = mWaitingViews.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<ImageView, String> entry = iterator.next();
			if (entry.getKey() != null && fileID.equals(entry.getValue())) {
				entry.getKey().setImageBitmap(bitmap);
				iterator.remove();
			}
		}
	}
}
