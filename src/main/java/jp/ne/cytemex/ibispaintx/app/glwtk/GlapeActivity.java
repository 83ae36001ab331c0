/*
 * Base Activity that hosts a GlapeView and its native counterpart. It passes lifecycle,
 * configuration, memory, permission and key callbacks on to the GlapeView, and offers helpers that
 * any thread can call because they run their work on the UI thread. A subclass supplies the layout
 * id and fills the view fields in initializeViews; it must also set nativeInstance to a nonzero
 * value before onCreate reaches the binding step, or the native view is never linked. All input
 * dispatch stops while userOperationEnabled is false. File sharing opens a chooser with request
 * code 256, keeps the pending share id, path and URI across recreation through the saved Bundle,
 * and reports cancel, finish or failure to native code.
 */
package jp.ne.cytemex.ibispaintx.app.glwtk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.diagnostics.CrashReporter;
import app.diagnostics.DebugLog;
import app.diagnostics.ErrorMessages;
import app.diagnostics.EventLogger;
import app.diagnostics.NativeLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.ne.cytemex.ibispaintx.app.jni.NativeException;
import jp.ne.cytemex.ibispaintx.app.jni.StringResource;
import jp.ne.cytemex.ibispaintx.app.util.ApplicationUtil;
import jp.ne.cytemex.ibispaintx.app.util.SystemUtil;

/**
 * GlapeViewを持つActivityの基底クラスです。
 */
public abstract class GlapeActivity extends Activity {
	/** アプリ起動時画面ID */
	public static final int SCREEN_ID_APP_START = 200;

	/** ブラウザ画面ID */
	public static final int BROWSER_SCREEN_ID = 100;

	/** 画面遷移結果：アプリ起動 */
	public static final int SCREEN_RESULT_APP_START = 1;

	/** 画面遷移結果：成功 */
	public static final int SCREEN_RESULT_SUCCESS = 0;

	/** 画面遷移結果：キャンセル */
	public static final int SCREEN_RESULT_CANCEL = -1;

	static {
		// This block runs once, when the class is first initialized, so it has finished before the
		// constructor of any subclass instance runs and before any native method below is called.
		NativeLoader.loadLibrary();
	}

	/** ログで使用するタグ名 */
	protected String logTag;

	/** ネイティブ側Activityインスタンスのアドレス */
	protected long nativeInstance;

	/** ルートレイアウト */
	protected LinearLayout rootLayout;

	/** GlapeViewを含むレイアウトです。 */
	protected FrameLayout viewFrameLayout;

	/** フォーカスを持たせたいダミーのViewです。 */
	protected View focusDummyView;

	/** GlapeView */
	protected GlapeView glapeView;

	/** 処理待ち状態通知用のViewです。 */
	protected LinearLayout waitIndicatorLayout;

	/** 処理待ち状態通知用のProgressBarです。 */
	protected ProgressBar waitProgressBar;

	/** 処理待ち状態通知用のテキスト表示を行うViewです。 */
	protected TextView waitIndicatorText;

	/** ProgressBarです。 */
	protected ProgressBar progressBar;

	/** 処理待ち状態通知用のViewを表示しているかどうかのフラグです。 */
	protected boolean waitIndicatorVisible;

	/** 処理待ち状態通知用のViewの表示タイマーです。 */
	protected Timer waitIndicatorTimer;

	/** ユーザー操作が可能な状態かどうかのフラグです。 */
	protected boolean userOperationEnabled;

	/** 画面回転が許可されているかどうかのフラグです。 */
	protected boolean screenRotationEnabled;

	/** 現在開いているファイル共有ダイアログに対応するID */
	protected int currentShareId;

	/** 現在開いているファイル共有ダイアログが共有しているファイルのパス */
	protected String currentShareFilePath;

	/** 現在開いているファイル共有ダイアログが共有しているファイルのURI */
	protected Uri currentShareUri;

	/** 何らかのエラーが発生していてシャットダウン待ちの場合はtrue */
	protected boolean errorOccurred;

	/** 現在表示されているアラートダイアログ */
	protected AlertDialog alertDialog;

	/** Activityが終了処理中であることを示すフラグです。 */
	protected boolean finishing;

	/**
	 * コンストラクタです。
	 *
	 * @param logTag ログで使用するタグ名
	 */
	public GlapeActivity(String logTag) {
		// Every field starts in its idle state. A nativeInstance of 0 means there is no native
		// counterpart, which onCreate checks before binding the view. Screen rotation starts
		// enabled here, but onCreate turns it off straight away.
		this.logTag = logTag;
		nativeInstance = 0;
		rootLayout = null;
		viewFrameLayout = null;
		focusDummyView = null;
		glapeView = null;
		waitIndicatorLayout = null;
		waitProgressBar = null;
		waitIndicatorText = null;
		progressBar = null;
		waitIndicatorVisible = false;
		waitIndicatorTimer = null;
		userOperationEnabled = true;
		screenRotationEnabled = true;
		currentShareId = 0;
		currentShareFilePath = null;
		currentShareUri = null;
		errorOccurred = false;
		alertDialog = null;
		finishing = false;
	}

	/**
	 * [ネイティブメソッド]
	 * ネイティブ側ActivityインスタンスにネイティブのViewインスタンスを設定します。
	 *
	 * @param activityInstance ネイティブ側Activityインスタンスのアドレス
	 * @param viewInstance ネイティブ側Viewインスタンスのアドレス
	 * @throws NativeException C++側からの例外
	 */
	protected native void setViewNativeInstanceNative(long activityInstance, long viewInstance) throws NativeException;

	/**
	 * [ネイティブメソッド]
	 * 共有ダイアログがキャンセルされた時にC++側へ情報を通知します。
	 *
	 * @param instance ネイティブ側Activityインスタンスのアドレス
	 * @param shareId 共有ID
	 * @param filePath 共有ファイルのパス
	 * @throws NativeException C++側からの例外
	 */
	protected native void onFileShareDialogCancelNative(long instance, int shareId, String filePath) throws NativeException;

	/**
	 * [ネイティブメソッド]
	 * 共有ダイアログ表示に失敗した時にC++側へ情報を通知します。<br>
	 *
	 * @param instance ネイティブ側Activityインスタンスのアドレス
	 * @param shareId 共有ID
	 * @param filePath 共有ファイルのパス
	 * @param errorMessage エラーメッセージ
	 * @throws NativeException C++側からの例外
	 */
	protected native void onFileShareDialogFailNative(long instance, int shareId, String filePath, String errorMessage) throws NativeException;

	/**
	 * [ネイティブメソッド]
	 * 共有処理の遷移先Activityがおわった時にC++側へ情報を通知します。<br>
	 *
	 * @param instance ネイティブ側Activityインスタンスのアドレス
	 * @param shareId 共有ID
	 * @param filePath 共有ファイルのパス
	 * @param intentAction 遷移先で選択されたAction
	 * @param intentExtra 追加データ
	 * @throws NativeException C++側からの例外
	 */
	protected native void onFileShareDialogFinishNative(long instance, int shareId, String filePath, String intentAction, byte[] intentExtra) throws NativeException;

	/**
	 * コンテンツ領域のレイアウトIDを取得します。
	 *
	 * @return 値
	 */
	protected abstract int getContentLayoutId();

	/**
	 * レイアウト上のViewについて初期化します。
	 * フィールドに値をセットしてください。
	 *
	 */
	protected abstract void initializeViews();

	/**
	 * サブクラスに依存するリソースをリリースします。
	 *
	 */
	protected abstract void releaseSubclassResources();

	/**
	 * エラーメッセージ文字列を作成します。
	 *
	 * @param stringResource 文字リソース取得クラスのインスタンス
	 * @param e Native側の例外
	 * @return エラーメッセージ文字列
	 */
	protected abstract String createErrorMessage(StringResource stringResource, NativeException e);

	/**
	 * 共有ファイルを共有可能なURIに変換します。
	 *
	 * @param shareId 共有要求に渡されたID
	 * @param filePath 共有要求に渡されたファイルのパス
	 * @param mimeType 共有要求に渡されたMIME Type
	 * @param exif 共有要求に渡されたデータ
	 * @param errorMessageOut エラーメッセージ格納用のStringBuilderオブジェクト
	 * @return 共有可能なURI。失敗した場合はnull
	 */
	protected abstract Uri createSharedFileUri(int shareId, String filePath, String mimeType, byte[] exif, StringBuilder errorMessageOut);

	/**
	 * 共有ダイアログの選択画面のタイトル文字列を取得します。
	 *
	 * @param shareId 共有要求に渡されたID
	 * @param filePath 共有要求に渡されたファイルのパス
	 * @param mimeType 共有要求に渡されたMIME Type
	 *
	 * @return タイトル文字列
	 */
	protected abstract String getShareChooserTitle(int shareId, String filePath, String mimeType);

	/**
	 * Activityが保持するリソースを解放します。
	 *
	 */
	protected void releaseResources() {
		// The dialog is dismissed and its field cleared before teardown, so a window owned by this
		// Activity is not left showing once the views are detached.
		dismissAlertDialog();

		// GlapeViewを解放する
		if (glapeView != null) {
			// GlapeView learns whether the Activity is finishing, and then drops its references to
			// the frame layout, root view and window, so it holds none of this Activity's views
			// afterwards.
			glapeView.onActivityDestroy(isFinishing());
			glapeView.setViewFrameLayout(null);
			glapeView.setRootView(null);
			glapeView.setWindow(null);
		}

		// Subclass resources are released last, after GlapeView no longer points at any of the
		// layouts.
		releaseSubclassResources();
	}

	/**
	 * アラートダイアログを消去します。
	 *
	 */
	protected void dismissAlertDialog() {
		// With no dialog shown, the method returns without doing anything, so repeated calls from
		// releaseResources or the dialog callbacks have no effect.
		if (alertDialog == null) {
			return;
		}
		alertDialog.dismiss();
		alertDialog = null;
	}

	/**
	 * マルチウィンドウモードかどうかを取得します。
	 *
	 * @return マルチウィンドウモードならtrue
	 */
	@Override
	public boolean isInMultiWindowMode() {
		// Below API N this returns false without calling super. The platform type test runs only
		// when the system reports single-window mode. For example, if the system reports false,
		// the platform type is 3 and isAppMultiplier is true, the result is true; with any other
		// platform type the result is false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			if (super.isInMultiWindowMode()) {
				return true;
			}
			// プラットフォーム種別3ではApp Multiplierでの動作をマルチウィンドウとみなす
			if (ApplicationUtil.getPlatformType() == 3) {
				return ApplicationUtil.isAppMultiplier();
			}
		}
		return false;
	}

	/**
	 * エラーが発生しているかどうかを取得します。
	 *
	 * @return エラーが発生していればtrue
	 */
	public boolean isErrorOccurred() {
		return errorOccurred;
	}

	/**
	 * Forwards the plain flag to GlapeView after the framework has handled the change.
	 */
	@Override
	public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
		super.onMultiWindowModeChanged(isInMultiWindowMode);
		DebugLog.logDebug(logTag, "onMultiWindowModeChanged(boolean): isInMultiWindowMode=" + isInMultiWindowMode);
		if (glapeView != null) {
			glapeView.onActivityMultiWindowModeChanged(isInMultiWindowMode);
		}
	}

	/**
	 * Same as the overload above, but the new Configuration is also passed on to GlapeView.
	 */
	@Override
	public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
		DebugLog.logDebug(logTag, "onMultiWindowModeChanged(boolean, Configuration): isInMultiWindowMode=" + isInMultiWindowMode);
		super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
		if (glapeView != null) {
			glapeView.onActivityMultiWindowModeChanged(isInMultiWindowMode, newConfig);
		}
	}

	/**
	 * 現在の共有ファイル情報をクリアします。
	 *
	 */
	protected void clearCurrentShare() {
		// Puts the share fields back to the constructor's idle values. This runs after every share
		// result and on the failure paths of openFileShareDialog, so a stale id is not reported
		// twice.
		currentShareId = 0;
		currentShareFilePath = null;
		currentShareUri = null;
	}

	/**
	 * 外部アプリ向けImplicit Intentを使用したファイル共有用のIntentを取得します。
	 *
	 * @param shareIntent 共有用Implicit Intent
	 * @param shareId 共有要求に渡されたID
	 * @param filePath 共有要求に渡されたファイルのパス
	 * @param mimeType 共有要求に渡されたMIME Type
	 *
	 * @return 共有用Implicit IntentをCreateChooserしたIntent
	 */
	protected Intent createFileShareChooserIntent(Intent shareIntent, int shareId, String filePath, String mimeType) {
		// A null intent gives null instead of a chooser. Otherwise the chooser title comes from
		// the subclass's getShareChooserTitle, using the same id, path and MIME type as the share
		// request.
		if (shareIntent == null) {
			DebugLog.logError(logTag, "createFileShareChooserIntent: Parameter intent cannot be a null.");
			return null;
		}
		return Intent.createChooser(shareIntent, getShareChooserTitle(shareId, filePath, mimeType));
	}

	/**
	 * ファイル共有ダイアログ表示後の処理を行います。キャンセル以外の結果が返った場合に呼ばれます。<br>
	 *
	 * @param resultCode 起動したActivityの結果コード
	 * @param data 起動したActivityの結果データ
	 * @throws NativeException C++側からの例外
	 */
	protected void handleFileShareDialogFinish(int resultCode, Intent data) throws NativeException {
		// The action is read from the result Intent only when one is returned. intentExtra is
		// never filled here, so the native side receives null for it.
		String intentAction = null;
		byte[] intentExtra = null;
		if (data != null) {
			intentAction = data.getAction();
		}
		onFileShareDialogFinishNative(nativeInstance, currentShareId, currentShareFilePath, intentAction, intentExtra);
	}

	/**
	 * ファイル共有ダイアログの結果を処理します。<br>
	 *
	 * @param resultCode 起動したActivityの結果コード（RESULT_CANCELED, RESULT_CANCELED以外のいずれか）
	 * @param data 起動したActivityの結果データ
	 */
	protected void handleFileShareDialogResult(int resultCode, Intent data) {
		// A NativeException from either branch goes to handleNativeException. The
		// clearCurrentShare call after the try block runs in both the success and the exception
		// case, so the share state is reset even when notifying native code fails.
		try {
			if (resultCode == Activity.RESULT_CANCELED) {
				// キャンセルされた場合は情報を通知し、管理保持していた情報をクリアする
				onFileShareDialogCancelNative(nativeInstance, currentShareId, currentShareFilePath);
			} else {
				handleFileShareDialogFinish(resultCode, data);
			}
		} catch (NativeException e) {
			DebugLog.logErrorThrowable(logTag, "onFileShareDialogResult: A native exception occurred.", e);
			handleNativeException(e);
		}

		clearCurrentShare();
	}

	/**
	 * GlapeViewとそれを含むレイアウトの有効・無効を設定します。
	 *
	 * @param value 有効にする場合はtrue
	 */
	protected void setViewsEnabled(boolean value) {
		// Both fields must already be set by initializeViews, since neither is checked for null.
		// setEnableUserOperation calls this on the UI thread.
		glapeView.setEnabled(value);
		viewFrameLayout.setEnabled(value);
	}

	/**
	 * 256 is the request code that openFileShareDialog passes to startActivityForResult. Results
	 * for every other request code go to the default handling.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 結果がファイル共有ダイアログか判断
		if (requestCode == 256) {
			handleFileShareDialogResult(resultCode, data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	/**
	 * ユーザーの戻るキーを無視します。<br>
	 *
	 */
	@Override
	public void onBackPressed() {
	}

	/**
	 * Activityの各種構成について変更があったときに呼ばれます。
	 * デバイスの画面回転が行われたときはここで対応します。
	 *
	 * @param newConfig 設定内容
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// This logs the class's own isInMultiWindowMode, so it includes the App Multiplier case.
		// GlapeView receives the same value together with the new configuration.
		DebugLog.logDebug(logTag, "onConfigurationChanged: isInMultiWindowMode=" + isInMultiWindowMode());
		super.onConfigurationChanged(newConfig);

		// GlapeViewに構成の変更を通知する
		if (glapeView != null) {
			glapeView.onActivityConfigurationChanged(newConfig, isInMultiWindowMode());
		}
	}

	/**
	 * Activityが新規作成された時に呼び出されます。
	 * 保存データを使用して初期化処理を行います。
	 * @param savedInstanceState Activityから保存された情報
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters here: share state is restored first, then the layout and views are set
		// up, then the native binding happens, and the GlapeView engine is initialized last, once
		// every view reference is in place.
		super.onCreate(savedInstanceState);
		CrashReporter.logMessage("GlapeActivity.onCreate");

		DebugLog.logDebug(logTag, "onCreate: savedInstanceState=" + savedInstanceState);

		if (savedInstanceState != null) {
			// The keys must match the ones written in onSaveInstanceState. Restoring them lets a
			// share result that arrives after recreation still report the right id and path to
			// native code.
			currentShareId = savedInstanceState.getInt("_GlapeView_CurrentShareId", 0);
			currentShareFilePath = savedInstanceState.getString("_GlapeView_CurrentShareFilePath", null);
			String currentShareFileUriString = savedInstanceState.getString("_GlapeView_CurrentShareFileUri", null);
			// A missing string restores a null URI, the same value that onSaveInstanceState writes
			// when no share is pending.
			if (currentShareFileUriString != null) {
				currentShareUri = Uri.parse(currentShareFileUriString);
			} else {
				currentShareUri = null;
			}
		}

		// コンテンツレイアウトをセットする
		setContentView(getContentLayoutId());

		// Activityのサイズが変化した時のリスナーを登録する
		SystemUtil.registerActivityWindowSizeChangeListener(this);

		// The subclass assigns rootLayout, viewFrameLayout, focusDummyView, glapeView and the
		// indicator widgets here. Everything after this reads those fields, and a null glapeView
		// skips the whole GlapeView setup.
		initializeViews();

		// 画面回転を無効にする
		setEnableScreenRotation(false);

		// The 0 to 100 scale matches setProgressBarValue, which multiplies a 0 to 1 fraction by
		// 100. INVISIBLE keeps the bar's space in the layout, and the INVISIBLE/GONE pairing is
		// later toggled by the wait-indicator text methods.
		if (progressBar != null) {
			progressBar.setProgress(0);
			progressBar.setMax(100);
			progressBar.setVisibility(View.INVISIBLE);
		}

		// The text starts empty and GONE, so it takes no space until setDisplayWaitIndicatorText
		// shows it.
		if (waitIndicatorText != null) {
			waitIndicatorText.setText("");
			waitIndicatorText.setVisibility(View.GONE);
		}

		// ネイティブ側のActivityインスタンスのViewインスタンスをセットする
		if (glapeView != null) {
			// A zero address only logs a warning, and the GlapeView setup continues without a
			// native link. If the binding throws, an error dialog is shown and onCreate returns,
			// so the GlapeView is never given its window or views and its engine is never
			// initialized.
			if (nativeInstance != 0) {
				try {
					setViewNativeInstanceNative(nativeInstance, glapeView.getNativeInstanceAddress());
				} catch (NativeException e) {
					DebugLog.logErrorThrowable(logTag, "onCreate: A native exception occurred.", e);
					handleNativeException(e);
					return;
				}
			} else {
				DebugLog.logWarning(logTag, "onCreate: C++ instance has not been created yet.");
			}

			// Viewの表示初期化
			glapeView.onActivityCreate(this, savedInstanceState);

			// GlapeViewのwindow、rootView、viewFrameLayoutに各Viewを設定する
			glapeView.setWindow(getWindow());
			// The root view, frame layout and focus dummy come from initializeViews, so they are
			// null here if the subclass left them unset.
			glapeView.setRootView(rootLayout);
			glapeView.setViewFrameLayout(viewFrameLayout);
			glapeView.setFocusDummyView(focusDummyView);

			// ディスプレイ情報
			Display display = getWindowManager().getDefaultDisplay();
			// The size is in pixels and density is the scale factor. For example, a 1080x1920
			// screen with density 3.0 logs 1080, 1920 and 3.0, and GlapeView receives those three
			// values.
			Point displaySize = new Point();
			display.getSize(displaySize);
			float displayScaling = this.getResources().getDisplayMetrics().density;
			DebugLog.logDebug(logTag, "onCreate: displayWidth=" + displaySize.x + " displayHeight=" + displaySize.y + " displayScale=" + displayScaling);
			glapeView.setDisplaySize(displaySize.x, displaySize.y, displayScaling);

			// 描画スケールを設定する
			glapeView.setDrawScale(1.0f);

			// GlapeViewのエンジン初期化
			glapeView.initializeEngine(savedInstanceState);
		}
	}

	/**
	 * Activityが最後に破棄されるときに呼ばれます。
	 *
	 */
	@Override
	protected void onDestroy() {
		// The resources are released here only if onPause has not already done so. When the
		// Activity finishes, onPause sets finishing and releases everything, so this call is
		// skipped; when it is destroyed without finishing, this is where the release happens.
		super.onDestroy();
		CrashReporter.logMessage("GlapeActivity.onDestroy");

		DebugLog.logDebug(logTag, "onDestroy: isFinishing()=" + isFinishing() + ", isInMultiWindowMode=" + isInMultiWindowMode());

		if (!finishing) {
			releaseResources();
		}
	}

	/**
	 * Returning false at the dispatch stage stops the event before it reaches any view in the
	 * window, including GlapeView. The same gate is repeated in each dispatch and key method
	 * below.
	 */
	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		// ユーザー操作が無効なら処理しない
		if (!userOperationEnabled) {
			return false;
		}

		return super.dispatchGenericMotionEvent(event);
	}

	/**
	 * (GlapeView以外の)ユーザーからUIに与えらたキーイベントを処理します。
	 *
	 * @param keyEvent イベント
	 *
	 * @return 処理されたらtrue
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent keyEvent) {
		// ユーザー操作が無効なら処理しない
		if (!userOperationEnabled) {
			return false;
		}

		// GlapeView sees every key event first, but its result is ignored. The event then still
		// goes to the normal dispatch, which calls onKeyDown and the related methods below when no
		// view consumes it.
		if (glapeView != null) {
			glapeView.onDispatchKeyEvent(keyEvent);
		}

		// 処理を親クラスに渡す
		return super.dispatchKeyEvent(keyEvent);
	}

	@Override
	public boolean dispatchKeyShortcutEvent(KeyEvent event) {
		// ユーザー操作が無効なら処理しない
		if (!userOperationEnabled) {
			return false;
		}

		return super.dispatchKeyShortcutEvent(event);
	}

	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
		// ユーザー操作が無効なら処理しない
		if (!userOperationEnabled) {
			return false;
		}

		return super.dispatchPopulateAccessibilityEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// ユーザー操作が無効なら処理しない
		if (!userOperationEnabled) {
			return false;
		}

		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean dispatchTrackballEvent(MotionEvent event) {
		// ユーザー操作が無効なら処理しない
		if (!userOperationEnabled) {
			return false;
		}

		return super.dispatchTrackballEvent(event);
	}

	/**
	 * ユーザーから与えられたキーイベントを処理します。
	 *
	 * @param keyCode キーコード
	 * @param event イベント
	 *
	 * @return 処理されたらtrue
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// ユーザー操作が無効なら処理しない
		if (!userOperationEnabled) {
			return false;
		}

		// GlapeViewの機能でイベントを処理する
		if (glapeView != null && glapeView.onKeyDown(keyCode, event)) {
			// A key that GlapeView handles does not reach the framework's default key handling.
			return true;
		}

		// 処理を親クラスに渡す
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * ユーザーから与えられた長押しキーイベントを処理します。
	 *
	 * @param keyCode キーコード
	 * @param event イベント
	 *
	 * @return 処理されたらtrue
	 */
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		// ユーザー操作が無効なら処理しない
		if (!userOperationEnabled) {
			return false;
		}

		// GlapeViewの機能でイベントを処理する
		if (glapeView != null && glapeView.onKeyLongPress(keyCode, event)) {
			// As in onKeyDown, a long press that GlapeView handles does not reach the default
			// handling.
			return true;
		}

		// 処理を親クラスに渡す
		return super.onKeyLongPress(keyCode, event);
	}

	/**
	 * ユーザーから与えられたキーの複数押しイベントを処理します。
	 *
	 * @param keyCode キーコード
	 * @param repeatCount リピートカウント
	 * @param event イベント
	 *
	 * @return 処理されたらtrue
	 */
	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		// ユーザー操作が無効なら処理しない
		if (!userOperationEnabled) {
			return false;
		}

		// GlapeViewの機能でイベントを処理する
		if (glapeView != null && glapeView.onKeyMultiple(keyCode, repeatCount, event)) {
			// A repeated key that GlapeView handles stops here; any other goes on to the default
			// handling.
			return true;
		}

		// 処理を親クラスに渡す
		return super.onKeyMultiple(keyCode, repeatCount, event);
	}

	/**
	 * ユーザーから与えられたキーイベントを処理します。
	 *
	 * @param keyCode キーコード
	 * @param event イベント
	 *
	 * @return 処理されたらtrue
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// ユーザー操作が無効なら処理しない
		if (!userOperationEnabled) {
			return false;
		}

		// GlapeViewの機能でイベントを処理する
		if (glapeView != null && glapeView.onKeyUp(keyCode, event)) {
			// A key release that GlapeView handles stops here; any other goes on to the default
			// handling.
			return true;
		}

		// 処理を親クラスに渡す
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onLowMemory() {
		// Both the low-memory callback and onTrimMemory lead to the same GlapeView memory warning.
		super.onLowMemory();
		if (glapeView != null) {
			glapeView.onActivityMemoryWarning();
		}
	}

	/**
	 * This passes the current multi-window and finishing state. onPause calls it on every pause.
	 */
	protected void pauseGlapeView() {
		if (glapeView != null) {
			glapeView.onActivityPause(isInMultiWindowMode(), isFinishing());
		}
	}

	/**
	 * Called from onStop, or earlier from onPause when the Activity is finishing, but never from
	 * both in the same finish, because the finishing flag blocks the onStop call.
	 */
	protected void stopGlapeView() {
		if (glapeView != null) {
			glapeView.onActivityStop(isInMultiWindowMode(), isFinishing());
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The result is not passed to super; GlapeView alone handles permission results.
		DebugLog.logDebug(logTag, "onRequestPermissionsResult: requestCode=" + requestCode);
		if (glapeView != null) {
			glapeView.onActivityRequestPermissionResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * 途中復元用インスタンスの状態を復元します。
	 *
	 * @param savedInstanceState インスタンスの状態を保存しているBundleインスタンス
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// This runs after onStart. The share fields were already restored in onCreate, so only the
		// GlapeView state is restored here.
		super.onRestoreInstanceState(savedInstanceState);

		DebugLog.logDebug(logTag, "onRestoreInstanceState: savedInstanceState=" + savedInstanceState);

		// GlapeViewの状態を復元する
		if (glapeView != null) {
			glapeView.onActivityRestoreInstanceState(savedInstanceState);
		}
	}

	/**
	 * Activityが一時停止したときに呼ばれます。
	 * 終了処理中の場合はここで停止とリソースの解放を行います。
	 *
	 */
	@Override
	protected void onPause() {
		// GlapeView is paused on every pause. When the Activity is finishing, stopping and
		// releasing happen here and finishing is set, so onStop and onDestroy skip their own stop
		// and release for this instance.
		super.onPause();
		CrashReporter.logMessage("GlapeActivity.onPause");

		DebugLog.logDebug(logTag, "onPause: isFinishing()=" + isFinishing() + ", isInMultiWindowMode=" + isInMultiWindowMode());

		pauseGlapeView();

		if (isFinishing()) {
			finishing = true;
			stopGlapeView();
			releaseResources();
		}
	}

	/**
	 * Activityが再開したときに呼ばれます。
	 *
	 */
	@Override
	protected void onResume() {
		// GlapeView resumes with the current multi-window state, the same value that onPause
		// passed when it paused it.
		super.onResume();
		CrashReporter.logMessage("GlapeActivity.onResume");

		DebugLog.logDebug(logTag, "onResume: isInMultiWindowMode=" + isInMultiWindowMode());

		if (glapeView != null) {
			glapeView.onActivityResume(isInMultiWindowMode());
		}
	}

	/**
	 * 途中復元用にインスタンスの状態を保存します。
	 *
	 * @param outState インスタンスの状態を保存するためのBundleインスタンス
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The three share keys written here are read back in onCreate. A null URI is stored as a
		// null string, so a restore with no pending share gives null fields again.
		super.onSaveInstanceState(outState);

		DebugLog.logDebug(logTag, "onSaveInstanceState: outState=" + outState);

		// 各種状態を保存する
		outState.putInt("_GlapeView_CurrentShareId", currentShareId);
		outState.putString("_GlapeView_CurrentShareFilePath", currentShareFilePath);
		outState.putString("_GlapeView_CurrentShareFileUri", currentShareUri != null ? currentShareUri.toString() : null);

		// GlapeViewの状態を保存する
		if (glapeView != null) {
			glapeView.onActivitySaveInstanceState(outState, isInMultiWindowMode());
		}
	}

	/**
	 * Activityが開始したときに呼ばれます。
	 *
	 */
	@Override
	protected void onStart() {
		// GlapeView is notified after the framework's onStart, with the current multi-window
		// state.
		super.onStart();
		CrashReporter.logMessage("GlapeActivity.onStart");

		DebugLog.logDebug(logTag, "onStart: isInMultiWindowMode=" + isInMultiWindowMode());

		// GlapeViewにおける処理を行う
		if (glapeView != null) {
			glapeView.onActivityStart(isInMultiWindowMode());
		}
	}

	/**
	 * Activityがバックグラウンド化した場合に呼ばれます。
	 *
	 */
	@Override
	protected void onStop() {
		// When finishing is already set, onPause has stopped the GlapeView, so stopping it again
		// is skipped.
		super.onStop();
		CrashReporter.logMessage("GlapeActivity.onStop");

		DebugLog.logDebug(logTag, "onStop: isFinishing()=" + isFinishing() + ", isInMultiWindowMode=" + isInMultiWindowMode());

		if (!finishing) {
			stopGlapeView();
		}
	}

	@Override
	public void onTrimMemory(int level) {
		// Every level is logged. Only the levels below TRIM_MEMORY_UI_HIDDEN, which are reported
		// while the app is still running, trigger the GlapeView warning. For example,
		// TRIM_MEMORY_RUNNING_CRITICAL (15) triggers it, while TRIM_MEMORY_UI_HIDDEN (20) and
		// higher levels are only logged.
		DebugLog.logWarning(logTag, "onTrimMemory: " + level);

		// 実行中のメモリ逼迫時のみGlapeViewへメモリ警告を通知する
		if (level < ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
			CrashReporter.logMessage("GlapeActivity.onTrimMemory: " + level);
			if (glapeView != null) {
				glapeView.onActivityMemoryWarning();
			}
		}
	}

	/**
	 * エラーダイアログ表示を行います。
	 *
	 * @param e Native側の例外
	 *
	 */
	public void handleNativeException(final NativeException e) {
		// A null exception is recorded through EventLogger and then ignored, so the error state
		// does not change.
		if (e == null) {
			EventLogger.logEvent(false, "Parameter e cannot be a null.");
			return;
		}

		// The same call is re-posted to the UI thread and this one returns, because the dialog
		// must be built there. The re-posted call then passes this check.
		if (!ApplicationUtil.isUIThread()) {
			// UIスレッドで実行されていなかったらUIスレッドで処理し直す
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// 再帰処理
					handleNativeException(e);
				}
			});
			return;
		}

		DebugLog.logErrorThrowable(logTag, "handleNativeException:", e);

		// Nothing in this class resets errorOccurred, so only the first exception can open a
		// dialog; later ones are only logged.
		if (errorOccurred) {
			// エラー処理が重複しないようにするため既にエラーが発生していたら即座に終了する
			return;
		}

		errorOccurred = true;

		// The flag has already been set at this point, so an exception that arrives while the
		// Activity is finishing still blocks any later dialog.
		if (isFinishing() || alertDialog != null) {
			DebugLog.logWarning(logTag, "handleNativeException: This activity will be finished or an error alert has been already displayed.");
			return;
		}

		// アラートダイアログ表示
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		StringResource stringResource = StringResource.getInstance();
		builder.setTitle(stringResource.getText("Error"));
		builder.setMessage(createErrorMessage(stringResource, e));
		builder.setNeutralButton(stringResource.getText("OK"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The field is cleared before finishing, so the dismissAlertDialog call during
				// releaseResources does not dismiss this dialog a second time.
				alertDialog = null;
				finishScreen(true);
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				alertDialog = null;
				finishScreen(true);
			}
		});
		alertDialog = builder.create();
		alertDialog.setCancelable(false);
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
	}

	/**
	 * 現在の画面を終了します。<br>
	 *
	 * @param isFinished 使用されていません
	 */
	public void finishScreen(final boolean isFinished) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				// finish is always run on the UI thread: directly when already there, otherwise
				// posted.
				finish();
			}
		};

		if (ApplicationUtil.isUIThread()) {
			r.run();
		} else {
			runOnUiThread(r);
		}
	}

	/**
	 * 処理待ち状態通知用Viewの表示・非表示を設定します。<br>
	 *
	 * @param isDisplayed 表示するかどうか
	 * @param seconds 表示するまでの秒数
	 */
	public void setDisplayWaitIndicator(final boolean isDisplayed, final double seconds) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				// The requested state is recorded before the view check, so it reflects the latest
				// call even when the layout is missing. The show task reads it again at the moment
				// it runs.
				waitIndicatorVisible = isDisplayed;

				if (waitIndicatorLayout == null || viewFrameLayout == null) {
					return;
				}

				if (isDisplayed) {
					// 処理待ち状態通知用Viewを表示する
					final Runnable showTask = new Runnable() {
						@Override
						public void run() {
							// If a hide request arrived during the delay, the flag is false by
							// now, so a timer that fires late leaves the indicator hidden.
							if (!waitIndicatorVisible) {
								return;
							}

							waitIndicatorLayout.setVisibility(View.VISIBLE);
							waitIndicatorLayout.bringToFront();
							viewFrameLayout.requestLayout();
							viewFrameLayout.invalidate();
						}
					};

					// A nonzero delay is converted to milliseconds with truncation, so 0.5 becomes
					// 500 ms and 0.0004 becomes 0 ms. A negative value makes Timer.schedule throw
					// IllegalArgumentException.
					if (seconds != 0) {
						// Any pending timer is cancelled, so only the newest show request's delay
						// counts.
						if (waitIndicatorTimer != null) {
							waitIndicatorTimer.cancel();
						}
						// Each Timer runs its own background thread, so the task posts the view
						// work back to the UI thread through the layout.
						final Timer t = new Timer();
						TimerTask task = new TimerTask() {
							@Override
							public void run() {
								// The timer runs only this one task, so its thread is ended here.
								t.cancel();
								waitIndicatorLayout.post(new Runnable() {
									@Override
									public void run() {
										// This runs on the UI thread. A later call may have replaced
										// waitIndicatorTimer with a newer timer, so the field is cleared
										// only while it still refers to this one.
										if (waitIndicatorTimer == t) {
											waitIndicatorTimer = null;
										}
										showTask.run();
									}
								});
							}
						};
						// The field is set before scheduling, so a hide request on the UI thread
						// can cancel this timer even before it fires.
						waitIndicatorTimer = t;
						t.schedule(task, (long)(seconds*1000));
					} else {
						showTask.run();
					}
				} else {
					// 処理待ち状態通知用Viewを非表示にする
					waitIndicatorLayout.setVisibility(View.GONE);

					// Hiding cancels any pending delayed show, in addition to the flag check that
					// the show task performs.
					if (waitIndicatorTimer != null) {
						waitIndicatorTimer.cancel();
						waitIndicatorTimer = null;
					}
				}
			}
		};
		// The view work must run on the UI thread, so it runs directly when already there and is
		// posted otherwise.
		if (ApplicationUtil.isUIThread()) {
			r.run();
		} else {
			runOnUiThread(r);
		}
	}

	/**
	 * 処理待ち状態通知用テキストの表示・非表示を設定します。<br>
	 *
	 * @param show 表示するかどうか
	 */
	public void setDisplayWaitIndicatorText(final boolean show) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				if (waitIndicatorText == null) {
					return;
				}

				// Showing the text changes the bar from INVISIBLE to GONE so it no longer holds
				// space, and hiding the text changes GONE back to INVISIBLE. A VISIBLE bar is left
				// as it is in both cases.
				if (show) {
					waitIndicatorText.setVisibility(View.VISIBLE);
					if (progressBar.getVisibility() == View.INVISIBLE) {
						progressBar.setVisibility(View.GONE);
					}
				} else{
					waitIndicatorText.setVisibility(View.GONE);
					if (progressBar.getVisibility() == View.GONE) {
						progressBar.setVisibility(View.INVISIBLE);
					}
				}
			}
		};
		if (ApplicationUtil.isUIThread()) {
			r.run();
		} else {
			runOnUiThread(r);
		}
	}

	/**
	 * プログレスバーを表示するかどうかを設定します。
	 *
	 * @param enable プログレスバーを表示する場合はtrue
	 */
	public void setDisplayProgressBar(final boolean enable) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				if (progressBar == null) {
					return;
				}
				// When the bar is hidden, it becomes INVISIBLE if the text is GONE, and GONE if
				// the text is showing. This is the same pairing that setDisplayWaitIndicatorText
				// keeps.
				if (enable) {
					progressBar.setVisibility(View.VISIBLE);
				}
				else {
					if (waitIndicatorText.getVisibility() == View.GONE) {
						progressBar.setVisibility(View.INVISIBLE);
					}
					else {
						progressBar.setVisibility(View.GONE);
					}
				}
			}
		};
		if (ApplicationUtil.isUIThread()) {
			r.run();
		} else {
			runOnUiThread(r);
		}
	}

	/**
	 * 画面のスリープを許可しない設定をします。
	 *
	 * @param disableSleep スリープを無効にする場合はtrue
	 */
	public void setDisableSleep(final boolean disableSleep) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				// FLAG_KEEP_SCREEN_ON keeps the display from sleeping only while this window is
				// visible; clearing it restores the normal timeout.
				Window window = GlapeActivity.this.getWindow();
				if (window == null) {
					DebugLog.logError(logTag, "setDisableSleep: Window is not set.");
					return;
				}
				if (disableSleep) {
					window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} else {
					window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		};
		if (ApplicationUtil.isUIThread()) {
			r.run();
		} else {
			runOnUiThread(r);
		}
	}

	/**
	 * 処理待ち状態通知用テキストを変更します。<br>
	 *
	 * @param text テキスト
	 */
	public void setWaitIndicatorText(final String text) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				if (waitIndicatorText == null) {
					return;
				}
				// A null text is passed straight to setText.
				waitIndicatorText.setText(text);
			}
		};
		if (ApplicationUtil.isUIThread()) {
			r.run();
		} else {
			runOnUiThread(r);
		}
	}

	/**
	 * プログレスバーの進捗を設定します。<br>
	 *
	 * @param value 0～1までの値
	 */
	public void setProgressBarValue(final float value) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				if (progressBar == null) {
					return;
				}
				// The fraction is scaled to the bar's maximum of 100 and truncated, so 0.456
				// becomes 45 and 1.0 becomes 100.
				progressBar.setProgress((int)(value * 100));
			}
		};
		if (ApplicationUtil.isUIThread()) {
			r.run();
		} else {
			runOnUiThread(r);
		}
	}

	/**
	 * UIが有効かどうかを設定します。<br>
	 *
	 * @param enable 有効にする場合はtrue
	 */
	public void setEnableUserOperation(final boolean enable) {
		// The flag changes at once on the calling thread, so the dispatch methods start or stop
		// passing events right away, even while the enabling of the views is still waiting for the
		// UI thread.
		userOperationEnabled = enable;
		Runnable r = new Runnable() {
			@Override
			public void run() {
				setViewsEnabled(enable);
			}
		};
		if (ApplicationUtil.isUIThread()) {
			r.run();
		} else {
			runOnUiThread(r);
		}
	}

	/**
	 * 画面回転が有効かどうかを設定します。<br>
	 *
	 * @param enable 有効にする場合はtrue
	 */
	public void setEnableScreenRotation(final boolean enable) {
		// With App Multiplier active, the method returns before screenRotationEnabled is updated,
		// so the field keeps its previous value.
		if( ApplicationUtil.isAppMultiplier() ) {
			// App Multiplier使用時は回転の設定を変更しない
			return;
		}

		screenRotationEnabled = enable;
		Runnable r = new Runnable() {
			@Override
			public void run() {
				// Disabling rotation fixes the current orientation through ApplicationUtil.
				// Enabling it sets SCREEN_ORIENTATION_UNSPECIFIED so the system chooses again.
				if (enable == false) {
					ApplicationUtil.fixActivityScreenOrientation(GlapeActivity.this);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				}
			}
		};
		if (ApplicationUtil.isUIThread()) {
			r.run();
		} else {
			runOnUiThread(r);
		}
	}

	/**
	 * ファイルの共有を行います。<br>
	 * 共有ダイアログの結果はonFileShareDialogFinishNative等でC++側へ通知されるため、C++側で共有の成否の判断をしてください。<br>
	 *
	 * @param id 共有ダイアログを識別するID
	 * @param filePath 共有を行う一時ファイルの絶対パス
	 * @param mimeType 共有をするファイルのmimetype
	 * @param exif 共有を行う一時ファイルのデータ
	 * @param versionId 使用されていません
	 * @param layerId 使用されていません
	 * @param colorId 使用されていません
	 * @param layerZIPPartId 使用されていません
	 */
	public void openFileShareDialog(final int id, final String filePath, final String mimeType, final byte[] exif, final int versionId, final int layerId, final int colorId, final int layerZIPPartId) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				// An empty or null path or MIME type is reported to native code with the localized
				// invalid-parameter text. The current share state is not touched on this path.
				if (filePath == null || filePath.length() == 0 || mimeType == null || mimeType.length() == 0) {
					// パラメータエラー
					DebugLog.logWarning(logTag, "openFileShareDialog: Parameter(s) is/are invalid.");
					try {
						onFileShareDialogFailNative(nativeInstance, id, filePath, StringResource.getInstance().getText("Glape_Error_General_Invalid_Parameter"));
					} catch (NativeException e) {
						DebugLog.logErrorThrowable(logTag, "openFileShareDialog: A native exception occurred.", e);
						handleNativeException(e);
					}
					return;
				}

				// 共有するファイルの作成
				StringBuilder errorMessageOut = new StringBuilder();
				// The subclass builds the URI and writes a reason into errorMessageOut when it
				// fails. On null, that text goes to native code and the share state is cleared.
				Uri fileUri = createSharedFileUri(id, filePath, mimeType, exif, errorMessageOut);
				if (fileUri == null) {
					DebugLog.logError(logTag, "openFileShareDialog: Could not create a uri of shared file.");
					try {
						// ファイル判定・作成に失敗した場合はC++側に失敗を通知する
						onFileShareDialogFailNative(nativeInstance, id, filePath, errorMessageOut.toString());
					} catch (NativeException e) {
						DebugLog.logErrorThrowable(logTag, "openFileShareDialog: A native exception occurred.", e);
						handleNativeException(e);
					}
					clearCurrentShare();
					return;
				}

				// 共有確認ダイアログを出す
				Intent intent = new Intent();
				// ACTION_SEND with EXTRA_STREAM carries the file URI. The read-grant flags let the
				// receiving app open that content URI, and the prefix flag extends the grant to
				// URIs under it.
				intent.setAction(Intent.ACTION_SEND);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
				intent.putExtra(Intent.EXTRA_STREAM, fileUri);
				intent.setType(mimeType);
				intent = createFileShareChooserIntent(intent, id, filePath, mimeType);

				List<Intent> initialIntents = new ArrayList<Intent>();
				// The in-app save target is put first in the chooser's initial intents and carries
				// the file path in the "filePath" extra.
				Intent saveToDeviceIntent = new Intent(GlapeActivity.this.getApplication(), SaveToDeviceActivity.class);
				saveToDeviceIntent.putExtra("filePath", filePath.toString());
				initialIntents.add(saveToDeviceIntent);
				// Initial intents that createFileShareChooserIntent added stay behind it.
				Parcelable[] givenIntents = intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
				if (givenIntents != null) {
					for (Parcelable givenIntent : givenIntents) {
						initialIntents.add((Intent) givenIntent);
					}
				}
				// This replaces the chooser's initial-intents extra with the combined list, which
				// has the save target first.
				intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents.toArray(new Parcelable[] {}));

				try {
					// The share fields are set only after the start returns without an exception,
					// so a later result with request code 256 finds the id, path and URI it needs.
					startActivityForResult(intent, 256);
					currentShareId = id;
					currentShareFilePath = filePath;
					currentShareUri = fileUri;
				} catch (ActivityNotFoundException e) {
					DebugLog.logErrorThrowable(logTag, "openFileShareDialog: A native exception occurred.", e);
					try {
						// 失敗した場合はC++側へ通知する
						onFileShareDialogFailNative(nativeInstance, id, filePath, ErrorMessages.buildMessage(null, e));
					} catch (NativeException e2) {
						DebugLog.logErrorThrowable(logTag, "openFileShareDialog: A native exception occurred.", e2);
						handleNativeException(e2);
					}
					clearCurrentShare();
				}
			}
		};
		if (ApplicationUtil.isUIThread()) {
			r.run();
		} else {
			runOnUiThread(r);
		}
	}

	/**
	 * URLを外部ブラウザで開きます。
	 *
	 * @param url 開くURL
	 * @param message1 使用されていません
	 * @param message2 使用されていません
	 */
	public void openUrl(final String url, final String message1, final String message2) {
		// The URL is checked on the calling thread before any work is posted, so a null or empty
		// URL is only logged and nothing is started.
		if (url == null || url.length() == 0) {
			DebugLog.logWarning(logTag, "openUrl: Parameter url is null or empty.");
			return;
		}

		Runnable r = new Runnable() {
			@Override
			public void run() {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				// FLAG_ACTIVITY_NEW_TASK starts the viewer in its own task. If no app can handle
				// the URL, the failure is only logged and the caller is not told.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					DebugLog.logErrorThrowable(logTag, "openUrl: Can't start ACTION_VIEW implicit intent for an external app: " + url, e);
				}
			}
		};
		if (ApplicationUtil.isUIThread()) {
			r.run();
		} else {
			runOnUiThread(r);
		}
	}
}
