package am.dtlib.model.c.socket;

import static imsdk.IMSDKTestRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import am.dtlib.model.a.base.DTAppEnv;
import am.imsdk.aacmd.IMCmdType;
import am.imsdk.aacmd.user.IMCmdUserRegister;
import imsdk.IMSDKTestRunner;
import imsdk.stub.IMStubServer;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The paths every job rests on: a command through DTSocket to the stand-in, and its answer. */
@RunWith(IMSDKTestRunner.class)
public class DTSocketTest {
	private static final String APP_KEY = "abcdefghijklmnopqrstuvwx";

	@Before
	public void connect() {
		IMStubServer.start();
		DTAppEnv.setContext(RuntimeEnvironment.getApplication());
		final AtomicReference<String> result = new AtomicReference<String>();
		DTSocket.getInstance().reconnect(new DTSocket.OnConnectionListener() {
			@Override
			public void onSuccess() {
				result.set("connected");
			}

			@Override
			public void onFailure(String reason) {
				result.set(reason);
			}
		});
		waitFor(() -> result.get() != null, 10);
		assertEquals("connected", result.get());
	}

	private IMCmdUserRegister register(String customUserID) {
		IMCmdUserRegister cmd = new IMCmdUserRegister();
		cmd.mCustomUserID = customUserID;
		cmd.mPassword = "secret";
		cmd.mAppKey = APP_KEY;
		return cmd;
	}

	@Test
	public void replyReachesTheListenerAndAnErrorCodeTheFailureListener() throws Exception {
		String customUserID = "socket" + System.nanoTime();
		final AtomicReference<JSONObject> reply = new AtomicReference<JSONObject>();
		IMCmdUserRegister cmd = register(customUserID);
		cmd.mOnRecvEndListener = jsonObject -> reply.set(jsonObject);
		cmd.send();
		assertTrue(waitFor(() -> reply.get() != null, 10));
		assertTrue(reply.get().getLong("uid") != 0);

		final AtomicLong errorCode = new AtomicLong();
		final AtomicReference<DTCmd.FailedType> failedType = new AtomicReference<DTCmd.FailedType>();
		IMCmdUserRegister again = register(customUserID);
		again.mOnCommonFailedListener = (type, code, jsonObject) -> {
			failedType.set(type);
			errorCode.set(code);
		};
		again.send();
		assertTrue(waitFor(() -> failedType.get() != null, 10));
		assertEquals(DTCmd.FailedType.RecvError, failedType.get());
		assertEquals(9, errorCode.get());
	}

	@Test
	public void noReplyInTimeFailsWithNoRecv() {
		DTCmd cmd = new DTCmd() {
			{
				mCmdTypeValue = IMCmdType.IM_CMD_USER_SET_DEVICE_TOKEN.getValue();
			}

			@Override
			public void initSendJsonObject() {
			}
		};
		final AtomicReference<DTCmd.FailedType> failedType = new AtomicReference<DTCmd.FailedType>();
		cmd.mOnCommonFailedListener = (type, code, jsonObject) -> failedType.set(type);
		cmd.sendWithTimeInterval(1);
		assertTrue(waitFor(() -> failedType.get() != null, 10));
		assertEquals(DTCmd.FailedType.NoRecv, failedType.get());
	}
}
