/*
 * Plain data holder for one team's fields, each reached only through a getter and setter with no
 * checks or conversion.
 */
package am.imsdk.action.team;

import java.util.ArrayList;

public class IMOTeamInfo
{	

	private long uid;
	private long teamid;
	private int teamtype;
	private String teamname;
	// 最大群人数
	private int maxcount;
	// 收推送消息设置
	private int recvpushmsg;
	private String coreinfo;
	private String exinfo;

	/**
	 * The setter stores the caller's list itself and the getter returns that same reference, so
	 * changes made through either side are shared. It stays null until set.
	 */
	private ArrayList<Long> uidlist;
	
	
	
	public long getUid()
	{
		return uid;
	}
	
	
	public void setUid(long uid)
	{
		this.uid = uid;
	}


	public long getTeamid()
	{
		return teamid;
	}
	public void setTeamid(long teamid)
	{
		this.teamid = teamid;
	}
	public int getTeamtype()
	{
		return teamtype;
	}
	public void setTeamtype(int teamtype)
	{
		this.teamtype = teamtype;
	}
	public String getTeamname()
	{
		return teamname;
	}
	public void setTeamname(String teamname)
	{
		this.teamname = teamname;
	}
	public int getMaxcount()
	{
		return maxcount;
	}
	public void setMaxcount(int maxcount)
	{
		this.maxcount = maxcount;
	}
	public int getRecvpushmsg()
	{
		return recvpushmsg;
	}
	public void setRecvpushmsg(int recvpushmsg)
	{
		this.recvpushmsg = recvpushmsg;
	}
	public String getCoreinfo()
	{
		return coreinfo;
	}
	public void setCoreinfo(String coreinfo)
	{
		this.coreinfo = coreinfo;
	}
	public String getExinfo()
	{
		return exinfo;
	}
	public void setExinfo(String exinfo)
	{
		this.exinfo = exinfo;
	}
	public ArrayList<Long> getUidlist()
	{
		return uidlist;
	}
	public void setUidlist(ArrayList<Long> uidlist)
	{
		this.uidlist = uidlist;
	}

	
}
