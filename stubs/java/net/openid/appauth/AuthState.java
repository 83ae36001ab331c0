// Stand-in for AppAuth's net.openid.appauth.AuthState (AppAuth is served only as an AAR): the
// tokens of one authorization, kept as JSON; every action asks AuthorizationService for fresh
// tokens first.
package net.openid.appauth;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthState {
    private String accessToken;
    private Long accessTokenExpirationTime;
    private String idToken;
    private String refreshToken;

    /**
     * Ignores its arguments, so every token starts null; AppAuth reads the tokens from the
     * responses given.
     */
    public AuthState(AuthorizationResponse authResponse, TokenResponse tokenResponse, AuthorizationException authException) {
    }

    public String getAccessToken() {
        return accessToken;
    }

    public Long getAccessTokenExpirationTime() {
        return accessTokenExpirationTime;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String jsonSerializeString() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("accessToken", accessToken);
            json.putOpt("accessTokenExpirationTime", accessTokenExpirationTime);
            json.putOpt("idToken", idToken);
            json.putOpt("refreshToken", refreshToken);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    public static AuthState jsonDeserialize(String jsonStr) throws JSONException {
        JSONObject json = new JSONObject(jsonStr);
        AuthState state = new AuthState(null, null, null);
        state.accessToken = json.optString("accessToken", null);
        state.accessTokenExpirationTime = json.has("accessTokenExpirationTime") ? json.getLong("accessTokenExpirationTime") : null;
        state.idToken = json.optString("idToken", null);
        state.refreshToken = json.optString("refreshToken", null);
        return state;
    }

    /**
     * Always sends a token request, then passes the stored tokens with its error; AppAuth requests
     * only when a refresh is needed.
     */
    public void performActionWithFreshTokens(AuthorizationService service, final AuthStateAction action) {
        service.performTokenRequest(new TokenRequest(), new AuthorizationService.TokenResponseCallback() {
            @Override
            public void onTokenRequestCompleted(TokenResponse response, AuthorizationException ex) {
                action.execute(accessToken, idToken, ex);
            }
        });
    }

    public interface AuthStateAction {
        void execute(String accessToken, String idToken, AuthorizationException ex);
    }
}
