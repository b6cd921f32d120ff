/*
 * Holds one customer-service account's UID, custom ID, nickname and email, saved as JSON through
 * BaseFileModel. The file name comes from mUID, so setUID has to run before readFromFile, saveFile
 * or isLocalFileExist. IMCustomerServiceMgr creates, caches and saves these objects.
 */
package am.imsdk.model.kefu;

import am.imsdk.model.base.BaseFileModel;
import am.imsdk.t.DTTool;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Details of one customer-service account, one JSON file per UID, beside the manager's file.
 */
public class IMPrivateCSInfo extends BaseFileModel {
    private long mUID;
    private String mCustomUserID = "";
    private String mNickName = "";
    private String mEmail = "";

    @Override
    public String[] getEncryptedDirectory() {
        // The same directory as IMCustomerServiceMgr; the UID-based file name keeps each account
        // separate.
        return new String[] {"ICSI"};
    }

    @Override
    public String[] getDirectory() {
        return new String[] {"IMCustomerServiceInfo"};
    }

    @Override
    public String getEncryptedFileName() {
        // The name depends on mUID; with mUID still 0 every unset object points at the same file.
        return DTTool.getEncodedString(mUID);
    }

    @Override
    public String getFileName() {
        return mUID + "";
    }

    @Override
    public String buildJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("mUID", mUID);
        jsonObject.put("mCustomUserID", mCustomUserID);
        jsonObject.put("mNickName", mNickName);
        jsonObject.put("mEmail", mEmail);
        return jsonObject.toString();
    }

    @Override
    public void parseJson(JSONObject jsonb) throws JSONException {
        if (jsonb == null) {
            return;
        }
        // Each field falls back to its current value when the key is missing, so an older file
        // with fewer keys still loads.
        mUID = jsonb.optLong("mUID", mUID);
        mCustomUserID = jsonb.optString("mCustomUserID", mCustomUserID);
        mNickName = jsonb.optString("mNickName", mNickName);
        mEmail = jsonb.optString("mEmail", mEmail);
    }

    @Override
    public void removeFileCallback() {
    }

    public long getUID() {
        return mUID;
    }

    public void setUID(long uid) {
        mUID = uid;
    }

    public String getCustomUserID() {
        return mCustomUserID;
    }

    public void setCustomUserID(String customUserID) {
        // The string setters turn null into "", matching the field defaults.
        mCustomUserID = customUserID == null ? "" : customUserID;
    }

    public String getNickName() {
        return mNickName;
    }

    public void setNickName(String nickName) {
        mNickName = nickName == null ? "" : nickName;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email == null ? "" : email;
    }
}
