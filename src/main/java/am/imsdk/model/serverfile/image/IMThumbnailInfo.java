/*
 * Stores, for each server file ID, which thumbnail sizes have been written to disk, as a JSON map
 * from "W_H" keys to booleans. IMImageThumbnail reads this record, adds its own size after writing
 * a bitmap and saves it again. It also reads the keys to find a larger cached size to scale from.
 */
package am.imsdk.model.serverfile.image;

import am.imsdk.model.base.BaseFileModel;
import am.imsdk.t.DTTool;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IMThumbnailInfo extends BaseFileModel {
    private String mFileID = "";
    /**
     * Keys look like "200_200". IMImageThumbnail only checks whether a key is present and never
     * reads the value.
     */
    private HashMap<String, Boolean> mMapThumbExist = new HashMap<String, Boolean>();
    
    @Override
    public String[] getEncryptedDirectory() {
        return new String[]{"II"};
    }

    @Override
    public String[] getDirectory() {
        return new String[]{"IMImage"};
    }

    @Override
    public String getEncryptedFileName() {
        // Gives one info file per file ID: the DTTool.getMD5String value of the ID followed by
        // "_ti".
        return DTTool.getMD5String(mFileID) + "_ti";
    }

    @Override
    public String getFileName() {
        // There is no separator, so ID "abc" gives "abcthumbinfo.txt".
        return mFileID + "thumbinfo.txt";
    }

    @Override
    public String buildJson() throws JSONException {
        // Output shape: {"mFileID":"abc","mMapThumbExist":{"100_100":true}}.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("mFileID", mFileID);
        
        JSONObject thumbExistJson = new JSONObject();
        Iterator<Map.Entry<String, Boolean>> iter = mMapThumbExist.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Boolean> entry = iter.next();
            thumbExistJson.put(entry.getKey(), entry.getValue());
        }
        jsonObject.put("mMapThumbExist", thumbExistJson);
        
        return jsonObject.toString();
    }

    @Override
    public void parseJson(JSONObject jsonb) throws JSONException {
        if (jsonb == null) {
            return;
        }

        String key = null;
        if (jsonb.has("mFileID")) {
            mFileID = jsonb.getString("mFileID");
        }

        // Entries are added to the map already in memory, not put in its place. getBoolean throws
        // JSONException if a value is not a boolean.
        if (jsonb.has("mMapThumbExist")) {
            JSONObject cjson = jsonb.getJSONObject("mMapThumbExist");
            if (cjson != null && cjson.length() > 0) {
                Iterator<String> iter = cjson.keys();
                while (iter.hasNext()) {
                    key = iter.next();
                    mMapThumbExist.put(key, cjson.getBoolean(key));
                }
            }
        }
    }

    @Override
    public void removeFileCallback() {
    }
    
    public String getFileID() {
        return mFileID;
    }

    public void setFileID(String mFileID) {
        this.mFileID = mFileID;
    }
    
    /**
     * Returns the live map. Callers change it directly and must call saveFile to keep the change.
     */
    public HashMap<String, Boolean> getMapThumbExist() {
        return mMapThumbExist;
    }
    
}
