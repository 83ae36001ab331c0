/*
 * Lets native code drive Android text fields by integer id: it creates or adopts GlapeEditText
 * views, places them in a FrameLayout, applies styling, text, selection and scroll requests, and
 * reports user edits, key presses, focus changes and software-keyboard movement back through
 * native methods. Creation, destruction, editing and the per-field setters wrap their work in a
 * Runnable that runs at once on the UI thread or is posted through Callback.runOnUIThread, while
 * getters read values cached in EditTextInformation. The editTexts map, keyed by the id that is
 * also stored as each view's tag, is the shared state that listeners use to find a field again.
 * Editing state is carried across focus and keyboard events by currentEdit, lastClickedId,
 * pendingFocusId, pendingEndEdit and keyboardRect, and text positions cross the native boundary as
 * code-point indices converted to and from UTF-16. initialize registers the adapter with the
 * native side and terminate unregisters it.
 */
package jp.ne.cytemex.ibispaintx.app.jni;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.diagnostics.DebugLog;
import app.diagnostics.NativeLoader;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.ne.cytemex.ibispaintx.app.glwtk.view.GlapeEditText;
import jp.ne.cytemex.ibispaintx.app.util.ApplicationUtil;
import jp.ne.cytemex.ibispaintx.app.util.FontUtil;

/**
 * The adapter registers itself as click, focus, editor-action and GlapeEditText listener on every
 * field it sets up, and each handler turns the view's tag back into an editTextId to look the
 * field up in editTexts.
 */
public class EditTextAdapter implements
	View.OnClickListener, View.OnFocusChangeListener, TextView.OnEditorActionListener, GlapeEditText.Listener {
	static {
		// The native methods declared below can only be called once the library is loaded, so
		// loading happens when the class is first used.
		NativeLoader.loadLibrary();
	}

	/**
	 * Hooks supplied by the host: runOnUIThread receives every call made off the UI thread and
	 * every keyboard-show retry, generateChildViewId gives the Android view id in createEditText,
	 * and the suppression pair is toggled from onFocusChange when editing starts and ends.
	 */
	@SuppressWarnings("WeakerAccess")
	public interface Callback {
		void catchNativeException(NativeException nativeException);
		void runOnUIThread(Runnable runnable);
		int generateChildViewId();
		void startSuppressionFullScreenMode();
		void stopSuppressionFullScreenMode();
	}

	/**
	 * Per-field record. editTextId is the adapter id and view tag, viewId the Android view id;
	 * text, selection and fontHeight are caches so getText, getSelectionRange and getFontHeight
	 * can answer without touching the view.
	 */
	protected class EditTextInformation {
		public int editTextId = -1;
		public int viewId = -1;
		public boolean isMultiLine = false;
		/**
		 * Value last passed to setReturnKeyType; 3 (Next) makes onGlapeEditTextPressReturnKey keep
		 * the field in editing.
		 */
		public int returnKeyType = 0;
		public GlapeEditText editText = null;
		public FrameLayout.LayoutParams editTextLayoutParams = null;
		public float fontHeight = 0;
		public String text = null;
		/**
		 * Both selection fields are code-point indices, not UTF-16 indices, because the native
		 * side works in code points.
		 */
		public int selectionEnd = 0;
		public int selectionStart = 0;

		public EditTextInformation() {
		}

		/**
		 * Only changes the layout params object; the caller must request a layout for the view to
		 * resize, as the public setSize does.
		 */
		public void setSize(int width, int height) {
			if (editTextLayoutParams == null) {
				DebugLog.logWarning(getLogTag(), "setSize: editTextLayoutParams is null.");
				return;
			}
			// On API 28 and later each side is raised to at least 1 pixel, so a request of 0x0
			// becomes 1x1; on older versions the values pass through unchanged.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				editTextLayoutParams.width = Math.max(1, width);
				editTextLayoutParams.height = Math.max(1, height);
			} else {
				editTextLayoutParams.width = width;
				editTextLayoutParams.height = height;
			}
		}

		/**
		 * A hidden field stays laid out as INVISIBLE on API 28 and later but is removed from
		 * layout as GONE on older versions.
		 */
		public void setVisibility(boolean isVisible) {
			if (editText == null) {
				DebugLog.logWarning("EditTextAdapter", "setVisibility: editText is null.");
				return;
			}
			editText.setVisibility(isVisible ?
				View.VISIBLE :
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
					View.INVISIBLE : View.GONE);
		}

		/**
		 * Refreshes all cached values from the live view; the selection is converted against the
		 * text read on the line before, so both refer to the same string.
		 */
		public void updateCache() {
			if (editText == null) {
				DebugLog.logWarning(getLogTag(), "updateCache: editText is null.");
				return;
			}
			fontHeight = editText.getTextSize();
			text = editText.getText().toString();
			selectionStart = toCodePointIndex(text, editText.getSelectionStart());
			selectionEnd = toCodePointIndex(text, editText.getSelectionEnd());
		}
	}

	/**
	 * Walks utf32Index code points from the start, advancing two chars for each high surrogate and
	 * one otherwise. Example: "a😀b" is four chars, and index 2 gives 'a' to 1, then the surrogate
	 * pair to 3, so 3. The walk stops once it reaches the text length, so indices past the end end
	 * up at the end; with null text the index is returned unchanged.
	 */
	private int toUtf16Index(String text, int utf32Index) {
		if (text == null) {
			return utf32Index;
		}
		int length = text.length();
		int utf16Index = 0;
		int i = 0;
		while (i < utf32Index && utf16Index < length) {
			if (Character.isHighSurrogate(text.charAt(utf16Index))) {
				utf16Index += 2;
			} else {
				utf16Index += 1;
			}
			i++;
		}
		return utf16Index;
	}

	/**
	 * Counts code points in the first utf16Index chars, letting a high surrogate consume its pair.
	 * Example: "a😀b" with index 3 counts 'a' and the pair and returns 2. An index between the two
	 * halves of a pair (2 here) also returns 2, because the pair is counted whole; an index past
	 * the end gives the total count.
	 */
	final int toCodePointIndex(String text, int utf16Index) {
		if (text == null) {
			return utf16Index;
		}
		int length = text.length();
		int utf32Index = 0;
		int i = 0;
		while (i < utf16Index && i < length) {
			if (Character.isHighSurrogate(text.charAt(i))) {
				i++;
			}
			utf32Index++;
			i++;
		}
		return utf32Index;
	}

	/**
	 * Every native call can throw NativeException, and each caller in this class sends it to
	 * reportNativeException instead of letting it propagate.
	 */
	@SuppressWarnings("SameParameterValue")
	protected native void onChangedTextNative(int nViewId, String text) throws NativeException;
	@SuppressWarnings("SameParameterValue")
	protected native void onChangingTextNative(int nViewId, int startUtf32Index, int length32, String text) throws NativeException;
	/**
	 * The ratios are the view's scroll offsets as a fraction of the scrollable range, computed in
	 * onFocusChange; setScrollPositionRatio applies the same ratios in the other direction.
	 */
	@SuppressWarnings("SameParameterValue")
	protected native void onEndEditNative(int nViewId, float scrollXRatio, float scrollYRatio) throws NativeException;
	@SuppressWarnings("SameParameterValue")
	protected native void onKeyboardFrameChangeNative(int nViewId, int fromLeft, int fromTop, int fromWidth, int fromHeight, int toLeft, int toTop, int toWidth, int toHeight) throws NativeException;
	@SuppressWarnings("SameParameterValue")
	protected native void onKeyboardHideNative(int nViewId, int fromLeft, int fromTop, int fromWidth, int fromHeight, int toLeft, int toTop, int toWidth, int toHeight) throws NativeException;
	@SuppressWarnings("SameParameterValue")
	protected native void onKeyboardShowNative(int nViewId, int fromLeft, int fromTop, int fromWidth, int fromHeight, int toLeft, int toTop, int toWidth, int toHeight) throws NativeException;
	@SuppressWarnings("SameParameterValue")
	protected native void onPressEscapeKeyNative(int nViewId) throws NativeException;
	@SuppressWarnings("SameParameterValue")
	protected native void onPressReturnKeyNative(int nViewId) throws NativeException;
	@SuppressWarnings("SameParameterValue")
	protected native void onPressTabKeyNative(int nViewId, boolean isShiftPressed) throws NativeException;
	@SuppressWarnings("SameParameterValue")
	protected native void onStartEditNative(int nViewId) throws NativeException;
	/**
	 * Called with this adapter in initialize and with null in terminate.
	 */
	@SuppressWarnings("SameParameterValue")
	protected native void setAdapterInstanceNative(EditTextAdapter editTextAdapter) throws NativeException;

	/**
	 * Base flags applied on creation and registration and OR'd with the chosen action in
	 * setReturnKeyType.
	 */
	final int getBaseImeOptions() {
		/* EditorInfo.IME_FLAG_NO_EXTRACT_UI
		 * Keeps a fullscreen IME from showing its extracted text UI.
		 */
		return EditorInfo.IME_FLAG_NO_EXTRACT_UI;
	}

	protected Context context;
	/**
	 * Next id handed out by createEditText, starting at 0; registerEditText uses the view's own id
	 * instead and leaves this counter alone.
	 */
	protected int nextEditTextId;
	/**
	 * Getters read this map on the calling thread while UI-thread runnables add and remove
	 * entries, which is why a ConcurrentHashMap is used.
	 */
	protected Map<Integer, EditTextInformation> editTexts;
	/**
	 * Text size of a fresh GlapeEditText, measured in setViewFrameLayout; 0 until a layout has
	 * been set.
	 */
	protected float defaultFontHeight;

	/**
	 * Parent of all managed views; while it is null, fields exist only in editTexts and are added
	 * when setViewFrameLayout supplies a layout.
	 */
	protected FrameLayout viewFrameLayout;
	/** View that takes the focus away from an EditText when editing ends.
	 */
	protected View focusDummyView;
	/**
	 * Null before initialize and after terminate; calls arriving off the UI thread are then only
	 * logged and dropped.
	 */
	protected Callback callback;
	protected Rect visibleFrame;
	/**
	 * Last insets given to setWindowInsets; its bottom inset is compared with
	 * cutOutSafeArea.bottom to decide whether a keyboard is shown.
	 */
	protected Rect windowInsets;
	/**
	 * Only its bottom value is read, as the threshold above which the bottom window inset counts
	 * as a keyboard.
	 */
	protected Rect cutOutSafeArea;
	/**
	 * Empty while no keyboard is known to be shown; set on show and frame change and zeroed on
	 * hide in updateKeyboardFrame.
	 */
	protected Rect keyboardRect;
	/**
	 * Set when a field gains focus; cleared on focus loss when no keyboard is shown, otherwise
	 * later, when the keyboard hides, via pendingEndEdit.
	 */
	protected EditTextInformation currentEdit;
	/** Set when editing ended while the keyboard is still shown. */
	protected boolean pendingEndEdit;
	/** Id of the EditText that was clicked or asked to start editing, until it gains the focus.
	 */
	protected int lastClickedId;
	/** Id of the EditText that lost the focus while another one was about to gain it.
	 */
	protected int pendingFocusId;

	/**
	 * Only sets up empty state; initialize must be called before the native side can reach this
	 * adapter.
	 */
	public EditTextAdapter(Context context) {
		this.context = context;
		callback = null;
		nextEditTextId = 0;
		editTexts = new ConcurrentHashMap<>();
		defaultFontHeight = 0;

		viewFrameLayout = null;
		visibleFrame = new Rect();
		windowInsets = new Rect();
		cutOutSafeArea = new Rect();
		keyboardRect = new Rect();
		currentEdit = null;
		pendingEndEdit = false;
		lastClickedId = -1;
		pendingFocusId = -1;
	}

	public void initialize(Callback callback) {
		this.callback = callback;
		// The callback is stored before registering so that an exception thrown during
		// registration can already be forwarded through it.
		try {
			setAdapterInstanceNative(this);
		} catch (NativeException nex) {
			reportNativeException(nex);
		}
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	/**
	 * Unregisters from native first and clears the callback afterwards, so a failure while
	 * unregistering is still reported to the host.
	 */
	public void terminate() {
		try {
			setAdapterInstanceNative(null);
		} catch (NativeException nex) {
			reportNativeException(nex);
		}
		// With context null, later keyboard show and hide requests only log, and field creation
		// needs viewFrameLayout for a context.
		callback = null;
		context = null;
	}

	/**
	 * The id is reserved and returned immediately, but the view and map entry are built in the
	 * runnable, which may run later on the UI thread. Until it runs, getters for this id log "no
	 * such edit text" and return 0 or null. If the call comes off the UI thread with no callback
	 * set, no field is built but the id stays used.
	 */
	public int createEditText(final int x, final int y, final int width, final int height, final boolean isMultiLine) {
		final int editTextId = nextEditTextId;
		nextEditTextId++;
		// Without a callback the adapter id doubles as the Android view id.
		final int viewId =
			callback != null ? callback.generateChildViewId() : editTextId;

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				Context context = EditTextAdapter.this.context;
				// The frame layout's context is preferred over the one given to the constructor,
				// which terminate may have cleared.
				if (viewFrameLayout != null) {
					context = viewFrameLayout.getContext();
				}
				if (context == null) {
					DebugLog.logWarning(getLogTag(), "createEditText: Context is null.");
					return;
				}

				final EditTextInformation information = new EditTextInformation();
				information.editTextId = editTextId;
				information.editText = new GlapeEditText(context);
				// All next-focus ids point to the field itself, so focus search from it in any
				// direction resolves to the same view instead of moving to another one.
				information.editText.setId(viewId);
				information.editText.setNextFocusForwardId(viewId);
				information.editText.setNextFocusUpId(viewId);
				information.editText.setNextFocusLeftId(viewId);
				information.editText.setNextFocusRightId(viewId);
				information.editText.setNextFocusDownId(viewId);
				information.viewId = viewId;
				information.isMultiLine = isMultiLine;
				// New fields start hidden and become visible only through setIsVisible.
				information.setVisibility(false);
				information.editText.setGravity(Gravity.LEFT | Gravity.TOP);
				information.editText.setImeOptions(getBaseImeOptions());
				information.editText.setSingleLine(!isMultiLine);
				information.editText.setPadding(0, 0, 0, 0);
				information.editText.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
				// The tag carries editTextId so every listener can map a view back to its map
				// entry with a cast to int.
				information.editText.setTag(editTextId);
				// The cursor stays hidden until onClick, startEdit or a focus gain shows it.
				information.editText.setCursorVisible(false);
				information.editText.setOnClickListener(EditTextAdapter.this);
				information.editText.setOnFocusChangeListener(EditTextAdapter.this);
				// Android calls beforeTextChanged, onTextChanged and afterTextChanged in that
				// order for one edit; previousText holds the text captured in the first so the
				// second can compare old and new.
				information.editText.addTextChangedListener(new TextWatcher() {
					private String previousText;

					@Override
					public void afterTextChanged(Editable editable) {
						// information.text holds the old text while a change is being applied and
						// the new text from here on.
						previousText = null;
						information.text = editable.toString();

						try {
							onChangedTextNative(editTextId, information.text);
						} catch (NativeException nex) {
							reportNativeException(nex);
						}
					}

					@Override
					public void beforeTextChanged(CharSequence charSequence, int changeStart, int oldLength, int newLength) {
						// The pre-change string is kept both for the comparison in onTextChanged
						// and for converting its UTF-16 positions to code points.
						previousText = charSequence.toString();
						information.text = previousText;
					}

					// Turns Android's report (the span at changeStart of length oldLength was
					// replaced by newLength chars) into a smaller edit of start, deletion length and
					// insertion, found by comparing the replaced span before and after. The native
					// side gets this edit first, and the full text afterwards from afterTextChanged.
					@Override
					public void onTextChanged(CharSequence charSequence, int changeStart, int oldLength, int newLength) {
						int start, deletionLength;
						String insertion;
						// The replaced span kept its size or grew; the branch below handles a span
						// that shrank.
						if (oldLength <= newLength) {
							if (oldLength > 0 && newLength > 0) {
								String deletionBefore = previousText.subSequence(changeStart, changeStart + oldLength).toString();
								String deletionAfter = charSequence.subSequence(changeStart, changeStart + oldLength).toString();
								// prefix counts leading positions where the old span and the same
								// range of the new text hold equal chars.
								int prefix = 0;
								while (prefix < deletionBefore.length() && deletionBefore.charAt(prefix) == deletionAfter.charAt(prefix)) {
									prefix++;
								}
								// suffix counts positions from the end of the old span whose old
								// and new chars differ, stopping at the first position from the
								// end where they match.
								int suffix = 0;
								while (suffix < deletionBefore.length() && deletionBefore.charAt(deletionBefore.length() - suffix - 1) != deletionAfter.charAt(deletionBefore.length() - suffix - 1)) {
									suffix++;
								}
								// If the matching prefix ends just after a high surrogate, it is
								// shortened by one so the reported edit never starts inside a
								// surrogate pair.
								if (prefix > 0 && Character.isHighSurrogate(deletionBefore.charAt(prefix - 1))) {
									prefix--;
								}
								// All oldLength old chars are unchanged and the span grew, so this is a
								// pure insertion after them. Example: "ab" becomes "abc" at
								// changeStart=4 gives start 6, deletion 0, insertion "c".
								if (oldLength < newLength && prefix == deletionBefore.length()) {
									start = changeStart + prefix;
									deletionLength = 0;
									insertion = charSequence.subSequence(start, start + (newLength - oldLength)).toString();
								} else if (prefix > 0 && suffix > 0 && prefix + suffix == deletionBefore.length()) {
									// Example: old "ab" replaced by "axy" at changeStart 0 gives
									// prefix 1 ('a') and suffix 1 ('b' against 'x'), so start 1,
									// deletion 1 and insertion "xy".
									start = changeStart + prefix;
									deletionLength = suffix;
									insertion = charSequence.subSequence(start, start + deletionLength + (newLength - oldLength)).toString();
								} else {
									// No narrower edit was found, so the whole old span is
									// reported as replaced by the whole new span.
									start = changeStart;
									deletionLength = oldLength;
									insertion = charSequence.subSequence(start, start + newLength).toString();
								}
							} else if (newLength > 0) {
								// With oldLength 0 this is a plain insertion at changeStart;
								// inserting "xy" at 5 gives start 5, deletion 0, insertion "xy".
								start = changeStart + oldLength;
								deletionLength = 0;
								insertion = charSequence.subSequence(start, changeStart + newLength).toString();
							} else {
								// Both lengths are zero, so nothing is sent here; afterTextChanged
								// still reports the full text.
								return;
							}
						} else {
							// When newLength is 0 the span was simply deleted, handled in the last
							// branch.
							if (newLength > 0) {
								String deletionBefore = previousText.subSequence(changeStart, changeStart + newLength).toString();
								String deletionAfter = charSequence.subSequence(changeStart, changeStart + newLength).toString();
								// The span shrank and its first newLength chars are unchanged, so only
								// the trailing oldLength-newLength chars were deleted. Example: "abc"
								// becomes "ab" gives start changeStart+2, deletion 1.
								if (deletionBefore.equals(deletionAfter)) {
									start = changeStart + newLength;
									deletionLength = oldLength - newLength;
									insertion = "";
								} else {
									// The kept part differs too, so the whole old span is reported
									// as replaced by the newLength new chars.
									start = changeStart;
									deletionLength = oldLength;
									insertion = deletionAfter;
								}
							} else {
								// Pure deletion: oldLength chars at changeStart, with nothing
								// inserted.
								start = changeStart;
								deletionLength = oldLength;
								insertion = "";
							}
						}
						try {
							// Both ends are converted against previousText because start and
							// deletionLength are positions in the old text. Example: "😀a" deleting
							// 'a' at UTF-16 2 with length 1 gives code points 1 to 2, so length32
							// 1.
							int startUtf32Index = toCodePointIndex(previousText, start);
							int endUtf16Index = toCodePointIndex(previousText, start + deletionLength);
							int length32 = 0;
							// If the ends come out inverted, the error is logged and the edit is
							// still sent with length 0.
							if (startUtf32Index <= endUtf16Index) {
								length32 = endUtf16Index - startUtf32Index;
							} else {
								DebugLog.logError("EditTextAdapter",
									"onTextChanged: utf32Start is bigger than utf32End." +
										" text=\"" + previousText + "\"" +
										", utf32Start=" + startUtf32Index +
										", utf32End=" + endUtf16Index);
							}
							onChangingTextNative(editTextId, startUtf32Index, length32, insertion);
						} catch (NativeException nex) {
							reportNativeException(nex);
						}
					}
				});
				information.editText.setOnEditorActionListener(EditTextAdapter.this);
				information.editText.setListener(EditTextAdapter.this);
				information.editTextLayoutParams = new FrameLayout.LayoutParams(0, 0);
				information.setSize(width, height);
				information.editTextLayoutParams.gravity = (Gravity.LEFT | Gravity.TOP);
				information.editTextLayoutParams.setMargins(x, y, 0, 0);
				information.updateCache();
				editTexts.put(editTextId, information);

				if (viewFrameLayout != null) {
					viewFrameLayout.addView(information.editText, information.editTextLayoutParams);
				}
			}
		};
		if (ApplicationUtil.isUIThread()) {
			runnable.run();
		} else {
			if (callback == null) {
				DebugLog.logError(getLogTag(), "createEditText: callback is not set.");
			} else {
				callback.runOnUIThread(runnable);
			}
		}
		return editTextId;
	}

	/**
	 * Adopts an existing view instead of creating one: its Android id becomes both adapter id and
	 * viewId and is returned immediately. The field is forced single-line, and unlike
	 * createEditText it is not added to the frame layout here and its visibility, cursor and size
	 * are left as they are; setViewFrameLayout adds every mapped field later.
	 */
	public int registerEditText(GlapeEditText glapeEditText) {
		final int editTextId = glapeEditText.getId();
		final GlapeEditText editText = glapeEditText;

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				Context context = EditTextAdapter.this.context;
				if (viewFrameLayout != null) {
					context = viewFrameLayout.getContext();
				}
				if (context == null) {
					DebugLog.logWarning(getLogTag(), "createEditText: Context is null.");
					return;
				}

				final EditTextInformation information = new EditTextInformation();
				information.editTextId = editTextId;
				information.editText = editText;
				// nextEditTextId is not advanced, so ids from this method and from createEditText
				// come from separate sources.
				information.viewId = editTextId;
				information.isMultiLine = false;
				information.editText.setGravity(Gravity.LEFT | Gravity.TOP);
				information.editText.setImeOptions(getBaseImeOptions());
				information.editText.setSingleLine(true);
				information.editText.setPadding(0, 0, 0, 0);
				information.editText.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
				information.editText.setTag(editTextId);
				information.editText.setOnClickListener(EditTextAdapter.this);
				information.editText.setOnFocusChangeListener(EditTextAdapter.this);
				// Same change-splitting watcher as in createEditText, reporting under this view's
				// id.
				information.editText.addTextChangedListener(new TextWatcher() {
					private String previousText;

					@Override
					public void afterTextChanged(Editable editable) {
						previousText = null;
						information.text = editable.toString();

						try {
							onChangedTextNative(editTextId, information.text);
						} catch (NativeException nex) {
							reportNativeException(nex);
						}
					}

					@Override
					public void beforeTextChanged(CharSequence charSequence, int changeStart, int oldLength, int newLength) {
						previousText = charSequence.toString();
						information.text = previousText;
					}

					@Override
					public void onTextChanged(CharSequence charSequence, int changeStart, int oldLength, int newLength) {
						int start, deletionLength;
						String insertion;
						if (oldLength <= newLength) {
							if (oldLength > 0 && newLength > 0) {
								String deletionBefore = previousText.subSequence(changeStart, changeStart + oldLength).toString();
								String deletionAfter = charSequence.subSequence(changeStart, changeStart + oldLength).toString();
								int prefix = 0;
								while (prefix < deletionBefore.length() && deletionBefore.charAt(prefix) == deletionAfter.charAt(prefix)) {
									prefix++;
								}
								int suffix = 0;
								while (suffix < deletionBefore.length() && deletionBefore.charAt(deletionBefore.length() - suffix - 1) != deletionAfter.charAt(deletionBefore.length() - suffix - 1)) {
									suffix++;
								}
								if (prefix > 0 && Character.isHighSurrogate(deletionBefore.charAt(prefix - 1))) {
									prefix--;
								}
								if (oldLength < newLength && prefix == deletionBefore.length()) {
									start = changeStart + prefix;
									deletionLength = 0;
									insertion = charSequence.subSequence(start, start + (newLength - oldLength)).toString();
								} else if (prefix > 0 && suffix > 0 && prefix + suffix == deletionBefore.length()) {
									start = changeStart + prefix;
									deletionLength = suffix;
									insertion = charSequence.subSequence(start, start + deletionLength + (newLength - oldLength)).toString();
								} else {
									start = changeStart;
									deletionLength = oldLength;
									insertion = charSequence.subSequence(start, start + newLength).toString();
								}
							} else if (newLength > 0) {
								start = changeStart + oldLength;
								deletionLength = 0;
								insertion = charSequence.subSequence(start, changeStart + newLength).toString();
							} else {
								return;
							}
						} else {
							if (newLength > 0) {
								String deletionBefore = previousText.subSequence(changeStart, changeStart + newLength).toString();
								String deletionAfter = charSequence.subSequence(changeStart, changeStart + newLength).toString();
								if (deletionBefore.equals(deletionAfter)) {
									start = changeStart + newLength;
									deletionLength = oldLength - newLength;
									insertion = "";
								} else {
									start = changeStart;
									deletionLength = oldLength;
									insertion = deletionAfter;
								}
							} else {
								start = changeStart;
								deletionLength = oldLength;
								insertion = "";
							}
						}
						try {
							int startUtf32Index = toCodePointIndex(previousText, start);
							int endUtf16Index = toCodePointIndex(previousText, start + deletionLength);
							int length32 = 0;
							if (startUtf32Index <= endUtf16Index) {
								length32 = endUtf16Index - startUtf32Index;
							} else {
								DebugLog.logError("EditTextAdapter",
									"onTextChanged: utf32Start is bigger than utf32End." +
										" text=\"" + previousText + "\"" +
										", utf32Start=" + startUtf32Index +
										", utf32End=" + endUtf16Index);
							}
							onChangingTextNative(editTextId, startUtf32Index, length32, insertion);
						} catch (NativeException nex) {
							reportNativeException(nex);
						}
					}
				});
				information.editText.setOnEditorActionListener(EditTextAdapter.this);
				information.editText.setListener(EditTextAdapter.this);
				// The params keep size 0x0 without margins until setSize or setPosition changes
				// them.
				information.editTextLayoutParams = new FrameLayout.LayoutParams(0, 0);
				information.editTextLayoutParams.gravity = (Gravity.LEFT | Gravity.TOP);
				information.updateCache();
				editTexts.put(editTextId, information);
			}
		};
		if (ApplicationUtil.isUIThread()) {
			runnable.run();
		} else {
			if (callback == null) {
				DebugLog.logError(getLogTag(), "createEditText: callback is not set.");
			} else {
				callback.runOnUIThread(runnable);
			}
		}
		return editTextId;
	}

	/**
	 * Unknown ids only log. The entry is removed from the map and its view references cleared, so
	 * setters still queued for this id afterwards find nothing and only log.
	 */
	public void destroyEditText(final int editTextId) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				EditTextInformation information = editTexts.get(editTextId);
				if (information == null) {
					DebugLog.logWarning(getLogTag(), "destroyEditText: There is no such edit text:" + editTextId);
					return;
				}
				// endEdit runs inline here because this runnable is already on the UI thread, so
				// focus moves away and the keyboard hides before the view is removed.
				if (currentEdit == information) {
					endEdit(editTextId);
				}
				editTexts.remove(editTextId);

				if (viewFrameLayout != null) {
					viewFrameLayout.removeView(information.editText);
				}
				// The same EditTextInformation may still be referenced from the TextWatcher
				// closure; clearing the view reference here detaches it from the view.
				information.editText = null;
				information.editTextLayoutParams = null;

				if (viewFrameLayout != null) {
					viewFrameLayout.requestLayout();
				}
			}
		};
		if (ApplicationUtil.isUIThread()) {
			runnable.run();
		} else {
			if (callback == null) {
				DebugLog.logError(getLogTag(), "destroyEditText: callback is not set.");
			} else {
				callback.runOnUIThread(runnable);
			}
		}
	}

	/**
	 * Moves focus away from the field, which makes onFocusChange report the end of editing to
	 * native, and hides the keyboard; the focus move itself does not clear currentEdit. When
	 * another field is currently being edited, only the cursor of this one is hidden and focus and
	 * keyboard are left alone.
	 */
	public void endEdit(final int editTextId) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				EditTextInformation information = editTexts.get(editTextId);
				if (information == null) {
					DebugLog.logWarning(getLogTag(), "endEdit: There is no such edit text:" + editTextId);
					return;
				}
				// currentEdit being null also counts as the same edit, so focus and keyboard
				// handling still happen.
				boolean isDifferentEdit = (currentEdit != null && currentEdit != information);
				boolean setFocusNeeded = !isDifferentEdit;
				boolean hideSoftInputLater = false;
				if (!isDifferentEdit) {
					// From API 24 the keyboard is hidden after focus has moved; on older versions
					// it is hidden before.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						hideSoftInputLater = true;
					} else {
						hideSoftInput(information.editText);
						hideSoftInputLater = false;
					}
				}
				information.editText.setCursorVisible(false);
				// Focus goes to focusDummyView when one is set; otherwise the field just clears
				// its focus.
				if (setFocusNeeded) {
					if (focusDummyView != null) {
						focusDummyView.requestFocus();
					} else {
						information.editText.clearFocus();
					}
				}
				if (hideSoftInputLater) {
					hideSoftInput(information.editText);
				}
			}
		};
		if (ApplicationUtil.isUIThread()) {
			runnable.run();
		} else {
			if (callback == null) {
				DebugLog.logError(getLogTag(), "endEdit: callback is not set.");
			} else {
				callback.runOnUIThread(runnable);
			}
		}
	}

	/**
	 * Returns the cached size last read in updateCache or set by setFontHeight, or 0 for an
	 * unknown id.
	 */
	public float getFontHeight(int editTextId) {
		EditTextInformation information = editTexts.get(editTextId);
		if (information == null) {
			DebugLog.logWarning(getLogTag(), "getFontHeight: There is no such edit text:" + editTextId);
			return 0;
		}
		return information.fontHeight;
	}

	/**
	 * Returns code-point indices {start, end} from the cache, or null for an unknown id.
	 */
	public int[] getSelectionRange(int editTextId) {
		EditTextInformation information = editTexts.get(editTextId);
		if (information == null) {
			DebugLog.logWarning(getLogTag(), "getSelectionRange: There is no such edit text:" + editTextId);
			return null;
		}
		return new int[] { information.selectionStart, information.selectionEnd };
	}

	public String getText(int editTextId) {
		EditTextInformation information = editTexts.get(editTextId);
		if (information == null) {
			DebugLog.logWarning(getLogTag(), "getText: There is no such edit text:" + editTextId);
			return null;
		}
		return information.text;
	}

	/**
	 * Stays true after focus loss while pendingEndEdit waits for the keyboard to hide, or while
	 * focus is being handed to another field.
	 */
	public boolean isEditing() {
		return currentEdit != null;
	}

	/**
	 * Acts only when the clicked field does not yet have focus; a click on the focused field
	 * changes nothing here.
	 */
	@Override
	public void onClick(View view) {
		if (!(view instanceof EditText)) {
			return;
		}
		if (view.getTag() == null) {
			return;
		}
		int editTextId = (int)view.getTag();
		EditTextInformation information = editTexts.get(editTextId);
		if (information == null) {
			DebugLog.logWarning(getLogTag(), "onClick: There is no such edit text:" + editTextId);
			return;
		}

		if (!information.editText.hasFocus()) {
			// Recording the id before requesting focus lets onFocusChange know that focus is
			// moving by a click: the field losing focus is marked pending instead of ending the
			// edit, and the cursor is not set again.
			lastClickedId = editTextId;
			information.editText.setCursorVisible(true);
			information.editText.requestFocusFromTouch();
			if (viewFrameLayout != null) {
				viewFrameLayout.requestLayout();
			}
			// Requested after focus because showSoftInputWithRetry does nothing for a view that is
			// not focused.
			showSoftInputWithRetry(information.editText, 0);
		}
	}

	/**
	 * Asks for the keyboard only while the view is focused, and stops silently once it is not.
	 * Each refused request posts another attempt through the callback, up to retryCount 5, so at
	 * most six attempts are made.
	 */
	private void showSoftInputWithRetry(final EditText editText, final int retryCount) {
		if (editText != null && editText.isFocused()) {
			if (context == null) {
				DebugLog.logWarning(getLogTag(), "showSoftInput: context is null.");
				return;
			}
			InputMethodManager inputMethodManager =
				(InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (inputMethodManager == null) {
				DebugLog.logError(getLogTag(), "showSoftInput: Failed to get Input Method service.");
				return;
			}
			if (!inputMethodManager.showSoftInput(editText, 0)) {
				// Five retries have already been made after the first attempt; give up.
				if (retryCount >= 5) {
					return;
				}
				if (callback == null) {
					DebugLog.logWarning(getLogTag(), "showSoftInput: callback is null.");
					return;
				}
				callback.runOnUIThread(new Runnable() {
					@Override
					public void run() {
						showSoftInputWithRetry(editText, retryCount + 1);
					}
				});
			}
		}
	}

	/**
	 * Null views, a missing context or a missing input method service leave the keyboard as it is,
	 * with a log line for the latter two.
	 */
	private void hideSoftInput(EditText editText) {
		if (editText == null) {
			return;
		}
		if (context == null) {
			DebugLog.logWarning(getLogTag(), "hideSoftInput: context is null.");
			return;
		}
		InputMethodManager inputMethodManager =
			(InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputMethodManager == null) {
			DebugLog.logError(getLogTag(), "hideSoftInput: Failed to get Input Method service.");
			return;
		}
		inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	/**
	 * Multi-line fields return false so the IME's return key keeps its default handling. For
	 * single-line fields every listed action is forwarded as a return-key press and consumed;
	 * other action ids are left to default handling. Unlike onGlapeEditTextPressReturnKey, this
	 * path does not end editing.
	 */
	@Override
	public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
		if (textView == null) {
			return false;
		}

		if (textView.getTag() == null) {
			return false;
		}
		int editTextId = (int)textView.getTag();
		EditTextInformation information = editTexts.get(editTextId);
		if (information == null) {
			DebugLog.logWarning(getLogTag(), "onEditorAction: There is no such edit text:" + editTextId);
			return false;
		}

		if (information.isMultiLine) {
			return false;
		}

		switch (actionId) {
		case EditorInfo.IME_ACTION_GO:
		case EditorInfo.IME_ACTION_NEXT:
		case EditorInfo.IME_ACTION_DONE:
		case EditorInfo.IME_ACTION_NONE:
		case EditorInfo.IME_ACTION_SEARCH:
		case EditorInfo.IME_ACTION_SEND:
		case EditorInfo.IME_ACTION_PREVIOUS:
		case EditorInfo.IME_ACTION_UNSPECIFIED:
			try {
				onPressReturnKeyNative(editTextId);
			} catch (NativeException nex) {
				reportNativeException(nex);
			}
			return true;
		default:
			break;
		}

		return false;
	}

	/**
	 * Gaining focus starts an edit and losing it ends one, with native told each time. The
	 * bookkeeping distinguishes a hand-off between fields, when lastClickedId is set, from a real
	 * end of editing, so currentEdit and full-screen suppression stay in place while focus moves
	 * from one field to another.
	 */
	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		if (!(view instanceof EditText)) {
			return;
		}
		if (view.getTag() == null) {
			return;
		}
		int editTextId = (int)view.getTag();
		EditTextInformation information = editTexts.get(editTextId);
		if (information == null) {
			DebugLog.logWarning(getLogTag(), "onFocusChange: There is no such edit text:" + editTextId);
			return;
		}
		// Read before the focus-gain branch resets pendingFocusId, so the suppression check below
		// still sees whether this gain ends a hand-off.
		boolean isPending = pendingFocusId != -1;

		if (hasFocus) {
			// A clicked or started field already showed its cursor, so only other focus paths need
			// it here.
			if (editTextId != lastClickedId) {
				information.editText.setCursorVisible(true);
			}

			lastClickedId = -1;
			pendingFocusId = -1;
			currentEdit = information;
			try {
				onStartEditNative(editTextId);
			} catch (NativeException nex) {
				reportNativeException(nex);
			}
			// Focus came back, so any end of editing still waiting for the keyboard to hide is
			// dropped.
			pendingEndEdit = false;
		} else {
			if (information.editText == view) {
				information.editText.setCursorVisible(false);
			} else {
				DebugLog.logWarning(getLogTag(), "onFocusChange: Unfocused EditText is different.");
			}

			// Layout sizes stay 0 when there is no layout yet, which gives ratios of 0.
			int layoutWidth = 0;
			int layoutHeight = 0;
			Layout layout = information.editText.getLayout();
			if (layout != null) {
				layoutWidth = layout.getWidth();
				layoutHeight = layout.getHeight();
			}
			// A ratio is only computed when the content is larger than the view, avoiding a zero
			// or negative divisor. Example: layout width 500, view width 200 and scrollX 150 give
			// 150 / 300 = 0.5.
			float scrollXRatio = 0;
			if (information.editText.getWidth() < layoutWidth) {
				scrollXRatio = (float)information.editText.getScrollX() /
					(layoutWidth - information.editText.getWidth());
			}
			float scrollYRatio = 0;
			if (information.editText.getHeight() < layoutHeight) {
				scrollYRatio = (float)information.editText.getScrollY() /
					(layoutHeight - information.editText.getHeight());
			}
			try {
				onEndEditNative(editTextId, scrollXRatio, scrollYRatio);
			} catch (NativeException nex) {
				reportNativeException(nex);
			}

			// Another field is about to take focus, so this one is marked pending and currentEdit
			// stays until that field gains it. Otherwise editing ends now when no keyboard is
			// shown, or when updateKeyboardFrame sees the keyboard hide.
			if (lastClickedId != -1) {
				pendingFocusId = editTextId;
			} else if (keyboardRect.isEmpty()) {
				currentEdit = null;
			} else {
				pendingEndEdit = true;
			}
		}

		// Suppression starts only when editing begins from nothing, and stops only when no other
		// field is about to take focus, so a switch between fields causes neither a stop nor a
		// start.
		if (hasFocus) {
			if (!isPending && callback != null) {
				callback.startSuppressionFullScreenMode();
			}
		} else {
			if (lastClickedId == -1 && callback != null) {
				callback.stopSuppressionFullScreenMode();
			}
		}
	}

	/**
	 * Compares the bottom inset before and after against cutOutSafeArea.bottom to detect the
	 * keyboard: crossing above the threshold while no keyboard is known is a show, crossing back
	 * below it while one is known is a hide, and any other bottom change while shown, or a forced
	 * call, is a frame change. Each case updates keyboardRect before notifying native.
	 */
	protected void updateKeyboardFrame(Rect windowInsets, Rect newWindowInsets, boolean forced) {
		if (viewFrameLayout == null) {
			return;
		}
		// -1 tells native that no field is being edited.
		int currentEditId = -1;
		if (currentEdit != null) {
			currentEditId = currentEdit.editTextId;
		}

		// Show: the from-rectangle sits just below the frame and the to-rectangle is the bottom
		// strip of inset height. Example: frame height 1000 and new bottom inset 400 give from top
		// 1000, height 400, and to top 600, height 400.
		if (keyboardRect.isEmpty() && windowInsets.bottom <= cutOutSafeArea.bottom && newWindowInsets.bottom > cutOutSafeArea.bottom) {
			Rect toKeyboardRect = new Rect();
			Rect fromKeyboardRect = new Rect();

			fromKeyboardRect.left = windowInsets.left;
			fromKeyboardRect.right = viewFrameLayout.getWidth() - windowInsets.right;
			fromKeyboardRect.top = viewFrameLayout.getHeight();
			fromKeyboardRect.bottom = viewFrameLayout.getHeight() + newWindowInsets.bottom;
			toKeyboardRect.left = newWindowInsets.left;
			toKeyboardRect.right = viewFrameLayout.getWidth() - newWindowInsets.right;
			toKeyboardRect.top = viewFrameLayout.getHeight() - newWindowInsets.bottom;
			toKeyboardRect.bottom = viewFrameLayout.getHeight();

			keyboardRect.set(toKeyboardRect);
			try {
				onKeyboardShowNative(currentEditId,
					fromKeyboardRect.left, fromKeyboardRect.top,
					fromKeyboardRect.width(), fromKeyboardRect.height(),
					toKeyboardRect.left, toKeyboardRect.top,
					toKeyboardRect.width(), toKeyboardRect.height());
			} catch (NativeException nex) {
				reportNativeException(nex);
			}
		} else if (!keyboardRect.isEmpty() && windowInsets.bottom > cutOutSafeArea.bottom && newWindowInsets.bottom <= cutOutSafeArea.bottom) {
			// Hide: the from-rectangle is the stored keyboard rectangle, the to-rectangle starts
			// at the frame's bottom edge and is as tall as the remaining bottom inset.
			Rect toKeyboardRect = new Rect();
			Rect fromKeyboardRect = new Rect();

			fromKeyboardRect.set(keyboardRect);
			toKeyboardRect.left = newWindowInsets.left;
			toKeyboardRect.right = viewFrameLayout.getWidth() - newWindowInsets.right;
			toKeyboardRect.top = viewFrameLayout.getHeight();
			toKeyboardRect.bottom = viewFrameLayout.getHeight() + newWindowInsets.bottom;

			// Cleared before the pending end of editing is completed, so a later show is detected
			// from an empty rectangle again.
			keyboardRect.set(0, 0, 0, 0);
			try {
				onKeyboardHideNative(currentEditId,
					fromKeyboardRect.left, fromKeyboardRect.top,
					fromKeyboardRect.width(), fromKeyboardRect.height(),
					toKeyboardRect.left, toKeyboardRect.top,
					toKeyboardRect.width(), toKeyboardRect.height());
			} catch (NativeException nex) {
				reportNativeException(nex);
			}

			// Finishes the end of editing that onFocusChange postponed while the keyboard was
			// still shown.
			if (pendingEndEdit) {
				currentEdit = null;
				pendingEndEdit = false;
			}
		} else if (!keyboardRect.isEmpty() && (windowInsets.bottom != newWindowInsets.bottom || forced)) {
			// Frame change: the keyboard stays shown and the rectangle is rebuilt from the new
			// inset and current frame size.
			Rect toKeyboardRect = new Rect();
			Rect fromKeyboardRect = new Rect();

			fromKeyboardRect.set(keyboardRect);
			toKeyboardRect.left = newWindowInsets.left;
			toKeyboardRect.right = viewFrameLayout.getWidth() - newWindowInsets.right;
			toKeyboardRect.top = viewFrameLayout.getHeight() - newWindowInsets.bottom;
			toKeyboardRect.bottom = viewFrameLayout.getHeight();

			keyboardRect.set(toKeyboardRect);
			try {
				onKeyboardFrameChangeNative(currentEditId,
					fromKeyboardRect.left, fromKeyboardRect.top,
					fromKeyboardRect.width(), fromKeyboardRect.height(),
					toKeyboardRect.left, toKeyboardRect.top,
					toKeyboardRect.width(), toKeyboardRect.height());
			} catch (NativeException nex) {
				reportNativeException(nex);
			}
		}
	}

	/**
	 * Logs the exception and forwards it to the host when a callback is set; null is ignored.
	 */
	protected void reportNativeException(NativeException nex) {
		if (nex == null) {
			return;
		}
		DebugLog.logErrorThrowable(getLogTag(), "catchNativeException: A native exception occurred.", nex);
		if (callback != null) {
			callback.catchNativeException(nex);
		}
	}

	/**
	 * Passing the same insets twice with forced set means only the frame-change case can fire, and
	 * only while a keyboard is shown, so the rectangle is rebuilt against the new frame size.
	 */
	public void onViewSizeChanged() {
		updateKeyboardFrame(windowInsets, windowInsets, true);
	}

	/**
	 * Equal insets are ignored, so the keyboard notifications fire only on a real change.
	 */
	public void setWindowInsets(Rect windowInsets) {
		if (windowInsets == null) {
			DebugLog.logWarning(getLogTag(), "setWindowInsets: Parameter insets cannot be a null.");
			return;
		}
		if (this.windowInsets.equals(windowInsets)) {
			return;
		}

		// Must run before the stored insets are overwritten, because updateKeyboardFrame compares
		// the old insets with the new ones.
		updateKeyboardFrame(this.windowInsets, windowInsets, false);
		this.windowInsets.set(windowInsets);
	}

	/**
	 * The view that endEdit moves focus to; with null, endEdit clears the field's focus instead.
	 */
	public void setFocusDummyView(View v) {
		if (focusDummyView == v) {
			return;
		}
		focusDummyView = v;
	}

	/**
	 * Only stored; the new threshold takes effect at the next inset change and does not
	 * re-evaluate the current keyboard state.
	 */
	public void setDisplayCutOutSafeAreaRect(Rect safeAreaRect) {
		if (safeAreaRect == null) {
			DebugLog.logWarning(getLogTag(), "setDisplayCutOutSafeAreaRect: Parameter rect cannot be a null.");
			return;
		}
		if (cutOutSafeArea.equals(safeAreaRect)) {
			return;
		}
		cutOutSafeArea.set(safeAreaRect);
	}

	/**
	 * Moves every mapped field from the old layout to the new one with its own layout params; null
	 * only detaches them. Passing the current layout again does nothing.
	 */
	public void setViewFrameLayout(FrameLayout frameLayout) {
		if (viewFrameLayout == frameLayout) {
			return;
		}
		if (viewFrameLayout != null) {
			for (Integer subEditTextId : editTexts.keySet()) {
				EditTextInformation subInformation = editTexts.get(subEditTextId);
				viewFrameLayout.removeView(subInformation.editText);
			}
		}
		viewFrameLayout = frameLayout;
		if (viewFrameLayout != null) {
			// A throwaway field is created only to read the default text size that
			// getDefaultFontHeight returns.
			GlapeEditText defaultFontEditText =
				new GlapeEditText(viewFrameLayout.getContext());
			defaultFontHeight = defaultFontEditText.getTextSize();

			for (Integer subEditTextId : editTexts.keySet()) {
				EditTextInformation subInformation = editTexts.get(subEditTextId);
				viewFrameLayout.addView(subInformation.editText, subInformation.editTextLayoutParams);
			}
		}
	}

	/**
	 * Applies the alpha directly to the view; an unknown id only logs.
	 */
	public void setAlpha(final int editTextId, final float alpha) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				EditTextInformation information = editTexts.get(editTextId);
				if (information == null) {
					DebugLog.logWarning(getLogTag(), "setAlpha: There is no such edit text:" + editTextId);
					return;
				}
				information.editText.setAlpha(alpha);
			}
		};
		if (ApplicationUtil.isUIThread()) {
			runnable.run();
		} else {
			if (callback == null) {
				DebugLog.logError(getLogTag(), "setAlpha: callback is not set.");
			} else {
				callback.runOnUIThread(runnable);
			}
		}
	}

	public void setBackgroundColor(final int editTextId, final int rgbaColor) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				EditTextInformation information = editTexts.get(editTextId);
				if (information == null) {
					DebugLog.logWarning(getLogTag(), "setBackgroundColor: There is no such edit text:" + editTextId);
					return;
				}
				// The native RGBA value is converted with NativeLoader.reverseBytes before it
				// reaches the view, as in setTextColor.
				information.editText.setBackgroundColor(NativeLoader.reverseBytes(rgbaColor));
			}
		};
		if (ApplicationUtil.isUIThread()) {
			runnable.run();
		} else {
			if (callback == null) {
				DebugLog.logError(getLogTag(), "setBackgroundColor: callback is not set.");
			} else {
				callback.runOnUIThread(runnable);
			}
		}
	}

	/**
	 * The cache is updated first so getFontHeight returns the new size even before the view lays
	 * out again.
	 */
	public void setFontHeight(final int editTextId, final float fontHeight) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				EditTextInformation information = editTexts.get(editTextId);
				if (information == null) {
					DebugLog.logWarning(getLogTag(), "setFontHeight: There is no such edit text:" + editTextId);
					return;
				}
				information.fontHeight = fontHeight;
				// The height is applied in pixels (COMPLEX_UNIT_PX), not scaled units.
				information.editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, information.fontHeight);
			}
		};
		if (ApplicationUtil.isUIThread()) {
			runnable.run();
		} else {
			if (callback == null) {
				DebugLog.logError(getLogTag(), "setFontHeight: callback is not set.");
			} else {
				callback.runOnUIThread(runnable);
			}
		}
	}

	/**
	 * Looks up the typeface by name through FontUtil; an unknown name logs and leaves the current
	 * typeface in place.
	 */
	public void setFontName(final int editTextId, final String fontName) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				EditTextInformation information = editTexts.get(editTextId);
				if (information == null) {
					DebugLog.logWarning(getLogTag(), "setFontName: There is no such edit text:" + editTextId);
					return;
				}
				Typeface editTextTypeface = FontUtil.getTypeface(fontName);
				if (editTextTypeface == null) {
					DebugLog.logError(getLogTag(), "setFontName: Failed to get a typeface: " + fontName);
					return;
				}
				information.editText.setTypeface(editTextTypeface);
			}
		};
		if (ApplicationUtil.isUIThread()) {
			runnable.run();
		} else {
			if (callback == null) {
				DebugLog.logError(getLogTag(), "setFontName: callback is not set.");
			} else {
				callback.runOnUIThread(runnable);
			}
		}
	}

	public void setHorizontalAlignment(final int editTextId, final int horizontalAlignment) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				EditTextInformation information = editTexts.get(editTextId);
				if (information == null) {
					DebugLog.logWarning(getLogTag(), "setHorizontalAlignment: There is no such edit text:" + editTextId);
					return;
				}
				// Vertical gravity follows the line mode: multi-line fields stay top-aligned,
				// single-line fields are centred vertically once an alignment is set, although
				// creation gave them TOP.
				final int horizontalAlignmentMask =
					information.isMultiLine ?
						Gravity.TOP : Gravity.CENTER_VERTICAL;
				switch (horizontalAlignment) {
				case 0: //Left
					information.editText.setGravity(Gravity.LEFT | horizontalAlignmentMask);
					break;
				case 1: //Center
					information.editText.setGravity(Gravity.CENTER_HORIZONTAL | horizontalAlignmentMask);
					break;
				case 2: //Right
					information.editText.setGravity(Gravity.RIGHT | horizontalAlignmentMask);
					break;
				// Invalid values leave the gravity unchanged.
				default:
					DebugLog.logWarning(getLogTag(), "setHorizontalAlignment: Invalid alignment value: " + horizontalAlignment);
					break;
				}
			}
		};
		if (ApplicationUtil.isUIThread()) {
			runnable.run();
		} else {
			if (callback == null) {
				DebugLog.logError(getLogTag(), "setHorizontalAlignment: callback is not set.");
			} else {
				callback.runOnUIThread(runnable);
			}
		}
	}

	/**
	 * Enabling or disabling the view is followed by a layout request on the frame layout.
	 */
	public void setIsEnable(final int editTextId, final boolean isEnabled) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				EditTextInformation information = editTexts.get(editTextId);
				if (information == null) {
					DebugLog.logWarning(getLogTag(), "setIsEnable: There is no such edit text:" + editTextId);
					return;
				}
				information.editText.setEnabled(isEnabled);
				if (viewFrameLayout != null) {
					viewFrameLayout.requestLayout();
				}
			}
		};
		if (ApplicationUtil.isUIThread()) {
			runnable.run();
		} else {
			if (callback == null) {
				DebugLog.logError(getLogTag(), "setIsEnable: callback is not set.");
			} else {
				callback.runOnUIThread(runnable);
			}
		}
	}

	public void setIsVisible(final int editTextId, final boolean isVisible) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				EditTextInformation information = editTexts.get(editTextId);
				if (information == null) {
					DebugLog.logWarning(getLogTag(), "setIsVisible: There is no such edit text:" + editTextId);
					return;
				}
				information.setVisibility(isVisible);
				if (viewFrameLayout != null) {
					viewFrameLayout.requestLayout();
				}
			}
		};
		if (ApplicationUtil.isUIThread()) {
			runnable.run();
		} else {
			if (callback == null) {
				DebugLog.logError(getLogTag(), "setIsVisible: callback is not set.");
			} else {
				callback.runOnUIThread(runnable);
			}
		}
	}

	public void setKeyboardType(final int editTextId, final int keyboardType) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				EditTextInformation information = editTexts.get(editTextId);
				if (information == null) {
					DebugLog.logWarning(getLogTag(), "setKeyboardType: There is no such edit text:" + editTextId);
					return;
				}
				// The multi-line flag is added only to the text-class types; number and phone
				// types never carry it.
				final int inputTypeMask = information.isMultiLine ?
					InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0;
				switch (keyboardType) {
				case 0: //Normal
					information.editText.setInputType(
						InputType.TYPE_CLASS_TEXT |
							inputTypeMask);
					break;
				case 1: //Number
					information.editText.setInputType(
						InputType.TYPE_CLASS_NUMBER);
					break;
				case 2: //Decimal number
					information.editText.setInputType(
						InputType.TYPE_CLASS_NUMBER |
							InputType.TYPE_NUMBER_FLAG_DECIMAL);
					break;
				case 3: //E-mail
					information.editText.setInputType(
						InputType.TYPE_CLASS_TEXT |
							InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS |
							inputTypeMask);
					break;
				case 4: //URL
					information.editText.setInputType(
						InputType.TYPE_CLASS_TEXT |
							InputType.TYPE_TEXT_VARIATION_URI |
							inputTypeMask);
					break;
				case 5: //Telephone
					information.editText.setInputType(
						InputType.TYPE_CLASS_PHONE);
					break;
				// Unknown types fall back to normal text after a warning.
				default:
					DebugLog.logWarning(getLogTag(), "setKeyboardType: Unknown keyboard type value: " + keyboardType);
					information.editText.setInputType(
						InputType.TYPE_CLASS_TEXT |
							inputTypeMask);
					break;
				}
			}
		};
		if (ApplicationUtil.isUIThread()) {
			runnable.run();
		} else {
			if (callback == null) {
				DebugLog.logError(getLogTag(), "setKeyboardType: callback is not set.");
			} else {
				callback.runOnUIThread(runnable);
			}
		}
	}

	/**
	 * Padding goes straight to the view; creation and registration start it at zero on every side.
	 */
	public void setPadding(final int editTextId, final int left, final int top, final int right, final int bottom) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				EditTextInformation information = editTexts.get(editTextId);
				if (information == null) {
					DebugLog.logWarning(getLogTag(), "setPadding: There is no such edit text:" + editTextId);
					return;
				}
				information.editText.setPadding(left, top, right, bottom);
			}
		};
		if (ApplicationUtil.isUIThread()) {
			runnable.run();
		} else {
			if (callback == null) {
				DebugLog.logError(getLogTag(), "setPadding: callback is not set.");
			} else {
				callback.runOnUIThread(runnable);
			}
		}
	}

	public void setPosition(final int editTextId, final int x, final int y) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				EditTextInformation information = editTexts.get(editTextId);
				if (information == null) {
					DebugLog.logWarning(getLogTag(), "setPosition: There is no such edit text:" + editTextId);
					return;
				}
				// These margins belong to the params object that was handed to addView, so
				// changing them and requesting a layout moves the view.
				information.editTextLayoutParams.leftMargin = x;
				information.editTextLayoutParams.topMargin = y;
				if (viewFrameLayout != null) {
					viewFrameLayout.requestLayout();
				}
			}
		};
		if (ApplicationUtil.isUIThread()) {
			runnable.run();
		} else {
			if (callback == null) {
				DebugLog.logError(getLogTag(), "setPosition: callback is not set.");
			} else {
				callback.runOnUIThread(runnable);
			}
		}
	}

	public void setReturnKeyType(final int editTextId, final int returnKeyType) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				EditTextInformation information = editTexts.get(editTextId);
				if (information == null) {
					DebugLog.logWarning(getLogTag(), "setReturnKeyType: There is no such edit text:" + editTextId);
					return;
				}
				// Stored even for unknown values, and later read by onGlapeEditTextPressReturnKey.
				information.returnKeyType = returnKeyType;
				switch (returnKeyType) {
				case 0: //Default
					information.editText.setImeOptions(getBaseImeOptions());
					break;
				case 1: //Done
					information.editText.setImeOptions(getBaseImeOptions() | EditorInfo.IME_ACTION_DONE);
					break;
				case 2: //Go
					information.editText.setImeOptions(getBaseImeOptions() | EditorInfo.IME_ACTION_GO);
					break;
				case 3: //Next
					information.editText.setImeOptions(getBaseImeOptions() | EditorInfo.IME_ACTION_NEXT);
					break;
				case 4: //Search
					information.editText.setImeOptions(getBaseImeOptions() | EditorInfo.IME_ACTION_SEARCH);
					break;
				case 5: //Send
					information.editText.setImeOptions(getBaseImeOptions() | EditorInfo.IME_ACTION_SEND);
					break;
				default:
					DebugLog.logWarning(getLogTag(), "setReturnKeyType: Unknown return type value: " + returnKeyType);
					// Unknown values set the options to 0, which drops the base flag as well as
					// any action.
					information.editText.setImeOptions(0);
					break;
				}
			}
		};
		if (ApplicationUtil.isUIThread()) {
			runnable.run();
		} else {
			if (callback == null) {
				DebugLog.logError(getLogTag(), "setReturnKeyType: callback is not set.");
			} else {
				callback.runOnUIThread(runnable);
			}
		}
	}

	/**
	 * Inverse of the ratios sent from onFocusChange: each ratio is multiplied by the scrollable
	 * range. Example: layout width 800, view width 300 and xRatio 0.25 give scrollX round(500 *
	 * 0.25) = 125. Without usable layout information the whole call is posted again through the
	 * callback instead of scrolling.
	 */
	public void setScrollPositionRatio(final int editTextId, final float xRatio, final float yRatio) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				EditTextInformation information = editTexts.get(editTextId);
				if (information == null) {
					DebugLog.logWarning(getLogTag(), "setScrollPositionRatio: There is no such edit text:" + editTextId);
					return;
				}
				GlapeEditText subEditText = information.editText;
				if (subEditText == null) {
					return;
				}

				// Runs synchronously, but what it does is post a fresh setScrollPositionRatio call
				// to the UI thread rather than retry on the spot.
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						if (callback == null) {
							DebugLog.logError(getLogTag(), "setScrollPositionRatio: callback is not set.");
						} else {
							callback.runOnUIThread(new Runnable() {
								@Override
								public void run() {
									setScrollPositionRatio(editTextId, xRatio, yRatio);
								}
							});
						}
					}
				};

				int layoutWidth = 0;
				int layoutHeight = 0;
				Layout layout = subEditText.getLayout();
				// No layout yet; the request is deferred through the runnable above.
				if (layout == null) {
					//Layout information is needed.
					runnable.run();
					return;
				} else {
					layoutWidth = layout.getWidth();
					layoutHeight = layout.getHeight();
					// A field with text but a zero-sized layout has not been measured yet, so the
					// request is deferred too; an empty field with a zero-sized layout scrolls to
					// 0.
					if (subEditText.getText().length() > 0 && (layoutWidth <= 0 || layoutHeight <= 0)) {
						//Layout information is needed.
						runnable.run();
						return;
					}
				}
				// Content no larger than the view keeps a scroll of 0 on that axis.
				int scrollX = 0;
				if (subEditText.getWidth() < layoutWidth) {
					scrollX = Math.round((layoutWidth - subEditText.getWidth()) * xRatio);
				}
				int scrollY = 0;
				if (subEditText.getHeight() < layoutHeight) {
					scrollY = Math.round((layoutHeight - subEditText.getHeight()) * yRatio);
				}
				subEditText.setScrollX(scrollX);
				subEditText.setScrollY(scrollY);
			}
		};
		if (ApplicationUtil.isUIThread()) {
			runnable.run();
		} else {
			if (callback == null) {
				DebugLog.logError(getLogTag(), "setScrollPositionRatio: callback is not set.");
			} else {
				callback.runOnUIThread(runnable);
			}
		}
	}

	/**
	 * Converts the native code-point range against the view's live text instead of the cache, then
	 * clamps it before setSelection.
	 */
	public void setSelectionRange(final int editTextId, final int utf32Index, final int endUtf32Index) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				EditTextInformation information = editTexts.get(editTextId);
				if (information == null) {
					DebugLog.logWarning(getLogTag(), "setSelectionRange: There is no such edit text:" + editTextId);
					return;
				}
				String text = information.editText.getText().toString();
				int start = toUtf16Index(text, utf32Index);
				int end = toUtf16Index(text, endUtf32Index);
				int textLength = text.length();
				// Start is clamped into 0..length.
				start = (start < 0 ? 0 : (start > textLength ? textLength : start));
				// A negative end, or one before start, collapses to a caret at start; otherwise
				// end is capped at the length. Example: length 5, start 3 and end 1 give 3..3,
				// while end 9 gives 3..5.
				end = (end < 0 || start > end ? start : (end > textLength ? textLength : end));

				information.editText.setSelection(start, end);
			}
		};
		if (ApplicationUtil.isUIThread()) {
			runnable.run();
		} else {
			if (callback == null) {
				DebugLog.logError(getLogTag(), "setSelectionRange: callback is not set.");
			} else {
				callback.runOnUIThread(runnable);
			}
		}
	}

	/**
	 * Goes through EditTextInformation.setSize, so the 1-pixel minimum on API 28 and later applies
	 * here as well.
	 */
	public void setSize(final int editTextId, final int width, final int height) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				EditTextInformation information = editTexts.get(editTextId);
				if (information == null) {
					DebugLog.logWarning(getLogTag(), "setSize: There is no such edit text:" + editTextId);
					return;
				}
				information.setSize(width, height);
				if (viewFrameLayout != null) {
					viewFrameLayout.requestLayout();
				}
			}
		};
		if (ApplicationUtil.isUIThread()) {
			runnable.run();
		} else {
			if (callback == null) {
				DebugLog.logError(getLogTag(), "setSize: callback is not set.");
			} else {
				callback.runOnUIThread(runnable);
			}
		}
	}

	/**
	 * The cache is set before the view changes so getText sees the new text right away.
	 */
	public void setText(final int editTextId, final String text) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				EditTextInformation information = editTexts.get(editTextId);
				if (information == null) {
					DebugLog.logWarning(getLogTag(), "setText: There is no such edit text:" + editTextId);
					return;
				}
				information.text = text;
				// Setting the view's text runs the TextWatcher, so native also receives this text
				// through onChangingTextNative and onChangedTextNative.
				information.editText.setText(information.text);
			}
		};
		if (ApplicationUtil.isUIThread()) {
			runnable.run();
		} else {
			if (callback == null) {
				DebugLog.logError(getLogTag(), "setText: callback is not set.");
			} else {
				callback.runOnUIThread(runnable);
			}
		}
	}

	/**
	 * Same colour conversion as setBackgroundColor, applied to the text colour.
	 */
	public void setTextColor(final int editTextId, final int rgbaColor) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				EditTextInformation information = editTexts.get(editTextId);
				if (information == null) {
					DebugLog.logWarning(getLogTag(), "setTextColor: There is no such edit text:" + editTextId);
					return;
				}
				information.editText.setTextColor(NativeLoader.reverseBytes(rgbaColor));
			}
		};
		if (ApplicationUtil.isUIThread()) {
			runnable.run();
		} else {
			if (callback == null) {
				DebugLog.logError(getLogTag(), "setTextColor: callback is not set.");
			} else {
				callback.runOnUIThread(runnable);
			}
		}
	}

	/**
	 * Programmatic counterpart of onClick: shows the cursor, takes focus and requests the
	 * keyboard. Unlike onClick it also acts on a field that already has focus, in which case it
	 * only shows the cursor again and asks for the keyboard.
	 */
	public void startEdit(final int editTextId) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				EditTextInformation information = editTexts.get(editTextId);
				if (information == null) {
					DebugLog.logWarning(getLogTag(), "startEdit: There is no such edit text:" + editTextId);
					return;
				}
				information.editText.setCursorVisible(true);

				// lastClickedId is set only when focus will actually change, because onFocusChange
				// is what resets it.
				if (!information.editText.hasFocus()) {
					lastClickedId = editTextId;
				}

				// Uses requestFocus rather than requestFocusFromTouch, since no touch is involved
				// here.
				information.editText.requestFocus();

				if (viewFrameLayout != null) {
					viewFrameLayout.requestLayout();
				}
				showSoftInputWithRetry(information.editText, 0);
			}
		};
		if (ApplicationUtil.isUIThread()) {
			runnable.run();
		} else {
			if (callback == null) {
				DebugLog.logError(getLogTag(), "startEdit: callback is not set.");
			} else {
				callback.runOnUIThread(runnable);
			}
		}
	}

	/**
	 * Tag used by most of the adapter's log lines; a subclass can override it.
	 */
	protected String getLogTag() {
		return "EditTextAdapter";
	}

	/**
	 * 0 until setViewFrameLayout has measured a default field.
	 */
	public float getDefaultFontHeight() {
		return defaultFontHeight;
	}

	/**
	 * Forwards the key to native first and then ends editing, unless the field's return key type
	 * is 3 (Next), in which case focus and keyboard stay.
	 */
	@Override
	public void onGlapeEditTextPressReturnKey(GlapeEditText glapeEditText) {
		if (glapeEditText == null) {
			return;
		}
		if (glapeEditText.getTag() == null) {
			return;
		}
		int editTextId = (int)glapeEditText.getTag();
		EditTextInformation information = editTexts.get(editTextId);
		if (information == null) {
			DebugLog.logWarning(getLogTag(), "onGlapeEditTextPressReturnKey: There is no such edit text:" + editTextId);
			return;
		}
		try {
			onPressReturnKeyNative(editTextId);
		} catch (NativeException nex) {
			reportNativeException(nex);
		}
		// endEdit runs inline when this is called on the UI thread and is posted otherwise.
		if (information.returnKeyType != 3) {
			endEdit(information.editTextId);
		}
	}

	/**
	 * Only forwards the escape key to native; ending the edit, if wanted, is left to the native
	 * side calling endEdit.
	 */
	@Override
	public void onGlapeEditTextPressEscapeKey(GlapeEditText glapeEditText) {
		if (glapeEditText == null) {
			return;
		}
		if (glapeEditText.getTag() == null) {
			return;
		}
		int editTextId = (int)glapeEditText.getTag();
		EditTextInformation information = editTexts.get(editTextId);
		if (information == null) {
			DebugLog.logWarning(getLogTag(), "onGlapeEditTextPressEscapeKey: There is no such edit text:" + editTextId);
			return;
		}
		try {
			onPressEscapeKeyNative(editTextId);
		} catch (NativeException nex) {
			reportNativeException(nex);
		}
	}

	/**
	 * Forwards the tab key and shift state to native without moving focus here.
	 */
	@Override
	public void onGlapeEditTextPressTabKey(GlapeEditText glapeEditText, boolean isShiftPressed) {
		if (glapeEditText == null) {
			return;
		}
		if (glapeEditText.getTag() == null) {
			return;
		}
		int editTextId = (int)glapeEditText.getTag();
		EditTextInformation information = editTexts.get(editTextId);
		if (information == null) {
			DebugLog.logWarning(getLogTag(), "onGlapeEditTextPressTabKey: There is no such edit text:" + editTextId);
			return;
		}
		try {
			onPressTabKeyNative(editTextId, isShiftPressed);
		} catch (NativeException nex) {
			reportNativeException(nex);
		}
	}

	/**
	 * Keeps the cached selection current so getSelectionRange can answer from any thread.
	 */
	@Override
	public void onGlapeEditTextChangeSelection(GlapeEditText glapeEditText, int start, int end) {
		if (glapeEditText == null) {
			return;
		}
		if (glapeEditText.getTag() == null) {
			return;
		}
		int editTextId = (int)glapeEditText.getTag();
		EditTextInformation information = editTexts.get(editTextId);
		if (information == null) {
			DebugLog.logWarning(getLogTag(), "onGlapeEditTextChangeSelection: There is no such edit text:" + editTextId);
			return;
		}
		// Converted against information.text, which the TextWatcher keeps up to date with each
		// change.
		information.selectionStart = toCodePointIndex(information.text, information.editText.getSelectionStart());
		information.selectionEnd = toCodePointIndex(information.text, information.editText.getSelectionEnd());
	}
}
