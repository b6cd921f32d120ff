/*
 * Static lookups over SDK singletons: the last login UID from IMAppSettings, the UID for a custom
 * user ID from IMUsersMgr, and an image Bitmap from IMImagesMgr, taken either as a thumbnail or as
 * the full photo.
 */
package am.imsdk.cache;

import am.imsdk.model.IMAppSettings;
import am.imsdk.model.serverfile.image.IMImagePhoto;
import am.imsdk.model.serverfile.image.IMImageThumbnail;
import am.imsdk.model.serverfile.image.IMImagesMgr;
import am.imsdk.model.userinfo.IMUsersMgr;

import android.graphics.Bitmap;

public class CacheManager {	
	/**
	 * 获取当前登录用户的登录UID
	 * */
    public static long getLoginUid(){
    	return IMAppSettings.getInstance().getLastLoginUid();
    }
    
    /**
     * 通过用户的CustomUserID，获取用户的UID
     * */
    public static long getUidByCustomUserID(String customUserID){
    	return IMUsersMgr.getInstance().getUID(customUserID);
    }
    
    /**
     * 根据图片的FileID从缓存中获取bitmap数据
     * @param fileId 图片的fileid
     * @param width 需要获取缩略图（缩略图图片名里含有宽高），如果参数为0就使用原图
     * @param height 需要获取缩略图（缩略图图片名里含有宽高）
     * @return 当前图片的bitmap数据，如果没有则返回null
     * */
    public static Bitmap getBitmapByFileId(String fileId,int width,int height) {
    	// A nonzero width selects the thumbnail keyed by fileId, width and height. Height is not
    	// checked, so width 0 with any height falls through to the full photo. Either branch gives
    	// null when the manager holds no entry.
    	if(width!=0){
    		IMImageThumbnail thumbImage = IMImagesMgr.getInstance().getThumbnail(fileId,width,height);
			if (thumbImage != null) {
				return thumbImage.getBitmap();
			}
    	}else{
    		IMImagePhoto photoImage = IMImagesMgr.getInstance().getPhoto(fileId);
			if (photoImage != null) {
				return photoImage.getBitmap();
			}
    	}
    	return null;
    }
    
    /**
     * Behaves like the three-argument form with width 0: it returns the full photo's Bitmap, or
     * null when the photo is not held.
     */
    public static Bitmap getBitmapByFileId(String fileId) {
    	IMImagePhoto photoImage = IMImagesMgr.getInstance().getPhoto(fileId);
		if (photoImage != null) {
			return photoImage.getBitmap();
		}
    	return null;
    }
    
	
}
