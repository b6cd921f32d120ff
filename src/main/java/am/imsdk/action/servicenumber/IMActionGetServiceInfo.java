/*
 * Looks up service-number details for a set of cids in two chained requests. Step 1 turns the
 * collected cids into uids. Step 2 sends those uids with the app key and builds an
 * IMServiceNumberInfo for each entry in the reply's snlist. The uid list handed from step 1 to
 * step 2 is the only state the two steps share. A server code meaning "ID does not exist" ends the
 * action with a readable message, while other failures end it as server errors.
 */
package am.imsdk.action.servicenumber;

import am.dtlib.model.c.socket.DTCmd;
import am.imsdk.aacmd.servicenumber.IMCmdGetServiceInfo;
import am.imsdk.aacmd.user.IMCmdUserGetUID;
import am.imsdk.action.IMAction;
import am.imsdk.t.DTLog;

import imsdk.data.IMMyself;
import imsdk.data.customerservice.IMServiceNumberInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 根据cid 返回对应的信息
 */
public class IMActionGetServiceInfo extends IMAction
{
	/**
	 * 客服号码列表
	 */
	private List<String> cidList = new ArrayList<String>();
	
	/**
	 * 客服号对应的uid列表
	 */
	private List<Long>  uidList = new ArrayList<Long>();
	
	/**
	 * 客服号码信息
	 */
	public  List<IMServiceNumberInfo> serviceNumberInfoList = new ArrayList<IMServiceNumberInfo>();
	
	/**
	 * 添加需要获取信息的客服号
	 * @param serviceID 客服号
	 */
	public void addServiceID(String serviceID)
	{
		// Duplicates are dropped so each cid is sent to the server only once.
		if(!cidList.contains(serviceID))
		{
			cidList.add(serviceID);
		}
	}
	
	@Override
	public void onActionBegan() {
		
		if (this.cidList.size() == 0) {
			this.done("params is null");
			return;
		}
		// Cleared on every run so results from an earlier run do not pile up; uidList is not
		// cleared but is replaced wholesale in step 1.
		serviceNumberInfoList.clear();//每次都清空
		
		
		mStepCount = 2;
	}
	
	@Override
	public void onActionStepBegan(int stepNumber) 
	{
		switch (stepNumber) {
		case 1://根据cid 获取 uid
			{
				IMCmdUserGetUID cmd = new IMCmdUserGetUID();
				for(int i=0;i<this.cidList.size();i++)
				{
					cmd.addCustomUserID(cidList.get(i));
				}
				
				cmd.mOnCommonFailedListener = new DTCmd.OnCommonFailedListener() {
					
					@Override
					public void onCommonFailed(DTCmd.FailedType type, long errorCode,
							JSONObject errorJsonObject) throws JSONException {
						DTLog.w("IMCmdUserGetUID onCommonFailed errorCode=" + errorCode + " errorJsonObject=" + errorJsonObject);
						// Code 102 from the uid lookup and code 115 from the info lookup both map
						// to the same "ServiceID don't Exist" message.
						if(errorCode == 102)
						{
							/**
							 * 102:输入的ID不存在
							 */
							IMActionGetServiceInfo.this.done("ServiceID don't Exist");
						}
						else
						{
							IMActionGetServiceInfo.this.doneWithServerError();
						}
						
					}
				};
				
				cmd.mOnRecvEndListener = new DTCmd.OnRecvEndListener() {
					
					@Override
					public void onRecvEnd(JSONObject jsonObject) throws JSONException
					{
						// The command's own uid list replaces the field, so step 2 sends exactly
						// the uids the server returned, in its order.
						IMActionGetServiceInfo.this.uidList = cmd.mUidList;
						IMActionGetServiceInfo.this.nextStep();
					}
				};
				
				cmd.send();
			}
			
		break;
			
		case 2://根据uid 获取信息
		{
			
			IMCmdGetServiceInfo cmd = new IMCmdGetServiceInfo();
			for(int i=0;i<this.uidList.size();i++)
			{
				cmd.addUID(uidList.get(i));
			}
			
			// The app key comes from IMMyself here, whereas the cid check action reads it from
			// IMAppSettings.
			cmd.mAppkey = IMMyself.getAppKey();
			
			cmd.mOnCommonFailedListener = new DTCmd.OnCommonFailedListener() {
				
				@Override
				public void onCommonFailed(DTCmd.FailedType type, long errorCode,
						JSONObject errorJsonObject) throws JSONException {

					DTLog.w("IMCmdGetServiceInfo onCommonFailed errorCode=" + errorCode + " errorJsonObject=" + errorJsonObject);
					if(errorCode == 115)
					{
						/**
						 * 115:输入的ID不存在
						 */
						IMActionGetServiceInfo.this.done("ServiceID don't Exist");
					}
					else
					{
						IMActionGetServiceInfo.this.doneWithServerError();
					}
				}
			};
			
			cmd.mOnRecvEndListener = new DTCmd.OnRecvEndListener() {

				@Override
				public void onRecvEnd(JSONObject jsonObject) throws JSONException
				{
					// A reply without snlist counts as a server error; an empty snlist still ends
					// successfully with no entries.
					if(jsonObject.has("snlist"))
					{
						JSONArray snArr = jsonObject.getJSONArray("snlist");
						for(int i = 0;i<snArr.length();i++)
						{
							JSONObject jsonObj = snArr.getJSONObject(i);
							IMServiceNumberInfo serviceNumberInfo = new IMServiceNumberInfo();
							
							// desc, fid and snname are optional and left unset when absent; cid
							// and uid are read unguarded, so an entry lacking either throws
							// JSONException and stops the loop.
							if(jsonObj.has("desc"))
							{
								serviceNumberInfo.setServiceDesc(jsonObj.getString("desc"));
							}
							
							if (jsonObj.has("fid"))
							{
								serviceNumberInfo.setServiceFileID(jsonObj.getString("fid"));
							}
							
							if (jsonObj.has("snname"))
							{
								serviceNumberInfo.setServiceName(jsonObj.getString("snname"));
							}
							
							serviceNumberInfo.setServiceId(jsonObj.getString("cid"));
							
							serviceNumberInfo.setUid(jsonObj.getLong("uid"));
							
							serviceNumberInfoList.add(serviceNumberInfo);
						}
						
						IMActionGetServiceInfo.this.done();
					}
					
					else
					{
						IMActionGetServiceInfo.this.doneWithServerError();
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
