// Stand-in for AppAuth's net.openid.appauth.TokenResponse (AppAuth is served only as an AAR): the
// tokens a token request returns; the stand-in's requests never return any.
package net.openid.appauth;

public class TokenResponse {
}
