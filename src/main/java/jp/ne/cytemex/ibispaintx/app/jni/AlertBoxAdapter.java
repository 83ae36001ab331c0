package jp.ne.cytemex.ibispaintx.app.jni;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import app.diagnostics.ButtonDialogBuilder;
import app.diagnostics.ButtonDialogBuilder.DialogButton;
import app.diagnostics.ButtonDialogBuilder.DialogButton.ButtonStyle;
import app.diagnostics.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import jp.ne.cytemex.ibispaint.app.R;
import jp.ne.cytemex.ibispaintx.app.glwtk.view.GlapeEditText;
import jp.ne.cytemex.ibispaintx.app.util.ApplicationUtil;

/**
 * A class of an adapter of an alert box.
 *
 */
public class AlertBoxAdapter {
    /**
     * An interface of a callback.
     *
     */
    public interface Callback {
        /**
         * This method is called when a native exception occurred.
         *
         * @param exception A native exception.
         */
        void catchNativeException(NativeException exception);

        /**
         * This method is called when an action needs to be executed on the UI thread.
         *
         * @param runnable A runnable which needs to be executed on the UI thread.
         */
        void runOnUIThread(Runnable runnable);
    }

    /**
     * A class of an alert box.
     *
     */
    private class AlertBox implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
        /** An ID of this alert box. */
        private int id;
        /** A Title of this alert box. */
        private String title;
        /** A message of this alert box. */
        private String message;
        /** A list of the texts and/or labels of each button of this alert box. index is key, and value is Strings. */
        private List<String> buttonTexts;
        /** An index of a button representing negative. */
        private int negativeIndex;
        /** An index of a button whose text color is red. */
        private int redIndex;
        /** An index of a button representing positive. */
        private int positiveIndex;
        /** A list of text fields of this alert box. index is key, and value is Strings. */
        private List<String> textFieldTexts;
        /** A value indicating whether to use ButtonDialogBuilder. */
        private boolean useCustomLayout;
        /** A value indicating whether this alert box has been dismissed. */
        private boolean dismissed;

        /** A builder for a nice dialog box with multiple buttons. Not null if ButtonDialogBuilder is used. */
        private ButtonDialogBuilder builder;
        /** An AlertDialog. */
        private AlertDialog dialog;
        /** An array converting "which" to index. Not null if AlertDialog.Builder is used. Key is button ID (AlertDialog.BUTTON_POSITIVE etc.) */
        private SparseIntArray buttonIndices;

        /**
         * Creates a new instance of a class of an alert box.
         *
         * @param id An ID of this alert box.
         * @param title A Title of this alert box.
         * @param message A message of this alert box.
         * @param buttonTexts A list of the texts and/or labels of each button of this alert box.
         * @param negativeIndex An index of a button representing negative.
         * @param redIndex An index of a button whose text color is red.
         * @param positiveIndex An index of a button representing positive.
         * @param textFieldTexts A list of text fields of this alert box.
         * @param useCustomLayout A value indicating whether to use ButtonDialogBuilder.
         */
        public AlertBox(
                int id, String title, String message,
                String[] buttonTexts,
                int negativeIndex, int redIndex, int positiveIndex,
                String[] textFieldTexts, boolean useCustomLayout) {
            this.id = id;
            this.title = title;
            this.message = message;
            // An empty or null array is stored as null, so every later check for "no buttons" only
            // needs to test for null or a size of 0.
            if(buttonTexts != null && buttonTexts.length > 0) {
                this.buttonTexts = new ArrayList<>(buttonTexts.length);
                Collections.addAll(this.buttonTexts, buttonTexts);
            } else {
                this.buttonTexts = null;
            }
            this.negativeIndex = negativeIndex;
            this.redIndex = redIndex;
            this.positiveIndex = positiveIndex;
            if(textFieldTexts != null && textFieldTexts.length > 0) {
                // Synchronized because the text watchers write into this list on the UI thread
                // while closeAlertBox may copy it under the adapter lock from another thread.
                this.textFieldTexts = Collections.synchronizedList(new ArrayList<String>(textFieldTexts.length));
                Collections.addAll(this.textFieldTexts, textFieldTexts);
            } else {
                this.textFieldTexts = null;
            }
            this.useCustomLayout = useCustomLayout;
            this.dismissed = false;
        }

        /**
         * Creates a View of the text fields.
         *
         * @return A View of the text fields, or null if no text fields exist.
         */
        private View createTextFieldView() {
            View view = null;
            // Only one or two text fields get a view. Any other size logs a warning and returns
            // null, so the dialog shows no text field.
            if(textFieldTexts != null && textFieldTexts.size() > 0) {
                LayoutInflater inflater = LayoutInflater.from(AlertBoxAdapter.this.context);
                if(textFieldTexts.size() == 2) {
                    //2 text fields
                    view = inflater.inflate(R.layout.alert_alert_box2, null);
                    GlapeEditText editText = (GlapeEditText)view.findViewById(R.id.glapeEditText1);
                    String text = textFieldTexts.get(0);
                    editText.setText(text);
                    // Each watcher mirrors every edit into textFieldTexts, so the list always
                    // holds the current text and closeAlertBox can read it without touching the
                    // views.
                    TextWatcher textWatcher = new TextWatcher() {

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            textFieldTexts.set(0, s.toString());
                        }
                    };
                    editText.addTextChangedListener(textWatcher);
                    GlapeEditText editText2 = (GlapeEditText)view.findViewById(R.id.glapeEditText2);
                    String text2 = textFieldTexts.get(1);
                    editText2.setText(text2);
                    textWatcher = new TextWatcher() {

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            textFieldTexts.set(1, s.toString());
                        }
                    };
                    editText2.addTextChangedListener(textWatcher);
                    // Puts the caret at the end of the preset text so typing appends to it.
                    editText.setSelection(text.length(), text.length());
                    editText2.setSelection(text2.length(), text2.length());
                } else if(textFieldTexts.size() == 1) {
                    //1 text field
                    view = inflater.inflate(R.layout.alert_alert_box1, null);
                    GlapeEditText editText = (GlapeEditText)view.findViewById(R.id.glapeEditText1);
                    String text = textFieldTexts.get(0);
                    editText.setText(text);
                    TextWatcher textWatcher = new TextWatcher() {

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            textFieldTexts.set(0, s.toString());
                        }
                    };
                    editText.addTextChangedListener(textWatcher);
                    editText.setSelection(text.length(), text.length());
                } else {
                    //Unexpected length
                    DebugLog.logWarning("AlertBoxAdapter", "createTextFieldView: The size of textFieldTextList must be between 0 and 2.");
                }
            }
            return view;
        }

        /**
         * Collects each text in all text fields of this alert box.
         *
         * @return A collection of the text contents of all text fields.
         */
        private String[] collectTextFieldTexts() {
            // Looks up the fields by ID in the shown dialog. It returns two entries when both
            // exist, one when only the first exists, and null when there is none or when the dialog
            // has not been created yet.
            String[] textFieldTextArray = null;
            if(dialog == null) {
                return null;
            }
            GlapeEditText[] editTexts = new GlapeEditText[2];
            editTexts[0] = (GlapeEditText)dialog.findViewById(R.id.glapeEditText1);
            editTexts[1] = (GlapeEditText)dialog.findViewById(R.id.glapeEditText2);
            if(editTexts[0] != null && editTexts[1] != null) {
                textFieldTextArray = new String[2];
                textFieldTextArray[0] = editTexts[0].getText().toString();
                textFieldTextArray[1] = editTexts[1].getText().toString();
            }else if(editTexts[0] != null) {
                textFieldTextArray = new String[1];
                textFieldTextArray[0] = editTexts[0].getText().toString();
            }
            return textFieldTextArray;
        }

        /**
         * Closes this alert box, and notify the application that this alert box has been closed.
         *
         * @param which An index of a button which was tapped.
         */
        public void close(final int which) {
            // Native code is notified at most once per box, because close() sets dismissed before
            // the native call. This variant does not remove the entry from alertBoxMap; cancelAll
            // clears the map after its loop.
            if(dismissed) {
                return;
            }
            this.close();
            try {
                AlertBoxAdapter.this.onAlertBoxButtonClickedNative(this.id, which, collectTextFieldTexts());
            } catch (NativeException e) {
                DebugLog.logErrorThrowable("AlertBoxAdapter", "AlertBox.close: A native exception occurred.", e);
                handleNativeException(e);
            }
        }

        /** This method is called when this alert dialog is canceled. */
        @Override
        public void onCancel(DialogInterface dialog) {
            // Ignores events from any dialog other than the one this box created.
            if(this.dialog != dialog) {
                return;
            }
            if(this.dismissed) {
                return;
            }
            // Set before the native call, so a close or click that arrives during the call returns
            // early instead of notifying a second time.
            this.dismissed = true;
            try {
                AlertBoxAdapter.this.onAlertBoxCanceledNative(this.id);
            } catch (NativeException e) {
                DebugLog.logErrorThrowable("AlertBoxAdapter", "AlertBox.onCancel: A native exception occurred.", e);
                handleNativeException(e);
            }
            removeAlertBox(this.id);
        }

        /** This method is called when any button of this alert dialog is clicked. */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if(this.dialog != dialog) {
                return;
            }
            if(this.dismissed) {
                return;
            }
            this.dismissed = true;
            // Translates the Android slot constant (BUTTON_POSITIVE etc.) back to the caller's
            // button index. MIN_VALUE marks a slot that has no mapping.
            int index = buttonIndices.get(which, Integer.MIN_VALUE);
            if(index == Integer.MIN_VALUE) {
                return;
            }
            try {
                AlertBoxAdapter.this.onAlertBoxButtonClickedNative(this.id, index, collectTextFieldTexts());
            } catch (NativeException e) {
                DebugLog.logErrorThrowable("AlertBoxAdapter", "AlertBox.onClick: A native exception occurred.", e);
                handleNativeException(e);
            }
            removeAlertBox(this.id);
        }

        /**
         * Shows this alert box.
         * If there are no buttons, the dialog is only created and not shown.
         *
         * @param context A Context.
         */
        public void show(Context context) {
            // A box closed before its show runnable runs is never displayed.
            if(this.dismissed) {
                return;
            }

            // AlertDialog has only three slots (positive, negative and neutral). More than 3
            // buttons, or useCustomLayout, switches to ButtonDialogBuilder.
            if(((buttonTexts != null && buttonTexts.size() > 3) || useCustomLayout)) {
                //ButtonDialogBuilder
                builder = new ButtonDialogBuilder();
                builder.setCenterText(true);
                //Title
                builder.setTitle(title);
                //Message
                builder.setMessage(message);
                //Buttons
                if(buttonTexts == null || buttonTexts.size() <= 0) {
                    // With no buttons the dialog is created but nothing else is set up. The early
                    // return skips the cancel listener, the text field view, the window settings
                    // and show().
                    this.dialog = this.builder.create(context);
                    return;
                }
                //Positive button
                if(positiveIndex >= 0 && positiveIndex != negativeIndex && positiveIndex < buttonTexts.size()) {
                    DialogButton button = new DialogButton();
                    button.setText(buttonTexts.get(positiveIndex));
                    button.setStyle(positiveIndex == redIndex ? ButtonStyle.redText : ButtonStyle.normal);
                    // These actions call native code directly with the caller's index.
                    // buttonIndices is used only on the AlertDialog path and stays null here.
                    // Marking the box dismissed first keeps the cancel that follows the click
                    // (ButtonDialogBuilder dismisses by cancelling) from being reported too.
                    button.setAction(new Runnable() {
                        @Override
                        public void run() {
                            AlertBox.this.dismissed = true;
                            try {
                                AlertBoxAdapter.this.onAlertBoxButtonClickedNative(AlertBox.this.id, positiveIndex, collectTextFieldTexts());
                            } catch (NativeException e) {
                                DebugLog.logErrorThrowable("AlertBoxAdapter", "AlertBox.onClick: A native exception occurred.", e);
                                handleNativeException(e);
                            }
                            removeAlertBox(AlertBox.this.id);
                        }
                    });
                    this.builder.addButton(button);
                }
                //Other buttons
                for(int i = 0; i < buttonTexts.size(); i++) {
                    if(i == positiveIndex || i == negativeIndex) {
                        continue;
                    }
                    DialogButton button = new DialogButton();
                    button.setText(buttonTexts.get(i));
                    button.setStyle(i == redIndex ? ButtonStyle.redText : ButtonStyle.normal);
                    final int buttonIndex = i;
                    button.setAction(new Runnable() {
                        @Override
                        public void run() {
                            AlertBox.this.dismissed = true;
                            try {
                                AlertBoxAdapter.this.onAlertBoxButtonClickedNative(AlertBox.this.id, buttonIndex, collectTextFieldTexts());
                            } catch (NativeException e) {
                                DebugLog.logErrorThrowable("AlertBoxAdapter", "AlertBox.onClick: A native exception occurred.", e);
                                handleNativeException(e);
                            }
                            removeAlertBox(AlertBox.this.id);
                        }
                    });
                    this.builder.addButton(button);
                }
                //Negative button
                if(negativeIndex >= 0 && negativeIndex < buttonTexts.size()) {
                    DialogButton button = new DialogButton();
                    button.setText(buttonTexts.get(negativeIndex));
                    button.setStyle(negativeIndex == redIndex ? ButtonStyle.redText : ButtonStyle.normal);
                    button.setAction(new Runnable() {
                        @Override
                        public void run() {
                            AlertBox.this.dismissed = true;
                            try {
                                AlertBoxAdapter.this.onAlertBoxButtonClickedNative(AlertBox.this.id, negativeIndex, collectTextFieldTexts());
                            } catch (NativeException e) {
                                DebugLog.logErrorThrowable("AlertBoxAdapter", "AlertBox.onClick: A native exception occurred.", e);
                                handleNativeException(e);
                            }
                            removeAlertBox(AlertBox.this.id);
                        }
                    });
                    this.builder.addButton(button);
                }

                //Misc
                this.builder.setOnCancelListener(this);
                // When text fields exist, their view replaces the message.
                View view = createTextFieldView();
                if(view != null) {
                    this.builder.addView(view);
                    this.builder.setMessage(null);
                }
                this.dialog = this.builder.create(context);
            } else {
                //AlertDialog.Builder
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                //Title
                builder.setTitle(this.title);
                //Message
                builder.setMessage(this.message);
                //Buttons
                this.buttonIndices = new SparseIntArray();
                if(this.buttonTexts == null || this.buttonTexts.size() <= 0) {
                    this.dialog = builder.create();
                    return;
                }
                // Capped at 3 below because AlertDialog has only three button slots.
                int currentButtonCount = 0;

                //Positive button
                boolean hasPositiveButton = false;
                // The explicit positive and negative indices claim their slots first. The
                // remaining buttons fill negative, then neutral, then positive, in index order.
                // Example: ["A","B","C"] with negativeIndex 0 and positiveIndex -1 gives A
                // negative, B neutral, C positive. With ["A","B"] and no indices, A is negative
                // and B is positive, because neutral needs more than 2 buttons.
                if(this.positiveIndex >= 0 && this.positiveIndex != this.negativeIndex && this.positiveIndex < this.buttonTexts.size()) {
                    builder.setPositiveButton(this.buttonTexts.get(this.positiveIndex), this);
                    this.buttonIndices.put(AlertDialog.BUTTON_POSITIVE, this.positiveIndex);
                    currentButtonCount++;
                    hasPositiveButton = true;
                }
                //Negative button
                boolean hasNegativeButton = false;
                if(this.negativeIndex >= 0 && this.negativeIndex < this.buttonTexts.size()) {
                    builder.setNegativeButton(this.buttonTexts.get(this.negativeIndex), this);
                    this.buttonIndices.put(AlertDialog.BUTTON_NEGATIVE, this.negativeIndex);
                    currentButtonCount++;
                    hasNegativeButton = true;
                }
                //Other buttons
                boolean hasNeutralButton = false;
                for (int i = 0; i < this.buttonTexts.size() && currentButtonCount < 3; i++) { //No more than 3
                    if(i == this.positiveIndex || i == this.negativeIndex) {
                        continue;
                    }
                    //Put the button into negative first, neutral secondly, and positive last.
                    if(!hasNegativeButton) {
                        builder.setNegativeButton(this.buttonTexts.get(i), this);
                        this.buttonIndices.put(AlertDialog.BUTTON_NEGATIVE, i);
                        currentButtonCount++;
                        hasNegativeButton = true;
                    } else if(!hasNeutralButton && this.buttonTexts.size() > 2) { //Neutral button only when more than 2 buttons exist.
                        builder.setNeutralButton(this.buttonTexts.get(i), this);
                        this.buttonIndices.put(AlertDialog.BUTTON_NEUTRAL, i);
                        currentButtonCount++;
                        hasNeutralButton = true;
                    } else if(!hasPositiveButton) {
                        builder.setPositiveButton(this.buttonTexts.get(i), this);
                        this.buttonIndices.put(AlertDialog.BUTTON_POSITIVE, i);
                        currentButtonCount++;
                        hasPositiveButton = true;
                    } else {
                        DebugLog.logWarning("AlertBoxAdapter", "AlertBox: This button is not added. index=" + i + ", text=\"" + this.buttonTexts.get(i) + "\"");
                    }
                }

                //Misc
                builder.setOnCancelListener(this);
                if(this.textFieldTexts != null && this.textFieldTexts.size() > 0) {
                    View view = createTextFieldView();
                    if(view != null) {
                        builder.setView(view);
                    }
                }

                //Creates this alert.
                this.dialog = builder.create();
            }

            // Requests the soft keyboard whenever this window gains focus.
            Window window = this.dialog.getWindow();
            if(window != null) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
            // Back presses and outside taps do not close the box. It ends only through a button,
            // close(), closeAlertBox or cancelAll.
            this.dialog.setCanceledOnTouchOutside(false);
            this.dialog.setCancelable(false);
            this.dialog.show();
            // Runs after show() because AlertDialog.getButton returns buttons only once the dialog
            // has been created. Only the slot mapped to redIndex is colored. Custom layouts color
            // through ButtonStyle instead.
            if(this.builder == null && this.redIndex >= 0) {
                for(int i = 0; i < this.buttonIndices.size(); i++) {
                    int buttonKey = this.buttonIndices.keyAt(i);
                    if(this.buttonIndices.get(buttonKey) == this.redIndex) {
                        Button positiveButton = this.dialog.getButton(buttonKey);
                        positiveButton.setTextColor(Color.RED);
                        break;
                    }
                }
            }
        }

        /**
         * Closes this alert box by programming without notifying the application.
         */
        public void close() {
            // Closing is idempotent. This variant neither notifies native code nor removes the box
            // from alertBoxMap.
            if(this.dismissed) {
                return;
            }
            this.dismissed = true;
            if(this.dialog != null) {
                this.dialog.dismiss();
            }
        }

        /**
         * Closes this alert box by programming as if the negative button was clicked.
         */
        public void cancel() {
            // Reports the raw negativeIndex, which may be negative when the box had no negative
            // button.
            this.close(this.negativeIndex);
        }

        /**
         * Returns the ID of this alert box.
         *
         * @return The ID of this alert box.
         */
        public int getAlertBoxId() {
            return this.id;
        }
    }

    /** An instance of a callback. */
    private Callback callback;

    /** A context of this adapter. */
    private Context context;

    /**
     * A collection of instances of AlertBox.
     * key is the integer value of AlertBox#getAlertBoxId() method, and value is the AlertBox.
     **/
    private SparseArray<AlertBox> alertBoxMap;

    /** A lock for {@link #alertBoxMap} for thread safe. */
    private Lock lock;

    /** This counter is used for generating the next alert box's unique identifier. */
    private int nextAlertBoxId;

    /**
     * Creates a new instance of this class of an adapter of an alert box.
     *
     * @param context A context of this adapter.
     */
    public AlertBoxAdapter(Context context) {
        this.context = context;
        // alertBoxMap and nextAlertBoxId are changed only while lock is held.
        this.alertBoxMap = new SparseArray<>();
        // Reentrant, so the owning thread can take it again during nested calls.
        this.lock = new ReentrantLock();
        this.nextAlertBoxId = 0;
        this.callback = null;
    }

    /**
     * This method is called when a native exception occurred.
     *
     * @param exception A native exception.
     */
    private void handleNativeException(NativeException exception) {
        // A null exception is ignored. Otherwise it is logged and then forwarded, but only while a
        // callback is set; after terminate it is only logged.
        if(exception == null) {
            return;
        }
        DebugLog.logErrorThrowable("AlertBoxAdapter", "catchNativeException: A native exception occurred.", exception);
        if(this.callback != null) {
            this.callback.catchNativeException(exception);
        }
    }

    /**
     * Removes the alert box which has the id from {@link #alertBoxMap} while holding the lock.
     *
     * @param id An ID of the alert box.
     */
    private void removeAlertBox(int id) {
        this.lock.lock();
        try {
            this.alertBoxMap.remove(id);
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * This method is called when a button of the alert box was tapped.
     *
     * @param id An ID of the alert box.
     * @param which An index of a button which was tapped.
     * @param textFieldTexts A text content of the text field.
     */
    private native void onAlertBoxButtonClickedNative(int id, int which, String[] textFieldTexts) throws NativeException;

    /** This method is called when an alert box was canceled. */
    private native void onAlertBoxCanceledNative(int id) throws NativeException;

    /**
     * This method is called when an alert box was created.
     *
     * @param id An ID of the alert box.
     */
    private native void onAlertBoxCreatedNative(int id) throws NativeException;

    /**
     * Sets the instance of this class to a native adapter class.
     *
     * @param adapter An instance of this class. null to clear the instance, which means unset the instance in the native class.
     */
    private native void setAdapterInstanceNative(AlertBoxAdapter adapter) throws NativeException;

    /** Cancels all alert boxes. */
    public void cancelAll() {
        // Runs on the UI thread. Off the UI thread with no callback, nothing happens.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (AlertBoxAdapter.this.alertBoxMap == null) {
                    DebugLog.logWarning("AlertBoxAdapter", "cancelAll: alertBoxMap is null.");
                    return;
                }
                try {
                    AlertBoxAdapter.this.lock.lock();
                    // The count is read once. cancel() does not change the map, so the keys stay
                    // valid through the loop.
                    int count = AlertBoxAdapter.this.alertBoxMap.size();
                    for (int i = 0; i < count; i++) {
                        int key = AlertBoxAdapter.this.alertBoxMap.keyAt(i);
                        AlertBox alertBox = AlertBoxAdapter.this.alertBoxMap.get(key);
                        if (alertBox != null) {
                            // Each box reports its negative index to native code as the tapped
                            // button.
                            alertBox.cancel();
                        }
                    }
                    // Cleared in one step because AlertBox.close(int) leaves the entries in place.
                    AlertBoxAdapter.this.alertBoxMap.clear();
                } finally {
                    AlertBoxAdapter.this.lock.unlock();
                }
            }
        };
        if (ApplicationUtil.isUIThread()) {
            runnable.run();
        } else if (this.callback != null) {
            this.callback.runOnUIThread(runnable);
        }
    }

    /**
     * Closes the alert box which has the alertBoxId.
     *
     * @param alertBoxId An id of the alert box.
     * @return The text contents of the text fields, or null if the alert box was not found.
     */
    public String[] closeAlertBox(final int alertBoxId) {
        // Returns null when the adapter is not initialized or the ID is unknown. It returns an
        // empty array for a known box without text fields.
        if(this.callback == null || this.alertBoxMap == null) {
            DebugLog.logWarning("AlertBoxAdapter", "closeAlertBox: callback and/or alertBoxMap is/are null.");
            return null;
        }
        String[] textFieldTextArray = null;
        try {
            // The texts are copied synchronously before the close, so the caller gets them even
            // when the close itself is posted to the UI thread.
            this.lock.lock();
            AlertBox alertBox = this.alertBoxMap.get(alertBoxId);
            if (alertBox != null) {
                if (alertBox.textFieldTexts != null) {
                    // Copies from the synchronized list that the text watchers keep current.
                    textFieldTextArray = alertBox.textFieldTexts.toArray(new String[0]);
                } else {
                    textFieldTextArray = new String[0];
                }
            }
        } finally {
            this.lock.unlock();
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (AlertBoxAdapter.this.alertBoxMap == null) {
                    DebugLog.logWarning("AlertBoxAdapter", "closeAlertBox: alertBoxMap is null.");
                    return;
                }
                try {
                    AlertBoxAdapter.this.lock.lock();
                    AlertBox alertBox = AlertBoxAdapter.this.alertBoxMap.get(alertBoxId);
                    if (alertBox == null) {
                        return;
                    }
                    // Removed before close(), which does not notify native code, so no button or
                    // cancel event reaches native code for this box.
                    AlertBoxAdapter.this.alertBoxMap.remove(alertBoxId);
                    alertBox.close();
                } finally {
                    AlertBoxAdapter.this.lock.unlock();
                }
            }
        };

        // AlertBox 用のUIスレッド
        if (ApplicationUtil.isUIThread()) {
            runnable.run();
        } else if (this.callback != null) {
            this.callback.runOnUIThread(runnable);
        }

        return textFieldTextArray;
    }

    /**
     * Gets the GlapeEditText which the alert box which has the alertBoxId has
     *
     * @param alertBoxId An id of the alert box.
     * @return The first GlapeEditText of the alert box, or null if not found.
     */
    public GlapeEditText getAlertBoxGlapeEditText(final int alertBoxId) {
        if(null == this.alertBoxMap) {
            DebugLog.logWarning("AlertBoxAdapter", "closeAlertBox: alertBoxMap is null.");
            return null;
        }

        AlertBox alertBox = this.alertBoxMap.get(alertBoxId);

        if (alertBox == null) { // 指定されたAlertBoxが見つからない場合
            return null;
        }
        if (alertBox.dialog == null) {
            return null;
        }

        // Only the first field is returned, also for two-field boxes. findViewById gives null when
        // the box has no text field.
        return (GlapeEditText) alertBox.dialog.findViewById(R.id.glapeEditText1);
    }

    /**
     * Initializes this adapter.
     *
     * @param callback A callback.
     */
    public void initialize(Callback callback) {
        // The callback is stored before registering with native code, so an exception raised there
        // is forwarded to it.
        this.callback = callback;
        try {
            this.setAdapterInstanceNative(this);
        } catch (NativeException e) {
            DebugLog.logErrorThrowable("AlertBoxAdapter", "initialize: A native exception occurred.", e);
            handleNativeException(e);
        }
    }

    /**
     * Shows an alert box.
     *
     * @param title A Title of an alert box.
     * @param message A message of an alert box.
     * @param buttonTexts A list of the texts and/or labels of each button of an alert box.
     * @param negativeIndex an index of a button representing negative.
     * @param redIndex An index of a button whose text color is red.
     * @param positiveIndex An index of a button representing positive.
     * @param textFieldTexts A list of text fields of this alert box.
     * @param useCustomLayout A value indicating whether to use ButtonDialogBuilder.
     * @return An ID of this alert box.
     */
    public int showAlertBox(
            final String title, final String message,
            final String[] buttonTexts,
            final int negativeIndex, final int redIndex, final int positiveIndex,
            final String[] textFieldTexts, final boolean useCustomLayout) {
        // Returns 0 without creating a box when the adapter is not initialized.
        if(this.callback == null || this.alertBoxMap == null) {
            DebugLog.logWarning("AlertBoxAdapter", "showAlertBox: callback and/or alertBoxMap is/are null.");
            return 0;
        }
        final int id;
        final AlertBox box;
        try {
            // The ID is assigned and the box registered synchronously under the lock. The returned
            // ID therefore refers to a box in the map even when showing is deferred to the UI
            // thread.
            this.lock.lock();
            // Post-increment: the first box gets 0, the next 1, and so on.
            id = this.nextAlertBoxId++;
            box = new AlertBox(id, title, message, buttonTexts, negativeIndex, redIndex, positiveIndex, textFieldTexts, useCustomLayout);
            this.alertBoxMap.put(id, box);
        } finally {
            this.lock.unlock();
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // If terminate cleared context before this runnable ran, the box is reported to
                // native code as canceled instead of being shown.
                if(context != null && alertBoxMap != null) {
                    try {
                        AlertBoxAdapter.this.lock.lock();
                        box.show(context);
                    } finally {
                        AlertBoxAdapter.this.lock.unlock();
                    }
                    try {
                        // Reported after show() even when show() returned early, for example with
                        // no buttons or an already closed box.
                        AlertBoxAdapter.this.onAlertBoxCreatedNative(id);
                    } catch (NativeException e) {
                        DebugLog.logErrorThrowable("AlertBoxAdapter", "AlertBox.showAlertBox: A native exception occurred.", e);
                        handleNativeException(e);
                    }
                } else {
                    DebugLog.logWarning("AlertBoxAdapter", "showAlertBox: context and/or alertBoxMap is/are null.");
                    try {
                        AlertBoxAdapter.this.onAlertBoxCanceledNative(id);
                    } catch (NativeException e) {
                        DebugLog.logErrorThrowable("AlertBoxAdapter", "showAlertBox: A native exception occurred.", e);
                        handleNativeException(e);
                    }
                }
            }
        };
        if(ApplicationUtil.isUIThread()){
            runnable.run();
        } else {
            this.callback.runOnUIThread(runnable);
        }
        return id;
    }

    /** Terminate this adapter. */
    public void terminate() {
        try {
            // Unregistered from native code first, while the callback is still set, so a failure
            // here is still forwarded.
            this.setAdapterInstanceNative(null);
        } catch (NativeException e) {
            DebugLog.logErrorThrowable("AlertBoxAdapter", "terminate: A native exception occurred.", e);
            handleNativeException(e);
        }
        this.callback = null;
        this.context = null;
    }
}
