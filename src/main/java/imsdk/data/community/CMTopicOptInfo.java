/*
 * Holds a community id, an ntype code, an over flag, a list of CMUserInfo and an end time.
 * setTopicOptInfo copies all five fields from another instance and shares its list rather than
 * cloning it.
 */
package imsdk.data.community;

import java.util.List;

public class CMTopicOptInfo {
	private long communityId;
	private int ntype;
	private boolean isOver;
	private List<CMUserInfo> userInfoList;
	private long endTime;
	
	public void setTopicOptInfo(CMTopicOptInfo topicOptInfo)
	{
		this.communityId = topicOptInfo.getCommunityId();
		this.ntype = topicOptInfo.getNtype();
		this.isOver = topicOptInfo.isOver();
		this.userInfoList = topicOptInfo.getUserInfoList();
		this.endTime = topicOptInfo.getEndTime();
	}
	
	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public int getNtype() {
		return ntype;
	}

	public void setNtype(int ntype) {
		this.ntype = ntype;
	}

	public long getCommunityId() {
		return communityId;
	}
	public void setCommunityId(long communityId) {
		this.communityId = communityId;
	}
	/**
	 * The field isOver is read by isOver() and written by setOver(), following bean naming for
	 * booleans.
	 */
	public boolean isOver() {
		return isOver;
	}
	public void setOver(boolean isOver) {
		this.isOver = isOver;
	}
	public List<CMUserInfo> getUserInfoList() {
		return userInfoList;
	}
	public void setUserInfoList(List<CMUserInfo> userInfoList) {
		this.userInfoList = userInfoList;
	}
	
}
