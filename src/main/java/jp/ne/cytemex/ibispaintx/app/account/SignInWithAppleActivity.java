/*
 * Runs Apple sign-in in the inherited WebView activity: the nonce and state come from the
 * launching intent or from saved state, and getInitialUrl builds the Apple login URL from them.
 * When the page makes a native call, handleNativeCall checks its parameters and finishWithResult
 * returns code, id_token, user and name as the activity result, or an error or a cancel. Success
 * also requires that the state sent back matches the one this activity sent.
 */
package jp.ne.cytemex.ibispaintx.app.account;

import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import jp.ne.cytemex.ibispaint.app.R;
import jp.ne.cytemex.ibispaintx.app.jni.StringResource;

import app.remoteconfig.LoginProvider;

/**
 * The activity for signing in with Apple account.
 *
 */
public class SignInWithAppleActivity extends AuthenticationActivity {

    private String nonce;
    private String state;

    public SignInWithAppleActivity() {
        super("SignInWithAppleActivity");
        nonce = null;
        state = null;
    }

    /**
     * RESULT_OK carries the four fields only when the returned state matches: both null, or equal
     * strings. For example, sent "abc" and returned "abd" gives RESULT_FIRST_USER with the
     * invalid-state message. Other errors give RESULT_FIRST_USER with the error text, and
     * "user_cancelled_authorize" gives RESULT_CANCELED with no data.
     */
    private void finishWithResult(String code, String idToken, String user, String name, String error, String state) {
        if (error == null) {
            Intent intent = new Intent();
            if ((this.state == null && state == null) || (this.state != null && this.state.equals(state))) {
                intent.putExtra("code", code);
                intent.putExtra("id_token", idToken);
                intent.putExtra("user", user);
                intent.putExtra("name", name);
                setResult(RESULT_OK, intent);
            } else {
                intent.putExtra("error", StringResource.getInstance().getText("Account_AuthErrorInvalidState"));
                setResult(RESULT_FIRST_USER, intent);
            }
        } else if (!"user_cancelled_authorize".equals(error)) {
            Intent intent = new Intent();
            intent.putExtra("error", error);
            setResult(RESULT_FIRST_USER, intent);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    @Override
    protected String getInitialUrl() {
        // Returns null when the nonce is missing or empty; the state is sent only when it is
        // non-empty.
        String initialUrl = null;
        if (nonce != null && nonce.length() > 0) {
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("nonce", nonce);
            if (state != null && state.length() > 0) {
                parameters.put("state", state);
            }
            initialUrl = buildLoginUrl(LoginProvider.Apple, parameters);
        }
        return initialUrl;
    }

    @Override
    protected void initialize(Bundle savedInstanceState) {
        // Get parameters from saved data or Intent.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            nonce = intent.getStringExtra("nonce");
            state = intent.getStringExtra("state");
        } else {
            nonce = savedInstanceState.getString("nonce");
            state = savedInstanceState.getString("state");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved so that a recreated activity builds the same URL and compares against the same
        // state.
        outState.putString("nonce", nonce);
        outState.putString("state", state);
    }

    // WebViewClient

    @Override
    protected AuthenticationWebViewClient createWebViewClient() {
        return new SignInWithAppleWebViewClient();
    }

    private class SignInWithAppleWebViewClient extends AuthenticationWebViewClient {

        public SignInWithAppleWebViewClient() {
            super();
        }

        @Override
        protected void handleNativeCall(String url, Map<String, String> parameters) {
            // A call without parameters finishes with the invalid-parameter error.
            if (parameters == null || parameters.size() <= 0) {
                String errorMessage = StringResource.getInstance().getText("Glape_Error_General_Invalid_Parameter");
                finishWithResult(null, null, null, null, errorMessage, null);
                return;
            }
            String code = parameters.get("code");
            String idToken = parameters.get("id_token");
            String user = parameters.get("user");
            String name = parameters.get("name");
            String error = parameters.get("error");
            String state = parameters.get("state");
            // An error reported by the page takes precedence. Otherwise code, id_token and user
            // must all be non-empty, while name may be missing.
            if (error == null && (code == null || code.length() <= 0 || idToken == null || idToken.length() <= 0 || user == null || user.length() <= 0)) {
                error = StringResource.getInstance().getText("Glape_Error_General_Invalid_Parameter");
            }
            finishWithResult(code, idToken, user, name, error, state);
        }
    }

    @Override
    protected int getTitleResId() {
        return R.string.configuration_apple_account;
    }

}
