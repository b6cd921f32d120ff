/*
 * Plain holder for four request values (topicid, ntype, time and pagenum), each with a getter and
 * setter. There are no checks, and a field left unset keeps Java's zero default.
 */
package am.imsdk.action.community;

public class IMHttpBatchcommreq {
	private long topicid ;
	private int ntype ;
	private long time ;
	private int pagenum ;
	public long getTopicid() {
		return topicid;
	}
	public void setTopicid(long topicid) {
		this.topicid = topicid;
	}
	public int getNtype() {
		return ntype;
	}
	public void setNtype(int ntype) {
		this.ntype = ntype;
	}
	public long getTime() {
		return time;
	}
	public void setTime(long time) {
		this.time = time;
	}
	public int getPagenum() {
		return pagenum;
	}
	public void setPagenum(int pagenum) {
		this.pagenum = pagenum;
	}
}
