/*
 * Writes the given cutout mode straight into the window layout parameters, with no checks of its
 * own.
 */
package jp.ne.cytemex.ibispaintx.app.glwtk;

import android.view.WindowManager;

/**
 * Display cutout を使用するユーティリティ クラス。
 */
public final class DisplayCutoutUtil {
	
	public static void setLayoutInDisplayCutoutMode(
			WindowManager.LayoutParams lp, int layoutInDisplayCutoutMode) {
		lp.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode;
	}
	
}
