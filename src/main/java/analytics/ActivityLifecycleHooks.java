/*
 * Static hooks for activity creation and start; both bodies are empty, so calls do nothing.
 */
package analytics;

import android.app.Activity;
import android.os.Bundle;

public final class ActivityLifecycleHooks {
  public static void onCreate(Activity activity, Bundle bundle) {
  }

  public static void onStart(Activity activity) {
  }
}
