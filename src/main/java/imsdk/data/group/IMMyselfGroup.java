package imsdk.data.group;

import am.imsdk.a2.IMMyselfGroup2;

import android.graphics.Bitmap;
import android.net.Uri;

import imsdk.data.IMMyself;

import java.util.ArrayList;

/**
 * 本类用于处理所有与群组有关的事务和需求
 */
@SuppressWarnings("unused")
public final class IMMyselfGroup {
	
	/**
	 * 检查群组列表是否已经初始化
	 * @return 如果已经初始化则返回true，否则返回false
	 */
	public static boolean isInitialized(){
		// Every method here forwards to IMMyselfGroup2; this class keeps no state, so group lists
		// and listeners live there.
		return IMMyselfGroup2.isInitialized();
	}
	
	/**
	 * 设置群组列表初始化完成的监听器
	 * @param l 初始化完成的监听器
	 */
	public static void setOnInitializedListener(IMMyself.OnInitializedListener l){
		// Pair this with isInitialized, since list getters called before initialization may not
		// reflect the server lists.
		IMMyselfGroup2.setOnInitializedListener(l);
	}
	
	/**
	 * 设置群组事件监听器即OnGroupEventsListener接口类
	 * 
	 * @param l
	 */
	public static void setOnGroupEventsListener(OnGroupEventsListener l){
		// Events such as deletion, renaming, member changes and being added or removed arrive
		// through this listener.
		IMMyselfGroup2.setOnGroupEventsListener(l);
	}
	
	/**
	 * 设置群组操作的监听器
	 * @param l
	 */
	public static void setOnGroupActionsListener(OnGroupActionsListener l){
		IMMyselfGroup2.setOnGroupActionsListener(l);
	}
	
	/**
	 * 设置收到群消息监听器
	 * 
	 * @param l 消息监听器
	 */
	public static void setOnReceivedGroupMessageListener(OnReceivedGroupMessageListener l){
		// Pair this with removeReceivedGroupMessageListener when the receiver goes away.
		IMMyselfGroup2.setOnReceivedGroupMessageListener(l);
	}
	
	/**
	 * 删除收到群消息监听器
	 * @param l 群消息监听器
	 */
	public static void removeReceivedGroupMessageListener(OnReceivedGroupMessageListener l){
		IMMyselfGroup2.removeReceivedGroupMessageListener(l);
	}
	
	/**
	 * 设置群消息监听器	即OnGroupMessageListener接口类
	 * @param l
	 */
	@Deprecated
	public static void setOnGroupMessageListener(OnGroupMessageListener l){
		// This is the deprecated path, taking the older OnGroupMessageListener; new code uses
		// setOnReceivedGroupMessageListener.
		IMMyselfGroup2.setOnGroupMessageListener(l);
	}
	
	/**
	 * 获取群组列表，这个方法会同时获取“我自己的群组”和“我所在的群组”两种群组，
	 * 我自己的群：我创建的群，我是这些群组的群主
	 * 我所在的群：我不是这些群组的群主
	 * @return 返回我自己的群组列表和我所在的群组列表的并集
	 */
	public static ArrayList<String> getMyGroupsList() {
		return IMMyselfGroup2.getMyGroupsList();
	}
	
	/**
	 * 获取我自己的群列表
	 * @return 返回我自己的群列表
	 */
	public static ArrayList<String> getMyOwnGroupIDList() {
		return IMMyselfGroup2.getMyOwnGroupIDList();
	}
	
	/**
	 * 查询群组是否在我的群列表里
	 * @param groupID 群id
	 * @return 如果在我的群列表里则返回true，否则返回false
	 */
	public static boolean isGroupInMyList(String groupID) {
		return IMMyselfGroup2.isGroupInMyList(groupID);
	}
	
	/**
	 * 判断群主是不是我自己
	 * @param groupID
	 * @return 如果群主是我自己，则返回true，否则返回false
	 */
	public static boolean isMyOwnGroup(String groupID) {
		return IMMyselfGroup2.isMyOwnGroup(groupID);
	}
	
	/**
	 * 创建群组
	 * @param groupName 群组的名称
	 * @param l 群组创建结果的监听器
	 * @return 操作的时间戳
	 */
	public static long createGroup(String groupName, IMMyself.OnActionResultListener l) {
		// Unlike the other group actions, this takes an OnActionResultListener rather than an
		// OnActionListener.
		return IMMyselfGroup2.createGroup(groupName, l);
	}
	
	/**
	 * 删除群组
	 * @param groupID 群组的ID
	 * @param l 删除群组的监听器
	 * @return 操作的时间戳
	 */
	public static long deleteGroup(String groupID, IMMyself.OnActionListener l) {
		return IMMyselfGroup2.deleteGroup(groupID, l);
	}
	
	/**
	 * 将一个CustomUserID添加到指定群组中
	 * @param customUserID 群成员的CustomUserID
	 * @param toGroupID 目标群组ID
	 * @param l 操作结果监听器
	 * @return 操作的时间戳
	 */
	public static long addMember(String customUserID, String toGroupID, IMMyself.OnActionListener l) {
		// This forwards to addMember on IMMyselfGroup2.
		return IMMyselfGroup2.addMember(customUserID, toGroupID, l);
	}
	
	/**
	 * 将一个CustomUserID从指定组中移除
	 * @param customUserID 群成员的CustomUserID
	 * @param fromGroupID 所在群组ID
	 * @param l 操作结果监听器
	 * @return 操作的时间戳
	 */
	public static long removeMember(String customUserID, String fromGroupID, IMMyself.OnActionListener l) {
		return IMMyselfGroup2.removeMember(customUserID, fromGroupID, l);
	}
	
	/**
	 * 发送文字消息，以指定格式向服务器发送IM消息
	 * @param text 要发送的文字消息
	 * @param toGroupID 发往的群编号
	 * @param l 发送文字消息的监听器
	 * @return 发送文字消息的时间戳
	 */
	public static long sendText(String text, String toGroupID, IMMyself.OnActionListener l) {
		// This overload has no timeout parameter.
		return IMMyselfGroup2.sendText(text, toGroupID, l);
	}
	
	/**
	 * 开始语音的录制
	 * @param toGroupID 发送语音到的群ID
	 * @return 是否录制成功
	 */
	public static boolean startRecording(String toGroupID) {
		// The target group is fixed here, at start, not when recording stops. The return value
		// only says whether recording started.
		return IMMyselfGroup2.startRecording(toGroupID);
	}
	
	/**
	 * 停止语音的录制
	 * @param needSend 是否发送语音
	 * @param timeoutInterval 超时时间
	 * @param l 监听器
	 * @return 时间戳
	 */
	public static long stopRecording(boolean needSend, long timeoutInterval, IMMyself.OnActionListener l) {
		// When needSend is false, the recording is stopped without being sent to the group chosen
		// in startRecording.
		return IMMyselfGroup2.stopRecording(needSend, timeoutInterval, l);
	}
	
	/**
	 * 发送Bitmap，指定目标发送IM消息
	 * @param bitmap Bitmap格式
	 * @param toGroupID 发往的群编号
	 * @param timeoutInterval 超时时间
	 * @param l 发送操作进度与结果的监听器
	 * @return 操作的时间戳
	 */
	public static long sendBitmap(Bitmap bitmap, String toGroupID, long timeoutInterval, IMMyself.OnActionProgressListener l) {
		// Progress is reported through the OnActionProgressListener, and the returned value is the
		// operation timestamp.
		return IMMyselfGroup2.sendBitmap(bitmap, toGroupID, timeoutInterval, l);
	}
	
	/**
	 * Unlike sendBitmap, this returns nothing, so results can only be followed through the
	 * listener. The caller supplies the format and duration along with the raw bytes.
	 */
	public static void sendAudio(byte[] audioBytes, String format, long duration, String toGroupID, long timeoutInterval, IMMyself.OnActionProgressListener l) {
		IMMyselfGroup2.sendAudio(audioBytes, format, duration, toGroupID, timeoutInterval, l);
	}
	
	/**
	 * 退出指定群
	 * @param fromGroupID 群组ID
	 * @param l 退出群组监听器
	 * @return 操作的时间戳
	 */
	public static long quitGroup(String fromGroupID, IMMyself.OnActionListener l) {
		return IMMyselfGroup2.quitGroup(fromGroupID, l);
	}
	
	/**
	 * 获取上次发送文字消息的时间
	 * @return 上次发送文字消息的时间
	 */
	public static long getLastSendTextTimeMillis() {
		// Only text sends are tracked here; the name says the value is in milliseconds.
		return IMMyselfGroup2.getLastSendTextTimeMillis();
	}
	
	/**
	 * 获取错误信息
	 * @return 错误信息
	 */
	public static String getLastError() {
		// Read this right after a failing call, since it reports the state kept in IMMyselfGroup2.
		return IMMyselfGroup2.getLastError();
	}

	/**
	 * 用于群组各种操作结果的OnGroupActionsListener接口类
	 *
	 **/
	public interface OnGroupActionsListener{
		/**
		 * 群操作成功的生命周期方法
		 * @param actionType 操作类型
		 * @param clientActionTime 操作的时间戳
		 */
		void onActionSuccess(String actionType, long clientActionTime);
		
		/**
		 * 群操作失败的生命周期方法
		 * @param actionType 操作类型
		 * @param error 失败原因
		 * @param clientActionTime 操作的时间戳
		 */
		void onActionFailure(String actionType, String error, long clientActionTime);
	}
	
	/**
	 * 群消息监听接口
	 * 
	 */
	public interface OnReceivedGroupMessageListener {
	
		/**
		 * 收到文本消息时的回调方法
		 * 
		 * @param fromCustomUserId 发送方用户ID
		 * @param groupID 群ID
		 * @param message 消息文本
		 * @param sendTime 消息发送时间
		 * @param serverTime 消息服务器时间
		 */
		public void onReceivedText(String fromCustomUserId, String groupID, String message, String sendTime, long serverTime);
		
		/**
		 * 收到图片的对应的消息ID，图片接收成功时会再调用onReceivedBitmapFinish方法，获取成功的图片Uri
		 * 
		 * @param fromCustomUserId 发送方用户ID
		 * @param groupID 群ID
		 * @param bitmapID 消息ID，可获取对应图片
		 * @param serverTime 消息的服务器时间
		 */
		public void onReceivedBitmap(String fromCustomUserId, String groupID, String bitmapID, long serverTime);
		
		/**
		 * 收到图片消息进度更新
		 * 
		 * @param percent 下载进度（0-1.0）
		 * @param fromCustomUserId 发送方用户ID
		 * @param groupID 群ID
		 * @param bitmapID 消息ID
		 * @param serverTime 消息的服务器时间
		 */
		public void onReceivedBitmapProgress(double percent, String fromCustomUserId, String groupID, String bitmapID, long serverTime);
		
		/**
		 * 收到图片消息下载完成
		 * 
		 * @param bitmapUri 图片的绝对路径
		 * @param fromCustomUserId 发送方用户ID
		 * @param groupID 群ID
		 * @param bitmapID 消息ID
		 * @param serverTime 消息服务器时间
		 */
		public void onReceivedBitmapFinish(Uri bitmapUri, String fromCustomUserId, String groupID, String bitmapID, long serverTime);
		
		/**
		 * 收到语音消息
		 * 
		 * @param fromCustomUserId 发送方用户ID
		 * @param groupID 群ID
		 * @param serverTime 消息服务器时间
		 */
		public void onReceivedAudio(String fromCustomUserId, String groupID, long serverTime);
		
		/**
		 * 收到语音消息下载进度更新
		 * 
		 * @param percent 进度（0-1.0）
		 * @param fromCustomUserId 发送方用户ID
		 * @param groupID 群ID
		 * @param serverTime 消息服务器时间
		 */
		public void onReceivedAudioProgress(double percent, String fromCustomUserId, String groupID, long serverTime);
		
		/**
		 * 收到语音消息下载完成
		 * 
		 * @param audioUri 音频的绝对路径
		 * @param fromCustomUserId 发送方用户ID
		 * @param groupID 群ID
		 * @param serverTime 消息服务器时间
		 */
		public void onReceivedAudioFinish(Uri audioUri, String fromCustomUserId, String groupID, long serverTime);
	}

	/**
	 * 群消息监听的接口
	 * 
	 */
	@Deprecated
	public interface OnGroupMessageListener{
		/**
		 * 接收群消息的回调方法
		 * @param fromCustomUserID 发送方的编号
		 * @param groupID 所在群的编号
		 * @param text 收到的文本消息
		 * @param serverTime 服务器发送时间
		 */
		void onReceiveText(String fromCustomUserID, String groupID, String text, long serverTime);
		
		/**
		 * 接收群消息的回调方法
		 * @param fromCustomUserID 发送方的编号
		 * @param groupID 所在群的编号
		 * @param customMessage 自定义消息
		 * @param serverTime 服务器发送时间
		 */
		void onReceiveCustomMessage(String fromCustomUserID, String groupID, String customMessage, long serverTime);
		
		/**
		 * 接收群消息的回调方法
		 * @param fromCustomUserID 发送方的编号
		 * @param groupID 所在群的编号
		 * @param bitmapToken 收到的Bitmap的token，用作发送Bitmap时相关事件的回调
		 * @param serverTime 服务器发送时间
		 */
		void onReceiveBitmapMessage(String fromCustomUserID, String groupID, String bitmapToken, long serverTime);
		
		/**
		 * 接收群消息的回调方法
		 * @param fromCustomUserID 发送方的编号
		 * @param groupID 所在群的编号
		 * @param bitmap 收到的Bitmap
		 * @param serverTime 服务器发送时间
		 */
		void onReceiveBitmap(Bitmap bitmap, String fromCustomUserID, String groupID, long serverTime);
		
		/**
		 * Bitmap接收进度的回调
		 * @param percent 加载进度
		 * @param fromCustomUserID 发送方的编号
		 * @param groupID 所在群的编号
		 * @param serverTime 服务器发送时间
		 */
		void onReceiveBitmapProgress(double percent, String fromCustomUserID, String groupID, long serverTime);
	}
	
	/**
	 * 群组事件监听
	 */
	public interface OnGroupEventsListener{
		/**
		 * 已初始化
		 * 
		 */
		void onInitialized();
		
		/**
		 * 群组被删除
		 * @param groupID 群组ID，指SDK生成的GroupID
		 * @param groupName 群组名字
		 * @param longActionTime 时间
		 */
		void onGroupDeletedByUser(String groupID, String groupName, long longActionTime);
		
		/**
		 * 群组名字被更新
		 * @param groupID 群组ID，指SDK生成的GroupID
		 * @param groupName 群组名字
		 * @param longActionTime 时间
		 */
		void onGroupNameUpdated(String groupID, String groupName, long longActionTime);
		
		/**
		 * 客户自定义群消息被改变
		 * @param groupID 群组ID，指SDK生成的GroupID
		 * @param groupCustomInfo 群组自定义信息
		 * @param longActionTime 时间
		 */
		void onCustomGroupInfoUpdated(String groupID, String groupCustomInfo, long longActionTime);
		
		/**
		 * 群组成员被改变
		 * @param customUserIDList 群成员的CustomUserID列表
		 * @param groupID 群组ID，指SDK生成的GroupID
		 * @param longActionTime 时间
		 */
		void onGroupMemberUpdated(ArrayList<String> customUserIDList,
				String groupID, long longActionTime);

		/**
		 * 通过群组ID并新获取到群组时的事件
		 * @param groupID 群组ID，指SDK生成的GroupID
		 * @param longActionTime 时间
		 */
		void onAddedToGroup(String groupID, long longActionTime);
		
		/**
		 * 群组被移除事件
		 * @param groupID
		 * @param groupName
		 * @param longActionTime 时间
		 */
		void onRemovedFromGroup(String groupID, String groupName,
				long longActionTime);
	}
}
