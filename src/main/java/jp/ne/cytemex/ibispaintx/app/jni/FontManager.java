/*
 * Looks up Typeface objects by name through three maps on one shared instance created in the
 * static block. primeFontCache holds fonts loaded up front by registerPrimeFontToFontManager,
 * typefaceCache holds fonts created on demand, and fileMap maps names to the files those on-demand
 * fonts are created from. getTypeFace checks the two caches first and only then creates a font
 * from the mapped file and caches it. The storage check and web-font install are delegated to
 * native code, with native exceptions turned into -1 or false.
 */
package jp.ne.cytemex.ibispaintx.app.jni;

import android.graphics.Typeface;

import app.diagnostics.DebugLog;
import app.diagnostics.NativeLoader;

import java.io.File;
import java.util.HashMap;

public class FontManager {
	private static FontManager instance;

	static {
		NativeLoader.loadLibrary();
		// The shared instance is built during class initialization, right after the library load,
		// so getInstance is non-null for any static caller.
		instance = new FontManager();
	}

	private HashMap<String, File> fileMap;
	private HashMap<String, Typeface> typefaceCache;
	private HashMap<String, Typeface> primeFontCache;

	public FontManager() {
		super();
		this.fileMap = new HashMap<String, File>();
		this.typefaceCache = new HashMap<String, Typeface>();
		this.primeFontCache = new HashMap<String, Typeface>();
	}
	
	private void addPrimeFontToCache(String name, File file) {
		Typeface font = this.primeFontCache.get(name);
		// A font is loaded only when the name is not cached yet, so registering an existing name
		// again with another path keeps the old font until it is unregistered.
		if(font == null) {
			try {
				font = Typeface.createFromFile(file);
			} catch(Exception e) {
				DebugLog.logError("FontManager", "addPrimeFontToCache, failed to create type face from " + file.getAbsolutePath());
				font = null;
			}
			// A failed load leaves no entry, so a later call with the same name tries again.
			if(font != null) {
				this.primeFontCache.put(name, font);
			}
		}
	}

	public static void addToFileMap(String name, String path) {
		getInstance().fileMap.put(name, new File(path));
	}

	private void clearTypefaceCache() {
		this.typefaceCache.clear();
		// After dropping the references, collection and finalization are requested.
		System.gc();
		System.runFinalization();
	}

	public static void clearFileMap() {
		FontManager fontManager = getInstance();
		fontManager.fileMap.clear();
		// Clearing the file map also empties the on-demand cache, but prime fonts stay registered.
		fontManager.clearTypefaceCache();
	}

	public static void registerPrimeFontToFontManager(String name, String path) {
		getInstance().addPrimeFontToCache(name, new File(path));
	}
	
	public static void unregisterAllPrimeFontsFromFontManager() {
		getInstance().primeFontCache.clear();
	}

	public static void unregisterPrimeFontFromFontManager(String name) {
		getInstance().primeFontCache.remove(name);
	}

	public Typeface getTypeFace(String fontName) {
		Typeface font = this.typefaceCache.get(fontName);
		if(font == null) {
			// Prime fonts are consulted only after the on-demand cache, so an on-demand entry with
			// the same name wins.
			font = this.primeFontCache.get(fontName);
		}
		if(font == null) {
			File fontFile = this.fileMap.get(fontName);
			if(fontFile != null) {
				try {
					font = Typeface.createFromFile(fontFile);
				} catch(Exception e) {
					DebugLog.logError("FontManager", "getTypeface, failed to create type face from " + fontFile.getAbsolutePath());
					font = null;
				}
				if(font != null) {
					// At 20 entries the whole cache is emptied before inserting, so the 21st
					// distinct font leaves a cache of 1.
					if(this.typefaceCache.size() >= 20) {
						clearTypefaceCache();
					}
					this.typefaceCache.put(fontName, font);
				}
				System.runFinalization();
			}
		}
		return font;
	}

	public static FontManager getInstance() {
		return instance;
	}

	public long hasEnoughFreeStorageToInstall(File fontFile) {
		try{
			return hasEnoughFreeStorageToInstallNative(fontFile.getAbsolutePath());
		} catch (NativeException e) {
			DebugLog.logErrorThrowable("FontManager", "A native exception occurred.", e);
			// -1 signals a native failure to the caller.
			return -1;
		}
	}

	public boolean installFontFileAsWebFont(File fontFile) {
		try{
			return installFontFileAsWebFontNative(fontFile.getAbsolutePath());
		} catch (NativeException e) {
			DebugLog.logErrorThrowable("FontManager", "A native exception occurred.", e);
			return false;
		}
	}

	private native long hasEnoughFreeStorageToInstallNative(String fontFilePath) throws NativeException;
	private native boolean installFontFileAsWebFontNative(String fontFilePath) throws NativeException;

}
