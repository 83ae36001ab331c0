package jp.ne.cytemex.ibispaintx.app.jni;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;

import app.diagnostics.DebugLog;
import app.diagnostics.NativeLoader;

/**
 * Provides methods of manipulating a clipboard on Android.
 *
 */
public class ClipboardManagerAdapter {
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

    static {
        // Loads the native library before any native method of this class can be called.
        NativeLoader.loadLibrary();
    }

    /** The address of an instance of this class. If 0, this instance is destroyed or not created. */
    protected long instanceAddress;

    /** A context of this adapter. */
    protected Context context;

    /** A clipboard manager. */
    protected ClipboardManager clipboardManager;

    /** An instance of a callback. */
    protected Callback callback;

    /** Creates a new instance of ClipboardManagerAdapter. */
    public ClipboardManagerAdapter(Context context) {
        super();
        this.instanceAddress = 0;
        this.context = context;
        this.callback = null;
        // Every method checks clipboardManager for null and falls back to false, null or an error
        // message.
        this.clipboardManager = (ClipboardManager)this.context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /**
     * This method is called when a native exception occurred.
     *
     * @param exception A native exception.
     */
    private void handleNativeException(NativeException exception) {
        if(exception == null) {
            return;
        }
        DebugLog.logErrorThrowable("ClipboardManagerAdapter", "catchNativeException: A native exception occurred.", exception);
        if(this.callback != null) {
            this.callback.catchNativeException(exception);
        }
    }

    /**
     * Returns the address of an instance of this class.
     *
     * @return An address of an instance of this class.
     */
    public long getInstanceAddress() {
        // 0 before initialize, after terminate, or when createInstanceNative threw.
        return this.instanceAddress;
    }

    /**
     * Returns a value indicating whether this clipboard has text.
     *
     * @return A value indicating whether this clipboard has text.
     */
    public boolean hasText() {
        if(this.clipboardManager == null) {
            DebugLog.logError("ClipboardManagerAdapter", "hasText: ClipboardManager class is null.");
            return false;
        }
        // True only for plain-text clips. Other MIME types count as no text even if they could be
        // turned into text.
        if (this.clipboardManager.hasPrimaryClip() && this.clipboardManager.getPrimaryClipDescription() != null &&
            this.clipboardManager.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
            return true;
        }
        return false;
    }

    /**
     * Initializes this instance.
     *
     * @param callback A callback.
     */
    public void initialize(Callback callback) {
        this.callback = callback;
        try {
            // If native creation throws, instanceAddress stays 0 and terminate skips the destroy
            // call.
            this.instanceAddress = this.createInstanceNative();
        } catch (NativeException e) {
            this.handleNativeException(e);
        }
    }

    /**
     * Gets the text of this clipboard.
     * @return The text of this clipboard.
     */
    public String loadText() {
        String text = null;
        if(this.clipboardManager == null) {
            DebugLog.logError("ClipboardManagerAdapter", "loadText: ClipboardManager class is null.");
            return null;
        }
        if (this.clipboardManager.hasPrimaryClip() && this.clipboardManager.getPrimaryClipDescription() != null &&
            this.clipboardManager.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
            ClipData clipData = this.clipboardManager.getPrimaryClip();
            if(clipData != null) {
                // Only the first item is read. coerceToText also turns a URI or intent item into
                // text.
                if(clipData.getItemCount() == 0) {
                    return null;
                }
                ClipData.Item item = clipData.getItemAt(0);
                if(item != null) {
                    CharSequence charSequence = item.coerceToText(this.context);
                    if(charSequence != null) {
                        text = charSequence.toString();
                    }
                }
            }
        }
        return text;
    }

    /**
     * Save the text to this clipboard.
     * @param text The text to save.
     * @return An error message, or null if no errors occurred.
     */
    public String saveText(String text) {
        String errorMessage = null;
        if(this.clipboardManager == null) {
            DebugLog.logError("ClipboardManagerAdapter", "saveText: ClipboardManager class is null.");
            return "Failed to get ClipboardManager class.";
        }
        //Creates a ClipData instance
        ClipData.Item clipDataItem = new ClipData.Item(text);
        String[] mimeTypes = {ClipDescription.MIMETYPE_TEXT_PLAIN};
        // "Text" is the label of the clip, not its content.
        ClipData clipData = new ClipData("Text", mimeTypes, clipDataItem);
        //Save the text to the clipboard
        this.clipboardManager.setPrimaryClip(clipData);
        // Always null here. Only a missing clipboard manager returns a message.
        return errorMessage;
    }

    /**
     * Terminates this instance.
     */
    public void terminate() {
        // Reset to 0 in finally, so a failed destroy is not retried and a second terminate does
        // nothing.
        if(this.instanceAddress != 0) {
            try {
                //Destroys this instance
                this.destroyInstanceNative(this.instanceAddress);
            }catch (NativeException e) {
                this.handleNativeException(e);
            } finally {
                this.instanceAddress = 0;
            }
        }
        // After this, hasText returns false, loadText returns null and saveText returns an error
        // message.
        this.callback = null;
        this.context = null;
        this.clipboardManager = null;
    }

    /**
     * Creates an new instance of ClipboardManagerAdapter.
     *
     * @return An address of an instance of this class.
     */
    private native long createInstanceNative() throws NativeException;

    /**
     * Destroys an instance of this class.
     *
     * @param instanceAddress An address of an instance of this class.
     */
    private native void destroyInstanceNative(long instanceAddress) throws NativeException;
}
