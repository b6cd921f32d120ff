// Part of the stand-in for the IM server that can't be had (see IMStubServer): service numbers.
//
// Command: 33100 {"uidlist":[uid],"appkey"} -> {"snlist":[{"uid","cid","snname","fid","desc"}]}
// Service numbers are made by the hook Users.addServiceNumber (uid low nibble 8).
//
// Key choices the client code does not fix:
// - Needs no login. "appkey" absent: the connection's; not 24 letters/digits: errno 13.
// - Any uid in "uidlist" that is not a service number of that app: errno 115 (the whole request fails).
// - "snlist" is in "uidlist" order; "fid" and "desc" are "" when not set.
package imsdk.stub;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ServiceNumbers {
    private ServiceNumbers() {
    }

    static void install() {
        IMStubServer.on(33100, (conn, body) -> {
            String appKey = Users.appKeyOf(conn, body, "appkey");
            JSONArray uids = body.getJSONArray("uidlist");
            JSONArray list = new JSONArray();
            for (int i = 0; i < uids.length(); i++) {
                Users.User sn = Users.byUid(uids.getLong(i));
                if (sn == null || !sn.isServiceNumber() || !sn.appKey.equals(appKey)) {
                    throw new StubError(115);
                }
                list.put(new JSONObject().put("uid", sn.uid).put("cid", sn.cid).put("snname", sn.snName)
                        .put("fid", sn.snFid).put("desc", sn.snDesc));
            }
            return new JSONObject().put("snlist", list);
        });
    }
}
