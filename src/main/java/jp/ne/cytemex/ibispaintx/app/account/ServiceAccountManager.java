/*
 * Keeps the app's linked Twitter, Facebook, Apple and Google accounts and drives their login and
 * share flows from an Android Activity. Credentials are loaded from the ConfigurationChunk
 * singleton, carried across activity recreation through saveState and restoreState, and cleared
 * one service at a time. Each authenticate or share method raises a registering or share flag,
 * starts an SDK login, a share dialog or a child activity, and later reports start, cancel,
 * success or failure through AccountListener. Results come back through handleActivityResult,
 * which routes them by request code; Google results arrive through the GoogleAccountAuthentication
 * listener methods instead.
 */
package jp.ne.cytemex.ibispaintx.app.account;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Build;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.internal.ShareInternalUtility;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.twitter.sdk.android.core.TwitterApiException;
import com.twitter.sdk.android.core.TwitterAuthException;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.tweetcomposer.k_2;

import upload.UploadService;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import jp.ne.cytemex.ibispaint.app.R;
import jp.ne.cytemex.ibispaintx.app.IbisPaintApplication;
import jp.ne.cytemex.ibispaintx.app.configuration.ConfigurationChunk;
import jp.ne.cytemex.ibispaintx.app.jni.StringResource;
import jp.ne.cytemex.ibispaintx.app.util.ApplicationUtil;

import k4.c_2;
import k4.l_2;
import k4.n_2;
import k4.p_2;
import k4.t_2;
import k4.u_2;

import util.ErrorUtil;
import util.LogUtil;

import o4.s_2;

import org.json.JSONException;
import org.json.JSONObject;

import v7.f_2;

public class ServiceAccountManager implements GoogleAccountAuthentication.AuthenticationListener {
    //--------------------------------------------------------------------------
    // Inner class definition
    //--------------------------------------------------------------------------

    public interface AccountListener {
        /**
         * Callbacks run only when a listener has been set through setListener. Without one, the
         * registering and share flags still change, so events are lost rather than queued. For
         * every service the start callback fires before the network check, so a caller may see
         * start followed at once by fail.
         */
        void onStartAuthenticateTwitterAccount(ServiceAccountManager manager);
        void onCancelAuthenticateTwitterAccount(ServiceAccountManager manager);
        /**
         * Reports the stored Twitter fields after a successful profile lookup;
         * getTwitterUserProfileName, the only caller here, passes 0 as tokenExpiresTime.
         */
        void onSuccessAuthenticateTwitterAccount(ServiceAccountManager manager, String id, String name, String profileName, String token, String secretToken, long tokenExpiresTime);
        void onFailAuthenticateTwitterAccount(ServiceAccountManager manager, String message);
        void onStartAuthenticateFacebookAccount(ServiceAccountManager manager);
        void onCancelAuthenticateFacebookAccount(ServiceAccountManager manager);
        /**
         * tokenExpiresTime is in milliseconds since the epoch, taken from the Facebook token, or
         * Long.MAX_VALUE when the token has no expiry date.
         */
        void onSuccessAuthenticateFacebookAccount(ServiceAccountManager manager, String id, String name, String token, long tokenExpiresTime);
        void onFailAuthenticateFacebookAccount(ServiceAccountManager manager, String message);
        void onStartAuthenticateAppleAccount(ServiceAccountManager manager);
        void onCancelAuthenticateAppleAccount(ServiceAccountManager manager);
        /**
         * The four strings are copied unchanged from the extras code, id_token, user and name of
         * the result intent for request code 101.
         */
        void onSuccessAuthenticateAppleAccount(ServiceAccountManager manager, String code, String idToken, String userId, String userName);
        void onFailAuthenticateAppleAccount(ServiceAccountManager manager, String message);
        void onStartAuthenticateGoogleAccount(ServiceAccountManager manager);
        void onCancelAuthenticateGoogleAccount(ServiceAccountManager manager);
        /**
         * accountId and authenticationData are the values handed to onSuccessAuthentication, and
         * they are already stored in this manager when this runs.
         */
        void onSuccessAuthenticateGoogleAccount(ServiceAccountManager manager, String accountId, String authenticationData);
        void onFailAuthenticateGoogleAccount(ServiceAccountManager manager, String message);
        void onStartTweetOnTwitter(ServiceAccountManager manager, String accountId);
        void onCancelTweetOnTwitter(ServiceAccountManager manager, String accountId);
        void onSuccessTweetOnTwitter(ServiceAccountManager manager, String accountId);
        void onFailTweetOnTwitter(ServiceAccountManager manager, String accountId, String message);
        void onStartShareOnFacebook(ServiceAccountManager manager, String accountId);
        void onCancelShareOnFacebook(ServiceAccountManager manager, String accountId);
        void onSuccessShareOnFacebook(ServiceAccountManager manager, String accountId);
        void onFailShareOnFacebook(ServiceAccountManager manager, String accountId, String message);
        /**
         * On success message is empty and the id and names are filled in; with tokenExpired true
         * every string is empty; on any other error message holds the error text and the ids are
         * empty. The Facebook variant below follows the same shape.
         */
        void onValidateAuthenticationTwitterAccount(ServiceAccountManager manager, String message, boolean tokenExpired, String id, String name, String profileName);
        void onValidateAuthenticationFacebookAccount(ServiceAccountManager manager, String message, boolean tokenExpired, String id, String name);
        /**
         * Fired only from notifyLoggedInOutPlatform, which passes its three arguments through
         * untouched.
         */
        void onLoggedInOutPlatform(boolean isLogin, String userName, int platform);
    }

    /**
     * Both callers pass a numeric user id, null for screen_name and false for include_entities,
     * and they use the result only by handing a callback to U.
     */
    private interface TwitterUsersShowService {
        @f_2("/1.1/users/show.json")
        t7.b_2<s_2> show(@v7.t_2("user_id") long userId, @v7.t_2("screen_name") String screenName, @v7.t_2("include_entities") boolean includeEntities);
    }

    /**
     * A new instance is created for each lookup around the session value the caller obtained;
     * createUsersShowService returns what the inherited g yields for the service interface above.
     */
    private class TwitterUsersShowApi extends p_2 {
        public TwitterUsersShowApi(u_2 session) {
            super(session);
        }

        public TwitterUsersShowService createUsersShowService() {
            return this.g(TwitterUsersShowService.class);
        }
    }

	/*--------------------------------------------------------------------------
	 * Static Field
	 *--------------------------------------------------------------------------*/

    private static int twitterAuthResultCode = Integer.MIN_VALUE;

	/*--------------------------------------------------------------------------
	 * Field
	 *--------------------------------------------------------------------------*/

    private boolean loaded;
    /**
     * saveState persists this by enum ordinal, with -1 standing for null, and restoreState
     * rebuilds it with UploadService.fromOrdinal.
     */
    private UploadService uploadService;
    private String twitterAccountId;
    private String twitterAccountName;
    private String twitterProfileName;
    private String twitterAccessToken;
    private String twitterAccessTokenSecret;
    /**
     * Set to 0 after every successful Twitter login. hasTwitterAccount does not read it, so this
     * manager never treats a stored Twitter account as expired.
     */
    private long twitterAccessTokenExpireDate;
    private String facebookAccountId;
    private String facebookAccountName;
    private String facebookAccessToken;
    private String facebookAccessTokenSecret;
    /**
     * Milliseconds since the epoch. hasFacebookAccount requires it to be above 0.
     * requestFacebookMe stores Long.MAX_VALUE for a token without an expiry, so such a token never
     * counts as expired.
     */
    private long facebookAccessTokenExpireDate;
    private boolean useOwnGoogleAccount;
    private String googleId;
    private String googleAuthenticationData;
    private String appleUserId;
    private String appleUserName;
    private String appleAccessToken;
    private long appleAccessTokenExpireDate;
    private String signInWithAppleId;
    private Activity activity;
    private AccountListener listener;

    /**
     * When false, the four registering flags are neither saved nor restored, so after recreation
     * they keep the constructor value of false.
     */
    private boolean glapeMode;
    private boolean registeringTwitter;
    /**
     * Marks a Twitter login that this instance started. saveState does not save it, so
     * handleActivityResult uses its absence to spot a Twitter result that reaches a freshly
     * created instance.
     */
    private boolean twitterAuthPending;
    /**
     * True while a tweet runs on a session created just for it. The request-code-100 branch of
     * handleActivityResult calls a() on the session manager afterwards, and each early failure in
     * openTwitterTweetDialog resets the flag.
     */
    private boolean shareTwitterWithLogin;

    private boolean registeringFacebook;
    /**
     * Allows exactly one automatic retry after a FacebookAuthorizationException. The login
     * callback's onError sets it; authenticateFacebookAccount and the failure paths of the login
     * callback reset it.
     */
    private boolean retryFacebookRegistration;
    private boolean shareFacebookWithLogin;
    /**
     * Request code of an open Facebook share dialog, or 0 when none is open. restoreState
     * re-registers the share callback for a non-zero value, and every share callback outcome sets
     * it back to 0.
     */
    private int facebookShareRequestCode;
    private boolean registeringGoogle;
    private boolean registeringApple;
    private TwitterAuthClient twitterAuthClient;
    /**
     * Several parts of the class share this manager. prepareAuthClients registers the login
     * callback on it, openFacebookShareDialog and restoreState register share callbacks on it, and
     * handleActivityResult forwards every unmatched result to it.
     */
    private CallbackManager facebookCallbackManager;
    private GoogleAccountAuthentication googleAccountAuthentication;

    /*--------------------------------------------------------------------------
     * Constructor
     *--------------------------------------------------------------------------*/

    public ServiceAccountManager() {
        // Default constructor
        this.loaded = false;
        this.uploadService = null;
        this.twitterAccountId = null;
        this.twitterAccountName = null;
        this.twitterProfileName = null;
        this.twitterAccessToken = null;
        this.twitterAccessTokenSecret = null;
        this.twitterAccessTokenExpireDate = 0;
        this.facebookAccountId = null;
        this.facebookAccountName = null;
        this.facebookAccessToken = null;
        this.facebookAccessTokenSecret = null;
        this.facebookAccessTokenExpireDate = 0;
        this.useOwnGoogleAccount = false;
        this.googleId = null;
        this.googleAuthenticationData = null;
        this.appleUserId = null;
        this.appleUserName = null;
        this.appleAccessToken = null;
        this.appleAccessTokenExpireDate = 0;
        this.signInWithAppleId = null;
        this.activity = null;
        this.listener = null;
        this.glapeMode = false;
        this.registeringTwitter = false;
        this.twitterAuthPending = false;
        this.shareTwitterWithLogin = false;
        this.registeringFacebook = false;
        this.retryFacebookRegistration = false;
        this.shareFacebookWithLogin = false;
        this.facebookShareRequestCode = 0;
        this.registeringGoogle = false;
        this.registeringApple = false;
        this.twitterAuthClient = null;
        this.facebookCallbackManager = null;
        this.googleAccountAuthentication = null;

        // The result code is static, so creating a new manager also resets the value that every
        // other instance sees.
        ServiceAccountManager.twitterAuthResultCode = Integer.MIN_VALUE;
        // Created here rather than in prepareAuthClients, so restoreState and
        // openFacebookShareDialog find a non-null manager whether or not prepareAuthClients has
        // run.
        this.facebookCallbackManager = CallbackManager.Factory.create();
    }

    /**
     * Without an activity, authenticateTwitterAccount and authenticateFacebookAccount do nothing,
     * and both share paths report an "activity is null" failure.
     */
    public ServiceAccountManager(Activity activity) {
        this();
        this.activity = activity;
    }

	/*--------------------------------------------------------------------------
	 * Public methods
	 *--------------------------------------------------------------------------*/

    public void setGlapeMode(boolean flag) {
        // Decides whether saveState and restoreState carry the four registering flags;
        // restoreState can overwrite it from the bundle.
        this.glapeMode = flag;
    }

    public void setListener(AccountListener listener) {
        this.listener = listener;
    }

    public boolean isTwitterRegistering() {
        return this.registeringTwitter;
    }

    public boolean isFacebookRegistering() {
        return this.registeringFacebook;
    }

    public boolean isGoogleRegistering() {
        return this.registeringGoogle;
    }

    /**
     * Apple sign-in is not included, so the Facebook login callback can still start a registration
     * while an Apple sign-in is open.
     */
    public boolean isAnyAccountAuthenticating() {
        return isTwitterRegistering() || isFacebookRegistering() || isGoogleRegistering();
    }

    /**
     * Returns false, so the !isLoginBlocked() test in tweetOnTwitter always passes.
     */
    public boolean isLoginBlocked() {
        return false;
    }

    /**
     * Id, token and secret must each be non-null and non-empty; the expiry date and the names are
     * not checked.
     */
    public boolean hasTwitterAccount() {
        return this.twitterAccountId != null && this.twitterAccountId.length() > 0 && this.twitterAccessToken != null && this.twitterAccessToken.length() > 0 && this.twitterAccessTokenSecret != null && this.twitterAccessTokenSecret.length() > 0;
    }

    /**
     * Requires a non-empty id and token and a positive expiry. The token secret is not needed,
     * since requestFacebookMe stores it as null.
     */
    public boolean hasFacebookAccount() {
        return this.facebookAccountId != null && this.facebookAccountId.length() > 0 && this.facebookAccessToken != null && this.facebookAccessToken.length() > 0 && this.facebookAccessTokenExpireDate > 0;
    }

    /**
     * User id, access token and sign-in-with-Apple id must each be non-empty; the name and the
     * expiry are not checked.
     */
    public boolean hasAppleAccount() {
        return this.appleUserId != null && this.appleUserId.length() > 0 && this.appleAccessToken != null && this.appleAccessToken.length() > 0 && this.signInWithAppleId != null && this.signInWithAppleId.length() > 0;
    }

    public boolean hasGoogleId() {
        return this.googleId != null && this.googleId.length() > 0;
    }

    /**
     * Compares against the wall clock in milliseconds. An expiry of 1000 with the clock at 2000
     * reports true, while Long.MAX_VALUE never does. It is false whenever hasFacebookAccount is
     * false.
     */
    public boolean isFacebookAccessTokenExpired() {
        return hasFacebookAccount() && this.facebookAccessTokenExpireDate < System.currentTimeMillis();
    }

    /**
     * Copies every stored credential from the ConfigurationChunk singleton into the fields, then
     * checks each service as a whole. Partly stored data is dropped instead of being kept
     * half-filled.
     */
    public void loadFromConfiguration() {
        ConfigurationChunk configurationChunk = ConfigurationChunk.getInstance();

        this.uploadService = configurationChunk.getUploadService();
        this.twitterAccountId = configurationChunk.getTwitterAccountId();
        this.twitterAccountName = configurationChunk.getTwitterAccountName();
        this.twitterProfileName = configurationChunk.getTwitterProfileName();
        this.twitterAccessToken = configurationChunk.getTwitterAccessToken();
        this.twitterAccessTokenSecret = configurationChunk.getTwitterAccessTokenSecret();
        this.twitterAccessTokenExpireDate = configurationChunk.getTwitterAccessTokenExpireDate();
        // For example, a stored id and token with an empty secret fails hasTwitterAccount, so all
        // six Twitter fields are cleared and the expiry goes back to 0.
        if (!hasTwitterAccount()) {
            this.twitterAccountId = null;
            this.twitterAccountName = null;
            this.twitterProfileName = null;
            this.twitterAccessToken = null;
            this.twitterAccessTokenSecret = null;
            this.twitterAccessTokenExpireDate = 0;
        }
        this.facebookAccountId = configurationChunk.getFacebookAccountId();
        this.facebookAccountName = configurationChunk.getFacebookAccountName();
        this.facebookAccessToken = configurationChunk.getFacebookAccessToken();
        this.facebookAccessTokenSecret = configurationChunk.getFacebookAccessTokenSecret();
        this.facebookAccessTokenExpireDate = configurationChunk.getFacebookAccessTokenExpireDate();
        if (!hasFacebookAccount()) {
            this.facebookAccountId = null;
            this.facebookAccountName = null;
            this.facebookAccessToken = null;
            this.facebookAccessTokenSecret = null;
            this.facebookAccessTokenExpireDate = 0;
        }
        // useOwnGoogleAccount is kept even when no Google id is stored; only the id and the
        // authentication data are cleared together.
        this.useOwnGoogleAccount = configurationChunk.isUseOwnGoogleAccount();
        this.googleId = configurationChunk.getGoogleId();
        this.googleAuthenticationData = configurationChunk.getGoogleAccountAuthenticationData();
        if (!hasGoogleId()) {
            this.googleId = null;
            this.googleAuthenticationData = null;
        }
        this.appleUserId = configurationChunk.getAppleUserId();
        this.appleUserName = configurationChunk.getAppleUserName();
        this.appleAccessToken = configurationChunk.getAppleAccessToken();
        this.appleAccessTokenExpireDate = configurationChunk.getAppleAccessTokenExpireDate();
        this.signInWithAppleId = configurationChunk.getSignInWithAppleId();
        if (!hasAppleAccount()) {
            this.appleUserId = null;
            this.appleUserName = null;
            this.appleAccessToken = null;
            this.appleAccessTokenExpireDate = 0;
            this.signInWithAppleId = null;
        }

        // Set only after every group has been loaded; saveState and restoreState carry it.
        this.loaded = true;
    }

    /**
     * Call this before authenticateTwitterAccount, because its login path uses twitterAuthClient
     * without a null check. The Twitter part runs once per instance, but the Facebook login
     * callback is registered again on every call.
     */
    public void prepareAuthClients() {
        if (this.twitterAuthClient == null) {
            ApplicationUtil.initializeTwitter(this.activity);
            this.twitterAuthClient = new TwitterAuthClient();
        }

        // Login results reach the callback from createFacebookLoginCallback only when
        // handleActivityResult forwards them to this same facebookCallbackManager.
        LoginManager.getInstance().registerCallback(this.facebookCallbackManager, createFacebookLoginCallback());
    }

    /**
     * Ignored while a Twitter login is already registering or when no activity is set. Both flags
     * are raised before the start callback, so the listener already sees isTwitterRegistering() as
     * true.
     */
    public void authenticateTwitterAccount() {
        if (!this.registeringTwitter && this.activity != null) {
            this.registeringTwitter = true;
            // Marks this login as started here. handleActivityResult treats a Twitter result that
            // arrives without this flag as one that reached a recreated instance.
            this.twitterAuthPending = true;
            if (this.listener != null) {
                this.listener.onStartAuthenticateTwitterAccount(this);
            }

            if (!ApplicationUtil.isNetworkConnected()) {
                this.registeringTwitter = false;
                this.twitterAuthPending = false;
                if (this.listener != null) {
                    this.listener.onFailAuthenticateTwitterAccount(this, StringResource.getInstance().getText("Account_AuthErrorNetworkOffline"));
                }
            } else {
                // The flags stay raised until the callbacks in startTwitterAuthentication or
                // getTwitterUserProfileName clear them.
                startTwitterAuthentication();
            }
        }
    }

    /**
     * Uses the same guard and order as the Twitter version. Resetting retryFacebookRegistration
     * gives each user-started login its own single retry.
     */
    public void authenticateFacebookAccount() {
        if (!this.registeringFacebook && this.activity != null) {
            this.registeringFacebook = true;
            this.retryFacebookRegistration = false;
            if (this.listener != null) {
                this.listener.onStartAuthenticateFacebookAccount(this);
            }

            if (!ApplicationUtil.isNetworkConnected()) {
                this.registeringFacebook = false;
                if (this.listener != null) {
                    this.listener.onFailAuthenticateFacebookAccount(this, StringResource.getInstance().getText("Account_AuthErrorNetworkOffline"));
                }
            } else {
                // The outcome arrives later in the callback built by createFacebookLoginCallback,
                // once handleActivityResult forwards the login result.
                loginWithFacebook();
            }
        }
    }

    /**
     * nonce and state are passed unchanged as extras to SignInWithAppleActivity, and the result
     * comes back under request code 101.
     */
    public void authenticateAppleAccount(String nonce, String state) {
        if (this.registeringApple) {
            return;
        }

        this.registeringApple = true;
        if (this.listener != null) {
            this.listener.onStartAuthenticateAppleAccount(this);
        }

        if (!ApplicationUtil.isNetworkConnected()) {
            this.registeringApple = false;
            if (this.listener != null) {
                this.listener.onFailAuthenticateAppleAccount(this, StringResource.getInstance().getText("Account_AuthErrorNetworkOffline"));
            }
        } else if (Build.VERSION.SDK_INT < 21) {
            this.registeringApple = false;
            if (this.listener != null) {
                this.listener.onFailAuthenticateAppleAccount(this, StringResource.getInstance().getText("Account_AuthErrorSignInWithAppleAndroidTls"));
            }
        } else {
            Intent webViewActivityIntent = new Intent(this.activity, SignInWithAppleActivity.class);
            webViewActivityIntent.putExtra("nonce", nonce);
            webViewActivityIntent.putExtra("state", state);
            // handleActivityResult matches request code 101 to clear registeringApple and report
            // the outcome.
            this.activity.startActivityForResult(webViewActivityIntent, 101);
        }
    }

    /**
     * The result comes back through the GoogleAccountAuthentication listener methods at the end of
     * this class. Each of them clears registeringGoogle and drops the helper.
     */
    public void authenticateGoogleAccount() {
        if (this.registeringGoogle) {
            return;
        }

        this.registeringGoogle = true;
        if (this.listener != null) {
            this.listener.onStartAuthenticateGoogleAccount(this);
        }

        if (!ApplicationUtil.isNetworkConnected()) {
            this.registeringGoogle = false;
            if (this.listener != null) {
                this.listener.onFailAuthenticateGoogleAccount(this, StringResource.getInstance().getText("Account_AuthErrorNetworkOffline"));
            }
        } else {
            // A new helper is made for each attempt, with this manager as its listener;
            // resumeGoogleAuthentication rebuilds one when this field is null.
            this.googleAccountAuthentication = new GoogleAccountAuthentication(this);
            this.googleAccountAuthentication.setActivity(this.activity);
            this.googleAccountAuthentication.startAuthentication();
        }
    }

    /**
     * Reuses the session that the Twitter session manager already holds. If there is none, it
     * tries to rebuild one from the stored token, secret and id before opening the tweet screen.
     */
    public void tweetOnTwitter(String message, String imageUrl) {
        n_2<u_2> twitterSessionManager = t_2.h().i();

        u_2 session = twitterSessionManager.e();
        if (session == null && hasTwitterAccount() && !isLoginBlocked()) {
            TwitterAuthToken authToken =
                new TwitterAuthToken(this.twitterAccessToken, this.twitterAccessTokenSecret);
            try {
                // twitterAccountId is stored as a string, so a value such as "abc" makes
                // Long.valueOf throw. The error is logged and session stays null, which marks the
                // tweet as made without a login.
                session = new u_2(authToken, Long.valueOf(this.twitterAccountId), this.twitterAccountName);
                twitterSessionManager.d(session);
            } catch (NumberFormatException e) {
                LogUtil.error("AccountManager", "openTwitterTweetDialog: twitterAccountId is invalid value: " + this.twitterAccountId, e);
            }
        }

        // Computed after the rebuild attempt, so a session restored from stored credentials counts
        // as an existing login.
        this.shareTwitterWithLogin = (session == null);
        if (this.listener != null) {
            // The start callback passes the id of whatever session is now current, which is null
            // when there is none.
            this.listener.onStartTweetOnTwitter(this, getTwitterUserIdString());
        }
        openTwitterTweetDialog(message, imageUrl);
    }

    /**
     * If the SDK has no current token but a stored, unexpired account exists, an AccessToken is
     * built from the stored token, id and expiry with the public_profile permission and made
     * current.
     */
    public void shareOnFacebook(String url) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null && hasFacebookAccount() && !isFacebookAccessTokenExpired()) {
            String applicationId = IbisPaintApplication.getApplication().getResources().getString(R.string.facebook_app_id);
            accessToken = new AccessToken(this.facebookAccessToken,
                                          applicationId,
                                          this.facebookAccountId,
                                          getFacebookPermissions(),
                                          null,
                                          null,
                                          null,
                                          new Date(this.facebookAccessTokenExpireDate),
                                          null,
                                          null);
            AccessToken.setCurrentAccessToken(accessToken);
        }

        // As with Twitter, a token rebuilt from stored fields counts as a login; only a missing
        // token marks the share for logout in the share callback.
        this.shareFacebookWithLogin = (accessToken == null);
        if (this.listener != null) {
            // The start event passes the stored facebookAccountId, whereas the share callbacks use
            // getFacebookUserId.
            this.listener.onStartShareOnFacebook(this, this.facebookAccountId);
        }
        openFacebookShareDialog(url);
    }

    /**
     * Does nothing while a Facebook login is registering. The expiry date is kept, but with the id
     * and token null, hasFacebookAccount reports false.
     */
    public void logOutFacebookAccount() {
        if (this.registeringFacebook) {
            return;
        }

        this.facebookAccountId = null;
        this.facebookAccountName = null;
        this.facebookAccessToken = null;
        this.facebookAccessTokenSecret = null;

        LoginManager.getInstance().logOut();
    }

    /**
     * Refused while a Google login is registering; useOwnGoogleAccount is left as it is.
     */
    public void clearGoogleAccount() {
        if (this.registeringGoogle) {
            return;
        }

        this.googleId = null;
        this.googleAuthenticationData = null;
    }

    /**
     * Refused while a Twitter login is registering. The expiry field is kept, and a() is called on
     * the session manager only when its e() returns a non-null value.
     */
    public void clearTwitterAccount() {
        if (this.registeringTwitter) {
            return;
        }

        this.twitterAccountId = null;
        this.twitterAccountName = null;
        this.twitterProfileName = null;
        this.twitterAccessToken = null;
        this.twitterAccessTokenSecret = null;

        n_2<u_2> sessionManager = t_2.h().i();
        if (sessionManager != null && sessionManager.e() != null) {
            sessionManager.a();
        }
    }

    /**
     * Refused while Apple sign-in is registering; otherwise all five Apple fields are cleared.
     */
    public void clearAppleAccount() {
        if (this.registeringApple) {
            return;
        }

        this.appleUserId = null;
        this.appleUserName = null;
        this.appleAccessToken = null;
        this.appleAccessTokenExpireDate = 0;
        this.signInWithAppleId = null;
    }

    /**
     * Asks the Graph API for id and name using the SDK's current token and reports through
     * onValidateAuthenticationFacebookAccount. A null object gives the unknown-error text and a
     * JSON failure gives its message. Success updates only the stored id and name, leaving the
     * token fields untouched.
     */
    public void validateFacebookAccount() {
        GraphRequest meRequest = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                LogUtil.debug("AccountManager", "requestFacebookMe - onCompleted: isUIThread: " + ApplicationUtil.isUIThread());

                FacebookRequestError error = response.getError();
                if (error == null) {
                    if (object == null) {
                        if (listener != null) {
                            listener.onValidateAuthenticationFacebookAccount(ServiceAccountManager.this, StringResource.getInstance().getText("Account_AuthErrorUnknown"), false, "", "");
                        }
                        return;
                    }

                    String id;
                    String name;

                    try {
                        id = object.getString("id");
                        name = object.getString("name");
                    } catch (JSONException e) {
                        if (listener != null) {
                            listener.onValidateAuthenticationFacebookAccount(ServiceAccountManager.this, getErrorMessage(e), false, "", "");
                        }
                        return;
                    }

                    facebookAccountId = id;
                    facebookAccountName = name;
                    if (listener != null) {
                        listener.onValidateAuthenticationFacebookAccount(ServiceAccountManager.this, "", false, facebookAccountId, facebookAccountName);
                    }
                } else {
                    // Codes 190 and 2500 are reported as tokenExpired with empty strings; any
                    // other code gets its text from getFacebookErrorMessage.
                    int code = error.getErrorCode();
                    if (code == 190 || code == 2500) {
                        // Token expired
                        if (listener != null) {
                            listener.onValidateAuthenticationFacebookAccount(ServiceAccountManager.this, "", true, "", "");
                        }
                    } else {
                        if (listener != null) {
                            listener.onValidateAuthenticationFacebookAccount(ServiceAccountManager.this, getFacebookErrorMessage(error), false, "", "");
                        }
                    }
                }
            }
        });
        Bundle parameters = new Bundle();
        // Limits the me request to the two fields the callback reads; getString throws
        // JSONException when either one is missing.
        parameters.putString("fields", "id,name");
        meRequest.setParameters(parameters);
        meRequest.executeAsync();
    }

    /**
     * Returns without any listener call when there is no session manager or no current session, so
     * the caller gets no answer in that case.
     */
    public void validateTwitterAccount() {
        n_2<u_2> twitterSessionManager = t_2.h().i();
        if (twitterSessionManager == null) {
            return;
        }

        u_2 session = twitterSessionManager.e();
        if (session == null) {
            return;
        }
        LogUtil.debug("AccountManager", "getTwitterUserProfileName: this=" + this + ", listener=" + this.listener);

        c_2<s_2> callback = new c_2<s_2>() {
            @Override
            public void d(l_2<s_2> result) {
                // Copies result.a.o, r and p into twitterAccountId, twitterAccountName and
                // twitterProfileName and reports them; the token fields are left unchanged.
                twitterAccountId = result.a.o;
                twitterAccountName = result.a.r;
                twitterProfileName = result.a.p;
                if (listener != null) {
                    listener.onValidateAuthenticationTwitterAccount(ServiceAccountManager.this, "", false, twitterAccountId, twitterAccountName, twitterProfileName);
                }
            }

            @Override
            public void c(TwitterException e) {
                if (listener != null) {
                    if (e instanceof TwitterApiException) {
                        TwitterApiException twitterApiException = (TwitterApiException) e;
                        // An API error whose b() is 89 is reported as tokenExpired with empty
                        // strings; any other failure passes the text from getTwitterErrorMessage.
                        if (twitterApiException.b() == 89) {
                            if (listener != null) {
                                listener.onValidateAuthenticationTwitterAccount(ServiceAccountManager.this, "", true, "", "", "");
                            }
                            return;
                        }
                    }

                    if (listener != null) {
                        listener.onValidateAuthenticationTwitterAccount(ServiceAccountManager.this, getTwitterErrorMessage(e, null), false, "", "", "");
                    }
                }
            }
        };

        TwitterUsersShowApi twitterUsersShowApi = new TwitterUsersShowApi(session);
        TwitterUsersShowService usersShowService = twitterUsersShowApi.createUsersShowService();
        // session.c() supplies the user_id query value; the callback runs later, after this method
        // has returned.
        usersShowService.show(session.c(), null, false).U(callback);
    }

	/*--------------------------------------------------------------------------
	 * Lifecycle methods
	 *--------------------------------------------------------------------------*/
    public void onStart() {}
    /**
     * These lifecycle hooks do nothing and hold no state.
     */
    public void onStop() {}

    public void onResume() {}

    public void onPause() {}

    /**
     * Routes a result by request code in this order: 100 for the tweet screen, 101 for Apple
     * sign-in, the Twitter auth client's own code, and otherwise the Facebook CallbackManager.
     * Returns true when one of the first three matches, or else whatever the Facebook manager
     * returns.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100) {
            if (listener != null) {
                // The id is read before the temporary session is cleared below, so the success or
                // cancel callback still gets the id used for the tweet. The whole branch, session
                // cleanup included, runs only when a listener is set.
                String userId = getTwitterUserIdString();
                if (shareTwitterWithLogin) {
                    shareTwitterWithLogin = false;
                    n_2<u_2> session = t_2.h().i();
                    if (session.e() != null) {
                        session.a();
                    }
                }
                // RESULT_OK counts as a posted tweet; any other code is reported as a cancel.
                if (resultCode == Activity.RESULT_OK) {
                    listener.onSuccessTweetOnTwitter(this, userId);
                } else {
                    listener.onCancelTweetOnTwitter(this, userId);
                }
            }
            return true;
        } else if (requestCode == 101) {
            // Cleared before the listener runs, so it can start a new attempt, and even when
            // there is no listener.
            this.registeringApple = false;
            if (listener != null) {
                if (resultCode == Activity.RESULT_OK) {
                    String code = data.getStringExtra("code");
                    String idToken = data.getStringExtra("id_token");
                    String user = data.getStringExtra("user");
                    String name = data.getStringExtra("name");
                    listener.onSuccessAuthenticateAppleAccount(this, code, idToken, user, name);
                } else if (resultCode == 1) {
                    String error = data.getStringExtra("error");
                    listener.onFailAuthenticateAppleAccount(this, error);
                } else {
                    listener.onCancelAuthenticateAppleAccount(this);
                }
            }
            return true;
        } else if (this.twitterAuthClient != null && this.twitterAuthClient.getRequestCode() == requestCode) {
            // firstAuth is true when the result reaches an instance that did not start this login,
            // such as one recreated after the start, since twitterAuthPending is not saved. The
            // result is then adopted: the flags are raised, and start is reported unless
            // registering was already restored.
            boolean firstAuth = !this.twitterAuthPending;
            if (firstAuth) {
                this.twitterAuthPending = true;
                if (!this.registeringTwitter) {
                    this.registeringTwitter = true;
                    if (listener != null) {
                        listener.onStartAuthenticateTwitterAccount(this);
                    }
                }
            }

            // If the auth client no longer reports an authorization in progress, the result cannot
            // be completed. RESULT_OK is then reported as the
            // Account_AuthErrorTwitterCannotContinue failure, and any other code as a cancel.
            if (!isTwitterAuthorizeInProgress()) {
                LogUtil.error("AccountManager", "onActivityResult: Cannot continue to authenticate Twitter account because this app was killed.");
                this.registeringTwitter = false;
                this.twitterAuthPending = false;
                if (listener != null) {
                    if (resultCode == Activity.RESULT_OK) {
                        String message = StringResource.getInstance().getText("Account_AuthErrorTwitterCannotContinue");
                        listener.onFailAuthenticateTwitterAccount(this, message);
                    } else {
                        listener.onCancelAuthenticateTwitterAccount(this);
                    }
                }
                return true;
            }

            // Saved in the static field before delegating, so the failure callback from
            // startTwitterAuthentication can tell a user cancel from an error; that callback
            // resets it to Integer.MIN_VALUE.
            ServiceAccountManager.twitterAuthResultCode = resultCode;
            try {
                // A BadParcelableException from the client is logged and swallowed, and the result
                // is still treated as consumed.
                this.twitterAuthClient.onActivityResult(requestCode, resultCode, data);
            } catch (BadParcelableException e) {
                // Ignore
                LogUtil.warning("AccountManager", "onActivityResult: TwitterAuthClient.onActivityResult failed.", e);
            }

            // For an adopted result the flags are cleared again here, right after the client
            // returns, whatever its callback did.
            if (firstAuth) {
                this.registeringTwitter = false;
                this.twitterAuthPending = false;
            }
            return true;
        }

        try {
            // Anything not matched above, including Facebook login and share results, goes to the
            // shared CallbackManager. A BadParcelableException there is logged and reported as
            // unhandled.
            return this.facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        } catch (BadParcelableException e) {
            LogUtil.warning("AccountManager", "onActivityResult: Facebook's CallbackManager.onActivityResult failed.", e);
            return false;
        }
    }

    /**
     * Writes every credential field and the pending-share state under fixed
     * SERVICE_ACCOUNT_MANAGER_ keys. restoreState reads the same keys, so the two methods must
     * change together.
     */
    public void saveState(Bundle outState)
    {
        outState.putBoolean("SERVICE_ACCOUNT_MANAGER_LOADED", this.loaded);
        if (this.uploadService != null) {
            // A null uploadService is written as -1, which restoreState turns back into null.
            outState.putInt("SERVICE_ACCOUNT_MANAGER_UPLOAD_SERVICE_ID", this.uploadService.ordinal());
        } else {
            outState.putInt("SERVICE_ACCOUNT_MANAGER_UPLOAD_SERVICE_ID", -1);
        }
        outState.putString("SERVICE_ACCOUNT_MANAGER_TWITTER_ACCOUNT_ID", this.twitterAccountId);
        outState.putString("SERVICE_ACCOUNT_MANAGER_TWITTER_ACCOUNT_NAME", this.twitterAccountName);
        outState.putString("SERVICE_ACCOUNT_MANAGER_TWITTER_PROFILE_NAME", this.twitterProfileName);
        outState.putString("SERVICE_ACCOUNT_MANAGER_TWITTER_ACCESS_TOKEN", this.twitterAccessToken);
        outState.putString("SERVICE_ACCOUNT_MANAGER_TWITTER_ACCESS_TOKEN_SECRET", this.twitterAccessTokenSecret);
        outState.putLong("SERVICE_ACCOUNT_MANAGER_TWITTER_ACCESS_TOKEN_EXPIRE_DATE", this.twitterAccessTokenExpireDate);
        outState.putString("SERVICE_ACCOUNT_MANAGER_FACEBOOK_ACCOUNT_ID", this.facebookAccountId);
        outState.putString("SERVICE_ACCOUNT_MANAGER_FACEBOOK_ACCOUNT_NAME", this.facebookAccountName);
        outState.putString("SERVICE_ACCOUNT_MANAGER_FACEBOOK_ACCOUNT_ACCESS_TOKEN", this.facebookAccessToken);
        outState.putString("SERVICE_ACCOUNT_MANAGER_FACEBOOK_ACCOUNT_ACCESS_TOKEN_SECRET", this.facebookAccessTokenSecret);
        outState.putLong("SERVICE_ACCOUNT_MANAGER_FACEBOOK_ACCESS_TOKEN_EXPIRE_DATE", this.facebookAccessTokenExpireDate);
        outState.putBoolean("SERVICE_ACCOUNT_MANAGER_IS_USE_OWN_GOOGLE_ACCOUNT", this.useOwnGoogleAccount);
        outState.putString("SERVICE_ACCOUNT_MANAGER_GOOGLE_ID", this.googleId);
        outState.putString("SERVICE_ACCOUNT_MANAGER_GOOGLE_ACCOUNT_AUTHENTICATION_DATA", this.googleAuthenticationData);
        outState.putString("SERVICE_ACCOUNT_MANAGER_APPLE_USER_ID", this.appleUserId);
        outState.putString("SERVICE_ACCOUNT_MANAGER_APPLE_USER_NAME", this.appleUserName);
        outState.putString("SERVICE_ACCOUNT_MANAGER_APPLE_ACCESS_TOKEN", this.appleAccessToken);
        outState.putLong("SERVICE_ACCOUNT_MANAGER_APPLE_ACCESS_TOKEN_EXPIRE_DATE", this.appleAccessTokenExpireDate);
        outState.putString("SERVICE_ACCOUNT_MANAGER_SIGN_IN_WITH_APPLE_ID", this.signInWithAppleId);

        outState.putBoolean("SERVICE_ACCOUNT_MANAGER_GLAPE_MODE", this.glapeMode);
        // The registering flags are saved only in glapeMode; twitterAuthPending is never saved.
        if (this.glapeMode) {
            outState.putBoolean("SERVICE_ACCOUNT_MANAGER_REGISTERING_TWITTER", this.registeringTwitter);
            outState.putBoolean("SERVICE_ACCOUNT_MANAGER_REGISTERING_FACEBOOK", this.registeringFacebook);
            outState.putBoolean("SERVICE_ACCOUNT_MANAGER_REGISTERING_GOOGLE", this.registeringGoogle);
            outState.putBoolean("SERVICE_ACCOUNT_MANAGER_REGISTERING_APPLE", this.registeringApple);
        }

        // The pending-share values are saved so that a tweet or share result arriving after
        // recreation can still be handled and, for a share made without a login, followed by
        // logout.
        outState.putBoolean("SERVICE_ACCOUNT_MANAGER_SHARE_TWITTER_WITH_LOGIN", this.shareTwitterWithLogin);
        outState.putBoolean("SERVICE_ACCOUNT_MANAGER_RETRY_FACEBOOK_ACCOUNT_REGISTRATION", this.retryFacebookRegistration);
        outState.putInt("SERVICE_ACCOUNT_MANAGER_STATE_FACEBOOK_SHARE_REQUEST_CODE", this.facebookShareRequestCode);
        outState.putBoolean("SERVICE_ACCOUNT_MANAGER_SHARE_FACEBOOK_WITH_LOGIN", this.shareFacebookWithLogin);
    }

    /**
     * A null bundle leaves every field unchanged. Each getter falls back to the current field
     * value, so a missing key keeps whatever the constructor or loadFromConfiguration set.
     */
    public void restoreState(Bundle savedInstanceState)
    {
        if (savedInstanceState != null) {
            this.loaded = savedInstanceState.getBoolean("SERVICE_ACCOUNT_MANAGER_LOADED", this.loaded);
            int uploadServiceId = savedInstanceState.getInt("SERVICE_ACCOUNT_MANAGER_UPLOAD_SERVICE_ID", -1);
            // -1 means no upload service; any other value is passed to UploadService.fromOrdinal.
            if (uploadServiceId != -1) {
                this.uploadService = UploadService.fromOrdinal(uploadServiceId);
            } else {
                this.uploadService = null;
            }
            this.twitterAccountId = savedInstanceState.getString("SERVICE_ACCOUNT_MANAGER_TWITTER_ACCOUNT_ID", this.twitterAccountId);
            this.twitterAccountName = savedInstanceState.getString("SERVICE_ACCOUNT_MANAGER_TWITTER_ACCOUNT_NAME", this.twitterAccountName);
            this.twitterProfileName = savedInstanceState.getString("SERVICE_ACCOUNT_MANAGER_TWITTER_PROFILE_NAME", this.twitterProfileName);
            this.twitterAccessToken = savedInstanceState.getString("SERVICE_ACCOUNT_MANAGER_TWITTER_ACCESS_TOKEN", this.twitterAccessToken);
            this.twitterAccessTokenSecret = savedInstanceState.getString("SERVICE_ACCOUNT_MANAGER_TWITTER_ACCESS_TOKEN_SECRET", this.twitterAccessTokenSecret);
            this.twitterAccessTokenExpireDate = savedInstanceState.getLong("SERVICE_ACCOUNT_MANAGER_TWITTER_ACCESS_TOKEN_EXPIRE_DATE", this.twitterAccessTokenExpireDate);
            this.facebookAccountId = savedInstanceState.getString("SERVICE_ACCOUNT_MANAGER_FACEBOOK_ACCOUNT_ID", this.facebookAccountId);
            this.facebookAccountName = savedInstanceState.getString("SERVICE_ACCOUNT_MANAGER_FACEBOOK_ACCOUNT_NAME", this.facebookAccountName);
            this.facebookAccessToken = savedInstanceState.getString("SERVICE_ACCOUNT_MANAGER_FACEBOOK_ACCOUNT_ACCESS_TOKEN", this.facebookAccessToken);
            this.facebookAccessTokenSecret = savedInstanceState.getString("SERVICE_ACCOUNT_MANAGER_FACEBOOK_ACCOUNT_ACCESS_TOKEN_SECRET", this.facebookAccessTokenSecret);
            this.facebookAccessTokenExpireDate = savedInstanceState.getLong("SERVICE_ACCOUNT_MANAGER_FACEBOOK_ACCESS_TOKEN_EXPIRE_DATE", this.facebookAccessTokenExpireDate);
            this.useOwnGoogleAccount = savedInstanceState.getBoolean("SERVICE_ACCOUNT_MANAGER_IS_USE_OWN_GOOGLE_ACCOUNT", this.useOwnGoogleAccount);
            this.googleId = savedInstanceState.getString("SERVICE_ACCOUNT_MANAGER_GOOGLE_ID", this.googleId);
            this.googleAuthenticationData = savedInstanceState.getString("SERVICE_ACCOUNT_MANAGER_GOOGLE_ACCOUNT_AUTHENTICATION_DATA", this.googleAuthenticationData);
            this.appleUserId = savedInstanceState.getString("SERVICE_ACCOUNT_MANAGER_APPLE_USER_ID", this.appleUserId);
            this.appleUserName = savedInstanceState.getString("SERVICE_ACCOUNT_MANAGER_APPLE_USER_NAME", this.appleUserName);
            this.appleAccessToken = savedInstanceState.getString("SERVICE_ACCOUNT_MANAGER_APPLE_ACCESS_TOKEN", this.appleAccessToken);
            this.appleAccessTokenExpireDate = savedInstanceState.getLong("SERVICE_ACCOUNT_MANAGER_APPLE_ACCESS_TOKEN_EXPIRE_DATE", this.appleAccessTokenExpireDate);
            this.signInWithAppleId = savedInstanceState.getString("SERVICE_ACCOUNT_MANAGER_SIGN_IN_WITH_APPLE_ID", this.signInWithAppleId);

            this.glapeMode = savedInstanceState.getBoolean("SERVICE_ACCOUNT_MANAGER_GLAPE_MODE", this.glapeMode);
            // glapeMode is read from the bundle first, so its saved value decides whether the
            // registering flags are read.
            if (this.glapeMode) {
                this.registeringTwitter = savedInstanceState.getBoolean("SERVICE_ACCOUNT_MANAGER_REGISTERING_TWITTER", this.registeringTwitter);
                this.registeringFacebook = savedInstanceState.getBoolean("SERVICE_ACCOUNT_MANAGER_REGISTERING_FACEBOOK", this.registeringFacebook);
                this.registeringGoogle = savedInstanceState.getBoolean("SERVICE_ACCOUNT_MANAGER_REGISTERING_GOOGLE", this.registeringGoogle);
                this.registeringApple = savedInstanceState.getBoolean("SERVICE_ACCOUNT_MANAGER_REGISTERING_APPLE", this.registeringApple);
            }

            this.shareTwitterWithLogin = savedInstanceState.getBoolean("SERVICE_ACCOUNT_MANAGER_SHARE_TWITTER_WITH_LOGIN", this.shareTwitterWithLogin);
            this.shareFacebookWithLogin = savedInstanceState.getBoolean("SERVICE_ACCOUNT_MANAGER_SHARE_FACEBOOK_WITH_LOGIN", this.shareFacebookWithLogin);
            this.facebookShareRequestCode = savedInstanceState.getInt("SERVICE_ACCOUNT_MANAGER_STATE_FACEBOOK_SHARE_REQUEST_CODE", this.facebookShareRequestCode);
            // A non-zero code means a share dialog was open when the state was saved.
            // Re-registering the share callback for that code on the shared CallbackManager lets
            // its result reach createFacebookShareCallback.
            if (this.facebookShareRequestCode != 0) {
                ShareInternalUtility.registerSharerCallback(this.facebookShareRequestCode, this.facebookCallbackManager, createFacebookShareCallback());
            }
            this.retryFacebookRegistration = savedInstanceState.getBoolean("SERVICE_ACCOUNT_MANAGER_RETRY_FACEBOOK_ACCOUNT_REGISTRATION", this.retryFacebookRegistration);
        }
    }

    /**
     * Continues a Google sign-in when the activity returns. An ongoing registration reuses its
     * helper or rebuilds it; a pending one reported by
     * GoogleAccountAuthentication.hasPendingAuthentication is adopted as a new registration with
     * its own start event. Does nothing if neither case holds.
     */
    public void resumeGoogleAuthentication() {
        if (this.registeringGoogle) {
            if (this.googleAccountAuthentication == null) {
                this.googleAccountAuthentication = new GoogleAccountAuthentication(this);
                this.googleAccountAuthentication.setActivity(this.activity);
            }
            this.googleAccountAuthentication.resumeAuthentication();
        } else if (GoogleAccountAuthentication.hasPendingAuthentication()) {
            this.registeringGoogle = true;
            if (this.listener != null) {
                this.listener.onStartAuthenticateGoogleAccount(this);
            }
            this.googleAccountAuthentication = new GoogleAccountAuthentication(this);
            this.googleAccountAuthentication.setActivity(this.activity);
            this.googleAccountAuthentication.resumeAuthentication();
        }
    }

    /**
     * Cancels the Twitter authorization only when the activity is finishing and a Twitter login is
     * registering; registeringTwitter is not changed here.
     */
    public void cancelTwitterAuthorize(boolean finishing) {
        if (finishing && this.registeringTwitter) {
            if (this.twitterAuthClient != null) {
                this.twitterAuthClient.cancelAuthorize();
            }
        }
    }

    /**
     * Forwards to onLoggedInOutPlatform when a listener is set; platformToken is passed on as the
     * platform argument.
     */
    public void notifyLoggedInOutPlatform(boolean isLogin, String userName, int platformToken) {
        if (this.listener != null) {
            this.listener.onLoggedInOutPlatform(isLogin, userName, platformToken);
        }
    }

	/*--------------------------------------------------------------------------
	 * Private methods
	 *--------------------------------------------------------------------------*/

    private void updateShareTool(boolean isLogin) {
        // Tells the application's share tool whether an account authentication is running. It is
        // called only from the Google listener methods: true on start and false on every outcome.
        IbisPaintApplication.getApplication().getShareToolOwner().getShareTool().setAccountAuthenticating(isLogin);
    }

    // Private methods of Twitter account
    private void startTwitterAuthentication() {
        // The success path does not finish the login. It looks up the profile through
        // getTwitterUserProfileName, whose callbacks clear the flags and report the outcome.
        c_2<u_2> callback = new c_2<u_2>() {
            @Override
            public void d(l_2<u_2> result) {
                LogUtil.debug("AccountManager", "authenticateTwitterAccount: Callback.success: Authenticating a Twitter account was successful.");
                LogUtil.debug("AccountManager", " isUIThread=" + ApplicationUtil.isUIThread());
                LogUtil.debug("AccountManager", " result.data.id=" + result.a.b());
                LogUtil.debug("AccountManager", " result.data.userId=" + result.a.c());
                LogUtil.debug("AccountManager", " result.data.userName=" + result.a.d());
                LogUtil.debug("AccountManager", " result.data.authToken.token=(hidden)");
                LogUtil.debug("AccountManager", " result.data.authToken.secret=(hidden)");

                // The stored result code is not needed once authorization has succeeded, so it is
                // reset for the next attempt.
                ServiceAccountManager.twitterAuthResultCode = Integer.MIN_VALUE;

                // The session is read from the session manager rather than taken from the result.
                // If the manager holds none, the login fails with the "Session is null." default
                // text.
                u_2 session = t_2.h().i().e();
                if (session == null) {
                    registeringTwitter = false;
                    twitterAuthPending = false;
                    if (listener != null) {
                        listener.onFailAuthenticateTwitterAccount(ServiceAccountManager.this, getTwitterErrorMessage(null, "Session is null."));
                    }
                } else {
                    // result.a.c() is passed as the user id for the profile lookup.
                    getTwitterUserProfileName(session, result.a.c());
                }
            }

            @Override
            public void c(TwitterException e) {
                LogUtil.error("AccountManager", "authenticateTwitterAccount: Callback.failure: Failed to authenticate a Twitter account.", e);

                registeringTwitter = false;
                twitterAuthPending = false;
                if (listener != null) {
                    // Maps the result code saved in handleActivityResult. RESULT_CANCELED is a
                    // cancel. RESULT_FIRST_USER is a cancel only for a TwitterAuthException with
                    // the bundle-incomplete message, and a failure otherwise. Any other code,
                    // including the unset Integer.MIN_VALUE, is a failure.
                    if (ServiceAccountManager.twitterAuthResultCode == Activity.RESULT_CANCELED) {
                        listener.onCancelAuthenticateTwitterAccount(ServiceAccountManager.this);
                    } else if (ServiceAccountManager.twitterAuthResultCode == Activity.RESULT_FIRST_USER) {
                        if ((e instanceof TwitterAuthException) && "Failed to get authorization, bundle incomplete".equals(e.getMessage())) {
                            listener.onCancelAuthenticateTwitterAccount(ServiceAccountManager.this);
                        } else {
                            listener.onFailAuthenticateTwitterAccount(ServiceAccountManager.this, getTwitterErrorMessage(e, null));
                        }
                    } else {
                        listener.onFailAuthenticateTwitterAccount(ServiceAccountManager.this, getTwitterErrorMessage(e, null));
                    }
                }
                // Reset after the listener runs, so a later failure without a new result code is
                // not mistaken for a cancel.
                ServiceAccountManager.twitterAuthResultCode = Integer.MIN_VALUE;
            }
        };
        this.twitterAuthClient.authorize(this.activity, callback);
    }

    /**
     * Reads the private authState field of the TwitterAuthClient by reflection and calls its
     * isAuthorizeInProgress method. Each of the four caught reflection errors is logged and yields
     * false, as does a result that is not a Boolean, so a failed lookup reads as no authorization
     * in progress.
     */
    private boolean isTwitterAuthorizeInProgress() {
        boolean isAuthorizeInProgress = false;
        try {
            Field authStateField = this.twitterAuthClient.getClass().getDeclaredField("authState");
            authStateField.setAccessible(true);
            Object authStateObject = authStateField.get(this.twitterAuthClient);
            Method method = authStateObject.getClass().getDeclaredMethod("isAuthorizeInProgress");
            Object result = method.invoke(authStateObject);
            if (result instanceof Boolean) {
                isAuthorizeInProgress = (Boolean) result;
            }
        } catch (NoSuchFieldException e) {
            LogUtil.error("AccountManager", "isTwitterAuthorizeInProgress: Failed to get TwitterAuthClient.authState field.", e);
        } catch (IllegalAccessException e) {
            LogUtil.error("AccountManager", "isTwitterAuthorizeInProgress: Couldn't access TwitterAuthClient.authState field.", e);
        } catch (NoSuchMethodException e) {
            LogUtil.error("AccountManager", "isTwitterAuthorizeInProgress: Failed to get TwitterAuthClient.isAuthorizeInProgress method.", e);
        } catch (InvocationTargetException e) {
            LogUtil.error("AccountManager", "isTwitterAuthorizeInProgress: Couldn't invoke TwitterAuthClient.isAuthorizeInProgress method.", e);
        }
        return isAuthorizeInProgress;
    }

    /**
     * Looks up the Twitter user by id. On success it stores the profile fields with the token and
     * secret from the session, clears the flags and reports success. A null session or a userId of
     * 0 returns at once without any callback.
     */
    private void getTwitterUserProfileName(u_2 session, final long userId) {
        if (session == null || userId == 0) {
            return;
        }
        LogUtil.debug("AccountManager", "getTwitterUserProfileName: this=" + this + ", listener=" + this.listener);

        c_2<s_2> callback = new c_2<s_2>() {
            @Override
            public void d(l_2<s_2> result) {
                LogUtil.debug("AccountManager", "getTwitterUserProfileName: Callback.success: Getting the information of Twitter account was successful.");
                LogUtil.debug("AccountManager", " isUIThread=" + ApplicationUtil.isUIThread());
                LogUtil.debug("AccountManager", " result.data.id=" + result.a.n);
                LogUtil.debug("AccountManager", " result.data.screenName=" + result.a.r);
                LogUtil.debug("AccountManager", " result.data.name=" + result.a.p);

                // The session's a() result is cast to TwitterAuthToken, and its token and secret
                // are stored alongside the profile.
                TwitterAuthToken token = (TwitterAuthToken) session.a();

                twitterAccountId = result.a.o;
                twitterAccountName = result.a.r;
                twitterProfileName = result.a.p;
                twitterAccessToken = token.token;
                twitterAccessTokenSecret = token.secret;
                // No expiry is recorded for Twitter, so the field is set to 0 and the success
                // callback also receives 0.
                twitterAccessTokenExpireDate = 0;

                registeringTwitter = false;
                twitterAuthPending = false;
                if (listener != null) {
                    listener.onSuccessAuthenticateTwitterAccount(ServiceAccountManager.this, twitterAccountId, twitterAccountName, twitterProfileName, twitterAccessToken, twitterAccessTokenSecret, 0);
                }
            }

            @Override
            public void c(TwitterException e) {
                LogUtil.error("AccountManager", "getTwitterUserProfileName: Callback.failure: Failed to get the information of Twitter account: " + userId, e);
                LogUtil.debug("AccountManager", " isUIThread=" + ApplicationUtil.isUIThread());

                // A failed lookup fails the whole login even though authorization itself
                // succeeded, and nothing is stored.
                registeringTwitter = false;
                twitterAuthPending = false;
                if (listener != null) {
                    listener.onFailAuthenticateTwitterAccount(ServiceAccountManager.this, getTwitterErrorMessage(e, null));
                }
            }
        };

        TwitterUsersShowApi usersShowApi = new TwitterUsersShowApi(session);
        TwitterUsersShowService usersShowService = usersShowApi.createUsersShowService();
        usersShowService.show(userId, null, false).U(callback);
    }

    /**
     * The default text is the first argument of the ErrorUtil call. startTwitterAuthentication
     * passes only a default, with a null exception, when the session is missing.
     */
    private String getTwitterErrorMessage(TwitterException e, String defaultValue) {
        return ErrorUtil.getErrorMessage(defaultValue, e);
    }

    /**
     * Returns null when there is no current session; otherwise returns account.c() as a decimal
     * string, which the tweet callbacks use as the account id.
     */
    private String getTwitterUserIdString() {
        String userIdString = null;
        u_2 account = t_2.h().i().e();
        if (account != null) {
            userIdString = String.valueOf(account.c());
        }
        return userIdString;
    }

    /**
     * Each early exit reports onFailTweetOnTwitter and resets shareTwitterWithLogin, because no
     * result for request code 100 will arrive to clean up.
     */
    private void openTwitterTweetDialog(String message, String imageUrl) {
        if (this.activity == null) {
            LogUtil.error("AccountManager", "openTwitterTweetDialog: activity is null.");
            if (this.listener != null) {
                this.listener.onFailTweetOnTwitter(this, getTwitterUserIdString(), "activity is null.");
            }
            this.shareTwitterWithLogin = false;
            return;
        }

        if (!ApplicationUtil.isNetworkConnected()) {
            if (this.listener != null) {
                this.listener.onFailTweetOnTwitter(this, getTwitterUserIdString(), StringResource.getInstance().getText("Account_AuthErrorNetworkOffline"));
            }
            this.shareTwitterWithLogin = false;
            return;
        }

        k_2 twitterComposer = new k_2(this.activity);
        twitterComposer.e(message);

        // A null or empty imageUrl posts text only; a malformed URL aborts the tweet with "Invalid
        // URL".
        if (imageUrl != null && imageUrl.length() > 0) {
            try {
                twitterComposer.f(new URL(imageUrl));
            } catch (MalformedURLException e) {
                LogUtil.error("AccountManager", "openTwitterTweetDialog: Failed to create URL class.", e);
                if (this.listener != null) {
                    this.listener.onFailTweetOnTwitter(this, getTwitterUserIdString(), "Invalid URL");
                }
                this.shareTwitterWithLogin = false;
                return;
            }
        }

        Intent tweetComposerIntent = twitterComposer.a();
        try {
            // Request code 100 routes the result to the first branch of handleActivityResult.
            this.activity.startActivityForResult(tweetComposerIntent, 100);
        } catch (ActivityNotFoundException e) {
            LogUtil.error("AccountManager", "openTwitterTweetDialog: Failed to start an intent for tweeting.", e);
            if (this.listener != null) {
                this.listener.onFailTweetOnTwitter(this, getTwitterUserIdString(), "Failed to launch tweeting screen.");
            }
            this.shareTwitterWithLogin = false;
            return;
        }
        // d() is called on the composer only after the activity has launched without an exception.
        twitterComposer.d();
    }

    // Private methods of Facebook account
    private void loginWithFacebook() {
        // NATIVE_WITH_FALLBACK is set on the shared LoginManager before each login. The outcome
        // reaches the callback from createFacebookLoginCallback through the shared
        // CallbackManager.
        LoginManager instance = LoginManager.getInstance();
        instance.setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
        instance.logInWithReadPermissions(this.activity, getFacebookPermissions());
    }

    /**
     * Null when the SDK has no current token or the token has expired; the share callbacks use
     * this as the account id.
     */
    private String getFacebookUserId() {
        String id = null;
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null && !token.isExpired()) {
            id = token.getUserId();
        }
        return id;
    }

    /**
     * Picks the first non-empty value among the user message, the technical error message and the
     * user title. If all are empty it joins the codes, so error code 100 with sub code 33 gives
     * "100:33".
     */
    private String getFacebookErrorMessage(FacebookRequestError error) {
        String message = error.getErrorUserMessage();
        String title = error.getErrorUserTitle();
        String detailMessage = error.getErrorMessage();
        if (message != null && message.length() > 0) {
            return message;
        } else if (detailMessage != null && detailMessage.length() > 0) {
            return detailMessage;
        } else if (title != null && title.length() > 0) {
            return title;
        } else {
            return Integer.toString(error.getErrorCode()) + ":" + Integer.toString(error.getSubErrorCode());
        }
    }

    /**
     * Returns a new single-element list on each call. onSuccess checks exactly these permissions
     * for denial, and shareOnFacebook grants them to a rebuilt token.
     */
    private List<String> getFacebookPermissions() {
        List<String> permissions = new ArrayList<String>(1);
        permissions.add("public_profile");
        return permissions;
    }

    private FacebookCallback<LoginResult> createFacebookLoginCallback() {
        return new FacebookCallback<LoginResult>() {
            // Starts the registration if a login result arrives without one in progress
            private boolean canContinueAuthentication() {
                // Lets a login result proceed when a Facebook registration is running. If none is
                // running but Twitter or Google is registering, the result is dropped. Otherwise a
                // registration is started on the spot with its start event, so a result that
                // reaches a recreated instance is still handled.
                if (registeringFacebook) {
                    return true;
                }

                if (isAnyAccountAuthenticating()) {
                    return false;
                }

                registeringFacebook = true;
                if (listener != null) {
                    listener.onStartAuthenticateFacebookAccount(ServiceAccountManager.this);
                }

                return true;
            }

            @Override
            public void onSuccess(LoginResult loginResult) {
                LogUtil.debug("AccountManager", "FacebookCallback<LoginResult>.onSuccess: isUIThread: " + ApplicationUtil.isUIThread());

                if (!canContinueAuthentication()) {
                    LogUtil.warning("AccountManager", "FacebookCallback<LoginResult>.onSuccess: Can't continue the authentication.");
                    return;
                }

                AccessToken token = loginResult.getAccessToken();
                // A success that carries no token ends the registration as a failure.
                if (token == null) {
                    LogUtil.error("AccountManager", "FacebookCallback<LoginResult>.onSuccess: token is null!");
                    registeringFacebook = false;
                    retryFacebookRegistration = false;
                    if (listener != null) {
                        listener.onFailAuthenticateFacebookAccount(ServiceAccountManager.this, "AccessToken is null.");
                    }
                    return;
                }

                List<String> permissions = getFacebookPermissions();
                Set<String> declinedPermissions = token.getDeclinedPermissions();
                // Only the requested permissions matter: if any of them is in the declined set the
                // login fails, while other declined permissions are ignored.
                if (declinedPermissions != null && declinedPermissions.size() > 0) {
                    for (String permission : permissions) {
                        if (declinedPermissions.contains(permission)) {
                            LogUtil.error("AccountManager", "FacebookCallback<LoginResult>.onSuccess: Permission[" + permission + "] was denied!");
                            registeringFacebook = false;
                            retryFacebookRegistration = false;
                            if (listener != null) {
                                listener.onFailAuthenticateFacebookAccount(ServiceAccountManager.this, StringResource.getInstance().getText("Account_AuthErrorPermissionDenied"));
                            }
                            return;
                        }
                    }
                }

                // The login is not finished here; requestFacebookMe checks the token against the
                // me request and then stores the account.
                requestFacebookMe(token);
            }

            @Override
            public void onCancel() {
                LogUtil.debug("AccountManager", "FacebookCallback<LoginResult>.cnCancel: isUIThread: " + ApplicationUtil.isUIThread());
                if (!canContinueAuthentication()) {
                    LogUtil.warning("AccountManager", "FacebookCallback<LoginResult>.onCancel: Can't continue the authentication.");
                    return;
                }

                registeringFacebook = false;
                if (listener != null) {
                    listener.onCancelAuthenticateFacebookAccount(ServiceAccountManager.this);
                }
            }

            @Override
            public void onError(FacebookException error) {
                LogUtil.error("AccountManager", "FacebookCallback<LoginResult>.onError: isUIThread: " + ApplicationUtil.isUIThread(), error);

                if (!canContinueAuthentication()) {
                    LogUtil.warning("AccountManager", "FacebookCallback<LoginResult>.onError: Can't continue the authentication.");
                    return;
                }

                // The first FacebookAuthorizationException of a login triggers one retry: log out
                // and log in again on the UI thread, with registeringFacebook still set. A second
                // such error, any other error, or a missing activity ends the registration with
                // the error's message.
                if ((error instanceof FacebookAuthorizationException) && !retryFacebookRegistration && activity != null) {
                    retryFacebookRegistration = true;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoginManager.getInstance().logOut();
                            loginWithFacebook();
                        }
                    });
                } else {
                    registeringFacebook = false;
                    retryFacebookRegistration = false;
                    if (listener != null) {
                        listener.onFailAuthenticateFacebookAccount(ServiceAccountManager.this, getErrorMessage(error));
                    }
                }
            }
        };
    }

    /**
     * Checks the login token by asking the Graph API for the user's id and name with it. The
     * account is stored only when the returned id matches the token's user id.
     */
    private void requestFacebookMe(AccessToken token) {
        GraphRequest meRequest = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                LogUtil.debug("AccountManager", "requestFacebookMe - onCompleted: isUIThread: " + ApplicationUtil.isUIThread());

                FacebookRequestError error = response.getError();
                if (error == null && object != null) {
                    LogUtil.debug("AccountManager", "requestFacebookMe - onCompleted: MeRequest succeed.");

                    String id;
                    String name;

                    try {
                        id = object.getString("id");
                        name = object.getString("name");
                    } catch (JSONException e) {
                        LogUtil.error("AccountManager", "requestFacebookMe - onCompleted: Failed to load response.", e);
                        registeringFacebook = false;
                        if (listener != null) {
                            listener.onFailAuthenticateFacebookAccount(ServiceAccountManager.this, getErrorMessage(e));
                        }
                        return;
                    }

                    // A missing id is treated the same as a different id, so the login fails
                    // instead of storing an account for another user.
                    if (id == null || !id.equals(token.getUserId())) {
                        // UserIDが違う
                        LogUtil.error("AccountManager", "requestFacebookMe - onCompleted: UserID is mismatch. token: " + token.getUserId() + " MeRequestResponse: " + id);
                        registeringFacebook = false;
                        if (listener != null) {
                            listener.onFailAuthenticateFacebookAccount(ServiceAccountManager.this, "UserID was mismatch.");
                        }
                        return;
                    }

                    facebookAccountId = id;
                    facebookAccountName = name;
                    facebookAccessToken = token.getToken();
                    // No secret is kept for Facebook, so the field is set to null.
                    facebookAccessTokenSecret = null;
                    Date expires = token.getExpires();
                    if (expires != null) {
                        facebookAccessTokenExpireDate = expires.getTime();
                    } else {
                        // A token without an expiry gets Long.MAX_VALUE, which keeps
                        // hasFacebookAccount true and isFacebookAccessTokenExpired false.
                        facebookAccessTokenExpireDate = Long.MAX_VALUE;
                    }

                    registeringFacebook = false;
                    if (listener != null) {
                        listener.onSuccessAuthenticateFacebookAccount(ServiceAccountManager.this, facebookAccountId, facebookAccountName, facebookAccessToken, facebookAccessTokenExpireDate);
                    }
                } else if (error != null) {
                    // Every field of the error is logged, and the listener gets the text that
                    // getFacebookErrorMessage picks.
                    LogUtil.error("AccountManager", "requestFacebookMe - onCompleted: MeRequest failed.");
                    LogUtil.error("AccountManager", " Category: " + error.getCategory());
                    LogUtil.error("AccountManager", " RequestStatusCode: " + error.getRequestStatusCode());
                    LogUtil.error("AccountManager", " ErrorCode: " + error.getErrorCode());
                    LogUtil.error("AccountManager", " SubErrorCode: " + error.getSubErrorCode());
                    LogUtil.error("AccountManager", " ErrorType: " + error.getErrorType());
                    LogUtil.error("AccountManager", " ErrorMessage: " + error.getErrorMessage());
                    LogUtil.error("AccountManager", " ErrorRecoveryMessage: " + error.getErrorRecoveryMessage());
                    LogUtil.error("AccountManager", " ErrorUserMessage: " + error.getErrorUserMessage());
                    LogUtil.error("AccountManager", " ErrorUserTitle: " + error.getErrorUserTitle());
                    registeringFacebook = false;
                    if (listener != null) {
                        listener.onFailAuthenticateFacebookAccount(ServiceAccountManager.this, getFacebookErrorMessage(error));
                    }
                } else {
                    // With neither an error nor an object, the failure is reported with the
                    // generic Account_AuthErrorUnknown text.
                    LogUtil.error("AccountManager", "requestFacebookMe - onCompleted: Response object was null!");
                    registeringFacebook = false;
                    if (listener != null) {
                        listener.onFailAuthenticateFacebookAccount(ServiceAccountManager.this, StringResource.getInstance().getText("Account_AuthErrorUnknown"));
                    }
                }
            }
        });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name");
        meRequest.setParameters(parameters);
        meRequest.executeAsync();
    }

    /**
     * Fails early when there is no activity or no network, resetting shareFacebookWithLogin since
     * no share callback will run. Otherwise the callback is registered before show so the dialog's
     * result can reach it.
     */
    private void openFacebookShareDialog(String url) {
        if (this.activity == null) {
            LogUtil.error("AccountManager", "openFacebookShareDialog: activity is null.");
            if (this.listener != null) {
                this.listener.onFailShareOnFacebook(this, getFacebookUserId(), "activity is null");
            }
            this.shareFacebookWithLogin = false;
            return;
        }

        if (!ApplicationUtil.isNetworkConnected()) {
            if (this.listener != null) {
                this.listener.onFailShareOnFacebook(this, getFacebookUserId(), StringResource.getInstance().getText("Account_AuthErrorNetworkOffline"));
            }
            this.shareFacebookWithLogin = false;
            return;
        }

        ShareDialog shareDialog = new ShareDialog(this.activity);
        shareDialog.registerCallback(this.facebookCallbackManager, createFacebookShareCallback());

        // When ShareDialog.canShow rejects link content, the share fails with a fixed message and
        // no dialog opens.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
            builder.setContentUrl(Uri.parse(url));
            shareDialog.show(builder.build());
            // The request code is read after show and saved, so restoreState can re-register the
            // callback if the activity is recreated before the result arrives.
            this.facebookShareRequestCode = shareDialog.getRequestCode();
        } else {
            if (this.listener != null) {
                this.listener.onFailShareOnFacebook(this, getFacebookUserId(), "This content cannot be shared.");
            }
            this.shareFacebookWithLogin = false;
        }
    }

    /**
     * Each outcome clears facebookShareRequestCode and reports to the listener with
     * getFacebookUserId. When the share started with no token, it also logs out of the SDK so such
     * a share ends logged out.
     */
    private FacebookCallback<Sharer.Result> createFacebookShareCallback() {
        return new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                LogUtil.debug("AccountManager", "openFacebookShareDialog: FacebookCallback.onSuccess: isUIThread: " + ApplicationUtil.isUIThread() + " postId: " + result.getPostId() + " userId: " + getFacebookUserId());
                facebookShareRequestCode = 0;
                if (listener != null) {
                    listener.onSuccessShareOnFacebook(ServiceAccountManager.this, getFacebookUserId());
                }
                if (shareFacebookWithLogin) {
                    shareFacebookWithLogin = false;
                    LoginManager.getInstance().logOut();
                }
            }

            @Override
            public void onCancel() {
                LogUtil.debug("AccountManager", "openFacebookShareDialog: FacebookCallback.onCancel: isUIThread: " + ApplicationUtil.isUIThread() + " userId: " + getFacebookUserId());
                facebookShareRequestCode = 0;
                if (listener != null) {
                    listener.onCancelShareOnFacebook(ServiceAccountManager.this, getFacebookUserId());
                }
                if (shareFacebookWithLogin) {
                    shareFacebookWithLogin = false;
                    LoginManager.getInstance().logOut();
                }
            }

            @Override
            public void onError(FacebookException error) {
                LogUtil.error("AccountManager", "openFacebookShareDialog: FacebookCallback.onError: isUIThread: " + ApplicationUtil.isUIThread() + " userId: " + getFacebookUserId(), error);
                facebookShareRequestCode = 0;
                // ErrorUtil is given a null default, so the message comes entirely from the
                // exception.
                String message = ErrorUtil.getErrorMessage(null, error);
                if (listener != null) {
                    listener.onFailShareOnFacebook(ServiceAccountManager.this, getFacebookUserId(), message);
                }
                if (shareFacebookWithLogin) {
                    shareFacebookWithLogin = false;
                    LoginManager.getInstance().logOut();
                }
            }
        };
    }

    // GoogleAccountAuthentication listener methods
    @Override
    public void onFailAuthentication(String message) {
        // Every Google outcome clears registeringGoogle and drops the helper, so the next
        // authenticateGoogleAccount builds a new one. It then notifies the listener and clears the
        // share tool's authenticating state.
        this.registeringGoogle = false;
        this.googleAccountAuthentication = null;
        if (this.listener != null) {
            this.listener.onFailAuthenticateGoogleAccount(this, message);
        }
        updateShareTool(false);
    }

    @Override
    public void onCancelAuthentication() {
        this.registeringGoogle = false;
        this.googleAccountAuthentication = null;
        if (this.listener != null) {
            this.listener.onCancelAuthenticateGoogleAccount(this);
        }
        updateShareTool(false);
    }

    @Override
    public void onSuccessAuthentication(String googleId, String authenticationData) {
        // The id and data are stored before the listener runs, so the listener already sees them
        // through this manager.
        this.googleId = googleId;
        this.googleAuthenticationData = authenticationData;
        this.registeringGoogle = false;
        this.googleAccountAuthentication = null;
        if (this.listener != null) {
            this.listener.onSuccessAuthenticateGoogleAccount(this, googleId, authenticationData);
        }
        updateShareTool(false);
    }

    @Override
    public void onStartAuthentication() {
        // Only the share tool is updated on start; authenticateGoogleAccount or
        // resumeGoogleAuthentication has already sent the listener's start event.
        updateShareTool(true);
    }

    // Private methods
    private String getErrorMessage(Exception e) {
        // A null exception yields the Account_AuthErrorUnknown text; otherwise ErrorUtil builds
        // the message with a null default.
        if (e != null) {
            return ErrorUtil.getErrorMessage(null, e);
        } else {
            return StringResource.getInstance().getText("Account_AuthErrorUnknown");
        }
    }
}
