/*
 * Runs a Google OAuth authorization-code flow in an external browser through AppAuth, exchanges
 * the code for tokens, then reads the signed-in user's own YouTube channel and reports its title
 * with the serialized AuthState to an AuthenticationCallback. setContext must be called before
 * authenticate, which opens the browser with PendingIntents that lead back to ResultActivity.
 * ResultActivity has no link to any instance, so it records the outcome in two static fields.
 * continueAuthentication is called afterwards to consume those fields: it either reports a cancel
 * or error, or requests tokens and hands them to QueryYouTubeChannelTask, which checks that the
 * channel is linked and public before reporting. The AuthorizationService is held from the start
 * of the flow until an outcome is reported.
 */
package jp.ne.cytemex.ibispaintx.app.account;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.api.client.auth.oauth2.TokenErrorResponse;
import com.google.api.client.auth.oauth2.TokenResponseException;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.ChannelStatus;

import app.diagnostics.DebugLog;
import app.diagnostics.ErrorMessages;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.ne.cytemex.ibispaint.app.R;
import jp.ne.cytemex.ibispaintx.app.jni.StringResource;
import jp.ne.cytemex.ibispaintx.app.util.ApplicationUtil;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.TokenResponse;
import net.openid.appauth.browser.BrowserAllowList;
import net.openid.appauth.browser.VersionedBrowserMatcher;
import net.openid.appauth.connectivity.DefaultConnectionBuilder;

/**
 * The class for authenticating Google account.
 *
 */
public class GoogleAccountAuthentication {

    /**
     * Receives the flow's events. onAuthenticationStart can be sent a second time by
     * continueAuthentication when this instance holds no service, for example when a new instance
     * picks up a stored result.
     */
    public interface AuthenticationCallback {
        void onAuthenticationStart();
        void onAuthenticationSuccess(String channelTitle, String authenticationData);
        void onAuthenticationError(String errorMessage);
        void onCanceled();
    }

    /**
     * Static so that ResultActivity, a separate Activity, can hand its result to whichever
     * instance calls continueAuthentication. After ResultActivity records an outcome, exactly one
     * of the two fields is non-null, and continueAuthentication clears both.
     */
    private static AuthorizationResponse authResponse = null;
    private static AuthorizationException authException = null;

    private AuthenticationCallback callback = null;
    private Context context = null;
    /**
     * Non-null from the start of a flow until an outcome is reported; authenticate treats a held
     * service as a flow already waiting for its browser result.
     */
    private AuthorizationService authService = null;
    private QueryYouTubeChannelTask queryTask = null;

    public GoogleAccountAuthentication() {
    }

    public GoogleAccountAuthentication(AuthenticationCallback callback) {
        this();

        this.callback = callback;
    }

    /**
     * True when ResultActivity has recorded an outcome that continueAuthentication has not yet
     * consumed.
     */
    public static boolean hasPendingResult() {
        return (authResponse != null || authException != null);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Without a context, returns the ErrorMessages text unchanged. With a context, derives a
     * detail string from the exception type and puts it in place of ###DETAIL### in the localized
     * "Account_AuthErrorGoogleChannelList" template.
     */
    private String buildErrorMessage(String message, Exception e) {
        if (context == null) {
            return ErrorMessages.buildMessage(message, e);

        } else {
            String errorMessage;
            // TokenResponseException is a subclass of HttpResponseException, so it has to be
            // tested first; when it carries no details it falls through to the plain HTTP branch.
            if (e instanceof TokenResponseException && ((TokenResponseException)e).getDetails() != null) {
                TokenResponseException tre = (TokenResponseException)e;
                TokenErrorResponse authError = tre.getDetails();
                // For example, error "invalid_grant" with description "Bad Request" gives the
                // detail "invalid_grant: Bad Request".
                errorMessage = authError.getError() + ": " + authError.getErrorDescription();

            } else if (e instanceof HttpResponseException) {
                HttpResponseException hre = (HttpResponseException) e;
                // For example, status 403 with empty content gives "403"; with content "quota" it
                // gives "403 : quota".
                if (hre.getContent() == null || hre.getContent().length() == 0) {
                    errorMessage = String.valueOf(hre.getStatusCode());
                } else {
                    errorMessage = String.valueOf(hre.getStatusCode()) + " : " + hre.getContent();
                }

            } else if ((message == null || message.length() == 0) && e == null) {
                // Reached only when there is neither a message nor an exception, as in
                // onPostExecute's buildErrorMessage(null, null) fallback.
                errorMessage = context.getString(R.string.unknown);

            } else {
                errorMessage = ErrorMessages.buildMessage(message, e);
            }

            errorMessage = StringResource.getInstance().getText("Account_AuthErrorGoogleChannelList")
                    .replace("###DETAIL###", errorMessage);
            return errorMessage;
        }
    }

    /**
     * Returns null for a null context. Only Chrome and Samsung browsers or their custom tabs may
     * host the login page; authenticate catches the ActivityNotFoundException from the request and
     * reports the no-browser message.
     */
    public static AuthorizationService createAuthService(Context context) {
        if (context == null) {
            return null;
        }

        BrowserAllowList browserAllowList = new BrowserAllowList(
                VersionedBrowserMatcher.CHROME_CUSTOM_TAB,
                VersionedBrowserMatcher.SAMSUNG_CUSTOM_TAB,
                VersionedBrowserMatcher.CHROME_BROWSER,
                VersionedBrowserMatcher.SAMSUNG_BROWSER
        );
        AppAuthConfiguration appAuthConfig =
                new AppAuthConfiguration.Builder()
                        .setBrowserMatcher(browserAllowList)
                        .setConnectionBuilder(DefaultConnectionBuilder.INSTANCE)
                        .build();

        return new AuthorizationService(
                context,
                appAuthConfig
        );
    }

    /**
     * Joins with single spaces and trims the trailing one, so ["a", "b"] gives "a b"; a null or
     * empty list gives "".
     */
    private String joinScopes(List<String> scopes) {
        if (scopes == null) {
            return "";
        }

        StringBuilder	result = new StringBuilder();
        for (String scope : scopes) {
            result.append(scope);
            result.append(' ');
        }
        return result.toString().trim();
    }

    /**
     * Does nothing when no service is held, so each outcome path can call it without checking
     * first.
     */
    private void disposeAuthService() {
        if (authService != null) {
            authService.dispose();
            authService = null;
        }
    }

    /**
     * Gets the scopes of YouTube channel.
     * @return The scopes of YouTube channel
     */
    public static List<String> getYouTubeScopes() {
        // A new ArrayList is built on each call, so a caller can change its copy without affecting
        // later calls.
        List<String>	scopes = new ArrayList<>();
        scopes.add("https://www.googleapis.com/auth/youtube.readonly");
        scopes.add("https://www.googleapis.com/auth/youtube.upload");

        return scopes;
    }

    /**
     * Authenticate YouTube user.
     */
    public void authenticate() {
        // A second call while a flow is pending is ignored and sends no callback.
        if (authService != null) {
            return;
        }
        if (context == null) {
            DebugLog.logWarning("GoogleAccountAuthentication", "authenticate: context is null.");
            return;
        }

        // Sent before the browser opens, so on the no-browser path onAuthenticationError follows
        // onAuthenticationStart.
        if (callback != null) {
            callback.onAuthenticationStart();
        }

        Uri authEndpoint = Uri.parse("https://accounts.google.com/o/oauth2/v2/auth");
        Uri tokenEndpoint = Uri.parse("https://www.googleapis.com/oauth2/v4/token");
        // Endpoints are given directly rather than discovered; the null third argument means no
        // registration endpoint.
        AuthorizationServiceConfiguration serviceConfiguration = new AuthorizationServiceConfiguration(
                        authEndpoint,
                        tokenEndpoint,
                        null
                );

        authService = createAuthService(context);
        // The package name serves as the URI scheme and oauth2redirect as the path of the
        // redirect.
        Uri redirectUri = Uri.parse(context.getPackageName() + ":/oauth2redirect");
        DebugLog.logDebug("GoogleAccountAuthentication", "authenticate: redirectUri: " + redirectUri.toString());
        // Response type "code" asks for an authorization code, which continueAuthentication later
        // exchanges for tokens.
        AuthorizationRequest authRequest = new AuthorizationRequest.Builder(
                serviceConfiguration,
                ApplicationUtil.getGoogleOAuthClientId(),
                "code",
                redirectUri
        ).setScope(joinScopes(getYouTubeScopes())).build();

        // Both PendingIntents open ResultActivity; its boolean extra tells it whether AppAuth
        // reported completion (true) or cancellation (false). FLAG_MUTABLE lets AppAuth add the
        // authorization response to the intent when it sends it.
        Intent authResult = new Intent(context, ResultActivity.class);
        authResult.putExtra("GOOGLE_AUTH_RESULT", true);
        authResult.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent authResultIntent = PendingIntent.getActivity(
                context,
                authRequest.hashCode(),
                authResult,
                PendingIntent.FLAG_MUTABLE
        );

        Intent authCancel = new Intent(context, ResultActivity.class);
        authCancel.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        authCancel.putExtra("GOOGLE_AUTH_RESULT", false);
        PendingIntent authCancelIntent = PendingIntent.getActivity(
                context,
                authRequest.hashCode(),
                authCancel, PendingIntent.FLAG_MUTABLE
        );

        // On ActivityNotFoundException the service is disposed so that a later authenticate call
        // is not ignored, and the localized no-browser message is reported.
        try {
            authService.performAuthorizationRequest(
                    authRequest,
                    authResultIntent,
                    authCancelIntent
            );
        } catch (ActivityNotFoundException e) {
            DebugLog.logErrorThrowable(
                    "GoogleAccountAuthentication",
                    "authenticate: Failed to start the activity for authenticating YouTube channel.",
                    e
            );

            disposeAuthService();
            if (callback != null) {
                String errorMessage = StringResource.getInstance().getText("Account_AuthErrorGoogleNoBrowser");
                callback.onAuthenticationError(errorMessage);
            }
        }
    }

    public void continueAuthentication() {
        // No recorded result counts as a cancel. onCanceled is sent only when this instance held a
        // service, so an instance that never started a flow stays silent.
        if (authResponse == null && authException == null) {
            DebugLog.logDebug(
                    "GoogleAccountAuthentication",
                    "continueAuthentication: Authentication of Google account was canceled."
            );

            if (authService != null) {
                authService.dispose();
                authService = null;

                if (callback != null) {
                    callback.onCanceled();
                }
            }

            return;
        }

        // Recreated when this instance did not start the flow, so onAuthenticationStart is sent
        // here.
        if (authService == null) {
            // This uses the current context; the service is needed for the token request below and
            // is disposed once an outcome is reported.
            authService = createAuthService(context);

            if (callback != null) {
                callback.onAuthenticationStart();
            }
        }

        if (authResponse != null) {
            // Captured in a local because the static authResponse is cleared at the end of this
            // method, before the asynchronous token callback runs.
            final AuthorizationResponse currentAuthResponse = authResponse;
            // The token exchange completes asynchronously, after the static fields have been
            // cleared below, which is why the captured local is used.
            authService.performTokenRequest(
                    currentAuthResponse.createTokenExchangeRequest(),
                    new AuthorizationService.TokenResponseCallback() {
                        @Override
                        public void onTokenRequestCompleted(TokenResponse response, AuthorizationException ex) {
                            if (response != null) {
                                // Combining the authorization response with the token response
                                // gives an AuthState holding the exchanged tokens; the null third
                                // argument means no registration response.
                                AuthState newAuthState
                                        = new AuthState(
                                            currentAuthResponse,
                                            response,
                                            null
                                );
                                // The channel query runs on AsyncTask's background thread; its
                                // onPostExecute reports the final outcome and disposes the
                                // service.
                                QueryYouTubeChannelTask queryTask = new QueryYouTubeChannelTask();
                                queryTask.setAuthState(newAuthState);
                                queryTask.execute();

                            } else if (ex != null) {
                                DebugLog.logErrorThrowable(
                                        "GoogleAccountAuthentication",
                                        "onTokenRequestCompleted: Failed to request the token.",
                                        ex
                                );

                                disposeAuthService();
                                if (callback != null) {
                                    // An AuthorizationException is neither a
                                    // TokenResponseException nor an HttpResponseException, so the
                                    // detail comes from ErrorMessages.
                                    String errorMessage = buildErrorMessage("Failed to request the access token.", ex);
                                    callback.onAuthenticationError(errorMessage);
                                }
                            }
                        }
                    }
            );

        } else if (authException != null) {
            // Denied consent is reported as a cancel, just like the two cancel codes. AppAuth
            // compares AuthorizationException by type and code, so an exception rebuilt from the
            // intent matches these constants.
            if (AuthorizationException.AuthorizationRequestErrors.ACCESS_DENIED.equals(authException)
                    || AuthorizationException.GeneralErrors.USER_CANCELED_AUTH_FLOW.equals(authException)
                    || AuthorizationException.GeneralErrors.PROGRAM_CANCELED_AUTH_FLOW.equals(authException)) {
                DebugLog.logDebug(
                        "GoogleAccountAuthentication",
                        "continueAuthentication: Authentication of Google account was canceled."
                );

                disposeAuthService();
                if (callback != null) {
                    callback.onCanceled();
                }

            } else {
                disposeAuthService();
                if (callback != null) {
                    String errorMessage = buildErrorMessage("Failed to authenticate Google account.", authException);
                    callback.onAuthenticationError(errorMessage);
                }
            }
        }

        // Cleared after dispatch so that each recorded result is handled only once.
        authResponse = null;
        authException = null;
    }
    
    /**
     * The activity which accepts the result from Google account authentication page.
     *
     */
    public static class ResultActivity extends Activity {

        public ResultActivity() {
            super();
        }

        /**
         * Only records the outcome in the outer class's static fields and finishes at once; it
         * shows no UI and calls no instance, so the result waits until continueAuthentication is
         * called.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Intent data = getIntent();
            if (data == null) {
                DebugLog.logWarning(
                        "ResultActivity",
                        "onCreate: getIntent() returns null."
                );

                finish();
                return;
            }

            // An intent without the marker leaves any earlier recorded result untouched.
            if (!data.hasExtra("GOOGLE_AUTH_RESULT")) {
                DebugLog.logWarning(
                        "ResultActivity",
                        "onCreate: This activity has not been called from the authentication of Google account."
                );

                finish();
                return;
            }

            // The false marker comes from the cancel PendingIntent that authenticate built.
            if (!data.getBooleanExtra("GOOGLE_AUTH_RESULT", false)) {
                DebugLog.logDebug(
                        "ResultActivity",
                        "onCreate: The authentication of Google account was canceled."
                );

                authResponse = null;
                authException = AuthorizationException.GeneralErrors.USER_CANCELED_AUTH_FLOW;

                finish();
                return;
            }

            // Get state and exception from Intent.
            AuthorizationResponse newAuthResponse = AuthorizationResponse.fromIntent(data);
            AuthorizationException newAuthException = AuthorizationException.fromIntent(data);

            // A response that arrives together with an exception is not treated as success; if
            // neither is present, the final branch records a cancel.
            if (newAuthResponse != null && newAuthException == null) {
                // Got the state but no exception.
                DebugLog.logDebug(
                        "ResultActivity",
                        "onCreate: The authentication of Google account was successful."
                );

                authResponse = newAuthResponse;
                authException = null;

            } else if (newAuthException != null
                    && !newAuthException.equals(AuthorizationException.GeneralErrors.USER_CANCELED_AUTH_FLOW)
                    && !newAuthException.equals(AuthorizationException.GeneralErrors.PROGRAM_CANCELED_AUTH_FLOW)) {
                // Got the exception but it didn't mean the user canceled authentication.
                DebugLog.logErrorThrowable(
                        "ResultActivity",
                        "onCreate: The authentication of Google account was failed.",
                        newAuthException
                );

                authResponse = null;
                authException = newAuthException;

            } else {
                // Got the exception which meant the user canceled authentication.
                DebugLog.logDebug(
                        "ResultActivity",
                        "onCreate: The authentication of Google account was canceled."
                );

                authResponse = null;
                // Every cancel, including PROGRAM_CANCELED_AUTH_FLOW, is recorded as
                // USER_CANCELED_AUTH_FLOW.
                authException = AuthorizationException.GeneralErrors.USER_CANCELED_AUTH_FLOW;
            }

            finish();
        }
    }
    
    /**
     * The class which retrieves the YouTube channel .
     *
     */
    private class QueryYouTubeChannelTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * An AuthState carrying the exchanged tokens, not the raw authorization response.
         */
        private AuthState authState = null;
        /**
         * Set only after all channel checks pass; onPostExecute needs it to be non-null as well as
         * a true result to report success.
         */
        private String channelName = null;
        /**
         * Filled on each failure path except cancellation; if it is null or empty, onPostExecute
         * falls back to a generic message.
         */
        private String errorMessage = null;

        public QueryYouTubeChannelTask() {
            super();
        }

        @Override
        protected void onPreExecute() {
            // Cleared on the main thread before doInBackground fills them.
            channelName = null;
            errorMessage = null;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (authState == null) {
                DebugLog.logError(
                        "QueryYouTubeChannelTask",
                        "doInBackground: authState is null."
                );
                errorMessage = buildErrorMessage("State is invalid.", null);
                return false;
            }

            // The outer service is only checked here as a sign that the flow is still active; the
            // request below does not use it.
            if (authService == null) {
                DebugLog.logError(
                        "QueryYouTubeChannelTask",
                        "doInBackground: Authentication is not started."
                );
                errorMessage = buildErrorMessage("Authentication is not started.", null);
                return false;
            }

            if (isCancelled()) {
                DebugLog.logDebug(
                        "QueryYouTubeChannelTask",
                        "doInBackground: Task was cancelled."
                );
                return false;
            }

            // The credential carries only the access token from the exchanged AuthState and the
            // client id with a null secret, so the query relies on the freshly issued token.
            final NetHttpTransport httpTransport = new NetHttpTransport();
            final JacksonFactory jsonFactory = new JacksonFactory();
            String oauthClientId = ApplicationUtil.getGoogleOAuthClientId();
            final GoogleCredential credential = new GoogleCredential.Builder()
                    .setTransport(new NetHttpTransport())
                    .setJsonFactory(new JacksonFactory())
                    .setClientSecrets(oauthClientId, null)
                    .build()
                    .setAccessToken(authState.getAccessToken());
            final YouTube youtubeService = new YouTube
                    .Builder(httpTransport, jsonFactory, credential)
                    .setApplicationName(ApplicationUtil.getYoutubeServiceName())
                    .build();

            try {
                // Asks for the id, snippet and status parts of the channels owned by the token's
                // user (setMine(true)).
                final YouTube.Channels.List channelRequest = youtubeService
                        .channels()
                        .list(
                                Arrays.asList(
                                        "id",
                                        "snippet",
                                        "status"
                                )
                        );
                channelRequest.setMine(true);
                final ChannelListResponse channelResponse = channelRequest.execute();

                if (channelResponse == null) {
                    DebugLog.logError(
                            "QueryYouTubeChannelTask",
                            "doInBackground: response was null."
                    );
                    errorMessage = buildErrorMessage("Response was empty.", null);
                    return false;
                }

                final List<Channel> list = channelResponse.getItems();
                // A null or empty item list means the account has no channel and gives the
                // localized no-channel message.
                if (list == null || list.size() <= 0) {
                    DebugLog.logError(
                            "QueryYouTubeChannelTask",
                            "doInBackground: There is no YouTube channel on this Google account."
                    );
                    errorMessage = StringResource.getInstance().getText("Account_AuthErrorGoogleNoChannel");
                    return false;
                }

                // Only the first channel is examined; snippet and status are both needed for the
                // title and the checks below.
                final Channel channel = list.get(0);
                if (channel == null || channel.getSnippet() == null || channel.getStatus() == null) {
                    DebugLog.logError(
                            "QueryYouTubeChannelTask",
                            "doInBackground: channel or channel.snippet or channel.status is null."
                    );
                    errorMessage = StringResource.getInstance().getText("Account_AuthErrorGoogleChannelInfo");
                    return false;
                }

                DebugLog.logDebug(
                        "QueryYouTubeChannelTask",
                        "doInBackground: YouTube Channel ID: " + channel.getId()
                );

                ChannelStatus channelStatus = channel.getStatus();
                // getIsLinked may be null, and Boolean.TRUE.equals treats null as not linked.
                if (!Boolean.TRUE.equals(channelStatus.getIsLinked())) {
                    DebugLog.logError(
                            "QueryYouTubeChannelTask",
                            "doInBackground: NoLinkedYouTubeAccount: " + channel.getSnippet().getTitle()
                    );
                    errorMessage = StringResource.getInstance().getText("Account_AuthErrorGoogleChannelNoLink");
                    return false;
                }

                // The privacy status must be exactly "public"; "unlisted", "private" or null fail.
                if (!"public".equals(channelStatus.getPrivacyStatus())) {
                    DebugLog.logDebug(
                            "QueryYouTubeChannelTask",
                            "doInBackground: PrivacyStatusNotPublic: " + channel.getSnippet().getTitle()
                    );
                    errorMessage = StringResource.getInstance().getText("Account_AuthErrorGoogleChannelNotPublic");
                    return false;
                }

                channelName = channel.getSnippet().getTitle();
                DebugLog.logDebug(
                        "QueryYouTubeChannelTask",
                        "doInBackground: YouTube Channel Title: " + channelName
                );

            } catch (HttpResponseException e) {
                DebugLog.logErrorThrowable(
                        "QueryYouTubeChannelTask",
                        "doInBackground: Http response error occurred.",
                        e
                );
                errorMessage = buildErrorMessage("Response error.", e);
                return false;

            } catch (IOException e) {
                DebugLog.logErrorThrowable(
                        "QueryYouTubeChannelTask",
                        "doInBackground: An I/O error occurred.",
                        e
                );
                errorMessage = buildErrorMessage("I/O error.", e);
                return false;

            } catch (Exception e) {
                DebugLog.logErrorThrowable(
                        "QueryYouTubeChannelTask",
                        "doInBackground: An error occurred.",
                        e
                );
                // A null message makes the detail come from the exception alone.
                errorMessage = buildErrorMessage(null, e);
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            // A cancelled task disposes the service without sending any callback.
            if (isCancelled()) {
                disposeAuthService();
                queryTask = null;
                return;
            }

            if (isSuccess && channelName != null) {
                if (callback != null) {
                    // The serialized AuthState is the account's authentication data:
                    // UploadYouTubeMovieRequest restores it to refresh the tokens.
                    callback.onAuthenticationSuccess(channelName, authState.jsonSerializeString());
                }
            } else if (callback != null) {
                if (errorMessage != null && errorMessage.length() > 0) {
                    callback.onAuthenticationError(errorMessage);
                } else {
                    // With a context, this yields the template filled with the localized "unknown"
                    // string.
                    callback.onAuthenticationError(buildErrorMessage(null, null));
                }
            }
            // Disposed after every reported outcome, so authenticate can start a new flow.
            disposeAuthService();
            queryTask = null;
        }

        public void setAuthState(AuthState authState) {
            this.authState = authState;
        }
    }
    
}
