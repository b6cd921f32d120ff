/*
 * Plain data holder whose two public fields are set and read directly.
 */
package imsdk.data;

/**
 * 系统消息: a text the server sends to this user, with the server's send time in seconds.
 */
public final class IMSystemMessage {
	public long mServerSendTime;
	public String mContent;
}
