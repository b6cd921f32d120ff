// Part of the stand-in for the IM server that can't be had (see IMStubServer): one-to-one and system messages.
//
// Commands: 30101 send user message (pushed as 35101), 30201 user-message receipt, 30200 system-message
// receipt. Push 35100 (system message) comes from the test hook sendSystemMessage.
//
// Key choices the client code does not fix:
// - All need a logged-in connection (errno 1). "touid" unknown or of another app: errno 104.
//   A sender on the recipient's blacklist (Relations, wbtype 2): errno 10, nothing is delivered.
// - "msgid" and "systemmsgid" count up from 2^32 (one counter each); "sendtime" is in seconds.
//   The push 35101 carries fromuid, touid, msgid, msgtype, msgcontent, sendtime and frombv (the sender's
//   current bv). Any msgtype is passed on as it is; "apnstext" is ignored (there is no APNs).
// - Messages stay in memory. 30201 needs "msgid" of a message to the caller (and,
//   if given, a matching "fromuid"); 30200 needs "systemmsgid" of a system message to the caller;
//   otherwise errno 6. A repeated receipt is fine.
// - A message of type 11 (agree to a friend request) that passes makes the two users friends on both
//   sides (Relations.makeFriends): the agreeing client sends it, and the receiving client then adds the
//   sender with 50025, which finds the friendship already there.
// - A message to a user who is offline is held and pushed when that user next logs in (IMStubServer.push).
package imsdk.stub;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class Messages {
    public static final int PUSH_SYSTEM_MSG = 35100, PUSH_USER_MSG = 35101;

    /** One stored message; fromUid is 0 for a system message. */
    public static final class Msg {
        public long id, fromUid, toUid, sendTime;
        public int type;
        public String content;
    }

    private static final List<Msg> userMsgs = new ArrayList<>();
    private static final List<Msg> systemMsgs = new ArrayList<>();
    private static long msgCounter = 1L << 32, systemMsgCounter = 1L << 32;

    private Messages() {
    }

    static void install() {
        IMStubServer.on(30101, Messages::send);
        IMStubServer.on(30201, (conn, body) -> {
            Users.User me = Users.require(conn);
            long id = body.getLong("msgid");
            long from = body.optLong("fromuid", 0);
            synchronized (Messages.class) {
                for (Msg m : userMsgs) {
                    if (m.id == id && m.toUid == me.uid && (from == 0 || from == m.fromUid)) {
                        return new JSONObject();
                    }
                }
            }
            throw new StubError(6);
        });
        IMStubServer.on(30200, (conn, body) -> {
            Users.User me = Users.require(conn);
            long id = body.getLong("systemmsgid");
            synchronized (Messages.class) {
                for (Msg m : systemMsgs) {
                    if (m.id == id && m.toUid == me.uid) {
                        return new JSONObject();
                    }
                }
            }
            throw new StubError(6);
        });
    }

    private static JSONObject send(Conn conn, JSONObject body) throws StubError, JSONException {
        Users.User from = Users.require(conn);
        int type = body.getInt("msgtype");
        long toUid = body.getLong("touid");
        String content = body.optString("msgcontent", "");
        Users.User to = Users.byUid(toUid);
        if (to == null || !to.appKey.equals(from.appKey)) {
            throw new StubError(104);
        }
        if (Relations.has(to.uid, Relations.BLACKLIST, from.uid)) {
            throw new StubError(10);
        }
        Msg m = new Msg();
        synchronized (Messages.class) {
            m.id = ++msgCounter;
            m.fromUid = from.uid;
            m.toUid = to.uid;
            m.type = type;
            m.content = content;
            m.sendTime = System.currentTimeMillis() / 1000;
            userMsgs.add(m);
        }
        if (type == 11) {
            Relations.makeFriends(from.uid, to.uid);
        }
        IMStubServer.push(to.uid, PUSH_USER_MSG, new JSONObject()
                .put("fromuid", m.fromUid).put("touid", m.toUid).put("msgid", m.id).put("msgtype", m.type)
                .put("msgcontent", m.content).put("sendtime", m.sendTime).put("frombv", from.bv));
        return new JSONObject().put("msgid", m.id).put("sendtime", m.sendTime);
    }

    /** Test hook: a system message to a user, pushed as 35100 (held if the user is offline). */
    public static void sendSystemMessage(String appKey, String cid, String text) {
        Users.User to = Users.byCid(appKey, cid);
        if (to == null) {
            throw new IllegalArgumentException("no user " + cid + " in " + appKey);
        }
        Msg m = new Msg();
        synchronized (Messages.class) {
            m.id = ++systemMsgCounter;
            m.toUid = to.uid;
            m.content = text == null ? "" : text;
            m.sendTime = System.currentTimeMillis() / 1000;
            systemMsgs.add(m);
        }
        try {
            IMStubServer.push(to.uid, PUSH_SYSTEM_MSG, new JSONObject().put("touid", m.toUid)
                    .put("systemmsgid", m.id).put("sendtime", m.sendTime).put("msgcontent", m.content));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
