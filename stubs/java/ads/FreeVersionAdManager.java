// Stand-in for the free edition's ad manager. No ad service runs; it only records that it started.
package ads;

import android.app.Activity;

public class FreeVersionAdManager {
	private boolean started;

	public boolean isStarted() {
		return started;
	}

	public void start(Activity activity) {
		started = true;
	}

	public void onIntervalElapsed() {
	}

	public void onActivityDestroyed(Activity activity) {
	}
}
