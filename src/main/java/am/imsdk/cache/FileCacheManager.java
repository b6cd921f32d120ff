/*
 * Persists last-update times for community topics, comments and operations, with each kind kept in
 * its own JSON file under the SDK directory. Every getter and setter first picks the debug or
 * release file name from DTAppEnv.getIMSDKDebug(). It then has FileCacheUtils create the file if
 * it is absent, and reads its JSON. Setters then merge the new time through the matching
 * setNEWJSONObject_ helper and write the whole object back. The read, merge and save steps run as
 * separate calls, and only file creation and saving are each synchronized.
 */
package am.imsdk.cache;

import am.dtlib.model.a.base.DTAppEnv;

import org.json.JSONObject;

public class FileCacheManager {
	
	public static void init(){
		
	}
	
	/////////////////////////////////////////////////////////////////////////imcommunity
	private static final String IMPATH_CMM		= "CMM";
	
	//话题的最后更新时间
	private static final String IMPATH_CMM_TOPIC	= "CMMTOLT";
	
	//评论的最后更新时间
	private static final String IMPATH_CMM_COMMENT	= "CMMCOLT";
	
	//操作的最后更新时间
	private static final String IMPATH_CMM_OPT	= "CMMOPLT";
	
	/**
	 * In debug mode this directory and the .txt names below replace IMPATH_CMM and its short file
	 * names, so debug and release times live in separate files.
	 */
	private static final String IMPATH_CMMDP		= "IMCommunity";
	
	private static final String IMPATH_CMMDP_TOPIC	= "TopicLastTime.txt";
	
	private static final String IMPATH_CMMDP_COMMENT	= "CommentLastTime.txt";
	
	private static final String IMPATH_CMMDP_OPT	= "OptLastTime.txt";
	
	
	
	
	
	/////////////////////////////////////////////////////////////////////////TopicLastTime
	public static void setTopicLastTime(long uid, int ntype, long destuid, long time) {
		// Topic times are keyed by the triple uid, ntype and destuid. Setting a time for a stored
		// triple overwrites it; otherwise a new entry is appended.
		String filePath = null;
		if(DTAppEnv.getIMSDKDebug()){
			//debug data
			filePath = FileCacheUtils.getFilePath(IMPATH_CMMDP,IMPATH_CMMDP_TOPIC);
		}else{
			filePath = FileCacheUtils.getFilePath(IMPATH_CMM,IMPATH_CMM_TOPIC);
		}
		
		/**
		 *判断TopicLastTime文件是否存在，如果不存在就创建一个
		 * */
		if(FileCacheUtils.initializedFilePath(filePath)){
			/**
			 *读取TopicLastTime文件里的JSON内容
			 * */
			
			JSONObject jsonObj = FileCacheUtils.readFile(filePath);
			/**
			 *获取新的JSONObject数据
			 * */
			jsonObj = FileCacheUtils.setNEWJSONObject_TopicLastTime(jsonObj, uid, ntype, destuid,time);
			
			// jsonObj is null only when the file held a JSON object whose lasttimelist was missing
			// or malformed, and then the file is left untouched. An empty or unparsable file
			// instead yields a fresh object that overwrites it.
			if(filePath!=null&&jsonObj!=null){
				/**
				 *把新的JSONObject信息存入到TopicLastTime文件内
				 * */
				FileCacheUtils.saveFile( filePath, jsonObj.toString() );
			}
		}
	}
	
	/**
	 * Returns the stored time for the triple, or 0 when the file cannot be set up, is empty or
	 * malformed, or has no matching entry.
	 */
	public static long getTopicLastTime(long uid, int ntype, long destuid) {
		String filePath = null;
		if(DTAppEnv.getIMSDKDebug()){
			//debug data
			filePath = FileCacheUtils.getFilePath(IMPATH_CMMDP,IMPATH_CMMDP_TOPIC);
		}else{
			filePath = FileCacheUtils.getFilePath(IMPATH_CMM,IMPATH_CMM_TOPIC);
		}
		
		/**
		 *判断TopicLastTime文件是否存在，如果不存在就创建一个
		 * */
		if(FileCacheUtils.initializedFilePath(filePath)){
			/**
			 *读取TopicLastTime文件里的JSON内容
			 * */
			JSONObject jsonObj = FileCacheUtils.readFile(filePath);
			
			return FileCacheUtils.getTopicLastTime(jsonObj, uid, ntype, destuid);
		}
		// 0 here means the SDK directory is unset or the file could not be created.
		return 0;
	}
	
	/////////////////////////////////////////////////////////////////////////CommentLastTime
	public static long getCommentLastTime(long topicId){
		// Comment times are keyed by topicId alone, with one entry per topic.
		String filePath = null;
		if(DTAppEnv.getIMSDKDebug()){
			//debug data
			filePath = FileCacheUtils.getFilePath(IMPATH_CMMDP,IMPATH_CMMDP_COMMENT);
		}else{
			filePath = FileCacheUtils.getFilePath(IMPATH_CMM,IMPATH_CMM_COMMENT);
		}
		
		/**
		 *判断CommentLastTime文件是否存在，如果不存在就创建一个
		 * */
		if(FileCacheUtils.initializedFilePath(filePath)){
			/**
			 *读取CommentLastTime文件里的JSON内容
			 * */
			JSONObject jsonObj = FileCacheUtils.readFile(filePath);
			
			return FileCacheUtils.getCommentLastTime(jsonObj,topicId);
		}
		return 0;
	}
	
	/**
	 * Overwrites the time stored for topicId or appends a new entry; nothing is written when the
	 * path cannot be set up.
	 */
	public static void setCommentLastTime(long topicId,long time){
		String filePath = null;
		if(DTAppEnv.getIMSDKDebug()){
			//debug data
			filePath = FileCacheUtils.getFilePath(IMPATH_CMMDP,IMPATH_CMMDP_COMMENT);
		}else{
			filePath = FileCacheUtils.getFilePath(IMPATH_CMM,IMPATH_CMM_COMMENT);
		}
		
		/**
		 *判断CommentLastTime文件是否存在，如果不存在就创建一个
		 * */
		if(FileCacheUtils.initializedFilePath(filePath)){
			/**
			 *读取CommentLastTime文件里的JSON内容
			 * */
			
			JSONObject jsonObj = FileCacheUtils.readFile(filePath);
			/**
			 *获取新的JSONObject数据
			 * */
			jsonObj = FileCacheUtils.setNEWJSONObject_CommentLastTime(jsonObj,topicId, time);
			
			if(filePath!=null&&jsonObj!=null){
				/**
				 *把新的JSONObject信息存入到CommentLastTime文件内
				 * */
				FileCacheUtils.saveFile( filePath, jsonObj.toString() );
			}
		}
	}
	/////////////////////////////////////////////////////////////////////////OptLastTime
	public static long getOptLastTime(long communityId,int ntype){
		// Operation times are keyed by the pair communityId and ntype, so one community keeps a
		// separate time for each ntype.
		String filePath = null;
		if(DTAppEnv.getIMSDKDebug()){
			//debug data
			filePath = FileCacheUtils.getFilePath(IMPATH_CMMDP,IMPATH_CMMDP_OPT);
		}else{
			filePath = FileCacheUtils.getFilePath(IMPATH_CMM,IMPATH_CMM_OPT);
		}
		
		/**
		 *判断OptLastTime文件是否存在，如果不存在就创建一个
		 * */
		if(FileCacheUtils.initializedFilePath(filePath)){
			/**
			 *读取OptLastTime文件里的JSON内容
			 * */
			JSONObject jsonObj = FileCacheUtils.readFile(filePath);
			
			return FileCacheUtils.getOptLastTime(jsonObj,communityId,ntype);
		}
		return 0;
	}
	
	
	/**
	 * Same read, merge and write sequence as setTopicLastTime, matching entries on communityId and
	 * ntype.
	 */
	public static void setOptLastTime(long communityId, int ntype, long time){
		String filePath = null;
		if(DTAppEnv.getIMSDKDebug()){
			//debug data
			filePath = FileCacheUtils.getFilePath(IMPATH_CMMDP,IMPATH_CMMDP_OPT);
		}else{
			filePath = FileCacheUtils.getFilePath(IMPATH_CMM,IMPATH_CMM_OPT);
		}
		
		/**
		 *判断OptLastTime文件是否存在，如果不存在就创建一个
		 * */
		if(FileCacheUtils.initializedFilePath(filePath)){
			/**
			 *读取OptLastTime文件里的JSON内容
			 * */
			
			JSONObject jsonObj = FileCacheUtils.readFile(filePath);
			/**
			 *获取新的JSONObject数据
			 * */
			jsonObj = FileCacheUtils.setNEWJSONObject_OptLastTime(jsonObj,communityId,ntype,time);
			
			if(filePath!=null&&jsonObj!=null){
				/**
				 *把新的JSONObject信息存入到OptLastTime文件内
				 * */
				FileCacheUtils.saveFile( filePath, jsonObj.toString() );
			}
		}
	}
	
}
