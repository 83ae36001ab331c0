/*
 * Runs Twitter login in the inherited WebView activity and turns the page's native calls into an
 * activity result. handleNativeCall chooses the result by the url value "success", "fail" or
 * "cancel". Success returns RESULT_OK with uid, n1, n2, tk and exp extras; a failure returns
 * RESULT_FIRST_USER with an "err" message; a cancel returns RESULT_CANCELED with no data.
 */
package jp.ne.cytemex.ibispaintx.app.account;

import android.content.Intent;
import android.os.Bundle;

import app.diagnostics.DebugLog;

import java.util.Map;

import jp.ne.cytemex.ibispaint.app.R;
import jp.ne.cytemex.ibispaintx.app.jni.StringResource;

import app.remoteconfig.LoginProvider;

/**
 * The activity for logging in with Twitter account.
 *
 */
public class TwitterLoginActivity extends AuthenticationActivity {

    public TwitterLoginActivity() {
        super("TwitterLoginActivity");
    }

    private void cancelLogin() {
        // Canceled authentication.
        setResult(RESULT_CANCELED);
        finish();
    }

    private void failLogin(String error) {
        // Failed to authentication.
        Intent intent = new Intent();
        // The error text goes back under the short key "err" with RESULT_FIRST_USER.
        intent.putExtra("err", error);
        setResult(RESULT_FIRST_USER, intent);
        finish();
    }

    private void succeedLogin(String userId, String userName, String screenName, String token, long expireDate) {
        // Successfully authenticated.
        Intent result = new Intent();
        result.putExtra("uid", userId);
        result.putExtra("n1", userName);
        result.putExtra("n2", screenName);
        result.putExtra("tk", token);
        // expireDate is 0 when the page sent no exp value.
        result.putExtra("exp", expireDate);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    protected AuthenticationWebViewClient createWebViewClient() {
        return new TwitterLogInWebViewClient();
    }

    @Override
    protected String getInitialUrl() {
        // No extra parameters are added to the login URL.
        String initialUrl = buildLoginUrl(LoginProvider.Twitter, null);

        return initialUrl;
    }

    @Override
    protected int getTitleResId() {
        return R.string.configuration_twitter_account;
    }

    /**
     * Nothing is restored or read from the intent, since the login needs no input.
     */
    @Override
    protected void initialize(Bundle savedInstanceState) {
    }

    private class TwitterLogInWebViewClient extends AuthenticationWebViewClient {

        public TwitterLogInWebViewClient() {
            super();
        }

        @Override
        protected void handleNativeCall(String url, Map<String, String> parameters) {
            // Checked before the url values are matched, so even a "cancel" call without
            // parameters is reported as an invalid-parameter failure.
            if (url == null || url.length() <= 0 || parameters == null || parameters.size() <= 0) {
                String errorMessage = StringResource.getInstance().getText("Glape_Error_General_Invalid_Parameter");
                failLogin(errorMessage);
                return;
            }

            if (url.equals("success")) {
                // Get successful information.
                String uid = parameters.get("uid");
                String sessionProvider = parameters.get("sid");
                String userName = parameters.get("n1");
                String screenName = parameters.get("n2");
                String token = parameters.get("tk");
                // exp is optional and stays 0 when it is missing or empty; a value that is not a
                // number, such as "12a", fails the login.
                String expireDateString = parameters.get("exp");
                long expireDate = 0;

                if (expireDateString != null && expireDateString.length() > 0) {
                    try {
                        expireDate = Long.parseLong(expireDateString);
                    } catch (NumberFormatException e) {
                        DebugLog.logErrorThrowable(logTag, "handleNativeSchemeUrl: Failed to parse expireDate field.", e);

                        String errorMessage = StringResource.getInstance().getText("Glape_Error_General_Invalid_Parameter");
                        failLogin(errorMessage);
                        return;
                    }
                }

                // uid, n1 and tk must be non-empty and sid must be exactly "twitter"; n2 may be
                // missing.
                if (
                    uid != null && uid.length() > 0 &&
                    "twitter".equals(sessionProvider) &&
                    userName != null && userName.length() > 0 &&
                    token != null && token.length() > 0
                ) {
                    succeedLogin(uid, userName, screenName, token, expireDate);
                    return;
                } else {
                    String errorMessage = StringResource.getInstance().getText("Glape_Error_General_Invalid_Parameter");
                    failLogin(errorMessage);
                    return;
                }

            } else if (url.equals("fail")) {
                // Get failed information.
                String error = parameters.get("err");
                if (error == null || error.length() <= 0) {
                    // A missing or empty err falls back to the localized "Unknown" text.
                    error = StringResource.getInstance().getText("Unknown");
                }
                failLogin(error);
                return;

            } else if ("cancel".equals(url)) {
                // Canceled authentication.
                cancelLogin();

            } else {
                // Any other url value, such as "retry", is reported as an invalid parameter.
                String errorMessage = StringResource.getInstance().getText("Glape_Error_General_Invalid_Parameter");
                failLogin(errorMessage);
                return;
            }
        }
    }
}
