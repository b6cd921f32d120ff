/*
 * Reads customer-service accounts and service numbers from their managers and starts server
 * actions to fetch them. Unlike the other modules, it keeps no last error: failures go only to
 * listeners, and bad input is reported through a post to DTAppEnv's handler. The single
 * service-number fetch is routed through the batch fetch. Readiness comes from IMPrivateMyself's
 * app-info flag, and the "CustomerServiceInited" notification is passed on to one stored listener.
 */
package am.imsdk.a2;

import am.dtlib.model.a.base.DTAppEnv;
import am.imsdk.action.IMAction;
import am.imsdk.action.IMActionUserRequestCustomerServiceInfo;
import am.imsdk.action.servicenumber.IMActionGetServiceInfo;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.kefu.IMCustomerServiceMgr;
import am.imsdk.model.kefu.IMPrivateCSInfo;
import am.imsdk.model.servicenumber.IMServiceNumberMgr;
import am.imsdk.model.servicenumber.IMServiceNumberModel;
import am.imsdk.t.DTNotificationCenter;

import imsdk.data.IMMyself;
import imsdk.data.customerservice.IMSDKCustomerService;
import imsdk.data.customerservice.IMServiceNumberInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Static engine behind IMSDKCustomerService: customer-service accounts (UID low nibble 6, kept by
 * IMCustomerServiceMgr) and service numbers (low nibble 8, kept by IMServiceNumberMgr).
 */
@SuppressWarnings("deprecation")
public final class IMSDKCustomerService2 {
	
	/**
	 * The app info (with the app's customer-service account) is loaded after login.
	 */
	public static boolean isInitialized() {
		// Only IMPrivateMyself's flag is read; this class keeps no readiness state of its own.
		return IMPrivateMyself.getInstance().getAppInfoInited();
	}
	
	public static void setOnInitializedListener(IMMyself.OnInitializedListener l) {
		// One slot: a new listener replaces the old one, and null clears it.
		sOnInitializedListener = l;
	}
	
	/**
	 * The IDs of the customer-service accounts known on this device.
	 */
	public static ArrayList<String> getList() {
		ArrayList<String> result = new ArrayList<String>();
		for(IMPrivateCSInfo info : IMCustomerServiceMgr.getInstance().getCSInfosList()) {
			// Entries whose custom user ID is empty are left out of the result.
			if(info.getCustomUserID().length() > 0) {
				result.add(info.getCustomUserID());
			}
		}
		return result;
	}
	
	/**
	 * null for an illegal ID; for an ID not known here, an info whose getters give "".
	 */
	public static IMSDKCustomerService.IMCustomerServiceInfo getCustomerServiceInfo(String customerServiceID) {
		if(! IMParamJudge.isCustomerServiceIDLegal(customerServiceID)) {
			return null;
		}
		// The UID is not checked here; an unknown ID still yields an info object.
		long uid = IMCustomerServiceMgr.getInstance().getUID(customerServiceID);
		return new IMSDKCustomerService.IMCustomerServiceInfo(IMCustomerServiceMgr.getInstance().getCSInfo(uid));
	}
	
	/**
	 * Fetches the account's details (11004); the listener's result is then
	 * getCustomerServiceInfo(customerServiceID). Returns the start time in seconds.
	 */
	public static long request(final String customerServiceID, long timeoutInterval,
			final IMMyself.OnActionResultListener l) {
		// Seconds since the epoch; also set as the action's mBeginTime and returned on every path.
		final long actionTime = System.currentTimeMillis() / 1000;
		if(! IMParamJudge.isCustomerServiceIDLegal(customerServiceID)) {
			// Copied into a final local because the posted runnable reads it later.
			final String error = IMParamJudge.getLastError();
			if(l != null) {
				DTAppEnv.getHandler().post(new Runnable() {
					public void run() {
						l.onFailure(error);
					}
				});
			}
			return actionTime;
		}
		
		IMActionUserRequestCustomerServiceInfo action = new IMActionUserRequestCustomerServiceInfo();
		action.mAppKey = IMMyself.getAppKey();
		action.mCustomerServiceID = customerServiceID;
		action.mOnActionDoneEndListener = new IMAction.OnActionDoneEndListener() {
			@Override
			public void onActionDoneEnd() {
				if(l != null) {
					// The result is read from the manager again once the action has updated it.
					l.onSuccess(getCustomerServiceInfo(customerServiceID));
				}
			}
		};
		action.mOnActionFailedEndListener = new IMAction.OnActionFailedEndListener() {
			@Override
			public void onActionFailedEnd(String error) {
				if(l != null) {
					l.onFailure(error);
				}
			}
		};
		// A non-positive timeout keeps the action's default.
		if(timeoutInterval > 0) {
			action.mTimeoutInterval = timeoutInterval;
		}
		action.mBeginTime = actionTime;
		action.begin();
		return actionTime;
	}
	
	/**
	 * What this device knows of the service number; null when nothing is known.
	 */
	public static IMServiceNumberInfo getServiceNumberInfo(String serviceId) {
		// Service IDs are checked with the same rule as custom user IDs.
		if(! IMParamJudge.isCustomUserIDLegal(serviceId)) {
			return null;
		}
		long uid = IMServiceNumberMgr.getInstance().getUID(serviceId);
		if(uid == 0) {
			return null;
		}
		IMServiceNumberModel model = IMServiceNumberMgr.getInstance().getServiceNumberInfo(uid);
		// A model without a service ID is treated the same as an unknown one.
		if(model == null || model.getServiceId() == null || model.getServiceId().length() == 0) {
			return null;
		}
		// The model's fields are copied into a new public info object instead of handing out the
		// manager's model.
		IMServiceNumberInfo info = new IMServiceNumberInfo();
		info.setUid(model.getUID());
		info.setServiceId(model.getServiceId());
		info.setServiceName(model.getServiceName());
		info.setServiceFileID(model.getServiceFileID());
		info.setServiceDesc(model.getServiceDesc());
		return info;
	}
	
	/**
	 * Fetches the service number's info from the server.
	 */
	public static void getServiceNumberInfo(String serviceId,
			final IMSDKCustomerService.OnGetServiceNumberInfoListener l) {
		List<String> serviceIdList = new ArrayList<String>();
		serviceIdList.add(serviceId);
		// The single ID goes through the batch fetch; an empty result becomes a failure, and
		// otherwise the first entry is the answer.
		getServiceNumberInfo(serviceIdList, new IMSDKCustomerService.OnGetBatchServiceNumberInfoListener() {
			@Override
			public void onSuccess(List<IMServiceNumberInfo> serviceNumberInfoList) {
				if(l == null) {
					return;
				}
				if(serviceNumberInfoList.size() == 0) {
					l.onFailure("ServiceID don't Exist");
				} else {
					l.onSuccess(serviceNumberInfoList.get(0));
				}
			}
			
			@Override
			public void onFailure(String errMsg) {
				if(l != null) {
					l.onFailure(errMsg);
				}
			}
		});
	}
	
	/**
	 * Fetches the service numbers' info from the server, all in one reply; one unknown ID fails it
	 * all ("ServiceID don't Exist").
	 */
	public static void getServiceNumberInfo(List<String> serviceIdList,
			final IMSDKCustomerService.OnGetBatchServiceNumberInfoListener l) {
		String error = null;
		if(serviceIdList == null || serviceIdList.size() == 0) {
			error = "serviceIdList is empty";
		} else {
			for(String serviceId : serviceIdList) {
				// The scan stops at the first illegal ID, and its error is the one reported.
				if(! IMParamJudge.isCustomUserIDLegal(serviceId)) {
					error = IMParamJudge.getLastError();
					break;
				}
			}
		}
		if(error != null) {
			final String lastError = error;
			if(l != null) {
				DTAppEnv.getHandler().post(new Runnable() {
					public void run() {
						l.onFailure(lastError);
					}
				});
			}
			return;
		}
		
		final IMActionGetServiceInfo action = new IMActionGetServiceInfo();
		for(String serviceId : serviceIdList) {
			action.addServiceID(serviceId);
		}
		action.mOnActionDoneEndListener = new IMAction.OnActionDoneEndListener() {
			@Override
			public void onActionDoneEnd() {
				if(l != null) {
					// The listener gets a new list built from the action's results.
					l.onSuccess(new ArrayList<IMServiceNumberInfo>(action.serviceNumberInfoList));
				}
			}
		};
		action.mOnActionFailedEndListener = new IMAction.OnActionFailedEndListener() {
			@Override
			public void onActionFailedEnd(String error) {
				if(l != null) {
					l.onFailure(error);
				}
			}
		};
		action.begin();
	}
	
	/**
	 * The one listener told of the "CustomerServiceInited" notification.
	 */
	private static IMMyself.OnInitializedListener sOnInitializedListener;
	
	static {
		// IMPrivateMyself posts this when the app info is loaded.
		DTNotificationCenter.getInstance().addObserver("CustomerServiceInited", new Observer() {
			// The notification's argument is not used.
			public void update(Observable o, Object arg) {
				if(sOnInitializedListener != null) {
					sOnInitializedListener.onInitialized();
				}
			}
		});
	}
}
