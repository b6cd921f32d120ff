package imsdk.data.community;

import am.imsdk.a2.IMCommunity2;

import android.graphics.Bitmap;

import imsdk.data.IMMyself;

import java.util.ArrayList;
import java.util.List;

/**
 * 类说明： 对于更人性化的交互和各种不同运营的需要，提供社区相关功能 <br>
 * 功能描述： 进行 创建话题、修改话题、删除话题、创建评论、修改评论、删除评论、评论点赞、话题点赞
 * 操作
 */
public final class IMCommunity {
	/**
	 * 创建话题
	 * 
	 * @param topicTitle    话题标题
	 * @param topicContent  话题内容
	 * @param bitmaparray   图片集合
	 * @param l             操作结果通知
	 * 
	 */
	public static void createTopic(String topicTitle, String topicContent, ArrayList<Bitmap> bitmaparray, IMMyself.OnActionResultListener l){
		IMCommunity2.createTopic(topicTitle, topicContent, bitmaparray, l);
	}

	/**
	 * 修改话题（已过期方法） <br>
	 * 说明：修改话题标题或者内容，可以修改话题标题或者内容，或者同时修改
	 * 
	 * @param communityId  要修改的话题Id
	 * @param topicTitle   话题标题
	 * @param topicContent 话题内容
	 * @param bitmaparray  图片集合
	 * @param l            操作结果通知
	 * 
	 */
	@Deprecated
	public static void modifyTopic(long communityId, String topicTitle, String topicContent, ArrayList<Bitmap> bitmaparray, IMMyself.OnActionResultListener l){
		// Still forwards every field unchanged to updateTopic, so the deprecated name works
		// exactly like the update call.
		IMCommunity2.updateTopic(communityId, topicTitle, topicContent, bitmaparray, l);
	}

	/**
	 * 创建评论
	 * 
	 * @param toTopicId      要评论的话题Id
	 * @param commentContent 评论内容
	 * @param l              操作结果通知
	 * 
	 */
	public static void createComment(long toTopicId, String commentContent, IMMyself.OnActionResultListener l){
		IMCommunity2.createComment(toTopicId, commentContent, l);
	}

	/**
	 * 修改评论（已过期方法） <br>
	 * 说明：修改评论的内容，可以修改评论内容
	 * 
	 * @param commId         要修改的评论Id
	 * @param toTopicId      评论所属话题Id
	 * @param commentContent 评论内容
	 * @param l              操作结果通知
	 * 
	 */
	@Deprecated
	public static void modifyComment(long commId, long toTopicId, String commentContent, IMMyself.OnActionResultListener l){
		// Forwards unchanged to updateComment, including the owning topic id.
		IMCommunity2.updateComment(commId, toTopicId, commentContent, l);
	}

	/**
	 * 赞一个话题
	 * 
	 * @param communityId 点赞的话题Id
	 * @param l           操作结果通知
	 * 
	 */
	public static void likeTopic(long communityId, IMMyself.OnActionListener l){
		// In commuOpt the first argument picks the target, 1 for a topic and 2 for a comment. The
		// second picks the action, 1 for like and 2 for dislike. Every like, dislike, cancel and
		// delete method in this class keeps this same target coding.
		IMCommunity2.commuOpt(1, 1, communityId, l);
	}

	/**
	 * 赞一条评论
	 * 
	 * @param communityId 点赞的评论Id
	 * @param l           操作结果通知
	 * 
	 */
	public static void likeComment(long communityId, IMMyself.OnActionListener l){
		// Same like action code 1 as likeTopic; only the target code changes to 2 for a comment.
		IMCommunity2.commuOpt(2, 1, communityId, l);
	}

	/**
	 * 取消 对一条评论的点赞
	 * 
	 * @param communityId 要取消的评论Id
	 * @param l           操作结果通知
	 * 
	 */
	public static void cancelLikeComment(long communityId, IMMyself.OnActionListener l){
		// commuOptCancel takes its arguments in a different order from commuOpt: target code, then
		// the id, then the action code being undone.
		IMCommunity2.commuOptCancel(2, communityId, 1, l);
	}

	/**
	 * 取消 对一个话题的点赞
	 * 
	 * @param communityId 要取消的话题Id
	 * @param l           操作结果通知
	 * 
	 */
	public static void cancelLikeTopic(long communityId, IMMyself.OnActionListener l){
		// Target 1 with action 1 undoes exactly what likeTopic sent.
		IMCommunity2.commuOptCancel(1, communityId, 1, l);
	}

	/**
	 * 踩一个话题
	 * 
	 * @param communityId 踩的话题Id
	 * @param l           操作结果通知
	 * 
	 */
	public static void dislikeTopic(long communityId, IMMyself.OnActionListener l){
		// Action code 2 marks a dislike; target 1 is a topic, as in likeTopic.
		IMCommunity2.commuOpt(1, 2, communityId, l);
	}

	/**
	 * 踩一条评论
	 * 
	 * @param communityId 踩的评论Id
	 * @param l           操作结果通知
	 * 
	 */
	public static void dislikeComment(long communityId, IMMyself.OnActionListener l){
		IMCommunity2.commuOpt(2, 2, communityId, l);
	}

	/**
	 * 取消 对一个话题的踩
	 * 
	 * @param communityId 要取消的话题Id
	 * @param l           操作结果通知
	 * 
	 */
	public static void cancelDislikeTopic(long communityId, IMMyself.OnActionListener l){
		// Target 1 with action 2 undoes exactly what dislikeTopic sent.
		IMCommunity2.commuOptCancel(1, communityId, 2, l);
	}

	/**
	 * 取消 对一条评论的踩
	 * 
	 * @param communityId 要取消的评论Id
	 * @param l           操作结果通知
	 * 
	 */
	public static void cancelDislikeComment(long communityId, IMMyself.OnActionListener l){
		IMCommunity2.commuOptCancel(2, communityId, 2, l);
	}

	/**
	 * 删除一个话题
	 * 
	 * @param communityId 要删除的话题Id
	 * @param l           操作结果通知
	 */
	public static void deleteTopic(long communityId, IMMyself.OnActionListener l){
		// commuDelete uses the same target codes as commuOpt: 1 deletes a topic, 2 deletes a
		// comment.
		IMCommunity2.commuDelete(1, communityId, l);
	}

	/**
	 * 删除一条评论
	 * 
	 * @param communityId 要删除的评论Id
	 * @param l           操作结果通知
	 * 
	 */
	public static void deleteComment(long communityId, IMMyself.OnActionListener l){
		IMCommunity2.commuDelete(2, communityId, l);
	}

	/**
	 * 获取我的好友以及自己发布的最新topic
	 * 
	 * @param recordNums 每次分页的记录数
	 * @param filterRule	过滤规则
	 * @param l          处理拉取topic的结果监听
	 * 
	 */
	public static void getNewFriendsTopicList(int recordNums, 
										String filterRule, 
										OnGetDynamicTopicsListener l){
		// This overload always passes isAll as true, so it behaves like the isAll overload called
		// with true.
		IMCommunity2.getNewFriendsDynamicTopicList(true, recordNums, filterRule, l);
	}

	/**
	 * 获取我的好友以及自己发布的最新topic
	 * 
	 * @param isAll 是否重新获取topic
	 * @param recordNums 每次分页的记录数
	 * @param filterRule	过滤规则
	 * @param l          处理拉取topic的结果监听
	 * 
	 */
	public static void getNewFriendsTopicList(boolean isAll, 
										int recordNums, 
										String filterRule, 
										OnGetDynamicTopicsListener l){
		IMCommunity2.getNewFriendsDynamicTopicList(isAll, recordNums, filterRule, l);
	}

	/**
	 * 获取我的好友以及自己发布的最新topic
	 * 
	 * @param recordNums 每次分页的记录数
	 * @param l          处理拉取topic的结果监听
	 * 
	 */
	public static void getNewFriendsTopicList(int recordNums, OnGetDynamicTopicsListener l){
		// Without a filter rule this goes to a separate IMCommunity2 overload rather than passing
		// an empty or null rule.
		IMCommunity2.getNewFriendsDynamicTopicList(recordNums, l);
	}

	/**
	 * 获取我的好友以及自己发布的最新topic
	 * 
	 * @param isAll 是否重新获取topic
	 * @param recordNums 每次分页的记录数
	 * @param l          处理拉取topic的结果监听
	 * 
	 */
	public static void getNewFriendsTopicList(boolean isAll, int recordNums, OnGetDynamicTopicsListener l){
		IMCommunity2.getNewFriendsDynamicTopicList(isAll, recordNums, l);
	}

	/**
	 * 拉取话题广场的topic
	 * 
	 * @param recordNums 每次分页的记录数
	 * @param l          处理拉取topic的结果监听
	 * 
	 */
	public static void getNewAllTopicList(int recordNums, OnGetDynamicTopicsListener l){
		IMCommunity2.getNewAllDynamicTopicList(recordNums, l);
	}

	/**
	 * 拉取话题广场的topic
	 * 
	 * @param isAll 是否重新获取topic
	 * @param recordNums 每次分页的记录数
	 * @param l          处理拉取topic的结果监听
	 * 
	 */
	public static void getNewAllTopicList(boolean isAll, int recordNums, OnGetDynamicTopicsListener l){
		IMCommunity2.getNewAllDynamicTopicList(isAll, recordNums, l);
	}

	/**
	 * 拉取用户的topic
	 * 
	 * @param recordNums 每次分页的记录数
	 * @param filterRule	过滤规则
	 * @param l          处理拉取topic的结果监听
	 * 
	 */
	public static void getNewUserTopicList(int recordNums, 
							String filterRule,
							OnGetDynamicTopicsListener l){
		IMCommunity2.getNewUserDynamicTopicList(recordNums, filterRule,l);
	}

	/**
	 * 拉取用户的topic
	 * 
	 * @param isAll 是否重新获取topic
	 * @param recordNums 每次分页的记录数
	 * @param filterRule	过滤规则
	 * @param l          处理拉取topic的结果监听
	 * 
	 */
	public static void getNewUserTopicList(boolean isAll, 
									int recordNums, 
									String filterRule,
									OnGetDynamicTopicsListener l){
		IMCommunity2.getNewUserDynamicTopicList(isAll, recordNums,filterRule,l);
	}
	
	/**
	 * 获取下一批topic
	 * 
	 * @param recordNums 每次分页的记录数
	 * @param l          处理拉取topic的结果监听
	 * 
	 */
	public static void getNextFriendsTopicList(int recordNums, OnGetDynamicTopicsListener l){
		IMCommunity2.getNextFriendsDynamicTopicList(recordNums,l);
	}


	/**
	 * 获取下一批好友的topic
	 * 
	 * @param recordNums 每次分页的记录数
	 * @param filterRule 过滤规则
	 * @param l          处理拉取topic的结果监听
	 * 
	 */
	public static void getNextFriendsTopicList(int recordNums, String filterRule, OnGetDynamicTopicsListener l){
		IMCommunity2.getNextFriendsDynamicTopicList(recordNums, filterRule, l);
	}
	
	/**
	 * 获取下一批数据广场的topic
	 * 
	 * @param recordNums 每次分页的记录数
	 * @param l          处理拉取topic的结果监听
	 * 
	 */
	public static void getNextAllTopicList(int recordNums, OnGetDynamicTopicsListener l){
		IMCommunity2.getNextAllDynamicTopicList(recordNums,l);
	}

	/**
	 * 获取下一批用户的topic
	 * 
	 * @param recordNums 每次分页的记录数
	 * @param filterRule 过滤规则
	 * @param l          处理拉取topic的结果监听
	 * 
	 */
	public static void getNextUserTopicList(int recordNums, String filterRule, OnGetDynamicTopicsListener l){
		IMCommunity2.getNextUserDynamicTopicList(recordNums, filterRule, l);
	}

	/**
	 * 获取批量话题的评论
	 * 
	 * @param recordNums 每次分页的记录数
	 * @param topicIdList   话题Id列表
	 * @param l       获取结果监听
	 * 
	 */
	public static void getBatchCommentList(int recordNums,
			List<Long> topicIdList,
			OnGetBatchCommInfoListListener l) {
		// Content type 1 is the default here, and also in the getNextCommentList overload without
		// ntype.
		IMCommunity2.getBatchDynamicCommentList(1, recordNums, topicIdList, l);
	}

	/**
	 * 获取批量话题的评论，根据批量的communityId获取评论，并有分页的功能
	 * 
	 * @param ntype
	 *            获取的评论内容类型
	 * @param recordNums
	 *            每次分页的记录数
	 * @param communityIdList
	 *            话题Id列表
	 * @param l
	 *            获取结果监听
	 * 
	 */
	public static void getBatchCommentList(int ntype, int recordNums,List<Long> communityIdList,
			OnGetBatchCommInfoListListener l) {
		IMCommunity2.getBatchDynamicCommentList(ntype, recordNums, communityIdList, l);
	}

	/**
	 * 
	 * 获取某个话题的下一批评论
	 * 
	 * @param ntype
	 *            获取的评论内容类型
	 * @param recordNums
	 *            每次分页的记录数
	 * @param topicId
	 *            话题Id
	 * @param l
	 *            获取结果监听
	 * 
	 */
	public static void getNextCommentList(int ntype, int recordNums, long topicId, OnGetCommInfoListListener l) {
		IMCommunity2.getNextCommentList(ntype, recordNums, topicId, l);
	}

	/**
	 * 
	 * 获取某个话题的下一批评论
	 * 
	 * @param recordNums
	 *            每次分页的记录数
	 * @param topicId
	 *            话题Id
	 * @param l
	 *            获取结果监听
	 * 
	 */
	public static void getNextCommentList(int recordNums, long topicId, OnGetCommInfoListListener l) {
		// Same default content type 1 as getBatchCommentList without ntype.
		IMCommunity2.getNextCommentList(1, recordNums, topicId, l);
	}

	/**
	 * 获取批量话题点赞用户列表，根据communityId批量获取相应的点赞用户列表 <br>
	 * 
	 * @param recordNums
	 *            每次分页的记录数
	 * @param communityIdList
	 *            话题community ID列表
	 * @param l
	 *            获取结果监听
	 * 
	 */
	public static void getBatchLikeUserList(int recordNums, List<Long> communityIdList,
			OnGetBatchUserInfoListListener l) {
		// Without ntype this calls an IMCommunity2 overload that takes no type at all, not the
		// ntype 1 mapping below.
		IMCommunity2.getBatchDynamicLikeUserList(recordNums, communityIdList, l);
	}

	/**
	 * 获取批量话题点赞用户列表，根据communityId批量获取相应的点赞用户列表 <br>
	 * 
	 * @param ntype
	 *            点赞操作类型
	 * @param recordNums
	 *            每次分页的记录数
	 * @param communityIdList
	 *            话题community ID列表
	 * @param l
	 *            获取结果监听
	 * 
	 */
	public static void getBatchLikeUserList(int ntype, int recordNums, List<Long> communityIdList,
			OnGetBatchUserInfoListListener l) {
		// The public ntype is inverted before it reaches IMCommunity2. A value of 1 becomes 2, and
		// every other value, including 0 and negatives, becomes 1. All four like and dislike list
		// methods with ntype use this same mapping, so change them together.
		if (ntype == 1) {
			IMCommunity2.getBatchDynamicLikeUserList(2, recordNums, communityIdList, l);
		} else {
			IMCommunity2.getBatchDynamicLikeUserList(1, recordNums, communityIdList, l);
		}
	}

	/**
	 * 获取某个话题的下一批赞用户列表
	 * 
	 * @param recordNums
	 *            每次分页的记录数
	 * @param communityId
	 *            话题Id
	 * @param l
	 *            结果回调监听
	 * 
	 */
	public static void getNextLikeUserList(int recordNums, long communityId,
			OnGetUserInfoListListener l) {
		// Internal type 2 is what public ntype 1 maps to, so this call is the same as
		// getNextLikeUserList(1, recordNums, communityId, l).
		IMCommunity2.getNextLikeUserList(2, recordNums, communityId, l);
	}

	/**
	 * 获取某个话题的下一批赞用户列表
	 * 
	 * @param ntype
	 *            点赞操作类型
	 * @param recordNums
	 *            每次分页的记录数
	 * @param communityId
	 *            话题Id
	 * @param l
	 *            结果回调监听
	 * 
	 */
	public static void getNextLikeUserList(int ntype, int recordNums, long communityId,
			OnGetUserInfoListListener l) {
		// Same inversion as getBatchLikeUserList: 1 is sent as 2, and anything else is sent as 1.
		if (ntype == 1) {
			IMCommunity2.getNextLikeUserList(2, recordNums, communityId, l);
		} else {
			IMCommunity2.getNextLikeUserList(1, recordNums, communityId, l);
		}
	}

	/**
	 * 获取批量话题踩用户列表，根据communityId批量获取相应的踩用户列表 <br>
	 * 
	 * @param recordNums
	 *            每次分页的记录数
	 * @param communityIdList
	 *            话题community ID列表
	 * @param l
	 *            获取结果监听
	 * 
	 */
	public static void getBatchDisLikeUserList(int recordNums, List<Long> communityIdList,
			OnGetBatchUserInfoListListener l) {
		// Without ntype this calls an IMCommunity2 overload that takes no type at all.
		IMCommunity2.getBatchDynamicDisLikeUserList(recordNums, communityIdList, l);
	}

	/**
	 * 获取批量话题踩用户列表，根据communityId批量获取相应的踩用户列表 <br>
	 * 
	 * @param ntype
	 *            踩操作类型
	 * @param recordNums
	 *            每次分页的记录数
	 * @param communityIdList
	 *            话题community ID列表
	 * @param l
	 *            获取结果监听
	 * 
	 */
	public static void getBatchDisLikeUserList(int ntype, int recordNums, List<Long> communityIdList,
			OnGetBatchUserInfoListListener l) {
		// Same inversion as the like lists: 1 is sent as 2, and anything else is sent as 1.
		if (ntype == 1) {
			IMCommunity2.getBatchDynamicDisLikeUserList(2, recordNums, communityIdList, l);
		} else {
			IMCommunity2.getBatchDynamicDisLikeUserList(1, recordNums, communityIdList, l);
		}
	}

	/**
	 * 获取某个话题的下一批踩用户列表
	 * 
	 * @param recordNums
	 *            每次分页的记录数
	 * @param communityId
	 *            话题Id
	 * @param l
	 *            结果回调监听
	 * 
	 */
	public static void getNextDisLikeUserList(int recordNums, long communityId,
			OnGetUserInfoListListener l) {
		// Internal type 2 matches public ntype 1, so this is the same as getNextDisLikeUserList(1,
		// recordNums, communityId, l).
		IMCommunity2.getNextDisLikeUserList(2, recordNums, communityId, l);
	}

	/**
	 * 获取某个话题的下一批踩用户列表
	 * 
	 * @param ntype
	 *            踩操作类型
	 * @param recordNums
	 *            每次分页的记录数
	 * @param communityId
	 *            话题Id
	 * @param l
	 *            结果回调监听
	 * 
	 */
	public static void getNextDisLikeUserList(int ntype, int recordNums, long communityId,
			OnGetUserInfoListListener l) {
		// Same inversion as getBatchDisLikeUserList: 1 is sent as 2, and anything else is sent as
		// 1.
		if (ntype == 1) {
			IMCommunity2.getNextDisLikeUserList(2, recordNums, communityId, l);
		} else {
			IMCommunity2.getNextDisLikeUserList(1, recordNums, communityId, l);
		}
	}

	/**
	 * 根据topic Id批量获取 topic内容的接口
	 * 
	 * @param topicIdList
	 *            topic Id列表
	 * @param l
	 *            获取结果监听
	 */
	public static void getTopicInfo(List<Long> topicIdList, OnGetTopicInfoListListener l){
		// Batch lookup by a list of ids; results arrive through a list listener. The long overload
		// below fetches a single topic.
		IMCommunity2.getTopicInfo(topicIdList, l);
	}

	/**
	 * 获取一个topic的信息
	 * 
	 * @param communityId 话题ID
	 * @param l          获取结果监听
	 * 
	 */
	public static void getTopicInfo(long communityId, OnGetTopicInfoListener l){
		IMCommunity2.getTopicInfo(communityId, l);
	}
	
	/**
	 * 从图片内容信息中下载图片数据
	 * 
	 * @param pictureInfoJsonStr 图片内容信息
	 * @param width 图片宽度
	 * @param height 图片高度
	 * @param listener 下载监听
	 * 
	 */
	public static void downloadImage(String pictureInfoJsonStr, int width, int height, onDownloadImageListener listener){
		IMCommunity2.downloadImage(pictureInfoJsonStr, width, height, listener);
	}
	
	/**
	 * 从图片内容信息中下载原图图片数据
	 * 
	 * @param pictureInfoJsonStr 图片内容信息
	 * @param listener 下载监听
	 * 
	 */
	public static void downloadImage(String pictureInfoJsonStr, onDownloadImageListener listener){
		// A width and height of 0 request the original-size image, as this overload's
		// documentation promises. The sized overload goes through the same call with real
		// dimensions.
		IMCommunity2.downloadImage(pictureInfoJsonStr,0, 0, listener);
	}

	/**
	 * 拉取动态话题列表结果回调
	 * 
	 *
	 */
	public interface OnGetDynamicTopicsListener {
		/**
		 * 获取成功
		 * 
		 * @param topics topic列表
		 * @param isHasNext 是否还能获取下一批
		 * 
		 */
		void onSuccess(List<CMTopicInfo> topics, boolean isHasNext);
		
		/**
		 * 获取失败
		 * 
		 * @param errorCode 错误码
		 * @param errorMessage 错误描述
		 * 
		 */
		void onFailure(int errorCode, String errorMessage);
	}

	/**
	 * 
	 * 
	 * 批量拉取评论列表，结果回调接口
	 */
	public interface OnGetBatchCommInfoListListener {
		/**
		 * 获取成功
		 * 
		 * @param topicCommInfoList topic的评论列表
		 * 
		 */
		void onSuccess(List<CMTopicCommInfo> topicCommInfoList);
		
		/**
		 * 获取失败
		 * @param errorCode 错误码
		 * @param errorMessage 错误描述
		 * 
		 */
		void onFailure(int errorCode, String errorMessage);
	}

	/**
	 * 
	 * topic详情获取结果回调
	 */
	public interface OnGetTopicInfoListener {
		/**
		 * 获取成功
		 * @param topicInfo topic详情
		 * 
		 */
		void onSuccess(CMTopicInfo topicInfo);

		/**
		 * 获取失败
		 * @param errorCode 错误码
		 * @param errorMessage 错误描述
		 * 
		 */
		void onFailure(int errorCode, String errorMessage);
	}
	
	/**
	 * 
	 * topic列表详情获取结果回调
	 */
	public interface OnGetTopicInfoListListener {
		/**
		 * 获取成功
		 * 
		 * @param topicInfo topic详情列表
		 * 
		 */
		void onSuccess(List<CMTopicInfo> topicInfo);

		/**
		 * 获取失败
		 * @param errorCode 错误码
		 * @param errorMessage 错误描述
		 * 
		 */
		void onFailure(int errorCode, String errorMessage);
	}

	/**
	 * 
	 * 批量拉取用户列表，结果回调接口
	 */
	public interface OnGetBatchUserInfoListListener {
		/**
		 * 获取成功
		 * 
		 * @param topicOptInfoList topic的操作用户列表
		 * 
		 */
		void onSuccess(List<CMTopicOptInfo> topicOptInfoList);

		/**
		 * 获取失败
		 * @param errorCode 错误码
		 * @param errorMessage 错误描述
		 * 
		 */
		void onFailure(int errorCode, String errorMessage);
	}

	/**
	 * 
	 * 拉取评论列表结果回调
	 */
	public interface OnGetCommInfoListListener {
		/**
		 * 获取成功
		 * 
		 * @param commInfoList 评论列表
		 * @param isHasNext 是否还能获取下一批
		 * 
		 */
		void onSuccess(List<CMCommInfo> commInfoList, boolean isHasNext);
		
		/**
		 * 获取失败
		 * 
		 * @param errorCode 错误码
		 * @param errorMessage 错误描述
		 * 
		 */
		void onFailure(int errorCode, String errorMessage);
	}

	/**
	 * 
	 * 用户信息获取结果回调
	 */
	public interface OnGetUserInfoListListener {
		/**
		 * 获取成功
		 * 
		 * @param cmUserInfoList 用户列表
		 * @param isHasNext 是否还能获取下一批
		 * 
		 */
		void onSuccess(List<CMUserInfo> cmUserInfoList, boolean isHasNext);
		
		/**
		 * 获取失败
		 * 
		 * @param errorCode 错误码
		 * @param errorMessage 错误描述
		 * 
		 */
		void onFailure(int errorCode, String errorMessage);
	}
	
	/**
	 * 图片下载监听
	 * 
	 */
	public interface onDownloadImageListener {
		/**
		 * 下载成功
		 * 
		 * @param pictureInfoJsonStr 图片内容信息
		 * @param bitmap bitmap格式的图片
		 * 
		 */
		void onSuccess(String pictureInfoJsonStr, Bitmap bitmap);
		
		/**
		 * 下载进度反馈
		 * 
		 * @param progress 下载进度
		 * 
		 */
		void onProgress(double progress);
		
		/**
		 * 下载失败
		 * 
		 * @param errorCode 错误码
		 * @param errorMessage 错误描述
		 * 
		 */
		void onFailure(int errorCode, String errorMessage);
	}
}
