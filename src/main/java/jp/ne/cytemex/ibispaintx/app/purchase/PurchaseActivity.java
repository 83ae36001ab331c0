/*
 * Shows a purchase page from the service in a WebView and ties its links to a PurchaseManager that
 * does the store work. onCreate reads the item code from the intent and loads the page. Once the
 * page has loaded, the activity either asks the page to show its login mode or walks through the
 * page's install links one index at a time: it reads each link's href by JavaScript, gets that
 * item's price from the manager and writes the price back into the page before moving on to the
 * next index. Taps on purchase, restore, login, close and outside links are caught in
 * shouldOverrideUrlLoading and turned into manager calls, intents or finish(). The manager answers
 * through the listener callbacks, which match each reply to the pending price request or purchase
 * and hide the wait indicator that blocks input while a store operation runs.
 */
package jp.ne.cytemex.ibispaintx.app.purchase;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.diagnostics.CrashReporter;
import app.diagnostics.DebugLog;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.ne.cytemex.ibispaint.app.R;
import jp.ne.cytemex.ibispaintx.app.IbisPaintApplication;
import jp.ne.cytemex.ibispaintx.app.jni.StringResource;
import jp.ne.cytemex.ibispaintx.app.network.BrowserTool;
import jp.ne.cytemex.ibispaintx.app.util.ApplicationUtil;
import jp.ne.cytemex.ibispaintx.app.util.StringUtil;
import jp.ne.cytemex.ibispaintx.app.util.SystemUtil;

/**
 * 購入アクティビティを表すクラスです。
 *
 */
public class PurchaseActivity extends Activity implements PurchaseManagerListener {
	@Override
	public void onPurchaseManagerClosePurchaseMessage() {
	}

	/** タイトルを表すテキストビューです。 */
	private TextView titleTextView = null;
	/** Webビューです。 */
	private WebView webView = null;
	/** Webのウェイトインジケータです。 */
	private FrameLayout webWaitIndicator = null;
	/** ウェイトインジケータです。 */
	private LinearLayout waitIndicator = null;
	/** 接続エラーを表すフレームです。 */
	private LinearLayout connectionErrorFrame = null;
	/** 接続エラーの説明を表すテキストビューです。 */
	private TextView connectionErrorText = null;
	/** 再読み込みボタンです。 */
	private Button reloadButton = null;
	/** 購入を管理するマネージャです。 */
	private PurchaseManager purchaseManager = new PurchaseManager(this);
	/** 現在のアイテムです。 */
	private PurchaseItem currentItem = PurchaseItem.NONE;
	/** 購入中のアイテムです。 */
	private PurchaseItem purchasingItem = PurchaseItem.NONE;
	/** ページがロード中であるか否かを表す値です。 */
	private boolean pageLoading = false;
	/** Webビューのタイトルです。 */
	private String pageTitle = null;
	/** 接続エラーが発生しているか否かを表す値です。 */
	private boolean connectionError = false;
	/** 機能が有効であるか否かを表す値です。 */
	private boolean inputEnabled = true;
	/** 購入アイテムの現在の値段を取得しているHTMLのインデックスです。 */
	private int pendingPriceIndex = -1;
	/** 現在価格を取得している購入アイテムです。 */
	private PurchaseItem pendingPriceItem = PurchaseItem.NONE;
	/** 購入アイテムの現在の値段を保持します。 */
	private SparseArray<String> itemPrices = new SparseArray<String>();
	/** 成功したリストアの数です。 */
	private int restoredItemCount = 0;

	/**
	 * Builds a dialog with a single neutral OK button; every caller here passes null for both
	 * listeners, so the dialog just closes on OK or cancel.
	 */
	private void showAlert(String title, String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setNeutralButton(R.string.ok, buttonListener);
		builder.setOnCancelListener(cancelListener);
		builder.show();
	}

	/**
	 * ログインなしのページを表示させます。
	 */
	private void showInitialMode() {
		// The evalNo 0x8000 has bit 0x1000 clear, so onEvaluateResult ignores whatever this script
		// returns.
		evaluateScript(MSG_SHOW_INITIAL_MODE, "(function(){showInitialMode();})()");
	}

	/**
	 * ログインありのページを表示させます。
	 */
	private void showLoginMode() {
		evaluateScript(MSG_SHOW_LOGIN_MODE, "(function(){showLoginMode();})()");
	}

	/**
	 * 価格を取得します。
	 * @param htmlIndex HTMLのインデックス
	 * @param item 購入アイテム
	 */
	private void startGetPaymentItemPrice(final int htmlIndex, PurchaseItem item) {
		// A negative index or null item is rejected with only a warning, and no next index is
		// requested, so the price chain stops here.
		if (htmlIndex < 0 || item == null) {
			DebugLog.logWarning("Purchase", "startGetPaymentItemPrice: Parameter(s) is/are invalid.");
			return;
		}
		StringResource strres = StringResource.getInstance();
		// Without purchase permission, the error text goes into the slot and the chain moves
		// straight to the next index, because no price request is made whose callback would
		// advance it.
		if (!purchaseManager.canMakePurchases()) {
			setPaymentItemPrice(htmlIndex, strres.getText("Purchase_Error_GetPrice").replace("%ls", strres.getText("Purchase_Error_No_Permission")), false);
			startGetPurchaseUrl(htmlIndex + 1);
			return;
		}
		// 価格を取得
		pendingPriceIndex = htmlIndex;
		pendingPriceItem = item;
		purchaseManager.startGetPaymentItemInformation(item);
		// Placeholder text stays until a manager callback replaces it; isPrice false tells the
		// page script the text is not a real price.
		setPaymentItemPrice(htmlIndex, strres.getText("Purchase_GettingPrice"), false);
	}
	
	/**
	 * Webビューにある購入リンクのURLを取得します。取得処理は非同期で行われます。
	 * 結果はonEvaluateResult()に渡されます。
	 * @param htmlIndex HTMLのインデックス
	 */
	private void startGetPurchaseUrl(int htmlIndex) {
		if (htmlIndex < 0) {
			DebugLog.logWarning("Purchase", "startGetPurchaseUrl: Parameter index is invalid.");
			return;
		}
		// evalNo = 0x1000 + htmlIndex
		int evalNo = MSG_GET_PURCHASE_URL + htmlIndex;
		String url;
		// Index 0 reads the element with id install_link and later indices read install_link_N,
		// e.g. install_link_2; a missing element returns the string "null".
		if (htmlIndex == 0) {
			url = "(function(){var elem=document.getElementById(\"install_link\");if(elem!=null){return elem.getAttribute(\"href\");}else{return \"null\";}})()";
		} else {
			url = "(function(){var elem=document.getElementById(\"install_link_###NO###\");if(elem==null){return \"null\";}else{return elem.getAttribute(\"href\");}})()".replace("###NO###", String.valueOf(htmlIndex));
		}
		DebugLog.logDebug("Purchase", "startGetPurchaseUrl: " + "index=" + htmlIndex + ", script=\"" + url + "\"");
		evaluateScript(evalNo, url);
	}

	/**
	 * ログインを開始します。
	 */
	private void startLogin() {
		// Input stays blocked until onPurchaseManagerFinishLogin hides the indicator.
		showWaitIndicator();
		purchaseManager.startLogin();
	}
	
	/**
	 * 購入処理を開始します。
	 * @param item 購入アイテム
	 */
	private void startPurchase(PurchaseItem item) {
		if (item == null) {
			return;
		}
		if (!purchaseManager.canMakePurchases()) {
			StringResource strres = StringResource.getInstance();
			showPurchaseError(strres.getText("Purchase_Error_Start").replace("%ls", strres.getText("Purchase_Error_No_Permission")));
			return;
		}
		showWaitIndicator();
		// Remembered so the purchase callbacks can ignore results for any other item.
		purchasingItem = item;
		purchaseManager.startPurchasePaymentItem(item);
	}

	/**
	 * リストア処理を開始します。
	 */
	private void startRestore() {
		if (!purchaseManager.canMakePurchases()) {
			StringResource strres = StringResource.getInstance();
			showRestoreError(strres.getText("RestorePurchase_Error_Message").replace("%ls", strres.getText("Purchase_Error_No_Permission")));
			return;
		}
		// Reset before the restore starts; onPurchaseManagerRestorePaymentItem counts each
		// restored item, and the finish callback uses the count to pick its message.
		restoredItemCount = 0;
		showWaitIndicator();
		purchaseManager.startRestorePurchase();
	}
	
	/**
	 * タイトルを更新します。
	 */
	private void updateTitle() {
		if (titleTextView == null) {
			return;
		}
		// While an error is shown, no page title arrives, so the title comes from the item.
		// Monthly Prime uses the monthly label only when yearly Prime is supported and the plain
		// Prime label otherwise; items without a label show the connection error title.
		if (connectionError) {
			if (currentItem == PurchaseItem.REMOVE_ADVERTISEMENTS) {
				titleTextView.setText(StringResource.getInstance().getText("Canvas_Configuration_AddOn_RemoveAds"));
			} else if (currentItem == PurchaseItem.PRIME_MONTHLY) {
				String key = ApplicationUtil.isSupportedPrimeYearly() ? "Canvas_Configuration_AddOn_Prime_Monthly" : "Canvas_Configuration_AddOn_Prime";
				titleTextView.setText(StringResource.getInstance().getText(key));
			} else if (currentItem == PurchaseItem.PRIME_YEARLY) {
				titleTextView.setText(StringResource.getInstance().getText("Canvas_Configuration_AddOn_Prime_Yearly"));
			} else {
				titleTextView.setText(R.string.Browser_Error_Connection);
			}
			return;
		}
		// pageTitle is set by onReceivedTitle; until then a loading label is shown.
		if (pageTitle != null) {
			titleTextView.setText(pageTitle);
		} else {
			titleTextView.setText(R.string.browser_loading);
		}
	}
	
	/**
	 * ウェイトインジケータを表示します。
	 */
	private void showWaitIndicator() {
		// Clearing inputEnabled makes every dispatch override swallow events until
		// hideWaitIndicator runs, so the user cannot start a second operation meanwhile.
		inputEnabled = false;
		waitIndicator.setVisibility(View.VISIBLE);
	}
	
	/**
	 * ウェイトインジケータを隠します。
	 */
	private void hideWaitIndicator() {
		inputEnabled = true;
		waitIndicator.setVisibility(View.GONE);
	}

	/**
	 * Runs a script in the page and hands its result, tagged with evalNo, to onEvaluateResult; a
	 * null or empty script is skipped, so no result ever arrives for it.
	 */
	private void evaluateScript(final int evalNo, String script) {
		if (script != null && script.length() > 0) {
			ValueCallback<String> callback = new ValueCallback<String>() {
				@Override
				public void onReceiveValue(String result) {
					// A null result is dropped, so the step waiting on it is never continued.
					if (result == null) {
						return;
					}

					// ダブルクォーテーションを取り除く
					String text = ((result.startsWith("\"") && result.endsWith("\"")) ? result.substring(1, result.length() - 1) : result);
					onEvaluateResult(evalNo, text);
				}
			};
			// The callback runs after this method returns, so evalNo is the only link between a
			// script and its result.
			webView.evaluateJavascript(script, callback);
		}
	}

	/**
	 * Webビューを表示します。
	 */
	private void showWebView() {
		webView.setVisibility(View.VISIBLE);
		connectionErrorFrame.setVisibility(View.GONE);
		updateTitle();
	}

	/**
	 * 購入URLのリクエストを行います。
	 * @param item 購入アイテムコード
	 */
	private void loadPurchasePage(PurchaseItem item) {
		// NONE, DEFAULT and RESTORE have no page of their own, so nothing is loaded for them.
		if (item == null || item == PurchaseItem.NONE || item == PurchaseItem.DEFAULT || item == PurchaseItem.RESTORE) {
			return;
		}
		// Being offline is detected before loading and shown as a connection error, leaving the
		// reload button to retry.
		if (!ApplicationUtil.isNetworkConnected()) {
			connectionError = true;
			showConnectionError(getString(R.string.Browser_Error_Connection_Offline));
			return;
		}
		// Cleared here so the WebView callbacks, which ignore events while it is set, react to the
		// new load.
		connectionError = false;
		String type = purchaseManager.getLatestKey(item);
		String charSet = ApplicationUtil.getServiceCharacterSet();
		int versionCode = IbisPaintApplication.getApplication().getVersionCode();
		
		StringBuilder purchasedItems = new StringBuilder();
		// Joins the latest keys of all purchased items with commas and skips items with no key;
		// keys a and b give "a,b", which is then encoded as one parameter.
		for (PurchaseItem i : purchaseManager.getPurchasedItems()) {
			String k = purchaseManager.getLatestKey(i);
			if (k == null) {
				continue;
			}
			if (purchasedItems.length() > 0) {
				purchasedItems.append(',');
			}
			purchasedItems.append(k);
		}
		
		// Each placeholder gets a value URL-encoded in the service character set; only the base
		// URL is inserted as it is.
		String url = "###BASE_URL###purchase.jsp?type=###TYPE###&platformType=###PLATFORM###&appliType=###APP_TYPE###&appliVersion=###VERSION###&purchased=###PURCHASED###&lang=###LANG###"
					.replace("###BASE_URL###", ApplicationUtil.getServiceUrl())
					.replace("###TYPE###", StringUtil.encodeUrl(type, charSet))
					.replace("###PLATFORM###", StringUtil.encodeUrl(String.valueOf(ApplicationUtil.getPlatformType()), charSet))
					.replace("###APP_TYPE###", StringUtil.encodeUrl(String.valueOf(ApplicationUtil.getApplicationType()), charSet))
					.replace("###VERSION###", StringUtil.encodeUrl(String.valueOf(versionCode), charSet))
					.replace("###PURCHASED###", StringUtil.encodeUrl(purchasedItems.toString(), charSet))
					.replace("###LANG###", StringUtil.encodeUrl(ApplicationUtil.getLanguage(), charSet));
		DebugLog.logDebug("Purchase", "loadPurchasePage: loading URL=" + url);
		
		// The custom header is sent with this page request only; links the user follows inside the
		// page are loaded by the WebView without it.
		Map<String, String> additionalHttpHeaders = new HashMap<String, String>();
		additionalHttpHeaders.put(ApplicationUtil.getHttpRequestCustomHeaderName(), ApplicationUtil.getHttpRequestCustomHeaderValue());
		webView.loadUrl(url, additionalHttpHeaders);
	}
	
	/**
	 * 購入URLの取得が終わった時に呼び出されるメソッドです。
	 * @param evalNo WebViewにエバリュエートしたときの番号
	 * @param result 結果のJavascript文字列または"null"
	 */
	private void onFinishGetPurchaseUrl(final int evalNo, String result) {
		// An evalNo below 0x1000 cannot come from startGetPurchaseUrl, so there is no index to
		// recover.
		if (evalNo < MSG_GET_PURCHASE_URL) {
			DebugLog.logError("Purchase", "onFinishGetPurchaseUrl: Parameter evalNo is invalid: " + Integer.toHexString(evalNo));
			return;
		}
		
		final int htmlIndex = evalNo - MSG_GET_PURCHASE_URL;
		// A real href is parsed and mapped to an item. A price cached in itemPrices is written at
		// once and the chain continues here; otherwise a store request is made and the chain
		// continues from its callback.
		if (result != null && result.length() > 0 && !"null".equals(result)) {
			try {
				URI uri = new URI(result);
				PurchaseItem item = purchaseManager.getPaymentItemFromUri(uri);
				// A valid URI that maps to NONE falls through to the index check below, like a
				// missing link.
				if (item != PurchaseItem.NONE) {
					String value = itemPrices.get(item.getCode());
					if (value == null) {
						startGetPaymentItemPrice(htmlIndex, item);
					} else {
						setPaymentItemPrice(htmlIndex, value, true);
						startGetPurchaseUrl(htmlIndex + 1);
					}
					return;
				}
			} catch (URISyntaxException e) {
				// An unparsable href writes an error into its slot and falls through; only index 0
				// then goes on to the next index.
				DebugLog.logErrorThrowable("Purchase", "onFinishGetPurchaseUrl: Result is not a purchase URL: " + result, e);
				StringResource strres = StringResource.getInstance();
				String noPrice = strres.getText("Purchase_Error_No_Product_Id");
				setPaymentItemPrice(htmlIndex, strres.getText("Purchase_Error_GetPrice").replace("%ls", noPrice), false);
			}
		}
		// 結果がnullまたは購入URLではない
		if (htmlIndex == 0) {
			// Install=0が "null" または購入URLでないときは次に進む
			startGetPurchaseUrl(htmlIndex + 1);
		}
	}
	
	/**
	 * 購入URLの値段を設定します。
	 * @param htmlIndex HTMLのインデックス
	 * @param text 値段
	 * @param isPrice 価格を示す値かどうか
	 */
	private void setPaymentItemPrice(int htmlIndex, String text, boolean isPrice) {
		// Rejected input only logs a warning, and the page slot keeps its old text.
		if (htmlIndex < 0 || text == null) {
			DebugLog.logWarning("Purchase", "setPaymentItemPrice: Parameter(s) is/are invalid.");
			return;
		}
		
		// "&" must be escaped first, or the entities added below would be escaped again. For
		// example, a<b becomes a&lt;b and not a&amp;lt;b.
		text = text.replaceAll("&", "&amp;");
		text = text.replaceAll("<", "&lt;");
		text = text.replaceAll(">", "&gt;");
		// Turning quotes into &quot; also keeps the text from ending the double-quoted JavaScript
		// string it is placed in below.
		text = text.replaceAll("\"", "&quot;");
		text = text.replaceAll("'", "&apos;");
		// Line breaks of any style become <br> after the escaping, so the tag itself is not
		// escaped; "1\r\n2" becomes "1<br>2".
		text = text.replaceAll("\\r\\n|\\r|\\n", "<br>");
		
		String script;
		// Index 0 writes straight into the element with id itemPrice; other indices call the
		// page's setPrice function with the index and the isPrice flag.
		if (htmlIndex == 0) {
			script = "(function(){document.getElementById(\"itemPrice\").innerHTML=\"###TEXT###\";})()"
					.replace("###TEXT###", text);
		} else {
			script = "(function(){setPrice(###NO###, \"###TEXT###\", ###IS_PRICE###);})()"
					.replace("###NO###", String.valueOf(htmlIndex))
					.replace("###TEXT###", text)
					.replace("###IS_PRICE###", String.valueOf(isPrice));
		}
		// This evalNo lies in the 0x2000 block, so onEvaluateResult ignores the result.
		evaluateScript(MSG_SET_PAYMENT_PRICE + htmlIndex, script);
	}
	
	/**
	 * 接続エラーを表示します。
	 * @param message エラーメッセージ
	 */
	private void showConnectionError(String message) {
		// Swaps the WebView for the error frame; updateTitle then shows the item-based title
		// because connectionError is set.
		webView.setVisibility(View.GONE);
		connectionErrorFrame.setVisibility(View.VISIBLE);
		connectionErrorText.setText(message);
		updateTitle();
	}
	
	/**
	 * Each dispatch override returns true while input is disabled, marking the event handled so
	 * that no view receives it.
	 */
	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		if (!inputEnabled) {
			return true;
		}
		return super.dispatchGenericMotionEvent(event);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (!inputEnabled) {
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public boolean dispatchKeyShortcutEvent(KeyEvent event) {
		if (!inputEnabled) {
			return true;
		}
		return super.dispatchKeyShortcutEvent(event);
	}
	
	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
		if (!inputEnabled) {
			return true;
		}
		return super.dispatchPopulateAccessibilityEvent(event);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (!inputEnabled) {
			return true;
		}
		return super.dispatchTouchEvent(event);
	}
	
	@Override
	public boolean dispatchTrackballEvent(MotionEvent event) {
		if (!inputEnabled) {
			return true;
		}
		return super.dispatchTrackballEvent(event);
	}
	
	@Override
	public void finish() {
		// Only a page that is still loading needs stopping before the activity closes.
		if (pageLoading) {
			webView.stopLoading();
		}
		super.finish();
		// Closes with a slide-down exit and no enter animation.
		overridePendingTransition(R.anim.activity_no_animation, R.anim.activity_slide_to_bottom);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The manager gets the first chance at activity results from the store flows it started;
		// anything it does not handle goes to the default handling.
		if (purchaseManager.onActivityResult(requestCode, resultCode, data)) {
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * リロードボタンが押されたときに呼び出されます。
	 * @param view ビュー
	 */
	public void onClickReloadButton(View view) {
		// Reacts only to the reload button itself; reloading clears connectionError only if the
		// device is online.
		if (reloadButton != view) {
			return;
		}
		loadPurchasePage(currentItem);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CrashReporter.logMessage("PurchaseActivity.onCreate");
		ApplicationUtil.onActivityCreate(this, savedInstanceState);
		setContentView(R.layout.activity_purchase);
		SystemUtil.registerActivityWindowSizeChangeListener(this);
		// The activity registers as observer before the manager starts and loads purchases, and
		// the manager gets the saved state before it starts.
		purchaseManager.addPurchaseObserver(this);
		purchaseManager.onActivityCreate(savedInstanceState);
		purchaseManager.start();
		purchaseManager.loadPurchases();
		
		// ビューの設定
		titleTextView = (TextView)findViewById(R.id.purchase_title_text_view);
		webView = (WebView)findViewById(R.id.purchase_web_view);
		webView.setWebViewClient(new PurchaseWebViewClient());
		webView.setWebChromeClient(new PurchaseWebChromeClient());
		
		WebSettings webSettings = webView.getSettings();
		// JavaScript must stay on: prices, page modes and purchase links are all handled by
		// scripts run in the page.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSaveFormData(false);
		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setLoadWithOverviewMode(false);
		webSettings.setUseWideViewPort(false);
		
		webWaitIndicator = (FrameLayout)findViewById(R.id.purchase_web_wait_indicator_container);
		waitIndicator = (LinearLayout)findViewById(R.id.purchase_wait_indicator_container);
		connectionErrorFrame = (LinearLayout)findViewById(R.id.purchase_connection_error_frame);
		connectionErrorText = (TextView)findViewById(R.id.purchase_connection_error_description_text_view);
		reloadButton = (Button)findViewById(R.id.purchase_reload_button);
		
		// インテントから初期パラメータを取得します。
		Intent intent = getIntent();
		// A missing PAYMENT_ITEM extra defaults to NONE's code, and the activity then closes at
		// once.
		PurchaseItem item = PurchaseItem.fromCode(intent.getIntExtra("PAYMENT_ITEM", PurchaseItem.NONE.getCode()));
		if (item == PurchaseItem.NONE) {
			finish();
			return;
		}
		currentItem = item;
		
		// 初期化します。
		loadPurchasePage(item);
		// Shows the loading label, or the item-based error title if loadPurchasePage found the
		// device offline.
		updateTitle();
	}


	@Override
	protected void onDestroy() {
		// Stops the load and detaches the client before destroy, so page callbacks no longer reach
		// this activity's client.
		super.onDestroy();
		CrashReporter.logMessage("PurchaseActivity.onDestroy");
		purchaseManager.onActivityDestroy();
		purchaseManager.removePurchaseObserver(this);
		webView.stopLoading();
		webView.setWebViewClient(null);
		webView.destroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		CrashReporter.logMessage("PurchaseActivity.onPause");
		purchaseManager.onActivityPause();
	}
	
	@Override
	public void onPurchaseManagerCancelPurchasePaymentItem(PurchaseItem item) {
		// Only the item started by startPurchase is answered; callbacks for other items are
		// ignored and leave the indicator up.
		if (item != purchasingItem) {
			return;
		}
		purchasingItem = PurchaseItem.NONE;
		hideWaitIndicator();
	}

	@Override
	public void onPurchaseManagerCancelRestorePurchase() {
		// Input is re-enabled and the restore count reset, with no message shown.
		hideWaitIndicator();
		restoredItemCount = 0;
	}

	@Override
	public void onPurchaseManagerFailGetPaymentItemInformation(PurchaseItem item, String reason) {
		// A reply for an item other than the pending one is dropped, so the chain keeps waiting
		// for the matching reply.
		if (pendingPriceItem != item) {
			DebugLog.logWarning("Purchase", "onPurchaseManagerFailGetPaymentItemInformation: Different item:" + pendingPriceItem.name() + " vs. " + item.name());
			return;
		}
		StringResource strres = StringResource.getInstance();
		String description = strres.getText("Purchase_Error_GetPrice").replace("%ls", reason);
		// The index is copied before the pending fields are cleared; the failure text is then
		// written and the chain moves to the next index.
		int currentIndex = pendingPriceIndex;
		pendingPriceIndex = -1;
		pendingPriceItem = PurchaseItem.NONE;
		setPaymentItemPrice(currentIndex, description, false);
		startGetPurchaseUrl(currentIndex + 1);
	}

	@Override
	public void onPurchaseManagerFailPurchasePaymentItem(PurchaseItem item, String reason) {
		if (item != purchasingItem) {
			return;
		}
		purchasingItem = PurchaseItem.NONE;
		hideWaitIndicator();
		StringResource strres = StringResource.getInstance();
		String description = strres.getText("Purchase_Error_Purchase").replace("%ls", reason);
		showPurchaseError(description);
	}
	
	@Override
	public void onPurchaseManagerFinishLogin() {
		hideWaitIndicator();
		// After login, if the manager is available, the page switches to its no-login mode and the
		// price chain restarts from index 0.
		if (purchaseManager.isAvailable()) {
			showInitialMode();
			startGetPaymentItemPrices();
		}
	}

	@Override
	public void onPurchaseManagerFinishRestorePurchase() {
		hideWaitIndicator();
		StringResource strres = StringResource.getInstance();
		
		// Any restored item shows the success message; none shows the second message under an
		// error title.
		if (restoredItemCount > 0) {
			showAlert(
				strres.getText("RestorePurchase_Finish_Title"),
				strres.getText("RestorePurchase_Finish_Message1"),
				null,
				null
			);
		}
		else {
			showAlert(
				strres.getText("Error"),
				strres.getText("RestorePurchase_Finish_Message2"),
				null,
				null
			);
		}
		
		restoredItemCount = 0;
	}

	@Override
	public void onPurchaseManagerFinishRestorePurchaseWithError(String reason) {
		hideWaitIndicator();
		StringResource strres = StringResource.getInstance();
		String description = strres.getText("RestorePurchase_Error_Message").replace("%ls", reason);
		showRestoreError(description);
		restoredItemCount = 0;
	}

	@Override
	public void onPurchaseManagerFinishPurchase() {
	}

	@Override
	public void onPurchaseManagerNotifyAlreadyPurchasedPaymentItem(PurchaseItem2 purchase) {
		// Same item check as the success callback; an already owned item is reported with its own
		// message.
		if (purchase.getItem() != purchasingItem) {
			return;
		}
		purchasingItem = PurchaseItem.NONE;
		hideWaitIndicator();
		StringResource strres = StringResource.getInstance();
		showAlert(strres.getText("Purchase_Finish_Title"), strres.getText("Purchase_Already_Message"), null, null);
	}
	
	@Override
	public void onPurchaseManagerPaymentItemCanceled(PurchaseItem2 purchase) {
	}
	
	@Override
	public void onPurchaseManagerPaymentItemExpired(PurchaseItem2 purchase) {
	}
	
	@Override
	public void onPurchaseManagerRestorePaymentItem(PurchaseItem2 purchase) {
		// Only restored purchases with a real item count toward the choice of message.
		if (purchase.getItem() == PurchaseItem.NONE) {
			return;
		}
		restoredItemCount++;
	}

	@Override
	public void onPurchaseManagerSuccessGetPaymentItemInformation(PurchaseItem item, String title, String description, String priceValue, float priceAmountMicros) {
		if (pendingPriceItem != item) {
			DebugLog.logWarning("Purchase", "onPurchaseManagerSuccessGetPaymentItemInformation: Different item:" + pendingPriceItem.name() + " vs. " + item.name());
			return;
		}
		// The price is cached by item code, so a later index or a chain restarted after login
		// reuses it without another store request.
		itemPrices.put(item.getCode(), priceValue);
		int currentIndex = pendingPriceIndex;
		pendingPriceIndex = -1;
		pendingPriceItem = PurchaseItem.NONE;
		setPaymentItemPrice(currentIndex, priceValue, true);
		startGetPurchaseUrl(currentIndex + 1);
	}
	
	@Override
	public void onPurchaseManagerSuccessPurchasePaymentItem(PurchaseItem2 purchase) {
		// Clears the purchase, re-enables input and shows the finish message, only for the item
		// this activity started.
		if (purchase.getItem() != purchasingItem) {
			return;
		}
		purchasingItem = PurchaseItem.NONE;
		hideWaitIndicator();
		StringResource strres = StringResource.getInstance();
		showAlert(strres.getText("Purchase_Finish_Title"), strres.getText("Purchase_Finish_Message"), null, null);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		CrashReporter.logMessage("PurchaseActivity.onRestart");
		purchaseManager.onActivityRestart();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		CrashReporter.logMessage("PurchaseActivity.onRestoreInstanceState");
		ApplicationUtil.onActivityRestoreInstanceState(this, savedInstanceState);
		purchaseManager.onActivityRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		CrashReporter.logMessage("PurchaseActivity.onResume");
		purchaseManager.onActivityResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		CrashReporter.logMessage("PurchaseActivity.onSaveInstanceState");
		ApplicationUtil.onActivitySaveInstanceState(this, outState);
		purchaseManager.onActivitySaveInstanceState(outState);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		CrashReporter.logMessage("PurchaseActivity.onStart");
		purchaseManager.onActivityStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		CrashReporter.logMessage("PurchaseActivity.onStop");
		purchaseManager.onActivityStop();
	}
	
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		// Only levels below TRIM_MEMORY_UI_HIDDEN, the levels sent while the app is running, are
		// logged.
		if (level < TRIM_MEMORY_UI_HIDDEN) {
			CrashReporter.logMessage("PurchaseActivity.onTrimMemory: " + level);
		}
	}

	/**
	 * 購入エラーを表示します。
	 * @param message メッセージ
	 */
	private void showPurchaseError(String message) {
		StringResource strres = StringResource.getInstance();
		showAlert(
			strres.getText("Purchase_Error_Title"),
			message,
			null,
			null
		);
	}

	/**
	 * リストアエラーを表示します。
	 * @param message メッセージ
	 */
	private void showRestoreError(String message) {
		StringResource strres = StringResource.getInstance();
		showAlert(
			strres.getText("RestorePurchase_Error_Title"),
			message,
			null,
			null
		);
	}

	/**
	 * JavaScriptのエバリュエートが終了したときに呼び出されるメソッドです。
	 * @param evalNo WebViewにエバリュエートしたときの番号
	 * @param result 結果のJavascript文字列または"null"
	 */
	private void onEvaluateResult(final int evalNo, String result) {
		// Only evalNos with bit 0x1000 set are handled; the price, login-mode and initial-mode
		// scripts use the 0x2000, 0x4000 and 0x8000 blocks, so their results are ignored.
		if ((evalNo & MSG_BLOCK_MASK) == MSG_GET_PURCHASE_URL) {
			onFinishGetPurchaseUrl(evalNo, result);
		}
	}
	
	/**
	 * 価格を取得します。
	 */
	private void startGetPaymentItemPrices() {
		// Index 0 starts the chain, and each step asks for the next index; at any index above 0, a
		// missing link ends the chain.
		startGetPurchaseUrl(0);
	}

	/**
	 * 完了ボタンが押された時に呼び出されるメソッドです。
	 * @param view ビュー
	 */
	public void onClickDoneButton(View view) {
		finish();
	}

	/** メッセージブロックの大きさです。 */
	private static final int MSG_BLOCK_SIZE = 4096;
	/** メッセージブロックのマスクです。 */
	private static final int MSG_BLOCK_MASK = 0x1000;
	/** JavaScriptで発生したメッセージを表わす定数です。URLを取得します。 */
	private static final int MSG_GET_PURCHASE_URL = MSG_BLOCK_SIZE * 1;
	/** JavaScriptで発生したメッセージを表わす定数です。価格を設定します。 */
	private static final int MSG_SET_PAYMENT_PRICE = MSG_BLOCK_SIZE * 2;
	/** JavaScriptで発生したメッセージを表わす定数です。ログインありモードを表示します。 */
	private static final int MSG_SHOW_LOGIN_MODE = MSG_BLOCK_SIZE * 4;
	/** JavaScriptで発生したメッセージを表わす定数です。ログインなしモードを表示します。 */
	private static final int MSG_SHOW_INITIAL_MODE = MSG_BLOCK_SIZE * 8;

	/**
	 * 購入用Webクロームクライアントを表すクラスです。
	 *
	 */
	private class PurchaseWebChromeClient extends WebChromeClient {
		/**
		 * インスタンスを生成します。
		 */
		public PurchaseWebChromeClient() {
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			DebugLog.logDebug("PurchaseWebChromeClient", "onJsAlert message:" + message);

			return super.onJsAlert(view, url, message, result);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			// Titles are ignored while an error is shown, so the item-based error title stays.
			if (connectionError) {
				return;
			}
			pageTitle = title;
			updateTitle();
		}
	}

	/**
	 * 購入用Webビュークライアントを表すクラスです。
	 *
	 */
	private class PurchaseWebViewClient extends WebViewClient {
		/**
		 * インスタンスを生成します。
		 */
		public PurchaseWebViewClient() {
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			DebugLog.logDebug("PurchaseWebViewClient", "onPageFinished url:" + url);
			
			// A finish reported after an error is ignored, so the error screen stays and no price
			// chain starts.
			if (connectionError) {
				return;
			}
			webWaitIndicator.setVisibility(View.INVISIBLE);
			pageLoading = false;
			
			// Without an available manager, the page is asked to show its login mode, whose login
			// link leads to startLogin.
			if (purchaseManager.isAvailable()) {
				startGetPaymentItemPrices();
			} else {
				showLoginMode();
			}
			// Records the analytics event each time the ad removal page finishes loading.
			if (currentItem == PurchaseItem.REMOVE_ADVERTISEMENTS) {
				// Firebaseイベントを記録
				ApplicationUtil.notifyFirebaseEvent("tp_purchase_remove_ad", "{}");
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			DebugLog.logDebug("PurchaseWebViewClient", "onPageStarted url:" + url);
			
			if (connectionError) {
				return;
			}
			// A new load shows the page area again with its own loading indicator.
			webWaitIndicator.setVisibility(View.VISIBLE);
			showWebView();
			pageLoading = true;
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			DebugLog.logError("PurchaseWebViewClient", String.format(Locale.ENGLISH, "onReceivedError errorCode:%d description:%s failingUrl:%s", errorCode, description, failingUrl));

			webWaitIndicator.setVisibility(View.INVISIBLE);
			pageLoading = false;
			// Setting connectionError makes the other callbacks ignore the failed load until
			// loadPurchasePage clears it.
			connectionError = true;
			String message = ApplicationUtil.getWebViewErrorString(errorCode);
			// A non-empty description is appended through the browser_error_detail template,
			// replacing ###DETAIL###.
			if (description != null && description.length() > 0) {
				message = new StringBuffer(message).append(getString(R.string.browser_error_detail).replace("###DETAIL###", description)).toString();
			}
			showConnectionError(message);
		}
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			DebugLog.logError("PurchaseWebViewClient", "onReceivedSslError error:" + error.getPrimaryError());
			// Cancelling stops the load, so a page with a certificate error is not shown.
			handler.cancel();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			DebugLog.logDebug("PurchaseWebViewClient", "shouldOverrideUrlLoading url:" + url);

			// mailto and tel links open the mail or dialer app; when no app handles them, the
			// error is only logged, and the WebView still does not load them.
			if (url.startsWith("mailto:")) {
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// どのアプリにも対応していない
					DebugLog.logError("PurchaseWebViewClient", "Can't start SENDTO intent:" + url);
				}
				return true;
			} else if (url.startsWith("tel:")) {
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// どのアプリにも対応していない
					DebugLog.logError("PurchaseWebViewClient", "Can't start SENDTO intent:" + url);
				}
				return true;
			}

			try {
				URI uri = new URI(url);

				// A close URL ends the activity instead of being loaded.
				if (BrowserTool.isCloseUrl(url)) {
					finish();
					return true;
				}
				// A purchase URI is always consumed. RESTORE starts a restore; a real item starts
				// a purchase, with an analytics event for Prime monthly or yearly; NONE and
				// DEFAULT do nothing.
				if (purchaseManager.isPurchaseUri(uri)) {
					PurchaseItem item = purchaseManager.getPaymentItemFromUri(uri);
					if (item == PurchaseItem.RESTORE) {
						startRestore();
					} else if (item != PurchaseItem.NONE && item != PurchaseItem.DEFAULT) {
						if (item == PurchaseItem.PRIME_MONTHLY) {
							// Firebaseイベントを記録
							ApplicationUtil.notifyFirebaseEvent("tp_conversion_purchase", "{}");
						}
						else if (item == PurchaseItem.PRIME_YEARLY) {
							// Firebaseイベントを記録
							ApplicationUtil.notifyFirebaseEvent("tp_conversion_purchase_y", "{}");
						}
						startPurchase(item);
					}
					return true;
				}
				// A login URI starts login but does not return, so it still goes through the host
				// check below and is then opened outside or loaded in the WebView.
				if (purchaseManager.isPurchaseLoginUri(uri)) {
					startLogin();
				}
				// サービス外のホストまたはexternal指定のURLは外部で開く
				String host = uri.getHost();
				String query = uri.getQuery();
				// Hosts are matched by suffix: a host ending with the service host name stays in
				// the WebView unless its query contains "external" anywhere, and a URL with no
				// host always opens outside.
				if (host == null || !host.endsWith(ApplicationUtil.getServiceHostName()) || (query != null && query.contains("external"))) {
					// Hands the URL to an outside app through a VIEW intent on the UI thread; a
					// missing handler is only logged.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							try {
								startActivity(intent);
							} catch (ActivityNotFoundException e) {
								DebugLog.logErrorThrowable("PurchaseWebViewClient", "shouldOverrideUrlLoading: Failed to start a VIEW intent.", e);
							}
						}
					});
					return true;
				}
			} catch (URISyntaxException e) {
				DebugLog.logErrorThrowable("PurchaseWebViewClient", "Invalid URI.", e);
				// An unparsable URL is left for the WebView to load.
				return false;
			}
			// Service-host URLs without "external" in their query load in the WebView.
			return false;
		}
	}
}
