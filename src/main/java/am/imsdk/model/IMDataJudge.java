/*
 * Checks that a team ID names a group the current user belongs to, going through the team type,
 * owner, member list and the user's own team and group lists via the teams and users managers.
 * Each failed check stores a readable reason in a static last-error string and returns false.
 */
package am.imsdk.model;

import am.imsdk.model.teaminfo.IMPrivateTeamInfo;
import am.imsdk.model.teaminfo.IMTeamsMgr;
import am.imsdk.model.userinfo.IMPrivateUserInfo;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;

import imsdk.data.group.IMGroupInfo;

public final class IMDataJudge {
    /**
     * Static and shared by all callers; it is overwritten on each failure and not cleared on
     * success, so it only means something right after isMyGroupLegal returns false.
     */
    private static String sLastError;

    public static String getLastError() {
        return sLastError;
    }

    public static void setLastError(String lastError) {
        sLastError = lastError;
    }

    public static boolean isMyGroupLegal(long teamID) {
        if (teamID == 0) {
            sLastError = "teamID不能为0";
            return false;
        }

        IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance().getTeamInfo(teamID);
        if (teamInfo.getTeamType() != IMPrivateTeamInfo.TeamType.Group) {
            sLastError = "不是Group类型";
            return false;
        }

        IMGroupInfo groupInfo = IMTeamsMgr.getInstance().getGroupInfo(teamID);
        if (groupInfo == null) {
            sLastError = "IMSDK Error";
            DTLog.e("groupInfo == null");
            return false;
        }

        String ownerCustomUserID = groupInfo.getOwnerCustomUserID();
        if (!IMParamJudge.isCustomUserIDLegal(ownerCustomUserID)) {
            sLastError = "ownerCustomUserID不合法";
            return false;
        }

        if (groupInfo.getMemberList().size() == 0) {
            sLastError = "成员列表为空";
            return false;
        }

        // Each member is turned into text with String.valueOf and must pass the customUserID
        // rules, so one bad member rejects the whole group.
        for (int i = 0; i < groupInfo.getMemberList().size(); i++) {
            String cid = String.valueOf(groupInfo.getMemberList().get(i));
            if (!IMParamJudge.isCustomUserIDLegal(cid)) {
                sLastError = "成员CustomUserID不合法";
                return false;
            }
        }

        IMPrivateUserInfo userInfo = IMUsersMgr.getInstance().getMySelfUserInfo();
        if (!userInfo.getTeamIDList().contains(teamID)) {
            sLastError = "不是我的群";
            return false;
        }
        //判断groupID是否合法
        String groupID = String.valueOf(teamID);
        // Reuses the general groupID check, which also rejects negative IDs that got past the zero
        // check above, and copies that check's reason.
        if (!IMParamJudge.isGroupIDLegal(groupID)) {
            sLastError = IMParamJudge.getLastError();
            return false;
        }

        if (!userInfo.getGroupIDList().contains(teamID)) {
            sLastError = "IMSDK Error";
            DTLog.e("!IMPrivateMyself.getInstance().getGroupIDList().contains(teamID), teamID=" + teamID);
            return false;
        }
        return true;
    }


}
