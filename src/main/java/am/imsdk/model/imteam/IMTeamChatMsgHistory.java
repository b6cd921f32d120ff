/*
 * Holds the signed-in user's group chat message history for one team. The constructor stamps the
 * current user's ID. The overrides build the storage directory from that user ID and the team ID,
 * in encoded or plain form, under a fixed file name.
 */
package am.imsdk.model.imteam;

import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTTool;

/**
 * 群聊消息记录
 */
public final class IMTeamChatMsgHistory extends IMTeamMsgHistory
{
	public IMTeamChatMsgHistory()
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
		// Appending "" turns each long into its decimal text, so user 7 and team 42 give the
		// segments IMTeamMsg, 7, 42.
		return new String[] { "IMTeamMsg", getUID() + "", getTeamID() + "" };
	}
	
	@Override
	public String getEncryptedFileName()
	{
		return "ITCMH";
	}

	@Override
	public String getFileName()
	{
		return "IMTeamChatMsgHistory";
	}
}
