/*
 * Singleton that looks up resource strings by name through a native call. If the lookup throws,
 * the name itself is returned as the text.
 */
package jp.ne.cytemex.ibispaintx.app.jni;

import app.diagnostics.DebugLog;
import app.diagnostics.NativeLoader;

/**
 * リソースに定義された文字列を取得するためのクラス
 *
 */
public class StringResource {
	// Singleton instance
	private static final StringResource instance;

	static {
		NativeLoader.loadLibrary();
		instance = new StringResource();
	}

	/**
	 * Looks up with common set to false; getTextCommon differs only by passing true.
	 */
	public String getText(String name) {
		String text = null;
		try {
			text = getTextNative(name, false);
		}
		catch (Exception e) {
			DebugLog.logWarningThrowable("StringResource", "getText Failed", e);
			// On failure the caller gets the name back as the text, not an exception.
			text = name;
		}
		return text;
	}
	
	public String getTextCommon(String name) {
		String text = null;
		try {
			text = getTextNative(name, true);
		}
		catch (Exception e) {
			DebugLog.logWarningThrowable("StringResource", "getText Failed", e);
			text = name;
		}
		return text;
	}



	private native String getTextNative(String name, boolean common) throws NativeException;

	private StringResource() {
		super();
	}
	
	public static StringResource getInstance() {
		return instance;
	}
}
