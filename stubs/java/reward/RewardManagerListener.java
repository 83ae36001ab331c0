// Stand-in for the reward-ad SDK's listener of reward events.
package reward;

public interface RewardManagerListener {
	void onRewardManagerFailedWatchVideo();

	void onRewardManagerVideoNotAvailable();

	void onRewardManagerNeedUpdateUnlockState();

	void onRewardManagerRewardModeChanged(RewardMode from, RewardMode to);

	void onRewardManagerFetchCompleted();
}
