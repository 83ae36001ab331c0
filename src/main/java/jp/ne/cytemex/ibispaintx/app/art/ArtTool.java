/*
 * Java side of a native art-file library, loaded in a static initializer before any native method
 * can run. Static queries come in pairs: a native method that throws NativeException, and a
 * wrapper that logs the failure and returns null (or an empty string for directory paths).
 * Instance methods pass the nativeHandle given at construction as the first native argument.
 * importIpvFile is the one method with Java-side logic: it checks its input, then decodes the
 * native byte payload into an ImportResult.
 */
package jp.ne.cytemex.ibispaintx.app.art;

import app.diagnostics.DebugLog;
import app.diagnostics.NativeLoader;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import jp.ne.cytemex.ibispaintx.app.artlist.ArtListType;
import jp.ne.cytemex.ibispaintx.app.configuration.ArtInformation;
import jp.ne.cytemex.ibispaintx.app.jni.NativeException;
import jp.ne.cytemex.ibispaintx.app.jni.StringResource;

public class ArtTool {

    /**
     * Non-static inner class, so each instance needs an enclosing ArtTool. A fresh instance reads
     * as a failure with no message: null info and error, all three flags false.
     */
    public class ImportResult {
        public ArtInformation info;
        public String errorMessage;
        public boolean isAvailable;
        public boolean isVerified;
        public boolean isEnabled;

        public ImportResult() {
            info = null;
            errorMessage = null;
            isAvailable = false;
            isVerified = false;
            isEnabled = false;
        }
    }

    /**
     * Runs once, when the class is first initialized, so native methods (static ones included) are
     * bound before any of them is called.
     */
    static
    {
        NativeLoader.loadLibrary();
    }

    /**
     * Opaque value handed to every instance native method; this class neither creates nor releases
     * it.
     */
    protected long nativeHandle;

    public ArtTool(long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    /**
     * Has no non-throwing wrapper, so callers must handle NativeException themselves.
     */
    public static native boolean convertPsdToIpv(
        String filePath,
        String title,
        String[] tempDirectoryPath,
        final int[] updateInterval) throws NativeException;

    /**
     * Turns a native failure into null after logging it, so callers must null-check the result
     * rather than catch.
     */
    public static ArtListType getArtListModeOrNull(String directoryPath) {
        try {
            return getArtListMode(directoryPath);
        }
        catch (final NativeException ex) {
            DebugLog.logErrorThrowable(ArtTool.class.getSimpleName(), "getArtListModeNoThrow: A native exception occurred.", ex);
            return null;
        }
    }

    public static native ArtListType getArtListMode(String directoryPath) throws NativeException;

    /**
     * Returns "" rather than null on failure, so the result can be joined into a path without a
     * null check, but a failure cannot be told apart from an empty path.
     */
    public static String getDownloadsDirectoryPathOrEmpty() {
        try {
            return getDownloadsDirectoryRelativePath();
        }
        catch (final NativeException ex) {
            DebugLog.logErrorThrowable(ArtTool.class.getSimpleName(), "getDownloadsDirectoryRelativePath: A native exception occurred.", ex);
            return "";
        }
    }

    /**
     * Private, so the empty-string wrapper is the only way in.
     */
    private static native String getDownloadsDirectoryRelativePath() throws NativeException;

    /**
     * This and the following extension and MIME-type wrappers all follow one pattern: log the
     * native exception, then return null.
     */
    public static String getIpvFileExtensionOrNull() {
        try {
            return getIpvFileExtension();
        }
        catch (final NativeException ex) {
            DebugLog.logErrorThrowable(ArtTool.class.getSimpleName(), "getIpvFileExtensionNoThrow: A native exception occurred.", ex);
            return null;
        }
    }

    public static native String getIpvFileExtension() throws NativeException;

    public static String getIpvFileMimeTypeOrNull() {
        try {
            return getIpvFileMimeType();
        }
        catch (final NativeException ex) {
            DebugLog.logErrorThrowable(ArtTool.class.getSimpleName(), "getIpvFileMimeTypeNoThrow: A native exception occurred.", ex);
            return null;
        }
    }

    public static native String getIpvFileMimeType() throws NativeException;

    public static String getJpegFileExtensionOrNull() {
        try {
            return getJpegFileExtension();
        }
        catch (final NativeException ex) {
            DebugLog.logErrorThrowable(ArtTool.class.getSimpleName(), "getJpegFileExtensionNoThrow: A native exception occurred.", ex);
            return  null;
        }
    }

    public static native String getJpegFileExtension() throws NativeException;

    public static String getJpegFileMimeTypeOrNull() {
        try {
            return getJpegFileMimeType();
        }
        catch (final NativeException ex) {
            DebugLog.logErrorThrowable(ArtTool.class.getSimpleName(), "getJpegFileMimeTypeNoThrow: A native exception occurred.", ex);
            return null;
        }
    }

    public static native String getJpegFileMimeType() throws NativeException;

    public static String getMovieFileExtensionOrNull() {
        try {
            return getMovieFileExtension();
        }
        catch (final NativeException ex) {
            DebugLog.logErrorThrowable(ArtTool.class.getSimpleName(), "getMovieFileExtensionNoThrow: A native exception occurred.", ex);
            return null;
        }
    }

    public static native String getMovieFileExtension() throws NativeException;

    public static String getMovieFileMimeTypeOrNull() {
        try {
            return getMovieFileMimeType();
        }
        catch (final NativeException ex) {
            DebugLog.logErrorThrowable(ArtTool.class.getSimpleName(), "getMovieFileMimeTypeNoThrow: A native exception occurred.", ex);
            return null;
        }
    }

    public static native String getMovieFileMimeType() throws NativeException;

    public static String getPngFileExtensionOrNull() {
        try {
            return getPngFileExtension();
        }
        catch (final NativeException ex) {
            DebugLog.logErrorThrowable(ArtTool.class.getSimpleName(), "getPngFileExtensionNoThrow: A native exception occurred.", ex);
            return null;
        }
    }

    public static native String getPngFileExtension() throws NativeException;

    public static String getPngFileMimeTypeOrNull() {
        try {
            return getPngFileMimeType();
        }
        catch (final NativeException ex) {
            DebugLog.logErrorThrowable(ArtTool.class.getSimpleName(), "getPngFileMimeTypeNoThrow: A native exception occurred.", ex);
            return null;
        }
    }

    public static native String getPngFileMimeType() throws NativeException;

    public static String getPsdFileExtensionOrNull() {
        try {
            return getPsdFileExtension();
        }
        catch (final NativeException ex) {
            DebugLog.logErrorThrowable(ArtTool.class.getSimpleName(), "getPsdFileExtensionNoThrow: A native exception occurred.", ex);
            return null;
        }
    }

    public static native String getPsdFileExtension() throws NativeException;

    public static String getPsdFileMimeTypeOrNull() {
        try {
            return getPsdFileMimeType();
        }
        catch (final NativeException ex) {
            DebugLog.logErrorThrowable(ArtTool.class.getSimpleName(), "getPsdFileMimeTypeNoThrow: A native exception occurred.", ex);
            return null;
        }
    }

    public static native String getPsdFileMimeType() throws NativeException;

    /**
     * Like the downloads path, falls back to "" rather than null.
     */
    public static String getRootDirectoryRelativePathOrEmpty() {
        try {
            return getRootDirectoryRelativePath();
        }
        catch (final NativeException ex) {
            DebugLog.logErrorThrowable(ArtTool.class.getSimpleName(), "getRootDirectoryRelativePath: A native exception occurred.", ex);
            return "";
        }
    }

    private static native String getRootDirectoryRelativePath() throws NativeException;

    private native void beginImportNative(long nativeHandle) throws NativeException;

    /**
     * Unlike the static wrappers, beginImport, endImport and the other instance methods let
     * NativeException reach the caller.
     */
    public void beginImport() throws NativeException {
        beginImportNative(nativeHandle);
    }

    public void endImport() throws NativeException {
        endImportNative(nativeHandle);
    }

    private native void endImportNative(long nativeHandle) throws NativeException;

    private native String getIpvDirectoryPathNative(long nativeHandle, String directoryName, int index) throws NativeException;

    public String getIpvDirectoryPath(String directoryName, int index) throws NativeException {
        return getIpvDirectoryPathNative(nativeHandle, directoryName, index);
    }

    private native byte[] importIpvFileNative(long nativeHandle, String filePath, String title) throws NativeException;

    /**
     * A null filePath throws NullPointerException at the length check. An empty one returns a
     * result carrying the localized invalid-parameter text without calling native code.
     */
    public ImportResult importIpvFile(String filePath, String title) throws NativeException {
        if (filePath.length() <= 0) {
            final ImportResult result = new ImportResult();
            result.errorMessage = StringResource.getInstance().getText("Glape_Error_General_Invalid_Parameter");
            return result;
        }

        final byte[] data = importIpvFileNative(nativeHandle, filePath, title);
        // A zero-length array is treated like null, since there is not even the first flag byte to
        // read.
        if (data == null || data.length <= 0) {
            final ImportResult result = new ImportResult();
            result.errorMessage = "Failed to get the result data.";
            return result;
        }

        // The read order must match the native writer exactly. The layout is: a flag, then the
        // ArtInformation if the flag is set; a flag, then a modified-UTF string with a 2-byte length if
        // set; then three booleans. A minimal payload with neither info nor error is 5 bytes.
        try (final DataInputStream input = new DataInputStream(new ByteArrayInputStream(data))) {
            // Fields whose flag byte is false keep their null defaults. For example, the bytes
            // 0,0,1,1,0 give null info, null error, isAvailable true, isVerified true and
            // isEnabled false.
            final ImportResult result = new ImportResult();
            if (input.readBoolean()) {
                result.info = new ArtInformation();
                result.info.deserialize(input);
            }
            // readUTF reads a 2-byte length and then that many bytes; a payload cut short throws
            // EOFException, an IOException, which lands in the catch below.
            if (input.readBoolean()) {
                result.errorMessage = input.readUTF();
            }
            result.isAvailable = input.readBoolean();
            result.isVerified = input.readBoolean();
            result.isEnabled = input.readBoolean();
            return result;
        }
        catch (final IOException ex) {
            // Trailing bytes after the three flags are ignored; only a short or malformed payload
            // reaches here.
            DebugLog.logErrorThrowable(ArtTool.class.getSimpleName(), "importIpvFile: An I/O error occurred.", ex);
            // The IOException is kept as the cause, so callers handle decode failures through the
            // same NativeException path as native failures.
            throw new NativeException(1153203125612445696L, "Failed to deserialize the art information.", null, ex);
        }
    }

    private native String getThumbnailDirectoryPathNative(long nativeHandle, ArtListType artListType) throws NativeException;

    /**
     * This and the following instance methods only forward to native code with nativeHandle,
     * adding no checks of their own.
     */
    public String getThumbnailDirectoryPath(ArtListType artListType) throws NativeException {
        return getThumbnailDirectoryPathNative(nativeHandle, artListType);
    }

    private native String getThumbnailFilePathNative(long nativeHandle, ArtListType artListType, String artName) throws NativeException;

    public String getThumbnailFilePath(ArtListType artListType, String artName) throws NativeException {
        return getThumbnailFilePathNative(nativeHandle, artListType, artName);
    }

    private native String searchDeviceNameNative(long nativeHandle, ArtListType artListType, String url) throws NativeException;

    public String searchDeviceName(ArtListType artListType, String url) throws NativeException {
        return searchDeviceNameNative(nativeHandle, artListType, url);
    }

    private native void updateCurrentStorageIndexNative(long nativeHandle) throws NativeException;

    public void updateCurrentStorageIndex() throws NativeException {
        updateCurrentStorageIndexNative(nativeHandle);
    }
}
