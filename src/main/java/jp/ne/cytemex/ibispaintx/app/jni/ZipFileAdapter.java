/*
 * Extracts a zip file into a directory through a native call and returns the native result. A
 * NativeException is logged and gives false.
 */
package jp.ne.cytemex.ibispaintx.app.jni;

import app.diagnostics.DebugLog;
import app.diagnostics.NativeLoader;

import java.io.File;

public class ZipFileAdapter {
    private native static boolean unzipFileNative(String fileName, String outDir) throws NativeException;

    private static void logNativeException(NativeException e) {
        if (e == null) {
            return;
        }

        DebugLog.logErrorThrowable("ZipFile", "A native exception occurred.", e);
    }

    static {
        NativeLoader.loadLibrary();
    }//end static

    /**
     * 指定されたzipファイルを解凍します。
     */
    public static boolean unzipFile(final File file, final File outDir) {
        boolean ret = false;
        try {
            // Paths are passed as File.toString(), so relative paths stay relative. A null file or
            // outDir throws NullPointerException here, which is not caught.
            ret = unzipFileNative(file.toString(), outDir.toString());
        }
        catch (NativeException e) {
            logNativeException(e);
        }
        // Returns false both when the native call reports failure and when it throws.
        return ret;
    }

}//end class ZipFileAdapter
