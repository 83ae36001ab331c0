// Stand-in for the Facebook SDK's com.facebook.login.LoginManager (the SDK is served only as AARs).
// The login opens Facebook's OAuth dialog for result; its answer comes back as the dialog's
// redirect parameters in the result intent: access_token, user_id, expires_in (seconds),
// denied_scopes (comma separated) and name, or error. Any result but RESULT_OK is a cancel.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    /**
     * The behavior is ignored here; the Facebook SDK uses it to choose between the Facebook app
     * and a web dialog.
     */
    public LoginManager setLoginBehavior(LoginBehavior loginBehavior) {
        return this;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.LOGIN_REQUEST_CODE, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK || data == null) {
                    callback.onCancel();
                } else if (data.getStringExtra("error") != null) {
                    callback.onError(new FacebookAuthorizationException(data.getStringExtra("error")));
                } else {
                    callback.onSuccess(createResult(data));
                }
                return true;
            }
        });
    }

    private LoginResult createResult(Intent data) {
        String expiresIn = data.getStringExtra("expires_in");
        String deniedScopes = data.getStringExtra("denied_scopes");
        Set<String> declined = deniedScopes != null ? new HashSet<>(Arrays.asList(deniedScopes.split(","))) : Collections.<String>emptySet();
        // A token without an expiry never expires.
        Date expires = new Date(expiresIn != null ? System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000 : Long.MAX_VALUE);
        AccessToken token = new AccessToken(data.getStringExtra("access_token"), data.getStringExtra("user_id"), declined, expires, data.getStringExtra("name"));
        AccessToken.setCurrentAccessToken(token);
        return new LoginResult(token);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Uri uri = Uri.parse("https://www.facebook.com/dialog/oauth").buildUpon()
                .appendQueryParameter("response_type", "token")
                .appendQueryParameter("scope", TextUtils.join(",", permissions))
                .build();
        // Unlike the SDK, which runs its own login activity, this opens the OAuth dialog URL in
        // whatever app handles ACTION_VIEW, and the result extras read in createResult come from
        // that app.
        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, uri), CallbackManagerImpl.LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
