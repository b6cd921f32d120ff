/*
 * Keeps one resized JPEG of a server image, keyed by file ID, width and height, and holds both the
 * decoded bitmap and the encoded bytes through soft references. readFromFile loads the bytes from
 * disk when the file exists. Otherwise it scales the full photo from IMImagesMgr, or else a larger
 * thumbnail listed in IMThumbnailInfo, compresses the result at JPEG quality 50 and writes it with
 * saveFile. saveFile writes the held buffer if there is one; otherwise it compresses the bitmap
 * and marks this size in the shared IMThumbnailInfo record. getBitmap calls readFromFile only when
 * both references are empty.
 */
package am.imsdk.model.serverfile.image;

import am.imsdk.model.base.BaseFileModel;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;

import org.json.JSONException;
import org.json.JSONObject;

final public class IMImageThumbnail extends BaseFileModel {
	
	/**
	 * Width and height are part of both file names, so each size of one file ID is stored as its
	 * own file.
	 */
	public String mFileID = "";
	public int mWidth, mHeight;
	
	/**
	 * The garbage collector may clear either reference under memory pressure, so a null get()
	 * means the data was never loaded or has been reclaimed; readFromFile and getBitmap fill them
	 * again.
	 */
	private SoftReference<Bitmap> mBitmapReference = new SoftReference<Bitmap>(null);
	private SoftReference<byte[]> mBufferReference = new SoftReference<byte[]>(null);
	
	@Override
	public String[] getEncryptedDirectory() {
		return new String[]{"II"};
	}
	@Override
	public String[] getDirectory() {
		return new String[]{"IMImage"};
	}
	@Override
	public String getEncryptedFileName() {
		// Joins the DTTool.getMD5String value of the ID with the size, so the same ID and size
		// always give the same name.
		return DTTool.getMD5String(mFileID) + "_" + mWidth + "_" + mHeight;
	}
	@Override
	public String getFileName() {
		// Calls setFixname(".jpg") as a side effect on every call. For ID "abc" at 100x100 it
		// returns "abc_100_100".
		setFixname(".jpg");
		return mFileID + "_" + mWidth + "_" + mHeight;
	}
	@Override
	public String buildJson() throws JSONException {
		// The stored content is raw JPEG bytes, not JSON, so saveFile and readFromFile are
		// overridden to do the file I/O themselves and the JSON hooks are empty.
		return null;
	}
	@Override
	public void parseJson(JSONObject jsonb) throws JSONException {
	}
	@Override
	public void removeFileCallback() {
	}
	
	@Override
	public boolean saveFile() {
        String localPath = generateLocalFullPath();
        // Bytes are written as they are when held. Only the bitmap branch records the size in
        // IMThumbnailInfo.
        byte[] buffer = mBufferReference.get();
        
        if (buffer != null) {
            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(localPath);
                
                fileOutputStream.write(buffer);
                fileOutputStream.flush();

                // The finally block runs after this return, and its return false on a close
                // failure replaces this true.
                return true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                DTLog.w("FileOutputStream error! localFullPath=" + localPath);
                return false;
                
            } catch (IOException e) {
                e.printStackTrace();
                DTLog.w("fileOutputStream.write error! ");
                return false;
                
            } finally {
                try {
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    DTLog.w("fileOutputStream.close error!");
                    return false;
                }
            }

        } else if (mBitmapReference.get() != null) {
            FileOutputStream outputSteam = null;
            try {
                outputSteam = new FileOutputStream(localPath);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                DTLog.e("FileOutputStream FileNotFoundException  getLocalFullPath()=" + localPath);
                return false;
            }

            mBitmapReference.get()
                    .compress(Bitmap.CompressFormat.JPEG, 50, outputSteam);
            
            try {
                outputSteam.flush();
                outputSteam.close();
            } catch (IOException e) {
                e.printStackTrace();
                DTLog.e("outputSteam.flush");
                return false;
            }
            
            // Reads the info record from disk before adding the key, so sizes already recorded by
            // other thumbnails of this ID are kept. A 100x100 thumbnail adds "100_100", and the
            // result depends on saving the info file.
            IMThumbnailInfo info = new IMThumbnailInfo();
            info.setFileID(mFileID);
            info.readFromFile();
            String key = mWidth + "_" + mHeight;
            info.getMapThumbExist().put(key, true);
            return info.saveFile();
        } else {
            DTLog.e("mBitmapReference.get() == null");
            return false;
        }
	}
	@Override
	public boolean readFromFile() {
        String localPath = getLocalFullPath();

        if (isLocalFileExist()) {
            // 文件存在！
            FileInputStream fileInputStream = null;

            File file = new File(localPath);

            try {
                fileInputStream = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                DTLog.e("FileInputStream FileNotFoundException  file=" + file);
                return false;
            }

            byte[] buff = null;
            try {
                buff = new byte[fileInputStream.available()];
                fileInputStream.read(buff);
                fileInputStream.close();
            } catch (IOException e) {
                DTLog.e("fileInputStream.read IOException");
                return false;
            }

            // The bytes are cached before decoding, so they stay held even when decoding fails and
            // false is returned.
            mBufferReference = new SoftReference<byte[]>(buff);

            Bitmap bitmap = BitmapFactory.decodeByteArray(buff, 0, buff.length);
            if (bitmap == null) {
                DTLog.e("bitmap == null");
                return false;
            }

            mBitmapReference = new SoftReference<Bitmap>(bitmap);

            return true;
        } else {
            // First fallback: scale the full photo when it can give a bitmap.
            IMImagePhoto photo = IMImagesMgr.getInstance().getPhoto(mFileID);
            
            if (photo.getBitmap() != null) {
                // A photo with a bitmap but no buffer ends the call here and does not try the
                // IMThumbnailInfo fallback.
                if (photo.getBuffer() == null) {
                    
                    DTLog.e("photo.getBuffer() == null");
                    return false;
                } else {
                    // Passing false turns off filtering. The result is exactly mWidth by mHeight,
                    // whatever the source's aspect ratio.
                    Bitmap bitmap = Bitmap.createScaledBitmap(
                            photo.getBitmap(), mWidth, mHeight, false);

                    if (bitmap == null) {
                        DTLog.e("bitmap == null");
                        return false;
                    }
                    
                    mBitmapReference = new SoftReference<Bitmap>(bitmap);

                    
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    if (!bitmap.compress(
                                    Bitmap.CompressFormat.JPEG, 50, outputStream)) {
                        
                        DTLog.e("!bitmap.compress(CompressFormat.JPEG, 50, outputStream)");
                        
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            DTLog.e("outputStream.close IOException");
                            return false;
                        }
                        
                        return false;
                    }

                    byte[] buffer = outputStream.toByteArray();

                    mBufferReference = new SoftReference<byte[]>(buffer);

                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        DTLog.e("outputStream.close IOException");
                        return false;
                    }
                    
                    // The result of saveFile is ignored, so true means the image is in memory, not
                    // that it was written.
                    saveFile();
                    return true;
                }
            }
            
            // Second fallback: find a larger size of the same file ID that was recorded as
            // written.
            IMThumbnailInfo info = new IMThumbnailInfo();
            info.setFileID(mFileID);
            if (!info.readFromFile()) {
                return false;
            }
            
            int thumbWidth = 0;
            int thumbHeight = 0;
            
            if (info.getMapThumbExist().keySet().size() == 0) {
                return false;
            }
            
            // HashMap order is unspecified, so the first fitting size found is used, not the
            // smallest. For a 100x100 request, "200_200" or "400_400" may be chosen. This size
            // itself is passed over, since its file was found absent above.
            for (String key : info.getMapThumbExist().keySet()) {
                // Every key must have the form "W_H". One key of another shape ends the search,
                // and a part that is not a number makes parseInt throw NumberFormatException.
                String[] strings = key.split("_");
                if (strings.length != 2) {
                    DTLog.e("strings.length != 2");
                    return false;
                }
                
                int width = Integer.parseInt(strings[0]);
                int height = Integer.parseInt(strings[1]);
                
                // For a 100x100 request, "200_150" is accepted and "200_80" is rejected because
                // its height is too small.
                if (width >= mWidth && height >= mHeight && (width != mWidth || height != mHeight)) {
                    thumbWidth = width;
                    thumbHeight = height;
                    break;
                }
            }
            
            if (thumbWidth == 0) {
                return false;
            }
            
            // Not reached, since the loop passes over this size.
            if (thumbWidth == mWidth && thumbHeight == mHeight) {
                DTLog.e("thumbWidth == mWidth && thumbHeight == mHeight");
                return false;
            }
            
            // getBitmap on the larger thumbnail may run that thumbnail's own readFromFile, which
            // can fall back again in the same way.
            IMImageThumbnail thumbnail = IMImagesMgr.getInstance().getThumbnail(
                    mFileID, thumbWidth, thumbHeight);
            
            if (thumbnail.getBitmap() == null) {
                
                DTLog.e("thumbnail.getBitmap() == null");
                return false;
            }
            
            Bitmap bitmap = Bitmap.createScaledBitmap(
                    thumbnail.getBitmap(), mWidth, mHeight, false);
            
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            if (!bitmap.compress(
                    Bitmap.CompressFormat.JPEG, 50, outputStream)) {
                
                DTLog.e("!bitmap.compress(CompressFormat.JPEG, 50, outputStream)");
                
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    DTLog.e("outputStream.close IOException");
                    return false;
                }
                
                return false;
            }
            
            byte[] buffer = outputStream.toByteArray();

            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                DTLog.e("outputStream.close IOException");
                return false;
            }
            
            // Only the buffer is set here. getBitmap decodes it later, and saveFile takes the
            // buffer branch.
            mBufferReference = new SoftReference<byte[]>(buffer);
            
            saveFile();
            return true;
        }
	}
	
	/**
	 * Reads from disk only when both references are empty. If only the bitmap was reclaimed, it
	 * decodes the held buffer without disk I/O. An empty or missing buffer makes it return null.
	 */
	public Bitmap getBitmap() {
		if (mBitmapReference.get() == null && mBufferReference.get() == null) {
			readFromFile();
		}
		
		if (mBitmapReference.get() == null) {
			if (mBufferReference.get() == null || mBufferReference.get().length == 0) {
				
			} else {
				Bitmap bitmap = BitmapFactory.decodeByteArray(mBufferReference.get(), 0, mBufferReference.get().length);
		        mBitmapReference = new SoftReference<Bitmap>(bitmap);
			}
		}
		return mBitmapReference.get();
	}
	
	/**
	 * Never returns null; gives an empty array when nothing is held. It does not start a load, so
	 * call getBitmap or readFromFile first.
	 */
	public byte[] getBuffer() {
		byte[] buffer = mBufferReference.get();
		if (buffer == null) {
			buffer = new byte[0];
		}
		return buffer;
	}
	
	public long getBufferLength() {
		if (mBufferReference.get() != null) {
			return mBufferReference.get().length;
		} else {
			return 0;
		}
	}
	
	public void setBuffer(byte[] buffer) {
		mBufferReference = new SoftReference<byte[]>(buffer);
	}
	
	public void setBitmap(Bitmap bitmap) {
		mBitmapReference = new SoftReference<Bitmap>(bitmap);
	}
	
	/**
	 * Builds the Uri from the local path whether or not the file exists yet.
	 */
	public Uri getUri() {
		return Uri.fromFile(new File(getLocalFullPath()));
	}
}
