// Part of the stand-in for the IM server that can't be had (see IMStubServer): the file server (HTTP).
//
// Endpoints (on IMStubServer.httpBase()):
// - POST /file/upload, multipart/form-data: text parts "fromuid", "vercode" (= MD5 hex of the fromuid
//   text) and a binary part "file" -> 200 {"errcode":0,"fid":"<id>"}.
// - POST /file/download and /file/image, multipart/form-data or application/x-www-form-urlencoded:
//   "fid", "fromuid", "vercode" (= MD5 hex of fid + fromuid) -> 200 {"url": httpBase() + "/file/get/<fid>"}.
// - GET /file/get/<fid> -> 200, the bytes, with Content-Length.
//
// Key choices the client code does not fix:
// - fid = "f" + a hex counter + "_" + 8 random hex chars (at most 26 chars; letters, digits and "_").
// - vercode is compared case-insensitively. The uploader need not be a known user.
// - Upload errors (still HTTP 200): errcode 1 wrong vercode, 2 no "file" part (an empty file is fine),
//   3 not multipart. Download errors: errcode 1 unknown fid (or none), 2 wrong vercode.
// - /file/image ignores "width"/"high" and hands out the same URL (the original bytes, no thumbnail).
// - Wrong method: 405. /file/get of an unknown fid: 404 with an empty body. Replies are JSON
//   (Content-Type application/json; charset=utf-8). Files stay in memory, any size.
package imsdk.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

public final class Files {
    private static final Map<String, byte[]> files = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();
    private static long counter;

    private Files() {
    }

    static void install() {
        IMStubServer.onHttp("/file/upload", ex -> handle(ex, "POST", Files::upload));
        IMStubServer.onHttp("/file/download", ex -> handle(ex, "POST", Files::download));
        IMStubServer.onHttp("/file/image", ex -> handle(ex, "POST", Files::download));
        IMStubServer.onHttp("/file/get/", ex -> handle(ex, "GET", Files::get));
    }

    /** Test hook: stores bytes as a file and returns its fid. */
    public static synchronized String put(byte[] data) {
        String fid = "f" + Long.toHexString(++counter) + "_" + String.format("%08x", random.nextInt());
        files.put(fid, data.clone());
        return fid;
    }

    /** Test hook: the bytes of a file, or null. */
    public static synchronized byte[] get(String fid) {
        byte[] data = files.get(fid);
        return data == null ? null : data.clone();
    }

    // ---- endpoints ----

    private interface Endpoint {
        void run(HttpExchange ex) throws IOException, JSONException;
    }

    private static void handle(HttpExchange ex, String method, Endpoint endpoint) throws IOException {
        try {
            if (!ex.getRequestMethod().equalsIgnoreCase(method)) {
                ex.getRequestBody().readAllBytes();
                send(ex, 405, new byte[0], null);
                return;
            }
            endpoint.run(ex);
        } catch (JSONException | RuntimeException e) {
            IMStubServer.log("http " + ex.getRequestURI() + ": " + e);
            send(ex, 500, new byte[0], null);
        } finally {
            ex.close();
        }
    }

    private static void upload(HttpExchange ex) throws IOException, JSONException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = ex.getRequestBody().readAllBytes();
        if (type == null || !type.toLowerCase().startsWith("multipart/form-data")) {
            json(ex, new JSONObject().put("errcode", 3));
            return;
        }
        Map<String, byte[]> form = multipart(type, body);
        String fromUid = text(form, "fromuid");
        if (!verified(text(form, "vercode"), fromUid)) {
            json(ex, new JSONObject().put("errcode", 1));
            return;
        }
        byte[] data = form.get("file");
        if (data == null) {
            json(ex, new JSONObject().put("errcode", 2));
            return;
        }
        json(ex, new JSONObject().put("errcode", 0).put("fid", put(data)));
    }

    private static void download(HttpExchange ex) throws IOException, JSONException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = ex.getRequestBody().readAllBytes();
        Map<String, byte[]> form = type != null && type.toLowerCase().startsWith("multipart/form-data")
                ? multipart(type, body) : urlEncoded(new String(body, StandardCharsets.UTF_8));
        String fid = text(form, "fid");
        if (get(fid) == null) {
            json(ex, new JSONObject().put("errcode", 1));
            return;
        }
        if (!verified(text(form, "vercode"), fid + text(form, "fromuid"))) {
            json(ex, new JSONObject().put("errcode", 2));
            return;
        }
        json(ex, new JSONObject().put("url", IMStubServer.httpBase() + "/file/get/" + fid));
    }

    private static void get(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String fid = URLDecoder.decode(path.substring(path.indexOf("/file/get/") + "/file/get/".length()), StandardCharsets.UTF_8);
        byte[] data = get(fid);
        if (data == null) {
            send(ex, 404, new byte[0], null);
        } else {
            send(ex, 200, data, "application/octet-stream");
        }
    }

    // ---- helpers ----

    private static boolean verified(String given, String text) {
        return given.toLowerCase().equals(Users.md5Hex(text));
    }

    private static String text(Map<String, byte[]> form, String name) {
        byte[] value = form.get(name);
        return value == null ? "" : new String(value, StandardCharsets.UTF_8).trim();
    }

    private static void json(HttpExchange ex, JSONObject reply) throws IOException {
        send(ex, 200, reply.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static void send(HttpExchange ex, int status, byte[] data, String contentType) throws IOException {
        if (contentType != null) {
            ex.getResponseHeaders().set("Content-Type", contentType);
        }
        // -1 makes the JDK send "Content-length: 0" and no body.
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
    }

    static Map<String, byte[]> urlEncoded(String text) {
        Map<String, byte[]> form = new HashMap<>();
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            form.put(name, value.getBytes(StandardCharsets.UTF_8));
        }
        return form;
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=(\"([^\"]+)\"|[^;\\s]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    /** The parts of a multipart/form-data body, by their Content-Disposition name. */
    static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Map<String, byte[]> form = new HashMap<>();
        Matcher m = BOUNDARY.matcher(contentType);
        if (!m.find()) {
            return form;
        }
        byte[] delimiter = ("--" + (m.group(2) != null ? m.group(2) : m.group(1))).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break; // closing delimiter
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headersEnd < 0) {
                break;
            }
            int next = indexOf(body, concat("\r\n".getBytes(StandardCharsets.ISO_8859_1), delimiter), headersEnd + 4);
            if (next < 0) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-disposition:")) {
                    Matcher name = NAME.matcher(line);
                    if (name.find()) {
                        ByteArrayOutputStream value = new ByteArrayOutputStream();
                        value.write(body, headersEnd + 4, next - headersEnd - 4);
                        form.put(name.group(1), value.toByteArray());
                    }
                }
            }
            at = next + 2;
        }
        return form;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
