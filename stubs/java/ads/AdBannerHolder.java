// Stand-in for the ad SDK's banner holder: what an ad banner view does.
// No ad service runs here.
package ads;

import android.app.Activity;

public interface AdBannerHolder {
	void setAlignment(int alignment);

	void setHasTopMargin(boolean hasTopMargin);

	void setHasBottomMargin(boolean hasBottomMargin);

	void setActivity(Activity activity);

	void setAdPublisher(AdPublisher publisher);

	void startBanner();

	void stopBanner();

	void pauseBanner();

	void resumeBanner();

	void releaseBanner();

	void updateBannerInsets(int left, int top, int right, int bottom);

	default void show() {
	}
}
