/*
 * Keeps the signed-in user's recent private contacts in the inherited UID and custom-user-ID
 * lists, persisted per user through BaseFileModel. The singleton's constructor loads the file when
 * a user is signed in. newInstance replaces the singleton with a freshly loaded one. insert checks
 * the owner, list consistency and that the key resolves to a known UID before delegating to the
 * inherited insert.
 */
package am.imsdk.model.im;

import am.imsdk.model.IMBaseUsersMgr;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.kefu.IMCustomerServiceMgr;
import am.imsdk.model.servicenumber.IMServiceNumberMgr;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class IMPrivateRecentContacts extends IMBaseUsersMgr {
	@Override
	public String[] getEncryptedDirectory() {
		// One directory per user; in release mode the UID is encoded before it becomes a directory
		// name.
		return new String[]{"IUM", DTTool.getEncodedString(mUID)};
	}
	
	@Override
	public String[] getDirectory() {
		return new String[]{"IMUserMsg", mUID + ""};
	}
	
	@Override
	public String getEncryptedFileName() {
		return "irc";
	}
	
	@Override
	public String getFileName() {
		return "IMRecentContacts";
	}
	
	@Override
	public String buildJson() throws JSONException {
		JSONObject jsonobj = new JSONObject();
		jsonobj.put("mUID", mUID);
		jsonobj.put("mUIDsList", new JSONArray(mUIDsList));
		jsonobj.put("mCustomUserIDsList", new JSONArray(mCustomUserIDsList));
		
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
		// An absent or empty saved array leaves the in-memory list as it is rather than clearing
		// it.
		if (json.has("mUIDsList")) {
			JSONArray jsonarr = json.getJSONArray("mUIDsList");
			if (jsonarr != null && jsonarr.length() > 0) {
			    mUIDsList.clear();
				for (int index = 0; index < jsonarr.length(); ++index) {
					mUIDsList.add(jsonarr.getLong(index));
				}
			}
		}
		if (json.has("mCustomUserIDsList")) {
			JSONArray jsonarr = json.getJSONArray("mCustomUserIDsList");
			if (jsonarr != null && jsonarr.length() > 0) {
				mCustomUserIDsList.clear();
				for (int index = 0; index < jsonarr.length(); ++index) {
					mCustomUserIDsList.add(jsonarr.getString(index));
				}
			}
		}
	}
	
	@Override
	public void removeFileCallback() {

	}
	
    /**
     * Double-checked locking; the field is volatile, so other threads see the instance only after
     * it is fully constructed.
     */
    public static IMPrivateRecentContacts getInstance() {
		if (sSingleton == null) {
			synchronized (IMPrivateRecentContacts.class) {
				if (sSingleton == null) {
					sSingleton = new IMPrivateRecentContacts();
				}
			}
		}
		return sSingleton;
	}
    
    /**
     * The old instance is dropped without saving, and the new one reads the file of whichever user
     * is signed in now.
     */
    public static void newInstance() {
		synchronized (IMPrivateRecentContacts.class) {
			sSingleton = new IMPrivateRecentContacts();
		}
    }
    
	public IMPrivateRecentContacts() {
		// With no signed-in user (UID not positive), mUID is left unset and no file is read, so
		// insert rejects every key until a new instance is made.
		if (IMUsersMgr.getInstance().getMySelfUID() > 0) {
			mUID = IMUsersMgr.getInstance().getMySelfUID();
		    readFromFile();
		}
	}
	
	public String notificationKey() {
		return "recentContactsChanged";
	}
	
	@Override
	public boolean insert(String key) {
		if (mUID == 0) {
			DTLog.e("mUID == 0");
			return false;
		}
		
		// An instance built for a previous user cannot record contacts for the current one.
		if (mUID != IMUsersMgr.getInstance().getMySelfUID()) {
			DTLog.e("mUID != IMUsersMgr.getInstance().getMySelfUID()" + ", mUID=" + mUID + " IMUsersMgr.getInstance().getMySelfUID()=" + IMUsersMgr.getInstance().getMySelfUID());
			return false;
		}
		
		if (mUIDsList == null) {
			DTLog.e("mUIDsList == null");
			return false;
		}
		
		if (mCustomUserIDsList == null) {
			DTLog.e("mCustomUserIDsList == null");
			return false;
		}
		
		// The two lists are treated as parallel, entry for entry, so a length mismatch blocks any
		// insert.
		if (mUIDsList.size() != mCustomUserIDsList.size()) {
			DTLog.e("IMPrivateRecentContacts mUIDsList.size() != mCustomUserIDsList.size()");
			return false;
		}
		
		if (!IMParamJudge.isCustomUserIDLegal(key)) {
			DTLog.e("!IMParamJudge.isCustomUserIDLegal(customUserID)"
					+ ",customUserID=" + key);
			return false;
		}
		
		// Looked up in customer service, then service numbers, then ordinary users; the first
		// non-zero UID wins, and a key unknown to all three is rejected.
		long uid = IMCustomerServiceMgr.getInstance().getUID(key);
		if (uid == 0) {
			uid = IMServiceNumberMgr.getInstance().getUID(key);
		}
		if (uid == 0) {
			uid = IMUsersMgr.getInstance().getUID(key);
		}
		if (uid == 0) {
			DTLog.w("uid == 0 , customUserID=" + key);
			return false;
		}
		
		return super.insert(key);
	}
	
    private static volatile IMPrivateRecentContacts sSingleton = null;
}
