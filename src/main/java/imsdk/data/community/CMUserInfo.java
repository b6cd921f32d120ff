/*
 * Plain bean with a getter and setter per field and no validation: setters store null as given, so
 * unset strings read as null and an unset uid as 0.
 */
package imsdk.data.community;

/**
 * A community user: the creator of a topic or comment, or one who liked or disliked it. Only uid
 * comes from the community lists; the other fields are filled from the user's profile.
 */
public class CMUserInfo {
	private long uid;             //用户ＩＤ
	private String customUserID;  //用户的customUserID
	private String headPicture;   //头像图片的fileID
	private String nickname;      //昵称
	
	public long getUid() {
		return uid;
	}
	public void setUid(long uid) {
		// Nothing here ties uid to customUserID; a caller that changes one must keep the other
		// matching.
		this.uid = uid;
	}
	public String getCustomUserID() {
		return customUserID;
	}
	public void setCustomUserID(String customUserID) {
		this.customUserID = customUserID;
	}
	/**
	 * The file ID of the user's main photo, for IMCommunity.downloadImage. Null when the user
	 * has none.
	 */
	public String getHeadPicture() {
		return headPicture;
	}
	public void setHeadPicture(String headPicture) {
		this.headPicture = headPicture;
	}
	public String getNickname() {
		return nickname;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
}
