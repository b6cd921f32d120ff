// Part of the stand-in for the IM server that can't be had: one small in-memory replacement that speaks the
// SDK's packet protocol (DTCmd) over TCP and serves the file (and community) endpoints over HTTP.
//
// Transport, as the SDK side is written to it:
// - TCP 127.0.0.1:IM_PORT. Frame both ways: 24-byte big-endian header, then a UTF-8 JSON object:
//   [0-1] total length incl. header, [2-3] type, [4-5] version 1, [6-7] sequence, [8-11] session,
//   [12-19] uid, [20-23] compress 0. A header-only frame (empty body) is read as {}.
// - A reply echoes the request's type and sequence; session/uid = the connection's sid/uid.
//   An error reply is {"errno":code}; a success reply never holds a nonzero errno.
// - Pushes carry the push type and sequence 0.
//
// Key choices the client code does not fix:
// - Unknown command type: no reply, as the real server ignores what it does not serve. A request whose JSON is malformed or lacks a needed key: errno 3.
//   A handler crash: errno 1. A reply that would not fit in 65535 bytes: errno 5 instead.
// - Pushes for a user go to the connection that logged in last as that user. From a login until the
//   reply to the next request on that connection (or LOGIN_SETTLE_MS, whichever comes first) pushes are
//   held, so they reach the client after it has handled its login reply; held pushes (also those queued
//   while the user was offline) are then sent in order.
// - A login as a user who is logged in on another connection sends push 15100 {"uid":..} there; that
//   connection then counts as logged out (its uid and sid go back to 0) and gets no more pushes.
// - Closing the socket is the logout.
// - HTTP runs on a cached thread pool; set -Dimstub.log=true to log requests to stderr.
package imsdk.stub;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpServer;

public final class IMStubServer {
    public static final int IM_PORT = 17443, HTTP_PORT = 17889;
    public static final int PUSH_LOGIN_CONFLICT = 15100;
    static final long LOGIN_SETTLE_MS = 3000;

    public interface Handler {
        /** Returns the reply body ({} for an empty success); null = send no reply. */
        JSONObject handle(Conn conn, JSONObject body) throws StubError, JSONException;
    }

    private static final Map<Integer, Handler> handlers = new HashMap<>();
    private static final Map<Long, Conn> live = new HashMap<>();           // uid -> logged-in connection
    private static final Map<Long, List<Object[]>> held = new HashMap<>(); // uid -> [type, body] not yet sent
    private static HttpServer http;
    private static ScheduledExecutorService timer;
    private static boolean started;
    private static final boolean LOG = Boolean.getBoolean("imstub.log");

    private IMStubServer() {
    }

    public static synchronized void start() {
        if (started) {
            return;
        }
        try {
            InetAddress local = InetAddress.getByName("127.0.0.1");
            ServerSocket tcp = new ServerSocket();
            tcp.setReuseAddress(true);
            tcp.bind(new InetSocketAddress(local, IM_PORT));
            http = HttpServer.create(new InetSocketAddress(local, HTTP_PORT), 0);
            http.setExecutor(Executors.newCachedThreadPool(r -> daemon(r, "imstub-http")));
            timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "imstub-timer"));

            Users.install();
            Messages.install();
            Files.install();
            Relations.install();
            Nearby.install();
            ServiceNumbers.install();
            Teams.install();
            Community.install();

            http.start();
            daemon(() -> acceptLoop(tcp), "imstub-accept").start();
            started = true;
        } catch (IOException e) {
            throw new IllegalStateException("IM stub server cannot bind 127.0.0.1:" + IM_PORT + "/" + HTTP_PORT, e);
        }
    }

    public static void on(int type, Handler handler) {
        synchronized (handlers) {
            handlers.put(type, handler);
        }
    }

    public static synchronized void onHttp(String path, com.sun.net.httpserver.HttpHandler handler) {
        if (http == null) {
            throw new IllegalStateException("onHttp is for install(), called from start()");
        }
        http.createContext(path, handler);
    }

    public static String httpBase() {
        return "http://127.0.0.1:" + HTTP_PORT;
    }

    /** To the user's live logged-in connection; if offline (or still logging in), held and sent later. */
    public static synchronized void push(long uid, int type, JSONObject body) {
        Conn conn = live.get(uid);
        if (conn != null && conn.ready && conn.send(type, 0, body)) {
            return;
        }
        held.computeIfAbsent(uid, k -> new ArrayList<>()).add(new Object[] {type, body});
    }

    // ---- login bookkeeping (called by Users after conn.uid/sid are set) ----

    static synchronized void loggedIn(Conn conn, long previousUid) {
        if (previousUid != 0 && previousUid != conn.uid && live.get(previousUid) == conn) {
            live.remove(previousUid);
        }
        Conn old = live.put(conn.uid, conn);
        if (old != null && old != conn) {
            JSONObject body = new JSONObject();
            try {
                body.put("uid", conn.uid);
            } catch (JSONException ignored) {
            }
            old.send(PUSH_LOGIN_CONFLICT, 0, body);
            old.uid = 0;
            old.sid = 0;
            old.ready = false;
        }
        conn.ready = false;
        int login = ++conn.loginCount;
        timer.schedule(() -> settle(conn, login), LOGIN_SETTLE_MS, TimeUnit.MILLISECONDS);
    }

    private static synchronized void settle(Conn conn, int login) {
        if (conn.loginCount != login || conn.ready || conn.uid == 0 || live.get(conn.uid) != conn) {
            return;
        }
        conn.ready = true;
        List<Object[]> list = held.remove(conn.uid);
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            Object[] p = list.get(i);
            if (!conn.send((Integer) p[0], 0, (JSONObject) p[1])) {
                held.put(conn.uid, new ArrayList<>(list.subList(i, list.size())));
                return;
            }
        }
    }

    private static synchronized void closed(Conn conn) {
        if (conn.uid != 0 && live.get(conn.uid) == conn) {
            live.remove(conn.uid);
        }
    }

    // ---- TCP ----

    private static void acceptLoop(ServerSocket tcp) {
        while (true) {
            try {
                Socket s = tcp.accept();
                s.setTcpNoDelay(true);
                daemon(() -> serve(s), "imstub-conn").start();
            } catch (IOException e) {
                log("accept: " + e);
            }
        }
    }

    private static void serve(Socket socket) {
        Conn conn;
        try {
            conn = new Conn(socket);
        } catch (IOException e) {
            return;
        }
        try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
            byte[] header = new byte[24];
            while (true) {
                in.readFully(header);
                int length = u16(header, 0);
                if (length < 24) {
                    log("bad frame length " + length);
                    break;
                }
                int type = u16(header, 2);
                int sequence = u16(header, 6);
                byte[] body = new byte[length - 24];
                in.readFully(body);
                dispatch(conn, type, sequence, new String(body, StandardCharsets.UTF_8));
            }
        } catch (EOFException e) {
            // client closed
        } catch (IOException e) {
            log("connection: " + e);
        } finally {
            closed(conn);
            conn.close();
        }
    }

    private static void dispatch(Conn conn, int type, int sequence, String text) {
        boolean settles = conn.uid != 0 && !conn.ready;   // first request after a login
        int login = conn.loginCount;
        Handler handler;
        synchronized (handlers) {
            handler = handlers.get(type);
        }
        JSONObject reply;
        try {
            if (handler == null) {
                log("no handler for " + type + ": no reply");
                return;
            }
            JSONObject body = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
            reply = handler.handle(conn, body);
        } catch (StubError e) {
            reply = errno(e.code);
        } catch (JSONException e) {
            reply = errno(3);
        } catch (RuntimeException e) {
            log("handler " + type + " failed: " + e);
            reply = errno(1);
        }
        log("<- " + type + " " + text + "  -> " + reply);
        if (reply != null && !conn.send(type, sequence, reply)) {
            conn.send(type, sequence, errno(5));
        }
        if (settles) {
            settle(conn, login);
        }
    }

    private static JSONObject errno(int code) {
        JSONObject o = new JSONObject();
        try {
            o.put("errno", code);
        } catch (JSONException ignored) {
        }
        return o;
    }

    private static int u16(byte[] b, int at) {
        return ((b[at] & 0xFF) << 8) | (b[at + 1] & 0xFF);
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    static void log(String line) {
        if (LOG) {
            System.err.println("[imstub] " + line);
        }
    }
}
