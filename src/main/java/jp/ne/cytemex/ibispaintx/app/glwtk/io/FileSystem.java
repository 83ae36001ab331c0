/*
 * Maps a storage index to this app's own directories and reports facts about that storage. Index 0
 * is internal app storage from getFilesDir/getCacheDir, and an index n of 1 or more picks entry
 * n-1 of getExternalFilesDirs/getExternalCacheDirs. getStorageDirectory and
 * getStorageRootDirectory remove a trailing "files" folder from the document directory. The
 * resulting per-storage root is what StatFs size queries, state, removability and display names
 * work on. Failures are logged and returned as null, -1, 0 or false instead of being thrown. Each
 * public method fetches the application context itself, so no setup call is needed.
 */
package jp.ne.cytemex.ibispaintx.app.glwtk.io;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import app.diagnostics.DebugLog;

import java.io.File;

import jp.ne.cytemex.ibispaint.app.R;
import jp.ne.cytemex.ibispaintx.app.IbisPaintApplication;

/**
 * ファイルシステムのクラスです。
 *
 */
public final class FileSystem {

	/**
	 * ドキュメントディレクトリを取得します。
	 * @param context コンテキスト。
	 * @param index ドキュメントディレクトリを取得するストレージのインデックス。
	 * @return ドキュメントディレクトリのパスオブジェクト。失敗した場合は null。
	 */
	private static File getDocumentDirectory(Context context, int index) {
		// A negative index or a null context is rejected before any platform call, so callers get
		// null rather than an exception.
		if (context == null || index < 0) {
			DebugLog.logWarning(LOG_TAG, "getDocumentDirectory: Parameter(s) is/are invalid.");
			return null;
		}

		File directory;
		if (index == 0) {
			directory = context.getFilesDir();
		}
		else {
			// Each array entry is the app's files directory on one external volume; an entry can
			// be null when that volume is not currently available.
			File[] dirs = context.getExternalFilesDirs(null);
			if (dirs == null) {
				DebugLog.logError(LOG_TAG, "getDocumentDirectory: Failed to get an array of the path of the document directory in the external storage.");
				return null;
			}
			// Slot 0 is the internal storage, so external indexes are shifted down by one: index 2
			// reads dirs[1].
			final int dirsIndex = index - 1;
			if (dirsIndex >= dirs.length) {
				DebugLog.logError(LOG_TAG, "getDocumentDirectory: The index of the external storage is out of range: index=" + dirsIndex + ", dirs.length=" + dirs.length);
				return null;
			}
			directory = dirs[dirsIndex];
		}

		// Covers both getFilesDir returning null and a null entry in the external array.
		if (directory == null) {
			DebugLog.logError(LOG_TAG, "getStorageDirectory: Failed to get the document directory of the storage: index=" + index);
			return null;
		}

		return directory;
	}

	/**
	 * ストレージディレクトリのオブジェクトを取得します。
	 * @param index ストレージのインデックス。
	 * @return ストレージディレクトリのオブジェクト。
	 */
	private static File getStorageDirectory(int index) {
		// Same result as getStorageRootDirectory, using the application context so callers need
		// not supply one.
		Context context = IbisPaintApplication.getApplication().getApplicationContext();
		return getStorageRootDirectory(context, index);
	}

	/**
	 * ストレージディレクトリのオブジェクトを取得します。
	 * @param context コンテキスト。
	 * @param index ストレージのインデックス。
	 * @return ストレージディレクトリのオブジェクト。
	 */
	private static File getStorageRootDirectory(Context context, int index) {
		if (context == null || index < 0) {
			DebugLog.logWarning(LOG_TAG, "getStorageDirectory: Parameter(s) is/are invalid.");
			return null;
		}

		File directory = getDocumentDirectory(context, index);
		if (directory == null) {
			DebugLog.logError(LOG_TAG, "getStorageDirectory: Failed to get the document directory of the storage: index=" + index);
			return null;
		}

		// Turns a document directory such as "/x/files" into its parent "/x", so later queries
		// work on the per-app storage root rather than its files subfolder.
		final String filesSuffix = "files";
		String path = directory.getAbsolutePath();
		// Both forms are checked so that a path with or without a trailing separator is stripped
		// alike.
		if (path.endsWith(filesSuffix) || path.endsWith(filesSuffix + "/")) {
			directory = directory.getParentFile();
		}

		return directory;
	}

	/**
	 * 指定されたインデックスに対応するストレージのキャッシュディレクトリのパスを取得します。
	 * @param index ストレージのインデックス。
	 * @return キャッシュディレクトリのパス。
	 */
	public static String getCacheDirectoryPath(int index) {
		// Follows the same index scheme as getDocumentDirectory but over cache directories, and
		// has no negative-index or null-context check.
		Context context = IbisPaintApplication.getApplication().getApplicationContext();

		File directory;
		if (index == 0) {
			directory = context.getCacheDir();
		}
		else {
			File[] dirs = context.getExternalCacheDirs();
			if (dirs == null) {
				DebugLog.logError(LOG_TAG, "getCacheDirectoryPath: Failed to get an array of the path of the cache directory in the external storage.");
				return null;
			}
			final int dirsIndex = index - 1;
			if (dirsIndex >= dirs.length) {
				DebugLog.logError(LOG_TAG, "getCacheDirectoryPath: The index of the external storage is out of range: index=" + dirsIndex + ", dirs.length=" + dirs.length);
				return null;
			}
			directory = dirs[dirsIndex];
		}

		if (directory == null) {
			DebugLog.logError(LOG_TAG, "getCacheDirectoryPath: Failed to get the cache directory of the storage: index=" + index);
			return null;
		}

		return directory.getAbsolutePath();
	}

	/**
	 * 指定されたインデックスに対応するストレージのドキュメントディレクトリのパスを取得します。
	 * @param index ストレージのインデックス。
	 * @return ドキュメントディレクトリのパス。
	 */
	public static String getDocumentDirectoryPath(int index) {
		Context context = IbisPaintApplication.getApplication().getApplicationContext();
		File directory = getDocumentDirectory(context, index);
		if (directory == null) {
			DebugLog.logError(LOG_TAG, "getStorageDirectoryPath: Failed to get the document directory of the storage: index=" + index);
			return null;
		}

		return directory.getAbsolutePath();
	}

	/**
	 * ストレージの个数を取得します。
	 * @return 個数。
	 */
	public static int getStorageCount() {
		Context context = IbisPaintApplication.getApplication().getApplicationContext();
		File[] dirs = context.getExternalFilesDirs(null);
		// One slot for internal storage plus one per external entry: with two external directories
		// the count is 3. If the array cannot be obtained, 2 is reported.
		return dirs != null ? dirs.length + 1 : 2;
	}

	/**
	 * ストレージの空き容量を取得します。
	 * @param index ストレージのインデックス。
	 * @return 空き容量のバイト数。取得に失敗した場合や、情報が存在しない場合は -1。
	 */
	public static long getStorageFreeSize(int index) {
		// StatFs reads the root from getStorageDirectory, so the figure describes the volume that
		// holds this app's directory.
		File directory = getStorageDirectory(index);
		if (directory == null) {
			DebugLog.logError(LOG_TAG, "getStorageFreeSize: Failed to get the directory of the storage: index=" + index);
			return -1;
		}

		// Any exception from StatFs, for example for a path that does not exist, becomes -1 like
		// the lookup failure above.
		try {
			StatFs stats = new StatFs(directory.getAbsolutePath());
			return stats.getAvailableBytes();
		}
		catch (Exception ex) {
			DebugLog.logErrorThrowable(LOG_TAG, "getStorageFreeeSize: Failed to stat the path: " + directory.getAbsolutePath(), ex);
			return -1;
		}
	}

	/**
	 * ストレージのマウントパスを取得します。
	 * @param index ストレージのインデックス。
	 * @return マウントパス。
	 */
	public static String getStorageMountPath(int index) {
		// For the second external volume onward, the mount point is found by climbing from the
		// app's external files directory to the folder above "Android/data".
		if (index > 1) {
			Context context = IbisPaintApplication.getApplication().getApplicationContext();
			if (context == null) {
				DebugLog.logError(LOG_TAG, "getStorageMountPath: Failed to get the context.");
				return null;
			}
			File[] dirs = context.getExternalFilesDirs(null);
			if (dirs == null) {
				DebugLog.logError(LOG_TAG, "getStorageMountPath: Failed to get an array of the path of the document directory in the external storage.");
				return null;
			}
			final int dirsIndex = index - 1;
			if (dirsIndex >= dirs.length) {
				DebugLog.logError(LOG_TAG, "getStorageMountPath: The index of the external storage is out of range: index=" + dirsIndex + ", dirs.length=" + dirs.length);
				return null;
			}
			File dir = dirs[dirsIndex];
			if (dir == null) {
				DebugLog.logError(LOG_TAG, "getStorageMountPath: Failed to get the external directory: " + index);
				return null;
			}
			// "Android/data" の親ディレクトリを探す
			String previousName = null;
			// If no "Android/data" pair occurs, the walk runs past the filesystem root, dir ends
			// as null, and null is returned.
			while (dir != null) {
				if ("data".equals(previousName) && "Android".equals(dir.getName())) {
					dir = dir.getParentFile();
					break;
				}
				previousName = dir.getName();
				dir = dir.getParentFile();
			}
			if (dir != null) {
				return dir.getAbsolutePath();
			}
			else {
				DebugLog.logError(LOG_TAG, "getStorageMountPath: Failed to get the directory of the external storage: " + dirsIndex);
				return null;
			}
		}
		else if(index == 1) {
			// Index 1 uses the primary shared storage directory directly instead of dirs[0].
			File dir = Environment.getExternalStorageDirectory();
			if (dir != null) {
				return dir.getAbsolutePath();
			}
			else {
				DebugLog.logError(LOG_TAG, "getStorageMountPath: Failed to get the directory of the first external storage.");
				return null;
			}
		}
		else {
			// Index 0 and any negative index both yield "/" with no lookup.
			return "/";
		}
	}

	/**
	 * ストレージの表示名を取得します。
	 * @param index ストレージのインデックス。
	 * @param capitalize ストレージの説明を英大文字で統一するか否かを表す値。
	 * @return 表示名。
	 */
	public static String getStorageName(int index, boolean capitalize) {
		Context context = IbisPaintApplication.getApplication().getApplicationContext();
		// The root is looked up only to validate the index and to query removability; an
		// out-of-range index returns null before any label is chosen.
		File directory = getStorageRootDirectory(context, index);
		if (directory == null) {
			DebugLog.logError(LOG_TAG, "getStorageName: Failed to get the directory of the storage: index=" + index);
			return null;
		}

		// For internal storage the label depends on whether the primary external storage is
		// removable, not on the internal directory itself.
		if (index == 0) {
			if (Environment.isExternalStorageRemovable()) {
				return context.getString(capitalize ? R.string.storage_type_internal_capitalize : R.string.storage_type_internal);
			}
			else {
				return context.getString(capitalize ? R.string.storage_type_internal1_capitalize : R.string.storage_type_internal1);
			}
		}
		else {
			// A removable volume always gets the external label. A non-removable index 1 gets the
			// internal2 label, and a non-removable index of 2 or more reuses the plain internal
			// label.
			if (Environment.isExternalStorageRemovable(directory)) {
				return context.getString(capitalize ? R.string.storage_type_external_capitalize : R.string.storage_type_external);
			}
			else if (index == 1) {
				return context.getString(capitalize ? R.string.storage_type_internal2_capitalize : R.string.storage_type_internal2);
			}
			else {
				return context.getString(capitalize ? R.string.storage_type_internal_capitalize : R.string.storage_type_internal);
			}
		}
	}

	/**
	 * ストレージルートパスを取得します。
	 * @param index ストレージのインデックス。
	 * @return ルートパス。
	 */
	public static String getStoragePath(int index) {
		// Unlike getDocumentDirectoryPath, this returns the root with the trailing "files" folder
		// removed.
		File directory = getStorageDirectory(index);
		if (directory == null) {
			DebugLog.logError(LOG_TAG, "getStoragePath: Failed to get the directory of the storage: index=" + index);
			return null;
		}

		return directory.getAbsolutePath();
	}

	/**
	 * ストレージの容量を取得します。
	 * @param index ストレージのインデックス。
	 * @return 容量のバイト数。取得に失敗した場合や、情報が存在しない場合は -1。
	 */
	public static long getStorageSize(int index) {
		File directory = getStorageDirectory(index);
		if (directory == null) {
			DebugLog.logError(LOG_TAG, "getStorageSize: Failed to get the directory of the storage: index=" + index);
			return -1;
		}

		try {
			StatFs stats = new StatFs(directory.getAbsolutePath());
			return stats.getTotalBytes();
		}
		catch (Exception ex) {
			DebugLog.logErrorThrowable(LOG_TAG, "getStorageSize: Failed to stat the path: " + directory.getAbsolutePath(), ex);
			return -1;
		}
	}

	/**
	 * ストレージの現在の状態を取得します。
	 * @param index ストレージのインデックス。
	 * @return 状態を表す値。
	 */
	public static int getStorageState(int index) {
		// Returned codes are 0 for unknown or failure, 1 for removed or ejecting, 2 for unmounted,
		// 3 for shared or unmountable, 4 for checking, 5 for no filesystem, 6 for read-only and 7
		// for mounted.
		if (index == 0) {
			// メインストレージは、常にマウントされている状態とする
			return 7;
		}

		File directory = getStorageDirectory(index);
		if (directory == null) {
			DebugLog.logError(LOG_TAG, "getStorageState: Failed to get the directory of the storage: index=" + index);
			return 0;
		}

		// The state is read per directory, so each external volume reports its own status.
		final String state = Environment.getExternalStorageState(directory);
		switch (state) {
			case Environment.MEDIA_EJECTING:
			case Environment.MEDIA_REMOVED:
			case Environment.MEDIA_BAD_REMOVAL:
				return 1;
			case Environment.MEDIA_UNMOUNTED:
				return 2;
			case Environment.MEDIA_CHECKING:
				return 4;
			case Environment.MEDIA_NOFS:
				return 5;
			case Environment.MEDIA_MOUNTED_READ_ONLY:
				return 6;
			case Environment.MEDIA_MOUNTED:
				return 7;
			case Environment.MEDIA_SHARED:
			case Environment.MEDIA_UNMOUNTABLE:
				return 3;
			case Environment.MEDIA_UNKNOWN:
				return 0;
			// State strings not listed above are logged and folded into 0, the same as
			// MEDIA_UNKNOWN.
			default:
				DebugLog.logWarning(LOG_TAG, "getStorageState: Unknown external storage state. state=" + state + ", index=" + index + ", path=" + directory.getAbsolutePath());
				return 0;
		}
	}

	/**
	 * ストレージが、取り外し可能か否かを取得します。
	 * @param index ストレージのインデックス。
	 * @return ストレージが、取り外し可能な場合は true、そうでない場合は false。
	 */
	public static boolean isStorageRemovable(int index) {
		// Internal storage is reported as not removable without a platform query.
		if (index == 0) {
			return false;
		}

		File directory = getStorageDirectory(index);
		if (directory == null) {
			DebugLog.logError(LOG_TAG, "isStorageRemovable: Failed to get the directory of the storage: index=" + index);
			return false;
		}

		return Environment.isExternalStorageRemovable(directory);
	}

	/**
	 * コンストラクター。
	 */
	private FileSystem() {
	}

	/**
	 * 一時ディレクトリのパスを取得します。
	 * @param index ストレージのインデックス。
	 * @return 一時ディレクトリのパス。
	 */
	public static String getTemporaryDirectoryPath(int index) {
		// Temporary files share the cache directory for the same index, including its null results
		// on failure.
		return getCacheDirectoryPath(index);
	}

	/**
	 * ログのタグ。
	 */
	private static final String LOG_TAG = "FileSystem";
}
