/*
 * Keeps app-wide settings and saved login state in one shared instance, and converts them to and
 * from JSON under fixed file names for the base file model. buildJson writes every field under a
 * key equal to its field name. parseJson reads back only the keys that are present, so any missing
 * key leaves the current value as it is. The defaults are an empty app key, auto-login on, zero
 * numbers and null strings. newInstance swaps in a fresh default object, so references taken
 * earlier keep the old values.
 */
package am.imsdk.model;

import am.imsdk.model.base.BaseFileModel;

import org.json.JSONException;
import org.json.JSONObject;

public class IMAppSettings extends BaseFileModel
{
    /**
     * Volatile is needed for the double-checked locking in getInstance, so that other threads
     * never see a partly constructed instance.
     */
    private static volatile IMAppSettings sSingleton;
    
    /**
     * Starts as an empty string rather than null, so getAppKey returns "" until the key is set or
     * parsed.
     */
    private String mAppKey = "";
    private int mClientDataVersion;
    private long mCustomerServiceUID;
    private long mSetupID;
    private String mLastLoginCustomUserID;
    private String mLastLoginPassword;
    /**
     * Defaults to true; a parsed "mAutoLogin" key overrides it.
     */
    private boolean mAutoLogin = true;
    private String mOneKeyLoginCustomUserID;
    private String mOneKeyLoginPassword;
    private long mCustomerServiceVersion;
    private long mLastLoginUid;
    private String mLastLoginHttptoken;
    
    /**
     * The outer null check skips the lock once the instance exists. The inner check stops two
     * racing threads from each building an instance.
     */
    public static IMAppSettings getInstance()
    {
        if (sSingleton == null) {
            synchronized (IMAppSettings.class) {
                if (sSingleton == null) {
                    sSingleton = new IMAppSettings();
                }
            }
        }
        return sSingleton;
    }
    
    /**
     * Replaces the instance unconditionally with one holding only default values. Nothing is
     * parsed here, and callers that cached the old instance keep using it.
     */
    public static void newInstance() 
    {
        synchronized (IMAppSettings.class) {
            sSingleton = new IMAppSettings();
        }
    }

	@Override
	public String[] getEncryptedDirectory() 
	{
		return null;
	}

	@Override
	public String[] getDirectory() 
	{
		return null;
	}
	
	@Override
	public String getEncryptedFileName() 
	{
		return "IAS";
	}

	@Override
	public String getFileName() 
	{
		return "IMAppSettings";
	}

	@Override
	public String buildJson() throws JSONException 
	{
		// On Android's org.json, put with a null value removes the key. A null string such as
		// mLastLoginPassword is therefore left out of the output, and a later parseJson keeps
		// whatever value that field already holds.
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("mAppKey", mAppKey);
		jsonObject.put("mClientDataVersion", mClientDataVersion);
		jsonObject.put("mCustomerServiceUID", mCustomerServiceUID);
		jsonObject.put("mSetupID", mSetupID);
		jsonObject.put("mLastLoginCustomUserID", mLastLoginCustomUserID);
		jsonObject.put("mLastLoginPassword", mLastLoginPassword);
		jsonObject.put("mAutoLogin", mAutoLogin);
		jsonObject.put("mOneKeyLoginCustomUserID", mOneKeyLoginCustomUserID);
		jsonObject.put("mOneKeyLoginPassword", mOneKeyLoginPassword);
		jsonObject.put("mCustomerServiceVersion", mCustomerServiceVersion);
		jsonObject.put("mLastLoginUid", mLastLoginUid);
		jsonObject.put("mLastLoginHttptoken", mLastLoginHttptoken);
		return jsonObject.toString();
	}

	@Override
	public void parseJson(JSONObject jsonObject) throws JSONException 
	{
		// A null object is a no-op and leaves every field unchanged.
		if (jsonObject == null) {
			return;
		}
		
		// Each read is guarded by has, so JSON lacking some keys still loads the rest. A value of
		// the wrong type makes the getter throw JSONException partway through, with the fields
		// read before it already assigned.
		if (jsonObject.has("mAppKey")) {
			mAppKey = jsonObject.getString("mAppKey");
		}
		if (jsonObject.has("mClientDataVersion")) {
			mClientDataVersion = jsonObject.getInt("mClientDataVersion");
		}
		if (jsonObject.has("mCustomerServiceUID")) {
			mCustomerServiceUID = jsonObject.getLong("mCustomerServiceUID");
		}
		if (jsonObject.has("mSetupID")) {
			mSetupID = jsonObject.getLong("mSetupID");
		}
		if (jsonObject.has("mLastLoginCustomUserID")) {
			mLastLoginCustomUserID = jsonObject.getString("mLastLoginCustomUserID");
		}
		if (jsonObject.has("mLastLoginPassword")) {
			mLastLoginPassword = jsonObject.getString("mLastLoginPassword");
		}
		if (jsonObject.has("mAutoLogin")) {
			mAutoLogin = jsonObject.getBoolean("mAutoLogin");
		}
		if (jsonObject.has("mOneKeyLoginCustomUserID")) {
			mOneKeyLoginCustomUserID = jsonObject.getString("mOneKeyLoginCustomUserID");
		}
		if (jsonObject.has("mOneKeyLoginPassword")) {
			mOneKeyLoginPassword = jsonObject.getString("mOneKeyLoginPassword");
		}
		if (jsonObject.has("mCustomerServiceVersion")) {
			mCustomerServiceVersion = jsonObject.getLong("mCustomerServiceVersion");
		}
		if (jsonObject.has("mLastLoginUid")) {
			mLastLoginUid = jsonObject.getLong("mLastLoginUid");
		}
		if (jsonObject.has("mLastLoginHttptoken")) {
			mLastLoginHttptoken = jsonObject.getString("mLastLoginHttptoken");
		}
	}
	
    /**
     * Empty body: no field is changed here.
     */
    @Override
    public void removeFileCallback()
    {
    }
    
    // ---------- GETTER AND SETTER ----------
    
    public String getAppKey()
    {
        return mAppKey;
    }

    /**
     * Only assigns the field and accepts null. It writes no JSON itself; only a later buildJson
     * call includes the new value.
     */
    public void setAppKey(String appKey)
    {
        mAppKey = appKey;
    }

    public int getClientDataVersion()
    {
        return mClientDataVersion;
    }

    public void setClientDataVersion(int clientDataVersion)
    {
        mClientDataVersion = clientDataVersion;
    }

    public long getCustomerServiceUID()
    {
        return mCustomerServiceUID;
    }

    public void setCustomerServiceUID(long customerServiceUID)
    {
        mCustomerServiceUID = customerServiceUID;
    }

    public long getSetupID()
    {
        return mSetupID;
    }

    public void setSetupID(long setupID)
    {
        mSetupID = setupID;
    }

    public String getLastLoginCustomUserID()
    {
        return mLastLoginCustomUserID;
    }

    public void setLastLoginCustomUserID(String lastLoginCustomUserID)
    {
        mLastLoginCustomUserID = lastLoginCustomUserID;
    }

    public String getLastLoginPassword()
    {
        return mLastLoginPassword;
    }

    public void setLastLoginPassword(String lastLoginPassword)
    {
        mLastLoginPassword = lastLoginPassword;
    }
    
    public boolean isAutoLogin()
    {
        return mAutoLogin;
    }
    
    public void setAutoLogin(boolean autoLogin)
    {
        mAutoLogin = autoLogin;
    }

    public String getOneKeyLoginCustomUserID()
    {
        return mOneKeyLoginCustomUserID;
    }

    public void setOneKeyLoginCustomUserID(String oneKeyLoginCustomUserID)
    {
        mOneKeyLoginCustomUserID = oneKeyLoginCustomUserID;
    }

    public String getOneKeyLoginPassword()
    {
        return mOneKeyLoginPassword;
    }

    public void setOneKeyLoginPassword(String oneKeyLoginPassword)
    {
        mOneKeyLoginPassword = oneKeyLoginPassword;
    }

    public long getCustomerServiceVersion()
    {
        return mCustomerServiceVersion;
    }

    public void setCustomerServiceVersion(long customerServiceVersion)
    {
        mCustomerServiceVersion = customerServiceVersion;
    }

    public long getLastLoginUid()
    {
        return mLastLoginUid;
    }

    public void setLastLoginUid(long lastLoginUid)
    {
        mLastLoginUid = lastLoginUid;
    }

    public String getLastLoginHttptoken()
    {
        return mLastLoginHttptoken;
    }

    public void setLastLoginHttptoken(String lastLoginHttptoken)
    {
        mLastLoginHttptoken = lastLoginHttptoken;
    }
}
