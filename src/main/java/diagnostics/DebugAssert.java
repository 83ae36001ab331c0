package diagnostics;

import app.diagnostics.DebugLog;

/**
 * Checks a condition that should hold. A failed check is logged as an error and does not throw.
 */
public final class DebugAssert {
	public static void check(boolean condition, String message) {
		if (!condition) {
			DebugLog.logError("DebugAssert", message);
		}
	}
}
