// Part of the stand-in for the IM server that can't be had (see IMStubServer): accounts, login and user info.
//
// Commands: 10100 heartbeat, 10101 register, 10102 login, 10111 login-or-register, 10104 set info,
// 10105 get info, 10106 cid->uid, 10107 change password, 10108 check cids, 11000 app info,
// 11001 get setup id, 11002 set setup id, 11004 customer-service info.
//
// Key choices the client code does not fix:
// - Users live per app key; a cid is unique within its app key. uid = 2^40 | counter << 4 | nibble
//   (nibble 1 common user, 6 customer service, 8 service number), so uids are above 2^40.
// - "sid" is random in [1, 2^31), new for each login. "httptoken" is 32 hex chars made once per account
//   and kept (also across password changes).
// - Passwords are compared as given (MD5 hex), case-insensitively. Hooks take plain passwords and MD5 them.
// - An app key that is not 24 letters/digits: errno 13 (register, login, 10111, 10106, 10108, 11000, 11004,
//   33100). Register: a given cid must match [a-zA-Z0-9_@.]{2,32} (else errno 12); an empty or absent cid
//   makes "u" + 12 hex digits, returned as "cid". Only a made cid is returned as "cid".
// - Login looks the account up by "cid" ("uid" is used only if "cid" is absent). Checks in order:
//   108 unknown cid, 100 wrong password (service numbers have none, so always 100), then 110/115.
//   ntype 1 = customer service, anything else = common user. "platform", "auto" and "setupid" are ignored.
// - 10111: "login" 1 = log in, 0 = register (absent: errno 3); register via 10111 needs a cid (errno 12).
// - Info versions v (exinfo) and bv (baseinfo) come from one counter starting above 2^32, so they always
//   parse as Long; each account gets both at creation and each change takes the next value.
// - A new account's baseinfo is "{}" (customer service: {"n":nickname}; service number: {"n":name,"p":fid}),
//   exinfo "". 10104 takes "baseinfo" and/or "exinfo", each standard Base64 (white space such as Android's
//   line breaks is ignored); bad Base64: errno 3. Either key may be absent; only what is given changes.
// - 10105: needs no login; uids that are unknown, or of another app than the logged-in connection's,
//   are left out of "infolist" (so it may be shorter than "uidlist"); "uid" is always in each entry.
// - 10106: the cid "#CustomerService" maps to the app's first customer-service account; any unknown cid
//   (or that one, when the app has none): errno 102.
// - 11001: "setupid" is a counter above 2^33. 11002 is acknowledged; the setup id is not kept.
// - 11004: accepts "appKey" (or "appkey"); a uid that is not a customer-service account of that app gets
//   {"uid":..,"enable":0}; accounts get {"uid","cid","enable":1,"nickname","email"} (email "" unless set).
// - Login and register need no earlier login; 10104 and 10107 need one (errno 1 otherwise).
package imsdk.stub;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Users {
    public static final class User {
        public long uid;
        public String appKey, cid, passwordMd5, baseInfo /* plain JSON text, e.g. {"n":..,"p":..} */,
                exInfo /* plain text */, httptoken;
        public long v, bv; // info versions, bumped on change
        /** Customer-service fields. */
        public String nickname = "", email = "";
        /** Service-number fields. */
        public String snName = "", snFid = "", snDesc = "";

        public boolean isCustomerService() {
            return (uid & 0xF) == 6;
        }

        public boolean isServiceNumber() {
            return (uid & 0xF) == 8;
        }
    }

    private static final Map<Long, User> byUid = new HashMap<>();
    private static final Map<String, Map<String, User>> byApp = new HashMap<>(); // appKey -> cid -> user, in creation order
    private static final SecureRandom random = new SecureRandom();
    private static long uidCounter, versionCounter = (1L << 32) + 1, setupCounter = 1L << 33;

    private Users() {
    }

    static void install() {
        IMStubServer.on(10100, (c, b) -> new JSONObject());
        IMStubServer.on(10101, Users::register);
        IMStubServer.on(10102, Users::login);
        IMStubServer.on(10111, (c, b) -> {
            if (!b.has("login")) {
                throw new StubError(3);
            }
            if (b.getInt("login") != 0) {
                return login(c, b);
            }
            if (b.optString("cid", "").isEmpty()) {
                throw new StubError(12);
            }
            return register(c, b);
        });
        IMStubServer.on(10104, Users::setInfo);
        IMStubServer.on(10105, Users::getInfo);
        IMStubServer.on(10106, Users::getUids);
        IMStubServer.on(10107, Users::changePassword);
        IMStubServer.on(10108, Users::checkCids);
        IMStubServer.on(11000, Users::appInfo);
        IMStubServer.on(11001, (c, b) -> new JSONObject().put("setupid", nextSetupId()));
        IMStubServer.on(11002, (c, b) -> new JSONObject());
        IMStubServer.on(11004, Users::customerServiceInfo);
    }

    // ---- public API ----

    public static synchronized User byUid(long uid) {
        return byUid.get(uid);
    }

    public static synchronized User byCid(String appKey, String cid) {
        Map<String, User> app = byApp.get(appKey);
        return app == null || cid == null ? null : app.get(cid);
    }

    /** The logged-in user of conn, else StubError(1). */
    public static User require(Conn conn) throws StubError {
        User user = conn.uid == 0 ? null : byUid(conn.uid);
        if (user == null) {
            throw new StubError(1);
        }
        return user;
    }

    /** Test hook: a customer-service account (uid low nibble 6); password is plain text. Returns its uid. */
    public static synchronized long addCustomerService(String appKey, String cid, String password, String nickname) {
        User user = existing(appKey, cid, 6);
        if (user == null) {
            user = create(appKey, cid, md5Hex(password), 6);
        }
        user.passwordMd5 = md5Hex(password);
        user.nickname = nickname == null ? "" : nickname;
        user.baseInfo = obj("n", user.nickname).toString();
        user.bv = ++versionCounter;
        return user.uid;
    }

    /** Test hook: a service number (uid low nibble 8); it cannot log in. Returns its uid. */
    public static synchronized long addServiceNumber(String appKey, String cid, String name, String fileID, String desc) {
        User user = existing(appKey, cid, 8);
        if (user == null) {
            user = create(appKey, cid, null, 8);
        }
        user.snName = name == null ? "" : name;
        user.snFid = fileID == null ? "" : fileID;
        user.snDesc = desc == null ? "" : desc;
        user.baseInfo = obj("n", user.snName).put2("p", user.snFid).toString();
        user.bv = ++versionCounter;
        return user.uid;
    }

    /** Test hook: a user's custom info (exinfo, plain text). */
    public static synchronized void setExInfo(String appKey, String cid, String exInfo) {
        User user = byCid(appKey, cid);
        if (user == null) {
            throw new IllegalArgumentException("no user " + cid + " in " + appKey);
        }
        user.exInfo = exInfo == null ? "" : exInfo;
        user.v = ++versionCounter;
    }

    /** Test hook: a common user (uid low nibble 1); password is plain text. Returns its uid. */
    public static synchronized long addUser(String appKey, String cid, String password) {
        User user = byCid(appKey, cid);
        if (user != null) {
            throw new IllegalArgumentException("cid exists: " + cid);
        }
        return create(appKey, cid, md5Hex(password), 1).uid;
    }

    /** All accounts of an app key, in creation order. */
    public static synchronized List<User> ofApp(String appKey) {
        Map<String, User> app = byApp.get(appKey);
        return app == null ? new ArrayList<>() : new ArrayList<>(app.values());
    }

    // ---- helpers ----

    private static User existing(String appKey, String cid, int nibble) {
        User user = byCid(appKey, cid);
        if (user != null && (user.uid & 0xF) != nibble) {
            throw new IllegalStateException("cid " + cid + " is taken by another kind of account");
        }
        return user;
    }

    private static User create(String appKey, String cid, String passwordMd5, int nibble) {
        User user = new User();
        user.uid = (1L << 40) | (++uidCounter << 4) | nibble;
        user.appKey = appKey;
        user.cid = cid;
        user.passwordMd5 = passwordMd5;
        user.baseInfo = "{}";
        user.exInfo = "";
        user.httptoken = hex(16);
        user.v = ++versionCounter;
        user.bv = ++versionCounter;
        byUid.put(user.uid, user);
        byApp.computeIfAbsent(appKey, k -> new LinkedHashMap<>()).put(cid, user);
        return user;
    }

    static String appKeyOf(Conn conn, JSONObject body, String key) throws StubError {
        String appKey = body.optString(key, "");
        if (appKey.isEmpty() && conn.appKey != null) {
            appKey = conn.appKey;
        }
        if (!appKey.matches("[a-zA-Z0-9]{24}")) {
            throw new StubError(13);
        }
        return appKey;
    }

    static String md5Hex(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte x : d) {
                sb.append(String.format("%02x", x));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    static String unb64(String text) throws StubError {
        try {
            return new String(Base64.getDecoder().decode(text.replaceAll("\\s", "")), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new StubError(3);
        }
    }

    private static synchronized String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static synchronized long nextSetupId() {
        return ++setupCounter;
    }

    private static J obj(String key, Object value) {
        return new J().put2(key, value);
    }

    /** A JSONObject whose put does not throw, for building small replies. */
    static final class J extends JSONObject {
        J put2(String key, Object value) {
            try {
                put(key, value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return this;
        }
    }

    // ---- login ----

    private static JSONObject loggedIn(Conn conn, User user, boolean madeCid) throws JSONException {
        long previous = conn.uid;
        synchronized (Users.class) {
            conn.appKey = user.appKey;
            conn.uid = user.uid;
            conn.sid = 1 + random.nextInt(Integer.MAX_VALUE - 1);
        }
        IMStubServer.loggedIn(conn, previous);
        JSONObject reply = new JSONObject().put("uid", user.uid).put("sid", conn.sid).put("httptoken", user.httptoken);
        if (madeCid) {
            reply.put("cid", user.cid);
        }
        return reply;
    }

    private static JSONObject register(Conn conn, JSONObject body) throws StubError, JSONException {
        String appKey = body.optString("appkey", "");
        if (!appKey.matches("[a-zA-Z0-9]{24}")) {
            throw new StubError(13);
        }
        String password = body.optString("password", "");
        if (password.isEmpty()) {
            throw new StubError(3);
        }
        String cid = body.optString("cid", "");
        boolean made = cid.isEmpty();
        User user;
        synchronized (Users.class) {
            if (made) {
                do {
                    cid = "u" + hex(6);
                } while (byCid(appKey, cid) != null);
            } else if (!cid.matches("[a-zA-Z0-9_@.]{2,32}")) {
                throw new StubError(12);
            } else if (byCid(appKey, cid) != null) {
                throw new StubError(9);
            }
            user = create(appKey, cid, password.toLowerCase(), 1);
        }
        return loggedIn(conn, user, made);
    }

    private static JSONObject login(Conn conn, JSONObject body) throws StubError, JSONException {
        String appKey = body.optString("appkey", "");
        if (!appKey.matches("[a-zA-Z0-9]{24}")) {
            throw new StubError(13);
        }
        String cid = body.optString("cid", "");
        User user = cid.isEmpty() ? byUid(body.optLong("uid")) : byCid(appKey, cid);
        if (user == null || !user.appKey.equals(appKey)) {
            throw new StubError(108);
        }
        if (user.passwordMd5 == null || !user.passwordMd5.equalsIgnoreCase(body.optString("password", ""))) {
            throw new StubError(100);
        }
        boolean asCustomerService = body.optInt("ntype", 0) == 1;
        if (asCustomerService && !user.isCustomerService()) {
            throw new StubError(115);
        }
        if (!asCustomerService && user.isCustomerService()) {
            throw new StubError(110);
        }
        return loggedIn(conn, user, false);
    }

    // ---- other user commands ----

    private static JSONObject setInfo(Conn conn, JSONObject body) throws StubError, JSONException {
        User user = require(conn);
        String base = body.has("baseinfo") ? unb64(body.getString("baseinfo")) : null;
        String ex = body.has("exinfo") ? unb64(body.getString("exinfo")) : null;
        synchronized (Users.class) {
            if (base != null) {
                user.baseInfo = base;
                user.bv = ++versionCounter;
            }
            if (ex != null) {
                user.exInfo = ex;
                user.v = ++versionCounter;
            }
        }
        return new JSONObject();
    }

    private static synchronized JSONObject getInfo(Conn conn, JSONObject body) throws JSONException {
        JSONArray uids = body.getJSONArray("uidlist");
        JSONArray props = body.getJSONArray("propertylist");
        List<String> wanted = new ArrayList<>();
        for (int i = 0; i < props.length(); i++) {
            wanted.add(props.getString(i));
        }
        JSONArray list = new JSONArray();
        for (int i = 0; i < uids.length(); i++) {
            User user = byUid.get(uids.getLong(i));
            if (user == null || (conn.appKey != null && !conn.appKey.equals(user.appKey))) {
                continue;
            }
            JSONObject info = new JSONObject().put("uid", user.uid);
            if (wanted.contains("cid")) {
                info.put("cid", user.cid);
            }
            if (wanted.contains("baseinfo")) {
                info.put("baseinfo", b64(user.baseInfo));
            }
            if (wanted.contains("exinfo")) {
                info.put("exinfo", b64(user.exInfo));
            }
            if (wanted.contains("v")) {
                info.put("v", user.v);
            }
            if (wanted.contains("bv")) {
                info.put("bv", user.bv);
            }
            list.put(info);
        }
        return new JSONObject().put("infolist", list);
    }

    private static synchronized JSONObject getUids(Conn conn, JSONObject body) throws StubError, JSONException {
        String appKey = appKeyOf(conn, body, "appkey");
        JSONArray cids = body.getJSONArray("cidlist");
        JSONArray uids = new JSONArray();
        for (int i = 0; i < cids.length(); i++) {
            String cid = cids.getString(i);
            User user = byCid(appKey, cid);
            if (user == null && cid.equals("#CustomerService")) {
                user = firstCustomerService(appKey);
            }
            if (user == null) {
                throw new StubError(102);
            }
            uids.put(user.uid);
        }
        return new JSONObject().put("uidlist", uids);
    }

    private static JSONObject changePassword(Conn conn, JSONObject body) throws StubError, JSONException {
        User user = require(conn);
        String oldPassword = body.getString("oldpsw");
        String newPassword = body.getString("newpsw");
        synchronized (Users.class) {
            if (user.passwordMd5 == null || !user.passwordMd5.equalsIgnoreCase(oldPassword)) {
                throw new StubError(100);
            }
            if (newPassword.isEmpty()) {
                throw new StubError(3);
            }
            user.passwordMd5 = newPassword.toLowerCase();
        }
        return new JSONObject();
    }

    private static synchronized JSONObject checkCids(Conn conn, JSONObject body) throws StubError, JSONException {
        String appKey = appKeyOf(conn, body, "appkey");
        JSONArray cids = body.getJSONArray("cidlist");
        JSONArray list = new JSONArray();
        for (int i = 0; i < cids.length(); i++) {
            if (byCid(appKey, cids.getString(i)) != null) {
                list.put(new JSONObject().put("cid", cids.getString(i)));
            }
        }
        return new JSONObject().put("infolist", list);
    }

    private static User firstCustomerService(String appKey) {
        for (User user : ofApp(appKey)) {
            if (user.isCustomerService()) {
                return user;
            }
        }
        return null;
    }

    private static synchronized JSONObject appInfo(Conn conn, JSONObject body) throws StubError, JSONException {
        String appKey = appKeyOf(conn, body, "appkey");
        int count = 0;
        for (User user : ofApp(appKey)) {
            if (user.isCustomerService()) {
                count++;
            }
        }
        User first = firstCustomerService(appKey);
        return new JSONObject().put("csuid", first == null ? 0L : first.uid).put("csversion", count).put("dataversion", 1);
    }

    private static synchronized JSONObject customerServiceInfo(Conn conn, JSONObject body) throws StubError, JSONException {
        String appKey = appKeyOf(conn, body, body.has("appKey") ? "appKey" : "appkey");
        JSONArray uids = body.getJSONArray("uidlist");
        JSONArray list = new JSONArray();
        for (int i = 0; i < uids.length(); i++) {
            long uid = uids.getLong(i);
            User user = byUid.get(uid);
            if (user == null || !user.isCustomerService() || !user.appKey.equals(appKey)) {
                list.put(new JSONObject().put("uid", uid).put("enable", 0));
                continue;
            }
            list.put(new JSONObject().put("uid", uid).put("cid", user.cid).put("enable", 1)
                    .put("nickname", user.nickname).put("email", user.email));
        }
        return new JSONObject().put("cslist", list);
    }
}
