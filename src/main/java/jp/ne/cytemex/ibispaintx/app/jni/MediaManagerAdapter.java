/*
 * Bridges a native C++ object to Android media storage: initialize creates the native instance,
 * registerFileToSystem asks the media scanner to index a file, and saveFileToLibrary copies a file
 * into the gallery. The copy goes through MediaStore on API 29 and later, or to a callback-chosen
 * path followed by a scan below that. Results go back to native code by request id through two
 * notify methods, which drop them when no native address is set. The callback and the activity
 * from setActivity must be in place before a request, and terminate destroys the native instance
 * and clears both.
 */
package jp.ne.cytemex.ibispaintx.app.jni;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.OnScanCompletedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.core.content.ContextCompat;

import app.diagnostics.ErrorMessages;
import app.diagnostics.NativeLoader;
import app.diagnostics.DebugLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.ne.cytemex.ibispaintx.app.IbisPaintApplication;
import jp.ne.cytemex.ibispaintx.app.util.FileUtil;

public class MediaManagerAdapter
{
	// Native系メンバ
	////////////////////////////////////////////////////////////////////////////////////////////////

	// ネイティブインスタンスのアドレス
	protected long nativeInstanceAddress;


	// メンバ
	////////////////////////////////////////////////////////////////////////////////////////////////

	// アクティビティ
	protected Activity activity;

	// コールバック
	protected Callback callback;


	// コンストラクタ
	////////////////////////////////////////////////////////////////////////////////////////////////

	// コンストラクタ
	public MediaManagerAdapter(){
		this.nativeInstanceAddress = 0;
		this.activity = null;
		this.callback = null;
	}


	// privateメソッド
	////////////////////////////////////////////////////////////////////////////////////////////////

	// Nativeからスローされた例外をキャッチした時に呼ばれる。
	private void catchNativeException(NativeException exception)
	{
		if(exception == null){
			return;
		}

		// The exception is logged even when no callback is set, so exceptions raised after
		// terminate are only logged.
		DebugLog.logErrorThrowable("MediaManagerAdapter", "catchNativeException: A native exception occurred.", exception);
		if(this.callback != null) {
			this.callback.catchNativeException(exception);
		}
	}

	// システムへのファイル登録結果をC++側に通知する。
	private void notifyRegisterFileToSystem(int requestId, boolean success, String message)
	{
		if(this.nativeInstanceAddress == 0){
			// インスタンスが設定されていなければ何もしない。
			DebugLog.logWarning("MediaManagerAdapter", "notifyRegisterFileToSystem: C++ instance address is not set.");
			return;
		}

		try {
			// requestId lets native code match this result to its request; on success the message
			// carries the content URI string, otherwise a failure text.
			this.onRegisterFileToSystemNative(this.nativeInstanceAddress, requestId, success, message);
		} catch (NativeException exception) {
			this.catchNativeException(exception);
		}
	}

	// ライブラリへのファイル保存結果をC++側に通知する。
	private void notifySaveFileToLibrary(int requestId, int error, String message)
	{
		if(this.nativeInstanceAddress == 0){
			// インスタンスが設定されていなければ何もしない。
			DebugLog.logWarning("MediaManagerAdapter", "notifySaveFileToLibrary: C++ instance address is not set.");
			return;
		}

		try {
			// saveFileToLibrary sends 0 once the save has completed and 1, 2, 3 or 4 with a
			// message on its failure paths.
			this.onSaveFileToLibraryNative(this.nativeInstanceAddress, requestId, error, message);
		} catch (NativeException exception) {
			this.catchNativeException(exception);
		}
	}


	// publicメソッド
	////////////////////////////////////////////////////////////////////////////////////////////////

	// 初期化
	public void initialize(Callback callback){
		// The callback is stored before the native call, so a NativeException from
		// createInstanceNative can already be forwarded to it.
		this.callback = callback;

		// ネイティブインスタンスの作成
		try {
			// If creation throws, the address stays 0 and every later result notification is
			// dropped with a warning.
			this.nativeInstanceAddress = this.createInstanceNative();
		} catch (NativeException exception) {
			this.catchNativeException(exception);
		}
	}

	// 指定されたファイルを端末のメディアライブラリに登録する。
	public void registerFileToSystem(final int requestId, String tempFilePath, String mimeType)
	{
		// Null and empty strings are both rejected, and the failure goes through the same notify
		// path as a scan result, so native code still gets an answer for requestId.
		if(tempFilePath == null || tempFilePath.length() <= 0 ||
				mimeType == null || mimeType.length() <= 0)
		{
			DebugLog.logError("MediaManagerAdapter", "registerFileToSystem: Parameter(s) is/are null or empty.");
			this.notifyRegisterFileToSystem(requestId, false, StringResource.getInstance().getText("Glape_Error_General_Invalid_Parameter"));

			return;
		}

		if(this.activity == null) {
			DebugLog.logError("MediaManagerAdapter", "registerFileToSystem: activity is not set.");
			this.notifyRegisterFileToSystem(requestId, false, StringResource.getInstance().getText("Glape_Error_General_Invalid_State"));

			return;
		}

		// A missing path, a directory or a zero-length file are all reported as file not found
		// before the scanner is asked.
		final File file = new File(tempFilePath);
		if(!file.exists() || !file.isFile() || file.length() == 0){
			this.notifyRegisterFileToSystem(requestId, false, StringResource.getInstance().getText("Glape_Error_File_Not_Found"));
			return;
		}


		// MediaScannerConnectionでファイルをシステムに登録する。
		MediaScannerConnection.scanFile(
				this.activity,
				new String[]{tempFilePath},
				new String[]{mimeType},
				new OnScanCompletedListener()
				{
					// Called by the scanner once the path has been processed; a non-null URI means
					// the file was indexed, and its string is sent as the message.
					@Override
					public void onScanCompleted(String path, Uri uri)
					{
						// [?] ライブラリに登録された。
						if(uri != null)
						{
							MediaManagerAdapter.this.notifyRegisterFileToSystem(requestId, true, uri.toString());
						}
						// [?] ライブラリの追加に失敗した。
						else
						{
							MediaManagerAdapter.this.notifyRegisterFileToSystem(requestId, false, "This file cannot be registered to the system.");
						}
					}
				}
		);
	}

	// 指定されたファイルを端末のギャラリーに登録する。
	public void saveFileToLibrary(final int requestId, final String filePath, final String mimeType)
	{
		// Only filePath is required here; a null or empty mimeType is filled in later from the
		// extension.
		if(filePath == null || filePath.length() <= 0){
			DebugLog.logError("MediaManagerAdapter", "saveFileToLibrary: Parameter filePath is null or empty.");
			this.notifySaveFileToLibrary(requestId, 4, StringResource.getInstance().getText("Glape_Error_General_Invalid_Parameter"));

			return;
		}

		// Both are needed below: the callback chooses where the file goes, and the activity drives
		// the permission check and the scan.
		if(this.callback == null || this.activity == null) {
			DebugLog.logError("MediaManagerAdapter", "saveFileToLibrary: callback/activity is/are not set.");
			this.notifySaveFileToLibrary(requestId, 4, StringResource.getInstance().getText("Glape_Error_General_Invalid_State"));

			return;
		}

		final File file = new File(filePath);
		if(!file.exists() || !file.isFile() || file.length() == 0){
			this.notifySaveFileToLibrary(requestId, 4, StringResource.getInstance().getText("Glape_Error_File_Not_Found"));
			return;
		}

		// permission チェック
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this.activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// This check runs only below API 29, where the file is copied to a path, so a missing
			// grant returns error 2 before anything is written.
			this.notifySaveFileToLibrary(requestId, 2, "The user denied the access for the Gallery.");
			return;
		}

		// SDカードの書き込み可否をチェック
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			// Error 1 is sent on every API level when external storage is not mounted, before any
			// file name is worked out.
			this.notifySaveFileToLibrary(requestId, 1, "The external storage is not writable.");
			return;
		}

		// 保存するファイル名を取得し、ファイル名と拡張子に分割して取り出す。
		String name = file.getName();
		// Splits at the last dot only when it is past the first character: 'art.tar.png' gives
		// base 'art.tar' and extension 'png', while '.nomedia' and 'noext' keep the whole name as
		// base with an empty extension.
		String baseName = name;
		String extension = "";
		int fileNameIndex = name.lastIndexOf('.');
		if(fileNameIndex > 0){
			baseName = name.substring(0, fileNameIndex);
			extension = name.substring(fileNameIndex + 1);
		}

		String savingMimeType = mimeType;
		if(savingMimeType == null || savingMimeType.isEmpty()){
			// MimeTypeMap returns null for an extension it does not know; the MediaStore branch
			// then omits the MIME column, and the legacy branch passes null to the scanner.
			savingMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		}

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// 登録情報の準備
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
			if(savingMimeType != null){
				values.put(MediaStore.MediaColumns.MIME_TYPE, savingMimeType);
			} else {
				DebugLog.logWarning("MediaManagerAdapter", "Failed to get MIME type.");
			}
			// IS_PENDING 1 keeps the new entry hidden from other apps while it is written; both
			// the copy-failure path and the success path set it back to 0.
			values.put(MediaStore.MediaColumns.IS_PENDING, 1);

			// ファイルの登録
			ContentResolver resolver = IbisPaintApplication.getApplication().getApplicationContext().getContentResolver();
			Uri imageUri;
			try{
				// The callback picks the target collection from base name, extension and type; a
				// null result counts as a copy failure, and an IllegalArgumentException from it or
				// from insert becomes error 4 carrying the exception text.
				Uri collectionUri = this.callback.getGallerySaveFileCollectionUri(baseName, extension, savingMimeType);
				if(collectionUri == null){
					this.notifySaveFileToLibrary(requestId, 4, StringResource.getInstance().getText("Glape_Error_File_Copy"));
					return;
				} else {
					imageUri = resolver.insert(collectionUri, values);// インサート
				}
			} catch(IllegalArgumentException exception){
				this.notifySaveFileToLibrary(requestId, 4, ErrorMessages.buildMessage(StringResource.getInstance().getText("Glape_Error_File_Copy"), exception));
				return;
			}
			// insert can return null instead of throwing, so this check is still needed before a
			// descriptor is opened.
			if (imageUri == null) {
				this.notifySaveFileToLibrary(requestId, 4, StringResource.getInstance().getText("Glape_Error_File_Copy"));
				return;
			}
			BufferedInputStream in = null;
			BufferedOutputStream out = null;
			try {
				// The new media entry is opened for writing through a file descriptor, and the
				// source at filePath is streamed into it with FileUtil.copyStream.
				try (ParcelFileDescriptor parcelFileDescriptor = resolver.openFileDescriptor(imageUri, "w")) {
					in = new BufferedInputStream(new FileInputStream(filePath));
					out = new BufferedOutputStream(new FileOutputStream(parcelFileDescriptor.getFileDescriptor()));
					FileUtil.copyStream(in, out);
				}
			} catch(IOException exception){
				// コピーに失敗した場合は保留状態を解除してエラーを通知する。
				values.clear();
				// On a failed copy the pending flag is still cleared; a failure of that update is
				// only logged, so the error 4 report below is still sent.
				values.put(MediaStore.MediaColumns.IS_PENDING, 0);
				try{
					resolver.update(imageUri, values, null, null);
				} catch(Exception updateException) {
					DebugLog.logWarningThrowable("MediaManagerAdapter", "saveToGallery; ContentResolver.update() failed.", updateException);
				}// catch

				this.notifySaveFileToLibrary(requestId, 4, ErrorMessages.buildMessage(StringResource.getInstance().getText("Glape_Error_File_Copy"), exception));
				return;
			} finally {
				// Each stream is closed in its own try, so a failure closing one is logged and
				// does not skip closing the other.
				if(in != null){
					try{
						in.close();
					} catch(IOException exception){
						DebugLog.logWarningThrowable("MediaManagerAdapter", "saveFileToLibrary: close() failed.", exception);
					}
				}
				if(out != null){
					try{
						out.close();
					} catch(IOException exception){
						DebugLog.logWarningThrowable("MediaManagerAdapter", "saveFileToLibrary; close() failed.", exception);
					}
				}
			}// try-finally

			// 保存完了。
			values.clear();
			// Clearing IS_PENDING publishes the finished entry; if this update throws, the save is
			// still reported with error 0.
			values.put(MediaStore.MediaColumns.IS_PENDING, 0);
			try{
				resolver.update(imageUri, values, null, null);
			} catch(Exception exception) {
				DebugLog.logWarningThrowable("MediaManagerAdapter", "saveToGallery; ContentResolver.update() failed.", exception);
			}
			this.notifySaveFileToLibrary(requestId, 0, null);
		} else {
			// Below API 29 the callback returns a full filesystem path instead of a collection
			// URI; null is reported as error 4.
			String savingFilePath = this.callback.getGallerySaveFilePath(baseName, extension, savingMimeType);
			if(savingFilePath == null){
				// 想定外のエラー。
				DebugLog.logError("MediaManagerAdapter", "saveFileToLibrary: Can't decide the movie file name.");
				this.notifySaveFileToLibrary(requestId, 4, "Could not decide a name of the movie file.");
				return;
			}
			DebugLog.logDebug("MediaManagerAdapter", "saveFileToLibrary: Save movie file path: " + savingFilePath);

			// 動画を保存するディレクトリがあればそのまま、なければ新規作成。
			boolean ok = true;
			// Missing parent directories are created first; if mkdirs fails, nothing is copied and
			// error 4 is sent.
			File videoDirectory = new File(savingFilePath).getParentFile();
			if(!videoDirectory.exists()) {
				if (!videoDirectory.mkdirs()) {
					// 動画を保存するディレクトリの作成に失敗。→動画ライブラリに保存できない。
					// callerに戻す。
					this.notifySaveFileToLibrary(requestId, 4, StringResource.getInstance().getText("Glape_Error_File_Create_Directory"));
					return;
				}
			}
			// A failed copy reports error 4 and skips the scan, so no gallery entry is created.
			ok = FileUtil.copyFile(filePath, savingFilePath, false);
			if(!ok){
				this.notifySaveFileToLibrary(requestId, 4, StringResource.getInstance().getText("Glape_Error_File_Copy"));
				return;
			}
			// The copied file is scanned so the gallery lists it; the result arrives later in the
			// listener, so this method returns before error 0 or 3 is sent.
			MediaScannerConnection.scanFile(
					this.activity,
					new String[]{savingFilePath},
					new String[]{savingMimeType},
					new OnScanCompletedListener()
					{
						@Override
						public void onScanCompleted(String path, Uri uri)
						{
							if(uri != null)
							{
								MediaManagerAdapter.this.notifySaveFileToLibrary(requestId, 0, null);
							} else
							{
								MediaManagerAdapter.this.notifySaveFileToLibrary(requestId, 3, "The movie file cannot be registered in the Gallery.");
							}
						}
					}
			);
		}
	}// saveFileToLibrary()


	// 各種例外送出されないメソッド。
	////////////////////////////////////////////////////////////////////////////////////////////////

	// 終了する。
	public void terminate(){
		// Only a non-zero address is destroyed, and the finally resets it to 0 even when
		// destruction throws, so a second terminate makes no native call and later notifications
		// are dropped.
		if(this.nativeInstanceAddress != 0){
			// ネイティブインスタンスの破棄
			try {
				this.destroyInstanceNative(this.nativeInstanceAddress);
			} catch (NativeException exception) {
				this.catchNativeException(exception);
			} finally {
				this.nativeInstanceAddress = 0;
			}
		}
		// Cleared after destruction, so a NativeException from destroyInstanceNative can still
		// reach the callback.
		this.callback = null;
		this.activity = null;
	}


	// Native系メソッド
	////////////////////////////////////////////////////////////////////////////////////////////////

	// インスタンス作成
	private native long createInstanceNative()
			throws NativeException;

	// インスタンス破棄
	private native void destroyInstanceNative(long nativeInstanceAddress)
			throws NativeException;

	// C++側に処理結果を通知する。
	private native void onRegisterFileToSystemNative(long nativeInstanceAddress, int requestId, boolean success, String message)
			throws NativeException;
	private native void onSaveFileToLibraryNative(long nativeInstanceAddress, int requestId, int error, String message)
			throws NativeException;


	// static初期化
	////////////////////////////////////////////////////////////////////////////////////////////////

	// Native側のライブラリをロードする。
	static
	{
		// Runs once when the class is initialized, before any native method here can be called.
		NativeLoader.loadLibrary();
	}


	// getter/setterメソッド
	////////////////////////////////////////////////////////////////////////////////////////////////

	public long getInstanceAddress(){ return(this.nativeInstanceAddress); }

	/**
	 * Must be given a live activity before registerFileToSystem or saveFileToLibrary; terminate
	 * sets it back to null.
	 */
	public void setActivity(Activity activity){ this.activity = activity; }


	// 内部インタフェース
	////////////////////////////////////////////////////////////////////////////////////////////////

	public interface Callback
	{
		/**
		 * Receives each NativeException caught by the adapter, after it has been logged.
		 */
		public void catchNativeException(NativeException exception);

		public void runOnUIThread(Runnable task);

		// Android版用
		public Uri getGallerySaveFileCollectionUri(String baseName, String extension, String mimeType);
		/**
		 * Below API 29 this supplies the destination path, while getGallerySaveFileCollectionUri
		 * serves API 29 and later; a null from either fails the save with error 4.
		 */
		public String getGallerySaveFilePath(String baseName, String extension, String mimeType);
	}// Callback

}// MediaManagerAdapter
