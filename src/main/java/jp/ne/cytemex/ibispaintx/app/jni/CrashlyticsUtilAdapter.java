package jp.ne.cytemex.ibispaintx.app.jni;

import app.diagnostics.CrashReporter;
import app.diagnostics.NativeLoader;

/** This class defines a static method for logging crash reports. */
public class CrashlyticsUtilAdapter {
    static {
        // Loads the native library when the class is first used, before native callers reach it.
        NativeLoader.loadLibrary();
    }

    /**
     * Logs a crash report.
     * @param message The message of a crash report.
     */
    public static void logCrashReport(String message){
        // A null message is dropped without logging.
        if (message == null) {
            return;
        }
        CrashReporter.logMessage(message);
    }
}
