/*
 * Lets native code create and drive banner ad views inside a FrameLayout, identifying each view by
 * an integer id that it hands back. Most per-view operations are wrapped in Runnables and run on
 * the UI thread, either inline or through the Callback. They read and change the SparseArray of
 * AdBannerViewInformation under a lock on that array. Each view keeps what was requested (start,
 * resume) apart from what was actually done. The activity lifecycle methods start, resume, pause
 * and stop views, so a view runs only while it is requested and the activity is in the matching
 * state. initialize sets the callback and creates the native peer, and terminate releases it.
 */
package jp.ne.cytemex.ibispaintx.app.jni;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import app.diagnostics.DebugLog;
import app.diagnostics.NativeLoader;

import jp.ne.cytemex.ibispaintx.app.advertisement.AdBannerHolderView;
import jp.ne.cytemex.ibispaintx.app.util.ApplicationUtil;

import ads.AdBannerHolder;
import ads.AdPublisher;

public class AdBannerViewAdapter {
    private Context context;
    private Callback callback;
    private Activity activity;
    private FrameLayout containerLayout;

    /**
     * Address of the native peer returned by createInstanceNative. 0 means there is none, and
     * terminate resets it to 0 after destroying the peer.
     */
    private long nativeInstance;
    /**
     * Next id to hand out. Ids start at 0, grow by one per createAdView call and are not reused
     * after a view is destroyed.
     */
    private int adViewCounter;
    /**
     * Per-view state keyed by id. Every read and write of it in this class synchronizes on this
     * object.
     */
    private SparseArray<AdBannerViewInformation> adViewInformations;
    /**
     * These mirror the host activity's lifecycle. They decide whether requested starts and resumes
     * may run now or must wait for onActivityStart or onActivityResume.
     */
    private boolean activityStarted, activityResumed;

    static {
        // Loads the native library before any native method of this class can be called.
        NativeLoader.loadLibrary();
    }

    public AdBannerViewAdapter(Context context) {
        this.context = context;
        this.callback = null;
        this.activity = null;
        this.containerLayout = null;
        this.nativeInstance = 0;
        this.adViewCounter = 0;
        this.adViewInformations = new SparseArray<>();
        this.activityStarted = false;
        this.activityResumed = false;
    }

    /**
     * Returns {width, height} from AdBannerHolderView.getAdSize. Returns null when the value maps
     * to no publisher or to None, or when the size lookup itself returns null.
     */
    public static int[] getBannerSize(int adPublisherValue, boolean withTopMargin, boolean withBottomMargin) {
        AdPublisher publisher = AdPublisher.fromValue(adPublisherValue);
        if (publisher == null || publisher == AdPublisher.None) {
            return null;
        }
        Point size = AdBannerHolderView.getAdSize(publisher, withTopMargin, withBottomMargin);
        return size == null ? null : new int[] { size.x, size.y };
    }

    /**
     * Null is ignored. Otherwise the exception is logged and, if a callback is set, forwarded to
     * it.
     */
    private void reportNativeException(NativeException e) {
        if (e == null) {
            return;
        }
        DebugLog.logErrorThrowable("AdBannerViewAdapter", "catchNativeException: A native exception occurred.", e);
        if (callback != null) {
            callback.catchNativeException(e);
        }
    }

    /**
     * Only the actual state is cleared. isResumeRequested stays set, so resumeAdViews can resume
     * the same views when the activity resumes.
     */
    private void pauseResumedAdViews() {
        synchronized (adViewInformations) {
            int adViewCount = adViewInformations.size();
            for (int i = 0; i < adViewCount; ++i) {
                AdBannerViewInformation info = adViewInformations.get(adViewInformations.keyAt(i));
                if (info.isResumed) {
                    if (info.adView != null) {
                        info.adView.pauseBanner();
                    }
                    info.isResumed = false;
                }
            }
        }
    }

    /**
     * Resumes only views that asked for it and are not already resumed. It does not check
     * isStarted, so callers start views first, as onActivityResume does.
     */
    private void resumeAdViews() {
        synchronized (adViewInformations) {
            int adViewCount = adViewInformations.size();
            for (int i = 0; i < adViewCount; ++i) {
                AdBannerViewInformation info = adViewInformations.get(adViewInformations.keyAt(i));
                if (info.isResumeRequested && !info.isResumed) {
                    if (info.adView != null) {
                        info.adView.resumeBanner();
                    }
                    info.isResumed = true;
                }
            }
        }
    }

    /**
     * Runs the task inline when already on the UI thread. From any other thread it needs the
     * callback; without one, the task is logged and dropped, so the requested change never
     * happens.
     */
    private void postToUiThread(Runnable task) {
        if (ApplicationUtil.isUIThread()) {
            task.run();
        } else if (callback != null) {
            callback.runOnUIThread(task);
        } else {
            DebugLog.logError("AdBannerViewAdapter", "runOnUiThread: callback is not set.");
        }
    }

    /**
     * Leaves isStartRequested as it is and marks requested views as started, so repeated calls do
     * not start a view twice.
     */
    private void startRequestedAdViews() {
        synchronized (adViewInformations) {
            int adViewCount = adViewInformations.size();
            for (int i = 0; i < adViewCount; ++i) {
                AdBannerViewInformation info = adViewInformations.get(adViewInformations.keyAt(i));
                if (info.isStartRequested && !info.isStarted) {
                    if (info.adView != null) {
                        info.adView.startBanner();
                    }
                    info.isStarted = true;
                }
            }
        }
    }

    /**
     * isStartRequested is untouched, which lets startRequestedAdViews restart the same views on
     * the next activity start.
     */
    private void stopStartedAdViews() {
        synchronized (adViewInformations) {
            int adViewCount = adViewInformations.size();
            for (int i = 0; i < adViewCount; ++i) {
                AdBannerViewInformation info = adViewInformations.get(adViewInformations.keyAt(i));
                if (info.isStarted) {
                    if (info.adView != null) {
                        info.adView.stopBanner();
                    }
                    info.isStarted = false;
                }
            }
        }
    }

    /**
     * Returns the new id at once, while the view itself is built later on the UI thread. If no
     * context is available there, no entry is stored and later calls with this id only log a
     * warning. The new view is not started or resumed until startAdView or resumeAdView asks for
     * it.
     */
    public int createAdView(int x, int y, int width, int height, int publisherValue, int alignmentValue, boolean withTopMargin, boolean withBottomMargin,
                            boolean isVisible, float alpha, int backgroundColorABGR) {
        // The id is taken on the calling thread so it can be returned before the Runnable runs.
        final int viewId = adViewCounter++;
        postToUiThread(new Runnable() {
            @Override
            public void run() {
                AdBannerViewInformation info = new AdBannerViewInformation();

                // Prefers the container's context and falls back to the one given to the
                // constructor, which terminate clears.
                Context ctx = context;
                if (containerLayout != null) {
                    ctx = containerLayout.getContext();

                }
                if (ctx == null) {
                    DebugLog.logWarning("AdBannerViewAdapter", "createAdView: Context is null.");
                    return;
                }
                info.viewId = viewId;
                AdBannerHolderView newView = new AdBannerHolderView(ctx);
                newView.setActivity(activity);
                newView.setAdPublisher(AdPublisher.fromValue(publisherValue));
                newView.setAlignment(getAlignmentValue(alignmentValue));
                newView.setHasTopMargin(withTopMargin);
                newView.setHasBottomMargin(withBottomMargin);
                newView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
                newView.setAlpha(alpha);
                // The caller's ABGR value passes through NativeLoader.reverseBytes before reaching
                // View.setBackgroundColor, which takes an Android color int.
                newView.setBackgroundColor(NativeLoader.reverseBytes(backgroundColorABGR));
                info.adView = newView;
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
                info.adViewLayoutParams = layoutParams;
                // x and y become the left and top margins of a top-left-gravity child, so they are
                // offsets from the container's top-left corner. setPosition later edits these same
                // margins.
                layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
                layoutParams.setMargins(x, y, 0, 0);
                synchronized (adViewInformations) {
                    // Without a container the view is only stored; setViewFrameLayout adds it once
                    // a container is set.
                    adViewInformations.put(viewId, info);

                    if (containerLayout != null) {
                        containerLayout.addView(newView, info.adViewLayoutParams);
                        containerLayout.requestLayout();
                    }
                }
            }
        });
        return viewId;
    }

    public void destroyAdView(int adViewId) {
        postToUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (adViewInformations) {
                    AdBannerViewInformation info = adViewInformations.get(adViewId);
                    if (info == null) {
                        DebugLog.logWarning("AdBannerViewAdapter", "destroyAdView: There is no such ad view: " + adViewId);
                        return;
                    }
                    // The entry is removed from the map before the view is detached, so later
                    // calls with this id find nothing and only log.
                    adViewInformations.remove(adViewId);

                    if (containerLayout != null && info.adView != null) {
                        containerLayout.removeView((View) info.adView);
                    }
                    info.adView = null;
                    info.adViewLayoutParams = null;

                    if (containerLayout != null) {
                        containerLayout.requestLayout();
                    }
                }
            }
        });
    }

    /**
     * The callback is stored first so that a failure in createInstanceNative can be reported
     * through it.
     */
    public void initialize(Callback callback) {
        this.callback = callback;
        try {
            this.nativeInstance = createInstanceNative();
        } catch (NativeException e) {
            reportNativeException(e);
        }
    }

    public void onActivityCreate(Bundle bundle) {
    }

    public void onActivityDestroy() {
        // Also clears the activity held by every existing ad view.
        setActivity(null);
    }

    public void onActivityPause() {
        if (activityResumed) {
            activityResumed = false;
            pauseResumedAdViews();
        }
    }

    /**
     * Starts before resuming, because resumeAdViews relies on views already being started. A
     * resume without a prior onActivityStart still starts the requested views.
     */
    public void onActivityResume() {
        if (!activityStarted) {
            activityStarted = true;
            startRequestedAdViews();
        }
        if (!activityResumed) {
            activityResumed = true;
            resumeAdViews();
        }
    }

    public void onActivityRestart() {
    }

    public void onActivityRestoreInstanceState(Bundle bundle) {
    }

    public void onActivitySaveInstanceState(Bundle bundle) {
    }

    public void onActivityStart() {
        if (!activityStarted) {
            activityStarted = true;
            startRequestedAdViews();
        }
    }

    /**
     * Pauses before stopping, the reverse order of onActivityResume.
     */
    public void onActivityStop() {
        if (activityResumed) {
            activityResumed = false;
            pauseResumedAdViews();
        }
        if (activityStarted) {
            activityStarted = false;
            stopStartedAdViews();
        }
    }

    /**
     * Clearing isResumeRequested keeps the view paused even after the next onActivityResume, and
     * the view stays started.
     */
    public void pauseAdView(int adViewId) {
        postToUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (adViewInformations) {
                    AdBannerViewInformation info = adViewInformations.get(adViewId);
                    if (info == null) {
                        DebugLog.logWarning("AdBannerViewAdapter", "pauseAdView: There is no such ad view: " + adViewId);
                        return;
                    }
                    info.isResumeRequested = false;
                    if (info.isResumed) {
                        if (info.adView != null) {
                            info.adView.pauseBanner();
                        }
                        info.isResumed = false;
                    }
                }
            }
        });
    }

    /**
     * A resume request also counts as a start request. For example, with the activity started but
     * not resumed, the view is started now and its resume waits for onActivityResume.
     */
    public void resumeAdView(int adViewId) {
        postToUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (adViewInformations) {
                    AdBannerViewInformation info = adViewInformations.get(adViewId);
                    if (info == null) {
                        DebugLog.logWarning("AdBannerViewAdapter", "resumeAdView: There is no such ad view: " + adViewId);
                        return;
                    }
                    info.isStartRequested = true;
                    if (!info.isStarted && activityStarted) {
                        if (info.adView != null) {
                            info.adView.startBanner();
                        }
                        info.isStarted = true;
                    }
                    info.isResumeRequested = true;
                    if (!info.isResumed && activityResumed) {
                        if (info.adView != null) {
                            info.adView.resumeBanner();
                        }
                        info.isResumed = true;
                    }
                }
            }
        });
    }

    /**
     * Runs on the caller's thread rather than being posted. Views created later receive the
     * activity in createAdView.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
        synchronized (adViewInformations) {
            int adViewCount = adViewInformations.size();
            for (int i = 0; i < adViewCount; ++i) {
                AdBannerViewInformation info = adViewInformations.get(adViewInformations.keyAt(i));
                if (info.adView != null) {
                    info.adView.setActivity(activity);
                }
            }
        }
    }

    public void setAdPublisher(int adViewId, int publisherValue) {
        postToUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (adViewInformations) {
                    AdBannerViewInformation info = adViewInformations.get(adViewId);
                    if (info == null) {
                        DebugLog.logWarning("AdBannerViewAdapter", "setAdPublisher: There is no such ad view: " + adViewId);
                        return;
                    }
                    if (info.adView != null) {
                        info.adView.setAdPublisher(AdPublisher.fromValue(publisherValue));
                    }
                }
            }
        });
    }

    public void setAlignment(int adViewId, int alignmentValue) {
        postToUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (adViewInformations) {
                    AdBannerViewInformation info = adViewInformations.get(adViewId);
                    if (info == null) {
                        DebugLog.logWarning("AdBannerViewAdapter", "setAlignment: There is no such ad view: " + adViewId);
                        return;
                    }
                    if (info.adView != null) {
                        info.adView.setAlignment(getAlignmentValue(alignmentValue));
                    }
                }
            }
        });
    }

    public void setAlpha(int adViewId, float alpha) {
        postToUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (adViewInformations) {
                    AdBannerViewInformation info = adViewInformations.get(adViewId);
                    if (info == null) {
                        DebugLog.logWarning("AdBannerViewAdapter", "setAlpha: There is no such ad view: " + adViewId);
                        return;
                    }
                    if (info.adView != null) {
                        ((View) info.adView).setAlpha(alpha);
                    }
                }
            }
        });
    }

    /**
     * Uses the same ABGR conversion as createAdView.
     */
    public void setBackgroundColor(int adViewId, int backgroundColorABGR) {
        postToUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (adViewInformations) {
                    AdBannerViewInformation info = adViewInformations.get(adViewId);
                    if (info == null) {
                        DebugLog.logWarning("AdBannerViewAdapter", "setBackgroundColor: There is no such ad view: " + adViewId);
                        return;
                    }
                    if (info.adView != null) {
                        ((View) info.adView).setBackgroundColor(NativeLoader.reverseBytes(backgroundColorABGR));
                    }
                }
            }
        });
    }

    public void setMarginState(int adViewId, boolean withTopMargin, boolean withBottomMargin) {
        postToUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (adViewInformations) {
                    AdBannerViewInformation info = adViewInformations.get(adViewId);
                    if (info == null) {
                        DebugLog.logWarning("AdBannerViewAdapter", "setMarginState: There is no such ad view: " + adViewId);
                        return;
                    }
                    if (info.adView != null) {
                        info.adView.setHasTopMargin(withTopMargin);
                        info.adView.setHasBottomMargin(withBottomMargin);
                    }
                }
            }
        });
    }

    /**
     * Forwards the four values to the banner through updateBannerInsets; the view's layout margins
     * are not touched.
     */
    public void setPaddingWidth(int adViewId, int left, int top, int right, int bottom) {
        postToUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (adViewInformations) {
                    AdBannerViewInformation info = adViewInformations.get(adViewId);
                    if (info == null) {
                        DebugLog.logWarning("AdBannerViewAdapter", "setPaddingWidth: There is no such ad view: " + adViewId);
                        return;
                    }
                    if (info.adView != null) {
                        info.adView.updateBannerInsets(left, top, right, bottom);
                    }
                }
            }
        });
    }

    public void setPosition(int adViewId, int x, int y) {
        postToUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (adViewInformations) {
                    AdBannerViewInformation info = adViewInformations.get(adViewId);
                    if (info == null) {
                        DebugLog.logWarning("AdBannerViewAdapter", "setPosition: There is no such ad view: " + adViewId);
                        return;
                    }
                    // adViewLayoutParams is the object passed to addView, so changing its margins
                    // and requesting layout moves the view.
                    info.adViewLayoutParams.leftMargin = x;
                    info.adViewLayoutParams.topMargin = y;
                    if (containerLayout != null) {
                        containerLayout.requestLayout();
                    }
                }
            }
        });
    }

    public void setSize(int adViewId, int width, int height) {
        postToUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (adViewInformations) {
                    AdBannerViewInformation info = adViewInformations.get(adViewId);
                    if (info == null) {
                        DebugLog.logWarning("AdBannerViewAdapter", "setSize: There is no such ad view: " + adViewId);
                        return;
                    }
                    // Uses the same LayoutParams object as setPosition. width and height replace
                    // the values given to createAdView.
                    info.adViewLayoutParams.width = width;
                    info.adViewLayoutParams.height = height;
                    if (containerLayout != null) {
                        containerLayout.requestLayout();
                    }
                }
            }
        });
    }

    /**
     * Moves every stored view from the old container to the new one with its stored LayoutParams,
     * and passing null only detaches them. It runs on the caller's thread, not posted, and passing
     * the current container does nothing.
     */
    public void setViewFrameLayout(FrameLayout layout) {
        if (containerLayout == layout) {
            return;
        }
        if (containerLayout != null) {
            synchronized (adViewInformations) {
                int adViewCount = adViewInformations.size();
                for (int i = 0; i < adViewCount; ++i) {
                    AdBannerViewInformation info = adViewInformations.get(adViewInformations.keyAt(i));
                    containerLayout.removeView((View) info.adView);
                }
            }
        }
        containerLayout = layout;
        if (layout != null) {
            synchronized (adViewInformations) {
                int adViewCount = adViewInformations.size();
                for (int i = 0; i < adViewCount; ++i) {
                    AdBannerViewInformation info = adViewInformations.get(adViewInformations.keyAt(i));
                    layout.addView((View) info.adView, info.adViewLayoutParams);
                }
            }
        }
    }

    /**
     * Hidden views use GONE, so they take no space in the container.
     */
    public void setVisibility(int adViewId, boolean isVisible) {
        postToUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (adViewInformations) {
                    AdBannerViewInformation info = adViewInformations.get(adViewId);
                    if (info == null) {
                        DebugLog.logWarning("AdBannerViewAdapter", "setVisibility: There is no such ad view: " + adViewId);
                        return;
                    }
                    if (info.adView != null) {
                        ((View) info.adView).setVisibility(isVisible ? View.VISIBLE : View.GONE);
                    }
                }
            }
        });
    }

    public void showAdView(int adViewId) {
        postToUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (adViewInformations) {
                    AdBannerViewInformation info = adViewInformations.get(adViewId);
                    if (info == null) {
                        DebugLog.logWarning("AdBannerViewAdapter", "showAdView: There is no such ad view: " + adViewId);
                        return;
                    }
                    if (info.adView != null) {
                        info.adView.show();
                    }
                }
            }
        });
    }

    /**
     * Records the request. The banner starts now only if the activity is started; otherwise it
     * starts on the next onActivityStart or onActivityResume.
     */
    public void startAdView(int adViewId) {
        postToUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (adViewInformations) {
                    AdBannerViewInformation info = adViewInformations.get(adViewId);
                    if (info == null) {
                        DebugLog.logWarning("AdBannerViewAdapter", "startAdView: There is no such ad view: " + adViewId);
                        return;
                    }
                    info.isStartRequested = true;
                    if (!info.isStarted && activityStarted) {
                        if (info.adView != null) {
                            info.adView.startBanner();
                        }
                        info.isStarted = true;
                    }
                }
            }
        });
    }

    /**
     * Pauses before stopping and clears both requests, so lifecycle callbacks will not bring the
     * view back until startAdView or resumeAdView is called again.
     */
    public void stopAdView(int adViewId) {
        postToUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (adViewInformations) {
                    AdBannerViewInformation info = adViewInformations.get(adViewId);
                    if (info == null) {
                        DebugLog.logWarning("AdBannerViewAdapter", "stopAdView: There is no such ad view: " + adViewId);
                        return;
                    }
                    info.isResumeRequested = false;
                    if (info.isResumed) {
                        if (info.adView != null) {
                            info.adView.pauseBanner();
                        }
                        info.isResumed = false;
                    }
                    info.isStartRequested = false;
                    if (info.isStarted) {
                        if (info.adView != null) {
                            info.adView.stopBanner();
                        }
                        info.isStarted = false;
                    }
                }
            }
        });
    }

    /**
     * The finally block zeroes nativeInstance even when destruction throws, so a second terminate
     * does not destroy the peer again. Afterwards postToUiThread drops tasks from non-UI threads,
     * because the callback is gone.
     */
    public void terminate() {
        if (nativeInstance != 0) {
            try {
                destroyInstanceNative(nativeInstance);
            } catch (NativeException e) {
                reportNativeException(e);
            } finally {
                nativeInstance = 0;
            }
        }
        callback = null;
        context = null;
    }

    private native long createInstanceNative() throws NativeException;

    private native void destroyInstanceNative(long instance) throws NativeException;

    /**
     * Maps the caller's alignment code 0 to 8 to an Android Gravity; for example, 6 gives RIGHT |
     * TOP. Any other value logs a warning and falls back to CENTER.
     */
    private int getAlignmentValue(int alignmentValue) {
        switch (alignmentValue) {
            case 0:
                return Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            case 1:
                return Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            case 2:
                return Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            case 3:
                return Gravity.LEFT | Gravity.CENTER_VERTICAL;
            case 4:
                return Gravity.CENTER;
            case 5:
                return Gravity.LEFT | Gravity.TOP;
            case 6:
                return Gravity.RIGHT | Gravity.TOP;
            case 7:
                return Gravity.LEFT | Gravity.BOTTOM;
            case 8:
                return Gravity.RIGHT | Gravity.BOTTOM;
            default:
                DebugLog.logWarning("AdBannerViewAdapter", "getAlignmentValue: Invalid alignment value: " + alignmentValue);
                return Gravity.CENTER;
        }
    }

    /**
     * Returns 0 until initialize has created the native peer, and again after terminate.
     */
    public long getInstanceAddress() {
        return nativeInstance;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public interface Callback {
        void catchNativeException(NativeException e);

        void runOnUIThread(Runnable task);
    }

    /**
     * Holds one ad view with its layout parameters and two pairs of flags: what was requested and
     * what was actually done. Keeping them apart lets lifecycle changes undo and redo the work
     * without losing the request.
     */
    private class AdBannerViewInformation {
        public int viewId = -1;
        public AdBannerHolder adView = null;
        public FrameLayout.LayoutParams adViewLayoutParams = null;
        public boolean isStartRequested = false;
        public boolean isStarted = false;
        public boolean isResumeRequested = false;
        public boolean isResumed = false;
    }
}
