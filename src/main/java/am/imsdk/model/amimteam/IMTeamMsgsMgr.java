/*
 * Caches the current user's team messages in three inherited maps: unsent messages keyed by client
 * send time, and sent and received messages keyed by "teamID_msgID". Each getter first requires
 * mUID to be non-zero and equal to the current user's UID. It then returns the cached message, or
 * builds one with the fields that name its file, loads it with readFromFile and caches it.
 * moveUnsentTeamMsgToBeSent re-keys a message once the server has given it an ID. newInstance
 * swaps in an empty manager.
 */
package am.imsdk.model.amimteam;

import am.imsdk.model.ambase.IMBaseMsgsMgr;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;

import imsdk.data.IMMyself;

import org.json.JSONException;
import org.json.JSONObject;

public final class IMTeamMsgsMgr extends IMBaseMsgsMgr
{
	/**
	 * volatile so the double-checked locking in getInstance sees a fully built instance.
	 */
	private static volatile IMTeamMsgsMgr sSingleton = null;

	/**
	 * The key is the client send time alone, so a cached hit is returned whatever teamID is
	 * passed; teamID is applied only to a newly built message.
	 */
	public IMTeamMsg getUnsentTeamMsg(long teamID, long clientSendTime)
	{
		if(mUID == 0)
		{
			DTLog.e("mUID == 0");
			return null;
		}
		if(mUID != IMUsersMgr.getInstance().getMySelfUID())
		{
			DTLog.e("mUID != IMUsersMgr.getInstance().getMySelfUID(),mUID=" + mUID + " IMUsersMgr.getInstance().getMySelfUID()=" + IMUsersMgr.getInstance().getMySelfUID());
			return null;
		}
		if(teamID == 0)
		{
			DTLog.e("teamID == 0");
			return null;
		}
		
		String key = "" + clientSendTime;
		IMTeamMsg teamMsg = (IMTeamMsg) mMapBaseMsgsUnsent.get(key);
		if(teamMsg != null)
		{
			return teamMsg;
		}
		
		teamMsg = new IMTeamMsg();
		teamMsg.setFromCustomUserID(IMMyself.getCustomUserID());
		teamMsg.setTeamID(teamID);
		teamMsg.setClientSendTime(clientSendTime);
		// Team ID and client send time must be set before this call because they make up the
		// directory and, with no message ID, the file name.
		teamMsg.readFromFile();
		
		mMapBaseMsgsUnsent.put(key, teamMsg);
		
		return teamMsg;
	}
	
	public IMTeamMsg getSentTeamMsg(long teamID, long msgID)
	{
		if(mUID == 0)
		{
			DTLog.e("mUID == 0");
			return null;
		}
		if(mUID != IMUsersMgr.getInstance().getMySelfUID())
		{
			DTLog.e("mUID != IMUsersMgr.getInstance().getMySelfUID()");
			return null;
		}
		if(teamID == 0)
		{
			DTLog.e("teamID == 0");
			return null;
		}
		if(msgID == 0)
		{
			DTLog.e("msgID == 0");
			return null;
		}
		
		// Team 42 and message 7 give the key "42_7", the same form the received map uses.
		String key = teamID + "_" + msgID;
		IMTeamMsg teamMsg = (IMTeamMsg) mMapBaseMsgsSent.get(key);
		if(teamMsg != null)
		{
			return teamMsg;
		}
		
		teamMsg = new IMTeamMsg();
		teamMsg.setFromCustomUserID(IMMyself.getCustomUserID());
		teamMsg.setTeamID(teamID);
		teamMsg.setMsgID(msgID);
		teamMsg.readFromFile();
		
		mMapBaseMsgsSent.put(key, teamMsg);
		
		return teamMsg;
	}
	
	public IMTeamMsg getRecvTeamMsg(long teamID, long msgID)
	{
		if(mUID == 0)
		{
			DTLog.e("mUID == 0");
			return null;
		}
		
		if(mUID != IMUsersMgr.getInstance().getMySelfUID())
		{
			DTLog.e("mUID != IMUsersMgr.getInstance().getMySelfUID()" + " mUID=" + mUID + " IMUsersMgr.getInstance().getMySelfUID()=" + IMUsersMgr.getInstance().getMySelfUID());
			return null;
		}
		if(teamID == 0)
		{
			DTLog.e("teamID == 0");
			return null;
		}
	
		if(msgID == 0)
		{
			DTLog.e("msgID == 0");
			return null;
		}
		
		String key = teamID + "_" + msgID;
		IMTeamMsg teamMsg = (IMTeamMsg) mMapBaseMsgsRecv.get(key);
		if(teamMsg != null)
		{
			return teamMsg;
		}
		
		teamMsg = new IMTeamMsg();
		teamMsg.setTeamID(teamID);
		teamMsg.setMsgID(msgID);
		// Must precede readFromFile so getFileName picks the "R_" name.
		teamMsg.setIsRecv(true);
		teamMsg.readFromFile();
		
		mMapBaseMsgsRecv.put(key, teamMsg);
		
		return teamMsg;
	}
	
	/**
	 * The key is read first so a cached message is returned without parsing again; a new message
	 * is cached even if setRecvJSON returned early and left it partly filled.
	 */
	public IMTeamMsg getRecvTeamMsg(JSONObject jsonObject)
	{
		if(mUID == 0)
		{
			DTLog.e("mUID == 0");
			return null;
		}
		if(mUID != IMUsersMgr.getInstance().getMySelfUID())
		{
			DTLog.e("mUID != IMUsersMgr.getInstance().getMySelfUID(),mUID=" + mUID + " IMUsersMgr.getInstance().getMySelfUID()=" + IMUsersMgr.getInstance().getMySelfUID());
			return null;
		}
	
		if(jsonObject == null)
		{
			DTLog.e("jsonObject == null");
			return null;
		}
		if( ! (jsonObject instanceof JSONObject))
		{
			DTLog.e("!(jsonObject instanceof JSONObject)");
			return null;
		}
		
		long teamID = 0;
		long msgID = 0;
		try
		{
			teamID = jsonObject.getLong("toteamid");
			msgID = jsonObject.getLong("msgid");
		}catch(JSONException e)
		{
			e.printStackTrace();
			DTLog.e("jsonObject.get JSONException, jsonObject=" + jsonObject);
			return null;
		}
		if(teamID == 0)
		{
			DTLog.e("teamID == 0");
			return null;
		}
		if(msgID == 0)
		{
			DTLog.e("msgID == 0");
			return null;
		}
		
		IMTeamMsg teamMsg = null;
		String key = teamID + "_" + msgID;
		teamMsg = (IMTeamMsg) mMapBaseMsgsRecv.get(key);
		if(teamMsg != null)
		{
			return teamMsg;
		}
		
		teamMsg = new IMTeamMsg();
		teamMsg.setRecvJSON(jsonObject);
		
		mMapBaseMsgsRecv.put(key, teamMsg);
		
		return teamMsg;
	}
	
	public void moveUnsentTeamMsgToBeSent(IMTeamMsg teamMsg)
	{
		if(mUID == 0)
		{
			DTLog.e("mUID == 0");
			return;
		}
		if(mUID != IMUsersMgr.getInstance().getMySelfUID())
		{
			DTLog.e("mUID != IMUsersMgr.getInstance().getMySelfUID(), mUID=" + mUID + " IMUsersMgr.getInstance().getMySelfUID()=" + IMUsersMgr.getInstance().getMySelfUID());
			return;
		}
		
		if(teamMsg == null)
		{
			DTLog.e("teamMsg == null");
			return;
		}
		if(teamMsg.isRecv())
		{
			DTLog.e("teamMsg.mIsRecv");
			return;
		}
		
		if(teamMsg.getClientSendTime() == 0)
		{
			DTLog.e("teamMsg.mClientSendTime == 0");
			return;
		}
		if(teamMsg.getMsgID() == 0)
		{
			DTLog.e("teamMsg.mMsgID == 0");
			return;
		}
		if(teamMsg.getTeamID() == 0)
		{
			DTLog.e("teamMsg.mTeamID == 0");
			return;
		}
		
		// The message must already carry its server ID; the old key is kept in the unsent map but
		// mapped to null.
		String oldKey = "" + teamMsg.getClientSendTime();
		String newKey = teamMsg.getTeamID() + "_" + teamMsg.getMsgID();
		
		mMapBaseMsgsSent.put(newKey, teamMsg);
		mMapBaseMsgsUnsent.put(oldKey, null);
		return;
	}
	
	/**
	 * Locks only while no instance exists, then checks again inside the lock.
	 */
	public static IMTeamMsgsMgr getInstance()
	{
		if(sSingleton == null)
		{
	        synchronized (IMTeamMsgsMgr.class)
	        {
	            if(sSingleton == null)
	            {
	            	sSingleton = new	IMTeamMsgsMgr();
	            }
	        }			
		}
		
		return sSingleton;
	}
	
	/**
	 * Replaces the instance unconditionally, dropping every cached message; later getInstance
	 * calls return the new one.
	 */
	public static void newInstance()
	{
		synchronized (IMTeamMsgsMgr.class)
		{
			sSingleton = new IMTeamMsgsMgr();
		}
	}
}
