package jp.ne.cytemex.ibispaintx.app.network;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import jp.ne.cytemex.ibispaint.app.R;
import jp.ne.cytemex.ibispaintx.app.util.ApplicationUtil;

/**
 * Browser screen. It shows the page of the "URL" extra; with "AUTO_LOGIN" the page is opened
 * through the engine's log-in when the engine can log in to it, and with "POPUP_MODE" the screen
 * slides down when it closes. BrowserTool hands the page events and the app's own URLs to the
 * engine. While the engine has no instance, it answers no to all of them and pages load as they
 * are.
 */
public class BrowserActivity extends Activity implements BrowserToolListener {
    protected String logTag;
    protected Button doneButton;
    protected View progressView;
    private BrowserWebView webView;
    private final BrowserTool browserTool = new BrowserTool();
    /** The page the screen started with; the engine reads native-scheme URLs against it. */
    private String indexUrl = null;
    private boolean popupMode = false;

    public BrowserActivity() {
        this("Browser");
    }

    protected BrowserActivity(String logTag) {
        this.logTag = logTag;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        doneButton = (Button) findViewById(R.id.browser_done_button);
        progressView = findViewById(R.id.browser_progress_view);
        webView = (BrowserWebView) findViewById(R.id.browser_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new BrowserWebViewClient());
        popupMode = getIntent().getBooleanExtra("POPUP_MODE", false);

        browserTool.setListener(this);
        browserTool.prepare(this);
    }

    /**
     * The start page is loaded once the subclass has read its own state in onCreate and
     * onRestoreInstanceState.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (shouldLoadStartPage()) {
            loadInitialPage(getIntent().getStringExtra("URL"));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        browserTool.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        browserTool.restoreState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        browserTool.dispose();
        webView.destroy();
    }

    @Override
    public void finish() {
        super.finish();
        if (popupMode) {
            overridePendingTransition(R.anim.activity_no_animation, R.anim.activity_slide_to_bottom);
        }
    }

    public void onClickDoneButton(View view) {
        setResult(RESULT_OK);
        finish();
    }

    protected boolean shouldLoadStartPage() {
        return true;
    }

    protected void loadInitialPage(String url) {
        startLoading(url, getIntent().getBooleanExtra("AUTO_LOGIN", false));
    }

    /**
     * Loads url as the start page, through the engine's log-in when autoLogin is set and the
     * engine can log in to url.
     */
    protected void startLoading(String url, boolean autoLogin) {
        indexUrl = url;
        if (autoLogin && browserTool.canAutoLogin(url)) {
            browserTool.startLogin(url, true);
        } else {
            webView.loadUrl(url, ApplicationUtil.getHttpRequestCustomHeaderMap(url, null));
        }
    }

    /**
     * @return true when url was handled here and the web view must not load it
     */
    protected boolean shouldOverrideUrlLoading(String url) {
        if (BrowserTool.isCloseUrl(url)) {
            setResult(RESULT_OK);
            finish();
            return true;
        }
        if (browserTool.isNativeSchemeUrl(url)) {
            browserTool.handleNativeSchemeUrl(indexUrl, url);
            return true;
        }
        if (browserTool.checkForExternal(url)) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        }
        return false;
    }

    /**
     * MemberSiteActivity calls this and setTabletLayout while it sets up its done button; the
     * browser's bar holds nothing else to adjust.
     */
    protected void adjustLayoutForPhone() {
    }

    protected void setTabletLayout(boolean tabletLayout) {
    }

    private class BrowserWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return BrowserActivity.this.shouldOverrideUrlLoading(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressView.setVisibility(View.INVISIBLE);
            browserTool.notifyLoadPageFinish(true, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            progressView.setVisibility(View.INVISIBLE);
            browserTool.notifyLoadPageFail(true, failingUrl, ApplicationUtil.getWebViewErrorString(errorCode));
        }
    }
}
