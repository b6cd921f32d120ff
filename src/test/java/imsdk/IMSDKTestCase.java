package imsdk;

import static org.junit.Assert.assertEquals;

import am.imsdk.model.IMAudioSender;
import am.imsdk.model.serverfile.audio.IMAudio;
import imsdk.data.IMMyself;
import imsdk.data.IMSDK;
import imsdk.data.group.IMMyselfGroup;
import imsdk.stub.IMStubServer;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Starts the SDK against the stand-in; each test logs in as a user of its own. */
@RunWith(IMSDKTestRunner.class)
public abstract class IMSDKTestCase {
	/**
	 * 24 characters, the same length as the legal key in IMParamJudgeTest.
	 */
	public static final String APP_KEY = "imsdkTestAppKey000000001";
	private static final AtomicInteger sUserCount = new AtomicInteger();

	@Before
	public void startSDK() {
		IMStubServer.start();
		IMSDK.init(RuntimeEnvironment.getApplication(), APP_KEY);
	}

	@After
	public void logout() {
		IMMyself.logout();
	}

	/** A custom user id that no other test uses */
	public static String newUserID(String name) {
		// The counter keeps ids apart within one run and the time suffix between runs; e.g. the
		// first call as "bob" at a nanoTime ending in 04213 gives "bob1_4213".
		return name + sUserCount.incrementAndGet() + "_" + (System.nanoTime() % 100000);
	}

	/** Runs the main looper until the condition holds, failing after ten seconds */
	public static void waitFor(java.util.function.BooleanSupplier condition) {
		// IMSDKTestRunner.waitFor only reports the timeout; here it becomes a failure.
		if (!IMSDKTestRunner.waitFor(condition, 10)) {
			throw new AssertionError("timed out");
		}
	}

	/** Waits out the one-second spacing that sends keep, one-to-one and in groups */
	public static void waitForSendInterval() {
		// Returns once more than 1000 ms have passed since the later of the two last send times.
		waitFor(() -> System.currentTimeMillis()
				- Math.max(IMMyself.getLastSendTextTimeMillis(), IMMyselfGroup.getLastSendTextTimeMillis()) > 1000);
	}

	/** An OnActionListener that keeps "ok" or the error */
	public static IMMyself.OnActionListener result(final AtomicReference<String> result) {
		return new IMMyself.OnActionListener() {
			@Override
			public void onSuccess() {
				result.set("ok");
			}

			@Override
			public void onFailure(String error) {
				result.set(error);
			}
		};
	}

	/** Starts an action with an OnActionListener and gives "ok" or its error */
	public static String act(Consumer<IMMyself.OnActionListener> action) {
		AtomicReference<String> result = new AtomicReference<String>();
		// The wait also covers a listener that is called before accept returns.
		action.accept(result(result));
		waitFor(() -> result.get() != null);
		return result.get();
	}

	/** An OnActionProgressListener that keeps "ok" or the error */
	public static IMMyself.OnActionProgressListener progress(final AtomicReference<String> result) {
		return new IMMyself.OnActionProgressListener() {
			@Override
			public void onSuccess() {
				result.set("ok");
			}

			@Override
			public void onProgress(double progress) {
			}

			@Override
			public void onFailure(String error) {
				result.set(error);
			}
		};
	}

	public static Bitmap bitmap() {
		// A fixed 8 x 6 blue bitmap, so every test sends the same small image.
		Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		return bitmap;
	}

	/** The next push of the msgtype that has reached the peer; pushes of other types are passed over */
	public static JSONObject nextPush(StubPeer peer, int msgtype) {
		AtomicReference<JSONObject> push = new AtomicReference<JSONObject>();
		waitFor(() -> {
			// Each poll takes one push; one of another type is thrown away, not put back, so a
			// later call cannot see it.
			JSONObject next = peer.pollPush();
			if (next != null && next.optInt("msgtype", -1) == msgtype) {
				push.set(next);
			}
			return push.get() != null;
		});
		return push.get();
	}

	/** The file the recorder writes, standing in for the microphone */
	public static String recordingPath() throws Exception {
		// Reads private fields of the IMAudioSender singleton by name; the recorder list must
		// already hold one, so call this after recording has started, or get(0) throws.
		Field recorders = IMAudioSender.class.getDeclaredField("mAryAudioRecorders");
		recorders.setAccessible(true);
		Object recorder = ((List<?>) recorders.get(IMAudioSender.getInstance())).get(0);
		Field audio = recorder.getClass().getDeclaredField("mAudio");
		audio.setAccessible(true);
		return ((IMAudio) audio.get(recorder)).getLocalFullPath();
	}

	/** Logs in as the user, registering it first if the stand-in does not know it */
	public static void login(String customUserID, String password) {
		IMMyself.setCustomUserID(customUserID);
		IMMyself.setPassword(password);
		AtomicReference<String> result = new AtomicReference<String>();
		IMMyself.login(true, 10, result(result));
		waitFor(() -> result.get() != null);
		// Any error text fails the test here.
		assertEquals("ok", result.get());
	}
}
