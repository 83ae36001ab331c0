/*
 * Static helpers for the app's file work: copying and moving files, deleting a tree and adding up
 * its size, formatting byte counts, checking file names, logging storage paths and file trees, and
 * reading assets. copyFile hands the byte transfer to copyStream, while moveFile copies with its
 * own loop and then deletes the source. printFileList writes a header and then recurses through
 * logFileTree. The only shared state is the three number formats, which getFileSizeString uses.
 * Most failures are logged through DebugLog and returned as false, 0 or an empty result, rather
 * than thrown.
 */
package jp.ne.cytemex.ibispaintx.app.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.StatFs;

import app.diagnostics.DebugLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import jp.ne.cytemex.ibispaintx.app.IbisPaintApplication;

/**
 * Every member is static and the constructor is private, so the class is never instantiated.
 */
public final class FileUtil {

    // region Constants

    private static final NumberFormat integerFormat = new DecimalFormat("##0");
    /**
     * getFileSizeString picks one of these formats by magnitude: the integer form at 100 and
     * above, the one-decimal form from 10 up to 100, and the two-decimal form below 10.
     */
    private static final NumberFormat oneDecimalFormat = new DecimalFormat("#0.0");
    private static final NumberFormat twoDecimalFormat = new DecimalFormat("0.00");

    // endregion Constants

    // region Constructor

    private FileUtil() {
    }

    // endregion Constructor

    // region Methods

    /**
     * 指定ファイルが特定ディレクトリ内にあるか
     *
     * @param file      ファイル
     * @param directory ディレクトリ
     */
    public static boolean checkIsFileInDirectory(final File file, final File directory) {
        try {
            // Canonical paths resolve "." and ".." segments and symbolic links, so dir/sub/../../x
            // is judged by where it really points; resolving can throw IOException, which is
            // caught below.
            final String filePath = file.getCanonicalPath();
            final String directoryPath = directory.getCanonicalPath();
            // 前方一致だけだと名前が同じ接頭辞を持つ別ディレクトリも一致するため、区切り文字まで比較する
            final String directoryPrefix = directoryPath.endsWith(File.separator)
                    ? directoryPath : directoryPath + File.separator;
            // Equality counts the directory itself as being inside itself.
            return filePath.equals(directoryPath) || filePath.startsWith(directoryPrefix);
        } catch (IOException e) {
            DebugLog.logErrorThrowable("FileUtil", "An IOException occurred in checkIsFileInDirectory.", e);
            // A path that cannot be resolved is treated as outside the directory.
            return false;
        }
    }

    /**
     * ファイルをコピーする
     *
     * @param fromPath    コピー元ファイルのパス
     * @param toPath      コピー先ファイルのパス
     * @param isOverwrite 上書きするか
     * @return 成功時 true、失敗時false
     */
    public static boolean copyFile(final String fromPath, final String toPath, final boolean isOverwrite) {
        // Delegates with keepLastModified false, so the destination gets the time of the copy.
        return copyFile(fromPath, toPath, isOverwrite, false);
    }

    /**
     * ファイルをコピーする
     *
     * @param fromPath         コピー元ファイルのパス
     * @param toPath           コピー先ファイルのパス
     * @param isOverwrite      上書きするか
     * @param keepLastModified 最終更新日時を保持するか
     * @return 成功時 true、失敗時false
     */
    public static boolean copyFile(final String fromPath, final String toPath, final boolean isOverwrite, final boolean keepLastModified) {
        // Null or empty paths are rejected quietly, without a log entry.
        if (fromPath == null || fromPath.length() <= 0 || toPath == null || toPath.length() <= 0) {
            return false;
        }

        final File fromFile = new File(fromPath);
        final File toFile = new File(toPath);
        if (!fromFile.exists()) {
            DebugLog.logWarning("FileUtil", "copyFile: fromFile doesn't exist: " + fromPath);
            return false;
        }
        // When overwriting is allowed, FileOutputStream truncates the existing destination before
        // any bytes are written.
        if (toFile.exists() && !isOverwrite) {
            DebugLog.logWarning("FileUtil", "copyFile: toFile exists: " + toPath);
            return false;
        }

        boolean isSuccess = false;
        BufferedInputStream in = null;
        OutputStream out = null;
        try {
            in = new BufferedInputStream(new FileInputStream(fromFile));
            out = new BufferedOutputStream(new FileOutputStream(toFile));
            // copyStream flushes but closes neither stream; both are closed in the finally block.
            copyStream(in, out);
            isSuccess = true;
        } catch (IOException e) {
            DebugLog.logErrorThrowable("FileUtil", "copyFile: An exception occurred.", e);
        } finally {
            // Each stream is closed in its own try, so a failed close of one still closes the
            // other; either may be null if opening failed.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    DebugLog.logWarningThrowable("FileUtil", "copyFile: close() failed.", e);
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    DebugLog.logWarningThrowable("FileUtil", "copyFile; close() failed.", e);
                }
            }
        }

        // Runs only after both streams are closed, so no later write touches the destination's
        // time; a failure to set it is logged but leaves the return value true.
        if (isSuccess && keepLastModified) {
            final long lastModified = fromFile.lastModified();
            final boolean result = toFile.setLastModified(lastModified);
            if (!result) {
                DebugLog.logWarning("FileUtil", "copyFile: Failed to set last modified time."
                        + " fromPath: " + fromPath + " toPath: " + toPath + " lastModified: " + lastModified);
            }
        }

        return isSuccess;
    }

    /**
     * ストリームをコピーする
     *
     * @param in  入力ストリーム
     * @param out 出力ストリーム
     * @throws IOException 入出力例外
     */
    public static void copyStream(final InputStream in, final OutputStream out) throws IOException {
        // Copies in 4096-byte chunks; read may fill only part of the buffer, so only length bytes
        // are written each time.
        final byte[] buffer = new byte[4096];
        int length;
        while ((length = in.read(buffer)) != -1) {
            out.write(buffer, 0, length);
        }
        // Neither stream is closed here; the caller owns both and must close them.
        out.flush();
    }

    /**
     * ファイルを削除する
     *
     * @param file ファイル
     */
    public static void deleteFile(final File file) {
        // A null or missing file returns silently, so deleting the same path twice is harmless.
        if (file == null) {
            return;
        }

        if (!file.exists()) {
            return;
        }

        // Depth-first: children are deleted before their directory, because File.delete fails on a
        // directory that is not empty.
        if (file.isDirectory()) {
            final File[] files = file.listFiles();
            // listFiles returns null when the directory cannot be read; the directory is then left
            // in place.
            if (files == null) {
                DebugLog.logWarning("FileUtil", "deleteFile: Failed to list files in directory: "
                        + file.getAbsolutePath());
                return;
            }
            for (final File f : files) {
                deleteFile(f);
            }
        }

        // If any child failed to delete, the directory is still non-empty, so this also fails and
        // is only logged; callers get no return value or exception.
        final boolean result = file.delete();
        if (!result) {
            DebugLog.logWarning("FileUtil", "deleteFile: Failed to remove a file or directory: "
                    + file.getAbsolutePath());
        }
    }

    /**
     * ディレクトリの容量を取得する
     *
     * @param directoryPath ディレクトリのパス
     * @return byte単位の容量
     */
    public static long getDirectoryStorageSize(final String directoryPath) {
        // The total is the sum of regular file lengths in the whole tree; directory entries add
        // nothing themselves.
        long total = 0;

        if (directoryPath == null || directoryPath.length() <= 0) {
            DebugLog.logError("FileUtil", "getDirectoryStorageSize: Parameter directoryPath can't be a null and empty.");
            return 0;
        }

        final File directory = new File(directoryPath);
        // A missing path or a regular file gives 0, the same as an empty directory, so callers
        // cannot tell these apart.
        if (!directory.exists() || !directory.isDirectory()) {
            DebugLog.logDebug("FileUtil", "getDirectoryStorageSize: Directory doesn't exist or is not a directory: "
                    + directoryPath);
            return 0;
        }

        final File[] files = directory.listFiles();
        if (files != null) {
            for (final File file : files) {
                if (file.isDirectory()) {
                    // Recurses by absolute path; a nested directory that cannot be listed logs an
                    // error and adds 0.
                    total += getDirectoryStorageSize(file.getAbsolutePath());
                } else {
                    total += file.length();
                }
            }
        } else {
            DebugLog.logError("FileUtil", "getDirectoryStorageSize: Failed to enumerate items of the directory: "
                    + directoryPath);
        }

        return total;
    }

    /**
     * ファイルサイズ表記を取得する
     *
     * @param fileSize ファイルサイズ
     * @return ファイルサイズ表記
     */
    public static String getFileSizeString(final long fileSize) {
        float num;
        String size;

        // GiB
        if (fileSize / (1024 * 1024 * 1024) >= 1) {
            num = (float) ((double) fileSize / (1024 * 1024 * 1024));
            size = "G";
        }
        // MiB
        else if (fileSize / (1024 * 1024) >= 1) {
            num = (float) ((double) fileSize / (1024 * 1024));
            size = "M";
        }
        // KiB
        else {
            num = (float) ((double) fileSize / 1024);
            size = "k";
        }

        // The number of decimals shrinks as the value grows, and floor truncates rather than
        // rounds. For example, 150,000 bytes is 146.48 KiB, which prints as "146kbytes"; 5,000,000
        // bytes is 4.768 MiB, floor(476.8) / 100 = 4.76, which prints as "4.76Mbytes".
        if (num / 100 >= 1) {
            // 100
            num = (float) Math.floor(num);
            size = integerFormat.format(num) + size + "bytes";
        } else if (num / 10 >= 1) {
            // 10
            num = (float) (Math.floor(num * 10) / 10);
            size = oneDecimalFormat.format(num) + size + "bytes";
        } else {
            num = (float) (Math.floor(num * 100) / 100);
            size = twoDecimalFormat.format(num) + size + "bytes";
        }

        return size;
    }

    /**
     * ファイルの容量を取得する
     *
     * @param filePath ファイルのパス
     * @return byte単位の容量
     */
    public static long getFileStorageSize(final String filePath) {
        // Like getDirectoryStorageSize, bad input returns 0 rather than failing.
        if (filePath == null || filePath.length() <= 0) {
            DebugLog.logError("FileUtil", "getFileStorageSize: Parameter filePath can't be a null and empty.");
            return 0;
        }

        final File file = new File(filePath);
        // A missing path or a directory gives 0, the same as an empty file.
        if (!file.exists() || !file.isFile()) {
            DebugLog.logDebug("FileUtil", "getFileStorageSize: File doesn't exist or is not a file: " + filePath);
            return 0;
        }

        return file.length();
    }

    /**
     * アプリのファイルディレクトリの保存領域の空き容量を取得する。
     *
     * @return byte単位の空き容量
     */
    public static long getStorageFreeSize() {
        // With no files directory path, free space is reported as 0.
        final String filesDirPath = ApplicationUtil.getFileDirectoryPath();
        if (filesDirPath == null) {
            return 0;
        }
        final StatFs stat = new StatFs(filesDirPath);
        // Available blocks are the ones usable by the app, so block count times block size is in
        // bytes: 1000 blocks of 4096 bytes gives 4,096,000.
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }

    /**
     * ログ用にストレージ情報を取得する
     *
     * @param context Context
     * @return ストレージ情報
     */
    public static String getStorageInformation(final Context context) {
        // Builds one "label=value" line per entry for logging; a directory that comes back null is
        // appended as the text "null" by StringBuffer.append(Object).
        return new StringBuffer()
                .append("Context#getCacheDir()=").append(context.getCacheDir())
                .append("\nContext#getExternalCacheDir()=").append(context.getExternalCacheDir())
                .append("\nContext#getExternalFilesDir(null)=").append(context.getExternalFilesDir(null))
                .append("\nContext#getExternalFilesDir(DIRECTORY_MUSIC)=")
                .append(context.getExternalFilesDir(Environment.DIRECTORY_MUSIC))
                .append("\nContext#getExternalFilesDir(DIRECTORY_PODCASTS)=")
                .append(context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS))
                .append("\nContext#getExternalFilesDir(DIRECTORY_RINGTONES)=")
                .append(context.getExternalFilesDir(Environment.DIRECTORY_RINGTONES))
                .append("\nContext#getExternalFilesDir(DIRECTORY_ALARMS)=")
                .append(context.getExternalFilesDir(Environment.DIRECTORY_ALARMS))
                .append("\nContext#getExternalFilesDir(DIRECTORY_NOTIFICATIONS)=")
                .append(context.getExternalFilesDir(Environment.DIRECTORY_NOTIFICATIONS))
                .append("\nContext#getExternalFilesDir(DIRECTORY_PCITURES)=")
                .append(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES))
                .append("\nContext#getExternalFilesDir(DIRECTORY_MOVIES)=")
                .append(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES))
                .append("\nContext#getFilesDir()=").append(context.getFilesDir())
                .append("\nContext#getObbDir()=").append(context.getObbDir())
                .append("\nEnvironment#getDataDirectory()=").append(Environment.getDataDirectory())
                .append("\nEnvironment#getDownloadCacheDirectory()=").append(Environment.getDownloadCacheDirectory())
                .append("\nEnvironment#getExternalStorageDirectory()=")
                .append(Environment.getExternalStorageDirectory())
                .append("\nEnvironment#getExternalStoragePublisDirectory(Environment.DIRECTORY_MUSIC)=")
                .append(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC))
                .append("\nEnvironment#getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS)=")
                .append(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS))
                .append("\nEnvironment#getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES)=")
                .append(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES))
                .append("\nEnvironment#getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS)=")
                .append(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS))
                .append("\nEnvironment#getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS)=")
                .append(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS))
                .append("\nEnvironment#getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)=")
                .append(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES))
                .append("\nEnvironment#getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)=")
                .append(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES))
                .append("\nEnvironment#getRootDirectory()=").append(Environment.getRootDirectory())
                .append("\nEnvironment#getExternalStorageState()=").append(Environment.getExternalStorageState())
                .append("\nEnvironment#isExternalStorageEmulated()=").append(Environment.isExternalStorageEmulated())
                .append("\nEnvironment#isExternalStoerageRemovable()=").append(Environment.isExternalStorageRemovable())
                .toString();
    }

    /**
     * 指定の文字がファイル名として使えない文字かを調べる
     *
     * @param c チェック対象の1文字
     * @return ファイル名として使えない文字なら true
     */
    public static boolean isInvalidCharacterAsFileName(final char c) {
        // Any of these characters, including '¥', makes the character invalid; every other
        // character, control characters included, passes.
        switch (c) {
            case '<':
            case '>':
            case ':':
            case '"':
            case '/':
            case '\\':
            case '|':
            case '?':
            case '*':
            case '¥':
                return true;
        }
        return false;
    }

    /**
     * 指定された文字列がファイル名として不正かを調べる
     *
     * @param fileName チェック対象のファイル名
     * @return ファイル名として不正なら true
     */
    public static boolean isInvalidStringAsFileName(final String fileName) {
        // Null and empty names return false, meaning not invalid, so callers that need a non-empty
        // name must check that themselves.
        if (fileName == null || fileName.length() <= 0) {
            return false;
        }

        // A leading dot is rejected, so the name from getNoMediaFileName would itself count as
        // invalid here.
        if (fileName.charAt(0) == '.') {
            // . 始まりは NG
            return true;
        }

        final int length = fileName.length();
        // Scans every character and returns at the first invalid one.
        for (int i = 0; i < length; i++) {
            if (isInvalidCharacterAsFileName(fileName.charAt(i))) {
                return true;
            }
        }

        return false;
    }

    /**
     * ファイルを移動する
     *
     * @param fromPath コピー元ファイルのパス
     * @param toPath   コピー先ファイルのパス
     * @return 成功時 true、失敗時false
     */
    public static boolean moveFile(final String fromPath, final String toPath) {
        // Delegates with keepLastModified false.
        return moveFile(fromPath, toPath, false);
    }

    /**
     * ファイルを移動する
     *
     * @param fromPath         コピー元ファイルのパス
     * @param toPath           コピー先ファイルのパス
     * @param keepLastModified 最終更新日時を保持するか
     * @return 成功時 true、失敗時 false
     */
    public static boolean moveFile(final String fromPath, final String toPath, final boolean keepLastModified) {
        // The same input validation as copyFile, again without logging.
        if (fromPath == null || fromPath.length() <= 0 || toPath == null || toPath.length() <= 0) {
            return false;
        }

        final File fromFile = new File(fromPath);
        final File toFile = new File(toPath);
        if (!fromFile.exists()) {
            DebugLog.logWarning("FileUtil", "movieFile: fromFile doesn't exist: " + fromPath);
            return false;
        }
        // Unlike copyFile, a move never overwrites: an existing destination aborts before any byte
        // is copied.
        if (toFile.exists()) {
            DebugLog.logWarning("FileUtil", "movieFile: toFile exists: " + toPath);
            return false;
        }

        boolean isSuccess = false;
        BufferedInputStream in = null;
        BufferedOutputStream bos = null;
        try {
            in = new BufferedInputStream(new FileInputStream(fromFile));
            bos = new BufferedOutputStream(new FileOutputStream(toFile));
            byte[] buff = new byte[4096];
            int len;
            while ((len = in.read(buff)) != -1) {
                bos.write(buff, 0, len);
            }
            bos.flush();
            isSuccess = true;
        } catch (IOException e) {
            DebugLog.logErrorThrowable("FileUtil", "moveFile: An exception occurred on moveFile()", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    DebugLog.logWarningThrowable("FileUtil", "moveFile: close() failed." , e);
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    DebugLog.logWarningThrowable("FileUtil", "movieFile: close() failed.", e);
                }
            }
        }

        // The time is set only after both streams are closed, as in copyFile.
        if (isSuccess) {
            if (keepLastModified) {
                final long lastModified = fromFile.lastModified();
                final boolean result = toFile.setLastModified(lastModified);
                if (!result) {
                    DebugLog.logWarning("FileUtil", "moveFile: Failed to set last modified time."
                            + " fromPath: " + fromPath + " toPath: " + toPath + " lastModified: " + lastModified);
                }
            }

            // The result is whether the source was deleted: if that fails, false is returned even
            // though the destination already holds a full copy.
            final boolean ret = fromFile.delete();
            if (!ret){
                DebugLog.logWarning("FileUtil", "moveFile: Failed to delete a file: " + fromPath);
            }
            return ret;
        }

        // Reached only when the copy failed. The destination did not exist before this call, so
        // deleting it removes only the partial file this call created.
        if (!toFile.delete()) {
            DebugLog.logWarning("FileUtil", "moveFile: Failed to delete a file: " + toPath);
        }
        return false;
    }

    /**
     * 指定したディレクトリ配下のファイル一覧をログ出力する
     *
     * @param filePath  ファイルパス
     * @param recursive 指定したディレクトリの配下のファイルも出力するか
     */
    public static void printFileList(final String filePath, final boolean recursive) {
        // The header is logged even for an empty or unreadable directory, since logFileTree then
        // logs nothing.
        DebugLog.logInfo("FileUtil", "The file list of " + filePath + ":");
        logFileTree(filePath, 0, recursive);
    }

    /**
     * Returns a name that starts with '.', which isInvalidStringAsFileName rejects, so this name
     * must not be run through that check.
     */
    public static String getNoMediaFileName() {
        return ".nomedia";
    }

    /**
     * ファイル一覧を再帰でログ出力する
     *
     * @param filePath  ファイルパス
     * @param depth     ディレクトリ階層
     * @param recursive 指定したディレクトリ配下のファイルを表示するか
     */
    private static void logFileTree(final String filePath, final int depth, boolean recursive) {
        // listFiles is null for a path that is not a directory or cannot be read; in that case, or
        // when the directory is empty, nothing is logged.
        final File[] files = new File(filePath).listFiles();
        if (files == null || files.length <= 0) {
            return;
        }

        StringBuffer sb = new StringBuffer();
        // A new formatter is built on each call, recursive ones included, and it uses the default
        // locale.
        Format formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());

        for (File file : files) {
            sb.setLength(0);
            // ディレクトリの階層に応じてスペースを挿入する
            for (int i = 0; i < depth; i++) {
                // Each level of depth adds one full-width space, so depth 2 puts two of them
                // before the name.
                sb.append("　");
            }
            sb.append(file.getName());
            if (file.isFile()) {
                // Files get their size in bytes and their modification time; entries that are
                // neither file nor directory show only the name.
                sb.append(" ").append(file.length()).append("byte").append(" ").append(formatter.format(file.lastModified()));
            } else if (file.isDirectory()) {
                sb.append(" [directory]");
            }
            DebugLog.logInfo("FileUtil", sb.toString());
            if (file.isDirectory() && recursive) {
                // Passes true, so once recursion starts the whole subtree is logged.
                logFileTree(file.getAbsolutePath(), depth + 1, true);
            }
        }
    }

    public static byte[] readAssetsFile(String filename) throws IOException {
        // This empty array is returned on any failure, so a caller cannot tell a missing asset
        // from an empty one.
        final byte[] data = new byte[0];
        // Needs the application instance to be available, because the assets are read through its
        // context.
        final AssetManager as = IbisPaintApplication.getApplication().getApplicationContext().getAssets();
        InputStream is;
        try {
            is = as.open(filename);
        }
        catch( Exception e ) {
            // Any exception from open is logged with this message, not only a missing file.
            DebugLog.logErrorThrowable("FileUtil", "file not found", e);
            return data;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(8192);
        byte[] buf = new byte[8192];
        BufferedInputStream bis = new BufferedInputStream(is, 8192);
        int size;
        try {
            // Keeps reading 8192-byte chunks until read returns -1 at the end of the asset.
            while ((size = bis.read(buf, 0, 8192)) > 0) {
                out.write(buf, 0, size);
            }
            // toByteArray returns a copy, so the reset in the finally block does not empty the
            // returned array.
            return out.toByteArray();
        }
        catch( Exception e ){
            DebugLog.logErrorThrowable("FileUtil", "file read error", e);
            return data;
        }
        finally {
            try {
                // Failures while closing are logged and do not change the value already being
                // returned.
                out.reset();
                bis.close();
                is.close();
            }
            catch (Exception e) {
                DebugLog.logErrorThrowable("FileUtil", "readAssetsFile finally error", e);
            }
        }
    }

    // endregion Methods
}
