/*
 * Keeps the two-way mapping between numeric UIDs and string CustomUserIDs, plus an in-memory cache
 * of IMPrivateUserInfo objects loaded on demand, behind a process-wide singleton. The two maps and
 * mVersionNumber go to and from JSON through buildJson and parseJson. The user-info cache is not
 * in that JSON; getUserInfo refills it from each user's own file. The self lookups chain
 * IMMyself.getCustomUserID into getUID and then getUserInfo, so they return 0 or null until
 * setCustomUserIDForUID has stored the current user's pair. The reserved ID "#CustomerService"
 * skips the maps and resolves through IMAppSettings in both directions.
 */
package am.imsdk.model.userinfo;

import am.imsdk.model.IMAppSettings;
import am.imsdk.model.base.BaseFileModel;
import am.imsdk.t.DTLog;

import imsdk.data.IMMyself;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**用户管理器*/
public final class IMUsersMgr extends BaseFileModel
{
	/**所有已读取的用户资料*/
	private ArrayList<IMPrivateUserInfo> mAryPrivateUserInfos;

	/**UID 到 CustomUserID 的映射表*/
	private HashMap<String, String> mMapCustomUserIDs;

	/**CustomUserID 到 UID 的映射表*/
	private HashMap<String, Long> mMapUIDs;
	
	/**版本号*/
	public long mVersionNumber;
	
	/**
	 * volatile so that the unlocked first check in getInstance sees a fully built instance
	 * published by another thread.
	 */
	private static volatile IMUsersMgr sSingleton;

	/**
	 * Lazily builds the shared instance. The second null check inside the lock stops two threads
	 * that both passed the first check from each creating an instance.
	 */
	public static IMUsersMgr getInstance()
	{
		if (sSingleton == null)
		{
			synchronized (IMUsersMgr.class)
			{
				if (sSingleton == null)
				{
					sSingleton = new IMUsersMgr();
				}
			}
		}
		
		return sSingleton;
	}

	/**
	 * Replaces the shared instance with an empty one unconditionally and reads nothing from file.
	 * Callers that kept the old reference go on using the old maps and cache.
	 */
	public static void newInstance()
	{
		synchronized (IMUsersMgr.class)
		{
			sSingleton = new IMUsersMgr();
		}
	}
	
	/**
	 * Starts with empty maps and an empty cache; saved mappings arrive only when parseJson is
	 * called.
	 */
	public IMUsersMgr()
	{
		mMapCustomUserIDs = new HashMap<String, String>();
		mMapUIDs = new HashMap<String, Long>();
		mAryPrivateUserInfos = new ArrayList<IMPrivateUserInfo>();
    }
	
    /**{@inheritDoc}*/
    @Override
    public String[] getEncryptedDirectory()
    {
        return new String[]{"IPUI"};
    }

    /**{@inheritDoc}*/
    @Override
    public String[] getDirectory()
    {
        // Unlike the list managers, these names contain no UID, so one stored model holds the
        // mappings for every user.
        return new String[]{"IMPrivateUserInfo"};
    }

    /**{@inheritDoc}*/
    @Override
    public String getEncryptedFileName()
    {
        return "IUM";
    }

    /**{@inheritDoc}*/
    @Override
    public String getFileName()
    {
        return "IMUsersMgr";
    }

    /**{@inheritDoc}*/
    @Override
    public void removeFileCallback()
    {
    }

    /**{@inheritDoc}*/
    @Override
    public String buildJson() throws JSONException
    {
        // Each map becomes a nested object keyed by its own keys, e.g.
        // {"mMapCustomUserIDs":{"10086":"u1"},"mMapUIDs":{"u1":10086},"mVersionNumber":3}; the
        // user-info cache is left out.
        JSONObject jsonObject = new JSONObject();
        
        JSONObject customUserIDsJson = new JSONObject();
        Iterator<Map.Entry<String, String>> customUserIDsIter = mMapCustomUserIDs.entrySet().iterator(); 
        while (customUserIDsIter.hasNext()) 
        { 
	        Map.Entry<String, String> entry = customUserIDsIter.next(); 
	        String key = entry.getKey(); 
	        String val = entry.getValue(); 
	        
	        customUserIDsJson.put(key, val);
        }
        jsonObject.put("mMapCustomUserIDs", customUserIDsJson);

        JSONObject uidsJson = new JSONObject();
        Iterator<Map.Entry<String, Long>> uidsIter = mMapUIDs.entrySet().iterator(); 
        while (uidsIter.hasNext()) 
        { 
	        Map.Entry<String, Long> entry = uidsIter.next(); 
	        String key = entry.getKey(); 
	        Long val = entry.getValue(); 
	        
	        uidsJson.put(key, val);
        }
        jsonObject.put("mMapUIDs", uidsJson);

        jsonObject.put("mVersionNumber", mVersionNumber);
        
        return jsonObject.toString();
    }

    /**{@inheritDoc}*/
    @Override
    public void parseJson(JSONObject jsonb) throws JSONException
    {
        // Merges into the current maps instead of replacing them: keys present only in memory
        // stay, and keys in both take the JSON value. A missing section leaves that part
        // unchanged.
        if (jsonb == null)
        {
            return;
        }
        
        if (jsonb.has("mMapCustomUserIDs"))
        {
        	JSONObject cjson = jsonb.getJSONObject("mMapCustomUserIDs");
        	if (cjson != null && cjson.length() > 0)
        	{
        		Iterator<String> iter = cjson.keys();
        		while (iter.hasNext()){
	        		String key = iter.next();
	        		mMapCustomUserIDs.put(key, cjson.getString(key));
        		}
        	}
        }

        if (jsonb.has("mMapUIDs"))
        {
        	JSONObject cjson = jsonb.getJSONObject("mMapUIDs");
        	if (cjson != null && cjson.length() > 0)
        	{
        		Iterator<String> iter = cjson.keys();
        		while (iter.hasNext()){
	        		String key = iter.next();
	        		mMapUIDs.put(key, cjson.getLong(key));
        		}
        	}
        }

        if (jsonb.has("mVersionNumber"))
        {
        	mVersionNumber = jsonb.getLong("mVersionNumber");
        }
    }

    /**
     * 获取用户资料 </br></br>
     * 先从内存获取, 内存没有就从文件读取
     * @param uid 用户 UID
     * @return {@link IMPrivateUserInfo} uid 为 0 时返回 null
     * */
    public IMPrivateUserInfo getUserInfo(long uid)
    {
    	// Zero is this class's not-found value, so it is rejected before the cache is searched.
    	if (uid == 0)
    	{
    		DTLog.w("uid == 0");
    		return null;
    	}
    	
    	/* 先从内存获取 */
    	for (final IMPrivateUserInfo userInfo : mAryPrivateUserInfos)
    	{
    		// Linear scan over every cached user. No method here removes entries, so the cache
    		// grows with each distinct UID looked up.
    		if (userInfo.getUID() == uid)
    		{
    			return userInfo;
    		}
    	}
    	
    	/* 如果内存没有，就从文件获取 */
    	final IMPrivateUserInfo userInfo = new IMPrivateUserInfo();
    	userInfo.setUID(uid);
    	userInfo.readFromFile();
    	mAryPrivateUserInfos.add(userInfo);
    	
    	return userInfo;
    }
    
    /**
     * 通过 CustomUserID 获取 UID</br>
     * 客服小号 CustomUserID 为 #CustomerService
     * @param customUserID 用户 CustomUserID
     * @return 用户 uid， 找不到就返回 0
     * */
    public long getUID(String customUserID)
    {
    	// customUserID must not be null, since it is dereferenced before any check. The reserved
    	// ID never enters the maps; its UID is fetched from IMAppSettings on every call.
    	if (customUserID.equals("#CustomerService"))
    	{
    		return IMAppSettings.getInstance().getCustomerServiceUID();
    	}
    	
    	// A missing key yields 0, the not-found value that getMySelfUserInfo and
    	// getUserInfo(String) test for.
    	if (mMapUIDs.get(customUserID) == null)
    	{
    		return 0;
    	}
    	
    	return mMapUIDs.get(customUserID);
    }

    /**
     * 获取自己的用户资料
     * @return {@link IMPrivateUserInfo} 如果没找到就返回 null
     * */
    public IMPrivateUserInfo getMySelfUserInfo()
    {
    	long uid = getUID(IMMyself.getCustomUserID());
    	if (uid == 0)
    	{
    		DTLog.w("uid == 0");
    		return null;
    	}
    	
    	return getUserInfo(uid);
    }
    
    /**
     * 获取自己的 CustomUserID
     * @return CustomUserID
     * */
    public String getMySelfCustomUserID()
    {
    	return IMMyself.getCustomUserID();
    }
    
    /**
     * 获取自己的 UID
     * @return uid 返回 0  表示找不到
     * */
    public long getMySelfUID()
    {
    	return getUID(IMMyself.getCustomUserID());
    }
    
    /**
     * 通过 CustomUserID 获取用户资料 </br></br>
     * 客服小号 CustomUserID 为 #CustomerService
     * @param customUserID 用户 CustomUserID
     * @return {@link IMPrivateUserInfo} 如果没找到就返回 null
     * */
    public IMPrivateUserInfo getUserInfo(String customUserID)
    {
    	long uid = getUID(customUserID);
        if (uid == 0)
        {
            DTLog.e("uid == 0");
            return null;
        }
    	
        return getUserInfo(uid);
    }

    /**
     * 通过 UID 获取 CustomUserID
     * @param uid 用户 UID
     * @return 用户 CustomUserID
     * */
    public String getCustomUserID(long uid)
    {
        if (uid == 0)
        {
            DTLog.e("uid == 0");
            return "";
        }
        
        // Checked before the map so the reserved UID always reads back as "#CustomerService", the
        // inverse of getUID.
        if (uid == IMAppSettings.getInstance().getCustomerServiceUID())
    	{
    		return "#CustomerService";
    	}
        
        // The key is built as decimal text to match how setCustomUserIDForUID stores it. Unknown
        // UIDs give an empty string, never null.
        String customUserID = mMapCustomUserIDs.get(uid + "");
        if (customUserID == null)
        {
            return "";
        }

        return customUserID;
    }
    
    /**
     * 保存 CustomUserID 与 UID 的映射
     * @param customUserID 用户 CustomUserID
     * @param uid 用户 UID
     * */
    public void setCustomUserIDForUID(String customUserID, long uid)
    {
        // Null or empty IDs and UID 0 are refused, which keeps the values the getters treat as not
        // found out of both maps.
        if (customUserID == null || customUserID.length() == 0)
        {
            DTLog.e("customUserID == null");
            return;
        }

        if (uid == 0)
        {
            DTLog.e("uid == 0");
            return;
        }
        
        // Both directions are written together so lookups agree either way; an ID that moves to
        // another UID drops its old UID's entry. Only memory changes here; nothing is written to
        // file.
        if (mMapUIDs.containsKey(customUserID))
        {
            // Example: with u1 mapped to 10086, calling this with (u1, 20000) removes key "10086",
            // then stores "20000" to u1 and u1 to 20000.
            mMapCustomUserIDs.remove(mMapUIDs.get(customUserID) + "");
        }
        mMapCustomUserIDs.put(uid + "", customUserID);
        mMapUIDs.put(customUserID, uid);
    }
}
