/*
 * Holds the current user's friends list as the UID and CustomUserID lists inherited from
 * IMBaseUsersMgr, in a singleton saved as JSON. Construction reads the current UID from IMUsersMgr
 * and loads the saved list only if that UID is non-zero, so the current user's mapping must exist
 * in IMUsersMgr before getInstance first runs or newInstance is called. Because the file name
 * comes from the UID, every user keeps a separate friends file.
 */
package am.imsdk.model.userslist;

import am.imsdk.model.IMBaseUsersMgr;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTTool;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**好友管理器*/
public class IMPrivateFriendsMgr extends IMBaseUsersMgr
{
	private static volatile IMPrivateFriendsMgr sSingleton;

    /**{@inheritDoc}*/
    @Override
    public String[] getEncryptedDirectory()
    {
        return new String[]{"IFL"};
    }

    /**{@inheritDoc}*/
    @Override
    public String[] getDirectory()
    {
        return new String[]{"IMFriendsList"};
    }

    /**{@inheritDoc}*/
    @Override
    public String getEncryptedFileName()
    {
        // Both the encoded and the plain name come from mUID; UID 10086 gives the plain name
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
        // The saved mUID is read back by parseJson, replacing the value the constructor obtained.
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
        // A list is cleared and refilled only when its saved array has at least one element.
        // Otherwise the in-memory list is kept unchanged.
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

    public IMPrivateFriendsMgr()
    {
    	/* 自己的 UID */
    	mUID = IMUsersMgr.getInstance().getMySelfUID();
    	if (mUID != 0)
    	{
    		/* 已登录就去文件读取好友列表 */
    		readFromFile();
    	}
    }

    /**
     * Double-checked lazy creation under the class lock; the winning thread's constructor may read
     * the file.
     */
    public static IMPrivateFriendsMgr getInstance()
	{
		if (sSingleton == null)
		{
			synchronized (IMPrivateFriendsMgr.class)
			{
				if (sSingleton == null)
				{
					sSingleton = new IMPrivateFriendsMgr();
				}
			}
		}
		
		return sSingleton;
	}

	/**
	 * Makes a new instance that looks up the current UID again and reloads its file. Until then,
	 * getInstance returns the instance built for the earlier UID.
	 */
	public static void newInstance()
	{
		synchronized (IMPrivateFriendsMgr.class)
		{
			sSingleton = new IMPrivateFriendsMgr();
		}
	}
}
