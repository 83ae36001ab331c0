package jp.ne.cytemex.ibispaintx.app.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.diagnostics.CrashReporter;
import app.diagnostics.DebugLog;

import app.remoteconfig.LoginProvider;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jp.ne.cytemex.ibispaint.app.R;
import jp.ne.cytemex.ibispaintx.app.jni.StringResource;
import jp.ne.cytemex.ibispaintx.app.util.ApplicationUtil;
import jp.ne.cytemex.ibispaintx.app.util.StringUtil;
import jp.ne.cytemex.ibispaintx.app.util.SystemUtil;

public abstract class AuthenticationActivity extends Activity {
    /**
     * Class for monitoring and controlling the authentication flow at the WebView level
     */
    protected abstract class AuthenticationWebViewClient extends WebViewClient {
        public AuthenticationWebViewClient() {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            DebugLog.logDebug(logTag, "onPageFinished url:" + url);

            // Hide the waiting indicator
            waitIndicatorContainer.setVisibility(View.INVISIBLE);

            // Reset the page loading status
            pageLoading = false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            DebugLog.logDebug(logTag, "onPageStarted url:" + url);

            // Show the waiting indicator
            waitIndicatorContainer.setVisibility(View.VISIBLE);

            // Set the page loading status
            pageLoading = true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            DebugLog.logError(logTag, String.format(Locale.ENGLISH, "onReceivedError errorCode:%d description:%s failingUrl:%s", errorCode, description, failingUrl));

            // Hide the waiting indicator
            waitIndicatorContainer.setVisibility(View.INVISIBLE);

            // Reset the page loading status
            pageLoading = false;

            // Prepare the error message
            String message = ApplicationUtil.getWebViewErrorString(errorCode);
            // Description text is added only when non-empty, substituted for ###DETAIL### in the
            // detail template.
            if ((description != null) && (description.length() > 0)) {
                message += getString(R.string.browser_error_detail).replace("###DETAIL###", description);
            }

            // Show an error dialog
            showErrorDialog(message);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            DebugLog.logError(logTag, "onReceivedSslError error:" + error.getPrimaryError());
            // Any certificate error aborts the load outright: the user gets no prompt and the page
            // is never shown. onReceivedError is not called for this, so the wait indicator is
            // hidden and an error is shown here.
            handler.cancel();
            waitIndicatorContainer.setVisibility(View.INVISIBLE);
            pageLoading = false;
            showErrorDialog(null);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            DebugLog.logDebug(logTag, "shouldOverrideUrlLoading url:" + url);

            // Check if it is of a mail
            if (url.startsWith("mailto:")) {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                // NEW_TASK opens the mail or dialer app in its own task rather than on top of this
                // activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException exception) {
                    DebugLog.logError(logTag, "Can't start SENDTO intent:" + url);
                }
                // True is returned even when no app took the intent, so the WebView never tries to
                // load a mailto: URL itself.
                return true;
            }

            // Check if it is of a telephone
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException exception) {
                    DebugLog.logError(logTag, "Can't start SENDTO intent:" + url);
                }
                return true;
            }

            // Check if it is of a native call
            if (url.startsWith("ibispaint-native://")) {
                // Analyse and execute the native call
                Uri uri = Uri.parse(url);
                // If parsing yields no Uri, control falls through to return false and the WebView
                // loads the URL itself.
                if (uri != null) {
                    // Prepare parameters
                    Set<String> uriParameterNames = uri.getQueryParameterNames();
                    Map<String, String> parameterMap = new HashMap<String, String>(uriParameterNames.size());
                    for (String key : uriParameterNames) {
                        // getQueryParameter returns the decoded first value, so a key repeated in
                        // the query keeps only its first occurrence.
                        parameterMap.put(key, uri.getQueryParameter(key));
                    }

                    // Handle the parameters
                    handleNativeCall(uri.getHost(), parameterMap);
                    // The native call is consumed here and never reaches the WebView as a
                    // navigation.
                    return true;
                }
            }

            // False lets the WebView load every other URL in place, including ordinary http(s)
            // pages.
            return false;
        }

        /**
         * Handles the parameters received by native call
         */
        protected abstract void handleNativeCall(String nativeMethodName, Map<String, String> parameterMap);
    }

    /**
     * Log tag
     */
    protected String logTag;

    /**
     * WebView for authentication
     */
    protected WebView webView;
    /**
     * Frame onto which "wait indicator" relative to the WebView is shown
     */
    protected FrameLayout waitIndicatorContainer;

    /**
     * Whether the web page is currently loading or not
     */
    protected boolean pageLoading;

    /**
     * Constructor
     */
    protected AuthenticationActivity(String tag) {
        // The tag is used by every log call in the WebView client, so subclasses must pass one.
        logTag = tag;

        // Initialize the various elements
        this.webView = null;
        this.waitIndicatorContainer = null;
        this.pageLoading = false;
    }

    /**
     * Builds the login URL, or returns null when the provider is null or not listed below.
     * Example: for Twitter it gives the service URL followed by
     * "login.jsp?serviceID=twitter&mode=app&lang=" and the language, with each key and value
     * URL-encoded in the service character set.
     */
    protected String buildLoginUrl(LoginProvider loginProvider, Map<String, String> parameterMap) {
        // Check the service type
        if (loginProvider == null) {
            return null;
        }

        // Build the authentication URL
        String encoding = ApplicationUtil.getServiceCharacterSet();
        StringBuilder builder = new StringBuilder();
        builder.append(ApplicationUtil.getServiceUrl());
        builder.append("login.jsp");
        builder.append("?");
        builder.append(StringUtil.encodeUrl("serviceID", encoding));
        builder.append("=");
        switch (loginProvider) {
            case Twitter:
                builder.append(StringUtil.encodeUrl("twitter", encoding));
                break;
            case Facebook:
                builder.append(StringUtil.encodeUrl("facebook", encoding));
                break;
            case Apple:
                builder.append(StringUtil.encodeUrl("apple", encoding));
                break;
            default:
                // Any other provider yields no URL, so loadAuthenticationPage would load nothing.
                return null;
        }
        builder.append("&");
        builder.append(StringUtil.encodeUrl("mode", encoding));
        builder.append("=");
        builder.append(StringUtil.encodeUrl("app", encoding));
        builder.append("&");
        builder.append(StringUtil.encodeUrl("lang", encoding));
        builder.append("=");
        builder.append(StringUtil.encodeUrl(ApplicationUtil.getLanguage(), encoding));
        // Extra pairs follow the fixed ones in the map's iteration order. A key equal to
        // serviceID, mode or lang is sent twice, and a null or empty map adds nothing.
        if ((parameterMap != null) && (parameterMap.size() > 0)) {
            for (String parameter : parameterMap.keySet()) {
                builder.append("&");
                builder.append(StringUtil.encodeUrl(parameter, encoding));
                builder.append("=");
                builder.append(StringUtil.encodeUrl(parameterMap.get(parameter), encoding));
            }
        }
        return builder.toString();
    }

    /**
     * Loads the page to be displayed to authenticate the user
     */
    protected void loadAuthenticationPage() {
        // Get the initial page
        String initialPageUrl = getInitialUrl();

        // Check the URL
        if ((initialPageUrl != null) && (initialPageUrl.length() > 0)) {
            // Load the page
            Map<String, String> headerMap = ApplicationUtil.getHttpRequestCustomHeaderMap(initialPageUrl, null);
            webView.loadUrl(initialPageUrl, headerMap);
        }
    }

    /**
     * Called when the activity is finished
     */
    @Override
    public void finish() {
        // Check if a web page is still loading
        if ((this.webView != null) && this.pageLoading) {
            // Stop it and just be done with it
            this.webView.stopLoading();
        }

        // Finish the activity
        super.finish();

        // Play the animation
        overridePendingTransition(R.anim.activity_no_animation, R.anim.activity_slide_to_bottom);
    }

    /**
     * Shows an AlertDialog with an error message
     */
    protected void showErrorDialog(String message) {
        // Prepare the AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(StringResource.getInstance().getText("Error"));

        // Set the message
        String errorMessage = StringResource.getInstance().getText("Browser_Error_OpenPage");
        // A null or empty message leaves only the generic "open page" text.
        if (message != null && message.length() > 0) {
            errorMessage += getString(R.string.browser_error_detail).replace("###DETAIL###", message);
        }
        builder.setMessage(errorMessage);

        // Set the OK button
        builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            final Activity activity = AuthenticationActivity.this;

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Set the result and finish
                activity.setResult(RESULT_CANCELED);
                // Dismissing the error always ends the flow as cancelled.
                activity.finish();
            }
        });

        // Show the AlertDialog
        builder.show();
    }

    /**
     * Called when the activity is created
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CrashReporter.logMessage(getClass().getSimpleName() + ".onCreate");
        ApplicationUtil.onActivityCreate(this, savedInstanceState);

        // Set the layout
        setContentView(R.layout.activity_authentication);

        // Set the window size change listener
        SystemUtil.registerActivityWindowSizeChangeListener(this);

        // Configure the title
        TextView headerTextView = (TextView) findViewById(R.id.auth_title_text_view);
        // getTitleResId must return a string resource ID, since setText(int) looks it up as one.
        headerTextView.setText(getTitleResId());

        // Configure the WebView
        webView = (WebView) findViewById(R.id.auth_web_view);
        // The client must be set before any load so the wait indicator and pageLoading follow the
        // first page too.
        webView.setWebViewClient(createWebViewClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // The WebView does not keep form entries typed on the login pages.
        webSettings.setSaveFormData(false);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setUseWideViewPort(false);

        // Get the wait indicator container for the WebView
        waitIndicatorContainer = (FrameLayout) findViewById(R.id.auth_wait_indicator_container);

        // Execute the initialization process inherent to the concrete class
        initialize(savedInstanceState);

        // Load the authentication page on first opening of the activity
        if (savedInstanceState == null) {
            // A restored activity skips this load; its page comes back through
            // webView.restoreState in onRestoreInstanceState. initialize has already run, so
            // getInitialUrl may use whatever it set up.
            loadAuthenticationPage();
        }
    }

    /**
     * Called when the activity is destroyed
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        CrashReporter.logMessage(getClass().getSimpleName() + ".onDestroy");

        // Destroy the WebView
        if (webView != null) {
            webView.stopLoading();
            // The client is detached before destroy so no later page or error callback reaches
            // this finishing activity, for example one that opens the error dialog.
            webView.setWebViewClient(null);
            webView.destroy();
        }
    }

    /**
     * Called when the activity is paused
     */
    @Override
    protected void onPause() {
        super.onPause();
        CrashReporter.logMessage(getClass().getSimpleName() + ".onPause");
    }

    /**
     * Called when the activity is restarted
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        CrashReporter.logMessage(getClass().getSimpleName() + ".onRestart");
    }

    /**
     * Called when the activity instance state is restored
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        CrashReporter.logMessage(getClass().getSimpleName() + ".onRestoreInstanceState");
        ApplicationUtil.onActivityRestoreInstanceState(this, savedInstanceState);

        // Restore the WebView
        if (webView != null) {
            // webView is assigned in onCreate, which runs before this, so the check only guards
            // against a failed layout lookup.
            webView.restoreState(savedInstanceState);
        }
    }

    /**
     * Called when the activity is resumed
     */
    @Override
    protected void onResume() {
        super.onResume();
        CrashReporter.logMessage(getClass().getSimpleName() + ".onResume");
    }

    /**
     * Called when the activity instance state is being saved
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        CrashReporter.logMessage(getClass().getSimpleName() + ".onSaveInstanceState");
        ApplicationUtil.onActivitySaveInstanceState(this, outState);

        // Save the WebView
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    /**
     * Called when the activity is started
     */
    @Override
    protected void onStart() {
        super.onStart();
        CrashReporter.logMessage(getClass().getSimpleName() + ".onStart");
    }

    /**
     * Called when the activity is stoped
     */
    @Override
    public void onStop() {
        super.onStop();
        CrashReporter.logMessage(getClass().getSimpleName() + ".onStop");
    }

    /**
     * Called when the onTrimMemory is called
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // Report only the levels below TRIM_MEMORY_UI_HIDDEN
        if (level < ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            // Only the levels below TRIM_MEMORY_UI_HIDDEN, reported while the process is still
            // running in the foreground, are logged. Higher levels are passed to super only.
            CrashReporter.logMessage(getClass().getSimpleName() + ".onTrimMemory: " + level);
        }
    }

    /**
     * Creates a WebViewClient for this WebView
     */
    protected abstract AuthenticationWebViewClient createWebViewClient();

    /**
     * Gets the initial page
     */
    protected abstract String getInitialUrl();

    /**
     * Gets the title res ID
     */
    protected abstract int getTitleResId();

    /**
     * Initializes the activity
     */
    protected abstract void initialize(Bundle savedInstanceState);

    /**
     * Called when the Cancel button is clicked
     */
    public void onClickCancelButton(View view) {
        // Just finish the activity
        finish();
    }
}
