/*
 * Plain bean whose string fields start as "" and whose setters turn null into "", so its string
 * getters never return null; the uid has no such rule and defaults to 0.
 */
package imsdk.data.customerservice;

/**
 * 服务号信息: the public twin of am.imsdk.model.servicenumber.IMServiceNumberModel
 */
public final class IMServiceNumberInfo {
	// user's id
	private long mUid;
	
	// service number id
	private String mServiceId = "";
	
	// service number name
	private String mServiceName = "";
	
	// service number icon file id
	private String mServiceFileID = "";
	
	// service number description
	private String mServiceDesc = "";
	
	public long getUid() {
		return mUid;
	}
	
	public void setUid(long uid) {
		mUid = uid;
	}
	
	/**
	 * 获取服务号ID
	 */
	public String getServiceId() {
		return mServiceId;
	}
	
	public void setServiceId(String serviceId) {
		// Null maps to "" here and in the three setters below, so callers can compare or display
		// the values without null checks.
		mServiceId = serviceId == null ? "" : serviceId;
	}
	
	/**
	 * 获取服务号名称
	 */
	public String getServiceName() {
		return mServiceName;
	}
	
	public void setServiceName(String serviceName) {
		mServiceName = serviceName == null ? "" : serviceName;
	}
	
	/**
	 * 获取服务号图标的文件ID
	 */
	public String getServiceFileID() {
		return mServiceFileID;
	}
	
	public void setServiceFileID(String serviceFileID) {
		mServiceFileID = serviceFileID == null ? "" : serviceFileID;
	}
	
	/**
	 * 获取服务号描述
	 */
	public String getServiceDesc() {
		return mServiceDesc;
	}
	
	public void setServiceDesc(String serviceDesc) {
		mServiceDesc = serviceDesc == null ? "" : serviceDesc;
	}
}
