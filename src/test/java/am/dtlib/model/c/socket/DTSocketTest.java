package am.dtlib.model.c.socket;

import static imsdk.IMSDKTestRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import am.dtlib.model.a.base.DTAppEnv;
import am.imsdk.aacmd.IMCmdType;
import imsdk.IMSDKTestRunner;
import imsdk.stub.IMStubServer;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The paths every test rests on: a command through DTSocket to the stand-in, and no answer in time. */
@RunWith(IMSDKTestRunner.class)
public class DTSocketTest {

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
		// The boolean of waitFor is not checked here; a timeout leaves result null and the
		// assertEquals below fails instead.
		waitFor(() -> result.get() != null, 10);
		assertEquals("connected", result.get());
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
		// One second is all the command gets before the failure is expected; the wait below allows
		// ten.
		cmd.sendWithTimeInterval(1);
		assertTrue(waitFor(() -> failedType.get() != null, 10));
		assertEquals(DTCmd.FailedType.NoRecv, failedType.get());
	}
}
