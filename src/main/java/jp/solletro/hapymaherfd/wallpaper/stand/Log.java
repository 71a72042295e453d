/*
 * Forwards debug and error messages to Android's log only when the static flag is set, so
 * non-debuggable builds log nothing.
 */
package jp.solletro.hapymaherfd.wallpaper.stand;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class Log {
    /**
     * Starts false, so messages are dropped until setDebugale runs.
     */
    static boolean debugable = false;

    static void setDebugale(Context context) {
        debugable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    static void d(String tag, String msg) {
        if (debugable) {
            android.util.Log.d(tag, msg);
        }
    }

    static void e(String tag, String msg) {
        if (debugable) {
            android.util.Log.e(tag, msg);
        }
    }
}
