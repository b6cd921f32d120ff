/*
 * Holds one user's profile, login names, location, profile versions and the IDs of the teams the
 * user belongs to, and keeps them on disk as one JSON file per user ID. setBaseInfo parses the
 * base-info JSON string into the cached photo ID and nickname. setMainPhotoFileID writes the photo
 * ID back into that JSON and then re-runs the parse. Team IDs sit in two lists: every team, and
 * the subset whose team type, looked up through IMTeamsMgr when an ID is added, is Group.
 * addTeamID, removeTeam and setTeamIDs keep that subset within the full list. The custom user ID
 * is fetched lazily from IMUsersMgr and is never written to the file.
 */
package am.imsdk.model.userinfo;

import am.imsdk.model.base.BaseFileModel;
import am.imsdk.model.teaminfo.IMPrivateTeamInfo;
import am.imsdk.model.teaminfo.IMTeamsMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

import imsdk.data.IMUserLocation;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IMPrivateUserInfo extends BaseFileModel
{
	@Override
	public String[] getEncryptedDirectory()
	{
		return new String[] { "IPUI" };				// "IPUI" = IMSDK PrivateUserInfo，加密文件名所用的目录
	}
	
	@Override
	public String[] getDirectory()
	{
		return new String[]{"IMPrivateUserInfo"};	// IMSDK PrivateUserInfo，保存文件的目录
	}

	@Override
	public String getEncryptedFileName()
	{
		return DTTool.getEncodedString(this.mUID);	// 把用户ID加密变成文件名
	}

	@Override
	public String getFileName()
	{
		return this.mUID + "";						// 用户ID变成文件名
	}
	
	@Override
	public String buildJson() throws JSONException
	{
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("mUserType", this.mUserType);
		jsonObject.put("mUID", this.mUID);
		jsonObject.put("mLatitude", this.mLatitude);
		jsonObject.put("mLongitude", this.mLongitude);
		jsonObject.put("mAppKeyLogin", this.mAppKeyLogin);
		jsonObject.put("mPlatformLogin", this.mPlatformLogin);
		jsonObject.put("mBaseInfo", this.mBaseInfo);
		jsonObject.put("mExInfo", this.mExInfo);
		jsonObject.put("mLastUpdateTime", this.mLastUpdateTime);
		jsonObject.put("mBaseinfoVersion", this.mBaseinfoVersion);
		jsonObject.put("mExinfoVersion", this.mExinfoVersion);
		// The parsed base info is nested as a JSON object beside its string form. mUserLocation
		// and mCustomUserID are not written, so they are rebuilt after a load.
		jsonObject.put("mBaseInfoJsonObject", this.mBaseInfoJsonObject);
		jsonObject.put("mMainPhotoFileID", this.mMainPhotoFileID);
		jsonObject.put("mNickname", this.mNickname);
		jsonObject.put("mPassword", this.getPassword());
		jsonObject.put("mAryTeamIDs", new JSONArray(this.getTeamIDList()));
		jsonObject.put("mGroupIDsList", new JSONArray(this.getGroupIDList()));
		
		return jsonObject.toString();
	}
	
	@Override
	public void parseJson(JSONObject jsonb) throws JSONException
	{
		if (jsonb == null)
		{
			return;
		}
		
		if (jsonb.has("mUserType"))
		{
			this.mUserType = jsonb.getInt("mUserType");
		}
		if (jsonb.has("mUID"))
		{
			this.mUID = jsonb.getLong("mUID");
		}
		if (jsonb.has("mLatitude"))
		{
			this.mLatitude = jsonb.getDouble("mLatitude");
		}
		if (jsonb.has("mLongitude"))
		{
			this.mLongitude = jsonb.getDouble("mLongitude");
		}
		if (jsonb.has("mAppKeyLogin"))
		{
			this.mAppKeyLogin = jsonb.getString("mAppKeyLogin");
		}
		if (jsonb.has("mPlatformLogin"))
		{
			this.mPlatformLogin = jsonb.getString("mPlatformLogin");
		}
		if (jsonb.has("mBaseInfo"))
		{
			this.mBaseInfo = jsonb.getString("mBaseInfo");
		}
		if (jsonb.has("mExInfo"))
		{
			this.mExInfo = jsonb.getString("mExInfo");
		}
		if (jsonb.has("mLastUpdateTime"))
		{
			this.mLastUpdateTime = jsonb.getLong("mLastUpdateTime");
		}
		if (jsonb.has("mBaseinfoVersion"))
		{
			this.mBaseinfoVersion = jsonb.getLong("mBaseinfoVersion");
		}
		if (jsonb.has("mExinfoVersion"))
		{
			this.mExinfoVersion = jsonb.getLong("mExinfoVersion");
		}
		if (jsonb.has("mBaseInfoJsonObject"))
		{
			this.mBaseInfoJsonObject = jsonb.getJSONObject("mBaseInfoJsonObject");
		}
		if (jsonb.has("mMainPhotoFileID"))
		{
			this.mMainPhotoFileID = jsonb.getString("mMainPhotoFileID");
		}
		if (jsonb.has("mNickname"))
		{
			this.mNickname = jsonb.getString("mNickname");
		}
		
		if (jsonb.has("mPassword"))
		{
			this.setPassword(jsonb.getString("mPassword"));
		}
		
		if (jsonb.has("mAryTeamIDs"))
		{
			JSONArray  marr = jsonb.getJSONArray("mAryTeamIDs");
			// An empty stored array keeps the current list. The Group list is restored from the
			// file as stored and is not rechecked against team types.
			if (marr != null && marr.length() > 0)
			{
				this.getTeamIDList().clear();
				for (int i = 0; i < marr.length(); i++)
				{
					this.getTeamIDList().add(marr.getLong(i));
				}
			}
		}
		
		if (jsonb.has("mGroupIDsList"))
		{
			JSONArray  marr = jsonb.getJSONArray("mGroupIDsList");
			if (marr != null && marr.length() > 0)
			{
				this.getGroupIDList().clear();
				for (int i = 0; i < marr.length(); i++)
				{
					this.getGroupIDList().add(marr.getLong(i));
				}
			}
		}
	}
	
	@Override
	public void removeFileCallback()
	{
		
	}
	
/////////JSON属性、逻辑代码///////////////

	public IMUserLocation getUserLocation()
	{
		// The location object is built once from the mUID current at the first call, so a later
		// setUID does not change the UID it was created with.
		if (this.mUserLocation == null)
		{
			this.mUserLocation = new IMUserLocation(this.mUID);
		}
		
		return this.mUserLocation;
	}
	
	public String getCustomUserID()
	{
		// An unset user (UID 0) always gets "" and triggers no lookup.
		if (this.mUID == 0)
		{
			return "";
		}
		// The cached value is used once non-empty. If the lookup returns "", the next call asks
		// IMUsersMgr again.
		if (this.mCustomUserID.length() == 0)
		{
			mCustomUserID = IMUsersMgr.getInstance().getCustomUserID(mUID);
		}
		return mCustomUserID;
	}
	
	public void setBaseInfo(String baseInfo)
	{
		// Null, empty and unchanged input are ignored, so the derived fields below are only
		// rebuilt when the text really changes.
		if (baseInfo == null || baseInfo.length() == 0)
		{
			return;
		}
		
		if(mBaseInfo.equals(baseInfo))
		{
			return;
		}
		
		// The string is stored and the derived fields are reset before parsing. Text that is not
		// valid JSON therefore leaves mBaseInfo set to it, with an empty JSON object, photo ID and
		// nickname.
		this.mBaseInfo					= baseInfo;
		this.mBaseInfoJsonObject		= new JSONObject();
		this.mMainPhotoFileID			= "";
		this.mNickname					= "";
		
		try 
		{
			this.mBaseInfoJsonObject	= new JSONObject(mBaseInfo);
			if (this.mBaseInfoJsonObject.has("p"))
			{
				// For example, {"p":"abc","n":"Tom"} gives the photo ID "abc" and the nickname
				// "Tom"; keys that are absent stay "".
				this.mMainPhotoFileID	= this.mBaseInfoJsonObject.getString("p");
			}
			if (this.mBaseInfoJsonObject.has("n"))
			{
				this.mNickname			= this.mBaseInfoJsonObject.getString("n");
			}
	 	} 
		catch (JSONException e)
	 	{
			e.printStackTrace();
			DTLog.e("mBaseInfoJsonObject.get error! mBaseInfo=" + mBaseInfo);	
			return;
		}
		
		if (mMainPhotoFileID == null)
		{
			mMainPhotoFileID = "";
		}
		
		if (mNickname == null)
		{
			mNickname = "";
		}
	}

//////////GET,SET属性///////////////////
	
	private int					mUserType = 0;					// 用户类型
	private long				mUID;							// 用户id
	private String 				mCustomUserID = "";				// 自定义用户ID（用作缓存变量，默认为空）
	private double				mLatitude;						// 地区：纬度
	private double				mLongitude;						// 地区：经度
	private String				mAppKeyLogin = "";
	private String				mPlatformLogin = "";			// 平台用户名
	private String				mBaseInfo = "";					// 基本资料										
	private String				mExInfo = "";					// 扩展资料										
	private long				mLastUpdateTime;				// 此用户最后更新时间
	private long				mBaseinfoVersion = 0;			// 基本资料版本号
	private long				mExinfoVersion = 0;				// 扩展资料版本号
	private JSONObject			mBaseInfoJsonObject = new JSONObject();
	private String				mMainPhotoFileID = "";			// 头像档名（基本资料中的 "p"）
	private String				mNickname = "";					// 昵称（基本资料中的 "n"）
	private IMUserLocation		mUserLocation;					// 用户坐标信息
	private String				mPassword = "";					// 密码
	private ArrayList<Long>		mAryTeamIDs = new ArrayList<Long>();
																// 用户参与的群ID列表
	private ArrayList<Long>		mGroupIDsList = new ArrayList<Long>();
																// 群类型为Group的群ID列表
	
	public int getUserType()
	{
		return mUserType;
	}
	
	public void setUserType(int mUserType)
	{
		this.mUserType = mUserType;
	}
	
	public long getUID()
	{
		return mUID;
	}
	
	public void setUID(long mUID)
	{
		this.mUID = mUID;
	}
	
	public void setCustomUserID(String mCustomUserID)
	{
		this.mCustomUserID = mCustomUserID;
	}
	
	public double getLatitude()
	{
		return mLatitude;
	}
	
	public void setLatitude(double mLatitude)
	{
		this.mLatitude = mLatitude;
	}
	
	public double getLongitude()
	{
		return mLongitude;
	}
	
	public void setLongitude(double mLongitude)
	{
		this.mLongitude = mLongitude;
	}
	
	public String getAppKeyLogin()
	{
		return mAppKeyLogin;
	}
	
	public void setAppKeyLogin(String mAppKeyLogin)
	{
		this.mAppKeyLogin = mAppKeyLogin;
	}
	
	public String getPlatformLogin()
	{
		return mPlatformLogin;
	}
	
	public void setPlatformLogin(String mPlatformLogin)
	{
		this.mPlatformLogin = mPlatformLogin;
	}
	
	public String getBaseInfo()
	{
		return mBaseInfo;
	}
	
	public String getExInfo()
	{
		return mExInfo;
	}
	
	public void setExInfo(String mExInfo)
	{
		this.mExInfo = mExInfo;
	}
	
	public long getLastUpdateTime()
	{
		return mLastUpdateTime;
	}
	
	public void setLastUpdateTime(long mLastUpdateTime)
	{
		this.mLastUpdateTime = mLastUpdateTime;
	}
	
	public long getBaseinfoVersion()
	{
		return mBaseinfoVersion;
	}
	
	public void setBaseinfoVersion(long mBaseinfoVersion)
	{
		this.mBaseinfoVersion = mBaseinfoVersion;
	}
	
	public long getExinfoVersion()
	{
		return mExinfoVersion;
	}
	
	public void setExinfoVersion(long mExinfoVersion)
	{
		this.mExinfoVersion = mExinfoVersion;
	}
	
	public JSONObject getBaseInfoJsonObject()
	{
		return mBaseInfoJsonObject;
	}
	
	public void setBaseInfoJsonObject(JSONObject mBaseInfoJsonObject)
	{
		this.mBaseInfoJsonObject = mBaseInfoJsonObject;
	}
	
	public String getMainPhotoFileID()
	{
		return mMainPhotoFileID;
	}
	
	public void setMainPhotoFileID(String mMainPhotoFileID)
	{
		this.mMainPhotoFileID = mMainPhotoFileID;
		try
		{
			// put changes the cached object in place and returns it, so the setter call re-stores
			// the same object.
			JSONObject jsobj = getBaseInfoJsonObject().put("p", mMainPhotoFileID);
			this.setBaseInfoJsonObject(jsobj);
			// The serialized text usually differs from mBaseInfo, so setBaseInfo re-parses it and
			// rebuilds the JSON object, and the nickname is taken from its "n". If the text is
			// unchanged, setBaseInfo returns early and the fields set above stay.
			this.setBaseInfo(this.getBaseInfoJsonObject().toString());
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	public String getNickname()
	{
		return mNickname;
	}
	
	public void setNickname(String mNickname)
	{
		// Only the cached field changes here. mBaseInfo and its JSON object keep the old "n", and
		// the next change to base info restores that old nickname.
		this.mNickname = mNickname;
	}
	
	public void setUserLocation(IMUserLocation mUserLocation)
	{
		this.mUserLocation = mUserLocation;
	}
	
	public void setPassword(String password)
	{
		this.mPassword = password;
	}
	
	public String getPassword()
	{
		// A null set through setPassword is turned into "" here, so buildJson never stores null.
		if (this.mPassword == null)
		{
			this.mPassword = "";
		}
		return this.mPassword;
	}
	
	public boolean removeTeam(long teamID)
	{
		// contains autoboxes the long, and remove is passed a Long so that remove(Object) is
		// chosen rather than remove(int index). Passing a plain long would remove by position.
		if(this.mAryTeamIDs.contains(teamID))
		{
			this.mAryTeamIDs.remove(Long.valueOf(teamID));
			this.mGroupIDsList.remove(Long.valueOf(teamID));
			return true;
		}
		else
		{
			// The result is false whenever the ID is absent from the full list. An ID found only
			// in the Group list is still removed, and this is logged.
			if (this.mGroupIDsList.contains(teamID))
			{
				this.mGroupIDsList.remove(Long.valueOf(teamID));
				DTLog.e("mGroupIDsList.contains(teamID), teamID=" + teamID);
			}
		}
		
		return false;
	}
	
	public ArrayList<Long> getTeamIDList()
	{
		return mAryTeamIDs;
	}
	
	public ArrayList<Long> getGroupIDList()
	{
		return mGroupIDsList;
	}
	
	public void addTeamID(long teamID)
	{
		// Duplicates are ignored, so each ID appears once in the full list when it is added this
		// way.
		if (this.mAryTeamIDs.contains(teamID))
		{
			DTLog.d("addTeamID mAryTeamIDs.contains");
		}
		else
		{
			this.mAryTeamIDs.add(teamID);
			IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance().getTeamInfo(teamID);
			// The team's type must already be known to IMTeamsMgr when this runs. A team that
			// becomes Group later is not moved into the Group list.
			if(teamInfo.getTeamType() == IMPrivateTeamInfo.TeamType.Group)
			{
				if(this.mGroupIDsList.contains(teamID))
				{
					return;
				}
				
				this.mGroupIDsList.add(teamID);
			}
			else
			{
				DTLog.e("addTeamID teamInfo.mTeamType != TeamType.Group , teamID=" + teamID + " teamInfo.mTeamType=" + teamInfo.getTeamType().getValue() + " TeamType.Group=" + IMPrivateTeamInfo.TeamType.Group.getValue());
			}
		}
	}
	
	public void setTeamIDs(ArrayList<Long> aryTeamIDs)
	{
		this.mAryTeamIDs.clear();
		// The elements are copied, so later changes to the caller's list do not affect this
		// object. Duplicates in the argument are kept here.
		this.mAryTeamIDs.addAll(aryTeamIDs);
		this.mGroupIDsList.clear();
		
		// The Group list is rebuilt from scratch using each team's current type, and the check
		// below removes duplicates.
		for (long teamID : this.mAryTeamIDs)
		{
			IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance().getTeamInfo(teamID);
			if(teamInfo.getTeamType() == IMPrivateTeamInfo.TeamType.Group)
			{
				if(this.mGroupIDsList.contains(teamID))
				{
					continue;
				}
				
				this.mGroupIDsList.add(teamID);
			}
		}
	}
}
