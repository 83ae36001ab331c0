// Stand-in for the ad SDK's privacy (consent) setup. With no ad service there is nothing to set.
package ads;

import android.app.Activity;

public final class AdMobPrivacy {
	public static void configure(Activity activity) {
	}
}
