// Stand-in for the push SDK's JPushInterface, written for this project. The real push service
// cannot be used here, so nothing is registered remotely: init only marks the stand-in as
// started, and setAliasAndTags keeps the alias and tags in memory and reports success
// (code 0) through the callback on the main thread.
package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class JPushInterface {
    private static final String TAG = "JPushInterface";

    private static boolean debugMode;
    private static boolean initialized;
    private static String alias;
    private static Set<String> tags;

    private JPushInterface() {
    }

    /** Turns the stand-in's debug logging on or off. */
    public static synchronized void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /** Marks the push stand-in as started; no connection is made. */
    public static synchronized void init(Context context) {
        initialized = true;
        if (debugMode) {
            Log.d(TAG, "init: local stand-in, no push service is contacted");
        }
    }

    /**
     * Remembers alias and tags (null leaves that value unchanged) and then calls
     * callback.gotResult(0, alias, tags) on the main thread.
     */
    public static void setAliasAndTags(Context context, final String alias, final Set<String> tags,
                                       final TagAliasCallback callback) {
        synchronized (JPushInterface.class) {
            if (alias != null) {
                JPushInterface.alias = alias;
            }
            if (tags != null) {
                JPushInterface.tags = Collections.unmodifiableSet(new LinkedHashSet<String>(tags));
            }
            Log.i(TAG, "setAliasAndTags: alias=" + JPushInterface.alias + " tags=" + JPushInterface.tags
                    + (initialized ? "" : " (init not called)"));
        }
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.gotResult(0, alias, tags);
                }
            });
        }
    }
}
