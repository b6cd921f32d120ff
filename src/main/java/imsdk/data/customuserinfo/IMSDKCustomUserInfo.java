package imsdk.data.customuserinfo;

import am.imsdk.a2.IMSDKCustomUserInfo2;

import imsdk.data.IMMyself;
import imsdk.data.IMSDK;

import java.util.List;

/**
 * 客户自定义信息工具类
 */
@SuppressWarnings("unused")
public final class IMSDKCustomUserInfo {
	/**
	 * 根据CustomUserID，获取一个IMUser对象
	 * @param customUserID IMUser对象的CustomUserID
	 * @return 返回IMUser对象
	 */
	public static IMUser getIMUser(String customUserID){
		// Every method in this class only forwards to IMSDKCustomUserInfo2 and holds no state of
		// its own.
		return IMSDKCustomUserInfo2.getIMUser(customUserID);
	}
	
	/**
	 * 为IMUser对象添加数据的变化监听器
	 * @param customUserID IMUser对象的CustomUserID
	 * @param l IMUser对象的数据变化监听器
	 */
	public static void addOnDataChangedListener(String customUserID , IMSDK.OnDataChangedListener l){
		IMSDKCustomUserInfo2.addOnDataChangedListener(customUserID, l);
	}
	
	/**
	 * 删除IMUser对象的数据变化监听器
	 * @param l IMUser对象的数据变化监听器
	 */
	public static void removeOnDataChangedListener(IMSDK.OnDataChangedListener l){
		IMSDKCustomUserInfo2.removeOnDataChangedListener(l);
	}

	/**
	 * This has no doc comment; it forwards customUserID unchanged and returns whatever string
	 * IMSDKCustomUserInfo2 gives.
	 */
	public static String get(String customUserID){
		return IMSDKCustomUserInfo2.get(customUserID);
	}
	
	/**
	 * 根据CustomUserID，向服务器请求IMUser对象的数据
	 * @param customUserID 需要请求的IMUser对象的CustomUserID
	 * @param l 请求数据完成或者失败的回调
	 * @return 该请求数据操作的时间戳
	 */
	public static long request(String customUserID, IMMyself.OnActionListener l){
		return IMSDKCustomUserInfo2.request(customUserID, l);
	}
	
	/**
	 * 根据CustomUserID查询是否存在该用户，因为查询结果为异步回调，所以请处理好回调函数
	 * @param customUserID 需要查询的CustomUserID
	 * @param l 查询结果回调
	 */
	public static void checkCustomUserIDExist(String customUserID, IMMyself.OnCheckCIDExistActionListener l){
		// The single-ID and list overloads take different listener types, so a batch check cannot
		// reuse a single-check listener.
		IMSDKCustomUserInfo2.checkCustomUserIDExist(customUserID , l);
	}
	
	/**
	 * 批量查询用户是否存在，因为查询结果为异步回调，所以请处理好回调函数
	 * @param customUserIDList 需要查询的CustomUserID的集合
	 * @param l 查询结果回调
	 */
	public static void checkCustomUserIDExist(List<String> customUserIDList, IMMyself.OnBatchCheckCIDExistActionListener l){
		IMSDKCustomUserInfo2.checkCustomUserIDExist(customUserIDList , l);
	}
	
	/**
	 * 返回错误信息
	 * @return 错误信息
	 */
	public static String getLastError() {
		// Read this right after a failing call, since it reflects the state held in
		// IMSDKCustomUserInfo2.
		return IMSDKCustomUserInfo2.getLastError();
	}
}
