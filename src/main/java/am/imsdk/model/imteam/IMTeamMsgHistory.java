/*
 * Per-user, per-team message list stored as string keys in newest-first order. Each key encodes
 * where a message lives: "R_" plus msgID for received, "S_" plus msgID for sent, and a bare
 * clientSendTime for unsent. getTeamMsg decodes a key and fetches the message from IMTeamMsgsMgr
 * for this team. buildJson and parseJson persist the IDs, unread count and keys. Subclasses supply
 * the storage paths.
 */
package am.imsdk.model.imteam;

import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.model.amimteam.IMTeamMsgsMgr;
import am.imsdk.model.base.BaseFileModel;
import am.imsdk.t.DTLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群消息记录，每条记录是一条TeamMsg（已发送成功，接收到的，未发送的）
 *
 */
public class IMTeamMsgHistory extends BaseFileModel
{
	/**
	 * 接收到了新的群消息，放入本地
	 */
	public void insertRecvTeamMsg(long msgID)
	{
		// Index 0 is the newest entry, so inserts go to the front.
		mAryTeamMsgKeys.add(0, "R_" + msgID);
	}
	
	/**
	 * 待发送的群消息，放入本地
	 */
	public void insertUnsentTeamMsg(long clientSendTime)
	{
		mAryTeamMsgKeys.add(0, clientSendTime + "");
	}
	
	/**
	 * 发送成功后，把处于待发送状态的消息变成已发送状态
	 */
	public void replaceUnsentTeamMsgToSent(IMTeamMsg teamMsg)
	{
		// A zero send time cannot match an unsent key, and a zero msgID would produce an "S_0" key
		// that getTeamMsg rejects.
		if (teamMsg.getClientSendTime() == 0)
		{
			DTLog.e("teamMsg.mClientSendTime == 0");
			return;
		}
		
		if (teamMsg.getMsgID() == 0)
		{
			DTLog.e("teamMsg.mMsgID == 0");
			return;
		}
		
		// Walks from the oldest entry to the newest and skips sent and received keys. It swaps the
		// matching unsent key in place so the message keeps its position. Example: [R_9, 1000,
		// S_3] with send time 1000 and msgID 12 becomes [R_9, S_12, S_3]. With no match, "S_12" is
		// put at the front.
		for (int i = mAryTeamMsgKeys.size() - 1; i >= 0; i --)
		{
			String key = mAryTeamMsgKeys.get(i);
			if (key.startsWith("R_") || key.startsWith("S_"))
			{
				continue;
			}
			
			if (Long.parseLong(key) == teamMsg.getClientSendTime())
			{
				mAryTeamMsgKeys.remove(i);
				mAryTeamMsgKeys.add(i, "S_" + teamMsg.getMsgID());
				return;
			}
		}

		//未找到待发送记录，直接插入已发送记录
		mAryTeamMsgKeys.add(0, "S_" + teamMsg.getMsgID());
	}
	
	/**
	 * 发送成功后，把处于待发送状态的消息变成已发送状态
	 */
	public void replaceUnsentTeamMsgToSent(long clientSendTime, long msgID)
	{
		// Same in-place swap as the IMTeamMsg overload, but without its zero checks.
		for (int i = mAryTeamMsgKeys.size() - 1; i >= 0; i --)
		{
			String key = mAryTeamMsgKeys.get(i);
			if (key.startsWith("R_") || key.startsWith("S_"))
			{
				continue;
			}
			
			if (Long.parseLong(key) == clientSendTime)
			{
				mAryTeamMsgKeys.remove(i);
				mAryTeamMsgKeys.add(i, "S_" + msgID);
				return;
			}
		}
		
		//未找到待发送记录，直接插入已发送记录
		mAryTeamMsgKeys.add(0, "S_" + msgID);
	}
	
	public IMTeamMsg getTeamMsg(int index)
	{
		// Out-of-range indexes from the top end return null after logging.
		if (index >= mAryTeamMsgKeys.size())
		{
			DTLog.e("index >= mAryTeamMsgKeys.size()");
			return null;
		}
		
		String key = String.valueOf(mAryTeamMsgKeys.get(index));
		if (key.startsWith("R_"))
		{
			key = key.substring(2);
			long msgID = Long.parseLong(key);
			if (msgID == 0)
			{
				DTLog.e("msgID == 0");
				return null;
			}
			
			return IMTeamMsgsMgr.getInstance().getRecvTeamMsg(mTeamID, msgID);
		}
		else if (key.startsWith("S_"))
		{
			key = key.substring(2);
			long msgID = Long.parseLong(key);
			if (msgID == 0)
			{
				DTLog.e("msgID == 0");
				return null;
			}
			
			return IMTeamMsgsMgr.getInstance().getSentTeamMsg(mTeamID, msgID);
		}
		else
		{
			// A key with neither prefix must be a decimal send time; anything else makes
			// Long.parseLong throw NumberFormatException.
			long clientSendTime = Long.parseLong(key);
			if (clientSendTime == 0)
			{
				DTLog.e("clientSendTime == 0");
				return null;
			}
			
			return IMTeamMsgsMgr.getInstance().getUnsentTeamMsg(mTeamID, clientSendTime);
		}
	}
	
	/**
	 * 群新消息通知key
	 */
	public String getNewMsgNotificationKey()
	{
		// Team 0 yields an empty key instead of a per-team one.
		if (mTeamID == 0)
		{
			DTLog.e("mTeamID == 0");
			return "";
		}
		
		return "newTeamMsgNotificationKey:" + mTeamID;
	}
	
	public int getCount()
	{
		return mAryTeamMsgKeys.size();
	}
	
	/**
	 * Rebuilds the key the same way the insert methods do and returns its position, or -1 if
	 * absent. A message that is not received and has msgID 0 is looked up by its client send time.
	 */
	public int getIndex(IMTeamMsg teamMsg)
	{
		if (teamMsg.isRecv()) //接收到的群消息
		{
			return mAryTeamMsgKeys.indexOf("R_" + teamMsg.getMsgID());
		}
		
		//存入本地的消息
		if (teamMsg.getMsgID() != 0) //已发送成功的群消息
		{
			return mAryTeamMsgKeys.indexOf("S_" + teamMsg.getMsgID());
		}
		else  //未发送的群消息
		{
			return mAryTeamMsgKeys.indexOf(teamMsg.getClientSendTime() + "");
		}
	}
	
	/**
	 * Null path parts here; the chat and custom subclasses provide real directories and file
	 * names.
	 */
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
		return null;
	}

	@Override
	public String getFileName()
	{
		return null;
	}

	@Override
	public String buildJson() throws JSONException
	{
		JSONObject jsonObject = new JSONObject();
		
		jsonObject.put("mUID", mUID);
		jsonObject.put("mTeamID", mTeamID);
		jsonObject.put("mUnreadMessageCount", mUnreadMessageCount);
		// The keys are written as a JSON string array in list order, so the newest-first order
		// survives a save and reload.
		jsonObject.put("mAryTeamMsgKeys", new JSONArray(mAryTeamMsgKeys));
		
		return jsonObject.toString();
	}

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
		
		if (jsonb.has("mTeamID"))
		{
			mTeamID = jsonb.getLong("mTeamID");
		}
		
		if (jsonb.has("mUnreadMessageCount"))
		{
			mUnreadMessageCount = jsonb.getLong("mUnreadMessageCount");
		}
		
		if (jsonb.has("mAryTeamMsgKeys")) //未发送、已发送、接受的消息key
		{
			JSONArray jsobArr = jsonb.getJSONArray("mAryTeamMsgKeys");
			// A missing or empty array leaves the current keys untouched rather than clearing
			// them.
			if (jsobArr != null && jsobArr.length() > 0)
			{
				mAryTeamMsgKeys.clear();
				for (int i = 0; i < jsobArr.length(); i ++)
				{
					mAryTeamMsgKeys.add(jsobArr.getString(i));
				}
			}
		}
	}

	@Override
	public void removeFileCallback()
	{
		// Resets only the message keys and unread count; the user and team IDs stay set.
		mAryTeamMsgKeys.clear();
		mUnreadMessageCount = 0;
	}
	
	/**
	 * 用户id
	 */
	private long mUID;
	
	/**
	 * 群组id
	 */
	private long mTeamID;
	
	/**
	 * 群消息的未读消息数
	 */
	private long mUnreadMessageCount;
	
	/**
	 * 本地的群消息key（待发送、已发送、接收到的）
	 */
	private ArrayList<String> mAryTeamMsgKeys = new ArrayList<String>();
	
	public long getUID()
	{
		return mUID;
	}

	public void setUID(long mUID)
	{
		this.mUID = mUID;
	}

	public long getTeamID()
	{
		return mTeamID;
	}

	public void setTeamID(long mTeamID)
	{
		this.mTeamID = mTeamID;
	}

	public long getUnreadMessageCount()
	{
		return mUnreadMessageCount;
	}

	public void setUnreadMessageCount(long mUnreadMessageCount)
	{
		this.mUnreadMessageCount = mUnreadMessageCount;
	}

	/**
	 * Returns the live list, so changes made by the caller change this history directly.
	 */
	public ArrayList<String> getAryTeamMsgKeys()
	{
		return mAryTeamMsgKeys;
	}
}
