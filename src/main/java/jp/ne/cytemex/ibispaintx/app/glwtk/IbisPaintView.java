/*
 * Extends the GL view with an ad-banner adapter and a digital-stylus adapter, both wired to a
 * native view instance. Every constructor calls setUpAdapters, which creates the native instance,
 * then both adapters, and registers their addresses with native. If native creation fails, setup
 * stops early and the adapters stay null. Activity lifecycle overrides call the parent first and
 * then forward to the ad-banner adapter, while touch and generic motion events are first offered
 * to the stylus adapter. Gallery save helpers classify a file as image, video or unknown, then map
 * that to a MediaStore collection URI or a public directory path.
 */
package jp.ne.cytemex.ibispaintx.app.glwtk;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import app.diagnostics.DebugLog;
import app.diagnostics.NativeLoader;

import java.io.File;
import java.util.List;
import java.util.Locale;

import jp.ne.cytemex.ibispaintx.app.jni.AdBannerViewAdapter;
import jp.ne.cytemex.ibispaintx.app.jni.DigitalStylusAdapter;
import jp.ne.cytemex.ibispaintx.app.jni.NativeException;
import jp.ne.cytemex.ibispaintx.app.util.ApplicationUtil;

import app.android.stylus.DigitalStylusController;

/**
 * Serves as the callback for both adapters; it is passed to them as this in setUpAdapters.
 */
public class IbisPaintView extends GlapeView
	implements AdBannerViewAdapter.Callback, DigitalStylusAdapter.Callback {
	/**
	 * 保存するファイルのタイプ。
	 */
	private enum SaveFileType {
		IMAGE,
		VIDEO,
		/**
		 * UNKNOWN makes both gallery helpers return null.
		 */
		UNKNOWN,
	}
	
	/** 広告バナービューアダプタ。 */
	private AdBannerViewAdapter adBannerViewAdapter;
	
	/** デジタルスタイラスアダプタ。 */
	private DigitalStylusAdapter digitalStylusAdapter;
	
	/**
	 * Each constructor passes the same tag to GlapeView and then builds the native instance and
	 * adapters through setUpAdapters.
	 */
	public IbisPaintView(Context context, AttributeSet attributes, int defStyleAttr) {
		super(context, attributes, defStyleAttr, "IbisPaintView");
		this.setUpAdapters(context);
	}

	public IbisPaintView(Context context, AttributeSet attributes) {
		super(context, attributes, "IbisPaintView");
		this.setUpAdapters(context);
	}

	public IbisPaintView(Context context) {
		super(context, "IbisPaintView");
		this.setUpAdapters(context);
	}
	
	/**
	 * 指定された情報からファイルのタイプを返す。
	 * @param fileName 保存するファイル名。
	 * @param fileExt 保存するファイルの拡張子。
	 * @param mimeType 保存するファイルのMIMEタイプ。
	 * @return ファイルのタイプ。
	 */
	private SaveFileType getSaveFileType(String fileName, String fileExt, String mimeType) {
		// A non-empty MIME type takes priority over the extension. For example, ("a", "png",
		// "video/mp4") gives VIDEO, and an unrecognised MIME type such as "application/pdf" gives
		// UNKNOWN without the extension being checked.
		if (fileName == null || fileName.length() <= 0) {
			DebugLog.logError("IbisPaintView", "getSaveFileType: Parameter fileName cannot be a null or empty.");
			return SaveFileType.UNKNOWN;
		} else if (mimeType != null && mimeType.length() > 0) {
			if (mimeType.startsWith("image/")) {
				return SaveFileType.IMAGE;
			} else if (mimeType.startsWith("video/")) {
				return SaveFileType.VIDEO;
			} else {
				DebugLog.logWarning("IbisPaintView", "getSaveFileType: Unknown mime type: " + mimeType);
				return SaveFileType.UNKNOWN;
			}
		} else if (fileExt != null && fileExt.length() > 0) {
			// MIME タイプがわからない場合は、拡張子で判断する。
			String upperFileExt = fileExt.toUpperCase(Locale.ENGLISH);
			// Compared after upper-casing with the English locale, so "jpg" and "Jpg" both match
			// JPG whatever the device's default locale is.
			if ("BMP".equals(upperFileExt)
				|| "JPEG".equals(upperFileExt)
				|| "JPG".equals(upperFileExt)
				|| "JPE".equals(upperFileExt)
				|| "GIF".equals(upperFileExt)
				|| "PNG".equals(upperFileExt)
				|| "TIFF".equals(upperFileExt)
				|| "TIF".equals(upperFileExt)
				|| "WEBP".equals(upperFileExt)) {
				return SaveFileType.IMAGE;
			} else if ("MOV".equals(upperFileExt) || "MP4".equals(upperFileExt)) {
				return SaveFileType.VIDEO;
			} else {
				DebugLog.logWarning("IbisPaintView", "getSaveFileType: Unknown file type: " + fileExt);
				return SaveFileType.UNKNOWN;
			}
		} else {
			// Reached when the file name is present but both the MIME type and the extension are
			// null or empty.
			DebugLog.logError("IbisPaintView", "getSaveFileType: Parameter fileExt or mimeType must be non-null and non-empty.");
			return SaveFileType.UNKNOWN;
		}
	}
	
	/**
	 * ネイティブインスタンスと各アダプタを初期化する。
	 * @param context コンテキスト。
	 */
	private void setUpAdapters(Context context) {
		// On failure nativeInstance is not assigned and the method returns before any adapter is
		// created, so both adapter fields stay null.
		try {
			this.nativeInstance = this.createInstanceNative();
		} catch (NativeException e) {
			DebugLog.logErrorThrowable("IbisPaintView", "initialize: Failed to construct a native instance.", e);
			this.catchNativeException(e);
			return;
		}
		
		// 広告バナービュー。
		this.adBannerViewAdapter = new AdBannerViewAdapter(context);
		// The address checks below read getInstanceAddress after initialize, so initialize must
		// come first.
		this.adBannerViewAdapter.initialize(this);
		
		// デジタルスタイラス。
		this.digitalStylusAdapter = new DigitalStylusAdapter();
		this.digitalStylusAdapter.initialize(this);
		
		// 一応ネイティブに設定。
		try {
			// An adapter address is registered only when both it and the native view are non-zero;
			// a throw during ad-banner registration skips the stylus registration.
			if (this.nativeInstance != 0) {
				if (this.adBannerViewAdapter.getInstanceAddress() != 0) {
					this.setAdBannerViewAdapterInstanceNative(
							this.nativeInstance, this.adBannerViewAdapter.getInstanceAddress());
				}
				if (this.digitalStylusAdapter.getInstanceAddress() != 0) {
					this.setDigitalStylusAdapterInstanceNative(
							this.nativeInstance, this.digitalStylusAdapter.getInstanceAddress());
				}
			}
		} catch (NativeException e) {
			DebugLog.logErrorThrowable("IbisPaintView", "initialize: Failed to set an instance of AdBannerViewAdapter class.", e);
			this.catchNativeException(e);
		}
	}
	
	/**
	 * 指定されたファイル情報からギャラリーにファイルを保存する時のコレクション URI を取得する。
	 * @param fileName 保存するファイル名。
	 * @param fileExt 保存するファイルの拡張子。
	 * @param mimeType 保存するファイルのMIMEタイプ。
	 * @return ファイルを保存する時のコレクション URI。取得に失敗した場合は null。
	 */
	@Override
	public Uri getGallerySaveFileCollectionUri(String fileName, String fileExt, String mimeType) {
		
		Uri result = null;
		SaveFileType fileType = this.getSaveFileType(fileName, fileExt, mimeType);
		
		// Both media types use the primary external volume; UNKNOWN is logged and leaves the
		// result null.
		switch (fileType) {
		case IMAGE:
			// ギャラリーの画像ディレクトリに保存。
			result = android.provider.MediaStore.Images.Media.getContentUri(android.provider.MediaStore.VOLUME_EXTERNAL_PRIMARY);
			break;
		case VIDEO:
			// ギャラリーの動画ディレクトリに保存。
			result = android.provider.MediaStore.Video.Media.getContentUri(android.provider.MediaStore.VOLUME_EXTERNAL_PRIMARY);
			break;
		case UNKNOWN:
		default:
			DebugLog.logError("IbisPaintView", "getGallerySaveFileCollectionUri: Failed to get Collection URI for a file: fileName=" + fileName + ", fileExt=" + fileExt + ", mimeType=" + mimeType);
			break;
		}
		return result;
	}
	
	/**
	 * 指定されたファイル情報からギャラリーに保存する時のファイルのフルパスを取得する。
	 * @param fileName 保存するファイル名。
	 * @param fileExt 保存するファイルの拡張子。
	 * @param mimeType 保存するファイルのMIMEタイプ。
	 * @return ファイルを保存する時のフルパス。取得に失敗した場合は null。
	 */
	@Override
	public String getGallerySaveFilePath(String fileName, String fileExt, String mimeType) {
		
		File file = null;
		SaveFileType fileType = this.getSaveFileType(fileName, fileExt, mimeType);
		
		switch (fileType) {
		case IMAGE:
			// ギャラリーの画像ディレクトリに保存。
			file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			break;
		case VIDEO:
			// ギャラリーの動画ディレクトリに保存。
			file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
			break;
		case UNKNOWN:
		default:
			// No log here for UNKNOWN, because getSaveFileType has already logged why it gave up.
			return null;
		}
		
		String resultFilePath = null;
		// The final path is built from the public directory, the name and the extension; a null
		// directory is logged and yields null.
		if (file != null) {
			resultFilePath = ApplicationUtil.getExportFilePath(file, fileName, fileExt);
		} else {
			DebugLog.logError("IbisPaintView", "getGallerySaveFilePath: Failed to get a directory for a file: fileName=" + fileName + ", fileExt=" + fileExt + ", mimeType=" + mimeType);
		}
		
		return resultFilePath;
	}
	
	/**
	 * リソースを解放する。
	 */
	@Override
	protected void releaseResources() {
        // nativeInstance is reset to 0 in finally even if destroy throws, so a second call does
        // nothing and the destroyed address is not passed again.
        if (this.nativeInstance != 0) {
        	try {
				this.destroyInstanceNative(this.nativeInstance);
			} catch (NativeException e) {
				DebugLog.logErrorThrowable("IbisPaintView", "destroyNativeInstance: A native exception occurred.", e);
			} finally {
				this.nativeInstance = 0;
			}
        }
	}
	
	/**
	 * タッチイベントが発生したときにネイティブ層に通知する。
	 * @param touchList タッチイベントリスト。
	 */
	@Override
	protected void notifyTouchEventToNative(List<Touch> touchList) {
		super.notifyTouchEventToNative(touchList);
		// The stylus notification follows the parent's touch notification.
		this.digitalStylusAdapter.notifyStylusTouchEventToNative();
	}
	
	/**
	 * Activity の自動遷移時に呼び出される。
	 */
	public void onActivityAutoTransition() {
		// Sets recreatingSurface only when ApplicationUtil reports the multiplier mode; otherwise
		// nothing changes.
		if(ApplicationUtil.isAppMultiplier()) {
			this.recreatingSurface = true;
		}
	}

	/**
	 * Activity オブジェクトが作成された時に呼び出される。
	 * @param activity 呼び出し元の Activity オブジェクト。
	 * @param savedInstanceState 値が存在している場合は直前の状態。
	 */
	@Override
	public void onActivityCreate(final GlapeActivity activity, final Bundle savedInstanceState) {
		// The adapter receives this.activity as it stands after the parent's handling, so the
		// super call goes first.
		super.onActivityCreate(activity, savedInstanceState);
		
		this.adBannerViewAdapter.setActivity(this.activity);
		this.adBannerViewAdapter.onActivityCreate(savedInstanceState);
	}

	/**
	 * Activity オブジェクトが破棄される時に呼び出される。
	 * @param isFinishing Activity が終了する直後の場合に true。
	 */
	@Override
	public void onActivityDestroy(boolean isFinishing) {
		super.onActivityDestroy(isFinishing);
		
		// Teardown runs in this order: the lifecycle notice, then detaching the Activity, then
		// terminating both adapters.
		this.adBannerViewAdapter.onActivityDestroy();
		this.adBannerViewAdapter.setActivity(null);
		this.adBannerViewAdapter.terminate();
		this.digitalStylusAdapter.terminate();
	}
	
	/**
	 * Activity オブジェクトが一時停止する時に呼び出される。
	 * @param isFirstCall 初回の呼び出しの場合に true。
	 * @param isStateSaved {@link #onActivitySaveInstanceState(android.os.Bundle, boolean)}
	 * メソッドが呼び出された場合に true。
	 */
	@Override
	public void onActivityPause(boolean isFirstCall, boolean isStateSaved) {
		super.onActivityPause(isFirstCall, isStateSaved);
		
		this.adBannerViewAdapter.onActivityPause();
	}

	/**
	 * Activity オブジェクトの状態を復元する時に呼び出される。
	 * @param savedInstanceState 値が存在している場合は直前の状態。
	 */
	@Override
	public void onActivityRestoreInstanceState(Bundle savedInstanceState) {
		super.onActivityRestoreInstanceState(savedInstanceState);
		this.adBannerViewAdapter.onActivityRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Activity オブジェクトが再開される時に呼び出される。
	 * @param isFirstCall 初回の呼び出しの場合に true。
	 */
	@Override
	public void onActivityResume(boolean isFirstCall) {
		super.onActivityResume(isFirstCall);
		
		this.adBannerViewAdapter.onActivityResume();
	}
	
	/**
	 * Activity オブジェクトの状態を保存したい場合に呼び出される。
	 * @param outState 保存データ。
	 * @param isFirstCall 初回の呼び出しの場合に true。
	 */
	@Override
	public void onActivitySaveInstanceState(Bundle outState, boolean isFirstCall) {
		super.onActivitySaveInstanceState(outState, isFirstCall);
		
		this.adBannerViewAdapter.onActivitySaveInstanceState(outState);
	}
	
	/**
	 * Activity オブジェクトが開始される時に呼び出される。
	 * @param isFirstCall 初回の呼び出しの場合に true。
	 */
	@Override
	public void onActivityStart(boolean isFirstCall) {
		super.onActivityStart(isFirstCall);
		
		this.adBannerViewAdapter.onActivityStart();
	}
	
	/**
	 * Activity オブジェクトの停止イベントを処理する。
	 * @param isFirstCall 初回の呼び出しの場合に true。
	 * @param isActivateActivity このメソッドの発動時に
	 * アクティブになっている Activity である場合に true。
	 */
	@Override
	public void onActivityStop(boolean isFirstCall, boolean isActivateActivity) {
		super.onActivityStop(isFirstCall, isActivateActivity);
		
		this.adBannerViewAdapter.onActivityStop();
	}

	
	/**
	 * View 内でポインタイベントが発生したときに呼び出し。
	 * @param event イベント情報。
	 */
	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		// When the stylus adapter reports it handled the event, true is returned and the parent
		// never sees the event.
		if (this.digitalStylusAdapter.isHandleGenericMotionEvent(event)) {
			return true;
		}
		
		return super.onGenericMotionEvent(event);
	}
	
	/**
	 * ApplicationUtil に値を設定する。
	 * @param maxTextureSize 最大テクスチャサイズ。
	 */
	public void setApplicationUtilValue(int maxTextureSize) {
		DebugLog.logDebug("IbisPaintView", "setApplicationUtilValue: maxTextureSize=" + maxTextureSize);
		// The value is passed on unchanged; there is no range check here.
		ApplicationUtil.setMaxTextureSize(maxTextureSize);
	}
	
	/**
	 * デジタルスタイラスコントローラをデジタルスタイラスアダプタに設定する。
	 * @param digitalStylusController デジタルスタイラスコントローラ。
	 */
	public void setDigitalStylusController(DigitalStylusController digitalStylusController) {
		// The controller is handed to the adapter even when it is null, but the adapter address is
		// registered with native again only for a non-null controller.
		this.digitalStylusAdapter.setDigitalStylusController(digitalStylusController);
		
		if (digitalStylusController != null) {
			try {
				this.setDigitalStylusAdapterInstanceNative(this.nativeInstance,
						digitalStylusAdapter.getInstanceAddress());
			} catch (NativeException e) {
				DebugLog.logErrorThrowable("IbisPaintView", "setDigitalStylusController: A native exception occurred.", e);
				this.catchNativeException(e);
			}
		}
	}
	
	/**
	 * View のルートとなる FrameLayout を差し替える。
	 * @param viewFrame 変化後のルートとなる FrameLayout。
	 */
	@Override
	public void setViewFrameLayout(FrameLayout viewFrame) {
		// The same frame returns early, so neither the parent nor the adapter is set again for an
		// unchanged layout.
		if (this.viewFrameLayout == viewFrame) {
			return;
		}
		
		super.setViewFrameLayout(viewFrame);
		// The adapter gets the field as updated by the parent call.
		this.adBannerViewAdapter.setViewFrameLayout(this.viewFrameLayout);
	}
	
	
	/**
	 * ネイティブインスタンスを生成する。
	 * @return ネイティブインスタンスのアドレス値。
	 * @throws NativeException ネイティブ側で例外が発生した場合。
	 */
	private native long createInstanceNative() throws NativeException;
	
	/**
	 * ネイティブインスタンスを削除する。
	 * @param nativeInstanceAddress ネイティブインスタンスのアドレス値。
	 * @throws NativeException ネイティブ側で例外が発生した場合。
	 */
	private native void destroyInstanceNative(long nativeInstanceAddress)
			throws NativeException;
	
	/**
	 * タッチイベントを処理するメソッド。
	 * @param event イベント情報。getActionMasked および getPointerId から情報を取得すること。
	 * @return イベントを処理した場合に true、処理しない場合に false を返す。
	 */
	@Override
	protected boolean isTouchConsumed(Touch touch, MotionEvent event, int index, boolean isStylusEnabled) {
		// A true result from the stylus adapter means the touch is consumed there.
		return this.digitalStylusAdapter.isHandleTouch(touch, event, index, isStylusEnabled);
	}
	
	/**
	 * タッチイベントの直前に呼び出される処理。
	 * @param event イベント情報。getActionMasked および getPointerId から情報を取得すること。
	 */
	@Override
	protected void onPreTouchEvent(MotionEvent event) {
		// Lets the stylus adapter observe each event before touch handling begins.
		this.digitalStylusAdapter.observeMotionEvent(event);
	}

	/**
	 * 広告バナービューアダプタ関連の実装をセットするメソッド。
	 * @param nativeInstanceAddress ネイティブインスタンスのアドレス値。
	 * @param adapterInstanceAddress AdBannerViewAdapterクラスのインスタンスアドレス。
	 * @throws NativeException ネイティブ側で例外が発生した場合。
	 */
	private native void setAdBannerViewAdapterInstanceNative(
			long nativeInstanceAddress, long adapterInstanceAddress)
			throws NativeException;
	
	/**
	 * デジタルスタイラスアダプタ関連の実装をセットするメソッド。
	 * @param nativeInstanceAddress ネイティブインスタンスのアドレス値。
	 * @param adapterInstanceAddress DigitalStylusAdapterクラスのインスタンスアドレス。
	 * @throws NativeException ネイティブ側で例外が発生した場合。
	 */
	private native void setDigitalStylusAdapterInstanceNative(
			long nativeInstanceAddress, long adapterInstanceAddress)
			throws NativeException;

	static {
		// ネイティブライブラリ読み込み。
		NativeLoader.loadLibrary();
	}
}
