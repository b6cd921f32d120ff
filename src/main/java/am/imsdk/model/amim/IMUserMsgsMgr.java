/*
 * Caches one-to-one messages for the logged-in user in three inherited maps: unsent keyed by
 * client send time, sent keyed by recipient plus "_" plus message ID, and received keyed by sender
 * plus "_" plus message ID. Each lookup returns the cached object or builds a message, sets its
 * key fields, loads it through readFromFile and caches it. moveUnsentUserMsgToBeSent re-keys a
 * message once its server ID is known. The JSON overload instead fills a new message through
 * setRecvJSON. Most methods require mUID to be nonzero and equal to the current own UID.
 */
package am.imsdk.model.amim;

import am.imsdk.model.IMParamJudge;
import am.imsdk.model.ambase.IMBaseMsgsMgr;
import am.imsdk.model.kefu.IMCustomerServiceMgr;
import am.imsdk.model.servicenumber.IMServiceNumberMgr;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;

import imsdk.data.IMMyself;

import org.json.JSONException;
import org.json.JSONObject;

public final class IMUserMsgsMgr extends IMBaseMsgsMgr {

    /**
     * volatile so the double-checked read in getInstance sees a fully built instance.
     */
    private static volatile IMUserMsgsMgr sSingleton;

    public static IMUserMsgsMgr getInstance() {
        if (null == sSingleton) {
            synchronized (IMUserMsgsMgr.class) {
                if (null == sSingleton) {
                    sSingleton = new IMUserMsgsMgr();
                }
            }
        }

        return sSingleton;
    }

    /**
     * Replaces the shared instance unconditionally; code still holding the old reference keeps
     * working on the old maps.
     */
    public static void newInstance() {
        synchronized (IMUserMsgsMgr.class) {
            sSingleton = new IMUserMsgsMgr();
        }
    }

    public IMUserMsg getUnsentUserMsg(String toCustomUserID, long clientSendTime) {
        if(mUID == 0) {
            DTLog.e("mUID == 0");
            return null;
        }

        // Unlike the other lookups, this only checks that someone is logged in, not that mUID
        // matches that user.
        if(IMUsersMgr.getInstance().getMySelfUID() == 0) {
            DTLog.e("IMUsersMgr.getInstance().getMySelfUID() == 0");
            return null;
        }

        if(!IMParamJudge.isCustomUserIDLegal(toCustomUserID)) {
            DTLog.e("!IMParamJudge.isCustomUserIDLegal(toCustomUserID)"
                    + ",toCustomUserID=" + toCustomUserID);
            return null;
        }

        // The key is the send time alone, e.g. 12345 becomes "12345", the same text getFileName
        // gives an unsent message; the recipient is not part of it.
        String key = clientSendTime + "";

        {
            IMUserMsg result = (IMUserMsg)mMapBaseMsgsUnsent.get(key);
            if (null != result) {
                return result;
            }
        }

        IMUserMsg result = new IMUserMsg();
        result.setFromCustomUserID(IMMyself.getCustomUserID());
        result.setToCustomUserID(toCustomUserID);
        result.setClientSendTime(clientSendTime);

        // Runs after the key fields are set, since those are what getDirectory and getFileName
        // derive the storage location from.
        result.readFromFile();

        mMapBaseMsgsUnsent.put(key, result);

        return result;
    }

    public IMUserMsg getSentUserMsg(String toCustomUserID, long msgID) {
        if(mUID == 0) {
            DTLog.e("mUID == 0");
            return null;
        }

        if (mUID != IMUsersMgr.getInstance().getMySelfUID()) {
            DTLog.e("mUID != IMUsersMgr.getInstance().getMySelfUID()"
                    + ",mUID=" + mUID
                    + " IMUsersMgr.getInstance().getMySelfUID()=" + IMUsersMgr.getInstance().getMySelfUID());
            return null;
        }

        if(!IMParamJudge.isCustomUserIDLegal(toCustomUserID)) {
            DTLog.e("!IMParamJudge.isCustomUserIDLegal(toCustomUserID)");
            return null;
        }

        if(0 == msgID) {
            DTLog.e("msgID == 0");
            return null;
        }

        // For example recipient "u1" and ID 77 give "u1_77", the same form
        // moveUnsentUserMsgToBeSent uses.
        String key = toCustomUserID + "_" + msgID;

        {
            IMUserMsg result = (IMUserMsg)mMapBaseMsgsSent.get(key);
            if (null != result) {
                return result;
            }
        }

        IMUserMsg result = new IMUserMsg();
        result.setFromCustomUserID(IMMyself.getCustomUserID());
        result.setToCustomUserID(toCustomUserID);
        result.setMsgID(msgID);

        result.readFromFile();

        mMapBaseMsgsSent.put(key, result);

        return result;
    }

    public IMUserMsg getRecvUserMsg(String fromCustomUserID, long msgID) {
        if(mUID == 0) {
            DTLog.e("mUID == 0");
            return null;
        }

        if (mUID != IMUsersMgr.getInstance().getMySelfUID()) {
            DTLog.e("mUID != IMUsersMgr.getInstance().getMySelfUID()" +
                    ",mUID=" + mUID +
                    " IMUsersMgr.getInstance().getMySelfUID()=" + IMUsersMgr.getInstance().getMySelfUID());
            return null;
        }

        if (!IMParamJudge.isCustomUserIDLegal(fromCustomUserID)) {
            DTLog.e("!IMParamJudge.isCustomUserIDLegal(fromCustomUserID)"
                    + ",fromCustomUserID=" + fromCustomUserID);
            return null;
        }

        if(0 == msgID) {
            DTLog.e("msgID == 0");
            return null;
        }

        String key = fromCustomUserID + "_" + msgID;

        {
            IMUserMsg result = (IMUserMsg)mMapBaseMsgsRecv.get(key);
            if (null != result) {
                return result;
            }
        }

        IMUserMsg result = new IMUserMsg();
        result.setFromCustomUserID(fromCustomUserID);
        result.setMsgID(msgID);
        result.setToCustomUserID(IMMyself.getCustomUserID());
        // Must be set before readFromFile, because the directory and file name branch on isRecv.
        result.setIsRecv(true);

        result.readFromFile();

        mMapBaseMsgsRecv.put(key, result);

        return result;
    }

    public void moveUnsentUserMsgToBeSent(IMUserMsg userMsg) {
        if(mUID == 0) {
            DTLog.e("mUID == 0");
            return;
        }

        if (mUID != IMUsersMgr.getInstance().getMySelfUID()) {
            DTLog.e("mUID != IMUsersMgr.getInstance().getMySelfUID()"
                    + ",mUID=" + mUID
                    + " IMUsersMgr.getInstance().getMySelfUID()=" + IMUsersMgr.getInstance().getMySelfUID());
            return;
        }

        if(null == userMsg) {
            DTLog.e("userMsg == null");
            return;
        }

        if(userMsg.isRecv()) {
            DTLog.e("userMsg.mIsRecv is true");
            return;
        }

        if(userMsg.getClientSendTime() == 0) {
            DTLog.e("userMsg.mClientSendTime == 0");
            return;
        }

        // A message without a server ID cannot be moved, because the sent key is built from that
        // ID.
        if(userMsg.getMsgID() == 0) {
            DTLog.e("userMsg.mMsgID == 0");
            return;
        }

        if(!IMParamJudge.isCustomUserIDLegal(userMsg.getToCustomUserID())) {
            DTLog.e("!IMParamJudge.isCustomUserIDLegal(userMsg.mToCustomUserID)"
                    + ",userMsg.mToCustomUserID=" + userMsg.getToCustomUserID());
            return;
        }

        // Example: send time 12345 to "u1" that got ID 77 moves from "12345" to "u1_77". The new
        // entry is stored before the old one is removed.
        String oldKey = userMsg.getClientSendTime() + "";
        String newKey = userMsg.getToCustomUserID() + "_" + userMsg.getMsgID();

        mMapBaseMsgsSent.put(newKey, userMsg);
        mMapBaseMsgsUnsent.remove(oldKey);
    }

    public IMUserMsg getRecvUserMsg(JSONObject jsonObject) {
        if(mUID == 0) {
            DTLog.e("mUID == 0");
            return null;
        }

        if (mUID != IMUsersMgr.getInstance().getMySelfUID()) {
            DTLog.e("mUID != IMUsersMgr.getInstance().getMySelfUID()"
                    + ",mUID=" + mUID
                    + "IMUsersMgr.getInstance().getMySelfUID()" + IMUsersMgr.getInstance().getMySelfUID());
            return null;
        }

        if(null == jsonObject) {
            DTLog.e("jsonObject == null");
            return null;
        }

        if(!(jsonObject instanceof JSONObject)) {
            DTLog.e("!(jsonObject instanceof JSONObject)");
            return null;
        }

        long fromUID = 0;
        long msgID = 0;
        try {
            fromUID = jsonObject.getLong("fromuid");
            msgID = jsonObject.getLong("msgid");
        } catch (JSONException e) {
            e.printStackTrace();
            DTLog.e("jsonObject get error! jsonObject=" + jsonObject);
            return null;
        }

        if(0 == fromUID) {
            DTLog.e("fromUID == 0");
            return null;
        }

        if(0 == msgID) {
            DTLog.e("msgID == 0");
            return null;
        }

        String customUserID = null;
        // Same low-four-bit rule as IMUserMsg.setRecvJSON, so the key matches the sender ID that
        // parse stores. For example 24 is 0x18, which selects the service-number manager.
        if((fromUID & 0xF) == 6) {
            customUserID = IMCustomerServiceMgr.getInstance().getCustomUserID(fromUID);
        } else if((fromUID & 0xF) == 8) {
            customUserID = IMServiceNumberMgr.getInstance().getCustomUserID(fromUID);
        } else {
            customUserID = IMUsersMgr.getInstance().getCustomUserID(fromUID);
        }

        if(!IMParamJudge.isCustomUserIDLegal(customUserID)) {
            DTLog.e("!IMParamJudge.isCustomUserIDLegal(customUserID)"
                    + ",customUserID=" + customUserID);
            return null;
        }

        // Same key form as getRecvUserMsg(String, long), so both overloads share one cached object
        // per received message.
        String key = customUserID + "_" + msgID;

        {
            IMUserMsg result = (IMUserMsg)mMapBaseMsgsRecv.get(key);
            if (null != result) {
                return result;
            }
        }

        IMUserMsg result = new IMUserMsg();
        // Filled from the push itself rather than by readFromFile, and cached whether or not the
        // parse completed.
        result.setRecvJSON(jsonObject);

        mMapBaseMsgsRecv.put(key, result);

        return result;
    }
}
