/*
 * Sends a group message in two steps. Step 1 uploads any payload that cannot travel inline through
 * IMActionUploadFile: text over 400 characters, audio, or photo data. Step 2 hands the message to
 * IMActionSendBaseTeamMsg. begin marks the message as sending and saves it, onActionBegan rejects
 * unusable messages, and onActionDone or onActionFailed store the outcome. Long text goes out as a
 * substitute message in mRealTeamMsg that carries the uploaded file's ID, and its server ID and
 * send time are copied back to mTeamMsg after success. Callers must set mTeamMsg before calling
 * begin.
 */
package am.imsdk.action.ammsgs;

import am.imsdk.action.IMAction;
import am.imsdk.action.fileserver.IMActionUploadFile;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.model.amimteam.IMTeamMsgsMgr;
import am.imsdk.model.serverfile.audio.IMAudio;
import am.imsdk.model.serverfile.audio.IMAudiosMgr;
import am.imsdk.model.serverfile.image.IMImagePhoto;
import am.imsdk.model.serverfile.image.IMImagesMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

import imsdk.data.IMMyself;
import imsdk.data.recentgroups.IMGroupChatMessage;

import java.io.UnsupportedEncodingException;

public final class IMActionSendTeamMsg extends IMAction
{
	/**
	 * Character count above which Normal and Custom text is uploaded as a file instead of sent
	 * inline; for example, 400 characters go direct and 401 go through the upload in step 1.
	 */
	public static final int IMTextMaxLength = 400;
	
	/**
	 * The caller's message; it must be set before begin, and its status is the one tracked and
	 * saved.
	 */
	public IMTeamMsg mTeamMsg;
	
	/**
	 * Message handed to step 2 when it differs from mTeamMsg: a new file-text message for long
	 * text, or mTeamMsg itself after an audio or photo upload; it stays null for short text, so
	 * step 2 falls back to mTeamMsg.
	 */
	private IMTeamMsg mRealTeamMsg;
	/**
	 * Bytes given to the upload action in step 1: the Base64 text encoded as UTF-8, or the raw
	 * audio or photo buffer.
	 */
	private byte[] mBuffer;
	
	public IMActionSendTeamMsg()
	{
		// Two steps, matching the upload case and the send case in onActionStepBegan.
		mStepCount = 2;
	}
	
	@Override
	public void begin()
	{
		// Checked before super.begin, so a missing message fails without starting the action or
		// touching any status.
		if (mTeamMsg == null)
		{
			DTLog.w("doneWithIMSDKError!");
			doneWithIMSDKError();
			return;
		}
		
		super.begin();
		
		// Persists the sending state, so the stored copy shows the message in flight until
		// onActionDone or onActionFailed overwrites it.
		mTeamMsg.setStatus(IMGroupChatMessage.SENDING_OR_RECVING);
		mTeamMsg.saveFile();
	}
	
	@Override
	public void onActionDone()
	{
		// Uses the same length test as step 1 to detect that the text went out through a
		// substitute; that copy is marked sent, and the caller's message takes its server ID and
		// send time.
		if (mTeamMsg.getContent().length() > IMTextMaxLength)
		{
			mRealTeamMsg.setStatus(IMGroupChatMessage.SUCCESS);
			mRealTeamMsg.saveFile();
		    
		    mTeamMsg.setMsgID(mRealTeamMsg.getMsgID());
		    mTeamMsg.setServerSendTime(mRealTeamMsg.getServerSendTime());
		}
		
		IMTeamMsgsMgr.getInstance().moveUnsentTeamMsgToBeSent(
				mTeamMsg);
		
		mTeamMsg.setStatus(IMGroupChatMessage.SUCCESS);
	    mTeamMsg.saveFile();
	}

	@Override
	public void onActionFailed(String inErrorMessage)
	{
		// Only the caller's message is marked failed; a substitute built for long text keeps
		// whatever state it had.
		mTeamMsg.setStatus(IMGroupChatMessage.FAILURE);
		mTeamMsg.saveFile();
	}
	
	@Override
	public void onActionBegan()
	{
		//检查参数合法性
		if (mTeamMsg == null)
		{
			DTLog.w("doneWithIMSDKError!");
			doneWithIMSDKError();
			return;
		}
		
		// A null type must be rejected here, because switching on a null enum in onActionStepBegan
		// would throw.
		if (mTeamMsg.getTeamMsgType() == null)
		{
			DTLog.w("doneWithIMSDKError!");
			doneWithIMSDKError();
			return;
		}
		
		// Unit messages and received messages cannot be sent through this action; each rejection
		// ends it through doneWithIMSDKError.
		if (mTeamMsg.getTeamMsgType() == IMTeamMsg.TeamMsgType.Unit)
		{
		    DTLog.w("doneWithIMSDKError!");
			doneWithIMSDKError();
			return;
		}
		
		if (mTeamMsg.isRecv())
		{
			DTLog.w("doneWithIMSDKError!");
			doneWithIMSDKError();
			return;
		}
		
		if (!IMParamJudge.isTeamIDLegal(mTeamMsg.getTeamID()))
		{
			DTLog.w("doneWithIMSDKError!");
			doneWithIMSDKError();
			return;
		}
		
		// Null content becomes an empty string, so the later length() calls in step 1 and
		// onActionDone cannot throw.
		if (mTeamMsg.getContent() == null)
		{
			mTeamMsg.setContent("");
		}
		
		// A zero client send time counts as unset; a valid one is copied onto the substitute
		// message for long text.
		if (mTeamMsg.getClientSendTime() == 0)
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
				// Each case either skips to step 2 or fills mBuffer and continues to the upload
				// below; types other than the four listed skip the upload.
				switch (mTeamMsg.getTeamMsgType())
				{
				case Normal:
				case Custom:
					{
						//判断是否可直传
						if (mTeamMsg.getContent().length() <= IMTextMaxLength)
						{
							// Short text is sent inline, with no upload, and mRealTeamMsg stays
							// null.
							nextStep();
							return;
						}
						
						//获取文本
						//获取文件
						IMFileText fileText = IMFileTextsMgr.getInstance().getFileTextWithText(mTeamMsg.getContent());
						// The text is stored locally under a file ID before the upload; that ID
						// becomes the substitute message's content.
						fileText.saveFile();
						
						//转码
						try
						{
							// The text is Base64 encoded and turned into UTF-8 bytes for the
							// upload; the catch only runs if the runtime does not know the charset
							// name.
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
						mRealTeamMsg = new IMTeamMsg();
						// The substitute copies the sender, team and client send time, and its
						// type marks it as file text: Normal maps to NormalFileText and Custom to
						// CustomFileText.
						mRealTeamMsg.setFromCustomUserID(IMMyself.getCustomUserID());
						mRealTeamMsg.setTeamID(mTeamMsg.getTeamID());
						mRealTeamMsg.setClientSendTime(mTeamMsg.getClientSendTime());
						if (mTeamMsg.getTeamMsgType() == IMTeamMsg.TeamMsgType.Normal)
							mRealTeamMsg.setTeamMsgType(IMTeamMsg.TeamMsgType.NormalFileText);
						else
							mRealTeamMsg.setTeamMsgType(IMTeamMsg.TeamMsgType.CustomFileText);
						mRealTeamMsg.setContent(fileText.getFileID());
					}
					break;
				
				case Audio:
					{
						//MARK: buffer为了调用uploadFIle使用
						IMAudio audio = IMAudiosMgr.getInstance().getAudio(mTeamMsg.getFileID());
						// An empty in-memory audio buffer is reloaded from disk, and a missing
						// local file is written, so the upload has bytes and a local copy exists.
						if (audio.getBuffer() == null || audio.getBuffer().length == 0)
							audio.readFromFile();
						if (!audio.isLocalFileExist())
							audio.saveFile();
						
						mBuffer = audio.getBuffer();
					}
					break;
				case Photo:
					{
						IMImagePhoto photo = IMImagesMgr.getInstance().getPhoto(mTeamMsg.getFileID());
						// Unlike audio, a photo that cannot be read back from disk ends the action
						// with an error.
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
				
				// The upload's callbacks drive this action: failure ends it with the upload's
				// message, and success re-keys local files to the server file ID before moving to
				// step 2.
				IMActionUploadFile action = new IMActionUploadFile();
				action.mOnActionFailedEndListener = new OnActionFailedEndListener()
				{
					@Override
					public void onActionFailedEnd(String inErrorMessage)
					{
						done(inErrorMessage);
					}
				};
				action.mOnActionDoneEndListener = new OnActionDoneEndListener()
				{
					@Override
					public void onActionDoneEnd()
					{
						switch (mTeamMsg.getTeamMsgType())
						{
						case Normal:
						case Custom:
							{
								//MART 改FileID
								if (mRealTeamMsg == null)
								{
									DTLog.w("doneWithIMSDKError!");
									doneWithIMSDKError();
									return;
								}
								
								// The local text file is looked up by the substitute's file ID,
								// then re-keyed in the manager and on disk under the server ID in
								// action.mFileID.
								IMFileText fileText = IMFileTextsMgr.getInstance().getFileText(
										mRealTeamMsg.getFileID());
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
								
								fileText.readFromFile();
								IMFileTextsMgr.getInstance().replace(
										fileText.getFileID(), action.mFileID);
								fileText.setFileID(action.mFileID);
								fileText.saveFile();
							}
							break;
							
						case Audio:
							{
								// For media, the caller's message itself is sent in step 2, so it
								// is assigned here and receives the new file ID below.
								mRealTeamMsg = mTeamMsg;
								
								IMAudio audio = IMAudiosMgr.getInstance().getAudio(mTeamMsg.getFileID());
								// The file stored under the client-side ID is removed, the manager
								// entry is re-keyed, and the audio is saved again under the server
								// ID.
								audio.removeFile();
								IMAudiosMgr.getInstance().replaceClientFileID(audio.getFileID(), action.mFileID);
								audio.setFileID(action.mFileID);
								audio.saveFile();
							}
							break;
						case Photo:
							{
								mRealTeamMsg = mTeamMsg;
								
								IMImagePhoto photo = IMImagesMgr.getInstance().getPhoto(mTeamMsg.getFileID());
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
						
						// Audio and photo always set mRealTeamMsg above, so this check only
						// matters for the text path.
						if (mRealTeamMsg == null)
						{
							DTLog.w("doneWithIMSDKError!");
							doneWithIMSDKError();
							return;
						}
						
						mRealTeamMsg.setFileID(action.mFileID);
						nextStep();
					}
				};
				
				// The buffer must be assigned before begin starts the upload.
				action.mBuffer = mBuffer;
				action.begin();
			}
			break;
			
		case 2:
			{
				IMActionSendBaseTeamMsg action = new IMActionSendBaseTeamMsg();
				// Step 2 prefers the substitute or media message from step 1 and falls back to the
				// caller's message for short text and for skipped types.
				if (mRealTeamMsg != null)
					action.mTeamMsg = mRealTeamMsg;
				else
					action.mTeamMsg = mTeamMsg;
				// The base send's success or failure finishes this action with the same outcome.
				action.mOnActionDoneEndListener = new OnActionDoneEndListener()
				{
					@Override
					public void onActionDoneEnd()
					{
						done();
					}
				};
				action.mOnActionFailedEndListener = new OnActionFailedEndListener()
				{
					@Override
					public void onActionFailedEnd(String inErrorMessage)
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
