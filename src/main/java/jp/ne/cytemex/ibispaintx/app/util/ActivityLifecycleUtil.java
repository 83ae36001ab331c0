package jp.ne.cytemex.ibispaintx.app.util;

import android.app.Activity;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Tracks, per activity, whether its instance state has been saved (ApplicationUtil.onActivity*
 * feed it), so that back presses are not handled after onSaveInstanceState.
 */
public final class ActivityLifecycleUtil
{
	/** Activities whose state has been saved and that have not been resumed since. */
	private static final Set<Activity> stateSavedActivities = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>()));

	static void setStateSaved(Activity activity, boolean saved)
	{
		if (saved) {
			stateSavedActivities.add(activity);
		} else {
			stateSavedActivities.remove(activity);
		}
	}

	/**
	 * Called from onResume: the activity's state is live again.
	 * @param activity the activity
	 */
	public static void onActivityResume(Activity activity)
	{
		setStateSaved(activity, false);
	}

	/**
	 * Returns whether finish() may run: not while the activity is already finishing.
	 * @param activity the activity
	 * @return true if it may finish
	 */
	public static boolean canFinish(Activity activity)
	{
		return !activity.isFinishing();
	}

	/**
	 * Returns whether a back press may be handled: not after the state has been saved.
	 * @param activity the activity
	 * @return true if it may be handled
	 */
	public static boolean canHandleBackPressed(Activity activity)
	{
		return !stateSavedActivities.contains(activity);
	}
}
