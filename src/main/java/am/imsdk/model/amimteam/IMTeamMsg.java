/*
 * Models one team chat message on top of IMBaseMsg and converts it to and from JSON. buildJson and
 * parseJson handle a locally kept form that stores the type by enum name, while setRecvJSON fills
 * the fields from a server payload that carries a numeric type code. The directory and file-name
 * methods derive their parts from the current user's UID, the team ID and either the message ID or
 * the client send time. TeamMsgType maps numeric codes to constants, and getGroupChatMessage
 * lazily wraps the message once and reuses that wrapper.
 */
package am.imsdk.model.amimteam;

import am.imsdk.model.IMParamJudge;
import am.imsdk.model.ambase.IMBaseMsg;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

import android.util.SparseArray;

import imsdk.data.recentgroups.IMGroupChatMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class IMTeamMsg extends IMBaseMsg
{
	private long 		mTeamID = 0;
	private TeamMsgType mTeamMsgType = TeamMsgType.Normal;
	private int 		mStatus = 0; // 0为默认，1为删除
	private boolean 	showMsgTime;
	/**
	 * Created on first call to getGroupChatMessage or set from outside; neither this field nor
	 * mStatus is written by buildJson, so both are lost in a JSON round trip.
	 */
	private IMGroupChatMessage	mGroupChatMessage;
	public	IMTeamMsg() {}
	
	@Override
	public void removeFileCallback() {
	}
	
	@Override
	public String buildJson() throws JSONException {
		JSONObject jsonData	= new JSONObject();
		
		/** IMBaseMsg*/
		jsonData.put("mIsRecv", 			isRecv());
		jsonData.put("mFromCustomUserID",	getFromCustomUserID());
		jsonData.put("mClientSendTime", 	getClientSendTime());
		jsonData.put("mServerSendTime", 	getServerSendTime());
		jsonData.put("mContent", 			getContent());
		jsonData.put("mMsgID", 				getMsgID());
		
		/** IMTeamMsg*/
		jsonData.put("mTeamID", 			getTeamID());
		jsonData.put("mTeamMsgType", 		getTeamMsgType().name());
		jsonData.put("showMsgTime", 		isShowMsgTime());
		return jsonData.toString();
	}

	@Override
	public void parseJson(JSONObject jsonObject) throws JSONException {
	    if(jsonObject == null)
	    {
	        return;
	    }
	    
    	/** IMBaseMsg*/
	    if(jsonObject.has("mIsRecv"))
	    {
	    	setIsRecv(jsonObject.getBoolean("mIsRecv"));
	    }
		if(jsonObject.has("mFromCustomUserID"))
	    {
			setFromCustomUserID(jsonObject.getString("mFromCustomUserID"));
	    }
		if(jsonObject.has("mClientSendTime"))
	    {
			setClientSendTime(jsonObject.getLong("mClientSendTime"));
	    }
		if(jsonObject.has("mServerSendTime"))
	    {
			setServerSendTime(jsonObject.getLong("mServerSendTime"));
	    }
		if(jsonObject.has("mContent"))
	    {
			setContent(jsonObject.getString("mContent"));
	    }
		if(jsonObject.has("mMsgID"))
	    {
			setMsgID(jsonObject.getLong("mMsgID"));
	    }
		
    	/** IMTeamMsg*/
		if(jsonObject.has("mTeamID"))
	    {
			setTeamID(jsonObject.getLong("mTeamID"));
	    }
		if(jsonObject.has("mTeamMsgType"))
	    {
			setTeamMsgType(TeamMsgType.valueOf(jsonObject.getString("mTeamMsgType")));
	    }
		if(jsonObject.has("showMsgTime"))
	    {
			setShowMsgTime(jsonObject.getBoolean("showMsgTime"));
	    }
	}
	
	@Override
	public String getSendStatusChangedNotificationKey()
	{
		// Built from the client send time rather than the message ID so the key stays the same
		// before and after the server assigns an ID; team 42 sent at 1000 gives "42_team_1000".
		return 	mTeamID + "_team_" + getClientSendTime();
	}
	
	@Override
	public String[] getEncryptedDirectory() {
		
		// The parts are a fixed prefix, the encoded own UID and the MD5 of the team ID as text.
		String[] aryDirectory = new String[3];
		aryDirectory[0] = "ITM";
		aryDirectory[1] = DTTool.getEncodedString(IMUsersMgr.getInstance().getMySelfUID());
		aryDirectory[2] = DTTool.getMD5String(getTeamID() + "");
		return aryDirectory;
	}
	
	@Override
	public String[] getDirectory() {
		
		String[] aryDirectory = new String[3];
		aryDirectory[0] = "IMTeamMsg";
		aryDirectory[1] = IMUsersMgr.getInstance().getMySelfUID() + "";
		aryDirectory[2] = 	getTeamID() + "";
		return aryDirectory;
	}
	
	@Override
	public String getEncryptedFileName()
	{
		// A received message with no ID has no name; a sent one without an ID falls back to its
		// client send time.
		if(isRecv())
		{
			if(getMsgID() == 0)
			{
				return null;
			}
			return "R_" + DTTool.getEncodedString(getMsgID());
		}
		else
		{
			if(getMsgID() == 0)
			{
				return DTTool.getEncodedString(getClientSendTime());
			}
			return "S_" + DTTool.getEncodedString(getMsgID());
		}
	}
	
	@Override
	public String getFileName()
	{
		// With message ID 7, a received message gives "R_7" and a sent one "S_7"; an unsent
		// message at client time 1000 gives "1000".
		if(isRecv())
		{
			if(getMsgID() == 0)
			{
				return null;
			}
			return "R_" + getMsgID();
		}
		else
		{
			if(getMsgID() == 0)
			{
				return "" + getClientSendTime();
			}
			return "S_" + getMsgID();
		}
	}
	
	/**
	 * Every failed check logs and returns, leaving the fields already set in place, and a
	 * JSONException is caught here, not passed on; mStatus is reset to 0 only after all checks
	 * pass.
	 */
	public void	setRecvJSON(JSONObject serverJsonObject)
	{
		try
		{
			DTLog.d("==IMTeamMsg init serverJsonObject=" + serverJsonObject);
			setIsRecv(true);
			setServerSendTime(serverJsonObject.getLong("sendtime"));
			setContent(serverJsonObject.getString("msgcontent"));
			setMsgID(serverJsonObject.getLong("msgid"));
			// fromInt returns null for an unknown code; such a message stops here, before its team ID
			// and sender are set, and keeps the type it had.
			TeamMsgType teamMsgType = TeamMsgType.fromInt(serverJsonObject.getInt("msgtype"));
			if(teamMsgType == null)
			{
				DTLog.e("teamMsgType == null");
				return;
			}
			setTeamMsgType(teamMsgType);
			setTeamID(serverJsonObject.getLong("toteamid"));
			if(getTeamID() == 0)
			{
				DTLog.e("mTeamID == 0");
				return;
			}
			
			long fromUID = serverJsonObject.getLong("fromuid");
			if(fromUID == 0)
			{
				DTLog.e("fromUID == 0");
				return;
			}
			// Maps the numeric sender UID to a custom user ID before its format is checked.
			setFromCustomUserID(IMUsersMgr.getInstance().getCustomUserID(fromUID));
			if( ! IMParamJudge.isCustomUserIDLegal(getFromCustomUserID()))
			{
				DTLog.e("!IMParamJudge.isCustomUserIDLegal(mFromCustomUserID)" + ",mFromCustomUserID=" + getFromCustomUserID());
				return;
			}
			this.mStatus = 0;
		}catch(JSONException e)
		{
			e.printStackTrace();
			DTLog.e("serverJsonObject.get error! serverJsonObject=" + serverJsonObject);
			return;
		}
	}
	
	public IMGroupChatMessage getGroupChatMessage() {
		if (mGroupChatMessage != null) {
			return mGroupChatMessage;
		}
		mGroupChatMessage = new IMGroupChatMessage(this);
		return mGroupChatMessage;
	}
	
	public long getTeamID() {
		return mTeamID;
	}
	public void setTeamID(long mTeamID) {
		this.mTeamID = mTeamID;
	}

	public TeamMsgType getTeamMsgType() {
		return mTeamMsgType;
	}
	public void setTeamMsgType(TeamMsgType mTeamMsgType) {
		this.mTeamMsgType = mTeamMsgType;
	}
	public int getStatus() {
		return mStatus;
	}
	public void setStatus(int mStatus) {
		this.mStatus = mStatus;
	}
	public void setGroupChatMessage(IMGroupChatMessage message) {
		mGroupChatMessage = message;
	}
	
	public boolean isShowMsgTime() {
		return showMsgTime;
	}
	public void setShowMsgTime(boolean showMsgTime) {
		this.showMsgTime = showMsgTime;
	}
	
	/**
	 * The codes are not contiguous, and Video (20) is declared before 10–14, so lookup goes
	 * through the map, not ordinal().
	 */
	public enum TeamMsgType
	{
		Normal(0), 
		Unit(1), 
		Audio(2), 
		Photo(3), 
		NormalFileText(4), 
		System(9), 
		Video(20),
		IMSDKGroupInfoUpdate(10), 
		IMSDKGroupNewUser(11), 
		IMSDKGroupUserRemoved(12), 
		IMSDKGroupDeleted(13), 
		IMSDKGroupQuit(14), 
		Custom(100), 
		CustomFileText(104);
		
		private final int value;
		private TeamMsgType(int value) {
			this.value = value;
		}
		
		public int getValue()
		{
			return this.value;
		}
		
		/**
		 * Filled once when the enum class initializes, after all constants exist, keyed by code.
		 */
		private static final SparseArray<TeamMsgType> sValuesArray = new SparseArray<TeamMsgType>();
		static {
			for (TeamMsgType e : TeamMsgType.values()) {
				sValuesArray.put(e.value, e);
			}
		}
		
		/** * 方法: 用整形换取枚举类型对象 */
		public static TeamMsgType fromInt(int aValue) {
			TeamMsgType e = sValuesArray.get(aValue);
			if (e == null) {
				DTLog.e("type == null");
				return null;
			}
			return e;
		}
	}
}
