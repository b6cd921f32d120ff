/*
 * Holds one comment on a topic: its author as a CMUserInfo and as a uid, the topic and comment
 * ids, time, text, a deletion flag, and like and dislike counts with their user lists. setCommInfo
 * overwrites this instance from another. The other methods are plain accessors without checks.
 */
package imsdk.data.community;

import java.util.List;

public class CMCommInfo {
	private CMUserInfo commCreator;//评论创建者
	private long  topicId;   		//话题ＩＤ
	private long  uid;          //评论创建者ＩＤ
	private long  commId;       //评论ＩＤ
	private long  commTime;     //评论时间
	private String  commContent;  //评论内容
	private List<CMUserInfo>  likeUsers; //点赞用户列表
	private int   delFlag ;     //是否删除  
	
	/**
	 * praiseNums and despiseNums are stored apart from likeUsers and disLikeUsers, and nothing
	 * here keeps either count equal to its list's size.
	 */
	private int praiseNums;//赞数量
	private int despiseNums;//踩数量
	private List<CMUserInfo>  disLikeUsers; //踩用户列表

	/**
	 * Copies all eleven fields by assignment. commCreator and both user lists become shared with
	 * the source rather than cloned, so later changes to them show in both objects. A null
	 * argument throws NullPointerException at the first getter.
	 */
	public void setCommInfo(CMCommInfo commInfo)
	{
		this.topicId = commInfo.getTopicId();
		this.uid = commInfo.getUid();
		this.commCreator =  commInfo.getCommCreator();
		this.commId =  commInfo.getCommId();
		this.commTime =  commInfo.getCommTime();
		this.commContent =  commInfo.getCommContent();
		this.praiseNums = commInfo.getPraiseNums();
		this.despiseNums = commInfo.getDespiseNums();
		this.likeUsers =  commInfo.getLikeUsers();
		this.disLikeUsers = commInfo.getDisLikeUsers();
		this.delFlag  = commInfo.getDelFlag();
	}
	public CMUserInfo getCommCreator() {
		return commCreator;
	}
	public void setCommCreator(CMUserInfo commCreator) {
		this.commCreator = commCreator;
	}
	public long getTopicId() {
		return topicId;
	}
	public void setTopicId(long topicId) {
		this.topicId = topicId;
	}
	public long getUid() {
		return uid;
	}
	public void setUid(long uid) {
		this.uid = uid;
	}
	public long getCommId() {
		return commId;
	}
	public void setCommId(long commId) {
		this.commId = commId;
	}
	public long getCommTime() {
		return commTime;
	}
	public void setCommTime(long commTime) {
		this.commTime = commTime;
	}
	public String getCommContent() {
		return commContent;
	}
	public void setCommContent(String commContent) {
		this.commContent = commContent;
	}
	/**
	 * Returns the stored list itself, so callers that modify it change this object's state.
	 */
	public List<CMUserInfo> getLikeUsers() {
		return likeUsers;
	}
	public void setLikeUsers(List<CMUserInfo> likeUsers) {
		this.likeUsers = likeUsers;
	}
	public int getDelFlag() {
		return delFlag;
	}
	public void setDelFlag(int delFlag) {
		this.delFlag = delFlag;
	}
	public int getPraiseNums() {
		return praiseNums;
	}
	public void setPraiseNums(int praiseNums) {
		this.praiseNums = praiseNums;
	}
	public int getDespiseNums() {
		return despiseNums;
	}
	public void setDespiseNums(int despiseNums) {
		this.despiseNums = despiseNums;
	}
	public List<CMUserInfo> getDisLikeUsers() {
		return disLikeUsers;
	}
	public void setDisLikeUsers(List<CMUserInfo> disLikeUsers) {
		this.disLikeUsers = disLikeUsers;
	}
}
