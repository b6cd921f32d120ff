package am.imsdk.a2;

import am.dtlib.model.a.base.DTAppEnv;
import am.imsdk.action.IMAction;
import am.imsdk.action.ammsgs.IMActionSendTeamMsg;
import am.imsdk.action.group.IMActionGroupCreate;
import am.imsdk.action.group.IMActionGroupDelete;
import am.imsdk.action.group.IMActionOperateGroupMember;
import am.imsdk.model.IMAudioSender;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.model.amimteam.IMTeamMsgsMgr;
import am.imsdk.model.imteam.IMPrivateRecentGroups;
import am.imsdk.model.imteam.IMTeamChatMsgHistory;
import am.imsdk.model.imteam.IMTeamMsgHistoriesMgr;
import am.imsdk.model.serverfile.audio.IMAudio;
import am.imsdk.model.serverfile.audio.IMAudiosMgr;
import am.imsdk.model.serverfile.image.IMImagePhoto;
import am.imsdk.model.serverfile.image.IMImagesMgr;
import am.imsdk.model.teaminfo.IMPrivateTeamInfo;
import am.imsdk.model.teaminfo.IMTeamsMgr;
import am.imsdk.model.userinfo.IMPrivateUserInfo;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import android.graphics.Bitmap;
import android.text.TextUtils;

import imsdk.data.IMMyself;
import imsdk.data.group.IMGroupInfo;
import imsdk.data.group.IMMyselfGroup;
import imsdk.data.group.IMSDKGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static entry point for the logged-in user's group operations. All state lives in static fields,
 * and the static block at the end subscribes to group notifications once, when the class is first
 * loaded.
 */
public final class IMMyselfGroup2 {
	/**
	 * Wall-clock milliseconds of the last text or photo send accepted; 0 means none yet.
	 * Both sendText and sendBitmap reject a send less than 1000 ms after this value.
	 */
	public static long getLastSendTextTimeMillis() {
		return sLastSendTextTimeMillis;
	}
	
	public static void setOnGroupEventsListener(IMMyselfGroup.OnGroupEventsListener listener) {
		sOnGroupEventsListener = listener;
	}
	
	public static void setOnGroupActionsListener(IMMyselfGroup.OnGroupActionsListener listener){
		sOnGroupActionsListener = listener;
	}
	
	@Deprecated
	public static void setOnGroupMessageListener(IMMyselfGroup.OnGroupMessageListener listener) {
		sOnGroupMessageListener = listener;
	}
	
	/**
	 * Despite the name, this adds to a list rather than replacing. A listener already present (by
	 * equals) is not added twice, so each one is called once per message.
	 */
	public static void setOnReceivedGroupMessageListener(IMMyselfGroup.OnReceivedGroupMessageListener listener){
		if(! sOnReceivedGroupMessageListeners.contains(listener)){
			sOnReceivedGroupMessageListeners.add(listener);
		}
	}
	
	/**
	 * Removing a listener that was never added does nothing.
	 */
	public static void removeReceivedGroupMessageListener(IMMyselfGroup.OnReceivedGroupMessageListener listener){
		if(sOnReceivedGroupMessageListeners.contains(listener)){
			sOnReceivedGroupMessageListeners.remove(listener);
		}
	}
	
	public static void setOnInitializedListener(IMMyself.OnInitializedListener listener) {
		sOnInitializedListener = listener;
	}
	
	/**
	 * Both conditions are required: login alone is not enough until the group info has been
	 * loaded.
	 */
	public static boolean isInitialized() {
		return IMPrivateMyself.getInstance().isLogined() && IMPrivateMyself.getInstance().getGroupInfoInited();
	}
	
	/**
	 * Returns an empty list, never null, both when not initialized and when any stored ID is 0.
	 * IDs become decimal strings, e.g. 1024 gives "1024".
	 */
	public static ArrayList<String> getMyGroupsList() {
		if(! isInitialized()) {
			sLastError = "group module not initialized yet.";
			return new ArrayList<String>();
		}
		// A single zero team ID discards the whole result, not just that entry.
		ArrayList<String> aryGroupIDs = new ArrayList<String>();
		IMPrivateUserInfo userInfo  = IMUsersMgr.getInstance().getMySelfUserInfo();
		for(int i = 0; i < userInfo.getGroupIDList().size(); ++i) {
			long teamID = userInfo.getGroupIDList().get(i);
			if(teamID == 0) {
				DTLog.e("teamID == 0");
				sLastError = "IMSDK Error";
				return new ArrayList<String>();
			}
			String groupID = String.valueOf(teamID);
			aryGroupIDs.add(groupID);
		}
		return aryGroupIDs;
	}
	
	/**
	 * @获取我拥有的群列表
	 */
	public static ArrayList<String> getMyOwnGroupIDList() {
		if(! isInitialized()) {
			sLastError = "group module not initialized yet.";
			return null;
		}
		ArrayList<String> aryGroupIDs = new ArrayList<String>();
		IMPrivateUserInfo userInfo  = IMUsersMgr.getInstance().getMySelfUserInfo();
		for(int i = 0; i < userInfo.getGroupIDList().size(); ++i) {
			long teamID = userInfo.getGroupIDList().get(i);
			if(teamID == 0) {
				DTLog.e("teamID == 0");
				sLastError = "IMSDK Error";
				return null;
			}
			IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance().getTeamInfo(teamID);
			// A single team of another type makes the whole list null, not just that entry.
			if(teamInfo.getTeamType() != IMPrivateTeamInfo.TeamType.Group) {
				DTLog.e("teamInfo.mTeamType != TeamType.Group,teamInfo.mTeamType=" + teamInfo.getTeamType());
				sLastError = "IMSDK Error";
				return null;
			}
			if(teamInfo.getOwnerUID() == IMUsersMgr.getInstance().getMySelfUID()){
				IMGroupInfo  groupInfo = IMTeamsMgr.getInstance().getGroupInfo(teamID);
				// Owner UID and owner custom user ID must both match. A group that fails only the
				// second check is skipped and does not abort the list.
				if(!groupInfo.getOwnerCustomUserID().equals(IMMyself.getCustomUserID())) {
					DTLog.e("!groupInfo.getOwnerCustomUserID().equals(IMMyself.getCustomUserID())"
							+",IMMyself.getCustomUserID()=" + IMMyself.getCustomUserID());
					continue;
				}
				
				String groupID = String.valueOf(teamID);
				aryGroupIDs.add(groupID);
			}
		}
		DTLog.d("IMPrivateMyself.getInstance().getOwnGroupIDList():" + aryGroupIDs);
		return aryGroupIDs;
	}
	
	/**
	 * @判断groupID是否在我的群列表里 
	 */
	public static boolean isGroupInMyList(String groupID) {
		if(! isInitialized()) {
			sLastError = "group module not initialized yet.";
			return false;
		}
		if(! IMParamJudge.isGroupIDLegal(groupID)) {
			sLastError = IMParamJudge.getLastError();
			return false;
		}
		long teamID = Long.parseLong(groupID);
		final IMPrivateUserInfo userInfo = IMUsersMgr.getInstance().getMySelfUserInfo();
		return userInfo.getGroupIDList().contains(teamID);
	}
	
	/**
	 * Requires both that we are the owner by UID and that the group is still in our own list.
	 */
	public static boolean isMyOwnGroup(String groupID) {
		if(! isInitialized()) {
			sLastError = "group module not initialized yet.";
			return false;
		}
		if(! IMParamJudge.isGroupIDLegal(groupID)) {
			sLastError = IMParamJudge.getLastError();
			return false;
		}
		long teamID = Long.parseLong(groupID);
		IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance().getTeamInfo(teamID);
		DTLog.d("teamInfo.mOwnerUID:" + teamInfo.getOwnerUID());
		
		// Ownership is compared by numeric UID here, not by custom user ID.
		if(teamInfo.getOwnerUID() != IMUsersMgr.getInstance().getMySelfUID()) {
			return false;
		}
 		final IMPrivateUserInfo userInfo = IMUsersMgr.getInstance().getMySelfUserInfo();
 		return userInfo.getGroupIDList().contains(teamID);
	}
	
	/**
	 * Returns the start time in whole seconds, e.g. 12345678 ms gives 12345. Early failures are
	 * posted to the handler, so onFailure runs after this method has returned.
	 */
	public static long createGroup(String groupName, final IMMyself.OnActionResultListener l) {
		final long actionTime = System.currentTimeMillis()/1000;
		// isInitialized CheckGroup
		if(! isInitialized()) {
			sLastError = "group module not initialized yet.";
			if(l != null) {
				DTAppEnv.getHandler().post(new Runnable() {
					public void run() {
						l.onFailure(sLastError);
					}
				});
			}
			return actionTime;
		}
		// Param CheckGroup
		if(! IMParamJudge.isGroupNameLegal(groupName)) {
			sLastError = IMParamJudge.getLastError();
			if(l != null) {
				DTAppEnv.getHandler().post(new Runnable() {
					public void run() {
						l.onFailure(sLastError);
					}
				});
			}
			return actionTime;
		}
		// DuplicateAction CheckGroup
		if(IMActionGroupCreate.getInstance() != null) {
			sLastError = "正在创建群";
			if(l != null) {
				DTAppEnv.getHandler().post(new Runnable() {
					public void run() {
						l.onFailure("正在创建群");
					}
				});
			}
			return actionTime;
		}
		
		// The singleton must exist before getInstance is read on the next line.
		IMActionGroupCreate .newInstance();
		
		final IMActionGroupCreate action = IMActionGroupCreate.getInstance();
		action.mGroupName = groupName;
		action.mOnActionDoneEndListener = new IMAction.OnActionDoneEndListener() {
			@Override
			public void onActionDoneEnd() {
				// MissTeamID CheckGroup
				if(! IMParamJudge.isTeamIDLegal(action.mTeamID)) {
					DTLog.e("!IMParamJudge.isTeamIDLegal(action.mTeamID),action.mTeamID="
							+ action.mTeamID);
					return;
				}
				if(l != null) {
					l.onSuccess(String.valueOf(action.mTeamID));
				}
			}
		};
		
		action.mOnActionFailedEndListener = new IMAction.OnActionFailedEndListener() {
			@Override
			public void onActionFailedEnd(String error) {
				if(error != null) {
					// Matching is by substring, so any error text containing "errorCode:5", such
					// as "errorCode:50", is also reported as "Has reached Limit".
					if(error.contains("errorCode:5")) {
						error = "Has reached Limit";
					}
				}
				
				if(l != null) {
					l.onFailure(error);
				}
			}
		};
		
		// The same value is returned to the caller, so a result can be matched to this call.
		action.mBeginTime = actionTime;
		action.begin();
		
		return actionTime;
	}
	
	/**
	 * Only the owner may delete. isMyOwnGroup repeats the initialization and ID checks, and
	 * failures are posted asynchronously, as in createGroup.
	 */
	public static long deleteGroup(String groupID, final IMMyself.OnActionListener l) {
		final long actionTime = System.currentTimeMillis()/1000;
		// isInitialized CheckGroup
		if(! isInitialized()) {
			sLastError = "group module not initialized yet.";
			if(l != null) {
				DTAppEnv.getHandler().post(new Runnable() {
					public void run() {
						l.onFailure(sLastError);
					}
				});
			}
			return actionTime;
		}
		// Param CheckGroup
		if(! IMParamJudge.isGroupIDLegal(groupID)) {
			sLastError = IMParamJudge.getLastError();
			if(l != null) {
				DTAppEnv.getHandler().post(new Runnable() {
					public void run() {
						l.onFailure(sLastError);
					}
				});
			}
			return actionTime;
		}
		// Ownership CheckGroup
		if(! isMyOwnGroup(groupID)) {
			sLastError = "It is not your own group";
			if(l != null) {
				DTAppEnv.getHandler().post(new Runnable() {
					public void run() {
						l.onFailure(sLastError);
					}
				});
			}
			return actionTime;
		}
		
		long teamID = Long.parseLong(groupID);
		// MissTeamID CheckGroup
		if(teamID == 0) {
			DTLog.e("teamID == 0");
			return actionTime;
		}
		
		IMActionGroupDelete action = new IMActionGroupDelete();
		action.mOnActionFailedListener = new IMAction.OnActionFailedListener() {
			public void onActionFailed(String error) {
				if(l != null) {
					l.onFailure(error);
				}
			}
		};
		action.mOnActionDoneEndListener = new IMAction.OnActionDoneEndListener() {
			public void onActionDoneEnd() {
				if(l != null) {
					l.onSuccess();
				}
			}
		};
		action.mTeamID = teamID;
		action.begin();
		
		return actionTime;
	}
	
	/**
	 * Checks neither login nor group initialization. A bad ID fails synchronously on the caller's
	 * thread. Joining uses the same member action as addMember, with our own custom user ID.
	 */
	public static void joinGroup(String groupID, final IMMyself.OnActionListener l) {
		// Param CheckGroup
		if(! IMParamJudge.isGroupIDLegal(groupID)) {
			sLastError = IMParamJudge.getLastError();
			if(l != null) {
				l.onFailure(sLastError);
			}
			return;
		}
		long teamID = Long.parseLong(groupID);
		IMActionOperateGroupMember action = new IMActionOperateGroupMember();
		action.mOnActionFailedListener = new IMAction.OnActionFailedListener() {
			public void onActionFailed(String error) {
				if(l != null) {
					l.onFailure(error);
				}
			}
		};
		action.mOnActionDoneEndListener = new IMAction.OnActionDoneEndListener() {
			public void onActionDoneEnd() {
				if(l != null) {
					l.onSuccess();
				}
			}
		};
		action.mCustomUserID = IMMyself.getCustomUserID();
		action.mTeamID = teamID;
		action.begin();
	}
	
	/**
	 * Checks only that group info is loaded, not login. Every failure here is reported
	 * synchronously, before this method returns.
	 */
	public static long addMember(String customUserID, String toGroupID, final IMMyself.OnActionListener l) {
		final long actionTime = System.currentTimeMillis()/1000;
		// isInitialized CheckGroup
		if(! IMPrivateMyself.getInstance().getGroupInfoInited()) {
			sLastError = "group module not initialized yet.";
			if(l != null) {
				l.onFailure(sLastError);
			}
			return actionTime;
		}
		// Param CheckGroup
		if(! IMParamJudge.isCustomUserIDLegal(customUserID)) {
			sLastError = IMParamJudge.getLastError();
			if(l != null) {
				l.onFailure(sLastError);
			}
			return actionTime;
		}
		// Param CheckGroup
		if(! IMParamJudge.isGroupIDLegal(toGroupID)) {
			sLastError = IMParamJudge.getLastError();
			if(l != null) {
				l.onFailure(sLastError);
			}
			return actionTime;
		}
		long teamID = Long.parseLong(toGroupID);
		// Param CheckGroup
		if(teamID <= 0) {
			if(l != null) {
				l.onFailure("非法groupID");
			}
			return actionTime;
		}
		IMGroupInfo groupInfo = IMTeamsMgr.getInstance().getGroupInfo(teamID);
		// MissUID CheckGroup
		if(groupInfo.getMemberList().size() <= 0) {
			DTLog.e("groupInfo.getMemberList().size() <= 0");
			if(l != null) {
				l.onFailure("IMSDK Error");
			}
			return actionTime;
		}
		// MirrorAction CheckGroup
		if(groupInfo.getMemberList().contains(customUserID)) {
			sLastError = "Group already contain this member.";
			if(l != null) {
				l.onFailure(sLastError);
			}
			return actionTime;
		}
		
		IMActionOperateGroupMember action = new IMActionOperateGroupMember();
		action.mOnActionFailedListener = new IMAction.OnActionFailedListener() {
			public void onActionFailed(String error) {
				if(l != null) {
					l.onFailure(error);
				}
			}
		};
		action.mOnActionDoneEndListener = new IMAction.OnActionDoneEndListener() {
			public void onActionDoneEnd() {
				if(l != null) {
					l.onSuccess();
				}
			}
		};
		action.mCustomUserID = customUserID;
		action.mTeamID = teamID;
		action.begin();
		
		return actionTime;
	}
	
	/**
	 * The group must be in our list, the user must be a cached member, and the target cannot be
	 * ourselves; use quitGroup for that. Failures are synchronous.
	 */
	public static long removeMember(String customUserID, String fromGroupID, final IMMyself.OnActionListener l) {
		final long actionTime = System.currentTimeMillis()/1000;
		// isInitialized CheckGroup
		if(! IMPrivateMyself.getInstance().getGroupInfoInited()) {
			sLastError = "group module not initialized yet.";
			if(l != null) {
				l.onFailure(sLastError);
			}
			return actionTime;
		}
		// Param CheckGroup
		if(! IMParamJudge.isCustomUserIDLegal(customUserID)) {
			sLastError = IMParamJudge.getLastError();
			if(l != null) {
				l.onFailure(sLastError);
			}
			return actionTime;
		}
		// Param CheckGroup
		if(! IMParamJudge.isGroupIDLegal(fromGroupID)) {
			sLastError = IMParamJudge.getLastError();
			if(l != null) {
				l.onFailure(sLastError);
			}
			return actionTime;
		}
		
		// getMyGroupsList is empty when not logged in, so this also fails in that case.
		if(!getMyGroupsList().contains(fromGroupID)) {
			sLastError = "It is not a group in my list";
			if(l != null) {
				l.onFailure(sLastError);
			}
			return actionTime;
		}
		
		long fromTeamID = Long.parseLong(fromGroupID);
		// illegal groupID CheckGroup
		if(fromTeamID <= 0) {
			DTLog.e("fromTeamID <= 0");
			if(l != null) {
				l.onFailure("非法groupID");
			}
			return actionTime;
		}
		IMGroupInfo groupInfo = IMTeamsMgr.getInstance().getGroupInfo(fromTeamID);
		// MissUID CheckGroup
		if(groupInfo.getMemberList().size() == 0) {
			DTLog.e("groupInfo.getMemberList().size() == 0");
			if(l != null) {
				l.onFailure("IMSDK Error");
			}
			return actionTime;
		}
		// MirrorAction CheckGroup
		if(groupInfo.getMemberList().contains(customUserID) == false) {
			sLastError = "The user is not a member of Group.";
			if(l != null) {
				l.onFailure(sLastError);
			}
			return actionTime;
		}
		// Rule SelfDlt CheckGroup
		if(customUserID.equals(IMMyself.getCustomUserID())) {
			sLastError = "Couldn't remove yourself.";
			if(l != null) {
				l.onFailure(sLastError);
			}
			return actionTime;
		}
		
		
		IMActionOperateGroupMember action = new IMActionOperateGroupMember();
		action.mOnActionFailedListener = new IMAction.OnActionFailedListener() {
			public void onActionFailed(String error) {
				if(l != null) {
					l.onFailure(error);
				}
			}
		};
		action.mOnActionDoneEndListener = new IMAction.OnActionDoneEndListener() {
			public void onActionDoneEnd() {
				if(l != null) {
					l.onSuccess();
				}
			}
		};
		action.mTeamID = fromTeamID;
		action.mCustomUserID = customUserID;
		// This flag turns the member action into a removal. Without it, the same action adds the
		// user.
		action.mRemoveAction = true;
		action.begin();
		
		return actionTime;
	}
	
	/**
	 * @暂不支持@功能
	 */
	public static long sendText(final String text, String toGroupID, final IMMyself.OnActionListener l) {
		final long actionTime = System.currentTimeMillis()/1000;
		// isInitialized CheckGroup
		if(!IMPrivateMyself.getInstance().getGroupInfoInited()) {
			sLastError = "group module not initialized yet.";
			if(l != null) {
				DTAppEnv.getHandler().post(new Runnable() {
					public void run() {
						l.onFailure(sLastError);
					}
				});
			}
			return actionTime;
		}
		// Param CheckGroup
		if(! IMParamJudge.isIMTextLegal(text)) {
			sLastError = IMParamJudge.getLastError();
			if(l != null) {
				DTAppEnv.getHandler().post(new Runnable() {
					public void run() {
						l.onFailure(sLastError);
					}
				});
			}
			return actionTime;
		}
		// Param CheckGroup
		if(! IMParamJudge.isGroupIDLegal(toGroupID)) {
			sLastError = IMParamJudge.getLastError();
			if(l != null) {
				DTAppEnv.getHandler().post(new Runnable() {
					public void run() {
						l.onFailure(sLastError);
					}
				});
			}
			return actionTime;
		}

		
		// Rejects groups absent from the cached ID list, even though the ID itself passed
		// validation above.
		if(! isGroupInMyList(toGroupID)) {
			DTLog.d(getMyGroupsList().toString());
			sLastError = "It is not a group in my list.";
			if(l != null) {
				DTAppEnv.getHandler().post(new Runnable() {
					public void run() {
						l.onFailure(sLastError);
					}
				});
			}
			return actionTime;
		}
		long teamID = Long.parseLong(toGroupID);
		// illegal groupID CheckGroup
		if(teamID == 0) {
			DTLog.e("teamID == 0");
			return actionTime;
		}
		IMGroupInfo groupInfo = IMTeamsMgr.getInstance().getGroupInfo(teamID);
		
		// MirrorAction CheckGroup
		if(! groupInfo.getMemberList().contains(IMMyself.getCustomUserID())) {
			IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance().getTeamInfo(teamID);
			DTLog.d(teamInfo.getUIDList().toString());
			DTLog.d(groupInfo.getMemberList().toString());
			sLastError = "It is not a group in my list.";
			if(l != null) {
				DTAppEnv.getHandler().post(new Runnable() {
					public void run() {
						l.onFailure(sLastError);
					}
				});
			}
			return actionTime;
		}
		
		// send frequency CheckGroup
		if(sLastSendTextTimeMillis != 0) {
			long currTimeMillis = System.currentTimeMillis();
			if(currTimeMillis - sLastSendTextTimeMillis < 1000) {
				if(l != null) {
					l.onFailure("发送频率太快");
				}
				if(sOnGroupActionsListener != null){
					sOnGroupActionsListener.onActionFailure("sendText", "发送频率太快", actionTime);
				}
				return actionTime;
			}
		}
		sLastSendTextTimeMillis = System.currentTimeMillis();
		
		// The unsent message is keyed by team ID and actionTime in seconds. insertUnsentTeamMsg is
		// given the same actionTime so the history entry refers to this message.
		final IMTeamMsg teamMsg = IMTeamMsgsMgr.getInstance().getUnsentTeamMsg(teamID, actionTime);
		teamMsg.setTeamMsgType(IMTeamMsg.TeamMsgType.Normal);
		teamMsg.setTeamID(teamID);
		teamMsg.setContent(text);
		teamMsg.saveFile();
		
		final IMTeamChatMsgHistory history = IMTeamMsgHistoriesMgr.getInstance().getTeamChatMsgHistory(teamID);
		history.insertUnsentTeamMsg(actionTime);
		history.saveFile();
		
		// The message object is passed with the notification so observers can render it right
		// away.
		DTNotificationCenter.getInstance().postNotification(history.getNewMsgNotificationKey(),teamMsg);
		
		IMPrivateRecentGroups.getInstance().insert(toGroupID);
		IMPrivateRecentGroups.getInstance().saveFile();
		DTNotificationCenter.getInstance().postNotification("IMMyRecentGroupsDataChanged");
		
		IMActionSendTeamMsg action = new IMActionSendTeamMsg();
		action.mOnActionDoneEndListener = new IMAction.OnActionDoneEndListener() {
			public void onActionDoneEnd() {
				// On success the history entry moves from unsent to sent and is saved before
				// observers are told the status changed.
				history.replaceUnsentTeamMsgToSent(teamMsg);
				history.saveFile();	
				DTNotificationCenter.getInstance().postNotification(teamMsg.getSendStatusChangedNotificationKey());
				if(l != null) {
					l.onSuccess();
				}
			}
		};
		action.mOnActionFailedEndListener = new IMAction.OnActionFailedEndListener() {
			public void onActionFailedEnd(String error) {
				// On failure the history is not changed, so the message stays unsent. Only a
				// status-changed notification is posted.
				DTNotificationCenter.getInstance().postNotification(teamMsg.getSendStatusChangedNotificationKey());
				if(l != null) {
					l.onFailure(error);
				}
			}
		};
		action.mTeamMsg = teamMsg;
		action.begin();
		
		return actionTime;
	}
	
	/**
	 * Only the group ID format is checked; membership is not.
	 */
	public static boolean startRecording(String toGroupID) {
		// Param CheckGroup
		if(! IMParamJudge.isGroupIDLegal(toGroupID)) {
			return false;
		}
		return IMAudioSender.getInstance().startRecordingToGroup(toGroupID);
	}
	
	/**
	 * Returns the start time in seconds. Both record and send failures go through
	 * commonActionFailure, which reports IMParamJudge's last error rather than the error string
	 * passed in.
	 */
	public static long stopRecording(boolean needSend, long timeoutInterval, final IMMyself.OnActionListener l){
		final long actionTime = System.currentTimeMillis()/1000;
		boolean result = IMAudioSender.getInstance().stopRecording(needSend, timeoutInterval, new IMAudioSender.OnAudioSenderListener() {
			@Override
			public void onSendSuccess() {
				commonActionSuccess(l, "SendAudioToGroup", actionTime);
			}
			
			@Override
			public void onSendFailure(String error) {
				commonActionFailure(l, "SendAudioToGroup", actionTime);
			}
			
			@Override
			public void onRecordSuccess() {
				
			}
			
			@Override
			public void onRecordFailure(String error) {
				commonActionFailure(l, "SendAudioToGroup", actionTime);
			}
		}, actionTime);
		// When stopRecording refuses, onFailure is called synchronously with a generic error.
		if(! result) {
			if(l != null) {
				l.onFailure("IMSDK Error");
			}
		}
		return actionTime;
	}
	
	/**
	 * @暂不支持@功能
	 */
	public static long sendBitmap(final Bitmap bitmap, final String toGroupID, long timeoutInterval, final IMMyself.OnActionProgressListener l) {
		final long actionTime = System.currentTimeMillis()/1000;
		// Param CheckGroup
		if(! IMParamJudge.isGroupIDLegal(toGroupID)) {
			if(l != null) {
				l.onFailure(IMParamJudge.getLastError());
			}
			if(sOnGroupActionsListener != null){
				sOnGroupActionsListener.onActionFailure("sendBitmap", IMParamJudge.getLastError(), actionTime);
			}
			return actionTime;
		}
		
		if(sLastSendTextTimeMillis != 0) {
			long currTimeMillis = System.currentTimeMillis();
			if(currTimeMillis - sLastSendTextTimeMillis < 1000) {
				if(l != null) {
					l.onFailure("发送频率太快");
				}
				if(sOnGroupActionsListener != null){
					sOnGroupActionsListener.onActionFailure("sendBitmap", "发送频率太快", actionTime);
				}
				return actionTime;
			}
		}
		// The stamp is set before the photo is saved and encoded, so a send that fails below still
		// blocks another send within the next second.
		sLastSendTextTimeMillis = System.currentTimeMillis();
		final IMImagePhoto photo = IMImagesMgr.getInstance().getPhoto(bitmap);
		photo.saveFile();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("fileID", photo.getFileID());
			jsonObject.put("width", photo.getBitmap().getWidth());
			jsonObject.put("height", photo.getBitmap().getHeight());
		} catch (JSONException e) {
			e.printStackTrace();
			DTLog.e("jsonObject.put error!" + "  fileID="+photo.getFileID() + " width="+photo.getBitmap().getWidth() + " height="+photo.getBitmap().getHeight());
			if(l != null) {
				l.onFailure("IMSDK Error");
			}
			if(sOnGroupActionsListener != null){
				sOnGroupActionsListener.onActionFailure("sendBitmap", "IMSDK Error", actionTime);
			}
			return actionTime;
		}
		long teamID = Long.parseLong(toGroupID);
		final IMTeamMsg teamMsg = IMTeamMsgsMgr.getInstance().getUnsentTeamMsg(teamID, actionTime);
		teamMsg.setTeamID(teamID);
		teamMsg.setContent(jsonObject.toString());
		teamMsg.setTeamMsgType(IMTeamMsg.TeamMsgType.Photo);
		teamMsg.saveFile();
		
		final IMTeamChatMsgHistory history = IMTeamMsgHistoriesMgr.getInstance().getTeamChatMsgHistory(teamMsg.getTeamID());
		history.insertUnsentTeamMsg(teamMsg.getClientSendTime());
		history.saveFile();
		// Unlike sendText, no message object is passed, so observers have to read the history
		// themselves.
		DTNotificationCenter.getInstance().postNotification(history.getNewMsgNotificationKey());
		
		IMPrivateRecentGroups.getInstance().insert(toGroupID);
		IMPrivateRecentGroups.getInstance().saveFile();
		DTNotificationCenter.getInstance().postNotification("IMMyRecentGroupsDataChanged");
		
		IMActionSendTeamMsg action = new IMActionSendTeamMsg();
		action.mOnActionDoneEndListener = new IMAction.OnActionDoneEndListener() {
			public void onActionDoneEnd() {
				history.replaceUnsentTeamMsgToSent(teamMsg);
				history.saveFile();
				DTNotificationCenter.getInstance().postNotification(teamMsg.getSendStatusChangedNotificationKey());
				if(l != null) {
					l.onSuccess();
				}
				if(sOnGroupActionsListener != null){
					// The action name differs in case from the "sendBitmap" used in the early
					// failures above; listeners that compare names must handle both spellings.
					sOnGroupActionsListener.onActionSuccess("SendBitmap", actionTime);
				}
			}
		};
		
		action.mOnActionPartiallyDoneListener = new IMAction.OnActionPartiallyDoneListener() {
			public void onActionPartiallyDone(double percentage) {
				if(l != null) {
					l.onProgress(percentage/100);
				}
			}
		};
		action.mOnActionFailedEndListener = new IMAction.OnActionFailedEndListener() {
			public void onActionFailedEnd(String error) {
				DTNotificationCenter.getInstance().postNotification(teamMsg.getSendStatusChangedNotificationKey());
				if(l != null) {
					l.onFailure(error);
				}
				if(sOnGroupActionsListener != null){
					sOnGroupActionsListener.onActionFailure("SendBitmap", error, actionTime);
				}
			}
		};
		action.mTeamMsg = teamMsg;
		// A non-positive timeout leaves the action's default in place.
		if(timeoutInterval > 0){
			action.mTimeoutInterval = timeoutInterval;
		}
		action.mBeginTime = actionTime;
		action.begin();
		return actionTime;
	}
	
	/**
	 * Returns nothing and does no parameter or membership checks. A non-numeric groupID makes
	 * Long.parseLong throw NumberFormatException. A null or empty format is sent as "AMR_NB".
	 */
	public static void sendAudio(byte[] audioBytes, String format, final long duration, String toGroupID, long timeoutInterval, final IMMyself.OnActionProgressListener l){
		/** @获取这语音文件 */
		final IMAudio audio = IMAudiosMgr.getInstance().getAudio(audioBytes);
		// The audio is saved before the team ID is checked, so a zero ID still leaves the saved
		// file behind.
		audio.saveFile();
		/** @装载JSON对象 */
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("fileID", audio.getFileID());
			jsonObject.put("durationInMilliSeconds", duration);
			jsonObject.put("format", TextUtils.isEmpty(format) ? "AMR_NB" : format);
		} catch (JSONException e) {
			e.printStackTrace();
			DTLog.e("jsonObject.put error!" + " fileID=" + audio.getFileID() + " durationInMilliSeconds=" + duration + " format=" + "AMR_NB");
		}
		long teamID = Long.parseLong(toGroupID);
		if(teamID == 0) {
			DTLog.e("teamID == 0");
			return;
		}
		// This takes its own timestamp. The unsent message, the history entry and mBeginTime must
		// all share it so they refer to the same message.
		long stopActionClientTime = System.currentTimeMillis()/1000;
		final IMTeamMsg teamMsg = IMTeamMsgsMgr.getInstance().getUnsentTeamMsg(teamID, stopActionClientTime);
		teamMsg.setTeamID(teamID);
		teamMsg.setContent(jsonObject.toString());
		teamMsg.setTeamMsgType(IMTeamMsg.TeamMsgType.Audio);
		teamMsg.saveFile();
		
		final IMTeamChatMsgHistory history = IMTeamMsgHistoriesMgr.getInstance().getTeamChatMsgHistory(teamID);
		history.insertUnsentTeamMsg(teamMsg.getClientSendTime());
		history.saveFile();
		DTNotificationCenter.getInstance().postNotification(history.getNewMsgNotificationKey()); 
		
		IMPrivateRecentGroups.getInstance().insert(toGroupID);
		IMPrivateRecentGroups.getInstance().saveFile();
		DTNotificationCenter.getInstance().postNotification("IMMyRecentGroupsDataChanged");
		
		IMActionSendTeamMsg action = new IMActionSendTeamMsg();
		action.mOnActionDoneEndListener = new IMAction.OnActionDoneEndListener() {
			public void onActionDoneEnd() {
				history.replaceUnsentTeamMsgToSent(teamMsg);
				history.saveFile();
				DTNotificationCenter.getInstance().postNotification(teamMsg.getSendStatusChangedNotificationKey());
				if(l != null) {
					l.onSuccess();
				}
			}
		};
		
		action.mOnActionPartiallyDoneListener = new IMAction.OnActionPartiallyDoneListener() {
			public void onActionPartiallyDone(double percentage) {
				// Every progress step also posts a status-changed notification, so observers
				// refresh as the upload advances.
				DTNotificationCenter.getInstance().postNotification(teamMsg.getSendStatusChangedNotificationKey());
				if(l != null) {
					l.onProgress(percentage/100);
				}
			}
		};
		// As in sendText and sendBitmap, the end-of-action failure listener leaves
		// IMActionSendTeamMsg.onActionFailed to mark the message failed (status -1).
		action.mOnActionFailedEndListener = new IMAction.OnActionFailedEndListener() {
			public void onActionFailedEnd(String error) {
				DTNotificationCenter.getInstance().postNotification(teamMsg.getSendStatusChangedNotificationKey());
				if(l != null) {
					l.onFailure(error);
				}
			}
		};
		action.mTeamMsg = teamMsg;
		action.mTimeoutInterval = timeoutInterval;
		action.mBeginTime = stopActionClientTime;
		action.begin();
	}
	
	/**
	 * Check order: initialization failure is posted asynchronously; every later failure is
	 * synchronous. The owner cannot quit and must delete the group instead.
	 */
	public static long quitGroup(String fromGroupID, final IMMyself.OnActionListener l) {
		final long actionTime = System.currentTimeMillis()/1000;
		// isInitialized CheckGroup
		if(! IMPrivateMyself.getInstance().getGroupInfoInited()) {
			sLastError = "group module not initialized yet.";
			if(l != null) {
				DTAppEnv.getHandler().post(new Runnable() {
					public void run() {
						l.onFailure(sLastError);
					}
				});
			}
			return actionTime;
		}
		// Param CheckGroup
		if(! IMParamJudge.isGroupIDLegal(fromGroupID)) {
			sLastError = IMParamJudge.getLastError();
			if(l != null) {
				l.onFailure(sLastError);
			}
			return actionTime;
		}
		
		// my own group CheckGroup
		ArrayList<String> aryOwnGroupIDs = getMyOwnGroupIDList();
		if(aryOwnGroupIDs == null) {
			if(l != null) {
				l.onFailure(sLastError);
			}
			return actionTime;
		}
		if(aryOwnGroupIDs.contains(fromGroupID)) {
			sLastError = "Couldn't quit your owner Group.";
			if(l != null) {
				l.onFailure(sLastError);
			}
			return actionTime;
		}
		
	    // not in my group CheckGroup
		if(! getMyGroupsList().contains(fromGroupID)) {
			sLastError = "It is not a group in my list.";
			if(l != null) {
				l.onFailure(sLastError);
			}
			return actionTime;
		}
		
		// Returns without any callback when no group info is found.
		IMGroupInfo groupInfo = IMSDKGroup.getGroupInfo(fromGroupID);
		if(groupInfo == null) {
			DTLog.e("groupInfo == null");
			return actionTime;
		}
		// MirrorAction CheckGroup
		if(groupInfo.getMemberList().contains(IMMyself.getCustomUserID()) == false) {
			sLastError = "It is not a group in my list.";
			if(l != null) {
				l.onFailure(sLastError);
			}
			return actionTime;    
		}
		long teamID = Long.parseLong(fromGroupID);
		// illegal groupID CheckGroup
		if(teamID <= 0) {
			DTLog.e("teamID <= 0");
			return actionTime;
		}
		IMActionOperateGroupMember action = new IMActionOperateGroupMember();
		action.mOnActionFailedListener = new IMAction.OnActionFailedListener() {
			public void onActionFailed(String error) {
				if(l != null) {
					l.onFailure(error);
				}
			}
		};
		action.mOnActionDoneEndListener = new IMAction.OnActionDoneEndListener() {
			public void onActionDoneEnd() {
				if(l != null) {
					l.onSuccess();
				}
			}
		};
		action.mTeamID = teamID;
		// A quit is a removal of our own custom user ID through the same action used by
		// removeMember.
		action.mCustomUserID = IMMyself.getCustomUserID();
		action.mRemoveAction = true;
		action.begin();
		
		return actionTime;
	}
	
	/**
	 * This holds only the most recent failure from any method in this class. It is not reset on
	 * success.
	 */
	public static String getLastError() {
		return sLastError;
	}
	
	/**
	 * A plain ArrayList iterated by the observers below. A listener that adds or removes itself
	 * from inside a callback makes the for-each loop throw ConcurrentModificationException.
	 */
	private static List<IMMyselfGroup.OnReceivedGroupMessageListener> sOnReceivedGroupMessageListeners = new ArrayList<IMMyselfGroup.OnReceivedGroupMessageListener>();
	
	private static IMMyselfGroup.OnGroupEventsListener sOnGroupEventsListener;
	
	private static IMMyselfGroup.OnGroupActionsListener sOnGroupActionsListener;

	private static IMMyselfGroup.OnGroupMessageListener sOnGroupMessageListener;
	
	private static IMMyself.OnInitializedListener sOnInitializedListener;
	
	/**
	 * Overwritten by each failing check. Not every failure path sets it; some report only through
	 * the listener.
	 */
	private static String sLastError = "";
	
	private static long sLastSendTextTimeMillis = 0;
	
	/**
	 * Must run on the UI thread. On any other thread it only logs, and neither the caller's
	 * listener nor the global actions listener is notified.
	 */
	protected static void commonActionSuccess(IMMyself.OnActionListener l, String actionType, long actionTime) {
		if(! DTAppEnv.isUIThread()) {
			DTLog.e("!DTAppEnv.isUIThread()");
			return;
		}
		if(l != null) {
			l.onSuccess();
		}
		if(sOnGroupActionsListener != null){
			sOnGroupActionsListener.onActionSuccess(actionType, actionTime);
		}
	}
	
	/**
	 * Reports whatever IMParamJudge last recorded, which may come from an unrelated earlier check.
	 */
	protected static void commonActionFailure(IMMyself.OnActionListener l, String actionType, long actionTime) {
		commonActionFailure(l, actionType, actionTime, IMParamJudge.getLastError());
	}
	
	/**
	 * Same UI-thread rule as commonActionSuccess: off that thread nothing is delivered.
	 */
	protected static void commonActionFailure(IMMyself.OnActionListener l, String actionType, long actionTime, String error) {
		if(! DTAppEnv.isUIThread()) {
			DTLog.e("!DTAppEnv.isUIThread()");
			return;
		}
		if(l != null) {
			l.onFailure(error);
		}
		if(sOnGroupActionsListener != null){
			sOnGroupActionsListener.onActionFailure(actionType, error, actionTime);
		}
	}
	static {
		// Both the events listener and the initialized listener are notified, in that order.
		DTNotificationCenter.getInstance().addObserver("GroupInitialized", new Observer() {
			public void update(Observable o, Object arg) {
				if(sOnGroupEventsListener != null) {
					sOnGroupEventsListener.onInitialized();
				}
				if(sOnInitializedListener != null) {
					sOnInitializedListener.onInitialized();
				}
			}
		});
		
		// Validation runs only when an events listener is set. A server send time of 0 counts as
		// invalid.
		DTNotificationCenter.getInstance().addObserver("GroupDeletedByUser", new Observer() {
			public void update(Observable o, Object arg) {
				if(! (arg instanceof IMTeamMsg)) {
					DTLog.e("!(data instanceof IMTeamMsg)");
					return;
				}
				if(sOnGroupEventsListener != null) {
					IMTeamMsg teamMsg = (IMTeamMsg)arg;
					if(teamMsg.getTeamMsgType() != IMTeamMsg.TeamMsgType.IMSDKGroupDeleted) {
						DTLog.e("teamMsg.mTeamMsgType != TeamMsgType.IMSDKGroupDeleted");
						return;
					}
					if(! IMParamJudge.isCustomUserIDLegal(teamMsg.getFromCustomUserID())) {
						DTLog.e("!IMParamJudge.isCustomUserIDLegal(teamMsg.mFromCustomUserID)"
								+",teamMsg.mFromCustomUserID=" + teamMsg.getFromCustomUserID());
						return;
					}
					if(teamMsg.getTeamID() == 0) {
						DTLog.e("teamMsg.mTeamID == 0");
						return;
					}
					String groupID = String.valueOf(teamMsg.getTeamID());
					if(! IMParamJudge.isGroupIDLegal(groupID)) {
						DTLog.e("!IMParamJudge.isGroupIDLegal(groupID)");
						return;
					}
					if(teamMsg.getServerSendTime() == 0) {
						DTLog.e("teamMsg.mServerSendTime == 0");
						return;
					}
					IMGroupInfo groupInfo = IMSDKGroup.getGroupInfo(groupID);
					sOnGroupEventsListener.onGroupDeletedByUser(groupID, groupInfo.getGroupName(), teamMsg.getServerSendTime());
				}
			}
		});
		
		DTNotificationCenter.getInstance().addObserver("GroupNameUpdated", new Observer() {
			public void update(Observable o, Object arg) {
				if(! (arg instanceof IMTeamMsg)) {
					DTLog.e("!(data instanceof IMTeamMsg)");
					return;
				}
				if(sOnGroupEventsListener != null) {
					IMTeamMsg teamMsg = (IMTeamMsg)arg;
					if(teamMsg.getTeamMsgType() != IMTeamMsg.TeamMsgType.IMSDKGroupInfoUpdate) {
						DTLog.e("teamMsg.mTeamMsgType != TeamMsgType.IMSDKGroupInfoUpdate"
								+",teamMsg.mTeamMsgType=" + teamMsg.getTeamMsgType());
						return;
					}
					if(! IMParamJudge.isCustomUserIDLegal(teamMsg.getFromCustomUserID())) {
						DTLog.e("!IMParamJudge.isCustomUserIDLegal(teamMsg.mFromCustomUserID)"
								+",teamMsg.mFromCustomUserID=" + teamMsg.getFromCustomUserID());
						return;
					}
					if(teamMsg.getTeamID() == 0) {
						DTLog.e("teamMsg.mTeamID == 0");
						return;
					}
					String groupID = String.valueOf(teamMsg.getTeamID());
					if(! IMParamJudge.isGroupIDLegal(groupID)) {
						DTLog.e("!IMParamJudge.isGroupIDLegal(groupID)"
								+",groupID=" + groupID);
						return;
					}
					if(teamMsg.getServerSendTime() == 0) {
						DTLog.e("teamMsg.mServerSendTime == 0");
						return;
					}
					// The new name is read from the local group info, not from the message, so it
					// reflects whatever has already been cached.
					IMGroupInfo groupInfo = IMSDKGroup.getGroupInfo(groupID);
					sOnGroupEventsListener.onGroupNameUpdated(groupID, groupInfo.getGroupName(), teamMsg.getServerSendTime());
				}
			}
		});
		
		DTNotificationCenter.getInstance().addObserver("CustomGroupInfoUpdated", new Observer() {
			public void update(Observable o, Object arg) {
				if(! (arg instanceof IMTeamMsg)) {
					DTLog.e("!(data instanceof IMTeamMsg)");
					return;
				}
				if(sOnGroupEventsListener != null) {
					IMTeamMsg teamMsg = (IMTeamMsg)arg;
					if(teamMsg.getTeamMsgType() != IMTeamMsg.TeamMsgType.IMSDKGroupInfoUpdate) {
						DTLog.e("teamMsg.mTeamMsgType != TeamMsgType.IMSDKGroupInfoUpdate "
								+",teamMsg.mTeamMsgType=" + teamMsg.getTeamMsgType());
						return;
					}
					if(! IMParamJudge.isCustomUserIDLegal(teamMsg.getFromCustomUserID())) {
						DTLog.e("!IMParamJudge.isCustomUserIDLegal(teamMsg.mFromCustomUserID)"
								+",teamMsg.mFromCustomUserID=" + teamMsg.getFromCustomUserID());
						return;
					}
					if(teamMsg.getTeamID() == 0) {
						DTLog.e("teamMsg.mTeamID == 0");
						return;
					}
					String groupID = String.valueOf(teamMsg.getTeamID());
					if(! IMParamJudge.isGroupIDLegal(groupID)) {
						DTLog.e("!IMParamJudge.isGroupIDLegal(groupID)"
								+",groupID=" + groupID);
						return;
					}
					if(teamMsg.getServerSendTime() == 0) {
						DTLog.e("teamMsg.mServerSendTime == 0");
						return;
					}
					// The custom info is read from the local cache, as with the name update above.
					IMGroupInfo groupInfo = IMSDKGroup.getGroupInfo(groupID);
					sOnGroupEventsListener.onCustomGroupInfoUpdated(groupID, groupInfo.getCustomGroupInfo(), teamMsg.getServerSendTime());
				}
			}
		});
		
		DTNotificationCenter.getInstance().addObserver("GroupMemberUpdated", new Observer() {
			public void update(Observable o, Object arg) {
				if(! (arg instanceof IMTeamMsg)) {
					DTLog.e("!(data instanceof IMTeamMsg)");
					return;
				}
				if(sOnGroupEventsListener != null) {
					IMTeamMsg teamMsg = (IMTeamMsg)arg;
					// One notification covers a new user, a removal and a quit. The listener gets
					// the full cached member list rather than the change itself.
					if(teamMsg.getTeamMsgType() != IMTeamMsg.TeamMsgType.IMSDKGroupNewUser && 
							teamMsg.getTeamMsgType() != IMTeamMsg.TeamMsgType.IMSDKGroupUserRemoved &&
							teamMsg.getTeamMsgType() != IMTeamMsg.TeamMsgType.IMSDKGroupQuit) {
						DTLog.e("teamMsg.mTeamMsgType != TeamMsgType.IMSDKGroupNewUser "
								+ "&& teamMsg.mTeamMsgType != TeamMsgType.IMSDKGroupUserRemoved"
								+ " && teamMsg.mTeamMsgType != TeamMsgType.IMSDKGroupQuit");
						return;
					}
					if(! IMParamJudge.isCustomUserIDLegal(teamMsg.getFromCustomUserID())) {
						DTLog.e("!IMParamJudge.isCustomUserIDLegal(teamMsg.mFromCustomUserID)"
								+",teamMsg.mFromCustomUserID=" + teamMsg.getFromCustomUserID());
						return;
					}
					if(teamMsg.getTeamID() == 0) {
						DTLog.e("teamMsg.mTeamID == 0");
						return;
					}
					String groupID = String.valueOf(teamMsg.getTeamID());
					if(! IMParamJudge.isGroupIDLegal(groupID)) {
						DTLog.e("!IMParamJudge.isGroupIDLegal(groupID)"
								+",groupID=" + groupID);
						return;
					}
					if(teamMsg.getServerSendTime() == 0) {
						DTLog.e("teamMsg.mServerSendTime == 0");
						return;
					}
					IMGroupInfo groupInfo = IMSDKGroup.getGroupInfo(groupID);
					sOnGroupEventsListener.onGroupMemberUpdated(groupInfo.getMemberList(), groupID, teamMsg.getServerSendTime());
				}
			}
		});
		
		DTNotificationCenter.getInstance().addObserver("AddedToGroup", new Observer() {
			public void update(Observable o, Object arg) {
				if(! (arg instanceof IMTeamMsg)) {
					DTLog.w("!(data instanceof IMTeamMsg)");
					return;
				}
				if(sOnGroupEventsListener != null) {
					IMTeamMsg teamMsg = (IMTeamMsg)arg;
					if(teamMsg.getTeamMsgType() != IMTeamMsg.TeamMsgType.IMSDKGroupNewUser) {
						DTLog.e("userMsg.mTeamMsgType != TeamMsgType.IMSDKGroupNewUser"
								+",userMsg.mTeamMsgType=" + teamMsg.getTeamMsgType());
						return;
					}
					if(! IMParamJudge.isCustomUserIDLegal(teamMsg.getFromCustomUserID())) {
						DTLog.e("!IMParamJudge.isCustomUserIDLegal(userMsg.mFromCustomUserID)"
								+",userMsg.mFromCustomUserID=" + teamMsg.getFromCustomUserID());
						return;
					}
					// There is no separate zero check here; only isGroupIDLegal guards the ID.
					String groupID = teamMsg.getTeamID()+"";
					if(! IMParamJudge.isGroupIDLegal(groupID)) {
						DTLog.e("!IMParamJudge.isGroupIDLegal(groupID)"    
								+",groupID=" + groupID);
						return;
					}
					if(teamMsg.getServerSendTime() == 0) {
						DTLog.e("userMsg.mServerSendTime == 0");
						return;
					}
					sOnGroupEventsListener.onAddedToGroup(groupID, teamMsg.getServerSendTime());
				}
			}
		});
		
		// This event arrives as a user message, not a team message, and the group ID is taken from
		// the message content string.
		DTNotificationCenter.getInstance().addObserver("RemovedFromGroup", new Observer() {
			public void update(Observable o, Object arg) {
				if(! (arg instanceof IMUserMsg)) {
					DTLog.e("!(data instanceof IMUserMsg)");
					return;
				}
				if(sOnGroupEventsListener != null) {
					IMUserMsg userMsg = (IMUserMsg)arg;
					if(userMsg.getUserMsgType() != IMUserMsg.UserMsgType.IMSDKGroupNoticeBeRemoved) {
						DTLog.e("userMsg.mUserMsgType != UserMsgType.IMSDKGroupNoticeBeRemoved"
								+",userMsg.mUserMsgType=" + userMsg.getUserMsgType());
						return;
					}
					if(! IMParamJudge.isCustomUserIDLegal(userMsg.getFromCustomUserID())) {
						DTLog.e("!IMParamJudge.isCustomUserIDLegal(userMsg.mFromCustomUserID)"
								+",userMsg.mFromCustomUserID=" + userMsg.getFromCustomUserID());
						return;
					}
					if(userMsg.getContent().length() == 0) {
						DTLog.e("userMsg.mContent.length() == 0");
						return;
					}
					String groupID = userMsg.getContent();
					if(! IMParamJudge.isGroupIDLegal(groupID)) {
						DTLog.e("!IMParamJudge.isGroupIDLegal(groupID)"    
								+",groupID=" + groupID);
						return;
					}
					if(userMsg.getServerSendTime() == 0) {
						DTLog.e("userMsg.mServerSendTime == 0");
						return;
					}
					IMGroupInfo groupInfo = IMSDKGroup.getGroupInfo(groupID);
					sOnGroupEventsListener.onRemovedFromGroup(groupID, groupInfo.getGroupName(), userMsg.getServerSendTime());
				}
			}
		});
		
		// Validation runs even when no listener is set. A valid text goes to the deprecated single
		// listener and then to every registered listener, with the server send time also as text.
		DTNotificationCenter.getInstance().addObserver("IMReceiveTextFromGroup", new Observer() {
			public void update(Observable o, Object arg) {
				if(! (arg instanceof IMTeamMsg)) {
					DTLog.e("!(data instanceof IMTeamMsg)");
					return;
				}
				IMTeamMsg teamMsg = (IMTeamMsg)arg;
				if(teamMsg.getTeamMsgType() != IMTeamMsg.TeamMsgType.Normal) {
					DTLog.e("teamMsg.mTeamMsgType != TeamMsgType.Normal"
							+",teamMsg.mTeamMsgType=" + teamMsg.getTeamMsgType());
					return;
				}
				if(! IMParamJudge.isCustomUserIDLegal(teamMsg.getFromCustomUserID())) {
					DTLog.e("!IMParamJudge.isCustomUserIDLegal(teamMsg.mFromCustomUserID)"
							+",teamMsg.mFromCustomUserID=" + teamMsg.getFromCustomUserID());
					return;
				}
				if(teamMsg.getTeamID() == 0) {
					DTLog.e("teamMsg.mTeamID == 0");
					return;
				}
				String groupID = String.valueOf(teamMsg.getTeamID());
				if(! IMParamJudge.isGroupIDLegal(groupID)) {
					DTLog.e("!IMParamJudge.isGroupIDLegal(groupID)"    
							+",groupID=" + groupID);
					return;
				}
				if(teamMsg.getServerSendTime() == 0) {
					DTLog.e("teamMsg.mServerSendTime == 0");
					return;
				}
				if(sOnGroupMessageListener != null) {
					sOnGroupMessageListener.onReceiveText(teamMsg.getFromCustomUserID(), groupID, teamMsg.getContent(), teamMsg.getServerSendTime());
				}
				if(sOnReceivedGroupMessageListeners.size() > 0){
					for (IMMyselfGroup.OnReceivedGroupMessageListener l : sOnReceivedGroupMessageListeners) {
						l.onReceivedText(teamMsg.getFromCustomUserID(), groupID, teamMsg.getContent(), String.valueOf(teamMsg.getServerSendTime()), teamMsg.getServerSendTime());
					}
				}
			}
			
		});

		// Custom messages reach only the deprecated listener, never the registered list.
		DTNotificationCenter.getInstance().addObserver("IMReceiveCustomMessageFromGroup", new Observer() {
			public void update(Observable o, Object arg) {
				if(! (arg instanceof IMTeamMsg)) {
					DTLog.e("!(data instanceof IMTeamMsg)");
					return;
				}
				if(sOnGroupMessageListener != null) {
					IMTeamMsg teamMsg = (IMTeamMsg)arg;
					if(teamMsg.getTeamMsgType() != IMTeamMsg.TeamMsgType.Custom) {
						DTLog.e("teamMsg.mTeamMsgType != TeamMsgType.Custom"
								+",teamMsg.mTeamMsgType=" + teamMsg.getTeamMsgType());
						return;
					}
					if(! IMParamJudge.isCustomUserIDLegal(teamMsg.getFromCustomUserID())) {
						DTLog.e("!IMParamJudge.isCustomUserIDLegal(teamMsg.mFromCustomUserID)"
								+",teamMsg.mFromCustomUserID=" + teamMsg.getFromCustomUserID());
						return;
					}
					if(teamMsg.getTeamID() == 0) {
						DTLog.e("teamMsg.mTeamID == 0");
						return;
					}
					String groupID = String.valueOf(teamMsg.getTeamID());
					if(! IMParamJudge.isGroupIDLegal(groupID)) {
						DTLog.e("!IMParamJudge.isGroupIDLegal(groupID)"    
								+",groupID=" + groupID);
						return;
					}
					if(teamMsg.getServerSendTime() == 0) {
						DTLog.e("teamMsg.mServerSendTime == 0");
						return;
					}
					if(sOnGroupMessageListener != null) {
						sOnGroupMessageListener.onReceiveCustomMessage(teamMsg.getFromCustomUserID(), groupID, teamMsg.getContent(), teamMsg.getServerSendTime());
					}
				}
			}
			
		});
		
		// No validation is done here. The group ID comes from getGroupID rather than from the team
		// ID.
		DTNotificationCenter.getInstance().addObserver("IMReceiveBitmapMessageFromGroup", new Observer() {
			public void update(Observable o, Object arg) {
				if(! (arg instanceof IMTeamMsg)){
					DTLog.e("!(data instanceof IMTeamMsg)");
					return;
				}
				IMTeamMsg teamMsg = (IMTeamMsg)arg;
				if(sOnReceivedGroupMessageListeners.size() > 0){
					for (IMMyselfGroup.OnReceivedGroupMessageListener l : sOnReceivedGroupMessageListeners) {
						l.onReceivedBitmap(teamMsg.getFromCustomUserID(), teamMsg.getGroupID(), teamMsg.getMsgID() + "", teamMsg.getServerSendTime());
					}
				}
			}
		});
		
		DTNotificationCenter.getInstance().addObserver("IMReceiveBitmapProgressFromGroup", new Observer() {
			
			public void update(Observable o, Object arg) {
				if(! (arg instanceof IMTeamMsg)) {
					DTLog.e("!(data instanceof IMTeamMsg)");
					return;
				}
				IMTeamMsg teamMsg = (IMTeamMsg)arg;
				if(teamMsg.getExtraData() == null) {
					DTLog.e("teamMsg.mExtraData == null");
					return;
				}
				// Stays 0.0 when "progress" is missing or cannot be read as a double. The value is
				// passed on unscaled, unlike the send side, which divides by 100.
				double progress = 0.0;
				try {
					if(teamMsg.getExtraData().has("progress")) {
						progress = teamMsg.getExtraData().getDouble("progress");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(sOnReceivedGroupMessageListeners.size() > 0){
					for (IMMyselfGroup.OnReceivedGroupMessageListener l : sOnReceivedGroupMessageListeners) {
						l.onReceivedBitmapProgress(progress, teamMsg.getFromCustomUserID(), teamMsg.getGroupID(), teamMsg.getMsgID() + "", teamMsg.getServerSendTime());
					}
				}
			}
		});
		
		// The deprecated listener receives the decoded Bitmap, while registered listeners receive
		// the photo's URI.
		DTNotificationCenter.getInstance().addObserver("IMReceiveBitmapFromGroup", new Observer() {
			public void update(Observable o, Object arg) {
				if(! (arg instanceof IMTeamMsg)) {
					DTLog.e("!(data instanceof IMTeamMsg)");
					return;
				}
				IMTeamMsg teamMsg = (IMTeamMsg)arg;
				
				String groupID = String.valueOf(teamMsg.getTeamID());
				// Param CheckGroup
				if(! IMParamJudge.isGroupIDLegal(groupID)) {
					DTLog.e("!IMParamJudge.isGroupIDLegal(groupID)"    
							+",groupID=" + groupID);
					return;
				}
				if(! IMParamJudge.isFileIDLegal(teamMsg.getFileID())) {
					DTLog.e("!IMParamJudge.isFileIDLegal(teamMsg.getFileID())"
							+ ",teamMsg.getFileID()=" + teamMsg.getFileID());
					return;
				}
				IMImagePhoto photo = IMImagesMgr.getInstance().getPhoto(teamMsg.getFileID());
				if(sOnGroupMessageListener != null) {
					sOnGroupMessageListener.onReceiveBitmap(photo.getBitmap(), teamMsg.getFromCustomUserID(), teamMsg.getGroupID(), teamMsg.getServerSendTime());
				}
				
				if(sOnReceivedGroupMessageListeners.size() > 0){
					for (IMMyselfGroup.OnReceivedGroupMessageListener l : sOnReceivedGroupMessageListeners) {
						l.onReceivedBitmapFinish(photo.getUri(), teamMsg.getFromCustomUserID(), teamMsg.getGroupID(), teamMsg.getMsgID() + "", teamMsg.getServerSendTime());
					}
				}
			}
			
		});
		
		DTNotificationCenter.getInstance().addObserver("IMReceiveAudioMessageFromGroup", new Observer() {
			public void update(Observable o, Object arg) {
				if(! (arg instanceof IMTeamMsg)){
					DTLog.e("!(data instanceof IMTeamMsg)");
					return;
				}
				IMTeamMsg teamMsg = (IMTeamMsg)arg;
				if(sOnReceivedGroupMessageListeners.size() > 0){
					for (IMMyselfGroup.OnReceivedGroupMessageListener l : sOnReceivedGroupMessageListeners) {
						l.onReceivedAudio(teamMsg.getFromCustomUserID(), teamMsg.getGroupID(), teamMsg.getServerSendTime());
					}
				}
			}
		});
		
		DTNotificationCenter.getInstance().addObserver("IMReceiveAudioProgressFromGroup", new Observer() {
			
			public void update(Observable o, Object arg) {
				if(! (arg instanceof IMTeamMsg)) {
					DTLog.e("!(data instanceof IMTeamMsg)");
					return;
				}
				IMTeamMsg teamMsg = (IMTeamMsg)arg;
				if(teamMsg.getExtraData() == null) {
					DTLog.e("teamMsg.mExtraData == null");
					return;
				}
				// Defaults to 0.0 under the same rules as bitmap progress, and is passed through
				// unscaled.
				double progress = 0.0;
				try {
					if(teamMsg.getExtraData().has("progress")) {
						progress = teamMsg.getExtraData().getDouble("progress");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(sOnReceivedGroupMessageListeners.size() > 0){
					for (IMMyselfGroup.OnReceivedGroupMessageListener l : sOnReceivedGroupMessageListeners) {
						l.onReceivedAudioProgress(progress, teamMsg.getFromCustomUserID(), teamMsg.getGroupID(), teamMsg.getServerSendTime());
					}
				}
			}
		});
		
		DTNotificationCenter.getInstance().addObserver("IMReceiveAudioFromGroup", new Observer() {
			public void update(Observable o, Object arg) {
				if(! (arg instanceof IMTeamMsg)) {
					DTLog.e("!(data instanceof IMTeamMsg)");
					return;
				}
				final IMTeamMsg teamMsg = (IMTeamMsg)arg;
				// Param CheckGroup
				String fileID = teamMsg.getFileID();
				// Without a legal file ID no audio is looked up and no listener is called.
				if(! IMParamJudge.isFileIDLegal(fileID)) {
					DTLog.e("!IMParamJudge.isFileIDLegal(fileID)");
					return;
				}
				IMAudio audio = IMAudiosMgr.getInstance().getAudio(fileID);
				
				if(sOnReceivedGroupMessageListeners.size() > 0){
					for (IMMyselfGroup.OnReceivedGroupMessageListener l : sOnReceivedGroupMessageListeners) {
						l.onReceivedAudioFinish(audio.getUri(), teamMsg.getFromCustomUserID(), teamMsg.getGroupID(), teamMsg.getServerSendTime());
					}
				}
			}
		});
		
		
	}
}
