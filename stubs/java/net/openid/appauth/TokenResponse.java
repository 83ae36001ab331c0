// Stand-in for AppAuth's net.openid.appauth.TokenResponse (AppAuth is served only as an AAR): the
// tokens a token request returns.
package net.openid.appauth;

public class TokenResponse {
    final String accessToken;
    final Long accessTokenExpirationTime;
    final String idToken;
    final String refreshToken;

    TokenResponse(String accessToken, Long accessTokenExpirationTime, String idToken, String refreshToken) {
        this.accessToken = accessToken;
        this.accessTokenExpirationTime = accessTokenExpirationTime;
        this.idToken = idToken;
        this.refreshToken = refreshToken;
    }
}
