/*
 * Holds the process-wide login status of the current user and drives loading of that user's data
 * after login. checkInitAllAndRetry starts one request for each module that is not yet loaded:
 * custom info, groups, relations, app info, and photo with nickname. A per-module in-progress flag
 * keeps two requests for the same module from running at once. Each completion or failure callback
 * calls checkInitAllAndRetry again, and when the four core modules are done mAllInited is set
 * once. Every instance also runs a heartbeat that reschedules itself. While logged in, each
 * heartbeat sends a heartbeat command and re-runs checkInitAllAndRetry, so unfinished modules keep
 * being retried.
 */
package am.imsdk.model;

import am.dtlib.model.a.base.DTAppEnv;
import am.dtlib.model.c.socket.DTCmd;
import am.imsdk.a2.IMSDK2;
import am.imsdk.a2.IMSDKMainPhoto2;
import am.imsdk.aacmd.user.IMCmdUserHeartbeat;
import am.imsdk.action.IMAction;
import am.imsdk.action.IMActionAppInfoInit;
import am.imsdk.action.IMActionUserRequestCustomUserInfo;
import am.imsdk.action.IMActionsMgr;
import am.imsdk.action.relation.IMActionRelationInit;
import am.imsdk.action.team.IMActionTeamInit;
import am.imsdk.model.amim.IMUserMsgsMgr;
import am.imsdk.model.amimteam.IMTeamMsgsMgr;
import am.imsdk.model.im.IMPrivateRecentContacts;
import am.imsdk.model.im.IMUserMsgHistoriesMgr;
import am.imsdk.model.imteam.IMPrivateRecentGroups;
import am.imsdk.model.imteam.IMTeamMsgHistoriesMgr;
import am.imsdk.model.userinfo.IMPrivateUserInfo;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.model.userslist.IMPrivateBlacklistMgr;
import am.imsdk.model.userslist.IMPrivateFriendsMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import android.graphics.Bitmap;
import android.util.Log;

import imsdk.data.IMMyself;
import imsdk.data.mainphoto.IMSDKMainPhoto;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IM 自己信息类
 */
public final class IMPrivateMyself {

	private IMMyself.LoginStatus mLoginStatus = IMMyself.LoginStatus.None; // 登录状态枚举变量
	
	private boolean mAutoLogin = true; // 是否自动登录
	
	// 是否初始化了用户的自定义信息
	private boolean mCustomUserInfoInited = false;

	// 是否初始化分组成功
	private boolean mGroupInfoInited = false;

	// 是否初始化盆友和黑名单成功
	private boolean mRelationsInited = false;

	// 是否初始化app信息
	private boolean mAppInfoInited = false;

	// 是否初始化头像
	private boolean mMainPhotoInited = false;

	// 是否初始化昵称
	private boolean mNicknameInited = false;

	// 是否初始化客服
	private boolean mCustomerServiceInited = false;

	// 是否初始化全部数据
	private boolean mAllInited; 
	
	/**
	 * Counts consecutive heartbeat failures. A successful reply resets it to 0, and a re-login is
	 * requested only while it is below 3.
	 */
	private int heartbeatRepeat = 0; // 心跳重试次数
	
	/**
	 * Set by checkInitAllAndRetry before it calls initCustomUserInfo, and cleared by that
	 * request's callbacks.
	 */
	private boolean mCustomUserInfoIniteding = false;

	/**
	 * 是否正在初始化分组信息
	 */
	private boolean mGroupInfoIniteding = false;

	/**
	 * 是否正在初始化关系信息
	 */
	private boolean mRelationsIniteding = false;

	/**
	 * 是否正在初始化关于模块
	 */
	private boolean mAppInfoIniteding = false;

	/**
	 * 是否正在初始化主头像和昵称信息
	 */
	private boolean mMainPhotoAndNicknameIniteding = false;
	
	/**
	 * 是否正在初始化客服信息信息
	 */
	private boolean mCustomerServiceIniteding = false;
	
	/**
	 * 初始化失败重试的次数，达到 3 次后不再进行重试
	 */
	private int mInitBeginTimes = 0;

	/**
	 * Double-checked locking on this volatile field; newInstance swaps it under the same lock.
	 */
	private static volatile IMPrivateMyself sSingleton = null;

	/**
	 * 获取 IMPrivateMyself 单例
	 */
	public static IMPrivateMyself getInstance() {
		if (sSingleton == null) {
			synchronized (IMPrivateMyself.class) {
				if (sSingleton == null)
					sSingleton = new IMPrivateMyself();
			}
		}
		
		if (sSingleton == null) {
			DTLog.e("sSingleton == null");
		}

		return sSingleton;
	}

	/**
	 * 重新创建 IMPrivateMyself 单例
	 */
	public static void newInstance() {
		synchronized (IMPrivateMyself.class) {
			// 被替换的实例不再心跳
			if (sSingleton != null) {
				// Without removing the observer and cancelling the pending runnable, the replaced
				// instance would keep heartbeating alongside the new one.
				DTNotificationCenter.getInstance().removeObserver("heartbeat", sSingleton.mHeartbeatObserver);
				DTAppEnv.cancelPreviousPerformRequest(sSingleton.mHeartbeatRunnable);
			}
			sSingleton = new IMPrivateMyself();
		}
	}

	private IMPrivateMyself() {
		// Field initializers run before the constructor body, so mHeartbeatRunnable already exists
		// here. The call schedules the first delayed heartbeat even while logged out.
		heartbeat();
		/**
		 * 添加心跳观察者
		 */
		mHeartbeatObserver = new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				heartbeat();
			}
		};
		// Lets a "heartbeat" notification trigger an immediate heartbeat, which also restarts the
		// delay.
		DTNotificationCenter.getInstance().addObserver("heartbeat", mHeartbeatObserver);
	}

	/**
	 * 心跳观察者，实例被替换时移除
	 */
	private Observer mHeartbeatObserver;

	/**
	 * 设置是否自动登录
	 * @param autoLogin 是否自动登录
	 */
	public void setAutoLogin(boolean autoLogin) {
		mAutoLogin = autoLogin;
	}

	/**
	 * 获取是否自动登录状态
	 */
	public boolean getAutoLogin() {
		return mAutoLogin;
	}

	/**
	 * 返回是否初始化了用户自定义信息
	 */
	public boolean getCustomUserInfoInited() {
		// The flag counts only while logged in, so after a logout this reports false even if the
		// data was loaded.
		return mCustomUserInfoInited && IMPrivateMyself.getInstance().getLoginStatus() == 
				IMMyself.LoginStatus.Logined;
	}

	/**
	 * 返回是否已经初始化了 APP 信息
	 */
	public boolean getAppInfoInited() {
		return mAppInfoInited && IMPrivateMyself.getInstance().getLoginStatus() == 
				IMMyself.LoginStatus.Logined;
	}

	/**
	 * 设置是否初始化 APP 信息
	 */
	public void setAppInfoInited(boolean appInfoInited) {
		mAppInfoInited = appInfoInited;
	}

	/**
	 * 是否初始化好友和黑名单
	 */
	public boolean getRelationsInited() {
		return mRelationsInited && IMPrivateMyself.getInstance().getLoginStatus() == 
				IMMyself.LoginStatus.Logined;
	}

	/**
	 * 设置是否初始化用户自定义信息
	 * @param customUserInfoInited 是否初始化用户自定义信息
	 */
	public void setCustomUserInfoInited(boolean customUserInfoInited) {
		mCustomUserInfoInited = customUserInfoInited;
	}

	/**
	 * 设置是否初始化好友和黑名单
	 * @param relationsInited 是否初始化好友和黑名单
	 */
	public void setRelationsInited(boolean relationsInited) {
		mRelationsInited = relationsInited;
	}

	/**
	 * 设置是否初始化客服
	 * @param mCustomerServiceInited
	 */
	public void setCustomerServiceInited(boolean mCustomerServiceInited) {
		this.mCustomerServiceInited = mCustomerServiceInited;
	}

	/**
	 * 客服是否初始化
	 */
	public boolean getCustomerServiceInited() {
		return mCustomerServiceInited;
	}

	/**
	 * 返回是否全部初始化完成
	 */
	public boolean getAllInited() {
		// Main photo, nickname and customer service do not take part; only these four flags decide
		// full initialization.
		return mCustomUserInfoInited && mGroupInfoInited && mRelationsInited && mAppInfoInited;
	}
	
	/**
	 * 重新初始化记录用户信息的类
	 */
	public void reinit(){
		DTLog.d("reinit");
		
		// Nothing is rebuilt while there is no custom user ID.
		if(IMMyself.getCustomUserID().length() == 0) {
			return;
		}
		
		// The new IMPrivateMyself starts with login status None and all flags false, and no
		// login-status notification is posted for this reset. This object stops heartbeating.
		newInstance();
		IMPrivateAroundUsers.newInstance();
		IMPrivateFriendsMgr.newInstance();
		IMPrivateBlacklistMgr.newInstance();
		IMUserMsgsMgr.newInstance();
		IMPrivateRecentContacts.newInstance();
		IMPrivateRecentGroups.newInstance();
		IMTeamMsgsMgr.newInstance();
		IMUserMsgHistoriesMgr.newInstance();
		IMTeamMsgHistoriesMgr.newInstance();
		
		// Runs after the managers are recreated so actions are bound to the UID of the user now
		// logged in.
		IMActionsMgr.getInstance().setUID(IMUsersMgr.getInstance().getMySelfUID());
	}

	/**
	 * 初始化用户自定义信息
	 */
	private void initCustomUserInfo() {
		if(mCustomUserInfoInited) {
			DTLog.i("mCustomUserInfoInited=true");
			return;
		}
		
		IMActionUserRequestCustomUserInfo action = new IMActionUserRequestCustomUserInfo();

		action.mOnActionFailedListener = new IMAction.OnActionFailedListener() {
			@Override
			public void onActionFailed(String errorMsg) {
				mCustomUserInfoInited = false;
				mCustomUserInfoIniteding = false;
				DTLog.w("======initCustomUserInfo faild:" + errorMsg);
				if(mInitBeginTimes < 3) {
					mInitBeginTimes++;
					checkInitAllAndRetry();
				}
			}
		};
		
		action.mOnActionDoneEndListener = new IMAction.OnActionDoneEndListener() {
			@Override
			public void onActionDoneEnd() {
				mCustomUserInfoIniteding = false;
				// The notification is posted only on the first success, so a repeated completion
				// does not announce again.
				if(mCustomUserInfoInited == false) {
					mCustomUserInfoInited = true;
					DTNotificationCenter.getInstance().postNotification("CustomUserInfoInitialized");
				}
				checkInitAllAndRetry();
			}
		};
		// Time limit for this request is 20; the group request below allows 50.
		action.mTimeoutInterval = 20;
		action.mCustomUserID = IMUsersMgr.getInstance().getMySelfCustomUserID();
		
		action.begin();
	}

	/**
	 * 初始化分组
	 */
	private void initGroup() {
		DTLog.d("===========initGroup");
		if(mGroupInfoInited) {
			DTLog.d("mGroupInfoInited=true");
			return;
		}
		Log.i("imsdk", "=====initGroup");
		IMActionTeamInit teamInit = new IMActionTeamInit();
		teamInit.mTimeoutInterval = 50;
		/**
		 * 初始化群失败
		 */
		teamInit.mOnActionFailedListener = new IMAction.OnActionFailedListener(){
			@Override
			public void onActionFailed(String errorMsg) {
				mGroupInfoInited = false;
				mGroupInfoIniteding = false;
				if(mInitBeginTimes < 3) {
					mInitBeginTimes++;
					checkInitAllAndRetry();
				}
				DTLog.w("======IMActionTeamInit failed:" + errorMsg);
			}
		};
		
		/**
		 * 初始化群成功
		 */
		teamInit.mOnActionDoneEndListener = new IMAction.OnActionDoneEndListener(){
			@Override
			public void onActionDoneEnd() {
				DTLog.d("======IMActionTeamInit success");
				// The notification is posted before checkInitAllAndRetry so listeners learn of
				// groups before a possible all-inited transition.
				mGroupInfoInited = true;
				mGroupInfoIniteding = false;
				DTNotificationCenter.getInstance().postNotification("GroupInitialized");
				checkInitAllAndRetry();
			}
		};
		
		teamInit.begin();
	}

	/**
	 * 初始化好友和黑名单
	 */
	private void initRelations() {
		if(mRelationsInited) {
			DTLog.e("mRelationsInited=true");
			return;
		}
		
		Log.i("imsdk", "=====initRelations");
		IMActionRelationInit action = new IMActionRelationInit();
		
		/**
		 * 初始化好友信息和黑名单信息失败
		 */
		action.mOnActionFailedListener = new IMAction.OnActionFailedListener(){
			@Override
			public void onActionFailed(String errorMsg) {
				mRelationsInited = false;
				mRelationsIniteding = false;
				if(mInitBeginTimes < 3) {
					mInitBeginTimes++;
					checkInitAllAndRetry();
				}
				DTLog.w("======IMActionRelationInit faild:" + errorMsg);
			}
		};
		
		/**
		 * 初始化好友信息和黑名单信息成功
		 */
		action.mOnActionDoneEndListener = new IMAction.OnActionDoneEndListener(){
			@Override
			public void onActionDoneEnd() {
				DTLog.d("======IMActionRelationInit success");
				mRelationsInited = true;
				mRelationsIniteding = false;
				// Observers must listen for this exact spelling.
				DTNotificationCenter.getInstance().postNotification("RelationsInitialzed");
				checkInitAllAndRetry();
			}
		};
		action.begin();
	}
	
	/**
	 * 客服登陆初始化
	 */
	public void onCustomerServiceLoginInit() {
		mCustomerServiceInited = true;
	}

	/**
	 * 用户登录初始化
	 */
	public void onUserLoginInit() {
		DTLog.d("===========onUserLoginInit");
		// In-progress flags and mAllInited are left as they are, so a module whose request is
		// still running is not requested a second time.
		mCustomUserInfoInited = false;
		mGroupInfoInited = false;
		mRelationsInited = false;
		mAppInfoInited = false;
		mMainPhotoInited = false;
		mNicknameInited = false;
		
		checkInitAllAndRetry();
	}

	/**
	 * 注册初始化
	 */
	public void onUserRegisterInit() {
		// Registration marks every module done without any request, so checkAllInitedStatus sets
		// mAllInited and starts a heartbeat at once.
		mCustomUserInfoInited = true;
		mGroupInfoInited = true;
		mRelationsInited = true;
		mAppInfoInited = true;
		mMainPhotoInited = true;
		mNicknameInited = true;
		
		checkAllInitedStatus();
	}
	
	/**
	 * 机器人登录初始化
	 */
	public void onMachineLoginInit() {
		DTLog.d("===========onMachineLoginInit");
		// Unlike onUserLoginInit, no flags are cleared, so only modules not yet loaded are
		// requested.
		checkInitAllAndRetry();
	}
	
	/**
	 * 通过检查所有数据，看其是否完成，没有完成的则重试。
	 */
	private void checkInitAllAndRetry() {
		// Each block first sets its in-progress flag and then starts the request. The flag
		// therefore stays set until a callback clears it, or until an init method returns early
		// and clears it itself.
		DTLog.i("===========checkInitAllAndRetry ismAllInited=" + mAllInited);
		// 用户信息
		if(mCustomUserInfoInited == false && 
				mCustomUserInfoIniteding == false) {
			mCustomUserInfoIniteding = true;
			
			initCustomUserInfo();
		}
		
		// 群信息
		if(mGroupInfoInited == false && 
				mGroupInfoIniteding == false) {
			mGroupInfoIniteding = true;
			
			initGroup();
		}
		
		// 关系
		if(mRelationsInited == false && 
				mRelationsIniteding == false) {
			mRelationsIniteding = true;
			
			initRelations();
		}
		
		// App 关于信息
		if(mAppInfoInited == false && 
				mAppInfoIniteding == false) {
			mAppInfoIniteding = true;
			
			initAppInfo();
		}
		
		// 用户头像和昵称信息
		if((mMainPhotoInited == false || 
				mNicknameInited == false) && 
				mMainPhotoAndNicknameIniteding == false) {
			mMainPhotoAndNicknameIniteding = true;
			
			initMainPhoto();
		}
		
		// Runs after starting requests, so modules whose flags are already set can complete the
		// all-inited state in this same call.
		checkAllInitedStatus();
	}
	
	/**
	 * 检查用户全部初始化信息状态
	 */
	private void checkAllInitedStatus() {
		if(mAllInited == false && 
				mCustomUserInfoInited == true && 
				mGroupInfoInited == true && 
				mRelationsInited == true && 
				mAppInfoInited == true) {
			// Setting the flag before heartbeat matters. heartbeat calls checkInitAllAndRetry,
			// which comes back here, and the flag stops that loop.
			mAllInited = true;
			heartbeat();
			DTLog.wi("===imsdk all init successful");
		}
	}
	
	/**
	 * 初始化头像
	 */
	private void initMainPhoto() {
		if(mMainPhotoInited == true) {
			DTLog.w("mMainPhotoInited=true");
			return;
		}
		
		// Clearing the in-progress flag lets the next check, for example the next heartbeat, try
		// again after login.
		if(isLogined() == false) {
			DTLog.e("!isLogined()");
			mMainPhotoAndNicknameIniteding = false;
			return;
		}
		
		IMPrivateUserInfo userInfo = IMUsersMgr.getInstance().getMySelfUserInfo();
		if (userInfo != null) {
			// A cached photo file ID or nickname is enough to mark both modules done without a
			// network request. Both flags are then true, so the in-progress flag is no longer
			// consulted.
			if (userInfo.getMainPhotoFileID().length() > 0
					|| userInfo.getNickname().length() > 0) {
				mMainPhotoInited = true;
				DTNotificationCenter.getInstance().postNotification(
						"MainPhotoModuleInitialized");
				
				mNicknameInited = true;
				DTNotificationCenter.getInstance().postNotification(
						"NicknameModuleInitialized");
				return;
			}
		}

		IMSDKMainPhoto2.request(IMMyself.getCustomUserID(), 20,
				new IMSDKMainPhoto.OnBitmapRequestProgressListener() {
					@Override
					public void onProgress(double progress) {
					}

					@Override
					public void onSuccess(Bitmap mainPhoto, byte[] imageBuffer) {
						mMainPhotoAndNicknameIniteding = false;
						// Another path may already have marked the photo done; then no
						// notification is repeated and no further check is started.
						if(mMainPhotoInited == true) {
							return;
						}
						
						mMainPhotoInited = true;
						DTNotificationCenter.getInstance().postNotification(
								"MainPhotoModuleInitialized");
						
						mNicknameInited = true;
						DTNotificationCenter.getInstance().postNotification(
								"NicknameModuleInitialized");
						checkInitAllAndRetry();
					}

					@Override
					public void onFailure(String errorMessage) {
						mMainPhotoAndNicknameIniteding = false;
						// mInitBeginTimes is shared by all modules, so three failures in total end
						// retries driven by callbacks. Heartbeats still call checkInitAllAndRetry
						// while logged in.
						if(mInitBeginTimes < 3) {
							mInitBeginTimes++;
							checkInitAllAndRetry();
						}
					}
				});
	}
	
	/**
	 * 初始化 APP 信息，并设置其状态
	 */
	private void initAppInfo() {
		if (mAppInfoInited == true) {
			DTLog.i("mAppInfoInited=true");
			return;
		}
		
		// This return leaves mAppInfoIniteding set, so this instance does not request app info
		// again, and mAllInited cannot become true.
		if (IMMyself.getAppKey().length() == 0) { // 如果没有 APPKEY，就不在获取APP信息
			DTLog.e("IMMyself.getAppKey().length() == 0");
			return;
		}
		
		IMActionAppInfoInit action = new IMActionAppInfoInit();
		// App info uses the failed-end listener, while the other modules use
		// mOnActionFailedListener.
		action.mOnActionFailedEndListener = new IMAction.OnActionFailedEndListener() {
			@Override
			public void onActionFailedEnd(String errorMsg) {
				mAppInfoInited = false;
				mAppInfoIniteding = false;
				if(mInitBeginTimes < 3) {
					mInitBeginTimes++;
					checkInitAllAndRetry();
				}
				DTLog.w("===initAppInfo onActionFailedEnd : " + errorMsg);
			}
		};
		
		action.mOnActionDoneEndListener = new IMAction.OnActionDoneEndListener() {
			@Override
			public void onActionDoneEnd() {
				mAppInfoInited = true;
				mAppInfoIniteding = false;
				// Completion of app info is announced under the name "CustomerServiceInited".
				DTNotificationCenter.getInstance().postNotification("CustomerServiceInited");
				checkInitAllAndRetry();
			}
		};
		action.begin();
	}
	
	/**
	 * 是否初始化群信息
	 */
	public boolean getGroupInfoInited() {
		return mGroupInfoInited && mLoginStatus == IMMyself.LoginStatus.Logined;
	}
	
	/**
	 * 设置是否初始化群信息
	 * @param groupInfoInited 是否初始化群信息
	 */
	public void setGroupInfoInited(boolean groupInfoInited) {
		mGroupInfoInited = groupInfoInited;
	}
	
	/**
	 * 设置登录状态并发送通知
	 * 
	 * @param loginStatus
	 *            IM 登录状态枚举变量
	 */
	public void setLoginStatus(IMMyself.LoginStatus loginStatus) {
		// Setting the same status again posts nothing.
		if (mLoginStatus == loginStatus) {
			return;
		}

		IMMyself.LoginStatus oldLoginStatus = mLoginStatus;
		mLoginStatus = loginStatus;
		// The notification carries the previous status; observers read the new one from
		// getLoginStatus.
		DTNotificationCenter.getInstance().postNotification("IMLoginStatusUpdated", oldLoginStatus);
		DTLog.d("newLoginStatus:" + mLoginStatus);
	}

	/**
	 * 获取当前登录状态
	 */
	public IMMyself.LoginStatus getLoginStatus() {
		return mLoginStatus;
	}
	
	/**
	 * 是否登录
	 */
	public boolean isLogined() {
		return mLoginStatus == IMMyself.LoginStatus.Logined;
	}
	
	/**
	 * 心跳命令运行任务对象
	 */
	private Runnable mHeartbeatRunnable = new Runnable() {
		@Override
		public void run() {
			heartbeat();
		}
	};
	
	/**
	 * 心跳
	 */
	private void heartbeat() {
		// When not logged in, no command is sent, but the heartbeat is still rescheduled below.
		if(mLoginStatus == IMMyself.LoginStatus.Logined) {
			IMCmdUserHeartbeat cmd = new IMCmdUserHeartbeat();
			cmd.mOnCommonFailedListener = new DTCmd.OnCommonFailedListener() {
				@Override
				public void onCommonFailed(DTCmd.FailedType type, long errno,
						JSONObject rootJSONObject) throws JSONException {
					// The first two consecutive failures each trigger IMSDK2.retryLogin. Later
					// failures only increase the counter until a reply resets it.
					heartbeatRepeat++;
					if(heartbeatRepeat < 3) {
						IMSDK2.retryLogin();
					}
				}
			};
			
			cmd.mOnRecvEndListener = new DTCmd.OnRecvEndListener() {
				@Override
				public void onRecvEnd(JSONObject rootJSONObject)
						throws JSONException {
					heartbeatRepeat = 0;
				}
			};
			cmd.send();
			DTLog.d("===========heartbeat");
			// Every heartbeat while logged in retries any module not yet loaded, even after
			// mInitBeginTimes has reached 3.
			checkInitAllAndRetry();
		}
		// Cancelling first keeps at most one pending heartbeat, so calls from the constructor, the
		// observer and checkAllInitedStatus do not stack into several timers.
		DTAppEnv.cancelPreviousPerformRequest(mHeartbeatRunnable);
		DTAppEnv.performAfterDelayOnUIThread(60, mHeartbeatRunnable);
	}
}
