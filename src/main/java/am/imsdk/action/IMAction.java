/*
 * Base class for multi-step asynchronous SDK tasks. begin registers the action with IMActionsMgr,
 * posts onActionBegan, starts step 1 and arms a timeout that fails the action. Subclasses run each
 * step in onActionStepBegan and move on with nextStep, and stepping past mStepCount finishes the
 * action. done() and done(error) end the action once, notify either a listener or the overridable
 * hook, and unregister it. The shared helpers resolve a custom ID or a UID from the local
 * managers, falling back to a server command whose reply advances the step.
 */
package am.imsdk.action;

import am.dtlib.model.a.base.DTAppEnv;
import am.dtlib.model.c.socket.DTCmd;
import am.imsdk.aacmd.servicenumber.IMCmdGetServiceInfo;
import am.imsdk.aacmd.user.IMCmdUserGetCustomerServiceInfo;
import am.imsdk.aacmd.user.IMCmdUserGetInfo;
import am.imsdk.aacmd.user.IMCmdUserGetUID;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.kefu.IMCustomerServiceMgr;
import am.imsdk.model.servicenumber.IMServiceNumberMgr;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;

import imsdk.data.IMMyself;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class IMAction 
{
	/**
	 * Set by either done variant and never cleared except by begin; every posted step and every
	 * reply handler checks it, so nothing runs after the end.
	 */
	private boolean mIsOver;
	public boolean isOver() {
		return mIsOver;
	}
	
	
	/**
	 * Captured in begin; performStep drops the action if the logged-in UID has since changed.
	 */
	private long mOwnerUID;
	public long getOwnerUID() {
		return mOwnerUID;
	}
	
	
	/**
	 * Any value of zero or less is replaced by 60 in begin before the timeout is scheduled.
	 */
	public long mTimeoutInterval = 10;
	public long mBeginTime;
	private Runnable mTimeoutTask;
	
	
	/**
	 * Subclasses set this in their constructor; beginStep calls done() once the step number
	 * exceeds it.
	 */
	protected int mStepCount = 2;
	private int mCurrentStep = 1;
	protected int getCurrentStep() {
		return mCurrentStep;
	}
	
	public abstract void onActionStepBegan(final int stepNumber);
	public abstract void onActionBegan();
	
	/**
	 * onActionBegan is posted before beginStep(1) posts step 1 to the same handler, so a subclass
	 * can validate in onActionBegan and call done, and the step runnable then sees isOver and does
	 * nothing.
	 */
	public void begin()
	{
		
		DTLog.d("begin " + this.getClass().getSimpleName());
		mIsOver = false;
		
		
		mOwnerUID = IMUsersMgr.getInstance().getMySelfUID();
		
		IMActionsMgr.getInstance().beginAction(this);
		
		// An existing start time is kept, so calling begin again does not reset it.
		if (mBeginTime == 0) {
			
			mBeginTime = System.currentTimeMillis() / 1000;
			
		}
		
		DTAppEnv.getHandler().post(new Runnable() {
			
			@Override
			public void run()
			{
				
				IMAction.this.onActionBegan();
				
			}
			
		});
		
		beginStep(1);
		
		if (mTimeoutInterval <= 0) {
			
			mTimeoutInterval = 60;
			
		}
		
		// The runnable is created once and reused, so cancelPreviousPerformRequest can find and
		// cancel the pending instance.
		if (mTimeoutTask == null) {
			
			mTimeoutTask = new Runnable()
			{
				
				@Override
				public void run()
				{
					
					done("Timeout");
					
				}
			};
			
		}
		
		// Cancelling first means a repeated begin restarts the timer instead of stacking a second
		// timeout.
		DTAppEnv.cancelPreviousPerformRequest(mTimeoutTask);
		DTAppEnv.performAfterDelayOnUIThread(mTimeoutInterval, mTimeoutTask);
		
	}
	
	/**
	 * Example with mStepCount 2: nextStep from step 2 calls beginStep(3), and 3 > 2 calls done()
	 * directly instead of posting a step.
	 */
	protected void beginStep(int stepNumber)
	{
		if (mIsOver) {
			return;
		}
		
		if (mCurrentStep != stepNumber) {
			mCurrentStep = stepNumber;
		}
		
		if (stepNumber > mStepCount) {
			done();
		}else {
			
			DTAppEnv.getHandler().post(new Runnable() {
				
				@Override
				public void run()
				{
					
					// The action may end between posting and running, for example through the
					// timeout, so the check is repeated here.
					if (isOver()) {
						return;
					}
					
					onActionStepBegan(stepNumber);
					
				}
			});
			
		}
		
	}
	
	public void nextStep()
	{
		// The pre-increment updates the field before it is passed, so mCurrentStep already holds
		// the new step.
		beginStep(++ mCurrentStep);
	}
	
	/**
	 * The order matters: the timeout is cancelled, 100 percent progress is reported while the
	 * action is still open, mIsOver is set, then the done listener runs in place of onActionDone,
	 * then the end listener runs, and the action is unregistered last.
	 */
	public void done()
	{
		DTLog.d("done " + this.getClass().getSimpleName());
		DTAppEnv.cancelPreviousPerformRequest(mTimeoutTask);
		if (mIsOver) {
			DTLog.d("already isOver " + this.getClass().getSimpleName());
			return;
		}
		if (mOnActionPartiallyDoneListener != null) {
			mOnActionPartiallyDoneListener.onActionPartiallyDone(100);
		}else {
			onActionPartiallyDone(100);
		}
		
		mIsOver = true;
		
		if (mOnActionDoneListener != null) {
			DTLog.d("mOnActionDoneListener onActionDone " + this.getClass().getSimpleName());
			mOnActionDoneListener.onActionDone();
		}else {
			DTLog.d("onActionDone " + this.getClass().getSimpleName());
			onActionDone();
		}
		if (mOnActionDoneEndListener != null) {
			mOnActionDoneEndListener.onActionDoneEnd();
		}
		IMActionsMgr.getInstance().endAction(this);
		
	}
	
	/**
	 * mIsOver is set before any callback, so a callback that calls done again is ignored. A set
	 * failure listener replaces onActionFailed, and the failed-end listener runs in addition.
	 */
	public void done(final String error)
	{
		DTAppEnv.cancelPreviousPerformRequest(mTimeoutTask);
		if (mIsOver) {
			return;
		}
		mIsOver = true;
		DTLog.d("done " + error);
		DTLog.d("done " + this.getClass().getSimpleName());
		if (mOnActionFailedListener != null)
		{
			mOnActionFailedListener.onActionFailed(error);
		}else {
			onActionFailed(error);
		}
		if (mOnActionFailedEndListener != null) {
			mOnActionFailedEndListener.onActionFailedEnd(error);
		}
		IMActionsMgr.getInstance().endAction(this);
	}
	
	public void doneWithIMSDKError()
	{
		
		done("IMSDK Error");
		
	}
	
	public void doneWithServerError()
	{
		DTLog.w("doneWithServerError!");
		done("IMSDK Server Error");
		
	}
	
	public void doneWithNetworkError() {
		done("Network Error");
	}

	
	public void onActionPartiallyDone(double percentage) {
		
	}
	
	
	/**
	 * Values above 100 are rejected. On the UI thread the progress is reported at once; otherwise
	 * it is posted, and mIsOver is checked when the runnable runs.
	 */
	public void done(final double percentage)
	{
		
		if (percentage > 100) {
			DTLog.e("percentage > 100");
			return;
		}
		if (DTAppEnv.isUIThread()) 
		{
			
			if (mIsOver) {
				
				return;
				
			}
		
			if (mOnActionPartiallyDoneListener != null) {
				mOnActionPartiallyDoneListener.onActionPartiallyDone(percentage);
			}else {
				onActionPartiallyDone(percentage);
			}
			
		}else {
			DTAppEnv.getHandler().post(new Runnable() {
				
				@Override
				public void run()
				{
					
					if (mIsOver) {
						
						return;
						
					}
				
					if (mOnActionPartiallyDoneListener != null) {
						mOnActionPartiallyDoneListener.onActionPartiallyDone(percentage);
					}else {
						onActionPartiallyDone(percentage);
					}
					
				}
			});
		}
	
	}
	public void onActionDone() {
		
	}
	public void onActionFailed(String error) {
		
	}
	
	/**
	 * Looks up a cached custom ID in the manager that matches the UID kind; for example, uid 22
	 * gives 22 & 0xf = 6 and goes to IMCustomerServiceMgr. A cached ID advances at once; otherwise
	 * the fetch's reply advances later.
	 */
	protected void checkBeginGetCustomUserID(long uid)
	{
		
		if (uid == 0)
		{
			DTLog.w("doneWithIMSDKError!");
			doneWithIMSDKError();
			return;
		}
		String customUserID = null;
		
		// the low 4 bits of a uid tell its kind: 6 customer service, 8 service number
		if ((uid & 0xfL) == 6L)
		{
			
			customUserID = IMCustomerServiceMgr.getInstance().getCustomUserID(uid);
			
		}else if ((uid & 0xfL) == 8L) {
			
			customUserID = IMServiceNumberMgr.getInstance().getCustomUserID(uid);
			
		}else {
			
			customUserID = IMUsersMgr.getInstance().getCustomUserID(uid);

		}
		
		if (customUserID == null || customUserID.length() == 0) 
		{
			DTLog.i("==beginGetCustomUserID begin uid="+uid);
			beginGetCustomUserID(uid);
		}else {
			DTLog.i("==checkBeginGetCustomUserID customUserID=" + customUserID+ " uid="+uid);
			
			nextStep();
		}
		

	}
	/**
	 * Sends the kind-specific query for the same UID kinds. A reply calls nextStep, and any
	 * failure is mapped through commonFailedDealWithJudge to an SDK or network error.
	 */
	protected void beginGetCustomUserID(long uid)
	{
		
		if (uid == 0)
		{
			DTLog.w("doneWithIMSDKError!");
			doneWithIMSDKError();
			return;
		}
		
		
		if ((uid & 0xfL) == 6L)
		{

				
				IMCmdUserGetCustomerServiceInfo cmd = new IMCmdUserGetCustomerServiceInfo();
				cmd.mAppKey = IMMyself.getAppKey();
				cmd.addUID(uid);
				cmd.mOnCommonFailedListener = new DTCmd.OnCommonFailedListener()
				{
					
					@Override
					public void onCommonFailed(DTCmd.FailedType type, long errorCode, JSONObject errorJsonObject)
							throws JSONException
					{
						IMAction.this.commonFailedDealWithJudge(type);
						DTLog.w("==IMCmdUserGetCustomerServiceInfo errorCode:" + errorCode + " errorJsonObject:" + errorJsonObject);
					}
				};
				cmd.mOnRecvEndListener = new DTCmd.OnRecvEndListener() {
					
					@Override
					public void onRecvEnd(JSONObject jsonObject) throws JSONException
					{
						if (isOver()) {
							return;
						}
						nextStep();
					}
				};
				
				cmd.send();
				
				
			
		}else if ((uid & 0xfL) == 8L) {
			
			IMCmdGetServiceInfo cmd = new IMCmdGetServiceInfo();
			cmd.addUID(uid);
			cmd.mAppkey = IMMyself.getAppKey();
			cmd.mOnCommonFailedListener = new DTCmd.OnCommonFailedListener()
			{
				
				@Override
				public void onCommonFailed(DTCmd.FailedType type, long errorCode, JSONObject errorJsonObject)
						throws JSONException
				{
					IMAction.this.commonFailedDealWithJudge(type);
					DTLog.w("==IMCmdGetServiceInfo errorCode:" + errorCode + " errorJsonObject:" + errorJsonObject);
				}
			};
			cmd.mOnRecvEndListener = new DTCmd.OnRecvEndListener() {
				
				@Override
				public void onRecvEnd(JSONObject jsonObject) throws JSONException
				{
					nextStep();
				}
			};
			
			cmd.send();
			
			
		}
		else {
			
			IMCmdUserGetInfo cmd = new IMCmdUserGetInfo();
			cmd.addUID(uid);
			// Only the cid property is requested.
			cmd.addProperty("cid");
			cmd.mOnCommonFailedListener = new DTCmd.OnCommonFailedListener()
			{
				
				@Override
				public void onCommonFailed(DTCmd.FailedType type, long errorCode, JSONObject errorJsonObject)
						throws JSONException
				{
					IMAction.this.commonFailedDealWithJudge(type);
					DTLog.w("==IMCmdUserGetInfo errorCode:" + errorCode + " errorJsonObject:" + errorJsonObject);
				}
			};
			cmd.mOnRecvEndListener = new DTCmd.OnRecvEndListener() {
				
				@Override
				public void onRecvEnd(JSONObject jsonObject)
				{
					if (isOver()) {
						return;
					}
					nextStep();
				}
					
				
			};

			cmd.send();
		}
		
	}	
	
	
	/**
	 * Requests only the baseinfo property of the given UID and advances one step when the reply
	 * arrives.
	 */
	protected void beginGetBaseInfo(long uid)
	{
		
		IMCmdUserGetInfo cmd = new IMCmdUserGetInfo();
		cmd.addUID(uid);
		cmd.addProperty("baseinfo");
		cmd.mOnCommonFailedListener = new DTCmd.OnCommonFailedListener()
		{
			
			@Override
			public void onCommonFailed(DTCmd.FailedType type, long errorCode, JSONObject errorJsonObject)
					throws JSONException
			{
				IMAction.this.commonFailedDealWithJudge(type);
			}
		};
		cmd.mOnRecvEndListener = new DTCmd.OnRecvEndListener() {
			
			@Override
			public void onRecvEnd(JSONObject jsonObject)
			{
				if (isOver()) {
					return;
				}
				
				nextStep();
				
			}
				
			
		};

		cmd.send();
		
	}
	
	
	/**
	 * The managers are searched in a fixed order (customer service, service number, then users),
	 * and the first non-zero UID counts as found.
	 */
	protected void checkBeginGetUID(String customUserID)
	{
		
		if (!IMParamJudge.isCustomUserIDLegal(customUserID))
		{
			DTLog.w("doneWithIMSDKError!");
			doneWithIMSDKError();
			return;
		}
	
		
		long uid = 0l;
		
			uid = IMCustomerServiceMgr.getInstance().getUID(customUserID);
			
		if (uid == 0) {
			uid = IMServiceNumberMgr.getInstance().getUID(customUserID);

		}
		if (uid == 0) {
			
				uid = IMUsersMgr.getInstance().getUID(customUserID);
			
		}
		
		
		if (uid != 0) {
			
			nextStep();
			return ;
			
		}
		
		
		beginGetUID(customUserID);
		
		
	}
	
	protected void beginGetUID(String customUserID)
	{
		
		
		if (!IMParamJudge.isCustomUserIDLegal(customUserID)) 
		{
			DTLog.w("doneWithIMSDKError!");
			doneWithIMSDKError();
			return;
		}
		IMCmdUserGetUID cmd = new IMCmdUserGetUID();
		cmd.addCustomUserID(customUserID);
		cmd.mOnCommonFailedListener = new DTCmd.OnCommonFailedListener() {
			
			@Override
			public void onCommonFailed(DTCmd.FailedType type, long errorCode, JSONObject errorJsonObject)
					throws JSONException
			{
				// Error code 102 ends the action with its own message; any other failure is mapped
				// by type.
				if (errorCode == 102) {
					
					done("CustomUserID don't Exist");
					
				}else {
					IMAction.this.commonFailedDealWithJudge(type);
					
				}
				
				
			}
		};
		cmd.mOnRecvEndListener = new DTCmd.OnRecvEndListener() {
			
			@Override
			public void onRecvEnd(JSONObject jsonObject) throws JSONException
			{
				
				nextStep();
				
			}
		};
		
		
		cmd.send();
		
	}
	/**
	 * Does nothing once the action is over. RecvError fails with "IMSDK Error", and every other
	 * failure type fails with "Network Error".
	 */
	protected void commonFailedDealWithJudge(DTCmd.FailedType type)
	{
		if (isOver() ){
			return;
		}
		
		
	
		if (type == DTCmd.FailedType.RecvError)
		{
				DTLog.w("doneWithIMSDKError!");
				doneWithIMSDKError();
			
		}else {
			DTLog.w("doneWithNetworkError");
			doneWithNetworkError();
		}
	
	}
	/**
	 * Unlike the one-argument form, a RecvError with a non-zero code fails with the code and JSON;
	 * for example, code 5 with no JSON gives "errorCode:5;errorJsonObject:null".
	 */
	protected void commonFailedDealWithJudge(DTCmd.FailedType type,long errorCode,JSONObject errorJsonObject)
	{
		
		if (isOver() ){
			return;
		}
		
		
	
		if (type == DTCmd.FailedType.RecvError)
		{
			
			if (errorCode == 0) {
				DTLog.w("doneWithIMSDKError!");
				doneWithIMSDKError();
			}else {
				
				done("errorCode:" + errorCode + ";errorJsonObject:" + (errorJsonObject == null ? "null" : errorJsonObject.toString()));
				
			}
				
			
		}else {
			DTLog.w("doneWithNetworkError");
			doneWithNetworkError();
		}
	
	}
	public interface OnActionDoneListener {
		void onActionDone();
	}
	
	public interface OnActionPartiallyDoneListener {
		void onActionPartiallyDone(double percentage);
	}
	
	public interface OnActionDoneEndListener {
		void onActionDoneEnd();
	}
	
	public interface OnActionFailedListener {
		void onActionFailed(String error);
	}
	
	public interface OnActionFailedEndListener {
		void onActionFailedEnd(String error);
	}
	
	/**
	 * A set done, progress or failure listener is called instead of the matching overridable
	 * method; the two End listeners are called after it.
	 */
	public OnActionDoneListener mOnActionDoneListener;
	public OnActionPartiallyDoneListener mOnActionPartiallyDoneListener;
	public OnActionDoneEndListener mOnActionDoneEndListener;
	public OnActionFailedListener mOnActionFailedListener;
	public OnActionFailedEndListener mOnActionFailedEndListener;
	
	/**
	 * Splits the list into consecutive batches in their original order; for example, five UIDs
	 * with batchSize 2 give [[a,b],[c,d],[e]]. An empty list gives an empty result. batchSize must
	 * be positive, because the % operator throws ArithmeticException for zero.
	 */
	protected List<List<Long>> getBatchList(List<Long> uidlist, int batchSize)
	{
		
		
		
		 List<List<Long>> batchList = new ArrayList<List<Long>>();
				
		 List<Long> binfo = null;

		 for (int i = 0; i < uidlist.size(); i++) 
		 {

		  if (i % batchSize == 0) 
		  {
			  binfo = new ArrayList<Long>();
			   binfo.add(uidlist.get(i));

		  } else {
			   binfo.add(uidlist.get(i));
		  }

		  if (i % batchSize == batchSize - 1) {

		   batchList.add(binfo);

		  } else if (i == (uidlist.size() - 1)) {// 最后一个账号了。但是还没有到batchSize的上限，同样要批量存储
		   batchList.add(binfo);
		  }
		 }
		 
		 return batchList;
		
	}
	/**
	 * Runs the step synchronously rather than posting it. If the logged-in user changed, the
	 * action is only removed from IMActionsMgr, and no done or failed callback fires.
	 */
	public void performStep(int step)
	{
		if (mIsOver) {
			DTLog.e("mIsOver is true");
			return;
		}
		if (step > mStepCount) {
			DTLog.e("step > mStepCount");
			return;
		}
		if (mOwnerUID != IMUsersMgr.getInstance().getMySelfUID()) {
			
			IMActionsMgr.getInstance().endAction(this);
			return;
			
		}
		mCurrentStep = step;
		onActionStepBegan(step);
	}
	

}
