/*
 * Process-wide registry of service-number accounts. It links each account's numeric UID to its
 * service ID string and keeps a list of IMServiceNumberModel records, each stored in its own file.
 * mMapCustomUserIDs maps the UID as a decimal string to the service ID, and mMapUIDs maps the
 * other way. buildJson writes only these two maps, so after loading, mSNInfosList is filled again
 * through getServiceNumberInfo, which reads the per-UID model file when the UID is not cached.
 * saveSNInfo takes a server JSON record, saves the model, updates both maps and saves the
 * registry.
 */
package am.imsdk.model.servicenumber;

import am.imsdk.model.base.BaseFileModel;
import am.imsdk.t.DTLog;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IMServiceNumberMgr extends BaseFileModel {
    /**
     * Volatile together with the double check in getInstance makes sure only one instance is
     * created, even with concurrent first calls.
     */
    private static volatile IMServiceNumberMgr sSingleton = null;

    public static IMServiceNumberMgr getInstance() {
        if (IMServiceNumberMgr.sSingleton == null) {
            synchronized (IMServiceNumberMgr.class) {
                if (IMServiceNumberMgr.sSingleton == null) {
                    IMServiceNumberMgr.sSingleton = new IMServiceNumberMgr();
                }
            }
        }
        return IMServiceNumberMgr.sSingleton;
    }

    /**
     * Replaces the instance with an empty one. Callers that still hold the old instance keep using
     * it.
     */
    public static void newInstance() {
        synchronized (IMServiceNumberMgr.class) {
            IMServiceNumberMgr.sSingleton = new IMServiceNumberMgr();
        }
    }
    
    // 服务号ID
    private HashMap<String, String> mMapCustomUserIDs = new HashMap<String, String>();
    
    // UID
    private HashMap<String, Long> mMapUIDs = new HashMap<String, Long>();
    
    // 服务号信息
    private ArrayList<IMServiceNumberModel> mSNInfosList = new ArrayList<IMServiceNumberModel>();
    
    @Override
    public String[] getEncryptedDirectory() {
        return new String[]{"ISNI"};
    }

    @Override
    public String[] getDirectory() {
        return new String[]{"IMServiceNumberInfo"};
    }

    @Override
    public String getEncryptedFileName() {
        return "ISNM";
    }

    @Override
    public String getFileName() {
        return "IMServiceNumberMgr";
    }

    @Override
    public String buildJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        
        JSONObject customUserIDsJson = new JSONObject();
        // UIDs are written as JSON numbers under the service-ID keys.
        Iterator<Map.Entry<String, String>> customUserIDsIter = mMapCustomUserIDs.entrySet().iterator();
        while (customUserIDsIter.hasNext()) {
            Map.Entry<String, String> entry = customUserIDsIter.next();
            customUserIDsJson.put(entry.getKey(), entry.getValue());
        }
        jsonObject.put("mMapCustomUserIDs", customUserIDsJson);
        
        JSONObject uidsJson = new JSONObject();
        Iterator<Map.Entry<String, Long>> uidsIter = mMapUIDs.entrySet().iterator();
        while (uidsIter.hasNext()) {
            Map.Entry<String, Long> entry = uidsIter.next();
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
        
        String key = null;
        // Parsed pairs are added to the maps already in memory, so keys that are not in the JSON
        // stay.
        if (jsonb.has("mMapCustomUserIDs")) {
            JSONObject cjson = jsonb.getJSONObject("mMapCustomUserIDs");
            if (cjson != null && cjson.length() > 0) {
                Iterator<String> iter = cjson.keys();
                while (iter.hasNext()) {
                    key = iter.next();
                    mMapCustomUserIDs.put(key, cjson.getString(key));
                }
            }
        }
        
        if (jsonb.has("mMapUIDs")) {
            JSONObject cjson = jsonb.getJSONObject("mMapUIDs");
            if (cjson != null && cjson.length() > 0) {
                Iterator<String> iter = cjson.keys();
                while (iter.hasNext()) {
                    key = iter.next();
                    mMapUIDs.put(key, cjson.getLong(key));
                }
            }
        }
    }

    @Override
    public void removeFileCallback() {
    }
    
    /**
     * Puts the model for every stored UID in mSNInfosList, once each, and returns that list itself,
     * not a copy. UIDs whose lookup gives null are dropped from both maps.
     */
    public ArrayList<IMServiceNumberModel> getServiceNumberList() {
        // Dropped keys are collected first, because removing from mMapUIDs while looping over its
        // keySet would throw ConcurrentModificationException.
        Map<String, Long> droppedUIDs = new HashMap<String, Long>();
        for (String key : mMapUIDs.keySet()) {
            // getServiceNumberInfo returns null only for a UID of zero or less, so only such
            // stored UIDs are dropped. On a cache miss it has already added the model, and
            // addSNInfo then removes it and adds it again, so each UID appears once.
            IMServiceNumberModel info = getServiceNumberInfo(mMapUIDs.get(key));
            if (info != null) {
                addSNInfo(info);
            } else {
                droppedUIDs.put(key, mMapUIDs.get(key));
            }
        }
        if (droppedUIDs.size() > 0) {
            for (String serviceId : droppedUIDs.keySet()) {
                mMapUIDs.remove(serviceId);
                // mMapCustomUserIDs is keyed by the UID as a string, so a dropped UID of 0 removes
                // key "0".
                mMapCustomUserIDs.remove(droppedUIDs.get(serviceId) + "");
            }
        }
        
        return mSNInfosList;
    }
    
    public IMServiceNumberModel saveSNInfo(JSONObject jsonObject) {
        if (jsonObject == null) {
            DTLog.w("jsonObject == null");
            return null;
        }
        // Fields missing from the JSON keep their defaults: UID 0 and null strings. After a
        // JSONException the partly filled model is still saved and registered, because it was
        // built before the first read.
        IMServiceNumberModel result = null;
        try {
            result = new IMServiceNumberModel();
            if (jsonObject.has("uid")) {
                result.setUID(jsonObject.getLong("uid"));
            }
            if (jsonObject.has("snname")) {
                result.setServiceName(jsonObject.getString("snname"));
            }
            if (jsonObject.has("cid")) {
                result.setServiceId(jsonObject.getString("cid"));
            }
            if (jsonObject.has("fid")) {
                result.setServiceFileID(jsonObject.getString("fid"));
            }
            if (jsonObject.has("desc")) {
                result.setServiceDesc(jsonObject.getString("desc"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            DTLog.e("jsonObject.get error! jsonObject=" + jsonObject);
        }

        result.saveFile();
        addSNInfo(result);
        // 保存UID与服务号ID
        mMapCustomUserIDs.put(result.getUID() + "", result.getServiceId());
        mMapUIDs.put(result.getServiceId(), result.getUID());
        // 保存缓存
        saveFile();
        
        return result;
    }
    
    public void addSNInfo(IMServiceNumberModel sninfo) {
        // uid存在，删除
        for (IMServiceNumberModel info : mSNInfosList) {
            if (info.getUID() == sninfo.getUID()) {
                mSNInfosList.remove(info);
                break;
            }
        }
        
        // 添加
        mSNInfosList.add(sninfo);
    }
    
    public IMServiceNumberModel getServiceNumberInfo(long uid) {
        // Returns null only here. Every positive UID gives a model.
        if (uid <= 0L) {
            DTLog.e("uid <= 0");
            return null;
        }
        
        for (IMServiceNumberModel info : mSNInfosList) {
            if (info.getUID() == uid) {
                return info;
            }
        }
        
        // On a cache miss the model is always added to the list, even if readFromFile finds no
        // file. It then holds only the UID, and its other fields are null.
        IMServiceNumberModel info = new IMServiceNumberModel();
        info.setUID(uid);
        info.readFromFile();
        mSNInfosList.add(info);
        
        return info;
    }
    
    /**
     * 根据服务号ID找到UID
     */
    public long getUID(String serviceId) {
        // Returns 0 for an unknown service ID. The round trip through String.valueOf and parseLong
        // returns the stored value unchanged.
        long value = 0;
        
        if (mMapUIDs.get(serviceId) != null) {
            String uidstr = String.valueOf(mMapUIDs.get(serviceId));
            if (uidstr != null && uidstr.length() > 0) {
                value = Long.parseLong(uidstr);
            }
        }
        
        return value;
    }

    /**
     * 根据UID找到名片ID
     */
    public String getCustomUserID(long uid) {
        // Both branches return "" unless the model has a non-empty service ID. For UID 42 with no
        // mapping and a model file holding service ID "sn1", it sets "42" to "sn1" and "sn1" to
        // 42, and returns "sn1". These map changes are not saved to disk here.
        String key = uid + "";
        String customUserID = mMapCustomUserIDs.get(key);
        if (customUserID != null && customUserID.length() != 0) {
            // 判断配置信息是否完整
            IMServiceNumberModel info = getServiceNumberInfo(uid);
            if (info == null || TextUtils.isEmpty(info.getServiceId())) {
                return "";
            }

            return customUserID;
        } else {
            // 读取配置信息
            IMServiceNumberModel info = getServiceNumberInfo(uid);
            if (info == null || TextUtils.isEmpty(info.getServiceId())) {
                return "";
            }

            customUserID = info.getServiceId();
            mMapCustomUserIDs.put(key, customUserID);
            mMapUIDs.put(customUserID, uid);
            return customUserID;
        }
    }

    /**
     * 保存UID与服务号ID
     */
    public void set(String customUserID, long uid) {
        // Rejects an empty ID and UID 0 but accepts negative UIDs. If the UID was mapped to
        // another service ID before, that service ID's entry in mMapUIDs stays.
        if (customUserID == null || customUserID.length() == 0) {
            DTLog.e("customUserID == null || customUserID.length() == 0");
            return;
        }

        if (uid == 0L) {
            DTLog.e("uid == 0");
            return;
        }

        mMapCustomUserIDs.put(uid + "", customUserID);
        mMapUIDs.put(customUserID, uid);
    }
    
    public void removeServiceNumberInfo(long uid) {
        if (uid == 0L) {
            DTLog.e("uid == 0");
            return;
        }
        
        // 删除配置信息
        IMServiceNumberModel info = getServiceNumberInfo(uid);
        if (info != null) {
            info.removeFile();
        }
        
        for (IMServiceNumberModel listedInfo : mSNInfosList) {
            if (listedInfo.getUID() == uid) {
                mSNInfosList.remove(listedInfo);
                break;
            }
        }
        
        // 清除内存中保存的名片信息
        String key = uid + "";
        // saveFile is not called, so the stored registry keeps this pair until the next save.
        String value = mMapCustomUserIDs.get(key);
        
        if (mMapUIDs.containsKey(value)) {
            mMapUIDs.remove(value);
        }
        
        if (mMapCustomUserIDs.containsKey(key)) {
            mMapCustomUserIDs.remove(key);
        }
    }
}
