/*
 * Read-only facade over one cached team record: each getter forwards to it, turning the owner's
 * UID into a custom ID through IMUsersMgr and handing out the member list as a fresh copy.
 */
package imsdk.data.group;

import am.imsdk.model.teaminfo.IMPrivateTeamInfo;
import am.imsdk.model.userinfo.IMUsersMgr;

import java.util.ArrayList;

/**
 * 群组信息(只读)
 */
public final class IMGroupInfo {
	/**
	 * The view reads through to the cached team, so a later refresh of the team shows here too.
	 */
	private final IMPrivateTeamInfo mTeamInfo;
	
	public IMGroupInfo(IMPrivateTeamInfo teamInfo) {
		// teamInfo must not be null, since every getter dereferences it without a check.
		mTeamInfo = teamInfo;
	}
	
	/**
	 * 获取群名称
	 * @return 群名称
	 */
	public String getGroupName() {
		return mTeamInfo.getTeamName();
	}
	
	/**
	 * 获取群成员的customUserID列表, 包括群主和自己
	 * @return 群成员列表的副本
	 */
	public ArrayList<String> getMemberList() {
		return new ArrayList<String>(mTeamInfo.getCustomUserIDsList());
	}
	
	/**
	 * 获取群主的customUserID
	 * @return 群主的customUserID, 未知时为空字符串
	 */
	public String getOwnerCustomUserID() {
		return IMUsersMgr.getInstance().getCustomUserID(mTeamInfo.getOwnerUID());
	}
	
	/**
	 * 获取群自定义信息
	 * @return 群自定义信息
	 */
	public String getCustomGroupInfo() {
		return mTeamInfo.getCoreInfo();
	}
}
