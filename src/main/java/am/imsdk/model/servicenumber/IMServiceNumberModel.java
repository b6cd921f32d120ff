/*
 * One service-number account record: UID, name, service ID, icon file ID and description, stored
 * as a JSON file named after the UID. IMServiceNumberMgr fills it from server JSON in saveSNInfo,
 * or sets the UID and calls readFromFile. The UID must be set before any file call because it
 * selects the file.
 */
package am.imsdk.model.servicenumber;

import am.imsdk.model.base.BaseFileModel;
import am.imsdk.t.DTTool;

import org.json.JSONException;
import org.json.JSONObject;

public class IMServiceNumberModel extends BaseFileModel {

    // user's id
    private long mUID;
    
    // service number name
    private String mServiceName;
    
    // service number id
    private String mServiceId;
    
    // service number icon file id
    private String mServiceFileID;
    
    // service number description
    private String mServiceDesc;
    
    @Override
    public String[] getEncryptedDirectory() {
        return new String[] {"ISNI"};
    }

    @Override
    public String[] getDirectory() {
        return new String[] {"IMServiceNumberInfo"};
    }

    @Override
    public String getEncryptedFileName() {
        // The name is DTTool.getEncodedString applied to the UID, so a record left at UID 0 shares
        // one file with every other unset record.
        return DTTool.getEncodedString(mUID);
    }

    @Override
    public String getFileName() {
        // UID 42 gives "42".
        return mUID + "";
    }

    @Override
    public String buildJson() throws JSONException {
        // JSONObject.put with a null value removes the key, so null string fields are left out and
        // stay null after parseJson.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("mUID", mUID);
        jsonObject.put("mServiceId", mServiceId);
        jsonObject.put("mServiceName", mServiceName);
        jsonObject.put("mServiceFileID", mServiceFileID);
        jsonObject.put("mServiceDesc", mServiceDesc);
        return jsonObject.toString();
    }

    @Override
    public void parseJson(JSONObject jsonb) throws JSONException {
        if (jsonb == null) {
            return;
        }

        // Only keys that are present overwrite fields, so absent keys keep the values already in
        // memory, such as a UID set before readFromFile.
        if (jsonb.has("mUID")) {
            mUID = jsonb.getLong("mUID");
        }
        if (jsonb.has("mServiceId")) {
            mServiceId = jsonb.getString("mServiceId");
        }
        if (jsonb.has("mServiceName")) {
            mServiceName = jsonb.getString("mServiceName");
        }
        if (jsonb.has("mServiceFileID")) {
            mServiceFileID = jsonb.getString("mServiceFileID");
        }
        if (jsonb.has("mServiceDesc")) {
            mServiceDesc = jsonb.getString("mServiceDesc");
        }
    }
    
    @Override
    public void removeFileCallback() {
    }

    public long getUID() {
        return mUID;
    }

    public void setUID(long mUID) {
        this.mUID = mUID;
    }

    public String getServiceId() {
        return mServiceId;
    }

    public void setServiceId(String mServiceId) {
        this.mServiceId = mServiceId;
    }

    public String getServiceName() {
        return mServiceName;
    }

    public void setServiceName(String mServiceName) {
        this.mServiceName = mServiceName;
    }

    public String getServiceFileID() {
        return mServiceFileID;
    }

    public void setServiceFileID(String mServiceFileID) {
        this.mServiceFileID = mServiceFileID;
    }

    public String getServiceDesc() {
        return mServiceDesc;
    }

    public void setServiceDesc(String mServiceDesc) {
        this.mServiceDesc = mServiceDesc;
    }
}
