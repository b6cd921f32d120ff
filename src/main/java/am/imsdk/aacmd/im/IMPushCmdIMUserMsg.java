/*
 * Handles user messages pushed by the server. Each push advances a shared counter that posts a
 * "heartbeat" notification on every fifth push; if the user is logged in, the raw JSON goes to a
 * receive action. When that action ends, its parsed message is checked and dispatched by type in
 * onRecvUserMsg. Most branches acknowledge receipt through sendUserMsgReceived before or around
 * saving, update chat histories, contacts or teams, and post string-keyed notifications; a message
 * already stored locally is only acknowledged again. Audio, photo and file-backed text messages
 * start downloads whose listeners post progress and completion notifications, and decoded file
 * texts re-enter onRecvUserMsg under an inline type.
 */
package am.imsdk.aacmd.im;

import am.dtlib.model.c.socket.DTCmd;
import am.dtlib.model.c.socket.DTPushCmd;
import am.imsdk.aacmd.IMCmdType;
import am.imsdk.aacmd.team.IMCmdTeamAddMember2WB;
import am.imsdk.action.IMAction;
import am.imsdk.action.ammsgs.IMActionRecvUserMsg;
import am.imsdk.action.fileserver.IMActionDownloadFile;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.im.IMPrivateRecentContacts;
import am.imsdk.model.im.IMUserChatMsgHistory;
import am.imsdk.model.im.IMUserCustomMsgHistory;
import am.imsdk.model.im.IMUserMsgHistoriesMgr;
import am.imsdk.model.serverfile.audio.IMAudio;
import am.imsdk.model.serverfile.audio.IMAudiosMgr;
import am.imsdk.model.serverfile.image.IMImagePhoto;
import am.imsdk.model.serverfile.image.IMImagesMgr;
import am.imsdk.model.teaminfo.IMPrivateTeamInfo;
import am.imsdk.model.teaminfo.IMTeamsMgr;
import am.imsdk.model.userinfo.IMPrivateUserInfo;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.model.userslist.IMPrivateFriendsMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;
import am.imsdk.t.DTTool;

import imsdk.data.IMMyself;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance handles one push: onRecv starts an asynchronous receive action, and everything
 * after it runs in that action's listeners and the download listeners created in onRecvUserMsg.
 */
public final class IMPushCmdIMUserMsg extends DTPushCmd {

    /**
     * Static, so it counts pushes across every instance of this class. It is incremented before
     * the login check, so pushes dropped while logged out still advance the heartbeat cadence.
     */
    private static int sMsgCount = 0;

    public IMPushCmdIMUserMsg() {
        mCmdTypeValue = IMCmdType.IM_PUSH_CMD_IM_USER_MSG.getValue();
    }

    @Override
    public void onRecv(JSONObject recvJsonObject) throws JSONException {

        sMsgCount++;

        // Pushes number 5, 10, 15 and so on post "heartbeat"; pushes 1 to 4 post nothing.
        if (sMsgCount % 5 == 0) {
            // 类似心跳
            DTNotificationCenter.getInstance().postNotification("heartbeat");
        }

        // When not logged in, the push is dropped entirely: no action is created and no receipt is
        // sent.
        if (IMPrivateMyself.getInstance().getLoginStatus() != IMMyself.LoginStatus.Logined) {
            return;
        }

        // The action parses the pushed JSON, and the done listener reads the result from
        // action.mUserMsg.
        final IMActionRecvUserMsg action = new IMActionRecvUserMsg();

        // A failed parse is only logged, so the server gets no receipt for this push.
        action.mOnActionFailedListener = new IMAction.OnActionFailedListener() {
            @Override
            public void onActionFailed(String description) {
                DTLog.w("IMActionRecvUserMsg onActionFailed:" + description);
            }
        };

        // The checks below run in order, and any failure logs and drops the message without
        // sending a receipt; only a message passing all of them reaches onRecvUserMsg.
        action.mOnActionDoneEndListener = new IMAction.OnActionDoneEndListener() {
            @Override
            public void onActionDoneEnd() {

                final IMUserMsg userMsg = action.mUserMsg;

                if (userMsg == null) {
                    DTLog.w("userMsg.mUserMsgType == UserMsgType.Unit");
                    return;
                }

                if (userMsg.getUserMsgType() == IMUserMsg.UserMsgType.Unit) {
                    DTLog.w("userMsg.mUserMsgType == UserMsgType.Unit");
                    return;
                }

                if (!IMParamJudge.isCustomUserIDLegal(userMsg.getFromCustomUserID())) {
                    DTLog.w("!IMParamJudge.isCustomUserIDLegal(userMsg.mFromCustomUserID),userMsg.mFromCustomUserID="
                                    + userMsg.getFromCustomUserID()
                    );
                    return;
                }

                if (!IMParamJudge.isCustomUserIDLegal(userMsg.getToCustomUserID())) {
                    DTLog.w("!IMParamJudge.isCustomUserIDLegal(userMsg.mToCustomUserID),userMsg.mToCustomUserID="
                                    + userMsg.getToCustomUserID()
                    );
                    return;
                }

                // A message addressed to any UID other than the current user's is ignored.
                if (userMsg.getToUID() != IMUsersMgr.getInstance().getMySelfUID()) {
                    DTLog.w("userMsg.getToUID() != IMUsersMgr.getInstance().getMySelfUID()");
                    return;
                }

                // A zero message ID or zero server send time is treated as missing. The receipt is
                // keyed by the message ID, so a message without one could not be acknowledged.
                if (userMsg.getMsgID() == 0L) {
                    DTLog.w("userMsg.mMsgID == 0");
                    return;
                }

                if (userMsg.getServerSendTime() == 0L) {
                    DTLog.w("userMsg.mServerSendTime == 0");
                    return;
                }

                onRecvUserMsg(userMsg);
            }
        };

        // The input JSON and both listeners are all set before begin() starts the action.
        action.mRecvJsonObject = recvJsonObject;
        action.mTimeoutInterval = 20L;
        action.begin();
    }

    /**
     * Builds the receipt command from the message ID and sender UID. It sends nothing for a null
     * message, a zero message ID, a zero sender UID, or content longer than 400 characters. For
     * example, a 401-character text is stored but never acknowledged.
     */
    private void sendUserMsgReceived(IMUserMsg userMsg) {
        if (userMsg == null) {
            DTLog.w("userMsg == null");
            return;
        }

        if (userMsg.getMsgID() == 0L) {
            DTLog.w("userMsg.mMsgID == 0");
            return;
        }

        if (userMsg.getFromUID() == 0L) {
            DTLog.w("userMsg.getFromUID() == 0");
            return;
        }

        if (userMsg.getContent().length() > 400) {
            return;
        }

        // No listeners are attached, so the outcome of the receipt is not observed here.
        IMCmdIMUserMsgReceived cmd = new IMCmdIMUserMsgReceived();
        cmd.mMsgID = userMsg.getMsgID();
        cmd.mFromUID = userMsg.getFromUID();

        cmd.send();
    }

    /**
     * Records a received message in the sender's chat history and recent contacts. It requires a
     * legal sender ID, the received flag and a nonzero message ID. Each call adds one to the
     * unread count, so callers reach it only after the isLocalFileExist early return.
     */
    private void insertUserChatMsgHistory(IMUserMsg userMsg) {
        if (!IMParamJudge.isCustomUserIDLegal(userMsg.getFromCustomUserID())) {
            DTLog.w("!IMParamJudge.isCustomUserIDLegal(userMsg.mFromCustomUserID),userMsg.mFromCustomUserID="
                            + userMsg.getFromCustomUserID()
            );
            return;
        }

        if (!userMsg.isRecv()) {
            DTLog.w("!userMsg.mIsRecv");
            return;
        }

        if (userMsg.getMsgID() == 0L) {
            DTLog.w("userMsg.mMsgID == 0");
            return;
        }

        // The history is looked up by the sender's custom ID. It is saved once, after both the
        // message ID and the incremented unread count are applied.
        IMUserChatMsgHistory userChatMsgHistory = IMUserMsgHistoriesMgr.getInstance().getUserChatMsgHistory(userMsg.getFromCustomUserID());
        userChatMsgHistory.insertRecvUserMsg(userMsg.getMsgID());
        userChatMsgHistory.setUnreadMessageCount(userChatMsgHistory.getUnreadMessageCount() + 1);
        userChatMsgHistory.saveFile();

        // The sender is inserted into recent contacts and the list is saved. Then the list's own
        // notification key is posted, so listeners read the saved state.
        IMPrivateRecentContacts.getInstance().insert(userMsg.getFromCustomUserID());
        IMPrivateRecentContacts.getInstance().saveFile();

        DTNotificationCenter.getInstance().postNotification(IMPrivateRecentContacts.getInstance().notificationKey());
    }

    /**
     * Dispatches a checked message by its type. It is also re-entered from the file-text download
     * listener after the type has been changed to an inline text type.
     */
    private void onRecvUserMsg(final IMUserMsg userMsg) {

        switch (userMsg.getUserMsgType()) {
            // For a plain text, a message already stored locally is only acknowledged again. This
            // keeps a repeated push from adding a second history entry and unread count.
            case Normal: {
                if (userMsg.isLocalFileExist()) {
                    // 优先收，再保存
                    sendUserMsgReceived(userMsg);
                    return;
                }

                // 优先收，再保存
                sendUserMsgReceived(userMsg);

                // The message is saved, then added to the sender's chat history, then announced as
                // IMReceiveText.
                userMsg.saveFile();

                insertUserChatMsgHistory(userMsg);

                DTNotificationCenter.getInstance().postNotification("IMReceiveText", userMsg);
                break;
            }
            // Same steps as Normal, but posts IMReceiveCustomMessage. CustomViewFileText also
            // lands here after its download is decoded.
            case CustomViewText: {
                if (userMsg.isLocalFileExist()) {
                    // 优先收，再保存
                    sendUserMsgReceived(userMsg);
                    return;
                }

                // 优先收，再保存
                sendUserMsgReceived(userMsg);

                userMsg.saveFile();

                insertUserChatMsgHistory(userMsg);

                DTNotificationCenter.getInstance().postNotification("IMReceiveCustomMessage", userMsg);
                break;
            }
            case Audio: {

                // An audio message with an illegal file ID is acknowledged but neither stored nor
                // announced.
                if (!IMParamJudge.isFileIDLegal(userMsg.getFileID())) {
                    DTLog.w("!IMParamJudge.isFileIDLegal(userMsg.getFileID()),userMsg.getFileID()=" + userMsg
                            .getFileID());
                    // 优先收，再保存
                    sendUserMsgReceived(userMsg);
                    return;
                }

                if (userMsg.isLocalFileExist()) {
                    // 优先收，再保存
                    sendUserMsgReceived(userMsg);
                    return;
                }

                // The audio object is looked up by the message's file ID. If its data is already
                // on disk, the message is stored and announced as IMReceiveAudio with no download.
                final IMAudio audio = IMAudiosMgr.getInstance().getAudio(userMsg.getFileID());
                if (audio.isLocalFileExist()) {
                    // 优先收，再保存
                    sendUserMsgReceived(userMsg);

                    userMsg.saveFile();

                    insertUserChatMsgHistory(userMsg);

                    DTNotificationCenter.getInstance().postNotification("IMReceiveAudio", userMsg);
                    return;
                }

                // 优先收，再保存
                sendUserMsgReceived(userMsg);

                // Without local audio, the message is stored and announced as
                // IMReceiveAudioMessage first, so the message exists before its data arrives.
                // IMReceiveAudio follows only after a successful download.
                userMsg.saveFile();

                insertUserChatMsgHistory(userMsg);

                DTNotificationCenter.getInstance().postNotification("IMReceiveAudioMessage", userMsg);

                final IMActionDownloadFile action = new IMActionDownloadFile();

                action.mOnActionPartiallyDoneListener = new IMAction.OnActionPartiallyDoneListener() {
                    @Override
                    public void onActionPartiallyDone(double percentage) {
                        // Progress goes into the message's extra data under "progress" as a
                        // fraction. For example, 37.456 becomes 0.37456, formats as ".37" and
                        // parses to 0.37. The US symbols keep '.' as the separator, so parseDouble
                        // accepts the text in any default locale.
                        if (userMsg.getExtraData() == null) {
                            DTLog.w("userMsg.getExtraData() == null");
                            return;
                        }

                        try {
                            userMsg.getExtraData()
                                    .put("progress", Double.parseDouble(new DecimalFormat("#.00",
                                            new DecimalFormatSymbols(Locale.US)).format(percentage / 100)));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            DTLog.w("userMsg.getExtraData().put error! userMsg.getExtraData()=" + userMsg.getExtraData()
                                            + "progress=" + percentage / 100
                            );
                            return;
                        }

                        DTNotificationCenter.getInstance().postNotification("IMReceiveAudioProgress", userMsg);
                    }
                };

                // A failed audio download posts nothing. The stored message stays announced only
                // as IMReceiveAudioMessage.
                action.mOnActionFailedListener = new IMAction.OnActionFailedListener() {
                    @Override
                    public void onActionFailed(String description) {

                    }
                };

                action.mOnActionDoneEndListener = new IMAction.OnActionDoneEndListener() {
                    @Override
                    public void onActionDoneEnd() {
                        // Completion is applied only while the cached audio object still carries
                        // the same file ID as the message.
                        if (!audio.getFileID().equals(userMsg.getFileID())) {
                            DTLog.w("!audio.mFileID.equals(userMsg.getFileID())," +
                                            "audio.mFileID=" + audio.getFileID() +
                                            "userMsg.getFileID()=" + userMsg.getFileID()
                            );
                            return;
                        }

                        // The manager is re-keyed from the old ID, still held by audio, to the ID
                        // the download reports. The audio object takes the new ID only afterwards,
                        // because reversing the order would pass the new ID as the old one.
                        IMAudiosMgr.getInstance().replaceClientFileID(audio.getFileID(), action.mFileID);

                        audio.setFileID(action.mFileID);

                        // The downloaded bytes are stored in the audio object and saved before
                        // IMReceiveAudio is posted.
                        audio.setBuffer(action.mBuffer);
                        audio.saveFile();

                        DTNotificationCenter.getInstance().postNotification("IMReceiveAudio", userMsg);
                    }
                };

                // The same field is read back at completion as the ID the audio is stored under.
                action.mFileID = userMsg.getFileID();
                action.begin();
                break;
            }
            case Photo: {
                // A photo message with empty content is dropped without a receipt.
                if (userMsg.getContent().length() == 0) {
                    DTLog.w("userMsg.mContent.length() == 0");
                    return;
                }

                if (userMsg.isLocalFileExist()) {
                    // 优先收，再保存
                    sendUserMsgReceived(userMsg);
                    return;
                }

                // An illegal file ID is also dropped without a receipt, but only after a locally
                // stored message has been acknowledged.
                if (!IMParamJudge.isFileIDLegal(userMsg.getFileID())) {
                    DTLog.w("!IMParamJudge.isFileIDLegal(userMsg.getFileID()),userMsg.getFileID()=" + userMsg
                            .getFileID());
                    return;
                }

                // If the photo's data is already on disk, the message is stored, added to history
                // and announced once as IMReceiveBitmapMessage, with no download.
                final IMImagePhoto photo = IMImagesMgr.getInstance().getPhoto(userMsg.getFileID());
                if (photo.isLocalFileExist()) {
                    // 优先收，再保存
                    sendUserMsgReceived(userMsg);

                    userMsg.saveFile();

                    insertUserChatMsgHistory(userMsg);

                    DTNotificationCenter.getInstance().postNotification("IMReceiveBitmapMessage", userMsg);
                    return;
                }

                // 优先收，再保存
                sendUserMsgReceived(userMsg);

                // Without local photo data, the message is stored and announced before the
                // download begins. Progress arrives as IMReceiveBitmapProgress, using the same
                // fraction rounding as audio.
                userMsg.saveFile();

                insertUserChatMsgHistory(userMsg);

                final IMActionDownloadFile action = new IMActionDownloadFile();
                action.mFileID = userMsg.getFileID();
                DTNotificationCenter.getInstance().postNotification("IMReceiveBitmapMessage", userMsg);

                action.mOnActionPartiallyDoneListener = new IMAction.OnActionPartiallyDoneListener() {
                    @Override
                    public void onActionPartiallyDone(double percentage) {
                        if (userMsg.getExtraData() == null) {
                            DTLog.w("userMsg.getExtraData() == null");
                            return;
                        }

                        try {
                            userMsg.getExtraData()
                                    .put("progress", Double.parseDouble(new DecimalFormat("#.00",
                                            new DecimalFormatSymbols(Locale.US)).format(percentage / 100)));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            DTLog.w("userMsg.getExtraData().put error! userMsg.getExtraData()=" + userMsg.getExtraData()
                                            + "progress=" + percentage / 100
                            );
                            return;
                        }

                        DTNotificationCenter.getInstance().postNotification("IMReceiveBitmapProgress", userMsg);
                    }
                };

                // Unlike audio, the photo keeps its file ID. Only the downloaded bytes are stored,
                // and no failure listener is attached.
                action.mOnActionDoneEndListener = new IMAction.OnActionDoneEndListener() {
                    @Override
                    public void onActionDoneEnd() {
                        if (!photo.getFileID().equals(userMsg.getFileID())) {
                            DTLog.w("!photo.mFileID.equals(userMsg.getFileID())," +
                                            "userMsg.getFileID()=" + userMsg.getFileID()
                            );
                            return;
                        }

                        photo.setBuffer(action.mBuffer);
                        photo.saveFile();

                        // The bytes are already saved at this point, but IMReceiveBitmap is posted
                        // only when they yield a non-null bitmap.
                        if (photo.getBitmap() == null) {
                            DTLog.w("photo.getBitmap() == null");
                            return;
                        }

                        DTNotificationCenter.getInstance().postNotification("IMReceiveBitmap", userMsg);
                    }
                };

                action.begin();
                break;
            }
            // A custom message is acknowledged in all three paths. It goes into the sender's
            // custom history, not the chat history, and recent contacts are left untouched.
            case Custom: {
                if (userMsg.isLocalFileExist()) {
                    // 先收，再保存
                    sendUserMsgReceived(userMsg);
                    return;
                }

                // If saving fails, the message is acknowledged but gets no history entry or
                // notification.
                if (!userMsg.saveFile()) {
                    // 先收，再保存
                    sendUserMsgReceived(userMsg);
                    DTLog.w("!userMsg.saveFile()");
                    return;
                }

                // 先收，再保存
                sendUserMsgReceived(userMsg);

                IMUserCustomMsgHistory userCustomMsgHistory = IMUserMsgHistoriesMgr.getInstance().getUserCustomMsgHistory(userMsg.getFromCustomUserID());
                userCustomMsgHistory.insertRecvUserMsg(userMsg.getMsgID());
                userCustomMsgHistory.setUnreadMessageCount(userCustomMsgHistory.getUnreadMessageCount() + 1);
                userCustomMsgHistory.saveFile();

                DTNotificationCenter.getInstance().postNotification("IMReceiveCustomMessage", userMsg);
                break;
            }
            // A friend request is stored and announced as ReceiveFriendRequest, with no history
            // entry.
            case IMSDKFriendRequest:
                if (userMsg.isLocalFileExist()) {
                    // 先收，再保存
                    sendUserMsgReceived(userMsg);
                    return;
                }

                if (!userMsg.saveFile()) {
                    // 先收，再保存
                    sendUserMsgReceived(userMsg);
                    DTLog.w("!userMsg.saveFile()");
                    return;
                }

                // 先收，再保存
                sendUserMsgReceived(userMsg);

                DTNotificationCenter.getInstance().postNotification("ReceiveFriendRequest", userMsg);
                break;
            // An accepted friend request is stored and announced. Then the sender's UID is added
            // to the Friends list on the server, and BuildFriendshipWithUser is posted once the
            // server replies.
            case IMSDKAgreeToFriendRequest: {
                if (userMsg.isLocalFileExist()) {
                    // 先收，再保存
                    sendUserMsgReceived(userMsg);
                    return;
                }

                if (!userMsg.saveFile()) {
                    // 先收，再保存
                    sendUserMsgReceived(userMsg);
                    DTLog.w("!userMsg.saveFile()");
                    return;
                }

                // 先收，再保存
                sendUserMsgReceived(userMsg);

                DTNotificationCenter.getInstance().postNotification("ReceiveAgreeToFriendRequest", userMsg);

                IMCmdTeamAddMember2WB cmd = new IMCmdTeamAddMember2WB();

                // A failure of the add-friend command is ignored, so BuildFriendshipWithUser is
                // never posted for it.
                cmd.mOnCommonFailedListener = new DTCmd.OnCommonFailedListener() {
                    @Override
                    public void onCommonFailed(DTCmd.FailedType failedType, long errorCode, JSONObject errorJsonObject)
                            throws JSONException {

                    }
                };

                cmd.mOnRecvEndListener = new DTCmd.OnRecvEndListener() {
                    @Override
                    public void onRecvEnd(JSONObject recvJsonObject) throws JSONException {
                        DTNotificationCenter.getInstance().postNotification("BuildFriendshipWithUser", userMsg);
                    }
                };

                cmd.mType = IMCmdTeamAddMember2WB.WBType.Friends;
                cmd.mUID = userMsg.getFromUID();

                cmd.send();
            }

            break;
            // A rejected friend request is stored and announced as ReceiveRejectToFriendRequest.
            case IMSDKRejectToFriendRequest:
                if (userMsg.isLocalFileExist()) {
                    // 先收，再保存
                    sendUserMsgReceived(userMsg);
                    return;
                }

                if (!userMsg.saveFile()) {
                    // 先收，再保存
                    sendUserMsgReceived(userMsg);
                    DTLog.w("!userMsg.saveFile()");
                    return;
                }

                // 先收，再保存
                sendUserMsgReceived(userMsg);

                DTNotificationCenter.getInstance().postNotification("ReceiveRejectToFriendRequest", userMsg);
                break;
            // A blacklist notice removes the sender from recent contacts and from friends.
            case IMSDKBlacklist:

                if (userMsg.isLocalFileExist()) {
                    // 先收，再保存
                    sendUserMsgReceived(userMsg);
                    return;
                }

                if (!userMsg.saveFile()) {
                    // 先收，再保存
                    sendUserMsgReceived(userMsg);
                    DTLog.w("!userMsg.saveFile()");
                    return;
                }

                // 先收，再保存
                sendUserMsgReceived(userMsg);

                // Each list is saved and notified only when remove returns true, so a sender on
                // neither list causes no saves or notifications.
                if (IMPrivateRecentContacts.getInstance().remove(userMsg.getFromCustomUserID())) {
                    IMPrivateRecentContacts.getInstance().saveFile();

                    DTNotificationCenter.getInstance()
                            .postNotification(IMPrivateRecentContacts.getInstance().notificationKey());
                }

                if (IMPrivateFriendsMgr.getInstance().remove(userMsg.getFromCustomUserID())) {
                    IMPrivateFriendsMgr.getInstance().saveFile();
                    DTNotificationCenter.getInstance().postNotification("FriendsListUpdated");
                }
                break;
            // A group-added notice is acknowledged before saving. A failed save is only logged,
            // and this case posts no notification.
            case IMSDKGroupNoticeBeAdded:

                if (userMsg.isLocalFileExist()) {
                    // 先收，再保存
                    sendUserMsgReceived(userMsg);
                    return;
                }

                // 先收，再保存
                sendUserMsgReceived(userMsg);

                if (!userMsg.saveFile()) {
                    DTLog.w("!userMsg.saveFile()");
                    return;
                }
                break;
            case IMSDKGroupNoticeBeRemoved: {

                if (userMsg.isLocalFileExist()) {
                    // 先收，再保存
                    sendUserMsgReceived(userMsg);
                    return;
                }

                // 先收，再保存
                sendUserMsgReceived(userMsg);

                if (!userMsg.saveFile()) {
                    DTLog.w("!userMsg.saveFile()");
                    return;
                }

                // The content of a group-removed notice is parsed as the team ID, for example "42"
                // gives team 42.
                final long teamID = Long.parseLong(userMsg.getContent());

                IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance().getTeamInfo(teamID);

                // With no local team info, the method stops before the user's own team list is
                // touched and before RemovedFromGroup is posted.
                if (teamInfo == null) {
                    DTLog.w("teamInfo == null");
                    return;
                }

                // The current user is removed from the team's members and the team is saved. Only
                // Group-type teams then post "TeamUpdated:" plus the team ID, for example
                // "TeamUpdated:42", carrying the user's own custom ID.
                teamInfo.remove(IMUsersMgr.getInstance().getMySelfUID());

                teamInfo.saveFile();

                if (teamInfo.getTeamType() == IMPrivateTeamInfo.TeamType.Group) {
                    DTNotificationCenter.getInstance().postNotification("TeamUpdated:" + teamInfo.getTeamID(),
                            IMMyself.getCustomUserID());
                }

                // The team is also removed from the current user's info, which is saved before
                // RemovedFromGroup is posted.
                IMPrivateUserInfo userInfo = IMUsersMgr.getInstance().getMySelfUserInfo();
                userInfo.removeTeam(teamID);
                userInfo.saveFile();

                DTNotificationCenter.getInstance().postNotification("RemovedFromGroup", userMsg);
                break;
            }
            case NormalFileText:
            case CustomFileText:
            case CustomViewFileText: {
                // A file-backed text with an illegal file ID is dropped without a receipt.
                if (!IMParamJudge.isFileIDLegal(userMsg.getFileID())) {
                    DTLog.w("!IMParamJudge.isFileIDLegal(userMsg.getFileID()),userMsg.getFileID()=" + userMsg
                            .getFileID());
                    return;
                }

                if (userMsg.isLocalFileExist()) {
                    // 优先收，再保存
                    sendUserMsgReceived(userMsg);
                    return;
                }

                // The text body is fetched as a file, and nothing is stored or announced until the
                // download ends.
                final IMActionDownloadFile action = new IMActionDownloadFile();
                action.mFileID = userMsg.getFileID();
                action.mOnActionDoneEndListener = new IMAction.OnActionDoneEndListener() {
                    @Override
                    public void onActionDoneEnd() {
                        // Acknowledged while the content is still the short file ID, since a long
                        // text gets no receipt.
                        sendUserMsgReceived(userMsg);

                        String base64Text = "";
                        try {
                            // "UTF8" is an accepted Java alias for UTF-8. If decoding fails, the
                            // receipt has already gone out and the message is neither stored nor
                            // announced.
                            base64Text = new String(action.mBuffer, "UTF8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            DTLog.w("action.mBuffer UnsupportedEncodingException error!");
                            return;
                        }

                        // The file holds base64 of the text. Decoded into the content, the message
                        // takes its inline type and goes on as a text of that type.
                        userMsg.setContent(DTTool.getBase64DecodedString(base64Text));
                        // Only CustomViewFileText reaches the else branch.
                        if (userMsg.getUserMsgType() == IMUserMsg.UserMsgType.NormalFileText) {
                            userMsg.setUserMsgType(IMUserMsg.UserMsgType.Normal);
                        } else if (userMsg.getUserMsgType() == IMUserMsg.UserMsgType.CustomFileText) {
                            userMsg.setUserMsgType(IMUserMsg.UserMsgType.Custom);
                        } else {
                            userMsg.setUserMsgType(IMUserMsg.UserMsgType.CustomViewText);
                        }
                        // The re-entered branch runs its own receipt step. It sends again only
                        // when the decoded text is at most 400 characters.
                        onRecvUserMsg(userMsg);
                    }
                };
                // A failed download is still acknowledged, with the content still the file ID, but
                // the message is neither stored nor announced.
                action.mOnActionFailedEndListener = new IMAction.OnActionFailedEndListener() {
                    @Override
                    public void onActionFailedEnd(String error) {
                        sendUserMsgReceived(userMsg);
                    }
                };
                action.begin();
                break;
            }
            // An unlisted type is logged, then saved and acknowledged without any notification. A
            // failed save still gets its receipt.
            default:
                DTLog.w("userMsg.mUserMsgType=" + userMsg.getUserMsgType());
                if (userMsg.isLocalFileExist()) {
                    // 先收，再保存
                    sendUserMsgReceived(userMsg);
                    return;
                }

                if (!userMsg.saveFile()) {
                    // 先收，再保存
                    sendUserMsgReceived(userMsg);
                    DTLog.w("!userMsg.saveFile()");
                    return;
                }

                // 先收，再保存
                sendUserMsgReceived(userMsg);
                break;
        }
    }
}
