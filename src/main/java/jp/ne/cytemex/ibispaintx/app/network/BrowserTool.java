package jp.ne.cytemex.ibispaintx.app.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.diagnostics.DebugLog;

import java.net.URI;
import java.net.URISyntaxException;

import jp.ne.cytemex.ibispaintx.app.jni.NativeException;
import jp.ne.cytemex.ibispaintx.app.jni.ServiceAccountManagerAdapter;
import jp.ne.cytemex.ibispaintx.app.util.ApplicationUtil;

/**
 * Tool class that implements the functions required for the WebAPI display and operation process.
 * <br />
 * <br />
 * また Activity クラスや C++ 側のオブジェクトを開放する際には、
 * BrowserTool#dispose メソッドを呼び出して C++ 側のオブジェクトを開放する必要がある。<br />
 * <br />
 * BrowserTool#dispose メソッドを呼び出した後でも、
 * BrowserTool#prepare メソッドを呼び出すことで再度 C++ 側のオブジェクトを再作成できる。
 */
public class BrowserTool implements ServiceAccountManagerAdapter.Callback {
	/**
	 * Type value indicating that native communication is not performed.
	 */
	public static final int NATIVE_SCHEME_NO = 0;

	/**
	 * A type value that indicates that it is a native communication but its operation is unknown.
	 */
	public static final int NATIVE_SCHEME_UNKNOWN = 1;

	/**
	 * A type value that indicates that it is a native communication related to log in.
	 */
	public static final int NATIVE_SCHEME_LOG_IN = 2;

	/**
	 * A type value that indicates that it is a native communication related to log out.
	 */
	public static final int NATIVE_SCHEME_LOG_OUT = 3;

	/**
	 * Type value indicating that it is a native communication related to an error related to login.
	 */
	public static final int NATIVE_SCHEME_LOG_IN_ERROR = 4;

	/**
	 * Returns true only when the scheme is exactly "ibispaintui" and the host is "close"; any path
	 * or query is ignored. A null URL gives false, and a URL that cannot be parsed is logged and
	 * gives false.
	 */
	public static boolean isCloseUrl(@Nullable final String url) {
		if(url == null) {
			return false;
		}
		try {
			final URI uri = new URI(url);
			if(uri.getScheme() == null) {
				return false;
			}
			if(uri.getScheme().equals("ibispaintui") == false) {
				return false;
			}
			if("close".equals(uri.getHost()) == false) {
				return false;
			}
			return true;
		} catch(final URISyntaxException e) {
			DebugLog.logErrorThrowable("BrowserTool", "Invalid URL.", e);
			return false;
		}
	}

	public static boolean isCloudTurnOnUrl(@Nullable final String url) {
		if(url == null) {
			return false;
		}
		try {
			final URI uri = new URI(url);
			if(uri.getScheme() == null) {
				return false;
			}
			if(uri.getScheme().equals("ibispaintui") == false) {
				return false;
			}
			if("cloud".equals(uri.getHost()) == false) {
				return false;
			}
			if(uri.getPath().equals("/turnOn") == true) {
				return true;
			}
			return false;
		} catch(final URISyntaxException e) {
			DebugLog.logErrorThrowable("BrowserTool", "Invalid URL.", e);
			return false;
		}
	}

	/**
	 * The activity used for displaying alerts and running processes on the UI thread.
	 */
	@Nullable
	protected Activity activity = null;

	/**
	 * The address of the C++ instance.
	 */
	protected long nativeInstance = 0;

	/**
	 * Listener for BrowserTool.
	 */
	@Nullable
	protected BrowserToolListener listener = null;

	/**
	 * An adapter class that accesses the API of C++.
	 */
	@Nullable
	protected ServiceAccountManagerAdapter serviceAccountManagerAdapter = null;

	protected native boolean canAutoLoginNative(final long nativeInstance, @Nullable final String url) throws NativeException;

	/**
	 * Unlike the other URL checks, a null or empty URL is passed on to the native side. Without a
	 * C++ instance, or when the native call fails, the result is false.
	 */
	public boolean canAutoLogin(@Nullable final String url) {
		if(this.nativeInstance == 0) {
			DebugLog.logWarning("BrowserTool", "canAutoLogin: C++ instance address is not set.");
			return false;
		}

		try {
			return this.canAutoLoginNative(this.nativeInstance, url);
		} catch(final NativeException e) {
			DebugLog.logErrorThrowable("BrowserTool", "canAutoLogin: A native error occurred.", e);
			return false;
		}
	}

	/**
	 * Releases the C++ instance and clears the reference to the activity.
	 */
	public void dispose() {
		// The listener is detached while the instance still exists, because setListener only
		// reaches the native side when nativeInstance is non-zero. This also clears the Java-side
		// listener, so a later prepare does not reattach it. The service account manager adapter
		// is kept and is passed to the new instance.
		if(this.nativeInstance != 0) {
			if(this.listener != null) {
				this.setListener(null);
			}
			try {
				this.destroyInstanceNative(this.nativeInstance);
			} catch(final NativeException e) {
				DebugLog.logErrorThrowable("BrowserTool", "dispose: A native error occurred.", e);
			}
			// The address is cleared even when destroy fails. Later calls then see no instance,
			// and destroy is never attempted twice on the same address.
			this.nativeInstance = 0;
		}

		// The activity is cleared even when no C++ instance existed.
		this.activity = null;
	}

	protected native boolean isNativeSchemeUrlNative(final long nativeInstance, @Nullable final String url) throws NativeException;

	/**
	 * Called when a native error occurs in ServiceAccountManagerAdapter.
	 * @param e An exception that occurred on the native side.
	 */
	@Override
	public void catchNativeException(final NativeException e) {
		DebugLog.logErrorThrowable("BrowserTool", "catchNativeException: A native error occurred on ServiceAccountManagerAdapter class.", e);
	}

	protected native boolean checkAccessUrlNative(final long nativeInstance, final boolean isForMainFrame, @Nullable final String indexUrl, @Nullable final String url) throws NativeException;

	/**
	 * A null or empty URL is refused before the instance is checked. Every failure path returns
	 * false, so access is denied whenever the native side cannot answer.
	 */
	public boolean checkAccessUrl(final boolean isForMainFrame, @Nullable final String indexUrl, @Nullable final String url) {
		if(url == null || url.length() <= 0) {
			return false;
		}
		if(this.nativeInstance == 0) {
			DebugLog.logWarning("BrowserTool", "checkAccessUrl: C++ instance address is not set.");
			return false;
		}

		try {
			return this.checkAccessUrlNative(this.nativeInstance, isForMainFrame, indexUrl, url);
		} catch(final NativeException e) {
			DebugLog.logErrorThrowable("BrowserTool", "checkAccessUrl: A native error occurred.", e);
			return false;
		}
	}

	/**
	 * Displays a completion alert with a single button.
	 * @param occurObject Value passed back to the native side when the alert is closed.
	 * @param title The title of the alert.
	 * @param message The message to display.
	 * @param buttonTitle The title of the button.
	 * @param occurTime Value passed back to the native side when the alert is closed.
	 */
	public void displayCompleteAlert(final int occurObject, @NonNull final String title, @NonNull final String message, @NonNull final String buttonTitle, final long occurTime) {
		if(this.activity == null) {
			DebugLog.logError("BrowserTool", "displayCompleteAlert: Activity class is not set.");
			return;
		}

		// Dialogs must be created on the UI thread, so the call is re-posted with the same
		// arguments. The activity check runs again when the posted call executes.
		if(!ApplicationUtil.isUIThread()) {
			this.runOnUIThread(new Runnable() {
				@Override
				public void run() {
					BrowserTool.this.displayCompleteAlert(occurObject, title, message, buttonTitle, occurTime);
				}
			});
			return;
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
		builder.setTitle(title);
		builder.setMessage(message);
		// The neutral button and cancelling both report button index 0, so the native side sees
		// the same result for either.
		builder.setNeutralButton(buttonTitle, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				BrowserTool.this.handleAlertButton(occurObject, 0, occurTime);
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				BrowserTool.this.handleAlertButton(occurObject, 0, occurTime);
			}
		});

		final Dialog dialog = builder.create();
		// Touching outside the dialog does not dismiss it. The back key still cancels it and goes
		// through the cancel listener.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Displays a confirmation alert with a positive and a negative button.
	 * @param occurObject Value passed back to the native side when the alert is closed.
	 * @param title The title of the alert.
	 * @param message The message to display.
	 * @param buttonPositiveTitle The title of the positive button.
	 * @param buttonNegativeTitle The title of the negative button.
	 * @param useWebp If true, cancelling the alert is reported as the negative button.
	 * @param occurTime Value passed back to the native side when the alert is closed.
	 */
	public void displayConfirmAlert(final int occurObject, @NonNull final String title, @NonNull final String message, @NonNull final String buttonPositiveTitle, @NonNull final String buttonNegativeTitle, final boolean useWebp, final long occurTime) {
		if(this.activity == null) {
			DebugLog.logError("BrowserTool", "displayConfirmAlert: Activity class is not set.");
			return;
		}

		if(!ApplicationUtil.isUIThread()) {
			this.runOnUIThread(new Runnable() {
				@Override
				public void run() {
					BrowserTool.this.displayConfirmAlert(occurObject, title, message, buttonPositiveTitle, buttonNegativeTitle, useWebp, occurTime);
				}
			});
			return;
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(buttonPositiveTitle, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				BrowserTool.this.handleAlertButton(occurObject, 0, occurTime);
			}
		});
		builder.setNegativeButton(buttonNegativeTitle, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				BrowserTool.this.handleAlertButton(occurObject, 1, occurTime);
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				// When useWebp is true, cancelling is reported as the negative button (1).
				// Otherwise it is reported as the positive button (0).
				BrowserTool.this.handleAlertButton(occurObject, useWebp ? 1 : 0, occurTime);
			}
		});

		final Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Displays an error alert. It is shown in the same way as displayCompleteAlert.
	 * @param occurObject Value passed back to the native side when the alert is closed.
	 */
	public void displayErrorAlert(final int occurObject, @NonNull final String title, @NonNull final String message, @NonNull final String buttonPositiveTitle, final long occurTime) {
		// The positive button title is used as the single neutral button.
		this.displayCompleteAlert(occurObject, title, message, buttonPositiveTitle, occurTime);
	}

	protected native boolean checkForExternalNative(final long nativeInstance, @Nullable final String url) throws NativeException;

	/**
	 * A null or empty URL gives false without calling the native side.
	 */
	public boolean checkForExternal(@Nullable final String url) {
		if(url == null || url.length() <= 0) {
			return false;
		}
		if(this.nativeInstance == 0) {
			DebugLog.logWarning("BrowserTool", "checkForExternal: C++ instance address is not set.");
			return false;
		}

		try {
			return this.checkForExternalNative(this.nativeInstance, url);
		} catch(final NativeException e) {
			DebugLog.logErrorThrowable("BrowserTool", "checkForExternal: A native error occurred.", e);
			return false;
		}
	}

	/**
	 * Returns the native communication type of the url.
	 * @param url URL to be checked for whether it is a native communication.
	 * @return One of the NATIVE_SCHEME_* values.
	 */
	protected native int getNativeSchemeTypeNative(final long nativeInstance, @Nullable final String url) throws NativeException;

	/**
	 * Get a Listener for BrowserTool.
	 * @return The set BrowserToolListener instance. If it is not set, null is returned.
	 */
	@Nullable
	public BrowserToolListener getListener() {
		return this.listener;
	}

	/**
	 * A missing instance or a native failure maps to NATIVE_SCHEME_NO, so callers treat the URL as
	 * non-native.
	 */
	public int getNativeSchemeType(@Nullable final String url) {
		if(this.nativeInstance == 0) {
			DebugLog.logWarning("BrowserTool", "getNativeSchemeType: C++ instance address is not set.");
			return BrowserTool.NATIVE_SCHEME_NO;
		}

		try {
			return this.getNativeSchemeTypeNative(this.nativeInstance, url);
		} catch(final NativeException e) {
			DebugLog.logErrorThrowable("BrowserTool", "getNativeSchemeType: A native error occurred.", e);
			return BrowserTool.NATIVE_SCHEME_NO;
		}
	}

	protected native boolean handleNativeSchemeUrlNative(final long nativeInstance, @Nullable final String indexUrl, @Nullable final String url) throws NativeException;

	/**
	 * Handles communication if the URL is a native communication.
	 * @param indexUrl The index URL passed to the native side.
	 * @param url The URL to handle. Nothing is done if it is null or empty.
	 * @return true if URL was used for native communication. Otherwise, false.
	 */
	public boolean handleNativeSchemeUrl(@Nullable final String indexUrl, @Nullable final String url) {
		// The URL is checked before the instance, so an empty URL returns quietly without a
		// warning.
		if(url == null || url.length() <= 0) {
			return false;
		}
		if(this.nativeInstance == 0) {
			DebugLog.logWarning("BrowserTool", "handleNativeSchemeUrl: C++ instance address is not set.");
			return false;
		}

		try {
			return this.handleNativeSchemeUrlNative(this.nativeInstance, indexUrl, url);
		} catch(final NativeException e) {
			DebugLog.logErrorThrowable("BrowserTool", "handleNativeSchemeUrl: A native error occurred.", e);
			return false;
		}
	}

	/**
	 * Returns whether an automatic login is in progress.
	 * @return true when an automatic login is in progress. Otherwise, false.
	 */
	protected native boolean isAutoLoggingInNative(final long nativeInstance) throws NativeException;

	/**
	 * Returns whether an automatic login is in progress.
	 * @return true when an automatic login is in progress. Otherwise, false.
	 */
	public boolean isAutoLoggingIn() {
		if(this.nativeInstance == 0) {
			DebugLog.logWarning("BrowserTool", "isAutoLoggingIn: C++ instance address is not set.");
			return false;
		}

		try {
			return this.isAutoLoggingInNative(this.nativeInstance);
		} catch(final NativeException e) {
			DebugLog.logErrorThrowable("BrowserTool", "isAutoLoggingIn: A native error occurred.", e);
			return false;
		}
	}

	/**
	 * Returns true while logging in.
	 * @return true if logging in is in progress, false otherwise.
	 */
	protected native boolean isLoggingInNative(final long nativeInstance) throws NativeException;

	/**
	 * Returns true while logging in.
	 * @return true if logging in is in progress, false otherwise.
	 */
	public boolean isLoggingIn() {
		if(this.nativeInstance == 0) {
			DebugLog.logWarning("BrowserTool", "isLoggingIn: C++ instance address is not set.");
			return false;
		}

		try {
			return this.isLoggingInNative(this.nativeInstance);
		} catch(final NativeException e) {
			DebugLog.logErrorThrowable("BrowserTool", "isLoggingIn: A native error occurred.", e);
			return false;
		}
	}

	/**
	 * Returns true if URL is a natively communicable URL.
	 * @param url URL to check.
	 * @return true if communicable, otherwise false.
	 */
	public boolean isNativeSchemeUrl(@Nullable final String url) {
		// A null URL is passed on to the native side unchanged.
		if(this.nativeInstance == 0) {
			DebugLog.logWarning("BrowserTool", "isNativeSchemeUrl: C++ instance address is not set.");
			return false;
		}

		try {
			return this.isNativeSchemeUrlNative(this.nativeInstance, url);
		} catch(final NativeException e) {
			DebugLog.logErrorThrowable("BrowserTool", "isNativeSchemeUrl: A native error occurred.", e);
			return false;
		}
	}

	/**
	 * Executes the notification process when page access is canceled.
	 * @param isForMainFrame Whether the request is for the main frame.
	 * @param url The canceled URL.
	 */
	protected native void notifyLoadPageCancelNative(final long nativeInstance, final boolean isForMainFrame, @Nullable final String url) throws NativeException;

	/**
	 * Executes the notification process when page access is canceled.
	 * @param isForMainFrame Whether the request is for the main frame.
	 * @param url The canceled URL.
	 */
	public void notifyLoadPageCancel(final boolean isForMainFrame, @Nullable final String url) {
		if(this.nativeInstance == 0) {
			DebugLog.logWarning("BrowserTool", "notifyLoadPageCancel: C++ instance address is not set.");
			return;
		}

		try {
			this.notifyLoadPageCancelNative(this.nativeInstance, isForMainFrame, url);
		} catch(final NativeException e) {
			DebugLog.logErrorThrowable("BrowserTool", "notifyLoadPageCancel: A native error occurred.", e);
		}
	}

	/**
	 * Executes page access failure notification processing.
	 * @param isForMainFrame Whether the request is for the main frame.
	 * @param url The failed URL.
	 * @param errorMessage The error message.
	 */
	protected native void notifyLoadPageFailNative(final long nativeInstance, final boolean isForMainFrame, @Nullable final String url, @NonNull final String errorMessage) throws NativeException;

	/**
	 * Executes page access failure notification processing.
	 * Nothing is done if the error message is null.
	 * @param isForMainFrame Whether the request is for the main frame.
	 * @param url The failed URL.
	 * @param errorMessage The error message.
	 */
	public void notifyLoadPageFail(final boolean isForMainFrame, @Nullable final String url, @Nullable final String errorMessage) {
		// The native side requires a non-null message, so a null message returns before the
		// instance is even checked.
		if(errorMessage == null) {
			return;
		}
		if(this.nativeInstance == 0) {
			DebugLog.logWarning("BrowserTool", "notifyLoadPageFail: C++ instance address is not set.");
			return;
		}

		try {
			this.notifyLoadPageFailNative(this.nativeInstance, isForMainFrame, url, errorMessage);
		} catch(final NativeException e) {
			DebugLog.logErrorThrowable("BrowserTool", "notifyLoadPageFail: A native error occurred.", e);
		}
	}

	/**
	 * Executes page completion notification processing.
	 * @param isForMainFrame Whether the request is for the main frame.
	 * @param url Completed pages URL.
	 */
	protected native void notifyLoadPageFinishNative(final long nativeInstance, final boolean isForMainFrame, @Nullable final String url) throws NativeException;

	/**
	 * Executes page completion notification processing.
	 * @param isForMainFrame Whether the request is for the main frame.
	 * @param url Completed pages URL.
	 */
	public void notifyLoadPageFinish(final boolean isForMainFrame, @Nullable final String url) {
		if(this.nativeInstance == 0) {
			DebugLog.logWarning("BrowserTool", "notifyLoadPageFinish: C++ instance address is not set.");
			return;
		}

		try {
			this.notifyLoadPageFinishNative(this.nativeInstance, isForMainFrame, url);
		} catch(final NativeException e) {
			DebugLog.logErrorThrowable("BrowserTool", "notifyLoadPageFinish: A native error occurred.", e);
		}
	}

	/**
	 * The process to call when the alert button is pressed.
	 * @param messageId The value given when the alert was displayed.
	 * @param buttonIndex The index value of the pressed button. 0 for the positive or neutral button, 1 for the negative button.
	 * @param occurTime The value given when the alert was displayed.
	 */
	protected native void onClickAlertButtonNative(final long nativeInstance, final int messageId, final int buttonIndex, final long occurTime) throws NativeException;

	/**
	 * Sets the activity and creates the C++ instance if it does not exist yet.
	 * @param activity Activity class to reference.
	 */
	public void prepare(@NonNull final Activity activity) {
		// The activity is replaced on every call, but a C++ instance is created only when none
		// exists. If creation returns 0, the address stays 0 and the next prepare tries again.
		this.activity = activity;

		if(this.nativeInstance == 0) {
			try {
				this.nativeInstance = this.createInstanceNative();
				if(this.nativeInstance != 0) {
					// Setters called while no instance existed only stored their values, so those
					// values are pushed to the new instance here.
					if(this.listener != null) {
						this.setListenerNative(this.nativeInstance, this.listener);
					}
					if(this.serviceAccountManagerAdapter != null) {
						this.setServiceAccountManagerAdapterNative(this.nativeInstance, this.serviceAccountManagerAdapter);
					}
				}
			} catch(final NativeException e) {
				DebugLog.logErrorThrowable("BrowserTool", "prepare: A native error occurred.", e);
			}
		}
	}

	/**
	 * Restores the state saved by saveState.
	 * @param bundle Saved information.
	 */
	public void restoreState(@Nullable final Bundle bundle) {
		if(bundle == null) {
			return;
		}

		// A missing or empty entry is ignored. Native data can only be restored after prepare has
		// created an instance; otherwise it is dropped with a warning.
		final byte[] nativeData = bundle.getByteArray("BROWSER_TOOL_NATIVE_DATA");
		if(nativeData != null && nativeData.length > 0) {
			if(this.nativeInstance == 0) {
				DebugLog.logWarning("BrowserTool", "restoreState: C++ instance address is not set.");
				return;
			}

			try {
				this.restoreStateNative(this.nativeInstance, nativeData);
			} catch(final NativeException e) {
				DebugLog.logErrorThrowable("BrowserTool", "restoreState: A native exception occurred.", e);
			}
		}
	}

	/**
	 * Executes the process on the UI thread of the activity.
	 * @param run Runnable object to be executed.
	 */
	@Override
	public void runOnUIThread(@NonNull final Runnable run) {
		// Without an activity the runnable is dropped. An alert requested from a background thread
		// in that state is never shown, and no button result reaches the native side.
		if(this.activity == null) {
			DebugLog.logError("BrowserTool", "runOnUIThread: Activity class is not set.");
			return;
		}

		this.activity.runOnUiThread(run);
	}

	/**
	 * Save the state of the C++ instance.
	 * @return Status to be saved.
	 */
	protected native byte[] saveStateNative(final long nativeInstance) throws NativeException;

	/**
	 * Saves the state of the C++ instance into the bundle.
	 * @param bundle The Bundle to store the state in.
	 */
	public void saveState(@Nullable final Bundle bundle) {
		// Nothing is written when there is no instance, when the native call fails, or when it
		// returns no bytes. In those cases restoreState finds no entry under this key.
		if(bundle == null) {
			return;
		}

		byte[] nativeData = null;
		try {
			if(this.nativeInstance != 0) {
				nativeData = this.saveStateNative(this.nativeInstance);
			}
		} catch(final NativeException e) {
			DebugLog.logErrorThrowable("BrowserTool", "saveState: A native exception occurred.", e);
		}
		if(nativeData != null && nativeData.length > 0) {
			DebugLog.logDebug("BrowserTool", "saveState: nativeData.length=" + nativeData.length);
			bundle.putByteArray("BROWSER_TOOL_NATIVE_DATA", nativeData);
		}
	}

	/**
	 * To set the reference to the current Activity.
	 * This operation is required for alert display, etc.
	 * @param activity Activity class to reference.
	 */
	public void setActivity(@Nullable final Activity activity) {
		this.activity = activity;
	}

	protected native void setListenerNative(final long nativeInstance, @Nullable final BrowserToolListener listener) throws NativeException;

	/**
	 * Set a Listener for BrowserTool.
	 * @param listener BrowserToolListener instance to set. Set null to disable it.
	 */
	public void setListener(@Nullable final BrowserToolListener listener) {
		// Passing the same reference again does nothing. A new value is stored even without an
		// instance, so prepare can hand it to the native side later.
		if(this.listener == listener) {
			return;
		}
		this.listener = listener;
		if(this.nativeInstance == 0) {
			DebugLog.logWarning("BrowserTool", "setListener: C++ instance address is not set.");
			return;
		}
		try {
			this.setListenerNative(this.nativeInstance, listener);
		} catch(final NativeException e) {
			DebugLog.logErrorThrowable("BrowserTool", "setListener: A native error occurred.", e);
		}
	}

	protected native void setServiceAccountManagerAdapterNative(final long nativeInstance, @Nullable final ServiceAccountManagerAdapter serviceAccountManagerAdapter) throws NativeException;

	/**
	 * Set the Service Account Manager Adapter class for BrowserTool.
	 * @param serviceAccountManagerAdapter ServiceAccountManagerAdapter instance to set. Set null to disable it.
	 */
	public void setServiceAccountManagerAdapter(@Nullable final ServiceAccountManagerAdapter serviceAccountManagerAdapter) {
		// Like setListener, the value is kept on the Java side when no instance exists and is
		// applied by prepare.
		if(this.serviceAccountManagerAdapter == serviceAccountManagerAdapter) {
			return;
		}
		this.serviceAccountManagerAdapter = serviceAccountManagerAdapter;
		if(this.nativeInstance == 0) {
			DebugLog.logWarning("BrowserTool", "setServiceAccountManagerAdapter: C++ instance address is not set.");
			return;
		}
		try {
			this.setServiceAccountManagerAdapterNative(this.nativeInstance, serviceAccountManagerAdapter);
		} catch(final NativeException e) {
			DebugLog.logErrorThrowable("BrowserTool", "setServiceAccountManagerAdapter: A native error occurred.", e);
		}
	}

	/**
	 * to start the login process.
	 * @param url Log-in URL.
	 * @param useCurrentWindow Flag passed to the native side.
	 */
	protected native boolean startLoginNative(final long nativeInstance, @Nullable final String url, final boolean useCurrentWindow) throws NativeException;

	/**
	 * to start the login process.
	 * Nothing is done if the URL is null or empty.
	 * @param url Log-in URL.
	 * @param useCurrentWindow Flag passed to the native side.
	 */
	public void startLogin(@Nullable final String url, final boolean useCurrentWindow) {
		// The instance is checked before the URL, so an empty URL still logs a warning when no
		// instance exists. The boolean result of the native call is ignored.
		if(this.nativeInstance == 0) {
			DebugLog.logWarning("BrowserTool", "startLogin: C++ instance address is not set.");
			return;
		}

		if(url == null || url.length() <= 0) {
			return;
		}
		try {
			this.startLoginNative(this.nativeInstance, url, useCurrentWindow);
		} catch(final NativeException e) {
			DebugLog.logErrorThrowable("BrowserTool", "startLogin: A native error occurred.", e);
		}
	}

	protected native void destroyInstanceNative(final long nativeInstance) throws NativeException;

	protected native long createInstanceNative() throws NativeException;

	protected native void restoreStateNative(final long nativeInstance, @NonNull final byte[] nativeData) throws NativeException;

	/**
	 * If the instance was disposed while the alert was open, the button result is dropped with a
	 * warning.
	 */
	private void handleAlertButton(final int occurObject, final int buttonIndex, final long occurTime) {
		if(this.nativeInstance == 0) {
			DebugLog.logWarning("BrowserTool", "onClickAlertButton: C++ instance address is not set.");
			return;
		}
		try {
			this.onClickAlertButtonNative(this.nativeInstance, occurObject, buttonIndex, occurTime);
		} catch(final NativeException e) {
			DebugLog.logErrorThrowable("BrowserTool", "onClickAlertButton: A native exception occurred.", e);
		}
	}
}
