/*
 * Fetches chosen properties for a set of UIDs and writes the reply into local user records.
 * Callers add UIDs and property names first; initSendJsonObject sends both lists. onRecv parses
 * only the properties that were requested, so mAryProperties decides which reply fields are read.
 * For each entry, "cid" is stored in IMUsersMgr, while "baseinfo", "exinfo", "v" and "bv" go into
 * the IMPrivateUserInfo returned by getUserInfo, which is saved once if any of them changed it.
 * Most parse errors return and abandon the rest of the list.
 */
package am.imsdk.aacmd.user;

import am.dtlib.model.c.socket.DTCmd;
import am.imsdk.aacmd.IMCmdType;
import am.imsdk.model.userinfo.IMPrivateUserInfo;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;
import am.imsdk.t.DTTool;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 获取用户信息
public final class IMCmdUserGetInfo extends DTCmd {
	public IMCmdUserGetInfo () {
		mCmdTypeValue = IMCmdType.IM_CMD_USER_GET_INFO.getValue();
	}
	
	private ArrayList<Long> mAryUIDs = new ArrayList<Long>();
	public void addUID (long uid) {
		// UID 0 is rejected with a log and duplicates are skipped, so adding 3, 3, 0 leaves [3].
		if (0 == uid) {
			DTLog.e("0 == uid");
			return;
		}
		
		if (!mAryUIDs.contains(uid))
			mAryUIDs.add(uid);
	}
	
	private ArrayList<String> mAryProperties = new ArrayList<String>();
	public void addProperty (String property) {
		// Returns early when the property is already present, so the list holds each name once.
		for (Object string : mAryProperties) {
			if (!(string instanceof String)) {
				DTLog.e("!(string instanceof String)");
				return;
			}
			
			if (((String)string).equals(property))
				return;
		}
		
		mAryProperties.add(property);
	}
	
	@Override
	public void initSendJsonObject() throws JSONException {
		if (mAryUIDs.size() == 0) {
			DTLog.e("mAryUIDs.size() == 0");
			return;
		}
		
		if (mAryProperties.size() == 0) {
			DTLog.e("mAryProperties.size() == 0");
			return;
		}
		
		mSendJsonObject.put("uidlist", new JSONArray(mAryUIDs));
		mSendJsonObject.put("propertylist", new JSONArray(mAryProperties));
	}
	
	@Override
	public void onRecv(JSONObject recvJsonObject) throws JSONException {
		DTLog.d("recvJsonObject="+recvJsonObject);
		
		JSONArray jsonArray = recvJsonObject.getJSONArray("infolist");
		if (!(jsonArray instanceof JSONArray)) {
			DTLog.e("!(jsonArray instanceof JSONArray)");
			return;
		}
		
		// A count mismatch is only logged; the loop still processes every entry that came back.
		if (jsonArray.length()!=mAryUIDs.size()) {
			DTLog.w("jsonArray.length() != mAryUIDs.size()"+","+jsonArray.length()+","+mAryUIDs.size());
		}
		
		for (int i=0; i<jsonArray.length(); i++) {
			JSONObject object = null;
			try {
				object = jsonArray.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
				DTLog.e("jsonArray.getJSONObject is error! jsonArray="+jsonArray+" i="+i);
				return;
			}
			
			if (!(object instanceof JSONObject)) {
				DTLog.e("!(object instanceof JSONObject)");
				return;
			}
			
			long uid = 0;
			try {
				uid = object.getLong("uid");
			} catch (JSONException e) {
				e.printStackTrace();
				DTLog.e("object.getLong error! object="+object);
				return;
			}
			
			// Fetched before any property is parsed and shared by the baseinfo, exinfo, v and bv
			// branches below.
			IMPrivateUserInfo userInfo = IMUsersMgr.getInstance().getUserInfo(uid);
			
			boolean needSaveUserInfo = false;
			
			if (mAryProperties.contains("cid")) {
				String customUserID = "";
				try {
					customUserID = object.getString("cid");
				} catch (JSONException e) {
					e.printStackTrace();
					DTLog.e("object.getString is error! object="+object+"\n"+e.toString());
					return;
				}
				
				if (customUserID.length() == 0) {
					DTLog.e("customUserID.length() == 0");
					return;
				}
				
				// A custom ID already known locally must match the server's, and a mismatch
				// returns and skips all remaining entries. With no local ID, the server's value is
				// recorded and the users manager is saved at once.
				String localCustomUserID = IMUsersMgr.getInstance().getCustomUserID(uid);
				if (localCustomUserID.length()>0) {
					if (!customUserID.equals(localCustomUserID)) {
						DTLog.e("!customUserID.equals(localCustomUserID)");
						return;
					}
				}
				else {
					IMUsersMgr.getInstance().setCustomUserIDForUID(customUserID, uid);
					IMUsersMgr.getInstance().saveFile();
				}
			}
			
			if (mAryProperties.contains("baseinfo")) {
				String baseInfo = null;
				try {
					baseInfo = object.getString("baseinfo");
				} catch (JSONException e) {
					e.printStackTrace();
					DTLog.e("object.getString is error! object="+object);
					return;
				}
				
				if (baseInfo!=null) {
					// baseinfo arrives Base64-encoded and is decoded before it is stored.
					baseInfo = DTTool.getBase64DecodedString(baseInfo);
					userInfo.setBaseInfo(baseInfo);
					needSaveUserInfo = true;
				}
			}
			
			if (mAryProperties.contains("exinfo")) {
				// A missing exinfo makes getString throw. The exception is ignored and null
				// becomes the empty string, which is stored as is; only a non-empty value is
				// Base64-decoded.
				String exInfo = null;
				try {
					exInfo = object.getString("exinfo");
				} catch (JSONException e) {
				}
				
				if (exInfo == null) {
					exInfo = "";
				}
				
				if (exInfo.length() > 0) {
					exInfo = DTTool.getBase64DecodedString(exInfo);
				}
				
				userInfo.setExInfo(exInfo);
				needSaveUserInfo = true;
				
				// Posted whenever exinfo was requested, even when the stored value is empty.
				DTNotificationCenter.getInstance().postNotification("CustomUserInfoUpdated", userInfo.getCustomUserID());
			}
			
			if (mAryProperties.contains("v")) {
				long v = 0;
				try {
					// 只接受数字类型的版本号（小的数字解析为Integer），其他类型保持为0
					if (object.get("v") instanceof Number) {
						v = object.getLong("v");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					DTLog.e("object.getLong is error! object="+object);
					return;
				}
				// Zero, including a non-numeric v left at 0, keeps the stored exinfo version
				// unchanged.
				if (v != 0) {
					userInfo.setExinfoVersion(v);
					needSaveUserInfo = true;
				}
			}
			
			if (mAryProperties.contains("bv")) {
				long bv = 0;
				try {
					// 只接受数字类型的版本号（小的数字解析为Integer），其他类型保持为0
					if (object.get("bv") instanceof Number) {
						bv = object.getLong("bv");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					DTLog.e("object.getLong is error! object="+object);
					return;
				}
				
				// Same rule as v: a zero or non-numeric bv leaves the stored baseinfo version
				// alone.
				if (0 != bv) {
					userInfo.setBaseinfoVersion(bv);
					needSaveUserInfo = true;
				}
			}
			
			// One save per user covers every field changed above.
			if (needSaveUserInfo)
				userInfo.saveFile();
		}
	}
	
}
