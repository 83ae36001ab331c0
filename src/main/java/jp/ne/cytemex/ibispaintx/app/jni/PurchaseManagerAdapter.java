/*
 * Native exceptions from registering or unregistering are logged and then passed to the callback,
 * if one is still set.
 */
package jp.ne.cytemex.ibispaintx.app.jni;

import app.diagnostics.DebugLog;
import app.diagnostics.NativeLoader;

import jp.ne.cytemex.ibispaintx.app.purchase.PurchaseManager;

/**
 * The engine's way into PurchaseManager. initialize registers this adapter with native code, which
 * then reaches the manager set by setPurchaseManager; terminate unregisters it.
 */
public class PurchaseManagerAdapter {
	static {
		NativeLoader.loadLibrary();
	}

	public interface Callback {
		public void runOnUIThread(Runnable runnable);

		public void catchNativeException(NativeException e);
	}

	private PurchaseManager purchaseManager = null;
	private Callback callback = null;

	/**
	 * The callback is copied to a local, so terminate clearing the field cannot null it between
	 * the check and the call.
	 */
	private void notifyNativeException(NativeException e) {
		if(e == null) return;

		DebugLog.logErrorThrowable("PurchaseManagerAdapter", "A native exception occurred.", e);
		Callback _callback = callback;
		if(_callback != null) _callback.catchNativeException(e);
	}

	/**
	 * The callback is stored before native registration, so a failure there can already be
	 * reported to it.
	 */
	public void initialize(Callback callback) {
		this.callback = callback;

		try {
			setAdapterInstanceNative(this);
		} catch(NativeException e) {
			notifyNativeException(e);
		}
	}

	public void terminate() {
		try {
			setAdapterInstanceNative(null);
		} catch(NativeException e) {
			notifyNativeException(e);
		}

		// It is cleared only after unregistering, so an exception from that call still reaches the
		// callback.
		callback = null;
	}

	public synchronized void setPurchaseManager(PurchaseManager purchaseManager) {
		this.purchaseManager = purchaseManager;
	}

	private native void setAdapterInstanceNative(PurchaseManagerAdapter adapter) throws NativeException;
}
