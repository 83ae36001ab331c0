/*
 * An EditText that sends Tab, Escape and single-line Return keys to a Listener instead of normal
 * text handling, and reports each selection change to it. Each view registers itself as its own
 * TextWatcher, so afterTextChanged can record whether an input method is still composing.
 * handleKeyEvent checks that flag and leaves the Escape press that arrives during composition to
 * the default handling instead of reporting it. Key-down and key-repeat events share
 * handleKeyEvent, while onKeyUp consumes the matching releases so the up event of a handled key
 * does not reach the superclass.
 */
package jp.ne.cytemex.ibispaintx.app.glwtk.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import app.diagnostics.DebugLog;

@SuppressLint("AppCompatCustomView")
public class GlapeEditText extends EditText implements TextWatcher {
    public interface Listener {
        void onGlapeEditTextChangeSelection(GlapeEditText view, int selStart, int selEnd);

        void onGlapeEditTextPressTabKey(GlapeEditText view, boolean shiftPressed);

        void onGlapeEditTextPressEscapeKey(GlapeEditText view);

        void onGlapeEditTextPressReturnKey(GlapeEditText view);
    }

    protected Listener listener;
    /**
     * handlingEscapeRepeat is set while the text holds a composing span and cleared by the next
     * Escape, Back or text change. escapePending records that an Escape down was reported, so its
     * key-up is consumed once.
     */
    protected boolean handlingEscapeRepeat, escapePending;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public GlapeEditText(Context context) {
        super(context);

        this.listener = null;
        this.handlingEscapeRepeat = false;
        this.escapePending = false;

        this.addTextChangedListener(this);
    }

    public GlapeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The fields keep Java's defaults here, which equal the values the other constructor sets
        // explicitly.
        this.addTextChangedListener(this);
    }

    /**
     * Returns true when the key is consumed; false lets the caller fall through to the superclass.
     */
    protected boolean handleKeyEvent(int keyCode, KeyEvent event) {
        if (!isEnabled()) {
            return false;
        } else if (keyCode == KeyEvent.KEYCODE_TAB) {
            if (event.hasNoModifiers() || event.hasModifiers(KeyEvent.META_SHIFT_ON)) {
                if (listener != null) {
                    listener.onGlapeEditTextPressTabKey(this, event.hasModifiers(KeyEvent.META_SHIFT_ON));
                }
            }
            // Every Tab is consumed, but the listener only hears of it with no modifiers or with
            // Shift alone; for example, Ctrl+Tab is swallowed silently.
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
            if (event.getRepeatCount() == 0 && !handlingEscapeRepeat) {
                escapePending = true;
                if (listener != null) {
                    listener.onGlapeEditTextPressEscapeKey(this);
                }
                return true;
            } else if (handlingEscapeRepeat) {
                handlingEscapeRepeat = false;
            }
            return escapePending;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is not consumed here. It only drops the composition flag so that a later Escape
            // is reported again.
            handlingEscapeRepeat = false;
        } else if (!isMultiLine() &&
                (keyCode == KeyEvent.KEYCODE_ENTER ||
                 keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER ||
                 keyCode == KeyEvent.KEYCODE_DPAD_CENTER) &&
                event.hasNoModifiers()) {
            if (listener != null) {
                listener.onGlapeEditTextPressReturnKey(this);
            }
            return true;
        }
        return false;
    }

    public boolean isMultiLine() {
        int inputType = getInputType();
        return (inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == InputType.TYPE_TEXT_FLAG_MULTI_LINE ||
               (inputType & InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE) == InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE;
    }

    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * An empty or null Editable skips the scan and leaves the flag false.
     */
    @Override public void afterTextChanged(Editable s) {
        handlingEscapeRepeat = false;
        if (s != null && s.length() > 0) {
            Object[] spans = s.getSpans(0, s.length(), Object.class);
            if (spans == null || spans.length <= 0) {
                DebugLog.logWarning("GlapeEditText", "afterTextChanged: spans is null or empty.");
            } else {
                // An IME composing span means the input method is still editing the text.
                for (Object span : spans) {
                    int spanFlags = s.getSpanFlags(span);
                    if ((spanFlags & Spanned.SPAN_COMPOSING) != 0) {
                        handlingEscapeRepeat = true;
                        break;
                    }
                }
            }
        }
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (handleKeyEvent(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        if (handleKeyEvent(keyCode, event)) {
            return true;
        }
        return super.onKeyMultiple(keyCode, repeatCount, event);
    }

    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (!isEnabled()) {
            // A disabled view skips the consumption below, matching handleKeyEvent, which ignores
            // keys while disabled.
            return super.onKeyUp(keyCode, event);
        }

        if (keyCode == KeyEvent.KEYCODE_TAB) {
            if (event.hasNoModifiers() || event.hasModifiers(KeyEvent.META_SHIFT_ON)) {
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
            if (escapePending) {
                // Cleared here so that only the release of a reported Escape is swallowed.
                escapePending = false;
                return true;
            }
        } else if (!isMultiLine() &&
                   (keyCode == KeyEvent.KEYCODE_ENTER ||
                   keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER ||
                   keyCode == KeyEvent.KEYCODE_DPAD_CENTER) &&
                   event.hasNoModifiers()) {
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // The null check covers selection changes that arrive before setListener is called.
        if (listener != null) {
            listener.onGlapeEditTextChangeSelection(this, selStart, selEnd);
        }
    }
}
