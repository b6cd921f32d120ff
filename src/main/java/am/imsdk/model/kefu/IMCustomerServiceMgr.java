/*
 * Holds the two-way mapping between custom user IDs and UIDs for customer-service accounts, plus a
 * cache of IMPrivateCSInfo objects loaded from their own files. getCSInfo(JSONObject) is the entry
 * point for server data: it updates or creates the details, saves them, records both directions
 * with set, and saves the maps. Lookups by UID read the details file from disk the first time and
 * cache them. removeCSInfo and set touch only memory and the details file, not the map file.
 */
package am.imsdk.model.kefu;

import am.imsdk.model.IMAppSettings;
import am.imsdk.model.base.BaseFileModel;
import am.imsdk.t.DTLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide registry linking customer-service IDs and UIDs (UID low nibble 6). Only the two
 * maps are persisted here; each IMPrivateCSInfo keeps its details in its own file.
 */
public class IMCustomerServiceMgr extends BaseFileModel {
    /**
     * volatile so the double-checked locking in getInstance never hands out a half-built manager.
     */
    private static volatile IMCustomerServiceMgr sSingleton = null;

    public static IMCustomerServiceMgr getInstance() {
        if (IMCustomerServiceMgr.sSingleton == null) {
            synchronized (IMCustomerServiceMgr.class) {
                if (IMCustomerServiceMgr.sSingleton == null) {
                    IMCustomerServiceMgr.sSingleton = new IMCustomerServiceMgr();
                }
            }
        }
        return IMCustomerServiceMgr.sSingleton;
    }

    // UID -> 客服ID
    private HashMap<String, String> mMapCustomUserIDs = new HashMap<String, String>();

    // 客服ID -> UID
    private HashMap<String, Long> mMapUIDs = new HashMap<String, Long>();

    // 客服信息
    private ArrayList<IMPrivateCSInfo> mCSInfosList = new ArrayList<IMPrivateCSInfo>();

    @Override
    public String[] getEncryptedDirectory() {
        // The same directory as every IMPrivateCSInfo file; the file names differ.
        return new String[]{"ICSI"};
    }

    @Override
    public String[] getDirectory() {
        return new String[]{"IMCustomerServiceInfo"};
    }

    @Override
    public String getEncryptedFileName() {
        return "ICSM";
    }

    @Override
    public String getFileName() {
        return "IMCustomerServiceMgr";
    }

    @Override
    public String buildJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        JSONObject customUserIDsJson = new JSONObject();
        // JSON object keys are strings, which is why the UID-keyed map already stores its keys as
        // decimal strings.
        for (Map.Entry<String, String> entry : mMapCustomUserIDs.entrySet()) {
            customUserIDsJson.put(entry.getKey(), entry.getValue());
        }
        jsonObject.put("mMapCustomUserIDs", customUserIDsJson);
        JSONObject uidsJson = new JSONObject();
        for (Map.Entry<String, Long> entry : mMapUIDs.entrySet()) {
            uidsJson.put(entry.getKey(), entry.getValue());
        }
        jsonObject.put("mMapUIDs", uidsJson);
        return jsonObject.toString();
    }

    @Override
    public void parseJson(JSONObject jsonb) throws JSONException {
        if (jsonb == null) {
            return;
        }
        // optJSONObject gives null for a missing or non-object value, so a partial file still
        // loads what it has.
        JSONObject cjson = jsonb.optJSONObject("mMapCustomUserIDs");
        if (cjson != null) {
            Iterator<String> iter = cjson.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                // Entries are merged into the existing maps without clearing them first, so
                // reading twice only overwrites matching keys.
                mMapCustomUserIDs.put(key, cjson.getString(key));
            }
        }
        cjson = jsonb.optJSONObject("mMapUIDs");
        if (cjson != null) {
            Iterator<String> iter = cjson.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                mMapUIDs.put(key, cjson.getLong(key));
            }
        }
    }

    @Override
    public void removeFileCallback() {
    }

    /** The details of every known customer-service account */
    public ArrayList<IMPrivateCSInfo> getCSInfosList() {
        // The keys are always written as uid + "" in set, so Long.parseLong turns them back into
        // the UID.
        ArrayList<IMPrivateCSInfo> result = new ArrayList<IMPrivateCSInfo>();
        // One entry a UID: the app's alias "#CustomerService" is another key of the same UID in mMapUIDs
        for (String uid : mMapCustomUserIDs.keySet()) {
            // A UID with no details in memory or on disk is skipped, so the result can be shorter
            // than the map.
            IMPrivateCSInfo info = getCSInfo(Long.parseLong(uid));
            if (info != null) {
                result.add(info);
            }
        }
        return result;
    }

    /** Returns null when nothing is known of the UID */
    public IMPrivateCSInfo getCSInfo(long uid) {
        // 0 is never a valid UID here; it also marks a missing uid key in server JSON.
        if (uid == 0L) {
            return null;
        }
        // Linear search of the cache; the list holds one object per UID that has been looked up or
        // created.
        for (IMPrivateCSInfo info : mCSInfosList) {
            if (info.getUID() == uid) {
                return info;
            }
        }
        // The UID is set before the existence check because the details file name is derived from
        // it.
        IMPrivateCSInfo info = new IMPrivateCSInfo();
        info.setUID(uid);
        // Nothing is cached when no file exists, so a later call checks the disk again.
        if (!info.isLocalFileExist()) {
            return null;
        }
        info.readFromFile();
        mCSInfosList.add(info);
        return info;
    }

    /**
     * Builds the details from the server keys uid, cid, nickname and email, saves them and records
     * both map directions. Returns null without a uid.
     */
    public IMPrivateCSInfo getCSInfo(JSONObject jsonObject) {
        // A null object gives uid 0 and is rejected like a missing key.
        long uid = jsonObject == null ? 0 : jsonObject.optLong("uid");
        if (uid == 0L) {
            DTLog.e("uid == 0");
            return null;
        }
        // This may load the details from disk; it is null only when neither memory nor disk has
        // them, and then a fresh object is cached.
        IMPrivateCSInfo info = getCSInfo(uid);
        if (info == null) {
            info = new IMPrivateCSInfo();
            info.setUID(uid);
            mCSInfosList.add(info);
        }
        // A key absent from the server JSON falls back to the value already held, so partial
        // updates keep earlier fields.
        info.setCustomUserID(jsonObject.optString("cid", info.getCustomUserID()));
        info.setNickName(jsonObject.optString("nickname", info.getNickName()));
        info.setEmail(jsonObject.optString("email", info.getEmail()));
        info.saveFile();
        set(info.getCustomUserID(), uid);
        // set ignores an empty custom ID, but the map file is saved either way; the details file
        // was saved just before.
        saveFile();
        return info;
    }

    /** Forgets the UID, in memory; its details file is removed */
    public void removeCSInfo(long uid) {
        // This lookup may read the details file only so that it can be deleted.
        IMPrivateCSInfo info = getCSInfo(uid);
        if (info != null) {
            info.removeFile();
            mCSInfosList.remove(info);
        }
        // The custom ID returned by the first removal is used to drop the reverse entry, which
        // keeps both maps in step.
        String customUserID = mMapCustomUserIDs.remove(uid + "");
        if (customUserID != null) {
            mMapUIDs.remove(customUserID);
        }
    }

    /** 根据客服ID找到UID, 0 when unknown; "#CustomerService" is the app's customer-service account */
    public long getUID(String customUserID) {
        // The alias never enters the maps; it is answered from the app settings every time.
        if ("#CustomerService".equals(customUserID)) {
            return IMAppSettings.getInstance().getCustomerServiceUID();
        }
        // A null ID returns 0 instead of being looked up.
        Long uid = customUserID == null ? null : mMapUIDs.get(customUserID);
        return uid == null ? 0 : uid;
    }

    /** 根据UID找到客服ID, "" when unknown */
    public String getCustomUserID(long uid) {
        // UID-keyed entries use the decimal string form; 42 is looked up as "42".
        String customUserID = mMapCustomUserIDs.get(uid + "");
        return customUserID == null ? "" : customUserID;
    }

    /** 保存UID与客服ID, in memory */
    public void set(String customUserID, long uid) {
        // Empty IDs and UID 0 are refused, so neither map ever holds them.
        if (customUserID == null || customUserID.length() == 0 || uid == 0L) {
            DTLog.e("customUserID is empty or uid == 0");
            return;
        }
        // Both directions are written together. Example: set("cs1", 42) stores "42" -> "cs1" and
        // "cs1" -> 42.
        mMapCustomUserIDs.put(uid + "", customUserID);
        mMapUIDs.put(customUserID, uid);
    }
}
