/*
 * Static entry point for the signed-in user's session. Each static method passes its arguments to
 * IMMyself2 and returns whatever IMMyself2 returns, so no state is kept here. The nested listener
 * interfaces and LoginStatus are the types that callers pass in or get back through these calls.
 * All login overloads reach one IMMyself2.login call and fill the arguments they don't expose with
 * fixed values. Deprecated init, setListener and the OnReceive* setters remain alongside the newer
 * setters.
 */
package imsdk.data;

import am.imsdk.a2.IMMyself2;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.util.List;

/**
 * Has a public no-argument constructor but no fields, so an instance carries nothing, and every
 * operation is called statically.
 */
public class IMMyself {
    /**
     * Passed to setOnAutoLoginListener and to both deprecated init overloads; the failure callback
     * reports whether the cause was a login conflict.
     */
    public interface OnAutoLoginListener {
        public abstract void onAutoLoginBegan();

        public abstract void onAutoLoginFailure(boolean loginConflict);

        public abstract void onAutoLoginSuccess();
    }

    /**
     * Registered through setOnConnectionChangedListener; onDisconnected carries the same
     * loginConflict flag as onAutoLoginFailure.
     */
    public interface OnConnectionChangedListener {
        public abstract void onDisconnected(boolean loginConflict);

        public abstract void onReconnected();
    }

    /**
     * Each constant's code differs from its ordinal: Logined has ordinal 4 but getValue 11, and
     * AutoLogining has ordinal 3 but value 4. Code that stores or compares the int must use
     * getValue, not ordinal().
     */
    public static enum LoginStatus {
        None(0),
        Logining(1),
        Reconnecting(2),
        AutoLogining(4),
        Logined(11);

        private final int value;

        private LoginStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * Unlike OnActionListener, success hands back an untyped Object that the receiver must cast
     * itself.
     */
    public static interface OnActionResultListener {
        public void onFailure(String error);

        public void onSuccess(Object result);
    }

    /**
     * Success delivers the downloaded bytes directly rather than a Uri.
     */
    public static interface OnActionDownloadProgressListener {
        public void onFailure(String error);

        public void onProgress(double progress);

        public void onSuccess(byte[] data);
    }

    /**
     * Taken by sendBitmap and sendAudio, which report progress before their single success or
     * failure.
     */
    public static interface OnActionProgressListener {
        public void onFailure(String error);

        public void onProgress(double progress);

        public void onSuccess();
    }

    /**
     * The plain success/failure callback taken by modifyPassword, register, every login overload,
     * loginCS, sendText and stopRecording.
     */
    public static interface OnActionListener {
        public void onFailure(String error);

        public void onSuccess();
    }

    public static interface OnInitializedListener {
        public void onInitialized();
    }

    public static abstract interface OnReceivedSystemMessageListener {
        public abstract void onReceivedSystemText(String text, long time);
    }

    /**
     * The audio and bitmap callbacks come in threes that share messageID, fromCustomUserID and
     * time, and only the finish call carries a Uri. onReceivedText takes fromCustomUserID before
     * messageID, the reverse of the other six, so arguments can't be copied between them by
     * position.
     */
    public static abstract interface OnReceivedMessageListener {
        public abstract void onReceivedAudio(String messageID, String fromCustomUserID, long time);

        public abstract void onReceivedAudioFinish(Uri uri, String messageID, String fromCustomUserID, long time);

        public abstract void onReceivedAudioProgress(double progress, String messageID, String fromCustomUserID, long time);

        public abstract void onReceivedBitmap(String messageID, String fromCustomUserID, long time);

        public abstract void onReceivedBitmapFinish(Uri uri, String messageID, String fromCustomUserID, long time);

        public abstract void onReceivedBitmapProgress(double progress, String messageID, String fromCustomUserID, long time);

        public abstract void onReceivedText(String text, String fromCustomUserID, String messageID, long time);
    }

    /**
     * Success returns a single customUserID; the batch form below returns a list.
     */
    public static abstract interface OnCheckCIDExistActionListener {
        public abstract void onFailure(String error);

        public abstract void onSuccess(String customUserID);
    }

    public static abstract interface OnBatchCheckCIDExistActionListener {
        public abstract void onFailure(String error);

        public abstract void onSuccess(List<String> customUserIDs);
    }

    /**
     * Delivers a decoded Bitmap, where OnReceivedMessageListener delivers a Uri on finish.
     */
    @Deprecated
    public static abstract interface OnReceiveBitmapListener {
        public abstract void onReceiveBitmap(Bitmap bitmap, String messageID, String fromCustomUserID, long time);

        public abstract void onReceiveBitmapMessage(String messageID, String fromCustomUserID, long time);

        public abstract void onReceiveBitmapProgress(double progress, String messageID, String fromCustomUserID, long time);
    }

    @Deprecated
    public static abstract interface OnReceiveTextListener {
        public abstract void onReceiveSystemText(String text, long time);

        public abstract void onReceiveText(String text, String fromCustomUserID, long time);
    }

    /**
     * Combines action results, connection changes and received text and bitmaps in one interface,
     * set through the deprecated setListener.
     */
    @Deprecated
    public static abstract interface IMMyselfListener {
        public abstract void onActionFailure(String actionType, String error, long clientActionTime);

        public abstract void onActionSuccess(String actionType, long clientActionTime);

        public abstract void onDisconnected(boolean loginConflict);

        public abstract void onReceiveBitmap(Bitmap bitmap, String messageID, String fromCustomUserID, long time);

        public abstract void onReceiveBitmapMessage(String messageID, String fromCustomUserID, long time);

        public abstract void onReceiveBitmapProgress(double progress, String messageID, String fromCustomUserID, long time);

        public abstract void onReceiveSystemText(String text, long time);

        public abstract void onReceiveText(String text, String fromCustomUserID, long time);

        public abstract void onReconnected();
    }

    public IMMyself() {
    }

    /**
     * Deprecated form of setOnAutoLoginListener, which makes the identical IMMyself2.init call.
     */
    @Deprecated
    public static boolean init(IMMyself.OnAutoLoginListener listener) {
        return IMMyself2.init(listener);
    }

    /**
     * Also passes the context and app key to IMMyself2.init; IMSDK.init takes the same two values.
     */
    @Deprecated
    public static boolean init(Context context, String appKey, IMMyself.OnAutoLoginListener listener) {
        return IMMyself2.init(context, appKey, listener);
    }

    /**
     * Calls the same IMMyself2.init(listener) as the deprecated one-argument init and returns its
     * boolean.
     */
    public static boolean setOnAutoLoginListener(IMMyself.OnAutoLoginListener listener) {
        return IMMyself2.init(listener);
    }

    @Deprecated
    public static void setListener(IMMyself.IMMyselfListener listener) {
        IMMyself2.setListener(listener);
    }

    /**
     * Returns IMMyself2's boolean result; the user ID and password set here are separate from the
     * login calls, which take neither.
     */
    public static boolean setCustomUserID(String userID) {
        return IMMyself2.setCustomUserID(userID);
    }

    public static boolean setPassword(String password) {
        return IMMyself2.setPassword(password);
    }

    /**
     * Has no timeout argument; the overload below passes one through.
     */
    public static void modifyPassword(String oldPassword, String newPassword, IMMyself.OnActionListener listener) {
        IMMyself2.modifyPassword(oldPassword, newPassword, listener);
    }

    public static void modifyPassword(String oldPassword, String newPassword, long timeoutInterval, IMMyself.OnActionListener listener) {
        IMMyself2.modifyPassword(oldPassword, newPassword, timeoutInterval, listener);
    }

    public static String getPassword() {
        return IMMyself2.getPassword();
    }

    public static boolean isLogined() {
        return IMMyself2.isLogined();
    }

    public static IMMyself.LoginStatus getLoginStatus() {
        return IMMyself2.getLoginStatus();
    }

    public static long register(long timeoutInterval, IMMyself.OnActionListener listener) {
        return IMMyself2.register(timeoutInterval, listener);
    }

    /**
     * Uses a fixed 10L timeout and a null listener, so this attempt has no callback; the overloads
     * below let the caller supply both.
     */
    public static long login() {
        return IMMyself2.login(0, false, 10L, null, true);
    }

    /**
     * Same fixed first and last arguments as login(), with registerIfNotExist fixed to false.
     */
    public static long login(long timeoutInterval, IMMyself.OnActionListener listener) {
        return IMMyself2.login(0, false, timeoutInterval, listener, true);
    }

    /**
     * Only login overload that passes registerIfNotExist through.
     */
    public static long login(boolean registerIfNotExist, long timeoutInterval, IMMyself.OnActionListener listener) {
        return IMMyself2.login(0, registerIfNotExist, timeoutInterval, listener, true);
    }

    /**
     * Forwards to loginCS, which takes no registerIfNotExist flag.
     */
    public static long loginCS(long timeoutInterval, IMMyself.OnActionListener listener) {
        return IMMyself2.loginCS(timeoutInterval, listener);
    }

    public static void logout() {
        IMMyself2.logout();
    }

    /**
     * Takes no listener or timeout; the four-argument overload supplies both.
     */
    public static long sendText(String text, String toCustomUserID) {
        return IMMyself2.sendText(text, toCustomUserID);
    }

    public static long sendText(String text, String toCustomUserID, long timeoutInterval, IMMyself.OnActionListener listener) {
        return IMMyself2.sendText(text, toCustomUserID, timeoutInterval, listener);
    }

    /**
     * The recipient is given only here; stopRecording's isSend flag, timeout and listener finish
     * this recording.
     */
    public static boolean startRecording(String toCustomUserID) {
        return IMMyself2.startRecording(toCustomUserID);
    }

    public static long stopRecording(boolean isSend, long timeoutInterval, IMMyself.OnActionListener listener) {
        return IMMyself2.stopRecording(isSend, timeoutInterval, listener);
    }

    /**
     * Returns nothing, unlike sendText, so the listener is the only report of the outcome.
     */
    public static void sendBitmap(Bitmap bitmap, String toCustomUserID, long timeoutInterval, IMMyself.OnActionProgressListener listener) {
        IMMyself2.sendBitmap(bitmap, toCustomUserID, timeoutInterval, listener);
    }

    /**
     * The audio is supplied as raw bytes together with its format and duration.
     */
    public static void sendAudio(byte[] audioBytes, String format, long duration, String toCustomUserID, long timeoutInterval, IMMyself.OnActionProgressListener listener) {
        IMMyself2.sendAudio(audioBytes, format, duration, toCustomUserID, timeoutInterval, listener);
    }

    public static String getCustomUserID() {
        return IMMyself2.getCustomUserID();
    }

    public static String getAppKey() {
        return IMMyself2.getAppKey();
    }

    public static void setOnConnectionChangedListener(IMMyself.OnConnectionChangedListener listener) {
        IMMyself2.setOnConnectionChangedListener(listener);
    }

    public static void setOnLoginStatusChangedListener(OnLoginStatusChangedListener listener) {
        IMMyself2.setOnLoginStatusChangedListener(listener);
    }

    public static long getLastSendTextTimeMillis() {
        return IMMyself2.getLastSendTextTimeMillis();
    }

    /**
     * Pair with removeReceivedSystemMessageListener, passing the same instance, to stop these
     * callbacks.
     */
    public static void setOnReceivedSystemMessageListener(IMMyself.OnReceivedSystemMessageListener listener) {
        IMMyself2.setOnReceivedSystemMessageListener(listener);
    }

    public static void removeReceivedSystemMessageListener(IMMyself.OnReceivedSystemMessageListener listener) {
        IMMyself2.removeReceivedSystemMessageListener(listener);
    }

    /**
     * Pair with removeReceivedMessageListener, passing the same instance, to stop these callbacks.
     */
    public static void setOnReceivedMessageListener(IMMyself.OnReceivedMessageListener listener) {
        IMMyself2.setOnReceivedMessageListener(listener);
    }

    public static void removeReceivedMessageListener(IMMyself.OnReceivedMessageListener listener) {
        IMMyself2.removeReceivedMessageListener(listener);
    }

    @Deprecated
    public static void setOnReceiveTextListener(IMMyself.OnReceiveTextListener listener) {
        IMMyself2.setOnReceiveTextListener(listener);
    }

    @Deprecated
    public static void setOnReceiveBitmapListener(IMMyself.OnReceiveBitmapListener listener) {
        IMMyself2.setOnReceiveBitmapListener(listener);
    }

    /**
     * A member interface, so it is implicitly static like the others; it receives both the
     * previous and the new LoginStatus.
     */
    public interface OnLoginStatusChangedListener {
        void onLoginStatusChanged(IMMyself.LoginStatus oldStatus, IMMyself.LoginStatus newStatus);
    }
}
