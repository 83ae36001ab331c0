package jp.ne.cytemex.ibispaintx.app.launch;

import android.app.Activity;
import android.os.Bundle;

import jp.ne.cytemex.ibispaintx.app.IbisPaintApplication;

/**
 * Keeps, across the re-creation of a launch screen, whether it has started the application: the
 * launch screen is then the initial screen the application has displayed.
 */
public class LaunchStateHelper {
    private boolean started = false;

    public LaunchStateHelper(Activity activity) {
    }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            restoreInstanceState(savedInstanceState);
        }
    }

    /**
     * Marks the launch screen as the displayed initial screen, once.
     */
    public void start() {
        if (started) {
            return;
        }
        started = true;
        IbisPaintApplication.getApplication().setDisplayedInitialScreen(true);
    }

    public void saveInstanceState(Bundle outState) {
        outState.putBoolean("LAUNCH_STATE_STARTED", started);
    }

    public void restoreInstanceState(Bundle savedInstanceState) {
        started = savedInstanceState.getBoolean("LAUNCH_STATE_STARTED", started);
    }
}
