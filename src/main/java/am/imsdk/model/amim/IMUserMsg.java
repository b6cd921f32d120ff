/*
 * Models a one-to-one chat message and the layout of its local storage. setRecvJSON fills it from
 * a server push, choosing which of three managers turns each numeric uid into a custom user ID by
 * the uid's low four bits. buildJson and parseJson round-trip the stored fields. getDirectory,
 * getFileName and their encoded variants derive the storage location from the logged-in user, the
 * other party, the direction and either the message ID or the client send time. The file name
 * changes once a sent message receives its server ID.
 */
package am.imsdk.model.amim;

import am.imsdk.model.ambase.IMBaseMsg;
import am.imsdk.model.kefu.IMCustomerServiceMgr;
import am.imsdk.model.servicenumber.IMServiceNumberMgr;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTTool;

import android.util.SparseArray;

import imsdk.data.localchatmessagehistory.IMChatMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class IMUserMsg extends IMBaseMsg {

    /**所聊天好友的CustomUserID，与mFromCustomUserID是对应的。*/
    private String mToCustomUserID = "";
    /**消息类型*/
    private UserMsgType mUserMsgType = UserMsgType.Normal;
    /**
     * Reset to 0 by setRecvJSON only when every step of the parse succeeds; buildJson and
     * parseJson never store it.
     */
    private int mStatus = 0;
    /**
     * Created on first use by getUserChatMessage and reused after that; never written by
     * buildJson.
     */
    private IMChatMessage mUserChatMessage;
    /**
     * Stored under the key "showMsgTime" rather than under the field's own name.
     */
    private boolean isShowMsgTime;

    /**
     * Each constant carries the int code used on the wire. Codes with no constant, such as 7 or
     * 50, make fromInt return null.
     */
    public enum UserMsgType {
        /**普通文本消息*/
        Normal(0),
        /**单位消息*/
        Unit(1),
        /**语音消息*/
        Audio(2),
        /**图片消息*/
        Photo(3),
        /**普通文件消息*/
        NormalFileText(4),
        /**视频*/
        Video(5),
        /**文件*/
        File(6),

        /**系统消息*/
        System(9),
        /**添加好友请求*/
        IMSDKFriendRequest(10),
        /**同意添加对方为好友*/
        IMSDKAgreeToFriendRequest(11),
        /**拒绝添加对方为好友*/
        IMSDKRejectToFriendRequest(12),
        IMSDKBlacklist(13),
        /**IMSDK的通知类型*/
        IMSDKNotice(20),
        IMSDKNoticeFileText(24),

        //--------------- 群聊的自定义消息类型-----------
        IMSDKGroupNoticeBeAdded(31),
        IMSDKGroupNoticeBeRemoved(32),

        /**自定义消息类型*/
        Custom(100),
        CustomFileText(104),
        CustomViewText(101),
        CustomViewFileText(105);

        private final int value;

        /**
         * Must stay declared before the static block below, because static initializers run in
         * text order after the constants exist; otherwise the loop would fill a null array.
         */
        private static final SparseArray<UserMsgType> sValuesArray = new SparseArray<UserMsgType>();

        static {
            // Codes are distinct, so each constant gets its own slot; a duplicate code would
            // silently replace the earlier constant in the lookup.
            for (UserMsgType type : values()) {
                sValuesArray.put(type.getValue(), type);
            }
        }

        /**
         * 枚举类型的构造函数
         * @param _value int值
         */
        private UserMsgType(int _value) {
            value = _value;
        }

        /**
         * get 枚举类型的int值
         * @return 枚举类型的int值
         */
        public int getValue() {
            return value;
        }

        /**
         * 由int类型转变为枚举类型
         * @param _type int值
         * @return 枚举类型
         */
        public static UserMsgType fromInt(int _type) {
            // Logs and returns null for an unknown code, so callers must check before using the
            // result.
            UserMsgType type = sValuesArray.get(_type);
            if (type == null) {
                DTLog.e("type == null");
                return null;
            }
            return type;
        }
    }

    @Override
    public String buildJson() throws JSONException {
        // Writes the type by constant name, not by int code, so renaming a constant makes
        // parseJson's valueOf throw on messages already stored.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("mIsRecv", isRecv());
        jsonObject.put("mFromCustomUserID", getFromCustomUserID());
        jsonObject.put("mClientSendTime", getClientSendTime());
        jsonObject.put("mServerSendTime", getServerSendTime());
        jsonObject.put("mContent", getContent());
        jsonObject.put("mMsgID", getMsgID());
        jsonObject.put("mToCustomUserID", getToCustomUserID());
        jsonObject.put("mUserMsgType", getUserMsgType().name());
        jsonObject.put("showMsgTime", isShowMsgTime());
        return jsonObject.toString();
    }

    @Override
    public void parseJson(JSONObject jsonObject) throws JSONException {
        // A null object leaves every field unchanged, and keys missing from the object keep their
        // current values.
        if (null == jsonObject) {
            return;
        }
        if (jsonObject.has("mIsRecv")) {
            setIsRecv(jsonObject.getBoolean("mIsRecv"));
        }
        if (jsonObject.has("mFromCustomUserID")) {
            setFromCustomUserID(jsonObject.getString("mFromCustomUserID"));
        }
        if (jsonObject.has("mClientSendTime")) {
            setClientSendTime(jsonObject.getLong("mClientSendTime"));
        }
        if (jsonObject.has("mServerSendTime")) {
            setServerSendTime(jsonObject.getLong("mServerSendTime"));
        }
        if (jsonObject.has("mContent")) {
            setContent(jsonObject.getString("mContent"));
        }
        if (jsonObject.has("mMsgID")) {
            setMsgID(jsonObject.getLong("mMsgID"));
        }
        if (jsonObject.has("mToCustomUserID")) {
            setToCustomUserID(jsonObject.getString("mToCustomUserID"));
        }
        if (jsonObject.has("mUserMsgType")) {
            // valueOf throws IllegalArgumentException for an unknown name; that exception passes
            // through, since it is not a JSONException.
            setUserMsgType(UserMsgType.valueOf(jsonObject.getString("mUserMsgType")));
        }
        if (jsonObject.has("showMsgTime")) {
            setShowMsgTime(jsonObject.getBoolean("showMsgTime"));
        }
    }

    @Override
    public void removeFileCallback() {

    }

    @Override
    public String[] getEncryptedDirectory() {
        // Same three levels as getDirectory: a fixed root, the encoded own UID, then the MD5
        // string of the other party's ID in place of the plain ID.
        return new String[]{"IUM", DTTool.getEncodedString(IMUsersMgr.getInstance().getMySelfUID()),
                DTTool.getMD5String(getOppositeCustomUserID())};
    }

    @Override
    public String[] getDirectory() {
        return new String[]{"IMUserMsg", IMUsersMgr.getInstance().getMySelfUID() + "",
                getOppositeCustomUserID()};
    }

    @Override
    public String getEncryptedFileName() {
        // Received with ID 42 gives "R_" plus the encoding of 42, and received with ID 0 gives
        // null. Sent with no ID yet gives the encoded send time with no prefix; sent with an ID
        // gives "S_" plus its encoding.
        if(isRecv()) {
            if(0 == getMsgID()) {
                return null;
            }

            return "R_" + DTTool.getEncodedString(getMsgID());
        }

        if(0 == getMsgID()) {
            return DTTool.getEncodedString(getClientSendTime());
        }

        return "S_" + DTTool.getEncodedString(getMsgID());
    }

    @Override
    public String getFileName() {
        // Example: a sent message with send time 12345 is named "12345" until the server assigns
        // ID 77, then "S_77". A received message needs a nonzero ID, or null is returned.
        if(isRecv()) {
            if(0 == getMsgID()) {
                return null;
            }

            return "R_" + getMsgID();
        }

        if(0 == getMsgID()) {
            return getClientSendTime() + "";
        }

        return "S_" + getMsgID();
    }

    @Override
    public String getSendStatusChangedNotificationKey() {
        if(isRecv()) {
            DTLog.w("mIsRecv is true");
            return "";
        }

        // Recipient ID joined directly to the send time, e.g. "u1" and 12345 give "u112345";
        // received messages get "" after a warning.
        return mToCustomUserID + getClientSendTime();
    }

    public void setRecvJSON(JSONObject _recvJsonObject) {
        if (null == _recvJsonObject) {
            DTLog.e("recvJsonObject == null");
            return;
        }

        try {
            // Marked as received before any field is read, so a parse that stops early still
            // leaves the message flagged as received.
            setIsRecv(true);
            setServerSendTime(_recvJsonObject.getLong("sendtime"));
            setContent(_recvJsonObject.getString("msgcontent"));
            setMsgID(_recvJsonObject.getLong("msgid"));
            // fromInt gives null for a code with no constant; such a message is left unfilled,
            // so it is dropped rather than stored with a null type.
            UserMsgType userMsgType = UserMsgType.fromInt(_recvJsonObject.getInt("msgtype"));
            if (userMsgType == null) {
                DTLog.e("userMsgType == null");
                return;
            }
            setUserMsgType(userMsgType);

            {
                // Low four bits pick the lookup: 6 uses the customer-service manager, 8 the
                // service-number manager, anything else the user manager. For example 22 is 0x16,
                // whose low bits are 6.
                long uid = _recvJsonObject.getLong("touid");
                if (uid == 0) {
                    DTLog.e("uid == 0");
                    return;
                }

                if ((uid & 0xF) == 6) {
                    mToCustomUserID = IMCustomerServiceMgr.getInstance().getCustomUserID(uid);
                } else if ((uid & 0xF) == 8) {
                    mToCustomUserID = IMServiceNumberMgr.getInstance().getCustomUserID(uid);
                } else {
                    mToCustomUserID = IMUsersMgr.getInstance().getCustomUserID(uid);
                }

                // An empty result means the lookup failed; returning here leaves the sender unset
                // and mStatus untouched.
                if (mToCustomUserID.length() == 0) {
                    DTLog.e("mToCustomUserID.length() == 0, uid=" + uid);
                    return;
                }
            }

            {
                // Same low-bit rule as for touid, applied to the sender.
                long uid = _recvJsonObject.getLong("fromuid");
                if (uid == 0) {
                    DTLog.e("uid == 0");
                    return;
                }

                if ((uid & 0xF) == 6) {
                    setFromCustomUserID(IMCustomerServiceMgr.getInstance().getCustomUserID(uid));
                } else if ((uid & 0xF) == 8) {
                    setFromCustomUserID(IMServiceNumberMgr.getInstance().getCustomUserID(uid));
                } else {
                    setFromCustomUserID(IMUsersMgr.getInstance().getCustomUserID(uid));
                }

                if (getFromCustomUserID().length() == 0) {
                    DTLog.e("mFromCustomUserID.length() == 0, uid=" + uid);
                    return;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            DTLog.e("recvJsonObject.get error! recvJsonObject=" + _recvJsonObject);
            return;
        }

        // Reached only when every field above was read and both IDs resolved.
        mStatus = 0;
    }

    /**
     * The other party: the sender when received, the recipient when sent. Returns "" while no user
     * is logged in, which also empties the last level of both directory paths.
     */
    public String getOppositeCustomUserID() {
        if(IMUsersMgr.getInstance().getMySelfUID() == 0) {
            DTLog.w("IMUsersMgr.getInstance().getMySelfUID() == 0");
            return "";
        }

        return isRecv() ? getFromCustomUserID() : mToCustomUserID;
    }

    /**
     * Asks only the user manager, unlike getFromUID, which also tries the customer-service and
     * service-number managers.
     */
    public long getToUID() {
        if(mToCustomUserID.length() == 0) {
            return 0;
        }

        return IMUsersMgr.getInstance().getUID(mToCustomUserID);
    }

    @Override
    public long getFromUID() {
        if(getFromCustomUserID().length() == 0) {
            DTLog.e("mFromCustomUserID.length() == 0");
            return 0;
        }

        // Tries the user, customer-service and service-number managers in that order; the first
        // nonzero UID wins, and 0 means none knew the ID.
        long uid = IMUsersMgr.getInstance().getUID(getFromCustomUserID());
        if(0 == uid) {
            uid = IMCustomerServiceMgr.getInstance().getUID(getFromCustomUserID());
        }

        if(0 == uid) {
            uid = IMServiceNumberMgr.getInstance().getUID(getFromCustomUserID());
        }

        return uid;
    }

    public String getToCustomUserID() {
        return mToCustomUserID;
    }

    public void setToCustomUserID(String toCustomUserID) {
        mToCustomUserID = toCustomUserID;
    }

    public UserMsgType getUserMsgType() {
        return mUserMsgType;
    }

    public void setUserMsgType(UserMsgType userMsgType) {
        mUserMsgType = userMsgType;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        this.mStatus = status;
    }

    public IMChatMessage getUserChatMessage() {
        // Builds the wrapper around this message once and returns the same instance until
        // setUserChatMessage replaces it.
        if(null != mUserChatMessage) {
            return mUserChatMessage;
        }

        mUserChatMessage = new IMChatMessage(this);
        return mUserChatMessage;
    }

    public void setUserChatMessage(IMChatMessage mUserChatMessage) {
        this.mUserChatMessage = mUserChatMessage;
    }

    public boolean isShowMsgTime() {
        return isShowMsgTime;
    }

    public void setShowMsgTime(boolean showMsgTime) {
        isShowMsgTime = showMsgTime;
    }
}
