/*
 * Connects a RewardManager to native code. As a listener, it refreshes a cached mode ordinal and
 * availability flag, then forwards each manager event to a matching native method. Requests that
 * change the manager (settings, loading, watching) are posted through Callback.runOnUIThread,
 * while queries call the manager or read the cache on the caller's thread. initialize stores the
 * callback and registers this object with native code, terminate unregisters it, and
 * setRewardManager moves listener registration between managers; native exceptions are logged and
 * passed to the callback when one is set.
 */
package jp.ne.cytemex.ibispaintx.app.jni;

import reward.RewardManager;
import reward.RewardManagerListener;
import reward.RewardMode;

import app.diagnostics.DebugLog;
import app.diagnostics.NativeLoader;

public class RewardManagerAdapter implements RewardManagerListener {
	static {
		NativeLoader.loadLibrary();
	}

	public interface Callback {
		public void runOnUIThread(Runnable runnable);

		public void catchNativeException(NativeException e);
	}

	private RewardManager rewardManager = null;
	private Callback callback = null;
	/**
	 * Ordinal of the current RewardMode, which is what crosses to native code; it and
	 * rewardAvailable are written only by updateRewardState.
	 */
	private int rewardMode;
	private boolean rewardAvailable;

	public RewardManagerAdapter() {
		// rewardManager is still null here, so the cache starts as the DEFAULT ordinal and false.
		updateRewardState();
	}

	/**
	 * Handle a native exception.
	 *
	 * @param e A native exception
	 */
	private void notifyNativeException(NativeException e) {
		if(e == null) return;

		DebugLog.logErrorThrowable("RewardManagerAdapter", "A native exception occurred.", e);
		Callback _callback = callback;
		if(_callback != null) _callback.catchNativeException(e);
	}

	/**
	 * Update the state values.
	 */
	private void updateRewardState() {
		if(rewardManager != null) {
			// An ordinal depends on the enum's declaration order, so reordering RewardMode changes
			// the numbers native code receives.
			rewardMode = rewardManager.getRewardMode().ordinal();
			rewardAvailable = rewardManager.isRewardAvailable();
		} else {
			rewardMode = RewardMode.DEFAULT.ordinal();
			rewardAvailable = false;
		}
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	/**
	 * Set reward settings on the UI thread.
	 *
	 * @param settings Setting values
	 * @see RewardManager#setRewardMode
	 * @see RewardManager#notifyRewardSettingsChanged
	 */
	public void setRewardSettings(String settings) {
		Callback _callback = callback;
		if(_callback == null) {
			DebugLog.logWarning("RewardManagerAdapter", "setRewardSettings: callback is not set.");
			return;
		}

		_callback.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				// The manager is read when the runnable runs, not when it is posted, so a manager
				// set in between is the one used.
				RewardManager _rewardManager = rewardManager;
				if(_rewardManager == null) {
					DebugLog.logWarning("RewardManagerAdapter", "setRewardSettings: An instance of RewardManager class is not set.");
					return;
				}

				boolean didNotifySettingsChanged = false;
				// A null or empty string does nothing at all, not even a settings-changed
				// notification.
				if(settings != null && settings.length() > 0) {
					didNotifySettingsChanged = true;
				}

				if(didNotifySettingsChanged) {
					RewardMode mode = null;
					try {
						// The text must be a plain decimal integer, e.g. "2" gives fromValue(2);
						// text such as "2.0" throws, is logged, and leaves mode null.
						mode = RewardMode.fromValue(Integer.valueOf(settings));
					} catch(NumberFormatException e) {
						DebugLog.logErrorThrowable("RewardManagerAdapter", "setRewardSettings: Invalid mode value.", e);
					}

					if(mode != null) {
						_rewardManager.setRewardMode(mode);
					}

					// Reached even when parsing failed, so the manager is notified without a mode
					// change.
					_rewardManager.notifyRewardSettingsChanged();
				}
			}
		});
	}

	/**
	 * Get the current reward mode.
	 *
	 * @return A reward mode
	 */
	public synchronized int getRewardModeValue() {
		return rewardMode;
	}

	/**
	 * Initialize.
	 */
	public void initialize(Callback callback) {
		this.callback = callback;

		try {
			// Native code keeps this reference for its calls back into the adapter; terminate
			// clears it by passing null.
			setAdapterInstanceNative(this);
		} catch(NativeException e) {
			notifyNativeException(e);
		}
	}

	/**
	 * Detach this adapter from the C++ code.
	 */
	public void terminate() {
		try {
			setAdapterInstanceNative(null);
		} catch(NativeException e) {
			notifyNativeException(e);
		}

		// Cleared only after detaching, so an exception thrown while detaching can still reach the
		// callback.
		callback = null;
	}

	public boolean isInternetAvailable() {
		RewardManager _rewardManager = rewardManager;
		if(_rewardManager == null) {
			DebugLog.logError("RewardManagerAdapter", "isInternetAvailable: An instance of RewardManager class is not set.");
			return false;
		}

		// Unlike loading or watching, queries are not posted and run on the caller's thread.
		return _rewardManager.isInternetAvailable();
	}

	/**
	 * Load a reward movie on the UI thread.
	 */
	public void loadRewardMovie() {
		Callback _callback = callback;
		if(_callback == null) {
			DebugLog.logWarning("RewardManagerAdapter", "loadRewardMovie: callback is not set.");
			return;
		}

		_callback.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				RewardManager _rewardManager = rewardManager;
				if(_rewardManager == null) {
					DebugLog.logError("RewardManagerAdapter", "loadRewardMovie: An instance of RewardManager class is not set.");
					return;
				}

				_rewardManager.loadRewardMovie();
			}
		});
	}

	/**
	 * Watch a video on the UI thread.
	 */
	public void watchVideo() {
		Callback _callback = callback;
		if(_callback == null) {
			DebugLog.logWarning("RewardManagerAdapter", "watchVideo: callback is not set.");
			return;
		}

		_callback.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				RewardManager _rewardManager = rewardManager;
				if(_rewardManager == null) {
					DebugLog.logError("RewardManagerAdapter", "watchVideo: An instance of RewardManager class is not set.");
					return;
				}

				_rewardManager.watchVideo();
			}
		});
	}

	public void onRewardManagerFailedWatchVideo() {
		// Refreshing before the native call lets native code that queries getRewardModeValue or
		// isRewardAvailable during the event see the new values.
		updateRewardState();

		try {
			onRewardManagerFailedWatchVideoNative();
		} catch(NativeException e) {
			notifyNativeException(e);
		}
	}

	public void onRewardManagerVideoNotAvailable() {
		updateRewardState();

		try {
			onRewardManagerVideoNotAvailableNative();
		} catch(NativeException e) {
			notifyNativeException(e);
		}
	}

	public void onRewardManagerNeedUpdateUnlockState() {
		updateRewardState();

		try {
			onRewardManagerNeedUpdateUnlockStateNative();
		} catch(NativeException e) {
			notifyNativeException(e);
		}
	}

	public void onRewardManagerRewardModeChanged(RewardMode from, RewardMode to) {
		// A null mode drops the event entirely: neither the cache nor native code is updated.
		if(from == null || to == null) return;

		updateRewardState();

		try {
			onRewardManagerRewardModeChangedNative(from.ordinal(), to.ordinal());
		} catch(NativeException e) {
			notifyNativeException(e);
		}
	}

	public void onRewardManagerFetchCompleted() {
		updateRewardState();

		try {
			onRewardManagerFetchCompletedNative();
		} catch(NativeException e) {
			notifyNativeException(e);
		}
	}

	public boolean isRewardAvailable() {
		return rewardAvailable;
	}

	public boolean checkLastUnlockedRewardItem() {
		RewardManager _rewardManager = rewardManager;
		if(_rewardManager == null) {
			DebugLog.logError("RewardManagerAdapter", "checkLastUnlockedRewardItem: An instance of RewardManager class is not set.");
			return false;
		}

		return  _rewardManager.hasLastUnlockedRewardItem();
	}

	/**
	 * Static, so no callback is reachable; a native exception is only logged and reported as
	 * false.
	 */
	public static boolean updateTimedReward() {
		try {
			return updateTimedRewardNative();
		} catch(NativeException e) {
			DebugLog.logErrorThrowable("RewardManagerAdapter", "A native exception occurred.", e);
			return false;
		}
	}

	public static native boolean updateTimedRewardNative() throws NativeException;

	private native void setAdapterInstanceNative(RewardManagerAdapter adapter) throws NativeException;

	private native void onRewardManagerFailedWatchVideoNative() throws NativeException;

	private native void onRewardManagerVideoNotAvailableNative() throws NativeException;

	private native void onRewardManagerNeedUpdateUnlockStateNative() throws NativeException;

	private native void onRewardManagerRewardModeChangedNative(int from, int to) throws NativeException;

	private native void onRewardManagerFetchCompletedNative() throws NativeException;

	/**
	 * Synchronized together with getRewardModeValue, so a reader never sees the mode while the
	 * managers are being swapped.
	 */
	public synchronized void setRewardManager(RewardManager rewardManager) {
		// Setting the same manager again is a no-op, which keeps this adapter from being added as
		// a listener twice.
		if(this.rewardManager == rewardManager) return;

		RewardManager oldManager = this.rewardManager;
		if(oldManager != null) {
			// The previous manager stops delivering events here before the new one is registered.
			oldManager.removeListener(this);
		}

		this.rewardManager = rewardManager;

		if(rewardManager != null) {
			rewardManager.addListener(this);
		}

		// With a null manager this resets the cache to the DEFAULT ordinal and false.
		updateRewardState();
	}
}
