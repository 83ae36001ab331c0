/*
 * Runs the Android activity that owns a native drawing instance and connects it to the platform.
 * The constructor builds the ad, purchase, reward and account managers and creates the native
 * instance. onCreate restores saved state, builds the stylus controller and registers the
 * vector-file and downloader listeners. Native code calls in through public methods such as
 * openScreen, openImagePicker, openUrl and startManagers; their results come back through
 * onActivityResult and onRequestPermissionsResult and are reported with the *Native methods. State
 * shared across these calls includes nativeInstance, maxTextureSize, shareParameter and the
 * pending gallery import, and releaseActivityResources and releaseResources undo the
 * registrations.
 */
package jp.ne.cytemex.ibispaintx.app.glwtk;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import ads.AdMobPrivacy;
import analytics.ActivityLifecycleHooks;
import sharing.ShareContentType;
import app.diagnostics.DebugLog;
import app.diagnostics.ErrorMessages;
import app.diagnostics.EventLogger;
import app.diagnostics.NativeLoader;
import gallery.GalleryImportHandler;
import app.notification.FcmNotificationManager;
import reward.RewardManager;
import sharing.ArtFileShareParameter;
import app.android.stylus.DigitalStylusController;
import app.vectorfile.VectorFileImporter;
import window.LegacyWindowHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

import jp.ne.cytemex.ibispaint.app.R;
import jp.ne.cytemex.ibispaintx.app.IbisPaintApplication;
import jp.ne.cytemex.ibispaintx.app.account.AccountManager;
import jp.ne.cytemex.ibispaintx.app.advertisement.InterstitialAdManager;
import jp.ne.cytemex.ibispaintx.app.artlist.ArtListShareTargetActivity;
import jp.ne.cytemex.ibispaintx.app.glwtk.downloader.Downloader;
import jp.ne.cytemex.ibispaintx.app.glwtk.downloader.DownloaderListener;
import jp.ne.cytemex.ibispaintx.app.jni.NativeException;
import jp.ne.cytemex.ibispaintx.app.jni.PurchaseManagerAdapter;
import jp.ne.cytemex.ibispaintx.app.jni.RewardManagerAdapter;
import jp.ne.cytemex.ibispaintx.app.jni.ServiceAccountManagerAdapter;
import jp.ne.cytemex.ibispaintx.app.jni.StringResource;
import jp.ne.cytemex.ibispaintx.app.network.BrowserActivity;
import jp.ne.cytemex.ibispaintx.app.provider.IbisPaintContentProvider;
import jp.ne.cytemex.ibispaintx.app.purchase.PurchaseItem;
import jp.ne.cytemex.ibispaintx.app.purchase.PurchaseItem2;
import jp.ne.cytemex.ibispaintx.app.purchase.PurchaseManager;
import jp.ne.cytemex.ibispaintx.app.purchase.PurchaseManagerListener;
import jp.ne.cytemex.ibispaintx.app.purchase.PurchaseUtil;
import jp.ne.cytemex.ibispaintx.app.share.ShareTool;
import jp.ne.cytemex.ibispaintx.app.tutorial.TutorialActivity;
import jp.ne.cytemex.ibispaintx.app.util.ApplicationUtil;
import jp.ne.cytemex.ibispaintx.app.util.DeviceUtil;
import jp.ne.cytemex.ibispaintx.app.util.ImageUtil;

///////////////////////////////////////////////////////////////////////////////////////////////////
// Classes
///////////////////////////////////////////////////////////////////////////////////////////////////

/**
 * @br IbisPaintXのアクティビティクラスです。
 */
public class IbisPaintActivity extends GlapeActivity implements PurchaseManagerListener, PurchaseManagerAdapter.Callback, RewardManagerAdapter.Callback, ServiceAccountManagerAdapter.Callback, VectorFileImporter.VectorFileListener, DownloaderListener, FcmNotificationManager.FcmTokenListener {
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // Constants
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    /** @en Sign in to HUAWEI ID. @br ファーウェイのIDにサインインします。 */
    public static final int REQUEST_CODE_SIGN_IN_HUAWEI_ID = 518;
    /** @en Request code to import images. @br 画像のインポートを要求するときのリクエストコードです。 */
    private static final int REQUEST_CODE_GET_IMAGE_CONTENT = 513;
    /** @en Request code to open a screen. @br 画面を開くときのリクエストコードです。 */
    private static final int REQUEST_CODE_OPEN_SCREEN = 514;
    /** @en Request code to open a tutorial screen. @br チュートリアル画面を開くときのリクエストコードです。 */
    private static final int REQUEST_CODE_OPEN_TUTORIAL = 517;
    /** @en Request permission of reading files. @br ファイルの読み込み権限を要求するときのリクエストコードです。 */
    private static final int REQUEST_PERMISSION_RESULT_READ = 515;

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // Loads the ibis libraries.
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    static {
        // Runs once when the class is initialised, so the native methods declared below are bound
        // before the constructor calls createInstanceNative.
        NativeLoader.loadLibrary();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // Member Variables
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    private InterstitialAdManager interstitialAdManager;
    /**
     * Created in the constructor and handed to purchaseManagerAdapter, so the activity and the
     * adapter work on the same manager; it also drives the reward and ad setup in initManagers and
     * the flow started by logInPlatform.
     */
    private PurchaseManager purchaseManager;
    private PurchaseManagerAdapter purchaseManagerAdapter;
    private RewardManager rewardManager;
    private RewardManagerAdapter rewardManagerAdapter;
    private AccountManager accountManager;
    private ServiceAccountManagerAdapter serviceAccountManagerAdapter;
    /**
     * Stays null until onCreate builds it with glapeView. The lifecycle and key handlers below
     * call it directly, so they depend on onCreate having run first.
     */
    private DigitalStylusController digitalStylusController;
    /** @br 現在画像インポートの処理を受け持つ変数です。 */
    private GalleryImportHandler galleryImportHandler;
    /** @br 画像インポート時の最大のサイズです。 */
    private int maxTextureSize;
    /** @br 画像のインポートが完了したか表す変数です。 */
    private boolean imageImported;
    /** @br 現在編集中のアートファイル共有時のパラメーターです。 */
    private ArtFileShareParameter shareParameter;
    /** @br 現在権限要求中のインポートの対象ファイルです。 */
    private Intent pendingImportGalleryImage;
    /** @br アクティビティが破棄されたあと、再表示されたときにまだ権限要求を出す必要があることを表す変数です。 */
    private boolean pendingImportGalleryImageChecked;
    /** @br UserがScreenにタッチしたかどうかを表す変数です。 */
    private boolean userTouching;

    /** @br レビューするよう促すアラートを表示するときのダイアログです。 */
    private AlertDialog reviewDialog;

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    public IbisPaintActivity() {
        // Every collaborator is built here, before onCreate, so that onCreate and
        // onRestoreInstanceState can hand the saved state straight to them.
        super("IbisPaintActivity");
        interstitialAdManager = new InterstitialAdManager(this);

        // The activity registers itself as purchase observer. initialize(this) gives the adapter
        // this activity as its callback, and the adapter is bound to the same manager, so both see
        // the same purchases.
        purchaseManager = new PurchaseManager(this);
        purchaseManager.addPurchaseObserver(this);
        purchaseManagerAdapter = new PurchaseManagerAdapter();
        purchaseManagerAdapter.initialize(this);
        purchaseManagerAdapter.setPurchaseManager(purchaseManager);

        // Same adapter pattern as for purchases: the adapter takes this activity as callback and
        // wraps the one RewardManager that the lifecycle methods forward to.
        rewardManager = new RewardManager(this);
        rewardManagerAdapter = new RewardManagerAdapter();
        rewardManagerAdapter.initialize(this);
        rewardManagerAdapter.setRewardManager(rewardManager);

        // The account manager is wrapped the same way; setServiceAccountManagerAdapterNative later
        // hands the adapter to native code in initManagers.
        accountManager = new AccountManager(this);
        accountManager.setGlapeMode(true);
        serviceAccountManagerAdapter = new ServiceAccountManagerAdapter();
        serviceAccountManagerAdapter.initialize(this);
        serviceAccountManagerAdapter.setServiceAccountManager(accountManager);

        // The stylus controller needs glapeView and is created in onCreate after super.onCreate,
        // so it starts as null here.
        digitalStylusController = null;
        galleryImportHandler = new GalleryImportHandler(this);
        maxTextureSize = 0;
        imageImported = false;
        shareParameter = null;

        pendingImportGalleryImage = null;
        pendingImportGalleryImageChecked = false;

        userTouching = false;

        // A failure is logged and passed to catchNativeException. The native-calling paths below
        // test nativeInstance against 0 before using it.
        try {
            nativeInstance = createInstanceNative();
        } catch (NativeException exception) {
            DebugLog.logErrorThrowable("IbisPaintActivity", "Constructor: Failed to construct a native instance.", exception);
            catchNativeException(exception);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // Methods
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    private void dismissReviewDialog() {
        // With no dialog open this does nothing. Clearing the field lets a second call from a
        // button handler or releaseActivityResources skip the dismissal.
        if (reviewDialog == null) {
            return;
        }
        reviewDialog.dismiss();
        reviewDialog = null;
    }
    /** @br 画像のインポートに失敗したときのエラーを表示します。 */
    private void notifyErrorGetImage(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        StringResource stringResource = StringResource.getInstance();
        builder.setTitle(stringResource.getText("Error"));

        // A null or empty message falls back to the localized "unknown" string, so the %@
        // placeholder is never filled with nothing.
        if (message == null || message.length() <= 0) {
            message = getString(R.string.unknown);
        }
        // Every %@ in the localized template is replaced with the message. For example, a template
        // "Import failed: %@" with "Failed to get a bitmap." gives "Import failed: Failed to get a
        // bitmap."
        String text = stringResource.getText("Canvas_Import_Photo_Library_Error").replace("%@", message);

        builder.setMessage(text);
        // The OK handler is an empty static method, so pressing OK only closes the dialog; native
        // code has already been told of the failure by the caller.
        builder.setNeutralButton(R.string.ok, IbisPaintActivity::onImportErrorDismissed);
        builder.show();
    }
    /** @br 画像のインポートに失敗し原因がメモリ不足だったことを表示します。 */
    private void notifyErrorGetImage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        StringResource stringResource = StringResource.getInstance();
        builder.setTitle(stringResource.getText("Error"));
        String text = stringResource.getText("Canvas_Import_Library_Memory_Error");

        builder.setMessage(text);
        // Memory failures use a fixed localized text with no placeholder, so no message is passed
        // in.
        builder.setNeutralButton(R.string.ok, IbisPaintActivity::onMemoryErrorDismissed);
        builder.show();
    }
    /**
     * Empty button handlers for the two error dialogs; the dialog closes by itself when OK is
     * pressed.
     */
    private static void onImportErrorDismissed(DialogInterface dialog, int which) {
    }
    private static void onMemoryErrorDismissed(DialogInterface dialog, int which) {
    }

    /**
     * The format string receives the application name twice, once for each of its two arguments.
     * The formatted text is then shown inside the import error template through
     * notifyErrorGetImage.
     */
    private void showStoragePermissionError() {
        StringResource stringResource = StringResource.getInstance();
        String message = String.format(
                stringResource.getText("Error_Storage_Permission"),
                ApplicationUtil.getApplicationName(), ApplicationUtil.getApplicationName());
        notifyErrorGetImage(message);
    }

    /** @br 画像をインポートするためのIntentを発行します。 */
    private void openImagePicker(int maxTextureSize) {
        // Stored so that handleImageIntent, which runs later from onActivityResult, the permission
        // result or onResume, can bound the decoded bitmap. It is also saved in
        // onSaveInstanceState so the bound survives recreation while the picker is open.
        this.maxTextureSize = maxTextureSize;
        Intent getContentIntent = new Intent();
        // Devices flagged by DeviceUtil use ACTION_PICK and all others ACTION_GET_CONTENT. Either
        // way, the chosen image returns to onActivityResult under REQUEST_CODE_GET_IMAGE_CONTENT.
        if (DeviceUtil.shouldNotUseGetContentIntent()) {
            getContentIntent.setAction(Intent.ACTION_PICK);
        } else {
            getContentIntent.setAction(Intent.ACTION_GET_CONTENT);
        }
        getContentIntent.setType("image/*");
        try {
            startActivityForResult(getContentIntent, REQUEST_CODE_GET_IMAGE_CONTENT);
        } catch (ActivityNotFoundException exception) {
            DebugLog.logErrorThrowable("IbisPaintActivity", "openImagePicker: Failed to start an intent of getting an image.", exception);
            notifyGetImageFailed();
            StringResource stringResource = StringResource.getInstance();
            notifyErrorGetImage(stringResource.getText("Canvas_Import_Photo_Library_NoApp"));
        }
    }

    // 画像の取得がキャンセルされたことをネイティブに通知します。
    private void notifyGetImageCancelled() {
        try {
            onCancelGetImageNative(nativeInstance);
        } catch (NativeException exception) {
            DebugLog.logErrorThrowable("IbisPaintActivity", "onCancelGetImageIntent: A native exception occurred.", exception);
            catchNativeException(exception);
        }
    }
    /**
     * Tells native code the image request failed. The failure paths in this class call it before
     * showing their error dialog, so native state and the UI agree.
     */
    private void notifyGetImageFailed() {
        try {
            onFailGetImageNative(nativeInstance);
        } catch (NativeException exception) {
            DebugLog.logErrorThrowable("IbisPaintActivity", "onFailGetImageIntent: A native exception occurred.", exception);
            catchNativeException(exception);
        }
    }

    /**
     * Both link buttons open their URL through openUrl, which runs on the UI thread, and then
     * close the review dialog.
     */
    private void onReviewClicked(String reviewUrl, View view) {
        openUrl(reviewUrl, null, null);
        dismissReviewDialog();
    }
    private void onReportClicked(String reportUrl, View view) {
        openUrl(reportUrl, null, null);
        dismissReviewDialog();
    }

    /** @br Screenを開きます。 */
    public boolean openScreen(int screen, byte[] parameter, boolean forResult) {
        Runnable runnable = null;
        String url = null;
        boolean popupMode = false;
        // For the browser screen, the parameter holds a modified-UTF-8 string (a two-byte length,
        // then the bytes) followed by one boolean byte, as DataOutputStream writes them. No other
        // screen reads anything from it.
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(parameter));
        try {
            if (screen == BROWSER_SCREEN_ID) {
                url = stream.readUTF();
                popupMode = stream.readBoolean();
            }
        } catch (IOException exception) {
            DebugLog.logErrorThrowable("IbisPaintActivity", "openScreen: An I/O error occurred while reading parameter data.", exception);
            return false;
        } finally {
            try {
                stream.close();
            } catch (IOException exception) {
                DebugLog.logWarningThrowable("IbisPaintActivity", "openScreen: close() failed.", exception);
            }
        }
        // Screen id 201 opens the tutorial; any other non-browser id is logged and rejected. A
        // browser request with an empty URL is rejected as well.
        if (screen != BROWSER_SCREEN_ID) {
            if (screen != 201) {
                DebugLog.logError("IbisPaintActivity", "openScreen: Unknown screen id: " + screen);
            } else {
                runnable = () -> openTutorialScreen(forResult);
            }
        } else if (url.length() > 0) {
            // Copied into final locals so the lambda can capture them.
            final String browserUrl = url;
            final boolean browserPopupMode = popupMode;
            runnable = () -> openBrowserScreen(browserUrl, browserPopupMode, forResult);
        } else {
            DebugLog.logError("IbisPaintActivity", "openScreen: Parameter url cannot be an empty.");
        }
        // false means nothing was scheduled. true only means the opening ran or was queued, not
        // that the activity started.
        if (runnable == null) {
            return false;
        }
        // Starting an activity must happen on the UI thread. runOnUIThread is this class's
        // override, which posts through glapeView.
        if (ApplicationUtil.isUIThread()) {
            runnable.run();
        } else {
            runOnUIThread(runnable);
        }
        return true;
    }
    /** @br ブラウザ画面を開きます。 */
    private void openBrowserScreen(String url, boolean popupMode, boolean forResult) {
        // dispatchTouchEvent sets userTouching and onResume clears it. false therefore means no
        // touch reached this activity since it last resumed, and the view is told the transition
        // was automatic.
        if (!userTouching) {
            // Not triggered by a user touch.
            ((IbisPaintView) glapeView).onActivityAutoTransition();
        }
        Intent intent = new Intent(this, BrowserActivity.class);
        intent.putExtra("URL", url);
        intent.putExtra("POPUP_MODE", !popupMode);
        intent.putExtra("AUTO_LOGIN", true);
        // With forResult, the browser's result returns to onActivityResult and is reported to
        // native code by handleScreenResult as the browser screen.
        if (forResult) {
            startActivityForResult(intent, REQUEST_CODE_OPEN_SCREEN);
        } else {
            startActivity(intent);
        }
        // The popup flag picks the animation: a horizontal slide for popup mode, a slide up from
        // the bottom otherwise.
        if (popupMode) {
            overridePendingTransition(R.anim.activity_slide_from_right, R.anim.activity_slide_to_left);
        } else {
            overridePendingTransition(R.anim.activity_slide_from_bottom, R.anim.activity_no_animation);
        }
    }

    /** @br チュートリアル画面を開きます。 */
    private void openTutorialScreen(boolean forResult) {
        // Same automatic-transition check as for the browser screen.
        if (!userTouching) {
            // Not triggered by a user touch.
            ((IbisPaintView) glapeView).onActivityAutoTransition();
        }
        Intent intent = new Intent(this, TutorialActivity.class);
        // REQUEST_CODE_OPEN_TUTORIAL is mapped back to screen id 201 in handleScreenResult, so
        // native code sees the same id it passed to openScreen.
        if (forResult) {
            startActivityForResult(intent, REQUEST_CODE_OPEN_TUTORIAL);
        } else {
            startActivity(intent);
        }
        overridePendingTransition(R.anim.activity_slide_from_bottom, R.anim.activity_no_animation);
    }

    /** @br レビューを促すアラートを開きます。 */
    public void openReviewGuidingAlert(String reviewUrl, String reportUrl) {
        // Both URLs are required, because each of the dialog's two link buttons opens one of them.
        if (reviewUrl == null || reviewUrl.length() <= 0 || reportUrl == null || reportUrl.length() <= 0) {
            DebugLog.logWarning("IbisPaintActivity", "openReviewGuidingAlert: Parameter reviewUrl or/and reportUrl is/are null or empty.");
            return;
        }
        // The dialog must be built on the UI thread, so calls from other threads are posted with
        // Activity.runOnUiThread.
        Runnable runnable = () -> showReviewGuidingDialog(reviewUrl, reportUrl);
        if (ApplicationUtil.isUIThread()) {
            runnable.run();
        } else {
            runOnUiThread(runnable);
        }
    }

    private void showReviewGuidingDialog(String reviewUrl, String reportUrl) {
        // getSystemService can return null. In that case no dialog is shown and reviewDialog keeps
        // its previous value.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            DebugLog.logError("IbisPaintActivity", "openReviewGuidingAlert: Failed to get LayoutInflater service.");
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog is not cancelable, so it closes only through one of its three buttons or
        // through releaseActivityResources; each of these calls dismissReviewDialog.
        builder.setCancelable(false);

        StringResource stringResource = StringResource.getInstance();

        // The layout is inflated without a parent and attached with setView below. All its texts
        // come from StringResource instead of the layout.
        View layout = inflater.inflate(R.layout.alert_recommend_review, null);
        TextView title = layout.findViewById(R.id.alert_recommend_review_title);
        title.setText(stringResource.getText("MyGallery_ReviewAlert_Title"));
        TextView commentText = layout.findViewById(R.id.alert_recommend_review_comment);
        commentText.setText(stringResource.getText("MyGallery_ReviewAlert_Message"));

        Button reviewButton = layout.findViewById(R.id.alert_recommend_review_review);
        reviewButton.setText(stringResource.getText("MyGallery_ReviewAlert_Review"));

        reviewButton.setOnClickListener((View view) -> {
            onReviewClicked(reviewUrl, view);
        });

        Button reportButton = layout.findViewById(R.id.alert_recommend_review_report);
        reportButton.setText(stringResource.getText("MyGallery_ReviewAlert_Report"));

        reportButton.setOnClickListener((View view) -> {
            onReportClicked(reportUrl, view);
        });

        Button cancelButton = layout.findViewById(R.id.alert_recommend_review_cancel);
        cancelButton.setText(stringResource.getText("Cancel"));

        cancelButton.setOnClickListener((View view) -> {
            onCancelReviewClicked(view);
        });

        // Kept in reviewDialog so the button handlers and releaseActivityResources can dismiss it
        // later.
        reviewDialog = builder.create();
        reviewDialog.setView(layout);
        reviewDialog.show();
    }
    private void onCancelReviewClicked(View view) {
        dismissReviewDialog();
    }

    /** @br YouTubeのURLを開きます。 */
    public void openYouTubeApp(String url) {
        // Any thread may call this; the actual launch runs on the UI thread.
        Runnable runnable = () -> launchYouTubeApp(url);
        if (ApplicationUtil.isUIThread()) {
            runnable.run();
        } else {
            runOnUiThread(runnable);
        }
    }

    private void launchYouTubeApp(String url) {
        // The steps run in order. A non-video URL or a missing id opens nothing. Otherwise the app
        // scheme is tried, and the plain URL in a browser is the fallback.
        if (!ApplicationUtil.isYoutubeMovieUrl(url)) {
            DebugLog.logWarning("IbisPaintActivity", "openYouTubeApp: url is not YouTube movie url: " + url);
            return;
        }
        String videoId = ApplicationUtil.getYoutubeVideoIdFromMovieUrl(url);
        if (videoId == null || videoId.length() <= 0) {
            DebugLog.logWarning("IbisPaintActivity", "openYouTubeApp: Failed to get a video id from url: " + url);
            return;
        }

        PackageManager packageManager = getPackageManager();
        if (packageManager == null) {
            DebugLog.logError("IbisPaintActivity", "openYouTubeApp: Failed to get PackageManager class.");
            return;
        }

        final String intentAction = "android.intent.action.VIEW";
        final String extraVideoId = "VIDEO_ID";

        // The intent carries vnd.youtube:<id> as data and the id again in the VIDEO_ID extra.
        // resolveActivity checks first that some app handles it; without one, the browser path is
        // taken directly.
        final Intent intent = new Intent(intentAction);
        intent.setData(Uri.parse("vnd.youtube:" + videoId));
        intent.putExtra(extraVideoId, videoId);
        if (intent.resolveActivity(packageManager) != null) {
            try {
                startActivity(intent);
                return;
            } catch (ActivityNotFoundException exception) {
                DebugLog.logErrorThrowable("IbisPaintActivity", "openYouTubeApp: Failed to open YouTube app.", exception);
            }
        }
        // Reached when no activity resolves the intent or starting it throws. The original URL is
        // then opened through openUrl.
        openUrl(url, null, null);
    }

    /** @br 開いた画面から戻ったときの結果をネイティブに通知します。 */
    private void handleScreenResult(int requestCode, int resultCode, Intent intent) {
        // スクリーンからの値(intent)は現在全て無視しています
        int openedScreen;
        // Maps the request code back to the screen id native code used in openScreen:
        // REQUEST_CODE_OPEN_SCREEN is the browser and REQUEST_CODE_OPEN_TUTORIAL is 201. Unknown
        // codes are logged and not reported.
        switch (requestCode) {
            case REQUEST_CODE_OPEN_SCREEN:
                openedScreen = BROWSER_SCREEN_ID;
                break;
            case REQUEST_CODE_OPEN_TUTORIAL:
                openedScreen = 201;
                break;
            default:
                DebugLog.logWarning("IbisPaintActivity", "onFinishScreen: Unknown request code: " + requestCode);
                return;
        }
        int result;
        // RESULT_OK becomes 0; RESULT_CANCELED and any other code become -1. Native code therefore
        // only ever sees these two values.
        switch (resultCode) {
            case RESULT_OK:
                result = 0;
                break;
            case RESULT_CANCELED:
                result = -1;
                break;
            default:
                DebugLog.logWarning("IbisPaintActivity", "onFinishScreen: Unknown result code: " + resultCode);
                result = -1;
                break;
        }
        byte[] returnValue = null;
        // Nothing is written to the stream, so native code receives a zero-length array as the
        // return value.
        try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
            returnValue = stream.toByteArray();
        } catch (IOException exception) {
            DebugLog.logErrorThrowable("IbisPaintActivity", "onFinishScreen: An I/O error occurred while writing the result data.", exception);
        }

        try {
            onFinishScreenNative(nativeInstance, openedScreen, result, returnValue);
        } catch (NativeException exception) {
            DebugLog.logErrorThrowable("IbisPaintActivity", "onFinishScreen: A native exception occurred.", exception);
            catchNativeException(exception);
        }
    }

    /**
     * Runs on the UI thread through startManagers. It needs the native instance from the
     * constructor, because it pushes the token and the manager references to native code.
     */
    private void initManagers() {
        FcmNotificationManager fcmNotificationManager = IbisPaintApplication.getApplication().getFcmNotificationManager();
        // The activity is registered as token listener, so later refreshes arrive through
        // onNotificationManagerUpdateFcmToken. A token that is already available is pushed to
        // native code just below.
        fcmNotificationManager.setTokenListener(this);
        if (!fcmNotificationManager.isStarted()) {
            fcmNotificationManager.startNotificationService(this);
        }
        try {
            String notificationToken = fcmNotificationManager.getFcmToken();
            // A null or empty token is not sent to native code.
            if (notificationToken != null && notificationToken.length() > 0) {
                onUpdateFcmTokenNative(nativeInstance, notificationToken);
            }
        } catch (NativeException exception) {
            DebugLog.logErrorThrowable("IbisPaintActivity", "startManagers: A native exception occurred.", exception);
            catchNativeException(exception);
        }

        Intent launchIntent = getIntent();
        // handleLaunchIntent receives the intent that started this activity; a non-null return is
        // started as a further activity.
        Intent notificationIntent = fcmNotificationManager.handleLaunchIntent(this, launchIntent);
        if (notificationIntent != null) {
            startActivity(notificationIntent);
        }

        // Purchases are loaded before the reward and ad managers start, because both are told
        // whether any item has been purchased.
        purchaseManager.start();
        purchaseManager.loadPurchases();
        PurchaseUtil.setUserProperty();
        rewardManager.setHasPurchasedItems(purchaseManager.hasPurchasedItem());
        rewardManager.start();
        interstitialAdManager.start(purchaseManager.hasPurchasedItem());
        accountManager.registerFacebookCallback();

        // Native code gets the ad manager and the account adapter here. releaseActivityResources
        // passes null for both to undo this.
        try {
            setInterstitialAdManagerNative(nativeInstance, interstitialAdManager);
            setServiceAccountManagerAdapterNative(nativeInstance, serviceAccountManagerAdapter);
        } catch (NativeException exception) {
            DebugLog.logErrorThrowable("IbisPaintActivity", "startManagers: A native exception occurred.", exception);
            catchNativeException(exception);
        }
    }

    /** @br 画像取得のIntentから画像を読み込み、ネイティブに渡します。 */
    private void handleImageIntent(Intent intent) {
        ImageUtil.BitmapInfo imageInfo = null;
        try {
            // The decoded size is bounded by a square of maxTextureSize on each side. The value
            // comes from the latest openImagePicker call or from the saved state.
            final Point maxSize = new Point(maxTextureSize, maxTextureSize);
            imageInfo = ImageUtil.convertIntentToBitmap(intent, getContentResolver(), maxSize);
        } catch (IOException exception) {
            notifyGetImageFailed();
            notifyErrorGetImage(ErrorMessages.buildMessage(null, exception));
            return;
        } catch (OutOfMemoryError exception) {
            notifyGetImageFailed();
            notifyErrorGetImage();
            return;
        } catch (RuntimeException exception) {
            notifyGetImageFailed();
            notifyErrorGetImage("Can't get the image.");
            return;
        }
        // A decode that returns no bitmap is handled like a failure, so native code always hears
        // either success or failure.
        if (imageInfo == null || imageInfo.bitmap == null) {
            notifyGetImageFailed();
            notifyErrorGetImage("Failed to get a bitmap.");
            return;
        }
        final int imageWidth = imageInfo.bitmap.getWidth();
        final int imageHeight = imageInfo.bitmap.getHeight();
        // The pixel count is width times height; for example, 4096 x 4096 gives 16,777,216
        // entries.
        final int imageSize = imageWidth * imageHeight;
        int[] data = null;
        try {
            // The array passed to native code holds data[0]=width, data[1]=height and data[2]=dpi,
            // followed by the packed ARGB pixels row by row from index 3. A 2 x 2 image, for
            // example, gives an array of 7 ints.
            data = new int[imageSize + 3];
            data[0] = imageWidth;
            data[1] = imageHeight;
            data[2] = imageInfo.dpi;
            imageInfo.bitmap.getPixels(data, 3, imageWidth, 0, 0, imageWidth, imageHeight);
        } catch (OutOfMemoryError exception) {
            DebugLog.logErrorThrowable("IbisPaintActivity", "onSuccessGetImageIntent: Failed to alloc the buffer.", exception);
            notifyGetImageFailed();
            notifyErrorGetImage();
            return;
        } finally {
            // The bitmap is recycled whether or not the copy succeeded; from here on its pixels
            // live only in data.
            imageInfo.bitmap.recycle();
        }
        try {
            onSuccessGetImageNative(nativeInstance, data);
            // Set only after native code has accepted the image. onResume resets it.
            imageImported = true;
        } catch (NativeException exception) {
            DebugLog.logDebugThrowable("IbisPaintActivity", "onSuccessGetImageIntent: A native exception occurred.", exception);
            catchNativeException(exception);
        }
    }

    /**
     * Toggles the application's share tool. It is switched on while the picker or the share
     * chooser is open and switched off when their result arrives.
     */
    private void setShareToolActive(boolean active) {
        IbisPaintApplication application = IbisPaintApplication.getApplication();
        IbisPaintGlapeApplication glapeApplication = application.getGlapeApplication();
        glapeApplication.getShareTool().setShareEnabled(active);
    }

    /** @br リスナーやネイティブへの参照を解除します。 */
    protected void releaseActivityResources() {
        // Called from releaseResources when finishing is set and from onDestroy when it is not. It
        // removes the listeners and native references that onCreate and initManagers set up.
        dismissReviewDialog();
        IbisPaintApplication.getApplication().getGlapeApplication().getIpvFileDownloader().unregisterListener(this);
        VectorFileImporter.getInstance().removeListener(this);
        try {
            // With no native instance there is nothing to detach, so the native calls are skipped.
            if (nativeInstance != 0) {
                setInterstitialAdManagerNative(nativeInstance, null);
                setServiceAccountManagerAdapterNative(nativeInstance, null);
            }
        } catch (NativeException exception) {
            DebugLog.logErrorThrowable("IbisPaintActivity", "onDestroy: A native exception occurred.", exception);
        }
        // glapeView may already be gone, so the stylus controller is only detached from an
        // existing view.
        if (glapeView != null) {
            ((IbisPaintView) glapeView).setDigitalStylusController(null);
        }
    }

    @Override
    protected void pauseGlapeView() {
        // The pause is forwarded to each manager after the superclass; the stylus controller must
        // already exist, which onCreate ensures.
        super.pauseGlapeView();
        interstitialAdManager.onActivityPause();
        purchaseManager.onActivityPause();
        rewardManager.onPause();
        accountManager.onPause();
        digitalStylusController.onPause();
    }
    @Override
    protected void stopGlapeView() {
        super.stopGlapeView();
        interstitialAdManager.onActivityStop();
        purchaseManager.onActivityStop();
        rewardManager.onStop();
        accountManager.onStop();
        // On stop the stylus controller only pauses its sonar pen. resumeSonarPen in onRestart is
        // the counterpart.
        digitalStylusController.pauseSonarPen();
    }

    @Override
    protected void releaseSubclassResources() {
        // nativeInstance is reset to 0 in finally even if destroy throws. Later guarded calls then
        // skip the freed instance, and destroy is not attempted twice.
        if (nativeInstance != 0) {
            try {
                destroyInstanceNative(nativeInstance);
            } catch (NativeException exception) {
                DebugLog.logErrorThrowable("IbisPaintActivity", "destroyNativeInstance: A native exception occurred.", exception);
            } finally {
                nativeInstance = 0;
            }
        }
    }
    @Override
    protected void releaseResources() {
        // When finishing, the listener and native references are released here, before
        // super.releaseResources; onDestroy covers the case where finishing is false.
        if (finishing) {
            releaseActivityResources();
        }

        super.releaseResources();
        interstitialAdManager.onActivityDestroy();
        purchaseManager.removePurchaseObserver(this);
        purchaseManager.onActivityDestroy();
        purchaseManagerAdapter.terminate();
        rewardManager.release();
        rewardManagerAdapter.terminate();
        // The account manager is told whether the activity is finishing, as opposed to being
        // destroyed for recreation.
        accountManager.onDestroy(isFinishing());
        serviceAccountManagerAdapter.terminate();
        digitalStylusController.onDestroy();
        digitalStylusController.setActivity(null);

        FcmNotificationManager fcmNotificationManager = IbisPaintApplication.getApplication().getFcmNotificationManager();
        // The listener is cleared only if it still points at this activity, so a registration made
        // by a newer activity is kept.
        if (fcmNotificationManager.getTokenListener() == this) {
            fcmNotificationManager.setTokenListener(null);
        }
    }

    @Override
    protected void initializeViews() {
        // Binds the view fields shared with GlapeActivity to the views of activity_ibis_paint;
        // onCreate later hands glapeView to the stylus controller.
        rootLayout = (LinearLayout) findViewById(R.id.ibis_paint_container);
        viewFrameLayout = findViewById(R.id.ibis_paint_frame);
        focusDummyView = findViewById(R.id.ibis_paint_focus_dummy_view);
        glapeView = (GlapeView) findViewById(R.id.ibis_paint_gl_view);
        waitIndicatorLayout = (LinearLayout) findViewById(R.id.ibis_paint_wait_indicator_container);
        waitProgressBar = (ProgressBar) findViewById(R.id.ibis_paint_wait_indicator);
        waitIndicatorText = (TextView) findViewById(R.id.ibis_paint_wait_indicator_text);
        progressBar = (ProgressBar) findViewById(R.id.ibis_paint_wait_indicator_progress_bar);
    }
    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_ibis_paint;
    }
    @Override
    protected String createErrorMessage(StringResource stringResource, NativeException exception) {
        // Null inputs log an event and yield null. Otherwise every %ls in the template is replaced
        // with the exception's error message.
        if (stringResource == null || exception == null) {
            EventLogger.logEvent(false, "Parameter(s) cannot be a null.");
            return null;
        }
        return stringResource.getText("Error_GlapeScreen_CannotBack").replace("%ls", ErrorMessages.getErrorMessage(exception));
    }

    // Creates an intent of a choose dialog for sharing images.
    @Override
    protected Intent createFileShareChooserIntent(Intent shareIntent, int requestCode, String filePath, String name) {
        Intent intent = super.createFileShareChooserIntent(shareIntent, requestCode, filePath, name);
        // When the superclass builds no chooser, sharing is aborted and the share tool stays as it
        // was.
        if (intent == null) {
            DebugLog.logError("IbisPaintActivity", "createFileShareChooserIntent: Failed to create a chooser intent.");
            return null;
        }
        // Only art-file shares whose parameter was stored by createSharedFileUri are customized;
        // other shares get the plain chooser.
        if (ArtFileShareParameter.isArtFileShareRequest(requestCode) && shareParameter != null) {
            final ArtFileShareParameter parameter = shareParameter;
            // 3: IPV file
            if (parameter.getShareType() == 3) {
                // EXTRA_EXCLUDE_COMPONENTS is honored from API 24 on. The first activity of this
                // package that accepts shareIntent is removed from the chooser.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    PackageManager packageManager = getPackageManager();
                    List<ResolveInfo> shareActivities = packageManager.queryIntentActivities(shareIntent, 0);
                    String packageName = getPackageName();
                    ComponentName ownActivityName = null;
                    for (ResolveInfo activity : shareActivities) {
                        if (packageName.equals(activity.activityInfo.packageName)) {
                            ownActivityName = new ComponentName(activity.activityInfo.packageName, activity.activityInfo.name);
                            break;
                        }
                    }
                    intent.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, new Parcelable[]{ownActivityName});
                }
                // In its place, a labeled initial intent that opens ArtListShareTargetActivity
                // with the art name and action is added, with its own label and the launcher icon.
                Intent shareTargetIntent = new Intent(this, ArtListShareTargetActivity.class);
                shareTargetIntent.putExtra("ART_LIST_SHARE_TARGET_NAME", parameter.getName());
                shareTargetIntent.putExtra("ART_LIST_SHARE_TARGET_ACTION", parameter.getAction());
                StringResource stringResource = StringResource.getInstance();
                LabeledIntent labeledIntent = new LabeledIntent(shareTargetIntent, getPackageName(), stringResource.getText("MyGallery_IPVShare"), R.mipmap.ic_launcher);
                intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{labeledIntent});
            }
        }
        // The share tool stays enabled while the chooser is open. clearCurrentShare and
        // handleFileShareDialogFinish disable it again.
        setShareToolActive(true);
        return intent;
    }

    public void configureFirebaseTopics() {
        IbisPaintApplication.getApplication().getFcmNotificationManager().configureFirebaseTopics(this);
    }

    /** @br 共有ダイアログのタイトルを返します。 */
    @Override
    protected String getShareChooserTitle(int shareId, String path, String action) {
        // A custom title is given only for art-file shares; for every other share this returns
        // null.
        if (ArtFileShareParameter.isArtFileShareRequest(shareId)) {
            StringResource stringResource = StringResource.getInstance();
            return stringResource.getText("MyGallery_ShareTitle");
        }
        return null;
    }

    // Creates an uri to share a file.
    @Override
    protected Uri createSharedFileUri(int shareId, String filePath, String name, byte[] additionalInformation, StringBuilder message) {
        if (ArtFileShareParameter.isArtFileShareRequest(shareId)) {
            ArtFileShareParameter parameter = new ArtFileShareParameter();
            // additionalInformation holds a serialized ArtFileShareParameter. If it cannot be
            // read, an error text is appended to message and null is returned.
            try (DataInputStream stream = new DataInputStream(new ByteArrayInputStream(additionalInformation))) {
                parameter.deserialize(stream);
            } catch (IOException exception) {
                DebugLog.logErrorThrowable("IbisPaintActivity", "prepareShareFile: Failed to deserialize the parameter class.", exception);
                message.append(ErrorMessages.buildMessage(null, exception));
                return null;
            }
            File shareFile = new File(filePath);
            // A missing path, or one naming a directory, appends the localized not-found text and
            // returns null.
            if (!shareFile.exists() || !shareFile.isFile()) {
                DebugLog.logError("IbisPaintActivity", "prepareShareFile: Share file does not exist or not a file: " + filePath);
                StringResource stringResource = StringResource.getInstance();
                message.append(stringResource.getText("Glape_Error_File_Not_Found"));
                return null;
            }
            ShareContentType contentType = null;
            // The share type picks the content type: 0 PNG, 1 JPEG, 2 MP4, 3 IPV, 4 PSD. Any other
            // value returns null without storing the parameter.
            switch (parameter.getShareType()) {
                case 0:
                    contentType = ShareContentType.Png;
                    break;
                case 1:
                    contentType = ShareContentType.Jpeg;
                    break;
                case 2:
                    contentType = ShareContentType.Mp4;
                    break;
                case 3:
                    contentType = ShareContentType.Ipv;
                    break;
                case 4:
                    contentType = ShareContentType.Psd;
                    break;
                default:
                    DebugLog.logError("IbisPaintActivity", "prepareShareFile: Unknown share type: " + parameter.getShareType());
                    return null;
            }
            // Stored only once a URI can be built. The chooser customization, the finish handler
            // and onSaveInstanceState read it.
            shareParameter = parameter;
            return IbisPaintContentProvider.buildContentUri(parameter.getName(), contentType);
        } else if (shareId == 261) {
            String fileName = ApplicationUtil.getNonExtensionNameFromPath(filePath).replace(ShareTool.getSettingsFileNamePrefix(), "");
            shareParameter = null;
            return IbisPaintContentProvider.buildContentUri(fileName, ShareContentType.Ipcfg);
        }
        return null;
    }

    // Clears temporary informations about sharing a file.
    @Override
    protected void clearCurrentShare() {
        super.clearCurrentShare();
        // Drops the stored art parameter and disables the share tool that
        // createFileShareChooserIntent enabled.
        shareParameter = null;
        setShareToolActive(false);
    }

    // Called when sharing finishes.
    @Override
    protected void handleFileShareDialogFinish(int resultCode, Intent data) throws NativeException {
        String mimeType = null;
        byte[] additionalResultData = null;
        if (ArtFileShareParameter.isArtFileShareRequest(currentShareId)) {
            try {
                // For art-file shares, the stored parameter is serialized and returned to native
                // code with the finish call. If serialization fails, native code is told of the
                // failure and still receives the finish call, with no extra data.
                if (shareParameter != null) {
                    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                    try (DataOutputStream stream = new DataOutputStream(byteStream)) {
                        shareParameter.serialize(stream);
                        additionalResultData = byteStream.toByteArray();
                    } finally {
                        byteStream.close();
                    }
                }
            } catch (IOException exception) {
                DebugLog.logErrorThrowable("IbisPaintActivity", "onFileShareDialogFinish: I/O error occurred.", exception);
                onFileShareDialogFailNative(nativeInstance, currentShareId, currentShareFilePath, ErrorMessages.buildMessage(null, exception));
            }
            if (data != null) {
                // The result intent's action is what is passed in the mimeType argument; for other
                // shares it stays null.
                mimeType = data.getAction();
            }
        }
        // A NativeException here propagates to the caller, so the share tool is only disabled
        // after native code has accepted the finish.
        onFileShareDialogFinishNative(nativeInstance, currentShareId, currentShareFilePath, mimeType, additionalResultData);
        setShareToolActive(false);
    }

    @Override
    public void openUrl(final String url, final String title, final String action) {
        // Opens the url on the UI thread.
        Runnable runnable = () -> openUrlInBrowser(url, title, action);
        if (ApplicationUtil.isUIThread()) {
            runnable.run();
        } else {
            runOnUiThread(runnable);
        }
    }
    // Opens the url using the implementation of the super class.
    private void openUrlInBrowser(final String url, final String title, final String action) {
        super.openUrl(url, title, action);
    }

    @Override
    public void runOnUIThread(Runnable runnable) {
        // Posts through glapeView. With no glapeView the runnable is not run. This is distinct
        // from Activity.runOnUiThread, which some methods here use instead.
        if (glapeView != null) {
            glapeView.runOnUIThread(runnable);
        }
    }

    public void openImagePicker(int x, int y, int shift, int out_size_w, int out_size_h) {
        // Only out_size_h is used, as the square size bound for the imported image; the other
        // arguments are not read.
        Runnable runnable = () -> openImagePicker(out_size_h);
        if (ApplicationUtil.isUIThread()) {
            runnable.run();
        } else {
            runOnUIThread(runnable);
        }
        // The share tool is enabled right away and disabled again when the picker result reaches
        // onActivityResult.
        setShareToolActive(true);
    }

    /**
     * Each native call takes the handle returned by createInstanceNative; the release and listener
     * paths guard against a handle of 0.
     */
    private native long createInstanceNative() throws NativeException;
    private native void destroyInstanceNative(long nativeInstance) throws NativeException;

    private native void onSuccessGetImageNative(long nativeInstance, int[] data) throws NativeException;
    private native void onCancelGetImageNative(long nativeInstance) throws NativeException;
    private native void onFailGetImageNative(long nativeInstance) throws NativeException;
    private native void onFinishScreenNative(long nativeInstance, int screen, int result, byte[] returnValue) throws NativeException;

    private native void setInterstitialAdManagerNative(long nativeInstance, InterstitialAdManager manager) throws NativeException;
    private native void setServiceAccountManagerAdapterNative(long nativeInstance, ServiceAccountManagerAdapter adapter) throws NativeException;

    private native void onAddLocalIpvFileNative(long nativeInstance, String filePath) throws NativeException;
    private native void onFinishDownloadIpvFileNative(long nativeInstance, String filePath) throws NativeException;
    private native void onUpdateFcmTokenNative(long nativeInstance, String token) throws NativeException;

    @Override
    public void catchNativeException(NativeException exception) {
        // Every native failure in this class ends in the superclass's handleNativeException.
        handleNativeException(exception);
    }

    public InterstitialAdManager getInterstitialAdManager() {
        return interstitialAdManager;
    }

    @Override
    public void finishScreen(boolean tutorialMode) {
        // tutorialMode is not consulted; the whole application exits, on the UI thread.
        Runnable runnable = this::exitApp;
        if (ApplicationUtil.isUIThread()) {
            runnable.run();
        } else {
            runOnUiThread(runnable);
        }
    }
    /** @br アプリを終了させます。 */
    private void exitApp() {
        ApplicationUtil.exitApplication(this);
    }

    public PurchaseManager getPurchaseManager() {
        return purchaseManager;
    }

    public boolean getIsPlayingMovie() {
        // Without a reward manager, no movie is reported as playing.
        if (rewardManager == null) {
            DebugLog.logError("IbisPaintActivity", "getIsPlayingMovie: An instance of RewardManager class is not set.");
            return false;
        }
        return rewardManager.isPlayingMovie();
    }
    public RewardManager getRewardManager() {
        return rewardManager;
    }

    public String getPlatformLogInButtonText() {
        IbisPaintApplication application = IbisPaintApplication.getApplication();
        // The returned text is the application's activity key for this activity.
        return application.getActivityKey(this);
    }

    public int getWebViewCount() {
        return glapeView.getWebViewCount();
    }
    /**
     * The platform methods delegate to the application: log out detaches this activity, log in
     * starts a purchase flow with purchaseManager, and silent log in attaches the activity.
     */
    public void logOutPlatform() {
        IbisPaintApplication application = IbisPaintApplication.getApplication();
        application.onActivityDetached(this);
    }
    public void logInPlatform() {
        IbisPaintApplication application = IbisPaintApplication.getApplication();
        application.startPurchase(this, purchaseManager);
    }
    public void logInPlatformSilently() {
        IbisPaintApplication application = IbisPaintApplication.getApplication();
        application.onActivityAttached(this);
    }
    public void startManagers() {
        // initManagers is run directly on the UI thread or posted there through glapeView.
        Runnable runnable = this::initManagers;
        if (ApplicationUtil.isUIThread()) {
            runnable.run();
        } else {
            runOnUIThread(runnable);
        }
    }

    public void onLoggedInOut(boolean loggedIn, String platform, int statusCode) {
        // The login result is passed unchanged to the account manager.
        accountManager.notifyLoggedInOutPlatform(loggedIn, platform, statusCode);
    }

    /**
     * All purchase observer callbacks are empty, so purchase events have no effect inside this
     * class.
     */
    @Override
    public void onPurchaseManagerSuccessGetPaymentItemInformation(PurchaseItem paymentItem, String isoCurrencyCode, String productName, String productId, float productPrice) {
    }
    @Override
    public void onPurchaseManagerFailGetPaymentItemInformation(PurchaseItem paymentItem, String reason) {
    }
    @Override
    public void onPurchaseManagerCancelPurchasePaymentItem(PurchaseItem paymentItem) {
    }
    @Override
    public void onPurchaseManagerFailPurchasePaymentItem(PurchaseItem paymentItem, String reason) {
    }
    @Override
    public void onPurchaseManagerSuccessPurchasePaymentItem(PurchaseItem2 paymentItem) {
    }
    @Override
    public void onPurchaseManagerNotifyAlreadyPurchasedPaymentItem(PurchaseItem2 paymentItem) {
    }
    @Override
    public void onPurchaseManagerFinishPurchase() {
    }
    @Override
    public void onPurchaseManagerRestorePaymentItem(PurchaseItem2 paymentItem) {
    }
    @Override
    public void onPurchaseManagerFinishRestorePurchase() {
    }
    @Override
    public void onPurchaseManagerCancelRestorePurchase() {
    }
    @Override
    public void onPurchaseManagerPaymentItemExpired(PurchaseItem2 paymentItem) {
    }
    @Override
    public void onPurchaseManagerPaymentItemCanceled(PurchaseItem2 paymentItem) {
    }
    @Override
    public void onPurchaseManagerFinishRestorePurchaseWithError(String reason) {
    }
    @Override
    public void onPurchaseManagerClosePurchaseMessage() {
    }
    @Override
    public void onPurchaseManagerFinishLogin() {
    }

    @Override
    public boolean onDownloaderStart(Downloader downloader, int id, int type) {
        return false;
    }
    @Override
    public boolean onDownloaderProgress(Downloader downloader, int id, int type, long downloaded, long max) {
        return false;
    }
    @Override
    public boolean onDownloaderSuccess(Downloader downloader, int id, int type, String path) {
        // 1: IPV file
        if (type == 1) {
            try {
                // With no native instance, the finished download is not reported.
                if (nativeInstance != 0) {
                    onFinishDownloadIpvFileNative(nativeInstance, path);
                }
            } catch (NativeException exception) {
                DebugLog.logErrorThrowable("IbisPaintActivity", "onDownloaderSuccess: A native exception occurred.", exception);
                catchNativeException(exception);
            }
        }
        return false;
    }
    @Override
    public boolean onDownloaderSuccess(Downloader downloader, int id, int type, byte[] data) {
        return false;
    }
    @Override
    public boolean onDownloaderFail(Downloader downloader, int id, int type, String message) {
        return false;
    }
    @Override
    public boolean onDownloaderPause(Downloader downloader, int id, int type) {
        return false;
    }
    @Override
    public boolean onDownloaderResume(Downloader downloader, int id, int type) {
        return false;
    }
    @Override
    public boolean onDownloaderCancel(Downloader downloader, int id, int type) {
        return false;
    }

    @Override
    public boolean onAddLocalVectorFile(String fileName) {
        try {
            // The vector file name is forwarded as a local IPV file, and false is returned whether
            // or not native code accepted it.
            if (nativeInstance != 0) {
                onAddLocalIpvFileNative(nativeInstance, fileName);
            }
        } catch (NativeException exception) {
            DebugLog.logErrorThrowable("IbisPaintActivity", "onAddLocalVectorFile: A native exception occurred.", exception);
            catchNativeException(exception);
        }
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Ad privacy settings are reapplied only in the free version, before the superclass
        // handles the change.
        if (ApplicationUtil.isFreeVersion()) {
            AdMobPrivacy.configure(this);
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // From API 23, the window helper configures the window before super.onCreate. Older
        // versions set the theme instead, which must happen before super.onCreate builds the
        // content to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LegacyWindowHelper.configure(this);
            super.onCreate(savedInstanceState);
        } else {
            setTheme(R.style.GlapeTheme);
            super.onCreate(savedInstanceState);
        }
        ApplicationUtil.onActivityCreate(this, savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the picker size bound and the pending share parameter saved by
            // onSaveInstanceState; the constructor's default is kept when a key is missing.
            maxTextureSize = savedInstanceState.getInt("MAX_TEXTURE_SIZE", maxTextureSize);
            Bundle bundle = savedInstanceState.getBundle("CURRENT_ART_FILE_SHARE_PARAMETER");
            if (bundle != null) {
                shareParameter = new ArtFileShareParameter(bundle);
            } else {
                shareParameter = null;
            }

            pendingImportGalleryImage = savedInstanceState.getParcelable("PENDING_IMPORT_GALLERY_IMAGE");
            // Becomes true only when a pending import was saved, so onResume re-checks the
            // permission for it once.
            boolean restored = true;
            if (pendingImportGalleryImage == null) {
                restored = false;
            }
            pendingImportGalleryImageChecked = restored;
        }
        galleryImportHandler.onCreate(savedInstanceState);
        ActivityLifecycleHooks.onCreate(this, savedInstanceState);
        interstitialAdManager.onActivityCreate(savedInstanceState);
        purchaseManager.onActivityCreate(savedInstanceState);
        rewardManager.onCreate(savedInstanceState);
        accountManager.loadFromConfiguration();
        accountManager.restoreState(savedInstanceState);
        // Created here because it needs glapeView; it is told at once that focus is lost, then
        // handed to the view.
        digitalStylusController = new DigitalStylusController(this, glapeView);
        digitalStylusController.onFocusLost();
        ((IbisPaintView) glapeView).setDigitalStylusController(digitalStylusController);

        // Both listeners are removed again in releaseActivityResources.
        VectorFileImporter.getInstance().addListener(this);
        IbisPaintApplication.getApplication().getGlapeApplication().getIpvFileDownloader().registerListener(this);
    }

    @Override
    protected void onDestroy() {
        if (!finishing) {
            // When not finishing, releaseResources skips the listener cleanup, so it is done here
            // before super.onDestroy.
            releaseActivityResources();
        }
        super.onDestroy();
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Any touch marks the user as interacting before normal dispatch, so screens opened in
        // response are treated as user-triggered.
        this.userTouching = true;
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The stylus controller sees key events first; a consumed key does not reach the
        // superclass.
        if (digitalStylusController.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (digitalStylusController.onKeyUp(keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /** @br Activityの結果がセットされた時呼び出されるメソッド */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_CODE_GET_IMAGE_CONTENT:
                // The picker has returned, so the share tool enabled in openImagePicker is turned
                // off whatever the result.
                setShareToolActive(false);
                if (resultCode == RESULT_OK) {
                    // Without permission to read the returned image, the intent is kept and
                    // storage permission is requested; the answer comes back in
                    // onRequestPermissionsResult. Only one pending import is allowed, so a second
                    // one is reported as cancelled and logged.
                    if (!ImageUtil.hasPermissionsToImportImageFrom(this, intent)) {
                        if (pendingImportGalleryImage != null) {
                            notifyGetImageCancelled();
                            EventLogger.logEvent(false,
                                    "IbisPaintActivity.onActivityResult called with requestCode == REQUEST_CODE_GET_IMAGE_CONTENT while there is a pending import process.");
                        } else {
                            pendingImportGalleryImage = intent;
                            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, REQUEST_PERMISSION_RESULT_READ);
                        }
                        return;
                    }
                    handleImageIntent(intent);
                    return;
                }
                // Any result other than RESULT_OK counts as a cancelled pick.
                notifyGetImageCancelled();
                return;
            case REQUEST_CODE_OPEN_SCREEN:
            case REQUEST_CODE_OPEN_TUTORIAL:
                handleScreenResult(requestCode, resultCode, intent);
                return;
        }
        // Other request codes are offered to each manager in turn. The first one that returns true
        // consumes the result; only if none does are the superclass and the application called.
        if (interstitialAdManager.onActivityResult(requestCode, resultCode, intent)) {
            return;
        }
        if (purchaseManager.onActivityResult(requestCode, resultCode, intent)) {
            return;
        }
        if (rewardManager.onActivityResult(requestCode, resultCode, intent)) {
            return;
        }
        if (accountManager.onActivityResult(requestCode, resultCode, intent)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, intent);
        IbisPaintApplication.getApplication().handleActivityResult(this, requestCode, resultCode, intent);
    }

    @Override
    public void onNotificationManagerUpdateFcmToken(String token) {
        DebugLog.logDebug("IbisPaintActivity", "onNotificationManagerUpdateFcmToken: token updated.");
        try {
            // Tokens arriving before the native instance exists, or after it is destroyed, are
            // dropped.
            if (nativeInstance != 0) {
                onUpdateFcmTokenNative(nativeInstance, token);
            }
        } catch (NativeException exception) {
            DebugLog.logErrorThrowable("IbisPaintActivity", "onNotificationManagerUpdateFcmToken: A native exception occurred.", exception);
            catchNativeException(exception);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the storage request made in onActivityResult is handled here; other codes go to the
        // superclass.
        if (requestCode != REQUEST_PERMISSION_RESULT_READ) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Without a pending intent there is nothing to import. The event is only logged, more
        // loudly below API 28.
        if (pendingImportGalleryImage == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                DebugLog.logWarning("IbisPaintActivity", "onRequestPermissionResult: pendingImportGalleryImage is null.");
            } else {
                EventLogger.logEvent(false, "IbisPaintActivity.onRequestPermissionsResult: pendingImportGalleryImage is null).");
            }
            return;
        }
        // Empty grantResults with a non-empty permissions array counts as an interrupted request
        // and ends at the cancel path. A grant at index 0 imports, and any other answer fails with
        // the storage error. For example, grantResults {DENIED} shows the error, while {} with
        // permissions {READ} is reported as cancelled.
        if ((grantResults.length >= 1) || (permissions.length == 0)) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                handleImageIntent(pendingImportGalleryImage);
                pendingImportGalleryImage = null;
                return;
            }
            pendingImportGalleryImage = null;
            notifyGetImageFailed();
            showStoragePermissionError();
            return;
        }
        EventLogger.logEvent(false, "IbisPaintActivity.onRequestPermissionsResult: invalid argument (grantResults.length < 1).");
        pendingImportGalleryImage = null;
        notifyGetImageCancelled();
    }

    @Override
    protected void onResume() {
        // Reset on every resume, so only touches after this point mark later screen openings as
        // user-triggered.
        userTouching = false;
        if (imageImported) {
            imageImported = false;
        }
        super.onResume();
        // From API 28, a pending import restored in onCreate is finished here: imported if read
        // permission is now granted, otherwise failed with the storage error. Both fields are
        // cleared so this runs only once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (pendingImportGalleryImage != null && pendingImportGalleryImageChecked) {
                boolean canImport = true;
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    canImport = false;
                }
                if (canImport) {
                    handleImageIntent(pendingImportGalleryImage);
                } else {
                    notifyGetImageFailed();
                    showStoragePermissionError();
                }
                pendingImportGalleryImage = null;
                pendingImportGalleryImageChecked = false;
            }
        }
        // Resume is forwarded to the managers after any pending import is handled.
        interstitialAdManager.onActivityResume();
        purchaseManager.onActivityResume();
        rewardManager.onResume();
        accountManager.onResume();
        digitalStylusController.onResume();
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The managers and the import handler restore their own keys from the same bundle after
        // the superclass.
        super.onRestoreInstanceState(savedInstanceState);
        ApplicationUtil.onActivityRestoreInstanceState(this, savedInstanceState);
        interstitialAdManager.onActivityRestoreInstanceState(savedInstanceState);
        purchaseManager.onActivityRestoreInstanceState(savedInstanceState);
        rewardManager.restoreState(savedInstanceState);
        galleryImportHandler.restoreState(savedInstanceState);
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A size of 0 is not saved, so onCreate keeps the constructor's 0 in that case.
        if (maxTextureSize != 0) {
            outState.putInt("MAX_TEXTURE_SIZE", maxTextureSize);
        }
        if (shareParameter != null) {
            Bundle bundle = shareParameter.toBundle();
            outState.putBundle("CURRENT_ART_FILE_SHARE_PARAMETER", bundle);
        }

        // Saved even when null; onCreate treats a null result as no pending import.
        outState.putParcelable("PENDING_IMPORT_GALLERY_IMAGE", pendingImportGalleryImage);

        ApplicationUtil.onActivitySaveInstanceState(this, outState);
        interstitialAdManager.onActivitySaveInstanceState(outState);
        purchaseManager.onActivitySaveInstanceState(outState);
        rewardManager.saveState(outState);
        accountManager.saveState(outState);
        galleryImportHandler.saveState(outState);
    }
    @Override
    protected void onStart() {
        // Start is forwarded to each manager after the superclass, in the same order as the other
        // lifecycle methods.
        super.onStart();
        interstitialAdManager.onActivityStart();
        purchaseManager.onActivityStart();
        rewardManager.onStart();
        accountManager.onStart();
        digitalStylusController.onStart();
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        interstitialAdManager.onActivityRestart();
        purchaseManager.onActivityRestart();
        rewardManager.onRestart();
        accountManager.onRestart();
        // Resumes the sonar pen that stopGlapeView paused.
        digitalStylusController.resumeSonarPen();
    }

}
