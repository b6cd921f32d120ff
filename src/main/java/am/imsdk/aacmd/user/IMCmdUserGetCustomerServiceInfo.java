/*
 * Requests customer-service info for a deduplicated set of UIDs under an app key. On reply it
 * updates IMCustomerServiceMgr for each "cslist" entry: entries with "enable" 0 remove any locally
 * held record, and all others are handed to the manager's getCSInfo(JSONObject).
 */
package am.imsdk.aacmd.user;

import am.dtlib.model.c.socket.DTCmd;
import am.imsdk.aacmd.IMCmdType;
import am.imsdk.model.kefu.IMCustomerServiceMgr;
import am.imsdk.model.kefu.IMPrivateCSInfo;
import am.imsdk.t.DTLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 获取客服信息
public final class IMCmdUserGetCustomerServiceInfo extends DTCmd {
	public IMCmdUserGetCustomerServiceInfo () {
		mCmdTypeValue = IMCmdType.IM_CMD_USER_GET_CUSTOMER_SERVICE_INFO.getValue();
	}
	
	public String mAppKey;
	private ArrayList<Long> mUIDsList = new ArrayList<Long>();
	
	/**
	 * A linear scan rejects duplicates, so calling addUID(7) twice keeps a single 7.
	 */
	public void addUID (long uid) {
		for (long tempUID : mUIDsList)
			if (tempUID == uid)
				return;
		
		mUIDsList.add(uid);
	}
	
	@Override
	public void initSendJsonObject() throws JSONException {
		// Both checks return before anything is put; the key sent here is spelled "appKey", with a
		// capital K.
		if (mAppKey == null || mAppKey.length() == 0) {
			DTLog.w("mAppKey == null || mAppKey.length() == 0");
			return;
		}
		
		if (mUIDsList == null || mUIDsList.size() == 0) {
			DTLog.e("mUIDsList == null || mUIDsList.size() == 0");
			return;
		}
		
		mSendJsonObject.put("appKey", mAppKey);
		mSendJsonObject.put("uidlist", new JSONArray(mUIDsList));
	}
	
	@Override
	public void onRecv(JSONObject recvJsonObject) throws JSONException {
		if (!recvJsonObject.has("cslist")) {
			DTLog.i("IMCmdUserGetCustomerServiceInfo onRecv="+recvJsonObject);
			return;
		}
		JSONArray jsonArray = recvJsonObject.getJSONArray("cslist");
		
		for (int i=0; i<jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			// An entry with enable 0 and uid 0 returns, which also stops handling every later
			// entry in the list.
			if (jsonObject.getLong("enable") == 0) {
				long uid = jsonObject.getLong("uid");
				if (uid == 0) {
					DTLog.e("uid == 0");
					return;
				}
				
				IMPrivateCSInfo info = IMCustomerServiceMgr.getInstance().getCSInfo(uid);
				if (info != null) {
					// Removal and both saves happen only when a record exists locally; the manager
					// file is saved before the removed record's own file.
					IMCustomerServiceMgr.getInstance().removeCSInfo(uid);
					IMCustomerServiceMgr.getInstance().saveFile();
					info.saveFile();
				}
			}else {
				// Called for its effect on the manager; the result is only checked for null, and
				// null ends the loop.
				IMPrivateCSInfo info = IMCustomerServiceMgr.getInstance().getCSInfo(jsonObject);
				if (info == null) {
					DTLog.e("info == null");
					return;
				}
			}
		}
	}
}
