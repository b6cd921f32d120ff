/*
 * Sends custom-format text messages to a single user and passes received custom messages on to
 * registered listeners. On the sending side, the code checks the target ID and the text, allows at
 * most one send per second through a shared timestamp, and records the message as unsent in the
 * per-user custom history. It then runs an IMActionSendUserMsg, whose completion marks the message
 * as sent and reports back to the caller's listener. On the receiving side, a notification
 * observer registered in the static initializer filters incoming messages before calling the
 * listeners.
 */
package imsdk.data.custommessage;

import am.imsdk.a2.IMMyself2;
import am.imsdk.action.IMAction;
import am.imsdk.action.ammsgs.IMActionSendUserMsg;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.amim.IMUserMsg.UserMsgType;
import am.imsdk.model.amim.IMUserMsgsMgr;
import am.imsdk.model.im.IMUserCustomMsgHistory;
import am.imsdk.model.im.IMUserMsgHistoriesMgr;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import imsdk.data.IMMyself;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

@SuppressWarnings("unused")
public final class IMMyselfCustomMessage {
	
	//---------------------------------------------------------------------------------------------------MARK 管理自定义格式消息接收的监听器
	
	private static List<OnReceiveCustomMessageListener> sReceiveCustomMessageListeners;
	
	//---------------------------------------------------------------------------------------------------MARK 暴露给用户的接口
	
	public static long sendText(boolean isMerge, String customMessage, String toCustomUserID) {
		// When isMerge is true, the send goes through IMMyself2.sendCustomText with no timeout and
		// no listener; otherwise it takes this class's own checked and throttled path.
		if(isMerge){
			return IMMyself2.sendCustomText(customMessage , toCustomUserID , 0 , null);			
		}else{
			return sendText(customMessage, toCustomUserID);			
		}
	}
	
	public static long sendText(boolean isMerge, String customMessage, String toCustomUserID, long timeoutInterval, IMMyself.OnActionListener l) {

		if(isMerge){
			return IMMyself2.sendCustomText(customMessage , toCustomUserID , timeoutInterval , l);
		}else{
			return sendText(customMessage, toCustomUserID , timeoutInterval, l);
		}
	}
	
	/**
	 * The two tips methods differ only in the message type they pass to
	 * IMMyself2.sendLocalSystemMsg: IMSDKNotice here, and System in sendSystemTipsText.
	 */
	public static long sendTipsText(String content, String toCustomUserID){
		return IMMyself2.sendLocalSystemMsg(UserMsgType.IMSDKNotice , content , toCustomUserID);
	}
	
	public static long sendSystemTipsText(String content, String toCustomUserID){
		return IMMyself2.sendLocalSystemMsg(UserMsgType.System , content , toCustomUserID);
	}
	
	public static long sendLocalText(String content, String toCustomUserID){
		return IMMyself2.sendLocalNormalMsg(UserMsgType.Normal , content , toCustomUserID);
	}
	
	/**
	 * A timeout of 0 keeps the action's own timeout, because only positive values are copied onto
	 * the action.
	 */
	public static long sendText(String customMessage, String toCustomUserID) {
		return sendText(customMessage, toCustomUserID, 0, null);
	}

	public static long sendText(String customMessage, final String toCustomUserID, long timeoutInterval, IMMyself.OnActionListener l) {
		// This is whole seconds since the epoch. It is returned on every exit, including failures,
		// and becomes the action's begin time, so two sends within the same second return the same
		// value.
		long actionTime = System.currentTimeMillis() / 1000;
		
		//1、检查参数的合法性
		if(!IMParamJudge.isCustomUserIDLegal(toCustomUserID)) {
			if(null != l) {
				l.onFailure(IMParamJudge.getLastError());
			}
			
			return actionTime;
		}
		
		if(!IMParamJudge.isIMTextLegal(customMessage)) {
			if(null != l) {
				l.onFailure(IMParamJudge.getLastError());
			}
			
			return actionTime;
		}
		
		// The first send passes because the stamp starts at 0. If the last send was at 5000 ms and
		// now is 5600 ms, then 600 < 1000 and the call fails. The stamp is set only after
		// validation passes but before sending, so a send that fails later still counts toward the
		// limit.
		if(0 != sLastSendCustomMessageTime && System.currentTimeMillis() - sLastSendCustomMessageTime < 1000) {
			if(null != l) {
				l.onFailure("操作太频繁");
			}
			
			return actionTime;
		}
		sLastSendCustomMessageTime = System.currentTimeMillis();
		
		//2、创建一个UserMsg对象，把相关字段填充好，放到消息历史管理器里面
		final IMUserMsg userMsg = IMUserMsgsMgr.getInstance().getUnsentUserMsg(toCustomUserID, actionTime);
		userMsg.setToCustomUserID(toCustomUserID);
		userMsg.setContent(customMessage);
		userMsg.setUserMsgType(UserMsgType.Custom);
		userMsg.saveFile();
		
		//3、往未发送消息队列里面插入一条消息
		IMUserCustomMsgHistory history = IMUserMsgHistoriesMgr.getInstance().getUserCustomMsgHistory(toCustomUserID);
		
        // The message enters the custom history as unsent, keyed by its client send time. The done
        // listener later replaces it with the sent message; the failure listener does not touch
        // the history.
        history.insertUnsentUserMsg(userMsg.getClientSendTime());
        history.saveFile();
		
		//4、定义一个发送任务
		final IMActionSendUserMsg action = new IMActionSendUserMsg();
		
		action.mOnActionDoneEndListener = new IMAction.OnActionDoneEndListener() {
			
			@Override
			public void onActionDoneEnd() {
				IMUserCustomMsgHistory newHistory = IMUserMsgHistoriesMgr.getInstance().getUserCustomMsgHistory(toCustomUserID);
				
				newHistory.replaceUnsentUserMsgToSent(action.mUserMsg);
				newHistory.saveFile();
				
				if(null != l) {
					l.onSuccess();
				}
			}
		};
		
		action.mOnActionFailedEndListener = new IMAction.OnActionFailedEndListener() {
			
			@Override
			public void onActionFailedEnd(String error) {
				if(null != l) {
					l.onFailure(error);
				}
			}
		};
		
		action.mUserMsg = userMsg;
		
		if(timeoutInterval > 0) {
			action.mTimeoutInterval = timeoutInterval;
		}
		
		action.mBeginTime = actionTime;
		
		//5、开始发送该消息
		action.begin();
		
		return actionTime;
	}
	
	public static void setOnReceiveCustomMessageListener(OnReceiveCustomMessageListener l){
		// Duplicates, judged by equals, are ignored, so a listener registered twice is still
		// called only once per message.
		if(!sReceiveCustomMessageListeners.contains(l)){
			sReceiveCustomMessageListeners.add(l);
		}
	}
	
	public static void removeReceiveCustomMessageListener(OnReceiveCustomMessageListener l){
		if(sReceiveCustomMessageListeners.contains(l)){
			sReceiveCustomMessageListeners.remove(l);
		}
	}
	
	//---------------------------------------------------------------------------------------------------MARK 内部成员
	private static long sLastSendCustomMessageTime = 0;
	
	static{
		// A message is passed on only if it is an IMUserMsg flagged as received, has type Custom
		// or CustomViewText, arrives while logged in, and is addressed to the current user's
		// nonzero UID. Any other message is dropped, with a log line for every case except the
		// login check.
		DTNotificationCenter.getInstance().addObserver("IMReceiveCustomMessage", new Observer() {
			
			@Override
			public void update(Observable observable, Object data) {
				if(!(data instanceof IMUserMsg)){
					DTLog.e("!(data instanceof IMUserMsg)");
					return;
				}
				
				IMUserMsg userMsg = (IMUserMsg) data;
				
				if(!userMsg.isRecv()){
					DTLog.e("!userMsg.mIsRecv");
					return;
				}
				
				if(userMsg.getUserMsgType() != UserMsgType.Custom && userMsg.getUserMsgType() != UserMsgType.CustomViewText){
					DTLog.e("userMsg.mUserMsgType != UserMsgType.Custom,userMsg.mUserMsgType=" + userMsg.getUserMsgType());
					return;
				}
				
				//如果未登录，则立刻返回
				if(IMMyself.getLoginStatus() != IMMyself.LoginStatus.Logined){
					return;
				}
				
				//如果当前用户的UserID为0，则立刻返回
				if(IMUsersMgr.getInstance().getMySelfUID() == 0){
					DTLog.e("IMUsersMgr.getInstance().getMySelfUID() == 0");
					return;
				}
				
				//如果userMsg的ToUserID为空，则立刻返回
				if(userMsg.getToUID() == 0){
					DTLog.e("userMsg.getToUID() == 0");
					return;
				}
				
				//如果userMsg的ToUserID不为自己，则立刻返回
				if(userMsg.getToUID() != IMUsersMgr.getInstance().getMySelfUID()){
					DTLog.e("userMsg.getToUID() != IMUsersMgr.getInstance().getMySelfUID(),userMsg.getToUID()=" + userMsg.getToUID());
					return;
				}
				
				//如果已经没有监听自定义消息接收的监听器了，则立刻返回
				if(sReceiveCustomMessageListeners.size() > 0){
					for (OnReceiveCustomMessageListener l : sReceiveCustomMessageListeners) {
						// Listeners are called in registration order with the content, the
						// sender's custom ID and the server send time.
						l.onReceiveCustomMessage(userMsg.getContent(), userMsg.getFromCustomUserID(), userMsg.getServerSendTime());
					}
				}
			}	
		});
		
		sReceiveCustomMessageListeners = new ArrayList<OnReceiveCustomMessageListener>();
	}

	//---------------------------------------------------------------------------------------------------MARK 自定义类型
	
	public interface OnReceiveCustomMessageListener{
		void onReceiveCustomMessage(final String content, final String fromCustomUserID, final long time);
	}
}
