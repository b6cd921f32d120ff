/*
 * Process-wide singleton that caches one chat history and one custom history object per team. It
 * creates each one on first request and loads it from its file. Each lookup first checks that
 * cached entries belong to the current user, so the cache is tied to one signed-in account until
 * newInstance replaces the singleton.
 */
package am.imsdk.model.imteam;

import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;

import java.util.ArrayList;

/**
 * 群消息记录
 */
public final class IMTeamMsgHistoriesMgr
{
	public IMTeamChatMsgHistory getTeamChatMsgHistoryByGroupID(String groupID)
	{
		// groupID must be a decimal long; Long.parseLong throws NumberFormatException on null or
		// non-numeric input.
		return getTeamChatMsgHistory(Long.parseLong(groupID));
	}
	
	/**
	 * Scans the cache in insertion order. The user check runs before the team match, so any
	 * earlier cached entry owned by a different user makes the method log and return null, even if
	 * the wanted team is later in the list. On a miss it creates a history, sets the team, loads
	 * it from file and caches it.
	 */
	public IMTeamChatMsgHistory getTeamChatMsgHistory(long teamID)
	{
		for (IMTeamChatMsgHistory history : mAryTeamChatMsgHistories)
		{
			if (history.getUID() != IMUsersMgr.getInstance().getMySelfUID())
			{
				DTLog.e("history.mUID != IMUsersMgr.getInstance().getMySelfUID(),"
						+ "history.mUID=" + history.getUID() 
						+ " IMUsersMgr.getInstance().getMySelfUID()=" + IMUsersMgr.getInstance().getMySelfUID());
				return null;
			}
			
			if (history.getTeamID() == teamID)
			{
				return history;
			}
		}
		
		IMTeamChatMsgHistory result = new IMTeamChatMsgHistory();
		result.setTeamID(teamID);
		result.readFromFile();
		mAryTeamChatMsgHistories.add(result);
		return result;
	}
	
	/**
	 * Forces a reload from file for the team and drops the cached object, so in-memory changes to
	 * the old object that were never saved are not carried over. The break right after remove
	 * stops the for-each loop from advancing its iterator over the changed list.
	 */
	public IMTeamChatMsgHistory getNewTeamChatMsgHistory(long teamID)
	{
		for (IMTeamChatMsgHistory history : mAryTeamChatMsgHistories)
		{
			if (history.getUID() != IMUsersMgr.getInstance().getMySelfUID())
			{
				DTLog.e("history.mUID != IMUsersMgr.getInstance().getMySelfUID(),"
						+ "history.mUID=" + history.getUID() 
						+ " IMUsersMgr.getInstance().getMySelfUID()=" + IMUsersMgr.getInstance().getMySelfUID());
				return null;
			}
			
			if (history.getTeamID() == teamID)
			{
				//删除旧记录并重新加载
				mAryTeamChatMsgHistories.remove(history);
				break;
			}
		}
		
		IMTeamChatMsgHistory result = new IMTeamChatMsgHistory();
		result.setTeamID(teamID);
		result.readFromFile();
		mAryTeamChatMsgHistories.add(result);
		return result;
	}
	
	/**
	 * Works the same way as getTeamChatMsgHistory, including the null return on a foreign-user
	 * entry, but uses the custom-message cache.
	 */
	public IMTeamCustomMsgHistory getTeamCustomMsgHistory(long teamID)
	{
		for (IMTeamCustomMsgHistory history : mAryTeamCustomMsgHistories)
		{
			if (history.getUID() != IMUsersMgr.getInstance().getMySelfUID())
			{
				DTLog.e("history.mUID != IMUsersMgr.getInstance().getMySelfUID(), "
						+ "history.mUID=" + history.getUID() 
						+ " IMUsersMgr.getInstance().getMySelfUID()=" + IMUsersMgr.getInstance().getMySelfUID());
				return null;
			}
			
			if (history.getTeamID() == teamID)
			{
				return history;
			}
		}
		
		IMTeamCustomMsgHistory result = new IMTeamCustomMsgHistory();
		result.setTeamID(teamID);
		result.readFromFile();
		mAryTeamCustomMsgHistories.add(result);
		return result;
	}
	
	/**
	 * Each list holds at most one object per team when it is filled only through the getters
	 * above. Different team IDs add entries that are never evicted.
	 */
	private ArrayList<IMTeamChatMsgHistory> mAryTeamChatMsgHistories = new ArrayList<IMTeamChatMsgHistory>();
	private ArrayList<IMTeamCustomMsgHistory> mAryTeamCustomMsgHistories = new ArrayList<IMTeamCustomMsgHistory>();
	
	private static volatile IMTeamMsgHistoriesMgr sSingleton; // volatile保证同步
	private IMTeamMsgHistoriesMgr()
	{
		
	}

	public static IMTeamMsgHistoriesMgr getInstance()
	{
		// Double-checked locking: the volatile field makes the object built inside the lock
		// visible to threads that take the unlocked fast path.
		if(sSingleton == null)
		{
			synchronized(IMTeamMsgHistoriesMgr.class) 
			{
				if(sSingleton == null)
					sSingleton = new IMTeamMsgHistoriesMgr();
			}
		}
		return sSingleton;
	}
	
	/**
	 * Replaces the singleton unconditionally, for example on an account switch, so both caches
	 * start empty. Code that kept the old reference still sees the old caches.
	 */
	public static void newInstance()
	{
		synchronized(IMTeamMsgHistoriesMgr.class) 
		{
			sSingleton = new IMTeamMsgHistoriesMgr();
		}
	}
}
