// Part of the stand-in for the IM server that can't be had: the community (topics, comments, likes
// and dislikes), kept in memory. Writes come over the socket (32100-32104, the user is the
// connection's); reads are the HTTP POST JSON endpoints under /community/.
//
// Choices the client code does not fix:
// - Topics and comments share one id counter: /community/opt names its target by id alone.
// - Times are seconds from one clock that never gives the same value twice (it runs ahead of the
//   wall clock when several things happen in one second), so a "time" cursor pages without
//   repeats or gaps. A topic keeps its ctime when it is modified.
// - Lists are newest first; the next page holds the items older than "time" (0 = from the
//   newest). The like/dislike user list with "order" 1 is oldest first instead (items newer than
//   "time"); any other order is newest first. The comment request's "ntype" is not used.
// - "end_time" is the time of the last item of the page when more items follow, else 0; a
//   comment list also carries "last_comm", the number of comments left after the page.
// - pagenum <= 0 means 20; at most 100 items go in one page.
// - Deleted topics and comments stay in memory with del_flag 1: lists leave them out (so a page is
//   never empty while more follow), /community/gettopicinfo returns a deleted topic with
//   del_flag 1 (the client drops it), unknown ids are left out. A deleted topic has no comments
//   or like lists, and every write on it or its comments answers errno 111.
// - Modify (32100/32101 with an id) replaces title, text and images with what the request holds;
//   only the author may modify (errno 106 otherwise). A topic is deleted by its author; a comment
//   by its author or the topic's author (errno 106 otherwise).
// - A user may both like and dislike the same target; each can be given once (errno 112 on a
//   repeat). Cancelling what was not given answers errno 6. A bad dest_type/opt_type/ntype: errno 3.
// - Each app key has its own community: a user sees and touches only items made by users of its
//   app (others count as missing).
// - gettopiclist ntype 0 lists the topics of "destuid" (0 = nobody, so none), 1 all topics, 2 the
//   topics of destuid (0 = the caller) and of the users on destuid's friends list (Relations);
//   other ntypes list nothing.
// - A request whose fromuid/token do not match a user's httptoken answers 403; a body that is not
//   JSON answers 400; a method other than POST answers 405.
package imsdk.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.ToLongFunction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

public final class Community {
    private static final int TOPIC = 1, COMMENT = 2, LIKE = 1, DISLIKE = 2;
    private static final int DEFAULT_PAGE = 20, MAX_PAGE = 100;

    /** A topic or a comment. */
    private static final class Item {
        long id, uid, ctime, topicId; // topicId: 0 for a topic
        String appKey;                // the author's app: other apps do not see the item
        String title;                 // topics only; null = none
        String txt;
        List<String> images = new ArrayList<>();
        boolean deleted;
        // opt type (LIKE, DISLIKE) -> uid -> time, in the order given
        final Map<Integer, LinkedHashMap<Long, Long>> opts = new HashMap<>();
        final List<Item> comments = new ArrayList<>(); // topics only, oldest first

        LinkedHashMap<Long, Long> opt(int type) {
            return opts.computeIfAbsent(type, k -> new LinkedHashMap<>());
        }
    }

    private static final Object LOCK = new Object();
    private static final AtomicLong IDS = new AtomicLong(700_000L);
    private static final Map<Long, Item> ITEMS = new HashMap<>();
    private static final List<Item> TOPICS = new ArrayList<>(); // oldest first
    private static long lastTime;

    private Community() {
    }

    public static void install() {
        IMStubServer.on(32100, Community::saveTopic);
        IMStubServer.on(32101, Community::saveComment);
        IMStubServer.on(32102, Community::opt);
        IMStubServer.on(32103, Community::delete);
        IMStubServer.on(32104, Community::cancelOpt);
        IMStubServer.onHttp("/community/gettopiclist", ex -> http(ex, Community::topicList));
        IMStubServer.onHttp("/community/batchgetcommlist", ex -> http(ex, Community::commentLists));
        IMStubServer.onHttp("/community/opt", ex -> http(ex, Community::optLists));
        IMStubServer.onHttp("/community/gettopicinfo", ex -> http(ex, Community::topicInfo));
    }

    // ---- socket writes ----

    private static JSONObject saveTopic(Conn conn, JSONObject body) throws StubError, JSONException {
        Users.User me = Users.require(conn);
        long id = body.optLong("topic_id", 0);
        String txt = body.getString("txt");
        String title = body.has("title") ? body.getString("title") : null;
        List<String> images = new ArrayList<>();
        JSONArray array = body.optJSONArray("images");
        for (int i = 0; array != null && i < array.length(); i++) {
            images.add(array.getString(i));
        }
        synchronized (LOCK) {
            Item t;
            if (id == 0) {
                t = new Item();
                t.id = IDS.incrementAndGet();
                t.uid = me.uid;
                t.appKey = me.appKey;
                t.ctime = now();
                ITEMS.put(t.id, t);
                TOPICS.add(t);
            } else {
                t = live(id, TOPIC, me);
                if (t.uid != me.uid) {
                    throw new StubError(106);
                }
            }
            t.txt = txt;
            t.title = title;
            t.images = images;
            return new JSONObject().put("topic_id", t.id);
        }
    }

    private static JSONObject saveComment(Conn conn, JSONObject body) throws StubError, JSONException {
        Users.User me = Users.require(conn);
        long id = body.optLong("comm_id", 0);
        String txt = body.getString("txt");
        synchronized (LOCK) {
            Item t = live(body.getLong("topic_id"), TOPIC, me);
            Item c;
            if (id == 0) {
                c = new Item();
                c.id = IDS.incrementAndGet();
                c.uid = me.uid;
                c.appKey = me.appKey;
                c.ctime = now();
                c.topicId = t.id;
                ITEMS.put(c.id, c);
                t.comments.add(c);
            } else {
                c = live(id, COMMENT, me);
                if (c.topicId != t.id) {
                    throw new StubError(111);
                }
                if (c.uid != me.uid) {
                    throw new StubError(106);
                }
            }
            c.txt = txt;
            return new JSONObject().put("comm_id", c.id);
        }
    }

    private static JSONObject opt(Conn conn, JSONObject body) throws StubError, JSONException {
        Users.User me = Users.require(conn);
        int type = optType(body.getInt("opt_type"));
        synchronized (LOCK) {
            Item target = live(body.getLong("dest_id"), destType(body.getInt("dest_type")), me);
            if (target.opt(type).containsKey(me.uid)) {
                throw new StubError(112);
            }
            target.opt(type).put(me.uid, now());
        }
        return new JSONObject();
    }

    private static JSONObject cancelOpt(Conn conn, JSONObject body) throws StubError, JSONException {
        Users.User me = Users.require(conn);
        int type = optType(body.getInt("ntype"));
        synchronized (LOCK) {
            Item target = live(body.getLong("dest_id"), destType(body.getInt("dest_type")), me);
            if (target.opt(type).remove(me.uid) == null) {
                throw new StubError(6);
            }
        }
        return new JSONObject();
    }

    private static JSONObject delete(Conn conn, JSONObject body) throws StubError, JSONException {
        Users.User me = Users.require(conn);
        synchronized (LOCK) {
            Item item = live(body.getLong("dest_id"), destType(body.getInt("dest_type")), me);
            long author = item.topicId == 0 ? item.uid : ITEMS.get(item.topicId).uid;
            if (item.uid != me.uid && author != me.uid) {
                throw new StubError(106);
            }
            item.deleted = true;
        }
        return new JSONObject();
    }

    private static int destType(int type) throws StubError {
        if (type != TOPIC && type != COMMENT) {
            throw new StubError(3);
        }
        return type;
    }

    private static int optType(int type) throws StubError {
        if (type != LIKE && type != DISLIKE) {
            throw new StubError(3);
        }
        return type;
    }

    /** The topic or comment with that id in me's app, not deleted (nor its topic); else errno 111. */
    private static Item live(long id, int type, Users.User me) throws StubError {
        Item item = visible(id, me);
        if (item == null || gone(item) || (type == TOPIC) != (item.topicId == 0)) {
            throw new StubError(111);
        }
        return item;
    }

    /** The topic or comment with that id if it is of me's app, else null. */
    private static Item visible(long id, Users.User me) {
        Item item = ITEMS.get(id);
        return item != null && Objects.equals(item.appKey, me.appKey) ? item : null;
    }

    /** Deleted, or a comment of a deleted topic. */
    private static boolean gone(Item item) {
        return item.deleted || item.topicId != 0 && ITEMS.get(item.topicId).deleted;
    }

    private static long now() {
        lastTime = Math.max(System.currentTimeMillis() / 1000, lastTime + 1);
        return lastTime;
    }

    // ---- HTTP reads ----

    private interface Read {
        JSONObject answer(Users.User me, JSONObject body) throws JSONException;
    }

    private static void http(HttpExchange ex, Read read) throws IOException {
        int status = 200;
        JSONObject reply = new JSONObject();
        try (InputStream in = ex.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (!"POST".equals(ex.getRequestMethod())) {
                status = 405;
            } else {
                JSONObject body = new JSONObject(text);
                Users.User me = Users.byUid(body.optLong("fromuid", 0));
                String token = body.optString("token", null);
                if (me == null || me.httptoken == null || !me.httptoken.equals(token)) {
                    status = 403;
                } else {
                    synchronized (LOCK) {
                        reply = read.answer(me, body);
                    }
                }
            }
        } catch (JSONException e) {
            status = 400;
        } catch (RuntimeException e) {
            IMStubServer.log("community " + ex.getRequestURI() + " failed: " + e);
            status = 500;
        }
        if (status != 200) {
            reply = new JSONObject();
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject topicList(Users.User me, JSONObject body) throws JSONException {
        int ntype = body.optInt("ntype", 1);
        long destuid = body.optLong("destuid", 0);
        if (ntype == 2 && destuid == 0) {
            destuid = me.uid;
        }
        Set<Long> friends = ntype == 2 ? friendsOf(destuid) : Set.of();
        List<Item> all = new ArrayList<>();
        for (Item t : TOPICS) {
            boolean wanted = ntype == 1 || (ntype == 0 || ntype == 2) && t.uid == destuid
                    || ntype == 2 && friends.contains(t.uid);
            if (wanted && !t.deleted && Objects.equals(t.appKey, me.appKey)) {
                all.add(t);
            }
        }
        JSONArray list = new JSONArray();
        long end = page(all, false, body.optLong("time", 0), body.optInt("pagenum", 0), t -> t.ctime, list,
                Community::topic);
        return new JSONObject().put("end_time", end).put("topiclists", list);
    }

    private static JSONObject commentLists(Users.User me, JSONObject body) throws JSONException {
        JSONArray reqs = body.getJSONArray("batchcommreq");
        JSONArray lists = new JSONArray();
        for (int i = 0; i < reqs.length(); i++) {
            JSONObject req = reqs.getJSONObject(i);
            long topicId = req.getLong("topicid");
            Item t = visible(topicId, me);
            List<Item> all = new ArrayList<>();
            if (t != null && t.topicId == 0 && !t.deleted) {
                for (Item c : t.comments) {
                    if (!c.deleted) {
                        all.add(c);
                    }
                }
            }
            JSONArray comments = new JSONArray();
            long end = page(all, false, req.optLong("time", 0), req.optInt("pagenum", 0), c -> c.ctime, comments,
                    Community::comment);
            int left = 0;
            for (Item c : all) {
                if (end > 0 && c.ctime < end) {
                    left++;
                }
            }
            lists.put(new JSONObject().put("topic_id", topicId).put("end_time", end).put("last_comm", left)
                    .put("comminfo", comments));
        }
        return new JSONObject().put("commlists", lists);
    }

    private static JSONObject optLists(Users.User me, JSONObject body) throws JSONException {
        JSONArray reqs = body.getJSONArray("batchoptreq");
        JSONArray lists = new JSONArray();
        for (int i = 0; i < reqs.length(); i++) {
            JSONObject req = reqs.getJSONObject(i);
            long id = req.getLong("communityid");
            int ntype = req.optInt("ntype", LIKE);
            List<long[]> all = new ArrayList<>(); // {uid, time}, oldest first
            Item target = visible(id, me);
            if (target != null && !gone(target) && target.opts.containsKey(ntype)) {
                for (Map.Entry<Long, Long> e : target.opts.get(ntype).entrySet()) {
                    all.add(new long[] {e.getKey(), e.getValue()});
                }
            }
            JSONArray uids = new JSONArray();
            long end = page(all, req.optInt("order", 2) == 1, req.optLong("time", 0), req.optInt("pagenum", 0),
                    o -> o[1], uids, o -> o[0]);
            lists.put(new JSONObject().put("communityid", id).put("ntype", ntype).put("opt_userid", uids)
                    .put("end_time", end));
        }
        return new JSONObject().put("batchopts", lists);
    }

    private static JSONObject topicInfo(Users.User me, JSONObject body) throws JSONException {
        JSONArray ids = body.getJSONArray("topicids");
        JSONArray list = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            Item t = visible(ids.getLong(i), me);
            if (t != null && t.topicId == 0) {
                list.put(topic(t));
            }
        }
        return new JSONObject().put("topicinfos", list);
    }

    private interface Shape<T> {
        Object json(T item) throws JSONException;
    }

    /**
     * Puts one page of items (given oldest first) into out, newest first unless ascending, starting
     * after the cursor "time"; returns the time of the page's last item if more follow, else 0.
     */
    private static <T> long page(List<T> oldestFirst, boolean ascending, long time, int pagenum,
            ToLongFunction<T> timeOf, JSONArray out, Shape<T> shape) throws JSONException {
        int size = pagenum <= 0 ? DEFAULT_PAGE : Math.min(pagenum, MAX_PAGE);
        List<T> order = new ArrayList<>(oldestFirst);
        if (!ascending) {
            Collections.reverse(order);
        }
        long last = 0;
        int taken = 0;
        for (T item : order) {
            long t = timeOf.applyAsLong(item);
            if (time > 0 && (ascending ? t <= time : t >= time)) {
                continue;
            }
            if (taken == size) {
                return last;
            }
            out.put(shape.json(item));
            last = t;
            taken++;
        }
        return 0;
    }

    private static JSONObject topic(Item t) throws JSONException {
        int comments = 0;
        for (Item c : t.comments) {
            if (!c.deleted) {
                comments++;
            }
        }
        JSONObject o = new JSONObject().put("topic_id", t.id).put("uid", t.uid).put("ctime", t.ctime)
                .put("comment_cnt", comments).put("praise_cnt", t.opt(LIKE).size())
                .put("despise_cnt", t.opt(DISLIKE).size()).put("txt", t.txt).put("images", new JSONArray(t.images))
                .put("del_flag", t.deleted ? 1 : 0);
        if (t.title != null) {
            o.put("title", t.title);
        }
        return o;
    }

    private static JSONObject comment(Item c) throws JSONException {
        return new JSONObject().put("topic_id", c.topicId).put("uid", c.uid).put("comm_id", c.id)
                .put("txt", c.txt).put("ctime", c.ctime).put("praise_cnt", c.opt(LIKE).size())
                .put("despise_cnt", c.opt(DISLIKE).size()).put("del_flag", c.deleted ? 1 : 0);
    }

    /** The users on uid's friends list (the relations part). */
    private static Set<Long> friendsOf(long uid) {
        return new HashSet<>(Relations.list(uid, Relations.FRIENDS));
    }
}
