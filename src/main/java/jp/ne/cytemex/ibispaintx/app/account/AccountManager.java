/*
 * Keeps the sign-in state of four services (Twitter, Facebook, Google and Apple) for one activity,
 * runs their sign-in flows and reports every step to a single AccountManagerListener. Stored
 * credentials come in through loadFromConfiguration and survive activity recreation through
 * saveState and restoreState, which write and read the same Bundle keys. Each start method sets a
 * per-service registering flag, notifies the listener, checks the network and then opens a login
 * screen, the Facebook SDK or GoogleAccountAuthentication. The flag is cleared when the outcome
 * arrives through onActivityResult, a Facebook callback or the Google callback methods, and while
 * it is set a second start and the matching clear or log-out do nothing. Facebook login and share
 * results reach their callbacks only after the owning activity forwards them to onActivityResult,
 * and Google flows are picked up again from onResume.
 */
package jp.ne.cytemex.ibispaintx.app.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.BadParcelableException;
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
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import app.diagnostics.DebugLog;
import app.diagnostics.ErrorMessages;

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

import app.remoteconfig.LoginProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountManager implements GoogleAccountAuthentication.AuthenticationCallback {
    private static final String TAG = "AccountManager";
    /**
     * Bundle keys shared by saveState and restoreState; a key must be spelled the same in both,
     * because a key restoreState cannot find makes it fall back to the field's current value.
     */
    private static final String KEY_SERVICE_ACCOUNT_MANAGER_LOADED = "SERVICE_ACCOUNT_MANAGER_LOADED";
    private static final String KEY_SERVICE_ACCOUNT_MANAGER_UPLOAD_SERVICE_ID = "SERVICE_ACCOUNT_MANAGER_UPLOAD_SERVICE_ID";
    private static final String KEY_SERVICE_ACCOUNT_MANAGER_TWITTER_ACCOUNT_ID = "SERVICE_ACCOUNT_MANAGER_TWITTER_ACCOUNT_ID";
    private static final String KEY_SERVICE_ACCOUNT_MANAGER_TWITTER_ACCOUNT_NAME = "SERVICE_ACCOUNT_MANAGER_TWITTER_ACCOUNT_NAME";
    private static final String KEY_SERVICE_ACCOUNT_MANAGER_TWITTER_PROFILE_NAME = "SERVICE_ACCOUNT_MANAGER_TWITTER_PROFILE_NAME";
    private static final String KEY_SERVICE_ACCOUNT_MANAGER_TWITTER_ACCESS_TOKEN = "SERVICE_ACCOUNT_MANAGER_TWITTER_ACCESS_TOKEN";
    private static final String KEY_SERVICE_ACCOUNT_MANAGER_TWITTER_ACCESS_TOKEN_SECRET = "SERVICE_ACCOUNT_MANAGER_TWITTER_ACCESS_TOKEN_SECRET";
    private static final String KEY_SERVICE_ACCOUNT_MANAGER_TWITTER_ACCESS_TOKEN_EXPIRE_DATE = "SERVICE_ACCOUNT_MANAGER_TWITTER_ACCESS_TOKEN_EXPIRE_DATE";
    private static final String KEY_SERVICE_ACCOUNT_MANAGER_FACEBOOK_ACCOUNT_ID = "SERVICE_ACCOUNT_MANAGER_FACEBOOK_ACCOUNT_ID";
    private static final String KEY_SERVICE_ACCOUNT_MANAGER_FACEBOOK_ACCOUNT_NAME = "SERVICE_ACCOUNT_MANAGER_FACEBOOK_ACCOUNT_NAME";
    private static final String KEY_SERVICE_ACCOUNT_MANAGER_FACEBOOK_ACCOUNT_ACCESS_TOKEN = "SERVICE_ACCOUNT_MANAGER_FACEBOOK_ACCOUNT_ACCESS_TOKEN";
    private static final String KEY_SERVICE_ACCOUNT_MANAGER_FACEBOOK_ACCOUNT_ACCESS_TOKEN_SECRET = "SERVICE_ACCOUNT_MANAGER_FACEBOOK_ACCOUNT_ACCESS_TOKEN_SECRET";
    private static final String KEY_SERVICE_ACCOUNT_MANAGER_FACEBOOK_ACCESS_TOKEN_EXPIRE_DATE = "SERVICE_ACCOUNT_MANAGER_FACEBOOK_ACCESS_TOKEN_EXPIRE_DATE";
    private static final String KEY_SERVICE_ACCOUNT_MANAGER_IS_USE_OWN_GOOGLE_ACCOUNT = "SERVICE_ACCOUNT_MANAGER_IS_USE_OWN_GOOGLE_ACCOUNT";
    private static final String KEY_SERVICE_ACCOUNT_MANAGER_GOOGLE_ID = "SERVICE_ACCOUNT_MANAGER_GOOGLE_ID";
    private static final String KEY_SERVICE_ACCOUNT_MANAGER_GOOGLE_ACCOUNT_AUTHENTICATION_DATA = "SERVICE_ACCOUNT_MANAGER_GOOGLE_ACCOUNT_AUTHENTICATION_DATA";
    private static final String KEY_SERVICE_ACCOUNT_MANAGER_APPLE_USER_ID = "SERVICE_ACCOUNT_MANAGER_APPLE_USER_ID";
    private static final String KEY_SERVICE_ACCOUNT_MANAGER_APPLE_USER_NAME = "SERVICE_ACCOUNT_MANAGER_APPLE_USER_NAME";
    private static final String KEY_SERVICE_ACCOUNT_MANAGER_APPLE_ACCESS_TOKEN = "SERVICE_ACCOUNT_MANAGER_APPLE_ACCESS_TOKEN";
    private static final String KEY_SERVICE_ACCOUNT_MANAGER_APPLE_ACCESS_TOKEN_EXPIRE_DATE = "SERVICE_ACCOUNT_MANAGER_APPLE_ACCESS_TOKEN_EXPIRE_DATE";
    private static final String KEY_SERVICE_ACCOUNT_MANAGER_SIGN_IN_WITH_APPLE_ID = "SERVICE_ACCOUNT_MANAGER_SIGN_IN_WITH_APPLE_ID";

    /**
     * Keys for the flow state; the four registering keys are written and read only when glapeMode
     * is true, while the glape mode and retry keys are always written.
     */
    private static final String KEY_SERVICE_ACCOUNT_MANAGER_GLAPE_MODE = "SERVICE_ACCOUNT_MANAGER_GLAPE_MODE";
    private static final String KEY_SERVICE_ACCOUNT_MANAGER_REGISTERING_TWITTER = "SERVICE_ACCOUNT_MANAGER_REGISTERING_TWITTER";
    private static final String KEY_SERVICE_ACCOUNT_MANAGER_REGISTERING_FACEBOOK = "SERVICE_ACCOUNT_MANAGER_REGISTERING_FACEBOOK";
    private static final String KEY_SERVICE_ACCOUNT_MANAGER_REGISTERING_GOOGLE = "SERVICE_ACCOUNT_MANAGER_REGISTERING_GOOGLE";
    private static final String KEY_SERVICE_ACCOUNT_MANAGER_REGISTERING_APPLE = "SERVICE_ACCOUNT_MANAGER_REGISTERING_APPLE";
    private static final String KEY_SERVICE_ACCOUNT_MANAGER_RETRY_FACEBOOK_ACCOUNT_REGISTRATION = "SERVICE_ACCOUNT_MANAGER_RETRY_FACEBOOK_ACCOUNT_REGISTRATION";

    /**
     * Becomes true at the end of loadFromConfiguration and is carried across recreation by
     * saveState and restoreState.
     */
    private boolean loaded;

    /**
     * Saved as its ordinal, with -1 standing for no service; restoreState turns the number back
     * through LoginProvider.fromIndex.
     */
    private LoginProvider uploadService;

    private String twitterAccountId;
    private String twitterAccountName;
    private String twitterProfileName;
    private String twitterAccessToken;
    private String twitterAccessTokenSecret;
    /**
     * Loaded, saved and restored, but isTwitterAccountValid does not read it.
     */
    private long twitterAccessTokenExpireDate;

    private String facebookAccountId;
    private String facebookAccountName;
    private String facebookAccessToken;
    private String facebookAccessTokenSecret;
    /**
     * Set by requestFacebookMe in milliseconds from Date.getTime; isFacebookAccountValid needs it
     * above zero, so 0 means no usable token.
     */
    private long facebookAccessTokenExpireDate;

    /**
     * Read from configuration through getUploadMyYouTubeAccount; unlike the other Google fields it
     * is kept when the Google ID is missing or cleared.
     */
    private boolean useOwnGoogleAccount;
    private String googleId;
    private String googleAuthenticationData;

    private String appleUserId;
    private String appleUserName;
    private String appleAccessToken;
    private long appleAccessTokenExpireDate;
    /**
     * Part of isAppleAccountValid together with the user ID and token; the Apple user name and
     * expiry are not checked.
     */
    private String signInWithAppleId;

    /**
     * Set only by the one-argument constructor. Every login screen, the share dialog and the tweet
     * composer are started from it, and the Twitter and Facebook starts do nothing while it is
     * null.
     */
    private Activity activity;
    private AccountManagerListener listener;

    /**
     * Decides whether the registering flags take part in saveState and restoreState.
     */
    private boolean glapeMode;
    /**
     * One flag per service, set while its flow runs; it blocks a second start of that flow and the
     * matching clear or log-out until the flow ends.
     */
    private boolean registeringTwitter;
    private boolean registeringFacebook;
    /**
     * Allows one automatic Facebook login retry after a FacebookAuthorizationException; reset by
     * startFacebookAuthentication and by the failure paths of the login callback.
     */
    private boolean retryFacebookRegistration;
    private boolean registeringGoogle;
    private boolean registeringApple;

    /**
     * One manager per instance; the login callback from registerFacebookCallback and each share
     * dialog's callback are attached to it, and onActivityResult hands it every request code other
     * than 100, 101 and 102.
     */
    private CallbackManager callbackManager;
    /**
     * Held only while a Google flow runs; each of the three Google endings sets it back to null so
     * the next flow builds a new one.
     */
    private GoogleAccountAuthentication googleAccountAuthentication;

    /**
     * Starts with every account empty and no flow running, and creates the Facebook callback
     * manager once for the life of the instance.
     */
    public AccountManager() {
        loaded = false;

        uploadService = null;

        twitterAccountId = null;
        twitterAccountName = null;
        twitterProfileName = null;
        twitterAccessToken = null;
        twitterAccessTokenSecret = null;
        twitterAccessTokenExpireDate = 0;

        facebookAccountId = null;
        facebookAccountName = null;
        facebookAccessToken = null;
        facebookAccessTokenSecret = null;
        facebookAccessTokenExpireDate = 0;

        useOwnGoogleAccount = false;
        googleId = null;
        googleAuthenticationData = null;

        appleUserId = null;
        appleUserName = null;
        appleAccessToken = null;
        appleAccessTokenExpireDate = 0;
        signInWithAppleId = null;

        activity = null;
        listener = null;

        glapeMode = false;
        registeringTwitter = false;
        registeringFacebook = false;
        retryFacebookRegistration = false;
        registeringGoogle = false;
        registeringApple = false;

        callbackManager = CallbackManager.Factory.create();
        googleAccountAuthentication = null;
    }

    public AccountManager(Activity activity) {
        this();

        this.activity = activity;
    }


    /**
     * Requires a non-empty user ID, access token and sign-in ID; the user name and expiry may be
     * missing.
     */
    public boolean isAppleAccountValid() {
        if (appleUserId == null || appleUserId.length() <= 0) return false;
        if (appleAccessToken == null || appleAccessToken.length() <= 0) return false;
        if (signInWithAppleId == null || signInWithAppleId.length() <= 0) return false;

        return true;
    }

    /**
     * Requires a non-empty ID and token and a positive expiry; the secret is not checked, and
     * requestFacebookMe sets it to null.
     */
    public boolean isFacebookAccountValid() {
        if (facebookAccountId == null || facebookAccountId.length() <= 0) return false;
        if (facebookAccessToken == null || facebookAccessToken.length() <= 0) return false;
        if (facebookAccessTokenExpireDate <= 0) return false;

        return true;
    }

    /**
     * Only the ID counts; the authentication data may be null.
     */
    public boolean isGoogleAccountValid() {
        if (googleId == null || googleId.length() <= 0) return false;

        return true;
    }

    /**
     * Requires the ID, token and secret to be non-empty; the names and the expiry are not checked.
     */
    public boolean isTwitterAccountValid() {
        if (twitterAccountId == null || twitterAccountId.length() <= 0) return false;
        if (twitterAccessToken == null || twitterAccessToken.length() <= 0) return false;
        if (twitterAccessTokenSecret == null || twitterAccessTokenSecret.length() <= 0) return false;

        return true;
    }


    /**
     * Looks at the Twitter, Facebook and Google flags only; the Facebook login callback uses it to
     * decide whether a result nobody started may be taken up.
     */
    public boolean isAnyAccountRegistering() {
        return isTwitterRegistering() || isFacebookRegistering() || isGoogleRegistering();
    }

    public boolean isFacebookRegistering() {
        return registeringFacebook;
    }

    public boolean isGoogleRegistering() {
        return registeringGoogle;
    }

    public boolean isTwitterRegistering() {
        return registeringTwitter;
    }


    /**
     * Replaces all account fields with the stored configuration and then, per service, wipes the
     * whole group when its validity check fails, so each service ends up either complete by its
     * own check or empty. For example, a stored Twitter ID and token with an empty secret fail
     * isTwitterAccountValid and all six Twitter fields are reset, while Facebook, Google and Apple
     * are judged on their own. The registering flags are not touched, and loaded is set last.
     */
    public void loadFromConfiguration() {
        ConfigurationChunk configuration = ConfigurationChunk.getInstance();

        uploadService = configuration.getUploadService();

        twitterAccountId = configuration.getTwitterId();
        twitterAccountName = configuration.getTwitterAccount();
        twitterProfileName = configuration.getTwitterProfileName();
        twitterAccessToken = configuration.getTwitterToken();
        twitterAccessTokenSecret = configuration.getTwitterTokenSecret();
        twitterAccessTokenExpireDate = configuration.getTwitterTokenExpireDate();
        if (!isTwitterAccountValid()) {
            twitterAccountId = null;
            twitterAccountName = null;
            twitterProfileName = null;
            twitterAccessToken = null;
            twitterAccessTokenSecret = null;
            twitterAccessTokenExpireDate = 0;
        }

        facebookAccountId = configuration.getFacebookId();
        facebookAccountName = configuration.getFacebookAccount();
        facebookAccessToken = configuration.getFacebookToken();
        facebookAccessTokenSecret = configuration.getFacebookTokenSecret();
        facebookAccessTokenExpireDate = configuration.getFacebookTokenExpireDate();
        if (!isFacebookAccountValid()) {
            facebookAccountId = null;
            facebookAccountName = null;
            facebookAccessToken = null;
            facebookAccessTokenSecret = null;
            facebookAccessTokenExpireDate = 0;
        }

        // useOwnGoogleAccount is read apart from the Google account and survives the reset below.
        useOwnGoogleAccount = configuration.getUploadMyYouTubeAccount();
        googleId = configuration.getGoogleId();
        googleAuthenticationData = configuration.getGoogleAuthenticationData();
        if (!isGoogleAccountValid()) {
            googleId = null;
            googleAuthenticationData = null;
        }

        appleUserId = configuration.getAppleId();
        appleUserName = configuration.getAppleAccount();
        appleAccessToken = configuration.getAppleToken();
        appleAccessTokenExpireDate = configuration.getAppleTokenExpireDateNoThrow();
        signInWithAppleId = configuration.getSignInWithAppleId();
        if (!isAppleAccountValid()) {
            appleUserId = null;
            appleUserName = null;
            appleAccessToken = null;
            appleAccessTokenExpireDate = 0;
            signInWithAppleId = null;
        }

        loaded = true;
    }

    /**
     * Reads back what saveState wrote, using each field's current value as the default, so a
     * missing key leaves its field unchanged; a string key saved as null also yields the default,
     * since Bundle.getString returns the default for a null value. A null bundle changes nothing,
     * so a first launch keeps what the constructor or loadFromConfiguration set.
     */
    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            loaded = savedInstanceState.getBoolean(KEY_SERVICE_ACCOUNT_MANAGER_LOADED, loaded);

            // -1 is both the marker saveState writes for no service and the default when the key
            // is missing.
            int uploadServiceId = savedInstanceState.getInt(KEY_SERVICE_ACCOUNT_MANAGER_UPLOAD_SERVICE_ID, -1);
            if (uploadServiceId != -1)
                uploadService = LoginProvider.fromIndex(uploadServiceId);
            else
                uploadService = null;

            twitterAccountId = savedInstanceState.getString(KEY_SERVICE_ACCOUNT_MANAGER_TWITTER_ACCOUNT_ID, twitterAccountId);
            twitterAccountName = savedInstanceState.getString(KEY_SERVICE_ACCOUNT_MANAGER_TWITTER_ACCOUNT_NAME, twitterAccountName);
            twitterProfileName = savedInstanceState.getString(KEY_SERVICE_ACCOUNT_MANAGER_TWITTER_PROFILE_NAME, twitterProfileName);
            twitterAccessToken = savedInstanceState.getString(KEY_SERVICE_ACCOUNT_MANAGER_TWITTER_ACCESS_TOKEN, twitterAccessToken);
            twitterAccessTokenSecret = savedInstanceState.getString(KEY_SERVICE_ACCOUNT_MANAGER_TWITTER_ACCESS_TOKEN_SECRET, twitterAccessTokenSecret);
            twitterAccessTokenExpireDate = savedInstanceState.getLong(KEY_SERVICE_ACCOUNT_MANAGER_TWITTER_ACCESS_TOKEN_EXPIRE_DATE, twitterAccessTokenExpireDate);

            facebookAccountId = savedInstanceState.getString(KEY_SERVICE_ACCOUNT_MANAGER_FACEBOOK_ACCOUNT_ID, facebookAccountId);
            facebookAccountName = savedInstanceState.getString(KEY_SERVICE_ACCOUNT_MANAGER_FACEBOOK_ACCOUNT_NAME, facebookAccountName);
            facebookAccessToken = savedInstanceState.getString(KEY_SERVICE_ACCOUNT_MANAGER_FACEBOOK_ACCOUNT_ACCESS_TOKEN, facebookAccessToken);
            facebookAccessTokenSecret = savedInstanceState.getString(KEY_SERVICE_ACCOUNT_MANAGER_FACEBOOK_ACCOUNT_ACCESS_TOKEN_SECRET, facebookAccessTokenSecret);
            facebookAccessTokenExpireDate = savedInstanceState.getLong(KEY_SERVICE_ACCOUNT_MANAGER_FACEBOOK_ACCESS_TOKEN_EXPIRE_DATE, facebookAccessTokenExpireDate);

            useOwnGoogleAccount = savedInstanceState.getBoolean(KEY_SERVICE_ACCOUNT_MANAGER_IS_USE_OWN_GOOGLE_ACCOUNT, useOwnGoogleAccount);
            googleId = savedInstanceState.getString(KEY_SERVICE_ACCOUNT_MANAGER_GOOGLE_ID, googleId);
            googleAuthenticationData = savedInstanceState.getString(KEY_SERVICE_ACCOUNT_MANAGER_GOOGLE_ACCOUNT_AUTHENTICATION_DATA, googleAuthenticationData);

            appleUserId = savedInstanceState.getString(KEY_SERVICE_ACCOUNT_MANAGER_APPLE_USER_ID, appleUserId);
            appleUserName = savedInstanceState.getString(KEY_SERVICE_ACCOUNT_MANAGER_APPLE_USER_NAME, appleUserName);
            appleAccessToken = savedInstanceState.getString(KEY_SERVICE_ACCOUNT_MANAGER_APPLE_ACCESS_TOKEN, appleAccessToken);
            appleAccessTokenExpireDate = savedInstanceState.getLong(KEY_SERVICE_ACCOUNT_MANAGER_APPLE_ACCESS_TOKEN_EXPIRE_DATE, appleAccessTokenExpireDate);
            signInWithAppleId = savedInstanceState.getString(KEY_SERVICE_ACCOUNT_MANAGER_SIGN_IN_WITH_APPLE_ID, signInWithAppleId);

            glapeMode = savedInstanceState.getBoolean(KEY_SERVICE_ACCOUNT_MANAGER_GLAPE_MODE, glapeMode);
            // The registering flags are read only in glape mode; otherwise each keeps this
            // instance's current value, false on a newly built instance, so a flow cut off by
            // recreation is no longer seen as running.
            if (glapeMode) {
                registeringTwitter = savedInstanceState.getBoolean(KEY_SERVICE_ACCOUNT_MANAGER_REGISTERING_TWITTER, registeringTwitter);
                registeringFacebook = savedInstanceState.getBoolean(KEY_SERVICE_ACCOUNT_MANAGER_REGISTERING_FACEBOOK, registeringFacebook);
                registeringGoogle = savedInstanceState.getBoolean(KEY_SERVICE_ACCOUNT_MANAGER_REGISTERING_GOOGLE, registeringGoogle);
                registeringApple = savedInstanceState.getBoolean(KEY_SERVICE_ACCOUNT_MANAGER_REGISTERING_APPLE, registeringApple);
            }
            // Restored in either mode, so a recreated instance still knows whether the one
            // Facebook retry was spent.
            retryFacebookRegistration = savedInstanceState.getBoolean(KEY_SERVICE_ACCOUNT_MANAGER_RETRY_FACEBOOK_ACCOUNT_REGISTRATION, retryFacebookRegistration);
        }
    }


    /**
     * Handles the request codes this class launches: 100 from startTwitterAuthentication, 101
     * from startAppleAuthentication and 102 from tweetOnTwitter. Anything else goes to the Facebook
     * callback manager. Returns true only when the result was consumed.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 100: {
                // Cleared before the listener runs, so it can start a new attempt, and even when
                // no listener is set; otherwise every later startTwitterAuthentication would keep
                // returning early.
                registeringTwitter = false;
                AccountManagerListener listener = this.listener;
                if (listener != null) {
                    if (resultCode == Activity.RESULT_OK) {
                        // Extras of the Twitter login screen: uid, n1 and n2 go to the listener as
                        // ID, name and profile name, tk as the token and exp as the expiry, 0 when
                        // missing. None of the Twitter fields of this class is set here.
                        String id = data.getStringExtra("uid");
                        String name = data.getStringExtra("n1");
                        String displayName = data.getStringExtra("n2");
                        String token = data.getStringExtra("tk");
                        long tokenExpiredAt = data.getLongExtra("exp", 0);

                        listener.onSuccessAuthenticateTwitterAccount(this, id, name, displayName, token, tokenExpiredAt);
                    } else if (resultCode == Activity.RESULT_FIRST_USER) {
                        String error = data.getStringExtra("err");

                        listener.onFailAuthenticateTwitterAccount(this, error);
                    } else {
                        listener.onCancelAuthenticateTwitterAccount(this);
                    }
                }

                return true;
            }
            case 101: {
                // Cleared first, for the same reasons as the Twitter flag.
                registeringApple = false;
                AccountManagerListener listener = this.listener;
                if (listener != null) {
                    if (resultCode == Activity.RESULT_OK) {
                        // The Apple screen's extras go straight to the listener, the code extra as
                        // authenticateToken; as with Twitter, no Apple field is stored here.
                        String code = data.getStringExtra("code");
                        String idToken = data.getStringExtra("id_token");
                        String userId = data.getStringExtra("user");
                        String userName = data.getStringExtra("name");

                        listener.onSuccessAuthenticateAppleAccount(this, code, idToken, userId, userName);
                    } else if (resultCode == Activity.RESULT_FIRST_USER) {
                        String error = data.getStringExtra("error");

                        listener.onFailAuthenticateAppleAccount(this, error);
                    } else {
                        listener.onCancelAuthenticateAppleAccount(this);
                    }
                }

                return true;
            }
            case 102: {
                // Tweets use no registering flag. Only RESULT_OK counts as posted and every other
                // result is reported as a cancel, both with the Twitter account ID as it is now.
                AccountManagerListener listener = this.listener;
                if (listener != null) {
                    if (resultCode == Activity.RESULT_OK) {
                        listener.onSuccessTweetOnTwitter(this, twitterAccountId);
                    } else {
                        listener.onCancelTweetOnTwitter(this, twitterAccountId);
                    }
                }
                return true;
            }
            default: {
                // Facebook login and share results arrive here; the callback manager returns true
                // only for a request code it handles. A BadParcelableException while it unpacks
                // the result is logged and the result counts as not consumed.
                try {
                    if (callbackManager.onActivityResult(requestCode, resultCode, data))
                        return true;
                } catch (BadParcelableException e) {
                    DebugLog.logWarningThrowable(TAG, "onActivityResult: Facebook's CallbackManager.onActivityResult failed.", e);
                }
                break;
            }
        }

        return false;
    }


    /**
     * Writes every field, null strings included, under the keys restoreState reads; outState must
     * not be null, and the registering flags are left out unless glapeMode is true.
     */
    public void saveState(Bundle outState) {
        outState.putBoolean(KEY_SERVICE_ACCOUNT_MANAGER_LOADED, loaded);

        // The service is kept as its enum ordinal, and -1 marks no service, matching the check in
        // restoreState.
        if (uploadService != null)
            outState.putInt(KEY_SERVICE_ACCOUNT_MANAGER_UPLOAD_SERVICE_ID, uploadService.ordinal());
        else
            outState.putInt(KEY_SERVICE_ACCOUNT_MANAGER_UPLOAD_SERVICE_ID, -1);

        outState.putString(KEY_SERVICE_ACCOUNT_MANAGER_TWITTER_ACCOUNT_ID, twitterAccountId);
        outState.putString(KEY_SERVICE_ACCOUNT_MANAGER_TWITTER_ACCOUNT_NAME, twitterAccountName);
        outState.putString(KEY_SERVICE_ACCOUNT_MANAGER_TWITTER_PROFILE_NAME, twitterProfileName);
        outState.putString(KEY_SERVICE_ACCOUNT_MANAGER_TWITTER_ACCESS_TOKEN, twitterAccessToken);
        outState.putString(KEY_SERVICE_ACCOUNT_MANAGER_TWITTER_ACCESS_TOKEN_SECRET, twitterAccessTokenSecret);
        outState.putLong(KEY_SERVICE_ACCOUNT_MANAGER_TWITTER_ACCESS_TOKEN_EXPIRE_DATE, twitterAccessTokenExpireDate);

        outState.putString(KEY_SERVICE_ACCOUNT_MANAGER_FACEBOOK_ACCOUNT_ID, facebookAccountId);
        outState.putString(KEY_SERVICE_ACCOUNT_MANAGER_FACEBOOK_ACCOUNT_NAME, facebookAccountName);
        outState.putString(KEY_SERVICE_ACCOUNT_MANAGER_FACEBOOK_ACCOUNT_ACCESS_TOKEN, facebookAccessToken);
        outState.putString(KEY_SERVICE_ACCOUNT_MANAGER_FACEBOOK_ACCOUNT_ACCESS_TOKEN_SECRET, facebookAccessTokenSecret);
        outState.putLong(KEY_SERVICE_ACCOUNT_MANAGER_FACEBOOK_ACCESS_TOKEN_EXPIRE_DATE, facebookAccessTokenExpireDate);

        outState.putBoolean(KEY_SERVICE_ACCOUNT_MANAGER_IS_USE_OWN_GOOGLE_ACCOUNT, useOwnGoogleAccount);
        outState.putString(KEY_SERVICE_ACCOUNT_MANAGER_GOOGLE_ID, googleId);
        outState.putString(KEY_SERVICE_ACCOUNT_MANAGER_GOOGLE_ACCOUNT_AUTHENTICATION_DATA, googleAuthenticationData);

        outState.putString(KEY_SERVICE_ACCOUNT_MANAGER_APPLE_USER_ID, appleUserId);
        outState.putString(KEY_SERVICE_ACCOUNT_MANAGER_APPLE_USER_NAME, appleUserName);
        outState.putString(KEY_SERVICE_ACCOUNT_MANAGER_APPLE_ACCESS_TOKEN, appleAccessToken);
        outState.putLong(KEY_SERVICE_ACCOUNT_MANAGER_APPLE_ACCESS_TOKEN_EXPIRE_DATE, appleAccessTokenExpireDate);
        outState.putString(KEY_SERVICE_ACCOUNT_MANAGER_SIGN_IN_WITH_APPLE_ID, signInWithAppleId);

        outState.putBoolean(KEY_SERVICE_ACCOUNT_MANAGER_GLAPE_MODE, glapeMode);
        if (glapeMode) {
            outState.putBoolean(KEY_SERVICE_ACCOUNT_MANAGER_REGISTERING_TWITTER, registeringTwitter);
            outState.putBoolean(KEY_SERVICE_ACCOUNT_MANAGER_REGISTERING_FACEBOOK, registeringFacebook);
            outState.putBoolean(KEY_SERVICE_ACCOUNT_MANAGER_REGISTERING_GOOGLE, registeringGoogle);
            outState.putBoolean(KEY_SERVICE_ACCOUNT_MANAGER_REGISTERING_APPLE, registeringApple);
        }

        outState.putBoolean(KEY_SERVICE_ACCOUNT_MANAGER_RETRY_FACEBOOK_ACCOUNT_REGISTRATION, retryFacebookRegistration);
    }


    /**
     * Passes a platform login or logout result on to the listener unchanged; no field here is
     * updated.
     */
    public void notifyLoggedInOutPlatform(boolean isLogin, String platform, int statusCode) {
        AccountManagerListener listener = this.listener;
        if (listener != null) {
            listener.onLoggedInOutPlatform(isLogin, platform, statusCode);
        }
    }


    /**
     * Opens SignInWithAppleActivity with the caller's nonce and state, and its result returns to
     * onActivityResult with code 101. Unlike the Twitter and Facebook starts there is no activity
     * check, so activity must be set before this is called.
     */
    public void startAppleAuthentication(String nonce, String state) {
        if (registeringApple) return;
        // The flag is set before the listener hears of the start, so a start callback that calls
        // this method again returns at once.
        registeringApple = true;

        AccountManagerListener listener = this.listener;
        if (listener != null) {
            listener.onStartAuthenticateAppleAccount(this);
        }

        // Offline, the listener sees a start followed by a failure with the offline text, and the
        // flag is cleared so a later call can try again.
        if (!ApplicationUtil.isNetworkConnected()) {
            registeringApple = false;

            AccountManagerListener listener2 = this.listener;
            if (listener2 != null) {
                listener2.onFailAuthenticateAppleAccount(this, StringResource.getInstance().getText("Account_AuthErrorNetworkOffline"));
            }
            return;
        }


        Intent intent = new Intent(activity, SignInWithAppleActivity.class);
        intent.putExtra("nonce", nonce);
        intent.putExtra("state", state);
        activity.startActivityForResult(intent, 101);
        // The login screen slides in from the bottom while the current screen stays without
        // animation.
        activity.overridePendingTransition(R.anim.activity_slide_from_bottom, R.anim.activity_no_animation);
    }

    /**
     * Does nothing, and fires no callback, while a Facebook flow runs or when there is no
     * activity. Starting resets the retry flag, so each attempt the user starts may retry once
     * after an authorization error. The outcome comes back through the callback set up by
     * registerFacebookCallback once the activity forwards its result to onActivityResult, and the
     * flag stays set until that callback or requestFacebookMe ends the flow.
     */
    public void startFacebookAuthentication() {
        if (!registeringFacebook) {
            if (activity != null) {
                registeringFacebook = true;
                retryFacebookRegistration = false;

                AccountManagerListener listener = this.listener;
                if (listener != null) {
                    listener.onStartAuthenticateFacebookAccount(this);
                }

                if (!ApplicationUtil.isNetworkConnected()) {
                    registeringFacebook = false;

                    AccountManagerListener listener2 = this.listener;
                    if (listener2 != null) {
                        listener2.onFailAuthenticateFacebookAccount(this, StringResource.getInstance().getText("Account_AuthErrorNetworkOffline"));
                    }
                    return;
                }

                loginWithFacebook();
            }
        }
    }

    /**
     * Unlike Twitter and Facebook there is no activity check here; the activity is only handed
     * over as context. The outcome comes back through onAuthenticationSuccess,
     * onAuthenticationError or onCanceled.
     */
    public void startGoogleAuthentication() {
        if (registeringGoogle)
            return;
        registeringGoogle = true;

        AccountManagerListener listener = this.listener;
        if (listener != null) {
            listener.onStartAuthenticateGoogleAccount(this);
        }

        if (!ApplicationUtil.isNetworkConnected()) {
            registeringGoogle = false;

            AccountManagerListener listener2 = this.listener;
            if (listener2 != null) {
                listener2.onFailAuthenticateGoogleAccount(this, StringResource.getInstance().getText("Account_AuthErrorNetworkOffline"));
            }
            return;
        }

        // Any earlier authentication object is replaced by a new one with this manager as its
        // callback and the activity as context.
        googleAccountAuthentication = new GoogleAccountAuthentication(this);
        googleAccountAuthentication.setContext(activity);
        googleAccountAuthentication.authenticate();
    }

    /**
     * Returns with no callback while a Twitter flow runs or when activity is null. Otherwise it
     * opens TwitterLoginActivity with request code 100, and onActivityResult clears the flag and
     * reports the outcome.
     */
    public void startTwitterAuthentication() {
        if (registeringTwitter)
            return;

        if (activity != null) {
            registeringTwitter = true;

            AccountManagerListener listener = this.listener;
            if (listener != null) {
                listener.onStartAuthenticateTwitterAccount(this);
            }

            if (!ApplicationUtil.isNetworkConnected()) {
                registeringTwitter = false;

                AccountManagerListener listener2 = this.listener;
                if (listener2 != null) {
                    listener2.onFailAuthenticateTwitterAccount(this, StringResource.getInstance().getText("Account_AuthErrorNetworkOffline"));
                }
                return;
            }

            Intent intent = new Intent(activity, TwitterLoginActivity.class);
            activity.startActivityForResult(intent, 100);
            activity.overridePendingTransition(R.anim.activity_slide_from_bottom, R.anim.activity_no_animation);
        }
    }

    /**
     * Opens Facebook's share dialog for the url. The outcome comes back through the share
     * callbacks once the dialog's result reaches onActivityResult.
     */
    public void shareOnFacebook(String url) {
        AccountManagerListener listener = this.listener;
        if (listener != null) {
            listener.onStartShareOnFacebook(this, facebookAccountId);
        }

        // Sharing sets no registering flag, so calls may overlap; offline, the listener sees a
        // start followed by a failure with the offline text.
        if (!ApplicationUtil.isNetworkConnected()) {
            if (listener != null) {
                listener.onFailShareOnFacebook(this, facebookAccountId, StringResource.getInstance().getText("Account_AuthErrorNetworkOffline"));
            }
            return;
        }

        // A new dialog is built per call and its callback is registered on the shared callback
        // manager, which must receive the activity result for the outcome to be reported.
        ShareDialog shareDialog = new ShareDialog(activity);
        shareDialog.registerCallback(callbackManager, createFacebookShareCallback());
        // When the dialog cannot show link content, nothing opens and a fixed failure text is
        // reported instead.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            shareDialog.show(new ShareLinkContent.Builder().setContentUrl(Uri.parse(url)).build());
        } else if (listener != null) {
            listener.onFailShareOnFacebook(this, facebookAccountId, "This content cannot be shared.");
        }
    }

    /**
     * Opens the tweet composer with the message and the url. The result comes back to
     * onActivityResult with request code 102.
     */
    public void tweetOnTwitter(String message, String url) {
        // The start callback comes before the network check and carries the stored Twitter account
        // ID, null when no Twitter account is loaded.
        AccountManagerListener listener = this.listener;
        if (listener != null) {
            listener.onStartTweetOnTwitter(this, twitterAccountId);
        }

        if (!ApplicationUtil.isNetworkConnected()) {
            if (listener != null) {
                listener.onFailTweetOnTwitter(this, twitterAccountId, StringResource.getInstance().getText("Account_AuthErrorNetworkOffline"));
            }
            return;
        }

        // new URL throws MalformedURLException for text that is not a valid URL, such as text with
        // no protocol, and startActivityForResult throws ActivityNotFoundException when no app
        // handles the composer intent; either one is reported as a tweet failure.
        try {
            TweetComposer.Builder composer = new TweetComposer.Builder(activity).text(message).url(new URL(url));
            activity.startActivityForResult(composer.createIntent(), 102);
        } catch (MalformedURLException | ActivityNotFoundException e) {
            if (listener != null) {
                listener.onFailTweetOnTwitter(this, twitterAccountId, exceptionToMessage(e));
            }
        }
    }

    /**
     * Shows an error of a share; its OK button runs onClose.
     */
    public static void showErrorDialog(Activity activity, String message, final Runnable onClose) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(StringResource.getInstance().getText("Error"));
        builder.setMessage(message);
        builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // onClose must not be null, since it is run unchecked; closing the dialog another
                // way, such as with the back key, does not run it.
                onClose.run();
            }
        });
        builder.show();
    }

    /**
     * Called from onResume. With a Google flow marked running it continues that flow, first
     * rebuilding the authentication object if none is held, as after a recreation in glape mode,
     * since the object itself is never saved. With no flow running but a pending result held by
     * GoogleAccountAuthentication, it takes that result up as a new flow, reporting a start first.
     * In every other case it does nothing.
     */
    public void resumeGoogleAuthentication() {
        if (registeringGoogle) {
            if (googleAccountAuthentication == null) {
                googleAccountAuthentication = new GoogleAccountAuthentication(this);
                googleAccountAuthentication.setContext(activity);
            }

            googleAccountAuthentication.continueAuthentication();
        } else if (GoogleAccountAuthentication.hasPendingResult()) {
            registeringGoogle = true;

            AccountManagerListener listener = this.listener;
            if (listener != null) {
                listener.onStartAuthenticateGoogleAccount(this);
            }

            googleAccountAuthentication = new GoogleAccountAuthentication(this);
            googleAccountAuthentication.setContext(activity);
            googleAccountAuthentication.continueAuthentication();
        }
    }


    /**
     * Each Google ending clears the flag and drops the authentication object so the next start
     * builds a fresh one. It then resets the share tool's registering state that
     * onAuthenticationStart set.
     */
    @Override
    public void onAuthenticationError(String message) {
        registeringGoogle = false;
        googleAccountAuthentication = null;
        AccountManagerListener listener = this.listener;
        if (listener != null) {
            listener.onFailAuthenticateGoogleAccount(this, message);
        }

        updateShareTool(false);
    }

    /**
     * Ends the flow as onAuthenticationError does, but is reported as a cancel.
     */
    @Override
    public void onCanceled() {
        registeringGoogle = false;
        googleAccountAuthentication = null;
        AccountManagerListener listener = this.listener;
        if (listener != null) {
            listener.onCancelAuthenticateGoogleAccount(this);
        }

        updateShareTool(false);
    }

    @Override
    public void onAuthenticationSuccess(String id, String authenticationData) {
        this.googleId = id;
        this.googleAuthenticationData = authenticationData;

        registeringGoogle = false;
        googleAccountAuthentication = null;

        AccountManagerListener listener = this.listener;
        if (listener != null) {
            listener.onSuccessAuthenticateGoogleAccount(this, id, authenticationData);
        }

        updateShareTool(false);
    }

    /**
     * Attaches the login callback to LoginManager through this instance's callback manager;
     * Facebook login outcomes reach the listener only after this has run. Each call builds a new
     * callback object.
     */
    public void registerFacebookCallback() {
        FacebookCallback<LoginResult> callback = createFacebookCallback();
        LoginManager.getInstance().registerCallback(callbackManager, callback);
    }


    /**
     * Ignored while an Apple flow runs; otherwise resets all five Apple fields, so
     * isAppleAccountValid turns false.
     */
    public void clearAppleAccount() {
        if (registeringApple) return;
        appleUserId = null;
        appleUserName = null;
        appleAccessToken = null;
        appleAccessTokenExpireDate = 0;
        signInWithAppleId = null;
    }

    /**
     * Ignored while a Facebook flow runs. Clears the stored account and logs out of the Facebook
     * SDK, which also drops the SDK's current access token that validateFacebookAccount reads.
     */
    public void logOutFacebook() {
        if (registeringFacebook) return;

        facebookAccountId = null;
        facebookAccountName = null;
        facebookAccessToken = null;
        facebookAccessTokenSecret = null;

        LoginManager.getInstance().logOut();
    }

    /**
     * Ignored while a Google flow runs; useOwnGoogleAccount is kept.
     */
    public void clearGoogleAccount() {
        if (registeringGoogle) return;
        googleId = null;
        googleAuthenticationData = null;
    }

    /**
     * Ignored while a Twitter flow runs; clearing the ID alone already makes isTwitterAccountValid
     * false.
     */
    public void clearTwitterAccount() {
        if (registeringTwitter) return;
        twitterAccountId = null;
        twitterAccountName = null;
        twitterProfileName = null;
        twitterAccessToken = null;
        twitterAccessTokenSecret = null;
    }

    /**
     * Checks the SDK's current Facebook access token, not the stored facebookAccessToken, with an
     * asynchronous request for the id and name fields. The listener then gets one of these: the
     * unknown-error text when the body is null, the exception text when id or name is missing, an
     * empty text with invalid false after id and name are stored, or, for an error response, an
     * empty text with invalid true for codes 190 and 2500 and the text from errorToMessage with
     * invalid false for any other code.
     */
    public void validateFacebookAccount() {
        GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject jsonObject, GraphResponse response) {
                DebugLog.logDebug(TAG, "requestFacebookMe - onCompleted: isUIThread: " + ApplicationUtil.isUIThread());
                FacebookRequestError error = response.getError();
                if (error == null) {
                    if (jsonObject == null) {
                        // listener is read when the response arrives, not when the request is
                        // sent, so a listener set in between receives the result.
                        if (listener != null) {
                            listener.onValidateAuthenticationFacebookAccount(AccountManager.this, StringResource.getInstance().getText("Account_AuthErrorUnknown"), false);
                        }

                        return;
                    }

                    String id;
                    String name;
                    try {
                        id = jsonObject.getString("id");
                        name = jsonObject.getString("name");
                    } catch (JSONException e) {
                        if (listener != null) {
                            listener.onValidateAuthenticationFacebookAccount(AccountManager.this, exceptionToMessage(e), false);
                        }

                        return;
                    }

                    // Only the ID and name are refreshed; the stored token and expiry stay as they
                    // are.
                    facebookAccountId = id;
                    facebookAccountName = name;

                    if (listener != null) {
                        listener.onValidateAuthenticationFacebookAccount(AccountManager.this, "", false);
                    }
                } else {
                    int errorCode = error.getErrorCode();
                    // These two codes alone report the account as invalid, and they come with no
                    // text.
                    if (errorCode == 190 || errorCode == 2500) {
                        if (listener != null) {
                            listener.onValidateAuthenticationFacebookAccount(AccountManager.this, "", true);
                        }
                    } else {
                        if (listener != null) {
                            listener.onValidateAuthenticationFacebookAccount(AccountManager.this, errorToMessage(error), false);
                        }
                    }
                }
            }
        });

        // Asking for just id and name limits the response to the two fields read in the callback.
        Bundle params = new Bundle();
        params.putString("fields", "id,name");
        request.setParameters(params);
        request.executeAsync();
    }


    /**
     * Picks the first non-empty text in this order: the user message, the error message, the user
     * title, and last the codes as code:sub-code. For example, an error with no texts, code 4 and
     * sub-code 7 gives "4:7".
     */
    private String errorToMessage(FacebookRequestError error) {
        String message = error.getErrorUserMessage();
        String title = error.getErrorUserTitle();
        String causeMessage = error.getErrorMessage();
        if (message == null || message.length() <= 0) {
            if (causeMessage != null && causeMessage.length() > 0) {
                message = causeMessage;
            } else if (title != null && title.length() > 0) {
                message = title;
            } else {
                message = error.getErrorCode() + ":" + error.getSubErrorCode();
            }
        }
        return message;
    }

    /**
     * A new list on each call holding only public_profile; the same list is requested at login and
     * checked against the declined permissions, so a permission added here becomes required.
     */
    private List<String> getReadPermissions() {
        List<String> permissions = new ArrayList<>(1);
        permissions.add("public_profile");

        return permissions;
    }

    /**
     * NATIVE_WITH_FALLBACK lets the SDK use the installed Facebook app and fall back to a web
     * login otherwise. The result reaches the callback from registerFacebookCallback through
     * onActivityResult.
     */
    private void loginWithFacebook() {
        LoginManager manager = LoginManager.getInstance();
        manager.setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
        manager.logInWithReadPermissions(activity, getReadPermissions());
    }

    /**
     * Second step of a Facebook login, run once the login callback has accepted the token: it
     * fetches id and name for that token asynchronously, checks that the id matches the token's
     * user, and only then stores ID, name, token and expiry and reports success. Every exit clears
     * registeringFacebook before the listener is called, so the listener may start a new login
     * from its callback.
     */
    private void requestFacebookMe(final AccessToken accessToken) {
        GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject jsonObject, GraphResponse response) {
                DebugLog.logDebug(TAG, "requestFacebookMe - onCompleted: isUIThread: " + ApplicationUtil.isUIThread());
                FacebookRequestError error = response.getError();
                if (error == null && jsonObject != null) {
                    DebugLog.logDebug(TAG, "requestFacebookMe - onCompleted: MeRequest succeed.");

                    String id;
                    String name;
                    try {
                        id = jsonObject.getString("id");
                        name = jsonObject.getString("name");
                    } catch (JSONException e) {
                        DebugLog.logErrorThrowable(TAG, "requestFacebookMe - onCompleted: Failed to load response.", e);

                        registeringFacebook = false;
                        if (listener != null) {
                            listener.onFailAuthenticateFacebookAccount(AccountManager.this, exceptionToMessage(e));
                        }
                        return;
                    }

                    // tokenのTokenUserIdとGraphRequestのIdが違う場合はエラーとする
                    if (id == null || !id.equals(accessToken.getUserId())) {
                        DebugLog.logError(TAG, "requestFacebookMe - onCompleted: UserID is mismatch. token: " + accessToken.getUserId() + " MeRequestResponse: " + id);

                        registeringFacebook = false;
                        if (listener != null) {
                            listener.onFailAuthenticateFacebookAccount(AccountManager.this, "UserID was mismatch.");
                        }
                        return;
                    }

                    // The stored token is the SDK token string; Facebook has no token secret here,
                    // so the secret is set to null.
                    facebookAccountId = id;
                    facebookAccountName = name;
                    facebookAccessToken = accessToken.getToken();
                    facebookAccessTokenSecret = null;
                    // The expiry is kept in milliseconds; with no expiry date it becomes 0, and
                    // isFacebookAccountValid then returns false for this account.
                    Date expiredAt = accessToken.getExpires();
                    if (expiredAt != null)
                        facebookAccessTokenExpireDate = expiredAt.getTime();
                    else
                        facebookAccessTokenExpireDate = 0;

                    registeringFacebook = false;

                    if (listener != null) {
                        listener.onSuccessAuthenticateFacebookAccount(AccountManager.this, facebookAccountId, facebookAccountName, facebookAccessToken, facebookAccessTokenExpireDate);
                    }
                } else if (error != null) {
                    // Every part of the error is logged before the short text from errorToMessage
                    // goes to the listener.
                    DebugLog.logError(TAG, "requestFacebookMe - onCompleted: MeRequest failed.");
                    DebugLog.logError(TAG, " Category: " + error.getCategory());
                    DebugLog.logError(TAG, " RequestStatusCode: " + error.getRequestStatusCode());
                    DebugLog.logError(TAG, " ErrorCode: " + error.getErrorCode());
                    DebugLog.logError(TAG, " SubErrorCode: " + error.getSubErrorCode());
                    DebugLog.logError(TAG, " ErrorType: " + error.getErrorType());
                    DebugLog.logError(TAG, " ErrorMessage: " + error.getErrorMessage());
                    DebugLog.logError(TAG, " ErrorRecoveryMessage: " + error.getErrorRecoveryMessage());
                    DebugLog.logError(TAG, " ErrorUserMessage: " + error.getErrorUserMessage());
                    DebugLog.logError(TAG, " ErrorUserTitle: " + error.getErrorUserTitle());

                    registeringFacebook = false;
                    if (listener != null) {
                        listener.onFailAuthenticateFacebookAccount(AccountManager.this, errorToMessage(error));
                    }
                } else {
                    // No error and no body: reported with the generic unknown-error text.
                    DebugLog.logError(TAG, "requestFacebookMe - onCompleted: Response object was null!");

                    registeringFacebook = false;
                    if (listener != null) {
                        listener.onFailAuthenticateFacebookAccount(AccountManager.this, StringResource.getInstance().getText("Account_AuthErrorUnknown"));
                    }
                }
            }
        });

        Bundle params = new Bundle();
        params.putString("fields", "id,name");
        request.setParameters(params);
        request.executeAsync();
    }

    /**
     * Sets the registering state on the shared share tool: true from onAuthenticationStart, false
     * when a Google flow ends.
     */
    private void updateShareTool(boolean isRegistering) {
        IbisPaintApplication.getApplication().getGlapeApplication().getShareTool().setRegistering(isRegistering);
    }

    /**
     * A null exception gives the generic unknown-error text; otherwise ErrorMessages builds the
     * text from the exception.
     */
    private String exceptionToMessage(Exception e) {
        return e != null ? ErrorMessages.buildMessage(null, e) : StringResource.getInstance().getText("Account_AuthErrorUnknown");
    }

    /**
     * Passes each share outcome to the listener with the Facebook account ID as it is when the
     * callback runs; no state changes here.
     */
    private FacebookCallback<Sharer.Result> createFacebookShareCallback() {
        return new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                if (listener != null) {
                    listener.onSuccessShareOnFacebook(AccountManager.this, facebookAccountId);
                }
            }

            @Override
            public void onCancel() {
                if (listener != null) {
                    listener.onCancelShareOnFacebook(AccountManager.this, facebookAccountId);
                }
            }

            @Override
            public void onError(FacebookException e) {
                if (listener != null) {
                    listener.onFailShareOnFacebook(AccountManager.this, facebookAccountId, exceptionToMessage(e));
                }
            }
        };
    }

    /**
     * Builds the login callback that registerFacebookCallback attaches; each of its three outcomes
     * first asks shouldContinue whether this instance may handle the result.
     */
    private FacebookCallback<LoginResult> createFacebookCallback() {
        return new FacebookCallback<LoginResult>() {
            // Returns true for a Facebook flow already running. With none running it drops the
            // result if a Twitter or Google flow is running, and otherwise takes the result up as
            // a new flow, setting the flag and reporting a start, so a login result that arrives
            // without startFacebookAuthentication, for example after a recreation outside glape
            // mode, is still reported in full.
            private boolean shouldContinue() {
                if (registeringFacebook)
                    return true;
                else if (AccountManager.this.isAnyAccountRegistering())
                    return false;

                registeringFacebook = true;
                if (listener != null) {
                    listener.onStartAuthenticateFacebookAccount(AccountManager.this);
                }
                return true;
            }

            @Override
            public void onSuccess(final LoginResult loginResult) {
                DebugLog.logDebug(TAG, "FacebookCallback<LoginResult>.onSuccess: isUIThread: " + ApplicationUtil.isUIThread());
                if (!shouldContinue()) {
                    DebugLog.logWarning(TAG, "FacebookCallback<LoginResult>.onSuccess: Can't continue the authentication.");
                    return;
                }

                // A null token ends the flow as a failure, and both the registering and the retry
                // flags are reset.
                AccessToken token = loginResult.getAccessToken();
                if (token == null) {
                    DebugLog.logError(TAG, "FacebookCallback<LoginResult>.onSuccess: token is null!");

                    registeringFacebook = false;
                    retryFacebookRegistration = false;
                    if (listener != null) {
                        listener.onFailAuthenticateFacebookAccount(AccountManager.this, "AccessToken is null.");
                    }

                    return;
                }

                // Check permission
                List<String> permissions = getReadPermissions();
                // The login counts as failed when any permission from getReadPermissions was
                // declined, even though the SDK reported success.
                Set<String> declinedPermissions = token.getDeclinedPermissions();
                if (declinedPermissions != null && declinedPermissions.size() > 0) {
                    for (String permission : permissions) {
                        if (declinedPermissions.contains(permission)) {
                            DebugLog.logError(TAG, "FacebookCallback<LoginResult>.onSuccess: Permission[" + permission + "] was denied!");

                            registeringFacebook = false;
                            retryFacebookRegistration = false;
                            if (listener != null) {
                                listener.onFailAuthenticateFacebookAccount(AccountManager.this, StringResource.getInstance().getText("Account_AuthErrorPermissionDenied"));
                            }

                            return;
                        }
                    }
                }


                // The flow stays marked as running here; requestFacebookMe clears the flag when
                // its request ends.
                requestFacebookMe(token);
            }

            @Override
            public void onCancel() {
                DebugLog.logDebug(TAG, "FacebookCallback<LoginResult>.cnCancel: isUIThread: " + ApplicationUtil.isUIThread());
                if (!shouldContinue()) {
                    DebugLog.logWarning(TAG, "FacebookCallback<LoginResult>.onCancel: Can't continue the authentication.");
                    return;
                }

                // A cancel clears the registering flag but leaves the retry flag as it is.
                registeringFacebook = false;
                if (listener != null) {
                    listener.onCancelAuthenticateFacebookAccount(AccountManager.this);
                }
            }

            @Override
            public void onError(FacebookException e) {
                DebugLog.logErrorThrowable(TAG, "FacebookCallback<LoginResult>.onError: isUIThread: " + ApplicationUtil.isUIThread(), e);

                if (!shouldContinue()) {
                    DebugLog.logWarning(TAG, "FacebookCallback<LoginResult>.onError: Can't continue the authentication.");
                    return;
                }

                // The first FacebookAuthorizationException of an attempt, with an activity
                // present, sets the retry flag and starts a second login while registeringFacebook
                // stays true, with no callback to the listener. A second such error, an error with
                // no activity, or any other exception ends the flow, resets both flags and reports
                // the exception's text. For example: start, authorization error, silent retry,
                // authorization error again, failure reported.
                if (e instanceof FacebookAuthorizationException) {
                    if (!retryFacebookRegistration && activity != null) {
                        retryFacebookRegistration = true;

                        // Retry Login
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LoginManager.getInstance().logOut();
                                loginWithFacebook();
                            }
                        });

                        return;
                    }
                }

                registeringFacebook = false;
                retryFacebookRegistration = false;
                if (listener != null) {
                    listener.onFailAuthenticateFacebookAccount(AccountManager.this, exceptionToMessage(e));
                }
            }
        };
    }


    /**
     * Part of the Google authentication callback: marks the share tool as registering until one of
     * the three Google endings resets it.
     */
    @Override
    public void onAuthenticationStart() {
        updateShareTool(true);
    }

    public void onCreate() {
    }

    public void onStart() {
    }

    public void onRestart() {
    }

    /**
     * A Google flow comes back here, once ResultActivity has stored its result or the user has
     * left the browser without one.
     */
    public void onResume() {
        resumeGoogleAuthentication();
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy(boolean finishing) {
    }


    public void setForeground(boolean foreground) {
    }

    /**
     * True once loadFromConfiguration has run, or restoreState has brought back a loaded state.
     */
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Also saved by saveState, and restoreState replaces it with the saved value when the bundle
     * holds one.
     */
    public void setGlapeMode(boolean glape) {
        glapeMode = glape;
    }

    /**
     * One listener at a time, replaceable at any time; every call site checks for null, so with
     * null no step is reported, but flows still run and flags still change.
     */
    public void setListener(AccountManagerListener listener) {
        this.listener = listener;
    }

    /**
     * Receives every step of every flow. Start callbacks come before the network check, so an
     * offline start shows as a start followed by a failure, and a flow then ends in a success,
     * failure or cancel callback.
     */
    public interface AccountManagerListener {
        void onLoggedInOutPlatform(boolean isLogin, String platform, int statusCode);

        void onStartAuthenticateTwitterAccount(AccountManager sender);

        void onSuccessAuthenticateTwitterAccount(AccountManager sender, String accountId, String accountName, String profileName, String loginToken, long loginTokenExpiredAt);
        
        void onFailAuthenticateTwitterAccount(AccountManager sender, String errorMessage);

        void onCancelAuthenticateTwitterAccount(AccountManager sender);

        void onStartAuthenticateFacebookAccount(AccountManager sender);

        void onSuccessAuthenticateFacebookAccount(AccountManager sender, String id, String name, String token, long tokenExpiredAt);

        void onFailAuthenticateFacebookAccount(AccountManager sender, String errorMessage);

        void onCancelAuthenticateFacebookAccount(AccountManager sender);

        void onStartAuthenticateGoogleAccount(AccountManager sender);

        void onSuccessAuthenticateGoogleAccount(AccountManager sender, String id, String authenticationData);

        void onFailAuthenticateGoogleAccount(AccountManager sender, String errorMessage);

        void onCancelAuthenticateGoogleAccount(AccountManager sender);

        void onStartAuthenticateAppleAccount(AccountManager sender);

        /**
         * authenticateToken receives the code extra of the Apple login screen.
         */
        void onSuccessAuthenticateAppleAccount(AccountManager sender, String authenticateToken, String idToken, String userId, String userName);

        void onFailAuthenticateAppleAccount(AccountManager sender, String errorMessage);

        void onCancelAuthenticateAppleAccount(AccountManager sender);

        /**
         * invalid is true only for the two error codes validateFacebookAccount singles out; an
         * empty text with invalid false means the check passed.
         */
        void onValidateAuthenticationFacebookAccount(AccountManager sender, String errorMessage, boolean invalid);

        // Only a screen that shares (ShareArtActivity) gets these, so they do nothing by default.
        default void onStartShareOnFacebook(AccountManager sender, String accountId) {}

        default void onSuccessShareOnFacebook(AccountManager sender, String accountId) {}

        default void onFailShareOnFacebook(AccountManager sender, String accountId, String errorMessage) {}

        default void onCancelShareOnFacebook(AccountManager sender, String accountId) {}

        default void onStartTweetOnTwitter(AccountManager sender, String accountId) {}

        default void onSuccessTweetOnTwitter(AccountManager sender, String accountId) {}

        default void onFailTweetOnTwitter(AccountManager sender, String accountId, String errorMessage) {}

        default void onCancelTweetOnTwitter(AccountManager sender, String accountId) {}
    }
}
