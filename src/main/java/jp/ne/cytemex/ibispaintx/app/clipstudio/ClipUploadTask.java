/*
 * Sends one art's thumbnail file as a raw POST body to the server's storage page, on a worker
 * thread. The title and image name go in the query string. The activity gets progress after each
 * buffer, then the completion dialog on a 2xx status, or handleHttpError with any other status.
 * cancelUpload sets a volatile flag and disconnects the open connection. The worker checks that
 * flag before each read, after the response and in its error handler, so a canceled task reports
 * nothing more.
 */
package jp.ne.cytemex.ibispaintx.app.clipstudio;

import android.webkit.CookieManager;

import app.diagnostics.DebugLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import jp.ne.cytemex.ibispaintx.app.IbisPaintApplication;
import jp.ne.cytemex.ibispaintx.app.artlist.ArtListType;
import jp.ne.cytemex.ibispaintx.app.configuration.ArtInformation;
import jp.ne.cytemex.ibispaintx.app.jni.NativeException;
import jp.ne.cytemex.ibispaintx.app.util.ApplicationUtil;

/**
 * Uploads the image of an art to the CLIP STUDIO storage through the app server, on a thread of its
 * own, and reports the progress and the result to the activity. The server knows the CLIP STUDIO
 * user from the session that the authorization pages set, so the WebView's cookies go along.
 */
public class ClipUploadTask {
	private final ArtInformation artInformation;
	private final String title;
	private final String imageName;
	private final ClipStudioActivity activity;
	/**
	 * This is volatile because cancelUpload runs on a different thread from upload. Nothing sets
	 * it back to false.
	 */
	private volatile boolean canceled = false;
	private volatile HttpURLConnection connection = null;

	public ClipUploadTask(ArtInformation artInformation, String title, String imageName, ClipStudioActivity activity) {
		this.artInformation = artInformation;
		this.title = title;
		this.imageName = imageName;
		this.activity = activity;
	}

	public void execute() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				upload();
			}
		}).start();
	}

	/**
	 * Stops the upload. The activity hears nothing more from this task.
	 */
	public void cancelUpload() {
		canceled = true;
		// The field is read into a local once, so the null check and the disconnect act on the
		// same object even if upload assigns the field in between.
		HttpURLConnection connection = this.connection;
		if (connection != null) {
			connection.disconnect();
		}
	}

	private void upload() {
		try {
			String imagePath = IbisPaintApplication.getApplication().getGlapeApplication().getArtTool().getThumbnailFilePath(ArtListType.MyGallery, artInformation.getArtName());
			if (imagePath == null) {
				DebugLog.logError("ClipUploadTask", "upload: Can't get the image of the art.");
				activity.showOtherError();
				return;
			}
			File file = new File(imagePath);
			String charset = ApplicationUtil.getServiceCharacterSet();
			String url = ApplicationUtil.getServiceUrl() + "clip/uploadStorage.jsp?title=" + URLEncoder.encode(title, charset) + "&imageName=" + URLEncoder.encode(imageName, charset);
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(ApplicationUtil.getConnectionTimeout());
			connection.setReadTimeout(ApplicationUtil.getReadTimeout());
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			// The length is declared up front, so the body is streamed rather than held in memory.
			// The bytes written must add up to file.length().
			connection.setFixedLengthStreamingMode(file.length());
			connection.setRequestProperty("Content-Type", "application/octet-stream");
			connection.setRequestProperty(ApplicationUtil.getHttpRequestCustomHeaderName(), ApplicationUtil.getHttpRequestCustomHeaderValue());
			String cookies = CookieManager.getInstance().getCookie(url);
			if (cookies != null) {
				connection.setRequestProperty("Cookie", cookies);
			}

			long totalBytes = file.length();
			long transferredBytes = 0;
			try (InputStream input = new FileInputStream(file); OutputStream output = connection.getOutputStream()) {
				byte[] buffer = new byte[8192];
				int length;
				// The flag is checked before every read, so after a cancel at most the current
				// buffer is still written. For a 20000-byte file, progress goes 8192, 16384, then
				// 20000 of 20000.
				while (!canceled && (length = input.read(buffer)) != -1) {
					output.write(buffer, 0, length);
					transferredBytes += length;
					activity.updateProgress(transferredBytes, totalBytes);
				}
			}
			int statusCode = connection.getResponseCode();
			if (canceled) {
				return;
			}
			// Integer division groups statuses by hundreds. For example, 201 / 100 = 2 counts as
			// success, while 302 / 100 = 3 goes to handleHttpError.
			if (statusCode / 100 == 2) {
				activity.showUploadCompleteDialog();
			} else {
				activity.handleHttpError(statusCode);
			}
		} catch (NativeException | IOException e) {
			// Failures caused by the disconnect in cancelUpload end up here and stay silent.
			if (!canceled) {
				DebugLog.logErrorThrowable("ClipUploadTask", "upload: Failed to upload the image.", e);
				activity.showOtherError();
			}
		} finally {
			// This runs on every exit. After the early missing-image return the field is still
			// null, so nothing happens.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
