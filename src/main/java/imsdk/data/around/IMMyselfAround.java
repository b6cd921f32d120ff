/*
 * Static entry points for the nearby-users list. update and nextPage each check the shared state
 * kept by IMPrivateAroundUsers, then build an action, stamp it with the start time, relay its done
 * and failed callbacks to the caller's listener and begin it. Both return that start time whatever
 * the outcome. The getters read the same singleton, so they reflect whatever pages the actions
 * have stored so far.
 */
package imsdk.data.around;

import am.dtlib.model.a.base.DTAppEnv;
import am.imsdk.action.IMAction;
import am.imsdk.action.around.IMActionAroundNext;
import am.imsdk.action.around.IMActionAroundUpdate;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateAroundUsers;
import am.imsdk.model.userinfo.IMPrivateUserInfo;
import am.imsdk.model.userinfo.IMUsersMgr;

import imsdk.data.IMMyself;
import imsdk.data.IMUserLocation;

import java.util.ArrayList;

/**
 * 附近的人: users near the device's location (from Android's LocationManager), nearest first and
 * oneself first of all, 28 a page
 */
public final class IMMyselfAround {
	/**
	 * 附近的人的状态
	 */
	public enum State {
		/**
		 * 空闲，可以更新或翻页
		 */
		Normal,
		/**
		 * 正在更新（重新获取第一页）
		 */
		Updating,
		/**
		 * 正在获取下一页
		 */
		Paging,
		/**
		 * 已到最后一页
		 */
		ReachEnd
	}
	
	/**
	 * 获取当前位置并重新获取附近的用户（第一页）
	 * @param timeoutInterval - 超时时间，单位：秒；waiting for a location fix alone can take 10 s,
	 * so 0 or less means 20
	 * @param l - 成功或失败时的事件回调
	 * @return - 开始时间，单位：秒
	 */
	public static long update(long timeoutInterval, final IMMyself.OnActionListener l) {
		// Whole seconds since the epoch, e.g. 1234567 ms gives 1234; the same value is returned
		// and set as the action's begin time.
		final long actionTime = System.currentTimeMillis() / 1000;
		State state = getState();
		// Only a request in flight blocks update; ReachEnd is allowed, so a fresh update can
		// follow the last page.
		if(state == State.Updating || state == State.Paging) {
			// The rejection goes through fail, so the listener hears of it after this method has
			// returned, never inside it.
			fail(l, "附近的人正在更新");
			return actionTime;
		}
		
		IMActionAroundUpdate action = new IMActionAroundUpdate();
		action.mOnActionDoneEndListener = new IMAction.OnActionDoneEndListener() {
			@Override
			public void onActionDoneEnd() {
				if(l != null) {
					l.onSuccess();
				}
			}
		};
		action.mOnActionFailedEndListener = new IMAction.OnActionFailedEndListener() {
			@Override
			public void onActionFailedEnd(String error) {
				// The action leaves its Updating state behind when it fails.
				if(getState() == State.Updating) {
					IMPrivateAroundUsers.getInstance().setState(State.Normal);
				}
				if(l != null) {
					l.onFailure(error);
				}
			}
		};
		action.mTimeoutInterval = timeoutInterval > 0 ? timeoutInterval : 20;
		action.mBeginTime = actionTime;
		action.begin();
		return actionTime;
	}
	
	/**
	 * 获取下一页附近的用户, around the point of the last update
	 * @param timeoutInterval - 超时时间，单位：秒
	 * @param l - 成功或失败时的事件回调
	 * @return - 开始时间，单位：秒
	 */
	public static long nextPage(long timeoutInterval, final IMMyself.OnActionListener l) {
		final long actionTime = System.currentTimeMillis() / 1000;
		State state = getState();
		if(state == State.Updating || state == State.Paging) {
			fail(l, "附近的人正在更新");
			return actionTime;
		}
		// Unlike update, paging is refused once the end has been reached.
		if(state == State.ReachEnd) {
			fail(l, "Reach End");
			return actionTime;
		}
		
		IMActionAroundNext action = new IMActionAroundNext();
		action.mOnActionDoneEndListener = new IMAction.OnActionDoneEndListener() {
			@Override
			public void onActionDoneEnd() {
				if(l != null) {
					l.onSuccess();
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
		// A non-positive timeout leaves the action's own default in place, unlike update, which
		// substitutes 20.
		if(timeoutInterval > 0) {
			action.mTimeoutInterval = timeoutInterval;
		}
		action.mBeginTime = actionTime;
		action.begin();
		return actionTime;
	}
	
	/**
	 * 获取当前状态
	 */
	public static State getState() {
		return IMPrivateAroundUsers.getInstance().getState();
	}
	
	/**
	 * 获取已获取的全部附近的用户ID（所有已获取的页）
	 */
	public static ArrayList<String> getAllUsers() {
		// A copy, so the caller can change the returned list without touching the stored IDs.
		return new ArrayList<String>(IMPrivateAroundUsers.getInstance().getCustomUserIDsList());
	}
	
	/**
	 * 获取用户的坐标
	 * @param customUserID - 用户ID
	 * @return - 用户坐标信息, null when the user is unknown here
	 */
	public static IMUserLocation getUserLocation(String customUserID) {
		if(! IMParamJudge.isCustomUserIDLegal(customUserID)) {
			return null;
		}
		long uid = IMUsersMgr.getInstance().getUID(customUserID);
		// 0 means IMUsersMgr has no UID for this ID, the same sentinel IMUser checks.
		if(uid == 0) {
			return null;
		}
		IMPrivateUserInfo userInfo = IMUsersMgr.getInstance().getUserInfo(uid);
		return userInfo == null ? null : userInfo.getUserLocation();
	}
	
	/**
	 * Reports a rejected request by posting to DTAppEnv's handler; nothing is posted when there is
	 * no listener.
	 */
	private static void fail(final IMMyself.OnActionListener l, final String error) {
		if(l != null) {
			DTAppEnv.getHandler().post(new Runnable() {
				public void run() {
					l.onFailure(error);
				}
			});
		}
	}
}
