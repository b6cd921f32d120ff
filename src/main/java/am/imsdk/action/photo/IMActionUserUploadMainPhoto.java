/*
 * Uploads a new main photo for the logged-in user in three steps. Step 1 turns mBitmap into JPEG
 * bytes on a background task unless mBuffer already holds data. Step 2 uploads those bytes through
 * a child IMActionUploadFile and keeps the returned file ID. Step 3 writes that ID under the "p"
 * key of the user's base-info JSON with IMCmdUserSetInfo. Upload progress is forwarded through
 * done(double) while the upload runs, and onActionDone caches the bytes under the file ID and
 * saves the new base info locally.
 */
package am.imsdk.action.photo;

import am.dtlib.model.c.socket.DTCmd;
import am.imsdk.aacmd.user.IMCmdUserSetInfo;
import am.imsdk.action.IMAction;
import am.imsdk.action.fileserver.IMActionUploadFile;
import am.imsdk.model.serverfile.image.IMImagePhoto;
import am.imsdk.model.serverfile.image.IMImagesMgr;
import am.imsdk.model.userinfo.IMPrivateUserInfo;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class IMActionUserUploadMainPhoto extends IMAction
{
	/**
	 * 要上传的图片,mBuffer为空时会被压缩成JPEG再上传
	 */
	public Bitmap	mBitmap;
	/**
	 * 要上传的图片数据,不为空时直接上传
	 */
	public byte[]	mBuffer;
	
	/**
	 * Filled from the upload in step 2. Step 3 writes it into base info, and onActionDone uses it
	 * as the key for the cached photo.
	 */
	public String	mFileID;
	
	/**
	 * Base-info JSON sent in step 3. It stays null if step 3 returned before building it, and
	 * onActionDone checks for that before saving.
	 */
	private String	mNewBaseInfo;
	
	public IMActionUserUploadMainPhoto()
	{
		mStepCount = 3;
		mTimeoutInterval = 40;
	}
	
	@Override
	public void onActionBegan()
	{
		// Either image source is enough to start; with neither, the action ends before step 1.
		if(mBitmap == null && mBuffer == null)
		{
			DTLog.w("doneWithIMSDKError!");
			doneWithIMSDKError();
			return;
		}
	}
	
	@Override
	public void onActionStepBegan(int stepNumber)
	{
		switch(stepNumber)
		{
			case 1:
			{
				// Bytes supplied by the caller are uploaded as they are, with no compression.
				if(mBuffer != null && mBuffer.length != 0)
				{
					nextStep();
					return;
				}
				
				// Compression runs in doInBackground, off the calling thread. onPostExecute then
				// runs on the main thread, so nextStep is called only after mBuffer holds the
				// result.
				AsyncTask<Bitmap, Integer, byte[]> asyncTask = new AsyncTask<Bitmap, Integer, byte[]>()
				{
					@Override
					protected byte[] doInBackground(Bitmap... params)
					{
						Bitmap bitmap = params[0];
						ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
						// JPEG at quality 50 on the 0 to 100 scale.
						bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outputStream);
						
						byte[] buff = outputStream.toByteArray();
						try
						{
							outputStream.close();
						}
						catch(IOException e)
						{
							e.printStackTrace();
							DTLog.e("outputStream.close");
						}
						return buff;
					}
					
					@Override
					protected void onPostExecute(byte[] result)
					{
						super.onPostExecute(result);
						mBuffer = result;
						if(mBuffer == null || mBuffer.length == 0)
						{
							DTLog.w("doneWithIMSDKError!");
							doneWithIMSDKError();
						}
						else
						{
							nextStep();
						}
					}
				};
				
				asyncTask.execute(mBitmap);
				
				break;
			}
			case 2:
			{
				// The upload runs as its own action. Its three listeners send failure, progress
				// and completion back into this action.
				final IMActionUploadFile action = new IMActionUploadFile();
				action.mBuffer = mBuffer;
				action.mOnActionFailedListener = new OnActionFailedListener()
				{
					@Override
					public void onActionFailed(String err_des)
					{
						// The child's error text is passed on unchanged as this action's failure.
						done(err_des);
					}
				};
				action.mOnActionPartiallyDoneListener = new OnActionPartiallyDoneListener()
				{
					@Override
					public void onActionPartiallyDone(double percent)
					{
						// Keeps reported upload progress below 100 percent. With 850 bytes
						// expected, 100 percent gives 100 * 850 / 1000 = 85.
						done(percent * action.getTotalLengthExpected() /
								(action.getTotalLengthExpected() + 150));
						DTLog.d("percentage:" + percent);
					}
				};
				action.mOnActionDoneEndListener = new IMAction.OnActionDoneEndListener()
				{
					@Override
					public void onActionDoneEnd()
					{
						// The file ID is copied before nextStep, so step 3 can check it.
						mFileID = action.mFileID;
						nextStep();
					}
				};
				action.begin();
				break;
			}
			case 3:
			{
				// The owner check from onActionBegan's sibling actions applies here too. An owner
				// other than the logged-in user ends the action with the file uploaded but not set
				// as the main photo.
				if(IMUsersMgr.getInstance().getMySelfUID() != getOwnerUID())
				{
					done();
					return;
				}
				
				// A null or empty ID leaves nothing to store under "p", so the action fails.
				if(mFileID == null)
				{
					DTLog.w("doneWithIMSDKError!");
					doneWithIMSDKError();
					return;
				}
				else if(mFileID.length() == 0)
				{
					DTLog.w("doneWithIMSDKError!");
					doneWithIMSDKError();
					return;
				}
				
				IMCmdUserSetInfo cmd = new IMCmdUserSetInfo();
				
				JSONObject jsonObject;
				String baseInfo = IMUsersMgr.getInstance().getMySelfUserInfo()
						.getBaseInfo();
				
				try
				{
					// If the stored base info is not valid JSON, an empty object is used instead,
					// so the command carries only the photo ID.
					jsonObject = new JSONObject(baseInfo);
				}
				catch(JSONException e)
				{
					jsonObject = new JSONObject();
				}
				
				try
				{
					jsonObject.put("p", mFileID);
				}
				catch(JSONException e)
				{
					e.printStackTrace();
					DTLog.w("doneWithIMSDKError!");
					doneWithIMSDKError();
					return;
				}
				
				DTLog.d("upload mFileID: " + mFileID);
				mNewBaseInfo = jsonObject.toString();
				
				cmd.mBaseInfo = jsonObject.toString();
				cmd.mOnCommonFailedListener = new DTCmd.OnCommonFailedListener()
				{
					@Override
					public void onCommonFailed(DTCmd.FailedType failedType,
							long errorCode, JSONObject errorJsonObject)
							throws JSONException
					{
						DTLog.w("doneWithIMSDKError!");
						doneWithIMSDKError();
					}
				};
				cmd.mOnRecvEndListener = new DTCmd.OnRecvEndListener()
				{
					
					@Override
					public void onRecvEnd(JSONObject jsonCmd)
							throws JSONException
					{
						// Progress is reported as 100 only after the server accepts the new base
						// info, and this happens before the action finishes.
						done(100d);
						done();
					}
				};
				
				cmd.send();
				break;
			}
		}
	}
	
	@Override
	public void onActionDone()
	{
		// Without a bitmap, the photo is cached from the uploaded buffer alone.
		if(mBitmap == null && mBuffer == null)
		{
			DTLog.e("mBitmap == null && mBuffer == null");
			return;
		}
		
		if(mBuffer == null)
		{
			DTLog.e("mBuffer == null");
			return;
		}
		
		if(mBuffer.length == 0)
		{
			DTLog.e("mBuffer.length == 0");
			return;
		}
		
		// The photo entry keyed by the new file ID gets both the bitmap, which is null when only
		// bytes were supplied, and the uploaded bytes, and is then written to storage.
		IMImagePhoto photo = IMImagesMgr.getInstance().getPhoto(mFileID);
		photo.setBitmap(mBitmap);
		photo.setBuffer(mBuffer);
		photo.saveFile();
		
		// Step 3 built no new base info: the owner is no longer the logged-in user.
		if(mNewBaseInfo == null)
		{
			return;
		}
		
		IMPrivateUserInfo privateInfo = IMUsersMgr.getInstance()
				.getMySelfUserInfo();
		// The server has accepted this base info, so the local copy is updated to match and saved.
		privateInfo.setBaseInfo(mNewBaseInfo);
		privateInfo.saveFile();
		Log.d("imsdk", "==mNewBaseInfo:"+mNewBaseInfo);
	}
	
}
