/*
 * Stand-in for the push SDK's JPushInterface (the real SDK works through the push service's own
 * servers and Android-only native code, which cannot run here).
 * It keeps the calls the app makes working on this machine: init, resume and stop set the push
 * state, and setTags stores the tags and reports its result through the callback. No push
 * server is reached; a notification is delivered by broadcasting ACTION_NOTIFICATION_RECEIVED.
 */
package cn.jpush.android.api;

import android.content.Context;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class JPushInterface {
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";
    public static final String EXTRA_NOTIFICATION_TITLE = "cn.jpush.android.NOTIFICATION_CONTENT_TITLE";
    public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

    /** Result code for tags set while the push service is stopped or not initialised. */
    public static final int ERROR_NOT_RUNNING = 6001;

    private static boolean running;
    private static final Set<String> tags = new HashSet<>();

    /**
     * Ignores its argument in this stub, while the real SDK turns its debug logging on or off.
     */
    public static void setDebugMode(boolean debug) {
    }

    public static synchronized void init(Context context) {
        running = true;
    }

    public static synchronized void resumePush(Context context) {
        running = true;
    }

    public static synchronized void stopPush(Context context) {
        running = false;
    }

    public static synchronized Set<String> getTags() {
        return Collections.unmodifiableSet(new HashSet<>(tags));
    }

    /**
     * Calls back at once on the caller's thread, whereas the real SDK reports the result later,
     * once its server answers.
     */
    public static void setTags(Context context, Set<String> tagSet, TagAliasCallback callback) {
        int result;
        synchronized (JPushInterface.class) {
            result = running ? 0 : ERROR_NOT_RUNNING;
            if (running) {
                tags.clear();
                tags.addAll(tagSet);
            }
        }
        if (callback != null)
            callback.gotResult(result, null, tagSet);
    }
}
