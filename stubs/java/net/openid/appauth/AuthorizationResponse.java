// Stand-in for AppAuth's net.openid.appauth.AuthorizationResponse (AppAuth is served only as an
// AAR): the authorization code that the redirect brought back.
package net.openid.appauth;

import android.content.Intent;

public class AuthorizationResponse {
    /**
     * Always null: the stand-in's authorization page never hands a response back.
     */
    public static AuthorizationResponse fromIntent(Intent dataIntent) {
        return null;
    }

    public TokenRequest createTokenExchangeRequest() {
        return new TokenRequest();
    }
}
