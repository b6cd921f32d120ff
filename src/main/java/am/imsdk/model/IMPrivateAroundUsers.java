/*
 * Keeps the logged-in user's list of nearby users and the last known longitude and latitude as one
 * process-wide instance, which newInstance rebuilds when the user changes. The constructor takes
 * the current UID and reads saved state only when that UID is nonzero. buildJson and parseJson
 * turn the coordinates and both ID lists into JSON and back, and the plain file name is the UID
 * written as decimal text.
 */
package am.imsdk.model;

import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTTool;

import imsdk.data.around.IMMyselfAround;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 附近用户管理类
 */
public final class IMPrivateAroundUsers extends IMBaseUsersMgr {
	private double mLongitude; // 经度
	private double mLatitude; // 纬度
	/**
	 * mState and mPage are not written by buildJson, so every new instance starts at Normal and
	 * page 0 rather than restoring them from file.
	 */
	private IMMyselfAround.State mState = IMMyselfAround.State.Normal; // 附近的人的向导模式设置状态
	private int mPage = 0; // 请求的页数

	@Override
	public String[] getEncryptedDirectory() {
		return new String[] { "IAUM" };
	}

	@Override
	public String[] getDirectory() {
		return new String[] { "IMAroundUsersMgr" };
	}

	@Override
	public String getEncryptedFileName() {
		return DTTool.getEncodedString(mUID);
	}

	@Override
	public String getFileName() {
		return mUID + "";
	}

	@Override
	public String buildJson() throws JSONException {
		JSONObject rootJSONObject = new JSONObject();
		rootJSONObject.put("mLongitude", mLongitude);
		rootJSONObject.put("mLatitude", mLatitude);
		rootJSONObject.put("mUIDsList", new JSONArray(mUIDsList));
		rootJSONObject.put("mCustomUserIDsList", new JSONArray(
						mCustomUserIDsList));
		return rootJSONObject.toString();
	}

	@Override
	public void parseJson(JSONObject rootJSONObject) throws JSONException {
		if (rootJSONObject == null) {
			return;
		}

		if (rootJSONObject.has("mLongitude")) {
			mLongitude = rootJSONObject.getDouble("mLongitude");
		}

		if (rootJSONObject.has("mLatitude")) {
			mLatitude = rootJSONObject.getDouble("mLatitude");
		}

		// A missing key or an empty array keeps the list already in memory. Only a non-empty array
		// clears the list and refills it in stored order.
		if (rootJSONObject.has("mUIDsList")) {
			JSONArray jsobArr = rootJSONObject.getJSONArray("mUIDsList");
			if (jsobArr != null && jsobArr.length() > 0) {
				mUIDsList.clear();
				for (int i = 0; i < jsobArr.length(); ++i) {
					mUIDsList.add(jsobArr.getLong(i));
				}
			}
		}

		if (rootJSONObject.has("mCustomUserIDsList")) {
			JSONArray jsobArr = rootJSONObject.getJSONArray("mCustomUserIDsList");
			if (jsobArr != null && jsobArr.length() > 0) {
				mCustomUserIDsList.clear();
				for (int i = 0; i < jsobArr.length(); ++i) {
					mCustomUserIDsList.add(jsobArr.getString(i));
				}
			}
		}
	}

	@Override
	public void removeFileCallback() {
	}

	/**
	 * 利用 mUID 读取本地文件到内存
	 */
	public IMPrivateAroundUsers() {
		mUID = IMUsersMgr.getInstance().getMySelfUID();

		if (mUID != 0) { // 自己不为 nil
			readFromFile();
		}
	}

	/**
	 * 获取最后一页（每页 28 个）的用户 ID
	 */
	public ArrayList<String> getUsersInLastPage() {
		// Pages hold 28 IDs. With 30 IDs the index is 29 / 28 = 1, so entries 28 and 29 are
		// returned. With exactly 28 it is 0 and all are returned. With none, -1 / 28 truncates to
		// 0 and the loop yields an empty list.
		int currentPageIndex = (mCustomUserIDsList.size() - 1) / 28;
		ArrayList<String> result = new ArrayList<String>();
		
		for (int i = currentPageIndex * 28; i < mCustomUserIDsList.size(); ++i) {
			result.add(mCustomUserIDsList.get(i));
		}
		
		return result;
	}
	
	private static volatile IMPrivateAroundUsers sSingleton = null;

	/**
	 * 获取 IMPrivateAroundUsers 单例
	 */
	public static IMPrivateAroundUsers getInstance() {
		// Double-checked locking on the volatile field means threads that race on the first call
		// still create only one instance.
		if (sSingleton == null) {
			synchronized (IMPrivateAroundUsers.class) {
				if (sSingleton == null)
					sSingleton = new IMPrivateAroundUsers();
			}
		}
		return sSingleton;
	}
	
	/**
	 * 重新创建 IMPrivateAroundUsers 单例
	 */
	public static void newInstance() {
		synchronized (IMPrivateAroundUsers.class) {
			// Replaces the instance unconditionally and re-reads the UID. Callers still holding
			// the old reference keep seeing the previous user's data.
			sSingleton = new IMPrivateAroundUsers();
		}
	}
	
	public double getLongitude() {
		return mLongitude;
	}

	public void setLongitude(double mLongitude) {
		this.mLongitude = mLongitude;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public void setLatitude(double mLatitude) {
		this.mLatitude = mLatitude;
	}

	public IMMyselfAround.State getState() {
		return mState;
	}

	public void setState(IMMyselfAround.State mState) {
		this.mState = mState;
	}

	public int getPage() {
		return mPage;
	}

	public void setPage(int mPage) {
		this.mPage = mPage;
	}
	
}
