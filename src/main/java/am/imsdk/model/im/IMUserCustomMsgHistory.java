/*
 * Reuses the chat history's key handling but saves under its own file name in the same per-contact
 * directory, so chat and custom histories for one contact sit side by side.
 */
package am.imsdk.model.im;

import am.imsdk.t.DTTool;

/**
 * Message history of custom messages with one opposite user.
 */
public final class IMUserCustomMsgHistory extends IMUserChatMsgHistory {
	@Override
	public String[] getEncryptedDirectory() {
		return new String[]{"IUM", DTTool.getEncodedString(getUID()), DTTool.getMD5String(getOppositeCustomUserID())};
	}
	
	@Override
	public String[] getDirectory() {
		return new String[]{"IMUserMsg", getUID() + "", getOppositeCustomUserID()};
	}
	
	@Override
	public String getEncryptedFileName() {
		return "IUCUMH";
	}
	
	@Override
	public String getFileName() {
		return "IMUserCustomMsgHistory";
	}
}
