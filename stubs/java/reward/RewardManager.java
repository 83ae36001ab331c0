// Stand-in for the reward-ad SDK's manager. No reward video service runs: no video is ever
// available, so every load or watch request ends in onRewardManagerVideoNotAvailable.
package reward;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class RewardManager {
	private final Activity activity;
	private final List<RewardManagerListener> listeners = new ArrayList<>();
	private RewardMode rewardMode = RewardMode.DEFAULT;

	public RewardManager(Activity activity) {
		this.activity = activity;
	}

	public void addListener(RewardManagerListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(RewardManagerListener listener) {
		listeners.remove(listener);
	}

	public RewardMode getRewardMode() {
		return rewardMode;
	}

	public void setRewardMode(RewardMode mode) {
		RewardMode old = rewardMode;
		rewardMode = mode;
		if (old != mode) {
			for (RewardManagerListener listener : new ArrayList<>(listeners)) {
				listener.onRewardManagerRewardModeChanged(old, mode);
			}
		}
	}

	public void notifyRewardSettingsChanged() {
	}

	public boolean isRewardAvailable() {
		return false;
	}

	public boolean isInternetAvailable() {
		NetworkInfo info = activity.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
		return (info != null) && info.isConnected();
	}

	public boolean hasLastUnlockedRewardItem() {
		return false;
	}

	public boolean isPlayingMovie() {
		return false;
	}

	public void loadRewardMovie() {
		notifyVideoNotAvailable();
	}

	public void watchVideo() {
		notifyVideoNotAvailable();
	}

	private void notifyVideoNotAvailable() {
		for (RewardManagerListener listener : new ArrayList<>(listeners)) {
			listener.onRewardManagerVideoNotAvailable();
		}
	}

	public void setHasPurchasedItems(boolean hasPurchasedItems) {
	}

	public void start() {
	}

	public void release() {
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void restoreState(Bundle savedInstanceState) {
	}

	public void saveState(Bundle outState) {
	}

	public void onStart() {
	}

	public void onRestart() {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onStop() {
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
