package window;

import android.app.Activity;

import jp.ne.cytemex.ibispaint.app.R;

/**
 * Prepares an activity's window before its views are made.
 */
public final class LegacyWindowHelper {
    /** Sets the app's theme; called before super.onCreate, so it precedes view inflation. */
    public static void configure(Activity activity) {
        activity.setTheme(R.style.GlapeTheme);
    }
}
