/*
 * Stores a single system message per file, in a directory keyed by the recipient UID and a file
 * named by the message ID. Both IDs must be set before saving or reading, since they form the
 * path. parseJson and buildJson map the keys touid, systemmsgid, sendtime and msgcontent. Send
 * time and content live on the held IMSystemMessage rather than on this class.
 */
package am.imsdk.model.im;

import am.imsdk.model.base.BaseFileModel;
import am.imsdk.t.DTTool;

import imsdk.data.IMSystemMessage;

import org.json.JSONException;
import org.json.JSONObject;

public final class IMPrivateSystemMsg extends BaseFileModel {
	@Override
	public String[] getEncryptedDirectory() {
		return new String[]{"ISMR", DTTool.getEncodedString(mToUID)};
	}
	
	@Override
	public String[] getDirectory() {
		return new String[]{"IMSystemMsgRecord", mToUID + ""};
	}
	
	@Override
	public String getEncryptedFileName() {
		return DTTool.getEncodedString(mMsgID);
	}
	
	@Override
	public String getFileName() {
		return mMsgID + "";
	}
	
	@Override
	public void parseJson(JSONObject json) throws JSONException {
		if (json == null) {
			return;
		}
		
		if (json.has("touid")) {
			mToUID = json.getLong("touid");
		}
		if (json.has("systemmsgid")) {
			mMsgID = json.getLong("systemmsgid");
		}
		if (json.has("sendtime")) {
		    // Written into whichever IMSystemMessage is currently held, including one supplied
		    // through setSystemMessage.
		    mSystemMessage.mServerSendTime = json.getLong("sendtime");
		}
		if (json.has("msgcontent")) {
			mSystemMessage.mContent = json.getString("msgcontent");
		}
	}
	
	@Override
	public String buildJson() throws JSONException {
		JSONObject jsonobj = new JSONObject();
		jsonobj.put("touid", mToUID);
		jsonobj.put("systemmsgid", mMsgID);
		jsonobj.put("sendtime", mSystemMessage.mServerSendTime);
		jsonobj.put("msgcontent", mSystemMessage.mContent);
		
		return jsonobj.toString();
	}
	
	@Override
	public void removeFileCallback() {

	}

    public long getToUID() {
		return mToUID;
	}
    
	public void setToUID(long touid) {
		mToUID = touid;
	}
	
	public long getMsgID() {
		return mMsgID;
	}
	
	public void setMsgID(long msgid) {
		mMsgID = msgid;
	}
	
	public IMSystemMessage getSystemMessage() {
		return mSystemMessage;
	}
	
	public void setSystemMessage(IMSystemMessage sysMsg) {
		mSystemMessage = sysMsg;
	}
	
	private long mToUID;
	private long mMsgID;
	/**
	 * Starts non-null so parseJson and buildJson work without a prior setSystemMessage call.
	 */
	private IMSystemMessage mSystemMessage = new IMSystemMessage();
}
