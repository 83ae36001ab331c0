/*
 * Exposes native share and settings-file helpers as static Java methods, each forwarding to a
 * private native counterpart. The static initializer calls NativeLoader.loadLibrary() when the
 * class is first initialized, so that call runs before any native method. Most wrappers catch
 * NativeException, log it and return a fallback of null or false. The path builders and
 * getShareFileDirectoryPath instead let NativeException reach the caller, and the name-based ones
 * return null for an empty name without calling native code. Each instance also holds its own
 * shareEnabled and registering flags, set through plain setters.
 */
package jp.ne.cytemex.ibispaintx.app.share;

import app.diagnostics.DebugLog;
import app.diagnostics.NativeLoader;

import jp.ne.cytemex.ibispaintx.app.jni.NativeException;

/**
 * シェア関連ツール
 */
public class ShareTool {
    static {
		// ネイティブライブラリを読み込む
		NativeLoader.loadLibrary();
	}
    
    /**
     * 共有機能を有効にしているかどうか。
     */
    private boolean shareEnabled = false;    

    /**
     * Googleアカウントを登録中かどうか。
     */
    private boolean registering = false;
    
    // .ipcfgファイルのファイル拡張子を取得する
    public static String getIpcfgFileExtension()
    {
        // On a NativeException the error is logged and null is returned, so callers must handle
        // null; isIpcfgFileName compares against this value.
        try
        {
            return getIpcfgFileExtensionNative();
        }
        catch(NativeException exception)
        {
            DebugLog.logErrorThrowable("ShareTool","getIpcfgFileExtensionNoThrow: A native exception occurred.", exception);
            return null;
        }
    }

    // .ipcfgファイルの主型と部分型からなるMIMEタイプを取得する
    public static String getIpcfgFileMimeType()
    {
        // Uses the same fallback as getIpcfgFileExtension: a native failure is logged and reported
        // as null.
        try
        {
            return getIpcfgFileMimeTypeNative();
        }
        catch(NativeException exception)
        {
            DebugLog.logErrorThrowable("ShareTool","getIpcfgFileMimeTypeNoThrow: A native exception occurred.", exception);
            return null;
        }
    }

    // 設定ファイルのインポートウィンドウを開いているかどうか調べる
    public static boolean getIsOpenSettingsFileImportWindow()
    {
        // A native failure returns false, so callers read an error as "window not open".
        try
        {
            return getIsOpenSettingsFileImportWindowNative();
        }
        catch(NativeException exception)
        {
            DebugLog.logErrorThrowable("ShareTool","getIsOpenSettingsFileImportWindow: A native exception occurred.", exception);
            return false;
        }
    }

    // タイトル画面への移動の確認アラートを開いているかどうか取得する
    public static boolean getIsOpenedMoveToTitleViewConfirmAlert()
    {
        // As with the import window check, a failure here reads as "alert not open".
        try
        {
            return getIsOpenedMoveToTitleViewConfirmAlertNative();
        }
        catch(NativeException exception)
        {
            DebugLog.logErrorThrowable("ShareTool","getIsOpenedMoveToTitleViewConfirmAlert: A native exception occurred.", exception);
            return false;
        }
    }

    // 設定ファイル名の接頭文字列を取得する
    public static String getSettingsFileNamePrefix()
    {
        // Null is returned when the native call throws, so callers must handle null.
        try
        {
            return getSettingsFileNamePrefixNative();
        }
        catch(NativeException exception)
        {
            DebugLog.logErrorThrowable("ShareTool","getSettingsFileNamePrefixNoThrow: A native exception occurred.", exception);
            return null;
        }
    }

    // 指定した名前に対応する設定ファイルのパスを取得する
    public static String getSettingsFilePath(String userIdentifier, int startupMode) throws NativeException
    {
        // An empty identifier returns null without calling native code, and a null identifier
        // throws NullPointerException from length(). A NativeException from the native call is not
        // caught and reaches the caller.
        if(userIdentifier.length() <= 0)
            return null;
        return getSettingsFilePathNative(userIdentifier, startupMode);
    }

    // 指定したシェア用のIPV画像のファイル名に対応するパスを生成する
    public static String getShareIpvFilePath(String fileName, int fileMode) throws NativeException
    {
        // Uses the same guard as getSettingsFilePath: an empty name gives null, and fileMode
        // passes through unchanged.
        if(fileName.length() <= 0)
            return null;
        return getShareIpvFilePathNative(fileName, fileMode);
    }

    // 指定したシェア用のJPEG画像のファイル名に対応するパスを生成する
    public static String getShareJpegImageFilePath(String fileName, int fileMode) throws NativeException
    {
        // Uses the same empty-name guard, and NativeException reaches the caller.
        if(fileName.length() <=0 )
            return null;
        return getShareJpegImageFilePathNative(fileName, fileMode);
    }

    // 指定したシェア用の動画のファイル名に対応するパスを生成する
    public static String getShareMovieFilePath(String fileName, int fileMode) throws NativeException
    {
        // Uses the same empty-name guard; only the native counterpart differs from the other path
        // builders.
        if(fileName.length() <= 0)
            return null;
        return getShareMovieFilePathNative(fileName, fileMode);
    }

    // 指定したシェア用のPNG画像のファイル名に対応するパスを生成する
    public static String getSharePngImageFilePath(String fileName, int fileMode) throws NativeException
    {
        // Uses the same empty-name guard as the other share path builders.
        if(fileName.length() <= 0)
            return null;
        return getSharePngImageFilePathNative(fileName, fileMode);
    }

    // 指定したシェア用のPSD画像のファイル名に対応するパスを生成する
    public static String getSharePsdFilePath(String fileName, int fileMode) throws NativeException
    {
        // Uses the same empty-name guard as the other share path builders.
        if(fileName.length() <= 0)
            return null;
        return getSharePsdFilePathNative(fileName, fileMode);
    }

    // 指定のバイト列が.ipcfgファイルのマジックナンバーと一致するか調べる
    public static boolean isIpcfgFileMagicNumber(final byte[] magic) 
    {
        // The byte array goes to native code as given, and a native failure reads as "no match".
        try
        {
            return isIpcfgFileMagicNumberNative(magic);
        }
        catch(NativeException exception)
        {
            DebugLog.logErrorThrowable("ShareTool","isIpcfgFileMagicNumberNoThrow: A native exception occurred.", exception);
            return false;
        }
    }

    // 指定のファイル名の拡張子が.ipcfgファイルの拡張子と一致するか調べる
    public static boolean isIpcfgFileName(String fileName)
    {
        // lastIndexOf picks the final dot, so "brush.v2.xyz" yields ".xyz". The compared substring
        // keeps the leading dot. A null fileName throws NullPointerException.
        int dotIndex = fileName.lastIndexOf('.');
        // 拡張子が無い場合は一致しない
        if(dotIndex < 0)
            return false;
        // Matches only if the native extension string equals the substring including its dot. If
        // getIpcfgFileExtension fell back to null, equals(null) is false, so the name does not
        // match. A name ending in "." compares ".".
        return fileName.substring(dotIndex).equals(getIpcfgFileExtension());
    }
    
    /**
     * タイトル画面への移動の確認アラートを開いたかどうかをセットする。
     */
    public static void setIsOpenedMoveToTitleViewConfirmAlert(boolean isOpened)
    {
        // Errors are logged and swallowed, so the caller cannot tell whether the flag was stored.
        try
        {
            setIsOpenedMoveToTitleViewConfirmAlertNative(isOpened);
        }
        catch(NativeException exception)
        {
            DebugLog.logErrorThrowable("ShareTool","setIsOpenedMoveToTitleViewConfirmAlert: A native exception occurred.", exception);
        }
    }

    // 設定ファイルのインポート処理を開始する
    public static void startSettingsFileImport(String filePath)
    {
        // A null path is ignored silently, while an empty string still reaches native code.
        if(filePath == null)
            return;

        try
        {
            startSettingsFileImportNative(filePath);
        }
        catch(NativeException exception)
        {
            DebugLog.logErrorThrowable("ShareTool","startSettingsFileImport: A native exception occurred.", exception);
        }
    }

    // .ipcfgファイルの拡張子を取得する
    private static native String getIpcfgFileExtensionNative() throws NativeException;
    // .ipcfgファイルのMIMEタイプを取得する
    private static native String getIpcfgFileMimeTypeNative() throws NativeException;
    // 設定ファイルのインポートウィンドウを開いているかどうか調べる
    private static native boolean getIsOpenSettingsFileImportWindowNative() throws NativeException;
    // タイトル画面への移動の確認アラートを開いているかどうか取得する
    private static native boolean getIsOpenedMoveToTitleViewConfirmAlertNative() throws NativeException;
    // 設定ファイル名の接頭文字列を取得する
    private static native String getSettingsFileNamePrefixNative() throws NativeException;
    // 指定した名前に対応する設定ファイルのパスを取得する
    private static native String getSettingsFilePathNative(String userIdentifier, int startupMode) throws NativeException;
    // シェアファイルの保存用ディレクトリのパスを取得する
    private static native String getShareFileDirectoryPathNative(int type) throws NativeException;
    // 指定したシェア用のIPV画像のファイル名に対応するパスを生成する
    private static native String getShareIpvFilePathNative(String fileName, int fileMode) throws NativeException;
    // 指定したシェア用のJPEG画像のファイル名に対応するパスを生成する
    private static native String getShareJpegImageFilePathNative(String fileName, int fileMode) throws NativeException;
    // 指定したシェア用の動画のファイル名に対応するパスを生成する
    private static native String getShareMovieFilePathNative(String fileName, int fileMode) throws NativeException;
    // 指定したシェア用のPNG画像のファイル名に対応するパスを生成する
    private static native String getSharePngImageFilePathNative(String fileName, int fileMode) throws NativeException;
    // 指定したシェア用のPSD画像のファイル名に対応するパスを生成する
    private static native String getSharePsdFilePathNative(String fileName, int fileMode) throws NativeException;
    // シェアファイルの保存用ディレクトリのパスを取得する
    public static String getShareFileDirectoryPath(int type) throws NativeException
    {
        // Unlike the other getters, this one has no catch, so NativeException propagates to the
        // caller.
        return getShareFileDirectoryPathNative(type);
    }
    // 指定のバイト列が.ipcfgファイルのマジックナンバーと一致するか調べる
    private static native boolean isIpcfgFileMagicNumberNative(final byte[] magic) throws NativeException;
    // タイトル画面への移動の確認アラートを開いたかどうかをセットする
    private static native void setIsOpenedMoveToTitleViewConfirmAlertNative(boolean isOpened) throws NativeException;
    // 設定ファイルのインポート処理を開始する
    private static native void startSettingsFileImportNative(String filePath) throws NativeException;
    
    /**
     * These flags are per instance rather than static, so each ShareTool object keeps its own
     * values.
     */
    public boolean getShareEnabled(){
    	return shareEnabled;
    }
    
    public void setShareEnabled(boolean enabled){
    	this.shareEnabled = enabled;
    }

    public void setRegistering(boolean registering){
    	this.registering = registering;
    }
}
