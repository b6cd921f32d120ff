/*
 * Shows a dialog during voice recording that animates a voice-level image from volume values
 * posted under the "volumeUpdated" notification. It also switches among loading, recording, cancel
 * and too-short panels. onStart resets the panels, stamps the start time, subscribes the observer
 * and queues MSG_START; the handler then shows the recording panel and starts a MSG_RELOAD_DB loop
 * that redraws the level image every 150 ms from the latest volume. onStop unsubscribes and stops
 * the loop. requestDismiss stamps the end time and, for takes under one second, shows the
 * too-short panel briefly before dismissing.
 */
package imsdk.ui.views;

import am.imsdk.t.DTNotificationCenter;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import imsdk.mm.util.CPResourceUtil;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

public class AudioRecorderDialog extends Dialog {
	
	/**
	 * Receives the message of any exception thrown while MSG_START is being handled.
	 */
	public static interface OnErrorListener {
		public void onError(String message);
	}
	
	private Context mContext;
	
	private ImageView mVoiceLevelImageView;
	/**
	 * Drawable ids for each voice level, indexed by level minus one and filled in the constructor.
	 */
	private int[] mIDs;
	private View mRecordingAnimRootView, mCancelRecordRootView, mRecordingRootView, mLoadingRootView, mTooShortRootView;
	private ImageView mVoiceCancelImageView;
	private OnErrorListener mErrorListener; 
	
	/**
	 * Handler message codes; MSG_RELOAD_DB is also the key that is removed to stop the redraw
	 * loop.
	 */
	private static final int MSG_RELOAD_DB = 1;
	private static final int MSG_START = 2;
	private static final int MSG_STOP = 3;
	private static final int MSG_DISMISS = 4;
	
	/**
	 * Wall-clock stamps set in onStart and requestDismiss; their difference decides the too-short
	 * case.
	 */
	private long mStartTime, mEndTime;
	/**
	 * Holds the dialog only through a weak reference, so queued messages do not keep a closed
	 * dialog alive; each message is dropped once the dialog has been collected.
	 */
	private static class AudioRecorderDialogHandler extends Handler {
		
		private final WeakReference<AudioRecorderDialog> mDialogReference;
		
		public AudioRecorderDialogHandler(AudioRecorderDialog dialog) {
			mDialogReference = new WeakReference<AudioRecorderDialog>(dialog);
		}
		
		@Override
		public void handleMessage(Message msg) {
			if (mDialogReference.get() == null)
				return;
			switch (msg.what) {
			case MSG_START:
				try {
					mDialogReference.get().showRecordingView();
					// Starts the redraw loop; each MSG_RELOAD_DB requeues itself, so one send is
					// enough.
					mDialogReference.get().mHandler.sendEmptyMessage(MSG_RELOAD_DB);
				} catch (Exception e) {
					if (mDialogReference.get().mErrorListener != null)
						mDialogReference.get().mErrorListener.onError(e.getMessage());
				}
				break;
			case MSG_STOP:
				mDialogReference.get().mHandler.removeMessages(MSG_RELOAD_DB);
				break;
			case MSG_DISMISS:
				mDialogReference.get().dismiss();
				break;
			case MSG_RELOAD_DB:
			    // Maps the latest volume to a level and picks that level's image; e.g. with 5
			    // images and volume 70, getLevel returns 3 and mIDs[2] is shown.
			    int level = mDialogReference.get().getLevel(mDialogReference.get().volume);
				
				int resourceID = mDialogReference.get().mIDs[level - 1];
				
				Log.i("test", "level : " + level + " id: " + resourceID);
				// Non-positive ids are skipped, leaving the previous image in place.
				if (resourceID > 0) {
					// setBackground exists only from API 16, so older devices use
					// setBackgroundDrawable.
					if (Build.VERSION.SDK_INT < 16) {
						mDialogReference.get().mVoiceLevelImageView
								.setBackgroundDrawable(mDialogReference.get().mContext.getResources().getDrawable(resourceID));
					} else {
						mDialogReference.get().mVoiceLevelImageView
								.setBackground(mDialogReference.get().mContext.getResources().getDrawable(resourceID));
					}
				}
				// Requeues itself every 150 ms; the loop ends only when MSG_RELOAD_DB is removed
				// from the queue, as onStop and MSG_STOP do.
				mDialogReference.get().mHandler.sendEmptyMessageDelayed(MSG_RELOAD_DB, 150);
				break;
			default:
				break;
			} 
		}
	};
	
	private Handler mHandler = new AudioRecorderDialogHandler(this);
	
	/**
	 * Resolves imageNums drawables named imageName followed by 1 to imageNums; e.g. imageName "x"
	 * with 3 gives "x1", "x2", "x3". getLevel grades only counts 3 to 7, so any other count always
	 * yields level 1.
	 */
	public AudioRecorderDialog(Context context, int theme, String imageName, int imageNums) {
		super(context, theme);
		mContext = context;

		mIDs = new int[imageNums];
		for (int i = 0; i < mIDs.length; i++) {
			mIDs[i] = CPResourceUtil.getDrawableId(mContext, imageName + (i + 1));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run before onStart and the show methods, which use the views looked up here by
		// resource name.
		setContentView(CPResourceUtil.getLayoutId(mContext, "im_voice_rcd_dialog"));
		mVoiceLevelImageView = (ImageView) findViewById(CPResourceUtil.getId(mContext, "voice_rcd_hint_anim"));
		mRecordingAnimRootView = findViewById(CPResourceUtil.getId(mContext, "voice_rcd_hint_anim_area"));
		mCancelRecordRootView = findViewById(CPResourceUtil.getId(mContext, "voice_rcd_hint_cancel_area"));
		mRecordingRootView = findViewById(CPResourceUtil.getId(mContext, "voice_rcd_hint_rcding"));
		mLoadingRootView = findViewById(CPResourceUtil.getId(mContext, "voice_rcd_hint_loading"));
		mTooShortRootView = findViewById(CPResourceUtil.getId(mContext, "voice_rcd_hint_tooshort"));
		mVoiceCancelImageView = (ImageView) findViewById(CPResourceUtil.getId(mContext, "voice_rcd_hint_cancel_icon"));
	}
	
	/**
	 * Latest value from the observer; the default of 10 maps to level 1 for every image count.
	 */
	private int volume = 10;
	private Observer observer = new Observer() {
		
		@Override
		public void update(Observable observable, Object data) {
			// Null or non-Integer payloads are logged and ignored, so the previous volume is kept.
			if (!(data !=null && data instanceof Integer)) {
				Log.e("im", "return data is not int , data=" + data);
				return;
			}
			volume = (Integer) data;
		}
	};
	
	@Override
	protected void onStart() {
		super.onStart();
		mCancelRecordRootView.setVisibility(View.GONE);
		mRecordingAnimRootView.setVisibility(View.VISIBLE);
		mRecordingRootView.setVisibility(View.GONE);
		mTooShortRootView.setVisibility(View.GONE);
		mLoadingRootView.setVisibility(View.VISIBLE);
		
		mStartTime = System.currentTimeMillis();
		// Queues MSG_START, then clears any refresh left queued from an earlier showing; the new
		// loop is queued later, when MSG_START is handled.
		mHandler.sendEmptyMessage(MSG_START);
		mHandler.removeMessages(MSG_RELOAD_DB);
		
		DTNotificationCenter.getInstance().addObserver("volumeUpdated", observer);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// MSG_STOP is queued behind any pending MSG_START, so it removes the refresh that
		// MSG_START posts; the direct removal below stops a loop that is already running.
		mHandler.sendEmptyMessage(MSG_STOP);
		mHandler.removeMessages(MSG_RELOAD_DB);
		DTNotificationCenter.getInstance().removeObserver("volumeUpdated", observer);
	}
	
	public void setOnErrorListener(OnErrorListener listener) {
		mErrorListener = listener;
		
	}
	
	/**
	 * Under one second the too-short panel is shown and the dialog closes 200 ms later; e.g. a
	 * start at 0 ms and an end at 800 ms take the delayed path, while an end at 1500 ms dismisses
	 * at once.
	 */
	public void requestDismiss() {
		mEndTime = System.currentTimeMillis();
		if (mEndTime - mStartTime < 1000) {
			mRecordingRootView.setVisibility(View.GONE);
			mLoadingRootView.setVisibility(View.GONE);
			mTooShortRootView.setVisibility(View.VISIBLE);
			mHandler.sendEmptyMessageDelayed(MSG_DISMISS, 200);
		} else {
			dismiss();
		}
	}
	
	/**
	 * Meaningful only after requestDismiss has set mEndTime for the current take; uses the same
	 * one-second bound.
	 */
	public boolean isTooShort() {
		return mEndTime - mStartTime < 1000;
	}

	/**
	 * Both show methods keep the recording panel visible and switch only between the level
	 * animation and the cancel area.
	 */
	public void showRecordingView() {
		mTooShortRootView.setVisibility(View.GONE);
		mLoadingRootView.setVisibility(View.GONE);
		mRecordingRootView.setVisibility(View.VISIBLE);

		mCancelRecordRootView.setVisibility(View.GONE);
		mRecordingAnimRootView.setVisibility(View.VISIBLE);
	}

	public void showCancelRecordView() {
		mTooShortRootView.setVisibility(View.GONE);
		mLoadingRootView.setVisibility(View.GONE);
		mRecordingRootView.setVisibility(View.VISIBLE);

		mRecordingAnimRootView.setVisibility(View.GONE);
		mCancelRecordRootView.setVisibility(View.VISIBLE);
	}
		
	/**
	 * Grades a volume into 1 to mIDs.length using fixed bands per image count, and anything below
	 * 50 is level 1. E.g. with 4 images, 75 falls in [70, 80) and returns 3; with 7 images, 82
	 * falls in [80, 85) and returns 5.
	 */
	public int getLevel(int splValue) {
		int size = mIDs.length;
		int retlevel = 1;
	     switch (size) {
	     case 3:
	    	 if (splValue >= 50 && splValue < 70) {
	    		 retlevel = 2;
	    	 } else if (splValue >= 70)
	    		 retlevel = 3;
	    	 else
	    		 retlevel = 1;
	    	 
	    	 break;
	     case 4:
	    	 if (splValue >= 50 && splValue < 70) {
	    		 retlevel = 2;
	    	 } else if (splValue >= 70 && splValue < 80) {
	    		 retlevel = 3;
	    	 } else if (splValue >= 80) {
	    		 retlevel = 4;
	    	 } else {
	    		 retlevel = 1;
	    	 }
	    	 break;
	     case 5:
	    	 if (splValue >= 50 && splValue < 65) {
	    		 retlevel = 2;
	    	 } else if (splValue >= 65 && splValue < 75) {
	    		 retlevel = 3;
	    	 } else if (splValue >= 75 && splValue < 85) {
	    		 retlevel = 4;
	    	 } else if (splValue >= 85) {
	    		 retlevel = 5;
	    	 } else {
	    		 retlevel = 1;
	    	 }
	    	 break;
	     case 6:
	    	 if(splValue >= 50 && splValue < 65) {
	    		 retlevel = 2;
	    	 } else if (splValue >= 65 && splValue < 75) {
	    		 retlevel = 3;
	    	 } else if (splValue >= 75 && splValue < 85) {
	    		 retlevel = 4;
	    	 } else if (splValue >= 85 && splValue < 95) {
	    		 retlevel = 5;
	    	 } else if (splValue >= 95) {
	    		 retlevel = 6;
	    	 } else {
	    		 retlevel = 1;
	    	 }
	    	 break;
	     case 7:
	    	 if (splValue >= 50 && splValue < 60) {
	    		 retlevel = 2;
	    	 } else if (splValue >= 60 && splValue < 70) {
	    		 retlevel = 3;
	    	 } else if (splValue >= 70 && splValue < 80) {
	    		 retlevel = 4;
	    	 } else if (splValue >= 80 && splValue < 85) {
	    		 retlevel = 5;
	    	 } else if (splValue >= 85 && splValue < 95) {
	    		 retlevel = 6;
	    	 } else if (splValue >= 95) {
	    		 retlevel = 7;
	    	 } else {
	    		 retlevel = 1;
	    	 }
	    	 break;
	     default:
	    	 break;
	     }
	
	     return retlevel;
	}

	/**
	 * Needs onCreate to have run first, since the image view is looked up there.
	 */
	public void setVoiceCancelImageResId(int resId) {
		mVoiceCancelImageView.setImageResource(resId);
	}
}
