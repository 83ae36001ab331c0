/*
 * Bridges a SurfaceView to a native engine that is addressed through the nativeInstance handle.
 * Lifecycle, surface, size, inset, key and touch events are each forwarded by a native method.
 * Each forward is skipped with a warning while the handle is zero, and any NativeException is
 * logged and passed to catchNativeException. Touches are tracked per pointer id in activeTouches
 * and flattened into parallel arrays, while pressed keys are tracked so they can be cancelled. The
 * status bar request, the fullscreen suppression count, the multi-window flag and the cutout safe
 * area are shared under stateLock. updateSystemUiVisibility and changeWindowInsets read these to
 * pick window flags and the insets sent to native code.
 */
package jp.ne.cytemex.ibispaintx.app.glwtk;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;

import app.diagnostics.DebugLog;
import app.diagnostics.NativeLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import jp.ne.cytemex.ibispaintx.app.IbisPaintApplication;
import jp.ne.cytemex.ibispaintx.app.jni.AlertBoxAdapter;
import jp.ne.cytemex.ibispaintx.app.jni.ClipboardManagerAdapter;
import jp.ne.cytemex.ibispaintx.app.jni.EditTextAdapter;
import jp.ne.cytemex.ibispaintx.app.jni.MediaManagerAdapter;
import jp.ne.cytemex.ibispaintx.app.jni.NativeException;
import jp.ne.cytemex.ibispaintx.app.jni.PermissionManager;
import jp.ne.cytemex.ibispaintx.app.jni.TimerAdapter;
import jp.ne.cytemex.ibispaintx.app.jni.WebViewAdapter;
import jp.ne.cytemex.ibispaintx.app.util.ApplicationUtil;
import jp.ne.cytemex.ibispaintx.app.util.DeviceUtil;

/**
 * Viewを表します。
 */
public abstract class GlapeView extends SurfaceView
	implements SurfaceHolder.Callback2,
			   View.OnLayoutChangeListener,
			   WebViewAdapter.Callback,
			   EditTextAdapter.Callback,
			   TimerAdapter.Callback,
			   AlertBoxAdapter.Callback,
			   ClipboardManagerAdapter.Callback,
			   MediaManagerAdapter.Callback,
			   PermissionManager.Callback
{
	/**
	 * 静的な初期化を行います。
	 */
	static
	{
		// Runs in the static initializer, so it executes once when the class is initialized,
		// before any constructor runs and before any native method below can be called.
		NativeLoader.loadLibrary();
	}
	
	/**
	 * ロガー用のタグを取得します。
	 */
	protected String logTag;
	
	/**
	 * アクティビティを取得します。
	 */
	protected GlapeActivity activity;
	
	/**
	 * C++のインスタンスのアドレスを取得します。
	 */
	protected long nativeInstance;
	
	/**
	 * ループスレッドを取得します。
	 */
	protected Thread loopThread;
	
	/**
	 * ウィンドウを取得します。
	 */
	protected Window window;
	
	/**
	 * ビューの幅を取得します。
	 */
	protected int viewWidth;
	
	/**
	 * ビューの高さを取得します。
	 */
	protected int viewHeight;
	
	/**
	 * サーフェスの幅を取得します。
	 */
	protected int surfaceWidth;
	
	/**
	 * サーフェスの高さを取得します。
	 */
	protected int surfaceHeight;
	
	/**
	 * サーフェスのフォーマットを取得します。
	 */
	protected int surfacePixelFormat;
	
	/**
	 * サーフェスを作り直す最中かどうかを取得します。
	 */
	protected boolean recreatingSurface;
	
	/**
	 * GPU名を取得します。
	 */
	protected String gpuName;
	
	/**
	 * アクティブなタッチを取得します。
	 */
	protected SparseArray<Touch> activeTouches;
	
	/**
	 * 最後のウィンドウのインセットを取得します。
	 */
	protected Rect lastWindowInsets;
	
	/**
	 * マルチウィンドウモードかどうかを取得します。
	 */
	protected boolean multiWindowMode;
	
	/**
	 * 状態を保護するロックオブジェクトを取得します。
	 */
	protected Lock stateLock;
	
	/**
	 * ステータスバーが表示されているかどうかを取得します。
	 */
	protected boolean statusBarVisible;
	
	/**
	 * ステータスバーを表示状態にすることが要求されているかどうかを取得します。
	 */
	protected boolean statusBarRequested;
	
	/**
	 * the color of the status bar.
	 */
	protected int statusBarColor;
	
	/**
	 * ステータスバーの高さを取得します。
	 */
	protected int statusBarHeight;
	
	/**
	 * 過去最大だったステータスバーの高さを取得します。
	 */
	protected int maxStatusBarHeight;
	
	/**
	 * full screen mode count for multi-window mode.
	 */
	protected int suppressionFullScreenCount;
	
	/**
	 * IME制御用ダミービューを取得します。
	 */
	protected View focusDummyView;
	
	/**
	 * カウンター（#generateChildViewId）を取得します。
	 */
	protected int childViewIdCounter;
	
	/**
	 * Webビューアダプタを取得します。
	 */
	protected WebViewAdapter webViewAdapter;
	
	/**
	 * テキストボックスビューアダプタを取得します。
	 */
	protected EditTextAdapter editTextAdapter;
	
	/**
	 * タイマーアダプタを取得します。
	 */
	protected TimerAdapter timerAdapter;
	
	/**
	 * アラートボックスアダプタを取得します。
	 */
	protected AlertBoxAdapter alertBoxAdapter;
	
	/**
	 * クリップボードアダプタを取得します。
	 */
	protected ClipboardManagerAdapter clipboardManagerAdapter;
	
	/**
	 * メディアアダプタを取得します。
	 */
	protected MediaManagerAdapter mediaManagerAdapter;
	
	/**
	 * パーミッションマネージャを取得します。
	 */
	protected PermissionManager permissionManager;
	
	/**
	 * フレームレイアウトを取得します。
	 */
	protected FrameLayout viewFrameLayout;
	
	/**
	 * カウンター（#generatePermissionRequestCode）を取得します。
	 */
	protected int permissionRequestCounter;
	
	/**
	 * 画面づくり変更エリアの安全エリア矩形情報を取得します。
	 */
	protected Rect displayCutOutSafeArea;
	
	/**
	 * 押したキーを表します。
	 */
	protected Set<Integer> pressedKeys;
	
	/**
	 * 現在のフォーカス状態のViewを取得します。
	 */
	protected View focusedView;
	
	/**
	 * ビューを初期化します。
	 * @param context　コンテキスト。
	 * @param logTag ロガー用のタグ。
	 */
	private void initializeView(Context context, String logTag)
	{
		// フィールドを初期化します。
		this.logTag = logTag;
		// Zero means no engine instance; only zero is assigned in this class, and every forwarding
		// method checks for it before calling native code.
		nativeInstance = 0;
		loopThread = null;
		window = null;
		viewWidth = 0;
		viewHeight = 0;
		surfaceWidth = 0;
		surfaceHeight = 0;
		surfacePixelFormat = 0;
		recreatingSurface = false;
		gpuName = null;
		// Keyed by MotionEvent pointer id; onTouchEvent puts a Touch on down, replaces it on move
		// and removes it on up or cancel.
		activeTouches = new SparseArray();
		lastWindowInsets = null;
		multiWindowMode = false;
		// Guards the status bar fields shared by the getters, updateSystemUiVisibility,
		// changeWindowInsets and the suppression counter methods.
		stateLock = new ReentrantLock();
		// The status bar starts both visible and requested, so the first updateSystemUiVisibility
		// leaves FLAG_FULLSCREEN cleared.
		statusBarVisible = true;
		statusBarRequested = true;
		// Only the value 0 makes updateSystemUiVisibility set the light status bar flag; this
		// default of -1, like every other nonzero value, clears it.
		statusBarColor = -1;
		statusBarHeight = 0;
		maxStatusBarHeight = 0;
		// A nesting counter: enterSuppressionMode adds one and leaveSuppressionMode subtracts one,
		// never going below zero, and while it is above zero fullscreen stays off.
		suppressionFullScreenCount = 0;
		focusDummyView = null;
		// generateChildViewId pre-increments this and adds 4096, so the first id handed out is
		// 4097.
		childViewIdCounter = 0;
		webViewAdapter = new WebViewAdapter();
		editTextAdapter = new EditTextAdapter(context);
		timerAdapter = new TimerAdapter();
		alertBoxAdapter = new AlertBoxAdapter(context);
		clipboardManagerAdapter = new ClipboardManagerAdapter(context);
		mediaManagerAdapter = new MediaManagerAdapter();
		permissionManager = new PermissionManager();
		viewFrameLayout = null;
		// generatePermissionRequestCode pre-increments this and adds 8192, so the first code is
		// 8193.
		permissionRequestCounter = 0;
		// Holds the cutout safe insets as distances from each edge, not as coordinates; it stays
		// empty when the device reports no cutout.
		displayCutOutSafeArea = new Rect();
		// Holds native key codes (the output of toNativeKeyCode), not Android key codes, so
		// removals in onKeyUp must use the same conversion.
		pressedKeys = new HashSet();
		focusedView = null;
		// コンポーネントを初期化します。
		webViewAdapter.initialize(this);
		// Each adapter is handed this view, which implements the matching Callback interface, so
		// their callbacks land in the methods of this class.
		editTextAdapter.initialize(this);
		timerAdapter.initialize(this);
		alertBoxAdapter.initialize(this);
		clipboardManagerAdapter.initialize(this);
		mediaManagerAdapter.initialize(this);
		permissionManager.initialize(this);
		// サーフェスを構成します。
		final SurfaceHolder holder = getHolder();
		// gpuName is still null at this point, so the format chosen here is always RGB_888;
		// setGpuName or initializeEngine may switch it later.
		surfacePixelFormat = getSurfacePixelFormat();
		holder.setFormat(surfacePixelFormat);
		// Registering the callback routes surfaceCreated, surfaceChanged, surfaceDestroyed and
		// surfaceRedrawNeeded to this view.
		holder.addCallback(this);
	}
	
	/**
	 * アクティビティにアクティビティUIのマージンを適用します。
	 */
	protected void applyStatusBarMargin()
	{
		// IME制御ビューがない場合は、何もしません。
		if (focusDummyView == null)
		{
			// There is nothing to offset until setFocusDummyView has supplied a view; the margin
			// is applied again once maxStatusBarHeight grows.
			return;
		}
		// レイアウトを設定します。
		final ViewGroup.LayoutParams param = focusDummyView.getLayoutParams();
		// The dummy view is expected to sit in a FrameLayout, because its layout params are cast
		// to FrameLayout.LayoutParams.
		final FrameLayout.LayoutParams frameLayoutParam = (FrameLayout.LayoutParams)param;
		// Uses the largest status bar height seen so far rather than the current one, so the dummy
		// view does not move back up when the bar hides.
		frameLayoutParam.setMargins(0, maxStatusBarHeight, 0, 0);
		// 再配置させます。
		if (viewFrameLayout != null)
		{
			// The new margin only takes effect after a layout pass, so one is requested on the
			// frame when it is known.
			viewFrameLayout.requestLayout();
		}
	}
	
	/**
	 * 現在のキーをキャンセルします。
	 * @param withBackKey 戻るキーも含める場合にはtrue。
	 * @param time 時間。
	 */
	protected void cancelCurrentKeys(boolean withBackKey, long time)
	{
		// 押したキーがある場合はキャンセルの処理を発行します。
		for (Integer keyCode : pressedKeys)
		{
			// 戻るキーを無視する場合はそうします。
			if (keyCode == KeyEvent.KEYCODE_BACK && !withBackKey)
			{
				// A skipped back key is still removed by the clear after the loop, so it is never
				// cancelled later either.
				continue;
			}
			// ネイティブに通知します。
			try
			{
				// Each key is reported as released with isCanceled true and the caller's
				// timestamp; onActivityPause, for example, passes SystemClock.uptimeMillis().
				onKeyUpEventNative(nativeInstance, keyCode, true, time);
			}
			// 例外が出た場合はログを出します。
			catch (NativeException e)
			{
				DebugLog.logErrorThrowable(logTag, "cancelCurrentKeys: A native exception occurred.", e);
				catchNativeException(e);
			}
		}
		// The set is cleared after the loop rather than entry by entry, because removing from a
		// HashSet while iterating it with for-each throws ConcurrentModificationException.
		pressedKeys.clear();
	}
	
	/**
	 * ネイティブ側の例外を処理します。
	 * @param e 例外。
	 */
	@Override
	public void catchNativeException(NativeException e)
	{
		// アクティビティがある場合は、アクティビティに処理させます。
		if (activity != null)
		{
			// The activity decides how to react; before onActivityCreate or after
			// onActivityDestroy there is none, so the exception is only logged.
			activity.handleNativeException(e);
		}
		// ログだけ出します。
		else
		{
			DebugLog.logWarningThrowable(logTag, "catchNativeException: activity is null.", e);
		}
	}
	
	/**
	 * チェックスクリーンサプトラクションサイズを行います。
	 */
	protected void checkScreenSubtractionSize()
	{
		// ウィンドウがない場合は、何もしません。
		if (window == null)
		{
			// Nothing can be measured before setWindow has been called.
			return;
		}
		// デコレーションビューを取得します。
		final View decorView = window.getDecorView();
		if (decorView == null)
		{
			DebugLog.logDebug(logTag, "checkScreenSubtractionSize: Failed to get a DecorView.");
			return;
		}
		// マルチウィンドウモードの場合は、強制的に0を通知します。
		if (multiWindowMode)
		{
			// In multi-window mode the subtraction size is reported as zero on both axes, whatever
			// the decor view measures.
			DeviceUtil.setScreenSizeSubtractionSize(0, 0);
			return;
		}
		// 幅・高さを取得します。
		final Display defaultDisplay = window.getWindowManager().getDefaultDisplay();
		final WindowManager windowManager = (WindowManager)IbisPaintApplication.getApplication().getSystemService(Context.WINDOW_SERVICE);
		// Prefers the display from the application's window manager and falls back to the window's
		// own default display when that service is unavailable.
		final Display display = (windowManager == null) ? defaultDisplay : windowManager.getDefaultDisplay();
		final Point size = new Point();
		display.getSize(size);
		int x = 0;
		int y = 0;
		// The subtraction is the part of the display not covered by the decor view, clamped at
		// zero per axis; for a 1080x2280 display and a 1080x2160 decor view the result is (0,
		// 120).
		if (decorView.getWidth() < size.x)
		{
			x += size.x - decorView.getWidth();
		}
		if (decorView.getHeight() < size.y)
		{
			y += size.y - decorView.getHeight();
		}
		DeviceUtil.setScreenSizeSubtractionSize(x, y);
	}
	
	/**
	 * ステータスバーの状態をチェックします。
	 */
	protected void checkStatusBarState(Rect insets)
	{
		// インセットがない場合は、何もしません。
		if (insets == null)
		{
			// Without insets the status bar fields keep their previous values.
			DebugLog.logWarning(logTag, "checkStatusBarState: Parameter insets cannot be a null.");
			return;
		}
		// 表示しない設定の場合は、非表示にします。
		if (!statusBarRequested && !multiWindowMode && suppressionFullScreenCount == 0)
		{
			// Only when the app asked to hide the bar, is not in multi-window mode and no
			// suppression is active is the height forced to zero, regardless of the insets.
			statusBarHeight = 0;
			statusBarVisible = false;
		}
		// その他の場合は、表示状態にします。
		else
		{
			// Otherwise the top inset is taken as the bar height, and the bar counts as visible
			// only when that height is positive.
			statusBarHeight = insets.top;
			statusBarVisible = (statusBarHeight > 0);
		}
		// 過去最大の高さにします。
		final int newMaxStatusBarHeight = Math.max(statusBarHeight, maxStatusBarHeight);
		// maxStatusBarHeight only grows: for heights 0, 63 and 0 in turn it becomes 63 and stays
		// 63, and the margin is reapplied only on the growth step.
		if (newMaxStatusBarHeight != maxStatusBarHeight)
		{
			maxStatusBarHeight = newMaxStatusBarHeight;
			// マージンを適用します。
			applyStatusBarMargin();
		}
	}
	
	/**
	 * 子要素用に動的に一意のIDを生成します。
	 * @return ID。
	 */
	@Override
	public int generateChildViewId()
	{
		// Synchronized on this view so that concurrent callers never receive the same id.
		synchronized(this)
		{
			// Pre-increment plus offset: the first three calls return 4097, 4098 and 4099.
			return ++childViewIdCounter + 4096;
		}
	}
	
	/**
	 * ステータスバーの色を取得します。
	 * @return 色。
	 */
	public int getStatusBarColor()
	{
		// M以上の場合のみできます。
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			DebugLog.logWarning(logTag, "getStatusBarColor: The color of the status bar is not supported on this Android version: " + Build.VERSION.SDK_INT);
			// Below Android M the lock is never taken and -1 is returned.
			return -1;
		}
		// 色を取得します。
		try
		{
			// The lock is taken so the read does not interleave with setStatusBarColor or
			// updateSystemUiVisibility running under the same lock.
			stateLock.lock();
			return statusBarColor;
		}
		// ステートロックを解除します。
		finally
		{
			stateLock.unlock();
		}
	}
	
	/**
	 * ステータスバーの高さを取得します。
	 * @return 高さ。
	 */
	public int getStatusBarHeight()
	{
		// ステートロックして実施します。
		try
		{
			stateLock.lock();
			return statusBarHeight;
		}
		// ロック解除します
		finally
		{
			stateLock.unlock();
		}
	}
	
	/**
	 * サーフェスピクセルフォーマットを取得します。
	 */
	protected int getSurfacePixelFormat()
	{
		// A null or empty name gives RGB_888 too, so the format only changes once a GPU name is
		// known.
		if(gpuName == null || gpuName.length() == 0)
		{
			return PixelFormat.RGB_888;
		}
		else if ("Adreno (TM) 320".equals(gpuName) || "Adreno 320".equals(gpuName))
		{
			// Only these two exact GPU name strings get RGBA_8888; every other name falls through
			// to RGB_888.
			return PixelFormat.RGBA_8888;
		}
		return PixelFormat.RGB_888;
	}
	
	/**
	 * 実行エンジンを初期化します。
	 * @param state インスタンスの状態。サスペンドから復帰する場合は、非nullが指定されます。
	 */
	public void initializeEngine(Bundle state)
	{
		// 状態が指定されている場合は、復元します。
		if (state != null)
		{
			// GPU名を復元します。
			gpuName = state.getString("_GlapeView_GpuName", gpuName);
			if (gpuName != null && gpuName.length() > 0)
			{
				// サーフェスのピクセルフォーマットを変更する必要があるか調べます。
				final int newSurfacePixelFormat = getSurfacePixelFormat();
				if (surfacePixelFormat != newSurfacePixelFormat)
				{
					// The flag is set before setFormat, so the surfaceDestroyed that the format
					// change causes reports a recreation rather than a teardown; surfaceCreated
					// and surfaceChanged clear it again.
					recreatingSurface = true;
					getHolder().setFormat(newSurfacePixelFormat);
				}
			}
			// ステータスバー状態を復元します。
			statusBarRequested = state.getBoolean("_GlapeView_StatusRequest", statusBarRequested);
			// This restores the saved maximum height rather than the current one, so the dummy
			// view margin survives recreation even if the bar is now hidden.
			maxStatusBarHeight = state.getInt("_GlapeView_StatusMaxHeight", maxStatusBarHeight);
			// ステータスバーにマージンを適用します。
			applyStatusBarMargin();
		}
		try
		{
			// ネイティブのインスタンスが作成されている場合は、マネージャを設定します。
			if (nativeInstance != 0)
			{
				// クリップボードマネージャなどを設定します。
				setClipboardManagerInstanceNative(nativeInstance, clipboardManagerAdapter.getInstanceAddress());
				setMediaManagerInstanceNative(nativeInstance, mediaManagerAdapter.getInstanceAddress());
				setPermissionManagerInstanceNative(nativeInstance, permissionManager.getInstanceAddress());
				// ネイティブの実装に初期化処理を要求します。
				byte[] stateArray = null;
				if (state != null)
				{
					// Stays null on a first launch, or when the last save produced no native state
					// or failed with an exception.
					stateArray = state.getByteArray("_GlapeView_BinaryState");
				}
				// The engine receives the exact bytes that onSaveStateNative returned in the
				// previous save.
				initializeEngineNative(nativeInstance, stateArray);
			}
			// 警告を出します。
			else
			{
				DebugLog.logWarning(logTag, "initializeEngine: C++ instance has not been created yet.");
			}
		}
		// 例外が出た場合はログを出します。
		catch(NativeException e)
		{
			DebugLog.logErrorThrowable(logTag, "initializeEngine: A native exception occurred.", e);
			catchNativeException(e);
		}
	}
	
	/**
	 * ステータスバーが可視かどうかを取得します。
	 * @return 可視の場合は true。
	 */
	public boolean isStatusBarVisible()
	{
		// ステートロックして実施します。
		try
		{
			stateLock.lock();
			return statusBarVisible;
		}
		// ロック解除します
		finally
		{
			stateLock.unlock();
		}
	}
	
	/**
	 * キーイベントをネイティブに設定するかどうかを取得します。
	 * @param keyCode Android側のキーコード。
	 * @param event キーイベントの情報。
	 * @return 設定する場合は true。
	 */
	protected boolean shouldDispatchKeyToNative(int keyCode, KeyEvent event)
	{
		// ネイティブインスタンスが作成されていない場合は、falseです。
		if (nativeInstance == 0)
		{
			// Without an engine the key goes to the base SurfaceView handling.
			return false;
		}
		// フォーカスを持っていて、戻る以外の場合はネイティブ側に通知しません。
		if (hasFocusOutsideDummyView() && keyCode != KeyEvent.KEYCODE_BACK)
		{
			// While another view holds focus, keys go to that view; the back key is the one
			// exception and still reaches native code.
			return false;
		}
		// ここにきたらtrueです。
		return true;
	}
	
	/**
	 * ネイティブにタッチイベントを通知します。
	 * @param touches タッチの配列。
	 */
	protected void notifyTouchEventToNative(List<Touch> touches)
	{
		// 各タッチ情報を配列で設定します。
		int touchCount = touches.size();
		// Per touch the layout is 2 ints (pointer id, type ordinal), 6 floats (now x, y, pressure,
		// previous x, y, pressure) and 1 long time; for two touches that is int[4], float[12] and
		// long[2], with the second touch's previous x at index 1*6+3 = 9.
		int[] touchParams1 = new int[touchCount * 2];
		float[] touchParams2 = new float[touchCount * 6];
		long[] timeArray = new long[touchCount];
		for (int i = 0; i < touchCount; i++)
		{
			Touch touch = touches.get(i);
			// int 型のタッチパラメータを設定します。
			touchParams1[i * 2 + 0] = touch.getPointerId();
			// The ordinal is sent, so the native side depends on the declaration order of
			// TouchType; reordering its constants changes the values it receives.
			touchParams1[i * 2 + 1] = touch.getType().ordinal();
			// float 型のタッチパラメータを設定します。
			touchParams2[i * 6 + 0] = touch.getNowX();
			touchParams2[i * 6 + 1] = touch.getNowY();
			touchParams2[i * 6 + 2] = touch.getNowPressure();
			touchParams2[i * 6 + 3] = touch.getPreviousX();
			touchParams2[i * 6 + 4] = touch.getPreviousY();
			touchParams2[i * 6 + 5] = touch.getPreviousPressure();
			// long型のタッチパラメータを設定します。
			timeArray[i] = touch.getTime();
		}
		// ネイティブに通知します。
		try
		{
			if (nativeInstance != 0)
			{
				// This also runs for an empty list, as onTouchEvent can call it with zero touches,
				// and then sends zero-length arrays.
				onTouchEventNative(nativeInstance, touchParams1, touchParams2, timeArray);
			}
			// 警告を出します。
			else
			{
				DebugLog.logWarning(logTag, "notifyTouchEventToNative: C++ instance has not been created yet.");
			}
		}
		// 例外が出た場合はログを出します。
		catch(NativeException e)
		{
			DebugLog.logErrorThrowable(logTag, "notifyTouchEventToNative: A native exception occurred.", e);
			catchNativeException(e);
		}
	}
	
	/**
	 * アクティビティが作成されたときのイベントを処理します。
	 * @param activity アクティビティ。
	 * @param savedInstanceState 保存された状態。
	 */
	public void onActivityCreate(GlapeActivity activity, Bundle savedInstanceState)
	{
		// The activity is stored before onCreateNative, so an exception thrown during that call
		// can already be routed to it by catchNativeException.
		this.activity = activity;
		permissionManager.setActivity(activity);
		// The permission manager gets the saved state so it can restore what its
		// onSaveInstanceState wrote.
		permissionManager.onCreate(savedInstanceState);
		mediaManagerAdapter.setActivity(activity);
		// ネイティブのインスタンスが作成されている場合は、C++に通知します。
		try
		{
			if (nativeInstance != 0)
			{
				onCreateNative(nativeInstance);
			}
			// 警告を出します。
			else
			{
				DebugLog.logWarning(logTag, "onActivityCreate: C++ instance has not been created yet.");
			}
		}
		// 例外が出た場合はログを出します。
		catch(NativeException e)
		{
			DebugLog.logErrorThrowable(logTag, "onActivityCreate: A native exception occurred.", e);
			catchNativeException(e);
		}
	}
	
	/**
	 * 当ビューにかかわるアクティビティが破棄されるときのイベントを処理します。
	 * @param isFinish アプリが終了する場合は true。
	 */
	public void onActivityDestroy(boolean isFinish)
	{
		// ループスレッドが存在している場合は、割り込みをかけて停止します。
		if (loopThread != null && loopThread.isAlive())
		{
			// interrupt only asks the loop thread to stop and does not wait for it;
			// onStopLoopThread clears the reference once the thread actually stops.
			loopThread.interrupt();
		}
		// ネイティブのインスタンスが作成されている場合は、C++に通知します。
		try
		{
			if (nativeInstance != 0)
			{
				// Native code hears about the destroy before releaseResources and the adapter
				// shutdown, while those objects still exist.
				onDestroyNative(nativeInstance, isFinish);
			}
			// 警告を出します。
			else
			{
				DebugLog.logWarning(logTag, "onActivityDestroy: C++ instance has not been created yet.");
			}
		}
		// 例外が出た場合はログを出します。
		catch(NativeException e)
		{
			DebugLog.logErrorThrowable(logTag, "onActivityDestroy: A native exception occurred.", e);
			catchNativeException(e);
		}
		// リソースを解放します。
		releaseResources();
		// コンポーネントを終了します。
		webViewAdapter.terminate();
		editTextAdapter.terminate();
		timerAdapter.terminate();
		alertBoxAdapter.terminate();
		clipboardManagerAdapter.terminate();
		mediaManagerAdapter.terminate();
		// The adapters are terminated in reverse dependency order to their creation; none of them
		// is used again by this view after this point.
		permissionManager.terminate();
		// アクティビティを解除します。
		this.activity = null;
	}
	
	/**
	 * メモリ不足の警告が出たときのイベントを処理します。
	 */
	public void onActivityMemoryWarning()
	{
		// アクティビティでエラーが発生した場合は、何もしません。
		if (activity != null && activity.isErrorOccurred())
		{
			// After an activity error the warning is dropped.
			return;
		}
		// ネイティブのインスタンスが作成されている場合は、C++に通知します。
		try
		{
			if (nativeInstance != 0)
			{
				onMemoryWarningNative(nativeInstance);
			}
			// 警告を出します。
			else
			{
				DebugLog.logWarning(logTag, "onActivityMemoryWarning: C++ instance has not been created yet.");
			}
		}
		// 例外が出た場合はログを出します。
		catch(NativeException e)
		{
			DebugLog.logErrorThrowable(logTag, "onActivityMemoryWarning: A native exception occurred.", e);
			catchNativeException(e);
		}
	}
	
	/**
	 * the activity called onMultiWindowModeChanged.
	 * @param isInMultiWindowMode True if in multiwindow mode.
	 */
	public void onActivityMultiWindowModeChanged(boolean isInMultiWindowMode)
	{
		// if error occurred, do nothing.
		if (activity != null && activity.isErrorOccurred())
		{
			// After an activity error neither the suppression counter nor native code is updated.
			return;
		}
		// change the state.
		checkMultiWindowMode(isInMultiWindowMode);
		// Send the event to the C++ side.
		try
		{
			if (nativeInstance != 0)
			{
				// The suppression counter has already been adjusted by checkMultiWindowMode before
				// the engine hears about the mode.
				setMultiWindowModeNative(nativeInstance, isInMultiWindowMode);
			}
			// Output a warning.
			else
			{
				DebugLog.logWarning(logTag, "onActivityMultiWindowModeChanged: C++ instance has not been created yet.");
			}
		}
		// if a native exception occurred, just output log.
		catch(NativeException e)
		{
			DebugLog.logErrorThrowable(logTag, "onActivityMultiWindowModeChanged: A native exception occurred.", e);
			catchNativeException(e);
		}
	}
	
	/**
	 * アクティビティがポーズしたときのイベントを処理します。
	 * @param isMultiWindowMode マルチウィンドウモードの場合は true。
	 * @param isFinishing 終了時の場合は true。
	 */
	public void onActivityPause(boolean isMultiWindowMode, boolean isFinishing)
	{
		// アプリ複製環境でない場合は、サーフェスを作り直している状態を解除します。
		if (!ApplicationUtil.isAppMultiplier())
		{
			// The recreation flag is cleared on pause unless ApplicationUtil.isAppMultiplier() is
			// true, in which case a pending recreation stays flagged for the next
			// surfaceDestroyed.
			recreatingSurface = false;
		}
		// Focus is forgotten and, in the next step, every pressed key including back is cancelled,
		// so native code never sees a key held down across a pause.
		focusedView = null;
		// 現在のキーをキャンセルします。
		cancelCurrentKeys(true, SystemClock.uptimeMillis());
		// マルチウィンドウモードの状態をチェックします。
		checkMultiWindowMode(isMultiWindowMode);
		// ネイティブ側に通知します。
		try
		{
			// ネイティブインスタンスが存在する場合のみ通知します。
			if (nativeInstance != 0)
			{
				// Runs after checkMultiWindowMode, so the suppression counter already matches
				// isMultiWindowMode when the engine is told.
				onPauseNative(nativeInstance, isMultiWindowMode, isFinishing);
			}
			else
			{
				DebugLog.logWarning(logTag, "onActivityPause: C++ instance has not been created yet.");
			}
		}
		// 例外が出た場合は、ロギングだけ行います。
		catch(NativeException e)
		{
			DebugLog.logErrorThrowable(logTag, "onActivityPause: A native exception occurred.", e);
			catchNativeException(e);
		}
		// パーミッションマネージャをポーズします。
		permissionManager.onPause();
	}
	
	/**
	 * アクティビティがレジュームしたときのイベントを処理します。
	 * @param isMultiWindowMode マルチウィンドウモードの場合は true。
	 */
	public void onActivityResume(boolean isMultiWindowMode)
	{
		// Focus is refreshed first so that shouldDispatchKeyToNative sees the current focus for
		// keys arriving after resume.
		updateCurrentFocus();
		// マルチウィンドウモードの状態をチェックします。
		checkMultiWindowMode(isMultiWindowMode);
		// ウィンドウ関連情報を更新します。
		try
		{
			// updateSystemUiVisibility reads the fields guarded by stateLock and does not lock
			// them itself, so the caller holds the lock.
			this.stateLock.lock();
			updateSystemUiVisibility();
		}
		finally
		{
			this.stateLock.unlock();
		}
		// ネイティブ側に通知します。
		try
		{
			// ネイティブインスタンスが存在する場合のみ通知します。
			if (nativeInstance != 0)
			{
				// Called after the window flags were updated, so the engine resumes with the
				// current fullscreen state.
				onResumeNative(nativeInstance, isMultiWindowMode);
			}
			else
			{
				DebugLog.logWarning(logTag, "onActivityResume: C++ instance has not been created yet.");
			}
		}
		// 例外が出た場合は、ロギングだけ行います。
		catch(NativeException e)
		{
			DebugLog.logErrorThrowable(logTag, "onActivityResume: A native exception occurred.", e);
			catchNativeException(e);
		}
		// パーミッションマネージャをリジュームします。
		permissionManager.onResume();
	}
	
	/**
	 * アクティビティのセーブインスタンスステートイベントを処理します。
	 * @param outState アウトステート。
	 * @param isFinish 終了する場合は true。
	 */
	public void onActivitySaveInstanceState(Bundle outState, boolean isFinish)
	{
		// アウトステートがない場合は、処理しません。
		if (outState == null)
		{
			// Without a bundle there is nowhere to put the state, so the native save is not
			// attempted.
			DebugLog.logWarning(logTag, "onActivitySaveInstanceState: Parameter[outState] cannot be a null.");
			return;
		}
		// ネイティブ側に保存させます。
		byte[] stateArray = null;
		try
		{
			if (nativeInstance != 0)
			{
				// isFinish is passed through so the engine can decide how much state to produce;
				// the result may be null.
				stateArray = onSaveStateNative(nativeInstance, isFinish);
			}
			else
			{
				DebugLog.logWarning(logTag, "onActivitySaveInstanceState: C++ instance has not been created yet.");
			}
		}
		catch(NativeException e)
		{
			DebugLog.logErrorThrowable(logTag, "onActivitySaveInstanceState: A native exception occurred.", e);
			catchNativeException(e);
			// On a native exception nothing is written, so the bundle also lacks the GPU name,
			// status bar and permission keys.
			return;
		}
		DebugLog.logDebug(logTag, "onActivitySaveInstanceState: stateArray=" + ((stateArray != null) ? "not null, length=" + stateArray.length : "null"));
		if (stateArray != null)
		{
			// When absent, initializeEngine later passes null to initializeEngineNative.
			outState.putByteArray("_GlapeView_BinaryState", stateArray);
		}
		// GPU名を保存します。
		outState.putString("_GlapeView_GpuName", gpuName);
		// ステータス状態を保存します。
		outState.putBoolean("_GlapeView_StatusRequest", statusBarRequested);
		// The saved height is the historic maximum, matching what initializeEngine restores for
		// the dummy view margin.
		outState.putInt("_GlapeView_StatusMaxHeight", maxStatusBarHeight);
		// パーミッションマネージャの状態を保存します。
		permissionManager.onSaveInstanceState(outState);
	}
	
	/**
	 * アクティビティがスタートしたときのイベントを処理します。
	 * @param isMultiWindowMode マルチウィンドウモードの場合は true。
	 */
	public void onActivityStart(boolean isMultiWindowMode)
	{
		// マルチウィンドウモードの状態をチェックします。
		checkMultiWindowMode(isMultiWindowMode);
		// ウィンドウ関連情報を更新します。
		try
		{
			// updateSystemUiVisibility is called with the lock held, as in onActivityResume.
			this.stateLock.lock();
			updateSystemUiVisibility();
		}
		finally
		{
			this.stateLock.unlock();
		}
		// ネイティブ側に通知します。
		try
		{
			// ネイティブインスタンスが存在する場合のみ通知します。
			if (nativeInstance != 0)
			{
				// Called after the window flags were updated, so the engine starts with the
				// current fullscreen state.
				onStartNative(nativeInstance, isMultiWindowMode);
			}
			else
			{
				DebugLog.logWarning(logTag, "onActivityStart: C++ instance has not been created yet.");
			}
		}
		// 例外が出た場合は、ロギングだけ行います。
		catch(NativeException e)
		{
			DebugLog.logErrorThrowable(logTag, "onActivityStart: A native exception occurred.", e);
			catchNativeException(e);
		}
	}
	
	/**
	 * アクティビティがストップしたときのイベントを処理します。
	 * @param isMultiWindowMode マルチウィンドウモードの場合は true。
	 * @param isFinishing 終了時の場合は true。
	 */
	public void onActivityStop(boolean isMultiWindowMode, boolean isFinishing)
	{
		// Focus is forgotten on stop; unlike pause, pressed keys are not cancelled here.
		focusedView = null;
		// マルチウィンドウモードの状態をチェックします。
		checkMultiWindowMode(isMultiWindowMode);
		// ネイティブ側に通知します。
		try
		{
			// ネイティブインスタンスが存在する場合のみ通知します。
			if (nativeInstance != 0)
			{
				// Runs after checkMultiWindowMode, so the suppression counter already matches
				// isMultiWindowMode.
				onStopNative(nativeInstance, isMultiWindowMode, isFinishing);
			}
			else
			{
				DebugLog.logWarning(logTag, "onActivityStop: C++ instance has not been created yet.");
			}
		}
		// 例外が出た場合は、ロギングだけ行います。
		catch(NativeException e)
		{
			DebugLog.logErrorThrowable(logTag, "onActivityStop: A native exception occurred.", e);
			catchNativeException(e);
		}
	}
	
	/**
	 * ウィンドウインセットを適用します。
	 * @param insets インセット。
	 * @return インセット。
	 */
	@Override
	public WindowInsets onApplyWindowInsets(WindowInsets insets)
	{
		// 基本クラスの処理を実施します。
		int apiLevel = Build.VERSION.SDK_INT;
		// The base class processes the insets first and its result is the one both read and
		// returned.
		WindowInsets result = super.onApplyWindowInsets(insets);
		// インセット情報を更新します。
		Rect windowRect = new Rect(result.getSystemWindowInsetLeft(), result.getSystemWindowInsetTop(), result.getSystemWindowInsetRight(), result.getSystemWindowInsetBottom());
		// The cutout state is updated before changeWindowInsets, because that method merges
		// displayCutOutSafeArea into the insets it sends.
		if (apiLevel >= Build.VERSION_CODES.P)
		{
			updateDisplayCutOutState(result.getDisplayCutout());
		}
		// The raw system window insets go in, and changeWindowInsets derives the values for native
		// code from them.
		changeWindowInsets(windowRect);
		return result;
	}
	
	/**
	 * ウィンドウアタッチから離脱する前のイベントを処理します。
	 */
	@Override
	protected void onDetachedFromWindow()
	{
		// すべてのアラートボックスをキャンセルします。
		alertBoxAdapter.cancelAll();
		// 基本クラスの処理を実施します。
		super.onDetachedFromWindow();
	}
	
	/**
	 * アクティビティのディスパッチキーイベントを処理します。
	 * @param event キーイベント。
	 */
	public void onDispatchKeyEvent(KeyEvent event)
	{
		// Focus is compared before and after the update; a change from no focus or the dummy view
		// to another view means later key releases will go to that view.
		boolean lastIsFocused = hasFocusOutsideDummyView();
		updateCurrentFocus();
		if (!lastIsFocused && hasFocusOutsideDummyView())
		{
			// The keys already sent to native code are cancelled, because their release would
			// otherwise never reach it; back is kept, since it is still dispatched to native code.
			cancelCurrentKeys(false, event.getEventTime());
		}
	}
	
	/**
	 * キー押下を処理します。
	 * @param keyCode キーコード。
	 * @param event イベント。
	 * @return システムで消費するキーの場合は true。
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// キーイベントをネイティブに設定する場合は、そうします。
		if (shouldDispatchKeyToNative(keyCode, event))
		{
			// キーをネイティブ側のコードに変換します。
			int nativeKeyCode = toNativeKeyCode(keyCode, event);
			// The native code is recorded so that onKeyUp removes the same value and
			// cancelCurrentKeys can release the key if focus moves away.
			pressedKeys.add(nativeKeyCode);
			// 現在の経過時間を通知します。
			try
			{
				// The event time is forwarded, and the native parameter is a double, so the long
				// millisecond value is widened.
				onKeyDownEventNative(nativeInstance, nativeKeyCode, event.getEventTime());
			}
			// 例外が出た場合は、ロギングだけ行います。
			catch(NativeException e)
			{
				DebugLog.logErrorThrowable(logTag, "onKeyDown: A native exception occurred.", e);
				catchNativeException(e);
			}
			// システムで消費するキーかどうかを返します。
			return isSystemConsumedKey(nativeKeyCode, event);
		}
		// 基本クラスの処理に渡します。
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * キーが長押しされたときを処理します。
	 * @param keyCode キーコード。
	 * @param event イベント。
	 * @return システムで消費するキーの場合は true。
	 */
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event)
	{
		// キーイベントをネイティブに設定する場合は、そうします。
		if (shouldDispatchKeyToNative(keyCode, event))
		{
			// キーをネイティブ側のコードに変換します。
			int nativeKeyCode = toNativeKeyCode(keyCode, event);
			// A long press also registers the key as pressed; adding to the set twice has no
			// effect.
			pressedKeys.add(nativeKeyCode);
			// 現在の経過時間を通知します。
			try
			{
				onKeyLongPressEventNative(nativeInstance, nativeKeyCode, event.getEventTime());
			}
			// 例外が出た場合は、ロギングだけ行います。
			catch(NativeException e)
			{
				DebugLog.logErrorThrowable(logTag, "onKeyLongPress: A native exception occurred.", e);
				catchNativeException(e);
			}
			// システムで消費するキーかどうかを返します。
			return isSystemConsumedKey(nativeKeyCode, event);
		}
		// 基本クラスの処理に渡します。
		return super.onKeyLongPress(keyCode, event);
	}
	
	/**
	 * 複数回キーが押されたときを処理します。
	 * @param keyCode キーコード。
	 * @param count 回数。
	 * @param event イベント。
	 * @return システムで消費するキーの場合は true。
	 */
	@Override
	public boolean onKeyMultiple(int keyCode, int count, KeyEvent event)
	{
		// キーイベントをネイティブに設定する場合は、そうします。
		if (shouldDispatchKeyToNative(keyCode, event))
		{
			// キーをネイティブ側のコードに変換します。
			int nativeKeyCode = toNativeKeyCode(keyCode, event);
			// The repeat count is forwarded unchanged alongside the converted key code.
			pressedKeys.add(nativeKeyCode);
			// 現在の経過時間を通知します。
			try
			{
				onKeyMultipleEventNative(nativeInstance, nativeKeyCode, count, event.getEventTime());
			}
			// 例外が出た場合は、ロギングだけ行います。
			catch(NativeException e)
			{
				DebugLog.logErrorThrowable(logTag, "onKeyDown: A native exception occurred.", e);
				catchNativeException(e);
			}
			// システムで消費するキーかどうかを返します。
			return isSystemConsumedKey(nativeKeyCode, event);
		}
		// 基本クラスの処理に渡します。
		return super.onKeyMultiple(keyCode, count, event);
	}
	
	/**
	 * キー解放を処理します。
	 * @param keyCode キーコード。
	 * @param event イベント。
	 * @return システムで消費するキーの場合は true。
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// ネイティブ側でキーイベントを処理する場合は、そうします。
		if (shouldDispatchKeyToNative(keyCode, event))
		{
			// キーをネイティブ側のコードに変換します。
			int nativeKeyCode = toNativeKeyCode(keyCode, event);
			// Removal uses the converted code; for example, 'a' and 'A' both convert to KEYCODE_A,
			// so a release reported with a different shift state still matches.
			pressedKeys.remove(nativeKeyCode);
			// 現在の経過時間を通知します。
			try
			{
				// A release the system marked as canceled is forwarded as canceled.
				onKeyUpEventNative(nativeInstance, nativeKeyCode, event.isCanceled(), event.getEventTime());
			}
			// 例外が出た場合は、ロギングだけ行います。
			catch(NativeException e)
			{
				DebugLog.logErrorThrowable(logTag, "onKeyUp: A native exception occurred.", e);
				catchNativeException(e);
			}
			// システムで消費するキーかどうかを返します。
			return isSystemConsumedKey(nativeKeyCode, event);
		}
		// 基本クラスの処理に渡します。
		return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * レイアウトが確定されたときのイベントを処理します。
	 * @param changed 変化があった場合は true。
	 * @param left 左位置。
	 * @param top 上位置。
	 * @param right 右位置。
	 * @param bottom 下位置。
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		// 基本クラスの処理を実行します。
		super.onLayout(changed, left, top, right, bottom);
		// ログを出します。
		final String text = "onLayout(%b, %d, %d, %d, %d)";
		// Layout is only logged here; the size is handled below.
		DebugLog.logDebug(logTag, String.format(Locale.ENGLISH, text, changed, left, top, right, bottom));
		// 前回のサイズと異なる場合は、サイズ情報の変更を通知します。
		if (changed)
		{
			// Size changes are forwarded only when the layout changed and the new size differs
			// from the stored one; changeViewSize checks again on its own.
			if (viewWidth != right - left || viewHeight != bottom - top)
			{
				changeViewSize(right - left, bottom - top);
			}
		}
	}
	
	/**
	 * ビューのレイアウトが変更されたときのイベントを処理します。
	 * @param v ビュー。
	 * @param left 左位置。
	 * @param top 上位置。
	 * @param right 右位置。
	 * @param bottom 下位置。
	 * @param oldLeft 旧左位置。
	 * @param oldTop 旧上位置。
	 * @param oldRight 旧右位置。
	 * @param oldBottom 旧下位置。
	 */
	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
	{
        // サイズが変化した場合は、スクリーンサブトラッションサイズを変更します。
		if (oldRight - oldLeft != right - left || oldBottom - oldTop != bottom - top)
		{
			// Registered on the root view by setRootView; only size changes count, so a view that
			// just moves does not trigger a recomputation.
			checkScreenSubtractionSize();
		}
	}
	
	/**
	 * ビューのサイズが決まったときのイベントを処理します。
	 * @param widthMeasureSpec 幅。
	 * @param heightMeasureSpec 高さ。
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Measurement is left to SurfaceView, and the requested sizes are only logged.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int width = View.MeasureSpec.getSize(widthMeasureSpec);
		final int height = View.MeasureSpec.getSize(heightMeasureSpec);
		DebugLog.logDebug(logTag, String.format(Locale.ENGLISH, "onMeasure(%d, %d)", width, height));
	}
	
	/**
	 * サイズが変更されたときのイベントを処理します。
	 * @param width 幅。
	 * @param height 高さ。
	 * @param oldWidth 旧幅。
	 * @param oldHeight 旧高さ。
	 */
	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
	{
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		DebugLog.logDebug(logTag, String.format(Locale.ENGLISH, "onSizeChanged(%d, %d, %d, %d)", width, height, oldWidth, oldHeight));
		// Both this path and onLayout reach changeViewSize, which ignores a size it already
		// stored.
		changeViewSize(width, height);
	}
	
	/**
	 * ループスレッドを開始したときのイベントを処理します。
	 */
	public void onStartLoopThread()
	{
		// The calling thread is recorded, so this must be called from the loop thread itself for
		// onActivityDestroy to interrupt the right one.
		loopThread = Thread.currentThread();
		DebugLog.logDebug(logTag, "onStartLoopThread: loopThread=" + loopThread);
	}
	
	/**
	 * ループスレッドを停止したときのイベントを処理します。
	 */
	public void onStopLoopThread()
	{
		DebugLog.logDebug(logTag, "onStopLoopThread");
		// Clearing the reference keeps onActivityDestroy from interrupting a thread that has
		// already finished its loop.
		loopThread = null;
	}
	
	/**
	 * タッチイベントを処理します。
	 * @param event タッチイベント。
	 * @return 処理した場合、true。
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// アクティビティでエラーが発生した場合は、何もしません。
		if (activity != null && activity.isErrorOccurred())
		{
			// After an error the event is still reported as handled, but nothing reaches native
			// code.
			return true;
		}
		// 事前にフックします。
		onPreTouchEvent(event);
		// タッチ数を取得します。
		int eventTouchCount = event.getPointerCount();
		// The masked action and action index together identify which pointer went down or up for
		// POINTER_DOWN and POINTER_UP.
		int action = event.getActionMasked();
		int actionIndex = event.getActionIndex();
		// タッチを作成して配列に格納します。
		List<Touch> touches = new ArrayList(eventTouchCount);
		// 初めてのタッチの場合は、一度すべてキャンセルされたことにします。
		if (action == MotionEvent.ACTION_DOWN && activeTouches.size() > 0)
		{
			// すべてのタッチをキャンセルされたことにして通知します。
			int activeCount = activeTouches.size();
			// A fresh ACTION_DOWN while touches remain means the earlier ones never ended; they
			// are sent as Cancelled in a separate native call before the new gesture begins.
			List<Touch> cancelledTouches = new ArrayList(activeCount);
			for (int i = 0, ni = activeCount; i < ni; i++)
			{
				// タッチを取得します。
				Touch touch = activeTouches.valueAt(i);
				// キャンセルされたことにします。
				touch.setType(TouchType.Cancelled);
				// The stored Touch objects themselves are retyped, which is safe because the map
				// is cleared right after.
				cancelledTouches.add(touch);
			}
			notifyTouchEventToNative(cancelledTouches);
			// From here on, only pointers from the current event can be active.
			activeTouches.clear();
		}
		// タッチ情報をすべて回ります。
		for (int i = 0, ni = eventTouchCount; i < ni; i++)
		{
			int pointerId = event.getPointerId(i);
			// ACTION_DOWN または ACTION_POINTER_DOWN の場合は、新しいタッチの開始です。
			if (action == MotionEvent.ACTION_DOWN || (action == MotionEvent.ACTION_POINTER_DOWN && i == actionIndex))
			{
				// For ACTION_DOWN every pointer in the event starts a touch; for
				// ACTION_POINTER_DOWN only the pointer at actionIndex does, and the others fall
				// into the update branch.
				Touch touch = new Touch();
				touch.setPointerId(pointerId);
				touch.setType(TouchType.Began);
				touch.setNowX(event.getX(i));
				touch.setNowY(event.getY(i));
				touch.setNowPressure(event.getPressure(i));
				touch.setTime(event.getEventTime());
				// A new touch has previous equal to now, so its first movement delta is zero.
				touch.copyNowToPrevious();
				// 消費していない場合のみ通知します。
				if (!isTouchConsumed(touch, event, i, false))
				{
					// A consumed touch is not sent, but it is still stored as active below, so its
					// later moves and end are found and checked again.
					touches.add(touch);
				}
				// アクティブなタッチとして追加します。
				activeTouches.put(pointerId, touch);
			}
			// その他の場合は、既存のタッチの更新です。
			else {
				// タッチを取得します。
				Touch lastTouch = activeTouches.get(pointerId);
				if (lastTouch == null)
				{
					// A pointer with no active entry is skipped; the warning reports the index
					// within the event, not the pointer id.
					DebugLog.logWarning(logTag, String.format(Locale.ENGLISH, "onTouchEvent: touch[%d] is unknown.", i));
					continue;
				}
				// 現在のタッチ情報をコピーして、処理しやすいようにします。
				Touch touch = new Touch(lastTouch);
				// 位置が変わらず筆圧だけが変わった場合は、通知を抑制します。
				boolean ignore = false;
				// ACTION_UP または ACTION_POINTER_UP の場合は、終了です。
				if (action == MotionEvent.ACTION_UP || (action == MotionEvent.ACTION_POINTER_UP && i == actionIndex))
				{
					// The ending touch is removed from the map but still reported, carrying the
					// final position set below.
					touch.setType(TouchType.Ended);
					activeTouches.remove(pointerId);
				}
				// ACTION_CANCEL の場合は、キャンセルです。
				else if (action == MotionEvent.ACTION_CANCEL)
				{
					// ACTION_CANCEL cancels every pointer in the event, because the condition does
					// not depend on the index.
					touch.setType(TouchType.Cancelled);
					activeTouches.remove(pointerId);
				}
				// その他の場合は、既存のデータの更新です。
				else if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_POINTER_UP)
				{
					// Other pointers in POINTER_DOWN or POINTER_UP events are treated like moves;
					// if position and pressure are unchanged the pointer is skipped, and if only
					// pressure changed the state is updated but not reported.
					if (touch.getNowX() == event.getX(i) && touch.getNowY() == event.getY(i))
					{
						// 何も変っていない場合は、このタッチを飛ばします。
						if (touch.getNowPressure() == event.getPressure(i))
						{
							// Nothing changed, so the stored touch stays as it was and nothing is
							// sent.
							continue;
						}
						// Pressure alone changed: the stored touch still takes the new pressure,
						// so the next reported move carries it as previous.
						ignore = true;
					}
					// タッチ状態を更新します。
					touch.setType(TouchType.Moved);
					// The copy is stored before its now values are updated, so the map ends up
					// holding the new position and pressure set below.
					activeTouches.put(pointerId, touch);
				}
				// 移動させます。
				touch.copyNowToPrevious();
				touch.setNowX(event.getX(i));
				touch.setNowY(event.getY(i));
				touch.setNowPressure(event.getPressure(i));
				touch.setTime(event.getEventTime());
				// Touches skipped or suppressed above are absent from the list, which may end up
				// empty and is then sent as empty arrays.
				if (!isTouchConsumed(touch, event, i, false) && !ignore)
				{
					touches.add(touch);
				}
			}
		}
		// ネイティブに通知します。
		notifyTouchEventToNative(touches);
		// タッチイベントを処理したことにします。
		return true;
	}
	
	/**
	 * ビューサイズを変更します。
	 * @param width 幅。
	 * @param height 高さ。
	 */
	protected void changeViewSize(int width, int height)
	{
		// サイズが変化したか判定します。
		if (this.viewWidth == width && this.viewHeight == height)
		{
            // A repeated size does nothing, which lets onLayout and onSizeChanged both call this
            // method.
            return;
        }
		// スクリーンサプトラクションサイズを設定します。
		checkScreenSubtractionSize();
		// アプリケーションに通知します。
		try
		{
			// ネイティブインスタンスが存在する場合のみ通知します。
			if (nativeInstance != 0)
			{
				// The rectangle always starts at 0,0, and the pixel size is passed to the native
				// side as floats.
				setViewRectangleNative(nativeInstance, 0, 0, width, height);
			}
			else
			{
				DebugLog.logWarning(logTag, "onChangeViewSize: C++ instance has not been created yet.");
			}
		}
		// 例外が出た場合は、ロギングだけ行います。
		catch(NativeException e)
		{
			DebugLog.logErrorThrowable(logTag, "onChangeViewSize: A native exception occurred.", e);
			catchNativeException(e);
			// On failure the size is not stored, so the next call with the same size retries
			// instead of being ignored.
			return;
		}
		// ビューサイズの変更をテキストボックスに通知します。
		editTextAdapter.onViewSizeChanged();
		// サイズを保存します。
		this.viewWidth = width;
		// The size is stored only after native code accepted it; updateSystemUiVisibility below
		// reads it.
		this.viewHeight = height;
        // 画面づくり変更エリアがある場合は、システムUIの表示設定を更新します。
        if (DeviceUtil.hasAndroidOreoCutOut())
        {
			// On cutout devices the fullscreen decision depends on viewWidth <= viewHeight, so a
			// rotation must refresh the window flags.
			updateSystemUiVisibility();
        }
	}
	
	/**
	 * ウィンドウインセットを変更します。
	 * @param insets インセット。
	 */
	protected void changeWindowInsets(Rect insets)
	{
		// インセットがない場合は、何もしません。
		if (insets == null)
		{
			// Without insets nothing is recomputed and lastWindowInsets keeps its previous value.
			DebugLog.logWarning(logTag, "onChangeWindowInsets: Parameter insets cannot be a null.");
			return;
		}
		// インセットをコピーします。
		final Rect insetsCopy = new Rect(insets);
		// ステートロックして実施します。
		try
		{
			// The status bar fields and the cutout area are read and written under the lock so
			// they stay consistent with the UI update paths.
			stateLock.lock();
			// ステータスバー状態を更新します。
			checkStatusBarState(insets);
			// ウィンドウインセットを修正します。
			if (!statusBarRequested && suppressionFullScreenCount > 0 && !DeviceUtil.isChromebook() &&
					(!DeviceUtil.hasAndroidOreoCutOut() || viewWidth > viewHeight) && displayCutOutSafeArea.top == 0 && !multiWindowMode)
            {
                // The top inset is dropped only when all of these hold: the bar is not requested,
                // suppression is active, the device is not a Chromebook, there is no Oreo cutout
                // or the view is landscape, there is no top cutout, and the mode is not
                // multi-window.
                insetsCopy.top = 0;
            }
            // Each side becomes at least the cutout safe inset; for example, a top inset of 0 with
            // a top cutout of 80 gives 80.
            insetsCopy.top = Math.max(insetsCopy.top, displayCutOutSafeArea.top);
            insetsCopy.left = Math.max(insetsCopy.left, displayCutOutSafeArea.left);
            insetsCopy.right = Math.max(insetsCopy.right, displayCutOutSafeArea.right);
            insetsCopy.bottom = Math.max(insetsCopy.bottom, displayCutOutSafeArea.bottom);
        }
		// ロック解除します。
		finally
		{
            stateLock.unlock();
		}
		// アプリケーションに通知します。
		try
		{
			// ネイティブインスタンスが存在する場合のみ通知します。
			if (nativeInstance != 0)
			{
                // The argument order is top, left, right, bottom, and the bottom value is the
                // cutout safe bottom, not insetsCopy.bottom.
                setWindowInsetsNative(nativeInstance, insetsCopy.top, insetsCopy.left, insetsCopy.right, displayCutOutSafeArea.bottom);
			}
			// 警告を出します。
			else
			{
				DebugLog.logWarning(logTag, "onChangeWindowInsets: C++ instance has not been created yet.");
			}
		}
		// 例外が出た場合は、ロギングだけ行います。
		catch(NativeException e)
		{
			DebugLog.logErrorThrowable(logTag, "onChangeWindowInsets: A native exception occurred.", e);
			catchNativeException(e);
			// On failure neither the edit text adapter nor lastWindowInsets is updated.
			return;
		}
		// 画面づくり変更エリアなどをテキストボックスに通知します。
		editTextAdapter.setDisplayCutOutSafeAreaRect(displayCutOutSafeArea);
        // The edit text adapter gets the same adjusted insets that native code received.
        editTextAdapter.setWindowInsets(insetsCopy);
		// ウィンドウインセットを保存します。
		lastWindowInsets = new Rect(insets);
	}
	
	/**
	 * システムUIの表示設定を変更します。
	 */
	protected void updateSystemUiVisibility()
	{
		// ウィンドウがない場合は、何もしません。
		if (window == null)
		{
			// Nothing changes before setWindow, and lastWindowInsets is not rechecked either.
			DebugLog.logWarning(logTag, "requestSystemUiVisibility: Window is not set.");
			return;
		}
		// システムUIの可視性を変更します。
		int currentFlags = window.getAttributes().flags;
		// FLAG_FULLSCREEN is cleared if any of these holds: the bar is requested, suppression is
		// active, the device is a Chromebook, a cutout device is in portrait or square, or there
		// is a top cutout; otherwise it is set. The current flags are checked first so an
		// unchanged flag is not written again.
		if (statusBarRequested || suppressionFullScreenCount > 0 || DeviceUtil.isChromebook() ||
				(DeviceUtil.hasAndroidOreoCutOut() && viewWidth <= viewHeight) || displayCutOutSafeArea.top > 0)
		{
			if ((currentFlags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0)
			{
				window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}
		else
		{
			if ((currentFlags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0)
			{
				window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}
		int uiFlags = getSystemUiVisibility();
		// LAYOUT_FULLSCREEN is always set, so the view lays out under the status bar and the top
		// inset reports the bar height.
		if ((uiFlags & SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) == 0)
		{
			uiFlags |= SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		}
		// From Android M the bar background is drawn by the system and set transparent, so
		// statusBarColor only chooses the light status bar flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// update the status bar color.
			if ((currentFlags & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) == 0)
			{
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			}
			window.setStatusBarColor(0);
			// Only a color of exactly 0 sets the light status bar flag; every other value,
			// including the default -1, clears it.
			if (statusBarColor == 0) {
				if ((uiFlags & SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) == 0) {
					uiFlags = uiFlags | SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
				}
			}
			else {
				if ((uiFlags & SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0) {
					uiFlags = uiFlags & ~SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
				}
			}
		}
		// All the flag changes above are applied in a single setSystemUiVisibility call.
		setSystemUiVisibility(uiFlags);
		if (lastWindowInsets != null)
		{
			// The status bar height is re-evaluated from the last insets, because the request or
			// the suppression count may have changed; this can grow maxStatusBarHeight and reapply
			// the margin.
			checkStatusBarState(lastWindowInsets);
		}
	}
	
	/**
	 * 画面サイズを設定します。
	 * @param width 幅。
	 * @param height 高さ。
	 * @param density DPIの密度。
	 */
	public void setDisplaySize(int width, int height, float density)
	{
		try
		{
			// ネイティブインスタンスが存在する場合のみ通知します。
			if (nativeInstance != 0)
			{
				// Called from surfaceChanged with the surface size, so the engine gets the
				// drawable size in pixels together with the display density.
				setDisplaySizeNative(nativeInstance, width, height, density);
			}
			// 警告を出します。
			else
			{
				DebugLog.logWarning(logTag, "setDisplaySize: C++ instance has not been created yet.");
			}
		}
		// 例外が出た場合は、ロギングだけ行います。
		catch(NativeException e)
		{
			DebugLog.logErrorThrowable(logTag, "setDisplaySize: A native exception occurred.", e);
			catchNativeException(e);
		}
	}
	
	/**
	 * 描画スケールを設定します。
	 * @param newDrawScale 新しい描画スケール。
	 */
	public void setDrawScale(final float newDrawScale)
	{
		// アクティビティでエラーが発生した場合は、何もしません。
		if (activity != null && activity.isErrorOccurred())
		{
			// After an activity error a scale change is dropped.
			return;
		}
		// アプリケーションに通知します。
		try
		{
			// ネイティブインスタンスが存在する場合のみ通知します。
			if (nativeInstance != 0)
			{
				// The scale is passed through to the engine unchanged.
				setDrawScaleNative(nativeInstance, newDrawScale);
			}
			// 警告を出します。
			else
			{
				DebugLog.logWarning(logTag, "setDrawScale: C++ instance has not been created yet.");
			}
		}
		// 例外が出た場合は、ロギングだけ行います。
		catch(NativeException e)
		{
			DebugLog.logErrorThrowable(logTag, "setDrawScale: A native exception occurred.", e);
			catchNativeException(e);
		}
	}
	
	/**
	 * IME制御ダミービューを設定します。
	 * @param view フォーカスダミービュー。
	 */
	public void setFocusDummyView(View view)
	{
		// 以前と同じ場合は、何もしません。
		if (focusDummyView == view)
		{
			// Setting the same view again does nothing.
			return;
		}
		// 設定します。
		focusDummyView = view;
		// The adapter gets the new dummy view before focus is re-read, so hasFocusOutsideDummyView
		// compares against the new view.
		editTextAdapter.setFocusDummyView(view);
		updateCurrentFocus();
	}
	
	/**
	 * GPU名を設定します。
	 * @param newGpuName GPU名。
	 */
	public void setGpuName(String newGpuName)
	{
		// 以前と同じ場合は、何もしません。
		if ((gpuName == null && newGpuName == null) || (gpuName != null && gpuName.equals(newGpuName)))
		{
			// Equal names, or both null, are a no-op.
			return;
		}
		gpuName = newGpuName;
		// サーフェスのピクセルフォーマットを変更する必要があるか調べます。
		final int newPixelFormat = getSurfacePixelFormat();
		if (surfacePixelFormat == newPixelFormat)
		{
			// A new name that maps to the same format needs no surface recreation.
			return;
		}
		// サーフェスを作り直します。
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				// The format is checked again when the runnable runs, because a posted runnable
				// may run after surfaceChanged has already stored a new format.
				if (surfacePixelFormat != newPixelFormat)
				{
					recreatingSurface = true;
					getHolder().setFormat(newPixelFormat);
				}
			}
		};
		// setFormat runs on the UI thread, directly when already there and posted otherwise.
		if (ApplicationUtil.isUIThread())
		{
			runnable.run();
		}
		else
		{
			post(runnable);
		}
	}
	
	/**
	 * レイアウトの変更を監視するルートビューを取得します。
	 */
	private View rootView;
	
	/**
	 * ルートビューを設定します。
	 * @param view ビュー。
	 */
	public void setRootView(View view)
	{
		// 同じ場合は、なにもしません。
		if (rootView == view)
		{
			return;
		}
		// 旧リスナーを解除します。
		if (rootView != null)
		{
			// The listener is removed from whichever view it was added to, which may be an
			// ancestor found by the walk below.
			rootView.removeOnLayoutChangeListener(this);
		}
		// ビューを取得します。
		rootView = view;
		if (rootView != null)
		{
			// コンテントビューを回ります。
			View contentView = view;
			// The walk climbs through ViewGroup parents looking for android.R.id.content; if it is
			// found the listener goes there, and otherwise it goes on the given view.
			while (contentView.getParent() != null && contentView.getParent() instanceof ViewGroup)
			{
				contentView = (ViewGroup)contentView.getParent();
				if (contentView.getId() == android.R.id.content)
				{
					DebugLog.logDebug(logTag, "setRootView: Found content view.");
					rootView = contentView;
					break;
				}
			}
			// リスナーを追加します。
			rootView.addOnLayoutChangeListener(this);
		}
	}
	
	/**
	 * ステータスバーの色を設定します。
	 * @param newStatusBarColor 新しいステータスバーの色。
	 */
	public void setStatusBarColor(final int newStatusBarColor)
	{
		// M以上の場合のみできます。
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			DebugLog.logWarning(logTag, "setStatusBarColor: The color of the status bar is not supported on this Android version: " + Build.VERSION.SDK_INT);
			return;
		}
		// 変更します。
		try
		{
			stateLock.lock();
			// The color is stored under the lock, and then the window flags are refreshed.
			statusBarColor = newStatusBarColor;
		}
		// ロック解除します。
		finally
		{
			stateLock.unlock();
		}
		// ステータスバーの表示状態を更新します。
        Runnable changeStateRunnable = new Runnable()
        {
            public void run() {
                try
                {
                    // システムUIの表示設定を更新します。
                    stateLock.lock();
                    updateSystemUiVisibility();
                }
                finally
                {
                    stateLock.unlock();
                }
            }
        };
        // The refresh runs immediately on the UI thread; from any other thread it is queued
        // through runOnUIThread.
        if (ApplicationUtil.isUIThread())
        {
            changeStateRunnable.run();
        }
        else
        {
            // runOnUIThread queues the refresh with View.post, so it runs later.
            runOnUIThread(changeStateRunnable);
        }
	}
	
	/**
	 * ステータスバーの可視状態を設定します。
	 * @param newStatusBarVisible ステータスバーの可視フラグ。
	 */
	public void setStatusBarVisible(final boolean newStatusBarVisible)
	{
		// 変更します。
		try
		{
			stateLock.lock();
			// Only the request is stored; statusBarVisible and the height change when
			// checkStatusBarState runs during the refresh.
			statusBarRequested = newStatusBarVisible;
		}
		// ロック解除します。
		finally
		{
			stateLock.unlock();
		}
		// ステータスバーの表示状態を更新します。
        Runnable changeStateRunnable = new Runnable()
        {
            public void run() {
                try
                {
                    // システムUIの表示設定を更新します。
                    stateLock.lock();
                    updateSystemUiVisibility();
                }
                finally
                {
                    stateLock.unlock();
                }
            }
        };
        // As in setStatusBarColor, the refresh runs now on the UI thread and is queued otherwise.
        if (ApplicationUtil.isUIThread())
        {
            changeStateRunnable.run();
        }
        else
        {
            runOnUIThread(changeStateRunnable);
        }
	}
	
	/**
	 * フレームレイアウトを設定します。
	 * @param frameLayout 設定するフレームレイアウト。
	 */
	public void setViewFrameLayout(FrameLayout frameLayout)
	{
		// 以前と同じ場合は、何もしません。
		if (viewFrameLayout == frameLayout)
		{
			return;
		}
		// フレームレイアウトを設定します。
		viewFrameLayout = frameLayout;
		// The web view and edit text adapters place their views in this frame.
		webViewAdapter.setViewFrameLayout(frameLayout);
		editTextAdapter.setViewFrameLayout(frameLayout);
	}
	
	/**
	 * ウィンドウを設定します。
	 * @param window ウィンドウ。
	 */
	public void setWindow(Window window)
	{
		// 同じ場合は、なにもしません。
		if (this.window == window)
        {
            return;
        }
		// ウィンドウを設定します。
		this.window = window;
		if (this.window != null)
		{
            // Android 9(SDK 28)以上の場合は、LayoutInDisplayCutoutModeをSHORT_EDGESにします。
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            {
				WindowManager.LayoutParams layoutParams = window.getAttributes();
                // From Android P, SHORT_EDGES lets the window extend into cutouts on the short
                // edges, which is why the cutout safe area is merged into the insets elsewhere.
                DisplayCutoutUtil.setLayoutInDisplayCutoutMode(layoutParams, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
				// The modified attributes are written back with setAttributes so the window
				// applies the new mode.
				this.window.setAttributes(layoutParams);
            }
            try
            {
                stateLock.lock();
                // The flags are refreshed under the lock as soon as a window is available.
                updateSystemUiVisibility();
            }
            finally
            {
                stateLock.unlock();
            }
        }
	}
	
	/**
	 * サーフェスが変更されたときのイベントを処理します。
	 * @param holder サーフェスホルダー。
	 * @param format フォーマット。
	 * @param width 幅。
	 * @param height 高さ。
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		// ログを出します。
		DebugLog.logDebug(logTag, String.format(Locale.ENGLISH, "surfaceChanged: format:%d width:%d height:%d", format, width, height));
		// サーフェスを作り直している状態を解除します。
		recreatingSurface = false;
		// サーフェスのサイズを保存します。
		surfaceWidth = width;
		surfaceHeight = height;
		// The reported format is stored, so later comparisons in setGpuName and initializeEngine
		// use the surface's actual format.
		surfacePixelFormat = format;
		// The surface size, not the view size, is what native code receives here, paired with the
		// current display density.
		setDisplaySize(surfaceWidth, surfaceHeight, getResources().getDisplayMetrics().density);
	}
	
	/**
	 * サーフェスが生成されたときのイベントを処理します。
	 * @param holder サーフェスホルダー。
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		// ログを出します。
		DebugLog.logDebug(logTag, "surfaceCreated");
		// サーフェスを作り直している状態を解除します。
		recreatingSurface = false;
		// アプリケーションに通知します。
		try
		{
			// ネイティブインスタンスが存在する場合のみ通知します。
			if (nativeInstance != 0)
			{
				// The recreation flag is cleared before this call, and the Surface object is
				// handed to the engine.
				onCreateSurfaceNative(nativeInstance, holder.getSurface());
			}
			// 警告を出します。
			else
			{
				DebugLog.logWarning(logTag, "surfaceCreated: C++ instance has not been created yet.");
			}
		}
		// 例外が出た場合は、ロギングだけ行います。
		catch(NativeException e)
		{
			DebugLog.logErrorThrowable(logTag, "surfaceCreated: A native exception occurred.", e);
			catchNativeException(e);
		}
	}
	
	/**
	 * サーフェスが破棄されるときのイベントを処理します。
	 * @param holder サーフェスホルダー。
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// 現在アクティビティを終了させているかを求めます。
		boolean isFinish = (activity == null) ? true : activity.isFinishing();
		// ログを出します。
		DebugLog.logDebug(logTag, "surfaceDestroyed: isFinish=" + isFinish);
		DebugLog.logDebug(logTag, "surfaceDestroyed: isRecreatingSurface=" + recreatingSurface);
		// アプリケーションに通知します。
		try
		{
			// ネイティブインスタンスが存在する場合のみ通知します。
			if (nativeInstance != 0)
			{
				// Passing recreatingSurface and the multi-window flag lets native code tell a
				// format recreation or a multi-window change from a real teardown; without an
				// activity, isFinish is true.
				onDestroySurfaceNative(nativeInstance, holder.getSurface(), multiWindowMode, recreatingSurface, isFinish);
			}
			// 警告を出します。
			else
			{
				DebugLog.logWarning(logTag, "surfaceDestroyed: C++ instance has not been created yet.");
			}
		}
		// 例外が出た場合は、ロギングだけ行います。
		catch(NativeException e)
		{
			DebugLog.logErrorThrowable(logTag, "surfaceDestroyed: A native exception occurred.", e);
			catchNativeException(e);
		}
	}
	
	/**
	 * サーフェスの再描画が要求されたときのイベントを処理します。
	 * @param holder サーフェスホルダー。
	 */
	@Override
	public void surfaceRedrawNeeded(SurfaceHolder holder)
	{
		try
		{
			// ネイティブインスタンスが存在する場合のみ通知します。
			if (nativeInstance != 0)
			{
				// The engine is asked to redraw into the given surface.
				onRedrawSurfaceNative(nativeInstance, holder.getSurface());
			}
			// 警告を出します。
			else
			{
				DebugLog.logWarning(logTag, "surfaceRedrawNeeded: C++ instance has not been created yet.");
			}
		}
		// 例外が出た場合は、ロギングだけ行います。
		catch(NativeException e)
		{
			DebugLog.logErrorThrowable(logTag, "surfaceRedrawNeeded: A native exception occurred.", e);
			catchNativeException(e);
		}
	}
	
	/**
	 * 現在のフォーカスを更新します。
	 */
	protected void updateCurrentFocus()
	{
		// アクティビティがない場合は、フォーカスがないことにします。
		if (activity == null)
		{
			// Without an activity, hasFocusOutsideDummyView returns false, so every key goes to
			// native code.
			focusedView = null;
			return;
		}
		// 現在のフォーカスを取得します。
		focusedView = activity.getCurrentFocus();
	}
	
	/**
	 * ディスプレイカットアウトの状態を更新します。
	 * @param cutout ディスプレイカットアウト。
	 */
	protected void updateDisplayCutOutState(DisplayCutout cutout)
	{
		// Android P 未満の場合は、何もしません。
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
		{
			// Cutout data only exists from Android P, so the safe area keeps its previous
			// contents.
			DebugLog.logWarning(logTag, "updateDisplayCutOutState: DisplayCutOut is supported from Android P.");
			return;
		}
		// 安全マージン値の変更有無を判別しやすいように状態を保存しておきます。
		final int lastSafeMarginTop = displayCutOutSafeArea.top;
        // 画面づくり変更エリアがある場合は、切り取り領域を保存します。
		if (cutout != null)
		{
			DebugLog.logDebug(logTag, "updateDisplayCutOutState: The DisplayCutout class is available.");
            // 開発モードの場合は、切り取り領域を出力します。
			if (ApplicationUtil.isDebug())
			{
				// The bounding rectangles are fetched only for debug logging and do not affect the
				// stored state.
				List<Rect> cutouts = cutout.getBoundingRects();
				DebugLog.logDebug(logTag, "updateDisplayCutOutState: getBoundingRects.size=" + cutouts.size());
				for (Rect rect : cutouts)
				{
					DebugLog.logDebug(logTag, "updateDisplayCutOutState:     cutout top=" + rect.top + ", left=" + rect.left + ", right=" + rect.right + ", bottom=" + rect.bottom);
				}
				final String text = "updateDisplayCutOutState: safeInsetTop=" + cutout.getSafeInsetTop() + ", safeInsetLeft=" + cutout.getSafeInsetLeft() + ", safeInsetRight=" + cutout.getSafeInsetRight() + ", safeInsetBottom=" + cutout.getSafeInsetBottom();
				DebugLog.logDebug(logTag, text);
			}
            // 切り取り領域を保存します。
			displayCutOutSafeArea.set(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(), cutout.getSafeInsetRight(), cutout.getSafeInsetBottom());
			// DeviceUtil receives the order top, left, right, bottom, while Rect.set above takes
			// left, top, right, bottom.
			DeviceUtil.setCutOutAreaInset(displayCutOutSafeArea.top, displayCutOutSafeArea.left, displayCutOutSafeArea.right, displayCutOutSafeArea.bottom);
            // 安全マージン値が変化した場合は、システムUI設定を変更します。
            if ((lastSafeMarginTop == 0 && displayCutOutSafeArea.top > 0) || (lastSafeMarginTop > 0 && displayCutOutSafeArea.top == 0))
            {
				// Only a top inset appearing or disappearing triggers a refresh, since only its
				// being above zero feeds the fullscreen decision; a change from 80 to 100 does
				// not.
				updateSystemUiVisibility();
            }
		}
		// 画面づくり変更エリアが存在しない
		else
		{
			DebugLog.logDebug(logTag, "updateDisplayCutOutState: The DisplayCutout class is unavailable.");
            // 切り取り領域なしにします。
			displayCutOutSafeArea.setEmpty();
            // With no cutout, DeviceUtil is reset to zero insets.
            DeviceUtil.setCutOutAreaInset(0, 0, 0, 0);
            // 安全マージン値が変化した場合は、システムUI設定を変更します。
            if (lastSafeMarginTop > 0)
            {
				// A top cutout that disappears re-enables the fullscreen decision, so the flags
				// are refreshed.
				updateSystemUiVisibility();
            }
        }
	}
	
	/**
	 * Viewを初期化します。
	 * @param context コンテキスト。
	 * @param logTag ロガー用のタグ。
	 */
	public GlapeView(Context context, String logTag)
	{
		super(context);
		// initializeView runs after the SurfaceView constructor, so getHolder is available when
		// the format and callback are set.
		initializeView(context, logTag);
	}

	/**
	 * Viewを初期化します。
	 * @param context　コンテキスト。
	 * @param attrs アトリビュートセット。
	 * @param logTag ロガー用のタグ。
	 */
	public GlapeView(Context context, AttributeSet attrs, String logTag)
	{
		super(context, attrs);
		// Same setup as the other constructors, using the attribute set.
		initializeView(context, logTag);
	}
	
	/**
	 * Viewを初期化します。
	 * @param context　コンテキスト。
	 * @param attrs アトリビュートセット。
	 * @param defStyleAttr デフォルトスタイルアトリビュート。
	 * @param logTag ロガー用のタグ。
	 */
	public GlapeView(Context context, AttributeSet attrs, int defStyleAttr, String logTag)
	{
		super(context, attrs, defStyleAttr);
		// Same setup as the other constructors, using the style attribute.
		initializeView(context, logTag);
	}
	
	/**
	 * アクティビティのコンフィグレーション変更イベントを処理します。
	 * @param configuration コンフィグレーション。
	 * @param isMultiwindowMode マルチウィンドウモード。
	 */
	public void onActivityConfigurationChanged(Configuration configuration, boolean isMultiwindowMode)
	{
		// マルチウィンドウモードの状態をチェックします。
		checkMultiWindowMode(isMultiwindowMode);
	}
	
	/**
	 * アクティビティのパーミッションリクエスト結果イベントを処理します。
	 * @param requestCode リクエストコード。
	 * @param permissions パーミッション名リスト。
	 * @param grantResults 許可結果リスト。
	 * @return パーミッションマネージャが処理した場合は true。
	 */
	public boolean onActivityRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// パーミッションマネージャが処理した場合は、trueを返します。
		if (permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults))
		{
            // true means the code came from this view's permission manager; the caller handles the
            // false case.
            return true;
		}
		// 該当しない場合は、falseを返します。
		return false;
	}
	
	/**
	 * アクティビティのリストアインスタンスステートイベントを処理します。
	 * @param savedInstanceState 保存状態。
	 */
	public void onActivityRestoreInstanceState(Bundle savedInstanceState)
	{
		// 何もしません。
	}
	
	/**
	 * マルチウィンドウモードが変更されたときのイベントを処理します。
	 * @param isInMultiWindowMode マルチウィンドウモードの場合は true。
	 * @param newConfig 新しいコンフィグレーション。
	 */
	public void onActivityMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig)
	{
		// アクティビティでエラーが発生した場合は、何もしません。
		if (activity != null && activity.isErrorOccurred())
		{
			// After an activity error the mode change is ignored, exactly as in the
			// single-argument overload.
			return;
		}
		// マルチウィンドウモードの状態を更新します。
		checkMultiWindowMode(isInMultiWindowMode);
		// ネイティブ側に通知します。
		try
		{
			// ネイティブインスタンスが存在する場合のみ変更します。
			if (nativeInstance != 0)
			{
				// The configuration is not used; only the mode flag reaches native code.
				setMultiWindowModeNative(nativeInstance, isInMultiWindowMode);
			}
			// 警告を出します。
			else
			{
				DebugLog.logWarning(logTag, "onActivityMultiWindowModeChanged: C++ instance has not been created yet.");
			}
		}
		// 例外が出た場合は、ロギングだけ行います。
		catch(NativeException e)
		{
			DebugLog.logErrorThrowable(logTag, "onActivityMultiWindowModeChanged: A native exception occurred.", e);
			catchNativeException(e);
		}
	}
	
	/**
	 * ネイティブ側の実行エンジンを初期化します。
	 * @param nativeObject ネイティブオブジェクト参照値。
	 * @param stateArray サスペンド中の場合の復元状態のバイト配列。初起動・サスペンド中でない場合は null。
	 */
	private native void initializeEngineNative(long nativeObject, byte[] stateArray) throws NativeException;
	
	/**
	 * ネイティブ側のアクティビティが作成されたときのイベントを処理します。
	 * @param nativeObject ネイティブオブジェクト参照値。
	 */
	private native void onCreateNative(long nativeObject) throws NativeException;
	
	/**
	 * ネイティブ側のサーフェスが作成されたときのイベントを処理します。
	 * @param nativeObject ネイティブオブジェクト参照値。
	 * @param surface サーフェス
	 */
	private native void onCreateSurfaceNative(long nativeObject, Surface surface) throws NativeException;
	
	/**
	 * ネイティブ側のアクティビティが破棄されたときのイベントを処理します。
	 * @param nativeObject ネイティブオブジェクト参照値。
	 * @param isFinish アプリが終了する場合は true。
	 */
	private native void onDestroyNative(long nativeObject, boolean isFinish) throws NativeException;
	
	/**
	 * ネイティブ側のサーフェスが破棄されたときのイベントを処理します。
	 * @param nativeObject ネイティブオブジェクト参照値。
	 * @param surface サーフェス
	 * @param isMultiWindowMode マルチウィンドウモードの場合は true。
	 * @param isRecreatingSurface サーフェスを作り直す場合は true。
	 * @param isFinish アプリが終了する場合は true。
	 */
	private native void onDestroySurfaceNative(long nativeObject, Surface surface, boolean isMultiWindowMode, boolean isRecreatingSurface, boolean isFinish) throws NativeException;
	
	/**
	 * ネイティブ側のアクティビティのポーズイベントを処理します。
	 * @param nativeObject ネイティブオブジェクト参照値。
	 * @param isMultiWindowMode マルチウィンドウモードの場合は true。
	 * @param isFinish アプリが終了する場合は true。
	 */
	private native void onPauseNative(long nativeObject, boolean isMultiWindowMode, boolean isFinish) throws NativeException;
	
	/**
	 * ネイティブ側のアクティビティのレジュームイベントを処理します。
	 * @param nativeObject ネイティブオブジェクト参照値。
	 * @param isMultiWindowMode マルチウィンドウモードの場合は true。
	 */
	private native void onResumeNative(long nativeObject, boolean isMultiWindowMode) throws NativeException;
	
	/**
	 * ネイティブ側の状態保存を処理します。
	 * @param nativeObject ネイティブオブジェクト参照値。
	 * @param isFinish アプリが終了する場合は true。
	 * @return ネイティブ側で状態保存された配列が返ります。
	 */
	private native byte[] onSaveStateNative(long nativeObject, boolean isFinish) throws NativeException;
	
	/**
	 * ネイティブ側のアクティビティの開始イベントを処理します。
	 * @param nativeObject ネイティブオブジェクト参照値。
	 * @param isMultiWindowMode マルチウィンドウモードの場合は true。
	 */
	private native void onStartNative(long nativeObject, boolean isMultiWindowMode) throws NativeException;
	
	/**
	 * ネイティブ側のアクティビティの停止イベントを処理します。
	 * @param nativeObject ネイティブオブジェクト参照値。
	 * @param isMultiWindowMode マルチウィンドウモードの場合は true。
	 * @param isFinish アプリが終了する場合は true。
	 */
	private native void onStopNative(long nativeObject, boolean isMultiWindowMode, boolean isFinish) throws NativeException;
	
	/**
	 * ネイティブ側のキー押下イベントを処理します。
	 * @param nativeObject ネイティブオブジェクト参照値。
	 * @param keyCode キーコード。
	 * @param time キーの時間。
	 */
	private native void onKeyDownEventNative(long nativeObject, int keyCode, double time) throws NativeException;
	
	/**
	 * ネイティブ側のキー長押しイベントを処理します。
	 * @param nativeObject ネイティブオブジェクト参照値。
	 * @param keyCode キーコード。
	 * @param time キーの時間。
	 */
	private native void onKeyLongPressEventNative(long nativeObject, int keyCode, double time) throws NativeException;
	
	/**
	 * ネイティブ側のキー複数押しイベントを処理します。
	 * @param nativeObject ネイティブオブジェクト参照値。
	 * @param keyCode キーコード。
	 * @param count 回数。
	 * @param time キーの時間。
	 */
	private native void onKeyMultipleEventNative(long nativeObject, int keyCode, int count, double time) throws NativeException;
	
	/**
	 * ネイティブ側のキー離しイベントを処理します。
	 * @param nativeObject ネイティブオブジェクト参照値。
	 * @param keyCode キーコード。
	 * @param isCanceled キャンセルされた場合は true。
	 * @param time キーの時間。
	 */
	private native void onKeyUpEventNative(long nativeObject, int keyCode, boolean isCanceled, double time) throws NativeException;
	
	/**
	 * ネイティブ側のメモリ不足の警告が出たときのイベントを処理します。
	 * @param nativeObject ネイティブオブジェクト参照値。
	 */
	private native void onMemoryWarningNative(long nativeObject) throws NativeException;
	
	/**
	 * ネイティブ側のサーフェス再描画イベントを処理します。
	 * @param nativeObject ネイティブオブジェクト参照値。
	 * @param surface サーフェス
	 */
	private native void onRedrawSurfaceNative(long nativeObject, Surface surface) throws NativeException;
	
	/**
	 * ネイティブ側のタッチイベントを処理します。
	 * @param nativeObject ネイティブオブジェクト参照値。
	 * @param touchParams1 タッチパラメータ１。
	 * @param touchParams2 タッチパラメータ２。
	 * @param timeArray 時間配列。
	 */
	private native void onTouchEventNative(long nativeObject, int[] touchParams1, float[] touchParams2, long[] timeArray) throws NativeException;
	
	/**
	 * ネイティブ側のクリップボードマネージャを設定します。
	 * @param nativeObject ネイティブオブジェクト参照値。
	 * @param clipboardManagerAddress クリップボードマネージャのアドレス。
	 */
	private native void setClipboardManagerInstanceNative(long nativeObject, long clipboardManagerAddress) throws NativeException;
	
	/**
	 * ネイティブ側のメディアマネージャを設定します。
	 * @param nativeObject ネイティブオブジェクト参照値。
	 * @param mediaManagerAddress メディアマネージャのアドレス。
	 */
	private native void setMediaManagerInstanceNative(long nativeObject, long mediaManagerAddress) throws NativeException;
	
	/**
	 * ネイティブ側のパーミッションマネージャを設定します。
	 * @param nativeObject ネイティブオブジェクト参照値。
	 * @param permissionManagerAddress パーミッションマネージャのアドレス。
	 */
	private native void setPermissionManagerInstanceNative(long nativeObject, long permissionManagerAddress) throws NativeException;
	
	/**
	 * ネイティブ側の画面サイズを設定します。
	 * @param nativeObject ネイティブオブジェクト参照値。
	 * @param width 幅。
	 * @param height 高さ。
	 * @param density DPIの密度。
	 */
	private native void setDisplaySizeNative(long nativeObject, int width, int height, float density) throws NativeException;
	
	/**
	 * ネイティブ側の描画スケールを設定します。
	 * @param nativeObject ネイティブオブジェクト参照値。
	 * @param drawScale 描画スケール。
	 */
	private native void setDrawScaleNative(long nativeObject, float drawScale) throws NativeException;
	
	/**
	 * the method called when the multiwindow mode changed.
	 * @param native_object The reference value to the native object.
	 * @param isInMultiWindowMode True if in multiwindow mode.
	 */
	private native void setMultiWindowModeNative(long native_object, boolean isInMultiWindowMode) throws NativeException;
	
	/**
	 * ネイティブ側の指定した描画エリアの矩形を設定します。
	 * @param nativeObject ネイティブオブジェクト参照値。
	 * @param x x位置。
	 * @param y y位置。
	 * @param w 幅。
	 * @param h 高さ。
	 */
	private native void setViewRectangleNative(long nativeObject, float x, float y, float w, float h) throws NativeException;
	
	/**
	 * ネイティブ側のウィンドウインセットを設定します。
	 * @param nativeObject ネイティブオブジェクト参照値。
	 * @param top 上。
	 * @param left 左。
	 * @param right 右。
	 * @param bottom 下。
	 */
	private native void setWindowInsetsNative(long nativeObject, int top, int left, int right, int bottom) throws NativeException;
	
	/**
	 * ネイティブのインスタンスアドレスを取得します。
	 * @return ネイティブインスタンスのアドレス。
	 */
	public long getNativeInstanceAddress()
	{
		// Zero means no engine instance has been created yet.
		return nativeInstance;
	}
	
	/**
	 * レイアウト方向の値を取得します。
	 * @return 右から左の場合は 1、それ以外は 0。
	 */
	public int getLayoutDirectionValue() {
		// RTL gives 1 and every other direction, including an unresolved one, gives 0.
		return getLayoutDirection() == LAYOUT_DIRECTION_RTL ? 1 : 0;
	}
	
	/**
	 * WebViewの数を取得します。
	 * @return WebViewの数。
	 */
	public int getWebViewCount()
	{
		// The count comes straight from the web view adapter.
		return webViewAdapter.getCount();
	}
	
	/**
	 * リソースを解放します。
	 */
	protected abstract void releaseResources();
	
	/**
	 * フォーカスを持っているかどうかを取得します。
	 * @return フォーカス持っている場合は true。
	 */
	protected boolean hasFocusOutsideDummyView()
	{
		// No focus or focus on the dummy view both count as the engine owning input, so keys go to
		// native code.
		return focusedView != null && focusedView != focusDummyView;
	}
	
	/**
	 * システムによって消費されるキーとして処理されるかどうかを取得します。
	 * @param keyCode キーコード。
	 * @param event イベント。
	 */
	protected boolean isSystemConsumedKey(int keyCode, KeyEvent event)
	{
		// Called with native codes; back, escape and tab are not letters, digits or listed
		// symbols, so toNativeKeyCode returns them unchanged and they match here. Returning false
		// lets the event continue to other handlers.
		return (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE || keyCode == KeyEvent.KEYCODE_TAB);
	}
	
	/**
	 * 指定したタッチを消費するかどうかを取得します。
	 * @param touch タッチ。
	 * @param event イベント。
	 * @param index インデクス。
	 * @param isPreLolipop Lollipop以前の場合は true。
	 */
	protected boolean isTouchConsumed(Touch touch, MotionEvent event, int index, boolean isPreLolipop)
	{
		// By default no touch is consumed; onTouchEvent always passes false for the last argument.
		return false;
	}
	
	/**
	 * タッチイベントの直前に呼び出される処理。
	 * @param event イベント情報。
	 */
	protected void onPreTouchEvent(MotionEvent event)
	{
	}
	
	/**
	 * ネイティブのキーコードに変換します。
	 * @param keyCode Javaのキーコード。
	 * @param event イベント。
	 * @return ネイティブのキーコードに対応した値。
	 */
	protected int toNativeKeyCode(int keyCode, KeyEvent event)
	{
		// 修飾キーを含まない文字を取得します。
		final int unicodeChar = event.getUnicodeChar(0);
		// [アルファベットキー]
		if ('A' <= unicodeChar && unicodeChar <= 'Z')
		{
			// Meta state 0 ignores Shift, so the code follows the printed character, not the
			// physical key: 'q' gives KEYCODE_A + 16, that is KEYCODE_Q, on any layout.
			return KeyEvent.KEYCODE_A + (unicodeChar - 'A');
		}
		if ('a' <= unicodeChar && unicodeChar <= 'z')
		{
			// Lowercase letters map the same way as uppercase, so 'a' and 'A' both give KEYCODE_A.
			return KeyEvent.KEYCODE_A + (unicodeChar - 'a');
		}
		// [数字キー] テンキー以外の場合のみ変換します。
		if ('0' <= unicodeChar && unicodeChar <= '9' && (keyCode < KeyEvent.KEYCODE_NUMPAD_0 || keyCode > KeyEvent.KEYCODE_NUMPAD_9))
		{
			// Numpad digits are excluded and keep their NUMPAD codes; the top-row '7' gives
			// KEYCODE_0 + 7.
			return KeyEvent.KEYCODE_0 + (unicodeChar - '0');
		}
		// [記号キー] テンキーの記号の場合はそのまま返します。
		switch (unicodeChar)
		{
			case '#':	{ return KeyEvent.KEYCODE_POUND; }
			case '\'':	{ return KeyEvent.KEYCODE_APOSTROPHE; }
			case ':':	{ return 222; }
			// A key that produces '=' is reported as KEYCODE_EQUALS unless it is the numpad equals
			// key, which keeps its own code; the cases below follow the same rule.
			case '=':	{ return (keyCode == KeyEvent.KEYCODE_NUMPAD_EQUALS) ? keyCode : KeyEvent.KEYCODE_EQUALS; }
			case '@':	{ return KeyEvent.KEYCODE_AT; }
			case '`':	{ return KeyEvent.KEYCODE_GRAVE; }
			case '*':	{ return (keyCode == KeyEvent.KEYCODE_NUMPAD_MULTIPLY) ? keyCode : KeyEvent.KEYCODE_STAR; }
			case '+':	{ return (keyCode == KeyEvent.KEYCODE_NUMPAD_ADD) ? keyCode : KeyEvent.KEYCODE_PLUS; }
			case ',':	{ return (keyCode == KeyEvent.KEYCODE_NUMPAD_COMMA) ? keyCode : KeyEvent.KEYCODE_COMMA; }
			case '-':	{ return (keyCode == KeyEvent.KEYCODE_NUMPAD_SUBTRACT) ? keyCode : KeyEvent.KEYCODE_MINUS; }
			case '.':	{ return (keyCode == KeyEvent.KEYCODE_NUMPAD_DOT) ? keyCode : KeyEvent.KEYCODE_PERIOD; }
			case '/':	{ return (keyCode == KeyEvent.KEYCODE_NUMPAD_DIVIDE) ? keyCode : KeyEvent.KEYCODE_SLASH; }
			case '[':	{ return KeyEvent.KEYCODE_LEFT_BRACKET; }
			case '\\':	{ return KeyEvent.KEYCODE_BACKSLASH; }
			case ']':	{ return KeyEvent.KEYCODE_RIGHT_BRACKET; }
			case '^':	{ return 221; }
		}
		// その他の場合は、キーコードをそのまま返します。
		return keyCode;
	}
	
	@Override
	public void runOnUIThread(Runnable runnable)
	{
		// View.post queues the runnable for the UI thread, so it runs later even when called from
		// the UI thread.
		post(runnable);
	}
	
	@Override
	public int generatePermissionRequestCode()
	{
		// Pre-increment plus offset: the first three codes are 8193, 8194 and 8195.
		return ++permissionRequestCounter + 8192;
	}
	
	@Override
	public void startSuppressionFullScreenMode()
	{
		// Requests from the adapters share the counter used for multi-window mode, so fullscreen
		// stays off until every request has been left again.
		enterSuppressionMode();
	}
	
	@Override
	public void stopSuppressionFullScreenMode()
	{
		// Each stop undoes one start; extra stops are absorbed by the clamp in
		// leaveSuppressionMode.
		leaveSuppressionMode();
	}
	
	/**
	 * マルチウィンドウモードの状態をチェックします。
	 */
	private void checkMultiWindowMode(boolean isInMultiWindowMode)
	{
		// 状態が変わらない場合は、何もしません。
		if (multiWindowMode == isInMultiWindowMode)
		{
			// Only actual transitions touch the counter, so the repeated calls from start, resume,
			// pause and stop add exactly one suppression per multi-window stay.
			return;
		}
		// ステートを更新します。
		DebugLog.logDebug(logTag, "checkMultiWindowMode: isInMultiWindowMode: " + multiWindowMode + " -> " + isInMultiWindowMode);
		multiWindowMode = isInMultiWindowMode;
		// マルチウィンドウモードに入った場合は、フルスクリーンモードを抑制します。
		if (isInMultiWindowMode)
		{
			// Entering multi-window mode counts as one suppression request, so fullscreen stays
			// off while in it.
			enterSuppressionMode();
		}
		// 出た場合は、抑制を解除します。
		else
		{
			leaveSuppressionMode();
		}
	}
	
	/**
	 * leave the full screen suppression mode.
	 */
	private void leaveSuppressionMode()
	{
		try
		{
			// update the system UI visibility.
			stateLock.lock();
			// The count is clamped at zero, so an extra leave cannot make it negative: 1 becomes
			// 0, and 0 stays 0.
			suppressionFullScreenCount = Math.max(0, suppressionFullScreenCount - 1);
			updateSystemUiVisibility();
		}
		finally
		{
			stateLock.unlock();
		}
	}
	
	/**
	 * enter the suppression mode for the full screen.
	 */
	private void enterSuppressionMode()
	{
		try
		{
			// Update the system UI visibility.
			stateLock.lock();
			// The flags are refreshed while the lock is held, so the new count takes effect
			// immediately.
			suppressionFullScreenCount++;
			updateSystemUiVisibility();
		}
		finally
		{
			stateLock.unlock();
		}
	}
}
