/*
 * Resource ids are looked up by name once in initViews and kept in mIDs in a fixed order that the
 * adapters also index. The input bar routes its actions: typed text goes to onSendText, and a
 * picked photo comes back through the host's onActivityResult and decodeBitmap to onSendBitmap. A
 * press on the record button runs startRecording, updateCancelArea and stopRecording, which hands
 * the recording to IMAudioSender. Listeners given to the view are passed to the adapter at once
 * when it exists, or again in onAttachedToWindow. Notices from any of these go through mHandler on
 * the main looper.
 */
package imsdk.ui.views;

import am.imsdk.model.IMAudioSender;
import am.imsdk.t.DTLog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import imsdk.data.localchatmessagehistory.IMChatMessage;
import imsdk.data.localchatmessagehistory.IMMyselfLocalChatMessageHistory;
import imsdk.mm.gif.GifEmotionUtils;
import imsdk.mm.util.CPResourceUtil;
import imsdk.ui.adapter.IMBaseChatViewAdapter;
import imsdk.views.CustomImageButton;
import imsdk.views.IMChatBaseCustomView;
import imsdk.views.IMChatView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The chat screen shared by IMChatView and IMGroupChatView: a title, the message list and an
 * input bar (text with a send button, hold-to-talk voice with the record dialog, a photo from the
 * gallery). The subclasses build the adapter and do the sending.
 * 
 * The parent's constructor calls initViews before this class's field initialisers would run, so
 * the fields filled there have no initialisers.
 */
public abstract class IMBaseChatView extends IMChatBaseCustomView {

	/**
	 * Touches on the text of messages in the list, e.g. to hide the soft keyboard.
	 */
	public static interface OnChatViewTouchListener {
		/**
		 * @return true when the touch is consumed
		 */
		public boolean onTouch(View view, MotionEvent event);
	}

	/** Request code of the photo picker; the host forwards its result to onActivityResult. */
	public static final int REQUEST_CODE_PICK_PHOTO = 0x1A01;

	/** Message code of a notice, whose obj is the text shown by showNormalMsg. */
	protected static final int MSG_SHOW_NORMAL_MSG = 5;

	/** Longest side of a picked photo before it is sent, in pixels. */
	private static final int MAX_PHOTO_SIDE = 1280;

	/** Name of the volume images of the record dialog (1 to RECORD_VOLUME_LEVELS). */
	private static final String RECORD_VOLUME_IMAGE_NAME = "im_voice_rcd_amp";
	private static final int RECORD_VOLUME_LEVELS = 5;

	/**
	 * Peer of a one-to-one chat; when it is null, voice sends are not reported to the send
	 * listener.
	 */
	protected String mCustomUserID;
	protected IMBaseChatViewAdapter mAdapter;
	protected GifEmotionUtils mGifEmotionUtils;
	/**
	 * Resource ids by index: 0 the row layout, 1-21 and 33-37 views of the row (read by the
	 * adapters), 22-31 this view's layout, widgets and record dialog style, 32 the full-size photo
	 * layout.
	 */
	protected ArrayList<Integer> mIDs;
	protected boolean mUserNameVisible;
	protected boolean mUserMainPhotoVisible;
	protected int mUserMainPhotoCornerRadius;
	protected OnChatViewTouchListener mOnChatViewTouchListener;
	protected ListView mListView;
	protected boolean mTitleBarVisible;
	protected TextView mTitleTextView;
	/**
	 * Main-looper handler created in initViews; showNotice posts to it, so a notice raised from a
	 * callback thread is still shown on the UI thread.
	 */
	protected Handler mHandler;

	private EditText mEditText;
	private View mSendButton;
	private TextView mSwitchButton;
	private CustomImageButton mRecordButton;
	private View mPhotoButton;
	private AudioRecorderDialog mAudioRecorderDialog;
	/**
	 * Guards start and stop, so a repeated press or an up after a cancel does nothing.
	 */
	private boolean mIsRecording;
	/**
	 * Last position reported by ACTION_MOVE; on ACTION_UP it decides between sending and dropping.
	 */
	private boolean mIsInCancelArea;

	/**
	 * Kept so a listener set before the adapter exists still reaches it in
	 * applyListenersToAdapter.
	 */
	private IMChatView.OnHeadPhotoClickListener mHeadPhotoClickListener;
	private IMChatView.OnSendMessageListener mSendMessageListener;
	private IMChatView.OnChatCustomTipsViewInitListener mChatCustomTipsViewInitListener;
	private IMChatView.OnChatCustomChatViewInitListener mChatCustomChatViewInitListener;

	/**
	 * Holds the view weakly, so a queued message does not keep it alive.
	 */
	private static class IMBaseChatViewHandler extends Handler {
		private final WeakReference<IMBaseChatView> mChatViewReference;

		public IMBaseChatViewHandler(IMBaseChatView chatView) {
			// The main looper makes handleMessage, and so the Toast, run on the UI thread whatever
			// thread sent the message.
			super(Looper.getMainLooper());
			mChatViewReference = new WeakReference<IMBaseChatView>(chatView);
		}

		@Override
		public void handleMessage(Message msg) {
			// Once the view is collected, queued notices are dropped.
			if (mChatViewReference.get() == null) {
				return;
			}
			mChatViewReference.get().processHandlerMessage(msg);
		}
	}

	public IMBaseChatView(Activity activity) {
		super(activity);
	}

	public IMBaseChatView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected int setLayout() {
		return CPResourceUtil.getLayoutId(getContext(), "im_chat_view");
	}

	@Override
	protected void initViews(Context context) {
		// The row layout takes index 0 and the 21 row views 1-21, so the chat layout lands at 22,
		// its 8 widgets at 23-30, the dialog style at 31, the photo layout at 32 and the 5 custom
		// views at 33-37; inserting a name shifts every later index that this class and the
		// adapters read.
		mIDs = new ArrayList<Integer>();
		mIDs.add(CPResourceUtil.getLayoutId(context, "im_chat_view_item"));
		String[] rowViewNames = { "im_chat_item_time", "im_chat_item_system",
				"im_chat_item_left_head", "im_chat_item_left_addon", "im_chat_item_left_name",
				"im_chat_item_left_text", "im_chat_item_left_image_root",
				"im_chat_item_left_image_progress", "im_chat_item_left_image_mask",
				"im_chat_item_left_image",
				"im_chat_item_right_head", "im_chat_item_right_addon", "im_chat_item_right_name",
				"im_chat_item_right_text", "im_chat_item_right_image_root",
				"im_chat_item_right_image_progress", "im_chat_item_right_image_mask",
				"im_chat_item_right_image",
				"im_chat_item_sending", "im_chat_item_left", "im_chat_item_right" };
		for (String name : rowViewNames) {
			mIDs.add(CPResourceUtil.getId(context, name));
		}
		mIDs.add(CPResourceUtil.getLayoutId(context, "im_chat_view"));
		String[] chatViewNames = { "im_chat_title", "im_chat_list", "im_chat_input_bar",
				"im_chat_switch", "im_chat_edit", "im_chat_record", "im_chat_photo",
				"im_chat_send" };
		for (String name : chatViewNames) {
			mIDs.add(CPResourceUtil.getId(context, name));
		}
		mIDs.add(CPResourceUtil.getStyleId(context, "IMAudioRecorderDialog"));
		mIDs.add(CPResourceUtil.getLayoutId(context, "im_chat_image_view"));
		String[] customViewNames = { "im_chat_item_custom_tips", "im_chat_item_left_custom",
				"im_chat_item_right_custom", "left_content_p", "right_content_p" };
		for (String name : customViewNames) {
			mIDs.add(CPResourceUtil.getId(context, name));
		}

		// Indices follow chatViewNames: title 23, list 24, switch 26 and so on; 25, the input bar,
		// is not looked up here.
		mTitleTextView = (TextView) findViewById(mIDs.get(23));
		mListView = (ListView) findViewById(mIDs.get(24));
		mSwitchButton = (TextView) findViewById(mIDs.get(26));
		mEditText = (EditText) findViewById(mIDs.get(27));
		mRecordButton = (CustomImageButton) findViewById(mIDs.get(28));
		mPhotoButton = findViewById(mIDs.get(29));
		mSendButton = findViewById(mIDs.get(30));

		mGifEmotionUtils = new GifEmotionUtils(context);
		mHandler = new IMBaseChatViewHandler(this);
		mUserNameVisible = false;
		mUserMainPhotoVisible = true;
		mUserMainPhotoCornerRadius = 10;
		mTitleBarVisible = true;

		// Touching the list or a message hides the soft keyboard; the touch goes on as usual.
		mOnChatViewTouchListener = new OnChatViewTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Only ACTION_DOWN acts, so the keyboard is hidden once per gesture, not on every
				// move.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					hideSoftInput();
				}
				return false;
			}
		};
	}

	@Override
	protected void addListeners() {
		mSendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = mEditText.getText().toString();
				// Whitespace-only input is not sent, but other text is passed on untrimmed, e.g. "
				// hi " keeps its spaces.
				if (text.trim().length() == 0) {
					return;
				}
				// A refused send keeps the text, so it can be sent again.
				if (onSendText(text)) {
					mEditText.setText("");
				}
			}
		});

		// Switches between typing and hold-to-talk.
		mSwitchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The mode is read from the record button: when it is not visible the click
				// switches to voice, hiding the edit text and send button.
				boolean toVoice = mRecordButton.getVisibility() != View.VISIBLE;
				mRecordButton.setVisibility(toVoice ? View.VISIBLE : View.GONE);
				mEditText.setVisibility(toVoice ? View.GONE : View.VISIBLE);
				mSendButton.setVisibility(toVoice ? View.GONE : View.VISIBLE);
				mSwitchButton.setText(toVoice ? "键盘" : "语音");
				if (toVoice) {
					hideSoftInput();
				}
			}
		});

		mPhotoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The activity is held weakly; once it is gone the click does nothing.
				Activity activity = mActivityReference.get();
				if (activity == null) {
					return;
				}
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				// The pick comes back to the host activity, which must forward it to
				// onActivityResult for the photo to be sent.
				activity.startActivityForResult(intent, REQUEST_CODE_PICK_PHOTO);
			}
		});

		mRecordButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Always returns true, so the button keeps getting MOVE and UP for the whole
				// press.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					startRecording();
					break;
				case MotionEvent.ACTION_MOVE:
					// Sliding above the button means "release to cancel".
					if (mIsRecording) {
						// Y is relative to the button, so a negative value means the finger is
						// above its top edge.
						updateCancelArea(event.getY() < 0);
					}
					break;
				case MotionEvent.ACTION_UP:
					// Sends unless the finger was last over the cancel area.
					stopRecording(!mIsInCancelArea);
					break;
				case MotionEvent.ACTION_CANCEL:
					// A gesture taken away from the button, e.g. by a scrolling parent, always
					// drops the recording.
					stopRecording(false);
					break;
				default:
					break;
				}
				return true;
			}
		});

		mListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Read at each touch, so a subclass that replaces mOnChatViewTouchListener changes
				// the list's behaviour too.
				return mOnChatViewTouchListener.onTouch(v, event);
			}
		});

		// Emoticons of the rows on screen are drawn again once scrolling stops.
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE || mAdapter == null) {
					return;
				}
				int first = view.getFirstVisiblePosition();
				// The last position is clamped to the adapter's last item, and an empty adapter
				// gives last -1, which fails the check below so nothing is redrawn.
				int last = Math.min(view.getLastVisiblePosition(), mAdapter.getCount() - 1);
				if (first >= 0 && last >= first) {
					onUpdateScreenGif(first, last);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	/**
	 * The chat views read their messages from the histories, not from init(data, isRecv).
	 */
	@Override
	protected void onReceivedData(String data, boolean isRecv) {
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Listeners set before the adapter existed reach it here.
		applyListenersToAdapter();
	}

	/**
	 * Messages of mHandler; code 5 shows its String obj as a notice.
	 */
	public void processHandlerMessage(Message msg) {
		// Other message codes are ignored.
		if (msg.what == MSG_SHOW_NORMAL_MSG) {
			showNormalMsg((String) msg.obj);
		}
	}

	protected void showNormalMsg(String msg) {
		// A Toast needs a live context; with the activity gone the notice is dropped.
		Context context = mActivityReference.get();
		if (context == null || msg == null) {
			return;
		}
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The row on screen for an adapter position, or null when it is not on screen.
	 */
	protected View getViewByPosition(int pos, ListView listView) {
		// Positions map to children by offset: with rows 10 to 14 on screen, pos 12 gives child 2
		// and pos 15 gives null.
		int firstPosition = listView.getFirstVisiblePosition();
		int lastPosition = firstPosition + listView.getChildCount() - 1;
		if (pos < firstPosition || pos > lastPosition) {
			return null;
		}
		return listView.getChildAt(pos - firstPosition);
	}

	/**
	 * 设置是否显示最上方的标题条
	 */
	public void setTitleBarVisible(boolean titleBarVisible) {
		// Kept even when mTitleTextView is still null, so the flag holds the asked state either
		// way.
		mTitleBarVisible = titleBarVisible;
		if (mTitleTextView != null) {
			mTitleTextView.setVisibility(titleBarVisible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * 设置 头像点击事件句柄
	 */
	public void setOnHeadPhotoClickListener(IMChatView.OnHeadPhotoClickListener listener) {
		mHeadPhotoClickListener = listener;
		// Passed on at once when there is an adapter; otherwise onAttachedToWindow does it.
		if (mAdapter != null) {
			mAdapter.setOnHeadPhotoClickListener(listener);
		}
	}

	/**
	 * 设置 发送消息结果的句柄
	 */
	public void setOnSendMessageListener(IMChatView.OnSendMessageListener listener) {
		mSendMessageListener = listener;
		if (mAdapter != null) {
			mAdapter.setOnSendMessageListener(listener);
		}
	}

	/**
	 * 设置 自定义系统消息View（列表中间）的初始化句柄
	 */
	public void setOnChatCustomTipsViewInitListener(IMChatView.OnChatCustomTipsViewInitListener listener) {
		mChatCustomTipsViewInitListener = listener;
		if (mAdapter != null) {
			mAdapter.setOnChatCustomTipsViewInitListener(listener);
		}
	}

	/**
	 * 设置 自定义聊天消息View（列表左右）的初始化句柄
	 */
	public void setOnChatCustomChatViewInitListener(IMChatView.OnChatCustomChatViewInitListener listener) {
		mChatCustomChatViewInitListener = listener;
		if (mAdapter != null) {
			mAdapter.setOnChatCustomChatViewInitListener(listener);
		}
	}

	/**
	 * Hands the listeners set while there was no adapter yet to the adapter. Only those set here
	 * are handed on, so one a subclass gave the adapter itself stays.
	 */
	private void applyListenersToAdapter() {
		if (mAdapter == null) {
			return;
		}
		if (mHeadPhotoClickListener != null) {
			mAdapter.setOnHeadPhotoClickListener(mHeadPhotoClickListener);
		}
		if (mSendMessageListener != null) {
			mAdapter.setOnSendMessageListener(mSendMessageListener);
		}
		if (mChatCustomTipsViewInitListener != null) {
			mAdapter.setOnChatCustomTipsViewInitListener(mChatCustomTipsViewInitListener);
		}
		if (mChatCustomChatViewInitListener != null) {
			mAdapter.setOnChatCustomChatViewInitListener(mChatCustomChatViewInitListener);
		}
	}

	/**
	 * The host forwards its Activity.onActivityResult here; a photo picked with the photo button
	 * is sent.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results of other requests, a cancelled pick or an empty result are ignored, so the host
		// can forward every result here.
		if (requestCode != REQUEST_CODE_PICK_PHOTO || resultCode != Activity.RESULT_OK
				|| data == null || data.getData() == null) {
			return;
		}
		Bitmap bitmap = decodeBitmap(data.getData());
		// A photo that cannot be read or decoded gives null and only a notice.
		if (bitmap == null) {
			showNotice("图片读取失败");
			return;
		}
		onSendBitmap(bitmap);
	}

	/**
	 * Reads a picked photo, halved until its longest side is at most MAX_PHOTO_SIDE, e.g. a
	 * 4000 x 3000 photo is read as 1000 x 750.
	 */
	private Bitmap decodeBitmap(Uri uri) {
		InputStream inputStream = null;
		try {
			inputStream = getContext().getContentResolver().openInputStream(uri);
			// The whole stream is read into memory because it is decoded twice, once for the size
			// and once for the pixels, and an InputStream can only be read once.
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int length;
			while ((length = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, length);
			}
			byte[] data = outputStream.toByteArray();

			BitmapFactory.Options options = new BitmapFactory.Options();
			// Bounds-only decoding fills outWidth and outHeight without allocating pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			int sampleSize = 1;
			// Traced for 4000 x 3000: 4000/1 and 4000/2 are above 1280, 4000/4 = 1000 is not, so
			// sampleSize is 4. Data that is not an image leaves the size at -1, the loop does not
			// run and the second decode gives null.
			while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_PHOTO_SIDE) {
				sampleSize *= 2;
			}
			// Fresh options, so inJustDecodeBounds is false and pixels are decoded.
			options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (IOException e) {
			DTLog.e("decodeBitmap error! uri=" + uri);
			// Read errors and a denied permission both end as a null bitmap; other exceptions pass
			// up to the caller.
			return null;
		} catch (SecurityException e) {
			DTLog.e("decodeBitmap error! uri=" + uri);
			return null;
		} finally {
			// Closed on every path, including a failed read.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private void startRecording() {
		if (mIsRecording) {
			return;
		}
		// If the subclass refuses, mIsRecording stays false, so the MOVE and UP of this press are
		// ignored.
		if (!onStartRecording()) {
			showNotice("无法录音");
			return;
		}
		mIsRecording = true;
		mIsInCancelArea = false;
		mRecordButton.setText("松开 结束");
		// The dialog is built once, with the activity present at the first recording and the style
		// at index 31, then reused.
		if (mAudioRecorderDialog == null) {
			mAudioRecorderDialog = new AudioRecorderDialog(mActivityReference.get(), mIDs.get(31),
					RECORD_VOLUME_IMAGE_NAME, RECORD_VOLUME_LEVELS);
		}
		mAudioRecorderDialog.show();
	}

	private void updateCancelArea(boolean inCancelArea) {
		// Acts only when the finger crosses the edge, not on every move.
		if (inCancelArea == mIsInCancelArea) {
			return;
		}
		mIsInCancelArea = inCancelArea;
		mRecordButton.setText(inCancelArea ? "松开 取消" : "松开 结束");
		if (inCancelArea) {
			mAudioRecorderDialog.showCancelRecordView();
		} else {
			mAudioRecorderDialog.showRecordingView();
		}
	}

	/**
	 * Ends the recording: sent when asked and at least one second long, otherwise dropped.
	 */
	private void stopRecording(boolean send) {
		// Nothing to stop when recording never started or the press was already ended.
		if (!mIsRecording) {
			return;
		}
		mIsRecording = false;
		mRecordButton.setText("按住 说话");
		mAudioRecorderDialog.requestDismiss();
		// A recording the dialog finds too short is stopped without sending, even on a normal
		// release.
		boolean needSend = send && !mAudioRecorderDialog.isTooShort();

		// Captured now, so callbacks report to the peer this recording was made for.
		final String customUserID = mCustomUserID;
		boolean result = IMAudioSender.getInstance().stopRecording(needSend, 10,
				new IMAudioSender.OnAudioSenderListener() {
					@Override
					public void onRecordSuccess() {
					}

					@Override
					public void onRecordFailure(String errInfo) {
						showNotice("录音失败");
					}

					@Override
					public void onSendSuccess() {
						// Only one-to-one sends are reported, like text and photos.
						if (customUserID == null || mAdapter == null
								|| mAdapter.getSendMessageListener() == null) {
							return;
						}
						// The message at index 0 of the peer's local history is the one whose file
						// ID, message ID and send time are reported.
						IMChatMessage chatMsg = IMMyselfLocalChatMessageHistory.getChatMessage(customUserID, 0);
						if (chatMsg == null) {
							return;
						}
						mAdapter.getSendMessageListener().onSendRecordingSuccess(chatMsg.getFileId(),
								chatMsg.getMessageId(), customUserID, chatMsg.getServerSendTime());
					}

					@Override
					public void onSendFailure(String errinfo) {
						// The notice is always shown; the send listener, when set, also gets the
						// error.
						showNotice("语音发送失败");
						if (mAdapter != null && mAdapter.getSendMessageListener() != null) {
							mAdapter.getSendMessageListener().onSendError(errinfo);
						}
					}
				}, System.currentTimeMillis() / 1000);
		// A false result is only logged; the user sees no notice for it.
		if (!result) {
			DTLog.e("stopRecording failed, needSend=" + needSend);
		}
	}

	private void showNotice(String text) {
		// Posted rather than shown directly, so it can be called from any thread.
		mHandler.obtainMessage(MSG_SHOW_NORMAL_MSG, text).sendToTarget();
	}

	private void hideSoftInput() {
		InputMethodManager inputMethodManager = (InputMethodManager) getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputMethodManager != null) {
			inputMethodManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
		}
	}

	/**
	 * 点击了发送文字消息
	 * 
	 * @return 是否允许发送. false时不会有发送消息的回调.
	 */
	protected abstract boolean onSendText(String text);

	/**
	 * 发送点击了发送图片消息
	 */
	protected abstract void onSendBitmap(Bitmap bitmap);

	/**
	 * Draws the emoticons of the rows at list positions startPos to endPos again.
	 */
	protected abstract void onUpdateScreenGif(int startPos, int endPos);

	/**
	 * Starts recording a voice message to this chat's peer or group.
	 * 
	 * @return whether recording started
	 */
	protected abstract boolean onStartRecording();
}
