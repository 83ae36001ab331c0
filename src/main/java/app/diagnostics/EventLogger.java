package app.diagnostics;

public class EventLogger {

    /**
     * An assertion: logs message as an error when condition is false.
     */
    public static void logEvent(boolean condition, String message) {
        if (!condition) {
            DebugLog.logError("EventLogger", message);
        }
    }

}
