/*
 * Keeps one shared, in-memory record of server addresses: the last SIS address, the IM address
 * from the domain server, the last IM address and a list of IM addresses from SIS. buildJson turns
 * all four into a JSON string, and parseJson reads them back, changing only the keys that are
 * present. The fixed file names go to BaseFileModel, and the no-argument getInstance is the way to
 * reach the single object.
 */
package am.dtlib.model.d;

import am.imsdk.model.base.BaseFileModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备信息配置
 */
public final class DTDevice extends BaseFileModel {
	
	

	// ######## SINGLETON ########

	private static volatile DTDevice sSingleton = null;
	/**
	 * Double-checked locking: the volatile field and the second null check inside the lock make
	 * racing first callers share one instance.
	 */
	public static DTDevice getInstance() {
		if (sSingleton == null) {
			synchronized (DTDevice.class) {
				if (sSingleton == null) {
					sSingleton = new DTDevice();
				}
			}
		}
		return sSingleton;
	}
	

	// ######## SHARED ########
	

	@Override
	public String[] getEncryptedDirectory() {
		return null;
	}

	@Override
	public String[] getDirectory() {
		return null;
	}

	@Override
	public String getEncryptedFileName() {
		return "DD";
	}

	@Override
	public String getFileName() {
		return "DTDevice";
	}
	
	@Override
	public void removeFileCallback() {
		
	}


	private String mLastSISAddress = "";// 上一次获取的SIS地址
	
	private String mIMAddressFromDomain = ""; //从SIS域名服务器拿到的最新IM地址
	
	private List<String> mIMAddressListFromSIS = new ArrayList<String>();//从SIS获取到的IMAddressList
	
	private String mLastIMAddress = ""; //上一次的IM地址
	

	@Override
	public String buildJson() throws JSONException {
		// The list is written as a JSON array, so an empty list gives [] and the other three
		// strings are written as they are.
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("mLastSISAddress", mLastSISAddress);
		jsonObject.put("mIMAddressFromDomain", mIMAddressFromDomain);
		jsonObject.put("mLastIMAddress", mLastIMAddress);
		jsonObject.put("mIMAddressListFromSIS", new JSONArray(mIMAddressListFromSIS));
		
		return jsonObject.toString();
	}

	@Override
	public void parseJson(JSONObject json) throws JSONException {
		if (json == null) {
			return;
		}
		// A missing key keeps the field's current value, so an older file without a key does not
		// reset it.
		if (json.has("mLastSISAddress")) {
			this.mLastSISAddress = json.getString("mLastSISAddress");
		}
		if (json.has("mIMAddressFromDomain")) {
			this.mIMAddressFromDomain = json.getString("mIMAddressFromDomain");
		}
		if (json.has("mLastIMAddress")) {
			this.mLastIMAddress = json.getString("mLastIMAddress");
		}
		if (json.has("mIMAddressListFromSIS")) {
			
			JSONArray jsonarr = json.getJSONArray("mIMAddressListFromSIS");
			// An empty array leaves the current list as it is, so a stored [] never clears
			// addresses already in memory.
			if(jsonarr != null && jsonarr.length() > 0){
				mIMAddressListFromSIS.clear();
				for(int i=0;i<jsonarr.length();i++){
					
					mIMAddressListFromSIS.add(jsonarr.getString(i));
				}
			}
		}
	}
	
	public String getLastSISAddress() {
		return mLastSISAddress;
	}

	public void setLastSISAddress(String mLastSISAddress) {
		this.mLastSISAddress = mLastSISAddress;
	}

	public String getIMAddressFromDomain() {
		return mIMAddressFromDomain;
	}

	public void setIMAddressFromDomain(String mIMAddressFromDomain) {
		this.mIMAddressFromDomain = mIMAddressFromDomain;
	}

	/**
	 * Returns the live list, so changes a caller makes reach what buildJson later writes.
	 */
	public List<String> getIMAddressListFromSIS() {
		return mIMAddressListFromSIS;
	}

	/**
	 * Stores the caller's list by reference, so the two stay shared.
	 */
	public void setIMAddressListFromSIS(List<String> mIMAddressListFromSIS) {
		this.mIMAddressListFromSIS = mIMAddressListFromSIS;
	}

	public String getLastIMAddress() {
		return mLastIMAddress;
	}

	public void setLastIMAddress(String mLastIMAddress) {
		this.mLastIMAddress = mLastIMAddress;
	}

	/**
	 * Adds only unseen values, so adding "a" twice leaves ["a"]; parseJson and the setter do not
	 * check for duplicates.
	 */
	public void addIMAddressListFromSIS(String imaddress){
		if(!mIMAddressListFromSIS.contains(imaddress)){
			mIMAddressListFromSIS.add(imaddress);
		}
	}
}
