/*
 * Static entry point for starting the SDK and reading its version. init hands the context and app
 * key to IMSDK2 and then registers network and screen broadcast receivers. The version values are
 * constants, and getLastError reads from IMParamJudge rather than IMSDK2.
 */
package imsdk.data;

import am.imsdk.a2.IMSDK2;
import am.imsdk.model.IMParamJudge;

import android.content.Context;

public final class IMSDK {
    public static interface OnDataChangedListener {
        public void onDataChanged();
    }

    public static interface OnActionProgressListener {
        public void onFailure(String error);

        public void onProgress(double progress);

        public void onSuccess();
    }

    /**
     * IMSDK2.init runs before both receivers are registered with the same context.
     */
    public static void init(Context context, String appKey) {
        IMSDK2.init(context, appKey);
        IMSDK2.initNetWorkBroadcastReceiver(context);
        IMSDK2.initScreenBroadcastReceiver(context);
    }

    public static Context getApplicationContext() {
        return IMSDK2.getApplicationContext();
    }

    /**
     * Kept by hand in step with getVersionName: code 139 matches name 1.3.9.
     */
    public static int getVersionCode() {
        return 139;
    }

    public static String getVersionName() {
        return "1.3.9";
    }

    public static String getVersionDesc() {
        return "";
    }

    public static String getLastError() {
        return IMParamJudge.getLastError();
    }
}
