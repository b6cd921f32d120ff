package imsdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, leaving the JNI bridge, Apache HTTP and the stand-in server to the normal class
 * loader: libimsdk loads once per JVM and one stand-in serves every test class.
 */
public class IMSDKTestRunner extends RobolectricTestRunner {
	public IMSDKTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("am.core.jni")
				.doNotAcquirePackage("org.apache.http")
				.doNotAcquirePackage("imsdk.stub")
				.build();
	}

	/** Runs the main looper, its clock keeping pace with real time, until the condition holds */
	public static boolean waitFor(BooleanSupplier condition, long seconds) {
		long deadline = System.currentTimeMillis() + seconds * 1000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > deadline) {
				return false;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}
}
