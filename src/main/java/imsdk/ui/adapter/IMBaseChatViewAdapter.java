/*
 * Abstract base for chat list adapters: it holds the state that every row binder needs, while
 * subclasses supply the count, the items and the row views. Row IDs are positions, and the touch
 * listener wraps the chat view's own listener so it can be set on views. removeObservers drops
 * every DTNotificationCenter list named by the keys in mSendStatusNotificationKeys. Head photos
 * are held through soft references, so the system may reclaim them and a cache entry can come back
 * empty. Photo sizes are fixed in pixels once, from the display density at construction.
 */
package imsdk.ui.adapter;

import am.imsdk.t.DTNotificationCenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.PopupWindow;

import imsdk.mm.gif.GifEmotionUtils;
import imsdk.ui.views.IMBaseChatView;
import imsdk.views.IMChatView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * What the one-to-one and group chat adapters share: the row layout and its views (mIDs, in the
 * order IMBaseChatView builds them), the display options, the listeners and the audio/photo state.
 */
public abstract class IMBaseChatViewAdapter extends BaseAdapter {
	protected Context mContext;
	protected LayoutInflater mInflater;
	/**
	 * Held by reference, so later changes the caller makes to this list are seen here.
	 */
	protected ArrayList<Integer> mIDs;
	protected GifEmotionUtils mGifEmotionUtils;
	/** Drives the redraw of animated emoticons in the rows. */
	protected Handler mHandler;

	protected boolean mUserNameVisible;
	protected boolean mUserMainPhotoVisible;
	protected int mUserMainPhotoCornerRadius;
	/** Set on the text of normal messages; null when no chat-view touch listener is given. */
	protected View.OnTouchListener mOnTouchListener;

	/** The chat view itself, the anchor of the full-size photo popup. */
	protected View mImchatView;

	// Look of the rows: -1 (system tips) or 0 (the others) keeps the layout's own.
	protected int mChatSystemTipsResid = -1;
	protected int mChatSystemTipsTextColor;
	protected int mChatTimeResid;
	protected int mChatBubbleLeftResid;
	protected int mChatBubbleRightResid;
	protected int mChatBubbleLeftTextColor;
	protected int mChatBubbleRightTextColor;
	protected boolean mIsShowChatTime = true;

	protected IMChatView.OnChatCustomTipsViewInitListener mOnChatCustomTipsViewInitListener;
	protected IMChatView.OnChatCustomChatViewInitListener mOnChatCustomChatViewInitListener;
	protected IMChatView.OnHeadPhotoClickListener mHeadPhotoClickListener;
	private IMChatView.OnSendMessageListener mSendMessageListener;

	/** Head photos by side, "LeftUserMainPhoto" and "RightUserMainPhoto", used before the file ID. */
	protected Map<String, SoftReference<Bitmap>> mUserMainPhotoCacheMap = new HashMap<String, SoftReference<Bitmap>>();

	/** The row whose voice is playing, or -1. */
	protected int mAudioPlayingPosition = -1;
	protected AnimationDrawable mLastAnimationDrawable;

	/** Message ID to row, for photos still shown as the placeholder. */
	protected Map<Long, Integer> mPhotoMsgIDPositionMap = new HashMap<Long, Integer>();

	/** The send-status notification keys that bound rows observe. */
	protected Set<String> mSendStatusNotificationKeys = new HashSet<String>();

	/** Size of the photo placeholder in pixels. */
	protected int PHOTO_WIDTH;
	protected int PHOTO_HEIGHT;

	/** The full-size photo popup and its view, built on the first tap. */
	protected PopupWindow popupWindow;
	protected View chatImageView;

	public IMBaseChatViewAdapter(Context context, GifEmotionUtils gifEmotionUtils,
			ArrayList<Integer> ids, boolean userNameVisible,
			boolean userMainPhotoVisible, int userMainPhotoCornerRadius,
			final IMBaseChatView.OnChatViewTouchListener onChatViewTouchListener) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mGifEmotionUtils = gifEmotionUtils;
		mIDs = ids;
		mUserNameVisible = userNameVisible;
		mUserMainPhotoVisible = userMainPhotoVisible;
		mUserMainPhotoCornerRadius = userMainPhotoCornerRadius;
		// Bound to the main looper whatever thread builds the adapter, so work posted through it
		// always runs on the UI thread.
		mHandler = new Handler(Looper.getMainLooper());

		if (onChatViewTouchListener != null) {
			mOnTouchListener = new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// The wrapper only forwards; returning true consumes the event, so the touched
					// view then gets none of its own click handling.
					return onChatViewTouchListener.onTouch(v, event);
				}
			};
		}

		// 120 x 120 dp, e.g. 240 x 240 px at density 2.
		float density = context.getResources().getDisplayMetrics().density;
		// The cast truncates, e.g. density 1.33 gives 159.6, stored as 159 px.
		PHOTO_WIDTH = (int) (120 * density);
		PHOTO_HEIGHT = (int) (120 * density);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the ID, so a row's ID changes when rows are inserted above it.
		return position;
	}

	public IMChatView.OnSendMessageListener getSendMessageListener() {
		return mSendMessageListener;
	}

	public void setOnSendMessageListener(IMChatView.OnSendMessageListener listener) {
		// Kept private; subclasses read it through getSendMessageListener.
		mSendMessageListener = listener;
	}

	public void setOnHeadPhotoClickListener(IMChatView.OnHeadPhotoClickListener listener) {
		mHeadPhotoClickListener = listener;
	}

	public void setOnChatCustomTipsViewInitListener(IMChatView.OnChatCustomTipsViewInitListener listener) {
		mOnChatCustomTipsViewInitListener = listener;
	}

	public void setOnChatCustomChatViewInitListener(IMChatView.OnChatCustomChatViewInitListener listener) {
		mOnChatCustomChatViewInitListener = listener;
	}

	/**
	 * Takes off the send-status observers of the bound rows, e.g. when the list leaves its
	 * window; binding a row again adds its observer back.
	 */
	public void removeObservers() {
		// Removes each key's whole observer list, including observers other code may have added
		// under the same key.
		for (String key : mSendStatusNotificationKeys) {
			DTNotificationCenter.getInstance().removeObservers(key);
		}
		// Cleared so that a later call does not repeat the same removals.
		mSendStatusNotificationKeys.clear();
	}

	/**
	 * The scale that fits a photo of width x height into the photo box (PHOTO_WIDTH x
	 * PHOTO_HEIGHT) keeping its shape; smaller photos are not enlarged. E.g. 800 x 600 into
	 * 240 x 240 gives 0.3.
	 */
	public float calculateImageScaleRatio(int width, int height) {
		if (width <= 0 || height <= 0) {
			return 1f;
		}
		// The smaller ratio bounds both sides: 800 x 600 into 240 x 240 gives min(0.3, 0.4) = 0.3,
		// for a 240 x 180 result.
		float scale = Math.min((float) PHOTO_WIDTH / width, (float) PHOTO_HEIGHT / height);
		// Capping at 1 leaves a 100 x 50 photo at its own size inside a 240 x 240 box.
		return scale > 1f ? 1f : scale;
	}
}
