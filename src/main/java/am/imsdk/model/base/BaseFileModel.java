/*
 * Persists a model object as one UTF-8 JSON file under the SDK directory, while subclasses supply
 * the JSON conversion and the pieces of the path. The path is the base directory, then the
 * directory segments, then the file name. In debug mode the readable names from getDirectory and
 * getFileName (plus a suffix) are used; otherwise the encrypted variants are used. readFromFile
 * reads the whole file and hands the parsed object to parseJson. saveFile first creates the
 * directories and an empty file, then writes buildJson's output. removeFile deletes the file and
 * calls removeFileCallback, and the read, save and remove operations are synchronized on the
 * instance.
 */
package am.imsdk.model.base;

import am.dtlib.model.a.base.DTAppEnv;
import am.imsdk.t.DTLog;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseFileModel {
	/**
	 * Cached on the first path computation, so a later change to the SDK directory in DTAppEnv
	 * does not move this instance's file.
	 */
	private String mDefaultDirectoryPath = null;
	/**
	 * Overwritten by every path computation; it holds whichever path was built last.
	 */
	private String mLocalFullPath = null;
	
    public abstract void parseJson(JSONObject json) throws JSONException;

    public abstract String buildJson() throws JSONException;

    public abstract String[] getEncryptedDirectory();
    
    public abstract String[] getDirectory();

    public abstract String getEncryptedFileName();
    
    public abstract String getFileName();
    
    public abstract void removeFileCallback();
	
    /**
     * Replaces the default ".txt" suffix, and only in debug mode; with a null suffix a debug file
     * is named like "IMRecentContacts.txt".
     */
    public void setFixname(String fixname) {
		mFixname = fixname;
	}
    
    /**
     * Unlike getLocalFullPath, this touches the disk: it creates missing directories and, when
     * both names are non-null, an empty file, so saveFile has a target to write. If either name is
     * null, the result is just the directory path ending in a separator.
     */
    protected String generateLocalFullPath() {
        if (mDefaultDirectoryPath == null) {
        	mDefaultDirectoryPath = DTAppEnv.getIMSDKDirectoryFullPath();
        }
		// The directory part already ends with a separator, so the file name is appended directly;
		// base "/x" with segments {"IUM","k"} gives "/x/IUM/k/".
		mLocalFullPath = mDefaultDirectoryPath + File.separator
				+ getDirectoryPath();
		File dir = new File(mLocalFullPath);
		if (!dir.exists()) {
			// The mkdirs result is ignored; a failure only shows up later, when the write fails.
			dir.mkdirs();
		}

		if (getFileName() != null && getEncryptedFileName() != null) {
			if (DTAppEnv.getIMSDKDebug()) {
				mLocalFullPath += (getFileName() + (mFixname == null ? ".txt" : mFixname));
			} else {
				mLocalFullPath += getEncryptedFileName();
			}
			
			File file = new File(mLocalFullPath);
			if (!file.exists()) {
				try {
					// A failure here is only logged; saveFile still attempts to open the stream
					// and reports any failure there.
					file.createNewFile();
				} catch (IOException e) {
					DTLog.w("file createNewFile error! filepath=" + mLocalFullPath);
					e.printStackTrace();
				}
			}
		}
		return mLocalFullPath;
    }
    
    /**
     * Builds the same path as generateLocalFullPath but never creates directories or files;
     * reading, removing and the existence check use it.
     */
    public String getLocalFullPath() {
        if (mDefaultDirectoryPath == null) {
        	mDefaultDirectoryPath = DTAppEnv.getIMSDKDirectoryFullPath();
        }
    	mLocalFullPath = mDefaultDirectoryPath + File.separator
				+ getDirectoryPath();
		if (DTAppEnv.getIMSDKDebug()) {
			mLocalFullPath += (getFileName() + (mFixname == null ? ".txt" : mFixname));
		} else {
			mLocalFullPath += getEncryptedFileName();
		}

		return mLocalFullPath;
    }
    
    /**
     * Joins the segments with a separator after each one; for example {"IUM","k"} becomes "IUM/k/"
     * on Unix, and a null array yields "", placing the file directly in the base directory.
     */
    private String getDirectoryPath() {
        String[] filedirpathArr = null;
        if (DTAppEnv.getIMSDKDebug()) {
        	filedirpathArr = getDirectory();
        } else {
        	filedirpathArr = getEncryptedDirectory();
        }
		
		String filedirpath = "";
		if (filedirpathArr == null) {
			filedirpath = "";
		} else {
			for (int i = 0; i < filedirpathArr.length; ++i) {
				filedirpath += (filedirpathArr[i] + File.separator);
			}
		}
		return filedirpath;
    }
	
	/**
	 * Returns false when the file is missing, cannot be opened or read, is empty, or is not a JSON
	 * object. Otherwise it returns true, even if parseJson fails partway; fields set before the
	 * failure keep their new values.
	 */
	public synchronized boolean readFromFile() {
        String filepath = getLocalFullPath();
        File file = new File(filepath);
        if (!file.exists()) {
        	return false;
        }
        
    	FileInputStream fin = null;
		try {
			fin = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			DTLog.w("FileNotFoundException filepath=" + filepath);
			return false;
		}
    	
		int length = 0;
		byte[] buffer = null;
    	try {
			// available() is taken as the whole file size, and the buffer is filled by a single
			// read call.
			length = fin.available();
			buffer = new byte[length];
			fin.read(buffer);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (fin != null) {
					fin.close();
					fin = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

    	String json = null;
		json = EncodingUtils.getString(buffer, "UTF-8");
		// An empty file, such as the one generateLocalFullPath creates before any write, ends here
		// with false.
		if (TextUtils.isEmpty(json)) {
			return false;
		}
		
    	JSONObject jsonobj = null;
		try {
			jsonobj = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
			DTLog.w(e.toString() + " json=" + json);
			return false;
		}
		
		// A parse error inside the subclass is only printed, and the method still reports success.
		try {
			parseJson(jsonobj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Replaces the file's whole content with buildJson's output. Returns false if building the
	 * JSON fails or if writing or closing fails.
	 */
	public synchronized boolean saveFile() {
		String localFullPath = generateLocalFullPath();

		byte[] buffer = null;

		try {
			buffer = buildJson().getBytes("UTF8");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// buffer is null when buildJson or the encoding threw above.
		if (buffer == null || localFullPath == null) {
			DTLog.w("buffer == null || mLocalFullPath == null");
			return false;
		}
		
		FileOutputStream fileOutputStream = null;
		boolean result = false;
		try {
			fileOutputStream = new FileOutputStream(localFullPath);
			fileOutputStream.write(buffer);
			fileOutputStream.flush();
			result = true;
		} catch (IOException e) {
			e.printStackTrace();
			DTLog.w("FileOutputStream error! localFullPath=" + localFullPath);
		} finally {
			try {
				if (fileOutputStream != null) {
					fileOutputStream.close();
					fileOutputStream = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
				DTLog.w("fileOutputStream.close error!");
				// A close failure turns the result into false even after a successful write.
				return false;
			}
		}
		
		return result;
    }
	
	public synchronized void removeFile() {
        String filepath = getLocalFullPath();
        File file = new File(filepath);
        // removeFileCallback runs only when a file existed; the result of delete is not checked.
        if (file.exists()) {
        	file.delete();
        	removeFileCallback();
        }
        filepath = null;
	}
	
	public boolean isLocalFileExist() {
        String filepath = getLocalFullPath();
        File file = new File(filepath);
        // Requires a regular file, so a directory at that path counts as absent.
        if (file.exists() && file.isFile()) {
        	filepath = null;
        	return true;
        } else {
        	filepath = null;
        	return false;
        }
	}
	
    /**
     * null means debug file names use ".txt".
     */
    private String mFixname = null;
}
