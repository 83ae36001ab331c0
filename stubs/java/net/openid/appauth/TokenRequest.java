// Stand-in for AppAuth's net.openid.appauth.TokenRequest (AppAuth is served only as an AAR): a
// code exchange or a refresh.
package net.openid.appauth;

public class TokenRequest {
}
