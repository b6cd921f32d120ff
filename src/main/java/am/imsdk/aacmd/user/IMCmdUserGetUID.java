/*
 * Resolves custom user IDs to numeric UIDs for the current app key. The reply's "uidlist" is
 * matched to the request by position, so entry i is the UID for the i-th ID added. Each mapping is
 * saved into the customer-service, service-number or users manager, chosen by the UID's low four
 * bits. Each UID is also appended to mUidList, which the caller reads after the reply.
 */
package am.imsdk.aacmd.user;

import am.dtlib.model.c.socket.DTCmd;
import am.imsdk.aacmd.IMCmdType;
import am.imsdk.model.kefu.IMCustomerServiceMgr;
import am.imsdk.model.servicenumber.IMServiceNumberMgr;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;

import imsdk.data.IMMyself;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 获取用户ID
public final class IMCmdUserGetUID extends DTCmd {
	private ArrayList<String> mCustomUserIDsList = new ArrayList<String>();
	
	public IMCmdUserGetUID () {
		mCmdTypeValue = IMCmdType.IM_CMD_USER_GET_UID.getValue();
	}
	
	/**
	 * Duplicates are dropped so that positions stay one-to-one with the reply.
	 */
	public void addCustomUserID (String customUserID) {
		if (!mCustomUserIDsList.contains(customUserID))
			mCustomUserIDsList.add(customUserID);
	}
	
	@Override
	public void initSendJsonObject() throws JSONException {
		if (mCustomUserIDsList.size() == 0) {
			DTLog.e("mCustomUserIDsList.size() == 0");
			return;
		}
		
		mSendJsonObject.put("appkey", IMMyself.getAppKey());
		mSendJsonObject.put("cidlist", new JSONArray(mCustomUserIDsList));
	}
	
	public ArrayList<Long> mUidList = new ArrayList<Long>();
	
	@Override
	public void onRecv(JSONObject recvJsonObject) throws JSONException {
		JSONArray jsonArray = recvJsonObject.getJSONArray("uidlist");
		
		// Positional matching needs equal lengths; a mismatch returns before mUidList is cleared,
		// so any earlier contents are kept.
		if (jsonArray.length() != mCustomUserIDsList.size()) {
			DTLog.e("jsonArray.length() != mCustomUserIDsList.size()");
			return;
		}
		
		// Cleared here so a repeated reply does not append to an earlier result; a later error
		// returns with a partly filled list.
		mUidList.clear();
		for (int i = 0; i < jsonArray.length(); i++) {
			long uid = 0;
			try {
				uid = jsonArray.getLong(i);
			} catch (JSONException e) {
				e.printStackTrace();
				DTLog.e("jsonArray.getLong error! jsonArray="+jsonArray);
				return;
			}
			
			if (uid == 0) {
				DTLog.e("uid == 0");
				return;
			}
			
			Object copyObject = mCustomUserIDsList.get(i);
			if (!(copyObject instanceof String)) {
				DTLog.e("!(customUserID instanceof String)");
				return;
			}
			
			String customUserID = (String)copyObject;
			if (customUserID.length() == 0) {
				DTLog.e("customUserID.length() == 0");
				return;
			}
			
			//尾数为6，是客服号
			if ((uid&0x000f) == 0x0006) {
				DTLog.i("(uid & 0x000f) == 6 , uid="+uid);
				IMCustomerServiceMgr.getInstance().set(customUserID, uid);
				IMCustomerServiceMgr.getInstance().saveFile();
			}
			else if ((uid&0x000f) == 0x0008) {//尾数为8，是公众号
				IMServiceNumberMgr.getInstance().set(customUserID, uid);
				IMServiceNumberMgr.getInstance().saveFile();
			}
			else {
				IMUsersMgr.getInstance().setCustomUserIDForUID(customUserID, uid);
				IMUsersMgr.getInstance().saveFile();	
			}			
			mUidList.add(uid);
		}
	}
	
	/**
	 * This override and the two below only log.
	 */
	@Override
	public void onNoRecv() {
		DTLog.e("onNoRecv");
	}
	
	@Override
	public void onSendFailed() {
		DTLog.e("onSendFailed");
	}
	
	@Override
	public void onRecvError(long errorCode, JSONObject errorJsonObject)	throws JSONException {
		DTLog.e("onRecvError errorCode="+errorCode+" errorJsonObject="+errorJsonObject);
	}
}
