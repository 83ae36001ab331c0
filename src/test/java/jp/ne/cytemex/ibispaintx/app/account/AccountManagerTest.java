/*
 * Drives IbisPaintActivity's AccountManager through Twitter, Apple, Facebook and Google sign-in,
 * reaching it and its ServiceAccountManagerAdapter through the activity's private fields. A proxy
 * listener records each callback's name with its arguments after the first, then forwards the call
 * to the adapter, so each test asserts the exact sequence of start, success, fail and cancel
 * callbacks. Login pages run as real AuthenticationActivity instances whose WebViewClient is fed a
 * final ibispaint-native redirect. Their result is then handed back to the main activity.
 */
package jp.ne.cytemex.ibispaintx.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.login.LoginManager;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.ne.cytemex.ibispaintx.app.IbisPaintApplication;
import jp.ne.cytemex.ibispaintx.app.glwtk.IbisPaintActivity;
import jp.ne.cytemex.ibispaintx.app.jni.ServiceAccountManagerAdapter;
import jp.ne.cytemex.ibispaintx.app.util.ApplicationUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * The sign-in flows as the engine starts them: through the adapter that IbisPaintActivity creates
 * and registers, with the manager's listener calls recorded on their way to the adapter.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest {
    /**
     * Each recorded callback, as its method name plus the arguments after the first in brackets,
     * e.g. onFailAuthenticateTwitterAccount[denied].
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Kept so that tests can pause, resume or recreate the activity.
     */
    private ActivityController<IbisPaintActivity> controller;
    private IbisPaintActivity activity;
    private AccountManager manager;
    private ServiceAccountManagerAdapter adapter;

    @Before
    public void startActivity() throws Exception {
        // setup runs the activity through create, start, resume and visible, so the manager and
        // adapter exist before attach reads them.
        controller = Robolectric.buildActivity(IbisPaintActivity.class).setup();
        attach(controller.get());
    }

    /**
     * Must run again after recreation, because the new activity holds a new manager and adapter.
     */
    private void attach(IbisPaintActivity activity) throws Exception {
        this.activity = activity;
        manager = (AccountManager) field("accountManager");
        adapter = (ServiceAccountManagerAdapter) field("serviceAccountManagerAdapter");
        // The proxy replaces the adapter as the manager's listener, so the forwarding in it is
        // what lets the adapter still hear each result.
        manager.setListener((AccountManager.AccountManagerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AccountManager.AccountManagerListener.class}, (proxy, method, args) -> {
                    // The first argument is left out of the record, so
                    // onStartAuthenticateTwitterAccount[] means a call whose only argument was the
                    // first.
                    calls.add(method.getName() + Arrays.toString(Arrays.copyOfRange(args, 1, args.length)));
                    // Returning the adapter's result makes the listener behave as if the adapter
                    // were registered directly.
                    return method.invoke(adapter, args);
                }));
    }

    private Object field(String name) throws Exception {
        // getDeclaredField finds only fields declared on IbisPaintActivity itself, and
        // setAccessible lets a private one be read.
        Field field = IbisPaintActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }

    /** Opens the login page the manager started, follows the page's last redirect and hands its result back. */
    private AuthenticationActivity finishLogin(Class<? extends AuthenticationActivity> type, int requestCode, String redirect) {
        // Takes the next activity the main activity started for a result. Request code 100 belongs
        // to the Twitter login and 101 to the Apple login.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        // The login activity is built from the very intent the manager sent, so it sees the
        // manager's extras.
        AuthenticationActivity login = Robolectric.buildActivity(type, started.intent).setup().get();
        // A true answer means the client consumed the redirect; the login activity must also have
        // finished after setting its result.
        assertTrue(shadowOf(login.webView).getWebViewClient().shouldOverrideUrlLoading(login.webView, redirect));
        assertTrue(login.isFinishing());
        // Delivers the login's result code and intent to the main activity's onActivityResult,
        // which ends the flow and fires the recorded callback.
        shadowOf(activity).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        return login;
    }

    @Test
    public void twitterLinksThroughTheLoginPage() {
        // Four rounds follow: success, fail, cancel, and a success redirect that names another
        // service.
        adapter.registerTwitterAccount();
        // The redirect's query carries uid, sid, n1, n2, tk and exp. The %20 in n2 is decoded,
        // giving the success arguments 42, alice, Alice A, token, 1700000000.
        AuthenticationActivity login = finishLogin(TwitterLoginActivity.class, 100,
                "ibispaint-native://success?uid=42&sid=twitter&n1=alice&n2=Alice%20A&tk=token&exp=1700000000");
        // The page loaded is the service's login.jsp with serviceID, mode=app and the app's
        // language.
        assertEquals(ApplicationUtil.getServiceUrl() + "login.jsp?serviceID=twitter&mode=app&lang=" + ApplicationUtil.getLanguage(),
                shadowOf(login.webView).getLastLoadedUrl());

        adapter.registerTwitterAccount();
        finishLogin(TwitterLoginActivity.class, 100, "ibispaint-native://fail?err=denied");
        adapter.registerTwitterAccount();
        finishLogin(TwitterLoginActivity.class, 100, "ibispaint-native://cancel?x=1");
        adapter.registerTwitterAccount();
        // Here sid=facebook on a Twitter login, with no n2 or exp, ends as an invalid parameter
        // failure rather than a success.
        finishLogin(TwitterLoginActivity.class, 100, "ibispaint-native://success?uid=42&sid=facebook&n1=alice&tk=token");

        assertEquals(Arrays.asList(
                "onStartAuthenticateTwitterAccount[]", "onSuccessAuthenticateTwitterAccount[42, alice, Alice A, token, 1700000000]",
                "onStartAuthenticateTwitterAccount[]", "onFailAuthenticateTwitterAccount[denied]",
                "onStartAuthenticateTwitterAccount[]", "onCancelAuthenticateTwitterAccount[]",
                "onStartAuthenticateTwitterAccount[]", "onFailAuthenticateTwitterAccount[Glape_Error_General_Invalid_Parameter]"), calls);
    }

    @Test
    public void appleSignsInThroughTheLoginPageAndChecksTheState() {
        // The nonce and state are put into the page's query, and the state must come back in the
        // callback.
        adapter.registerAppleAccount("n0nce", "st8");
        AuthenticationActivity login = finishLogin(SignInWithAppleActivity.class, 101,
                "ibispaint-native://callback?code=c1&id_token=jwt&user=u1&name=Ann&state=st8");
        Uri page = Uri.parse(shadowOf(login.webView).getLastLoadedUrl());
        // Clearing the query leaves the bare login.jsp URL, so the base and each parameter are
        // checked separately.
        assertEquals(ApplicationUtil.getServiceUrl() + "login.jsp", page.buildUpon().clearQuery().build().toString());
        assertEquals("apple", page.getQueryParameter("serviceID"));
        assertEquals("n0nce", page.getQueryParameter("nonce"));
        assertEquals("st8", page.getQueryParameter("state"));

        adapter.registerAppleAccount("n0nce", "st8");
        // Here state=other differs from st8 and ends in the invalid state failure.
        finishLogin(SignInWithAppleActivity.class, 101, "ibispaint-native://callback?code=c1&id_token=jwt&user=u1&state=other");
        adapter.registerAppleAccount("n0nce", "st8");
        // An error=user_cancelled_authorize redirect is reported as a cancel.
        finishLogin(SignInWithAppleActivity.class, 101, "ibispaint-native://callback?error=user_cancelled_authorize");
        adapter.registerAppleAccount("n0nce", "st8");
        // This callback lacks id_token and name, and it fails as an invalid parameter.
        finishLogin(SignInWithAppleActivity.class, 101, "ibispaint-native://callback?code=c1&user=u1&state=st8");

        assertEquals(Arrays.asList(
                "onStartAuthenticateAppleAccount[]", "onSuccessAuthenticateAppleAccount[c1, jwt, u1, Ann]",
                "onStartAuthenticateAppleAccount[]", "onFailAuthenticateAppleAccount[Account_AuthErrorInvalidState]",
                "onStartAuthenticateAppleAccount[]", "onCancelAuthenticateAppleAccount[]",
                "onStartAuthenticateAppleAccount[]", "onFailAuthenticateAppleAccount[Glape_Error_General_Invalid_Parameter]"), calls);
    }

    @Test
    public void aSignInRestartedFromItsEndingCallbackStarts() {
        // This listener forwards first and then restarts the same sign-in from inside the ending
        // callback. That checks the manager accepts a new start while it is finishing the old one.
        manager.setListener((AccountManager.AccountManagerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AccountManager.AccountManagerListener.class}, (proxy, method, args) -> {
                    Object result = method.invoke(adapter, args);
                    if (method.getName().equals("onCancelAuthenticateTwitterAccount")) manager.startTwitterAuthentication();
                    if (method.getName().equals("onFailAuthenticateAppleAccount")) manager.startAppleAuthentication("n0nce", "st8");
                    return result;
                }));
        adapter.registerTwitterAccount();
        finishLogin(TwitterLoginActivity.class, 100, "ibispaint-native://cancel?x=1");
        // A new login with the same request code was started, and the manager reports Twitter
        // registration as under way again.
        assertEquals(100, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertTrue(manager.isTwitterRegistering());

        adapter.registerAppleAccount("n0nce", "st8");
        finishLogin(SignInWithAppleActivity.class, 101, "ibispaint-native://callback?code=c1&id_token=jwt&user=u1&state=other");
        // The Apple failure for a mismatched state likewise starts a fresh Apple login.
        assertEquals(101, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    /** Hands the Facebook login dialog's answer back, then lets the Graph "me" request answer. */
    private void facebookLogin(int resultCode, Intent data) {
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("www.facebook.com", started.intent.getData().getHost());
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        // Without idling, callbacks posted to the main thread would not yet have run when the test
        // reads calls.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void facebookLinksOverTheSdk() {
        // The default uncaught-exception handler and the active network are captured so that
        // finally can put them back after the test changes the network and runs the SDK.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        try {
            // The engine starts the managers once the privacy policy is confirmed.
            IbisPaintApplication.getApplication().getGlapeApplication().onPrivacyConfirmed();
            adapter.registerFacebookAccount();
            // A RESULT_OK intent with access_token, user_id and name yields success, with the
            // token's expiry reported as Long.MAX_VALUE.
            facebookLogin(Activity.RESULT_OK, new Intent().putExtra("access_token", "fbtoken").putExtra("user_id", "7").putExtra("name", "Bob"));
            // The SDK's token stays valid until the account is unlinked.
            adapter.validateFacebookAccount();
            shadowOf(Looper.getMainLooper()).idle();
            adapter.unregisterFacebookAccount();
            adapter.validateFacebookAccount();
            shadowOf(Looper.getMainLooper()).idle();
            adapter.registerFacebookAccount();
            // A cancelled dialog with no data is reported as a cancel.
            facebookLogin(Activity.RESULT_CANCELED, null);
            adapter.registerFacebookAccount();
            // public_profile listed in denied_scopes turns an otherwise good login into a
            // permission denied failure.
            facebookLogin(Activity.RESULT_OK, new Intent().putExtra("access_token", "fbtoken").putExtra("user_id", "7").putExtra("denied_scopes", "public_profile"));
            // An authorization error is retried once with a new login.
            adapter.registerFacebookAccount();
            facebookLogin(Activity.RESULT_OK, new Intent().putExtra("error", "access_denied"));
            // The first access_denied answer triggers one more login, which this second answer
            // also refuses, and only then is a failure reported.
            facebookLogin(Activity.RESULT_OK, new Intent().putExtra("error", "access_denied"));
            assertEquals(Arrays.asList(
                    "onStartAuthenticateFacebookAccount[]", "onSuccessAuthenticateFacebookAccount[7, Bob, fbtoken, " + Long.MAX_VALUE + "]",
                    "onValidateAuthenticationFacebookAccount[, false]", "onValidateAuthenticationFacebookAccount[, true]",
                    "onStartAuthenticateFacebookAccount[]", "onCancelAuthenticateFacebookAccount[]",
                    "onStartAuthenticateFacebookAccount[]", "onFailAuthenticateFacebookAccount[Account_AuthErrorPermissionDenied]",
                    "onStartAuthenticateFacebookAccount[]"), calls.subList(0, 9));
            // There are ten calls in all. The ninth is the start of this flow, with no second
            // start for the retry, and the tenth is a failure.
            assertEquals(10, calls.size());
            // The failure text is only required to contain access_denied, not matched whole.
            assertTrue(calls.get(9), calls.get(9).startsWith("onFailAuthenticateFacebookAccount[") && calls.get(9).contains("access_denied"));

            calls.clear();
            // With no active network the manager fails at once as offline and opens no login
            // dialog, as the null next activity shows.
            shadowOf(connectivity).setActiveNetworkInfo(null);
            adapter.registerFacebookAccount();
            assertNull(shadowOf(activity).getNextStartedActivityForResult());
            assertEquals(Arrays.asList("onStartAuthenticateFacebookAccount[]", "onFailAuthenticateFacebookAccount[Account_AuthErrorNetworkOffline]"), calls);
        } finally {
            shadowOf(connectivity).setActiveNetworkInfo(network);
            // Logging out clears the SDK's current token so that later tests start unlinked.
            LoginManager.getInstance().logOut();
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void youTubeChannelLinkAsksForTheScopesAndResumesIntoCancel() {
        // The Google flow uses startActivity, not a start for result, so getNextStartedActivity
        // gives the authorization URL.
        adapter.registerGoogleAccount();
        Uri page = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("https://accounts.google.com/o/oauth2/v2/auth", page.buildUpon().clearQuery().build().toString());
        assertEquals(ApplicationUtil.getGoogleOAuthClientId(), page.getQueryParameter("client_id"));
        assertEquals("code", page.getQueryParameter("response_type"));
        // The two YouTube scopes, read-only and upload, are joined by a space.
        assertEquals("https://www.googleapis.com/auth/youtube.readonly https://www.googleapis.com/auth/youtube.upload", page.getQueryParameter("scope"));
        // The redirect URI uses the package name as a custom scheme.
        assertEquals(activity.getPackageName() + ":/oauth2redirect", page.getQueryParameter("redirect_uri"));
        // The browser answers through the cancel PendingIntent; the activity then comes back.
        Activity result = Robolectric.buildActivity(GoogleAccountAuthentication.ResultActivity.class,
                new Intent(activity, GoogleAccountAuthentication.ResultActivity.class).putExtra("GOOGLE_AUTH_RESULT", false)).setup().get();
        // The result activity finishes at once after passing the false result on.
        assertTrue(result.isFinishing());
        // Cycling the activity from pause through to resume mimics returning from the browser.
        controller.pause().stop().restart().start().resume();

        // Coming back from the browser with no result at all is a cancel too.
        adapter.registerGoogleAccount();
        shadowOf(activity).getNextStartedActivity();
        // This time no result activity runs, and resuming with the flow still open is reported as
        // a cancel.
        controller.pause().stop().restart().start().resume();
        assertEquals(Arrays.asList(
                "onStartAuthenticateGoogleAccount[]", "onCancelAuthenticateGoogleAccount[]",
                "onStartAuthenticateGoogleAccount[]", "onCancelAuthenticateGoogleAccount[]"), calls);
    }

    @Test
    public void accountStateIsSavedRestoredAndIncompleteProvidersDropped() throws Exception {
        // Keys a saved state would hold: Facebook with an id, token and expiry, and Twitter with
        // an id only.
        Bundle linked = new Bundle();
        linked.putString("SERVICE_ACCOUNT_MANAGER_FACEBOOK_ACCOUNT_ID", "7");
        linked.putString("SERVICE_ACCOUNT_MANAGER_FACEBOOK_ACCOUNT_ACCESS_TOKEN", "fbtoken");
        linked.putLong("SERVICE_ACCOUNT_MANAGER_FACEBOOK_ACCESS_TOKEN_EXPIRE_DATE", Long.MAX_VALUE);
        linked.putString("SERVICE_ACCOUNT_MANAGER_TWITTER_ACCOUNT_ID", "42");
        // The checks below look only at Facebook being loaded and valid after recreation.
        manager.restoreState(linked);
        // Starting a Twitter login before recreation leaves a result pending across it.
        adapter.registerTwitterAccount();
        IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();

        // recreate saves state, destroys the activity and builds a new one, so attach must run
        // again to reach the new manager and adapter.
        controller.recreate();
        attach(controller.get());
        assertTrue(manager.isLoaded());
        assertTrue(manager.isFacebookAccountValid());
        // The flow that was underway is still owned, and its result ends it.
        assertTrue(manager.isTwitterRegistering());
        // The old intent's result goes to the new activity, which ends the flow with a cancel.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertFalse(manager.isTwitterRegistering());
        // The start comes through the first proxy and the cancel through the one attach installed
        // after recreation, and both feed the same list.
        assertEquals(Arrays.asList("onStartAuthenticateTwitterAccount[]", "onCancelAuthenticateTwitterAccount[]"), calls);
    }
}
