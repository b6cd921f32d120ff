/*
 * Plain data holder of five request fields, each with a getter and setter and no checks, so any
 * value, including negative page numbers or order values, is stored exactly as given.
 */
package am.imsdk.action.community;

/**
 * One entry of the "batchoptreq" array of /community/opt: the like or dislike users of a topic or
 * comment. Holds request fields with plain getters and setters. Every field stays zero until set.
 */
public class IMHttpBatchoptreq {
	private long communityid ;
	private int ntype ;
	private long time ;
	private int order ;
	private int pagenum ;
	public long getCommunityid() {
		return communityid;
	}
	public void setCommunityid(long communityid) {
		this.communityid = communityid;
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
	public int getOrder() {
		return order;
	}
	public void setOrder(int order) {
		this.order = order;
	}
	public int getPagenum() {
		return pagenum;
	}
	public void setPagenum(int pagenum) {
		this.pagenum = pagenum;
	}
}
