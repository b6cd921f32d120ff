/*
 * Processes a group message pushed by the server. The raw JSON is parsed by IMActionRecvTeamMsg,
 * the parsed IMTeamMsg is checked, and onRecvGroupMsg then dispatches it by message type. Most
 * branches acknowledge the message with IMCmdIMTeamMsgReceived, save it, update the team's chat
 * history, unread count and the recent-groups list, and post DTNotificationCenter notifications.
 * Photo, audio and file-text messages start an IMActionDownloadFile and finish in its callbacks,
 * while group events refresh group info or edit the stored member list. A message whose local file
 * already exists is only acknowledged again and is not reprocessed.
 */
package am.imsdk.aacmd.im;

import am.dtlib.model.c.socket.DTPushCmd;
import am.imsdk.aacmd.IMCmdType;
import am.imsdk.action.IMAction;
import am.imsdk.action.ammsgs.IMActionRecvTeamMsg;
import am.imsdk.action.fileserver.IMActionDownloadFile;
import am.imsdk.action.group.IMActionGroupGetInfo;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.model.imteam.IMPrivateRecentGroups;
import am.imsdk.model.imteam.IMTeamChatMsgHistory;
import am.imsdk.model.imteam.IMTeamMsgHistoriesMgr;
import am.imsdk.model.serverfile.audio.IMAudio;
import am.imsdk.model.serverfile.audio.IMAudiosMgr;
import am.imsdk.model.serverfile.image.IMImagePhoto;
import am.imsdk.model.serverfile.image.IMImagesMgr;
import am.imsdk.model.teaminfo.IMPrivateTeamInfo;
import am.imsdk.model.teaminfo.IMTeamsMgr;
import am.imsdk.model.userinfo.IMPrivateUserInfo;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;
import am.imsdk.t.DTTool;

import imsdk.data.IMMyself;
import imsdk.data.group.IMGroupInfo;
import imsdk.data.group.IMSDKGroup;
import imsdk.data.recentgroups.IMGroupChatMessage;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push handler for one command type. onRecv runs the asynchronous parse, and every later step
 * happens in action callbacks.
 */
public final class IMPushCmdIMTeamMsg extends DTPushCmd
{

    /**
     * Sets the inherited mCmdTypeValue to the team-message push type, so this object stands for
     * that command.
     */
    public IMPushCmdIMTeamMsg()
    {
        super();

        mCmdTypeValue = IMCmdType.IM_PUSH_CMD_IM_TEAM_MSG.getValue();
    }

    /**
     * Static, so one count is shared by every instance. It is incremented before the login check,
     * so pushes received while logged out still count toward the heartbeat.
     */
    private static int sMsgCount = 0;

    /**
     * Parsing is asynchronous: this method only configures and starts the action, and the parsed
     * message is handled later in its done callback.
     */
    @Override
    public void onRecv(JSONObject recvJsonObject) throws JSONException
    {
        ++ sMsgCount;

        // every fifth pushed message also posts a heartbeat
        if(sMsgCount % 5 == 0)
        {
            DTNotificationCenter.getInstance().postNotification("heartbeat");
        }

        // Pushes that arrive while not logged in are dropped before parsing, so they are neither
        // saved nor acknowledged.
        if(IMPrivateMyself.getInstance().getLoginStatus() != IMMyself.LoginStatus.Logined)
        {
            return;
        }

        // The action reads mRecvJsonObject and exposes the parsed result as mTeamMsg, which the
        // done listener reads back through the captured final reference.
        final IMActionRecvTeamMsg action = new IMActionRecvTeamMsg();
        // The failure listener is empty, so a parse failure is neither logged nor acknowledged
        // here.
        action.mOnActionFailedListener = new IMAction.OnActionFailedListener()
        {
            @Override
            public void onActionFailed(String error)
            {
            }
        };
        action.mOnActionDoneEndListener = new IMAction.OnActionDoneEndListener()
        {

            @Override
            public void onActionDoneEnd()
            {
                IMTeamMsg teamMsg = action.mTeamMsg;
                // A null result returns quietly. Each of the following checks logs before
                // returning, and none of these rejections sends an acknowledgement.
                if(teamMsg == null)
                {
                    return;
                }
                // Team ID, message ID and server send time must all be nonzero, and the sender's
                // custom ID must pass IMParamJudge, before dispatch. For example, a message with
                // msgID 0 stops here.
                if(teamMsg.getTeamID() == 0)
                {
                    DTLog.e("teamMsg.mTeamID == 0");
                    return;
                }
                if(IMParamJudge.isCustomUserIDLegal(teamMsg.getFromCustomUserID()) == false)
                {
                    DTLog.e("!IMParamJudge.isCustomUserIDLegal(teamMsg.mFromCustomUserID) , teamMsg.mFromCustomUserID=" + teamMsg.getFromCustomUserID());
                    return;
                }
                if(teamMsg.getMsgID() == 0)
                {
                    DTLog.e("teamMsg.mMsgID == 0");
                    return;
                }
                if(teamMsg.getServerSendTime() == 0)
                {
                    DTLog.e("teamMsg.mServerSendTime == 0");
                    return;
                }

                onRecvGroupMsg(teamMsg);
            }
            
        };
        // The JSON and every listener are assigned before begin(), so the action has its input and
        // callbacks when it starts.
        action.mRecvJsonObject = recvJsonObject;
        action.begin();

    }

    /**
     * Acknowledges one message to the server by message ID and team ID. It refuses a null message,
     * a zero message ID or a zero sender UID, so a message from UID 0 is never acknowledged. The
     * team ID is not checked here; onRecv rejects zero team IDs earlier.
     */
    private void sendTeamMsgReceived(IMTeamMsg teamMsg)
    {
        if(teamMsg == null)
        {
            DTLog.e("teamMsg == null");
            return;
        }

        if(teamMsg.getMsgID() == 0)
        {
            DTLog.e("teamMsg.mMsgID == 0");
            return;
        }

        if(teamMsg.getFromUID() == 0)
        {
            DTLog.e("teamMsg.getFromUID() == 0");
            return;
        }

        IMCmdIMTeamMsgReceived cmd = new IMCmdIMTeamMsgReceived();
        cmd.mMsgID = teamMsg.getMsgID();
        cmd.mTeamID = teamMsg.getTeamID();
        cmd.send();
    }

    /**
     * Records a received message in its team's history. It requires a legal sender ID, isRecv()
     * true and a nonzero message ID, and returns with a log line otherwise.
     */
    private void insertTeamChatMsgHistory(IMTeamMsg teamMsg)
    {
        if(IMParamJudge.isCustomUserIDLegal(teamMsg.getFromCustomUserID()) == false)
        {
            DTLog.e("!IMParamJudge.isCustomUserIDLegal(teamMsg.mFromCustomUserID),teamMsg.mFromCustomUserID=" + teamMsg.getFromCustomUserID());
            return;
        }
        if(teamMsg.isRecv() == false)
        {
            DTLog.e("!teamMsg.mIsRecv");
            return;
        }
        if(teamMsg.getMsgID() == 0)
        {
            DTLog.e("teamMsg.mMsgID == 0");
            return;
        }

        // The history is looked up by team ID, the message ID is added, and the unread count rises
        // by one (3 becomes 4), then the history is saved.
        IMTeamChatMsgHistory teamChatMsgHistory = IMTeamMsgHistoriesMgr.getInstance().getTeamChatMsgHistory(teamMsg.getTeamID());
        teamChatMsgHistory.insertRecvTeamMsg(teamMsg.getMsgID());
        teamChatMsgHistory.setUnreadMessageCount(teamChatMsgHistory.getUnreadMessageCount() + 1);
        teamChatMsgHistory.saveFile();

        // Recent groups are keyed by the team ID as a string, so team 1024 is inserted as "1024".
        // The list is saved before the change notification is posted.
        IMPrivateRecentGroups.getInstance().insert(String.valueOf(teamMsg.getTeamID()));
        IMPrivateRecentGroups.getInstance().saveFile();

        DTNotificationCenter.getInstance().postNotification("IMMyRecentGroupsDataChanged");
    }

    /**
     * Dispatches a validated message by type. Each branch decides whether to acknowledge, save,
     * record history and notify.
     */
    private void onRecvGroupMsg(final IMTeamMsg teamMsg)
    {
        // The user's own messages echoed back by the server are only acknowledged, never stored as
        // received or announced.
        if(IMUsersMgr.getInstance().getMySelfUID() == teamMsg.getFromUID())
        {
            DTLog.e("IMUsersMgr.getInstance().getMySelfUID() == teamMsg.getFromUID(),IMUsersMgr.getInstance().getMySelfUID()=" + IMUsersMgr.getInstance().getMySelfUID());
            sendTeamMsgReceived(teamMsg);
            return;
        }
        DTLog.d(" onRecvGroupMsg teamMsg.mTeamMsgType=" + teamMsg.getTeamMsgType());

        // A type with no case here, such as Custom, reaches default and is neither acknowledged
        // nor stored.
        switch(teamMsg.getTeamMsgType())
        {
            case Photo:
            {
                // A photo message without content is rejected without acknowledgement.
                if((teamMsg.getContent() == null) || (teamMsg.getContent().length() == 0))
                {
                    DTLog.e("teamMsg.mContent == null || teamMsg.mContent.length() == 0");
                    return;
                }

                // An already-saved message is a repeat delivery, so only the acknowledgement is
                // repeated.
                if(teamMsg.isLocalFileExist())
                {
                    sendTeamMsgReceived(teamMsg);
                    return;
                }

                // The photo is looked up in the image cache by file ID. If its bytes are already
                // local, the whole flow finishes at once and both the message and bitmap
                // notifications are posted together.
                final IMImagePhoto photo = IMImagesMgr.getInstance().getPhoto(teamMsg.getFileID());
                if(photo.isLocalFileExist())
                {
                    sendTeamMsgReceived(teamMsg);
                    teamMsg.saveFile();
                    insertTeamChatMsgHistory(teamMsg);
                    DTNotificationCenter.getInstance().postNotification("IMReceiveBitmapMessageFromGroup", teamMsg);
                    DTNotificationCenter.getInstance().postNotification("IMReceiveBitmapFromGroup", teamMsg);
                    return;
                }

                // The acknowledgement, save and history insert happen before the download starts,
                // so they stand whether or not the download later succeeds.
                sendTeamMsgReceived(teamMsg);
                teamMsg.saveFile();
                insertTeamChatMsgHistory(teamMsg);//先放到列表中显示 缓冲效果

                // The status moves to SENDING_OR_RECVING, then to SUCCESS or FAILURE in the
                // download callbacks. This post carries no object, while the failure path posts
                // the same key with the message attached.
                teamMsg.setStatus(IMGroupChatMessage.SENDING_OR_RECVING);//修改消息状态
                DTNotificationCenter.getInstance().postNotification(teamMsg.getSendStatusChangedNotificationKey());

                // 抛出通知
                DTNotificationCenter.getInstance().postNotification("IMReceiveBitmapMessageFromGroup", teamMsg);

                // 请求图片缓冲
                final IMActionDownloadFile action = new IMActionDownloadFile();
                action.mFileID = teamMsg.getFileID();
                // Each progress step writes the fraction into the message's extra data under
                // "progress" and then posts the progress notification. A null extra-data object or
                // a JSON error skips that step's notification.
                action.mOnActionPartiallyDoneListener = new IMAction.OnActionPartiallyDoneListener()
                {
                    @Override
                    public void onActionPartiallyDone(double percentage)
                    {
                        if(teamMsg.getExtraData() == null)
                        {
                            DTLog.w("userMsg.getExtraData() == null");
                            return;
                        }
                        try
                        {
                            // The "#.00" pattern keeps two decimals, with a dot whatever the locale, and
                            // may drop the leading zero. For example, 45 gives 0.45, formatted as
                            // ".45", which parseDouble still reads as 0.45. At 100 the stored value is 1.0.
                            DecimalFormat df = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));
                            teamMsg.getExtraData().put("progress", Double.parseDouble(df.format(percentage / 100)));
                        }
                        catch(JSONException e)
                        {
                            e.printStackTrace();
                            DTLog.w("userMsg.getExtraData().put error! userMsg.getExtraData()=" + teamMsg.getExtraData() + "progress=" + (percentage / 100));
                            return;
                        }
                        DTNotificationCenter.getInstance().postNotification("IMReceiveBitmapProgressFromGroup", teamMsg);
                    }
                };
                // On completion the downloaded bytes are stored in the cached photo object, and
                // the message is marked SUCCESS before the bitmap notification.
                action.mOnActionDoneEndListener = new IMAction.OnActionDoneEndListener()
                {
                    @Override
                    public void onActionDoneEnd()
                    {
                        // If the cached photo's file ID no longer matches the message, the result
                        // is discarded, and the status stays SENDING_OR_RECVING with no bitmap
                        // notification.
                        if(photo.getFileID().equals(teamMsg.getFileID()) == false)
                        {
                            DTLog.e("!photo.mFileID.equals(teamMsg.getFileID()),teamMsg.getFileID()=" + teamMsg.getFileID() + ",photo.mFileID=" + photo.getFileID());
                            return;
                        }

                        photo.setBuffer(action.mBuffer);
                        photo.saveFile();

                        teamMsg.setStatus(IMGroupChatMessage.SUCCESS);//修改消息状态
                        DTNotificationCenter.getInstance().postNotification(teamMsg.getSendStatusChangedNotificationKey());

                        // 抛出通知
                        DTNotificationCenter.getInstance().postNotification("IMReceiveBitmapFromGroup", teamMsg);
                    }
                };
                // On a failed download only the status changes to FAILURE. The message stays saved
                // and acknowledged.
                action.mOnActionFailedEndListener = new IMAction.OnActionFailedEndListener()
                {
                    @Override
                    public void onActionFailedEnd(String error)
                    {
                        teamMsg.setStatus(IMGroupChatMessage.FAILURE);//修改消息状态
                        DTNotificationCenter.getInstance().postNotification(teamMsg.getSendStatusChangedNotificationKey(), teamMsg);
                    }
                };
                action.begin();

                break;
            }
            // Audio follows the photo pattern: empty content is rejected and a saved message is
            // only acknowledged again.
            case Audio:
            {
                if((teamMsg.getContent() == null) || (teamMsg.getContent().length() == 0))
                {
                    DTLog.e("teamMsg.mContent == null || teamMsg.mContent.length() == 0");
                    return;
                }

                if(teamMsg.isLocalFileExist())
                {
                    sendTeamMsgReceived(teamMsg);
                    return;
                }

                // Audio has no status transitions. "IMReceiveAudioMessageFromGroup" comes first and
                // "IMReceiveAudioFromGroup" once the file is on the device: at once for a cached
                // file, after the download for a new one.
                final IMAudio audio = IMAudiosMgr.getInstance().getAudio(teamMsg.getFileID());
                if(audio.isLocalFileExist())
                {
                    sendTeamMsgReceived(teamMsg);
                    teamMsg.saveFile();
                    insertTeamChatMsgHistory(teamMsg);
                    DTNotificationCenter.getInstance().postNotification("IMReceiveAudioMessageFromGroup", teamMsg);
                    DTNotificationCenter.getInstance().postNotification("IMReceiveAudioFromGroup", teamMsg);
                    return;
                }
                // As with photos, the acknowledgement, save and history insert come before the
                // download.
                sendTeamMsgReceived(teamMsg);
                teamMsg.saveFile();
                insertTeamChatMsgHistory(teamMsg);//先放到列表中显示 缓冲效果

                // 抛出通知
                DTNotificationCenter.getInstance().postNotification("IMReceiveAudioMessageFromGroup", teamMsg);

                // 请求音频缓冲
                final IMActionDownloadFile action = new IMActionDownloadFile();
                action.mFileID = teamMsg.getFileID();
                // Progress reporting matches the photo branch and posts under the audio progress
                // key.
                action.mOnActionPartiallyDoneListener = new IMAction.OnActionPartiallyDoneListener()
                {
                    @Override
                    public void onActionPartiallyDone(double percentage)
                    {
                        if(teamMsg.getExtraData() == null)
                        {
                            DTLog.w("teamMsg.getExtraData() == null");
                            return;
                        }
                        try
                        {
                            // Same two-decimal, locale-independent formatting as in the photo
                            // branch.
                            DecimalFormat df = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));//小数点后两位
                            teamMsg.getExtraData().put("progress", Double.parseDouble(df.format(percentage / 100)));
                        }
                        catch(JSONException e)
                        {
                            e.printStackTrace();
                            DTLog.w("userMsg.getExtraData().put error! userMsg.getExtraData()=" + teamMsg.getExtraData() + "progress=" + (percentage / 100));
                            return;
                        }

                        DTNotificationCenter.getInstance().postNotification("IMReceiveAudioProgressFromGroup", teamMsg);
                    }
                };
                // This uses the plain done listener rather than the done-end one, and no failure
                // listener is set for audio, so a failed download posts nothing further.
                action.mOnActionDoneListener = new IMAction.OnActionDoneListener()
                {
                    @Override
                    public void onActionDone()
                    {
                        if(audio.getFileID().equals(teamMsg.getFileID()) == false)
                        {
                            DTLog.e("!audio.mFileID.equals(teamMsg.getFileID()),teamMsg.getFileID()=" + teamMsg.getFileID() + " audio.mFileID=" + audio.getFileID());
                            return;
                        }

                        // The audio manager's key is replaced first, while audio still holds the
                        // old ID, and then the object takes action.mFileID as it stands after the
                        // download, so the manager and the object agree.
                        IMAudiosMgr.getInstance().replaceClientFileID(audio.getFileID(), action.mFileID);
                        audio.setFileID(action.mFileID);
                        audio.setBuffer(action.mBuffer);
                        audio.saveFile();

                        // 抛出通知
                        DTNotificationCenter.getInstance().postNotification("IMReceiveAudioFromGroup", teamMsg);
                    }
                };
                action.begin();

                break;
            }
            // Plain text needs no download, so it is handled synchronously.
            case Normal:
            {
                if(teamMsg.isLocalFileExist())
                {
                    sendTeamMsgReceived(teamMsg);
                    return;
                }

                // If saving fails, nothing else happens, including the acknowledgement.
                if(teamMsg.saveFile() == false)
                {
                    DTLog.e("!teamMsg.saveFile()");
                    return;
                }
                
                // When the stored team has an empty member list, the method returns after the
                // message was already saved. It sends no acknowledgement or history entry, and a
                // later repeat delivery then takes the saved-file path and is only acknowledged.
                IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance().getTeamInfo(teamMsg.getTeamID());
                if (teamInfo.getUIDList().size() == 0)
				{
					return;
				}

                // For a team with members, the message is acknowledged, added to history and
                // announced as text.
                sendTeamMsgReceived(teamMsg);

                insertTeamChatMsgHistory(teamMsg);

                DTNotificationCenter.getInstance().postNotification("IMReceiveTextFromGroup", teamMsg);

                break;
            }
            // The text body lives in a server file, so a legal file ID is required before
            // downloading it.
            case NormalFileText:
            case CustomFileText:
            {
                if(IMParamJudge.isFileIDLegal(teamMsg.getFileID()) == false)
                {
                    DTLog.e("!IMParamJudge.isFileIDLegal(teamMsg.getFileID()),teamMsg.getFileID()=" + teamMsg.getFileID());
                    return;
                }

                if(teamMsg.isLocalFileExist())
                {
                    sendTeamMsgReceived(teamMsg);
                    return;
                }

                // The download callback converts the message into an ordinary inline-text message.
                final IMActionDownloadFile action = new IMActionDownloadFile();
                action.mFileID = teamMsg.getFileID();
                action.mOnActionDoneEndListener = new IMAction.OnActionDoneEndListener()
                {
                    @Override
                    public void onActionDoneEnd()
                    {
                        // Checked again after the download, because the earlier check ran before
                        // the download began. A message saved in the meantime is only
                        // acknowledged.
                        if(teamMsg.isLocalFileExist())
                        {
                            sendTeamMsgReceived(teamMsg);
                            return;
                        }

                        // The file bytes are read as UTF-8 text holding base64. UTF-8 is a charset
                        // every Java platform must support, so the catch only satisfies the
                        // checked exception.
                        String base64Text = "";
                        try
                        {
                            base64Text = new String(action.mBuffer, "UTF8");
                        }
                        catch(UnsupportedEncodingException e)
                        {
                            e.printStackTrace();
                            DTLog.e("action.mBuffer UnsupportedEncodingException error!");
                            return;
                        }

                        // The decoded text becomes the message content, replacing whatever the
                        // push carried.
                        String originalString = DTTool.getBase64DecodedString(base64Text);
                        teamMsg.setContent(originalString);

                        // The type is switched, NormalFileText to Normal and CustomFileText to
                        // Custom, before saving, so the stored copy is an inline-text message.
                        // Both kinds then post the same text notification.
                        if(teamMsg.getTeamMsgType() == IMTeamMsg.TeamMsgType.NormalFileText)
                        {
                            teamMsg.setTeamMsgType(IMTeamMsg.TeamMsgType.Normal);
                        }
                        else
                        {
                            teamMsg.setTeamMsgType(IMTeamMsg.TeamMsgType.Custom);
                        }
                        // Saving comes before the acknowledgement and history insert, matching the
                        // Normal branch's order.
                        teamMsg.saveFile();

                        sendTeamMsgReceived(teamMsg);
                        insertTeamChatMsgHistory(teamMsg);
                        DTNotificationCenter.getInstance().postNotification("IMReceiveTextFromGroup", teamMsg);
                    }
                };
                action.mOnActionFailedEndListener = new IMAction.OnActionFailedEndListener()
                {

                    @Override
                    public void onActionFailedEnd(String error)
                    {
                        // On a failed download the message is neither stored nor acknowledged, so
                        // the server delivers it again.
                    }
                };
                action.begin();
                break;
            }
            // Group info changed: the message is acknowledged and saved, then group info is
            // refreshed from the server.
            case IMSDKGroupInfoUpdate:
            {
                if(teamMsg.isLocalFileExist())
                {
                    sendTeamMsgReceived(teamMsg);
                    return;
                }

                sendTeamMsgReceived(teamMsg);
                teamMsg.saveFile();

                // The team ID is turned into the group key by string concatenation, so 1024
                // becomes "1024".
                IMGroupInfo groupInfo = IMSDKGroup.getGroupInfo(teamMsg.getTeamID()+"");
                // The name is captured before the refresh so the done callback can tell a rename
                // from other edits.
                final String teamName = groupInfo.getGroupName();

                final IMActionGroupGetInfo action = new IMActionGroupGetInfo();
                action.mOnActionDoneEndListener = new IMAction.OnActionDoneEndListener()
                {

                    @Override
                    public void onActionDoneEnd()
                    {
                        IMGroupInfo groupInfoNew = IMSDKGroup.getGroupInfo(teamMsg.getTeamID()+"");
                        // An unchanged name posts CustomGroupInfoUpdated. A different one posts
                        // GroupNameUpdated; for example, "Team A" before and "Team B" after counts
                        // as a rename.
                        if(teamName.equals(groupInfoNew.getGroupName()))
                        {
                            DTNotificationCenter.getInstance().postNotification("CustomGroupInfoUpdated", teamMsg);
                        }
                        else
                        {
                            DTNotificationCenter.getInstance().postNotification("GroupNameUpdated", teamMsg);
                        }
                    }
                };
                action.mOnActionFailedEndListener = new IMAction.OnActionFailedEndListener()
                {

                    @Override
                    public void onActionFailedEnd(String error)
                    {
                        DTLog.w("IMActionGroupGetInfo error=" + error);
                    }
                };
                // The refresh request uses the message's group ID, while the name lookups use the
                // team ID as a string.
                action.mGroupID = teamMsg.getGroupID();
                action.begin();

                break;
            }

            // The group was deleted: after the acknowledgement and save, the user is removed from
            // its member list and the team from the user's own info.
            case IMSDKGroupDeleted:
            {
                if(teamMsg.isLocalFileExist())
                {
                    sendTeamMsgReceived(teamMsg);
                    return;
                }

                sendTeamMsgReceived(teamMsg);
                teamMsg.saveFile();

                IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance().getTeamInfo(teamMsg.getTeamID());
                // Only this branch checks the team info for null. If it is null, the message stays
                // saved and acknowledged, but the local lists are left unchanged.
                if(teamInfo == null)
                {
                    DTLog.w("teamInfo == null");
                    return;
                }

                // Both the team's member list and the user's team list are saved separately, so
                // each persisted copy reflects the removal.
                teamInfo.remove(IMUsersMgr.getInstance().getMySelfUID());
                teamInfo.saveFile();

                IMPrivateUserInfo userInfo = IMUsersMgr.getInstance().getMySelfUserInfo();
                userInfo.removeTeam(teamMsg.getTeamID());
                userInfo.saveFile();

                DTNotificationCenter.getInstance().postNotification("GroupDeletedByUser", teamMsg);
            }
            break;
            // A member joined: the branch splits on whether the operation's target UID is the
            // current user.
            case IMSDKGroupNewUser:
            {
                if(teamMsg.isLocalFileExist())
                {
                    sendTeamMsgReceived(teamMsg);
                    return;
                }

                sendTeamMsgReceived(teamMsg);
                teamMsg.saveFile();

                //被添加到群组中
                if(teamMsg.getOperationUID() == IMUsersMgr.getInstance().getMySelfUID())
                {
                    // In both cases group info is refreshed first, and the notification is posted
                    // only after the refresh succeeds. A failure is only logged.
                    final IMActionGroupGetInfo action = new IMActionGroupGetInfo();
                    action.mOnActionDoneEndListener = new IMAction.OnActionDoneEndListener()
                    {

                        @Override
                        public void onActionDoneEnd()
                        {
                            DTNotificationCenter.getInstance().postNotification("AddedToGroup", teamMsg);
                        }
                    };
                    action.mOnActionFailedEndListener = new IMAction.OnActionFailedEndListener()
                    {

                        @Override
                        public void onActionFailedEnd(String error)
                        {
                            DTLog.w("IMActionGroupGetInfo error=" + error);
                        }
                    };
                    action.mGroupID = teamMsg.getGroupID();
                    action.begin();
                }
                else
                {
                    DTLog.d("teamMsg.getOperationUID() != IMUsersMgr.getInstance().getMySelfUID() ," + teamMsg.getOperationUID() + "!=" + IMUsersMgr.getInstance().getMySelfUID());
                    // Another member joined, so GroupMemberUpdated follows the refresh.
                    final IMActionGroupGetInfo action = new IMActionGroupGetInfo();
                    action.mOnActionDoneEndListener = new IMAction.OnActionDoneEndListener()
                    {
                        @Override
                        public void onActionDoneEnd()
                        {
                            DTNotificationCenter.getInstance().postNotification("GroupMemberUpdated", teamMsg);
                        }
                    };
                    action.mOnActionFailedEndListener = new IMAction.OnActionFailedEndListener()
                    {

                        @Override
                        public void onActionFailedEnd(String error)
                        {
                            DTLog.w("IMActionGroupGetInfo error=" + error);
                        }
                    };
                    action.mGroupID = teamMsg.getGroupID();
                    action.begin();
                }
            }
            break;

            // A member was removed: the operation's target UID is taken out of the stored member
            // list and the list is saved.
            case IMSDKGroupUserRemoved:
            {
                if(teamMsg.isLocalFileExist())
                {
                    sendTeamMsgReceived(teamMsg);
                    return;
                }

                sendTeamMsgReceived(teamMsg);
                teamMsg.saveFile();

                IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance().getTeamInfo(teamMsg.getTeamID());
                teamInfo.remove(teamMsg.getOperationUID());
                teamInfo.saveFile();

                // A team-specific key is posted without an object, followed by the general
                // member-update notification carrying the message.
                DTNotificationCenter.getInstance().postNotification("GroupMemberRemoved:" + teamInfo.getTeamID());
                DTNotificationCenter.getInstance().postNotification("GroupMemberUpdated", teamMsg);
            }
            break;
            // A member left: the sender UID, not the operation UID, is removed from the member
            // list.
            case IMSDKGroupQuit:
            {
                if(teamMsg.isLocalFileExist())
                {
                    sendTeamMsgReceived(teamMsg);
                    return;
                }

                sendTeamMsgReceived(teamMsg);
                teamMsg.saveFile();

                IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance().getTeamInfo(teamMsg.getTeamID());
                teamInfo.remove(teamMsg.getFromUID());
                teamInfo.saveFile();

                // Unlike the removal branch, this team-specific notification carries the
                // operation's custom user ID as its object.
                DTNotificationCenter.getInstance().postNotification("GroupMemberRemoved:" + teamInfo.getTeamID(), teamMsg.getOperationCustomUserID());
                DTNotificationCenter.getInstance().postNotification("GroupMemberUpdated", teamMsg);
                break;
            }
            // Unhandled types are ignored without acknowledgement or storage.
            default:
                break;
        }
    }

}
