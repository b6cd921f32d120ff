/*
 * Stores a piece of text together with its file ID as JSON; the send actions above use it to keep
 * over-length message text on disk, first under a client ID and later under the server file ID.
 */
package am.imsdk.action.ammsgs;

import am.imsdk.model.base.BaseFileModel;
import am.imsdk.t.DTTool;

import org.json.JSONException;
import org.json.JSONObject;

public final class IMFileText extends BaseFileModel
{
	/*********************** 属性定义 ***********************/
	private String mFileID;
	private String mText;
	
	/*********************** File ***********************/
	@Override
	public String[] getEncryptedDirectory()
	{
		// Directory name used when file names are encrypted; the plain layout uses IMFileText
		// instead.
		return new String[]{"IFT"};
	}

	@Override
	public String[] getDirectory()
	{
		return new String[]{"IMFileText"};
	}

	@Override
	public String getEncryptedFileName()
	{
		// The file name is the MD5 of the file ID, so changing mFileID changes where the model is
		// saved; the send actions call setFileID and then saveFile to store it under the new name.
		return DTTool.getMD5String(mFileID);
	}

	@Override
	public String getFileName()
	{
		return mFileID;
	}
	
	@Override
	public String buildJson() throws JSONException
	{
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("mFileID", mFileID);
		jsonObject.put("mText", mText);
		return jsonObject.toString();
	}

	@Override
	public void parseJson(JSONObject inJsonObject) throws JSONException
	{
		// A null object leaves the fields unchanged, and a missing key keeps that field's current
		// value.
		if (inJsonObject == null)
			return;
		
		if (inJsonObject.has("mFileID"))
			mFileID = inJsonObject.getString("mFileID");
		if (inJsonObject.has("mText"))
			mText = inJsonObject.getString("mText");
	}

	@Override
	public void removeFileCallback()
	{
	}
	
	/*********************** Getter & Setter ***********************/
	public String getFileID()
	{
		return mFileID;
	}

	public void setFileID(String mFileID)
	{
		this.mFileID = mFileID;
	}

	public String getText()
	{
		return mText;
	}

	public void setText(String mText)
	{
		this.mText = mText;
	}
}
