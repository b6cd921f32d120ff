/*
 * Loads the logged-in user's friends list and blacklist after login. Steps 1 and 2 each request
 * one list with IMCmdTeamGetMemberFromWB and collect its UIDs. Step 3 asks for the "cid" property
 * of every listed UID whose custom ID is not yet known locally. The two UID lists are shared
 * across steps, and the step-3 replies share the mReqNums countdown. onActionDone hands both lists
 * to the friends and blacklist managers, saving each to file when its setUIDList call returns
 * true.
 */
package am.imsdk.action.relation;

import am.dtlib.model.c.socket.DTCmd;
import am.imsdk.aacmd.team.IMCmdTeamAddMember2WB;
import am.imsdk.aacmd.team.IMCmdTeamGetMemberFromWB;
import am.imsdk.aacmd.user.IMCmdUserGetInfo;
import am.imsdk.action.IMAction;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.model.userslist.IMPrivateBlacklistMgr;
import am.imsdk.model.userslist.IMPrivateFriendsMgr;
import am.imsdk.t.DTLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 初始化关系链! 如果关系链没有CID,则从服务器请求.<br>
 * 在Myself login后调用此函数
 */
public final class IMActionRelationInit extends IMAction
{
	/**
	 * Filled in step 1 and read in step 3 and onActionDone.
	 */
	private ArrayList<Long> mAryFriendsListUIDs;
	/**
	 * Filled in step 2 and read in step 3 and onActionDone.
	 */
	private ArrayList<Long> mAryBlacklistUIDs;
	
	/**
	 * Counts step-3 info requests still waiting for a reply; the reply that brings it to zero
	 * finishes the action.
	 */
	private int mReqNums;
	
	public IMActionRelationInit()
	{
		mAryFriendsListUIDs = new ArrayList<Long>();
		mAryBlacklistUIDs = new ArrayList<Long>();
		mReqNums = 0;
		mStepCount = 3;
	}
	
	@Override
	public void onActionBegan()
	{
		// Both list requests need a logged-in session, so without one the action fails before step
		// 1.
		if(!IMPrivateMyself.getInstance().isLogined())
		{
			DTLog.w("doneWithNetworkError");
			doneWithNetworkError();
			return;
		}
	}
	
	@Override
	public void onActionStepBegan(int stepNumber)
	{
		switch(stepNumber)
		{
			case 1:
			{
				IMCmdTeamGetMemberFromWB cmd = new IMCmdTeamGetMemberFromWB();
				cmd.mOnCommonFailedListener = new DTCmd.OnCommonFailedListener()
				{
					@Override
					public void onCommonFailed(DTCmd.FailedType failedType,
							long errorCode, JSONObject errorJsonObject)
							throws JSONException
					{
						// The failure type is handed to commonFailedDealWithJudge; this listener
						// does not end the action itself.
						commonFailedDealWithJudge(failedType);
						DTLog.w("doneWithIMSDKError!");
					}
				};
				cmd.mOnRecvEndListener = new DTCmd.OnRecvEndListener()
				{
					@Override
					public void onRecvEnd(JSONObject jsonCmd)
							throws JSONException
					{
						// A reply that finds the list already filled ends the action with an
						// error, so UIDs are not appended twice.
						if(mAryFriendsListUIDs.size() != 0)
						{
							DTLog.w("doneWithIMSDKError!");
							doneWithIMSDKError();
							return;
						}
						
						// "uidlist" is read as longs in server order. A missing key or a
						// non-numeric entry makes org.json throw JSONException out of this
						// listener.
						JSONArray jsonArray = jsonCmd.getJSONArray("uidlist");
						for(int i = 0; i < jsonArray.length(); ++i)
						{
							mAryFriendsListUIDs.add(jsonArray.getLong(i));
						}
						nextStep();
					}
				};
				// This type selects the friends list; step 2 sends the same command with the
				// blacklist type.
				cmd.mType = IMCmdTeamAddMember2WB.WBType.Friends;
				cmd.send();
				break;
			}
			case 2:
			{
				IMCmdTeamGetMemberFromWB cmd = new IMCmdTeamGetMemberFromWB();
				cmd.mOnCommonFailedListener = new DTCmd.OnCommonFailedListener()
				{
					@Override
					public void onCommonFailed(DTCmd.FailedType failedType,
							long errorCode, JSONObject errorJsonObject)
							throws JSONException
					{
						commonFailedDealWithJudge(failedType);
						DTLog.w("doneWithIMSDKError!");
					}
				};
				cmd.mOnRecvEndListener = new DTCmd.OnRecvEndListener()
				{
					@Override
					public void onRecvEnd(JSONObject jsonCmd)
							throws JSONException
					{
						if(mAryBlacklistUIDs.size()!=0)
						{
							DTLog.w("doneWithIMSDKError!");
							doneWithIMSDKError();
							return;
						}
						
						JSONArray jsonArray = jsonCmd.getJSONArray("uidlist");
						for(int i = 0; i < jsonArray.length(); ++i)
						{
							mAryBlacklistUIDs.add(jsonArray.getLong(i));
						}
						
						nextStep();
					}
				};
				cmd.mType = IMCmdTeamAddMember2WB.WBType.BlackList;
				cmd.send();
				break;
			}
			case 3:
			{
				List<Long> uidsToFetch = new ArrayList<Long>();
				
				for(long uid : mAryFriendsListUIDs)
				{
					// A UID of 0 is treated as bad list data and stops the whole action before any
					// request is sent.
					if(uid == 0)
					{
						DTLog.w("doneWithIMSDKError!");
						doneWithIMSDKError();
						return;
					}
					
					String customID = IMUsersMgr.getInstance().getCustomUserID(
							uid);
					// An empty custom ID means no cached info for that UID, so it is queued. A UID
					// found in both lists is queued twice.
					if(customID.length() == 0)
					{
						uidsToFetch.add(uid);
					}
				}
				
				for(long uid : mAryBlacklistUIDs)
				{
					if(uid == 0)
					{
						DTLog.w("doneWithIMSDKError!");
						doneWithIMSDKError();
						return;
					}
					
					String customID = IMUsersMgr.getInstance().getCustomUserID(
							uid);
					if(customID.length() == 0)
					{
						uidsToFetch.add(uid);
					}
				}
				
				// If every custom ID is already known, no request is sent and the action finishes
				// at once.
				if(uidsToFetch.size() == 0)
				{
					done();
					break;
				}
				
				// Queued UIDs are grouped by getBatchList with 100 as its size argument, and one
				// IMCmdUserGetInfo is sent per group.
				List<List<Long>> uidBatches = getBatchList(uidsToFetch, 100);
				List<Long> uidBatch = null;
				// Example: three groups start the counter at 3. The third reply takes it to 0 and
				// calls done().
				mReqNums = uidBatches.size();
				
				for(int i = 0; i < uidBatches.size(); i++)
				{
					uidBatch = uidBatches.get(i);
					IMCmdUserGetInfo cmd = new IMCmdUserGetInfo();
					// Only the cid property is requested, which is what the custom-ID check above
					// looks for.
					cmd.addProperty("cid");
					cmd.mOnCommonFailedListener = new DTCmd.OnCommonFailedListener()
					{
						
						@Override
						public void onCommonFailed(DTCmd.FailedType failedType,
								long errorCode, JSONObject errorJsonObject)
								throws JSONException
						{
							commonFailedDealWithJudge(failedType);
							DTLog.w("doneWithIMSDKError!");
						}
					};
					cmd.mOnRecvEndListener = new DTCmd.OnRecvEndListener()
					{
						@Override
						public void onRecvEnd(JSONObject jsonCmd)
						{
							if(--mReqNums <= 0)
								done();
						}
					};
					
					for(int j = 0; j < uidBatch.size(); ++j)
					{
						cmd.addUID(uidBatch.get(j));
					}
					cmd.send();
				}
				break;
			}
			default:
				break;
		}
	}
	
	@Override
	public void onActionDone()
	{
		// Each manager gets its full list. The list is saved to file only when setUIDList returns
		// true.
		if(IMPrivateFriendsMgr.getInstance().setUIDList(mAryFriendsListUIDs))
		{
			IMPrivateFriendsMgr.getInstance().saveFile();
		}
		
		if(IMPrivateBlacklistMgr.getInstance().setUIDList(mAryBlacklistUIDs))
		{
			IMPrivateBlacklistMgr.getInstance().saveFile();
		}
	}
	
}
