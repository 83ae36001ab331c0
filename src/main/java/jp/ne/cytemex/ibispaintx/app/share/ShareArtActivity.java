package jp.ne.cytemex.ibispaintx.app.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.diagnostics.CrashReporter;
import app.diagnostics.DebugLog;

import jp.ne.cytemex.ibispaint.app.R;
import jp.ne.cytemex.ibispaintx.app.IbisPaintApplication;
import jp.ne.cytemex.ibispaintx.app.account.AccountManager;
import jp.ne.cytemex.ibispaintx.app.artlist.ArtListType;
import jp.ne.cytemex.ibispaintx.app.jni.NativeException;
import jp.ne.cytemex.ibispaintx.app.network.BrowserActivity;
import jp.ne.cytemex.ibispaintx.app.util.ActivityLifecycleUtil;
import jp.ne.cytemex.ibispaintx.app.util.ApplicationUtil;

/**
 * A class of the activity to show the share dialog.
 * 共有ダイアログを表示するアクティビティのクラス
 */
public class ShareArtActivity extends Activity implements AccountManager.AccountManagerListener {
	/**
	 * ログのタグ
	 */
	private static final String TAG = "ShareArt";
	/**
	 * アカウント管理
	 */
	private AccountManager serviceAccountManager = new AccountManager(this);
	/**
	 * 作品ID
	 */
	private String artId = null;
	/**
	 * 作品名
	 */
	private String artName = null;
	/**
	 * The container of an wait indicator.
	 * 待機インディケータのコンテナ
	 */
	private FrameLayout waitIndicatorContainer = null;
	/**
	 * ユーザー入力を処理するか。
	 */
	private boolean inputEnabled = true;

	/**
	 * Publish the art on Facebook.
	 * 作品をFacebookで共有する
	 */
	private void shareOnFacebook() {
		// URLを取得
		String url = ApplicationUtil.getArtPageUrl(this.artId);
		// No wait indicator is shown for Facebook, because onStartShareOnFacebook does nothing.
		// The success, fail and cancel callbacks still hide it.
		this.serviceAccountManager.shareOnFacebook(url);
	}

	/**
	 * Publish the art on Twitter.
	 * 作品をTwitterで共有する
	 */
	private void shareOnTwitter() {
		// URLを取得
		String url1 = ApplicationUtil.getArtPageUrl(this.artId);
		// デバイス名を取得
		String uuid = null;
		try {
			// searchDeviceName can throw NativeException. The error is only logged, uuid stays
			// null, and the tweet is still sent.
			uuid = IbisPaintApplication.getApplication().getGlapeApplication().getArtTool().searchDeviceName(ArtListType.MyGallery, url1);
		} catch (NativeException e) {
			DebugLog.logErrorThrowable(TAG, "shareOnTwitter: Failed to search the device name.", e);
		}
		// Twitterでツイートする
		String text = this.artName;
		// text is the art name, which onCreate guarantees is non-empty.
		this.serviceAccountManager.tweetOnTwitter(text, url1);
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#dispatchGenericMotionEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent ev) {
		// While the wait indicator is shown, returning true consumes the event so no view receives
		// it. inputEnabled is changed only by showWaitIndicator and hideWaitIndicator.
		if(!this.inputEnabled) {
			return true;
		}
		return super.dispatchGenericMotionEvent(ev);
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Key events are swallowed while input is disabled, which also blocks back key handling
		// during a share.
		if(!this.inputEnabled) {
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#dispatchKeyShortcutEvent(android.view.KeyEvent)
	 */
	@Override
	public boolean dispatchKeyShortcutEvent(KeyEvent event) {
		if(!this.inputEnabled) {
			return true;
		}
		return super.dispatchKeyShortcutEvent(event);
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#dispatchPopulateAccessibilityEvent(android.view.accessibility.AccessibilityEvent)
	 */
	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
		// Accessibility population is suppressed too, so the blocked screen is not reported as
		// interactive.
		if(!this.inputEnabled) {
			return true;
		}
		return super.dispatchPopulateAccessibilityEvent(event);
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#dispatchTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if(!this.inputEnabled) {
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#dispatchTrackballEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean dispatchTrackballEvent(MotionEvent ev) {
		if(!this.inputEnabled) {
			return true;
		}
		return super.dispatchTrackballEvent(ev);
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#finish()
	 */
	@Override
	public void finish() {
		// finish is ignored unless ActivityLifecycleUtil allows it, so every close path in this
		// class goes through this check.
		if(ActivityLifecycleUtil.canFinish(this)) {
			super.finish();
		}
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results of flows started by the account manager return through this activity, so they
		// are forwarded to the manager before the default handling.
		this.serviceAccountManager.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
	/* (非 Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// The back press is passed on only when ActivityLifecycleUtil allows it.
		if(ActivityLifecycleUtil.canHandleBackPressed(this)) {
			super.onBackPressed();
		}
	}

	/* (非 Javadoc)
	 * @see jp.ne.cytemex.ibispaintx.app.account.AccountManager.AccountManagerListener#onCancelShareOnFacebook(jp.ne.cytemex.ibispaintx.app.account.AccountManager, java.lang.String)
	 */
	@Override
	public void onCancelShareOnFacebook(AccountManager serviceAccountManager, String artId) {
		// 待機インディケータを非表示にする
		this.hideWaitIndicator();
		// 共有ダイアログを閉じる
		this.finish();
	}

	/* (非 Javadoc)
	 * @see jp.ne.cytemex.ibispaintx.app.account.AccountManager.AccountManagerListener#onCancelTweetOnTwitter(jp.ne.cytemex.ibispaintx.app.account.AccountManager, java.lang.String)
	 */
	@Override
	public void onCancelTweetOnTwitter(AccountManager serviceAccountManager, String artId) {
		// 待機インディケータを非表示にする
		this.hideWaitIndicator();
		// 共有ダイアログを閉じる
		this.finish();
		// TopアクティビティがShareArtActivityの場合はそちらにも通知する
		Activity activity = IbisPaintApplication.getApplication().getTopActivity();
		// The `this != activity` check stops the chain: the forwarded instance is the top activity
		// itself, so its own check fails and it does not forward again. Without the check this
		// would recurse forever.
		if((activity instanceof ShareArtActivity) && this != activity) {
			DebugLog.logDebug(TAG, "onCancelTweetOnTwitter: Top activity is another ShareArtActivity. Notify it.");
			ShareArtActivity shareArtActivity = (ShareArtActivity)activity;
			shareArtActivity.onCancelTweetOnTwitter(serviceAccountManager, artId);
		}
	}

	/**
	 * The event handler for the click event of the close button.
	 * 閉じるボタンのクリック時のイベントハンドラ
	 * @param view The widget which was clicked. クリックされたビュー
	 */
	public void onClickCloseButton(View view) {
		this.finish();
	}

	/**
	 * The event handler for the click event of the Facebook share button.
	 * Facebook共有ボタンのクリック時のイベントハンドラ
	 * @param view The widget which was clicked. クリックされたビュー
	 */
	public void onClickFacebookShareButton(View view) {
		this.shareOnFacebook();
	}

	/**
	 * The event handler for the click event of the open website button.
	 * ウェブサイトを開くボタンのクリック時のイベントハンドラ
	 * @param view The widget which was clicked. クリックされたビュー
	 */
	public void onClickOpenWebsiteButton(View view) {
		// 作品ページのURLを取得
		String shareUrl = ApplicationUtil.getArtPageUrl(this.artId);
		// 作品ページを表示
		Intent intent = new Intent(this, BrowserActivity.class);
		// BrowserActivity is given the page URL under the "URL" extra key, so both sides must use
		// the same key.
		intent.putExtra("URL", shareUrl);
		this.startActivity(intent);
		// Android applies overridePendingTransition only when it is called right after
		// startActivity or finish, so it must stay directly after startActivity.
		this.overridePendingTransition(R.anim.activity_slide_from_bottom, R.anim.activity_no_animation);
		// The share dialog closes once the browser is launched, so going back from the browser
		// does not return to it.
		this.finish();
	}

	/**
	 * The event handler for the click event of the Twitter share button.
	 * Twitter共有ボタンのクリック時のイベントハンドラ
	 * @param view The widget which was clicked. クリックされたビュー
	 */
	public void onClickTwitterShareButton(View view) {
		this.shareOnTwitter();
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CrashReporter.logMessage("ShareArtActivity.onCreate");
		ApplicationUtil.onActivityCreate(this, savedInstanceState);

		// タイトルバーを非表示にする
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// レイアウトを設定
		setContentView(R.layout.activity_share_art);

		// コンポーネントを初期化
		TextView titleTextView = (TextView)this.findViewById(R.id.dialog_share_art_title_text_view);
		// The container is looked up before the intent check, so the indicator methods never see
		// it unset, even on the early-finish path.
		this.waitIndicatorContainer = (FrameLayout)this.findViewById(R.id.dialog_share_art_wait_indicator_container);

		// 作品IDを取得
		Intent intent = this.getIntent();
		this.artId = intent.getStringExtra("ART_ID");
		this.artName = intent.getStringExtra("ART_NAME");
		// A null or empty id or name closes the screen before the account manager is created or
		// initialized, so shareOnFacebook, shareOnTwitter and the title replacement can assume
		// both are non-empty.
		if(this.artId == null || this.artId.length() <= 0 || this.artName == null || this.artName.length() <= 0) {
			// 取得できない場合は共有ダイアログを閉じる
			DebugLog.logWarning(TAG, String.format("Can't get data from intent artId:%s artName:%s", this.artId, this.artName));
			this.finish();
			return;
		}

		// タイトルを設定
		titleTextView.setText(this.getString(R.string.remote_notification_publish_title).replace("###ART_NAME###", this.artName));

		// The manager restores its state from the saved bundle first. The configuration is loaded
		// only when that restore did not leave it loaded, so a recreated activity keeps the state
		// saved at onSaveInstanceState.
		this.serviceAccountManager.setListener(this);
		this.serviceAccountManager.restoreState(savedInstanceState);
		// 初期化されていなければ初期化する
		if(!this.serviceAccountManager.isLoaded()) {
			this.serviceAccountManager.loadFromConfiguration();
		}
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		CrashReporter.logMessage("ShareArtActivity.onDestroy");

		// isFinishing tells the manager whether this is a real close or a destroy for recreation,
		// such as a configuration change.
		this.serviceAccountManager.onDestroy(this.isFinishing());
	}

	/* (非 Javadoc)
	 * @see jp.ne.cytemex.ibispaintx.app.account.AccountManager.AccountManagerListener#onCancelAuthenticateFacebookAccount(jp.ne.cytemex.ibispaintx.app.account.AccountManager)
	 */
	@Override
	public void onCancelAuthenticateFacebookAccount(AccountManager serviceAccountManager) {
		// Do nothing
	}

	/* (非 Javadoc)
	 * @see jp.ne.cytemex.ibispaintx.app.account.AccountManager.AccountManagerListener#onCancelAuthenticateTwitterAccount(jp.ne.cytemex.ibispaintx.app.account.AccountManager)
	 */
	@Override
	public void onCancelAuthenticateTwitterAccount(AccountManager serviceAccountManager) {
		// Do nothing
	}

	/* (非 Javadoc)
	 * @see jp.ne.cytemex.ibispaintx.app.account.AccountManager.AccountManagerListener#onCancelAuthenticateGoogleAccount(jp.ne.cytemex.ibispaintx.app.account.AccountManager)
	 */
	@Override
	public void onCancelAuthenticateGoogleAccount(AccountManager serviceAccountManager) {
		// Do nothing
	}

	/* (非 Javadoc)
	 * @see jp.ne.cytemex.ibispaintx.app.account.AccountManager.AccountManagerListener#onFailAuthenticateFacebookAccount(jp.ne.cytemex.ibispaintx.app.account.AccountManager, java.lang.String)
	 */
	@Override
	public void onFailAuthenticateFacebookAccount(AccountManager serviceAccountManager, String message) {
		// Do nothing
	}

	/* (非 Javadoc)
	 * @see jp.ne.cytemex.ibispaintx.app.account.AccountManager.AccountManagerListener#onFailAuthenticateTwitterAccount(jp.ne.cytemex.ibispaintx.app.account.AccountManager, java.lang.String)
	 */
	@Override
	public void onFailAuthenticateTwitterAccount(AccountManager serviceAccountManager, String message) {
		// Do nothing
	}

	/* (非 Javadoc)
	 * @see jp.ne.cytemex.ibispaintx.app.account.AccountManager.AccountManagerListener#onFailAuthenticateGoogleAccount(jp.ne.cytemex.ibispaintx.app.account.AccountManager, java.lang.String)
	 */
	@Override
	public void onFailAuthenticateGoogleAccount(AccountManager serviceAccountManager, String message) {
		// Do nothing
	}

	/* (非 Javadoc)
	 * @see jp.ne.cytemex.ibispaintx.app.account.AccountManager.AccountManagerListener#onFailShareOnFacebook(jp.ne.cytemex.ibispaintx.app.account.AccountManager, java.lang.String, java.lang.String)
	 */
	@Override
	public void onFailShareOnFacebook(AccountManager serviceAccountManager, String artId, String errorMessage) {
		// 待機インディケータを非表示にする
		this.hideWaitIndicator();
		// エラーダイアログを表示して共有ダイアログを閉じる
		AccountManager.showErrorDialog(this, errorMessage, new Runnable() {
			@Override
			public void run() {
				// The screen closes only after the error dialog is dismissed, so the message stays
				// readable.
				ShareArtActivity.this.finish();
			}
		});
	}

	/* (非 Javadoc)
	 * @see jp.ne.cytemex.ibispaintx.app.account.AccountManager.AccountManagerListener#onFailTweetOnTwitter(jp.ne.cytemex.ibispaintx.app.account.AccountManager, java.lang.String, java.lang.String)
	 */
	@Override
	public void onFailTweetOnTwitter(AccountManager serviceAccountManager, String artId, String errorMessage) {
		// 待機インディケータを非表示にする
		this.hideWaitIndicator();
		// TopアクティビティがShareArtActivityの場合はそちらに通知する
		Activity activity = IbisPaintApplication.getApplication().getTopActivity();
		// Only the top ShareArtActivity shows the error dialog. This instance just closes, so the
		// user sees one dialog and not one per stacked share screen.
		if((activity instanceof ShareArtActivity) && this != activity) {
			DebugLog.logDebug(TAG, "onSuccessTweetOnTwitter: Top activity is another ShareArtActivity. Notify it.");
			ShareArtActivity shareArtActivity = (ShareArtActivity)activity;
			shareArtActivity.onFailTweetOnTwitter(serviceAccountManager, artId, errorMessage);
			// 共有ダイアログを閉じる
			this.finish();
		} else {
			// エラーダイアログを表示して共有ダイアログを閉じる
			AccountManager.showErrorDialog(this, errorMessage, new Runnable() {
				@Override
				public void run() {
					// Same as the Facebook failure: the screen closes only when the dialog is
					// dismissed.
					ShareArtActivity.this.finish();
				}
			});
		}
	}

	/* (非 Javadoc)
	 * @see jp.ne.cytemex.ibispaintx.app.account.AccountManager.AccountManagerListener#onStartAuthenticateFacebookAccount(jp.ne.cytemex.ibispaintx.app.account.AccountManager)
	 */
	@Override
	public void onStartAuthenticateFacebookAccount(AccountManager serviceAccountManager) {
		// Do nothing
	}

	/* (非 Javadoc)
	 * @see jp.ne.cytemex.ibispaintx.app.account.AccountManager.AccountManagerListener#onStartAuthenticateTwitterAccount(jp.ne.cytemex.ibispaintx.app.account.AccountManager)
	 */
	@Override
	public void onStartAuthenticateTwitterAccount(AccountManager serviceAccountManager) {
		// Do nothing
	}

	/* (非 Javadoc)
	 * @see jp.ne.cytemex.ibispaintx.app.account.AccountManager.AccountManagerListener#onStartAuthenticateGoogleAccount(jp.ne.cytemex.ibispaintx.app.account.AccountManager)
	 */
	@Override
	public void onStartAuthenticateGoogleAccount(AccountManager serviceAccountManager) {
		// Do nothing
	}

	/* (非 Javadoc)
	 * @see jp.ne.cytemex.ibispaintx.app.account.AccountManager.AccountManagerListener#onStartShareOnFacebook(jp.ne.cytemex.ibispaintx.app.account.AccountManager, java.lang.String)
	 */
	@Override
	public void onStartShareOnFacebook(AccountManager serviceAccountManager, String artId) {
		// Do nothing
	}

	/* (非 Javadoc)
	 * @see jp.ne.cytemex.ibispaintx.app.account.AccountManager.AccountManagerListener#onSuccessAuthenticateFacebookAccount(jp.ne.cytemex.ibispaintx.app.account.AccountManager, java.lang.String, java.lang.String, java.lang.String, long)
	 */
	@Override
	public void onSuccessAuthenticateFacebookAccount(AccountManager serviceAccountManager, String accessToken,
	        String refreshToken, String extendedAccessToken, long expiresIn) {
		// Do nothing
	}

	/* (非 Javadoc)
	 * @see jp.ne.cytemex.ibispaintx.app.account.AccountManager.AccountManagerListener#onSuccessAuthenticateTwitterAccount(jp.ne.cytemex.ibispaintx.app.account.AccountManager, java.lang.String, java.lang.String, java.lang.String, java.lang.String, long)
	 */
	@Override
	public void onSuccessAuthenticateTwitterAccount(AccountManager serviceAccountManager, String userId,
	        String screenName, String profileName, String accessToken, long expiresIn) {
		// Do nothing
	}

	/* (非 Javadoc)
	 * @see jp.ne.cytemex.ibispaintx.app.account.AccountManager.AccountManagerListener#onSuccessAuthenticateGoogleAccount(jp.ne.cytemex.ibispaintx.app.account.AccountManager, java.lang.String, java.lang.String)
	 */
	@Override
	public void onSuccessAuthenticateGoogleAccount(AccountManager serviceAccountManager, String accessToken,
	        String refreshToken) {
		// Do nothing
	}

	@Override
	public void onStartAuthenticateAppleAccount(AccountManager serviceAccountManager) {
		// Do nothing
	}

	@Override
	public void onSuccessAuthenticateAppleAccount(AccountManager serviceAccountManager, String authenticateToken,
	        String idToken, String userId, String userName) {
		// Do nothing
	}

	@Override
	public void onFailAuthenticateAppleAccount(AccountManager serviceAccountManager, String message) {
		// Do nothing
	}

	@Override
	public void onCancelAuthenticateAppleAccount(AccountManager serviceAccountManager) {
		// Do nothing
	}

	@Override
	public void onValidateAuthenticationFacebookAccount(AccountManager serviceAccountManager, String message, boolean invalid) {
		// Do nothing
	}

	@Override
	public void onLoggedInOutPlatform(boolean isLogin, String platform, int statusCode) {
		// Do nothing
	}

	/* (非 Javadoc)
	 * @see jp.ne.cytemex.ibispaintx.app.account.AccountManager.AccountManagerListener#onSuccessShareOnFacebook(jp.ne.cytemex.ibispaintx.app.account.AccountManager, java.lang.String)
	 */
	@Override
	public void onSuccessShareOnFacebook(AccountManager serviceAccountManager, String artId) {
		// 待機インディケータを非表示にする
		this.hideWaitIndicator();
		// 共有ダイアログを閉じる
		this.finish();
	}

	/* (非 Javadoc)
	 * @see jp.ne.cytemex.ibispaintx.app.account.AccountManager.AccountManagerListener#onSuccessTweetOnTwitter(jp.ne.cytemex.ibispaintx.app.account.AccountManager, java.lang.String)
	 */
	@Override
	public void onSuccessTweetOnTwitter(AccountManager serviceAccountManager, String artId) {
		// 待機インディケータを非表示にする
		this.hideWaitIndicator();
		// 共有ダイアログを閉じる
		this.finish();
		// TopアクティビティがShareArtActivityの場合はそちらにも通知する
		Activity activity = IbisPaintApplication.getApplication().getTopActivity();
		// Same forwarding as in the cancel and start callbacks. This instance has already hidden
		// its indicator and asked to finish, and the top instance then does the same for itself.
		if((activity instanceof ShareArtActivity) && this != activity) {
			DebugLog.logDebug(TAG, "onSuccessTweetOnTwitter: Top activity is another ShareArtActivity. Notify it.");
			ShareArtActivity shareArtActivity = (ShareArtActivity)activity;
			shareArtActivity.onSuccessTweetOnTwitter(serviceAccountManager, artId);
		}
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		CrashReporter.logMessage("ShareArtActivity.onPause");

		// アカウント管理を一時停止する
		this.serviceAccountManager.onPause();
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		CrashReporter.logMessage("ShareArtActivity.onRestart");

		this.serviceAccountManager.onRestart();
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		CrashReporter.logMessage("ShareArtActivity.onRestoreInstanceState");
		ApplicationUtil.onActivityRestoreInstanceState(this, savedInstanceState);
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		ActivityLifecycleUtil.onActivityResume(this);
		super.onResume();
		CrashReporter.logMessage("ShareArtActivity.onResume");

		// アカウント管理を再開する
		this.serviceAccountManager.onResume();
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		CrashReporter.logMessage("ShareArtActivity.onSaveInstanceState");
		ApplicationUtil.onActivitySaveInstanceState(this, savedInstanceState);

		// Writes the manager's state into the same bundle that onCreate later passes back to
		// serviceAccountManager.restoreState.
		this.serviceAccountManager.saveState(savedInstanceState);
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		CrashReporter.logMessage("ShareArtActivity.onStart");
		this.serviceAccountManager.onStart();
	}

	/* (非 Javadoc)
	 * @see jp.ne.cytemex.ibispaintx.app.account.AccountManager.AccountManagerListener#onStartTweetOnTwitter(jp.ne.cytemex.ibispaintx.app.account.AccountManager, java.lang.String)
	 */
	@Override
	public void onStartTweetOnTwitter(AccountManager serviceAccountManager, String artId) {
		// 待機インディケータを表示する
		this.showWaitIndicator();
		// TopアクティビティがShareArtActivityの場合はそちらにも通知する
		Activity activity = IbisPaintApplication.getApplication().getTopActivity();
		// The top ShareArtActivity is told as well, so its input stays blocked and its indicator
		// shows while the tweet is in progress, even when the callback arrived at an instance
		// lower in the stack.
		if((activity instanceof ShareArtActivity) && this != activity) {
			DebugLog.logDebug(TAG, "onStartTweetOnTwitter: Top activity is another ShareArtActivity. Notify it.");
			ShareArtActivity shareArtActivity = (ShareArtActivity)activity;
			shareArtActivity.onStartTweetOnTwitter(serviceAccountManager, artId);
		}
	}


	/* (非 Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
		CrashReporter.logMessage("ShareArtActivity.onStop");
		this.serviceAccountManager.onStop();
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onTrimMemory(int)
	 */
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		// Levels below TRIM_MEMORY_UI_HIDDEN (20) are the running-state levels 5, 10 and 15. A
		// breadcrumb is recorded only for memory pressure while the UI is still visible.
		if(level < TRIM_MEMORY_UI_HIDDEN) {
			CrashReporter.logMessage("ShareArtActivity.onTrimMemory: " + level);
		}
	}

	/**
	 * Start the transparent processing to disable the user input, and show a wait indicator.
	 * ユーザーからの入力を無効化する透明な処理を開始して、待機インディケータを表示する
	 */
	private void showWaitIndicator() {
		// Listener callbacks may arrive off the UI thread. The call re-posts itself to the UI
		// thread and returns, so the flag and the view are only touched there.
		if(!ApplicationUtil.isUIThread()) {
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ShareArtActivity.this.showWaitIndicator();
				}
			});
			return;
		}

		// ユーザー入力を停止
		this.inputEnabled = false;

		// 処理中ウィンドウを表示する
		this.waitIndicatorContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * Stop the transparent processing to enable the user input, and hide a wait indicator.
	 * ユーザーからの入力を有効化する透明な処理を停止して、待機インディケータを非表示にする
	 */
	private void hideWaitIndicator() {
		// Same thread rule as showWaitIndicator. hideWaitIndicator may be called when the
		// indicator is already hidden, for example from the Facebook callbacks, which never show
		// it.
		if(!ApplicationUtil.isUIThread()) {
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ShareArtActivity.this.hideWaitIndicator();
				}
			});
			return;
		}
		// ユーザー入力を再開
		this.inputEnabled = true;

		// 処理中ウィンドウを非表示にする
		this.waitIndicatorContainer.setVisibility(View.GONE);
	}
}
