/*
 * Fetches community data (topic feeds, comment lists, lists of users who acted on a community
 * item, and topics by id) by posting JSON over HTTP and reporting the outcome to listener
 * callbacks. Every request follows the same path. A JSON body is built with the logged-in uid and
 * http token. An AsyncTask POSTs it on a background thread and parses the 200 body in
 * onPostExecute on the UI thread. The uids found in the reply are fed to an IMActionGetUserInfo,
 * and only after that action ends are the fetched users merged into the parsed records and
 * onSuccess called. Paging state is shared through FileCacheManager: responses store an end time
 * per feed, topic or community, and the "next" methods send that stored value back as their time
 * cursor, so a next call depends on an earlier response having stored it. Failures use codes 1001
 * (user lookup failed), 1002 (no reply or non-200), 1003 (bad input or params) and 1004 (no token
 * or uid).
 */
package am.imsdk.action.community;

import am.dtlib.model.a.base.DTAppEnv;
import am.imsdk.a.http.HttpRequest;
import am.imsdk.a.http.HttpResponse;
import am.imsdk.a.http.HttpUtils;
import am.imsdk.a.util.JsonUtils;
import am.imsdk.action.IMAction;
import am.imsdk.cache.FileCacheManager;
import am.imsdk.model.IMAppSettings;
import am.imsdk.t.DTLog;

import android.os.AsyncTask;

import imsdk.data.community.CMCommInfo;
import imsdk.data.community.CMTopicCommInfo;
import imsdk.data.community.CMTopicInfo;
import imsdk.data.community.CMTopicOptInfo;
import imsdk.data.community.CMUserInfo;
import imsdk.data.community.IMCommunity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless holder of static request methods; each call's data lives only in locals captured by
 * its anonymous AsyncTask and action listeners.
 */
public class IMHttpCommunity {
    // http community url
    public static final String HTTP_DOMAIN = "core.imsdk.im";
    /**
     * Each endpoint constant is a template: requests pass it through url(), which may swap its
     * scheme-and-host prefix, while the debug logs print the constant as written.
     */
    public static final String GET_TOPIC_URL = "https://core.imsdk.im/community/gettopiclist";
    public static final String GET_BATCHCOMM_URL = "https://core.imsdk.im/community/batchgetcommlist";
    public static final String GET_OPT_URL = "https://core.imsdk.im/community/opt";
    public static final String GET_TOPICINFO_URL = "https://core.imsdk.im/community/gettopicinfo";

    // the used url: the setting community_url (else https://core.imsdk.im) plus the url's path
    private static String url(String fixedUrl) {
        // String.replace swaps the default scheme-and-host prefix for the community_url setting;
        // with the setting absent the default comes back, so the URL is unchanged. Because the
        // scheme is part of the replaced prefix, the setting must carry its own scheme.
        return fixedUrl.replace("https://" + HTTP_DOMAIN, DTAppEnv.getSetting("community_url", "https://" + HTTP_DOMAIN));
    }

    /*
     * 请求参数的日志文本，隐藏 token
     */
    private static String paramsForLog(JSONObject params) {
        // The params are copied by a toString round trip, so masking the token never alters the
        // object that is later sent. For example, {"fromuid":7,"token":"t"} is logged as
        // {"fromuid":7,"token":"***"}, while the request still carries "t".
        try {
            JSONObject copy = new JSONObject(params.toString());
            if (copy.has("token")) {
                copy.put("token", "***");
            }
            return copy.toString();
        } catch (JSONException e) {
            // A copy that fails to parse logs an empty string rather than the unmasked text.
            return "";
        }
    }

    /*
     * 获得最新的动态数据
     */
    public static void getNewDynamicList(boolean isResetTime, boolean isnext,
            int ntype, long destuid, int pagenum,
            final IMCommunity.OnGetDynamicTopicsListener listener) {
        // A first page always sends time 0; only a next-page request reads a stored cursor.
        long time = 0;

        if (isnext) {
            // For ntype 2, a destuid of 0 stands for the logged-in user, and it must be
            // substituted before the lookup. That way the cache key matches the one the response
            // later stores: login uid 500 gives key (500, 2, 500) both times.
            if (ntype == 2
                    && destuid == 0) {
                destuid = IMAppSettings.getInstance().getLastLoginUid();
            }

            time = FileCacheManager.getTopicLastTime(IMAppSettings
                    .getInstance().getLastLoginUid(), ntype, destuid);
        }

        // isnext is consumed here; the private overload only sees the resolved time value.
        getNewDynamicList(isResetTime, ntype, destuid, time, pagenum, listener);
    }

    /*
     * 获得最新的动态数据
     */
    private static void getNewDynamicList(boolean isResetTime, int ntype,
            long destuid, long time, int pagenum,
            final IMCommunity.OnGetDynamicTopicsListener listener) {
        // check the token is null
        if (IMAppSettings.getInstance().getLastLoginHttptoken() == null
                || IMAppSettings.getInstance().getLastLoginHttptoken()
                        .length() == 0) {
            if (listener != null) {
                listener.onFailure(1004,
                        "httptoken is null");
            }

            return;
        }

        // A uid of 0 is treated like a missing token and reported as 1004. Both checks return
        // before any body is built or any cursor is touched, and every callback is guarded because
        // the listener may be null.
        if (IMAppSettings.getInstance().getLastLoginUid() == 0) {
            if (listener != null) {
                listener.onFailure(1004,
                        "uid is 0");
            }

            return;
        }

        // The public overload only substitutes when isnext is true, so this step covers first-page
        // requests with ntype 2 and destuid 0.
        if (ntype == 2
                && destuid == 0) {
            destuid = IMAppSettings.getInstance().getLastLoginUid();
        }

        // build params
        JSONObject jsonObj = new JSONObject();

        // The body carries the login uid and token alongside the query fields; if any put throws,
        // the call ends with 1003 and nothing is sent.
        try {
            jsonObj.put("fromuid", IMAppSettings.getInstance()
                    .getLastLoginUid());
            jsonObj.put("token", IMAppSettings.getInstance()
                    .getLastLoginHttptoken());
            jsonObj.put("ntype", ntype);
            jsonObj.put("destuid", destuid);
            jsonObj.put("time", time);
            jsonObj.put("pagenum", pagenum);
        } catch (JSONException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onFailure(1003,
                        "params is error");
            }

            return;
        }

        // destuid is reassigned above, so it is not effectively final and must be copied before
        // the anonymous classes can capture it. uid_ fixes the login uid at request time, so the
        // cursor is stored under the user who made the request even if the login changes before
        // the reply.
        final long uid_ = IMAppSettings.getInstance().getLastLoginUid();
        final long destuid_ = destuid;

        // Logs show the template URL and the body with its token masked.
        DTLog.d("getNewDynamicList url:" + GET_TOPIC_URL);
        DTLog.d("getNewDynamicList params:" + paramsForLog(jsonObj));
        AsyncTask<String, Integer, String> httpAsyncTask = new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... params) {
                // execute passes the resolved URL first and the JSON body second, matching these
                // indexes.
                String url = params[0];
                String jsonStr = params[1];

                HttpRequest request = new HttpRequest(url);
                request.setRequestProperty("Content-Type", "application/json");
                request.setBodyData(jsonStr);
                HttpResponse httpResponse = HttpUtils.httpPost(request);

                // Only an exact 200 yields a body. A null response or any other status, including
                // other 2xx codes, becomes null, which onPostExecute reports as 1002.
                if (httpResponse != null
                        && httpResponse.getResponseCode() == 200) {
                    return httpResponse.getResponseBody();
                } else {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String result) {
                // onPostExecute runs on the UI thread, so the parsing, cache writes and action
                // setup below all happen there.
                if (result != null) {
                    long res_end_time = 0;
                    JSONObject topicObj = JsonUtils
                            .parseToJSONObject(result);
                    result = null;
                    System.gc();

                    // A missing or unreadable end_time leaves 0. When isResetTime is set, that 0
                    // is stored as the cursor, and it also makes the more-pages flag false.
                    if (topicObj != null && topicObj.has("end_time")) {
                        try {
                            res_end_time = topicObj.getLong("end_time");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Copied into a final local so the done listener can read it after the lookup.
                    final long res_end_time_ = res_end_time;
                    final List<CMTopicInfo> topicInfos = JsonUtils
                            .parseToCMTopicInfoList(topicObj);
                    topicObj = null;
                    System.gc();
                    // An empty or unparsable list reports success with null and no more pages, and
                    // returns before the stored cursor is changed.
                    if (topicInfos == null || topicInfos.size() == 0) {
                        if (listener != null) {
                            listener.onSuccess(null, false);
                        }
                        return;
                    }

                    // The cursor is written only when isResetTime is set, so without it the next
                    // page request reads the same stored time as before.
                    if (isResetTime) {
                        FileCacheManager.setTopicLastTime(uid_, ntype, destuid_,
                                res_end_time);
                    }

                    // Queues the poster uid of every topic for a single user-info lookup; repeated
                    // uids are passed as they come.
                    final IMActionGetUserInfo action = new IMActionGetUserInfo();
                    for (int i = 0; i < topicInfos.size(); i++) {
                        action.addUid(topicInfos.get(i).getUid());
                    }
                    // All request paths in this class give the user lookup the same timeout value
                    // of 30.
                    action.mTimeoutInterval = 30;

                    // A lookup failure is reported as 1001 with the action's error text, and the
                    // parsed topics are not delivered.
                    action.mOnActionFailedListener = new IMAction.OnActionFailedListener() {

                        @Override
                        public void onActionFailed(String error) {
                            if (listener != null) {
                                listener.onFailure(
                                        1001,
                                        error);
                            }
                        }
                    };

                    // Runs once the lookup ends: user details from action.userMap are merged into
                    // the topics. More pages are reported exactly when end_time was positive, e.g.
                    // end_time 42 gives true and a missing end_time gives false.
                    action.mOnActionDoneEndListener = new IMAction.OnActionDoneEndListener() {

                        @Override
                        public void onActionDoneEnd() {
                            List<CMTopicInfo> newTopicInfos = JsonUtils.mergeCMTopicInfoListByUserInfo(
                                    topicInfos, action.userMap);

                            if (listener != null) {
                                listener.onSuccess(newTopicInfos,
                                        res_end_time_ > 0);
                            }
                        }
                    };

                    // Both listeners are assigned before begin, so they are in place from the
                    // moment the action starts.
                    action.begin();
                } else {
                    // A null result covers both a failed POST and a non-200 status.
                    if (listener != null) {
                        listener.onFailure(1002,
                                "http service error!");
                    }
                }

            }
        };
        httpAsyncTask.execute(url(GET_TOPIC_URL), jsonObj.toString());
    }

    /*
     * 批量获得最新的动态评论数据
     */
    public static void getBatchDynamicCommentList(int ntype, int recordNums, List<Long> topicidArrs,
            final IMCommunity.OnGetBatchCommInfoListListener listener) {
        // Builds one request entry per topic id, each asking for the first page (time 0) with
        // recordNums as its pagenum.
        List<IMHttpBatchcommreq> batchcommreqs = new ArrayList<IMHttpBatchcommreq>();
        if (topicidArrs != null && topicidArrs.size() > 0) {
            IMHttpBatchcommreq req = null;
            for (int i = 0; i < topicidArrs.size(); i++) {
                req = new IMHttpBatchcommreq();
                req.setNtype(ntype);
                req.setPagenum(recordNums);
                req.setTime(0);
                req.setTopicid(topicidArrs.get(i));

                batchcommreqs.add(req);
            }
        } else {
            // A null or empty id list fails with 1003 and sends nothing.
            if (listener != null) {
                listener.onFailure(1003,
                        "topicidArrs is null");
            }

            return;
        }

        // true selects the batch parse path, and only the batch listener is passed.
        getDynamicCommentList(true, batchcommreqs, listener, null);
    }

    /*
     * 加载更多评论列表
     */
    public static void getNextDynamicCommentList(int ntype, int recordNums, long topicId,
            final IMCommunity.OnGetCommInfoListListener listener) {
        List<IMHttpBatchcommreq> batchcommreqs = new ArrayList<IMHttpBatchcommreq>();
        IMHttpBatchcommreq req = new IMHttpBatchcommreq();
        req.setNtype(ntype);
        req.setPagenum(recordNums);

        // The cursor stored for this topic by an earlier comment response becomes this request's
        // time.
        req.setTime(FileCacheManager.getCommentLastTime(topicId));

        req.setTopicid(topicId);

        batchcommreqs.add(req);

        // false selects the single-topic path, which reports a more-pages flag through the
        // per-page listener.
        getDynamicCommentList(false, batchcommreqs, null, listener);
    }

    /*
     * 获得评论数据
     */
    private static void getDynamicCommentList(boolean isBatch, List<IMHttpBatchcommreq> batchcommreqs,
            final IMCommunity.OnGetBatchCommInfoListListener batchListener,
            final IMCommunity.OnGetCommInfoListListener listener) {
        // No login check is made here. If a put throws, the exception is only printed and the body
        // is sent with whichever fields were already set.
        JSONObject jsonBatchComm = new JSONObject();
        try {
            jsonBatchComm.put("fromuid", IMAppSettings.getInstance().getLastLoginUid());
            jsonBatchComm.put("token", IMAppSettings.getInstance().getLastLoginHttptoken());
            jsonBatchComm.put("batchcommreq", JsonUtils.getBatchcommreqJSONArray(batchcommreqs));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        batchcommreqs = null;

        DTLog.d("getDynamicCommentList url: " + GET_BATCHCOMM_URL
                + " params:" + paramsForLog(jsonBatchComm));
        AsyncTask<String, Integer, String> httpAsyncTask = new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... params) {
                String url = params[0];
                String jsonStr = params[1];

                HttpRequest request = new HttpRequest(url);
                request.setRequestProperty("Content-Type", "application/json");
                request.setBodyData(jsonStr);
                HttpResponse httpResponse = HttpUtils.httpPost(request);

                if (httpResponse != null
                        && httpResponse.getResponseCode() == 200) {
                    // The full response body is logged in debug output before it is returned.
                    DTLog.d("getDynamicCommentList code: "
                            + httpResponse.getResponseCode() + " resp:"
                            + httpResponse.getResponseBody());
                    return httpResponse.getResponseBody();
                } else {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String result) {
                if (result != null) {
                    // isBatch picks the parser and the listener; for any one reply, only one of
                    // the two listeners is ever called.
                    if (isBatch) {
                        final List<CMTopicCommInfo> topicCommInfoList = JsonUtils
                                .parseToCMBatchCommInfoList(result);
                        result = null;
                        System.gc();
                        // An empty batch reports onSuccess(null) and stores no cursors.
                        if (topicCommInfoList == null
                                || topicCommInfoList.size() == 0) {
                            if (batchListener != null) {
                                batchListener.onSuccess(null);
                            }
                            return;
                        }

                        // Every topic in the batch stores its end time as its comment cursor, so a
                        // later getNextDynamicCommentList for that topic continues from this
                        // point.
                        for (int i = 0; i < topicCommInfoList.size(); i++) {
                            FileCacheManager.setCommentLastTime(
                                    topicCommInfoList.get(i).getTopicId(),
                                    topicCommInfoList.get(i).getEnd_time());
                        }

                        final IMActionGetUserInfo action = new IMActionGetUserInfo();
                        // Collects commenter uids across all topics, skipping topics whose comment
                        // list is null or empty.
                        for (int i = 0; i < topicCommInfoList.size(); i++) {
                            if (topicCommInfoList.get(i).getComminfoList() != null
                                    && topicCommInfoList.get(i).getComminfoList().size() > 0) {
                                for (int j = 0; j < topicCommInfoList.get(i)
                                        .getComminfoList().size(); j++) {
                                    action.addUid(topicCommInfoList.get(i)
                                            .getComminfoList().get(j).getUid());
                                }
                            }
                        }
                        action.mTimeoutInterval = 30;

                        // Lookup failure in batch mode goes to the batch listener as 1001.
                        action.mOnActionFailedListener = new IMAction.OnActionFailedListener() {

                            @Override
                            public void onActionFailed(String error) {
                                if (batchListener != null) {
                                    batchListener.onFailure(
                                            1001,
                                            error);
                                }
                            }
                        };

                        // Merges looked-up user data into every topic's comments before handing
                        // the whole list over.
                        action.mOnActionDoneEndListener = new IMAction.OnActionDoneEndListener() {

                            @Override
                            public void onActionDoneEnd() {
                                List<CMTopicCommInfo> newTopicCommInfoList = JsonUtils.mergeCMTopicCommentInfoListByUserInfo(
                                        topicCommInfoList, action.userMap);

                                if (batchListener != null) {
                                    batchListener
                                            .onSuccess(newTopicCommInfoList);
                                }
                            }
                        };

                        action.begin();
                    } else {
                        // The single path parses the same body three ways: as the comment list,
                        // for the isover flag, and as a topic list used only to store the cursor.
                        JSONObject commJson = JsonUtils.parseToJSONObject(result);
                        final List<CMCommInfo> commInfoList = JsonUtils
                                .parseToCMCommInfoListByOne(commJson);
                        // No comments means success with null and no more pages, with the cursor
                        // left as it was.
                        if (commInfoList == null || commInfoList.size() == 0) {
                            if (listener != null) {
                                listener.onSuccess(null, false);
                            }
                            return;
                        }

                        // isover is read from the parsed object; the listener later receives its
                        // negation as the more-pages flag.
                        final boolean isover = JsonUtils.getIsOverCMCommByOne(commJson);

                        // Reparses the raw text as a batch list to reach the topic id and end
                        // time. result must still be set here, so it is cleared only afterwards.
                        List<CMTopicCommInfo> topicCommInfoList = JsonUtils.parseToCMBatchCommInfoList(result);
                        for (int i = 0; i < topicCommInfoList.size(); i++) {
                            // The cursor moves before the user lookup, so it has advanced even if
                            // the lookup then fails with 1001.
                            FileCacheManager.setCommentLastTime(topicCommInfoList.get(i).getTopicId(),
                                    topicCommInfoList.get(i).getEnd_time());
                        }

                        result = null;
                        commJson = null;
                        System.gc();

                        // Queues the uid of every comment on this page for the lookup.
                        final IMActionGetUserInfo action = new IMActionGetUserInfo();
                        for (int i = 0; i < commInfoList.size(); i++) {
                            action.addUid(commInfoList.get(i).getUid());
                        }
                        action.mTimeoutInterval = 30;

                        action.mOnActionFailedListener = new IMAction.OnActionFailedListener() {

                            @Override
                            public void onActionFailed(String error) {
                                if (listener != null) {
                                    listener.onFailure(
                                            1001,
                                            error);
                                }
                            }
                        };

                        action.mOnActionDoneEndListener = new IMAction.OnActionDoneEndListener() {

                            @Override
                            public void onActionDoneEnd() {
                                List<CMCommInfo> newCommInfoList = JsonUtils.mergeCMCommentInfoListByUserInfo(
                                        commInfoList, action.userMap);

                                if (listener != null) {
                                    // A server over flag of true becomes false here, meaning no
                                    // further pages.
                                    listener.onSuccess(newCommInfoList, !isover);
                                }
                            }
                        };

                        action.begin();
                    }
                } else {
                    if (isBatch) {
                        if (batchListener != null) {
                            batchListener.onFailure(1002,
                                    "http service error!");
                        }
                    } else {
                        if (listener != null) {
                            listener.onFailure(1002,
                                    "http service error!");
                        }
                    }
                }
            }
        };
        httpAsyncTask.execute(url(GET_BATCHCOMM_URL), jsonBatchComm.toString());
    }

    /*
     * 批量获得最新的操作用户列表
     */
    public static void getBatchCommunityOptUserList(int order, int ntype, int recordNums,
            List<Long> communityIdList, final IMCommunity.OnGetBatchUserInfoListListener listener) {

        // Each community id becomes one request entry with the given order, ntype and pagenum,
        // starting at time 0.
        if (communityIdList != null && communityIdList.size() > 0) {
            List<IMHttpBatchoptreq> batchoptreqs = new ArrayList<IMHttpBatchoptreq>();
            for (int i = 0; i < communityIdList.size(); i++) {
                IMHttpBatchoptreq batchoptreq = new IMHttpBatchoptreq();
                batchoptreq.setCommunityid(communityIdList.get(i));
                batchoptreq.setNtype(ntype);
                batchoptreq.setOrder(order);
                batchoptreq.setPagenum(recordNums);
                batchoptreq.setTime(0);

                batchoptreqs.add(batchoptreq);
            }

            getDynamicOptList(true, batchoptreqs, listener, null);
        } else if (listener != null) {
            // A null or empty id list fails with 1003; with a null listener the call simply does
            // nothing.
            listener.onFailure(1003, "communityIdList is null");
        }
    }

    /*
     * 加载更多操作用户列表
     */
    public static void getNextCommunityOptUserList(int order, int ntype, int recordNums, long communityId,
            final IMCommunity.OnGetUserInfoListListener listener) {
        List<IMHttpBatchoptreq> batchoptreqs = new ArrayList<IMHttpBatchoptreq>();
        IMHttpBatchoptreq batchoptreq = new IMHttpBatchoptreq();
        batchoptreq.setCommunityid(communityId);
        batchoptreq.setNtype(ntype);
        batchoptreq.setOrder(order);
        batchoptreq.setPagenum(recordNums);

        // The cursor is keyed by both community id and ntype, so different operation types on one
        // community keep separate paging positions.
        batchoptreq.setTime(FileCacheManager.getOptLastTime(communityId, ntype));

        batchoptreqs.add(batchoptreq);

        // false selects the single-community path and its per-page listener.
        getDynamicOptList(false, batchoptreqs, null, listener);
    }

    /*
     * 获得操作用户列表
     */
    private static void getDynamicOptList(boolean isBatch, List<IMHttpBatchoptreq> batchoptreqs,
            final IMCommunity.OnGetBatchUserInfoListListener batchListener,
            final IMCommunity.OnGetUserInfoListListener listener) {
        // As with comments, no login check is made, and a put failure is only printed before the
        // body is sent.
        JSONObject jsonOpt = new JSONObject();
        try {
            jsonOpt.put("fromuid", IMAppSettings.getInstance().getLastLoginUid());
            jsonOpt.put("token", IMAppSettings.getInstance().getLastLoginHttptoken());
            jsonOpt.put("batchoptreq", JsonUtils.getBatchoptreqJSONArray(batchoptreqs));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        batchoptreqs = null;

        DTLog.d("getDynamicOptList url: " + GET_OPT_URL
                + " params:" + paramsForLog(jsonOpt));
        AsyncTask<String, Integer, String> httpAsyncTask = new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... params) {
                String url = params[0];
                String jsonStr = params[1];

                HttpRequest request = new HttpRequest(url);
                request.setRequestProperty("Content-Type", "application/json");
                request.setBodyData(jsonStr);
                HttpResponse httpResponse = HttpUtils.httpPost(request);

                if (httpResponse != null
                        && httpResponse.getResponseCode() == 200) {
                    DTLog.d("getDynamicOptList code: "
                            + httpResponse.getResponseCode() + " resp:"
                            + httpResponse.getResponseBody());
                    return httpResponse.getResponseBody();
                } else {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String result) {
                if (result != null) {
                    if (isBatch) {
                        final List<CMTopicOptInfo> topicOptInfoList = JsonUtils
                                .parseToCMBatchOptUserList(result);
                        result = null;
                        System.gc();
                        if (topicOptInfoList == null
                                || topicOptInfoList.size() == 0) {
                            if (batchListener != null) {
                                batchListener.onSuccess(null);
                            }
                            return;
                        }

                        // Only entries that returned users store their end time, so a community
                        // with no users keeps its previous cursor.
                        for (int i = 0; i < topicOptInfoList.size(); i++) {
                            if (topicOptInfoList.get(i).getUserInfoList() != null
                                    && topicOptInfoList.get(i).getUserInfoList().size() > 0) {
                                FileCacheManager.setOptLastTime(
                                        topicOptInfoList.get(i).getCommunityId(),
                                        topicOptInfoList.get(i).getNtype(),
                                        topicOptInfoList.get(i).getEndTime());
                            }
                        }

                        final IMActionGetUserInfo action = new IMActionGetUserInfo();
                        // Queues every returned user's uid across all communities for one lookup.
                        for (int i = 0; i < topicOptInfoList.size(); i++) {
                            if (topicOptInfoList.get(i).getUserInfoList() != null
                                    && topicOptInfoList.get(i).getUserInfoList().size() > 0) {
                                for (int j = 0; j < topicOptInfoList.get(i)
                                        .getUserInfoList().size(); j++) {
                                    action.addUid(topicOptInfoList.get(i)
                                            .getUserInfoList().get(j).getUid());
                                }
                            }
                        }
                        action.mTimeoutInterval = 30;

                        // Lookup failure in batch mode goes to the batch listener as 1001.
                        action.mOnActionFailedListener = new IMAction.OnActionFailedListener() {

                            @Override
                            public void onActionFailed(String error) {
                                if (batchListener != null) {
                                    batchListener.onFailure(
                                            1001,
                                            error);
                                }
                            }
                        };

                        // Merges looked-up user data into each community's user list before
                        // delivering the batch.
                        action.mOnActionDoneEndListener = new IMAction.OnActionDoneEndListener() {

                            @Override
                            public void onActionDoneEnd() {
                                List<CMTopicOptInfo> newTopicOptInfoList = JsonUtils.mergeCMTopicOptInfoListByUserInfo(
                                        topicOptInfoList, action.userMap);

                                if (batchListener != null) {
                                    batchListener.onSuccess(newTopicOptInfoList);
                                }
                            }
                        };

                        action.begin();
                    } else {
                        // The user list and the isover flag are both read from this one parsed
                        // object.
                        JSONObject optJson = JsonUtils.parseToJSONObject(result);
                        final CMTopicOptInfo topicOptInfo = JsonUtils
                                .parseToOptCMUserInfoListByOne(optJson);

                        // A reply without users reports success with null and no more pages, and
                        // leaves the cursor unchanged.
                        if (topicOptInfo.getUserInfoList() == null || topicOptInfo.getUserInfoList().size() == 0) {
                            if (listener != null) {
                                listener.onSuccess(null, false);
                            }
                            return;
                        }

                        final boolean isover = JsonUtils.getIsOverCMCommOptByOne(optJson);

                        result = null;
                        optJson = null;
                        System.gc();

                        // The cursor is stored before the lookup starts, so it moves even if the
                        // lookup later fails.
                        FileCacheManager.setOptLastTime(topicOptInfo.getCommunityId(),
                                topicOptInfo.getNtype(), topicOptInfo.getEndTime());

                        final IMActionGetUserInfo action = new IMActionGetUserInfo();
                        for (int i = 0; i < topicOptInfo.getUserInfoList().size(); i++) {
                            action.addUid(topicOptInfo.getUserInfoList().get(i).getUid());
                        }
                        action.mTimeoutInterval = 30;

                        action.mOnActionFailedListener = new IMAction.OnActionFailedListener() {

                            @Override
                            public void onActionFailed(String error) {
                                if (listener != null) {
                                    listener.onFailure(
                                            1001,
                                            error);
                                }
                            }
                        };

                        action.mOnActionDoneEndListener = new IMAction.OnActionDoneEndListener() {

                            @Override
                            public void onActionDoneEnd() {
                                // Only the user list is handed on, enriched from action.userMap;
                                // the community id and end time are not passed to the listener.
                                List<CMUserInfo> newUserInfoList = JsonUtils.mergeCMUserInfoListByUserInfo(
                                        topicOptInfo.getUserInfoList(), action.userMap);

                                if (listener != null) {
                                    // The more-pages flag is the negated isover, the same as for
                                    // single comment pages.
                                    listener.onSuccess(newUserInfoList, !isover);
                                }
                            }
                        };

                        action.begin();
                    }
                } else {
                    if (isBatch) {
                        if (batchListener != null) {
                            batchListener.onFailure(1002,
                                    "http service error!");
                        }
                    } else {
                        if (listener != null) {
                            listener.onFailure(1002,
                                    "http service error!");
                        }
                    }
                }
            }
        };
        httpAsyncTask.execute(url(GET_OPT_URL), jsonOpt.toString());
    }

    /*
     * 根据话题topicId的列表获得对应的动态数据
     */
    public static void getTopicInfo(boolean isBatch, List<Long> topicIdList,
            final IMCommunity.OnGetTopicInfoListListener batchListener,
            final IMCommunity.OnGetTopicInfoListener listener) {
        // No login check is made; the ids are sent as a topicids array together with the uid and
        // token.
        JSONObject jsonOpt = new JSONObject();
        try {
            jsonOpt.put("fromuid", IMAppSettings.getInstance().getLastLoginUid());
            jsonOpt.put("token", IMAppSettings.getInstance().getLastLoginHttptoken());
            jsonOpt.put("topicids", JsonUtils.getTopicidsReqJSONArray(topicIdList));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        topicIdList = null;

        DTLog.d("getTopicInfo url: " + GET_TOPICINFO_URL
                + " params:" + paramsForLog(jsonOpt));
        AsyncTask<String, Integer, String> httpAsyncTask = new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... params) {
                String url = params[0];
                String jsonStr = params[1];

                HttpRequest request = new HttpRequest(url);
                request.setRequestProperty("Content-Type", "application/json");
                request.setBodyData(jsonStr);
                HttpResponse httpResponse = HttpUtils.httpPost(request);

                if (httpResponse != null
                        && httpResponse.getResponseCode() == 200) {
                    DTLog.d("getTopicInfo code: "
                            + httpResponse.getResponseCode() + " resp:"
                            + httpResponse.getResponseBody());
                    return httpResponse.getResponseBody();
                } else {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String result) {
                if (result != null) {
                    JSONObject topicObj = JsonUtils
                            .parseToJSONObject(result);
                    // Uses parseToCMTopicInfos rather than the feed parser; no end_time is read
                    // and no cursor is stored on this path.
                    final List<CMTopicInfo> topicInfos = JsonUtils
                            .parseToCMTopicInfos(topicObj);
                    result = null;
                    topicObj = null;
                    System.gc();
                    // An empty result reports null to whichever listener isBatch selects.
                    if (topicInfos == null || topicInfos.size() == 0) {
                        if (isBatch) {
                            if (batchListener != null) {
                                batchListener.onSuccess(null);
                            }
                        } else {
                            if (listener != null) {
                                listener.onSuccess(null);
                            }
                        }
                        return;
                    }

                    // Queues each topic poster's uid for the lookup, as in the feed request.
                    final IMActionGetUserInfo action = new IMActionGetUserInfo();
                    for (int i = 0; i < topicInfos.size(); i++) {
                        action.addUid(topicInfos.get(i).getUid());
                    }
                    action.mTimeoutInterval = 30;

                    // isBatch routes the 1001 failure to the matching listener.
                    action.mOnActionFailedListener = new IMAction.OnActionFailedListener() {

                        @Override
                        public void onActionFailed(String error) {
                            if (isBatch) {
                                if (batchListener != null) {
                                    batchListener.onFailure(
                                            1001,
                                            error);
                                }
                            } else {
                                if (listener != null) {
                                    listener.onFailure(1001,
                                            error);
                                }
                            }
                        }
                    };

                    action.mOnActionDoneEndListener = new IMAction.OnActionDoneEndListener() {

                        @Override
                        public void onActionDoneEnd() {
                            List<CMTopicInfo> newTopicInfos = JsonUtils.mergeCMTopicInfoListByUserInfo(
                                    topicInfos, action.userMap);

                            // In single mode only the first merged topic is passed on, so any
                            // further ids in the request have no effect on what the listener
                            // receives.
                            if (isBatch) {
                                if (batchListener != null) {
                                    batchListener.onSuccess(newTopicInfos);
                                }
                            } else {
                                if (listener != null) {
                                    listener.onSuccess(newTopicInfos.get(0));
                                }
                            }
                        }
                    };

                    action.begin();
                } else {
                    // With no usable reply, the matching listener gets 1002.
                    if (isBatch) {
                        if (batchListener != null) {
                            batchListener.onFailure(1002,
                                    "http service error!");
                        }
                    } else {
                        if (listener != null) {
                            listener.onFailure(1002,
                                    "http service error!");
                        }
                    }
                }
            }
        };
        // Posts to the topic-info URL after url() has applied any community_url setting.
        httpAsyncTask.execute(url(GET_TOPICINFO_URL), jsonOpt.toString());
    }
}
