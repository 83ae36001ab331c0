package jp.ne.cytemex.ibispaintx.app.provider;

import android.content.ClipDescription;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import sharing.ShareContentType;

import app.diagnostics.DebugLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

import jp.ne.cytemex.ibispaintx.app.IbisPaintApplication;
import jp.ne.cytemex.ibispaintx.app.jni.NativeException;
import jp.ne.cytemex.ibispaintx.app.share.ShareTool;
import jp.ne.cytemex.ibispaintx.app.util.ApplicationUtil;
import jp.ne.cytemex.ibispaintx.app.util.FileUtil;
import jp.ne.cytemex.ibispaintx.app.util.StringUtil;

public class IbisPaintContentProvider extends ContentProvider
{
	private static final String TAG = "IbisPaintContentProvider";

	/**
	 * Default columns for Ipv requests that pass no projection; query fills each name it
	 * recognises and drops the rest.
	 */
	private static final String[] BASE_PROJECTION =
	{
		OpenableColumns.DISPLAY_NAME,
		OpenableColumns.SIZE,
		MediaStore.MediaColumns.DATA,
		MediaStore.MediaColumns.MIME_TYPE,
		MediaStore.MediaColumns.TITLE,
		MediaStore.Files.FileColumns.MEDIA_TYPE
	};
	/**
	 * PSD and Ipcfg defaults are the very same array object as BASE_PROJECTION, so editing its
	 * contents changes the defaults for all three types.
	 */
	private static final String[] PSD_PROJECTION      = BASE_PROJECTION;
	private static final String[] IPCFG_PROJECTION    = PSD_PROJECTION;
	/**
	 * Image defaults add WIDTH, HEIGHT and ORIENTATION, which query fills only for Png and Jpeg
	 * requests.
	 */
	private static final String[] IMAGE_PROJECTION =
	{
		OpenableColumns.DISPLAY_NAME,
		OpenableColumns.SIZE,
		MediaStore.MediaColumns.DATA,
		MediaStore.MediaColumns.HEIGHT,
		MediaStore.MediaColumns.MIME_TYPE,
		MediaStore.MediaColumns.TITLE,
		MediaStore.MediaColumns.WIDTH,
		MediaStore.Files.FileColumns.MEDIA_TYPE,
		MediaStore.MediaColumns.ORIENTATION
	};
	/**
	 * Holds the same column names as BASE_PROJECTION, but as a separate array, so changing one
	 * leaves the other alone.
	 */
	private static final String[] VIDEO_PROJECTION =
	{
		OpenableColumns.DISPLAY_NAME,
		OpenableColumns.SIZE,
		MediaStore.MediaColumns.DATA,
		MediaStore.MediaColumns.MIME_TYPE,
		MediaStore.MediaColumns.TITLE,
		MediaStore.Files.FileColumns.MEDIA_TYPE
	};

	public static Uri getContentUri()
	{
		return Uri.parse(StringUtil.encodeContentUri(ContentResolver.SCHEME_CONTENT + "://" + getAuthority() + "/"));
	}

	/**
	 * Returns null for a null or empty art name, a null type or Unknown. Otherwise the path is the
	 * enum name followed by the art name plus that type's extension, which is the shape the
	 * constructor's patterns and parseContentUri accept. For example, "cat" with Png gives the
	 * path /Png/cat followed by Png.getExtension().
	 */
	public static Uri buildContentUri(String artName, ShareContentType contentType)
	{
		if (artName == null || artName.length() <= 0 || contentType == null || contentType == ShareContentType.Unknown)
			return null;
		return Uri.parse(StringUtil.encodeContentUri(ContentResolver.SCHEME_CONTENT + "://" + getAuthority() + "/" + contentType.name() + "/" + artName + contentType.getExtension()));
	}
	/**
	 * Picks one of four authority strings from the platform type and the free-version flag. The
	 * constructor's matcher, both URI builders and isArtworkUri all call it, so URIs built under
	 * one setting are not recognised under another.
	 */
	public static String getAuthority()
	{
		// Platform type 3 uses the HMS authorities
		if (ApplicationUtil.getPlatformType() == 3)
		{
			if (ApplicationUtil.isFreeVersion())
				return "jp.ne.cytemex.ibispaintx.app.hms.provider.Artwork";
			else
				return "jp.ne.cytemex.ibispaint.app.hms.provider.Artwork";
		}
		else
		{
			if (ApplicationUtil.isFreeVersion())
				return "jp.ne.cytemex.ibispaintx.app.provider.Artwork";
			else
				return "jp.ne.cytemex.ibispaint.app.provider.Artwork";
		}
	}

	/**
	 * Resolves a request to one on-disk path. It returns null when the art tool is absent, when
	 * ShareTool throws NativeException, or when neither candidate is a non-empty regular file.
	 */
	private String getProvideFilePath(ContentRequest contentRequest)
	{
		if (contentRequest == null)
			return null;

		String internalFilePath = null;
		String externalFilePath = null;
		try
		{
			// Returns early, before any ShareTool lookup, when the application has no art tool.
			if (IbisPaintApplication.getApplication().getGlapeApplication().getArtTool() == null)
			{
				DebugLog.logError(TAG, "getProvideFilePath: Failed to ArtTool class.");
				return null;
			}

			// A type with no case here, such as Unknown, leaves both paths null, so the method
			// ends by returning null.
			switch(contentRequest.contentType)
			{
			case Ipv:
				internalFilePath = ShareTool.getShareIpvFilePath(contentRequest.artName, 0);
				externalFilePath = ShareTool.getShareIpvFilePath(contentRequest.artName, 1);
				break;

			case Png:
				internalFilePath = ShareTool.getSharePngImageFilePath(contentRequest.artName, 0);
				externalFilePath = ShareTool.getSharePngImageFilePath(contentRequest.artName, 1);
				break;

			case Jpeg:
				internalFilePath = ShareTool.getShareJpegImageFilePath(contentRequest.artName, 0);
				externalFilePath = ShareTool.getShareJpegImageFilePath(contentRequest.artName, 1);
				break;

			case Mp4:
				internalFilePath = ShareTool.getShareMovieFilePath(contentRequest.artName, 0);
				externalFilePath = ShareTool.getShareMovieFilePath(contentRequest.artName, 1);
				break;

			case Psd:
				internalFilePath = ShareTool.getSharePsdFilePath(contentRequest.artName, 0);
				externalFilePath = ShareTool.getSharePsdFilePath(contentRequest.artName, 1);
				break;

			case Ipcfg:
				internalFilePath = ShareTool.getSettingsFilePath(contentRequest.artName, 0);
				externalFilePath = ShareTool.getSettingsFilePath(contentRequest.artName, 1);
				break;
			}
		}
		catch (NativeException ex)
		{
			DebugLog.logErrorThrowable(TAG, "getProvideFilePath: Failed to get the share file path.", ex);
			return null;
		}

		File internalFile = null;
		if(internalFilePath != null && internalFilePath.length() > 0)
			internalFile = new File(internalFilePath);

		File externalFile = null;
		if(externalFilePath != null && externalFilePath.length() > 0)
			externalFile = new File(externalFilePath);

		boolean isInternalFileExist = false;
		boolean isExternalFileExist = false;

		// A candidate counts only if it exists, is a regular file and holds at least one byte; an
		// empty file is treated as absent.
		if(internalFile != null && internalFile.exists() && internalFile.isFile() && internalFile.length() > 0)
			isInternalFileExist = true;

		if(externalFile != null && externalFile.exists() && externalFile.isFile() && externalFile.length() > 0)
			isExternalFileExist = true;

		DebugLog.logDebug(TAG, "getProvideFilePath:");
		DebugLog.logDebug(TAG, "    internalFilePath=" + internalFilePath);
		DebugLog.logDebug(TAG, "    externalFilePath=" + externalFilePath);
		DebugLog.logDebug(TAG, "    isInternalFileExist=" + isInternalFileExist);
		DebugLog.logDebug(TAG, "    isExternalFileExist=" + isExternalFileExist);

		// If only one candidate exists, that one is returned. If both exist, the one with the
		// later lastModified wins.
		if(isInternalFileExist == false && isExternalFileExist == false)
			return null;
		else if(isInternalFileExist == true && isExternalFileExist == false)
			return internalFilePath;
		else if(isInternalFileExist == false)
			return externalFilePath;
		else
		{
			long internalLastModified = internalFile.lastModified();
			long externalLastModified = externalFile.lastModified();
			DebugLog.logDebug(TAG, "    internalLastModified=" + internalLastModified);
			DebugLog.logDebug(TAG, "    externalLastModified=" + externalLastModified);
			// Ties go to the external file. With both timestamps at 5000, the strict > test fails
			// and externalFilePath is returned.
			if(internalLastModified > externalLastModified)
				return internalFilePath;
			else
				return externalFilePath;
		}
	}

	/**
	 * True only for content-scheme URIs whose authority equals the current getAuthority(); the
	 * path and the file itself are not checked.
	 */
	public static boolean isArtworkUri(Uri uri)
	{
		if (uri == null)
			return false;
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) == false)
			return false;
		return (getAuthority().equals(uri.getAuthority()));
	}

	/**
	 * Turns a URI into a ContentRequest or throws IllegalArgumentException, and never returns
	 * null. The match code chosen by the constructor's patterns decides the type. The last segment
	 * must end with that type's extension, and the name left after stripping the extension must be
	 * non-empty and pass FileUtil's file-name check.
	 */
	private ContentRequest parseContentUri(Uri uri) throws IllegalArgumentException
	{
		if (uri == null)
			throw new IllegalArgumentException("Content URI cannot be a null.");

		ShareContentType contentType;
		switch (this.uriMatcher.match(uri))
		{
			case 1:
				contentType = ShareContentType.Ipv;
				break;
			case 2:
				contentType = ShareContentType.Png;
				break;
			case 3:
				contentType = ShareContentType.Jpeg;
				break;
			case 4:
				contentType = ShareContentType.Mp4;
				break;
			case 5:
				contentType = ShareContentType.Psd;
				break;
			case 6:
				contentType = ShareContentType.Ipcfg;
				break;
			default:
				throw new IllegalArgumentException("Content URI is invalid: " + uri.toString());
		}

		String lastSegment = uri.getLastPathSegment();
		if (lastSegment == null || lastSegment.length() <= 0)
			throw new IllegalArgumentException("Content URI is invalid: " + uri.toString());

		// The segment is lower-cased with Locale.ENGLISH before the suffix test, so the comparison
		// does not depend on the device locale.
		if (lastSegment.toLowerCase(Locale.ENGLISH).endsWith(contentType.getExtension()) == false)
			throw new IllegalArgumentException("Content URI is invalid: " + uri.toString());

		// The stripped name is what ShareTool later receives to build file paths, which is why it
		// must pass FileUtil.isInvalidStringAsFileName first.
		String artName = ApplicationUtil.getNonExtensionName(lastSegment);
		if (artName == null || artName.length() <= 0 || FileUtil.isInvalidStringAsFileName(artName))
			throw new IllegalArgumentException("Content URI is invalid: " + uri.toString());

		ContentRequest contentRequest = new ContentRequest();
		contentRequest.contentType = contentType;
		contentRequest.artName = artName;

		return contentRequest;
	}

	/**
	 * A NativeException while getting either directory path aborts before anything is deleted.
	 * Otherwise the internal directory is cleared first, then the external one.
	 */
	public static void removeShareFiles()
	{
		String internalShareDirectoryPath = null;
		String externalShareDirectoryPath = null;
		try
		{
			internalShareDirectoryPath = ShareTool.getShareFileDirectoryPath(0);
			externalShareDirectoryPath = ShareTool.getShareFileDirectoryPath(1);
		}
		catch (NativeException ex)
		{
			DebugLog.logErrorThrowable(TAG, "removeShareFiles: Failed to get the share directory path.", ex);
			return;
		}

		DebugLog.logDebug(TAG, "removeShareFiles: internalShareDirectoryPath=" + internalShareDirectoryPath);
		removeFilesInDirectory(internalShareDirectoryPath);

		DebugLog.logDebug(TAG, "removeShareFiles: externalShareDirectoryPath=" + externalShareDirectoryPath);
		removeFilesInDirectory(externalShareDirectoryPath);
	}

	/**
	 * Deletes only top-level regular files whose lower-cased extension maps to a known
	 * ShareContentType. Subdirectories, names without a usable extension and Unknown types are
	 * kept. A failed delete is logged and the loop moves on to the next file.
	 */
	private static void removeFilesInDirectory(String shareDirectoryPath)
	{
		if (shareDirectoryPath == null || shareDirectoryPath.length() <= 0)
		{
			DebugLog.logWarning(TAG, "removeShareFiles: Failed to get a path of the share directory.");
			return;
		}
		File shareDirectory = new File(shareDirectoryPath);
		if (shareDirectory.exists() == false || shareDirectory.isDirectory() == false)
		{
			DebugLog.logDebug(TAG, "removeShareFiles: The share directory doesn't exist.");
			return;
		}

		File[] files = shareDirectory.listFiles();
		if (files == null || files.length <= 0)
		{
			DebugLog.logDebug(TAG, "removeShareFiles: There are no files in the share directory.");
			return;
		}

		for (File file : files)
		{
			if (file.isFile() == false)
				continue;
			String fileName = file.getName();
			if (fileName.length() < 1)
			{
				DebugLog.logDebug(TAG, "removeShareFiles: File[" + fileName + "] is not a normal file.");
				continue;
			}
			int extensionIndex = fileName.lastIndexOf('.');
			// Skips names with no dot, a dot only at index 0 (such as ".nomedia") or a trailing
			// dot (such as "a."). For "a.b.png", lastIndexOf finds the last dot, so the extension
			// is ".png".
			if (extensionIndex <= 0 || extensionIndex == fileName.length() - 1)
			{
				DebugLog.logDebug(TAG, "removeShareFiles: File[" + fileName + "] is not a normal file.");
				continue;
			}
			// The extension keeps its dot, so "art.v2.PNG" gives ".png". The name() call on the
			// next line relies on fromExtension returning Unknown rather than null.
			String         extension    = fileName.substring(extensionIndex).toLowerCase(Locale.ENGLISH);
			ShareContentType shareContentType = ShareContentType.fromExtension(extension);
			DebugLog.logDebug(TAG, "removeShareFiles: ShareContentType of file[" + fileName + "]: " + shareContentType.name());
			if (shareContentType != ShareContentType.Unknown)
			{
				if (file.delete() == false)
					DebugLog.logWarning(TAG, "removeShareFiles: Failed to remove a share file: " + fileName);
			}
		}
	}

	/**
	 * The provider is read-only: delete, insert and update all throw
	 * UnsupportedOperationException.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException("This provider doesn't support this method.");
	}

	/**
	 * Offers the single MIME type of the requested type when it matches the caller's filter, with
	 * wildcards handled by ClipDescription.compareMimeTypes, and returns null otherwise. The
	 * file's existence is not checked.
	 */
	@Override
	public String[] getStreamTypes(Uri uri, String mimeTypeFilter)
	{
		DebugLog.logDebug(TAG, "getStreamTypes: uri=" + uri.toString() + ", mimeTypeFilter=" + mimeTypeFilter);

		ContentRequest contentRequest = parseContentUri(uri);
		if (contentRequest == null)
			throw new IllegalArgumentException("Content URI is invalid: " + uri.toString());

		DebugLog.logDebug(TAG, "getStreamTypes: contentType=" + contentRequest.contentType.name() + ", artName=" + contentRequest.artName);

		if (ClipDescription.compareMimeTypes(contentRequest.contentType.getMimeType(), mimeTypeFilter))
			return new String[] { contentRequest.contentType.getMimeType() };

		return null;
	}

	/**
	 * Answers from the URI alone, without looking for the file. A malformed URI throws
	 * IllegalArgumentException from parseContentUri.
	 */
	@Override
	public String getType(Uri uri)
	{
		ContentRequest contentRequest = parseContentUri(uri);
		DebugLog.logDebug(TAG, "getType: uri=" + uri.toString());
		if (contentRequest == null)
			throw new IllegalArgumentException("Content URI is invalid: " + uri.toString());

		DebugLog.logDebug(TAG, "getType: contentType=" + contentRequest.contentType.name() + ", artName=" + contentRequest.artName);

		return contentRequest.contentType.getMimeType();
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		throw new UnsupportedOperationException("This provider doesn't support this method.");
	}

	/**
	 * Nothing to set up here: the matcher is filled in the constructor, and file paths are looked
	 * up on each request.
	 */
	@Override
	public boolean onCreate()
	{
		return true;
	}

	/**
	 * Opens the chosen file read-only whatever mode is asked for. A URI that fails parsing throws
	 * IllegalArgumentException, while a missing or empty file throws FileNotFoundException.
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		DebugLog.logDebug(TAG, "openFile: uri=" + uri.toString() + ", mode=" + mode);

		ContentRequest contentRequest = parseContentUri(uri);
		if (contentRequest == null)
			throw new IllegalArgumentException("Content URI is invalid: " + uri.toString());

		DebugLog.logDebug(TAG, "openFile: contentType=" + contentRequest.contentType.name() + ", artName=" + contentRequest.artName);

		String filePath = getProvideFilePath(contentRequest);
		DebugLog.logDebug(TAG, "openFile: filePath=" + filePath);
		if (filePath == null || filePath.length() <= 0)
			throw new FileNotFoundException("This content file doesn't exist: " + uri.toString());
		File file = new File(filePath);
		if (file.exists() == false || file.isFile() == false || file.length() <= 0)
			throw new FileNotFoundException("This content file doesn't exist: " + uri.toString());

		ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		return pfd;
	}

	/**
	 * Builds a one-row cursor that describes the file behind the URI. Unlike openFile, a missing
	 * file is reported as IllegalArgumentException. Requested columns keep their order, and any it
	 * cannot fill are dropped, so the cursor can have fewer columns than the projection.
	 * selection, selectionArgs and sortOrder only appear in debug logs.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		ContentRequest contentRequest = parseContentUri(uri);

		if (ApplicationUtil.isDebug())
		{
			DebugLog.logDebug(TAG, "query:");
			DebugLog.logDebug(TAG, "    uri=" + uri.toString());

			if (projection != null)
			{
				StringBuilder builder = new StringBuilder();
				for (String value : projection)
				{
					builder.append(value);
					builder.append(',');
				}
				DebugLog.logDebug(TAG, "    projection=[" + builder.toString().trim() + "]");
			}
			else
				DebugLog.logDebug(TAG, "    projection=null");

			DebugLog.logDebug(TAG, "    selection=" + selection);

			if (selectionArgs != null)
			{
				StringBuilder builder = new StringBuilder();
				for (String value : selectionArgs)
				{
					builder.append(value);
					builder.append(',');
				}
				DebugLog.logDebug(TAG, "    selectionArgs=[" + builder.toString().trim() + "]");
			}
			else
				DebugLog.logDebug(TAG, "    selectionArgs=null");

			DebugLog.logDebug(TAG, "    sortOrder=" + sortOrder);
		}

		if (contentRequest == null)
			throw new IllegalArgumentException("Content URI is invalid: " + uri.toString());

		DebugLog.logDebug(TAG, "query: contentType=" + contentRequest.contentType.name() + ", artName=" + contentRequest.artName);

		String filePath = getProvideFilePath(contentRequest);
		DebugLog.logDebug(TAG, "query: filePath=" + filePath);
		if (filePath == null || filePath.length() <= 0)
			throw new IllegalArgumentException("This content file doesn't exist: " + uri.toString());

		File file = new File(filePath);
		if (file.exists() == false || file.isFile() == false || file.length() <= 0)
			throw new IllegalArgumentException("This content file doesn't exist: " + uri.toString());

		final boolean isImage = contentRequest.contentType == ShareContentType.Png || contentRequest.contentType == ShareContentType.Jpeg;

		int     imageWidth  = 0;
		int     imageHeight = 0;
		if (isImage)
		{
			try
			{
				// inJustDecodeBounds reads only the image header, so no pixel buffer is allocated.
				// A file BitmapFactory cannot decode leaves outWidth and outHeight at -1, and
				// those values are reported as is.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(filePath, options);
				imageWidth  = options.outWidth;
				imageHeight = options.outHeight;
				DebugLog.logDebug(TAG, "query: image width=" + imageWidth + ", height=" + imageHeight);
			}
			catch (OutOfMemoryError ex)
			{
				// After an OutOfMemoryError the width and height stay 0, and the query continues.
				DebugLog.logErrorThrowable(TAG, "query: Out of memory error occurred while loading an image.", ex);
			}
		}

		// Default columns follow the content type, with Png and Jpeg sharing IMAGE_PROJECTION; a
		// caller-supplied projection is used as given.
		if (projection == null)
		{
			switch (contentRequest.contentType)
			{
			case Ipv:
				projection = BASE_PROJECTION;
				break;

			case Png:
			case Jpeg:
				projection = IMAGE_PROJECTION;
				break;

			case Mp4:
				projection = VIDEO_PROJECTION;
				break;

			case Psd:
				projection = PSD_PROJECTION;
				break;

			case Ipcfg:
				projection = IPCFG_PROJECTION;
				break;

			default:
				throw new IllegalArgumentException("Content URI is invalid: " + uri.toString());
			}
		}

		// The working arrays are sized for the worst case. Each filled column reaches the
		// sizeCount increment, and each skipped one uses continue to jump past it. A projection of
		// DISPLAY_NAME, "foo", SIZE ends with sizeCount 2 and those two known columns.
		String[] cols1   = new String[projection.length];
		Object[] values1 = new Object[projection.length];

		int sizeCount = 0;
		for (String columnName : projection)
		{
			if (OpenableColumns.DISPLAY_NAME.equals(columnName))
			{
				cols1[sizeCount]   = OpenableColumns.DISPLAY_NAME;
				values1[sizeCount] = file.getName();
			}
			else if (OpenableColumns.SIZE.equals(columnName))
			{
				cols1[sizeCount]   = OpenableColumns.SIZE;
				values1[sizeCount] = file.length();
			}
			else if (MediaStore.MediaColumns.DATA.equals(columnName))
			{
				// If the external share directory path cannot be obtained, the whole query fails
				// with IllegalStateException, even when the file is internal.
				String externalShareDirectoryPath;
				try
				{
					externalShareDirectoryPath = ShareTool.getShareFileDirectoryPath(1);
				}
				catch (NativeException ex)
				{
					DebugLog.logErrorThrowable(TAG, "query: Failed to get the external share directory path.", ex);
					throw new IllegalStateException("Failed to get the external share directory path.", ex);
				}
				String path = file.getAbsolutePath();
				if (externalShareDirectoryPath != null && externalShareDirectoryPath.length() > 0 && path.startsWith(externalShareDirectoryPath))
				{
					cols1[sizeCount]   = MediaStore.MediaColumns.DATA;
					values1[sizeCount] = path;
				}
				else
				{
					// The path is exposed only for files in the external share directory.
					continue;
				}
			}
			else if (MediaStore.MediaColumns.HEIGHT.equals(columnName) && isImage)
			{
				cols1[sizeCount]   = MediaStore.MediaColumns.HEIGHT;
				values1[sizeCount] = imageHeight;
			}
			else if (MediaStore.MediaColumns.MIME_TYPE.equals(columnName))
			{
				cols1[sizeCount]   = MediaStore.MediaColumns.MIME_TYPE;
				values1[sizeCount] = contentRequest.contentType.getMimeType();
			}
			else if (MediaStore.MediaColumns.TITLE.equals(columnName))
			{
				cols1[sizeCount]   = MediaStore.MediaColumns.TITLE;
				values1[sizeCount] = file.getName();
			}
			else if (MediaStore.MediaColumns.WIDTH.equals(columnName) && isImage)
			{
				cols1[sizeCount]   = MediaStore.MediaColumns.WIDTH;
				values1[sizeCount] = imageWidth;
			}
			else if (MediaStore.Files.FileColumns.MEDIA_TYPE.equals(columnName))
			{
				// Png and Jpeg map to image and Mp4 to video; Ipv, Psd, Ipcfg and any other type
				// map to none.
				cols1[sizeCount] = MediaStore.Files.FileColumns.MEDIA_TYPE;
				int mediaType;
				switch (contentRequest.contentType)
				{
				case Png:
				case Jpeg:
					mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
					break;

				case Mp4:
					mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
					break;

				default:
					mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
					break;
				}
				values1[sizeCount] = mediaType;
			}
			else if (MediaStore.MediaColumns.ORIENTATION.equals(columnName) && isImage)
			{
				cols1[sizeCount]   = MediaStore.MediaColumns.ORIENTATION;
				// Orientation is reported as 0 for every image; no rotation data is read from the
				// file.
				values1[sizeCount] = 0;
			}
			else
			{
				// Unsupported columns are left out of the cursor
				continue;
			}
			sizeCount++;
		}
		// Copies only the filled prefix, so column names and row values line up one to one.
		String[] cols   = new String[sizeCount];
		Object[] values = new Object[sizeCount];

		System.arraycopy(cols1, 0, cols, 0, sizeCount);
		System.arraycopy(values1, 0, values, 0, sizeCount);

		if (ApplicationUtil.isDebug())
		{
			DebugLog.logDebug(TAG, "query: cols & values: ");
			for (int i = 0; i < sizeCount; ++i)
				DebugLog.logDebug(TAG, "    column=" + cols[i] + ", value=" + values[i]);
		}

		// The capacity hint is one, matching the single row added below.
		MatrixCursor matrixcursor = new MatrixCursor(cols, 1);
		matrixcursor.addRow(values);

		return matrixcursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException("This provider doesn't support this method.");
	}

	/**
	 * Filled once in the constructor. Codes 1 to 6 are what parseContentUri's switch maps back to
	 * content types, so the two lists must change together.
	 */
	UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	public IbisPaintContentProvider()
	{
		String authority = getAuthority();
		DebugLog.logDebug(TAG, "Constructor: authority: " + authority);
		uriMatcher.addURI(authority, ShareContentType.Ipv.name() + "/*", 1);
		uriMatcher.addURI(authority, ShareContentType.Png.name() + "/*", 2);
		uriMatcher.addURI(authority, ShareContentType.Jpeg.name() + "/*", 3);
		uriMatcher.addURI(authority, ShareContentType.Mp4.name() + "/*", 4);
		uriMatcher.addURI(authority, ShareContentType.Psd.name() + "/*", 5);
		uriMatcher.addURI(authority, ShareContentType.Ipcfg.name() + "/*", 6);
	}

	/**
	 * Result of parseContentUri: the type chosen from the URI and the art name without its
	 * extension. A new instance starts as Unknown with a null name.
	 */
	private class ContentRequest
	{
		public ShareContentType contentType;
		public String        artName;

		public ContentRequest()
		{
			contentType = ShareContentType.Unknown;
		}
	}
}
