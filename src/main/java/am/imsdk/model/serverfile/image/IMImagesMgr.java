/*
 * Caches full-size photos by file ID and thumbnails by file ID plus size, all under the instance
 * lock, so callers share one object per key. Unlike the audio cache, a photo is not read from disk
 * here; its bytes load when first needed. A photo made from a bitmap gets a client-side ID.
 * replacePhotoFileID moves the cache entry to the server ID after upload; the photo's own ID is
 * set separately by the caller.
 */
package am.imsdk.model.serverfile.image;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * Keeps one IMImagePhoto per file ID and one IMImageThumbnail per file ID and size, so every
 * caller of the same ID shares one object. A photo made here from a bitmap gets a client-side
 * file ID, which replacePhotoFileID swaps for the server's once it is uploaded.
 */
public final class IMImagesMgr {

	private IMImagesMgr() {
	}

	public static IMImagesMgr getInstance() {
		if (sSingleton == null) {
			synchronized (IMImagesMgr.class) {
				if (sSingleton == null) {
					sSingleton = new IMImagesMgr();
				}
			}
		}
		return sSingleton;
	}
	
	/**
	 * Never returns null. A photo not yet in memory is created under that ID; its bytes are read
	 * from disk when first needed.
	 */
	public synchronized IMImagePhoto getPhoto(String fileID) {
		IMImagePhoto photo = mMapPhotos.get(fileID);
		if (photo == null) {
			photo = new IMImagePhoto();
			photo.setFileID(fileID);
			// No disk read here; the photo loads itself when getBitmap or a similar call first
			// needs it.
			mMapPhotos.put(fileID, photo);
		}
		return photo;
	}
	
	/**
	 * A new photo holding the bitmap under a new client-side file ID. Nothing is written until
	 * the caller saves it.
	 */
	public synchronized IMImagePhoto getPhoto(Bitmap bitmap) {
		IMImagePhoto photo = new IMImagePhoto();
		photo.setFileID(newClientFileID());
		photo.setBitmap(bitmap);
		// The new photo holds only a bitmap; bytes exist once saveFile compresses it.
		mMapPhotos.put(photo.getFileID(), photo);
		return photo;
	}
	
	/**
	 * Never returns null. The thumbnail's bitmap comes from its own file, or is scaled from the
	 * photo or a larger thumbnail when first asked for.
	 */
	public synchronized IMImageThumbnail getThumbnail(String fileID, int width, int height) {
		// Example: file "f1" at 100 by 80 is cached under "f1_100_80", separate from every other
		// size of the same file.
		String key = fileID + "_" + width + "_" + height;
		IMImageThumbnail thumbnail = mMapThumbnails.get(key);
		if (thumbnail == null) {
			thumbnail = new IMImageThumbnail();
			// The fields are assigned directly before caching, so the thumbnail is complete before
			// any other caller can fetch it.
			thumbnail.mFileID = fileID;
			thumbnail.mWidth = width;
			thumbnail.mHeight = height;
			mMapThumbnails.put(key, thumbnail);
		}
		return thumbnail;
	}
	
	/**
	 * Files the photo held under oldFileID under newFileID. The photo itself keeps its ID until
	 * the caller sets it.
	 */
	public synchronized void replacePhotoFileID(String oldFileID, String newFileID) {
		// The remove comes first, so the old ID no longer finds the photo; thumbnails stay under
		// their old keys.
		IMImagePhoto photo = mMapPhotos.remove(oldFileID);
		if (photo != null) {
			mMapPhotos.put(newFileID, photo);
		}
	}
	
	// 客户端临时文件ID,上传成功后换成服务器的文件ID
	private static synchronized String newClientFileID() {
		// Same scheme as audio but with the "cimg_" prefix, so image and audio client IDs never
		// collide.
		return "cimg_" + System.currentTimeMillis() + "_" + (++sClientFileIDCount);
	}
	
	private HashMap<String, IMImagePhoto> mMapPhotos = new HashMap<String, IMImagePhoto>();
	private HashMap<String, IMImageThumbnail> mMapThumbnails = new HashMap<String, IMImageThumbnail>();
	
	private static long sClientFileIDCount = 0;
	private static volatile IMImagesMgr sSingleton;
}
