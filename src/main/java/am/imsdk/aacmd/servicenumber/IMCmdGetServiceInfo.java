/*
 * Builds a service-info request for a deduplicated list of UIDs plus an app key. On reply, each
 * "snlist" entry becomes an IMServiceNumberModel that is saved to its own file, registered with
 * IMServiceNumberMgr, and mapped from its "cid" to its UID. Callers add UIDs and set mAppkey
 * before the command is sent, because initSendJsonObject reads both.
 */
package am.imsdk.aacmd.servicenumber;

import am.dtlib.model.c.socket.DTCmd;
import am.imsdk.aacmd.IMCmdType;
import am.imsdk.model.servicenumber.IMServiceNumberMgr;
import am.imsdk.model.servicenumber.IMServiceNumberModel;
import am.imsdk.t.DTLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IMCmdGetServiceInfo extends DTCmd {
	/**
	 * UIDs to query; addUID keeps it free of duplicates, so adding 5 twice sends [5] once.
	 */
	private ArrayList<Long> mAryUIDs = new ArrayList<Long>();
	
	public IMCmdGetServiceInfo () {
		mCmdTypeValue = IMCmdType.IM_CMD_SERVICE_GET_INFO.getValue();
	}
	
	public void addUID (long uid) {
		if (!mAryUIDs.contains(uid))
			mAryUIDs.add(uid);
	}
	
	public String mAppkey;
	
	@Override
	public void initSendJsonObject() throws JSONException {
		// With no UIDs or no app key the method returns before adding any field, so neither
		// "uidlist" nor "appkey" is put.
		if (mAryUIDs.size() == 0) {
			DTLog.w("mAryUIDs.size() == 0");
			return;
		}
		
		if (mAppkey == null) {
			DTLog.w("mAppkey is null");
			return;
		}
		
		mSendJsonObject.put("uidlist", new JSONArray(mAryUIDs));
		mSendJsonObject.put("appkey", mAppkey);
	}
	
	@Override
	public void onRecv(JSONObject recvJsonObject) throws JSONException {
		super.onRecv(recvJsonObject);
		
		if (recvJsonObject.has("snlist")) {
			JSONArray snArr = recvJsonObject.getJSONArray("snlist");
			for (int i=0; i<snArr.length(); i++) {
				JSONObject jsonObj = snArr.getJSONObject(i);
				IMServiceNumberModel serviceNumberInfo = new IMServiceNumberModel();
				
				if (jsonObj.has("desc")) {
					serviceNumberInfo.setServiceDesc(jsonObj.getString("desc"));
				}
				
				if (jsonObj.has("fid")) {
					serviceNumberInfo.setServiceFileID(jsonObj.getString("fid"));
				}
				
				if (jsonObj.has("snname")) {
					serviceNumberInfo.setServiceName(jsonObj.getString("snname"));
				}
				// Unlike the optional fields above, "cid" and "uid" are read without a has()
				// check, so an entry lacking either throws JSONException and the later entries are
				// not processed.
				serviceNumberInfo.setServiceId(jsonObj.getString("cid"));
				serviceNumberInfo.setUID(jsonObj.getLong("uid"));
				serviceNumberInfo.saveFile();
				IMServiceNumberMgr.getInstance().addSNInfo(serviceNumberInfo);
				IMServiceNumberMgr.getInstance().set(jsonObj.getString("cid"), jsonObj.getLong("uid"));
			}
			// The manager file is saved once after the loop, not once per entry.
			IMServiceNumberMgr.getInstance().saveFile();
		}
		
	}
	
}
