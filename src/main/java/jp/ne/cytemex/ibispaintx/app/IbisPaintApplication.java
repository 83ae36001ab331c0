/*
 * Acts as the process-wide application object: it keeps a stack of live activities, runs one-time
 * startup on the first ordinary activity, and shows a one-time confirmation alert on resume when
 * the settings-import window is open. onCreate registers this object for activity callbacks and
 * process lifecycle events, then calls initialize, which reads version data and builds the shared
 * helpers. startApplication must run once, through startServices, before the uncaught-exception
 * handler is chained to native code. The activity callbacks share the flags activityResumed and
 * webViewPaused, which pause WebView timers when the app leaves the foreground and resume them on
 * return. Free-version builds also time background periods to drive the ad manager.
 */
package jp.ne.cytemex.ibispaintx.app;

import app.notification.FcmNotificationManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Debug;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.facebook.FacebookSdk;

import app.diagnostics.DebugLog;

import java.util.Date;
import java.util.Locale;
import java.util.Stack;

import jp.ne.cytemex.ibispaint.app.R;
import jp.ne.cytemex.ibispaintx.app.configuration.ConfigurationChunk;
import jp.ne.cytemex.ibispaintx.app.glwtk.IbisPaintActivity;
import jp.ne.cytemex.ibispaintx.app.glwtk.IbisPaintGlapeApplication;
import jp.ne.cytemex.ibispaintx.app.jni.NativeException;
import jp.ne.cytemex.ibispaintx.app.jni.NativeInvoker;
import jp.ne.cytemex.ibispaintx.app.jni.StringResource;
import jp.ne.cytemex.ibispaintx.app.market.MarketAuthenticationActivity;
import jp.ne.cytemex.ibispaintx.app.provider.IbisPaintContentProvider;
import jp.ne.cytemex.ibispaintx.app.purchase.PurchaseManager;
import jp.ne.cytemex.ibispaintx.app.share.ShareTool;
import jp.ne.cytemex.ibispaintx.app.util.ApplicationUtil;
import jp.ne.cytemex.ibispaintx.app.util.activity.ForegroundTargetActivity;

import analytics.ActivityLifecycleHooks;
import analytics.AnalyticsTracker;

import ads.FreeVersionAdManager;
import ads.FreeVersionTimer;

/**
 * メインのアプリケーションクラスです。
 *
 */
public class IbisPaintApplication extends Application implements Application.ActivityLifecycleCallbacks, DefaultLifecycleObserver {

    private static final String TAG = "IbisPaintApplication";

    /** アプリケーションクラスのインスタンスです。 */
    private static IbisPaintApplication instance = null;
    /** 生成済みのアクティビティのスタックです。 */
    private Stack<Activity> activityStack = new Stack<>();
    /** アクティビティが再開中の場合にtrueです。 */
    private boolean activityResumed = false;
    /** WebViewのタイマーを一時停止中の場合にtrueです。 */
    private boolean webViewPaused = false;
    /** パッケージのバージョンコードを10000で割った値です。 */
    private int versionCode;
    /** バージョン名です。 */
    private String versionName;

    /** バージョン番号です。 */
    private String versionNumber;
    /** 初期画面を表示済みの場合にtrueです。 */
    private boolean displayedInitialScreen = false;
    /**
     * Created in initialize and cleared in onTerminate; stays null if the package info lookup
     * fails and initialize returns early.
     */
    private IbisPaintGlapeApplication glapeApplication = null;

    private FcmNotificationManager fcmNotificationManager = null;
    /** 置き換える前のデフォルトの未捕捉例外ハンドラです。 */
    private static Thread.UncaughtExceptionHandler previousUncaughtHandler;
    /** ネイティブ側へ通知してから元のハンドラへ委譲する未捕捉例外ハンドラです。 */
    private static Thread.UncaughtExceptionHandler uncaughtHandler = (thread, throwable) -> {
        handleUncaughtException(thread, throwable);
    };
    private AnalyticsTracker analyticsTracker = new AnalyticsTracker();
    /** 起動処理を開始済みの場合にtrueです。 */
    private boolean startupDone;

    /** サービスを開始済みの場合にtrueです。 */
    private boolean servicesStarted;
    /**
     * Built only for the free version; null otherwise.
     */
    private FreeVersionTimer freeVersionTimer;

    /**
     * Epoch milliseconds written by onStop; starts at 0, so the first onStart always sees a gap
     * far above the 3000 ms threshold.
     */
    private long lastBackgroundTime;

    /**
     * Null outside the free version, so every use below is guarded by
     * ApplicationUtil.isFreeVersion().
     */
    private FreeVersionAdManager freeVersionAdManager;

    /**
     * Called from onActivityResumed, so every check below runs again on each resume until the
     * alert has been shown once.
     */
    private void showReturnToTitleDialog(Activity activity) {
        // マーケット認証Activityの場合は何も処理しない
        if (activity instanceof MarketAuthenticationActivity) {
            return;
        }

        // IbisPaintActivityの場合はインタースティシャル広告の表示中のみ処理する
        if (activity instanceof IbisPaintActivity) {
            // The resumed IbisPaintActivity only counts when the newest activity on the stack is
            // an IbisPaintActivity or MarketAuthenticationActivity, for example one returning from
            // a full-screen ad.
            if (!(getTopActivity() instanceof IbisPaintActivity) && !(getTopActivity() instanceof MarketAuthenticationActivity)) {
                return;
            }
            IbisPaintActivity ibispaint = (IbisPaintActivity) activity;
            if (!ibispaint.getInterstitialAdManager().isDisplayingCreative()) {
                return;
            }
        }

        // 設定ファイルのインポート画面が開かれていない場合は何もしない
        boolean alertShowed = ShareTool.getIsOpenSettingsFileImportWindow();
        if (!alertShowed) {
            return;
        }

        // すでにアラートが表示されている場合は何もしない
        boolean openedDialog = ShareTool.getIsOpenedMoveToTitleViewConfirmAlert();
        if (openedDialog) {
            return;
        }

        // 何らかの動画が再生途中の場合は何も処理しない
        for (Activity activity_ : activityStack) {
            if (activity_ instanceof IbisPaintActivity) {
                IbisPaintActivity ibispaint = (IbisPaintActivity) activity_;
                if (ibispaint.getIsPlayingMovie()) {
                    return;
                }
            }
        }

        StringResource stringResource = StringResource.getInstance();

        String confirm = stringResource.getText("Confirm");
        String message = stringResource.getText("Import_Settings_File_Back_To_Title_No_Glape_Confirm_Message");

        // ポップアップ発生
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(confirm);
        builder.setMessage(message);
        // A null listener means OK only dismisses the dialog; nothing navigates from here.
        builder.setNeutralButton(R.string.ok, null);
        builder.show();

        // アラートを表示したことをShareToolに記録
        ShareTool.setIsOpenedMoveToTitleViewConfirmAlert(true);

    }

    /**
     * Runs once from onCreate; on a NameNotFoundException it returns before any helper is built,
     * leaving the version fields and glapeApplication unset.
     */
    private void initialize() {
        PackageManager packageManager = this.getPackageManager();

        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            DebugLog.logErrorThrowable(TAG, "initialize: Can't get this package information.", nameNotFoundException);
            return;
        }
        if (packageInfo != null) {
            versionCode = packageInfo.versionCode / 10000;
            versionName = packageInfo.versionName;
            versionNumber = String.format(Locale.ENGLISH, "%d.%d.%d.%d", packageInfo.versionCode / 10000 / 10000 % 100, packageInfo.versionCode / 10000 / 100 % 100, packageInfo.versionCode / 10000 % 100, packageInfo.versionCode % 10000);
        }

        glapeApplication = new IbisPaintGlapeApplication();
        fcmNotificationManager = new FcmNotificationManager(this);

        if (ApplicationUtil.isFreeVersion()) {
            freeVersionTimer = new FreeVersionTimer();
            lastBackgroundTime = 0;
            freeVersionAdManager = new FreeVersionAdManager();
        }

        ConfigurationChunk configurationChunk = ConfigurationChunk.getInstance();

        // On first boot the storage choice is saved before updateCurrentStorageIndex runs, so the
        // native side reads the new setting. A native failure is only logged and startup
        // continues.
        if (configurationChunk.isFirstBoot()) {
            DebugLog.logDebug(TAG, "initialize: First boot.");
            boolean externalStorageUsed = ApplicationUtil.shouldUseExternalStorage();
            DebugLog.logDebug(TAG, "initialize: shouldUseExternalStorage: " + externalStorageUsed);
            configurationChunk.setUseExternalStorage(externalStorageUsed);

            try {
                glapeApplication.getArtTool().updateCurrentStorageIndex();
            } catch (NativeException nativeException) {
                DebugLog.logErrorThrowable(TAG, "initialize: Failed to update the current storage index of ArtTool class.", nativeException);
            }
        } else {
            if (configurationChunk.isUpdated()) {
                DebugLog.logDebug(TAG, "initialize: This app was updated from " + configurationChunk.getPreviousAppVersion());
            }

            // Purchase cleanup runs on every launch except the first, including after an update.
            PurchaseManager purchaseManager = new PurchaseManager(null);
            purchaseManager.cleanupPurchases();
        }

        CookieSyncManager.createInstance(this.getApplicationContext());
        IbisPaintContentProvider.removeShareFiles();
        // Share files are deleted and read grants on the provider URI revoked, so grants from an
        // earlier run do not carry over.
        this.revokeUriPermission(IbisPaintContentProvider.getContentUri(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /**
     * Unhandled exceptionを処理します。
     *
     * @param thread 例外が発生したスレッド
     * @param throwable 例外
     */
    private static void handleUncaughtException(Thread thread, Throwable throwable) {
        // The native side is notified first; if that throws a NativeException it is logged and the
        // original handler still receives the crash.
        try {
            NativeInvoker.getInvoker().notifyUncaughtException();
        } catch (NativeException nativeException) {
            DebugLog.logErrorThrowable(TAG, "A native exception occurred.", nativeException);
        }

        previousUncaughtHandler.uncaughtException(thread, throwable);
    }

    /**
     * Fabricの初期化処理を実行します。
     */
    public void startServices() {
        DebugLog.logDebug(TAG, "startServices: Initializing Fabric and Crashlytics...");

        // Receives the divided versionCode, 120304 in the example above, not the raw package
        // value.
        analyticsTracker.initialize(this, versionCode);

        FacebookSdk.fullyInitialize();

        // The current default must be captured before the replacement is installed, because
        // handleUncaughtException delegates to it. startApplication's servicesStarted guard keeps
        // this to one call on that path.
        previousUncaughtHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);
    }

    /**
     * サービスを一度だけ開始し、IbisPaintActivityのマネージャを開始します。
     */
    public void startApplication() {
        // 既に起動されている場合は何もしない
        if (servicesStarted) {
            return;
        }
        // Set before startServices so a re-entrant call returns at once.
        servicesStarted = true;

        startServices();

        // Stack iteration runs from oldest to newest, so only the earliest-created
        // IbisPaintActivity has its managers started. Activities created later are handled in
        // onActivityCreated, because servicesStarted is then true.
        for (Activity activity : activityStack) {
            if (activity instanceof IbisPaintActivity) {
                IbisPaintActivity activitySub = (IbisPaintActivity) activity;
                activitySub.startManagers();
                ActivityLifecycleHooks.onStart(activity);
                break;
            }
        }
    }

    /**
     * These four overrides forward to the interface defaults, which do nothing.
     */
    @Override
    public void onCreate(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onResume(owner);
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onPause(owner);
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onDestroy(owner);
    }

    /**
     * Driven by ProcessLifecycleOwner, so it fires when the whole app leaves the foreground, not
     * for each activity.
     */
    @Override
    public void onStop(LifecycleOwner owner) {
        if (ApplicationUtil.isFreeVersion()) {
            // Milliseconds since the epoch, read by onStart to measure the time spent in the background.
            lastBackgroundTime = new Date().getTime();
        }
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        if (ApplicationUtil.isFreeVersion()) {
            long nowTime = new Date().getTime();
            long diff = nowTime - lastBackgroundTime;

            // Example: stopped at t and started again at t+5000 gives diff 5000, which exceeds
            // 3000 and triggers onIntervalElapsed. A return after 2000 ms does not.
            if (3000 < diff) {
                freeVersionAdManager.onIntervalElapsed();
            }
        }
    }

    /**
     * Iteration starts at the bottom of the stack, so this returns the oldest live
     * IbisPaintActivity, or null if there is none.
     */
    public IbisPaintActivity getTopIbisPaintActivity() {

        for (Activity activity : activityStack) {
            if (activity instanceof IbisPaintActivity) {
                return (IbisPaintActivity) activity;
            }
        }

        return null;
    }

    /**
     * Returns the most recently created activity that has not been destroyed. This is not
     * necessarily the one in the foreground.
     */
    public Activity getTopActivity() {
        if (activityStack.empty()) {
            return null;
        }
        return activityStack.peek();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // アクティビティのスタックに追加
        activityStack.push(activity);

        // The first activity that is neither MarketAuthenticationActivity nor
        // ForegroundTargetActivity triggers startup exactly once. Later IbisPaintActivities start
        // their managers here only if startApplication has already run.
        if (activity instanceof MarketAuthenticationActivity || activity instanceof ForegroundTargetActivity || startupDone) {
            // サービスがすでに開始されている場合は続けて各マネージャの起動処理を実行する
            if (activity instanceof IbisPaintActivity && servicesStarted) {
                IbisPaintActivity activitySub = (IbisPaintActivity) activity;
                activitySub.startManagers();
                ActivityLifecycleHooks.onStart(activity);
            }
        } else {
            // 起動処理は一度だけ実行する
            glapeApplication.tryStartupWithConfirmPrivacy();
            startupDone = true;
        }

        // 通知から起動された場合は初期画面を表示済みとみなす
        if (activity != null) {
            Intent intent = activity.getIntent();
            if (intent != null) {
                // An extra set by the notification path; when true, the initial screen is treated
                // as already shown.
                boolean fromShowNotification = intent.getBooleanExtra("APPLICATION_LAUNCH_FROM_NOTIFICATION", false);
                if (fromShowNotification) {
                    DebugLog.logInfo(TAG, "onActivityCreated: This activity was launched from the notification. Set isDisplayedInitialScreen=true.");
                    setDisplayedInitialScreen(true);
                }
            }
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (ApplicationUtil.isFreeVersion()) {
            // The ad manager is told before the activity leaves the stack.
            freeVersionAdManager.onActivityDestroyed(activity);
        }

        // Removes the activity wherever it sits, since activities can finish out of stack order.
        activityStack.remove(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // A single flag shared by all activities. When switching from A to B, A pauses, then B
        // resumes and sets it back to true before A stops.
        activityResumed = false;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        activityResumed = true;

        showReturnToTitleDialog(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // WebView timers are process-wide, so any throwaway WebView can resume them. The flag is
        // cleared even if creating the WebView throws, so a failure is not retried on every start.
        if (webViewPaused) {
            DebugLog.logDebug(TAG, "onActivityStarted: Invoke WebView.resumeTimers()");

            try {
                WebView mWebView = new WebView(activity);
                mWebView.resumeTimers();
            } catch (Exception mWebViewResumeTimersException) {
                DebugLog.logWarningThrowable(TAG, "onActivityStarted: Failed to invoke the method: WebView.resumeTimers()", mWebViewResumeTimersException);
            }

            webViewPaused = false;
        }

        // The ad manager starts on the first activity start after launch; later starts skip it
        // while isStarted() is true.
        if (ApplicationUtil.isFreeVersion() && !freeVersionAdManager.isStarted()) {
            freeVersionAdManager.start(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Timers are paused only when no activity resumed after the last pause, for example when
        // the app goes to the background. An activity-to-activity switch leaves activityResumed
        // true and skips this.
        if (!activityResumed && !webViewPaused) {
            DebugLog.logDebug(TAG, "onActivityStopped: Invoke WebView.pauseTimers()");

            try {
                WebView mWebView = new WebView(activity);
                mWebView.pauseTimers();
            } catch (Exception mWebViewPauseTimersException) {
                DebugLog.logWarningThrowable(TAG, "onActivityStopped: Failed to invoke the method: WebView.pauseTimers()", mWebViewPauseTimersException);
            }

            webViewPaused = true;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // アプリケーションのインスタンスを取得
        instance = this;

        // Activityのライフサイクル用コールバックを登録
        registerActivityLifecycleCallbacks(this);

        // Applicationライフサイクルを扱うライフサイクルオブザーバーを登録
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        // アプリケーションの初期化
        initialize();

        // Logs Java and native heap sizes once at startup, for diagnostics only.
        DebugLog.logDebug(TAG, "onCreate: ");
        DebugLog.logDebug(TAG, " JavaHeapTotalSize=" + Runtime.getRuntime().totalMemory());
        DebugLog.logDebug(TAG, " JavaHeapFreeSize=" + Runtime.getRuntime().freeMemory());
        DebugLog.logDebug(TAG, " JavaHeapMaxSize=" + Runtime.getRuntime().maxMemory());
        DebugLog.logDebug(TAG, " NativeHeapAllocatedSize=" + Debug.getNativeHeapAllocatedSize());
        DebugLog.logDebug(TAG, " NativeHeapFreeSize=" + Debug.getNativeHeapFreeSize());
        DebugLog.logDebug(TAG, " NativeHeapMaxSize=" + Debug.getNativeHeapSize());
    }

    @Override
    public void onTerminate() {
        // Activityのライフサイクル用コールバックの登録を解除
        unregisterActivityLifecycleCallbacks(this);

        // Lifecycle callbacks are unregistered first, so no callback sees the null fields set
        // below.
        analyticsTracker.reset();

        // アプリケーションのインスタンスを除去
        instance = null;
        glapeApplication = null;

        fcmNotificationManager = null;
        super.onTerminate();
    }

    /**
     * Null before onCreate and after onTerminate.
     */
    public static IbisPaintApplication getApplication() {
        return instance;
    }

    public void saveState(Bundle outState) {
        // Writes the tracker's default parameters into the caller's bundle.
        analyticsTracker.setDefaultParams(outState);
    }

    public void logEvent(String eventTag, String eventValue) {
        // Stores the pair as a user property on the tracker; dispatchCommand is the method that
        // logs events.
        analyticsTracker.setUserProperty(eventTag, eventValue);
    }

    public void setDisplayedInitialScreen(boolean displayedInitialScreen) {
        this.displayedInitialScreen = displayedInitialScreen;
    }

    public void initializeCore() {
        analyticsTracker.configure(this, versionCode);
    }

    public String getVersionNumber() {
        return versionNumber;
    }

    public IbisPaintGlapeApplication getGlapeApplication() {
        return glapeApplication;
    }

    public FcmNotificationManager getFcmNotificationManager() {
        return fcmNotificationManager;
    }

    public String getActivityKey(IbisPaintActivity activity) {
        final String activityKey = analyticsTracker.getScreenName(activity);
        return activityKey;
    }

    /**
     * Returns the package versionCode divided by 10000, not the raw value.
     */
    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getDisplayVersion() {
        // Builds the display text from the prefix resource and versionName; the second part reads
        // "null" if initialize returned early.
        return this.getString(R.string.app_version_prefix) + versionName;
    }

    public boolean isDisplayedInitialScreen() {
        return displayedInitialScreen;
    }

    public boolean isActivityResumed() {
        return activityResumed;
    }

    public void startPurchase(IbisPaintActivity activity, PurchaseManager purchaseManager) {
        // Records the purchase with the tracker only; the purchase itself is run elsewhere.
        analyticsTracker.onPurchase(activity, purchaseManager);
    }

    public void onActivityAttached(IbisPaintActivity context) {
        // Forwards to the tracker's resume and pause hooks; these are separate from the activity
        // callbacks above.
        analyticsTracker.onResume(context);
    }

    public void onActivityDetached(IbisPaintActivity context) {
        analyticsTracker.onPause(context);
    }

    public void dispatchCommand(String analyticsName, Bundle bundle) {
        // Sends the bundle to the tracker as an event named analyticsName.
        analyticsTracker.logEvent(analyticsName, bundle);
    }

    public void handleActivityResult(IbisPaintActivity context, int requestCode, int resultCode, Intent data) {
        // Passes activity results to the tracker unchanged.
        analyticsTracker.onActivityResult(context, requestCode, resultCode, data);
    }

}
