/*
 * Keeps the current user's recent group IDs, most recent first, and persists them through
 * BaseFileModel as JSON. The constructor binds the instance to the UID logged in at that moment
 * and loads that user's file. getInstance returns the shared instance; newInstance replaces it,
 * for example after a different user logs in. insert refuses when the bound UID no longer matches
 * the current user. Only memory changes here; callers write the file through BaseFileModel.
 */
package am.imsdk.model.imteam;

import am.imsdk.model.IMParamJudge;
import am.imsdk.model.base.BaseFileModel;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Recent groups of the current user, newest first, stored as one file under that user's team
 * message directory.
 */
public final class IMPrivateRecentGroups extends BaseFileModel {
	/**
	 * The owner's UID; it is also part of both directory paths, so it must be set before any read
	 * or save.
	 */
	private long mUID;
	private ArrayList<String> mGroupIDsList = new ArrayList<String>();
	
	@Override
	public String[] getEncryptedDirectory() {
		// Each user gets a separate directory, so two users on one device never share a list.
		return new String[]{"ITM", DTTool.getEncodedString(mUID)};
	}
	
	@Override
	public String[] getDirectory() {
		return new String[]{"IMTeamMsg", mUID + ""};
	}
	
	@Override
	public String getEncryptedFileName() {
		return "irg";
	}
	
	@Override
	public String getFileName() {
		return "IMRecentGroups";
	}
	
	@Override
	public String buildJson() throws JSONException {
		JSONObject jsonobj = new JSONObject();
		jsonobj.put("mUID", mUID);
		// The list is stored together with mUID, in insertion order, so the newest-first order
		// survives a reload.
		jsonobj.put("mGroupIDsList", new JSONArray(mGroupIDsList));
		
		return jsonobj.toString();
	}
	
	@Override
	public void parseJson(JSONObject json) throws JSONException {
		if (json == null) {
			return;
		}
		
		// Missing keys leave the current values as they are instead of resetting them.
		if (json.has("mUID")) {
			mUID = json.getLong("mUID");
		}
		if (json.has("mGroupIDsList")) {
			JSONArray jsonarr = json.getJSONArray("mGroupIDsList");
			// Cleared before refilling, so a reload replaces the list and never appends
			// duplicates.
			mGroupIDsList.clear();
			for (int index = 0; index < jsonarr.length(); ++index) {
				mGroupIDsList.add(jsonarr.getString(index));
			}
		}
	}
	
	@Override
	public void removeFileCallback() {
		// Deleting the file also empties the in-memory list, so contains reports false afterwards.
		mGroupIDsList.clear();
	}
	
	public static IMPrivateRecentGroups getInstance() {
		// Double-checked locking; sSingleton is volatile so another thread never sees a half-built
		// instance.
		if (sSingleton == null) {
			synchronized (IMPrivateRecentGroups.class) {
				if (sSingleton == null) {
					sSingleton = new IMPrivateRecentGroups();
				}
			}
		}
		return sSingleton;
	}
	
	/**
	 * Replaces the singleton unconditionally. The new instance loads the file of whoever is the
	 * current user at that moment.
	 */
	public static void newInstance() {
		// Unlike getInstance, this always builds a new instance, so the old user's list is dropped
		// from memory.
		synchronized (IMPrivateRecentGroups.class) {
			sSingleton = new IMPrivateRecentGroups();
		}
	}
	
	public IMPrivateRecentGroups() {
		// With no current user, mUID stays 0, nothing is loaded, and insert will refuse.
		if (IMUsersMgr.getInstance().getMySelfUID() > 0) {
			mUID = IMUsersMgr.getInstance().getMySelfUID();
			readFromFile();
		}
	}
	
	/**
	 * Puts the group first; a group already listed moves to the front.
	 */
	public boolean insert(String groupID) {
		// 0 means no user was logged in when this instance was built.
		if (mUID == 0) {
			DTLog.e("mUID == 0");
			return false;
		}
		
		// Stops an instance bound to an earlier user from recording groups for the user now logged
		// in, for example after a user switch with no newInstance call.
		if (mUID != IMUsersMgr.getInstance().getMySelfUID()) {
			DTLog.e("mUID != IMUsersMgr.getInstance().getMySelfUID()" + ", mUID=" + mUID + " IMUsersMgr.getInstance().getMySelfUID()=" + IMUsersMgr.getInstance().getMySelfUID());
			return false;
		}
		
		if (!IMParamJudge.isGroupIDLegal(groupID)) {
			DTLog.e("!IMParamJudge.isGroupIDLegal(groupID)" + ",groupID=" + groupID);
			return false;
		}
		
		// Removing first keeps IDs unique. Example: [A, B, C] with insert(B) becomes [A, C] and
		// then [B, A, C].
		mGroupIDsList.remove(groupID);
		mGroupIDsList.add(0, groupID);
		return true;
	}
	
	public boolean contains(String groupID) {
		// Looks only at memory, which is empty when no user was logged in at construction.
		return mGroupIDsList.contains(groupID);
	}
	
	private static volatile IMPrivateRecentGroups sSingleton = null;
}
