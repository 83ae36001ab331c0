// Stand-in for AppAuth's net.openid.appauth.AuthorizationResponse (AppAuth is served only as an
// AAR): the authorization code that the redirect brought back, carried in an intent extra as JSON.
package net.openid.appauth;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthorizationResponse {
    static final String EXTRA_RESPONSE = "net.openid.appauth.AuthorizationResponse";

    final String authorizationCode;

    AuthorizationResponse(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    /**
     * Null when the intent carries no response or an unreadable one.
     */
    public static AuthorizationResponse fromIntent(Intent dataIntent) {
        String json = dataIntent.getStringExtra(EXTRA_RESPONSE);
        if (json == null) {
            return null;
        }
        try {
            return new AuthorizationResponse(new JSONObject(json).optString("code", null));
        } catch (JSONException e) {
            return null;
        }
    }

    public TokenRequest createTokenExchangeRequest() {
        return new TokenRequest(authorizationCode, null);
    }
}
