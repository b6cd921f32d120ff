/*
 * Checks which of a set of custom user IDs exist on the server, as a two-step action. IDs gathered
 * through addCustomUserID are sent in a single request. Step 1 makes sure the shared socket is
 * connected and step 2 sends that request. Each cid the server reports lands in the public
 * customUserIDList.
 */
package am.imsdk.action.servicenumber;

import am.dtlib.model.c.socket.DTCmd;
import am.dtlib.model.c.socket.DTSocket;
import am.imsdk.aacmd.IMSocket;
import am.imsdk.aacmd.user.IMCmdCheckCidExist;
import am.imsdk.action.IMAction;
import am.imsdk.model.IMAppSettings;
import am.imsdk.t.DTLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IMActionCheckCidExist extends IMAction {
	
	/**
	 * 需要判断是否存在的cid
	 */
	private List<String> cidList = new ArrayList<String>();

    /**
     * 存在的cid
     */
    public List<String>  customUserIDList = new ArrayList<String>();

	public IMActionCheckCidExist() {
		cidList.clear();
	}

    /**
     * add custom user ID
     * @param customUserID
     */
	public void addCustomUserID(String customUserID) {
		if (!cidList.contains(customUserID)) {
			cidList.add(customUserID);
		}
	}
	
	@Override
	public void onActionBegan() {
		// With nothing to check the action ends at once with a message and no steps are set, so no
		// request is sent.
		if (cidList.size() == 0) {
			done("params is null");
			return;
		}
		
		mStepCount = 2;
	}
	
	@Override
	public void onActionStepBegan(int stepNumber) {
		switch (stepNumber) {
		// When not connected, this step reconnects and goes on once connected.
		case 1://reconnect
		{
			if (IMSocket.getInstance().getStatus() == DTSocket.DTSocketStatus.Connected) {
				nextStep();
			}else {
				// The action waits here until the reconnect callback fires; a failed reconnect
				// ends it as a network error rather than trying step 2.
				IMSocket.getInstance().reconnect(new DTSocket.OnConnectionListener() {
					@Override
					public void onSuccess() {
						nextStep();
					}
					
					@Override
					public void onFailure(String reason) {
						doneWithNetworkError();
					}
				});
			}
		}
			break;
			
		case 2://check cid exist
		{
			IMCmdCheckCidExist cmd = new IMCmdCheckCidExist();
			cmd.cidlist = cidList;
            cmd.appkey = IMAppSettings.getInstance().getAppKey();
			cmd.mOnCommonFailedListener = new DTCmd.OnCommonFailedListener() {
				@Override
				public void onCommonFailed(DTCmd.FailedType type, long errorCode, JSONObject errorJsonObject) throws JSONException {
					DTLog.w("IMCmdCheckCidExist onCommonFailed errorCode=" + errorCode + " errorJsonObject=" + errorJsonObject);
					done("check cid failed");
				}
			};
			
			cmd.mOnRecvEndListener = new DTCmd.OnRecvEndListener() {

				@Override
				public void onRecvEnd(JSONObject jsonObject) throws JSONException {
					// A missing infolist and a null reply both end successfully with an empty
					// result, so callers cannot tell these apart from "none exist".
					if(jsonObject != null)
					{
						if (jsonObject.has("infolist"))
						{
							JSONArray infolist = jsonObject.getJSONArray("infolist");
							
							for(int i = 0;i<infolist.length();i++)
							{
								JSONObject obj = infolist.getJSONObject(i);
								
								// Each entry must carry a cid; a missing key makes getString throw
								// JSONException out of the handler.
								customUserIDList.add(obj.getString("cid"));
							}
						}
						
						else
						{
							customUserIDList.clear();
							
						}
						
						done();
						
					}else {
						customUserIDList.clear();
						done();
					}
				}
			};
			
			cmd.send();
		}
			break;
			
		default:
			break;
		}
	}
}
