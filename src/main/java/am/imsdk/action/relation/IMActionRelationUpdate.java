/*
 * Adds or removes one user on the friends list or blacklist of the logged-in user. onActionBegan
 * rejects a missing login as a network error, and a bad custom ID or a null type as an SDK error.
 * Step 1 resolves the UID. Step 2 stores it in mUID and sends the add or delete command.
 * onActionDone then applies the same change to the local list managers. Only a list that really
 * changed is saved and announced.
 */
package am.imsdk.action.relation;

import am.dtlib.model.c.socket.DTCmd;
import am.imsdk.aacmd.team.IMCmdTeamAddMember2WB;
import am.imsdk.aacmd.team.IMCmdTeamDelMemberFromWB;
import am.imsdk.action.IMAction;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.model.userslist.IMPrivateBlacklistMgr;
import am.imsdk.model.userslist.IMPrivateFriendsMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 把一个用户加入或移出自己的好友列表或黑名单
 * <br>1.根据cid获取uid
 * <br>2.发送 WB 命令 (50025 加入, 50026 移出)
 * <br>完成后更新本地的好友列表和黑名单, 并发出 "FriendsListUpdated" / "BlacklistUpdated"
 */
public final class IMActionRelationUpdate extends IMAction
{
	public String mCustomUserID;
	public IMCmdTeamAddMember2WB.WBType mType;
	
	/**
	 * true: remove from the list (50026); false: add to it (50025)
	 */
	public boolean mRemoveAction;
	
	/**
	 * Kept as a field, not a local, because onActionDone runs after step 2 and needs the same UID.
	 */
	private long mUID;
	
	public IMActionRelationUpdate()
	{
		// Step 1 fills the UID mapping; step 2 uses it.
		mStepCount = 2;
	}
	
	@Override
	public void onActionBegan()
	{
		// Login is checked before the parameters, so a logged-out caller gets a network error even
		// with bad arguments.
		if(!IMPrivateMyself.getInstance().isLogined())
		{
			DTLog.w("doneWithNetworkError");
			doneWithNetworkError();
			return;
		}
		
		// A null mType is rejected here, so the type comparisons in onActionDone never see null
		// from this path.
		if(!IMParamJudge.isCustomUserIDLegal(mCustomUserID) || mType == null)
		{
			DTLog.w("doneWithIMSDKError!");
			doneWithIMSDKError();
			return;
		}
	}
	
	@Override
	public void onActionStepBegan(int stepNumber)
	{
		switch(stepNumber)
		{
			case 1:
				checkBeginGetUID(mCustomUserID);
				break;
			case 2:
			{
				// 0 means step 1 left no mapping for mCustomUserID; the action stops before any
				// command is sent.
				mUID = IMUsersMgr.getInstance().getUID(mCustomUserID);
				if(mUID == 0)
				{
					DTLog.w("doneWithIMSDKError!");
					doneWithIMSDKError();
					return;
				}
				
				DTCmd.OnCommonFailedListener onCommonFailedListener = new DTCmd.OnCommonFailedListener()
				{
					@Override
					public void onCommonFailed(DTCmd.FailedType failedType,
							long errorCode, JSONObject errorJsonObject)
							throws JSONException
					{
						commonFailedDealWithJudge(failedType, errorCode, errorJsonObject);
					}
				};
				DTCmd.OnRecvEndListener onRecvEndListener = new DTCmd.OnRecvEndListener()
				{
					@Override
					public void onRecvEnd(JSONObject jsonCmd) throws JSONException
					{
						done();
					}
				};
				
				// Both commands get the same type, UID and listeners; only the command class
				// differs.
				if(mRemoveAction)
				{
					IMCmdTeamDelMemberFromWB cmd = new IMCmdTeamDelMemberFromWB();
					cmd.mType = mType;
					cmd.mUID = mUID;
					cmd.mOnCommonFailedListener = onCommonFailedListener;
					cmd.mOnRecvEndListener = onRecvEndListener;
					cmd.send();
				}
				else
				{
					IMCmdTeamAddMember2WB cmd = new IMCmdTeamAddMember2WB();
					cmd.mType = mType;
					cmd.mUID = mUID;
					cmd.mOnCommonFailedListener = onCommonFailedListener;
					cmd.mOnRecvEndListener = onRecvEndListener;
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
		// As on the server: a user is on at most one of the two lists.
		boolean friendsChanged = false;
		boolean blacklistChanged = false;
		
		// Any type other than Friends is handled as the blacklist. Example: adding UID 42 as
		// Friends calls add(42) on friends and remove(42) on the blacklist. If 42 was not
		// blacklisted, that remove yields false and only FriendsListUpdated is posted.
		if(mType == IMCmdTeamAddMember2WB.WBType.Friends)
		{
			if(mRemoveAction)
			{
				friendsChanged = IMPrivateFriendsMgr.getInstance().remove(mUID);
			}
			else
			{
				// Adding to one list also takes the user off the other, which keeps the two lists
				// exclusive.
				friendsChanged = IMPrivateFriendsMgr.getInstance().add(mUID);
				blacklistChanged = IMPrivateBlacklistMgr.getInstance().remove(mUID);
			}
		}
		else
		{
			if(mRemoveAction)
			{
				blacklistChanged = IMPrivateBlacklistMgr.getInstance().remove(mUID);
			}
			else
			{
				blacklistChanged = IMPrivateBlacklistMgr.getInstance().add(mUID);
				friendsChanged = IMPrivateFriendsMgr.getInstance().remove(mUID);
			}
		}
		
		// The file is saved before the notification is posted, so a listener that reloads from
		// disk sees the new list.
		if(friendsChanged)
		{
			IMPrivateFriendsMgr.getInstance().saveFile();
			DTNotificationCenter.getInstance().postNotification("FriendsListUpdated");
		}
		
		if(blacklistChanged)
		{
			IMPrivateBlacklistMgr.getInstance().saveFile();
			DTNotificationCenter.getInstance().postNotification("BlacklistUpdated");
		}
	}
}
