/*
 * Shows the member site in the inherited browser screen and, when started with the LAUNCH_MODE
 * extra, acts as the screen shown before IbisPaintActivity. On the first page load,
 * loadInitialPage chains confirmation dialogs for the privacy policy and push notifications, and
 * the answers decide when the start page loads and which notification settings are saved. Links
 * that ApplicationUtil.isCarrierInternalWebsite accepts and whose path is /dl.php are caught and
 * confirmed by the user. The storage write permission is then checked, with the URL kept in
 * pendingImageUrl while a permission request is open and across instance-state saves. An
 * ImageDownloader fetches the file into the cache directory and then moves it into the public
 * Pictures folder.
 */
package jp.ne.cytemex.ibispaintx.app.network;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.diagnostics.DebugLog;
import app.diagnostics.EventLogger;
import app.notification.FcmNotificationManager;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import jp.ne.cytemex.ibispaint.app.R;
import jp.ne.cytemex.ibispaintx.app.IbisPaintApplication;
import jp.ne.cytemex.ibispaintx.app.configuration.ConfigurationChunk;
import jp.ne.cytemex.ibispaintx.app.configuration.confirmation.ConfigurationKey;
import jp.ne.cytemex.ibispaintx.app.launch.LaunchStateHelper;
import jp.ne.cytemex.ibispaintx.app.glwtk.IbisPaintActivity;
import jp.ne.cytemex.ibispaintx.app.glwtk.downloader.Downloader;
import jp.ne.cytemex.ibispaintx.app.glwtk.downloader.DownloaderListener;
import jp.ne.cytemex.ibispaintx.app.jni.StringResource;
import jp.ne.cytemex.ibispaintx.app.market.MarketInitializer;
import jp.ne.cytemex.ibispaintx.app.util.ApplicationUtil;
import jp.ne.cytemex.ibispaintx.app.util.DeviceUtil;
import jp.ne.cytemex.ibispaintx.app.util.FileUtil;
import jp.ne.cytemex.ibispaintx.app.util.ActivityLifecycleUtil;

public class MemberSiteActivity extends BrowserActivity {
    /**
     * True when the activity was started with LAUNCH_MODE set, or restored with it set. In that
     * mode the done button opens IbisPaintActivity instead of only closing, and the launch state
     * is saved and restored with the instance.
     */
    private boolean launchMode = false;
    /**
     * Bound to this activity at construction. onCreate, save and restore drive it only in launch
     * mode, but the privacy-policy Yes button also calls start() outside that mode.
     */
    private LaunchStateHelper launchStateHelper = new LaunchStateHelper(this);
    /**
     * URL of a download waiting for the storage permission result. While it is non-null,
     * shouldLoadStartPage reports false. It is saved with the instance state and cleared by
     * handlePermissionResult.
     */
    private String pendingImageUrl = null;

    public MemberSiteActivity() {
        super("MemberSite");
    }

    /**
     * Chooses the phone or tablet layout, relabels the done button with the localized
     * start-drawing text and sets its width from the member-site dimension. Called from
     * loadInitialPage. The width is written into the button's existing layout params object in
     * place; no new params object is set.
     */
    protected void setupDoneButton() {
        boolean isTabletUI = DeviceUtil.isTablet();
        if (!isTabletUI) {
            adjustLayoutForPhone();
            setTabletLayout(false);
        } else {
            setTabletLayout(true);
        }
        StringResource sr = StringResource.getInstance();
        doneButton.setText(sr.getText("Browser_MembersSite_StartDrawing"));
        RelativeLayout.LayoutParams doneButtonLayoutParams = (RelativeLayout.LayoutParams) doneButton.getLayoutParams();
        Resources resources = this.getResources();
        int width = resources.getDimensionPixelSize(R.dimen.browser_done_button_width_members_site);
        doneButtonLayoutParams.width = width;
    }

    @Override
    public void finish() {
        // ActivityLifecycleUtil decides whether finishing is allowed right now. When it refuses,
        // the call is dropped and no transition is set.
        if (!ActivityLifecycleUtil.canFinish(this)) {
            return;
        }
        super.finish();
        overridePendingTransition(R.anim.activity_no_animation, R.anim.activity_slide_to_bottom);
    }

    @Override
    public void onBackPressed() {
        // The same guard for the back key. A refused press is swallowed instead of reaching the
        // browser base class.
        if (!ActivityLifecycleUtil.canHandleBackPressed(this)) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onClickDoneButton(View view) {
        // In launch mode the button starts IbisPaintActivity and closes this screen. When this
        // activity came from a remote notification, all its extras are copied onto the new intent.
        // Outside launch mode the button only closes the browser.
        if (this.launchMode) {
            Intent intent = new Intent(this, IbisPaintActivity.class);
            if (FcmNotificationManager.isRemoteNotificationIntent(this.getIntent())) {
                Bundle extras = this.getIntent().getExtras();
                if (extras != null) {
                    intent.putExtras(extras);
                }
            }
            this.startActivity(intent);
            finish();
            // Called after finish(), so this right-to-left slide replaces the slide-to-bottom
            // transition that finish() sets.
            overridePendingTransition(R.anim.activity_slide_from_right, R.anim.activity_slide_to_left);
        } else {
            this.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get a startup mode.
        this.launchMode = this.getIntent().getBooleanExtra("LAUNCH_MODE", false);
        // A saved bundle overrides the intent extra, falling back to the intent's value when the
        // key is absent. The pending download URL is restored as well, so a permission result
        // delivered after the activity is re-created still finds it.
        if (savedInstanceState != null) {
            this.launchMode = savedInstanceState.getBoolean("LAUNCH_MODE", launchMode);
            pendingImageUrl = savedInstanceState.getString("PENDING_IMAGE_URL");
        }
        // If StartUp mode.
        if (launchMode) {
            // Initialize a launch state helper.
            launchStateHelper.onCreate(savedInstanceState);
            // In launch mode start() runs here once. The privacy-policy Yes handler may call it
            // again later.
            launchStateHelper.start();
            // Initialize the application.
            ApplicationUtil.onActivityCreate(this, savedInstanceState);
            MarketInitializer.initialize(this, savedInstanceState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 101 is the request code that startImageDownload passes to requestPermissions, so only
        // that storage request goes to handlePermissionResult. Every other code goes to the base
        // class.
        if (requestCode == 101) {
            handlePermissionResult(permissions, grantResults);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Unlike onCreate, this falls back to false rather than to the intent extra. A bundle
        // written by onSaveInstanceState always holds the key, because that method stores it
        // unconditionally.
        super.onRestoreInstanceState(savedInstanceState);
        // Restore the startup mode.
        launchMode = savedInstanceState.getBoolean("LAUNCH_MODE", false);
        // If StartUp mode.
        if (launchMode) {
            // Restore the launch state.
            launchStateHelper.restoreInstanceState(savedInstanceState);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the startup mode.
        outState.putBoolean("LAUNCH_MODE", launchMode);
        // If StartUp mode.
        if (launchMode) {
            // Save the launch state.
            launchStateHelper.saveInstanceState(outState);
        }
        // Stored even when null. getString in onCreate then yields null, and no download stays
        // pending.
        outState.putString("PENDING_IMAGE_URL", pendingImageUrl);
    }

    @Override
    protected boolean shouldLoadStartPage() {
        // Returns false while a download is waiting for the permission result, and true otherwise.
        return (pendingImageUrl == null);
    }

    @Override
    protected boolean shouldOverrideUrlLoading(String urlString) {
        // getPath excludes the query, so for example a link to /dl.php?id=5 on an accepted host
        // matches. The full URL, query included, goes to the confirmation dialog. Returning true
        // marks the URL as handled here; every other URL follows the base class's rules.
        if (ApplicationUtil.isCarrierInternalWebsite(urlString)) {
            Uri uri = Uri.parse(urlString);
            String path = uri.getPath();
            if ("/dl.php".equals(path)) {
                confirmImageDownload(urlString);
                return true;
            }
        }

        return super.shouldOverrideUrlLoading(urlString);
    }

    @Override
    protected void loadInitialPage(String accessProtection) {
        // Setup the done button.
        setupDoneButton();
        // Each confirmation is needed only when the market type supports it and the stored
        // configuration still flags it as unconfirmed.
        boolean isRequiredPrivacyPolicy = ApplicationUtil.getMarketType().requiresPrivacyPolicyConfirmation()
                && ConfigurationChunk.getInstance().isConfirmationRequired(ConfigurationKey.PrivacyPolicy);

        boolean isRequiredPushNotification = ApplicationUtil.getMarketType().supportsPushNotification()
                && ConfigurationChunk.getInstance().isConfirmationRequired(ConfigurationKey.PushNotification);
        DebugLog.logDebug(logTag, "isRequiredPrivacyPolicy:[" + isRequiredPrivacyPolicy + "] isRequiredPushNotification:[" + isRequiredPushNotification + "]");

        // There are four cases. If both are required, the privacy dialog runs with needsLoading
        // false, and its Yes opens the push dialog, which then loads the page. If only privacy is
        // required, the privacy dialog loads the page and enables push itself. If only push is
        // required, the push dialog loads the page. If neither is required, the page loads at
        // once.
        if (isRequiredPrivacyPolicy) {
            if (isRequiredPushNotification) {
                confirmPrivacyPolicy(false);
            } else {
                confirmPrivacyPolicy(true);
            }
        } else {
            if (isRequiredPushNotification) {
                confirmPushNotification(true);
            } else {
                DebugLog.logDebug(logTag, "startLoading(http://ibispaint.jp/, false)");
                startLoading("http://ibispaint.jp/", false);
                // This check has no market condition. If the market lacks push support but the
                // flag is still set, notifications are recorded as enabled and the flag is
                // cleared, so this branch runs at most once.
                if (ConfigurationChunk.getInstance().isConfirmationRequired(ConfigurationKey.PushNotification)) {
                    registerPushNotification(true);
                } else {
                    DebugLog.logDebug(logTag, "The registerPushNotification() method is not called.");
                }
            }
        }

        // Runs on every path right after any dialog is shown, not after the user answers it. The
        // topics therefore reflect the settings saved at this moment.
        IbisPaintApplication.getApplication().getFcmNotificationManager().configureFirebaseTopics(this);
    }

    /**
     * A null or empty URL shows no dialog. Only Yes starts the download; No simply dismisses the
     * dialog.
     */
    private void confirmImageDownload(final String url) {
        if ((url == null) || (url.length() <= 0)) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        StringResource sr = StringResource.getInstance();
        builder.setTitle(sr.getText("Confirm"));
        builder.setMessage(sr.getText("Browser_ImageDownload_Confirm"));
        builder.setPositiveButton(sr.getText("Yes"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            startImageDownload(url);
            }
        });
        builder.setNegativeButton(sr.getText("No"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            // Do nothing.
            }
        });

        builder.show();
    }

    /**
     * Entered from the confirmation's Yes and again from handlePermissionResult after a grant.
     * Without the permission, the URL is kept in pendingImageUrl and the request is made with code
     * 101. The download then continues only through onRequestPermissionsResult.
     */
    private void startImageDownload(String url) {
        if ((url == null) || (url.length() <= 0)) {
            DebugLog.logWarning("MemberSite", "startImageDownload: Parameter url cannot be a null or empty.");
            return;
        }

        // Writing to the storage needs a permission granted by the user.
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            pendingImageUrl = url;
            ActivityCompat.requestPermissions(this, new String[] {permission}, 101);
            return;
        }

        // Each download gets its own ImageDownloader. It registers itself with the shared
        // downloader and unregisters on success, failure or cancel.
        ImageDownloader imageDownloader = new ImageDownloader(url);
        imageDownloader.startDownload();
    }

    /**
     * The localized failure text holds a ###DETAIL### placeholder. A null or empty message fills
     * it with the trimmed unknown-error string, so callers may pass null.
     */
    private void showDownloadError(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        StringResource sr = StringResource.getInstance();
        builder.setTitle(sr.getText("Error"));

        String text = sr.getText("Browser_ImageDownload_Fail");
        if ((message == null) || (message.length() <= 0)) {
            text = text.replace("###DETAIL###", getString(R.string.webview_error_unknown).trim());
        } else {
            text = text.replace("###DETAIL###", message);
        }
        builder.setMessage(text);

        builder.setNeutralButton(sr.getText("OK"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            // Do nothing.
            }
        });

        builder.show();
    }

    /**
     * Shown on the UI thread from the success callback once the file has been moved into Pictures.
     */
    private void showDownloadComplete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        StringResource sr = StringResource.getInstance();
        builder.setTitle(sr.getText("Browser_CompleteTitle"));
        builder.setMessage(sr.getText("Browser_ImageDownload_Success"));

        builder.setNeutralButton(sr.getText("OK"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            // Do nothing.
            }
        });

        builder.show();
    }

    /**
     * Limits an alert dialog's root view to the shorter screen side by finding that view inside
     * the dialog's window. Returns true when there is no window or the limit was applied. Returns
     * false when the expected view tree is not found, leaving the dialog as it is.
     */
    private boolean adjustDialogHeight(final AlertDialog alertDialog) {
        final Window window = alertDialog.getWindow();
        if (window == null) {
            // Without a window there is nothing to size, and this counts as success.
            return true;
        }

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        // Using the shorter side makes the limit the same in portrait and landscape; for example a
        // 1080x1920 display gives 1080 pixels either way.
        final int maxHeight = Math.min(width, height);

        final View decorView = window.getDecorView();
        if (!(decorView instanceof ViewGroup)) {
            DebugLog.logWarning(this.logTag, "DecorView of dialog is not ViewGroup.");
            return false;
        }

        final  ViewGroup decorViewGroup = (ViewGroup) decorView;
        ViewGroup contentView = null;
        // Looks one level inside each FrameLayout child of the decor view for a ViewGroup with the
        // android.R.id.content id. The first match ends both loops.
        for (int i=0; i<decorViewGroup.getChildCount(); i++) {
            View view = decorViewGroup.getChildAt(i);
            if (!(view instanceof FrameLayout)) {
                continue;
            }

            ViewGroup frameLayout = (ViewGroup) view;
            for (int j=0; j<frameLayout.getChildCount(); j++) {
                view = frameLayout.getChildAt(j);
                if ((view.getId() == android.R.id.content) && (view instanceof ViewGroup)) {
                    contentView = (ViewGroup) view;
                    break;
                }
            }
            if (contentView != null) {
                break;
            }
        }
        if (contentView == null) {
            DebugLog.logWarning(this.logTag, "Couldn't get a content view.");
            return false;
        }

        if (contentView.getChildCount() == 0) {
            DebugLog.logWarning(this.logTag, "There are no children in a content view.");
            return false;
        }
        // The dialog's own layout is expected as the content view's first child and must be a
        // LinearLayout. Any other structure returns false without changes.
        View view = contentView.getChildAt(0);
        if (!(view instanceof LinearLayout)) {
            DebugLog.logWarning(this.logTag, "Couldn't get a root view of an alert dialog.");
            return false;
        }

        final LinearLayout rootView = (LinearLayout) view;
        final ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
        // After each layout of the decor view, the root height becomes the smaller of the decor
        // height and the limit. With a 1080 limit, a 700-pixel decor gives 700 and a 1500-pixel
        // decor gives 1080. Layout is requested only when the value changes, so a pass that yields
        // the same height does not trigger another one.
        decorView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int height = bottom - top;
                int newHeight = Math.min(height, maxHeight);

                if (layoutParams.height != newHeight) {
                    layoutParams.height = newHeight;
                    rootView.requestLayout();
                }
            }
        });
        // Begins at the full limit. The listener then sets the height from the decor's measured
        // size on later layout passes.
        layoutParams.height = maxHeight;
        rootView.requestLayout();

        return true;
    }

    /**
     * Sets every notification category to the same value, clears the confirmation flag and saves.
     * Registration is attempted first. If the service runs after that and notifications are
     * disabled, the topics are configured again, which unsubscribes them.
     */
    private void registerPushNotification(boolean isEnabled) {
        DebugLog.logDebug(logTag, "registerPushNotification(" + isEnabled + ")");

        ConfigurationChunk config = ConfigurationChunk.getInstance();
        config.setPushNotificationEnabled(isEnabled);
        config.setCommentNotificationEnabled(isEnabled);
        config.setFollowNotificationEnabled(isEnabled);
        config.setLikeNotificationEnabled(isEnabled);
        config.setNewsNotificationEnabled(isEnabled);
        // Clearing the flag, whichever answer was given, is what stops loadInitialPage from asking
        // again on later starts.
        config.setConfirmationRequired(ConfigurationKey.PushNotification, false);
        config.save();

        FcmNotificationManager registrar = IbisPaintApplication.getApplication().getFcmNotificationManager();
        // The service is started even when notifications are being disabled. The topics are
        // reconfigured only if the service then reports that it has started.
        if (!registrar.isStarted()) {
            registrar.startNotificationService(this);
        }
        if (!isEnabled && registrar.isStarted()) {
            registrar.configureFirebaseTopics(this);
        }
    }

    /**
     * Returns adjustDialogHeight's result, which both callers ignore. Both buttons first load the
     * start page when needsLoading is set, then save the answer: OK as enabled, Cancel as
     * disabled. The dialog cannot be dismissed with the back key or by touching outside it, so the
     * user must press one of the two buttons.
     */
    private boolean confirmPushNotification(final boolean needsLoading) {
        DebugLog.logDebug(logTag, "confirmPushNotification(" + needsLoading + ")");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        StringResource sr = StringResource.getInstance();
        builder.setTitle(sr.getText("Confirm"));

        // ###APP_NAME### in the localized template is replaced with the application name.
        String text = sr.getText("Browser_Push_Notification_Confirm_Message").replace("###APP_NAME###", ApplicationUtil.getApplicationName());
        builder.setMessage(text);
        builder.setPositiveButton(sr.getText("OK"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (needsLoading) {
                    DebugLog.logDebug(logTag, "startLoading(http://ibispaint.jp/, false)");
                    MemberSiteActivity.this.startLoading("http://ibispaint.jp/", false);
                }
                MemberSiteActivity.this.registerPushNotification(true);
            }
        });
        builder.setNegativeButton(sr.getText("Cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (needsLoading) {
                    DebugLog.logDebug(logTag, "startLoading(http://ibispaint.jp/, false)");
                    MemberSiteActivity.this.startLoading("http://ibispaint.jp/", false);
                }
                MemberSiteActivity.this.registerPushNotification(false);
            }
        });
        builder.setCancelable(false);
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

        return adjustDialogHeight(alertDialog);
    }

    /**
     * Yes clears the privacy flag, saves it and notifies the application object. With needsLoading
     * true, it then loads the page and enables push directly. Otherwise it opens the push dialog
     * with needsLoading true, and that dialog loads the page. No exits the application, so after a
     * refusal the member site is never loaded. Like the push dialog, it cannot be cancelled.
     */
    private boolean confirmPrivacyPolicy(final boolean needsLoading) {
        DebugLog.logDebug(logTag, "confirmPrivacyPolicy(" + needsLoading + ")");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        StringResource sr = StringResource.getInstance();
        builder.setTitle(sr.getText("Browser_PrivacyPolicy_Confirm_Title"));

        String text = sr.getText("Browser_PrivacyPolicy_Confirm_Message_AppPass").replace("###APP_NAME###", ApplicationUtil.getApplicationName());
        builder.setMessage(text);
        builder.setPositiveButton(sr.getText("Yes"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ConfigurationChunk config = ConfigurationChunk.getInstance();
                config.setConfirmationRequired(ConfigurationKey.PrivacyPolicy, false);
                config.save();

                IbisPaintApplication.getApplication().getGlapeApplication().onPrivacyConfirmed();
                if (needsLoading) {
                    DebugLog.logDebug(logTag, "startLoading(http://ibispaint.jp/, false)");
                    MemberSiteActivity.this.startLoading("http://ibispaint.jp/", false);
                    MemberSiteActivity.this.registerPushNotification(true);
                } else {
                    MemberSiteActivity.this.confirmPushNotification(true);
                }
                // Called after every Yes, even outside launch mode. In launch mode, onCreate has
                // already called it once.
                launchStateHelper.start();
            }
        });
        builder.setNegativeButton(sr.getText("No"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ApplicationUtil.exitApplication(MemberSiteActivity.this);
            }
        });
        builder.setCancelable(false);
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

        return adjustDialogHeight(alertDialog);
    }

    /**
     * Receives only results for request code 101. With no pending URL, for example when the stored
     * state was lost, the result is only logged: as a warning on Android P and later, and as an
     * event before that.
     */
    private void handlePermissionResult(@NonNull String[] permissions, @NonNull int[] grantResults) {
        if (pendingImageUrl == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                DebugLog.logWarning("MemberSite", "onRequestPermissionResult: pendingDownloadImageUrl is null.");
            } else {
                EventLogger.logEvent(false, "MemberSiteActivity.onRequestPermissionsResult: pendingDownloadImageUrl is null).");
            }
            return;
        }

        // An empty grant array paired with a non-empty permission array counts as invalid. It is
        // logged and the URL is dropped without any dialog.
        if ((grantResults.length < 1) && (permissions.length != 0)) {
            EventLogger.logEvent(false, "MemberSiteActivity.onRequestPermissionsResult: Invalid argument (grantResults.length < 1).");
            pendingImageUrl = null;
            return;
        }

        // On a grant, startImageDownload runs again and now passes the permission check. On a
        // denial, or when both arrays are empty, the storage-permission error is shown, and its
        // format string receives the application name twice.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startImageDownload(pendingImageUrl);
        } else {
            StringResource sr = StringResource.getInstance();
            String template = sr.getText("Error_Storage_Permission");
            String detail = String.format(template, ApplicationUtil.getApplicationName(), ApplicationUtil.getApplicationName());
            showDownloadError(detail);
        }

        // Cleared on every path that gets this far, so a later result finds nothing pending.
        pendingImageUrl = null;
    }

    /**
     * Handles one download. Callbacks for other download IDs are ignored, and requestId stays 0
     * until addDownload returns. UI work is posted with runOnUiThread, so these callbacks may
     * arrive on any thread.
     */
    private class ImageDownloader implements DownloaderListener {
        private String url;
        private int requestId;

        public ImageDownloader(String url) {
            this.url = url;
            this.requestId = 0;
        }

        /**
         * Each check happens before any listener is registered. The URL is validated with
         * java.net.URI, then the cache directory and storage writability are checked, and each
         * failure shows its own error dialog. The listener is registered first and the download
         * added after, with the file saved into the cache directory.
         */
        public void startDownload() {
            URI uri;
            try {
                uri = new URI(this.url);
            } catch (URISyntaxException e) {
                DebugLog.logErrorThrowable("ImageDownloader", "startDownload: Invalid url:" + this.url, e);
                showDownloadError(getString(R.string.webview_error_bad_url).trim());
                return;
            }

            String saveDirectory = ApplicationUtil.getCacheDirectoryPath();
            if (saveDirectory == null) {
                DebugLog.logError("ImageDownloader", "startDownload: Can't access to the storage.");
                showDownloadError(ApplicationUtil.getStorageUnreadableMessage());
                return;
            }
            if (!ApplicationUtil.isStorageWritable()) {
                DebugLog.logError("ImageDownloader", "startDownload: Can't write to the storage.");
                showDownloadError(ApplicationUtil.getStorageUnwritableMessage());
                return;
            }

            Downloader downloader = IbisPaintApplication.getApplication().getGlapeApplication().getDownloader();
            downloader.registerListener(this);
            this.requestId = downloader.addDownload(uri.toString(), saveDirectory, null, null, 0);
        }

        @Override
        public boolean onDownloaderStart(Downloader downloader, int requestId, int type) {
            if (this.requestId != requestId) {
                return false;
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Show progress bar.
                    progressView.setVisibility(View.VISIBLE);
                }
            });
            return false;
        }

        @Override
        public boolean onDownloaderProgress(Downloader downloader, int requestId, int type, long progress, long length) {
            return false;
        }

        @Override
        public boolean onDownloaderSuccess(Downloader downloader, int requestId, int type, String path) {
            if (this.requestId != requestId) {
                return false;
            }

            // The move into Pictures runs on the callback's own thread, before the switch to the
            // UI thread for dialogs. A null result means the move succeeded.
            final String errorMessage = saveToGallery(path);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Unregistering ends this instance's listening, so each ImageDownloader
                    // handles exactly one download.
                    downloader.unregisterListener(ImageDownloader.this);
                    if (errorMessage == null) {
                        showDownloadComplete();
                    } else {
                        showDownloadError(errorMessage);
                    }
                    // Close progress bar.
                    progressView.setVisibility(View.INVISIBLE);
                }
            });
            return false;
        }

        @Override
        public boolean onDownloaderSuccess(Downloader downloader, int requestId, int type, byte[] data) {
            return false;
        }

        @Override
        public boolean onDownloaderFail(Downloader downloader, int requestId, int type, String error) {
            if (this.requestId != requestId) {
                return false;
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    downloader.unregisterListener(ImageDownloader.this);
                    // The error text passed to this callback is not shown. The generic trimmed I/O
                    // error string is used instead.
                    showDownloadError(getString(R.string.webview_error_io).trim());

                    // Close progress bar.
                    progressView.setVisibility(View.INVISIBLE);
                }
            });
            return false;
        }

        @Override
        public boolean onDownloaderPause(Downloader downloader, int requestId, int type) {
            return false;
        }

        @Override
        public boolean onDownloaderResume(Downloader downloader, int requestId, int type) {
            return false;
        }

        @Override
        public boolean onDownloaderCancel(Downloader downloader, int requestId, int type) {
            // A cancel shows no dialog. It only unregisters this listener and hides the progress
            // view.
            if (this.requestId != requestId) {
                return false;
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    downloader.unregisterListener(ImageDownloader.this);
                    // Close progress bar.
                    progressView.setVisibility(View.INVISIBLE);
                }
            });
            return false;
        }

        /**
         * Moves the downloaded cache file into the public Pictures directory and registers it with
         * the gallery. Returns null on success, or a localized message for the first failing
         * check: an empty path, a missing or non-regular file, no Pictures directory, unwritable
         * storage, or a failed move.
         */
        private String saveToGallery(String filePath) {
            StringResource sr = StringResource.getInstance();
            if ((filePath == null) || (filePath.length() <= 0)) {
                return sr.getText("Glape_Error_General_Invalid_Parameter");
            }
            DebugLog.logDebug("ImageDownloader", "saveToGallery: filePath: " + filePath);

            File file = new File(filePath);
            if (!file.exists() || !file.isFile()) {
                return sr.getText("Glape_Error_File_Open");
            }

            File baseDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            if (baseDirectory == null) {
                DebugLog.logError("ImageDownloader", "saveToGallery: Can't access to the storage.");
                return ApplicationUtil.getStorageUnreadableMessage();
            }
            if (!ApplicationUtil.isStorageWritable()) {
                DebugLog.logError("ImageDownloader", "saveToGallery: Can't write to the storage.");
                return ApplicationUtil.getStorageUnwritableMessage();
            }

            String fileName = file.getName();
            String extensionName = "";
            // The name is split at the last dot only when something follows that dot. photo.png
            // gives photo and png, and archive.tar.gz gives archive.tar and gz. photo. and photo
            // keep the whole name with an empty extension, and .png gives an empty base name with
            // png as the extension.
            int extensionIndex = fileName.lastIndexOf('.');
            if ((extensionIndex != -1) && ((extensionIndex + 1) < fileName.length())) {
                extensionName = fileName.substring(extensionIndex + 1);
                fileName = fileName.substring(0, extensionIndex);
            }

            // The export path is built by ApplicationUtil from the base name and the extension
            // inside the Pictures directory.
            String exportPath = ApplicationUtil.getExportFilePath(baseDirectory, fileName, extensionName);
            DebugLog.logDebug("ImageDownloader", "saveToGallery: exportPath: " + exportPath);
            if (!FileUtil.moveFile(filePath, exportPath)) {
                DebugLog.logError("ImageDownloader", "saveToGallery: Failed to move the file.");
                DebugLog.logError("ImageDownloader", " srcFile: " + filePath);
                DebugLog.logError("ImageDownloader", " dstFile: " + exportPath);
                return sr.getText("Glape_Error_File_Move");
            }

            // The gallery registration result is not checked. Once the move has succeeded, the
            // method reports success.
            ApplicationUtil.registerMediaFileToGallery(exportPath, null);
            return null;
        }
    }

}
