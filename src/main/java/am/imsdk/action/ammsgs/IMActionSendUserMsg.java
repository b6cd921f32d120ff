/*
 * Sends a one-to-one message in two steps. Step 1 uploads any payload that cannot go inline
 * through IMActionUploadFile: Normal, Custom or CustomViewText text over 400 characters, audio, or
 * photo data. Step 2 passes the message to IMActionSendBaseUserMsg. begin marks the message as
 * sending and requires that it can be saved, and onActionBegan checks the recipient, sender and
 * send time. onActionDone and onActionFailed store the outcome. For long text, a substitute in
 * mRealUserMsg whose content is the uploaded file's ID is what gets sent, and its server ID and
 * time are copied back to mUserMsg afterward. mUserMsg must be set before begin.
 */
package am.imsdk.action.ammsgs;

import am.imsdk.action.IMAction;
import am.imsdk.action.fileserver.IMActionUploadFile;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.amim.IMUserMsgsMgr;
import am.imsdk.model.serverfile.audio.IMAudio;
import am.imsdk.model.serverfile.audio.IMAudiosMgr;
import am.imsdk.model.serverfile.image.IMImagePhoto;
import am.imsdk.model.serverfile.image.IMImagesMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

import android.util.Log;

import imsdk.data.IMMyself;
import imsdk.data.localchatmessagehistory.IMChatMessage;

import java.io.UnsupportedEncodingException;

public final class IMActionSendUserMsg extends IMAction
{
	/**
	 * Character count above which text is uploaded as a file; for example, 400 characters are sent
	 * inline and 401 are uploaded in step 1.
	 */
	public static final int IMTextMaxLength = 400;
	
	/**
	 * The caller's message; it must be set before begin, and its status is the one saved on
	 * success or failure.
	 */
	public IMUserMsg mUserMsg;
	
	/**
	 * Message sent in step 2 when it is not mUserMsg as given: a new file-text message for long
	 * text, or mUserMsg itself after a media upload; it stays null for short text.
	 */
	private IMUserMsg mRealUserMsg;
	/**
	 * Upload payload filled in step 1: UTF-8 bytes of Base64 text, or the audio or photo buffer.
	 */
	private byte[] mBuffer;
	
	public IMActionSendUserMsg()
	{
		// Two steps, matching the upload case and the send case in onActionStepBegan.
		mStepCount = 2;
	}
	
	@Override
	public void begin()
	{
		// Checked before super.begin, so a missing message never starts the action.
		if (mUserMsg == null)
		{
			DTLog.w("doneWithIMSDKError!");
			doneWithIMSDKError();
			return;
		}
		
		super.begin();
		
		mUserMsg.setStatus(IMChatMessage.SENDING_OR_RECVING);
		
		// A failed save ends the action with an error, even though super.begin has already run.
		if (!mUserMsg.saveFile())
		{
			DTLog.w("doneWithIMSDKError!");
			doneWithIMSDKError();
			return;
		}
	}

	@Override
	public void onActionDone()
	{
		// Uses the same length test as step 1 to spot the long-text path, then copies the
		// substitute's server message ID and send time back onto the caller's message.
		if (mUserMsg.getContent().length() > IMTextMaxLength)
		{
			mRealUserMsg.setStatus(IMChatMessage.SUCCESS);
			mRealUserMsg.saveFile();
		    
		    mUserMsg.setMsgID(mRealUserMsg.getMsgID());
		    mUserMsg.setServerSendTime(mRealUserMsg.getServerSendTime());
		}
		
		Log.i("imsdk", "send message success ! messageID=" + mUserMsg.getMsgID());
		IMUserMsgsMgr.getInstance().moveUnsentUserMsgToBeSent(
				mUserMsg);
		
		mUserMsg.setStatus(IMChatMessage.SUCCESS);
	    mUserMsg.saveFile();
	}

	@Override
	public void onActionFailed(String inErrorMessage)
	{
		// Only the caller's message is marked failed; any substitute keeps its own state.
		mUserMsg.setStatus(IMChatMessage.FAILURE);
		mUserMsg.saveFile();
	}

	
	@Override
	public void onActionBegan()
	{
		//检查参数合法性
		if (mUserMsg == null)
		{
			DTLog.w("doneWithIMSDKError!");
			doneWithIMSDKError();
			return;
		}
		
		// A null type must be rejected here, because the switches in onActionStepBegan would throw
		// on it.
		if (mUserMsg.getUserMsgType() == null)
		{
			DTLog.w("doneWithIMSDKError!");
			doneWithIMSDKError();
			return;
		}
		
		// Unit messages and received messages cannot be sent through this action.
		if (mUserMsg.getUserMsgType() == IMUserMsg.UserMsgType.Unit)
		{
			DTLog.w("doneWithIMSDKError!");
			doneWithIMSDKError();
			return;
		}
		
		if (mUserMsg.isRecv())
		{
			DTLog.w("doneWithIMSDKError!");
			doneWithIMSDKError();
			return;
		}
		
		if (!IMParamJudge.isCustomUserIDLegal(mUserMsg.getToCustomUserID()))
		{
			DTLog.w("doneWithIMSDKError!");
			doneWithIMSDKError();
			return;
		}
		
		// Null content becomes an empty string, so later length() calls cannot throw.
		if (mUserMsg.getContent() == null)
		{
			mUserMsg.setContent("");
		}
		
		// An illegal or missing sender is replaced by the current user's ID; a legal but different
		// sender is rejected on the next check, so only the current user can send.
		if (!IMParamJudge.isCustomUserIDLegal(mUserMsg.getFromCustomUserID()))
		{
			mUserMsg.setFromCustomUserID(IMMyself.getCustomUserID());
		}
		
		if (!mUserMsg.getFromCustomUserID().equals(IMMyself.getCustomUserID()))
		{
			DTLog.w("doneWithIMSDKError!");
			doneWithIMSDKError();
			return;
		}
		
		// A zero client send time counts as unset; a valid one is copied onto the substitute
		// message for long text.
		if (mUserMsg.getClientSendTime() == 0)
		{
			DTLog.w("doneWithIMSDKError!");
			doneWithIMSDKError();
			return;
		}
	}
	
	/********************** Step *********************/
	@Override
	public void onActionStepBegan(int inStep)
	{
		switch (inStep)
		{
		case 1:
			{
				// Each case either skips to step 2 or fills mBuffer for the upload below; other
				// types skip the upload.
				switch (mUserMsg.getUserMsgType())
				{
				case Normal:
				case Custom:
					{
						//判断是否可直传
						if (mUserMsg.getContent().length() <= IMTextMaxLength)
						{
							// Short text is sent inline, and mRealUserMsg stays null, so step 2
							// uses mUserMsg.
							nextStep();
							return;
						}
						
						//获取文本
						//获取文件
						IMFileText fileText = IMFileTextsMgr.getInstance().getFileTextWithText(mUserMsg.getContent());
						// The text is stored locally under a file ID, which becomes the
						// substitute's content.
						fileText.saveFile();
						
						//转码
						try
						{
							// Base64 text is converted to UTF-8 bytes; the catch runs only if the
							// charset name is unsupported.
							String base64String = DTTool.getBase64EncodedString(fileText.getText());
							mBuffer = base64String.getBytes("UTF8");
						}
						catch (UnsupportedEncodingException e)
						{
							e.printStackTrace();
							DTLog.w("doneWithIMSDKError!");
							doneWithIMSDKError();
							return;
						}
						
						//2.构造AMMsg
						mRealUserMsg = new IMUserMsg();
						// The substitute copies the sender, recipient and client send time; Normal
						// maps to NormalFileText and Custom to CustomFileText.
						mRealUserMsg.setFromCustomUserID(IMMyself.getCustomUserID());
						mRealUserMsg.setToCustomUserID(mUserMsg.getToCustomUserID());
						mRealUserMsg.setClientSendTime(mUserMsg.getClientSendTime());
						if (mUserMsg.getUserMsgType() == IMUserMsg.UserMsgType.Normal)
							mRealUserMsg.setUserMsgType(IMUserMsg.UserMsgType.NormalFileText);
						else
							mRealUserMsg.setUserMsgType(IMUserMsg.UserMsgType.CustomFileText);
						mRealUserMsg.setContent(fileText.getFileID());
					}
					break;
					
				// Handled like Normal and Custom text, except that the substitute type becomes
				// CustomViewFileText.
				case CustomViewText:
					{
						//判断是否可直传
						if (mUserMsg.getContent().length() <= IMTextMaxLength)
						{
							nextStep();
							return;
						}
						
						//获取文本
						//获取文件
						IMFileText fileText = IMFileTextsMgr.getInstance().getFileTextWithText(mUserMsg.getContent());
						fileText.saveFile();
						
						//转码
						try
						{
							String base64String = DTTool.getBase64EncodedString(fileText.getText());
							mBuffer = base64String.getBytes("UTF8");
						}
						catch (UnsupportedEncodingException e)
						{
							e.printStackTrace();
							DTLog.w("doneWithIMSDKError!");
							doneWithIMSDKError();
							return;
						}
						
						//2.构造AMMsg
						mRealUserMsg = new IMUserMsg();
						mRealUserMsg.setFromCustomUserID(IMMyself.getCustomUserID());
						mRealUserMsg.setToCustomUserID(mUserMsg.getToCustomUserID());
						mRealUserMsg.setClientSendTime(mUserMsg.getClientSendTime());
						if (mUserMsg.getUserMsgType() == IMUserMsg.UserMsgType.Normal)
							mRealUserMsg.setUserMsgType(IMUserMsg.UserMsgType.NormalFileText);
						else
							mRealUserMsg.setUserMsgType(IMUserMsg.UserMsgType.CustomViewFileText);
						mRealUserMsg.setContent(fileText.getFileID());
					}
					break;
				
				case Audio:
					{
						//MARK: buffer为了调用uploadFIle使用
						IMAudio audio = IMAudiosMgr.getInstance().getAudio(mUserMsg.getFileID());
						// Here an empty audio buffer is an error, with no attempt to reload it
						// from disk.
						if (audio.getBuffer() == null || audio.getBuffer().length == 0)
						{
							DTLog.w("doneWithIMSDKError!");
							doneWithIMSDKError();
							return;
						}
						if (!audio.isLocalFileExist())
							audio.saveFile();
						
						mBuffer = audio.getBuffer();
					}
					break;
				case Photo:
					{
						IMImagePhoto photo = IMImagesMgr.getInstance().getPhoto(mUserMsg.getFileID());
						// A photo with no buffer in memory is read from disk, and a failed read
						// ends the action.
						if (photo.getBuffer() == null || photo.getBufferLength() == 0)
							if (!photo.readFromFile())
							{
								DTLog.w("doneWithIMSDKError!");
								doneWithIMSDKError();
								return;
							}
						if (!photo.isLocalFileExist())
							photo.saveFile();
						
						mBuffer = photo.getBuffer();
					}
					break;
				default:
					nextStep();
					return;
				}
				
				// Upload failure ends this action with the upload's message; success re-keys local
				// data to the server file ID and then moves to step 2.
				IMActionUploadFile action = new IMActionUploadFile();
				action.mOnActionFailedListener = new OnActionFailedListener()
				{
					@Override
					public void onActionFailed(String inErrorMessage)
					{
						done(inErrorMessage);
					}
				};
				action.mOnActionDoneListener = new OnActionDoneListener()
				{
					@Override
					public void onActionDone()
					{
						switch (mUserMsg.getUserMsgType())
						{
						case Normal:
						case Custom:
						// All three text types share the same re-keying of the local text file.
						case CustomViewText:
							{
								//MART 改FileID
								if (mRealUserMsg == null)
								{
									DTLog.w("doneWithIMSDKError!");
									doneWithIMSDKError();
									return;
								}
								
								IMFileText fileText = IMFileTextsMgr.getInstance().getFileText(
										mRealUserMsg.getFileID());
								if (fileText == null)
								{
									DTLog.w("doneWithIMSDKError!");
									doneWithIMSDKError();
									return;
								}
								if (!fileText.isLocalFileExist())
								{
									DTLog.w("doneWithIMSDKError!");
									doneWithIMSDKError();
									return;
								}
								
								// The file under the old ID is deleted, the manager entry and file
								// ID change, and saveFile then writes it again under the server
								// ID.
								fileText.removeFile();
								IMFileTextsMgr.getInstance().replace(
										fileText.getFileID(), action.mFileID);
								fileText.setFileID(action.mFileID);
								fileText.saveFile();
							}
							break;
							
						case Audio:
							{
								// For media, the caller's message itself is sent in step 2 and
								// takes the server file ID below.
								mRealUserMsg = mUserMsg;
								
								IMAudio audio = IMAudiosMgr.getInstance().getAudio(mUserMsg.getFileID());
								// The audio stored under the client ID is deleted and saved again
								// under the server ID after the manager is re-keyed.
								audio.removeFile();
								IMAudiosMgr.getInstance().replaceClientFileID(audio.getFileID(), action.mFileID);
								audio.setFileID(action.mFileID);
								audio.saveFile();
							}
							break;
						case Photo:
							{
								mRealUserMsg = mUserMsg;
								
								IMImagePhoto photo = IMImagesMgr.getInstance().getPhoto(mUserMsg.getFileID());
								photo.removeFile();
								IMImagesMgr.getInstance().replacePhotoFileID(photo.getFileID(), action.mFileID);
								photo.setFileID(action.mFileID);
								photo.saveFile();
							}
							break;
						
						default:
							DTLog.w("doneWithIMSDKError!");
							doneWithIMSDKError();
							return;
						}
						
						// Only the text path can reach this check with no message, since audio and
						// photo assign it above.
						if (mRealUserMsg == null)
						{
							DTLog.w("doneWithIMSDKError!");
							doneWithIMSDKError();
							return;
						}
						
						// Step 2 sends a message that now points at the uploaded file.
						mRealUserMsg.setFileID(action.mFileID);
						nextStep();
					}
				};
				// The buffer must be set before begin starts the upload.
				action.mBuffer = mBuffer;
				action.begin();
			}
			break;
			
		case 2:
			{
				IMActionSendBaseUserMsg action = new IMActionSendBaseUserMsg();
				// Step 2 prefers the message prepared in step 1 and otherwise sends the caller's
				// message unchanged.
				if (mRealUserMsg != null)
					action.mUserMsg = mRealUserMsg;
				else
					action.mUserMsg = mUserMsg;
				// The base send's outcome finishes this action: success calls done(), and failure
				// passes the error message on.
				action.mOnActionDoneEndListener = new OnActionDoneEndListener()
				{
					@Override
					public void onActionDoneEnd()
					{
						done();
					}
				};
				action.mOnActionFailedListener = new OnActionFailedListener()
				{
					@Override
					public void onActionFailed(String inErrorMessage)
					{
						done(inErrorMessage);
					}
				};
				action.begin();
			}
			break;
		}
	}
}
