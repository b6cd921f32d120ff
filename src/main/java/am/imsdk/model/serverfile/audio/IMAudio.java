/*
 * Voice message file kept as raw bytes on local storage rather than as JSON. The path comes from
 * fixed directory names and the file ID, with an encrypted variant using a DTTool.getMD5String
 * hash of the ID. readFromFile and saveFile move the whole file between disk and mBuffer, and
 * getUri exposes the local path to Android APIs.
 */
package am.imsdk.model.serverfile.audio;

import am.dtlib.model.c.tool.DTFileTool;
import am.imsdk.model.base.BaseFileModel;
import am.imsdk.t.DTTool;

import android.net.Uri;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 语音文件
 */
public final class IMAudio extends BaseFileModel
{
	public IMAudio()
	{
		generateLocalFullPath();
	}
	
	@Override
	public String[] getEncryptedDirectory()
	{
		return new String[] { "IA" };
	}

	@Override
	public String[] getDirectory()
	{
		return new String[] { "IMAudio" };
	}
	
	@Override
	public String getEncryptedFileName()
	{
		return DTTool.getMD5String(mFileID);
	}

	@Override
	public String getFileName()
	{
		setFixname("");
		return mFileID;
	}
	
	@Override
	public String buildJson() throws JSONException
	{
		// Returns null, and parseJson ignores its input, because this model overrides readFromFile
		// and saveFile to handle bytes directly.
		return null;
	}

	@Override
	public void parseJson(JSONObject jsonb) throws JSONException
	{
		
	}
	
	@Override
	public void removeFileCallback()
	{
		
	}
	
	@Override
	public boolean readFromFile()
	{
		// When no local file exists it returns false and leaves mBuffer as it was.
		if (!isLocalFileExist())
		{
			return false;
		}
		
		String localPath = getLocalFullPath();
		mBuffer = DTFileTool.getContentOfFile(localPath);
		
		return true;
	}
	
	@Override
	public boolean saveFile()
	{
		// Recomputes the path first. Writing only happens when a file already exists at that path.
		// The method still returns true with a null or empty buffer even though nothing is
		// written.
		String localPath = generateLocalFullPath();
		if (!isLocalFileExist())
		{
			return false;
		}
		
		if (mBuffer != null && mBuffer.length > 0)
		{
			DTFileTool.writeToFile(mBuffer, localPath);
		}
		
		return true;
	}

	public Uri getUri()
	{
		// Builds a file URI from the current local path whether or not the file exists.
		return Uri.fromFile(new File(getLocalFullPath()));
	}
	
	/**
	 * 语音文件fileID
	 */
	private String mFileID;
	
	private byte[] mBuffer;

	public String getFileID()
	{
		return mFileID;
	}

	public void setFileID(String mFileID)
	{
		this.mFileID = mFileID;
	}

	public byte[] getBuffer()
	{
		return mBuffer;
	}

	public void setBuffer(byte[] mBuffer)
	{
		this.mBuffer = mBuffer;
	}
}
