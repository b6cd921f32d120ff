/*
 * Plays the audio attached to a user or team message through a single Android MediaPlayer held by
 * one shared instance. play checks the message type, the file ID and the cached audio record, then
 * releases any current player. It creates a new one, sets its prepared and completion listeners,
 * and starts asynchronous preparation; playback begins only in onPrepared. A new play call and
 * stop both release the current player. The listeners compare the player in the callback against
 * the field and ignore replaced players. getDurationInSeconds reads the length from the message's
 * extra data, apart from playback.
 */
package am.imsdk.model;

import am.imsdk.model.ambase.IMBaseMsg;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.amim.IMUserMsg.UserMsgType;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.model.amimteam.IMTeamMsg.TeamMsgType;
import am.imsdk.model.serverfile.audio.IMAudio;
import am.imsdk.model.serverfile.audio.IMAudiosMgr;
import am.imsdk.t.DTLog;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;

import java.io.IOException;

import org.json.JSONException;

public final class IMAudioPlayer 
{
	/**
	 * Volatile is needed for the double-checked locking in getInstance.
	 */
	private static volatile IMAudioPlayer sSingleton;
	
	// ---------- MEMBER VARIABLE ----------
	
	private IMAudio mAudio;
	/**
	 * Null when idle. It is released before being replaced, so at most one player is live.
	 */
	private MediaPlayer mMediaPlayer;
	
	/**
	 * The caller's listener for the current playback; completion and stop clear it.
	 */
	private OnCompletionListener mCompletionListener;
	
	/**
	 * Returns true once asynchronous preparation has started, not when sound plays. Every
	 * validation or data-source failure logs a reason and returns false.
	 */
	public boolean play(IMBaseMsg baseMsg ,OnCompletionListener completionListener) 
	{
		//
		// check baseMsg is available
		//
		if (baseMsg instanceof IMUserMsg) {
			IMUserMsg userMsg = (IMUserMsg) baseMsg;
			if (userMsg.getUserMsgType() != UserMsgType.Audio) {
				DTLog.e("userMsg.mUserMsgType != UserMsgType.Audio,userMsg.mUserMsgType="+userMsg.getUserMsgType());
				return false;
			}
		}
		else if (baseMsg instanceof IMTeamMsg) {
			IMTeamMsg teamMsg = (IMTeamMsg) baseMsg;
			if (teamMsg.getTeamMsgType() != TeamMsgType.Audio) {
				DTLog.e("teamMsg.mTeamMsgType != TeamMsgType.Audio");
				return false;
			}
		}
		else {
			DTLog.e("!(baseMsg instanceof IMTeamMsg)");
			return false;
		}
		
		//
		// check audio is available
		//
		
		String audioID = baseMsg.getFileID();
		if (!IMParamJudge.isFileIDLegal(audioID)) {
			DTLog.e("!IMParamJudge.isFileIDLegal(fileID)");
			return false;
		}
		
		mAudio = IMAudiosMgr.getInstance().getAudio(audioID);
		if (mAudio == null) {
			DTLog.e("mAudio == null");
			return false;
		}
		
		// The buffer is checked for null before its length. The local file must also exist,
		// because the player reads from the file path, not from the buffer.
		if (mAudio.getBuffer() == null) {
			DTLog.e("mAudio.mBuffer == null");
			return false;
		}
		
		if (!mAudio.isLocalFileExist()) {
			DTLog.e("!mAudio.isLocalFileExist()");
			return false;
		}
		
		if (mAudio.getBuffer().length == 0) {
			DTLog.e("mAudio.mBuffer.length == 0");
			return false;
		}
		
		//
		// refresh mediaPlayer
		//
		
		if (mMediaPlayer != null) {
			// stop throws IllegalStateException when the player is in a state that disallows it,
			// such as still preparing. The exception is ignored so that release still runs.
			try {
				mMediaPlayer.stop();
			} catch (IllegalStateException e) {
				// Do nothing
			}
			mMediaPlayer.release();
			mMediaPlayer = null;
		}

		mMediaPlayer = new MediaPlayer();
		
		//
		// set mediaPlayer's listener
		//
		mCompletionListener = completionListener;
		
		mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) 
			{
				if (mMediaPlayer != mediaPlayer) {
					return;
				}
				
				if (mCompletionListener != null) {
					// The caller is notified before the release, so the player passed in is still
					// valid during the callback.
					mCompletionListener.onCompletion(mMediaPlayer);
				}
				
				mMediaPlayer.release();
				mMediaPlayer = null;
				mCompletionListener = null;
			}
		});
		
		mMediaPlayer.setOnPreparedListener(new OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) 
			{
				// If stop or another play ran before preparation finished, the field no longer
				// matches this player and nothing starts.
				if (mMediaPlayer != mediaPlayer) {
					DTLog.e("mMediaPlayer != mp");
					return;
				}
				
				mMediaPlayer.start();
			}
		});
		
		//
		// set mediaPlayer's data source
		//
		
		try {
			mMediaPlayer.setDataSource(mAudio.getLocalFullPath());
			// Returns at once; the player starts later, in onPrepared.
			mMediaPlayer.prepareAsync();
			
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			
			DTLog.e("mMediaPlayer.setDataSource error! dataSource=" + mAudio.getLocalFullPath());
			
			// The new player is released and play reports failure.
			mMediaPlayer.release();
			
			return false;
			
		} catch (SecurityException e) {
			e.printStackTrace();
			
			DTLog.e("mMediaPlayer.setDataSource error! dataSource=" + mAudio.getLocalFullPath());
			
			mMediaPlayer.release();
			
			return false;
			
		} catch (IllegalStateException e) {
			e.printStackTrace();
			
			DTLog.e("mMediaPlayer.setDataSource error! dataSource=" + mAudio.getLocalFullPath());
			
			mMediaPlayer.release();
			
			return false;
			
		} catch (IOException e) {
			e.printStackTrace();
			
			DTLog.e("mMediaPlayer.setDataSource error! dataSource=" + mAudio.getLocalFullPath());
			
			mMediaPlayer.release();
			
			return false;
		}
		
		return true;
	}
	
	/**
	 * Does nothing when idle. The caller's completion listener is dropped without being called.
	 */
	public void stop() 
    {
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.stop();
                
            } catch (IllegalStateException e) {
                // Do nothing
            }

            mMediaPlayer.release();
            mMediaPlayer = null;
            mCompletionListener = null;
        }
    }
	
	/**
	 * Returns whole seconds rounded down, with a minimum of 1, and returns 0 for a wrong message
	 * type or empty content. For example, 2500 ms gives 2 and 400 ms gives 0, which becomes 1.
	 */
	public long getDurationInSeconds(IMBaseMsg baseMsg)
    {
        if (baseMsg instanceof IMUserMsg) {
            IMUserMsg userMsg = (IMUserMsg) baseMsg;
            if (userMsg.getUserMsgType() != UserMsgType.Audio) {
                DTLog.e("userMsg.mUserMsgType != UserMsgType.Audio , userMsg.mUserMsgType="+userMsg.getUserMsgType());
                return 0;
            }
        }
        else if (baseMsg instanceof IMTeamMsg) {
            IMTeamMsg teamMsg = (IMTeamMsg) baseMsg;
            if (teamMsg.getTeamMsgType() != TeamMsgType.Audio) {
                DTLog.e("teamMsg.mTeamMsgType != TeamMsgType.Audio , teamMsg.mTeamMsgType="+teamMsg.getTeamMsgType());
                return 0;
            }
        }
        else {
            DTLog.e("!(baseMsg instanceof IMTeamMsg)");
            return 0;
        }
        
        // Non-empty content is required, even though the duration is read from extra data.
        if (baseMsg.getContent() == null || baseMsg.getContent().length() == 0) {
            DTLog.e("baseMsg.mContent is null");
            return 0;
        }
        
        long durationInMilliseconds = 0;
        
        try {
            durationInMilliseconds = baseMsg.getExtraData().getLong("durationInMilliseconds");
            
        } catch (JSONException e) {
            e.printStackTrace();
            
            DTLog.e("baseMsg.getExtraData().getLong error! baseMsg.getExtraData()=" + baseMsg.getExtraData());
        }
        
        long durationInSeconds = durationInMilliseconds / 1000;
        
        if (durationInSeconds == 0) {
            durationInSeconds = 1;
        }

        return durationInSeconds;
    }
	
	// ---------- CONSTRUCTOR ----------
	
	private IMAudioPlayer()
	{
		
	}

	/**
	 * The outer check avoids the lock after creation. The inner check prevents duplicate
	 * construction by racing threads.
	 */
	public static IMAudioPlayer getInstance()
	{
	    if (sSingleton == null) {
            synchronized (IMAudioPlayer.class) {
                if (sSingleton == null) {
                    sSingleton = new IMAudioPlayer();
                }
            }
        }
        return sSingleton;
	}
}
