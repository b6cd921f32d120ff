/*
 * Sends an app key and a list of "cid" strings to the server to check whether they exist; the
 * reply is passed only to DTCmd's own onRecv.
 */
package am.imsdk.aacmd.user;

import am.dtlib.model.c.socket.DTCmd;
import am.imsdk.aacmd.IMCmdType;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IMCmdCheckCidExist extends DTCmd {
	public String appkey;
	public List<String> cidlist;
	
	public IMCmdCheckCidExist() {
		mCmdTypeValue=IMCmdType.IM_CMD_CHECK_CID.getValue();
		
	}

	@Override
	public void initSendJsonObject() throws JSONException 
	{
		JSONArray cidArr = new JSONArray();
		// cidlist must be set before sending; its elements are copied into the JSON array in
		// order.
		for(int i=0;i<cidlist.size();i++){
			cidArr.put(cidlist.get(i));
		}
		mSendJsonObject.put("cidlist", cidArr);
		mSendJsonObject.put("appkey", appkey);
	}

	@Override
	public void onRecv(JSONObject recvJsonObject) throws JSONException {
		super.onRecv(recvJsonObject);
	}
}
