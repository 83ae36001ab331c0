/*
 * Tracks the activity window's size and forwards each change, with the display density, to native
 * code. The static initializer loads the native library so the native method is callable before
 * any listener fires. registerActivityWindowSizeChangeListener must run before the getters report
 * anything but 0, since the cached width and height are written only when a layout change alters
 * the size.
 */
package jp.ne.cytemex.ibispaintx.app.util;

import android.app.Activity;
import android.view.View;
import android.view.Window;

import app.diagnostics.DebugLog;
import app.diagnostics.NativeLoader;

import jp.ne.cytemex.ibispaintx.app.jni.NativeException;

public final class SystemUtil
{
    static {
        NativeLoader.loadLibrary();
    }

    /**
     * Set by the layout listener on the UI thread; both stay 0 until the first size change is
     * seen.
     */
    private static int windowWidth;
    private static int windowHeight;

    /**
     * {@link Activity}のウィンドウサイズ変更イベントを監視するリスナを登録する。<br>
     * ウィンドウサイズの変更時、ネイティブコードにウィンドウサイズ変更と画面密度を通知する。
     *
     * @param activity ウィンドウのサイズ変更監視対象とする{@link Activity}
     */
    public static void registerActivityWindowSizeChangeListener(Activity activity)
    {
        final String TAG = "SystemUtil";

        if (activity == null) {
            DebugLog.logWarning(TAG, "registerActivityWindowSizeChangeListener: Parameter activity is null.");
            return;
        }

        Window window = activity.getWindow();
        if (window == null) {
            DebugLog.logError(TAG, "registerActivityWindowSizeChangeListener: Failed to get a window of an activity.");
            return;
        }

        View decorView = window.getDecorView();
        if (decorView == null) {
            DebugLog.logError(TAG, "registerActivityWindowSizeChangeListener: Failed to get a decor view of a window.");
            return;
        }

        // Each call adds another listener to the decor view, so registering the same activity
        // twice notifies native code twice per change.
        decorView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                // Sizes are clamped at zero so inverted bounds read as empty. Layout passes that
                // only move the view without resizing are ignored.
                int oldWidth = Math.max(0, oldRight - oldLeft);
                int oldHeight = Math.max(0, oldBottom - oldTop);
                int newWidth = Math.max(0, right - left);
                int newHeight = Math.max(0, bottom - top);
                if (oldWidth == newWidth && oldHeight == newHeight) {
                    // ウィンドウサイズが変化していない場合は何もしない
                    return;
                }

                windowWidth = newWidth;
                windowHeight = newHeight;
                try {
                    // DisplayMetrics.density, a scale factor such as 2.0, is what native code
                    // receives alongside the new size.
                    onActivityWindowSizeChangedNative(windowWidth, windowHeight, view.getResources().getDisplayMetrics().density);
                } catch (NativeException ex) {
                    // Native failures are logged and swallowed so the layout pass continues; the
                    // cached size keeps the new values.
                    DebugLog.logErrorThrowable(TAG, "registerActivityWindowSizeChangeListener: A native exception occurred.", ex);
                }
            }
        });
    }

    /**
     * 現在のウィンドウの高さを取得する。<br>
     * ウィンドウサイズの変更が通知されるまでは0を返すことに注意すること。
     *
     * @return ウィンドウの高さ
     */
    public static int getWindowHeight()
    {
        return windowHeight;
    }

    /**
     * 現在のウィンドウの幅を取得する。<br>
     * ウィンドウサイズの変更が通知されるまでは0を返すことに注意すること。
     *
     * @return ウィンドウの幅
     */
    public static int getWindowWidth()
    {
        return windowWidth;
    }

    /**
     * ネイティブコード側へウィンドウのサイズ変更イベントを通知する
     *
     * @param windowWidth ウィンドウの幅
     * @param windowHeight ウィンドウの高さ
     * @param densityGpi 画面密度
     * @throws NativeException ネイティブ側で例外が発生した場合
     */
    private static native void onActivityWindowSizeChangedNative(int windowWidth, int windowHeight, float densityGpi) throws NativeException;

    /**
     * 内部的に使用する
     */
    private SystemUtil()
    {
    }
}
