/*
 * Holds one full-size image by file ID as encoded bytes plus a softly held decoded bitmap, and
 * overrides BaseFileModel's save and read to handle raw bytes instead of JSON. saveFile writes the
 * bytes, first compressing the bitmap to JPEG when no bytes are held. readFromFile loads the bytes
 * and decodes them. getBitmap decodes again when the soft reference has been cleared. getWidth,
 * getHeight and getBitmap may therefore read the disk.
 */
package am.imsdk.model.serverfile.image;

import am.dtlib.model.c.tool.DTFileTool;
import am.imsdk.model.base.BaseFileModel;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.SoftReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full-size copy of the image mFileID, the sibling of IMImageThumbnail. The encoded bytes are held
 * strongly, since a re-keyed photo is removed and saved again from memory; the bitmap is held
 * through a soft reference and decoded again from the bytes or the disk when it has been cleared.
 */
public final class IMImagePhoto extends BaseFileModel {
	
	private String mFileID = "";
	
	private byte[] mBuffer;
	/**
	 * It starts as a reference to null, so get() returns null instead of the field itself being
	 * null.
	 */
	private SoftReference<Bitmap> mBitmapReference = new SoftReference<Bitmap>(null);
	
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
		// The encrypted name is the MD5 of the file ID, so each ID maps to a fixed name.
		return DTTool.getMD5String(mFileID);
	}
	@Override
	public String getFileName() {
		// The ".jpg" suffix is set each time the plain name is asked for.
		setFixname(".jpg");
		return mFileID;
	}
	@Override
	public String buildJson() throws JSONException {
		// This class's saveFile and readFromFile work on raw bytes and do not call these JSON
		// hooks.
		return null;
	}
	@Override
	public void parseJson(JSONObject jsonb) throws JSONException {
	}
	@Override
	public void removeFileCallback() {
	}
	
	/**
	 * Writes the held bytes as they are; otherwise compresses the bitmap to JPEG at quality 50 and
	 * keeps those bytes. Returns false when neither is held.
	 */
	@Override
	public boolean saveFile() {
		// Held bytes take precedence: a bitmap set after bytes exist is not what gets written.
		if (mBuffer == null) {
			Bitmap bitmap = mBitmapReference.get();
			if (bitmap == null) {
				DTLog.e("mBuffer == null && bitmap == null");
				return false;
			}
			
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outputStream)) {
				DTLog.e("!bitmap.compress(CompressFormat.JPEG, 50, outputStream)");
				return false;
			}
			// The compressed bytes are kept, so later saves write the same bytes without
			// compressing again.
			mBuffer = outputStream.toByteArray();
		}
		
		return DTFileTool.writeToFile(mBuffer, generateLocalFullPath());
	}
	
	/**
	 * Loads the bytes from disk and decodes them. Returns false when there is no file or it does
	 * not decode; the bytes read are kept either way.
	 */
	@Override
	public boolean readFromFile() {
		if (!isLocalFileExist()) {
			return false;
		}
		
		byte[] buffer = DTFileTool.getContentOfFile(getLocalFullPath());
		if (buffer == null || buffer.length == 0) {
			DTLog.e("buffer == null || buffer.length == 0, fileID=" + mFileID);
			return false;
		}
		// The bytes are kept before decoding, so a file that does not decode still leaves its
		// bytes in memory.
		mBuffer = buffer;
		
		Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
		if (bitmap == null) {
			DTLog.e("bitmap == null, fileID=" + mFileID);
			return false;
		}
		mBitmapReference = new SoftReference<Bitmap>(bitmap);
		return true;
	}
	
	/**
	 * Decodes the held bytes, or reads the disk when none are held. Returns null when there is
	 * nothing to decode.
	 */
	public Bitmap getBitmap() {
		// Decoding is needed only when the soft reference has been cleared or was never set.
		if (mBitmapReference.get() == null) {
			if (mBuffer == null) {
				readFromFile();
			} else if (mBuffer.length > 0) {
				Bitmap bitmap = BitmapFactory.decodeByteArray(mBuffer, 0, mBuffer.length);
				// decodeByteArray may return null; that null is stored and returned, and the next
				// call tries again.
				mBitmapReference = new SoftReference<Bitmap>(bitmap);
			}
		}
		return mBitmapReference.get();
	}
	
	public void setBitmap(Bitmap bitmap) {
		// Only the bitmap changes; bytes already held stay as they are and are what saveFile
		// writes.
		mBitmapReference = new SoftReference<Bitmap>(bitmap);
	}
	
	/**
	 * The encoded bytes, or null when none are in memory.
	 */
	public byte[] getBuffer() {
		return mBuffer;
	}
	
	public void setBuffer(byte[] buffer) {
		mBuffer = buffer;
	}
	
	public long getBufferLength() {
		return mBuffer == null ? 0 : mBuffer.length;
	}
	
	public int getWidth() {
		// This can decode the image or read the disk just to measure it; with nothing to decode
		// the size is 0.
		Bitmap bitmap = getBitmap();
		return bitmap == null ? 0 : bitmap.getWidth();
	}
	
	public int getHeight() {
		Bitmap bitmap = getBitmap();
		return bitmap == null ? 0 : bitmap.getHeight();
	}
	
	public String getFileID() {
		return mFileID;
	}
	
	public void setFileID(String fileID) {
		mFileID = fileID;
	}
	
	/**
	 * Points at the local path whether or not the file exists yet.
	 */
	public Uri getUri() {
		// This uses getLocalFullPath, while saveFile writes to generateLocalFullPath.
		return Uri.fromFile(new File(getLocalFullPath()));
	}
}
