// Part of the stand-in for the IM server that can't be had (see IMStubServer).
package imsdk.stub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** One client TCP connection. appKey/uid/sid are set by login or register; uid is 0 before that. */
public final class Conn {
    public String appKey;
    public long uid;
    public long sid;

    final Socket socket;
    private final OutputStream out;
    /** False from login until the reply to the next request (or a timeout): pushes are held meanwhile. */
    boolean ready;
    /** Counts logins on this connection, so a late ready-timer of an earlier login does nothing. */
    int loginCount;

    Conn(Socket socket) throws IOException {
        this.socket = socket;
        this.out = socket.getOutputStream();
    }

    /** Writes one frame; false if the body is too large or the connection is gone. */
    boolean send(int type, int sequence, JSONObject body) {
        byte[] json = body.toString().getBytes(StandardCharsets.UTF_8);
        int total = 24 + json.length;
        if (total > 0xFFFF) {
            IMStubServer.log("frame too large, type " + type + ", " + total + " bytes");
            return false;
        }
        byte[] frame = new byte[total];
        put(frame, 0, total, 2);
        put(frame, 2, type, 2);
        put(frame, 4, 1, 2);
        put(frame, 6, sequence, 2);
        put(frame, 8, sid, 4);
        put(frame, 12, uid, 8);
        put(frame, 20, 0, 4);
        System.arraycopy(json, 0, frame, 24, json.length);
        synchronized (out) {
            try {
                out.write(frame);
                out.flush();
                return true;
            } catch (IOException e) {
                close();
                return false;
            }
        }
    }

    void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private static void put(byte[] b, int at, long value, int size) {
        for (int i = size - 1; i >= 0; i--) {
            b[at + i] = (byte) value;
            value >>= 8;
        }
    }
}
