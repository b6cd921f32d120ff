// Part of the stand-in for the IM server that can't be had (see IMStubServer): friends list and blacklist.
//
// Commands: 50025 add to list, 50026 remove from list, 50027 get list; "wbtype" 1 = friends, 2 = blacklist.
//
// Key choices the client code does not fix:
// - All need a logged-in connection (errno 1). A "wbtype" other than 1 or 2, or one's own uid: errno 3;
//   a "uid" that is unknown or of another app: errno 104. Adding what is there, or removing what is not,
//   is a success. 50025/50026 reply {}; 50027 replies "uidlist" in the order the entries were added.
// - Friendship is mutual: a passing user message of type 11 (agree) makes both users friends of each
//   other (see Messages); 50025 wbtype 1 adds only to the caller's list (the other side adds with its
//   own 50025); 50026 wbtype 1 ends the friendship on both sides.
// - 50025 wbtype 2 (blacklisting someone) also ends the friendship on both sides, as the blacklisted
//   client drops the friend on the type-13 notice. 50025 wbtype 1 takes the user off the caller's
//   blacklist. Messages from a user on the recipient's blacklist are refused (errno 10, see Messages).
package imsdk.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Relations {
    public static final int FRIENDS = 1, BLACKLIST = 2;

    private static final Map<Long, LinkedHashSet<Long>> friends = new HashMap<>();
    private static final Map<Long, LinkedHashSet<Long>> blacklist = new HashMap<>();

    private Relations() {
    }

    static void install() {
        IMStubServer.on(50025, (conn, body) -> {
            long[] pair = pair(conn, body);
            synchronized (Relations.class) {
                if (body.getInt("wbtype") == FRIENDS) {
                    set(friends, pair[0]).add(pair[1]);
                    set(blacklist, pair[0]).remove(pair[1]);
                } else {
                    set(blacklist, pair[0]).add(pair[1]);
                    set(friends, pair[0]).remove(pair[1]);
                    set(friends, pair[1]).remove(pair[0]);
                }
            }
            return new JSONObject();
        });
        IMStubServer.on(50026, (conn, body) -> {
            long[] pair = pair(conn, body);
            synchronized (Relations.class) {
                if (body.getInt("wbtype") == FRIENDS) {
                    set(friends, pair[0]).remove(pair[1]);
                    set(friends, pair[1]).remove(pair[0]);
                } else {
                    set(blacklist, pair[0]).remove(pair[1]);
                }
            }
            return new JSONObject();
        });
        IMStubServer.on(50027, (conn, body) -> {
            long me = Users.require(conn).uid;
            int wbtype = wbtype(body);
            return new JSONObject().put("uidlist", new JSONArray(list(me, wbtype)));
        });
    }

    private static int wbtype(JSONObject body) throws StubError, JSONException {
        int wbtype = body.getInt("wbtype");
        if (wbtype != FRIENDS && wbtype != BLACKLIST) {
            throw new StubError(3);
        }
        return wbtype;
    }

    /** [caller uid, other uid], checked. */
    private static long[] pair(Conn conn, JSONObject body) throws StubError, JSONException {
        Users.User me = Users.require(conn);
        wbtype(body);
        Users.User other = Users.byUid(body.getLong("uid"));
        if (other == null || !other.appKey.equals(me.appKey)) {
            throw new StubError(104);
        }
        if (other.uid == me.uid) {
            throw new StubError(3);
        }
        return new long[] {me.uid, other.uid};
    }

    private static LinkedHashSet<Long> set(Map<Long, LinkedHashSet<Long>> map, long uid) {
        return map.computeIfAbsent(uid, k -> new LinkedHashSet<>());
    }

    /** Makes a and b friends of each other (and takes each off the other's blacklist). */
    public static synchronized void makeFriends(long a, long b) {
        if (a == b) {
            return;
        }
        set(friends, a).add(b);
        set(friends, b).add(a);
        set(blacklist, a).remove(b);
        set(blacklist, b).remove(a);
    }

    /** True if other is on owner's list (wbtype FRIENDS or BLACKLIST). */
    public static synchronized boolean has(long owner, int wbtype, long other) {
        LinkedHashSet<Long> set = (wbtype == FRIENDS ? friends : blacklist).get(owner);
        return set != null && set.contains(other);
    }

    /** Test hook: owner's list (wbtype FRIENDS or BLACKLIST), in the order added. */
    public static synchronized List<Long> list(long owner, int wbtype) {
        LinkedHashSet<Long> set = (wbtype == FRIENDS ? friends : blacklist).get(owner);
        return set == null ? new ArrayList<>() : new ArrayList<>(set);
    }
}
