package imsdk;

import am.imsdk.aacmd.IMCmdType;
import imsdk.stub.IMStubServer;
import imsdk.stub.Users;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A second party for the tests and the example: a plain client of the stand-in that speaks the
 * DTCmd frames itself. Replies and pushes are read on their own thread.
 */
public final class StubPeer implements Closeable {
	public final long uid;
	private final Socket mSocket;
	private final DataOutputStream mOut;
	private final BlockingQueue<JSONObject> mReplies = new LinkedBlockingQueue<JSONObject>();
	private final BlockingQueue<JSONObject> mPushes = new LinkedBlockingQueue<JSONObject>();
	private int mSequence;

	/** Logs in as the user, who is made first when the stand-in does not know it */
	public StubPeer(String appKey, String customUserID, String password) throws IOException, JSONException {
		IMStubServer.start();
		if (Users.byCid(appKey, customUserID) == null) {
			Users.addUser(appKey, customUserID, password);
		}
		uid = Users.byCid(appKey, customUserID).uid;
		mSocket = new Socket("127.0.0.1", IMStubServer.IM_PORT);
		mOut = new DataOutputStream(mSocket.getOutputStream());
		Thread reader = new Thread(this::read, "StubPeer " + customUserID);
		reader.setDaemon(true);
		reader.start();
		JSONObject login = request(IMCmdType.IM_CMD_USER_PURE.getValue(), new JSONObject().put("cid", customUserID).put("appkey", appKey)
				.put("password", am.imsdk.t.DTTool.getMD5String(password)).put("ntype", 0).put("login", 1));
		if (login.has("errno")) {
			throw new IOException("login failed: " + login);
		}
	}

	/** Sends one request and waits for its reply */
	public synchronized JSONObject request(int type, JSONObject body) throws IOException {
		byte[] json = body.toString().getBytes(StandardCharsets.UTF_8);
		mOut.writeShort(24 + json.length);
		mOut.writeShort(type);
		mOut.writeShort(1);
		mOut.writeShort(++mSequence);
		mOut.write(new byte[16]);
		mOut.write(json);
		mOut.flush();
		try {
			JSONObject reply = mReplies.poll(10, TimeUnit.SECONDS);
			if (reply == null) {
				throw new IOException("no reply to " + type);
			}
			return reply;
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	/** Sends a one-to-one text as the SDK does (type 30101) */
	public JSONObject sendText(long toUID, String text) throws IOException, JSONException {
		return request(IMCmdType.IM_CMD_IM_SEND_USER_MSG.getValue(), new JSONObject().put("msgtype", 0).put("touid", toUID).put("msgcontent", text));
	}

	/** The next push that has arrived, or null */
	public JSONObject pollPush() {
		return mPushes.poll();
	}

	private void read() {
		try {
			DataInputStream in = new DataInputStream(mSocket.getInputStream());
			while (true) {
				int length = in.readUnsignedShort();
				int type = in.readUnsignedShort();
				in.readUnsignedShort();
				int sequence = in.readUnsignedShort();
				in.skipBytes(16);
				byte[] body = new byte[length - 24];
				in.readFully(body);
				JSONObject json = new JSONObject(body.length == 0 ? "{}" : new String(body, StandardCharsets.UTF_8));
				(sequence == 0 ? mPushes : mReplies).add(json.put("type", type));
			}
		} catch (IOException | JSONException e) {
			// the connection is closed
		}
	}

	@Override
	public void close() throws IOException {
		mSocket.close();
	}
}
