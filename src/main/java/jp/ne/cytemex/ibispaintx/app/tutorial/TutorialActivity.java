/*
 * Shows a greeting page from the service in a WebView and replaces it with an error panel when
 * loading fails or the network is offline. loadGreetingPage builds the URL with the current
 * language and a custom HTTP header, and the inner WebViewClient reacts to the load. onPageStarted
 * shows the wait indicator and the WebView, onPageFinished hides the indicator and sets the title,
 * and onReceivedError switches to the error frame. Two flags are shared between the activity and
 * the client. hasConnectionError makes later page callbacks a no-op until a reload resets it, and
 * loadingInProgress tells finish whether a load must be stopped.
 */
package jp.ne.cytemex.ibispaintx.app.tutorial;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentCallbacks2;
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.diagnostics.CrashReporter;
import app.diagnostics.DebugLog;

import java.util.HashMap;
import java.util.Map;

import jp.ne.cytemex.ibispaint.app.R;
import jp.ne.cytemex.ibispaintx.app.jni.StringResource;
import jp.ne.cytemex.ibispaintx.app.util.ApplicationUtil;
import jp.ne.cytemex.ibispaintx.app.util.StringUtil;
import jp.ne.cytemex.ibispaintx.app.util.SystemUtil;

/**
 * チュートリアルアクティビティ。
 * Web APIを叩いてチュートリアルのページを表示する。
 */
public class TutorialActivity extends Activity
{
	/**
	 * WebViewのクライアント。
	 */
	private class TutorialWebViewClient extends WebViewClient
	{
		/**
		 * The title is only set on a successful finish; onCreate covers the offline case.
		 */
		@Override
		public void onPageFinished(WebView webView, String url)
		{
			super.onPageFinished(webView, url);
			DebugLog.logDebug("TutorialWebViewClient", "onPageFinished url:" + url);

			// This guard keeps a finish callback that follows a failed load from hiding the error
			// state or overwriting the title.
			if(hasConnectionError)
			{
				// エラー時は何もしない
				return;
			}

			waitIndicatorContainer.setVisibility(View.INVISIBLE);

			// タイトルを書き換える
			String title = StringResource.getInstance().getText("Greeting");
			TextView titleTextView = (TextView)findViewById(R.id.tutorial_title_text_view);
			titleTextView.setText(title);

			// Cleared here so finish() no longer calls stopLoading on a completed page.
			loadingInProgress = false;
		}

		@Override
		public void onPageStarted(WebView webView, String url,
				Bitmap favicon) {
			super.onPageStarted(webView, url, favicon);
			DebugLog.logDebug("TutorialWebViewClient", "onPageStarted url:" + url);

			// While an error is flagged, a start callback must not bring the WebView back over the
			// error frame.
			if(hasConnectionError)
			{
				// エラー時は何もしない
				return;
			}

			waitIndicatorContainer.setVisibility(View.VISIBLE);
			// showWebView also hides the error frame, so a successful reload after an error
			// restores the page view.
			showWebView();

			loadingInProgress = true;
		}

		@Override
		public void onReceivedError(final WebView webView, int errorCode, String description, String failingUrl)
		{
			super.onReceivedError(webView, errorCode, description, failingUrl);
			DebugLog.logError("TutorialWebViewClient", String.format("onReceivedError errorCode:%d description:%s failingUrl:%s", errorCode, description, failingUrl));

			waitIndicatorContainer.setVisibility(View.INVISIBLE);

			loadingInProgress = false;
			// With this flag set, later start and finish callbacks are ignored until
			// loadGreetingPage clears it before the next load.
			hasConnectionError = true;

			// エラー文字列作成
			String errorString = ApplicationUtil.getWebViewErrorString(errorCode);
			// The code-based message comes first. For a non-empty description, the ###DETAIL###
			// placeholder in browser_error_detail is replaced by the description and appended. A
			// null or empty description leaves the code-based message alone.
			if((description != null) && (description.length() > 0))
			{
				StringBuffer buffer = new StringBuffer(errorString);
				errorString = buffer.
					append(getString(R.string.browser_error_detail).replace("###DETAIL###", description)).
					toString();
			}

			showConnectionError(errorString);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
		{
			DebugLog.logError("TutorialWebViewClient", "onReceivedSslError error:" + error.getPrimaryError());
			// cancel() rejects the certificate error, so the load aborts and does not continue
			// over the failing connection.
			handler.cancel();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url)
		{
			DebugLog.logDebug("TutorialWebViewClient", "shouldOverrideUrlLoading url:" + url);

			// Returning true stops the WebView from loading the URL itself. mailto: and tel: links
			// go to an external app instead, and the link is consumed even when no app is found,
			// which is only logged.
			if(url.startsWith("mailto:"))
			{
				// mailto: のリンクはメーラーで開く
				Intent mailtoIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
				// NEW_TASK starts the external app in its own task.
				mailtoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try
				{
					startActivity(mailtoIntent);
				}
				catch(ActivityNotFoundException exception)
				{
					DebugLog.logError("TutorialWebViewClient", "Can't start SENDTO intent:" + url);
				}
				return true;
			}

			// tel: のリンクは電話アプリで開く
			if(url.startsWith("tel:"))
			{
				Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				dialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try
				{
					startActivity(dialIntent);
				}
				catch(ActivityNotFoundException exception)
				{
					DebugLog.logError("TutorialWebViewClient", "Can't start SENDTO intent:" + url);
				}
				return true;
			}

			// Any other scheme returns false, so the WebView follows the link in place.
			return false;
		}
	}

	/**
	 * WebView.
	 */
	private WebView webView = null;

	/**
	 * 待機中インジケータのコンテナ。
	 */
	private FrameLayout waitIndicatorContainer = null;

	/**
	 * 接続エラー時のフレーム。
	 */
	private LinearLayout connectionErrorFrame = null;

	/**
	 * 接続エラーを表示するテキストビュー。
	 */
	private TextView connectionErrorTextView = null;

	/**
	 * ReloadButton.
	 */
	private Button reloadButton = null;

	/**
	 * ロード中かどうか。
	 */
	private boolean loadingInProgress = false;

	/**
	 * 接続エラーが発生したかどうか。
	 */
	private boolean hasConnectionError = false;

	/**
	 * WebViewを表示状態にする。
	 */
	private void showWebView()
	{
		webView.setVisibility(View.VISIBLE);
		connectionErrorFrame.setVisibility(View.GONE);
	}

	/**
	 * チュートリアル画面をロードする。
	 */
	private void loadGreetingPage()
	{
		// ネットワークが切れていたらエラーを返す
		if(!ApplicationUtil.isNetworkConnected())
		{
			// The flag is set before returning so that onCreate sees it and sets the title, since
			// no page load or callback happens on this path.
			hasConnectionError = true;
			String errorString = getString(R.string.Browser_Error_Connection_Offline);
			showConnectionError(errorString);
			return;
		}

		// チュートリアル画面をロード
		StringBuffer buffer = new StringBuffer(ApplicationUtil.getServiceUrl()).
				append("greeting/index.jsp").
				append("?lang=###LANG###".replace("###LANG###", StringUtil.encodeUrl(ApplicationUtil.getLanguage(), ApplicationUtil.getServiceCharacterSet())));

		// The custom header name and value from ApplicationUtil are sent with the request through
		// the loadUrl overload that takes extra headers.
		Map<String, String> httpHeaders = new HashMap<String, String>();
		httpHeaders.put(ApplicationUtil.getHttpRequestCustomHeaderName(), ApplicationUtil.getHttpRequestCustomHeaderValue());
		// The flag is reset before loading; otherwise the new load's onPageStarted and
		// onPageFinished would still be ignored after an earlier error.
		hasConnectionError = false;
		// The URL is getServiceUrl() followed by "greeting/index.jsp?lang=" and the language,
		// URL-encoded in the service character set.
		webView.loadUrl(buffer.toString(), httpHeaders);
	}

	/**
	 * 接続エラー状態にする。
	 * @param errorString エラー文字列。
	 */
	private void showConnectionError(final String errorString)
	{
		// This is the inverse of showWebView: only one of the page and the error frame is visible.
		webView.setVisibility(View.GONE);
		connectionErrorFrame.setVisibility(View.VISIBLE);
		connectionErrorTextView.setText(errorString);
	}

	@Override
	public void finish()
	{
		// stopLoading is only needed while a page is still loading, as tracked by the client
		// callbacks.
		if(loadingInProgress)
			webView.stopLoading();

		super.finish();
		// Called after super.finish() so the exit uses the slide-to-bottom animation and the next
		// screen gets no animation.
		overridePendingTransition(R.anim.activity_no_animation, R.anim.activity_slide_to_bottom);
	}

	@SuppressWarnings("unused")
    public void onClickReloadButton(View view)
	{
		// Calls from any view other than the reload button are ignored.
		if(reloadButton != view)
			return;

		loadGreetingPage();
	}

	@SuppressLint("SetJavaScriptEnabled")
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		CrashReporter.logMessage("TutorialActivity.onCreate");
		ApplicationUtil.onActivityCreate(this, savedInstanceState);
		setContentView(R.layout.activity_tutorial);
		SystemUtil.registerActivityWindowSizeChangeListener(this);

		// WebViewの設定
		webView = (WebView)findViewById(R.id.tutorial_web_view);
		// The client must be attached before loadGreetingPage so that the start, finish and error
		// callbacks reach this activity.
		webView.setWebViewClient(new TutorialWebViewClient());

		WebSettings webSettings = webView.getSettings();
		// JavaScript is enabled for the greeting page, and the SetJavaScriptEnabled lint warning
		// is suppressed on this method.
		webSettings.setJavaScriptEnabled(true);
		// Form data is not saved, zoom is disabled, and the page is laid out at the view's width
		// rather than a wide viewport.
		webSettings.setSaveFormData(false);
		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setLoadWithOverviewMode(false);
		webSettings.setUseWideViewPort(false);

		// 各種Viewの設定
		waitIndicatorContainer = (FrameLayout)findViewById(R.id.tutorial_wait_indicator_container);
		// These lookups must come before loadGreetingPage, because its offline branch calls
		// showConnectionError immediately.
		connectionErrorFrame = (LinearLayout)findViewById(R.id.tutorial_connection_error_frame);
		connectionErrorTextView = (TextView)findViewById(R.id.tutorial_connection_error_description_text_view);
		reloadButton = (Button)findViewById(R.id.tutorial_reload_button);

		// チュートリアル画面を表示
		loadGreetingPage();

		// Only the offline branch can have set the flag by now, because WebView reports load
		// results through later callbacks. On that path onPageFinished never runs to set the
		// title.
		if(hasConnectionError)
		{
			// 接続エラーが起こった場合はここでもタイトル文字列を書き換える
			String title = StringResource.getInstance().getText("Greeting");
			TextView titleTextView = (TextView)findViewById(R.id.tutorial_title_text_view);
			titleTextView.setText(title);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		CrashReporter.logMessage("TutorialActivity.onDestroy");

		// WebViewを解放する
		webView.stopLoading();
		// The client is detached before destroy so that no further callbacks touch this activity's
		// views.
		webView.setWebViewClient(null);
		webView.destroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		CrashReporter.logMessage("TutorialActivity.onPause");
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		CrashReporter.logMessage("TutorialActivity.onRestart");
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		CrashReporter.logMessage("TutorialActivity.onRestoreInstanceState");
		ApplicationUtil.onActivityRestoreInstanceState(this, savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		CrashReporter.logMessage("TutorialActivity.onResume");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		CrashReporter.logMessage("TutorialActivity.onSaveInstanceState");
		ApplicationUtil.onActivitySaveInstanceState(this, outState);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		CrashReporter.logMessage("TutorialActivity.onStart");
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		CrashReporter.logMessage("TutorialActivity.onStop");
	}

	@Override
	public void onTrimMemory(int level)
	{
		super.onTrimMemory(level);

		// Only levels below TRIM_MEMORY_UI_HIDDEN are logged, which are the levels sent while the
		// app is still running.
		if(level < ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
		{
			CrashReporter.logMessage("TutorialActivity.onTrimMemory: " + String.valueOf(level));
		}
	}

	/**
	 * 終了ボタンをクリックした時に呼ばれる。
	 * @param view 押されたビュー。
	 */
	@SuppressWarnings("unused")
    public void onClickDoneButton(View view)
	{
		// This goes through the overridden finish, so a running load is stopped and the slide-out
		// animation is applied.
		finish();
	}
}
