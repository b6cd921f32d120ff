/*
 * Records microphone audio to an AMR_NB file and, on request, sends it to one user or one group,
 * reporting progress through an OnAudioSenderListener. The public start methods stop and discard
 * any earlier recording, then create an inner IMAudioRecorder that picks the target, starts a
 * MediaRecorder and begins a 200 ms volume polling loop. The public stopRecording must follow a
 * successful start: it stops the remaining recorder, empties the list, and, when sending, polls
 * the audio file every 300 ms until it can be read. Once the file is read, the buffer is sent and
 * the first send callback decides the final outcome.
 */
package am.imsdk.model;

import am.dtlib.model.a.base.DTAppEnv;
import am.imsdk.model.serverfile.audio.IMAudio;
import am.imsdk.model.serverfile.audio.IMAudiosMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import android.media.MediaRecorder;
import android.os.Build;

import imsdk.data.IMMyself;
import imsdk.data.group.IMMyselfGroup;

import java.io.IOException;
import java.util.ArrayList;

public final class IMAudioSender {

	public static interface OnAudioSenderListener {
		void onRecordSuccess();
		void onRecordFailure(String errInfo);
		void onSendSuccess();
		void onSendFailure(String errinfo);
	}
	
	/**
	 * Recorders currently owned by the sender; the start methods leave at most one here, and
	 * stopRecording empties it.
	 */
	private ArrayList<IMAudioRecorder> mAryAudioRecorders = new ArrayList<IMAudioSender.IMAudioRecorder>();

	private static volatile IMAudioSender sSingleton = null;

	private IMAudioSender() {
	}

	/**
	 * Double-checked locking on the volatile field, so concurrent first calls create only one
	 * instance.
	 */
	public static IMAudioSender getInstance() {
		if (sSingleton == null) {
			synchronized (IMAudioSender.class) {
				if (sSingleton == null) {
					sSingleton = new IMAudioSender();
				}
			}
		}

		return sSingleton;
	}
	
	private static class IMAudioRecorder {
		/**
		 * Default send and read timeout, kept unless stopRecording passes a positive value; it
		 * also sets the file-read retry limit.
		 */
		private long mTimeoutInterval = 10;
		private MediaRecorder mMediaRecorder;
		private IMAudio mAudio;

		/**
		 * Failed attempts to read the finished file, counted against the limit in
		 * mOnWriteDataOverRunnable.
		 */
		private int mAudioReadTryTimes;

		private boolean mNeedSend;

		private boolean mIsOver = false;
		private boolean mIsSendingMsg = false;

		/**
		 * Recording length estimated from volume ticks, so it grows in 200 ms steps rather than
		 * being measured.
		 */
		private long mDurationInMilliSeconds;

		private String mToCustomUserID;
		private String mToGroupID;

		private OnAudioSenderListener mAudioSenderListener;

		public IMAudioRecorder(long beginActionClientTime){
		}
		
		/**
		 * The volume loop is posted before the recorder starts; if the start fails, the loop finds
		 * mMediaRecorder null on its first run and stops by itself.
		 */
		private boolean startRecordingToUser(String toCustomUserID) {
			if (!IMParamJudge.isCustomUserIDLegal(toCustomUserID)) {
				DTLog.e("!IMParamJudge.isCustomUserIDLegal(toCustomUserID) , toCustomUserID="
						+ toCustomUserID);
				return false;
			}

			DTAppEnv.getHandler().postDelayed(mUpdateVolumeRunnable, 200);
			mToCustomUserID = toCustomUserID;

			return privateStartRecording();
		}

		private boolean startRecordingToGroup(String toGroupID) {
			if (!IMParamJudge.isGroupIDLegal(toGroupID)) {
				DTLog.e("!IMParamJudge.isGroupIDLegal(toGroupID), toGroupID="
						+ toGroupID);
				return false;
			}

			DTAppEnv.getHandler().postDelayed(mUpdateVolumeRunnable, 200);
			mToGroupID = toGroupID;

			return privateStartRecording();
		}

		private long mStopActionClientTime;

		/**
		 * Requires a legal user or group target and no existing MediaRecorder. The steps run in
		 * the order MediaRecorder needs: source, format, encoder, output file, prepare, then
		 * start. Any failure releases and clears the recorder, so a later start can try again.
		 */
		public boolean privateStartRecording() {
			if (!IMParamJudge.isCustomUserIDLegal(mToCustomUserID)
					&& !IMParamJudge.isGroupIDLegal(mToGroupID)) {
				DTLog.e("!IMParamJudge.isCustomUserIDLegal(mToCustomUserID) && !IMParamJudge.isGroupIDLegal(mToGroupID) , mToCustomUserID="
						+ mToCustomUserID + " mToGroupID=" + mToGroupID);
				return false;
			}

			if (mMediaRecorder != null) {
				DTLog.e("mMediaRecorder != null");
				return false;
			}

			mMediaRecorder = new MediaRecorder();
			mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				mMediaRecorder
						.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			} else {
				mMediaRecorder
						.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			}

			mMediaRecorder
					.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

			// The output file path comes from a new IMAudio object created by the manager, and the
			// same object is later read back for sending.
			mAudio = IMAudiosMgr.getInstance().getAudio((byte[]) null);
			mMediaRecorder.setOutputFile(mAudio.getLocalFullPath());
			mMediaRecorder.setOnErrorListener(null);

			try {
				mMediaRecorder.prepare();
			} catch (IllegalStateException e) {
				e.printStackTrace();
				DTLog.e("mMediaRecorder.prepare error!");

				mMediaRecorder.release();
				mMediaRecorder = null;

				return false;

			} catch (IOException e) {
				e.printStackTrace();
				DTLog.e("mMediaRecorder.prepare error!");

				mMediaRecorder.release();
				mMediaRecorder = null;

				return false;
			}
			try {
				mMediaRecorder.start();
			} catch (IllegalStateException e) {
				mMediaRecorder.release();
				mMediaRecorder = null;

				return false;
			}

			return true;
		}

		/**
		 * Stops capture and either finishes at once (needSend false, reporting onRecordSuccess) or
		 * schedules the file-read loop. It returns false without stopping anything if the output
		 * file does not exist.
		 */
		public boolean stopRecording(boolean needSend, long timeoutInterval, OnAudioSenderListener listener, long clientActionTime) {
			mStopActionClientTime = clientActionTime;
			mAudioSenderListener = listener;
			if (timeoutInterval > 0) {
				mTimeoutInterval = timeoutInterval;
			}

			if (!mAudio.isLocalFileExist()) {
				DTLog.e("!mAudio.isLocalFileExist()");
				return false;
			}

			mNeedSend = needSend;

			// When stop fails, for example after a very short recording, the recorder is released
			// and false is returned, so the caller reports the failure.
			try {
				mMediaRecorder.stop();

				mMediaRecorder.release();
				mMediaRecorder = null;

				if (!mNeedSend) { // 如果不需要发送
					mIsOver = true;
					if (mAudioSenderListener != null) {
						mAudioSenderListener.onRecordSuccess();
					}
					
					return true;
				}

				// Reading waits 300 ms after stop, so the recorder has time to finish writing the
				// file.
				DTAppEnv.getHandler().postDelayed(mOnWriteDataOverRunnable, 300);
			} catch (Exception e) {
				if (mMediaRecorder != null) {
					mMediaRecorder.release();
					mMediaRecorder = null;
				}

				return false;
			}

			return true;
		}

		/**
		 * Retries every 300 ms until the file reads. The limit is timeout*10/3 with integer
		 * division, which for the default of 10 gives 100/3 = 33 retries, about 10 s. The 34th
		 * failure reports "Timeout" through onRecordFailure and ends the loop.
		 */
		private Runnable mOnWriteDataOverRunnable = new Runnable() {

			@Override
			public void run() {
				if (!mAudio.readFromFile()) {
					mAudioReadTryTimes++;
					long maxCount = (mTimeoutInterval > 0) ? mTimeoutInterval * 10L / 3L
							: 3L;
					if (mAudioReadTryTimes > maxCount) {
						DTLog.e("mAudioReadTryTimes > maxCount , mAudioReadTryTimes="
								+ mAudioReadTryTimes + " maxCount=" + maxCount);
						if (mAudioSenderListener != null) {
							mAudioSenderListener
									.onRecordFailure("Timeout");
						}
						return;
					}
					DTAppEnv.getHandler().postDelayed(mOnWriteDataOverRunnable,
							300);
					return;
				}

				// send audio
				trySendMsg();
			}
		};

		/**
		 * Converts the peak amplitude since the last call into decibels, 20*log10(amplitude), for
		 * example 1000 gives 60. The result is capped at 100 and broadcast as "volumeUpdated". The
		 * loop repeats every 200 ms until the recorder is released.
		 */
		private Runnable mUpdateVolumeRunnable = new Runnable() {

			@Override
			public void run() {
				if (mMediaRecorder == null) {
					return;
				}

				int volumn = 0;

				double ratio = (double) mMediaRecorder.getMaxAmplitude()
						/ (double) 1;
				double db = 0;

				// Amplitudes of 0 or 1 stay at 0 dB, which avoids a negative or undefined
				// logarithm.
				if (ratio > 1) {
					db = 20 * Math.log10(ratio);
				}

				volumn = (int) db;

				if (volumn > 100) {
					volumn = 100;
				}

				DTNotificationCenter.getInstance().postNotification(
						"volumeUpdated", volumn);

				DTAppEnv.getHandler().postDelayed(mUpdateVolumeRunnable, 200);

				mDurationInMilliSeconds += 200;
			}

		};

		/**
		 * Runs only once per recording, and only when sending was requested. A legal user ID takes
		 * priority over a group ID. onRecordSuccess fires as soon as the send starts, before its
		 * outcome is known.
		 */
		private void trySendMsg() {
			if (mIsSendingMsg || mIsOver) {
				DTLog.e("mIsSendingMsg || mIsOver");
				return;
			}

			if (!mNeedSend) {
				DTLog.e("!mNeedSend");
				return;
			}

			if (IMParamJudge.isCustomUserIDLegal(mToCustomUserID)) {
				trySendUserMsg();
			} else if (IMParamJudge.isGroupIDLegal(mToGroupID)) {
				trySendTeamMsg();
			} else {
				DTLog.e("!IMParamJudge.isGroupIDLegal(mToGroupID),mToGroupID="
						+ mToGroupID);
				return;
			}

			if (mAudioSenderListener != null) {
				mAudioSenderListener.onRecordSuccess();
			}
		}

		/**
		 * The file is read again so the buffer is current. mIsSendingMsg marks the send in flight.
		 * Each callback acts only while a send is in flight and before the recorder is over, so
		 * only the first result reaches the listener as onSendSuccess or onSendFailure.
		 */
		private void trySendUserMsg() {
			mAudio.readFromFile();

			mIsSendingMsg = true;
			
			IMMyself.sendAudio(mAudio.getBuffer(), "AMR_NB",
					mDurationInMilliSeconds, mToCustomUserID,
					mTimeoutInterval, new IMMyself.OnActionProgressListener() {

						@Override
						public void onSuccess() {
							if (mIsOver) {
								DTLog.e("mIsOver");
								return;
							}

							if (!mIsSendingMsg) {
								DTLog.e("!mIsSendingMsg");
								return;
							}

							mIsSendingMsg = false;
							mIsOver = true;

							if (mAudioSenderListener != null) {
								mAudioSenderListener.onSendSuccess();
							}
						}

						@Override
						public void onProgress(double progress) {
						}

						@Override
						public void onFailure(String errorInfo) {
							if (mIsOver) {
								DTLog.e("mIsOver");
								return;
							}

							if (!mIsSendingMsg) {
								DTLog.e("!mIsSendingMsg");
								return;
							}

							mIsSendingMsg = false;
							mIsOver = true;

							if (mAudioSenderListener != null) {
								mAudioSenderListener.onSendFailure(errorInfo);
							}
						}
					});
		}

		/**
		 * Group counterpart of trySendUserMsg, with the same guards and a single final callback,
		 * but sent through IMMyselfGroup.
		 */
		private void trySendTeamMsg() {
			mAudio.readFromFile();

			mIsSendingMsg = true;
			
			IMMyselfGroup.sendAudio(mAudio.getBuffer(),
					"AMR_NB", mDurationInMilliSeconds, mToGroupID,
					mTimeoutInterval, new IMMyself.OnActionProgressListener() {

						@Override
						public void onSuccess() {
							if (mIsOver) {
								DTLog.e("mIsOver");
								return;
							}

							if (!mIsSendingMsg) {
								DTLog.e("!mIsSendingMsg");
								return;
							}

							mIsSendingMsg = false;
							mIsOver = true;

							if (mAudioSenderListener != null) {
								mAudioSenderListener.onSendSuccess();
							}
						}

						@Override
						public void onProgress(double progress) {
						}

						@Override
						public void onFailure(String errorInfo) {
							if (mIsOver) {
								DTLog.e("mIsOver");
								return;
							}

							if (!mIsSendingMsg) {
								DTLog.e("!mIsSendingMsg");
								return;
							}

							mIsSendingMsg = false;
							mIsOver = true;

							if (mAudioSenderListener != null) {
								mAudioSenderListener.onSendFailure(errorInfo);
							}
						}
					});
		}
	}
	
	/**
	 * Stops any audio playback and discards any earlier recordings without sending them. The new
	 * recorder is kept only if it starts, so a failed start leaves the list empty.
	 */
	public boolean startRecordingToUser(final String toCustomUserID) {
		IMAudioPlayer.getInstance().stop();
		
		if(mAryAudioRecorders.size() > 0){
			DTLog.d("mAryAudioRecorders.size() > 0");
			for(IMAudioRecorder ar: mAryAudioRecorders){
				ar.stopRecording(false, 0, null , 0);
			}
		}
		
		mAryAudioRecorders.clear();
		
		// Client time in whole seconds, passed to the new recorder.
		long actionClientTime = System.currentTimeMillis() / 1000;
		IMAudioRecorder audioRecorder = new IMAudioRecorder(actionClientTime);
		boolean retVal = audioRecorder.startRecordingToUser(toCustomUserID);
		if(!retVal){
			DTLog.e("!audioRecorder.startRecordingToUser(toCustomUserID) , toCustomUserID=" + toCustomUserID);
			return false;
		}
		
		mAryAudioRecorders.add(audioRecorder);
		return true;
	}
	
	/**
	 * Same sequence as startRecordingToUser, aimed at a group ID.
	 */
	public boolean startRecordingToGroup(final String toGroupID) {
		IMAudioPlayer.getInstance().stop();
		
		if(mAryAudioRecorders.size() > 0){
			DTLog.d("mAryAudioRecorders.size() > 0");
			for(IMAudioRecorder ar: mAryAudioRecorders){
				ar.stopRecording(false, 0, null , 0);
			}
		}
		
		mAryAudioRecorders.clear();
		
		long actionClientTime = System.currentTimeMillis() / 1000;
		IMAudioRecorder audioRecorder = new IMAudioRecorder(actionClientTime);
		boolean retVal = audioRecorder.startRecordingToGroup(toGroupID);
		
		if(!retVal){
			DTLog.e("!audioRecorder.startRecordingToGroup(toGroupID) , toGroupID=" + toGroupID);
			return false;
		}
		
		mAryAudioRecorders.add(audioRecorder);
		return true;
	}
	
	/**
	 * Normally one recorder is present. Any extra recorders are stopped without sending, and the
	 * list is trimmed from the front so the newest one remains. With no recorder, for example when
	 * stop is called twice or after a failed start, it returns false.
	 */
	public boolean stopRecording(boolean needSend, long timeoutInterval, OnAudioSenderListener listener, long clientActionTime) {		
		if(mAryAudioRecorders.size() > 1){
			DTLog.e("mAryAudioRecorders.size() > 1");
			for(int i = 0; i < mAryAudioRecorders.size() - 1; ++i){
				IMAudioRecorder audioRecorder = mAryAudioRecorders.get(i);
				if(!(audioRecorder instanceof IMAudioRecorder)){
					DTLog.e("!(audioRecorder instanceof IMAudioRecorder)");
					return false;
				}
				
				audioRecorder.stopRecording(false, 0, null , 0);
			}
			
			while(mAryAudioRecorders.size() > 1){
				mAryAudioRecorders.remove(0);
			}
		}
		
		if(mAryAudioRecorders.size() != 1){
			DTLog.e("mAryAudioRecorders.size() != 1");
			return false;
		}
		
		IMAudioRecorder audioRecorder = mAryAudioRecorders.get(0);
		
		if(!(audioRecorder instanceof IMAudioRecorder)){
			DTLog.e("!(audioRecorder instanceof IMAudioRecorder)");
			return false;
		}
		
		// The list is cleared whatever the result. The recorder's own runnables and send callbacks
		// still hold it, so a pending send finishes and reports to the listener.
		boolean retVal = audioRecorder.stopRecording(needSend, timeoutInterval, listener , clientActionTime);
		
		// 重置mAryAudioRecorders
		mAryAudioRecorders.clear();
		
		return retVal;
	}

}
