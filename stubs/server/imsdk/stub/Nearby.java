// Part of the stand-in for the IM server that can't be had (see IMStubServer): people nearby.
//
// Command: 40001 {"xpos": longitude, "ypos": latitude, "page": 0-based} -> {"userlocations":[{"uid","xpos","ypos"}]}
//
// Key choices the client code does not fix:
// - Needs a logged-in connection (errno 1); "xpos"/"ypos" must be numbers in range (errno 3); "page"
//   absent = 0, negative: errno 3. Every call stores the caller's location (the latest one counts).
// - The list holds the users of the caller's app key that have a location (common users, customer
//   service, anyone who called 40001 or was placed by the hook), ordered by great-circle distance from
//   the given point, the caller always first; ties keep the order in which locations were first stored.
// - PAGE_SIZE (28) a page: page n is entries [28n, 28n+28). A page with fewer than 28 entries is the
//   last one; a page past the end is an empty list (not an error).
package imsdk.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Nearby {
    public static final int PAGE_SIZE = 28;

    private static final Map<Long, double[]> locations = new LinkedHashMap<>(); // uid -> {xpos (lon), ypos (lat)}

    private Nearby() {
    }

    static void install() {
        IMStubServer.on(40001, Nearby::around);
    }

    /** Test hook: places a user at a longitude (xpos) and latitude (ypos). */
    public static void setLocation(String appKey, String cid, double xpos, double ypos) {
        Users.User user = Users.byCid(appKey, cid);
        if (user == null) {
            throw new IllegalArgumentException("no user " + cid + " in " + appKey);
        }
        synchronized (Nearby.class) {
            locations.put(user.uid, new double[] {xpos, ypos});
        }
    }

    private static JSONObject around(Conn conn, JSONObject body) throws StubError, JSONException {
        Users.User me = Users.require(conn);
        double x = body.getDouble("xpos");
        double y = body.getDouble("ypos");
        int page = body.optInt("page", 0);
        if (page < 0 || Double.isNaN(x) || Double.isNaN(y) || Math.abs(x) > 180 || Math.abs(y) > 90) {
            throw new StubError(3);
        }
        List<long[]> found = new ArrayList<>(); // {uid, index}
        List<double[]> where = new ArrayList<>();
        synchronized (Nearby.class) {
            locations.put(me.uid, new double[] {x, y});
            for (Map.Entry<Long, double[]> e : locations.entrySet()) {
                Users.User user = Users.byUid(e.getKey());
                if (user != null && user.appKey.equals(me.appKey)) {
                    found.add(new long[] {user.uid, where.size()});
                    where.add(e.getValue());
                }
            }
        }
        found.sort((a, b) -> {
            if (a[0] != b[0] && (a[0] == me.uid || b[0] == me.uid)) {
                return a[0] == me.uid ? -1 : 1;
            }
            int byDistance = Double.compare(distance(x, y, where.get((int) a[1])), distance(x, y, where.get((int) b[1])));
            return byDistance != 0 ? byDistance : Long.compare(a[1], b[1]);
        });
        JSONArray list = new JSONArray();
        long start = (long) page * PAGE_SIZE;
        for (int i = (int) Math.min(start, found.size()); i < found.size() && i < start + PAGE_SIZE; i++) {
            double[] at = where.get((int) found.get(i)[1]);
            list.put(new JSONObject().put("uid", found.get(i)[0]).put("xpos", at[0]).put("ypos", at[1]));
        }
        return new JSONObject().put("userlocations", list);
    }

    /** Great-circle distance in metres between (lon x, lat y) and a stored {lon, lat}. */
    private static double distance(double x, double y, double[] at) {
        double lat1 = Math.toRadians(y), lat2 = Math.toRadians(at[1]);
        double dLat = lat2 - lat1, dLon = Math.toRadians(at[0] - x);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
