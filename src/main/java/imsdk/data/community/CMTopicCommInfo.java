/*
 * Plain bean for one topic's page of comments, with a getter and setter per field and no checks;
 * isOver and end_time both describe whether more comments remain, and nothing here keeps the two
 * in step.
 */
package imsdk.data.community;

import java.util.List;

/**
 * The comments of one topic, as one page of a batch comment list.
 */
public class CMTopicCommInfo {
	private long topicId;                //话题ＩＤ
	private List<CMCommInfo> comminfoList; //该话题的评论列表
	private boolean isOver;              //评论是否已拉完
	private long end_time;               //下一页的时间，大于0表示还有评论
	
	public long getTopicId() {
		return topicId;
	}
	public void setTopicId(long topicId) {
		this.topicId = topicId;
	}
	public List<CMCommInfo> getComminfoList() {
		// Returned as stored, without copying; null until set.
		return comminfoList;
	}
	public void setComminfoList(List<CMCommInfo> comminfoList) {
		this.comminfoList = comminfoList;
	}
	/**
	 * True when the topic has no more comments to fetch.
	 */
	public boolean isOver() {
		return isOver;
	}
	public void setOver(boolean isOver) {
		this.isOver = isOver;
	}
	public long getEnd_time() {
		return end_time;
	}
	public void setEnd_time(long end_time) {
		this.end_time = end_time;
	}
}
