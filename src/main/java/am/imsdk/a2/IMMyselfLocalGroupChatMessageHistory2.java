/*
 * Reads and clears a group's locally stored chat messages, fetching the group's history from
 * IMTeamMsgHistoriesMgr by groupID. The count treats groups outside the recent-groups list as
 * empty. getLastChatMessage checks that count before reading index 0.
 */
package am.imsdk.a2;

import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.model.imteam.IMPrivateRecentGroups;
import am.imsdk.model.imteam.IMTeamChatMsgHistory;
import am.imsdk.model.imteam.IMTeamMsgHistoriesMgr;
import am.imsdk.model.imteam.IMTeamMsgHistory;
import am.imsdk.t.DTLog;

import imsdk.data.recentgroups.IMGroupChatMessage;

public class IMMyselfLocalGroupChatMessageHistory2 {
	/**
	 * 通过index得到一条IMGroupChatMessage,有可能为null
	 */
	public static IMGroupChatMessage getChatMessage(String groupID, int index){
		// Negative indexes are refused before the history lookup, and a null result from
		// getTeamMsg is logged and returned as null too.
		if(index < 0){
			DTLog.w("Illegal Index");
			return null;
		}
		IMTeamMsgHistory history = IMTeamMsgHistoriesMgr.getInstance().getTeamChatMsgHistoryByGroupID(groupID);

		IMTeamMsg teamMsg = history.getTeamMsg(index);
		if(teamMsg == null){
			DTLog.w("teamMsg == null , groupID="+groupID+" index="+index);
			return null;
		}
		
		return teamMsg.getGroupChatMessage();
	}
	
	/**
	 * 得到最新的一条群聊消息
	 */
	public static IMGroupChatMessage getLastChatMessage(String groupID){
		if(getChatMessageCount(groupID) == 0){
			DTLog.w("getChatMessageCount(" +groupID +") == 0");
			return null;
		}
		return getChatMessage(groupID, 0);
	}
	
	public static long getChatMessageCount(String groupID){
		// A group absent from the recent-groups list counts as 0 without loading its history.
		if(!IMPrivateRecentGroups.getInstance().contains(groupID)){
			DTLog.w("!IMPrivateRecentGroups.getInstance().contains(" +groupID +")");
			return 0;
		}
		IMTeamChatMsgHistory history = IMTeamMsgHistoriesMgr.getInstance().getTeamChatMsgHistoryByGroupID(groupID);
		
		return history.getAryTeamMsgKeys().size();
	}
	
	/**
	 * 清空群聊消息列表
	 */
	public static void removeAllChatMessage(String groupID){
		// There is no recent-groups check here, so the history file is removed for whatever
		// groupID is given.
		IMTeamChatMsgHistory history = IMTeamMsgHistoriesMgr.getInstance().getTeamChatMsgHistoryByGroupID(groupID);
		history.removeFile();
	}
	
}
