/*
 * Passes account events between a Java AccountManager and native code, in both directions.
 * Listener callbacks from the manager are logged and handed to notifyToNative. That method calls
 * the matching native method for this adapter's native address or, while that address is still
 * zero, for every address any adapter has put in the shared static list. Requests from native code
 * (register, unregister, validate) run at once on the UI thread or are posted through the
 * Callback. They act on whatever manager setServiceAccountManager last attached. Without
 * initialize, requests from other threads are dropped; without a manager, requests only log and
 * return.
 */
package jp.ne.cytemex.ibispaintx.app.jni;

import app.diagnostics.DebugLog;
import app.diagnostics.NativeLoader;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import jp.ne.cytemex.ibispaintx.app.account.AccountManager;
import jp.ne.cytemex.ibispaintx.app.util.ApplicationUtil;

/**
 * setServiceAccountManager makes this adapter the manager's listener. Each listener method except
 * onStartAuthenticateAppleAccount forwards its arguments to a matching native method.
 */
public class ServiceAccountManagerAdapter implements AccountManager.AccountManagerListener {

	// Interface
	private interface NativeNotificationRunnable {
		/**
		 * Receives one target native address per call. notifyToNative calls it once for the
		 * adapter's own address, or once per registered address, so a body can run several times
		 * for one event.
		 */
		void run(long address) throws NativeException;
	}
	
	// コールバック用インタフェース
	public interface Callback {
		/**
		 * Must run r on the UI thread. Every register, unregister and validate method uses it when
		 * called from another thread, and drops the request if no callback is set.
		 */
		void runOnUIThread(Runnable r);
		/**
		 * Receives native exceptions after they have been logged. In broadcast mode it is called
		 * once per failing address, so one event can report several exceptions.
		 */
		void catchNativeException(NativeException e);
	}

	// ServiceAccountManagerAdapterのインスタンスアドレス
	private static final AtomicReference<ArrayList<Long>> instanceAddresses = new AtomicReference<ArrayList<Long>>(new ArrayList<Long>());
	
	// ローカルにロードしているServiceAccountManager
	private AccountManager serviceAccountManager = null;
	
	// コールバック
	private Callback callback = null;

	// ネイティブ側インスタンスのアドレス
	private long instanceAddress = 0;
	
	static {
		// Loads the native library when the class is initialised, before any native method of this
		// class can be reached.
		NativeLoader.loadLibrary();
	}
	
	/**
	 * A null exception is ignored. Otherwise the error is always logged, and is passed on only
	 * while a callback is set, that is between initialize and terminate.
	 */
	private void handleNativeException(final NativeException e) {
		if (e == null) {
			return;
		}
		
		DebugLog.logErrorThrowable("ServiceAccountManagerAdapter", "catchNativeException: A native exception occurred.", e);
		
		if (this.callback != null) {
			this.callback.catchNativeException(e);
		}
	}
	
	/**
	 * Runs r for the target address or addresses. A NativeException from each run is caught and
	 * handled, so one failing address does not stop the rest or propagate to the caller of the
	 * listener method.
	 */
	private void notifyToNative(final NativeNotificationRunnable r)
	{
		if (r == null) {
			DebugLog.logError("ServiceAccountManagerAdapter", "notifyToNative: Parameter r cannot be a null.");
			return;
		}

		// Once setInstanceAddress has given a nonzero address, only that native instance is
		// notified.
		if (this.instanceAddress != 0) {
			try {
				r.run(this.instanceAddress);
			}
			catch (final NativeException e) {
				handleNativeException(e);
			}
		}
		else {
			// With no own address yet, the event goes to every address any adapter has registered.
			// The loop walks a copy, so it stays valid if setInstanceAddress changes the shared
			// list during a native call.
			final ArrayList<Long> instanceAddresses = new ArrayList<>(ServiceAccountManagerAdapter.instanceAddresses.get());
			for (final Long value: instanceAddresses) {
				// Here this.instanceAddress is zero, so this skips zero entries, which
				// setInstanceAddress(0) can add. For example, the list [0, 5, 9] notifies 5 and 9
				// only.
				if (value == this.instanceAddress) {
					continue;
				}
				try {
					r.run(value);
				}
				catch (final NativeException e) {
					handleNativeException(e);
				}
			}
		}
	}
	

	@Override
	public void onCancelAuthenticateAppleAccount(final AccountManager serviceAccountManager) {
		DebugLog.logDebug("ServiceAccountManagerAdapter", "onCancelAuthenticateAppleAccount");
		
		// Runs on whatever thread called the listener; no switch to the UI thread is made on this
		// path.
		this.notifyToNative(new NativeNotificationRunnable() {
			@Override
			public void run(final long instanceAddress) throws NativeException {
				ServiceAccountManagerAdapter.this.onCancelAuthenticateAppleNative(instanceAddress);
			}
		});
	}

	
	@Override
	public void onCancelAuthenticateFacebookAccount(final AccountManager serviceAccountManager) {
		DebugLog.logDebug("ServiceAccountManagerAdapter", "onCancelAuthenticateFacebookAccount");
		
		this.notifyToNative(new NativeNotificationRunnable() {
			@Override
			public void run(final long instanceAddress) throws NativeException {
				ServiceAccountManagerAdapter.this.onCancelAuthenticateFacebookNative(instanceAddress);
			}
		});
	}

	@Override
	public void onCancelAuthenticateGoogleAccount(final AccountManager serviceAccountManager) {
		DebugLog.logDebug("ServiceAccountManagerAdapter", "onCancelAuthenticateGoogleAccount");
		
		this.notifyToNative(new NativeNotificationRunnable() {
			@Override
			public void run(final long instanceAddress) throws NativeException {
				ServiceAccountManagerAdapter.this.onCancelAuthenticateGoogleNative(instanceAddress);
			}
		});
	}

	@Override
	public void onCancelAuthenticateTwitterAccount(final AccountManager serviceAccountManager) {
		// The Twitter callbacks also log the adapter's toString, which shows which adapter
		// instance received the event.
		DebugLog.logDebug("ServiceAccountManagerAdapter", "onCancelAuthenticateTwitterAccount: this=" + this);
		
		this.notifyToNative(new NativeNotificationRunnable() {
			@Override
			public void run(final long instanceAddress) throws NativeException {
				ServiceAccountManagerAdapter.this.onCancelAuthenticateTwitterNative(instanceAddress);
			}
		});
	}

	@Override
	public void onFailAuthenticateAppleAccount(final AccountManager serviceAccountManager, final String message) {
		DebugLog.logDebug("ServiceAccountManagerAdapter", "onFailAuthenticateAppleAccount");
		
		this.notifyToNative(new NativeNotificationRunnable() {
			@Override
			public void run(final long instanceAddress) throws NativeException {
				// The message captured from the listener call is passed unchanged to each target
				// address.
				ServiceAccountManagerAdapter.this.onFailAuthenticateAppleNative(instanceAddress, message);
			}
		});
	}

	@Override
	public void onFailAuthenticateFacebookAccount(final AccountManager serviceAccountManager, final String message) {
		DebugLog.logDebug("ServiceAccountManagerAdapter", "onFailAuthenticateFacebookAccount");
		
		this.notifyToNative(new NativeNotificationRunnable() {
			@Override
			public void run(final long instanceAddress) throws NativeException {
				ServiceAccountManagerAdapter.this.onFailAuthenticateFacebookNative(instanceAddress, message);
			}
		});
	}

	@Override
	public void onFailAuthenticateGoogleAccount(final AccountManager serviceAccountManager, final String message) {
		DebugLog.logDebug("ServiceAccountManagerAdapter", "onFailAuthenticateGoogleAccount");
		
		this.notifyToNative(new NativeNotificationRunnable() {
			@Override
			public void run(final long instanceAddress) throws NativeException {
				ServiceAccountManagerAdapter.this.onFailAuthenticateGoogleNative(instanceAddress, message);
			}
		});
	}
	
	@Override
	public void onFailAuthenticateTwitterAccount(final AccountManager serviceAccountManager, final String errorMessage) {
		DebugLog.logDebug("ServiceAccountManagerAdapter", "onFailAuthenticateTwitterAccount: this=" + this);
		
		this.notifyToNative(new NativeNotificationRunnable() {
			@Override
			public void run(final long instanceAddress) throws NativeException {
				ServiceAccountManagerAdapter.this.onFailAuthenticateTwitterNative(instanceAddress, errorMessage);
			}
		});
	}
	
	@Override
	public void onLoggedInOutPlatform(final boolean isLoggedIn, final String platformIdentifier, final int platformType) {
		DebugLog.logDebug("ServiceAccountManagerAdapter", "onLoggedInOutPlatform");
		
		this.notifyToNative(new NativeNotificationRunnable() {
			@Override
			public void run(final long instanceAddress) throws NativeException {
				// This event carries no AccountManager argument but follows the same address rules
				// as the others.
				ServiceAccountManagerAdapter.this.onLoggedInOutPlatformNative(instanceAddress, isLoggedIn, platformIdentifier, platformType);
			}
		});
	}

	@Override
	public void onStartAuthenticateAppleAccount(final AccountManager serviceAccountManager) {
		// Only logs: the class declares no native start notification for Apple, so native code is
		// not told that Apple authentication began.
		DebugLog.logDebug("ServiceAccountManagerAdapter", "onStartAuthenticateAppleAccount");
	}
	
	@Override
	public void onStartAuthenticateFacebookAccount(final AccountManager serviceAccountManager) {
		DebugLog.logDebug("ServiceAccountManagerAdapter", "onStartAuthenticateFacebookAccount");
		
		this.notifyToNative(new NativeNotificationRunnable() {
			@Override
			public void run(final long instanceAddress) throws NativeException {
				ServiceAccountManagerAdapter.this.onStartAuthenticateFacebookNative(instanceAddress);
			}
		});
	}
	
	@Override
	public void onStartAuthenticateGoogleAccount(final AccountManager serviceAccountManager) {
		DebugLog.logDebug("ServiceAccountManagerAdapter", "onStartAuthenticateGoogleAccount");
		
		this.notifyToNative(new NativeNotificationRunnable() {
			@Override
			public void run(final long instanceAddress) throws NativeException {
				ServiceAccountManagerAdapter.this.onStartAuthenticateGoogleNative(instanceAddress);
			}
		});
	}
	
	@Override
	public void onStartAuthenticateTwitterAccount(final AccountManager serviceAccountManager) {
		DebugLog.logDebug("ServiceAccountManagerAdapter", "onStartAuthenticateTwitterAccount: this=" + this);
		
		this.notifyToNative(new NativeNotificationRunnable() {
			@Override
			public void run(final long instanceAddress) throws NativeException {
				ServiceAccountManagerAdapter.this.onStartAuthenticateTwitterNative(instanceAddress);
			}
		});
	}
	
	@Override
	public void onSuccessAuthenticateAppleAccount(final AccountManager serviceAccountManager, final String userName, final String userIdentifier, final String accessToken, final String accessTokenExpiredDate) {
		DebugLog.logDebug("ServiceAccountManagerAdapter", "onSuccessAuthenticateAppleAccount");
		
		this.notifyToNative(new NativeNotificationRunnable() {
			@Override
			public void run(final long instanceAddress) throws NativeException {
				// The Apple expiry arrives as a String, while Facebook and Twitter pass a long.
				// Each is forwarded in the form it was received.
				ServiceAccountManagerAdapter.this.onSuccessAuthenticateAppleNative(instanceAddress, userName, userIdentifier, accessToken, accessTokenExpiredDate);
			}
		});
	}
	
	@Override
	public void onSuccessAuthenticateFacebookAccount(final AccountManager serviceAccountManager, final String accountId, final String userName, final String accessToken, final long expireDate) {
		DebugLog.logDebug("ServiceAccountManagerAdapter", "onSuccessAuthenticateFacebookAccount");
		
		this.notifyToNative(new NativeNotificationRunnable() {
			@Override
			public void run(final long instanceAddress) throws NativeException {
				ServiceAccountManagerAdapter.this.onSuccessAuthenticateFacebookNative(instanceAddress, accountId, userName, accessToken, expireDate);
			}
		});
	}
	
	@Override
	public void onSuccessAuthenticateGoogleAccount(final AccountManager serviceAccountManager, final String accountId, final String userName) {
		DebugLog.logDebug("ServiceAccountManagerAdapter", "onSuccessAuthenticateGoogleAccount");
		
		this.notifyToNative(new NativeNotificationRunnable() {
			@Override
			public void run(final long instanceAddress) throws NativeException {
				ServiceAccountManagerAdapter.this.onSuccessAuthenticateGoogleNative(instanceAddress, accountId, userName);
			}
		});
	}
	
	@Override
	public void onSuccessAuthenticateTwitterAccount(final AccountManager serviceAccountManager, final String accountId, final String userName, final String accessToken, final String accessTokenSecret, final long expireDate) {
		DebugLog.logDebug("ServiceAccountManagerAdapter", "onSuccessAuthenticateTwitterAccount: this=" + this);
		
		// The lambda goes through invokeSuccessAuthenticateTwitterNative, which takes the address
		// last and puts the arguments back into native order.
		this.notifyToNative(instanceAddress -> ServiceAccountManagerAdapter.this.invokeSuccessAuthenticateTwitterNative(
				accountId, userName, accessToken, accessTokenSecret, expireDate, instanceAddress));
	}
	
	@Override
	public void onValidateAuthenticationFacebookAccount(final AccountManager serviceAccountManager, final String errorMessage, final boolean invalid) {
		DebugLog.logDebug("ServiceAccountManagerAdapter", "onValidateAuthenticationFacebookAccount: this=" + this);
		
		this.notifyToNative(new NativeNotificationRunnable() {
			@Override
			public void run(final long instanceAddress) throws NativeException {
				// The manager reports an invalid token; the engine is told whether it is valid.
				ServiceAccountManagerAdapter.this.onValidateAuthenticationFacebookNative(instanceAddress, errorMessage, !invalid);
			}
		});
	}
	

	/**
	 * Appleアカウントを登録します。
	 */
	public void registerAppleAccount(String userName, String userIdentifier) {
		// The manager is read when the runnable runs, not when this method is called. A manager
		// that is set or cleared before a posted runnable executes is the one used.
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				// A missing manager ends the request with a warning; native code gets no cancel or
				// fail event for it.
				if (ServiceAccountManagerAdapter.this.serviceAccountManager == null) {
					DebugLog.logWarning("ServiceAccountManagerAdapter", "registerAppleAccount: serviceAccountManager is null.");
					return;
				}
				
				// userName and userIdentifier go to the manager as given. This is the only start
				// request that takes arguments.
				ServiceAccountManagerAdapter.this.serviceAccountManager.startAppleAuthentication(userName, userIdentifier);
			}
		};
		
		// On the UI thread the work runs synchronously. From any other thread it is queued through
		// the callback, so this method may return before authentication starts.
		if (ApplicationUtil.isUIThread()) {
			// UIスレッドで実行
			runnable.run();
		}
		else {
			// UIスレッド以外ならコールバック経由でUIスレッドで実行
			if (this.callback == null) {
				// Off the UI thread with no callback (before initialize or after terminate), the
				// request is dropped instead of being run on the wrong thread.
				DebugLog.logError("ServiceAccountManagerAdapter", "registerAppleAccount: callback is not set.");
				return;
			}
			
			this.callback.runOnUIThread(runnable);
		}
	}
	
	/**
	 * Facebookアカウントを登録します。
	 */
	public void registerFacebookAccount() {
		// Uses the same UI-thread dispatch as registerAppleAccount and calls the manager's
		// Facebook start with no arguments.
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				if (ServiceAccountManagerAdapter.this.serviceAccountManager == null) {
					DebugLog.logWarning("ServiceAccountManagerAdapter", "registerFacebookAccount: serviceAccountManager is null.");
					return;
				}
				
				ServiceAccountManagerAdapter.this.serviceAccountManager.startFacebookAuthentication();
			}
		};

		if (ApplicationUtil.isUIThread()) {
			// UIスレッドで実行
			runnable.run();
		}
		else {
			// UIスレッド以外ならコールバック経由でUIスレッドで実行
			if (this.callback == null) {
				DebugLog.logError("ServiceAccountManagerAdapter", "registerFacebookAccount: callback is not set.");
				return;
			}
			
			this.callback.runOnUIThread(runnable);
		}
	}
	
	/**
	 * Googleアカウントを登録します。
	 */
	public void registerGoogleAccount() {
		// Uses the same dispatch as the other register methods, for Google.
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				if (ServiceAccountManagerAdapter.this.serviceAccountManager == null) {
					DebugLog.logWarning("ServiceAccountManagerAdapter", "registerGoogleAccount: serviceAccountManager is null.");
					return;
				}
				
				ServiceAccountManagerAdapter.this.serviceAccountManager.startGoogleAuthentication();
			}
		};
		
		if (ApplicationUtil.isUIThread()) {
			// UIスレッドで実行
			runnable.run();
		}
		else {
			// UIスレッド以外ならコールバック経由でUIスレッドで実行
			if (this.callback == null) {
				DebugLog.logError("ServiceAccountManagerAdapter", "registerGoogleAccount: callback is not set.");
				return;
			}
			
			this.callback.runOnUIThread(runnable);
		}
	}
	
	/**
	 * Twitterアカウントを登録します。
	 */
	public void registerTwitterAccount() {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				if (ServiceAccountManagerAdapter.this.serviceAccountManager == null) {
					// Logged as an error here, while the other request methods log a missing
					// manager as a warning.
					DebugLog.logError("ServiceAccountManagerAdapter", "registerTwitterAccount: serviceAccountManager is null.");
					return;
				}
				
				ServiceAccountManagerAdapter.this.serviceAccountManager.startTwitterAuthentication();
			}
		};

		if (ApplicationUtil.isUIThread()) {
			// UIスレッドで実行
			runnable.run();
		}
		else {
			// UIスレッド以外ならコールバック経由でUIスレッドで実行
			if (this.callback == null) {
				DebugLog.logError("ServiceAccountManagerAdapter", "registerTwitterAccount: callback is not set.");
				return;
			}
			
			this.callback.runOnUIThread(runnable);
		}
	}
	
	
	// ネイティブ側インスタンスのアドレスを設定
	public void setInstanceAddress(final long instanceAddress) {
		// Setting the same address again leaves the shared list unchanged, so repeated calls add
		// no duplicate. The remove below is given a long, which boxes to Long, so it deletes the
		// first equal value, not an index.
		if (this.instanceAddress == instanceAddress) {
			// 同じアドレスなら何もしない
			return;
		}
		
		// 古いアドレスをinstanceAddressesから除いてから新しいアドレスを追加
		ServiceAccountManagerAdapter.instanceAddresses.get().remove(this.instanceAddress);
		this.instanceAddress = instanceAddress;
		// The new address can be 0 when it is reset; notifyToNative skips such entries.
		ServiceAccountManagerAdapter.instanceAddresses.get().add(this.instanceAddress);
	}
	
	/**
	 * 使用するAccountManagerを設定します。
	 */
	public void setServiceAccountManager(AccountManager serviceAccountManager) {
		// Reassigning the same manager returns early and leaves its listener registration as it
		// is.
		if (this.serviceAccountManager == serviceAccountManager) {
			// 同じなら何もしない
			return;
		}
		
		// 以前のAccountManagerからリスナーを解除
		if (this.serviceAccountManager != null) {
			this.serviceAccountManager.setListener(null);
		}
		
		// AccountManagerを切り替え
		this.serviceAccountManager = serviceAccountManager;
		
		// AccountManagerにリスナーを設定する
		if (this.serviceAccountManager != null) {
			// Passing null detaches the old manager without attaching anything, after which the
			// request methods log and return.
			this.serviceAccountManager.setListener(this);
		}
	}
	
	/**
	 * Appleアカウントの登録を解除します。
	 */
	public void unregisterAppleAccount() {
		// Uses the same dispatch; the manager's clear method removes the Apple account.
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				if (ServiceAccountManagerAdapter.this.serviceAccountManager == null) {
					DebugLog.logWarning("ServiceAccountManagerAdapter", "unregisterAppleAccount: serviceAccountManager is null.");
					return;
				}
				
				ServiceAccountManagerAdapter.this.serviceAccountManager.clearAppleAccount();
			}
		};
		
		if (ApplicationUtil.isUIThread()) {
			// UIスレッドで実行
			runnable.run();
		}
		else {
			// UIスレッド以外ならコールバック経由でUIスレッドで実行
			if (this.callback == null) {
				DebugLog.logError("ServiceAccountManagerAdapter", "unregisterAppleAccount: callback is not set.");
				return;
			}
			
			this.callback.runOnUIThread(runnable);
		}
	}
	
	/**
	 * Facebookアカウントの登録を解除します。
	 */
	public void unregisterFacebookAccount() {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				if (ServiceAccountManagerAdapter.this.serviceAccountManager == null) {
					DebugLog.logWarning("ServiceAccountManagerAdapter", "unregisterFacebookAccount: serviceAccountManager is null.");
					return;
				}
				
				// Facebook is unregistered through logOutFacebook, while Apple, Google and Twitter
				// use their clear methods.
				ServiceAccountManagerAdapter.this.serviceAccountManager.logOutFacebook();
			}
		};

		if (ApplicationUtil.isUIThread()) {
			// UIスレッドで実行
			runnable.run();
		}
		else {
			// UIスレッド以外ならコールバック経由でUIスレッドで実行
			if (this.callback == null) {
				DebugLog.logError("ServiceAccountManagerAdapter", "unregisterFacebookAccount: callback is not set.");
				return;
			}
			
			this.callback.runOnUIThread(runnable);
		}
	}
	
	/**
	 * Googleアカウントの登録を解除します。
	 */
	public void unregisterGoogleAccount() {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				if (ServiceAccountManagerAdapter.this.serviceAccountManager == null) {
					DebugLog.logWarning("ServiceAccountManagerAdapter", "unregisterGoogleAccount: serviceAccountManager is null.");
					return;
				}
				
				ServiceAccountManagerAdapter.this.serviceAccountManager.clearGoogleAccount();
			}
		};
		
		if (ApplicationUtil.isUIThread()) {
			// UIスレッドで実行
			runnable.run();
		}
		else {
			// UIスレッド以外ならコールバック経由でUIスレッドで実行
			if (this.callback == null) {
				DebugLog.logError("ServiceAccountManagerAdapter", "registerTwitterAccount: callback is not set.");
				return;
			}
			
			this.callback.runOnUIThread(runnable);
		}
	}
	
	/**
	 * Twitterアカウントの登録を解除します。
	 */
	public void unregisterTwitterAccount() {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				if (ServiceAccountManagerAdapter.this.serviceAccountManager == null) {
					DebugLog.logWarning("ServiceAccountManagerAdapter", "unregisterTwitterAccount: serviceAccountManager is null.");
					return;
				}
				
				ServiceAccountManagerAdapter.this.serviceAccountManager.clearTwitterAccount();
			}
		};

		if (ApplicationUtil.isUIThread()) {
			// UIスレッドで実行
			runnable.run();
		}
		else {
			// UIスレッド以外ならコールバック経由でUIスレッドで実行
			if (this.callback == null) {
				DebugLog.logError("ServiceAccountManagerAdapter", "unregisterTwitterAccount: callback is not set.");
				return;
			}
			
			this.callback.runOnUIThread(runnable);
		}
	}
	
	/**
	 * Facebookアカウントの有効性を検証します。
	 */
	public void validateFacebookAccount() {
		// Uses the same dispatch; it asks the manager to validate the Facebook account.
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				if (ServiceAccountManagerAdapter.this.serviceAccountManager == null) {
					DebugLog.logWarning("ServiceAccountManagerAdapter", "validateFacebookAccount: serviceAccountManager is null.");
					return;
				}
				
				ServiceAccountManagerAdapter.this.serviceAccountManager.validateFacebookAccount();
			}
		};

		if (ApplicationUtil.isUIThread()) {
			// UIスレッドで実行
			runnable.run();
		}
		else {
			// UIスレッド以外ならコールバック経由でUIスレッドで実行
			if (this.callback == null) {
				DebugLog.logError("ServiceAccountManagerAdapter", "validateFacebookAccount: callback is not set.");
				return;
			}
			
			this.callback.runOnUIThread(runnable);
		}
	}
	
	// プラットフォームへのログイン/ログアウトを通知
	private native void onLoggedInOutPlatformNative(final long nativeMessageReceiverAddress, final boolean isLoggedIn, final String applicationName, final int platformType) throws NativeException;
	
	// nativeメソッド
	private native void runMainThreadTaskNative(final long nativeMessageReceiverAddress, final long taskCallbackAddress, final int taskType, final long taskData, final boolean isModal) throws NativeException; // UIスレッドで処理を実行
	
	// Apple/Facebook/Google/Twitter用
	private native void onCancelAuthenticateAppleNative(final long nativeMessageReceiverAddress) throws NativeException; // 認証のキャンセルを通知
	private native void onCancelAuthenticateFacebookNative(final long nativeMessageReceiverAddress) throws NativeException; // 認証のキャンセルを通知
	private native void onCancelAuthenticateGoogleNative(final long nativeMessageReceiverAddress) throws NativeException; // 認証のキャンセルを通知
	private native void onCancelAuthenticateTwitterNative(final long nativeMessageReceiverAddress) throws NativeException; // 認証のキャンセルを通知
	
	// Apple/Facebook/Google/Twitter用
	private native void onFailAuthenticateAppleNative(final long nativeMessageReceiverAddress, final String message) throws NativeException; // Appleアカウント認証の失敗を通知
	private native void onFailAuthenticateFacebookNative(final long nativeMessageReceiverAddress, final String message) throws NativeException; // Facebookアカウント認証の失敗を通知
	private native void onFailAuthenticateGoogleNative(final long nativeMessageReceiverAddress, final String message) throws NativeException; // Googleアカウント認証の失敗を通知
	private native void onFailAuthenticateTwitterNative(final long nativeMessageReceiverAddress, final String message) throws NativeException; // Twitterアカウント認証の失敗を通知
	
	// Facebook/Google/Twitter用
	private native void onStartAuthenticateFacebookNative(final long nativeMessageReceiverAddress) throws NativeException; // Facebookアカウント認証の開始を通知
	private native void onStartAuthenticateGoogleNative(final long nativeMessageReceiverAddress) throws NativeException; // Googleアカウント認証の開始を通知
	private native void onStartAuthenticateTwitterNative(final long nativeMessageReceiverAddress) throws NativeException; // Twitterアカウント認証の開始を通知
	
	/**
	 * Every native method takes the target native address first; notifyToNative supplies it for
	 * each call.
	 */
	private native void onSuccessAuthenticateAppleNative(final long nativeMessageReceiverAddress, final String userName, final String userIdentifier, final String accessToken, final String accessTokenExpiredDate) throws NativeException; // Appleアカウント認証の成功を通知
	private native void onSuccessAuthenticateFacebookNative(final long nativeMessageReceiverAddress, final String accountId, final String userName, final String accessToken, final long expireDate) throws NativeException; // Facebookアカウント認証の成功を通知
	private native void onSuccessAuthenticateGoogleNative(final long nativeMessageReceiverAddress, final String accountId, final String userName) throws NativeException; // Googleアカウント認証の成功を通知
	private native void onSuccessAuthenticateTwitterNative(final long nativeMessageReceiverAddress, final String accountId, final String userName, final String accessToken, final String accessSecret, final long expireDate) throws NativeException; // Twitterアカウント認証の成功を通知
	
	// Facebook用
	private native void onValidateAuthenticationFacebookNative(final long nativeMessageReceiverAddress, final String accessToken, final boolean isValidToken) throws NativeException; // Facebookトークンの検証完了を通知
	
	// ネイティブメソッドに対するwrapper
	private void invokeSuccessAuthenticateTwitterNative(
			String accountId, String userName, String accessToken, String accessSecret, long expireDate, long instanceAddress)
			throws NativeException {
		// Moves the address, which the lambda passes last, into first place as the native method
		// expects.
		this.onSuccessAuthenticateTwitterNative(instanceAddress, accountId, userName, accessToken, accessSecret, expireDate);
	}
	
	// ネイティブ側インスタンスのアドレス(long値)を取得
	public long getInstanceAddress() {
		// Returns 0 until setInstanceAddress gives a nonzero address. While it is 0,
		// notifyToNative sends to every registered address.
		return this.instanceAddress;
	}
	
	/**
	 * コールバックを設定して初期化します。
	 */
	public void initialize(Callback callback) {
		// Only stores the callback. It leaves the native address and the manager untouched and can
		// be called again to replace the callback.
		this.callback = callback;
	}
	
	/**
	 * UIスレッドで処理を実行移譲。
	 */
	public void postMainThreadTask(final long taskCallbackAddress, final int taskType, final long taskData, final boolean isModal) {
		// The task values are passed through unchanged under the same address rules as listener
		// events. The task is sent on the calling thread, not posted through
		// Callback.runOnUIThread.
		this.notifyToNative(new NativeNotificationRunnable() {
			@Override
			public void run(final long instanceAddress) throws NativeException {
				ServiceAccountManagerAdapter.this.runMainThreadTaskNative(instanceAddress, taskCallbackAddress, taskType, taskData, isModal);
			}
		});
	}
	
	/**
	 * 終了処理を行います。
	 */
	public void terminate() {		
		// After this, native exceptions are only logged and requests from other threads are
		// dropped. The manager and the native address stay set.
		this.callback = null;
	}
}
