/*
 * Holds the data shared by user and team messages and reads typed values (file ID, audio duration,
 * group ID, operating user) out of a JSON object parsed from the content string. getExtraData
 * builds that object once through createExtraData and caches it. It parses mContent only for
 * audio, photo and file-text messages and for the group member add/remove notices; for every other
 * kind it stays an empty JSONObject. The typed getters first check the message kind with
 * instanceof on IMUserMsg or IMTeamMsg, then read the JSON key, and where the key is missing they
 * fall back to the raw content.
 */
package am.imsdk.model.ambase;

import am.imsdk.model.IMParamJudge;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.model.base.BaseFileModel;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class IMBaseMsg extends BaseFileModel{
	private boolean mIsRecv;
	private String mFromCustomUserID = "";
	private long mClientSendTime;
	private long mServerSendTime;
	private String mContent = "";
	private long mMsgID;
	/**
	 * Parsed view of mContent, null until the first getExtraData; calling setContent afterwards
	 * does not re-parse it.
	 */
	private JSONObject mExtraData;
	public boolean isRecv() {
		return mIsRecv;
	}
	public void setIsRecv(boolean pIsRecv) {
		this.mIsRecv = pIsRecv;
	}
	public String getFromCustomUserID() {
		return mFromCustomUserID;
	}
	public void setFromCustomUserID(String pFromCustomUserID) {
		this.mFromCustomUserID = pFromCustomUserID;
	}
	public long getClientSendTime() {
		return mClientSendTime;
	}
	public void setClientSendTime(long pClientSendTime) {
		this.mClientSendTime = pClientSendTime;
	}
	public long getServerSendTime() {
		return mServerSendTime;
	}
	public void setServerSendTime(long pServerSendTime) {
		this.mServerSendTime = pServerSendTime;
	}
	public String getContent() {
		return mContent;
	}
	public void setContent(String pContent) {
		this.mContent = pContent;
	}
	public long getMsgID() {
		return mMsgID;
	}
	public void setMsgID(long pMsgID) {
		this.mMsgID = pMsgID;
	}
	public JSONObject getExtraData() {
		// Once built, the cached object is returned even if mContent has changed since.
		if ( mExtraData != null ) {
			return mExtraData;
		}
		createExtraData();
		return mExtraData;
	}
	public void setExtraData(JSONObject pExtraData) {
		this.mExtraData = pExtraData;
	}
	public abstract String getSendStatusChangedNotificationKey();

	/**
	 * Maps the sender's custom ID to a numeric UID through IMUsersMgr, returning 0 when the custom
	 * ID fails validation.
	 */
	public long getFromUID() {
		if ( !IMParamJudge.isCustomUserIDLegal(mFromCustomUserID) ) {
			DTLog.e("!IMParamJudge.isCustomUserIDLegal(mFromCustomUserID) , mFromCustomUserID="+mFromCustomUserID);
			return 0;
		}
		return IMUsersMgr.getInstance().getUID(mFromCustomUserID);
	}

	private void createExtraData() {

		if ( mExtraData != null ) {
			return;
		}

		// Assigned before the kind checks, so an early return or a parse failure leaves an empty
		// object rather than null, and getExtraData never returns null.
		mExtraData = new JSONObject();

		// 不是音频、图像、文件的消息：仅仅IMTeamMsg::IMSDKGroupNewUser IMTeamMsg::IMSDKGroupUserRemoved
		// 以及IMUserMsg::IMSDKGroupNoticeBeAdded IMUserMsg::IMSDKGroupNoticeBeRemoved需要转为JSONObject

		// 是群消息，但不是群成员添加消息、群成员被踢出消息
		if ( this instanceof IMTeamMsg ) {
			IMTeamMsg lTeamMsg = (IMTeamMsg) this;

			// 也不是音频、图像、文件
			if ( !isAudioMsg() && !isPhotoMsg() && !isFileTextMsg() ) {

				// A team message that is not audio, photo or file text is parsed only when it is a
				// member-added or member-removed notice.
				if ( lTeamMsg.getTeamMsgType() != IMTeamMsg.TeamMsgType.IMSDKGroupNewUser
						&& lTeamMsg.getTeamMsgType() != IMTeamMsg.TeamMsgType.IMSDKGroupUserRemoved ) {
					return;
				}
			}
		}

		if ( this instanceof IMUserMsg ) {
			IMUserMsg lUserMsg = (IMUserMsg) this;

			if ( !isAudioMsg() && !isPhotoMsg() && !isFileTextMsg() ) {
				// The user-message counterpart: only the be-added and be-removed group notices are
				// parsed besides file messages.
				if ( lUserMsg.getUserMsgType() != IMUserMsg.UserMsgType.IMSDKGroupNoticeBeAdded
						&& lUserMsg.getUserMsgType() != IMUserMsg.UserMsgType.IMSDKGroupNoticeBeRemoved  ) {
					return;
				}
			}
		}

		// Null or empty content keeps the empty object from above.
		if ( mContent == null ) {
			DTLog.e("mContent == null");
			return;
		}
		if ( mContent.length() == 0 ) {
			DTLog.e("mContent == null");
			return;
		}

		try {
			// On JSONException the assignment never happens, so the empty object stays cached.
			mExtraData = new JSONObject(mContent);
		} catch (JSONException e) {
			e.printStackTrace();
			DTLog.e("new JSONObject JSONException ! mContent="+mContent);
		}
	}

	/**
	 * An object that is neither an IMUserMsg nor an IMTeamMsg logs an error and counts as false;
	 * isPhotoMsg and isFileTextMsg follow the same pattern.
	 */
	public boolean isAudioMsg(){

		if ( this instanceof IMUserMsg ) {
			IMUserMsg lUserMsg = (IMUserMsg) this;
			return lUserMsg.getUserMsgType() == IMUserMsg.UserMsgType.Audio;
		}

		if ( !( this instanceof IMTeamMsg ) ) {
			DTLog.e("!(this instanceof IMTeamMsg)");
			return false;
		}

		IMTeamMsg lTeamMsg = (IMTeamMsg) this;
		return lTeamMsg.getTeamMsgType() == IMTeamMsg.TeamMsgType.Audio;
	}
	public boolean isPhotoMsg(){
		if ( this instanceof IMUserMsg ) {
			IMUserMsg lUserMsg = (IMUserMsg) this;
			return lUserMsg.getUserMsgType() == IMUserMsg.UserMsgType.Photo;
		}
		if ( !( this instanceof IMTeamMsg ) ) {
			DTLog.e("!(this instanceof IMTeamMsg)");
			return false;
		}

		IMTeamMsg lTeamMsg = (IMTeamMsg) this;
		return lTeamMsg.getTeamMsgType() == IMTeamMsg.TeamMsgType.Photo;
	}
	public boolean isFileTextMsg(){

		if ( this instanceof IMUserMsg ) {
			IMUserMsg lUserMsg = (IMUserMsg) this;
			return lUserMsg.getUserMsgType() == IMUserMsg.UserMsgType.NormalFileText
					|| lUserMsg.getUserMsgType() == IMUserMsg.UserMsgType.CustomFileText
					|| lUserMsg.getUserMsgType() == IMUserMsg.UserMsgType.CustomViewFileText
					;
		}
		if ( !( this instanceof IMTeamMsg ) ) {
			DTLog.e("!(this instanceof IMTeamMsg)");
			return false;
		}

		IMTeamMsg lTeamMsg = (IMTeamMsg) this;
		// Team messages count two file-text kinds, while user messages also count
		// CustomViewFileText.
		return lTeamMsg.getTeamMsgType() == IMTeamMsg.TeamMsgType.NormalFileText
				|| lTeamMsg.getTeamMsgType() == IMTeamMsg.TeamMsgType.CustomFileText
				;
	}
	public boolean shouldHasFileID(){

		return isAudioMsg()
				|| isPhotoMsg()
				|| isFileTextMsg()
				;
	}
	/**
	 * Prefers the "fileID" key; if it is missing or the content was not JSON, the whole content
	 * string is treated as the ID before validation, and "" comes back for non-file kinds or an
	 * illegal ID.
	 */
	public String getFileID(){
		if ( !shouldHasFileID() ) {
			DTLog.e("!shouldHasFileID()");
			return "";
		}

		String lFileID;
		try {
			lFileID = getExtraData().getString("fileID");
		} catch (JSONException e) {
			e.printStackTrace();
			lFileID = mContent;
		}
		if ( !IMParamJudge.isFileIDLegal(lFileID) ) {
			DTLog.e("!IMParamJudge.isFileIDLegal(fileID) , fileID="+lFileID);
			return "";
		}

		return lFileID;
	}
	public void setFileID(String pFileID){
		if ( !IMParamJudge.isFileIDLegal(pFileID) ) {
			DTLog.e("!IMParamJudge.isFileIDLegal(fileID), fileID="+pFileID);
			return;
		}
		try {
			// Updates the cached object, which keeps any "progress" key.
			getExtraData().put("fileID", pFileID);

			// 去掉progress
			JSONObject lTempJSONObject = new JSONObject( getExtraData().toString() );
			lTempJSONObject.put("progress", null);
			// mContent now carries fileID without progress, so a later re-parse would differ from
			// the cached object.
			mContent = lTempJSONObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			DTLog.e("JSONException ! fileID="+pFileID+" getExtraData().toString()="+getExtraData().toString() );
		}
	}
	/**
	 * Returns whole seconds, rounded half up, with a minimum of 1; a wrong kind or a missing
	 * object returns 0.
	 */
	public long getAudioDuration(){
		if ( this instanceof IMUserMsg ) {
			IMUserMsg lUserMsg = (IMUserMsg) this;

			if ( lUserMsg.getUserMsgType() !=IMUserMsg.UserMsgType.Audio ) {
				DTLog.e("userMsg.mUserMsgType != UserMsgType.Audio , userMsg.mUserMsgType="+lUserMsg.getUserMsgType());
				return 0;
			}
		}
		else if ( this instanceof IMTeamMsg ) {
			IMTeamMsg lTeamMsg = (IMTeamMsg) this;

			if ( lTeamMsg.getTeamMsgType() !=IMTeamMsg.TeamMsgType.Audio ) {
				DTLog.e("teamMsg.mTeamMsgType != TeamMsgType.Audio , teamMsg.mTeamMsgType="+lTeamMsg.getTeamMsgType());
				return 0;
			}
		}
		else {
			DTLog.e("!(this instanceof IMTeamMsg)");
			return 0;
		}


		if ( mExtraData == null ) {
			createExtraData();
		}
		if ( mExtraData == null ) {
			DTLog.e("mExtraData == null");
			return 0;
		}
		
		long lDurationInMilliSeconds=0;
		try {
			// A missing key leaves 0 ms, which the minimum below turns into 1 second.
			if ( mExtraData.has("durationInMilliSeconds") )
				lDurationInMilliSeconds = mExtraData.getLong("durationInMilliSeconds");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Example: 1499 ms gives 1999/1000 = 1, and 1500 ms gives 2000/1000 = 2.
		long lDurationInSeconds = (lDurationInMilliSeconds+500)/1000;
		if ( lDurationInSeconds == 0 )
			lDurationInSeconds=1;
		
		return lDurationInSeconds;
	}
	/**
	 * Team messages give their team ID as a string; user messages answer only for the be-added and
	 * be-removed notices, trying the "groupID" key and then the raw content.
	 */
	public String getGroupID(){

		if ( !(this instanceof IMUserMsg) ) {
			if( !(this instanceof IMTeamMsg) ) {
				DTLog.e("!(this instanceof IMTeamMsg)");
				return "";
			}

			IMTeamMsg lTeamMsg = (IMTeamMsg) this;

			return String.valueOf( lTeamMsg.getTeamID() );
		}

		IMUserMsg lUserMsg = (IMUserMsg) this;

		if ( lUserMsg.getUserMsgType() !=IMUserMsg.UserMsgType.IMSDKGroupNoticeBeAdded
				&& lUserMsg.getUserMsgType() !=IMUserMsg.UserMsgType.IMSDKGroupNoticeBeRemoved ) {
			DTLog.e("userMsg.mUserMsgType != UserMsgType.IMSDKGroupNoticeBeAdded && userMsg.mUserMsgType != UserMsgType.IMSDKGroupNoticeBeRemoved " +
					",userMsg.mUserMsgType="+lUserMsg.getUserMsgType());
			return "";
		}

		String lGroupID = "";
		try {
			lGroupID = getExtraData().getString("groupID");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if ( IMParamJudge.isGroupIDLegal(lGroupID) ) {
			return lGroupID;
		}

		if ( !IMParamJudge.isGroupIDLegal(mContent) ) {
			DTLog.e("!IMParamJudge.isGroupIDLegal(mContent)");
			return "";
		}

		return mContent;
	}

	/**
	 * Uses a non-zero "uid" key directly; otherwise it resolves the operating custom user ID
	 * through IMUsersMgr. A missing key throws inside getLong and leaves 0.
	 */
	public long getOperationUID(){

		if ( !shouldHasOperationUser() ) {
			DTLog.e("!shouldHasOperationUser()");
			return 0;
		}

		long lResult = 0;
		try {
			lResult = getExtraData().getLong("uid");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if ( lResult != 0 ) {
			return lResult;
		}

		String lCustomUserID = getOperationCustomUserID();
		if ( !IMParamJudge.isCustomUserIDLegal(lCustomUserID) ) {
			DTLog.e("!IMParamJudge.isCustomUserIDLegal(customUserID) , customUserID="+lCustomUserID);
			return 0;
		}

		return IMUsersMgr.getInstance().getUID(lCustomUserID);
	}
	/**
	 * True only for team messages of the member-added or member-removed kind, which gates
	 * getOperationUID and getOperationCustomUserID.
	 */
	public boolean shouldHasOperationUser(){
		if ( !(this instanceof IMTeamMsg) ) {
			return false;
		}

		IMTeamMsg lTeamMsg = (IMTeamMsg) this;

		if ( lTeamMsg.getTeamMsgType() != IMTeamMsg.TeamMsgType.IMSDKGroupNewUser
				&& lTeamMsg.getTeamMsgType() != IMTeamMsg.TeamMsgType.IMSDKGroupUserRemoved ) {
			return false;
		}
		
		return true;
	}
	/**
	 * Tries the "customUserID" key first, then falls back to the raw content, returning "" if
	 * neither passes validation.
	 */
	public String getOperationCustomUserID(){
		if ( !shouldHasOperationUser() ) {
			DTLog.e("!shouldHasOperationUser()");
			return "";
		}

		String lCustomUserID = "";

		try {
			lCustomUserID = getExtraData().getString("customUserID");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if ( IMParamJudge.isCustomUserIDLegal(lCustomUserID) ) {
			return lCustomUserID;
		}

		lCustomUserID = mContent;

		if ( !IMParamJudge.isCustomUserIDLegal(lCustomUserID) ) {
			DTLog.e("!IMParamJudge.isCustomUserIDLegal(customUserID)");
			return "";
		}

		return lCustomUserID;
	}
}
