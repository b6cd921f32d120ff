/*
 * Shows a group chat as a list, built on IMBaseChatView. setGroupID must run first. It checks the
 * ID, which must also parse as a numeric team ID, then sets the title, loads the team's stored
 * history and creates or rebinds the IMGroupChatViewAdapter. It also registers a notification
 * observer and a group receive listener, both of which reload the list through refreshListData,
 * and window attach and detach re-register and remove those two. The send hooks pass text, bitmaps
 * and recordings to the group SDK, and failures only show a toast for error "102".
 */
package imsdk.views;

import am.imsdk.model.IMAudioSender;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.model.imteam.IMTeamChatMsgHistory;
import am.imsdk.model.imteam.IMTeamMsgHistoriesMgr;
import am.imsdk.t.DTNotificationCenter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import imsdk.data.IMMyself;
import imsdk.data.group.IMGroupInfo;
import imsdk.data.group.IMMyselfGroup;
import imsdk.data.group.IMSDKGroup;
import imsdk.ui.adapter.IMGroupChatViewAdapter;
import imsdk.ui.views.IMBaseChatView;

import java.util.Observable;
import java.util.Observer;

/**
 * 群聊 消息列表的View
 * */

public class IMGroupChatView extends IMBaseChatView {
	

	/**
	 * Empty until setGroupID gets past its checks; mTeamID then holds the same value parsed as a
	 * long.
	 */
	private String mGroupID = "";
	private long mTeamID;

	/**
	 * The history given to the adapter; refreshListData refills its key list in place.
	 */
	private IMTeamChatMsgHistory mTeamChatMsgHistory;
	/** What setGroupID registers to refresh the list; taken off while the view is out of its window. */
	private Observer mNewMsgObserver;
	/**
	 * Kept so later setGroupID calls and onDetachedFromWindow remove this exact instance.
	 */
	private IMMyselfGroup.OnReceivedGroupMessageListener mReceivedGroupMessageListener;
	
	/**
	 * Unlike the layout constructors, this one sets the group at once, so an illegal ID throws
	 * here.
	 */
	public IMGroupChatView(Activity act,String groupID){
    	super(act);
    	this.setGroupID(groupID);
    }
    
    
	/**
	 * 设置 头像点击事件句柄
	 * 
	 * @param listener 句柄
	 * 
	 * */
	@Override
	public void setOnHeadPhotoClickListener(IMChatView.OnHeadPhotoClickListener listener){
		// Forwards only when an adapter exists, so a listener set before a successful setGroupID
		// has no effect.
		if( this.mAdapter != null ){
			this.mAdapter.setOnHeadPhotoClickListener(listener);
		}
    }
    /**
     * 设置群组ID
     * 
     * @param groupID 群组ID
     * 
     * */

    public void setGroupID(String groupID){
    	// Two checks, each throwing a RuntimeException with IMParamJudge's last error: first the
    	// string as a group ID, then its long value as a team ID. A string that passes the first
    	// check but is not numeric throws from Long.parseLong instead.
    	if( !IMParamJudge.isGroupIDLegal(groupID) ){
    		Log.e("im","!IMParamJudge.isGroupIDLegal(groupID) , groupID="+groupID);
    		throw new RuntimeException(IMParamJudge.getLastError());
    	}
    	if( !IMParamJudge.isTeamIDLegal(Long.parseLong(groupID)) ){
    		throw new RuntimeException(IMParamJudge.getLastError());
    	}
        this.mGroupID = groupID;
        // The title is set from the group info before the history is looked up, so it changes even
        // when the method later returns for a missing history.
        if( this.mTitleBarVisible && this.mTitleTextView != null && this.mGroupID != null ){
        	IMGroupInfo groupInfo = IMSDKGroup.getGroupInfo(this.mGroupID);
        	this.mTitleTextView.setText(groupInfo.getGroupName());
        }
        this.mTeamID = Long.parseLong(groupID);
        this.mTeamChatMsgHistory = IMTeamMsgHistoriesMgr.getInstance().getTeamChatMsgHistory(this.mTeamID);
        // With no history the method returns, leaving the adapter and listener of any earlier call
        // in place.
        if( this.mTeamChatMsgHistory == null ){
        	Log.e("im","mTeamChatMsgHistory == null");
        	return;
        }
        
        

        
        // Created once and rebound on later calls; only the first creation scrolls to the last
        // row.
        if( this.mAdapter == null ){
             this.mAdapter = new IMGroupChatViewAdapter(
            		this.mActivityReference.get(),
      		     this.mGifEmotionUtils,
     		     this.mIDs,
     		     this.mUserNameVisible,
                 this.mUserMainPhotoVisible,
                 this.mUserMainPhotoCornerRadius,
                 this.mOnChatViewTouchListener,
      		     this.mGroupID,
                 this.mTeamChatMsgHistory);
            this.mListView.setAdapter(this.mAdapter);
        	this.mListView.setSelection(this.mAdapter.getCount() - 1);
        }
        else{
        	((IMGroupChatViewAdapter)this.mAdapter).setGroupID(this.mGroupID,this.mTeamChatMsgHistory);
        }
        // The observer and the listener of an earlier call are taken off first, so they do not
        // pile up.
        DTNotificationCenter.getInstance().removeObserver(this.mNewMsgObserver);
        this.mNewMsgObserver = new Observer(){
			@Override
			public void update(Observable observable, Object data) {
		    	IMGroupChatView.this.refreshListData();
			}
        };
        DTNotificationCenter.getInstance().addObserver(mTeamChatMsgHistory.getNewMsgNotificationKey(), this.mNewMsgObserver);
        
        IMMyselfGroup.removeReceivedGroupMessageListener(this.mReceivedGroupMessageListener);
        // Every group message callback except the two progress ones reloads the list; groupID is
        // not compared with mGroupID.
        this.mReceivedGroupMessageListener = new IMMyselfGroup.OnReceivedGroupMessageListener(){

			@Override
			public void onReceivedText(String fromCustomUserID, String groupID,
					String text, String sendTime,
					long actionServerTime) {
		    	IMGroupChatView.this.refreshListData();
			}

			@Override
			public void onReceivedBitmapProgress(double progress,
					String fromCustomUserID, String groupID, String messageID, long serverActionTime) {
				
			}
			@Override
			public void onReceivedBitmapFinish(Uri bitmapUri, String fromCustomUserID, String groupID, String messageID,
					long serverActionTime) {
		    	IMGroupChatView.this.refreshListData();
			} 
			@Override
			public void onReceivedBitmap(String fromCustomUserID, String groupID, String messageID, long serverActionTime) {
		    	IMGroupChatView.this.refreshListData();
			}
			@Override
			public void onReceivedAudioProgress(double progress,
					String fromCustomUserID, String groupID, long serverActionTime) {
			
			}

			@Override
			public void onReceivedAudioFinish(Uri audioUri,
					String fromCustomUserID, String groupID, long serverActionTime) {
		    	IMGroupChatView.this.refreshListData();
			}

			@Override
			public void onReceivedAudio(String fromCustomUserID,
					String groupID, long serverActionTime) {
		    	IMGroupChatView.this.refreshListData();
			}
		
        };
        IMMyselfGroup.setOnReceivedGroupMessageListener(this.mReceivedGroupMessageListener);

    }

    /**
     * Back in a window, what onDetachedFromWindow took off is registered again, and the list
     * catches up with the messages that came meanwhile.
     */
    @Override
    protected void onAttachedToWindow(){
    	super.onAttachedToWindow();
    	// Does nothing until setGroupID has registered; removing first keeps the observer
    	// registered once, as on the first attach after setGroupID.
    	if( this.mNewMsgObserver != null && this.mTeamChatMsgHistory != null ){
    		DTNotificationCenter.getInstance().removeObserver(this.mNewMsgObserver);
    		DTNotificationCenter.getInstance().addObserver(this.mTeamChatMsgHistory.getNewMsgNotificationKey(), this.mNewMsgObserver);
    		IMMyselfGroup.setOnReceivedGroupMessageListener(this.mReceivedGroupMessageListener);
    		this.refreshListData();
    	}
    }

    /**
     * Out of its window the view stops refreshing, so the notification center, the listener and
     * the rows' observers no longer hold it and its activity.
     */
    @Override
    protected void onDetachedFromWindow(){
    	super.onDetachedFromWindow();
    	DTNotificationCenter.getInstance().removeObserver(this.mNewMsgObserver);
    	IMMyselfGroup.removeReceivedGroupMessageListener(this.mReceivedGroupMessageListener);
    	// Null when the view was inflated and never given a group.
    	if( this.mAdapter != null ){
    		this.mAdapter.removeObservers();
    	}
    }
    
    /**
     * Reloads the team's history and copies its keys into the list held by the adapter's history,
     * clearing it first so no key appears twice, then redraws and scrolls to the last row.
     */
    private void refreshListData(){
    	if( this.mAdapter == null ){
    		return;
    	}
    	IMTeamChatMsgHistory his = IMTeamMsgHistoriesMgr.getInstance().getNewTeamChatMsgHistory(this.mTeamID);
        this.mTeamChatMsgHistory.getAryTeamMsgKeys().clear();
        this.mTeamChatMsgHistory.getAryTeamMsgKeys().addAll(his.getAryTeamMsgKeys());
        his = null;
    	this.mAdapter.notifyDataSetChanged();
    	this.mListView.setSelection(this.mAdapter.getCount() - 1);
    }

	/**
	 * Layout constructors leave the view without group, adapter or listeners until setGroupID is
	 * called.
	 */
	public IMGroupChatView(Context context,AttributeSet attrs){
    	this(context,attrs,0);
    }
    
    public IMGroupChatView(Context context,AttributeSet attrs,int defStyle){
    	super(context,attrs,defStyle);
    }


    /**
     * 点击了发送文字消息
     * 
     * @param text 文字内容
     * @return 是否允许发送.  false时不会有发送消息的回调.
     */
    @Override
    protected boolean onSendText(String text) {
    	
    	// Group sends under 1000 ms apart are refused with no callback, timed by IMMyselfGroup's
    	// last-send time; with that time at 0 the check is skipped.
    	if( IMMyselfGroup.getLastSendTextTimeMillis() != 0 ){
    		if( (System.currentTimeMillis() - IMMyselfGroup.getLastSendTextTimeMillis()) < 1000 ){
    			return false;
    		}
    	}
    	// Success does nothing here; only error "102" is reported, as a toast, and no send
    	// listener is called.
    	IMMyselfGroup.sendText(text, this.mGroupID, new IMMyself.OnActionListener(){
			@Override
			public void onSuccess() {
				
			}

			@Override
			public void onFailure(String error) {
				if(error != null && error.equals("102")){
			    	Toast.makeText(mActivityReference.get(), "对方还没有安装最近版本，赞不能收到消息", Toast.LENGTH_LONG).show();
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
    	// Progress and success are ignored, and failures behave as they do for group text.
    	IMMyselfGroup.sendBitmap(bitmap, mGroupID, 30, new IMMyself.OnActionProgressListener() {
			@Override
			public void onSuccess() {
				
			}
			@Override
			public void onProgress(double progress) {
				
			}
			@Override
			public void onFailure(String error) {
				if(error != null && error.equals("102")){
			    	Toast.makeText(mActivityReference.get(), "对方还没有安装最近版本，赞不能收到消息", Toast.LENGTH_LONG).show();
				}
			}
        	
        });
    	
    }


    @Override
    protected void onUpdateScreenGif(int startPos, int endPos) {
    	// Position i maps to message index getCount() - 1 - i, so with 3 messages positions 0, 1,
    	// 2 read 2, 1, 0; the first missing message stops the whole pass.
    	for(int i=startPos; i<=endPos; i++){
    		IMTeamMsg teamMsg = mTeamChatMsgHistory.getTeamMsg(this.mTeamChatMsgHistory.getCount() - 1 - i);
    		
    		if( teamMsg == null ){
    			Log.e("im","userMsg == null");
    			return;
    		}
    		if( !(teamMsg instanceof IMTeamMsg)){
    			Log.e("im","!(userMsg instanceof IMTeamMsg)");
    			return;
    		}

    		// Only Normal messages containing both braces are redrawn; received rows use the view
    		// id at mIDs index 6, sent rows the one at index 14, and positions with no item view
    		// are skipped.
    		if ( teamMsg.getTeamMsgType() == IMTeamMsg.TeamMsgType.Normal &&
    				teamMsg.getContent().indexOf("}") != -1 &&
    				teamMsg.getContent().indexOf("{") != -1) {
    			View itemView = getViewByPosition(i,  this.mListView);
    			
    			if(itemView != null){
    				int id = 0;
    				if( teamMsg.isRecv() ){
    					id = mIDs.get(6);
    				}else{
    					id = mIDs.get(14);
    				}
    				TextView contentTextView = (TextView)itemView.findViewById(id); 
    				mGifEmotionUtils.setSpannableText(contentTextView,teamMsg.getContent(),mHandler); 
    			}
    		}
    	}
    }
    	
    
    @Override
    protected boolean onStartRecording(){
    	// Returns the SDK's answer to starting a recording addressed to this group.
    	return IMAudioSender.getInstance().startRecordingToGroup(this.mGroupID);
    }
    
	/**
	 * 设置是否显示最上方的标题条
	 */
	@Override
	public void setTitleBarVisible(boolean titleBarVisible){
		super.setTitleBarVisible(titleBarVisible);
        // Sets the same title as setGroupID does, so showing the bar once the group is known fills
        // it in.
        if( this.mTitleBarVisible && this.mTitleTextView != null && this.mGroupID != null ){
        	IMGroupInfo groupInfo = IMSDKGroup.getGroupInfo(this.mGroupID);
        	this.mTitleTextView.setText(groupInfo.getGroupName());
        }
	}
}
