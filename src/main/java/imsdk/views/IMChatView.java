/*
 * Shows the one-to-one chat with a single other user as a list, built on IMBaseChatView.
 * setCustomUserID must run first. It loads the stored history for that user and creates or rebinds
 * the IMChatViewAdapter. It also registers a notification observer and two receive listeners, each
 * of which reloads that history's keys through refreshListData and scrolls to the last row. Window
 * attach and detach re-register and remove those same three objects, while the send hooks hand
 * text, bitmaps and recordings to the SDK and forward results to the adapter's send listener.
 */
package imsdk.views;

import am.imsdk.model.IMAppSettings;
import am.imsdk.model.IMAudioSender;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.im.IMUserChatMsgHistory;
import am.imsdk.model.im.IMUserMsgHistoriesMgr;
import am.imsdk.t.DTNotificationCenter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import imsdk.data.IMMyself;
import imsdk.data.custommessage.IMMyselfCustomMessage;
import imsdk.data.localchatmessagehistory.IMChatMessage;
import imsdk.data.localchatmessagehistory.IMMyselfLocalChatMessageHistory;
import imsdk.data.nickname.IMSDKNickname;
import imsdk.ui.adapter.IMChatViewAdapter;
import imsdk.ui.views.IMBaseChatView;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

/**
 * 一对一聊天消息列表View
 * 
 * */
public class IMChatView extends IMBaseChatView{
	

	/**
	 * Created lazily by getHandler and null until that is first called.
	 */
	private Handler mHandler;
    /**
     * The history object given to the adapter; refreshListData replaces its key list in place
     * rather than swapping the object, so the adapter keeps reading the current keys.
     */
    private IMUserChatMsgHistory mUserChatMsgHistory;
    /** What setCustomUserID registers to refresh the list; taken off while the view is out of its window. */
    private Observer mNewMsgObserver;
    /**
     * Kept so a later setCustomUserID or onDetachedFromWindow can remove exactly this instance.
     */
    private IMMyself.OnReceivedMessageListener mReceivedMessageListener;
    private IMMyselfCustomMessage.OnReceiveCustomMessageListener mReceiveCustomMessageListener;

	
	/**
	 * Runs messages on the activity's main looper while holding the view and the activity only
	 * weakly, so the handler does not keep either alive; a message is dropped once either of them
	 * is gone.
	 */
	private static class IMChatViewHandler extends Handler{
    	 private final WeakReference<IMChatView> mChatViewReference;
    	 private final WeakReference<Activity> mActivityReference;

    	 public IMChatViewHandler(IMChatView chatView,Activity activity,Looper looper) {
    		 super(looper);
    		 mChatViewReference = new WeakReference<IMChatView>(chatView);
    		 mActivityReference = new WeakReference<Activity>(activity);
    	 }
    	 
         @Override
         public void handleMessage(Message msg) {
        	 if( mActivityReference.get() == null ){
        		 return;
        	 }
        	 if( mChatViewReference.get() == null ){
        		 return;
        	 }
        	 mChatViewReference.get().processHandlerMessage(msg);
         }
	}

    /**
     * Double-checked creation on the first call; the handler is bound to the main looper of the
     * activity in mActivityReference, which must still be reachable at that moment.
     */
    @Override
    public Handler getHandler(){
    	if( this.mHandler == null ){
    		synchronized (this) {
        		if( this.mHandler == null ){
                    this.mHandler = new IMChatViewHandler(this,this.mActivityReference.get(),this.mActivityReference.get().getMainLooper());
        		}
    		}
    	}
    	return this.mHandler;
    }

    @Override
    public void processHandlerMessage(Message msg){
		// Only MSG_SHOW_NORMAL_MSG is acted on, with msg.obj taken as the text to show; any other
		// what value is ignored.
		switch (msg.what) {
		case MSG_SHOW_NORMAL_MSG:
			showNormalMsg((String)msg.obj);
			break;
		default:
			break;
		}
    }

    /**
     * The layout constructors do not call setCustomUserID, so the list has no adapter or listeners
     * until the caller sets the user ID.
     */
    public IMChatView(Context context,AttributeSet attrs){
    	this(context,attrs,0);
    }

    public IMChatView(Context context,AttributeSet attrs,int defStyle){
    	super(context,attrs,defStyle);
    }

    /**
     * IMChatView的构造函数
     * @param act 当前的activity
     * @param customUserID 另一个客户的聊天号
     * 
     * */
    public IMChatView(Activity act,String customUserID){
    	super(act);
        this.setCustomUserID(customUserID);
    }
    
    /**
     * 设置另一个客户的聊天号
     * 
     * @param customUserID 另一个客户的聊天号
     * 
     * */
    public void setCustomUserID(String customUserID){
    	// An illegal ID throws a RuntimeException carrying IMParamJudge's last error before any
    	// field changes.
    	if( !IMParamJudge.isCustomUserIDLegal(customUserID) ){
    		Log.e("im","!IMParamJudge.isCustomUserIDLegal(customUserID) , customUserID="+customUserID);
    		throw new RuntimeException(IMParamJudge.getLastError());
    	}
        this.mCustomUserID = customUserID;
        this.mUserChatMsgHistory = IMUserMsgHistoriesMgr.getInstance().getUserChatMsgHistory(customUserID);
        // mCustomUserID is already updated here; with no history the method returns, leaving the
        // adapter, title and listeners from any earlier call in place.
        if( this.mUserChatMsgHistory == null ){
        	Log.e("im","mUserChatMsgHistory == null");
        	return;
        }
        
        // The adapter is created once and later calls rebind it to the new user and history; the
        // list jumps to its last row only when the adapter is first created.
        if( this.mAdapter == null ){
            this.mAdapter = new IMChatViewAdapter(
           		 this,
                 this.mActivityReference.get(),
      		     this.mGifEmotionUtils,
      		     this.mIDs,
      		     this.mUserNameVisible,
                 this.mUserMainPhotoVisible,
                 this.mUserMainPhotoCornerRadius,
                 this.mOnChatViewTouchListener,
      		     this.mCustomUserID,
                 this.mUserChatMsgHistory);
            this.mListView.setAdapter(this.mAdapter);
        	this.mListView.setSelection(this.mAdapter.getCount() - 1);
        }
        else{
        	((IMChatViewAdapter)this.mAdapter).setCustomUserID(this.mCustomUserID,this.mUserChatMsgHistory);
        }

        // The title shows the nickname when one is known, untruncated, otherwise the user ID cut
        // to 19 characters; a 25-character ID with no nickname shows its characters 0 to 18.
        if( this.mTitleBarVisible && this.mTitleTextView != null && this.mCustomUserID != null ){
        	String title = this.mCustomUserID;
        	if( title.length() > 19 ){
        		title = title.substring(0,19);
        	}
        	if( IMSDKNickname.get(this.mCustomUserID) != null ){
            	this.mTitleTextView.setText(IMSDKNickname.get(this.mCustomUserID));
        	}
        	else{
            	this.mTitleTextView.setText(title);
        	}
        }
        
        final String notifykey = mUserChatMsgHistory.getNewMsgNotificationKey();
        // Any new-message notification for this history reloads the list. The observer and the
        // listeners of an earlier call are taken off first, so they do not pile up.
        DTNotificationCenter.getInstance().removeObserver(this.mNewMsgObserver);
        this.mNewMsgObserver = new Observer(){
			@Override
			public void update(Observable observable, Object data) {
		    	IMChatView.this.refreshListData();
			}
        };
        DTNotificationCenter.getInstance().addObserver(notifykey, this.mNewMsgObserver);

        IMMyself.removeReceivedMessageListener(this.mReceivedMessageListener);
        // Any received text, bitmap or audio reloads the list, and the sender ID is not compared
        // with mCustomUserID; the two progress callbacks do nothing, so only the other callbacks
        // refresh.
        this.mReceivedMessageListener = new IMMyself.OnReceivedMessageListener(){
			@Override
			public void onReceivedText(String text, String fromCustomUserID,
					String messageID, long serverActionTime) {
		    	IMChatView.this.refreshListData();
			}

			@Override
			public void onReceivedBitmapProgress(double progress,
					String messageID, String fromCustomUserID, long serverActionTime) {
				
			}

			@Override
			public void onReceivedBitmapFinish(Uri bitmapUri,
					String messageID, String fromCustomUserID, long serverActionTime) {
		    	IMChatView.this.refreshListData();
			}

			@Override
			public void onReceivedBitmap(String messageID,
					String fromCustomUserID, long serverActionTime) {
		    	IMChatView.this.refreshListData();
			}

			@Override
			public void onReceivedAudioProgress(double progress,
					String messageID, String fromCustomUserID, long serverActionTime) {
			}

			@Override
			public void onReceivedAudioFinish(Uri audioUri,
					String messageID, String fromCustomUserID, long serverActionTime) {
		    	IMChatView.this.refreshListData();
			}

			@Override
			public void onReceivedAudio(String messageID,
					String fromCustomUserID, long serverActionTime) {
		    	IMChatView.this.refreshListData();
			}
        	
        };
        IMMyself.setOnReceivedMessageListener(this.mReceivedMessageListener);

        IMMyselfCustomMessage.removeReceiveCustomMessageListener(this.mReceiveCustomMessageListener);
        // Custom messages reload the list as well, again whoever sent them.
        this.mReceiveCustomMessageListener = new IMMyselfCustomMessage.OnReceiveCustomMessageListener(){
			@Override
			public void onReceiveCustomMessage(String customMessage, String fromCustomUserID, long serverActionTime) {
		    	IMChatView.this.refreshListData();
			}

        };
        IMMyselfCustomMessage.setOnReceiveCustomMessageListener(this.mReceiveCustomMessageListener);
        
    }

    /**
     * Back in a window, what onDetachedFromWindow took off is registered again, and the list
     * catches up with the messages that came meanwhile.
     */
    @Override
    protected void onAttachedToWindow(){
    	super.onAttachedToWindow();
    	// Nothing happens until setCustomUserID has got as far as registering; removing before
    	// adding keeps the observer registered once, as on the first attach right after
    	// setCustomUserID registered it.
    	if( this.mNewMsgObserver != null && this.mUserChatMsgHistory != null ){
    		DTNotificationCenter.getInstance().removeObserver(this.mNewMsgObserver);
    		DTNotificationCenter.getInstance().addObserver(this.mUserChatMsgHistory.getNewMsgNotificationKey(), this.mNewMsgObserver);
    		IMMyself.setOnReceivedMessageListener(this.mReceivedMessageListener);
    		IMMyselfCustomMessage.setOnReceiveCustomMessageListener(this.mReceiveCustomMessageListener);
    		this.refreshListData();
    	}
    }

    /**
     * Out of its window the view stops refreshing, so the notification center, the listeners and
     * the rows' observers no longer hold it and its activity.
     */
    @Override
    protected void onDetachedFromWindow(){
    	super.onDetachedFromWindow();
    	DTNotificationCenter.getInstance().removeObserver(this.mNewMsgObserver);
    	IMMyself.removeReceivedMessageListener(this.mReceivedMessageListener);
    	IMMyselfCustomMessage.removeReceiveCustomMessageListener(this.mReceiveCustomMessageListener);
    	// The adapter is null when the view was inflated and never given a user ID.
    	if( this.mAdapter != null ){
    		this.mAdapter.removeObservers();
    	}
    }
    
    /**
     * Asks the manager for a freshly loaded history of the same user and copies its key list into
     * the history the adapter holds, then redraws and scrolls to the last row; does nothing before
     * the adapter exists.
     */
    private void refreshListData(){
    	if( this.mAdapter == null ){
    		Log.e("im","mAdapter == null");
    		return;
    	}
    	IMUserChatMsgHistory his = IMUserMsgHistoriesMgr.getInstance().getNewUserChatMsgHistory(this.mCustomUserID);
        this.mUserChatMsgHistory.setUserMsgKeys(his.getAryUserMsgKeys());
        his = null;
    	this.mAdapter.notifyDataSetChanged();
    	this.mListView.setSelection(this.mAdapter.getCount() - 1);
    }


    /**
     * 点击了发送文字消息
     * 
     * @param text 文字内容
     * @return 是否允许发送.  false时不会有发送消息的回调.
     */
    @Override
    protected boolean onSendText(String text) {

    	// The ID #CustomerService can send only once app info is initialised and a nonzero
    	// customer service UID is set; otherwise a toast explains why and the send is refused.
    	if(this.mCustomUserID.equals("#CustomerService")){
    	   if(!IMPrivateMyself.getInstance().getAppInfoInited()){
    		   Toast.makeText(this.mActivityReference.get(), "正在初始化", Toast.LENGTH_SHORT).show();
    		   return false;
    	   }
           if(IMAppSettings.getInstance().getCustomerServiceUID() == 0){
        	   Toast.makeText(this.mActivityReference.get(), "当前app未开通客服功能", Toast.LENGTH_SHORT).show();
        	   return false;
           }
    	}
    	// Sends under 1000 ms apart are refused with no callback: a last send at 5000 ms and now
    	// 5600 ms gives 600 < 1000. A stored time of 0 skips the check.
    	if( IMMyself.getLastSendTextTimeMillis() != 0 ){
    		if( (System.currentTimeMillis() - IMMyself.getLastSendTextTimeMillis()) < 1000 ){
    			return false;
    		}
    	}
    	IMMyself.sendText(text, mCustomUserID, 10, new IMMyself.OnActionListener() {
			@Override
			public void onSuccess() {
				// Reports the message at index 0 of the local history with this user, passing its
				// text, message ID and server send time to the adapter's send listener when one is
				// set.
				IMChatMessage chatMsg = IMMyselfLocalChatMessageHistory.getChatMessage(mCustomUserID, 0);
				 if( mAdapter.getSendMessageListener() != null ){
					 mAdapter.getSendMessageListener().onSendTextSuccess(chatMsg.getText(), chatMsg.getMessageId(), mCustomUserID, chatMsg.getServerSendTime());
				 }
			}
			@Override
			public void onFailure(String error) {
				// Error "102" shows a toast and any other error is only logged; both reach
				// onSendError when a send listener is set.
				if(error != null && error.equals("102")){
			    	Toast.makeText(mActivityReference.get(), "对方还没有安装最近版本，暂不能收到消息", Toast.LENGTH_LONG).show();
				}else{
					Log.e("im","===send msg:"+error);
				}
				 if( mAdapter.getSendMessageListener() != null ){
					 mAdapter.getSendMessageListener().onSendError(error);
				 }
			}
        	
        });
        return true;
    }

    /**
     * 发送点击了发送图片消息
     * 
     * @param bitmap 图片
     */
    @Override
    protected void onSendBitmap(Bitmap bitmap) {
    	// The local history is read only when a send listener is set, and its file ID goes out as
    	// the bitmap URL; progress is ignored, and error "102" gets the same toast as for text,
    	// with other errors not logged.
    	IMMyself.sendBitmap(bitmap, mCustomUserID, 30, new IMMyself.OnActionProgressListener() {
			@Override
			public void onSuccess() {
				 if( mAdapter.getSendMessageListener() != null ){
					 IMChatMessage chatMsg = IMMyselfLocalChatMessageHistory.getChatMessage(mCustomUserID, 0);
					 mAdapter.getSendMessageListener().onSendBitmapSuccess(chatMsg.getFileId(), chatMsg.getMessageId(), mCustomUserID, chatMsg.getServerSendTime());
				 }
				
			}
			@Override
			public void onProgress(double progress) {
				
			}
			@Override
			public void onFailure(String error) {
				if(error != null && error.equals("102")){
			    	Toast.makeText(mActivityReference.get(), "对方还没有安装最近版本，暂不能收到消息", Toast.LENGTH_LONG).show();
				}
				 if( mAdapter.getSendMessageListener() != null ){
					 mAdapter.getSendMessageListener().onSendError(error);
				 }
			}
        	
        });
    	
    }

    @Override
    protected void onUpdateScreenGif(int startPos, int endPos) {
    	// List position i maps to key index size - 1 - i, so with 5 keys positions 0 to 4 read
    	// indexes 4 down to 0; the first missing message ends the whole pass, not only that
    	// position.
    	for(int i=startPos; i<=endPos; i++){
    		
    		IMUserMsg userMsg = mUserChatMsgHistory.getUserMsg(this.mUserChatMsgHistory.getAryUserMsgKeys().size() - 1 - i);
    		
    		if( userMsg == null ){
    			Log.e("im","userMsg == null");
    			return;
    		}
    		if( !(userMsg instanceof IMUserMsg)){
    			Log.e("im","!(userMsg instanceof IMUserMsg)");
    			return;
    		}

    		// Only Normal messages whose content holds both braces are redrawn; received rows take
    		// the text view id at mIDs index 6, sent rows the one at index 14, and positions with
    		// no item view are skipped.
    		if ( userMsg.getUserMsgType() == IMUserMsg.UserMsgType.Normal &&
    				userMsg.getContent().indexOf("}") != -1 &&
    				userMsg.getContent().indexOf("{") != -1) { //只更新可能带有表情的消息
    			View itemView = getViewByPosition(i,  this.mListView);
    			
    			if(itemView != null){
    				int id = 0;
    				if( userMsg.isRecv() ){
    					id = mIDs.get(6);
    				}else{
    					id = mIDs.get(14);
    				}
    				TextView contentTextView = (TextView)itemView.findViewById(id); 
    				mGifEmotionUtils.setSpannableText(contentTextView,userMsg.getContent(),mHandler); 
    			}
    		}
    	}
    }
    	

	public static interface OnChatCustomTipsViewInitListener{
		/**
		 * 自定义的 系统消息View（列表中中间居住的）被显示的事件
		 * 
		 * @param customTipView view对象
		 * @param chatText 聊天消息系统的文本内容
		 * @param isRecv 是否是接收的消息
		 * */
		public void onInitView(IMCustomLView customTipView, String chatText, boolean isRecv);
	}

	public static interface OnChatCustomChatViewInitListener{
		/**
		 * 自定义的 聊天消息View（列表中左右居住的）被显示的事件
		 * 
		 * @param customChatView view对象
		 * @param userID 由谁发送过来的
		 * @param isRecv 是否是接收的消息
		 * */
		public void onInitView(IMCustomRView customChatView, String userID, boolean isRecv);
	}

	public static interface OnHeadPhotoClickListener{
		/**
		 * 头像点击事件
		 * @param view 初始化时的view对象
		 * @param userID 由谁发送过来的
		 * */
		public void onClick(View view, String userID);
	}

	
	/**
	 * Results of sends, delivered through the adapter's send listener; the text and bitmap success
	 * calls here carry the message ID and server time read back from the local history.
	 */
	public static interface OnSendMessageListener
	{
		    public void onSendTextSuccess(String text, long messageId,String recvUID,long time);
			public void onSendBitmapSuccess(String bitmapUrl, long messageId,String recvUID,long time);
			public void onSendRecordingSuccess(String voiceUrl, long messageId,String recvUID,long time);
			public void onSendError(String error);
	}

    @Override
    protected boolean onStartRecording(){
    	// Returns the SDK's answer to starting a recording addressed to this user.
    	return IMAudioSender.getInstance().startRecordingToUser(this.mCustomUserID);
    }
    
	/**
	 * 设置是否显示最上方的标题条
	 */
	@Override
	public void setTitleBarVisible(boolean titleBarVisible){
		super.setTitleBarVisible(titleBarVisible);
        // Same title rule as setCustomUserID, so turning the bar on after the ID is set fills in
        // the title.
        if( this.mTitleBarVisible && this.mTitleTextView != null && this.mCustomUserID != null ){
        	String title = this.mCustomUserID;
        	if( title.length() > 19 ){
        		title = title.substring(0,19);
        	}
        	if( IMSDKNickname.get(this.mCustomUserID) != null ){
            	this.mTitleTextView.setText(IMSDKNickname.get(this.mCustomUserID));
        	}
        	else{
            	this.mTitleTextView.setText(title);
        	}
        }
	}
}
