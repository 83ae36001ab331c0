package jp.ne.cytemex.ibispaintx.app.glwtk;

import app.diagnostics.NativeLoader;

import jp.ne.cytemex.ibispaintx.app.IbisPaintApplication;
import jp.ne.cytemex.ibispaintx.app.glwtk.downloader.Downloader;

/**
 * ネイティブ側の Glape::Application と対応した Java クラス。
 */
public abstract class GlapeApplication {
	/** ネイティブ側の Glape::Application インスタンスのアドレス。 */
	protected long instanceAddress = 0;
	/** ファイルダウンローダ。 */
	protected Downloader downloader = null;


	/**
	 * コンストラクタ。
	 */
	public GlapeApplication() {
	}


	/**
	 * アプリケーションを終了する。
	 */
	public abstract void exit();


	/**
	 * ファイルダウンローダを取得する。
	 * @return ファイルダウンローダ。
	 */
	public Downloader getDownloader() {
		// Stays null unless a subclass assigns it.
		return downloader;
	}


	/**
	 * 本アプリケーションが前面動作中かを判定する。
	 * @return 前面動作中の場合に true。
	 */
	public boolean isForeground() {
		return IbisPaintApplication.getApplication().isActivityResumed();
	}


	// ネイティブライブラリ読み込み。
	static {
		// Runs once, when the class is first initialized, so the native library is loaded before
		// any subclass can call its native methods.
		NativeLoader.loadLibrary();
	}
}
