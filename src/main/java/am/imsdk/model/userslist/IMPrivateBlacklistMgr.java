/*
 * Holds the current user's blacklist as the UID and CustomUserID lists inherited from
 * IMBaseUsersMgr, inside a singleton saved as JSON. The constructor asks IMUsersMgr for the
 * current UID and reads the saved list only when that UID is non-zero. IMUsersMgr must therefore
 * already map the current CustomUserID before the first getInstance or any newInstance call. The
 * file name is built from that UID, so each user has a separate saved blacklist.
 */
package am.imsdk.model.userslist;

import am.imsdk.model.IMBaseUsersMgr;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTTool;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**黑名单管理器*/
public final class IMPrivateBlacklistMgr extends IMBaseUsersMgr
{
	private static volatile IMPrivateBlacklistMgr sSingleton;

    /**{@inheritDoc}*/
    @Override
    public String[] getEncryptedDirectory()
    {
        return new String[]{"IB"};
    }

    /**{@inheritDoc}*/
    @Override
    public String[] getDirectory()
    {
        return new String[]{"IMBlacklist"};
    }

    /**{@inheritDoc}*/
    @Override
    public String getEncryptedFileName()
    {
        // Both the encoded and the plain name derive from mUID; UID 10086 gives the plain name
        // "10086".
        return DTTool.getEncodedString(mUID);
    }

    /**{@inheritDoc}*/
    @Override
    public String getFileName()
    {
        return mUID + "";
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
        JSONObject jsonObject = new JSONObject();
        // mUID is saved along with the lists, and parseJson restores it, overwriting the value the
        // constructor took from IMUsersMgr.
        jsonObject.put("mUID", mUID);
        jsonObject.put("mUIDsList", new JSONArray(mUIDsList));
        jsonObject.put("mCustomUserIDsList", new JSONArray(mCustomUserIDsList));
        return jsonObject.toString();
    }

    /**{@inheritDoc}*/
    @Override
    public void parseJson(JSONObject jsonb) throws JSONException
    {
        if (jsonb == null)
        {
            return;
        }
        if (jsonb.has("mUID"))
        {
        	mUID = jsonb.getLong("mUID");
        }
        // Each list is replaced only when its saved array is non-empty. An empty or missing array
        // leaves the list in memory as it is.
        if (jsonb.has("mUIDsList"))
        {
        	JSONArray jsobArr = jsonb.getJSONArray("mUIDsList");
        	if (jsobArr != null && jsobArr.length() > 0)
        	{
        		mUIDsList.clear();
        		for (int i = 0; i < jsobArr.length(); i ++)
        		{
        			mUIDsList.add(jsobArr.getLong(i));
        		}
        	}
        }
        if (jsonb.has("mCustomUserIDsList"))
        {
        	JSONArray jsobArr = jsonb.getJSONArray("mCustomUserIDsList");
        	if (jsobArr != null && jsobArr.length() > 0)
        	{
        		mCustomUserIDsList.clear();
        		for (int i = 0; i < jsobArr.length(); i ++)
        		{
        			mCustomUserIDsList.add(jsobArr.getString(i));
        		}
        	}
        }
    }

    public IMPrivateBlacklistMgr()
    {
    	/* 自己的 UID */
    	mUID = IMUsersMgr.getInstance().getMySelfUID();
    	if (mUID != 0)
    	{
    		/* 已登录就去文件读取黑名单 */
    		readFromFile();
    	}
    }
    
	/**
	 * Double-checked lazy creation; the first call runs the constructor, which may read the file.
	 */
	public static IMPrivateBlacklistMgr getInstance()
	{
		if (sSingleton == null)
		{
			synchronized (IMPrivateBlacklistMgr.class)
			{
				if (sSingleton == null)
				{
					sSingleton = new IMPrivateBlacklistMgr();
				}
			}
		}
		
		return sSingleton;
	}

	/**
	 * Builds a fresh instance that re-reads the current UID and its file. getInstance keeps
	 * returning the previous instance until this runs.
	 */
	public static void newInstance()
	{
		synchronized (IMPrivateBlacklistMgr.class)
		{
			sSingleton = new IMPrivateBlacklistMgr();
		}
	}

}
