/*
 * Lets native code drive Android WebViews through integer ids: it can create, place, size, show,
 * load, navigate, run scripts in and destroy each view. WebViewClient, DownloadListener and
 * script-result callbacks report page events back through native methods keyed by the same id.
 * Most operations wrap their work in a Runnable that runs at once on the UI thread or is posted
 * through the Callback; if no callback is set, an off-thread call is logged and dropped. The
 * id-keyed map of WebViewInformation records is the shared state, and its cached back, forward and
 * url values let getters answer without touching a WebView. initialize registers the callback and
 * this instance with native code, and terminate unregisters both.
 */
package jp.ne.cytemex.ibispaintx.app.jni;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import app.diagnostics.DebugLog;
import app.diagnostics.NativeLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.ne.cytemex.ibispaint.app.R;
import jp.ne.cytemex.ibispaintx.app.IbisPaintApplication;
import jp.ne.cytemex.ibispaintx.app.util.ApplicationUtil;
import jp.ne.cytemex.ibispaintx.app.util.FileUtil;

/**
 * One instance owns every view it creates; ids are only meaningful to the instance that issued
 * them.
 */
public class WebViewAdapter {

    /**
     * Supplied by the host through initialize or setCallback. runOnUIThread is used only when a
     * call arrives off the UI thread, and catchNativeException receives exceptions thrown by
     * native callbacks after they are logged.
     */
    public interface Callback {
        void runOnUIThread(Runnable runnable);
        void catchNativeException(NativeException e);
    }

    /**
     * Null until initialize or setCallback and cleared again by terminate; while null, off-thread
     * requests are dropped and native exceptions are only logged.
     */
    private Callback callback = null;

    /**
     * A concurrent map because getters such as canBack, getUrl and getCount read it on the calling
     * thread while the posted runnables add and remove records on the UI thread.
     */
    Map<Integer, WebViewInformation> webViewInformations = new ConcurrentHashMap<Integer, WebViewInformation>();

    /**
     * Read and incremented on the calling thread, not inside the posted runnable, so the id can be
     * returned before the view exists; the code only counts up from 0 and never reuses a value.
     */
    private int nextWebViewId = 0;

    /**
     * Host layout the wrappers are attached to; while null, wrappers are still built but stay
     * detached until setViewFrameLayout supplies a parent.
     */
    private FrameLayout viewFrameLayout = null;

    /**
     * Per-view record holding the views, the layout params reused by later moves and resizes, and
     * a cache of navigation state refreshed on the UI thread.
     */
    class WebViewInformation {
        public WebViewInformation() {
        }

        /**
         * Copies navigation state out of the WebView so getters on other threads can read plain
         * fields instead of calling WebView methods off the UI thread; it is called after creation
         * and from each page callback.
         */
        public void updateCache() {
            if (webView == null) {
                DebugLog.logWarning("WebViewAdapter", "updateCache: webView is null.");
                return;
            }
            canBack = webView.canGoBack();
            canForward = webView.canGoForward();
            url = webView.getUrl();
        }

        public int webViewId = 0;

        /**
         * Container that holds both the WebView and the wait indicator, so showing, hiding, moving
         * or detaching it affects both together.
         */
        public FrameLayout webViewWrapper = null;

        /**
         * Kept so setPosition and setSize can change margins and size in place and
         * setViewFrameLayout can re-add the wrapper with the same geometry.
         */
        public FrameLayout.LayoutParams webViewWrapperLayoutParams = null;

        public WebView webView = null;

        /**
         * Padded, backed frame around the progress bar; its visibility is what the page callbacks
         * toggle to show or hide loading.
         */
        public FrameLayout waitIndicatorContainerView = null;

        public ProgressBar waitIndicatorView = null;

        /**
         * Cached values, valid only as of the last updateCache call; they start false and null.
         */
        public boolean canBack = false;
        public boolean canForward = false;
        public String url = null;

        /**
         * Set by onPageStarted when the url is about:blank, letting onPageCommitVisible report
         * that page as finished; cleared by onPageCommitVisible or onPageFinished.
         */
        public boolean isLoadingBlankPage = false;
    }

    /**
     * Answers from the cache rather than the WebView, so it can be called from any thread; an
     * unknown id, including one whose creation is still queued, gives false.
     */
    public boolean canBack(int webViewId) {
        DebugLog.logDebug("WebViewAdapter", String.format(Locale.ENGLISH, "canBack(%d)", webViewId));
        WebViewInformation webViewInformation = webViewInformations.get(webViewId);
        if (webViewInformation == null) {
            DebugLog.logWarning("WebViewAdapter", "canBack: There is no such web view: " + webViewId);
            return false;
        }
        return webViewInformation.canBack;
    }

    /**
     * Same cache lookup as canBack, with false for an unknown id.
     */
    public boolean canForward(int webViewId) {
        DebugLog.logDebug("WebViewAdapter", String.format(Locale.ENGLISH, "canForward(%d)", webViewId));
        WebViewInformation webViewInformation = webViewInformations.get(webViewId);
        if (webViewInformation == null) {
            DebugLog.logWarning("WebViewAdapter", "There is no such web view:" + webViewId);
            return false;
        }
        return webViewInformation.canForward;
    }

    /**
     * Returns the id at once; when the work is posted, the record appears only after the runnable
     * runs, so getters report an unknown id until then. With no callback and off the UI thread,
     * the id is consumed but no view is ever created.
     */
    public int createWebView(int left, int top, int width, int height) {
        // Post-increment: the first call returns 0, the next 1, and so on.
        final int webViewId = nextWebViewId++;
        DebugLog.logDebug("WebViewAdapter", String.format(Locale.ENGLISH, "createWebView(%d, %d, %d, %d) -> %d", left, top, width, height, webViewId));
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The host layout's context is preferred when present; the application context is
                // the fallback when no host is set yet.
                Context baseContext = IbisPaintApplication.getApplication().getApplicationContext();
                if (viewFrameLayout != null) {
                    baseContext = viewFrameLayout.getContext();
                }
                final WebViewInformation webViewInformation = new WebViewInformation();
                webViewInformation.webViewId = webViewId;
                webViewInformation.webViewWrapper = new FrameLayout(baseContext);
                // Width and height go straight into the layout params, and the TOP|LEFT gravity
                // makes the margins act as absolute offsets; createWebView(10, 20, 300, 400) gives
                // a 300 by 400 wrapper whose corner is 10 right and 20 down in the host.
                webViewInformation.webViewWrapperLayoutParams = new FrameLayout.LayoutParams(width, height);
                webViewInformation.webViewWrapperLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                webViewInformation.webViewWrapperLayoutParams.setMargins(left, top, 0, 0);
                if (viewFrameLayout != null) {
                    viewFrameLayout.addView(webViewInformation.webViewWrapper, webViewInformation.webViewWrapperLayoutParams);
                }

                webViewInformation.webView = new WebView(baseContext);
                // Each view gets its own clients, but those clients hold no id; they find the
                // record through the view tag set below.
                webViewInformation.webView.setWebChromeClient(new WebViewAdapterWebChromeClient());
                webViewInformation.webView.setWebViewClient(new WebViewAdapterWebViewClient());
                // A download listener receives no WebView argument, so it carries the id itself to
                // pass to native code.
                webViewInformation.webView.setDownloadListener(new WebViewAdapterDownloadListener(webViewInformation.webViewId));

                WebSettings webSettings = webViewInformation.webView.getSettings();
                webSettings.setJavaScriptEnabled(true); // JavaScript
                webSettings.setSaveFormData(false); // Form save
                webSettings.setSupportZoom(true);
                webSettings.setBuiltInZoomControls(true);
                webSettings.setDisplayZoomControls(false);
                webSettings.setLoadWithOverviewMode(false);
                webSettings.setUseWideViewPort(false);
                webSettings.setAllowFileAccess(true);
                // The tag is how every WebViewClient callback maps a WebView back to its id;
                // callbacks ignore views whose tag is not an Integer.
                webViewInformation.webView.setTag(webViewInformation.webViewId);
                // The WebView fills the wrapper, so resizing the wrapper through its layout params
                // resizes the page area.
                FrameLayout.LayoutParams webViewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                webViewInformation.webViewWrapper.addView(webViewInformation.webView, webViewLayoutParams);

                webViewInformation.waitIndicatorContainerView = new FrameLayout(baseContext);
                webViewInformation.waitIndicatorContainerView.setBackgroundResource(R.drawable.wait_indicator_background);
                int waitIndicatorSpace = baseContext.getResources().getDimensionPixelSize(R.dimen.wait_indicator_space);
                webViewInformation.waitIndicatorContainerView.setPadding(waitIndicatorSpace, waitIndicatorSpace, waitIndicatorSpace, waitIndicatorSpace);
                // Starts hidden; onPageStarted shows it, and onPageFinished, onReceivedError or a
                // committed blank page hide it.
                webViewInformation.waitIndicatorContainerView.setVisibility(View.INVISIBLE);
                // Added after the WebView, so it draws on top, centred along the top edge.
                FrameLayout.LayoutParams waitIndicatorContainerViewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                webViewInformation.webViewWrapper.addView(webViewInformation.waitIndicatorContainerView, waitIndicatorContainerViewLayoutParams);
                webViewInformation.waitIndicatorView = new ProgressBar(baseContext, null, R.attr.appProgressBarStyle);
                FrameLayout.LayoutParams waitIndicatorViewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                webViewInformation.waitIndicatorContainerView.addView(webViewInformation.waitIndicatorView, waitIndicatorViewLayoutParams);
                // Fills the cache before the record is published, so getters never see a record
                // with unset navigation state.
                webViewInformation.updateCache();
                // Put into the map only after every view is built, so concurrent readers never see
                // a half-built record.
                webViewInformations.put(webViewInformation.webViewId, webViewInformation);

                if (viewFrameLayout != null) {
                    viewFrameLayout.requestLayout();
                }
            }
        };
        // Same dispatch used by every view operation below: run directly on the UI thread,
        // otherwise hand the runnable to the callback.
        if (ApplicationUtil.isUIThread()) {
            runnable.run();
        } else {
            if (callback == null) {
                DebugLog.logError("WebViewAdapter", "createWebView: callback is not set.");
            } else {
                callback.runOnUIThread(runnable);
            }
        }
        return webViewId;
    }

    /**
     * Forwards each download request to native code together with the id of the view it came from.
     */
    private class WebViewAdapterDownloadListener implements DownloadListener {
        public int webViewId;
        public WebViewAdapterDownloadListener(int webViewId) {
            this.webViewId = webViewId;
        }

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            try {
                onDownloadStartNative(webViewId, url, userAgent, contentDisposition, mimetype, contentLength);
            } catch (NativeException e) {
                // A native failure is logged and passed to the callback instead of escaping into
                // the WebView's callback thread.
                handleNativeException(e);
            }
        }

        private native void onDownloadStartNative(int webViewId, String url, String userAgent, String contentDisposition, String mimetype, long contentLength) throws NativeException;
    }

    /**
     * Tears down the view for an id; an unknown or already destroyed id only logs a warning, so a
     * repeated call is harmless.
     */
    public void destroyWebView(int webViewId) {
        DebugLog.logDebug("WebViewAdapter", String.format(Locale.ENGLISH, "destroyWebView(%d)", webViewId));
        final int finalWebViewId = webViewId;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                WebViewInformation webViewInformation = webViewInformations.get(finalWebViewId);
                if (webViewInformation == null) {
                    DebugLog.logWarning("WebViewAdapter", "There is no such web view:" + finalWebViewId);
                    return;
                }
                // Removed from the map first, so later getters and any page callbacks for this id
                // find no record.
                webViewInformations.remove(finalWebViewId);

                if (viewFrameLayout != null) {
                    viewFrameLayout.removeView(webViewInformation.webViewWrapper);
                }
                // The WebView is detached from its wrapper and stopped before destroy is called.
                webViewInformation.webViewWrapper.removeView(webViewInformation.webView);
                webViewInformation.webView.stopLoading();
                webViewInformation.webView.destroy();
                // Dropping the references lets the destroyed views be collected even if something
                // still holds the record.
                webViewInformation.webViewWrapper = null;
                webViewInformation.webView = null;
                webViewInformation.waitIndicatorContainerView = null;
                webViewInformation.waitIndicatorView = null;

                if (viewFrameLayout != null) {
                    viewFrameLayout.requestLayout();
                }
             }
        };
        if (ApplicationUtil.isUIThread()) {
            runnable.run();
        } else {
            if (callback == null) {
                DebugLog.logError("WebViewAdapter", "destroyWebView: callback is not set.");
            } else {
                callback.runOnUIThread(runnable);
            }
        }
    }

    /**
     * Runs the script asynchronously; the requestId is passed back unchanged with the result so
     * native code can match each result to its request.
     */
    public void evaluateJavaScript(int webViewId, int requestId, String script) {
        DebugLog.logDebug("WebViewAdapter", String.format(Locale.ENGLISH, "evaluateJavaScript(%d, %d, %s)", webViewId, requestId, script));
        final int finalWebViewId = webViewId;
        final int finalRequestId = requestId;
        final String finalScript = script;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                WebViewInformation webViewInformation = webViewInformations.get(finalWebViewId);
                if (webViewInformation == null) {
                    DebugLog.logWarning("WebViewAdapter", "evaluateJavaScript: There is no such web view:" + finalWebViewId);
                    return;
                }
                // Runs later, once the WebView has evaluated the script.
                ValueCallback<String> callback = new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                    // A null result produces no completion call, so native code hears nothing back
                    // for that requestId.
                    if (value == null) {
                        return;
                    }
                        // Results come back JSON-encoded, so a string result carries surrounding
                        // quotes; only that outer pair is removed and escapes inside stay. A
                        // script yielding the string abc arrives as "abc" and is passed on as abc,
                        // while a number 42 stays 42.
                        if (value.startsWith("\"") && value.endsWith("\"")) {
                            value = value.substring(1, value.length() - 1);
                        }

                        try {
                            onCompleteEvaluateJavaScriptNative(finalWebViewId, finalRequestId, value);
                        } catch (NativeException e) {
                            handleNativeException(e);
                        }
                    }
                };
                webViewInformation.webView.evaluateJavascript(finalScript, callback);
            }
        };
        if (ApplicationUtil.isUIThread()) {
            runnable.run();
        } else {
            if (callback == null) {
                DebugLog.logError("WebViewAdapter", "evaluateJavaScript: callback is not set.");
            } else {
                callback.runOnUIThread(runnable);
            }
        }
    }

    /**
     * Returns null for an unknown id but an empty string for a known view that has no url yet, so
     * callers can tell the two cases apart.
     */
    public String getUrl(int webViewId) {
        DebugLog.logDebug("WebViewAdapter", String.format(Locale.ENGLISH, "getUrl(%d)", webViewId));
        WebViewInformation webViewInformation = webViewInformations.get(webViewId);
        if (webViewInformation == null) {
            DebugLog.logWarning("WebViewAdapter", "getUrl: There is no such web view:" + webViewId);
            return null;
        }
        return webViewInformation.url == null ? "" : webViewInformation.url;
    }

    /**
     * Does not check the cached canBack flag; the WebView handles a back request with no history
     * on its own.
     */
    public void goBack(int webViewId) {
        DebugLog.logDebug("WebViewAdapter", String.format(Locale.ENGLISH, "goBack(%d)", webViewId));
        final int finalWebViewId = webViewId;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                WebViewInformation webViewInformation = webViewInformations.get(finalWebViewId);
                if (webViewInformation == null) {
                    DebugLog.logWarning("WebViewAdapter", "goBack: There is no such web view:" + finalWebViewId);
                    return;
                }
                webViewInformation.webView.goBack();
            }
        };
        if (ApplicationUtil.isUIThread()) {
            runnable.run();
        } else {
            if (callback == null) {
                DebugLog.logError("WebViewAdapter", "goBack: callback is not set.");
            } else {
                callback.runOnUIThread(runnable);
            }
        }
    }

    /**
     * Same pattern as goBack, moving forward in the view's history.
     */
    public void goForward(int webViewId) {
        DebugLog.logDebug("WebViewAdapter", String.format(Locale.ENGLISH, "goForward(%d)", webViewId));
        final int finalWebViewId = webViewId;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                WebViewInformation webViewInformation = webViewInformations.get(finalWebViewId);
                if (webViewInformation == null) {
                    DebugLog.logWarning("WebViewAdapter", "goForward: There is no such web view:" + finalWebViewId);
                    return;
                }
                webViewInformation.webView.goForward();
            }
        };
        if (ApplicationUtil.isUIThread()) {
            runnable.run();
        } else {
            if (callback == null) {
                DebugLog.logError("WebViewAdapter", "goForward: callback is not set.");
            } else {
                callback.runOnUIThread(runnable);
            }
        }
    }

    /**
     * Must run before off-thread operations can work; it stores the callback first so an exception
     * from the native registration can already be forwarded.
     */
    public void initialize(Callback callback) {
        this.callback = callback;

        try {
            setAdapterInstanceNative(this);
        } catch (NativeException e) {
            handleNativeException(e);
        }
    }

    /**
     * Reads the whole file into memory and loads it as inline data. A supported encoding makes the
     * bytes be decoded and loaded as UTF-8 HTML; any other encoding makes them be loaded as base64
     * under the given mime type.
     */
    public void loadDataFromFile(int webViewId, String filePath, String mimeType, String encoding) {
        DebugLog.logDebug("WebViewAdapter", String.format(Locale.ENGLISH, "loadDataFromFile(%d, %s, %s, %s)", webViewId, filePath, mimeType, encoding));
        final int finalWebViewId = webViewId;
        final String finalFilePath = filePath;
        final String finalMimeType = mimeType;
        final String finalEncoding = encoding;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                WebViewInformation webViewInformation = webViewInformations.get(finalWebViewId);
                if (webViewInformation == null) {
                    DebugLog.logWarning("WebViewAdapter", "loadDataFromFile: There is no such web view:" + finalWebViewId);
                    return;
                }
                byte[] fileData = null;
                FileInputStream fileInputStream = null;
                ByteArrayOutputStream byteArrayOutputStream = null;
                try {
                    fileInputStream = new FileInputStream(new File(finalFilePath));
                    byteArrayOutputStream = new ByteArrayOutputStream();
                    // FileUtil.copyStream moves the whole file into the byte buffer before the
                    // array is taken.
                    FileUtil.copyStream(fileInputStream, byteArrayOutputStream);
                    fileData = byteArrayOutputStream.toByteArray();
                } catch (IOException e) {
                    DebugLog.logErrorThrowable("WebViewAdapter", "loadDataFromFile: An IO Error: ", e);
                } finally {
                    if (fileInputStream != null) {
                        try {
                            fileInputStream.close();
                        } catch (IOException e) {
                            DebugLog.logErrorThrowable("WebViewAdapter", "loadDataFromFile: An IO Error: ", e);
                        }
                    }
                    if (byteArrayOutputStream != null) {
                        try {
                            byteArrayOutputStream.close();
                        } catch (IOException e) {
                            DebugLog.logErrorThrowable("WebViewAdapter", "loadDataFromFile: An IO Error: ", e);
                        }
                    }
                }

                // Any read failure leaves fileData null, and then nothing is loaded and the view
                // keeps its current page.
                if (fileData == null) {
                    return;
                }
                // In the decoded path the mime type is always text/html whatever mimeType says;
                // only the base64 path below keeps the caller's type.
                String loadDataMimeType = "text/html";
                String loadDataEncoding = finalEncoding;
                String loadDataString = null;
                String loadDataEncodingType = "";
                // encoding must be a non-null, legal charset name, since Charset.isSupported
                // throws for null or malformed names instead of returning false.
                if (Charset.isSupported(finalEncoding)) {
                    loadDataString = new String(fileData, Charset.forName(finalEncoding));
                    // Plain text is turned into HTML by joining lines with br tags, so line breaks
                    // survive rendering.
                    if (finalMimeType.equalsIgnoreCase("text/plain")) {
                        // Splits on LF or CRLF, and split drops trailing empty strings; "a\r\nb\n"
                        // gives lines a and b, which become <html><body>a<br>b</body></html>.
                        String[] lines = loadDataString.split("\\r?\\n");
                        loadDataString = "";
                        loadDataString += "<html><body>";
                        for (int i = 0; i < lines.length; i++) {
                            loadDataString += lines[i];
                            loadDataString += i < lines.length - 1 ? "<br>" : "";
                        }
                        loadDataString += "</body></html>";
                    }

                    // Once decoded into a Java String, the text is declared as UTF-8 regardless of
                    // the file's original encoding.
                    loadDataEncoding = "UTF-8";
                    loadDataEncodingType = "UTF-8";
                } else {
                    // Fallback when the charset is unknown: the raw bytes are sent unchanged as
                    // base64, so the WebView has to interpret them itself.
                    loadDataString = Base64.encodeToString(fileData, 0, fileData.length, Base64.DEFAULT);
                    loadDataMimeType = finalMimeType;
                    loadDataEncodingType = "base64";
                }
                // Builds the content type from the chosen pieces, for example text/html;
                // charset=UTF-8 in the decoded path.
                webViewInformation.webView.loadData(loadDataString, loadDataMimeType + "; charset=" + loadDataEncoding, loadDataEncodingType);
            }
        };
        if (ApplicationUtil.isUIThread()) {
            runnable.run();
        } else {
            if (callback == null) {
                DebugLog.logError("WebViewAdapter", "loadDataFromFile: callback is not set.");
            } else {
                callback.runOnUIThread(runnable);
            }
        }
    }

    /**
     * Loads an HTML string directly; an empty or null baseUrl becomes null, so the page gets no
     * base and relative links do not resolve against any url.
     */
    public void loadString(int webViewId, String string, String baseUrl) {
        DebugLog.logDebug("WebViewAdapter", String.format(Locale.ENGLISH, "loadString(%d, %s, %s)", webViewId, baseUrl, string));
        final int finalWebViewId = webViewId;
        final String finalString = string;
        final String finalBaseUrl = (baseUrl == null || baseUrl.length() <= 0 ? null : baseUrl);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                WebViewInformation webViewInformation = webViewInformations.get(finalWebViewId);
                if (webViewInformation == null) {
                    DebugLog.logWarning("WebViewAdapter", "loadString: There is no such web view:" + finalWebViewId);
                    return;
                }

                // Passes a null history url and always declares the content as UTF-8 text/html.
                webViewInformation.webView.loadDataWithBaseURL(finalBaseUrl, finalString, "text/html", "UTF-8", null);
            }
        };
        if (ApplicationUtil.isUIThread()) {
            runnable.run();
        } else {
            if (callback == null) {
                DebugLog.logError("WebViewAdapter", "loadString: callback is not set.");
            } else {
                callback.runOnUIThread(runnable);
            }
        }
    }

    /**
     * Every url load carries the application's custom request header, whose name and value come
     * from ApplicationUtil.
     */
    public void loadUrl(int webViewId, String url) {
        DebugLog.logDebug("WebViewAdapter", String.format(Locale.ENGLISH, "loadUrl(%d, %s)", webViewId, url));
        final int finalWebViewId = webViewId;
        final String finalUrl = url;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                WebViewInformation webViewInformation = webViewInformations.get(finalWebViewId);
                if (webViewInformation == null) {
                    DebugLog.logWarning("WebViewAdapter", "loadUrl: There is no such web view:" + finalWebViewId);
                    return;
                }

                Map<String, String> additionalHeaders = new HashMap<String, String>();
                // A new header map is built per call, so a change in the header value takes effect
                // on the next load.
                additionalHeaders.put(ApplicationUtil.getHttpRequestCustomHeaderName(), ApplicationUtil.getHttpRequestCustomHeaderValue());
                webViewInformation.webView.loadUrl(finalUrl, additionalHeaders);
            }
        };
        if (ApplicationUtil.isUIThread()) {
            runnable.run();
        } else {
            if (callback == null) {
                DebugLog.logError("WebViewAdapter", "loadUrl: callback is not set.");
            } else {
                callback.runOnUIThread(runnable);
            }
        }
    }

    /**
     * Reloads the current page; it runs through the same page-start and page-finish callbacks as a
     * fresh load.
     */
    public void reload(int webViewId) {
        DebugLog.logDebug("WebViewAdapter", String.format(Locale.ENGLISH, "reload(%d)", webViewId));
        final int finalWebViewId = webViewId;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                WebViewInformation webViewInformation = webViewInformations.get(finalWebViewId);
                if (webViewInformation == null) {
                    DebugLog.logWarning("WebViewAdapter", "reload: There is no such web view:" + finalWebViewId);
                    return;
                }
                webViewInformation.webView.reload();
            }
        };
        if (ApplicationUtil.isUIThread()) {
            runnable.run();
        } else {
            if (callback == null) {
                DebugLog.logError("WebViewAdapter", "reload: callback is not set.");
            } else {
                callback.runOnUIThread(runnable);
            }
        }
    }

    /**
     * Hides with INVISIBLE rather than GONE, so the wrapper keeps its layout space; the wait
     * indicator is hidden along with the page.
     */
    public void setIsVisible(int webViewId, boolean isVisible) {
        DebugLog.logDebug("WebViewAdapter", String.format(Locale.ENGLISH, "setIsVisible(%d, %b)", webViewId, isVisible));
        final int finalWebViewId = webViewId;
        final boolean finalIsVisible = isVisible;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                WebViewInformation webViewInformation = webViewInformations.get(finalWebViewId);
                if (webViewInformation == null) {
                    DebugLog.logWarning("WebViewAdapter", "setIsVisible: There is no such web view:" + finalWebViewId);
                    return;
                }
                webViewInformation.webViewWrapper.setVisibility(finalIsVisible ? View.VISIBLE : View.INVISIBLE);

                if (viewFrameLayout != null) {
                    viewFrameLayout.requestLayout();
                }
            }
        };
        if (ApplicationUtil.isUIThread()) {
            runnable.run();
        } else {
            if (callback == null) {
                DebugLog.logError("WebViewAdapter", "setIsVisible: callback is not set.");
            } else {
                callback.runOnUIThread(runnable);
            }
        }
    }

    /**
     * Changes the margins on the stored layout params object, the same one passed to addView, so
     * requestLayout alone applies the move; with no host attached, the new position applies at the
     * next setViewFrameLayout.
     */
    public void setPosition(int webViewId, int left, int top) {
        DebugLog.logDebug("WebViewAdapter", String.format(Locale.ENGLISH, "setPosition(%d, %d, %d)", webViewId, left, top));
        final int finalWebViewId = webViewId;
        final int finalLeft = left;
        final int finalTop= top;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                WebViewInformation webViewInformation = webViewInformations.get(finalWebViewId);
                if (webViewInformation == null) {
                    DebugLog.logWarning("WebViewAdapter", "setPosition: There is no such web view:" + finalWebViewId);
                    return;
                }
                webViewInformation.webViewWrapperLayoutParams.leftMargin = finalLeft;
                webViewInformation.webViewWrapperLayoutParams.topMargin = finalTop;

                if (viewFrameLayout != null) {
                    viewFrameLayout.requestLayout();
                }
            }
        };
        if (ApplicationUtil.isUIThread()) {
            runnable.run();
        } else {
            if (callback == null) {
                DebugLog.logError("WebViewAdapter", "setPosition: callback is not set.");
            } else {
                callback.runOnUIThread(runnable);
            }
        }
    }

    /**
     * Like setPosition, edits the stored layout params in place; width and height are used as
     * given, so layout constants such as MATCH_PARENT also work.
     */
    public void setSize(int webViewId, final int width, int height) {
        DebugLog.logDebug("WebViewAdapter", String.format(Locale.ENGLISH, "setSize(%d, %d, %d)", webViewId, width, height));
        final int finalWebViewId = webViewId;
        final int finalWidth = width;
        final int finalHeight = height;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                WebViewInformation webViewInformation = webViewInformations.get(finalWebViewId);
                if (webViewInformation == null) {
                    DebugLog.logWarning("WebViewAdapter", "setSize: There is no such web view:" + finalWebViewId);
                    return;
                }
                webViewInformation.webViewWrapperLayoutParams.width = finalWidth;
                webViewInformation.webViewWrapperLayoutParams.height = finalHeight;

                if (viewFrameLayout != null) {
                    viewFrameLayout.requestLayout();
                }
            }
        };
        if (ApplicationUtil.isUIThread()) {
            runnable.run();
        } else {
            if (callback == null) {
                DebugLog.logError("WebViewAdapter", "setSize: callback is not set.");
            } else {
                callback.runOnUIThread(runnable);
            }
        }
    }

    /**
     * Runs directly on the calling thread with no UI posting, so the caller must already be on the
     * UI thread because it adds and removes views.
     */
    public void setViewFrameLayout(FrameLayout viewFrameLayout) {
        // Returning early for the same layout keeps wrappers from being added a second time to a
        // parent they already have.
        if (this.viewFrameLayout == viewFrameLayout) {
            return;
        }

        // Wrappers are detached from the old host before joining the new one, since a view can
        // have only one parent.
        if (this.viewFrameLayout != null) {
            Iterator<Integer> webViewInformationKeyIterator = webViewInformations.keySet().iterator();
            while (webViewInformationKeyIterator.hasNext()) {
                WebViewInformation webViewInformation = webViewInformations.get(webViewInformationKeyIterator.next());
                this.viewFrameLayout.removeView(webViewInformation.webViewWrapper);
            }
        }

        this.viewFrameLayout = viewFrameLayout;

        // Each wrapper is re-added with its stored params, so position, size and visibility
        // survive the move to a new host.
        if (this.viewFrameLayout != null) {
            Iterator<Integer> webViewInformationKeyIterator = webViewInformations.keySet().iterator();
            while (webViewInformationKeyIterator.hasNext()) {
                WebViewInformation webViewInformation = webViewInformations.get(webViewInformationKeyIterator.next());
                this.viewFrameLayout.addView(webViewInformation.webViewWrapper, webViewInformation.webViewWrapperLayoutParams);
            }
        }
    }

    /**
     * Stops a load in progress; it does not itself hide the wait indicator.
     */
    public void stopLoading(int webViewId) {
        DebugLog.logDebug("WebViewAdapter", String.format(Locale.ENGLISH, "stopLoading(%d)", webViewId));
        final int finalWebViewId = webViewId;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                WebViewInformation webViewInformation = webViewInformations.get(finalWebViewId);
                if (webViewInformation == null) {
                    DebugLog.logWarning("WebViewAdapter", "stopLoading: There is no such web view:" + finalWebViewId);
                    return;
                }
                webViewInformation.webView.stopLoading();
            }
        };
        if (ApplicationUtil.isUIThread()) {
            runnable.run();
        } else {
            if (callback == null) {
                DebugLog.logError("WebViewAdapter", "stopLoading: callback is not set.");
            } else {
                callback.runOnUIThread(runnable);
            }
        }
    }

	/**
	 * Unregisters from native code before the callback is cleared, so an exception raised while
	 * unregistering can still reach the host.
	 */
	public void terminate() {
        try {
            setAdapterInstanceNative(null);
        } catch (NativeException e) {
            handleNativeException(e);
        }
		callback = null;
	}

	/**
	 * Ignores null; otherwise it always logs, and it forwards to the host only while a callback is
	 * set.
	 */
	final void handleNativeException(NativeException exception) {
		if (exception == null) return;
		DebugLog.logErrorThrowable("WebViewAdapter", "catchNativeException: A native exception occurred.", exception);
		if (callback != null) {
			callback.catchNativeException(exception);
		}
	}

    /**
     * Logs the alert message and keeps the default alert behaviour.
     */
    private class WebViewAdapterWebChromeClient extends WebChromeClient {
        public WebViewAdapterWebChromeClient() {
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            DebugLog.logDebug("WebViewAdapterChromeClient", "onJsAlert message:" + message);
            return super.onJsAlert(view, url, message, result);
        }
    }

    /**
     * Every callback here resolves the id from the view tag, refreshes that view's cache where a
     * record still exists, and then notifies native code.
     */
    private class WebViewAdapterWebViewClient extends WebViewClient {
        public WebViewAdapterWebViewClient() {
        }

        @Override
        public void doUpdateVisitedHistory (WebView view, String url, boolean isReload) {
            // An untagged view or a non-Integer tag makes the callback return without telling
            // native code.
            Object tag = view.getTag();
            if (tag == null || !(tag instanceof Integer)) return;
            final int finalWebViewId = (Integer)tag;

            WebViewInformation webViewInformation = webViewInformations.get(finalWebViewId);
            if (webViewInformation != null) {
                // The cache is refreshed before native code is told, so a getter called from the
                // native handler already sees the new back, forward and url values.
                webViewInformation.updateCache();
            }

            try {
                doUpdateVisitedHistoryNative(finalWebViewId, url, isReload);
            } catch (NativeException e) {
                handleNativeException(e);
            }
        }

        /**
         * Used only for about:blank loads flagged by onPageStarted; it reports such a page as
         * finished once it is visible and hides the indicator.
         */
        @Override
        public void onPageCommitVisible(WebView view, String url) {
            DebugLog.logError("WebViewAdapterWebViewClient", "onPageCommitVisible: url=" + url);
            Object tag = view.getTag();
            if (tag == null || !(tag instanceof Integer)) return;
            final int finalWebViewId = (Integer)tag;

            WebViewInformation webViewInformation = webViewInformations.get(finalWebViewId);
            if (webViewInformation == null) {
                return;
            }
            // Any ordinary load returns here, leaving the finish report to onPageFinished.
            if (!webViewInformation.isLoadingBlankPage) {
                return;
            }

            // The flag may still be set when a different url commits, so the url is checked as
            // well.
            if ("about:blank".equals(url) == false) {
                return;
            }

            webViewInformation.updateCache();
            webViewInformation.waitIndicatorContainerView.setVisibility(View.INVISIBLE);

            try {
                onPageFinishedNative(finalWebViewId, url);
            } catch (NativeException e) {
                handleNativeException(e);
            }
            // Cleared after the report so a later commit of the same load does not report the page
            // again.
            webViewInformation.isLoadingBlankPage = false;
        }

        /**
         * Reports the finish to native code even when the record is gone, as long as the view
         * still carries an id tag.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            DebugLog.logDebug("WebViewAdapterWebViewClient", "onPageFinished: url=" + url);
            Object tag = view.getTag();
            if (tag == null || !(tag instanceof Integer)) return;
            final int finalWebViewId = (Integer)tag;

            WebViewInformation webViewInformation = webViewInformations.get(finalWebViewId);
            if (webViewInformation != null) {
                webViewInformation.updateCache();
                webViewInformation.waitIndicatorContainerView.setVisibility(View.INVISIBLE);
                // Resets the blank-page flag so a later commit callback for this load is ignored.
                webViewInformation.isLoadingBlankPage = false;
            }

            try {
                onPageFinishedNative(finalWebViewId, url);
            } catch (NativeException e) {
                handleNativeException(e);
            }
        }

        /**
         * Shows the indicator and records whether this load is about:blank before native code is
         * told about the start.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            DebugLog.logDebug("WebViewAdapterWebViewClient", "onPageStarted: url=" + url);
            Object tag = view.getTag();
            if (tag == null || !(tag instanceof Integer)) return;
            final int finalWebViewId = (Integer)tag;

            WebViewInformation webViewInformation = webViewInformations.get(finalWebViewId);
            if (webViewInformation != null) {
                webViewInformation.updateCache();
                webViewInformation.waitIndicatorContainerView.setVisibility(View.VISIBLE);
                webViewInformation.isLoadingBlankPage = "about:blank".equals(url);
            }

            try {
                onPageStartedNative(finalWebViewId, url);
            } catch (NativeException e) {
                handleNativeException(e);
            }
        }

        /**
         * Builds a readable message from the error code, appending the description through the
         * browser_error_detail string with its ###DETAIL### placeholder replaced. A description
         * such as net::ERR_NAME_NOT_RESOLVED is substituted there; an empty description adds
         * nothing.
         */
        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
            DebugLog.logError("WebViewAdapterWebViewClient", String.format(Locale.ENGLISH, "onReceivedError: errorCode=%d, description=%s, failingUrl=%s", errorCode, description, failingUrl));
            String errorString = ApplicationUtil.getWebViewErrorString(errorCode);
            if (description != null && description.length() > 0) {
                errorString = new StringBuffer(errorString).append(view.getContext().getString(R.string.browser_error_detail).replace("###DETAIL###", description)).toString();
            }
            final String finalErrorString = errorString;

            // The message is built before the tag check, so it is computed even when the view
            // turns out to be untagged.
            Object tag = view.getTag();
            if (tag == null || !(tag instanceof Integer)) return;
            final int finalWebViewId = (Integer)tag;

            WebViewInformation webViewInformation = webViewInformations.get(finalWebViewId);
            if (webViewInformation != null) {
                webViewInformation.updateCache();
                // Hides the indicator because a failed load may never reach onPageFinished.
                webViewInformation.waitIndicatorContainerView.setVisibility(View.INVISIBLE);
            }

            try {
                // Native code first gets the error with the failing url, code and message.
                onLoadingErrorNative(finalWebViewId, failingUrl, errorCode, finalErrorString);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { // On older versions, also report the page as finished after a short wait
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                    onPageFinishedNative(finalWebViewId, failingUrl);
                }
            } catch (NativeException e) {
                handleNativeException(e);
            }
        }

        /**
         * Newer platforms report errors through this overload; errors for subresources are ignored
         * here and only main-frame errors are forwarded to the code-based handler.
         */
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError e) {
            if (!request.isForMainFrame()) { return; }
            // Converts the request and error objects into the code, description and url that the
            // other overload expects.
            onReceivedError(view, e.getErrorCode(), e.getDescription().toString(), request.getUrl().toString());
        }

        /**
         * Cancels the load on any certificate error, with no way for the user to proceed; native
         * code gets no error report from this method.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            DebugLog.logError("WebViewAdapterWebViewClient", "onReceivedSslError: error=" + error.getPrimaryError());
            handler.cancel(); // SSLエラーがあった場合、ロードをキャンセルする
        }

        /**
         * Native code decides: true stops the WebView from loading the url, while false, also
         * returned when native code throws, lets it load normally.
         */
        @Override
        public boolean shouldOverrideUrlLoading (WebView view, String url) {
            DebugLog.logDebug("WebViewAdapterWebViewClient", "shouldOverrideUrlLoading: url=" + url);
            Object tag = view.getTag();
            // Untagged views fall back to the default WebViewClient decision.
            if (tag == null || !(tag instanceof Integer)) return super.shouldOverrideUrlLoading(view, url);
            final int finalWebViewId = (Integer)tag;

            try {
                return shouldOverrideUrlLoadingNative(finalWebViewId, url);
            } catch (NativeException e) {
                handleNativeException(e);
            }
            return false;
        }

        /**
         * Newer platforms call this overload; it turns the request into its url string so both
         * paths share the same native decision.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        /**
         * Declared on the client because they are called only from its callbacks; each one
         * receives the view id taken from the tag.
         */
        private native void doUpdateVisitedHistoryNative(int webViewId, String url, boolean isReload) throws NativeException;
        private native void onLoadingErrorNative(int webViewId, String url, int statusCode, String statusMessage) throws NativeException;
        private native void onPageFinishedNative(int webViewId, String url) throws NativeException;
        private native void onPageStartedNative(int webViewId, String url) throws NativeException;
        private native boolean shouldOverrideUrlLoadingNative(int webViewId, String url) throws NativeException;
    }

	/**
	 * Package-private rather than private so the anonymous result callback in evaluateJavaScript
	 * can call it.
	 */
	final native void onCompleteEvaluateJavaScriptNative(int webViewId, int requestId, String result) throws NativeException;
    /**
     * Called with this instance by initialize and with null by terminate.
     */
    private native void setAdapterInstanceNative(WebViewAdapter adapter) throws NativeException;

	/**
	 * Counts only registered records; a creation still waiting on the UI thread is not counted
	 * yet.
	 */
	public int getCount() {
		return webViewInformations.size();
	}
	/**
	 * Replaces the callback without registering anything with native code, unlike initialize.
	 */
	public void setCallback(Callback callback) {
		this.callback = callback;
	}

    static {
        // Loads the native library when the class is first used, before any native method here can
        // be called.
        NativeLoader.loadLibrary();
    }
}
