package imsdk.data.customerservice;

import am.imsdk.a2.IMSDKCustomerService2;
import am.imsdk.model.kefu.IMPrivateCSInfo;
import am.imsdk.t.DTLog;

import imsdk.data.IMMyself;

import java.util.ArrayList;
import java.util.List;

/**
 * 产品类说明：客服系统
 * <p> 功能描述：提供建立客服系统的能力
 */
@SuppressWarnings("deprecation")
public final class IMSDKCustomerService {

    /**
     * 是否初始化完成
     *
     * @return 是否已初始化
     *
     */
	public static boolean isInitialized(){
		return IMSDKCustomerService2.isInitialized();
	}

    /**
     * 设置初始化成功监听
     *
     * @param l 监听
     */
	public static void setOnInitializedListener(IMMyself.OnInitializedListener l){
		IMSDKCustomerService2.setOnInitializedListener(l);
	}

    /**
     * 获取服务号信息回调
     *
     */
	public interface OnGetServiceNumberInfoListener{
		/**
		 * 获取成功
		 *
		 * @param serviceNumberInfo 获取的服务号信息
		 *
		 */
		void onSuccess(IMServiceNumberInfo serviceNumberInfo);

		/**
		 * 获取失败
		 *
		 * @param errMsg 错误信息
		 *
		 */
		void onFailure(String errMsg);
	}

    /**
     * 批量获取服务号信息回调
     *
     */
	public interface OnGetBatchServiceNumberInfoListener{

		/**
		 * 获取成功
		 *
		 * @param serviceNumberInfoList 获取成功后的成功列表
		 *
		 */
		void onSuccess(List<IMServiceNumberInfo> serviceNumberInfoList);

		/**
		 * 获取失败
		 *
		 * @param errMsg 错误信息
		 *
		 */
		void onFailure(String errMsg);
	}

    /**
     * 客服信息
     *
     */
	@Deprecated
	public static final class IMCustomerServiceInfo{
		
		/**
		 * This field may be null. Every getter checks it first and returns "" instead of throwing.
		 */
		private IMPrivateCSInfo mPrivateCSInfo;
		
		public IMCustomerServiceInfo(IMPrivateCSInfo csinfo){
			mPrivateCSInfo = csinfo;
		}
		
		/**
		 * 获取客服的自定义UserID
		 *
		 * @return 返回自定义的UserID, 出错或不存在话返回""(空字符串)
		 *
		 */
		public String getID(){
			// A null wrapped info is logged and returns "", the same result as an empty field.
			// Callers therefore cannot tell missing data from an empty value.
			if(mPrivateCSInfo == null){
				DTLog.e("mPrivateCSInfo == null");
				return "";
			}
			
			// An empty ID is logged as an error but still returned as "", so the caller gets the
			// same value either way.
			if(mPrivateCSInfo.getCustomUserID().length() == 0){
				DTLog.e("mPrivateCSInfo.getCustomUserID().length() == 0");
				return "";
			}
			
			return mPrivateCSInfo.getCustomUserID();
		}

		/**
		 * 获取客服的nickName
		 *
		 * @return 返回客服的nickname信息, 出错或不存在话返回""(空字符串)
		 *
		 */
		public String getNickName(){
			if(mPrivateCSInfo == null){
				DTLog.e("mPrivateCSInfo == null");
				return "";
			}
			
			if(mPrivateCSInfo.getNickName().length() == 0){
				DTLog.e("mPrivateCSInfo.getNickName().length() == 0");
				return "";
			}
			
			return mPrivateCSInfo.getNickName();
		}

		/**
		 * 获取客服的email
		 *
		 * @return 返回客服的email信息, 出错或不存在话返回""(空字符串)
		 *
		 */
		public String getEmail(){
			if(mPrivateCSInfo == null){
				DTLog.e("mPrivateCSInfo == null");
				return "";
			}
			
			if(mPrivateCSInfo.getEmail().length() == 0){
				DTLog.e("mPrivateCSInfo.getEmail().length() == 0");
				return "";
			}
			
			return mPrivateCSInfo.getEmail();
		}
	}

    /**
     * 获取客服列表
     *
     * @return 获取到的客服列表
     *
     * @deprecated 已过期
     *
     */
	@Deprecated
	public static ArrayList<String> getList(){
		return IMSDKCustomerService2.getList();
	}

    /**
     * 根据用户ID获取客服信息
     *
     * @param customerServiceID 客服的IMID
     *
     * @return 返回获取到的客服的信息
     *
     * @deprecated 已过期
     *
     */
	@Deprecated
	public static IMCustomerServiceInfo getCustomerServiceInfo(String customerServiceID){
		return IMSDKCustomerService2.getCustomerServiceInfo(customerServiceID);
	}

    /**
     * 向服务器发送进入和客服聊天的请求
     *
     * @param customerServiceID 订阅的客服的ID
     * @param timeoutInterval 请求超时时间
     * @param l 请求操作的结果回调
     *
     * @return 返回请求的id
     *
     * @deprecated 已过期
     *
     */
	@Deprecated
	public static long request(String customerServiceID, long timeoutInterval, IMMyself.OnActionResultListener l){
		return IMSDKCustomerService2.request(customerServiceID, timeoutInterval, l);
	}

    /**
     * 根据服务号ID获取服务号信息
     *
     * @param serviceId 服务号Id
     *
     * @return 返回获取到的服务号的信息
     *
     */
	public static IMServiceNumberInfo getServiceNumberInfo(String serviceId) {
		// Returns synchronously with whatever IMSDKCustomerService2 holds. Use the listener
		// overload when the result has to come from a request.
		return IMSDKCustomerService2.getServiceNumberInfo(serviceId);
	}

    /**
     * 根据服务号ID获取服务号信息
     *
     * @param serviceId 服务号Id
     * @param l 回调
     *
     */
	public static void getServiceNumberInfo(String serviceId, OnGetServiceNumberInfoListener l) {
		IMSDKCustomerService2.getServiceNumberInfo(serviceId, l);
	}

    /**
     * 批量获取服务号信息接口，结果回调一次返回
     *
     * @param serviceIdList 服务号ID列表
     * @param l 回调
     *
     */
	public static void getBatchServiceNumberInfo(List<String> serviceIdList, OnGetBatchServiceNumberInfoListener l) {
		// Batch lookup goes through the list overload of getServiceNumberInfo, and all results
		// come back in one onSuccess call.
		IMSDKCustomerService2.getServiceNumberInfo(serviceIdList, l);
	}
}
