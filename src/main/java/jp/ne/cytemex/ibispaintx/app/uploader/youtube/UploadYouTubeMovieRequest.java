/*
 * Publishes a local movie file as a public YouTube video using the Google authorization stored in
 * ConfigurationChunk, with callers filling title, description, keywords, art URL and path through
 * setters before calling startUpload(). restoreAuthAndStart() turns the stored JSON into an
 * AuthState, and its token callback hands control to run() on a new thread. run() checks the
 * parameters and file, and uploadFile() looks up a category, builds the metadata and streams the
 * file in resumable chunks. Helpers write the reason for a failure into errorMessage, which
 * notifyFailNative() passes on, while the volatile cancelled and running flags connect
 * stopUpload() with the worker.
 */
package jp.ne.cytemex.ibispaintx.app.uploader.youtube;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpResponseException;

import app.diagnostics.ErrorMessages;
import app.diagnostics.DebugLog;

import com.google.api.services.youtube.model.VideoCategory;
import com.google.api.services.youtube.model.VideoCategoryListResponse;
import com.google.api.services.youtube.model.VideoSnippet;
import com.google.api.services.youtube.model.VideoStatus;
import com.google.api.services.youtube.model.Video;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import jp.ne.cytemex.ibispaintx.app.IbisPaintApplication;
import jp.ne.cytemex.ibispaintx.app.account.GoogleAccountAuthentication;
import jp.ne.cytemex.ibispaintx.app.configuration.ConfigurationChunk;
import jp.ne.cytemex.ibispaintx.app.jni.NativeException;
import jp.ne.cytemex.ibispaintx.app.jni.StringResource;
import jp.ne.cytemex.ibispaintx.app.util.ApplicationUtil;
import jp.ne.cytemex.ibispaintx.app.util.StringUtil;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationService;

import org.json.JSONException;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;

import com.google.api.client.googleapis.json.GoogleJsonError;

import com.google.api.client.http.InputStreamContent;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;

import com.google.api.services.youtube.YouTube;

import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;

/**
 * Uploads one movie to YouTube on its own thread and reports start, progress, then one of finish,
 * fail or cancel to the native object at instanceAddress. startUpload() refreshes the OAuth tokens
 * on the main looper first and starts a thread for run() only once a fresh access token is
 * available. A Thread object can be started only once, so each upload gets a new one.
 */
public class UploadYouTubeMovieRequest extends Thread {
    private String uploadMovieTitle;
    private String uploadMovieDescription;
    private String uploadMovieKeywords;
    private String uploadMovieFilePath;
    private String uploadArtUrl;
    /**
     * Address of the native peer that receives every callback; while it is 0 each notify method
     * returns without calling native code.
     */
    private long instanceAddress;
    private String uploadedVideoId;
    /**
     * Set by whichever step fails first and later read by notifyFailNative(); uploadFile() and
     * run() also treat a non-null value as a signal to stop.
     */
    private String errorMessage;
    /**
     * True only while run() executes on the upload thread, so startUpload() ignores repeated calls
     * and stopUpload() knows whether there is a thread to join.
     */
    private volatile boolean running;
    /**
     * Written by stopUpload() on the caller's thread and polled by run() and the progress listener
     * on the upload thread, which is why it is volatile.
     */
    private volatile boolean cancelled;
    /**
     * Created in the token callback for each upload; stopUpload(true) joins it.
     */
    private Thread uploadThread;
    /**
     * Held from restoreAuthAndStart() until releaseAuthorizationService(), which every exit path
     * of run() and the failing token callback call.
     */
    private AuthorizationService authorizationService;
    private AuthState authState;

    public UploadYouTubeMovieRequest(long instanceAddress) {
        this.instanceAddress = instanceAddress;
        uploadMovieTitle = null;
        uploadMovieDescription = null;
        uploadMovieKeywords = null;
        uploadMovieFilePath = null;
        uploadArtUrl = null;

        uploadedVideoId = null;
        errorMessage = null;
        running = false;
        cancelled = false;
        authorizationService = null;
        authState = null;
    }

    /**
     * Builds the snippet and status sent with the insert request; categoryId may be null when
     * lookupCategoryId() found no matching title.
     */
    private Video createVideoResource(String categoryId) {
        Video result = new Video();
        VideoSnippet snippet = new VideoSnippet();
        // The title is cut to at most 100 bytes of UTF-8, not 100 characters, so multi-byte titles
        // keep fewer characters.
        String title = StringUtil.getByteLengthRestrictedString(uploadMovieTitle, 100, "UTF-8");
        snippet.setTitle(title);

        if (uploadMovieDescription != null && uploadMovieDescription.length() > 0) {
            // The art URL always comes first, so it survives the 1250-character cut that follows;
            // a long description loses its tail instead.
            String descriptionWithArtUrl = uploadArtUrl + "\n" + uploadMovieDescription;
            if (descriptionWithArtUrl.length() > 1250) {
                descriptionWithArtUrl = descriptionWithArtUrl.substring(0, 1250);
            }
            snippet.setDescription(descriptionWithArtUrl);
        } else {
            // With no description, the art URL alone becomes the description.
            snippet.setDescription(uploadArtUrl);
        }

        // The tag budget counts each kept keyword as its length plus 3, starting from 2. For "cat,
        // dog", "cat" brings it to 8 and "dog" to 14. The loop stops at the first keyword that
        // would pass 500, so later keywords are dropped even if they are shorter.
        int maximumTagsSize = 500;
        int usedTagsSize = 2;
        List<String> tags = new ArrayList<String>();
        if (uploadMovieKeywords != null && uploadMovieKeywords.length() > 0) {
            String[] keywords = uploadMovieKeywords.split(",");
            for (String keyword : keywords) {
                keyword = keyword.trim();
                if (keyword.length() > 0) {
                    usedTagsSize += keyword.length() + 3;
                    if (usedTagsSize > maximumTagsSize) {
                        break;
                    }
                    tags.add(keyword);
                }
            }
        }
        String appName = ApplicationUtil.getYoutubeServiceName();
        // The app name is added after the loop and outside the budget, so the list is never empty.
        tags.add(appName);
        snippet.setCategoryId(categoryId);
        snippet.setTags(tags);

        result.setSnippet(snippet);

        VideoStatus status = new VideoStatus();
        status.setPrivacyStatus("public");
        status.setEmbeddable(true);
        status.setLicense("youtube");
        status.setPublicStatsViewable(true);

        result.setStatus(status);
        return result;
    }

    /**
     * Disposes the AppAuth service and drops the auth state; safe to call more than once because
     * the service is null-checked and cleared.
     */
    private void releaseAuthorizationService() {
        if (authorizationService != null) {
            authorizationService.dispose();
            authorizationService = null;
        }
        authState = null;
    }

    /**
     * Flattens a Google JSON error into lines. For message "Bad Request", code 400 and one entry
     * with message "x" and reason "invalidTitle", the result is "Bad Request (400)\nx
     * (invalidTitle)". An empty message leaves only the code or the reason.
     */
    private String buildErrorMessage(GoogleJsonError error) {
        StringBuilder errorBuilder = new StringBuilder();
        if (error.getMessage() != null && error.getMessage().length() > 0) {
            errorBuilder.append(error.getMessage());
            errorBuilder.append(" (");
            errorBuilder.append(error.getCode());
            errorBuilder.append(")");
        } else {
            errorBuilder.append(error.getCode());
        }
        List<GoogleJsonError.ErrorInfo> errors = error.getErrors();
        if (errors != null) {
            for (GoogleJsonError.ErrorInfo errorInfo : errors) {
                errorBuilder.append('\n');
                if (errorInfo.getMessage() != null && errorInfo.getMessage().length() > 0) {
                    errorBuilder.append(errorInfo.getMessage());
                    errorBuilder.append(" (");
                    errorBuilder.append(errorInfo.getReason());
                    errorBuilder.append(")");
                } else {
                    errorBuilder.append(errorInfo.getReason());
                }
            }
        }
        return errorBuilder.toString();
    }

    /**
     * Finds the category whose title equals ApplicationUtil.getYouTubeCategory() in the device's
     * region. It sets errorMessage only when the argument is null or the list is empty. Network
     * errors propagate to uploadFile()'s handlers.
     */
    private String lookupCategoryId(YouTube youtube) throws IOException {
        if (youtube == null) {
            DebugLog.logWarning("UploadYouTubeMovieRequest", "Parameter youtube is null.");
            errorMessage = StringResource.getInstance().getText("Glape_Error_General_Invalid_Parameter");
            return null;
        }

        YouTube.VideoCategories.List listCategoriesRequest = youtube.videoCategories().list(Arrays.asList("id", "snippet"));
        // Category titles are listed for the country of the default locale, so which titles come
        // back depends on the device settings.
        listCategoriesRequest.setRegionCode(Locale.getDefault().getCountry());
        VideoCategoryListResponse categories = listCategoriesRequest.execute();
        if (categories == null || categories.getItems() == null || categories.getItems().size() <= 0) {
            DebugLog.logError("UploadYouTubeMovieRequest", "Failed to get lists of video categories");
            errorMessage = "Failed to get a video category.";
            return null;
        }
        List<VideoCategory> items = categories.getItems();
        String requiredCategory = ApplicationUtil.getYouTubeCategory();
        for (VideoCategory item : items) {
            if (item != null && item.getSnippet() != null && requiredCategory.equals(item.getSnippet().getTitle())) {
                return item.getId();
            }
        }
        // No match returns null without setting errorMessage, so uploadFile() continues and the
        // video is inserted with a null category id.
        return null;
    }

    /**
     * Fallback used when a native callback itself throws. It reports the native error as a
     * failure, giving only the file name. A second NativeException here is just logged, so the
     * fallback cannot repeat.
     */
    private void reportFailure(NativeException exception)
    {
        if (instanceAddress == 0L) {
            return;
        }
        try {
            // The empty-path fallback keeps a null path from throwing before the report is sent.
            File file = new File(uploadMovieFilePath != null ? uploadMovieFilePath : "");
            onFailUploadYouTubeMovieNative(instanceAddress, file.getName(), ErrorMessages.getErrorMessage(exception));
        } catch (NativeException e) {
            DebugLog.logErrorThrowable("UploadYouTubeMovieRequest", "A native exception occurred.", e);
        }
    }

    /**
     * Chooses the upload content type from the last four characters of the name, ignoring case.
     * "clip.mov" gives ".MOV" and video/quicktime, and names shorter than four characters fall
     * through to application/octet-stream.
     */
    private String getMimeType(File file) {
        if (file == null) {
            DebugLog.logWarning("UploadYouTubeMovieRequest", "Parameter file is null.");
            return null;
        }

        String uppercaseFileName = "";
        String fileName = file.getName();
        if (fileName.length() >= 4) {
            uppercaseFileName = fileName.substring(fileName.length() - 4).toUpperCase(Locale.ENGLISH);
        }

        if (uppercaseFileName.equals(".MOV")) {
            return "video/quicktime";
        } else if (uppercaseFileName.equals(".MP4")) {
            return "video/mp4";
        } else {
            return "application/octet-stream";
        }
    }

    private void notifyCancelNative()
    {
        if (instanceAddress == 0L) {
            return;
        }
        try {
            onCancelUploadYouTubeMovieNative(instanceAddress, new File(uploadMovieFilePath).getAbsolutePath());
        } catch (NativeException e) {
            DebugLog.logErrorThrowable("UploadYouTubeMovieRequest", "A native exception occurred.", e);
            reportFailure(e);
        }
    }

    private void notifyFailNative()
    {
        if (instanceAddress == 0L) {
            return;
        }
        try {
            onFailUploadYouTubeMovieNative(instanceAddress, getMovieFileAbsolutePath(), errorMessage);
        } catch (NativeException e) {
            DebugLog.logErrorThrowable("UploadYouTubeMovieRequest", "A native exception occurred.", e);
            reportFailure(e);
        }
    }

    private void notifyFinishNative()
    {
        if (instanceAddress == 0L) {
            return;
        }
        try {
            File file = new File(uploadMovieFilePath);
            onFinishUploadYouTubeMovieNative(instanceAddress, file.getAbsolutePath(), uploadedVideoId);
        } catch (NativeException e) {
            DebugLog.logErrorThrowable("UploadYouTubeMovieRequest", "A native exception occurred.", e);
            reportFailure(e);
        }
    }

    private void notifyProgressNative(long numBytesUploaded, long totalBytes)
    {
        if (instanceAddress == 0) {
            return;
        }
        try {
            onProgressUploadYouTubeMovieNative(instanceAddress, new File(uploadMovieFilePath).getAbsolutePath(), numBytesUploaded, totalBytes);
        } catch (NativeException e) {
            DebugLog.logErrorThrowable("UploadYouTubeMovieRequest", "A native exception occurred.", e);
            reportFailure(e);
        }
    }

    private void notifyStartNative()
    {
        if (instanceAddress == 0) {
            return;
        }
        try {
            onStartUploadYouTubeMovieNative(instanceAddress, getMovieFileAbsolutePath());
        } catch (NativeException e) {
            DebugLog.logErrorThrowable("UploadYouTubeMovieRequest", "A native exception occurred.", e);
            reportFailure(e);
        }
    }

    /**
     * notifyStartNative() and notifyFailNative() use this null-tolerant form because they can run
     * before hasValidParameters() has checked the path. Failures in restoreAuthAndStart() are one
     * such case.
     */
    private String getMovieFileAbsolutePath()
    {
        return uploadMovieFilePath != null ? new File(uploadMovieFilePath).getAbsolutePath() : "";
    }

    /**
     * Runs on the main looper. Any failure before the token callback succeeds is reported through
     * notifyFailNative() on that thread, and no upload thread is started.
     */
    private void restoreAuthAndStart()
    {
        ConfigurationChunk configuration = ConfigurationChunk.getInstance();
        String googleAccountId = configuration.getGoogleId();
        String serializedAuthData = configuration.getGoogleAuthenticationData();
        // Both the account id and the serialized AuthState must be present. Otherwise the upload
        // fails at once.
        if (googleAccountId == null || googleAccountId.length() <= 0 ||
                serializedAuthData == null || serializedAuthData.length() <= 0) {
            errorMessage = "Authentication data of Google account is invalid.";
            notifyFailNative();
            return;
        }

        try {
            authState = AuthState.jsonDeserialize(serializedAuthData);
        } catch (JSONException exception) {
            DebugLog.logErrorThrowable("UploadYouTubeMovieRequest", "startUploadWithRefreshToken: Failed to deserialize AuthState class.", exception);
            errorMessage = "Failed to restore the authentication data.";
            notifyFailNative();
            return;
        }

        IbisPaintApplication application = IbisPaintApplication.getApplication();
        // The top activity is preferred as the context for the AppAuth service, with the
        // application context as fallback when no activity is on top.
        Context context = application.getTopActivity();
        if (context == null) {
            context = application.getApplicationContext();
        }
        authorizationService = GoogleAccountAuthentication.createAuthService(context);

        // AppAuth calls this once the token is fresh, or after refreshing fails. Only on success
        // does it start the upload thread.
        AuthState.AuthStateAction action = new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException ex) {
                DebugLog.logDebug("UploadYouTubeMovieRequest", "execute: isUIThread: " + ApplicationUtil.isUIThread() );
                ConfigurationChunk configuration = ConfigurationChunk.getInstance();
                if (ex != null) {
                    DebugLog.logErrorThrowable("UploadYouTubeMovieRequest", "execute: Failed to refresh the token.", ex);
                    // An invalid_grant error means the stored refresh token no longer works, so
                    // the saved auth data is cleared and saved. The user then sees the
                    // channel-expired text instead of the raw error.
                    if (AuthorizationException.TokenRequestErrors.INVALID_GRANT.equals(ex)) {
                        DebugLog.logError("UploadYouTubeMovieRequest", "execute: Authentication data of YouTube channel has been expired.");
                        configuration.setGoogleAuthenticationData(null);
                        configuration.save();
                        errorMessage = StringResource.getInstance().getText("Upload_ValidationYouTubeChannelExpired").trim();
                    } else {
                        errorMessage = ErrorMessages.buildMessage("Failed to refresh the access token.", ex);
                    }
                    releaseAuthorizationService();
                    notifyFailNative();
                    return;
                }

                DebugLog.logDebug("UploadYouTubeMovieRequest", "execute: AccessToken was obtained.");

                // Reflect any changes occurred on authState to the configuration.
                String oldSerializedAuthData = configuration.getGoogleAuthenticationData();
                String newSerializedAuthData = authState.jsonSerializeString();
                // The refreshed state is written back only when the stored copy exists and differs
                // from it, which avoids saving on every upload.
                if (oldSerializedAuthData != null && newSerializedAuthData != null && newSerializedAuthData.equals(oldSerializedAuthData) == false) {
                    configuration.setGoogleAuthenticationData(newSerializedAuthData);
                    configuration.save();
                }

                // The worker thread runs this object's run(). A new Thread is made each time
                // because a started thread cannot be started again.
                uploadThread = new Thread(UploadYouTubeMovieRequest.this);
                uploadThread.start();
            }
        };
        // AppAuth refreshes the access token only when it has expired or is about to, then calls
        // action with the current tokens.
        authState.performActionWithFreshTokens(authorizationService, action);
    }

    /**
     * Returns the inserted video, or null with errorMessage set. On cancel it returns null and
     * leaves errorMessage null, and run() then reports the cancel instead.
     */
    private Video uploadFile(File file) {
        if (file == null) {
            errorMessage = StringResource.getInstance().getText("Glape_Error_General_Invalid_Parameter");
            return null;
        }
        if (authState == null) {
            errorMessage = "Authentication data of Google account is invalid.";
            return null;
        }

        // The credential is built from the tokens AppAuth already refreshed. Only the client id is
        // given as client secret data.
        String applicationId = ApplicationUtil.getGoogleOAuthClientId();
        final HttpTransport transport = new NetHttpTransport();
        final JsonFactory jsonFactory = new JacksonFactory();
        // setExpiresInSeconds and setExpirationTimeMilliseconds both set the same expiry, and the
        // later call, taken from authState, is the value that stands.
        GoogleCredential credential = (new GoogleCredential.Builder())
                .setTransport(transport)
                .setJsonFactory(jsonFactory)
                .setClientSecrets(applicationId, null).build()
                .setAccessToken(authState.getAccessToken())
                .setExpiresInSeconds(3600L)
                .setRefreshToken(authState.getRefreshToken())
                .setExpirationTimeMilliseconds(authState.getAccessTokenExpirationTime());
        final YouTube youtube = (new YouTube.Builder(transport, jsonFactory, credential)).setApplicationName(ApplicationUtil.getYoutubeServiceName()).build();
        try {
            String categoryId = lookupCategoryId(youtube);
            // A non-null errorMessage after the lookup means it failed. A null category id alone
            // does not stop the upload.
            if (errorMessage != null) {
                return null;
            }

            // Prepare resource.
            Video videoObjectDefiningMetadata = createVideoResource(categoryId);

            // Prepare file.
            final FileInputStream fileStream = new FileInputStream(file);
            InputStreamContent mediaContent = new InputStreamContent(getMimeType(file), fileStream);
            YouTube.Videos.Insert videoInsertRequest = youtube.videos().insert(Arrays.asList("snippet", "status"), videoObjectDefiningMetadata, mediaContent);
            MediaHttpUploader uploader = videoInsertRequest.getMediaHttpUploader();
            // Turning off direct upload makes the library use the resumable protocol. It sends 256
            // KB chunks, and the listener below is called as each one completes.
            uploader.setDirectUploadEnabled(false);
            uploader.setChunkSize(256 * 1024); // 256 KB

            final long fileSize = file.length();
            uploader.setProgressListener(new MediaHttpUploaderProgressListener() {
                @Override
                public void progressChanged(MediaHttpUploader upload) throws IOException {
                    if (upload == null) {
                        DebugLog.logWarning("UploadYouTubeMovieRequest", "Parameter upload is null.");
                        return;
                    }
                    MediaHttpUploader.UploadState state = upload.getUploadState();
                    DebugLog.logDebug("UploadYouTubeMovieRequest", "progressChanged: " + state.name());
                    // On cancel the listener closes the file stream. The next read then fails with
                    // an IOException, which the IOException handler treats as a cancel because
                    // cancelled is set.
                    if (cancelled) {
                        try {
                            fileStream.close();
                        } catch (IOException e) {
                            DebugLog.logWarningThrowable("UploadYouTubeMovieRequest", "progressChanged: close() failed.", e);
                        }
                        return;
                    }

                    switch (state) {
                        case MEDIA_IN_PROGRESS:
                            // The byte count is clamped to the file size, so the native side never
                            // sees more than 100 percent.
                            notifyProgressNative(Math.min(upload.getNumBytesUploaded(), fileSize), fileSize);
                            break;

                        case MEDIA_COMPLETE:
                            notifyProgressNative(fileSize, fileSize);
                            break;

                        default:
                            break;
                    }
                }
            });
            return (Video) videoInsertRequest.execute();
        } catch (com.google.api.client.googleapis.json.GoogleJsonResponseException e) {
            DebugLog.logErrorThrowable("UploadYouTubeMovieRequest", "Json response error occurred.", e);
            GoogleJsonError errorInfo = e.getDetails();
            if (errorInfo != null) {
                // A 401 with "Invalid Credentials" clears the saved auth data, the same as
                // invalid_grant during refresh. The user must then sign in again.
                if (errorInfo.getCode() == 401 && "Invalid Credentials".equals(errorInfo.getMessage())) {
                    errorMessage = StringResource.getInstance().getText("Upload_ValidationYouTubeChannelExpired").trim();
                    ConfigurationChunk configuration = ConfigurationChunk.getInstance();
                    configuration.setGoogleAuthenticationData(null);
                    configuration.save();
                } else {
                    errorMessage = buildErrorMessage(errorInfo);
                }
            } else {
                errorMessage = ErrorMessages.buildMessage(null, e);
            }
        } catch (HttpResponseException e) {
            DebugLog.logErrorThrowable("UploadYouTubeMovieRequest", "Http response error occurred.", e);
            if (e.getStatusMessage() != null && e.getStatusMessage().length() > 0) {
                errorMessage = String.valueOf(e.getStatusCode()) + " : " + e.getStatusMessage();
            } else {
                errorMessage = String.valueOf(e.getStatusCode());
            }
        } catch (IOException e) {
            if (cancelled == false) {
                DebugLog.logErrorThrowable("UploadYouTubeMovieRequest", "An exception occurred.", e);
                errorMessage = ErrorMessages.buildMessage("I/O error.", e);
            } else {
                DebugLog.logDebug("UploadYouTubeMovieRequest", "Uploading was canceled.");
            }
        } catch (Throwable e) {
            DebugLog.logErrorThrowable("UploadYouTubeMovieRequest", "An error occurred.", e);
            errorMessage = ErrorMessages.buildMessage(null, e);
        }
        return null;
    }

    /**
     * Path, title and art URL are required. Description and keywords may be null or empty.
     */
    private boolean hasValidParameters() {
        if (uploadMovieFilePath == null || uploadMovieFilePath.length() <= 0 ||
                uploadMovieTitle == null || uploadMovieTitle.length() <= 0 ||
                uploadArtUrl == null || uploadArtUrl.length() <= 0) {
            errorMessage = StringResource.getInstance().getText("Glape_Error_General_Invalid_Parameter");
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void run ()
    {
        long startTime = System.currentTimeMillis();
        DebugLog.logInfo("UploadYouTubeMovieRequest", "Request start");
        // Set before any callback so that stopUpload() sees an active upload from the first step.
        running = true;
        notifyStartNative();

        // Each early exit below releases the auth service, sends exactly one terminal callback and
        // clears running.
        if (!hasValidParameters()) {
            DebugLog.logError("UploadYouTubeMovieRequest", "Request end: Parameter is invalid.");
            releaseAuthorizationService();
            notifyFailNative();
            running = false;
            return;
        }

        // Cancellation is checked before the file checks, again before the network work, and once
        // more after uploadFile() returns.
        if (cancelled)
        {
            DebugLog.logInfo("UploadYouTubeMovieRequest", "Request was cancelled.");
            releaseAuthorizationService();
            notifyCancelNative();
            cancelled = false;
            running = false;
            return;
        }

        File movieFile = new File(uploadMovieFilePath);
        if (!movieFile.exists()) {
            errorMessage = "The movie file does not exist.";
            releaseAuthorizationService();
            notifyFailNative();
            running = false;
            return;
        }

        if (movieFile.length() <= 0) {
            errorMessage = "The movie file is empty.";
            releaseAuthorizationService();
            notifyFailNative();
            running = false;
            return;
        }

        if (cancelled)
        {
            DebugLog.logInfo("UploadYouTubeMovieRequest", "Request was cancelled.");
            releaseAuthorizationService();
            notifyCancelNative();
            running = false;
            return;
        }

        // Upload the movie.
        Video returnedVideo = uploadFile(movieFile);

        // Cancel wins over a null result, because a cancelled upload also returns null.
        if (cancelled)
        {
            DebugLog.logInfo("UploadYouTubeMovieRequest", "Request was cancelled.");
            releaseAuthorizationService();
            notifyCancelNative();
            running = false;
            return;
        }
        else if (returnedVideo == null)
        {
            DebugLog.logError("UploadYouTubeMovieRequest", "Request end: video is null" + " time:" + (System.currentTimeMillis() - startTime) + "ms");
            releaseAuthorizationService();
            notifyFailNative();
            running = false;
            return;
        }
        // Video id of the inserted video, which notifyFinishNative() passes to the native side.
        uploadedVideoId = returnedVideo.getId();
        DebugLog.logDebug("UploadYouTubeMovieRequest", "Uploaded video id: " + uploadedVideoId);
        releaseAuthorizationService();
        notifyFinishNative();
        running = false;
        DebugLog.logInfo("UploadYouTubeMovieRequest", "Request end" + " time:" + (System.currentTimeMillis() - startTime) + "ms");
    }

    /**
     * Clears the results and flags from an earlier run, then moves the token work to the main
     * looper. AppAuth is used from the main thread here.
     */
    public void startUpload()
    {
        // Only a call made while run() is active is ignored.
        if (running)
            return;
        uploadedVideoId = null;
        errorMessage = null;
        running = false;
        cancelled = false;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                DebugLog.logDebug("UploadYouTubeMovieRequest", "startUpload - run: isUIThread: " + ApplicationUtil.isUIThread() );
                restoreAuthAndStart();
            }
        });
    }

    /**
     * Sets cancelled and, when blocks is true and an upload is running, waits for the upload
     * thread. run() still sends the cancel callback on the upload thread.
     */
    public void stopUpload(boolean blocks)
    {
        cancelled = true;
        if (!running) {
            return;
        }
        // Without blocking, the flag alone stops the upload at its next check or chunk, and run()
        // clears running and releases the service itself.
        if (blocks == false) {
            return;
        }
        try {
            uploadThread.join();
        } catch (InterruptedException e) {
            DebugLog.logWarningThrowable("UploadYouTubeMovieRequest", "join() was interrupted.", e);
        }
        // Cleared after the join, so the next startUpload() starts without a pending cancel.
        cancelled = false;

        releaseAuthorizationService();
    }

    /**
     * Callbacks into the native peer, all keyed by instanceAddress. They may throw
     * NativeException, which the notify methods catch and forward to reportFailure().
     */
    private native void onCancelUploadYouTubeMovieNative(long instanceAddress, String uploadMovieFilePath) throws NativeException;
    private native void onFailUploadYouTubeMovieNative(long instanceAddress, String uploadMovieFilePath, String message)  throws NativeException;
    private native void onFinishUploadYouTubeMovieNative(long instanceAddress, String uploadMovieFilePath, String videoId)  throws NativeException;
    private native void onProgressUploadYouTubeMovieNative(long instanceAddress, String uploadMovieFilePath, long numBytesUploaded, long totalBytes)  throws NativeException;
    private native void onStartUploadYouTubeMovieNative(long instanceAddress, String uploadMovieFilePath)  throws NativeException;

    public String getUploadArtUrl() {
        return uploadArtUrl;
    }

    public String getUploadMovieDescription() {
        return uploadMovieDescription;
    }

    public String getUploadMovieFilePath() {
        return uploadMovieFilePath;
    }

    public String getUploadMovieKeywords() {
        return uploadMovieKeywords;
    }

    public String getUploadMovieTitle() {
        return uploadMovieTitle;
    }

    /**
     * Setting 0 turns off all further native callbacks for this request.
     */
    public void setInstanceAddress(long instanceAddress) {
        this.instanceAddress = instanceAddress;
    }

    /**
     * Required: hasValidParameters() fails when this is null or empty, and the URL heads the video
     * description.
     */
    public void setUploadArtUrl(String uploadArtUrl) {
        this.uploadArtUrl = uploadArtUrl;
    }

    /**
     * Optional. When present it follows the art URL, and the joined text is cut at 1250
     * characters.
     */
    public void setUploadMovieDescription(String uploadMovieDescription) {
        this.uploadMovieDescription = uploadMovieDescription;
    }

    public void setUploadMovieFilePath(String uploadMovieFilePath) {
        this.uploadMovieFilePath = uploadMovieFilePath;
    }

    /**
     * Comma-separated and optional. Parts are trimmed, empty ones are skipped, and they are
     * limited by the tag budget in createVideoResource().
     */
    public void setUploadMovieKeywords(String uploadMovieKeywords) {
        this.uploadMovieKeywords = uploadMovieKeywords;
    }

    public void setUploadMovieTitle(String uploadMovieTitle) {
        this.uploadMovieTitle = uploadMovieTitle;
    }
}
