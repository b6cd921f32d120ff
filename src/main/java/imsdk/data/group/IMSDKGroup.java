/*
 * Validates a group ID string and, when it is legal, parses it to a number and asks IMTeamsMgr for
 * that group's info.
 */
package imsdk.data.group;

import am.imsdk.model.IMParamJudge;
import am.imsdk.model.teaminfo.IMTeamsMgr;
import am.imsdk.t.DTLog;

/**
 * 本类用于查询群组信息
 */
public final class IMSDKGroup {
	/**
	 * 获取群组信息(本地缓存)
	 * @param groupID 群组ID
	 * @return 群组信息, groupID不合法时为null
	 */
	public static IMGroupInfo getGroupInfo(String groupID) {
		if (!IMParamJudge.isGroupIDLegal(groupID)) {
			DTLog.w("!IMParamJudge.isGroupIDLegal(groupID), groupID=" + groupID);
			return null;
		}
		
		// Reached only for legal IDs; parseLong throws on any text that is not a decimal long.
		return IMTeamsMgr.getInstance().getGroupInfo(Long.parseLong(groupID));
	}
}
