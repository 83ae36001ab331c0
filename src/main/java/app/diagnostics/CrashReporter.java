/*
 * Forwards log lines, exceptions, custom keys and a user id to Firebase Crashlytics. Every method
 * except enableCollection first checks isInitialized. When Crashlytics is unavailable, it writes a
 * debug-only warning through DebugLog and drops the call instead of throwing. enableCollection
 * turns collection on without that check.
 */
package app.diagnostics;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public final class CrashReporter {
    public static void logMessage(String message) {
        if(!isInitialized()) {
            DebugLog.logWarning("CrashlyticsUtil", "log: Fabric/Crashlytics has not been initialized yet.");
            return;
        }
        // A null message is ignored only after the initialization check, so an uninitialized state
        // still produces the warning.
        if(message == null) return;
        // Each line becomes its own Crashlytics log entry, so "a\nb" yields two entries. A
        // trailing newline adds no empty entry, because split drops trailing empty strings.
        String[] lines = message.split("\n");
        for(int i = 0; i < lines.length; i++) {
            FirebaseCrashlytics.getInstance().log(lines[i]);
        }
    }


    public static void logException(Throwable e) {
        if(!isInitialized()) {
            DebugLog.logWarning("CrashlyticsUtil", "logException: Fabric/Crashlytics has not been initialized yet.");
            return;
        }
        FirebaseCrashlytics.getInstance().recordException(e);
    }

    public static void setBoolean(String key, boolean value) {
        if(!isInitialized()) {
            DebugLog.logWarning("CrashlyticsUtil", "setBool: Fabric/Crashlytics has not been initialized yet.");
            return;
        }
        FirebaseCrashlytics.getInstance().setCustomKey(key,value);
    }

    public static void setString(String key, String value) {
        if(!isInitialized()) {
            DebugLog.logWarning("CrashlyticsUtil", "setString: Fabric/Crashlytics has not been initialized yet.");
            return;
        }
        FirebaseCrashlytics.getInstance().setCustomKey(key,value);
    }

    public static void setUserIdentifier(String identifier) {
        if(!isInitialized()) {
            DebugLog.logWarning("CrashlyticsUtil", "setUserIdentifier: Fabric/Crashlytics has not been initialized yet.");
            return;
        }
        FirebaseCrashlytics.getInstance().setUserId(identifier);
    }


    public static void enableCollection(Context context){
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
    }

    /**
     * getInstance throws IllegalStateException when the default FirebaseApp is not initialized.
     * This method turns that exception, or a null result, into false.
     */
    public static boolean isInitialized() {
        try {
            if(FirebaseCrashlytics.getInstance() == null)
                return false;
            return true;
        } catch (IllegalStateException | NullPointerException ignore) {
            return false;
        }
    }
}
