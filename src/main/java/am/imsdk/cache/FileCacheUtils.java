/*
 * File helpers used by FileCacheManager: they build a path under the SDK directory, make sure the
 * file exists, read it as one JSONObject, and write a string back. The remaining methods work on
 * an object holding a lasttimelist array, whose entries carry key fields and a time. Each lookup
 * returns the time of the first entry whose keys all match. Each setNEWJSONObject_ method updates
 * that entry in place or appends a new one, and builds a fresh object when given null. A missing
 * or mistyped field turns lookups into 0 and updates into null.
 */
package am.imsdk.cache;

import am.dtlib.model.a.base.DTAppEnv;
import am.imsdk.t.DTLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件读取缓存工具
 * 
 * */
public class FileCacheUtils {
	
	/**
	 * 获取本地全路径
	 */
	public static String getFilePath(String... attachedfilepath) {
		// 路径组拼
		String localPath = DTAppEnv.getIMSDKDirectoryFullPath();
		// A null path flows on to initializedFilePath, which then returns false, so callers skip
		// reading and writing.
		if (localPath == null || localPath.length() == 0) {
			return null;
		}
		
		// This avoids a doubled separator. With base /sdk/ the first part is appended directly;
		// with base /sdk a separator precedes each part. Either way, parts CMM and CMMTOLT give
		// /sdk/CMM/CMMTOLT. With no parts the base is returned unchanged.
		if(localPath.endsWith(File.separator)){
			for(int i = 0 ; i <  attachedfilepath.length; i++){
				if(i==0) localPath = localPath + attachedfilepath[i];
				else localPath = localPath +  File.separator + attachedfilepath[i];
			}
		}else{
			for(int i = 0 ; i <  attachedfilepath.length; i++){
				localPath = localPath +  File.separator + attachedfilepath[i];
			}
		}
		return localPath;
	}
	
	/**
	 * 初始化文件存储目录及文件，如果不存在
	 */
	public synchronized static boolean initializedFilePath(String filepath) {
		// getFilePath gives null while the SDK directory is unset
		if (filepath == null) {
			return false;
		}
		File file = new File(filepath);
		// An existing path returns true without further checks. A missing file is created empty,
		// after creating its parent directories, and readFile later reports an empty file as null.
		if (!file.exists()) {
			if (!file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
				DTLog.e("create localPath error:"+filepath);
				return false;
			}
			try {
				// createNewFile returns false if the file already appeared by then, and that case
				// also returns false here.
				if(file.createNewFile()) return true;
				else{
					DTLog.e("file createNewFile error! filepath="+file.toString());
					return false;
				}
			} catch (IOException e) {
				e.printStackTrace();
				DTLog.e("file createNewFile error! filepath="+file.toString());
				return false;
			}
			
		} 
		return true;
	}
	
	/**
	 * 保存字符串到文件内
	 */
	public synchronized static boolean saveFile(String filepath, String jsonStr) {		
		
		// Encoding happens before the stream is opened, so an encoding failure leaves the existing
		// file untouched.
		byte[] buffer = null;
		try {
			buffer = jsonStr.getBytes("UTF8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		}
		
		FileOutputStream fileOutputStream = null;
		try {
			// FileOutputStream replaces the existing contents, so each save rewrites the whole
			// JSON text rather than appending to it.
			fileOutputStream = new FileOutputStream(filepath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			DTLog.e("FileOutputStream error! localFullPath="+filepath);
			return false;
		}
		try {
			fileOutputStream.write(buffer);
			fileOutputStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
			DTLog.e("fileOutputStream.write error! ");
			return false;
		} finally{
			// A failed close also makes the method return false, even after write and flush
			// succeeded.
			try {
				if(fileOutputStream!=null) fileOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				DTLog.e("fileOutputStream.close error!");
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * 读取文件内的JSONObject
	 */
	public static JSONObject readFile(String filePath){
		// Reads the file as UTF-8 text and parses one JSONObject. A missing file, an I/O error,
		// empty text or text that is not a JSON object all give null, which the setNEWJSONObject_
		// helpers treat as the start of a new list.
		File file = new File(filePath);
		FileInputStream fileInputStream;
		try {
			fileInputStream = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			DTLog.e( e.getMessage()+" \n filepath="+filePath);
			return null;
		}
		byte[] buffer;
		try {
			buffer = new byte[fileInputStream.available()];
			fileInputStream.read(buffer);
			fileInputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		String json =  EncodingUtils.getString(buffer, "UTF-8");
		// A freshly created empty file ends here, returning null instead of a parse error.
		if(json==null||json.length() == 0) {
			return null;
		}
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
			DTLog.e(e.toString()+" json="+json);
			return null;
		}
		return jsonObject;
	}
	
	/**
	 * Null input builds a new object whose lasttimelist holds one entry with uid, ntype, destuid
	 * and time. Otherwise the given object is changed in place and returned. For example, with a
	 * stored entry uid 1, ntype 2, destuid 3, time 100, a call with 1, 2, 3, 200 sets that time to
	 * 200, while 1, 2, 4, 200 appends a second entry. A missing list or key field returns null.
	 */
	public static JSONObject setNEWJSONObject_TopicLastTime(JSONObject jsonObj,long uid, int ntype, long destuid, long time){
		
		if(jsonObj==null){
			/**
			 * 创建存放 lasttimelist 的 jsonobject
			 * */
			JSONObject jsonObj_new	= new JSONObject();
			/**
			 * 创建存放最后更新时间的json数组
			 * */
			JSONArray ltArr			= new JSONArray();
			
			/**
			 * 创建把载入数据的json对象 ltObj_new
			 * */
			JSONObject ltObj_new		= new JSONObject();
			try {
				ltObj_new.put("uid", uid);
				ltObj_new.put("ntype", ntype);
				ltObj_new.put("destuid", destuid);
				ltObj_new.put("time", time);
				ltArr.put(ltObj_new);
				jsonObj_new.put("lasttimelist", ltArr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObj_new;
		}
		
		try {
			JSONArray ltArr = jsonObj.getJSONArray("lasttimelist");
			
			for(int i = 0; i < ltArr.length();i++){
				JSONObject ltObj = ltArr.getJSONObject(i);
				if(ltObj.getLong("uid")==uid&&ltObj.getInt("ntype")==ntype&&ltObj.getLong("destuid")==destuid){
					// Only the time of the first matching entry is replaced; its key fields stay
					// as they were.
					ltArr.getJSONObject(i).remove("time");
					ltArr.getJSONObject(i).put("time", time);
					return jsonObj;
				}
			}
				
			/**
			 * 创建把载入数据的json对象 ltObj_new
			 * */
			JSONObject ltObj_new		= new JSONObject();
			ltObj_new.put("uid", uid);
			ltObj_new.put("ntype", ntype);
			ltObj_new.put("destuid", destuid);
			ltObj_new.put("time", time);
			ltArr.put(ltObj_new);
			return jsonObj;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	
	
	
	
	
	
	
	
	
	
	
	/**
	 * With the stored entry uid 1, ntype 2, destuid 3, time 100, a lookup with 1, 2, 3 gives 100
	 * and a lookup with 1, 2, 4 gives 0. Null input, no match and malformed data also give 0, so a
	 * stored time of 0 looks like no entry.
	 */
	public static long getTopicLastTime(JSONObject jsonObj,long uid, int ntype, long destuid){

		if(jsonObj==null){
			return 0;
		};
		
		try {
			JSONArray ltArr = jsonObj.getJSONArray("lasttimelist");
			
			for(int i = 0; i < ltArr.length();i++){
				JSONObject ltObj = ltArr.getJSONObject(i);
				if(ltObj.getLong("uid")==uid&&ltObj.getInt("ntype")==ntype&&ltObj.getLong("destuid")==destuid){
					return ltObj.getLong("time");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return 0;
		}
		return 0;
	}
	
	/**
	 * Looks up the first entry with this topicId and returns 0 for null input, no match or
	 * malformed data.
	 */
	public static long getCommentLastTime(JSONObject jsonObj,long topicId){
		if(jsonObj==null){
			return 0;
		};
		
		try {
			JSONArray ltArr = jsonObj.getJSONArray("lasttimelist");
			
			for(int i = 0; i < ltArr.length();i++){
				JSONObject ltObj = ltArr.getJSONObject(i);
				if(ltObj.getLong("topicId")==topicId){
					return ltObj.getLong("time");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return 0;
		}
		return 0;
	}
	
	/**
	 * Same merge as the topic variant, but entries hold only topicId and time. Null input starts a
	 * new list, and JSON errors give null so the caller skips the save.
	 */
	public static JSONObject setNEWJSONObject_CommentLastTime(JSONObject jsonObj,long topicId, long time){
		
		if(jsonObj==null){
			/**
			 * 创建存放 lasttimelist 的 jsonobject
			 * */
			JSONObject jsonObj_new	= new JSONObject();
			/**
			 * 创建存放最后更新时间的json数组
			 * */
			JSONArray ltArr			= new JSONArray();
			
			/**
			 * 创建把载入数据的json对象 ltObj_new
			 * */
			JSONObject ltObj_new		= new JSONObject();
			try {
				ltObj_new.put("topicId", topicId);
				ltObj_new.put("time", time);
				ltArr.put(ltObj_new);
				jsonObj_new.put("lasttimelist", ltArr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObj_new;
		}
		
		try {
			JSONArray ltArr = jsonObj.getJSONArray("lasttimelist");
			
			for(int i = 0; i < ltArr.length();i++){
				JSONObject ltObj = ltArr.getJSONObject(i);
				if(ltObj.getLong("topicId")==topicId){
					ltArr.getJSONObject(i).remove("time");
					ltArr.getJSONObject(i).put("time", time);
					return jsonObj;
				}
			}
				
			/**
			 * 创建把载入数据的json对象 ltObj_new
			 * */
			JSONObject ltObj_new		= new JSONObject();
			ltObj_new.put("topicId", topicId);
			ltObj_new.put("time", time);
			ltArr.put(ltObj_new);
			return jsonObj;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	

	
	/**
	 * Both fields must match. With entries for community 7 with ntype 1 and community 7 with ntype
	 * 2, a lookup for 7 and 2 returns only the second entry's time.
	 */
	public static long getOptLastTime(JSONObject jsonObj,long communityId,int ntype){

		if(jsonObj==null){
			return 0;
		};
		
		try {
			JSONArray ltArr = jsonObj.getJSONArray("lasttimelist");
			
			for(int i = 0; i < ltArr.length();i++){
				JSONObject ltObj = ltArr.getJSONObject(i);
				if(ltObj.getLong("communityId")==communityId&&ltObj.getInt("ntype")==ntype){
					return ltObj.getLong("time");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return 0;
		}
		return 0;
	}
	
	/**
	 * Entries hold communityId, ntype and time. The first entry matching both keys is updated in
	 * place; otherwise a new entry is appended. Null input starts a new list, and malformed data
	 * gives null.
	 */
	public static JSONObject setNEWJSONObject_OptLastTime(JSONObject jsonObj,long communityId,int ntype,long time){
		
		if(jsonObj==null){
			/**
			 * 创建存放 lasttimelist 的 jsonobject
			 * */
			JSONObject jsonObj_new	= new JSONObject();
			/**
			 * 创建存放最后更新时间的json数组
			 * */
			JSONArray ltArr			= new JSONArray();
			
			/**
			 * 创建把载入数据的json对象 ltObj_new
			 * */
			JSONObject ltObj_new		= new JSONObject();
			try {
				ltObj_new.put("communityId", communityId);
				ltObj_new.put("ntype", ntype);
				ltObj_new.put("time", time);
				ltArr.put(ltObj_new);
				jsonObj_new.put("lasttimelist", ltArr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObj_new;
		}
		
		try {
			JSONArray ltArr = jsonObj.getJSONArray("lasttimelist");
			
			for(int i = 0; i < ltArr.length();i++){
				JSONObject ltObj = ltArr.getJSONObject(i);
				if(ltObj.getLong("communityId")==communityId&&ltObj.getInt("ntype")==ntype){
					ltArr.getJSONObject(i).remove("time");
					ltArr.getJSONObject(i).put("time", time);
					return jsonObj;
				}
			}
				
			/**
			 * 创建把载入数据的json对象 ltObj_new
			 * */
			JSONObject ltObj_new		= new JSONObject();
			ltObj_new.put("communityId", communityId);
			ltObj_new.put("ntype", ntype);
			ltObj_new.put("time", time);
			ltArr.put(ltObj_new);
			return jsonObj;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
}
