/*
 * Builds the Java side of the native application object and hands out Java wrappers for its parts.
 * The constructor creates the native instance first, then wraps the addresses of its sub-objects:
 * the art tool, two downloaders and the initial configuration. Privacy-confirmation calls pass the
 * stored instance address to native methods, and any NativeException becomes a log entry and a
 * false result. onPrivacyConfirmed starts the application and then triggers native SDK
 * initialization on the UI thread. exit closes through the top Activity when one exists and
 * otherwise ends the process.
 */
package jp.ne.cytemex.ibispaintx.app.glwtk;

import android.app.Activity;
import android.os.Handler;

import app.diagnostics.DebugLog;
import app.diagnostics.ErrorMessages;
import app.diagnostics.NativeLoader;

import jp.ne.cytemex.ibispaintx.app.IbisPaintApplication;
import jp.ne.cytemex.ibispaintx.app.art.ArtTool;
import jp.ne.cytemex.ibispaintx.app.configuration.InitialConfiguration;
import jp.ne.cytemex.ibispaintx.app.glwtk.downloader.IbisPaintDownloader;
import jp.ne.cytemex.ibispaintx.app.jni.NativeException;
import jp.ne.cytemex.ibispaintx.app.share.ShareTool;
import jp.ne.cytemex.ibispaintx.app.util.ApplicationUtil;

/**
 * IbisPaintX 用の Glape::Application クラス。
 */
public class IbisPaintGlapeApplication extends GlapeApplication {

	/** 絵画処理関連。 */
	private ArtTool artTool;

	/** 共有処理。 */
	private ShareTool shareTool;

	/**
	 * Built with the no-argument constructor, so it binds to the Looper of the thread that
	 * constructs this object; onPrivacyConfirmed posts here to get off a non-UI thread, so
	 * construction belongs on the UI thread.
	 */
	private Handler handler = new Handler();

	/** IPV ファイル用のダウンローダ。 */
	private IbisPaintDownloader ipvFileDownloader;

	/** 初期設定アクセサ。 */
	private InitialConfiguration initialConfiguration;
	
	/**
	 * The error-message callback is installed before any native call. The wrappers are then built
	 * in order from addresses derived from the native instance. If a native call throws, the
	 * fields assigned after it stay null and the failure is only logged.
	 */
	public IbisPaintGlapeApplication() {
		
		// エラーメッセージを取得するためのコールバックを設定する。
		ErrorMessages.setErrorCallback(new ErrorMessages.ErrorCallback() {
			@Override
			public String getErrorMessageFromExceptionCode(long exceptionCode, int stringType) {
				// Turns a native exception code into a message of the requested string type.
				return ApplicationUtil.getErrorMessageFromNativeExceptionCode(exceptionCode, stringType);
			}
		});
		
		// ネイティブインスタンス生成
		try {
			// Must run first, because every address getter below takes this instance address; if
			// it throws, instanceAddress keeps its initial 0.
			this.instanceAddress = createInstanceNative();
			this.artTool = new ArtTool(getArtToolInstanceAddressNative(this.instanceAddress));
			this.shareTool = new ShareTool();
			// Stored in the inherited downloader field, so getDownloader returns this one; the IPV
			// downloader below is a separate native object.
			this.downloader = new IbisPaintDownloader(getDownloaderInstanceAddressNative(this.instanceAddress));
			this.ipvFileDownloader = new IbisPaintDownloader(getIpvFileDownloaderInstanceAddressNative(this.instanceAddress));
			this.initialConfiguration = new InitialConfiguration(getInitialConfigurationInstanceAddressNative(this.instanceAddress));
		} catch (NativeException e) {
			DebugLog.logErrorThrowable("IbisPaintGlapeApplication", "Constructor: Failed to construct a native instance.", e);
		}
	}
	
	
	/**
	 * アプリケーションを終了する。
	 * 最前面の Activity が存在する場合は ApplicationUtil.exitApplication の呼び出しを行う。
	 * Activity が存在しない場合は System.exit の呼び出しを行う。
	 */
	@Override
	public void exit() {
		final Activity activity = IbisPaintApplication.getApplication().getTopActivity();
		if (activity != null) {
			ApplicationUtil.exitApplication(activity);
		} else {
			DebugLog.logWarning("IbisPaintGlapeApplication", "exit: topActivity is null. Call System.exit(0).");
			System.exit(0);
		}
	}
	
	
	/**
	 * Returns false both when native reports no confirmation and when the native call throws, so
	 * callers cannot tell an error from a negative answer.
	 */
	public boolean isPrivacyConfirmed() {
		try {
			return (boolean) ((isPrivacyConfirmedNative(this.instanceAddress)));
		} catch (NativeException e) {
			DebugLog.logErrorThrowable("IbisPaintGlapeApplication", "isPrivacyConfirmed: A native exception occurred.", e);
			return false;
		}
	}
	
	
	/**
	 * Runs synchronously when already on the UI thread; otherwise it posts to handler and returns
	 * before the work happens. startApplication always precedes onSdkInitializeNative, and a
	 * native failure in the latter is only logged.
	 */
	public void onPrivacyConfirmed() {
		Runnable process = new Runnable() {
			@Override
			public void run() {
				IbisPaintApplication appImpl = IbisPaintApplication.getApplication();
				appImpl.startApplication();
				try {
					onSdkInitializeNative(instanceAddress);
				} catch (NativeException e) {
					DebugLog.logErrorThrowable("IbisPaintGlapeApplication", "onSdkInitialize: A native exception occurred.", e);
				}
			}
		};
		if (ApplicationUtil.isUIThread()) {
			process.run();
		} else {
			this.handler.post(process);
		}

	}
	
	
	/**
	 * As in isPrivacyConfirmed, a native exception yields false, the same as a negative native
	 * result.
	 */
	public boolean tryStartupWithConfirmPrivacy() {
		try {
			return tryStartupWithConfirmPrivacyNative(this.instanceAddress);
		} catch (NativeException e) {
			DebugLog.logErrorThrowable("IbisPaintGlapeApplication", "tryStartupWithConfirmPrivacy: A native exception occurred.", e);
			return false;
		}
	}


	/**
	 * ネイティブインスタンスを生成する。
	 * @return ネイティブインスタンスのアドレス値。
	 * @throws NativeException ネイティブ側で例外が発生した場合。
	 */
	private native long createInstanceNative() throws NativeException;
	
	/**
	 * ArtTool のインスタンスアドレスを取得する。
	 * @param applicationAddress Glape::Application のインスタンスアドレス。
	 * @return ArtTool のインスタンスアドレス。
	 */
	private native long getArtToolInstanceAddressNative(long applicationAddress) throws NativeException;
	
	/**
	 * IbisPaintDownloader のインスタンスアドレスを取得する。
	 * @param applicationAddress Glape::Application のインスタンスアドレス。
	 * @return IbisPaintDownloader のインスタンスアドレス。
	 */
	private native long getDownloaderInstanceAddressNative(long applicationAddress) throws NativeException;
	/**
	 * Returns the address wrapped by ipvFileDownloader in the constructor.
	 */
	private native long getIpvFileDownloaderInstanceAddressNative(long applicationAddress) throws NativeException;
	
	/**
	 * インスタンスアドレスを取得する。
	 * @param applicationAddress Glape::Application のインスタンスアドレス。
	 * @return InitialConfiguration のインスタンスアドレス。
	 */
	private native long getInitialConfigurationInstanceAddressNative(long applicationAddress) throws NativeException;

	/**
	 * Each of these takes the address from createInstanceNative, which is still 0 if that call
	 * failed in the constructor.
	 */
	private native boolean isPrivacyConfirmedNative(long nativeInstanceAddress) throws NativeException;
	private native void onSdkInitializeNative(long nativeInstanceAddress) throws NativeException;
	private native boolean tryStartupWithConfirmPrivacyNative(long nativeInstanceAddress) throws NativeException;

	
	/**
	 * 絵画処理関連を取得する。
	 * @return 絵画処理関連。
	 */
	public ArtTool getArtTool() {
		// Null if the constructor's native setup failed before this field was assigned; the same
		// holds for the other getters here.
		return this.artTool;
	}
	
	/**
	 * 初期設定アクセサを取得する。
	 * @return 初期設定アクセサ。
	 */
	public InitialConfiguration getInitialConfiguration() {
		return this.initialConfiguration;
	}

	/**
	 * IPV ファイル用のダウンローダを取得する。
	 * @return IPV ファイル用のダウンローダ。
	 */
	public IbisPaintDownloader getIpvFileDownloader() {
		return this.ipvFileDownloader;
	}
	
	/**
	 * 共有処理を取得する。
	 * @return 共有処理。
	 */
	public ShareTool getShareTool() {
		return this.shareTool;
	}
	
	// ネイティブライブラリ読み込み。
	static {
		// Runs when this class initializes, which happens after the parent's static block has
		// already made the same call.
		NativeLoader.loadLibrary();
	}

}
