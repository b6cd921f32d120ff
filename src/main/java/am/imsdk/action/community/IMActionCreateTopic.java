/*
 * Sends an IMCmdCreateTopic, optionally with images, in two steps. Step 1 JPEG-compresses each
 * bitmap in mBitmapList on an AsyncTask and uploads each result with IMActionUploadFile,
 * collecting the returned file IDs. Only when the number of IDs equals the number of bitmaps does
 * it move on. Step 2 sends title, topicId, content and those IDs, and stores the reply's topic_id
 * on success.
 */
package am.imsdk.action.community;

import am.dtlib.model.c.socket.DTCmd;
import am.imsdk.aacmd.community.IMCmdCreateTopic;
import am.imsdk.action.IMAction;
import am.imsdk.action.fileserver.IMActionUploadFile;
import am.imsdk.t.DTLog;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建话题动作
 * @ClassName: IMActionCreateTopic 
 */
 
public class IMActionCreateTopic extends IMAction {

	public String title;
	public String content;
	public long topicId;
	public long topic_id;
	public List<Bitmap> mBitmapList;
	/**
	 * IDs are added in the order uploads finish, which need not match the order of mBitmapList.
	 */
	private List<String> mFileIDList;

	
	@Override
	public void onActionBegan() {
		// Only content is checked; title and topicId pass to the command unvalidated.
		if (
				content == null ||
				content.length() == 0) {
			
			DTLog.w("doneWithIMSDKError!");
			doneWithIMSDKError();
			return;
		}
		mStepCount=2;
	}
	
	@Override
	public void onActionStepBegan(int stepNumber) {
		switch (stepNumber) {
		case 1:
			// With no bitmaps, step 2 runs at once and the command carries no images.
			if(mBitmapList == null || mBitmapList.size() == 0)
			{
				nextStep();
				return;
			}
			mFileIDList = new ArrayList<String>();
			for (int i = 0; i < mBitmapList.size(); i++) {
				AsyncTask<Bitmap, Integer, byte[]> asyncTask = new AsyncTask<Bitmap, Integer, byte[]>() {
					
					@Override
					protected byte[] doInBackground(Bitmap... params) {
						Bitmap b = params[0];

						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						// Compression at quality 50 runs in doInBackground, off the main thread.
						b.compress(Bitmap.CompressFormat.JPEG, 50, baos);
						byte[] arrayCompressedImage = baos.toByteArray();
						try {
							baos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						
						return arrayCompressedImage;
					}
					
					@Override
					protected void onPostExecute(byte[] result) {
						super.onPostExecute(result);
						// onPostExecute runs on the main thread, so each upload starts there once
						// its bytes are ready.
						final IMActionUploadFile action = new IMActionUploadFile();
						action.mBuffer = result;
						action.mTimeoutInterval = 60L;// 一分钟的上传时间
						action.mOnActionFailedListener = new OnActionFailedListener() {
							
							@Override
							public void onActionFailed(String errorString) {
								// One failed upload ends the whole action with an upload error.
								done("upload file error!");
								DTLog.e("upload file error!");
							}
						};
						action.mOnActionPartiallyDoneListener = new OnActionPartiallyDoneListener() {
							
							@Override
							public void onActionPartiallyDone(double partiallyDouble) {
								
							}
						};
						action.mOnActionDoneEndListener = new OnActionDoneEndListener() {
							
							@Override
							public void onActionDoneEnd() {
								mFileIDList.add(action.mFileID);
								// For example, with three bitmaps the third completed upload makes
								// the sizes equal and triggers step 2.
								if(mFileIDList.size() == mBitmapList.size())
								{
									nextStep();
								}
							}
						};
						action.begin();
					}
				};
				asyncTask.execute(mBitmapList.get(i));
			}
			break;
		case 2:
			IMCmdCreateTopic cmdCreateTopic=new IMCmdCreateTopic();
			cmdCreateTopic.title=title;
			cmdCreateTopic.topicId=topicId;
			cmdCreateTopic.content=content;
			
			// images stays unset when no files were uploaded.
			if (mFileIDList != null && mFileIDList.size() > 0) {
				cmdCreateTopic.images = mFileIDList.toArray(new String[mFileIDList.size()]);
			}
			
			cmdCreateTopic.mOnCommonFailedListener=new DTCmd.OnCommonFailedListener() {
				
				@Override
				public void onCommonFailed(DTCmd.FailedType type, long errorCode,
						JSONObject errorJsonObject) throws JSONException {
					done("create topic failed");

				}
			};
			cmdCreateTopic.mOnRecvEndListener=new DTCmd.OnRecvEndListener() {
				
				@SuppressWarnings("static-access")
				@Override
				public void onRecvEnd(JSONObject responseJsonObject) throws JSONException {
					if (responseJsonObject != null) {
						// The ID read from the reply goes into topic_id, not topicId. getLong
						// throws JSONException if the key is absent.
						topic_id = responseJsonObject.getLong("topic_id");
						done();
					} else {
						done("create topic failed");
					}
				}
			};
			cmdCreateTopic.send();
			break;
		default:
			break;
		}
	}
}
