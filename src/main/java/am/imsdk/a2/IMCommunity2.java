/*
 * Static entry points for community features: topics, comments, opt and opt-cancel operations,
 * deletions, timeline and user-list queries, topic lookup and image download. Write calls check
 * their arguments first. A rejection goes to the listener's onFailure and the call returns without
 * any request. Otherwise the call fills an IMAction subclass, sets its timeout and callbacks, and
 * calls begin, and the callbacks adapt the action's outcome to the caller's listener. Query calls
 * turn custom user IDs into numeric uids through CacheManager and forward fixed query codes to
 * IMHttpCommunity.
 */
package am.imsdk.a2;

import am.imsdk.action.IMAction;
import am.imsdk.action.community.IMActionCommuDelete;
import am.imsdk.action.community.IMActionCommuOpt;
import am.imsdk.action.community.IMActionCommuOptCancel;
import am.imsdk.action.community.IMActionCreateComm;
import am.imsdk.action.community.IMActionCreateTopic;
import am.imsdk.action.community.IMHttpCommunity;
import am.imsdk.action.fileserver.IMActionDownloadImage2;
import am.imsdk.cache.CacheManager;

import android.graphics.Bitmap;

import imsdk.data.IMMyself;
import imsdk.data.community.CMCommInfo;
import imsdk.data.community.CMTopicInfo;
import imsdk.data.community.CMUserInfo;
import imsdk.data.community.IMCommunity;

import java.util.ArrayList;
import java.util.List;

public class IMCommunity2 {
	/**
	 * Creating is updateTopic with topicId 0, so all validation and request building happen there.
	 */
	public static void createTopic(String title, String content, ArrayList<Bitmap> bitmaps, final IMMyself.OnActionResultListener l){
		updateTopic(0, title, content, bitmaps, l);
	}
	
	/**
	 * Checks run in this order: title, content, bitmaps. Only the first failing check is reported.
	 * A null title passes, while null or empty content is rejected.
	 */
	public static void updateTopic(long topicId, String title, String content, ArrayList<Bitmap> bitmaps, final IMMyself.OnActionResultListener l) {
		if(title != null && title.length() > 100){
			if(l != null) { l.onFailure("title length limit 100 words"); }
			return;
		}
		if(content == null || content.length() == 0){
			if(l != null) { l.onFailure("content is null"); }
			return;
		}
		if(content != null && content.length() > 600) {
			if(l != null) { l.onFailure("content length limit 600 words"); }
			return;
		}
		if(bitmaps != null && bitmaps.size() > 9){
			if(l != null) { l.onFailure("bitmaps size limit 9"); }
			return;
		}
		
		final IMActionCreateTopic action = new IMActionCreateTopic();
		action.topicId = topicId;
		action.title = title;
		action.content = content;
		action.mBitmapList = bitmaps;
		// The timeout grows with the image count: a null list gives 30, and three bitmaps give 3 *
		// 30 = 90.
		action.mTimeoutInterval = bitmaps == null ? 30 : bitmaps.size() * 30;
		action.mOnActionFailedListener = new IMAction.OnActionFailedListener() {
			
			@Override
			public void onActionFailed(String error) {
				if(l != null) {
					l.onFailure(error);
				}
			}
		};
		action.mOnActionDoneEndListener = new IMAction.OnActionDoneEndListener() {
			
			@Override
			public void onActionDoneEnd() {
				// action.topic_id is read when the action finishes, not when the listener is
				// built, so it reports whatever the finished action stored, which can differ from
				// the topicId argument.
				if(l != null) l.onSuccess(action.topic_id);
			}
		};
		
		// Every field the action uses, including both listeners, is assigned before begin starts
		// it.
		action.begin();
	}
	
	public static void createComment(long topicId, String content, final IMMyself.OnActionResultListener l){
		// Same shape as createTopic: commId 0 is handed on to updateComment, which does all the
		// work.
		updateComment(0, topicId, content, l);
	}
	
	public static void updateComment(long commId, long topicId, String content, final IMMyself.OnActionResultListener l) {
		// A zero topicId is rejected before the content checks. Unlike topics, comments take no
		// title or images and use a fixed timeout of 10.
		if(topicId == 0){
			if(l != null) { l.onFailure("topicId is null"); }
			return;
		}
		if(content == null || content.length() == 0){
			if(l != null) { l.onFailure("content is null"); }
			return;
		}
		if(content != null && content.length() > 600) {
			if(l != null) { l.onFailure("content length limit 600 words"); }
			return;
		}
		
		final IMActionCreateComm action = new IMActionCreateComm();
		action.topicId = topicId;
		action.commId = commId;
		action.content = content;
		action.mTimeoutInterval = 10;
		action.mOnActionFailedListener = new IMAction.OnActionFailedListener() {
			
			@Override
			public void onActionFailed(String error) {
				if(l != null) {
					l.onFailure(error);
				}
			}
		};
		action.mOnActionDoneEndListener = new IMAction.OnActionDoneEndListener() {
			
			@Override
			public void onActionDoneEnd() {
				// Reports comm_id as it stands on the action at completion.
				if(l != null) l.onSuccess(action.comm_id);
			}
		};
		
		action.begin();
	}
	
	public static void commuOpt(int dest_type, int opt_type, long dest_id, final IMMyself.OnActionListener l){
		// A dest_id of 0 is refused without a request. dest_type and opt_type are passed through
		// unchecked, and success is reported without a value.
		if(dest_id == 0){
			if(l != null) { l.onFailure("object Id is null"); }
			return;
		}
		final IMActionCommuOpt action = new IMActionCommuOpt();
		action.dest_id = dest_id;
		action.dest_type = dest_type;
		action.opt_type = opt_type;
		action.mTimeoutInterval = 10;
		action.mOnActionFailedListener = new IMAction.OnActionFailedListener() {
			
			@Override
			public void onActionFailed(String error) {
				if(l != null) {
					l.onFailure(error);
				}
			}
		};
		action.mOnActionDoneEndListener = new IMAction.OnActionDoneEndListener() {
			
			@Override
			public void onActionDoneEnd() {
				if(l != null) l.onSuccess();
			}
		};
		
		action.begin();
	}
	
	/**
	 * Same guard, timeout and listener wiring as commuOpt, without an operation type.
	 */
	public static void commuDelete(int dest_type, long dest_id, final IMMyself.OnActionListener l){
		if(dest_id == 0){
			if(l != null) { l.onFailure("object Id is null"); }
			return;
		}
		final IMActionCommuDelete action = new IMActionCommuDelete();
		action.dest_id = dest_id;
		action.dest_type = dest_type;
		action.mTimeoutInterval = 10;
		action.mOnActionFailedListener = new IMAction.OnActionFailedListener() {
			
			@Override
			public void onActionFailed(String error) {
				if(l != null) {
					l.onFailure(error);
				}
			}
		};
		action.mOnActionDoneEndListener = new IMAction.OnActionDoneEndListener() {
			
			@Override
			public void onActionDoneEnd() {
				if(l != null) l.onSuccess();
			}
		};
		
		action.begin();
	}
	
	/**
	 * Same guard and wiring as commuOpt; ntype is forwarded as given.
	 */
	public static void commuOptCancel(int dest_type, long dest_id, int ntype, final IMMyself.OnActionListener l){
		if(dest_id == 0){
			if(l != null) { l.onFailure("object Id is null"); }
			return;
		}
		final IMActionCommuOptCancel action = new IMActionCommuOptCancel();
		action.dest_id = dest_id;
		action.dest_type = dest_type;
		action.ntype = ntype;
		action.mTimeoutInterval = 10;
		action.mOnActionFailedListener = new IMAction.OnActionFailedListener() {
			
			@Override
			public void onActionFailed(String error) {
				if(l != null) {
					l.onFailure(error);
				}
			}
		};
		action.mOnActionDoneEndListener = new IMAction.OnActionDoneEndListener() {
			
			@Override
			public void onActionDoneEnd() {
				if(l != null) l.onSuccess();
			}
		};
		
		action.begin();
	}
	
	// query types: 0 = user's own time line, 1 = all, 2 = friends
	public static void getNewFriendsDynamicTopicList(int recordNums, String customUserID, IMCommunity.OnGetDynamicTopicsListener l) {
		// The custom user ID is resolved to the numeric uid the HTTP layer takes. The second flag
		// is false in every getNew method and true in every getNext method, and query type 2
		// selects friends.
		long uid = CacheManager.getUidByCustomUserID(customUserID);
		IMHttpCommunity.getNewDynamicList(
				true, false, 2, uid, recordNums, l);
	}
	
	/**
	 * Here isResetTime is chosen by the caller; the shorter overloads fix it to true.
	 */
	public static void getNewFriendsDynamicTopicList(boolean isResetTime, int recordNums, String customUserID, IMCommunity.OnGetDynamicTopicsListener l) {
		long uid = CacheManager.getUidByCustomUserID(customUserID);
		IMHttpCommunity.getNewDynamicList(
				isResetTime, false, 2, uid, recordNums, l);
	}
	
	/**
	 * Overloads without a customUserID send uid 0.
	 */
	public static void getNewFriendsDynamicTopicList(int recordNums, IMCommunity.OnGetDynamicTopicsListener l) {
		IMHttpCommunity.getNewDynamicList(
				true, false, 2, 0, recordNums, l);
	}
	
	public static void getNewFriendsDynamicTopicList(boolean isResetTime, int recordNums, IMCommunity.OnGetDynamicTopicsListener l) {
		IMHttpCommunity.getNewDynamicList(
				isResetTime, false, 2, 0, recordNums, l);
	}
	
	/**
	 * Query type 1 with uid 0, whatever the overload.
	 */
	public static void getNewAllDynamicTopicList(int recordNums, IMCommunity.OnGetDynamicTopicsListener l) {
		IMHttpCommunity.getNewDynamicList(
				true, false, 1, 0, recordNums, l);
	}
	
	public static void getNewAllDynamicTopicList(boolean isResetTime, int recordNums, IMCommunity.OnGetDynamicTopicsListener l) {
		IMHttpCommunity.getNewDynamicList(
				isResetTime, false, 1, 0, recordNums, l);
	}
	
	/**
	 * Query type 0 with the resolved uid of the given user.
	 */
	public static void getNewUserDynamicTopicList(int recordNums, String customUserID, IMCommunity.OnGetDynamicTopicsListener l) {
		long uid = CacheManager.getUidByCustomUserID(customUserID);
		IMHttpCommunity.getNewDynamicList(
				true, false, 0, uid, recordNums, l);
	}
	
	public static void getNewUserDynamicTopicList(boolean isResetTime, int recordNums, String customUserID, IMCommunity.OnGetDynamicTopicsListener l) {
		long uid = CacheManager.getUidByCustomUserID(customUserID);
		IMHttpCommunity.getNewDynamicList(
				isResetTime, false, 0, uid, recordNums, l);
	}
	
	/**
	 * The getNext methods pass true as the second flag and always true for isResetTime, with the
	 * same query types and uid handling as their getNew counterparts.
	 */
	public static void getNextFriendsDynamicTopicList(int recordNums, IMCommunity.OnGetDynamicTopicsListener l) {
		IMHttpCommunity.getNewDynamicList(
				true, true, 2, 0, recordNums, l);
	}
	
	public static void getNextFriendsDynamicTopicList(int recordNums, String customUserID, IMCommunity.OnGetDynamicTopicsListener l) {
		long uid = CacheManager.getUidByCustomUserID(customUserID);
		IMHttpCommunity.getNewDynamicList(
				true, true, 2, uid, recordNums, l);
	}
	
	public static void getNextAllDynamicTopicList(int recordNums, IMCommunity.OnGetDynamicTopicsListener l) {
		IMHttpCommunity.getNewDynamicList(
				true, true, 1, 0, recordNums, l);
	}
	
	public static void getNextUserDynamicTopicList(int recordNums, String customUserID, IMCommunity.OnGetDynamicTopicsListener l) {
		long uid = CacheManager.getUidByCustomUserID(customUserID);
		IMHttpCommunity.getNewDynamicList(
				true, true, 0, uid, recordNums, l);
	}
	
	public static void getBatchDynamicCommentList(int ntype, int recordNums, List<Long> topicIdList, IMCommunity.OnGetBatchCommInfoListListener l){
		// Forwarded unchanged; neither ntype nor the list is checked here.
		IMHttpCommunity.getBatchDynamicCommentList(ntype, recordNums, topicIdList, l);
	}
	
	public static void getNextCommentList(int ntype , int recordNums, long topicId, IMCommunity.OnGetCommInfoListListener l) {
		IMHttpCommunity.getNextDynamicCommentList(ntype, recordNums, topicId, l);
	}
	
	// operation types: 1 = like, 2 = dislike
	public static void getBatchDynamicLikeUserList(int recordNums, List<Long> communityIdList, IMCommunity.OnGetBatchUserInfoListListener l){
		// Overloads without an order pass 2 as the order. The second argument selects the
		// operation type.
		IMHttpCommunity.getBatchCommunityOptUserList(2, 1, recordNums, communityIdList, l);
	}
	
	public static void getBatchDynamicLikeUserList(int order, int recordNums, List<Long> communityIdList, IMCommunity.OnGetBatchUserInfoListListener l){
		IMHttpCommunity.getBatchCommunityOptUserList(order, 1, recordNums, communityIdList, l);
	}
	
	public static void getNextLikeUserList(int order, int recordNums, long communityId, IMCommunity.OnGetUserInfoListListener l){
		// Single-id version of the batch like query, with the same operation type 1 and
		// caller-chosen order.
		IMHttpCommunity.getNextCommunityOptUserList(order, 1, recordNums, communityId, l);
	}
	
	public static void getBatchDynamicDisLikeUserList(int recordNums, List<Long> communityIdList, IMCommunity.OnGetBatchUserInfoListListener l){
		IMHttpCommunity.getBatchCommunityOptUserList(2, 2, recordNums, communityIdList, l);
	}
	
	public static void getBatchDynamicDisLikeUserList(int order, int recordNums, List<Long> communityIdList, IMCommunity.OnGetBatchUserInfoListListener l){
		IMHttpCommunity.getBatchCommunityOptUserList(order, 2, recordNums, communityIdList, l);
	}
	
	public static void getNextDisLikeUserList(int order, int recordNums, long communityId, IMCommunity.OnGetUserInfoListListener l){
		// Single-id version of the batch dislike query, with operation type 2.
		IMHttpCommunity.getNextCommunityOptUserList(order, 2, recordNums, communityId, l);
	}
	
	public static void getTopicInfo(List<Long> topicIdList, IMCommunity.OnGetTopicInfoListListener l){
		// The leading flag tells getTopicInfo which listener to use: true goes with the list
		// listener, and the single-topic listener is null.
		IMHttpCommunity.getTopicInfo(true, topicIdList, l, null);
	}
	
	/**
	 * Wraps the one id in a list and passes false, with only the single-topic listener set.
	 */
	public static void getTopicInfo(long topicId, IMCommunity.OnGetTopicInfoListener l){
		List<Long> topicIdList = new ArrayList<Long>();
		topicIdList.add(topicId);
		IMHttpCommunity.getTopicInfo(false, topicIdList, null, l);
	}
	
	/**
	 * l must be non-null, since every path below calls it without a check.
	 */
	public static void downloadImage(final String fileId, int width, int height, final IMCommunity.onDownloadImageListener l) {
		// A cached bitmap for this file id and size is delivered at once: progress is reported as
		// 100.0, then success follows synchronously, and no action is started.
		Bitmap bp = CacheManager.getBitmapByFileId(fileId, width, height);
		if(bp != null){
			l.onProgress(100.0);
			l.onSuccess(fileId, bp);
			return;
		}
		final IMActionDownloadImage2 action = new IMActionDownloadImage2();
		action.mFileID = fileId;
		action.mWidth = width;
		action.mHeight = height;
		action.mTimeoutInterval = 60;
		action.mOnActionFailedListener = new IMAction.OnActionFailedListener() {
		
			@Override
			public void onActionFailed(String error) {
				// Every download failure is reported with code 1001 and the action's error text.
				l.onFailure(1001, error);
			}
		};
		action.mOnActionPartiallyDoneListener = new IMAction.OnActionPartiallyDoneListener() {
			
			@Override
			public void onActionPartiallyDone(double percentage) {
				// Percentages are forwarded as received; the cache path uses 100.0 on the same
				// scale.
				l.onProgress(percentage);
			}
		};
		action.mOnActionDoneEndListener = new IMAction.OnActionDoneEndListener() {
			
			@Override
			public void onActionDoneEnd() {
				// The bitmap is read from the action when it completes.
				l.onSuccess(fileId, action.mBitmap);
			}
		};
		
		action.begin();
	}
	
	public static List<CMTopicInfo> getFriendsLocalCacheTopicList(int recordNums){
		return null;
	}
	
	public static List<CMTopicInfo> getAllLocalCacheTopicList(int recordNums){
		return null;
	}
	
	public static List<CMTopicInfo> getUserLocalCacheTopicList(int recordNums, long customUserID){
		return null;
	}
	
	public static List<CMCommInfo> getLocalCacheCommentList(long[] topicidArrs) {
		return null;
	}
	
	public static List<CMUserInfo> getLocalCacheLikeUserList(long[] communityidArrs) {
		return null;
	}
	
	public static List<CMUserInfo> getLocalCacheDisLikeUserList(long[] communityidArrs) {
		return null;
	}
}
