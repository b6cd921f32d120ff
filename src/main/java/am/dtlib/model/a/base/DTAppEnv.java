/*
 * Holds process-wide Android state for the SDK: the application Context set through setContext,
 * one shared Handler, the root directory name and lazily loaded settings. Storage path, package
 * name, UI-thread check, network check and the imsdk_config properties are all derived from that
 * context. Without a context most methods fall back to false, null, a fixed package name, or an
 * internal or empty path. Delayed tasks go to the shared handler, with delays given in seconds.
 */
package am.dtlib.model.a.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

public final class DTAppEnv {
	private static final boolean IMSDK_DEBUG = true;
	public static void setContext(Context pContext) {
		// A null argument is ignored, so any context set earlier stays in place.
		if (null == pContext) {
			return;
		}
		DTAppEnv.sContext = pContext;
	}

	/** 应用环境 返回null表示获取失败 */
	public static Context getContext() {
		if (null == sContext) {
			return null;
		}
		return DTAppEnv.sContext;
	}

	public static boolean getIMSDKDebug() {
		return IMSDK_DEBUG;
	}

	public static boolean getLogDebug() {
		return true;
	}

	/** 获取UI线程句柄 */
	public static Handler getHandler() {
		return DTAppEnv.mHandle;
	}

	/**　设置SDK根目录　*/
	public static void setRootDirectory(String directoryName) {
		DTAppEnv.sRootDirectory = directoryName;
		// Called only to create the directory on external storage at once; the returned path is
		// discarded.
		getIMSDKDirectoryFullPath();
	}

	public static String getRootDirectory() {
		// Until setRootDirectory is called, the folder name defaults to CACHE_PATH_DIRNAME.
		return (sRootDirectory == null)?CACHE_PATH_DIRNAME:sRootDirectory;
	}

	/** 获取IMSDK文件夹路径 */
	public static String getIMSDKDirectoryFullPath() {
		// Stays empty when external storage is not mounted and no context has been set.
		String cacheFullPath = "";
		// 判断SD是否可用
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// With the default root, the path has the form <external>/IMSDK.im/<package>/; it is
			// returned whether or not mkdirs succeeds.
			File tempDir = new File(Environment.getExternalStorageDirectory() + File.separator
					+ getRootDirectory() + File.separator + getPackageName() + File.separator);
			if (!tempDir.exists()) {
				tempDir.mkdirs();
			}
			cacheFullPath = tempDir.toString();
		} else if (getContext() != null) {
			cacheFullPath = getContext().getFilesDir().getPath();
		}
		return cacheFullPath;
	}

	/** 获取包名 */
	public static String getPackageName() {
		if (null != sContext) {
			return sContext.getPackageName();
		}
		// Fallback used without a context, so storage paths still get a package segment.
		return "www.imsdk.im";		
	}

	/** 取消延迟任务 */
	public static void cancelPreviousPerformRequest(Runnable pRunnable) {
		if (null == pRunnable) {
			return;
		}
		DTAppEnv.mHandle.removeCallbacks(pRunnable);
	}

	/** 取消所有延迟任务 */
	public static void cancelAllPreviousPerformRequests() {
		// A null token removes every pending callback and message on this handler, including ones
		// posted by other code.
		DTAppEnv.mHandle.removeCallbacksAndMessages(null);
	}

	/** 启动定时任务 (延迟单位为秒) */
	public static void performAfterDelayOnUIThread(long delayTime, Runnable pRunnable) {
		// The delay is in seconds, so 2 becomes 2000 ms; 0 runs it on the handler's next loop
		// turn.
		DTAppEnv.mHandle.postDelayed(pRunnable, delayTime * 1000);
	}

	/** 当前是否是UI线程 */
	public static boolean isUIThread() {
		if (sContext == null) {
			return false;
		}
		return Looper.myLooper() == sContext.getMainLooper();
	}

	/** 当前网络是否可用 */
	public static boolean isNetworkConnected() {
		if (sContext == null) {
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (null == cm) {
			return false;
		}
		NetworkInfo mNetworkInfo = cm.getActiveNetworkInfo();
		if (null == mNetworkInfo) {
			return false;
		}
		// Reports isAvailable on the active network, which is not the same as isConnected.
		return mNetworkInfo.isAvailable();
	}
	
	/**
	 * 读取properties文件信息
	 */
	public static Properties loadProperties() {

		if (sContext == null) {
			Log.e("dt","sContext is null.");
			// This is the only null result; every other path returns a Properties object, which
			// may be empty.
			return null;
		}
		
		Properties props = new Properties();
		try {
			int id = sContext.getResources().getIdentifier("imsdk_config",
					"raw", sContext.getPackageName());
			// getIdentifier returns 0 when no raw resource has that name, leaving the properties
			// empty.
			if (id != 0) {
				InputStream in = sContext.getResources()
						.openRawResource(id);
				try {
					props.load(in);
				} finally {
					// The stream is closed even when load throws; the exception is then logged and
					// whatever was loaded is returned.
					in.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("dt", "Could not find the properties file.", e);
		}
		return props;
	}

	/**
	 * A key of the imsdk_config setting, or the given default where the key is absent. The file is
	 * read once, after the context is set.
	 */
	public static String getSetting(String key, String defaultValue) {
		if (sSettings == null) {
			// A null result (no context yet) leaves the cache null so a later call retries; an
			// empty result is cached and never re-read.
			sSettings = loadProperties();
		}
		return sSettings == null ? defaultValue : sSettings.getProperty(key, defaultValue);
	}

	private static Properties sSettings = null;
	
	private static final String CACHE_PATH_DIRNAME = "IMSDK.im";// 文件夹名称
	/**
	 * new Handler() binds to the looper of the thread that initializes this class, and getHandler
	 * returns that same handler.
	 */
	private static Handler mHandle = new Handler();
	private static Context sContext = null;
	private static String sRootDirectory = null;
	public static final String SERVER_PORT = "443";
	public static final String SISDefaultAddressIP="203.0.113.10";
	public static final String DefaultIMAddressIP="203.0.113.10";
}
