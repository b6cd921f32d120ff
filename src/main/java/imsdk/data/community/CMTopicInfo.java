/*
 * Holds one topic: the creator's id and CMUserInfo, title, text, creation time, image strings, its
 * comments as CMCommInfo objects with a separate count, and like and dislike counts with user
 * lists. setTopicInfo overwrites this instance from another. The remaining methods are unchecked
 * accessors.
 */
package imsdk.data.community;

import java.util.List;

public class CMTopicInfo {
    private long   uid     ;       //话题创建者ＩＤ
    private long   topicId ;       //话题ＩＤ
    private String topicTitle    ; //话题标题
    private String topicContent  ; //话题内容          
    private long topicTime     ;   //话题创建时间        
    /**
     * The getter and setter pass the array itself, so callers can change its elements in place.
     */
    private String[] topicImages  ;//话题图片          
    /**
     * Set on its own and not derived from commInfoList, whose size may differ.
     */
    private int  commentNums  ;//评论数量，当前话题包含的评论数量   
    private List<CMCommInfo>  commInfoList;//该话题下的评论列表           
    private CMUserInfo topicCreator; //话题创建者信息
    private List<CMUserInfo>  likeUsers; //点赞用户列表
    /**
     * Like commentNums, both counts are stored independently of likeUsers and disLikeUsers.
     */
    private int  praiseNums; //点赞数量
    private int  despiseNums; //踩数量
    private List<CMUserInfo>  disLikeUsers; //踩用户列表
    
    /**
     * Copies all thirteen fields by assignment. topicImages, topicCreator and the three lists end
     * up shared with the source rather than cloned. A null argument throws NullPointerException at
     * its first getter.
     */
    public void setTopicInfo(CMTopicInfo topicInfo)
    {
    	this.uid =   topicInfo.getUid();
    	this.topicId = topicInfo.getTopicId();
    	this.topicTitle = topicInfo.getTopicTitle();
    	this.topicContent = topicInfo.getTopicContent();
    	this.topicTime = topicInfo.getTopicTime();
    	this.topicImages = topicInfo.getTopicImages();
    	this.commentNums = topicInfo.getCommentNums();
    	this.praiseNums = topicInfo.getPraiseNums();
    	this.despiseNums = topicInfo.getDespiseNums();
    	this.commInfoList = topicInfo.getCommInfoList();
    	this.topicCreator = topicInfo.getTopicCreator();
    	this.likeUsers = topicInfo.getLikeUsers();
    	this.disLikeUsers = topicInfo.getDisLikeUsers();
    }
    
	public long getUid() {
		return uid;
	}
	public void setUid(long uid) {
		this.uid = uid;
	}
	public long getTopicId() {
		return topicId;
	}
	public void setTopicId(long topicId) {
		this.topicId = topicId;
	}
	public String getTopicTitle() {
		return topicTitle;
	}
	public void setTopicTitle(String topicTitle) {
		this.topicTitle = topicTitle;
	}
	public String getTopicContent() {
		return topicContent;
	}
	public void setTopicContent(String topicContent) {
		this.topicContent = topicContent;
	}
	public long getTopicTime() {
		return topicTime;
	}
	public void setTopicTime(long topicTime) {
		this.topicTime = topicTime;
	}
	public String[] getTopicImages() {
		return topicImages;
	}
	public void setTopicImages(String[] topicImages) {
		this.topicImages = topicImages;
	}
	public int getCommentNums() {
		return commentNums;
	}
	public void setCommentNums(int commentNums) {
		this.commentNums = commentNums;
	}
	/**
	 * Returns the stored list itself, so comments added or removed through it change this topic.
	 */
	public List<CMCommInfo> getCommInfoList() {
		return commInfoList;
	}
	public void setCommInfoList(List<CMCommInfo> commInfoList) {
		this.commInfoList = commInfoList;
	}
	public List<CMUserInfo> getLikeUsers() {
		return likeUsers;
	}
	public void setLikeUsers(List<CMUserInfo> likeUsers) {
		this.likeUsers = likeUsers;
	}
	public CMUserInfo getTopicCreator() {
		return topicCreator;
	}
	public void setTopicCreator(CMUserInfo topicCreator) {
		this.topicCreator = topicCreator;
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
