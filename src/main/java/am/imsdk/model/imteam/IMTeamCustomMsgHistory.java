/*
 * Holds the signed-in user's group custom message history for one team. It uses the same
 * directories as the chat history. Only the file names differ, so both files sit side by side in
 * each team's folder.
 */
package am.imsdk.model.imteam;

import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTTool;

/**
 * 群自定义消息记录
 */
public final class IMTeamCustomMsgHistory extends IMTeamMsgHistory
{
	public IMTeamCustomMsgHistory()
	{
		setUID(IMUsersMgr.getInstance().getMySelfUID());
	}
	
	@Override
	public String[] getEncryptedDirectory()
	{
		return new String[] { "ITM", DTTool.getEncodedString(getUID()), DTTool.getEncodedString(getTeamID()) };
	}

	@Override
	public String[] getDirectory()
	{
		return new String[] { "IMTeamMsg", getUID() + "", getTeamID() + "" };
	}
	
	@Override
	public String getEncryptedFileName()
	{
		return "ITCUMH";
	}

	@Override
	public String getFileName()
	{
		return "IMTeamCustomMsgHistory";
	}
}
