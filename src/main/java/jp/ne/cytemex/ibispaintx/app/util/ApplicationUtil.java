package jp.ne.cytemex.ibispaintx.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import jp.ne.cytemex.ibispaint.app.R;
import jp.ne.cytemex.ibispaintx.app.IbisPaintApplication;
import jp.ne.cytemex.ibispaintx.app.jni.StringResource;
import jp.ne.cytemex.ibispaintx.app.market.MarketType;

/**
 * Application-wide facts and helpers: edition, market, app server, storage, names and activity
 * lifecycle bookkeeping.
 */
public final class ApplicationUtil
{
	/** The package of the free edition (the manifest's package). */
	private static final String FREE_VERSION_PACKAGE_NAME = "jp.ne.cytemex.ibispaintx.app";

	/** The app server; the system property "app.serviceUrl" points runs and tests elsewhere. */
	private static final String DEFAULT_SERVICE_URL = "https://ibispaint.com/";

	/** Platform type of this build (Android, Google Play). Type 3 is the HMS platform. */
	private static final int PLATFORM_TYPE = 1;

	/** Stand-in values: the real ones are not in the tree. */
	private static final String HTTP_REQUEST_CUSTOM_HEADER_NAME = "X-Local-Client";
	private static final String HTTP_REQUEST_CUSTOM_HEADER_VALUE = "local";
	private static final String YOUTUBE_SERVICE_NAME = "local-youtube-service";
	private static final String GOOGLE_OAUTH_CLIENT_ID = "local-client-id.apps.googleusercontent.com";

	/** YouTube's default category for uploads. */
	private static final String YOUTUBE_CATEGORY = "People & Blogs";

	private static final int CONNECTION_TIMEOUT = 30000;
	private static final int READ_TIMEOUT = 60000;
	private static final int MAXIMUM_REDIRECT_COUNT = 5;

	/** The application context; filled by ensureContext. */
	public static Context context;

	/** The engine's maximum texture size, set by IbisPaintView. */
	private static int maxTextureSize;

	/**
	 * Fills context from the application object; a newer application object replaces an older one.
	 */
	public static void ensureContext()
	{
		IbisPaintApplication application = IbisPaintApplication.getApplication();
		if (application != null) {
			context = application;
		}
	}

	public static boolean isUIThread()
	{
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/**
	 * Returns whether the application is a debuggable build.
	 */
	public static boolean isDebug()
	{
		ensureContext();
		return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/**
	 * Returns whether this is the free (ad-supported) edition, by the application's package.
	 */
	public static boolean isFreeVersion()
	{
		ensureContext();
		return FREE_VERSION_PACKAGE_NAME.equals(context.getPackageName());
	}

	public static int getPlatformType()
	{
		return PLATFORM_TYPE;
	}

	/**
	 * Returns the application type the server tells the editions apart by: 1 free, 0 paid.
	 */
	public static int getApplicationType()
	{
		return isFreeVersion() ? 1 : 0;
	}

	public static MarketType getMarketType()
	{
		return MarketType.GooglePlay;
	}

	/** This build is not a carrier edition. */
	public static boolean isCarrierVersion()
	{
		return false;
	}

	/** Only a carrier edition has a carrier website. */
	public static boolean isCarrierInternalWebsite(String url)
	{
		return false;
	}

	/** App Multiplier exists only on the HMS platform (type 3). */
	public static boolean isAppMultiplier()
	{
		return false;
	}

	public static boolean isSupportedPrimeYearly()
	{
		return true;
	}

	/** Purchases are always verified. */
	public static boolean isVerifyPurchased()
	{
		return true;
	}

	/**
	 * Returns the app server's URL, always ending in "/".
	 */
	public static String getServiceUrl()
	{
		String url = System.getProperty("app.serviceUrl", DEFAULT_SERVICE_URL);
		return url.endsWith("/") ? url : url + "/";
	}

	public static String getServiceHostName()
	{
		return Uri.parse(getServiceUrl()).getHost();
	}

	public static String getServiceCharacterSet()
	{
		return "UTF-8";
	}

	public static String getLanguage()
	{
		return Locale.getDefault().getLanguage();
	}

	public static String getHttpRequestCustomHeaderName()
	{
		return HTTP_REQUEST_CUSTOM_HEADER_NAME;
	}

	public static String getHttpRequestCustomHeaderValue()
	{
		return HTTP_REQUEST_CUSTOM_HEADER_VALUE;
	}

	/**
	 * Returns the headers for a request to url: the given ones (or a new map) plus the custom
	 * header when url is on the app server.
	 */
	public static Map<String, String> getHttpRequestCustomHeaderMap(String url, Map<String, String> headers)
	{
		Map<String, String> result = (headers != null) ? headers : new HashMap<String, String>();
		if (url != null && url.startsWith(getServiceUrl())) {
			result.put(getHttpRequestCustomHeaderName(), getHttpRequestCustomHeaderValue());
		}
		return result;
	}

	public static int getConnectionTimeout()
	{
		return CONNECTION_TIMEOUT;
	}

	public static int getReadTimeout()
	{
		return READ_TIMEOUT;
	}

	public static int getMaximumRedirectCount()
	{
		return MAXIMUM_REDIRECT_COUNT;
	}

	public static boolean isNetworkConnected()
	{
		ensureContext();
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}

	/**
	 * Returns the message for a WebViewClient error code.
	 */
	public static String getWebViewErrorString(int errorCode)
	{
		ensureContext();
		int id;
		switch (errorCode) {
		case WebViewClient.ERROR_BAD_URL:
		case WebViewClient.ERROR_UNSUPPORTED_SCHEME:
			id = R.string.webview_error_bad_url;
			break;
		case WebViewClient.ERROR_IO:
		case WebViewClient.ERROR_FILE:
		case WebViewClient.ERROR_FILE_NOT_FOUND:
			id = R.string.webview_error_io;
			break;
		case WebViewClient.ERROR_HOST_LOOKUP:
		case WebViewClient.ERROR_CONNECT:
		case WebViewClient.ERROR_TIMEOUT:
			id = R.string.Browser_Error_Connection;
			break;
		default:
			id = R.string.webview_error_unknown;
			break;
		}
		return context.getString(id);
	}

	public static String getArtPageUrl(String artId)
	{
		return getServiceUrl() + "art.jsp?id=" + Uri.encode(artId);
	}

	public static String getSystemNewsArticlePageUrl(String newsId)
	{
		return getServiceUrl() + "news.jsp?id=" + Uri.encode(newsId);
	}

	public static String getAppHistoryPageUrl(String newsId)
	{
		return getServiceUrl() + "history.jsp?id=" + Uri.encode(newsId);
	}

	public static String getPrivateSystemNewsPageUrl()
	{
		return getServiceUrl() + "privateNews.jsp";
	}

	public static String getApplicationName()
	{
		ensureContext();
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	public static String getApplicationVersionNumberString()
	{
		return IbisPaintApplication.getApplication().getVersionNumber();
	}

	/**
	 * @return the application's files directory, or null without a context
	 */
	public static String getFileDirectoryPath()
	{
		ensureContext();
		return (context != null) ? context.getFilesDir().getAbsolutePath() : null;
	}

	/**
	 * @return the external cache directory, or null if the storage is not available
	 */
	public static String getCacheDirectoryPath()
	{
		ensureContext();
		File dir = (context != null) ? context.getExternalCacheDir() : null;
		return (dir != null) ? dir.getAbsolutePath() : null;
	}

	public static String getVectorFileFixLogFolderPath()
	{
		String filesDirectory = getFileDirectoryPath();
		return (filesDirectory != null) ? filesDirectory + File.separator + "VectorFileFixLog" : null;
	}

	public static boolean isStorageWritable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static String getStorageUnreadableMessage()
	{
		return StringResource.getInstance().getText("Glape_Error_File_Open");
	}

	public static String getStorageUnwritableMessage()
	{
		return StringResource.getInstance().getText("Glape_Error_File_Write");
	}

	/**
	 * Decides on the first boot where art is kept: the app's internal storage.
	 */
	public static boolean shouldUseExternalStorage()
	{
		return false;
	}

	/**
	 * Returns a path in directory for name and extension (which may be empty) that no file has
	 * yet: "name.ext", else "name_1.ext", "name_2.ext", ...
	 */
	public static String getExportFilePath(File directory, String name, String extension)
	{
		String suffix = (extension != null && extension.length() > 0) ? "." + extension : "";
		File file = new File(directory, name + suffix);
		for (int i = 1; file.exists(); i++) {
			file = new File(directory, name + "_" + i + suffix);
		}
		return file.getAbsolutePath();
	}

	/**
	 * Makes a saved media file known to the gallery.
	 */
	public static void registerMediaFileToGallery(String path, MediaScannerConnection.OnScanCompletedListener listener)
	{
		ensureContext();
		MediaScannerConnection.scanFile(context, new String[] { path }, null, listener);
	}

	/**
	 * Returns name without its last extension: "a.b.png" gives "a.b", ".png" gives "".
	 */
	public static String getNonExtensionName(String name)
	{
		if (name == null) {
			return null;
		}
		int index = name.lastIndexOf('.');
		return (index >= 0) ? name.substring(0, index) : name;
	}

	public static String getNonExtensionNameFromPath(String path)
	{
		return getNonExtensionName(new File(path).getName());
	}

	/**
	 * Returns whether url is a YouTube movie page (youtube.com/watch?v=, youtu.be/ or
	 * youtube.com/embed/).
	 */
	public static boolean isYoutubeMovieUrl(String url)
	{
		return getYoutubeVideoIdFromMovieUrl(url) != null;
	}

	/**
	 * @return the video id of a YouTube movie URL, or null
	 */
	public static String getYoutubeVideoIdFromMovieUrl(String url)
	{
		if (url == null) {
			return null;
		}
		Uri uri = Uri.parse(url);
		String host = uri.getHost();
		if (host == null) {
			return null;
		}
		String id = null;
		if (host.equals("youtu.be")) {
			id = uri.getLastPathSegment();
		} else if (host.equals("youtube.com") || host.endsWith(".youtube.com")) {
			if ("/watch".equals(uri.getPath())) {
				id = uri.getQueryParameter("v");
			} else if (uri.getPathSegments().size() == 2 && "embed".equals(uri.getPathSegments().get(0))) {
				id = uri.getLastPathSegment();
			}
		}
		return (id != null && id.length() > 0) ? id : null;
	}

	public static String getYoutubeServiceName()
	{
		return YOUTUBE_SERVICE_NAME;
	}

	public static String getYouTubeCategory()
	{
		return YOUTUBE_CATEGORY;
	}

	public static String getGoogleOAuthClientId()
	{
		return GOOGLE_OAUTH_CLIENT_ID;
	}

	public static void onActivityCreate(Activity activity, Bundle savedInstanceState)
	{
		ActivityLifecycleUtil.setStateSaved(activity, false);
	}

	public static void onActivityRestoreInstanceState(Activity activity, Bundle savedInstanceState)
	{
		ActivityLifecycleUtil.setStateSaved(activity, false);
	}

	public static void onActivitySaveInstanceState(Activity activity, Bundle outState)
	{
		ActivityLifecycleUtil.setStateSaved(activity, true);
	}

	/**
	 * Closes every activity of the task; the process itself is left to the system.
	 */
	public static void exitApplication(Activity activity)
	{
		activity.finishAffinity();
	}

	/**
	 * Keeps the activity in its current orientation.
	 */
	public static void fixActivityScreenOrientation(Activity activity)
	{
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
	}

	/**
	 * Logs an analytics event whose parameters come as a JSON object.
	 */
	public static void notifyFirebaseEvent(String eventName, String json)
	{
		Bundle params = new Bundle();
		try {
			JSONObject object = new JSONObject(json);
			for (Iterator<String> keys = object.keys(); keys.hasNext();) {
				String key = keys.next();
				params.putString(key, object.getString(key));
			}
		} catch (JSONException e) {
			// Malformed parameters: the event is logged without them.
		}
		IbisPaintApplication.getApplication().dispatchCommand(eventName, params);
	}

	/**
	 * The app has no messages of its own for native exception codes: null lets ErrorMessages use
	 * its table.
	 */
	public static String getErrorMessageFromNativeExceptionCode(long exceptionCode, int stringType)
	{
		return null;
	}

	public static void setMaxTextureSize(int size)
	{
		maxTextureSize = size;
	}
}
