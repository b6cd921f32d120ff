/*
 * Caches team info objects by team ID, loading each from its file on first request, and builds the
 * public IMGroupInfo from them. The cache is shared by every user and never evicts.
 */
package am.imsdk.model.teaminfo;

import am.imsdk.t.DTLog;

import imsdk.data.group.IMGroupInfo;

import java.util.ArrayList;

/**
 * 群管理器. Teams are kept for every user alike, in memory and one file per team.
 */
public final class IMTeamsMgr
{
	/**所有已读取的群资料*/
	private ArrayList<IMPrivateTeamInfo> mAryPrivateTeamInfos = new ArrayList<IMPrivateTeamInfo>();
	
	/**
	 * volatile for the double-checked locking in getInstance.
	 */
	private static volatile IMTeamsMgr sSingleton;
	
	public static IMTeamsMgr getInstance()
	{
		if (sSingleton == null)
		{
			synchronized (IMTeamsMgr.class)
			{
				if (sSingleton == null)
				{
					sSingleton = new IMTeamsMgr();
				}
			}
		}
		
		return sSingleton;
	}
	
	/**
	 * 获取群资料 </br></br>
	 * 先从内存获取, 内存没有就从文件读取
	 * @param teamID 群ID
	 * @return {@link IMPrivateTeamInfo} teamID 为 0 时返回 null
	 */
	public synchronized IMPrivateTeamInfo getTeamInfo(long teamID)
	{
		// 0 is rejected before the cache is searched, so no object with team ID 0 is ever created
		// here.
		if (teamID == 0)
		{
			DTLog.w("teamID == 0");
			return null;
		}
		
		/* 先从内存获取 */
		for (final IMPrivateTeamInfo teamInfo : mAryPrivateTeamInfos)
		{
			// Linear search over every team loaded so far.
			if (teamInfo.getTeamID() == teamID)
			{
				return teamInfo;
			}
		}
		
		/* 如果内存没有，就从文件获取. The ID is set first, since the file name depends on it. */
		final IMPrivateTeamInfo teamInfo = new IMPrivateTeamInfo();
		teamInfo.setTeamID(teamID);
		// The read result is not checked, so a team with no file is still cached with only its ID
		// set.
		teamInfo.readFromFile();
		mAryPrivateTeamInfos.add(teamInfo);
		
		return teamInfo;
	}
	
	/**
	 * 获取群的公开资料
	 * @param teamID 群ID
	 * @return {@link IMGroupInfo} teamID 为 0 时返回 null
	 */
	public IMGroupInfo getGroupInfo(long teamID)
	{
		// Not synchronized itself; the lock is taken inside getTeamInfo.
		IMPrivateTeamInfo teamInfo = getTeamInfo(teamID);
		if (teamInfo == null)
		{
			return null;
		}
		
		// A new IMGroupInfo is built on every call from the cached team info.
		return new IMGroupInfo(teamInfo);
	}
}
