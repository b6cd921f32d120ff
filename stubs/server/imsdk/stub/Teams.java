// Part of the stand-in for the IM server that can't be had: groups ("teams" on the wire) and group
// messages, kept in memory. It answers the team commands of the client and routes group messages
// and group notices to the members as pushes.
//
// Choices the client code does not fix:
// - Team ids count up from 100001; message ids (group messages and the notices made here) come
//   from MSG_IDS, which starts at 5_000_000_000 and never repeats.
// - A user may own at most 100 groups (errno 5 past it); a group holds at most 500 members
//   (maxcount, errno 105 past it).
// - A missing group answers like a group the caller has no right to: errno 106 (delete, add,
//   remove, send). Info leaves it out of teaminfolist; members answers "members":[].
// - Add: an unknown uid, or one of another app key, gives errno 104; a uid already in the group
//   gives {} and no notices. Remove: a uid that is not a member gives errno 6; the owner cannot
//   quit its own group (errno 106), it deletes it instead.
// - Notices: 11 (new member) goes to every member after the add, the new one included (its client
//   turns it into "AddedToGroup"); 12 (removed) goes to the members left; 13 (deleted) and 14
//   (quit) go to every member before the change. Content of 11/12/14 is
//   {"customUserID","uid"} of the member concerned, of 13 the decimal group id. fromuid is the
//   user who acted. User messages 31/32 (content: decimal group id) come from the owner; they are
//   not in Messages' store, so a 30201 receipt for one answers errno 6.
// - 50012 answers for "uid" when given and non-zero, else for the caller. Info and members are
//   open to any logged-in user (a newly added member asks for them).
// - 30202 (receipt) only checks the login: pushes are not redelivered here, so there is nothing
//   to clear. apnstext is ignored (no push service).
package imsdk.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Teams {
    static final AtomicLong MSG_IDS = new AtomicLong(5_000_000_000L);
    private static final AtomicLong TEAM_IDS = new AtomicLong(100_000L);
    private static final int MAX_OWNED = 100, MAX_COUNT = 500;
    private static final int PUSH_USER_MSG = 35101, PUSH_TEAM_MSG = 35102;
    private static final int NEW_USER = 11, USER_REMOVED = 12, DELETED = 13, QUIT = 14;
    private static final int BE_ADDED = 31, BE_REMOVED = 32;

    private static final class Team {
        long id, owner;
        int type;
        String name;
        final LinkedHashSet<Long> members = new LinkedHashSet<>();
    }

    private static final Map<Long, Team> TEAMS = new LinkedHashMap<>();

    private Teams() {
    }

    public static void install() {
        IMStubServer.on(50001, Teams::create);
        IMStubServer.on(50002, Teams::delete);
        IMStubServer.on(50011, Teams::info);
        IMStubServer.on(50012, Teams::all);
        IMStubServer.on(50022, Teams::addMember);
        IMStubServer.on(50023, Teams::removeMember);
        IMStubServer.on(50024, Teams::members);
        IMStubServer.on(30102, Teams::send);
        IMStubServer.on(30202, (conn, body) -> {
            Users.require(conn);
            return new JSONObject();
        });
    }

    private static JSONObject create(Conn conn, JSONObject body) throws StubError, JSONException {
        Users.User me = Users.require(conn);
        Team t = new Team();
        t.type = body.optInt("teamtype", 1);
        t.name = body.optString("teamname", "");
        t.owner = me.uid;
        t.members.add(me.uid);
        synchronized (TEAMS) {
            int owned = 0;
            for (Team x : TEAMS.values()) {
                if (x.owner == me.uid) {
                    owned++;
                }
            }
            if (owned >= MAX_OWNED) {
                throw new StubError(5);
            }
            t.id = TEAM_IDS.incrementAndGet();
            TEAMS.put(t.id, t);
        }
        return new JSONObject().put("teamid", t.id);
    }

    private static JSONObject delete(Conn conn, JSONObject body) throws StubError, JSONException {
        Users.User me = Users.require(conn);
        long teamID = body.getLong("teamid");
        List<Long> told;
        synchronized (TEAMS) {
            Team t = owned(teamID, me);
            told = new ArrayList<>(t.members);
            TEAMS.remove(teamID);
        }
        pushTeam(told, message(teamID, me, DELETED, String.valueOf(teamID)));
        return new JSONObject();
    }

    private static JSONObject info(Conn conn, JSONObject body) throws StubError, JSONException {
        Users.require(conn);
        JSONArray ids = body.getJSONArray("teamidlist");
        JSONArray list = new JSONArray();
        synchronized (TEAMS) {
            for (int i = 0; i < ids.length(); i++) {
                Team t = TEAMS.get(ids.getLong(i));
                if (t == null) {
                    continue;
                }
                list.put(new JSONObject().put("uid", t.owner).put("teamid", t.id).put("teamname", t.name)
                        .put("teamtype", t.type).put("maxcount", MAX_COUNT).put("recvpushmsg", 1)
                        .put("coreinfo", "").put("exinfo", ""));
            }
        }
        return new JSONObject().put("teaminfolist", list);
    }

    private static JSONObject all(Conn conn, JSONObject body) throws StubError, JSONException {
        Users.User me = Users.require(conn);
        long uid = body.optLong("uid", 0);
        if (uid == 0) {
            uid = me.uid;
        }
        JSONArray list = new JSONArray();
        synchronized (TEAMS) {
            for (Team t : TEAMS.values()) {
                if (t.members.contains(uid)) {
                    list.put(t.id);
                }
            }
        }
        return new JSONObject().put("teamidlist", list);
    }

    private static JSONObject members(Conn conn, JSONObject body) throws StubError, JSONException {
        Users.require(conn);
        JSONArray list = new JSONArray();
        synchronized (TEAMS) {
            Team t = TEAMS.get(body.getLong("teamid"));
            if (t != null) {
                for (long uid : t.members) {
                    list.put(uid);
                }
            }
        }
        return new JSONObject().put("members", list);
    }

    private static JSONObject addMember(Conn conn, JSONObject body) throws StubError, JSONException {
        Users.User me = Users.require(conn);
        long teamID = body.getLong("teamid");
        Users.User added = Users.byUid(body.getLong("uid"));
        List<Long> told;
        synchronized (TEAMS) {
            Team t = owned(teamID, me);
            if (added == null || !java.util.Objects.equals(me.appKey, added.appKey)) {
                throw new StubError(104);
            }
            if (t.members.contains(added.uid)) {
                return new JSONObject();
            }
            if (t.members.size() >= MAX_COUNT) {
                throw new StubError(105);
            }
            t.members.add(added.uid);
            told = new ArrayList<>(t.members);
        }
        pushTeam(told, message(teamID, me, NEW_USER, about(added)));
        pushUser(me, added.uid, BE_ADDED, String.valueOf(teamID));
        return new JSONObject();
    }

    private static JSONObject removeMember(Conn conn, JSONObject body) throws StubError, JSONException {
        Users.User me = Users.require(conn);
        long teamID = body.getLong("teamid");
        long uid = body.getLong("uid");
        boolean quit = uid == me.uid;
        List<Long> told;
        synchronized (TEAMS) {
            Team t = TEAMS.get(teamID);
            if (t == null) {
                throw new StubError(106);
            }
            if (quit ? t.owner == me.uid || !t.members.contains(uid) : t.owner != me.uid) {
                throw new StubError(106);
            }
            if (!t.members.contains(uid)) {
                throw new StubError(6);
            }
            told = new ArrayList<>(t.members);
            t.members.remove(uid);
            if (!quit) {
                told = new ArrayList<>(t.members);
            }
        }
        Users.User removed = Users.byUid(uid);
        String who = removed == null ? new JSONObject().put("uid", uid).toString() : about(removed);
        if (quit) {
            pushTeam(told, message(teamID, me, QUIT, who));
        } else {
            pushTeam(told, message(teamID, me, USER_REMOVED, who));
            pushUser(me, uid, BE_REMOVED, String.valueOf(teamID));
        }
        return new JSONObject();
    }

    private static JSONObject send(Conn conn, JSONObject body) throws StubError, JSONException {
        Users.User me = Users.require(conn);
        long teamID = body.getLong("toteamid");
        List<Long> told;
        synchronized (TEAMS) {
            Team t = TEAMS.get(teamID);
            if (t == null || !t.members.contains(me.uid)) {
                throw new StubError(106);
            }
            told = new ArrayList<>(t.members);
        }
        JSONObject msg = message(teamID, me, body.getInt("msgtype"), body.getString("msgcontent"));
        pushTeam(told, msg);
        return new JSONObject().put("msgid", msg.getLong("msgid")).put("sendtime", msg.getLong("sendtime"));
    }

    // The group, when it exists and the caller owns it; else errno 106.
    private static Team owned(long teamID, Users.User me) throws StubError {
        Team t = TEAMS.get(teamID);
        if (t == null || t.owner != me.uid) {
            throw new StubError(106);
        }
        return t;
    }

    private static String about(Users.User u) throws JSONException {
        return new JSONObject().put("customUserID", u.cid).put("uid", u.uid).toString();
    }

    private static JSONObject message(long teamID, Users.User from, int type, String content) throws JSONException {
        return new JSONObject().put("fromuid", from.uid).put("toteamid", teamID)
                .put("msgid", MSG_IDS.incrementAndGet()).put("sendtime", System.currentTimeMillis() / 1000)
                .put("msgcontent", content).put("msgtype", type).put("frombv", from.bv);
    }

    private static void pushTeam(List<Long> uids, JSONObject msg) throws JSONException {
        for (long uid : uids) {
            IMStubServer.push(uid, PUSH_TEAM_MSG, new JSONObject(msg.toString()));
        }
    }

    private static void pushUser(Users.User from, long to, int type, String content) throws JSONException {
        IMStubServer.push(to, PUSH_USER_MSG, new JSONObject().put("fromuid", from.uid).put("touid", to)
                .put("msgid", MSG_IDS.incrementAndGet()).put("msgtype", type).put("msgcontent", content)
                .put("sendtime", System.currentTimeMillis() / 1000).put("frombv", from.bv));
    }
}
