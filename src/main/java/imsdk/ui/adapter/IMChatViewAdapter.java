/*
 * Binds a one-to-one chat history to list rows. Each row inflates one layout from the resource ID
 * list, finds its sub-views by index in that list, and fills a system line, a custom notice, or a
 * left (received) or right (sent) bubble. Rows run in reverse key order, so position 0 is the last
 * key of the history. getView decides whether a row gets a time tip, subscribes to send-status
 * changes of outgoing messages and hands off to updateView, which calls dealMsg for the bubble
 * body and updatePhotoUI for photo overlays. Audio playback state and the photo popup live in
 * fields shared by all rows.
 */
package imsdk.ui.adapter;

import am.imsdk.model.IMAudioPlayer;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.im.IMUserChatMsgHistory;
import am.imsdk.model.im.IMUserMsgHistoriesMgr;
import am.imsdk.model.serverfile.audio.IMAudio;
import am.imsdk.model.serverfile.audio.IMAudiosMgr;
import am.imsdk.model.serverfile.image.IMImagePhoto;
import am.imsdk.model.serverfile.image.IMImageThumbnail;
import am.imsdk.model.serverfile.image.IMImagesMgr;
import am.imsdk.model.userinfo.IMPrivateUserInfo;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTNotificationCenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import imsdk.data.IMMyself;
import imsdk.data.custommessage.IMMyselfCustomMessage;
import imsdk.data.localchatmessagehistory.IMChatMessage;
import imsdk.data.localchatmessagehistory.IMMyselfLocalChatMessageHistory;
import imsdk.data.mainphoto.IMSDKMainPhoto;
import imsdk.mm.gif.GifEmotionUtils;
import imsdk.mm.util.CPResourceUtil;
import imsdk.mm.util.DateUtils;
import imsdk.mm.util.ViewHolder;
import imsdk.ui.cache.ImageDisplayer;
import imsdk.ui.views.IMBaseChatView;
import imsdk.views.IMChatImageView;
import imsdk.views.IMChatView;
import imsdk.views.IMCustomLView;
import imsdk.views.IMCustomRView;
import imsdk.views.RoundedImageView;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * 聊天窗口适配器，可拓展，复写updateView()方法可以定制化一些属性。
 *
 * */
public class IMChatViewAdapter extends IMBaseChatViewAdapter {
	/**
	 * History whose message keys back every row; getCount, getItem and getView all index its key
	 * list, and the send-status observer replaces those keys.
	 */
	private IMUserChatMsgHistory mUserChatMsgHistory;
	/**
	 * Peer whose history the send-status observer reloads and whose stored history the resend
	 * button edits; assigned only when it passes the ID check.
	 */
	private String mCustomUserID;

	/**
	 * 构造方法
	 */
	public IMChatViewAdapter(IMChatView imchatView, Context context,
			GifEmotionUtils gifEmotionUtils, ArrayList<Integer> ids,
			boolean userNameVisible, boolean userMainPhotoVisible,
			int userMainPhotoCornerRadius,
			IMBaseChatView.OnChatViewTouchListener onChatViewTouchListener,
			String customUserID, IMUserChatMsgHistory userChatMsgHistory){
		super(context, gifEmotionUtils, ids, userNameVisible,
				userMainPhotoVisible,
				userMainPhotoCornerRadius, onChatViewTouchListener);

		// On an illegal ID the error is logged and the constructor returns, so the chat view, peer
		// ID and history are not assigned.
		if (!IMParamJudge.isCustomUserIDLegal(customUserID)) {
			Log.e("im",
					"!IMParamJudge.isCustomUserIDLegal(customUserID) , customUserID="
							+ customUserID);
			return;
		}
		mImchatView=imchatView;
		mCustomUserID = customUserID;
		mUserChatMsgHistory = userChatMsgHistory;
	}

	/**
	 * 更新要显示的自定义用户id
	 *
	 * @param customUserID
	 *            自定义用户id

	 */
	public void setCustomUserID(String customUserID,
			IMUserChatMsgHistory userChatMsgHistory) {
		// The ID and history are replaced together or not at all; an illegal ID leaves the
		// previous pair in place.
		if (!IMParamJudge.isCustomUserIDLegal(customUserID)) {
			Log.e("im",
					"!IMParamJudge.isCustomUserIDLegal(customUserID) , customUserID="
							+ customUserID);
			return;
		}
		mCustomUserID = customUserID;
		mUserChatMsgHistory = userChatMsgHistory;
	}

	// ///////////////////////////////////////////////////
	// / 接口方法
	// ///////////////////////////////////////////////////
	public Object getItem(int position) {
		// Positions count from the end of the key list: with 5 keys, position 0 reads key index 4
		// and position 4 reads key index 0.
		return mUserChatMsgHistory.getUserMsg(mUserChatMsgHistory
				.getAryUserMsgKeys().size() - 1 - position);
	}

	@Override
	public int getCount() {
		// The count is read from the key list on each call, so it reflects keys replaced by the
		// observer or by setCustomUserID.
		return mUserChatMsgHistory.getAryUserMsgKeys().size();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Every row uses the single layout at index 0 of the ID list; a recycled row keeps its
			// old state until updateView and dealMsg reset it.
			convertView = mInflater.inflate(this.mIDs.get(0), null);
		}

		if (convertView == null) {
			Log.e("im", "convertView == null");
			return null;
		}

		// Same reversed mapping as getItem.
		IMUserMsg userMsg = mUserChatMsgHistory.getUserMsg(mUserChatMsgHistory.getAryUserMsgKeys().size() - 1 - position);
		
		long nexttime = 0;
        long curtime = 0;
        // The comparison message sits at the next key index, which is the row above (position -
        // 1). For position 0 that index equals the key count, so there is none. For example, with
        // 5 keys, position 2 uses key 2 and compares it with key 3.
        IMUserMsg nextUserMsg = mUserChatMsgHistory.getAryUserMsgKeys().size()-position>=mUserChatMsgHistory.getAryUserMsgKeys().size()?null:mUserChatMsgHistory.getUserMsg(mUserChatMsgHistory.getAryUserMsgKeys().size()-position);
        if(nextUserMsg!=null&&nextUserMsg.getUserChatMessage()!=null){
        	// A message's time is its server send time, or its client send time when the server
        	// time is 0.
        	nexttime=nextUserMsg.getUserChatMessage().getServerSendTime()==0?nextUserMsg.getUserChatMessage().getClientSendTime():nextUserMsg.getUserChatMessage().getServerSendTime();
        	curtime=userMsg.getUserChatMessage().getServerSendTime()==0?userMsg.getUserChatMessage().getClientSendTime():userMsg.getUserChatMessage().getServerSendTime();

            // The tip shows only when both times are known and this message is more than 120 later
            // than the one above. For example, 1000 against 900 shows it and 1000 against 950
            // hides it. The flag is stored on the message for updateView to read.
            if(nexttime!=0&&curtime!=0&&curtime>nexttime+120)
            {
            	userMsg.setShowMsgTime(true);
            }
            else
            {
            	userMsg.setShowMsgTime(false);
            }
        }else{
        	// The first row, and any row whose neighbour has no chat message, always gets a time
        	// tip.
        	userMsg.setShowMsgTime(true);
        }
		
		// Outgoing messages get a send-status observer, so the list redraws when their status
		// changes.
		if (userMsg.isRecv() == false) {
			// Old observers on the key are removed first, so binding the same row many times
			// leaves one observer per message instead of stacking them.
			DTNotificationCenter.getInstance().removeObservers(
					userMsg.getSendStatusChangedNotificationKey());
			DTNotificationCenter.getInstance().addObserver(
					userMsg.getSendStatusChangedNotificationKey(),
					new Observer() {
						@Override
						public void update(Observable observable, Object data) {
							IMUserChatMsgHistory his = IMUserMsgHistoriesMgr
									.getInstance().getNewUserChatMsgHistory(
											mCustomUserID);
							// The fresh history's keys replace those of the history this adapter
							// holds, so getCount and getItem see the new state before the refresh.
							mUserChatMsgHistory.setUserMsgKeys(his
									.getAryUserMsgKeys());
							his = null;
							notifyDataSetChanged();
						}
					});
			// The key is recorded in the base class's list of keys this adapter has subscribed to.
			mSendStatusNotificationKeys.add(userMsg.getSendStatusChangedNotificationKey());
		}

		updateView(position, convertView, userMsg);
		return convertView;
	}

	
	
	/**
	 * Fills one row. It hides the shared pieces, picks the system, notice or bubble layout by
	 * message type, then sets the name, head photo and time tip for bubbles. Overrides must keep
	 * the view indices used here in line with the layout given in the ID list.
	 */
	protected void updateView(final int position, final View convertView, final IMUserMsg userMsg) {
		final TextView systemTip = (TextView) ViewHolder
				.get(convertView, mIDs.get(1));
		final TextView systemContent = (TextView) ViewHolder.get(
				convertView, mIDs.get(2));
		final RoundedImageView leftHead = (RoundedImageView)ViewHolder
				.get(convertView, mIDs.get(3));
		final ImageView leftAddon = (ImageView) ViewHolder.get(
				convertView, mIDs.get(4));
		final TextView leftUserName = (TextView) ViewHolder.get(
				convertView, mIDs.get(5));
		final TextView leftContent = (TextView) ViewHolder.get(
				convertView, mIDs.get(6));
		RelativeLayout leftImageRoot = (RelativeLayout) ViewHolder.get(
				convertView, mIDs.get(7));
		TextView leftImageProgress = (TextView) ViewHolder.get(
				convertView, mIDs.get(8));
		View leftImageMask = ViewHolder.get(convertView,
				mIDs.get(9));
		final ImageView leftImage = (ImageView) ViewHolder.get(
				convertView, mIDs.get(10));

		final RoundedImageView rightHead = (RoundedImageView)ViewHolder
				.get(convertView, mIDs.get(11));
		final ImageView rightAddon = (ImageView) ViewHolder.get(
				convertView, mIDs.get(12));
		final TextView rightUserName = (TextView) ViewHolder.get(
				convertView, mIDs.get(13));
		final TextView rightContent = (TextView) ViewHolder.get(
				convertView, mIDs.get(14));
		RelativeLayout rightImageRoot = (RelativeLayout) ViewHolder.get(
				convertView, mIDs.get(15));
		TextView rightImageProgress = (TextView) ViewHolder.get(
				convertView, mIDs.get(16));
		View rightImageMask = ViewHolder.get(convertView,
				mIDs.get(17));
		ImageView rightImage = (ImageView) ViewHolder.get(
				convertView, mIDs.get(18));

		// Indices 20 and 21 are the whole left and right halves; a bubble shows exactly one of
		// them, and system or notice rows show neither.
		final View leftView = ViewHolder.get(convertView, mIDs.get(20));
		final View rightView = ViewHolder.get(convertView, mIDs.get(21));
		
		IMCustomLView customView = (IMCustomLView)ViewHolder.get(convertView, mIDs.get(33));
		
		
		IMCustomRView leftCustomViewRoot = (IMCustomRView)ViewHolder.get(convertView, mIDs.get(34));
		IMCustomRView rightCustomViewRoot = (IMCustomRView)ViewHolder.get(convertView, mIDs.get(35));
		
		
		LinearLayout leftChatViewRoot=(LinearLayout)ViewHolder.get(convertView, mIDs.get(36));
		LinearLayout rightChatViewRoot=(LinearLayout)ViewHolder.get(convertView, mIDs.get(37));
		// These three are hidden up front because a recycled row may have shown them for another
		// message.
		systemTip.setVisibility(View.GONE);
		systemContent.setVisibility(View.GONE);
		customView.setVisibility(View.GONE);
		
		
		TextView userTextView = null;
		RoundedImageView userImageView = null;
		if (userMsg.getUserMsgType() == IMUserMsg.UserMsgType.System) {
			leftView.setVisibility(View.GONE);
			rightView.setVisibility(View.GONE);

			systemContent.setText(userMsg.getContent());
			systemContent.setVisibility(View.VISIBLE);
			// The system background is set only when a resource was configured (-1 means none),
			// and the text colour only when it is non-zero.
			if (mChatSystemTipsResid != -1) {
				systemContent.setBackgroundResource(mChatSystemTipsResid);
			}
			if (mChatSystemTipsTextColor != 0) {
				systemContent.setTextColor(mChatSystemTipsTextColor);
			}
		}else if(userMsg.getUserMsgType() == IMUserMsg.UserMsgType.IMSDKNotice){
			leftView.setVisibility(View.GONE);
			rightView.setVisibility(View.GONE);
			
			// Without a listener the notice row stays empty, since both halves and the custom view
			// are already hidden.
			if(mOnChatCustomTipsViewInitListener!=null){
				customView.setVisibility(View.VISIBLE);
				mOnChatCustomTipsViewInitListener.onInitView(customView, userMsg.getContent(), userMsg.isRecv());
			}
		}
		else {
			int status = userMsg.getStatus();

			// Received messages go left and sent ones right; the chosen name and head views are
			// kept for the name and photo steps below.
			if (userMsg.isRecv()) {
				rightView.setVisibility(View.GONE);
				leftView.setVisibility(View.VISIBLE);
				userTextView = leftUserName;
				userImageView = leftHead;
				
				dealMsg(position, leftContent,leftChatViewRoot,leftImageRoot,leftCustomViewRoot,
						leftImage, leftImageProgress, leftImageMask,
						leftAddon, userMsg, status, convertView);
			} else {
				leftView.setVisibility(View.GONE);
				rightView.setVisibility(View.VISIBLE);
				userTextView = rightUserName;
				userImageView = rightHead;
				
				dealMsg(position, rightContent,rightChatViewRoot,rightImageRoot,rightCustomViewRoot,
						rightImage, rightImageProgress, rightImageMask,
						rightAddon, userMsg, status, convertView);
			}

			if (mUserNameVisible) {
				leftUserName.setVisibility(View.VISIBLE);
				rightUserName.setVisibility(View.VISIBLE);
				// The nickname comes from the sender's user info for received messages and from
				// the own user info for sent ones; when it is null or empty, the message's sender
				// custom ID is shown instead.
				String userNickName = null;

				if (userMsg.isRecv()) {
					IMPrivateUserInfo userInfo = IMUsersMgr.getInstance()
							.getUserInfo(userMsg.getFromUID());
					userNickName = userInfo.getNickname();
				} else {
					userNickName = IMUsersMgr.getInstance().getMySelfUserInfo()
							.getNickname();
				}

				if (userNickName == null || userNickName.length() == 0) {
					userTextView.setText(userMsg.getFromCustomUserID());
				} else {
					userTextView.setText(userNickName);
				}
			} else {
				leftUserName.setVisibility(View.GONE);
				rightUserName.setVisibility(View.GONE);
			}

			if (mUserMainPhotoVisible) {
				userImageView.setVisibility(View.VISIBLE);
				userImageView.setCornerRadius(mUserMainPhotoCornerRadius);

				if (userMsg.isRecv()) {
					// A cached bitmap under the side's key is used when the entry exists and its
					// reference still holds one. Otherwise the main photo is loaded by file ID at
					// 80 by 80: the sender's for the left side, the own ID's for the right.
					if (mUserMainPhotoCacheMap.get("LeftUserMainPhoto") != null
							&& mUserMainPhotoCacheMap.get("LeftUserMainPhoto")
									.get() != null) {
						userImageView.setImageBitmap(mUserMainPhotoCacheMap
								.get("LeftUserMainPhoto").get());
					} else {
						ImageDisplayer.getInstance(mContext).displayBmp(
								userImageView,
								IMSDKMainPhoto.getFileID(userMsg
										.getFromCustomUserID()),
								80, 80);
					}
				} else {
					if (mUserMainPhotoCacheMap.get("RightUserMainPhoto") != null
							&& mUserMainPhotoCacheMap.get("RightUserMainPhoto")
									.get() != null) {
						userImageView.setImageBitmap(mUserMainPhotoCacheMap
								.get("RightUserMainPhoto").get());
					} else {
						ImageDisplayer.getInstance(mContext).displayBmp(
								userImageView,
								IMSDKMainPhoto.getFileID(IMMyself
										.getCustomUserID()),
								80, 80);
					}
				}
				// The click listener is attached again on each bind, so it reports this row's
				// sender ID rather than a recycled one.
				dealHeadPhotoClick(userImageView, userMsg);
			} else {
				userImageView.setVisibility(View.GONE);
			}
			// The tip needs both the adapter switch and the flag set in getView. It shows the
			// server time, or the client time when that is 0, formatted by DateUtils.
			if(mIsShowChatTime)
			{
				if(userMsg.isShowMsgTime()&&userMsg.getUserChatMessage()!=null){
					long sendtime = userMsg.getUserChatMessage().getServerSendTime()==0?userMsg.getUserChatMessage().getClientSendTime():userMsg.getUserChatMessage().getServerSendTime();

					systemTip.setVisibility(View.VISIBLE);
					systemTip.setText(DateUtils.getMsgTimeBylong(sendtime));
					if (mChatTimeResid != 0) {
						systemTip.setBackgroundResource(mChatTimeResid);
					}
				}else{
					systemTip.setVisibility(View.GONE);
				}
			}else{
				systemTip.setVisibility(View.GONE);
			}
		}
	}

	private void dealHeadPhotoClick(RoundedImageView roundedImageView,
			final IMUserMsg userMsg) {
		roundedImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mHeadPhotoClickListener != null) {
					mHeadPhotoClickListener.onClick(v,
							userMsg.getFromCustomUserID());
				}
			}
		});
	}

	/**
	 * Fills one side's bubble. It resets the recycled views, adds resend or progress state from
	 * the message status, applies bubble colours, then shows the body for the message type.
	 */
	private void dealMsg(final int position, final TextView contentView,LinearLayout chatViewRoot,RelativeLayout imageRoot,
			IMCustomRView customViewRoot,
			final ImageView imageView, TextView imageProgress,
			View imageMask, final ImageView addon, final IMUserMsg userMsg,
			int status, final View convertView) {
		String content = userMsg.getContent();

		// Listeners, tags and visibility from a previous binding are cleared, so nothing from
		// another message carries over through recycling.
		contentView.setOnTouchListener(null);
		contentView.setTag(null);
		contentView.setVisibility(View.GONE);
		contentView.setOnClickListener(null);
		
		chatViewRoot.setVisibility(View.GONE);
		imageRoot.setVisibility(View.GONE);
		customViewRoot.setVisibility(View.GONE);
		imageView.setTag(null);
		addon.setTag(null);
		// INVISIBLE rather than GONE keeps the addon's space in the layout.
		addon.setVisibility(View.INVISIBLE);
		addon.setOnClickListener(null);

		// The progress view at index 19 is one per row and shared by both sides; it is shown only
		// for outgoing messages still sending.
		View rightProgress = ViewHolder.get(convertView, mIDs.get(19));
		rightProgress.setVisibility(View.INVISIBLE);

		// A failed message gets a resend button tagged with its row position.
		if (status == IMChatMessage.FAILURE) {
			addon.setVisibility(View.VISIBLE);
			addon.setTag(position);
			addon.setImageResource(CPResourceUtil.getDrawableId(this.mContext,"im_btn_style_resend"));
			addon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					
					// Resend removes the stored unsent copy matched by client send time, saves the
					// history, removes the message's file and redraws, and only then sends the
					// content again by type.
					IMUserChatMsgHistory history = IMUserMsgHistoriesMgr.getInstance().getUserChatMsgHistory(mCustomUserID);
					history.removeUnsentUserMsgWithClientSendTime(userMsg.getClientSendTime());
					history.saveFile();
					
					userMsg.removeFile();
					notifyDataSetChanged();

					if (userMsg.getUserMsgType() == IMUserMsg.UserMsgType.Normal)
					{
						IMMyself.sendText(userMsg.getContent(),
								userMsg.getToCustomUserID(), 10,
								new IMMyself.OnActionListener() {
									@Override
									public void onSuccess() {
										if(getSendMessageListener()!=null){
											// After a successful send, the local message at index
											// 0 for the peer is read to report its text, ID and
											// server time to the send listener.
											IMChatMessage chatMsg=IMMyselfLocalChatMessageHistory.getChatMessage(userMsg.getToCustomUserID(), 0);
											getSendMessageListener().onSendTextSuccess(chatMsg.getText(), chatMsg.getMessageId(), userMsg.getToCustomUserID(), chatMsg.getServerSendTime());
										}
									}

									@Override
									public void onFailure(
											String failureDescription) {
										// Failure code 102 also shows a toast saying the recipient
										// cannot yet receive the message; every failure is passed
										// to the send listener.
										if (failureDescription!=null&&failureDescription.equals("102")) {
											Toast.makeText(mContext, "对方还没有安装最近版本，暂不能收到消息", Toast.LENGTH_LONG).show();
										}

										if(getSendMessageListener()!=null){
											getSendMessageListener().onSendError(failureDescription);
										}
									}
								});
					}
					
					
					else if (userMsg.getUserMsgType() == IMUserMsg.UserMsgType.Photo) {
						// Photos are resent from the full bitmap held under the message's file ID.
						final String fileId=userMsg.getFileID();
						
						final IMImagePhoto photo = IMImagesMgr
								.getInstance().getPhoto(fileId);

						IMMyself.sendBitmap(photo.getBitmap(),
								userMsg.getToCustomUserID(), 30,
								new IMMyself.OnActionProgressListener() {
									@Override
									public void onSuccess() {
										if(getSendMessageListener()!=null){
											IMChatMessage chatMsg=IMMyselfLocalChatMessageHistory.getChatMessage(userMsg.getToCustomUserID(), 0);
											getSendMessageListener().onSendBitmapSuccess(chatMsg.getFileId(), chatMsg.getMessageId(), userMsg.getToCustomUserID(), chatMsg.getServerSendTime());

										}
									}
									
									@Override
									public void onProgress(double progressRate) {
										
									}

									@Override
									public void onFailure(
											String failureDescription) {
										if (failureDescription!=null&&failureDescription.equals("102")) {
											Toast.makeText(mContext, "对方还没有安装最近版本，暂不能收到消息", Toast.LENGTH_LONG).show();
										}
										if(getSendMessageListener()!=null){
											getSendMessageListener().onSendError(failureDescription);
										}
									}
								});
						
					}else if(userMsg.getUserMsgType() == IMUserMsg.UserMsgType.CustomViewText){
						// Custom text resends report failures only; success calls nothing.
						IMMyselfCustomMessage.sendText(true, userMsg.getContent(),
								userMsg.getToCustomUserID(), 10,
								new IMMyself.OnActionListener() {
									@Override
									public void onSuccess() {
										
									}

									@Override
									public void onFailure(
											String failureDescription) {
										if(getSendMessageListener()!=null){
											getSendMessageListener().onSendError(failureDescription);
										}
									}
								});
					}
					else if (userMsg.getUserMsgType() == IMUserMsg.UserMsgType.Audio) {
						// The voice is resent from the bytes cached under the message's file ID.
						IMAudio audio = IMAudiosMgr.getInstance().getAudio(userMsg.getFileID());
						// Format and duration come from the message's extra data; optString and
						// optLong give an empty string and 0 when the key is absent.
						IMMyself.sendAudio(audio.getBuffer(), userMsg.getExtraData().optString("format"),
								userMsg.getExtraData().optLong("durationInMilliSeconds"),
								userMsg.getToCustomUserID(), 30,
								new IMMyself.OnActionProgressListener() {
									@Override
									public void onSuccess() {
										if(getSendMessageListener()!=null){
											IMChatMessage chatMsg=IMMyselfLocalChatMessageHistory.getChatMessage(userMsg.getToCustomUserID(), 0);
											getSendMessageListener().onSendRecordingSuccess(chatMsg.getFileId(), chatMsg.getMessageId(), userMsg.getToCustomUserID(), chatMsg.getServerSendTime());
										}
									}

									@Override
									public void onProgress(double progressRate) {

									}

									@Override
									public void onFailure(
											String failureDescription) {
										if (failureDescription!=null&&failureDescription.equals("102")) {
											Toast.makeText(mContext, "对方还没有安装最近版本，暂不能收到消息", Toast.LENGTH_LONG).show();
										}
										if(getSendMessageListener()!=null){
											getSendMessageListener().onSendError(failureDescription);
										}
									}
								});
					}
				}
			});
			rightProgress.setVisibility(View.INVISIBLE);
		} else if (status == IMChatMessage.SENDING_OR_RECVING) {
			if (userMsg.isRecv() == false) {
				rightProgress.setVisibility(View.VISIBLE);
			}
		}

		// Bubble backgrounds and text colours apply only when a non-zero resource or colour is
		// configured; otherwise the layout's own values stay.
		if (userMsg.isRecv() == true) {
			if (mChatBubbleLeftResid != 0) {
				chatViewRoot.setBackgroundResource(mChatBubbleLeftResid);
				imageRoot.setBackgroundResource(mChatBubbleLeftResid);
				customViewRoot.setBackgroundResource(mChatBubbleLeftResid);
			}
		} else {
			if (mChatBubbleRightResid != 0) {
				chatViewRoot.setBackgroundResource(mChatBubbleRightResid);
				imageRoot.setBackgroundResource(mChatBubbleRightResid);
				customViewRoot.setBackgroundResource(mChatBubbleRightResid);
			}
		}


		if (userMsg.isRecv() == true) {
			if (mChatBubbleLeftTextColor != 0) {
				contentView.setTextColor(mChatBubbleLeftTextColor);
			}
		} else {
			if (mChatBubbleRightTextColor != 0) {
				contentView.setTextColor(mChatBubbleRightTextColor);
			}
		}

		final View audioContentView;
		final View audioAnimationView;

		// 左右语音长时的图标
		if (userMsg.isRecv() == true) {
			// Audio views are looked up by resource name rather than through the ID list.
			audioContentView = ViewHolder.get(convertView, CPResourceUtil.getId(this.mContext, "left_content_p"));
			audioAnimationView = ViewHolder
					.get(convertView, CPResourceUtil.getId(this.mContext, "chatting_item_left_audio"));
		} else {
			audioContentView = ViewHolder.get(convertView, CPResourceUtil.getId(this.mContext, "right_content_p"));
			audioAnimationView = ViewHolder
					.get(convertView, CPResourceUtil.getId(this.mContext, "chatting_item_right_audio"));
		}

		// Cleared so that a non-audio message does not keep an audio click handler from an earlier
		// binding.
		audioContentView.setOnClickListener(null);
		audioAnimationView.setVisibility(View.GONE);

		switch (userMsg.getUserMsgType()) {
		case CustomViewText:
			customViewRoot.setVisibility(View.VISIBLE);
			
			if(mOnChatCustomChatViewInitListener!=null){
				mOnChatCustomChatViewInitListener.onInitView(customViewRoot, userMsg.getContent(), userMsg.isRecv());
			}
			
			break;
		case Normal: {
			chatViewRoot.setVisibility(View.VISIBLE);
			// Text goes through the emotion helper, which sets the spannable content using the
			// handler; compound drawables are cleared and the touch listener is added. Null
			// content shows as empty text.
			if (content != null) {
				mGifEmotionUtils.setSpannableText(contentView, content,
						mHandler);
				contentView.setVisibility(View.VISIBLE);
				contentView.setCompoundDrawablesWithIntrinsicBounds(null, null,
						null, null);
				contentView.setOnTouchListener(this.mOnTouchListener);
			} else {
				contentView.setText("");
				contentView.setVisibility(View.VISIBLE);
			}
		}
			break;
		case Audio: {

			final long duration = userMsg.getAudioDuration();
			
			chatViewRoot.setVisibility(View.VISIBLE);
			contentView.setVisibility(View.VISIBLE);
			
			contentView.setText("");
			// The duration is shown with a trailing double quote, so 5 becomes 5".
			contentView.setText(duration + "\"");
			
			audioAnimationView.setVisibility(View.VISIBLE);
			
			// The background must be an AnimationDrawable. A running one is stopped and reset to
			// frame 0, because the view may have been animating for another row.
			final AnimationDrawable animationDrawable = (AnimationDrawable) audioAnimationView
					.getBackground();
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				animationDrawable.selectDrawable(0);
			}

			View.OnClickListener audioClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Tapping the row that is playing stops playback and resets its animation; -1
					// marks that nothing is playing.
					if (position == mAudioPlayingPosition) {
						IMAudioPlayer.getInstance().stop();
						if (animationDrawable != null
								&& animationDrawable.isRunning()) {
							animationDrawable.stop();
							animationDrawable.selectDrawable(0);
							mLastAnimationDrawable = null;
						}
						mAudioPlayingPosition = -1;
					} else {
						// Otherwise this row becomes the playing one, the previous row's animation
						// is stopped and playback starts. The completion callback resets the
						// animation and both shared fields.
						mAudioPlayingPosition = position;
						animationDrawable.start();
						if (mLastAnimationDrawable != null
								&& mLastAnimationDrawable.isRunning()) {
							mLastAnimationDrawable.stop();
							mLastAnimationDrawable.selectDrawable(0);
						}
						mLastAnimationDrawable = animationDrawable;

						IMAudioPlayer.getInstance().play(userMsg,
								new MediaPlayer.OnCompletionListener() {
									@Override
									public void onCompletion(MediaPlayer mp) {
										animationDrawable.stop();
										animationDrawable.selectDrawable(0);
										mLastAnimationDrawable = null;
										mAudioPlayingPosition = -1;
									}
								});
					}
				}
			};

			audioContentView.setOnClickListener(audioClickListener);
			contentView.setOnClickListener(audioClickListener);
			
			break;
		}
		case Photo: {
			// Width and height start at 0, so the scaled size is always computed from the photo
			// below.
			int width = 0, height = 0;
			
			final IMImagePhoto photo = IMImagesMgr.getInstance()
					.getPhoto(userMsg.getFileID());
					 
					imageRoot.setVisibility(View.VISIBLE);
					// A recycled row may still show another photo's percent and mask; a shown
					// thumbnail sets them again below.
					imageProgress.setVisibility(View.GONE);
					imageMask.setVisibility(View.GONE);
					// Without a full bitmap, a placeholder of the fixed photo size is shown and
					// the message ID is mapped to this row position.
					if (photo.getBitmap() == null) {
						mPhotoMsgIDPositionMap.put(userMsg.getMsgID(), position);
						RelativeLayout.LayoutParams placeholderParams = (RelativeLayout.LayoutParams) imageView
								.getLayoutParams();
						placeholderParams.width = PHOTO_WIDTH;
						placeholderParams.height = PHOTO_HEIGHT;
						imageView.setLayoutParams(placeholderParams);
						imageView.setImageResource(CPResourceUtil.getDrawableId(mContext,"im_imsdk_default"));
						
						
					} else {
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView
								.getLayoutParams();
						if (width == 0 || height == 0) {
							width = photo.getWidth();
							height = photo.getHeight();
							// Both sides use one ratio, so the aspect is kept; for example, a 400
							// by 300 photo with a ratio of 0.5 becomes 200 by 150.
							float scale = calculateImageScaleRatio(width,
									height);
							width = (int) ((float) width * scale);
							height = (int) ((float) height * scale);
						}
						params.width = width;
						params.height = height;
						imageView.setLayoutParams(params);

						// A thumbnail at the scaled size is requested. If it has a bitmap, the
						// overlay is set with progress 100; otherwise the placeholder and position
						// mapping are used as above.
						IMImageThumbnail thumbnail = IMImagesMgr.getInstance()
								.getThumbnail(userMsg.getFileID(), width, height);
						if(thumbnail!=null&&thumbnail.getBitmap()!=null){
							imageView.setImageBitmap(thumbnail.getBitmap());
							updatePhotoUI(position, imageProgress, 100, imageMask, addon,
									status, rightProgress);
						}else{
							mPhotoMsgIDPositionMap.put(userMsg.getMsgID(), position);
							RelativeLayout.LayoutParams placeholderParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
							placeholderParams.width = PHOTO_WIDTH;
							placeholderParams.height = PHOTO_HEIGHT;
							imageView.setLayoutParams(placeholderParams);
							imageView.setImageResource(CPResourceUtil.getDrawableId(mContext,"im_imsdk_default"));
						}
					}
			
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Taps do nothing until the full bitmap exists.
					if (photo.getBitmap() == null) {
						return;
					}
					
					
					DisplayMetrics dm=new DisplayMetrics();
           		    WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE); 
        		    windowManager.getDefaultDisplay().getMetrics(dm);  
        		    // The full-screen popup and its content view are created once from layout
        		    // index 32, sized to the display, and then reused by later taps on any row.
        		    if(popupWindow==null||chatImageView==null){
        		    	chatImageView = mInflater.inflate(mIDs.get(32), null);
    					popupWindow = new PopupWindow(chatImageView, dm.widthPixels, dm.heightPixels);
        		    }
        		     popupWindow.setFocusable(true);  
        		     popupWindow.setOutsideTouchable(true); 
        		     // A transparent ALPHA_8 bitmap of screen size is set as the popup background
        		     // on each tap.
        		     popupWindow.setBackgroundDrawable(new BitmapDrawable(mContext.getResources(),Bitmap.createBitmap(dm.widthPixels, dm.heightPixels,Bitmap.Config.ALPHA_8))); 
        		    
        		    final IMChatImageView image = (IMChatImageView) ViewHolder
        					.get(chatImageView,
        							CPResourceUtil.getId(mContext, "imimg_image"));
        			image.setImageBitmap(photo.getBitmap());
        			
        			// The popup is centred over the chat view passed to the constructor.
        			popupWindow.showAtLocation(mImchatView, Gravity.CENTER, 0,0);
        			
        			
        			TextView backView = (TextView) ViewHolder
        					.get(chatImageView,
        							CPResourceUtil.getId(mContext, "imimg_back"));
        			// The back view's listener is set again on each tap and dismisses the shared
        			// popup.
        			backView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							popupWindow.dismiss();
						}
					});
					}
			});
		}

			break;
		default:
			// Unhandled types only log; their bubble views stay hidden from the reset above.
			Log.e("imsdk", "userMsg.mUserMsgType=" + userMsg.getUserMsgType()); 
			break;
		}
	}

	/**
	 * Sets the photo overlay from the message state. Sending shows the percent and mask, failure
	 * hides them and shows the resend addon, and success hides them; other states leave the views
	 * as they are.
	 */
	private void updatePhotoUI(int position,TextView imageProgress, int progress, View imageMask,
			ImageView addon, int messageState, View rightProgress) {
		if (messageState == IMChatMessage.SENDING_OR_RECVING) {
			imageProgress.setVisibility(View.VISIBLE);
			imageMask.setVisibility(View.VISIBLE);
			// For example, progress 100 shows as 100%.
			imageProgress.setText(progress + "%");
		} else if (messageState == IMChatMessage.FAILURE) {
			imageProgress.setVisibility(View.GONE);
			imageMask.setVisibility(View.GONE);
			addon.setVisibility(View.VISIBLE);
			addon.setTag(position);
			addon.setImageResource(CPResourceUtil.getDrawableId(mContext,"im_btn_style_resend"));
			rightProgress.setVisibility(View.INVISIBLE);
		} else if (messageState == IMChatMessage.SUCCESS) {
			imageProgress.setVisibility(View.GONE);
			imageMask.setVisibility(View.GONE);
		}
	}
}
