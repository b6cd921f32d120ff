/*
 * Turns community server responses into topic, comment, like-list and user model objects, builds
 * the JSON arrays sent in batch requests, and fills user details into parsed models. A response
 * string goes through parseToJSONObject, then a parse method builds models that carry only uids.
 * setTopicUserInfoList fills a uid-keyed map from a user-info response, and the merge methods then
 * attach or copy that map's entries onto the models in place. Parse methods catch JSONException
 * and print its stack trace, so callers can get null, a partial list or default values instead of
 * an exception. No state is kept between calls.
 */
package am.imsdk.a.util;

import am.imsdk.action.community.IMHttpBatchcommreq;
import am.imsdk.action.community.IMHttpBatchoptreq;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

import imsdk.data.community.CMCommInfo;
import imsdk.data.community.CMTopicCommInfo;
import imsdk.data.community.CMTopicInfo;
import imsdk.data.community.CMTopicOptInfo;
import imsdk.data.community.CMUserInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
	/**
	 * 类说明：Json字符串工具类
	 * 
	 * Json解析逻辑模块
	 * 
	 */
	/**
	 * 把json字符串转换成JSONObject的方法
	 * 
	 * @param jsonstr
	 * @return
	 */
	public static JSONObject parseToJSONObject(String jsonstr) {
		// Null or empty text returns null without attempting to parse.
		if (jsonstr == null || jsonstr.length() == 0) {
			return null;
		}
		JSONObject jsonObj = null;
		// Malformed text is logged and also yields null, so callers cannot tell empty input from
		// invalid input.
		try {
			jsonObj = new JSONObject(jsonstr);
		} catch (JSONException e) {
			e.printStackTrace();
			DTLog.e("IMBroadcastReceiverUtils parseToJSONObject error! jsonstr="
					+ jsonstr + " error=" + e.getMessage());
		}
		return jsonObj;
	}

	/**
	 * 把json字符串转换成CMTopicInfo类对象的方法
	 * 
	 * @param jsonstr
	 * @return
	 */
	public static List<CMTopicInfo> parseToCMTopicInfoList(final String jsonstr) {
		// A parse failure gives a null object, which the overload below turns into a null result.
		final JSONObject topicObj = JsonUtils.parseToJSONObject(jsonstr);
		return JsonUtils.parseToCMTopicInfoList(topicObj);
	}
	
	/**
	 * 把JSONObject转换成CMTopicInfo类对象的方法
	 * 
	 * @param topicObj
	 * @return
	 */
	public static List<CMTopicInfo> parseToCMTopicInfoList(JSONObject topicObj) {
		if (topicObj == null) {
			return null;
		}
		List<CMTopicInfo> topicInfos = null;
		try {
			// A missing "topiclists" key returns null, while an empty array returns an empty list.
			if(!topicObj.has("topiclists")){
				return null;
			}
			// 此处为主题对象数组
			final JSONArray topicArr = topicObj.getJSONArray("topiclists");

			topicInfos = new ArrayList<CMTopicInfo>();
			CMTopicInfo topicInfo = null;
			for (int i = 0; i < topicArr.length(); i++) {
				final JSONObject topic = topicArr.getJSONObject(i);
				topicInfo = new CMTopicInfo();
				// topic_id, uid and ctime are required; if one is missing getLong throws, the loop
				// stops, and the topics already added are returned as a partial list.
				topicInfo.setTopicId(topic.getLong("topic_id"));
				topicInfo.setUid(topic.getLong("uid"));
				topicInfo.setTopicTime(topic.getLong("ctime"));
				// Optional counters and text keep whatever defaults CMTopicInfo has when their
				// keys are absent.
				if (topic.has("comment_cnt")) {
					topicInfo.setCommentNums(topic.getInt("comment_cnt"));
				}
				if (topic.has("praise_cnt")) {
					topicInfo.setPraiseNums(topic.getInt("praise_cnt"));
				}
				if (topic.has("despise_cnt")) {
					topicInfo.setDespiseNums(topic.getInt("despise_cnt"));
				}
				if (topic.has("title")) {
					topicInfo.setTopicTitle(topic.getString("title"));
				}
				if (topic.has("txt")) {
					topicInfo.setTopicContent(topic.getString("txt"));
				}
				// Image entries are copied one by one into an array of the same length, keeping
				// server order.
				if (topic.has("images")) {
					final JSONArray imagesArr = topic.getJSONArray("images");
					String[] images = new String[imagesArr.length()];
					for (int j = 0; j < imagesArr.length(); j++) {
						images[j] = imagesArr.getString(j);
					}
					topicInfo.setTopicImages(images);
				}
				// Topics with del_flag equal to 1 are parsed but dropped; del_flag 0, any other
				// value, or no del_flag keeps the topic.
				if(topic.has("del_flag") && topic.getInt("del_flag") == 1){
					
				}else{
					topicInfos.add(topicInfo);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return topicInfos;
	}

	/**
	 * 把JSONObject转换成CMTopicInfo类对象的方法
	 * 
	 * @param topicObj
	 * @return
	 */
	public static List<CMTopicInfo> parseToCMTopicInfos(JSONObject topicObj) {
		if (topicObj == null) {
			return null;
		}
		List<CMTopicInfo> topicInfos = null;
		try {
			// Uses the same field mapping as parseToCMTopicInfoList but reads the array under
			// "topicinfos", so a change to the mapping must be made in both methods.
			if(!topicObj.has("topicinfos")){
				return null;
			}
			// 此处为主题对象数组
			final JSONArray topicArr = topicObj.getJSONArray("topicinfos");

			topicInfos = new ArrayList<CMTopicInfo>();
			CMTopicInfo topicInfo = null;
			for (int i = 0; i < topicArr.length(); i++) {
				final JSONObject topic = topicArr.getJSONObject(i);
				topicInfo = new CMTopicInfo();
				topicInfo.setTopicId(topic.getLong("topic_id"));
				topicInfo.setUid(topic.getLong("uid"));
				topicInfo.setTopicTime(topic.getLong("ctime"));
				if (topic.has("comment_cnt")) {
					topicInfo.setCommentNums(topic.getInt("comment_cnt"));
				}
				if (topic.has("praise_cnt")) {
					topicInfo.setPraiseNums(topic.getInt("praise_cnt"));
				}
				if (topic.has("despise_cnt")) {
					topicInfo.setDespiseNums(topic.getInt("despise_cnt"));
				}
				if (topic.has("title")) {
					topicInfo.setTopicTitle(topic.getString("title"));
				}
				if (topic.has("txt")) {
					topicInfo.setTopicContent(topic.getString("txt"));
				}
				if (topic.has("images")) {
					final JSONArray imagesArr = topic.getJSONArray("images");
					String[] images = new String[imagesArr.length()];
					for (int j = 0; j < imagesArr.length(); j++) {
						images[j] = imagesArr.getString(j);
					}
					topicInfo.setTopicImages(images);
				}
				if(topic.has("del_flag") && topic.getInt("del_flag") == 1){
					
				}else{
					topicInfos.add(topicInfo);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return topicInfos;
	}
	
	/**
	 * 封装CMTopicInfo中的CMUserInfo
	 * 
	 * @param topicInfos
	 * @param userMap
	 * @return
	 */
	public static List<CMTopicInfo> mergeCMTopicInfoListByUserInfo(
			List<CMTopicInfo> topicInfos, Map<Long, CMUserInfo> userMap) {
		// Each topic gets the map entry for its uid as creator; a uid missing from the map sets
		// the creator to null. The list is changed in place and returned as-is.
		final Iterator<CMTopicInfo> it = topicInfos.iterator();
		while (it.hasNext()) {
			final CMTopicInfo tinfo = it.next();
			tinfo.setTopicCreator(userMap.get(tinfo.getUid()));
		}
		return topicInfos;
	}

	/**
	 * 封装CMTopicCommInfo中的CMUserInfo
	 * 
	 * @param topicCommInfoList
	 * @param userMap
	 * @return
	 */
	public static List<CMTopicCommInfo> mergeCMTopicCommentInfoListByUserInfo(
			List<CMTopicCommInfo> topicCommInfoList, Map<Long, CMUserInfo> userMap) {
		final Iterator<CMTopicCommInfo> it = topicCommInfoList.iterator();
		while (it.hasNext()) {
			final CMTopicCommInfo tinfo = it.next();
			// Lists built by parseToCMBatchCommInfoList have a comment list set on every group;
			// each comment's creator is looked up by the comment's own uid, not the topic's.
			for(int i=0;i<tinfo.getComminfoList().size();i++){
				tinfo.getComminfoList().get(i).setCommCreator(userMap.get(tinfo.getComminfoList().get(i).getUid()));
			}
		}
		return topicCommInfoList;
	}

	/**
	 * 封装CMCommInfo中的CMUserInfo
	 * 
	 * @param commInfoList
	 * @param userMap
	 * @return
	 */
	public static List<CMCommInfo> mergeCMCommentInfoListByUserInfo(
			List<CMCommInfo> commInfoList, Map<Long, CMUserInfo> userMap) {
		final Iterator<CMCommInfo> it = commInfoList.iterator();
		while (it.hasNext()) {
			final CMCommInfo tinfo = it.next();
			// A uid absent from the map sets the creator to null, replacing any earlier value.
			tinfo.setCommCreator(userMap.get(tinfo.getUid()));
		}
		return commInfoList;
	}
	
	/**
	 * 封装CMTopicOptInfo中的CMUserInfo
	 * 
	 * @param topicOptInfoList
	 * @param userMap
	 * @return
	 */
	public static List<CMTopicOptInfo> mergeCMTopicOptInfoListByUserInfo(
			List<CMTopicOptInfo> topicOptInfoList, Map<Long, CMUserInfo> userMap) {
		final Iterator<CMTopicOptInfo> it = topicOptInfoList.iterator();
		while (it.hasNext()) {
			final CMTopicOptInfo tinfo = it.next(); 
			for(int i=0;i<tinfo.getUserInfoList().size();i++){
				CMUserInfo cuserinfo = tinfo.getUserInfoList().get(i);
				// Unlike the topic and comment merges, fields are copied into the existing user
				// object only when the map has the uid, so unknown users keep their current
				// values.
				CMUserInfo cuserinfoMap = userMap.get(cuserinfo.getUid());
				if(cuserinfoMap != null){
					cuserinfo.setCustomUserID(cuserinfoMap.getCustomUserID());
					cuserinfo.setHeadPicture(cuserinfoMap.getHeadPicture());
					cuserinfo.setNickname(cuserinfoMap.getNickname());
				}
			}
		}
		return topicOptInfoList;
	}
	
	/**
	 * 封装CMUserInfoList中的CMUserInfo
	 * 
	 * @param userInfoList
	 * @param userMap
	 * @return
	 */
	public static List<CMUserInfo> mergeCMUserInfoListByUserInfo(
			List<CMUserInfo> userInfoList, Map<Long, CMUserInfo> userMap) {
		final Iterator<CMUserInfo> it = userInfoList.iterator();
		while (it.hasNext()) {
				CMUserInfo cuserinfo = it.next();
				// Same copy rule as the like-list merge: missing uids leave the object untouched.
				CMUserInfo cuserinfoMap = userMap.get(cuserinfo.getUid());
				if(cuserinfoMap != null){
					cuserinfo.setCustomUserID(cuserinfoMap.getCustomUserID());
					cuserinfo.setHeadPicture(cuserinfoMap.getHeadPicture());
					cuserinfo.setNickname(cuserinfoMap.getNickname());
				}
		}
		return userInfoList;
	}

	/**
	 * JSONArray IMHttpBatchcommreq
	 * 
	 * @return
	 */
	public static JSONArray getBatchcommreqJSONArray(List<CMTopicInfo> topicInfos, int ntype) {
		JSONArray jsonArr = new JSONArray();
		JSONObject jsonObj = null;
		for(int i=0;i<topicInfos.size();i++){
			// Only topics with a positive comment count get an entry. Each asks from time 0 with
			// page size 20; counts 3, 0 and 5 give two entries.
			if(topicInfos.get(i).getCommentNums() > 0){
				jsonObj = new JSONObject();
				try {
					jsonObj.put("topicid", topicInfos.get(i).getTopicId());
					jsonObj.put("ntype", ntype);
					jsonObj.put("time", 0);
					jsonObj.put("pagenum", 20);
					jsonArr.put(jsonObj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return jsonArr;
	}

	/**
	 * JSONArray IMHttpBatchcommreq
	 * 
	 * @return
	 */
	public static JSONArray getBatchcommreqJSONArray(List<IMHttpBatchcommreq> batchcommreqs) {
		JSONArray jsonArr = new JSONArray();
		JSONObject jsonObj = null;
		for(int i=0;i<batchcommreqs.size();i++){
			// Fields are copied one to one from each request object, with no filtering.
			jsonObj = new JSONObject();
			try {
				jsonObj.put("topicid", batchcommreqs.get(i).getTopicid());
				jsonObj.put("ntype", batchcommreqs.get(i).getNtype());
				jsonObj.put("time", batchcommreqs.get(i).getTime());
				jsonObj.put("pagenum", batchcommreqs.get(i).getPagenum());
				jsonArr.put(jsonObj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonArr;
	}
	
	/**
	 * 把json字符串转换成CMTopicCommInfo类对象的方法
	 * 
	 * @param jsonstr
	 * @return
	 */
	public static List<CMTopicCommInfo> parseToCMBatchCommInfoList(
			final String jsonstr) {	
		final JSONObject commObj = JsonUtils.parseToJSONObject(jsonstr);
		if(commObj == null){
			return null;
		}
		List<CMTopicCommInfo> topicCommInfoList = null;
		List<CMCommInfo> commInfos = null;
		try {
			// A missing "commlists" key throws before the result list exists, so null is returned.
			final JSONArray commArr = commObj.getJSONArray("commlists");
			topicCommInfoList = new ArrayList<CMTopicCommInfo>();
			CMCommInfo commInfo = null;
			CMTopicCommInfo topicCommInfo = null;
			for (int i = 0; i < commArr.length(); i++) {
				final JSONObject cObj = commArr.getJSONObject(i);
				// Entries without "comminfo" are skipped, so that topic gets no group in the
				// result.
				if(cObj.has("comminfo")){
					final JSONArray comminfoArr = cObj.getJSONArray("comminfo");
					topicCommInfo = new CMTopicCommInfo();
					commInfos = new ArrayList<CMCommInfo>();
					for(int j=0;j<comminfoArr.length();j++){
						commInfo = new CMCommInfo();
						// topic_id, uid, comm_id, txt and ctime are required. A missing one aborts
						// the whole parse; groups already finished are returned, but the current
						// group is lost because it is added only at the end.
						commInfo.setTopicId(comminfoArr.getJSONObject(j).getLong("topic_id"));
						commInfo.setUid(comminfoArr.getJSONObject(j).getLong("uid"));
						commInfo.setCommId(comminfoArr.getJSONObject(j).getLong("comm_id"));
						commInfo.setCommContent(comminfoArr.getJSONObject(j).getString("txt"));
						commInfo.setCommTime(comminfoArr.getJSONObject(j).getLong("ctime"));
						if (comminfoArr.getJSONObject(j).has("praise_cnt")) {
							commInfo.setPraiseNums(comminfoArr.getJSONObject(j).getInt("praise_cnt"));
						}
						if (comminfoArr.getJSONObject(j).has("despise_cnt")) {
							commInfo.setDespiseNums(comminfoArr.getJSONObject(j).getInt("despise_cnt"));
						}
						// Comments with del_flag 1 are left out of the group.
						if(comminfoArr.getJSONObject(j).has("del_flag") && comminfoArr.getJSONObject(j).getInt("del_flag") == 1){
							
						}else{
							commInfos.add(commInfo);
						}
					}
					topicCommInfo.setComminfoList(commInfos);
					// The group's topic id comes from the outer entry; a missing topic_id there
					// also aborts the parse.
					topicCommInfo.setTopicId(cObj.getLong("topic_id"));
					if(cObj.has("end_time")){
						// A positive end_time marks the group as not over and is stored. Zero or
						// negative marks it over and is stored unchanged; a missing end_time marks
						// it over and stores 0.
						topicCommInfo.setOver(cObj.getLong("end_time") > 0 ? false : true);
						topicCommInfo.setEnd_time(cObj.getLong("end_time"));
					}else{
						topicCommInfo.setOver(true);
						topicCommInfo.setEnd_time(0L);
					}
					topicCommInfoList.add(topicCommInfo);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return topicCommInfoList;	
	}
	
	/**
	 * 把JSONObject转换成CMCommInfo类对象的方法
	 * 
	 * @param commObj
	 * @return
	 */
	public static List<CMCommInfo> parseToCMCommInfoListByOne(
			final JSONObject commObj) {
		if(commObj == null){
			return null;
		}
		List<CMCommInfo> commInfos = null;
		try {
			// A missing "commlists" key leaves the result null.
			final JSONArray commArr = commObj.getJSONArray("commlists");
			CMCommInfo commInfo = null;
			for (int i = 0; i < commArr.length(); i++) {
				final JSONObject cObj = commArr.getJSONObject(i);
				if(cObj.has("comminfo")){
					final JSONArray comminfoArr = cObj.getJSONArray("comminfo");
					// The list is recreated for each entry that has "comminfo", so only the last
					// such entry's comments are returned; praise and despise counts are not read
					// here.
					commInfos = new ArrayList<CMCommInfo>();
					for(int j=0;j<comminfoArr.length();j++){
						commInfo = new CMCommInfo();
						commInfo.setTopicId(comminfoArr.getJSONObject(j).getLong("topic_id"));
						commInfo.setUid(comminfoArr.getJSONObject(j).getLong("uid"));
						commInfo.setCommId(comminfoArr.getJSONObject(j).getLong("comm_id"));
						commInfo.setCommContent(comminfoArr.getJSONObject(j).getString("txt"));
						commInfo.setCommTime(comminfoArr.getJSONObject(j).getLong("ctime"));
						// Deleted comments (del_flag 1) are dropped.
						if(comminfoArr.getJSONObject(j).has("del_flag") && comminfoArr.getJSONObject(j).getInt("del_flag") == 1){
							
						}else{
							commInfos.add(commInfo);
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return commInfos;	
	}
	
	/**
	 * 知道拉取的评论是否计拉完了
	 * 
	 * @param commObj
	 * @return
	 */
	public static boolean getIsOverCMCommByOne(
			final JSONObject commObj) {
		if(commObj == null){
			return true;
		}
		// With no entries, or a null object, the result is true.
		boolean isover = true;
		try {
			final JSONArray commArr = commObj.getJSONArray("commlists");
			for (int i = 0; i < commArr.length(); i++) {
				final JSONObject cObj = commArr.getJSONObject(i);
				if(cObj.has("last_comm")){
					// The flag is reassigned for each entry, so only the last entry decides.
					// last_comm 3 gives false; last_comm 0 or a missing key gives true.
					isover = !(cObj.getInt("last_comm") > 0);
				}else{
					isover = true;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return isover;	
	}
	
	/**
	 * JSONArray IMHttpBatchoptreq
	 * 
	 * @return
	 */
	public static JSONArray getBatchoptreqJSONArray(List<CMTopicInfo> topicInfos, int ntype) {
		// One entry per topic with no filter. The topic id is sent under "communityid", with time
		// 0, order 2 and page size 50.
		JSONArray jsonArr = new JSONArray();
		JSONObject jsonObj = null;
		for(int i=0;i<topicInfos.size();i++){
			jsonObj = new JSONObject();
			try {
				jsonObj.put("communityid", topicInfos.get(i).getTopicId());
				jsonObj.put("ntype", ntype);
				jsonObj.put("time", 0);
				jsonObj.put("order", 2);
				jsonObj.put("pagenum", 50);
				jsonArr.put(jsonObj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonArr;
	}
	
	/**
	 * JSONArray IMHttpBatchoptreq
	 * 
	 * @return
	 */
	public static JSONArray getBatchoptreqJSONArray(List<IMHttpBatchoptreq> batchoptreqs) {
		JSONArray jsonArr = new JSONArray();
		JSONObject jsonObj = null;
		for(int i=0;i<batchoptreqs.size();i++){
			// Copies each request object's fields one to one.
			jsonObj = new JSONObject();
			try {
				jsonObj.put("communityid", batchoptreqs.get(i).getCommunityid());
				jsonObj.put("ntype", batchoptreqs.get(i).getNtype());
				jsonObj.put("time", batchoptreqs.get(i).getTime());
				jsonObj.put("order", batchoptreqs.get(i).getOrder());
				jsonObj.put("pagenum", batchoptreqs.get(i).getPagenum());
				jsonArr.put(jsonObj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonArr;
	}
	
	/**
	 * JSONArray of topic ids
	 * 
	 * @return
	 */
	public static JSONArray getTopicidsReqJSONArray(List<Long> topicIdList) {
		JSONArray jsonArr = new JSONArray();
		for(int i=0;i<topicIdList.size();i++){
			// Ids are added as plain values in list order, not wrapped in objects.
			jsonArr.put(topicIdList.get(i));
		}
		return jsonArr;
	}
	
	/**
	 * 把json字符串转换成CMTopicOptInfo类对象的方法
	 * 
	 * @param jsonstr
	 * @return
	 */
	public static List<CMTopicOptInfo> parseToCMBatchOptUserList(
			final String jsonstr) {
		final JSONObject optObj = JsonUtils.parseToJSONObject(jsonstr);
		if(optObj == null){
			return null;
		}
		List<CMTopicOptInfo> topicOptInfoList = null;
		CMTopicOptInfo topicOptInfo = null;
		List<CMUserInfo> userInfoList = null;
		try {
			// A missing "batchopts" key throws before the list is created, so null is returned.
			final JSONArray batchoptsArr = optObj.getJSONArray("batchopts");
			topicOptInfoList = new ArrayList<CMTopicOptInfo>();
			CMUserInfo userInfo = null;
			for (int i = 0; i < batchoptsArr.length(); i++) {
				final JSONObject cObj = batchoptsArr.getJSONObject(i);
				// Each user id becomes a CMUserInfo holding only the uid; names and pictures are
				// filled in later by mergeCMTopicOptInfoListByUserInfo.
				if(cObj.has("opt_userid")){
					final JSONArray userArr = cObj.getJSONArray("opt_userid");
					topicOptInfo = new CMTopicOptInfo();
					userInfoList = new ArrayList<CMUserInfo>();
					for(int j=0;j<userArr.length();j++){
						userInfo = new CMUserInfo();
						userInfo.setUid(userArr.getLong(j));
						userInfoList.add(userInfo);
					}
					// communityid and ntype are required; a missing one aborts the parse, and the
					// current item is lost because it is added only at the end.
					topicOptInfo.setCommunityId(cObj.getLong("communityid"));
					topicOptInfo.setUserInfoList(userInfoList);
					topicOptInfo.setNtype(cObj.getInt("ntype"));
					// Same rule as comment groups: a positive end_time means not over. Zero,
					// negative or missing means over, and a missing value stores 0.
					if(cObj.has("end_time")){
						topicOptInfo.setEndTime(cObj.getLong("end_time"));
						topicOptInfo.setOver(cObj.getLong("end_time") > 0 ? false : true);
					}else{
						topicOptInfo.setEndTime(0L);
						topicOptInfo.setOver(true);
					}
					topicOptInfoList.add(topicOptInfo);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return topicOptInfoList;	
	}
	
	
	/**
	 * Save fetched UserInfo to map
	 * 
	 * @param optMap
	 * @param jsonObject
	 * @return
	 */
	public static Map<Long, CMUserInfo> setTopicUserInfoList(Map<Long, CMUserInfo> optMap, 
			final JSONObject jsonObject) {
		// Null JSON returns null rather than the map that was passed in.
		if(jsonObject == null){
			return null;
		}
		try {
			// A missing "infolist" leaves the map unchanged. A later failure keeps the users
			// already added.
			final JSONArray userinfoArr = jsonObject.getJSONArray("infolist");
			CMUserInfo userInfo = null;
			String baseInfo = null;
			JSONObject baseinfoObj = null;
			for (int i = 0; i < userinfoArr.length(); i++) {
				final JSONObject cObj = userinfoArr.getJSONObject(i);
				userInfo = new CMUserInfo();
				userInfo.setUid(cObj.getLong("uid"));
				userInfo.setCustomUserID(cObj.getString("cid"));
				// baseinfo is Base64-decoded and the text is parsed as JSON, with "p" giving the
				// head picture and "n" the nickname. Decoded text that is not valid JSON throws
				// and stops processing of the remaining users; null or empty decoded text leaves
				// both fields unset.
				baseInfo = DTTool.getBase64DecodedString(cObj.getString("baseinfo"));
				if(baseInfo != null && baseInfo.length() > 0){
					baseinfoObj = new JSONObject(baseInfo);
					if(baseinfoObj.has("p")){
						userInfo.setHeadPicture(baseinfoObj.getString("p"));
					}
					if(baseinfoObj.has("n")){
						userInfo.setNickname(baseinfoObj.getString("n"));
					}
				}
				// Entries go into the caller's map keyed by uid, so a repeated uid replaces the
				// earlier entry.
				optMap.put(cObj.getLong("uid"), userInfo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return optMap;	
	}
	
	
	/**
	 * 把JSONObject转换成CMTopicOptInfo类对象的方法
	 * 
	 * @param commObj
	 * @return
	 */
	public static CMTopicOptInfo parseToOptCMUserInfoListByOne(
			final JSONObject commObj) {
		if(commObj == null){
			return null;
		}
		// Any non-null input gives a non-null result, even when parsing fails partway.
		CMTopicOptInfo topicOptInfo = new CMTopicOptInfo();
		List<CMUserInfo> userInfoList = null;
		try {
			final JSONArray commArr = commObj.getJSONArray("batchopts");
			CMUserInfo userInfo = null;
			// Each entry overwrites the same object, so the last entry wins. An entry without
			// "opt_userid" keeps the previous entry's user list.
			for (int i = 0; i < commArr.length(); i++) {
				final JSONObject cObj = commArr.getJSONObject(i);
				if(cObj.has("opt_userid")){
					final JSONArray optUsersArr = cObj.getJSONArray("opt_userid");
					userInfoList = new ArrayList<CMUserInfo>();
					for(int j=0;j<optUsersArr.length();j++){
						userInfo = new CMUserInfo();
						userInfo.setUid(optUsersArr.getLong(j));
						userInfoList.add(userInfo);
					}
					topicOptInfo.setUserInfoList(userInfoList);
				}
				topicOptInfo.setCommunityId(cObj.getLong("communityid"));
				topicOptInfo.setNtype(cObj.getInt("ntype"));
				if(cObj.has("end_time")){
					topicOptInfo.setEndTime(cObj.getLong("end_time"));
					topicOptInfo.setOver(cObj.getLong("end_time") > 0 ? false : true);
				}else{
					topicOptInfo.setEndTime(0L);
					topicOptInfo.setOver(true);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return topicOptInfo;	
	}
	
	/**
	 * 知道拉取的赞列表是否拉完了
	 * 
	 * @param commObj
	 * @return
	 */
	public static boolean getIsOverCMCommOptByOne(
			final JSONObject commObj) {
		if(commObj == null){
			return true;
		}
		// With no entries the result is true.
		boolean isover = true;
		try {
			final JSONArray commArr = commObj.getJSONArray("batchopts");
			for (int i = 0; i < commArr.length(); i++) {
				final JSONObject cObj = commArr.getJSONObject(i);
				if(cObj.has("end_time")){
					// Only the last entry's end_time decides: a positive value gives false, while
					// zero, a negative value or a missing key gives true.
					isover = !(cObj.getLong("end_time") > 0);
				}else{
					isover = true;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return isover;	
	}
}
