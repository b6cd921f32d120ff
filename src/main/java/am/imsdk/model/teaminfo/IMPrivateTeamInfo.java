/*
 * Holds one team's properties together with the member lists inherited from IMBaseUsersMgr, and
 * keeps them on disk as JSON through buildJson and parseJson. The directory and file-name
 * overrides give each team its own file, keyed by mTeamID, so mTeamID must be set before the
 * record is saved or loaded. parseServerData fills the record from a server reply only when that
 * reply's "teamid" matches the mTeamID already set. TeamType maps the server's integer codes to
 * enum constants, while the local file stores the constant's name.
 */
package am.imsdk.model.teaminfo;

import am.imsdk.model.IMBaseUsersMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class IMPrivateTeamInfo extends IMBaseUsersMgr
{
	public enum TeamType
	{
		Default(0),
		
		Group(1),
		;
		
		private final int value;
		/**
		 * This is a reverse lookup from code to constant that the static block fills once, so
		 * fromInt costs no scan; two constants with the same code would leave only the later one
		 * here.
		 */
		private static final SparseArray<TeamType>	sValuesArray =	new SparseArray<IMPrivateTeamInfo.TeamType>();
		static 
		{
			for (TeamType t : TeamType.values()) {
				sValuesArray.put(t.value, t);
			}
		}
		
		private TeamType(int value)
		{
			this.value = value;
		}
		
		public int getValue()
		{
			return this.value;
		}
		
		/**
		 * 根据int值获取对应的群类型
		 * @param value		int值
		 * @return 群类型枚举，找不到时为null
		 */
		public static TeamType fromInt(int value)
		{
			// A code missing from the table, such as 5, gives null. Callers such as
			// parseServerData then store that null as the type.
			TeamType type = sValuesArray.get(value);
			if (type == null)
			{
				DTLog.e("type == null");
				return null;
			}
			
			return type;
		}
	}
	
	public IMPrivateTeamInfo()
	{
		// 默认属性
		mTeamType = TeamType.Default;
		mTeamName = "";
		mCoreInfo = "";
		mExInfo = "";
	}
	
	@Override
	public String[] getEncryptedDirectory()
	{
		return new String[] { "IPTI" };
	}
	
	@Override
	public String[] getDirectory()
	{
		return new String[]{"IMPrivateTeamInfo"};
	}
	
	@Override
	public String getEncryptedFileName()
	{
		// The encoded file name is derived from mTeamID alone, so two teams never share a file
		// unless their IDs match.
		return DTTool.getEncodedString(this.mTeamID);
	}
	
	@Override
	public String getFileName()
	{
		// For example, team 1001 gives the file name "1001".
		return this.mTeamID + "";
	}
	
	@Override
	public String buildJson() throws JSONException
	{
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("mTeamID", this.mTeamID);
		// The type is stored by constant name rather than by code. parseJson reads it back with
		// valueOf, so renaming a constant makes old files throw IllegalArgumentException there.
		jsonObject.put("mTeamType", this.mTeamType.name());
		jsonObject.put("mTeamName", this.mTeamName);
		jsonObject.put("mFounderUID", this.mFounderUID);
		jsonObject.put("mOwnerUID", this.mOwnerUID);
		jsonObject.put("mCoreInfo", this.mCoreInfo);
		jsonObject.put("mExInfo", this.mExInfo);
		jsonObject.put("mMaxCount", this.mMaxCount);
		
		// 父类
		jsonObject.put("mUID", this.mUID);
		jsonObject.put("mUIDsList", new JSONArray(this.mUIDsList));
		jsonObject.put("mCustomUserIDsList", new JSONArray(this.mCustomUserIDsList));
		
		return jsonObject.toString();
	}
	
	@Override
	public void parseJson(JSONObject jsonb) throws JSONException
	{
		if (jsonb == null)
		{
			return;
		}
		
		// A key that is absent leaves the current value in place, so older files that lack a field
		// keep the constructor defaults.
		if (jsonb.has("mTeamID"))
		{
			this.mTeamID = jsonb.getLong("mTeamID");
		}
		
		if (jsonb.has("mTeamType"))
		{
			this.mTeamType = TeamType.valueOf(jsonb.getString("mTeamType"));
		}
		
		if (jsonb.has("mTeamName"))
		{
			this.mTeamName = jsonb.getString("mTeamName");
		}
		
		if (jsonb.has("mFounderUID"))
		{
			this.mFounderUID = jsonb.getLong("mFounderUID");
		}
		
		if (jsonb.has("mOwnerUID"))
		{
			this.mOwnerUID = jsonb.getLong("mOwnerUID");
		}
		
		if (jsonb.has("mCoreInfo"))
		{
			this.mCoreInfo = jsonb.getString("mCoreInfo");
		}
		
		if (jsonb.has("mExInfo"))
		{
			this.mExInfo = jsonb.getString("mExInfo");
		}
		
		if (jsonb.has("mMaxCount"))
		{
			this.mMaxCount = jsonb.getLong("mMaxCount");
		}
		
		// 父类
		if (jsonb.has("mUID"))
		{
			this.mUID = jsonb.getLong("mUID");
		}
		
		if (jsonb.has("mUIDsList"))
		{
			JSONArray  jsobArr = jsonb.getJSONArray("mUIDsList");
			// An empty stored array does not clear the list, so members already in memory survive
			// a load of an empty list.
			if (jsobArr != null && jsobArr.length() > 0)
			{
				mUIDsList.clear();
				for (int i = 0; i < jsobArr.length(); i++)
				{
					mUIDsList.add(jsobArr.getLong(i));
				}
			}
		}
		if (jsonb.has("mCustomUserIDsList"))
		{
			JSONArray  jsobArr = jsonb.getJSONArray("mCustomUserIDsList");
			if (jsobArr != null && jsobArr.length() > 0)
			{
				mCustomUserIDsList.clear();
				for (int i = 0; i < jsobArr.length(); i++)
				{
					mCustomUserIDsList.add(jsobArr.getString(i));
				}
			}
		}
	}

	@Override
	public void removeFileCallback()
	{
		
	}
	
///////////////
	
	public void parseServerData(JSONObject jsonObjectTeamInfo) throws JSONException
	{
		// setTeamID must be called before this method; a reply is applied only to the team this
		// object already represents.
		if (this.mTeamID == 0)
		{
			DTLog.e("mTeamID == 0");
			return;
		}
		
		long teamID = jsonObjectTeamInfo.getLong("teamid");
		if (teamID == 0)
		{
			DTLog.e("teamID == 0");
			return;
		}
		
		if (teamID != this.mTeamID)
		{
			DTLog.e("teamID != mTeamID");
			return;
		}
		
		// The type and name are assigned before the founder check below. When "uid" is 0, they
		// stay updated while the owner, core info, extra info and max count keep their old values.
		this.mTeamType = TeamType.fromInt(jsonObjectTeamInfo.getInt("teamtype"));
		
		this.mTeamName = jsonObjectTeamInfo.getString("teamname");
		
		this.mFounderUID = jsonObjectTeamInfo.getLong("uid");
		if (this.mFounderUID == 0)
		{
			DTLog.e("mFounderUID == 0");
			return;
		}
		
		// The owner is always reset to the founder here; no other field of the reply can set a
		// different owner.
		this.mOwnerUID = this.mFounderUID;
		
		if (jsonObjectTeamInfo.has("coreinfo"))
		{
			String tempCoreInfo = jsonObjectTeamInfo.getString("coreinfo");
			// Core info arrives Base64-encoded and is stored decoded. An empty string clears it,
			// but an absent key leaves it unchanged.
			if (tempCoreInfo.length() > 0)
			{
				this.mCoreInfo = DTTool.getBase64DecodedString(tempCoreInfo);
			}
			else
			{
				this.mCoreInfo = "";
			}
		}
		
		if (jsonObjectTeamInfo.has("exinfo"))
		{
			String tempExInfo = jsonObjectTeamInfo.getString("exinfo");
			// Unlike core info, an empty "exinfo" leaves the previous value rather than clearing
			// it, and the value is stored as received.
			if (tempExInfo.length() > 0)
			{
				this.mExInfo = tempExInfo;
			}
		}
		
		this.mMaxCount = jsonObjectTeamInfo.getLong("maxcount");
		// The limit has already been assigned when this check runs, so a 0 from the server is kept
		// and only logged.
		if (this.mMaxCount == 0)
		{
			DTLog.e("mMaxCount == 0");
			return;
		}
	}
	
//// 群属性		
	private long			mTeamID;		// 群ID
	private TeamType		mTeamType;		// 群类型
	private String			mTeamName;		// 群名称
	private long 			mFounderUID;	// 群创建者UID
	private long 			mOwnerUID;		// 群拥有者UID
	private String			mCoreInfo;		// 群核心资料
	private String			mExInfo;		// 群扩展信息
	private long 			mMaxCount;		// 群人数上限
	
	public long getTeamID()
	{
		return mTeamID;
	}
	
	public void setTeamID(long mTeamID)
	{
		this.mTeamID = mTeamID;
	}
	
	public TeamType getTeamType()
	{
		return mTeamType;
	}
	
	public void setTeamType(TeamType mTeamType)
	{
		this.mTeamType = mTeamType;
	}
	
	public String getTeamName()
	{
		return mTeamName;
	}
	
	public void setTeamName(String mTeamName)
	{
		this.mTeamName = mTeamName;
	}
	
	public long getFounderUID()
	{
		return mFounderUID;
	}
	
	public void setFounderUID(long mFounderUID)
	{
		this.mFounderUID = mFounderUID;
	}
	
	public long getOwnerUID()
	{
		return mOwnerUID;
	}
	
	public void setOwnerUID(long mOwnerUID)
	{
		this.mOwnerUID = mOwnerUID;
	}
	
	public String getCoreInfo()
	{
		return mCoreInfo;
	}
	
	public void setCoreInfo(String mCoreInfo)
	{
		this.mCoreInfo = mCoreInfo;
	}
	
	public String getExInfo()
	{
		return mExInfo;
	}
	
	public void setExInfo(String mExInfo)
	{
		this.mExInfo = mExInfo;
	}
	
	public long getMaxCount()
	{
		return mMaxCount;
	}
	
	public void setMaxCount(long mMaxCount)
	{
		this.mMaxCount = mMaxCount;
	}

}
