/*
 * Wraps android.util.Log at debug, error, info and warning levels, each with and without a
 * Throwable. Every method calls ApplicationUtil.isDebug on each call and writes nothing when it is
 * false, so all these logs, errors included, are silent outside debug mode.
 */
package app.diagnostics;

import android.util.Log;

import jp.ne.cytemex.ibispaintx.app.util.ApplicationUtil;

public final class DebugLog {

    /**
     * Returns 0 when logging is suppressed, otherwise the byte count that android.util.Log
     * returns. Every other method here follows the same pattern.
     */
    public static int logDebug(String tag, String message) {
        if (!ApplicationUtil.isDebug()) {
            return 0;
        }
        return Log.d(tag, message);
    }

    public static int logDebugThrowable(String tag, String message, Throwable throwable) {
        if (!ApplicationUtil.isDebug()) {
            return 0;
        }
        return Log.d(tag, message, throwable);
    }

    public static int logError(String tag, String message) {
        if (!ApplicationUtil.isDebug()) {
            return 0;
        }
        return Log.e(tag, message);
    }

    public static int logErrorThrowable(String tag, String message, Throwable throwable) {
        if (!ApplicationUtil.isDebug()) {
            return 0;
        }
        return Log.e(tag, message, throwable);
    }

    public static int logInfo(String tag, String message) {
        if (!ApplicationUtil.isDebug()) {
            return 0;
        }
        return Log.i(tag, message);
    }

    public static int logInfoThrowable(String tag, String message, Throwable throwable) {
        if (!ApplicationUtil.isDebug()) {
            return 0;
        }
        return Log.i(tag, message, throwable);
    }

    public static int logWarning(String tag, String message) {
        if (!ApplicationUtil.isDebug()) {
            return 0;
        }
        return Log.w(tag, message);
    }

    public static int logWarningThrowable(String tag, String message, Throwable throwable) {
        if (!ApplicationUtil.isDebug()) {
            return 0;
        }
        return Log.w(tag, message, throwable);
    }
}
