/*
 * Base for request commands sent over DTSocket. The constructor takes the current session and a
 * new sequence number, and a subclass fills mSendJsonObject in initSendJsonObject. encode writes a
 * 24-byte big-endian header followed by the UTF-8 JSON body, and getSendData caches that encoding.
 * send hands the command to the socket while it is connected; otherwise it retries every second
 * until the timeout, then reports failure on the shared handler. The receive hooks do nothing or
 * only log, so subclasses override them.
 */
package am.dtlib.model.c.socket;

import am.dtlib.model.a.base.DTAppEnv;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import java.io.UnsupportedEncodingException;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DTCmd {
	/**
	 * Shared by all commands and incremented once per construction; only its low 16 bits reach the
	 * packet, so 65537 is sent as 1.
	 */
	private static int s_sequenceID = 0;

	public DTCmd() {
		mVersion = 0x0001;
		// Captured at construction, but encode reads the session again, so a packet carries the
		// session that is current when it is encoded.
		mSession = DTSocket.getInstance().getSessionID();
		s_sequenceID++;
		mSequenceID = s_sequenceID;
		// In seconds; send drops the command when this is 0.
		mTimeoutInterval = 10; // 10秒超时
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// getter
	public int getCmdTypeValue() {
		return this.mCmdTypeValue;
	}

	public int getVersion() {
		return this.mVersion;
	}

	public int getSequenceID() {
		return this.mSequenceID;
	}

	public long getSession() {
		return this.mSession;
	}

	public long getSenderUID() {
		return this.mSenderUID;
	}

	public long getCompress() {
		return this.mCompress;
	}

	public int getSendLength() {
		return this.mSendLength;
	}

	public String getSendJson() {
		return this.mSendJson;
	}

	public long getRecvLength() {
		return this.mRecvLength;
	}

	public String getRecvJson() {
		return this.mRecvJson;
	}

	public void setTimeoutInterval(long timeoutInterval) {
		this.mTimeoutInterval = timeoutInterval;
	}

	public long getTimeoutInterval() {
		return this.mTimeoutInterval;
	}

	public long getSendTime() {
		return this.mSendTime;
	}

	public abstract void initSendJsonObject() throws JSONException;

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public boolean compare(DTCmd cmd) {
		// The base version matches no command.
		return false;
	}

	/**
	 * Returns the total packet length, or 0 for a null buffer, a zero opcode, a JSON error, an
	 * encoding error or a body over 2024 bytes; the buffer must hold 24 plus the body length.
	 */
	public int encode(byte[] buffer) {
		// buffer负责接收encode生成的数据包，所以不能为null
		if (buffer == null) {
			DTLog.e("buffer == null");
			return 0;
		}

		// 校验操作码是否存在
		if (this.mCmdTypeValue == 0) {
			DTLog.e("mCmdTypeValue == 0 , this.getClass().getSimpleName()="
					+ getClass().getSimpleName());
			return 0;
		}

		// 操作包里最核心的部分是操作本身的参数体
		try {
			initSendJsonObject();
			mSendJson = mSendJsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			DTLog.e("initSendJsonObject error! mSendJsonObject=" + mSendJsonObject);
			// A failed body fails the command, as the other encode failures do.
			mSendJson = "";
			return 0;
		}

		// 校验操作码是否存在
		if (this.mCmdTypeValue == 0) {
			DTLog.e("mCmdTypeValue == 0");
			return 0;
		}

		// 前两个字节，记录包的总长度
		buffer[0] = (byte) (mSendLength >> 8);
		buffer[1] = (byte) mSendLength;

		// 操作码
		buffer[2] = (byte) (mCmdTypeValue >> 8);
		buffer[3] = (byte) mCmdTypeValue;

		// 当前版本
		buffer[4] = (byte) (mVersion >> 8);
		buffer[5] = (byte) mVersion;

		// 包序号，供服务器返回包
		buffer[6] = (byte) (mSequenceID >> 8);
		buffer[7] = (byte) mSequenceID;

		// bytes SessionID;
		mSession = DTSocket.getInstance().getSessionID();
		// Only the low 32 bits of the session are written, most significant byte first.
		buffer[8] = (byte) (mSession >> 24); // 只支持32位
		buffer[9] = (byte) (mSession >> 16);
		buffer[10] = (byte) (mSession >> 8);
		buffer[11] = (byte) mSession;

		// bytes SenderUID;
		mSenderUID = DTSocket.getInstance().getUID();
		buffer[12] = (byte) (mSenderUID >> 56); // 支持64位
		buffer[13] = (byte) (mSenderUID >> 48);
		buffer[14] = (byte) (mSenderUID >> 40);
		buffer[15] = (byte) (mSenderUID >> 32);
		buffer[16] = (byte) (mSenderUID >> 24);
		buffer[17] = (byte) (mSenderUID >> 16);
		buffer[18] = (byte) (mSenderUID >> 8);
		buffer[19] = (byte) mSenderUID;

		// bytes Compress;
		buffer[20] = (byte) (mCompress >> 24); // 只支持32位
		buffer[21] = (byte) (mCompress >> 16);
		buffer[22] = (byte) (mCompress >> 8);
		buffer[23] = (byte) mCompress;

		// Header layout: 2 bytes length, 2 opcode, 2 version, 2 sequence, 4 session, 8 UID, 4
		// compress.
		mSendLength = 24;
		byte[] jsonBuf = null;
		// json数据
		if (mSendJson != null) {
			try {
				jsonBuf = mSendJson.getBytes("UTF8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				DTLog.e("UnsupportedEncodingException error! mSendJson="
						+ mSendJson + "\n" + e.toString());
				return 0;
			}
			// 24 header bytes plus at most 2024 body bytes gives at most 2048, which fits the
			// 2050-byte buffer from getSendData.
			if (jsonBuf.length > 2024) {
				DTLog.e("jsonBuf.length > 2048 - 24");
				return 0;
			}

			for (int i = 0; i < jsonBuf.length; i++) {
				buffer[24 + i] = jsonBuf[i];
			}
			mSendLength += jsonBuf.length;
		}

		// Example: a 100-byte body gives a length of 124, written as 0x00 then 0x7C.
		buffer[0] = (byte) (mSendLength >> 8);
		buffer[1] = (byte) mSendLength;

		return mSendLength;
	}

	private byte[] mBufferSend = null;

	/**
	 * Encodes only on the first call; later calls return the same array, so a failed first encode
	 * or later field changes are never re-encoded.
	 */
	public byte[] getSendData() {
		if (mBufferSend != null) {
			return mBufferSend;
		}
		mBufferSend = new byte[2050];
		encode(mBufferSend);
		return mBufferSend;
	}

	public void send() {
		// A zero interval stops sending without telling any listener.
		if (mTimeoutInterval == 0) {
			DTLog.e("mTimeoutInterval == 0");
			return;
		} else {
			// mSendTime is in seconds and is scaled to ms here; e.g. first sent at 100 s with
			// interval 10, at 111000 ms the elapsed 11000 exceeds 10000, so this reports failure.
			if (mSendTime != 0 && (System.currentTimeMillis()
					- mSendTime * 1000 > mTimeoutInterval * 1000)) {
				// 已超时，通知发送失败
				if (mOnSendFailedListener != null) {
					DTAppEnv.performAfterDelayOnUIThread(0, new Runnable() {
						public void run() {
							mOnSendFailedListener.onSendFailed();
						}
					});
				} else if (mOnCommonFailedListener != null) {
					DTAppEnv.performAfterDelayOnUIThread(0, new Runnable() {
						public void run() {
							try {
								mOnCommonFailedListener.onCommonFailed(
										FailedType.SendFailed, 0, null);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				} else {
					DTAppEnv.performAfterDelayOnUIThread(0, new Runnable() {
						public void run() {
							onSendFailed();
						}
					});
				}
				return;
			}
		}

		// 首次发包,写入时间
		if (mSendTime == 0) {
			// Set only on the first attempt, so retries measure the timeout from the first try.
			mSendTime = System.currentTimeMillis() / 1000;
		}

		if (DTSocket.getInstance().getStatus() == DTSocket.DTSocketStatus.Connected) {
			DTSocket.getInstance().sendCmd(this);
			if(mSocketUpdatedObserver != null){
				DTNotificationCenter.getInstance().removeObserver(mSocketUpdatedObserver);
			}
		} else {
			// While the socket is not connected, send re-posts itself every second until it
			// connects or the timeout check fires.
			DTAppEnv.performAfterDelayOnUIThread(1, new Runnable() {
				public void run() {
					send();
				}
			});
		}
	}

	public void sendWithTimeInterval(long timeInterval) {
		// The interval is in seconds, as in send.
		mTimeoutInterval = timeInterval;
		send();
	}

	/**
	 * These hooks do nothing by default (onRecvError only logs), so subclasses override the ones
	 * they need.
	 */
	public void onRecv(JSONObject jsonObject) throws JSONException {
	};

	public void onRecvError(long nErrorCode, JSONObject jsonObject)
			throws JSONException {
		DTLog.e("onRecvError ! errorCode=" + nErrorCode + " errorJsonObject="
				+ jsonObject);
	}

	public void onSendFailed() {
	}

	public void onNoRecv() {
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// callback
	public interface OnRecvListener {
		public void onRecv(JSONObject jsonObject) throws JSONException;
	}

	public interface OnSendFailedListener {
		public void onSendFailed();
	}

	public interface OnNoRecvListener {
		public void onNoRecv();
	}

	public interface OnRecvErrorListener {
		public void onRecvError(long errorCode, JSONObject jsonObject)
				throws JSONException;
	}

	/**
	 * The numeric values 1 to 3 are available through getValue.
	 */
	public enum FailedType {
		SendFailed(1), NoRecv(2), RecvError(3), ;

		private final int value;

		private FailedType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	public interface OnCommonFailedListener {
		public void onCommonFailed(FailedType failedType, long errorCode,
				JSONObject jsonObject) throws JSONException;
	}

	public interface OnRecvEndListener {
		public void onRecvEnd(JSONObject jsonObject) throws JSONException;
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// value
	public OnRecvListener mOnRecvListener;
	public OnSendFailedListener mOnSendFailedListener;
	public OnNoRecvListener mOnNoRecvListener;
	public OnRecvErrorListener mOnRecvErrorListener;
	public OnCommonFailedListener mOnCommonFailedListener;
	public OnRecvEndListener mOnRecvEndListener;

	// send
	protected int mCmdTypeValue;
	private int mVersion;
	private int mSequenceID;
	private long mSession;
	private long mSenderUID;
	private long mCompress;
	private int mSendLength;
	private String mSendJson;

	// recv
	protected JSONObject mSendJsonObject = new JSONObject();
	private int mRecvLength;
	private String mRecvJson;
	// timeout
	private long mTimeoutInterval; // 无回包超时时间
	private long mSendTime; // 首次请求时间

	static public int CMD_ERROR_NONE = 0;
	static public int CMD_ERROR_UNKNOWN = 1;
	static public int CMD_ERROR_SERVER_BUSY = 2;
	static public int CMD_ERROR_CLIENT_BUG = 3;
	static public int CMD_ERROR_OUT_OF_REACH = 4;
	static public int CMD_ERROR_TOUCH_TOP = 5;
	static public int CMD_ERROR_NO_DATA = 6;
	static public int CMD_ERROR_TIMEOUT = 7;

	static public int CMD_ERROR_OUT = 8;
	static public int CMD_ERROR_ACCOUNT = 9;
	static public int CMD_ERROR_BLACKLIST = 10;
	static public int CMD_ERROR_WHITELIST = 11;
	static public int CMD_ERROR_CID = 12;
	static public int CMD_ERROR_APPKEY = 13;
	
	static public int CMD_ERROR_PASSWORD = 100;
	static public int CMD_ERROR_NET = 101;
	static public int CMD_ERROR_SYSTEM = 102;
	static public int CMD_ERROR_TOUID_NOT_EXIST = 104;
	static public int CMD_ERROR_TEAM_MAXNUM = 105;
	static public int CMD_ERROR_TEAM_PRI = 106;
	static public int CMD_ERROR_CID_NOT_EXIST = 108;

	private Observer mSocketUpdatedObserver = null;
}
