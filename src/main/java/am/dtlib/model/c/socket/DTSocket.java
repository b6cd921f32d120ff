/*
 * Owns the single connection to the IM server. reconnect connects on a background thread; sendCmd
 * records a command as pending under its sequence and type and hands its bytes to one send thread;
 * a receive thread reassembles length-prefixed packets. Each packet is matched to a pending
 * command by the same key: a match becomes onReply, anything else onPush through the registered
 * push class. Replies, pushes, timeouts and connection results are all posted to the main-thread
 * handler, so command callbacks run there. Connection state is guarded by this object's monitor,
 * and the pending map by its own lock.
 */
package am.dtlib.model.c.socket;

import am.core.jni.IMProtocol;
import am.dtlib.model.a.base.DTAppEnv;
import am.imsdk.aacmd.IMSocket;
import am.imsdk.t.DTLog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The one connection to the IM server, through the native protocol library: commands go out off
 * the main thread, a receive thread rebuilds whole packets, and replies and pushes are handed to
 * their commands on the main thread.
 */
public class DTSocket {
	public enum DTSocketStatus {
		None, Connecting, Connected
	}

	public interface OnConnectionListener {
		public void onSuccess();

		public void onFailure(String reason);
	}

	/** The socket is the IMSocket, since commands read the session here while login writes it there. */
	public static DTSocket getInstance() {
		return IMSocket.getInstance();
	}

	/**
	 * Every packet starts with this header: bytes 0-1 hold the total length, 2-3 the type and 6-7
	 * the sequence ID, and the JSON body follows.
	 */
	private static final int HEADER_LENGTH = 24;
	/**
	 * Passed to every native send and receive call, so the receive loop regains control to check
	 * cancellation.
	 */
	private static final int RECV_TIMEOUT = 500; // ms

	/**
	 * Volatile because the connect and receive threads write the status that other threads read
	 * without the lock.
	 */
	private volatile DTSocketStatus mStatus = DTSocketStatus.None;
	/**
	 * Written by login through the setters and read by commands; logout sets both back to 0.
	 */
	private volatile long mUID;
	private volatile long mSessionID;
	private DTThread mRecvThread;
	/**
	 * Callers waiting on a connect in progress; drained and notified once when that connect
	 * finishes.
	 */
	private final ArrayList<OnConnectionListener> mConnectionListeners = new ArrayList<OnConnectionListener>();
	/**
	 * Commands sent and still awaiting a reply, keyed by getKey; an entry leaves on its reply or
	 * on its timeout, whichever comes first.
	 */
	private final HashMap<Long, DTCmd> mPendingCmds = new HashMap<Long, DTCmd>();
	/**
	 * Maps a packet type to the DTPushCmd class instantiated for each unsolicited packet of that
	 * type; registering a type again replaces the earlier class.
	 */
	private final HashMap<Integer, Class<? extends DTPushCmd>> mPushCmdClasses = new HashMap<Integer, Class<? extends DTPushCmd>>();
	/**
	 * A single thread keeps outgoing packets in call order.
	 */
	private final ExecutorService mSendExecutor = Executors.newSingleThreadExecutor();

	public DTSocketStatus getStatus() {
		return mStatus;
	}

	public long getUID() {
		return mUID;
	}

	public void setUID(long uid) {
		mUID = uid;
	}

	public long getSessionID() {
		return mSessionID;
	}

	public void setSessionID(long sessionID) {
		mSessionID = sessionID;
	}

	public void registerPushCmd(int type, Class<? extends DTPushCmd> pushCmdClass) {
		mPushCmdClasses.put(type, pushCmdClass);
	}

	public void reconnect() {
		reconnect(null);
	}

	/** Connects unless connected; the listener hears the result on the main thread */
	public synchronized void reconnect(final OnConnectionListener listener) {
		// When already connected, success is still posted rather than called directly, so the
		// listener always runs on the main thread after this returns.
		if (mStatus == DTSocketStatus.Connected) {
			if (listener != null) {
				DTAppEnv.getHandler().post(new Runnable() {
					@Override
					public void run() {
						listener.onSuccess();
					}
				});
			}
			return;
		}
		if (listener != null) {
			mConnectionListeners.add(listener);
		}
		// The connect already running will notify the listener just queued, so no second thread is
		// started.
		if (mStatus == DTSocketStatus.Connecting) {
			return;
		}
		// Status is set under the lock before the thread starts, so concurrent callers see
		// Connecting and only queue their listeners.
		mStatus = DTSocketStatus.Connecting;
		new Thread(new Runnable() {
			@Override
			public void run() {
				connect();
			}
		}, "DTSocket connect").start();
	}

	private void connect() {
		String param = getConnectParam();
		// A null parameter skips the native call and is reported as a failure with its own reason.
		int result = param == null ? -1 : IMProtocol.InitIMSDK(param, DTAppEnv.getIMSDKDebug() ? 1 : 0);
		final String reason = result == 0 ? null : (param == null ? "no server address" : IMProtocol.GetErrorMessage());
		final ArrayList<OnConnectionListener> listeners;
		// The status change, the receive-thread start and taking the listener snapshot happen
		// under one lock, so a reconnect call cannot add a listener that then would never be
		// notified.
		synchronized (this) {
			if (result == 0) {
				mStatus = DTSocketStatus.Connected;
				startRecvThread();
			} else {
				DTLog.w("connect failed: " + reason);
				mStatus = DTSocketStatus.None;
			}
			listeners = new ArrayList<OnConnectionListener>(mConnectionListeners);
			mConnectionListeners.clear();
		}
		// Listeners hear the result outside the lock, on the main thread; a null reason means
		// success.
		DTAppEnv.getHandler().post(new Runnable() {
			@Override
			public void run() {
				for (OnConnectionListener listener : listeners) {
					if (reason == null) {
						listener.onSuccess();
					} else {
						listener.onFailure(reason);
					}
				}
			}
		});
	}

	/** The IM server's address from the setting, with the code's own constants as defaults */
	private String getConnectParam() {
		try {
			JSONObject param = new JSONObject();
			param.put("host", DTAppEnv.getSetting("im_host", DTAppEnv.DefaultIMAddressIP));
			// The port setting is read as a string and sent as a number.
			param.put("port", Integer.parseInt(DTAppEnv.getSetting("im_port", DTAppEnv.SERVER_PORT)));
			return param.toString();
		} catch (JSONException e) {
			return null;
		}
	}

	/** Closes the connection; commands waiting for a reply get their NoRecv at their deadline */
	public synchronized void close() {
		// Cancelling the receive thread makes its loop exit at its next check; clearing
		// mRecvThread also makes onConnectionLost ignore the drop, so close() causes no
		// onDisconnected.
		if (mRecvThread != null) {
			mRecvThread.cancel();
			mRecvThread = null;
		}
		// The native close runs only for an established connection.
		if (mStatus == DTSocketStatus.Connected) {
			IMProtocol.Close();
		}
		mStatus = DTSocketStatus.None;
	}

	public void sendCmd(final DTCmd cmd) {
		final byte[] buffer = cmd.getSendData();
		// The first two bytes of the encoded packet are its big-endian length, e.g. 0x00 0x2A
		// means 42 bytes; 0 marks an encoding failure.
		final int length = ((buffer[0] & 0xFF) << 8) | (buffer[1] & 0xFF);
		if (length == 0) {
			DTLog.e("encode failed: " + cmd.getClass().getSimpleName());
			// Failure is reported on the main thread through the first handler present: the
			// send-failed listener, else the common failure listener with SendFailed, else the
			// command's own onSendFailed.
			DTAppEnv.getHandler().post(new Runnable() {
				@Override
				public void run() {
					if (cmd.mOnSendFailedListener != null) {
						cmd.mOnSendFailedListener.onSendFailed();
					} else if (cmd.mOnCommonFailedListener != null) {
						try {
							cmd.mOnCommonFailedListener.onCommonFailed(DTCmd.FailedType.SendFailed, 0, null);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						cmd.onSendFailed();
					}
				}
			});
			return;
		}
		// Example: sequence 5 and type 0x0102 give key 0x0000000500000102.
		final long key = getKey(cmd.getSequenceID(), cmd.getCmdTypeValue());
		// The command is registered before its send is queued, so even an immediate reply finds
		// it.
		synchronized (mPendingCmds) {
			mPendingCmds.put(key, cmd);
		}
		// The timeout is armed for every send; it calls onNoRecv only if the entry is still this
		// same command.
		DTAppEnv.performAfterDelayOnUIThread(cmd.getTimeoutInterval(), new Runnable() {
			@Override
			public void run() {
				if (removePendingCmd(key, cmd)) {
					onNoRecv(cmd);
				}
			}
		});
		mSendExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// A send error is only logged; the command then fails through its timeout.
				if (IMProtocol.SendIMSDK(buffer, length, RECV_TIMEOUT) < 0) {
					DTLog.w("SendIMSDK failed: " + IMProtocol.GetErrorMessage());
				}
			}
		});
	}

	private static long getKey(int sequenceID, int type) {
		// Only the low 16 bits of each value count, matching the two-byte header fields, so
		// sequence 0x10005 gives the same key as sequence 5.
		return ((long) (sequenceID & 0xFFFF) << 32) | (type & 0xFFFF);
	}

	private boolean removePendingCmd(long key, DTCmd cmd) {
		synchronized (mPendingCmds) {
			// Identity comparison: if the reply already took the entry, or a later command now
			// holds the same key, the timeout leaves it alone.
			if (mPendingCmds.get(key) != cmd) {
				return false;
			}
			mPendingCmds.remove(key);
			return true;
		}
	}

	private void startRecvThread() {
		// The array lets the runnable pass the thread it runs on, so receive checks that thread's
		// own cancel flag rather than whatever mRecvThread holds later.
		final DTThread[] thread = new DTThread[1];
		thread[0] = new DTThread(new Runnable() {
			@Override
			public void run() {
				receive(thread[0]);
			}
		});
		mRecvThread = thread[0];
		mRecvThread.setName("DTSocket receive");
		mRecvThread.start();
	}

	private void receive(DTThread thread) {
		byte[] chunk = new byte[65536];
		// A packet's length field is at most 65535, so leftover bytes stay below that and leftover
		// plus a full 65536-byte read always fits in this buffer.
		byte[] data = new byte[65536 * 2];
		int dataLength = 0;
		while (!thread.isCanceled()) {
			int n = IMProtocol.RecvIMSDK(chunk, chunk.length, RECV_TIMEOUT);
			// Checked again after the read, so bytes arriving after close() are discarded without
			// reporting a lost connection.
			if (thread.isCanceled()) {
				return;
			}
			// A negative count means the native connection failed; a zero count just loops.
			if (n < 0) {
				onConnectionLost();
				return;
			}
			System.arraycopy(chunk, 0, data, dataLength, n);
			dataLength += n;
			// Example: 40 bytes buffered whose length field says 30 yield one 30-byte packet, and
			// the other 10 bytes move to the front; if those declare 50, the loop waits for more
			// data.
			while (dataLength >= 2) {
				int length = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
				// A length below the header size cannot be a packet and would never advance the
				// buffer, so the connection is treated as lost.
				if (length < HEADER_LENGTH) {
					DTLog.e("bad packet length: " + length);
					onConnectionLost();
					return;
				}
				if (dataLength < length) {
					break;
				}
				onPacket(data, length);
				System.arraycopy(data, length, data, 0, dataLength - length);
				dataLength -= length;
			}
		}
	}

	private void onConnectionLost() {
		synchronized (this) {
			// Ignores a loss after close() or a repeated report, so onDisconnected runs at most
			// once per connection.
			if (mRecvThread == null || mStatus != DTSocketStatus.Connected) {
				return;
			}
			mRecvThread = null;
			IMProtocol.Close();
			mStatus = DTSocketStatus.None;
		}
		DTAppEnv.getHandler().post(new Runnable() {
			@Override
			public void run() {
				onDisconnected();
			}
		});
	}

	/** The connection dropped without close() */
	protected void onDisconnected() {
	}

	private void onPacket(byte[] data, int length) {
		final int type = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
		int sequenceID = ((data[6] & 0xFF) << 8) | (data[7] & 0xFF);
		// The bytes between the header and the packet length are the UTF-8 JSON body; an empty
		// body becomes {} and an unparsable one is logged and replaced by an empty object, so the
		// packet is still delivered.
		String body = new String(data, HEADER_LENGTH, length - HEADER_LENGTH, StandardCharsets.UTF_8);
		JSONObject json;
		try {
			json = new JSONObject(body.length() == 0 ? "{}" : body);
		} catch (JSONException e) {
			DTLog.e("bad packet body: " + body);
			json = new JSONObject();
		}
		final JSONObject jsonObject = json;
		final DTCmd cmd;
		synchronized (mPendingCmds) {
			// Removing the entry here, on the receive thread, makes the timeout's identity check
			// fail, so no NoRecv follows a reply.
			cmd = mPendingCmds.remove(getKey(sequenceID, type));
		}
		DTAppEnv.getHandler().post(new Runnable() {
			@Override
			public void run() {
				// A packet whose key matches no pending command, including a reply arriving after
				// its timeout, is treated as a push.
				if (cmd != null) {
					onReply(cmd, jsonObject);
				} else {
					onPush(type, jsonObject);
				}
			}
		});
	}

	/** A packet that answers no command: the registered push command takes it */
	protected void onPush(int type, JSONObject jsonObject) {
		Class<? extends DTPushCmd> pushCmdClass = mPushCmdClasses.get(type);
		if (pushCmdClass == null) {
			DTLog.w("no command for packet type " + type);
			return;
		}
		try {
			// A fresh instance is made for each packet, which needs an accessible no-argument
			// constructor; any failure is logged without stopping delivery of later packets.
			pushCmdClass.newInstance().onRecv(jsonObject);
		} catch (Exception e) {
			e.printStackTrace();
			DTLog.e("push " + type + " failed: " + e);
		}
	}

	/** The reply carries its error code as "errno"; 0 or none is success */
	private void onReply(DTCmd cmd, JSONObject jsonObject) {
		long errorCode = jsonObject.optLong("errno", DTCmd.CMD_ERROR_NONE);
		if (errorCode == DTCmd.CMD_ERROR_NONE) {
			try {
				// On success the command's own onRecv runs first, then the receive listener, then
				// the end listener.
				cmd.onRecv(jsonObject);
				if (cmd.mOnRecvListener != null) {
					cmd.mOnRecvListener.onRecv(jsonObject);
				}
				if (cmd.mOnRecvEndListener != null) {
					cmd.mOnRecvEndListener.onRecvEnd(jsonObject);
				}
				return;
			} catch (JSONException e) {
				e.printStackTrace();
				DTLog.e("bad reply to " + cmd.getClass().getSimpleName() + ": " + jsonObject);
				// A JSONException from onRecv or a listener turns the reply into CMD_ERROR_UNKNOWN
				// and sends it down the error path.
				errorCode = DTCmd.CMD_ERROR_UNKNOWN;
			}
		}
		try {
			// onRecvError always runs; of the listeners, the specific error listener takes
			// precedence over the common failure one.
			cmd.onRecvError(errorCode, jsonObject);
			if (cmd.mOnRecvErrorListener != null) {
				cmd.mOnRecvErrorListener.onRecvError(errorCode, jsonObject);
			} else if (cmd.mOnCommonFailedListener != null) {
				cmd.mOnCommonFailedListener.onCommonFailed(DTCmd.FailedType.RecvError, errorCode, jsonObject);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void onNoRecv(DTCmd cmd) {
		// Same precedence as for errors: onNoRecv always, then the no-reply listener, else the
		// common listener with NoRecv and code 0.
		cmd.onNoRecv();
		if (cmd.mOnNoRecvListener != null) {
			cmd.mOnNoRecvListener.onNoRecv();
		} else if (cmd.mOnCommonFailedListener != null) {
			try {
				cmd.mOnCommonFailedListener.onCommonFailed(DTCmd.FailedType.NoRecv, 0, null);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
