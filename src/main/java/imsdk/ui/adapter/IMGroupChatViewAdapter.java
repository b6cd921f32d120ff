/*
 * Feeds a group chat ListView from an IMTeamChatMsgHistory, mapping list position p to history
 * index count - 1 - p. getView inflates or reuses a row, decides whether the row shows a send
 * time, and subscribes to send-status changes of the user's own messages. It then calls
 * updateView, which picks the left (received) or right (own) side, fills name and avatar, and
 * calls dealMsg to reset the recycled row and fill it by message type. For photos, updatePhotoUI
 * sets progress, mask and resend state. Audio playback state is shared across rows through
 * mAudioPlayingPosition and mLastAnimationDrawable, which are inherited from the base adapter.
 */
package imsdk.ui.adapter;

import am.imsdk.model.IMAudioPlayer;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.model.imteam.IMTeamChatMsgHistory;
import am.imsdk.model.imteam.IMTeamMsgHistoriesMgr;
import am.imsdk.model.serverfile.audio.IMAudiosMgr;
import am.imsdk.model.serverfile.image.IMImagePhoto;
import am.imsdk.model.serverfile.image.IMImageThumbnail;
import am.imsdk.model.serverfile.image.IMImagesMgr;
import am.imsdk.t.DTNotificationCenter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import imsdk.data.IMMyself;
import imsdk.data.group.IMMyselfGroup;
import imsdk.data.mainphoto.IMSDKMainPhoto;
import imsdk.data.nickname.IMSDKNickname;
import imsdk.data.recentgroups.IMGroupChatMessage;
import imsdk.mm.gif.GifEmotionUtils;
import imsdk.mm.util.CPResourceUtil;
import imsdk.mm.util.DateUtils;
import imsdk.mm.util.ViewHolder;
import imsdk.ui.cache.ImageDisplayer;
import imsdk.ui.views.IMBaseChatView;
import imsdk.views.IMCustomLView;
import imsdk.views.IMCustomRView;
import imsdk.views.RoundedImageView;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * 群聊天界面的 Adapter
 * 
 */
public class IMGroupChatViewAdapter extends IMBaseChatViewAdapter {
	/** 群聊天记录对象 */
	private IMTeamChatMsgHistory mTeamChatMsgHistory;
	/** 群ID */
	private String mGroupID;

	public IMGroupChatViewAdapter(Context context, GifEmotionUtils gifEmotionUtils, ArrayList< Integer > ids, boolean userNameVisible, boolean userMainPhotoVisible, int userMainPhotoCornerRadius, IMBaseChatView.OnChatViewTouchListener listener, String groupID, IMTeamChatMsgHistory teamChatMsgHistory ) {
		super( context, gifEmotionUtils, ids, userNameVisible, userMainPhotoVisible, userMainPhotoCornerRadius, listener );
		setGroupID( groupID, teamChatMsgHistory );
	}

	/**
	 * Replaces both the group ID used for resending and the history that every position is read
	 * from; it does not refresh the list itself.
	 */
	public void setGroupID( String groupID, IMTeamChatMsgHistory teamChatMsgs ) {
		mGroupID = groupID;
		mTeamChatMsgHistory = teamChatMsgs;
	}

	@Override
	public Object getItem( int position ) {
		// Reversed order: with 5 messages, position 0 returns history index 4 and position 4
		// returns index 0.
		return mTeamChatMsgHistory.getTeamMsg( mTeamChatMsgHistory.getCount() - 1 - position );
	}

	@Override
	public long getItemId( int position ) {
		// The ID is the list position, not a message ID, so it changes whenever messages are
		// added.
		return position;
	}

	/**
	 * 返回消息个数
	 */
	@Override
	public int getCount() {
		return mTeamChatMsgHistory.getCount();
	}

	@Override
	public View getView( final int position, View convertView, ViewGroup parent ) {
		if( convertView == null ) {
			// mIDs index 0 holds the row layout; it is inflated without a parent.
			convertView = mInflater.inflate( mIDs.get( 0 ), null );
		}

		if( convertView == null ) {
			Log.e( "im", "convertView == null" );
			return null;
		}

		final IMTeamMsg teamMsg = mTeamChatMsgHistory.getTeamMsg( mTeamChatMsgHistory.getCount() - 1 - position );
		// The "next" message is the one at the next higher history index, which is the row above
		// in the list. The test is true only for position 0. Example: with count 5 and position 2,
		// the current index is 2 and the next index is 3; position 0 has no next message.
		IMTeamMsg nextTeamMsg = ( mTeamChatMsgHistory.getCount() - position >= mTeamChatMsgHistory.getCount() ) ? ( null ) : ( mTeamChatMsgHistory.getTeamMsg( mTeamChatMsgHistory.getCount() - position ) );
		long nexttime = 0;
		long curtime = 0;

		if( nextTeamMsg != null ) {
			if( teamMsg != null && teamMsg.getGroupChatMessage() != null && nextTeamMsg.getGroupChatMessage() != null ) {
				// Server send time is used when set, else client send time; a 0 in either message
				// disables the time label.
				nexttime = ( nextTeamMsg.getGroupChatMessage().getServerSendTime() == 0 ) ? ( nextTeamMsg.getGroupChatMessage().getClientSendTime() ) : ( nextTeamMsg.getGroupChatMessage().getServerSendTime() );
				curtime = ( teamMsg.getGroupChatMessage().getServerSendTime() == 0 ) ? ( teamMsg.getGroupChatMessage().getClientSendTime() ) : ( teamMsg.getGroupChatMessage().getServerSendTime() );
				// Example: next at 1000 and current at 1121 shows the time, while 1120 hides it.
				// If either message lacks a group chat message, the earlier flag is left as it
				// was.
				if( nexttime != 0 && curtime != 0 && curtime > nexttime + 120 ) {// 相邻两个消息时间间隔大于120时要显示时间
					teamMsg.setShowMsgTime( true );
				} else {
					teamMsg.setShowMsgTime( false );
				}
			}
		} else {
			teamMsg.setShowMsgTime( true );// 没有相邻消息时也要显示时间
		}

		// 监听群消息（只需要监听自己发的群聊消息，好友发过来的不需要监听）
		if( !teamMsg.isRecv() ) {
			// 防止重复监听，所以先 移除再 添加
			DTNotificationCenter.getInstance().removeObservers( teamMsg.getSendStatusChangedNotificationKey() );
			// Each bind removes the old observers for this key before adding a new one, so a row
			// bound many times still has one observer per own message.
			DTNotificationCenter.getInstance().addObserver( teamMsg.getSendStatusChangedNotificationKey(), new Observer() {
				@Override
				public void update( Observable observable, Object data ) {
					// The group shown now is reloaded, which may no longer be this message's group.
					IMTeamChatMsgHistory his = IMTeamMsgHistoriesMgr.getInstance().getNewTeamChatMsgHistory( mTeamChatMsgHistory.getTeamID() );
					// Copying the keys into the existing history object keeps the reference this
					// adapter reads from, instead of swapping in his.
					mTeamChatMsgHistory.getAryTeamMsgKeys().clear();
					mTeamChatMsgHistory.getAryTeamMsgKeys().addAll( his.getAryTeamMsgKeys() );
					his = null;
					notifyDataSetChanged(); // 重新刷新 ListView 中的数据
				}
			} );
			// The key is added on every bind of an own message, not only the first.
			mSendStatusNotificationKeys.add( teamMsg.getSendStatusChangedNotificationKey() );
		}

		updateView( position, convertView, teamMsg );
		return convertView;
	}

	/**
	 * 更新 View
	 * 
	 * @param position
	 * @param convertView
	 */
	private void updateView( final int position, View convertView, final IMTeamMsg teamMsg ) {
		// mIDs is a positional table of resource IDs: 1–2 are system views, 3–10 the left side,
		// 11–18 the right side, 19 the send progress, 20–21 the side roots, 33–35 custom views and
		// 36–37 chat roots. Reordering the list passed to the constructor breaks every lookup
		// here.
		TextView systemTip = ViewHolder.get( convertView, mIDs.get( 1 ) );// 发送时间
		TextView systemContent = ViewHolder.get( convertView, mIDs.get( 2 ) );

		ImageView leftHead = ViewHolder.get( convertView, mIDs.get( 3 ) );
		ImageView leftAddon = ViewHolder.get( convertView, mIDs.get( 4 ) );
		TextView leftUserName = ViewHolder.get( convertView, mIDs.get( 5 ) );
		TextView leftContent = ViewHolder.get( convertView, mIDs.get( 6 ) );
		// 左侧的图片显示
		View leftImageRoot = ViewHolder.get( convertView, mIDs.get( 7 ) );
		TextView leftImageProgress = ViewHolder.get( convertView, mIDs.get( 8 ) );
		View leftImageMask = ViewHolder.get( convertView, mIDs.get( 9 ) );// 遮罩
		ImageView leftImage = ViewHolder.get( convertView, mIDs.get( 10 ) );// 图片

		ImageView rightHead = ViewHolder.get( convertView, mIDs.get( 11 ) );
		ImageView rightAddon = ViewHolder.get( convertView, mIDs.get( 12 ) );
		TextView rightUserName = ViewHolder.get( convertView, mIDs.get( 13 ) );
		TextView rightContent = ViewHolder.get( convertView, mIDs.get( 14 ) );
		// 右侧的图片显示
		View rightImageRoot = ViewHolder.get( convertView, mIDs.get( 15 ) );
		TextView rightImageProgress = ViewHolder.get( convertView, mIDs.get( 16 ) );
		View rightImageMask = ViewHolder.get( convertView, mIDs.get( 17 ) );// 遮罩
		ImageView rightImage = ViewHolder.get( convertView, mIDs.get( 18 ) );// 图片

		View leftView = ViewHolder.get( convertView, mIDs.get( 20 ) );
		View rightView = ViewHolder.get( convertView, mIDs.get( 21 ) );

		IMCustomLView customView = ViewHolder.get( convertView, mIDs.get( 33 ) );
		IMCustomRView leftCustomViewRoot = ViewHolder.get( convertView, mIDs.get( 34 ) );
		IMCustomRView rightCustomViewRoot = ViewHolder.get( convertView, mIDs.get( 35 ) );

		LinearLayout leftChatViewRoot = ViewHolder.get( convertView, mIDs.get( 36 ) );
		LinearLayout rightChatViewRoot = ViewHolder.get( convertView, mIDs.get( 37 ) );

		// Rows are recycled, so the shared system and custom views are hidden first and shown
		// again only by the branch that needs them.
		systemTip.setVisibility( View.GONE );
		systemContent.setVisibility( View.GONE );
		customView.setVisibility( View.GONE );

		TextView userTextView = null;
		ImageView userImageView = null;

		// 系统消息（ 操作日志消息）
		if( teamMsg.getTeamMsgType() == IMTeamMsg.TeamMsgType.System ) {
			// A system message shows only its text and skips name, avatar and time.
			leftView.setVisibility( View.GONE );
			rightView.setVisibility( View.GONE );

			systemContent.setText( teamMsg.getContent() );
			systemContent.setVisibility( View.VISIBLE );
		} else {
			int status = teamMsg.getStatus();

			// 显示发送内容
			if( teamMsg.isRecv() ) {// 显示 左侧的View（收到别人的消息）
				rightView.setVisibility( View.GONE );
				leftView.setVisibility( View.VISIBLE );
				userTextView = leftUserName;
				userImageView = leftHead;
				dealMsg( position, leftContent, leftChatViewRoot, leftImageRoot, leftCustomViewRoot, leftImage, leftImageProgress, leftImageMask, leftAddon, teamMsg, status, convertView );
			} else {// 显示右侧的View（自己发的消息）
				leftView.setVisibility( View.GONE );
				rightView.setVisibility( View.VISIBLE );
				userTextView = rightUserName;
				userImageView = rightHead;
				dealMsg( position, rightContent, rightChatViewRoot, rightImageRoot, rightCustomViewRoot, rightImage, rightImageProgress, rightImageMask, rightAddon, teamMsg, status, convertView );
			}

			// 显示昵称
			if( mUserNameVisible ) {
				// Both name views are made visible, but only the chosen side gets text; the other
				// side's root is already GONE.
				leftUserName.setVisibility( View.VISIBLE );
				rightUserName.setVisibility( View.VISIBLE );

				String nickname = IMSDKNickname.get( teamMsg.getFromCustomUserID() );
				// 如果没有获取到该用户的昵称，则设置其昵称为用户ID
				if( TextUtils.isEmpty( nickname ) ) {
					userTextView.setText( teamMsg.getFromCustomUserID() );
				} else {
					userTextView.setText( nickname );
				}
			} else {
				leftUserName.setVisibility( View.GONE );
				rightUserName.setVisibility( View.GONE );
			}

			// 显示用户主图
			if( mUserMainPhotoVisible ) {
				userImageView.setVisibility( View.VISIBLE );
				// The shadow placeholder is set first so a recycled row never shows the previous
				// sender's avatar while the new one loads.
				userImageView.setImageResource( CPResourceUtil.getDrawableId( mContext, "im_mini_avatar_shadow" ) );
				if( userImageView instanceof RoundedImageView ) {
					RoundedImageView roundedImageView = ( RoundedImageView ) userImageView;
					roundedImageView.setCornerRadius( mUserMainPhotoCornerRadius );
					// 頭像
					if( teamMsg.isRecv() ) {
						// Avatars are requested at 80 by 80. Received messages use the sender's ID
						// and own messages use the signed-in user's ID. Only a RoundedImageView
						// gets an avatar and a click handler.
						ImageDisplayer.getInstance( mContext ).displayBmp( roundedImageView, IMSDKMainPhoto.getFileID( teamMsg.getFromCustomUserID() ), 80, 80 );
					} else {
						ImageDisplayer.getInstance( mContext ).displayBmp( roundedImageView, IMSDKMainPhoto.getFileID( IMMyself.getCustomUserID() ), 80, 80 );
					}
					dealHeadPhotoClick( roundedImageView, teamMsg );
				}
			} else {
				userImageView.setVisibility( View.GONE );
			}

			// 显示消息发送的时间
			if( teamMsg.isShowMsgTime() && teamMsg != null && teamMsg.getGroupChatMessage() != null ) {
				// The label uses the server time when it is nonzero and otherwise the client time,
				// as in getView.
				long sendtime = ( teamMsg.getGroupChatMessage().getServerSendTime() == 0 ) ? ( teamMsg.getGroupChatMessage().getClientSendTime() ) : ( teamMsg.getGroupChatMessage().getServerSendTime() );
				systemTip.setVisibility( View.VISIBLE );
				systemTip.setText( DateUtils.getMsgTimeBylong( sendtime ) );
			} else {
				systemTip.setVisibility( View.GONE );
			}
		}
	}

	/**
	 * 处理头像点击
	 * 
	 * @param roundedImageView
	 * @param teamMsg
	 */
	private void dealHeadPhotoClick( RoundedImageView roundedImageView, final IMTeamMsg teamMsg ) {
		roundedImageView.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View v ) {
				// The listener is read at click time, so one set after binding still receives
				// clicks; with none set, the click does nothing.
				if( mHeadPhotoClickListener == null )
					return;

				mHeadPhotoClickListener.onClick( v, teamMsg.getFromCustomUserID() );
			}

		} );
	}

	/**
	 * 处理群聊消息
	 * 
	 * @param position
	 *            消息在列表中的位置
	 * @param contentView
	 *            消息内容
	 * @param chatViewRoot
	 * @param customViewRoot
	 *            自定义消息显示布局
	 * @param status
	 *            消息状态
	 * @param convertView
	 */
	private void dealMsg( final int position, final TextView contentView, final LinearLayout chatViewRoot, final View imageRoot, final IMCustomRView customViewRoot, final ImageView imageView, final TextView imageProgress, final View imageMask, final ImageView addon,
			final IMTeamMsg teamMsg, int status, final View convertView ) {
		String content = teamMsg.getContent();
		// Every listener, tag and visibility on the recycled row is reset before the type switch,
		// which turns on only what the current message needs.
		contentView.setOnTouchListener( null );
		contentView.setTag( null );// 设置tag, onTouch 用到
		contentView.setVisibility( View.GONE );// 内容初始状态设置为不显示
		contentView.setOnClickListener( null );

		// 消息内容显示部分
		chatViewRoot.setVisibility( View.GONE );
		imageRoot.setVisibility( View.GONE );
		customViewRoot.setVisibility( View.GONE );
		imageView.setTag( null );

		// 消息发送失败时的重发按钮
		addon.setTag( null );// ensure logic
		addon.setVisibility( View.INVISIBLE );
		addon.setOnClickListener( null );

		// 消息发送装态部分
		View rightProgress = ViewHolder.get( convertView, mIDs.get( 19 ) );
		rightProgress.setVisibility( View.INVISIBLE );// 进度初始化设置为不显示
		if( status == IMGroupChatMessage.FAILURE ) { // 消息发送失败
			addon.setVisibility( View.VISIBLE );
			addon.setTag( position );
			addon.setImageResource( CPResourceUtil.getDrawableId( mContext, "im_btn_style_resend" ) );
			addon.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					// The failed copy leaves the group history, keyed by its client send time,
					// before the message goes out again.
					IMTeamChatMsgHistory history = IMTeamMsgHistoriesMgr.getInstance().getTeamChatMsgHistory( teamMsg.getTeamID() );
					// Keys are the client send time as a string, so the history's saved file and
					// the message file are both updated before the list refreshes.
					history.getAryTeamMsgKeys().remove( teamMsg.getClientSendTime() + "" );
					history.saveFile();
					teamMsg.removeFile();
					notifyDataSetChanged();

					if( teamMsg.getTeamMsgType() == IMTeamMsg.TeamMsgType.Normal ) {
						// The resend uses mGroupID rather than the message's team ID. Only Normal,
						// Photo and Audio messages are sent again; photo and audio payloads are
						// read back from the image and audio managers.
						IMMyselfGroup.sendText( teamMsg.getContent(), mGroupID, null );
					} else if( teamMsg.getTeamMsgType() == IMTeamMsg.TeamMsgType.Photo ) {
						IMMyselfGroup.sendBitmap( IMImagesMgr.getInstance().getPhoto( teamMsg.getFileID() ).getBitmap(), mGroupID, 30, null );
					} else if( teamMsg.getTeamMsgType() == IMTeamMsg.TeamMsgType.Audio ) {
						IMMyselfGroup.sendAudio( IMAudiosMgr.getInstance().getAudio( teamMsg.getFileID() ).getBuffer(), teamMsg.getExtraData().optString( "format" ),
								teamMsg.getExtraData().optLong( "durationInMilliSeconds" ), mGroupID, 30, null );
					}
				}
			} );
			rightProgress.setVisibility( View.INVISIBLE );
		} else if( status == IMGroupChatMessage.SENDING_OR_RECVING && !teamMsg.isRecv() ) {// 消息发送中
			// 设置发送进度条中的动画显示为"发送中"
			rightProgress.setVisibility( View.VISIBLE );
		}

		// 处理消息的播放，含暂停、取消暂停
		View audioContentView;
		View audioAnimationView;
		if( teamMsg.isRecv() ) {
			// The audio views are looked up by resource name at run time, choosing the left or
			// right side to match the message.
			audioContentView = ViewHolder.get( convertView, CPResourceUtil.getId( mContext, "left_content_p" ) );
			audioAnimationView = ViewHolder.get( convertView, CPResourceUtil.getId( mContext, "chatting_item_left_audio" ) );
		} else {
			audioContentView = ViewHolder.get( convertView, CPResourceUtil.getId( mContext, "right_content_p" ) );
			audioAnimationView = ViewHolder.get( convertView, CPResourceUtil.getId( mContext, "chatting_item_right_audio" ) );
		}
		audioContentView.setOnClickListener( null );
		// Clears any click handler and animation left over from an audio message that this row
		// showed before.
		audioAnimationView.setVisibility( View.GONE );

		switch( teamMsg.getTeamMsgType() ) {
			case Normal:
				chatViewRoot.setVisibility( View.VISIBLE );
				if( content != null ) {
					// Text goes through the GIF emotion helper with mHandler; a row with null
					// content shows empty text with no touch handling.
					mGifEmotionUtils.setSpannableText( contentView, content, mHandler );
					contentView.setVisibility( View.VISIBLE );
					contentView.setCompoundDrawablesWithIntrinsicBounds( null, null, null, null );
					// 加入触摸处理
					contentView.setOnTouchListener( mOnTouchListener );
				} else {// 内容为空时显示空文本
					contentView.setText( "" );
					contentView.setVisibility( View.VISIBLE );
				}
				break;

			case Audio:
				long duration = teamMsg.getAudioDuration();
				chatViewRoot.setVisibility( View.VISIBLE );
				contentView.setVisibility( View.VISIBLE );
				contentView.setText( "" ); // 文本置空
				// Example: a duration of 5 is shown as 5".
				contentView.setText( duration + "\"" );

				// 语音播放的动画处理
				audioAnimationView.setVisibility( View.VISIBLE );
				final AnimationDrawable animationDrawable = ( AnimationDrawable ) audioAnimationView.getBackground();
				// Only the row whose position matches mAudioPlayingPosition animates, and -1 means
				// nothing is playing. Other rows that reuse a running drawable are stopped and
				// reset to frame 0.
				if( -1 != mAudioPlayingPosition && position == mAudioPlayingPosition ) {
					animationDrawable.start();
				} else {
					if( animationDrawable.isRunning() ) {
						animationDrawable.stop();
						animationDrawable.selectDrawable( 0 );
					}
				}

				// Audio播放、停止监听
				View.OnClickListener audioClickListener = new View.OnClickListener() {

					@Override
					public void onClick( View v ) {
						// 设置语音的暂停和播放
						if( position == mAudioPlayingPosition ) {
							IMAudioPlayer.getInstance().stop();
							if( animationDrawable != null && animationDrawable.isRunning() ) {
								animationDrawable.stop();
								animationDrawable.selectDrawable( 0 );
								mLastAnimationDrawable = null;
							}
							mAudioPlayingPosition = -1;
						} else {
							// 判断是否有上一条正在播放，有则先停止
							mAudioPlayingPosition = position;
							animationDrawable.start();

							if( mLastAnimationDrawable != null && mLastAnimationDrawable.isRunning() ) {
								mLastAnimationDrawable.stop();
								mLastAnimationDrawable.selectDrawable( 0 );
							}
							mLastAnimationDrawable = null;
							mLastAnimationDrawable = animationDrawable;

							IMAudioPlayer.getInstance().play( teamMsg, new MediaPlayer.OnCompletionListener() {

								@Override
								public void onCompletion( MediaPlayer mp ) {
									animationDrawable.stop();
									animationDrawable.selectDrawable( 0 );
									mLastAnimationDrawable = null;
									mAudioPlayingPosition = -1;
								}

							} );
						}
					}

				};
				audioContentView.setOnClickListener( audioClickListener );
				// The same listener goes on the bubble and the duration text, so a tap on either
				// toggles playback.
				contentView.setOnClickListener( audioClickListener );

				break;

			case Photo:
				int width = 0;
				int height = 0;

				// 图像获取
				IMImagePhoto photo = IMImagesMgr.getInstance().getPhoto( teamMsg.getFileID() );

				imageRoot.setVisibility( View.VISIBLE );
				// A recycled row may still show another photo's percent and mask; a shown
				// thumbnail sets them again below.
				imageProgress.setVisibility( View.GONE );
				imageMask.setVisibility( View.GONE );

				// 图片未加载，显示默认图
				if( photo.getBitmap() == null ) {
					// Records which list position shows this message ID while its bitmap is still
					// missing.
					mPhotoMsgIDPositionMap.put( teamMsg.getMsgID(), position );
					RelativeLayout.LayoutParams params = ( RelativeLayout.LayoutParams ) imageView.getLayoutParams();
					// width and height are still 0 here, so the placeholder always takes
					// PHOTO_WIDTH by PHOTO_HEIGHT.
					params.width = ( width == 0 ) ? ( PHOTO_WIDTH ) : ( width );
					params.height = ( height == 0 ) ? ( PHOTO_HEIGHT ) : ( height );
					imageView.setLayoutParams( params );
					imageView.setImageResource( CPResourceUtil.getDrawableId( mContext, "im_imsdk_default" ) );
				} else {// 显示缩略图
					RelativeLayout.LayoutParams params = ( RelativeLayout.LayoutParams ) imageView.getLayoutParams();
					if( width == 0 || height == 0 ) {
						// 计算显示图片的大小
						width = photo.getWidth();
						height = photo.getHeight();
						float scale = calculateImageScaleRatio( width, height );
						// The compound assignment truncates back to int; for example, 401 by 300
						// at a scale of 0.5 becomes 200 by 150.
						width *= scale;
						height *= scale;
					}
					params.width = width;
					params.height = height;
					imageView.setLayoutParams( params );
					IMImageThumbnail thumbnail = IMImagesMgr.getInstance().getThumbnail( teamMsg.getFileID(), width, height );
					imageView.setImageBitmap( thumbnail.getBitmap() );
					// Progress is passed as 100, so a thumbnail that is still sending shows "100%"
					// under the mask.
					updatePhotoUI( position, imageProgress, 100, imageMask, addon, status, rightProgress );
				}
				break;

			default:
				// Unknown types are only logged, and the row keeps the cleared views.
				Log.e( "im", "teamMsg.mTeamMsgType=" + teamMsg.getTeamMsgType() );
				break;
		}// end switch
	}

	/**
	 * 更新图片显示
	 * 
	 * @param position
	 * @param imageProgress
	 * @param progress
	 * @param imageMask
	 * @param addon
	 * @param status
	 */
	private void updatePhotoUI( int position, TextView imageProgress, int progress, View imageMask, ImageView addon, int status, View rightProgress ) {
		// Statuses other than these three leave the views as dealMsg set them. The failure branch
		// sets no click handler, because dealMsg has already attached the resend listener to addon
		// for that status.
		if( status == IMGroupChatMessage.SENDING_OR_RECVING ) {
			imageProgress.setVisibility( View.VISIBLE );
			imageMask.setVisibility( View.VISIBLE );
			imageProgress.setText( progress + "%" );
		} else if( status == IMGroupChatMessage.FAILURE ) {
			imageProgress.setVisibility( View.GONE );
			imageMask.setVisibility( View.GONE );
			addon.setVisibility( View.VISIBLE );
			addon.setTag( position );
			addon.setImageResource( CPResourceUtil.getDrawableId( mContext, "im_btn_style_resend" ) );
			rightProgress.setVisibility( View.INVISIBLE );
		} else if( status == IMGroupChatMessage.SUCCESS ) {
			imageProgress.setVisibility( View.GONE );
			imageMask.setVisibility( View.GONE );
		}
	}

}
