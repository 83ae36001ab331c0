/*
 * Wraps a WebView so that user input can be switched off. While userInteractionEnabled is false,
 * every dispatch override except dispatchKeyEvent drops the event and returns false, and the view
 * is made unfocusable. The focus setters record the requested values in the default fields but
 * apply them only while interaction is enabled, so setIsEnableUserInteraction can restore them
 * later. On API 26 and up, the int focusable mode is also kept in focusableValue.
 */
package jp.ne.cytemex.ibispaintx.app.network;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

/**
 * A WebView whose user interaction can be disabled.
 */
public class BrowserWebView extends WebView {

	protected boolean userInteractionEnabled = true;
	protected boolean defaultFocusable = false;
	protected boolean defaultFocusableInTouchMode = false;
	protected int focusableValue;

	/**
	 * Reads the view's current focus settings so that re-enabling interaction restores them rather
	 * than the field defaults.
	 */
	private void captureFocusState() {
		this.defaultFocusable = isFocusable();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			this.focusableValue = getFocusable();
		}
		this.defaultFocusableInTouchMode = isFocusableInTouchMode();
	}

	public BrowserWebView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		// This must run after super(): field initializers run after the superclass constructor, so
		// any values the setter overrides stored during super() are reset to false and must be
		// read again here.
		captureFocusState();
	}

	@Override
	public boolean dispatchCapturedPointerEvent(MotionEvent event) {
		if(!this.userInteractionEnabled) return false;
		return super.dispatchCapturedPointerEvent(event);
	}

	@Override
	public boolean dispatchDragEvent(DragEvent event) {
		if(!this.userInteractionEnabled) return false;
		return super.dispatchDragEvent(event);
	}

	@Override
	protected boolean dispatchGenericFocusedEvent(MotionEvent event) {
		if(!this.userInteractionEnabled) return false;
		return super.dispatchGenericFocusedEvent(event);
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		if(!this.userInteractionEnabled) return false;
		return super.dispatchGenericMotionEvent(event);
	}

	@Override
	protected boolean dispatchGenericPointerEvent(MotionEvent event) {
		if(!this.userInteractionEnabled) return false;
		return super.dispatchGenericPointerEvent(event);
	}

	@Override
	protected boolean dispatchHoverEvent(MotionEvent event) {
		if(!this.userInteractionEnabled) return false;
		return super.dispatchHoverEvent(event);
	}

	/**
	 * Unlike the other dispatch overrides, key events are not gated by userInteractionEnabled.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(final MotionEvent event) {
		if(!this.userInteractionEnabled) return false;
		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean dispatchTrackballEvent(MotionEvent event) {
		if(!this.userInteractionEnabled) return false;
		return super.dispatchTrackballEvent(event);
	}

	@Override
	public void setFocusable(final boolean focusable) {
		this.defaultFocusable = focusable;
		// The request is remembered even while disabled, but it is granted only when enabled; for
		// example, setFocusable(true) while disabled leaves the view unfocusable until
		// setIsEnableUserInteraction(true).
		super.setFocusable(this.userInteractionEnabled && focusable);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Keeps the int mode in step with the boolean, so the API 26 branch below restores the
			// same value.
			this.focusableValue = focusable ? View.FOCUSABLE : View.NOT_FOCUSABLE;
		}
	}

	@Override
	public void setFocusableInTouchMode(final boolean focusableInTouchMode) {
		this.defaultFocusableInTouchMode = focusableInTouchMode;
		super.setFocusableInTouchMode(this.userInteractionEnabled && focusableInTouchMode);
	}

	/**
	 * Set whether the user can interact with the WebView.
	 * While disabled, input events are ignored and the view is not focusable.
	 * @param isEnableUserInteraction Sets whether the user can interact with the WebView.
	 */
	public void setIsEnableUserInteraction(final boolean isEnableUserInteraction) {
		if(this.userInteractionEnabled == isEnableUserInteraction) {
			return;
		}
		this.userInteractionEnabled = isEnableUserInteraction;
		if (!this.userInteractionEnabled) {
			// Focus is cleared before the view is made unfocusable, so it does not keep focus it
			// could no longer take.
			if (hasFocus()) {
				clearFocus();
			}
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The int mode is restored here because getFocusable() may have returned
			// FOCUSABLE_AUTO, which the boolean cannot express.
			super.setFocusable(this.userInteractionEnabled ? this.focusableValue : View.NOT_FOCUSABLE);
		} else {
			super.setFocusable(this.userInteractionEnabled && this.defaultFocusable);
		}
		super.setFocusableInTouchMode(this.userInteractionEnabled && this.defaultFocusableInTouchMode);
	}

	@Override
	public void setFocusable(final int focusable) {
		// defaultFocusable is left unchanged; only the API 26 branch of setIsEnableUserInteraction
		// reads focusableValue.
		this.focusableValue = focusable;
		super.setFocusable(this.userInteractionEnabled ? focusable : View.NOT_FOCUSABLE);
	}

}
