/*
 * Fetches user info for a list of custom user IDs in two steps. Step 1 converts the IDs in cidList
 * to uids with one IMCmdUserGetUID command and moves on when its reply arrives. Step 2 requests
 * cid, baseinfo, exinfo and bv for those uids in batches of up to 100, and calls done() once every
 * batch has replied.
 */
package am.imsdk.action.user;

import am.dtlib.model.c.socket.DTCmd;
import am.imsdk.aacmd.user.IMCmdUserGetInfo;
import am.imsdk.aacmd.user.IMCmdUserGetUID;
import am.imsdk.action.IMAction;
import am.imsdk.t.DTLog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求用户信息
 * <br>1.根据cid获取uid
 * <br>2.根据uid获取用户信息并缓存
 * <br>
 */
public class IMActionRequestUserInfo extends IMAction {
	
	private List<Long> uidList;
 	
	/**
	 * Must be set and non-null before step 1, which reads its size directly; an empty list sends a
	 * command with no ids.
	 */
	public List<String> cidList;
	
	/**
	 * Batches still waiting for a reply in step 2. Each successful reply decrements it, and the
	 * reply that brings it to zero ends the action.
	 */
	private int mReqNums = 0;
	
	public IMActionRequestUserInfo(){
		super();
		mStepCount = 2;
	}

	@Override
	public void onActionBegan()
	{
		
	}
	@Override
	public void onActionStepBegan(int step)
	{
		switch(step){
		case 1:
			//执行CMD  CID-UID
			IMCmdUserGetUID cmd = new IMCmdUserGetUID();
			for(int i = 0; i < cidList.size(); i++){
				cmd.addCustomUserID(cidList.get(i));
			}
			// Error code 102 ends the action with the message "cid don't Exist"; every other error
			// ends it as a server error.
			cmd.mOnCommonFailedListener = new DTCmd.OnCommonFailedListener()
			{
				@Override
				public void onCommonFailed(DTCmd.FailedType type, long errorCode,
						JSONObject errorJsonObject) throws JSONException
				{
					// TODO 处理出错是否有Done
					DTLog.w("IMCmdUserGetUID onCommonFailed errorCode="+errorCode + " errorJsonObject="+errorJsonObject);
					if(errorCode == 102){
						done("cid don't Exist");
					}
					else{
						doneWithServerError();
					}
				}
			};
			cmd.mOnRecvEndListener = new DTCmd.OnRecvEndListener()
			{
				@Override
				public void onRecvEnd(JSONObject result) throws JSONException
				{
					//获取请求到的uid值
					uidList = cmd.mUidList;
					// The uid list is read from the command after its reply arrives, and step 2
					// then ends with a server error if it is null or empty.
					nextStep();
				}
			};
			cmd.send();
			break;
			
		case 2:
			//执行Cmd  UID-USERINFO
			//没有获取到uid则以服务器错误结束
			if (uidList==null||uidList.size()==0)
			{
				doneWithServerError();
				return;
			}
		
				// 执行请求
			List<List<Long>> uidBatches = getBatchList(uidList, 100);
			List<Long> uidBatch = null;
			mReqNums = uidBatches.size();
			for(int i = 0; i < uidBatches.size(); i++){
				uidBatch = uidBatches.get(i);
				
				IMCmdUserGetInfo getInfoCmd = new IMCmdUserGetInfo();
				getInfoCmd.addProperty("cid");
				getInfoCmd.addProperty("baseinfo");
				getInfoCmd.addProperty("exinfo");
				getInfoCmd.addProperty("bv");
				getInfoCmd.mOnCommonFailedListener = new DTCmd.OnCommonFailedListener()
				{
					@Override
					public void onCommonFailed(DTCmd.FailedType type, long errorCode,
							JSONObject errorJsonObject) throws JSONException
					{
						// TODO 处理出错是否有Done
						commonFailedDealWithJudge(type);
					}
				};
				getInfoCmd.mOnRecvEndListener = new DTCmd.OnRecvEndListener()
				{
					@Override
					public void onRecvEnd(JSONObject result) throws JSONException
					{
						mReqNums--;
						if(mReqNums <= 0){
							done();
						}
					}
				};
				for(int j = 0; j < uidBatch.size(); j++){
					getInfoCmd.addUID(uidBatch.get(j));
				}
				getInfoCmd.send();
			}
			break;
		}

		
	}

}
