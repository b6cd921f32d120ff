/*
 * Validates user-supplied text values such as customUserIDs, passwords, message text, app keys,
 * file IDs and group IDs, each method returning false on failure after storing a reason in a
 * static last-error field. The methods are independent of one another except
 * isCustomerServiceIDLegal, which applies the customUserID rules unchanged.
 */
package am.imsdk.model;

import am.imsdk.t.DTLog;

/**
 * <pre>
 * 参数判别，通用
 * 此类内为 非常底层的、最基本的“通用接口”的参数判别代码，比如判断文本是否合法（不允 许NULL、要求不能为空字符串、必须是String类型）
 * </pre>
 */
public final class IMParamJudge {

    /**
     * Shared by every validator here and by every thread that calls them; each failing check
     * overwrites it and a passing check leaves the old reason in place, so read it right after a
     * false result.
     */
    private static String sLastError;

    public static String getLastError() {
        return sLastError;
    }

    public static void setLastError(String lastError) {
        sLastError = lastError;
    }

    /**
     * <pre>
     * 是否合法的用户ID
     * 1、不允许为NULL
     * 2、必须为String类型
     * 3、长度为0则不合法
     * 4、不允许包含空格
     * 5、"#CustomerService"直接视为合法
     * 6、长度大于32或者小于2，则不合法
     * 7、只能由字母、数字、符号_、@、.组成
     *
     * @param customUserID 用户ID
     * @return true合法，false不合法
     */
    public static boolean isCustomUserIDLegal(String customUserID) {
        if (customUserID == null) {
            sLastError = "customUserID不能为null";
            return false;
        }
        if (!(customUserID instanceof String)) {
            sLastError = "customUserID不是String类型";
            return false;
        }
        if (customUserID.length() == 0) {
            sLastError = "customUserID不能为空字符串";
            return false;
        }
        if (customUserID.contains(" ")) {
            sLastError = "customUserID不得包含空格";
            return false;
        }
        // The literal "#CustomerService" is accepted before the length and character checks, even
        // though '#' is outside the allowed set.
        if (customUserID.equals("#CustomerService")) {
            return true;
        }

        if (customUserID.length() < 2) {
            sLastError = "customUserID长度不能小于2";
            return false;
        }
        if (customUserID.length() > 32) {
            sLastError = "customUserID长度不得超过32";
            return false;
        }
        //由字母、数字、下划线、@、.组成
        if (!customUserID.matches("^[a-zA-Z0-9_@.]{2,32}$")) {
            sLastError = "customUserID只能由字母、数字、下划线或@符组成";
            return false;
        }
        return true;
    }

    /**
     * Customer-service IDs follow exactly the customUserID rules, including acceptance of
     * "#CustomerService".
     */
    public static boolean isCustomerServiceIDLegal(String customerServiceID) {
        return isCustomUserIDLegal(customerServiceID);
    }

    /**
     * <pre>
     * 是否合法的用户额外信息
     * 1、不允许为NULL
     * 2、必须为String类型
     * 3、长度为0允许
     * 4、长度大于400，则不合法
     *
     * @param customUserInfo 用户额外信息
     * @return true合法，false不合法
     */
    public static boolean isCustomUserInfoLegal(String customUserInfo) {
        // There is no separate null check: instanceof is false for null, so a null value fails
        // here with the type message. An empty string passes.
        if (!(customUserInfo instanceof String)) {
            sLastError = "customUserInfo不是String类型";
            return false;
        }
        if (customUserInfo.length() > 400) {
            sLastError = "customUserInfo长度不得超过400";
            return false;
        }
        return true;
    }

    /**
     * <pre>
     * 是否合法的密码
     * 1、不允许为NULL
     * 2、必须为String类型
     * 3、长度为0不合法
     * 5、长度大于32，则不合法
     *
     * @param password 密码
     * @return true合法，false不合法
     */
    public static boolean isPasswordLegal(String password) {
        if (password == null) {
            sLastError = "password不能为null";
            return false;
        }
        if (!(password instanceof String)) {
            sLastError = "password不是String类型";
            return false;
        }
        // The upper limit is checked before emptiness, so a password of 33 characters and an empty
        // one each get their own message.
        if (password.length() > 32) {
            sLastError = "password长度不得超过32";
            return false;
        }
        if (password.length() == 0) {
            sLastError = "password不能为空字符串";
            return false;
        }

        return true;
    }

    /**
     * <pre>
     * 是否合法的即时消息文本数据
     * 1、不允许为NULL
     * 2、必须为String类型
     * 3、长度为0不合法
     * 4、长度大于50000，则不合法
     *
     * @param text 文本数据
     * @return true合法，false不合法
     */
    public static boolean isIMTextLegal(String text) {
        if (text == null) {
            sLastError = "text不能为null";
            return false;
        }
        if (!(text instanceof String)) {
            sLastError = "text不是String类型";
            return false;
        }
        if (text.length() == 0) {
            sLastError = "text不能为空字符串";
            return false;
        }
        // Length counts UTF-16 chars, as String.length does, so a character outside the Basic
        // Multilingual Plane counts as two; 50000 chars pass and 50001 fail.
        if (text.length() > 50000) {
            sLastError = "text内容太长";
            return false;
        }

        return true;
    }

    /**
     * <pre>
     * 是否合法的验证消息文本
     * 1、不允许为NULL
     * 2、必须为String类型
     * 3、长度为0允许
     * 4、长度大于32，则不合法
     *
     * @param text 验证消息文本
     * @return true合法，false不合法
     */
    public static boolean isFriendRequestTextLegal(String text) {
        if (text == null) {
            sLastError = "text不能为null";
            return false;
        }
        if (!(text instanceof String)) {
            sLastError = "text不是String类型";
            return false;
        }
        // Empty text is allowed here, unlike in isIMTextLegal; only null and more than 32 chars
        // are rejected.
        if (text.length() > 32) {
            sLastError = "text内容长度不能超过32";
            return false;
        }

        return true;
    }

    /**
     * <pre>
     * 是否合法的拒绝文本
     * 1、不允许为NULL
     * 2、必须为String类型
     * 3、长度为0允许
     * 4、长度大于32，则不合法
     *
     * @param reason 拒绝文本
     * @return true合法，false不合法
     */
    public static boolean isRejectReasonLegal(String reason) {
        if (reason == null) {
            // Unlike the other validators, a null reason is also written to the error log. An
            // empty reason is allowed.
            DTLog.e("reason == null");
            sLastError = "reason不能为null";
            return false;
        }
        if (!(reason instanceof String)) {
            sLastError = "reason不是String类型";
            return false;
        }
        if (reason.length() > 32) {
            sLastError = "reason内容长度不能超过32";
            return false;
        }

        return true;
    }

    /**
     * <pre>
     * 是否合法的AppKey
     * 1、不允许为NULL
     * 2、必须为String类型
     * 3、长度为0不合法
     * 4、长度不为24，则不合法
     * 5、只能由字母、数字组成，不区分大小写
     *
     * @param appKey APP KEY
     * @return true合法，false不合法
     */
    public static boolean isAppKeyLegal(String appKey) {
        if (appKey == null) {
            sLastError = "appKey不能为null";
            return false;
        }
        if (!(appKey instanceof String)) {
            sLastError = "appKey不是String类型";
            return false;
        }
        if (appKey.length() == 0) {
            sLastError = "appKey不能为空字符串";
            return false;
        }
        // A key needs exactly 24 characters, letters and digits in either case; a 23- or
        // 25-character key fails on length before the pattern is tried, and both failures share
        // one message.
        if (appKey.length() != 24) {
            sLastError = "非法appKey";
            return false;
        }
        if (!appKey.matches("^[a-zA-Z0-9]+$")) {
            sLastError = "非法appKey";
            return false;
        }

        return true;
    }

    /**
     * <pre>
     * 是否合法的FileID
     * 1、不允许为NULL
     * 2、必须为String类型
     * 3、长度为0不合法
     * 4、长度大于60，则不合法
     *
     * @param fileID FILE ID
     * @return true合法，false不合法
     */
    public static boolean isFileIDLegal(String fileID) {
        if (fileID == null) {
            sLastError = "fileID不能为null";
            return false;
        }
        if (!(fileID instanceof String)) {
            sLastError = "fileID不是String类型";
            return false;
        }
        // File IDs may be 1 to 60 characters of any kind; 61 fails with the length message.
        if (fileID.length() > 60) {
            sLastError = "fileID长度不得超过60";
            return false;
        }
        if (fileID.length() == 0) {
            sLastError = "fileID不能为空字符串";
            return false;
        }

        return true;
    }

    /**
     * <pre>
     * 是否合法的GroupID
     * 1、不允许为NULL
     * 2、必须为String类型
     * 3、长度为0不合法
     * 4、值小于等于0，则不合法
     *
     * @param groupID Group ID
     * @return true合法，false不合法
     */
    public static boolean isGroupIDLegal(String groupID) {
        if (groupID == null) {
            sLastError = "groupID不能为null";
            return false;
        }
        if (!(groupID instanceof String)) {
            sLastError = "groupID不是String类型";
            return false;
        }
        if (groupID.length() == 0) {
            sLastError = "groupID不能为空字符串";
            return false;
        }

        // Text that is not a decimal integer or does not fit a long, such as "abc" or
        // "99999999999999999999", is rejected like "0" and "-3"; "12" passes.
        long teamID = 0;
        try {
            teamID = Long.parseLong(groupID);
        } catch (NumberFormatException e) {
        }
        if (teamID <= 0) {
            sLastError = "非法groupID";
            return false;
        }

        return true;
    }

    /**
     * Group names need 1 to 32 characters of any kind; null, empty and longer names each get their
     * own message.
     */
    public static boolean isGroupNameLegal(String groupName) {
        if (groupName == null) {
            sLastError = "groupName不能为null";
            return false;
        }
        if (!(groupName instanceof String)) {
            sLastError = "groupName不是String类型";
            return false;
        }
        if (groupName.length() == 0) {
            sLastError = "groupName不能为空字符串";
            return false;
        }
        if (groupName.length() > 32) {
            sLastError = "groupName长度不能超过32";
            return false;
        }

        return true;
    }

    /**
     * Only zero is rejected, so negative team IDs pass here, whereas isGroupIDLegal rejects any
     * value at or below zero.
     */
    public static boolean isTeamIDLegal(long teamID) {
        if (teamID == 0) {
            sLastError = "teamID不能为零";
            return false;
        } else {
            return true;
        }
    }
}
