/*
 * Keeps two parallel lists of contacts, one of numeric UIDs and one of customUserIDs, where the
 * entries at the same index belong to the same user, plus the owner's own UID. Adds and removes
 * look up the other half of each pair through the user, customer-service and service-number
 * managers before touching either list. Every mutator first compares the two list sizes and, on a
 * mismatch, empties both lists and fails, so a broken pairing is dropped rather than repaired.
 * insert puts a user at index 0 while add appends at the end. Changing the owner UID with setUID
 * wipes both lists.
 */
package am.imsdk.model;

import am.imsdk.model.base.BaseFileModel;
import am.imsdk.model.im.IMPrivateRecentContacts;
import am.imsdk.model.kefu.IMCustomerServiceMgr;
import am.imsdk.model.servicenumber.IMServiceNumberMgr;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import java.util.ArrayList;

/**
 * 联系人基类，成对记录uid以及customUserID的列表都以此类为基类
 */
 public abstract class IMBaseUsersMgr extends BaseFileModel {

    /**
     * Owner's own UID; setUID compares against it to decide whether the current lists belong to
     * someone else and must be dropped.
     */
    protected long mUID;

    /**
     * Parallel to mCustomUserIDsList: index i in both lists describes one user, so every insertion
     * and removal must touch both lists in step.
     */
    protected ArrayList<Long> mUIDsList = new ArrayList<Long>();
    protected ArrayList<String> mCustomUserIDsList = new ArrayList<String>();

    /**
     * 把UID添加到列表，内部会自动读取customerUserID做相关操作
     *
     * @param uid
     * @return ture添加的是新好友，false添加的不是新好友或者操作失败
     */
    public boolean add(long uid) {
        // Fails for a zero UID, a UID the users manager cannot map to a customUserID, a UID
        // already listed, or a customUserID already paired with another UID; only a fresh pair is
        // appended.
        if (uid == 0) {
            DTLog.w("uid == 0");
            return false;
        }

        String customUserID = IMUsersMgr.getInstance().getCustomUserID(uid);

        if (customUserID == null || 0 == customUserID.length()) {
            DTLog.w("customUserID.length() == 0");
            return false;
        }

        // A size mismatch means the pairing is lost, so both lists are emptied and the call fails,
        // leaving the caller to rebuild the contents.
        if (mUIDsList.size() != mCustomUserIDsList.size()) {
            mUIDsList.clear();
            mCustomUserIDsList.clear();
            DTLog.w("add(long uid) mUIDsList.size() != mCustomUserIDsList.size()");
            return false;
        }

        // Both branches return false; the inner check only adds a log line when the UID is present
        // but its customUserID is not.
        if (mUIDsList.contains(uid)) {
            if (!mCustomUserIDsList.contains(customUserID)) {
                DTLog.w("!mCustomUserIDsList.contains(customUserID)");
                return false;
            }
            return false;
        }

        // Keeps each customUserID on at most one index by refusing one that is already listed
        // under a different UID.
        if (mCustomUserIDsList.contains(customUserID)) {
            DTLog.w("mCustomUserIDsList.contains(customUserID)");
            return false;
        }

        DTLog.d("IMBaseUsersMgr add(long uid) uid=" + uid + " customUserID=" + customUserID);

        mUIDsList.add(uid);
        mCustomUserIDsList.add(customUserID);

        return true;
    }

    /**
     * 把customerUserID添加到列表，内部会自动读取UID做相关操作
     *
     * @param customUserID
     * @return ture添加的是新好友，false添加的不是新好友或者操作失败
     */
    public boolean add(String customUserID) {
        if (!IMParamJudge.isCustomUserIDLegal(customUserID)) {
            DTLog.w("!IMParamJudge.isCustomUserIDLegal(customUserID)");
            return false;
        }

        // The UID is looked up only through the users manager, whereas insert also tries the
        // customer-service and service-number managers.
        long uid = IMUsersMgr.getInstance().getUID(customUserID);


        if (uid == 0) {
            DTLog.w("uid == 0");
            return false;
        }

        if (mUIDsList.size() != mCustomUserIDsList.size()) {
            mUIDsList.clear();
            mCustomUserIDsList.clear();
            DTLog.w("add(String customUserID) mUIDsList.size() != mCustomUserIDsList.size()");
            return false;
        }

        if (mUIDsList.contains(uid)) {
            if (!mCustomUserIDsList.contains(customUserID)) {
                DTLog.w("!mCustomUserIDsList.contains(customUserID) , customUserID=" + customUserID);
                return false;
            }
            return false;
        }

        if (mCustomUserIDsList.contains(customUserID)) {
            DTLog.w("mCustomUserIDsList.contains(customUserID) , customUserID=" + customUserID);
            return false;
        }

        DTLog.d("IMBaseUsersMgr add(String customUserID) uid=" + uid + " customUserID=" + customUserID);

        mUIDsList.add(uid);
        mCustomUserIDsList.add(customUserID);

        return true;
    }

    /**
     * 把UID列表添加到列表，内部会自动读取customerUserID做相关操作
     *
     * @param aryUIDs
     * @return ture添加的是新好友，false添加的不是新好友或者操作失败
     */
    public boolean add(ArrayList<Long> aryUIDs) {
        // An empty input returns false before the size pairing is even checked.
        if (aryUIDs.size() == 0) {
            return false;
        }

        boolean bNew = false;

        if (mUIDsList.size() != mCustomUserIDsList.size()) {
            mUIDsList.clear();
            mCustomUserIDsList.clear();
            DTLog.w("add(ArrayList<Long> aryUIDs) mUIDsList.size() != mCustomUserIDsList.size()");
            return false;
        }

        // A failure returns at once, so pairs appended for earlier elements stay in the lists, and
        // UIDs already listed are skipped. Example: with 5 listed and input [5, 7], 5 is skipped
        // and 7 is appended if it maps to an unlisted customUserID, giving true.
        for (long uid : aryUIDs) {
            String customUserID = IMUsersMgr.getInstance().getCustomUserID(uid);

            if (customUserID.length() == 0) {
                DTLog.w("customUserID.length() == 0");
                return false;
            }

            if (mUIDsList.contains(uid)) {
                if (!mCustomUserIDsList.contains(customUserID)) {
                    DTLog.w("!mCustomUserIDsList.contains(customUserID) , customUserID=" + customUserID);
                    return false;
                }

                continue;
            }

            if (mCustomUserIDsList.contains(customUserID)) {
                DTLog.w("mCustomUserIDsList.contains(customUserID), customUserID=" + customUserID);
                return false;
            }

            DTLog.d("IMBaseUsersMgr add(ArrayList<Long> aryUIDs) uid=" + uid + " customUserID=" + customUserID);

            mUIDsList.add(uid);
            mCustomUserIDsList.add(customUserID);
            bNew = true;
        }

        // True when at least one new pair was appended during the loop.
        return bNew;
    }

    /**
     * 插入新好友
     *
     * @param customUserID
     * @return true插入成功，false失败（可能本来就在好友列表里面）
     */
    public boolean insert(String customUserID) {
        if (!IMParamJudge.isCustomUserIDLegal(customUserID)) {
            DTLog.w("!IMParamJudge.isCustomUserIDLegal(customUserID),customUserID=" + customUserID);
            return false;
        }

        // An already listed customUserID is moved to index 0 instead of added again, so repeated
        // inserts give most-recent-first order.
        if (mCustomUserIDsList.contains(customUserID)) {
            long uid = IMCustomerServiceMgr.getInstance().getUID(customUserID);

            //不是客服号，依次尝试服务号和普通用户
            if (uid == 0) {
                uid = IMServiceNumberMgr.getInstance().getUID(customUserID);
            }
            if (uid == 0) {
                uid = IMUsersMgr.getInstance().getUID(customUserID);
            }

            // The customUserID is listed but its looked-up UID is not, so the pair cannot be moved
            // consistently and the call fails with no change.
            if (!mUIDsList.contains(uid)) {
                DTLog.w("!mUIDsList.contains(uid), uid=" + uid);
                return false;
            }

            DTLog.d("IMBaseUsersMgr insert(String customUserID) uid=" + uid + " customUserID=" + customUserID);

            // Both lists are moved in the same way so the pair keeps a shared index; uid is a
            // long, so mUIDsList.remove(uid) boxes it and removes by value, not by position.
            mCustomUserIDsList.remove(customUserID);
            mCustomUserIDsList.add(0, customUserID);
            mUIDsList.remove(uid);
            mUIDsList.add(0, uid);

            return true;
        }

        long uid = IMCustomerServiceMgr.getInstance().getUID(customUserID);

        //不是客服号，依次尝试服务号和普通用户
        if (uid == 0) {
            uid = IMServiceNumberMgr.getInstance().getUID(customUserID);
        }
        if (uid == 0) {
            uid = IMUsersMgr.getInstance().getUID(customUserID);
        }

        // This UID is already held under a different customUserID, so the insert is refused to
        // keep the pairing one-to-one.
        if (mUIDsList.contains(uid)) {
            DTLog.w("mUIDsList.contains(uid), uid=" + uid);
            return false;
        }

        if (uid == 0) {
            DTLog.w("uid == 0");
            return false;
        }

        DTLog.d("IMBaseUsersMgr insert(String customUserID) uid=" + uid + " customUserID=" + customUserID);

        // Both lists grow at index 0 together, shifting every existing pair down by one.
        mCustomUserIDsList.add(0, customUserID);
        mUIDsList.add(0, uid);

        return true;
    }

    /**
     * 取得第i个位置的CustomUserID
     *
     * @param index i个位置
     * @return 第i个位置的customUserID
     */
    public String getCustomUserID(int index) {
        // Unlike the mutators, the read accessors report a size mismatch without clearing
        // anything. The index must not be negative; an index at or past the size yields an empty
        // string.
        if (mCustomUserIDsList.size() != mUIDsList.size()) {
            DTLog.w("mCustomUserIDsList.size() != mUIDsList.size()");
            return "";
        }
        if (index >= mCustomUserIDsList.size()) {
            DTLog.w("index >= mCustomUserIDsList.size()");
            return "";
        }

        return mCustomUserIDsList.get(index);
    }

    /**
     * 取得第i个位置的UID
     *
     * @param index i个位置
     * @return 第i个位置的uid
     */
    public long getUID(int index) {
        // Same checks as getCustomUserID, returning 0 on a mismatch or an index at or past the
        // size.
        if (mCustomUserIDsList.size() != mUIDsList.size()) {
            DTLog.w("mCustomUserIDsList.size() != mUIDsList.size()");
            return 0;
        }
        if (index >= mCustomUserIDsList.size()) {
            DTLog.w("index >= mCustomUserIDsList.size()");
            return 0;
        }

        return mUIDsList.get(index);
    }

    /**
     * 把UID移出列表
     *
     * @param uid
     * @return ture移出成，false移出失败
     */
    public boolean remove(long uid) {
        // The UID is mapped through the users manager only, and removal goes ahead only when the
        // UID and its customUserID are both listed.
        if (mUIDsList.size() != mCustomUserIDsList.size()) {
            mUIDsList.clear();
            mCustomUserIDsList.clear();
            DTLog.w("remove(long uid) mUIDsList.size() != mCustomUserIDsList.size()");
            return false;
        }
        if (uid == 0) {
            DTLog.w("uid == 0");
            return false;
        }

        String customUserID = IMUsersMgr.getInstance().getCustomUserID(uid);
        if (customUserID.length() == 0) {
            DTLog.w("customUserID.length() == 0");
            return false;
        }

        // Every path in this block fails; the inner check only logs when the customUserID is
        // listed without its UID.
        if (!mUIDsList.contains(uid)) {
            if (mCustomUserIDsList.contains(customUserID)) {
                DTLog.w("mCustomUserIDsList.contains(customUserID) , customUserID=" + customUserID);
                return false;
            }

            return false;
        }

        if (!mCustomUserIDsList.contains(customUserID)) {
            DTLog.w("!mCustomUserIDsList.contains(customUserID) , customUserID=" + customUserID);
            return false;
        }

        // uid is a long, so this call boxes it and deletes by value rather than by index; each
        // list loses its one matching element.
        mUIDsList.remove(uid);
        mCustomUserIDsList.remove(customUserID);

        // Checks the pairing again after the two removals; if the sizes now differ, both lists are
        // emptied and the call reports failure.
        if (mUIDsList.size() != mCustomUserIDsList.size()) {
            mUIDsList.clear();
            mCustomUserIDsList.clear();
            DTLog.w("remove(long uid)2 mUIDsList.size() != mCustomUserIDsList.size()");
            return false;
        }

        return true;
    }

    /**
     * 把customUserID移出列表
     *
     * @param customUserID
     * @return ture移出成，false移出失败
     */
    public boolean remove(String customUserID) {
        if (mUIDsList.size() != mCustomUserIDsList.size()) {
            mUIDsList.clear();
            mCustomUserIDsList.clear();
            DTLog.w("remove(String customUserID) mUIDsList.size() != mCustomUserIDsList.size()");
            return false;
        }
        if (!IMParamJudge.isCustomUserIDLegal(customUserID)) {
            DTLog.w("!IMParamJudge.isCustomUserIDLegal(customUserID) , customUserID=" + customUserID);
            return false;
        }

        long uid = IMUsersMgr.getInstance().getUID(customUserID);
        if (uid == 0) {
            DTLog.w("uid == 0");
            return false;
        }

        if (!mUIDsList.contains(uid)) {
            if (mCustomUserIDsList.contains(customUserID)) {
                DTLog.w("mCustomUserIDsList.contains(customUserID) , customUserID=" + customUserID);
                return false;
            }

            return false;
        }

        if (!mCustomUserIDsList.contains(customUserID)) {
            DTLog.w("!mCustomUserIDsList.contains(customUserID), customUserID=" + customUserID);
            return false;
        }

        mUIDsList.remove(uid);
        mCustomUserIDsList.remove(customUserID);

        if (mUIDsList.size() != mCustomUserIDsList.size()) {
            mUIDsList.clear();
            mCustomUserIDsList.clear();
            DTLog.w("remove(String customUserID)2 mUIDsList.size() != mCustomUserIDsList.size()");
            return false;
        }

        // Only the String overload saves the recent-contacts singleton and posts its notification
        // after a removal; remove(long) does neither, whatever subclass is in use.
        IMPrivateRecentContacts.getInstance().saveFile();
        DTNotificationCenter.getInstance().postNotification(IMPrivateRecentContacts.getInstance().notificationKey());

        return true;
    }

    /**
     * 是否拥有该UID
     *
     * @param uid
     * @return true有，false无
     */
    public boolean contains(long uid) {
        // Zero is treated as never present.
        if (uid == 0) {
            DTLog.w("uid == 0");
            return false;
        }

        return mUIDsList.contains(uid);
    }

    /**
     * 是否拥有该customUserID
     *
     * @param customUserID
     * @return true有，false无
     */
    public boolean contains(String customUserID) {
        // An illegal customUserID, such as null or one containing a space, is reported as absent
        // instead of raising an error.
        if (!IMParamJudge.isCustomUserIDLegal(customUserID)) {
            DTLog.w("!IMParamJudge.isCustomUserIDLegal(customUserID) , customUserID=" + customUserID);
            return false;
        }

        return mCustomUserIDsList.contains(customUserID);
    }

    /**
     * 清空列表
     *
     * @return true清空成功，false清空失败，或者列表本来就是空的
     */
    public boolean clear() {
        if (mUIDsList.size() != mCustomUserIDsList.size()) {
            mUIDsList.clear();
            mCustomUserIDsList.clear();
            DTLog.w("clear()2 mUIDsList.size() != mCustomUserIDsList.size()");
            return false;
        }

        // Clearing an already empty list returns false, so true means entries were actually
        // removed.
        if (mUIDsList.size() == 0) {
            return false;
        }

        DTLog.d("IMBaseUsersMgr clear()");

        mUIDsList.clear();
        mCustomUserIDsList.clear();

        return true;
    }

    /**
     * 取得UIDs列表
     *
     * @return UIDs列表
     */
    public ArrayList<Long> getUIDList() {
        // Returns the live internal list, not a copy; changes made through it alter this manager
        // and can break the pairing with the customUserID list.
        return mUIDsList;
    }

    /**
     * 取得customUserIDs列表
     *
     * @return customUserIDs列表
     */
    public ArrayList<String> getCustomUserIDsList() {
        // Like getUIDList, this hands out the live internal list.
        return mCustomUserIDsList;
    }

    /**
     * 设置自己的UID
     *
     * @param uid
     */
    public void setUID(long uid) {
        // Setting the same UID again keeps the contents; any other value, including 0, drops both
        // lists.
        if (mUID == uid) {
            return;
        }

        mUID = uid;

        mUIDsList.clear();
        mCustomUserIDsList.clear();
    }

    /**
     * 把UID列表设置为所有
     *
     * @param aryUIDs
     * @return true列表已更新，false列表未变化或者操作失败
     */
    public boolean setUIDList(ArrayList<Long> aryUIDs) {
        // No change and false when both lists are empty or when the input matches the current UIDs
        // element by element in order. Example: current [3, 4] with input [3, 4] returns false,
        // while input [4, 3] rebuilds the lists.
        if (aryUIDs.size() == 0 && mUIDsList.size() == 0) {
            return false;
        }
        if (mUIDsList.size() == aryUIDs.size()) {
            boolean allEqual = true;
            for (int i = 0; i < aryUIDs.size(); i++) {
                if (!aryUIDs.get(i).equals(mUIDsList.get(i))) {
                    allEqual = false;
                    break;
                }
            }
            if (allEqual) {
                return false;
            }
        }

        // From here the old contents are gone; any failure below leaves both lists empty rather
        // than restoring them.
        mUIDsList.clear();
        mCustomUserIDsList.clear();

        // Only customUserIDs are collected in this loop, so mUIDsList stays empty until every
        // element has mapped to a distinct customUserID.
        for (long uid : aryUIDs) {
            if (0 == uid) {
                mUIDsList.clear();
                mCustomUserIDsList.clear();
                DTLog.w("uid == 0");
                return false;
            }

            String customUserID = IMUsersMgr.getInstance().getCustomUserID(uid);

            if (customUserID.length() == 0) {
                mUIDsList.clear();
                mCustomUserIDsList.clear();
                DTLog.w("customUserID.length() == 0");
                return false;
            }

            // If two UIDs in the input map to the same customUserID, the whole list is rejected.
            if (mCustomUserIDsList.contains(customUserID)) {
                mUIDsList.clear();
                mCustomUserIDsList.clear();
                DTLog.w("mCustomUserIDsList.contains(customUserID) , customUserID=" + customUserID);
                return false;
            }

            mCustomUserIDsList.add(customUserID);
        }
        mUIDsList.clear();
        // Copying aryUIDs in one step gives the UID list the same order as the customUserIDs just
        // collected.
        mUIDsList.addAll(aryUIDs);

        if (mUIDsList.size() != mCustomUserIDsList.size()) {
            mUIDsList.clear();
            mCustomUserIDsList.clear();
            DTLog.w("setUIDList(ArrayList<Long> aryUIDs) mUIDsList.size() != mCustomUserIDsList.size()");
            return false;
        }

        return true;
    }

    /**
     * 读取自己的UID
     *
     * @return 自己的UID
     */
    public long getUID() {
        return mUID;
    }
}
