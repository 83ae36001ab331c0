/*
 * Holds a native handle given at construction, and loads the native library once when the class is
 * first initialized.
 */
package jp.ne.cytemex.ibispaintx.app.configuration;

import app.diagnostics.NativeLoader;

public class InitialConfiguration {
    static
    {
        NativeLoader.loadLibrary();
    }

    protected long nativeHandle;

    public InitialConfiguration(long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }
}
