package app.diagnostics;

public class EventLogger {

    /**
     * The body is empty, so calls have no effect.
     */
    public static void logEvent(boolean isPremium, String type) {
    }

}
