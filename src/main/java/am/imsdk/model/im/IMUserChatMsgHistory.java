/*
 * Holds the ordered message keys of one conversation between the current user (mUID) and one
 * opposite custom user ID, plus an unread count. It is persisted in a per-user, per-contact
 * directory. Newly inserted keys go to the front, so index 0 is the newest. An unsent message's
 * key is rewritten to a sent key once the message is sent. getUserMsg decodes a key and fetches
 * the message itself from IMUserMsgsMgr.
 */
package am.imsdk.model.im;

import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.amim.IMUserMsgsMgr;
import am.imsdk.model.base.BaseFileModel;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IMUserChatMsgHistory extends BaseFileModel {
	@Override
	public String[] getEncryptedDirectory() {
		// In release mode the opposite ID is MD5-hashed; in debug mode it is used unchanged as a
		// directory name.
		return new String[]{"IUM", DTTool.getEncodedString(mUID), DTTool.getMD5String(mOppositeCustomUserID)};
	}
	
	@Override
	public String[] getDirectory() {
		return new String[]{"IMUserMsg", mUID + "", mOppositeCustomUserID};
	}
	
	@Override
	public String getEncryptedFileName() {
		return "IUCMH";
	}
	
	@Override
	public String getFileName() {
		return "IMUserChatMsgHistory";
	}
	
	@Override
	public String buildJson() throws JSONException {
		JSONObject jsonobj = new JSONObject();
		jsonobj.put("mUID", mUID);
		jsonobj.put("mOppositeCustomUserID", mOppositeCustomUserID);
		jsonobj.put("mUnreadMessageCount", mUnreadMessageCount);
		jsonobj.put("mAryUserMsgKeys", new JSONArray(mAryUserMsgKeys));
		
		return jsonobj.toString();
	}
	
	@Override
	public void parseJson(JSONObject json) throws JSONException {
		if (json == null) {
			return;
		}
		if (json.has("mUID")) {
			mUID = json.getLong("mUID");
		}
		if (json.has("mOppositeCustomUserID")) {
			mOppositeCustomUserID = json.getString("mOppositeCustomUserID");
		}
		
		if (json.has("mUnreadMessageCount")) {
			mUnreadMessageCount = json.getLong("mUnreadMessageCount");
		}
		
		if (json.has("mAryUserMsgKeys")) {
			JSONArray jsonarr = json.getJSONArray("mAryUserMsgKeys");
			// An empty saved array leaves the in-memory keys unchanged instead of clearing them.
			if (jsonarr.length() > 0) {
				mAryUserMsgKeys.clear();
				for (int index = 0; index < jsonarr.length(); ++index) {
					String key = jsonarr.getString(index);
					mAryUserMsgKeys.add(key);
				}
			}
		}
	}
	
	@Override
	public void removeFileCallback() {
		// Runs after the file is deleted, so the object matches the now-empty disk state.
		mAryUserMsgKeys.clear();
		mUnreadMessageCount = 0;
	}

	public void insertUnsentUserMsg(long clientSendTime) {
		mAryUserMsgKeys.add(0, clientSendTime + "");
	}
	
	public void insertRecvUserMsg(final long msgID) {
		mAryUserMsgKeys.add(0, "R_" + msgID);
	}
	
	/**
	 * Rewrites the matching unsent key in place, so the message keeps its position; for example,
	 * "1500" at index 3 becomes "S_77" at index 3. If the key is not found, the sent key is added
	 * at the front instead.
	 */
	public void replaceUnsentUserMsgToSent(IMUserMsg userMsg) {
		if (userMsg.getClientSendTime() == 0) {
			DTLog.e("userMsg.mClientSendTime == 0");
			return;
		}
		if (userMsg.getMsgID() == 0) {
			DTLog.e("userMsg.mMsgID == 0");
			return;
		}
		
		for (int index = 0;
				index < mAryUserMsgKeys.size();
				++index) {
			if (mAryUserMsgKeys.get(index).equals(String.valueOf(userMsg.getClientSendTime()))) {
				mAryUserMsgKeys.remove(index);
				mAryUserMsgKeys.add(index, "S_" + userMsg.getMsgID());
				return;
			}
		}
		
		mAryUserMsgKeys.add(0, "S_" + userMsg.getMsgID());
	}
	
	/**
	 * Removes only the first key equal to the send time.
	 */
	public void removeUnsentUserMsgWithClientSendTime(final long clientSendTime) {
		if (clientSendTime == 0) {
			DTLog.e("clientSendTime == 0");
			return;
		}

		for (int index = 0; index < mAryUserMsgKeys.size(); ++index) {
			String userMsgKey = mAryUserMsgKeys.get(index);
			if (userMsgKey.equals(String.valueOf(clientSendTime))) {
				mAryUserMsgKeys.remove(index);
				return;
			}
		}
	}
	
	/**
	 * Returns null for an out-of-range index or a zero ID. A key that is not numeric after the
	 * prefix is stripped makes Long.parseLong throw NumberFormatException.
	 */
	public IMUserMsg getUserMsg(final int index) {
		if (index < 0 || index >= mAryUserMsgKeys.size()) {
			DTLog.w("index outvalue index=" + index);
			return null;
		}

		{
			String key = mAryUserMsgKeys.get(index);

			if (key.startsWith("R_")) {
				// Strips the two-character prefix: "R_15" gives message ID 15.
				key = key.substring(2);

				long msgID = Long.parseLong(key);
				if (msgID == 0) {
					DTLog.e("msgID == 0");
					return null;
				}

				return IMUserMsgsMgr.getInstance().getRecvUserMsg(mOppositeCustomUserID, msgID);
			} else if (key.startsWith("S_")) {
				key = key.substring(2);

				long msgID = Long.parseLong(key);
				if (msgID == 0) {
					DTLog.e("msgID == 0");
					return null;
				}
				return IMUserMsgsMgr.getInstance().getSentUserMsg(mOppositeCustomUserID, msgID);
			} else {
				// A key with no prefix is an unsent message's client send time.
				long clientSendTime = Long.parseLong(key);
				if (clientSendTime == 0) {
					DTLog.e("clientSendTime == 0");
					return null;
				}

				return IMUserMsgsMgr.getInstance().getUnsentUserMsg(mOppositeCustomUserID, clientSendTime);
			}
		}
	}
	
	public String getNewMsgNotificationKey() {
		// With no opposite ID set, an empty key is returned instead of a per-contact one.
		if (mOppositeCustomUserID.length() == 0) {
			DTLog.e("mOppositeCustomUserID.length() == 0");
			return "";
		}
		return "newMsgNotificationKey:" + mOppositeCustomUserID;
	}
	
	public long getUID() {
		return mUID;
	}
	
	public void setUID(long uid) {
		mUID = uid;
	}
	
	public String getOppositeCustomUserID() {
		return mOppositeCustomUserID;
	}
	
	public void setOppositeCustomUserID(String oppositeCustomUserID) {
		mOppositeCustomUserID = oppositeCustomUserID;
	}

	/**
	 * Returns the live list, so changes made by callers alter this history directly.
	 */
	public List<String> getAryUserMsgKeys() {
		return mAryUserMsgKeys;
	}
	
	public void addUserMsgKey(String key) {
		// Appends at the end (the oldest position) and skips duplicates, unlike the insert
		// methods, which prepend without checking.
		if (!mAryUserMsgKeys.contains(key)) {
			mAryUserMsgKeys.add(key);
		}
	}
	
	public void setUserMsgKeys(List<String> keyslist) {
		mAryUserMsgKeys.clear();
		mAryUserMsgKeys.addAll(keyslist);
	}
	
	public long getUnreadMessageCount() {
		return mUnreadMessageCount;
	}
	
	public void setUnreadMessageCount(long unreadMessageCount) {
		mUnreadMessageCount = unreadMessageCount;
	}
	
	private long mUID;
	private String mOppositeCustomUserID = "";
	// Keys: "R_<msgID>" for received, "S_<msgID>" for sent, plain client send time for unsent messages
	private List<String> mAryUserMsgKeys = new ArrayList<String>();
    /**
     * Kept as set by callers; reset to 0 only by removeFileCallback.
     */
    private long mUnreadMessageCount;
}
