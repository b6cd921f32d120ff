/*
 * Static bindings to the native imsdk library, loaded once when the class initializes;
 * initialization, send, receive, close, error text and version queries all run in native code.
 */
package am.core.jni;

public class IMProtocol {
	static {
		System.loadLibrary("imsdk");
	}

	public static native int InitIMSDK(final String jsonparam, int isTest);

	public static native int Close();

	public static native int RecvIMSDK(byte[] buff, int iLength, int iTimeout);

	public static native int SendIMSDK(byte[] buff, int iLength, int iTimeout);

	public static native String GetErrorMessage();

	public static native int GetSdkVersion();

	private static final String soName = "imsdk";
}
